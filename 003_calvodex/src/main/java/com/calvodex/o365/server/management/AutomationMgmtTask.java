package com.calvodex.o365.server.management;

import org.json.JSONObject;

/**
 * A management task run by an automation policy; its job (an AutomationJob) lets the policy
 * follow the run and record its outcome.
 */
public class AutomationMgmtTask extends ManagementTask {

    public AutomationJob job;

    public AutomationMgmtTask(JSONObject taskProps) throws Exception {
        super(taskProps.put("IS_AUTOMATION", true));
        this.job = (AutomationJob) this.managementJob;
    }
}
