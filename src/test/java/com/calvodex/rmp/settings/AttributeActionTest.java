package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AttributeActionTest {

    private static final long DOMAIN = 9870030L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpbackupsettings\" (\"domain_id\", \"domain_name\", \"selected_ou_count\", \"object_types\", \"times\", \"full_times\", \"backup_frequency\","
                + " \"full_backup_frequency\", \"is_paused\", \"replicate\", \"track_disabled\", \"exclude_child\", \"change_in_ou_selection\", \"enable_paexec\", \"weekly_mask\", \"full_mask\","
                + " \"attributes\", \"retention\", \"repository_id\") values (?, 'u06-attr.test', 1, 1, '', '', '1', '1', false, false, false, false, false, false, '', '', ?, 1, 0)",
                DOMAIN, "{\"1\":[9870030]}");
        // a configured domain that the directory does not serve (unreachable)
        ProgramRunning.sql("insert into \"adsforestconfiguration\" (\"forest_id\", \"forest_name\", \"schema_naming_context\") values (?, 'u06-attr.test', 'CN=Schema,CN=Configuration,DC=u06-attr,DC=test')", DOMAIN);
        ProgramRunning.sql("insert into \"adsdomainconfiguration\" (\"domain_id\", \"domain_name\", \"domain_dns_name\", \"forest_id\", \"default_naming_context\") values (?, 'u06-attr.test', 'u06-attr.test', ?, 'DC=u06-attr,DC=test')",
                DOMAIN, DOMAIN);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpbackupsettings\" where \"domain_id\" = ?", DOMAIN);
        ProgramRunning.sql("delete from \"adsdomainconfiguration\" where \"domain_id\" = ?", DOMAIN);
        ProgramRunning.sql("delete from \"adsforestconfiguration\" where \"forest_id\" = ?", DOMAIN);
    }

    @Test
    void reloadAttributeDataGivesTheDomainsSavedAttributes() throws Exception {
        String req = new JSONObject().put("domainId", DOMAIN).toString();
        JSONObject answer = new JSONObject(ProgramRunning.post("/AttributeAction.do?methodToCall=reloadAttributeData",
                "req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
        assertEquals("{\"1\":[9870030]}", answer.get("SAVED_ATTRIBUTES").toString());
        answer.getJSONArray("ATTRIBUTE_DATA");
        answer.getJSONArray("MULTI_VALUE");
    }

    @Test
    void withoutADomainNothingIsAnswered() throws Exception {
        String req = new JSONObject().toString();
        assertEquals("", ProgramRunning.post("/AttributeAction.do?methodToCall=reloadAttributeData",
                "req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body().trim());
    }

    @Test
    void aReloadOfADomainThatCannotBeQueriedIsNotReportedCompleted() throws Exception {
        String req = new JSONObject().put("domainId", DOMAIN).toString();
        assertEquals("", ProgramRunning.post("/AttributeAction.do?methodToCall=reloadAttributes",
                "req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body().trim());
    }
}
