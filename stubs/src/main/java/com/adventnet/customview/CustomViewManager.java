// Stand-in for the application framework's CustomViewManager (the "TableViewManager" bean; not served by
// any registry): runs the select query of a custom view request through RelationalAPI and hands the rows
// back as a table model, with the number of rows the query matches without its range.
package com.adventnet.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.model.table.CVTableModel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomViewManager {

    private static final Logger LOGGER = Logger.getLogger(CustomViewManager.class.getName());

    public ViewData getData(CustomViewRequest request) throws QueryConstructionException, SQLException {
        SelectQuery query = request.getSelectQuery();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try (Connection connection = relationalAPI.getConnection()) {
            List<String> columnNames = new ArrayList<>();
            List<Object[]> rows = new ArrayList<>();
            try (DataSet ds = relationalAPI.executeQuery(query, connection)) {
                int columnCount = ds.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    columnNames.add(ds.getColumnName(i));
                }
                while (ds.next()) {
                    Object[] row = new Object[columnCount];
                    for (int i = 1; i <= columnCount; i++) {
                        row[i - 1] = ds.getValue(i);
                    }
                    rows.add(row);
                }
            }
            long total = totalCount(query, rows.size(), relationalAPI, connection);
            LOGGER.log(Level.FINER, "Custom view of {0}: {1} of {2} rows",
                    new Object[] {query.getTableList(), rows.size(), total});
            return new ViewData(new CVTableModel(columnNames, rows, total));
        }
    }

    /** Rows the query matches without its range: counted by the database unless the page tells it already. */
    private static long totalCount(SelectQuery query, int fetched, RelationalAPI relationalAPI, Connection connection)
            throws QueryConstructionException, SQLException {
        Range range = query.getRange();
        if (range == null) {
            return fetched;
        }
        int start = Math.max(range.getStartIndex(), 1);
        if ((fetched > 0 || start == 1) && (range.getNumberOfObjects() <= 0 || fetched < range.getNumberOfObjects())) {
            // The page is the last one, so it ends the result.
            return start - 1L + fetched;
        }
        SelectQuery countQuery = (SelectQuery) query.clone();
        countQuery.setRange(null);
        for (SortColumn sortColumn : countQuery.getSortColumns()) {
            countQuery.removeSortColumn(sortColumn);
        }
        if (countQuery.getGroupByClause() == null && !countQuery.isDistinct()) {
            for (Column column : countQuery.getSelectColumns()) {
                countQuery.removeSelectColumn(column);
            }
            countQuery.addSelectColumn(Column.getColumn(null, "*").count());
            try (DataSet ds = relationalAPI.executeQuery(countQuery, connection)) {
                return ds.next() ? ((Number) ds.getValue(1)).longValue() : 0L;
            }
        }
        long count = 0;
        try (DataSet ds = relationalAPI.executeQuery(countQuery, connection)) {
            while (ds.next()) {
                count++;
            }
        }
        return count;
    }
}
