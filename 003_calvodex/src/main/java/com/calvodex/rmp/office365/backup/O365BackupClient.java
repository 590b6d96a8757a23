/*
 * Struts dispatch handlers for Office 365 backup schedules: each reads a URL-encoded JSON string
 * from the "req" parameter, hands it to backup server, util or scheduler code, and prints a JSON
 * reply. Every handler returns null, so Struts does no forward and the printed body is the whole
 * response. Most handlers also write an audit entry, labelled with the schedule name and the
 * tenant account name, under a numeric operation code. Any exception is logged and swallowed, so
 * the client then gets no body. backupNow also works with the per-backup lock held on the shared
 * Backup object and queues work on the shared thread pool.
 */
package com.calvodex.rmp.office365.backup;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.node.NodeCollectionManager;
import com.calvodex.rmp.es.node.NodeMapper;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.explorer.O365ExplorerServer;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.office365.flowhandler.schedule.Backup;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Methods are chosen by the DispatchAction dispatch parameter, and each takes the usual Struts
 * signature, so adding a handler only needs a public method of the same shape.
 */
public class O365BackupClient extends DispatchAction {

	public ActionForward getSchedules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			// If "req" is absent, URLDecoder.decode receives null and throws, which lands in the
			// catch and leaves the response empty.
			JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject schedulesInfo = O365BackupServer.getSchedules(scheduleParams);
			resp.getWriter().print(schedulesInfo.toString());
		}catch(Exception ex) {
			LogWriter.office365.severe("Exception in creating schedule : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward createSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject scheduleParams =  new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The schedule name is taken through GeneralUtil.replaceChar and then decoded again,
			// on top of the decoding already applied to the whole "req" string.
			String backupName = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams,"scheduleName"),"UTF-8");
			// The result is printed before the audit lookups run, so a failure in the account
			// lookup still leaves the client with the create result and only loses the audit
			// entry.
			resp.getWriter().print(O365BackupServer.createBackupSchedule(backupName,scheduleParams).toString());
			String organizationName = TenantConfigurationServer.getAccountDetails(scheduleParams.getLong("accountId"), false).getString("O365_ACCOUNT");
			// Operation code 21 is used for schedule creation; update, delete and enable or
			// disable use 22, 23 and 24 or 25 below.
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName+" ("+organizationName+")", 21,"Success");
		}catch(Exception ex) {
			LogWriter.office365.severe("Exception in creating schedule : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward updateSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			HttpSession session = request.getSession();
			JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			String backupName = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams,"scheduleName"),"UTF-8");
			// LOGIN_NAME must be in the session; without it toString throws before the update
			// runs, so nothing is changed and nothing is printed.
			String initiator = session.getAttribute("LOGIN_NAME").toString();
			JSONObject status = O365BackupServer.updateBackupSchedule(backupName,scheduleParams,initiator);
			String organizationName = TenantConfigurationServer.getAccountDetails(scheduleParams.getLong("accountId"), false).getString("O365_ACCOUNT");
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName+" ("+organizationName+")", 22,"Success");
			// Here the reply is printed after the audit, so a failure while auditing leaves the
			// update applied but sends the client an empty body.
			resp.getWriter().print(status.toString());
		}catch(Exception ex) {
			LogWriter.office365.severe("Exception in updating schedule : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward deleteSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The account id and schedule name for the audit come from the delete result, not from
			// the request, so that result must carry O365_ACCOUNT_ID, BACKUP_SCHEDULE_NAME and
			// STATUS.
			retVal = O365BackupServer.deleteSchedule(scheduleParams);

			String organizationName = TenantConfigurationServer.getAccountDetails(retVal.getLong("O365_ACCOUNT_ID"), false).getString("O365_ACCOUNT");
			// Unlike the other audits, the outcome follows the STATUS flag of the delete result,
			// giving "Failed" when it is false.
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, retVal.getString("BACKUP_SCHEDULE_NAME")+" ("+organizationName+")", 23,(retVal.getBoolean("STATUS")) ? "Success" : "Failed");
			resp.getWriter().print(retVal.toString());
		}catch(Exception ex) {
			LogWriter.office365.severe("Exception in deleting schedule : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward enableDisableSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long scheduleId = params.getLong("scheduleId");
			int enableDisableStatus = params.getInt("enableDisableStatus");
			// The reply's status is set to true as soon as setStatus returns; a failure later in
			// the audit lookups still prevents the reply from being printed.
			O365BackupScheduler.setStatus(scheduleId, enableDisableStatus);
			retVal.put("status", true);
			String backupName = O365BackupUtil.getBackupJobDetails(params.getLong("backupId")).getString("BACKUP_SCHEDULE_NAME");
			String organizationName = TenantConfigurationServer.getAccountDetails(params.getLong("accountId"), false).getString("O365_ACCOUNT");
			// A status of 3 is audited as code 24 and any other value as 25; backupNow also treats
			// 3 as the only state in which a run may start.
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName+" ("+organizationName+")", enableDisableStatus == 3 ? 24 : 25,"Success");
			resp.getWriter().print(retVal.toString());
		}catch(Exception ex) {
			LogWriter.office365.severe("Exception in enableDisableSchedule : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getBackupSteps(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			Long backupIdentifier = null;
			// An explicit run identifier takes precedence; otherwise the latest run of the given
			// backupId is used, so a request with neither key throws.
			if(params.has("backupIdentifier")) {
				backupIdentifier = params.getLong("backupIdentifier");
			}
			else {
				Long backupId = params.getLong("backupId");
				backupIdentifier = O365BackupUtil.getLatestBackupIdentifier(backupId);
			}
			JSONObject backupSteps = O365BackupUtil.formBackupStepsData(backupIdentifier);
			resp.getWriter().print(backupSteps.toString());
		}catch(Exception ex) {
			LogWriter.office365.severe("Exception in getBackupSteps : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getActiveBackupsCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long accountId = params.getLong("O365_ACCOUNT_ID");
			JSONObject activeBackups = O365BackupUtil.getActiveBackupsCount(accountId);
			resp.getWriter().print(activeBackups.toString());
		}catch(Exception ex) {
			LogWriter.office365.severe("Exception in getActiveBackupsCount : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getBackupOperations(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			JSONObject operationsInfo = O365BackupUtil.getBackupOperations(params,false);
			resp.getWriter().print(operationsInfo.toString());
		}catch(Exception ex) {
			LogWriter.office365.severe("Exception in getBackupOperations : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}


	public ActionForward getLastRunStatus(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The last-run value is wrapped under a single "status" key.
			JSONObject lastRunStatus = new JSONObject().put("status",O365BackupUtil.getLastRunStatus(params.getLong("backupId")));
			resp.getWriter().print(lastRunStatus.toString());
		}catch(Exception ex) {
			LogWriter.office365.severe("Exception in getLastRunStatus : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward getRepositoryStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long backupId = params.getLong("backupId");
			JSONObject repoDetails = O365BackupServer.getRepositoryDetails(backupId);
			// The node is looked up by the repository id from the backup's repository details; if
			// no node is returned, the next line throws and the reply is empty.
			NodeMapper nodeMapper = NodeCollectionManager.getCollectionManager().getNodeObject(repoDetails.getLong("REPOSITORY_ID"));
			JSONObject repositoryStatus = new JSONObject()
				.put("nodeName", repoDetails.getString("NODE_NAME"))
				.put("repositoryName", repoDetails.getString("REPOSITORY_NAME"));

			// The repository is reported busy when a repository change for this same backup, or
			// any node operation, is using the node; no connection check is attempted then.
			if(nodeMapper.isNodeInUse(NodeMapper.Modules.EXCHANGE_REPOSITORY_CHANGE,backupId) || nodeMapper.isNodeInUse(NodeMapper.Modules.NODE_OPERATIONS)) {
				repositoryStatus.put("status", false);
				repositoryStatus.put("statusMsg", "rmp.admin.dm.repository_in_use");
			}
			else {
				// In this branch the node is refreshed and status is true only when the first
				// returned entry's STATUS_MSG matches the node-successful key; statusMsg always
				// holds the connection-failed key here, so status decides the outcome.
				JSONArray repoStats = ESClusterDetails.refreshNode(repoDetails,false);
				repositoryStatus.put("status",repoStats.length() > 0 && repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"));
				repositoryStatus.put("statusMsg","rmp.o365.backup.repository_connection_failed");
			}
				// The indices pre-check runs only when the repository is reachable and a run
				// identifier was sent, using the mailbox ids of that run converted to a Long list.
				if(repositoryStatus.getBoolean("status") && params.has("backupIdentifier"))
					SearchObject.preCheckForIndicesToBeDeleted(params.getLong("backupId"), JSONArrayUtil.toLongArrayList(O365ExplorerServer.getMailboxes(params.getLong("backupId"),params.getLong("backupIdentifier"), true)));
				
			resp.getWriter().print(repositoryStatus.toString());
		}catch(Exception ex) {
			LogWriter.office365.severe("Exception in getRepositoryStatus : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward backupNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		// Declared outside the try so the finally block can release the lock even when a later
		// step throws.
		Backup backup = null;
		try{
			resp.setContentType("application/json;charset=utf-8");
			HttpSession session = request.getSession();
			JSONObject retVal = new JSONObject();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long backupId = params.getLong("backupId");
			Long scheduleId = params.getLong("scheduleId");
			String initiator = session.getAttribute("LOGIN_NAME").toString();
			backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
			int enableDisableStatus = O365BackupScheduler.getEnableDisableScheduleStatus(scheduleId);
			JSONObject backupJobDetails = O365BackupUtil.getBackupJobDetails(backupId);
			String organizationName = TenantConfigurationServer.getAccountDetails(backupJobDetails.getLong("O365_ACCOUNT_ID"),false).getString("O365_ACCOUNT");
			// A schedule whose status is not 3 is refused and audited under code 26 as Failed with
			// the same reason that is sent to the client.
			if(enableDisableStatus != 3) {
				retVal.put("status", false);
				retVal.put("errorMsg","Backup cannot be triggered. Enable backup and try again.");
				O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupJobDetails.getString("BACKUP_SCHEDULE_NAME")+" ("+organizationName+")", 26, "Failed", new JSONObject().put("Reason","Backup cannot be triggered. Enable backup and try again."));

			}
			else if(backup.lock.isLocked()) {
				// A lock held elsewhere means a run is active; a last-run status of 8 is reported
				// as a repository change instead of a backup.
				retVal.put("status", false);
				String errorMsg = O365BackupUtil.getLastRunStatus(backupId) == 8 ? "Change repository in progress" : "Backup already running";
				retVal.put("errorMsg",errorMsg);
				O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupJobDetails.getString("BACKUP_SCHEDULE_NAME")+" ("+organizationName+")", 26, "Failed", new JSONObject().put("Reason",errorMsg));
			}
			else if(backup.lockCheck()){ 
				// If lockCheck returns false, none of the branches sets a key, so the client
				// receives "{}".
				O365ThreadPool threadPool = O365ThreadPool.getInstance();
				LogWriter.office365.severe("Thread Pool Queue Size "+threadPool.getQueueSize());
				// The audit entry is created as "In Queue" first, and its key goes to the
				// collector and to the failure update below, so later status changes amend this
				// same entry.
				long auditPK = O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupJobDetails.getString("BACKUP_SCHEDULE_NAME")+" ("+organizationName+")", 26, "In Queue"); 
				BackupCollector backupCollector = new BackupCollector(backup, scheduleId, initiator,auditPK);
				// The operation is recorded before the status is set to queued, so a failed
				// recording leaves the status as it was.
				long backupIdentifier = O365BackupUtil.populateBackupOperation(backupId, initiator,6);
				// A return of -1 means the operation row was not recorded; the run is not queued
				// and the audit entry is switched to Failed.
				if(backupIdentifier == -1) {
					retVal.put("status", false);
					retVal.put("errorMsg","Backup could not be queued");
					RMPAuditHandler.updateAuditDetails(auditPK, "Failed", new JSONObject().put("NORMAL", new JSONObject().put("Reason","Backup could not be queued")));
				} else {
					// The last-run status is set to 6, the same code the operation was recorded
					// with, before the collector is handed its identifier and submitted.
					O365BackupUtil.updateLastRunStatus(backupId, 6);
					backupCollector.setBackupIdentifier(backupIdentifier);
					// The task only runs later on a pool thread, so the lock taken by this request
					// thread is still released in the finally block below.
					threadPool.runTask(backupCollector);
					retVal.put("status", true);
				}
			}
			resp.getWriter().print(retVal.toString());
		}catch(Exception ex) {
			LogWriter.office365.severe("Exception in backupNow : "+LogWriter.getStackTrace(ex));
		}
		finally {
			// Only a lock held by this request thread is released, so the refused branches, where
			// another holder owns the lock, leave it untouched.
			if(backup!= null && backup.lock.isHeldByCurrentThread()) {
				backup.lockRelease();
			}
		}
		return null;
	}

	/**
	 * Records a client-reported result under audit code 30; a reason from "errorMsg" is attached
	 * only when "status" is false, so "errorMsg" is required just in that case.
	 */
	public ActionForward addAuditOperation(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long backupId = params.getLong("backupId");
			boolean isSuccessful = params.getBoolean("status");
			String status = isSuccessful ? "Success" : "Failed";
			JSONObject auditParams = isSuccessful ? null : new JSONObject().put("Reason", params.getString("errorMsg"));
			JSONObject backupJobDetails = O365BackupUtil.getBackupJobDetails(backupId);
			String organizationName = TenantConfigurationServer.getAccountDetails(backupJobDetails.getLong("O365_ACCOUNT_ID"), false).getString("O365_ACCOUNT");
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupJobDetails.getString("BACKUP_SCHEDULE_NAME")+" ("+organizationName+")", 30, status, auditParams);
			// The reply is always an empty JSON object; success is signalled only by the absence
			// of an exception.
			resp.getWriter().print("{}");
		}catch(Exception ex) {
			LogWriter.office365.severe("Exception in addAuditOperation : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

}
