package com.calvodex.o365.server.management;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The job of a management task run by an automation policy: a ManagementJob shown under the
 * Automation module, tied to the automation run (automationExecutionId, null when the run is not
 * recorded). Objects a flow holds back for a later step count as future (getFutureCount).
 */
public class AutomationJob extends ManagementJob {

    private final Long automationExecutionId;

    public AutomationJob(String taskTitle, long userId, long accountId, Long taskId, Long taskExecutionId, Long automationExecutionId, boolean isUserGenerated) {
        super(taskTitle, userId, accountId, taskId, taskExecutionId, isUserGenerated);
        this.automationExecutionId = automationExecutionId;
        this.module = "Automation";
    }

    @Override
    public JSONObject toJson(final ADSResourceBundle rb, final SimpleDateFormat sdf) {
        JSONObject job = super.toJson(rb, sdf);
        try {
            job.put("AUTOMATION_EXECUTION_ID", automationExecutionId);
            job.put("WAITING_COUNT", getFutureCount());
        } catch (JSONException e) {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
        return job;
    }

    @Override
    public String toString() {
        return "AutomationJob{execId=" + execId + ", automationExecutionId=" + automationExecutionId + ", count=" + count
                + ", success=" + successCount + ", future=" + futureCount + ", errors=" + getErrors() + ", completed=" + isCompleted() + "}";
    }
}
