package com.calvodex.rmp.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.vmware.vim25.VimService;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import org.json.JSONObject;

/**
 * A vCenter of the stand-in at the address 127.0.0.n with one machine webn of two disks (their files in the datastore
 * folder dsn/webn), added to the program with a local repository, and a quick backup of the machine, waited for.
 */
public final class QuickVMwareBackup {

    public final String address;
    public final Path datastore;
    /**
     * The 300000 bytes match the capacityInBytes of disk key 2000 in the inventory below.
     */
    public final byte[] disk = new byte[300000];
    public final Path repository;
    public final long serverId;
    public final long hostId;
    public final long vmId;
    public final long repositoryId;
    public final long backupId;
    public final long identifier;

    public QuickVMwareBackup(int n) throws Exception {
        ProgramRunning.start();
        address = "127.0.0." + n;
        datastore = Path.of(System.getProperty("server.home"), "winhost/datastores/ds" + n + "/web" + n);
        Files.createDirectories(datastore);
        // Seeding Random with n makes the disk content the same on every run for a given n, so
        // tests can compare backed-up or restored bytes with this array.
        new Random(n).nextBytes(disk);
        Files.write(datastore.resolve("web" + n + ".vmdk"), disk);
        // The second disk is 1000 zero bytes, matching disk key 2001 and its capacity.
        Files.write(datastore.resolve("web" + n + "_1.vmdk"), new byte[1000]);
        Path inventory = Files.createTempFile("vcenter", ".json");
        // Each "#" becomes n; for n = 5 this gives account u5/pw5, host esx5, datastore ds5, and
        // machine web5 with instanceUuid u5-web and first disk "[ds5] web5/web5.vmdk", which is
        // the file written above.
        Files.writeString(inventory, ("{\"accounts\":{\"u#\":\"pw#\"},\"datacenters\":[{\"name\":\"dc#\",\"hosts\":[{\"name\":\"esx#\",\"uuid\":\"u#-esx\","
                + "\"datastores\":[{\"name\":\"ds#\",\"url\":\"ds:///vmfs/volumes/ds#/\"}],\"vms\":[{\"name\":\"web#\",\"uuid\":\"u#-bios\",\"instanceUuid\":\"u#-web\",\"changeTrackingEnabled\":true,"
                + "\"disks\":[{\"key\":2000,\"capacityInBytes\":300000,\"fileName\":\"[ds#] web#/web#.vmdk\"},{\"key\":2001,\"capacityInBytes\":1000,\"fileName\":\"[ds#] web#/web#_1.vmdk\"}]}]}]}]}")
                .replace("#", String.valueOf(n)));
        VimService.loadInventory(address, inventory.toFile());
        serverId = call("/HVConfigurationClient.do", "addNewServer", "{\"serverdetails\":{\"username\":\"u" + n + "\",\"password\":\"pw" + n + "\",\"servername\":\"" + address + "\","
                + "\"isScvmmChildHost\":false,\"connectionType\":\"VMware\",\"port\":" + System.getProperty("vim.https.port") + "}}").getLong("serverid");
        // The machine row is found by the instanceUuid from the inventory, u followed by n and
        // then -web.
        vmId = (Long) ProgramRunning.value("select \"vm_id\" from \"rmpvmdetails\" where \"instance_uuid\" = ?", "u" + n + "-web");
        hostId = (Long) ProgramRunning.value("select \"vsphere_host_id\" from \"rmpvspheredetails\" where \"server_id\" = ?", serverId);
        repository = Files.createTempDirectory("repo" + n);
        repositoryId = call("/VMRepositoryClient.do", "addRepository", new JSONObject().put("repName", "Repo" + n).put("repPath", repository.toString())
                .put("repUser", "").put("repPass", "").put("isLocal", true).toString()).getLong("repositoryid");
        // isquickbackup is true, so the backup is expected to start at once rather than at the
        // daily 01:15 time in the schedule.
        backupId = call("/VMBackupClient.do", "createSchedule", "{\"scheduledetails\":{\"schedulename\":\"Quick" + n + "\",\"vmids\":[{\"vmid\":" + vmId + "}],\"repositoryid\":" + repositoryId
                + ",\"retentioncount\":3,\"ibmask\":\"Daily\",\"ibdate\":\"1\",\"ibday\":\"1\",\"ibhrs\":\"01\",\"ibmins\":\"15\",\"fbon\":false,\"syntheticon\":false,\"isEncrypted\":false,\"isquickbackup\":true}}").getLong("backupid");
        Object status = null;
        // Up to 300 reads 200 ms apart, so about 60 seconds; the status is read before each sleep,
        // and if neither Completed nor Failed is seen, the last value read goes to the assertion.
        for (int i = 0; i < 300 && !"Completed".equals(status) && !"Failed".equals(status); i++, Thread.sleep(200)) {
            status = ProgramRunning.value("select \"backup_status\" from \"rmpvirtualbackupoperation\" where \"backup_id\" = ?", backupId);
        }
        assertEquals("Completed", status);
        identifier = (Long) ProgramRunning.value("select \"backup_identifier\" from \"rmpvirtualbackupoperation\" where \"backup_id\" = ?", backupId);
    }

    /**
     * Posts a form body with methodToCall and the URL-encoded JSON as req, and parses the answer
     * body as JSON.
     */
    public static JSONObject call(String path, String method, String req) throws Exception {
        return new JSONObject(ProgramRunning.post(path, "methodToCall=" + method + "&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
    }

    /** Takes the server, its machine's backup rows and the repository out of the program again. */
    public void remove() throws Exception {
        // The machine's backup rows are deleted first, then the machine, host and server rows,
        // from the most dependent up.
        for (String table : new String[] {"rmpvmbackedupdetails", "rmpvirtualbackupobjects"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"vm_id\" = ?", vmId);
        }
        ProgramRunning.sql("delete from \"rmpvmdetails\" where \"vsphere_host_id\" = ?", hostId);
        ProgramRunning.sql("delete from \"rmpvspheredetails\" where \"server_id\" = ?", serverId);
        ProgramRunning.sql("delete from \"rmpvirtualserverdetails\" where \"server_id\" = ?", serverId);
        // The repository row is only marked as deleted, not removed.
        ProgramRunning.sql("update \"rmpstoragerepository\" set \"is_deleted\" = true where \"repository_id\" = ?", repositoryId);
    }
}
