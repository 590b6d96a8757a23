package com.calvodex.o365.server.management;

import com.calvodex.o365.server.automation.AutomationExecutor;
import com.calvodex.o365.server.flow.Flow;
import com.calvodex.o365.server.flow.FlowObject;
import com.calvodex.o365.server.flow.FlowState;
import com.calvodex.o365.server.flow.FlowUtil;
import com.calvodex.o365.server.management.task.TaskInterface;
import com.calvodex.o365.server.management.task.operation.OperationInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * A management task run by an automation policy; its job (an AutomationJob) lets the policy
 * follow the run and record its outcome. A policy's run (IS_POLICY, the TASKS of its flow) runs
 * each input object through the policy's flow, whose first task names the run, with the sessions
 * that all the flow's tasks need.
 */
public class AutomationMgmtTask extends ManagementTask {

    public AutomationJob job;

    public AutomationMgmtTask(JSONObject taskProps) throws Exception {
        super(policyProps(taskProps.put("IS_AUTOMATION", true)));
        this.job = (AutomationJob) this.managementJob;
        // a timer's run takes the objects that wait for that timer
        if (taskProps.optBoolean("RESUME_TIMER")) {
            this.inputProvider.setTimerCriteria(taskProps.getLong("TIMER_ID"));
        }
    }

    /**
     * The first task's details and execution row, with the sessions of every task of the flow.
     */
    private static JSONObject policyProps(JSONObject props) throws Exception {
        if (!props.optBoolean("IS_POLICY")) {
            return props;
        }
        // the automation's own schedule is no delay schedule of this run (ManagementTask reads SCHEDULE_ID as that)
        props.remove("SCHEDULE_ID");
        List tasks = (List) props.get("TASKS");
        LinkedHashSet modules = new LinkedHashSet();
        for (Object taskId : tasks) {
            JSONObject task = TaskUtils.getTask((Long) taskId, props.getLong("USER_ID"), true);
            modules.addAll((List) task.get("REQUIRED_MODULES"));
            if (!props.has("TASK_ID")) {
                for (String key : task.keySet()) {
                    if (!props.has(key)) {
                        props.put(key, task.get(key));
                    }
                }
                props.put("TASK_ID", taskId);
            }
        }
        props.put("REQUIRED_MODULES", (Object) new ArrayList(modules));
        props.put("TASK_EXECUTION_ID", TaskStatusHandler.addTaskToList(props).getLong("TASK_EXECUTION_ID"));
        return props;
    }

    @Override
    protected TaskInterface getTaskObject() throws Exception {
        if (!taskProps.optBoolean("IS_POLICY")) {
            return super.getTaskObject();
        }
        final Flow flow = FlowUtil.getFlowById(taskProps.getLong("FLOW_ID"));
        JSONObject init = new JSONObject().put("O365_ACCOUNT_ID", taskProps.getLong("O365_ACCOUNT_ID")).put("TASK_INPUT_ID", taskProps.getLong("TASK_INPUT_ID"))
                .put("SESSION_INFO", this.sessionInfo);
        if (taskProps.optBoolean("RESUME_TIMER")) {
            // the flow goes on after the timer whose schedule is due, in the execution that made it (its later timers keep their schedules)
            Long execId = taskProps.getLong("FLOW_EXECUTION_ID");
            // a timer that ends the flow leaves nothing more to run: its objects are done
            ArrayList<FlowObject> next = flow.getFlowObject(taskProps.getLong("TIMER_ID")).getNodeObjects();
            if (next.isEmpty()) {
                flow.setStartObject(null);
            } else {
                flow.setStartObject(next.get(0));
                flow.resume(execId, init.put("SKIP_TIMER_CREATION", true).put("TIMER_SCHEDULES", (Object) FlowUtil.getTimerSchedules(execId)));
            }
        } else {
            flow.initialize(init);
            // the run's history row names its flow execution, by which a timer's schedule finds the automation again
            AutomationExecutor.updateFlowExecutionId(taskProps.optLong("AUTOMATION_EXECUTION_ID"), flow.getExecutionId());
        }
        final TaskInterface first = super.getTaskObject();
        return new TaskInterface() {
            public Hashtable executeOperation(JSONObject inputObj) {
                // the result of the flow's last task that ran is the object's result (a timer that holds the object adds its own after it)
                FlowState state = flow.execute(inputObj.put("INPUT_PROVIDER", inputProvider));
                ArrayList results = state.getResult();
                int last = results.size() - (state.getState() == FlowState.State.FUTURE ? 2 : 1);
                Hashtable result;
                if (last >= 0) {
                    result = (Hashtable) results.get(last);
                } else {
                    // no task ran on the object (a timer or condition came first, or nothing follows the timer): it is done as it is
                    result = new Hashtable();
                    result.put("STATUS", TaskStatus.getStatusCode(TaskStatus.SUCCESS));
                    result.put("RESULT_ATTRIBUTES", new Hashtable());
                    result.put("ATTRIBUTES", new ArrayList());
                }
                if (state.getState() == FlowState.State.ERROR) {
                    result.put("JOB_ERROR", true);
                    result.put("STATUS", TaskStatus.getStatusCode(TaskStatus.FAILURE));
                } else if (state.getState() == FlowState.State.FUTURE) {
                    // a timer holds the object, waiting for that timer
                    result.put("STATUS", TaskStatus.getStatusCode(TaskStatus.FUTURE));
                    result.put("TIMER_ID", state.getCurrentFlowObject().getId());
                }
                return result;
            }

            public void stopTask() {
                first.stopTask();
            }

            public void addOperation(OperationInterface provOperation) {
                first.addOperation(provOperation);
            }

            public String getTaskName() {
                return first.getTaskName();
            }

            public void setTaskName(String taskName) {
                first.setTaskName(taskName);
            }

            public Integer getTaskType() {
                return first.getTaskType();
            }

            public void setTaskType(Integer taskType) {
                first.setTaskType(taskType);
            }

            public String getObjectType() {
                return first.getObjectType();
            }

            public void setObjectType(String objectType) {
                first.setObjectType(objectType);
            }
        };
    }
}
