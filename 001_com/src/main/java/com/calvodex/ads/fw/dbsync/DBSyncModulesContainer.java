package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.internal.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The tables whose rows are synchronized with the integrated products, each under the module
 * name the other products know it by, with the module name of each synchronized column and the
 * columns that identify a row (unique columns). A table whose module maps no columns
 * (ADSMailSettings) syncs every column of the table under its own name.
 */
public class DBSyncModulesContainer {

	/** table name, module name, then column pairs: table column, module column ("*" unique). */
	private static final String[][] MODULES = {
		{ "ADSMailSettings", "ADSMailSettings" },
		{ "ADSDomainConfiguration", "DomainConfiguration",
			"DOMAIN_NAME", "*DomainName",
			"DOMAIN_FLAT_NAME", "DomainFlatName",
			"DOMAIN_DNS_NAME", "DomainDNSName",
			"IS_DEFAULT_DOMAIN", "IsDefaultDomain",
			"IS_AUTHENTICATION_REQUIRED", "IsAuthRequired",
			"USER_DISTINGUISHED_NAME", "UserName",
			"PASSWORD", "Password" },
		{ "RMPDomainConfiguration", "DomainConfiguration",
			"DOMAIN_NAME", "*DomainName" }
	};

	private static final Map<String, String> tableModuleMap = new LinkedHashMap<String, String>();
	private static final Map<String, Map<String, JSONObject>> tableColumns = new LinkedHashMap<String, Map<String, JSONObject>>();

	static {
		for (String[] module : MODULES) {
			tableModuleMap.put(module[0], module[1]);
			Map<String, JSONObject> columns = new LinkedHashMap<String, JSONObject>();
			for (int i = 2; i + 1 < module.length; i += 2) {
				boolean unique = module[i + 1].startsWith("*");
				columns.put(module[i], columnDetails(module[0], module[1], module[i], unique ? module[i + 1].substring(1) : module[i + 1], unique));
			}
			tableColumns.put(module[0], columns);
		}
	}

	private static JSONObject columnDetails(String table, String module, String column, String moduleColumn, boolean unique) {
		JSONObject details = new JSONObject();
		details.put("TABLE_NAME", table);
		details.put("MODULE_NAME", module);
		details.put("COLUMN_NAME", column);
		details.put("MODULE_COLUMN_NAME", moduleColumn);
		details.put("IS_UNIQUE", unique);
		return details;
	}

	/** Synchronized table to its module name. */
	public static Map<String, String> getTableModuleMap() {
		return Collections.unmodifiableMap(tableModuleMap);
	}

	/** The first table of the module (the one rows of the module are written to), or null. */
	public static String getTableForModule(String moduleName) {
		for (Map.Entry<String, String> entry : tableModuleMap.entrySet()) {
			if (entry.getValue().equals(moduleName)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * The sync details (TABLE_NAME, MODULE_NAME, COLUMN_NAME, MODULE_COLUMN_NAME, IS_UNIQUE) of a
	 * column, or null when the column is not synchronized or the table has no such column.
	 */
	public static JSONObject getColumnSyncDetails(String tableName, String columnName) {
		String table = findTable(tableName);
		if (table == null || columnName == null || !TableInfo.exists(table) || !TableInfo.get(table).hasColumn(columnName)) {
			return null;
		}
		Map<String, JSONObject> columns = tableColumns.get(table);
		if (columns.isEmpty()) {
			String column = columnName.toUpperCase();
			return columnDetails(table, tableModuleMap.get(table), column, column, false);
		}
		for (Map.Entry<String, JSONObject> entry : columns.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(columnName)) {
				return new JSONObject(entry.getValue().toString());
			}
		}
		return null;
	}

	/** The sync details of every synchronized column of the table that the table has. */
	public static List<JSONObject> getColumnSyncDetails(String tableName) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		String table = findTable(tableName);
		if (table == null || !TableInfo.exists(table)) {
			return result;
		}
		for (String column : TableInfo.get(table).getColumns()) {
			JSONObject details = getColumnSyncDetails(table, column);
			if (details != null) {
				result.add(details);
			}
		}
		return result;
	}

	/** The table columns that identify a row of the module (in its first table). */
	public static List<String> getUniqueTableColumnsForModule(String moduleName) {
		List<String> result = new ArrayList<String>();
		String table = getTableForModule(moduleName);
		if (table != null) {
			for (JSONObject details : tableColumns.get(table).values()) {
				if (details.getBoolean("IS_UNIQUE")) {
					result.add(details.getString("COLUMN_NAME"));
				}
			}
		}
		return result;
	}

	/**
	 * The value sent for a column; values travel as their string form, so the string is returned
	 * as it is.
	 */
	public static Object getColumnValue(String tableName, String columnName, String value, JSONObject columnSyncDetails) throws Exception {
		return value;
	}

	private static String findTable(String tableName) {
		if (tableName == null) {
			return null;
		}
		for (String table : tableModuleMap.keySet()) {
			if (table.equalsIgnoreCase(tableName)) {
				return table;
			}
		}
		return null;
	}
}
