/*
 * Prepares the input values of one object for a management task before it runs. processData layers
 * values in a fixed order: values the object already has, then UI inputs for missing keys, then
 * interceptor changes, then license and default fields passed through processField, then a
 * generated password and a built primary SMTP address, and last the template rule checks. Values
 * it derives are collected in modifiedValues, which is written back to the provider's data tables
 * at the end. processField turns one field definition into input values from a naming format or a
 * license selection, and quoteLiteral quotes strings for the PowerShell array literals it builds.
 */
package com.calvodex.o365.server.management.input;

import com.calvodex.o365.server.admin.NamingFormats;
import com.calvodex.o365.server.admin.PasswordPolicy;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.templates.TemplateRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskInputPreprocessor {

    private static Logger logger = CommonConstants.logger;

    /**
     * Pulls the provider's next input object and processes it, so the provider must not be null
     * here.
     */
    public static JSONObject processData(UIInputHandler uiInputHandler, TaskInputProvider taskInputProvider)
    {
        return processData(uiInputHandler, taskInputProvider, taskInputProvider.next());
    }

    public static JSONObject processData(UIInputHandler uiInputHandler, TaskInputProvider taskInputProvider, JSONObject inputObj)
    {
        try
        {
            JSONArray defaultValues = uiInputHandler.getDefaultValues();
            Map<String, String> uiInputs = uiInputHandler.getUIInputs();

            PasswordPolicy policy = new PasswordPolicy();
            Hashtable<String, String> modifiedValues = new Hashtable<String, String>();

            // Object values win over UI inputs: a UI value is only copied for keys the object
            // lacks.
            for(String key : uiInputs.keySet())
            {
                if (!inputObj.has(key))
                {
                    inputObj.put(key, uiInputs.get(key));
                }
            }
            // Interceptors run after the UI merge, so they see the full input set, and before
            // formats and licenses are applied.
            if(taskInputProvider != null && taskInputProvider.executor != null)
            {
                taskInputProvider.executor.modifyCmdletParamsForExecution(inputObj);
            }
            JSONArray uiElements = uiInputHandler.getUIElements();
            if(uiElements != null)
            {
                // Only UI elements of the license data type are handled in this loop; all other UI
                // elements are skipped.
                int uiEleLength = uiElements.length();
                for(int j=0; j< uiEleLength;j++)
                {
                    JSONObject field = uiElements.getJSONObject(j);
                    int paramDataType = field.getInt("DATA_TYPE");
                    if(ColumnDataType.getColumnDataType(paramDataType) == ColumnDataType.O365_LICENSES){
                        processField(field, inputObj, modifiedValues, false);
                    }
                }
            }
            int length = defaultValues.length();
            for(int i=0; i<length; i++)
            {
                JSONObject field = defaultValues.getJSONObject(i);
                String paramName = field.getString("PARAM_NAME");

                // read-only fields always take the UI value
                if(field.optBoolean("IS_READONLY")){
                    // With org.json, putting a null removes the key, so a field with no UI value
                    // ends up absent from inputObj here.
                    inputObj.put(paramName, uiInputs.get(paramName));
                }else if(!inputObj.has(paramName))
                {
                    inputObj.put(paramName, uiInputs.get(paramName));
                }

                // overwrite is false, so only format-based and license fields change inputObj
                // here; plain defaults were already settled above.
                processField(field, inputObj, modifiedValues, false);
            }

            // A password is generated from a default policy only when the key exists and both the
            // UI and the object left it empty.
            if(inputObj.has("Password") && PowerShellUtil.isNullString(uiInputs.get("Password")) && PowerShellUtil.isNullString(inputObj.getString("Password"))) {
                inputObj.put("Password", PasswordPolicy.generatePassword(policy, HDTAuthHandler.getDefaultADSResourceBundle()));
                modifiedValues.put("Password", inputObj.getString("Password"));
            }
            if(inputObj.has("primarySmtpAddressPrefix") && PowerShellUtil.isNullString(uiInputs.get("PrimarySmtpAddress")))
             {
                inputObj.put("PrimarySmtpAddress", inputObj.getString("primarySmtpAddressPrefix") + "@" + inputObj.getString("Domain"));
                modifiedValues.put("PrimarySmtpAddress", inputObj.getString("PrimarySmtpAddress"));
            }

            // Template rules see the final values and may record further changes in
            // modifiedValues.
            JSONArray templateRules = uiInputHandler.getTemplateRules();
            if(templateRules != null)
            {
                TemplateRules.validate(templateRules, inputObj, modifiedValues);
            }

            // Callers of the three-argument overload may pass no provider; the input object can
            // then carry one under INPUT_PROVIDER.
            if(taskInputProvider == null && inputObj.has("INPUT_PROVIDER"))
                taskInputProvider = (TaskInputProvider) inputObj.get("INPUT_PROVIDER");

            // write the modified values back to the provider's data tables
            if(taskInputProvider != null)
            {
                taskInputProvider.updateCurrentObjectToDataTables(modifiedValues);
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and rethrown unchecked, so the caller gets an exception
            // instead of a return value, though inputObj may already be changed in place.
            logger.log(Level.SEVERE,"ManagementTask -> inputPreProcessor", e);
            throw new RuntimeException(e);
        }
        return inputObj;
    }

    /**
     * A FORMAT_ID takes priority over the data type; without one, license fields are expanded and
     * other fields are copied only when overwrite is true. Errors are logged and swallowed, so
     * inputObj may be left partly updated.
     */
    public static void processField(JSONObject field, JSONObject inputObj, Hashtable<String, String> modifiedValues, Boolean overwrite)
    {
        try
        {
            String paramName = field.getString("PARAM_NAME");
            int paramDataType = field.getInt("DATA_TYPE");
            ColumnDataType type = ColumnDataType.getColumnDataType(paramDataType);
            if(field.has("FORMAT_ID"))
            {
                String value = null;
                if(paramName.equalsIgnoreCase("upn") && PowerShellUtil.isNullString(inputObj.optString("UserPrincipalName")))
                {
                    value = NamingFormats.getFormattedString(field.getLong("FORMAT_ID"), inputObj, new HashMap<String, String>());
                    value = value + "@" + inputObj.get("Domain");
                    inputObj.put("UserPrincipalName", value);
                    if(modifiedValues != null) modifiedValues.put("UserPrincipalName", value);

                }else if(paramName.equalsIgnoreCase("newUpn") && PowerShellUtil.isNullString(inputObj.optString("NewUserPrincipalName"))){
                    value = NamingFormats.getFormattedString(field.getLong("FORMAT_ID"), inputObj, new HashMap<String, String>());
                    value = value + "@" + inputObj.get("Domain");
                    inputObj.put("NewUserPrincipalName", value);
                    if(modifiedValues != null) modifiedValues.put("NewUserPrincipalName", value);

                } else{
                    // Any other formatted field replaces its own value, even when inputObj already
                    // had one.
                    value = NamingFormats.getFormattedString(field.getLong("FORMAT_ID"), inputObj, new HashMap<String, String>());
                    inputObj.put(paramName, value);
                    if(modifiedValues != null) modifiedValues.put(paramName, value);
                }
            }
            else if(type == ColumnDataType.O365_LICENSES) // license field: VALUE holds a JSON array of selected licenses
            {
                // Each element needs LICENSE_NAME and may carry comma-separated DISABLED_PLANS and
                // SERVICES.
                JSONArray selectedLicenses = new JSONArray(field.getString("VALUE"));
                ArrayList<String> licenseNames = new ArrayList<String>();
                HashMap<String, String> disabledPlans = new HashMap<String, String>();
                HashMap<String, String> selectedPlans = new HashMap<String, String>();
                for (int itr = 0; itr < selectedLicenses.length(); itr++)
                {
                    JSONObject selectedLicense = selectedLicenses.getJSONObject(itr);
                    licenseNames.add(selectedLicense.getString("LICENSE_NAME"));
                    // Each plan list becomes a PowerShell array literal, e.g. DISABLED_PLANS "A,B"
                    // gives @('A','B') and a missing key gives @(); an empty string still yields
                    // @('').
                    String disabledPlansStr = "@(",selectedPlansStr = "@(";
                    if(selectedLicense.has("DISABLED_PLANS"))
                    {
                        String[] services = selectedLicense.getString("DISABLED_PLANS").split(",");
                        for (int j = 0; j < services.length; j++)
                        {
                            disabledPlansStr += quoteLiteral(services[j]);
                            if (j != services.length - 1)
                                disabledPlansStr += ",";
                        }
                    }
                    if(selectedLicense.has("SERVICES"))
                    {
                        String[] selectedServices = selectedLicense.getString("SERVICES").split(",");
                        for (int j = 0; j < selectedServices.length; j++)
                        {
                            selectedPlansStr += quoteLiteral(selectedServices[j]);
                            if (j != selectedServices.length - 1)
                                selectedPlansStr += ",";
                        }
                    }
                    disabledPlansStr += ")"; selectedPlansStr += ")";
                    // A repeated LICENSE_NAME keeps only its last plan lists in both maps, while
                    // the name list keeps the duplicate.
                    disabledPlans.put(selectedLicense.getString("LICENSE_NAME"), disabledPlansStr);
                    selectedPlans.put(selectedLicense.getString("LICENSE_NAME"), selectedPlansStr);
                    // The three joined strings are rebuilt and stored after every license, so
                    // inputObj ends with values covering all licenses; with an empty selection
                    // these keys are not set.
                    String licensesValue     = UIInputHandler.getArrayListString(licenseNames);
                    String servicesValue     = UIInputHandler.getHashMapString(disabledPlans);
                    String selectedServicesValue = UIInputHandler.getHashMapString(selectedPlans);
                    inputObj.put("Licenses", licensesValue); inputObj.put("Services", servicesValue); inputObj.put("SelectedServices", selectedServicesValue);
                }

                if(modifiedValues != null){
                    // The data tables receive the raw selection JSON for all three keys rather
                    // than the expanded strings.
                    modifiedValues.put("Licenses", selectedLicenses.toString());
                    modifiedValues.put("Services", selectedLicenses.toString());
                    modifiedValues.put("SelectedServices", selectedLicenses.toString());
                }
            }
            else if( overwrite )
            {
                // Only reached with overwrite true: the field's VALUE replaces the input value.
                inputObj.put(field.getString("PARAM_NAME"), field.getString("VALUE"));
                modifiedValues.put(field.getString("PARAM_NAME"), field.getString("VALUE"));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,"ManagementTask -> processField", e);
        }
    }

    /**
     * Produces a single-quoted literal, doubling any straight or typographic single quote inside,
     * e.g. O'Neil becomes 'O''Neil'.
     */
    private static String quoteLiteral(String value)
    {
        return "'" + value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'";
    }
}
