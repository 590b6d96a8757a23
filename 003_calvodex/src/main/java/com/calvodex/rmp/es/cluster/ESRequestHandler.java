/*
 * Handles a client's request to manage a search repository node (add, verify credentials, edit,
 * delete, move, start, stop, retry, restart, update a static setting). validateRequest writes an
 * "Initiated" audit entry, then validate checks the request. validate resolves the host, builds or
 * loads a NodeConfiguration, and reserves the node through its NodeMapper under the class lock. It
 * then checks reachability, credentials and the per-action preconditions, either answering
 * directly or handing the work to an ESClusterTask on the shared pool. Every early return after a
 * reservation removes that reservation first, and the audit entry is finished from the returned
 * Status and Message.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.node.BaseESOSHandler;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.es.node.NodeCollectionManager;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.node.NodeMapper;
import com.calvodex.rmp.es.node.WindowsESHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ESRequestHandler
{
    /**
     * Fixed pool of five threads shared by every request; further submitted tasks wait in the
     * executor's queue until a thread is free.
     */
    public static ExecutorService esaction = Executors.newFixedThreadPool(5);
    /**
     * Static and reassigned on each validate call, so concurrent requests share and overwrite this
     * one reference.
     */
    private static BaseESOSHandler esHandler;
    private static Logger logger = LogWriter.elasticsearch;

    /**
     * Method to create NodeMapper object and validation of NodeConfiguration
     *
     * @param requestData JSONObject type parameter which contains request details from client
     * @return - The response should be returned to the client
     */
    public static JSONObject validateRequest(JSONObject requestData) throws Exception {
        logger.info("Started Validating request for the action " + requestData.optString("ACTION", ""));

        // Missing keys fall back to the defaults given here, so an absent OS means "Windows", an
        // absent TCP port is the literal "default" and an absent change repository id is 0.
        String action = requestData.optString("ACTION", "");
        String repositoryName = requestData.optString("REPOSITORY_NAME", "");
        String host = requestData.optString("HOST_NAME", "");
        String user = requestData.optString("USERNAME", "");
        String pass = requestData.optString("PASSWORD", "");
        String operatingSystem = requestData.optString("OS", "Windows");
        String domain = requestData.optString("DOMAIN", "");
        String directory = requestData.optString("DIRECTORY", "C:\\elasticsearch\\");
        String tcpport = requestData.optString("TCP_PORT", "default");
        // Parsed before any audit entry exists: a missing value becomes 2.0, while a non-numeric
        // string throws NumberFormatException straight out of this method.
        Float heapSize = Float.parseFloat(requestData.optString("JVM_HEAP_SIZE", "2"));
        String changeNode = requestData.optString("CHANGE_NODE", "");
        Long changeRepositoryId = requestData.optLong("CHANGE_REPOSITORY_ID", 0L);

        JSONObject auditParams = null;
        // For delete and move, the audit records the target repository name looked up from
        // CHANGE_NODE; getString throws if that lookup has no REPOSITORY_NAME.
        if (action.equals("DELETE_NODE") || action.equals("MOVE")) {
            auditParams = new JSONObject().put("New Repository", ESClusterDetails.getESRepositories(changeNode, false).getString("REPOSITORY_NAME"));
        }
        // Returns 0 when the audit insert fails, and that id is still passed on and later updated.
        long auditId = fillAuditDetails(repositoryName, action, "Initiated", auditParams);

        JSONObject responseData = validate(action, repositoryName, host, user, pass, operatingSystem, domain, directory, tcpport, changeNode, changeRepositoryId, heapSize, auditId, auditParams);

        String status = responseData.getString("Status");
        String message = responseData.getString("Message");

        // Only answers that finish synchronously are marked Success here; a Success carrying one
        // of the three "initiated" messages leaves the entry at "Initiated". For example,
        // START_SERVER answers "rmp.admin.dm.initiated" and stays Initiated, while
        // VERIFY_CREDENTIALS answers "rmp.admin.dm.credentials_verified" and is marked Success.
        if (status.equals("Success") && !message.equals("rmp.admin.dm.initiated") && !message.equals("rmp.admin.dm.move_initiated") && !message.equals("rmp.admin.dm.delete_initiated")) {
            RMPAuditHandler.updateAuditDetails(auditId, "Success", null);
        } else if (status.equals("Failed") || status.equals("rmp.admin.dm.repository_in_use")) {
            auditParams = auditParams == null ? new JSONObject() : auditParams;
            RMPAuditHandler.updateAuditDetails(auditId, "Failed", new JSONObject().put("NORMAL", auditParams.put("Reason", message)));
        }

        return responseData;
    }

    private static JSONObject validate(String action, String repositoryName, String host, String user, String pass, String operatingSystem, String domain, String directory,
                                       String tcpport, String changeNode, Long changeRepositoryId, Float heapSize, long auditId, JSONObject auditParams) throws Exception {
        NodeMapper nodeMapper = null;
        NodeMapper changeNodeMapper = null;
        // DELETE_NODE and MOVE reserve the node as NODE_MANAGER_MOVE; every other action,
        // DELETENOW included, uses NODE_MANAGER, and the same module value is used for every later
        // release.
        NodeMapper.Modules module = (!action.equals("DELETE_NODE") && !action.equals("MOVE")) ? NodeMapper.Modules.NODE_MANAGER : NodeMapper.Modules.NODE_MANAGER_MOVE;
        NodeConfiguration prop;
        // The host is normalised first, so both the new configuration and the stored-node lookup
        // use the short host name.
        host = resolveHostname(host);

        switch (action) {

            case "ADD_NODE":
            case "VERIFY_CREDENTIALS":
                // A fresh configuration is built from the request alone and nothing is stored yet;
                // no NodeMapper is reserved on this path until after the database insert.
                prop = new NodeConfiguration(host, repositoryName, user, pass, operatingSystem, domain, directory, tcpport, heapSize);
                prop.setAuditId(auditId);
                prop.setAuditParams(auditParams);
                if (prop.isLocalhost()) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLATION_ALREADY_EXISTS));
                }
                break;

            case "EDIT_CONFIGURATION":
            case "DELETE_NODE":
            case "DELETENOW":
            case "MOVE":
            case "START_SERVER":
            case "STOP_SERVER":
            case "updateStaticSetting":
            case "RETRY":
            case "RESTART":

                // Existing actions load the stored configuration by host; on null the request
                // fails before anything is reserved.
                prop = NodeConfiguration.getNodeProperties(host);

                if (prop == null) {
                    return ESClusterUtil.responseBuilder("Failed", "Failed");
                }

                prop.setAuditId(auditId);
                prop.setAuditParams(auditParams);

                nodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(prop.getRepositoryId());
                // Refuses the request when any module is already working on the node; the check
                // and the register below run under one lock, so two requests cannot both pass.
                synchronized (ESRequestHandler.class) {
                    if (nodeMapper.isNodeInUse(NodeMapper.Modules.ALL)) {
                        return ESClusterUtil.responseBuilder("rmp.admin.dm.repository_in_use", "rmp.admin.dm.repository_in_use");
                    }
                    // From here on the source node is reserved for this module, so each later exit
                    // on this path has to call removeOperation with the same id and module.
                    nodeMapper.registerOperation(prop.getRepositoryId(), module);
                }

                // The new values overwrite the loaded configuration before the credential check,
                // so verifyCredentials tests the submitted user name and password.
                if (action.equals("EDIT_CONFIGURATION")) {
                    prop.setPassword(pass);
                    prop.setUserName(user);
                    prop.setDestination(directory);
                    prop.setTcpPort(tcpport);
                    prop.setHeapSize(heapSize);
                    prop.setRepositoryName(repositoryName);
                }

                if (action.equals("DELETENOW") || action.equals("DELETE_NODE") || action.equals("MOVE")) {
                    prop.setChangeNode(changeNode);
                    prop.setChangeRepositoryId(changeRepositoryId);

                    // DELETENOW has no target, so only delete and move reserve the target. The
                    // target is refused only if NODE_OPERATIONS is using it, a narrower check than
                    // ALL used for the source, and on refusal the source reservation is undone
                    // before returning.
                    if (!action.equals("DELETENOW")) {
                        changeNodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(prop.getChangeRepositoryId());
                        synchronized (ESRequestHandler.class) {
                            if (changeNodeMapper.isNodeInUse(NodeMapper.Modules.NODE_OPERATIONS)) {
                                nodeMapper.removeOperation(prop.getRepositoryId(), module);
                                return ESClusterUtil.responseBuilder("rmp.admin.dm.repository_in_use", "rmp.admin.dm.target_repository_in_use");
                            }
                            changeNodeMapper.registerOperation(prop.getChangeRepositoryId(), module);
                        }
                    }
                }
                break;

            default:
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.UNKNOWN_NODE));
        }

        // The Windows handler is used whatever the OS field says.
        esHandler = new WindowsESHandler();

        // Both mappers are still null for ADD_NODE and VERIFY_CREDENTIALS, so the null checks let
        // one release block serve every action.
        if (!prop.isHostReachable()) {
            if (nodeMapper != null) {
                nodeMapper.removeOperation(prop.getRepositoryId(), module);
            }
            if (changeNodeMapper != null) {
                changeNodeMapper.removeOperation(prop.getChangeRepositoryId(), module);
            }
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.DESTINATION_HOST_NOT_REACHABLE));
        }

        // Credentials are checked for every action except MOVE on the local host.
        if (!action.equals("MOVE") || !prop.isLocalhost()) {
            JSONObject status = esHandler.verifyCredentials(prop);
            // Only an authentication failure stops the request here, except that a credential
            // check request stops on any failure; any other message from verifyCredentials goes on.
            if (status.get("Message").toString().equalsIgnoreCase(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.AUTHENTICATION_FAILED))
                    || (action.equals("VERIFY_CREDENTIALS") && !status.optString("Status").equalsIgnoreCase("Success"))) {
                if (nodeMapper != null) {
                    nodeMapper.removeOperation(prop.getRepositoryId(), module);
                }
                if (changeNodeMapper != null) {
                    changeNodeMapper.removeOperation(prop.getChangeRepositoryId(), module);
                }
                return status;
            }

        }

        switch (action) {
            case "ADD_NODE":
                // Any architecture string other than "64bit" (case ignored) stops the add; nothing
                // has been stored or reserved yet.
                String osArch = esHandler.getArchitecture(prop);
                if (!osArch.equalsIgnoreCase("64bit")) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.OSARCH_NOT_SUPPORTED));
                }

                // The checks run in this order and the first failing one is returned; a false
                // result here is reported as a repository name already in use.
                if (!prop.checkForDuplicateName()) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REPOSITORY_NAME_EXISTS));
                }

                JSONObject response = esHandler.checkFolderPermission(prop);
                if (!response.getString("Status").equalsIgnoreCase("Success")) {
                    return response;
                }

                JSONObject freeSpaceCheck = prop.checkFreeSpace();
                if (!freeSpaceCheck.get("Status").toString().equalsIgnoreCase("Success")) {
                    return ESClusterUtil.responseBuilder("Failed", freeSpaceCheck.get("Message").toString());
                }

                JSONObject ramCheck = prop.checkRAM();
                if (!ramCheck.get("Status").toString().equalsIgnoreCase("Success")) {
                    return ESClusterUtil.responseBuilder("Failed", ramCheck.get("Message").toString());
                }

                JSONObject portCheck = prop.checkTCPport();
                if (!portCheck.get("Status").toString().equalsIgnoreCase("Success")) {
                    return ESClusterUtil.responseBuilder("Failed", portCheck.get("Message").toString());
                }

                // isDuplicate is tested before Status, so a duplicate is reported as an existing
                // installation even when Status is false; getBoolean throws if Status is absent.
                JSONObject dbStatus = prop.addToDatabase();

                if (dbStatus.has("isDuplicate") && dbStatus.getBoolean("isDuplicate")) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLATION_ALREADY_EXISTS));
                } else if (!dbStatus.getBoolean("Status")) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_ADDING_TODATABASE));
                }

                // The mapper is fetched only after the insert, using the repository id the
                // configuration reports at that point, and it stays reserved for the task.
                nodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(prop.getRepositoryId());
                nodeMapper.registerOperation(prop.getRepositoryId(), module);
                break;

            case "DELETE_NODE":
            case "MOVE":
            case "DELETENOW":

                try {
                if (!action.equals("DELETENOW")) {
                    /**
                     * To check whether the source and destination nodes are added in the cluster.
                     *
                     */
                    JSONObject nodeDetails = ESNodeDetails.getLiveNodeDetails();
                    // Both the source and the target node names must appear in the live node
                    // details; when both are missing, the source error is the one reported.
                    if (!(nodeDetails.has(prop.getNodeName()) && nodeDetails.has(prop.getChangeNode()))) {
                        nodeMapper.removeOperation(prop.getRepositoryId(), module);
                        changeNodeMapper.removeOperation(prop.getChangeRepositoryId(), module);
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(!nodeDetails.has(prop.getNodeName()) ? ESConstants.ErrorCodes.SOURCE_HOST_NOT_REACHABLE : ESConstants.ErrorCodes.DESTINATION_HOST_NOT_REACHABLE));
                    }

                    JSONObject srcNodeDetails = ESClusterDetails.getESRepositories(prop.getNodeName(), false);
                    JSONObject changeNodeDetails = ESClusterDetails.getESRepositories(prop.getChangeNode(), false);
                    // formatSize turns the stored free-space text into a number so it can be
                    // compared with the source's BACKUP_SIZE.
                    long FreeSpace = (GeneralUtil.formatSize(changeNodeDetails.getString("REPOSITORY_FREE_SPACE"))).longValue();

                    // Long.compare gives -1 only when free space is strictly smaller, so free
                    // space 10 against a backup of 12 fails, while 12 against 12 passes.
                    if (Long.compare(FreeSpace, srcNodeDetails.getLong("BACKUP_SIZE")) == -1) {
                        nodeMapper.removeOperation(prop.getRepositoryId(), module);
                        changeNodeMapper.removeOperation(prop.getChangeRepositoryId(), module);
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.INSUFFICIENT_STORAGE_IN_TARGET));
                    }
                }

                // The folder permission check runs for DELETE_NODE and DELETENOW but not MOVE; a
                // match is found by substring, and the failure is also recorded on the
                // configuration.
                if (!action.equals("MOVE")) {
                    JSONObject folderPermission = esHandler.checkFolderPermission(prop);
                    if (folderPermission.getString("Message").contains(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR))) {
                        prop.updateFailedStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
                        nodeMapper.removeOperation(prop.getRepositoryId(), module);
                        if (!action.equals("DELETENOW")) {
                            changeNodeMapper.removeOperation(prop.getChangeRepositoryId(), module);
                        }
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
                    }
                }
                } catch (Exception e) {
                    // Any exception in the delete or move checks releases the source and, when
                    // present, the target reservation before it is rethrown to validateRequest.
                    nodeMapper.removeOperation(prop.getRepositoryId(), module);
                    if (changeNodeMapper != null) {
                        changeNodeMapper.removeOperation(prop.getChangeRepositoryId(), module);
                    }
                    throw e;
                }
                break;

            case "VERIFY_CREDENTIALS":
                // Credential verification ends here with no task submitted and nothing reserved.
                return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.credentials_verified");

            case "EDIT_CONFIGURATION":
                JSONObject editResponse;
                try {
                    // The finally releases the reservation even when editConfigration throws; the
                    // edit runs on the calling thread and no task is submitted.
                    editResponse = esHandler.editConfigration(prop);
                } finally {
                    nodeMapper.removeOperation(prop.getRepositoryId(), module);
                }
                return editResponse;

            default:
                break;
        }

        logger.info("Finished Validating request for the action");

        // Reached for ADD_NODE, the delete and move actions, START_SERVER, STOP_SERVER,
        // updateStaticSetting, RETRY and RESTART. The task receives the reserved mappers and
        // module and is submitted before the running status below is written.
        esaction.execute(new ESClusterTask(action, prop, nodeMapper, changeNodeMapper, module));

        // Delete and move return their own "initiated" messages; START_SERVER and STOP_SERVER only
        // record a running status and fall through to the generic answer, and the remaining
        // actions record nothing.
        switch (action) {

            case "DELETE_NODE":
            case "DELETENOW":
                prop.updateRunningStatus("rmp.admin.dm.delete_initiated");
                return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.delete_initiated");

            case "MOVE":
                prop.updateRunningStatus("rmp.admin.dm.move_initiated");
                return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.move_initiated");

            case "START_SERVER":
                prop.updateRunningStatus("rmp.admin.dm.starting_esservice");
                break;

            case "STOP_SERVER":
                prop.updateRunningStatus("rmp.admin.dm.stoping_esservice");
                break;
        }

        return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.initiated");
    }

    private static String resolveHostname(String hostIP) {
        try {
            InetAddress address = InetAddress.getByName(hostIP);
            String hostAddress = address.getHostName();

            // A name without a dot is already short and is returned as the lookup gave it.
            if (!hostAddress.contains(".")) {
                return hostAddress;
            }
            try {
                Integer.parseInt(hostAddress.substring(0, hostAddress.indexOf(".")));
                return hostIP;

            } catch (Exception e) {
                hostAddress = hostAddress.substring(0, hostAddress.indexOf("."));
                return hostAddress;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // An unknown host falls back to the caller's input unchanged.
        return hostIP;
    }


    /**
     * Builds one audit row for the current login, with the repository name as the object and the
     * action mapped to an activity type; any exception is printed and 0 is returned instead of an
     * id.
     */
    private static long fillAuditDetails(String repositoryName, String action, String status, JSONObject auditParams) {
        try {
            JSONObject auditObject = new JSONObject();
            auditObject.put("LOGIN_ID", AuthUtil.getUserCredential().getLoginId());
            auditObject.put("MODULE_ID", RMPAuditHandler.ADMIN);
            auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
            auditObject.put("ACTIVITY_OBJECT", repositoryName);
            auditObject.put("ACTIVITY_TYPE_ID", getActivityType(action));
            auditObject.put("STATUS", status);

            if (auditParams != null) {
                // Extra details go under a "NORMAL" key, the same wrapping validateRequest uses
                // when it adds a failure reason.
                auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", auditParams));
            }

            return RMPAuditHandler.fillAuditDetails(auditObject, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0L;
    }

    /**
     * Delete variants share one code and START_SERVER shares one with RESTART; any action not
     * listed, updateStaticSetting included, gets the default code.
     */
    private static int getActivityType(String action) {
        switch (action) {
            case "ADD_NODE":
                return 39;
            case "VERIFY_CREDENTIALS":
                return 40;
            case "EDIT_CONFIGURATION":
                return 42;
            case "DELETENOW":
            case "DELETE_NODE":
                return 41;
            case "MOVE":
                return 43;
            case "START_SERVER":
            case "RESTART":
                return 44;
            case "STOP_SERVER":
                return 45;
            case "RETRY":
                return 46;
            default:
                return 47;
        }
    }

}
