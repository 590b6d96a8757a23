/*
 * Does periodic maintenance in a fixed order for the task engine. It fetches account details, uses
 * them to update account status and then domains, cleans object report results, and deletes old
 * alerts. An exception in any step skips the steps after it, is logged, and the ending line is
 * still written.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.alert.AlertHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class Office365Synchronizer implements Task{

    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try{
            logger.log(Level.INFO, "Office 365 Synchronizer Task - Starting.....");
            // The one fetched array feeds both the status update and the domain update, so both
            // see the same snapshot of accounts.
            JSONArray accounts = Office365Handler.getAccountDetails();
            Office365Handler.updateAccountStatus(accounts);
            Office365Handler.updateDomains(accounts);
            ReportHandler.cleanObjectReportResults();
            AlertHandler.deleteOldAlerts();
        }
        catch(Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        logger.log(Level.INFO, "Office 365 Synchronizer Task - Ending.....");
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
