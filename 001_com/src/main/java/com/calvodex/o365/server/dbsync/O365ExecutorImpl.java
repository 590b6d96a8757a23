/*
 * Runs one database-sync row. Rows whose MODULE_NAME is OMPADAPTenantSync are reported as
 * "success" without running; every other row goes to the inherited executor. Any exception becomes
 * the returned message and is logged at INFO.
 */
package com.calvodex.o365.server.dbsync;

import com.calvodex.ads.fw.dbsync.ExecutorImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class O365ExecutorImpl extends ExecutorImpl
{
    private static Logger out = Logger.getLogger("ADSDBSyncLogger");
    @Override
    public String execute(JSONObject jsonRow)
    {
        String result = "success";
        try
        {
            String moduleName = jsonRow.getString("MODULE_NAME");
            // The value is read only so that a row without an integer OPERATION throws and is
            // reported as a failure.
            jsonRow.getInt("OPERATION");
            if(moduleName.equals("OMPADAPTenantSync"))
            {
                return result;
            }
            else
            {
                return super.execute(jsonRow);
            }
        }
        catch(Exception e)
        {
            result = e.getMessage() != null ? e.getMessage() : e.toString();
            out.log(Level.INFO, "Unable to Execute Row - Reason : " + result);
        }
        return result;
    }
}
