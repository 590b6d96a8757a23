/*
 * Turns a stored management-task execution into a stream of per-object input maps for PowerShell
 * cmdlets, then records each object's outcome in the database and in the audit log. The
 * constructor loads the execution row, task, operation column mapping, tenant, client IP and audit
 * action, then queues the first batch of pending object ids and the UI-entered parameters. Callers
 * loop hasNext, next and remove, reporting results in between through updateCurrentObject or
 * updateCurrentObjectState. next and these update methods share currentObjectId, so results must
 * be reported before remove moves on to the next object.
 */
package com.calvodex.o365.server.management.handler.input;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskInterceptor;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.components.LayoutConstants;
import com.calvodex.o365.server.management.handler.CmdletHandler;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;
import com.calvodex.o365.server.management.handler.UIDataHandler;
import com.calvodex.o365.server.management.handler.powershell.AbstractOperationHandler;
import com.calvodex.o365.server.powershell.NativeException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as an iterator over the objects of one task execution, reading them from the database in
 * batches rather than loading them all at once.
 */
public class TaskInputProvider implements Iterator<HashMap<String, String>>, LayoutConstants
{
	public static Logger logger = Logger.getLogger("O365TaskLogger");
	/**
	 * Batch size for fillObjectIds; because the check follows the increment, one query can queue
	 * up to 102 ids, not 100.
	 */
	private static final int FEED_COUNT = 100;

	public ArrayList<String> dataTables;
	/**
	 * Ids of the current batch in ascending order; the head is the object that next, remove and
	 * the update methods act on.
	 */
	public LinkedList<Long> objectIds;
	/**
	 * Set only when the task row holds a non-blank CSV_OPTIONS value, otherwise it stays null.
	 */
	public JSONObject csvOptions;
	/**
	 * Maps a data table name to a map from cmdlet attribute name to column name; the constructor
	 * fills it for the operation's own data table.
	 */
	public HashMap<String, HashMap<String, String>> dataTableVsVColMapping;
	public TaskInterceptor.Executor executor;

	private final JSONObject taskDetails;
	private final String tenantName;
	private final String clientIp;
	public Long taskExecutionId;
	private ADSResourceBundle rb;
	/**
	 * Object names of the current batch only, since each refill clears it; used as the audit
	 * ACTIVITY_OBJECT.
	 */
	private HashMap<Long, String> objectIdVsName;
	private long currentObjectId;
	private boolean hasUIInputs;
	/**
	 * Parameters entered in the UI, shared by every object; each next() copies them into a new
	 * map.
	 */
	private HashMap<String, String> uiInputs;
	/**
	 * Base audit parameters from the UI inputs; updateCurrentObject copies them so one object's
	 * results never collect in the shared map.
	 */
	private HashMap<String, String> auditLogParms;
	private Long auditActionId;

	public TaskInputProvider(Long taskExecutionId) throws Exception
	{
		this(taskExecutionId, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Throws if no execution row matches the id; every lookup here must succeed, because a missing
	 * task, account or column ends in an exception.
	 */
	public TaskInputProvider(Long taskExecutionId, ADSResourceBundle adsrb) throws Exception
	{
		dataTables = new ArrayList<>();
		objectIds = new LinkedList<>();
		dataTableVsVColMapping = new HashMap<>();
		objectIdVsName = new HashMap<>();
		hasUIInputs = false;
		uiInputs = new HashMap<>();
		auditLogParms = new HashMap<>();
		auditActionId = null;

		this.taskExecutionId = taskExecutionId;
		DataObject taskExecutionDetails = DataAccess.get("O365TaskExecutionDetails", new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
		if (taskExecutionDetails.isEmpty())
		{
			throw new Exception("Task Execution details is Empty");
		}

		Row taskExecutionDetailsRow = taskExecutionDetails.getRow("O365TaskExecutionDetails");

		// DATA_TABLE_NAME of the execution holds a JSON array of table names, read one by one into
		// dataTables.
		JSONArray tables = new JSONArray((String) taskExecutionDetailsRow.get("DATA_TABLE_NAME"));

		JSONObject operationDetail = TaskUtils.getOperationDetailsForTask((Long) taskExecutionDetailsRow.get("TASK_ID"));
		taskDetails = TaskUtils.getTask((Long) taskExecutionDetailsRow.get("TASK_ID"));
		// Copies the execution row's columns into the task JSON, so later reads such as
		// CSV_OPTIONS and TECHNICIAN_NAME may come from either source.
		DBUtil.rowToJson(taskExecutionDetailsRow, taskDetails);

		if (StringUtils.isNotBlank(taskDetails.optString("CSV_OPTIONS")))
		{
			csvOptions = new JSONObject(taskDetails.getString("CSV_OPTIONS"));
		}

		dataTableVsVColMapping.put(operationDetail.getString("DATA_TABLE_NAME"), TaskUtils.getDataTableColNameMap(operationDetail.getLong("OPERATION_ID")));

		tenantName = Office365Handler.getAccountDetails(taskDetails.getLong("O365_ACCOUNT_ID")).getString("O365_ACCOUNT");


		for (int itr = 0; itr < tables.length(); itr++)
		{
			String tableName = tables.getString(itr);
			dataTables.add(tableName);
		}

		clientIp = TaskStatusHandler.getClientIP(taskExecutionId);

		// the audit action is looked up from the task id
		DataObject actionVsTask = CommonUtil.getPersistence().get("O365ActionVsTasks", new Criteria(Column.getColumn("O365ActionVsTasks", "TASK_ID"), taskDetails.get("TASK_ID"), QueryConstants.EQUAL));
		if (!actionVsTask.isEmpty())
		{
			auditActionId = (Long) actionVsTask.getFirstRow("O365ActionVsTasks").get("ACTION_ID");
		}
		rb = adsrb;

		executor = new TaskInterceptor.Executor((Long) taskExecutionDetailsRow.get("TASK_ID"));

		// Object ids are queued before UI inputs are read; fillUIInputs rethrows its failures, so
		// a bad UI input row makes the constructor fail.
		fillObjectIds();
		fillUIInputs();
	}



	/**
	 * Reads every UI input row of this execution into uiInputs as PowerShell-ready values, and
	 * keeps display values for the audit log.
	 */
	private void fillUIInputs()
	{
		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;

		SelectQuery uiquery = new SelectQueryImpl(Table.getTable("O365MgmtTaskUIInputDetails"));
		uiquery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskUIInputDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
		uiquery.addSelectColumn(Column.getColumn("O365MgmtTaskUIInputDetails", "*"));

		try
		{
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(uiquery, connection);
			while (dataSet.next())
			{
				// Set once any row exists; next() then writes the UI inputs over the table
				// columns.
				hasUIInputs = true;

				String parmName = dataSet.getAsString("PARM_NAME").toLowerCase();//Cmdlet parameter name - EX: Site

				String parmValue = dataSet.getAsString("PARM_VALUE");//value saved in DB


				Object displayValue = UIDataHandler.getDisplayValueForDBValue(dataSet.getAsString("DATA_TYPE"), parmValue, 1L, dataSet.getAsLong("COMPONENT_ID"));

				//password values and parameters without a display name are kept out of the audit params
				if(displayValue!=null && !dataSet.getAsString("DATA_TYPE").equals("PASSWORD") && StringUtils.isNotBlank(dataSet.getAsString("PARM_DISPLAY_NAME")))
				{
					auditLogParms.put(rb.getString(dataSet.getAsString("PARM_DISPLAY_NAME")), displayValue.toString());//use the value(displayed) for Audit generation
				}

				switch (dataSet.getAsString("DATA_TYPE"))
				{
					case "O365_LICENSES":
					{
						// For selected licenses A and B, where only B has unchecked services X and
						// Y, this gives licenses [A, B] and services A -> "@()", B ->
						// "@('X','Y')".
						JSONArray selectedLicenses = new JSONArray(parmValue);//selected licenses saved in DB

						ArrayList<String> licenseNames = new ArrayList<>();
						HashMap<String, String> disabledPlans = new HashMap<>();

						for (int itr = 0; itr < selectedLicenses.length(); itr++)
						{
							JSONObject selectedLicense = selectedLicenses.getJSONObject(itr);
							licenseNames.add(selectedLicense.getString("SERVER_VALUE"));

							JSONArray services = selectedLicense.getJSONArray("SERVICES");//services of the license; unchecked ones become disabled plans

							String disabledPlansStr = "@(";
							for (int servicesItr = 0; servicesItr < services.length(); servicesItr++)
							{
								JSONObject service = services.getJSONObject(servicesItr);
								if (!service.getBoolean("IS_CHECKED"))
								{
									disabledPlansStr += "'" + service.getString("SERVER_VALUE") + "'" + ",";
								}
							}

							// Drops the comma after the last quoted plan; with nothing unchecked
							// the string stays "@(" and the closing bracket makes it an empty
							// array "@()".
							if (disabledPlansStr.endsWith(","))
							{
								disabledPlansStr = disabledPlansStr.substring(0, disabledPlansStr.lastIndexOf(","));
							}

							disabledPlansStr += ")";

							disabledPlans.put(selectedLicense.getString("SERVER_VALUE"), disabledPlansStr);
						}

						uiInputs.put("licenses", CmdletHandler.getArrayListString(licenseNames));
						uiInputs.put("services", CmdletHandler.getHashMapString(disabledPlans));
						break;
					}

					default:
						// Keys are the lower-cased parameter names, and a repeated name replaces
						// the earlier value.
						uiInputs.put(parmName, UIDataHandler.getPowerShellValueForDBValue(dataSet.getAsString("DATA_TYPE"), parmValue));
						break;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			// The failure goes up to the constructor as an unchecked exception; the connection is
			// still closed in finally.
			throw new RuntimeException(e);
		} finally
		{
			com.calvodex.ads.fw.db.util.DBUtil.safeClose(null, dataSet, null, null, connection);
		}
	}

	/**
	 * Reads a new batch only when the queue is empty, so rows marked processed or in error during
	 * the last batch are not queued again.
	 */
	@Override
	public boolean hasNext()
	{
		if (objectIds.isEmpty())
		{
			fillObjectIds();
		}

		return !objectIds.isEmpty();
	}

	/**
	 * Queues the next batch of pending objects, ordered by OBJECT_GENERATION_ID; a query failure
	 * is only printed, which leaves the queue empty and makes hasNext return false.
	 */
	private void fillObjectIds()
	{
		objectIdVsName.clear();

		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;

		SelectQuery objectIdSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));

		Criteria criteria = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL);
		// Selects only objects that are still unprocessed and have no error; an object that was
		// handed out but never marked is fetched again on the next refill.
		criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_PROCESSED"), false, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), false, QueryConstants.EQUAL));
		objectIdSelectQuery.setCriteria(criteria);

		objectIdSelectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID", true));
		objectIdSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"));
		objectIdSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"));

		try
		{
			relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(objectIdSelectQuery, connection);

			int feedItr = 0;
			while (dataSet.next())
			{
				objectIds.add(dataSet.getAsLong("OBJECT_GENERATION_ID"));
				objectIdVsName.put(dataSet.getAsLong("OBJECT_GENERATION_ID"), dataSet.getAsString("OBJECT_NAME"));
				// Post-increment: the check sees 0 for the first row, so the loop stops only after
				// the 102nd row has been added.
				if (feedItr++ > TaskInputProvider.FEED_COUNT)
				{
					break;
				}
			}

			logger.log(Level.INFO, ("Object feed count ::" + objectIds.size()));

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			com.calvodex.ads.fw.db.util.DBUtil.safeClose(null, dataSet, null, null, connection);
		}
	}

	/**
	 * Builds the cmdlet input for the head of the queue without removing it; call hasNext first,
	 * since getFirst throws on an empty queue.
	 */
	@Override
	public HashMap<String, String> next()
	{
		currentObjectId = objectIds.getFirst();

		// Starts from the UI inputs so that shared parameters are present even when no data table
		// has a row for the object.
		HashMap<String, String> inputRow = new HashMap<>(uiInputs);

		for (String tableName : dataTables)
		{
			switch (tableName)
			{
				case "O365MgmtUserModification":
				case "O365MgmtMailboxModification":
				case "O365MgmtContactsModification":
				case "O365MgmtFolderModification":
				case "O365MgmtGroupModification":
				default:
					fillColumnsForDataTable(inputRow, tableName);
					break;
			}
		}

		// Putting the UI inputs again lets them override any table column that lower-cases to the
		// same key.
		if(hasUIInputs)
		{
			inputRow.putAll(uiInputs);
		}
        

		try
		{
			// The executor may rewrite the map in place; if it fails, the error is printed and the
			// map is returned unchanged.
			executor.modifyCmdletParamsForExecution(inputRow);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return inputRow;
	}

	/**
	 * Adds the table row of the current object to inputRow under lower-cased attribute names,
	 * using the column mapping of that table.
	 */
	private void fillColumnsForDataTable(HashMap<String, String> inputRow, String dataTable)
	{
		try
		{
			HashMap<String, String> colAttribMApping = dataTableVsVColMapping.get(dataTable);

			DataObject rowObj = DataAccess.get(dataTable, new Criteria(Column.getColumn(dataTable, "OBJECT_GENERATION_ID"), currentObjectId, QueryConstants.EQUAL));

			if (!rowObj.isEmpty())
			{
				Row row = rowObj.getFirstRow(dataTable);
				for (Map.Entry<String, String> attribColName : colAttribMApping.entrySet())
				{
					Object val = row.get(attribColName.getValue());
					// Null and empty-string columns are skipped, so a UI value for that key, or
					// none at all, is what remains.
					if(val!=null && !(val instanceof String && ((String)val).isEmpty()))
					{
						inputRow.put(attribColName.getKey().toLowerCase(), val.toString());
					}
				}
			}
		} catch (DataAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Advances the iterator; the update methods must be called before this, because they use the
	 * id fixed by next, not the queue head.
	 */
	@Override
	public void remove()
	{
		objectIds.removeFirst();
	}

	/**
	 * Finds the row by OBJECT_GENERATION_ID alone; STATUS is changed only when error is non-null,
	 * otherwise it keeps its old value.
	 */
	public void updateCurrentObjectState(boolean isProcessed, String error)
	{
		UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), currentObjectId, QueryConstants.EQUAL));

		updateQuery.setUpdateColumn("IS_PROCESSED", isProcessed);
		if (error != null)
		{
			updateQuery.setUpdateColumn("STATUS", error);
		}

		try
		{
			CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (DataAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stores the outcome of the current object, writes the cmdlet result back to the data tables,
	 * and adds one audit entry with all parameters.
	 */
	public void updateCurrentObject(Hashtable result, boolean isProcessed, NativeException nativeException, AbstractOperationHandler taksHandler)
	{
		String message = null;

		// With no exception, message stays null and neither job counter changes. With an error
		// JSON, the error count rises only if NATIVE_ERROR_MESSAGE can be read. Without one, the
		// object counts as a success.
		if (nativeException != null)
		{
			JSONObject errorJSON = nativeException.getErrorMessage();
			if (errorJSON != null)
			{
				try
				{
					message = errorJSON.getString("NATIVE_ERROR_MESSAGE");
					taksHandler.managementJob.increaseErrorCount();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				message = "o365.mgmt.common.success";
				taksHandler.managementJob.increaseCount();
			}
		}

		logger.log(Level.FINE, ("Result ::" + result.toString()));
		updateCurrentObjectState(isProcessed, message);

		// Per-object copy: updateRowsForDataTable adds result values to it, and the shared base
		// map stays unchanged.
		HashMap<String, String> auditLogExtraParms = new HashMap<>(auditLogParms);

		updateCurrentObjectToDataTables(result, auditLogExtraParms);

		JSONObject activity = new JSONObject();
		try
		{
			activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TASK);

			activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXCECUTE);
			activity.put("TARGET", rb.getString(taskDetails.getString("TASK_TITLE")));
			activity.put("ACTIVITY_OBJECT", objectIdVsName.get(currentObjectId));
			activity.put("STATUS", message);

			if (!auditLogExtraParms.isEmpty())
			{
				JSONArray extendedProperties = new JSONArray();

				for (Map.Entry<String, String> stringStringEntry : auditLogExtraParms.entrySet())
				{
					JSONObject property = new JSONObject();
					property.put("KEY", stringStringEntry.getKey());
					property.put("VALUE", stringStringEntry.getValue());
					extendedProperties.put(property);
				}

				activity.put("EXTENDED_PROPERTIES", extendedProperties);
			}

			// putOpt leaves ACTION_ID out when the task has no audit action mapping.
			activity.putOpt("ACTION_ID", auditActionId);

			activity.put("TECHNICIAN_NAME", taskDetails.getString("TECHNICIAN_NAME"));

			activity.put("O365_ACCOUNT_NAME", tenantName);

			activity.put("CLIENT_IP", clientIp);

			HDTAuditHandler.updateHDDAudit(activity, false);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Every table takes the same path; the first failure is printed and skips the remaining
	 * tables.
	 */
	private void updateCurrentObjectToDataTables(Hashtable result, HashMap<String, String> auditLogParms)
	{
		try
		{
			for (String dataTable : dataTables)
			{
				switch (dataTable)
				{
					case "O365MgmtUserModification":
					case "O365MgmtMailboxModification":
					case "O365MgmtContactsModification":
					case "O365MgmtGroupModification":
						updateRowsForDataTable(result, dataTable, auditLogParms);
						break;
					default:
						updateRowsForDataTable(result, dataTable, auditLogParms);
						break;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites each mapped column of the current object's row with the result value under the
	 * lower-cased attribute name; a missing key sets the column to null.
	 */
	private void updateRowsForDataTable(Hashtable result, String table, HashMap<String, String> auditLogParms) throws Exception
	{
		DataObject rowObj = DataAccess.get(table, new Criteria(Column.getColumn(table, "OBJECT_GENERATION_ID"), currentObjectId, QueryConstants.EQUAL));

		if (!rowObj.isEmpty())
		{
			HashMap<String, String> colAttribMapping = dataTableVsVColMapping.get(table);

			Row row = rowObj.getFirstRow(table);

			for (Map.Entry<String, String> attribColName : colAttribMapping.entrySet())
			{
				row.set(attribColName.getValue(), result.get(attribColName.getKey().toLowerCase()));
				// Only columns other than PASSWORD that are non-null after the write go into the
				// audit, under a localized key built from the lower-cased column name; this can
				// replace a UI parameter with the same label.
				if (!attribColName.getValue().equals("PASSWORD") && row.get(attribColName.getValue()) != null)
				{
					auditLogParms.put(rb.getString("o365.audit.param_name." + attribColName.getValue().toLowerCase()), row.get(attribColName.getValue()).toString());
				}
			}

			rowObj.updateRow(row);
			DataAccess.update(rowObj);
		}
	}
}
