package com.calvodex.rmp.technician;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RMPTechnicianActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"aaalogin\" (\"login_id\", \"user_id\", \"name\", \"domainname\") values (?, ?, ?, ?)", 55001L, 55001L, "helpdesk", "corp.test");
        ProgramRunning.sql("insert into \"adstechniciandelegatedroles\" (\"domain_name\", \"role_id\", \"user_id\") values (?, ?, ?)", "corp.test", 3L, 55001L);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adstechniciandelegatedroles\" where \"user_id\" = ?", 55001L);
        ProgramRunning.sql("delete from \"aaalogin\" where \"login_id\" = ?", 55001L);
    }

    private static JSONObject editTechnician(long userId) throws Exception {
        String req = "{\"operation\":\"editTechnician\",\"objectType\":\"user\",\"objectId\":" + userId + "}";
        return new JSONArray(ProgramRunning.get("/RMPTechnicianAction.do?req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body()).getJSONObject(0);
    }

    @Test
    void editTechnicianAnswersTheTechniciansDetails() throws Exception {
        JSONObject answer = editTechnician(55001L);
        assertTrue(answer.getJSONObject("status").getBoolean("isSuccess"), answer.toString());
        assertEquals("helpdesk", answer.getJSONObject("technicianDetails").getString("NAME"));
        assertEquals("corp.test", answer.getJSONObject("technicianDetails").getString("DOMAIN_NAME"));
    }

    @Test
    void editTechnicianOfAnUnknownUserIsRefused() throws Exception {
        JSONObject status = editTechnician(55002L).getJSONObject("status");
        assertFalse(status.getBoolean("isSuccess"));
        assertEquals("rmp.admin.technicians.technician_account_does_not_exist", status.getString("errMsg"));
    }

    private static JSONArray rmp(String req) throws Exception {
        return new JSONArray(ProgramRunning.post("/RMPTechnicianAction.do", "req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
    }

    /** The log-in domain that the program gave the technician's account (the product's own). */
    private static Object domainOf(long userId) throws Exception {
        return ProgramRunning.value("select \"domainname\" from \"aaalogin\" where \"user_id\" = ?", userId);
    }

    @Test
    void aNewTechnicianHasAnAccountThatCanBeDisabled() throws Exception {
        JSONObject created = rmp("{\"operation\":\"createTechnicians\",\"isDomainUser\":false,\"roleId\":2,\"loginName\":\"rtechtest\",\"password\":\"Pw12345\"}").getJSONObject(0);
        assertTrue(created.getBoolean("isSuccess"), created.toString());
        long userId = created.getLong("userId");
        try {
            assertNotNull(ProgramRunning.value("select ap.\"password_id\" from \"aaalogin\" l join \"aaaaccount\" a on a.\"login_id\" = l.\"login_id\""
                    + " join \"aaaaccpassword\" ap on ap.\"account_id\" = a.\"account_id\" where l.\"user_id\" = ?", userId));
            rmp("{\"operation\":\"enableDisableTechnician\",\"isToBeEnabled\":\"false\",\"selectedTechnicians\":[{\"domainName\":\"" + domainOf(userId) + "\","
                    + "\"objectName\":\"rtechtest\",\"objectType\":\"user\",\"objectId\":" + userId + "}]}");
            assertEquals("DISABLED", ProgramRunning.value("select \"status\" from \"aaauserstatus\" where \"user_id\" = ?", userId));
        } finally {
            com.calvodex.ads.fw.delegation.TechnicianHandler.deleteTechnician(userId);
        }
    }

    @Test
    void aDeletedTechnicianLeavesNoAccountRows() throws Exception {
        long userId = rmp("{\"operation\":\"createTechnicians\",\"isDomainUser\":false,\"roleId\":2,\"loginName\":\"rtechdel\",\"password\":\"Pw12345\"}").getJSONObject(0).getLong("userId");
        Object accountId = ProgramRunning.value("select a.\"account_id\" from \"aaaaccount\" a join \"aaalogin\" l on l.\"login_id\" = a.\"login_id\" where l.\"user_id\" = ?", userId);
        rmp("{\"operation\":\"deleteTechnician\",\"selectedTechnicians\":[{\"domainName\":\"" + domainOf(userId) + "\",\"objectName\":\"rtechdel\",\"objectType\":\"user\",\"objectId\":" + userId + "}]}");
        assertEquals(0L, ProgramRunning.value("select (select count(*) from \"aaaaccount\" where \"account_id\" = ?) + (select count(*) from \"aaaaccountstatus\" where \"account_id\" = ?)"
                + " + (select count(*) from \"aaaaccpassword\" where \"account_id\" = ?) + (select count(*) from \"aaaauthorizedrole\" where \"account_id\" = ?)",
                accountId, accountId, accountId, accountId));
    }

    @Test
    void disablingATechnicianGroupDisablesEachOfItsMembers() throws Exception {
        try {
            for (long id = 55011L; id <= 55012L; id++) {
                ProgramRunning.sql("insert into \"aaalogin\" (\"login_id\", \"user_id\", \"name\", \"domainname\") values (?, ?, ?, ?)", id, id, "member" + id, "corp.test");
                ProgramRunning.sql("insert into \"aaauserstatus\" (\"user_id\", \"status\") values (?, 'ACTIVE')", id);
                ProgramRunning.sql("insert into \"loginidvsrmpgroupmapping\" (\"group_id\", \"login_id\", \"object_guid\") values (55011, ?, 'helpdesk-guid')", id);
            }
            ProgramRunning.sql("insert into \"rmpgroupbaseddelegation\" (\"domain_id\", \"group_id\", \"object_guid\", \"status\") values (55011, 55011, 'helpdesk-guid', 'ACTIVE')");
            rmp("{\"operation\":\"enableDisableTechnician\",\"isToBeEnabled\":\"false\",\"selectedTechnicians\":[{\"domainName\":\"corp.test\","
                    + "\"objectName\":\"Helpdesk\",\"objectType\":\"group\",\"objectId\":55011}]}");
            assertEquals(2L, ((Number) ProgramRunning.value("select count(*) from \"aaauserstatus\" where \"user_id\" in (55011, 55012) and \"status\" = 'DISABLED'")).longValue());
        } finally {
            ProgramRunning.sql("delete from \"rmpgroupbaseddelegation\" where \"group_id\" = 55011");
            ProgramRunning.sql("delete from \"loginidvsrmpgroupmapping\" where \"group_id\" = 55011");
            ProgramRunning.sql("delete from \"aaauserstatus\" where \"user_id\" in (55011, 55012)");
            ProgramRunning.sql("delete from \"aaalogin\" where \"login_id\" in (55011, 55012)");
        }
    }

    @Test
    void anEmptyLoginNameIsRefused() throws Exception {
        JSONObject created = rmp("{\"operation\":\"createTechnicians\",\"isDomainUser\":false,\"roleId\":3,\"loginName\":\"\",\"password\":\"x\"}").getJSONObject(0);
        assertFalse(created.getBoolean("isSuccess"), created.toString());
        assertEquals(0L, ((Number) ProgramRunning.value("select count(*) from \"aaalogin\" where \"name\" = ''")).longValue());
    }

    @Test
    void theTechnicianAuditShowsACreationAsCreatedAndAChangeAsModifiedWithTheirRoles() throws Exception {
        ProgramRunning.sql("insert into \"adsforestconfiguration\" (\"forest_id\", \"forest_name\", \"schema_naming_context\") values (55041, 'audit.test', 'CN=Schema,CN=Configuration,DC=audit,DC=test')");
        ProgramRunning.sql("insert into \"adsdomainconfiguration\" (\"domain_id\", \"domain_name\", \"domain_dns_name\", \"domain_flat_name\", \"forest_id\", \"is_authentication_required\", \"is_default_domain\","
                + " \"admin_status\", \"default_naming_context\", \"configuration_naming_context\", \"domain_functional_level\", \"status_message\")"
                + " values (55041, 'audit.test', 'audit.test', 'AUDIT', 55041, 'false', 'false', 1, 'DC=audit,DC=test', 'CN=Configuration,DC=audit,DC=test', '7', '')");
        ProgramRunning.sql("insert into \"rmpdomainconfiguration\" (\"domain_id\", \"domain_name\", \"is_backup_configured\") values (55041, 'audit.test', true)");
        long userId = -1;
        try {
            userId = rmp("{\"operation\":\"createTechnicians\",\"isDomainUser\":false,\"roleId\":2,\"loginName\":\"rtechaudit\",\"password\":\"Pw12345\"}").getJSONObject(0).getLong("userId");
            ProgramRunning.post("/RMPTechnicianAction.do", "req=" + URLEncoder.encode("{\"operation\":\"modifyTechnician\",\"loginId\":" + userId + ",\"objectType\":\"user\",\"objectName\":\"rtechaudit\","
                    + "\"domainName\":\"" + domainOf(userId) + "\",\"rolesOfDelegatedDomains\":[{\"role\":3,\"domainName\":\"audit.test\"}]}", StandardCharsets.UTF_8));
            String details = URLEncoder.encode("{\"TABLE_NAME\":\"HDT_AUDIT\",\"START_DATE\":0,\"END_DATE\":" + System.currentTimeMillis() + ",\"SEARCH_ARRAY\":[{\"TABLE_NAME\":\"ADSHDDAuditDetails\","
                    + "\"COLUMN_NAME\":\"MANAGED_ON\",\"FILTER_VALUE\":\"rtechaudit (" + domainOf(userId) + ")\",\"QUERY_CONSTANT\":0}]}", StandardCharsets.UTF_8);
            JSONArray rows = new JSONObject(ProgramRunning.get("/RestAPI/WC/HDTAudit?operation=getHDDAudit&REQUEST_DETAILS=" + details).body()).getJSONArray("AUDIT_ARRAY");
            TreeSet<String> seen = new TreeSet<>();
            for (int i = 0; i < rows.length(); i++) {
                for (Object param : rows.getJSONObject(i).getJSONArray("PARAMS")) {
                    if ("audit.test".equals(((JSONObject) param).getString("KEY"))) {
                        seen.add(rows.getJSONObject(i).getString("AUDIT_ACTION_NAME") + " " + ((JSONObject) param).getString("VALUE"));
                    }
                }
            }
            assertEquals("[Created 2, Modified 3]", seen.toString(), rows.toString());
        } finally {
            com.calvodex.ads.fw.delegation.TechnicianHandler.deleteTechnician(userId);
            ProgramRunning.sql("delete from \"rmpdomainconfiguration\" where \"domain_id\" = 55041");
            ProgramRunning.sql("delete from \"adsdomainconfiguration\" where \"domain_id\" = 55041");
            ProgramRunning.sql("delete from \"adsforestconfiguration\" where \"forest_id\" = 55041");
        }
    }
}
