package com.calvodex.o365.client.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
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

    @Test
    void aSearchWithNoOtherReportsToCountStillGivesTheTable() throws Exception {
        long account = 9300303L;
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"account_name\", \"password\", \"license_status\","
                + " \"azure_environment\") values (?, 'r04.onmicrosoft.test', 'admin@r04.onmicrosoft.test', 'pw', true, 'AzureCloud')", account);
        Office365Handler.updateAccountsCache();
        try {
            Object id = ProgramRunning.value("select \"report_id\" from \"o365reports\" where \"report_name\" = ?", "ALL_USERS");
            JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Reports?operation=getReportData&REPORT_ID=" + id + "&O365_ACCOUNT_ID=" + account
                    + "&SEARCH_STRING=ann&OTHER_REPORTS=%5B%5D").body());
            assertTrue(answer.has("TABLE_DATA"), answer.toString());
        } finally {
            ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = ?", account);
            Office365Handler.updateAccountsCache();
        }
    }

    @Test
    void generatingThePowerShellAndTheGraphReportStartsARunOfEach() throws Exception {
        long account = 9300302L;
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"account_name\", \"password\", \"license_status\","
                + " \"azure_environment\", \"azure_ad_app_status\") values (?, 'r03.onmicrosoft.test', 'admin@r03.onmicrosoft.test', 'pw', true, 'AzureCloud', 'SUCCESS')", account);
        ProgramRunning.sql("insert into \"o365restapidetails\" (\"o365_account_id\", \"application_id\") values (?, 'r03-app')", account);
        Office365Handler.updateAccountsCache();
        MSRestAPIHandler.clearRestApiCache();
        try {
            for (String report : new String[] {"O365_MAILBOXES", "ALL_USERS"}) {
                Object id = ProgramRunning.value("select \"report_id\" from \"o365reports\" where \"report_name\" = ?", report);
                ProgramRunning.get("/RestAPI/WC/Reports?operation=generateReport&REPORT_ID=" + id + "&O365_ACCOUNT_ID=" + account + "&IS_REAL_TIME=true&INIT_CALL=true");
                assertEquals(1L, ((Number) ProgramRunning.value("select count(*) from \"o365reportgenerationdetails\" where \"report_id\" = ? and \"o365_account_id\" = ?",
                        id, account)).longValue(), report);
            }
        } finally {
            ProgramRunning.sql("delete from \"o365reportgenerationdetails\" where \"o365_account_id\" = ?", account);
            ProgramRunning.sql("delete from \"o365restapidetails\" where \"o365_account_id\" = ?", account);
            ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = ?", account);
            Office365Handler.updateAccountsCache();
            MSRestAPIHandler.clearRestApiCache();
        }
    }

    @Test
    void aFailedRebuildOfTheAppCacheAnswersNoAppInsteadOfCrashing() throws Exception {
        long account = 9300304L;
        Office365Handler.getAccountsCache();
        // the accounts cache does not hold the new tenant yet, so reading its app details fails
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"account_name\", \"password\", \"license_status\","
                + " \"azure_environment\") values (?, 'r05.onmicrosoft.test', 'admin@r05.onmicrosoft.test', 'pw', true, 'AzureCloud')", account);
        ProgramRunning.sql("insert into \"o365restapidetails\" (\"o365_account_id\", \"application_id\") values (?, 'r05-app')", account);
        MSRestAPIHandler.clearRestApiCache();
        try {
            assertNull(MSRestAPIHandler.getRestApiCache(account));
        } finally {
            ProgramRunning.sql("delete from \"o365restapidetails\" where \"o365_account_id\" = ?", account);
            ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = ?", account);
            Office365Handler.updateAccountsCache();
        }
    }
}
