/*
 * Installs, runs, reconfigures and removes a search node on a remote Windows host. It runs
 * commands and copies folders through the remote-command and copy helpers, logging on with the
 * name getLogonName builds. The node lives in an elasticsearch folder under the configured
 * directory, and its bin\WindowsActionHandler.bat is called with start, stop or remove to manage
 * the service. Results are mostly judged by searching the command's output and error text for
 * markers such as Success, JAVA_HOME or Logon failure. Progress and failures are written back to
 * the NodeConfiguration, while the JSON responses carry STATUS and MESSAGE to the caller.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node;

import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterConfigHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sets up, runs and removes a search node on a Windows host. Files go over the host's
 * administrative share and commands run through the remote command service of
 * agent.installation.WindowsHandler; the node runs as the Windows service that the node's
 * WindowsActionHandler.bat installs, starts and stops.
 */
public class WindowsHandler implements BaseOSHandler
{
    /**
     * Public and static, so callers and all methods here log to the same ESLogger channel.
     */
    public static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Message key returned when the remote command cannot be run at all, as opposed to running and
     * reporting an error.
     */
    private static final String CONNECTION_REFUSED = "ads.elasticsearch.node.failed.connectionRefused";

    /**
     * Appends a backslash only when it is missing, so D:\nodes and D:\nodes\ both give
     * D:\nodes\elasticsearch; a null directory throws a NullPointerException.
     */
    private static String getNodeFolder(NodeConfiguration prop) {
        String directory = prop.getDirectory();
        if (!directory.endsWith("\\")) {
            directory += "\\";
        }
        return directory + "elasticsearch";
    }

    /**
     * Each remote command here goes through this method, so host, logon name and password come
     * from the same NodeConfiguration.
     */
    private static ProcessResponse execute(NodeConfiguration prop, String command) throws Exception {
        return com.calvodex.ads.fw.agent.installation.WindowsHandler.executeRemoteCommand(prop.getHostName(),
                getLogonName(prop), prop.getPassword(), command);
    }

    /**
     * Uses the user name as given when no domain is set or the name already holds a backslash. For
     * example, domain CORP and user svc give CORP\svc, while user CORP\svc stays unchanged
     * whatever the domain.
     */
    private static String getLogonName(NodeConfiguration prop) {
        if (prop.getDomain() == null || prop.getDomain().isEmpty() || prop.getUserName().contains("\\")) {
            return prop.getUserName();
        }
        return prop.getDomain() + "\\" + prop.getUserName();
    }

    /**
     * Counts a copy as done only when the response is non-null and its process status is 0.
     */
    private static boolean copy(NodeConfiguration prop, String source, String destination) throws Exception {
        ProcessResponse response = com.calvodex.ads.fw.agent.installation.WindowsHandler.copyDirectoryToRemoteHost(
                prop.getHostName(), getLogonName(prop), prop.getPassword(), source, destination, null);
        return response != null && response.getProcessStatus() == 0;
    }

    /**
     * Looks in both streams, since a marker may appear in either; a null stream is skipped rather
     * than throwing.
     */
    private static boolean contains(ProcessResponse response, String text) {
        return (response.getOutputstream() != null && response.getOutputstream().contains(text))
                || (response.getErrorstream() != null && response.getErrorstream().contains(text));
    }

    /**
     * Steps run in order and stop at the first failure: the config file is built locally, the
     * Elasticsearch folder is copied, the config folder goes into startup, the JRE is copied only
     * when required, and then the service starts. The folder and start branches do not call
     * updateStatus here; copyESFolder (on an exception) and startServer record status themselves.
     * On success, data sharing is switched on and the node is reported as waiting to become live.
     */
    @Override
    public JSONObject addNode(NodeConfiguration prop) throws Exception {
        if (!ESClusterUtil.createESConfigFile(prop)) {
            prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());
        }
        if (!copyESFolder(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_FILES.getError());
        }
        if (!copyConfigFile(prop)) {
            prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
        }
        if (prop.getRequireJre() && !copyJreFolder(prop)) {
            prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_COPYING_JRE_FILES.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_JRE_FILES.getError());
        }
        if (!startServer(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
        }
        prop.updateRunningStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
        ClusterConfigHandler.updateDataSharing(true);
        return ESClusterUtil.responseBuilder("Success", "ads.elasticsearch.node.waiting_fornode_tobelive");
    }

    /**
     * The stop result is ignored, so a node whose service is already down can still be deleted.
     * The folder is removed before the database row, and only after both succeed is the node
     * dropped from the exclusion list and the routing allocation exclude setting applied again.
     */
    @Override
    public JSONObject deleteNode(NodeConfiguration prop) throws Exception {
        stopServer(prop);
        if (!deleteNodeFolder(prop)) {
            prop.updateRunningStatus(ESConstants.ErrorCodes.ERROR_DELETING_NODE.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_DELETING_NODE.getError());
        }
        if (!prop.deleteFromDatabase()) {
            prop.updateRunningStatus(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_DELETE_DATABASE.getError());
        }
        ClusterConfigHandler.removeNodeTobeExcluded(prop.getNodeName());
        ClusterConfigHandler.applyRoutingAllocationExcludeSetting();
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * A failed start gets one stop-and-start retry; only the second failure is reported as
     * ERROR_STARTING_SERVICE_RESTART.
     */
    @Override
    public JSONObject startServerFun(NodeConfiguration prop) throws Exception {
        if (!startServer(prop)) {
            stopServer(prop);
            if (!startServer(prop)) {
                prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
            }
        }
        prop.updateRunningStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
        return ESClusterUtil.responseBuilder("Success");
    }

    @Override
    public JSONObject stopServerFun(NodeConfiguration prop) throws Exception {
        if (!stopServer(prop)) {
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.loading_stopingesservice");
        }
        prop.updateRunningStatus("ads.elasticsearch.node.waiting_fornode_tostop");
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Compares against the stored properties for the same host name. Changed credentials are first
     * tested on the host, then saved as user name and password in two separate updates. A changed
     * TCP port is checked, saved and pushed to the node through updateStaticSettings, which
     * restarts the service. With neither change, it returns Success without touching the host.
     */
    @Override
    public JSONObject editConfiguration(NodeConfiguration prop) throws Exception {
        NodeConfiguration oldProp = NodeHandler.getNodeProperties(prop.getHostName());
        JSONObject changedprop = prop.getChangedProperties(oldProp);
        if (changedprop.getBoolean("IS_CREDENTIAL_CHANGED")) {
            JSONObject status = verifyCredentials(prop);
            if (!status.get("STATUS").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            boolean isUpdated = NodeConfiguration.updateDB("HOST_NAME", prop.getHostName(), "USER_NAME", prop.getUserName())
                    && NodeConfiguration.updateDB("HOST_NAME", prop.getHostName(), "PASSWORD", prop.getPassword());
            if (!isUpdated) {
                return ESClusterUtil.responseBuilder("Failed");
            }
        }
        if (changedprop.optBoolean("IS_TCP_PORT_CHANGED")) {
            JSONObject resp = prop.checkTCPPort();
            if (!resp.get("STATUS").toString().equalsIgnoreCase("Success")) {
                return ESClusterUtil.responseBuilder("Failed", resp.get("MESSAGE").toString());
            }
            prop.updateDB("TCP_PORT", prop.getTcpPort());
            return updateStaticSettings(prop);
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Runs hostname only to test the login. A thrown error means the host could not be reached,
     * and any non-zero exit without a logon message is also reported as an access failure.
     */
    @Override
    public JSONObject verifyCredentials(NodeConfiguration prop) throws Exception {
        ProcessResponse response;
        try {
            response = execute(prop, "hostname");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.FAILED_TO_ACCESS.getError());
        }
        // Checked before the exit status, so a rejected logon is reported as an authentication
        // failure even when it also ends with a non-zero status.
        if (contains(response, "Logon failure") || contains(response, "Access is denied")) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.AUTHENTICATION_FAILED.getError());
        }
        if (response.getProcessStatus() != 0) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.FAILED_TO_ACCESS.getError());
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * The config file is built before stopping, so a build failure leaves the running node
     * untouched. The stop result is ignored, so a node that was already down still gets the new
     * file and is started.
     */
    @Override
    public JSONObject updateStaticSettings(NodeConfiguration prop) throws Exception {
        if (!ESClusterUtil.createESConfigFile(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());
        }
        stopServer(prop);
        if (!copyConfigFile(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
        }
        if (!startServer(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * The update-status flag is cleared during the cleanup and set again before validation.
     * Cleanup errors are only logged, so a leftover or missing folder does not stop the retry;
     * valid properties then rerun the whole addNode sequence.
     */
    @Override
    public JSONObject retryInstallation(NodeConfiguration prop) throws Exception {
        prop.setUpdateStatus(false);
        prop.updateRunningStatus("ads.elasticsearch.node.loading_retrying_installation");
        try {
            stopServer(prop);
            deleteNodeFolder(prop);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        prop.setUpdateStatus(true);
        JSONObject validateProperties = ESClusterUtil.validateProperties(prop, this);
        if (validateProperties.getString("STATUS").equalsIgnoreCase("Success")) {
            return addNode(prop);
        }
        prop.updateRunningStatus(validateProperties.getString("MESSAGE"));
        return validateProperties;
    }

    /**
     * Same build, stop, copy, start order as updateStaticSettings. It relies on copyConfigFile,
     * the copy of the local config temp folder into the node's startup folder, to deliver the
     * options.
     */
    @Override
    public JSONObject updateJVMOptions(NodeConfiguration prop) throws Exception {
        if (!ESClusterUtil.createJVMOptionFile(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_JVM_CONFIG_FILE.getError());
        }
        stopServer(prop);
        if (!copyConfigFile(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_JVM_CONFIG_FILES.getError());
        }
        if (!startServer(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * A remote Java 8 or later server VM is used as it is; otherwise the node gets the product's JRE.
     */
    @Override
    public boolean javaCompatibilityCheck(NodeConfiguration prop) throws Exception {
        ProcessResponse response;
        try {
            response = execute(prop, "java -version");
        } catch (Exception e) {
            // Any failure to run the command becomes the connection-refused key for the caller.
            throw new Exception(CONNECTION_REFUSED);
        }
        if (contains(response, "Logon failure")) {
            throw new Exception(ESConstants.ErrorCodes.AUTHENTICATION_FAILED.getError());
        }
        // java -version writes to the error stream, so both streams are joined; a null stream adds
        // the text null, which the version search below ignores.
        String javaResult = response.getErrorstream() + response.getOutputstream();
        try {
            int index = javaResult.indexOf("version \"");
            if (index != -1 && javaResult.contains("Server VM")) {
                // Takes the text between the quotes after version and splits it on dot, underscore
                // or dash. 1.8.0_292 gives 1, 8, 0, 292, and a leading 1 picks major 8 from the
                // second part, while 11.0.2 gives major 11 from the first part.
                String[] parts = javaResult.substring(index + 9, javaResult.indexOf('"', index + 9)).split("[._-]");
                int major = Integer.parseInt(parts[0]) == 1 ? Integer.parseInt(parts[1]) : Integer.parseInt(parts[0]);
                if (major >= 8) {
                    // A usable remote Java makes the node script use the host's JAVA_HOME. A
                    // client VM, an old version or a parse error falls through to the JRE path
                    // below.
                    ESClusterUtil.editElasticsearchScriptFile("%JAVA_HOME%", "Windows");
                    return true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Could not read the remote Java version", e);
        }
        // Otherwise the script is pointed at a jre folder one level above ES_HOME, and false tells
        // the caller the product's JRE is needed.
        ESClusterUtil.editElasticsearchScriptFile("%ES_HOME%\\..\\jre", "Windows");
        return false;
    }

    /**
     * The product's JRE fits a Windows node when this server runs Windows and its JRE's bit width
     * is not wider than the node's.
     */
    @Override
    public boolean checkProductJRECompatibility(NodeConfiguration prop) {
        // A failed architecture query leaves remote64 false. A 32-bit server passes for any
        // Windows host, while a 64-bit server passes only when the host's PROCESSOR_ARCHITECTURE
        // output contains 64.
        String os = System.getProperty("os.name", "");
        boolean local64 = System.getProperty("os.arch", "").endsWith("64");
        boolean remote64 = false;
        try {
            ProcessResponse response = execute(prop, "echo %PROCESSOR_ARCHITECTURE%");
            remote64 = response.getOutputstream() != null && response.getOutputstream().contains("64");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        if (os.contains("Windows") && (!local64 || remote64)) {
            // Marks the JRE as required, which makes addNode copy it to the node.
            prop.setRequireJre(true);
            return true;
        }
        prop.updateRunningStatus(ESConstants.ErrorCodes.JRE_NOT_COMPATIBLE.getError());
        return false;
    }

    /**
     * Probes the target folder in one cmd call. An existing folder prints FOLDER_EXISTS and is
     * reported as files already present; otherwise the folder is created and removed again to
     * prove it can be written. Access is denied is checked first, so a permission error is not
     * reported as an invalid directory.
     */
    @Override
    public JSONObject checkFolderPermission(NodeConfiguration prop) {
        String destination = getNodeFolder(prop);
        ProcessResponse response;
        try {
            response = execute(prop, "cmd /c if exist \"" + destination + "\" (echo FOLDER_EXISTS) else (mkdir \"" + destination + "\" && rmdir \"" + destination + "\" && echo FOLDER_CREATED)");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return ESClusterUtil.responseBuilder("Failed", CONNECTION_REFUSED);
        }
        if (contains(response, "Access is denied")) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ACCESS_DENIED_FOR_DIR.getError());
        }
        if (contains(response, "FOLDER_EXISTS")) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.FILES_PRESENT_ALREADY.getError());
        }
        if (!contains(response, "FOLDER_CREATED")) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_DISPLAY_INVALID_DIR.getError());
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * The node must reach this server under the IP that Elasticsearch was set up with.
     */
    @Override
    public JSONObject checkIPconfig(NodeConfiguration prop) throws Exception {
        // Pings this server's host name once from the node host. It passes only with 0% loss and
        // no unreachable message, and, when node.local.ip is set, only if that IP appears in the
        // ping output, showing the name resolves to the IP Elasticsearch uses.
        String ipUsedForElasticsearch = ESUtils.getESProperty("node.local.ip");
        ProcessResponse response;
        try {
            response = execute(prop, "ping -n 1 " + ESClusterUtil.getLocalHostName());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return ESClusterUtil.responseBuilder("Failed", CONNECTION_REFUSED);
        }
        if (!contains(response, "(0% loss)") || (ipUsedForElasticsearch != null && !contains(response, ipUsedForElasticsearch))
                || contains(response, "Destination host unreachable")) {
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.destination_not_looking_for_correct_ip_retry");
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Restarts the service and switches data sharing back on, giving the same success response as
     * the end of addNode.
     */
    @Override
    public JSONObject revert(NodeConfiguration prop) {
        if (!startServer(prop)) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
        }
        prop.updateRunningStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
        ClusterConfigHandler.updateDataSharing(true);
        return ESClusterUtil.responseBuilder("Success", "ads.elasticsearch.node.waiting_fornode_tobelive");
    }

    /**
     * Only a thrown error is logged and recorded with updateStatus; a copy that returns a failed
     * status just gives false.
     */
    private boolean copyESFolder(NodeConfiguration prop) {
        try {
            return copy(prop, ESUtils.getESPath(), getNodeFolder(prop));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_COPYING_FILES.getError());
            return false;
        }
    }

    /**
     * The local source path is built with File.separator, while the remote target always uses
     * backslashes.
     */
    private boolean copyConfigFile(NodeConfiguration prop) {
        try {
            return copy(prop, ESUtils.getESPath() + File.separator + "config" + File.separator + "temp", getNodeFolder(prop) + "\\startup");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }

    private boolean copyJreFolder(NodeConfiguration prop) {
        try {
            return copy(prop, ESConstants.JRE_FOLDER_PATH, getNodeFolder(prop) + "\\jre");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Quotes the script path so a directory containing spaces still works, then appends the action
     * word start, stop or remove.
     */
    private ProcessResponse runAction(NodeConfiguration prop, String action) throws Exception {
        return execute(prop, "cmd /c \"" + getNodeFolder(prop) + "\\bin\\WindowsActionHandler.bat\" " + action);
    }

    /**
     * Success in the output is the only success signal, whatever the exit status. A JAVA_HOME
     * mention is recorded as an invalid Java home with status 3, and any other failure with status
     * 6. A thrown error returns false, leaving only the starting message set.
     */
    public boolean startServer(NodeConfiguration prop) {
        prop.updateRunningStatus("ads.elasticsearch.node.starting_esservice");
        ProcessResponse response;
        try {
            response = runAction(prop, "start");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }
        if (contains(response, "Success")) {
            prop.updateRunningStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
            return true;
        }
        if (contains(response, "JAVA_HOME")) {
            prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_INVALID_JAVA_HOME.getError());
        } else {
            prop.updateStatus(6, ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
        }
        return false;
    }

    /**
     * Works like startServer, but an ordinary stop failure only updates the running status, not
     * the status code.
     */
    public boolean stopServer(NodeConfiguration prop) {
        prop.updateRunningStatus("ads.elasticsearch.node.loading_stopingesservice");
        ProcessResponse response;
        try {
            response = runAction(prop, "stop");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }
        if (contains(response, "Success")) {
            return true;
        }
        if (contains(response, "JAVA_HOME")) {
            prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_STOPPING_SERVICE_INVALID_JAVA_HOME.getError());
        } else {
            prop.updateRunningStatus(ESConstants.ErrorCodes.ERROR_STOPPING_SERVICE.getError());
        }
        return false;
    }

    /**
     * The service is removed before the folder is deleted. The remove result is ignored, and only
     * rmdir's exit status 0 counts as success.
     */
    private boolean deleteNodeFolder(NodeConfiguration prop) {
        try {
            runAction(prop, "remove");
            ProcessResponse response = execute(prop, "cmd /c rmdir /s /q \"" + getNodeFolder(prop) + "\"");
            return response.getProcessStatus() == 0;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }
}
