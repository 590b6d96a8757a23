/*
 * A scheduled job that asks IPInfoProvider to check for newer IP geolocation data, passing true,
 * and prints any failure to standard error instead of rethrowing it.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.ip.IPInfoProvider;

public class IPGeoInfoUpdateTask implements Task {

  @Override
  public void executeTask(TaskContext taskContext) throws TaskExecutionException {
    CommonConstants.logger.info("IPInfoUpdate Task starting");
    try {
      IPInfoProvider.checkForLatestData(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void stopTask() throws TaskExecutionException {

  }
}
