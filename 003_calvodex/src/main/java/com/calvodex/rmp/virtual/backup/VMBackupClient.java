/*
 * Struts dispatch actions for virtual-machine backup schedules. Each method decodes the
 * URL-encoded JSON in the "req" parameter, hands it to a server helper, prints the JSON result to
 * the response and returns null, so no forward happens. createSchedule and updateSchedule reject
 * invalid schedule names, then route to HVBackupServer or VMBackupServer depending on isHyperV. A
 * quick backup is started on the shared thread pool only when fewer than five backups and restores
 * are active. Exceptions are logged; apart from createSchedule's fallback, nothing is printed
 * after a failure.
 */
package com.calvodex.rmp.virtual.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.VirtualThreadPool;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.virtual.flowhandler.schedule.Backup;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;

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
 * This class handles all the incoming Schedule Backup requests from client side
 */

public class VMBackupClient extends DispatchAction {

	/**
	 * Reads scheduledetails with schedulename and vmids; isquickbackup is optional.
	 */
	public ActionForward createSchedule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMBackupClient.createSchedule()");
		JSONObject retval = new JSONObject();
		try {
			HttpSession session = request.getSession();
			// The session's LOGIN_NAME becomes the initiator of any quick backup started below.
			String initiator = (String) session.getAttribute("LOGIN_NAME");
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(
					request.getParameter("req"), "UTF-8"));
			// An invalid name prints the error at once and returns, so nothing is created.
			if (!VirtualMachineUtil.checkName(inputJSONObject
					.getJSONObject("scheduledetails").get("schedulename")
					.toString())) {
				retval.put("errorCode",
						ErrorCode.BACKUP_NAME_CONTAINS_SPECIAL_CHARECTERS
								.getId());
				retval.put("errorMsg",
						ErrorCode.BACKUP_NAME_CONTAINS_SPECIAL_CHARECTERS
								.getMsg());
				resp.getWriter().print(retval.toString());
				return null;
			}
			// A schedule of Hyper-V virtual machines is made by HVBackupServer.
			retval = VirtualConfigurationServerUtil.isHyperV(inputJSONObject.getJSONObject("scheduledetails").getJSONArray("vmids"))
					? HVBackupServer.createBackupSchedule(inputJSONObject.getJSONObject("scheduledetails"))
					: VMBackupServer.createBackupSchedule(inputJSONObject
					.getJSONObject("scheduledetails"));
			// A quick backup runs only when the key exists and parses as true. parseBoolean
			// ignores case, so "TRUE" also counts.
			if (inputJSONObject.getJSONObject("scheduledetails").has(
					"isquickbackup")
					&& Boolean.parseBoolean(inputJSONObject
							.getJSONObject("scheduledetails")
							.get("isquickbackup").toString())) {
				// Without "status" the server's result is printed unchanged and nothing is
				// started. With it, "backupid" is expected to be present.
				if (retval.has("status")) {
					Backup backup = BackupCollectionManager
							.getCollectionManager().getBackupObject(
									Long.parseLong(retval.get("backupid")
											.toString()));
					VirtualThreadPool threadPool = VirtualThreadPool
							.getInstance();
					LogWriter.virtual.severe("Thread Pool Queue Size "
							+ threadPool.getQueueSize());
					// The lock on the class makes the active count check and the task submission
					// happen one at a time across concurrent createSchedule calls.
					synchronized (VMBackupClient.class) {
					// For example, 3 active backups plus 2 active restores gives 5, which is not
					// below 5. The error is added next to the existing status, and the schedule
					// stays created without a running backup.
					if (VirtualBackupServerUtil.getActiveBackups().getInt(
							"active")
							+ VirtualRestoreServerUtil.getActiveRestores()
									.getInt("active") < 5) {
						// The schedule id is looked up from the new backupid and given to the
						// collector with the Backup object.
						BackupCollector backupCollector = new BackupCollector(
								backup, Long
										.parseLong(VirtualBackupServerUtil
												.getScheduleId(
														Long.parseLong(retval
																.get("backupid")
																.toString()))
												.get("scheduleid").toString()));
						backupCollector.initiator = initiator;
						threadPool.runTask(backupCollector);
					} else {
						retval.put("errorCode",
								ErrorCode.PROCESS_LIMIT_REACHED.getId());
						retval.put("errorMsg",
								ErrorCode.PROCESS_LIMIT_REACHED.getMsg());
					}
					}
				}
			}
			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			// When the exception happens after the helper filled retval, that partial result is
			// still printed, so the client learns about a schedule that was already created.
			if (retval != null && retval.length() > 0) {
				try {
					resp.getWriter().print(retval.toString());
				} catch (Exception ex) {
					LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same name check and Hyper-V routing as createSchedule, but the error JSON is
	 * printed at the end with the normal result. On an exception the response stays empty.
	 */
	public ActionForward updateSchedule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMBackupClient.updateSchedule()");
		try {
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(
					request.getParameter("req"), "UTF-8"));
			if (!VirtualMachineUtil.checkName(inputJSONObject
					.getJSONObject("scheduledetails").get("schedulename")
					.toString())) {
				retval.put("errorCode",
						ErrorCode.BACKUP_NAME_CONTAINS_SPECIAL_CHARECTERS
								.getId());
				retval.put("errorMsg",
						ErrorCode.BACKUP_NAME_CONTAINS_SPECIAL_CHARECTERS
								.getMsg());
			} else
				retval = VirtualConfigurationServerUtil.isHyperV(inputJSONObject.getJSONObject("scheduledetails").getJSONArray("vmids"))
						? HVBackupServer.editBackupSchedule(inputJSONObject.getJSONObject("scheduledetails"))
						: VMBackupServer.editBackupSchedule(inputJSONObject
						.getJSONObject("scheduledetails"));

			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

		return null;
	}

	public ActionForward deleteBackup(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse resp) {
		LogWriter.virtual.info("API called: VMBackupClient.deleteBackup()");
		try {
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(
					request.getParameter("req"), "UTF-8"));
			// Deletion is not routed by isHyperV; VMBackupServer handles every backup id.
			// "deletefiles" is parsed as a boolean, and any value other than "true" in any case
			// gives false.
			retval = VMBackupServer.deleteBackupSchedule(Long
					.parseLong(inputJSONObject.get("backupid").toString()),
					Boolean.parseBoolean(inputJSONObject.get("deletefiles")
							.toString()));
			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

		return null;
	}

	/**
	 * Expects scheduleids, limit and rangestart. The numbers are parsed with Integer.parseInt, so
	 * a non-numeric value throws and nothing is printed.
	 */
	public ActionForward getSchedules(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse resp) {

		try {
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(
					request.getParameter("req"), "UTF-8"));
			// Restricts the lookup to rows of RMPVirtualBackupSchedule by VIRTUAL_ENVIRONMENT with
			// value 1.
			Criteria virtualCriteria = new Criteria(Column.getColumn(
					"RMPVirtualBackupSchedule", "VIRTUAL_ENVIRONMENT"),
					Integer.valueOf(1), 0);
			JSONObject scheduleDetails = VirtualBackupServerUtil
					.getBackupDetails(
							inputJSONObject.getJSONArray("scheduleids"),
							Integer.parseInt(inputJSONObject.get("limit")
									.toString()), Integer
									.parseInt(inputJSONObject
											.get("rangestart").toString()),
							virtualCriteria);
			// A null result from the helper is reported as DB_READ_FAILED instead of an empty
			// list.
			if (scheduleDetails == null) {
				retval.put("errorCode", ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());
			} else {
				retval.put("scheduledetails", scheduleDetails);
			}
			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public ActionForward populateStorageDropdown(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse resp) {

		try {
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(
					request.getParameter("req"), "UTF-8"));
			// Lists the repositories for the given repositoryids; the null second argument adds no
			// extra filter here.
			JSONArray repList = VirtualBackupServerUtil.getRepository(
					inputJSONObject.getJSONArray("repositoryids"), null);
			if (repList == null) {
				retval.put("errorCode", ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());
			} else {
				retval.put("repository", repList);
			}
			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public ActionForward populateStorageDropdownForProxy(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse resp) {

		try {
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(
					request.getParameter("req"), "UTF-8"));
			// Same as populateStorageDropdown, but the repositories come from
			// getRepositoryForProxy; a null list is again DB_READ_FAILED.
			JSONArray repList = VirtualBackupServerUtil
					.getRepositoryForProxy(inputJSONObject
							.getJSONArray("repositoryids"), (Criteria) null);
			if (repList == null) {
				retval.put("errorCode", ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg", ErrorCode.DB_READ_FAILED.getMsg());
			} else {
				retval.put("repository", repList);
			}
			resp.getWriter().print(retval.toString());
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

}
