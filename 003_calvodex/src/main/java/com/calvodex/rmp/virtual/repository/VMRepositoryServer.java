package com.calvodex.rmp.virtual.repository;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.virtual.VMWareAgent;

import static com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil.rows;
import static com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backup repositories of the virtual machine backups (RMPStorageRepository): local folders or
 * shares reached with credentials, their space, the agent pushed to a share's machine, and the
 * NFS proxies of instant recovery (RMPNFSServers).
 */
public class VMRepositoryServer {

    private static final long GB = 1024L * 1024L * 1024L;
    private static final String SUCCESS = "Success";

    // ---------------------------------------------------------------- validation and space

    /**
     * Whether the folder can be reached and written (a share is connected first with the
     * credentials): retVal "Success" with freespace and capacity (GB) and backupSize (bytes
     * already in it), else retVal holding the reason.
     */
    public static JSONObject validateBackupRepository(String path, String userName, String password, boolean isLocal) {
        return validateBackupRepositoryWithSize(path, userName, password, isLocal, true);
    }

    public static JSONObject validateBackupRepository(String path, String userName, String password, Boolean isLocal) {
        return validateBackupRepository(path, userName, password, isLocal != null && isLocal.booleanValue());
    }

    public static JSONObject validateBackupRepositoryWithSize(String path, String userName, String password, boolean isLocal, boolean withSize) {
        JSONObject result = new JSONObject();
        result.put("accessDenied", false);
        try {
            if (!isLocal && !connectShare(path, userName, password)) {
                result.put("retVal", "Unable to connect to the share with the given credentials");
                result.put("accessDenied", true);
                return result;
            }
            File folder = new File(path);
            if (!folder.exists() && !folder.mkdirs()) {
                result.put("retVal", "The path does not exist and cannot be created");
                return result;
            }
            if (!folder.isDirectory() || !folder.canWrite()) {
                result.put("retVal", "Access denied to the path");
                result.put("accessDenied", true);
                return result;
            }
            result.put("retVal", SUCCESS);
            result.put("freespace", (int) (folder.getUsableSpace() / GB));
            result.put("capacity", (int) (folder.getTotalSpace() / GB));
            result.put("freespaceAvailableBytes", folder.getUsableSpace());
            result.put("capacityBytes", folder.getTotalSpace());
            result.put("backupSize", withSize ? directorySize(folder.toPath()) : 0L);
        } catch (Exception e) {
            LogWriter.virtual.severe("VMRepositoryServer.validateBackupRepository " + e);
            result.put("retVal", String.valueOf(e.getMessage()));
        }
        return result;
    }

    /** Connects the share (\\host\share\...) through the native manager; false when it cannot. */
    private static boolean connectShare(String path, String userName, String password) {
        String host = hostOf(path);
        if (host == null) {
            return new File(path).exists();
        }
        try {
            return RMPNativeManager.remoteFileAccessAdd(host, userName, password, path) == 0;
        } catch (UnsatisfiedLinkError e) {
            LogWriter.virtual.severe("VMRepositoryServer : native manager not available, share " + path + " reached directly");
            return new File(path).exists();
        }
    }

    /** Host of a UNC path, null for a local path. */
    static String hostOf(String path) {
        if (path == null || !path.startsWith("\\\\")) {
            return null;
        }
        String rest = path.substring(2);
        int end = rest.indexOf('\\');
        return end < 0 ? rest : rest.substring(0, end);
    }

    /** Bytes of all files under the folder. */
    public static long directorySize(Path folder) {
        final AtomicLong size = new AtomicLong();
        try {
            Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    size.addAndGet(attrs.size());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LogWriter.virtual.warning("VMRepositoryServer.directorySize " + folder + " : " + e.getMessage());
        }
        return size.get();
    }

    /** Re-reads the free space and capacity of the repository and stores them. */
    public static JSONObject updateFreeSpace(Long repositoryId, boolean withSize) {
        JSONObject repo = getBackupRepository(repositoryId).optJSONObject("selectedValue");
        if (repo == null) {
            return new JSONObject().put("retVal", "Repository not found");
        }
        JSONObject status = validateBackupRepositoryWithSize(repo.optString("REPOSITORY_PATH"), repo.optString("REPOSITORY_USERNAME"), repo.optString("REPOSITORY_PASSWORD"),
                repo.optBoolean("IS_LOCAL"), withSize);
        if (SUCCESS.equals(status.optString("retVal"))) {
            update("update \"rmpstoragerepository\" set \"repository_free_space\" = ?, \"repository_capacity\" = ? where \"repository_id\" = ?",
                    status.getInt("freespace") + " GB", status.getInt("capacity") + " GB", repositoryId);
        }
        return status;
    }

    public static Long getBackupSize(Long repositoryId) {
        JSONArray rows = rows("select coalesce(\"backup_size\", 0) as \"size\" from \"rmpstoragerepository\" where \"repository_id\" = ?", repositoryId);
        return rows.length() == 0 ? 0L : rows.getJSONObject(0).getLong("SIZE");
    }

    public static Long getBackupSize(long repositoryId) {
        return getBackupSize(Long.valueOf(repositoryId));
    }

    // ---------------------------------------------------------------- repositories

    public static JSONObject createBackupRepository(String name, String path, String userName, String password, String freeSpace, String capacity, Long backupSize, boolean isLocal) {
        return createBackupRepository(name, path, userName, password, freeSpace, capacity, backupSize, isLocal, false);
    }

    public static JSONObject createBackupRepository(String name, String path, String userName, String password, String freeSpace, String capacity, Long backupSize, Boolean isLocal) {
        return createBackupRepository(name, path, userName, password, freeSpace, capacity, backupSize, isLocal != null && isLocal.booleanValue(), false);
    }

    public static JSONObject createBackupRepository(String name, String path, String userName, String password, String freeSpace, String capacity, long backupSize, boolean isLocal, boolean isESStorage) {
        return createBackupRepository(name, path, userName, password, freeSpace, capacity, Long.valueOf(backupSize), isLocal, isESStorage);
    }

    /**
     * Adds a repository; retVal "Success" with its repositoryid, or the reason (a name or path
     * already used).
     */
    public static JSONObject createBackupRepository(String name, String path, String userName, String password, String freeSpace, String capacity, Long backupSize, boolean isLocal, boolean isESStorage) {
        JSONObject result = new JSONObject();
        if (rows("select 1 from \"rmpstoragerepository\" where coalesce(\"is_deleted\", false) = false and (lower(\"repository_name\") = lower(?) or lower(\"repository_path\") = lower(?))", name, path).length() > 0) {
            result.put("retVal", "A repository with this name or path already exists");
            return result;
        }
        String sql = "insert into \"rmpstoragerepository\" (\"repository_name\", \"repository_path\", \"repository_username\", \"repository_password\", \"repository_free_space\","
                + " \"repository_capacity\", \"backup_size\", \"is_local\", \"is_es_storage\", \"is_enabled\", \"is_deleted\", \"agent_pushed\") values (?, ?, ?, ?, ?, ?, ?, ?, ?, true, false, false)";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setString(2, path);
            ps.setString(3, userName);
            ps.setString(4, password);
            ps.setString(5, freeSpace);
            ps.setString(6, capacity);
            ps.setLong(7, backupSize == null ? 0L : backupSize);
            ps.setBoolean(8, isLocal);
            ps.setBoolean(9, isESStorage);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                result.put("repositoryid", rs.getLong(1));
            }
            // backups check the free space that the repository handler keeps for each repository
            RepositoryHandler.getInstance().addRepository(result.getLong("repositoryid"), freeSpace);
            result.put("retVal", SUCCESS);
        } catch (Exception e) {
            LogWriter.virtual.severe("VMRepositoryServer.createBackupRepository " + LogWriter.getStackTrace(e));
            result.put("retVal", String.valueOf(e.getMessage()));
        }
        return result;
    }

    public static JSONObject updateBackupRepository(Long repositoryId, String name, String path, String userName, String password, String freeSpace, String capacity, Long backupSize, Boolean isLocal) {
        int count = update("update \"rmpstoragerepository\" set \"repository_name\" = ?, \"repository_path\" = ?, \"repository_username\" = ?, \"repository_password\" = ?,"
                + " \"repository_free_space\" = ?, \"repository_capacity\" = ?, \"backup_size\" = ?, \"is_local\" = ? where \"repository_id\" = ?",
                name, path, userName, password, freeSpace, capacity, backupSize, isLocal, repositoryId);
        return new JSONObject().put("retVal", count > 0 ? SUCCESS : "Repository not found").put("isSuccess", count > 0);
    }

    public static JSONObject updateBackupRepository(long repositoryId, String name, String path, String userName, String password, String freeSpace, String capacity, Long backupSize, Boolean isLocal) {
        return updateBackupRepository(Long.valueOf(repositoryId), name, path, userName, password, freeSpace, capacity, backupSize, isLocal);
    }

    public static void updateStatus(Long repositoryId, String status) {
        update("update \"rmpstoragerepository\" set \"is_enabled\" = ? where \"repository_id\" = ?", "Connected".equalsIgnoreCase(status), repositoryId);
        LogWriter.virtual.info("VMRepositoryServer.updateStatus " + repositoryId + " : " + status);
    }

    /** The repository under "selectedValue" (columns in upper case, credentials also as USERNAME/PASSWORD). */
    public static JSONObject getBackupRepository(Long repositoryId) {
        JSONArray found = rows("select * from \"rmpstoragerepository\" where \"repository_id\" = ?", repositoryId);
        JSONObject result = new JSONObject();
        if (found.length() > 0) {
            JSONObject repo = found.getJSONObject(0);
            repo.put("USERNAME", repo.opt("REPOSITORY_USERNAME"));
            repo.put("PASSWORD", repo.opt("REPOSITORY_PASSWORD"));
            result.put("selectedValue", repo);
        }
        return result;
    }

    /** Page of the repositories (local or shares): rows under "repositoryList", the count under "totalCount". */
    public static JSONObject getAllBackupRepository(int start, int limit, boolean isLocal) {
        JSONArray page = limit > 0
                ? rows("select * from \"rmpstoragerepository\" where coalesce(\"is_deleted\", false) = false and coalesce(\"is_es_storage\", false) = false and \"is_local\" = ? order by \"repository_id\" offset ? limit ?",
                        isLocal, Math.max(0, start - 1), limit)
                : rows("select * from \"rmpstoragerepository\" where coalesce(\"is_deleted\", false) = false and coalesce(\"is_es_storage\", false) = false and \"is_local\" = ? order by \"repository_id\"", isLocal);
        JSONObject result = new JSONObject();
        result.put("repositoryList", page);
        result.put("totalCount", rows("select 1 from \"rmpstoragerepository\" where coalesce(\"is_deleted\", false) = false and coalesce(\"is_es_storage\", false) = false and \"is_local\" = ?", isLocal).length());
        return result;
    }

    public static JSONObject getAllBackupRepository(int start, int limit, Boolean isLocal) {
        return getAllBackupRepository(start, limit, isLocal != null && isLocal.booleanValue());
    }

    /** Marks the repository deleted, unless a backup schedule still uses it. */
    public static JSONObject deleteBackupRepository(Long repositoryId) {
        JSONObject check = checkRepositoryForBackupConfigured(repositoryId);
        if (check.getBoolean("isConfigured")) {
            return new JSONObject().put("retVal", "The repository is used by a backup").put("isSuccess", false);
        }
        int count = update("update \"rmpstoragerepository\" set \"is_deleted\" = true where \"repository_id\" = ?", repositoryId);
        return new JSONObject().put("retVal", count > 0 ? SUCCESS : "Repository not found").put("isSuccess", count > 0);
    }

    /** Whether a (not deleted) backup schedule stores its backups in the repository. */
    public static JSONObject checkRepositoryForBackupConfigured(Long repositoryId) {
        boolean configured = rows("select 1 from \"rmpvirtualbackupschedule\" where \"repository_id\" = ? and coalesce(\"is_deleted\", false) = false", repositoryId).length() > 0;
        return new JSONObject().put("isConfigured", configured).put("retVal", SUCCESS);
    }

    public static JSONObject toggleBackupRepository(Long repositoryId, Boolean isEnabled) {
        int count = update("update \"rmpstoragerepository\" set \"is_enabled\" = ? where \"repository_id\" = ?", isEnabled, repositoryId);
        return new JSONObject().put("retVal", count > 0 ? SUCCESS : "Repository not found").put("isSuccess", count > 0);
    }

    public static JSONObject updateLocalCredentials(String userName, String password, Long repositoryId) {
        int count = update("update \"rmpstoragerepository\" set \"repository_username\" = ?, \"repository_password\" = ? where \"repository_id\" = ?", userName, password, repositoryId);
        return new JSONObject().put("retVal", count > 0 ? SUCCESS : "Repository not found").put("isSuccess", count > 0);
    }

    /** The repository that holds a backed up virtual machine (RMPVMBackedUpDetails id). */
    public static JSONObject getBackupRepositoryInfo(Long backupVmId) {
        JSONArray found = rows("select r.* from \"rmpvmbackedupdetails\" d join \"rmpvirtualbackupoperation\" o on o.\"backup_identifier\" = d.\"backup_identifier\""
                + " join \"rmpstoragerepository\" r on r.\"repository_id\" = o.\"repository_id\" where d.\"backup_vm_identifier\" = ?", backupVmId);
        return found.length() == 0 ? new JSONObject().put("retVal", "Repository not found") : found.getJSONObject(0).put("retVal", SUCCESS);
    }

    /** The five repositories holding the most backup data. */
    public static JSONObject getTopRepositories() {
        return new JSONObject().put("rowArray", rows("select \"repository_id\", \"repository_name\", \"repository_path\", coalesce(\"backup_size\", 0) as \"backup_size\","
                + " \"repository_free_space\", \"repository_capacity\" from \"rmpstoragerepository\" where coalesce(\"is_deleted\", false) = false order by coalesce(\"backup_size\", 0) desc limit 5"));
    }

    // ---------------------------------------------------------------- agent

    /** Build identifier of the agent shipped with this installation (conf/product.conf agent.guid). */
    private static String currentAgentGuid() {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(RmpPaths.RMP_ROOT_DIR + File.separator + "conf" + File.separator + "product.conf")) {
            conf.load(in);
        } catch (Exception e) {
            LogWriter.virtual.warning("VMRepositoryServer : product.conf not readable : " + e.getMessage());
        }
        return conf.getProperty("agent.guid");
    }

    public static boolean isLatestAgentInstalled(String agentGuid) {
        String current = currentAgentGuid();
        return current != null && current.equalsIgnoreCase(agentGuid);
    }

    /** Installs the agent on the machine of the repository's share. isSuccess tells the outcome. */
    public static JSONObject installAgent(Long repositoryId, String purpose) {
        JSONObject repo = getBackupRepository(repositoryId).optJSONObject("selectedValue");
        if (repo == null || hostOf(repo.optString("REPOSITORY_PATH")) == null) {
            return new JSONObject().put("isSuccess", false).put("retVal", "The repository is not a share");
        }
        JSONObject result = pushVMWareagent(repo.optString("REPOSITORY_USERNAME"), repo.optString("REPOSITORY_PASSWORD"), hostOf(repo.optString("REPOSITORY_PATH")), true, false, purpose);
        boolean ok = result.getBoolean("isAgentInstalled");
        if (ok) {
            update("update \"rmpstoragerepository\" set \"agent_pushed\" = true where \"repository_id\" = ?", repositoryId);
        }
        return new JSONObject().put("isSuccess", ok).put("retVal", result.opt("retVal"));
    }

    public static boolean deleteAgent(Long repositoryId) {
        JSONObject repo = getBackupRepository(repositoryId).optJSONObject("selectedValue");
        if (repo == null || hostOf(repo.optString("REPOSITORY_PATH")) == null) {
            return false;
        }
        JSONObject result = pushVMWareagent(repo.optString("REPOSITORY_USERNAME"), repo.optString("REPOSITORY_PASSWORD"), hostOf(repo.optString("REPOSITORY_PATH")), false, false, "Delete");
        if (result.getBoolean("isAgentInstalled")) {
            update("update \"rmpstoragerepository\" set \"agent_pushed\" = false where \"repository_id\" = ?", repositoryId);
            return true;
        }
        return false;
    }

    /**
     * Installs (or removes, install false) the agent on the machine with the account
     * (DOMAIN\\user or user@domain). isAgentInstalled tells whether it worked.
     */
    public static JSONObject pushVMWareagent(String userName, String password, String machine, boolean install, boolean isForced, String purpose) {
        Properties details = new Properties();
        String user = userName == null ? "" : userName;
        String domain = "";
        if (user.contains("\\")) {
            domain = user.substring(0, user.indexOf('\\'));
            user = user.substring(user.indexOf('\\') + 1);
        } else if (user.contains("@")) {
            domain = user.substring(user.indexOf('@') + 1);
            user = user.substring(0, user.indexOf('@'));
        }
        details.setProperty("DOMAIN_NAME", domain);
        details.setProperty("DOMAIN_FLAT_NAME", domain.contains(".") ? domain.substring(0, domain.indexOf('.')) : domain);
        details.setProperty("USER_NAME", user);
        details.setProperty("PASSWORD", password == null ? "" : password);
        // the agent rows are written before the install, as for the Hyper-V agent
        VMWareAgent.updateAgentDetails();
        String error = VMWareAgent.agentInstall(details, machine, "RMPVMWareBackup64", install);
        JSONObject result = new JSONObject();
        result.put("isAgentInstalled", error == null);
        result.put("retVal", error == null ? SUCCESS : error);
        return result;
    }

    /** Whether the agent of the NFS proxy is of this build: isLatestBuild. */
    public static JSONObject checkBuildIdentifier(Properties domainDetails, String hostServer) {
        String guid = null;
        try {
            guid = RMPNativeManager.getRegistryValues("\\\\" + hostServer + "\\HKLM\\SOFTWARE\\RMPAgent", "AgentGuid");
        } catch (UnsatisfiedLinkError e) {
            LogWriter.virtual.severe("VMRepositoryServer.checkBuildIdentifier : native manager not available");
        }
        return new JSONObject().put("isLatestBuild", guid != null && isLatestAgentInstalled(guid));
    }

    // ---------------------------------------------------------------- NFS proxies

    public static JSONObject validateNFSRepository(String path, String userName, String password, String machineName, Boolean isLocal) {
        JSONObject status = validateBackupRepositoryWithSize(path, userName, password, isLocal != null && isLocal.booleanValue(), false);
        status.put("machineName", machineName);
        return status;
    }

    /** Whether the machine can host the NFS proxy: it must be reachable with the account (its admin share). */
    public static JSONObject checkOSCompatibility(String userName, String password, String machineName, Boolean isLocal) {
        JSONObject status = validateBackupRepositoryWithSize("\\\\" + machineName + "\\admin$", userName, password, false, false);
        return status.put("isCompatible", SUCCESS.equals(status.optString("retVal")));
    }

    public static JSONObject addNfsServer(String userName, String password, String serverName, String mountFolderPath, Boolean isLocal) {
        if (rows("select 1 from \"rmpnfsservers\" where lower(\"nfs_server_name\") = lower(?) and coalesce(\"is_deleted\", false) = false", serverName).length() > 0) {
            return new JSONObject().put("retVal", "The NFS server is already added").put("isSuccess", false);
        }
        JSONObject agent = pushVMWareagent(userName, password, serverName, true, false, "FreshFromNFS");
        if (!agent.getBoolean("isAgentInstalled")) {
            return new JSONObject().put("retVal", agent.opt("retVal")).put("isSuccess", false);
        }
        int count = update("insert into \"rmpnfsservers\" (\"nfs_server_name\", \"nfs_user_name\", \"nfs_password\", \"mount_folder_path\", \"is_deleted\") values (?, ?, ?, ?, false)",
                serverName, userName, password, mountFolderPath);
        return new JSONObject().put("retVal", count > 0 ? SUCCESS : "Unable to add the NFS server").put("isSuccess", count > 0);
    }

    public static JSONObject getAllNfsServers(int start, int limit) {
        JSONObject result = new JSONObject();
        result.put("rowArray", limit > 0
                ? rows("select \"nfs_server_id\", \"nfs_server_name\", \"nfs_user_name\", \"mount_folder_path\", \"datastore_name\" from \"rmpnfsservers\" where coalesce(\"is_deleted\", false) = false order by \"nfs_server_id\" offset ? limit ?", Math.max(0, start - 1), limit)
                : rows("select \"nfs_server_id\", \"nfs_server_name\", \"nfs_user_name\", \"mount_folder_path\", \"datastore_name\" from \"rmpnfsservers\" where coalesce(\"is_deleted\", false) = false order by \"nfs_server_id\""));
        result.put("totalCount", rows("select 1 from \"rmpnfsservers\" where coalesce(\"is_deleted\", false) = false").length());
        return result;
    }

    public static JSONObject getIndividualNfsServerInfo(Long serverId) {
        JSONArray found = rows("select \"nfs_server_id\", \"nfs_server_name\", \"nfs_user_name\", \"mount_folder_path\", \"datastore_name\" from \"rmpnfsservers\" where \"nfs_server_id\" = ?", serverId);
        return found.length() == 0 ? new JSONObject() : found.getJSONObject(0);
    }

    public static JSONObject updateNfsServerInfo(Long serverId, String userName, String password) {
        int count = update("update \"rmpnfsservers\" set \"nfs_user_name\" = ?, \"nfs_password\" = ? where \"nfs_server_id\" = ?", userName, password, serverId);
        return new JSONObject().put("retVal", count > 0 ? SUCCESS : "NFS server not found").put("isSuccess", count > 0);
    }

    public static JSONObject deleteNfsServer(Long serverId) {
        if (rows("select 1 from \"rmpnfsdsmap\" where \"nfs_server_id\" = ?", serverId).length() > 0) {
            return new JSONObject().put("retVal", "The NFS server has datastores mounted").put("isSuccess", false);
        }
        int count = update("update \"rmpnfsservers\" set \"is_deleted\" = true where \"nfs_server_id\" = ?", serverId);
        return new JSONObject().put("retVal", count > 0 ? SUCCESS : "NFS server not found").put("isSuccess", count > 0);
    }

    /** Whether both the repository and the NFS proxy's share can be reached (the proxy reads the backups from the repository). */
    public static JSONObject checkConnBtwBackupRepoAndNfs(String repoUserName, String repoPassword, String repoPath, String nfsServerName, String nfsUserName,
            String nfsPassword, String nfsDomain, Boolean isLocal) {
        JSONObject repo = validateBackupRepositoryWithSize(repoPath, repoUserName, repoPassword, isLocal != null && isLocal.booleanValue(), false);
        if (!SUCCESS.equals(repo.optString("retVal"))) {
            return repo;
        }
        String nfsUser = nfsDomain == null || nfsDomain.isEmpty() ? nfsUserName : nfsDomain + "\\" + nfsUserName;
        return validateBackupRepositoryWithSize("\\\\" + nfsServerName + "\\admin$", nfsUser, nfsPassword, false, false);
    }
}
