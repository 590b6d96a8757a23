/*
 * Seeds two search history rows for one user, one last accessed 120 days ago and one about 60 days
 * ago. The test runs DiskSpaceAlertTask once with an all-null context. It then checks that the old
 * row is gone and that the recent row's search_count was recomputed.
 */
package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.ProgramRunning;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The disk space alert task also prunes the menu search history older than 90 days and recounts the rest. */
class DiskSpaceAlertTaskTest {

    /**
     * This user id scopes every seeded row, so clean removes exactly these rows.
     */
    private static final long USER = 9830010L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        long now = System.currentTimeMillis();
        // Last access is 120 days back, past the 90-day cutoff, so this row is expected to be
        // deleted and its counts play no part.
        ProgramRunning.sql("insert into \"o365searchhistory\" (\"user_id\", \"menu_name\", \"tab_name\", \"search_count\", \"search_count_per_day\", \"search_frequency\", \"last_accessed_time\")"
                + " values (?, 'u02-old', 'u02', 5, 1, 10, ?)", USER, new Timestamp(now - TimeUnit.DAYS.toMillis(120)));
        // last access 30 days after the 90-day cutoff, once every 10 days: 30/10 + 1 = 4 searches kept
        ProgramRunning.sql("insert into \"o365searchhistory\" (\"user_id\", \"menu_name\", \"tab_name\", \"search_count\", \"search_count_per_day\", \"search_frequency\", \"last_accessed_time\")"
                + " values (?, 'u02-recent', 'u02', 50, 1, 10, ?)", USER, new Timestamp(now - TimeUnit.DAYS.toMillis(60) + TimeUnit.HOURS.toMillis(1)));
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365searchhistory\" where \"user_id\" = ?", USER);
    }

    @Test
    void runDropsOldSearchesAndRecountsTheOthers() throws Exception {
        // Every context field is null, since this part of the task reads no schedule id.
        new DiskSpaceAlertTask().executeTask(new TaskContext(null, null, null, null, null));
        // value gives null when no row matches, so null means the row was deleted.
        assertNull(ProgramRunning.value("select \"search_count\" from \"o365searchhistory\" where \"user_id\" = ? and \"menu_name\" = 'u02-old'", USER));
        // The recent row is stamped one hour later than 60 days ago. That hour keeps its gap to
        // the cutoff above 30 days even after the time between setup and run has passed, so the
        // count stays 4 rather than 3. The cast through Number accepts either integer width.
        assertEquals(4L, ((Number) ProgramRunning.value("select \"search_count\" from \"o365searchhistory\" where \"user_id\" = ? and \"menu_name\" = 'u02-recent'", USER)).longValue());
    }

}
