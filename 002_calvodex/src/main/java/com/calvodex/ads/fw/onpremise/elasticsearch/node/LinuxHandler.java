/*
 * Installs and manages an Elasticsearch node on a remote Linux host, driving every remote step
 * through the installation LinuxHandler's executeCommand, copyToRemoteHost and setCHMOD helpers
 * with the node's host name, user and password. Installation builds the config file locally,
 * writes a crontab line into the local ES bin folder, copies the ES folder, config and optional
 * JRE to the host, starts the node through LinuxActionHandler.sh and merges the crontab line into
 * the user's crontab. Delete, start, stop, edit, retry and revert reuse the same private steps.
 * Public operations report through a JSON reply from ESClusterUtil.responseBuilder and record
 * progress on the NodeConfiguration through updateRunningStatus or updateStatus. Remote paths and
 * user names are wrapped by shellQuote before they reach a shell.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterConfigHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Linux implementation of BaseOSHandler; its only state is the static logger, so one instance can
 * serve any node.
 */
public class LinuxHandler implements BaseOSHandler
{

	/**
	 * Shared named logger; exception details go out at INFO with the stack trace, and short
	 * failure notes go out at SEVERE.
	 */
	public static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Install sequence: local config file, crontab file, ES folder copy, config copy, optional JRE
     * copy, start, crontab registration. The crontab file is written into the local ES bin folder
     * before copyESFolder runs, so it travels with the folder to the remote directory that
     * setCrontabJob later reads. Each hard failure returns a Failed reply at once; the crontab
     * steps are best effort and only logged.
     */
    @Override
    public JSONObject addNode(NodeConfiguration prop) throws Exception {
        // The config is built locally before anything touches the remote host, so a build failure
        // leaves the host unchanged.
        boolean isConfigFileBuilt = ESClusterUtil.createESConfigFile(prop);
        if (!isConfigFileBuilt) {
        	prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());
        }
        try {
            buildCrontabSettingFile(prop);
        } catch (Exception  e) {
            logger.log(Level.INFO , e.getMessage() , e);
            logger.log(Level.SEVERE, "Failed to create the crontab file");
        }
        // No status is set here on failure because copyESFolder has already recorded either the
        // access-denied or the copy error.
        boolean eSfolderCopied = copyESFolder(prop);
        if (!eSfolderCopied) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_FILES.getError());
        }
        boolean configFileCopied = copyConfigFile(prop);
        if (!configFileCopied) {
        	prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
        }

        // The JRE flag is set by checkProductJRECompatibility when the local and remote
        // architectures allow the bundled JRE to be shipped.
        if (prop.getRequireJre()) {
            boolean jreFolderCopied = copyJreFolder(prop);
            if (!jreFolderCopied) {
            	prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_COPYING_JRE_FILES.getError());
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_JRE_FILES.getError());
            }
        }
        // startServer records status 3 or 6 itself on failure, so only the reply is built here.
        boolean serviceStarted = startServer(prop);
        if (!serviceStarted) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
        }
        try {
            setCrontabJob(prop);
        } catch (Exception e) {
            logger.log(Level.INFO , e.getMessage() , e);
            logger.log(Level.SEVERE, "Failed to set the crontab setting ");
        }
        prop.updateRunningStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
        // enabeling data sharing
        ClusterConfigHandler.updateDataSharing(true);
        return ESClusterUtil.responseBuilder("Success","ads.elasticsearch.node.waiting_fornode_tobelive" );
    }

    /**
     * Stops the node, removes its files, then its database row, then its crontab entry, and
     * finally drops it from the routing exclusion list and reapplies that setting. Files go before
     * the row, so a file-removal failure keeps the row and the node stays listed. The result of
     * the stop call is not checked.
     */
    @Override
    public JSONObject deleteNode(NodeConfiguration prop) throws Exception {
        stopServer(prop);
        boolean isNodeDeleted = deleteNodeLinux(prop);
        if (!isNodeDeleted) {
        	prop.updateRunningStatus(ESConstants.ErrorCodes.ERROR_DELETING_NODE.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_DELETING_NODE.getError());
        }
        boolean isNodeDeletedFromDB = prop.deleteFromDatabase();
        if (!isNodeDeletedFromDB) {
        	prop.updateRunningStatus(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE.getError());
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_DELETE_DATABASE.getError());
        }
        try {
            removeCrontabJob(prop);
        } catch (Exception e) {
            logger.log(Level.INFO , e.getMessage() , e);
            logger.log(Level.SEVERE, "Failed to remove the crontab setting ");
        }
        // The node name is taken out of the exclusion list before the cluster setting is
        // reapplied, so the applied setting no longer names the deleted node.
        ClusterConfigHandler.removeNodeTobeExcluded(prop.getNodeName());
        ClusterConfigHandler.applyRoutingAllocationExcludeSetting();
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * If the first start fails, the node is stopped and started once more; only a second failure
     * is reported, with status 3. The crontab entry is set whenever a start succeeds, so the node
     * comes back at reboot.
     */
    @Override
    public JSONObject startServerFun(NodeConfiguration prop) throws Exception {

        if (!startServer(prop)) {
            stopServer(prop);
            if(!startServer(prop)) {
            	prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART.getError());
            }
        }
        else {
        	prop.updateRunningStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
        }
        try {
            setCrontabJob(prop);
        } catch (Exception e) {
            logger.log(Level.INFO , e.getMessage() , e);
            logger.log(Level.SEVERE, "Failed to set the crontab setting ");
        }
        return ESClusterUtil.responseBuilder("Success");

    }

    @Override
    public JSONObject stopServerFun(NodeConfiguration prop) throws Exception {
        if (!stopServer(prop)) {
            return ESClusterUtil.responseBuilder("Failed","ads.elasticsearch.node.loading_stopingesservice");
        }
        try {
            removeCrontabJob(prop);
        } catch (Exception e) {
            logger.log(Level.INFO , e.getMessage() , e);
            logger.log(Level.SEVERE, "Failed to remove the crontab setting ");
        }
        prop.updateRunningStatus("ads.elasticsearch.node.waiting_fornode_tostop");
        return ESClusterUtil.responseBuilder("Success");

    }

    /**
     * Applies three independent kinds of change, found by comparing against the stored properties
     * for the same host name: credentials, install directory, and TCP port. They run in that
     * order, so a credential change is verified and saved before the directory move logs in to the
     * host. Any failed step returns at once, and later changes are not applied.
     */
    @Override
    public JSONObject editConfiguration(NodeConfiguration prop) throws Exception {
        NodeConfiguration oldProp = NodeHandler.getNodeProperties(prop.getHostName());
        JSONObject changedprop = prop.getChangedProperties(oldProp);
        if (changedprop.getBoolean("IS_CREDENTIAL_CHANGED")) {
        	logger.log(Level.INFO, "credentialsChanged for ", oldProp.getHostName());
            JSONObject status = verifyCredentials(prop);
            if (!status.get("STATUS").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            // The && short-circuits, so the password is written only after the user name update
            // succeeds.
            boolean isUpdated = NodeConfiguration.updateDB("HOST_NAME", prop.getHostName(), "USER_NAME", prop.getUserName())
                    && NodeConfiguration.updateDB("HOST_NAME", prop.getHostName(), "PASSWORD",prop.getPassword());
            if (!isUpdated) {
                return ESClusterUtil.responseBuilder("Failed");
            }
        }
        // Directory move: flush shards, stop the old node, copy its ES folder with cp -ar on the
        // host, build and copy the new config and crontab file, then start from the new place. If
        // that start fails, the old node is restarted and the new copy removed. If it succeeds,
        // the old copy is removed and the new directory is saved.
        if (changedprop.getBoolean("IS_DESTINATION_CHANGED")) {
            try {
                logger.log(Level.INFO, "destinationChanged for ", oldProp.getHostName());
                ESHandler.flushShards();
                // The copy command runs with oldProp's credentials, so they are replaced with the
                // new ones when those changed and were already verified above.
                if (changedprop.getBoolean("IS_CREDENTIAL_CHANGED")) {
                    oldProp.setUserName(prop.getUserName());
                    oldProp.setPassword(prop.getPassword());
                }
                // For example, old "/opt/a" and new "/opt/b" give: cp -ar '/opt/a/ES/'
                // '/opt/b/ES'.
                String command = "cp -ar " + shellQuote(oldProp.getDirectory() + "/ES" + "/")
                        + " " + shellQuote(prop.getDirectory() + "/ES");
                // stopServerFun also removes the crontab start line for the old location.
                stopServerFun(oldProp);
                ProcessResponse response = null;
                try
                {
                	response = com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(oldProp.getHostName(), oldProp.getUserName(), oldProp.getPassword(), command);
                }
                catch(Exception e)
                {
                	logger.log(Level.INFO , e.getMessage() , e);
                    return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.failed.connectionRefused");
                }
                // Only the exit status of cp decides success; its output is not inspected.
                if (response.getProcessStatus() != 0) {
                	logger.log(Level.INFO,  "destinationChanged Failed ");
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_CHANGING_DIR.getError());
                } 
                else
                {	
                	boolean configbuilded = ESClusterUtil.createESConfigFile(prop);
                	if(!configbuilded)
                	{
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_BUILDING_CONFIG_FILE.getError());
                	}
                	boolean configcopied = copyConfigFile(prop);
                	if(!configcopied)
                	{
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_COPYING_CONFIG_FILES.getError());
                	}
                    // The crontab file is rebuilt for the new directory and copied by itself,
                    // because the ES folder is not copied again on a move.
                    buildCrontabSettingFile(prop);
                    try {
                        com.calvodex.ads.fw.agent.installation.LinuxHandler.copyToRemoteHost(prop.getHostName(), prop.getUserName(), prop.getPassword(), ESUtils.getESPath() + File.separator + "bin" + File.separator + "LinuxCrontabconfig.txt", prop.getDirectory() + "elasticsearch/bin/");
                    } catch (Exception e) {
                        logger.log(Level.INFO, e.getMessage(), e);
                    }
                    // startServerFun also registers the new crontab line when the start succeeds.
                    if (!startServerFun(prop).get("STATUS").toString().equalsIgnoreCase("Success")) {
                        startServerFun(oldProp);
                        deleteNodeLinux(prop);
                        logger.log(Level.INFO, "destinationChanged Failed. Couldn't start ES from new location");
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_CHANGING_DIR.getError());

                    } else {
                        deleteNodeLinux(oldProp);
                        prop.updateDB("DIRECTORY", prop.getDirectory());
                    }
                }
            } catch (Exception e) {
                // Exceptions here are logged and reported as a failed directory change.
                logger.log(Level.INFO, e.getMessage(), e);
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_CHANGING_DIR.getError());
            } finally {
                // Runs on every exit from the directory block, including the early returns inside
                // it.
                ESHandler.init();
            }

        }
        // checkTCPPort may hand back a port in its "Port" field, and that value replaces the
        // requested one before the config is rebuilt and the node restarted.
        if (changedprop.getBoolean("IS_TCP_PORT_CHANGED")) {
            logger.log(Level.INFO, "tcpPortChanged for ", oldProp.getHostName());
            prop.updateRunningStatus("ads.elasticsearch.node.loading_changingport");
            JSONObject resp = prop.checkTCPPort();
            if (!resp.get("STATUS").toString().equalsIgnoreCase("Success")) {
                return ESClusterUtil.responseBuilder("Failed",resp.get("MESSAGE").toString());
                    
            }
            prop.setTcpPort((Integer) resp.get("Port"));
            JSONObject status = updateStaticSettings(prop);
            // Only an authentication-failure message stops the port from being saved; any other
            // result from updateStaticSettings still leads to the database update.
            if (status.get("MESSAGE").toString().equalsIgnoreCase(ESConstants.ErrorCodes.AUTHENTICATION_FAILED.getError())) {
                return status;
            }
            prop.updateDB("TCP_PORT", Integer.valueOf(prop.getTcpPort()));

        }
        return ESClusterUtil.responseBuilder("Success");
    }


    /**
     * Runs the harmless "hostname" command as a login probe. An exception whose message is "Auth
     * fail" maps to the authentication error, any other exception maps to connection refused, and
     * a nonzero exit code maps to the access error.
     */
    @Override
    public JSONObject verifyCredentials(NodeConfiguration prop) throws Exception {
        ProcessResponse response = null;
        try {
        	response = com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(prop.getHostName(), prop.getUserName(), prop.getPassword(), "hostname");
        }
        catch (Exception e) {
            if (e.getLocalizedMessage().equalsIgnoreCase("Auth fail")) {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.AUTHENTICATION_FAILED.getError());
            }
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.failed.connectionRefused");
        }
        if(response.getProcessStatus()!=0) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.FAILED_TO_ACCESS.getError());
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Builds the config file before stopping the node, so a build failure leaves the running node
     * untouched. It then stops the node, copies the config and starts the node again. The stop
     * result is not checked.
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
	 * Cleans up a failed install and runs addNode again. Stop and delete errors are logged and
	 * ignored, because a half-installed node may have neither a running service nor complete
	 * files. The update-status flag stays off during cleanup and is turned back on before
	 * validation. validateProperties gets this handler, and on failure its message becomes the
	 * running status.
	 */
	@Override
	public JSONObject retryInstallation(NodeConfiguration prop) throws Exception {
		prop.setUpdateStatus(false);
		prop.updateRunningStatus("ads.elasticsearch.node.loading_retrying_installation");
		try
		{
			stopServer(prop);
		}
		catch (Exception e) {
            logger.log(Level.INFO , e.getMessage() , e);
        }
		try
		{
			deleteNodeLinux(prop);
		}
		catch (Exception e) {
            logger.log(Level.INFO , e.getMessage() , e);
        }
		prop.setUpdateStatus(true);
		JSONObject validateProperties = ESClusterUtil.validateProperties(prop, this);
		if(validateProperties.getString("STATUS").equalsIgnoreCase("Success"))
		 {
			 return addNode(prop);
		 }
		 else
		 {
			 prop.updateRunningStatus(validateProperties.getString("MESSAGE"));
			 return validateProperties;
		 }
	}
    /**
     * Same stop, copy, start cycle as updateStaticSettings, but the local file built first is the
     * JVM options file. It is shipped by the same copyConfigFile step, which copies the whole
     * local config/temp folder.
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
     * Parses the version from stderr of "java -version" by taking the three characters that start
     * nine places after "version", then dropping dots. For 'java version "1.8.0_201"' this gives
     * "1.8", then 18, which passes; "1.7" gives 17, which fails. A pass also needs "Server VM" in
     * the text. The local elasticsearch script is then pointed at the host's java, or at the
     * bundled JRE when the check fails or parsing throws.
     */
    @Override
    public boolean javaCompatibilityCheck(NodeConfiguration prop) throws Exception {
        ProcessResponse response = null;
        try
        {
        	response = com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(prop.getHostName(), prop.getUserName(), prop.getPassword(), "java -version");
        }
        catch(Exception e)
        {
        	 throw new Exception("ads.elasticsearch.node.failed.connectionRefused");
        }
        String javaResult = response.getErrorstream();
        // An "Auth fail" text in stderr is raised as an exception carrying the authentication
        // error key; callers read it as a message key.
        if (javaResult.contains("Auth fail")) {
            throw new Exception(ESConstants.ErrorCodes.AUTHENTICATION_FAILED.getError());
        } else {

            try {
                String version = javaResult.substring(javaResult.indexOf("version") + 9, javaResult.indexOf("version") + 12).replace(".", "");
                if (javaResult.indexOf("version") != -1 && Integer.parseInt(version.trim()) >= 18 && javaResult.contains("Server VM")) {
                    logger.severe("Java version =" + version + " Compatible");
                    ESClusterUtil.editElasticsearchScriptFile("`which java`/../../", "Linux");
                    return true;

                } else {
                    logger.log(Level.SEVERE, "Java version Incompatible");
                    ESClusterUtil.editElasticsearchScriptFile("$ES_HOME/../jre", "Linux");
                    return false;
                }
            } catch (Exception e) {
                ESClusterUtil.editElasticsearchScriptFile("$ES_HOME/../jre", "Linux");
                return false;
            }
        }
    }
    /**
     * Succeeds only when this process runs on Linux and either both architectures match or the
     * local one is 32bit and the remote one is 64bit; && binds tighter than ||, which groups the
     * second case. For example, local "amd64" with remote "64bit" passes and sets requireJre, and
     * local "amd64" with remote "32bit" fails. getArchitecture runs the remote getconf again
     * inside the first comparison.
     */
    @Override
    public boolean checkProductJRECompatibility(NodeConfiguration prop){
    	String architecture = System.getProperty("os.arch");
		// Keeps the last two characters of os.arch plus "bit". For example, "amd64" becomes
		// "64bit", while "x86" or "i386" becomes "32bit".
		architecture = (architecture.endsWith("86") ? "32" : architecture.substring(architecture.length() - 2, architecture.length())) + "bit";

		// The default "Windows" applies only when os.name is unset, and it makes the check fail.
		String os=System.getProperty("os.name", "Windows");
		String remoteMachineArch = getArchitecture(prop);
		if(os.contains("Linux") && (architecture.equalsIgnoreCase(getArchitecture(prop))||
				architecture.equalsIgnoreCase("32bit") && remoteMachineArch.equalsIgnoreCase("64bit") ))
		{
			prop.setRequireJre(true);
			return true;
		}
		else
		{
			prop.updateRunningStatus(ESConstants.ErrorCodes.JRE_NOT_COMPATIBLE.getError());
			return false;
		}
    }
    /**
     * First tries mkdir of directory + "elasticsearch": a permission error or an existing folder
     * fails the check, and otherwise the probe folder is removed again. The code then walks
     * directory + "/test" one level at a time. For "/opt/es" the parts are "", "opt", "es" and
     * "test": the empty part becomes "/", then mkdir runs on "/opt", "/opt/es" and "/opt/es/test".
     * A level that exists or is created adds "/" and the walk continues; a permission error or any
     * other failure ends the check. The created test folder is later removed by deleteNodeLinux.
     */
    @Override
    public JSONObject checkFolderPermission(NodeConfiguration prop) {
    	String destination="";
    	ProcessResponse response;
		try
		{
			destination = prop.getDirectory() + "elasticsearch";
	    	 response = com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(prop.getHostName(), prop.getUserName(), prop.getPassword(), "mkdir "+shellQuote(destination));
		}
		catch(Exception e)
		{
			logger.log(Level.INFO , e.getMessage() , e);
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.failed.connectionRefused");
		}
    		
    		
        // "Permission denied" is searched in both streams, because the helper may report it on
        // either.
        if (response.getErrorstream().contains("Permission denied") ||  response.getOutputstream().contains("Permission denied")) {
        	logger.log(Level.SEVERE, "Access denied for the user");
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ACCESS_DENIED_FOR_DIR.getError());
        }
		 else
		{	
			 if(response.getErrorstream().contains("File exists"))
			 {
				return  ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.FILES_PRESENT_ALREADY.getError());
			 } 
			 
			try
			{
				destination = prop.getDirectory() + "elasticsearch";
	    	 	response = com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(prop.getHostName(), prop.getUserName(), prop.getPassword(), "rm -rf  "+ shellQuote(destination));
			}
			catch(Exception e)
			{
				logger.log(Level.INFO , e.getMessage() , e);
	            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.failed.connectionRefused");
			}
	         String dir = prop.getDirectory()+"/test";
	         destination="";
	         // create each level of the path in turn to find where access is denied
	         for(String folder : dir.split("/"))
	         {
	         
	        	 destination=destination+folder ;
	        	 // Only the leading empty part of an absolute path lands here; it turns the
	        	 // running path into the root "/".
	        	 if(destination.equalsIgnoreCase("")) {
		        		 destination += "/";
	        	 } else {
		        	 try
					{
		        		 response = com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(prop.getHostName(), prop.getUserName(), prop.getPassword(), "mkdir "+shellQuote(destination));
					}
					catch(Exception e)
					{
						logger.log(Level.INFO , e.getMessage() , e);
			            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.failed.connectionRefused");
					}
		        	 
		        	
		        	 if (response.getErrorstream().contains("Permission denied") ||  response.getOutputstream().contains("Permission denied")) {
		         		logger.log(Level.SEVERE, "Access denied for the user");
		                 return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ACCESS_DENIED_FOR_DIR.getError());
		             }
		        	 else if(response.getProcessStatus() == 0 || (response.getErrorstream().contains("File exists")))
		             {
		 	          		destination += "/";
		         	 }
		        	 
		        	 else
				     {
			        	 return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_DISPLAY_INVALID_DIR.getError());
				     }	
		        	
		         }
	         }  
	    	return  ESClusterUtil.responseBuilder("Success");
		}
    }

    /**
     * From the remote host, pings this server's host name once. The remote host must reach it with
     * ", 0% packet loss", and the reply must show the IP in the node.local.ip property, meaning
     * the remote host resolves this server to the address Elasticsearch uses. Either miss gives
     * the same retry message key.
     */
    @Override
    public JSONObject checkIPconfig(NodeConfiguration prop) throws Exception {
        String command = "ping "+ ESClusterUtil.getLocalHostName()+" -c 1" ;
        String IpUsedForElasticsearch = ESUtils.getESProperty("node.local.ip");
        ProcessResponse response = null ;
        try {
        	response = com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(prop.getHostName() , prop.getUserName() , prop.getPassword() , command);
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage() , e);
            return ESClusterUtil.responseBuilder("Failed", "ads.elasticsearch.node.failed.connectionRefused");
        }
        if (!response.getOutputstream().contains(", 0% packet loss")  && !response.getErrorstream().contains(", 0% packet loss")) {
            return ESClusterUtil.responseBuilder("Failed","ads.elasticsearch.node.destination_not_looking_for_correct_ip_retry");
        }
        if ((!response.getOutputstream().contains(IpUsedForElasticsearch) && !response.getErrorstream().contains(IpUsedForElasticsearch))
        || response.getOutputstream().contains("Destination host unreachable") && response.getErrorstream().contains("Destination host unreachable")) {
            return ESClusterUtil.responseBuilder("Failed","ads.elasticsearch.node.destination_not_looking_for_correct_ip_retry");
        }
        return ESClusterUtil.responseBuilder("Success");
    }
	
    /**
     * Restarts a node and restores its crontab entry and data sharing, the same tail as addNode
     * but with no copying; only a failed start is reported.
     */
    @Override
	public JSONObject revert(NodeConfiguration prop)
	{
	    boolean serviceStarted = startServer(prop);
        if (!serviceStarted) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
        }
        try {
            setCrontabJob(prop);
        } catch (Exception e) {
            logger.log(Level.INFO , e.getMessage() , e);
            logger.log(Level.SEVERE, "Failed to set the crontab setting " );
        }
        prop.updateRunningStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
        // enabeling data sharing
        ClusterConfigHandler.updateDataSharing(true);
        return ESClusterUtil.responseBuilder("Success","ads.elasticsearch.node.waiting_fornode_tobelive" );
	}

	private Boolean buildCrontabSettingFile(NodeConfiguration prop) {
        try {
            PrintWriter writer = new PrintWriter(ESUtils.getESPath() + File.separator + "bin" + File.separator + "LinuxCrontabconfig.txt", "UTF-8");
            writer.println("@reboot sleep 60; "+shellQuote(prop.getDirectory()+"/elasticsearch/bin/LinuxActionHandler.sh")+" start");
            writer.close();
            return true;
        } catch (IOException e) {
            logger.log(Level.INFO,e.getMessage()   , e);
            logger.log(Level.SEVERE, " buildCrontabSettingFile failed Exception ",e.getMessage());
            return false;
        }
    }

    /**
     * Copies the whole local ES path into the remote directory, passing data, cachedRecord, .bat
     * and logs as the extra name list. Failures are sorted by the exception message into
     * access-denied or copy error, both with status 3, so callers do not set status again.
     */
    private Boolean copyESFolder( NodeConfiguration prop) throws SftpException, JSchException, IOException 
	{
        prop.updateRunningStatus("ads.elasticsearch.node.copying_esfolder");
        try {
            return com.calvodex.ads.fw.agent.installation.LinuxHandler.copyToRemoteHost(prop.getHostName(), prop.getUserName(), prop.getPassword(), ESUtils.getESPath(), prop.getDirectory(), new String[]{"data","cachedRecord",".bat","logs"});
        } catch (Exception e) {
        	if(e.getMessage().contains("Permission denied")) {
        		prop.updateStatus(3,ESConstants.ErrorCodes.ACCESS_DENIED_FOR_DIR.getError());
			} else {
				prop.updateStatus(3,ESConstants.ErrorCodes.ERROR_COPYING_FILES.getError());
			}
            return false;
        }
    }

	/**
	 * Ships the local config/temp folder to <directory>/elasticsearch/startup. Exceptions become
	 * false with no status change, so each caller records its own error.
	 */
	private Boolean copyConfigFile( NodeConfiguration prop) 
	{
        prop.updateRunningStatus("ads.elasticsearch.node.copying_config_file");
        try {
            return com.calvodex.ads.fw.agent.installation.LinuxHandler.copyToRemoteHost(prop.getHostName(), prop.getUserName(), prop.getPassword(), ESUtils.getESPath() + File.separator + "config" + File.separator + "temp", prop.getDirectory() + "/elasticsearch/startup");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the JRE folder to <directory>/elasticsearch/jre; exceptions become false and the
     * caller sets the status.
     */
    private Boolean copyJreFolder( NodeConfiguration prop) throws JSchException, SftpException, IOException {
        prop.updateRunningStatus("ads.elasticsearch.node.copying_jre_folder");
        try {
            return com.calvodex.ads.fw.agent.installation.LinuxHandler.copyToRemoteHost(prop.getHostName(), prop.getUserName(), prop.getPassword(), ESConstants.JRE_FOLDER_PATH, prop.getDirectory() + "/elasticsearch/jre");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Success is decided by the word "Success" in either stream of the handler script. The
     * Java-not-found message gives status 3 with the invalid-Java-home error, and any other output
     * gives status 6. A connection or chmod exception returns false without a status update.
     */
    public Boolean startServer( NodeConfiguration prop) {
        prop.updateRunningStatus("ads.elasticsearch.node.starting_esservice");
        ProcessResponse response = null;
        try {
        	response = LinuxServer("start", prop);
            logger.fine(response.toString());
        } catch (Exception e) {
            logger.log(Level.INFO , e.getMessage() , e);
            return false;
        }
        if (response.getOutputstream().toString().contains("Success") || response.getErrorstream().toString().contains("Success")) {
        	prop.updateRunningStatus("ads.elasticsearch.node.waiting_fornode_tobelive");
            return true;
        } else if (response.getErrorstream().toString().contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME") ||
        		response.getOutputstream().toString().contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")) {
        	prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_INVALID_JAVA_HOME.getError());
            return false;
        } else {
        	prop.updateStatus(6, ESConstants.ErrorCodes.ERROR_STARTING_SERVICE.getError());
            return false;
        }
    }

    /**
     * Any action other than "start" (case-insensitive) becomes "stop". The three scripts are made
     * executable before every run. A directory containing a space uses the elasticsearch/bin
     * script path, and otherwise the ES/bin path: "/opt/" with stop gives
     * '/opt/ES/bin/./LinuxActionHandler.sh' stop.
     */
    private ProcessResponse LinuxServer(String action,  NodeConfiguration prop) throws Exception {

        String param;
        if (action.equalsIgnoreCase("Start")) {
           param = "start" ;
        } else {
        	param = "stop";
        }
		String filesForChmod [] = {
				prop.getDirectory() + "elasticsearch/bin/LinuxActionHandler.sh",
				prop.getDirectory() + "elasticsearch/bin/elasticsearch",
				prop.getDirectory() + "elasticsearch/bin/LinuxActionHandlerHelper.sh",
		};
		com.calvodex.ads.fw.agent.installation.LinuxHandler.setCHMOD(prop.getHostName(), prop.getUserName(), prop.getPassword(), filesForChmod);
		
        return com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(prop.getHostName(),  prop.getUserName() , prop.getPassword(),((prop.getDirectory().contains(" ")? (shellQuote(prop.getDirectory()+"elasticsearch/bin/./LinuxActionHandler.sh")+" "):(shellQuote(prop.getDirectory()+"ES/bin/./LinuxActionHandler.sh")+" "))+param));
    }

    /**
     * The earlier start line is filtered out before the file's line is appended, so repeated
     * starts leave a single entry. 2>/dev/null hides the error crontab -l prints for a user with
     * no crontab yet. Failures are only logged.
     */
    private void setCrontabJob(NodeConfiguration prop) {
        // The file's line is added to the user's existing crontab, keeping other entries.
        String command = "(crontab -u "+ shellQuote(prop.getUserName()) +" -l 2>/dev/null | grep -v 'LinuxActionHandler.sh.* start'; cat "+shellQuote(prop.getDirectory()+"/elasticsearch/bin/LinuxCrontabconfig.txt")+") | crontab -u "+ shellQuote(prop.getUserName()) +" -" ;
        try {
        	com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(prop.getHostName() ,  prop.getUserName() , prop.getPassword(), command);
        } 
        catch (Exception e) {
        	logger.log(Level.INFO,e.getMessage() , e);
        }
    }

    /**
     * Mirrors startServer's output checks. The Java-not-found case sets status 3 with the stop
     * variant of the error, and any other failure only changes the running status text.
     */
    public Boolean stopServer( NodeConfiguration prop) {
        prop.updateRunningStatus("ads.elasticsearch.node.loading_stopingesservice");
        ProcessResponse response = null;
        try {
        	response = LinuxServer("stop", prop);
        } catch (Exception e) {
            logger.log(Level.INFO , e.getMessage() , e);
            return false;
        }
        if (response.getOutputstream().toString().contains("Success") || response.getErrorstream().toString().contains("Success")) {
            return true;
        } else if (response.getErrorstream().toString().contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME") ||
        		response.getOutputstream().toString().contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")) {
        	prop.updateStatus(3, ESConstants.ErrorCodes.ERROR_STOPPING_SERVICE_INVALID_JAVA_HOME.getError());
            return false;
        } else {
        	prop.updateRunningStatus(ESConstants.ErrorCodes.ERROR_STOPPING_SERVICE.getError());
            return false;
        }
    }

    /**
     * Removes <directory>/ES and the <directory>/test folder left by checkFolderPermission. It
     * returns false only when a command throws; a nonzero exit from the second removal is logged
     * but still yields true, and the first command's exit code is not read.
     */
    private Boolean deleteNodeLinux(NodeConfiguration prop) {
        String command = "rm -rf "+shellQuote(prop.getDirectory()+"/ES") ;
        ProcessResponse response = null;
        try {
        	com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(prop.getHostName(),  prop.getUserName() , prop.getPassword() , command);
            command = "rm -rf "+shellQuote(prop.getDirectory()+"/test");
            response = com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(prop.getHostName(),  prop.getUserName() , prop.getPassword() , command);
        } catch (Exception e) {
            logger.log(Level.INFO , e.getMessage() , e);
            return false;
        }
        if (response.getProcessStatus()!=0) {
            logger.log(Level.SEVERE, "Delete Failed " );
        }
        return true;
    }

    private void removeCrontabJob(NodeConfiguration prop) {
        // Rewrites the user's crontab without any line that runs LinuxActionHandler.sh with
        // "start", quoted or not, leaving other entries in place.
        String command = "crontab -u "+ shellQuote(prop.getUserName()) +" -l | grep -v 'LinuxActionHandler.sh.* start' | crontab -u "+ shellQuote(prop.getUserName()) +" - " ;
        try {
        	com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(prop.getHostName() ,  prop.getUserName(), prop.getPassword(), command);
    } catch (Exception e) {
    	logger.log(Level.INFO ,e.getMessage(), e);
    }
    }
    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so "it's" becomes 'it'\''s'. A null value throws NullPointerException.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Runs "getconf LONG_BIT" on the remote host; output "64\n" is trimmed and becomes "64bit",
     * the same form checkProductJRECompatibility builds for the local machine.
     */
    public static String getArchitecture(NodeConfiguration prop) {
		ProcessResponse response= null;
        try {
        	response = com.calvodex.ads.fw.agent.installation.LinuxHandler.executeCommand(prop.getHostName() , prop.getUserName() , prop.getPassword() ,  " getconf LONG_BIT");
        } catch (Exception e) {
            logger.log(Level.INFO , e.getMessage() , e);
            return "";
        }
        // If the command threw, an empty result was returned above, which matches no
        // architecture.
        String result = response.getOutputstream();
        return result.trim() + "bit";
    }
}
