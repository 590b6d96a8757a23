/*
 * Runs an Exchange cmdlet once for each group named in a parameter's default value and merges the
 * runs into one result. For an ADD sub-operation the names come from AddToGroups, otherwise from
 * RemoveFromGroups. The Group parameter is un-ignored so that each call to the parent's
 * executeOperation picks up the group placed in inputObj. The last run's result object is
 * returned, with the error flags of all runs ORed together and a details array of group and
 * message pairs.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtendedExchangeCmdletImpl extends ExchangeCmdletImpl {

    public ExtendedExchangeCmdletImpl(Long eSubOperationsId, String sName, O365SessionHandler.SessionInfo sessionInfo, Boolean hasDynamicData) {
        super(eSubOperationsId, sName, sessionInfo, hasDynamicData);
    }
    @Override
    public JSONObject executeOperation(JSONObject inputObj) throws Exception {
        JSONObject opDetailObj = null;
        JSONArray details = new JSONArray();
        boolean isError=false;
        String[] group = null;
        List<Parameter> parameterList = getParameterList();
        if(SubOperationImpl.Type.ADD == SubOperationImpl.Type.get(getSubOperationType())){
            for(Parameter parameter : parameterList){
                if(parameter.getName().equalsIgnoreCase("AddToGroups")){
                    // A default of "Sales,HR" gives two runs, with Group set to Sales and then HR;
                    // split does not trim, so a space after a comma stays in the name.
                    group = parameter.getDefaultValue().split(",");
                }
                if(parameter.getName().equalsIgnoreCase("Group")){
                    parameter.setIgnored(false);
                }
            }
        }
        else{
            for(Parameter parameter : parameterList){
                if(parameter.getName().equalsIgnoreCase("RemoveFromGroups")){
                    group = parameter.getDefaultValue().split(",");
                }
                if(parameter.getName().equalsIgnoreCase("Group")){
                    parameter.setIgnored(false);
                }
            }
        }
        // Run the cmdlet once per group and collect each group's status message
        for(String grp : group){
            JSONArray arr = new JSONArray();
            // This overwrites Group in the caller's inputObj, which still holds the last group
            // after the method returns.
            inputObj.put("Group", grp);
            opDetailObj = super.executeOperation(inputObj);
            isError |= (Boolean)opDetailObj.get("IS_ERROR");
            arr.put(grp).put(opDetailObj.getJSONObject("STATUS").get("MESSAGE"));
            details.put(arr);
        }
        // If neither group parameter was found, group is still null and the loop above throws
        // NullPointerException before this point.
        updateResult(opDetailObj, details, isError, 2);
        return opDetailObj;
    }

}
