/*
 * Component with no extra state that emits its single value like other components and fetches its
 * report data through ComponentUtils.getReport.
 */
package com.calvodex.o365.server.management.components;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportPopupComponent extends AbstractComponent implements ComponentDataProvider {


    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public JSONArray getValueMap() throws JSONException {

        if(!isVisibleAndEnabled()){
            // Hidden or disabled gives null, while an empty value gives an empty array.
            return null;
        }

        JSONArray result = new JSONArray();

        if (!isEmptyValue()) {
            JSONObject object = new JSONObject();
            object.put(PARM_NAME, parmName);
            object.put(PARM_VALUE, value);
            object.put(COMPONENT_NAME, componentName);
            object.put("PARM_DISPLAY_NAME", parmDisplayName);
            object.put(COMPONENT_ID, componentId);
            object.put(DATA_TYPE, dataType);
            result.put(object);
        }
        return result;
    }


    @Override
    public JSONObject getReportData(JSONObject config) {

        JSONObject result = null;
        try {
            result = ComponentUtils.getReport(config);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike LicensesComponent, a failure is rethrown wrapped in RuntimeException, so the
            // caller never receives a null result.
            throw new RuntimeException(e);
        }
        return result;
    }
}
