package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShowBackupServTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpbackupsettings\" (\"domain_id\", \"domain_name\", \"backup_frequency\", \"times\", \"object_types\") values (?, ?, ?, ?, ?)",
                9184L, "backup.test", "DAILY", "02:00", 5L);
        ProgramRunning.sql("insert into \"rmpouinfo\" (\"domain_id\", \"canonical_name\", \"to_backup\") values (9184, 'backup.test/Sales', true), (9184, 'backup.test/IT', false)");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpbackupsettings\" where \"domain_name\" = ?", "backup.test");
        ProgramRunning.sql("delete from \"rmpouinfo\" where \"domain_id\" in (9184, 9185)");
        ProgramRunning.sql("delete from \"rmpbackupsettings\" where \"domain_id\" = 9185");
    }

    @Test
    void listsTheBackupSettingsOfEachDomain() throws Exception {
        JSONArray all = new JSONArray(ProgramRunning.get("/ShowBackupServ").body());
        JSONObject settings = null;
        for (int i = 0; i < all.length(); i++) {
            if ("backup.test".equals(all.getJSONObject(i).getString("domainname"))) {
                settings = all.getJSONObject(i);
            }
        }
        // the OUs selected for backup
        assertEquals("backup.test/Sales", settings.getString("ous"));
        assertEquals("DAILY", settings.getString("backupfreq"));
        assertEquals("02:00", settings.getString("times"));
        assertEquals("5", settings.getString("objecttypes"));
    }

    @Test
    void anOuWhoseNameHoldsASlashIsListed() throws Exception {
        ProgramRunning.sql("insert into \"rmpbackupsettings\" (\"domain_id\", \"domain_name\", \"backup_frequency\", \"times\", \"object_types\") values (?, ?, ?, ?, ?)",
                9185L, "backup2.test", "DAILY", "02:00", 5L);
        // the canonical name of the OU "R/D" escapes its slash with a backslash
        ProgramRunning.sql("insert into \"rmpouinfo\" (\"domain_id\", \"canonical_name\", \"to_backup\") values (9185, ?, true)", "backup2.test/R\\/D");
        JSONArray all = new JSONArray(ProgramRunning.get("/ShowBackupServ").body());
        String ous = null;
        for (int i = 0; i < all.length(); i++) {
            if ("backup2.test".equals(all.getJSONObject(i).getString("domainname"))) {
                ous = all.getJSONObject(i).getString("ous");
            }
        }
        assertEquals("backup2.test/R\\/D", ous);
    }
}
