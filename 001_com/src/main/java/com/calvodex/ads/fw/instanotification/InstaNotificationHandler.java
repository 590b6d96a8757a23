/*
 * Reads and writes the ADSInstaNotificationTypes table through the persistence service from
 * CommonUtil. getAllNotificationTypes turns every row into a JSON object.
 * updateNotificationTypeDetails takes a map of id to flag, changes the matching rows inside one
 * loaded DataObject and writes them back with a single update call.
 */
package com.calvodex.ads.fw.instanotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The kinds of instant notification (ADSInstaNotificationTypes: NOTIFICATION_ID,
 * NOTIFICATION_NAME, NOTIFICATION_PARENT_NAME, IS_ENABLED) and whether each is sent.
 */
public class InstaNotificationHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    private static final String TABLE = "ADSInstaNotificationTypes";

    /**
     * Every type: ID, NOTIFICATION_NAME, NOTIFICATION_PARENT_NAME (when it belongs to a group) and
     * IS_ENABLED.
     */
    public static JSONArray getAllNotificationTypes() {
        JSONArray types = new JSONArray();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(TABLE, (Criteria) null);
            Iterator it = dataObject.getRows(TABLE);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                JSONObject type = new JSONObject();
                // ID goes out as a string, the same form as the keys that
                // updateNotificationTypeDetails later parses with Long.valueOf.
                type.put("ID", String.valueOf(row.get("NOTIFICATION_ID")));
                type.put("NOTIFICATION_NAME", row.get("NOTIFICATION_NAME"));
                if (row.get("NOTIFICATION_PARENT_NAME") != null) {
                    type.put("NOTIFICATION_PARENT_NAME", row.get("NOTIFICATION_PARENT_NAME"));
                }
                // Parsing the string form turns a null column into "null" and so false; only text
                // equal to "true", in any case, gives true.
                type.put("IS_ENABLED", Boolean.parseBoolean(String.valueOf(row.get("IS_ENABLED"))));
                types.put(type);
            }
        } catch (Exception e) {
            // A failure part way through returns the types read so far rather than an empty array.
            logger.log(Level.INFO, "Error while reading the notification types", e);
        }
        return types;
    }

    /**
     * Saves the enabled flag of each type given by its id (id to true/false).
     */
    public static boolean updateNotificationTypeDetails(JSONObject typeStatus) {
        try {
            // All rows are loaded once and each id is looked up in memory; nothing is written
            // until the single update after the loop.
            DataObject dataObject = CommonUtil.getPersistence().get(TABLE, (Criteria) null);
            Iterator<String> ids = typeStatus.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                // A key that is not a number makes Long.valueOf throw, which ends the call with
                // false before any row is saved; an id with no row is skipped.
                Row row = dataObject.getRow(TABLE, new Criteria(Column.getColumn(TABLE, "NOTIFICATION_ID"), Long.valueOf(id), QueryConstants.EQUAL));
                if (row != null) {
                    // getBoolean accepts true/false or their strings and throws for anything else,
                    // with the same all-or-nothing result.
                    row.set("IS_ENABLED", typeStatus.getBoolean(id));
                    dataObject.updateRow(row);
                }
            }
            CommonUtil.getPersistence().update(dataObject);
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while saving the notification types", e);
            return false;
        }
    }
}
