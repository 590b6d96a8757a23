/*
 * Struts dispatch handlers that add, refresh, list, update and delete Hyper-V, SCVMM and VMware
 * servers, and push or upgrade the Hyper-V agent. Each handler reads a JSON "req" request
 * parameter, hands the work to HVConfigurationServer, HVAgent or the util classes, and prints the
 * resulting JSON object as the response body. Every handler returns null, so Struts forwards
 * nowhere and the printed JSON is the whole reply. Every handler catches any exception and only
 * logs it, which leaves the body empty after the content type has been set.
 */
package com.calvodex.rmp.virtual.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.virtual.HVAgent;
import com.calvodex.rmp.virtual.VirtualMachineUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class HVConfigurationClient extends DispatchAction {

	/**
	 * Runs in order: a duplicate check, then a connection or registration step chosen by
	 * connectionType and isScvmmChildHost, then a single JSON response; a duplicate stops
	 * everything else and returns only the SERVER_ALREADY_PRESENT error.
	 */
	public ActionForward addNewServer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: HVConfigurationClient.addNewServer()");
		try {
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			// The whole req value is URL-decoded here, and the username, password and servername
			// fields are decoded a second time below, so the client must encode those three fields
			// twice.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			JSONObject newServerDetails = (JSONObject) inputJSONObject.get("serverdetails");

			String userName = URLDecoder.decode(newServerDetails.get("username").toString(), "UTF-8");
			String password = URLDecoder.decode(newServerDetails.get("password").toString(), "UTF-8");
			String serverName = URLDecoder.decode(newServerDetails.get("servername").toString(), "UTF-8");
			// parseBoolean yields true only for the text "true" in any case; any other value gives
			// false. A missing key makes JSONObject.get throw, and that ends in the catch block.
			Boolean isScvmmChildHost = Boolean.parseBoolean(newServerDetails.get("isScvmmChildHost").toString());
			String connectionType = newServerDetails.get("connectionType").toString();
			long hyperVStandAloneId = -1;
                        
                        // serverType is 2 unless connectionType is exactly "SCVMM". A child host
                        // sent with connectionType "SCVMM" therefore gets 1, and a "Standalone"
                        // host gets 2.
                        int serverType=2;
                        if(connectionType.equals("SCVMM")) serverType=1;
                        
			int count = 0;
			// Standalone hosts and SCVMM child hosts are checked in RMPVSPHEREDetails by HOST_NAME
			// among rows that are not deleted. Child hosts also need CONFIGURATIONSTATUS 1, so a
			// row for the same name in another status does not count as a duplicate.
			if(connectionType.equals("Standalone") || isScvmmChildHost) {
				LogWriter.virtual.info("Checking if standalone already present...");
				Criteria cr2 = new Criteria(new Column("RMPVSPHEREDetails", "HOST_NAME"), serverName, 0);
				Criteria cr1 = new Criteria(new Column("RMPVSPHEREDetails", "IS_DELETED"), false, 0);
				if (isScvmmChildHost) {
					cr1 = cr1.and(new Criteria(new Column("RMPVSPHEREDetails", "CONFIGURATIONSTATUS"), Integer.valueOf(1), 0));
				}
				count = CommonUtil.getPersistenceLite().get("RMPVSPHEREDetails", cr2.and(cr1)).size("RMPVSPHEREDetails");
			}else {
				LogWriter.virtual.info("Checking if SCVMM already present...");
				Criteria cr2 = new Criteria(new Column("RMPVirtualServerDetails", "SERVER_NAME"), serverName, 0);
				Criteria cr1 = new Criteria(new Column("RMPVirtualServerDetails", "IS_DELETED"), false, 0);
				cr1 = cr1.and(new Criteria(new Column("RMPVirtualServerDetails", "HOST_TYPE"), Long.valueOf(1L), 0));
				count = CommonUtil.getPersistenceLite().get("RMPVirtualServerDetails", cr2.and(cr1)).size("RMPVirtualServerDetails");
			}

			if(count > 0) {
				retval.put("errorCode", ErrorCode.SERVER_ALREADY_PRESENT.getId());
				retval.put("errorMsg", ErrorCode.SERVER_ALREADY_PRESENT.getMsg());
			}else {
				if( connectionType.equals("Standalone") || isScvmmChildHost) {
					// Connects to the host with the given credentials. The reply carries
					// isSuccessful as a string, plus vmCount and a vmDetails array, and the code
					// below uses all three.
					JSONObject hypervServerDetails = HVConfigurationServer.getStandaloneHypervHostandVMDetails(userName, password,serverName);

					String isSuccessful = hypervServerDetails.getString("isSuccessful");
					if(isSuccessful.equals("true")) {
						// The OS version comes from the first vmDetails entry. An empty array
						// makes this throw, so the request ends with no response body.
						String osVersion = hypervServerDetails.getJSONArray("vmDetails").getJSONObject(0).getString("osVersion");
						LogWriter.virtual.info("hvconfigurationclient: addnewserver:osversion.."+osVersion);
						// A version starting with "10" is stored with agentguid AGENT_NOT_REQUIRED
						// and marked status 1 straight away. Any other version is stored with "NO
						// AGENT" and then goes through the agent push below.
						if(osVersion.startsWith("10")) {
							LogWriter.virtual.info("Hyper-V 2016 added..!");
							int vmCount = hypervServerDetails.getInt("vmCount");
							vmCount = vmCount - 2;
							newServerDetails.put("vmcount",vmCount);
							JSONArray hvVMDetails = hypervServerDetails.getJSONArray("vmDetails");
							newServerDetails.put("hvvmDetails",hvVMDetails);
                                                        newServerDetails.put("servertype",serverType);
							newServerDetails.put("agentguid","AGENT_NOT_REQUIRED");

							// addHyperVServer's reply replaces retval and must contain
							// hyperVStandAloneId; the new id is used for the status update that
							// follows.
							retval = HVConfigurationServer.addHyperVServer(newServerDetails, isScvmmChildHost);
							hyperVStandAloneId = retval.getLong("hyperVStandAloneId");
							HVConfigurationServer.updateHyperVServerStatus(hyperVStandAloneId, 1, null,userName);
						}
						else {
							int vmCount = hypervServerDetails.getInt("vmCount");
							vmCount = vmCount - 2;
							newServerDetails.put("vmcount",vmCount);
							JSONArray hvVMDetails = hypervServerDetails.getJSONArray("vmDetails");
							newServerDetails.put("hvvmDetails",hvVMDetails);
                                                        newServerDetails.put("servertype",serverType);
                                                        newServerDetails.put("agentguid","NO AGENT");

                                                        // The server row is added before the agent push, so
                                                        // a failed push leaves a stored server marked status
                                                        // 3 with the error message rather than no row at
                                                        // all.
                                                        retval = HVConfigurationServer.addHyperVServer(newServerDetails, isScvmmChildHost);
							hyperVStandAloneId = retval.getLong("hyperVStandAloneId");
                                                        
                                                        boolean agentInstalledStatus = false;
                                                        LogWriter.virtual.info("Pushing the agent...");
                                                        // Maps the push result: 0 records the agent as
                                                        // installed and sets status 1. Results 1, 4 and 5
                                                        // each map to their own error code, and any other
                                                        // value maps to BACKUP_AGENT_INSTALLATION_FAILED.
                                                        // HVAgent.updateHVAgentStatus is called only on
                                                        // success here.
                                                        int agentStatus= HVConfigurationServer.initiateAgentInstall(hyperVStandAloneId);                             
                                                        LogWriter.virtual.info("Agent Status after being pushed->"+ agentStatus);
                                                        
                                                        if( agentStatus==0) {
                                                            agentInstalledStatus = true;
                                                            HVAgent.updateHVAgentStatus(hyperVStandAloneId, agentInstalledStatus, "Install");
                                                            HVConfigurationServer.updateHyperVServerStatus(hyperVStandAloneId, 1, null,userName);
                                                        } else if(agentStatus == 1){
                                                            retval.put("errorCode", ErrorCode.CBT_SETUP_FAILED.getId());
                                                            retval.put("errorMsg", ErrorCode.CBT_SETUP_FAILED.getMsg());
                                                            HVConfigurationServer.updateHyperVServerStatus(hyperVStandAloneId, 3, retval.get("errorMsg").toString(),userName);
                                                        } else if(agentStatus == 4){
                                                            retval.put("errorCode", ErrorCode.NETWORK_OR_CREDENTIALS_FAIL.getId());
                                                            retval.put("errorMsg", ErrorCode.NETWORK_OR_CREDENTIALS_FAIL.getMsg());
                                                            HVConfigurationServer.updateHyperVServerStatus(hyperVStandAloneId, 3, retval.get("errorMsg").toString(),userName);
                                                        } else if(agentStatus == 5){
                                                            retval.put("errorCode", ErrorCode.DOT_NET_FRAMEWORK_FAIL.getId());
                                                            retval.put("errorMsg", ErrorCode.DOT_NET_FRAMEWORK_FAIL.getMsg());
                                                            HVConfigurationServer.updateHyperVServerStatus(hyperVStandAloneId, 3, retval.get("errorMsg").toString(),userName);
                                                        }else{
                                                            retval.put("errorCode", ErrorCode.BACKUP_AGENT_INSTALLATION_FAILED.getId());
                                                            retval.put("errorMsg", ErrorCode.BACKUP_AGENT_INSTALLATION_FAILED.getMsg());
                                                            HVConfigurationServer.updateHyperVServerStatus(hyperVStandAloneId, 3, retval.get("errorMsg").toString(),userName);
                                                        }
						}
					} else {
						// When the connection fails, no add call is made and only the
						// CONNECTION_FAILED error is returned.
						retval.put("errorCode", ErrorCode.CONNECTION_FAILED.getId());
						retval.put("errorMsg", ErrorCode.CONNECTION_FAILED.getMsg());
					}
					// For a child host, any error set above also marks the request's own hostid
					// with status 3 and the error message. After a failed agent push, that means
					// two rows get a status update: the new id and hostid.
					if(isScvmmChildHost && retval.has("errorCode")) {
						HVConfigurationServer.updateHyperVServerStatus(newServerDetails.getLong("hostid"), 3, retval.getString("errorMsg"),URLDecoder.decode(newServerDetails.getString("username"), "UTF-8"));
					}
				} else if(connectionType.equals("SCVMM") && !isScvmmChildHost) {
					// A top-level SCVMM server gets no status update here; the response is
					// whatever getScvmmHosts returns for the given name and credentials.
					retval = HVConfigurationServer.getScvmmHosts(serverName, userName, password);
				} else if(connectionType.equals("VMware")) {
					// A vCenter or ESXi server is stored with its hosts and VMs as read through the vSphere API.
					retval = VMConfigurationServer.addServer(serverName, newServerDetails.optInt("port"), userName, password);
				}
			}
			// A connectionType other than Standalone, SCVMM or VMware leaves retval empty, so "{}"
			// is printed.
			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+com.calvodex.rmp.common.LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Updates the status of each listed server first, then validates them as a group through
	 * refreshHyperVdetailsHelper, and reduces the helper's answer to one error or {"status":true}.
	 */
	public ActionForward refreshServerDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: HVConfigurationClient.refreshServerDetails()");
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			JSONArray serverDetails = inputJSONObject.getJSONArray("serverdetails");
			// The map is keyed by serverid, so when a serverid appears twice, only the type from
			// its last entry is kept; the status update still runs for both entries.
			HashMap<Long,String> hypervServerIds = new HashMap<Long,String>();
			for(int i = 0; i < serverDetails.length(); i++) {
				VirtualConfigurationServerUtil.updateServerStatus(serverDetails.getJSONObject(i));
				String type = serverDetails.getJSONObject(i).getString("type");
				Long serverid = serverDetails.getJSONObject(i).getLong("serverid");
				hypervServerIds.put(serverid,type);
			}

			JSONObject validatedDetails= new JSONObject();
			// An empty serverdetails array skips the helper and returns {"status":true}.
			if(hypervServerIds.size() > 0) {
				validatedDetails = HVConfigurationServer.refreshHyperVdetailsHelper(hypervServerIds);
			}
			JSONObject retval = new JSONObject();
			// An errorCode from the helper is passed through unchanged. An "error" value of 1
			// becomes VCENTER_ALREADY_PRESENT, and any other error value becomes
			// CONNECTION_FAILED. For example, error 2 gives CONNECTION_FAILED.
			if(validatedDetails.has("errorCode"))
				retval = validatedDetails;
			else if(validatedDetails.has("error")) {
				if(Integer.parseInt(validatedDetails.get("error").toString()) == 1)
				{
					retval.put("errorCode", ErrorCode.VCENTER_ALREADY_PRESENT.getId());
					retval.put("errorMsg", ErrorCode.VCENTER_ALREADY_PRESENT.getMsg());
				}
				else
				{
					retval.put("errorCode", ErrorCode.CONNECTION_FAILED.getId());
					retval.put("errorMsg", ErrorCode.CONNECTION_FAILED.getMsg());
				}
			}
			else
				retval.put("status", true);
			resp.getWriter().print(retval.toString());
		}catch(Exception e) {
			com.calvodex.rmp.common.LogWriter.virtual.severe("Exception Stack Trace : "+com.calvodex.rmp.common.LogWriter.getStackTrace(e));
		}
		return null;
	}

	public ActionForward getScvmmHostDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: HVConfigurationClient.getScvmmHostDetails()");
		try {
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			// Unlike the other handlers that decode req, this one parses it without URL-decoding.
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			// isconfiguredonly is passed straight to getHostsForSCVMM to choose which hosts of the
			// SCVMM server come back.
			retval = HVConfigurationServer.getHostsForSCVMM(inputJSONObject.getLong("serverid"), inputJSONObject.getBoolean("isconfiguredonly"));
			// The null-result error uses the lowercase keys "errorcode" and "errormsg", so callers
			// of this handler must read those keys rather than errorCode and errorMsg.
			if (retval == null) {
				retval = new JSONObject();
				retval.put("errorcode", ErrorCode.DB_READ_FAILED.getId());
				retval.put("errormsg", ErrorCode.DB_READ_FAILED.getMsg());
			}
			resp.getWriter().print(retval.toString());
		}catch(Exception e) {
			com.calvodex.rmp.common.LogWriter.virtual.severe("Exception Stack Trace : "+com.calvodex.rmp.common.LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public ActionForward updateServer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: HVConfigurationClient.updateServer()");
		try {
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			// The cast throws if changedserverdetails is not a JSON object, and that ends in the
			// catch block with no response body.
			JSONObject serverDetails = (JSONObject) inputJSONObject.get("changedserverdetails");
			
			// userUpdateHVVMServer's reply is printed as it is, with no further checks in this
			// handler.
			retval = HVConfigurationServer.userUpdateHVVMServer(serverDetails);
			resp.getWriter().print(retval.toString());
		}catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+com.calvodex.rmp.common.LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public ActionForward deleteServer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: HVConfigurationClient.deleteServer()");
		try {
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"UTF-8"));
			
			// servertype is turned into a string, so the client may send it as either a number or
			// a string.
			retval = HVConfigurationServer.deleteHyperVServer(inputJSONObject.getLong("serverid"), inputJSONObject.get("servertype").toString());
			resp.getWriter().print(retval.toString());
		}catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+com.calvodex.rmp.common.LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Unlike addNewServer, this handler treats every non-zero push result the same way: status 3
	 * with the BACKUP_AGENT_INSTALLATION_FAILED message.
	 */
	public ActionForward initiateAgentInstall(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("In VMConfigurationClient : called initiateAgentInstall()");
		try {
			long serverId;
			boolean agentInstaledStatus = false;
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			serverId = Long.parseLong(inputJSONObject.get("serverId").toString());
			LogWriter.virtual.info("In VMConfigurationClient : initiateAgentInstall() : server id : "+serverId);
			LogWriter.virtual.info("In VMConfigurationClient : calling HVConfigurationServer.initiateAgentInstall("+serverId+")");
			int returnedStatus = HVConfigurationServer.initiateAgentInstall(serverId);
			LogWriter.virtual.info("In VMConfigurationClient : received agent status : "+returnedStatus);
			// The user name attached to the status update is the stored USER_NAME, or an empty
			// string when no server details are found. A details table without a USER_NAME entry
			// makes toString throw, so no response is written.
			Hashtable serverDetails = VirtualMachineUtil.getServerDetails(serverId);
			String userName = "";
			if(serverDetails != null)
				userName = serverDetails.get("USER_NAME").toString();
			if(returnedStatus == 0) {
				agentInstaledStatus = true;
				HVConfigurationServer.updateHyperVServerStatus(serverId, 1, null,userName);
			}
			else
				HVConfigurationServer.updateHyperVServerStatus(serverId, 3, ErrorCode.BACKUP_AGENT_INSTALLATION_FAILED.getMsg().toString(),userName);
			retval.put("agentStatus", agentInstaledStatus);
			// The agent record is updated under "Install" for both outcomes, after the server
			// status, and only then is the response printed.
			HVAgent.updateHVAgentStatus(serverId, agentInstaledStatus, "Install");
			resp.getWriter().print(retval.toString());
		}catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+com.calvodex.rmp.common.LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Looks up the host name for the id, and upgrades the agent on that host through
	 * handlePPMHVAgent. It then records the outcome in the same two places as
	 * initiateAgentInstall, with the tag "Upgrade".
	 */
	public ActionForward upgradeAgent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("In VMConfigurationClient : called upgradeAgent()");
		try {
			long serverId;
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");

			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			serverId = Long.parseLong(inputJSONObject.get("serverId").toString());
			LogWriter.virtual.info("In VMConfigurationClient : upgradeAgent() : server id : "+serverId);
			String serverName = VirtualMachineUtil.getHostNamefromHostId(serverId);
			LogWriter.virtual.info("In VMConfigurationClient : received serverName from server Id "+serverId+" is "+serverName);
			boolean agentInstaledStatus = HVAgent.handlePPMHVAgent(serverName);
			LogWriter.virtual.info("In VMConfigurationClient : received agent status : "+agentInstaledStatus);
			// agentStatus goes into the response before the status updates, but the body is
			// printed only at the end; an exception in the updates therefore still leaves the body
			// empty.
			retval.put("agentStatus", agentInstaledStatus);
			
			Hashtable serverDetails = VirtualMachineUtil.getServerDetails(serverId);
			String userName = "";
			if(serverDetails != null)
				userName = serverDetails.get("USER_NAME").toString();
			// A true upgrade result sets server status 1; false sets status 3 with the generic
			// agent-installation-failed message.
			if(agentInstaledStatus)
				HVConfigurationServer.updateHyperVServerStatus(serverId, 1, null,userName);
			else
				HVConfigurationServer.updateHyperVServerStatus(serverId, 3, ErrorCode.BACKUP_AGENT_INSTALLATION_FAILED.getMsg().toString(),userName);
			HVAgent.updateHVAgentStatus(serverId, agentInstaledStatus, "Upgrade");
			resp.getWriter().print(retval.toString());
		}catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+com.calvodex.rmp.common.LogWriter.getStackTrace(e));
		}
		return null;
	}

}
