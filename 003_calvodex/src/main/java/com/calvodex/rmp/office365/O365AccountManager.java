/*
 * Keeps one shared registry that maps account ids to O365Account objects, created lazily through
 * getCollectionManager, and static helpers that build and submit audit records for the Office 365
 * module. Accounts enter the map one at a time through registerO365Account, which creates an
 * object only for an unseen id, or in bulk through registerAll, which copies a caller's entries
 * and replaces any existing ones. getO365AccountHash hands out the map itself, so all callers read
 * and change the same state.
 */
package com.calvodex.rmp.office365;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class O365AccountManager {

    private static volatile O365AccountManager instance = null;
    /**
     * Returns the live map rather than a copy, so entries a caller adds or removes are seen by
     * every later lookup.
     */
    public ConcurrentHashMap<Long, O365Account> getO365AccountHash() {
        return o365AccountHash;
    }

    private ConcurrentHashMap<Long, O365Account> o365AccountHash = null;

    /**
     * Double-checked lazy init; the field is volatile, so other threads see a fully
     * constructed instance.
     */
    public static O365AccountManager getCollectionManager() {
        if (instance == null) {
            synchronized (O365AccountManager.class) {
                if (instance == null) {
                    instance = new O365AccountManager();
                }
            }
        }
        return instance;
    }

    private O365AccountManager() {
        LogWriter.office365.info("API called: O365AccountManager.O365AccountManager()");
        o365AccountHash = new ConcurrentHashMap<>();
    }

    public O365Account getO365tAccountObject(Long accountId) {
        LogWriter.office365.info("API called: O365AccountManager.getO365tAccountObject(" + accountId + ")");
        // Yields null for an id that was never registered.
        return o365AccountHash.get(accountId);
    }

    /**
     * Check then put runs under the manager's lock, so concurrent callers create at most one
     * account object per id.
     */
    public synchronized void registerO365Account(long accountId) throws Exception {
        LogWriter.office365.info("API called: O365AccountManager.registerO365Account(" + accountId + ")");
        // A repeated id keeps its first object, so state held on that object survives a second
        // registration.
        if (!o365AccountHash.containsKey(accountId)) {
            o365AccountHash.put(accountId, new O365Account(accountId));
        }
    }

    /**
     * The raw map must hold Long keys and O365Account values, or a ClassCastException stops the
     * copy partway. This method is not synchronized, and null keys or values make
     * ConcurrentHashMap throw NullPointerException.
     */
    public void registerAll(HashMap o365AccountHash) throws Exception {
        LogWriter.office365.info("API called: BackupCollectionManager.registerAll()");
        Iterator keySetIterator = o365AccountHash.keySet().iterator();
        while (keySetIterator.hasNext()) {
            Long accountId = (Long) keySetIterator.next();
            O365Account backup = (O365Account) o365AccountHash.get(accountId);
            this.o365AccountHash.put(accountId, backup);
        }
    }

    public static long fillAuditDetails(long categoryId, String activityObject, int activityTypeId, String status) {
        // Passing null means the record gets no AUDIT_PARAMS key.
        return fillAuditDetails(categoryId, activityObject, activityTypeId, status, null);
    }

    public static long fillAuditDetails(long categoryId, String activityObject, int activityTypeId, String status, JSONObject parameters) {
        try {
            JSONObject auditObject = new JSONObject();
            // The login id comes from the current user's credential, so this must run where a user
            // context is set.
            auditObject.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
            auditObject.put("MODULE_ID", RMPAuditHandler.OFFICE_365);
            auditObject.put("CATEGORY_ID", categoryId);
            auditObject.put("ACTIVITY_OBJECT", activityObject);
            auditObject.put("ACTIVITY_TYPE_ID", activityTypeId);
            auditObject.put("STATUS", status);
            if (parameters != null) {
                // Parameters are nested one level down, giving {"AUDIT_PARAMS":{"NORMAL":{...}}}.
                auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", parameters));
            }
            return RMPAuditHandler.fillAuditDetails(auditObject, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any exception, including a failed credential lookup, is printed and turned into 0, so
        // callers see 0 on failure.
        return 0;
    }
}
