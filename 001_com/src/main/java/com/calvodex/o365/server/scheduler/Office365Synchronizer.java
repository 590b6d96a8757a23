/*
 * Periodic housekeeping job that runs four static handler calls in order: it refreshes domains,
 * syncs Office 365 accounts, cleans object report results and deletes old alerts.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.alert.AlertHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Office365Synchronizer implements Task
{
    private static Logger logger = Logger.getLogger("O365Logger");
    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        // All four steps share one try block, so an exception in an earlier step skips every later
        // step for this run, while the end message is still logged.
        try
        {
            logger.log(Level.INFO, "Office 365 Synchronizer Task - Starting.....");
            Office365Handler.updateDomains();
            ReportHandler.syncOffice365Accounts();
            ReportHandler.cleanObjectReportResults();
            AlertHandler.deleteOldAlerts();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Office 365 Synchronizer Task - Ending.....");
    }


    public void stopTask() throws TaskExecutionException
    {
    }

}
