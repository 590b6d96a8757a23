// Stand-in for the application framework's MetaDataException (not served by any registry): raised when
// table or column metadata cannot be read or built.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
