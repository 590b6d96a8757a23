package com.calvodex.rmp.virtual.exceptions;

/**
 * Thrown when the source and destination hosts of a live migration are not compatible (CPU features),
 * so the migration goes on without the machine state.
 */
public class MigrationCompatibilityException extends Exception {

    private static final long serialVersionUID = 1L;

    public MigrationCompatibilityException(String message) {
        super(message);
    }
}
