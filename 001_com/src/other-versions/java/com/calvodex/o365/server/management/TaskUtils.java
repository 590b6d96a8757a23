/*
 * Reads management task metadata from the database and turns it into JSON objects or collections:
 * a task with localized text and license status, the first operation of a task with its required
 * modules, report column dependencies, and the input and output attributes of operations. Input
 * parameter rows all come through getInputAttributesObservable, which runs its query on each
 * subscribe and pushes rows to the subscriber on the calling thread. Callers fill local
 * collections from anonymous Action1 callbacks and read them right after subscribe returns.
 * getCmdletConstructorForUser combines cmdlet rows, input parameters and output attributes into
 * built CmdletHandler objects. Several readers catch and print exceptions and return partial,
 * empty or null results, while others let them propagate.
 */
package com.calvodex.o365.server.management;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.management.handler.CmdletHandler;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

/**
 * Holds static helpers only. Each method opens its own connection or goes through the persistence
 * layer, and closes what it opened before returning.
 */
public class TaskUtils implements DBConstants {

    public static Logger logger = Logger.getLogger("O365TaskLogger");

    /**
     * Resolves localized keys with the default resource bundle; see the overload below.
     */
    public static JSONObject getTask(Long taskId) {
        return getTask(taskId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Builds the JSON description of one task. Any exception is printed and swallowed, so the
     * caller gets whatever keys were put before the failure. An unknown task id yields an empty
     * object, because nothing is put when the query returns no row.
     */
    public static JSONObject getTask(Long taskId, ADSResourceBundle rb) {

        JSONObject result = new JSONObject();

        Criteria taskIdCriteria = new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), taskId, 0);

        Connection connection = null;
        DataSet dataSet = null;

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTasks"));
            // The task is joined to its dependant report row, so REPORT_ID and IS_FOR_TABLE can be
            // read from the same row as the task columns.
            Join dependantTableJoin = new Join("O365MgmtTasks", "O365MgmtTasksVsDependantReport",
                    new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 1);
            selectQuery.addJoin(dependantTableJoin);
            selectQuery.setCriteria(taskIdCriteria);
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtTasks", "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtTasksVsDependantReport", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365MgmtTasksVsDependantReport", "IS_FOR_TABLE"));
            connection = RelationalAPI.getInstance().getConnection();

            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            // Only the first row is read. If a task has more than one dependant report row, the
            // rest are ignored.
            if (dataSet.next()) {

                result.put("TASK_ID", dataSet.getAsLong("TASK_ID"));
                result.put("TASK_NAME", dataSet.getAsString("TASK_NAME"));
                result.put("HAS_CSV_INPUT", dataSet.getAsBoolean("HAS_CSV_INPUT"));
                result.put("CUSTOM_DESC", dataSet.getAsString("CUSTOM_DESC"));
                // These three columns hold resource keys, not text, and are translated through rb
                // before being returned.
                result.put("TASK_TITLE", rb.getString(dataSet.getAsString("TASK_TITLE")));
                result.put("TASK_DESC", rb.getString(dataSet.getAsString("TASK_DESC")));
                result.put("OBJECT_TYPE_DISPLAY_NAME",
                        rb.getString(dataSet.getAsString("OBJECT_TYPE_DISPLAY_NAME")));
                // putOpt skips null values, so HELP_DOC and EXAMPLE_CSV are simply absent from the
                // result when the column is null.
                result.putOpt("HELP_DOC", dataSet.getAsString("HELP_DOC"));
                result.putOpt("EXAMPLE_CSV", dataSet.getAsString("EXAMPLE_CSV"));

                // The identifier name is lowercased to match the lowercased attribute names
                // produced elsewhere in this class. A null value here throws, and because of the
                // catch below, the result keeps only the keys put before this line.
                result.put("OBJECT_IDENTIFIER_ATTRIB_NAME",
                        dataSet.getAsString("OBJECT_IDENTIFIER_ATTRIB_NAME").toLowerCase());
                // Runs a second query on its own connection while this dataset is still open. It
                // can return null, in which case put removes the key instead of adding it.
                result.put("OPERATION_DETAILS", getOperationDetailsForTask(taskId));
                result.putOpt("O365_SERVICE", dataSet.getAsString("O365_SERVICE"));
                result.put("HAS_INPUT_PREVIEW", dataSet.getAsBoolean("HAS_INPUT_PREVIEW"));

                // The getInstance calls discard their return value; the checks read static fields
                // of LicenseManager. The license message and product name are added only for a
                // non-product license that does not allow all services, and only when the
                // MANAGEMENT entry is missing or its set lacks this task's O365_SERVICE. For
                // example, a MANAGEMENT set that does not include the task's service adds lSTATUS
                // and PRODUCT_NAME.
                LicenseManager.getInstance();
                if (LicenseManager.nonProductLicense) {
                    LicenseManager.getInstance();
                    if (!LicenseManager.allowAllServices) {
                        HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
                        if (!moduleVsServices.containsKey("MANAGEMENT")
                                || !moduleVsServices.get("MANAGEMENT").contains(dataSet.getAsString("O365_SERVICE"))) {
                            LicenseManager.getInstance();
                            result.put("lSTATUS", rb.handleGetObject("o365.license.supported_product.not_supported",
                                    new String[] { LicenseManager.licenseName }));
                            LicenseManager.getInstance();
                            result.put("PRODUCT_NAME", LicenseManager.licenseName);
                        }
                    }
                }

                if (dataSet.getValue("OBJECT_TYPE") != null) {
                    result.putOpt("OBJECT_TYPE", dataSet.getAsString("OBJECT_TYPE"));
                }
                // When OBJECT_SELECT_BOX_LABEL is null, the key o365.mgmt.input.find_obj_to_modify
                // is used instead. The localized object type display name is passed as the single
                // format argument in both cases.
                result.put("OBJECT_SELECT_BOX_LABEL",
                        rb.handleGetObject(Optional.fromNullable(dataSet.getAsString("OBJECT_SELECT_BOX_LABEL"))
                                .or("o365.mgmt.input.find_obj_to_modify"),
                                new String[] { rb.getString(dataSet.getAsString("OBJECT_TYPE_DISPLAY_NAME")) }));

                // A report dependency is attached only when a dependant row was joined, its
                // REPORT_ID is positive, and it is marked IS_FOR_TABLE. Only the columns flagged
                // as required are fetched for it.
                if (dataSet.getAsLong("REPORT_ID") != null && dataSet.getAsLong("REPORT_ID") > 0
                        && dataSet.getAsBoolean("IS_FOR_TABLE")) {
                    result.put("REPORT_ID", dataSet.getAsLong("REPORT_ID"));

                    JSONObject dependency = new JSONObject();

                    dependency.put("REPORT_ID", dataSet.getAsLong("REPORT_ID"));
                    dependency.put("DEPENDENT_COLUMNS",
                            getReportDependencyDetails(taskId, dataSet.getAsLong("REPORT_ID"), true));

                    result.put("REPORT_DEPENDENCY", dependency);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // Runs on success and on failure, so the connection and dataset are released even when
            // the catch above swallowed an error.
            DBUtil.safeClose(connection, dataSet);
        }
        return result;
    }

    /**
     * Maps each PRIORITY to the MODULE names of the operation's cmdlets and checks that every
     * priority group has at least one usable module. A name containing EXCHANGE always counts.
     * MSOL counts only when the environment reports the MSOL module, and AZURE only when it
     * reports the AzureAD module. For example, with no MSOL module, a group [MSOL, AZURE] passes
     * if AzureAD is present, but a group [MSOL] fails with the o365.reports.no_module message.
     * Both the empty-mapping check and a failed group throw IllegalStateException.
     */
    public static Multimap<Integer, String> getRequiredModules(Long operationId) throws Exception {

        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();

        // Find out which modules this operation requires, grouped by priority
        SelectQuery cmdletSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOpsVsCmdlets"));
        cmdletSelectQuery
                .setCriteria(new Criteria(Column.getColumn("O365MgmtOpsVsCmdlets", "OPERATION_ID"), operationId, 0));
        cmdletSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOpsVsCmdlets","*"));

        DataObject dataObject = CommonUtil.getPersistence().get(cmdletSelectQuery);

        // An operation with no cmdlet rows fails here with IllegalStateException, the same
        // exception type as a missing module. getOperationDetailsForTask therefore reports both
        // cases the same way.
        Preconditions.checkState(!dataObject.isEmpty(), "No cmdlets are mapped to operation %s", operationId);

        ArrayListMultimap<Integer, String> multimap = ArrayListMultimap.create();

        Row cmdlet;
        for (Iterator rows = dataObject.getRows("O365MgmtOpsVsCmdlets"); rows.hasNext();) {
            cmdlet = (Row) rows.next();
            multimap.put((Integer) cmdlet.get("PRIORITY"), (String) cmdlet.get("MODULE"));
        }

        // optBoolean yields false when the key is absent, so an unknown environment treats both
        // modules as unavailable.
        boolean hasMsolModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
        boolean hasAzureADModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");
        String key = null;
        for (Integer priority : multimap.keySet()) {
            boolean hasModule = false;
            for (String module : multimap.get(priority)) {
                // Uses substring tests, so any module name containing EXCHANGE, MSOL or AZURE
                // matches. Once hasModule is true it stays true for the rest of the group.
                hasModule = hasModule || module.contains("EXCHANGE") || (module.contains("MSOL") && hasMsolModule) || (module.contains("AZURE") && hasAzureADModule);
            }
            if (!hasModule) {
                // This is exact list membership, not the substring test above. Only a group
                // holding a module named exactly MSOL selects the first key; every other failing
                // group gets the AzureAD message.
                if (multimap.get(priority).contains("MSOL")) {
                    key = "o365.reports.no_module";
                } else {
                    key = "o365.reports.no_azuread_module";
                }
                throw new IllegalStateException(resourceBundle.getString(key));
            }
        }
        return multimap;
    }

    /**
     * Returns the operation details of the first row in OPERATION_PRIORITY order, so only one
     * operation per task is described. Returns null when the task has no operation or when any
     * other error occurs, because the outer catch prints the error and falls through to the final
     * return.
     */
    public static JSONObject getOperationDetailsForTask(Long taskId) {

        SelectQuery operationSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTasksVsOperations"));
        operationSelectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTasksVsOperations", "TASK_ID"),
                taskId, 0));
        SortColumn operationPrioritySortColumn = new SortColumn(
                Column.getColumn("O365MgmtTasksVsOperations", "OPERATION_PRIORITY"), true);
        operationSelectQuery.addSortColumn(operationPrioritySortColumn);

        Join operationsJoin = new Join("O365MgmtTasksVsOperations", "O365MgmtOperations",
                new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, 2);
        operationSelectQuery.addJoin(operationsJoin);

        operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTasksVsOperations", "*"));
        operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOperations", "*"));

        Connection connection = null;
        DataSet dataSet = null;

        try {

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            dataSet = relationalAPI.executeQuery(operationSelectQuery, connection);

            if (dataSet.next()) {
                JSONObject currRow = new JSONObject();

                currRow.put("TASK_ID", dataSet.getAsLong("TASK_ID"));
                currRow.put("OPERATION_ID", dataSet.getAsLong("OPERATION_ID"));
                currRow.put("OPERATION_PRIORITY", dataSet.getAsLong("OPERATION_PRIORITY"));
                currRow.put("OPERATION_HANDLER", dataSet.getAsString("OPERATION_HANDLER"));
                currRow.put("DATA_TABLE_NAME", dataSet.getAsString("DATA_TABLE_NAME"));
                // A module problem does not fail the whole lookup. Its localized message is stored
                // under MODULE_DEPENDENCY and REQUIRED_MODULES is left out, so callers must check
                // which of the two keys is present.
                try {
                    currRow.put("REQUIRED_MODULES", getRequiredModules(dataSet.getAsLong("OPERATION_ID")));
                } catch (IllegalStateException e) {
                    currRow.put("MODULE_DEPENDENCY", e.getMessage());
                }

                return currRow;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            DBUtil.safeClose(connection, dataSet);
        }
        return null;
    }

	/**
	 * Scans all mapped columns, not only the required ones, in COLUMN_INDEX order and returns the
	 * first COLUMN_ID flagged as the identity attribute. Throws IllegalStateException when none is
	 * flagged, including when the task has no mapping for the report.
	 */
	public static Long getIdentityColumnForTask(Long taskId, Long reportId) throws JSONException, DataAccessException, QueryConstructionException, SQLException {

        JSONArray dependantColumns = getReportDependencyDetails(taskId, reportId, false);

        for (int dColItr = 0; dColItr < dependantColumns.length(); dColItr++) {
            JSONObject dCol = dependantColumns.getJSONObject(dColItr);
            if (dCol.getBoolean("IS_IDENTITY_ATTRIB")) {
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
     * Returns one JSON object per column mapped to an attribute for this task and report, sorted
     * by COLUMN_INDEX. There is no catch, so query and JSON errors reach the caller, and the
     * finally block still closes the connection.
     */
    public static JSONArray getReportDependencyDetails(Long taskId, Long reportId, boolean getOnlyRequiredAttribute, ADSResourceBundle rb) throws JSONException, DataAccessException, SQLException, QueryConstructionException {

        JSONArray obj = new JSONArray();

        // REPORT_ID is filtered on both tables because the column join matches on COLUMN_ID alone.
        // Filtering only the mapping table would not restrict which column details rows are joined
        // in.
        Criteria dependencyCrit = new Criteria(Column.getColumn("O365ReportColVsAttribMapping", "TASK_ID"), taskId, 0)
                .and(new Criteria(Column.getColumn("O365ReportColVsAttribMapping", "REPORT_ID"), reportId, 0))
                .and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0));

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportColVsAttribMapping"));

        Join columnJoin = new Join("O365ReportColVsAttribMapping", "O365ReportColumnDetails",
                new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 2);
        Join attributeJoin = new Join("O365ReportColVsAttribMapping", "O365AttributeDetails",
                new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2);

        selectQuery.addJoin(columnJoin);
        selectQuery.addJoin(attributeJoin);

        if (getOnlyRequiredAttribute) {
            // The combined criteria is assigned back so that the IS_REQUIRED filter becomes part
            // of the query set below.
            dependencyCrit = dependencyCrit.and(Column.getColumn("O365ReportColVsAttribMapping", "IS_REQUIRED"), true, 0);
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
                // COLUMN_DISPLAY_NAME holds a resource key and is translated here; ATTRIB_NAME is
                // lowercased so it matches the lowercased names used by the other readers.
                col.put("COLUMN_NAME", rb.getString(dataSet.getAsString("COLUMN_DISPLAY_NAME")));
                col.put("ATTRIB_NAME", dataSet.getAsString("ATTRIB_NAME").toLowerCase());
                col.put("IS_SEARCH_COLUMN", dataSet.getAsBoolean("IS_SEARCH_COLUMN"));
                col.put("IS_MANDATORY", dataSet.getAsBoolean("IS_MANDATORY"));
                col.put("COLUMN_DATA_TYPE", dataSet.getAsLong("COLUMN_DATA_TYPE"));
                // Visibility is fixed: every returned column is marked visible and not hidden,
                // whatever the selected IS_VISIBLE column holds.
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
     * Builds at most one CmdletHandler per cmdlet PRIORITY. Rows are sorted by PRIORITY, and a row
     * is used only when its MODULE has a session in sessionInfo. Each kept handler gets every
     * input parameter of the operation and every output attribute not marked IS_FROM_INPUT, then
     * is built. Errors are printed and rethrown.
     */
    public static List<CmdletHandler> getCmdletConstructorForUser(
            final Long operationId,
            final Long userId,
            final String objectType,
            final O365SessionHandler.SessionInfo sessionInfo,
            final JSONObject csvOptions
    ) throws Exception {

        final List<CmdletHandler> handlers = new ArrayList<CmdletHandler>();

        // Records the priorities already served. HashSet.add returns false for a repeat, which is
        // what skips later rows of the same priority.
        final Set<Long> addedGroups = new HashSet<Long>();

        final Table cmdletTable = new Table("O365MgmtOpsVsCmdlets");

        final SelectQuery cmdletSelectQuery = new SelectQueryImpl(cmdletTable);

        Criteria operationIdCriteria = new Criteria(new Column("O365MgmtOpsVsCmdlets", "OPERATION_ID"), operationId, 0);
        cmdletSelectQuery.setCriteria(operationIdCriteria);

        Join cmdletJoin = new Join("O365MgmtOpsVsCmdlets", "O365Cmdlets",
                new String[]{"CMDLET_ID"}, new String[]{"CMDLET_ID"}, 2);

        cmdletSelectQuery.addJoin(cmdletJoin);

        Join operationsJoin = new Join("O365MgmtOpsVsCmdlets", "O365MgmtOperations",
                new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, 1);

        cmdletSelectQuery.addJoin(operationsJoin);

        String[] cols = new String[]{
                "IS_DEFAULT_APPEND",
                "CMDLET"
        };

        cmdletSelectQuery.addSelectColumns(DBUtil.getSelectColumnList("O365Cmdlets", cols));

        cmdletSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOpsVsCmdlets", "MODULE"));
        cmdletSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOpsVsCmdlets", "PRIORITY"));
        cmdletSelectQuery.addSortColumn(new SortColumn("O365MgmtOpsVsCmdlets", "PRIORITY", true));

        RelationalAPI relationalAPI = null;

        Connection connection = null;
        DataSet cmdletDataset = null, outputArrtibsDataset = null;

        try {

            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            cmdletDataset = relationalAPI.executeQuery(cmdletSelectQuery, connection);

            while (cmdletDataset.next()) {

                // A handler is created for every row but kept only when the condition below
                // passes. Because hasSession is tested first, a priority is recorded only once a
                // row with a session is found. A row whose module has no session therefore leaves
                // its group open for a later row of the same priority.
                final CmdletHandler cmdletHandler = new CmdletHandler();
                cmdletHandler.cmdlet = cmdletDataset.getAsString("CMDLET");
                cmdletHandler.setCSVOptions(csvOptions);
                cmdletHandler.isDefaultAppend = cmdletDataset.getAsBoolean("IS_DEFAULT_APPEND");
                cmdletHandler.objectType = objectType;

                // Only one cmdlet per priority group, and only for modules with an open session
                if (sessionInfo.hasSession(O365SessionHandler.SessionType.valueOf(cmdletDataset.getAsString("MODULE")))
                        && addedGroups.add(cmdletDataset.getAsLong("PRIORITY"))) {

                    // valueOf throws IllegalArgumentException for a MODULE that is not a
                    // SessionType constant. That would already have happened in the condition
                    // above and ends the method through the rethrowing catch.
                    cmdletHandler.sessionType = O365SessionHandler.SessionType.valueOf(cmdletDataset.getAsString("MODULE"));

                    // subscribe runs synchronously, so all input attributes are added before the
                    // output query below. A failing row is printed and skips only that row's
                    // remaining settings. A failed query surfaces through subscribe instead.
                    getInputAttributesObservable(new Long[]{operationId}, null).subscribe(new Action1<DataSet>() {

                        @Override
                        public void call(DataSet inputArrtibsDataset) {

                            try {

                                String attribute = inputArrtibsDataset.getAsString("PARAMETER_NAME");

                                cmdletHandler.addInputAttribute(attribute);

                                // Identity takes precedence: an attribute flagged as identity is
                                // not also registered as mandatory, even when IS_MANDATORY is set.
                                if (inputArrtibsDataset.getAsBoolean("IS_IDENTITY_ATTRIB")) {
                                    cmdletHandler.addIdentityAttribute(attribute);
                                } else if (inputArrtibsDataset.getAsBoolean("IS_MANDATORY")) {
                                    cmdletHandler.addMandatoryAttribute(attribute);
                                }

                                // A whitespace-only DEFAULT_VALUE counts as empty and is not
                                // registered as a default.
                                if (!isNullOrEmpty(inputArrtibsDataset, "DEFAULT_VALUE")) {
                                    cmdletHandler.addDefaultValue(attribute, inputArrtibsDataset.getAsString("DEFAULT_VALUE"));
                                }

                                if (inputArrtibsDataset.getAsBoolean("CLOSE_WITH_QUOTES")) {
                                    cmdletHandler.closeAttributeWithQuote(attribute);
                                }

                                // ATTRIB_DATA_TYPE is used as an ordinal into ObjectType.values();
                                // for example, 0 selects the first constant. A value outside the
                                // range throws, and the catch above logs it so this attribute gets
                                // no data type.
                                cmdletHandler.setAttributeDataType(attribute, ObjectType.values()[inputArrtibsDataset.getAsLong("ATTRIB_DATA_TYPE").intValue()]);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    Criteria outputCriteria = new Criteria(new Column("O365MgmtOpsVsOutputAttribs", "OPERATION_ID"), operationId, 0);

                    SelectQuery outputAttribsSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOpsVsOutputAttribs"));
                    outputAttribsSelectQuery.addSelectColumn(new Column("O365AttributeDetails", "ATTRIB_NAME"));
                    outputAttribsSelectQuery.addSelectColumn(new Column("O365MgmtOpsVsOutputAttribs", "IS_FROM_INPUT"));

                    Join outputAttributeJoin = new Join("O365MgmtOpsVsOutputAttribs", "O365AttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2);
                    outputAttribsSelectQuery.addJoin(outputAttributeJoin);

                    outputAttribsSelectQuery.setCriteria(outputCriteria);
                    // This reuses the same variable on every matched cmdlet, so the dataset from
                    // the previous iteration is closed first; the last one is closed in finally.
                    if (outputArrtibsDataset != null) {
                        outputArrtibsDataset.close();
                    }
                    outputArrtibsDataset = relationalAPI.executeQuery(outputAttribsSelectQuery, connection);

                    while (outputArrtibsDataset.next()) {
                        // Attributes flagged IS_FROM_INPUT are skipped, so only values the cmdlet
                        // itself produces are registered as output.
                        if (!outputArrtibsDataset.getAsBoolean("IS_FROM_INPUT")) {
                            cmdletHandler.addOutputAttribute(outputArrtibsDataset.getAsString("ATTRIB_NAME"));
                        }
                    }

                    // The list holds the object returned by build(), not the builder-style handler
                    // that was filled above.
                    handlers.add(cmdletHandler.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closes the cmdlet dataset and the last output dataset; earlier output datasets were
            // closed inside the loop.
            DBUtil.safeClose(connection, cmdletDataset, outputArrtibsDataset);
        }
        return handlers;
    }

    /**
     * Lists the lowercased names of output attributes, skipping those marked IS_FROM_INPUT, for
     * all given operations. Names repeated across operations appear once per row. A null array
     * throws NullPointerException; any later error is printed and the names gathered so far are
     * returned.
     */
    public static List<String> getOutputAttributes(Long[] operationIds) {

        Preconditions.checkNotNull(operationIds);

        final List<String> outputAttributes = new ArrayList<String>();
        DataSet outputArrtibsDataset = null;
        Connection connection = null;

        try {
            // The whole id array is passed as the value, so one query covers every operation.
            Criteria outputCriteria = new Criteria(new Column("O365MgmtOpsVsOutputAttribs", "OPERATION_ID"), operationIds, 8);

            SelectQuery outputAttribsSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOpsVsOutputAttribs"));
            outputAttribsSelectQuery.addSelectColumn(new Column("O365AttributeDetails", "ATTRIB_NAME"));
            outputAttribsSelectQuery.addSelectColumn(new Column("O365MgmtOpsVsOutputAttribs", "IS_FROM_INPUT"));

            Join outputAttributeJoin = new Join("O365MgmtOpsVsOutputAttribs", "O365AttributeDetails",
                    new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2);
            outputAttribsSelectQuery.addJoin(outputAttributeJoin);

            outputAttribsSelectQuery.setCriteria(outputCriteria);

            connection = RelationalAPI.getInstance().getConnection();
            outputArrtibsDataset = RelationalAPI.getInstance().executeQuery(outputAttribsSelectQuery, connection);

            while (outputArrtibsDataset.next()) {
                if (!outputArrtibsDataset.getAsBoolean("IS_FROM_INPUT")) {
                    outputAttributes.add(outputArrtibsDataset.getAsString("ATTRIB_NAME").toLowerCase());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, outputArrtibsDataset);
        }
        return outputAttributes;
    }

    /**
     * Collects lowercased names of input parameters that are mandatory and have a null
     * DEFAULT_VALUE, split into identity and other mandatory lists. Identity attributes appear
     * only if they are also marked mandatory, because the criteria filters on IS_MANDATORY first.
     * Names come in PRIORITY order.
     */
    public static HashMap<String, ArrayList<String>> getRequiredAttributesForOperation(Long[] operationIds) {

        final ArrayList<String> mandatoryAttribs = new ArrayList<String>();
        final ArrayList<String> identityAttribs = new ArrayList<String>();

        Criteria inputCriteria = new Criteria(Column.getColumn("O365MgmtOpsVsInputParams", "IS_MANDATORY"), true, 0);
        inputCriteria = inputCriteria.and(Column.getColumn("O365MgmtOpsVsInputParams", "DEFAULT_VALUE"), null, 0);

        getInputAttributesObservable(operationIds, inputCriteria).subscribe(new Action1<DataSet>() {

            @Override
            public void call(DataSet inputAttribsDataSet) {
                try {
                    if (inputAttribsDataSet.getAsBoolean("IS_IDENTITY_ATTRIB")) {
                        identityAttribs.add(inputAttribsDataSet.getAsString("PARAMETER_NAME").toLowerCase());
                    } else {
                        mandatoryAttribs.add(inputAttribsDataSet.getAsString("PARAMETER_NAME").toLowerCase());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        HashMap<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();

        result.put("IDENTITY_ATTRIBS", identityAttribs);
        result.put("MANDATORY_ATTRIBS", mandatoryAttribs);

        return result;
    }

    /**
     * Returns the lowercased names of every input parameter of the given operations, in PRIORITY
     * order, with duplicates kept when operations share a parameter.
     */
    public static ArrayList<String> getPermittedAttribsForUser(Long[] operationIds, Long userId) {

        final ArrayList<String> permittedAttribs = new ArrayList<String>();

        getInputAttributesObservable(operationIds, null).subscribe(new Action1<DataSet>() {

            @Override
            public void call(DataSet inputArrtibsDataset) {
                try {
                    permittedAttribs.add(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return permittedAttribs;
    }

    /**
     * Uses the default resource bundle for the validation messages.
     */
    public static HashMap<String, HashMap> getAttribsDetailsForOperation(Long[] operationIds) throws Exception {

        return getAttribsDetailsForOperation(operationIds, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns four maps keyed by lowercased parameter name: data type, mandatory flag, message
     * when missing, and message when invalid. When several operations share a name, the later row
     * overwrites the earlier values. If the data type lookup throws for a row, none of that row's
     * maps are filled.
     */
    public static HashMap<String, HashMap> getAttribsDetailsForOperation(Long[] operationIds, ADSResourceBundle rb) throws Exception {

        final HashMap<String, ObjectType> attribDataTypeDetails = new HashMap<String, ObjectType>();
        final HashMap<String, Boolean> isMandatory = new HashMap<String, Boolean>();
        final HashMap<String, String> msgIfNull = new HashMap<String, String>();
        final HashMap<String, String> msgIfWrong = new HashMap<String, String>();

        // The bundle is copied to a final local so the anonymous callback below can capture it.
        final ADSResourceBundle adsrb = rb;

        getInputAttributesObservable(operationIds, null).subscribe(new Action1<DataSet>() {

            @Override
            public void call(DataSet inputArrtibsDataset) {
                try {
                    attribDataTypeDetails.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), ObjectType.values()[inputArrtibsDataset.getAsLong("ATTRIB_DATA_TYPE").intValue()]);
                    // Parameters that have a default value are left out of the IS_MANDATORY map,
                    // so a lookup for them returns null rather than true or false.
                    if (inputArrtibsDataset.getAsString("DEFAULT_VALUE") == null) {
                        isMandatory.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), inputArrtibsDataset.getAsBoolean("IS_MANDATORY"));
                    }
                    // MSG_IF_NULL and MSG_IF_WRONG hold resource keys and are translated before
                    // being stored.
                    msgIfNull.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), adsrb.getString(inputArrtibsDataset.getAsString("MSG_IF_NULL")));
                    msgIfWrong.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), adsrb.getString(inputArrtibsDataset.getAsString("MSG_IF_WRONG")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        HashMap<String, HashMap> result = new HashMap<String, HashMap>();

        result.put("ATTRIB_DATA_TYPE", attribDataTypeDetails);
        result.put("IS_MANDATORY", isMandatory);
        result.put("MSG_IF_NULL", msgIfNull);
        result.put("MSG_IF_WRONG", msgIfWrong);

        return result;
    }

    /**
     * Maps each lowercased parameter name of one operation to its DATA_COLUMN_NAME. Returns null,
     * not an empty map, when no parameter has a column, so callers must check for null.
     */
    public static HashMap<String, String> getDataTableColNameMap(long operationId) {

        final HashMap<String, String> colNameMap = new HashMap<String, String>();

        // Only parameters that are mapped to a data table column
        Criteria customCriteria = new Criteria(new Column("O365MgmtOpsVsInputParams", "DATA_COLUMN_NAME"), null, 1);

        getInputAttributesObservable(new Long[]{operationId}, customCriteria).subscribe(new Action1<DataSet>() {

            @Override
            public void call(DataSet dataSet) {
                try {
                    colNameMap.put(dataSet.getAsString("PARAMETER_NAME").toLowerCase(), dataSet.getAsString("DATA_COLUMN_NAME"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return colNameMap.size() > 0 ? colNameMap : null;
    }

    /**
     * Throws a checked Exception when no execution row exists. Otherwise the first
     * O365TaskExecutionDetails row is converted to JSON.
     */
    public static JSONObject getTaskExecutionDetail(Long taskExecutionId) throws Exception {

        DataObject taskExecutionDetails = CommonUtil.getPersistence().get("O365TaskExecutionDetails", new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, 0));
        if (taskExecutionDetails.isEmpty()) {
            throw new Exception("Task Execution details is Empty");
        }

        Row row = taskExecutionDetails.getRow("O365TaskExecutionDetails");

        return DBUtil.rowToJson(row);
    }

    /**
     * Maps DATA_COLUMN_NAME to the lowercased parameter display name, unlike
     * getDataTableColNameMap, which keys by parameter name. The LinkedHashMap keeps the PRIORITY
     * order of the query. An empty map is returned when nothing matches. A null display name
     * throws inside the callback and only that row is skipped.
     */
    public static HashMap<String, String> getDataTableColDisplayNameMap(Long[] operationIds) {

        final HashMap<String, String> colNameMap = new LinkedHashMap<String, String>();

        // Only parameters that are mapped to a data table column
        Criteria customCriteria = new Criteria(new Column("O365MgmtOpsVsInputParams", "DATA_COLUMN_NAME"), null, 1);

        getInputAttributesObservable(operationIds, customCriteria).subscribe(new Action1<DataSet>() {

            @Override
            public void call(DataSet dataSet) {
                try {
                    colNameMap.put(dataSet.getAsString("DATA_COLUMN_NAME"), dataSet.getAsString("PARAMETER_DISPLAY_NAME").toLowerCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return colNameMap;
    }

    /**
     * True when the value is null or is a String that is blank after trimming. Any other non-null
     * value, such as a number, counts as present. For example, "  " gives true and 0 gives false.
     */
    public static boolean isNullOrEmpty(DataSet dataSet, String column) throws SQLException {
        Preconditions.checkNotNull(dataSet);
        Preconditions.checkNotNull(column);

        return dataSet.getValue(column) == null || (dataSet.getValue(column) instanceof String && ((String) dataSet.getValue(column)).trim().isEmpty());
    }

    /**
     * Returns a cold Observable: each subscribe runs the input parameter query again on the
     * subscribing thread and emits rows in PRIORITY order. Every emission is the same DataSet
     * object moved to the next row and closed after the loop, so subscribers must read their
     * columns inside onNext and never keep the object. A non-null customCriteria is ANDed with the
     * operation id filter.
     */
    public static Observable<DataSet> getInputAttributesObservable(final Long[] operationIds, final Criteria customCriteria) {

        return Observable.<DataSet>create(new Observable.OnSubscribe<DataSet>() {

            @Override
            public void call(Subscriber<? super DataSet> subscriber) {
                Criteria inputCriteria = new Criteria(new Column("O365MgmtOpsVsInputParams", "OPERATION_ID"), operationIds, 8);

                SelectQuery inputAttribsSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOpsVsInputParams"));
                inputAttribsSelectQuery.addSelectColumn(Column.getColumn("O365Parameters", "*"));
                inputAttribsSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOpsVsInputParams", "*"));

                Join inputAttributeJoin = new Join("O365MgmtOpsVsInputParams", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 2);

                SortColumn sortColumn = new SortColumn(Column.getColumn("O365MgmtOpsVsInputParams", "PRIORITY"), true);

                inputAttribsSelectQuery.addSortColumn(sortColumn);
                inputAttribsSelectQuery.addJoin(inputAttributeJoin);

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
                    // The callers in this class subscribe with only an onNext action. In RxJava 1
                    // that turns the error into an exception thrown from subscribe, so a query
                    // failure escapes those methods.
                    subscriber.onError(exception);
                } finally {
                    DBUtil.safeClose(connection, inputArrtibsDataset);
                }

                subscriber.onCompleted();
            }

        });
    }

    /**
     * Deletes the execution details row on a new, unjoined thread. The method returns before the
     * deletion runs, and a failure inside it never reaches the caller.
     */
    public static void deleteTaskExecutionDetails(Long taskExeId) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                DeleteQuery deleteCSVDetails = new DeleteQueryImpl("O365TaskExecutionDetails");
                Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExeId, 0);
                deleteCSVDetails.setCriteria(criteria);

                DBUtil.deleteRows(deleteCSVDetails);
            }
        }).start();
    }

}
