/*
 * Runs the inherited Exchange cmdlet once for each group listed in a comma-separated parameter and
 * merges the results into one table. The operation type decides which parameter supplies the list:
 * AddToGroups for ADD and RemoveFromGroups otherwise. Each pass writes one group name into the
 * shared input under "Group" before calling the parent. The table from the last pass is returned,
 * with a status entry for every group and a combined error flag.
 */
package com.calvodex.o365.server.management.operation.cmdlet;

import com.calvodex.o365.server.management.operation.Parameter;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtendedExchangeCmdletImpl extends ExchangeCmdletImpl
{
    public ExtendedExchangeCmdletImpl(Long operationId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo)
    {
        super(operationId, cmdlet, sessionInfo);
    }

    @Override
    public Hashtable executeOperation(JSONObject input) throws Exception
    {
        Hashtable result = null;
        JSONArray status = new JSONArray();
        boolean error = false;
        String[] objects = null;

        List<Parameter> parameters = getParameterList();

        // The Group parameter is marked not ignored in both branches, since every pass below
        // supplies it through the input object.
        if (ADD.equals(getOperationType()))
        {
            for (Parameter parameter : parameters)
            {
                if (parameter.getName().equalsIgnoreCase("AddToGroups"))
                {
                    // The split is on bare commas with no trimming, so "A, B" yields the two
                    // groups "A" and " B".
                    objects = parameter.getDefaultValue().split(",");
                }
                if (parameter.getName().equalsIgnoreCase("Group"))
                {
                    parameter.setIgnored(false);
                }
            }
        }
        else
        {
            for (Parameter parameter : parameters)
            {
                if (parameter.getName().equalsIgnoreCase("RemoveFromGroups"))
                {
                    objects = parameter.getDefaultValue().split(",");
                }
                if (parameter.getName().equalsIgnoreCase("Group"))
                {
                    parameter.setIgnored(false);
                }
            }
        }

        // Run the cmdlet once per group and collect a per-group status
        for (String object : objects)
        {
            JSONArray err = new JSONArray();
            input.put("Group", object);
            result = super.executeOperation(input);
            // Errors are OR-ed together, so one failed group marks the whole operation as an
            // error.
            error |= (Boolean) result.get("IS_ERROR");
            err.put(object);
            err.put(result.get("STATUS_MSG"));
            status.put(err);
        }

        // The last pass's STATUS_MSG is replaced by the collected pairs, for example
        // [["A","msg1"],["B","msg2"]] for two groups.
        result.put("STATUS_MSG", status);
        result.put("IS_ERROR", error);
        result.put("ERROR_TYPE", 2);
        return result;
    }
}
