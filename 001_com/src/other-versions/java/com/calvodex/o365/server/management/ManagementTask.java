/*
 * Queue item for a single management task execution. The constructor reads the account, user, task
 * and execution IDs from the task JSON. It resolves credentials and the PowerShell session types
 * the operation needs, and creates the ManagementJob. Once the queue has prepared the sessions,
 * onSessionPrepared starts an AbstractOperationHandler thread carrying the task props, session
 * info and job. onFailed records the stop, removes the task from ManagementThreadPool.tasks and
 * closes the job with an error.
 */
package com.calvodex.o365.server.management;

import com.google.common.collect.Multimap;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;
import com.calvodex.o365.server.management.handler.powershell.AbstractOperationHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagementTask extends NativeExecutionQueue.QueueObject {
    public Long taskId;
    public Long o365AccountId;
    public Long userId;
    public JSONObject taskProps;
    public Long taskExecutionId;
    public ManagementJob managementJob = null;
    public ManagementTask(JSONObject taskProps) throws Exception {
        // Credentials and sessions are derived straight from taskProps because the super call must
        // come first. getLong throws if O365_ACCOUNT_ID or USER_ID is missing, so the later
        // optLong never sees a missing account ID.
        super(true, Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID") , taskProps.getLong("USER_ID")), getRequiredSessions(taskProps));
        this.taskProps = taskProps;
        taskId = taskProps.getLong("TASK_ID");
        o365AccountId = taskProps.optLong("O365_ACCOUNT_ID");
        userId = taskProps.getLong("USER_ID");
        taskExecutionId = taskProps.getLong("TASK_EXECUTION_ID");
        managementJob = new ManagementJob(taskProps.getString("TASK_TITLE"), userId, o365AccountId, taskId, taskExecutionId);
    }

    private static O365SessionHandler.SessionType[] getRequiredSessions(JSONObject taskProps) throws Exception {
        // REQUIRED_MODULES must hold a Guava Multimap object, as ManagementTaskHandler puts it,
        // not a JSON value, or this cast fails.
        Multimap<Integer, String> sessionMap = (Multimap<Integer, String>) taskProps.get("REQUIRED_MODULES");
        HashSet<O365SessionHandler.SessionType> sessions = new HashSet<>();
        boolean hasMSOL = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
        boolean hasAzureAd = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");
        Iterator<String> reqSessions;
        for (Integer id : sessionMap.keySet()) {
            reqSessions = sessionMap.get(id).iterator();
            // only the first module listed for each key is taken
            if (reqSessions.hasNext()) {
                String session = reqSessions.next();
                // A name containing MSOL or AZURE maps to that session only when the environment
                // has the matching module. Otherwise the trimmed name must be an exact SessionType
                // constant, or valueOf throws IllegalArgumentException and construction fails.
                if(session.contains("MSOL") && hasMSOL) {
                    sessions.add(O365SessionHandler.SessionType.MSOL);
                }else if(session.contains("AZURE") && hasAzureAd){
                    sessions.add(O365SessionHandler.SessionType.AZURE);
                }else{
                    sessions.add(O365SessionHandler.SessionType.valueOf(session.trim()));
                }
            }
        }
        // The set removes duplicates, so two keys that both need MSOL yield one MSOL session. The
        // array order is not defined.
        return sessions.toArray(new O365SessionHandler.SessionType[0]);
    }

    @Override
    public String toString() {
        return "ManagementTask{" +
                "taskId=" + taskId +
                ", o365AccountId=" + o365AccountId +
                ", userId=" + userId +
                ", taskProps=" + taskProps +
                ", taskExecutionId=" + taskExecutionId +
                '}';
    }

    @Override
    public void onSessionPrepared() throws Exception {
        // SESSION_INFO and JOB are placed in taskProps before initTask so the handler can read
        // them, and the thread is started only after initTask.
        taskProps.put("SESSION_INFO", sessionInfo);
        executingThread = new AbstractOperationHandler();
        taskProps.put("JOB", managementJob);
        ((AbstractOperationHandler)executingThread).initTask(taskProps);
        executingThread.start();
        managementJob.setRunning(true);
    }

    @Override
    public void onFailed(Exception e){
        String message = "STOPPED";
        runningStatus = 2;
        if(e instanceof  NativeException){
            try {
                // The message stays "STOPPED" unless the failure is a NativeException with an
                // error message. A JSON error while reading that message also leaves "STOPPED".
                message = ((NativeException) e).getErrorMessage() != null ? ((NativeException) e).getErrorMessage().getString("NATIVE_ERROR_MESSAGE") : "STOPPED";
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        TaskStatusHandler.updateTaskGenerationDetails(taskExecutionId, TaskStatusHandler.STOPPED, message);
        // A single remove call on the synchronized list, so no extra lock is needed here.
        ManagementThreadPool.tasks.remove(ManagementTask.this);
        managementJob.completeJobWithError(message , true);
    }

    public Job getJob(){
        return managementJob;
    }

}
