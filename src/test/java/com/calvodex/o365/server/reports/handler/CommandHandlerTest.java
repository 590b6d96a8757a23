package com.calvodex.o365.server.reports.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aCommandThatFailsPartwayIsNotReturnedHalfBuilt() throws Exception {
        long report = 9961801L;
        ProgramRunning.sql("insert into \"o365cmdlets\" (\"cmdlet_id\", \"cmdlet\") values (?, 'Get-G61First'), (?, 'Get-G61Second')", report, report + 1);
        // the second cmdlet's customizable flag is missing, so building stops there
        ProgramRunning.sql("insert into \"o365reportcmdletproperties\" (\"report_id\", \"cmdlet_id\", \"priority\", \"is_customizable\") values (?, ?, 1, false), (?, ?, 2, null)",
                report, report, report, report + 1);
        try {
            assertEquals("", CommandHandler.buildCommand(report, 1L, new JSONObject()));
        } finally {
            ProgramRunning.sql("delete from \"o365reportcmdletproperties\" where \"report_id\" = ?", report);
            ProgramRunning.sql("delete from \"o365cmdlets\" where \"cmdlet_id\" in (?, ?)", report, report + 1);
        }
    }
}
