/*
 * Scheduled task that triggers the license expiry mail by calling
 * LicenseExpiryAlarm.constructMail, with a log line before and after.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.license.alarm.LicenseExpiryAlarm;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseExpiryTask implements Task {
    private static Logger logger=Logger.getLogger("O365Logger");

    public LicenseExpiryTask() {
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Failures while building the mail are only printed and not rethrown, so the ending line
        // is logged whether or not the mail step succeeded.
        try {
            logger.log(Level.INFO,"License Expiry Task - Starting.....");
            LicenseExpiryAlarm.constructMail();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO,"License Expiry Task - Ending.....");
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
