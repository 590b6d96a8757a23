package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.node.NodeCollectionManager;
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
    private static Path script;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // taken once the start has set the home (server.dir) that the paths are under
        script = Path.of(RmpPaths.ES_BIN, RmpPaths.ES_EXEC);
        // the recovery runs where the home holds the Elasticsearch start script, as the shipped ES/ folder does
        Files.createDirectories(script.getParent());
        Files.write(script, new byte[0]);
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
        Files.deleteIfExists(script);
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

    @Test
    void anInterruptedRepositoryChangeOfTheBackupSettingsIsRecordedAsResumed() throws Exception {
        // two repositories on the node that es.sh starts; the backup settings' change (module 3) from one to the other was running
        long[] repositories = {9331001L, 9331002L};
        for (long repository : repositories) {
            ProgramRunning.sql("insert into \"rmpstoragerepository\" (\"repository_id\", \"repository_name\", \"repository_path\", \"repository_username\", \"repository_capacity\", \"repository_free_space\","
                    + " \"backup_size\", \"is_deleted\", \"is_local\", \"is_es_storage\") values (?, 'restart.repo', '/tmp', '', '1 GB', '1 GB', 0, false, true, true)", repository);
            ProgramRunning.sql("insert into \"rmpesnodesdetails\" (\"repository_id\", \"node_name\", \"host_name\", \"os\", \"status\", \"status_msg\", \"tcp_port\", \"jvm_heap_size\", \"directory\","
                    + " \"domain_name\", \"notified_for_status\") values (?, 'RMP-NODE1', 'localhost', 'Windows', 5, 'rmp.admin.dm.node_successful', '9300', 1, '/tmp', '', false)", repository);
            NodeCollectionManager.getCollectionManager().registerNode(repository);
        }
        Long migration = ESRepositoryMigration.addRepositoryMigration(3, DOMAIN, repositories[0], repositories[1]);
        try {
            // the start resumes it once the node answers
            ESUtil.getRestClient();
            Method resume = Starter.class.getDeclaredMethod("updateAnyInterruptedRepositoryMigration");
            resume.setAccessible(true);
            resume.invoke(new Starter());
            assertEquals(ESRepositoryMigration.SUCCESS, ProgramRunning.value("select \"status\" from \"rmpesrepositorymigration\" where \"migration_id\" = ?", migration));
        } finally {
            // the resumed change runs on, on a migration row of its own
            long end = System.currentTimeMillis() + 60_000;
            while (ESRepositoryMigration.getRunningMigrations(3).length() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(500);
            }
            ProgramRunning.sql("delete from \"rmpesrepositorymigration\" where \"operation_id\" = ?", DOMAIN);
            for (long repository : repositories) {
                ProgramRunning.sql("delete from \"rmpesnodesdetails\" where \"repository_id\" = ?", repository);
                ProgramRunning.sql("delete from \"rmpstoragerepository\" where \"repository_id\" = ?", repository);
                NodeCollectionManager.getCollectionManager().deleteNodeObject(repository);
            }
        }
    }
}
