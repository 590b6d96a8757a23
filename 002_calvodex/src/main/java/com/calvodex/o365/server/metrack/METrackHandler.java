/*
 * Records how often the web client's REST endpoints are used, and returns those counts as lists of
 * properties for usage reporting. A single lazily created instance loads id-to-name maps for
 * reports, tasks, templates, profiles and monitor profiles, plus one cached DataObject per
 * tracking table. trackUsage picks a tracking table by URL prefix and operation, finds the counter
 * row by name, and increments a column in it. Most brand-new counter rows are written to the
 * database at once. Changes to existing rows stay in the cached DataObjects and are counted in
 * noOfClicks until updateAllDOS writes all eight back. The usage getters read those caches, so
 * they include counts not yet written; rumAudit and logsUpload report the update history and
 * upload logs for a failed build.
 */
package com.calvodex.o365.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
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
import com.calvodex.o365.server.profiles.ProfileConstants;

import java.sql.Connection;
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

/**
 * Holds all tracking state on the single instance. trackUsage, updateMonitoringRow and
 * updateSecurityRow are synchronized on that instance. updateRTMInfoRow and updateAllDOS are not
 * synchronized; in the code here they are reached through trackUsage or the two synchronized
 * update methods.
 */
public class METrackHandler {

	/**
	 * Every failure in this class is logged here at INFO and then swallowed, so callers get empty
	 * or partial results instead of exceptions.
	 */
	private static Logger out = Logger.getLogger("O365Logger");

	/**
	 * Table name used both to load the template counters and in every criteria and row built for
	 * them, so it is kept as one constant.
	 */
	public static final String TEMPLATES_TRACKING = "O365TemplatesTracking";

	/**
	 * Marked volatile so that the double-checked locking in getInstance sees a fully built
	 * instance.
	 */
	private static volatile METrackHandler handler = null;

	/**
	 * Operations that may be counted. trackUsage tests membership with ArrayList.contains, which
	 * uses exact, case-sensitive equality, so an operation that passes has exactly one of these
	 * spellings. A null operation never matches.
	 */
	private static ArrayList allowedReportOperations = null;

	/**
	 * Report ids, as strings, whose O365Reports row has IS_SAVED_REPORT true; they drive the
	 * IS_SAVED_REPORT flag copied into report tracking rows. It stays null if O365Reports was
	 * empty at load.
	 */
	private ArrayList savedReports = null;
	/**
	 * Maps REPORT_ID strings to REPORT_NAME. Tracking rows are keyed by the name, so the id from a
	 * request must pass through this map. It stays null when O365Reports was empty or the load
	 * failed.
	 */
	private JSONObject reportsIdVsName = null;
	/**
	 * Maps TASK_ID strings to TASK_NAME, which becomes MGMT_NAME in the management tracking rows.
	 */
	private JSONObject taskIdVsName = null;
	/**
	 * Maps TEMPLATE_TYPE_ID strings to the upper-cased type name with its resource-key prefix
	 * removed.
	 */
	private JSONObject templateIdVsName = null;
	/**
	 * Maps REPORT_PROFILE_ID strings to the PROFILE_NAME of the linked profile details row, so
	 * several report profiles can share one name and one counter row.
	 */
	private JSONObject profileVsName = null;
	/**
	 * Maps MONITOR_REPORT_PROFILE_ID strings to REPORT_PROFILE_NAME for the monitoring counters.
	 */
	private JSONObject monitorVsName = null;

	/**
	 * Each tracking DataObject is an in-memory copy of a whole table. updateRow edits only this
	 * copy, and nothing reaches the database until updateAllDOS or a per-table update writes it
	 * back.
	 */
	private DataObject trackingReportsDO = null;
	private DataObject trackingTasksDO = null;
	private DataObject trackingTemplatesDO = null;
	private DataObject trackingAuditDO = null;
	private DataObject trackingMonitorDO = null;
	private DataObject trackingDelegationDO = null;
	private DataObject trackingReportsToTasksDO = null;
	private DataObject trackingSecurityDO = null;

	// Tracked changes are kept in memory and written to the DB in batches once enough clicks pile up
	private int noOfClicks = 0;

	/**
	 * Loads every lookup map and tracking cache once, inside getInstance's lock. Every loader
	 * except getReportsToManagementTrackingRow catches its own exceptions, so a failed read in
	 * those leaves its field null instead of aborting construction.
	 */
	private METrackHandler() {
		getReportDetails();
		getTrackingReportsDO();
		getTaskDetails();
		getTemplateDetails();
		getTrackingTemplatesDO();
		getTrackingTaskDO();
		getProfileDetails();
		getTrackingAuditDO();
		getTrackingSecurityDO();
		getTrackingDelegationDO();
		getTrackingMonitorDO();
		getMonitorDetails();
		getReportsToManagementTrackingRow();
	}

	/**
	 * Creates the instance at most once, using double-checked locking. The operation list is
	 * filled before handler is assigned, so a caller that sees a non-null handler also sees the
	 * full list through the volatile write.
	 */
	public static METrackHandler getInstance() {
		if (handler == null) {
			synchronized (METrackHandler.class) {
				if (handler == null) {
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
				allowedReportOperations.add("doOperations");
				// Published last, so other threads cannot reach an instance whose constructor or
				// operation list is unfinished.
				handler = instance;
				}
			}
		}
		return handler;
	}

	/**
	 * Reads every row of the reports tracking table, because the criteria is null. On failure the
	 * field keeps its previous value, which is null on the first call.
	 */
	private void getTrackingReportsDO() {
		try {
			trackingReportsDO = CommonUtil.getPersistenceLite().get("O365ReportsTracking",
					(Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Rebuilds the report maps only when the table has rows; with an empty table the earlier maps
	 * are left as they were. The new maps are assigned before the loop, so an exception midway
	 * leaves them partly filled.
	 */
	private void getReportDetails() {
		try {
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365Reports",
					(Criteria) null);
			if (!dObj.isEmpty()) {
				reportsIdVsName = new JSONObject();
				savedReports = new ArrayList();
				Iterator it = dObj.getRows("O365Reports");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long reportId = (Long) row.get("REPORT_ID");
					String reportName = ((String) row.get("REPORT_NAME"));
					reportsIdVsName.put(reportId.toString(), reportName);
					// Unboxes the flag; a null IS_SAVED_REPORT throws NullPointerException, which
					// the catch below logs, ending the load early.
					if ((Boolean) row.get("IS_SAVED_REPORT")) {
						savedReports.add(reportId.toString());
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	private void getTrackingTaskDO() {
		try {
			trackingTasksDO = CommonUtil.getPersistenceLite().get("O365ManagementTracking",
					(Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	private void getTrackingTemplatesDO() {
		try {
			trackingTemplatesDO = CommonUtil.getPersistenceLite().get(METrackHandler.TEMPLATES_TRACKING, (Criteria) null);
		}
		catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}


	/**
	 * Unlike the other loaders, this one has no try block, so an exception from DBUtil would
	 * propagate out of the constructor or the caller.
	 */
	private void getReportsToManagementTrackingRow() {
	trackingReportsToTasksDO = DBUtil.getAllRowsAsDo("O365ReportsToManagementTracking");
	}

	private void getTrackingAuditDO() {
		try {
			trackingAuditDO = CommonUtil.getPersistenceLite().get("O365AuditTracking",
					(Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	private void getTrackingDelegationDO() {
		try {
			trackingDelegationDO = CommonUtil.getPersistenceLite().get("O365DelegationTracking",(Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	private void getTrackingMonitorDO() {
		try {
			trackingMonitorDO = CommonUtil.getPersistenceLite().get("O365MonitorTracking",(Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	private void getTrackingSecurityDO() {
		try {
			trackingSecurityDO = CommonUtil.getPersistenceLite().get("O365SecurityTracking",(Criteria) null);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Builds the task map only when O365MgmtTasks has rows; otherwise taskIdVsName stays null and
	 * the management branch of trackUsage fails on it and is caught.
	 */
	private void getTaskDetails() {
		try {
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365MgmtTasks",(Criteria) null);
			if (!dObj.isEmpty()) {
				taskIdVsName = new JSONObject();
				Iterator it = dObj.getRows("O365MgmtTasks");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long taskId = (Long) row.get("TASK_ID");
					String taskName = ((String) row.get("TASK_NAME"));
					taskIdVsName.put(taskId.toString(), taskName);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * The map is created before the try, so templateIdVsName is never null, even when the table is
	 * empty or the read fails.
	 */
	private void getTemplateDetails() {
		templateIdVsName = new JSONObject();
		try {
			DataObject dObj = CommonUtil.getPersistenceLite().get("ADSUITemplateTypes",(Criteria) null);
			if (!dObj.isEmpty()) {
				Iterator it = dObj.getRows("ADSUITemplateTypes");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long templateTypeId = (Long) row.get("TEMPLATE_TYPE_ID");
					String templateTypeName = ((String) row.get("TEMPLATE_TYPE_NAME"));
					// Strips the resource-key prefix before upper-casing, so
					// "o365.management.template_name.create_user" becomes "CREATE_USER". That is
					// the same form later used as TEMPLATE_NAME in template tracking and compared
					// with "default_template_type".
					templateTypeName = StringUtils.remove(templateTypeName, "o365.management.template_name.");
					templateIdVsName.put(templateTypeId.toString(), templateTypeName.toUpperCase());
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Fetches report profiles and profile details in one call, then joins them in memory by
	 * PROFILE_ID to map each report profile id to its profile's name.
	 */
	private void getProfileDetails() {
		try {
			List<String> tables = new ArrayList<>();
			tables.add("O365ProfileDetails");
			tables.add("O365ReportProfiles");
			DataObject dObj = CommonUtil.getPersistenceLite().get(tables,(Criteria) null);
			if (!dObj.isEmpty()) {
				profileVsName = new JSONObject();
				Iterator it = dObj.getRows("O365ReportProfiles");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long reportProfileId =(Long) row.get("REPORT_PROFILE_ID");
					// If no details row has the report profile's PROFILE_ID, r is null and the
					// next line throws; the catch logs it and leaves the map partly filled.
					Row r = dObj.getRow("O365ProfileDetails",new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"),row.get("PROFILE_ID"),0));
					String auditName =  (String) r.get("PROFILE_NAME");
					profileVsName.put(reportProfileId.toString(), auditName);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Builds the monitor profile map only when rows exist; trackUsage and getMonitoringUsage
	 * reload or use it lazily.
	 */
	private void getMonitorDetails() {
		try {
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365MonitorReportProfiles",(Criteria) null);
			if (!dObj.isEmpty()) {
				monitorVsName = new JSONObject();
				Iterator it = dObj.getRows("O365MonitorReportProfiles");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long reportProfileId =(Long) row.get("MONITOR_REPORT_PROFILE_ID");
					String profileName =  (String) row.get("REPORT_PROFILE_NAME");
					monitorVsName.put(reportProfileId.toString(), profileName);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Counts one request against a tracking table chosen by URL prefix, runs under the instance
	 * lock, and logs and swallows any Exception so tracking cannot fail the request. Existing rows
	 * change only in memory and add to noOfClicks. New rows are mostly inserted right away, and
	 * each branch flushes all caches once the click count passes its threshold.
	 */
	public synchronized void trackUsage(ServletRequest servletRequest) {
		try {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			String requestedURL = request.getRequestURI();
			String contextPath = (request.getContextPath() != null) ? request.getContextPath() : "";
			// Removes the context path so the prefix checks work under any deployment path. For
			// example, with context "/app", the URI "/app/RestAPI/WC/Reports" becomes
			// "/RestAPI/WC/Reports".
			requestedURL = requestedURL.replace(contextPath, "");
			// The query string, or "null" when there is none, is appended after the path; it does
			// not affect the startsWith checks below.
			requestedURL = requestedURL + "?" + request.getQueryString();
			String operation = request.getParameter("operation");
			if (requestedURL.startsWith("/RestAPI/WC/Reports")) {
				String reportId = request.getParameter("REPORT_ID");
				if (reportId != null) {
					if ((operation != null) && allowedReportOperations.contains(operation)) {
						// Ids not in the map are skipped. When reportsIdVsName is null, this call
						// throws and the outer catch logs it.
						if (reportsIdVsName.has(reportId)) {
							String reportName = reportsIdVsName.getString(reportId);
							Criteria crit = new Criteria(Column.getColumn("O365ReportsTracking","REPORT_NAME"), reportName,0);
							// Counter rows are found by report name, so two report ids with the
							// same name share one row.
							Row row = (trackingReportsDO != null)? trackingReportsDO.getRow("O365ReportsTracking", crit): null;
							if (row != null) {
								Long accessCount = ((Number)row.get("ACCESS_COUNT")).longValue();
								Long generationCount = (Long)row.get("GENERATION_COUNT");
								row.set("IS_SAVED_REPORT",Boolean.valueOf(this.savedReports.contains(reportId)));
								// generateReport increments GENERATION_COUNT. Any other allowed
								// operation increments ACCESS_COUNT only when INIT_CALL is "true",
								// so an ACCESS_COUNT of 4 becomes 5. Otherwise the row is still
								// updated and still counted as a click.
								if (operation.equalsIgnoreCase("generateReport")) {
									row.set("GENERATION_COUNT",Long.valueOf(generationCount.longValue() + 1L));
								} else if (request.getParameter("INIT_CALL") != null && Boolean.parseBoolean(request.getParameter("INIT_CALL"))) {
									row.set("ACCESS_COUNT",Long.valueOf(accessCount.longValue() + 1L));
								}
								// The change stays in the cached DataObject until updateAllDOS
								// writes it.
								this.trackingReportsDO.updateRow(row);
								this.noOfClicks += 1;
							} else {
								// First use of a report: the row is inserted through a separate
								// DataObject right away. The cache is then written and reloaded so
								// the reload does not discard its pending updates, and it contains
								// the new row.
								row = new Row("O365ReportsTracking");
								row.set("REPORT_NAME", reportName);
								row.set("GENERATION_COUNT", Long.valueOf(0));
								row.set("ACCESS_COUNT", Long.valueOf(0));
								row.set("IS_SAVED_REPORT",Boolean.valueOf(this.savedReports.contains(reportId)));
								if (operation.equalsIgnoreCase("generateReport")) {
									// Only the counter matching the operation starts at 1; the
									// other keeps the zero set just above.
									row.set("GENERATION_COUNT", Integer.valueOf(1));
								} else if (request.getParameter("INIT_CALL") != null && Boolean.parseBoolean(request.getParameter("INIT_CALL"))) {
									row.set("ACCESS_COUNT", Integer.valueOf(1));
								}
								DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
								dObj.addRow(row);
								CommonUtil.getPersistenceLite().add(dObj);
								if (this.trackingReportsDO != null) {
									CommonUtil.getPersistenceLite().update(this.trackingReportsDO);
								}
								getTrackingReportsDO();
							}
						}
					}
				}
				// This branch flushes once the count reaches 10. The other branches
				// flush when it is greater than 10.
				if (this.noOfClicks >= 10) {
					// After flushing, the report maps are reloaded so reports added since startup
					// can be matched on later requests.
					updateAllDOS();
					getReportDetails();
				}
			} else if ((requestedURL.startsWith("/RestAPI/WC/Mgmt"))
					|| (requestedURL.startsWith("/RestAPI/WC/Mgmt/Reports"))) {
					// Management requests are keyed by TASK_ID, then by the task's name in
					// O365ManagementTracking.
					String taskId = request.getParameter("TASK_ID");
					if (taskId != null) {
						if ((operation != null) && allowedReportOperations.contains(operation)) {
							// A null taskIdVsName, left when O365MgmtTasks was empty, throws here
							// and is caught by the outer handler.
							if (this.taskIdVsName.has(taskId)) {
								// An initial report-data call from this context counts only
								// against the report-to-task row through updateRTMInfoRow; the
								// task's own row is not touched.
								if ((operation.equalsIgnoreCase("getReportData")) && ("true").equalsIgnoreCase(request.getParameter("RTM_INIT_CALL"))) {
									// The anonymous function only changes counters;
									// updateRTMInfoRow finds or creates the row, applies it, and
									// handles storing and flushing.
									updateRTMInfoRow(request,
												new Function<Row, Row>() {
											public Row apply(Row row)
											{
												row.set("ACCESS_COUNT", Long.valueOf(((Long) row.get("ACCESS_COUNT")).longValue() + 1));

												return row;
											}
										});
								} else {
									String taskName = this.taskIdVsName.getString(taskId);
									Criteria crit = new Criteria(Column.getColumn("O365ManagementTracking", "MGMT_NAME"),taskName, 0);
									Row row = (trackingTasksDO != null) ? trackingTasksDO.getRow("O365ManagementTracking", crit): null;
									if (row != null) {
										Long accessCount = (Long)row.get("ACCESS_COUNT");
										Long uploadCount = (Long)row.get("IMPORT_COUNT");
										Long executionCount = (Long)row.get("EXECUTED_COUNT");
										Long reportSearchCount = (Long)row.get("SEARCH_COUNT");
										// A started task increments EXECUTED_COUNT. If
										// RTM_REPORT_ID names a known report, the matching
										// report-to-task row's EXECUTED_COUNT is incremented too.
										if (operation.equalsIgnoreCase("startTask")) {
											row.set("EXECUTED_COUNT", Long.valueOf(executionCount.longValue() + 1L));
											if ((StringUtils.isNotBlank(request.getParameter("RTM_REPORT_ID")) && this.reportsIdVsName.has(request.getParameter("RTM_REPORT_ID")))) {
												updateRTMInfoRow(request,
														new Function<Row, Row>() {
													public Row apply(Row row)
													{
														row.set("EXECUTED_COUNT", Long.valueOf(((Long) row.get("EXECUTED_COUNT")).longValue() + 1));

														return row;
													}
												});
											}
										} else if (operation.equalsIgnoreCase("uploadCSV")) {
											row.set("IMPORT_COUNT", Long.valueOf(uploadCount.longValue() + 1L));
										} else if (operation.equalsIgnoreCase("getTaskDetails")) {
											row.set("ACCESS_COUNT", Long.valueOf(accessCount.longValue() + 1L));
										} else if ((operation.equalsIgnoreCase("getReportData")) && (request.getParameter("IS_REPORT_RUNNING") != null)) {
											row.set("SEARCH_COUNT", Long.valueOf(reportSearchCount.longValue() + 1L));
										}
										// The row is updated and counted as a click even when no
										// counter changed, for example getReportData without
										// IS_REPORT_RUNNING.
										this.trackingTasksDO.updateRow(row);
										this.noOfClicks += 1;
									} else {
										// First use of a task: only the counter for this operation
										// is set to 1 before the row is inserted. The cache is
										// then written and reloaded, as in the reports branch.
										row = new Row("O365ManagementTracking");
										row.set("MGMT_NAME", taskName);
										if (operation.equalsIgnoreCase("startTask")) {
											row.set("EXECUTED_COUNT", Integer.valueOf(1));
										} else if (operation.equalsIgnoreCase("uploadCSV")) {
											row.set("IMPORT_COUNT",Integer.valueOf(1));
										} else if (operation.equalsIgnoreCase("getTaskDetails")) {
											row.set("ACCESS_COUNT", Integer.valueOf(1));
										} else if (operation.contains("getReportData")) {
											row.set("SEARCH_COUNT", Integer.valueOf(1));
										}
										DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
										dObj.addRow(row);
										CommonUtil.getPersistenceLite().add(dObj);
										if (this.trackingTasksDO != null) {
											CommonUtil.getPersistenceLite().update(this.trackingTasksDO);
										}
										getTrackingTaskDO();
									}
								}
							}
						}
					}
					// Template counters are kept for every management URL, whether or not TASK_ID
					// was given. The membership test runs first and rejects null, so operation is
					// non-null when equalsIgnoreCase runs.
					if ((requestedURL.startsWith("/RestAPI/WC/Mgmt")) && (allowedReportOperations.contains(operation)) && ((operation.equalsIgnoreCase("doOperations")) || (operation.equalsIgnoreCase("saveTemplate")) || (operation.equalsIgnoreCase("startTask")))){
						String templateTypeId = null;
						if (operation.equalsIgnoreCase("saveTemplate")) {
							JSONObject layoutDetails = new JSONObject(request.getParameter("LAYOUT_DETAILS"));
							if (layoutDetails.optBoolean("IS_NEW")) {
								templateTypeId = layoutDetails.getString("TEMPLATE_TYPE_ID");
							}
						} else if (operation.equalsIgnoreCase("doOperations")) {
							// Only copyTemplate requests inside doOperations count as copies. A
							// missing OPERATION key throws JSONException, which the outer catch
							// logs.
							JSONObject requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
							if (requestDetails.getString("OPERATION").equalsIgnoreCase("copyTemplate")) {
								templateTypeId = requestDetails.getString("TEMPLATE_TYPE_ID");
							}
						}
						else if (operation.equalsIgnoreCase("startTask")) {
							// startTask carries the template type as a plain request parameter.
							templateTypeId = request.getParameter("TEMPLATE_TYPE_ID");
						}
						if (templateTypeId != null) {
							// An unknown template type id makes getString throw, and the outer
							// catch ends tracking for this request.
							String templateTypeName = templateIdVsName.getString(templateTypeId);
							// The default template type is not tracked; the comparison ignores
							// case because the map holds upper-cased names.
							if (!templateTypeName.equalsIgnoreCase("default_template_type")) {
								Criteria templateCrit = new Criteria(Column.getColumn(METrackHandler.TEMPLATES_TRACKING, "TEMPLATE_NAME"), templateTypeName, 0, false);

								Row templateRow = (trackingTemplatesDO != null) ? trackingTemplatesDO.getRow(METrackHandler.TEMPLATES_TRACKING, templateCrit) : null;
								Boolean isAdd = false;
								if (templateRow == null) {
									isAdd = true;
									templateRow = new Row(METrackHandler.TEMPLATES_TRACKING);
									templateRow.set("TEMPLATE_NAME", templateTypeName);
								} else {
									isAdd = false;
								}
								if (operation.equalsIgnoreCase("startTask")) {
									templateRow.set("EXECUTED_COUNT", Long.valueOf(((Long) templateRow.get("EXECUTED_COUNT")).longValue() + 1));
								} else if (operation.equalsIgnoreCase("doOperations")) {
									templateRow.set("COPY_COUNT", Long.valueOf(((Long) templateRow.get("COPY_COUNT")).longValue() + 1));
								}
								// New template rows are added to the cache, which is then written
								// and reloaded at once. Existing rows change only in memory and do
								// not add to noOfClicks here.
								if (isAdd) {
									trackingTemplatesDO.addRow(templateRow);
									CommonUtil.getPersistenceLite().update(trackingTemplatesDO);
									getTrackingTemplatesDO();
								} else {
									trackingTemplatesDO.updateRow(templateRow);
								}
							}
						}
					}
					// Only the task cache is reloaded after the flush; the other caches keep their
					// objects.
					if (this.noOfClicks > 10) {
						updateAllDOS();
						getTrackingTaskDO();
					}
			} else if ((requestedURL.startsWith("/RestAPI/WC/Audit")) || (requestedURL.startsWith("/RestAPI/WC/Alert")) || (requestedURL.startsWith("/RestAPI/WC/Profile"))) {
				// Profile details come from the PROFILE_DETAILS JSON when present; otherwise a
				// minimal object is built holding only REPORT_PROFILE_ID from the plain parameter.
				JSONObject profileDetails;
				if (request.getParameter("PROFILE_DETAILS") != null){
					profileDetails = new JSONObject(request.getParameter("PROFILE_DETAILS"));
				}
				else {
					profileDetails = new JSONObject();
					if (request.getParameter("REPORT_PROFILE_ID") != null) {
						profileDetails.put("REPORT_PROFILE_ID", request.getParameter("REPORT_PROFILE_ID"));
					}
				}
				// Loads the profile map lazily when it was empty at startup; if it is still null,
				// nothing is counted and no flush happens.
				if (this.profileVsName == null) {
					getProfileDetails();
				}
				if ((this.profileVsName != null) && (profileDetails.has("REPORT_PROFILE_ID"))) {
					String reportProfileId = profileDetails.getString("REPORT_PROFILE_ID");
					if ((reportProfileId != null) && (operation != null) && (allowedReportOperations.contains(operation))) {
						if (this.profileVsName.has(reportProfileId)) {
							String profileName = this.profileVsName.getString(reportProfileId);
							// Audit counters are keyed by the shared profile name, so report
							// profiles of the same profile add to one row.
							Criteria crit = new Criteria(Column.getColumn("O365AuditTracking", "PROFILE_NAME"),profileName, 0);
							Row row = (this.trackingAuditDO != null) ? this.trackingAuditDO.getRow("O365AuditTracking", crit) : null;
							if (row != null) {
								Long accessCount = (Long)row.get("ACCESS_COUNT");
								Long alertProfileCount = (Long)row.get("NO_OF_ALERT_PROFILES");
								Long auditProfileCount = (Long)row.get("NO_OF_AUDIT_PROFILES");
								Long creatViews = (Long)row.get("CREATED_VIEWS_COUNT");
								// Access needs INIT_CALL true inside the profile details, for an
								// existing row and for a first-time row below.
								if (((operation.equalsIgnoreCase("getAlertData")) || (operation.equalsIgnoreCase("getAuditData"))) && (profileDetails.has("INIT_CALL")) && (profileDetails.getBoolean("INIT_CALL"))) {
									row.set("ACCESS_COUNT", Long.valueOf(accessCount.longValue() + 1L));
								} else if (operation.equalsIgnoreCase("addReportProfile")) {
									if (profileDetails.optBoolean("IS_ALERT")) {
										row.set("NO_OF_ALERT_PROFILES", Long.valueOf(alertProfileCount.longValue() + 1L));
									} else {
										row.set("NO_OF_AUDIT_PROFILES", Long.valueOf(auditProfileCount.longValue() + 1L));
									}
								} else if (operation.equalsIgnoreCase("createNewView")) {
									row.set("CREATED_VIEWS_COUNT", Long.valueOf(creatViews.longValue() + 1L));
								}
								this.trackingAuditDO.updateRow(row);
								this.noOfClicks += 1;
							} else {
								// First use of a profile name: one counter is set to 1 and the row
								// is inserted immediately, followed by a write and reload of the
								// audit cache.
								row = new Row("O365AuditTracking");
								row.set("PROFILE_NAME", profileName);
								if (((operation.equalsIgnoreCase("getAlertData")) || (operation.equalsIgnoreCase("getAuditData"))) && (profileDetails.has("INIT_CALL")) && (profileDetails.getBoolean("INIT_CALL"))) {
									row.set("ACCESS_COUNT", Integer.valueOf(1));
								} else if (operation.equalsIgnoreCase("addReportProfile")) {
									if (profileDetails.optBoolean("IS_ALERT")) {
										row.set("NO_OF_ALERT_PROFILES", Integer.valueOf(1));
									} else {
										row.set("NO_OF_AUDIT_PROFILES", Integer.valueOf(1));
									}
								} else if (operation.equalsIgnoreCase("createNewView")) {
									row.set("CREATED_VIEWS_COUNT", Integer.valueOf(1));
								}
								DataObject dObj = CommonUtil.getPersistenceLite().constructDataObject();
								dObj.addRow(row);
								CommonUtil.getPersistenceLite().add(dObj);
								if (this.trackingAuditDO != null) {
									CommonUtil.getPersistenceLite().update(this.trackingAuditDO);
								}
								getTrackingAuditDO();
							}
						}
					}
					// This flush check sits inside the profile check, so a request without
					// REPORT_PROFILE_ID never triggers it.
					if (this.noOfClicks > 10) {
						updateAllDOS();
						getTrackingAuditDO();
					}
				}
			} else if ((requestedURL.startsWith("/RestAPI/WC/Technician")) || (requestedURL.startsWith("/RestAPI/WC/HDTAudit"))) {
				// All delegation counters share a single row: the first row of
				// O365DelegationTracking. If trackingDelegationDO is null, size throws and the
				// outer catch logs it.
				if ((allowedReportOperations.contains(operation)) && ((requestedURL.startsWith("/RestAPI/WC/Technician")) || (requestedURL.startsWith("/RestAPI/WC/HDTAudit")))) {
					Boolean isAdd = false;
					Long accessCount;
					Row row;
					if (this.trackingDelegationDO.size("O365DelegationTracking") > 0) {
						row = this.trackingDelegationDO.getFirstRow("O365DelegationTracking");
					} else {
						// With no row yet, a zeroed row is created. Unlike the other branches, it
						// is only added to the cache and reaches the database at the next flush.
						row = new Row("O365DelegationTracking");
						row.set("AUDIT_REPORT_ACCESS",Long.valueOf(0L));
						row.set("ACTIVITY_REPORT_ACCESS",Long.valueOf(0L));
						row.set("DETAILED_VIEW_ACCESS",Long.valueOf(0L));
						isAdd=true;
					}
					if (operation.equalsIgnoreCase("getDetailedView")) {
						accessCount =(Long)row.get("DETAILED_VIEW_ACCESS");
						row.set("DETAILED_VIEW_ACCESS",Long.valueOf(accessCount.longValue() + 1L));
						this.noOfClicks += 1;
					} else if (operation.equalsIgnoreCase("getHDDAudit")) {
						// IS_AUDIT defaults to true, so REQUEST_DETAILS without that key counts as
						// an audit report access, and only an explicit false counts as an activity
						// report access.
						JSONObject requestObject = new JSONObject(request.getParameter("REQUEST_DETAILS").toString());
						Long count;
						if (requestObject.optBoolean("IS_AUDIT", true)) {
							count =(Long)row.get("AUDIT_REPORT_ACCESS");
							row.set("AUDIT_REPORT_ACCESS",Long.valueOf(count.longValue() + 1L));
						} else {
							count =(Long)row.get("ACTIVITY_REPORT_ACCESS");
							row.set("ACTIVITY_REPORT_ACCESS",Long.valueOf(count.longValue() + 1L));
						}
						this.noOfClicks += 1;
					}
					// Other allowed operations on these URLs still store the row but add no click.
					if(isAdd)
						this.trackingDelegationDO.addRow(row);
					else
						this.trackingDelegationDO.updateRow(row);
					if (this.noOfClicks > 10) {
						updateAllDOS();
					}
				}
			} else {
				// Monitoring requests go through updateMonitoringRow, which looks up, creates,
				// stores and flushes the row; this branch only picks the profile name and the
				// counter.
				if ((allowedReportOperations.contains(operation)) && ((requestedURL.startsWith("/RestAPI/WC/Monitoring")))) {
					String profileName = null;
					if (this.monitorVsName == null) {
						getMonitorDetails();
					}
					if (this.monitorVsName != null) {
						// The all-services view has no profile id, so it is counted under the
						// fixed name "ALL_SERVICE".
						if (operation.equalsIgnoreCase("getAllServiceHealth")) {
							profileName = "ALL_SERVICE";
						} else {
							// exportMonitor sends its profile id in EXPORT_DETAILS, other
							// operations in PROFILE_DETAILS. An unknown id triggers one reload of
							// the monitor map, and if the id is still missing, getString throws
							// and the catch logs it.
							JSONObject profileDetails = operation.equalsIgnoreCase("exportMonitor") ? new JSONObject(request.getParameter("EXPORT_DETAILS")) : new JSONObject(request.getParameter("PROFILE_DETAILS"));
							if (!this.monitorVsName.has(profileDetails.get("REPORT_PROFILE_ID").toString())) {
								getMonitorDetails();
							}
							profileName = this.monitorVsName.getString(profileDetails.get("REPORT_PROFILE_ID").toString());
						}
						updateMonitoringRow(profileName,
								new Function<Row, Row>() {
							public Row apply(Row row)
							{
								// Any other allowed operation reaching the monitoring URL throws
								// here. updateMonitoringRow then stops before counting a click,
								// and the outer catch logs it.
								if (operation.equalsIgnoreCase("exportMonitor")) {
									Long exportCount = (Long)row.get("EXPORT_COUNT");
									row.set("EXPORT_COUNT", Long.valueOf(exportCount.longValue() + 1L));
								} else if ((operation.equalsIgnoreCase("getMonitorData")) || (operation.equalsIgnoreCase("getAllServiceHealth")) || (operation.equalsIgnoreCase("getMonitorOverviewData"))) {
									Long accessCount = (Long)row.get("ACCESS_COUNT");
									row.set("ACCESS_COUNT", Long.valueOf(accessCount.longValue() + 1L));
								} else {
									throw new IllegalStateException("Unknown operation tracked in monitoring");
								}
								return row;
							}
						});
					}
				}
				else if ((allowedReportOperations.contains(operation)) && (requestedURL
						.startsWith("/RestAPI/WC/Security"))) {
					String profileName = null;
					if (this.profileVsName == null) {
						getProfileDetails();
					}
					if (this.profileVsName != null) {
						JSONObject details = new JSONObject(request
								.getParameter("DETAILS"));
						if (details.has(
								"REPORT_PROFILE_ID")) {
							Long reportProfileId = Long.valueOf(details
									.getLong("REPORT_PROFILE_ID"));
							if (!this.profileVsName.has(
									reportProfileId.toString())) {
								getProfileDetails();
							}
							if (this.profileVsName
									.has(reportProfileId.toString())) {
								profileName = this.profileVsName
										.getString(reportProfileId
												.toString());
								updateSecurityRow(profileName,
										new Function<Row, Row>() {
									public Row apply(Row row) {
										Long accessCount =
												(Long) row.get("ACCESS_COUNT");
										row.set("ACCESS_COUNT", Long.
												valueOf(accessCount.
														longValue() + 1L));
										return row;
									}
								});
							}
						}
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Finds the monitoring counter row by profile name, creating it if absent, and applies
	 * rowUpdater. A new row is added, the cache is written and reloaded at once, and the click
	 * still counts. An existing row is updated in memory and triggers a full flush after more than
	 * ten clicks. A null profileName throws IllegalArgumentException.
	 */
	public synchronized void updateMonitoringRow(String profileName, Function<Row, Row> rowUpdater) throws Exception {
		Preconditions.checkArgument(profileName != null, "ProfileName is null for metrack");
		Criteria crit = new Criteria(Column.getColumn("O365MonitorTracking","PROFILE_NAME"), profileName, 0);
		Row row = this.trackingMonitorDO.getRow("O365MonitorTracking", crit);
		boolean isAdd = false;
		if (row == null) {
			row = new Row("O365MonitorTracking");
			row.set("PROFILE_NAME", profileName);
			isAdd = true;
		}
		// If the updater throws, nothing has been stored yet and noOfClicks is unchanged; the
		// exception goes to the caller.
		row = rowUpdater.apply(row);
		this.noOfClicks += 1;
		if (isAdd) {
			this.trackingMonitorDO.addRow(row);
			CommonUtil.getPersistenceLite().update(this.trackingMonitorDO);
			getTrackingMonitorDO();
		} else {
			this.trackingMonitorDO.updateRow(row);
			if (this.noOfClicks > 10) {
				updateAllDOS();
				getTrackingMonitorDO();
			}
		}
	}

	/**
	 * Works like updateMonitoringRow for the security table; the fourth criteria argument, false,
	 * is passed as in the template lookup.
	 */
	public synchronized void updateSecurityRow(String profileName, Function<Row, Row> rowUpdater) throws Exception {
		Preconditions.checkArgument(profileName != null, "ProfileName is null for metrack");

		Criteria crit = new Criteria(Column.getColumn("O365SecurityTracking", "PROFILE_NAME"), profileName, 0, false);

		Row row = this.trackingSecurityDO.getRow("O365SecurityTracking", crit);

		boolean isAdd = false;
		if (row == null) {
			row = new Row("O365SecurityTracking");
			row.set("PROFILE_NAME", profileName);
			isAdd = true;
		}
		row = rowUpdater.apply(row);
		this.noOfClicks += 1;
		if (isAdd) {
			this.trackingSecurityDO.addRow(row);
			CommonUtil.getPersistenceLite().update(this.trackingSecurityDO);
			getTrackingSecurityDO();
		} else {
			this.trackingSecurityDO.updateRow(row);
			if (this.noOfClicks > 10) {
				updateAllDOS();
				getTrackingSecurityDO();
			}
		}
	}

	/**
	 * Keeps counters per pair of task name and report name, taken from TASK_ID and RTM_REPORT_ID.
	 * It reloads the report map once for an unknown report id, and getString then throws if the id
	 * is still unknown. Unlike the other update methods, a newly inserted row does not add to
	 * noOfClicks.
	 */
	public void updateRTMInfoRow(HttpServletRequest request, Function<Row, Row> rowUpdater) throws Exception {
		String taskId = request.getParameter("TASK_ID");
		boolean isAdd = false;
		if (!this.reportsIdVsName.has(request.getParameter("RTM_REPORT_ID"))){
			getReportDetails();
		}
		String reportName = this.reportsIdVsName.getString(request.getParameter("RTM_REPORT_ID"));
		// JSONObject.get throws JSONException for a missing key, so TASK_ID must already be in
		// taskIdVsName; trackUsage checks that before calling.
		Criteria criteria = new Criteria(Column.getColumn("O365ReportsToManagementTracking","MGMT_NAME"),this.taskIdVsName.get(taskId), 0).and(Column.getColumn("O365ReportsToManagementTracking", "REPORT_NAME"),reportName, 0);
		Row trackingRow = this.trackingReportsToTasksDO.getRow("O365ReportsToManagementTracking", criteria);
		if (trackingRow == null) {
			isAdd = true;
			trackingRow = new Row("O365ReportsToManagementTracking");
			trackingRow.set("MGMT_NAME",this.taskIdVsName.get(taskId));
			trackingRow.set("REPORT_NAME",reportName);
		}
		trackingRow = rowUpdater.apply(trackingRow);
		if (isAdd) {
			this.trackingReportsToTasksDO.addRow(trackingRow);
			CommonUtil.getPersistenceLite().update(this.trackingReportsToTasksDO);
			getReportsToManagementTrackingRow();
		} else {
			this.trackingReportsToTasksDO.updateRow(trackingRow);
			this.noOfClicks += 1;
			if (this.noOfClicks > 10) {
				updateAllDOS();
				getReportsToManagementTrackingRow();
			}
		}
	}

	/**
	 * Writes every tracking cache back in a fixed order and resets the click count. If any update
	 * throws, the later caches are skipped and the count is not reset, so the next tracked request
	 * tries the flush again.
	 */
	public void updateAllDOS() {
		try {
			CommonUtil.getPersistenceLite().update(this.trackingReportsDO);
			CommonUtil.getPersistenceLite().update(this.trackingAuditDO);
			CommonUtil.getPersistenceLite().update(this.trackingMonitorDO);
			CommonUtil.getPersistenceLite().update(this.trackingDelegationDO);
			CommonUtil.getPersistenceLite().update(this.trackingReportsToTasksDO);
			CommonUtil.getPersistenceLite().update(this.trackingSecurityDO);
			CommonUtil.getPersistenceLite().update(this.trackingTasksDO);
			CommonUtil.getPersistenceLite().update(this.trackingTemplatesDO);
			this.noOfClicks = 0;
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Returns one Properties per cached report tracking row, copying every non-null column except
	 * TRACKING_ID. Properties rejects null values, hence the null check. Counts not yet flushed
	 * are included because the cache is read directly.
	 */
	public Vector<Properties> getReportsUsage() {
		Vector<Properties> reportsUsage = new Vector();
		try {
			if (!this.trackingReportsDO.isEmpty()) {
				Iterator it = this.trackingReportsDO.getRows("O365ReportsTracking");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for (String column : columns) {
						if ((!column.equals("TRACKING_ID")) && (row.get(column) != null)) {
							reportAccess.put(column, row.get(column));
						}
					}
					reportsUsage.add(reportAccess);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		return reportsUsage;
	}

	/**
	 * Reads user templates, their types and optional technician delegations in one fetch, then
	 * totals them per template type. For example, a type with 2 templates, one of them delegated
	 * to 3 technicians, and tracking counts copy 1 and executed 0 yields CREATED_COUNT 2,
	 * DELEGATED_COUNT 3, COPY_COUNT 1 and EXECUTED_COUNT 0.
	 */
	public Vector<Properties> getTemplatesUsage() {
		Vector<Properties> templatesUsage = new Vector<Properties>();
		try {
			List<String> tables = new ArrayList<>();
			tables.add("ADSUITemplates");
			tables.add("ADSUITemplateTypes");
			tables.add("ADSTechnicianDelegatedTemplates");
			List<String> optional =new ArrayList<>();
			optional.add("ADSTechnicianDelegatedTemplates");
			DataObject templatesDO = CommonUtil.getPersistenceLite().get(tables, optional,new Criteria(Column.getColumn("ADSUITemplateTypes","TEMPLATE_TYPE_NAME"), "o365.management.template_name.default_template_type",1,false).and(new Criteria(Column.getColumn("ADSUITemplates","IS_SYSTEM"), Boolean.valueOf(false),0)));
			if (!templatesDO.isEmpty()) {
				Iterator<Row> rows = templatesDO.getRows("ADSUITemplateTypes");
				while (rows.hasNext()) {
					Row row = rows.next();
					String templateTypeName = (String) row.get("TEMPLATE_TYPE_NAME");
					templateTypeName = StringUtils.remove(templateTypeName, "o365.management.template_name.");
					int count = 0;
					int delegatedCount = 0;
					int copyCount = 0;
					int execCount = 0;
					// Delegations are counted for every template of this type, so DELEGATED_COUNT
					// sums technician links across templates, not distinct technicians.
					Iterator<Row> templatesDORows = templatesDO.getRows("ADSUITemplates",new Criteria(Column.getColumn("ADSUITemplates","TEMPLATE_TYPE_ID"), row.get("TEMPLATE_TYPE_ID"),0));
					while (templatesDORows.hasNext()) {
						count++;
						Row templateRow = templatesDORows.next();
						Iterator<Row> delegatedDORows = templatesDO.getRows("ADSTechnicianDelegatedTemplates",new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates","TEMPLATE_ID"), templateRow.get("TEMPLATE_ID"),0));
						while (delegatedDORows.hasNext()) {
							delegatedCount++;
							delegatedDORows.next();
						}
					}
					if (!this.trackingTemplatesDO.isEmpty()) {
						Row trackingRow = this.trackingTemplatesDO.getRow(METrackHandler.TEMPLATES_TRACKING,new Criteria(Column.getColumn(METrackHandler.TEMPLATES_TRACKING, "TEMPLATE_NAME"),templateTypeName, 0, false));
						if (trackingRow != null) {
							// Parsing through toString accepts Long or Integer column values; the
							// counts are narrowed to int.
							copyCount = Integer.parseInt(trackingRow.get("COPY_COUNT").toString());
							execCount = Integer.parseInt(trackingRow.get("EXECUTED_COUNT").toString());
						}
					}
					// Types with every count at zero are left out of the result.
					if ((copyCount != 0) || (execCount != 0) || (delegatedCount != 0) || (count != 0)){
						Properties properties = new Properties();
						properties.put("TEMPLATE_TYPE_NAME", templateTypeName.toUpperCase());
						properties.put("CREATED_COUNT", Integer.valueOf(count));
						properties.put("COPY_COUNT", Integer.valueOf(copyCount));
						properties.put("DELEGATED_COUNT", Integer.valueOf(delegatedCount));
						properties.put("EXECUTED_COUNT", Integer.valueOf(execCount));
						templatesUsage.add(properties);
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	return templatesUsage;
	}

	/**
	 * Sums GENERATION_COUNT over the cached rows. If a row's value is null, the exception is
	 * logged and the sum gathered so far is returned.
	 */
	public Long getNumberOfReportGeneration() {
		Long generationCount = Long.valueOf(0L);
		try {
			if (!this.trackingReportsDO.isEmpty()) {
				Iterator it = this.trackingReportsDO.getRows("O365ReportsTracking");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					generationCount =Long.valueOf(generationCount.longValue() + ((Long) row.get("GENERATION_COUNT")).longValue());
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		return generationCount;
	}

	/**
	 * Returns one Properties per update audit row, with product name, version, build, formatted
	 * update time, status, and the license or admin mail ("NA" when absent). Logs are uploaded for
	 * a row only when the last upgrade of this product failed on that same build number and its
	 * logs are not yet uploaded.
	 */
	public static Vector rumAudit() {
		Vector<Properties> adsVec = new Vector<Properties>();
		try {
			String productName = CommonUtil.getProductName();
			Long lastFailedPPM = null;
			if (RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
				JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
				if (failedDetails.has("BUILD_NO")) {
					lastFailedPPM = failedDetails.getLong("BUILD_NO");
				}
			}
			DataObject rumaudit = CommonUtil.getPersistenceLite().get("ADSRUMAudit", (Criteria) null);
			DataObject products = CommonUtil.getPersistenceLite().get("ADSProducts",(Criteria) null);
			if (!rumaudit.isEmpty()) {
				Iterator it = rumaudit.getRows("ADSRUMAudit");
				JSONObject license = LicenseManager.getLicenseDetails();
				JSONObject mail = MailHandler.getMailSettings();
				SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
				while (it.hasNext()) {
					Properties pro = new Properties();
					Row rumauditRow = (Row) it.next();
					// A PRODUCT_ID with no product row leaves productRow null; the next access
					// throws, and the entries built so far are returned.
					Row productRow = products.getRow("ADSProducts",new Criteria(Column.getColumn("ADSProducts","PRODUCT_ID"), Long.valueOf(((Long) rumauditRow.get("PRODUCT_ID")).longValue()),0));
					Long buildNo = (Long) rumauditRow.get("BUILD_NO");
					pro.put("PRODUCT_NAME",productRow.get("PRODUCT_NAME"));
					pro.put("VERSION", rumauditRow.get("VERSION"));
					pro.put("BUILD_NO", buildNo);
					Date installedOn = new Date(((Long) rumauditRow.get("UPDATED_TIME")).longValue());
					pro.put("UPDATED_TIME",dateFormat.format(installedOn));
					pro.put("STATUS", rumauditRow.get("STATUS"));
					pro.put("STATUS_MESSAGE",rumauditRow.get("STATUS_MESSAGE"));
					pro.put("CUSTOMER_EMAIL", license.has("LICENSE_MAIL_ID") ? license.getString("LICENSE_MAIL_ID"): "NA");
					pro.put("ADMIN_EMAIL", mail.has("ADMIN_MAIL_ID") ? mail.getString("ADMIN_MAIL_ID"): "NA");
					if ((lastFailedPPM != null) && (buildNo.equals(lastFailedPPM)) && (productName.equalsIgnoreCase(productRow.get("PRODUCT_NAME").toString())) && (!BonitasUpload.isLogsUploaded(buildNo))) {
						String failedBuildNo = rumauditRow.get("BUILD_NO").toString();
						pro = logsUpload(failedBuildNo, pro);
					}
					adsVec.add(pro);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
			out.log(Level.INFO, "error in rumAudit()");
		}
		return adsVec;
	}

	/**
	 * Uses the default resource bundle for the destination address.
	 */
	public static Properties logsUpload(String buildNo, Properties pro) {
		return logsUpload(
				buildNo, pro,
				HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Uploads logs for a failed build and stores the returned link as LOGS_URL, or "NA" when none
	 * comes back. The resource address is both sender and recipient. The customer reference
	 * prefers CUSTOMER_EMAIL, then ADMIN_EMAIL; when both are "NA" it prints as "null". On failure
	 * pro is returned without LOGS_URL.
	 */
	public static Properties logsUpload(String buildNo, Properties pro, ADSResourceBundle rb) {
		try {
			String toAddress = rb.getString(
					"o365.common.text.email");
			String fromAddress = toAddress;
			String customerAddress = null;
			if (!"NA".equals(pro.getProperty("CUSTOMER_EMAIL"))) {
				customerAddress = pro.getProperty("CUSTOMER_EMAIL");
			} else if (!"NA".equals(pro.getProperty("ADMIN_EMAIL"))) {
				customerAddress = pro.getProperty("ADMIN_EMAIL");
			}
			Boolean informCustomer = Boolean.FALSE;
			String messageContent = "[Robo Update Failed] - Logs uploaded automatically. Reference CID : " + customerAddress;
			String logURL =BonitasUpload.uploadAndGetBonitasURL(fromAddress, toAddress,messageContent, informCustomer,buildNo);
			pro.put("LOGS_URL",
					logURL != null ? logURL : "NA");
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
			out.log(Level.INFO, "error while uploading logs");
		}
		return pro;
	}

	/**
	 * Copies each cached report-to-task row into Properties, dropping TRACKING_ID and null
	 * columns, the same way getReportsUsage does.
	 */
	public Vector<Properties> getReportsToManagementUsage(){
		Vector<Properties> reportsUsage = new Vector();
		try {
			if (!this.trackingReportsToTasksDO.isEmpty()){
				Iterator it = this.trackingReportsToTasksDO.getRows("O365ReportsToManagementTracking");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for (String column : columns) {
						if ((!column.equals("TRACKING_ID")) && (row.get(column) != null)) {
							reportAccess.put(column, row.get(column));
						}
					}
					reportsUsage.add(reportAccess);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		return reportsUsage;
	}

	/**
	 * Copies each cached management tracking row into Properties, dropping TRACKING_ID and null
	 * columns.
	 */
	public Vector<Properties> getMgmtUsage(){
		Vector<Properties> management = new Vector();
		try {
			if (!this.trackingTasksDO.isEmpty()){
				Iterator it = this.trackingTasksDO.getRows("O365ManagementTracking");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for (String column : columns) {
						if ((!column.equals("TRACKING_ID")) && (row.get(column) != null)) {
							reportAccess.put(column, row.get(column));
						}
					}
					management.add(reportAccess);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		return management;
	}

	/**
	 * Copies each audit tracking row, dropping TRACKING_ID and ENABLED. ENABLED_PROFILES_COUNT is
	 * the number of report profiles whose PROFILE_ID matches the profile details row with the same
	 * PROFILE_NAME.
	 */
	public Vector<Properties> getAuditUsage() {
		Vector<Properties> audit = new Vector();
		try {
			if (!this.trackingAuditDO.isEmpty()) {
				DataObject reportProfiles = CommonUtil.getPersistenceLite().get("O365ProfileDetails", (Criteria) null);
				Iterator it = this.trackingAuditDO.getRows("O365AuditTracking");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for (String column : columns) {
						if ((!column.equals("TRACKING_ID")) && (!column.equals("ENABLED")) && (row.get(column) != null)) {
							reportAccess.put(column, row.get(column));
						}
						if (!reportProfiles.isEmpty()) {
							// When no details row has this name, r is null and the next call
							// throws. The catch ends the whole list, so later rows are missing.
							Row r = reportProfiles.getRow("O365ProfileDetails",new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"), row.get("PROFILE_NAME"),0));
							Long enabledCount = DBUtil.getCount("O365ReportProfiles",new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"),r.get("PROFILE_ID"),0));
							reportAccess.put("ENABLED_PROFILES_COUNT", enabledCount);
						}
					}
					audit.add(reportAccess);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		return audit;
	}

	/**
	 * Returns at most one entry: the single delegation counter row plus login session, role and
	 * technician counts. It is added only when there is at least one role or one counted
	 * technician.
	 */
	public Vector<Properties> getDelegationUsage() {
		Vector<Properties> delegation = new Vector<Properties>();
		try {
			Properties properties = new Properties();
			if (!this.trackingDelegationDO.isEmpty()) {
				Row row = this.trackingDelegationDO.getFirstRow("O365DelegationTracking");
				List<String> columns = row.getColumns();
				for (String column : columns) {
					if ((!column.equals("TRACKING_ID")) && (row.get(column) != null)) {
						properties.put(column, row.get(column));
					}
				}
			}
		properties.put("NO_OF_TECH_LOGINS", DBUtil.getCount("AAAAccSession", (Criteria) null));
		JSONArray rolesArray = HDTRoleHandler.metrackRoleDetails();
		properties.put("ROLES_DETAILS", rolesArray);
		properties.put("NO_OF_ROLES", Integer.valueOf(rolesArray.length()));
		// Counts AAALogin rows by a DOMAINNAME criteria against the authentication constant, using
		// the comparator shown.
		Long techCount = DBUtil.getCount("AAALogin",
				new Criteria(Column.getColumn("AAALogin",
						"DOMAINNAME"), AuthConstants.O365_AUTHENTICATION,
						1));
		properties.put("NO_OF_TECHS", techCount);
		if ((rolesArray.length() > 0) || (techCount.longValue() > 0L)) {
			delegation.add(properties);
		}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		return delegation;
	}

	/**
	 * Returns one entry per security tracking row, with its access count and the profile
	 * statistics from getUsageForProfile, and logs the whole list at INFO.
	 */
	public Vector<Properties> getSecurityUsage() {
		Vector<Properties> securityUsage = new Vector();
		try {
			if (!this.trackingSecurityDO.isEmpty()) {
				Iterator<Row> rows = this.trackingSecurityDO.getRows("O365SecurityTracking");
				while (rows.hasNext()) {
					Row row = rows.next();
					String profileName = (String) row.get("PROFILE_NAME");
					Properties properties = new Properties();
					properties.put("PROFILE_NAME",
							profileName);
					properties.put("ACCESS_COUNT",
							row.get("ACCESS_COUNT"));
					properties = getUsageForProfile(profileName,
							properties);
					securityUsage.add(properties);
				}
			}
			out.info("Metrack Security: " +
					securityUsage.toString());
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		return securityUsage;
	}

	/**
	 * Adds NO_OF_PROFILES, ENABLED_COUNT and FILTER_DETAILS for the content report profiles under
	 * a profile name. FILTER_DETAILS maps each report profile name to the COLUMN_NAME of every
	 * condition reached through its rules. With two profiles, one enabled and one having
	 * conditions on two columns, the counts are 2 and 1. Nothing is added when no profile matches.
	 */
	private Properties getUsageForProfile(String profileName, Properties properties) {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
			sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" },2));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setCriteria(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_NAME"),profileName, 0, false).and(new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_TYPE"), ProfileConstants.CONTENT_PROFILE, 0)));
			DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
			int enabledCount = 0;
			if (!dObj.isEmpty()) {
				properties.put("NO_OF_PROFILES",
						Integer.valueOf(dObj.size("O365ReportProfiles")));
				JSONObject filters = new JSONObject();
				Iterator<Row> reportProfileRows = dObj.getRows("O365ReportProfiles");
				while (reportProfileRows.hasNext()) {
					Row reportProfileRow = reportProfileRows.next();
					if ((Boolean) reportProfileRow.get("ENABLED")) {
						enabledCount++;
					}
					Long reportProfileId = (Long) reportProfileRow.get("REPORT_PROFILE_ID");
					// Runs one joined query per report profile to walk from rules to their
					// conditions; only the condition rows are read from the result.
					SelectQuery childQuery = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
					childQuery.addJoin(new Join("O365ReportProfiles", "O365ReportProfileRules",new String[] { "REPORT_PROFILE_ID" }, new String[] { "REPORT_PROFILE_ID" }, 1));
					childQuery.addJoin(new Join("O365ReportProfileRules","O365Rules",new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
					childQuery.addJoin(new Join("O365Rules", "O365RuleConditions",new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
					childQuery.addJoin(new Join("O365RuleConditions", "O365Conditions",new String[] { "CONDITION_ID" }, new String[] { "CONDITION_ID" }, 1));
					childQuery.addJoin(new Join("O365Conditions", "O365ConditionValues",new String[] { "CONDITION_ID" }, new String[] { "CONDITION_ID" }, 1));
					childQuery.addSelectColumn(Column.getColumn(null,"*"));
					childQuery.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"),reportProfileId, 0));
					DataObject childDo = CommonUtil.getPersistenceLite().get(childQuery);
					Iterator<Row> condtions = childDo.getRows("O365Conditions");
					JSONArray filter = new JSONArray();
					while (condtions.hasNext()) {
						Row condition = condtions.next();
						filter.put(condition.get("COLUMN_NAME"));
					}
					filters.put((String) reportProfileRow.get("REPORT_PROFILE_NAME"),filter);
				}
				properties.put("FILTER_DETAILS", filters);
				properties.put("ENABLED_COUNT",
						Integer.valueOf(enabledCount));
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
		return properties;
	}
	
	/**
	 * Returns one entry per password expiry schedule. Each entry holds counts of accounts, groups,
	 * domains, and notification rows split by IS_EXPIRED, plus the four schedule flags as 1 or 0.
	 */
	public Vector<Properties> getPENUsage() {
	Vector<Properties> pwdExpiry = new Vector();
		try {
			List<String> tableList = new ArrayList();
			tableList.add("O365PasswordExpScheduleDetails");
			tableList.add("O365PasswordExpMailDetails");
			DataObject dObj = CommonUtil.getPersistenceLite().get(tableList,(Criteria) null);
			Iterator scheduleIt = dObj.getRows("O365PasswordExpScheduleDetails",(Criteria) null);
			while (scheduleIt.hasNext()) {
				Properties props = new Properties();
				Row scheduleRow = (Row) scheduleIt.next();
				props.put("NO_OF_TENANTS",DBUtil.getCount("O365PasswordExpSchedAccount",new Criteria(Column.getColumn("O365PasswordExpSchedAccount","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0)));
				props.put("NO_OF_GROUPS",DBUtil.getCount("O365PasswordExpSchedGroups",new Criteria(Column.getColumn("O365PasswordExpSchedGroups","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0)));
				props.put("NO_OF_DOMAINS",DBUtil.getCount("O365PasswordExpSchedDomains",new Criteria(Column.getColumn("O365PasswordExpSchedDomains","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0)));
				props.put("NO_OF_EXPIRY_MAILS",DBUtil.getCount("O365PasswordExpNotifyDetails",new Criteria(Column.getColumn("O365PasswordExpNotifyDetails","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0).and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails","IS_EXPIRED"),Boolean.valueOf(false),0))));
				props.put("NO_OF_EXPIRED_MAILS",DBUtil.getCount("O365PasswordExpNotifyDetails",new Criteria(Column.getColumn("O365PasswordExpNotifyDetails","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0).and(new Criteria(Column.getColumn("O365PasswordExpNotifyDetails","IS_EXPIRED"),Boolean.valueOf(true),0))));
				// Each flag is unboxed, so a null column throws and the catch ends the list early.
				props.put("EX_UNLICENSED_USERS", ((Boolean)scheduleRow.get("EXCLUDE_UNLICENSED_USERS")).booleanValue() ? 1 : 0);
				props.put("EX_DISABLED_USERS", ((Boolean)scheduleRow.get("EXCLUDE_DISABLED_USERS")).booleanValue() ? 1 : 0);
				props.put("RETRY_SCHEDULER", ((Boolean)scheduleRow.get("RETRY_NOTIFICATION")).booleanValue() ? 1 : 0);
				props.put("NOTIFY_ADMIN", ((Boolean)scheduleRow.get("IS_MAIL_TO_ADMIN")).booleanValue() ? 1 : 0);
				// MAIL_ATTACHMENT holds a JSON array per mail row, and the lengths are summed;
				// mail rows with arrays of 2 and 1 items give NO_OF_ATTACHMENTS 3.
				Iterator attachmentIterator = dObj.getRows("O365PasswordExpMailDetails",new Criteria(Column.getColumn("O365PasswordExpMailDetails","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0));
				int attachmentCount = 0;
				while (attachmentIterator.hasNext()) {
					Row attachmentRow = (Row) attachmentIterator.next();
					JSONArray attachArray = new JSONArray((String)attachmentRow.get("MAIL_ATTACHMENT"));
					attachmentCount += attachArray.length();
				}
				props.put("NO_OF_ATTACHMENTS",Integer.valueOf(attachmentCount));
				pwdExpiry.add(props);
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
		}
	return pwdExpiry;
	}

	/**
	 * Copies each monitoring tracking row, dropping TRACKING_ID and null columns, and adds
	 * NOTIFICATION_ENABLED. That is true when at least one monitor profile with this name has a
	 * joined alert setting whose ALERT_ENABLED is true.
	 */
	public Vector<Properties> getMonitoringUsage() {
		Vector<Properties> monitoring = new Vector();
		try {
		if (!this.trackingMonitorDO.isEmpty()) {
		Iterator it = this.trackingMonitorDO.getRows("O365MonitorTracking");
		while (it.hasNext()) {
		Row row = (Row) it.next();
		List<String> columns = row.getColumns();
		Properties monitorAccess = new Properties();
		for (String column : columns) {
			if ((!column.equals("TRACKING_ID")) &&
		                  (row.get(column) != null)) {
		                monitorAccess.put(column, row.get(column));
		              }
		            }
		            // Stored names are profile names, such as "ALL_SERVICE", not ids, so this
		            // lookup by id usually falls back to the stored name itself. A null
		            // monitorVsName throws and the catch ends the list.
		            String profileName = this.monitorVsName.optString((String)row.get("PROFILE_NAME"),(String)row.get("PROFILE_NAME"));

		            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
		            sq.addJoin(new Join("O365MonitorReportProfiles","O365MonitorProfileAlertSettings" , new String[] {"MONITOR_REPORT_PROFILE_ID"}, new String[] {"MONITOR_REPORT_PROFILE_ID"}, 1));
		            sq.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"), profileName, 0).and(Column.getColumn("O365MonitorProfileAlertSettings", "ALERT_ENABLED"), Boolean.valueOf(true), 0));
		            sq.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "MONITOR_REPORT_PROFILE_ID"));
		            monitorAccess.put("NOTIFICATION_ENABLED", Boolean.valueOf(DBUtil.getUnmodifiedQueryCount(sq) > 0));
		            monitoring.add(monitorAccess);
		          }
		        }
		      }
		      catch (Exception e)
		      {
		        out.log(Level.INFO, e.getMessage(), e);
		      }
		      return monitoring;
		    }

	/**
	 * Lists every automation with its task names, automation type, data source and summed run
	 * history, reading all automation tables in one fetch. Only the first three tables are
	 * required. Missing task or report maps are loaded first.
	 */
	public Vector getAutomationUsage()
	{
	Vector<Properties> automation = new Vector();
	try
	{
	if (this.taskIdVsName == null) {
	getTaskDetails();
	}
		if (this.reportsIdVsName == null) {
		getReportDetails();
		}
		JSONObject history = getAutomationHistory();

		List<String> tables = new ArrayList();
		tables.add("O365Automations");
		tables.add("O365AutomationVsDatasource");
		tables.add("O365DataSourceConfig");
		tables.add("O365AutomationVsTasks");
		tables.add("O365AutomationVsPolicy");
		tables.add("O365AutomationPolicies");
		tables.add("ADSFlowDetails");
		tables.add("ADSFlowObjects");
		tables.add("O365FlowObjectTaskMap");
		tables.add("O365ReportDataSource");
		List<String> optional = new ArrayList();
		optional.add("O365AutomationVsTasks");
		optional.add("O365AutomationVsPolicy");
		optional.add("O365AutomationPolicies");
		optional.add("ADSFlowDetails");
		optional.add("ADSFlowObjects");
		optional.add("O365FlowObjectTaskMap");
		optional.add("O365ReportDataSource");

		DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optional,(Criteria)null);
		if (!dObj.isEmpty()) {
		Iterator<Row> rows = dObj.getRows("O365Automations");
		while (rows.hasNext())
		{
		Row row = rows.next();
		Long automationId = (Long)row.get("AUTOMATION_ID");
		JSONArray tasks = new JSONArray();
		Properties automationProp = new Properties();
		Row policyRow = dObj.getRow("O365AutomationVsPolicy", new Criteria(Column.getColumn("O365AutomationVsPolicy", "AUTOMATION_ID"), automationId, 0));
		Row automationRow = dObj.getRow("O365AutomationVsTasks", new Criteria(Column.getColumn("O365AutomationVsTasks", "AUTOMATION_ID"), automationId, 0));

		// An automation with a policy collects its tasks from the policy's flow objects and is
		// labelled "AUTOMATION_TASK". Otherwise a direct task link labels it "AUTOMATION_POLICY".
		// The key written is "AUTOMATION_TYPE " with a trailing space, so readers must use that
		// exact string.
		if (policyRow != null)
		{
		Long policyId = (Long)policyRow.get("AUTOMATION_POLICY_ID");
		Row policyDetails = dObj.getRow("O365AutomationPolicies", new Criteria(Column.getColumn("O365AutomationPolicies", "AUTOMATION_POLICY_ID"), policyId, 0));
		Long flowId = (Long)policyDetails.get("FLOW_ID");
		Iterator<Row> objectRows = dObj.getRows("ADSFlowObjects", new Criteria(Column.getColumn("ADSFlowObjects", "FLOW_ID"), flowId, 0));
		while (objectRows.hasNext())
		{
		Long flowObjectId = (Long)objectRows.next().get("UNIQUE_FLOW_OBJECT_ID");
		if ((flowObjectId != null) && (dObj.getRow("O365FlowObjectTaskMap", new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"), flowObjectId, 0)) != null))
		{
		Long taskId = (Long)dObj.getRow("O365FlowObjectTaskMap", new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"), flowObjectId, 0)).get("TASK_ID");

		// JSONObject.get throws for a task id missing from the map, which ends the whole list
		// through the catch below.
		tasks.put(this.taskIdVsName.get(taskId.toString()));
		}
		}
		automationProp.put("AUTOMATION_TYPE ", "AUTOMATION_TASK");
		}
		else if (automationRow != null) {
		automationProp.put("AUTOMATION_TYPE ", "AUTOMATION_POLICY");
		Long taskId = (Long)automationRow.get("TASK_ID");
		tasks.put(this.taskIdVsName.get(taskId.toString()));
		}
		Row dataSourceRow = dObj.getRow("O365AutomationVsDatasource", new Criteria(Column.getColumn("O365AutomationVsDatasource", "AUTOMATION_ID"), automationId, 0));
		if (dataSourceRow != null) {
		Long dataSourceId = (Long)dataSourceRow.get("DATA_SOURCE_CONFIG_ID");
		Row reportConfig = dObj.getRow("O365ReportDataSource", new Criteria(Column.getColumn("O365ReportDataSource", "REPORT_CONFIG_ID"), dataSourceId, 0));
		if (reportConfig != null) {
		Long reportId = (Long)reportConfig.get("REPORT_ID");
		automationProp.put("DATA_SOURCE_REPORT", this.reportsIdVsName.get(reportId.toString()));
		}
		Row dataSource = dObj.getRow("O365DataSourceConfig", new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), dataSourceId, 0));
		// DATA_SOURCE_TYPE 1 is reported as "CSV"; any other value is reported as "REPORT".
		int type = Integer.parseInt(dataSource.get("DATA_SOURCE_TYPE").toString());
		automationProp.put("DATA_SOURCE_TYPE", type == 1 ? "CSV" : "REPORT");
		}
		automationProp.put("AUTOMATION_ID", automationId);
		automationProp.put("AUTOMATION_NAME", row.get("AUTOMATION_NAME"));
		automationProp.put("AUTOMATION_TASK", tasks.toString());
		// Automations with no history rows get no execution counts.
		if (history.has(automationId.toString())) {
		JSONObject object = history.getJSONObject(automationId.toString());
		automationProp.put("SCHEDULED_EXECUTION_SUCCESS", object.optString("SCHEDULED_EXECUTION_SUCCESS"));

		automationProp.put("SCHEDULED_EXECUTION_FAILURE", object.optString("SCHEDULED_EXECUTION_FAILURE"));
		}
		automation.add(automationProp);
		}
		}
		}
		catch (Exception e)
		{
		out.log(Level.INFO, e.getMessage(), e);
		}
		return automation;
		}

	/**
	 * Sums SUCCESS_COUNT and FAILURE_COUNT per AUTOMATION_ID through the relational API, keyed by
	 * the id as a string. History rows (5, 2, 0) and (5, 3, 1) give {"5": {success 5, failure 1}}.
	 * The connection and data set are closed in finally on every path, and on failure the entries
	 * gathered so far are returned.
	 */
	private JSONObject getAutomationHistory() {
		JSONObject object = new JSONObject();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365AutomationHistory"));
			query.addSelectColumn(Column.getColumn("O365AutomationHistory", "AUTOMATION_ID"));
			query.addSelectColumn(Column.getColumn("O365AutomationHistory","SUCCESS_COUNT").summation());
			query.addSelectColumn(Column.getColumn("O365AutomationHistory","FAILURE_COUNT").summation());
			query.addGroupByColumn(Column.getColumn("O365AutomationHistory","AUTOMATION_ID"));
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				JSONObject status = new JSONObject();
				// DataSet columns are numbered from 1 in select order: the id, then the success
				// sum, then the failure sum.
				status.put("SCHEDULED_EXECUTION_SUCCESS",dataSet.getValue(2));
				status.put("SCHEDULED_EXECUTION_FAILURE",dataSet.getValue(3));
				object.put(dataSet.getAsLong(1).toString(), status);
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
			return object;
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return object;
	}
}
