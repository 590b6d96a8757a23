/*
 * Radio-button component whose options are a JSON array of SERVER_VALUE and CLIENT_VALUE pairs.
 * Options come from RADIO_FIELDS in the config when present. Otherwise setRadioFields builds them:
 * a fixed enable/disable pair for the ENABLED_OR_DISABLED data type, or this component's
 * menu-value rows sorted by priority with localised labels. toJSON adds the options to the base
 * JSON, and getValueMap emits the selected value as one parameter.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioGroupComponent extends AbstractComponent {

    /**
     * Stays null until one of the init methods runs.
     */
    public JSONArray radioFields;

    @Override
    public void init(Long layoutFieldId) {
    	// super.init runs first, because setRadioFields reads dataType and componentId.
    	super.init(layoutFieldId);
		setRadioFields();
    }

    @Override
    public void init(JSONObject layoutFieldConfig) {
        super.init(layoutFieldConfig);
        try {
            if(layoutFieldConfig.has("RADIO_FIELDS")){
                radioFields = layoutFieldConfig.getJSONArray("RADIO_FIELDS");
            }else{
				setRadioFields();
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setRadioFields() {
        try {
            ADSResourceBundle rb = getResourceBundle();
            radioFields = new JSONArray();
            // A null dataType throws here; the catch then leaves radioFields as the empty array
            // just created.
            if(dataType.equals("ENABLED_OR_DISABLED")){
                // Server values are the strings "$true" and "$false", with localised enable and
                // disable labels.
                radioFields.put(new JSONObject().put(SERVER_VALUE, "$true").put(CLIENT_VALUE, rb.getString("o365.input_fields.enable")));
                radioFields.put(new JSONObject().put(SERVER_VALUE, "$false").put(CLIENT_VALUE, rb.getString("o365.input_fields.disable")));
            }else{
                DataObject selectValuesDO =DataAccess.get(O365_DROPDOWN_RADIO_MENU_VALS,new Criteria(Column.getColumn(O365_DROPDOWN_RADIO_MENU_VALS,COMPONENT_ID),componentId,QueryConstants.EQUAL));
                // Sorted ascending by PRIORITY so the options appear in configured order.
                selectValuesDO.sortRows(LayoutConstants.O365_DROPDOWN_RADIO_MENU_VALS,new SortColumn[]{new SortColumn(O365_DROPDOWN_RADIO_MENU_VALS,LayoutConstants.PRIORITY,true)});
                Iterator<Row> rows = selectValuesDO.getRows(O365_DROPDOWN_RADIO_MENU_VALS);
                while (rows.hasNext()){
                    Row row = rows.next();
                    // The CLIENT_VALUE column holds a resource key, which is replaced by its
                    // localised text.
                    radioFields.put(new JSONObject().put(SERVER_VALUE, row.get(SERVER_VALUE)).put(CLIENT_VALUE, rb.getString((String)row.get(CLIENT_VALUE))));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public JSONObject toJSON() {

        JSONObject result = super.toJSON();
        try {
            result.put(RADIO_FIELDS, radioFields);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public JSONArray getValueMap() throws JSONException {

        if(!isVisibleAndEnabled()){
            // null signals hidden or disabled, and LayoutComponentGroupsImpl.getValueMap skips it.
            return null;
        }

        JSONArray result = new JSONArray();
        // A visible component with an empty value yields an empty array rather than null.
        if(!isEmptyValue()) {
            JSONObject object = new JSONObject();
            object.put(PARM_NAME, parmName);
            object.put(PARM_VALUE, value);
            object.put(COMPONENT_NAME, componentName);
            object.put(COMPONENT_ID, componentId);
            object.put(DATA_TYPE,dataType);
            object.put("PARM_DISPLAY_NAME",parmDisplayName);
            result.put(object);
        }
        return result;
    }
}
