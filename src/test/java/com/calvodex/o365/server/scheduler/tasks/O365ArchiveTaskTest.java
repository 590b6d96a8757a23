package com.calvodex.o365.server.scheduler.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The archive task on a tenant whose logon records pass the audit table's split threshold: those older than its days go to its zip, with their history. */
class O365ArchiveTaskTest {

    private static final long ACCOUNT = 9202301L;
    private static final long SCHEDULE = 9202301L;

    private static Path folder;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // rows that a licensed tenant's User logons audit would have stored
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"license_status\") values (?, ?, ?)",
                ACCOUNT, "archive03.onmicrosoft.com", true);
        ProgramRunning.sql("insert into \"o365azureadauditlogs\" (\"audit_log_id\", \"creation_time\", \"user_id\", \"operation\", \"record_type\", \"o365_account_id\")"
                + " select 'arc03-' || g, now() - interval '10 days', 'kim@archive03.onmicrosoft.com', 'UserLoggedIn', 'AzureActiveDirectoryStsLogon', ? from generate_series(1, 100001) g", ACCOUNT);
        // the database server's OS user writes the CSV into the run's subfolder (the README's default ACL)
        folder = Files.createTempDirectory(Path.of("/var/tmp"), "archive03");
        assertEquals(0, new ProcessBuilder("setfacl", "-m", "u:postgres:rwx", "-d", "-m", "u:postgres:rwx", folder.toString()).inheritIO().start().waitFor());
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365azureadauditlogs\" where \"o365_account_id\" = ?", ACCOUNT);
        ProgramRunning.sql("delete from \"o365profilearchivesettings\" where \"archive_config_id\" in (select \"archive_config_id\" from \"o365archiveconfiguration\" where \"o365_account_id\" = ?)", ACCOUNT);
        for (String table : new String[] {"o365archivedfiles", "o365archiveconfiguration", "o365accountconfiguration"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"o365_account_id\" = ?", ACCOUNT);
        }
        // the audit table's archive tables that the split made
        for (Object table; (table = ProgramRunning.value("select \"archived_table_name\" from \"o365archivedtabledetails\" where \"actual_table_name\" = 'O365AzureADAuditLogs'")) != null; ) {
            ProgramRunning.sql("drop table if exists \"" + table.toString().toLowerCase() + "\"");
            ProgramRunning.sql("delete from \"o365archivedtabledetails\" where \"archived_table_name\" = ?", table);
        }
        new com.adventnet.taskengine.Scheduler().removeSchedule(SCHEDULE);
        FileUtils.deleteDirectory(folder.toFile());
    }

    @Test
    void theOldLogonsGoToTheZipWithTheirHistory() throws Exception {
        JSONObject settings = new JSONObject().put("O365_ACCOUNT_ID", ACCOUNT).put("ARCHIVE_ENABLED", true).put("ARCHIVE_DAYS_THRESHOLD", 1)
                .put("ARCHIVE_TO_DIRECTORY", folder.toString()).put("ARCHIVE_PASSWORD", "Arch1ve!").put("PASS_CHANGED", true).put("ARCHIVE_ZIP_FILE_NAME", "archive03");
        ProgramRunning.post("/RestAPI/WC/Archive", "operation=setArchiveSettings&ARCHIVE_SETTINGS=" + URLEncoder.encode(settings.toString(), StandardCharsets.UTF_8));
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(SCHEDULE, "test-" + SCHEDULE, "O365ArchiveTask"));
        String archived = "select \"archived_file_id\" from \"o365archivedfiles\" where \"o365_account_id\" = ? and \"archived_file_status\" = 'Archived'";
        for (int i = 0; i < 600 && ProgramRunning.value(archived, ACCOUNT) == null; i++) {
            Thread.sleep(200);
        }
        Object config = new JSONObject(ProgramRunning.get("/RestAPI/WC/Archive?operation=getArchiveSettings").body()).getJSONObject(String.valueOf(ACCOUNT)).get("ARCHIVE_CONFIG_ID");
        JSONObject history = new JSONObject(ProgramRunning.post("/RestAPI/WC/Archive", "operation=getArchiveHistory&ARCHIVE_SETTINGS="
                + URLEncoder.encode(new JSONObject().put("ARCHIVE_CONFIG_ID", config).toString(), StandardCharsets.UTF_8)).body());
        JSONObject file = history.getJSONArray("FILES").getJSONObject(0);
        assertEquals(100001, file.getInt("ARCHIVED_ROWS_COUNT"), history.toString());
        assertTrue(Files.exists(folder.resolve("archive03.zip")));
        // the rows leave the table once their file row reads Archived
        String left = "select count(*) from \"" + file.getString("ARCHIVED_FILE_SOURCE_TABLE").toLowerCase() + "\" where \"o365_account_id\" = ?";
        for (int i = 0; i < 300 && !Long.valueOf(0).equals(ProgramRunning.value(left, ACCOUNT)); i++) {
            Thread.sleep(200);
        }
        assertEquals(0L, ProgramRunning.value(left, ACCOUNT));
    }
}
