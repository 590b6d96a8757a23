package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns changed rows of the synchronized tables into sync rows (MODULE_NAME, OPERATION 1
 * insert, 2 update, 3 delete, COLUMNS of NAME, VALUE, ORIGINAL_VALUE) and puts them in the sync
 * log. A product subclass may build the rows of a table itself with createRow, addColumn and
 * addRowtoEvent.
 */
public class PublisherImpl {

	private JSONObject currentRow = null;

	/** Publishes all synchronized columns of the row. */
	public void addRow(Row row) throws Exception {
		publish(row, null);
	}

	/** Publishes the given columns of the row, and the columns that identify it. */
	public void addRow(Row row, List<String> columnList) throws Exception {
		publish(row, columnList);
	}

	private void publish(Row row, List<String> columnList) throws Exception {
		String tableName = row.getOriginalTableName();
		String moduleName = DBSyncModulesContainer.getTableModuleMap().get(tableName);
		if (moduleName == null) {
			return;
		}
		List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
		int operation = row.getOperationIndex() == Row.NO_OPERATION ? Row.UPDATE : row.getOperationIndex();
		createRow(moduleName, operation);
		for (JSONObject details : DBSyncModulesContainer.getColumnSyncDetails(tableName)) {
			String column = details.getString("COLUMN_NAME");
			if (columnList != null && !containsIgnoreCase(columnList, column) && !uniqueColumns.contains(column)) {
				continue;
			}
			Object value = row.get(column);
			Object originalValue = row.getOriginalValue(column);
			value = DBSyncModulesContainer.getColumnValue(tableName, column, value == null ? null : value.toString(), details);
			originalValue = DBSyncModulesContainer.getColumnValue(tableName, column, originalValue == null ? null : originalValue.toString(), details);
			addColumn(details.getString("MODULE_COLUMN_NAME"), value == null ? null : value.toString(), originalValue == null ? null : originalValue.toString());
		}
		addRowtoEvent();
	}

	private static boolean containsIgnoreCase(List<String> list, String value) {
		for (String item : list) {
			if (item.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/** Starts a sync row of the module. */
	public void createRow(String moduleName, int operation) {
		currentRow = new JSONObject();
		currentRow.put("MODULE_NAME", moduleName);
		currentRow.put("OPERATION", operation);
		currentRow.put("COLUMNS", new JSONArray());
	}

	/** Adds a column to the current sync row; a null value is sent as JSON null. */
	public void addColumn(String name, String value, String originalValue) {
		if (currentRow == null) {
			throw new IllegalStateException("addColumn before createRow");
		}
		JSONObject column = new JSONObject();
		column.put("NAME", name);
		column.put("VALUE", value == null ? JSONObject.NULL : value);
		column.put("ORIGINAL_VALUE", originalValue == null ? JSONObject.NULL : originalValue);
		currentRow.getJSONArray("COLUMNS").put(column);
	}

	/** Puts the current sync row in the sync log. */
	public void addRowtoEvent() {
		if (currentRow != null) {
			DBSyncLogHandler.addEvent(currentRow);
			currentRow = null;
		}
	}
}
