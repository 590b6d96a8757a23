package com.calvodex.rmp.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.ProgramRunning;
import com.calvodex.rmp.ad.adsync.ADSyncConfigForBackup;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.db.dbhelper.DomainTablesUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.winhost.DomainController;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.calvodex.winhost.WindowsHost;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The scheduled backup of the domain corp.test reads the stand-in domain controller (the LDIF that
 * ProgramRunning names) over LDAP and stores its objects; a change in the directory is a new version
 * in the next backup, and a user deleted there is brought back through the recycle bin. The domain is
 * put in as rows: adding it is refused to the unlicensed product.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScheduleBackupTest {

    private static final long DOMAIN = 9181L;
    private static final long TASK = 9181001L;
    private static final String ALICE = "CN=Alice Adams,OU=Sales,DC=corp,DC=test";
    private static final String BOB = "CN=Bob Brown,OU=Sales,DC=corp,DC=test";
    private static final String CAROL = "CN=Carol Clark,OU=IT,DC=corp,DC=test";
    private static final String ADMINS = "CN=IT Admins,OU=IT,DC=corp,DC=test";
    private static final String GPO = "CN={31B2F340-016D-11D2-945F-00C04FB984F9},CN=Policies,CN=System,DC=corp,DC=test";
    private static File gpoFile() {
        return WindowsHost.file("\\\\corp.test\\SysVol\\corp.test\\Policies\\{31B2F340-016D-11D2-945F-00C04FB984F9}"
            + "\\Machine\\Preferences\\EnvironmentVariables\\EnvironmentVariables.xml");
    }

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        clean();
        ProgramRunning.sql("insert into \"taskengine_task\" (\"task_id\", \"task_name\", \"class_name\") values (?, 'ADScheduleBackup', ?)", TASK, ScheduleBackup.class.getName());
        ProgramRunning.sql("insert into \"adsforestconfiguration\" (\"forest_id\", \"forest_name\", \"schema_naming_context\") values (?, 'corp.test', 'CN=Schema,CN=Configuration,DC=corp,DC=test')", DOMAIN);
        ProgramRunning.sql("insert into \"adscredentials\" (\"credential_id\", \"domain_name\", \"user_name\", \"password\") values (?, 'corp.test', 'CORP\\Administrator', 'Secret1!')", DOMAIN);
        ProgramRunning.sql("insert into \"adsdomainconfiguration\" (\"domain_id\", \"domain_name\", \"domain_dns_name\", \"domain_flat_name\", \"forest_id\", \"credential_id\","
                + " \"is_authentication_required\", \"is_default_domain\", \"admin_status\", \"default_naming_context\", \"configuration_naming_context\", \"domain_functional_level\", \"status_message\")"
                + " values (?, 'corp.test', 'corp.test', 'CORP', ?, ?, 'true', 'false', 1, 'DC=corp,DC=test', 'CN=Configuration,DC=corp,DC=test', '7', '')", DOMAIN, DOMAIN, DOMAIN);
        ProgramRunning.sql("insert into \"adsdcconfiguration\" (\"domain_id\", \"domain_controller_name\", \"priority_id\") values (?, 'dc1.corp.test', 1)", DOMAIN);
        ProgramRunning.sql("insert into \"rmpdomainconfiguration\" (\"domain_id\", \"domain_name\", \"is_backup_configured\") values (?, 'corp.test', true)", DOMAIN);
        DomainTablesUtil.createDomainTables(DOMAIN);
        // users, groups, OUs and GPOs
        ADSyncConfigForBackup.addSyncConfigForDomain(DOMAIN, 1 | 8 | 16 | 128, null);
        gpoFile().getParentFile().mkdirs();
        Files.writeString(gpoFile().toPath(), "<EnvironmentVariables><EnvironmentVariable name=\"BUILD_HOME\"><Properties action=\"C\" value=\"C:\\build\"/></EnvironmentVariable></EnvironmentVariables>");
    }

    @AfterAll
    static void clean() throws Exception {
        for (long schedule : new long[] {TASK + 1, TASK + 2, TASK + 3, TASK + 4, TASK + 5, TASK + 6}) {
            ProgramRunning.sql("delete from \"default_task_input\" where \"instance_id\" in (select \"instance_id\" from \"task_input\" where \"schedule_id\" = ?)", schedule);
            new Scheduler().removeSchedule(schedule);
            for (String table : new String[] {"schedule_audit", "task_input", "scheduled_task", "periodic", "schedule"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"schedule_id\" = ?", schedule);
            }
        }
        ProgramRunning.sql("delete from \"taskengine_task\" where \"task_id\" = ?", TASK);
        for (String table : new String[] {"adsdomainconfiguration", "adsdcconfiguration", "rmpdomainconfiguration", "adsadsyncobjects", "rmpoperationinfo", "rmpbackupstat", "rmpfullbackupinfo", "rmpbackupsettings", "rmprecoverysettings"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"domain_id\" = ?", DOMAIN);
        }
        ProgramRunning.sql("delete from \"rmpouinfo\" where \"domain_id\" = ?", DOMAIN);
        ESIndexer.deleteIndex("versioninfo_" + DOMAIN + "_*,rangedattr_" + DOMAIN + "_*,gplinkattr_" + DOMAIN + "_*");
        ProgramRunning.sql("delete from \"adsforestconfiguration\" where \"forest_id\" = ?", DOMAIN);
        ProgramRunning.sql("delete from \"adscredentials\" where \"credential_id\" = ?", DOMAIN);
        ProgramRunning.sql("delete from \"adsadsyncresults\" where \"ad_sync_id\" in (select \"ad_sync_id\" from \"adsadsynchronization\" where \"domain_name\" = 'corp.test')");
        ProgramRunning.sql("delete from \"adsadsynchronization\" where \"domain_name\" = 'corp.test'");
        for (String table : new String[] {"rmpobjcurrentinfo", "rmpobjmetaverinfo", "rmpobjverinfo", "rmpattributesbackupinfo", "rmprangedattributesnew", "rmpgpolinkattributesnew"}) {
            ProgramRunning.sql("drop table if exists \"" + table + "_" + DOMAIN + "\"");
        }
    }

    private static void backup(long schedule) throws Exception {
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(schedule, "ad-backup-" + schedule, "ADScheduleBackup", "domainId", String.valueOf(DOMAIN), "isPaused", "false"));
        long end = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(500);
        } while (BackupInitiator.backupStatus.containsKey(DOMAIN) && System.currentTimeMillis() < end);
    }

    private static long versions(String dn) throws Exception {
        return ((Number) versions("count(*)", dn)).longValue();
    }

    private static Object versions(String select, String dn) throws Exception {
        return ProgramRunning.value("select " + select + " from \"rmpobjverinfo_" + DOMAIN + "\" v join \"rmpobjcurrentinfo_" + DOMAIN
                + "\" c on v.\"object_guid\" = c.\"currentinfo_id\"::text where c.\"object_dn\" = ?", dn);
    }

    @Test
    @Order(1)
    void theBackupStoresTheDirectoryAndAChangeIsANewVersionInTheNext() throws Exception {
        backup(TASK + 1);
        assertEquals(1L, versions(ALICE));
        assertEquals(1L, versions("OU=Sales,DC=corp,DC=test"));
        assertEquals(1L, versions("CN=Sales Team,OU=Sales,DC=corp,DC=test"));
        DomainController.get().modify(ALICE, List.of(new Modification(ModificationType.REPLACE, "title", "Head of Sales")));
        DomainController.get().modify(ADMINS, List.of(new Modification(ModificationType.ADD, "member", ALICE)));
        backup(TASK + 2);
        assertEquals(2L, versions(ALICE));
        assertEquals(2L, versions(ADMINS));
        assertEquals(1L, versions(CAROL));
        assertTrue(((Number) ProgramRunning.value("select count(*) from \"rmpoperationinfo\" where \"domain_id\" = ?", DOMAIN)).longValue() >= 2);
    }

    @Test
    @Order(2)
    void eachVersionKeepsTheTitleTheUserHadAtThatBackup() throws Exception {
        assertEquals("Sales Manager,Head of Sales", versions("string_agg((v.\"change_data\"::json)->'title'->>0, ',' order by v.\"backup_id\")", ALICE));
    }

    private static String ask(String servlet, String req) throws Exception {
        return ProgramRunning.get(servlet + "?req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body();
    }

    private static String search(String filter) throws Exception {
        String found = "[]";
        for (long end = System.currentTimeMillis() + 10_000; found.equals("[]") && System.currentTimeMillis() < end; Thread.sleep(500)) {
            found = ask("/Search", "{\"filter\":{\"domain\":" + DOMAIN + ",\"backups\":[],\"objectMask\":1,\"page\":0,\"pageSize\":50,\"isCountNeeded\":false," + filter + "}}");
        }
        return found;
    }

    @Test
    @Order(3)
    void theVersionsAreFoundByNameAndOuBrowsedComparedAndTheGroupsMembersCounted() throws Exception {
        String alice = versions("max(v.\"object_guid\")", ALICE).toString();
        assertTrue(search("\"name\":\"alice\",\"nso\":0").contains("Alice Adams"));
        String sales = (String) ProgramRunning.value("select \"object_guid\" from \"rmpobjcurrentinfo_" + DOMAIN + "\" where \"object_dn\" = 'OU=Sales,DC=corp,DC=test'");
        ProgramRunning.sql("insert into \"rmpouinfo\" (\"distinguished_name\", \"domain_id\", \"object_guid\", \"object_name\") values ('OU=Sales,DC=corp,DC=test', ?, ?, 'Sales')", DOMAIN, sales);
        String bySales = search("\"ous\":[\"" + sales + "\"],\"ousCascade\":[],\"isSelectedOuList\":true");
        assertTrue(bySales.contains("Alice Adams") && !bySales.contains("Carol Clark"), bySales);
        long first = ((Number) versions("min(v.\"backup_id\")", ALICE)).longValue();
        long second = ((Number) versions("max(v.\"backup_id\")", ALICE)).longValue();
        String compared = ask("/GetChangesForComparison", "{\"d\":" + DOMAIN + ",\"id\":" + alice + ",\"objectType\":1,\"LatestchangeType\":1,\"query\":[[" + first + "," + alice + "],[" + second + "," + alice + "]]}");
        assertTrue(compared.contains("Sales Manager") && compared.contains("Head of Sales"), compared);
        String browsed = ask("/GetChangesByBackup", "{\"d\":" + DOMAIN + ",\"uid\":" + alice + ",\"bid\":" + first + ",\"cid\":" + alice + ",\"recentFetch\":true,\"objectType\":1,"
                + "\"changeType\":2,\"needOldValue\":false,\"versions\":[[" + first + "," + alice + ",[4]]]}");
        assertEquals("[[\"Sales Manager\"],{\"4\":\"Head of Sales\"}]", browsed);
        // a member added between the two backups: the group's members (74) at each
        String admins = versions("max(v.\"object_guid\")", ADMINS).toString();
        String members = ask("/GetChangesForComparison", "{\"d\":" + DOMAIN + ",\"id\":" + admins + ",\"objectType\":8,\"LatestchangeType\":2,\"query\":[[" + first + "," + admins + "],[" + second + "," + admins + "]]}");
        assertTrue(members.contains("[[\"" + CAROL + "\"],null,\"" + first + "\"") && members.contains("[[\"" + CAROL + "\",\"" + ALICE + "\"],null,\"" + second + "\""), members);
        assertEquals("[[[\"" + CAROL + "\"]],[[\"" + CAROL + "\",\"" + ALICE + "\"]],{}]", ask("/GetChangesByBackup", "{\"d\":" + DOMAIN + ",\"uid\":" + admins + ",\"bid\":" + second
                + ",\"cid\":" + admins + ",\"recentFetch\":false,\"objectType\":8,\"changeType\":2,\"needOldValue\":true,\"versions\":[[" + second + "," + admins + ",[74]]]}"));
        Object team = ProgramRunning.value("select \"currentinfo_id\" from \"rmpobjcurrentinfo_" + DOMAIN + "\" where \"object_dn\" = 'CN=Sales Team,OU=Sales,DC=corp,DC=test'");
        String counted = ask("/GetCurrentMembersCount", "{\"d\":" + DOMAIN + ",\"currentValueAsyncData\":[{\"attr\":\"74\",\"cid\":\"" + team + "\"}]}");
        assertEquals(2, new JSONArray(counted).getJSONObject(0).getInt("currentTotalMembers"));
    }

    @Test
    @Order(4)
    void aCompareWithABackupThatHoldsNoVersionOfTheObjectAnswersTheVersionsChanges() throws Exception {
        // Carol did not change: the second backup holds no version of her
        String carol = versions("max(v.\"object_guid\")", CAROL).toString();
        long first = ((Number) versions("min(v.\"backup_id\")", ALICE)).longValue();
        long second = ((Number) versions("max(v.\"backup_id\")", ALICE)).longValue();
        String compared = ask("/GetChangesForComparison", "{\"d\":" + DOMAIN + ",\"id\":" + carol + ",\"objectType\":1,\"LatestchangeType\":1,\"query\":[[" + first + "," + carol + "],[" + second + "," + carol + "]]}");
        assertTrue(compared.contains("[\"Administrator\",null,\"" + first + "\"") && !compared.contains("null,\"" + second + "\""), compared);
    }

    private static int recycle(String data) throws Exception {
        String req = "{\"d\":" + DOMAIN + ",\"data\":" + data + "}";
        long operation = Long.parseLong(ProgramRunning.post("/Recycle", "req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body().trim());
        Object status = null;
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && (status == null || ((Number) status).intValue() < 3); Thread.sleep(300)) {
            status = ProgramRunning.value("select \"status\" from \"rmpoperationinfo\" where \"operation_id\" = ?", operation);
        }
        return ((Number) status).intValue();
    }

    @Test
    @Order(4)
    @SuppressWarnings("unchecked")
    void theTitleOfTheFirstBackupIsWrittenBackToTheDirectory() throws Exception {
        String guid = (String) ProgramRunning.value("select \"object_guid\" from \"rmpobjcurrentinfo_" + DOMAIN + "\" where \"object_dn\" = ?", ALICE);
        long first = ((Number) versions("min(v.\"backup_id\")", ALICE)).longValue();
        assertEquals(3, recycle("[[\"" + guid + "\",1,\"" + ALICE + "\"," + first + ",[4]]]"));
        // a backup that holds no version of her, the recycle bin (she is not deleted), and nothing selected are failed restores
        assertEquals(5, recycle("[[\"" + guid + "\",1,\"" + ALICE + "\",999,[4]]]"));
        assertEquals(5, recycle("[[\"" + guid + "\",1,\"" + ALICE + "\"]]"));
        assertEquals(5, recycle("[]"));
        Properties alice = DomainController.get().search(null, "(sAMAccountName=alice)", List.of("title", "pwdLastSet"), false).get(0);
        assertEquals(List.of("Sales Manager"), alice.get("title"));
        // -1: AD writes the time of the restore for it
        assertEquals(List.of("-1"), alice.get("pwdLastSet"));
    }

    @Test
    @Order(5)
    @SuppressWarnings("unchecked")
    void aUserDeletedInTheDirectoryIsBroughtBackThroughTheRecycleBin() throws Exception {
        DomainController dc = DomainController.get();
        String guid = ((List<String>) dc.search(null, "(sAMAccountName=bob)", List.of("objectGUID"), false).get(0).get("objectGUID")).get(0);
        dc.delete(BOB);
        backup(TASK + 3);
        assertEquals(1, ((Number) ProgramRunning.value("select \"sync_status\" from \"rmpobjcurrentinfo_" + DOMAIN + "\" where \"object_guid\" = ?", guid)).intValue() & 1);
        // listed under its name and last known parent, not AD's mangled name in Deleted Objects
        assertEquals("Bob Brown corp.test/Sales " + BOB, ProgramRunning.value("select m.\"object_name\" || ' ' || m.\"object_location\" || ' ' || c.\"object_dn\" from \"rmpobjmetaverinfo_" + DOMAIN
                + "\" m join \"rmpobjcurrentinfo_" + DOMAIN + "\" c on c.\"link_id\" = m.\"link_id\" where c.\"object_guid\" = ?", guid));
        assertEquals(3, recycle("[[\"" + guid + "\",1,\"" + BOB + "\"]]"));
        assertEquals(List.of(BOB), dc.search("OU=Sales,DC=corp,DC=test", "(sAMAccountName=bob)", List.of("distinguishedName"), false).get(0).get("distinguishedName"));
    }

    @Test
    @Order(6)
    void theGposSettingsShowFromItsBackupAndComeBackWithTheGpo() throws Exception {
        Object gpo = ProgramRunning.value("select \"currentinfo_id\" from \"rmpobjcurrentinfo_" + DOMAIN + "\" where \"object_dn\" = ?", GPO);
        long first = ((Number) versions("min(v.\"backup_id\")", ALICE)).longValue();
        String req = "{\"each\":1,\"domainId\":" + DOMAIN + ",\"objectId\":\"" + gpo + "\",\"backupId\":\"" + first + "\",\"preferenceId\":5107}";
        assertTrue(ask("/GpoPreferenceHandler", req).contains("BUILD_HOME"));
        DomainController.get().delete(GPO);
        FileUtils.deleteDirectory(gpoFile().getParentFile().getParentFile().getParentFile());
        // the backup sees the deletion: the GPO is in the recycle bin and comes back by the DN that the program knows
        backup(TASK + 6);
        JSONObject filter = new JSONObject().put("domain", DOMAIN).put("backups", new JSONArray()).put("objectMask", 128).put("page", 0).put("pageSize", 50)
                .put("isCountNeeded", true).put("attrFilter", new JSONArray());
        assertTrue(ask("/GetDeletedObjectList", new JSONObject().put("filter", filter).toString()).contains("{31B2F340-016D-11D2-945F-00C04FB984F9}"));
        assertEquals(3, recycle(new JSONArray().put(new JSONArray().put("31b2f340-016d-11d2-945f-00c04fb984f9").put(128).put(GPO)).toString()));
        assertTrue(gpoFile().isFile());
    }

    @Test
    @Order(7)
    void aRetentionRunMergesTheBackupsOlderThanItsDaysIntoTheFirst() throws Exception {
        long first = ((Number) versions("min(v.\"backup_id\")", ALICE)).longValue();
        DomainController.get().modify(ALICE, List.of(new Modification(ModificationType.REPLACE, "title", "Chief of Sales")));
        backup(TASK + 4);
        ProgramRunning.sql("insert into \"rmpbackupsettings\" (\"domain_id\", \"domain_name\", \"retention\") values (?, 'corp.test', 1)", DOMAIN);
        ProgramRunning.sql("update \"rmpoperationinfo\" set \"start_time\" = now() - interval '2 days' where \"domain_id\" = ?", DOMAIN);
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(TASK + 5, "ad-retention", "ScheduleRetention"));
        assertEquals(1L, versions(ALICE));
        assertEquals("Chief of Sales " + first, versions("(v.\"change_data\"::json)->>'b4' || ' ' || v.\"backup_id\"", ALICE));
        assertEquals(0L, ((Number) ProgramRunning.value("select count(*) from \"rmpoperationinfo\" where \"domain_id\" = ? and \"operation_type\" = 0 and \"operation_id\" > ?", DOMAIN, first)).longValue());
        // the search index shows the merged title at the first backup
        String alice = versions("max(v.\"object_guid\")", ALICE).toString();
        String merged = "[\"Chief of Sales\",null,\"" + first + "\"", found = "";
        for (long end = System.currentTimeMillis() + 10_000; !found.contains(merged) && System.currentTimeMillis() < end; Thread.sleep(500)) {
            found = ask("/GetChangesForComparison", "{\"d\":" + DOMAIN + ",\"id\":" + alice + ",\"objectType\":1,\"LatestchangeType\":1,\"query\":[[" + first + "," + alice + "]]}");
        }
        assertTrue(found.contains(merged), found);
        // and the group's members as the latest merged backup had them
        String admins = versions("max(v.\"object_guid\")", ADMINS).toString();
        String members = ask("/GetChangesForComparison", "{\"d\":" + DOMAIN + ",\"id\":" + admins + ",\"objectType\":8,\"LatestchangeType\":2,\"query\":[[" + first + "," + admins + "]]}");
        assertTrue(members.contains("[[\"" + CAROL + "\",\"" + ALICE + "\"],null,\"" + first + "\""), members);
    }

    @Test
    @Order(7)
    void aRebaseThatFailsFailsTheRetentionRun() throws Exception {
        // a domain without backup tables: reading the changes to merge fails, and the run must not go on to remove backups
        assertThrows(Exception.class, () -> new BackupRetention(DOMAIN + 1, 1L).rebaseBackups());
    }

    @Test
    @Order(8)
    void preservePasswordSetsThePreserveOnDeleteFlagOfThePasswordsSchemaEntry() throws Exception {
        // added over the DC as a client would: the schema's containers are there
        DomainController.get().add(new Entry("CN=Unicode-Pwd,CN=Schema,CN=Configuration,DC=corp,DC=test", new Attribute("objectClass", "top", "attributeSchema"),
                new Attribute("cn", "Unicode-Pwd"), new Attribute("lDAPDisplayName", "unicodePwd"), new Attribute("searchFlags", "0")));
        ProgramRunning.sql("insert into \"rmprecoverysettings\" (\"domain_id\", \"force_replicate\", \"password\", \"preserve_pass\", \"recreate_object\") values (?, true, 'Default#1', false, true)", DOMAIN);
        ask("/RecoverySettings/UPDATE", "{\"DOMAIN_ID\":" + DOMAIN + ",\"PRESERVE_PASS\":1}");
        assertEquals(true, ProgramRunning.value("select \"preserve_pass\" from \"rmprecoverysettings\" where \"domain_id\" = ?", DOMAIN));
        assertEquals(List.of("8"), DomainController.get().search(null, "(cn=Unicode-Pwd)", List.of("searchFlags"), false).get(0).get("searchFlags"));
    }
}
