/*
 * Runs one queued management task once its session is ready. The constructor resolves the
 * credential and required session modules from taskProps and creates the ManagementJob that
 * receives progress counts. An AutomationJob is used when IS_AUTOMATION is set. onSessionPrepared
 * drives the run in a fixed order: build the input provider, create the UI and status handlers,
 * obtain the task object, loop over every input object, then release the session and finish.
 * onFailed covers the case where no session could be obtained. stopTask may be called from another
 * thread and is seen through the volatile isStopping flag.
 */
package com.calvodex.o365.server.management;

import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.management.input.InputStatusHandler;
import com.calvodex.o365.server.management.input.TaskInputPreprocessor;
import com.calvodex.o365.server.management.input.TaskInputProvider;
import com.calvodex.o365.server.management.input.UIInputHandler;
import com.calvodex.o365.server.management.operation.OperationInterface;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.QueueObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagementTask extends QueueObject {

    public Long taskId;
    private Long userId;
    public JSONObject taskProps;
    public Long taskExecutionId;
    public Long taskInputId;
    public UIInputHandler uiInputHandler;
    private InputStatusHandler inputStatusHandler;
    public TaskInputProvider inputProvider;
    public ManagementJob managementJob = null;
    /**
     * Written by stopTask and read by the execution loop before each input object, so it must stay
     * volatile.
     */
    public volatile Boolean isStopping = false;
    private boolean isCompleted = false;
    public com.calvodex.o365.server.management.task.TaskInterface task;
    /**
     * Becomes true once any object in this run returns PAUSE, and then keeps the delayed schedule
     * enabled in afterTaskExecution.
     */
    private Boolean isPaused = Boolean.FALSE;
    private Long scheduleId = null;
    public List<OperationInterface> list = new ArrayList<>();
    public static Logger logger = Logger.getLogger("O365Logger");

    public ManagementTask(JSONObject taskProps) throws Exception {
        super(true, Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID"), taskProps.getLong("USER_ID")), TaskUtils.getRequiredSessions((List) taskProps.get("REQUIRED_MODULES")));
        this.userId = taskProps.getLong("USER_ID");
        this.taskProps = taskProps;
        this.taskId = taskProps.getLong("TASK_ID");
        // SCHEDULE_ID is optional; when it is absent, a delayed schedule is created lazily the
        // first time an object pauses.
        if (taskProps.has("SCHEDULE_ID"))
            this.scheduleId = taskProps.getLong("SCHEDULE_ID");
        this.taskExecutionId = taskProps.getLong("TASK_EXECUTION_ID");
        this.inputProvider = new TaskInputProvider(taskProps.getLong("TASK_INPUT_ID"));
        this.inputProvider.setScheduleId(scheduleId);
        this.inputProvider.setTaskInterceptor(taskId);

        // optBoolean yields false when the key is missing, so a plain ManagementJob is the
        // default.
        if (taskProps.optBoolean("IS_AUTOMATION")) {
            managementJob = new AutomationJob(taskProps.getString("TASK_TITLE"), this.taskProps.getLong("USER_ID"), this.taskProps.getLong("O365_ACCOUNT_ID"), taskId, taskExecutionId, null, true);
        } else {
            managementJob = new ManagementJob(taskProps.getString("TASK_TITLE"), this.taskProps.getLong("USER_ID"), this.taskProps.getLong("O365_ACCOUNT_ID"), taskId, taskExecutionId, true);
        }
    }

    public void setTaskInputId(Long taskInputId) {
        this.taskInputId = taskInputId;
    }

    private void setInputProvider(Object[] operationIds, List<String> identifiers) throws Exception {
        if (this.taskProps.has("TASK_INPUT_ID"))
            this.taskInputId = this.taskProps.getLong("TASK_INPUT_ID");
        this.inputProvider.setDataTable(this.taskProps.getString("DATA_TABLE_NAME"));
        this.inputProvider.setOperationDetails(this.taskProps.getJSONArray("OPERATION_DETAILS"));
        this.inputProvider.setIdentifiers(identifiers);
        this.inputProvider.setResume(taskProps.optBoolean("IS_RESUME"));

        // Every setter above must run before build, because build works from them and
        // preSessionPrepared later reads getCount from the result.
        this.inputProvider.build();
    }

    /**
     * Failures here are logged and rethrown, so the task never runs with uiInputHandler or
     * inputStatusHandler left null.
     */
    private void preSessionPrepared() {
        try {
            // VALUE_MAP_ID and TEMPLATE_ID are optional, and null is passed for whichever key is
            // absent.
            this.uiInputHandler = new UIInputHandler(this.taskProps.has("VALUE_MAP_ID") ? this.taskProps.getLong("VALUE_MAP_ID") : null, this.taskProps.has("TEMPLATE_ID") ? this.taskProps.getLong("TEMPLATE_ID") : null, this.userId);
            this.inputStatusHandler = new InputStatusHandler(taskProps, uiInputHandler.getAuditLogParams(), this.userId);
            // The job total is the number of input objects the built provider reports, so the
            // counts added by the loop are measured against it.
            managementJob.setTotal(this.inputProvider.getCount());
            TaskStatusHandler.updateTaskGenerationDetails(this.taskExecutionId, TaskStatusHandler.RUNNING, "Task is running Running");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Boolean getCompleted() {
        return isCompleted;
    }

    @Override
    public String toString() {
        return "ManagementTask{"
                + "taskId=" + taskId
                + ", taskProps=" + taskProps
                + ", taskExecutionId=" + taskExecutionId
                + '}';
    }

    @Override
    public void onSessionPrepared() throws Exception {
        Object[] operationIds = TaskUtils.getOperationIds(taskProps.getJSONArray("OPERATION_DETAILS"));
        // OBJECT_IDENTIFIER_ATTRIB_NAME is comma-separated, so "a,b" becomes the identifier list
        // ["a","b"].
        this.setInputProvider(operationIds, Arrays.asList(taskProps.getString("OBJECT_IDENTIFIER_ATTRIB_NAME").split(",")));
        preSessionPrepared();
        this.task = getTaskObject();
        this.managementJob.setRunning(Boolean.TRUE);
        // startTaskExecution catches its own exceptions, so the cleanup and job completion below
        // still run after a failed loop. An exception from the steps above propagates out and
        // skips them.
        this.startTaskExecution();
        this.afterTaskExecution();
        managementJob.completeJob();
    }

    /**
     * What each input object is run through: the task's operations (an automation policy runs its flow instead).
     */
    protected com.calvodex.o365.server.management.task.TaskInterface getTaskObject() throws Exception {
        // uiInputHandler is only set by preSessionPrepared, so this must not be called before it.
        return TaskUtils.getTaskObject(taskProps, this.uiInputHandler.getUIInputs(), this.sessionInfo);
    }

    private void startTaskExecution() {
        try {
            // The stop flag is checked only between objects; the object already being processed
            // runs to the end.
            while (inputProvider.hasNext() && !isStopping) {
                try {
                    JSONObject inputObj = TaskInputPreprocessor.processData(uiInputHandler, inputProvider, inputProvider.next());
                    Hashtable result = task.executeOperation(inputObj);
                    // JOB_ERROR is tested first, so a result carrying both JOB_ERROR and TIMER_ID
                    // is counted as an error, not as waiting.
                    if (result.containsKey("JOB_ERROR")) {
                        this.managementJob.increaseErrorCount();
                    } else if (result.containsKey("TIMER_ID")) {
                        // an automation policy's flow holds the object for a timer (status FUTURE): it waits, it is not done
                        this.managementJob.increaseWaitingCount();
                    } else {
                        this.managementJob.increaseSuccessCount();
                    }
                    // The status is recorded before the pause handling below rewrites it, so the
                    // audit entry keeps the original PAUSE code.
                    inputStatusHandler.addInputStatus(inputProvider.getCurrentObject(),(Hashtable)result.get("RESULT_ATTRIBUTES"), inputObj, (Integer) result.get("STATUS"), (ArrayList) result.get("ATTRIBUTES"), (String) inputProvider.getCorrelationId());

                    // Paused objects are retried later through a delayed schedule
                    if (((Integer) result.get("STATUS")) == TaskStatus.getStatusCode(TaskStatus.PAUSE)) {
                        isPaused = true;
                        // One delayed schedule is created per run and reused by every later paused
                        // object.
                        if (this.scheduleId == null) {
                            this.scheduleId = DelayTaskUtil.createDelayedTask(taskExecutionId, null);
                        }
                        // The stored status is rewritten to SUCCESS and tied to the schedule id.
                        // The continue skips clearing the delay schedule and the timer step below.
                        result.put("STATUS", TaskStatus.getStatusCode(TaskStatus.SUCCESS));
                        inputProvider.updateCurrentObject(result, true, this.taskId, this.scheduleId);
                        continue;
                    }

                    // A non-paused object is stored without a schedule id, and any delay schedule
                    // on it is cleared.
                    inputProvider.updateCurrentObject(result, true, this.taskId, null);
                    inputProvider.updateDelaySchedule(null);
                    if (result.containsKey("TIMER_ID")) {
                        // the timer's run takes the object again by this timer
                        inputProvider.updateCurrentObjectFutureState(null, TaskStatus.getStatusCode(TaskStatus.FUTURE), (Long) result.get("TIMER_ID"));
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "ManagementTask -> startTaskExecution", e);
                    this.managementJob.increaseErrorCount();
                    // Marked processed with a failure so the next batch does not hand it out again.
                    inputProvider.updateCurrentObjectState(true, null, TaskStatus.getStatusCode(TaskStatus.FAILURE), this.taskId, null, null);
                }
            }
        } catch (Exception e) {
            // Only failures outside the per-object try land here, such as from hasNext; they end
            // the loop and are only logged.
            logger.log(Level.INFO, "ManagementTask -> startTaskExecution", e);
        }
    }

    @Override
    public void onFailed(Exception e) {
        logger.log(Level.INFO, "Getting Session failed. Triggered onFailed() callback.");
        String message = "STOPPED";
        // Session acquisition failed, so nothing has run. The execution is marked STOPPED, the
        // task leaves the pool, the job closes with an error, and the provider marks its objects
        // as failures in bulk. The message stays "STOPPED" unless a NativeException carries
        // NATIVE_ERROR_MESSAGE. It also stays "STOPPED" if reading that message throws a
        // JSONException.
        super.runningStatus = 2;
        if (e instanceof NativeException) {
            try {
                message = ((NativeException) e).getErrorMessage() != null ? ((NativeException) e).getErrorMessage().getString("NATIVE_ERROR_MESSAGE") : "STOPPED";
            } catch (JSONException e1) {
                logger.log(Level.INFO, e1.getMessage(), e1);
            }
        }
        TaskStatusHandler.updateTaskGenerationDetails(taskExecutionId, TaskStatusHandler.STOPPED, message);
        ManagementThreadPool.tasks.remove(this);
        managementJob.completeJobWithError(message, true);
        inputProvider.updateObjectsStateInBulk(message, TaskStatus.getStatusCode(TaskStatus.FAILURE));
    }

    @Override
    public int getType() {
        return 1;
    }

    private void afterTaskExecution() {
        // The schedule is disabled only when no object paused in this run. If one did, the
        // schedule stays enabled so the paused objects are retried.
        if (!isPaused)
            if (scheduleId != null) {
                try {
                    DelayTaskUtil.enableDisableSchedule(this.scheduleId, false);
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        this.sessionInfo.releaseSession();

        // Set before removeFinishedTasks, so getCompleted already returns true when the pool
        // checks it.
        isCompleted = true;
        ManagementThreadPool.removeFinishedTasks();
        TaskStatusHandler.updateTaskGenerationDetails(taskExecutionId, TaskStatusHandler.FINISHED, "Task is finished");
        logger.log(Level.INFO, "Releasing session for executionId ::" + this.taskExecutionId + ", session id: " + this.sessionInfo);
    }

    public void stopTask() {
        // completeJob is called here at once, and onSessionPrepared calls it again after the loop
        // exits.
        this.isStopping = true;
        this.managementJob.completeJob();
    }
}
