/*
 * Stages the objects a management task will act on and serves them back for review. The
 * constructor loads one or several task definitions, merges their operations' parameter-to-column
 * maps, summary parameters, aliases and feasible values, and picks a validator. Unless resuming,
 * it creates an O365MgmtInputDetails row and streams each object from the configured data sources,
 * or the saved form values, into O365MgmtTaskInputVsObjs and the task's data table, validating and
 * license-counting each one. Instance state is filled once in init and then shared by the reading
 * and adding methods. Static methods then work on a stored input by its id: they apply selections,
 * mark objects outside the technician's scope as failed, fill object ids, and build a paged
 * summary with translated statuses.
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
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.common.UIDataHandler;
import com.calvodex.o365.server.datasource.DataSourceConfig;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.datasource.report.ReportConfigImpl;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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


/**
 * Reads the selected object from datasource and load into a table
 */
public class InputHandlerImpl implements InputHandler {


    /**
     * Chosen in init from the template flag and valueMapId. It checks each staged object's input
     * map and returns an error key, or null when the object passes.
     */
    private InputValidator inputValidator = null;

    public static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Key of the O365MgmtInputDetails row that initTask creates; every staged row and column
     * update is scoped by it. When RESUME_TIMER is set, initTask is skipped and this stays null
     * unless setTaskInputId is called.
     */
    private Long taskInputId;
    /**
     * Id of saved form values. When present, the validator gets no feasible-value map, and
     * readObjects stages the form itself as a single object if no data source configuration is
     * given.
     */
    private Long valueMapId;

    private Long userId;
    /**
     * Buffer of rows not yet persisted. addObjectToDataTable writes and replaces it in batches,
     * and releaseResources writes whatever is left.
     */
    private DataObject inputDO;
    /**
     * Starts at 1, so it is one more than the number of objects staged so far; getAddedObjects and
     * TOTAL_COUNT subtract that 1 back off.
     */
    private int addedObjects = 1;
    /**
     * When true, addObjectToDataTable skips the per-object license count entirely.
     */
    private boolean isUnlimitedLicense = false;
    /**
     * Counts only the objects checked against licensesCount. Because of short-circuiting it is
     * incremented only when the object is neither from a report table nor covered by an unlimited
     * license.
     */
    private int totalObjects = 0;

    /**
     * Null is stored as 0; -1 is treated as unlimited by the constructor.
     */
    private Long licensesCount;

    /**
     * Table that receives each object's attribute values. In multiple-task mode each task
     * overwrites it, so the last task's table is used.
     */
    private String dataTableName;
    /**
     * Attribute names that can name an object. The first one found in an object's input becomes
     * its OBJECT_NAME.
     */
    private List<String> objectIdentifiers;
    /**
     * Parameter name to data-table column, merged across all operations. A later operation's entry
     * replaces an earlier one for the same parameter.
     */
    private Map<String, String> attribColNameMapping = new HashMap<>();
    /**
     * Insertion-ordered set of parameters that may be shown as summary columns. Data sources can
     * narrow it through addSummaryViewParams.
     */
    private HashSet<String> summaryViewParams = new LinkedHashSet<>();
    /**
     * Filled only in single-task mode and passed to each data source configuration under
     * DATA_SOURCE_RULE.
     */
    private HashSet<Rule> dataSourceRule = new HashSet<>();
    /**
     * Validation rules from every loaded task; template tasks make init ignore them.
     */
    private HashSet<Rule> inputRule = new HashSet<>();
    private JSONArray configurations = null;
    /**
     * Taken from FILE_URL, or from CSV_PATH in single-task mode, which replaces it. It is injected
     * into each data source configuration.
     */
    private String csvFile = null;
    private Long accountId = null;

    /**
     * Maps a parameter to other input keys that may carry its value. Keys are kept sorted and each
     * key's aliases form a hash set.
     */
    private SetMultimap<String, String> paramVsAliases = MultimapBuilder.treeKeys().hashSetValues().build();

    ADSResourceBundle rb;

    /**
     * License state is set before init because init runs initTask, which stages objects and checks
     * each one against the license.
     */
    public InputHandlerImpl(JSONObject props) throws Exception {
        rb = HDTAuthHandler.getDefaultADSResourceBundle(props.getLong("USER_ID"));
        licensesCount = LicenseHandler.getUserLicenseCount();
        // A missing count becomes 0. Without an unlimited license, every counted object then fails
        // the check, since ++totalObjects <= 0 is never true.
        licensesCount = licensesCount == null ? 0 : licensesCount;
        // Either a fixed license code or a count of -1 marks the license as unlimited.
        isUnlimitedLicense = LicenseManager.getLicenseCode().equals("T") || licensesCount == -1;
        // A license name containing a particular product name also lifts the limit.
        if (LicenseHandler.licenseName != null && LicenseHandler.licenseName.contains("ADManager Plus")) {
            isUnlimitedLicense = true;
        }
        init(props);
        logger.log(Level.SEVERE, "Is unlimited license :: " + isUnlimitedLicense + "licenses count ::" + licensesCount);
    }

    /**
     * Reads account, user and optional settings from props, then loads task details and
     * operations. It writes OPERATIONS or TASK_TYPE, OBJECT_TYPE, OBJECT_IDENTIFIERS and
     * OPERATION_DETAILS back into props for later steps.
     */
    private void init(JSONObject props) throws Exception {
        userId = props.getLong("USER_ID");
        accountId = props.getLong("O365_ACCOUNT_ID");

        if (props.has("CONFIGURATIONS")) {
            configurations = props.getJSONArray("CONFIGURATIONS");
        }

        if (props.has("VALUE_MAP_ID")) {
            valueMapId = props.getLong("VALUE_MAP_ID");
        }

        if (props.has("FILE_URL")) {
            csvFile = props.getString("FILE_URL");
        }

        // operations collects operation details from every task; operationsList holds only their
        // ids and is used in multiple-task mode.
        JSONArray operations = new JSONArray();
        ArrayList operationsList = new ArrayList<>();
        Boolean skipValidation = false;

        // Multiple-task mode merges several tasks into one input: identifiers, rules and
        // operations are accumulated, while single-task values such as data source rules and
        // CSV_PATH are not read.
        if (props.optBoolean("MULTIPLE_TASKS")) {
            objectIdentifiers = new ArrayList<>();
            // TASKS is expected to hold an ArrayList of Long ids placed directly in the
            // JSONObject, hence the casts.
            ArrayList tasks = (ArrayList) props.get("TASKS");
            for (int i = 0; i < tasks.size(); i++) {
                Long taskId = (Long) tasks.get(i);
                JSONObject taskDetails = TaskUtils.getTask(taskId, userId);
                // If any merged task is a template task, validation rules are skipped for the
                // whole input.
                skipValidation = skipValidation || taskDetails.getBoolean("IS_TEMPLATE_TASK");
                if(taskDetails.has("INPUT_VALIDATION_RULE")) {
                    inputRule.add((Rule) taskDetails.get("INPUT_VALIDATION_RULE"));
                }
                dataTableName = taskDetails.getString("DATA_TABLE_NAME");
                // Comma-separated identifiers are merged without duplicates, in first-seen order.
                // For example, "A,B" followed by "B,C" gives [A, B, C].
                List<String> list = Arrays.asList(taskDetails.getString("OBJECT_IDENTIFIER_ATTRIB_NAME").split(","));
                for (String s : list) {
                    if (!objectIdentifiers.contains(s)) {
                        objectIdentifiers.add(s);
                    }
                }
                // Each task's operations are appended to the shared array, which feeds the
                // attribute maps built after this branch.
                JSONArray tops = TaskUtils.getOperationDetailsForTask(taskId, accountId);
                for (int j = 0; j < tops.length(); j++) {
                    operations.put(tops.get(j));
                }
                // Operation ids are gathered from this task's operations only, so ids from earlier
                // tasks are not added again.
                Object[] ops = TaskUtils.getOperationIds(tops);
                for (Object op : ops) {
                    operationsList.add(op);
                }
            }
            // Stores the merged ids and identifiers in props for the later steps that read them.
            props.put("OPERATIONS", operationsList);
            props.put("OBJECT_IDENTIFIERS", objectIdentifiers);
        } else {
            // Single-task mode: task type, object type and the optional data source rule come from
            // this task alone.
            JSONObject taskDetails = TaskUtils.getTask(props.getLong("TASK_ID"), userId);
            props.put("TASK_TYPE", taskDetails.get("TASK_TYPE"));
            skipValidation = taskDetails.getBoolean("IS_TEMPLATE_TASK");
            if(taskDetails.has("DATA_SOURCE_RULE")) {
                dataSourceRule.add((Rule) taskDetails.get("DATA_SOURCE_RULE"));
            }
            if(taskDetails.has("INPUT_VALIDATION_RULE")) {
                inputRule.add((Rule) taskDetails.get("INPUT_VALIDATION_RULE"));
            }
            dataTableName = taskDetails.getString("DATA_TABLE_NAME");
            // Arrays.asList gives a fixed-size list, which is fine because single-task mode never
            // adds to it.
            objectIdentifiers = Arrays.asList(taskDetails.getString("OBJECT_IDENTIFIER_ATTRIB_NAME").split(","));

            // A CONFIGURATIONS array in props wins over the task's own; the task's is used only
            // when props has none.
            if (props.has("CONFIGURATIONS")){
                configurations = props.getJSONArray("CONFIGURATIONS");
            }else if(taskDetails.has("CONFIGURATIONS")) {
                configurations = taskDetails.getJSONArray("CONFIGURATIONS");
            }

            // CSV_PATH replaces any FILE_URL read at the start of init.
            if(props.has("CSV_PATH")) {
                csvFile = props.getString("CSV_PATH");
            }
            operations = TaskUtils.getOperationDetailsForTask(taskDetails.getLong("TASK_ID"), accountId);
            props.put("OBJECT_TYPE", taskDetails.get("OBJECT_TYPE"));
            props.put("OBJECT_IDENTIFIERS", objectIdentifiers);
        }

        // Keys and values compare case-insensitively, so "Enabled" and "enabled" count as the same
        // feasible value for the same attribute.
        TreeMultimap<String, String> feasibleValueMap = TreeMultimap.create(String.CASE_INSENSITIVE_ORDER, String.CASE_INSENSITIVE_ORDER); // No I18N
        for (int i = 0; i < operations.length(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            // For each operation, its sub-operation ids and method select the feasible values,
            // column names, summary parameters and aliases. These are merged into the shared maps,
            // with later entries replacing earlier ones in attribColNameMapping.
            Object[] executionIds = TaskUtils.getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
            String method = operation.getString("METHOD");
            feasibleValueMap.putAll(TaskUtils.getAttribVsFeasibleValues(executionIds, method));
            attribColNameMapping.putAll(TaskUtils.getDataTableColNameMap(executionIds, method));
            summaryViewParams.addAll(TaskUtils.getSummaryParams(executionIds, method));
            paramVsAliases.putAll(TaskUtils.getParamsAliases(executionIds, method));

        }
        // Saved in props so readObjects can derive output parameters and initTask can derive CSV
        // options.
        props.put("OPERATION_DETAILS", operations);

        // Template tasks: no rules, but feasible values are still checked. Saved form values:
        // rules only, with no feasible-value map. Otherwise: both rules and feasible values.
        if (skipValidation) {
            inputValidator = new InputValidator(new HashSet(), feasibleValueMap);
        } else if (valueMapId != null) {
            inputValidator = new InputValidator(inputRule, null);
        } else {
            inputValidator = new InputValidator(inputRule, feasibleValueMap);
        }

        // Staging runs inside construction unless RESUME_TIMER is set, in which case no input row
        // is created here.
        if (!props.optBoolean("RESUME_TIMER")) {
            initTask(props);
        }
    }

    public Long getTaskInputId() {
        return this.taskInputId;
    }

    public void setTaskInputId(Long t){
        this.taskInputId = t;
    }

    /**
     * Stages objects from every data source configuration, or, when there are none but valueMapId
     * is set, stages the saved form values as one object. It then builds the display column list,
     * summary parameters first and form inputs after, and writes it to DATA_COLUMNS. One
     * duplicateCheck list across both steps keeps any parameter from appearing twice.
     */
    public void readObjects(JSONArray dataSourceconfigurations, JSONObject props) throws Exception {
        JSONArray dataColumns=new JSONArray();
        UIInputHandler uiInputHandler = new UIInputHandler(valueMapId, null, userId);
        // The form values are fetched even when data sources are used; in that case nextRow is not
        // staged.
        Map<String, Object> nextRow = uiInputHandler.getUIInputs();

        // Output parameters of the operations also make a form input eligible as a display column.
        List<String> outputParams = TaskUtils.getOutputParams(props.getJSONArray("OPERATION_DETAILS"));

        List<String> duplicateCheck = new ArrayList<>();

        // If both configurations and valueMapId are null, no object is staged and only form-input
        // columns are written.
        if (dataSourceconfigurations != null) {
            for (int i = 0; i < dataSourceconfigurations.length(); i++) {
                readObjects(dataSourceconfigurations.getJSONObject(i));
            }
            constructDataColumn(dataColumns, duplicateCheck);

        } else if (valueMapId != null) {
            addObjectToDataTable(nextRow, false);

        }
        constructDataColumnForUIInputs(dataColumns, uiInputHandler.getUIElements(), duplicateCheck, outputParams);


        updateDataColumns(dataColumns);
    }

    /**
     * Fills in file, rule, account and user on the given configuration, so the caller's object is
     * changed. It then creates the handler named by HANDLER_CLASS through its one-argument
     * constructor that takes the resource bundle. The reader's permitted parameters narrow the
     * summary columns before each object is staged, and the reader is closed in finally even when
     * reading fails.
     */
    public void readObjects(JSONObject dataSourceconfiguration) throws Exception {
        DataSourceReader dataSourceReader = null;
        try {
            dataSourceconfiguration.put("FILE_URL",csvFile);
            dataSourceconfiguration.put("DATA_SOURCE_RULE",dataSourceRule);
            dataSourceconfiguration.put("O365_ACCOUNT_ID",accountId);
            dataSourceconfiguration.put("USER_ID",userId);
            DataSourceConfig dataSourceConfig = (DataSourceConfig) Class.forName(dataSourceconfiguration.getString("HANDLER_CLASS")).getConstructor(ADSResourceBundle.class).newInstance(rb);
            // optLong returns 0 when TASK_ID is absent, which is why the default config lookup is
            // skipped for 0.
            Long taskId = dataSourceconfiguration.optLong("TASK_ID");

            boolean isFromTable = false;
            // Objects from report configurations are flagged as coming from a table, which exempts
            // them from the license count in addObjectToDataTable; they are still validated.
            if(dataSourceConfig instanceof ReportConfigImpl) {
                if(taskId!=0L){
                    dataSourceConfig.setDefaultConfigId(getdefaultConfigId(taskId,2));
                }
                isFromTable = true;
            }

            dataSourceReader = dataSourceConfig.readObjects(dataSourceconfiguration);
            // Done before any object is read, so the column list later built from
            // summaryViewParams reflects this source's permitted parameters.
            addSummaryViewParams(dataSourceReader.getPermittedParams());
            while (dataSourceReader.hasNext()) {
                addObjectToDataTable(dataSourceReader.next(), isFromTable);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (dataSourceReader != null) {
                dataSourceReader.close();
            }
        }
    }

    /**
     * Fetches the task-to-config mapping rows joined to their config rows for this task and data
     * source type, and returns the config id from the first mapping row when several match.
     */
    public Long getdefaultConfigId(Long taskId, int dataSourceType) throws Exception {
        List<String> tables = new ArrayList<>();
        tables.add("O365MgmtTaskVsDataSourceConfig");
        tables.add("O365DataSourceConfig");
        Criteria crit = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), taskId, 0);
        crit = crit.and(new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_TYPE"), dataSourceType, 0));
        DataObject dO = CommonUtil.getPersistence().get(tables, crit);
        Row r = dO.getFirstRow("O365MgmtTaskVsDataSourceConfig");
        return (Long) r.get("DATA_SOURCE_CONFIG_ID");
    }

    /**
     * Rebuilds DATA_COLUMNS from the summary parameters alone: no DATA_TYPE entries and no
     * form-input columns, unlike readObjects. It needs taskInputId to be set.
     */
    public void updateDataColumn() throws Exception {
        JSONArray selectColumns = new JSONArray();
        // The copy keeps the summary parameters' insertion order, which becomes the display column
        // order.
        LinkedHashSet<String> uniqueAttributes = new LinkedHashSet<>(summaryViewParams);
        Map<String, String> attribColNameMapping = getAttribColNameMapping();
        for (String attribute : uniqueAttributes) {
            if (attribColNameMapping.containsKey(attribute)) {
                selectColumns.put(new JSONObject().put("TABLE", getDataTableName()).put("COLUMN", attribColNameMapping.get(attribute)).put("PARAMETER", attribute));
            }
        }

        UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtInputDetails");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), taskInputId, 0));
        updateQuery.setUpdateColumn("DATA_COLUMNS",selectColumns.toString());
        CommonUtil.getPersistenceLite().update(updateQuery);
    }

    /**
     * A form input becomes a display column only if it maps to a data-table column, is a summary
     * or output parameter, and has not been added yet. DATA_TYPE is stored with it so
     * getSummaryTable can turn stored values into display values. A null uiElements array adds
     * nothing.
     */
    private void constructDataColumnForUIInputs(JSONArray selectColumns, JSONArray uiElements, List<String> duplicateCheck, List<String> outputParams) throws Exception{
        Map<String, String> attribColNameMapping = getAttribColNameMapping();

        for(int i =0; uiElements!=null && i< uiElements.length();i++){
            JSONObject uiElement = uiElements.getJSONObject(i);

            String attribute = uiElement.getString("PARAM_NAME");

            Integer dataType = uiElement.getInt("DATA_TYPE");

            switch (ColumnDataType.getColumnDataType(dataType)) {
                // A custom-attributes element holds a JSON array in VALUE; each entry's
                // SERVER_VALUE is tested as its own parameter and carries the parent element's
                // data type.
                case CUSTOM_ATTRIBUTES:
                    JSONArray customAttrs = new JSONArray(uiElement.getString("VALUE"));
                    int attrLength = customAttrs.length();
                    for (int itr=0;itr<attrLength;itr++){
                        JSONObject custAttr = customAttrs.getJSONObject(itr);
                        attribute = custAttr.getString("SERVER_VALUE");
                        if (attribColNameMapping.containsKey(attribute) && (summaryViewParams.contains(attribute) || (outputParams!=null && outputParams.contains(attribute))) && !duplicateCheck.contains(attribute)) {
                            duplicateCheck.add(attribute);
                            selectColumns.put(new JSONObject().put("TABLE", getDataTableName()).put("COLUMN", attribColNameMapping.get(attribute)).put("PARAMETER", attribute).put("DATA_TYPE",dataType));
                        }
                    }
                    break;
                default:
                    if (attribColNameMapping.containsKey(attribute) && (summaryViewParams.contains(attribute) || (outputParams!=null && outputParams.contains(attribute))) && !duplicateCheck.contains(attribute)) {
                        duplicateCheck.add(attribute);
                        selectColumns.put(new JSONObject().put("TABLE", getDataTableName()).put("COLUMN", attribColNameMapping.get(attribute)).put("PARAMETER", attribute).put("DATA_TYPE",dataType));
                    }
                    break;
            }

        }
    }

    /**
     * Appends one column entry per summary parameter that maps to a column, in the set's order,
     * recording each in duplicateCheck so form-input columns cannot repeat it.
     */
    private void constructDataColumn(JSONArray selectColumns, List<String> duplicateCheck) throws Exception{

        Map<String, String> attribColNameMapping = getAttribColNameMapping();

        for(String attribute:summaryViewParams) {
            if (attribColNameMapping.containsKey(attribute) && !duplicateCheck.contains(attribute)) {
                duplicateCheck.add(attribute);
                selectColumns.put(new JSONObject().put("TABLE", getDataTableName()).put("COLUMN", attribColNameMapping.get(attribute)).put("PARAMETER", attribute));
            }
        }
    }

    /**
     * Replaces DATA_COLUMNS for this input with the JSON text of the given array.
     */
    private void updateDataColumns(JSONArray selectColumns) throws Exception{
        UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtInputDetails");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), taskInputId, 0));
        updateQuery.setUpdateColumn("DATA_COLUMNS", selectColumns.toString());
        CommonUtil.getPersistenceLite().update(updateQuery);

    }

    @Override
    public void addSummaryViewParams(Collection<String> attributes) {
        if (attributes != null) {
            summaryViewParams.retainAll(attributes);
        }
    }

    public HashSet<String> getSummaryViewParams() {
        return summaryViewParams;
    }

    String getDataTableName() { // package local
        return dataTableName;
    }

    Map<String, String> getAttribColNameMapping() { // package local
        return attribColNameMapping;
    }

    /**
     * Creates the input row as WAITING with a count of 0 and persists it first, because every
     * staged row needs its generated TASK_INPUT_ID. It then stages all objects, flushes the final
     * batch, and updates the count and, for single tasks, the CSV options.
     */
    private void initTask(JSONObject props) throws Exception {

        WritableDataObject dO = new WritableDataObject();
        Row row = new Row("O365MgmtInputDetails");
        row.set("DATA_TABLE_NAME", dataTableName);
        row.set("STATUS_CODE", TaskStatusHandler.WAITING);
        row.set("TOTAL_COUNT", 0);
        dO.addRow(row);
        CommonUtil.getPersistenceLite().add(dO);
        // The id is read from the row after it has been added, once the persistence layer has
        // filled it in.
        taskInputId = (Long) row.get("TASK_INPUT_ID");
        logger.log(Level.INFO, "Input processing started");
        inputDO = new WritableDataObject();
        // A failure while reading propagates out of the constructor, and the input row keeps its
        // WAITING status and zero count.
        readObjects(configurations, props);
        releaseResources();
        // For example, after three staged objects addedObjects is 4, so TOTAL_COUNT is set to 3.
        row.set("TOTAL_COUNT", addedObjects - 1);
        // TASK_TYPE exists in props only in single-task mode; the MULTIPLE_TASKS check comes
        // first, so it is never read for merged tasks.
        if (!props.optBoolean("MULTIPLE_TASKS") && 1 != props.getInt("TASK_TYPE")) {
            row.set("CSV_OPTIONS", TaskUtils.getCSVOptions(props.getJSONArray("OPERATION_DETAILS"), userId,getSummaryViewParams()));
        }
        dO.updateRow(row);
        CommonUtil.getPersistenceLite().update(dO);
    }

    @Override
    public void addObjectToDataTable(Map<String, Object> inputData, boolean isFromTable) throws Exception {
        // The check uses the count before this object is added. The first flush happens when
        // addedObjects reaches 500, so it holds 499 objects' rows; each later flush holds 500.
        if (addedObjects % 500 == 0) {
            CommonUtil.getPersistence().add(inputDO);
            inputDO = new WritableDataObject();
        }
        // Aliases are resolved first so an alias key can supply the object identifier and the
        // mapped column values.
        fillInputObjectWithParamAliases(inputData);

        Row inputObject = new Row("O365MgmtTaskInputVsObjs");
        inputObject.set("TASK_INPUT_ID", taskInputId);
        inputObject.set("IS_PROCESSED", false);
        Set keys = inputData.keySet();


        // Identifiers present in the input's keys; the first element of the result names the
        // object.
        List list = CollectionUtil.intersection(objectIdentifiers, keys);


        if (!list.isEmpty()) {
            String objectIdentifier = (String) list.get(0);
            inputObject.set("OBJECT_NAME", inputData.get(objectIdentifier));
        } else {
            // With no identifier present, the object gets an empty name, and the first identifier
            // is put into inputData as "" so validation and the data table see a value for it.
            inputObject.set("OBJECT_NAME", "");
            inputData.put(objectIdentifiers.iterator().next(), "");
        }

        inputObject.set("STATUS_CODE", 0);
        // Report-table objects and unlimited licenses skip the count; otherwise the object is
        // counted first. With licensesCount 2, the third counted object is marked with the
        // license-exceeded key and is not validated. Its STATUS_CODE stays 0 while HAS_ERROR is
        // true.
        if (isFromTable || isUnlimitedLicense || ++totalObjects <= licensesCount) {
            String error = inputValidator.validate(inputData);

            if (error != null) {
                inputObject.set("STATUS", error);
                // -99 is the code getSummaryTable treats as an error whose STATUS holds a resource
                // key to translate.
                inputObject.set("STATUS_CODE", -99);
                inputObject.set("HAS_ERROR", true);
            }
        } else {
            inputObject.set("STATUS", "o365.mgmt.input.common.cant_perform_op_license_exceeded");
            inputObject.set("HAS_ERROR", true);
        }

        inputObject.set("CORRELATION_ID", UUID.randomUUID().toString());
        inputDO.addRow(inputObject);
        // The generation id is read back from the row after it is added to inputDO and copied to
        // the data-table row; later queries join the two tables on this column.
        Object objectGenId = inputObject.get("OBJECT_GENERATION_ID");

        // Every listed table name falls through to default, so all data tables are filled the same
        // way.
        switch (dataTableName) {
            case "O365MgmtUserModification":
            case "O365MgmtMailboxModification":
            case "O365MgmtContactsModification":
            case "O365MgmtFolderModification":
            default:
                Row row = null;
                // The data row is created on the first mapping entry, so an empty mapping adds no
                // data row. Only attributes with a non-null input value are copied; the rest stay
                // unset.
                for (Map.Entry<String, String> attribColName : getAttribColNameMapping().entrySet()) {
                    String key = attribColName.getKey();
                    String keyVal = attribColName.getValue();
                    if (row == null) {
                        row = new Row(dataTableName);
                        row.set("OBJECT_GENERATION_ID", objectGenId);
                    }
                    if (inputData.containsKey(key) && inputData.get(key) != null) {
                        // SQL type 16 is BOOLEAN
                        if (row.getSQLType(row.findColumn(keyVal)) == 16) {
                            // Values for boolean columns are converted from their string form with
                            // PowerShellUtil.isPowerShellTrue instead of being stored as given.
                            row.set(keyVal, PowerShellUtil.isPowerShellTrue(inputData.get(key).toString()));
                        } else
                            row.set(keyVal, inputData.get(attribColName.getKey()));
                    }
                }
                if (row != null) {
                    inputDO.addRow(row);
                }

                break;
        }

        addedObjects++;
    }

    /**
     * Writes the rows added since the last batch flush; until it runs, up to 499 objects' rows
     * exist only in inputDO.
     */
    public void releaseResources() throws Exception {
        CommonUtil.getPersistence().add(inputDO);
    }

    /**
     * Applies the request's selection changes, then deletes this input's object rows that are
     * unselected or have an error, so only selected, error-free objects remain. The status is set
     * to WAITING only after both steps succeed.
     */
    public static void executeTaskWithSelectedObjects(JSONObject requestObj) throws Exception {
        try{
            Long taskInputId = requestObj.getLong("TASK_INPUT_ID");
            updateSelectedObjects(requestObj, taskInputId);
            // Matches rows of this input that are either unselected or have an error.
            Criteria unnecessary = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0);
            unnecessary = unnecessary.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_SELECTED"), false, 0).or(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), true, 0));
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365MgmtTaskInputVsObjs");
            deleteQuery.setCriteria(unnecessary);
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "TASK_INPUT_ID=" + requestObj.optLong("TASK_INPUT_ID") + " Exception Message=", e);
            throw e;
        }

        // Runs only when selection and deletion succeeded; a failure is thrown so the task does not run.
        updateProcessedStatus(requestObj.getLong("TASK_INPUT_ID"), TaskStatusHandler.WAITING, "Finished processing", requestObj.optJSONObject("CSV_OPTIONS"));
    }

    /**
     * Used only for HARD_DELETE_USERS and RESTORE_USERS when the account's app status is SUCCESS
     * or UPDATE_PERMISSIONS. It adds user-principal-name and object-id display columns, then looks
     * up each staged object by name in O365Users and writes the found OBJECT_ID into its data row.
     * Objects with no matching user get an empty id and are marked failed.
     */
    private static void addValuesFromDBToTaskInput(JSONObject taskDetails, Long taskInputId, Long accountId) throws Exception {

        String taskName = taskDetails.getString("TASK_NAME");

        JSONObject account = Office365Handler.getAccountsCache(accountId);

        if ((taskName.equalsIgnoreCase("HARD_DELETE_USERS") || taskName.equalsIgnoreCase("RESTORE_USERS")) && (taskInputId != null) && (account.optString("AZURE_AD_APP_STATUS").equalsIgnoreCase("SUCCESS") || account.optString("AZURE_AD_APP_STATUS").equalsIgnoreCase("UPDATE_PERMISSIONS"))) {

            DataObject dataObject1 = CommonUtil.getPersistenceLite().get("O365MgmtInputDetails", new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), taskInputId, 0));

            Row r = dataObject1.getRow("O365MgmtInputDetails");

            // The two column entries are appended to the stored list, so each call adds them
            // again.
            JSONArray dataColumns = new JSONArray((String) r.get("DATA_COLUMNS"));

            dataColumns.put(new JSONObject().put("TABLE", "O365MgmtUserModification").put("COLUMN", "USER_PRINCIPAL_NAME").put("PARAMETER", "UserPrincipalName"));
            dataColumns.put(new JSONObject().put("TABLE", "O365MgmtUserModification").put("COLUMN", "OBJECT_ID").put("PARAMETER", "ObjectId"));
            r.set("DATA_COLUMNS", dataColumns);

            dataObject1.updateRow(r);
            CommonUtil.getPersistenceLite().update(dataObject1);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));

            // Loads every staged object of this input together with its data-table row, joined on
            // OBJECT_GENERATION_ID.
            selectQuery.addJoin(
                    new Join("O365MgmtTaskInputVsObjs", "O365MgmtUserModification",
                            new String[]{"OBJECT_GENERATION_ID"}, new String[]{"OBJECT_GENERATION_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtUserModification", "OBJECT_GENERATION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtUserModification", "OBJECT_ID"));

            Criteria crit = new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0);
            selectQuery.setCriteria(crit);
            DataObject dO = CommonUtil.getPersistenceLite().get(selectQuery);

            Iterator<Row> objects = dO.getRows("O365MgmtTaskInputVsObjs");
            while (objects.hasNext()) {
                Row object = objects.next();
                String objectName = (String) object.get("OBJECT_NAME");
                // One lookup per staged object, matching OBJECT_NAME against the user's principal
                // name.
                DataObject userObject = CommonUtil.getPersistenceLite().get("O365Users", new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), objectName, 0, false));
                String objectId;
                if (!userObject.isEmpty()) {
                    objectId = (String) userObject.getRow("O365Users").get("OBJECT_ID");
                } else {
                    objectId = "";
                    // Failed objects keep their row but show the translated not-found message, and
                    // later steps treat them as errors.
                    object.set("HAS_ERROR", Boolean.TRUE);
                    object.set("STATUS_CODE", TaskStatus.getStatusCode(TaskStatus.FAILURE));
                    object.set("STATUS", HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.native.exception.user_object_not_found"));
                    dO.updateRow(object);
                }
                Criteria c = new Criteria(Column.getColumn("O365MgmtUserModification", "OBJECT_GENERATION_ID"), object.get("OBJECT_GENERATION_ID"), 0);
                // The data-table row is found inside the loaded DataObject by generation id, so
                // both updates go out in the single update below.
                Row valueRow = dO.getRow("O365MgmtUserModification", c);
                valueRow.set("OBJECT_ID", objectId);
                dO.updateRow(valueRow);
            }
            CommonUtil.getPersistenceLite().update(dO);
        }
    }

    /**
     * Reads account, task and user from the request, resolves the technician's virtual tenants for
     * that account and task, then runs the scope check and the object-id fill in that order.
     */
    public static void checkAndUpdateManagedObjects(JSONObject requestObj, Long taskInputId) throws Exception {
        Long accntId = requestObj.getLong("O365_ACCOUNT_ID");
        Long taskId = requestObj.getLong("TASK_ID");
        Long userId = requestObj.getLong("USER_ID");
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        HashSet<Long> vTenants = authObject.getAccountsVTsTasks(accntId, taskId);
        JSONObject task = TaskUtils.getTask(taskId);
        checkAndUpdateManagedObjects(vTenants, taskInputId, userId, accntId, task);
        addValuesFromDBToTaskInput(task, taskInputId, accntId);
    }

    /**
     * Marks staged objects outside the technician's scope as failed. It skips delete and restore
     * tasks and tasks of type 1. User-like objects are compared with a subquery of principal
     * names, either from the technician's virtual tenants or from unmanaged or
     * non-delegated-domain users. Group objects are compared with the email addresses of the
     * tenants' groups. Each check is one update query.
     */
    public static void checkAndUpdateManagedObjects(HashSet<Long> vTenants, Long taskInputId, Long userId, Long accountId, JSONObject taskDetails) throws Exception {
        SelectQuery selectQuery = null;
        String taskName = taskDetails.getString("TASK_NAME");
        Integer taskType = taskDetails.getInt("TASK_TYPE");
        if ((taskName.equalsIgnoreCase("HARD_DELETE_USERS") || taskName.equalsIgnoreCase("RESTORE_USERS")) || taskType.equals(1)) {
            return;
        }

        String objectType = taskDetails.getString("OBJECT_TYPE");
        if (objectType.equalsIgnoreCase("USER") || objectType.equalsIgnoreCase("MAILBOX") || objectType.equalsIgnoreCase("SHARED_MAILBOX") || objectType.equalsIgnoreCase("CALENDAR") || objectType.equalsIgnoreCase("MAILBOX_FOLDER")) {

            Column targetColumn = Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME");
            if (objectType.equalsIgnoreCase("CALENDAR") || objectType.equalsIgnoreCase("MAILBOX_FOLDER")) {
                // For calendar and mailbox-folder objects, the name is cut at the backslash by
                // getSubStringColumn and lowercased, and the subquery column is lowercased too, so
                // both sides are compared in lower case.
                targetColumn = DBUtil.toLowerCase(DBUtil.getSubStringColumn(targetColumn, "\\"));
            }
            // A tenant set containing the default tenant id or -1 takes the else branch, as does a
            // system without virtual tenant support.
            if (!vTenants.contains(VirtualTenantsHandler.getDefaultVTenantId()) && !vTenants.contains(-1l) && VirtualTenantsHandler.isVirtualTenantSupported()) {
                selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenants.toArray(), 8));
                Column selectColumn = Column.getColumn("O365VTenantsUsers", "USER_PRINCIPAL_NAME");
                if (objectType.equalsIgnoreCase("CALENDAR") || objectType.equalsIgnoreCase("MAILBOX_FOLDER")) {
                    selectColumn = DBUtil.toLowerCase(selectColumn);
                }
                selectQuery.addSelectColumn(selectColumn);
                DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", selectQuery);
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                // Rows of this input whose target column does not fit the tenant users' subquery,
                // by the comparison given here, get the not-delegated error.
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0).and(targetColumn, dc, 9, false));
                updateQuery.setUpdateColumn("HAS_ERROR", true);
                updateQuery.setUpdateColumn("STATUS_CODE", TaskStatus.getStatusCode(TaskStatus.FAILURE));
                updateQuery.setUpdateColumn("STATUS", "o365.mgmt.error_msg.error.not_delegated");
                CommonUtil.getPersistence().update(updateQuery);
            } else {
                String tableName = "O365Users";
                String columnName = "USER_PRINCIPAL_NAME";
                selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                Criteria managedCriteria= null;
                com.calvodex.o365.server.license.LicenseManager.getInstance();
                if (!com.calvodex.o365.server.license.LicenseManager.nonProductLicense){
                    // Under a product license, shared mailboxes get no managed criterion, so only
                    // the domain criterion can apply to them; other types also require a recipient
                    // type outside the manageable list.
                    if(!objectType.equalsIgnoreCase("SHARED_MAILBOX")) {
                        managedCriteria = new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0).and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), ManageLicenseHandler.managebleRecipients.toArray(), 8, false));
                    }
                }else{
                    managedCriteria = new Criteria(Column.getColumn(tableName, "MANAGED"), false, 0);
                }

                // With no delegated domains, no domain criterion is built. Otherwise each account
                // domain not delegated adds an OR criterion on the principal name against "@" plus
                // the domain. For example, domains [a.com, b.com] with [a.com] delegated add one
                // criterion for "@b.com".
                List<String> delegatedDomains = CollectionUtil.jsonArrayToList(TechnicianUserHandler.getDelegatedDomains(userId, accountId));
                JSONArray allDomains = TechnicianUserHandler.getAccountDomains(accountId, "DOMAIN_NAME");
                Criteria nonDelegatedDomainsCriteria = null;
                if (delegatedDomains.size() > 0) {
                    for (int index = 0; index < allDomains.length(); index++) {
                        String domain = allDomains.getString(index);
                        if (!delegatedDomains.contains(domain)) {
                            nonDelegatedDomainsCriteria = DBUtil.orCriteria(nonDelegatedDomainsCriteria, new Criteria(Column.getColumn(tableName, columnName), "@" + domain, 11, false));
                        }
                    }
                }

                selectQuery.setCriteria(DBUtil.orCriteria(managedCriteria, nonDelegatedDomainsCriteria));
                Column selectColumn = Column.getColumn(tableName, columnName);
                if(objectType.equalsIgnoreCase("CALENDAR") || objectType.equalsIgnoreCase("MAILBOX_FOLDER")){
                    selectColumn=DBUtil.toLowerCase(selectColumn);
                }
                selectQuery.addSelectColumn(selectColumn);
                DerivedColumn dc = new DerivedColumn(columnName, selectQuery);
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                // Rows of this input whose name is compared with the unmanaged or non-delegated
                // user names get the not-managed error.
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0).and(targetColumn, dc, 8, false));
                updateQuery.setUpdateColumn("HAS_ERROR", true);
                updateQuery.setUpdateColumn("STATUS_CODE", TaskStatus.getStatusCode(TaskStatus.FAILURE));
                updateQuery.setUpdateColumn("STATUS", "o365.mgmt.error_msg.error.not_managed");
                CommonUtil.getPersistence().update(updateQuery);
            }
        } else if (objectType.equalsIgnoreCase("GROUP")) { // No I18N
            // Group objects are checked only when the tenants are group-based virtual tenants and
            // -1 is absent.
            if (!vTenants.contains(-1l) && VirtualTenantsHandler.isGroupVTenant(vTenants)) {
                Column targetColumn = Column.getColumn("O365Groups", "GROUP_ID"); // No I18N
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365Groups")); // No I18N
                subQuery.addSelectColumn(Column.getColumn("O365Groups", "EMAIL_ADDRESS")); // No I18N
                subQuery.setCriteria(VirtualTenantsHandler.getVTGroupCriteria(vTenants, targetColumn));
                // The update runs only when the group subquery returns rows; an empty subquery
                // leaves every object unchanged.
                int count = DBUtil.getQueryResultCount(subQuery);
                if (count > 0) {
                    DerivedColumn subDC = new DerivedColumn("EMAIL_ADDRESS", subQuery); // No I18N
                    UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                    updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0) // No I18N
                            .and(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"), subDC, 9, false));
                    updateQuery.setUpdateColumn("HAS_ERROR", true);	// No I18N
                    // Uses -99 rather than the failure code, so the summary shows the translated
                    // not-delegated key as the error text.
                    updateQuery.setUpdateColumn("STATUS_CODE", -99);// No I18N
                    updateQuery.setUpdateColumn("STATUS", "o365.mgmt.error_msg.error.not_delegated");// No I18N
                    CommonUtil.getPersistence().update(updateQuery);
                }
            }
        }
    }

    /**
     * Uses the resource bundle of the request's user.
     */
    public static JSONObject getSummaryTable(JSONObject csvDetails, List<JSONObject> uiInputs) throws Exception {
        return getSummaryTable(csvDetails, uiInputs, HDTAuthHandler.getDefaultADSResourceBundle(csvDetails.getLong("USER_ID")));
    }

    /**
     * SELECT_ALL first selects or unselects every row of the input, selecting only when its value
     * is "SELECT". Explicit SELECTED_OBJECTS and then DESELECTED_OBJECTS are applied after that,
     * so an id in both lists ends up unselected. Empty id lists cause no update.
     */
    private static void updateSelectedObjects(JSONObject csvDetails, Long taskInputId) throws Exception {
        if (csvDetails.has("SELECT_ALL")) {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0));
            updateQuery.setUpdateColumn("IS_SELECTED", csvDetails.getString("SELECT_ALL").equals("SELECT"));
            CommonUtil.getPersistence().update(updateQuery);
        }
        if (csvDetails.has("SELECTED_OBJECTS")) {
            JSONArray selectedObjects = csvDetails.getJSONArray("SELECTED_OBJECTS");
            List<Long> selectedArray = CollectionUtil.getJSONToLongArray(selectedObjects);
            if (!selectedArray.isEmpty()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), selectedArray.toArray(), 8).and(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0));
                updateQuery.setUpdateColumn("IS_SELECTED", true);
                CommonUtil.getPersistence().update(updateQuery);
            }
        }
        if (csvDetails.has("DESELECTED_OBJECTS")) {
            JSONArray deselectedObjects = csvDetails.getJSONArray("DESELECTED_OBJECTS");
            List<Long> deselectedArray = CollectionUtil.getJSONToLongArray(deselectedObjects);
            if (!deselectedArray.isEmpty()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("O365MgmtTaskInputVsObjs");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_GENERATION_ID"), deselectedArray.toArray(), 8).and(Column.getColumn("O365MgmtTaskInputVsObjs", "TASK_INPUT_ID"), taskInputId, 0));
                updateQuery.setUpdateColumn("IS_SELECTED", false);
                CommonUtil.getPersistence().update(updateQuery);
            }
        }
    }

    /**
     * Applies pending selection changes, then reads one page of this input's objects joined to the
     * task's data table. Columns come from the stored DATA_COLUMNS minus ignored attributes, and
     * each cell is rendered by its column: status text, masked passwords, display values or
     * extended properties. Any failure after the query is built is logged, and the partly filled
     * object is returned.
     */
    public static JSONObject getSummaryTable(JSONObject csvDetails, List<JSONObject> uiInputs, ADSResourceBundle adsrb) throws Exception {
        if (adsrb == null) {
            adsrb = HDTAuthHandler.getDefaultADSResourceBundle();
        }
        Long userId = csvDetails.getLong("USER_ID");
        Long taskInputId = csvDetails.getLong("TASK_INPUT_ID");
        Long taskId = csvDetails.getLong("TASK_ID");
        Long accountId = csvDetails.getLong("O365_ACCOUNT_ID");
        // Page numbers start at 1; the defaults are page 1 with 25 rows.
        int page = csvDetails.optInt("PAGE", 1);
        int rowCount = csvDetails.optInt("ROW_COUNT", 25);

        // Selection changes are stored before reading, so the returned page and SELECTED_COUNT
        // already reflect them.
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
        ArrayList<Column> selectColumns = new ArrayList<>();

        Join objectDetailsJoin = new Join("O365MgmtTaskInputVsObjs", taskDetails.getString("DATA_TABLE_NAME"), new String[]{"OBJECT_GENERATION_ID"}, new String[]{"OBJECT_GENERATION_ID"}, 2);
        selectQuery.addJoin(objectDetailsJoin);

        List<String> paramsToDisplay = new ArrayList<>();
        JSONArray dataColumns = new JSONArray(taskInputDetail.getString("DATA_COLUMNS"));

        Map columnVsDataType = new HashMap();
        Map columnVsParamName = new HashMap();

        for (int i = 0; i < dataColumns.length(); i++) {
            JSONObject selectColumn = dataColumns.getJSONObject(i);
            if (!ignoredAttribs.contains(selectColumn.getString("PARAMETER"))) {
                // The column is aliased to its own name, so the DataSet can be read by column name
                // below.
                Column column = Column.getColumn(selectColumn.getString("TABLE"), selectColumn.getString("COLUMN"), selectColumn.getString("COLUMN"));
                // Duplicates are detected by Column equality; a parameter whose column is already
                // selected gets no second header. Its data type and parameter name are still
                // recorded.
                if (!selectColumns.contains(column)) {
                    selectColumns.add(column);
                    paramsToDisplay.add(selectColumn.getString("PARAMETER"));
                }
                if (selectColumn.has("DATA_TYPE")) {
                    // Only form-input columns carry DATA_TYPE; those values are converted with
                    // UIDataHandler before display.
                    columnVsDataType.put(selectColumn.getString("COLUMN"), selectColumn.opt("DATA_TYPE"));
                }
                columnVsParamName.put(selectColumn.getString("COLUMN"), selectColumn.opt("PARAMETER"));
            }
        }

        if (uiInputs != null) {
            TaskInterceptor.Executor executor = new TaskInterceptor.Executor(taskId);
            // With form inputs present, the task's interceptor may change the selected columns for
            // the preview.
            executor.modifyDataTableForPreview(uiInputs, selectColumns);
        }

        HashMap<String, String> paramVsDisplayName = TaskUtils.getParamVsDisplayNames(paramsToDisplay);
        for (String param : paramsToDisplay) {
            // One translated header per displayed parameter, in paramsToDisplay order, looked up
            // through its display-name key.
            columnsToDisplay.put(adsrb.getString(paramVsDisplayName.get(param)));
        }

        selectQuery.addSelectColumns(selectColumns);
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS_CODE"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "EXTENDED_PROPERTIES"));
        // The total is counted before the Range is set, so it covers every row of the input.
        int totalCount = DBUtil.getQueryResultCount(selectQuery);
        columnsToDisplay.put(adsrb.getString("o365.mgmt.data_column.status"));

        // The range starts at rowCount * (page - 1) + 1; for example, page 3 with 25 rows starts
        // at row 51 and reads 25 rows.
        Range range = new Range(rowCount * (page - 1) + 1, rowCount);
        selectQuery.setRange(range);

        JSONObject object = new JSONObject();
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;
        boolean hasAnySeletedRows = false;
        boolean includeExtendedProps = false;
        int rowsBeforeExtProps = 0;
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            int columnCount = dataSet.getColumnCount();
            String[] columnNames = new String[columnCount];

            for (int itr = 1; itr <= columnCount; itr++) {
                columnNames[itr - 1] = dataSet.getColumnName(itr);
            }

            JSONArray rows = new JSONArray();
            while (dataSet.next()) {
                JSONObject row = new JSONObject();
                JSONArray columns = new JSONArray();
                for (int i = 0; i < columnNames.length; i++) {

                    String columnName = columnNames[i];
                    // Bookkeeping columns are not rendered as cells; their values go into the
                    // row-level fields set after the loop.
                    if (!(columnName.equalsIgnoreCase("STATUS"))) {
                        if (!columnName.equalsIgnoreCase("OBJECT_NAME")) {
                            if (!(columnName.equals("OBJECT_GENERATION_ID"))) {
                                if (!(columnName.equals("HAS_ERROR"))) {
                                    if (!(columnName.equalsIgnoreCase("IS_SELECTED"))) {
                                        if (!(columnName.equalsIgnoreCase("IS_PROCESSED"))) {
                                            int columnIndex = i + 1;
                                            JSONObject column = new JSONObject();
                                            // The STATUS_CODE cell shows the status text. For code
                                            // -99 with a message, the message is translated and
                                            // cut at the first "{{action ...}}...{{/action}}"
                                            // block: "Failed. {{action x}}Retry{{/action}}"
                                            // becomes "Failed. ". Any other code shows the
                                            // translated standard message for that code.
                                            if (columnName.equals("STATUS_CODE")) {
                                                column.put("TYPE", "I18N");
                                                int statusCode = (int) dataSet.getValue(columnIndex);
                                                String error = dataSet.getAsString("STATUS");
                                                if (error != null && statusCode == -99) {
                                                    error = adsrb.getString(error);
                                                    Pattern regPattern = Pattern.compile("\\{\\{action (.*?)\\}\\}(.*?)\\{\\{\\/action\\}\\}");
                                                    Matcher matcher = regPattern.matcher(error);
                                                    if (matcher.find()) {
                                                        error = error.substring(0, matcher.start());
                                                    }
                                                    column.put("DATA", error);
                                                } else {
                                                    column.put("DATA", adsrb.getString(TaskStatus.getMessage(statusCode)));
                                                }
                                                columns.put(column);
                                            } else if (columnName.equals("EXTENDED_PROPERTIES")) {
                                                // Once any row has extended properties, later rows
                                                // without them show "-". Rows read before that get
                                                // a "-" cell added after all rows are read.
                                                if (dataSet.getAsString(columnIndex) != null) {
                                                    includeExtendedProps = true;
                                                    JSONArray extProps = new JSONArray(dataSet.getAsString(columnIndex));
                                                    processExtendedProperties(extProps, column, adsrb, taskId);
                                                } else if (includeExtendedProps) {
                                                    column.put("DATA", "-"); // No I18N
                                                }
                                                if (includeExtendedProps) {
                                                    column.put("TYPE", "EXTENDED_PROPERTIES"); // No I18N
                                                    columns.put(column);
                                                }
                                            } else {
                                                // Non-blank password values are sent as a mask of
                                                // the same length plus the original; for example,
                                                // "abc1" gives the mask "****". Blank values are
                                                // shown as plain cells.
                                                if (!columnName.equals("PASSWORD") && !columnName.equalsIgnoreCase("NEW_PASSWORD")) {
                                                    // Principal-name and identity columns show the
                                                    // object's name when it is not blank, and their own
                                                    // value otherwise.
                                                    if (!columnName.equalsIgnoreCase("USER_PRINCIPAL_NAME") && !columnName.equalsIgnoreCase("IDENTITY")) {
                                                        Object data = dataSet.getValue(columnName);
                                                        if (columnVsDataType.containsKey(columnName)) {
                                                            data = UIDataHandler.getDisplayValueForDBValue(((Integer) columnVsDataType.get(columnName)).intValue(), data == null ? null : data.toString(), (String) columnVsParamName.get(columnName), userId, true);
                                                        }
                                                        column.put("TYPE", "PLAIN");
                                                        // Every non-null value, converted or not, is passed
                                                        // through the resource bundle before display.
                                                        column.put("DATA", data != null ? adsrb.getString(data.toString()) : null);
                                                        columns.put(column);
                                                    } else {
                                                        column.put("TYPE", "PLAIN");
                                                        if (StringUtils.isBlank(dataSet.getAsString("OBJECT_NAME"))) {
                                                            column.put("DATA", dataSet.getValue(columnName));
                                                        } else {
                                                            column.put("DATA", dataSet.getValue("OBJECT_NAME"));
                                                        }
                                                        columns.put(column);
                                                    }

                                                } else {
                                                    if (StringUtils.isNotBlank(dataSet.getAsString(columnIndex))) {
                                                        column.put("TYPE", "PASSWORD"); // No I18N
                                                        String input = dataSet.getAsString(columnIndex);
                                                        char[] ca = new char[input.length()];
                                                        Arrays.fill(ca, '*');
                                                        column.put("MASK", new String(ca));
                                                        column.put("ORIGINAL", dataSet.getAsString(columnIndex));
                                                        columns.put(column);
                                                    } else {
                                                        column.put("TYPE", "PLAIN"); // No I18N
                                                        column.put("DATA", dataSet.getAsString(columnIndex));
                                                        columns.put(column);
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                row.put("COLUMNS", columns);
                row.put("OBJECT_GENERATION_ID", dataSet.getAsLong("OBJECT_GENERATION_ID")); //No I18N
                row.put("DISABLED", dataSet.getAsBoolean("HAS_ERROR")); // No I18N
                boolean isSelected = dataSet.getAsBoolean("IS_SELECTED") && !dataSet.getAsBoolean("HAS_ERROR"); // Although the task input is selected, if the row has error, then that row will not be selected by default. // No I18N
                row.put("IS_SELECTED", isSelected); // No I18N
                row.put("IS_PROCESSED", dataSet.getAsBoolean("IS_PROCESSED"));
                hasAnySeletedRows = hasAnySeletedRows || isSelected;
                rows.put(row);
                // Counts rows read before the first row with extended properties; those rows lack
                // the extended cell and are filled in below.
                if (!includeExtendedProps) {
                    rowsBeforeExtProps++;
                }
            }

            // Backfills "-" cells so every row has the extended column, and adds its header only
            // when some row had extended properties.
            if (includeExtendedProps) {
                for (int r = 0; r < rowsBeforeExtProps; r++) {
                    rows.getJSONObject(r).getJSONArray("COLUMNS").put(new JSONObject().put("TYPE", "EXTENDED_PROPERTIES").put("DATA", "-")); // No I18N
                }
                columnsToDisplay.put(adsrb.getString("o365.audit.col_name.extended_properties"));
            }

            object.put("ROWS", rows);
            object.put("COLUMNS", columnsToDisplay);
            JSONObject navigation = new JSONObject();
            navigation.put("PAGE", page);
            navigation.put("START_COUNT", rowCount * (page - 1) + 1);
            // END_COUNT is capped at the total; for example, 60 rows with page 3 of 25 ends at 60,
            // not 75.
            navigation.put("END_COUNT", totalCount < (rowCount * page) ? totalCount : (rowCount * page));
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("ROW_COUNT", rowCount);

            Criteria criteria = selectQuery.getCriteria();
            // Counts selected rows that have no error.
            criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs", "IS_SELECTED"), true, 0)
                    .and(Column.getColumn("O365MgmtTaskInputVsObjs", "HAS_ERROR"), false, 0));

            selectQuery.setCriteria(criteria);

            // Counts over the same query with the extra criteria, giving the number of selected,
            // error-free rows.
            object.put("SELECTED_COUNT", DBUtil.getQueryResultCount(selectQuery));

            object.put("NAVIGATION", navigation);
            // Stored CSV options are returned only when the request did not carry SELECT_ALL.
            if (taskInputDetail.has("CSV_OPTIONS")) {
                if (!csvDetails.has("SELECT_ALL")) {
                    object.put("CSV_OPTIONS", new JSONObject(taskInputDetail.getString("CSV_OPTIONS")));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "InputHandlerImpl::getSummaryTable() -> ", e);
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return object;
    }

    /**
     * Finds the entry in the stored array whose TASK_ID equals taskId and has DETAILS, and turns
     * each operation's executions into rows of a nested table. The first row of an operation
     * carries its translated title with ROW_SPAN equal to its execution count. Failures are
     * logged, and the column keeps whatever was already set.
     */
    public static void processExtendedProperties(JSONArray taskDetails, JSONObject column, ADSResourceBundle adsrb, Long taskId) {
        try {
            column.put("TYPE", "EXTENDED_PROPERTIES"); // No I18N
            for (int i = 0; i < taskDetails.length(); i++) {
                JSONObject task = taskDetails.getJSONObject(i);
                if (task.getLong("TASK_ID") == taskId && task.has("DETAILS")) {
                    JSONArray extProps = new JSONArray(task.getString("DETAILS"));
                    JSONArray result = new JSONArray();
                    for (int itr = 0; itr < extProps.length(); itr++) {
                        JSONObject extProp = extProps.getJSONObject(itr);
                        String operationTitle = adsrb.getString(extProp.getString("OPERATION_TITLE")); // No I18N
                        JSONArray executions = extProp.getJSONArray("STATUS"); // No I18N
                        int noOfExecutions = executions.length();
                        for (int j = 0; j < noOfExecutions; j++) {
                            JSONArray columns = new JSONArray();
                            JSONObject columnObj = new JSONObject();
                            JSONObject resultObj = new JSONObject();
                            JSONObject subOperation = executions.getJSONObject(j);
                            StringBuilder attribs = new StringBuilder();
                            if (subOperation.has("ATTRIBUTES")) { // No I18N
                                String attribString = subOperation.getString("ATTRIBUTES"); // No I18N
                                // ATTRIBUTES is a bracketed list: the first and last characters
                                // are dropped, spaces removed, and the rest split on commas.
                                attribString = attribString.substring(1, attribString.length() - 1);
                                attribString = attribString.replaceAll(" ", "");
                                List<String> attributes = Arrays.asList(attribString.split(","));
                                for (int l = 0; l < attributes.size(); l++) { // No I18N
                                    String attrib = attributes.get(l);
                                    // A camel-case name becomes a lowercase key part with
                                    // underscores; "UsageLocation" becomes "usage_location" and is
                                    // looked up as "o365.audit.param_name.usage_location".
                                    String text = attrib.replaceAll("([^_A-Z])([A-Z0-9])", "$1_$2").toLowerCase();
                                    attribs.append(adsrb.getString("o365.audit.param_name." + text));
                                    if (l != attributes.size() - 1) {
                                        attribs.append(',');
                                    }
                                }
                            }
                            if (j == 0) {

                                columnObj.put("VALUE", operationTitle); // No I18N
                                columnObj.put("KEY", "OPERATION_TITLE"); // No I18N
                                columnObj.put("ROW_SPAN", noOfExecutions); // No I18N
                                columns.put(columnObj);
                                columnObj = new JSONObject();
                            }
                            // An execution without attributes shows "-".
                            columnObj.put("VALUE", attribs.length() == 0 ? "-" : attribs); // No I18N
                            columnObj.put("KEY", "ATTRIBUTES"); // No I18N
                            columnObj.put("ROW_SPAN", 1); // No I18N
                            columns.put(columnObj);
                            columnObj = new JSONObject();
                            columnObj.put("VALUE", constructMessage(subOperation.opt("MESSAGE"), subOperation.getInt("STATUS_TYPE"),adsrb)); // No I18N
                            columnObj.put("KEY", "MESSAGE"); // No I18N
                            columnObj.put("ROW_SPAN", 1); // No I18N
                            columns.put(columnObj);
                            resultObj.put("COLUMNS", columns); // No I18N
                            result.put(resultObj);
                        }
                    }
                    JSONObject obj = new JSONObject();
                    JSONObject extPropColumns = new JSONObject();
                    extPropColumns.put("OPERATION_TITLE", adsrb.getString("o365.mgmt.name.opn_title"));
                    extPropColumns.put("ATTRIBUTES", adsrb.getString("o365.mgmt.name.attribs"));
                    extPropColumns.put("MESSAGE", adsrb.getString("o365.mgmt.name.msg"));
                    obj.put("COLUMNS", extPropColumns); // No I18N
                    obj.put("ROWS", result); // No I18N
                    column.put("DATA", obj); // No I18N
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "InputHandlerImpl::processExtendedProperties() -> ", e);
        }
    }

    /**
     * Builds a message from msg according to errorType. 0 translates msg as one key. 1 parses msg
     * as JSON: either its first element is a key, or each element is an [argument, format key]
     * pair. 2 takes msg as an array of [name, key] pairs. Null msg gives "". Each part ends with "
     * ,", and the final comma is dropped, so two parts read "A - x ,B - y ".
     */
    public static String constructMessage(Object msg, int errorType,ADSResourceBundle rb) {
        StringBuilder errorMsg = new StringBuilder();
        try {
            if (msg == null)
                return "";
            JSONArray errorMap;
            switch (errorType) {
                case 0:
                    return rb.getString((String) msg);
                case 1:
                    errorMsg = new StringBuilder();
                    errorMap = new JSONArray((String) msg);
                    // When the first element is a string, only that element is translated and the
                    // rest are ignored.
                    if (errorMap.get(0) instanceof String) {
                        errorMsg.append(rb.getString(errorMap.getString(0))).append(" ,"); // No I18N
                        break;
                    }
                    for (int i = 0; i < errorMap.length(); i++) {
                        JSONArray err = errorMap.getJSONArray(i);
                        errorMsg.append(String.format(rb.getString(err.getString(1)), err.get(0))).append(" ,"); // No I18N
                    }
                    break;
                case 2:
                    errorMsg = new StringBuilder();
                    errorMap = (JSONArray) msg;
                    for (int i = 0; i < errorMap.length(); i++) {
                        JSONArray err = errorMap.getJSONArray(i);
                        errorMsg.append(err.get(0)).append(" - ").append(rb.getString(err.getString(1))).append(" ,"); // No I18N
                    }
                    break;
            }
            // Any other errorType leaves the builder empty; substring then throws, and the catch
            // path returns an empty string.
            return errorMsg.substring(0, errorMsg.length() - 1);
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO,"InputHandlerImpl::constructMessage() -> ",e);
        }
        return errorMsg.toString();
    }

    /**
     * Builds values for the on-screen summary, where forExport is false.
     */
    private static ArrayList<JSONObject> getUIInputs(Long taskExecutionId, Long accountId, Long userId) {
        return getUIInputs(taskExecutionId, accountId, userId, false);
    }

    /**
     * Returns the account's name as the first entry when accountId is given, followed by the saved
     * form values of the execution's task when it has a value map and its task's UI_TYPE is 0. On
     * any failure it logs and returns what was collected so far.
     */
    public static ArrayList<JSONObject> getUIInputs(Long taskExecutionId, Long accountId, Long userId,boolean forExport) {
        ArrayList<JSONObject> result = new ArrayList<>();
        try {
            if (accountId != null) {
                JSONObject accountDetails = new JSONObject();
                accountDetails.put("PARAM_DISPLAY_NAME", HDTAuthHandler.getDefaultADSResourceBundle(userId).getString("o365.common.text.office365_account"));
                accountDetails.put("PARAM_VALUE", Office365Handler.getAccountsCache(accountId).getString("O365_ACCOUNT"));
                accountDetails.put("PARAM_DISPLAY_VALUE", accountDetails.optString("PARAM_VALUE"));
                accountDetails.put("COMPONENT_NAME", "O365_ACCOUNT"); // No I18N
                result.add(accountDetails);
            }

            JSONObject taskExecutionDetails = ManagementTaskHandler.getTaskExecutionDetails(taskExecutionId);
            if (taskExecutionDetails.has("VALUE_MAP_ID")) {
                // Execution details are fetched again here, with the same id, to read TASK_ID and
                // VALUE_MAP_ID.
                JSONObject execDetails = ManagementTaskHandler.getTaskExecutionDetails(taskExecutionId);
                if (execDetails.has("TASK_ID")) {
                    Row row = CommonUtil.getPersistenceLite().get("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), execDetails.getLong("TASK_ID"), 0)).getFirstRow("O365MgmtTasks");
                    if ((int) row.get("UI_TYPE") == 0) {
                        Long valueMapId = execDetails.getLong("VALUE_MAP_ID");
                        JSONArray uiElements = Template.getFieldValues(valueMapId);
                        addToList(result, uiElements, userId,forExport);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "getUIInputs() -> Summary View", e);
        }
        return result;
    }

    /**
     * Sets status, message and, when given, CSV options on the input row. A missing row leaves
     * nothing to update; errors are logged and never reach the caller.
     */
    public static void updateProcessedStatus(Long taskInputId, Long status, String msg, JSONObject csvOptions) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), taskInputId, 0);
            DataObject inputDetails = CommonUtil.getPersistenceLite().get("O365MgmtInputDetails", criteria);
            if (!inputDetails.isEmpty()) {
                Row row = inputDetails.getFirstRow("O365MgmtInputDetails");
                row.set("STATUS_CODE", status);
                row.set("STATUS_MSG", msg);
                if (csvOptions != null) {
                    row.set("CSV_OPTIONS", csvOptions);
                }
                inputDetails.updateRow(row);
                CommonUtil.getPersistenceLite().update(inputDetails);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "updateProcessedStatus", e);
        }
    }

    /**
     * Builds the summary for a finished execution, including account and form values as
     * UI_ELEMENTS when there are any. Any failure is logged and null is returned.
     */
    public static JSONObject getProcessedRows(JSONObject request) throws Exception {
        long userId = request.getLong("USER_ID");
        long taskExecutionId = request.getLong("TASK_EXECUTION_ID");
        try{
            JSONObject taskExecutionDetails = TaskUtils.getTaskExecutionDetail(taskExecutionId);
            long accountId = taskExecutionDetails.getLong("O365_ACCOUNT_ID");
            ArrayList<JSONObject> uiInputs = getUIInputs(taskExecutionId, accountId, userId);
            JSONObject object = getSummaryTable(request, uiInputs);
            if (!uiInputs.isEmpty()) {
                object.put("UI_ELEMENTS", new JSONArray(uiInputs));
            }
            return object;
        }catch(Exception e){
            logger.log(Level.INFO,"getProcessedRows -> Summary view",e);
        }
        return null;
    }

    /**
     * Custom-attribute elements expand into one entry per attribute, labelled by CLIENT_VALUE.
     * Other elements are added only when they have a display name and a value that is not blank or
     * "null", and are not passwords. Their shown value comes from PARAM_DISPLAY_VALUE if present,
     * otherwise VALUE, converted by data type; string results are translated.
     */
    private static void addToList(ArrayList list, JSONArray jsonArray,Long userId,boolean forExport) throws JSONException {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if(ColumnDataType.getColumnDataType(jsonObject.getInt("DATA_TYPE"))==ColumnDataType.CUSTOM_ATTRIBUTES){
                JSONArray customAttrs = new JSONArray(jsonObject.getString("VALUE"));
                for (int itr=0;itr<customAttrs.length();itr++){
                    JSONObject custAttr = customAttrs.getJSONObject(itr);
                    custAttr.put("PARAM_DISPLAY_NAME",rb.getString(custAttr.getString("CLIENT_VALUE")));
                    custAttr.put("PARAM_DISPLAY_VALUE",custAttr.getString("VALUE"));
                    list.add(custAttr);
                }
            }else if (!StringUtils.isBlank(jsonObject.optString("PARAM_DISPLAY_NAME")) && !StringUtils.isBlank(jsonObject.optString("VALUE")) && !"null".equals(jsonObject.optString("VALUE","null")) && ColumnDataType.getColumnDataType(jsonObject.getInt("DATA_TYPE"))!=ColumnDataType.PASSWORD) {
                jsonObject.put("PARAM_DISPLAY_NAME", rb.getString(jsonObject.getString("PARAM_DISPLAY_NAME")));
                Object val = UIDataHandler.getDisplayValueForDBValue(jsonObject.getInt("DATA_TYPE"),jsonObject.has("PARAM_DISPLAY_VALUE") ? jsonObject.getString("PARAM_DISPLAY_VALUE") : jsonObject.getString("VALUE"),jsonObject.getString("PARAM_NAME"),userId,forExport);
                jsonObject.put("PARAM_DISPLAY_VALUE",val instanceof String ? rb.getString((String)val) : val);
                list.add(jsonObject);
            }
        }
    }

    /**
     * Number of objects staged so far, because addedObjects starts at 1.
     */
    public int getAddedObjects() {
        return addedObjects - 1;
    }

    /**
     * For each aliased parameter missing from the input, copies the value of an alias key that is
     * present; keys already set are never overwritten. For example, with alias "UPN" for
     * "UserPrincipalName", input {UPN: a@b} gains UserPrincipalName: a@b. With several aliases
     * present, one is taken in set iteration order, and its value must be a String.
     */
    public void fillInputObjectWithParamAliases(Map<String, Object> inputObj) {
        Set<String> keys = paramVsAliases.keySet();
        for (String key : keys) {
            if (!inputObj.containsKey(key)) {
                Set<String> aliases = paramVsAliases.get(key);
                Set<String> availableAliases = Sets.intersection(aliases, inputObj.keySet());
                if (!availableAliases.isEmpty()) {
                    String value = (String) inputObj.get(availableAliases.iterator().next());
                    inputObj.put(key, value);
                }
            }
        }
    }

}
