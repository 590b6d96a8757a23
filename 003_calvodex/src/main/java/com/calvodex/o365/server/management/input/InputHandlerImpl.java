/*
 * Collects the objects a management task will act on, stores them as rows for review, and serves
 * the paged review table and the pruning that come before execution. The constructor reads the
 * license state. init then resolves one or several tasks into validation rules, the data table
 * name, object identifier attributes, operation details and the validator. Unless RESUME_TIMER is
 * set, initTask creates the O365MgmtInputDetails row and reads every configured data source. Each
 * data source handler calls back addObjectToDataTable, which buffers rows in the shared inputDO
 * and flushes them in batches. The static methods then work on the stored rows by TASK_INPUT_ID:
 * they apply selections, flag objects outside the technician's scope, build the summary table and
 * update the input status.
 */
package com.calvodex.o365.server.management.input;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.common.UIDataHandler;
import com.calvodex.o365.server.datasource.DataSourceConfig;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.TaskInterceptor;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskStatusHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.input.validation.InputValidator;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.templates.Template;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputHandlerImpl implements InputHandler
{
	/**
	 * Built in init from the collected rules and feasible attribute values; addObjectToDataTable
	 * asks it for an error key for each object.
	 */
	private InputValidator inputValidator = null;
	public static Logger logger = Logger.getLogger("O365Logger");
	private Long taskInputId;
	/**
	 * Set when the input comes from UI form values instead of data source configurations; it also
	 * makes init build the validator without feasible values, and makes readObjects read the form.
	 */
	private Long valueMapId;
	private Long userId;
	/**
	 * Buffer of rows not yet written; addObjectToDataTable flushes it every 500 objects and
	 * releaseResources writes what is left.
	 */
	private DataObject inputDO;
	/**
	 * Starts at 1, so the number of objects added is addedObjects - 1, as getAddedObjects and
	 * initTask compute it; the batching check also reads this value before it is incremented.
	 */
	private int addedObjects = 1;
	private boolean isUnlimitedLicense = false;
	/**
	 * Counts only the objects that went through the license check, that is, objects not from a
	 * table while the license is limited.
	 */
	private int totalObjects = 0;
	/**
	 * Number of licensed users; a null from LicenseHandler becomes 0, and -1 marks an unlimited
	 * license.
	 */
	private Long licensesCount;
	private String dataTableName;
	/**
	 * Attribute names that can name an object; an identifier found among an object's input keys
	 * gives its OBJECT_NAME.
	 */
	private List<String> objectIdentifiers;
	/**
	 * Maps an input attribute name to its column in dataTableName, built from the operation
	 * details.
	 */
	private Map<String,String> attribColNameMapping;
	/**
	 * A LinkedHashSet, so parameters keep the order in which data sources reported them, and that
	 * order becomes the order of DATA_COLUMNS.
	 */
	private HashSet<String> summaryViewParams = new LinkedHashSet<String>();
	/**
	 * Data source rule of a single task, handed to each data source handler under
	 * DATA_SOURCE_RULE.
	 */
	private HashSet<Rule> dataSourceRule=new HashSet<Rule>();
	/**
	 * Input validation rules of every task involved, given to the InputValidator unless a template
	 * task skips validation.
	 */
	private HashSet<Rule> inputRule=new HashSet<Rule>();
    private JSONArray configurations=null;
    private String csvFile = null;
    private Long accountId=null;
    private JSONArray operations;
    /**
     * For each parameter name, the other names under which a data source may supply its value.
     */
    private SetMultimap<String, String> paramVsAliases;
    ADSResourceBundle rb;
	public InputHandlerImpl(JSONObject props) throws Exception
	{
	    // Resource bundle of the requesting user; it is passed to each data source handler's
	    // constructor.
	    rb=HDTAuthHandler.getDefaultADSResourceBundle(props.getLong("USER_ID"));
		licensesCount =LicenseHandler.getUserLicenseCount();
        // A missing count becomes 0, so without an unlimited license every object fails the
        // license check.
        licensesCount=licensesCount==null?0:licensesCount;
        // A license code equal to "T" or a count of -1 removes the per-object limit; a license
        // name containing a certain product name, checked below, does the same.
        isUnlimitedLicense = LicenseManager.getLicenseCode().equals("T") || licensesCount == -1;
        if (LicenseHandler.licenseName != null && LicenseHandler.licenseName.contains("ADManager Plus"))
        {
            isUnlimitedLicense = true;
        }
		// init runs last because initTask reads objects at once, and addObjectToDataTable needs
		// the license fields already set.
		init(props);
		logger.log(Level.SEVERE,"Is unlimited license :: "+isUnlimitedLicense+"licenses count ::"+licensesCount);
	}

	private void init(JSONObject props) throws Exception
	{
	    // Both ids are mandatory; getLong throws when either key is missing.
	    userId = props.getLong("USER_ID");
	    accountId = props.getLong("O365_ACCOUNT_ID");
	    Object[] operationIds;
		// Configurations supplied by the caller; in the single-task path they also take priority
		// over the task's own configurations.
		if(props.has("CONFIGURATIONS"))
	    {
	        configurations=props.getJSONArray("CONFIGURATIONS");
	    }
	    if(props.has("VALUE_MAP_ID"))
	    {
	    	valueMapId = props.getLong("VALUE_MAP_ID");
	    }
	    if(props.has("FILE_URL"))
	    {
	    	csvFile = props.getString("FILE_URL");
	    }
	    operations=new JSONArray();
	    ArrayList operationsList=new ArrayList();
	    Boolean skipValidation=false;
	    // Several tasks share one input: their identifier attributes are merged without duplicates
	    // in first-seen order, their operation details are concatenated, and dataTableName ends up
	    // as the table of the last task in the list.
	    if(props.optBoolean("MULTIPLE_TASKS"))
	    {
	        objectIdentifiers=new ArrayList<String>();
	        // TASKS must be a java.util.ArrayList of Long task ids, or the casts fail.
	        ArrayList tasks = (ArrayList) props.get("TASKS");
	        for (int i = 0; i < tasks.size(); i++)
	        {
	            Long taskId = (Long) tasks.get(i);
	            JSONObject taskDetails=TaskUtils.getTask(taskId,userId);
	            // One template task among them is enough to skip rule validation for the whole
	            // input.
	            skipValidation=skipValidation||taskDetails.getBoolean("IS_TEMPLATE_TASK");
	            if(taskDetails.has("INPUT_VALIDATION_RULE"))
	            inputRule.add((Rule) taskDetails.get("INPUT_VALIDATION_RULE"));
	            dataTableName=taskDetails.getString("DATA_TABLE_NAME");
	            List<String> list = Arrays.asList(taskDetails.getString("OBJECT_IDENTIFIER_ATTRIB_NAME").split(","));
	            
	            for(String s : list)
	            {
	            	if(!objectIdentifiers.contains(s))
	            	{
	            		objectIdentifiers.add(s);
	            	}
	            }
	            
	            JSONArray tops = TaskUtils.getOperationDetailsForTask(taskId, accountId); /* Operation details of each task*/
	            
	            
	            for(int j=0;j<tops.length();j++)
	            {
	                operations.put(tops.get(j));
	            }
	            Object[] ops = TaskUtils.getOperationIds(tops); 
	            for(Object op:ops)
	            {
	                operationsList.add(op);
	            }
	           
	        }
	        // The merged operation ids and identifiers are written back into props for the caller.
	        props.put("OPERATIONS",operationsList);
	        props.put("OBJECT_IDENTIFIERS",objectIdentifiers);
	    }
	    else
	    {
	        JSONObject taskDetails=TaskUtils.getTask(props.getLong("TASK_ID"),userId);
	        if((taskDetails.has("DATA_SOURCE_RULE")))
	        dataSourceRule.add((Rule) taskDetails.get("DATA_SOURCE_RULE"));
	        if(taskDetails.has("INPUT_VALIDATION_RULE"))
	        inputRule.add((Rule) taskDetails.get("INPUT_VALIDATION_RULE"));
	        dataTableName=taskDetails.getString("DATA_TABLE_NAME");
	        objectIdentifiers=Arrays.asList(taskDetails.getString("OBJECT_IDENTIFIER_ATTRIB_NAME").split(","));
	        if(props.has("CONFIGURATIONS"))
	        {
	            configurations=props.getJSONArray("CONFIGURATIONS");
	        }
	        else if(taskDetails.has("CONFIGURATIONS"))
	        {
	            configurations=taskDetails.getJSONArray("CONFIGURATIONS"); /* List of data source configurations*/
	        }
	        // A CSV_PATH overrides any FILE_URL read earlier, and readObjects(JSONObject) prefers
	        // this file over the configuration's own.
	        if(props.has("CSV_PATH"))
	        {
	        	csvFile = props.getString("CSV_PATH");
	        }
            operations=TaskUtils.getOperationDetailsForTask(props.getLong("TASK_ID"), accountId); /* Operation details of each task*/
            // OBJECT_TYPE is put into props only in this path; in the multiple-task path the
            // caller must supply it, since the setAttribColNameMapping call below reads it.
            props.put("OBJECT_TYPE",taskDetails.get("OBJECT_TYPE"));
            props.put("OBJECT_IDENTIFIERS", objectIdentifiers);
	    }
	    operationIds = TaskUtils.getOperationIds(operations);
        // Validator choice: a template task keeps only the feasible-value check, a UI value map
        // keeps only the rules, and otherwise both apply.
        if(skipValidation)
        {
            inputValidator=new InputValidator(new HashSet<Rule>(),TaskUtils.getAttribVsFeasibleValues(operations));
        }
	    else if(valueMapId!=null)
	    {
	    	inputValidator=new InputValidator(inputRule,null);
	    }
	    else
	    {
	         inputValidator=new InputValidator(inputRule,TaskUtils.getAttribVsFeasibleValues(operations));
	    }
	    	// Both mappings must exist before initTask, since adding objects reads them.
	    	setAttribColNameMapping(operationIds,props.getString("OBJECT_TYPE")); 
	    	setParamVsAliases(operationIds);
	    	// With RESUME_TIMER set, no input row is created and no data source is read, and
	    	// taskInputId stays null until setTaskInputId is called.
	    	if(!props.optBoolean("RESUME_TIMER"))
	    	{
	    		initTask(props);
	    	}
	}

	public Long getTaskInputId() {
		return taskInputId;
	}

	public void setTaskInputId(Long taskInputIdValue) {
		this.taskInputId = taskInputIdValue;
	}

	public void readObjects(JSONArray dataSourceconfigurations) throws Exception
	{
	    // Configurations take priority; form values in valueMapId are read only when there are
	    // none, and with neither, nothing is added.
	    if(dataSourceconfigurations!=null)
	    {
	        for(int i=0;i<dataSourceconfigurations.length();i++)
	        {
	            readObjects(dataSourceconfigurations.getJSONObject(i));
	        }
	    }
	    else if(valueMapId != null)
	    {
	        // The form yields exactly one object. Its parameter names become the summary columns
	        // before it is added, and it counts against the license like data source objects.
	        UIInputHandler uiInputHandler = new UIInputHandler(valueMapId, null,userId);
	        Map<String, Object> uiInputMap = uiInputHandler.getUIInputs();
	        List<String> summary = new ArrayList<>();
	        for (Map.Entry<String, Object> entry : uiInputMap.entrySet()) {
				summary.add(entry.getKey());
			}
	        addSummaryViewParams(summary);
	        updateDataColumn();
	        addObjectToDataTable(uiInputMap, false);
	    }
	}
    public void readObjects(JSONObject dataSourceconfiguration) throws Exception
    {
        // an uploaded file, else the file of the data source's configuration
        dataSourceconfiguration.put("FILE_URL", csvFile != null ? csvFile : dataSourceconfiguration.opt("FILE_URL"));
        // The rule set and ids travel inside the configuration, so the handler needs no other
        // access to this object's state.
        dataSourceconfiguration.put("DATA_SOURCE_RULE", (Object) dataSourceRule);
        dataSourceconfiguration.put("O365_ACCOUNT_ID",accountId);
        dataSourceconfiguration.put("USER_ID",userId);
        ((DataSourceConfig)Class.forName(dataSourceconfiguration.getString("HANDLER_CLASS")).getConstructor(ADSResourceBundle.class).newInstance(rb)).readObjects(dataSourceconfiguration, this);
    }

	  /**
	   * Stores in DATA_COLUMNS one TABLE/COLUMN/PARAMETER entry per summary parameter that has a
	   * data-table column, in summary order, and getSummaryTable turns these into its select
	   * columns. For example, summary parameters [DisplayName, Other] with only DisplayName mapped
	   * give one entry. Relies on taskInputId already being set by initTask or setTaskInputId.
	   */
	  @Override
	  public void updateDataColumn() throws Exception
	  {
	    JSONArray selectColumns = new JSONArray();
	    LinkedHashSet<String> uniqueAttributes = new LinkedHashSet<>(summaryViewParams);
	    Map<String, String> attribColNameMapping = getAttribColNameMapping();
	    for (String attribute : uniqueAttributes) {
	      if (attribColNameMapping.containsKey(attribute)) {
	        selectColumns.put(new JSONObject().put("TABLE", getDataTableName()).put("COLUMN", attribColNameMapping.get(attribute)).put("PARAMETER", attribute));
	      }
	    }
	    UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtInputDetails");
	    updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), this.taskInputId, 0));
	    updateQuery.setUpdateColumn("DATA_COLUMNS", selectColumns.toString());
	    CommonUtil.getPersistenceLite().update(updateQuery);
	  }
	  
	  /**
	   * Called by data source handlers; duplicates collapse because the target is a set.
	   */
	  @Override
	  public void addSummaryViewParams(Collection<String> attributes)
	  {
	    this.summaryViewParams.addAll(attributes);
	  }
	  
	  public HashSet<String> getSummaryViewParams() {
	    return this.summaryViewParams;
	  }
	
	String getDataTableName()
	{
		return dataTableName;
	}
	
	Map<String, String> getAttribColNameMapping()
	{
		return attribColNameMapping;
	}

	public void setAttribColNameMapping(Object[] operationIds, String taskCategory) throws Exception
	{
		this.attribColNameMapping = TaskUtils.getDataColNameMap(operations);
	}

	   private void initTask(JSONObject props) throws Exception
	    {
	        // The details row is added first so that the persistence layer gives it a
	        // TASK_INPUT_ID, which every object row then references.
	        WritableDataObject dataObject = new WritableDataObject();
	        Row row = new Row("O365MgmtInputDetails");
	        row.set("DATA_TABLE_NAME", dataTableName);
	        // Stays WAITING with TOTAL_COUNT 0 until the read finishes.
	        row.set("STATUS_CODE", TaskStatusHandler.WAITING);
	        row.set("TOTAL_COUNT", 0);
	        dataObject.addRow(row);
	        CommonUtil.getPersistenceLite().add(dataObject);
	        taskInputId = (Long) row.get("TASK_INPUT_ID");
	        logger.log(Level.INFO, "Input processing started");
	        inputDO = new WritableDataObject();
	        readObjects(configurations);
	        // Flushes the last partial batch before the count is stored.
	        releaseResources();
	        // Example: after 3 objects addedObjects is 4, so TOTAL_COUNT becomes 3.
	        row.set("TOTAL_COUNT", addedObjects - 1);
	        if(!props.optBoolean("MULTIPLE_TASKS"))
	    	{
		        // CSV options describe one task's operations, so an input built from several tasks
		        // stores none.
		        row.set("CSV_OPTIONS", TaskUtils.getCSVOptions(operations, this.userId,this.getSummaryViewParams()));
	    	}
	        dataObject.updateRow(row);
	        CommonUtil.getPersistenceLite().update(dataObject);
	    }

	/**
	 * Reads all data sources again into the input identified by taskInputId, without creating a
	 * details row or updating TOTAL_COUNT. Any failure is logged and rethrown as an
	 * IllegalStateException that carries only the message.
	 */
	public void run()
	{
		try
		{
			logger.log(Level.INFO, "Input processing started");
			inputDO = new WritableDataObject();
			readObjects(configurations);
			releaseResources();
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, "Exception Occurred while initializing Input Handler", ex);
			throw new IllegalStateException(ex.getMessage());
		}
	}

	@Override
	public void addObjectToDataTable(Map<String, Object> inputData, boolean isFromTable) throws Exception
	{
		// The flush happens before the new object is added. The first batch written holds 499
		// objects (calls 1 to 499, flushed on call 500), later batches hold 500 each, and
		// releaseResources writes the rest.
		if ((addedObjects % 500) == 0)
		{
			CommonUtil.getPersistence().add(inputDO);
			inputDO = new WritableDataObject();
		}
		addedObjects++;
	    // Alias values are first copied under the canonical parameter names, so identifier lookup,
	    // validation and column mapping all see them.
	    fillInputObjectWithParamAliases(inputData);
		Row inputObject = new Row("O365MgmtTaskInputVsObjs");

		inputObject.set("TASK_INPUT_ID", taskInputId);
		inputObject.set("IS_PROCESSED", false);
		Set keys = inputData.keySet();
		List list = CollectionUtil.intersection(objectIdentifiers, keys);
		if(!list.isEmpty())
		{
		    String objectIdentifier = (String) list.get(0);
		    inputObject.set("OBJECT_NAME", inputData.get(objectIdentifier));
		}
		else{
		    // With no identifier present, the name is empty and the first identifier is added with
		    // an empty value, so the validator still sees that key.
		    inputObject.set("OBJECT_NAME", "");
		    inputData.put(objectIdentifiers.iterator().next(), "");
		}
		inputObject.set("STATUS_CODE", 0);
		// The short-circuit order matters: totalObjects increments only for objects not from a
		// table under a limited license. Example: with licensesCount 3, the fourth such object is
		// stored with the license-exceeded key and HAS_ERROR, and is not validated.
		if(!isFromTable && !isUnlimitedLicense && ++totalObjects>licensesCount)
		{
			inputObject.set("STATUS", "o365.mgmt.input.common.cant_perform_op_license_exceeded");
		    inputObject.set("HAS_ERROR", true);
		}
		else
		{
			// The validator returns null when the object is valid, otherwise an error key. The key
			// is stored as STATUS with code -99, which getSummaryTable resolves through the
			// resource bundle.
			String error=inputValidator.validate(inputData);
			if(error != null)
			{
				inputObject.set("STATUS", error);
		        inputObject.set("STATUS_CODE", -99);
		        inputObject.set("HAS_ERROR", true);
			}
		}
		// Each object gets a fresh random correlation id.
		inputObject.set("CORRELATION_ID", UUID.randomUUID().toString());
		inputDO.addRow(inputObject);

		// The data-table row takes this row's OBJECT_GENERATION_ID, the key on which
		// getSummaryTable joins the two tables.
		Object objectGenId = inputObject.get("OBJECT_GENERATION_ID");
		// All listed table names fall through to default, so every data table is filled the same
		// way.
		switch(dataTableName)
		{
		    case "O365MgmtUserModification":
		    case "O365MgmtMailboxModification":
		    case "O365MgmtContactsModification":
		    case "O365MgmtFolderModification":
		    default:
		        Row row = null;
		        for (Map.Entry<String, String> attribColName : getAttribColNameMapping().entrySet())
		        {
		        	String key=attribColName.getKey();
		        	String keyVal=attribColName.getValue();
		            // The row is created lazily, so with an empty mapping no data-table row is
		            // added.
		            if (row == null)
		            {
		                row = new Row(dataTableName);
		                row.set("OBJECT_GENERATION_ID", objectGenId);
		            }
		            // Only mapped attributes with non-null values are set; other columns are left
		            // unset.
		            if ((inputData.containsKey(key)) && (inputData.get(key) != null))
		            {
		                // Boolean columns take the value's string form through
		                // PowerShellUtil.isPowerShellTrue, so string input becomes a boolean.
		                if(row.getSQLType(row.findColumn(keyVal))==Types.BOOLEAN)
		                    row.set(keyVal,PowerShellUtil.isPowerShellTrue(inputData.get(key).toString()));
		                else
		                    row.set(keyVal, inputData.get(attribColName.getKey()));
		            }
		        }	
		        if(row != null)
		        {
		            inputDO.addRow(row);
		        }
		}
	}
	

	/**
	 * Writes the buffered rows; it is called after the data sources are read so that the last
	 * partial batch is stored.
	 */
	public void releaseResources() throws Exception
	{
	    CommonUtil.getPersistence().add(inputDO);
	}
	
	/**
	 * Applies the selection, then deletes every row of this input that is unselected or has an
	 * error. Only selected, valid objects remain for execution. The status is set back to WAITING
	 * only when the selection and delete succeed; a failure is thrown so the task does not run.
	 */
	public static void executeTaskWithSelectedObjects(JSONObject requestObj) throws Exception
    {
        try
        {
            Long taskInputId = requestObj.getLong("TASK_INPUT_ID");
            // Selections from the request are applied first, so the delete below sees the final
            // IS_SELECTED values.
            updateSelectedObjects(requestObj, taskInputId);
            Criteria unnecessary = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0);
            unnecessary=unnecessary.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_SELECTED"), false, 0).or(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), true, 0));
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365MgmtTaskInputVsObjs");
            deleteQuery.setCriteria(unnecessary);
            CommonUtil.getPersistence().delete(deleteQuery);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "TASK_INPUT_ID=" + requestObj.optLong("TASK_INPUT_ID") + " Exception Message=" + e.getMessage(), e);
            throw e;
        }
        updateProcessedStatus(requestObj.getLong("TASK_INPUT_ID"), TaskStatusHandler.WAITING, "Finished processing", requestObj.optJSONObject("CSV_OPTIONS"));

    }
	/**
	 * Looks up the virtual tenants that the user's authorization allows for this account and task,
	 * then flags out-of-scope objects. Tasks named HARD_DELETE_USERS or RESTORE_USERS and tasks of
	 * TASK_TYPE 1 are skipped, so OBJECT_TYPE is read only for the rest.
	 */
	public static void checkAndUpdateManagedObjects(JSONObject requestObj,Long taskInputId) throws Exception
	{
		Long accntId=requestObj.getLong("O365_ACCOUNT_ID");
		Long taskId=requestObj.getLong("TASK_ID");
		Long userId=requestObj.getLong("USER_ID");
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        HashSet<Long> vTenants = authObject.getAccountsVTsTasks(accntId, taskId);
		JSONObject taskDetails=TaskUtils.getTask(taskId);
		String taskName=taskDetails.getString("TASK_NAME");
		Integer taskType=taskDetails.getInt("TASK_TYPE");
		String objectType=null;
		if(!(taskName.equalsIgnoreCase("HARD_DELETE_USERS") || taskName.equalsIgnoreCase("RESTORE_USERS") || taskType.equals(1)))
		{
			objectType=taskDetails.getString("OBJECT_TYPE");
			checkAndUpdateManagedObjects(vTenants, objectType,taskInputId,userId,accntId);
		}
	}

	/**
	 * Marks rows of this task input as failed instead of deleting them, so they show as disabled
	 * in the summary and executeTaskWithSelectedObjects later removes them. User-like object types
	 * are compared against user principal names and groups against group email addresses; any
	 * other object type changes nothing.
	 */
	public static void checkAndUpdateManagedObjects(HashSet<Long> vTenants,String objectType,Long taskInputId,Long userId,Long accountId) throws Exception
	{
		SelectQuery selectQuery=null;
		if(objectType.equalsIgnoreCase("USER") || objectType.equalsIgnoreCase("MAILBOX") || objectType.equalsIgnoreCase("SHARED_MAILBOX") || objectType.equalsIgnoreCase("CALENDAR") || objectType.equalsIgnoreCase("MAILBOX_FOLDER"))
		{
			Column targetColumn=Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME");
			if(objectType.equalsIgnoreCase("CALENDAR") || objectType.equalsIgnoreCase("MAILBOX_FOLDER"))
			{
				// Calendar and folder names are compared through the lower-cased substring that
				// DBUtil.getSubStringColumn takes with a backslash separator; the user principal
				// names below are lower-cased too, so both sides compare alike.
				targetColumn = DBUtil.toLowerCase(DBUtil.getSubStringColumn(targetColumn, "\\"));
			}
			// Full-account scope (the default tenant, -1, or no virtual tenant support): the
			// comparison set is users not marked MANAGED, plus users in domains not delegated to
			// this technician.
			if(vTenants.contains(VirtualTenantsHandler.getDefaultVTenantId()) || vTenants.contains(-1L) || !VirtualTenantsHandler.isVirtualTenantSupported())
			{
				String tableName="O365Users";
				String columnName="USER_PRINCIPAL_NAME";
				selectQuery=new SelectQueryImpl(Table.getTable(tableName));
				Criteria managedCriteria = new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0);
				List<String> delegatedDomains = CollectionUtil.jsonArrayToList(TechnicianUserHandler.getDelegatedDomains(userId,accountId));
				JSONArray allDomains = TechnicianUserHandler.getAccountDomains(accountId, "DOMAIN_NAME");
				Criteria nonDelegatedDomainsCriteria = null;
				// With no delegated domains, the domain criteria stays null and only the MANAGED
				// test shapes the subquery. Example: account domains a.com and b.com with a.com
				// delegated add one criterion comparing user principal names with "@b.com".
				if(delegatedDomains.size()>0)
				{
					for(int index=0;index<allDomains.length();index++)
					{
						String domain = allDomains.getString(index);
						if(!delegatedDomains.contains(domain))
						{
							nonDelegatedDomainsCriteria = DBUtil.orCriteria(nonDelegatedDomainsCriteria,new Criteria(Column.getColumn(tableName, columnName),"@"+domain, 11, false));
						}
					}
				}
				selectQuery.setCriteria(DBUtil.orCriteria(managedCriteria,nonDelegatedDomainsCriteria));
				Column selectColumn=Column.getColumn(tableName, columnName);
				if(objectType.equalsIgnoreCase("CALENDAR") || objectType.equalsIgnoreCase("MAILBOX_FOLDER"))
				{
					selectColumn = DBUtil.toLowerCase(selectColumn);
				}
				selectQuery.addSelectColumn(selectColumn);
				DerivedColumn dc=new DerivedColumn(columnName,selectQuery);
				UpdateQuery updateQuery=new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
				// Rows compared against the derived subquery column get the not_managed status and
				// the FAILURE status code.
				updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0).and(targetColumn, dc, 8, false));
				updateQuery.setUpdateColumn("HAS_ERROR", true);
				updateQuery.setUpdateColumn("STATUS_CODE", TaskStatus.getStatusCode(TaskStatus.FAILURE));
				updateQuery.setUpdateColumn("STATUS", "o365.mgmt.error_msg.error.not_managed");
				CommonUtil.getPersistence().update(updateQuery);
			}
			else
			{
				// Restricted scope: the comparison set is the user principal names of the user's
				// virtual tenants, and the rows it selects get not_delegated.
				selectQuery=new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenants.toArray(), 8));
				Column selectColumn=Column.getColumn("O365VTenantsUsers","USER_PRINCIPAL_NAME");
				if(objectType.equalsIgnoreCase("CALENDAR") || objectType.equalsIgnoreCase("MAILBOX_FOLDER"))
				{
					selectColumn = DBUtil.toLowerCase(selectColumn);
				}
				selectQuery.addSelectColumn(selectColumn);
				DerivedColumn dc=new DerivedColumn("USER_PRINCIPAL_NAME",selectQuery);
				UpdateQuery updateQuery=new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
				updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0).and(targetColumn, dc, 9, false));
				updateQuery.setUpdateColumn("HAS_ERROR", true);
				updateQuery.setUpdateColumn("STATUS_CODE", TaskStatus.getStatusCode(TaskStatus.FAILURE));
				updateQuery.setUpdateColumn("STATUS", "o365.mgmt.error_msg.error.not_delegated");
				CommonUtil.getPersistence().update(updateQuery);
			}
		}
		else if(objectType.equalsIgnoreCase("GROUP"))
		{
			
			// A -1 in the tenant set skips the group check; otherwise the check runs only for
			// group tenants, and only when the subquery finds at least one group email address.
			if(!vTenants.contains(-1L))
			{
				if(VirtualTenantsHandler.isGroupVTenant(vTenants))
				{
				Column targetColumn=Column.getColumn("O365Groups","GROUP_ID");
				SelectQuery subQuery=new SelectQueryImpl(Table.getTable("O365Groups"));
				subQuery.addSelectColumn(Column.getColumn("O365Groups","EMAIL_ADDRESS"));
				subQuery.setCriteria(VirtualTenantsHandler.getVTGroupCriteria(vTenants, targetColumn));
				int count=DBUtil.getQueryResultCount(subQuery);
				if(count>0)
				{
					DerivedColumn subDC=new DerivedColumn("EMAIL_ADDRESS",subQuery);
					UpdateQuery updateQuery=new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
					updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0).and(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"), subDC, 9, false));
					updateQuery.setUpdateColumn("HAS_ERROR", true);
					// The code -99 makes getSummaryTable show the stored not_delegated key rather
					// than a generic status message.
					updateQuery.setUpdateColumn("STATUS_CODE", -99);
					updateQuery.setUpdateColumn("STATUS", "o365.mgmt.error_msg.error.not_delegated");
					CommonUtil.getPersistence().update(updateQuery);
				}
			}
			}
		}
	}

	/**
	 * Uses the requesting user's resource bundle for headers and messages.
	 */
	public static JSONObject getSummaryTable(JSONObject csvDetails,List<JSONObject> uiInputs) throws Exception
	{
	    return getSummaryTable(csvDetails, uiInputs, HDTAuthHandler.getDefaultADSResourceBundle(csvDetails.getLong("USER_ID")));
	}
	private static void updateSelectedObjects(JSONObject csvDetails, Long taskInputId) throws Exception
    {
        /**
         * Applies select-all and the individual selections and deselections to the task input objects
         */
        if (csvDetails.has("SELECT_ALL"))
        {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0));
            // Any SELECT_ALL value other than "SELECT" clears the selection. The individual lists
            // then override it: SELECT_ALL "SELECT" with DESELECTED_OBJECTS [7] leaves every
            // object but 7 selected.
            updateQuery.setUpdateColumn("IS_SELECTED", csvDetails.getString("SELECT_ALL").equals("SELECT"));
            CommonUtil.getPersistence().update(updateQuery);
        }

        if (csvDetails.has("SELECTED_OBJECTS"))
        {
            JSONArray selectedObjects = csvDetails.getJSONArray("SELECTED_OBJECTS");
            List<Long> selectedArray = CollectionUtil.getJSONToLongArray(selectedObjects);
            // An empty list skips the update.
            if (!selectedArray.isEmpty())
            {
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), selectedArray.toArray(), 8).and(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0));
                updateQuery.setUpdateColumn("IS_SELECTED", true);
                CommonUtil.getPersistence().update(updateQuery);
            }
        }
        if (csvDetails.has("DESELECTED_OBJECTS"))
        {
            JSONArray deselectedObjects = csvDetails.getJSONArray("DESELECTED_OBJECTS");
            List<Long> deselectedArray = CollectionUtil.getJSONToLongArray(deselectedObjects);
            if (!deselectedArray.isEmpty())
            {
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), deselectedArray.toArray(), 8).and(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0));
                updateQuery.setUpdateColumn("IS_SELECTED", false);
                CommonUtil.getPersistence().update(updateQuery);
            }
        }
    }
	/**
	 * Applies pending selections, then pages through the input's object rows joined to the task's
	 * data table. It returns ROWS, COLUMNS, NAVIGATION, SELECTED_COUNT, and CSV_OPTIONS when
	 * stored. Query failures are logged, and the object is returned without the parts that failed.
	 */
	public static JSONObject getSummaryTable(JSONObject csvDetails,List<JSONObject> uiInputs, ADSResourceBundle adsrb) throws Exception
	{
	    // A null bundle falls back to the default one.
	    if (adsrb == null)
	    {
	        adsrb = HDTAuthHandler.getDefaultADSResourceBundle();
	    }
	    Long taskInputId = csvDetails.getLong("TASK_INPUT_ID");
	    Long taskId = csvDetails.getLong("TASK_ID");
	    // PAGE defaults to 1 and ROW_COUNT to 25.
	    int page = csvDetails.optInt("PAGE", 1);
	    int rowCount = csvDetails.optInt("ROW_COUNT", 25);
	    // Runs before the counts so that they reflect the request's selections.
	    updateSelectedObjects(csvDetails, taskInputId);
	    JSONObject taskInputDetail = TaskUtils.getTaskInputDetail(taskInputId);
        Set<String> ignoredAttribs = TaskUtils.getIgnoredAttributes(taskInputId);
	    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
	    selectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0));
	    JSONArray columnsToDisplay = new JSONArray();
	    selectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID", true));
	    selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"));
	    selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_SELECTED"));
	    selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"));
	    selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"));
	    selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_PROCESSED"));
	    JSONObject taskDetails = TaskUtils.getTask(taskId);
	    ArrayList<Column> selectColumns = new ArrayList();
	    JSONArray operations = TaskUtils.getOperationDetailsForTask(taskId, csvDetails.optLong("O365_ACCOUNT_ID"));/* Operation details of each task*/
	    HashMap<String,String> attribsColMap = TaskUtils.getDataColDisplayNameMap(operations);
	    // Joined on OBJECT_GENERATION_ID, the id that addObjectToDataTable gives to both rows.
	    Join objectDetailsJoin = new Join("O365MgmtTaskInputVsObjs", taskDetails.getString("DATA_TABLE_NAME"), new String[] { "OBJECT_GENERATION_ID" }, new String[] { "OBJECT_GENERATION_ID" }, 2);
	    selectQuery.addJoin(objectDetailsJoin);
	    // Columns come from DATA_COLUMNS minus the ignored parameters, then from every output
	    // parameter column of the operations, each column once.
	    if ((taskInputDetail.has("DATA_COLUMNS")) && (taskInputDetail.get("DATA_COLUMNS") != null))
	    {
	      JSONArray dataColumns = new JSONArray(taskInputDetail.getString("DATA_COLUMNS"));
	      for (int i = 0; i < dataColumns.length(); i++)
	      {
	        JSONObject selectColumn = dataColumns.getJSONObject(i);
	        if(!ignoredAttribs.contains(selectColumn.getString("PARAMETER")))
	        {
		        Column column = Column.getColumn(selectColumn.getString("TABLE"), selectColumn.getString("COLUMN"), selectColumn.getString("COLUMN"));
		        if (!selectColumns.contains(column)) {
		          selectColumns.add(column);
		          }
	        }
	      }
	      List<String> outputParams = TaskUtils.getOutputParams(operations);
	      HashMap<String, String> dataColumnNameMap = TaskUtils.getDataColNameMap(operations);
	      for (String param : outputParams)
	      {
	        Column column = Column.getColumn(taskDetails.getString("DATA_TABLE_NAME"), dataColumnNameMap.get(param));
	        if (!selectColumns.contains(column)) {
	          selectColumns.add(column);
	        }
	      }
	    }
	    // With UI inputs, the task's interceptor receives them and the selected column list before
	    // the query is built.
	    if (uiInputs != null)
	    {
	      TaskInterceptor.Executor executor = new TaskInterceptor.Executor(taskId);
	      executor.modifyDataTableForPreview(uiInputs, selectColumns);
	    }
	    // Headers are the resource-bundle texts of the display names; a column whose name has no
	    // display name gets no header.
	    for (Column selectColumn : selectColumns) {
	    	if(attribsColMap.get(selectColumn.getColumnName()) != null)
	    	{
	    		columnsToDisplay.put(adsrb.getString(attribsColMap.get(selectColumn.getColumnName())));
	    	}
	    }
	    selectQuery.addSelectColumns(selectColumns);
	    selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"));
	    selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS"));
	    selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "EXTENDED_PROPERTIES"));
	    
	    // Counted before the range is set, so TOTAL_COUNT covers every row of this input.
	    int totalCount = DBUtil.getQueryResultCount(selectQuery);
	    
	    
	    // The status header follows the data headers, matching the STATUS_CODE cell that follows
	    // the data cells.
	    columnsToDisplay.put(adsrb.getString("o365.mgmt.data_column.status"));
	    // The range start is 1-based: page 3 with 25 rows starts at row 51.
	    Range range = new Range(rowCount * (page - 1) + 1, rowCount);
	    selectQuery.setRange(range);
	    JSONObject object = new JSONObject();
	    RelationalAPI relationalAPI = null;
	    Connection connection = null;
	    DataSet dataSet = null;
	    boolean hasAnySeletedRows = false;
	    boolean includeExtendedProps = false;
	    int rowsBeforeExtProps = 0;
	    try
	    {
	      relationalAPI = RelationalAPI.getInstance();
	      connection = relationalAPI.getConnection();
	      dataSet = relationalAPI.executeQuery(selectQuery, connection);
	      int columnCount = dataSet.getColumnCount();
	      String[] columnNames = new String[columnCount];
	      for (int itr = 1; itr <= columnCount; itr++) {
	        columnNames[(itr - 1)] = dataSet.getColumnName(itr);
	      }
	      JSONArray rows = new JSONArray();
	      while (dataSet.next())
	      {
	        JSONObject row = new JSONObject();
	        JSONArray columns = new JSONArray();
	        for (int i = 0; i < columnNames.length; i++)
	        {
	          String columnName = columnNames[i];
	          // These bookkeeping columns are read by name below and are not emitted as cells.
	          if ((!columnName.equalsIgnoreCase("STATUS")) && 
	            (!columnName.equalsIgnoreCase("OBJECT_NAME")) && 
	            (!columnName.equals("OBJECT_GENERATION_ID")) && 
	            (!columnName.equals("HAS_ERROR")) && 
	            (!columnName.equalsIgnoreCase("IS_SELECTED"))) {
	            if (!columnName.equalsIgnoreCase("IS_PROCESSED"))
	            {
	              int columnIndex = i + 1;
	              JSONObject column = new JSONObject();
	              if (columnName.equals("STATUS_CODE"))
	              {
	                column.put("TYPE", "I18N");
	                // A STATUS_CODE of -99 with a stored STATUS shows that key's text; any other
	                // code shows the generic message for the code.
	                int statusCode = ((Integer)dataSet.getValue(columnIndex)).intValue();
	                String error = dataSet.getAsString("STATUS");
	                if ((error != null) && (statusCode == -99))
	                {
	                  error = adsrb.getString(error);
	                  // Cuts the text at the first {{action ...}}...{{/action}} block: "Failed.
	                  // {{action x}}Retry{{/action}}" becomes "Failed. ".
	                  Pattern regPattern = Pattern.compile("\\{\\{action (.*?)\\}\\}(.*?)\\{\\{\\/action\\}\\}");
	                  Matcher matcher = regPattern.matcher(error);
	                  if (matcher.find()) {
	                    error = String.valueOf(error).substring(0, matcher.start());
	                  }
	                  column.put("DATA", error);
	                }
	                else
	                {
	                  column.put("DATA", adsrb.getString(TaskStatus.getMessage(statusCode)));
	                }
	                columns.put(column);
	              }
	              else if (columnName.equals("EXTENDED_PROPERTIES"))
	              {
	                // Once any row has extended properties, this row and every later row get the
	                // extended properties cell, with "-" when a row has none. Earlier rows without
	                // properties get a "-" cell after the loop. The header is added after the loop
	                // if any row had properties.
	                if (dataSet.getAsString(columnIndex) != null)
	                {
	                  includeExtendedProps = true;
	                  JSONArray extProps = new JSONArray(dataSet.getAsString(columnIndex));
	                  processExtendedProperties(extProps, column, adsrb,taskId);
	                }
	                else if(includeExtendedProps)
	                {
	                  column.put("DATA", "-");
	                }
	                // Rows before the first one with properties get no cell here; the loop after
	                // the rows fills them in.
	                if(!includeExtendedProps)
	                {
	                    continue;
	                }
	                column.put("TYPE", "EXTENDED_PROPERTIES");
	                columns.put(column);
	              }
	              else if ((columnName.equals("PASSWORD")) || (columnName.equalsIgnoreCase("NEW_PASSWORD")))
	              {
	                // A non-blank password sends a mask of asterisks of equal length plus the
	                // original value; a blank one goes out as plain text.
	                if (StringUtils.isNotBlank(dataSet.getAsString(columnIndex)))
	                {
	                  column.put("TYPE", "PASSWORD");
	                  String input = dataSet.getAsString(columnIndex);
	                  char[] ca = new char[input.length()];
	                  Arrays.fill(ca, '*');
	                  column.put("MASK", new String(ca));
	                  column.put("ORIGINAL", dataSet.getAsString(columnIndex));
	                  columns.put(column);
	                }
	                else
	                {
	                  column.put("TYPE", "PLAIN");
	                  column.put("DATA", dataSet.getAsString(columnIndex));
	                  columns.put(column);
	                }
	              }
	              else if ((columnName.equalsIgnoreCase("USER_PRINCIPAL_NAME")) ||(columnName.equalsIgnoreCase("IDENTITY")))
	              {
	                column.put("TYPE", "PLAIN");
	                // The identity columns show the stored OBJECT_NAME unless it is blank.
	                if(StringUtils.isBlank(dataSet.getAsString("OBJECT_NAME")))
	                {
	                  column.put("DATA", dataSet.getValue(columnName));	
	                }
	                else
	                {
	                  column.put("DATA", dataSet.getValue("OBJECT_NAME"));	
	                }
	                columns.put(column);
	              }
	              else
	              {
	                column.put("TYPE", "PLAIN");
	                column.put("DATA", dataSet.getValue(columnName));
	                columns.put(column);
	              }
	            }
	          }
	        }
	        row.put("COLUMNS", columns);
	        row.put("OBJECT_GENERATION_ID", dataSet.getAsLong("OBJECT_GENERATION_ID"));
	        row.put("DISABLED", dataSet.getAsBoolean("HAS_ERROR"));
	        // A row with an error is reported as disabled and unselected, whatever IS_SELECTED
	        // holds.
	        boolean isSelected = ((dataSet.getAsBoolean("IS_SELECTED").booleanValue()) && (!dataSet.getAsBoolean("HAS_ERROR").booleanValue()));
	        row.put("IS_SELECTED", isSelected);
	        row.put("IS_PROCESSED", dataSet.getAsBoolean("IS_PROCESSED"));
	        hasAnySeletedRows = (hasAnySeletedRows) || (isSelected);
	        rows.put(row);
	        // Counts the leading rows that come before the first row with extended properties.
	        if(!includeExtendedProps)
	        {
	            rowsBeforeExtProps++;
	        }
	      }
	      if(includeExtendedProps)
	      {	      
	    	  // Example: if only the third row has properties, rows 1 and 2 get a "-" cell
	    	  // appended, so every row carries the same cells.
	    	  for (int r = 0; r < rowsBeforeExtProps; r++)
	    	  {
	    		  rows.getJSONObject(r).getJSONArray("COLUMNS").put(new JSONObject().put("TYPE", "EXTENDED_PROPERTIES").put("DATA", "-")); // No I18N
	    	  }
	    	  columnsToDisplay.put(adsrb.getString("o365.audit.col_name.extended_properties"));
	      }
	      object.put("ROWS", rows);
	      object.put("COLUMNS", columnsToDisplay);
	      JSONObject navigation = new JSONObject();
	      navigation.put("PAGE", page);
	      navigation.put("START_COUNT", rowCount * (page - 1) + 1);
	      // END_COUNT is capped by the total: page 3 of 25 with 60 rows gives 51 to 60.
	      navigation.put("END_COUNT", totalCount < rowCount * page ? totalCount : rowCount * page);
	      navigation.put("TOTAL_COUNT", totalCount);
	      navigation.put("ROW_COUNT", rowCount);
	      Criteria criteria = selectQuery.getCriteria();
	      // SELECTED_COUNT reuses the query with the selected and error-free conditions added, the
	      // same rows that the delete in executeTaskWithSelectedObjects keeps.
	      criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_SELECTED"), true, 0).and(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), false, 0));
	      selectQuery.setCriteria(criteria);
	      object.put("SELECTED_COUNT", DBUtil.getQueryResultCount(selectQuery));
	      object.put("NAVIGATION", navigation);
	      if (taskInputDetail.has("CSV_OPTIONS")) {
	        object.put("CSV_OPTIONS", new JSONObject(taskInputDetail.getString("CSV_OPTIONS")));
	      }
	    } catch (Exception e) {
	      logger.log(Level.INFO, e.getMessage(), e);
	    }
	    finally {
	      // The dataset and connection are closed on every path.
	      DBUtil.safeClose(null, dataSet, null, null, connection);
	    }
	    return object;
	  }
	/**
	 * Fills the column's DATA with a nested table for the entry whose TASK_ID equals taskId and
	 * that has DETAILS: a header object, plus one row per operation with its localized title,
	 * attributes and message. Entries for other tasks are ignored, and errors are logged with the
	 * column left as far as it got.
	 */
	public static void processExtendedProperties(JSONArray taskDetails,JSONObject column,ADSResourceBundle adsrb,Long taskId)
	{
		try
		    {
		        column.put("TYPE", "EXTENDED_PROPERTIES");
		        
		        for (int i = 0; i < taskDetails.length(); i++)
		        {
		            JSONObject task = taskDetails.getJSONObject(i);
		            if (task.getLong("TASK_ID") == taskId && task.has("DETAILS"))
		            {
		                JSONArray extProps = new JSONArray(task.getString("DETAILS"));
		                for (int itr = 0; itr < extProps.length(); itr++)
		                {
		                    JSONObject extProp = extProps.getJSONObject(itr);
		                    String operationTitle = adsrb.getString(extProp.getString("OPERATION_TITLE"));
		                    if(extProp.has("ATTRIBUTES"))
		                    {
		                        String attribString = (extProp.optString("ATTRIBUTES"));
		                        // ATTRIBUTES is a bracketed list string: "[DisplayName,
		                        // UsageLocation]" loses its brackets and spaces and becomes
		                        // "DisplayName,UsageLocation".
		                        attribString = (attribString.substring(1, attribString.length() - 1));
		                        attribString = (attribString.replaceAll(" ", ""));

		                        if (StringUtils.isNotBlank(attribString))
		                        {
		                            List<String> attributes = Arrays.asList(attribString.split(","));
		                            List<String> attribs = new ArrayList();
		                            for (String attrib : attributes)
		                            {
		                                // Inserts an underscore before each capital or digit that
		                                // follows a character other than an underscore or capital,
		                                // then lower-cases: "DisplayName" becomes "display_name",
		                                // the key suffix under o365.audit.param_name.
		                                String text = attrib.replaceAll("([^_A-Z])([A-Z0-9])", "$1_$2").toLowerCase();
		                                attribs.add(adsrb.getString("o365.audit.param_name." + text));
		                            }
		                            if (!attribs.isEmpty())
		                            {
		                                extProp.put("ATTRIBUTES", attribs);
		                            }
		                        }
		                        else
		                        {
		                            // An empty list and a missing key both show "-".
		                            extProp.put("ATTRIBUTES", "-");
		                        }
		                    }
		                    else
		                    {
		                        extProp.put("ATTRIBUTES", "-");
		                    }

		                    extProp.put("MESSAGE", constructMessage(extProp.opt("MESSAGE"), extProp.getInt("ERROR_TYPE"), adsrb));
		                    extProp.put("OPERATION_TITLE", operationTitle);
		                }

		                JSONObject obj = new JSONObject();
		                JSONObject extPropColumns = new JSONObject();
		                extPropColumns.put("OPERATION_TITLE", adsrb.getString("o365.mgmt.name.opn_title"));
		                extPropColumns.put("ATTRIBUTES", adsrb.getString("o365.mgmt.name.attribs"));
		                extPropColumns.put("MESSAGE", adsrb.getString("o365.mgmt.name.msg"));
		                obj.put("COLUMNS", extPropColumns);
		                obj.put("ROWS", extProps);
		                column.put("DATA", obj);
		            }
		        }
		    }
		    catch (Exception e)
		    {
		    	logger.log(Level.INFO, e.getMessage(), e);
		    }
	}
	/**
	 * Builds the localized message by errorType. Type 0 is a single resource key. Type 1 is a JSON
	 * string holding either keys, of which only the first is used, or [value, format key] pairs.
	 * Type 2 is a JSONArray of [value, key] pairs shown as "value - text". A null msg gives the
	 * empty string.
	 */
	public static String constructMessage(Object msg, int errorType, ADSResourceBundle rb)
    {
        StringBuilder errorMsg = new StringBuilder();

        try
        {
            if (msg == null)
            {
                return "";
            }
            JSONArray errorMap;
            switch (errorType)
            {
                case 0:
                    return rb.getString((String) msg);
                case 1:
                    errorMsg = new StringBuilder();
                    errorMap = new JSONArray((String) msg);
                    if (errorMap.get(0) instanceof String)
                    {
                        errorMsg.append(rb.getString(errorMap.getString(0))).append(" ,");
                    }
                    else
                    {
                        for (int i = 0; i < errorMap.length(); i++)
                        {
                            JSONArray err = errorMap.getJSONArray(i);
                            // The key's text is a format string that takes the pair's first
                            // element: the pair ["5", "k"], where k's text is "Found %s", gives
                            // "Found 5 ,".
                            errorMsg.append(String.format(rb.getString(err.getString(1)), err.get(0))).append(" ,");
                        }
                    }
                    break;
                case 2:
                    errorMsg = new StringBuilder();
                    errorMap = (JSONArray) msg;
                    for (int i = 0; i < errorMap.length(); i++)
                    {
                        JSONArray err = errorMap.getJSONArray(i);
                        errorMsg.append(err.get(0)).append(" - ").append(rb.getString(err.getString(1))).append(" ,");
                    }
                    break;
            }
            // Drops the final comma of the trailing " ,", leaving a trailing space. For any other
            // errorType the builder is empty, so substring throws and the catch returns the empty
            // string.
            return errorMsg.substring(0, errorMsg.length() - 1);
        }
        catch (Exception e)
        {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
            return errorMsg.toString();
        }
    }
	
	/**
	 * Display variant, without export formatting.
	 */
	private static ArrayList<JSONObject> getUIInputs(Long taskExecutionId, Long accountId, Long userId)
	{
		return getUIInputs(taskExecutionId, accountId, userId, false);
	}
	
	/**
	 * Returns display rows for the summary: the account first when accountId is given, then the
	 * template field values when the execution has a VALUE_MAP_ID and its task has UI_TYPE 0.
	 * Failures are logged, and the rows gathered so far are returned.
	 */
	public static ArrayList<JSONObject> getUIInputs(Long taskExecutionId,Long accountId,Long userId, boolean forExport)
    {
        ArrayList<JSONObject> result = new ArrayList<>();
        try
        {
            if (accountId != null)
            {
                JSONObject accountDetails = new JSONObject();
                accountDetails.put("PARAM_DISPLAY_NAME", HDTAuthHandler.getDefaultADSResourceBundle(userId).getString("o365.common.text.office365_account"));
                accountDetails.put("PARAM_VALUE", Office365Handler.getAccountsCache(accountId).getString("O365_ACCOUNT"));
                accountDetails.put("PARAM_DISPLAY_VALUE",accountDetails.optString("PARAM_VALUE"));
                accountDetails.put("COMPONENT_NAME", "O365_ACCOUNT");
                result.add(accountDetails);
            }
            JSONObject taskExecutionDetails = ManagementTaskHandler.getTaskExecutionDetails(taskExecutionId);
            if (taskExecutionDetails.has("VALUE_MAP_ID"))
            {
                JSONObject execDetails = ManagementTaskHandler.getTaskExecutionDetails(taskExecutionId);

                if (execDetails.has("TASK_ID"))
                {
                    Row row = CommonUtil.getPersistenceLite().get("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), execDetails.getLong("TASK_ID"), 0)).getFirstRow("O365MgmtTasks");

                    // Any other UI type adds no field values.
                    if ((Integer) row.get("UI_TYPE") == 0)
                    {
                        Long valueMapId = execDetails.getLong("VALUE_MAP_ID");
                        JSONArray uiElements = Template.getFieldValues(valueMapId);
                        addToList(result, uiElements, userId, forExport);
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "getUIInputs() -> Summary View", e);
        }
        return result;
    }
	
	/**
	 * Updates STATUS_CODE, STATUS_MSG and, if given, CSV_OPTIONS of the input's details row. A
	 * missing row is ignored, and exceptions are logged, not thrown.
	 */
	public static void updateProcessedStatus(Long taskInputId, Long status, String msg, JSONObject csvOptions)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), taskInputId, 0);
			DataObject inputDetails = CommonUtil.getPersistenceLite().get("O365MgmtInputDetails", criteria);
			if(!inputDetails.isEmpty())
			{
				Row row = inputDetails.getFirstRow("O365MgmtInputDetails");
				row.set("STATUS_CODE", status);
				row.set("STATUS_MSG", msg);
				if(csvOptions !=null)
				{
					row.set("CSV_OPTIONS", csvOptions);
				}
				inputDetails.updateRow(row);
				CommonUtil.getPersistenceLite().update(inputDetails);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"updateProcessedStatus",e);
		}
	}
	

	/**
	 * Looks up the execution's account, collects the UI inputs and builds the summary table with
	 * them, adding UI_ELEMENTS when there are any. Failures after the ids are read are logged and
	 * null is returned.
	 */
	public static JSONObject getProcessedRows(JSONObject request)throws Exception
    {

	    long userId = request.getLong("USER_ID");
	    long taskExecutionId = request.getLong("TASK_EXECUTION_ID");

        try
        {
			JSONObject taskExecutionDetails = TaskUtils.getTaskExecutionDetail(taskExecutionId);
			long accountId = taskExecutionDetails.getLong("O365_ACCOUNT_ID");
            ArrayList<JSONObject> uiInputs = getUIInputs(Long.valueOf(taskExecutionId), Long.valueOf(accountId), Long.valueOf(userId));
            JSONObject object = getSummaryTable(request, uiInputs);
            if (!uiInputs.isEmpty())
            {
                object.put("UI_ELEMENTS", new JSONArray(uiInputs));
            }
            return object;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "getProcessedRows -> Summary view", e);
        }
        return null;
    }
    /**
     * Custom-attribute entries expand into one row per attribute. Other entries are kept only when
     * they have a display name and a value that is neither blank nor the text "null", and password
     * fields are left out. Display names and string display values pass through the resource
     * bundle.
     */
    private static void addToList(ArrayList list, JSONArray jsonArray,Long userId, boolean forExport) throws JSONException
    {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (ColumnDataType.getColumnDataType(jsonObject.getInt("DATA_TYPE")) == ColumnDataType.CUSTOM_ATTRIBUTES)
            {
                JSONArray customAttrs = new JSONArray(jsonObject.getString("VALUE"));
                for (int itr = 0; itr < customAttrs.length(); itr++)
                {
                    JSONObject custAttr = customAttrs.getJSONObject(itr);
                    custAttr.put("PARAM_DISPLAY_NAME", rb.getString(custAttr.getString("CLIENT_VALUE")));
                    custAttr.put("PARAM_DISPLAY_VALUE", custAttr.getString("VALUE"));
                    list.add(custAttr);
                }
            }
            else if (!StringUtils.isBlank(jsonObject.optString("PARAM_DISPLAY_NAME")) && !StringUtils.isBlank(jsonObject.optString("VALUE")) && !"null".equals(jsonObject.optString("VALUE", "null")) && ColumnDataType.getColumnDataType(jsonObject.getInt("DATA_TYPE")) != ColumnDataType.PASSWORD)
            {
                jsonObject.put("PARAM_DISPLAY_NAME", rb.getString(jsonObject.getString("PARAM_DISPLAY_NAME")));
                // PARAM_DISPLAY_VALUE, when present, is used instead of VALUE as the source for
                // the display conversion.
                Object val = UIDataHandler.getDisplayValueForDBValue(jsonObject.getInt("DATA_TYPE"), jsonObject.has("PARAM_DISPLAY_VALUE") ? jsonObject.getString("PARAM_DISPLAY_VALUE") : jsonObject.getString("VALUE"), jsonObject.optString("PARAM_NAME"), userId, forExport);
                jsonObject.put("PARAM_DISPLAY_VALUE", val instanceof String ? rb.getString((String) val) : val);
                list.add(jsonObject);
            }
        }
    }
    
    /**
     * Objects added so far, since addedObjects starts at 1.
     */
    public int getAddedObjects()
    {
    	return (addedObjects - 1);
    }
    
    /**
     * Built from the operation details; it must be set before addObjectToDataTable, which calls
     * fillInputObjectWithParamAliases.
     */
    public void setParamVsAliases(Object[] operationIds)
    {
    	paramVsAliases = TaskUtils.getParamsAliases(operations);
    }
    
    /**
     * For each parameter missing from the input, copies the value of one of its aliases that is
     * present. Example: with parameter A absent, aliases {B, C} and the input holding C, A gets
     * the value of C. Parameters already present are not overwritten, and the copied values are
     * cast to String.
     */
    public void fillInputObjectWithParamAliases(Map<String, Object> inputObj)
    {
        Set<String> keys = paramVsAliases.keySet();
        for(String key :keys)
        {
            if(!inputObj.containsKey(key))
            {
                Set<String> aliases = paramVsAliases.get(key);
                Set<String> availableAliases = Sets.intersection(aliases, inputObj.keySet());
                if(!availableAliases.isEmpty())
                {
                    // When several aliases are present, the first in the alias set's iteration
                    // order wins.
                    String value = (String) inputObj.get(availableAliases.iterator().next());
                    inputObj.put(key, value);
                }
            }
        }
    }
	
}
