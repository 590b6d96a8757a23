package com.calvodex.rmp.recovery;

import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;

/**
 * Writes the collected attribute changes of a recovery to the directory object found by the
 * search string (RecoveryHandler.modify, by object type).
 */
public interface IModify {
    ADSADErrorHandler invoke(String searchString, RecoveryHandler recoveryHandler);
}
