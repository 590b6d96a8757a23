/*
 * Scheduled task that builds and sends the license expiry mail. It returns early, skipping the
 * ending log, unless the license name equals a fixed product name (ignoring case). Errors from the
 * check or from sending the mail are logged at INFO and swallowed, so it never throws
 * TaskExecutionException despite declaring it.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.license.alarm.LicenseExpiryAlarm;
import com.calvodex.o365.server.license.LicenseManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *<p>
 * Scheduled task that sends the license expiry mail.
 */

public class LicenseExpiryTask implements Task{
    private static java.util.logging.Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try{
            // A null license name throws NullPointerException here, which the catch below logs.
            if(!LicenseManager.getInstance().licenseName.equalsIgnoreCase("Office365 Manager Plus")) {
                logger.log(Level.INFO, "Integrated product and not configured any tenants. So skipping..");
                return;
            }
            logger.log(Level.INFO, "License Expiry Task - Starting.....");
            LicenseExpiryAlarm.constructMail();
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,ex.getMessage(),ex);
        }
        logger.log(Level.INFO, "License Expiry Task - Ending.....");
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
