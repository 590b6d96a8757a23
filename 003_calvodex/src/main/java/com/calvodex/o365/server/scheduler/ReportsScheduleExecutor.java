/*
 * Runs one report schedule from start to end. It first checks which scheduled reports the user may
 * run and fails the rest. It then groups the remaining reports so that related reports are served
 * by one generation. For scheduler type 2 each group is only generated and its status recorded.
 * For other types a group is served by a job that is already running, by a recent generation, or
 * by a new generation when allowed, and then exported to files. scheduleDetails is shared and
 * changed in place: schRepDetails copies the current report's columns into it, so each step loads
 * the report it needs before reading those fields. Finished jobs go through
 * scheduleJobNotifierSuccess or scheduleJobNotifierFailed, either at once or later through a
 * JobNotifier, and these export each report or record its status.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.jobs.JobNotifier;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.export.ReportExportUtil;
import com.calvodex.o365.server.reports.export.ReportsExportHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReportsScheduleExecutor extends ScheduleExecutorImpl implements Runnable {

	/**
	 * The schedule's JSON. exportSchedule adds IS_SCHEDULE and LOGO_PATH to it, and schRepDetails
	 * keeps overwriting its report columns, so its REPORT_ID, OBJECT_TYPE and CLASS_NAME belong to
	 * whichever report was loaded last.
	 */
	JSONObject scheduleDetails;
	/**
	 * Turns display-name, description and header keys into text for exported files.
	 */
	ADSResourceBundle rb;
	/**
	 * Environment flags read once at construction; hasPreRequisiteIssues reads the
	 * module-availability flags from here.
	 */
	JSONObject envDetails = null;

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Package-private, so executors are built from this package; each instance serves one run of
	 * one schedule.
	 */
	ReportsScheduleExecutor(JSONObject scheduleDetails, ADSResourceBundle rb) {
		this.scheduleDetails = scheduleDetails;
		this.rb = rb;
		envDetails = Office365Handler.getEnvironmentDetails();
	}

	/**
	 * Copies every column of the report row into reportDetails, overwriting keys of the same name.
	 * A null or empty CUSTOM_DESC removes any earlier custom description. An
	 * unknown id changes nothing.
	 */
	public static void schRepDetails(DataObject dataObj, Long repId, JSONObject reportDetails) {
		logger.log(Level.FINE, "Fetching Report Details for ScheduleId::" + reportDetails.optLong("SCHEDULE_ID") + " ReportId- " + repId);
		try {
			// Only the first matching report row is copied.
			Iterator i = dataObj.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), repId, 0));
			if (i.hasNext()) {
				Row repRow = (Row) i.next();
				Iterator<String> columns = repRow.getColumns().iterator();

				while (columns.hasNext()) {
					String column = columns.next();

					if (column.equalsIgnoreCase("CUSTOM_DESC") && (repRow.get(column) == null || repRow.get(column).toString().isEmpty())) {
						reportDetails.remove(column);
						continue;
					}
					reportDetails.put(column, repRow.get(column));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "ReportsScheduleExecutor error setting reportdetails to Schedule :" + reportDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " for ReportId:" + repId, e);
		}
		logger.log(Level.FINE, "Fetching Complete Report Details for ScheduleId::" + reportDetails.optLong("SCHEDULE_ID") + " ReportId- " + repId);
	}

	/**
	 * Builds the group of scheduled reports that firstRow's report is generated with, and merges
	 * it into repMap, keyed by a group id. Members are the reports sharing firstRow's OBJECT_TYPE
	 * and OBJECT_TYPE_DETAILS in O365bSCR, their direct children in O365ReportRelations, and each
	 * child's own type-mates. Example, assuming each report has its own O365bSCR row: scheduled
	 * {10, 11, 20}, 10 and 11 share a type, and 20 is a child of 10. The call for 10 stores 10 →
	 * [10, 11, 20]. The call for 11 finds key 10 already holding 11, so it adds to key 10 rather
	 * than making a new key. A null firstRow does nothing. Only DataAccessException is caught
	 * here.
	 */
	public static void siblingChildRep(DataObject dObj, Row firstRow, Map<Long, List<Long>> repMap, Set repSet){
		try {
			if (firstRow!=null) {
				Long reportId = (Long) firstRow.get("REPORT_ID");
				Iterator it = dObj.getRows("O365bSCR",new Criteria(Column.getColumn("O365bSCR", "OBJECT_TYPE"),firstRow.get("OBJECT_TYPE").toString(),0).and(new Criteria(Column.getColumn("O365bSCR", "OBJECT_TYPE_DETAILS"), firstRow.get("OBJECT_TYPE_DETAILS").toString(),0)));
				HashSet<Long> siblings = new HashSet<>();
				while (it.hasNext()) {
					Row row = (Row) it.next();
					siblings.add((Long) row.get("REPORT_ID"));
				}
	
				// One query finds the children of all direct type-mates. Children found here are
				// not searched for children of their own, so relations are followed one level
				// down.
				Iterator itChild = dObj.getRows("O365ReportRelations", new Criteria(Column.getColumn("O365ReportRelations", "PARENT_REPORT_ID"), siblings.toArray(),8));
				while (itChild.hasNext()) {
					Row row = (Row) itChild.next();
					Long childReportId = (Long) row.get("CHILD_REPORT_ID");
					siblings.add(childReportId);
					Row childSiblingRow = dObj.getRow("O365bSCR", new Criteria(Column.getColumn("O365bSCR", "REPORT_ID"), childReportId, 0));
					if (childSiblingRow !=null){
						// The earlier iterator is finished, so the variable is reused for the
						// child's type-mates.
						it = dObj.getRows("O365bSCR",new Criteria(Column.getColumn("O365bSCR", "OBJECT_TYPE"),childSiblingRow.get("OBJECT_TYPE").toString(),0).and(new Criteria(Column.getColumn("O365bSCR", "OBJECT_TYPE_DETAILS"), childSiblingRow.get("OBJECT_TYPE_DETAILS").toString(),0)));
						while(it.hasNext()) {
							Row childSiblingsRow = (Row) it.next();
							siblings.add((Long)childSiblingsRow.get("REPORT_ID"));
						}
					}
				}
	
				// Keeps only reports in this schedule, so related but unscheduled reports are
				// never generated or exported for it.
				siblings.retainAll(repSet);
				Iterator<Long> mapIterator = repMap.keySet().iterator();
				while (mapIterator.hasNext()) {
					Long key = mapIterator.next();
					// When an earlier group already contains this report, the new members join
					// that group and its key is kept. When an earlier group's key is among the new
					// members, that group is absorbed and its key removed.
					if (repMap.get(key).contains(reportId)) {
						siblings.addAll(repMap.get(key));
						reportId=key;
					} else if (siblings.contains(key)) {
						siblings.addAll(repMap.get(key));
						// Removing through the iterator avoids a ConcurrentModificationException
						// while walking the key set.
						mapIterator.remove();
					}
				}
				// put replaces the entry of a group that was joined, so the merged list stays
				// under the old key.
				repMap.put(reportId, new ArrayList<>(siblings));
			}
		}catch (DataAccessException e) {
			logger.log(Level.SEVERE, "ReportsScheduleExecutor error SibilingChildLoop", e);
		}
	}

	/**
	 * Runnable entry point; the whole schedule runs on the calling thread.
	 */
	public void run() {
		exportSchedule();
	}

	public void exportSchedule() {
		try {
			logger.log(Level.INFO, "Started Report Schedule Initialized for Schedule- " + scheduleDetails.get("SCHEDULE_NAME"));
			String azureADAppStatus = Office365Handler.getAccountsCache(scheduleDetails.getLong("O365_ACCOUNT_ID")).optString("AZURE_AD_APP_STATUS");
			// Graph-based reports need the REST API, which counts as enabled when the account's
			// app status is SUCCESS or UPDATE_PERMISSIONS, ignoring case.
			Boolean isRestAPIEnabled = (azureADAppStatus.equalsIgnoreCase("SUCCESS") || azureADAppStatus.equalsIgnoreCase("UPDATE_PERMISSIONS"));
			// Works on a copy of the report map, so dropping reports the user may not run leaves
			// the schedule's own REPORT_DETAILS unchanged.
			Map<Long, String> reportElem = new HashMap<>((Map<Long, String>) scheduleDetails.get("REPORT_DETAILS"));
			Long accountId = scheduleDetails.getLong("O365_ACCOUNT_ID");
			scheduleDetails.put("IS_SCHEDULE", true);
			Long userId = scheduleDetails.getLong("USER_ID");
			String logoPath = JRDesignUtil.getLogoPath(userId);
			scheduleDetails.put("LOGO_PATH", logoPath);
			// One data object holds the rows of every scheduled report; grouping and every
			// schRepDetails call read from it.
			DataObject dataObj = ScheduleHandler.getPSCReportsDataObject(reportElem.keySet().toArray());

			ArrayList<Long> exportedReport = new ArrayList<>();
			HashSet<Long> delReports = ScheduleHandler.getDelegatedReports(0,userId,accountId);
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);

			Office365Handler.getAccountsCache(accountId).getString("O365_ACCOUNT");
			// A user with delegated reports may run only those. Example: scheduled {1, 2, 3} and
			// delegated {2, 5} give delReports {2}. Reports 1 and 3 are marked failed, removed
			// from reportElem and added to exportedReport, so later passes skip them.
			if (delReports != null && delReports.size()>0){
				delReports.retainAll(reportElem.keySet());
				HashSet<Long> nonPermissionReports = new HashSet<>(reportElem.keySet());
				nonPermissionReports.removeAll(delReports);
				for (Long reportId : nonPermissionReports){
					schRepDetails(dataObj, reportId, scheduleDetails);
					updateStatusReports("FAILURE", "o365.admin.sch_rep.no_delegated_reports", reportId, scheduleDetails, null);
				}
				reportElem.keySet().removeAll(nonPermissionReports);
				exportedReport.addAll(nonPermissionReports);
			}
			else if(authObject.isSuperAdmin(accountId)||(authObject.accountVsTabs.size()>0 && authObject.accountVsTabs.containsKey("REPORTS") && authObject.accountVsTabs.get("REPORTS").contains(accountId))) {
				// user has access to reports of this account; continue with all reports
			}else {
				// The user has neither delegated reports nor Reports access on this account, so
				// every scheduled report fails and the run ends.
				for (Long reportId : reportElem.keySet()){
					schRepDetails(dataObj, reportId, scheduleDetails);
					updateStatusReports("FAILURE", "o365.admin.sch_rep.no_delegated_reports", reportId, scheduleDetails, null);
				}
				return;
			}

			// repMap maps a group key to the reports generated together with it. isRunningReports
			// collects the groups already served by an existing job.
			Map<Long, List<Long>> repMap = new HashMap<>();
			HashSet<Long> isRunningReports = new HashSet<>();

			if(!dataObj.isEmpty()) {
				logger.log(Level.FINE, "Fetching Sibling Child Report Details ScheduleId::" + scheduleDetails.optLong("SCHEDULE_ID"));
				for (Long reportId : reportElem.keySet()) {
					// The scheduled id set is passed as repSet, so groups never reach outside this
					// schedule.
					siblingChildRep(dataObj, dataObj.getRow("O365Reports",new Criteria(Column.getColumn("O365Reports", "REPORT_ID"),reportId,0)), repMap,reportElem.keySet());
				}
			}

			logger.log(Level.FINE, "Sibling Child Reports is ScheduleId::" + scheduleDetails.optLong("SCHEDULE_ID") + " Siblings-" + repMap);
			// Scheduler type 2 only triggers generation and records status; the other branch
			// exports files.
			if (scheduleDetails.getInt("SCHEDULER_TYPE") == 2) {
				for (Long reportId : repMap.keySet()) {
					// Loads the group key's row into scheduleDetails before the copy, so the copy
					// carries that report's OBJECT_TYPE, CLASS_NAME and REPORT_ID.
					schRepDetails(dataObj, reportId, scheduleDetails);
					try {
						JSONObject reportDetails = getCopyofSchedulerDetails(scheduleDetails);
						Iterator<Long> reportList = repMap.get(reportId).iterator();
						// A Graph report group with the REST API off fails member by member and
						// generates nothing.
						if(!isRestAPIEnabled && reportDetails.getString("OBJECT_TYPE").equalsIgnoreCase("MS_GRAPH_REPORT")){
							while(reportList.hasNext()) {
								Long repId=reportList.next();
								updateStatusReports("FAILURE", "o365.admin.sch_rep.restapi_disabled", repId, reportDetails, null);
							}
							continue;
						}
						// When it returns true, hasPreRequisiteIssues has already used up
						// reportList and recorded the failures. When it returns false, the
						// iterator is untouched.
						if(!hasPreRequisiteIssues(reportDetails, reportList,dataObj)) {

							// executeReport may put the new job under JOB; if it does not, the job
							// is looked up among the report's parent and sibling reports.
							ReportHandler.executeReport(reportDetails,true);
							if(!reportDetails.has("JOB"))
							{
								Long accId= reportDetails.getLong("O365_ACCOUNT_ID");
								Long[] pscrReports =ReportHandler.getParentAndSiblingReports(reportDetails.getLong("REPORT_ID"));
								ReportsJob reportJob=null;
								long jobWaitEnd = System.currentTimeMillis() + 1000L * 60 * 30;
								do{
									for(Long repId : pscrReports )
									{
										reportJob= ReportHandler.getReportJob(Arrays.asList(repId), accId, 1000L * 60 * 30);
										if(reportJob !=null) {
											break;
										}
									}
									// The one-second sleep runs even after a job is found, so
									// every pass waits at least a second. With no running job for
									// any parent or sibling, the wait ends after the same 30 minutes
									// used as the job lookup window.
									Thread.sleep(1000);
									if(reportJob !=null){reportDetails.put("JOB", reportJob); break;}
								}while(System.currentTimeMillis() < jobWaitEnd);
							}
							// A job still running gets notifiers that finish the group later. The
							// map is copied, but the lists inside are shared with repMap.
							if(!((ReportsJob) reportDetails.get("JOB")).isCompleted()) {
								logger.log(Level.INFO, "job notifier setting initiated for ScheduleId:" + reportDetails.optLong("SCHEDULE_ID") + " ReportId- " + reportDetails.optLong("REPORT_ID"));
								Map<Long, List<Long>> reportMap = new HashMap<>();
								reportMap.putAll(repMap);
								setJobNotifier(reportDetails, dataObj, reportMap, (ReportsJob) reportDetails.get("JOB"));
							} else {
								logger.log(Level.INFO, "job finishedreport initiated for ScheduleId:" + reportDetails.optLong("SCHEDULE_ID") + " ReportId- " + reportDetails.optLong("REPORT_ID"));
								ReportsJob reportsJob=(ReportsJob) reportDetails.get("JOB");
								// A job that has already finished is handled at once, through the
								// same methods the notifiers would call.
								if(reportsJob.isHasError()){
									scheduleJobNotifierFailed(reportDetails, dataObj, repMap, reportsJob);
								}else{
									scheduleJobNotifierSuccess(reportDetails, dataObj, repMap, reportsJob);
								}
							}
							logger.log(Level.FINE, "Initiated Report Generation for ScheduleId::"+reportDetails.optLong("SCHEDULE_ID")+" ReportId- "+reportId);
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "ReportsScheduleExecutor error executing without report for Schedule :"+scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name")+" with reportID "+reportId, e);
					}
				}
			} else {
				for (Long reportId : repMap.keySet()) {
					Long[] pscrReports = ReportHandler.getParentAndSiblingReports(reportId);
					// Looks first for a running job for the report's parents and siblings; only if
					// none is found does it ask each of them in turn for a job inside the
					// 30-minute window.
					ReportsJob reportJob = AbstractListener.getRunningReportbyId(accountId,ReportHandler.getParentAndSiblingReports(reportId),"_REPORT");
					if(reportJob == null){
						for(Long repId: pscrReports){
							reportJob=ReportHandler.getReportJob(Arrays.asList(repId), accountId, 1000L * 60 * 30);
							if(reportJob!=null){ break;}
						}
					}
					if (reportJob != null) {
						// Reports that need user input are not served from an existing job, so
						// they stay in repMap for the passes below.
						if(!ReportsActionHandler.hasUserDependentInput(reportId)){
							// A fresh copy without JOB, loaded with this group's row, so the
							// callbacks do not see later changes to scheduleDetails.
							JSONObject reportDetails = getCopyofSchedulerDetails(scheduleDetails);
							schRepDetails(dataObj, reportId, reportDetails);
							Map<Long, List<Long>> reportMap = new HashMap<>();
							reportMap.putAll(repMap);
							if (!reportJob.isCompleted()) {
								logger.log(Level.FINE, "Setting ScheduleJob for ReportId- " + reportId);
								setJobNotifier(reportDetails, dataObj, reportMap, reportJob);
								logger.log(Level.FINE, "Successfully Set ScheduleJob for ReportId- " + reportId);
							} else {
								logger.log(Level.FINE, "ScheduleJob Success  Initiated for Schedule:" + scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " ReportId- " + scheduleDetails.optLong("REPORT_ID"));
								if (reportJob.isHasError()) {
									logger.log(Level.FINE, "ScheduleJob Failure Already finished Initiated for Schedule:"+scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " ReportId- " + scheduleDetails.optLong("REPORT_ID"));
									scheduleJobNotifierFailed(reportDetails, dataObj, reportMap, reportJob);
								} else {
									logger.log(Level.FINE, "ScheduleJob Success Already finished Initiated for Schedule:"+scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " ReportId- " + scheduleDetails.optLong("REPORT_ID"));
									scheduleJobNotifierSuccess(reportDetails, dataObj, reportMap, reportJob);
								}
							}
							isRunningReports.add(reportId);
						}
					}
				}

				// Groups served by a job are counted as exported and dropped from repMap, so
				// neither pass below touches them again.
				exportedReport.addAll(isRunningReports);
				for (Long repId : isRunningReports) {
					repMap.remove(repId);
				}

				// Selects generation rows of the remaining group keys for this account. The
				// filters test STATUS against SUCCESS, GENERATION_TIME against a cutoff of 30 × 60
				// × 1000 = 1,800,000 ms before now, GENERATION_END_TIME against null and IS_GRAPH
				// against false. Groups with a matching row are exported from that data instead of
				// being generated again.
				Criteria enhCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), repMap.keySet().toArray(), 8);
				enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","O365_ACCOUNT_ID"), accountId, 0));
				enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2,false));
				enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"),System.currentTimeMillis() - (30 * 60 * 1000), 4,false));
				enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_END_TIME"),null, 1,false));
				enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"),false, 0,false));

				DataObject genDetailsObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", enhCrit);
				genDetailsObj.sortRows("O365ReportGenerationDetails",new SortColumn[] { new SortColumn(Column.getColumn("O365ReportGenerationDetails", "GENERATION_END_TIME"), false) });
				Iterator genDetails=genDetailsObj.getRows("O365ReportGenerationDetails");

				while (genDetails.hasNext()) {
					Long reportId=(Long)((Row)genDetails.next()).get("REPORT_ID");
					// exportedReport stops a group from being exported twice when it has several
					// matching rows.
					if(!ReportsActionHandler.hasUserDependentInput(reportId) && !exportedReport.contains(reportId)){
						// Rows were selected by repMap's keys, so each reportId here has a group.
						Iterator<Long> reportList=repMap.get(reportId).iterator();
						schRepDetails(dataObj, reportId, scheduleDetails);
						if(hasPreRequisiteIssues(scheduleDetails, reportList,dataObj)){
							continue;
						}
						while(reportList.hasNext()) {
							Long repId=reportList.next();
							// Every member is exported with scheduleDetails, which now holds the
							// group key's columns.
							exportReport(repId, reportElem, dataObj, userId, scheduleDetails, rb);
							logger.log(Level.FINE, "Exported already generated Report for ScheduleId:" + scheduleDetails.optLong("SCHEDULE_ID") + " ReportId- " + repId);
						}
						exportedReport.add(reportId);
					}
				}

				// The groups left here have neither a running job nor a recent generation.
				for (Map.Entry<Long, List<Long>> entry : repMap.entrySet()) {
					Long repId = entry.getKey();
					if (!exportedReport.contains(repId)) {
						schRepDetails(dataObj, repId, scheduleDetails);
						Iterator<Long> reportList=entry.getValue().iterator();
						if(hasPreRequisiteIssues(scheduleDetails, reportList,dataObj)){
							continue;
						}
						if (!scheduleDetails.getBoolean("RESTRICT_GENERATION")){
							// generateAndExport receives all of repMap and picks this group
							// through the REPORT_ID that schRepDetails just loaded into
							// scheduleDetails.
							generateAndExport(scheduleDetails,dataObj, repMap);
						} else {
							while(reportList.hasNext()) {
								Long reportId=reportList.next();
								// Exports when the report is not Graph-based, or when it is and
								// the REST API is enabled; otherwise the member fails.
								if((isRestAPIEnabled && scheduleDetails.getString("OBJECT_TYPE").equalsIgnoreCase("MS_GRAPH_REPORT")) || !scheduleDetails.getString("OBJECT_TYPE").equalsIgnoreCase("MS_GRAPH_REPORT")) {
									exportReport(reportId,reportElem,dataObj,userId,scheduleDetails,rb);
								}else {
									updateStatusReports("FAILURE", "o365.admin.sch_rep.restapi_disabled", reportId, scheduleDetails, null);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any other failure ends the run here, and groups not yet reached are not processed.
			logger.log(Level.SEVERE, "ReportsScheduleExecutor error exporting report for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name"), e);
		}
	}

	/**
	 * Returns true when the report's listener class needs a PowerShell module the environment
	 * lacks; missing flags in envDetails count as absent. In that case, each group member this
	 * schedule exports for the account gets a module-missing failure, using the 32-bit message key
	 * when IS_32_BIT_PRODUCT is set. Members outside the export list are passed over with no
	 * status. Any other class, or an installed module, returns false without moving the iterator.
	 */
	private Boolean hasPreRequisiteIssues(JSONObject scheduleDetails, Iterator<Long> reportList, DataObject dataObj) throws Exception {

		if (scheduleDetails.getString("CLASS_NAME").equalsIgnoreCase("com.calvodex.o365.server.reports.listener.MSOnlineListener")&& !envDetails.optBoolean("HAS_MSOL_MODULE")) {
			while (reportList.hasNext()) {
				Long reportId = reportList.next();
				if (scheduleDetails.has("SCHEDULE_ID") && schIdVsexportList.get(scheduleDetails.getLong("SCHEDULE_ID")).get(scheduleDetails.getLong("O365_ACCOUNT_ID")).contains(reportId)) {
					// Loads the member's columns so the failure is recorded with that report's
					// details.
					schRepDetails(dataObj, reportId, scheduleDetails);
					String errorMessage = "o365.notification_center." + ((envDetails.optBoolean("IS_32_BIT_PRODUCT",false)) ? "no_32bit_msol_module" : "no_msol_module");
					updateStatusReports("FAILURE", errorMessage, reportId, scheduleDetails, null);
				}
			}
			return true;
		} else if (scheduleDetails.getString("CLASS_NAME").equalsIgnoreCase("com.calvodex.o365.server.reports.listener.AzureADListener") && !envDetails.optBoolean("HAS_AZUREAD_MODULE")) {
			while (reportList.hasNext()) {
				Long reportId = reportList.next();
				if (scheduleDetails.has("SCHEDULE_ID") && schIdVsexportList.get(scheduleDetails.getLong("SCHEDULE_ID")).get(scheduleDetails.getLong("O365_ACCOUNT_ID")).contains(reportId)) {
					schRepDetails(dataObj, reportId, scheduleDetails);
					String errorMessage = "o365.notification_center." + ((envDetails.optBoolean("IS_32_BIT_PRODUCT",false)) ? "no_32bit_azuread_module" : "no_azuread_module");
					updateStatusReports("FAILURE", errorMessage, reportId, scheduleDetails, null);
				}
			}
			return true;
		} else if (scheduleDetails.getString("CLASS_NAME").equalsIgnoreCase("com.calvodex.o365.server.reports.listener.SkypeListener") && !envDetails.optBoolean("HAS_SKYPE_MODULE")) {
			while (reportList.hasNext()) {
				Long reportId = reportList.next();
				if (scheduleDetails.has("SCHEDULE_ID") && schIdVsexportList.get(scheduleDetails.getLong("SCHEDULE_ID")).get(scheduleDetails.getLong("O365_ACCOUNT_ID")).contains(reportId)) {
					schRepDetails(dataObj, reportId, scheduleDetails);
					String errorMessage = "o365.notification_center." + ((envDetails.optBoolean("IS_32_BIT_PRODUCT",false)) ? "no_32bit_skype_module" : "no_skype_module");
					updateStatusReports("FAILURE", errorMessage, reportId, scheduleDetails, null);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The callbacks capture this group's details, data object and map, and use them when the job
	 * reports its end.
	 */
	private void setJobNotifier(JSONObject scheduleDetails, DataObject dataObj, Map<Long, List<Long>> repMap, ReportsJob job) {

		job.addJobNotifier(new JobNotifier() {

			@Override
			public void onSuccess() {
				scheduleJobNotifierSuccess(scheduleDetails, dataObj, repMap, job);
			}

			@Override
			public void onFailed() {
				scheduleJobNotifierFailed(scheduleDetails, dataObj, repMap, job);
			}
		});
	}

	/**
	 * Takes the group from repMap by REPORT_ID, or by the job's report id when the key is absent.
	 * A missing group throws inside the try and is only logged.
	 */
	private void scheduleJobNotifierSuccess(JSONObject scheduleDetails, DataObject dataObj, Map<Long, List<Long>> repMap, ReportsJob job) {
		logger.log(Level.FINE, "ScheduleJob Success Initiated for Schedule:" + scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " ReportId- " + scheduleDetails.optLong("REPORT_ID"));
		try {
			Map<Long, String> reportElem=new HashMap<>((Map<Long, String>) scheduleDetails.get("REPORT_DETAILS"));
			Iterator<Long> reportList = repMap.get(scheduleDetails.optLong("REPORT_ID",job.getReportId())).iterator();
			// exportReport and the status record read the generation id and the job from these
			// keys.
			scheduleDetails.put("REPORT_GENERATION_ID",job.getGenId());
			scheduleDetails.put("JOB", job);

			while(reportList.hasNext()) {
				Long repId=reportList.next();
				// Type 2 records success for each member; other types export each member's file.
				if(scheduleDetails.getInt("SCHEDULER_TYPE")==2)
					updateStatusReports("SUCCESS","o365.sch.btm_report_success", repId, scheduleDetails, "");
				else
					exportReport(repId, reportElem, dataObj, scheduleDetails.getLong("USER_ID"), scheduleDetails, rb);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error schedule Job Success for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " for reportId " + scheduleDetails.optLong("REPORT_ID",job.getReportId()), e);
		}
		logger.log(Level.FINE, "ScheduleJob Success Completed for ReportId- " + scheduleDetails.optLong("REPORT_ID",job.getReportId()));
	}

	/**
	 * Records the failed report, then tries the rest of its group one by one. Type 2 records the
	 * job's message as the failure. Other types still export the report, with the job's message
	 * stored as ERROR_MESSAGE.
	 */
	private void scheduleJobNotifierFailed(JSONObject scheduleDetails, DataObject dataObj, Map<Long, List<Long>> repMap, ReportsJob job) {

		logger.log(Level.FINE, "ScheduleJob Fail Initiated for Schedule:" + scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " ReportId- " + scheduleDetails.optLong("REPORT_ID"));
		Long reportId =scheduleDetails.optLong("REPORT_ID",job.getReportId());
		try {
			schRepDetails(dataObj, scheduleDetails.optLong("REPORT_ID",job.getReportId()), scheduleDetails);
			if(scheduleDetails.getInt("SCHEDULER_TYPE")==2) {
				updateStatusReports("FAILURE", job.getMessage(), reportId, scheduleDetails, "");
			}else {
				scheduleDetails.put("REPORT_GENERATION_ID",job.getGenId());
				scheduleDetails.put("ERROR_MESSAGE",job.getMessage());
				Map<Long, String> reportElem=new HashMap<>((Map<Long, String>) scheduleDetails.get("REPORT_DETAILS"));
				exportReport(reportId, reportElem, dataObj, scheduleDetails.getLong("USER_ID"), scheduleDetails, rb);
			}
		} catch (Exception eFailSch) {
			logger.log(Level.SEVERE, "Error schedule Job for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " for reportId" + scheduleDetails.optLong("REPORT_ID",job.getReportId()), eFailSch);
		}
		// The report id is a Long, so remove(Object) is chosen and the failed report is dropped
		// from its group list. That list is shared with the map the caller passed in. A missing
		// group here throws to the caller.
		repMap.get(reportId).remove(reportId);
		Iterator<Long> reportList = repMap.get(scheduleDetails.optLong("REPORT_ID",job.getReportId())).iterator();
		logger.log(Level.FINE, "Report Generation Initiated for SiblingChildReports- " +reportList.toString());
		while(reportList.hasNext()) {
			Long repId=reportList.next();
			if(repId!=reportId)
			{
				// Only members this schedule exports for the account are generated again.
				if (scheduleDetails.has("SCHEDULE_ID") && schIdVsexportList.get(scheduleDetails.optLong("SCHEDULE_ID")).get(scheduleDetails.optLong("O365_ACCOUNT_ID")).contains(repId)) {
					try {
						//generation and export for reports other than the failed report
						List<Long> repList = new ArrayList<Long>();
						repList.add(repId);
						Map<Long, List<Long>> reportMap = new HashMap<>();
						reportMap.put(repId, repList);
						schRepDetails(dataObj, repId, scheduleDetails);
						// A one-entry map makes generateAndExport and any failure that follows act
						// on this report alone, so failures cannot spread across the group.
						generateAndExport(scheduleDetails, dataObj, reportMap);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Error schedule Job for report generation for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " for reportId" + scheduleDetails.optLong("REPORT_ID",job.getReportId()), e);
					}
				}
			}
		}
		logger.log(Level.FINE,"ScheduleJob FailureCase Completed for ReportId- " + scheduleDetails.optLong("REPORT_ID",job.getReportId()));

	}

	/**
	 * Exports one report only when the schedule's export list for this account contains it. The
	 * schedule id is checked before its lookup. The header gets the localized display name and the
	 * generation time in the user's time zone. The description is CUSTOM_DESC when present,
	 * otherwise the localized description customized for the report.
	 */
	public void exportReport(Long repId, Map<Long, String> reportElem, DataObject dataObj, Long userId, JSONObject scheduleDetails, ADSResourceBundle rb) {
		if (scheduleDetails.has("SCHEDULE_ID") && schIdVsexportList.containsKey(scheduleDetails.optLong("SCHEDULE_ID"))
				&& schIdVsexportList.get(scheduleDetails.optLong("SCHEDULE_ID")).get(scheduleDetails.optLong("O365_ACCOUNT_ID")).contains(repId)) {
			logger.log(Level.INFO, "Schedule Export Initiated for ScheduleId:" + scheduleDetails.optLong("SCHEDULE_ID") + " ReportId- " + repId);
			// Loads this report's columns, because the caller may have left another report's in
			// scheduleDetails.
			schRepDetails(dataObj, repId,scheduleDetails);
			try {
				ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(
						rb.getString(scheduleDetails.getString("DISPLAY_NAME")),
						userId, true, true);
				exportConfig.addHeaderProperty(
						rb.getString("o365.common.text.generation_time"), TimeZoneHandler.getDateTime((scheduleDetails.getLong("GENERATION_TIME")), userId))
						.setExportType(scheduleDetails.getString("FILE_FORMAT"))
						.setUserId(userId)
						.setResourceBundle(rb);
				// Columns and filters are applied to a JSON copy, so they do not leak into
				// scheduleDetails for the next report.
				JSONObject passScheduleDetails=new JSONObject(scheduleDetails.toString());
				getExportColumns(passScheduleDetails,rb);
				setFilterProperties(passScheduleDetails, repId, "REPORTS");
				exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"),
						(scheduleDetails.has("CUSTOM_DESC"))
								? scheduleDetails.getString("CUSTOM_DESC")
								: ReportExportUtil.customizeDescription(
								rb.getString(scheduleDetails.optString("DESCRIPTION")),
								passScheduleDetails));
				schRepExportConfigFile(passScheduleDetails,rb,exportConfig,reportElem.get(repId));
				schRepExportConfig(passScheduleDetails,exportConfig);
				exportConfig.setScheduleExportDetails(passScheduleDetails,repId);
				// The report job offers the exported file once the export job completes, which for PDF
				// and XLS is after the export queue has written it.
				if(scheduleDetails.opt("JOB") instanceof ReportsJob reportsJob) {
					exportConfig.exportJob.addJobNotifier(new JobNotifier() {
						@Override
						public void onSuccess() {
							reportsJob.setFilePath(exportConfig.path);
						}

						@Override
						public void onFailed() {
						}
					});
				}
				new ReportsExportHandler().exportAsFile(passScheduleDetails,exportConfig);
			} catch (Exception e) {
				// An export that fails to start is recorded as failed for this report only; the
				// caller goes on with the next member.
				updateStatusReports("FAILURE", "o365.admin.sch_rep.failed_to_export_report",repId, scheduleDetails, null);
				logger.log(Level.SEVERE, "Error schedule Export for Schedule :" + scheduleDetails.optString("SCHEDULE_NAME", "Unknown Schedule Name") + " for reportId" + repId, e);
			}
		}
	}

	/**
	 * Generates the group of the report whose REPORT_ID is in scheduleDetails, then handles its
	 * job the same way the type-2 path does. Generation is triggered only when getreportStatus
	 * returns a value other than 0; otherwise the method only looks for an existing job.
	 */
	public void generateAndExport(JSONObject scheduleDetails, DataObject dataObj,Map<Long, List<Long>> repMap) throws Exception
	{
		JSONObject reportDetails=getCopyofSchedulerDetails(scheduleDetails);
		logger.log(Level.INFO, "Initiated Report Generation for ScheduleId:" + scheduleDetails.optLong("SCHEDULE_ID") + " ReportId- " + reportDetails.optLong("REPORT_ID"));
		if (ReportHandler.getreportStatus(reportDetails.optLong("REPORT_ID"),reportDetails.getLong("O365_ACCOUNT_ID")) != 0)
		{
			DataObject dObj = CommonUtil.getPersistence().get("O365ReportUIComponents", new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportDetails.getLong("REPORT_ID"), 0)
					.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "TIME_PERIOD", 0)));
			// Time-period filters are applied only when the report has a TIME_PERIOD UI component.
			if (!dObj.isEmpty()) {setFilterProperties(reportDetails, reportDetails.getLong("REPORT_ID"), "REPORTS");}
			ReportHandler.executeReport(reportDetails,true);
		}
		if(!reportDetails.has("JOB"))
		{
			Long accId= reportDetails.getLong("O365_ACCOUNT_ID");
			Long[] pscrReports =ReportHandler.getParentAndSiblingReports(reportDetails.getLong("REPORT_ID"));
			ReportsJob reportJob=null;
			long jobWaitEnd = System.currentTimeMillis() + 1000L * 60 * 30;
			do{
				for(Long repId : pscrReports )
				{
					reportJob= ReportHandler.getReportJob(Arrays.asList(repId), accId, 1000L * 60 * 30);
					if(reportJob !=null) {
						break;
					}
				}
				// Same wait as in the scheduler-type-2 path: at least one second per pass. The
				// loop ends when a parent or sibling has a job, or after the 30-minute lookup window.
				Thread.sleep(1000);
				if(reportJob !=null){reportDetails.put("JOB", reportJob); break;}
			}while(System.currentTimeMillis() < jobWaitEnd);
		}
		// No job after the whole wait: logged, and the group gets no export or status from this
		// path.
		if(!reportDetails.has("JOB")) {
			logger.log(Level.SEVERE, "No report job found for ScheduleId:" + reportDetails.optLong("SCHEDULE_ID") + " ReportId- " + reportDetails.optLong("REPORT_ID"));
			return;
		}
		if(!((ReportsJob) reportDetails.get("JOB")).isCompleted()) {
			logger.log(Level.INFO, "job notifier setting initiated for ScheduleId:" + reportDetails.optLong("SCHEDULE_ID") + " ReportId- " + reportDetails.optLong("REPORT_ID"));
			Map<Long, List<Long>> reportMap = new HashMap<>();
			reportMap.putAll(repMap);
			setJobNotifier(reportDetails, dataObj, reportMap, (ReportsJob) reportDetails.get("JOB"));
		} else {
			logger.log(Level.INFO, "job finishedreport initiated for ScheduleId:" + reportDetails.optLong("SCHEDULE_ID") + " ReportId- " + reportDetails.optLong("REPORT_ID"));
			ReportsJob reportsJob=(ReportsJob) reportDetails.get("JOB");
			if(reportsJob.isHasError()){
				scheduleJobNotifierFailed(reportDetails, dataObj, repMap, reportsJob);
			}else{
				scheduleJobNotifierSuccess(reportDetails, dataObj, repMap, reportsJob);
			}

		}
	}

	/**
	 * Copies scheduleDetails by a JSON round trip and drops JOB, so the copy starts without a job
	 * and gets a fresh one from generation or lookup.
	 */
	public JSONObject getCopyofSchedulerDetails(JSONObject scheduleDetails) throws Exception{

		JSONObject reportDetails=new JSONObject(scheduleDetails.toString());
		if(reportDetails.has("JOB"))
		{
			reportDetails.remove("JOB");
		}
		// REPORT_DETAILS is put back as a real map, since the round trip turns it into a
		// JSONObject. The (Object) cast selects org.json's put(String, Object), which stores the
		// map as it is; the Map overload would wrap it in a JSONObject.
		reportDetails.put("REPORT_DETAILS",(Object) new HashMap(((Map<Long, String>) scheduleDetails.get("REPORT_DETAILS"))));
		return reportDetails;
	}
}
