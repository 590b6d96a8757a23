package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ProgramRunning;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * The error branch: a run of a schedule that is gone is swallowed and audits nothing.
 */
class ScheduleReportsTaskTest {

    private static final long MISSING_SCHEDULE_ID = 9850049L;
    private static final long AUDIT_ID = 9850043L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365scheduleauditstatus\" where \"audit_id\" between 9850000 and 9859999");
    }

    @Test
    void aRunOfAScheduleThatIsGoneIsSwallowedAndAuditsNothing() throws Exception {
        Row audit = new Row("Schedule_Audit");
        audit.set("AUDIT_ID", AUDIT_ID);
        audit.set("SCHEDULE_ID", MISSING_SCHEDULE_ID);
        assertDoesNotThrow(() -> new ScheduleReportsTask().executeTask(new TaskContext(MISSING_SCHEDULE_ID, null, null, audit, null)));

        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("select count(*) from \"o365scheduleauditstatus\" where \"audit_id\" = ?")) {
            ps.setLong(1, AUDIT_ID);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
        }
    }
}
