package com.calvodex.o365.client.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportsActionTest {

    private static final String NAME = "o365ReportsActionTestReport";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365reports\" (\"report_id\", \"report_name\", \"display_name\") values (?, ?, ?)", 9300301L, NAME, "Test report");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365reports\" where \"report_id\" = ?", 9300301L);
    }

    @Test
    void resolvesAReportNameToItsId() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Reports?operation=resolveReportName&REPORT_NAME=" + NAME).body());
        assertEquals(9300301L, answer.getLong("REPORT_ID"));
    }

    @Test
    void anUnknownReportNameResolvesToNothing() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Reports?operation=resolveReportName&REPORT_NAME=noSuchReportName").body());
        assertFalse(answer.has("REPORT_ID"), answer.toString());
    }
}
