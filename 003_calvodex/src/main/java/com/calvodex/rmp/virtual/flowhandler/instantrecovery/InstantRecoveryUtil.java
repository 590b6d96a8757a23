/*
 * Provides the static helpers behind instant recovery of a backed-up virtual machine through an
 * NFS proxy running Windows. It prepares the proxy over WMI, the registry and remote PowerShell,
 * and records proxies in RMPNFSServers and their datastore URLs per host in RMPNFSDSMAP. It mounts
 * the share as a NAS datastore through VMOperations and stages rewritten .vmdk, .vmx and .nvram
 * files in a <INSTANCE_UUID>.rmp_IR folder on that share. It then starts one remote mounter client
 * per disk and stores their process ids in rmpinstantrecoveryvmlist, which
 * getInstantRecoverySessionStatus reads back to check the session. Progress and outcomes go to the
 * restore history and the migration tables.
 */
package com.calvodex.rmp.virtual.flowhandler.instantrecovery;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.jni.RMPMountManager;
import com.calvodex.rmp.jni.powershellmanager.PowershellHandler;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.RMPMountManagerRemote;
import com.calvodex.rmp.virtual.VMNativeHandler;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.VirtualConstants;
import com.calvodex.rmp.virtual.beans.MergeUtils;
import com.calvodex.rmp.virtual.configuration.VMConfigurationServer;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;
import com.calvodex.rmp.virtual.restore.VMRestoreServer;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no fields. The only shared lock is the class monitor, taken by
 * mountNFS, getLocalInstantRecoveryCount and isMigrationRunning, so those three never run at the
 * same time as one another. Several methods build the same share path from an RMPNFSServers row.
 * With File.separator a backslash, MOUNT_FOLDER_PATH "D:\nfs", NFS_SERVER_NAME "host1" and
 * DATASTORE_NAME "ds1" yield \\host1\D$\nfs\ds1, and the VM folder appends
 * \<INSTANCE_UUID>.rmp_IR.
 */
public class InstantRecoveryUtil {

    /**
     * Looks up the datastore URL stored for one NFS proxy on one host. The result holds only
     * DATASTORE_URL, taken from the first matching row, or is empty when nothing matches or the
     * query throws. A null URL value also makes Hashtable.put throw, which leaves the table empty.
     * mountNFS relies on this emptiness to choose between updating and inserting the mapping row.
     */
    private static Hashtable getNasDatastoreDetails(Long nfsServerIdentifier, Long vsphereHostId) {
        Hashtable nasDsDetails = new Hashtable<>();
        try {
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPNFSDSMAP"));
            squery.addSelectColumn(Column.getColumn("RMPNFSDSMAP", "*"));
            Criteria criteria1 = new Criteria(Column.getColumn("RMPNFSDSMAP", "NFS_SERVER_ID"), nfsServerIdentifier, 0);
            Criteria criteria2 = new Criteria(Column.getColumn("RMPNFSDSMAP", "VSPHERE_HOST_ID"), vsphereHostId, 0);
            squery.setCriteria(criteria1.and(criteria2));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(squery);
            if (!dataObject.isEmpty()) {
                Row nfsDsMapRow = dataObject.getFirstRow("RMPNFSDSMAP");
                nasDsDetails.put("DATASTORE_URL", nfsDsMapRow.get("DATASTORE_URL"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return nasDsDetails;
    }

    /**
     * Returns the RMPNFSServers row for the given proxy id. It returns null both when no row
     * exists and when the query throws, so callers cannot tell the two cases apart. mountNFS and
     * getInstantRecoverySessionStatus test for that null.
     */
    public static Row getNfsServerRow(Long nfsServerIdentifier) {
        Row nfsServerRow = null;
        try {
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPNFSServers"));
            squery.addSelectColumn(Column.getColumn("RMPNFSServers", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPNFSServers", "NFS_SERVER_ID"), nfsServerIdentifier, 0);
            squery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(squery);
            if (!dataObject.isEmpty()) {
                nfsServerRow = dataObject.getFirstRow("RMPNFSServers");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return nfsServerRow;
    }

    /**
     * Copies every RMPNFSServers row into a table keyed by NFS_SERVER_ID, deleted ones included,
     * since there is no criteria and IS_DELETED is passed through. Each value is a JSONObject
     * holding the listed columns. With no rows the table is empty. A failure part way through
     * keeps the rows already copied.
     */
    public static Hashtable<Long, JSONObject> getAllNfsServers() {
        Row nfsServerRow = null;
        Hashtable<Long, JSONObject> retHash = new Hashtable<>();
        try {
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPNFSServers"));
            squery.addSelectColumn(Column.getColumn("RMPNFSServers", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(squery);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("RMPNFSServers");
                while (iterator.hasNext()) {
                    JSONObject nfsObject = new JSONObject();
                    nfsServerRow = (Row) iterator.next();
                    // org.json drops a key that is put with a null value, so a null column is
                    // simply absent from its JSONObject rather than present as null.
                    nfsObject.put("NFS_SERVER_ID", nfsServerRow.get("NFS_SERVER_ID"));
                    nfsObject.put("NFS_SERVER_NAME", nfsServerRow.get("NFS_SERVER_NAME"));
                    nfsObject.put("NFS_USER_NAME", nfsServerRow.get("NFS_USER_NAME"));
                    nfsObject.put("NFS_PASSWORD", nfsServerRow.get("NFS_PASSWORD"));
                    nfsObject.put("MOUNT_FOLDER_PATH", nfsServerRow.get("MOUNT_FOLDER_PATH"));
                    nfsObject.put("DATASTORE_NAME", nfsServerRow.get("DATASTORE_NAME"));
                    nfsObject.put("IS_DELETED", nfsServerRow.get("IS_DELETED"));
                    retHash.put((Long) nfsServerRow.get("NFS_SERVER_ID"), nfsObject);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retHash;
    }

    /**
     * Reads the instant recovery VM record of one restore, joined with its RMPVMRestore row, into
     * a Hashtable. An empty table means no record was found. Only row 0 of the view, in the VM_ID
     * sort order, is read. Model columns are read by position in the order they were added: 0
     * RESTORED_POINT, 1 VM_ID, 2 RESTORE_HOST_ID, 3 RESTORE_TYPE_INT, 4 BACKUP_VM_IDENTIFIER, 5
     * CHANGE_DETAILS, 6 CLIENT_PROCESS_IDS, 7 PUBLISHED_VM_ID. Adding or reordering a select
     * column shifts every index used below.
     */
    public static Hashtable getInstantRecoveredVirtualMachineDetails(Long restoreId) {
        LogWriter.virtual.info("API called: InstantRecoveryTask.getInstantRecoveredVirtualMachine(" + restoreId + ")");
        Hashtable vmDetails = new Hashtable();
        try {
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("rmpinstantrecoveryvmlist"));
            squery.addSelectColumn(Column.getColumn("rmpinstantrecoveryvmlist", "RESTORED_POINT"));
            squery.addSelectColumn(Column.getColumn("rmpinstantrecoveryvmlist", "VM_ID"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_HOST_ID"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_TYPE_INT"));
            squery.addSelectColumn(Column.getColumn("rmpinstantrecoveryvmlist", "BACKUP_VM_IDENTIFIER", "RESTORE_BACKUP_VM_IDENTIFIER"));
            squery.addSelectColumn(Column.getColumn("rmpinstantrecoveryvmlist", "CHANGE_DETAILS"));
            squery.addSelectColumn(Column.getColumn("rmpinstantrecoveryvmlist", "CLIENT_PROCESS_IDS"));
            squery.addSelectColumn(Column.getColumn("rmpinstantrecoveryvmlist", "PUBLISHED_VM_ID"));
            Criteria crit = new Criteria(Column.getColumn("rmpinstantrecoveryvmlist", "RESTORE_IDENTIFIER"), restoreId, 0);
            squery.setCriteria(crit);
            Join join1 = new Join("rmpinstantrecoveryvmlist", "RMPVMRestore", new String[]{"RESTORE_IDENTIFIER"}, new String[]{"RESTORE_IDENTIFIER"}, 2);
            squery.addJoin(join1);
            SortColumn sortCol = new SortColumn(Column.getColumn("rmpinstantrecoveryvmlist", "VM_ID"), true);
            squery.addSortColumn(sortCol);
            Range range = new Range(1, 0);
            squery.setRange(range);
            CustomViewRequest cvRequest = new CustomViewRequest(squery);
            CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel)viewData.getModel();
            int rowcount = model.getRowCount();
            long destHostId = 0L;
            if (rowcount != 0) {
                vmDetails.put("RESTORED_POINT", model.getValueAt(0, 0).toString());
                Long vmId = (Long)model.getValueAt(0, 1);
                vmDetails.put("VM_ID", vmId);
                // A non-zero RESTORE_HOST_ID names the destination directly, and that id is
                // returned as DESTINATION_HOST_ID. Otherwise the name is resolved from the VM id
                // with the second argument true, and DESTINATION_HOST_ID stays 0. requireNonNull
                // turns a missing name into an exception. The catch then returns the entries
                // already put, RESTORED_POINT and VM_ID.
                if ((Long)model.getValueAt(0, 2) != 0L) {
                    destHostId = (Long)model.getValueAt(0, 2);
                    vmDetails.put("DESTINATION_HOST_NAME", Objects.requireNonNull(VirtualRestoreServerUtil.getServerName((Long)model.getValueAt(0, 2), false)));
                } else {
                    vmDetails.put("DESTINATION_HOST_NAME", Objects.requireNonNull(VirtualRestoreServerUtil.getServerName(vmId, true)));
                }
                // The identifier is parsed from the value's text, so a non-numeric value throws
                // and stops filling the table at this point.
                vmDetails.put("BACKUP_VM_IDENTIFIER", Long.parseLong(model.getValueAt(0, 4).toString()));
                // A null JSON column becomes an empty array, so getInstantRecoverySessionStatus
                // can loop over CLIENT_PROCESS_IDS without a null check. Stored text that is not a
                // JSON array throws into the catch.
                vmDetails.put("CHANGE_DETAILS", model.getValueAt(0, 5) == null ? new JSONArray() : new JSONArray(model.getValueAt(0, 5).toString()));
                vmDetails.put("CLIENT_PROCESS_IDS", model.getValueAt(0, 6) == null ? new JSONArray() : new JSONArray(model.getValueAt(0, 6).toString()));
                vmDetails.put("DESTINATION_HOST_ID", destHostId);
                // A null published VM id is returned as 0L instead of being left out, so callers
                // always find the key once a record exists.
                vmDetails.put("PUBLISHED_VM_ID", model.getValueAt(0, 7) == null ? Long.valueOf(0L) : model.getValueAt(0, 7));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return vmDetails;
    }

    /**
     * Inserts one rmpinstantrecoveryvmlist row for a VM in a restore, with CHANGE_DETAILS
     * explicitly null and CLIENT_PROCESS_IDS unset until createSparseFiles fills it. It returns
     * RESTORE_VM_IDENTIFIER read back from the same row after add. Any failure gives null. A
     * failure while reading the identifier happens after the add, so a null return does not prove
     * that no row was written.
     */
    static Long populateVMList(Long restoreIdentifier, Long vmid, Long backupvmIdentifier, String restorePoint) {
        LogWriter.virtual.info("API called: InstantRecoveryTask.populateVMList()");
        Long restorvmIdentifier = null;
        try {
            DataObject dataObjectin = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("rmpinstantrecoveryvmlist");
            row.set("RESTORE_IDENTIFIER", restoreIdentifier);
            row.set("BACKUP_VM_IDENTIFIER", backupvmIdentifier);
            row.set("VM_ID", vmid);
            row.set("CHANGE_DETAILS", null);
            row.set("RESTORED_POINT", restorePoint);
            dataObjectin.addRow(row);
            CommonUtil.getPersistence().add(dataObjectin);
            restorvmIdentifier = Long.parseLong(row.get("RESTORE_VM_IDENTIFIER").toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return restorvmIdentifier;
    }

    /**
     * Builds, per DISK_ID from the backup's DISK_DETAILS, a list of JSONObjects that
     * createSparseFiles turns into one sparse file and one mounter client each. For each disk it
     * asks MergeUtils for the merged block list and file list over
     * RevertUtil.getBackedUpDetailsList. It then derives the backup file path and finds the disk's
     * root descriptor among fileList. A disk without ROOT_PARENT_DISK_FILENAME, or whose root
     * descriptor is not in fileList, throws and aborts the whole mapping.
     */
    private static Hashtable diskMapper(List<String> fileList, Long backupvmIdentifier, boolean isLocal) throws Exception {
        Hashtable backedupDetails = RevertUtil.getBackedUpDetails(backupvmIdentifier);
        Hashtable diskHash = new Hashtable();
        JSONArray changeInfoArray = (JSONArray)backedupDetails.get("DISK_DETAILS");
        for (int j = 0; j < changeInfoArray.length(); ++j) {
            JSONObject diskDetails = changeInfoArray.getJSONObject(j);
            // Entries that share a DISK_ID go into one list. Each pass of the loop appends exactly
            // one object to the list of its id.
            if (!diskHash.containsKey(diskDetails.getLong("DISK_ID"))) {
                diskHash.put(diskDetails.getLong("DISK_ID"), new ArrayList());
            }
            ArrayList diskMapper = (ArrayList)diskHash.get(diskDetails.getLong("DISK_ID"));
            String diskName = diskDetails.getString("DISK_FILENAME");
            String rootParentdiskName = "";
            if (diskDetails.has("ROOT_PARENT_DISK_FILENAME")) {
                rootParentdiskName = diskDetails.getString("ROOT_PARENT_DISK_FILENAME");
                // Keeps only the text after the last '/', so "[ds1] vm/vm.vmdk" becomes "vm.vmdk".
                // That name is later compared case-insensitively with the descriptor names found
                // in the vmfiles folder.
                rootParentdiskName = rootParentdiskName.substring(rootParentdiskName.lastIndexOf("/") + 1, rootParentdiskName.length());
            } else {
                throw new Exception("This backup is not compatible for instant recovery");
            }
            Long diskCapacity = diskDetails.getLong("CAPACITY");
            // The merge runs for this one disk only, through a filter object that carries its
            // DISK_ID. FILELIST entries come back as strings and are parsed into JSONObjects
            // below. MERGED_ARRAYLIST is passed through untouched.
            Hashtable retValue = MergeUtils.backupMergeControlCenter(RevertUtil.getBackedUpDetailsList(backupvmIdentifier), new JSONObject().put("DISK_ID", diskDetails.getLong("DISK_ID")), new ArrayList());
            JSONArray fileListJsonArray = new JSONArray();
            for (int m = 0; m < ((ArrayList)retValue.get("FILELIST")).size(); ++m) {
                fileListJsonArray.put(new JSONObject(((ArrayList)retValue.get("FILELIST")).get(m).toString()));
            }
            String backupFilePath = null;
            // For a local repository, backup paths are rewritten as share paths under this
            // server's host name, because the mounter client that reads them is started on the NFS
            // proxy through RMPMountManagerRemote.
            if (isLocal) {
                for (int n = 0; n < fileListJsonArray.length() - 1; ++n) {
                    JSONObject fileObject = fileListJsonArray.getJSONObject(n);
                    String backupFilePath2 = fileObject.getString("FILEPATH");
                    String serverIp = InstantRecoveryUtil.getRmpServerName();
                    backupFilePath2 = RevertUtil.convertLocalPathToSharePath(backupFilePath2, serverIp);
                    fileObject.put("FILEPATH", backupFilePath2);
                }
                String serverIp = InstantRecoveryUtil.getRmpServerName();
                // The backup file is the repository PATH followed by the disk name with every
                // backslash and slash turned into '_'. For example, PATH \\srv\bk\ and disk "[ds1]
                // vm/vm.vmdk" give \\srv\bk\[ds1] vm_vm.vmdk. The same flattened name is stored as
                // diskfilename.
                backupFilePath = RevertUtil.convertLocalPathToSharePath(backedupDetails.get("PATH").toString(), serverIp) + diskName.replaceAll("\\\\", "_").replaceAll("/", "_");
            } else {
                backupFilePath = backedupDetails.get("PATH") + diskName.replaceAll("\\\\", "_").replaceAll("/", "_");
            }
            // Repository id and encryption fields come from the backup record, not from the
            // individual file entries. userModeArgumentsMaker reads per-file IS_ENCRYPTED and
            // SECRETKEY from the file list separately.
            Long repositoryId = (Long)backedupDetails.get("REPOSITORY_ID");
            Boolean isEncrypted = (Boolean)backedupDetails.get("IS_ENCRYPTED");
            String secretKey = (String)backedupDetails.get("SECRETKEY");
            JSONObject diskDetailsObject = new JSONObject();
            diskDetailsObject.put("filelist", fileListJsonArray);
            diskDetailsObject.put("backupfilepath", backupFilePath);
            diskDetailsObject.put("mergedArrayList", (ArrayList)retValue.get("MERGED_ARRAYLIST"));
            diskDetailsObject.put("diskfilename", diskName.replaceAll("\\\\", "_").replaceAll("/", "_"));
            diskDetailsObject.put("diskname", diskName);
            // The stored CAPACITY is multiplied by 1024, so 1048576 becomes 1073741824.
            // createSparseFiles passes this value unchanged to RMPMountManager.createSparseFile.
            diskDetailsObject.put("diskcapacity", diskCapacity * 1024L);
            diskDetailsObject.put("repositoryid", repositoryId);
            diskDetailsObject.put("isencrypted", isEncrypted);
            diskDetailsObject.put("secretkey", secretKey);
            LogWriter.virtual.info("IR diskName :" + diskName);
            boolean sparseDiskNameFound = false;
            // The sparse file name is built from the root descriptor. A match on "vm.vmdk" stores
            // "vm-flat.vmdk". Only the first case-insensitive match counts, and the stored name
            // keeps the spelling from DISK_DETAILS, minus its extension, rather than the spelling
            // found on disk.
            for (String fileName : fileList) {
                if (!fileName.equalsIgnoreCase(rootParentdiskName)) continue;
                rootParentdiskName = FilenameUtils.removeExtension(rootParentdiskName);
                diskDetailsObject.put("sparsefilename", rootParentdiskName + "-flat.vmdk");
                sparseDiskNameFound = true;
                break;
            }
            if (!sparseDiskNameFound) {
                throw new Exception("Root vmdk descriptor of the disk : [" + diskName + "] not found");
            }
            diskMapper.add(diskDetailsObject);
            diskHash.put(diskDetails.getLong("DISK_ID"), diskMapper);
        }
        return diskHash;
    }

    public static JSONObject editNfsShare(String nfsHostServerIdentifier, String nfsUserName, String nfsPassword, String mountfolderPath, String dataStoreName) {
        return null;
    }

    /**
     * Turns a remote Windows server into an NFS proxy. It reads the OS version over WMI and checks
     * the registry isNFS flag and the agent build. It then runs PowerShell that adds the NFS
     * server feature, creates the folder <mount path><datastore name> and shares it read-write
     * with root access, and finally pushes the agent. The returned object carries exitCode in
     * camel case. exitCode is 0 only when the share script and the agent install both succeeded.
     */
    public static JSONObject addNfsShareToProduct(String nfsHostServer, String nfsUserName, String nfsPassword, String mountfolderPath, String dataStoreName, boolean isLocal) throws JSONException {
        LogWriter.virtual.info("API Called: InstantRecoveryUtil.addNfsShareToProduct with server: " + nfsHostServer + ", username:" + nfsUserName + " ,mountpath:" + mountfolderPath + " ,datastore:" + dataStoreName);
        JSONObject opStatus = new JSONObject();
        int exitCode = -1;
        String valueAtisNFS = null;
        String modifiedPath = null;
        try {
            String[] param = new String[]{"Version"};
            Properties resprop = new Properties();
            String osVersion = "";
            ArrayList list = new ArrayList();
            String[] userName = nfsUserName.split("\\\\");
            String domain;
            String user;
            if (userName.length > 1) {
                domain = userName[0];
                user = userName[1];
            } else {
                domain = "";
                user = userName[0];
            }
            // Asks Win32_OperatingSystem for Version. A null or empty list is treated further down
            // as a server that could not be contacted.
            list = ADSNativeHandler.getWindowsDirectory(nfsHostServer, domain, user, nfsPassword, param, "Select * from Win32_OperatingSystem", null, 0, 0);
            // Other names keep the domain and user split above; "-" is passed as "-" for both.
            if ("-".equalsIgnoreCase(nfsUserName)) {
                domain = "-";
                user = "-";
            }
            Properties domainDetails = new Properties();
            domainDetails.put("USER_NAME", user);
            domainDetails.put("DOMAIN_NAME", domain);
            domainDetails.put("PASSWORD", nfsPassword);
            NativeException nativeException = new NativeException();
            // The isNFS value is read from the product's registry key on the target. A value other
            // than "0", together with a current agent build, is reported as NFS_ALREADY_PROMOTED.
            valueAtisNFS = VMNativeHandler.readRegistry(domainDetails, nfsHostServer, "SOFTWARE\\\\CalvoDex\\\\RecoveryManagerPlus", "isNFS", nativeException);
            LogWriter.virtual.info("valueAtisNFS:" + valueAtisNFS);
            JSONObject isThisLatestBuild = VMRepositoryServer.checkBuildIdentifier(domainDetails, nfsHostServer);
            // Setup runs when OS data came back and either isNFS is "0" or the agent build is not
            // the latest. For example, isNFS "1" with isLatestBuild false still reruns setup. A
            // marked machine with the latest build is refused.
            if (list != null && list.size() > 0 && (valueAtisNFS.equals("0") || !isThisLatestBuild.getBoolean("isLatestBuild"))) {
                resprop = (Properties)list.get(0);
                if (resprop != null) {
                    modifiedPath = InstantRecoveryUtil.escapePowershellString(mountfolderPath);
                    String escapedDataStoreName = InstantRecoveryUtil.escapePowershellString(dataStoreName);
                    // Paths and names are escaped before they go inside double quotes. Mount path
                    // and datastore name are joined with nothing between them, so the mount path
                    // must end with a separator. For example, "D:\nfs\" and "ds1" give the folder
                    // D:\nfs\ds1 and the share ds1=D:\nfs\ds1.
                    String[] commands = new String[]{"Import-Module servermanager", "Add-WindowsFeature FS-NFS-SERVICES", "New-Item -Force -Path \"" + modifiedPath + "" + escapedDataStoreName + "\" -Type Directory", "nfsshare \"" + escapedDataStoreName + "=" + modifiedPath + "" + escapedDataStoreName + "\" -o rw root"};
                    String result = resprop.get("Version").toString();
                    // The feature name in the second command depends on the version prefix. 10.0,
                    // 6.3 and 6.2 use FS-NFS-SERVICE, and 6.1 uses FS-NFS-SERVICES. An
                    // unrecognised prefix records NFS_SERVER_OS_VERSION_UNSUPPORTED in opStatus
                    // and leaves commands[1] at its initial value.
                    if (result.startsWith("10.0")) {
                        osVersion = "Windows 2016";
                        commands[1] = "Add-WindowsFeature FS-NFS-SERVICE";
                    } else if (result.startsWith("6.3")) {
                        osVersion = "Windows 2012 R2";
                        commands[1] = "Add-WindowsFeature FS-NFS-SERVICE";
                    } else if (result.startsWith("6.2")) {
                        osVersion = "Windows 2012";
                        commands[1] = "Add-WindowsFeature FS-NFS-SERVICE";
                    } else if (result.startsWith("6.1")) {
                        osVersion = "Windows 2008 R2";
                        commands[1] = "Add-WindowsFeature FS-NFS-SERVICES";
                    } else {
                        LogWriter.virtual.info("Error : OS version unsupported");
                        opStatus.put("errorcode", ErrorCode.NFS_SERVER_OS_VERSION_UNSUPPORTED.getId());
                        opStatus.put("errorMsg", ErrorCode.NFS_SERVER_OS_VERSION_UNSUPPORTED.getMsg());
                    }
                    LogWriter.virtual.info("addNfsShareToProduct : OS version [" + osVersion + "]");
                    // The script runs through PowershellHandler.createNFSShare under the name
                    // vmware_fs_nfs_service. A non-zero exit is turned into an exception, so the
                    // general catch reports NFS_SERVER_COULD_NOT_BE_ADDED while exitCode keeps
                    // that non-zero value.
                    exitCode = PowershellHandler.createNFSShare(nfsHostServer, nfsUserName, nfsPassword, commands, "vmware_fs_nfs_service");
                    if (exitCode != 0) {
                        throw new Exception("NFS proxy could not be added");
                    }
                } else {
                    LogWriter.virtual.severe("Error : OS Version unknown");
                    opStatus.put("errorcode", ErrorCode.NFS_SERVER_COULD_NOT_BE_CONTACTED.getId());
                    opStatus.put("errorMsg", ErrorCode.NFS_SERVER_COULD_NOT_BE_CONTACTED.getMsg());
                }
            } else if (!valueAtisNFS.equals("0")) {
                LogWriter.virtual.severe("Error: This machine is already NFS");
                opStatus.put("errorcode", ErrorCode.NFS_ALREADY_PROMOTED.getId());
                opStatus.put("errorMsg", ErrorCode.NFS_ALREADY_PROMOTED.getMsg());
            } else {
                LogWriter.virtual.severe("Error : OS Version unknown");
                opStatus.put("errorcode", ErrorCode.NFS_SERVER_COULD_NOT_BE_CONTACTED.getId());
                opStatus.put("errorMsg", ErrorCode.NFS_SERVER_COULD_NOT_BE_CONTACTED.getMsg());
            }
        }
        catch (ADSADException adsException) {
            adsException.printStackTrace();
            LogWriter.virtual.severe("Error : NFS proxy could not be added. General Exception.");
            opStatus.put("errorcode", ErrorCode.NFS_SERVER_COULD_NOT_BE_ADDED.getId());
            opStatus.put("errorMsg", adsException.getExceptionMsg());
        }
        catch (Exception e) {
            e.printStackTrace();
            LogWriter.virtual.severe("Error : NFS proxy could not be added. General Exception.");
            opStatus.put("errorcode", ErrorCode.NFS_SERVER_COULD_NOT_BE_ADDED.getId());
            opStatus.put("errorMsg", ErrorCode.NFS_SERVER_COULD_NOT_BE_ADDED.getMsg());
        }
        LogWriter.virtual.severe("PowershellHandler.createNFSShare exitCode [" + exitCode + "]");
        // Only a zero exit reaches the agent push. If the agent does not install, the result
        // reports the agent's error text, exitCode becomes 1, and deleteNFSdatastore removes the
        // share and folder just created. A failure in that cleanup is printed and does not change
        // the result.
        if (exitCode == 0) {
            JSONObject installAgentReturn = VMRepositoryServer.pushVMWareagent(nfsUserName, nfsPassword, nfsHostServer, true, false, "FreshFromNFS");
            LogWriter.virtual.info("resultagentFromFresh:" + installAgentReturn);
            if (installAgentReturn.getBoolean("isAgentInstalled")) {
                opStatus.put("errorcode", ErrorCode.ALL_OK.getId());
                opStatus.put("errorMsg", ErrorCode.ALL_OK.getMsg());
            } else {
                opStatus.put("errorcode", ErrorCode.NFS_SERVER_COULD_NOT_BE_ADDED.getId());
                opStatus.put("errorMsg", installAgentReturn.getString("errorInAgentHandle"));
                exitCode = 1;
                try {
                    int returnFromDeletingDatastore = InstantRecoveryUtil.deleteNFSdatastore(nfsHostServer, nfsUserName, nfsPassword, mountfolderPath, dataStoreName);
                    LogWriter.virtual.info("returnFromDeletingDatastore:" + returnFromDeletingDatastore);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        opStatus.put("exitCode", exitCode);
        return opStatus;
    }

    /**
     * Undoes the share setup on the proxy. It removes the NFS share named datastoreName without a
     * prompt, then force-deletes the folder <modifiedPath><datastoreName>, joined directly as in
     * addNfsShareToProduct. Both commands run through the same PowerShell runner. It returns the
     * script's exit code, or -1 when building or running the script throws.
     */
    public static int deleteNFSdatastore(String nfsHostServer, String nfsUserName, String nfsPassword, String modifiedPath, String datastoreName) {
        int resultValue = -1;
        try {
            String escapedPath = InstantRecoveryUtil.escapePowershellString(modifiedPath);
            String escapedDatastoreName = InstantRecoveryUtil.escapePowershellString(datastoreName);
            String[] commandsToDeleteDatastore = new String[]{"Remove-NfsShare -Name \"" + escapedDatastoreName + "\" -Confirm:$false", "Remove-Item -Force -literalpath \"" + escapedPath + "" + escapedDatastoreName + "\""};
            resultValue = PowershellHandler.createNFSShare(nfsHostServer, nfsUserName, nfsPassword, commandsToDeleteDatastore, "vmware_fs_nfs_service");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultValue;
    }

    /**
     * Puts a backtick, PowerShell's escape character, before each backtick, dollar sign, ASCII
     * double quote and typographic double quote (U+201C, U+201D, U+201E). Those characters are
     * then taken literally inside the double-quoted strings the callers build. For example, a$b"c
     * becomes a`$b`"c. Null gives null, and all other characters, including single quotes, pass
     * through unchanged.
     */
    private static String escapePowershellString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '`' || c == '"' || c == '$' || c == '\u201C' || c == '\u201D' || c == '\u201E') {
                escaped.append('`');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * Checks that a prospective NFS proxy runs a supported Windows version and that remote
     * PowerShell works there. The only command sent is Import-Module servermanager. Supported
     * means a version prefix of 6.1, 6.2 or 6.3, or 10.0 with a ProductName starting with "Windows
     * Server 2016". Unlike addNfsShareToProduct, the result uses the lower-case key exitcode.
     * errorcode is ALL_OK only when the test command exited with 0.
     */
    public static JSONObject checkOSCompatibility(String nfsHostServer, String nfsUserName, String nfsPassword) throws JSONException {
        LogWriter.virtual.info("API Called:InstantRecoveryUtil.checkOSCompatibility()");
        JSONObject opStatus = new JSONObject();
        int exitCode = -1;
        try {
            String[] param = new String[]{"Version"};
            Properties resprop = new Properties();
            String osVersion = "";
            ArrayList list = new ArrayList();
            String[] userName = nfsUserName.split("\\\\");
            String domain;
            String user;
            if (userName.length > 1) {
                domain = userName[0];
                user = userName[1];
            } else {
                domain = "";
                user = userName[0];
            }
            // WMI failures are rethrown as plain exceptions so that the outer catch copies their
            // text into errorMsg. Directory-service errors keep their own message, and anything
            // else gets a fixed text.
            try {
                list = ADSNativeHandler.getWindowsDirectory(nfsHostServer, domain, user, nfsPassword, param, "Select * from Win32_OperatingSystem", null, 0, 0);
            }
            catch (ADSADException e) {
                e.printStackTrace();
                throw new Exception(e.getExceptionMsg());
            }
            catch (Exception exception) {
                exception.printStackTrace();
                throw new Exception("Operating system compatibility could not be checked due to an error.");
            }
            if (list != null && list.size() > 0) {
                resprop = (Properties)list.get(0);
                if (resprop != null) {
                    String[] commands = new String[]{"Import-Module servermanager"};
                    String result = resprop.get("Version").toString();
                    if (result.startsWith("6.3")) {
                        osVersion = "Windows 2012 R2";
                    } else if (result.startsWith("6.2")) {
                        osVersion = "Windows 2012";
                    } else if (result.startsWith("6.1")) {
                        osVersion = "Windows 2008 R2";
                    } else if (result.startsWith("10.0")) {
                        // On 10.0 the registry product name tells Windows Server 2016 apart from
                        // other 10.0 systems, which are rejected.
                        // Other names keep the domain and user split above; "-" is passed as "-" for both.
                        if ("-".equalsIgnoreCase(nfsUserName)) {
                            domain = "-";
                            user = "-";
                        }
                        Properties domainDetails = new Properties();
                        domainDetails.put("USER_NAME", user);
                        domainDetails.put("DOMAIN_NAME", domain);
                        domainDetails.put("PASSWORD", nfsPassword);
                        NativeException nativeException = new NativeException();
                        String key = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
                        String valueName = "ProductName";
                        // On 10.0 the decision rests on the registry ProductName. It is read with
                        // the same split credentials, or "-" for both when the user name is "-".
                        String windowsOperatingSystem = VMNativeHandler.readRegistry(domainDetails, nfsHostServer, key, valueName, nativeException);
                        if (windowsOperatingSystem.startsWith("Windows Server 2016")) {
                            osVersion = "Windows 2016";
                        } else {
                            LogWriter.virtual.info("Error : OS version unsupported");
                            opStatus.put("errorcode", ErrorCode.NFS_SERVER_OS_VERSION_UNSUPPORTED.getId());
                            opStatus.put("errorMsg", ErrorCode.NFS_SERVER_OS_VERSION_UNSUPPORTED.getMsg());
                        }
                    } else {
                        LogWriter.virtual.info("Error : OS version unsupported");
                        opStatus.put("errorcode", ErrorCode.NFS_SERVER_OS_VERSION_UNSUPPORTED.getId());
                        opStatus.put("errorMsg", ErrorCode.NFS_SERVER_OS_VERSION_UNSUPPORTED.getMsg());
                    }
                    LogWriter.virtual.info("addNfsShareToProduct : OS version [" + osVersion + "]");
                    // When the version was rejected, the test command is skipped and exitCode
                    // stays -1. The exception below then reaches the outer catch, which keeps the
                    // unsupported-version errorcode and message. For example, version 6.0 ends
                    // with NFS_SERVER_OS_VERSION_UNSUPPORTED and exitcode -1.
                    if (!opStatus.has("errorcode")) {
                        try {
                            exitCode = PowershellHandler.createNFSShare(nfsHostServer, nfsUserName, nfsPassword, commands, "vmware_fs_nfs_service");
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            throw new Exception("Error occured in creating NFS share");
                        }
                    }
                    if (exitCode != 0) {
                        throw new Exception("NFS proxy could not be added");
                    }
                    LogWriter.virtual.info("Success in checking");
                    opStatus.put("errorcode", ErrorCode.ALL_OK.getId());
                    opStatus.put("errorMsg", ErrorCode.ALL_OK.getMsg());
                } else {
                    LogWriter.virtual.severe("Error : OS Version unknown");
                    opStatus.put("errorcode", ErrorCode.NFS_SERVER_COULD_NOT_BE_CONTACTED.getId());
                    opStatus.put("errorMsg", ErrorCode.NFS_SERVER_COULD_NOT_BE_CONTACTED.getMsg());
                }
            } else {
                LogWriter.virtual.severe("Error : OS Version unknown");
                opStatus.put("errorcode", ErrorCode.NFS_SERVER_COULD_NOT_BE_CONTACTED.getId());
                opStatus.put("errorMsg", ErrorCode.NFS_SERVER_COULD_NOT_BE_CONTACTED.getMsg());
            }
        }
        catch (Exception e) {
            // A failure before any errorcode was set leaves only errorMsg, so callers cannot
            // assume errorcode is present. An errorcode set earlier keeps its own message.
            LogWriter.virtual.severe(e.getMessage());
            LogWriter.virtual.info("first:" + opStatus);
            if (!opStatus.has("errorcode")) {
                opStatus.put("errorMsg", e.getMessage());
            }
        }
        LogWriter.virtual.severe("PowershellHandler.createNFSShare exitCode [" + exitCode + "]");
        LogWriter.virtual.info("second:" + opStatus);
        opStatus.put("exitcode", exitCode);
        return opStatus;
    }

    static VMOperations connectToServer(JSONObject destinationHostDetails, JSONObject destinationServerDetails) throws Exception {
        URL hostURL;
        LogWriter.virtual.info("API called: connectToServer()");
        try {
            String hostServer = destinationServerDetails.getString("servername");
            String userName = destinationServerDetails.getString("username");
            String password = destinationServerDetails.getString("password");
            Integer port = destinationServerDetails.getInt("port");
            try {
                hostURL = new URL("https://" + hostServer + ":" + port + "/sdk");
            }
            catch (MalformedURLException ex) {
                LogWriter.virtual.severe(ex.toString());
                throw ex;
            }
            // configstatus is compared as text, so a numeric 0 and the string "0" are both
            // refused.
            if (destinationServerDetails.get("configstatus").toString().equals("0")) {
                LogWriter.virtual.info("Server configuration needs to be updated");
                throw new Exception("Server Configuration needs to be updated");
            }
            if (destinationHostDetails.getBoolean("isdeleted")) {
                LogWriter.virtual.info("Server has been deleted");
                throw new Exception("Server has Been Deleted");
            }
            if (destinationHostDetails.getBoolean("parentserverdisabled")) {
                LogWriter.virtual.info("Server has been disabled");
                throw new Exception("Server has Been Disabled");
            }
            if (!destinationHostDetails.getBoolean("islicensed")) {
                LogWriter.virtual.info("Server is unlicensed");
                throw new Exception("Server has not been licensed");
            }
            try {
                return new VMOperations(hostURL, userName, password);
            }
            catch (SOAPFaultException e) {
                e.printStackTrace();
                LogWriter.virtual.info("Could not connect to Server. Lock-Down mode may be enabled on the server");
                throw new Exception("Could not connect to Server. Lock-Down mode may be enabled on the server.");
            }
            catch (InvalidLoginFaultMsg invalidLoginFaultMsg) {
                invalidLoginFaultMsg.printStackTrace();
                LogWriter.virtual.info("Server could not be contacted");
                throw invalidLoginFaultMsg;
            }
            catch (InvalidLocaleFaultMsg invalidLocaleFaultMsg) {
                invalidLocaleFaultMsg.printStackTrace();
                LogWriter.virtual.info("Server could not be contacted");
                throw invalidLocaleFaultMsg;
            }
            catch (RuntimeFaultFaultMsg runtimeFaultFaultMsg) {
                runtimeFaultFaultMsg.printStackTrace();
                LogWriter.virtual.info("Server could not be contacted");
                throw runtimeFaultFaultMsg;
            }
            catch (Exception e) {
                e.printStackTrace();
                LogWriter.virtual.info("Server could not be contacted");
                throw new Exception("Could not connect to server");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Mounts the proxy's share as a NAS datastore on the destination host and records the
     * resulting URL per proxy and host in RMPNFSDSMAP. A URL already stored for that pair is
     * passed to createNASDatastore, or an empty string when none is stored. The URL returned
     * replaces the old one or creates a new mapping. The result carries status MOUNT_SUCCESSFUL,
     * or MOUNT_UNSUCCESSFUL with errorCode and errorMsg.
     */
    static synchronized JSONObject mountNFS(Long restoreIdentifier, VMOperations vmop, Long nfsServerIdentifier, Long vsphereHostId, JSONObject destinationHostDetails) throws JSONException {
        LogWriter.virtual.info("API called: InstantRecoveryTask.mountNFS()");
        JSONObject mountStatus = new JSONObject();
        new Date();
        try {
            Row row = InstantRecoveryUtil.getNfsServerRow(nfsServerIdentifier);
            // A missing proxy is raised as DataAccessException to reach the NFS_SERVER_NOT_FOUND
            // branch. A DataAccessException from the later update or insert also lands in that
            // branch.
            if (row == null) {
                LogWriter.virtual.severe("mountNFS : [NFS proxy not found]");
                throw new DataAccessException("NFS proxy not found");
            }
            Hashtable nfsDsDetails = InstantRecoveryUtil.getNasDatastoreDetails(nfsServerIdentifier, vsphereHostId);
            LogWriter.virtual.info("nfsDsDetails:" + nfsDsDetails);
            String datastoreUrl = nfsDsDetails == null || !nfsDsDetails.containsKey("DATASTORE_URL") ? "" : nfsDsDetails.get("DATASTORE_URL").toString();
            // The proxy row supplies the mount folder, server name, credentials and datastore
            // name. A null in any of these columns throws here and is reported as a failed mount.
            String mountFolderPath = row.get("MOUNT_FOLDER_PATH").toString();
            String nfsServerName = row.get("NFS_SERVER_NAME").toString();
            String nfsUserName = row.get("NFS_USER_NAME").toString();
            String nfsPassword = row.get("NFS_PASSWORD").toString();
            String datastoreName = row.get("DATASTORE_NAME").toString();
            LogWriter.virtual.info("DATASTORE_URL: " + datastoreUrl);
            LogWriter.virtual.info("MOUNT_FOLDER_PATH: " + mountFolderPath);
            LogWriter.virtual.info("NFS_SERVER_NAME: " + nfsServerName);
            LogWriter.virtual.info("DATASTORE_NAME: " + datastoreName);
            JSONObject result = vmop.createNASDatastore(destinationHostDetails.getString("hostid"), destinationHostDetails.getString("datacentername"), mountFolderPath, nfsServerName, nfsUserName, nfsPassword, datastoreName, datastoreUrl);
            String updatedDataStoreUrl = result.getString("DATASTORE_URL");
            // A result containing errorMsg, or with an empty DATASTORE_URL, counts as a failed
            // mount. An absent DATASTORE_URL already makes getString throw on the previous line,
            // which ends in the generic failure branch.
            if (result.has("errorMsg") || updatedDataStoreUrl == null || updatedDataStoreUrl.equalsIgnoreCase("")) {
                LogWriter.virtual.severe("mountNFS : [Datastore could not be mounted]");
                throw new Exception("NAS Datastore could not be mounted. " + result.getString("errorMsg"));
            }
            // A non-empty nfsDsDetails means a mapping row exists for this proxy and host, and it
            // is updated in place. Otherwise a new row is inserted. If the earlier lookup failed,
            // the table is empty and the insert path is taken.
            if (nfsDsDetails.size() != 0) {
                LogWriter.virtual.severe("updatedDataStoreUrl : " + updatedDataStoreUrl);
                UpdateQuery squery = new UpdateQueryImpl("RMPNFSDSMAP");
                Criteria criteria1 = new Criteria(Column.getColumn("RMPNFSDSMAP", "NFS_SERVER_ID"), nfsServerIdentifier, 0);
                Criteria criteria2 = new Criteria(Column.getColumn("RMPNFSDSMAP", "VSPHERE_HOST_ID"), vsphereHostId, 0);
                squery.setCriteria(criteria1.and(criteria2));
                squery.setUpdateColumn("DATASTORE_URL", updatedDataStoreUrl);
                CommonUtil.getPersistence().update(squery);
                mountStatus.put("status", VirtualConstants.MOUNT_SUCCESSFUL);
            } else {
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                Row row1 = new Row("RMPNFSDSMAP");
                row1.set("NFS_SERVER_ID", nfsServerIdentifier);
                row1.set("VSPHERE_HOST_ID", vsphereHostId);
                row1.set("DATASTORE_URL", updatedDataStoreUrl);
                dataObject.addRow(row1);
                CommonUtil.getPersistence().add(dataObject);
                mountStatus.put("status", VirtualConstants.MOUNT_SUCCESSFUL);
            }
        }
        catch (DataAccessException e) {
            mountStatus.put("errorCode", ErrorCode.NFS_SERVER_NOT_FOUND.getId());
            mountStatus.put("errorMsg", ErrorCode.NFS_SERVER_NOT_FOUND.getMsg());
            mountStatus.put("status", VirtualConstants.MOUNT_UNSUCCESSFUL);
            e.printStackTrace();
        }
        catch (Exception e) {
            mountStatus.put("errorCode", ErrorCode.NFS_SERVER_COULD_NOT_BE_MOUNTED.getId());
            mountStatus.put("errorMsg", e.getMessage());
            mountStatus.put("status", VirtualConstants.MOUNT_UNSUCCESSFUL);
            e.printStackTrace();
        }
        return mountStatus;
    }

    /**
     * Reads each .vmdk descriptor in the backup's vmfiles folder and records each disk's parent in
     * parentChildDiskChain. It writes only base-disk descriptors, without change-tracking lines,
     * into a fresh .rmp_IR folder on the share. Keys are file names wrapped in double quotes.
     * Values are either "root" or the parentFileNameHint value as written, which carries its own
     * quotes. This lets vmxParseAndCopy look up the quoted names it reads from the .vmx. A missing
     * folder or a target folder that cannot be created throws.
     */
    private static Hashtable vmdkParseAndCopy(String vmfilesFolderPath, Row nfsServerRow, Long restorevmIdentifier, Hashtable backedupDetails, Hashtable vmDetails) throws Exception {
        LogWriter.virtual.info("API Called : InstantRecovery.vmdkParseAndCopy(" + vmfilesFolderPath + " , nfsServerRow)");
        Hashtable parentChildDiskChain = new Hashtable();
        File vmFilesDirectory = new File(vmfilesFolderPath);
        if (vmFilesDirectory.exists() && vmFilesDirectory.isDirectory()) {
            String[] fileList = vmFilesDirectory.list(new FilenameFilter(){

                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".vmdk");
                }
            });
            // The target folder is built from the proxy row and INSTANCE_UUID as described on the
            // class. MOUNT_FOLDER_PATH must contain a drive colon, because its two halves form the
            // administrative share path.
            File destFolder = new File(File.separator + File.separator + nfsServerRow.get("NFS_SERVER_NAME") + File.separator + ((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0] + "$" + ((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[1] + InstantRecoveryUtil.fileSeparatorInsert((String)nfsServerRow.get("MOUNT_FOLDER_PATH")) + nfsServerRow.get("DATASTORE_NAME") + File.separator + vmDetails.get("INSTANCE_UUID") + ".rmp_IR");
            if (destFolder.exists()) {
                // A folder left from an earlier attempt is removed with its contents before it
                // is created again.
                FileUtils.deleteDirectory(destFolder);
            }
            if (!destFolder.mkdirs()) {
                throw new Exception("Virtual machine folder could not be created in the NFS datastore");
            }
            List<String> linesToAdd = new ArrayList<String>();
            List<String> linesInDescriptor = new ArrayList<String>();
            new JSONArray();
            for (String fileName : Objects.requireNonNull(fileList)) {
                boolean baseDisk = false;
                File vmdkDescriptorFile = new File(vmfilesFolderPath + File.separator + fileName);
                linesInDescriptor = FileUtils.readLines(vmdkDescriptorFile, "UTF-8");
                for (String lineInDescriptor : linesInDescriptor) {
                    // A parentCID value exactly equal to ffffffff, compared case-insensitively and
                    // without trimming, marks a base disk, which maps to root. For example,
                    // vm.vmdk with parentCID=ffffffff stores "vm.vmdk" -> root. vm-000001.vmdk
                    // with parentFileNameHint="vm.vmdk" stores "vm-000001.vmdk" -> "vm.vmdk".
                    if (lineInDescriptor.contains("parentCID") && lineInDescriptor.split("=")[1].equalsIgnoreCase("ffffffff")) {
                        baseDisk = true;
                        parentChildDiskChain.put("\"" + fileName.trim() + "\"", "root");
                    } else {
                        // change tracking entries are not carried over to the copied descriptor
                        if (lineInDescriptor.contains("Change Tracking File") || lineInDescriptor.split("=")[0].contains("changeTrackPath") && lineInDescriptor.split("=").length >= 2) {
                            continue;
                        }
                        if (lineInDescriptor.contains("parentFileNameHint")) {
                            parentChildDiskChain.put("\"" + fileName.trim() + "\"", lineInDescriptor.split("=")[1].trim());
                        }
                    }
                    // The parentCID line itself is kept. Lines are gathered for every descriptor
                    // but written only for base disks, and both lists are cleared after each file.
                    linesToAdd.add(lineInDescriptor);
                }
                // Delta descriptors are read only to fill the chain and are never written to the
                // share. A same-named file left in the folder is deleted and recreated before the
                // gathered lines are written in UTF-8.
                if (baseDisk) {
                    File destFile = new File(File.separator + File.separator + nfsServerRow.get("NFS_SERVER_NAME") + File.separator + ((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0] + "$" + ((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[1] + InstantRecoveryUtil.fileSeparatorInsert((String)nfsServerRow.get("MOUNT_FOLDER_PATH")) + nfsServerRow.get("DATASTORE_NAME") + File.separator + vmDetails.get("INSTANCE_UUID") + ".rmp_IR" + File.separator + fileName);
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    destFile.createNewFile();
                    FileUtils.writeLines(destFile, "UTF-8", linesToAdd);
                }
                linesToAdd.clear();
                linesInDescriptor.clear();
            }
            LogWriter.virtual.info("parentChildDiskChain :" + parentChildDiskChain);
            return parentChildDiskChain;
        }
        LogWriter.general.severe("VM Files do not exist");
        throw new Exception("VM Files do not exist");
    }

    /**
     * Writes the VM configuration to <VM_NAME>.vmx in the .rmp_IR folder with a new identity. Five
     * leading lines set uuid.action to keep, uuid.bios and uuid.location to NEW_BIOS_UUID, vc.uuid
     * to NEW_INSTANCE_UUID, and displayName to newVmName. Only the first .vmx in the directory
     * listing is used.
     */
    private static void vmxParseAndCopy(String filesPath, Row nfsServerRow, Hashtable parentChildDiskChain, Hashtable vmDetails, String newVmName) throws Exception {
        LogWriter.virtual.info("API Called : InstantRecovery.vmxParseAndCopy(" + filesPath + " , nfsServerRow,parentChildDiskChain)");
        File vmFilesDirectory = new File(filesPath);
        String[] fileList = vmFilesDirectory.list(new FilenameFilter(){

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".vmx");
            }
        });
        if (fileList.length == 0) {
            throw new Exception("vmx file not found");
        }
        String vmxFileName = fileList[0];
        File originalVmxFile = new File(filesPath + File.separator + vmxFileName);
        List<String> lines = FileUtils.readLines(originalVmxFile, "UTF-8");
        ArrayList<String> linesToAdd = new ArrayList<String>();
        // These lines come first, and the matching original keys are skipped below, so each key
        // appears once with its new value.
        linesToAdd.add("uuid.action = \"keep\"");
        linesToAdd.add("uuid.bios = \"" + vmDetails.get("NEW_BIOS_UUID").toString() + "\"");
        linesToAdd.add("uuid.location = \"" + vmDetails.get("NEW_BIOS_UUID").toString() + "\"");
        linesToAdd.add("vc.uuid = \"" + vmDetails.get("NEW_INSTANCE_UUID").toString() + "\"");
        linesToAdd.add("displayName = \"" + newVmName + "\"");
        for (String line : lines) {
            // Keys are matched by substring on the part before '='. Any key containing uuid.bios,
            // ctkEnabled, vFlash, replay, cpuid or sched.swap is dropped, and displayName is
            // matched by prefix.
            if (line.split("=")[0].startsWith("displayName") || line.split("=")[0].contains("uuid.action") || line.split("=")[0].contains("uuid.bios") || line.split("=")[0].contains("uuid.location") || line.split("=")[0].contains("vc.uuid") || line.split("=")[0].contains("ctkEnabled") || line.split("=")[0].contains("vFlash") || line.split("=")[0].contains("replay") || line.split("=")[0].contains("cpuid") || line.split("=")[0].contains("sched.swap")) continue;
            // A key containing both scsi and fileName is pointed at the root of its disk chain.
            // For example, with "vm-000002.vmdk" -> "vm-000001.vmdk" -> "vm.vmdk" -> root, the
            // value "vm-000002.vmdk" becomes "vm.vmdk". A name absent from parentChildDiskChain
            // makes get return null, and the call throws. Disk lines on other controllers are
            // copied unchanged.
            if (line.split("=")[0].contains("scsi") && line.split("=")[0].contains("fileName")) {
                // walk the disk chain up to the root descriptor
                String immediateParentFileName = parentChildDiskChain.get(line.split("=")[1].trim()).toString().trim();
                String currentFileName = line.split("=")[1].trim();
                while (!immediateParentFileName.equalsIgnoreCase("root")) {
                    currentFileName = immediateParentFileName;
                    immediateParentFileName = parentChildDiskChain.get(immediateParentFileName.trim()).toString().trim();
                }
                linesToAdd.add(line.split("=")[0] + " = " + currentFileName);
                continue;
            }
            linesToAdd.add(line);
        }
        // The output name comes from VM_NAME, not from the original .vmx file name. An existing
        // file with that name is replaced.
        File destFile = new File(File.separator + File.separator + nfsServerRow.get("NFS_SERVER_NAME") + File.separator + ((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0] + "$" + ((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[1] + InstantRecoveryUtil.fileSeparatorInsert((String)nfsServerRow.get("MOUNT_FOLDER_PATH")) + nfsServerRow.get("DATASTORE_NAME") + File.separator + vmDetails.get("INSTANCE_UUID") + ".rmp_IR" + File.separator + vmDetails.get("VM_NAME").toString() + ".vmx");
        if (destFile.exists()) {
            destFile.delete();
        }
        destFile.createNewFile();
        FileUtils.writeLines(destFile, "UTF-8", linesToAdd);
    }

    /**
     * Stages a backed-up VM's configuration files on the NFS share. The order matters:
     * vmdkParseAndCopy recreates the .rmp_IR folder and builds the disk chain, vmxParseAndCopy
     * needs that chain, and nvRamCopy writes into the folder created first. Any exception is
     * printed and rethrown, and files already written stay on the share.
     */
    static Hashtable vmFilesMover(Long backupvmIdentifier, Long restorevmIdentifier, Long nfsServerIdentifier, Hashtable vmDetails, String newVmName) throws Exception {
        LogWriter.virtual.info("API Called : InstantRecovery.vmFilesMover(" + backupvmIdentifier + ")");
        try {
            Hashtable backedupDetails = RevertUtil.getBackedUpDetails(backupvmIdentifier);
            String vmfilesFolderPath = backedupDetails.get("PATH") + "vmfiles";
            LogWriter.virtual.info("Virtual Machine files are at " + vmfilesFolderPath);
            Row nfsServerRow = InstantRecoveryUtil.getNfsServerRow(nfsServerIdentifier);
            Hashtable parentChildDiskChain = InstantRecoveryUtil.vmdkParseAndCopy(vmfilesFolderPath, nfsServerRow, restorevmIdentifier, backedupDetails, vmDetails);
            InstantRecoveryUtil.vmxParseAndCopy(vmfilesFolderPath, nfsServerRow, parentChildDiskChain, vmDetails, newVmName);
            InstantRecoveryUtil.nvRamCopy(vmfilesFolderPath, nfsServerRow, vmDetails);
            return parentChildDiskChain;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Copies the first .nvram file in the backup's vmfiles folder, unchanged, into the .rmp_IR
     * folder and replaces any file of the same name there. An empty match throws "nvram file not
     * found".
     */
    private static void nvRamCopy(String vmfilesFolderPath, Row nfsServerRow, Hashtable vmDetails) throws Exception {
        LogWriter.virtual.info("API Called : InstantRecovery.nvRamCopy(" + vmfilesFolderPath + " , nfsServerRow,parentChildDiskChain)");
        File vmFilesDirectory = new File(vmfilesFolderPath);
        String[] fileList = vmFilesDirectory.list(new FilenameFilter(){

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".nvram");
            }
        });
        if (fileList.length == 0) {
            throw new Exception("nvram file not found");
        }
        String nvRamFileName = fileList[0];
        File originalVmxFile = new File(vmfilesFolderPath + File.separator + nvRamFileName);
        File destFile = new File(File.separator + File.separator + nfsServerRow.get("NFS_SERVER_NAME") + File.separator + ((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0] + "$" + ((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[1] + InstantRecoveryUtil.fileSeparatorInsert((String)nfsServerRow.get("MOUNT_FOLDER_PATH")) + nfsServerRow.get("DATASTORE_NAME") + File.separator + vmDetails.get("INSTANCE_UUID") + ".rmp_IR" + File.separator + nvRamFileName);
        if (destFile.exists()) {
            destFile.delete();
        }
        destFile.createNewFile();
        FileUtils.copyFile(originalVmxFile, destFile);
    }

    /**
     * Makes sure the file mounter driver is present on the NFS proxy described by
     * nfsRepositoryDetails, which needs REPOSITORY_IP, REPOSITORY_DOMAIN, REPOSITORY_USER and
     * PASSWORD. A status of 0 or 4 counts as installed, and the method returns at once. The method
     * ends by checking the status again and throws unless it is 0 or 4.
     */
    static void installRMPFileMounter(Hashtable nfsRepositoryDetails) throws Exception {
        int driverStatus = RMPMountManagerRemote.checkDriverStatus(nfsRepositoryDetails);
        LogWriter.virtual.info("checkDriverStatus returned " + driverStatus);
        if (driverStatus != 0 && driverStatus != 4) {
            int res;
            int rpcResultRetry;
            // The codes -1722 and -1726, which the log names RPC exceptions, lead to a remote run
            // of RestartService.bat. Any batch result other than 16 counts as failure.
            if (driverStatus == -1722 || driverStatus == -1726) {
                LogWriter.virtual.info("installRMPFileMounter RPCException is " + driverStatus + ".Hence restarting");
                LogWriter.virtual.info("nfsusername:" + nfsRepositoryDetails.get("REPOSITORY_USER"));
                LogWriter.virtual.info("nfsudomain:" + nfsRepositoryDetails.get("REPOSITORY_DOMAIN"));
                res = WindowsHandler.executeCommand(nfsRepositoryDetails.get("REPOSITORY_IP").toString(), "\"" + nfsRepositoryDetails.get("REPOSITORY_DOMAIN") + "\\" + nfsRepositoryDetails.get("REPOSITORY_USER") + "\"" + "###" + nfsRepositoryDetails.get("PASSWORD"), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat", true);
                if (res != 16) {
                    LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: " + res);
                    throw new Exception("Driver status could not be fetched");
                }
                rpcResultRetry = RMPMountManagerRemote.checkDriverStatus(nfsRepositoryDetails);
                // After the restart, only a negative status stops the method. Any non-negative
                // value falls through to the install.
                if (rpcResultRetry < 0) {
                    throw new Exception("Driver status could not be fetched");
                }
            }
            LogWriter.virtual.info("Driver is not already installed");
            int rpcResult = RMPMountManagerRemote.installRMPDriver(nfsRepositoryDetails, "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RMPfileMounter.inf");
            if (rpcResult < 0) {
                LogWriter.virtual.info("RPCException while installing the driver");
                // Negative install results other than the two RPC codes fail at once without a
                // restart. The RPC codes get one restart and exactly one more install attempt.
                if (rpcResult != -1722 && rpcResult != -1726) {
                    throw new Exception("Driver could not be installed");
                }
                LogWriter.virtual.info("installRMPFileMounter RPCException is " + rpcResult + ".Hence restarting");
                LogWriter.virtual.info("nfsusername:" + nfsRepositoryDetails.get("REPOSITORY_USER"));
                LogWriter.virtual.info("nfsudomain:" + nfsRepositoryDetails.get("REPOSITORY_DOMAIN"));
                res = WindowsHandler.executeCommand(nfsRepositoryDetails.get("REPOSITORY_IP").toString(), "\"" + nfsRepositoryDetails.get("REPOSITORY_DOMAIN") + "\\" + nfsRepositoryDetails.get("REPOSITORY_USER") + "\"" + "###" + nfsRepositoryDetails.get("PASSWORD"), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat", true);
                if (res != 16) {
                    LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: " + res);
                    throw new Exception("Driver could not be installed");
                }
                rpcResultRetry = RMPMountManagerRemote.installRMPDriver(nfsRepositoryDetails, "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RMPfileMounter.inf");
                if (rpcResultRetry < 0) {
                    throw new Exception("Driver could not be installed");
                }
            }
            driverStatus = RMPMountManagerRemote.checkDriverStatus(nfsRepositoryDetails);
            if (driverStatus != 0 && driverStatus != 4) {
                LogWriter.virtual.info("Driver could not be installed");
                throw new Exception("Driver could not be installed");
            }
        }
    }

    /**
     * Starts one mounter client on the NFS proxy for each disk from diskMapper and waits until
     * each has loaded. For each disk it creates a sparse file sized to the disk in the .rmp_IR
     * folder, builds the client arguments, and starts RMPFileMounterClient.exe. It saves the ids
     * started so far and polls for the client's marker file. Disks run one after another, so a
     * disk starts only after the previous one has loaded. It returns the ids in start order, or an
     * empty array without starting anything when the vmfiles folder is missing.
     */
    static JSONArray createSparseFiles(Hashtable backedupDetails, Long restoreIdentifier, Hashtable vmDetails, Hashtable nfsRepositoryDetails, Long nfsIdentifier) throws Exception {
        String tempFilePath;
        JSONArray processIds = new JSONArray();
        Hashtable repositoryDetails = RevertUtil.getRepositoryDetails((Long)backedupDetails.get("REPOSITORY_ID"));
        Row nfsServerRow = InstantRecoveryUtil.getNfsServerRow(nfsIdentifier);
        boolean isLocal = false;
        // IS_LOCAL of the backup repository decides whether backup paths are rewritten as shares
        // under this server's host name, both in diskMapper and for the repository path given to
        // the client.
        if (!(Boolean)repositoryDetails.get("IS_LOCAL")) {
            isLocal = false;
            LogWriter.virtual.info("Backup repository is a shared path : " + backedupDetails.get("PATH"));
        } else {
            isLocal = true;
            LogWriter.virtual.info("Backup repository is a local path : " + backedupDetails.get("PATH"));
        }
        String vmfilesFolderPath = backedupDetails.get("PATH") + "vmfiles";
        LogWriter.virtual.info("Virtual Machine Files are at " + vmfilesFolderPath);
        File vmFilesDirectory = new File(vmfilesFolderPath);
        if (vmFilesDirectory.exists() && vmFilesDirectory.isDirectory()) {
            Hashtable<Long, ArrayList> diskHash;
            String[] fileList = vmFilesDirectory.list(new FilenameFilter(){

                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".vmdk");
                }
            });
            ArrayList backedupDetailsList = RevertUtil.getBackedUpDetailsList((Long)backedupDetails.get("BACKUP_VM_IDENTIFIER"));
            // This is the same .rmp_IR folder that vmdkParseAndCopy creates. The sparse files and
            // the MergedDetails files are written into it.
            String nfsVmFolderPath = File.separator + File.separator + nfsServerRow.get("NFS_SERVER_NAME") + File.separator + ((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0] + "$" + ((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[1] + InstantRecoveryUtil.fileSeparatorInsert((String)nfsServerRow.get("MOUNT_FOLDER_PATH")) + nfsServerRow.get("DATASTORE_NAME") + File.separator + vmDetails.get("INSTANCE_UUID") + ".rmp_IR";
            if (fileList == null) {
                LogWriter.virtual.severe("File list is empty");
                throw new Exception("File list is empty");
            }
            diskHash = InstantRecoveryUtil.diskMapper(Arrays.asList(fileList), (Long)backedupDetails.get("BACKUP_VM_IDENTIFIER"), isLocal);
            for (Long diskId : diskHash.keySet()) {
                ArrayList<JSONObject> diskDetailsArray = diskHash.get(diskId);
                for (JSONObject diskDetailsObject : diskDetailsArray) {
                    String sparseFilename = diskDetailsObject.getString("sparsefilename");
                    String backupFilePath = diskDetailsObject.getString("backupfilepath");
                    Hashtable mergeControlResults = new Hashtable();
                    mergeControlResults.put("MERGED_ARRAYLIST", diskDetailsObject.get("mergedArrayList"));
                    mergeControlResults.put("FILELIST", diskDetailsObject.get("filelist"));
                    JSONObject userModeArguments = InstantRecoveryUtil.userModeArgumentsMaker(nfsVmFolderPath, backedupDetailsList, diskId, mergeControlResults);
                    Long diskCapacity = diskDetailsObject.getLong("diskcapacity");
                    String sparsefilePath = nfsVmFolderPath + File.separator + sparseFilename;
                    // A non-zero result from createSparseFile stops the whole run. Clients already
                    // started for earlier disks keep running, and their ids are already stored.
                    int sparse = RMPMountManager.createSparseFile(sparsefilePath, diskCapacity);
                    if (sparse != 0) {
                        throw new Exception("Sparse file could not be created at " + sparsefilePath);
                    }
                    LogWriter.virtual.info("Sparse file created at : " + sparsefilePath);
                    // The marker path joins the install folder, the current time in milliseconds
                    // and the flattened disk name, plus _tmp. For a proxy whose IS_LOCAL is false,
                    // the path becomes a share on the proxy so that this server can test for the
                    // file.
                    tempFilePath = "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\" + new Date().getTime() + diskDetailsObject.getString("diskname").replaceAll("\\\\", "_").replaceAll("/", "_") + "_tmp";
                    if (!Boolean.valueOf(nfsServerRow.get("IS_LOCAL").toString()).booleanValue()) {
                        tempFilePath = RevertUtil.convertLocalPathToSharePath(tempFilePath, nfsServerRow.get("NFS_SERVER_NAME").toString());
                    }
                    LogWriter.virtual.info("Temp File created at : " + tempFilePath);
                    File loadTempFile = new File(tempFilePath);
                    LogWriter.virtual.info("RMPMountManagerRemote.startUserMode sparseFilename" + sparseFilename);
                    LogWriter.virtual.info("RMPMountManagerRemote.startUserMode REPOSITORY_PATH" + backedupDetails.get("REPOSITORY_PATH").toString());
                    // The repository path handed to the client is shared under this server's host
                    // name when the repository is local, and is used as stored otherwise.
                    String repositoryServerPath = !isLocal ? backedupDetails.get("REPOSITORY_PATH").toString() : RevertUtil.convertLocalPathToSharePath(backedupDetails.get("REPOSITORY_PATH").toString(), InstantRecoveryUtil.getRmpServerName());
                    int processId = -1;
                    // From here sparseFilename is relative to the datastore folder, as
                    // <INSTANCE_UUID>.rmp_IR plus the separator and the -flat.vmdk name.
                    // sparsefilePath keeps the full share path for messages.
                    sparseFilename = vmDetails.get("INSTANCE_UUID") + ".rmp_IR" + File.separator + diskDetailsObject.getString("sparsefilename");
                    // A single backup that is not a star backup gets the argument string followed
                    // by the backup file path and "<??><**>". Every other case sends the chain
                    // description, and the temp path and the merge file path are joined with a
                    // quote, space, quote sequence. Embedded double quotes in the argument string
                    // are doubled first.
                    if (backedupDetailsList.size() <= 1 && !Boolean.valueOf(((Hashtable)backedupDetailsList.get(0)).get("IS_STAR_BACKUP").toString()).booleanValue()) {
                        processId = RMPMountManagerRemote.startUserMode(nfsRepositoryDetails, "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RMPFileMounterClient.exe", "VMWARE", userModeArguments.getString("usermodestring").replace("\"", "\"\"") + backupFilePath + "<??><**>", tempFilePath, sparseFilename, repositoryServerPath, repositoryDetails.get("USERNAME").toString(), repositoryDetails.get("PASSWORD").toString());
                    } else {
                        processId = RMPMountManagerRemote.startUserMode(nfsRepositoryDetails, "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RMPFileMounterClient.exe", "VMWARE", userModeArguments.getString("usermodestring").replace("\"", "\"\""), tempFilePath + "\" \"" + new File(userModeArguments.get("mergefile").toString()).getAbsolutePath(), sparseFilename, repositoryServerPath, repositoryDetails.get("USERNAME").toString(), repositoryDetails.get("PASSWORD").toString());
                    }
                    // A result of 0 or less is a failure. -1722 and -1726 get one service restart
                    // and one more start with the same arguments. Other codes fail at once, and
                    // the message shows the value negated, so -5 is reported as 5.
                    if (processId <= 0) {
                        LogWriter.virtual.severe("RMPMountManagerRemote.startUserMode failed for sparsefilePath : " + sparsefilePath);
                        if (processId != -1722 && processId != -1726) {
                            throw new Exception("RMPFileMounter client service returned error : " + -processId);
                        }
                        LogWriter.virtual.info("startUserMode RPCException is " + processId + ".Hence restarting");
                        LogWriter.virtual.info("nfsusername:" + nfsRepositoryDetails.get("REPOSITORY_USER"));
                        LogWriter.virtual.info("nfsudomain:" + nfsRepositoryDetails.get("REPOSITORY_DOMAIN"));
                        int res = WindowsHandler.executeCommand(nfsRepositoryDetails.get("REPOSITORY_IP").toString(), "\"" + nfsRepositoryDetails.get("REPOSITORY_DOMAIN") + "\\" + nfsRepositoryDetails.get("REPOSITORY_USER") + "\"" + "###" + nfsRepositoryDetails.get("PASSWORD"), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat", true);
                        if (res != 16) {
                            LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: " + res);
                            throw new Exception("RMPFileMounter client service returned error : " + -processId);
                        }
                        if (backedupDetailsList.size() <= 1 && !Boolean.valueOf(((Hashtable)backedupDetailsList.get(0)).get("IS_STAR_BACKUP").toString()).booleanValue()) {
                            processId = RMPMountManagerRemote.startUserMode(nfsRepositoryDetails, "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RMPFileMounterClient.exe", "VMWARE", userModeArguments.getString("usermodestring").replace("\"", "\"\"") + backupFilePath + "<??><**>", tempFilePath, sparseFilename, repositoryServerPath, repositoryDetails.get("USERNAME").toString(), repositoryDetails.get("PASSWORD").toString());
                        } else {
                            processId = RMPMountManagerRemote.startUserMode(nfsRepositoryDetails, "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RMPFileMounterClient.exe", "VMWARE", userModeArguments.getString("usermodestring").replace("\"", "\"\""), tempFilePath + "\" \"" + new File(userModeArguments.get("mergefile").toString()).getAbsolutePath(), sparseFilename, repositoryServerPath, repositoryDetails.get("USERNAME").toString(), repositoryDetails.get("PASSWORD").toString());
                        }
                        if (processId <= 0) {
                            LogWriter.virtual.severe("RMPMountManagerRemote.startUserMode failed for sparsefilePath : " + sparsefilePath);
                            throw new Exception("RMPFileMounter client service returned error : " + -processId);
                        }
                    } else {
                        LogWriter.virtual.info("RMPMountManagerRemote.startUserMode successful for sparsefilePath : " + sparsefilePath + " processId : " + processId);
                    }
                    // The id list is saved after each start, so the restore row lists every client
                    // started so far even if a later disk fails. A failed save is only printed.
                    processIds.put(processId);
                    try {
                        Criteria criteria = new Criteria(Column.getColumn("rmpinstantrecoveryvmlist", "RESTORE_IDENTIFIER"), restoreIdentifier, 0);
                        UpdateQuery squery = new UpdateQueryImpl("rmpinstantrecoveryvmlist");
                        squery.setCriteria(criteria);
                        squery.setUpdateColumn("CLIENT_PROCESS_IDS", processIds.toString());
                        CommonUtil.getPersistence().update(squery);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // the client creates the temp file once the disk is loaded
                    while (!loadTempFile.exists()) {
                        // Each pass first asks whether the client is still alive, so a client that
                        // exits without creating the marker ends the wait with an exception.
                        // Otherwise the loop sleeps 3 seconds. An interrupt restores the interrupt
                        // flag and rethrows.
                        if (RMPMountManagerRemote.isProcessRunning(nfsRepositoryDetails, processId) == 0) {
                            throw new Exception("RMPFileMounter client is not running in the NFS proxy");
                        }
                        try {
                            Thread.sleep(3000L);
                        }
                        catch (InterruptedException exception) {
                            Thread.currentThread().interrupt();
                            throw exception;
                        }
                    }
                    loadTempFile.delete();
                    LogWriter.virtual.info("loadTempFile complete");
                }
            }
        }
        return processIds;
    }

    /**
     * Returns this machine's host name from InetAddress.getLocalHost, trimmed. An unresolvable
     * local host throws UnknownHostException, which is an IOException.
     * getLocalInstantRecoveryCount compares proxy names with this value, and local repository
     * paths are shared under it.
     */
    public static String getRmpServerName() throws IOException {
        InetAddress addr = InetAddress.getLocalHost();
        return addr.getHostName().trim();
    }

    /**
     * Builds the argument string for the mounter client, with "<??>" between fields and "<**>"
     * after each file record. A single non-star backup returns
     * "0<??>0<??><IS_ENCRYPTED><??><SECRETKEY><??>", for example "0<??>0<??>false<??>k<??>", and
     * mergefile is null. Otherwise the merged block list is written to MergedDetails_<diskId>.txt
     * in the VM folder. In that case the string holds the block count followed by one record per
     * file.
     */
    public static JSONObject userModeArgumentsMaker(String nfsVmFolderPath, ArrayList backedupDetailsList, Long livediskId, Hashtable mergeControlResults) throws Exception {
        JSONObject retObject = new JSONObject();
        retObject.put("mergefile", "");
        retObject.put("usermodestring", "");
        String userModeString = "";
        File mergefile = null;
        Hashtable backupDetailsHashtable = null;
        if (backedupDetailsList.size() > 0) {
            backupDetailsHashtable = (Hashtable)backedupDetailsList.get(0);
        }
        // The chain form is used when there is more than one backup or when the first is a star
        // backup. In both branches the first list entry supplies DISK_DETAILS or the encryption
        // fields.
        if (backedupDetailsList.size() > 1 || Boolean.valueOf(backupDetailsHashtable.get("IS_STAR_BACKUP").toString()).booleanValue()) {
            JSONObject liveDiskDetail = new JSONObject();
            JSONArray liveDiskDetailList = new JSONArray(backupDetailsHashtable.get("DISK_DETAILS").toString());
            for (int diskCount = 0; diskCount < liveDiskDetailList.length(); ++diskCount) {
                liveDiskDetail = liveDiskDetailList.getJSONObject(diskCount);
                Long diskId = liveDiskDetail.getLong("DISK_ID");
                // The disk is looked up in the first backup's DISK_DETAILS. "Disk not found" is
                // thrown only after the last entry has been compared without a match.
                if (diskId.compareTo(livediskId) == 0) {
                    LogWriter.virtual.info("liveDiskDetail - " + diskCount + " : " + liveDiskDetail);
                    mergefile = new File(nfsVmFolderPath + File.separator + "MergedDetails_" + diskId + ".txt");
                    break;
                }
                if (diskCount == liveDiskDetailList.length() - 1) {
                    throw new Exception("Disk not found");
                }
            }
            String incDetails = "isVMwareInc<??>";
            LogWriter.virtual.severe("The stats to be sent to native : " + ((ArrayList)mergeControlResults.get("MERGED_ARRAYLIST")).size());
            incDetails = incDetails + ((ArrayList)mergeControlResults.get("MERGED_ARRAYLIST")).size() + "<??>";
            userModeString = userModeString + ((ArrayList)mergeControlResults.get("MERGED_ARRAYLIST")).size() + "<??>";
            if (!mergefile.exists()) {
                mergefile.createNewFile();
            }
            FileOutputStream sfos = null;
            try {
                sfos = new FileOutputStream(mergefile);
                ArrayList<Hashtable> temporary = new ArrayList<Hashtable>();
                JSONArray filesList = new JSONArray(mergeControlResults.get("FILELIST").toString());
                // Files are taken from last to first, and entries with an empty FILEPATH are
                // skipped. With two blocks and one file the string becomes
                // "2<??>3<??>true<??>k<??>\\srv\bk\a.vmdk<??><**>", where 3 is the FILEINDEX.
                for (int m = filesList.length() - 1; m >= 0; --m) {
                    if (filesList.getJSONObject(m).getString("FILEPATH").equalsIgnoreCase("")) continue;
                    incDetails = incDetails + filesList.getJSONObject(m).getString("FILEPATH") + "<??>";
                    userModeString = userModeString + filesList.getJSONObject(m).getInt("FILEINDEX") + "<??>" + filesList.getJSONObject(m).get("IS_ENCRYPTED").toString() + "<??>" + filesList.getJSONObject(m).get("SECRETKEY").toString() + "<??>" + filesList.getJSONObject(m).getString("FILEPATH") + "<??><**>";
                }
                for (int i = 0; i < ((ArrayList)mergeControlResults.get("MERGED_ARRAYLIST")).size(); ++i) {
                    Hashtable temphashTable = new Hashtable((Hashtable)((ArrayList)mergeControlResults.get("MERGED_ARRAYLIST")).get(i));
                    temporary.add(temphashTable);
                }
                String line = "";
                // Each merged block becomes one line "OFFSET LENGTH SEEKLENGTH FILEINDEX", for
                // example "0 65536 0 3". The text is written in one call with the platform default
                // charset. Opening the stream truncates any earlier content of the merge file.
                for (int i = 0; i < temporary.size(); ++i) {
                    Hashtable temphashTable = new Hashtable(temporary.get(i));
                    line = line + temphashTable.get("OFFSET") + " " + temphashTable.get("LENGTH") + " " + temphashTable.get("SEEKLENGTH") + " " + temphashTable.get("FILEINDEX") + "\n";
                }
                sfos.write(line.toString().getBytes());
            }
            catch (Exception e) {
                // Write errors are logged and passed on to the caller.
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                throw e;
            }
            finally {
                if (sfos != null) {
                    sfos.close();
                }
            }
        } else {
            if (backedupDetailsList.size() > 0) {
                backupDetailsHashtable = (Hashtable)backedupDetailsList.get(0);
            }
            // The encryption fields come from the first backup record itself. The trailing backup
            // file path is appended later by createSparseFiles.
            userModeString = "0<??>0<??>" + backupDetailsHashtable.get("IS_ENCRYPTED").toString() + "<??>" + backupDetailsHashtable.get("SECRETKEY").toString() + "<??>";
        }
        retObject.put("mergefile", mergefile);
        retObject.put("usermodestring", userModeString);
        return retObject;
    }

    /**
     * Sets MIGRATION_STATUS on one RMPVMMigrationDetails row and stores MIGRATION_DURATION as
     * whole seconds since MIGRATION_START_TIME. The start time must be in milliseconds, like
     * Date.getTime(), so a start 90500 ms ago stores 90. A missing row or any persistence error is
     * only logged.
     */
    public static void updateMigrationStatus(Long migrationIdentifier, long status) {
        LogWriter.virtual.info("API Called: updateMigrationStatus(" + migrationIdentifier + "," + status + ")");
        try {
            Criteria crit = new Criteria(Column.getColumn("RMPVMMigrationDetails", "MIGRATION_IDENTIFIER"), migrationIdentifier, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVMMigrationDetails", crit);
            Row row = dataObject.getFirstRow("RMPVMMigrationDetails");
            long migrationStartTime = (Long)row.get("MIGRATION_START_TIME");
            row.set("MIGRATION_DURATION", Long.valueOf((new Date().getTime() - migrationStartTime) / 1000L));
            row.set("MIGRATION_STATUS", Long.valueOf(status));
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }
        catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Records progress of one migration step. Live migrations go to the restore history: status -1
     * with stepId 0 creates a step with zero duration and returns its new id. Any other live
     * combination is passed through with its stepId and duration. Other migrations use
     * RMPVirtualMigrationSteps, and failures there return -1.
     */
    public static long addMigrationSteps(Long migrationIdentifier, String stepName, long stepDuration, int stepStatus, String stepMessage, long vmId, long stepId, boolean determinate, int migrationType) {
        if (migrationType == VirtualConstants.LIVE_MIGRATION.intValue()) {
            if (stepStatus == -1 && stepId == 0L) {
                stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(migrationIdentifier, stepName, 0L, stepStatus, stepMessage, vmId, 0L, determinate);
                return stepId;
            }
            return VirtualRestoreServerUtil.addRestoreHistorySteps(migrationIdentifier, stepName, stepDuration, stepStatus, stepMessage, vmId, stepId, determinate);
        }
        // Status -1 always inserts a new row, whatever stepId holds, and returns the row's
        // UNIQUE_ID as read back after the add. The caller must keep that id to update the step
        // later.
        if (stepStatus == -1) {
            try {
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                Row row = new Row("RMPVirtualMigrationSteps");
                row.set("MIGRATION_IDENTIFIER", migrationIdentifier);
                row.set("MIGRATION_STEP", stepName);
                row.set("MIGRATION_STEP_DURATION", stepDuration);
                row.set("MIGRATION_STEP_STATUS", Integer.valueOf(stepStatus));
                row.set("MIGRATION_STEP_MESSAGE", stepMessage);
                row.set("VM_ID", vmId);
                row.set("TIME_STAMP", Long.valueOf(new Date().getTime()));
                row.set("DETERMINATE", Boolean.valueOf(determinate));
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
                return (Long)row.get("UNIQUE_ID");
            }
            catch (Exception ex) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                return -1L;
            }
        }
        try {
            Criteria criteria = new Criteria(new Column("RMPVirtualMigrationSteps", "UNIQUE_ID"), stepId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualMigrationSteps", criteria);
            Row row = dataObject.getFirstRow("RMPVirtualMigrationSteps");
            row.set("MIGRATION_STEP", stepName);
            // On update, durations below 1000 are stored as 1000, so 250 becomes 1000, and a null
            // message is stored as an empty string. TIME_STAMP, VM_ID and DETERMINATE keep their
            // insert values, and the method returns 0.
            if (stepDuration < 1000L) {
                stepDuration = 1000L;
            }
            row.set("MIGRATION_STEP_DURATION", stepDuration);
            row.set("MIGRATION_STEP_STATUS", Integer.valueOf(stepStatus));
            if (stepMessage == null) {
                stepMessage = "";
            }
            row.set("MIGRATION_STEP_MESSAGE", stepMessage);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
            return 0L;
        }
        catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            return -1L;
        }
    }

    /**
     * Returns what must go between a mount path and the next name: an empty string when the path
     * already ends with a backslash, File.separator otherwise. "D:\nfs\" gives "" and "D:\nfs"
     * gives the separator, so both lead to D:\nfs\ds1. Only a trailing backslash is checked.
     */
    public static String fileSeparatorInsert(String originalString) {
        if (originalString.endsWith("\\")) {
            return "";
        }
        return File.separator;
    }

    /**
     * Counts restores with RESTORE_TYPE_INT 6 and status Started or Mounted whose NFS proxy is
     * this machine. The proxy is taken from the NFS_IDENTIFIER in each restore's OPTIONS JSON. Any
     * failure returns -1, including OPTIONS without NFS_IDENTIFIER or a proxy row that no longer
     * exists.
     */
    public synchronized static int getLocalInstantRecoveryCount() {
        LogWriter.virtual.info("API called: InstantRecoveryUtil.getLocalInstantRecoveryCount()");
        int localInstantRecoveryCount = 0;
        // Caches resolved addresses for this call only, so several restores on the same proxy IP
        // resolve it once.
        HashMap<String, InetAddress> ipNameMapper = new HashMap<String, InetAddress>();
        try {
            Criteria criteria1 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_TYPE_INT"), Integer.valueOf(6), 0);
            Criteria criteria2 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), "Started", 0);
            Criteria criteria3 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), "Mounted", 0);
            String rmpServerName = null;
            SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVMRestore"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "OPTIONS"));
            squery.setCriteria(criteria1.and(criteria2.or(criteria3)));
            DataObject dataObject1 = CommonUtil.getPersistenceLite().get(squery);
            if (!dataObject1.isEmpty()) {
                rmpServerName = InstantRecoveryUtil.getRmpServerName();
                Iterator iterator = dataObject1.getRows("RMPVMRestore");
                while (iterator.hasNext()) {
                    InetAddress hostAddress;
                    Row restoreRow = (Row)iterator.next();
                    JSONObject options = new JSONObject(restoreRow.get("OPTIONS").toString());
                    Long nfsServerIdentifier = options.getLong("NFS_IDENTIFIER");
                    Row nfsServerRow = InstantRecoveryUtil.getNfsServerRow(nfsServerIdentifier);
                    String nfsServerIp = nfsServerRow.get("NFS_SERVER_NAME").toString();
                    // IP literals count as local when they are the wildcard, a loopback or one of
                    // this server's addresses. Host names count only when they equal this
                    // server's host name.
                    if (InetAddressValidator.getInstance().isValid(nfsServerIp)) {
                        if (ipNameMapper.containsKey(nfsServerIp)) {
                            hostAddress = ipNameMapper.get(nfsServerIp);
                        } else {
                            hostAddress = InetAddress.getByName(nfsServerIp);
                            ipNameMapper.put(nfsServerIp, hostAddress);
                        }
                        if (hostAddress.isAnyLocalAddress() || hostAddress.isLoopbackAddress() || NetworkInterface.getByInetAddress(hostAddress) != null) {
                            ++localInstantRecoveryCount;
                        }
                        continue;
                    }
                    // Host names must match exactly, case included, so "HOST1" or a fully
                    // qualified form of the same name is not counted.
                    if (!rmpServerName.equals(nfsServerIp.trim())) continue;
                    ++localInstantRecoveryCount;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            localInstantRecoveryCount = -1;
        }
        LogWriter.virtual.info("InstantRecoveryUtil.getLocalInstantRecoveryCount() " + localInstantRecoveryCount);
        return localInstantRecoveryCount;
    }

    /**
     * Reports whether the restore has an RMPVMMigrationDetails row with MIGRATION_STATUS -1. The
     * flag starts true and is cleared only by an empty result, so a failed query reports a running
     * migration.
     */
    public static synchronized boolean isMigrationRunning(Long restoreIdentifier) {
        boolean isMigrationRunning = true;
        try {
            SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVMMigrationDetails"));
            Criteria criteria1 = new Criteria(new Column("RMPVMMigrationDetails", "MIGRATION_STATUS"), Integer.valueOf(-1), 0);
            Criteria criteria2 = new Criteria(new Column("RMPVMMigrationDetails", "RESTORE_ID"), restoreIdentifier, 0);
            squery.addSelectColumn(Column.getColumn("RMPVMMigrationDetails", "MIGRATION_IDENTIFIER"));
            squery.setCriteria(criteria1.and(criteria2));
            squery.addSelectColumn(Column.getColumn("RMPVMMigrationDetails", "MIGRATION_IDENTIFIER"));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(squery);
            if (dataObject.isEmpty()) {
                isMigrationRunning = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isMigrationRunning;
    }

    /**
     * Checks that a backup repository can be used for the restore and records the outcome as one
     * restore history step. The step is created with status -1, then closed with status 0 and a
     * reason, or with status 1 and the time taken in milliseconds. A disabled or deleted
     * repository fails first. A local repository is checked by path, and a shared one by
     * connecting through VMNativeHandler.
     */
    public static boolean connectAndTestRepository(Long restoreIdentifier, Long vmid, Hashtable repoDetails) {
        // The log line uses a copy without PASSWORD and SECRETKEY, and repoDetails keeps both keys
        // for the checks below.
        Hashtable tempDetails = new Hashtable<Object, Object>(repoDetails);
        tempDetails.remove("PASSWORD");
        tempDetails.remove("SECRETKEY");
        LogWriter.virtual.info("API called: InstantRecoveryUtil.connectAndTestRepository(" + tempDetails + ")");
        Long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME"), 0L, -1, "Trying to connect to repository " + repoDetails.get("REPOSITORY_NAME"), vmid, 0L, false);
        Date tempDate = new Date();
        if (!((Boolean)repoDetails.get("IS_ENABLED")).booleanValue() || ((Boolean)repoDetails.get("IS_DELETED")).booleanValue()) {
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME"), 0L, 0, "Repository is either disabled or deleted", vmid, stepId, false);
            LogWriter.virtual.severe("InstantRecoveryUtil. : Repository is either Disabled or Deleted");
            return false;
        }
        NativeException nativeEx = new NativeException();
        if (((Boolean)repoDetails.get("IS_LOCAL")).booleanValue()) {
            JSONObject status = VMRepositoryServer.validateBackupRepository(repoDetails.get("REPOSITORY_PATH").toString(), "", "", true);
            try {
                if (!status.get("retVal").toString().equals("Success")) {
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME"), 0L, 0, "Error : The specified folder is not present!", vmid, stepId, false);
                    LogWriter.virtual.severe("InstantRecoveryUtil. : Error : The specified folder is not present!");
                    return false;
                }
                LogWriter.virtual.severe("InstantRecoveryUtil. : Connecting to localPath");
            }
            catch (JSONException ex) {
                LogWriter.virtual.severe("InstantRecoveryUtil. : " + ex.getMessage());
            }
        } else if (!VMNativeHandler.validateConnectRepository(repoDetails, "connect", nativeEx) || nativeEx.isExceptionOccured()) {
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME"), 0L, 0, "Unable to validate repository", vmid, stepId, false);
            LogWriter.virtual.severe("InstantRecoveryUtil. : Unable to validate repository");
            return false;
        }
        Long repoConnectionTime = new Date().getTime() - tempDate.getTime();
        VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to repository " + repoDetails.get("REPOSITORY_NAME"), repoConnectionTime, 1, "Connection to repository has been established", vmid, stepId, false);
        return true;
    }

    /**
     * Checks that the proxy's datastore share is reachable and has room for the VM, and records
     * the outcome as one restore history step. The share path is built from the proxy row as
     * described on the class. It is checked twice: by validateBackupRepositoryWithSize, which also
     * reports free space, and by a native connect with the proxy's credentials. It returns true
     * when both checks pass.
     */
    public static boolean connectNFS(Long restoreIdentifier, Long vmid, Long nfsServerIdentifier) {
        Row nfsServerRow = null;
        Long stepId = 0L;
        try {
            String nfsPath;
            nfsServerRow = InstantRecoveryUtil.getNfsServerRow(nfsServerIdentifier);
            Hashtable nfsRepositoryDetails = new Hashtable();
            Hashtable vmDetails = RevertUtil.getVMDetails(vmid);
            nfsPath = File.separator + File.separator + nfsServerRow.get("NFS_SERVER_NAME") + File.separator + ((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0] + "$" + ((String)nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[1] + InstantRecoveryUtil.fileSeparatorInsert((String)nfsServerRow.get("MOUNT_FOLDER_PATH")) + nfsServerRow.get("DATASTORE_NAME");
            LogWriter.virtual.info("NFS mount folder path " + nfsPath);
            nfsRepositoryDetails.put("REPOSITORY_PATH", nfsPath);
            nfsRepositoryDetails.put("PASSWORD", nfsServerRow.get("NFS_PASSWORD").toString());
            nfsRepositoryDetails.put("USERNAME", nfsServerRow.get("NFS_USER_NAME").toString());
            stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to NFS proxy " + nfsServerRow.get("NFS_SERVER_NAME"), 0L, -1, "Trying to connect to repository " + nfsRepositoryDetails.get("REPOSITORY_NAME"), vmid, 0L, false);
            Date tempDate = new Date();
            NativeException nativeException = new NativeException();
            JSONObject connectStatus = VMRepositoryServer.validateBackupRepositoryWithSize(nfsPath, nfsServerRow.get("NFS_USER_NAME").toString(), nfsServerRow.get("NFS_PASSWORD").toString(), false, true);
            if (!connectStatus.get("retVal").toString().equalsIgnoreCase("Success")) {
                LogWriter.virtual.severe("Unable to validate NFS proxy for instant recovery");
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Contnect to NFS proxy " + nfsServerRow.get("NFS_SERVER_NAME"), 0L, 0, "Please check the network connectivity between RMP server and NFS proxy", vmid, stepId, false);
                return false;
            }
            if (!VMNativeHandler.validateConnectRepository(nfsRepositoryDetails, "connect", nativeException) || nativeException.isExceptionOccured()) {
                LogWriter.virtual.severe("Unable to validate NFS proxy for instant recovery");
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect o NFS proxy " + nfsServerRow.get("NFS_SERVER_NAME"), 0L, 0, "Please check the network connectivity between RMP server and NFS proxy", vmid, stepId, false);
                return false;
            }
            LogWriter.virtual.info("NFS mount folder share path connected");
            Float freeSpace = (float)connectStatus.getLong("freespace");
            LogWriter.virtual.info("NFS proxy free space : " + freeSpace);
            LogWriter.virtual.info("VM provisioned size : " + vmDetails.get("VM_PROVISIONED_SIZE"));
            // Free space and VM_PROVISIONED_SIZE are compared as floats and must be in the same
            // unit. For example, 50 free against 80 provisioned closes the step with status 2 and
            // a low-space warning, and still returns true.
            if (freeSpace < Float.parseFloat(vmDetails.get("VM_PROVISIONED_SIZE").toString())) {
                LogWriter.virtual.info("NFS proxy running out of free space");
                Long repoConnectionTime = new Date().getTime() - tempDate.getTime();
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to NFS proxy " + nfsServerRow.get("NFS_SERVER_NAME"), repoConnectionTime, 2, "Connection to NFS proxy has been established. NFS proxy is running out of free space.", vmid, stepId, false);
                return true;
            }
            Long repoConnectionTime = new Date().getTime() - tempDate.getTime();
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to NFS proxy " + nfsServerRow.get("NFS_SERVER_NAME"), repoConnectionTime, 1, "Connection to NFS proxy has been established", vmid, stepId, false);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            // If the NFS row lookup itself failed, nfsServerRow is null here, and the proxy id
            // is shown instead of its name.
            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreIdentifier, "Connect to NFS proxy " + (nfsServerRow == null ? nfsServerIdentifier : nfsServerRow.get("NFS_SERVER_NAME")), 0L, 0, "Please check the network connectivity between RMP server and NFS proxy", vmid, stepId, false);
            return false;
        }
    }

    /**
     * Checks whether a running instant recovery is still healthy. It returns status 1 when the
     * record exists, the published VM is not deleted, the proxy exists and is not deleted, and
     * every stored client process is running. Otherwise it returns status 0 with an errorMsg for
     * the first failed check. The destination server's details are refreshed before the published
     * VM is read.
     */
    public static JSONObject getInstantRecoverySessionStatus(Long restoreIdentifier) {
        LogWriter.virtual.info("getInstantRecoverySessionStatus : " + restoreIdentifier);
        JSONObject status = new JSONObject();
        Hashtable nfsRepositoryDetails = new Hashtable();
        Hashtable instantRecoveredVirtualMachineDetails = InstantRecoveryUtil.getInstantRecoveredVirtualMachineDetails(restoreIdentifier);
        try {
            if (instantRecoveredVirtualMachineDetails.isEmpty()) {
                status.put("status", 0);
                status.put("errorMsg", "Instant recovery details could not be found");
                LogWriter.virtual.info("getInstantRecoverySessionStatus : Instant recovery details could not be found");
                return status;
            }
            VMConfigurationServer.refreshServerDetails(new JSONArray().put(VMRestoreServer.getServerId(((Long)instantRecoveredVirtualMachineDetails.get("DESTINATION_HOST_ID")).longValue())));
            Hashtable publishedVirtualMachineDetails = RevertUtil.getVMDetails((Long)instantRecoveredVirtualMachineDetails.get("PUBLISHED_VM_ID"));
            if ((Boolean)publishedVirtualMachineDetails.get("IS_DELETED")) {
                status.put("status", 0);
                status.put("errorMsg", "Virtual Machine might have been moved or deleted");
                LogWriter.virtual.info("getInstantRecoverySessionStatus : Virtual Machine might have been moved or deleted ");
                return status;
            }
            JSONObject restoreOptions = VMRestoreServer.getOptions("RMPVMRestore", "RESTORE_IDENTIFIER", restoreIdentifier);
            Long nfsServerIdentifier = restoreOptions.getLong("NFS_IDENTIFIER");
            Row nfsServerRow = InstantRecoveryUtil.getNfsServerRow(nfsServerIdentifier);
            if (nfsServerRow == null) {
                status.put("status", 0);
                status.put("errorMsg", "NFS proxy has been removed");
                LogWriter.virtual.info("getInstantRecoverySessionStatus : NFS proxy has been removed");
                return status;
            }
            // IS_DELETED is read through its text, so only a value whose text is "true", in any
            // case, counts as removed.
            if (Boolean.valueOf(nfsServerRow.get("IS_DELETED").toString())) {
                status.put("status", 0);
                status.put("errorMsg", "NFS proxy has been removed");
                LogWriter.virtual.info("getInstantRecoverySessionStatus : NFS proxy has been removed");
                return status;
            }
            try {
                JSONArray clientProcessIds = (JSONArray)instantRecoveredVirtualMachineDetails.get("CLIENT_PROCESS_IDS");
                String repoIPAddress = nfsServerRow.get("NFS_SERVER_NAME").toString();
                // The stored user name is split at the backslash into domain and user. Together
                // with the server name and password it fills the REPOSITORY_IP, REPOSITORY_DOMAIN,
                // REPOSITORY_USER and PASSWORD keys that RMPMountManagerRemote reads.
                String[] userName = nfsServerRow.get("NFS_USER_NAME").toString().split("\\\\");
                String domain;
                String user;
                if (userName.length > 1) {
                    domain = userName[0];
                    user = userName[1];
                } else {
                    domain = "";
                    user = userName[0];
                }
                nfsRepositoryDetails.put("REPOSITORY_IP", repoIPAddress);
                nfsRepositoryDetails.put("REPOSITORY_DOMAIN", domain);
                nfsRepositoryDetails.put("REPOSITORY_USER", user);
                nfsRepositoryDetails.put("PASSWORD", nfsServerRow.get("NFS_PASSWORD").toString());
                // A result of 0 from isProcessRunning means the client is gone. Any failure inside
                // this block, a lookup error included, is reported the same way as a stopped
                // client. An empty id list passes the check.
                for (int i = 0; i < clientProcessIds.length(); ++i) {
                    if (RMPMountManagerRemote.isProcessRunning(nfsRepositoryDetails, clientProcessIds.getInt(i)) != 0) continue;
                    LogWriter.virtual.info("getInstantRecoverySessionStatus : Instant Recovery client process with id " + clientProcessIds.getInt(i) + " is not running in the NFS proxy");
                    throw new Exception("Instant Recovery client is not running in the NFS proxy");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                status.put("status", 0);
                status.put("errorMsg", "Instant Recovery client is not running in the NFS proxy");
                LogWriter.virtual.info("getInstantRecoverySessionStatus : Instant Recovery client is not running in the NFS proxy");
                return status;
            }
            status.put("status", 1);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

}
