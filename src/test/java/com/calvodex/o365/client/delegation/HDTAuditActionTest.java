package com.calvodex.o365.client.delegation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HDTAuditActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void theTechnicianAuditAnswersWithItsColumns() throws Exception {
        String details = java.net.URLEncoder.encode("{\"TABLE_NAME\":\"HDT_AUDIT\",\"START_DATE\":0,\"END_DATE\":" + System.currentTimeMillis() + "}", "UTF-8");
        org.json.JSONObject model = new org.json.JSONObject(ProgramRunning.get("/RestAPI/WC/HDTAudit?operation=getHDDAudit&REQUEST_DETAILS=" + details).body());
        assertEquals("TECHNICIAN_NAME", model.getJSONArray("COLUMN_DETAILS").getJSONObject(0).getString("COLUMN_NAME"), model.toString());
    }

    @Test
    void theAuditOfANewRoleShowsItsCategoryAndActionNames() throws Exception {
        assertEquals("Role Created", firstAuditRowOfANewRole("Audit33 Role", "\"FILTER_VALUE\":\"Audit33 Role\",\"QUERY_CONSTANT\":0"));
    }

    @Test
    void aSearchWithoutAQueryConstantMatchesByContains() throws Exception {
        assertEquals("Role Created", firstAuditRowOfANewRole("Audit34 Role", "\"FILTER_VALUE\":\"Audit34\""));
    }

    /** Creates the role, searches the audit by the given MANAGED_ON entry and answers the first row's category and action names. */
    private static String firstAuditRowOfANewRole(String roleName, String searchEntry) throws Exception {
        String role = java.net.URLEncoder.encode("{\"ROLE_NAME\":\"" + roleName + "\",\"ROLE_DESCRIPTION\":\"named\",\"ACTIONS\":[]}", "UTF-8");
        try {
            ProgramRunning.post("/RestAPI/WC/HDTRoles", "operation=createRole&ROLE_DETAILS=" + role);
            String details = java.net.URLEncoder.encode("{\"TABLE_NAME\":\"HDT_AUDIT\",\"START_DATE\":0,\"END_DATE\":" + System.currentTimeMillis()
                    + ",\"SEARCH_ARRAY\":[{\"TABLE_NAME\":\"ADSHDDAuditDetails\",\"COLUMN_NAME\":\"MANAGED_ON\"," + searchEntry + "}]}", "UTF-8");
            org.json.JSONObject model = new org.json.JSONObject(ProgramRunning.get("/RestAPI/WC/HDTAudit?operation=getHDDAudit&REQUEST_DETAILS=" + details).body());
            org.json.JSONObject row = model.getJSONArray("AUDIT_ARRAY").getJSONObject(0);
            return row.getString("CATEGORY_NAME") + " " + row.getString("AUDIT_ACTION_NAME");
        } finally {
            ProgramRunning.sql("delete from \"adsroles\" where \"role_name\" = ?", roleName);
        }
    }

    @Test
    void anUnknownTableAnswersAnEmptyModel() throws Exception {
        String details = java.net.URLEncoder.encode("{\"TABLE_NAME\":\"u04-no-such-table\",\"START_DATE\":0,\"END_DATE\":1}", "UTF-8");
        assertEquals("{}", ProgramRunning.get("/RestAPI/WC/HDTAudit?operation=getHDDAudit&REQUEST_DETAILS=" + details).body().trim());
    }
}
