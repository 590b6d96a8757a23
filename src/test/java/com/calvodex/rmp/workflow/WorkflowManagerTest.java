package com.calvodex.rmp.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.constants.OperationStatus;
import org.junit.jupiter.api.Test;

/** A workflow task stores new workflow data and then completes, as RollbackDataManager does. */
class WorkflowManagerTest {

    private static Object status() throws Exception {
        return ProgramRunning.value("select \"status\" from \"rmpworkflowoperationinfo\" where \"current_operation_id\" = 961101");
    }

    @Test
    void aTaskThatStoresDataIsCompletedOnlyWhenItCompletes() throws Exception {
        ProgramRunning.start();
        try {
            ProgramRunning.sql("insert into \"rmpworkflowoperationinfo\" (\"current_operation_id\", \"operation_id\", \"status\", \"task_id\") values (961101, 961100, ?, 1)", OperationStatus.Initiated.ordinal());
            ProgramRunning.sql("insert into \"rmpworkflowdetails\" (\"operation_id\", \"workflow_id\", \"current_task_id\", \"current_task_order\", \"data\") values (961100, 961100, 1, 1, '{}')");
            WorkflowManager task = new WorkflowManager();

            task.updateData(961101L, "{\"domain\":1}");
            assertEquals("{\"domain\":1}", ProgramRunning.value("select \"data\" from \"rmpworkflowdetails\" where \"operation_id\" = 961100"));
            assertEquals(OperationStatus.Initiated.ordinal(), status());

            task.onTaskComplete(961101L, "127.0.0.1");
            assertEquals(OperationStatus.Completed.ordinal(), status());
        } finally {
            ProgramRunning.sql("delete from \"rmpworkflowoperationinfo\" where \"operation_id\" = 961100");
            ProgramRunning.sql("delete from \"rmpworkflowdetails\" where \"operation_id\" = 961100");
        }
    }
}
