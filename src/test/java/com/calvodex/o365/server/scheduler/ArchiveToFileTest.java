package com.calvodex.o365.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The archive task on a tenant whose logon records pass the split threshold: the records older than its days go to its zip, with a history row. */
class ArchiveToFileTest {

    private static final long ACCOUNT = 9202301L;
    private static final long SCHEDULE = 9202301L;

    private static Path folder;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // rows that a licensed tenant's audit would have stored
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"license_status\") values (?, ?, ?)",
                ACCOUNT, "archive03.onmicrosoft.com", true);
        ProgramRunning.sql("insert into \"o365unifiedauditlogs\" (\"object_id\", \"creation_date\", \"user_id\", \"operation\", \"record_type\", \"o365_account_id\")"
                + " select 'arc03-' || g, now() - interval '10 days', 'kim@archive03.onmicrosoft.com', 'UserLoggedIn', 'AzureActiveDirectoryStsLogon', ? from generate_series(1, 100001) g", ACCOUNT);
        folder = Files.setPosixFilePermissions(Files.createTempDirectory("archive03"), java.nio.file.attribute.PosixFilePermissions.fromString("rwxrwxrwx"));
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365unifiedauditlogs\" where \"o365_account_id\" = ?", ACCOUNT);
        ProgramRunning.sql("delete from \"o365profilearchivesettings\" where \"archive_config_id\" in (select \"archive_config_id\" from \"o365archiveconfiguration\" where \"o365_account_id\" = ?)", ACCOUNT);
        for (String table : new String[] {"o365archivedfiles", "o365archiveconfiguration", "o365accountconfiguration"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"o365_account_id\" = ?", ACCOUNT);
        }
        // the audit table's archive tables that the split made
        for (Object table; (table = ProgramRunning.value("select \"archived_table_name\" from \"o365archivedtabledetails\" where \"actual_table_name\" = 'O365UnifiedAuditLogs'")) != null; ) {
            ProgramRunning.sql("drop table if exists \"" + table.toString().toLowerCase() + "\"");
            ProgramRunning.sql("delete from \"o365archivedtabledetails\" where \"archived_table_name\" = ?", table);
        }
        new com.adventnet.taskengine.Scheduler().removeSchedule(SCHEDULE);
    }

    @Test
    void theOldLogonsGoToTheZipWithTheirHistory() throws Exception {
        JSONObject settings = new JSONObject().put("O365_ACCOUNT_ID", ACCOUNT).put("ARCHIVE_ENABLED", true).put("ARCHIVE_DAYS_THRESHOLD", 1)
                .put("ARCHIVE_TO_DIRECTORY", folder.toString()).put("ARCHIVE_PASSWORD", "Arch1ve!").put("ARCHIVE_ZIP_FILE_NAME", "archive03");
        ProgramRunning.post("/RestAPI/WC/Archive", "operation=setArchiveSettings&ARCHIVE_SETTINGS=" + URLEncoder.encode(settings.toString(), StandardCharsets.UTF_8));
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(SCHEDULE, "test-" + SCHEDULE, "O365ArchiveTask"));
        String history = "select \"archived_rows_count\" from \"o365archivedfiles\" where \"o365_account_id\" = ? and \"archived_file_status\" = 'Archived'";
        for (int i = 0; i < 600 && ProgramRunning.value(history, ACCOUNT) == null; i++) {
            Thread.sleep(200);
        }
        assertEquals(100001, ((Number) ProgramRunning.value(history, ACCOUNT)).intValue());
        assertTrue(Files.exists(folder.resolve("archive03.zip")));
    }
}
