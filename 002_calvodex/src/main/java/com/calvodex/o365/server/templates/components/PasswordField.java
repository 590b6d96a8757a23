/*
 * Handles a password template field. getValue reads the stored value from the data table when one
 * is configured, otherwise from ADSTemplateFieldValues.VALUE. saveValue keeps the value out of the
 * parent's generic row.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;

public class PasswordField extends AbstractComponent {

    @Override
    public String getValue(DataObject valueDO) {
        try {
            Row row = valueDO.getRow("ADSTemplateFieldValues",new Criteria(Column.getColumn("ADSTemplateFieldValues","FIELD_VALUE_MAP_ID"), this.valueMapId,0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues","TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId,0)) );
            if(row != null) {
                Long filedValId = (Long) row.get("FIELD_VALUES_ID");
                if (dataTableName == null) {
                    // Without a data table, the generic VALUE column is returned.
                    return row.get("VALUE").toString();
                } else {
                    Row valueRow = valueDO.getRow(dataTableName, new Criteria(Column.getColumn(dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
                    if (valueRow != null) {
                        // Only the first data row linked by FIELD_VALUES_ID is read. If there is
                        // none, the inherited value is returned.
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
            // The password goes only into the data table, not into the generic value row
            Object fieldValId =  super.saveValue(valueDO, null, null);
            // With no data table, the value passed in is not written anywhere, and only the id
            // from the parent save is returned.
            if(dataTableName != null){
                Row valueRow = new Row(dataTableName);
                valueRow.set("FIELD_VALUES_ID", fieldValId);
                valueRow.set("VALUE", value);
                valueDO.addRow(valueRow);
            }
            return fieldValId;
        }catch (Exception e) {
            logger.log(Level.INFO,"Exception :", e);
        }
        return null;
    }
}
