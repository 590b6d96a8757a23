/*
 * Builds the option list for a radio-button template field and publishes it from toJSON under
 * RADIO_FIELDS. Options come first from ADSTemplateCompDefaultValues rows for this component and
 * paramName, then from rows with no component id, each in PRIORITY order. If neither source yields
 * rows, fixed true/false/not-applicable sets are chosen by the field's data type. Client labels
 * are resolved through the default resource bundle, so stored CLIENT_VALUE entries act as message
 * keys. Both init overloads rebuild the list after the parent init.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioGroupComponent extends AbstractComponent{

    /**
     * This class logs through this static logger rather than through any logger field it inherits.
     */
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Replaced by a new array on every setRadioFields call, so a repeated init does not duplicate
     * options.
     */
    public JSONArray radioFields;

    @Override
    public void init(DataObject taskLayoutGroups, Long fieldGroupId) {
        super.init(taskLayoutGroups, fieldGroupId);
        setRadioFields();
    }

    @Override
    public void init(Long layoutFieldId) {
        super.init(layoutFieldId);
        setRadioFields();
    }

    private void setRadioFields() {
        // These names serve both as database column names and as the JSON keys sent to the client.
        String SERVER_VALUE = "SERVER_VALUE",CLIENT_VALUE ="CLIENT_VALUE";
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            radioFields = new JSONArray();
            Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","TEMPLATE_COMP_UNIQUE_ID"),this.fieldGroupId,0)
                    .and(new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","PARAM_NAME"),this.paramName,0));
            DataObject selectValuesDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", criteria);
            if(!selectValuesDO.isEmpty()){
                // Rows are ordered by ascending PRIORITY, so options appear in that order.
                selectValuesDO.sortRows("ADSTemplateCompDefaultValues",new SortColumn[]{new SortColumn("ADSTemplateCompDefaultValues", "PRIORITY", true)});
                Iterator< Row > rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues");
                while(rows.hasNext()){
                    Row row = rows.next();
                    // The label is cast to String and looked up in the bundle. A row whose label
                    // cannot be resolved throws, which stops the build at that row but keeps the
                    // options already added.
                    radioFields.put(new JSONObject().put(SERVER_VALUE,row.get(SERVER_VALUE)).put(CLIENT_VALUE,rb.getString((String)row.get(CLIENT_VALUE))));
                }
            }else{
                // Fall back to the default values not bound to a specific component
                criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","TEMPLATE_COMP_UNIQUE_ID"),null,0)
                        .and(new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","PARAM_NAME"),this.paramName,0));
                selectValuesDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", criteria);
                    if(!selectValuesDO.isEmpty()){
                        selectValuesDO.sortRows("ADSTemplateCompDefaultValues",new SortColumn[]{new SortColumn("ADSTemplateCompDefaultValues", "PRIORITY", true)});
                        Iterator< Row > rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues");
                        while(rows.hasNext()){
                            Row row = rows.next();
                            radioFields.put(new JSONObject().put(SERVER_VALUE,row.get(SERVER_VALUE)).put(CLIENT_VALUE,rb.getString((String)row.get(CLIENT_VALUE))));
                        }
                }
            }

            // Built-in choices apply only when neither query produced a row. For example, a field
            // with no stored defaults and type ENABLED_OR_DISABLED gets true/Enable and
            // false/Disable.
            if(radioFields.length() == 0) {
            // The numeric data type is mapped to a ColumnDataType. A type matching none of the
            // four branches leaves the list empty.
            if(ColumnDataType.getColumnDataType(this.dataType.intValue()) == ColumnDataType.ENABLED_OR_DISABLED) {
                radioFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.enable")));
                radioFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.disable")));
            }
            else if(ColumnDataType.getColumnDataType(dataType) == ColumnDataType.ENABLED_OR_DISABLED_NA) {
                // The not-applicable variants put "n_a" first, so it becomes the first option
                // shown.
                radioFields.put(new JSONObject().put(SERVER_VALUE, "n_a").put(CLIENT_VALUE, rb.getString("o365.input_fields.n_a")));
                radioFields.put(new JSONObject().put(SERVER_VALUE,"true").put(CLIENT_VALUE, rb.getString("o365.input_fields.enabled")));
                radioFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.disabled")));
            }
            else if(ColumnDataType.getColumnDataType(dataType) == ColumnDataType.TRUE_OR_FALSE_NA) {
                radioFields.put(new JSONObject().put(SERVER_VALUE,"n_a").put(CLIENT_VALUE,rb.getString("o365.input_fields.n_a")));
                radioFields.put(new JSONObject().put(SERVER_VALUE,"true").put(CLIENT_VALUE,rb.getString("o365.input_fields.true")));
                radioFields.put(new JSONObject().put(SERVER_VALUE,"false").put(CLIENT_VALUE,rb.getString("o365.input_fields.false")));
            }
            else if(ColumnDataType.getColumnDataType(dataType) == ColumnDataType.TRUE_OR_FALSE) {
                    radioFields.put(new JSONObject().put(SERVER_VALUE,"true").put(CLIENT_VALUE,rb.getString("o365.input_fields.true")));
                    radioFields.put(new JSONObject().put(SERVER_VALUE,"false").put(CLIENT_VALUE,rb.getString("o365.input_fields.false")));
                }
            }
        } catch (Exception e) {
            // On failure, the list keeps whatever options were added before the exception.
            logger.log(Level.INFO,e.getMessage(), e);
        }
    }

    @Override
    public String toString(){
        // The string form is the same JSON that toJSON produces.
        return toJSON().toString();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
            // Added on top of the parent JSON. The array is empty when no option was found.
            result.put("RADIO_FIELDS", radioFields);
        } catch (JSONException e) {
            logger.log(Level.INFO,e.getMessage(), e);
        }
        return result;
    }
}
