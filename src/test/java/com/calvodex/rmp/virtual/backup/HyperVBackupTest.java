package com.calvodex.rmp.virtual.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.rmp.virtual.flowhandler.vm.HyperVVMBackupThread;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A Hyper-V host of the stand-in (a folder with one VM and its disk file) is added, its VM backed up now into a
 * local repository and then restored over the changed VM, or its backup checked after a backed-up file is damaged.
 */
class HyperVBackupTest {

    /**
     * Known content checked against the repository copy after the backup and against the VM's disk
     * after the restore.
     */
    private static final byte[] DISK = "disk blocks of web01".getBytes(StandardCharsets.UTF_8);

    /**
     * URL-encodes the JSON so that it can be sent as the req query parameter.
     */
    private static String req(JSONObject json) {
        return URLEncoder.encode(json.toString(), StandardCharsets.UTF_8);
    }

    /** The host added, its VM web01 backed up now; the backed-up disk file is waited for. */
    private record Backup(Path vm, long hostId, Object vmId, long backupId, long repositoryId, Path copy) {
    }

    /**
     * The host name selects the share folder; with healthCheck set, the schedule gets a health
     * check schedule id before the backup starts.
     */
    private static Backup backUp(String host, boolean healthCheck) throws Exception {
        ProgramRunning.start();
        Path vm = Path.of(System.getProperty("server.home"), "winhost/shares/" + host + "/Hyper-V/web01");
        Files.createDirectories(vm);
        Files.write(vm.resolve("web01.vhdx"), DISK);

        JSONObject server = new JSONObject().put("username", "CORP\\hv").put("password", "pw").put("servername", host)
                .put("isScvmmChildHost", "false").put("connectionType", "Standalone");
        JSONObject added = new JSONObject(ProgramRunning.get("/HVConfigurationClient.do?methodToCall=addNewServer&req=" + req(new JSONObject().put("serverdetails", server))).body());
        assertTrue(added.getBoolean("status"));
        // The VM row is found by the host id from the add answer together with the name web01.
        Object vmId = ProgramRunning.value("select \"vm_id\" from \"rmpvmdetails\" where \"vsphere_host_id\" = ? and \"vm_name\" = 'web01'", added.getLong("hyperVStandAloneId"));

        Path repository = Files.createTempDirectory("hv-repository");
        // The nanoTime suffix gives each run's repository a different name.
        JSONObject repo = new JSONObject(ProgramRunning.get("/VMRepositoryClient.do?methodToCall=addRepository&req="
                + req(new JSONObject().put("repName", "hvrepo" + System.nanoTime()).put("repPath", repository.toString()).put("repUser", "-").put("repPass", "-").put("isLocal", "true"))).body());
        // The schedule is created by calling HVBackupServer directly instead of through an HTTP
        // action.
        JSONObject schedule = HVBackupServer.createBackupSchedule(new JSONObject().put("schedulename", "hvnow").put("vmids", new JSONArray().put(new JSONObject().put("vmid", vmId)))
                .put("repositoryid", repo.getLong("repositoryid")).put("retentioncount", 1).put("ibmask", "Daily").put("ibdate", "01").put("ibday", "01")
                .put("ibhrs", "00").put("ibmins", "00").put("fbon", false).put("healthCheckOn", false).put("isEncrypted", false).put("isquickbackup", true));
        if (healthCheck) {
            // a scheduled backup, which has its health check schedule, stops at the licence check
            ProgramRunning.sql("update \"rmpvirtualbackupschedule\" set \"health_check_schedule_id\" = 1 where \"backup_id\" = ?", schedule.getLong("backupid"));
        }
        // backupNow answers with an empty JSON object; the backup itself runs on afterwards.
        assertEquals("{}", ProgramRunning.get("/VirtualBackupClientUtil.do?methodToCall=backupNow&req=" + req(new JSONObject().put("backupid", schedule.getLong("backupid")))).body());

        Optional<Path> copy = Optional.empty();
        // Searches the whole repository tree for a file named web01.vhdx every 500 ms for up to 60
        // seconds; if none appears, orElseThrow below fails the test.
        for (long end = System.currentTimeMillis() + 60_000; copy.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(500)) {
            try (Stream<Path> files = Files.walk(repository)) {
                copy = files.filter(p -> p.getFileName().toString().equals("web01.vhdx")).findFirst();
            }
        }
        assertArrayEquals(DISK, Files.readAllBytes(copy.orElseThrow()));
        return new Backup(vm, added.getLong("hyperVStandAloneId"), vmId, schedule.getLong("backupid"), repo.getLong("repositoryid"), copy.get());
    }

    /** The backup's row, once the backup thread has written it. */
    private static Object backedUp(Backup b, String column) throws Exception {
        // Polls every 500 ms until the column is not null, and returns null if 60 seconds pass
        // first.
        Object value = null;
        for (long end = System.currentTimeMillis() + 60_000; value == null && System.currentTimeMillis() < end; Thread.sleep(500)) {
            value = ProgramRunning.value("select \"" + column + "\" from \"rmpvmbackedupdetails\" where \"vm_id\" = ?", b.vmId());
        }
        return value;
    }

    @Test
    void addedHostsVmIsBackedUpAndRestoredOverItsChangedDisk() throws Exception {
        // A host name unique to this run gives a fresh share folder and a new server.
        Backup b = backUp("hv" + System.nanoTime() + ".test", false);
        // The restore request names the backed-up VM by the backup_vm_identifier that the backup
        // thread wrote to its details row.
        JSONObject restore = new JSONObject().put("resLabel", "hvrestore").put("resType", 1).put("isSameHost", true).put("resHostId", b.hostId())
                .put("selVMList", new JSONArray().put(new JSONObject().put("vmid", b.vmId()).put("backupVmId", backedUp(b, "backup_vm_identifier")).put("nameOfVm", "web01").put("resPointofVM", "1")
                        .put("vmname", "web01").put("backupName", "hvnow")))
                .put("powerstatus", false).put("vhdPathLocation", "-");
        // The disk is changed after the backup, so only a restore can bring back the DISK bytes.
        Files.writeString(b.vm().resolve("web01.vhdx"), "blocks written after the backup");
        assertTrue(new JSONObject(ProgramRunning.get("/HVRestoreClient.do?methodToCall=createRestore&req=" + req(restore)).body()).getBoolean("isSuccess"));
        // The loop has an empty body: it just rereads the disk every 500 ms until it equals DISK
        // or 60 seconds pass.
        for (long end = System.currentTimeMillis() + 60_000; !java.util.Arrays.equals(DISK, Files.readAllBytes(b.vm().resolve("web01.vhdx"))) && System.currentTimeMillis() < end; Thread.sleep(500)) {
        }
        assertArrayEquals(DISK, Files.readAllBytes(b.vm().resolve("web01.vhdx")));
    }

    @Test
    void aHealthCheckOfABackupWithADamagedFileReportsIt() throws Exception {
        // backUp is called with healthCheck set to true.
        Backup b = backUp("hv2.corp.test", true);
        // Waits for hash_generated to become true, so the hashes describe the original copy before
        // it is damaged.
        for (long end = System.currentTimeMillis() + 60_000; !Boolean.TRUE.equals(backedUp(b, "hash_generated")) && System.currentTimeMillis() < end; Thread.sleep(500)) {
        }
        Files.writeString(b.copy(), "damaged blocks");
        // Opens a new backup operation for this schedule and repository; its identifier is where
        // the health check's steps are recorded.
        long check = VirtualBackupServerUtil.populateBackupOperation(b.backupId(), b.repositoryId(), "Scheduler");
        Object hvVmId = ProgramRunning.value("select \"hyperv_vmid\" from \"rmpvmdetails\" where \"vm_id\" = ?", b.vmId());
        // run() is called on the test's own thread, so the steps are written before the count
        // below is read; domain and user are passed separately, as CORP and hv.
        new HyperVVMBackupThread("Health check", "CORP", "hv", "pw", "hv2.corp.test", (String) hvVmId, check, b.backupId(), "web01", (Long) b.vmId(), "10.0.14393").run();
        // Exactly one step of this operation must begin with the failed health check text.
        assertEquals(1L, ProgramRunning.value("select count(*) from \"rmpvirtualbackupsteps\" where \"backup_identifier\" = ? and \"backup_step\" like 'Health Check for Backup Files Failed%'", check));
    }
}
