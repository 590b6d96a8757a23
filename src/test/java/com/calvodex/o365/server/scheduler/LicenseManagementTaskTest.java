/*
 * Seeds two license configs for the same account, one with filter_params '{}' and one without. The
 * test calls executeTask directly with a TaskContext holding the schedule id, which is how the
 * task finds its config. The good run must store LICENSE_MANAGED = 'true' for the account. The
 * broken run must throw TaskExecutionException and leave an audit message on the context.
 */
package com.calvodex.o365.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The older (001_com) license management task, run as the task engine runs a task: executeTask with the schedule's context. */
class LicenseManagementTaskTest {

    /**
     * SCHEDULE and ACCOUNT share a number but fill different columns.
     */
    private static final long SCHEDULE = 9820001L;
    private static final long BROKEN_SCHEDULE = 9820002L;
    private static final long ACCOUNT = 9820001L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365managelicenseconfig\" (\"schedule_id\", \"o365_account_id\", \"filter_params\") values (?, ?, '{}')", SCHEDULE, ACCOUNT);
        // filter_params is left out, so it takes the column's default.
        ProgramRunning.sql("insert into \"o365managelicenseconfig\" (\"schedule_id\", \"o365_account_id\") values (?, ?)", BROKEN_SCHEDULE, ACCOUNT);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365managelicenseconfig\" where \"schedule_id\" in (?, ?)", SCHEDULE, BROKEN_SCHEDULE);
        // Removes the product params that the run wrote for the account.
        ProgramRunning.sql("delete from \"o365productparams\" where \"o365_account_id\" = ?", ACCOUNT);
    }

    @Test
    void aRunMarksTheScheduledAccountLicenseManaged() throws Exception {
        new LicenseManagementTask().executeTask(new TaskContext(SCHEDULE, null, null, null, null));
        // value returns the single column of the first row, and that value must be the text
        // "true".
        assertEquals("true", ProgramRunning.value("select \"param_value\" from \"o365productparams\" where \"param_name\" = 'LICENSE_MANAGED' and \"o365_account_id\" = ?", ACCOUNT));
    }

    @Test
    void aConfigWithoutFilterParamsFailsTheRunWithAnAuditMessage() {
        TaskContext context = new TaskContext(BROKEN_SCHEDULE, null, null, null, null);
        assertThrows(TaskExecutionException.class, () -> new LicenseManagementTask().executeTask(context));
        // The context keeps its audit message even though executeTask threw.
        assertNotNull(context.getAuditStatusMessage());
    }

}
