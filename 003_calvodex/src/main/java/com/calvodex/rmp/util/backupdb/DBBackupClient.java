/*
 * Struts dispatch action serving JSON endpoints for database backups: saving the schedule, reading
 * its details and the list of backups, starting a backup, and polling whether one runs. Each
 * method writes JSON to the response and returns null, so Struts forwards nowhere. Work is
 * delegated to DBUtil, and exceptions are printed, which can leave the response body empty.
 */
package com.calvodex.rmp.util.backupdb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class DBBackupClient extends DispatchAction
{
	/**
	 * Saves the schedule from the JSON in "req", records an audit entry, then replies with the
	 * current details from DBUtil.
	 */
	public ActionForward configureDBBackup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		LogWriter.virtual.info("API called: DBBackupClient.configureDBBackup()");
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			// The parameter is URL-decoded before parsing; if it is missing, the outer catch runs
			// and nothing is written.
			JSONObject input = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			String auditStatus= null;
			try
			{
				Criteria criteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"),"DB_BACKUP_SCHEDULE_ID",0);
				DataObject dataObject = CommonUtil.getPersistenceLite().get("SystemParams",criteria);
				// No DB_BACKUP_SCHEDULE_ID row means no schedule yet, so one is created; otherwise
				// the existing one is edited.
				if(dataObject.isEmpty()) {
					DBUtil.createDBBackupSchedule(input);
					auditStatus = "Configured";
				} else {
					DBUtil.editDBBackupOperation(input);
					auditStatus = "Modified";
				}
				String technicianName = request.getSession().getAttribute("LOGIN_NAME").toString();
				JSONObject auditParams = null;
				// When disabled, the status becomes Disabled whatever was saved, and the audit
				// params stay null.
				if(input.getBoolean("isEnabled")){
					auditParams = new JSONObject();
					String frequency = input.getString("frequency");
					auditParams.put("Repository", input.getString("selectedRepositoryName"));
					auditParams.put("Frequency", frequency);
					String scheduleString = null;
					// Daily with hours "2" and mins "30" gives "At 2 hrs 30 mins"; Weekly prefixes
					// "On " and the weekday from day, and Monthly prefixes "On " and the date
					// number. Another frequency leaves the schedule null, and org.json's put then
					// stores no Schedule key.
					if(frequency.equalsIgnoreCase("Daily")){
						scheduleString = "At "+input.getString("hours")+" hrs "+input.getString("mins")+" mins";	
					} else if(frequency.equalsIgnoreCase("Weekly")){
						scheduleString = "On "+GeneralUtil.getWeekDay(input.getInt("day"))+" At "+input.getString("hours")+" hrs "+input.getString("mins")+" mins";
					} else if(frequency.equalsIgnoreCase("Monthly")){
						scheduleString = "On "+input.getInt("date")+" At "+input.getString("hours")+" hrs "+input.getString("mins")+" mins";
					}
					auditParams.put("Schedule", scheduleString);
				} else {
					auditStatus = "Disabled";
				}
				RMPAuditHandler.prepareSettingsAuditObject(technicianName, 48, "RecoveryManager Plus", auditStatus, auditParams);
			}
			catch(Exception e) 
			{e.printStackTrace();}
			// This is outside the inner try, so the details are sent even if saving or auditing
			// failed.
			resp.getWriter().print(DBUtil.getDBBackupDetails().toString());
		}
		catch(Exception e){e.printStackTrace();}
		return null;
	}

	public ActionForward getDBBackupDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		LogWriter.virtual.info("API called: DBBackupClient.getDBBackupDetails()");
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(DBUtil.getDBBackupDetails().toString());
		}
		catch(Exception e){e.printStackTrace();}
		return null;
	}

	public ActionForward getDatabaseBackups(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		LogWriter.virtual.info("API called: DBBackupClient.getDBBackupDetails()");
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().print(DBUtil.getDatabaseBackups().toString());
		}
		catch(Exception e){e.printStackTrace();}
		return null;
	}

	public ActionForward backupNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		LogWriter.virtual.info("API called: DBBackupClient.getDBBackupDetails()");
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retObj = new JSONObject();

			// The reply is an empty object when a backup was started, or ERROR_OCCURRED true when
			// one is already running.
			if(DBUtil.isBackupRunning())
			{
				retObj.put("ERROR_OCCURRED", true);
			}
			else
				new Thread(DBUtil::executeDBBackupOperation).start();

			resp.getWriter().print(retObj.toString());

		}
		catch(Exception e){e.printStackTrace();}
		return null;
	}

	public ActionForward isBackupRunning(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp)
	{
		LogWriter.virtual.info("API called: DBBackupClient.getDBBackupDetails()");
		try
		{
			resp.setContentType("application/json;charset=utf-8");
			// The reply has the form {"RESULT": true} or {"RESULT": false}.
			resp.getWriter().print(new JSONObject().put("RESULT", DBUtil.isBackupRunning()).toString());
		}
		catch(Exception e){e.printStackTrace();}
		return null;
	}
}
