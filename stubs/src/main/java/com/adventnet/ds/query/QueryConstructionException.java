// Stand-in for the application framework's QueryConstructionException (not served by any
// registry): thrown when a query object cannot be turned into SQL.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryConstructionException(String message) {
        super(message);
    }

    public QueryConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
