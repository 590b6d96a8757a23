package com.calvodex.rmp.virtual.restore;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class VMRestoreServer {

    /**
     * lists the vmdk files present in the backup folder
     * @param backupDetails contains the backup folder details
     * @return List of vmdk files in the backup folder
     */
    public static List<File> listAllVMDKFiles(JSONObject backupDetails){
        List<File> names = new ArrayList<File>();
        try{
            String loc = backupDetails.get("REPOSITORY_PATH").toString();
            String name = backupDetails.get("REPOSITORY_USERNAME").toString();
            String pwd = backupDetails.get("REPOSITORY_PASSWORD").toString();
            String buFolder = backupDetails.get("BACKUP_FOLDER").toString();
            if(backupDetails.getBoolean("IS_LOCAL")){
                LogWriter.virtual.info("inside local of listallvmdkfiles");
                String[] extension = { "vmdk","vmdk_secure" };
                File file = new File(buFolder);
                // Lists only the top level of the backup folder, not subfolders, and only files
                // ending in vmdk or vmdk_secure.
                names = (List) FileUtils.listFiles(file, extension, false);
            } else{
                // A remote repository must pass the credential check before its folder is listed.
                // On failure the empty list is returned.
                Properties props = RMPNativeManager.checkCredentials(loc,name,pwd,"connect");
                LogWriter.virtual.info("checkCredentials in mountBackup: "+props);
                if(props.get("Success") != null) {
                        String[] extension = { "vmdk","vmdk_secure" };
                        File file = new File(buFolder);
                        names = (List) FileUtils.listFiles(file, extension, false);
                } else{
                    LogWriter.virtual.info("Failed could not access location");
                }
            }
        } catch(Exception ex){
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
        }
        // Empty when the folder holds no matching files, the remote check fails, or any exception
        // occurs.
        return names;
    }
    
    /**
     * creates a vmware disk descriptor for the given information
     * @param metaPath full path of the meta file where it's information is to be converted
     * @param descriptorPath full path of the vmware disk descriptor file to be created
     * @param capacityInMB information of the capacity of the sparse.vmdk file
     * @param sparseFileName name of the sparse.vmdk filr that is referenced
     * @param isMetaFilePresent true if the meta file is present
     * @return false only if the descriptor file could not be opened or closed
     */
    public static boolean metaToDescriptor(String metaPath, String descriptorPath, Long capacityInMB,
            String sparseFileName, boolean isMetaFilePresent){
        try{
            File fout = new File(descriptorPath);
            FileOutputStream fos = new FileOutputStream(fout);
            try{
                BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(fos));
                bufWriter.write("# Disk DescriptorFile");
                bufWriter.newLine();
                bufWriter.write("version=3");
                bufWriter.newLine();
                bufWriter.write("encoding=\"UTF-8\"");
                bufWriter.newLine();
                bufWriter.write("CID=00000001");
                bufWriter.newLine();
                bufWriter.write("parentCID=ffffffff");
                bufWriter.newLine();
                bufWriter.write("isNativeSnapshot=\"no\"");
                bufWriter.newLine();
                bufWriter.write("createType=\"vmfs\"");
                bufWriter.newLine();
                bufWriter.newLine();
                bufWriter.write("# Extent description");
                bufWriter.newLine();
                // Extent size written as twice the given capacity. For example, capacityInMB 1024
                // with sparse file "disk-sparse.vmdk" gives the line RW 2048 VMFS
                // "disk-sparse.vmdk".
                bufWriter.write("RW "+ (capacityInMB*2) + " VMFS "+"\""+ sparseFileName +"\"");
                bufWriter.newLine();
                bufWriter.newLine();
                
                // The disk database section is added only when a meta file exists. Otherwise the
                // descriptor ends after the extent line.
                if(isMetaFilePresent){
                    // Metafile configuration - starts here
                    BufferedReader bufReader = new BufferedReader(new FileReader(metaPath));
                    bufWriter.write("# The Disk Data Base ");
                    bufWriter.newLine();
                    bufWriter.write("#DDB");
                    bufWriter.newLine();
                    String line;
                    while((line = bufReader.readLine()) != null){                    
                        // Each meta line must have the form key = value, split on " = " with the
                        // spaces. "adapterType = lsilogic" becomes ddb.adapterType = "lsilogic". A
                        // line without that separator throws here, and the descriptor is left cut
                        // short after the lines already written.
                        String[] ddbDetails = line.split(" = ");
                        bufWriter.write("ddb." + ddbDetails[0] + " = " + "\"" + ddbDetails[1] + "\"");
                        bufWriter.newLine();
                    }
                }
                bufWriter.close();
            } catch(Exception ex){
                LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(ex));
                return true;
            } finally{
                // The stream is closed here even when writing failed. A failure to close is caught
                // by the outer handler and returns false.
                fos.close();
            }
            return true;
        } catch(Exception ex){
            LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(ex));
            return false;
        }
    }
    
    public static JSONObject getBackupDetails(Long backupIdentifier, Long vmId){
        // Stays empty when no backup row matches or an exception occurs. Callers then find no
        // BACKUP_FOLDER key.
        JSONObject backupFolder = new JSONObject();
        try{
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPVirtualBackupOperation"));
            // Comparator 0 selects rows whose BACKUP_IDENTIFIER equals the given value. Only the
            // first matching row is used.
            Criteria idCriteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier,0);
            query.setCriteria(idCriteria);
            query.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "*"));
            DataObject dobj = CommonUtil.getPersistence().get(query);
            if(!dobj.isEmpty()){
                Row row =  dobj.getFirstRow("RMPVirtualBackupOperation");
                backupFolder = VMRepositoryServer.getBackupRepository((Long.parseLong(row.get("REPOSITORY_ID").toString()))).getJSONObject("selectedValue");
                // Folder is the repository path, then backup identifier, then VM id, with a
                // trailing separator. For example, repository \\srv\bk, backup 12 and VM 7 give
                // \\srv\bk\12\7\ on Windows.
                String backupFolderString = backupFolder.get("REPOSITORY_PATH").toString()+File.separator+backupIdentifier+File.separator+vmId+File.separator;
                LogWriter.virtual.info("BACKUP_FOLDER : "+backupFolderString);
                backupFolder.put("BACKUP_FOLDER",backupFolderString );
            }
        } catch(Exception ex){
            LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(ex));
        }
        return backupFolder;
    }
    
    /**
     * Loads the VM, powers it on, and reports whether VMware Tools are installed. Both flags are
     * false unless each step succeeds.
     */
    public static JSONObject checkVMwareTools(Long vmId){
        JSONObject result = new JSONObject();
        boolean isPowerOn = false;
        boolean isVMwareToolsInstalled = false;
        try{
            VMOperations vmOp = null;
            URL hostURL = null;
            Hashtable serverDetails = VirtualMachineUtil.getServerDetails(getHostIdofVmId(vmId));            
            hostURL = new URL("https://"+serverDetails.get("SERVER_NAME")+":"+serverDetails.get("PORT")+"/sdk");
            vmOp = new VMOperations(hostURL, serverDetails.get("USER_NAME").toString(), serverDetails.get("PASSWORD").toString());
            if(vmOp != null) {
                Criteria cri = new Criteria(Column.getColumn("RMPVMDetails","VM_ID"),vmId,0);
                DataObject dob = CommonUtil.getPersistenceLite().get("RMPVMDetails", cri);
                String uuid = null;
                String vmName = null;
                if(!dob.isEmpty()){
                    uuid = dob.getFirstRow("RMPVMDetails").get("INSTANCE_UUID").toString();
                    vmName = dob.getFirstRow("RMPVMDetails").get("VM_NAME").toString();
                }
                // Loads the VM with the flag true first, then with false. The caller counts as
                // failed only if both calls fail.
                if(!vmOp.loadVMObject(vmName,uuid, true)){
                    if(!vmOp.loadVMObject(vmName,uuid, false)){
                        LogWriter.virtual.severe("unable to loadvmobject during checkVMwareTools");
                    } else{
                        // isPowerOn is still false when passed here. The result of the call
                        // decides whether VMware Tools are checked.
                        isPowerOn = vmOp.powerOnVM(isPowerOn);
                        if(isPowerOn){
                            isVMwareToolsInstalled =  vmOp.isVMwareToolsInstalled();
                        } else{
                            LogWriter.virtual.severe("unable to power on during checkVMwareTools 1");
                        }
                    }
                } else{
                    isPowerOn = vmOp.powerOnVM(isPowerOn);
                    if(isPowerOn){
                        isVMwareToolsInstalled =  vmOp.isVMwareToolsInstalled();
                    } else{
                        LogWriter.virtual.severe("unable to power on during checkVMwareTools 2");
                    }
                }
            } else{
                LogWriter.virtual.severe("vmOp null in checkVMwareTools");
            }
            // Both flags stay false when loading or power-on fails. They are missing only if an
            // exception was thrown.
            result.put("isPowerOn", isPowerOn);
            result.put("isVMwareToolsInstalled", isVMwareToolsInstalled);
        } catch(Exception ex){
            LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(ex));
        }
        return result;
    }
    
    /**
     * restores file/folder to guestOs
     */
    public static boolean restoreFileToVM(Long restoreId, Long vmId, String guestUserName, String guestPassword,boolean isWindows, JSONArray listOfFiles, boolean isOverwrite){
        boolean isSuccess = true;
        try{
            VMOperations vmOp = null;
            URL hostURL = null;
            Hashtable serverDetails = VirtualMachineUtil.getServerDetails(getHostIdofVmId(vmId));        
            // Steps open with status -1 and parent 0. The returned id is passed as the parent when
            // the step is closed with 1 for success or 0 for failure.
            long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
                    "Connecting to server " + serverDetails.get("SERVER_NAME"), 0L, -1,
                    "Trying to connect", vmId, 0L, false);
            hostURL = new URL("https://"+serverDetails.get("SERVER_NAME")+":"+serverDetails.get("PORT")+"/sdk");
            vmOp = new VMOperations(hostURL, serverDetails.get("USER_NAME").toString(), serverDetails.get("PASSWORD").toString());
            if(vmOp != null) {
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
                        "Connected to server " + serverDetails.get("SERVER_NAME"), 0L, 1,
                        "Server connection established.", vmId, stepId, false);
                Criteria cri = new Criteria(Column.getColumn("RMPVMDetails","VM_ID"),vmId,0);
                DataObject dob = CommonUtil.getPersistenceLite().get("RMPVMDetails", cri);
                String uuid = null;
                String vmName = null;
                if(!dob.isEmpty()){
                    uuid = dob.getFirstRow("RMPVMDetails").get("INSTANCE_UUID").toString();
                    vmName = dob.getFirstRow("RMPVMDetails").get("VM_NAME").toString();
                }
                // Same two-step load as in checkVMwareTools. If both fail, the restore ends before
                // any file is copied, and no unmount is attempted.
                if(!vmOp.loadVMObject(vmName,uuid, true)){
                    if(!vmOp.loadVMObject(vmName,uuid, false)){
                        LogWriter.virtual.severe("unable to loadvmobject during restoreFileToVM");
                        isSuccess = false;
                        return isSuccess;
                    }
                }
                LogWriter.virtual.info("isOverwrite : " + isOverwrite);
                for(int i = 0; i < listOfFiles.length(); i++){
                    JSONObject fileDetails = listOfFiles.getJSONObject(i);
                    fileDetails.get("folderPath");
                    String localFilePath =fileDetails.get("folderPath").toString() ;
                    String guestFilePath =fileDetails.get("folderUncPath").toString() ;
                    LogWriter.virtual.severe("localFilePath : " + localFilePath);
                    LogWriter.virtual.severe("guestFilePath : " + guestFilePath);
                    File src = new File(localFilePath); //source file
                    File dest  = new File(guestFilePath); // destination path in vm
                    // Each file or folder gets its own step, so one failure is recorded against
                    // that path before the whole restore aborts.
                    Long instep = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restoring " + guestFilePath, 0L, -1, "Trying to restore "+ guestFilePath, vmId, 0L, false);
                    try {
                        // A missing source is only logged. The step is then still recorded as
                        // successfully restored.
                        if(!src.exists()){
                            LogWriter.virtual.info("Directory does not exist.");
                        } else{
                            copyFilesToVMPath(vmOp,src,dest, isOverwrite, guestUserName, guestPassword, isWindows);
                        }
                    } catch(Exception e) {
                        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                        if(!src.exists()){
                            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restoring " + guestFilePath, 0L, 0, "File/Folder source could not be found", vmId, instep, false);
                        } else {
                            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restoring " + guestFilePath, 0L, 0, "File/Folder copy was unsuccessful", vmId, instep, false);
                        }
                        // Rethrowing stops the remaining files. The outer catch then marks the
                        // restore failed and still tries the unmount.
                        throw e;
                    }
                    
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, guestFilePath + " was successfully restored", 0L, 1, "File/Folder was successfully restored", vmId, instep, false);
                }
                
                Date startDate = new Date();
                long stepId4 = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
                      "Unmounting Virtual Disk(s)", 0L, -1,
                      "Trying to unmount",vmId,0L,false);
                    boolean unmountStatus = false;
                    // Up to 5 unmount attempts, stopping at the first success. The step is
                    // recorded as failed only if all 5 fail.
                    for(int i=0;i<5;i++){
                        unmountStatus = unmountBackup().getBoolean("success");
                        LogWriter.virtual.info("UnmountStatus - " + i +" : " + unmountStatus);
                        if(unmountStatus)
                            break;
                    }
                    
                    if(unmountStatus)
                        VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
                          "Virtual Disk(s) unmounted successfully",
                          new Date().getTime()-startDate.getTime(), 
                          1,"Unmount successful",vmId,stepId4,false);
                    else
                        VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
                          "Virtual Disk(s) unmount failed",
                          new Date().getTime()-startDate.getTime(),
                          0,"Unmount failed",vmId,stepId4,false);
            } else{ 
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
                            "Connecting to server " + serverDetails.get("SERVER_NAME") + "failed", 0L, 0,
                            "Server refused connection.", vmId, stepId, false);
                    LogWriter.virtual.severe("vmOp null in restoreFileToVM");
                    isSuccess = false;
                    return isSuccess;
            }
        } catch(Exception ex){
            isSuccess = false;
            LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(ex));
            try{
                Date startDate = new Date();
                long stepId4 = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
                        "Unmounting Virtual Disk(s)", 0L, -1,
                        "Trying to unmount",vmId,0L,false);
                    boolean unmountStatus = false;
                    // Same 5-attempt unmount as on the normal path, so the backup is released
                    // after a failure too.
                    for(int i=0;i<5;i++){
                        unmountStatus = unmountBackup().getBoolean("success");
                        LogWriter.virtual.info("UnmountStatus - " + i +" : " + unmountStatus);
                        if(unmountStatus){
                            break;
                        }
                    }
                    
                    if(unmountStatus){
                        VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
                          "Virtual Disk(s) unmounted successfully",
                          new Date().getTime()-startDate.getTime(), 
                          1,"Unmount successful",vmId,stepId4,false);
                          // Returns false here whether or not the unmount succeeded, since
                          // isSuccess was already cleared above.
                          return isSuccess;
                    } else{
                        VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
                          "Virtual Disk(s) unmount failed",
                          new Date().getTime()-startDate.getTime(),
                          0,"Unmount failed",vmId,stepId4,false);
                          return isSuccess;
                    }
            }catch(Exception e){
                LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(e));
            }
        }
        return isSuccess;
    }
    
    /**
     * Copies src into the guest at dest, recursing into folders. It returns true or throws, and a
     * failure anywhere stops the copy at that point.
     */
    public static boolean copyFilesToVMPath(VMOperations vmOp, File src, File dest,
            boolean isOverwrite, String guestUserName, String guestPassword, boolean isWindows) throws Exception{
        boolean isSuccess = false;
        try{
        // Folders are created in the guest first and then filled recursively. Files go through a
        // single guest file copy.
        if(src.isDirectory()){
                // Listed before the guest folder is created. A null list, from an unreadable
                // directory, fails once the loop below runs.
                String files[] = src.list();
                LogWriter.virtual.info("Folder : " + dest.getAbsolutePath());
                String guestFolderPath = dest.getAbsolutePath();
                int count = 1;
                String guestFolderPathTemp = guestFolderPath;
                // retries until the folder is created; an existing folder gets a numbered name unless overwriting
                while(true){
                    LogWriter.virtual.severe("guestFolderPath : " +guestFolderPath);
                    try{
                        isSuccess = vmOp.guestFolderRestore(guestUserName, guestPassword, guestFolderPath, isOverwrite);
                        if(isSuccess){
                            break;
                        }
                    } catch(Exception ex){
                        // Only an "Already exists" error without overwrite leads to a retry, under
                        // the next numbered name, always built from the first path. "Docs" becomes
                        // "Docs(1)", then "Docs(2)". Any other error, or a false result, ends the
                        // loop.
                        if(ex.getMessage().contains("Already exists") && !isOverwrite){
                            guestFolderPath = guestFolderPathTemp + "(" + count++ + ")";
                        } else{
                            LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(ex));
                            break;
                        }
                    }
                }
                if(isSuccess){
                    LogWriter.virtual.info("isSuccessFolder = " + isSuccess);
                    for (String file : files) {
                    File srcFile = new File(src, file);
                    // Children go under the folder name that was actually created, so a folder
                    // renamed to "Docs(1)" still receives its own contents.
                    File destFile = new File(new File(guestFolderPath), file);
                    copyFilesToVMPath(vmOp,srcFile,destFile,isOverwrite, guestUserName, guestPassword, isWindows);
                    }
                } else{
                    // A folder that could not be created aborts the whole copy, so no children are
                    // attempted.
                    throw new Exception("Folder restoration failed");
                }
        } else {
                //if file, then copy it
                isSuccess = vmOp.guestFileRestore(guestUserName, guestPassword, isWindows, src.getAbsolutePath(), dest.getAbsolutePath(), isOverwrite);
                if(isSuccess){
                    LogWriter.virtual.info("File copied from " + src + " to " + dest);
                } else{
                    // A false result is turned into an exception, so the caller sees failure the
                    // same way in both cases.
                    throw new Exception("File restoration failed");
                }
        }
        } catch(Exception ex){
            LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(ex));
            throw ex;
        } 
        return isSuccess;
    }
    
    /**
     * @param vmIpAddress IP address of the virtual machine whose credentials to be checked
     * @param guestUserName username of the vm
     * @param guestPassword password of the vm
     * @param vmId id of the vm to be restored
     * @return result with isConnected, error and success
     */
    public static JSONObject checkGuestCredentials(String vmIpAddress, String guestUserName, String guestPassword, Long vmId){
        JSONObject result = new JSONObject();
        try{
            String errorMessage = "";
            if(vmId != null){
                VMOperations vmOp = null;
                URL hostURL = null;
                Hashtable serverDetails = VirtualMachineUtil.getServerDetails(getHostIdofVmId(vmId));            
                hostURL = new URL("https://"+serverDetails.get("SERVER_NAME")+":"+serverDetails.get("PORT")+"/sdk");
                vmOp = new VMOperations(hostURL, serverDetails.get("USER_NAME").toString(), serverDetails.get("PASSWORD").toString());
                if(vmOp != null) {
                    Criteria cri = new Criteria(Column.getColumn("RMPVMDetails","VM_ID"),vmId,0);
                    DataObject dob = CommonUtil.getPersistenceLite().get("RMPVMDetails", cri);
                    String uuid = null;
                    String vmName = null;
                    if(!dob.isEmpty()){
                        uuid = dob.getFirstRow("RMPVMDetails").get("INSTANCE_UUID").toString();
                        vmName = dob.getFirstRow("RMPVMDetails").get("VM_NAME").toString();
                    }
                    if(!vmOp.loadVMObject(vmName,uuid, true)){
                        if(!vmOp.loadVMObject(vmName,uuid, false)){
                            LogWriter.virtual.severe("Unable to load Virtual Machine");
                            errorMessage = "Unable to load Virtual Machine";
                            result.put("isConnected", false);
                            result.put("error", errorMessage);
                        }
                    }
                } else{
                    LogWriter.virtual.severe("Unknown Error: vmOp null");
                    errorMessage = "Unknown Error";
                    result.put("isConnected", false);
                    result.put("error", errorMessage);
                }
                // Runs even after a failed VM load. When the guest check passes, it replaces the
                // isConnected false and leaves the earlier error text in place.
                if(vmOp.checkGuestCredentials(guestUserName, guestPassword)){
                    result.put("isConnected", true);
                } else{
                    errorMessage = "Incorrect Guest Credentials";
                    result.put("isConnected", false);
                    result.put("error", errorMessage);
                }
                
            } else{
                vmIpAddress = "\\\\"+vmIpAddress;
                JSONObject connectStatus = VMRepositoryServer.validateBackupRepositoryWithSize(vmIpAddress + "\\c$", guestUserName, guestPassword, false, false);
                // Any retVal other than "Success", in any letter case, is passed back as the error
                // text.
                if(connectStatus.get("retVal").toString().equalsIgnoreCase("Success")){
                    result.put("isConnected", true);
                } else{
                    errorMessage = connectStatus.getString("retVal");
                    result.put("isConnected", false);
                    result.put("error", errorMessage);
                }
            }
            // success means the checks ran without an exception. Whether the credentials work is
            // reported only by isConnected.
            result.put("success", true);
        } catch(Exception ex){
            LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(ex));
            try {
                // On exception isConnected may be absent. Callers should check success first.
                result.put("success", false);
            } catch (Exception e) {
                LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(e));
            }
        }
        return result;
    }
}
