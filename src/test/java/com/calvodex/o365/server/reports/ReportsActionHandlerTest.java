/*
 * Builds a minimal report by hand: an account row, a report over O365AccountConfiguration with one
 * table entry and one visible tenant column, a successful generation, and a mapping from the
 * report's object type to its id table and column. After refreshing the accounts cache, the test
 * asks the web API for the report data and checks that the first row's ID_INFO names that table,
 * that column and the account id. Cleanup deletes the dependent rows before the report and
 * account, then refreshes the cache again.
 */
package com.calvodex.o365.server.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.admin.Office365Handler;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportsActionHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"license_status\") values (9400201, 'ra01.onmicrosoft.test', true)");
        // The object_type RA01_TENANT is the key that the o365mgmttaskvsobjecttype row inserted
        // below is matched on.
        ProgramRunning.sql("insert into \"o365reports\" (\"report_id\", \"report_name\", \"display_name\", \"o365_service\", \"object_type\", \"object_type_details\","
                + " \"base_table_name\", \"is_hidden\", \"is_saved_report\", \"has_graph\", \"restrict_generation\")"
                + " values (9400200, 'RA01_TENANTS', 'Tenants', 'AzureActiveDirectory', 'RA01_TENANT', 'RA01_TENANTS', 'O365AccountConfiguration', true, false, false, false)");
        ProgramRunning.sql("insert into \"o365reporttabledetails\" (\"report_id\", \"result_table_name\", \"join_type\", \"join_criteria\", \"join_order\", \"is_ui_only\","
                + " \"is_gathering_only\") values (9400200, 'O365AccountConfiguration', -1, 0, 1, false, false)");
        ProgramRunning.sql("insert into \"o365reportcolumndetails\" (\"column_id\", \"report_id\", \"result_table_name\", \"result_column_name\", \"column_display_name\","
                + " \"column_data_type\", \"column_index\", \"is_visible\", \"is_hidden\", \"is_default_sort\", \"sort_enabled\", \"is_search_column\", \"is_selectable\", \"is_mandatory\")"
                + " values (9400202, 9400200, 'O365AccountConfiguration', 'O365_ACCOUNT', 'Tenant', 2000, 1, true, false, true, true, true, true, true)");
        // A SUCCESS generation of the report for the account, for user 1.
        ProgramRunning.sql("insert into \"o365reportgenerationdetails\" (\"report_generation_id\", \"report_id\", \"o365_account_id\", \"user_id\", \"status\", \"generation_time\","
                + " \"is_graph\", \"error_shown\") values (9400203, 9400200, 9400201, 1, 'SUCCESS', 1, false, false)");
        // Maps the object type to the table and column whose value identifies each row, here the
        // row's O365_ACCOUNT_ID.
        ProgramRunning.sql("insert into \"o365mgmttaskvsobjecttype\" (\"task_id\", \"object_type\", \"object_type_details\", \"id_table_name\", \"id_column_name\")"
                + " values (1, 'RA01_TENANT', 'RA01_TENANTS', 'O365AccountConfiguration', 'O365_ACCOUNT_ID')");
        // Refreshed after the inserts so the new account is in the cached account list that the
        // report request uses.
        Office365Handler.updateAccountsCache();
    }

    @AfterAll
    static void clean() throws Exception {
        // Deletes in reverse order of the inserts, so the mapping, generation, column and table
        // rows go before the report and the account.
        ProgramRunning.sql("delete from \"o365mgmttaskvsobjecttype\" where \"object_type\" = 'RA01_TENANT'");
        ProgramRunning.sql("delete from \"o365reportgenerationdetails\" where \"report_id\" = 9400200");
        ProgramRunning.sql("delete from \"o365reportcolumndetails\" where \"report_id\" = 9400200");
        ProgramRunning.sql("delete from \"o365reporttabledetails\" where \"report_id\" = 9400200");
        ProgramRunning.sql("delete from \"o365reports\" where \"report_id\" = 9400200");
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = 9400201");
        Office365Handler.updateAccountsCache();
    }

    @Test
    void eachRowOfTheReportViewCarriesTheIdentityColumnsOfItsObjectType() throws Exception {
        JSONObject data = new JSONObject(ProgramRunning.get("/RestAPI/WC/Reports?operation=getReportData&REPORT_ID=9400200&O365_ACCOUNT_ID=9400201").body())
                .getJSONObject("TABLE_DATA");
        JSONObject id = data.getJSONArray("ROWS").getJSONObject(0).getJSONArray("ID_INFO").getJSONObject(0);
        // Joining table, column and value into one string checks all three in one assertion; get
        // is used for the value because it may come back as a number.
        assertEquals("O365AccountConfiguration/O365_ACCOUNT_ID/9400201", id.getString("ID_TABLE_NAME") + "/" + id.getString("ID_COLUMN_NAME") + "/" + id.get("ID_VALUE"));
    }
}
