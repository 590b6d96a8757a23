// Stand-in for the application framework's task engine TaskContext (not served by any registry):
// what a task gets for one run: the schedule id, the task's row, the default task inputs of the
// run (Default_Task_Input rows), the run's audit row and the status message the task leaves.
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TaskContext {

    private final Long scheduleId;
    private final Long instanceId;
    private final Row taskRow;
    private final Row auditRow;
    private final List<Row> defaultTaskInputs;
    private volatile String auditStatusMessage;

    public TaskContext(Long scheduleId, Long instanceId, Row taskRow, Row auditRow, List<Row> defaultTaskInputs) {
        this.scheduleId = scheduleId;
        this.instanceId = instanceId;
        this.taskRow = taskRow;
        this.auditRow = auditRow;
        this.defaultTaskInputs = defaultTaskInputs == null ? Collections.emptyList() : new ArrayList<>(defaultTaskInputs);
    }

    public Long getScheduleID() {
        return scheduleId;
    }

    /** The Task_Input row's INSTANCE_ID of this run. */
    public Long getInstanceID() {
        return instanceId;
    }

    /** The TaskEngine_Task row of the task (TASK_ID, TASK_NAME, CLASS_NAME). */
    public Row getTaskRow() {
        return taskRow;
    }

    /** The Schedule_Audit row of this run (AUDIT_ID, SCHEDULE_ID, ...), or null when runs are not audited. */
    public Row getAuditRow() {
        return auditRow;
    }

    /** The Default_Task_Input rows (VARIABLE_NAME, VARIABLE_VALUE) of this run. */
    public Iterator<Row> getDefaultTaskInputs() {
        return Collections.unmodifiableList(defaultTaskInputs).iterator();
    }

    /** A message on how the run went, written to the run's audit row when it ends. */
    public void setAuditStatusMessage(String message) {
        this.auditStatusMessage = message;
    }

    public String getAuditStatusMessage() {
        return auditStatusMessage;
    }
}
