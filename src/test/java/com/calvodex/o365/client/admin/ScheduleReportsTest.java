package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScheduleReportsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        String sql = "insert into \"o365reportprofiles\" (\"report_profile_id\", \"report_profile_name\", \"is_temporary\", \"o365_account_id\") values (?, ?, ?, ?)";
        ProgramRunning.sql(sql, 9202001L, "slice02 audit profile", false, 9202L);
        ProgramRunning.sql(sql, 9202002L, "slice02 temporary profile", true, 9202L);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365reportprofiles\" where \"report_profile_id\" in (?, ?)", 9202001L, 9202002L);
        Object schedule = ProgramRunning.value("select \"schedule_id\" from \"o365schedulereports\" where \"schedule_name\" = ?", LISTED);
        if (schedule != null) {
            new com.adventnet.taskengine.Scheduler().removeSchedule(((Number) schedule).longValue());
            ProgramRunning.sql("delete from \"o365schedulereports\" where \"schedule_id\" = ?", schedule);
        }
    }

    private static final String LISTED = "o3652 listed schedule";

    @Test
    void anAddedScheduleIsListedWithItsTenantAndNextRun() throws Exception {
        String props = new JSONObject().put("MODULE", 0).put("SCHEDULE_NAME", LISTED).put("FILE_FORMAT", "csv")
                .put("FILE_STORAGE_PATH", java.nio.file.Files.createTempDirectory("o3652").toString())
                .put("FREQUENCY", new JSONObject().put("SERVER_VALUE", "DAILY")).put("REPEAT_TYPE", "REPEAT").put("REPEAT_FREQUENCY", "DAILY")
                .put("REPEAT_VALUE", 1).put("START_DATE_TIME_HR", 3).toString();
        JSONObject added = new JSONObject(ProgramRunning.post("/RestAPI/WC/ScheduleReports",
                "operation=addScheduler&MODULE=0&SCHEDULE_PROPS=" + java.net.URLEncoder.encode(props, java.nio.charset.StandardCharsets.UTF_8)).body());
        assertTrue(added.has("sSTATUS"), added.toString());
        String list = ProgramRunning.get("/RestAPI/WC/ScheduleReports?operation=getSchedulers&MODULE=0&SCHEDULER_TYPE=SchedulerList&DATE_FORMAT=yyyy-MM-DD&TIME_FORMAT=HH:mm").body();
        JSONArray rows = new JSONObject(list).getJSONArray("DATA");
        JSONObject found = null;
        for (int i = 0; i < rows.length(); i++) {
            if (LISTED.equals(rows.getJSONObject(i).getString("SCHEDULE_NAME"))) {
                found = rows.getJSONObject(i);
            }
        }
        assertNotNull(found, list);
        assertEquals("ENABLED", found.getString("STATUS"));
        assertNotEquals("-", found.getString("NEXT_RUN_TIME"), list);
    }

    @Test
    void theAuditMenuListsSavedProfilesButNotTemporaryOnes() throws Exception {
        JSONArray menu = new JSONObject(ProgramRunning.get("/RestAPI/WC/ScheduleReports?operation=getReportDetails&TAB_NAME=1").body())
                .getJSONArray("SCH_MENU");
        JSONObject found = null;
        for (int i = 0; i < menu.length(); i++) {
            JSONObject item = menu.getJSONObject(i);
            assertNotEquals("slice02 temporary profile", item.optString("CLIENT_VALUE"));
            if (item.optLong("SERVER_VALUE") == 9202001L) {
                found = item;
            }
        }
        assertNotNull(found, menu.toString());
        assertEquals("slice02 audit profile", found.getString("CLIENT_VALUE"));
        assertEquals(9202L, found.getLong("O365_ACCOUNT_ID"));
    }

    /** No tenant is configured in the test database; the admin (user 1) has chosen his date and time formats. */
    @Test
    void theBasicDetailsAreAnsweredWithoutAnyTenant() throws Exception {
        ProgramRunning.sql("insert into \"o365personalizesettings\" (\"user_id\", \"time_zone\", \"date_format\", \"time_format\") values (?, ?, ?, ?)", 1L, "UTC", "MM/dd/yyyy", "HH:mm");
        try {
            JSONObject details = new JSONObject(ProgramRunning.get("/RestAPI/WC/ScheduleReports?operation=getScheduleBasicDetails&TAB_NAME=1").body());
            assertEquals(0, details.getJSONArray("O365_ACCOUNTS").length(), details.toString());
            assertEquals("ATTACHMENT", details.getJSONObject("SCHEDULER_DETAILS").getString("SENDING_OPTIONS"));
        } finally {
            ProgramRunning.sql("delete from \"o365personalizesettings\" where \"user_id\" = ? and \"date_format\" = ?", 1L, "MM/dd/yyyy");
        }
    }

    @Test
    void theScheduleHistoryHasItsColumns() throws Exception {
        JSONObject page = new JSONObject(ProgramRunning.get("/RestAPI/WC/ScheduleReports?operation=getSchedulers&MODULE=1&SCHEDULER_TYPE=SchedulerHistory"
                + "&DATE_FORMAT=MM/dd/yyyy&TIME_FORMAT=HH:mm&TIME_ZONE=UTC&NAV_DETAILS=%7B%22PAGE%22:1,%22RECORDS_PER_PAGE%22:25%7D").body());
        assertEquals("START_TIME", page.getJSONArray("COLUMN_ARRAY").getJSONObject(1).getString("COLUMN_NAME"), page.toString());
    }
}
