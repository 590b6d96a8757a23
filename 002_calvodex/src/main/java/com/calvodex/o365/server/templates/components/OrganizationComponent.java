/*
 * Defines a template field whose choices are organization attribute values. At init, it loads each
 * ATTRIBUTE_VALUE stored for the attribute named by paramName into selectFields. toJSON sends that
 * list together with the attribute's IS_RESTRICTED flag. The value itself is read from and written
 * to ADSTemplateFieldValues.VALUE, or, when dataTableName is set, to a row in that table linked by
 * FIELD_VALUES_ID.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationComponent extends AbstractComponent {
    /**
     * Each element uses the same attribute value as both server value and client label.
     */
    JSONArray selectFields = new JSONArray();

    @Override
    public void init(DataObject taskLayoutGroups, Long fieldGroupId) {
        super.init(taskLayoutGroups, fieldGroupId);
        // Called after the parent init, so the lookup reads paramName as the parent left it.
        setSelectFields();
    }

    @Override
    public void init(Long fieldGroupId) {
        super.init(fieldGroupId);
        setSelectFields();
    }

    private void setSelectFields() {
        try {
            List<String> table = new ArrayList<>();
            table.add("ADSTemplateOrgAttributes");
            table.add("ADSTemplateOrgAttributeValues");
            // Joined fetch of the attribute and its values. An unknown attribute name yields an
            // empty DataObject and no choices.
            DataObject dObj = CommonUtil.getPersistenceLite().get(table,new Criteria(Column.getColumn("ADSTemplateOrgAttributes", "ATTRIBUTE_NAME"),this.paramName,0));
            if(!dObj.isEmpty()){
                Iterator<Row> rows = dObj.getRows("ADSTemplateOrgAttributeValues");
                while(rows.hasNext()){
                    Row row = rows.next();
                    JSONObject obj = new JSONObject();
                    obj.put("SERVER_VALUE", row.get("ATTRIBUTE_VALUE"));
                    obj.put("CLIENT_VALUE", row.get("ATTRIBUTE_VALUE"));
                    selectFields.put(obj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public String getValue(DataObject valueDO) {
        try {
            Row row = valueDO.getRow("ADSTemplateFieldValues",new Criteria(Column.getColumn("ADSTemplateFieldValues","FIELD_VALUE_MAP_ID"), this.valueMapId,0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues","TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId,0)) );
            if(row != null) {
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                if(dataTableName == null){
                    return row.get("VALUE").toString();
                } else {
                    Row valueRow = valueDO.getRow(dataTableName, new Criteria(Column.getColumn(dataTableName, "FIELD_VALUES_ID"),filedValId,0));
                    if (valueRow != null) {
                        // Only the first linked data row counts. If none exists, the method falls
                        // through to the inherited value.
                        return valueRow.get("VALUE").toString();
                    }
                }
            }
        }catch (Exception e) {
            logger.log(Level.INFO,"Exception :", e);
        }
        return value;
    }

    @Override
    public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
        try {
            // The parent saves the generic row and returns its id, which the extra data row then
            // references.
            Object fieldValId =  super.saveValue(valueDO, value, valueDisplayName);
            if(dataTableName != null) {
                Row valueRow = new Row(dataTableName);
                valueRow.set("FIELD_VALUES_ID", fieldValId);
                // The data row receives the same value that was passed to the parent.
                valueRow.set("VALUE", value);
                valueDO.addRow(valueRow);
            }
            return fieldValId;
        }catch (Exception e) {
            logger.log(Level.INFO,"Exception :", e);
        }
        return null;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
            // The list is set before the restriction lookup, so it is present even if that lookup
            // fails.
            result.put("SELECT_FIELDS", this.selectFields);
            DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateOrgAttributes",new Criteria(Column.getColumn("ADSTemplateOrgAttributes", "ATTRIBUTE_NAME"),this.paramName,0));
            if(!dObj.isEmpty()){
                // IS_RESTRICTED comes from the first matching attribute row. When the attribute is
                // unknown, the key is left out.
                result.put("IS_RESTRICTED",dObj.getFirstValue("ADSTemplateOrgAttributes", "IS_RESTRICTED"));
            }
        }catch (Exception e) {
            logger.log(Level.INFO,"Exception :", e);
        }
        return result;
    }
}
