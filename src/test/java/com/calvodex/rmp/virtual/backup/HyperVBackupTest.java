package com.calvodex.rmp.virtual.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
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
 * local repository and then restored over the changed VM.
 */
class HyperVBackupTest {

    private static String req(JSONObject json) {
        return URLEncoder.encode(json.toString(), StandardCharsets.UTF_8);
    }

    @Test
    void addedHostsVmIsBackedUpAndRestoredOverItsChangedDisk() throws Exception {
        ProgramRunning.start();
        String host = "hv" + System.nanoTime() + ".test";
        Path vm = Path.of(System.getProperty("server.home"), "winhost/shares/" + host + "/Hyper-V/web01");
        Files.createDirectories(vm);
        byte[] disk = "disk blocks of web01".getBytes(StandardCharsets.UTF_8);
        Files.write(vm.resolve("web01.vhdx"), disk);

        JSONObject server = new JSONObject().put("username", "CORP\\hv").put("password", "pw").put("servername", host)
                .put("isScvmmChildHost", "false").put("connectionType", "Standalone");
        JSONObject added = new JSONObject(ProgramRunning.get("/HVConfigurationClient.do?methodToCall=addNewServer&req=" + req(new JSONObject().put("serverdetails", server))).body());
        assertTrue(added.getBoolean("status"));
        Object vmId = ProgramRunning.value("select \"vm_id\" from \"rmpvmdetails\" where \"vsphere_host_id\" = ? and \"vm_name\" = 'web01'", added.getLong("hyperVStandAloneId"));

        Path repository = Files.createTempDirectory("hv-repository");
        JSONObject repo = new JSONObject(ProgramRunning.get("/VMRepositoryClient.do?methodToCall=addRepository&req="
                + req(new JSONObject().put("repName", "hvrepo" + System.nanoTime()).put("repPath", repository.toString()).put("repUser", "-").put("repPass", "-").put("isLocal", "true"))).body());
        JSONObject schedule = HVBackupServer.createBackupSchedule(new JSONObject().put("schedulename", "hvnow").put("vmids", new JSONArray().put(new JSONObject().put("vmid", vmId)))
                .put("repositoryid", repo.getLong("repositoryid")).put("retentioncount", 1).put("ibmask", "Daily").put("ibdate", "01").put("ibday", "01")
                .put("ibhrs", "00").put("ibmins", "00").put("fbon", false).put("healthCheckOn", false).put("isEncrypted", false).put("isquickbackup", true));
        assertEquals("{}", ProgramRunning.get("/VirtualBackupClientUtil.do?methodToCall=backupNow&req=" + req(new JSONObject().put("backupid", schedule.getLong("backupid")))).body());

        Optional<Path> copy = Optional.empty();
        for (long end = System.currentTimeMillis() + 60_000; copy.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(500)) {
            try (Stream<Path> files = Files.walk(repository.getParent())) {
                copy = files.filter(p -> p.getFileName().toString().equals("web01.vhdx") && p.toString().startsWith(repository.toString())).findFirst();
            }
        }
        assertArrayEquals(disk, Files.readAllBytes(copy.orElseThrow()));

        Object backupVmId = null;
        for (long end = System.currentTimeMillis() + 60_000; backupVmId == null && System.currentTimeMillis() < end; Thread.sleep(500)) {
            backupVmId = ProgramRunning.value("select \"backup_vm_identifier\" from \"rmpvmbackedupdetails\" where \"vm_id\" = ?", vmId);
        }
        JSONObject restore = new JSONObject().put("resLabel", "hvrestore").put("resType", 1).put("isSameHost", true).put("resHostId", added.getLong("hyperVStandAloneId"))
                .put("selVMList", new JSONArray().put(new JSONObject().put("vmid", vmId).put("backupVmId", backupVmId).put("nameOfVm", "web01").put("resPointofVM", "1")
                        .put("vmname", "web01").put("backupName", "hvnow")))
                .put("powerstatus", false).put("vhdPathLocation", "-");
        Files.writeString(vm.resolve("web01.vhdx"), "blocks written after the backup");
        assertTrue(new JSONObject(ProgramRunning.get("/HVRestoreClient.do?methodToCall=createRestore&req=" + req(restore)).body()).getBoolean("isSuccess"));
        for (long end = System.currentTimeMillis() + 60_000; !java.util.Arrays.equals(disk, Files.readAllBytes(vm.resolve("web01.vhdx"))) && System.currentTimeMillis() < end; Thread.sleep(500)) {
        }
        assertArrayEquals(disk, Files.readAllBytes(vm.resolve("web01.vhdx")));
    }
}
