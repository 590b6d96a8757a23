package com.calvodex.o365.server.reports.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.admin.Office365Handler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportConfigurationTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"license_status\") values (9400301, 'rc01.onmicrosoft.test', true)");
        ProgramRunning.sql("insert into \"o365reports\" (\"report_id\", \"report_name\", \"display_name\", \"description\", \"o365_service\", \"object_type\","
                + " \"object_type_details\", \"base_table_name\", \"is_hidden\", \"is_saved_report\", \"has_graph\", \"restrict_generation\") values (9400300, 'RC01_USERS',"
                + " 'o365.reports.all_users', 'o365.reports.all_users_desc', 'AzureActiveDirectory', 'RC01_USER', 'RC01_USERS', 'O365Users', true, false, false, false)");
        ProgramRunning.sql("insert into \"o365reportmgmtactionmenus\" (\"menu_id\", \"parent_menu_id\", \"object_type\", \"object_type_details\", \"priority\", \"task_id\")"
                + " values (9400310, null, 'RC01_USER', 'RC01_USERS', 1, null), (9400311, 9400310, null, null, 1, 1)");
        ProgramRunning.sql("insert into \"o365mgmttaskvsobjecttype\" (\"task_id\", \"object_type\", \"object_type_details\", \"id_table_name\", \"id_column_name\")"
                + " values (1, 'RC01_USER', 'RC01_USERS', 'O365Users', 'OBJECT_ID')");
        Office365Handler.updateAccountsCache();
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365reportlhspanelmenus\" where \"menu_id\" in (9400320, 9400322) or \"menu_name\" = 'rc01 saved'");
        ProgramRunning.sql("delete from \"o365reports\" where \"report_name\" = 'rc01 saved'");
        ProgramRunning.sql("delete from \"o365mgmttaskvsobjecttype\" where \"object_type\" = 'RC01_USER'");
        ProgramRunning.sql("delete from \"o365reportmgmtactionmenus\" where \"menu_id\" in (9400310, 9400311)");
        ProgramRunning.sql("delete from \"o365reports\" where \"report_id\" = 9400300");
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = 9400301");
        Office365Handler.updateAccountsCache();
    }

    @Test
    void aSavedReportGoesIntoTheTabOfItsParentMenu() throws Exception {
        ProgramRunning.sql("insert into \"o365reportlhspanelmenus\" (\"menu_id\", \"menu_name\", \"parent_menu_id\", \"priority\", \"tab_id\")"
                + " values (9400320, 'RC01_PARENT', null, 1, 9400321), (9400322, 'RC01_OTHER', null, 9400323, 9400324)");
        JSONObject details = new JSONObject().put("NEW_REPORT_NAME", "rc01 saved").put("NEW_REPORT_DESC", "rc01").put("NEW_REPORT_PARENT", "RC01_PARENT")
                .put("USER_ID", 1L).put("O365_ACCOUNT_ID", 9400301L).put("FILTER_ARRAY", new JSONArray());
        Long newReportId = ReportConfiguration.saveReport(1L, 9400300L, details);
        assertEquals(9400321L, ProgramRunning.value("select \"tab_id\" from \"o365reportlhspanelmenus\" where \"report_id\" = ?", newReportId));
    }

    @Test
    void theReportParametersOfferTheTasksOfTheReportsObjectType() throws Exception {
        JSONObject params = new JSONObject(ProgramRunning.get("/RestAPI/WC/Reports?operation=getReportParams&REPORT_ID=9400300&O365_ACCOUNT_ID=9400301").body());
        JSONObject task = params.getJSONObject("MANAGEMENT_MENU").getJSONArray("MENUS").getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0);
        assertEquals("1/O365Users/OBJECT_ID", task.get("TASK_ID") + "/" + task.getString("ID_TABLE_NAME") + "/" + task.getString("ID_COLUMN_NAME"));
    }
}
