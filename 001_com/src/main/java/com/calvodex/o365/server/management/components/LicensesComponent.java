/*
 * Presents license SKUs as a checkable list. getReportData turns a license report into SKU entries
 * with display names, service lists and availability text. init keeps the license details that
 * come back in a layout config. getValueMap returns only the entries whose IS_CHECKED flag is
 * true, as one "Licenses" parameter.
 */
package com.calvodex.o365.server.management.components;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.handler.UIDataHandler;
import com.calvodex.o365.server.reports.db.DataHandler;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensesComponent extends AbstractComponent implements ComponentDataProvider {
    /**
     * Holds only LICENSE_DETAILS, copied in by init; it stays empty when the config lacks that
     * key.
     */
    JSONObject layoutConfig = new JSONObject();

    @Override
    public void init(JSONObject layoutFieldConfig) {
        super.init(layoutFieldConfig);
        try {
            if(layoutFieldConfig.has(LayoutConstants.LICENSE_DETAILS)){
                layoutConfig.put(LICENSE_DETAILS,layoutFieldConfig.getJSONArray(LICENSE_DETAILS));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE,"License config ::"+ layoutFieldConfig);
    }


    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public JSONArray getValueMap() throws JSONException {

        JSONArray result = new JSONArray();

        // Hidden or disabled, this returns an empty array rather than the null RadioGroupComponent
        // returns.
        if(isVisibleAndEnabled()) {

            // getJSONArray throws when init stored no LICENSE_DETAILS, and that JSONException
            // propagates to the caller.
            JSONArray licensesArray = layoutConfig.getJSONArray(LICENSE_DETAILS);

            JSONArray selectedLicenses = new JSONArray();

            for (int itr = 0; itr < licensesArray.length(); itr++) {

                JSONObject licenseDetail = licensesArray.getJSONObject(itr);
                // getBoolean requires IS_CHECKED on every entry; selected entries are copied
                // whole, including their SERVICES arrays.
                if (licenseDetail.getBoolean(IS_CHECKED)) {
                    selectedLicenses.put(licenseDetail);
                }
            }
            JSONObject licenses = new JSONObject();
            // The parameter name is fixed as "Licenses" rather than taken from parmName.
            licenses.put(PARM_NAME, "Licenses");
            licenses.put("PARM_DISPLAY_NAME",this.parmDisplayName);
            licenses.put(PARM_VALUE, selectedLicenses);
            licenses.put(COMPONENT_NAME, componentName);
            licenses.put(COMPONENT_ID, this.componentId);
            licenses.put(DATA_TYPE, this.dataType);
            result.put(licenses);

            logger.log(Level.FINE,"Licenses String ::"+ this.toString());
        }

        return result;
    }



    @Override
    public JSONObject toJSON() {

        JSONObject result = super.toJSON();
        try {
            if(layoutConfig.has(LICENSE_DETAILS)){
                result.put(LayoutConstants.LICENSE_DETAILS,layoutConfig.getJSONArray(LICENSE_DETAILS));
            }
            result.put("SHOW_ALL",false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public JSONObject getReportData(JSONObject config) {

        // The one-argument form uses the default bundle for all display names.
        return getReportData(config,HDTAuthHandler.getDefaultADSResourceBundle());
    }
    public JSONObject getReportData(JSONObject config,ADSResourceBundle rb) {
        JSONObject result = new JSONObject();

        try{
            JSONObject report = ComponentUtils.getReport(config);

            // Without OBJECTS the result carries only IS_REPORT_RUNNING, with no LICENSE_DETAILS
            // or REPORT_STATUS.
            if(report.has("OBJECTS")){
                JSONArray lisence_datails = report.getJSONArray("OBJECTS");
                JSONArray lisence_parsed_datails = new JSONArray();

                for(int itr = 0; itr < lisence_datails.length(); itr++){
                    JSONObject lisence_parsed_datail = new JSONObject();
                    JSONObject row = lisence_datails.getJSONObject(itr);
                    lisence_parsed_datail.put(SERVER_VALUE,row.get(SERVER_VALUE));
                    // The SKU code is mapped to a display-name key by DataHandler, and that key is
                    // then resolved through rb.
                    lisence_parsed_datail.put(CLIENT_VALUE,rb.getString(DataHandler.getDispNameForAccountSKU((String)row.get(SERVER_VALUE))));
                    lisence_parsed_datail.put(IS_CHECKED,false);
                    // column 1: total licenses, column 2: consumed licenses, column 3: services JSON
                    JSONArray cols = row.getJSONArray("COLUMNS");
                    // Only the keys of the column 3 object are used, each as a service code; its
                    // values are ignored.
                    JSONObject servicesObj= new JSONObject(cols.get(3).toString());
                    JSONArray servicesArray = new JSONArray();
                    Iterator<String> iterator = servicesObj.keys();
                    while (iterator.hasNext()) {
                        JSONObject object3 = new JSONObject();
                        object3.put(IS_CHECKED, false);
                        object3.put(SERVER_VALUE, iterator.next());
                        // Service names are looked up with the given rb bundle.
                        object3.put(CLIENT_VALUE,UIDataHandler.getServiceNameFromCode(object3.optString(SERVER_VALUE),rb));
                        servicesArray.put(object3);
                    }
                    lisence_parsed_datail.put(SERVICES, servicesArray);

                    // The available count is clamped at zero: a total of 25 with 20 consumed gives
                    // "5 of 25 licenses available", and with 30 consumed gives "0 of 25 licenses
                    // available".
                    lisence_parsed_datail.put("MESSAGE",( (cols.getLong(1)-cols.getLong(2))>0?(cols.getLong(1)-cols.getLong(2)):0)+" of "+cols.getLong(1)+" licenses available");
                    // Assignment is allowed only while consumed is strictly below total.
                    if(cols.getLong(1)>cols.getLong(2))
                        lisence_parsed_datail.put("CAN_ASSIGN",true);
                    else
                        lisence_parsed_datail.put("CAN_ASSIGN",false);

                    // SKUs with a total of zero or less are dropped from the list.
                    if(cols.getLong(1)>0){
                        lisence_parsed_datails.put(lisence_parsed_datail);
                    }
                }
                // When no SKU survives, putOpt with null leaves LICENSE_DETAILS out instead of
                // writing an empty array.
                result.putOpt(LICENSE_DETAILS,(lisence_parsed_datails.length()>0)?lisence_parsed_datails:null);
                result.put("REPORT_STATUS",report.getJSONObject("REPORT_STATUS"));
            }
            // This is false unless the report has IS_REPORT_RUNNING set to true.
            result.put("IS_REPORT_RUNNING", (report.has("IS_REPORT_RUNNING") && report.getBoolean("IS_REPORT_RUNNING")));

        }catch (Exception e){
            // Exceptions are printed and whatever the result holds so far is returned.
            e.printStackTrace();
        }
        return result;
    }
}
