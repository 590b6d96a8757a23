/*
 * Stores and reads a multi-object template field whose selected objects are kept in a side table
 * keyed by FIELD_VALUES_ID, and fetches the popup's report data. saveValue lets the parent write
 * the main field-value row, then adds one side-table row for each comma-separated object. getValue
 * and getDisplayValue find that main row by valueMapId and fieldGroupId and join the side rows'
 * OBJECT or OBJECT_DISPLAY_NAME columns back into one comma-separated string. Every method logs
 * and swallows exceptions, returning null or the component's current value instead.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.reports.ReportsActionHandler;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

public class ReportPopupComponent extends AbstractComponent implements ComponentDataProvider {

    /**
     * Passes the report request to ReportsActionHandler.getReport; on any exception it logs and
     * returns null.
     */
    @Override
    public JSONObject getReportData(JSONObject report) {
        JSONObject reportData = null;
        try {
            reportData = ReportsActionHandler.getReport(report);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return reportData;
    }

    @Override
    public String getValue(DataObject valueDO) {
        try {
            // Matches on both valueMapId and fieldGroupId, so a value map that holds several
            // components yields only this component's row.
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
            if (row != null) {
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                // With a side table set, the result is the joined OBJECT column, e.g. rows "u1"
                // and "u2" give "u1,u2"; with no matching side rows the result is null, not the
                // VALUE column.
                if (this.dataTableName != null) {
                    String values = null;
                    Iterator<Row> rows = valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                    while (rows.hasNext()) {
                        Row valueRow = rows.next();
                        String object = (String) valueRow.get("OBJECT");
                        if (values == null) {
                            values = object;
                        } else {
                            values = values + ',' + object;
                        }

                    }
                    return values;
                }
                return row.get("VALUE").toString();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        // Reached when no stored row exists or a lookup threw, falling back to the component's
        // in-memory value.
        return this.value;
    }

    @Override
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
        try {
            Object fieldValId = super.saveValue(valueDO, value, valueDisplayName);
            // Values and display names are split on commas and paired by index, so "u1,u2" with
            // "User One,User Two" adds two rows; an entry that itself contains a comma is split
            // apart.
            if (this.dataTableName != null && value != null) {
                String[] values = value.split(",");
                String[] valueDisplayNames = valueDisplayName.split(",");
                for (int i = 0; i < values.length; i++) {
                    Row valueRow = new Row(this.dataTableName);
                    valueRow.set("FIELD_VALUES_ID", fieldValId);
                    valueRow.set("OBJECT", values[i]);
                    valueRow.set("OBJECT_DISPLAY_NAME",valueDisplayNames[i]);
                    valueDO.addRow(valueRow);

                }
            }
            return fieldValId;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return null;
    }

    @Override
    public String getDisplayValue(DataObject valueDO) {
        try {
            // Display names are only read for the O365ReportPopupValues table; any other side
            // table yields null here.
            if(!this.dataTableName.equalsIgnoreCase("O365ReportPopupValues") ){
                return null;
            }
            Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
            if (row != null) {
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                if (this.dataTableName != null) {
                    String values = null;
                    Iterator<Row> rows = valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                    while (rows.hasNext()) {
                        Row valueRow = rows.next();
                        // Same walk as getValue, but it joins OBJECT_DISPLAY_NAME in the same row
                        // order, for showing to users.
                        String object = (String) valueRow.get("OBJECT_DISPLAY_NAME");
                        if (values == null) {
                            values = object;
                        } else {
                            values = values + ',' + object;
                        }

                    }
                    return values;
                }
                return row.get("VALUE").toString();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        return this.value;
    }
}
