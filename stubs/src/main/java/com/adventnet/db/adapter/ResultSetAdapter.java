// Stand-in for the application framework's ResultSetAdapter (not served by any registry): a result set as
// an adapter hands it out, marked whether the SQL already cut it to the requested range of rows (so the
// reader must not skip rows again).
package com.adventnet.db.adapter;

import java.sql.ResultSet;

public class ResultSetAdapter {

    private final ResultSet resultSet;
    private boolean rangeHandled;

    public ResultSetAdapter(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public void setRangeHandled(boolean rangeHandled) {
        this.rangeHandled = rangeHandled;
    }
}
