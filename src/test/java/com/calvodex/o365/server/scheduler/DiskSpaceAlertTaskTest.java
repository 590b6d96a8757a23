/*
 * Runs the task once and polls its history table until a row stamped at or after the run's start
 * shows up. That row must have a positive database size and a positive folder size. The static
 * from/to window set by the test is what clean uses to delete only rows stamped during this run.
 */
package com.calvodex.o365.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ProgramRunning;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The disk space alert task records the database and install folder sizes (on a thread of its own). */
class DiskSpaceAlertTaskTest {

    /**
     * Wall-clock milliseconds at the start of the test. If the test never ran, from and to both
     * stay 0.
     */
    private static long from;
    /**
     * 60 s after from. This is the end of the window that clean deletes.
     */
    private static long to;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @AfterAll
    static void clean() throws Exception {
        // the task's own history rows: those stamped while this test ran
        ProgramRunning.sql("delete from \"adsdiskspacehistory\" where \"monitor_date\" between ? and ?", from, to);
    }

    @Test
    void aRunRecordsTheDatabaseAndFolderSizesInTheHistory() throws Exception {
        from = System.currentTimeMillis();
        to = from + 60_000;
        // The context carries an arbitrary id, and its other arguments are null.
        new DiskSpaceAlertTask().executeTask(new TaskContext(9820021L, null, null, null, null));
        // The 50 s polling deadline lies inside the 60 s window, so a row found before it is still
        // removed by clean.
        long end = System.currentTimeMillis() + 50_000;
        while (System.currentTimeMillis() < end) {
            // Opens a new connection for each poll, and try-with-resources closes it.
            try (Connection c = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = c.prepareStatement("select \"db_size\", \"root_folder_size\" from \"adsdiskspacehistory\" where \"monitor_date\" >= ?")) {
                ps.setLong(1, from);
                try (ResultSet rs = ps.executeQuery()) {
                    // Any one matching row is enough, and the return ends the test as passed.
                    if (rs.next()) {
                        assertTrue(rs.getLong(1) > 0, "database size");
                        assertTrue(rs.getLong(2) > 0, "install folder size");
                        return;
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("No disk space history row within 50 s");
    }
}
