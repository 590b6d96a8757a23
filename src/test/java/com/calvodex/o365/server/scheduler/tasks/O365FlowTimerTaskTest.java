/*
 * Tests that running the flow timer task for a timer's schedule resumes the waiting flow on the
 * history row already recorded for that flow execution. The setup links schedule, timer, flow
 * execution, a history row in status FUTURE and an enabled policy automation with an enabled flow.
 * It also links a data source id that has no row of its own. The test calls executeTask with the
 * schedule id, then expects that same row to end as ERROR and the automation's row count to stay
 * at 1.
 */
package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The flow timer task (TaskEngine_Task ADSFlowTimerTask) resumes the policy flow of a timer on the flow's existing history row.
 * (The branch for an automation that is no longer a policy is not tested: it fails on SQL, see the report.)
 */
class O365FlowTimerTaskTest {

    /**
     * All three ids share one value; the execution's flow_id and the timer's unique_flow_object_id
     * are set to the automation id too, so every link resolves through 9830020.
     */
    private static final long SCHEDULE = 9830020L;
    private static final long EXECUTION = 9830020L;
    private static final long AUTOMATION = 9830020L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"adsflowexecutiondetails\" (\"flow_execution_id\", \"flow_id\") values (?, ?)", EXECUTION, AUTOMATION);
        // The WAITING timer row ties SCHEDULE to EXECUTION, which is how the task gets from the
        // schedule to the flow execution.
        ProgramRunning.sql("insert into \"adsflowtimers\" (\"flow_execution_id\", \"schedule_id\", \"status\", \"timer_type\", \"unique_flow_object_id\") values (?, ?, 'WAITING', 1, ?)",
                EXECUTION, SCHEDULE, AUTOMATION);
        // The history row reuses the execution id as automation_execution_id; FUTURE is the status
        // the resumed run is expected to replace.
        ProgramRunning.sql("insert into \"o365automationhistory\" (\"automation_execution_id\", \"automation_id\", \"flow_execution_id\", \"status\") values (?, ?, ?, 'FUTURE')",
                EXECUTION, AUTOMATION, EXECUTION);
        // an enabled policy automation whose data source (9830020) no longer exists
        ProgramRunning.sql("insert into \"o365automations\" (\"automation_id\", \"automation_name\", \"automation_type\", \"created_by\", \"enabled\") values (?, 'u02-timer', 2, 1, true)", AUTOMATION);
        ProgramRunning.sql("insert into \"o365automationvspolicy\" (\"automation_policy_id\", \"automation_id\") values (?, ?)", AUTOMATION, AUTOMATION);
        ProgramRunning.sql("insert into \"o365automationpolicies\" (\"flow_id\", \"automation_policy_id\") values (?, ?)", AUTOMATION, AUTOMATION);
        ProgramRunning.sql("insert into \"adsflowdetails\" (\"flow_id\", \"enabled\", \"flow_name\", \"flow_type\") values (?, true, 'u02-timer-flow', 1)", AUTOMATION);
        ProgramRunning.sql("insert into \"o365automationvsdatasource\" (\"automation_id\", \"data_source_config_id\") values (?, ?)", AUTOMATION, AUTOMATION);
    }

    @AfterAll
    static void clean() throws Exception {
        // Timer and execution rows are keyed by schedule and execution ids, the rest by automation
        // or flow id, all the same value here.
        ProgramRunning.sql("delete from \"adsflowtimers\" where \"schedule_id\" = ?", SCHEDULE);
        ProgramRunning.sql("delete from \"adsflowexecutiondetails\" where \"flow_execution_id\" = ?", EXECUTION);
        for (String table : new String[] {"o365automationhistory", "o365automationvsdatasource", "o365automationvspolicy", "o365automations"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"automation_id\" = ?", AUTOMATION);
        }
        ProgramRunning.sql("delete from \"o365automationpolicies\" where \"flow_id\" = ?", AUTOMATION);
        ProgramRunning.sql("delete from \"adsflowdetails\" where \"flow_id\" = ?", AUTOMATION);
    }

    @Test
    void resumeWithMissingDataSourceEndsTheFlowsOwnHistoryRowInError() throws Exception {
        // The first TaskContext argument is the timer's schedule id.
        new O365FlowTimerTask().executeTask(new TaskContext(SCHEDULE, null, null, null, null));
        // The row is found by flow_execution_id, so this checks the pre-existing row rather than
        // one the run might add.
        assertEquals("ERROR", ProgramRunning.value("select \"status\" from \"o365automationhistory\" where \"flow_execution_id\" = ?", EXECUTION));
        // resumed on the existing row: no new history row
        assertEquals(1L, ((Number) ProgramRunning.value("select count(*) from \"o365automationhistory\" where \"automation_id\" = ?", AUTOMATION)).longValue());
    }

}
