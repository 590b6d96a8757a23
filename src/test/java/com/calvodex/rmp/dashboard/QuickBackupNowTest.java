package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QuickBackupNowTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpdomainconfiguration\" (\"domain_id\", \"domain_name\", \"is_backup_configured\") values (?, ?, ?)", 9410L, "s04quick.test", true);
        ProgramRunning.sql("insert into \"rmpbackupsettings\" (\"domain_id\", \"domain_name\", \"selected_ou_count\", \"object_types\", \"times\", \"full_times\","
                + " \"backup_frequency\", \"full_backup_frequency\", \"is_paused\", \"replicate\", \"track_disabled\", \"exclude_child\", \"enable_paexec\","
                + " \"weekly_mask\", \"full_mask\", \"attributes\", \"retention\") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                9410L, "s04quick.test", 3, 31L, "02:00", "03:00", "1", "7", true, false, true, false, false, "127", "1", "attrs", -5);
        // the product's page loads its tabs first, which fills the session's role of the admin (all domains)
        ProgramRunning.get("/application/GetTabs");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpbackupsettings\" where \"domain_id\" in (9410, 9411)");
        ProgramRunning.sql("delete from \"rmpdomainconfiguration\" where \"domain_id\" = 9410");
    }

    @Test
    void answersTheBackupSettingsOfTheDomain() throws Exception {
        String dashboard = URLEncoder.encode("{\"domainId\":9410}", StandardCharsets.UTF_8);
        JSONArray answer = new JSONArray(ProgramRunning.get("/QuickBackupNow/getQuickBackupData?dashboard=" + dashboard).body());
        JSONArray domain = answer.getJSONArray(1).getJSONArray(0);
        // id, name, OU count, object types, frequency, paused, attributes, times, weekly mask, replicate, retention (none: 0),
        // track disabled; then exclude child, full backup frequency, times and mask, PAExec
        assertEquals("[9410,\"s04quick.test\",\"3\",31,1,\"1\",\"attrs\",\"02:00\",\"127\",false,0,true]", new JSONArray(domain.toList().subList(0, 12)).toString(), answer.toString());
        assertEquals("[false,7,\"03:00\",\"1\",false]", new JSONArray(domain.toList().subList(13, 18)).toString());
    }

    @Test
    void listsEachDomainUnderItsOwnNameAndLeavesOutSettingsWithoutADomain() throws Exception {
        // backup settings left behind by a domain that is gone
        ProgramRunning.sql("insert into \"rmpbackupsettings\" (\"domain_id\", \"domain_name\") values (?, ?)", 9411L, "s04gone.test");
        String dashboard = URLEncoder.encode("{}", StandardCharsets.UTF_8);
        JSONArray domains = new JSONArray(ProgramRunning.get("/QuickBackupNow/getQuickBackupData?dashboard=" + dashboard).body()).getJSONArray(1);
        String names = "";
        for (int i = 0; i < domains.length(); i++) {
            names += domains.getJSONArray(i).getInt(0) + "=" + domains.getJSONArray(i).getString(1) + ";";
        }
        assertEquals(true, names.contains("9410=s04quick.test;") && !names.contains("9411="), names);
    }

    @Test
    void refusesAQuickBackupWithoutASubscriptionForIt() throws Exception {
        String req = URLEncoder.encode("{\"d\":9410,\"tempId\":\"t1\"}", StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject(ProgramRunning.get("/QuickBackupNow/now?req=" + req).body());
        assertEquals(-1, answer.getInt("status"));
    }
}
