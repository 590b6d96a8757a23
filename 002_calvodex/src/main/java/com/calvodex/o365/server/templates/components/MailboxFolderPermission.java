/*
 * Reads and writes a template field whose value is a list of mailbox folder permission entries,
 * exchanged as JSON with a PERMISSIONS_ARRAY and one SEND_NOTIFICATION_TO_USER flag. Both methods
 * work on a DataObject the caller supplies. A header row in ADSTemplateFieldValues carries
 * FIELD_VALUES_ID, and each entry row in the table named by dataTableName points back to it.
 * saveValue builds rows with the same keys that getValue reads back.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxFolderPermission extends ReportPopupComponent {

    @Override
    public String getValue(DataObject valueDO) {
        try {
            // The header row must match both the value map and the component id. If none is found,
            // the method returns the inherited value.
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues","FIELD_VALUE_MAP_ID"), this.valueMapId,0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues","TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId,0)));
            if (row != null) {
                Long filedValueId = (Long) row.get("FIELD_VALUES_ID");
                if(dataTableName != null) {
                    JSONObject valueObj = new JSONObject();
                    // Each data row linked to the header becomes one element of PERMISSIONS_ARRAY.
                    // With no linked rows the result is {"PERMISSIONS_ARRAY":[]}.
                    Iterator<Row> dataRows = valueDO.getRows(dataTableName, new Criteria(Column.getColumn(dataTableName, "FIELD_VALUES_ID"),filedValueId,0));
                    JSONArray permissions = new JSONArray();
                    while(dataRows.hasNext()) {
                        Row valueRow = dataRows.next();
                        JSONObject permission = new JSONObject();
                        permission.put("EDITOR_PERMISSIONS", valueRow.get("EDITOR_PERMISSIONS"));
                        permission.put("IS_CUSTOM", valueRow.get("IS_CUSTOM"));
                        permission.put("PERMISSIONS", valueRow.get("PERMISSIONS"));
                        permission.put("USERS", valueRow.get("USERS"));
                        permissions.put(permission);
                        // The flag is stored on every row but written to the outer object, so each
                        // row overwrites it and the last row read decides it.
                        valueObj.put("SEND_NOTIFICATION_TO_USER", valueRow.get("SEND_NOTIFICATION_TO_USER"));
                    }
                    valueObj.put("PERMISSIONS_ARRAY", permissions);
                    return valueObj.toString();
                }
                return row.get("VALUE").toString();
            }
        }catch (Exception e) {
            logger.log(Level.INFO,"Exception :", e);
        }
        // Reached when no header row matches or when any step throws. The exception is only logged
        // at INFO.
        return value;
    }

    @Override
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
        try {
            JSONObject valueObj = new JSONObject(value);
            // Unlike getValue, this lookup matches on the component id alone, not on the value map
            // id.
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues","TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId,0));
            if(row != null) {
                row.set("VALUE", null);
                valueDO.updateRow(row);
            }
            else {
                row = new Row("ADSTemplateFieldValues");
                row.set("TEMPLATE_COMP_UNIQUE_ID", this.fieldGroupId);
                row.set("FIELD_VALUE_MAP_ID", valueMapId);
                row.set("VALUE", null);
                valueDO.addRow(row);
            }
            // The id is read after the row is updated or added, so each new entry row can
            // reference the header.
            Object fieldValId = row.get("FIELD_VALUES_ID");
            if(dataTableName != null) {
                JSONArray permissions = valueObj.optJSONArray("PERMISSIONS_ARRAY");
                if(permissions != null) {
                    for (int i = 0; i < permissions.length(); i++) {
                        Row valueRow = new Row(dataTableName);
                        // The single top-level flag is copied onto every entry row, which lets
                        // getValue recover it from any of them.
                        valueRow.set("SEND_NOTIFICATION_TO_USER", valueObj.has("SEND_NOTIFICATION_TO_USER") ? valueObj.getBoolean("SEND_NOTIFICATION_TO_USER") : null);
                        valueRow.set("FIELD_VALUES_ID", fieldValId);
                        JSONObject permission = permissions.getJSONObject(i);
                        valueRow.set("EDITOR_PERMISSIONS", permission.has("EDITOR_PERMISSIONS") ? permission.getString("EDITOR_PERMISSIONS"): null);
                        valueRow.set("IS_CUSTOM", permission.has("IS_CUSTOM") ? permission.getBoolean("IS_CUSTOM") : null);
                        // PERMISSIONS and USERS are required, because getString throws when a key
                        // is missing and the save then returns null. EDITOR_PERMISSIONS and
                        // IS_CUSTOM become null when absent.
                        valueRow.set("PERMISSIONS", permission.getString("PERMISSIONS"));
                        valueRow.set("USERS", permission.getString("USERS"));
                        valueDO.addRow(valueRow);
                    }
                }
            }
            return fieldValId;
        }catch (Exception e) {
            logger.log(Level.INFO,"Exception :", e);
        }
        return null;
    }
}
