/*
 * Starts scheduled, on-demand and timer-resumed automation runs and records each run in
 * O365AutomationHistory. A schedule or automation id is resolved to a task JSON. AUTOMATION_TYPE 1
 * goes to executeAutomationTask and any other type goes to executeAutomationPolicy. Both paths add
 * or reuse a history row, enrich the same JSON with data source settings and one configuration
 * object, gather the input objects and hand the JSON to ManagementTaskHandler. They then register
 * a JobNotifier whose callbacks write the final counts and status through updateAutomationStatus.
 * Failures inside that setup are recorded on the row as MANDATORY_MISSING or ERROR rather than
 * thrown.
 */
package com.calvodex.o365.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.datasource.DataSourceConstants;
import com.calvodex.o365.server.datasource.DataSourceUtil;
import com.calvodex.o365.server.datasource.report.ReportConfigImpl;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.flow.FlowUtil;
import com.calvodex.o365.server.jobs.JobNotifier;
import com.calvodex.o365.server.management.AutomationJob;
import com.calvodex.o365.server.management.AutomationMgmtTask;
import com.calvodex.o365.server.management.ManagementJob;
import com.calvodex.o365.server.management.ManagementTask;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.ManagementThreadPool;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.scheduler.ReportsScheduleExecutor;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutomationExecutor{

	/**
	 * Only enabled automations run from a schedule; type 1 is a single task, and every other type
	 * value is treated as a policy flow.
	 */
	public static void runTaskByScheduleId(Long scheduleID) throws Exception {
		JSONObject task = AutomationUtil.getAutomationTaskByScheduleId(scheduleID);
		if(task.optBoolean("ENABLED")){
			if(1==(task.getInt("AUTOMATION_TYPE"))){
				executeAutomationTask(task);
			}else{
				executeAutomationPolicy(task);
			}
		}
	}

	/**
	 * Runs a policy flow; RESUME_TIMER and IS_RESUME choose whether a new history row is logged or
	 * the row of an earlier flow execution is reused.
	 */
	public static void executeAutomationPolicy(JSONObject task) throws Exception {
		Row r;
		boolean isTimerExecution = task.optBoolean("RESUME_TIMER");
		boolean isResume = task.optBoolean("IS_RESUME");
		// TASK_TITLE must be set before logAutomationHistory, which copies it into TASK_PERFORMED
		// on the new row.
		task.put("TASK_TITLE", task.get("FLOW_NAME"));
		// A fresh run gets a new row with status WAITING, or POLICY_DISABLED when POLICY_ENABLED
		// is false.
		if(!isTimerExecution&&!isResume){
			r = logAutomationHistory(task);				
		}else{
			// resumed executions continue on the existing history row of the flow execution
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365AutomationHistory",new Criteria(Column.getColumn("O365AutomationHistory", "FLOW_EXECUTION_ID"), task.get("FLOW_EXECUTION_ID"), 0));
			r = dObj.getFirstRow("O365AutomationHistory");
		}
		try{
			// A disabled policy stops here, leaving its POLICY_DISABLED row and starting no job;
			// POLICY_ENABLED counts as true when absent.
			if(!task.optBoolean("POLICY_ENABLED",true)){
				return;
			}
			// The row's execution id is put on the task and captured as final so the notifier
			// callbacks below can update the same row.
			final Long logId = (Long) r.get("AUTOMATION_EXECUTION_ID");
			task.put("AUTOMATION_EXECUTION_ID", logId);
			Long ds = task.getLong("DATA_SOURCE_CONFIG_ID");
			DataSourceUtil.getDataSourceById(ds, task);
			task.put("USER_ID", task.getLong("CREATED_BY"));
			// j is the single configuration object carried in CONFIGURATIONS; most flags and
			// criteria below are put on both j and task.
			JSONObject j = DataSourceUtil.getConfiguration(ds, task.getLong("USER_ID"));
			JSONArray confs = new JSONArray();
			j.put("IS_AUTOMATION", true);
			if(task.has("TASK_VALUE_ID")){
				task.put("VALUE_MAP_ID", task.opt("TASK_VALUE_ID"));
			}
			DataSourceConstants.DataSourceType dataSourceType = DataSourceConstants.DataSourceType.getDataSource(task.getInt("DATA_SOURCE_TYPE"));
			// For a report source, the input objects come from a query: the report config and,
			// when RULE_ID is set, its rule are turned into filters on task, and the resulting
			// Criteria goes into AUTO_CRITERIA. Any other source reads a file, whose FILE_URL is
			// also passed as CSV_PATH.
			if(DataSourceConstants.DataSourceType.REPORT==dataSourceType){
				ReportsScheduleExecutor.convertReportConfigToFilter(ds,task);	
				if(task.has("RULE_ID")&&task.get("RULE_ID")!=null){
					ADSResourceBundle rb= HDTAuthHandler.getDefaultADSResourceBundle(task.getLong("CREATED_BY"));
					JSONObject f= ReportConfigImpl.convertRuleToFilter(task.getLong("RULE_ID"),rb);
					JSONArray filters =f.getJSONArray("FILTERS");
					task.put("IS_FILTER",true);
					task.put("FILTER_ARRAY",filters);
				}
				
				Criteria criteria = ReportsActionHandler.getReportCriteria(task.getLong("REPORT_ID"), task,null);
				j.put("AUTO_CRITERIA", criteria);
			}else{
				j.put("CSV_PATH",task.get("FILE_URL"));
				task.put("CSV_PATH",task.get("FILE_URL"));
				
				j.put("FILE_URL",task.get("FILE_URL"));
				task.put("FILE_URL",task.get("FILE_URL"));
			
			}
			confs.put(j);
			// The first of the flow's task ids supplies TASK_ID, DATA_TABLE_NAME and OBJECT_TYPE.
			// An empty list throws at tasks.get(0), and the catch below then marks the row ERROR.
			ArrayList tasks = AutomationUtil.getTasks(task.getLong("FLOW_ID"));
			task.put("TASKS", (Object) tasks);
			j.put("TASK_ID", tasks.get(0));
			j.put("TASKS", tasks);
			
			JSONObject t = TaskUtils.getTask((Long)tasks.get(0));
			task.put("DATA_TABLE_NAME", t.get("DATA_TABLE_NAME"));
			
			// Header lists from the default CSV config of all the flow's tasks are copied to both
			// task and j, but only when present.
			JSONObject ddetails = TaskUtils.getDefaultCSVConfig(tasks);
			if(ddetails.has("OPTIONAL_HEADERS")){
				task.put("OPTIONAL_HEADERS", ddetails.opt("OPTIONAL_HEADERS"));	
				j.put("OPTIONAL_HEADERS", ddetails.getString("OPTIONAL_HEADERS"));
			}
			if(ddetails.has("MANDATORY_HEADERS")){
				task.put("MANDATORY_HEADERS", ddetails.opt("MANDATORY_HEADERS"));
				j.put("MANDATORY_HEADERS", ddetails.getString("MANDATORY_HEADERS"));
			}
			task.put("CONFIGURATIONS", confs);
			
			task.put("IS_AUTOMATION", true);
			
			task.put("OBJECT_TYPE", t.getString("OBJECT_TYPE"));
			
			task.put("MULTIPLE_TASKS", true);
			
			task.put("IS_POLICY", true);
			
			// A timer resume reuses the task input already stored on the history row and leaves
			// the row's counts alone; the count from getAddedObjects is not used there, because
			// updateAutomationStatus adjusts the counts when the job ends. A fresh run, and an
			// IS_RESUME run, creates a new task input and records its count.
			if(isTimerExecution){
				InputHandlerImpl handler = new InputHandlerImpl(task);
				handler.setTaskInputId((Long) r.get("TASK_INPUT_ID"));
				handler.getAddedObjects();
				task.put("TASK_INPUT_ID", r.get("TASK_INPUT_ID"));
			}else{
				InputHandlerImpl handler = new InputHandlerImpl(task);
				task.put("TASK_INPUT_ID", handler.getTaskInputId());
				int count = handler.getAddedObjects();
				// Only a CSV source advances its last-read line count, by the number of objects
				// just added.
				if(dataSourceType == DataSourceConstants.DataSourceType.CSV){
					DataSourceUtil.updateCSVLastReadLinesCount(ds, count);
				}
				// TOTAL_COUNT and WAITING_COUNT both start at the added count; for example, 10
				// objects give total 10 and waiting 10.
				updateTaskInputId(logId, handler.getTaskInputId(), count);
			}
			task.put("TASK_TITLE", task.opt("FLOW_NAME"));
			// The notifier is attached to the job returned by executePolicy, and its callbacks
			// fire when that job ends.
			AutomationMgmtTask mgmt = ManagementTaskHandler.executePolicy(task);
			mgmt.job.addJobNotifier(new JobNotifier() {
				public void onSuccess() {
					try{		
						AutomationJob automationJob = mgmt.job;
						CommonConstants.logger.info(automationJob.toString());
						// The status is FUTURE when the job reports a future count above zero,
						// otherwise COMPLETED; isTimerExecution selects the incremental count
						// update.
						updateAutomationStatus(logId,automationJob.getFutureCount()>0?"FUTURE":"COMPLETED",automationJob,true,isTimerExecution);
					}catch(DataAccessException e){
						// A failed status write is only logged, so the row keeps the status it had
						// before.
						CommonConstants.logger.log(Level.INFO,"",e);
					}
				}

				public void onFailed() {
					try{
						AutomationJob automationJob = mgmt.job;
						CommonConstants.logger.info(automationJob.toString());
						updateAutomationStatus(logId,"COMPLETED_ERROR",automationJob,true,isTimerExecution);
					}catch(DataAccessException e){
						CommonConstants.logger.log(Level.INFO,"",e);
					}
					
				}
			});	
			
		}catch(IllegalStateException iE){
			// IllegalStateException is caught before Exception because it is a subclass; it maps
			// to MANDATORY_MISSING and anything else maps to ERROR. Errors thrown before the try,
			// while creating or finding the history row, still reach the caller.
			CommonConstants.logger.log(Level.INFO,"",iE);
			Criteria crit = new Criteria(Column.getColumn("O365AutomationHistory","AUTOMATION_EXECUTION_ID"), r.get("AUTOMATION_EXECUTION_ID"), 0);
			UpdateQuery updateQuery = new UpdateQueryImpl("O365AutomationHistory");
			updateQuery.setUpdateColumn("STATUS", "MANDATORY_MISSING");
			updateQuery.setCriteria(crit);
			CommonUtil.getPersistence(new boolean[0]).update(updateQuery);
		}catch(Exception e){
			CommonConstants.logger.log(Level.INFO,"",e);
			Criteria crit = new Criteria(Column.getColumn("O365AutomationHistory","AUTOMATION_EXECUTION_ID"), r.get("AUTOMATION_EXECUTION_ID"), 0);
			UpdateQuery updateQuery = new UpdateQueryImpl("O365AutomationHistory");
			updateQuery.setUpdateColumn("STATUS", "ERROR");
			updateQuery.setCriteria(crit);
			CommonUtil.getPersistence(new boolean[0]).update(updateQuery);
		}
	
	}

	private static void updateFileReadCount(Long id, int count) {
		try{
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365FileDataSource");
			updateQuery.setUpdateColumn("FILE_CONFIG_ID", id);
			updateQuery.setCriteria(new Criteria(Column.getColumn("O365FileDataSource", "FILE_CONFIG_ID"), id, 0));
			CommonUtil.getPersistenceLite().update(updateQuery);
		}catch(DataAccessException e){
			CommonConstants.logger.log(Level.INFO,"updateFileReadCount",e);
		}
		
	}

	/**
	 * Every added object begins as waiting; updateAutomationStatus later moves it to completed.
	 */
	private static void updateTaskInputId(Long logId, Long taskInputId, int count) throws DataAccessException {
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365AutomationHistory");
		updateQuery.setUpdateColumn("TASK_INPUT_ID", taskInputId);
		updateQuery.setUpdateColumn("TOTAL_COUNT", count);
		updateQuery.setUpdateColumn("WAITING_COUNT", count);
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365AutomationHistory","AUTOMATION_EXECUTION_ID"),logId, 0));
		CommonUtil.getPersistenceLite().update(updateQuery);
	}

	/**
	 * Runs a single-task automation. Each call logs a new history row, since there is no resume
	 * path, and TASK_ID is read directly from the task.
	 */
	public static void executeAutomationTask(JSONObject task) throws Exception {
		Row r = logAutomationHistory(task);
		try{
			final Long logId = (Long) r.get("AUTOMATION_EXECUTION_ID");
			Long ds = task.getLong("DATA_SOURCE_CONFIG_ID");
			DataSourceUtil.getDataSourceById(ds, task);
			task.put("USER_ID", task.getLong("CREATED_BY"));
			JSONObject j = DataSourceUtil.getConfiguration(ds, task.getLong("USER_ID"));
			JSONArray confs = new JSONArray();
			j.put("IS_AUTOMATION", true);
			j.put("TASK_ID", task.getLong("TASK_ID"));
			if(task.has("TASK_VALUE_ID")){
				task.put("VALUE_MAP_ID", task.opt("TASK_VALUE_ID"));
			}
			int dataSourceType = task.getInt("DATA_SOURCE_TYPE");
			if(dataSourceType==DataSourceConstants.DataSourceType.REPORT.getDataSourceType()){
				ReportsScheduleExecutor.convertReportConfigToFilter(ds,task);	
				if(task.has("RULE_ID")&&task.get("RULE_ID")!=null){
					ADSResourceBundle rb= HDTAuthHandler.getDefaultADSResourceBundle(task.getLong("CREATED_BY"));
					JSONObject f= ReportConfigImpl.convertRuleToFilter(task.getLong("RULE_ID"),rb);
					JSONArray filters =f.getJSONArray("FILTERS");
					task.put("IS_FILTER",true);
					task.put("FILTER_ARRAY",filters);
				}
				
				Criteria criteria = ReportsActionHandler.getReportCriteria(task.getLong("REPORT_ID"), task,null);
				j.put("AUTO_CRITERIA", criteria);
			}else{
				j.put("FILE_URL",task.get("FILE_URL"));
				task.put("FILE_URL",task.get("FILE_URL"));
				// A missing input file sets FILE_NOT_FOUND and returns with no job and no
				// notifier, so that row never gets an END_TIME.
				File f = new File(task.getString("FILE_URL"));
				if(!f.exists()){
					updateFileNotFound((Long)r.get("AUTOMATION_EXECUTION_ID"));
					return;
				}
			}
			confs.put(j);
			JSONObject ddetails = TaskUtils.getDefaultCSVConfig(task.getLong("TASK_ID"));
			// The default CSV config may be null on this path, and header copying is then skipped.
			if(ddetails!=null){
				if(ddetails.has("OPTIONAL_HEADERS")){
					task.put("OPTIONAL_HEADERS", ddetails.opt("OPTIONAL_HEADERS"));	
					j.put("OPTIONAL_HEADERS", ddetails.getString("OPTIONAL_HEADERS"));
				}
				if(ddetails.has("MANDATORY_HEADERS")){
					task.put("MANDATORY_HEADERS", ddetails.opt("MANDATORY_HEADERS"));
					j.put("MANDATORY_HEADERS", ddetails.getString("MANDATORY_HEADERS"));
				}
			}
			task.put("CONFIGURATIONS", confs);
			task.put("IS_AUTOMATION", true);

			InputHandlerImpl handler = new InputHandlerImpl(task);
			// The managed-object check runs on the new task input before getAddedObjects counts
			// its objects.
			InputHandlerImpl.checkAndUpdateManagedObjects(task,handler.getTaskInputId());
			task.put("TASK_INPUT_ID", handler.getTaskInputId());
			int count = handler.getAddedObjects();
			
			// Unlike the policy path, the last-read line count is updated here whatever the data
			// source type.
			DataSourceUtil.updateCSVLastReadLinesCount(ds, count);
			ManagementTask mgmt = ManagementTaskHandler.executeTask(task);
			// The row is linked to the task execution only after executeTask returns, starting
			// from total = waiting = count and PARTIAL_COUNT 0.
			updateTaskExecutionId(logId, mgmt.taskExecutionId,count);
			mgmt.managementJob.addJobNotifier(new JobNotifier() {
				public void onSuccess() {
					try{
						ManagementJob managementJob = mgmt.managementJob;
						// Single tasks end as COMPLETED or COMPLETED_ERROR; this path has no
						// FUTURE state.
						updateAutomationStatus(logId, "COMPLETED",managementJob,false,false);
					}catch(DataAccessException e){
						CommonConstants.logger.log(Level.INFO,"onSuccess",e);
					}
				}

				public void onFailed() {
					try{
						ManagementJob managementJob = mgmt.managementJob;
						updateAutomationStatus(logId, "COMPLETED_ERROR",managementJob,false,false);
					}catch(DataAccessException e){
						CommonConstants.logger.log(Level.INFO,"onFailed",e);
					}
					
				}
			});	
		}catch(IllegalStateException iE){
			// The same error mapping applies as on the policy path: IllegalStateException gives
			// MANDATORY_MISSING, and any other exception gives ERROR.
			CommonConstants.logger.log(Level.INFO,"",iE);
			Criteria crit = new Criteria(Column.getColumn("O365AutomationHistory","AUTOMATION_EXECUTION_ID"), r.get("AUTOMATION_EXECUTION_ID"), 0);
			UpdateQuery updateQuery = new UpdateQueryImpl("O365AutomationHistory");
			updateQuery.setUpdateColumn("STATUS", "MANDATORY_MISSING");
			updateQuery.setCriteria(crit);
			CommonUtil.getPersistence(new boolean[0]).update(updateQuery);
		}catch(Exception e){
			CommonConstants.logger.log(Level.INFO,"",e);
			Criteria crit = new Criteria(Column.getColumn("O365AutomationHistory","AUTOMATION_EXECUTION_ID"), r.get("AUTOMATION_EXECUTION_ID"), 0);
			UpdateQuery updateQuery = new UpdateQueryImpl("O365AutomationHistory");
			updateQuery.setUpdateColumn("STATUS", "ERROR");
			updateQuery.setCriteria(crit);
			CommonUtil.getPersistence(new boolean[0]).update(updateQuery);
		}
	}

	/**
	 * Links the history row to the management task execution and resets its counters to the
	 * starting state of the run.
	 */
	private static void updateTaskExecutionId(Long automationExecId, Long taskExecId,int totalCount) throws DataAccessException {
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365AutomationHistory");
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), automationExecId, 0));
		updateQuery.setUpdateColumn("TASK_EXECUTION_ID", taskExecId);
		updateQuery.setUpdateColumn("TOTAL_COUNT", totalCount);
		updateQuery.setUpdateColumn("WAITING_COUNT", totalCount);
		updateQuery.setUpdateColumn("PARTIAL_COUNT", 0);
		CommonUtil.getPersistenceLite().update(updateQuery);
	}

	/**
	 * Only the status changes; the start time and task title stay as they were logged.
	 */
	private static void updateFileNotFound(Long automationExecId) throws DataAccessException {
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365AutomationHistory");
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), automationExecId, 0));
		updateQuery.setUpdateColumn("STATUS", "FILE_NOT_FOUND");
		CommonUtil.getPersistenceLite().update(updateQuery);
	
	}

	/**
	 * Stores the policy run's flow execution on its history row (AutomationMgmtTask, once the flow is initialized); a
	 * timer's schedule finds the automation and the row by it.
	 */
	public static void updateFlowExecutionId(Long execId, Long flowExecId) throws DataAccessException {
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365AutomationHistory");
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), execId, 0));
		updateQuery.setUpdateColumn("FLOW_EXECUTION_ID", flowExecId);
		CommonUtil.getPersistenceLite().update(updateQuery);
		
	}

	/**
	 * Reloads the history row and writes its final figures; nothing happens if no row matches
	 * executionId. The timer flag is tested first, so a timer run takes that branch even though
	 * isPolicyTask is also true.
	 */
	private static void updateAutomationStatus(Long executionId, String status,ManagementJob job,boolean isPolicyTask,boolean isTimerTask) throws DataAccessException {
		DataObject history = CommonUtil.getPersistenceLite().get("O365AutomationHistory",new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), executionId, 0));
		if(!history.isEmpty()){
			Row r = history.getRow("O365AutomationHistory");
			if(isTimerTask){
				// move the objects finished after the timer from waiting to completed
				Long waiting = (Long) r.get("WAITING_COUNT");
				Long completed = (Long) r.get("COMPLETED_COUNT");
				Long future = job.getFutureCount();
				Long total = job.getTotal();
				// Objects no longer pending in the future count as finished. For example, total 10
				// and future 3 give 7, so waiting 10 becomes 3 and completed 0 becomes 7; this
				// branch sets no END_TIME or TOTAL_COUNT.
				Long futureCompleted= total-future;
				r.set("WAITING_COUNT", waiting-futureCompleted);
				r.set("COMPLETED_COUNT", completed+futureCompleted);
				r.set("STATUS", status);
			}else if(isPolicyTask){
				// A policy run overwrites its counts from the job (completed = count, waiting =
				// future count, total) and stamps END_TIME even when the status is FUTURE.
				r.set("COMPLETED_COUNT", job.getCount());
				r.set("WAITING_COUNT", job.getFutureCount());
				r.set("TOTAL_COUNT", job.getTotal());
				r.set("STATUS",status);
				r.set("END_TIME",new Timestamp(System.currentTimeMillis()));
			}else{
				// A single task also records success and failure counts; waiting is whatever the
				// job has not counted, so total 10 and count 8 give 2.
				r.set("SUCCESS_COUNT", job.getSuccessCount());
				r.set("FAILURE_COUNT", job.getErrors());
				r.set("COMPLETED_COUNT", job.getCount());
				r.set("WAITING_COUNT", job.getTotal()-job.getCount());
				r.set("TOTAL_COUNT", job.getTotal());
				r.set("STATUS",status);
				r.set("END_TIME",new Timestamp(System.currentTimeMillis()));
			}
			// The changed row is put back into the DataObject so that the update call persists it.
			history.updateRow(r);
			CommonUtil.getPersistenceLite().update(history);
		}
	}

	/**
	 * Creates and stores the run's history row; callers read AUTOMATION_EXECUTION_ID from the
	 * returned row once add has stored it.
	 */
	private static Row logAutomationHistory(JSONObject task) throws JSONException, DataAccessException {
		Row r = new Row("O365AutomationHistory");
		r.set("AUTOMATION_ID", task.get("AUTOMATION_ID"));
		r.set("START_TIME", new Timestamp(System.currentTimeMillis()));
		r.set("O365_ACCOUNT_ID", task.get("O365_ACCOUNT_ID"));
		r.set("STATUS", task.optBoolean("POLICY_ENABLED",true)?"WAITING":"POLICY_DISABLED");
		r.set("TASK_PERFORMED",task.opt("TASK_TITLE"));
		WritableDataObject dObj = new WritableDataObject();
		dObj.addRow(r);
		CommonUtil.getPersistenceLite().add(dObj);
		return r;
	}

	/**
	 * Queues a management task built from an automation request without logging a history row.
	 * O365_ACCOUNT_ID, CREATED_BY, AUTOMATION_POLICY_ID and TASK_INPUT_ID are required, since
	 * getLong throws JSONException when they are missing; VALUE_MAP_ID falls back to 0.
	 */
	public static void executeTask(JSONObject requetobj) throws Exception {
		JSONObject taskDetails = new JSONObject();
		taskDetails.put("O365_ACCOUNT_ID",requetobj.getLong("O365_ACCOUNT_ID"));
		taskDetails.put("USER_ID",requetobj.getLong("CREATED_BY"));
		taskDetails.put("AUTOMATION_POLICY_ID",requetobj.getLong("AUTOMATION_POLICY_ID"));
		taskDetails.put("VALUE_MAP_ID",requetobj.optLong("VALUE_MAP_ID"));
		taskDetails.put("TASK_INPUT_ID",requetobj.getLong("TASK_INPUT_ID"));
		taskDetails.put("TEMPLATE_ID", requetobj.opt("TEMPLATE_ID"));
		taskDetails.put("IS_AUTOMATION", true);
		ManagementThreadPool.addTaskToQueue(taskDetails);
		
	}

	/**
	 * Unlike runTaskByScheduleId, this path runs the automation without checking ENABLED.
	 */
	public static void runTaskByAutomationId(Long automationID) throws Exception {
		JSONObject task = AutomationUtil.getAutomationTaskById(automationID);
		if(1==(task.getInt("AUTOMATION_TYPE"))){
			executeAutomationTask(task);
		}else{
			executeAutomationPolicy(task);
		}
		
	}

	/**
	 * Resumes a policy at a timer: the timer for the schedule gives the flow execution, which
	 * leads to the automation and its history row. Only type 2 is resumed.
	 */
	public static void resumeTimer(Long scheduleId) throws Exception {
		JSONObject timer = FlowUtil.getTimerBySchedule(scheduleId);
		JSONObject task = AutomationUtil.getAutomationTaskByFlowExecutionId(timer.getLong("FLOW_EXECUTION_ID"));
		if(2==(task.getInt("AUTOMATION_TYPE"))){
			// RESUME_TIMER makes executeAutomationPolicy reuse the history row found by
			// FLOW_EXECUTION_ID, along with its stored task input, instead of logging a new run.
			task.put("RESUME_TIMER", true);
			task.put("TIMER_ID", timer.get("UNIQUE_FLOW_OBJECT_ID"));
			task.put("TIMER_SCHEDULE_ID", scheduleId);
			task.put("FLOW_EXECUTION_ID", timer.get("FLOW_EXECUTION_ID"));
			executeAutomationPolicy(task);
		}else{
			CommonConstants.logger.log(Level.INFO, "Automation type changed for Automation {0} ID {1} Schedule ID {2}",new Object[]{task.getString("AUTOMATION_NAME"),task.get("AUTOMATION_ID"),scheduleId});
			// The query, the criteria and the row being updated are all on ADSFlowTimers.
			DataObject dObj = CommonUtil.getPersistenceLite().get("ADSFlowTimers",new Criteria(Column.getColumn("ADSFlowTimers", "SCHEDULE_ID"),scheduleId,0));
			Row r = dObj.getFirstRow("ADSFlowTimers");
			r.set("STATUS", "ERROR");
			dObj.updateRow(r);
			CommonUtil.getPersistenceLite().update(dObj);
		}
	}
}
