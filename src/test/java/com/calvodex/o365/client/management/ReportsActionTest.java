/*
 * Inserts a report row and an account row with fixed ids, then checks the report parameters the
 * management endpoint returns for them. It also checks that an unknown report gets none. start
 * calls clean first so that rows left by an interrupted run don't break the inserts, and clean
 * runs again after all tests.
 */
package com.calvodex.o365.client.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportsActionTest {

    /**
     * Fixed ids that the inserts, the requests and the deletes share.
     */
    private static final long REPORT = 9810010L;
    private static final long ACCOUNT = 9810012L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        clean();
        // The object type UNIFIED_AUDIT_LOG and has_graph true come back as
        // IS_UNIFIED_AUDIT_REPORT and HAS_GRAPH; is_saved_report false comes back as
        // IS_SAVED_REPORT.
        ProgramRunning.sql("insert into \"o365reports\" (\"report_id\", \"report_name\", \"display_name\", \"description\", \"is_saved_report\","
                + " \"object_type\", \"has_graph\") values (?, ?, ?, ?, ?, ?, ?)",
                REPORT, "U00_MGMT_REPORT", "u00.report.title", "u00.report.desc", false, "UNIFIED_AUDIT_LOG", true);
        // the account selector needs at least one managed tenant
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"license_status\") values (?, ?, ?)",
                ACCOUNT, "u00-9810012.onmicrosoft.test", true);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365reports\" where \"report_id\" = ?", REPORT);
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = ?", ACCOUNT);
    }

    @Test
    void reportParamsDescribeTheStoredReport() throws Exception {
        // O365_ACCOUNT_ID is the inserted account, which must come back as SELECTED_ACCOUNT.
        JSONObject params = new JSONObject(ProgramRunning.get("/RestAPI/WC/Mgmt/Reports?operation=getReportParams&REPORT_ID=" + REPORT
                + "&TASK_ID=9810011&O365_ACCOUNT_ID=9810012").body()).getJSONObject("REPORT_PARAMS");
        assertEquals("u00.report.title", params.getString("REPORT_TITLE"));
        assertEquals("u00.report.desc", params.getString("REPORT_DESC"));
        assertTrue(params.getBoolean("IS_UNIFIED_AUDIT_REPORT"));
        assertTrue(params.getBoolean("HAS_GRAPH"));
        assertFalse(params.getBoolean("IS_SAVED_REPORT"));
        assertEquals(ACCOUNT, params.getLong("SELECTED_ACCOUNT"));
        JSONArray accounts = params.getJSONArray("ACCOUNTS");
        // The account list may hold other tenants, so the loop finds the inserted one by id and
        // checks its name.
        boolean listed = false;
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getLong("SERVER_VALUE") == ACCOUNT) {
                assertEquals("u00-9810012.onmicrosoft.test", accounts.getJSONObject(i).getString("CLIENT_VALUE"));
                listed = true;
            }
        }
        assertTrue(listed, accounts.toString());
        // No inputs or columns were inserted for this report, so both lists are expected empty.
        assertEquals(0, params.getJSONArray("REPORT_INPUTS").length());
        assertEquals(0, params.getJSONArray("COLUMN_DETAILS").length());
    }

    @Test
    void anUnknownReportHasNoParams() throws Exception {
        // Report 9819998 is never inserted, so the answer must lack REPORT_PARAMS altogether.
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/WC/Mgmt/Reports?operation=getReportParams&REPORT_ID=9819998&TASK_ID=9810011").body());
        assertFalse(answer.has("REPORT_PARAMS"), answer.toString());
    }
}
