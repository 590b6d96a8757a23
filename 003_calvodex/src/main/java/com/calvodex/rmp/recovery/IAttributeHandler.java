package com.calvodex.rmp.recovery;

import org.json.JSONObject;

/**
 * Restore of an attribute that needs more than a plain write (RecoverySpecial.handler, by
 * attribute id): true when restored, false when it failed, null when nothing was done.
 */
public interface IAttributeHandler {
    Boolean invoke(Object currentValue, Object restoreValue, RecoveryHandler recoveryHandler, JSONObject data);
}
