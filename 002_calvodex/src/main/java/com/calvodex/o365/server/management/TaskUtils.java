/*
 * Builds JSON descriptions of management tasks from the database and turns them into executable
 * task objects. getTask reads a task's header row and, in its full form, adds its data sources
 * from getDataSourcesForTask and its operations from getOperationDetailsForTask, which picks
 * either the CMDLET or the RESTAPI method for each operation; getTableObject maps that method to
 * the parameter tables most later queries use. getTaskObject, getOperationObject and
 * getSubOperationObject then walk that JSON, skip entries whose rules reject the UI inputs on
 * UI-controlled tasks, and fill each executor's parameters through
 * fillWithParamListAndJSONTransformer. Another group of helpers reads per-operation input and
 * output attributes, several of them by subscribing to getInputAttributesObservable, which emits
 * one row per callback. The static extOUFilterHandlerMethod is loaded once at class load and read
 * by both getTask variants that build a task header.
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
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.TreeMultimap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.datasource.DataSourceConfig;
import com.calvodex.o365.server.datasource.DataSourceConstants;
import com.calvodex.o365.server.datasource.file.csv.CSVProcessor;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.management.handler.CmdletHandler;
import com.calvodex.o365.server.management.task.TaskImpl;
import com.calvodex.o365.server.management.task.TaskInterface;
import com.calvodex.o365.server.management.task.operation.OperationImpl;
import com.calvodex.o365.server.management.task.operation.OperationInterface;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationInterface;
import com.calvodex.o365.server.management.task.operation.suboperation.cmdlet.AzureCmdletImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.cmdlet.ExchangeCmdletImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.cmdlet.MsolCmdletImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.restapi.RestImpl;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.rules.RuleUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

public class TaskUtils {
	public static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Reflective handle to a static isOUFilterVisible(Long) method on the class named by the
	 * OU_FILTER_HANDLER integration parameter. It stays null when that parameter is blank or
	 * loading fails, and both getTask variants then report SHOW_OU_FILTER as false. Because it is
	 * invoked with a null receiver, the target method has to be static; an instance method would
	 * make invoke throw, and getTask would log that and return its result without SHOW_OU_FILTER.
	 */
	public static Method extOUFilterHandlerMethod = null;

	static {
		// Runs once when the class loads. Any failure here, such as an unknown class name or a
		// missing method, is logged at INFO and swallowed, so the class still loads and the OU
		// filter is simply reported as hidden.
		try {
			String ouFilterHandler = ProductHandler.getIntegrationParam("OU_FILTER_HANDLER", null);
			if (StringUtils.isNotBlank(ouFilterHandler)) {
				Class<?> extOUFilterHandler = Class.forName(ouFilterHandler);
				Class<?>[] argTypes = new Class[1];
				// getMethod matches parameter types exactly, so the handler must declare a boxed
				// Long parameter; a method taking a primitive long would not be found and the
				// handle would stay null.
				argTypes[0] = Long.class;
				extOUFilterHandlerMethod = extOUFilterHandler.getMethod("isOUFilterVisible", argTypes);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	public static JSONObject getTask(Long taskId, Long userId) {
		// Resolves the resource bundle for the given user and delegates to the bundle variant,
		// which returns the task header only: no operation details, modules or data sources.
		return getTask(taskId, HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}

	public static JSONObject getTask(Long taskId) {
		// Same as above, but with the default bundle instead of a per-user one.
		return getTask(taskId, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Reads one task row joined with its rules and returns a flat JSON description of it. The
	 * result is an empty object both when no task has this id and when anything throws, since the
	 * exception is only logged; callers should check for TASK_ID. Only the first joined row is
	 * read, so if the rules table held several rows for the task, the rule columns would come from
	 * whichever row the database returns first.
	 */
	public static JSONObject getTask(Long taskId, ADSResourceBundle rb) {
		JSONObject result = new JSONObject();

		Criteria taskIdCriteria = new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), taskId, 0);
		Connection connection = null;
		DataSet dataSet = null;

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTasks"));
			Join dependantTableJoin = new Join("O365MgmtTasks", "O365MgmtTaskVsRules", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 1);

			selectQuery.addJoin(dependantTableJoin);
			selectQuery.setCriteria(taskIdCriteria);
			selectQuery.addSelectColumn(Column.getColumn("O365MgmtTasks", "*"));
			selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskVsRules", "*"));

			// The connection is opened inside the try, so the finally block closes it and the
			// dataset through DBUtil.safeClose even when the query or a later put throws.
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

			if (dataSet.next()) {
				result.put("TASK_ID", taskId);
				result.put("TASK_NAME", dataSet.getAsString("TASK_NAME"));
				result.put("TASK_TYPE", dataSet.getAsString("TASK_TYPE"));
				result.put("CUSTOM_DESC", dataSet.getAsString("CUSTOM_DESC"));
				result.put("IS_TEMPLATE_TASK", dataSet.getAsBoolean("IS_TEMPLATE_TASK"));
				result.put("UI_TYPE", dataSet.getValue("UI_TYPE"));
				// TASK_TITLE, TASK_DESC and OBJECT_TYPE_DISPLAY_NAME store resource keys, resolved
				// here through rb so the JSON carries localized text; TASK_NAME stays the raw
				// identifier that getTaskId looks tasks up by.
				result.put("TASK_TITLE", rb.getString(dataSet.getAsString("TASK_TITLE")));
				result.put("TASK_DESC", rb.getString(dataSet.getAsString("TASK_DESC")));
				result.put("OBJECT_TYPE_DISPLAY_NAME", rb.getString(dataSet.getAsString("OBJECT_TYPE_DISPLAY_NAME")));
				result.put("OBJECT_IDENTIFIER_ATTRIB_NAME", dataSet.getAsString("OBJECT_IDENTIFIER_ATTRIB_NAME"));
				result.put("O365_SERVICE", dataSet.getAsString("O365_SERVICE"));
				result.put("DATA_TABLE_NAME", dataSet.getAsString("DATA_TABLE_NAME"));
				// The rule columns hold ids; the JSON receives whatever RuleUtil.getRuleById
				// returns for each. Rule values stored this way, such as TASK_RULE in the
				// operation details, are later cast back to Rule by getTaskObject, so the values
				// are objects rather than plain JSON data.
				result.put("DATA_SOURCE_RULE", RuleUtil.getRuleById(dataSet.getAsLong("DATA_SOURCE_RULE")));
				result.put("INPUT_VALIDATION_RULE", RuleUtil.getRuleById(dataSet.getAsLong("INPUT_VALIDATION_RULE")));
				result.put("UI_CONTROL_DURING_EXECUTION", dataSet.getAsBoolean("UI_CONTROL_DURING_EXECUTION"));
				result.put("HELP_DOC", dataSet.getAsString("HELP_DOC"));
				result.put("HAS_INPUT_PREVIEW", dataSet.getAsBoolean("HAS_INPUT_PREVIEW"));

				// License gate: this check runs only under a non-product license that does not
				// allow all services. The task's O365_SERVICE must then appear in the MANAGEMENT
				// entry of LicenseManager.moduleVsService. When that entry is missing or lacks the
				// service, the task is still returned but carries a localized lSTATUS message
				// naming the license and a PRODUCT_NAME, which the caller has to act on.
				if ((LicenseManager.getInstance().nonProductLicense) && (!LicenseManager.getInstance().allowAllServices)) {
					HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
					if ((!moduleVsServices.containsKey("MANAGEMENT")) || (!moduleVsServices.get("MANAGEMENT").contains(dataSet.getAsString("O365_SERVICE")))) {
						result.put("lSTATUS", rb.handleGetObject("o365.license.supported_product.not_supported", new String[] { LicenseManager.getInstance().licenseName }));
						result.put("PRODUCT_NAME", LicenseManager.getInstance().licenseName);
					}
				}
				if (dataSet.getValue("OBJECT_TYPE") != null) {
					result.putOpt("OBJECT_TYPE", dataSet.getAsString("OBJECT_TYPE"));
				}

				// The label key comes from the task's own OBJECT_SELECT_BOX_LABEL column and falls
				// back to o365.mgmt.input.find_obj_to_modify when that column is null; in both
				// cases the localized object-type display name is passed as the single format
				// argument.
				result.put("OBJECT_SELECT_BOX_LABEL",
						rb.handleGetObject(Optional.fromNullable(dataSet.getAsString("OBJECT_SELECT_BOX_LABEL")).or("o365.mgmt.input.find_obj_to_modify"),
								new String[] { rb.getString(dataSet.getAsString("OBJECT_TYPE_DISPLAY_NAME")) }));

				// The external handler decides per task id whether the OU filter is shown, and its
				// return value is stored as is.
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

	public static JSONObject getTask(Long taskId, Long userId, boolean operationDetailsRequired) {
		// Full variant with data sources and optional operation details, but without restricting
		// operations to delayed ones.
		return getTask(taskId, HDTAuthHandler.getDefaultADSResourceBundle(userId), operationDetailsRequired, Boolean.FALSE);
	}

	/**
	 * Builds the same header as the light getTask and adds DATA_SOURCES, plus OPERATION_DETAILS
	 * and REQUIRED_MODULES when operationDetailsRequired is true. The rules table is left-joined
	 * explicitly, so a task without rule rows is still found with its rule columns empty. Errors
	 * are logged and leave a partially filled object: every key put before the failing step
	 * remains.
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

				if (operationDetailsRequired) {
					// No account id is passed here, so the REST permission check in
					// getOperationDetailsForTask works with a null account; delayOperationsOnly
					// restricts the list to operations flagged DELAY_OPERATION.
					result.put("OPERATION_DETAILS", getOperationDetailsForTask(taskId, null, delayOperationsOnly));
					try {
						// getRequiredModules signals missing PowerShell modules with an
						// IllegalStateException that carries a localized message. Catching it here
						// records that message under MODULE_DEPENDENCY instead of REQUIRED_MODULES
						// and lets the rest of the task be built. Other exceptions fall through to
						// the outer catch.
						result.put("REQUIRED_MODULES", (Object) getRequiredModules(getModules(result.getJSONArray("OPERATION_DETAILS"))));
					} catch (IllegalStateException e) {
						result.put("MODULE_DEPENDENCY", e.getMessage());
					}
				}

				if (LicenseManager.getInstance().nonProductLicense && !LicenseManager.getInstance().allowAllServices) {
					HashMap<String, HashSet<String>> moduleVsServices = LicenseManager.moduleVsService;
					if (!moduleVsServices.containsKey("MANAGEMENT") || !moduleVsServices.get("MANAGEMENT").contains(dataSet.getAsString("O365_SERVICE"))) {
						result.put("lSTATUS", rb.handleGetObject("o365.license.supported_product.not_supported", new String[]{LicenseManager.getInstance().licenseName}));
						result.put("PRODUCT_NAME", LicenseManager.getInstance().licenseName);
					}
				}

				if (dataSet.getValue("OBJECT_TYPE") != null) {
					result.putOpt("OBJECT_TYPE", dataSet.getAsString("OBJECT_TYPE"));
				}

				result.put("OBJECT_SELECT_BOX_LABEL", rb.handleGetObject(Optional.fromNullable(dataSet.getAsString("OBJECT_SELECT_BOX_LABEL")).or("o365.mgmt.input.find_obj_to_modify"), new String[]{rb.getString(dataSet.getAsString("OBJECT_TYPE_DISPLAY_NAME"))}));
				// Data sources are loaded before the OU filter flag, so an exception from a
				// data-source handler also leaves SHOW_OU_FILTER out of the result.
				result.put("DATA_SOURCES", getDataSourcesForTask(taskId, rb));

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
	 * Writes module and REST flags for an account straight into the given task object rather than
	 * returning them. getRequiredModules removes one RESTAPI entry from the list built by
	 * getModules, so a task whose sub-operations need only one RESTAPI module yields an empty list
	 * here. A missing module sets MODULE_DEPENDENCY and skips every other flag. Any other failure,
	 * such as an unknown account or a missing O365_ACCOUNT, is logged at INFO and leaves whatever
	 * was written before it.
	 */
	public static void getModuleDetails(JSONArray operations, Long accountId, JSONObject task) {
		try {
			JSONObject account = Office365Handler.getAccountsCache(accountId);
			try {
				List<O365SessionHandler.SessionType> modules = getRequiredModules(getModules(operations));
				// The REST warning needs both an empty module list and an AZURE_AD_APP_STATUS that
				// is neither SUCCESS nor UPDATE_PERMISSIONS, compared without case; a missing
				// status reads as an empty string and so counts as neither.
				task.put("SHOW_REST_WARNING", modules.isEmpty() && (!account.optString("AZURE_AD_APP_STATUS").equalsIgnoreCase("SUCCESS")) && (!account.optString("AZURE_AD_APP_STATUS").equalsIgnoreCase("UPDATE_PERMISSIONS")));
				// Enabling REST is offered when the account has no AZURE_AD_APP_STATUS at all or
				// when that status contains CREATED; this check is case-sensitive, unlike the one
				// above.
				task.put("SHOW_REST_ENABLE", (!account.has("AZURE_AD_APP_STATUS")) || (account.getString("AZURE_AD_APP_STATUS").contains("CREATED")));
				task.put("O365_ACCOUNT", account.getString("O365_ACCOUNT"));
				task.put("REQUIRED_MODULES", modules);
			} catch (IllegalStateException e) {
				logger.log(Level.INFO, "Module not available to execute task : ", e);
				task.put("MODULE_DEPENDENCY", e.getMessage());
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting Required Modules in TaskUtils : ", e);
		}
	}

	/**
	 * Describes which data sources a task accepts and how each is configured. The result holds
	 * SELECTED_DATA_SOURCE, a DATA_SOURCE_TYPE array of CLIENT_VALUE and SERVER_VALUE pairs in
	 * PRIORITY order, and DATA_SOURCE_CONFIGURATION keyed by the type NAME. Two reads are made up
	 * front, one for the task's data source types and one for all its configuration rows, and
	 * everything after that is looked up in memory. Exceptions, including reflection failures of a
	 * handler class, propagate to the caller.
	 */
	public static JSONObject getDataSourcesForTask(Long taskId, ADSResourceBundle rb) throws Exception {
		JSONObject dataSources = new JSONObject();
		JSONArray dataSourceTypes = new JSONArray();
		JSONObject configuration = new JSONObject();
		List<String> tables = new ArrayList();
		List<String> configTables = new ArrayList();
		List<String> optionalConfigTables = new ArrayList();

		tables.add("O365MgmtTaskVsDataSource");
		tables.add("O365DataSourceTypes");

		configTables.add("O365MgmtTaskVsDataSourceConfig");
		configTables.add("O365DataSourceConfig");
		configTables.add("O365ReportDataSource");
		configTables.add("O365ReportDataSourceColumn");
		configTables.add("O365ReportDataSourceVsFilterRule");
		configTables.add("O365FileDataSource");
		configTables.add("O365ThirdPartyDataSource");
		configTables.add("O365DataSourceTypes");

		optionalConfigTables.add("O365ReportDataSource");
		optionalConfigTables.add("O365ReportDataSourceColumn");
		optionalConfigTables.add("O365ReportDataSourceVsFilterRule");
		optionalConfigTables.add("O365FileDataSource");
		optionalConfigTables.add("O365ThirdPartyDataSource");

		Persistence persistence = CommonUtil.getPersistence(new boolean[0]);
		DataObject dO = persistence.get(tables, new Criteria(Column.getColumn("O365MgmtTaskVsDataSource", "TASK_ID"), taskId, 0));
		Criteria configCrit = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), taskId, 0);
		DataObject configDO = persistence.get(configTables, optionalConfigTables, configCrit);

		// Ascending PRIORITY drives both the order of DATA_SOURCE_TYPE and the fallback default
		// chosen after the loop.
		dO.sortRows("O365MgmtTaskVsDataSource", new SortColumn[] { new SortColumn("O365MgmtTaskVsDataSource", "PRIORITY", true) });
		Iterator<Row> itr = dO.getRows("O365MgmtTaskVsDataSource");
		while (itr.hasNext()) {
			Row r = itr.next();
			// The type row is matched in memory by DATA_SOURCE_TYPE; if it is missing, r1 is null
			// and the next statement throws out of the method.
			Row r1 = dO.getRow("O365DataSourceTypes", new Criteria(Column.getColumn("O365DataSourceTypes", "DATA_SOURCE_TYPE"), r.get("DATA_SOURCE_TYPE"), 0));
			JSONObject dataSourceType = new JSONObject();
			dataSourceType.put("CLIENT_VALUE", rb.getString((String) r1.get("DISPLAY_NAME")));
			dataSourceType.put("SERVER_VALUE", r1.get("NAME"));

			// When several types are flagged IS_DEFAULT, the last one in priority order wins,
			// because each put overwrites the previous value; a null flag fails on unboxing.
			if (((Boolean) r.get("IS_DEFAULT")).booleanValue()) {
				dataSources.put("SELECTED_DATA_SOURCE", r1.get("NAME"));
			}

			// The configuration rows are re-sorted on every pass with the same key, so each type's
			// configurations come out in PRIORITY order. The getRows call then selects the task's
			// configuration links whose related O365DataSourceConfig row has the current
			// DATA_SOURCE_TYPE.
			configDO.sortRows("O365MgmtTaskVsDataSourceConfig", new SortColumn[] { new SortColumn(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "PRIORITY"), true) });
			Iterator<Row> iterator = configDO.getRows("O365MgmtTaskVsDataSourceConfig", new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_TYPE"), r1.get("DATA_SOURCE_TYPE"), 0));

			JSONObject configObj = new JSONObject();
			JSONArray configs = new JSONArray();

			while (iterator.hasNext()) {
				Row taskVsConfigRow = iterator.next();
				Row configRow = configDO.getRow("O365DataSourceConfig", taskVsConfigRow);
				// A HANDLER_CLASS on the configuration row overrides the one on the data source
				// type. The class must implement DataSourceConfig and have a public constructor
				// taking an ADSResourceBundle; any reflection failure aborts the whole method.
				String implClassName = configRow.get("HANDLER_CLASS") != null ? (String) configRow.get("HANDLER_CLASS") : (String) r1.get("HANDLER_CLASS");
				DataSourceConfig dataSourceConfig = (DataSourceConfig) Class.forName(implClassName).getConstructor(new Class[] { ADSResourceBundle.class }).newInstance(new Object[] { rb });
				// getDataObject narrows configDO to the rows tied to this configuration, so the
				// handler sees only its own data. The class name is added to the returned JSON so
				// that the configuration records which handler produced it.
				JSONObject config = dataSourceConfig.getConfiguration(configDO.getDataObject(configTables, configRow)).put("HANDLER_CLASS", implClassName);
				config.putOpt("CONFIG_NAME", taskVsConfigRow.get("TITLE"));
				config.putOpt("STYLE_CLASS", taskVsConfigRow.get("STYLE_CLASS"));
				configs.put(config);
			}
			configObj.put("DISPLAY_NAME", r1.get("DISPLAY_NAME"));
			configObj.put("NAME", r1.get("NAME"));
			configObj.put("CONFIGURATIONS", configs);
			configuration.put((String) r1.get("NAME"), configObj);
			dataSourceTypes.put(dataSourceType);
		}
		// Fallback when no type is flagged IS_DEFAULT: the first type, the one with the smallest
		// PRIORITY, supplies the selected NAME. With no types at all, SELECTED_DATA_SOURCE is left
		// out and both collections are empty.
		if ((!dataSources.has("SELECTED_DATA_SOURCE")) && (dataSourceTypes.length() > 0)) {
			dataSources.put("SELECTED_DATA_SOURCE", dataSourceTypes.getJSONObject(0).getString("SERVER_VALUE"));
		}
		dataSources.put("DATA_SOURCE_TYPE", dataSourceTypes);
		dataSources.put("DATA_SOURCE_CONFIGURATION", configuration);

		return dataSources;
	}

	/**
	 * Flattens the MODULE values of every sub-operation into SessionType values, in operation and
	 * then sub-operation order, keeping duplicates. Entries without a MODULE key contribute
	 * nothing, so an operation whose sub-operations all lack it adds no module. The returned list
	 * is mutable, which getRequiredModules relies on when it removes RESTAPI.
	 */
	public static List<O365SessionHandler.SessionType> getModules(JSONArray operationDetails) throws Exception {
		List<O365SessionHandler.SessionType> modules = new ArrayList();
		for (int i = 0; i < operationDetails.length(); i++) {
			JSONArray executionDetails = operationDetails.getJSONObject(i).getJSONArray("SUB_OPERATION_DETAILS");
			for (int j = 0; j < executionDetails.length(); j++) {
				if (executionDetails.getJSONObject(j).has("MODULE")) {
					modules.add(O365SessionHandler.SessionType.getSessionType(executionDetails.getJSONObject(j).optInt("MODULE")));
				}
			}
		}
		return modules;
	}

	/**
	 * Checks that at least one listed module can run in this environment and returns the list with
	 * one RESTAPI entry removed; the caller's list is changed in place. EXCHANGE counts as usable
	 * as is, MSOL and AZURE only when the environment reports the matching module as installed,
	 * and any RESTAPI entry makes the list pass. An empty list is returned at once. For example,
	 * [MSOL, AZURE] with neither installed throws with the no_module message because MSOL is
	 * checked first, while [RESTAPI] returns an empty list.
	 */
	public static List<O365SessionHandler.SessionType> getRequiredModules(List<O365SessionHandler.SessionType> modules) throws IllegalStateException {
		ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();
		boolean hasMsolModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
		boolean hasAzureADModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");
		boolean hasModule = false;

		if (modules.isEmpty()) {
			return modules;
		}
		for (O365SessionHandler.SessionType module : modules) {
			hasModule = (hasModule) || (module.equals(O365SessionHandler.SessionType.EXCHANGE)) || (((module.equals(O365SessionHandler.SessionType.MSOL)) && (hasMsolModule)) || ((module.equals(O365SessionHandler.SessionType.AZURE)) && (hasAzureADModule)));
		}
		// remove drops only the first RESTAPI occurrence, so for [RESTAPI, RESTAPI, EXCHANGE] one
		// RESTAPI stays in the returned list.
		if (modules.remove(O365SessionHandler.SessionType.RESTAPI)) {
			hasModule = true;
		}
		// The failure message follows what was asked for: a missing MSOL module is reported first,
		// then a missing AzureAD module, and in any other case the REST API being unavailable.
		if (!hasModule) {
			String key = null;
			if (modules.contains(O365SessionHandler.SessionType.MSOL)) {
				key = "o365.reports.no_module";
			} else if (modules.contains(O365SessionHandler.SessionType.AZURE)) {
				key = "o365.reports.no_azuread_module";
			} else {
				key = "o365.admin.sch_rep.restapi_disabled";
			}
			throw new IllegalStateException(resourceBundle.getString(key));
		}
		return modules;
	}

	public static JSONArray getOperationDetailsForTask(Long taskId, Long accountId) {
		// Includes every operation of the task, delayed or not.
		return getOperationDetailsForTask(taskId, accountId, Boolean.valueOf(false));
	}

	/**
	 * Builds the task criteria and, when delayOperationsOnly is true, adds a DELAY_OPERATION
	 * condition with true so that only delayed operations come back. A null delayOperationsOnly
	 * fails on unboxing before any query runs.
	 */
	public static JSONArray getOperationDetailsForTask(Long taskId, Long accountId, Boolean delayOperationsOnly) {
		Criteria taskVsOpnsCrit = new Criteria(Column.getColumn("O365MgmtTaskVsOperations", "TASK_ID"), taskId, 0);
		if (delayOperationsOnly.booleanValue()) {
			taskVsOpnsCrit = taskVsOpnsCrit.and(new Criteria(Column.getColumn("O365MgmtTaskVsOperations", "DELAY_OPERATION"), Boolean.valueOf(true), 0));
		}
		// The criteria are logged at INFO on every call.
		logger.log(Level.INFO, taskVsOpnsCrit.toString());
		return getOperationDetailsForTask(taskVsOpnsCrit, accountId);
	}

	/**
	 * Runs one query that joins each task operation to both its cmdlet and its REST
	 * sub-operations, then turns every operation row into a JSON entry with rules, title, the
	 * chosen METHOD and its SUB_OPERATION_DETAILS. Returns an empty array when nothing matches but
	 * null when anything throws, so callers must handle both. An operation whose chosen method has
	 * no sub-operations is left out.
	 */
	public static JSONArray getOperationDetailsForTask(Criteria taskCrit, Long accountId) {
		try {
			JSONArray operationsForTask = new JSONArray();
			SelectQuery operationSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskVsOperations"));
			operationSelectQuery.setCriteria(taskCrit);

			SortColumn operationPrioritySortColumn = new SortColumn(Column.getColumn("O365MgmtTaskVsOperations", "OPERATION_PRIORITY"), true);
			operationSelectQuery.addSortColumn(operationPrioritySortColumn);

			// The cmdlet branch and the REST branch are joined side by side, so one DataObject
			// carries both kinds of rows; getSubOperationDetails later reads only the branch named
			// by the method.
			operationSelectQuery.addJoin(new Join("O365MgmtTaskVsOperations", "O365MgmtOperations", new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, 2));
			operationSelectQuery.addJoin(new Join("O365MgmtOperations", "O365MgmtOperationsVsCmdlets", new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, 1));
			operationSelectQuery.addJoin(new Join("O365MgmtOperationsVsCmdlets", "O365MgmtCmdlets", new String[] { "MGMT_CMDLET_ID" }, new String[] { "UNIQUE_ID" }, 1));
			operationSelectQuery.addJoin(new Join("O365MgmtOperations", "O365MgmtOperationVsRestAPIs", new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, 1));
			operationSelectQuery.addJoin(new Join("O365MgmtOperationVsRestAPIs", "O312KilbOinaDPPt", new String[] { "MGMT_REST_API_ID" }, new String[] { "UNIQUE_ID" }, 1));
			operationSelectQuery.addJoin(new Join("O365MgmtCmdlets", "O365Cmdlets", new String[] { "CMDLET_ID" }, new String[] { "CMDLET_ID" }, 1));
			// URL path rows are joined on either the main or the leading path id
			Criteria joinCrit = new Criteria(Column.getColumn("O312KilbOinaDPPt", "REST_API_URL_PATH_ID"), Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_ID"), 0).or(new Criteria(Column.getColumn("O312KilbOinaDPPt", "REST_API_LEADING_URL_PATH_ID"), Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_ID"),0));
			operationSelectQuery.addJoin(new Join("O365MgmtOperationVsRestAPIs", "O365RestAPIURLPaths", joinCrit, 1));

			operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskVsOperations", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOperations", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationsVsCmdlets", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtCmdlets", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365Cmdlets", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationVsRestAPIs", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O312KilbOinaDPPt", "*"));
			operationSelectQuery.addSelectColumn(Column.getColumn("O365RestAPIURLPaths", "*"));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			logger.log(Level.INFO, "Mgmt Task vs Operation Query -> " + relationalAPI.getSelectSQL(operationSelectQuery));
			// The whole graph is fetched into one DataObject. The per-operation and
			// per-sub-operation lookups below run against it in memory, apart from the permission
			// check, which issues its own query for each operation.
			DataObject dO = CommonUtil.getPersistenceLite().get(operationSelectQuery);
			// Permissions are fetched from the REST cache only for a known account; with a null
			// accountId, null is passed on to MSRestAPIHandler.
			JSONObject appPermissions = MSRestAPIHandler.getScopesOwnedByAppication(accountId == null ? null : MSRestAPIHandler.getRestApiCache(accountId));
			if (!dO.isEmpty()) {
				Iterator<Row> operations = dO.getRows("O365MgmtTaskVsOperations");
				while (operations.hasNext()) {
					JSONObject currRow = new JSONObject();
					Row operation = operations.next();
					Long operationId = (Long) operation.get("OPERATION_ID");

					currRow.put("OPERATION_ID", operation.get("OPERATION_ID"));
					currRow.put("TASK_RULE", RuleUtil.getRuleById((Long) operation.get("RULE_ID")));
					currRow.put("IS_MANDATORY", operation.get("IS_MANDATORY"));
					currRow.put("TASK_ID", operation.get("TASK_ID"));
					currRow.put("DELAY_OPERATION", operation.get("DELAY_OPERATION"));
					Row operationRow = dO.getRow("O365MgmtOperations", new Criteria(Column.getColumn("O365MgmtOperations", "OPERATION_ID"), operationId, 0));
					currRow.put("OPERATION_TITLE", operationRow.get("OPERATION_TITLE"));

					// Team operations run through the REST API only when the app holds the required permissions
					boolean scope = validateApplicationScopeForOperation(operationId, appPermissions);
					// The METHOD written here is what later helpers pass to getTableObject, so
					// getAttribVsFeasibleValues, getCSVOptions and getOperationObject read the
					// same tables that produced these sub-operations.
					currRow.put("SUB_OPERATION_DETAILS", getSubOperationDetails(dO, operationId, accountId, scope && "TEAM".equals(operationRow.get("OPERATION_CATEGORY")) ? "RESTAPI" : "CMDLET"));
					currRow.put("METHOD", scope && "TEAM".equals(operationRow.get("OPERATION_CATEGORY")) ? "RESTAPI" : "CMDLET");

					// An operation is kept only if the chosen method yields at least one
					// sub-operation; for instance, a TEAM operation that has the permissions but
					// no REST rows disappears from the result.
					if (currRow.getJSONArray("SUB_OPERATION_DETAILS").length() > 0) {
						operationsForTask.put(currRow);
					}
				}
			}
			return operationsForTask;
		} catch (Exception e) {
			logger.log(Level.INFO, "Get Operations for Task -> ", e);
			return null;
		}
	}

	/**
	 * Lists the sub-operations of one operation for the given method, taking the mapping and
	 * execution tables from getTableObject. Mapping rows are sorted by PRIORITY, and for each one
	 * the matching execution row supplies TYPE, the implementation class and the value and
	 * availability rules. Both cmdlet and REST details are attempted for every entry whatever the
	 * method, and only the keys that find rows are filled.
	 */
	private static JSONArray getSubOperationDetails(DataObject dO, Long operationId, Long accountId, String method) throws Exception {
		JSONObject tableObj = getTableObject(method);
		String operationMap = tableObj.getString("OPERATION_MAP_TABLE");
		String executionTable = tableObj.getString("SUB_OPERATION_TABLE");

		JSONArray executionDetails = new JSONArray();
		dO.sortRows(operationMap, new SortColumn[] { new SortColumn(Column.getColumn(operationMap, "PRIORITY"), true) });
		Iterator<Row> rows = dO.getRows(operationMap, new Criteria(Column.getColumn(operationMap, "OPERATION_ID"), operationId, 0));
		while (rows.hasNext()) {
			JSONObject currRow = new JSONObject();
			Row subOperation = rows.next();
			Long subOperationId = (Long) subOperation.get(tableObj.getString("OPERATION_MAP_COLUMN"));

			currRow.put("OPERATION_RULE", RuleUtil.getRuleById((Long) subOperation.get("OPERATION_RULE")));
			currRow.put("IS_MANDATORY", subOperation.get("IS_MANDATORY"));
			currRow.put("SUB_OPERATION_ID", subOperationId);

			// subOperation is reused for the execution row; if that row is missing, the following
			// get throws and getOperationDetailsForTask returns null for the whole task.
			subOperation = dO.getRow(executionTable, new Criteria(Column.getColumn(executionTable, tableObj.getString("SUB_OPERATION_COLUMN")), subOperationId, 0));

			currRow.put("TYPE", subOperation.get("TYPE"));
			currRow.put("SUB_OPERATION_IMPLEMENTATION_CLASS", subOperation.get("SUB_OPERATION_IMPLEMENTATION_CLASS"));
			currRow.put("VALUE_RULE", RuleUtil.getRuleById((Long) subOperation.get("VALUE_RULE")));
			currRow.put("AVAILABILITY_RULE", RuleUtil.getRuleById((Long) subOperation.get("AVAILABILITY_RULE")));

			// CMDLET, IS_DEFAULT_APPEND and MODULE are set only when a cmdlet row matches.
			// REST_API_REQUEST is put even when it is null, and org.json's put removes the key in
			// that case, so entries without a request end up without the key.
			getCmdletInformation(currRow, subOperationId, dO);
			getRestAPIInformation(currRow, dO, subOperationId, accountId);

			executionDetails.put(currRow);
		}
		return executionDetails;
	}

	/**
	 * Decides whether the Azure app's granted permissions cover the REST URLs of one operation.
	 * Each URL path row with a PERMISSIONS JSON is checked in turn: a SCOPE list sets the result
	 * to whether it shares at least one entry with the app's SCOPE, and if that passes and a ROLE
	 * list exists, the result becomes whether it shares a ROLE. The result is overwritten per URL,
	 * so the last URL checked decides. Null permissions, no rows or an exception on the first URL
	 * give false.
	 */
	private static boolean validateApplicationScopeForOperation(Long operationId, JSONObject appPermissions) {
		boolean result = false;
		try {
			if (appPermissions != null) {
				List<String> tables = new ArrayList();
				tables.add("O365RestAPIURLPaths");
				tables.add("O312KilbOinaDPPt");
				tables.add("O365MgmtOperationVsRestAPIs");
				// This is a separate read per operation, made outside the main query, that fetches
				// the operation's REST mappings with their URL paths.
				DataObject dO = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("O365MgmtOperationVsRestAPIs", "OPERATION_ID"), operationId, 0));
				if (!dO.isEmpty()) {
					Iterator<Row> urls = dO.getRows("O365RestAPIURLPaths", new Criteria(Column.getColumn("O365RestAPIURLPaths", "PERMISSIONS"), null, 1));
					while (urls.hasNext()) {
						Row url = urls.next();
						JSONObject requiredPermissions = new JSONObject((String) url.get("PERMISSIONS"));
						if (requiredPermissions.has("SCOPE")) {
							// Both sides are compared as comma-split lists; for example, a
							// required SCOPE "A,B" against an app SCOPE list [B] shares B and
							// passes. The app values must be a java.util.List; otherwise the cast
							// throws, the loop stops and the result keeps the value it had before.
							result = !Collections.disjoint(Arrays.asList(requiredPermissions.getString("SCOPE").split(",")), (List) appPermissions.get("SCOPE"));
						}
						if ((!result) || (!requiredPermissions.has("ROLE"))) {
							continue;
						}
						result = !Collections.disjoint(Arrays.asList(requiredPermissions.getString("ROLE").split(",")), (List) appPermissions.get("ROLE"));
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "TaskUtils -> validateApplicationScopeForOperation : ", e);
		}
		return result;
	}

	/**
	 * Returns the COLUMN_ID of the first report column, in COLUMN_INDEX order, that the task marks
	 * as its identity attribute. When no mapped column is flagged that way, including when the
	 * task has no mapping at all, an IllegalStateException is thrown.
	 */
	public static Long getIdentityColumnForTask(Long taskId, Long reportId) throws JSONException, DataAccessException, QueryConstructionException, SQLException {
		JSONArray dependantColumns = getReportDependencyDetails(taskId, reportId, false);

		for (int dColItr = 0; dColItr < dependantColumns.length(); dColItr++) {
			JSONObject dCol = dependantColumns.getJSONObject(dColItr);
			if (dCol.getBoolean("IS_IDENTITY_ATTRIB")) {
				return Long.valueOf(dCol.getLong("COLUMN_ID"));
			}
		}
		throw new IllegalStateException("Identity column not found");
	}

	public static JSONArray getReportDependencyDetails(Long taskId, Long reportId, boolean getOnlyRequiredAttribute) throws JSONException, DataAccessException, QueryConstructionException, SQLException {

		// Uses the default resource bundle for the column display names.
		return getReportDependencyDetails(taskId, reportId, getOnlyRequiredAttribute, HDTAuthHandler.getDefaultADSResourceBundle());
	}

	/**
	 * Lists the report columns that a task maps to attributes, as JSON objects sorted by
	 * COLUMN_INDEX. The report id is applied to both the mapping table and the column table, and
	 * getOnlyRequiredAttribute adds an IS_REQUIRED condition. Query failures propagate to the
	 * caller, while the finally block still closes the connection and the dataset.
	 */
	public static JSONArray getReportDependencyDetails(Long taskId, Long reportId, boolean getOnlyRequiredAttribute, ADSResourceBundle rb) throws JSONException, DataAccessException, SQLException, QueryConstructionException {
		JSONArray obj = new JSONArray();
		Criteria dependencyCrit = new Criteria(Column.getColumn("O365ReportColVsAttribMapping", "TASK_ID"), taskId, 0).and(new Criteria(Column.getColumn("O365ReportColVsAttribMapping", "REPORT_ID"), reportId, 0)).and(new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0));
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportColVsAttribMapping"));
		Join columnJoin = new Join("O365ReportColVsAttribMapping", "O365ReportColumnDetails", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 2);
		Join attributeJoin = new Join("O365ReportColVsAttribMapping", "O365AttributeDetails", new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2);

		selectQuery.addJoin(columnJoin);
		selectQuery.addJoin(attributeJoin);

		if (getOnlyRequiredAttribute) {
			dependencyCrit = dependencyCrit.and(Column.getColumn("O365ReportColVsAttribMapping", "IS_REQUIRED"), Boolean.valueOf(true), 0);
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
			connection = ((RelationalAPI) RelationalAPI.getInstance()).getConnection();

			dataSet = ((RelationalAPI) RelationalAPI.getInstance()).executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				JSONObject col = new JSONObject();
				col.put("COLUMN_ID", dataSet.getAsLong("COLUMN_ID"));
				// COLUMN_NAME is the localized display name, while PARAMETER_NAME is the raw
				// attribute name the task uses.
				col.put("COLUMN_NAME", rb.getString(dataSet.getAsString("COLUMN_DISPLAY_NAME")));
				col.put("PARAMETER_NAME", dataSet.getAsString("ATTRIB_NAME"));
				col.put("IS_SEARCH_COLUMN", dataSet.getAsBoolean("IS_SEARCH_COLUMN"));
				col.put("IS_MANDATORY", dataSet.getAsBoolean("IS_MANDATORY"));
				col.put("COLUMN_DATA_TYPE", dataSet.getAsLong("COLUMN_DATA_TYPE"));
				// IS_VISIBLE and IS_HIDDEN are constants in this output rather than copies of the
				// column's own settings.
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
	 * Returns the O365MgmtInputDetails row for one task input as JSON and throws when there is
	 * none; fillWithParamListAndJSONTransformer depends on this row for its CSV options.
	 */
	public static JSONObject getTaskInputDetail(Long taskInputId) throws Exception {
		DataObject taskExecutionDetails = CommonUtil.getPersistence(new boolean[0]).get("O365MgmtInputDetails", new Criteria(Column.getColumn("O365MgmtInputDetails", "TASK_INPUT_ID"), taskInputId, 0));
		if (!taskExecutionDetails.isEmpty()) {
			Row row = taskExecutionDetails.getRow("O365MgmtInputDetails");
			return DBUtil.rowToJson(row);
		}
		throw new Exception("Task Execution details is Empty");
	}

	/**
	 * Returns the O365TaskExecutionDetails row for the id as JSON and throws when the id has no
	 * row.
	 */
	public static JSONObject getTaskExecutionDetail(Long taskExecutionId) throws Exception {
		DataObject taskExecutionDetails = CommonUtil.getPersistence(new boolean[0]).get("O365TaskExecutionDetails", new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExecutionId, 0));
		if (!taskExecutionDetails.isEmpty()) {
			Row row = taskExecutionDetails.getRow("O365TaskExecutionDetails");
			return DBUtil.rowToJson(row);
		}
		throw new Exception("Task Execution details is Empty");
	}

	/**
	 * True for a null value or for a String that is empty after trimming; a non-String value such
	 * as a number never counts as empty. Null arguments fail fast through Preconditions with a
	 * NullPointerException.
	 */
	public static boolean isNullOrEmpty(DataSet dataSet, String column) throws SQLException {
		Preconditions.checkNotNull(dataSet);
		Preconditions.checkNotNull(column);

		return (dataSet.getValue(column) == null) || (((dataSet.getValue(column) instanceof String)) && (((String) dataSet.getValue(column)).trim().isEmpty()));
	}

	/**
	 * Deletes the execution row on a new thread and returns at once. The caller gets no completion
	 * signal or error, so the row may still exist right after the call, and each call starts its
	 * own unmanaged thread.
	 */
	public static void deleteTaskExecutionDetails(final Long taskExeId) {
		new Thread(new Runnable() {
			public void run() {
				DeleteQuery deleteCSVDetails = new DeleteQueryImpl("O365TaskExecutionDetails");
				Criteria criteria = new Criteria(Column.getColumn("O365TaskExecutionDetails", "TASK_EXECUTION_ID"), taskExeId, 0);
				deleteCSVDetails.setCriteria(criteria);
				DBUtil.deleteRows(deleteCSVDetails);
			}
		}).start();
	}

	/**
	 * Looks a task up by its TASK_NAME and returns its TASK_ID. When no task has that name, the
	 * first-row lookup or the get on its result fails inside the try, so the method returns null;
	 * other failures are logged and handled the same way.
	 */
	public static Long getTaskId(String taskName) {
		DataObject dataObj = null;
		Long taskId = null;

		try {
			dataObj = CommonUtil.getPersistence(new boolean[0]).get("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks", "TASK_NAME"), taskName, 0));
			Row taskRow = dataObj.getFirstRow("O365MgmtTasks");
			taskId = (Long) taskRow.get("TASK_ID");
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}

		return taskId;
	}

	/**
	 * Groups all management operations by OPERATION_CATEGORY. CATEGORIES lists each category once
	 * in first-seen order, and OPERATIONS maps a category to its TASKS list of id and title pairs.
	 * Category names are used unlocalized for both client and server values. The two top-level
	 * keys are written after the loop, so any exception, for example a null category used as a
	 * JSON key, returns an empty object.
	 */
	public static JSONObject getOperationsAndCategories() {
		JSONObject operationsAndCategories = new JSONObject();
		JSONObject operations = new JSONObject();
		JSONArray categories = new JSONArray();
		try {
			Persistence persistence = CommonUtil.getPersistence(new boolean[0]);

			// A null criteria reads every row of the table.
			DataObject tasksDO = persistence.get("O365MgmtOperations", (Criteria) null);

			Iterator<Row> rows = tasksDO.getRows("O365MgmtOperations");
			List<String> categ = new ArrayList();
			while (rows.hasNext()) {
				Row r = rows.next();
				JSONObject category = new JSONObject();
				if (!categ.contains(r.get("OPERATION_CATEGORY"))) {
					category.put("SERVER_VALUE", r.get("OPERATION_CATEGORY"));
					category.put("CLIENT_VALUE", r.get("OPERATION_CATEGORY"));
					categories.put(category);
					categ.add((String) r.get("OPERATION_CATEGORY"));
				}

				JSONObject operation = new JSONObject();
				operation.put("SERVER_VALUE", r.get("OPERATION_ID"));
				operation.put("CLIENT_VALUE", r.get("OPERATION_TITLE"));

				if (!operations.has((String) r.get("OPERATION_CATEGORY"))) {
					operations.put((String) r.get("OPERATION_CATEGORY"), new JSONObject().put("TASKS", new JSONArray()));
				}
				operations.getJSONObject((String) r.get("OPERATION_CATEGORY")).getJSONArray("TASKS").put(operation);
				operations.getJSONObject((String) r.get("OPERATION_CATEGORY")).put("OPERATION_CATEGORY", r.get("OPERATION_CATEGORY"));
				operations.getJSONObject((String) r.get("OPERATION_CATEGORY")).put("OPERATION_CATEGORY_DISPLAY_NAME", r.get("OPERATION_CATEGORY"));
			}
			operationsAndCategories.put("CATEGORIES", categories);
			operationsAndCategories.put("OPERATIONS", operations);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return operationsAndCategories;
	}

	/**
	 * Builds the task picker for the UI: CATEGORIES by object type with localized names, TASKS
	 * grouped by OBJECT_TYPE, and a flat ALL_TASKS list. Candidate tasks are narrowed by
	 * conditions on UI_TYPE against 0 and 3, on FOR_RTM against null and on TASK_NAME against
	 * GRP_BASED_LICENSE_MODIFICATION. As in getOperationsAndCategories, the top-level keys are set
	 * after the loop, so any error yields an empty object.
	 */
	public static JSONObject getTasksAndCategories(Long accountId, Long userId, HashSet<Long> delegatedTasks, boolean addAll, ADSResourceBundle rb) {
		JSONObject tasksAndCategories = new JSONObject();
		JSONObject tasks = new JSONObject();
		JSONArray alltasks = new JSONArray();
		JSONArray categories = new JSONArray();
		try {
			List<String> tables = new ArrayList();
			tables.add("O365MgmtTasks");
			tables.add("O365MgmtTaskVsObjectType");
			Criteria criteria = new Criteria(Column.getColumn("O365MgmtTasks", "UI_TYPE"), new Object[] { Integer.valueOf(0), Integer.valueOf(3) }, 8).and(new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "FOR_RTM"), null, 0).and(new Criteria(Column.getColumn("O365MgmtTasks", "TASK_NAME"), "GRP_BASED_LICENSE_MODIFICATION", 1)));

			DataObject tasksDO = CommonUtil.getPersistenceLite().get(tables, criteria);

			Iterator<Row> rows = tasksDO.getRows("O365MgmtTasks");
			List<String> categ = new ArrayList();
			while (rows.hasNext()) {
				Row r = rows.next();
				// delegatedTasks is consulted only when addAll is false, so it may be null when
				// addAll is true; otherwise only delegated task ids pass.
				if ((!addAll) && (!delegatedTasks.contains((Long) r.get("TASK_ID")))) {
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
				task.put("IS_TEMPLATE_TASK", r.get("IS_TEMPLATE_TASK"));

				task.put("SERVER_VALUE", r.get("TASK_ID"));
				task.put("CLIENT_VALUE", rb.getString((String) r.get("TASK_TITLE")));

				// The object-type rows for this task come from the same DataObject, so no extra
				// query is made per task.
				Iterator<Row> t = tasksDO.getRows("O365MgmtTaskVsObjectType", new Criteria(Column.getColumn("O365MgmtTaskVsObjectType", "TASK_ID"), r.get("TASK_ID"), 0));

				JSONArray types = new JSONArray();
				while (t.hasNext()) {
					Row tRow = t.next();

					// OBJECT_TYPE_DETAILS, when present, is reported in place of the plain
					// OBJECT_TYPE.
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

				if (!tasks.has((String) r.get("OBJECT_TYPE"))) {
					tasks.put((String) r.get("OBJECT_TYPE"), new JSONObject().put("TASKS", new JSONArray()));
				}
				tasks.getJSONObject((String) r.get("OBJECT_TYPE")).getJSONArray("TASKS").put(task);
				tasks.getJSONObject((String) r.get("OBJECT_TYPE")).put("OBJECT_TYPE", r.get("OBJECT_TYPE"));
				tasks.getJSONObject((String) r.get("OBJECT_TYPE")).put("OBJECT_TYPE_DISPLAY_NAME", rb.getString((String) r.get("OBJECT_TYPE_DISPLAY_NAME")));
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
	 * Collects OPERATION_ID from each operation entry in array order; an entry without the key
	 * makes getLong throw.
	 */
	public static Object[] getOperationIds(JSONArray operationDetails) throws Exception {
		int length = operationDetails.length();
		Object[] operationIds = new Object[length];
		for (int i = 0; i < length; i++) {
			operationIds[i] = Long.valueOf(operationDetails.getJSONObject(i).getLong("OPERATION_ID"));
		}
		return operationIds;
	}

	/**
	 * Collects SUB_OPERATION_ID from each sub-operation entry in order. The Object[] result is
	 * passed straight into the id-list criteria of the per-method parameter queries, such as
	 * getAttribVsFeasibleValues and getOutputParams.
	 */
	public static Object[] getSubOperationIds(JSONArray executionDetails) throws Exception {
		int length = executionDetails.length();
		Object[] operationIds = new Object[length];
		for (int i = 0; i < length; i++) {
			operationIds[i] = Long.valueOf(executionDetails.getJSONObject(i).getLong("SUB_OPERATION_ID"));
		}
		return operationIds;
	}

	/**
	 * Returns a template's rules as JSON, each enriched with the success and failure action rows
	 * it points to when those exist. All action rows are read once, without criteria, and matched
	 * in memory. On an error, the rules collected so far are returned.
	 */
	public static JSONArray getTemplateRules(Long templateId) {
		JSONArray rules = new JSONArray();
		try {
			DataObject ruleActionsDO = CommonUtil.getPersistence(new boolean[0]).get("O365MgmtTemplateRuleActions", (Criteria) null);
			DataObject rulesDO = CommonUtil.getPersistence(new boolean[0]).get("O365MgmtTemplateVsRules", new Criteria(Column.getColumn("O365MgmtTemplateVsRules", "TEMPLATE_ID"), templateId, 0));

			Iterator<Row> rows = rulesDO.getRows("O365MgmtTemplateVsRules");
			while (rows.hasNext()) {
				Row r = rows.next();
				JSONObject rule = RuleUtil.getRuleAsJSONObject((Long) r.get("RULE_ID"));
				Row successRow = ruleActionsDO.getRow("O365MgmtTemplateRuleActions", new Criteria(Column.getColumn("O365MgmtTemplateRuleActions", "ACTION_ID"), r.get("SUCCESS_ACTION"), 0));
				if (successRow != null) {
					rule.put("SUCEESS_ACTION", DBUtil.rowToJson(successRow));
				}
				Row failureRow = ruleActionsDO.getRow("O365MgmtTemplateRuleActions", new Criteria(Column.getColumn("O365MgmtTemplateRuleActions", "ACTION_ID"), r.get("FAILURE_ACTION"), 0));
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
	 * Merges the allowed values of each parameter over every operation, using each operation's own
	 * METHOD. Keys and values are compared without case, so Foo and foo collapse into one entry,
	 * and a value repeated across operations is stored once.
	 */
	public static TreeMultimap<String, String> getAttribVsFeasibleValues(JSONArray operations) throws Exception {
		TreeMultimap<String, String> attributeVsFeasibleValues = TreeMultimap.create(String.CASE_INSENSITIVE_ORDER, String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < operations.length(); i++) {
			JSONObject operation = operations.getJSONObject(i);
			attributeVsFeasibleValues.putAll(getAttribVsFeasibleValues(getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS")), operation.getString("METHOD")));
		}
		return attributeVsFeasibleValues;
	}

	/**
	 * Reads the default values configured for the parameters of the given sub-operations and maps
	 * each parameter name to its processed value. Query errors, such as a null SERVER_VALUE, are
	 * logged at INFO, and the values collected before them are returned.
	 */
	public static TreeMultimap<String, String> getAttribVsFeasibleValues(Object[] subOperationIds, String method) throws Exception {
		TreeMultimap<String, String> attributeVsFeasibleValues = TreeMultimap.create(String.CASE_INSENSITIVE_ORDER, String.CASE_INSENSITIVE_ORDER);
		Connection connection = null;
		DataSet dataSet = null;
		JSONObject tableObject = getTableObject(method);
		String paramMapTable = tableObject.getString("PARAM_MAP_TABLE");
		try {
			Criteria crit = new Criteria(Column.getColumn(paramMapTable, tableObject.getString("PARAM_MAP_COLUMN")), subOperationIds, 8);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTemplateCompDefaultValues"));

			selectQuery.addJoin(new Join("ADSTemplateCompDefaultValues", "O365Parameters", new String[] { "PARAM_NAME" }, new String[] { "PARAMETER_NAME" }, 1));
			selectQuery.addJoin(new Join("O365Parameters", "O365MgmtOperationsVsParams", new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 1));
			selectQuery.addJoin(new Join("O365MgmtOperationsVsParams", paramMapTable, new String[] { "OPERATION_PARAM_ID" }, new String[] { "OPERATION_PARAM_ID" }, 1));

			selectQuery.setCriteria(crit);
			selectQuery.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "DATA_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("ADSTemplateCompDefaultValues", "*"));

			connection = ((RelationalAPI) RelationalAPI.getInstance()).getConnection();
			dataSet = ((RelationalAPI) RelationalAPI.getInstance()).executeQuery(selectQuery, connection);

			while (dataSet.next()) {
				// Values are lowercased before processing; for example, a BOOLEAN SERVER_VALUE of
				// $True becomes $true and then true once getProcessedValue strips the dollar sign.
				// DATA_TYPE is read as a number and turned into a ColumnDataType.
				attributeVsFeasibleValues.put(dataSet.getAsString("PARAM_NAME"), getProcessedValue(dataSet.getAsString("SERVER_VALUE").toLowerCase(), ColumnDataType.getColumnDataType(dataSet.getAsLong("DATA_TYPE").intValue())));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Sub Operation Ids - " + Arrays.toString(subOperationIds) + "method - " + method, e);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return attributeVsFeasibleValues;
	}

	/**
	 * Only BOOLEAN values lose their $ characters; all values come back lowercased, so a
	 * non-boolean $X stays $x.
	 */
	public static String getProcessedValue(String value, ColumnDataType type) {
		if (type == ColumnDataType.BOOLEAN) {
			value = value.replace("$", "");
		}
		return value.toLowerCase();
	}

	/**
	 * Returns the first O365FileDataSource row among the task's CSV-type data source
	 * configurations as JSON, or null when the task has none.
	 */
	public static JSONObject getDefaultCSVConfig(Long taskId) throws DataAccessException, JSONException {

		List<String> tables = new ArrayList();
		tables.add("O365MgmtTaskVsDataSourceConfig");
		tables.add("O365DataSourceConfig");
		tables.add("O365FileDataSource");
		Criteria c = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), taskId, 0);
		c = c.and(new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_TYPE"), Integer.valueOf(DataSourceConstants.DataSourceType.CSV.getDataSourceType()), 0));

		DataObject dObj = CommonUtil.getPersistenceLite().get(tables, c);
		if (!dObj.isEmpty()) {
			Row r = dObj.getFirstRow("O365FileDataSource");
			return DBUtil.rowToJson(r);
		}
		return null;
	}

	/**
	 * Merges the CSV header lists of all given tasks into comma-joined MANDATORY_HEADERS and
	 * OPTIONAL_HEADERS strings. Duplicates are kept, so mandatory headers "a,b" and "b,c" from two
	 * tasks give "a,b,b,c". When no header of a kind exists, its value is null and org.json's put
	 * leaves the key out.
	 */
	public static JSONObject getDefaultCSVConfig(ArrayList tasks) throws DataAccessException, JSONException {
		JSONObject cofig = new JSONObject();

		List<String> tables = new ArrayList();
		tables.add("O365MgmtTaskVsDataSourceConfig");
		tables.add("O365DataSourceConfig");
		tables.add("O365FileDataSource");
		Criteria c = new Criteria(Column.getColumn("O365MgmtTaskVsDataSourceConfig", "TASK_ID"), tasks.toArray(), 8);
		c = c.and(new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_TYPE"), Integer.valueOf(DataSourceConstants.DataSourceType.CSV.getDataSourceType()), 0));

		DataObject dObj = CommonUtil.getPersistenceLite().get(tables, c);

		List<String> optionals = new ArrayList();
		List<String> mandatory = new ArrayList();
		String mandatoryVal = null;
		String optionalsVal = null;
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

		// The size check guarantees that it.next() succeeds on the first pass of the do-while.
		if (optionals.size() > 0) {
			Iterator<String> it = optionals.iterator();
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
		cofig.put("OPTIONAL_HEADERS", optionalsVal);
		cofig.put("MANDATORY_HEADERS", mandatoryVal);
		return cofig;
	}

	/**
	 * Maps a method name to the table and column names its queries need: the
	 * operation-to-sub-operation map, the execution table, and the parameter map with its key
	 * column. Any other method gives an empty object, so the caller's next getString throws
	 * JSONException; a null method throws NullPointerException from the switch.
	 */
	public static JSONObject getTableObject(String method) throws Exception {
		JSONObject tableObject = new JSONObject();
		switch (method) {
		case "RESTAPI":
			tableObject.put("OPERATION_MAP_TABLE", "O365MgmtOperationVsRestAPIs");
			tableObject.put("SUB_OPERATION_TABLE", "O312KilbOinaDPPt");
			tableObject.put("PARAM_MAP_TABLE", "O365MgmtRestAPIVsParam");
			tableObject.put("OPERATION_MAP_COLUMN", "MGMT_REST_API_ID");
			tableObject.put("SUB_OPERATION_COLUMN", "UNIQUE_ID");
			tableObject.put("PARAM_MAP_COLUMN", "MGMT_REST_API_ID");
			break;
		case "CMDLET":
			tableObject.put("OPERATION_MAP_TABLE", "O365MgmtOperationsVsCmdlets");
			tableObject.put("SUB_OPERATION_TABLE", "O365MgmtCmdlets");
			tableObject.put("PARAM_MAP_TABLE", "O365MgmtCmdletVsParam");
			tableObject.put("OPERATION_MAP_COLUMN", "MGMT_CMDLET_ID");
			tableObject.put("SUB_OPERATION_COLUMN", "UNIQUE_ID");
			tableObject.put("PARAM_MAP_COLUMN", "MGMT_CMDLET_ID");
			break;
		}
		return tableObject;
	}

	/**
	 * Maps each parameter name to its DATA_COLUMN_NAME for the given sub-operations. The TreeMap
	 * ignores case in its keys, and a later row with the same name overwrites the earlier one.
	 * getTableObject runs outside the try, so a bad method propagates, while query errors are only
	 * logged and the entries collected so far are returned.
	 */
	public static Map<String, String> getDataTableColNameMap(Object[] subOperationIds, String method) throws Exception {
		Map<String, String> colNameMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		DataSet ds = null;
		Connection con = null;

		JSONObject tableObj = getTableObject(method);
		String paramMapTable = tableObj.getString("PARAM_MAP_TABLE");
		try {
			Criteria criteria = new Criteria(Column.getColumn(paramMapTable, tableObj.getString("PARAM_MAP_COLUMN")), subOperationIds, 8);
			SelectQuery sq = new SelectQueryImpl(Table.getTable(paramMapTable));
			sq.addJoin(new Join(Table.getTable(paramMapTable), Table.getTable("O365MgmtOperationsVsParams"), new String[] { "OPERATION_PARAM_ID" }, new String[] { "OPERATION_PARAM_ID" }, 2));
			sq.addJoin(new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"), new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 2));
			sq.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "DATA_COLUMN_NAME"));
			sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
			sq.setCriteria(criteria);

			con = ((RelationalAPI) RelationalAPI.getInstance()).getConnection();
			ds = ((RelationalAPI) RelationalAPI.getInstance()).executeQuery(sq, con);
			while (ds.next()) {
				colNameMap.put(ds.getAsString("PARAMETER_NAME"), ds.getAsString("DATA_COLUMN_NAME"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "getColVsParamName()", e);
		} finally {
			DBUtil.safeClose(con, ds);
		}
		return colNameMap;
	}

	/**
	 * Reverse direction of the map above: DATA_COLUMN_NAME to the raw PARAMETER_DISPLAY_NAME key,
	 * unlocalized, in a case-sensitive HashMap.
	 */
	public static HashMap<String, String> getDataTableColDisplayNameMap(Object[] subOperationIds, String method) throws Exception {
		HashMap<String, String> colNameMap = new HashMap();
		DataSet ds = null;
		Connection con = null;

		JSONObject tableObj = getTableObject(method);
		String paramMapTable = tableObj.getString("PARAM_MAP_TABLE");
		try {
			Criteria criteria = new Criteria(Column.getColumn(paramMapTable, tableObj.getString("PARAM_MAP_COLUMN")), subOperationIds, 8);
			SelectQuery sq = new SelectQueryImpl(Table.getTable(paramMapTable));
			sq.addJoin(new Join(Table.getTable(paramMapTable), Table.getTable("O365MgmtOperationsVsParams"), new String[] { "OPERATION_PARAM_ID" }, new String[] { "OPERATION_PARAM_ID" }, 2));
			sq.addJoin(new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"), new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 2));
			sq.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "DATA_COLUMN_NAME"));
			sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_DISPLAY_NAME"));
			sq.setCriteria(criteria);

			con = ((RelationalAPI) RelationalAPI.getInstance()).getConnection();
			ds = ((RelationalAPI) RelationalAPI.getInstance()).executeQuery(sq, con);
			while (ds.next()) {
				colNameMap.put(ds.getAsString("DATA_COLUMN_NAME"), ds.getAsString("PARAMETER_DISPLAY_NAME"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "getColVsParamName()", e);
		} finally {
			DBUtil.safeClose(con, ds);
		}
		return colNameMap;
	}

	/**
	 * Offers CSV options for parameters that accept empty values and appear among the file's
	 * headers. paramList is shared across operations, so a parameter used by several operations is
	 * offered once. Returns null when nothing qualifies; otherwise an object with APPEND_VALUES
	 * true, CLEAR_IF_EMPTY false and each attribute CHECKED, the same shape that setCSVOptions and
	 * getIgnoredAttributes read back.
	 */
	public static JSONObject getCSVOptions(JSONArray operations, Long userId, HashSet<String> inputHeaders) throws Exception {
		JSONArray csvNullableParameter = new JSONArray();
		List paramList = new ArrayList();

		for (int i = 0; i < operations.length(); i++) {
			JSONObject operation = operations.getJSONObject(i);
			Object[] subOperationIds = getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
			String method = operation.getString("METHOD");
			getCSVOptions(subOperationIds, userId, inputHeaders, csvNullableParameter, method, paramList);
		}

		if (csvNullableParameter.length() > 0) {
			JSONObject result = new JSONObject();
			result.put("APPEND_VALUES", true);
			result.put("CLEAR_IF_EMPTY", false);
			result.put("CSV_ATTRIBUTES", csvNullableParameter);
			return result;
		}
		return null;
	}

	/**
	 * Per-method part of the above: queries the O365Parameters rows of nullable parameters mapped
	 * to the given sub-operations, ordered by OPERATION_PARAM_ID, and appends those present in
	 * inputHeaders to csvNullableParameter. Matching against inputHeaders is exact and
	 * case-sensitive, and display names are localized with the user's bundle.
	 */
	public static void getCSVOptions(Object[] subOperationIds, Long userId, HashSet<String> inputHeaders, JSONArray csvNullableParameter, String method, List paramList) throws Exception {
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
		JSONObject tableObj = getTableObject(method);
		String table = tableObj.getString("PARAM_MAP_TABLE");
		SelectQuery sQ = new SelectQueryImpl(Table.getTable(table));
		sQ.addJoin(new Join(Table.getTable(table), Table.getTable("O365MgmtOperationsVsParams"), new String[] { "OPERATION_PARAM_ID" }, new String[] { "OPERATION_PARAM_ID" }, 2));
		sQ.addJoin(new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"), new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 2));
		sQ.setCriteria(new Criteria(Column.getColumn(table, tableObj.getString("PARAM_MAP_COLUMN")), subOperationIds, 8).and(new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "IS_NULLABLE_PARAMETER"), Boolean.valueOf(true), 0)));
		sQ.addSortColumn(new SortColumn("O365MgmtOperationsVsParams", "OPERATION_PARAM_ID", true));
		sQ.addSelectColumn(Column.getColumn("O365Parameters", "*"));

		logger.info(((RelationalAPI) RelationalAPI.getInstance()).getSelectSQL(sQ));
		DataObject dataObject = CommonUtil.getPersistenceLite().get(sQ);
		Iterator<Row> rows = dataObject.getRows("O365Parameters");
		while (rows.hasNext()) {
			Row row = rows.next();
			String paramName = (String) row.get("PARAMETER_NAME");
			if ((inputHeaders.contains(paramName)) && (!paramList.contains(paramName))) {
				paramList.add(paramName);
				JSONObject nullableParamter = new JSONObject();
				nullableParamter.put("PARAMETER_NAME", paramName);
				nullableParamter.put("PARAMETER_DISPLAY_NAME", rb.getString((String) row.get("PARAMETER_DISPLAY_NAME")));
				nullableParamter.put("CHECKED", Boolean.valueOf(true));
				csvNullableParameter.put(nullableParamter);
			}
		}
	}

	/**
	 * Applies saved CSV options to the three collections passed in; a null option changes nothing.
	 * The value is parsed from its toString form, so a JSONObject and its JSON string both work.
	 * Checked attributes become nullable only when CLEAR_IF_EMPTY is true, and unchecked ones
	 * become ignored; with CLEAR_IF_EMPTY false, a checked attribute is neither. APPEND_VALUES is
	 * copied into uiInputs under appendcsvvalues, so uiInputs must be mutable.
	 */
	public static void setCSVOptions(Object csvOption, Set<String> nullableAttributes, Set<String> ignoredAttributes, Map<String, String> uiInputs) throws JSONException {
		if (csvOption != null) {
			JSONObject csvOptions = new JSONObject(csvOption.toString());
			boolean clearIfEmpty = csvOptions.getBoolean("CLEAR_IF_EMPTY");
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
	 * Turns required modules into a deduplicated array of session types. MSOL and AZURE are added
	 * directly when the environment has the matching module; every other entry, including MSOL or
	 * AZURE without it, goes through valueOf of its string form. The array comes from a HashSet,
	 * so its order is unspecified.
	 */
	public static O365SessionHandler.SessionType[] getRequiredSessions(List<O365SessionHandler.SessionType> requiredModules) throws Exception {
		HashSet<O365SessionHandler.SessionType> result = new HashSet();
		boolean hasMsolModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
		boolean hasAzureModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");
		for (O365SessionHandler.SessionType module : requiredModules) {
			if ((module.equals(O365SessionHandler.SessionType.MSOL)) && (hasMsolModule)) {
				result.add(O365SessionHandler.SessionType.MSOL);
			} else if ((module.equals(O365SessionHandler.SessionType.AZURE)) && (hasAzureModule)) {
				result.add(O365SessionHandler.SessionType.AZURE);
			} else {
				result.add(O365SessionHandler.SessionType.valueOf(module.toString()));
			}
		}
		return result.toArray(new O365SessionHandler.SessionType[0]);
	}

	/**
	 * Returns the PARAMETER_NAME of every unchecked CSV attribute saved for a task input. A
	 * missing input row, missing CSV_ATTRIBUTES or malformed options are logged and give an empty
	 * set, or the names gathered before the error.
	 */
	public static Set<String> getIgnoredAttributes(Long taskInputId) {
		Set<String> ignoredAttributes = new HashSet();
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
	 * Merges, over all operations, each cmdlet parameter name with the internal parameter names it
	 * stands for. Keys are kept in natural, case-sensitive order and values in hash sets, so the
	 * same pair from two operations is stored once. An error stops the merge and returns what was
	 * gathered.
	 */
	public static SetMultimap<String, String> getParamsAliases(JSONArray operations) {
		SetMultimap<String, String> paramVsAliases = MultimapBuilder.treeKeys().hashSetValues().build();
		try {
			for (int i = 0; i < operations.length(); i++) {
				JSONObject operation = operations.getJSONObject(i);
				Object[] subOperationIds = getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
				String method = operation.getString("METHOD");
				paramVsAliases.putAll(getParamsAliases(subOperationIds, method));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "paramVsAliases()", e);
		}
		return paramVsAliases;
	}

	/**
	 * Per-method query behind the merge above: only identity parameters are read, together with a
	 * CMDLET_PARAM_NAME condition against null, and one cmdlet name may map to several parameter
	 * names. Unlike the other per-method helpers, this one calls getTableObject inside the try, so
	 * a bad method is logged and yields an empty multimap.
	 */
	public static SetMultimap<String, String> getParamsAliases(Object[] subOperationIds, String method) {
		SetMultimap<String, String> paramVsAliases = MultimapBuilder.treeKeys().hashSetValues().build();
		DataSet ds = null;
		Connection con = null;

		try {
			JSONObject tableObj = getTableObject(method);
			String tableName = tableObj.getString("PARAM_MAP_TABLE");

			Criteria criteria = new Criteria(Column.getColumn(tableName, tableObj.getString("PARAM_MAP_COLUMN")), subOperationIds, 8);
			criteria = criteria.and(Column.getColumn("O365MgmtOperationsVsParams", "IS_IDENTITY_ATTRIB"), Boolean.valueOf(true), 0);
			criteria = criteria.and(Column.getColumn("O365MgmtOperationsVsParams", "CMDLET_PARAM_NAME"), null, 1);

			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addJoin(new Join(Table.getTable(tableName), Table.getTable("O365MgmtOperationsVsParams"), new String[] { "OPERATION_PARAM_ID" }, new String[] { "OPERATION_PARAM_ID" }, 2));
			sq.addJoin(new Join(Table.getTable("O365MgmtOperationsVsParams"), Table.getTable("O365Parameters"), new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 2));
			sq.addSelectColumn(Column.getColumn("O365MgmtOperationsVsParams", "CMDLET_PARAM_NAME"));
			sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
			sq.setCriteria(criteria);

			con = ((RelationalAPI) RelationalAPI.getInstance()).getConnection();
			ds = ((RelationalAPI) RelationalAPI.getInstance()).executeQuery(sq, con);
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
	 * Builds the executable task from the JSON made by getTask with operation details. Besides
	 * OPERATION_DETAILS, the JSON must carry TASK_ID, TASK_NAME, OBJECT_TYPE, an int TASK_TYPE and
	 * UI_CONTROL_DURING_EXECUTION, and its sub-operations later need O365_ACCOUNT_ID and
	 * TASK_INPUT_ID, which getTask does not set. Any failure is logged with its cause and rethrown
	 * as a plain Exception that carries only the message.
	 */
	public static TaskInterface getTaskObject(JSONObject task, Map<String, String> uiInputs, O365SessionHandler.SessionInfo sessionInfo) throws Exception {
		try {
			TaskInterface taskObject = new TaskImpl(Long.valueOf(task.getLong("TASK_ID")));
			JSONArray operations = task.getJSONArray("OPERATION_DETAILS");
			for (int i = 0; i < operations.length(); i++) {
				JSONObject operationProps = operations.getJSONObject(i);
				Rule taskRule = (Rule) operationProps.opt("TASK_RULE");
				// An operation is added when it has no TASK_RULE, when the rule accepts the UI
				// inputs, or when the task is not UI-controlled, so rules filter only
				// UI-controlled tasks. Name, object type and type are set inside this branch, so
				// they stay unset on a task where no operation is added.
				if ((taskRule == null) || (taskRule.validate(new JSONObject(uiInputs))) || (!task.getBoolean("UI_CONTROL_DURING_EXECUTION"))) {
					taskObject.addOperation(getOperationObject(operationProps, uiInputs, sessionInfo, task));
					taskObject.setTaskName(task.getString("TASK_NAME"));
					taskObject.setObjectType(task.getString("OBJECT_TYPE"));
					taskObject.setTaskType(task.getInt("TASK_TYPE"));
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
	 * Builds one operation and its sub-operation executors. An OPERATION_IMPLEMENTATION_CLASS, if
	 * present, must have a public constructor taking a Long and must extend OperationImpl, since
	 * executors are added through that cast; the JSON from getOperationDetailsForTask carries no
	 * such key, so OperationImpl is used there. IS_MANDATORY is required and becomes
	 * break-on-failure, while DELAY_OPERATION defaults to false.
	 */
	public static OperationInterface getOperationObject(JSONObject operationProps, Map<String, String> uiInputs, O365SessionHandler.SessionInfo sessionInfo, JSONObject task) throws Exception {
		try {
			Long operationId = Long.valueOf(operationProps.getLong("OPERATION_ID"));
			OperationInterface operationObject = (operationProps.has("OPERATION_IMPLEMENTATION_CLASS")) ? (OperationInterface) Class.forName(operationProps.getString("OPERATION_IMPLEMENTATION_CLASS")).getConstructor(new Class[] { Long.class }).newInstance(new Object[] { operationId }) : new OperationImpl(operationId);

			operationObject.setOperationTitle(operationProps.getString("OPERATION_TITLE"));
			operationObject.setBreakOnFailure(operationProps.getBoolean("IS_MANDATORY"));
			operationObject.setDelayOperation(operationProps.optBoolean("DELAY_OPERATION"));
			JSONArray subOperations = operationProps.getJSONArray("SUB_OPERATION_DETAILS");
			for (int i = 0; i < subOperations.length(); i++) {
				Rule operationRule = (Rule) subOperations.getJSONObject(i).opt("OPERATION_RULE");
				// Sub-operation rules follow the same pattern as operation rules and filter only
				// when the task is UI-controlled. Every executor is built with the operation's
				// METHOD, so all executors of one operation are either cmdlets or REST calls.
				if ((operationRule == null) || (operationRule.validate(new JSONObject(uiInputs))) || (!task.getBoolean("UI_CONTROL_DURING_EXECUTION"))) {
					((OperationImpl) operationObject).addExecutor(getSubOperationObject(subOperations.getJSONObject(i), uiInputs, sessionInfo, task, operationProps.getString("METHOD")));
				}
			}
			return operationObject;
		} catch (Exception e) {
			String msg = "Error while initializing operation object";
			logger.log(Level.SEVERE, msg, e);
			throw new Exception(msg);
		}
	}

	/**
	 * Creates the executor for one sub-operation according to the operation's method. RESTAPI
	 * needs a RestAPIRequest under REST_API_REQUEST and uses its URL; CMDLET picks an Exchange,
	 * MSOL or Azure executor from the MODULE number. A custom SUB_OPERATION_IMPLEMENTATION_CLASS
	 * needs the constructor signature of the executor it replaces. The module string set here
	 * equals the method and is passed to the parameter and output queries, which feed it to
	 * getTableObject.
	 */
	private static SubOperationInterface getSubOperationObject(JSONObject subOperation, Map<String, String> uiInputs, O365SessionHandler.SessionInfo sessionInfo, JSONObject task, String method) throws Exception {
		SubOperationInterface executorObject = null;
		try {
			String module = null;
			Long subOperationId = Long.valueOf(subOperation.getLong("SUB_OPERATION_ID"));
			switch (method) {
			case "RESTAPI":
				module = "RESTAPI";
				RestAPIRequest request = (RestAPIRequest) subOperation.get("REST_API_REQUEST");
				executorObject = (subOperation.has("SUB_OPERATION_IMPLEMENTATION_CLASS")) ? (SubOperationInterface) Class.forName(subOperation.getString("SUB_OPERATION_IMPLEMENTATION_CLASS")).getConstructor(new Class[] { Long.class, RestAPIRequest.class, String.class }).newInstance(new Object[] { subOperationId, request, request.getUrl() }) : new RestImpl(subOperationId, request, request.getUrl());
				break;
			case "CMDLET":
				module = "CMDLET";
				String cmdlet = subOperation.getString("CMDLET");
				// For shared mailboxes, make sure the identity really is a shared mailbox before running the cmdlet
				if ((task.getString("OBJECT_TYPE").equalsIgnoreCase("SHARED_MAILBOX")) && (SubOperationImpl.Type.get(subOperation.getInt("TYPE")) != SubOperationImpl.Type.CREATE)) {
					// The guard is added for every sub-operation type except CREATE, and the
					// %identity% placeholder is left in the text as is.
					cmdlet = "$mailbox = Get-Mailbox -Identity %identity%;if($mailbox -eq $null -or $mailbox.RecipientTypeDetails -ne 'SharedMailbox'){Write-Error \"user not found\" -ErrorId \"ObjectNotFound\"; break; };" + cmdlet;
				}
				// containsMacro is the negation of IS_DEFAULT_APPEND; a missing key makes
				// getBoolean throw.
				boolean containsMacro = !subOperation.getBoolean("IS_DEFAULT_APPEND");
				switch (O365SessionHandler.SessionType.valueOf(O365SessionHandler.SessionType.getSessionType(subOperation.getInt("MODULE")).toString())) {
				case EXCHANGE:
					executorObject = (subOperation.has("SUB_OPERATION_IMPLEMENTATION_CLASS")) ? (SubOperationInterface) Class.forName(subOperation.getString("SUB_OPERATION_IMPLEMENTATION_CLASS")).getConstructor(new Class[] { Long.class, String.class, O365SessionHandler.SessionInfo.class, Boolean.class }).newInstance(new Object[] { subOperationId, cmdlet, sessionInfo, Boolean.valueOf(containsMacro) }) : new ExchangeCmdletImpl(subOperationId, cmdlet, sessionInfo, Boolean.valueOf(containsMacro));

					break;
				case MSOL:
					executorObject = (subOperation.has("SUB_OPERATION_IMPLEMENTATION_CLASS")) ? (SubOperationInterface) Class.forName(subOperation.getString("SUB_OPERATION_IMPLEMENTATION_CLASS")).getConstructor(new Class[] { Long.class, String.class, O365SessionHandler.SessionInfo.class, Boolean.class }).newInstance(new Object[] { subOperationId, cmdlet, sessionInfo, Boolean.valueOf(containsMacro) }) : new MsolCmdletImpl(subOperationId, cmdlet, sessionInfo, Boolean.valueOf(containsMacro));

					break;
				case AZURE:
					executorObject = (subOperation.has("SUB_OPERATION_IMPLEMENTATION_CLASS")) ? (SubOperationInterface) Class.forName(subOperation.getString("SUB_OPERATION_IMPLEMENTATION_CLASS")).getConstructor(new Class[] { Long.class, String.class, O365SessionHandler.SessionInfo.class, Boolean.class }).newInstance(new Object[] { subOperationId, cmdlet, sessionInfo, Boolean.valueOf(containsMacro) }) : new AzureCmdletImpl(subOperationId, cmdlet, sessionInfo, Boolean.valueOf(containsMacro));
					break;
				// A module other than the three leaves executorObject null, and the first setter
				// below then throws, which the catch turns into a generic initialization error.
				// The same happens for a method that is neither RESTAPI nor CMDLET.
				default:
					break;
				}

				break;
			}

			// O365_ACCOUNT_ID has to be present in the task JSON; otherwise getLong throws.
			executorObject.setAccountId(Long.valueOf(task.getLong("O365_ACCOUNT_ID")));
			executorObject.setBreakOnFailure(subOperation.optBoolean("IS_MANDATORY"));
			// Parameters come from the parameter map of this module's tables, and the call reads
			// the task input's CSV options, writing appendcsvvalues into uiInputs when options
			// exist.
			fillWithParamListAndJSONTransformer(executorObject, subOperationId, module, uiInputs, task);
			executorObject.setOutputParams(getOutputParams(subOperationId, module));
			executorObject.setValueRule((Rule) subOperation.opt("VALUE_RULE"));
			executorObject.setAvailabilityRule((Rule) subOperation.opt("AVAILABILITY_RULE"));
			executorObject.setSubOperationType(subOperation.getInt("TYPE"));
			return executorObject;
		} catch (Exception e) {
			String msg = "Error while initializing operation object";
			logger.log(Level.SEVERE, msg, e);
			throw new Exception(msg);
		}
	}

	/**
	 * Checks a CSV file against several tasks and returns true as soon as one task's mandatory
	 * headers are all present among the file's header keys, compared exactly. For example, take
	 * task A, which requires Name and Mail, and task B, which has no CSV configuration, with a
	 * file that has only Name: A fails, B passes, and the result is true. An empty task list gives
	 * false. The reader is released in finally, and errors are rethrown unchanged.
	 */
	public static boolean validateCSVHeadersForTask(ArrayList tasks, String file) throws Exception {
		CSVProcessor reader = null;
		try {
			reader = new CSVProcessor(file);
			Map headers = reader.getHeaderMap();
			boolean mandatoryMissing = false;
			boolean atleastOne = false;
			// True as soon as one task finds all of its mandatory headers in the file
			for (Object task : tasks) {
				mandatoryMissing = false;
				// getDefaultCSVConfig returns null for a task with no CSV configuration: such a
				// task has no mandatory headers.
				JSONObject props = getDefaultCSVConfig((Long) task);
				if (props == null) {
					props = new JSONObject();
				}
				logger.info(props.toString());

				List<String> mandatoryHeaders = props.has("MANDATORY_HEADERS") ? Arrays.asList(props.getString("MANDATORY_HEADERS").split(",")) : null;
				List<String> optionalHeaders = props.has("OPTIONAL_HEADERS") ? Arrays.asList(props.getString("OPTIONAL_HEADERS").split(",")) : null;
				if (mandatoryHeaders != null) {
					for (String mandatoryHeader : mandatoryHeaders) {
						if (!headers.containsKey(mandatoryHeader)) {
							mandatoryMissing = true;
							break;
						}
					}
				}
				if (!mandatoryMissing) {
					atleastOne = true;
					return atleastOne;
				}
			}

			return atleastOne;
		} catch (Exception e) {
			throw e;
		} finally {
			if (reader != null)
				reader.releaseResources();
		}
	}

	/**
	 * Finds the sub-operation's row in the in-memory DataObject by UNIQUE_ID and builds a request
	 * from its REST_API_URL_PATH_ID through RestAPIUtil; returns null when the DataObject has no
	 * such row.
	 */
	public static RestAPIRequest getRestAPIRequest(DataObject dO, Long subOperationId, Long accountId) throws Exception {
		RestAPIRequest restApi = null;
		Criteria c = new Criteria(Column.getColumn("O312KilbOinaDPPt", "UNIQUE_ID"), subOperationId, 0);
		Row r = dO.getRow("O312KilbOinaDPPt", c);
		if (r != null) {
			restApi = RestAPIUtil.getRestAPIRequest((Long) r.get("REST_API_URL_PATH_ID"));
		}
		return restApi;
	}

	public static void getRestAPIInformation(JSONObject object, DataObject dO, Long subOperationId, Long accountId) throws Exception {
		object.put("REST_API_REQUEST", getRestAPIRequest(dO, subOperationId, accountId));
	}

	/**
	 * Maps parameter names to their raw display-name keys, unlocalized. A DataAccessException is
	 * logged at SEVERE and yields an empty map.
	 */
	public static HashMap<String, String> getParamVsDisplayNames(List<String> params) {
		HashMap<String, String> map = new HashMap();
		try {
			Criteria c = new Criteria(Column.getColumn("O365Parameters", "PARAMETER_NAME"), params.toArray(), 8);
			DataObject dO = CommonUtil.getPersistenceLite().get("O365Parameters", c);
			Iterator<Row> rows = dO.getRows("O365Parameters");
			while (rows.hasNext()) {
				Row r = rows.next();
				map.put((String) r.get("PARAMETER_NAME"), (String) r.get("PARAMETER_DISPLAY_NAME"));
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "", e);
		}
		return map;
	}

	/**
	 * Looks up the cmdlet text through a criteria on O365MgmtCmdlets.UNIQUE_ID, relying on the
	 * DataObject to relate it to the O365Cmdlets row; MODULE is read from the O365MgmtCmdlets row
	 * itself. Nothing is added when the DataObject is empty or no cmdlet matches.
	 */
	public static void getCmdletInformation(JSONObject object, Long subOperationId, DataObject dataObject) throws Exception {
		if (!dataObject.isEmpty()) {
			Row r = dataObject.getRow("O365Cmdlets", new Criteria(Column.getColumn("O365MgmtCmdlets", "UNIQUE_ID"), subOperationId, 0));
			if (r != null) {
				object.put("CMDLET", r.get("CMDLET"));
				object.put("IS_DEFAULT_APPEND", r.get("IS_DEFAULT_APPEND"));
				object.put("MODULE", dataObject.getRow("O365MgmtCmdlets", new Criteria(Column.getColumn("O365MgmtCmdlets", "UNIQUE_ID"), subOperationId, 0)).get("MODULE"));
			}
		}
	}

	/**
	 * Fetches the parameter mapping rows of one sub-operation together with their
	 * O365MgmtOperationsVsParams and O365Parameters rows, then builds the parameter list from that
	 * DataObject.
	 */
	public static void fillWithParamListAndJSONTransformer(SubOperationInterface executionObject, Long subOperationId, String method, Map<String, String> uiInputs, JSONObject task) throws Exception {
		List<String> tables = new ArrayList();
		JSONObject tableObject = getTableObject(method);
		String tableName = tableObject.getString("PARAM_MAP_TABLE");
		tables.add(tableName);
		tables.add("O365MgmtOperationsVsParams");
		tables.add("O365Parameters");
		fillWithParamListAndJSONTransformer(executionObject, CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn(tableName, tableObject.getString("PARAM_MAP_COLUMN")), subOperationId, 0)), uiInputs, task, tableName);
	}

	/**
	 * Builds the Parameter list and JSONTransformer for one executor. CSV options of the task
	 * input are applied first, which needs TASK_INPUT_ID in the task and an input row for it. Any
	 * failure is logged, and the executor still gets the parameters built so far and a null
	 * transformer, because both setters run after the catch; a missing input row therefore leaves
	 * the executor with no parameters.
	 */
	public static void fillWithParamListAndJSONTransformer(SubOperationInterface executionObject, DataObject dO, Map<String, String> paramVsValue, JSONObject task, String tableName) {
		List<Parameter> parameterList = new ArrayList();
		JSONTransformer jsonTransformer = null;
		try {
			Set<String> nullables = new HashSet();
			Set<String> ignored = new HashSet();
			setCSVOptions(getTaskInputDetail(Long.valueOf(task.getLong("TASK_INPUT_ID"))).opt("CSV_OPTIONS"), nullables, ignored, paramVsValue);

			// Rows are processed in UNIQUE_ID order, which sets the parameter order and the key
			// order of the transformer model.
			dO.sortRows(tableName, new SortColumn[] { new SortColumn(tableName, "UNIQUE_ID", true) });
			JSONObject model = new JSONObject();
			ArrayList<String> keyOrder = new ArrayList();
			Iterator<Row> rows1 = dO.getRows(tableName);
			while (rows1.hasNext()) {
				Row paramMapRow = rows1.next();
				Row paramRow = dO.getRow("O365MgmtOperationsVsParams", new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "OPERATION_PARAM_ID"), paramMapRow.get("OPERATION_PARAM_ID"), 0));
				Row r = dO.getRow("O365Parameters", new Criteria(Column.getColumn("O365Parameters", "PARAMETER_ID"), paramRow.get("PARAMETER_ID"), 0));
				String paramName = (String) r.get("PARAMETER_NAME");
				Parameter parameter = new Parameter();
				parameter.setNameWithCase((String) r.get("PARAMETER_NAME"));
				// A parameter is nullable only if its mapping allows it and either the CSV options
				// marked it under CLEAR_IF_EMPTY or its input value is "-". For example, a
				// nullable parameter given "-" is nullable even when CLEAR_IF_EMPTY is false.
				parameter.setNullable(((((Boolean) paramRow.get("IS_NULLABLE_PARAMETER")).booleanValue()) && ((nullables.contains(paramName)) || ("-".equalsIgnoreCase(paramVsValue.get(paramName))))));
				parameter.setCloseWithQuotes(((Boolean) paramRow.get("CLOSE_WITH_QUOTES")).booleanValue());
				parameter.setIdentity(((Boolean) paramRow.get("IS_IDENTITY_ATTRIB")).booleanValue());
				// Under UI control, a non-identity parameter without a DEFAULT_VALUE is ignored
				// when its input is missing or n_a, compared without case; every other parameter
				// is ignored only if the CSV options left it unchecked.
				if ((task.getBoolean("UI_CONTROL_DURING_EXECUTION")) && (!parameter.isIdentity()) && (paramRow.get("DEFAULT_VALUE") == null)) {
					parameter.setIgnored(((paramVsValue.get(paramName) == null) || (paramVsValue.get(paramName).equalsIgnoreCase("n_a"))));
				} else {
					parameter.setIgnored(ignored.contains(paramName));
				}
				// An input value overrides the mapping's DEFAULT_VALUE; with no input, the default
				// is used, which may be null.
				parameter.setDefaultValue((paramVsValue != null) && (paramVsValue.get(paramName) != null) ? paramVsValue.get(paramName) : (String) paramRow.get("DEFAULT_VALUE"));
				// DATA_TYPE is stored as a string and parsed to an int; a non-numeric value throws
				// and ends the loop.
				parameter.setDataType(ColumnDataType.getColumnDataType(Integer.valueOf((String) paramRow.get("DATA_TYPE")).intValue()));
				parameter.setMandatory(((Boolean) paramRow.get("IS_MANDATORY")).booleanValue());
				parameter.setRuleId((Long) paramRow.get("RULE_ID"));
				// Cmdlet and REST parameter names fall back to PARAMETER_NAME when the mapping
				// gives none.
				parameter.setCmdletParamName(paramRow.get("CMDLET_PARAM_NAME") != null ? (String) paramRow.get("CMDLET_PARAM_NAME") : paramName);
				parameter.setRestApiParamName(paramRow.get("REST_API_PARAM_NAME") != null ? (String) paramRow.get("REST_API_PARAM_NAME") : paramName);
				parameter.setName(paramName);
				parameter.setIncludeInSummaryView(((Boolean) paramRow.get("INCLUDE_SUMMARY_VIEW")).booleanValue());
				parameterList.add(parameter);

				String transformerModel = (String) paramRow.get("TRANSFORMER_MODEL");
				// Transformer models of all parameters accumulate into one model and key order,
				// from which the single JSONTransformer is built after the loop.
				if (transformerModel != null) {
					com.calvodex.o365.server.util.CommonUtil.updateTransformerModel(paramName, transformerModel, model, keyOrder);
				}
			}
			jsonTransformer = new JSONTransformer(model, keyOrder);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "TaskUtils -> getParameterList : ", e);
		}
		executionObject.setParameterList(parameterList);
		executionObject.setJsonTransformer(jsonTransformer);
	}

	/**
	 * Output parameter names for several sub-operations, taken from mappings flagged
	 * IS_FOR_OUTPUT.
	 */
	public static List<String> getOutputParams(Object[] subOperationIds, String method) throws Exception {
		JSONObject tableObject = getTableObject(method);
		String tableName = tableObject.getString("PARAM_MAP_TABLE");
		Criteria criteria = new Criteria(Column.getColumn(tableName, tableObject.getString("PARAM_MAP_COLUMN")), subOperationIds, 8);
		criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "IS_FOR_OUTPUT"), Boolean.valueOf(true), 0));
		return getParams(tableName, criteria);
	}

	/**
	 * Same query for a single sub-operation id; getSubOperationObject uses this form.
	 */
	public static List<String> getOutputParams(Long subOperationId, String method) throws Exception {
		JSONObject tableObject = getTableObject(method);
		String tableName = tableObject.getString("PARAM_MAP_TABLE");
		Criteria criteria = new Criteria(Column.getColumn(tableName, tableObject.getString("PARAM_MAP_COLUMN")), subOperationId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "IS_FOR_OUTPUT"), Boolean.valueOf(true), 0));
		return getParams(tableName, criteria);
	}

	/**
	 * Parameters for the summary view: the INCLUDE_SUMMARY_VIEW criteria pair the flag with true
	 * or with null, joined by or, so parameters without a flag are picked along with those where
	 * it is set.
	 */
	public static List<String> getSummaryParams(Object[] subOperationIds, String method) throws Exception {
		JSONObject tableObject = getTableObject(method);
		String tableName = tableObject.getString("PARAM_MAP_TABLE");
		Criteria criteria = new Criteria(Column.getColumn(tableName, tableObject.getString("PARAM_MAP_COLUMN")), subOperationIds, 8);
		criteria = criteria.and(new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "INCLUDE_SUMMARY_VIEW"), Boolean.valueOf(true), 0).or(new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "INCLUDE_SUMMARY_VIEW"), null, 0)));
		return getParams(tableName, criteria);
	}

	/**
	 * Reads the mapping, parameter and O365Parameters rows matching the criteria and returns the
	 * PARAMETER_NAME of each O365Parameters row; no match gives an empty list.
	 */
	private static List<String> getParams(String tableName, Criteria criteria) throws Exception {
		List<String> result = new ArrayList();
		List<String> tables = new ArrayList();
		tables.add(tableName);
		tables.add("O365MgmtOperationsVsParams");
		tables.add("O365Parameters");
		DataObject dO = CommonUtil.getPersistenceLite().get(tables, criteria);
		if (!dO.isEmpty()) {
			Iterator<Row> rows = dO.getRows("O365Parameters");
			while (rows.hasNext()) {
				result.add((String) rows.next().get("PARAMETER_NAME"));
			}
		}
		return result;
	}

	/**
	 * If getOperationDetailsForTask fails, it returns null; the helper below then fails on
	 * length(), logs the error and returns an empty map.
	 */
	public static HashMap<String, String> getDataColNameMap(Long taskId, Long accountId) {
		return getDataColNameMap(getOperationDetailsForTask(taskId, accountId));
	}

	/**
	 * Merges the per-method name maps of all operations into one plain HashMap. The result is
	 * case-sensitive even though each per-call map ignores case, and a later operation overwrites
	 * an earlier one's column for the same parameter name.
	 */
	public static HashMap<String, String> getDataColNameMap(JSONArray operations) {
		HashMap<String, String> attribColNameMapping = new HashMap();
		try {
			for (int i = 0; i < operations.length(); i++) {
				JSONObject operation = operations.getJSONObject(i);
				Object[] subOperationIds = getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
				attribColNameMapping.putAll(getDataTableColNameMap(subOperationIds, operation.getString("METHOD")));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "TaskUtils -> getDataColNameMap : ", e);
		}
		return attribColNameMapping;
	}

	/**
	 * Concatenates output parameter names across operations, duplicates included; errors propagate
	 * to the caller.
	 */
	public static List<String> getOutputParams(JSONArray operations) throws Exception {
		List<String> result = new ArrayList();
		for (int i = 0; i < operations.length(); i++) {
			JSONObject operation = operations.getJSONObject(i);
			Object[] subOperationIds = getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
			result.addAll(getOutputParams(subOperationIds, operation.getString("METHOD")));
		}
		return result;
	}

	/**
	 * Merges the column-to-display-name maps of all operations; a later operation wins for a
	 * repeated column, and an error stops the merge with what was gathered.
	 */
	public static HashMap<String, String> getDataColDisplayNameMap(JSONArray operations) {
		HashMap<String, String> attribColNameMapping = new HashMap();
		try {
			for (int i = 0; i < operations.length(); i++) {
				JSONObject operation = operations.getJSONObject(i);
				Object[] subOperationIds = getSubOperationIds(operation.getJSONArray("SUB_OPERATION_DETAILS"));
				attribColNameMapping.putAll(getDataTableColDisplayNameMap(subOperationIds, operation.getString("METHOD")));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "TaskUtils -> getDataColNameMap : ", e);
		}
		return attribColNameMapping;
	}

    /**
     * Groups the modules mapped to one operation by PRIORITY and checks that each group holds at
     * least one usable module: one whose name contains EXCHANGE, or contains MSOL or AZURE with
     * that module installed. An operation with no mapped rows throws IllegalStateException from
     * checkState, naming the operation id. For example, groups 1=[MSOL, EXCHANGE] and 2=[AZURE]
     * without AzureAD pass group 1 and throw for group 2 with the no_azuread_module message. The
     * key is no_module only when the group lists MSOL exactly.
     */
    public static Multimap<Integer, String> getRequiredModules(Long operationId) throws Exception {

        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();

        // Find out which modules this operation requires, grouped by priority
        SelectQuery cmdletSelectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOpsVsCmdlets"));
        cmdletSelectQuery
                .setCriteria(new Criteria(Column.getColumn("O365MgmtOpsVsCmdlets", "OPERATION_ID"), operationId, 0));
        cmdletSelectQuery.addSelectColumn(Column.getColumn("O365MgmtOpsVsCmdlets","*"));

        DataObject dataObject = CommonUtil.getPersistence().get(cmdletSelectQuery);

        Preconditions.checkState(!dataObject.isEmpty(), "No cmdlets are mapped to operation %s", operationId);

        ArrayListMultimap<Integer, String> multimap = ArrayListMultimap.create();

        Row cmdlet;
        for (Iterator rows = dataObject.getRows("O365MgmtOpsVsCmdlets"); rows.hasNext();) {
            cmdlet = (Row) rows.next();
            multimap.put((Integer) cmdlet.get("PRIORITY"), (String) cmdlet.get("MODULE"));
        }

        boolean hasMsolModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
        boolean hasAzureADModule = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");
        String key = null;
        for (Integer priority : multimap.keySet()) {
            boolean hasModule = false;
            for (String module : multimap.get(priority)) {
                hasModule = hasModule || module.contains("EXCHANGE") || (module.contains("MSOL") && hasMsolModule) || (module.contains("AZURE") && hasAzureADModule);
            }
            if (!hasModule) {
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
     * Returns details of only the first operation of the task in OPERATION_PRIORITY order, with
     * its module groups under REQUIRED_MODULES or the module error under MODULE_DEPENDENCY.
     * Returns null when the task has no operation or when any error other than a module error
     * occurs; those errors are printed to standard error, not logged.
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
                try {
                    // REQUIRED_MODULES holds the Multimap object itself, not a JSON structure.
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
     * Builds one CmdletHandler per PRIORITY group of the operation's cmdlets, taking the first
     * cmdlet in each group whose module has an open session. For example, if priority 1 lists an
     * EXCHANGE cmdlet without a session and then an MSOL cmdlet with one, the MSOL cmdlet is used
     * and later priority-1 rows are skipped. A row without a session does not claim its priority,
     * since addedGroups is touched only after the session check passes. Errors are printed and
     * rethrown, and all datasets are closed in finally.
     */
    public static List<CmdletHandler> getCmdletConstructorForUser(
            final Long operationId,
            final Long userId,
            final String objectType,
            final O365SessionHandler.SessionInfo sessionInfo,
            final JSONObject csvOptions
    ) throws Exception {

        final List<CmdletHandler> handlers = new ArrayList<CmdletHandler>();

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

                final CmdletHandler cmdletHandler = new CmdletHandler();
                cmdletHandler.cmdlet = cmdletDataset.getAsString("CMDLET");
                cmdletHandler.setCSVOptions(csvOptions);
                cmdletHandler.isDefaultAppend = cmdletDataset.getAsBoolean("IS_DEFAULT_APPEND");
                cmdletHandler.objectType = objectType;

                // Only one cmdlet per priority group, and only for modules with an open session
                if (sessionInfo.hasSession(O365SessionHandler.SessionType.valueOf(cmdletDataset.getAsString("MODULE")))
                        && addedGroups.add(cmdletDataset.getAsLong("PRIORITY"))) {

                    cmdletHandler.sessionType = O365SessionHandler.SessionType.valueOf(cmdletDataset.getAsString("MODULE"));

                    // The observable runs its query inside subscribe on this thread, so the
                    // handler's input attributes are complete before the code below continues. It
                    // opens its own connection, and the DataSet passed in is a cursor that is
                    // valid only during the callback. This subscribe has no error handler, so a
                    // query error surfaces as an exception from subscribe and reaches the outer
                    // catch.
                    getInputAttributesObservable(new Long[]{operationId}, null).subscribe(new Action1<DataSet>() {

                        @Override
                        public void call(DataSet inputArrtibsDataset) {

                            try {

                                String attribute = inputArrtibsDataset.getAsString("PARAMETER_NAME");

                                cmdletHandler.addInputAttribute(attribute);

                                if (inputArrtibsDataset.getAsBoolean("IS_IDENTITY_ATTRIB")) {
                                    cmdletHandler.addIdentityAttribute(attribute);
                                } else if (inputArrtibsDataset.getAsBoolean("IS_MANDATORY")) {
                                    cmdletHandler.addMandatoryAttribute(attribute);
                                }

                                if (!isNullOrEmpty(inputArrtibsDataset, "DEFAULT_VALUE")) {
                                    cmdletHandler.addDefaultValue(attribute, inputArrtibsDataset.getAsString("DEFAULT_VALUE"));
                                }

                                if (inputArrtibsDataset.getAsBoolean("CLOSE_WITH_QUOTES")) {
                                    cmdletHandler.closeAttributeWithQuote(attribute);
                                }

                                // ATTRIB_DATA_TYPE is used as an index into ObjectType.values(),
                                // so stored numbers must follow that enum's declaration order; an
                                // out-of-range value throws inside this callback, is printed, and
                                // leaves the attribute without a type.
                                cmdletHandler.setAttributeDataType(attribute, ObjectType.values()[inputArrtibsDataset.getAsLong("ATTRIB_DATA_TYPE").intValue()]);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The output query depends only on the operation id, so every handler built
                    // for the operation gets the same output attributes; only attributes not
                    // flagged IS_FROM_INPUT are added.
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
                        if (!outputArrtibsDataset.getAsBoolean("IS_FROM_INPUT")) {
                            cmdletHandler.addOutputAttribute(outputArrtibsDataset.getAsString("ATTRIB_NAME"));
                        }
                    }

                    // Only handlers that passed the session and priority check are built and
                    // returned; those created for other rows are discarded.
                    handlers.add(cmdletHandler.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtil.safeClose(connection, cmdletDataset, outputArrtibsDataset);
        }
        return handlers;
    }

    /**
     * Returns the lowercased names of output attributes not flagged IS_FROM_INPUT for the given
     * operations. A null array fails through Preconditions; query errors are printed, and the
     * names gathered so far are returned.
     */
    public static List<String> getOutputAttributes(Long[] operationIds) {

        Preconditions.checkNotNull(operationIds);

        final List<String> outputAttributes = new ArrayList<String>();
        DataSet outputArrtibsDataset = null;
        Connection connection = null;

        try {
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
     * Collects the lowercased names of parameters matched by IS_MANDATORY and DEFAULT_VALUE
     * conditions with true and null. Identity parameters go under IDENTITY_ATTRIBS and the rest
     * under MANDATORY_ATTRIBS. The subscription runs synchronously, so both lists are filled
     * before the map is returned.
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
     * Lists the lowercased names of all input parameters of the operations in PRIORITY order; a
     * parameter shared by two operations appears twice.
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
     * Maps lowercased parameter names to their data column for one operation. Returns null, not an
     * empty map, when no parameter has a column, so callers must check for null.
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
     * The LinkedHashMap keeps the PRIORITY order of the query; values are the raw display-name
     * keys lowercased, not localized text.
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
     * Wraps the input-parameter query of the given operations in a cold Observable: each subscribe
     * builds and runs the query again on a new connection, optionally narrowed by customCriteria.
     * Rows are emitted in PRIORITY order as the same DataSet cursor, so subscribers must read the
     * values they need during the callback. The cursor and connection are closed once the rows are
     * exhausted or the query fails, and query errors go to onError.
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
                    subscriber.onError(exception);
                } finally {
                    DBUtil.safeClose(connection, inputArrtibsDataset);
                }

                subscriber.onCompleted();
            }

        });
    }
}
