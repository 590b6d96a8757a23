// Stand-in for the application framework's DataAccessException (not served by any registry):
// the checked exception of the persistence layer's reads and writes.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataAccessException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
