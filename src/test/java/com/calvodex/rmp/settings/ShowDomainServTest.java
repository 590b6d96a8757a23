package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShowDomainServTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"adsmdomainconfiguration\" (\"domain_name\", \"user_name\") values (?, ?)", "corp.test", "backupadmin");
        ProgramRunning.sql("insert into \"adsmdcconfiguration\" (\"domain_name\", \"domain_controller_name\") values (?, ?)", "corp.test", "dc1.corp.test");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsmdomainconfiguration\" where \"domain_name\" = ?", "corp.test");
        ProgramRunning.sql("delete from \"adsmdcconfiguration\" where \"domain_name\" = ?", "corp.test");
    }

    @Test
    void listsEachDomainWithItsControllerAndCredentials() throws Exception {
        JSONArray domains = new JSONArray(ProgramRunning.get("/ShowDomainServ").body());
        assertEquals(1, domains.length());
        assertEquals("corp.test", domains.getJSONObject(0).getString("domainName"));
        assertEquals("backupadmin", domains.getJSONObject(0).getString("credentials"));
        assertEquals("dc1.corp.test", domains.getJSONObject(0).getString("dc"));
    }
}
