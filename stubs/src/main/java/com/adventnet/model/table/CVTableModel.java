// Stand-in for the application framework's CVTableModel (not served by any registry): the rows of a
// custom view as a table model; column indexes follow the select columns of the query (0 for the first),
// and the total count is the number of rows the query matches without its range.
package com.adventnet.model.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CVTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final List<String> columnNames;
    private final List<Object[]> rows;
    private final long totalRecordsCount;

    public CVTableModel(List<String> columnNames, List<Object[]> rows, long totalRecordsCount) {
        this.columnNames = new ArrayList<>(columnNames);
        this.rows = new ArrayList<>(rows);
        this.totalRecordsCount = totalRecordsCount;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }

    public long getTotalRecordsCount() {
        return totalRecordsCount;
    }
}
