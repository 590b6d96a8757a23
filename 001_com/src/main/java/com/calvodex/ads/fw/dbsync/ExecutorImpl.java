/*
 * Resolves the module to its first table through DBSyncModulesContainer, maps each incoming column
 * name to a table column, and joins the values of the unique columns into one AND criteria for
 * DataAccess. A delete removes the matching rows. Any other operation sets every mapped value on a
 * new row or on the first row found, after converting it to the column's type through TableInfo.
 * Every exception is caught and logged, and its text is returned.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.TableInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies a sync row received from an integrated product (MODULE_NAME, OPERATION 1 insert,
 * 2 update, 3 delete, COLUMNS of NAME and VALUE) to the module's table. The row is found by the
 * module's unique columns; a module without unique columns is a single-row table. An update of
 * a row that does not exist adds it. Returns "success" or the reason of the failure.
 */
public class ExecutorImpl {
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	public String execute(JSONObject jsonRow) {
		try {
			String moduleName = jsonRow.getString("MODULE_NAME");
			int operation = jsonRow.getInt("OPERATION");
			String tableName = DBSyncModulesContainer.getTableForModule(moduleName);
			if (tableName == null) {
				return "No table for the module " + moduleName;
			}
			Map<String, Object> values = new HashMap<String, Object>();
			JSONArray columns = jsonRow.getJSONArray("COLUMNS");
			for (int i = 0; i < columns.length(); i++) {
				JSONObject column = columns.getJSONObject(i);
				String tableColumn = getTableColumn(tableName, column.getString("NAME"));
				if (tableColumn != null) {
					// Columns with no table mapping are dropped without error. A JSON null VALUE
					// becomes a Java null, and any other VALUE becomes its string form.
					values.put(tableColumn, column.isNull("VALUE") ? null : column.get("VALUE").toString());
				}
			}
			// With no unique columns the criteria stays null, so the whole table is read. A delete
			// then removes every row.
			Criteria criteria = null;
			for (String unique : DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName)) {
				if (!values.containsKey(unique)) {
					return "The row of " + moduleName + " has no " + unique;
				}
				Criteria c = new Criteria(Column.getColumn(tableName, unique), convert(tableName, unique, (String) values.get(unique)), QueryConstants.EQUAL);
				criteria = criteria == null ? c : criteria.and(c);
			}
			DataObject dataObject = DataAccess.get(tableName, criteria);
			if (operation == Row.DELETE) {
				if (!dataObject.isEmpty()) {
					// The rows are collected first, so no deletion runs while the iterator over
					// them is open.
					List<Row> rows = new ArrayList<Row>();
					Iterator<Row> it = dataObject.getRows(tableName);
					while (it.hasNext()) {
						rows.add(it.next());
					}
					for (Row r : rows) {
						dataObject.deleteRow(r);
					}
					DataAccess.update(dataObject);
				}
				return "success";
			}
			// Insert and update take this same path, so an insert that matches an existing row
			// updates that row.
			boolean isNew = dataObject.isEmpty();
			// When the criteria matches several rows, only the first one is changed.
			Row row = isNew ? new Row(tableName) : dataObject.getFirstRow(tableName);
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				row.set(entry.getKey(), convert(tableName, entry.getKey(), (String) entry.getValue()));
			}
			if (isNew) {
				dataObject.addRow(row);
				DataAccess.add(dataObject);
			} else {
				dataObject.updateRow(row);
				DataAccess.update(dataObject);
			}
			return "success";
		} catch (Exception e) {
			// Some exceptions have no message, so their toString is returned instead.
			String result = e.getMessage() != null ? e.getMessage() : e.toString();
			out.log(Level.INFO, "Unable to Execute Row - Reason : " + result, e);
			return result;
		}
	}

	private static String getTableColumn(String tableName, String moduleColumn) {
		for (JSONObject details : DBSyncModulesContainer.getColumnSyncDetails(tableName)) {
			// For ADSMailSettings the module column name is the upper-cased column name, so a real
			// column name in any case matches.
			if (details.getString("MODULE_COLUMN_NAME").equalsIgnoreCase(moduleColumn)) {
				return details.getString("COLUMN_NAME");
			}
		}
		return null;
	}

	/** The string value of a column in the column's own type. */
	private static Object convert(String tableName, String column, String value) {
		if (value == null) {
			return null;
		}
		// For example, BIGINT with " 42 " gives Long 42. Text that is not a number throws, and
		// execute returns that error. For BOOLEAN, anything but "true" in any case gives false.
		// Unlisted types keep the untrimmed string.
		String type = TableInfo.get(tableName).getDataType(column);
		if ("INTEGER".equals(type) || "TINYINT".equals(type)) {
			return Integer.valueOf(value.trim());
		} else if ("BIGINT".equals(type)) {
			return Long.valueOf(value.trim());
		} else if ("BOOLEAN".equals(type)) {
			return Boolean.valueOf(value.trim());
		} else if ("DOUBLE".equals(type) || "FLOAT".equals(type)) {
			return Double.valueOf(value.trim());
		} else if ("DECIMAL".equals(type)) {
			return new BigDecimal(value.trim());
		}
		return value;
	}
}
