/*
 * Installs, starts, stops, reconfigures and removes an Elasticsearch node on a remote Windows host
 * by running shell commands there through PSExecHandler and copying files to it. addNode runs a
 * fixed pipeline: it builds the config and JVM option files locally, copies the ES folder and then
 * the config, JVM, env and optional JRE files into it, sets JAVA_HOME, installs the Windows
 * service, enables auto-start and starts it. retryInstallation tears an install down and reruns
 * that pipeline, and editConfigration moves or reconfigures a node that already exists. Progress
 * and error codes are written to the NodeConfiguration passed in. Public operations return an
 * ESClusterUtil response whose Status is "Success" or "Failed". The service's state is read by
 * matching fixed phrases in command output, such as "has been started" or the states printed by SC
 * query.
 */
package com.calvodex.rmp.es.node;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.util.psexecutil.PSExecHandler;
import com.calvodex.rmp.util.psexecutil.PSExecResponse;

import java.io.File;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-node state; every method works only from the NodeConfiguration it receives, so one
 * instance can serve many nodes.
 */
public class WindowsESHandler implements BaseESOSHandler {

	/**
	 * Public, static and not final, so every handler writes through this shared elasticsearch
	 * logger, and reassigning it would redirect all of their output.
	 */
	public static Logger logger = LogWriter.elasticsearch;

	/**
	 * Each failing step records status 3 with its error message on prop and returns "Failed" with
	 * that same message; a start failure uses status 6 instead. The order matters: files are built
	 * locally before anything is copied, and the ES folder is copied before the files that land in
	 * its config and bin subfolders.
	 */
	@Override
	public JSONObject addNode(NodeConfiguration prop) {
		try {
			// building elasticsearch configuration file
			boolean configFileBuilt = ESClusterUtil.createESConfigFile(prop);
			// The config file is built locally, so a failure here stops the install before
			// anything is sent to the remote host.
			if (!configFileBuilt) {
				prop.updateStatus(
						3,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
				return ESClusterUtil.responseBuilder(
						"Failed",
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
			}
			// building jvm option file
			boolean jvmConfigFileBuilt = ESClusterUtil
					.createJVMOptionFile(prop);
			if (!jvmConfigFileBuilt) {
				prop.updateStatus(
						3,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_JVMCONGIGFILE));
				return ESClusterUtil.responseBuilder(
						"Failed",
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_JVMCONGIGFILE));
			}

			// copying ES Folder to Remote Machine Installation Directory
			boolean esFolderCopied = copyESFolder(prop);
			// The ES folder goes to directory + "ES\\"; the later copies target its config and bin
			// subfolders, so this copy must come first.
			if (!esFolderCopied) {
				prop.updateStatus(
						3,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES));
				return ESClusterUtil.responseBuilder(
						"Failed",
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES));
			}
			// copying config file ES Folder/config directory
			boolean configFileCopied = copyConfigFile(prop);
			if (!configFileCopied) {
				prop.updateStatus(
						3,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
				return ESClusterUtil.responseBuilder(
						"Failed",
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
			}
			// copying jvm config file ES Folder/config directory
			boolean jvmconfigFileCopied = copyJVMConfigFile(prop);
			if (!jvmconfigFileCopied) {
				prop.updateStatus(
						3,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JVMCONFIGFILES));
				return ESClusterUtil.responseBuilder(
						"Failed",
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JVMCONFIGFILES));
			}

			// copying es Env file
			boolean esEnvFileCopied = copyESEnvFile(prop);
			// The env file is copied into ES\\bin\\, next to elasticsearch-service.bat, which the
			// service commands run.
			if (!esEnvFileCopied) {
				prop.updateStatus(
						3,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_ESENVFILES));
				return ESClusterUtil.responseBuilder(
						"Failed",
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_ESENVFILES));
			}

			// copying JRE Folder ES Folder/jre directory
			if (prop.getRequireJre()) {
				// The bundled JRE is copied only when requireJre is set;
				// checkProductJRECompatibility sets it to true and javaCompatibilityCheck sets it
				// to false.
				boolean jreFolderCopied = copyJreFolder(prop);
				if (!jreFolderCopied) {
					prop.updateStatus(
							3,
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JREFILES));
					return ESClusterUtil.responseBuilder(
							"Failed",
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JREFILES));
				}
			}

			// setting JAVA_HOME
			boolean setJavaHome = setJavaHome(prop);
			// Runs whether or not a JRE was copied, writing whatever getJavaHome holds: the value
			// set by checkProductJRECompatibility or the remote Java home found by
			// javaCompatibilityCheck.
			if (!setJavaHome) {
				prop.updateStatus(
						3,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
				return ESClusterUtil.responseBuilder(
						"Failed",
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
			}

			// installService
			boolean serviceInstalled = installSevice(prop, false);
			// The first attempt passes false so that installSevice records no failure status; the
			// status is decided below, once the service's current state is known.
			if (!serviceInstalled) {
				// checking weather failed because service already installed

				JSONObject serviceStatus = checkServiceStatus(prop);

				// Status is "Failed" when the SC query threw or its output showed no known state;
				// either way the install cannot continue.
				if (!serviceStatus.getString("Status"). //$NON-NLS-1$
						equalsIgnoreCase("Success")) {
					prop.updateStatus(
							3,
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
					return ESClusterUtil.responseBuilder(
							"Failed",
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
				} else {
					// Only an existing service in the STOPPED state is replaced. RUNNING,
					// START_PENDING and the "does not exist" message all come back with Status
					// "Success" but fail here because they are not STOPPED.
					if (!serviceStatus.getString("Message").equals( // $NON-NLS-1$
							"STOPPED")) {
						prop.updateStatus(
								3,
								ESConstants.ErrorCodes
										.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
						return ESClusterUtil
								.responseBuilder(
										"Failed",
										ESConstants.ErrorCodes
												.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
					} else {
						// uninstall service
						uninstallService(prop);
						// installService
						serviceInstalled = installSevice(prop);
						// The retry uses the one-argument overload, which records its own status
						// first; this block then overwrites it with the install error.
						if (!serviceInstalled) {
							prop.updateStatus(
									3,
									ESConstants.ErrorCodes
											.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
							return ESClusterUtil
									.responseBuilder(
											"Failed",
											ESConstants.ErrorCodes
													.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
						}
					}
				}
			}

			// service autostart enabling
			boolean autoServiceStarted = autoStartService(prop);

			// A failure to set auto-start is only logged, and installation goes on to start the
			// service anyway.
			if (autoServiceStarted == false) {
				logger.log(Level.INFO,
						"AutoStart elasticsearch service setting failed to set.");
			}
			// start service
			boolean serviceStarted = startServer(prop);
			// A failed start is still accepted when the service is START_PENDING, or RUNNING from
			// this node's own directory as isSameDirectory checks. A service RUNNING from another
			// directory fails with status 6.
			if (!serviceStarted) {
				// checking weather failed because service already running

				JSONObject serviceStatus = checkServiceStatus(prop);

				if (!serviceStatus.getString("Status"). //$NON-NLS-1$
						equalsIgnoreCase("Success")) {
					prop.updateStatus(
							6,
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
					return ESClusterUtil
							.responseBuilder(
									"Failed",
									ESConstants.ErrorCodes
											.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
				} else {
					if (!(serviceStatus.getString("Message").equals( // $NON-NLS-1$
							"START_PENDING") || (serviceStatus
							.getString("Message").equals(
									"RUNNING") && isSameDirectory(prop)))) {
						prop.updateStatus(
								6,
								ESConstants.ErrorCodes
										.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
						return ESClusterUtil
								.responseBuilder(
										"Failed",
										ESConstants.ErrorCodes
												.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
					}
				}
			}
			// On success the repository usage is refreshed and the status key is set; the same key
			// is returned as the response message.
			prop.updateRepositoryUsage();
			prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive"); // $NON-NLS-1$

			return ESClusterUtil.responseBuilder("Success",
					"rmp.admin.dm.waiting_fornode_tobelive");
		} catch (Exception e) {
			// An exception thrown by any step, such as a copy helper, is reported as an install
			// error with status 3, whatever step threw. The response carries the exception's own
			// message.
			e.printStackTrace();
			prop.updateStatus(3, (ESConstants.ErrorCodes
					.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE)));
			return ESClusterUtil.responseBuilder(
					"Failed", e.getMessage());
		}
	}

	/**
	 * check JRE compatibility
	 */
	@Override
	public boolean checkProductJRECompatibility(NodeConfiguration prop) {

		// The local architecture is derived from os.arch: a value ending in "86" becomes "32",
		// otherwise its last two characters are kept. For example "amd64" gives "64", then
		// "64bit", and "x86" gives "32bit".
		String architecture = System.getProperty("os.arch"); // $NON-NLS-1$
		architecture = architecture.endsWith("86") ? "32" : architecture.substring(architecture.length() - 2,
				architecture.length());
		architecture = architecture + "bit";
		// "Windows" is used only when os.name is unset. The bundled JRE is chosen only if this
		// server runs Windows and its architecture matches the remote host's, compared
		// case-insensitively with getArchitecture's result, such as "64bit".
		String operatingSystem = System.getProperty("os.name", "Windows"); // $NON-NLS-2$
		try {
			if (operatingSystem.contains("Windows")
					&& architecture.equalsIgnoreCase(getArchitecture(prop))) {
				prop.setRequireJre(true);
				prop.setJavaHome("");
			} else {
				prop.updateStatus(
						3,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * WindowsHandler depicts folder permissions and folder with content
	 */
	@Override
	public JSONObject checkFolderPermission(NodeConfiguration prop) throws Exception {

		// Runs three remote probes in order: mkdir on the directory path with "test" appended to
		// check write access, cd into the directory to check access and existence, and cd into its
		// esdata subfolder to check for existing data.
		PSExecResponse response = PSExecHandler.executeRemoteCommand(
				prop.gethostName(), prop.getDomain(), prop.getUserName(),
				prop.getPassword(), "cmd /c mkdir " //
						+ ESClusterUtil.refineDirectoryPath(prop
								.getDirectory() + "test"));

		// "Access is denied" in either stream fails at once. A path that already exists is left in
		// place; otherwise the probe path just made is removed with rd /s /q, so the check leaves
		// nothing behind.
		if (response.getOutputstream().contains("Access is denied") // $NON-NLS-1$
				|| response.getErrorstream().contains("Access is denied")) {
			// the specified user has no permission to create a directory

			return ESClusterUtil
					.responseBuilder("Failed", ESConstants.ErrorCodes
							.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
		} else if (response.getOutputstream().endsWith("already exists.") // directory already exists and it has permission
				|| response.getErrorstream().endsWith("already exists.")) {
			// "The directory \" Directory\" already exists."
			// already directory available
		} else {
			// delete the directory, since it is not exists previously

			PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(),
					prop.getPassword(), "cmd /c rd /s /q " //
							+ ESClusterUtil.refineDirectoryPath(prop
									.getDirectory() + "test"));

		}
		// checking execute permission of directory
		response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(),
				prop.getPassword(), "cmd /c cd " // $NON-NLS-1$
						+ ESClusterUtil.refineDirectoryPath(prop
								.getDirectory()));

		// The cd probe fails on an access-denied message first. Any other nonzero exit code, such
		// as a path that cannot be entered, is reported as an invalid directory.
		if (response.getOutputstream().contains("Access is denied") //$NON-NLS-1$
				|| response.getErrorstream().contains("Access is denied")) { //$NON-NLS-1$
			return ESClusterUtil
					.responseBuilder("Failed", ESConstants.ErrorCodes
							.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
		}
		if (response.getExitCode() != 0) {
			return ESClusterUtil
					.responseBuilder(
							"Failed",
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_DISPLAY_INVALID_DIR));
		}
		// checking weather directory is empty or not
		response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(), prop.getUserName(),
				prop.getPassword(),
				"cmd /c cd " // $NON-NLS-1$
						+ ESClusterUtil.refineDirectoryPath(prop
								.getDirectory() + "esdata")); // $NON-NLS-1$

		// Only "cannot find the path specified" counts as free of data. A successful cd into
		// esdata, or any other output, means the directory already holds data and the check fails.
		if (response.getOutputstream().contains(
				"The system cannot find the path specified")
				|| response.getErrorstream()
						.contains(
								"The system cannot find the path specified")) { //$NON-NLS-1$
			return ESClusterUtil.responseBuilder("Success");
		} else {
			return ESClusterUtil
					.responseBuilder(
							"Failed",
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLATION_DIRECTORY_HAS_DATA));
		}
	}

	/**
	 * return Architecture of the operating system
	 */
	@Override
	public String getArchitecture(NodeConfiguration prop) throws Exception {
		// Reads the OS architecture through wmic. For output such as "OSArchitecture 64-bit", the
		// text from two characters before "-bit" to four after is "64-bit", and removing "-" gives
		// "64bit".
		PSExecResponse response = null;
		response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(),
				prop.getUserName(), prop.getPassword(), "wmic os get osarchitecture"); //$NON-NLS-1$

		logger.log(Level.INFO, response.toString());

		int status = response.getExitCode();
		String result = "";
		// On a nonzero exit code the error stream is parsed instead of the output stream.
		if (status == 0) {
			result = response.getOutputstream();
		} else {
			result = response.getErrorstream();
		}
		// Empty output yields "". Non-empty output without "-bit" makes indexOf return -1, so
		// substring throws; checkProductJRECompatibility catches that and returns false.
		if (!result.isEmpty()) {
			return result.substring(
					result.indexOf("-bit") - 2,
					result.indexOf("-bit") + 4).replace("-", "");
		} else {
			return "";
		}

	}

	/**
	 * verify Credentials of Remote Machine
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	@Override
	public JSONObject verifyCredentials(NodeConfiguration prop) throws Exception {
		// Runs a bare "cmd /c" only to test whether a login with these credentials works. Any
		// exception from the helper is replaced by an Exception carrying the connection-refused
		// message key, and the original cause is dropped.
		PSExecResponse response = null;
		try {
			response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(),
					prop.getUserName(), prop.getPassword(), "cmd /c"); //$NON-NLS-1$
		} catch (Exception e) {
			throw new Exception("rmp.admin.dm.failed_connection_refused"); //$NON-NLS-1$
		}
		logger.log(Level.INFO, response.toString());

		int status = response.getExitCode();
		// Exit code 0 means the remote login succeeded. Otherwise the AUTHENTICATION_FAILED
		// message is returned, and editConfigration compares against that exact text.
		if (status == 0) {
			return ESClusterUtil.responseBuilder("Success");
		} else {
			return ESClusterUtil.responseBuilder(
					"Failed",
					ESConstants.ErrorCodes
							.getErrorMessage(ESConstants.ErrorCodes.AUTHENTICATION_FAILED));
		}

	}

	/**
	 * update Static Settings
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	@Override
	public JSONObject updateStaticSettings(NodeConfiguration prop) throws Exception {

		// building elasticsearch configuration file
		boolean configFileBuilt = ESClusterUtil.createESConfigFile(prop);
		// The config is rebuilt locally before the service is touched, so a build failure leaves
		// the running node as it was.
		if (!configFileBuilt) {
			return ESClusterUtil
					.responseBuilder(
							"Failed",
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
		}

		// The service is stopped first; the new config file is copied only after the stop
		// succeeds, and the service is then started again.
		prop.updateRunningStatus("rmp.admin.dm.stoping_esservice"); // $NON-NLS-1$
		boolean serviceStopped = stopServer(prop);

		if (!serviceStopped) {
			// Passes the node's current status and message back to updateStatus instead of a new
			// error code.
			prop.updateStatus(prop.getStatus(), // $NON-NLS-1$
					prop.getStatusMsg()); // $NON-NLS-1$
			return ESClusterUtil
					.responseBuilder(
							"Failed",
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
		}


		// copying config file ES Folder/config directory
		boolean configFileCopied = copyConfigFile(prop);
		if (!configFileCopied) {
			prop.updateStatus(
					prop.getStatus(),
					prop.getStatusMsg());
			return ESClusterUtil
					.responseBuilder(
							"Failed",
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
		}

		// service autostart enabling
		boolean autoServiceStarted = autoStartService(prop);

		if (autoServiceStarted == false) {
			logger.log(
					Level.SEVERE,
					"AutoStart elasticsearch service setting failed to set.");
		}
		// start service
		boolean serviceStarted = startServer(prop);
		if (!serviceStarted) {
			// checking weather failed because service already running

			JSONObject serviceStatus = checkServiceStatus(prop);


			// Unlike addNode, this checks only Message and not Status. A failed query returns a
			// message that is neither START_PENDING nor RUNNING, so it fails here too, with status
			// 4.
			if (!(serviceStatus.getString("Message").equals( // $NON-NLS-1$
					"START_PENDING") || (serviceStatus.getString(
					"Message").equals("RUNNING") && isSameDirectory(prop)))) {
				prop.updateStatus(
						4,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE));
				return ESClusterUtil
						.responseBuilder(
								"Failed",
								ESConstants.ErrorCodes
										.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE));

			}
		}
		// Returns "Success" with no message, while addNode returns the waiting key as its message.
		prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive"); // $NON-NLS-1$

		return ESClusterUtil.responseBuilder("Success");
	}

	/**
	 * Enables auto-start and then starts the service; an auto-start failure is only logged.
	 */
	@Override
	public JSONObject startServerFun(NodeConfiguration prop) throws Exception {

		// service autostart enabling
		boolean autoServiceStarted = autoStartService(prop);

		if (autoServiceStarted == false) {
			logger.log(
					Level.SEVERE,
					"AutoStart elasticsearch service setting failed to set."); //$NON-NLS-1$
		}

		// start service
		boolean serviceStarted = startServer(prop);
		if (!serviceStarted) {
			// checking weather failed because service already running

			JSONObject serviceStatus = checkServiceStatus(prop);

			// A status query that itself fails is reported as a restart error with status 6.
			if (!serviceStatus.getString("Status"). //$NON-NLS-1$
					equalsIgnoreCase("Success")) {
				prop.updateStatus(
						6,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
				return ESClusterUtil
						.responseBuilder(
								"Failed",
								ESConstants.ErrorCodes
										.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
			} else {
				// If the service turns out not to be installed, the failure is reported as an
				// install error with status 3, not a start error.
				if (serviceStatus
						.getString("Message")
						.equals("The specified service does not exist as an installed service")) { //$NON-NLS-1$
					prop.updateStatus(
							3,
							(ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE)));
					return ESClusterUtil
							.responseBuilder(
									"Failed",
									(ESConstants.ErrorCodes
											.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE)));
				}else if (!(serviceStatus.getString("Message")
						.equals("START_PENDING") || (serviceStatus
						.getString("Message").equals("RUNNING") && isSameDirectory(prop)))) {
					prop.updateStatus(
							6,
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
					return ESClusterUtil
							.responseBuilder(
									"Failed",
									ESConstants.ErrorCodes
											.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
				}
			}
			// The start command failed, but the service was found pending or running from this
			// directory, so the call succeeds and returns the waiting key as its message.
			prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive"); // $NON-NLS-1$
			prop.updateRepositoryUsage();
			return ESClusterUtil.responseBuilder("Success",
					"rmp.admin.dm.waiting_fornode_tobelive");
		}
		// The start command reported success directly; the response then carries no message.
		prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive"); // $NON-NLS-1$
		prop.updateRepositoryUsage();
		return ESClusterUtil.responseBuilder("Success");
	}

	/**
	 * Start ES server
	 * 
	 * @param prop
	 * @return
	 */
	public Boolean startServer(NodeConfiguration prop) {

		// Succeeds only when the chosen stream contains the exact phrase saying
		// 'elasticsearch-service-x64' has been started. Exceptions are logged and turned into
		// false.
		try {
			// The running status is set before the remote command runs, so it shows "starting"
			// even if the command then fails.
			prop.updateRunningStatus("rmp.admin.dm.starting_esservice"); // $NON-NLS-1$
			String commandToExec = getCommandtoExec(prop, "start");

			PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(),
					prop.getDomain(), prop.getUserName(), prop.getPassword(), commandToExec);

			logger.log(Level.INFO, response.toString());

			int status = response.getExitCode();
			String result = "";
			if (status == 0) {
				result = response.getOutputstream();
			} else {
				result = response.getErrorstream();
			}
			if (!result
					.contains("The service 'elasticsearch-service-x64' has been started")) { //$NON-NLS-1$
				logger.log(Level.SEVERE, "starting Failed "); //$NON-NLS-1$
				return false;
			}

			return true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while  starting server: ", //$NON-NLS-1$
					ex.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * construct command to execution
	 * 
	 * @param prop
	 * @param action
	 * @return
	 */
	private String getCommandtoExec(NodeConfiguration prop, String action) {
		// Builds the path to the service script under the install directory, wraps it in double
		// quotes when it contains a space, and appends the action. For example, a directory of
		// "C:\\Program Files\\es\\" with "stop" gives "\"C:\\Program
		// Files\\es\\ES\\bin\\elasticsearch-service.bat\" stop". This class passes the actions
		// start, stop, install and remove.
		String commandToExec = prop.getDirectory() + "ES\\bin\\elasticsearch-service.bat";
		if (commandToExec.contains(" ")) {
			commandToExec = "\"" + commandToExec
					+ "\"";
		}
		commandToExec += " " + action;
		return commandToExec;
	}

	/**
	 * stopping the es server
	 */
	@Override
	public JSONObject stopServerFun(NodeConfiguration prop) throws Exception {
		// A failed stop records status 5. After a successful stop, auto-start is switched to
		// disabled; if that fails it is only logged.
		prop.updateRunningStatus("rmp.admin.dm.stoping_esservice");// $NON-NLS-1$
		boolean status = stopServer(prop);
		if (!status) {
			prop.updateStatus(5,
					ESConstants.ErrorCodes
							.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
			return ESClusterUtil.responseBuilder("Failed",
					ESConstants.ErrorCodes
							.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
		}
		// remove auto service start enabling
		boolean autoServiceRemoved = removeAutoStartService(prop);

		if (autoServiceRemoved == false) {
			logger.log(
					Level.SEVERE,
					"removing AutoStart elasticsearch service setting failed to set."); //$NON-NLS-1$
		}
		prop.updateRunningStatus("rmp.admin.dm.waiting_fornode_tostop"); // $NON-NLS-1$
		return ESClusterUtil.responseBuilder("Success");

	}

	/**
	 * Stopping is idempotent: if the stop phrase is missing, the service still counts as stopped
	 * when SC query reports STOPPED or the service does not exist.
	 */
	public Boolean stopServer(NodeConfiguration prop) {

		try {

			String commandtoExec = getCommandtoExec(prop, "stop");

			PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(),
					prop.getDomain(), prop.getUserName(), prop.getPassword(), commandtoExec);

			logger.log(Level.INFO, response.toString());

			int status = response.getExitCode();
			String result = "";
			if (status == 0) {
				result = response.getOutputstream();
			} else {
				result = response.getErrorstream();
			}
			if (!result
					.contains("The service 'elasticsearch-service-x64' has been stopped")) { //$NON-NLS-1$
				// The "does not exist" text is also the message checkServiceStatus gives for an
				// unrecognised state under Status "Failed", and that case also counts as stopped
				// here.
				JSONObject serviceStatus = checkServiceStatus(prop);
				if (!serviceStatus
						.getString("Message")
						.equals("STOPPED") && !serviceStatus.getString("Message").contains("The specified service does not exist as an installed service")) { //$NON-NLS-1$ //$NON-NLS-2$
					logger.log(Level.SEVERE, "Stoping Failed "); //$NON-NLS-1$
					return false;
				}
				else {
					return true;
				}
				
			} else {
				return true;
			}

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while  Stopping server: ", //$NON-NLS-1$
					ex.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * deleting node from remote machine
	 */
	@Override
	public JSONObject deleteNode(NodeConfiguration prop, String action) {

		// "MOVE" returns "Success" without touching the remote host. Any other action stops and
		// uninstalls the service, deletes the install directory, and then marks the node deleted
		// in the database.
		if (action.equals("MOVE")) {
			return ESClusterUtil.responseBuilder("Success");
		} else {

			prop.updateRunningStatus("rmp.admin.dm.removingdata_from_selectednode"); // $NON-NLS-1$
			stopServer(prop);

			// uninstalling service
			uninstallService(prop);

			boolean isNodeDeleted = deleteNodeWin(prop);
			boolean isNodeDeletedFromDB = prop.updateIsDeleted();
			// The database result takes precedence: if it fails, the directory result is ignored.
			// If the directory delete failed but the database update succeeded, the node is
			// already marked deleted when "Failed" is returned.
			if (!isNodeDeletedFromDB) {
				prop.updateFailedStatus(ESConstants.ErrorCodes
						.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE));
				return ESClusterUtil
						.responseBuilder(
								"Failed",
								ESConstants.ErrorCodes
										.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE));
			}
			return isNodeDeleted ? ESClusterUtil
					.responseBuilder("Success")
					: ESClusterUtil
							.responseBuilder(
									"Failed",
									ESConstants.ErrorCodes
											.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETING_NODE));
		}
	}

	/**
	 * uninstalling the es service
	 */
	private Boolean uninstallService(NodeConfiguration prop) {

		// Runs the script's remove action and succeeds only when the output confirms the service
		// has been removed.
		try {

			String commandToExec = getCommandtoExec(prop, "remove");

			PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(),
					prop.getDomain(), prop.getUserName(), prop.getPassword(), commandToExec);

			logger.log(Level.INFO, response.toString());

			int status = response.getExitCode();
			String result = "";
			if (status == 0) {
				result = response.getOutputstream();
			} else {
				result = response.getErrorstream();
			}
			// The exit code is logged at SEVERE level on every call, whether or not removal
			// succeeded.
			logger.log(Level.SEVERE, "UnInstallService service   Status "
					+ status);
			if (!(result
					.contains("The service 'elasticsearch-service-x64' has been removed"))) { //$NON-NLS-1$
				logger.log(Level.SEVERE, "UnInstallService failed " + status); //$NON-NLS-1$
				return false;
			}
			return true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while Uninstalling service: ", //$NON-NLS-1$
					ex.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * deleting node details from Remote Machine
	 * 
	 * @param prop
	 * @return
	 */
	private Boolean deleteNodeWin(NodeConfiguration prop) {

		// Deletes the whole install directory tree with rd /s /q.
		try {
			String directory = prop.getDirectory();
			boolean flag = true;

			PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(),
					prop.getUserName(), prop.getPassword(),
					"cmd /c rd /s /q " //
							+ ESClusterUtil.refineDirectoryPath(directory),
					false);

			// A nonzero exit code is tolerated when the error says the file cannot be found, so a
			// directory that is already gone counts as deleted.
			if ((response.getExitCode() != 0)
					&& !(response
							.getErrorstream()
							.contains("The system cannot find the file specified"))) { //$NON-NLS-1$
				logger.log(Level.SEVERE, "deleting failed : " //$NON-NLS-1$
						+ response.getErrorstream());

				flag = false;
			}

			return flag;

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception deleting failed " //$NON-NLS-1$
					+ LogWriter.getStackTrace(ex));
			return false;
		}
	}

	/**
	 * copying ES Folder from Source to Destination Machine
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	private Boolean copyESFolder(NodeConfiguration prop) throws Exception {
		prop.updateRunningStatus("rmp.admin.dm.copying_esfolder"); //$NON-NLS-1$

		String userName = prop.getDomain() + "\\" + prop.getUserName();
		int exitCode = PSExecHandler.copyDirectoryToRemoteHost(prop.getWinCopySource(),
				prop.getDirectory() + "ES\\", prop.gethostName(), userName, prop.getPassword());

		logger.log(Level.INFO, "Copy ES Folder exitCode " + exitCode); //$NON-NLS-1$
		return exitCode == 1 ? true : false;
	}

	/**
	 * copying JRE Folder from Source to Destination Machine
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	private Boolean copyJreFolder(NodeConfiguration prop) throws Exception {
		// Copies the JRE from ESConstants.JRESOURCE into ES\\jre\\. addNode calls this only when
		// requireJre is set.
		prop.updateRunningStatus("rmp.admin.dm.copying_javafolder"); //$NON-NLS-1$

		String userName = prop.getDomain() + "\\" + prop.getUserName();
		int exitCode = PSExecHandler.copyDirectoryToRemoteHost(ESConstants.JRESOURCE, prop.getDirectory() //
				+ "ES\\jre\\", prop.gethostName(), userName, prop.getPassword());

		logger.log(Level.INFO, "Copy Jre Folder exitCode " + exitCode); //$NON-NLS-1$
		return exitCode == 1 ? true : false;
	}

	/**
	 * copying config File from Source to Destination Machine
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	@Override
	public Boolean copyConfigFile(NodeConfiguration prop) throws Exception {
		// Copies the locally built config file into ES\\config\\. Besides addNode,
		// updateStaticSettings and editConfigration call this, after a new config file has been
		// built.
		prop.updateRunningStatus("rmp.admin.dm.copying_configfile"); // $NON-NLS-1$
		String userName = prop.getDomain() + "\\" + prop.getUserName();
		int exitCode = PSExecHandler.copyDirectoryToRemoteHost(prop.getConfigFilePath(), //
				prop.getDirectory() + "ES"
						+ "\\config\\", prop.gethostName(), userName, prop.getPassword());

		logger.log(Level.INFO, "Copy Config File exitCode " + exitCode); //$NON-NLS-1$

		return exitCode == 1 ? true : false;

	}

	/**
	 * copying es Env File from Source to Destination Machine
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	private Boolean copyESEnvFile(NodeConfiguration prop) throws Exception {
		// Copies the env file into ES\\bin\\ of the install; an exit code of 1 means success.
		prop.updateRunningStatus("rmp.admin.dm.copying_esenvfile"); // $NON-NLS-1$

		String userName = prop.getDomain() + "\\" + prop.getUserName();
		int exitCode = PSExecHandler.copyDirectoryToRemoteHost(prop.getESEnvFilePath(), //
				prop.getDirectory() + "ES"
						+ "\\bin\\", prop.gethostName(), userName, prop.getPassword());

		logger.log(Level.INFO, "Copy ES Env File exitCode " + exitCode); //$NON-NLS-1$

		return exitCode == 1 ? true : false;

	}

	/**
	 * setting JAVA_HOME Environment Variable
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	private Boolean setJavaHome(NodeConfiguration prop) throws Exception {
		// setx -m writes JAVA_HOME at machine scope on the remote host.
		PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(),
				prop.getUserName(), prop.getPassword(), "cmd /c setx -m JAVA_HOME " + prop.getJavaHome()); //$NON-NLS-1$

		logger.log(Level.INFO, response.toString());

		int status = response.getExitCode();
		String result = "";
		if (status == 0) {
			result = response.getOutputstream();
		} else {
			result = response.getErrorstream();
		}
		// Succeeds on setx's confirmation text, compared case-insensitively with the whole stream,
		// or on exit code 0 with empty output.
		if (result.equalsIgnoreCase("SUCCESS: Specified value was saved.") // $NON-NLS-1$
				|| (status == 0 && result.isEmpty())) {

			return true;
		} else {

			return false;
		}

	}

	/**
	 * installing ES Service
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	private Boolean installSevice(NodeConfiguration prop) throws Exception {
		// This overload always records a failure status on prop.
		return installSevice(prop, true);
	}

	/**
	 * installing ES Service
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	private Boolean installSevice(NodeConfiguration prop, boolean updatePropStatus)
			throws Exception {
		// Requires the phrase saying the service has been installed. A missing-java message is
		// reported as an invalid JAVA_HOME, and any other failure as an install error; both use
		// status 3 and are recorded only when updatePropStatus is true.
		prop.updateRunningStatus("rmp.admin.dm.installing_esservice"); // $NON-NLS-1$

		String commandToExec = getCommandtoExec(prop, "install");
		PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(),
				prop.getUserName(), prop.getPassword(), commandToExec);

		logger.log(Level.INFO, response.toString());

		int status = response.getExitCode();
		String result = "";
		if (status == 0) {
			result = response.getOutputstream();
		} else {
			result = response.getErrorstream();
		}
		if (result
				.contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")) { //$NON-NLS-1$
			if (updatePropStatus) {
				prop.updateStatus(
						3,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
			}
			return false;
		}
		if (!(result
				.contains("service 'elasticsearch-service-x64' has been installed"))) { //$NON-NLS-1$
			logger.log(Level.SEVERE, "InstallService Failed "); //$NON-NLS-1$
			if (updatePropStatus) {
				prop.updateStatus(
						3,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
			}
			return false;
		}
		return true;
	}

	/**
	 * Detects a usable remote Java and records it on prop; the elasticsearch script is edited on
	 * every path that reaches a verdict.
	 */
	@Override
	public boolean javaCompatibilityCheck(NodeConfiguration prop) {

		try {
			prop.updateRunningStatus("rmp.admin.dm.checking_java"); // $NON-NLS-1$
			PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(),
					prop.getUserName(), prop.getPassword(), "cmd /c java -XshowSettings:properties -version"); //$NON-NLS-1$

			logger.log(Level.INFO, response.toString());

			int status = response.getExitCode();
			// Java missing from the remote PATH: the script is edited with an empty Java home and
			// false is returned.
			if ((response.getErrorstream().contains("'java' is not recognized " //$NON-NLS-1$
					+ "as an internal or external command,operable program or batch file.")) //$NON-NLS-1$
					|| (response.getOutputstream().contains("'java' is not recognized " //$NON-NLS-1$
							+ "as an internal or external command,operable program or batch file."))) { //$NON-NLS-1$
				logger.log(Level.INFO, "Java not found"); //$NON-NLS-1$
				ESClusterUtil.editElasticsearchScriptFile("", "Windows", prop);
				return false;
			}
			String javaResult = ""; //$NON-NLS-1$
			// java -XshowSettings:properties -version prints to stderr, so the error stream holds
			// the properties when the exit code is 0.
			if (status == 0) {
				javaResult = response.getErrorstream();
			}
			// Takes the three characters starting 15 after "java.version", skipping the key and "
			// = ", and removes dots. For example "java.version = 1.8.0_202" gives "1.8", then
			// "18", which passes the check of 18 or more.
			String version = javaResult.indexOf("java.version") == -1 ? "" : javaResult.substring( //$NON-NLS-1$
					javaResult.indexOf("java.version") + 15, //$NON-NLS-1$
					javaResult.indexOf("java.version") + 18).replace(".", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// A Server VM is also required. If the extracted text is not numeric, parseInt throws,
			// and the catch returns false without editing the script.
			if ((javaResult.indexOf("java.version") != -1)
					&& (Integer.parseInt(version.trim()) >= 18)
					&& javaResult.contains("Server VM")) {
				logger.log(Level.INFO, "Java version =" + version //$NON-NLS-1$
						+ " Compatible"); //$NON-NLS-1$

				String javaHome = ESClusterUtil
						.getRemoteMachineJavaHome(javaResult);
				// A compatible remote Java means no JRE is copied, and its home directory, read
				// from the same output, becomes the JAVA_HOME value for setJavaHome.
				prop.setRequireJre(false);
				prop.setJavaHome(javaHome);

				ESClusterUtil.editElasticsearchScriptFile(javaHome, "Windows",
						prop);
				return true;

			} else {
				logger.log(Level.INFO, "Java version " //$NON-NLS-1$
						+ " Incompatible"); //$NON-NLS-1$
				ESClusterUtil
						.editElasticsearchScriptFile("", "Windows", prop); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}

		} catch (Exception e) {
			// Any exception returns false with no status recorded on prop.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Tears down whatever the last attempt left behind: the service and the install directory. It
	 * then validates the properties again and reruns addNode from the start.
	 */
	@Override
	public JSONObject retryInstallation(NodeConfiguration prop) throws Exception {

		prop.updateRunningStatus("rmp.admin.dm.retrying_installation"); // $NON-NLS-1$

		JSONObject serviceStatus = checkServiceStatus(prop);

		// The first branch is empty and the else-if is its exact negation, so a service that does
		// not exist skips the stop and uninstall. The unknown-state result of checkServiceStatus
		// carries the same text and skips them too.
		if (serviceStatus
				.getString("Message")
				.equalsIgnoreCase(
						"The specified service does not exist as an installed service")) { //$NON-NLS-1$

		} else if (!serviceStatus
				.getString("Message")
				.equalsIgnoreCase(
						"The specified service does not exist as an installed service")) { //$NON-NLS-1$

			// stopping the es service
			prop.updateRunningStatus("rmp.admin.dm.stoping_esservice"); // $NON-NLS-1$
			// A service that cannot be stopped aborts the retry with status 3, before any file is
			// deleted.
			boolean serviceStopped = stopServer(prop);

			if (!serviceStopped) {
				// stopping failed
				prop.updateStatus(3,
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
				return ESClusterUtil.responseBuilder(
						"Failed",
						ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
			}

			// uninstalling service
			uninstallService(prop);
		}
		// The install directory is removed whether or not the uninstall succeeded.
		deleteNodeWin(prop);

		// validating properties
		JSONObject validateProperties = ESClusterUtil.validateProperties(prop, this);

		// Validation runs again with this handler, and its failure message is recorded on prop
		// with status 3 and returned unchanged.
		if (!(validateProperties.getString("Status").equalsIgnoreCase(
				"Success"))) {
			prop.updateStatus(3,
					validateProperties.getString("Message")); //$NON-NLS-1$
			return ESClusterUtil.responseBuilder(
					"Failed",
					validateProperties.getString("Message")); //$NON-NLS-1$
		}
		return addNode(prop);
	}

	/**
	 * auto service starting setting
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	private boolean autoStartService(NodeConfiguration prop) throws Exception {
		PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(),
				prop.getUserName(), prop.getPassword(), "SC \\\\" //$NON-NLS-1$
						+ prop.gethostName()
						+ " CONFIG elasticsearch-service-x64 start= auto"); //$NON-NLS-1$

		logger.log(Level.INFO, response.toString());

		int status = response.getExitCode();
		String result = "";
		if (status == 0) {
			result = response.getOutputstream();
		} else {
			result = response.getErrorstream();
		}
		if (!(result.contains("SUCCESS"))) { //$NON-NLS-1$
			logger.log(Level.SEVERE, "auto start Service Setting Failed "); //$NON-NLS-1$
			return false;
		}
		return true;

	}

	/**
	 * auto service starting setting removing
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	private boolean removeAutoStartService(NodeConfiguration prop)
			throws Exception {
		PSExecResponse response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(),
				prop.getUserName(), prop.getPassword(), "SC \\\\" //$NON-NLS-1$
						+ prop.gethostName()
						+ " CONFIG elasticsearch-service-x64 start= disabled"); //$NON-NLS-1$

		logger.log(Level.FINE,
				" removing autostart service" + response.toString()); //$NON-NLS-1$

		int status = response.getExitCode();
		String result = "";
		if (status == 0) {
			result = response.getOutputstream();
		} else {
			result = response.getErrorstream();
		}
		if (!(result.contains("SUCCESS"))) { //$NON-NLS-1$
			logger.log(Level.SEVERE, "Remove AutoStart Service Failed "); //$NON-NLS-1$
			return false;
		}
		return true;

	}

	/**
	 * Editing Configuration of Already added node for change of configuration in JVM Properties,
	 * User credentials, Node Name,TCP port,Destination Directory
	 */
	@Override
	public JSONObject editConfigration(NodeConfiguration newProp) throws JSONException,
			Exception {

		// Loads the stored settings by host name and diffs them against the new ones. Changes are
		// handled in order: name, credentials, directory, TCP port, heap. The first failure
		// returns at once, so changes handled earlier stay applied.
		NodeConfiguration oldProp = NodeConfiguration.getNodeProperties(newProp.gethostName());
		JSONObject changedprop = newProp.getChangedProperties(oldProp);
		boolean flag = false;

		// check for node name change
		if (changedprop.getBoolean("repoNamechanged")) { //$NON-NLS-1$
			// checkForDuplicateName returns false when the name is already taken.
			if (!newProp.checkForDuplicateName()) {
				return ESClusterUtil
						.responseBuilder(
								"Failed",
								ESConstants.ErrorCodes
										.getErrorMessage(ESConstants.ErrorCodes.ERROR_REPOSITORY_NAME_EXISTS));
			}
			//Duplicate name not found
			JSONObject status = newProp.updateRepositoryNameInDB(oldProp);
			if (!status.get("Status").toString().equalsIgnoreCase( //$NON-NLS-1$
					"Success")) {
				return status;
			}
			flag = true;
		}

		// check for credentials change
		if (changedprop.getBoolean("credentialsChanged")) { //$NON-NLS-1$

			// Only the exact authentication-failed message stops the edit; an exception from
			// verifyCredentials reaches the caller.
			JSONObject status = verifyCredentials(newProp);
			if (status.get("Message").toString().equalsIgnoreCase(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.AUTHENTICATION_FAILED))) { //$NON-NLS-1$
				return status;
			}
			//Verification successful with the provided credentials, updating new Credentials in DB
			status = newProp.updateCredentialsInDB();
			if (!status.get("Status").toString().equalsIgnoreCase("Success")) { //$NON-NLS-1$
				return status;
			}
			flag = true;
		}


		// check for change of directory
		if (changedprop.getBoolean("destinationChanged")) { //$NON-NLS-1$
			JSONObject resp;
			// Compares the two path roots case-insensitively, so "C:\\" and "d:\\" differ. Free
			// space is checked only when the node moves to a different root.
			String oldroot = Paths.get(oldProp.getDirectory()).getRoot().toString();
			String changeroot = Paths.get(newProp.getDirectory()).getRoot().toString();			
			if(!oldroot.equalsIgnoreCase(changeroot))
			{
				resp = newProp.checkFreeSpace();
				if (!resp.get("Status").toString().equalsIgnoreCase("Success")) { //$NON-NLS-1$
					return ESClusterUtil
							.responseBuilder(
									"Failed",
									resp.get("Message").toString()); //$NON-NLS-1$
				}
				// Old usage is refreshed before its BACKUP_SIZE is read. The move fails when free
				// space is smaller, for example 500 free against 800 used.
				oldProp.updateRepositoryUsage();
				Long oldDirSize = ESClusterDetails.getESRepositories(oldProp.getNodeName(), false).getLong("BACKUP_SIZE");
				Long newDirFreeSpace = resp.getLong("Message");
				if(Long.compare(newDirFreeSpace, oldDirSize) == -1)
				{
					return ESClusterUtil.responseBuilder("Failed",
							ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.INSUFFICIENT_STORAGE_IN_TARGET));
				}
			}
			
			//Trying to copy ES folder from old Directory to new directory

				int copyExitCode = PSExecHandler.copyDirectoryWithinRemoteHost(oldProp.getDirectory(),
						newProp.getDirectory(), newProp.gethostName(), newProp.getDomain() //$NON-NLS-1$
								+ File.separator + newProp.getUserName(), newProp.getPassword()); 

				// The whole old directory is copied to the new one on the remote host; an exit
				// code of 1 means success.
				logger.log(Level.INFO, "Edit Configuration copy to new directory " + copyExitCode);  //$NON-NLS-1$


				if(copyExitCode == 1)
				{
					//create config file in new directory 
					if(!ESClusterUtil.createESConfigFile(newProp))
					{
						// On any failure before the old service is touched, the new directory is
						// deleted, so only the old install remains.
						deleteNodeWin(newProp);
						return ESClusterUtil.responseBuilder("Failed",
								ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
					}

					//Copying newly created config file into the new installation directory 
					if(! copyConfigFile(newProp)){
						// Passes the old node's current status and message back to updateStatus
						// before the new copy is removed.
						oldProp.updateStatus(oldProp.getStatus(),
								oldProp.getStatusMsg());
						deleteNodeWin(newProp);
						return ESClusterUtil
								.responseBuilder(
										"Failed",
										ESConstants.ErrorCodes
										.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
					}

					/*
					 * check whether JRE folder exist or not
					 */
					boolean javaRequired = false;
					// A cd into an existing directory prints nothing, so empty output on both
					// streams means ES\\jre was copied, and JAVA_HOME must be rewritten for the
					// new location.
					PSExecResponse response = PSExecHandler.executeRemoteCommand(newProp.gethostName(), newProp.getDomain(),
							newProp.getUserName(), newProp.getPassword()
							, "cmd /c cd " + ESClusterUtil.refineDirectoryPath(newProp.getDirectory() + "ES\\jre"));

					if (response.getOutputstream().isEmpty()
							&& response.getErrorstream().isEmpty()) {
						javaRequired = true;				
					} 
					if(javaRequired) {
						newProp.setJavaHome("");
						boolean setJavaHome = setJavaHome(newProp);
						if (!setJavaHome) {
							newProp.updateStatus(
									3,
									ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
							deleteNodeWin(newProp);
							return ESClusterUtil.responseBuilder(
									"Failed",
									ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
						}

					}


					// The old service must be stopped and uninstalled before the same service name
					// can be installed from the new directory.
					boolean serviceStopped;
					//Stopping the old service based on whether any Credential Changes occured or not.
					if(changedprop.getBoolean("credentialsChanged")) //$NON-NLS-1$
					{
						// temp refers to the same object as oldProp, so oldProp carries the new
						// user name and password from here on, including in later rollback calls.
						NodeConfiguration temp=oldProp;
						temp.setUserName(newProp.getUserName());
						temp.setPassword(newProp.getPassword());
						serviceStopped = stopServer(temp);
						if(!serviceStopped)
						{
							// On a stop failure, JAVA_HOME is rewritten from oldProp and the new
							// directory is deleted.
							if(javaRequired) {
								oldProp.setJavaHome("");
								setJavaHome(oldProp);
							}
							deleteNodeWin(newProp);
							return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
						}
						uninstallService(temp);			
					}
					else
					{
						serviceStopped = stopServer(oldProp);
						if(!serviceStopped)
						{
							if(javaRequired) {
								oldProp.setJavaHome("");
								setJavaHome(oldProp);
							}
							deleteNodeWin(newProp);
							return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
						}
						uninstallService(oldProp);
					}
					// Installation service
					if (!installSevice(newProp))
					{	if(javaRequired) {
						// Rollback when the new install fails: JAVA_HOME is restored, and the
						// service is reinstalled, set to auto-start and started from the old
						// directory. The new directory is then deleted and the move reported as
						// failed.
						oldProp.setJavaHome("");
						setJavaHome(oldProp);
					}
					// A failed reinstall is tolerated when SC query still succeeds, meaning the
					// service exists; only a failed query ends the rollback early, with status 3.
					if(!installSevice(oldProp))
					{
						JSONObject serviceStatus = checkServiceStatus(oldProp);
						if (!serviceStatus.getString("Status").equalsIgnoreCase("Success")) {
							oldProp.updateStatus(3, (ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE)));
							return ESClusterUtil.responseBuilder(
									"Failed",
									ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.FAILED_INSTALLING_NEWLOCATION)); 
						}
					}
					autoStartService(oldProp);
					startServer(oldProp);
					JSONObject serviceStatus = checkServiceStatus(oldProp);
					// && binds tighter than ||, so this accepts START_PENDING, or RUNNING from the
					// old directory, as the other checks do.
					if (serviceStatus.getString("Status").equalsIgnoreCase("Success") &&
							(serviceStatus.getString("Message").equals("START_PENDING") || serviceStatus.getString("Message").equals("RUNNING") && isSameDirectory(oldProp))) {
						oldProp.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive"); //$NON-NLS-1$
					} else {
						oldProp.updateStatus(6,
								ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
					}
					deleteNodeWin(newProp);
					return ESClusterUtil
							.responseBuilder(
									"Failed",
									ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.FAILED_INSTALLING_NEWLOCATION)); 
					}
					//Move can be considered successful as new installation succeeded in new directory
					// service autostart enabling
					boolean autoServiceStarted = autoStartService(newProp);

					// From here the move is kept; a failed auto-start setting is only logged.
					if (autoServiceStarted == false) {
						logger.log(
								Level.SEVERE,
								"AutoStart elasticsearch service setting failed to set."); //$NON-NLS-1$
					}
					// start service
					boolean serviceStarted = startServer(newProp);
					if (!serviceStarted) {//Weather failed because service already running?
						JSONObject serviceStatus = checkServiceStatus(newProp);
					
						// The new service is accepted only with a successful query showing
						// START_PENDING, or RUNNING from the new directory. Otherwise the same
						// rollback to the old directory runs, and FAILED_STARTING_NEWLOCATION is
						// returned.
						if (!serviceStatus.getString("Status").equalsIgnoreCase("Success") ||
								(!(serviceStatus.getString("Message").equals("START_PENDING") || (serviceStatus.getString("Message").equals("RUNNING") && isSameDirectory(newProp))))) {
							if(javaRequired) {
								oldProp.setJavaHome("");
								setJavaHome(oldProp);
							}
							//installing the old service in old destination.
							if(!installSevice(oldProp))
							{
								serviceStatus = checkServiceStatus(oldProp);
								if (!serviceStatus.getString("Status").equalsIgnoreCase("Success")) {
									oldProp.updateStatus(3, (ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE)));
									return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_INSTALLING_NEWLOCATION));				
								}
							}
							autoStartService(oldProp);
							startServer(oldProp);
							serviceStatus = checkServiceStatus(oldProp);
							if (serviceStatus.getString("Status").equalsIgnoreCase("Success") &&
									(serviceStatus.getString("Message").equals("START_PENDING") || serviceStatus.getString("Message").equals("RUNNING") && isSameDirectory(oldProp))) {
								oldProp.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive"); //$NON-NLS-1$
							} else {
								oldProp.updateStatus(6,
										ESConstants.ErrorCodes
										.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
							}
							deleteNodeWin(newProp);
							return ESClusterUtil
									.responseBuilder(
											"Failed",
											ESConstants.ErrorCodes
											.getErrorMessage(ESConstants.ErrorCodes.FAILED_STARTING_NEWLOCATION));			
						}
					}
					// The move succeeded: the old directory is removed, and the repository path
					// and usage are updated from the new settings.
					deleteNodeWin(oldProp);	
					newProp.updateRepositoryPath();	
					newProp.updateRepositoryUsage();
					newProp.updateRunningStatus("rmp.admin.dm.waiting_fornode_tobelive"); // $NON-NLS-1$
					flag = true;
				}
				else
				{
					// The directory copy failed; whatever reached the new directory is removed,
					// and the old install is left as it was.
					deleteNodeWin(newProp);	
					return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_CHANGING_DIR));
				}

		}

		//check for change in TCP port
		if (changedprop.getBoolean("tcpPortChanged")) { //$NON-NLS-1$

			// checkTCPport returns the port to use under "Port". The new settings are applied
			// through a restart, and the database is updated only after that succeeds.
			JSONObject resp = newProp.checkTCPport();

			if (!resp.get("Status").toString().equalsIgnoreCase("Success")) { //$NON-NLS-1$
				return ESClusterUtil
						.responseBuilder(
								"Failed",
								resp.get("Message").toString()); //$NON-NLS-1$
			}
			newProp.setTcpPort(resp.get("Port").toString()); //$NON-NLS-1$
			JSONObject status = updateStaticSettings(newProp);
			if (!status.get("Status").toString().equalsIgnoreCase(
					"Success")) {//$NON-NLS-1$
				return status;
			}

			newProp.updateDB("TCP_PORT", newProp.getTcpPort()); // $NON-NLS-1$

			flag = true;
		}
		// check for change in heap
		if (changedprop.getBoolean("heapChanged")) { //$NON-NLS-1$

			// A heap change rewrites the JVM options, reinstalls the service from the new
			// settings, stores the heap size, and then restarts through updateStaticSettings.
			JSONObject resp = newProp.checkRAM();
			if (!resp.get("Status").toString().equalsIgnoreCase("Success")) { //$NON-NLS-1$
				return ESClusterUtil
						.responseBuilder(
								"Failed",
								resp.get("Message").toString()); //$NON-NLS-1$
			}
			JSONObject jvmStatus = updateJVMOptions(newProp);
			if (!jvmStatus.getString("Status").equalsIgnoreCase("Success")) {
				return jvmStatus;
			}
			uninstallService(oldProp);
			if (!installSevice(newProp)) {
				return ESClusterUtil.responseBuilder(
						"Failed", ESConstants.ErrorCodes
								.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
			}
			// The heap size is written to the database before the restart result is known, so a
			// failed restart leaves the new value stored.
			newProp.updateDB("JVM_HEAP_SIZE", newProp.getHeapSize()); //$NON-NLS-1$
			JSONObject status = updateStaticSettings(newProp);
			if (!status.get("Status").toString().equalsIgnoreCase("Success")) { //$NON-NLS-1$
				return status;
			}
			flag = true;
		}

		// Reports which of two outcomes occurred, through the message key: at least one change was
		// applied, or there was nothing to change.
		if (flag) {
			return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.edit_configuration_success"); // $NON-NLS-1$
		}
		return ESClusterUtil.responseBuilder("Success", "rmp.admin.dm.nothing_tochange"); // $NON-NLS-1$

	}

	/**
	 * copying JVM config File from Source to Destination Machine
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	public Boolean copyJVMConfigFile(NodeConfiguration prop) throws Exception {
		// Copies the JVM options file into ES\\config\\; an exit code of 1 means success.
		prop.updateRunningStatus("rmp.admin.dm.copying_jvmconfigfile"); // $NON-NLS-1$

		String userName = prop.getDomain() + "\\" + prop.getUserName();
		int exitCode = PSExecHandler.copyDirectoryToRemoteHost(prop.getJVMOptionsFilePath(), //
				prop.getDirectory() + "ES\\config\\", prop.gethostName(), userName, prop.getPassword());
		logger.log(Level.INFO, "Copy JVM Config File exitCode " + exitCode); //$NON-NLS-1$
		return exitCode == 1 ? true : false;
	}

	/**
	 * update JVM Options
	 * 
	 * @param prop
	 * @return
	 * @throws Exception
	 */
	@Override
	public JSONObject updateJVMOptions(NodeConfiguration prop) throws Exception {
		// Builds the JVM options file locally and copies it to the remote host; the caller must
		// restart or reinstall the service before the new options take effect.
		boolean jvmConfigFileBuilt = ESClusterUtil
				.createJVMOptionFile(prop);
		if (!jvmConfigFileBuilt) {
			return ESClusterUtil
					.responseBuilder(
							"Failed",
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_JVMCONGIGFILE));
		}
		boolean jvmconfigFileCopied = copyJVMConfigFile(prop);
		if (!jvmconfigFileCopied) {
			// Passes the node's current status and message back to updateStatus instead of a new
			// error code.
			prop.updateStatus(prop.getStatus(),
					prop.getStatusMsg());
			return ESClusterUtil
					.responseBuilder(
							"Failed",
							ESConstants.ErrorCodes
									.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JVMCONFIGFILES));
		}


		return ESClusterUtil.responseBuilder("Success");
	}

	/**
	 * Maps SC query output to a Status and Message. A missing service gives "Success" with the
	 * "does not exist" text. RUNNING, STOPPED and START_PENDING give "Success" with that state.
	 * Anything else gives "Failed", again with the "does not exist" text. Callers must therefore
	 * check both fields.
	 */
	private static JSONObject checkServiceStatus(
			NodeConfiguration prop) {
		PSExecResponse response = null;
		try {
			response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(),
					prop.getUserName(), prop.getPassword(), "SC query elasticsearch-service-x64"); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
			// A failed query returns the exception's message, or "null" through String.valueOf
			// when it has none.
			return ESClusterUtil.responseBuilder("Failed",
					String.valueOf(e.getLocalizedMessage()));
		}

		if (!response.getOutputstream().contains("The specified service does not exist as an installed service") //$NON-NLS-1$
				&& !response.getErrorstream().contains("The specified service does not exist as an installed service")) { //$NON-NLS-1$
			// States are tested in this order and the first match wins, so output containing both
			// RUNNING and STOPPED reads as RUNNING.
			if (response.getOutputstream().contains("RUNNING")
					|| response.getErrorstream().contains("RUNNING")) {
				return ESClusterUtil.responseBuilder("Success",
						"RUNNING");
			} else if (response.getOutputstream().contains("STOPPED")
					|| response.getErrorstream().contains("STOPPED")) {
				return ESClusterUtil.responseBuilder("Success",
						"STOPPED");
			} else if (response.getOutputstream().contains("START_PENDING")
					|| response.getErrorstream().contains("START_PENDING")) {
				return ESClusterUtil.responseBuilder("Success",
						"START_PENDING");
			} else {
				return ESClusterUtil
						.responseBuilder(
								"Failed",
								"The specified service does not exist as an installed service");
			}
		} else {
			return ESClusterUtil
					.responseBuilder(
							"Success",
							"The specified service does not exist as an installed service");
		}
	}
	
	/**
	 * Reads the service's ImagePath from the registry. It tells a service registered from this
	 * node's directory apart from one registered elsewhere under the same name.
	 */
	private static boolean isSameDirectory(NodeConfiguration prop) {
		PSExecResponse response = null;
		try {
			response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(),
					prop.getUserName(), prop.getPassword(), "reg query HKLM\\System\\CurrentControlSet\\Services\\elasticsearch-service-x64 /v \"ImagePath\""); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// The match is case-sensitive and must include directory +
		// "ES\\bin\\elasticsearch-service-x64.exe". A query that throws counts as a different
		// directory.
		if (response.getOutputstream().contains(
				prop.getDirectory() + "ES\\bin\\elasticsearch-service-x64.exe") //$NON-NLS-1$
				|| response.getErrorstream().contains(
						prop.getDirectory() + "ES\\bin\\elasticsearch-service-x64.exe")) {//$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * Checks that the remote host can reach this server's local address with a single ping.
	 */
	@Override
	public JSONObject checkIPconfig(NodeConfiguration prop) throws Exception {

		PSExecResponse response = null;
		try {
			response = PSExecHandler.executeRemoteCommand(prop.gethostName(), prop.getDomain(),
					prop.getUserName(), prop.getPassword(), "ping -n 1 " + ESUtil.getlocalHostAddress()); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
			return ESClusterUtil
					.responseBuilder(
							"Failed",
							"rmp.admin.dm.failed_destination_not_looking_for_correct_ip"); //$NON-NLS-1$
		}
		// Windows ping counts "Destination host unreachable" replies as received, so " Lost = 0"
		// is not enough. The address must also appear in the output, and that message must be
		// absent.
		if (response.getOutputstream().contains(" Lost = 0") //$NON-NLS-1$
				|| response.getErrorstream().contains(" Lost = 0")) { //$NON-NLS-1$
			if (response.getOutputstream().contains(ESUtil.getlocalHostAddress())
					|| response.getErrorstream().contains(ESUtil.getlocalHostAddress())){ 
				if(response.getOutputstream().contains("Destination host unreachable") //$NON-NLS-1$
						|| response.getErrorstream().contains("Destination host unreachable")){ //$NON-NLS-1$
					return ESClusterUtil
							.responseBuilder(
									"Failed",
									"rmp.admin.dm.failed_destination_not_looking_for_correct_ip"); //$NON-NLS-1$
				} else {
					return ESClusterUtil.responseBuilder("Success");
				}
			}
		}
		// A missing " Lost = 0", or an address that never appears in the output, ends here with
		// the same failure key.
		return ESClusterUtil
				.responseBuilder(
						"Failed",
						"rmp.admin.dm.failed_destination_not_looking_for_correct_ip");

	}

}
