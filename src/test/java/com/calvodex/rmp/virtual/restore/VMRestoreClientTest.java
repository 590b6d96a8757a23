package com.calvodex.rmp.virtual.restore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.vmware.vim25.VimService;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VMRestoreClientTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"rmpvmmigrationdetails\" (\"migration_identifier\", \"restore_id\") values (?, ?), (?, ?)", 880011L, 88001L, 880015L, 88001L);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpvmmigrationdetails\" where \"restore_id\" = ?", 88001L);
    }

    private static long lastMigration(long restoreId) throws Exception {
        String req = URLEncoder.encode("{\"restoreid\":" + restoreId + "}", StandardCharsets.UTF_8);
        return new JSONObject(ProgramRunning.get("/VMRestoreClient.do?methodToCall=getLastMigrationIdentifier&req=" + req).body()).getLong("migrationidentifier");
    }

    @Test
    void getLastMigrationIdentifierAnswersTheNewestMigrationOfTheRestore() throws Exception {
        assertEquals(880015L, lastMigration(88001L));
    }

    @Test
    void aRestoreWithoutMigrationsAnswersMinusOne() throws Exception {
        assertEquals(-1L, lastMigration(88002L));
    }

    private static JSONObject call(String path, String method, String req) throws Exception {
        return new JSONObject(ProgramRunning.post(path, "methodToCall=" + method + "&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
    }

    @Test
    void aQuickBackupStoresTheDisksInTheRepositoryAndARestoreWritesThemBack() throws Exception {
        // a vCenter on 127.0.0.1 with one machine of two disks, whose files lie in the datastore folder
        Path ds = Path.of(System.getProperty("server.home"), "winhost/datastores/ds88/web88");
        Files.createDirectories(ds);
        byte[] disk = new byte[300000];
        new Random(88).nextBytes(disk);
        Files.write(ds.resolve("web88.vmdk"), disk);
        Files.write(ds.resolve("web88_1.vmdk"), new byte[1000]);
        Path inventory = Files.createTempFile("vcenter", ".json");
        Files.writeString(inventory, "{\"accounts\":{\"u88\":\"pw88\"},\"datacenters\":[{\"name\":\"dc88\",\"hosts\":[{\"name\":\"esx88\",\"uuid\":\"u88-esx\","
                + "\"datastores\":[{\"name\":\"ds88\",\"url\":\"ds:///vmfs/volumes/ds88/\"}],\"vms\":[{\"name\":\"web88\",\"uuid\":\"u88-bios\",\"instanceUuid\":\"u88-web\",\"changeTrackingEnabled\":true,"
                + "\"disks\":[{\"key\":2000,\"capacityInBytes\":300000,\"fileName\":\"[ds88] web88/web88.vmdk\"},{\"key\":2001,\"capacityInBytes\":1000,\"fileName\":\"[ds88] web88/web88_1.vmdk\"}]}]}]}]}");
        VimService.loadInventory("127.0.0.1", inventory.toFile());
        JSONObject added = call("/HVConfigurationClient.do", "addNewServer", "{\"serverdetails\":{\"username\":\"u88\",\"password\":\"pw88\",\"servername\":\"127.0.0.1\","
                + "\"isScvmmChildHost\":false,\"connectionType\":\"VMware\",\"port\":" + System.getProperty("vim.https.port") + "}}");
        long serverId = added.getLong("serverid");
        try {
            backUpAndRestore(serverId, ds, disk);
        } finally {
            for (String table : new String[] {"rmpvmbackedupdetails", "rmpvirtualbackupobjects"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"vm_id\" in (select \"vm_id\" from \"rmpvmdetails\" v join \"rmpvspheredetails\" h using (\"vsphere_host_id\") where h.\"server_id\" = ?)", serverId);
            }
            for (String table : new String[] {"rmpvmdetails", "rmpvspheredetails"}) {
                ProgramRunning.sql("delete from \"" + table + "\" where \"vsphere_host_id\" in (select \"vsphere_host_id\" from \"rmpvspheredetails\" where \"server_id\" = ?)", serverId);
            }
            ProgramRunning.sql("delete from \"rmpvirtualserverdetails\" where \"server_id\" = ?", serverId);
            ProgramRunning.sql("update \"rmpstoragerepository\" set \"is_deleted\" = true where \"repository_name\" = 'Repo88'");
        }
    }

    private static void backUpAndRestore(long serverId, Path ds, byte[] disk) throws Exception {
        Object vmId = ProgramRunning.value("select \"vm_id\" from \"rmpvmdetails\" where \"instance_uuid\" = 'u88-web'");
        Object hostId = ProgramRunning.value("select \"vsphere_host_id\" from \"rmpvspheredetails\" where \"server_id\" = ?", serverId);
        Path repository = Files.createTempDirectory("repo88");
        long repositoryId = call("/VMRepositoryClient.do", "addRepository", new JSONObject().put("repName", "Repo88").put("repPath", repository.toString())
                .put("repUser", "").put("repPass", "").put("isLocal", true).toString()).getLong("repositoryid");
        long backupId = call("/VMBackupClient.do", "createSchedule", "{\"scheduledetails\":{\"schedulename\":\"Quick88\",\"vmids\":[{\"vmid\":" + vmId + "}],\"repositoryid\":" + repositoryId
                + ",\"retentioncount\":3,\"ibmask\":\"Daily\",\"ibdate\":\"1\",\"ibday\":\"1\",\"ibhrs\":\"01\",\"ibmins\":\"15\",\"fbon\":false,\"syntheticon\":false,\"isEncrypted\":false,\"isquickbackup\":true}}").getLong("backupid");
        Object status = null;
        for (int i = 0; i < 300 && !"Completed".equals(status) && !"Failed".equals(status); i++, Thread.sleep(200)) {
            status = ProgramRunning.value("select \"backup_status\" from \"rmpvirtualbackupoperation\" where \"backup_id\" = ?", backupId);
        }
        assertEquals("Completed", status);
        long identifier = (Long) ProgramRunning.value("select \"backup_identifier\" from \"rmpvirtualbackupoperation\" where \"backup_id\" = ?", backupId);
        assertArrayEquals(disk, Files.readAllBytes(repository.resolve(identifier + "/" + vmId + "/web88.vmdk")));

        Files.write(ds.resolve("web88.vmdk"), new byte[300000]);
        Object backupVmId = ProgramRunning.value("select \"backup_vm_identifier\" from \"rmpvmbackedupdetails\" where \"backup_identifier\" = ?", identifier);
        JSONObject restored = call("/VMRestoreClient.do", "createRestore", "{\"resLabel\":\"Restore88\",\"resType\":1,\"isSameHost\":true,\"resHostId\":" + hostId
                + ",\"selVMList\":[{\"backupVmId\":" + backupVmId + ",\"nameOfVm\":\"web88r\",\"resPointofVM\":\"" + identifier + "\"}],\"vhdPathLocation\":\"\",\"powerstatus\":false}");
        assertTrue(restored.optBoolean("isSuccess"), restored.toString());
        assertArrayEquals(disk, Files.readAllBytes(ds.resolve("web88.vmdk")));
    }
}
