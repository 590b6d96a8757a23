package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.util.RmpPaths;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rmp start's recovery of a backup that the last stop interrupted (the step that the start's thread runs): the
 * operation is marked interrupted and the domain's first backup statistics are written from it. The domain is put in
 * as rows: adding it is refused to the unlicensed product.
 */
class StarterTest {

    private static final long DOMAIN = 9331L;
    private static final Path SCRIPT = Path.of(RmpPaths.ES_BIN, RmpPaths.ES_EXEC);

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // the recovery runs where the home holds the Elasticsearch start script, as the shipped ES/ folder does
        Files.createDirectories(SCRIPT.getParent());
        Files.write(SCRIPT, new byte[0]);
        ProgramRunning.sql("insert into \"adsforestconfiguration\" (\"forest_id\", \"forest_name\", \"schema_naming_context\") values (?, 'restart.test', 'CN=Schema,CN=Configuration,DC=restart,DC=test')", DOMAIN);
        ProgramRunning.sql("insert into \"adscredentials\" (\"credential_id\", \"domain_name\", \"user_name\", \"password\") values (?, 'restart.test', 'RESTART\\Administrator', 'Secret1!')", DOMAIN);
        ProgramRunning.sql("insert into \"adsdomainconfiguration\" (\"domain_id\", \"domain_name\", \"domain_dns_name\", \"domain_flat_name\", \"forest_id\", \"credential_id\","
                + " \"is_authentication_required\", \"is_default_domain\", \"admin_status\", \"default_naming_context\", \"configuration_naming_context\", \"domain_functional_level\", \"status_message\")"
                + " values (?, 'restart.test', 'restart.test', 'RESTART', ?, ?, 'true', 'false', 1, 'DC=restart,DC=test', 'CN=Configuration,DC=restart,DC=test', '7', '')", DOMAIN, DOMAIN, DOMAIN);
        ProgramRunning.sql("insert into \"rmpdomainconfiguration\" (\"domain_id\", \"domain_name\", \"is_backup_configured\") values (?, 'restart.test', true)", DOMAIN);
        // a backup (type 0) that was processing (2) with 5 objects when the program stopped
        ProgramRunning.sql("insert into \"rmpoperationinfo\" (\"domain_id\", \"operation_type\", \"status\", \"counts\", \"initiator\", \"start_time\") values (?, 0, 2, 5, 'admin', ?)",
                DOMAIN, Timestamp.valueOf("2026-01-02 03:04:05"));
    }

    @AfterAll
    static void clean() throws Exception {
        Files.deleteIfExists(SCRIPT);
        for (String table : new String[] {"rmpoperationinfo", "rmpbackupstat", "rmpfullbackupinfo", "rmpdomainconfiguration", "adsdomainconfiguration"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"domain_id\" = ?", DOMAIN);
        }
        ProgramRunning.sql("delete from \"adscredentials\" where \"credential_id\" = ?", DOMAIN);
        ProgramRunning.sql("delete from \"adsforestconfiguration\" where \"forest_id\" = ?", DOMAIN);
    }

    @Test
    void anInterruptedBackupIsMarkedAndGivesTheDomainItsBackupStatistics() throws Exception {
        Object operation = ProgramRunning.value("select \"operation_id\" from \"rmpoperationinfo\" where \"domain_id\" = ?", DOMAIN);
        Method recover = Starter.class.getDeclaredMethod("updateAnyInterruptedOperation");
        recover.setAccessible(true);
        recover.invoke(new Starter());
        // the start then resumes the domain's backup
        long end = System.currentTimeMillis() + 60_000;
        while (BackupInitiator.backupStatus.containsKey(DOMAIN) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertEquals(6, ProgramRunning.value("select \"status\" from \"rmpoperationinfo\" where \"operation_id\" = ?", operation));
        assertEquals(operation, ProgramRunning.value("select \"oldest_backup_id\" from \"rmpbackupstat\" where \"domain_id\" = ?", DOMAIN));
        assertNotNull(ProgramRunning.value("select \"next_sync_time\" from \"rmpbackupstat\" where \"domain_id\" = ?", DOMAIN));
    }
}
