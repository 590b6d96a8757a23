/*
 * Tests the scheduled automation task against rows put straight into the database: one enabled
 * automation whose policy flow is switched off, and one automation that is itself switched off.
 * The setup builds the chain automation, policy link, policy and flow, so a run can reach the flow
 * and find it disabled. Each test builds a TaskContext whose first argument is the schedule id,
 * calls executeTask directly, and reads the outcome back from o365automationhistory. The cleanup
 * deletes the automation-keyed rows in the loop's order, then the policy and flow rows for both
 * ids.
 */
package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The automation schedule task (TaskEngine_Task O365AutomationTask) runs the automation bound to its schedule. */
class O365AutomationTaskTest {

    /**
     * The policy automation's id is also its schedule id, policy id, flow id and data source id,
     * so one number links every row of its chain.
     */
    private static final long POLICY_AUTOMATION = 9830001L;
    private static final long DISABLED_AUTOMATION = 9830002L;
    /**
     * Same value as POLICY_AUTOMATION, but it appears only in o365_account_id columns, so the two
     * never meet in one column.
     */
    private static final long ACCOUNT = 9830001L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // a policy automation whose flow (policy) is switched off: the run logs a history row and stops there
        ProgramRunning.sql("insert into \"o365automations\" (\"automation_id\", \"automation_name\", \"automation_type\", \"created_by\", \"enabled\", \"o365_account_id\", \"schedule_id\")"
                + " values (?, 'u02-policy', 2, 1, true, ?, ?)", POLICY_AUTOMATION, ACCOUNT, POLICY_AUTOMATION);
        ProgramRunning.sql("insert into \"o365automationvspolicy\" (\"automation_policy_id\", \"automation_id\") values (?, ?)", POLICY_AUTOMATION, POLICY_AUTOMATION);
        ProgramRunning.sql("insert into \"o365automationpolicies\" (\"flow_id\", \"automation_policy_id\", \"o365_account_id\") values (?, ?, ?)", POLICY_AUTOMATION, POLICY_AUTOMATION, ACCOUNT);
        ProgramRunning.sql("insert into \"adsflowdetails\" (\"flow_id\", \"enabled\", \"flow_name\", \"flow_type\") values (?, false, 'u02-flow', 1)", POLICY_AUTOMATION);
        // Links the automation to a data source id; no data source row with that id is inserted
        // here.
        ProgramRunning.sql("insert into \"o365automationvsdatasource\" (\"automation_id\", \"data_source_config_id\") values (?, ?)", POLICY_AUTOMATION, POLICY_AUTOMATION);
        // a switched-off automation: nothing runs
        ProgramRunning.sql("insert into \"o365automations\" (\"automation_id\", \"automation_name\", \"automation_type\", \"created_by\", \"enabled\", \"o365_account_id\", \"schedule_id\")"
                + " values (?, 'u02-off', 2, 1, false, ?, ?)", DISABLED_AUTOMATION, ACCOUNT, DISABLED_AUTOMATION);
        ProgramRunning.sql("insert into \"o365automationvsdatasource\" (\"automation_id\", \"data_source_config_id\") values (?, ?)", DISABLED_AUTOMATION, DISABLED_AUTOMATION);
    }

    @AfterAll
    static void clean() throws Exception {
        // Both ids go through the same deletes, so one loop cleans up after either test.
        for (long id : new long[] {POLICY_AUTOMATION, DISABLED_AUTOMATION}) {
            for (String table : new String[] {"o365automationhistory", "o365automationvsdatasource", "o365automationvspolicy", "o365automations"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"automation_id\" = ?", id);
            }
            ProgramRunning.sql("delete from \"o365automationpolicies\" where \"flow_id\" = ?", id);
            ProgramRunning.sql("delete from \"adsflowdetails\" where \"flow_id\" = ?", id);
        }
    }

    @Test
    void runOfAutomationWithDisabledPolicyLogsItAsPolicyDisabled() throws Exception {
        // The row inserted with this schedule_id is the policy automation, since its schedule_id
        // equals its automation_id.
        new O365AutomationTask().executeTask(new TaskContext(POLICY_AUTOMATION, null, null, null, null));
        assertEquals("POLICY_DISABLED", ProgramRunning.value("select \"status\" from \"o365automationhistory\" where \"automation_id\" = ?", POLICY_AUTOMATION));
        // The history row carries the flow's name as task_performed and copies the account id
        // 9830001 from the automation row.
        assertEquals("u02-flow", ProgramRunning.value("select \"task_performed\" from \"o365automationhistory\" where \"automation_id\" = ?", POLICY_AUTOMATION));
        assertEquals(ACCOUNT, ((Number) ProgramRunning.value("select \"o365_account_id\" from \"o365automationhistory\" where \"automation_id\" = ?", POLICY_AUTOMATION)).longValue());
        // each run's history row has an id of its own
        new O365AutomationTask().executeTask(new TaskContext(POLICY_AUTOMATION, null, null, null, null));
        // After the second run the table must hold two distinct automation_execution_id values; a
        // count of 1 would mean both runs shared one id.
        assertEquals(2L, ((Number) ProgramRunning.value("select count(distinct \"automation_execution_id\") from \"o365automationhistory\" where \"automation_id\" = ?", POLICY_AUTOMATION)).longValue());
    }

    @Test
    void disabledAutomationDoesNotRun() throws Exception {
        new O365AutomationTask().executeTask(new TaskContext(DISABLED_AUTOMATION, null, null, null, null));
        // A null value means no history row was written for the disabled automation.
        assertNull(ProgramRunning.value("select \"status\" from \"o365automationhistory\" where \"automation_id\" = ?", DISABLED_AUTOMATION));
    }

}
