package com.calvodex.ads.fw.iamapps.onpremise.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The Active Directory attributes the product knows (ADSIAMADAttributes: ATTRIB_ID, ATTRIB_NAME,
 * DISPLAY_NAME, OBJECT_TYPE, DATA_TYPE, IS_CUSTOM, IS_MULTI_VALUED, ...), including the custom
 * attributes the administrator adds, changes and removes.
 */
public class ADAttributes {

    private static Logger logger = Logger.getLogger("ADSLogger");

    private static final String TABLE = "ADSIAMADAttributes";
    /** Flags read as booleans by the callers; false when the row has no value. */
    private static final String[] FLAGS = {"IS_CUSTOM", "IS_MULTI_VALUED", "IS_RANGED", "IS_FORWARD_LINKED", "IS_BACK_LINKED"};

    private static JSONObject toJSON(Row row) {
        JSONObject details = JSONUtil.getRowAsJSON(row);
        for (String flag : FLAGS) {
            if (!details.has(flag)) {
                details.put(flag, false);
            }
        }
        return details;
    }

    /** @return the attribute's row, empty when there is no such attribute */
    public JSONObject getAttributeDetails(Long attribId) throws Exception {
        DataObject dataObject = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "ATTRIB_ID"), attribId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? new JSONObject() : toJSON(dataObject.getFirstRow(TABLE));
    }

    /** @return the attribute of that LDAP name (any case) for the object type, null when none */
    public JSONObject getAttributeDetails(String ldapName, String objectType) throws Exception {
        Criteria c = new Criteria(Column.getColumn(TABLE, "ATTRIB_NAME"), ldapName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn(TABLE, "OBJECT_TYPE"), objectType, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(TABLE, c);
        return dataObject.isEmpty() ? null : toJSON(dataObject.getFirstRow(TABLE));
    }

    /**
     * Adds a custom attribute with the next free ATTRIB_ID; keys of details that are columns of the
     * table are stored ("true"/"false" texts as booleans for the IS_ flags).
     * @return the new ATTRIB_ID
     */
    public Long addCustomAttribute(JSONObject details) throws Exception {
        long attribId = 1;
        DataObject all = DataAccess.get(TABLE, (Criteria) null);
        for (Iterator<Row> it = all.getRows(TABLE); it.hasNext();) {
            Object id = it.next().get("ATTRIB_ID");
            if (id instanceof Number && ((Number) id).longValue() >= attribId) {
                attribId = ((Number) id).longValue() + 1;
            }
        }
        Row row = new Row(TABLE);
        fill(row, details);
        row.set("ATTRIB_ID", attribId);
        row.set("IS_CUSTOM", true);
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        logger.log(Level.INFO, "Custom attribute " + details.optString("ATTRIB_NAME") + " added as " + attribId);
        return attribId;
    }

    /** Changes the custom attribute details.ATTRIB_ID with the other keys of details. */
    public void updateCustomAttribute(JSONObject details) throws Exception {
        long attribId = details.getLong("ATTRIB_ID");
        Criteria c = new Criteria(Column.getColumn(TABLE, "ATTRIB_ID"), attribId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "IS_CUSTOM"), true, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(TABLE, c);
        if (dataObject.isEmpty()) {
            throw new Exception("No custom attribute " + attribId);
        }
        Row row = dataObject.getFirstRow(TABLE);
        fill(row, details);
        row.set("ATTRIB_ID", attribId);
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
    }

    /** Removes the custom attribute (built-in attributes stay). */
    public void deleteCustomAttribute(Long attribId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn(TABLE, "ATTRIB_ID"), attribId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "IS_CUSTOM"), true, QueryConstants.EQUAL)));
    }

    private static void fill(Row row, JSONObject details) {
        for (String column : row.getColumns()) {
            if (!details.has(column) || "ATTRIB_ID".equals(column)) {
                continue;
            }
            Object value = details.get(column);
            if (column.startsWith("IS_") && value instanceof String) {
                value = Boolean.parseBoolean((String) value);
            } else if (value instanceof Number && ("DATA_HANDLER_TYPE".equals(column))) {
                value = ((Number) value).longValue();
            }
            row.set(column, value == JSONObject.NULL ? null : value);
        }
    }
}
