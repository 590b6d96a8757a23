package com.calvodex.rmp.virtual.flowhandler.instantrecovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.ProgramRunning;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import org.json.JSONException;
import org.junit.jupiter.api.Test;

class InstantRecoveryUtilTest {

    @Test
    void aMergeFileThatCannotBeWrittenInFullStopsTheClientStart() throws Exception {
        Path folder = Files.createTempDirectory("ir-merge");
        Hashtable backup = new Hashtable();
        backup.put("DISK_DETAILS", "[{\"DISK_ID\":2000}]");
        ArrayList backups = new ArrayList();
        backups.add(backup);
        backups.add(new Hashtable());
        Hashtable extent = new Hashtable();
        extent.put("OFFSET", 0);
        extent.put("LENGTH", 4096);
        extent.put("SEEKLENGTH", 0);
        extent.put("FILEINDEX", 1);
        ArrayList merged = new ArrayList();
        merged.add(extent);
        Hashtable mergeControl = new Hashtable();
        mergeControl.put("MERGED_ARRAYLIST", merged);
        // the entry has no FILEINDEX, so the merge details cannot be written
        mergeControl.put("FILELIST", "[{\"FILEPATH\":\"b1.vmdk\",\"IS_ENCRYPTED\":false,\"SECRETKEY\":\"\"}]");
        assertThrows(JSONException.class, () -> InstantRecoveryUtil.userModeArgumentsMaker(folder.toString(), backups, 2000L, mergeControl));
        Files.deleteIfExists(folder.resolve("MergedDetails_2000.txt"));
        Files.delete(folder);
    }

    @Test
    void aRecoveryOnAnNfsProxyGivenByThisServersAddressCountsAsLocal() throws Exception {
        ProgramRunning.start();
        Object nfsId = ProgramRunning.value("insert into \"rmpnfsservers\" (\"nfs_server_name\", \"is_deleted\") values (?, false) returning \"nfs_server_id\"",
                InetAddress.getLocalHost().getHostAddress());
        int before = InstantRecoveryUtil.getLocalInstantRecoveryCount();
        Object restoreId = ProgramRunning.value("insert into \"rmpvmrestore\" (\"restore_type_int\", \"restore_status\", \"options\") values (6, 'Started', ?) returning \"restore_identifier\"",
                "{\"NFS_IDENTIFIER\":" + nfsId + "}");
        try {
            assertEquals(before + 1, InstantRecoveryUtil.getLocalInstantRecoveryCount());
        } finally {
            ProgramRunning.sql("delete from \"rmpvmrestore\" where \"restore_identifier\" = ?", restoreId);
            ProgramRunning.sql("delete from \"rmpnfsservers\" where \"nfs_server_id\" = ?", nfsId);
        }
    }
}
