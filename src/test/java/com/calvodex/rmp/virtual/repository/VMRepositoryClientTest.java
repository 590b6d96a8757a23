package com.calvodex.rmp.virtual.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VMRepositoryClientTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        String insert = "insert into \"rmpnfsservers\" (\"nfs_server_id\", \"nfs_server_name\", \"nfs_user_name\", \"mount_folder_path\", \"datastore_name\", \"is_deleted\") values (?, ?, ?, ?, ?, ?)";
        ProgramRunning.sql(insert, 33001L, "nfs1.test", "nfsuser", "/export/vm", "ds-nfs1", false);
        ProgramRunning.sql(insert, 33002L, "nfs2.test", "nfsuser", "/export/old", "ds-nfs2", true);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpnfsservers\" where \"nfs_server_id\" in (33001, 33002)");
    }

    private static JSONObject addShare(String password) throws Exception {
        String req = new JSONObject().put("repName", "Share33").put("repPath", "\\\\nas33.test\\backups").put("repUser", "CORP\\bk").put("repPass", password).put("isLocal", false).toString();
        return new JSONObject(ProgramRunning.get("/VMRepositoryClient.do?methodToCall=addRepository&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
    }

    @Test
    void aShareRepositoryIsAddedWithTheHostsPasswordAndRefusedWithAnother() throws Exception {
        Path host = Path.of(System.getProperty("server.home"), "winhost/shares/nas33.test");
        Files.createDirectories(host.resolve("backups"));
        Files.createDirectories(host.resolve("Hyper-V"));
        Files.writeString(host.resolve("Hyper-V/host.properties"), "user=bk\npassword=right\n");
        try {
            assertEquals(true, addShare("wrong").getBoolean("accessDenied"));
            assertEquals(true, addShare("right").has("repositoryid"));
        } finally {
            // java.io.File takes the UNC path as a folder name of the working directory here
            Files.deleteIfExists(Path.of("\\\\nas33.test\\backups"));
        }
    }

    @Test
    void aDeleteThatIsRefusedIsNotAuditedAsSuccessful() throws Exception {
        ProgramRunning.sql("insert into \"rmpstoragerepository\" (\"repository_id\", \"repository_name\", \"repository_path\", \"is_local\", \"is_enabled\", \"is_deleted\") values (33010, 'Repo33010', '/srv/repo33010', true, true, false)");
        ProgramRunning.sql("insert into \"rmpvirtualbackupschedule\" (\"backup_id\", \"backup_schedule_name\", \"repository_id\", \"is_deleted\") values (33010, 'Uses33010', 33010, false)");
        try {
            String req = URLEncoder.encode("{\"repId\":33010}", StandardCharsets.UTF_8);
            JSONObject answer = new JSONObject(ProgramRunning.get("/VMRepositoryClient.do?methodToCall=deleteRepository&req=" + req).body());
            assertEquals(false, answer.getBoolean("isSuccess"));
            assertEquals(answer.getString("retVal"), ProgramRunning.value("select \"status\" from \"rmphdtactivitydetails\" where \"activity_object\" = 'Repo33010' and \"activity_type_id\" = 54"));
        } finally {
            ProgramRunning.sql("delete from \"rmpvirtualbackupschedule\" where \"backup_id\" = 33010");
            ProgramRunning.sql("delete from \"rmpstoragerepository\" where \"repository_id\" = 33010");
            ProgramRunning.sql("delete from \"rmphdtactivitydetails\" where \"activity_object\" = 'Repo33010'");
        }
    }

    @Test
    void getNfsServersListsTheServersThatAreNotDeleted() throws Exception {
        String req = URLEncoder.encode("{\"rangestart\":1,\"limit\":1000}", StandardCharsets.UTF_8);
        JSONArray servers = new JSONObject(ProgramRunning.get("/VMRepositoryClient.do?methodToCall=getNfsServers&req=" + req).body()).getJSONArray("rowArray");
        String names = "";
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            String name = server.toString().contains("nfs1.test") ? "nfs1" : server.toString().contains("nfs2.test") ? "nfs2" : "";
            names += name;
            if (name.equals("nfs1")) {
                assertEquals(true, server.toString().contains("/export/vm"), server.toString());
            }
        }
        assertEquals("nfs1", names);
    }
}
