/*
 * Struts dispatch handlers that read a URL-encoded JSON object from the req parameter, call
 * VirtualBackupServerUtil and the scheduling classes, and print a JSON reply to the response.
 * Every handler returns null, so Struts forwards nowhere and the printed JSON is the whole reply.
 * A null result from a server-side lookup is turned into the DB_READ_FAILED errorCode and errorMsg
 * pair. Exceptions are only logged, so a failing request may get an empty body. backupNow works
 * with the lock on each Backup object and the shared VirtualThreadPool, and caps how many backups
 * and restores can run together.
 */
package com.calvodex.rmp.virtual.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.virtual.VirtualThreadPool;
import com.calvodex.rmp.virtual.flowhandler.schedule.Backup;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.virtual.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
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
 * Action class for serving the backup actions for VM
 */
public class VirtualBackupClientUtil extends DispatchAction{

	/**
	 * Returns the number of active backups
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward getActiveBackupCount(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp) {

		try{
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject backupCount = VirtualBackupServerUtil.getActiveBackups();
			// The count key holds the whole JSONObject from getActiveBackups rather than a number;
			// backupNow reads its active field, so the reply nests it, e.g.
			// {"count":{"active":2,...}}.
			retval.put("count", backupCount);
			resp.getWriter().print(retval.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Returns the last backup identifier for the given backup
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward getLastBackupIdentifier(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp)
	{
		try{
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			// The req parameter is URL-decoded as UTF-8 and then parsed as JSON; a missing
			// parameter or malformed JSON throws, the catch logs it, and nothing is printed.
			JSONObject inputJSONObject=new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			// backupid goes through toString and parseLong, so it may arrive as a JSON number or a
			// numeric string, e.g. 42 and "42" both give 42L.
			Long backupIdentifier = VirtualBackupServerUtil.getLastBackupIdentifier(Long.parseLong(inputJSONObject.get("backupid").toString())); //Get the last backup identifier
			// org.json drops a key whose value is null, so when no identifier is found the reply
			// is just {}.
			retval.put("backupidentifier", backupIdentifier);
			resp.getWriter().print(retval.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Returns the backup history for the given backup
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward getBackupHistory(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp){

		try{
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject=new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));

			//Mandatory Parameter
			Criteria crit = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), inputJSONObject.getLong("backupid"), 0); //criteria for backupid (0 = equal)
			JSONArray scheduleHistoryArray = VirtualBackupServerUtil.getBackupScheduleHistory(crit); //Get the Backup history by applying the above criteria
			// Only null means the read failed; an empty array is a valid reply for a backup with
			// no history.
			if(scheduleHistoryArray==null){
				retval.put("errorCode",ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg",ErrorCode.DB_READ_FAILED.getMsg());
			}else{
				retval.put("schedulehistory",scheduleHistoryArray);
			}	
			resp.getWriter().print(retval.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Returns the backup steps for the given backup identifier in the step view format
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward getthenewbackupsteps(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp){

		try{
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			
			//Reading input parameters
			JSONObject inputJSONObject=new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			JSONArray stepHistoryArray = VirtualBackupServerUtil.getBackupScheduleSteps(Long.parseLong(inputJSONObject.get("backupidentifier").toString())); //Get the backup step history for the given backup identifier
			if(stepHistoryArray==null){
				retval.put("errorCode",ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg",ErrorCode.DB_READ_FAILED.getMsg());
			}else{
				// hasExpansion, title, subtitle, data, status , progress
				JSONArray newStepsArray = new JSONArray();
				// Each raw step row is reshaped into the fields the step view expects; the rows
				// keep their original order.
				for(int i = 0; i < stepHistoryArray.length(); i++){
					JSONObject temp = stepHistoryArray.getJSONObject(i);

					JSONObject real = new JSONObject();
					real.put("title", temp.getString("backupstep"));
					real.put("subtitle", temp.get("timestamp"));
					real.put("status", temp.get("status"));
					JSONArray reportArray = new JSONArray();

					// Statuses -1 and 1 take the duration branch, while any other status, e.g. 0
					// or 2, becomes an expandable step with a Reason panel and blank progress
					// text. Those rows must carry message, and -1/1 rows must carry
					// backupstepduration; a missing key throws JSONException and the whole reply
					// is lost.
					if(temp.getInt("status") != -1 && temp.getInt("status") != 1){
						real.put("progresstext", " ");
						real.put("hasExpansion",true);
						JSONObject tempObject = new JSONObject();
						tempObject.put("title","Reason");
						tempObject.put("data",temp.get("message").toString());
						reportArray.put(tempObject);
					}else{
						// The step duration from the row is turned into display text by
						// RevertUtil.formatTimeUnit.
						real.put("progresstext", RevertUtil.formatTimeUnit(temp.getLong("backupstepduration")));
						real.put("hasExpansion", false);
					}

					real.put("progress", temp.get("progress"));
					real.put("determinate", temp.get("determinate")); //status of progress bar
					real.put("reportdata", reportArray); //for expansion panel
					// closed is set to true for every step, whatever its status.
					real.put("closed",true);
					newStepsArray.put(real);
				}
				retval.put("backupsteps",newStepsArray);
			}
			resp.getWriter().print(retval.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Returns the backup step history for the given backup identifier
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward getBackupSteps(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp)
	{
		try{
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject=new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			// Same lookup as getthenewbackupsteps, but the raw rows are returned unchanged under
			// backupsteps.
			JSONArray stepHistoryArray = VirtualBackupServerUtil.getBackupScheduleSteps(Long.parseLong(inputJSONObject.get("backupidentifier").toString())); //Get the backup step history for the given backup identifier
			if(stepHistoryArray==null){
				retval.put("errorCode",ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg",ErrorCode.DB_READ_FAILED.getMsg());
			}else{
				retval.put("backupsteps",stepHistoryArray);
			}	
			resp.getWriter().print(retval.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Returns details of the backup schedule for the given schedule id
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward getEachSchedule(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp)
	{
		try{
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject=new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			// Only the first entry of schedules is used below, so extra ids in scheduleids are
			// ignored, and an empty schedules array throws JSONException.
			JSONObject scheduleDetails= VirtualBackupServerUtil.getBackupDetails(inputJSONObject.getJSONArray("scheduleids"), 1 , 1, null);
			if(scheduleDetails==null){
				retval.put("errorCode",ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg",ErrorCode.DB_READ_FAILED.getMsg());
			}else{
				JSONObject schedule=scheduleDetails.getJSONArray("schedules").getJSONObject(0);
				// backupid is parsed as an int here, so a value above Integer.MAX_VALUE throws
				// NumberFormatException and the request prints nothing.
				JSONArray vmArray=VirtualBackupServerUtil.getScheduledVMs(Integer.parseInt(schedule.get("backupid").toString()));
				if(vmArray==null){
					retval.put("errorCode",ErrorCode.DB_READ_FAILED.getId());
					retval.put("errorMsg",ErrorCode.DB_READ_FAILED.getMsg());
				}else{
					// The VM list is attached to the schedule object before that object is placed
					// in the reply, so it appears as schedule.vms.
					schedule.put("vms", vmArray);
					retval.put("schedule", schedule);
				}
			}
			resp.getWriter().print(retval.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Backup the VMs of the given backup on demand
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward backupNow(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp)
	{
		LogWriter.virtual.info("API called: VirtualBackupClientUtil.backupNow()");
		// getSession creates a session when none exists, so initiator can be null; it is logged
		// and handed to the collector as is.
		HttpSession session = request.getSession();
		String initiator = (String)session.getAttribute("LOGIN_NAME");
		LogWriter.virtual.info("Initiator Name: "+initiator);
		Backup backup = null;
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retval = new JSONObject();
			JSONObject inputJSONObject=new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			backup=BackupCollectionManager.getCollectionManager().getBackupObject(Long.parseLong(inputJSONObject.get("backupid").toString()));
			// A backup whose lock is already held is rejected at once with BACKUP_ALREADY_RUNNING,
			// without waiting. If lockCheck returns false, retval stays empty and {} is printed.
			if(backup.lock.isLocked()){
				retval.put("errorCode",ErrorCode.BACKUP_ALREADY_RUNNING.getId());
				retval.put("errorMsg",ErrorCode.BACKUP_ALREADY_RUNNING.getMsg());
			}else if(backup.lockCheck()){ 
				VirtualThreadPool threadPool=VirtualThreadPool.getInstance();
				LogWriter.virtual.severe("Thread Pool Queue Size " + threadPool.getQueueSize());
				// Active backups and restores share one limit. With 3 backups and 1 restore the
				// sum is 4, so the task starts; at 5 or more, PROCESS_LIMIT_REACHED is returned
				// instead.
				int activeTasksCount = VirtualBackupServerUtil.getActiveBackups().getInt("active") + VirtualRestoreServerUtil.getActiveRestores().getInt("active");
				LogWriter.virtual.info("Inside : backupNow() activeTasksCount "+activeTasksCount);
				if(activeTasksCount<5){ //at most 5 backup and restore tasks at a time
					// The schedule id is looked up again from backupid. If getScheduleId returns
					// null, this throws, the catch logs it, and the collector is not submitted.
					BackupCollector backupCollector=new BackupCollector(backup,Long.parseLong(VirtualBackupServerUtil.getScheduleId(Long.parseLong(inputJSONObject.get("backupid").toString())).get("scheduleid").toString()));
					backupCollector.initiator = initiator;
					// The handler does not wait for the backup to finish; a successful submission
					// replies with {}.
					threadPool.runTask(backupCollector); 
				}else{
					retval.put("errorCode",ErrorCode.PROCESS_LIMIT_REACHED.getId());
					retval.put("errorMsg",ErrorCode.PROCESS_LIMIT_REACHED.getMsg());
				}
			}
			resp.getWriter().print(retval.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}finally{
			// Only a lock taken by this request thread through lockCheck is released. The
			// isHeldByCurrentThread check stops a rejected request from releasing a lock owned by
			// another thread, and the release runs even when an exception was thrown.
			if((backup!=null)&& backup.lock.isHeldByCurrentThread()){
				backup.lockRelease();
			}
		}
		return null;
	}

	/**
	 * Enable or disable backup
	 * @param mapping
	 * @param form
	 * @param request
	 * @param resp
	 * @return
	 */
	public ActionForward enableDisableBackup(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp){
		LogWriter.virtual.info("API called: VirtualBackupClientUtil.enableDisableBackup()");
		try{
			JSONObject retval = new JSONObject();
			resp.setContentType("application/json;charset=utf-8");
			JSONObject inputJSONObject=new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			// operationtype is compared case-insensitively with "disable"; any other value,
			// including "enable" or a misspelling, enables the schedules.
			String operationtype = inputJSONObject.get("operationtype").toString();//Operation type whether the backup to be enabled or disabled(MANDATORY)
			JSONObject scheduleIdDetails = VirtualBackupServerUtil.getScheduleId(Long.parseLong(inputJSONObject.get("backupid").toString())); //Get the schedule details of the backup for the given backup id
			if(scheduleIdDetails!=null){
				// The casts expect getScheduleId to store scheduleid and the other ids as Long and
				// fbOn and healthCheckOn as Boolean. Any other type throws ClassCastException, and
				// a missing key throws JSONException.
				long scheduleId = (Long) scheduleIdDetails.get("scheduleid");
				boolean fbOn = (Boolean) scheduleIdDetails.get("fbOn");
				if(operationtype.equalsIgnoreCase("disable")){
					VMBackupScheduler.disableSchedule(scheduleId);
				}else{
					VMBackupScheduler.enableSchedule(scheduleId);
				}
				// The fbscheduleid and hcscheduleid schedules follow the main schedule's new
				// state. They are switched after it, so a failure here leaves the main schedule
				// already changed.
				if(fbOn){
					long fbScheduleId = (Long) scheduleIdDetails.get("fbscheduleid");
					if(operationtype.equalsIgnoreCase("disable")){
						VMBackupScheduler.disableSchedule(fbScheduleId);
					}else{
						VMBackupScheduler.enableSchedule(fbScheduleId);
					}
				}
				if((Boolean) scheduleIdDetails.get("healthCheckOn")){
					long hcScheduleId = (Long) scheduleIdDetails.get("hcscheduleid");
					if(operationtype.equalsIgnoreCase("disable")){
						VMBackupScheduler.disableSchedule(hcScheduleId);
					}else{
						VMBackupScheduler.enableSchedule(hcScheduleId);
					}
				}
				// The reply echoes the schedule details that were read before the switch, not a
				// re-read state.
				retval.put("scheduledetails", scheduleIdDetails);
			}else{
				retval.put("errorCode",ErrorCode.DB_READ_FAILED.getId());
				retval.put("errorMsg",ErrorCode.DB_READ_FAILED.getMsg());
			}	
			resp.getWriter().print(retval.toString());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	
	/**
	 * Prints the result of getLast24HoursStats directly, with no wrapping, null check or
	 * errorCode; a null result prints the text null.
	 */
	public ActionForward getBackupDetailsForLast24Hours(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse resp){

		try{
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(VirtualBackupServerUtil.getLast24HoursStats());
		}catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
}
