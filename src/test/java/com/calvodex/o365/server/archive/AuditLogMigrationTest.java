/*
 * Inserts one Azure AD and one SharePoint record for account 9707 into the legacy unified audit
 * table, plus a row of the second legacy table for the Azure AD record, then runs the migration
 * twice. After the first run each record sits in its service's table with its values, and both
 * legacy tables are empty. After the second run the account still has one Azure AD row, so nothing
 * is copied twice.
 */
package com.calvodex.o365.server.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.sql.Timestamp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The audit-log migration that the start runs moves an older install's records into their service's tables, once. */
class AuditLogMigrationTest {

    /**
     * Object ids of the two seeded records; after migration they are looked up as audit_log_id.
     */
    private static final String AD = "mig-ad-1";
    private static final String SP = "mig-sp-1";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Both records are dated one hour before now.
        Timestamp time = new Timestamp(System.currentTimeMillis() - 3600000L);
        ProgramRunning.sql("insert into \"o365unifiedauditlogs\" (\"object_id\", \"record_type\", \"workload\", \"creation_time\", \"operation\", \"user_id\", \"o365_account_id\")"
                + " values (?, '15', 'AzureActiveDirectory', ?, 'UserLoggedIn', 'bob@mig.example', 9707), (?, '6', 'SharePoint', ?, 'FileAccessed', 'bob@mig.example', 9707)", AD, time, SP, time);
        // The second legacy table is keyed by the same object id and supplies the logon_error
        // value that must reach the Azure AD row.
        ProgramRunning.sql("insert into \"o365unifiedauditlogs1\" (\"object_id\", \"logon_error\") values (?, '0')", AD);
    }

    @AfterAll
    static void clean() throws Exception {
        for (String table : new String[] {"o365azureadauditlogs", "o365sharepointauditlogs"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"o365_account_id\" = 9707");
        }
    }

    @Test
    @Timeout(120)
    void theRecordsMoveToTheirTablesAndTheNextRunHasNothingToMove() throws Exception {
        ArchiveUtil.migrateData();
        assertEquals("UserLoggedIn", ProgramRunning.value("select \"operation\" from \"o365azureadauditlogs\" where \"audit_log_id\" = ?", AD));
        assertEquals("0", ProgramRunning.value("select \"logon_error\" from \"o365azureadauditlogs\" where \"audit_log_id\" = ?", AD));
        assertEquals("FileAccessed", ProgramRunning.value("select \"operation\" from \"o365sharepointauditlogs\" where \"audit_log_id\" = ?", SP));
        // Both legacy tables are counted as a whole, so any leftover row fails the test.
        assertEquals(0L, ((Number) ProgramRunning.value("select count(*) from \"o365unifiedauditlogs\"")).longValue());
        assertEquals(0L, ((Number) ProgramRunning.value("select count(*) from \"o365unifiedauditlogs1\"")).longValue());
        ArchiveUtil.migrateData();
        // Still exactly one row after the second run: the emptied legacy tables leave nothing to
        // copy.
        assertEquals(1L, ((Number) ProgramRunning.value("select count(*) from \"o365azureadauditlogs\" where \"o365_account_id\" = 9707")).longValue());
    }
}
