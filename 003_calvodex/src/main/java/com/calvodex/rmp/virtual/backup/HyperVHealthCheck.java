/*
 * Runs a health check on a Hyper-V VM's backup files and records the result as a backup step.
 * performHyperVHealthCheck loads the previous full and incremental backup details, turns them into
 * a JSON list of repository locations with populateBackupRepoPathDetail, and builds a VM info
 * JSON. Both strings have their double quotes replaced by "###" before they reach native code.
 * When osversion does not start with "10", the check runs remotely through HVNativeHandler and
 * retries once after running a restart batch file if an RPC exception code comes back. Otherwise
 * the repository shares are connected with connectToRepositoryPath, checked through
 * HVManagedNative, and then disconnected.
 */
package com.calvodex.rmp.virtual.backup;

import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.virtual.HVManagedNative;
import com.calvodex.rmp.virtual.HVNativeHandler;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.restore.HVRestoreServer;

import java.util.Date;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class HyperVHealthCheck {

	public static void performHyperVHealthCheck(String domain, String user,
			String password, String ip, String osversion, String hyperVVMID,
			Long vmId, String vmdisplayname, Long backupId, Long identifier,
			Long stepId) {

		LogWriter.virtual.info("Hyper-V PerformHealthCheck");
		try {
			String vmbackuprepodtljson;
			Date tempdate = new Date();
			Long steptimetaken = 0L;
			int healthCheckReturnValue = 0;
			// -999 is the "no RPC exception" sentinel: every later test compares against it, and
			// the managed ("10") branch never changes it.
			int rpcExceptionCode = -999;
			JSONObject vmPrevBackupDetails = HVRestoreServer
					.getVmPreviousBackupDetails(backupId, identifier,
							hyperVVMID, vmId);
			JSONObject vmfullBackupDetails = vmPrevBackupDetails
					.getJSONObject("FULL_BACKUP_DETAIL");
			// The result is "[]" if populateBackupRepoPathDetail hit any exception, so the native
			// check would then see no repositories.
			vmbackuprepodtljson = populateBackupRepoPathDetail(
					vmfullBackupDetails, new JSONArray(vmPrevBackupDetails.get(
							"INCR_BACKUP_DETAIL").toString()), osversion);
			boolean encryptFiles = Boolean.parseBoolean(vmfullBackupDetails
					.get("IS_ENCRYPTED").toString());
			String vmEncryptPassword = vmfullBackupDetails
					.getString("ENCRYPT_PASSWORD");

			JSONObject vmInfo = new JSONObject();
			vmInfo.put("hypervVMID", hyperVVMID);
			vmInfo.put("backupId", String.valueOf(backupId));
			vmInfo.put("vmId", String.valueOf(vmId));
			vmInfo.put("isEncrypted", String.valueOf(encryptFiles));
			vmInfo.put("encryptPassword", vmEncryptPassword);
			String vmbackupstatusinfo = vmInfo.toString();
			// Every double quote becomes "###" before the string goes to native code. On the
			// managed branch the repository JSON is converted back afterwards so it can be parsed
			// again.
			vmbackupstatusinfo = vmbackupstatusinfo.replaceAll("\"", "###");
			LogWriter.virtual.info("Hyper-V Calling jNIHealthCheck");
			// This test matches populateBackupRepoPathDetail, which keeps corrupted incrementals
			// only on this non-"10" path.
			if (!osversion.startsWith("10")) {
				vmbackuprepodtljson = vmbackuprepodtljson
						.replaceAll("\"", "###");
				Properties prop = HVNativeHandler.jNIHyperVHealthCheck(domain,
						user, password, ip, vmbackupstatusinfo,
						vmbackuprepodtljson);
				LogWriter.virtual.info("HYperVVMBackup thread Return -> "
						+ hyperVVMID + "," + identifier);
				// Result contains the Return Value
				if (prop.get("HealthCheckReturnValue") != null) {
					healthCheckReturnValue = Integer.parseInt(prop.get(
							"HealthCheckReturnValue").toString());
				}
				// Result contains the Exception Code
				if (prop.get("RPCExceptionCode") != null) {
					rpcExceptionCode = Integer.parseInt(prop.get(
							"RPCExceptionCode").toString());
				}
				// If RPC Exception found, restart the service and retry once
				if (rpcExceptionCode != -999) {
					// Drops the first two characters of ip before passing it to the remote
					// command. An ip shorter than two characters throws, and the outer catch only
					// logs it.
					String ipaddr = ip.substring(2);
					int errorCode;
					
					if (!user.equals("-")) {
						
						LogWriter.virtual.info("HyperVHealthCheck.java -> RestartService.bat Going in with EXPLICIT CREDENTIALS!!!");
						 errorCode = WindowsHandler.executeCommand(
									ipaddr, 
									domain + "\\" + user + "###" + password, 
									"*",
									"C:\\Program Files\\CalvoDex\\RMPHVBackup\\RestartService.bat", true);
					} else {
						LogWriter.virtual.info("HyperVHealthCheck.java -> RestartService.bat Going in with NULL CREDENTIALS!!!");
						 errorCode = WindowsHandler
								.executeCommand(
										ipaddr,
										null,
										null,
										"C:\\Program Files\\CalvoDex\\RMPHVBackup\\RestartService.bat",true);
					}
					// The check is retried only when the restart command returns 16. Both codes
					// are reset first, so a result missing either key cannot leave values from the
					// first attempt in place.
					if (errorCode == 16) {
						rpcExceptionCode = -999;
						healthCheckReturnValue = 0;
						prop = HVNativeHandler.jNIHyperVHealthCheck(domain,
								user, password, ip, vmbackupstatusinfo,
								vmbackuprepodtljson);
						LogWriter.virtual
								.info("HYperVVMBackup thread Return after restart service -> "
										+ hyperVVMID
										+ ","
										+ identifier
										);
						if (prop.get("HealthCheckReturnValue") != null) {
							healthCheckReturnValue = Integer.parseInt(prop
									.get("HealthCheckReturnValue").toString());
						}
						if (prop.get("RPCExceptionCode") != null) {
							rpcExceptionCode = Integer.parseInt(prop.get(
									"RPCExceptionCode").toString());
						}
					} else {
						LogWriter.virtual
								.info("Calling RestartService.bat: Remcom failed with error code: "
										+ errorCode
										);
					}
				}
			} else {
				// The repository shares are connected before the native check and disconnected
				// afterwards from the same decoded JSON, even when the native call throws.
				connectToRepositoryPath(vmbackuprepodtljson, "connect");
				try {
				vmbackuprepodtljson = vmbackuprepodtljson.replaceAll("\"",
						"###");
				// The native return value is the whole result on this path; any non-zero value is
				// treated as a failure below.
				healthCheckReturnValue = HVManagedNative
						.jNIHyperVHealthCheck2016(vmbackupstatusinfo,
								vmbackuprepodtljson);
				} finally {
				vmbackuprepodtljson = vmbackuprepodtljson.replaceAll("###",
						"\"");
				connectToRepositoryPath(vmbackuprepodtljson, "disconnect");
				}
			}
			
			LogWriter.virtual.info("HYperVVMBackup thread jNIHealthCheck Result -> "
					+ healthCheckReturnValue
					+ ","
					+ rpcExceptionCode
					);
			// Check the final Result Code.
			if (rpcExceptionCode != -999 || healthCheckReturnValue != 0) {
				String uiErrorMessage = "Failed";
				if (rpcExceptionCode != -999)
					uiErrorMessage = VirtualMachineUtil
							.getRPCErrorMessage(rpcExceptionCode);
				else
					uiErrorMessage = VirtualMachineUtil
							.getBackupErrorMessage(healthCheckReturnValue);
				// On failure the seconds are truncated and may be 0; the success path below clamps
				// to at least 1. For example, 800 ms gives 0 here and 1 there.
				steptimetaken = (new Date().getTime() - tempdate.getTime());
				VirtualBackupServerUtil
						.updateSteps(
								identifier,
								"Health Check for Backup Files Failed" + " for VM "
										+ vmdisplayname + ". "
										+ uiErrorMessage,
								steptimetaken / 1000,
								0,
								"Health Check for Backup Files Failed" + " for VM "
										+ vmdisplayname + ". "
										+ uiErrorMessage, vmId,
								stepId, false);
				// This throw goes to the catch at the end of the method and is only logged.
				// Callers never see it, and the step has already been updated.
				throw new Exception(
						"HealthCheck for Backup Files Failed" + " for VM: "
								+ vmdisplayname + ". " + uiErrorMessage);
			} else {
				steptimetaken = (new Date().getTime() - tempdate.getTime());
				steptimetaken = steptimetaken / 1000 > 0 ? steptimetaken / 1000
						: 1;
				// Backup type 1 or 2 records status 2 with "Corruption detected"; any other value
				// records status 1 with "No corruption".
				int healthCheckBackupTypeofVm = HVBackupServer
						.getHcBackupTypeofVM(backupId, vmId);
				if (healthCheckBackupTypeofVm == 1
						|| healthCheckBackupTypeofVm == 2) {
					VirtualBackupServerUtil.updateSteps(identifier,
							"Health check for backup files of " + vmdisplayname
									+ " VM complete. Corruption detected in backup files. ", steptimetaken,
							2,
							"Health check for backup files of " + vmdisplayname
									+ " VM complete. Corruption detected in backup files. ", vmId,
							stepId, false);
				} else {
					VirtualBackupServerUtil.updateSteps(identifier,
							"Health check for backup files of " + vmdisplayname
									+ " VM complete. No corruption in backup files. ", steptimetaken,
							1,
							"Health check for backup files of " + vmdisplayname
									+ " VM complete. No corruption in backup files. ", vmId,
							stepId, false);
				}
			}
		} catch (Exception ex) {
			// Every exception from the lookup, the native calls or the step updates ends here, so
			// the method never propagates a failure.
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Builds a JSON array whose first element is the full backup's REPOSITORY_INFO, followed by
	 * one element per kept incremental. Each element has userName, password, repoPath, backupPath,
	 * backupType and backupIdentifier. Any exception discards the partly built array and returns
	 * "[]".
	 */
	private static String populateBackupRepoPathDetail(
			JSONObject vmfullBackupDetails, JSONArray incrBackupDetailArr,
			String osversion) {

		String retString = "[]";
		try {
			JSONArray backupRepojson = new JSONArray();
			JSONObject incrRepoDtl;
			JSONObject fullBackupRepoDtl = new JSONObject();
			fullBackupRepoDtl.put(
					"userName",
					vmfullBackupDetails.getJSONObject("REPOSITORY_INFO")
							.getString("REPOSITORY_USERNAME"));
			fullBackupRepoDtl.put(
					"password",
					vmfullBackupDetails.getJSONObject("REPOSITORY_INFO")
							.getString("REPOSITORY_PASSWORD"));
			fullBackupRepoDtl.put(
					"repoPath",
					vmfullBackupDetails.getJSONObject("REPOSITORY_INFO")
							.getString("REPOSITORY_PATH"));
			fullBackupRepoDtl
					.put("backupPath", vmfullBackupDetails
							.getJSONObject("REPOSITORY_INFO").getString(
									"BACKUP_FOLDER"));
			fullBackupRepoDtl.put("backupType", "FullBackup");
			fullBackupRepoDtl.put("backupIdentifier",
					vmfullBackupDetails.get("BACKUP_IDENTIFIER").toString());
			backupRepojson.put(fullBackupRepoDtl);

			for (int i = 0; i < incrBackupDetailArr.length(); i++) {
				// An incremental is skipped only when osversion starts with "10" and its
				// IS_CORRUPTED parses as true. For example, "10.0" with "true" is skipped, while
				// "6.3" keeps every incremental.
				if (!osversion.startsWith("10")
						|| !Boolean.parseBoolean(incrBackupDetailArr
								.getJSONObject(i).get("IS_CORRUPTED")
								.toString())) {
					incrRepoDtl = new JSONObject();
					incrRepoDtl.put("userName", incrBackupDetailArr
							.getJSONObject(i)
							.getString("REPOSITORY_USERNAME"));
					incrRepoDtl.put("password", incrBackupDetailArr
							.getJSONObject(i)
							.getString("REPOSITORY_PASSWORD"));
					incrRepoDtl.put("repoPath", incrBackupDetailArr
							.getJSONObject(i).getString("REPOSITORY_PATH"));
					incrRepoDtl.put("backupPath", incrBackupDetailArr
							.getJSONObject(i).getString("BACKUP_FOLDER"));
					incrRepoDtl.put("backupType", "IncrBackup");
					incrRepoDtl.put("backupIdentifier", incrBackupDetailArr
							.getJSONObject(i).get("BACKUP_IDENTIFIER").toString());
					backupRepojson.put(incrRepoDtl);
				}
			}
			retString = backupRepojson.toString();
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return retString;
	}
	
	/**
	 * Expects real double quotes, not "###". It calls checkCredentials once per array element, so
	 * a repoPath shared by the full backup and its incrementals is processed repeatedly. If
	 * parsing fails, no share is handled; if an element throws, the earlier elements stay
	 * processed and the later ones are not.
	 */
	private static void connectToRepositoryPath(String vmbackuprepodtljson, String connectDisconnect){
		try {
			JSONArray vmbackuprepodtlarr = new JSONArray(
					vmbackuprepodtljson);
			for (int i = 0; i < vmbackuprepodtlarr.length(); i++) {
				String repoPathUser = vmbackuprepodtlarr.getJSONObject(i)
						.getString("userName");
				String repoPathPassword = vmbackuprepodtlarr.getJSONObject(i)
						.getString("password");
				String repoPath = vmbackuprepodtlarr.getJSONObject(i)
						.getString("repoPath");
			

				LogWriter.virtual.info(
						"connecttoRepositoryPath repoPathUser -> "	+ repoPathUser
						);
				LogWriter.virtual.info(
						"connecttoRepositoryPath repoPath -> "	+ repoPath
						);
				RMPNativeManager.checkCredentials(repoPath, repoPathUser,
						repoPathPassword, connectDisconnect);
			}
			LogWriter.virtual.severe("connecttoRepositoryPath endedd...."
					+ connectDisconnect
					);
		} catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}

}
