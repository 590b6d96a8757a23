/*
 * Counts how web-client REST requests use reports, management tasks, audit and alert profiles,
 * delegation and monitoring, and builds usage summaries from those counts. One lazily built
 * instance loads id-to-name lookup maps and the current tracking tables into cached DataObjects
 * when it is created. trackUsage picks a category from the request path and finds or creates that
 * category's tracking row by name. It then raises a counter chosen by the operation parameter. A
 * new row is written at once; a change to an existing row is counted in noOfClicks and written
 * with the rest once enough changes pile up. The get...Usage methods read the cached DataObjects
 * or query tables directly, while the static rumAudit and logsUpload do not touch the cached
 * state.
 */
package com.calvodex.o365.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTRoleHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class METrackHandler
{
	private static Logger out = Logger.getLogger("O365Logger");
	/**
	 * volatile is needed so that the double-checked locking in getInstance publishes a fully built
	 * instance to threads that skip the lock.
	 */
	private static volatile METrackHandler handler = null;
	/**
	 * Operation names that trackUsage will count. The list is static and is filled inside
	 * getInstance after the constructor runs, so the constructor must not read it.
	 */
	private static ArrayList allowedReportOperations = null;
	/**
	 * Report ids, as strings, whose IS_SAVED_REPORT column is true; used to refresh the saved flag
	 * on tracking rows.
	 */
	private ArrayList savedReports = null;
	/**
	 * Report id (string) to report name. It stays null if O365Reports held no rows when last
	 * loaded.
	 */
	private JSONObject reportsIdVsName = null; 
	/**
	 * Task id (string) to task name, built from O365MgmtTasks; null while that table is empty.
	 */
	private JSONObject taskIdVsName = null; 
	/**
	 * Report profile id (string) to the name of its O365ProfileDetails profile; several ids can
	 * map to the same name.
	 */
	private JSONObject profileVsName = null;
	/**
	 * Monitor report profile id (string) to profile name.
	 */
	private JSONObject monitorVsName = null;
	/**
	 * Cached copy of O365ReportsTracking. Counters are changed here first and reach the table only
	 * through a persistence update.
	 */
	private DataObject trackingReportsDO = null;
	private DataObject trackingTasksDO = null;
	private DataObject trackingAuditDO = null;
	private DataObject trackingMonitorDO = null;
	private DataObject trackingDelegationDO = null;
	/**
	 * Cached copy of the task-to-report link table, keyed by the pair of task name and report
	 * name.
	 */
	private DataObject trackingReportsToTasksDO = null;
	// Updates held in memory since the last write; persisted once this passes a threshold
	private int noOfClicks = 0;

	/**
	 * The loaders other than getReportsToManagementTrackingRow catch and print their own
	 * exceptions. A failed table load therefore leaves that field null and does not stop
	 * construction.
	 */
	private METrackHandler()
	{
		getReportDetails();
		getTrackingReportsDO();
		getTaskDetails();
		getTrackingTaskDO();
		getProfileDetails();
		getTrackingAuditDO();
		getTrackingDelegationDO();
		getTrackingMonitorDO();
		getMonitorDetails();
		getReportsToManagementTrackingRow();
	}
	public static METrackHandler getInstance()
	{
		// The first check avoids taking the lock once the instance exists. The second check inside
		// the lock stops two racing threads from both building it.
		if(handler == null)
		{
			synchronized(METrackHandler.class)
			{
				if(handler != null)
				{
					return handler;
				}
				// The handler is assigned only after the instance is built and the operation list
				// is filled. Callers that see a non-null handler therefore also see the list.
				METrackHandler instance = new METrackHandler();
				allowedReportOperations = new ArrayList(); 
				allowedReportOperations.add("getReportData");
				allowedReportOperations.add("generateReport");
				allowedReportOperations.add("startTask");
				allowedReportOperations.add("uploadCSV");
				allowedReportOperations.add("getTaskDetails");
				allowedReportOperations.add("getAuditData");
				allowedReportOperations.add("getAlertData");
				allowedReportOperations.add("getAlertData");
				allowedReportOperations.add("addReportProfile");
				allowedReportOperations.add("createNewView");
				allowedReportOperations.add("getHDDAudit");
				allowedReportOperations.add("getDetailedView");
				allowedReportOperations.add("getMonitorData");
				allowedReportOperations.add("getAllServiceHealth");
				allowedReportOperations.add("getMonitorOverviewData");
				allowedReportOperations.add("exportMonitor");
				handler = instance;
			}
		}
		return handler;
	}

	/**
	 * Replaces the cached DataObject with the whole table (null criteria). It is called after
	 * inserts so that a new row is found on the next request.
	 */
	private void getTrackingReportsDO()
	{
		try 
		{
			this.trackingReportsDO = CommonUtil.getPersistence().get("O365ReportsTracking", (Criteria)null);			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the id-to-name map and the saved-report list from scratch. When O365Reports is
	 * empty, the previous maps are kept, and they stay null on the first load.
	 */
	private void getReportDetails()
	{
		try 
		{
			DataObject dObj = CommonUtil.getPersistence().get("O365Reports", (Criteria)null);
			if(!dObj.isEmpty())
			{
				this.reportsIdVsName = new JSONObject();
				this.savedReports = new ArrayList();
				Iterator it = dObj.getRows("O365Reports");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					Long reportId = (Long) row.get("REPORT_ID");
					String reportName = (String) row.get("REPORT_NAME");
					this.reportsIdVsName.put(reportId.toString(), reportName);
					// The flag is unboxed, so a null value throws. The catch below then ends the
					// load with the maps only partly filled.
					if((Boolean)row.get("IS_SAVED_REPORT"))
					{
						this.savedReports.add(reportId.toString());
					}
				}
			}

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}

	private void getTrackingTaskDO() 
	{
		try
		{
			this.trackingTasksDO = CommonUtil.getPersistence().get("O365ManagementTracking", (Criteria)null);			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads the link table that updateRTMInfoRow changes and that getReportsToManagementUsage
	 * reads.
	 */
	private void getReportsToManagementTrackingRow()
	{
		this.trackingReportsToTasksDO = DBUtil.getAllRowsAsDo("O365ReportsToManagementTracking");
	}
	
	private void getTrackingAuditDO() 
	{
		try
		{
			this.trackingAuditDO = CommonUtil.getPersistence().get("O365AuditTracking", (Criteria)null);			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	private void getTrackingDelegationDO() 
	{
		try
		{
			this.trackingDelegationDO = CommonUtil.getPersistence().get("O365DelegationTracking", (Criteria)null);			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	private void getTrackingMonitorDO() 
	{
		try
		{
			this.trackingMonitorDO = CommonUtil.getPersistence().get("O365MonitorTracking", (Criteria)null);			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	private void getTaskDetails()
	{
		try 
		{
			DataObject dObj = CommonUtil.getPersistence().get("O365MgmtTasks", (Criteria)null);
			if(!dObj.isEmpty())
			{
				this.taskIdVsName = new JSONObject();
				Iterator it = dObj.getRows("O365MgmtTasks");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					Long taskId = (Long) row.get("TASK_ID");
					String taskName = (String) row.get("TASK_NAME");
					this.taskIdVsName.put(taskId.toString(), taskName);
				}
			}

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}

	/**
	 * Loads both profile tables into one DataObject. For each report profile, the name is found by
	 * matching PROFILE_ID in the details rows.
	 */
	private void getProfileDetails()
	{
		try 
		{
			List tables = new ArrayList();
			tables.add("O365ProfileDetails");
			tables.add("O365ReportProfiles");
			DataObject dObj = CommonUtil.getPersistence().get(tables, (Criteria)null);
			if(!dObj.isEmpty())
			{
				this.profileVsName = new JSONObject();
				Iterator it = dObj.getRows("O365ReportProfiles");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					Long reportProfileId = (Long) row.get("REPORT_PROFILE_ID");
					// If no details row has that PROFILE_ID, r is null and r.get throws. The catch
					// then stops the loop with the map partly built.
					Row r = dObj.getRow("O365ProfileDetails", new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_ID"),row.get("PROFILE_ID"), QueryConstants.EQUAL));
					String auditName = (String) r.get("PROFILE_NAME");
					this.profileVsName.put(reportProfileId.toString(), auditName);
				}
			}

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Maps monitor profile ids to names. trackUsage calls this again when it meets an id it does
	 * not know.
	 */
	private void getMonitorDetails()
	{
		try
		{
			DataObject dObj = CommonUtil.getPersistence().get("O365MonitorReportProfiles", (Criteria)null);
			if(!dObj.isEmpty())
			{
				this.monitorVsName = new JSONObject();
				Iterator it = dObj.getRows("O365MonitorReportProfiles");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					Long reportProfileId = (Long) row.get("MONITOR_REPORT_PROFILE_ID");
					String profileName = (String) row.get("REPORT_PROFILE_NAME");
					this.monitorVsName.put(reportProfileId.toString(), profileName);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * synchronized, so only one thread at a time changes the cached DataObjects and noOfClicks.
	 * Any exception, such as a missing parameter or an unknown id, is printed and the request is
	 * not counted.
	 */
	public synchronized void trackUsage(ServletRequest servletRequest)
	{
		try
		{
			// A request that is not HTTP fails this cast and ends up in the catch at the end.
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			String requestedURL = request.getRequestURI();
			String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
			// Strips the context path so the prefix tests below match wherever the app is
			// deployed; for example, "/ctx/RestAPI/WC/Reports" with context "/ctx" becomes
			// "/RestAPI/WC/Reports".
			requestedURL = requestedURL.replace(contextPath,""); 
			// A missing query string gives "?null". Only the prefix is tested, so this does not
			// change which branch runs.
			requestedURL = requestedURL + "?" + request.getQueryString();
			String operation = request.getParameter("operation");
			if(requestedURL.startsWith("/RestAPI/WC/Reports"))
			{
				String reportId = request.getParameter("REPORT_ID");
				// Only requests naming a known report with an allowed operation are counted. Any
				// other request only reaches the threshold check below.
				if(reportId!=null && operation != null && allowedReportOperations.contains(operation) && this.reportsIdVsName.has(reportId))
				{
					String reportName = this.reportsIdVsName.getString(reportId);
					Criteria crit = new Criteria(Column.getColumn("O365ReportsTracking","REPORT_NAME"),reportName, QueryConstants.EQUAL);
					// Tracking rows are matched by report name, not id, so a report keeps its
					// counts only while its name stays the same.
					Row row = this.trackingReportsDO != null ? this.trackingReportsDO.getRow("O365ReportsTracking",crit) : null;
					if(row != null)
					{
						Long accessCount = (Long) row.get("ACCESS_COUNT");
						Long generationCount = (Long) row.get("GENERATION_COUNT");
						// The saved flag is copied onto the row on every counted call, so it
						// follows the current state of O365Reports.
						row.set("IS_SAVED_REPORT",(this.savedReports.contains(reportId)));
						// generateReport raises GENERATION_COUNT, and any other operation raises
						// ACCESS_COUNT only when INIT_CALL is "true". Other allowed operations
						// just refresh the saved flag but still count toward noOfClicks.
						if(operation.equalsIgnoreCase("generateReport"))
						{
							row.set("GENERATION_COUNT", (generationCount +1));
						}
						else if(request.getParameter("INIT_CALL")!=null && Boolean.parseBoolean(request.getParameter("INIT_CALL")))
						{
							row.set("ACCESS_COUNT",(accessCount+1));
						}
						// The change stays in the cached DataObject until the threshold write
						// below.
						this.trackingReportsDO.updateRow(row);
						noOfClicks = noOfClicks+1;
					}
					else
					{
						// A new row starts at 1 for the counter the operation selects. Other
						// counters are left unset.
						row = new Row("O365ReportsTracking");
						row.set("REPORT_NAME",reportName);
						row.set("IS_SAVED_REPORT",(this.savedReports.contains(reportId)));
						if(operation.equalsIgnoreCase("generateReport"))
						{
							row.set("GENERATION_COUNT", 1);
						}
						else if(request.getParameter("INIT_CALL")!=null && Boolean.parseBoolean(request.getParameter("INIT_CALL")))
						{
							row.set("ACCESS_COUNT",1);
						}
						// The new row goes through a separate DataObject, so it is inserted right
						// away and does not wait for the threshold.
						DataObject dObj = CommonUtil.getPersistence().constructDataObject();
						dObj.addRow(row);
						CommonUtil.getPersistence().add(dObj);
						// Pending changes in the cached copy are written at the same time, which
						// is why the shared counter is reset.
						if(this.trackingReportsDO != null)
						{
							CommonUtil.getPersistence().update(trackingReportsDO);
							noOfClicks = 0;
						}
						// Without this reload the cached copy would not contain the new row, and
						// the next request for the same report would insert it again.
						getTrackingReportsDO();

					}
				}
				// Writes once 10 changes are pending; for example, the tenth update of existing
				// rows triggers the write. Report details are reloaded as well so that new reports
				// and changed saved flags are picked up.
				if(noOfClicks >= 10)	
				{
					CommonUtil.getPersistence().update(trackingReportsDO);
					getReportDetails();
					noOfClicks = 0;
				}
			}
			else if(requestedURL.startsWith("/RestAPI/WC/Mgmt") ||requestedURL.startsWith("/RestAPI/WC/Mgmt/Reports"))
			{
				String taskId = request.getParameter("TASK_ID");
				// Requests are counted only when TASK_ID names a known task and the operation is
				// allowed.
				if(taskId!=null && operation != null && allowedReportOperations.contains(operation) && this.taskIdVsName.has(taskId))
				{
					// A getReportData call with RTM_INIT_CALL="true" counts an access on the
					// task-to-report link row only. The task's own row is not changed.
					if(operation.equalsIgnoreCase("getReportData") && "true".equalsIgnoreCase(request.getParameter("RTM_INIT_CALL")))
					{
						updateRTMInfoRow(request, new Function<Row,Row>()
								{
									public Row apply(Row row)
									{
										row.set("ACCESS_COUNT", (Long)row.get("ACCESS_COUNT") + 1);
										return row;
									}
								});
					}
					else
					{
						// Any other operation updates the task's row, matched by task name.
						String taskName = this.taskIdVsName.getString(taskId);
						Criteria crit = new Criteria(Column.getColumn("O365ManagementTracking","MGMT_NAME"),taskName, QueryConstants.EQUAL);
						Row row = this.trackingTasksDO != null ? this.trackingTasksDO.getRow("O365ManagementTracking",crit) : null;
						if(row != null)
						{
							Long accessCount = (Long) row.get("ACCESS_COUNT");
							Long uploadCount = (Long) row.get("IMPORT_COUNT");
							Long executionCount = (Long) row.get("EXECUTED_COUNT");
							Long reportSearchCount = (Long) row.get("SEARCH_COUNT");
							// startTask raises EXECUTED_COUNT. If RTM_REPORT_ID names a known
							// report, the link row for that task and report is raised as well.
							if(operation.equalsIgnoreCase("startTask"))
							{
								row.set("EXECUTED_COUNT", executionCount +1);
								
								if(StringUtils.isNotBlank(request.getParameter("RTM_REPORT_ID")) && this.reportsIdVsName.has(request.getParameter("RTM_REPORT_ID")))
								{
									updateRTMInfoRow(request, new Function<Row,Row>()
											{
												public Row apply(Row row)
												{
													row.set("EXECUTED_COUNT", (Long)row.get("EXECUTED_COUNT") + 1);
													return row;
												}
											});
								}
							}
							else if(operation.equalsIgnoreCase("uploadCSV"))
							{
								row.set("IMPORT_COUNT", (uploadCount+1));
							}
							else if(operation.equalsIgnoreCase("getTaskDetails"))
							{
								row.set("ACCESS_COUNT", (accessCount+1));
							}
							else if(operation.equalsIgnoreCase("getReportData") && request.getParameter("IS_REPORT_RUNNING")!=null)
							{
								row.set("SEARCH_COUNT", (reportSearchCount+1));
							}
							this.trackingTasksDO.updateRow(row);
							noOfClicks = noOfClicks+1;
						}
						else
						{
							// For a new row, startTask does not touch the link row. Any operation
							// containing "getReportData" sets SEARCH_COUNT to 1 without the
							// IS_REPORT_RUNNING test used for existing rows.
							row = new Row("O365ManagementTracking");
							row.set("MGMT_NAME",taskName);
							if(operation.equalsIgnoreCase("startTask"))
							{
								row.set("EXECUTED_COUNT", 1);
							}
							else if(operation.equalsIgnoreCase("uploadCSV"))
							{
								row.set("IMPORT_COUNT", 1);
							}
							else if(operation.equalsIgnoreCase("getTaskDetails"))
							{
								row.set("ACCESS_COUNT", 1);
							}
							else if(operation.contains("getReportData"))
							{
								row.set("SEARCH_COUNT", 1);
							}
							DataObject dObj = CommonUtil.getPersistence().constructDataObject();
							dObj.addRow(row);
							CommonUtil.getPersistence().add(dObj);
							if(this.trackingTasksDO != null)
							{
								CommonUtil.getPersistence().update(trackingTasksDO);
								noOfClicks = 0;
							}
							// Reloaded for the same reason as the reports branch: so the inserted
							// row is found on the next request.
							getTrackingTaskDO();

						}
					}
				}	
				// The test is strictly greater than 10, so the write happens when the eleventh
				// change is pending.
				if(noOfClicks > 10)
				{
					CommonUtil.getPersistence().update(trackingTasksDO);
					getTrackingTaskDO();
					noOfClicks = 0;
				}
			}
			else if(requestedURL.startsWith("/RestAPI/WC/Audit") || requestedURL.startsWith("/RestAPI/WC/Alert") || requestedURL.startsWith("/RestAPI/WC/Profile"))
			{
				JSONObject profileDetails;
				// The profile id comes from the PROFILE_DETAILS JSON when that parameter is given.
				// Otherwise a bare REPORT_PROFILE_ID parameter is wrapped into a new JSON object.
				if(request.getParameter("PROFILE_DETAILS") != null) {
					 profileDetails = new JSONObject(request.getParameter("PROFILE_DETAILS"));
				}
				else
				{
					 profileDetails = new JSONObject();
					 if(request.getParameter("REPORT_PROFILE_ID") != null) {
						 profileDetails.put("REPORT_PROFILE_ID",request.getParameter("REPORT_PROFILE_ID"));
					 }
				}
				// Retries the load when the first one found no profiles, so profiles created later
				// can still be counted.
				if(this.profileVsName == null)
				{
					getProfileDetails();
				}
				if(this.profileVsName != null && profileDetails.has("REPORT_PROFILE_ID"))
				{
					String reportProfileId = profileDetails.getString("REPORT_PROFILE_ID");
					if(reportProfileId!=null && operation != null && allowedReportOperations.contains(operation) && this.profileVsName.has(reportProfileId))
					{
						String profileName = this.profileVsName.getString(reportProfileId);
						Criteria crit = new Criteria(Column.getColumn("O365AuditTracking","PROFILE_NAME"),profileName, QueryConstants.EQUAL);
						Row row = this.trackingAuditDO != null ? this.trackingAuditDO.getRow("O365AuditTracking",crit) : null;
						if(row != null)
						{
							Long accessCount = (Long) row.get("ACCESS_COUNT");
							Long alertProfileCount = (Long) row.get("NO_OF_ALERT_PROFILES");
							Long auditProfileCount = (Long) row.get("NO_OF_AUDIT_PROFILES");
							Long creatViews = (Long) row.get("CREATED_VIEWS_COUNT");
							// Only getAlertData and getAuditData with INIT_CALL true inside the
							// JSON count as an access. A missing INIT_CALL counts nothing for
							// those operations.
							if((operation.equalsIgnoreCase("getAlertData") || operation.equalsIgnoreCase("getAuditData") ) && profileDetails.has("INIT_CALL") && profileDetails.getBoolean("INIT_CALL"))
							{
								row.set("ACCESS_COUNT", (accessCount+1));
							}
							else if(operation.equalsIgnoreCase("addReportProfile"))
							{
								// optBoolean gives false when IS_ALERT is missing, so such a
								// profile is counted as an audit profile.
								if(profileDetails.optBoolean("IS_ALERT"))
								{
									row.set("NO_OF_ALERT_PROFILES", (alertProfileCount+1));
								}
								else
								{
									row.set("NO_OF_AUDIT_PROFILES", (auditProfileCount+1));
								}
							}
							else if(operation.equalsIgnoreCase("createNewView"))
							{
								row.set("CREATED_VIEWS_COUNT", (creatViews+1));
							}
							this.trackingAuditDO.updateRow(row);
							noOfClicks = noOfClicks+1;
						}
						else
						{
							row = new Row("O365AuditTracking");
							row.set("PROFILE_NAME",profileName);
							if((operation.equalsIgnoreCase("getAlertData") || operation.equalsIgnoreCase("getAuditData")) && profileDetails.has("INIT_CALL") && profileDetails.getBoolean("INIT_CALL"))
							{
								row.set("ACCESS_COUNT", 1);
							}
							else if(operation.equalsIgnoreCase("addReportProfile"))
							{
								if(profileDetails.optBoolean("IS_ALERT"))
								{
									row.set("NO_OF_ALERT_PROFILES",1);
								}
								else
								{
									row.set("NO_OF_AUDIT_PROFILES", 1);
								}
							}
							else if(operation.equalsIgnoreCase("createNewView"))
							{
								row.set("CREATED_VIEWS_COUNT", 1);
							}
							DataObject dObj = CommonUtil.getPersistence().constructDataObject();
							dObj.addRow(row);
							CommonUtil.getPersistence().add(dObj);
							if(this.trackingAuditDO != null)
							{
								CommonUtil.getPersistence().update(trackingAuditDO);
								noOfClicks = 0;
							}
							getTrackingAuditDO();

						}
					}
					// This threshold check is reached only when a report profile id was supplied
					// and the profile map loaded.
					if(noOfClicks>10)
					{
						CommonUtil.getPersistence().update(trackingAuditDO);
						getTrackingAuditDO();
						noOfClicks = 0;
					}
				}
			}
			else if(allowedReportOperations.contains(operation) && (requestedURL.startsWith("/RestAPI/WC/Technician") || requestedURL.startsWith("/RestAPI/WC/HDTAudit")))
			{
				Boolean isAdd = false;
				Row row;
				// Uses the existing row, or builds one with all three counters at 0L so that later
				// increments never unbox a null.
				if(trackingDelegationDO.size("O365DelegationTracking")>0)
				{
					row = trackingDelegationDO.getFirstRow("O365DelegationTracking");
				}
				else
				{
					 row = new Row("O365DelegationTracking");
					row.set("AUDIT_REPORT_ACCESS",0L);
					row.set("ACTIVITY_REPORT_ACCESS", 0L);
					row.set("DETAILED_VIEW_ACCESS", 0L);
					 isAdd = true;
				}
				if(operation.equalsIgnoreCase("getDetailedView"))
				{
					Long accessCount = ((Long)row.get("DETAILED_VIEW_ACCESS"));
					row.set("DETAILED_VIEW_ACCESS",(accessCount + 1L));
					noOfClicks = noOfClicks+1;
				}
				else if(operation.equalsIgnoreCase("getHDDAudit"))
				{
					// REQUEST_DETAILS must be present, or this throws. IS_AUDIT defaults to true,
					// so only an explicit false counts as an activity report access.
					JSONObject requestObject = new JSONObject(request.getParameter("REQUEST_DETAILS").toString());
					if(requestObject.optBoolean("IS_AUDIT", true)) {
						Long count = ((Long)row.get("AUDIT_REPORT_ACCESS"));
						row.set("AUDIT_REPORT_ACCESS", (count +1L));
					}
					else {
						Long count = ((Long)row.get("ACTIVITY_REPORT_ACCESS"));
						row.set("ACTIVITY_REPORT_ACCESS", (count +1L));
					}
					noOfClicks = noOfClicks+1;
				}
				// A new row is only added to the cached copy; on the next call size() is above 0,
				// so it is reused rather than added twice. It reaches the table with the next
				// threshold write.
				if(isAdd) {
					trackingDelegationDO.addRow(row);
				}
				else {
					trackingDelegationDO.updateRow(row);
				}
				
				// Writes without reloading, because the cached copy already holds the single row.
				if(noOfClicks>10)
				{
					CommonUtil.getPersistence().update(trackingDelegationDO);
					noOfClicks = 0;
				}			
			}
			else if(allowedReportOperations.contains(operation) && requestedURL.startsWith("/RestAPI/WC/Monitoring"))
			{
				String profileName = null;
				if(this.monitorVsName == null) {
					getMonitorDetails();
				}
				if(this.monitorVsName != null)
				{
					JSONObject profileDetails = null;
					// getAllServiceHealth is not tied to a profile, so it is tracked under the
					// fixed name "ALL_SERVICE".
					if(operation.equalsIgnoreCase("getAllServiceHealth")) {
						profileName = "ALL_SERVICE";
					}
					else 
					{
						// exportMonitor carries its profile id in EXPORT_DETAILS; the other
						// operations use PROFILE_DETAILS. A missing parameter throws and skips
						// counting.
						if(operation.equalsIgnoreCase("exportMonitor")){
							profileDetails = new JSONObject(request.getParameter("EXPORT_DETAILS"));
						}
						else {
							profileDetails = new JSONObject(request.getParameter("PROFILE_DETAILS"));
						}
						// An unknown id triggers one reload, to cover profiles created since the
						// last load. If the id is still unknown, getString throws and nothing is
						// counted.
						if(!this.monitorVsName.has(profileDetails.get("REPORT_PROFILE_ID").toString())) {
							getMonitorDetails();
						}
						profileName = this.monitorVsName.getString(profileDetails.get("REPORT_PROFILE_ID").toString());
					}
					updateMonitoringRow(profileName, new Function<Row,Row>()
					{
						public Row apply(Row row)
						{
							// The lambda chooses which counter to raise, while updateMonitoringRow
							// handles finding, adding and writing the row.
							if(operation.equalsIgnoreCase("exportMonitor"))
							{
								Long exportCount = (Long) row.get("EXPORT_COUNT");
								row.set("EXPORT_COUNT", exportCount + 1);
							}
							else if(operation.equalsIgnoreCase("getMonitorData") || operation.equalsIgnoreCase("getAllServiceHealth") || operation.equalsIgnoreCase("getMonitorOverviewData"))
							{
								Long accessCount = (Long) row.get("ACCESS_COUNT");
								row.set("ACCESS_COUNT", accessCount + 1);
							}
							else
							{
								// Allowed operations that are not monitoring operations throw
								// here. This happens before noOfClicks changes, and the outer
								// catch absorbs it, so nothing is counted.
								throw new IllegalStateException("Unknown operation tracked in monitoring");
							}
							return row;
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Preconditions.checkArgument throws IllegalArgumentException on a null name. The method is
	 * synchronized, so direct callers get the same lock as trackUsage.
	 */
	public synchronized void updateMonitoringRow(String profileName, Function<Row, Row> rowUpdater) throws Exception {
		Preconditions.checkArgument(profileName != null, "ProfileName is null for metrack");
		Criteria crit = new Criteria(Column.getColumn("O365MonitorTracking","PROFILE_NAME"),profileName, QueryConstants.EQUAL);
		Row row = this.trackingMonitorDO.getRow("O365MonitorTracking",crit);
		boolean isAdd = false;
		if(row == null)
		{
			row = new Row("O365MonitorTracking");
			row.set("PROFILE_NAME", profileName);
			isAdd = true;
		}
		// The updater runs before the add, so a new row is stored already carrying its first
		// count.
		row = rowUpdater.apply(row);
		noOfClicks = noOfClicks+1;
		if(isAdd)
		{
			// A new row is written together with all pending changes and then reloaded, which is
			// why the shared counter goes back to 0.
			this.trackingMonitorDO.addRow(row);
			CommonUtil.getPersistence().update(trackingMonitorDO);
			getTrackingMonitorDO();
			noOfClicks = 0;
		}
		else
		{
			this.trackingMonitorDO.updateRow(row);
			if(noOfClicks>10)
			{
				CommonUtil.getPersistence().update(trackingMonitorDO);
				getTrackingMonitorDO();
				noOfClicks = 0;
			}
		}				
	}

	/**
	 * Raises a counter on the task-to-report link row chosen by TASK_ID and RTM_REPORT_ID. It
	 * takes no lock of its own; trackUsage calls it while holding the instance lock.
	 */
	public void updateRTMInfoRow(HttpServletRequest request,Function<Row,Row> rowUpdater) throws Exception 
	{
		String taskId = request.getParameter("TASK_ID");
		boolean isAdd = false;
		// getString throws if RTM_REPORT_ID is not a known report id, so no row is created for it.
		String reportName = this.reportsIdVsName.getString(request.getParameter("RTM_REPORT_ID"));
		// A link row is identified by the pair of task name and report name, so each report run
		// from each task keeps separate counts.
		Criteria criteria = new Criteria(Column.getColumn("O365ReportsToManagementTracking","MGMT_NAME"),taskIdVsName.get(taskId), QueryConstants.EQUAL)
		.and(Column.getColumn("O365ReportsToManagementTracking","REPORT_NAME"),reportName, QueryConstants.EQUAL);
		Row trackingRow = this.trackingReportsToTasksDO.getRow("O365ReportsToManagementTracking",criteria);
		if(trackingRow == null) 
		{
			isAdd = true;
			trackingRow = new Row("O365ReportsToManagementTracking");
			trackingRow.set("MGMT_NAME", taskIdVsName.get(taskId));
			trackingRow.set("REPORT_NAME", reportName);
		}
		
		trackingRow = rowUpdater.apply(trackingRow);
		
		// A new link row is written and reloaded at once. Existing rows follow the same above-10
		// threshold as the other categories.
		if(isAdd)
		{
			this.trackingReportsToTasksDO.addRow(trackingRow);
			CommonUtil.getPersistence().update(this.trackingReportsToTasksDO);
			getReportsToManagementTrackingRow();
		}
		else
		{
			this.trackingReportsToTasksDO.updateRow(trackingRow);
			noOfClicks++;
			if(noOfClicks>10)
			{
				CommonUtil.getPersistence().update(this.trackingReportsToTasksDO);
				getReportsToManagementTrackingRow();
				noOfClicks = 0;
			}
		}	
	}
	
	/**
	 * Builds one Properties per report tracking row from the cached copy, so changes not yet
	 * written are included. TRACKING_ID and null columns are skipped, and skipping nulls is
	 * required because Properties rejects null values.
	 */
	public Vector<Properties> getReportsUsage()
	{
		Vector<Properties> reportsUsage = new Vector<Properties>();
		try 
		{
			if(!this.trackingReportsDO.isEmpty())
			{
				Iterator it = this.trackingReportsDO.getRows("O365ReportsTracking");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for(String column : columns)
					{
						if(!column.equals("TRACKING_ID") && row.get(column) != null)
						{
							reportAccess.put(column, row.get(column));
						}		
					}
					reportsUsage.add(reportAccess);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return reportsUsage;
	}
	
	/**
	 * Adds up GENERATION_COUNT over the cached rows; for example, rows with 3 and 4 give 7. A row
	 * whose count is null throws during unboxing, and the sum up to that row is returned.
	 */
	public Long getNumberOfReportGeneration()
	{
		Long generationCount = 0L;
		try 
		{
			if(!this.trackingReportsDO.isEmpty())
			{
				Iterator it = this.trackingReportsDO.getRows("O365ReportsTracking");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					generationCount = generationCount + (Long)row.get("GENERATION_COUNT");
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return generationCount;
		
	}

	/**
	 * Builds one Properties per ADSRUMAudit row with the product name, version, build, formatted
	 * time, status and contact emails. "NA" stands in for a missing email.
	 */
	public static Vector rumAudit()	
	{
		Vector<Properties> adsVec = new Vector<Properties>();
		try
		{
			String productName = CommonUtil.getProductName();
			Long lastFailedPPM = null;
			// lastFailedPPM stays null unless the last upgrade of this product failed and its
			// details include BUILD_NO; while null, no logs are uploaded.
			if(RoboUpdateUtil.isPreviousUpgradeFailed(productName))
			{
				JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
				if(failedDetails.has("BUILD_NO"))
				{
					lastFailedPPM =  failedDetails.getLong("BUILD_NO");
				}
			}
			DataObject rumaudit = CommonUtil.getPersistence().get("ADSRUMAudit", (Criteria) null);
			DataObject products = CommonUtil.getPersistence().get("ADSProducts", (Criteria) null);
			if(!rumaudit.isEmpty())
			{
				Iterator it = rumaudit.getRows("ADSRUMAudit");
				JSONObject license = LicenseManager.getLicenseDetails();
				JSONObject mail = MailHandler.getMailSettings();
				// The pattern gives an unpadded day, full month name, year, AM/PM marker and
				// 24-hour time.
				SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
				while(it.hasNext())
				{
					Properties pro = new Properties();
					Row rumauditRow = (Row) it.next();
					// If no product has that PRODUCT_ID, productRow is null and the next line
					// throws. The catch then returns the rows collected so far.
					Row productRow = products.getRow("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), (Long) rumauditRow.get("PRODUCT_ID"), QueryConstants.EQUAL));
					Long buildNo = (Long) rumauditRow.get("BUILD_NO");
					pro.put("PRODUCT_NAME", productRow.get("PRODUCT_NAME"));
					pro.put("VERSION", rumauditRow.get("VERSION"));
					pro.put("BUILD_NO", buildNo);
					Date installedOn = new Date((Long) rumauditRow.get("UPDATED_TIME"));
					pro.put("UPDATED_TIME",dateFormat.format(installedOn));
					pro.put("STATUS",rumauditRow.get("STATUS"));
					pro.put("STATUS_MESSAGE", rumauditRow.get("STATUS_MESSAGE"));
					pro.put("CUSTOMER_EMAIL",license.has("LICENSE_MAIL_ID") ?license.getString("LICENSE_MAIL_ID"):"NA");
					pro.put("ADMIN_EMAIL", mail.has("ADMIN_MAIL_ID") ? mail.getString("ADMIN_MAIL_ID") : "NA");
					// Logs are uploaded only for the audit row that matches the failed build of
					// the running product, and only if logs for that build were not already
					// uploaded.
					if((lastFailedPPM!=null && buildNo.equals(lastFailedPPM)) && productName.equalsIgnoreCase(productRow.get("PRODUCT_NAME").toString())  && !BonitasUpload.isLogsUploaded(buildNo))
					{
						String failedBuildNo = rumauditRow.get("BUILD_NO").toString();
						pro = logsUpload(failedBuildNo, pro);						
					}
					adsVec.add(pro);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			out.log(Level.INFO, "error in rumAudit()");
		}
		return adsVec;
	}

	/**
	 * Uses the default resource bundle for the email lookup.
	 */
	public static Properties logsUpload(String buildNo,Properties pro )
	{
		return logsUpload(buildNo, pro, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Sender and recipient are both the bundle's "o365.common.text.email" address. The customer
	 * reference prefers CUSTOMER_EMAIL, then ADMIN_EMAIL; when both are "NA" it is null and the
	 * message text contains "null".
	 */
	public static Properties logsUpload(String buildNo,Properties pro,ADSResourceBundle rb )
	{
		try
		{
			String toAddress = rb.getString("o365.common.text.email");
			String fromAddress = toAddress;
			String customerAddress = null;
			if(!"NA".equals(pro.getProperty("CUSTOMER_EMAIL")))
			{
				customerAddress = pro.getProperty("CUSTOMER_EMAIL");
			}
			else if(!"NA".equals(pro.getProperty("ADMIN_EMAIL")))
			{
				customerAddress = pro.getProperty("ADMIN_EMAIL");
			}
			Boolean informCustomer = Boolean.FALSE;
			String messageContent = "[Robo Update Failed] - Logs uploaded automatically. Reference CID : "+customerAddress;
			String logURL = BonitasUpload.uploadAndGetBonitasURL(fromAddress,toAddress,messageContent,informCustomer,buildNo);
			// A null URL is stored as "NA". When the upload throws, LOGS_URL is not set and pro is
			// returned unchanged.
			pro.put("LOGS_URL",logURL != null ? logURL : "NA");

		}
		catch(Exception e)
		{
			e.printStackTrace();
			out.log(Level.INFO,"error while uploading logs");
		}
		return pro;
	}
	
	/**
	 * Same row-to-Properties conversion as getReportsUsage, applied to the cached task-to-report
	 * link table.
	 */
	public Vector<Properties> getReportsToManagementUsage() 
	{
		Vector<Properties> reportsUsage = new Vector<Properties>();
		try 
		{
			if(!this.trackingReportsToTasksDO.isEmpty())
			{
				Iterator it = this.trackingReportsToTasksDO.getRows("O365ReportsToManagementTracking");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for(String column : columns)
					{
						if(!column.equals("TRACKING_ID") && row.get(column) != null)
						{
							reportAccess.put(column, row.get(column));
						}		
					}
					reportsUsage.add(reportAccess);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return reportsUsage;
	}
	
	/**
	 * Converts each cached management tracking row to Properties, skipping TRACKING_ID and null
	 * columns.
	 */
	public Vector<Properties> getMgmtUsage()
	{
		Vector<Properties> management = new Vector<Properties>();
		try 
		{
			if(!this.trackingTasksDO.isEmpty())
			{
				Iterator it = this.trackingTasksDO.getRows("O365ManagementTracking");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for(String column : columns)
					{
						if(!column.equals("TRACKING_ID") && row.get(column) != null)
						{
							reportAccess.put(column, row.get(column));
						}		
					}
					management.add(reportAccess);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return management;
	}
	
	/**
	 * Converts each audit tracking row and adds ENABLED_PROFILES_COUNT: the number of
	 * O365ReportProfiles rows that use the profile with the same PROFILE_NAME.
	 */
	public Vector<Properties> getAuditUsage()
	{
		Vector<Properties> audit = new Vector<Properties>();
		try 
		{
			if(!this.trackingAuditDO.isEmpty())
			{
				DataObject reportProfiles = CommonUtil.getPersistence().get("O365ProfileDetails", (Criteria) null);
				Iterator it = this.trackingAuditDO.getRows("O365AuditTracking");
				while(it.hasNext())
				{
					
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for(String column : columns)
					{
						if(!column.equals("TRACKING_ID") && !column.equals("ENABLED") && row.get(column) != null)
						{
							reportAccess.put(column, row.get(column));
						}	
						if(!reportProfiles.isEmpty())
						{
							// If no profile details row has that name, r is null and the next line
							// throws. The catch ends the whole loop, returning the entries added
							// so far.
							Row r = reportProfiles.getRow("O365ProfileDetails",new Criteria(Column.getColumn("O365ProfileDetails","PROFILE_NAME"), row.get("PROFILE_NAME"), QueryConstants.EQUAL));
							Long enabledCount = DBUtil.getCount("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles","PROFILE_ID"), r.get("PROFILE_ID"), QueryConstants.EQUAL));
							reportAccess.put("ENABLED_PROFILES_COUNT", enabledCount);
						}
						
					}
					audit.add(reportAccess);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return audit;
	}
	
	/**
	 * Returns at most one Properties, merging the tracked delegation counters with live counts of
	 * sessions, roles and technicians.
	 */
	public Vector<Properties> getDelegationUsage()
	{
		Vector<Properties> delegation = new Vector<Properties>();
		try 
		{
			
			Properties properties = new Properties();
			if(!this.trackingDelegationDO.isEmpty())
			{
				Row row = this.trackingDelegationDO.getFirstRow("O365DelegationTracking");
				List<String> columns = row.getColumns();
				for(String column : columns)
				{
					if(!column.equals("TRACKING_ID") && row.get(column) != null)
					{
						properties.put(column, row.get(column));
					}		
				}
			}

			properties.put("NO_OF_TECH_LOGINS", DBUtil.getCount("AAAAccSession", (Criteria) null));
			JSONArray rolesArray = HDTRoleHandler.metrackRoleDetails();
			properties.put("ROLES_DETAILS", rolesArray);
			properties.put("NO_OF_ROLES", rolesArray.length());
			// Technicians are the login rows whose DOMAINNAME differs from the O365 authentication
			// domain.
			Long techCount = DBUtil.getCount("AAALogin", new Criteria(Column.getColumn("AAALogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.NOT_EQUAL));
			properties.put("NO_OF_TECHS", techCount);
			// With no roles and no technicians, the result is an empty vector, even when tracked
			// counters exist.
			if(rolesArray.length() > 0 || techCount > 0) {
				delegation.add(properties);
			}

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return delegation;
	}
	
	/**
	 * Reads the schedule tables directly, not the cached state, and returns one Properties per
	 * password-expiry schedule.
	 */
	public Vector<Properties> getPENUsage()
	{
		Vector<Properties> pwdExpiry = new Vector<Properties>();
		try 
		{
			List<String> tableList = new ArrayList<String>();
			tableList.add("O365PasswordExpScheduleDetails");
			tableList.add("O365PasswordExpMailDetails");
			DataObject dObj = CommonUtil.getPersistence().get(tableList, (Criteria) null);
			Iterator scheduleIt = dObj.getRows("O365PasswordExpScheduleDetails", (Criteria) null);
			
			while(scheduleIt.hasNext())
			{
				Properties props = new Properties();
				Row scheduleRow = (Row) scheduleIt.next();
				props.put("NO_OF_TENANTS", DBUtil.getCount("O365PasswordExpSchedAccount", new Criteria(Column.getColumn("O365PasswordExpSchedAccount", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL)));
				props.put("NO_OF_GROUPS", DBUtil.getCount("O365PasswordExpSchedGroups", new Criteria(Column.getColumn("O365PasswordExpSchedGroups", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL)));
				props.put("NO_OF_DOMAINS", DBUtil.getCount("O365PasswordExpSchedDomains", new Criteria(Column.getColumn("O365PasswordExpSchedDomains", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL)));
				// Notification rows for the schedule are split by IS_EXPIRED: false rows count as
				// expiry mails and true rows as expired mails.
				props.put("NO_OF_EXPIRY_MAILS", DBUtil.getCount("O365PasswordExpNotifyDetails", new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "IS_EXPIRED"), false, QueryConstants.EQUAL))));
				props.put("NO_OF_EXPIRED_MAILS", DBUtil.getCount("O365PasswordExpNotifyDetails", new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails", "IS_EXPIRED"), true, QueryConstants.EQUAL))));
				// The boolean settings are stored as 1 or 0; each is unboxed, so a null setting
				// throws and stops the loop.
				props.put("EX_UNLICENSED_USERS", (Boolean)scheduleRow.get("EXCLUDE_UNLICENSED_USERS") ? 1 : 0);
				props.put("EX_DISABLED_USERS", (Boolean)scheduleRow.get("EXCLUDE_DISABLED_USERS") ? 1 : 0);
				props.put("RETRY_SCHEDULER", (Boolean)scheduleRow.get("RETRY_NOTIFICATION") ? 1 : 0);
				props.put("NOTIFY_ADMIN", (Boolean)scheduleRow.get("IS_MAIL_TO_ADMIN") ? 1 : 0);
				Iterator attachmentIterator = dObj.getRows("O365PasswordExpMailDetails", new Criteria(Column.getColumn("O365PasswordExpMailDetails", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
				int attachmentCount = 0;
				// Each MAIL_ATTACHMENT holds a JSON array string, and the lengths are summed; for
				// example, arrays of 2 and 1 give NO_OF_ATTACHMENTS 3.
				while(attachmentIterator.hasNext())
				{
					Row attachmentRow = (Row) attachmentIterator.next();
					JSONArray attachArray = new JSONArray((String)attachmentRow.get("MAIL_ATTACHMENT"));
					attachmentCount += attachArray.length();
				}
				props.put("NO_OF_ATTACHMENTS", attachmentCount);
				pwdExpiry.add(props);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return pwdExpiry;
	}
	
	/**
	 * Converts each cached monitor tracking row and adds NOTIFICATION_ENABLED by querying the
	 * alert settings for that profile.
	 */
	public Vector<Properties> getMonitoringUsage() 
	{
		Vector<Properties> monitoring = new Vector<Properties>();
		try 
		{
			if(!this.trackingMonitorDO.isEmpty())
			{
				Iterator it = this.trackingMonitorDO.getRows("O365MonitorTracking");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties monitorAccess = new Properties();
					for(String column : columns)
					{
						if(!column.equals("TRACKING_ID") && row.get(column) != null)
						{
							monitorAccess.put(column, row.get(column));
						}
					}
					// PROFILE_NAME is tried as a key in monitorVsName and is used unchanged when
					// no such key exists.
					String profileName = monitorVsName.optString((String)row.get("PROFILE_NAME") , (String)row.get("PROFILE_NAME"));
					SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
					sq.addJoin(new Join("O365MonitorReportProfiles","O365MonitorProfileAlertSettings", new String[] {"MONITOR_REPORT_PROFILE_ID"}, new String[] {"MONITOR_REPORT_PROFILE_ID"}, 1));
					sq.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"), profileName, QueryConstants.EQUAL)
							.and(Column.getColumn("O365MonitorProfileAlertSettings", "ALERT_ENABLED"),true,QueryConstants.EQUAL));
					sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles","MONITOR_REPORT_PROFILE_ID"));
					// NOTIFICATION_ENABLED is true when at least one monitor profile with this
					// name has an alert settings row with ALERT_ENABLED true.
					monitorAccess.put("NOTIFICATION_ENABLED",DBUtil.getUnmodifiedQueryCount(sq)>0);
					monitoring.add(monitorAccess);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return monitoring;
	}
}
