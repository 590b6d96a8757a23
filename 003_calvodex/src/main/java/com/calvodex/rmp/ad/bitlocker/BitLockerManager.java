/*
 * Compares a computer's backed-up and current lists of recovery-object DNs. For each backed-up DN
 * that is missing now, it looks for a matching deleted object whose last known parent is the
 * computer and reanimates it to the original DN. The helper methods turn loose attribute values
 * (collections, JSON array text, plain strings) into a list of strings or a single string. Native
 * error codes are added to the recovery handler when one is given, and a missing match or a failed
 * restore makes the result false.
 */
package com.calvodex.rmp.ad.bitlocker;

import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.recovery.RecoveryHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.json.JSONArray;

/**
 * BitLocker recovery information of a computer (msFVE-RecoveryInformation objects under it).
 * The backup keeps their DNs; a restore brings back those that were deleted since.
 */
public class BitLockerManager {

    /**
     * Fallback connection details, used when a call passes none.
     */
    private final Properties domainDetails;

    public BitLockerManager(Properties domainDetails) {
        this.domainDetails = domainDetails;
    }

    /**
     * Reanimates, under the computer (computerDN), each backed up recovery object (restoreValue:
     * JSON array of DNs) that it no longer has (currentValue). True when all could be restored,
     * null when none was missing.
     */
    public Boolean restoreBitLockerObject(Object currentValue, Object restoreValue, String computerDN, Properties domainDetails, RecoveryHandler recoveryHandler) {
        // Details passed to the call take precedence; the ones given at construction are used only
        // when the argument is null.
        Properties details = domainDetails != null ? domainDetails : this.domainDetails;
        ArrayList<String> wanted = list(restoreValue);
        ArrayList<String> current = list(currentValue);
        ArrayList<String> missing = new ArrayList<String>();
        // DNs are compared ignoring case, so "CN=A,DC=d" and "cn=a,dc=d" count as the same object.
        for (String dn : wanted) {
            boolean found = false;
            for (String c : current) {
                if (c.equalsIgnoreCase(dn)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                missing.add(dn);
            }
        }
        // Returning null rather than true tells the caller there was nothing to restore.
        if (missing.isEmpty()) {
            return null;
        }
        boolean ok = true;
        try {
            ArrayList<String> attributes = new ArrayList<String>();
            attributes.add("distinguishedName");
            attributes.add("name");
            // A single search fetches every deleted recovery object last seen under this computer;
            // computerDN is placed in the filter as given.
            ArrayList deleted = ADSNativeHandler.GetDeletedObjectsWithOutListener(details, attributes,
                    "(&(objectClass=msFVE-RecoveryInformation)(lastKnownParent=" + computerDN + "))");
            for (String dn : missing) {
                // The name is the RDN value between the first '=' and the first ','; for example
                // "CN=abc,CN=PC1,DC=d" gives "abc", and a DN with no ',' uses the rest of the
                // string.
                String name = dn.substring(dn.indexOf('=') + 1, dn.indexOf(',') < 0 ? dn.length() : dn.indexOf(','));
                String deletedDN = null;
                for (Object o : deleted == null ? new ArrayList() : deleted) {
                    Properties p = (Properties) o;
                    String candidate = first(p.get("distinguishedName"));
                    // A deleted object matches when its DN starts with "CN=" plus the name,
                    // ignoring case; only the prefix is compared, and the first match wins.
                    if (candidate != null && candidate.toLowerCase().startsWith(("CN=" + name).toLowerCase())) {
                        deletedDN = candidate;
                        break;
                    }
                }
                // With no deleted object for this DN, the overall result becomes false, but the
                // remaining DNs are still tried.
                if (deletedDN == null) {
                    ok = false;
                    continue;
                }
                // Moves the deleted object back to the backed-up DN; a non-zero code marks the
                // result false.
                long errorCode = ADSNativeHandler.restoreDeletedObject(details, deletedDN, dn);
                if (errorCode != 0) {
                    ok = false;
                    if (recoveryHandler != null) {
                        recoveryHandler.recoverObjErrorId.add(errorCode);
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.recovery.severe("BitLockerManager.restoreBitLockerObject " + LogWriter.getStackTrace(e));
            // Any exception stops the loop and reports false, even if some objects were already
            // restored.
            return false;
        }
        return ok;
    }

    /**
     * Returns the first element of a multi-valued attribute, or the value itself as text; it is
     * null for null or an empty collection.
     */
    private static String first(Object value) {
        if (value instanceof Collection) {
            Collection c = (Collection) value;
            return c.isEmpty() ? null : c.iterator().next().toString();
        }
        return value == null ? null : value.toString();
    }

    /**
     * Accepts null (giving an empty list), a Collection (each element as text), JSON array text,
     * or a single string.
     */
    private static ArrayList<String> list(Object value) {
        ArrayList<String> list = new ArrayList<String>();
        if (value == null) {
            return list;
        }
        if (value instanceof Collection) {
            for (Object o : (Collection) value) {
                list.add(o.toString());
            }
            return list;
        }
        String text = value.toString().trim();
        if (text.startsWith("[")) {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                // A nested array contributes only its first element, so
                // [["CN=a,DC=d","x"],"CN=b,DC=d"] yields CN=a,DC=d and CN=b,DC=d; empty nested
                // arrays are skipped.
                if (item instanceof JSONArray) {
                    JSONArray inner = (JSONArray) item;
                    if (inner.length() > 0) {
                        list.add(inner.get(0).toString());
                    }
                } else {
                    list.add(item.toString());
                }
            }
        } else if (!text.isEmpty()) {
            list.add(text);
        }
        return list;
    }
}
