package com.calvodex.o365.server.monitoring.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The monitoring schedule that the start (O365Service, when not integrated) makes for each tenant that has none. */
class MonitorHandlerTest {

    private static final long ACCOUNT = 9870701L;
    private static final long HEALTH = 9870711L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @AfterAll
    static void clean() throws Exception {
        Object schedule = ProgramRunning.value("select \"schedule_id\" from \"o365monitortenantconfiguration\" where \"o365_account_id\" = ?", ACCOUNT);
        if (schedule != null) {
            new com.adventnet.taskengine.Scheduler().removeSchedule(((Number) schedule).longValue());
        }
        ProgramRunning.sql("delete from \"o365monitortenantconfiguration\" where \"o365_account_id\" = ?", ACCOUNT);
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = ?", ACCOUNT);
        ProgramRunning.sql("delete from \"o365monitorprofilecustomcolumns\" where \"monitor_report_profile_id\" = ?", ACCOUNT);
        ProgramRunning.sql("delete from \"o365monitorprofilevscolumns\" where \"monitor_profile_id\" = ?", ACCOUNT);
        ProgramRunning.sql("delete from \"o365monitorprofilecolumndetails\" where \"column_id\" in (?, ?)", ACCOUNT, ACCOUNT + 1);
        for (String table : new String[] {"o365monitorservicehealth generation_id", "o365monitorreportprofilevsparameters monitor_report_profile_id", "o365monitorreportprofiles monitor_report_profile_id",
                "o365monitorprofilevsparameters monitor_profile_id", "o365monitorprofilevstables monitor_profile_id", "o365monitorprofiledetails monitor_profile_id",
                "o365serviceincidents incident_id", "o365monitorgenerationdetails generation_id"}) {
            ProgramRunning.sql("delete from \"" + table.split(" ")[0] + "\" where \"" + table.split(" ")[1] + "\" between ? and ?", HEALTH, HEALTH + 2);
        }
    }

    @Test
    void theTenantGetsADisabledHourlyScheduleAtMinuteThirty() throws Exception {
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"account_name\", \"license_status\") values (?, 'o365-monitor.test', 'o365monitor', true)", ACCOUNT);
        MonitorHandler.enableMonitorByDefault(false);
        long schedule = ((Number) ProgramRunning.value("select \"schedule_id\" from \"o365monitortenantconfiguration\" where \"o365_account_id\" = ?", ACCOUNT)).longValue();
        assertEquals("1 Hours 30", ProgramRunning.value("select \"time_period\" || ' ' || \"unit_of_time\" || ' ' || extract(minute from \"start_date\") from \"periodic\" where \"schedule_id\" = ?", schedule));
        assertEquals(com.adventnet.taskengine.Scheduler.DISABLED, ((Number) ProgramRunning.value("select \"admin_status\" from \"scheduled_task\" where \"schedule_id\" = ?", schedule)).intValue());
    }

    @Test
    void aUserSeesOnlyTheirOwnCustomColumns() throws Exception {
        long first = ACCOUNT, second = ACCOUNT + 1;
        for (long column : new long[] {first, second}) {
            ProgramRunning.sql("insert into \"o365monitorprofilecolumndetails\" (\"column_id\", \"column_display_name\", \"column_name\", \"column_type\", \"table_name\") values (?, 'o365.monitoring.col_name.status', ?, 1, 'O365ServiceIncidents')", column, "C" + column);
            ProgramRunning.sql("insert into \"o365monitorprofilevscolumns\" (\"column_id\", \"column_index\", \"is_default_sort\", \"is_hidden\", \"is_mandatory\", \"monitor_profile_id\") values (?, ?, false, false, false, ?)", column, column - first, ACCOUNT);
        }
        // user 1 shows only the first column; user 2 shows both, the second first
        String custom = "insert into \"o365monitorprofilecustomcolumns\" (\"column_id\", \"column_index\", \"is_visible\", \"monitor_report_profile_id\", \"user_id\") values (?, ?, ?, ?, ?)";
        ProgramRunning.sql(custom, first, 0L, true, ACCOUNT, 1L);
        ProgramRunning.sql(custom, second, 1L, false, ACCOUNT, 1L);
        ProgramRunning.sql(custom, second, 0L, true, ACCOUNT, 2L);
        ProgramRunning.sql(custom, first, 1L, true, ACCOUNT, 2L);
        org.json.JSONObject props = new org.json.JSONObject().put("PROFILE_ID", ACCOUNT).put("REPORT_PROFILE_ID", ACCOUNT).put("USER_ID", 1L);
        MonitorHandler.getProfileColumnDetails(props);
        assertEquals(2, props.getJSONArray("COLUMN_DETAILS").length(), props.toString());
        assertEquals("[" + first + "]", props.getJSONArray("VISIBLE_COLUMN_LIST").toString(), props.toString());
    }

    @Test
    void aServiceWithAnOpenIncidentInOneOfItsTablesIsNotHealthy() throws Exception {
        ProgramRunning.sql("insert into \"o365monitorgenerationdetails\" (\"generation_id\", \"generation_status\", \"generation_time\", \"o365_account_id\") values (?, 'SUCCESS', now(), ?)", HEALTH, HEALTH);
        ProgramRunning.sql("insert into \"o365serviceincidents\" (\"incident_id\", \"event_id\", \"is_resolved\", \"o365_account_id\", \"title\", \"start_time\", \"last_updated_time\") values (?, 'EV66', false, ?, 'Open', now(), now())", HEALTH, HEALTH);
        // three service profiles of one service: the middle one has the open incident, the others only a healthy row
        for (long profile : new long[] {HEALTH, HEALTH + 1, HEALTH + 2}) {
            ProgramRunning.sql("insert into \"o365monitorprofiledetails\" (\"monitor_profile_id\", \"monitor_profile_type\", \"o365_service\") values (?, 0, 'Svc66')", profile);
            ProgramRunning.sql("insert into \"o365monitorprofilevstables\" (\"monitor_profile_id\", \"priority\", \"table_name\") values (?, 1, 'O365MonitorServiceHealth')", profile);
            ProgramRunning.sql("insert into \"o365monitorprofilevsparameters\" (\"monitor_profile_param_id\", \"monitor_profile_id\", \"parameter_id\") values (?, ?, ?)", profile, profile, profile);
            ProgramRunning.sql("insert into \"o365monitorreportprofiles\" (\"monitor_report_profile_id\", \"o365_account_id\", \"monitor_profile_id\", \"report_profile_name\") values (?, ?, ?, 'f66')", profile, HEALTH, profile);
            ProgramRunning.sql("insert into \"o365monitorreportprofilevsparameters\" (\"monitor_profile_param_id\", \"monitor_report_profile_id\") values (?, ?)", profile, profile);
            ProgramRunning.sql("insert into \"o365monitorservicehealth\" (\"generation_id\", \"parameter_id\", \"severity\", \"incident_id\") values (?, ?, ?, ?)", HEALTH, profile, profile == HEALTH + 1 ? 1 : -1, profile == HEALTH + 1 ? HEALTH : null);
        }
        org.json.JSONObject health = MonitorHandler.getAllServiceHealth(HEALTH, null, 1L);
        assertEquals("1 0", health.getInt("INCIDENT") + " " + health.getInt("HEALTHY"), health.toString());
    }
}
