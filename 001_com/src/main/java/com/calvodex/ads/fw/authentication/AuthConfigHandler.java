/*
 * Reads and writes the product's single block-user settings row, turning it into a JSON object of
 * its columns and back. getBlockUserSettings falls back to IS_ENABLED false when no row exists or
 * the read fails. updateBlockUserSettings checks the numbers first, then edits the first row or
 * inserts one. Status values are resource keys, not display text.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Log-on settings of the product: blocking a user after repeated bad log-ins (the single
 * ADSBlockUserConfig row: IS_ENABLED, MAX_ATTEMPTS, RESET_TIME and BLOCKING_DURATION in minutes),
 * which ADSAuthenticatorUtil applies at each log-in.
 */
public class AuthConfigHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    private static final String TABLE = "ADSBlockUserConfig";
    private static final String[] COLUMNS = {"IS_ENABLED", "MAX_ATTEMPTS", "RESET_TIME", "BLOCKING_DURATION"};

    /** The stored settings; IS_ENABLED false when none are stored. */
    public static JSONObject getBlockUserSettings() {
        JSONObject settings = new JSONObject();
        try {
            // A null criteria loads every row of the table; only the first row is used.
            DataObject dataObject = DataAccess.get(TABLE, (Criteria) null);
            if (!dataObject.isEmpty()) {
                settings = JSONUtil.getRowAsJSON(dataObject.getFirstRow(TABLE));
            }
            // Callers always get an IS_ENABLED key when the read succeeds, even when the table is
            // empty.
            if (!settings.has("IS_ENABLED")) {
                settings.put("IS_ENABLED", false);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "AuthConfigHandler.getBlockUserSettings", e);
        }
        return settings;
    }

    /**
     * Stores the given IS_ENABLED, MAX_ATTEMPTS, RESET_TIME and BLOCKING_DURATION; the result
     * carries sSTATUS on success, eSTATUS with the reason otherwise.
     */
    public static JSONObject updateBlockUserSettings(JSONObject settings) {
        JSONObject status = new JSONObject();
        try {
            // The numbers are checked only when enabling; a disabled setting is stored whatever
            // numbers it carries. The loop starts at 1 to skip IS_ENABLED. For example,
            // MAX_ATTEMPTS 0 returns eSTATUS
            // ads.admin.logon_settings.block_user.invalid_max_attempts. A missing column makes
            // getLong throw, which ends in update_failed.
            if (settings.optBoolean("IS_ENABLED")) {
                for (int i = 1; i < COLUMNS.length; i++) {
                    if (settings.getLong(COLUMNS[i]) <= 0) {
                        status.put("eSTATUS", "ads.admin.logon_settings.block_user.invalid_" + COLUMNS[i].toLowerCase());
                        return status;
                    }
                }
            }
            DataObject dataObject = DataAccess.get(TABLE, (Criteria) null);
            boolean isNew = dataObject.isEmpty();
            Row row = isNew ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
            row.set("IS_ENABLED", settings.optBoolean("IS_ENABLED"));
            // Only the numeric columns present in the input are written; an absent one keeps its
            // stored value.
            for (int i = 1; i < COLUMNS.length; i++) {
                if (settings.has(COLUMNS[i])) {
                    row.set(COLUMNS[i], settings.getLong(COLUMNS[i]));
                }
            }
            // Whether a row was found decides between insert and update, and the single
            // DataAccess.update call then stores the row.
            if (isNew) {
                dataObject.addRow(row);
            } else {
                dataObject.updateRow(row);
            }
            DataAccess.update(dataObject);
            status.put("sSTATUS", "ads.admin.logon_settings.block_user.updated");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "AuthConfigHandler.updateBlockUserSettings", e);
            status.put("eSTATUS", "ads.admin.logon_settings.block_user.update_failed");
        }
        return status;
    }
}
