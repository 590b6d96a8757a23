/*
 * Runs multi-step workflows whose steps are configured in the database, one task at a time, keyed
 * by a workflow operation id. createWorkflow stores a progress row at step 1 and calls startTask,
 * which allocates a fresh per-task operation id, links it to the workflow in
 * RMPWorkflowOperationInfo and reflectively launches the task class. When a task reports
 * completion, onTaskComplete maps its operation id back to the workflow and getNextTask moves to
 * the next EXECUTION_ORDER, starting it unless that step is marked to wait. The three instance
 * fields carry state between these calls, and every public method logs and swallows its
 * exceptions.
 */
package com.calvodex.rmp.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.clientSync.RunningOperationSync;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.dataobjects.OperationInfo;

import org.json.JSONArray;

public class WorkflowManager implements TaskManager {

	/**
	 * Zero means not yet known: onTaskComplete resolves it from the task's operation id only in
	 * that case, and -1 marks a failed lookup.
	 */
	public long workflowOperationId;
	public Object workflowData;
	/**
	 * Set by createWorkflowOperationInfo just before startTask hands it to the launched task.
	 */
	public long currentOperationId;

	public WorkflowManager()
	{

	}

	/**
	 * Used to begin a new workflow; workflowData must be non-null because createWorkflow stores
	 * its toString().
	 */
	public WorkflowManager(long operationId, Object workflowData)
	{
		workflowOperationId = operationId;
		this.workflowData = workflowData;
	}

	public WorkflowManager(long currentOperationId) {
		this.currentOperationId = currentOperationId;
	}

	/**
	 * The query keeps only the first step (EXECUTION_ORDER 1) of the named workflow, joined to its
	 * task's class name; if no such step exists, the null row causes an exception that is only
	 * logged.
	 */
	public void createWorkflow(String workflowName, String remoteIpAddress)
	{
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPWorkflowConfiguration"));
			query.addSelectColumn(Column.getColumn("RMPTaskDetails", "*"));
			query.addSelectColumn(Column.getColumn("RMPWorkflowConfiguration", "*"));

			Criteria criteria = new Criteria(Column.getColumn("RMPWorkflowConfiguration", "WORKFLOW_NAME"), workflowName, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("RMPWorkflowConfiguration", "EXECUTION_ORDER"), 1, QueryConstants.EQUAL);
			query.addJoin(new Join(Table.getTable("RMPWorkflowConfiguration"), Table.getTable("RMPTaskDetails"), new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
			query.setCriteria(criteria);

			DataObject dataObj = (DataObject) (CommonUtil.getPersistence(new boolean[0]).get(query));
			Row row = dataObj.getFirstRow("RMPWorkflowConfiguration");
			Row taskRow = dataObj.getFirstRow("RMPTaskDetails");

			Row workFlowRow = new Row("RMPWorkflowDetails");
			workFlowRow.set("WORKFLOW_ID", row.get("WORKFLOW_ID"));
			workFlowRow.set("OPERATION_ID", workflowOperationId);
			workFlowRow.set("CURRENT_TASK_ID", row.get("TASK_ID"));
			// The progress row always starts at order 1; getNextTask later adds one to this value
			// to find the following step.
			workFlowRow.set("CURRENT_TASK_ORDER", 1);
			workFlowRow.set("DATA", workflowData.toString());

			dataObj = new WritableDataObject();
			dataObj.addRow(workFlowRow);
			CommonUtil.getPersistence(new boolean[0]).add(dataObj);

			// The progress row is inserted before the task starts, so getNextTask can find it when
			// the task completes.
			startTask((String) taskRow.get("CLASS_NAME"), (int) row.get("TASK_ID"), remoteIpAddress);
		} catch (Exception ex) {
			LogWriter.general.severe(String.format("WorkflowManager.CreateWorkFlow %s", ex));
		}
	}

	/**
	 * The class must have a public no-argument constructor and implement TaskManager; otherwise
	 * the cast or instantiation fails and is only logged.
	 */
	public void startTask(String className, int taskId, String remoteIpAddress)
	{
		try
		{
			// This must run first because it assigns the currentOperationId that is passed to the
			// task below.
			createWorkflowOperationInfo(taskId, remoteIpAddress);

			Class<?> task = Class.forName(className);
			TaskManager taskManager = (TaskManager) task.newInstance();
			taskManager.startTask(currentOperationId, workflowData, remoteIpAddress);
		} catch (Exception ex) {
			LogWriter.general.severe(String.format("WorkflowManager.StartTask %s", ex));
		}
	}

	public void getNextTask(String remoteHostIP)
	{
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPWorkflowDetails"));
			query.addSelectColumn(Column.getColumn("RMPWorkflowDetails", "*"));
			query.addSelectColumn(Column.getColumn("RMPWorkflowConfiguration", "*"));
			query.addSelectColumn(Column.getColumn("RMPTaskDetails", "*"));
			// The joins pull in every configuration row of this workflow and their task rows, so
			// later lookups can filter in memory without another query.
			Criteria criteria = new Criteria(Column.getColumn("RMPWorkflowDetails", "OPERATION_ID"), workflowOperationId, QueryConstants.EQUAL);
			query.addJoin(new Join(Table.getTable("RMPWorkflowDetails"), Table.getTable("RMPWorkflowConfiguration"), new String[]{"WORKFLOW_ID"}, new String[]{"WORKFLOW_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join(Table.getTable("RMPWorkflowConfiguration"), Table.getTable("RMPTaskDetails"), new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
			query.setCriteria(criteria);

			DataObject dataObject = (DataObject)CommonUtil.getPersistence(new boolean[0]).get(query); 
			Row workFlowDetails = dataObject.getFirstRow("RMPWorkflowDetails");
			// With CURRENT_TASK_ORDER 2, this selects the configuration row with EXECUTION_ORDER
			// 3; no match means the workflow has no further steps and nothing happens.
			criteria = new Criteria(Column.getColumn("RMPWorkflowConfiguration", "EXECUTION_ORDER"), (int)workFlowDetails.get("CURRENT_TASK_ORDER") + 1, QueryConstants.EQUAL);
			Row workflowConfigRow = dataObject.getRow("RMPWorkflowConfiguration", criteria);

			if (workflowConfigRow != null)
			{
				workFlowDetails.set("CURRENT_TASK_ORDER", workflowConfigRow.get("EXECUTION_ORDER"));
				workFlowDetails.set("CURRENT_TASK_ID", workflowConfigRow.get("TASK_ID"));
				dataObject.updateRow(workFlowDetails);
				// The order is advanced even when the step waits, so a waiting step is recorded as
				// current but not started here.
				CommonUtil.getPersistence(new boolean[0]).update(dataObject);

				if (!(boolean)workflowConfigRow.get("TO_WAIT"))
				{
					criteria = new Criteria(Column.getColumn("RMPTaskDetails", "TASK_ID"), workflowConfigRow.get("TASK_ID"), QueryConstants.EQUAL);
					workflowConfigRow = dataObject.getRow("RMPTaskDetails", criteria);
					// DATA is reloaded because updateData may have replaced it while the previous
					// task ran.
					workflowData = workFlowDetails.get("DATA");
					startTask((String)workflowConfigRow.get("CLASS_NAME"), (int)workFlowDetails.get("CURRENT_TASK_ID"), remoteHostIP);
				}
			}

		} catch (Exception ex) {
			LogWriter.general.severe(String.format("WorkflowManager.GetNextTask %s", ex));
		}

	}

	/**
	 * On any failure, including no progress row for the id, the exception is logged and null is
	 * returned.
	 */
	public static Object getData(long workflowOperationId)
	{
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPWorkflowDetails"));
			query.addSelectColumn(Column.getColumn("RMPWorkflowDetails", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPWorkflowDetails", "OPERATION_ID"), workflowOperationId, QueryConstants.EQUAL);
			query.setCriteria(criteria);

			DataObject dataObject = (DataObject)CommonUtil.getPersistence(new boolean[0]).get(query); 
			Row workFlowDetails = dataObject.getFirstRow("RMPWorkflowDetails");
			return workFlowDetails.get("DATA");

		} catch (Exception ex) {
			LogWriter.general.severe(String.format("WorkflowManager.GetData %s", ex));
		}

		return null;
	}

	public void createWorkflowOperationInfo(int taskId, String remoteHostIP)
	{
		// Assigned outside the try, so startTask still launches the task with this id if the sync
		// or insert below fails.
		currentOperationId = OperationInfo.getNewOperationId();
		try {

			JSONArray jsonArray = new JSONArray();
			// The pair is sent in this order: workflow operation id first, then the task's own
			// operation id.
			jsonArray.put(workflowOperationId);
			jsonArray.put(currentOperationId);
			RunningOperationSync.update(jsonArray);

			Row workFlowOperationInfoRow = new Row("RMPWorkflowOperationInfo");
			workFlowOperationInfoRow.set("OPERATION_ID", workflowOperationId);
			workFlowOperationInfoRow.set("CURRENT_OPERATION_ID", currentOperationId);
			workFlowOperationInfoRow.set("TASK_ID", taskId);
			// Status is stored as the enum ordinal, so reordering the OperationStatus constants
			// changes what stored rows mean.
			workFlowOperationInfoRow.set("STATUS", OperationStatus.Initiated.ordinal());

			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(workFlowOperationInfoRow);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);

		} catch (Exception ex) {
			LogWriter.general.severe(String.format("WorkflowManager.createWorkflowOperationInfo %s", ex));
		}
	}

	/**
	 * Besides returning the workflow id, this marks the linking row Completed, so it is meant to
	 * be called once per finished task; it returns -1 if no link row exists or the lookup fails.
	 */
	public  long getWorkflowOperationId(long currentOperationId) {
		try
		{

			DataObject dataObject = selectWorkflowOperationInfo(currentOperationId);
			if (dataObject.isEmpty())
				return -1;

			Row workFlowOperationInfoRow = dataObject.getFirstRow("RMPWorkflowOperationInfo");
			workFlowOperationInfoRow.set("STATUS", OperationStatus.Completed.ordinal());
			dataObject.updateRow(workFlowOperationInfoRow);
			CommonUtil.getPersistence(new boolean[0]).update(dataObject);

			return (long)workFlowOperationInfoRow.get("OPERATION_ID");
		} catch (Exception ex) {
			LogWriter.general.severe(String.format("WorkflowManager.getWorkflowOperationId %s", ex));
		}

		return -1;
	}

	/**
	 * WorkflowManager only coordinates tasks, so its own per-task start is a no-op; the overload
	 * with a class name is the one that launches tasks.
	 */
	@Override
	public void startTask(long operationId, Object workflowData, String remoteHostId) {

	}

	@Override
	public void onTaskComplete(long currentOperationID, String remoteHostId) {

		try {			

			if(workflowOperationId == 0)
				workflowOperationId = getWorkflowOperationId(currentOperationID);

			if(workflowOperationId != -1)
				getNextTask(remoteHostId);
		} catch (Exception ex) {
			LogWriter.general.severe(String.format("WorkflowManager.onTaskComplete %s", ex));
		}
	}

	public void updateData(Long currentOperationID, Object data)
	{
		try {

			// Unlike getWorkflowOperationId, this lookup leaves the link status unchanged and
			// yields -1 when no link row exists, which then becomes the update criteria.
			long operationId = findWorkflowOperationId(currentOperationID);

			UpdateQuery updateQuery = new UpdateQueryImpl("RMPWorkflowDetails");
			updateQuery.setUpdateColumn("DATA", data);
			Criteria criteria = new Criteria(Column.getColumn("RMPWorkflowDetails", "OPERATION_ID"), operationId, QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence(new boolean[0]).update(updateQuery);

		} catch (Exception ex) {
			LogWriter.general.severe(String.format("WorkflowManager.updateData %s", ex));
		}
	}

	private long findWorkflowOperationId(long currentOperationId) throws Exception
	{
		DataObject dataObject = selectWorkflowOperationInfo(currentOperationId);
		if (dataObject.isEmpty())
			return -1;

		return (long)dataObject.getFirstRow("RMPWorkflowOperationInfo").get("OPERATION_ID");
	}

	/**
	 * Returns every link row whose CURRENT_OPERATION_ID matches; callers read only the first.
	 */
	private DataObject selectWorkflowOperationInfo(long currentOperationId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPWorkflowOperationInfo"));
		query.addSelectColumn(Column.getColumn("RMPWorkflowOperationInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("RMPWorkflowOperationInfo", "CURRENT_OPERATION_ID"), currentOperationId, QueryConstants.EQUAL));

		return (DataObject)CommonUtil.getPersistence(new boolean[0]).get(query);
	}

}
