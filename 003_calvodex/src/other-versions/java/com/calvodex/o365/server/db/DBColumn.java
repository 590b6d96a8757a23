/*
 * Extends a query Column with the settings a column list needs: its position index, whether
 * sorting, grouping and ordering are allowed, its current sort and group-sort direction, selection
 * and hidden state, a display key, a data type and a column id. The full constructor copies a
 * given Column's table alias, name and column alias into the parent and also keeps that Column.
 * The three-string constructor builds the kept Column through Column.getColumn and leaves every
 * setting at its field default. All settings can then be changed through setters.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;

public class DBColumn extends Column {
    private final Column column;
    private boolean sortable;
    private Long index;
    private boolean groupByAllowed;
    private boolean orderByAllowed;
    private boolean sortBy;
    /**
     * Group sort defaults to off and ascending, and plain sort to ascending. The full constructor
     * sets sortAsc but leaves the group-sort fields and mandatory at these defaults, so they can
     * only change through their setters.
     */
    private boolean groupSortBy = false;
    private boolean groupSortAsc = true;
    private boolean sortAsc = true;
    private boolean selected;
    private boolean isHidden;
    private String displayKey;
    private ColumnDataType dataType;
    private Long columnId;
    private boolean mandatory = false;

    /**
     * Copies each argument straight into its field with no checks, so a null columnId, index or
     * columnType stays null.
     */
    public DBColumn(Column column, Long columnId, Long index, boolean sortable, boolean groupByAllowed, boolean orderByAllowed, boolean sortBy, boolean sortAsc, boolean selected, boolean isHidden, String displayKey, ColumnDataType columnType){
        super(column.getTableAlias(),column.getColumnName(),column.getColumnAlias());
        this.columnId = columnId;
        this.index = index;
        this.sortable = sortable;
        this.groupByAllowed = groupByAllowed;
        this.orderByAllowed = orderByAllowed;
        this.sortBy = sortBy;
        this.column = column;
        this.sortAsc = sortAsc;
        this.selected = selected;
        this.isHidden = isHidden;
        this.displayKey = displayKey;
        this.dataType = columnType;
    }

    /**
     * Leaves columnId, index, displayKey and dataType null and every flag at its declared default.
     * Any of them must be filled in through the setters.
     */
    public DBColumn(String table, String column, String columnAlias) {
        super(table, column, columnAlias);
        this.column = Column.getColumn(table,column,columnAlias);
    }

    /**
     * Builds a Column through Column.getColumn from this object's own table alias, column name and
     * column alias, rather than returning the stored column field.
     */
    public Column getColumn(){
        return Column.getColumn(this.getTableAlias(), this.getColumnName(), this.getColumnAlias());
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

    /**
     * Returns null after the three-string constructor until setDataType is called.
     */
    public ColumnDataType getColumnDataType(){
        return dataType;
    }

    public void setDataType(ColumnDataType dataType){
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

    public void setColumnId(Long columnId) {
        this.columnId = columnId;
    }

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
}
