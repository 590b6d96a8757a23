/*
 * Runs agent installs and removals on workstations asynchronously and reports their progress by
 * execution id. installAgent and uninstallAgent both go through start, which registers a map keyed
 * by workstation name under a new id, fills it with in-progress entries and queues one
 * AgentOperationTask per workstation on a shared pool; the id is returned before any task runs.
 * Each task writes its final entry back into that map, and getStatus reads it; both hold the map's
 * own lock while doing so.
 */
package com.calvodex.ads.fw.agent.installation;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installs and removes an agent (a row of ADSAgentConfiguration) on workstations in the
 * background. Each call gets an execution id; getStatus gives the state of every workstation of
 * that execution, in progress until the task ends with success or failure. The outcome is also
 * kept in ADSAgentWorkstationAudit (AgentTask.storeAgentExecutionStatus).
 */
public class AgentExecutionHandler {

    private static Logger logger = Logger.getLogger("ADSAgentInstall");

    /**
     * Ids start at 1 and grow by one per call, across installs and removals alike.
     */
    private static final AtomicInteger EXECUTION_IDS = new AtomicInteger(0);
    /**
     * The outer map is concurrent, but each inner LinkedHashMap is not thread-safe, so every read
     * and write synchronizes on it; insertion order keeps the workstations in the order they were
     * given.
     */
    private static final Map<Integer, Map<String, JSONObject>> EXECUTIONS = new ConcurrentHashMap<>();
    /**
     * At most five workstations are worked on at once across all executions; further tasks wait in
     * the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(5);

    /**
     * workstations: WORKSTATION_NAME, OBJECT_GUID, DOMAIN_NAME, USERNAME, PASSWORD, OS,
     * WORKSTATION_IP. With checkAgentState an agent already present is not installed again.
     */
    public static int installAgent(ArrayList<Properties> workstations, String agentName, boolean checkAgentState,
            RemoteCommand preActions, RemoteCommand postActions, ArrayList<String> additionalParameters, boolean restartNeeded) {
        // Returns at once with the execution id; poll getStatus with it for progress.
        return start(AgentTask.INSTALL, workstations, agentName, checkAgentState, preActions, postActions, additionalParameters, restartNeeded);
    }

    /**
     * With checkAgentState a workstation without the agent is reported as such.
     */
    public static int uninstallAgent(ArrayList<Properties> workstations, String agentName, boolean checkAgentState,
            RemoteCommand preActions, RemoteCommand postActions, ArrayList<String> additionalParameters, boolean restartNeeded) {
        return start(AgentTask.UNINSTALL, workstations, agentName, checkAgentState, preActions, postActions, additionalParameters, restartNeeded);
    }

    /**
     * One entry per workstation: {"workstation", "status": [{"status": resource key, "code"}]}.
     * Keys: ads.agent.install_inprogress, ads.agent.install_success, ads.agent.install_failed and
     * the same for uninstall. Empty for an unknown execution id.
     */
    public static JSONArray getStatus(int executionId) {
        JSONArray result = new JSONArray();
        // Each entry is copied through its string form while the lock is held, so the caller gets
        // a consistent snapshot it cannot use to change the stored status.
        Map<String, JSONObject> execution = EXECUTIONS.get(executionId);
        if (execution != null) {
            synchronized (execution) {
                for (JSONObject status : execution.values()) {
                    result.put(new JSONObject(status.toString()));
                }
            }
        }
        return result;
    }

    private static int start(final String operation, ArrayList<Properties> workstations, String agentName, final boolean checkAgentState,
            RemoteCommand preActions, RemoteCommand postActions, ArrayList<String> additionalParameters, boolean restartNeeded) {
        final int executionId = EXECUTION_IDS.incrementAndGet();
        final Map<String, JSONObject> execution = new LinkedHashMap<>();
        EXECUTIONS.put(executionId, execution);
        // The agent details are read once per call and shared by every workstation's task.
        final Properties agentProperties = InstallationUtil.getAgentDetails(agentName);
        for (Properties workstation : workstations) {
            final String machine = workstation.getProperty("WORKSTATION_NAME");
            // Every workstation is listed as in progress with EXECUTION_NOT_STARTED before any
            // task runs; two workstations with the same name share one entry, and the later write
            // wins.
            setStatus(execution, machine, operation, "inprogress", AgentTask.EXECUTION_NOT_STARTED);
            // Without an agent configuration each workstation gets its own failed entry with
            // EXECUTION_CANCELLED, and no task is queued.
            if (agentProperties == null || agentProperties.getProperty("AGENT_ID") == null) {
                logger.severe("Agent not configured: " + agentName);
                setStatus(execution, machine, operation, "failed", AgentTask.EXECUTION_CANCELLED);
                continue;
            }
            final AgentOperationTask task = new AgentOperationTask(workstation, agentProperties, operation, checkAgentState);
            task.setPreActions(preActions);
            task.setPostActions(postActions);
            task.setAdditionalParameters(additionalParameters);
            task.setIsRestartNeeded(restartNeeded);
            task.setGenerationID(executionId);
            EXECUTOR.execute(() -> {
                // Stays EXECUTION_FAILED when execute throws, and also when the result has no
                // EXECUTION_STATUS, since unboxing the null throws inside the try.
                int code = AgentTask.EXECUTION_FAILED;
                try {
                    Hashtable result = task.execute();
                    code = (Integer) result.get("EXECUTION_STATUS");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, operation + " of the agent failed on " + machine, e);
                }
                // RESTART_UP_FAILED is set by execute only after the operation itself succeeded,
                // so it still counts as success here, as does POSTACTION_FAILED; every other code
                // is reported as failed.
                boolean success = code == AgentTask.INSTALLATION_SUCCESSFUL || code == AgentTask.UNINSTALLATION_SUCCESSFUL
                        || code == AgentTask.POSTACTION_FAILED || code == AgentTask.RESTART_UP_FAILED;
                setStatus(execution, machine, operation, success ? "success" : "failed", code);
            });
        }
        return executionId;
    }

    private static void setStatus(Map<String, JSONObject> execution, String machine, String operation, String state, int code) {
        JSONObject status = new JSONObject();
        // The key joins operation and state, giving for example the install_success key listed on
        // getStatus.
        status.put("status", "ads.agent." + operation + "_" + state);
        status.put("code", code);
        JSONObject entry = new JSONObject();
        entry.put("workstation", machine);
        // The whole entry is replaced, so the status array only ever holds the latest state.
        entry.put("status", new JSONArray().put(status));
        synchronized (execution) {
            execution.put(machine, entry);
        }
    }

    /**
     * Installs (an MSI on Windows, a package on Mac) or removes the agent on one workstation, with
     * the pre-actions, post-actions and restart of AgentTask.
     */
    private static class AgentOperationTask extends AgentTask {

        private final String operation;
        private final boolean checkAgentState;

        AgentOperationTask(Properties workstationProp, Properties agentProperties, String operation, boolean checkAgentState) {
            super(workstationProp, agentProperties);
            this.operation = operation;
            this.checkAgentState = checkAgentState;
        }

        @Override
        public Hashtable execute() {
            Hashtable<String, Object> status = new Hashtable<>();
            boolean install = INSTALL.equals(operation);
            // When the pre-actions fail, the install or removal is skipped, but the status they
            // left is still stored and returned.
            if (!executePreActionTasks(status)) {
                storeAgentExecutionStatus(status, operation);
                return status;
            }
            int result;
            if (install) {
                // On Mac the presence check is skipped, so checkAgentState has no effect there.
                if (checkAgentState && !isMac() && isAgentInstalled()) {
                    result = AGENT_ALREADY_INSTALLED;
                } else {
                    result = installAgent();
                }
                status.put("INSTALLATION_STATUS", result);
                // An agent that is already present counts as a successful install.
                status.put("EXECUTION_STATUS", (result == EXECUTION_SUCCESSFUL || result == AGENT_ALREADY_INSTALLED) ? INSTALLATION_SUCCESSFUL : INSTALLATION_FAILED);
            } else {
                if (checkAgentState && !isMac() && !isAgentInstalled()) {
                    result = AGENT_NOT_INSTALLED_FOR_UNINSTALLATION;
                } else {
                    result = uninstallAgent();
                }
                status.put("UNINSTALLATION_STATUS", result);
                status.put("EXECUTION_STATUS", result == EXECUTION_SUCCESSFUL ? UNINSTALLATION_SUCCESSFUL : UNINSTALLATION_FAILED);
            }
            Integer executionStatus = (Integer) status.get("EXECUTION_STATUS");
            // Post-actions run only after a successful operation, and the restart only when the
            // post-actions return true and a restart was asked for.
            if (executionStatus == INSTALLATION_SUCCESSFUL || executionStatus == UNINSTALLATION_SUCCESSFUL) {
                if (executePostActionTasks(status) && restartNeeded) {
                    int restartStatus = restartWorkstation();
                    if (restartStatus != RESTART_SUCCESSFUL) {
                        // A failed restart overrides only EXECUTION_STATUS; INSTALLATION_STATUS or
                        // UNINSTALLATION_STATUS keep the result of the operation.
                        status.put("EXECUTION_STATUS", RESTART_UP_FAILED);
                    }
                }
            }
            storeAgentExecutionStatus(status, operation);
            return status;
        }

        private int installAgent() {
            String file = agentProperties.getProperty("INSTALLATION_FILE_LOCATION");
            if (isMac()) {
                return SSHHandler.copyThenExecute(machineName, userName, password, file);
            }
            // A quiet msiexec install with the extra parameters appended; trim drops the trailing
            // space when there are none.
            String command = "msiexec /i \"" + file + "\" /qn " + getMsiParametersAsString(additionalParameters);
            return WindowsHandler.installMsi(machineName, userName, password, command.trim(), true);
        }

        private int uninstallAgent() {
            if (isMac()) {
                // Single quotes in the path become '\'' so that the path stays one shell word;
                // sudo -n fails instead of prompting for a password.
                String script = "/Library/Application Support/" + getAgentDisplayName() + "/uninstall.sh";
                return SSHHandler.executeCommand(machineName, userName, password, "sudo -n '" + script.replace("'", "'\\''") + "'");
            }
            // Removal is by the product code in AGENT_GUID, not by the installation file.
            String command = "msiexec /x " + agentProperties.getProperty("AGENT_GUID") + " /qn " + getMsiParametersAsString(additionalParameters);
            return WindowsHandler.executeCommand(machineName, userName, password, command.trim(), true);
        }
    }
}
