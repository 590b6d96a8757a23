// Stand-in for the application framework's RestoreDB (not served by any registry): holds the flag
// that marks a process which restores the database from backup scripts.
package com.adventnet.mfw;

public class RestoreDB {

    /**
     * Set by a restore tool before it starts, so code that runs during the restore can tell it apart
     * from a normal start of the server.
     */
    public static volatile boolean RESTORING_DB_USING_SCRIPTS = false;

    private RestoreDB() {
    }
}
