/*
 * A task-engine job that finds the tenant monitoring configuration row for the firing schedule id
 * and starts monitoring for that row's O365 account, unless the shared monitoringQueue marks the
 * account as already running. Every exception is logged and swallowed, so the task engine always
 * sees a normal finish.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implementation for TaskEngine based monitoring.
 */
public class O365MonitoringTask implements Task {

  /**
   * A static map shared across runs and keyed by the account id as a string; a true value means
   * monitoring for that account is in progress. This class only reads it, and optBoolean returns
   * false for an absent key, so an account with no entry is started.
   */
  public static JSONObject monitoringQueue = new JSONObject();

  private static Logger logger = Logger.getLogger("O365Logger");

  /**
   * Implements {@link Task#executeTask(TaskContext)}
   */
  @Override
  public void executeTask(TaskContext taskContext) throws TaskExecutionException {
    try {
      logger.info("Monitoring schedule started by TaskEngine.");
      Long scheduleId = taskContext.getScheduleID();
      DataObject dObj = CommonUtil.getPersistence().get("O365MonitorTenantConfiguration", new Criteria(Column.getColumn("O365MonitorTenantConfiguration", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
      // Only one row is read, so at most one account is handled for each schedule run.
      Row monitorTenantRow = dObj.getRow("O365MonitorTenantConfiguration");
      Long accountId = (Long) monitorTenantRow.get("O365_ACCOUNT_ID");
      // A key holding anything other than true, such as false or a non-boolean value, also lets
      // monitoring start.
      if (!monitoringQueue.optBoolean(accountId.toString())) {
        MonitorHandler.startMonitoring(accountId);
      } else {
        logger.log(Level.INFO, "Monitoring already running for the account " + accountId);
      }
    } catch (Exception e) {
      logger.log(Level.INFO, e.getMessage(), e);
    }
  }


  /**
   * Implements {@link Task#stopTask()}
   */
  public void stopTask() throws TaskExecutionException {
  }
}
