/*
 * Runs one monitoring cycle when TaskEngine fires a monitoring schedule. The schedule ID from the
 * task context selects the tenant configuration row that owns that schedule. The row's O365
 * account ID is then handed to MonitorHandler.startMonitoring. stopTask has an empty body.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;

import java.util.logging.Logger;

import org.json.JSONObject;

public class O365MonitoringTask implements Task
{
    public static JSONObject monitoringQueue = new JSONObject();
	private static Logger logger = Logger.getLogger("O365Logger");

    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        try {
            logger.info("Monitoring schedule started by TaskEngine.");
            Long scheduleId = taskContext.getScheduleID();

            // The schedule ID is the only key used to find the tenant, and only the first matching
            // row is read below.
            DataObject dObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"), scheduleId ,0));
            Row monitorTenantRow = dObj.getRow("O365MonitorTenantConfiguration");
            Long o365AccountId = (Long) monitorTenantRow.get("O365_ACCOUNT_ID");

            MonitorHandler.startMonitoring(o365AccountId);
        }catch(Exception ex){
            // Any failure is printed and swallowed, including a lookup that finds no configuration
            // row, so executeTask never throws TaskExecutionException.
            ex.printStackTrace();
        }
    }

    public void stopTask() throws TaskExecutionException
    {
    }


}
