/*
 * Wraps a query-library Column with display and sort metadata for a column in a report or list
 * view. The superclass identity (table alias, column name, column alias) is copied from the
 * wrapped column or built from the string arguments, and the original is kept for
 * getOriginalColumn. Callers set flags through the constructors or setters, copy them between
 * instances with copyFrom, and toJSON flattens them into the key/value shape read by the client,
 * with the display name taken from a resource bundle. Aggregation, time zone and format settings
 * are only stored and read back here.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Function;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.rules.Operator;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBColumn extends Column {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Column this instance was built from; the string constructors build it from the same table,
	 * name and alias passed to super.
	 */
	private final Column column;
	private boolean sortable;
	private Long index;
	private boolean groupByAllowed;
	private boolean orderByAllowed;
	private boolean sortBy;
	private boolean groupSortBy = false;
	/**
	 * Both ascending flags start true; only the full constructor or the setters change sortAsc, so
	 * the shorter constructors always sort ascending by default.
	 */
	private boolean groupSortAsc = true;
	private boolean sortAsc = true;
	private boolean selected;
	private boolean isHidden;
	private boolean defaultSort;
	private String displayKey;
	private ColumnDataType dataType;
	private Long columnId;
	/**
	 * Starts false; when set, toJSON reports the column as visible even if it is not selected,
	 * unless it is hidden.
	 */
	private boolean mandatory = false;
	private Operator aggFunction;
	private TimeZone zoneForDateAggregation;
	private String subaggrType;
	private boolean isFormatEnabledForDateAggr = false;
	/**
	 * Defaults to true and changes only through setTimeZoneOffset; copyFrom does not copy it.
	 */
	private boolean isTimeZoneOffset = true;

	public boolean isTimeZoneOffset() {
		return isTimeZoneOffset;
	}

	public void setTimeZoneOffset(boolean timeZoneOffset) {
		isTimeZoneOffset = timeZoneOffset;
	}

	/**
	 * Sets every flag copyFrom later copies, except mandatory, which stays false until set.
	 */
	public DBColumn(Column column, Long columnId, Long index, boolean sortable, boolean groupByAllowed, boolean orderByAllowed, boolean sortBy, boolean sortAsc,
			boolean selected, boolean hidden, String displayKey, ColumnDataType columnDataType) {
		// The inherited identity comes from the wrapped column, so getTableAlias, getColumnName
		// and getColumnAlias on this object match it.
		super(column.getTableAlias(), column.getColumnName(), column.getColumnAlias());
		this.columnId = columnId;
		this.index = index;
		this.sortable = sortable;
		this.groupByAllowed = groupByAllowed;
		this.orderByAllowed = orderByAllowed;
		this.sortBy = sortBy;
		this.column = column;
		this.sortAsc = sortAsc;
		this.selected = selected;
		this.isHidden = hidden;
		this.displayKey = displayKey;
		this.dataType = columnDataType;
	}

	/**
	 * Leaves every flag at its default (false, or true for the two ascending flags) and dataType
	 * and displayKey null, so toJSON fails on COLUMN_TYPE until setDataType is called.
	 */
	public DBColumn(Column column) {
		super(column.getTableAlias(), column.getColumnName(), column.getColumnAlias());
		this.column = column;
	}

	/**
	 * The function's alias must contain "/": for alias "T/C" the table alias becomes "T", the
	 * column name "C" and the alias stays "T/C"; an alias without "/" throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public DBColumn(Function column) {
		super(column.getColumnAlias().split("/")[0], column.getColumnAlias().split("/")[1], column.getColumnAlias());
		// Hands the function's name and arguments to the inherited createFunction, the same path
		// setFunction uses.
		createFunction(column.getFunctionName(), column.getFunctionArguments());
		this.column = column;
	}
	
	public void setSubaggrType(String subaggrType){
		this.subaggrType = subaggrType;
	}
	public String getSubaggrType(){
		return subaggrType;
	}
	public void setIsFormatEnabledForDateAggr(boolean value){
		this.isFormatEnabledForDateAggr = value;
	}
	public boolean getIsFormatEnabledForDateAggr(){
		return this.isFormatEnabledForDateAggr;
	}

	public DBColumn(String table, String column, String columnAlias) {
		super(table, column, columnAlias);
		this.column = Column.getColumn(table, column, columnAlias);
	}

	/**
	 * Uses the column name as its alias too, for both the inherited identity and the wrapped
	 * column.
	 */
	public DBColumn(String table, String column) {
		super(table, column, column);
		this.column = Column.getColumn(table, column, column);
	}

	/**
	 * Returns this so it can be chained right after construction.
	 */
	public DBColumn setFunction(Function function) {
		createFunction(function.getFunctionName(), function.getFunctionArguments());
		return this;
	}

	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public Long getIndex() {
		return index;
	}

	public void setIndex(Long index) {
		this.index = index;
	}

	public boolean isGroupByAllowed() {
		return groupByAllowed;
	}

	public void setGroupByAllowed(boolean groupByAllowed) {
		this.groupByAllowed = groupByAllowed;
	}

	public boolean isOrderByAllowed() {
		return orderByAllowed;
	}

	public void setOrderByAllowed(boolean orderByAllowed) {
		this.orderByAllowed = orderByAllowed;
	}

	public boolean isSortBy() {
		return sortBy;
	}

	public void setSortBy(boolean sortBy) {
		this.sortBy = sortBy;
	}

	public String getDisplayKey() {
		return displayKey;
	}

	public void setDisplayKey(String displayKey) {
		this.displayKey = displayKey;
	}

	public ColumnDataType getColumnDataType() {
		return dataType;
	}

	public void setDataType(ColumnDataType dataType) {
		this.dataType = dataType;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSortAsc() {
		return sortAsc;
	}

	public void setSortAsc(boolean sortAsc) {
		this.sortAsc = sortAsc;
	}

	public Long getColumnId() {
		return columnId;
	}

	public void setColumnId(Long columnId) { this.columnId = columnId; }

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean hidden) {
		isHidden = hidden;
	}

	public boolean isGroupSortBy() {
		return groupSortBy;
	}

	public void setGroupSortBy(boolean groupSortBy) {
		this.groupSortBy = groupSortBy;
	}

	public boolean isGroupSortAsc() {
		return groupSortAsc;
	}

	public void setGroupSortAsc(boolean groupSortAsc) {
		this.groupSortAsc = groupSortAsc;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	public void setAggFunction(Operator aggFunction){
		this.aggFunction = aggFunction;
	}
	public Operator getAggFunction(){
		return aggFunction;
	}
	public void setZoneForDateAggregation(TimeZone timeZone){
		this.zoneForDateAggregation = timeZone;
	}
	public TimeZone getZoneForDateAggregation(){
		return this.zoneForDateAggregation;
	}

	/**
	 * Returns the result of clone() instead of the field, so callers do not get the wrapped column
	 * object itself.
	 */
	public Column getOriginalColumn() {
		return (Column) this.column.clone();
	}

	public boolean isDefaultSort() {
		return defaultSort;
	}

	public void setDefaultSort(boolean defaultSort) {
		this.defaultSort = defaultSort;
	}

	/**
	 * Builds the client-facing map; several keys are written twice under two names with the same
	 * value (SORT and SORT_ENABLED, SORTED and IS_SORTED, IS_VISIBLE and VISIBLE, SERVER_VALUE and
	 * COLUMN_ID).
	 */
	public JSONObject toJSON(ADSResourceBundle rb) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("SERVER_VALUE", getColumnId());
			jsonObject.put("COLUMN_NAME", getColumnName());
			jsonObject.put("TABLE_NAME", getTableAlias());
			jsonObject.put("COLUMN_ALIAS", getColumnAlias());
			jsonObject.put("COLUMN_INDEX", getIndex());
			// Display name and CLIENT_VALUE both come from looking up displayKey in the given
			// bundle.
			jsonObject.put("COLUMN_DISPLAY_NAME", rb.getString(getDisplayKey()));
			jsonObject.put("CLIENT_VALUE", rb.getString(getDisplayKey()));
			jsonObject.put("COLUMN_ID", getColumnId());
			jsonObject.put("SORT", isSortable());
			jsonObject.put("SORT_ENABLED", isSortable());
			jsonObject.put("SORTED", isSortBy());
			jsonObject.put("IS_SORTED", isSortBy());
			jsonObject.put("SORT_ASC", isSortAsc());

			jsonObject.put("GROUP_SORTED", isGroupSortBy());
			jsonObject.put("GROUP_SORT_ASC", isGroupSortAsc());

			// Example: hidden=false, mandatory=true, selected=false gives IS_VISIBLE true, but
			// SELECTABLE below is false, since SELECTABLE ignores mandatory.
			jsonObject.put("IS_VISIBLE", !isHidden() && (isMandatory() || isSelected()));
			jsonObject.put("VISIBLE", !isHidden() && (isMandatory() || isSelected()));
			jsonObject.put("MANDATORY", isMandatory());
			jsonObject.put("SELECTABLE", !isHidden() && isSelected());
			jsonObject.put("FILTERABLE", !isHidden());
			jsonObject.put("HIDDEN", isHidden());
			// Needs a non-null data type; with none, the exception lands in the catch below and
			// the JSON keeps only the keys put before this line.
			jsonObject.put("COLUMN_TYPE", getColumnDataType().getColumnDataType());
			jsonObject.put("GROUP_BY_ALLOWED", isGroupByAllowed());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while convert column details to JSON", e);
		}
		return jsonObject;
	}

	/**
	 * Copies id, index, sort, group, selection, visibility, display key, mandatory and data type;
	 * the group sort flags, defaultSort, aggregation, time zone, subaggrType, both format and
	 * offset flags and the wrapped column and names are left unchanged.
	 */
	public void copyFrom(DBColumn column) {
		this.columnId = column.getColumnId();
		this.index = column.getIndex();
		this.sortable = column.isSortable();
		this.groupByAllowed = column.isGroupByAllowed();
		this.orderByAllowed = column.isOrderByAllowed();
		this.sortBy = column.isSortBy();
		this.sortAsc = column.isSortAsc();
		this.selected = column.isSelected();
		this.isHidden = column.isHidden();
		this.displayKey = column.getDisplayKey();
		this.mandatory = column.isMandatory();
		this.dataType = column.getColumnDataType();
	}
}
