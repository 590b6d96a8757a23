/*
 * Runs the Azure group cmdlet once for each group and folds the runs into a single result. For ADD
 * operations the groups come from the comma-separated default of AddToGroups, otherwise from the
 * default of RemoveFromGroups. The Group parameter is un-ignored so the builder emits it. Each
 * group is put into the input under both group and Group before the Azure execution runs. The last
 * run's table is returned with STATUS_MSG replaced by [group, message] pairs, IS_ERROR true when
 * any run failed, and ERROR_TYPE 2.
 */
package com.calvodex.o365.server.management.operation.cmdlet;

import com.calvodex.o365.server.management.operation.Parameter;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtendedAzureCmdletImpl extends AzureCmdletImpl  {

    public ExtendedAzureCmdletImpl(Long operationId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo) throws Exception {
        super(operationId, cmdlet, sessionInfo);
    }

    @Override
    public Hashtable executeOperation(JSONObject input) throws Exception {

        Hashtable result = null;
        JSONArray status = new JSONArray();
        boolean error = false;
        String[] objects=null;
        List<Parameter> parameters = getParameterList();
        if(ADD.equals(getOperationType()))
        {
            for(Parameter parameter:parameters){
            if(parameter.getName().equalsIgnoreCase("AddToGroups"))
            {
                objects = parameter.getDefaultValue().split(",");
            }
            if(parameter.getName().equalsIgnoreCase("Group"))
            {
                parameter.setIgnored(false);
            }
        }
        }
        else
        {
            for(Parameter parameter:parameters){
            if(parameter.getName().equalsIgnoreCase("RemoveFromGroups"))
            {
                objects = parameter.getDefaultValue().split(",");
            }
            if(parameter.getName().equalsIgnoreCase("Group"))
            {
                parameter.setIgnored(false);
            }
        }
        }
        
        // e.g. a default of g1,g2 gives two executions and a STATUS_MSG like [[g1, msg1], [g2,
        // msg2]]; split does not trim, so spaces after commas stay in the group names.
        for (String object : objects) {
                JSONArray err = new JSONArray();
                    input.put("group",object);
                    input.put("Group",object);
                    result = super.executeOperation(input);
                    {
                        error |= (Boolean) result.get("IS_ERROR");
                        err.put(object);
                        err.put(result.get("STATUS_MSG"));
                        status.put(err);
                    }
            }
            result.put("STATUS_MSG",status);
            result.put("IS_ERROR",error);
            result.put("ERROR_TYPE",2);
        return result;
    }
}
