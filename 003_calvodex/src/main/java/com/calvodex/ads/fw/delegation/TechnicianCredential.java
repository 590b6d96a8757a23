package com.calvodex.ads.fw.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.security.CipherUtil;

import org.json.JSONObject;

/**
 * The credential a technician from a directory logs in with, kept so the product can act with it
 * later (ADSTechnicianCredentials, one row per USER_ID; the password encrypted), and whether the
 * technician acts as the administrator instead (IMPERSONATE_ADMIN).
 */
public class TechnicianCredential {

    private static final String TABLE = "ADSTechnicianCredentials";

    /**
     * Stores USER_NAME, DOMAIN_NAME, PASSWORD and IMPERSONATE_ADMIN of USER_ID; a key not given
     * keeps its stored value.
     */
    public static void setTechnicianCredentials(JSONObject details) throws Exception {
        Long userId = details.getLong("USER_ID");
        DataObject dataObject = DataAccess.get(TABLE, byUser(userId));
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
        row.set("USER_ID", userId);
        if (details.has("USER_NAME")) {
            row.set("USER_NAME", details.getString("USER_NAME"));
        }
        if (details.has("DOMAIN_NAME")) {
            row.set("DOMAIN_NAME", details.getString("DOMAIN_NAME"));
        }
        if (details.has("PASSWORD")) {
            String password = details.getString("PASSWORD");
            row.set("PASSWORD", password.isEmpty() ? "" : CipherUtil.encrypt(password));
        }
        if (details.has("IMPERSONATE_ADMIN")) {
            row.set("IMPERSONATE_ADMIN", details.getBoolean("IMPERSONATE_ADMIN"));
        } else if (isNew) {
            row.set("IMPERSONATE_ADMIN", false);
        }
        if (isNew) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        DataAccess.update(dataObject);
    }

    /**
     * USER_ID, USER_NAME, DOMAIN_NAME, PASSWORD (decrypted, "" when none) and IMPERSONATE_ADMIN of
     * the technician; null when none is stored.
     */
    public static JSONObject getTechnicianCredentials(Long userId) throws Exception {
        DataObject dataObject = DataAccess.get(TABLE, byUser(userId));
        if (dataObject.isEmpty()) {
            return null;
        }
        Row row = dataObject.getFirstRow(TABLE);
        JSONObject credentials = new JSONObject();
        credentials.put("USER_ID", userId);
        credentials.put("USER_NAME", row.get("USER_NAME") != null ? row.get("USER_NAME") : "");
        credentials.put("DOMAIN_NAME", row.get("DOMAIN_NAME") != null ? row.get("DOMAIN_NAME") : "");
        String password = (String) row.get("PASSWORD");
        credentials.put("PASSWORD", password == null || password.isEmpty() ? "" : CipherUtil.decrypt(password));
        credentials.put("IMPERSONATE_ADMIN", Boolean.TRUE.equals(row.get("IMPERSONATE_ADMIN")));
        return credentials;
    }

    static void deleteTechnicianCredentials(Long userId) throws Exception {
        DataAccess.delete(byUser(userId));
    }

    private static Criteria byUser(Long userId) {
        return new Criteria(Column.getColumn(TABLE, "USER_ID"), userId, QueryConstants.EQUAL);
    }
}
