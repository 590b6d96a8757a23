// Stand-in for the application framework's CustomViewRequest (not served by any registry): asks the
// custom view manager for the rows of a select query, within the query's range and in its sort order.
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

public class CustomViewRequest {

    private final SelectQuery selectQuery;

    public CustomViewRequest(SelectQuery selectQuery) {
        if (selectQuery == null) {
            throw new IllegalArgumentException("A custom view request needs a select query");
        }
        this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }
}
