/*
 * Reads management-task definitions from the database and shapes them into JSON for the UI, and
 * into task and operation objects that can be run. getTask is the main entry: it reads one task
 * row and adds its operations (from getOperationDetailsForTask), the modules those operations
 * need, license status and data-source configurations. Per-parameter queries all go through
 * getInputAttributesObservable, which emits one row per parameter; the callers each collect those
 * rows into a list or map. getTaskObject then takes a JSON object built by getTask and turns each
 * operation whose task rule passes into an OperationInterface through getOperationObject. The only
 * shared state is the logger and the OU-filter method that the static block resolves once.
 */
package com.calvodex.o365.server.management;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.TreeMultimap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.datasource.DataSourceConfig;
import com.calvodex.o365.server.datasource.DataSourceConstants;
import com.calvodex.o365.server.datasource.file.csv.CSVProcessor;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.management.input.UIInputHandler;
import com.calvodex.o365.server.management.operation.OperationInterface;
import com.calvodex.o365.server.management.operation.Parameter;
import com.calvodex.o365.server.management.operation.cmdlet.AzureCmdletImpl;
import com.calvodex.o365.server.management.operation.cmdlet.ExchangeCmdletImpl;
import com.calvodex.o365.server.management.operation.cmdlet.MsolCmdletImpl;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.rules.RuleUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

/**
 * Holds only static members and is used without creating instances. Every method opens its own
 * connection or persistence access and closes what it opened itself.
 */
public class TaskUtils {

    /**
     * A single logger shared by every method here, including the anonymous subscribers and
     * threads.
     */
    public static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Stays null unless the static block finds a configured handler class; getTask reads it to set
     * SHOW_OU_FILTER.
     */
    public static Method extOUFilterHandlerMethod = null;

    static {
        try {
            // The integration parameter defaults to null, so a blank or absent setting skips the
            // reflective lookup and leaves the field null.
            String ouFilterHandler = ProductHandler.getIntegrationParam("OU_FILTER_HANDLER", null);
            if (StringUtils.isNotBlank(ouFilterHandler)) {
                // The handler is loaded by name and must expose a public isOUFilterVisible(Long).
                // getTask invokes it with a null target, which works only if the method is static.
                Class<?> extOUFilterHandler = Class.forName(ouFilterHandler);
                Class<?>[] argTypes = {Long.class};
                extOUFilterHandlerMethod = extOUFilterHandler.getMethod("isOUFilterVisible", argTypes);
            }
        } catch (Exception e) {
            // A missing class or method is only logged at INFO level. The field then stays null,
            // and every task reports SHOW_OU_FILTER as false.
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Uses the default resource bundle, includes operation details, and does not restrict to
     * delayed operations.
     */
    public static JSONObject getTask(Long taskId) {
        return getTask(taskId, HDTAuthHandler.getDefaultADSResourceBundle(), true, Boolean.FALSE);
    }

    /**
     * Same defaults as the one-argument form, but takes the resource bundle from the given user's
     * settings.
     */
    public static JSONObject getTask(Long taskId, Long userId) {
        return getTask(taskId, HDTAuthHandler.getDefaultADSResourceBundle(userId), true, Boolean.FALSE);
    }

    public static JSONObject getTask(Long taskId, Long userId, boolean operationDetailsRequired) {
        return getTask(taskId, HDTAuthHandler.getDefaultADSResourceBundle(userId), operationDetailsRequired, Boolean.FALSE);
    }

    /**
     * Returns an empty JSONObject when no task row matches. Any exception is logged and whatever
     * keys were already set are returned, so callers cannot tell a failure from a partial result.
     * The left join keeps the task even when it has no row in O365MgmtTaskVsRules. Only the first
     * joined row is read.
     */
    public static JSONObject getTask(Long taskId, ADSResourceBundle rb, boolean operationDetailsRequired, Boolean delayOperationsOnly) {
        JSONObject result = new JSONObject();
        Criteria taskIdCriteria = new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), taskId, QueryConstants.EQUAL);
        Connection connection = null;
        DataSet dataSet = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTasks"));
            Join dependantTableJoin = new Join("O365MgmtTasks", "O365MgmtTaskVsRules", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(dependantTableJoin);
            selectQuery.setCriteria(taskIdCriteria);
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtTasks", "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskVsRules", "*"));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            if (dataSet.next()) {
                result.put("TASK_ID", taskId);
                result.put("TASK_NAME", dataSet.getAsString("TASK_NAME"));
                result.put("TASK_TYPE", dataSet.getAsString("TASK_TYPE"));
                result.put("CUSTOM_DESC", dataSet.getAsString("CUSTOM_DESC"));
                result.put("IS_TEMPLATE_TASK", dataSet.getAsBoolean("IS_TEMPLATE_TASK"));
                result.put("UI_TYPE", dataSet.getValue("UI_TYPE"));
                // The title, description and object-type display name are stored as resource keys
                // and translated through rb here. The raw names are copied unchanged.
                result.put("TASK_TITLE", rb.getString(dataSet.getAsString("TASK_TITLE")));
                result.put("TASK_DESC", rb.getString(dataSet.getAsString("TASK_DESC")));
                result.put("OBJECT_TYPE_DISPLAY_NAME", rb.getString(dataSet.getAsString("OBJECT_TYPE_DISPLAY_NAME")));
                result.put("OBJECT_IDENTIFIER_ATTRIB_NAME", dataSet.getAsString("OBJECT_IDENTIFIER_ATTRIB_NAME"));
                result.put("O365_SERVICE", dataSet.getAsString("O365_SERVICE"));
                result.put("DATA_TABLE_NAME", dataSet.getAsString("DATA_TABLE_NAME"));
                result.put("DATA_SOURCE_RULE", RuleUtil.getRuleById(dataSet.getAsLong("DATA_SOURCE_RULE")));
                result.put("INPUT_VALIDATION_RULE", RuleUtil.getRuleById(dataSet.getAsLong("INPUT_VALIDATION_RULE")));
                result.put("UI_CONTROL_DURING_EXECUTION", dataSet.getAsBoolean("UI_CONTROL_DURING_EXECUTION"));
                result.put("HELP_DOC", dataSet.getAsString("HELP_DOC"));
                result.put("HAS_INPUT_PREVIEW", dataSet.getAsBoolean("HAS_INPUT_PREVIEW"));

                // OPERATION_DETAILS must be in the result before this step, because the module
                // check reads it back. When getRequiredModules finds no usable module, it throws
                // IllegalStateException; its translated message goes into MODULE_DEPENDENCY, and
                // REQUIRED_MODULES is left out.
                if (operationDetailsRequired) {
                    result.put("OPERATION_DETAILS", getOperationDetailsForTask(taskId, delayOperationsOnly));
                    try {
                        result.put("REQUIRED_MODULES", getRequiredModules(getModules(result.getJSONArray("OPERATION_DETAILS"))));
                    } catch (IllegalStateException e) {
                        result.put("MODULE_DEPENDENCY", e.getMessage());
                    }
                }

                // This check applies only under a non-product license that does not allow all
                // services. If the task's O365_SERVICE is missing from the MANAGEMENT entry of
                // moduleVsService, the task is still returned, but with an lSTATUS message and the
                // license name added.
                if (LicenseManager.getInstance().nonProductLicense && !LicenseManager.getInstance().allowAllServices) {
                    HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
                    if (!moduleVsServices.containsKey("MANAGEMENT") || !moduleVsServices.get("MANAGEMENT").contains(dataSet.getAsString("O365_SERVICE"))) {
                        result.put("lSTATUS", rb.handleGetObject("o365.license.supported_product.not_supported", new String[]{LicenseManager.getInstance().licenseName}));
                        result.put("PRODUCT_NAME", LicenseManager.getInstance().licenseName);
                    }
                }

                // OBJECT_TYPE is added only when the column has a value. getTaskObject reads this
                // key with getString, so it needs it to be present.
                if (dataSet.getValue("OBJECT_TYPE") != null) {
                    result.putOpt("OBJECT_TYPE", dataSet.getAsString("OBJECT_TYPE"));
                }

                // The label key falls back to "o365.mgmt.input.find_obj_to_modify" when the column
                // is null. Whichever key is used, it is formatted with the translated object-type
                // display name as its single argument.
                result.put("OBJECT_SELECT_BOX_LABEL", rb.handleGetObject(Optional.fromNullable(dataSet.getAsString("OBJECT_SELECT_BOX_LABEL")).or("o365.mgmt.input.find_obj_to_modify"), new String[]{rb.getString(dataSet.getAsString("OBJECT_TYPE_DISPLAY_NAME"))}));
                // Adds the DATA_SOURCES key to result in place. Exceptions from it reach the outer
                // catch, which leaves SHOW_OU_FILTER unset.
                getDataSourcesForTask(taskId, result, rb);

                // Invoked with a null target and the task id. Its return value is stored as it is
                // under SHOW_OU_FILTER.
                if (extOUFilterHandlerMethod != null) {
                    result.put("SHOW_OU_FILTER", extOUFilterHandlerMethod.invoke(null, taskId));
                } else {
                    result.put("SHOW_OU_FILTER", false);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "TaskUtils -> getDataSource()", e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return result;
    }

    /**
     * Builds DATA_SOURCES with three parts. DATA_SOURCE_TYPE lists each type as a translated
     * CLIENT_VALUE and a NAME as SERVER_VALUE. DATA_SOURCE_CONFIGURATION maps each type NAME to
     * its handler-built configurations. SELECTED_DATA_SOURCE names the default type. Two fetches
     * feed it: the task's types, and all config rows for the task.
     */
    private static void getDataSourcesForTask(Long taskId, JSONObject taskProps, ADSResourceBundle rb) throws Exception {

        JSONObject dataSources = new JSONObject();
        JSONArray dataSourceTypes = new JSONArray();
        JSONObject configuration = new JSONObject();

        List<String> tables = new ArrayList<>();
        List<String> configTables = new ArrayList<>();
        List<String> optionalConfigTables = new ArrayList<>();

        // The link table and the type table are both required here, so a task's type row is
        // returned only together with its type definition.
        tables.add("O365MgmtTaskVsDataSource");
        tables.add("O365DataSourceTypes");

        configTables.add("O365MgmtTaskVsDataSourceConfig");
        configTables.add("O365DataSourceConfig");
        configTables.add("O365ReportDataSource");
        configTables.add("O365ReportDataSourceColumn");
        configTables.add("O365ReportDataSourceVsFilterRule");
        configTables.add("O365FileDataSource");
        configTables.add("O365ThirdPartyDataSource");

        // These five tables are also passed as the optional list to persistence.get. Only the
        // task-to-config link table and the config table are required.
        optionalConfigTables.add("O365ReportDataSource");
        optionalConfigTables.add("O365ReportDataSourceColumn");
        optionalConfigTables.add("O365ReportDataSourceVsFilterRule");
        optionalConfigTables.add("O365FileDataSource");
        optionalConfigTables.add("O365ThirdPartyDataSource");

        Persistence persistence = CommonUtil.getPersistence();
        DataObject dataSourceDO = persistence.get(tables, new Criteria(Column.getColumn("O365MgmtTaskVsDataSource", "TASK_ID"), taskId, QueryConstants.EQUAL));
        Criteria configCrit = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), taskId, QueryConstants.EQUAL);
        DataObject configDO = persistence.get(configTables, optionalConfigTables, configCrit);
        // Sorting by PRIORITY ascending orders DATA_SOURCE_TYPE and decides which type the
        // fallback at the end picks.
        dataSourceDO.sortRows("O365MgmtTaskVsDataSource", new SortColumn[]{new SortColumn("O365MgmtTaskVsDataSource", "PRIORITY", true)});
        Iterator<Row> itr = dataSourceDO.getRows("O365MgmtTaskVsDataSource");
        while (itr.hasNext()) {
            Row r = itr.next();
            // Finds the matching type row in memory inside the already fetched data object; no new
            // query is issued per link row.
            Row dataSourceTypeRow = dataSourceDO.getRow("O365DataSourceTypes", new Criteria(Column.getColumn("O365DataSourceTypes", "DATA_SOURCE_TYPE"), r.get("DATA_SOURCE_TYPE"), QueryConstants.EQUAL));
            JSONObject dataSourceType = new JSONObject();
            dataSourceType.put("CLIENT_VALUE", rb.getString((String) dataSourceTypeRow.get("DISPLAY_NAME")));
            dataSourceType.put("SERVER_VALUE", dataSourceTypeRow.get("NAME"));
            // IS_DEFAULT must be non-null, since unboxing a null Boolean throws. If several rows
            // are flagged as default, the last one in priority order wins.
            if ((Boolean) r.get("IS_DEFAULT")) {
                dataSources.put("SELECTED_DATA_SOURCE", dataSourceTypeRow.get("NAME"));
            }
            // The config rows are sorted again on every pass, so the configurations of each type
            // come out in PRIORITY order.
            configDO.sortRows("O365MgmtTaskVsDataSourceConfig", new SortColumn[]{new SortColumn(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "PRIORITY"), true)});
            // Keeps only the configs whose O365DataSourceConfig row has the same DATA_SOURCE_TYPE
            // as the current type.
            Iterator<Row> iterator = configDO.getRows("O365MgmtTaskVsDataSourceConfig", new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_TYPE"), dataSourceTypeRow.get("DATA_SOURCE_TYPE"), QueryConstants.EQUAL));
            JSONObject configObj = new JSONObject();
            JSONArray configs = new JSONArray();
            while (iterator.hasNext()) {
                Row taskVsConfigRow = iterator.next();
                Row configRow = configDO.getRow("O365DataSourceConfig", taskVsConfigRow);
                // A HANDLER_CLASS on the config row overrides the one on its type row. A type
                // without either makes Class.forName fail, and the whole task lookup fails with
                // it.
                String implClassName = (String) (configRow.get("HANDLER_CLASS") != null ? configRow.get("HANDLER_CLASS") : dataSourceTypeRow.get("HANDLER_CLASS"));
                // The handler must have a public constructor that takes an ADSResourceBundle, and
                // must implement DataSourceConfig, or the cast fails.
                DataSourceConfig dataSourceConfig = (DataSourceConfig) Class.forName(implClassName).getConstructor(ADSResourceBundle.class).newInstance(rb);
                JSONObject config;
                // The handler receives only the rows for this config across all config tables.
                // HANDLER_CLASS is then added to whatever JSON the handler returns.
                config = dataSourceConfig.getConfiguration(configDO.getDataObject(configTables, configRow)).put("HANDLER_CLASS", implClassName);
                // putOpt skips null values, so a link row with no TITLE or STYLE_CLASS simply
                // leaves those keys out.
                config.putOpt("CONFIG_NAME", taskVsConfigRow.get("TITLE"));
                config.putOpt("STYLE_CLASS", taskVsConfigRow.get("STYLE_CLASS"));
                configs.put(config);
            }
            configObj.put("DISPLAY_NAME", dataSourceTypeRow.get("DISPLAY_NAME"));
            configObj.put("NAME", dataSourceTypeRow.get("NAME"));
            configObj.put("CONFIGURATIONS", configs);
            // Configurations are keyed by type NAME, so two types with the same name would
            // overwrite each other's entry.
            configuration.put((String) dataSourceTypeRow.get("NAME"), configObj);
            dataSourceTypes.put(dataSourceType);
        }

        // With no default flag set, the first type in priority order is chosen. Example: types
        // with priorities 1 and 2 and no default selects the SERVER_VALUE of the priority-1 type.
        // With no types at all, the key stays absent.
        if (!dataSources.has("SELECTED_DATA_SOURCE") && dataSourceTypes.length() > 0) {
            dataSources.put("SELECTED_DATA_SOURCE", dataSourceTypes.getJSONObject(0).getString("SERVER_VALUE"));
        }
        dataSources.put("DATA_SOURCE_TYPE", dataSourceTypes);
        dataSources.put("DATA_SOURCE_CONFIGURATION", configuration);
        taskProps.put("DATA_SOURCES", dataSources);
    }

    /**
     * Returns the MODULE of each operation in array order, keeping duplicates. Every entry must
     * have a MODULE string, or getString throws.
     */
    public static List<String> getModules(JSONArray operationDetails) throws Exception {
        List<String> modules = new ArrayList<>();
        for (int i = 0; i < operationDetails.length(); i++) {
            modules.add(operationDetails.getJSONObject(i).getString("MODULE"));
        }
        return modules;
    }

    /**
     * Returns the list unchanged when at least one module can run. EXCHANGE always can; MSOL and
     * AZURE can only when the environment reports that module installed. Example:
     * ["MSOL","EXCHANGE"] with no MSOL module passes because of EXCHANGE. ["MSOL"] alone fails
     * with the o365.reports.no_module message. An empty list also fails, with the AzureAD message.
     */
    public static List<String> getRequiredModules(List<String> modules) throws Exception {
        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
        boolean hasMsolModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
        boolean hasAzureADModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");
        boolean hasModule = false;
        for (String module : modules) {
            // Substring tests match any module name containing those words. Once hasModule is true
            // it stays true for the rest of the loop.
            hasModule = hasModule || module.contains("EXCHANGE") || (module.contains("MSOL") && hasMsolModule) || (module.contains("AZURE") && hasAzureADModule);
        }
        if (!hasModule) {
            String key = null;
            // This is List.contains, an exact match against "MSOL", unlike the substring tests in
            // the loop above.
            if (modules.contains("MSOL")) {
                key = "o365.reports.no_module";
            } else {
                key = "o365.reports.no_azuread_module";
            }
            throw new IllegalStateException(resourceBundle.getString(key));
        }
        return modules;
    }

    /**
     * delayOperationsOnly is unboxed here, so it must not be null. When true, only operations
     * flagged DELAY_OPERATION are kept.
     */
    public static JSONArray getOperationDetailsForTask(Long taskId, Boolean delayOperationsOnly) {
        Criteria taskVsOpnsCrit = new Criteria(Column.getColumn("O365MgmtTaskVsOperations", "TASK_ID"), taskId, QueryConstants.EQUAL);
        if (delayOperationsOnly) {
            taskVsOpnsCrit = taskVsOpnsCrit.and(new Criteria(Column.getColumn("O365MgmtTaskVsOperations", "DELAY_OPERATION"), Boolean.TRUE, QueryConstants.EQUAL));
        }
        logger.log(Level.INFO, taskVsOpnsCrit.toString());
        return getOperationDetailsForTask(taskVsOpnsCrit);
    }

    /**
     * All the given task ids go into one IN criterion, so operations of several tasks come back
     * together in a single priority-sorted array.
     */
    public static JSONArray getOperationDetailsForMultipleTasks(ArrayList<Long> taskId) {
        // multiple task id
        Criteria taskVsOpnsCrit = new Criteria(Column.getColumn("O365MgmtTaskVsOperations", "TASK_ID"), taskId.toArray(), QueryConstants.IN);
        logger.log(Level.INFO, taskVsOpnsCrit.toString());
        return getOperationDetailsForTask(taskVsOpnsCrit);
    }

    /**
     * Returns one JSON object per operation row, sorted by OPERATION_PRIORITY ascending, or null
     * on any failure, so callers must check for null. The inner joins drop operations that have no
     * cmdlet mapping. An operation mapped to several cmdlets produces one entry per cmdlet.
     */
    public static JSONArray getOperationDetailsForTask(Criteria taskCrit) {
        JSONArray operationsForTask = new JSONArray();

        SelectQuery operationSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskVsOperations"));
        operationSelectQuery.setCriteria(taskCrit);
        SortColumn operationPrioritySortColumn = new SortColumn(Column.getColumn("O365MgmtTaskVsOperations", "OPERATION_PRIORITY"), true);
        operationSelectQuery.addSortColumn(operationPrioritySortColumn);
        operationSelectQuery.addJoin(new Join("O365MgmtTaskVsOperations", "O365MgmtOperations", new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN));
        operationSelectQuery.addJoin(new Join("O365MgmtOperations", "O365MgmtOperationsVsCmdlets", new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN));
        // A left join keeps operations that have no rule row. Their VALUE_RULE and
        // AVAILABILITY_RULE then read as null and are left out below.
        operationSelectQuery.addJoin(new Join("O365MgmtOperations", "O365MgmtOperationVsRules", new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.LEFT_JOIN));
        operationSelectQuery.addJoin(new Join("O365MgmtOperationsVsCmdlets", "O365Cmdlets", new String[]{"CMDLET_ID"}, new String[]{"CMDLET_ID"}, Join.INNER_JOIN));
        operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskVsOperations", "*"));
        operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOperations", "*"));
        operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationVsRules", "VALUE_RULE"));
        operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationVsRules", "AVAILABILITY_RULE"));
        operationSelectQuery.addSelectColumn(Column.getColumn("O365Cmdlets", "CMDLET"));
        operationSelectQuery.addSelectColumn(Column.getColumn("O365Cmdlets", "IS_DEFAULT_APPEND"));

        Connection connection = null;
        DataSet dataSet = null;

        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            logger.log(Level.INFO, relationalAPI.getSelectSQL(operationSelectQuery));
            dataSet = relationalAPI.executeQuery(operationSelectQuery, connection);

            while (dataSet.next()) {
                Long operationId = dataSet.getAsLong("OPERATION_ID");
                JSONObject currRow = new JSONObject();
                currRow.put("TASK_ID", dataSet.getAsLong("TASK_ID"));
                currRow.put("OPERATION_TITLE", dataSet.getAsString("OPERATION_TITLE"));
                currRow.put("TYPE", dataSet.getAsLong("TYPE"));
                currRow.put("OPERATION_ID", operationId);
                currRow.put("OPERATION_PRIORITY", dataSet.getAsLong("OPERATION_PRIORITY"));
                currRow.put("OPERATION_IMPLEMENTATION_CLASS", dataSet.getAsString("OPERATION_IMPLEMENTATION_CLASS"));
                currRow.put("IS_MANDATORY", dataSet.getAsBoolean("IS_MANDATORY"));
                currRow.put("CMDLET", dataSet.getAsString("CMDLET"));
                currRow.put("IS_DEFAULT_APPEND", dataSet.getAsBoolean("IS_DEFAULT_APPEND"));
                currRow.put("MODULE", dataSet.getAsString("MODULE"));
                // Rules are resolved to objects only when an id is present. A missing key later
                // makes getOperationObject's opt return null, which means no rule.
                if (dataSet.getAsLong("VALUE_RULE") != null) {
                    currRow.put("VALUE_RULE", RuleUtil.getRuleById(dataSet.getAsLong("VALUE_RULE")));
                }
                if (dataSet.getAsLong("AVAILABILITY_RULE") != null) {
                    currRow.put("AVAILABILITY_RULE", RuleUtil.getRuleById(dataSet.getAsLong("AVAILABILITY_RULE")));
                }
                // RULE_ID comes from one of the two all-column selections and becomes TASK_RULE.
                // getTaskObject evaluates that rule before it adds the operation.
                if (dataSet.getAsLong("RULE_ID") != null) {
                    currRow.put("TASK_RULE", RuleUtil.getRuleById(dataSet.getAsLong("RULE_ID")));
                }
                currRow.put("DELAY_OPERATION", dataSet.getAsBoolean("DELAY_OPERATION"));
                operationsForTask.put(currRow);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            // Returns null, not an empty array, so a query failure is distinct from a task that
            // has no operations.
            return null;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return operationsForTask;
    }

    /**
     * Scans the dependency columns in COLUMN_INDEX order and returns the COLUMN_ID of the first
     * one flagged as the identity attribute. When none is flagged, it throws
     * IllegalStateException. Database errors propagate unchanged.
     */
    public static Long getIdentityColumnForTask(Long taskId, Long reportId) throws JSONException, DataAccessException, QueryConstructionException, SQLException {
        JSONArray dependantColumns = getReportDependencyDetails(taskId, reportId, false);
        for (int dColItr=0 ; dColItr < dependantColumns.length() ; dColItr++) {
            JSONObject dCol = dependantColumns.getJSONObject(dColItr);
            if(dCol.getBoolean("IS_IDENTITY_ATTRIB")){
                return dCol.getLong("COLUMN_ID");
            }
        }
        throw new IllegalStateException("Identity column not found");
    }

    /**
     * Uses the default resource bundle to translate column display names.
     */
    public static JSONArray getReportDependencyDetails(Long taskId, Long reportId, boolean getOnlyRequiredAttribute) throws JSONException, DataAccessException, QueryConstructionException, SQLException {
        return getReportDependencyDetails(taskId, reportId, getOnlyRequiredAttribute, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Lists the report columns mapped to task attributes for one task and report, sorted by
     * COLUMN_INDEX ascending. REPORT_ID is filtered on both the mapping table and the column
     * table. Only the connection is handled here; query and JSON exceptions reach the caller after
     * the connection and dataset are closed.
     */
    public static JSONArray getReportDependencyDetails(Long taskId, Long reportId, boolean getOnlyRequiredAttribute, ADSResourceBundle rb)
            throws JSONException, DataAccessException, SQLException, QueryConstructionException {
        JSONArray obj = new JSONArray();

        Criteria dependencyCrit = new Criteria(Column.getColumn("O365ReportColVsAttribMapping", "TASK_ID"), taskId, QueryConstants.EQUAL).
                and(new Criteria(Column.getColumn("O365ReportColVsAttribMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL)).
                and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportColVsAttribMapping"));
        Join columnJoin = new Join("O365ReportColVsAttribMapping", "O365ReportColumnDetails",
                new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN);
        Join attributeJoin = new Join("O365ReportColVsAttribMapping", "O365AttributeDetails",
                new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN);

        selectQuery.addJoin(columnJoin);
        selectQuery.addJoin(attributeJoin);

        if (getOnlyRequiredAttribute) {
            // When only required attributes are wanted, IS_REQUIRED = true is added with AND to
            // the criteria built above.
            dependencyCrit = dependencyCrit.and(Column.getColumn("O365ReportColVsAttribMapping", "IS_REQUIRED"), Boolean.TRUE, QueryConstants.EQUAL);
        }

        selectQuery.addSortColumn(new SortColumn("O365ReportColumnDetails", "COLUMN_INDEX", true));
        selectQuery.setCriteria(dependencyCrit);
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColVsAttribMapping", "IS_IDENTITY_ATTRIB"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColVsAttribMapping", "IS_FOR_PREVIEW"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "IS_SEARCH_COLUMN"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "IS_MANDATORY"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "SORT_ENABLED"));
        selectQuery.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));

        Connection connection = null;
        DataSet dataSet = null;

        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                JSONObject col = new JSONObject();
                col.put("COLUMN_ID", dataSet.getAsLong("COLUMN_ID"));
                // COLUMN_NAME is the translated display name. PARAMETER_NAME is the attribute name
                // that the operation parameters use.
                col.put("COLUMN_NAME", rb.getString(dataSet.getAsString("COLUMN_DISPLAY_NAME")));
                col.put("PARAMETER_NAME", dataSet.getAsString("ATTRIB_NAME"));
                col.put("IS_SEARCH_COLUMN", dataSet.getAsBoolean("IS_SEARCH_COLUMN"));
                col.put("IS_MANDATORY", dataSet.getAsBoolean("IS_MANDATORY"));
                col.put("COLUMN_DATA_TYPE", dataSet.getAsLong("COLUMN_DATA_TYPE"));
                col.put("IS_VISIBLE", true);
                col.put("IS_HIDDEN", false);
                col.put("RESULT_COLUMN_NAME", dataSet.getAsString("RESULT_COLUMN_NAME"));
                col.put("RESULT_TABLE_NAME", dataSet.getAsString("RESULT_TABLE_NAME"));
                col.put("INDEX", dataSet.getAsLong("COLUMN_INDEX"));
                col.put("SORT_ENABLED", dataSet.getAsBoolean("SORT_ENABLED"));
                col.put("IS_FOR_PREVIEW", dataSet.getAsBoolean("IS_FOR_PREVIEW"));
                col.put("IS_IDENTITY_ATTRIB", dataSet.getAsBoolean("IS_IDENTITY_ATTRIB"));
                obj.put(col);
            }
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return obj;
    }

    /**
     * Collects the name of every input parameter of the given operations, in PRIORITY order, with
     * no extra filter. The list is complete at return because the observable runs the query on the
     * calling thread while subscribing.
     */
    public static ArrayList<String> getPermittedAttribsForUser(Long[] operationIds,Long userId){
        ArrayList<String> permittedAttribs = new ArrayList<String>();
        getInputAttributesObservable(operationIds, null)
                .subscribe(new Action1<DataSet>() {
                    @Override
                    public void call(DataSet inputArrtibsDataset) {
                        try{
                            // A row whose name cannot be read is logged and skipped; the remaining
                            // rows are still collected.
                            permittedAttribs.add( inputArrtibsDataset.getAsString("PARAMETER_NAME"));
                        }
                        catch (Exception e){
                            logger.log(Level.INFO,"TaskUtils->getPermittedAttribsForUser()",e);
                        }
                    }
                });
        return permittedAttribs;
    }

    /**
     * Maps PARAMETER_NAME to DATA_COLUMN_NAME, only for parameters that have a data column. It
     * returns null rather than an empty map when none match. If a parameter name appears in
     * several operations, the last row in PRIORITY order wins.
     */
    public static HashMap<String, String> getDataTableColNameMap(Object[] operationIds) {
        final HashMap<String, String> colNameMap = new HashMap<String, String>();
        // Comparing DATA_COLUMN_NAME against null with NOT_EQUAL keeps only parameters that have a
        // data column name.
        Criteria customCriteria = new Criteria(new Column("O365MgmtOperationsVsParams", "DATA_COLUMN_NAME"), null, QueryConstants.NOT_EQUAL);
        getInputAttributesObservable(operationIds, customCriteria)
                .subscribe(new Action1<DataSet>() {
                    @Override
                    public void call(DataSet dataSet) {
                        try {
                            colNameMap.put(dataSet.getAsString("PARAMETER_NAME"), dataSet.getAsString("DATA_COLUMN_NAME"));
                        } catch (Exception e) {
                            logger.log(Level.INFO,e.getMessage(), e);
                        }
                    }
                });
        return colNameMap.size() > 0 ? colNameMap : null;
    }

    /**
     * Returns the names of parameters flagged INCLUDE_SUMMARY_VIEW, in PRIORITY order. A name
     * shared by several operations appears once per operation.
     */
    public static List<String> getSummaryViewParams(Object[] operationIds) {
        final List<String> summaryViewAttribs = new ArrayList<String>();
        Criteria inputCriteria = new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "INCLUDE_SUMMARY_VIEW"), Boolean.TRUE, QueryConstants.EQUAL);
        getInputAttributesObservable(operationIds, inputCriteria).subscribe(new Action1<DataSet>() {
            @Override
            public void call(DataSet inputAttribsDataSet) {
                try {
                    summaryViewAttribs.add(inputAttribsDataSet.getAsString("PARAMETER_NAME"));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "TaskUtils --> getSummaryViewParams()");
                }
            }
        });
        return summaryViewAttribs;
    }

    /**
     * Returns the names of parameters flagged IS_FOR_OUTPUT across all the given operations as one
     * flat list. getOperationVsOutputParams keeps the same rows split by operation instead.
     */
    public static List<String> getOutputParams(Object[] operationIds) {
        final List<String> outputParams = new ArrayList<String>();
        Criteria inputCriteria = new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "IS_FOR_OUTPUT"), Boolean.TRUE, QueryConstants.EQUAL);
        getInputAttributesObservable(operationIds, inputCriteria).subscribe(new Action1<DataSet>() {
            @Override
            public void call(DataSet inputAttribsDataSet) {
                try {
                    outputParams.add(inputAttribsDataSet.getAsString("PARAMETER_NAME"));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "TaskUtils --> getSummaryViewParams()");
                }
            }
        });
        return outputParams;
    }

    /**
     * Groups output parameter names by OPERATION_ID. Operations without output parameters get no
     * key, so getOperationObject passes null as their output list.
     */
    public static HashMap<Long, List<String>> getOperationVsOutputParams(Object[] operationIds) {
        final HashMap<Long, List<String>> result = new HashMap<Long, List<String>>();
        Criteria inputCriteria = new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "IS_FOR_OUTPUT"), Boolean.TRUE, QueryConstants.EQUAL);
        getInputAttributesObservable(operationIds, inputCriteria).subscribe(new Action1<DataSet>() {
            @Override
            public void call(DataSet dataSet) {
                try {
                    Long opnId = dataSet.getAsLong("OPERATION_ID");
                    // Each new name goes after the ones already collected, so each list stays in
                    // PRIORITY order. Example: priorities 1, 2, 3 give [p1, p2, p3].
                    List<String> outputList = new ArrayList<String>();
                    if (result.containsKey(opnId)) {
                        outputList.addAll(result.get(opnId));
                    }
                    outputList.add(dataSet.getAsString("PARAMETER_NAME"));
                    result.put(opnId, outputList);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "TaskUtils.getOperationVsOutputParams()", e);
                }
            }
        });
        return result;
    }

    /**
     * Maps DATA_COLUMN_NAME to the untranslated PARAMETER_DISPLAY_NAME key. The LinkedHashMap
     * keeps the PRIORITY order of first insertion. Unlike getDataTableColNameMap, it returns an
     * empty map rather than null when nothing matches.
     */
    public static HashMap<String, String> getDataTableColDisplayNameMap(Object[] operationIds) {
        final HashMap<String, String> colNameMap = new LinkedHashMap<String, String>();
        Criteria customCriteria = new Criteria(new Column("O365MgmtOperationsVsParams", "DATA_COLUMN_NAME"), null, QueryConstants.NOT_EQUAL);
        getInputAttributesObservable(operationIds, customCriteria).subscribe(new Action1<DataSet>() {
            @Override
            public void call(DataSet dataSet) {
                try {
                    colNameMap.put(dataSet.getAsString("DATA_COLUMN_NAME"), dataSet.getAsString("PARAMETER_DISPLAY_NAME"));
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        });
        return colNameMap;
    }

    /**
     * Returns the stored input row as JSON through DBUtil.rowToJson, or throws a plain Exception
     * when no row has that id. getTaskObject and getIgnoredAttributes read its CSV_OPTIONS value.
     */
    public static JSONObject getTaskInputDetail(Long taskInputId) throws Exception {
        DataObject taskExecutionDetails = CommonUtil.getPersistence().get("O365MgmtInputDetails", new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
        if (taskExecutionDetails.isEmpty()) {
            throw new Exception("Task Execution details is Empty");
        }
        Row row = taskExecutionDetails.getRow("O365MgmtInputDetails");
        return DBUtil.rowToJson(row);
    }

    /**
     * Works the same way as getTaskInputDetail, but looks up the execution row by
     * TASK_EXECUTION_ID.
     */
    public static JSONObject getTaskExecutionDetail(Long taskExecutionId) throws Exception {
        DataObject taskExecutionDetails = CommonUtil.getPersistence().get("O365TaskExecutionDetails", new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
        if (taskExecutionDetails.isEmpty()) {
            throw new Exception("Task Execution details is Empty");
        }
        Row row = taskExecutionDetails.getRow("O365TaskExecutionDetails");
        return DBUtil.rowToJson(row);
    }

    /**
     * True for a null value or a string that is empty after trimming. A non-string value is never
     * treated as empty. Example: "  " gives true and a Long 0 gives false. A null dataSet or
     * column name throws NullPointerException.
     */
    public static boolean isNullOrEmpty(DataSet dataSet, String column) throws SQLException {
        Preconditions.checkNotNull(dataSet);
        Preconditions.checkNotNull(column);
        return dataSet.getValue(column) == null || (dataSet.getValue(column) instanceof String && ((String) dataSet.getValue(column)).trim().isEmpty());
    }

    /**
     * Creates a cold observable: each subscription runs the query again, on the subscribing
     * thread, and emits parameter rows joined with O365Parameters, sorted by PRIORITY ascending.
     * Every emission is the same DataSet cursor, moved forward one row, so subscribers must read
     * values inside the callback and must not keep the reference, since the cursor is closed
     * afterwards. The callers here pass only an onNext action, so in RxJava 1 an emitted error is
     * raised as OnErrorNotImplementedException.
     */
    public static Observable<DataSet> getInputAttributesObservable(final Object[] operationIds, final Criteria customCriteria) {
        return Observable.create(new Observable.OnSubscribe<DataSet>() {
            @Override
            public void call(Subscriber<? super DataSet> subscriber) {
                Criteria inputCriteria = new Criteria(new Column("O365MgmtOperationsVsParams", "OPERATION_ID"), operationIds, QueryConstants.IN);
                SelectQuery inputAttribsSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOperationsVsParams"));
                inputAttribsSelectQuery.addSelectColumn(Column.getColumn("O365Parameters", "*"));
                inputAttribsSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "*"));
                Join inputAttributeJoin = new Join("O365MgmtOperationsVsParams", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN);
                SortColumn sortColumn = new SortColumn(Column.getColumn("O365MgmtOperationsVsParams", "PRIORITY"), true);
                inputAttribsSelectQuery.addSortColumn(sortColumn);
                inputAttribsSelectQuery.addJoin(inputAttributeJoin);
                // The caller's extra filter is joined with AND, so it can only narrow the
                // operation-id match, never widen it.
                if (customCriteria != null) {
                    inputCriteria = inputCriteria.and(customCriteria);
                }
                inputAttribsSelectQuery.setCriteria(inputCriteria);
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                Connection connection = null;
                DataSet inputArrtibsDataset = null;
                try {
                    connection = relationalAPI.getConnection();
                    inputArrtibsDataset = relationalAPI.executeQuery(inputAttribsSelectQuery, connection);
                    while (inputArrtibsDataset.next()) {
                        subscriber.onNext(inputArrtibsDataset);
                    }
                } catch (Exception exception) {
                    subscriber.onError(exception);
                } finally {
                    // Closing happens only after every row has been emitted, so all subscriber
                    // work runs while the connection is still open.
                    DBUtil.safeClose(connection, inputArrtibsDataset);
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Deletes the execution row on a new thread and returns at once, so the row may still exist
     * when the caller continues. Any failure in the deletion is not reported back to the caller.
     */
    public static void deleteTaskExecutionDetails(final Long taskExeId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeleteQuery deleteCSVDetails = new DeleteQueryImpl("O365TaskExecutionDetails");
                Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExeId, QueryConstants.EQUAL);
                deleteCSVDetails.setCriteria(criteria);
                DBUtil.deleteRows(deleteCSVDetails);
            }
        }).start();
    }

    /**
     * Returns the TASK_ID of the first task with this exact name. When no task matches, or on any
     * other failure, it logs and returns null, so callers must check for null.
     */
    public static Long getTaskId(String taskName) {
        DataObject dataObj = null;
        Long taskId = null;
        try {
            dataObj = CommonUtil.getPersistence().get("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks", "TASK_NAME"), taskName, QueryConstants.EQUAL));
            Row taskRow = dataObj.getFirstRow("O365MgmtTasks");
            taskId = (Long) taskRow.get("TASK_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return taskId;
    }

    /**
     * Reads every operation and groups it by OPERATION_CATEGORY. CATEGORIES lists each distinct
     * category once, in the order first seen. OPERATIONS maps each category to a TASKS array of id
     * and title pairs. Category names are used untranslated for both display fields. On failure
     * the object may lack both keys.
     */
    public static JSONObject getOperationsAndCategories() {

        JSONObject operationsAndCategories = new JSONObject();
        JSONObject operations = new JSONObject();
        JSONArray categories = new JSONArray();

        try {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject tasksDO = persistence.get("O365MgmtOperations", (Criteria) null);
            Iterator<Row> rows = tasksDO.getRows("O365MgmtOperations");
            List<String> categ = new ArrayList<>();

            while (rows.hasNext()) {
                Row r = rows.next();
                JSONObject category = new JSONObject();
                // The list check keeps categories unique. Example: operations in categories A, B,
                // A give CATEGORIES [A, B], while both A operations land in the same bucket.
                if (!categ.contains(r.get("OPERATION_CATEGORY"))) {
                    category.put("SERVER_VALUE", r.get("OPERATION_CATEGORY"));
                    category.put("CLIENT_VALUE", r.get("OPERATION_CATEGORY"));
                    categories.put(category);
                    categ.add((String) r.get("OPERATION_CATEGORY"));
                }
                JSONObject operation = new JSONObject();
                operation.put("SERVER_VALUE", r.get("OPERATION_ID"));
                operation.put("CLIENT_VALUE", r.get("OPERATION_TITLE"));
                // Each bucket is created on first sight of its category. The following lines then
                // append to it and set its fields again on every row.
                if (!operations.has((String) r.get("OPERATION_CATEGORY"))) {
                    operations.put((String) r.get("OPERATION_CATEGORY"), new JSONObject().put("TASKS", new JSONArray()));
                }
                (operations.getJSONObject((String) r.get("OPERATION_CATEGORY"))).getJSONArray("TASKS").put(operation);
                (operations.getJSONObject((String) r.get("OPERATION_CATEGORY"))).put("OPERATION_CATEGORY", r.get("OPERATION_CATEGORY"));
                (operations.getJSONObject((String) r.get("OPERATION_CATEGORY"))).put("OPERATION_CATEGORY_DISPLAY_NAME", r.get("OPERATION_CATEGORY"));
            }
            operationsAndCategories.put("CATEGORIES", categories);
            operationsAndCategories.put("OPERATIONS", operations);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return operationsAndCategories;
    }

    /**
     * Lists the UI_TYPE 0 tasks that have no FOR_RTM value, leaving out
     * GRP_BASED_LICENSE_MODIFICATION. When addAll is false, only ids in delegatedTasks are kept.
     * The result has three parts: CATEGORIES, with each object type once and its translated name;
     * TASKS, grouped by object type; and ALL_TASKS, one flat list. Failures are logged and return
     * whatever keys were already set.
     */
    public static JSONObject getTasksAndCategories(Long accountId, Long userId, HashSet<Long> delegatedTasks, boolean addAll, ADSResourceBundle rb) {

        JSONObject tasksAndCategories = new JSONObject();
        JSONObject tasks = new JSONObject();
        JSONArray alltasks = new JSONArray();
        JSONArray categories = new JSONArray();

        try {
            List<String> tables = new ArrayList<>();
            tables.add("O365MgmtTasks");
            tables.add("O365MgmtTaskVsObjectType");
            Criteria criteria = new Criteria(Column.getColumn("O365MgmtTasks", "UI_TYPE"), 0, QueryConstants.EQUAL).
                    and(new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "FOR_RTM"), null, QueryConstants.EQUAL).
                            and(new Criteria(Column.getColumn("O365MgmtTasks", "TASK_NAME"), "GRP_BASED_LICENSE_MODIFICATION", QueryConstants.NOT_EQUAL)));
            // Both tables are fetched in one call, so the object-type rows for each task can be
            // found in memory below without another query.
            DataObject tasksDO = CommonUtil.getPersistenceLite().get(tables, criteria);
            Iterator<Row> rows = tasksDO.getRows("O365MgmtTasks");
            List<String> categ = new ArrayList<>();
            while (rows.hasNext()) {
                Row r = rows.next();
                // delegatedTasks is read only when addAll is false, so callers passing addAll true
                // may pass null.
                if (!addAll && !delegatedTasks.contains(r.get("TASK_ID"))) {
                    continue;
                }
                JSONObject category = new JSONObject();
                if (!categ.contains(r.get("OBJECT_TYPE"))) {
                    category.put("SERVER_VALUE", r.get("OBJECT_TYPE"));
                    category.put("CLIENT_VALUE", rb.getString((String) r.get("OBJECT_TYPE_DISPLAY_NAME")));
                    categories.put(category);
                    categ.add((String) r.get("OBJECT_TYPE"));
                }
                JSONObject task = new JSONObject();
                task.put("IS_TEMPLATE_TASK",r.get("IS_TEMPLATE_TASK"));
                task.put("SERVER_VALUE", r.get("TASK_ID"));
                task.put("CLIENT_VALUE", rb.getString((String) r.get("TASK_TITLE")));

                // adding object types
                Iterator<Row> typeRows = tasksDO.getRows("O365MgmtTaskVsObjectType", new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "TASK_ID"), r.get("TASK_ID"), QueryConstants.EQUAL));
                // TYPES holds each task's object types, using OBJECT_TYPE_DETAILS when that column
                // is set and OBJECT_TYPE otherwise.
                JSONArray types = new JSONArray();
                while (typeRows.hasNext()) {
                    Row tRow = typeRows.next();
                    if (tRow.get("OBJECT_TYPE_DETAILS") != null) {
                        types.put(tRow.get("OBJECT_TYPE_DETAILS"));
                    } else {
                        types.put(tRow.get("OBJECT_TYPE"));
                    }
                }
                task.put("TYPES", types);
                task.put("TASK_TYPE", r.get("TASK_TYPE"));
                task.put("OBJECT_TYPE", r.get("OBJECT_TYPE"));
                alltasks.put(task);
                // Buckets are keyed by the raw OBJECT_TYPE. Their display name is translated again
                // on every row that has that type.
                if (!tasks.has((String) r.get("OBJECT_TYPE"))) {
                    tasks.put((String) r.get("OBJECT_TYPE"), new JSONObject().put("TASKS", new JSONArray()));
                }
                (tasks.getJSONObject((String) r.get("OBJECT_TYPE"))).getJSONArray("TASKS").put(task);
                (tasks.getJSONObject((String) r.get("OBJECT_TYPE"))).put("OBJECT_TYPE", r.get("OBJECT_TYPE"));
                (tasks.getJSONObject((String) r.get("OBJECT_TYPE"))).put("OBJECT_TYPE_DISPLAY_NAME", rb.getString((String) r.get("OBJECT_TYPE_DISPLAY_NAME")));
            }
            tasksAndCategories.put("CATEGORIES", categories);
            tasksAndCategories.put("TASKS", tasks);
            tasksAndCategories.put("ALL_TASKS", alltasks);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return tasksAndCategories;
    }

    /**
     * Builds one Parameter per input-parameter row of the given operations, grouped by
     * OPERATION_ID and kept in PRIORITY order. The values come from the UI inputs, from the CSV
     * options (which mark parameters as nullable or ignored), and from the column defaults. A row
     * that fails while being built is logged and left out of its operation's list.
     */
    public static HashMap<Long, List<Parameter>> getOperationVsParameterList(Object[] operationIds, final UIInputHandler uiInputHandler, boolean uiControlDuringExecution, Object csvOptions) throws JSONException {

        final HashMap<Long, List<Parameter>> result = new HashMap<>();
        final Set<String> nullables = new HashSet<>();
        final Set<String> ignored = new HashSet<>();
        // A raw cast: getUIInputs must return a TreeMap, or a ClassCastException is thrown here
        // before any query runs.
        Map<String, String> paramVsValue = (TreeMap) uiInputHandler.getUIInputs();
        final HashSet<String> readOnlyParams = uiInputHandler.getReadOnlyParams();
        // Must run before subscribing, because the callback reads nullables and ignored. It also
        // puts "appendcsvvalues" into the map returned by getUIInputs.
        setCSVOptions(csvOptions, nullables, ignored, paramVsValue);

        getInputAttributesObservable(operationIds, null)
                .subscribe(new Action1<DataSet>() {
                    @Override
                    public void call(DataSet inputAttribsDataSet) {
                        try {
                            List<Parameter> parameterList = new ArrayList<Parameter>();
                            Long operationId = inputAttribsDataSet.getAsLong("OPERATION_ID");
                            String paramName = inputAttribsDataSet.getAsString("PARAMETER_NAME");
                            Parameter parameter = new Parameter();
                            parameter.setNameWithCase(inputAttribsDataSet.getAsString("PARAMETER_NAME"));
                            // Nullable needs the IS_NULLABLE_PARAMETER column to be true and
                            // either a CHECKED CSV attribute with CLEAR_IF_EMPTY set or a UI value
                            // of exactly "-". Example: flag true and value "-" gives nullable;
                            // flag false never does. A null flag fails on unboxing and the row is
                            // dropped.
                            parameter.setNullable(inputAttribsDataSet.getAsBoolean("IS_NULLABLE_PARAMETER") && (nullables.contains(paramName) || "-".equalsIgnoreCase(paramVsValue.get(paramName))));
                            parameter.setCloseWithQuotes(inputAttribsDataSet.getAsBoolean("CLOSE_WITH_QUOTES"));
                            parameter.setIdentity(inputAttribsDataSet.getAsBoolean("IS_IDENTITY_ATTRIB"));

                            // When the UI controls execution, a non-identity parameter is ignored
                            // if it has no UI value or the value is "n_a", compared without case.
                            // Identity parameters, and every parameter otherwise, are ignored only
                            // when unchecked in the CSV options.
                            if (uiControlDuringExecution && !parameter.isIdentity()) {
                                parameter.setIgnored(paramVsValue.get(paramName) == null || paramVsValue.get(paramName).equalsIgnoreCase("n_a"));
                            } else {
                                parameter.setIgnored(ignored.contains(paramName));
                            }

                            parameter.setReadOnly(readOnlyParams.contains(paramName));
                            // A UI value, when present, overrides the DEFAULT_VALUE column.
                            parameter.setDefaultValue(paramVsValue != null && paramVsValue.get(paramName) != null ? paramVsValue.get(paramName) : inputAttribsDataSet.getAsString("DEFAULT_VALUE"));
                            parameter.setDataType(ColumnDataType.getColumnDataType(inputAttribsDataSet.getAsLong("DATA_TYPE")));
                            parameter.setMandatory(inputAttribsDataSet.getAsBoolean("IS_MANDATORY"));
                            parameter.setRuleId(inputAttribsDataSet.getAsLong("RULE_ID"));
                            // CMDLET_PARAM_NAME and REST_API_PARAM_NAME each fall back to
                            // PARAMETER_NAME when their column is null.
                            parameter.setCmdletParamName(inputAttribsDataSet.getAsString("CMDLET_PARAM_NAME") != null ? inputAttribsDataSet.getAsString("CMDLET_PARAM_NAME") : paramName);
                            parameter.setRestApiParamName(inputAttribsDataSet.getAsString("REST_API_PARAM_NAME") != null ? inputAttribsDataSet.getAsString("REST_API_PARAM_NAME") : paramName);
                            parameter.setName(paramName);
                            parameter.setIncludeInSummaryView(inputAttribsDataSet.getAsBoolean("INCLUDE_SUMMARY_VIEW"));
                            parameter.setMacroReplacementOnly(inputAttribsDataSet.getAsBoolean("MACRO_REPLACEMENT_ONLY"));
                            // Same copy-then-append step as getOperationVsOutputParams, so each
                            // operation's list stays in PRIORITY order.
                            if (result.containsKey(operationId)) {
                                parameterList.addAll(result.get(operationId));
                            }
                            parameterList.add(parameter);
                            result.put(operationId, parameterList);
                        } catch (Exception e) {
                            logger.log(Level.INFO, e.getMessage(), e);
                        }
                    }
                });
        return result;
    }

    /**
     * Returns the OPERATION_ID values as Longs in array order, for use as IN-criteria values.
     * Every entry must carry an OPERATION_ID, or getLong throws.
     */
    public static Object[] getOperationIds(JSONArray operationDetails) throws Exception {
        int length = operationDetails.length();
        Object[] operationIds = new Object[length];
        for (int i = 0; i < length; i++) {
            operationIds[i] = operationDetails.getJSONObject(i).getLong("OPERATION_ID");
        }
        return operationIds;
    }

    /**
     * For each rule attached to the template, returns the rule's JSON with its success and failure
     * action rows added when those exist. On failure it logs and returns the rules collected so
     * far.
     */
    public static JSONArray getTemplateRules(Long templateId) {
        JSONArray rules = new JSONArray();
        try {

            // Every action row is loaded once with no criteria and matched per rule in memory,
            // instead of querying twice per rule.
            DataObject ruleActionsDO = CommonUtil.getPersistence().get("O365MgmtTemplateRuleActions", (Criteria) null);
            DataObject rulesDO = CommonUtil.getPersistence().get("O365MgmtTemplateVsRules", new Criteria(Column.getColumn("O365MgmtTemplateVsRules", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            Iterator<Row> rows = rulesDO.getRows("O365MgmtTemplateVsRules");
            while (rows.hasNext()) {
                Row r = rows.next();
                JSONObject rule = RuleUtil.getRuleAsJSONObject((Long) r.get("RULE_ID"));
                Row successRow = ruleActionsDO.getRow("O365MgmtTemplateRuleActions", new Criteria(Column.getColumn("O365MgmtTemplateRuleActions", "ACTION_ID"), r.get("SUCCESS_ACTION"), QueryConstants.EQUAL));
                // An action id with no matching row leaves that key off the rule, without raising
                // an error.
                if (successRow != null) {
                    rule.put("SUCEESS_ACTION", DBUtil.rowToJson(successRow));
                }
                Row failureRow = ruleActionsDO.getRow("O365MgmtTemplateRuleActions", new Criteria(Column.getColumn("O365MgmtTemplateRuleActions", "ACTION_ID"), r.get("FAILURE_ACTION"), QueryConstants.EQUAL));
                if (failureRow != null) {
                    rule.put("FAILURE_ACTION", DBUtil.rowToJson(failureRow));
                }
                rules.put(rule);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception: ", e);
        }
        return rules;
    }

    /**
     * Maps each parameter name to its feasible values from ADSTemplateCompDefaultValues. Keys and
     * values compare without case, so "Yes" and "yes" collapse into one entry. Because the filter
     * is on OPERATION_ID of the last joined table, only values whose parameter belongs to one of
     * the given operations remain, despite the left joins.
     */
    public static TreeMultimap<String, String> getAttribVsFeasibleValues(Object[] operationIds) {
        TreeMultimap<String, String> attributeVsFeasibleValues = TreeMultimap.create(String.CASE_INSENSITIVE_ORDER, String.CASE_INSENSITIVE_ORDER);
        Connection connection = null;
        DataSet dataSet = null;
        List<String> tables = new ArrayList<>();
        tables.add("O365Parameters");
        tables.add("O365MgmtOperationsVsParams");
        try {
            Criteria crit = new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "OPERATION_ID"), operationIds, QueryConstants.IN);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTemplateCompDefaultValues"));
            selectQuery.addJoin(new Join("ADSTemplateCompDefaultValues", "O365Parameters", new String[]{"PARAM_NAME"}, new String[]{"PARAMETER_NAME"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("O365Parameters", "O365MgmtOperationsVsParams", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.LEFT_JOIN));
            selectQuery.setCriteria(crit);
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "DATA_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("ADSTemplateCompDefaultValues", "*"));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                // A null SERVER_VALUE or DATA_TYPE throws here. The catch below then ends the
                // loop, so only the values collected before that row are returned.
                attributeVsFeasibleValues.put(dataSet.getAsString("PARAM_NAME"), getProcessedValue(dataSet.getAsString("SERVER_VALUE").toLowerCase(), ColumnDataType.getColumnDataType(dataSet.getAsLong("DATA_TYPE").intValue())));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return attributeVsFeasibleValues;
    }

    /**
     * Boolean values lose every "$" before lowercasing; other types are only lowercased. Example:
     * "$True" with BOOLEAN gives "true", and with any other type gives "$true". value must not be
     * null.
     */
    public static String getProcessedValue(String value, ColumnDataType type) {
        if (type == ColumnDataType.BOOLEAN) {
            value = value.replace("$", "");
        }
        return value.toLowerCase();
    }

    /**
     * Returns CSVConfig for the specified task
     */
    public static JSONObject getDefaultCSVConfig(Long taskId) throws DataAccessException, JSONException {

        JSONObject result = null;
        List<String> tables = new ArrayList<>();
        tables.add("O365MgmtTaskVsDataSourceConfig");
        tables.add("O365DataSourceConfig");
        tables.add("O365FileDataSource");
        Criteria c = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), taskId, QueryConstants.EQUAL);
        // Restricts to configs whose data source type is CSV, so a task without a CSV
        // configuration returns null.
        c = c.and(new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_TYPE"), Integer.valueOf(DataSourceConstants.DataSourceType.CSV.getDataSourceType()), QueryConstants.EQUAL));
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, c);
        // Only the first file-data-source row is returned. A task with several CSV configurations
        // gets just that one.
        if (!dObj.isEmpty()) {
            Row r = dObj.getFirstRow("O365FileDataSource");
            return DBUtil.rowToJson(r);
        }
        return result;
    }

    /**
     * combining CSV headers from all tasks
     */
    public static JSONObject getDefaultCSVConfig(ArrayList tasks) throws DataAccessException, JSONException {
        JSONObject cofig = new JSONObject();
        List<String> tables = new ArrayList<>();
        tables.add("O365MgmtTaskVsDataSourceConfig");
        tables.add("O365DataSourceConfig");
        tables.add("O365FileDataSource");
        // Collects CSV file configs for all the listed tasks at once with an IN criterion,
        // restricted to the CSV type in the next line.
        Criteria c = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), tasks.toArray(), QueryConstants.IN);
        c = c.and(new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_TYPE"), Integer.valueOf(DataSourceConstants.DataSourceType.CSV.getDataSourceType()), QueryConstants.EQUAL));
        DataObject dObj = CommonUtil.getPersistenceLite().get(tables, c);
        List<String> optionals = new ArrayList<>();
        List<String> mandatory = new ArrayList<>();
        String mandatoryVal = null, optionalsVal = null;
        // The headers of every row are split on commas only and appended as they are, keeping
        // duplicates and spaces. Example: "a,b" and "b,c" merge to "a,b,b,c".
        if (!dObj.isEmpty()) {
            Iterator<Row> rows = dObj.getRows("O365FileDataSource");
            while (rows.hasNext()) {
                Row row = rows.next();
                if (row.get("MANDATORY_HEADERS") != null) {
                    String m = (String) row.get("MANDATORY_HEADERS");
                    String[] values = m.split(",");
                    mandatory.addAll(Arrays.asList(values));
                }
                if (row.get("OPTIONAL_HEADERS") != null) {
                    String m = (String) row.get("OPTIONAL_HEADERS");
                    String[] values = m.split(",");
                    optionals.addAll(Arrays.asList(values));
                }
            }
        }
        if (optionals.size() > 0) {
            Iterator<String> it = optionals.iterator();
            // The size check above keeps the do-while from calling next on an empty iterator; the
            // loop re-joins the pieces with commas.
            do {
                optionalsVal = optionalsVal == null ? it.next() : optionalsVal + "," + it.next();
            } while (it.hasNext());
        }

        if (mandatory.size() > 0) {
            Iterator<String> it = mandatory.iterator();
            do {
                mandatoryVal = mandatoryVal == null ? it.next() : mandatoryVal + "," + it.next();
            } while (it.hasNext());
        }
        for (String optional : optionals) {
        }
        // When no headers were found the value is null, and org.json's put with a null value
        // leaves the key out of the object.
        cofig.put("OPTIONAL_HEADERS", optionalsVal);
        cofig.put("MANDATORY_HEADERS", mandatoryVal);
        return cofig;
    }

    /**
     * Maps PARAMETER_NAME to DATA_COLUMN_NAME for every parameter of the category's operations and
     * of the given ids. Names compare without case, and a later row with the same name replaces an
     * earlier one. Unlike the single-argument form, parameters without a data column are included
     * with a null value. taskCategory must not be null; it is dereferenced before the try. Returns
     * null when empty.
     */
    public static Map<String, String> getDataTableColNameMap(Object[] operationIds, String taskCategory) throws Exception {


        final Map<String, String> colNameMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        DataSet ds = null;
        Connection con = null;

        //SHARED_MAILBOX uses the parameters of the MAILBOX category.
        if (taskCategory.equals("SHARED_MAILBOX")) {
            taskCategory = "MAILBOX";
        }

        try {
            // OR widens the match: operations in the category are included even when their ids are
            // not among those given.
            Criteria criteria = new Criteria(Column.getColumn("O365MgmtOperations", "OPERATION_CATEGORY"), taskCategory, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("O365MgmtOperations", "OPERATION_ID"), operationIds, QueryConstants.IN));
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MgmtOperations"));
            sq.addJoin(new Join(Table.getTable("O365MgmtOperations"), Table.getTable("O365MgmtOperationsVsParams"), new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"), new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "DATA_COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
            sq.setCriteria(criteria);
            con = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, con);
            while (ds.next()) {
                colNameMap.put(ds.getAsString("PARAMETER_NAME"), ds.getAsString("DATA_COLUMN_NAME"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "getColVsParamName()", e);
        } finally {
            DBUtil.safeClose(con, ds);

        }

        return colNameMap.size() > 0 ? colNameMap : null;
    }

    /**
     * Maps DATA_COLUMN_NAME to the untranslated PARAMETER_DISPLAY_NAME for the category's
     * operations and the given ids. Returns null when nothing matches, and taskCategory must be
     * non-null.
     */
    public static HashMap<String, String> getDataTableColDisplayNameMap(Object[] operationIds, String taskCategory) {


        final HashMap<String, String> colNameMap = new HashMap<String, String>();
        DataSet ds = null;
        Connection con = null;

        //SHARED_MAILBOX uses the parameters of the MAILBOX category.
        if (taskCategory.equals("SHARED_MAILBOX")) {
            taskCategory = "MAILBOX";
        }

        try {
            Criteria criteria = new Criteria(Column.getColumn("O365MgmtOperations", "OPERATION_CATEGORY"), taskCategory, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("O365MgmtOperations", "OPERATION_ID"), operationIds, QueryConstants.IN));
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MgmtOperations"));
            sq.addJoin(new Join(Table.getTable("O365MgmtOperations"), Table.getTable("O365MgmtOperationsVsParams"), new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"), new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "DATA_COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_DISPLAY_NAME"));
            sq.setCriteria(criteria);
            con = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, con);
            while (ds.next()) {
                colNameMap.put(ds.getAsString("DATA_COLUMN_NAME"), ds.getAsString("PARAMETER_DISPLAY_NAME"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "getColVsParamName()", e);
        } finally {
            DBUtil.safeClose(con, ds);

        }

        return colNameMap.size() > 0 ? colNameMap : null;
    }

    /**
     * Builds default CSV options for a task, in the shape that setCSVOptions reads. The attributes
     * are the task's nullable parameters that also appear in inputHeaders, each CHECKED with a
     * translated display name. APPEND_VALUES is true and CLEAR_IF_EMPTY is false. Returns null
     * when no header matches.
     */
    public static JSONObject getCSVOptions(Long taskId, Long userId, HashSet<String> inputHeaders) throws Exception {
        JSONObject result;
        JSONArray csvNullableParameter = new JSONArray();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        SelectQuery sQ = new SelectQueryImpl(Table.getTable("O365MgmtTaskVsOperations"));
        sQ.addJoin(new Join(Table.getTable("O365MgmtTaskVsOperations"), Table.getTable("O365MgmtOperationsVsParams"), new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN));
        sQ.addJoin(new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"), new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN));
        sQ.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskVsOperations", "TASK_ID"), taskId, QueryConstants.EQUAL).and((new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "IS_NULLABLE_PARAMETER"), Boolean.TRUE, QueryConstants.EQUAL))));
        // Ascending OPERATION_PARAM_ID order fixes the order of CSV_ATTRIBUTES.
        sQ.addSortColumn(new SortColumn("O365MgmtOperationsVsParams", "OPERATION_PARAM_ID", true));
        sQ.addSelectColumn(Column.getColumn("O365Parameters", "*"));
        DataObject dataObject = CommonUtil.getPersistenceLite().get(sQ);
        Iterator<Row> rows = dataObject.getRows("O365Parameters");
        while (rows.hasNext()) {
            Row row = rows.next();
            // Header names must match PARAMETER_NAME exactly, including case, because the lookup
            // is a plain HashSet.
            if (!inputHeaders.contains((String) row.get("PARAMETER_NAME"))) {
                continue;
            }
            JSONObject nullableParamter = new JSONObject();
            nullableParamter.put("PARAMETER_NAME", row.get("PARAMETER_NAME"));
            nullableParamter.put("PARAMETER_DISPLAY_NAME", rb.getString((String) row.get("PARAMETER_DISPLAY_NAME")));
            nullableParamter.put("CHECKED", true);
            csvNullableParameter.put(nullableParamter);
        }
        if (csvNullableParameter.length() > 0) {
            result = new JSONObject();
            result.put("APPEND_VALUES", true);
            result.put("CLEAR_IF_EMPTY", false);
            result.put("CSV_ATTRIBUTES", csvNullableParameter);
        } else {
            return null;
        }
        return result;
    }

    /**
     * Turns stored CSV options into the sets that getOperationVsParameterList reads; a null option
     * changes nothing. Checked attributes become nullable only when CLEAR_IF_EMPTY is set, and
     * unchecked ones are always ignored. Example: CLEAR_IF_EMPTY false, X checked and Y unchecked
     * gives nullables {} and ignored {Y}.
     */
    public static void setCSVOptions(Object csvOption, Set<String> nullableAttributes, Set<String> ignoredAttributes, Map<String, String> uiInputs) throws JSONException {
        if (csvOption != null) {
            JSONObject csvOptions = new JSONObject(csvOption.toString());
            boolean clearIfEmpty = csvOptions.getBoolean("CLEAR_IF_EMPTY");
            // APPEND_VALUES is copied into the caller's input map under the lowercase key
            // "appendcsvvalues", so later code reads it like any other UI input.
            uiInputs.put("appendcsvvalues", csvOptions.getString("APPEND_VALUES"));
            JSONArray attributes = csvOptions.getJSONArray("CSV_ATTRIBUTES");
            for (int i = 0; i < attributes.length(); i++) {
                JSONObject attribute = attributes.getJSONObject(i);
                if (attribute.getBoolean("CHECKED")) {
                    if (clearIfEmpty) {
                        nullableAttributes.add(attribute.getString("PARAMETER_NAME"));
                    }
                } else {
                    ignoredAttributes.add(attribute.getString("PARAMETER_NAME"));
                }
            }
        }
    }

    /**
     * Maps module names to the distinct session types needed; duplicates collapse, and the array
     * order is not fixed. A name containing MSOL or AZURE maps to that type only when the module
     * is installed. Otherwise the trimmed name must exactly match a SessionType constant, or
     * valueOf throws IllegalArgumentException.
     */
    public static SessionType[] getRequiredSessions(List<String> requiredModules) throws Exception {
        HashSet<SessionType> result = new HashSet<SessionType>();
        boolean hasMsolModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
        boolean hasAzureModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");

        for (String module : requiredModules) {
            if (module.contains("MSOL") && hasMsolModule) {
                result.add(SessionType.MSOL);
            } else if (module.contains("AZURE") && hasAzureModule) {
                result.add(SessionType.AZURE);
            } else {
                result.add(SessionType.valueOf(module.trim()));
            }
        }
        return result.toArray(new SessionType[0]);
    }

    /**
     * Returns the set of attributes left unchecked in the CSV options of the given task input.
     */
    public static Set<String> getIgnoredAttributes(Long taskInputId) {
        // Follows the same rule as the unchecked branch of setCSVOptions, whatever CLEAR_IF_EMPTY
        // says. A missing input row or bad JSON is logged and gives an empty or partial set.
        Set<String> ignoredAttributes = new HashSet<String>();
        try {
            JSONObject taskInputDetails = getTaskInputDetail(taskInputId);
            Object csvOptions = taskInputDetails.opt("CSV_OPTIONS");
            if (csvOptions != null) {
                JSONObject csvOptionsObj = new JSONObject(csvOptions.toString());
                JSONArray attributes = csvOptionsObj.getJSONArray("CSV_ATTRIBUTES");
                for (int i = 0; i < attributes.length(); i++) {
                    JSONObject attribute = attributes.getJSONObject(i);
                    if (!attribute.getBoolean("CHECKED")) {
                        ignoredAttributes.add(attribute.getString("PARAMETER_NAME"));
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "TaskUtils -> getIgnoredAttributes", e);
        }
        return ignoredAttributes;
    }

    /**
     * Maps each cmdlet parameter name to the set of identity PARAMETER_NAMEs that use it in the
     * given operations. Keys sort case-sensitively. Example: parameters p and q both sent as
     * cmdlet name c give c → {p, q}. Failures are logged and return what was collected.
     */
    public static SetMultimap<String, String> getParamsAliases(Object[] operationIds) {

        SetMultimap<String, String> paramVsAliases = MultimapBuilder.treeKeys().hashSetValues().build();
        DataSet ds = null;
        Connection con = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365MgmtOperations", "OPERATION_ID"), operationIds, QueryConstants.IN);
            criteria = criteria.and(Column.getColumn("O365MgmtOperationsVsParams", "IS_IDENTITY_ATTRIB"), Boolean.TRUE, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("O365MgmtOperationsVsParams", "CMDLET_PARAM_NAME"), null, QueryConstants.NOT_EQUAL);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MgmtOperations"));
            sq.addJoin(new Join(Table.getTable("O365MgmtOperations"), Table.getTable("O365MgmtOperationsVsParams"), new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"), new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "CMDLET_PARAM_NAME"));
            sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
            sq.setCriteria(criteria);
            con = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, con);
            while (ds.next()) {
                paramVsAliases.put(ds.getAsString("CMDLET_PARAM_NAME"), ds.getAsString("PARAMETER_NAME"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "paramVsAliases()", e);
        } finally {
            DBUtil.safeClose(con, ds);
        }
        return paramVsAliases;
    }

    /**
     * Same alias mapping, chosen by operation category instead of operation ids.
     */
    public static SetMultimap<String, String> getParamsAliases(String taskCategory) {

        SetMultimap<String, String> paramVsAliases = MultimapBuilder.treeKeys().hashSetValues().build();
        DataSet ds = null;
        Connection con = null;

        //SHARED_MAILBOX uses the aliases of the MAILBOX category.
        if (taskCategory.equals("SHARED_MAILBOX")) {
            taskCategory = "MAILBOX";
        }

        try {
            Criteria criteria = new Criteria(Column.getColumn("O365MgmtOperations", "OPERATION_CATEGORY"), taskCategory, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("O365MgmtOperationsVsParams", "IS_IDENTITY_ATTRIB"), Boolean.TRUE, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("O365MgmtOperationsVsParams", "CMDLET_PARAM_NAME"), null, QueryConstants.NOT_EQUAL);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MgmtOperations"));
            sq.addJoin(new Join(Table.getTable("O365MgmtOperations"), Table.getTable("O365MgmtOperationsVsParams"), new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"), new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "CMDLET_PARAM_NAME"));
            sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
            sq.setCriteria(criteria);
            con = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, con);
            while (ds.next()) {
                paramVsAliases.put(ds.getAsString("CMDLET_PARAM_NAME"), ds.getAsString("PARAMETER_NAME"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "paramVsAliases()", e);
        } finally {
            DBUtil.safeClose(con, ds);
        }
        return paramVsAliases;
    }

    /**
     * Expects a task JSON object as built by getTask, with TASK_ID, OBJECT_TYPE,
     * UI_CONTROL_DURING_EXECUTION and OPERATION_DETAILS. An optional TASK_INPUT_ID supplies stored
     * CSV options. Any failure is logged with its cause, and a new Exception carrying only the
     * message is thrown.
     */
    public static TaskInterface getTaskObject(JSONObject task, UIInputHandler uiInputs, SessionInfo sessionInfo) throws Exception {

        try {
            TaskInterface taskObject = new TaskImpl(task.getLong("TASK_ID"));
            Long taskInputId = task.has("TASK_INPUT_ID") ? task.getLong("TASK_INPUT_ID") : null;
            String objectType = task.getString("OBJECT_TYPE");

            JSONArray operations = task.getJSONArray("OPERATION_DETAILS");
            Object[] operationIds = getOperationIds(operations);
            HashMap<Long, List<Parameter>> operationVsParamList = getOperationVsParameterList(operationIds, uiInputs,
                        task.getBoolean("UI_CONTROL_DURING_EXECUTION"), taskInputId != null ? getTaskInputDetail(taskInputId).opt("CSV_OPTIONS") : null);
            HashMap<Long, List<String>> operationVsoutputParams = getOperationVsOutputParams(operationIds);

            for (int i = 0; i < operations.length(); i++) {
                JSONObject operationProps = operations.getJSONObject(i);
                // TASK_RULE holds the Rule object that getOperationDetailsForTask put there, so
                // the task must be that in-memory JSON. After a round trip through text the cast
                // would fail.
                Rule taskRule = (Rule) operationProps.opt("TASK_RULE");
                // Operations without a task rule are always added. Ruled ones are added only when
                // the rule validates against the current UI inputs, in OPERATION_DETAILS order.
                if (taskRule == null || taskRule.validate(uiInputs.getUIInputs(), null)) {
                    taskObject.addOperation(getOperationObject(operationProps, sessionInfo, operationVsParamList, operationVsoutputParams, objectType));
                }
            }
            return taskObject;
        } catch (Exception e) {
            String msg = "Error while initializing task object";
            logger.log(Level.SEVERE, msg, e);
            throw new Exception(msg);
        }
    }

    /**
     * Chooses the operation class by MODULE. A named OPERATION_IMPLEMENTATION_CLASS is built
     * through its (Long, String, SessionInfo) constructor; otherwise the module's default cmdlet
     * class is used. The object then receives its title, flags, parameters, outputs and rules from
     * operationProps and the two maps. Failures are logged and rethrown as a new Exception with
     * only the message.
     */
    public static OperationInterface getOperationObject(JSONObject operationProps, SessionInfo sessionInfo, HashMap<Long, List<Parameter>> operationVsParamList, HashMap<Long, List<String>> operationVsoutputParams, String objectType) throws Exception {

        OperationInterface operationObject = null;

        try {
            String cmdlet = operationProps.getString("CMDLET");
            Long operationId = operationProps.getLong("OPERATION_ID");
            // For shared-mailbox tasks, every operation except CREATE gets a PowerShell guard
            // placed before the cmdlet. The guard fetches the mailbox by %identity% and stops with
            // an ObjectNotFound error unless its RecipientTypeDetails is SharedMailbox.
            if (objectType.equalsIgnoreCase("SHARED_MAILBOX") && operationProps.getInt("TYPE") != OperationInterface.CREATE.longValue()) {
                cmdlet = new StringBuilder("$mailbox = Get-Mailbox -Identity %identity%;").append("if($mailbox -eq $null -or $mailbox.RecipientTypeDetails -ne 'SharedMailbox'){Write-Error \"user not found\" -ErrorId \"ObjectNotFound\"; break; };").append(cmdlet).toString();
            }

            // MODULE must name a SessionType constant. A value outside these three cases leaves
            // operationObject null, and the first setter below then fails inside the try.
            switch (O365SessionHandler.SessionType.valueOf(operationProps.getString("MODULE"))) {
                case EXCHANGE:
                    operationObject = operationProps.has("OPERATION_IMPLEMENTATION_CLASS") ? (OperationInterface) Class.forName(operationProps.getString("OPERATION_IMPLEMENTATION_CLASS")).getConstructor(Long.class, String.class, SessionInfo.class).newInstance(operationId, cmdlet, sessionInfo) : new ExchangeCmdletImpl(operationId, cmdlet, sessionInfo);
                    break;
                case MSOL:
                    operationObject = operationProps.has("OPERATION_IMPLEMENTATION_CLASS") ? (OperationInterface) Class.forName(operationProps.getString("OPERATION_IMPLEMENTATION_CLASS")).getConstructor(Long.class, String.class, SessionInfo.class).newInstance(operationId, cmdlet, sessionInfo) : new MsolCmdletImpl(operationId, cmdlet, sessionInfo);
                    break;
                case AZURE:
                    operationObject = operationProps.has("OPERATION_IMPLEMENTATION_CLASS") ? (OperationInterface) Class.forName(operationProps.getString("OPERATION_IMPLEMENTATION_CLASS")).getConstructor(Long.class, String.class, SessionInfo.class).newInstance(operationId, cmdlet, sessionInfo) : new AzureCmdletImpl(operationId, cmdlet, sessionInfo);
                    break;
            }

            operationObject.setOperationTitle(operationProps.getString("OPERATION_TITLE"));
            operationObject.setBreakOnFailure(operationProps.getBoolean("IS_MANDATORY"));
            // A cmdlet that is not default-append is treated as containing macros.
            operationObject.setContainsMacro(!operationProps.getBoolean("IS_DEFAULT_APPEND"));
            // Both lookups return null for an operation that had no parameter or output rows.
            operationObject.setParameterList(operationVsParamList.get(operationId));
            operationObject.setOutputParams(operationVsoutputParams.get(operationId));
            operationObject.setValueRule((Rule) operationProps.opt("VALUE_RULE"));
            operationObject.setAvailabilityRule((Rule) operationProps.opt("AVAILABILITY_RULE"));
            operationObject.setOperationType(operationProps.getLong("TYPE"));
            // optBoolean gives false when DELAY_OPERATION is absent.
            operationObject.setDelayOperation(operationProps.optBoolean("DELAY_OPERATION"));
            return operationObject;
        } catch (Exception e) {

            String msg = "Error while initializing operation object";
            logger.log(Level.SEVERE,msg, e);
            throw new Exception(msg);
        }
    }

    /**
     * Checks the CSV file's header names against each task's mandatory headers. Returns true as
     * soon as a task has no mandatory headers or all of them are present, otherwise false. An
     * empty list returns false.
     */
    public static boolean validateCSVHeadersForTask(ArrayList tasks, String file) throws Exception{
        // The reader is released in the finally block on every path: a return, a thrown exception
        // or the rethrow.
        CSVProcessor reader = null;
        try {
            reader = new CSVProcessor(file);
            Map headers = reader.getHeaderMap();
            boolean mandatoryMissing = false;
            boolean atleastOne = false;
            Iterator iterator = tasks.iterator();
            // The do-while condition is mandatoryMissing. The loop moves to the next task only
            // after a missing header, and any other way out of a pass ends the loop with true.
            label0:
            do {
                if (!iterator.hasNext()) {
                    return atleastOne;
                }
                Object task = iterator.next();
                mandatoryMissing = false;
                // Each element must be a Long task id, or the cast throws. A task without a CSV
                // config gets an empty object, which has no mandatory headers and so passes.
                JSONObject props = TaskUtils.getDefaultCSVConfig((Long) task);
                if (props == null) {
                    props = new JSONObject();
                }
                TaskUtils.logger.info(props.toString());
                // Headers are split on commas without trimming, so "x, y" requires a header named
                // " y" with its leading space.
                List<String> mandatoryHeaders = props.has("MANDATORY_HEADERS") ? Arrays.asList(props.getString("MANDATORY_HEADERS").split(",")) : null;
                List<String> optionalHeaders = props.has("OPTIONAL_HEADERS") ? Arrays.asList(props.getString("OPTIONAL_HEADERS").split(",")) : null;
                if (mandatoryHeaders != null) {
                    Iterator mandatoryIterator = mandatoryHeaders.iterator();
                    String mandatoryHeader;
                    do {
                        if (!mandatoryIterator.hasNext()) {
                            // Every mandatory header was found. The continue jumps to the loop
                            // test with mandatoryMissing false, which ends the loop and returns
                            // true.
                            continue label0;
                        }
                        mandatoryHeader = (String) mandatoryIterator.next();
                    } while (headers.containsKey(mandatoryHeader));
                    // A missing header moves the loop on to the next task; it is reset for each
                    // task.
                    mandatoryMissing = true;
                }
            } while (mandatoryMissing);

            // Reached when a task passes. Example: tasks [A, B], where A needs "x,y" and the file
            // has only x, so A fails on y; B has no CSV config, so B passes and the method returns
            // true.
            atleastOne = true;
            return atleastOne;
        } catch (Exception e) {
            throw e;
        } finally {
            if (reader != null) {
                reader.releaseResources();
            }
        }
    }
}
