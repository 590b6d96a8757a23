package com.calvodex.rmp.virtual.restore;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.bmr.configure.FLRDatabase;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.driver.RMPDriverManager;
import com.calvodex.rmp.jni.RMPMountManager;
import com.calvodex.rmp.server.memory.MemoryConfig;
import com.calvodex.rmp.virtual.beans.MergeUtils;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class VMRestoreServer
{
    static String driveMapStatic = "";

    /**
     * Mounts the disks of the given VM backup for file-level restore. Returns the mounted
     * drives, or an array holding an error object when mounting cannot proceed.
     */
    public static JSONArray mountDrive(Long backupVMId)
    {
        Long offset = 0L;
        JSONArray mountedBackups = new JSONArray();
        try
        {
            // 32-bit builds are refused at the very start, before any driver or file work is done.
            if (MemoryConfig.getBuildProcessorArchitecture(System.getProperty("server.home") + File.separator + "conf").equalsIgnoreCase("32"))
            {
                LogWriter.virtual.severe("File Level Restore is not supported in 32-bit version of the product.");
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("error", "File Level Restore is not supported in 32-bit version of the product.");
                mountedBackups.put(errorMessage);
                return mountedBackups;
            }
            // Only one file-level restore may be active at a time. Any active count above zero is
            // refused before any driver or file is touched.
            int activeFLR = getActiveRestores(5).getInt("active");
            LogWriter.virtual.info("activeFLR : " + activeFLR);
            if (activeFLR > 0)
            {
                LogWriter.virtual.info("Another File Level Restore is in progress.");
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("error", "Unmount already mounted backup.");
                errorMessage.put("alreadyRunning", "Another File Level Restore is in progress. Please try after completion.");
                mountedBackups.put(errorMessage);
                return mountedBackups;
            }
            String serverHome = System.getProperty("server.dir");
            String productBin = serverHome + File.separator + "bin" + File.separator + "driver" + File.separator;
            String sparseFolder = serverHome + File.separator + "temp_VMWARE" + File.separator;
            LogWriter.virtual.info("productBin: " + productBin);
            LogWriter.virtual.info("sparseFolder: " + sparseFolder);
            File dir = new File(sparseFolder);
            File driveListFile = new File(serverHome + File.separator + "bin" + File.separator + "driveList.txt");
            // A driveList.txt that still exists means the drives of an earlier restore are still
            // mounted. If it has any lines, the user is asked to unmount first; if it is empty, it
            // is deleted and the mount goes on.
            if (driveListFile.exists())
            {
                LogWriter.virtual.severe("driveList file already exists hence asking user for unmount before continuing");
                if (driveListFile.exists())
                {
                    try(BufferedReader bufReader=new BufferedReader(new FileReader(driveListFile));)
                    {
                        String line;
                        driveMapStatic = "";
                        boolean isRead = false;
                        while ((line = bufReader.readLine()) != null)
                        {
                            LogWriter.virtual.info("DriveList Line : " + line);
                            // Each line is split on "-". The first part is the drive letter and
                            // the second is the display name, so a line with no "-" throws here
                            // and lands in the "Unable to read driveList file" branch.
                            String[] driveMap = line.split("-");
                            JSONObject mountObj = new JSONObject();
                            mountObj.put("value", driveMap[0] + ":");
                            mountObj.put("displayName", driveMap[1]);
                            // driveMapStatic keeps one entry per drive in the form
                            // "<letter>--<first char of name><?>". It is rebuilt every time
                            // driveList.txt is read, so it only reflects the last read.
                            driveMapStatic+=""+driveMap[0] + "--" + driveMap[1].substring(0,1)+""+"<?>";
                            isRead = true;
                        }
                        LogWriter.virtual.info("DriveMap : " + driveMapStatic);
                        if (isRead)
                        {
                            JSONObject errorMessage = new JSONObject();
                            errorMessage.put("error", "Unmount already mounted backup.");
                            errorMessage.put("notProceed", true);
                            mountedBackups.put(errorMessage);
                            return mountedBackups;
                        }
                        else
                        {
                            boolean deleteDriveListFile = driveListFile.delete();
                            LogWriter.virtual.info("Already present empty driveList file deleteDriveListFile : " + deleteDriveListFile);
                        }
                    }
                    catch(Exception ex)
                    {
                        LogWriter.virtual.info("Exception in reading driveList file : " + ex.getMessage());
                        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                        JSONObject errorMessage = new JSONObject();
                        errorMessage.put("error", "Unable to read driveList file");
                        mountedBackups.put(errorMessage);
                        return mountedBackups;
                    }
                }
            }
            if (!dir.exists())
            {
                boolean created = dir.mkdir();
                LogWriter.virtual.info("created: " + created);
            }
            int driverStatus = RMPMountManager.checkDriverStatus();
            // A nonzero status causes one try to copy the driver files into the install folder,
            // and then one recheck. The mount only proceeds if the recheck returns 0.
            if (driverStatus != 0)
            {
                FLRDatabase.copyFilesToInstallationFolder();
                driverStatus = RMPMountManager.checkDriverStatus();
                if (driverStatus != 0)
                {
                    LogWriter.virtual.severe("checkDriverStatus returned " + driverStatus);
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("error", "Driver not installed. Please restart the product in administrator mode to install the Driver.");
                    mountedBackups.put(errorMessage);
                    return mountedBackups;
                }
            }
            int vddkDriverStatus = RMPMountManager.checkVDDKDriverStatus();
            if (vddkDriverStatus != 0)
            {
                FLRDatabase.copyFilesToInstallationFolder();
                vddkDriverStatus = RMPMountManager.checkVDDKDriverStatus();
                if (vddkDriverStatus != 0)
                {
                    LogWriter.virtual.severe("checkVDDKDriverStatus returned " + vddkDriverStatus);
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("error", "Unable to start Vstor2 MntApi 2.0 Driver (shared).  Please restart the product in administrator mode to start the Driver.");
                    mountedBackups.put(errorMessage);
                    return mountedBackups;
                }
            }
            int startVddkDriver = RMPMountManager.startVDDKDriver();
            // Return value 0 and return value 4 both count as a running driver. Any other value
            // stops the mount, and 2 and 3 each get their own error text for the STOPPED and
            // STOP_PENDING states.
            if ((startVddkDriver != 0) && (startVddkDriver != 4))
            {
                LogWriter.virtual.severe("VDDK driver start failed : " + startVddkDriver);
                JSONObject errorMessage = new JSONObject();
                if (startVddkDriver == 2)
                {
                    errorMessage.put("error", "Unable to start Vstor2 MntApi 2.0 Driver (shared). The specified driver is in STOPPED state. To resolve this issue, run the vstor2uninstall.bat and vstor2install.bat under Product_Installation_Directory\\RecoveryManagerPlus\\bin\\driver\\VMWARE\\ using Administrator Command Prompt and initiate file-level restoration again.");
                }
                else if (startVddkDriver == 3)
                {
                    errorMessage.put("error", "Unable to start Vstor2 MntApi 2.0 Driver (shared). The specified driver is in STOP_PENDING state. To resolve this issue, restart the machine in which RecoveryManager Plus is installed and initiate file-level restoration again.");
                }
                else
                {
                    errorMessage.put("error", "Unable to start Vstor2 MntApi 2.0 Driver (shared).  Please restart the product in administrator mode to start the Driver.");
                }
                mountedBackups.put(errorMessage);
                return mountedBackups;
            }
            LogWriter.virtual.severe("VDDK driver running : " + startVddkDriver);
            int driveLetterNo = RMPMountManager.chooseDriveLetter();
            LogWriter.virtual.info("driveLetterNo: " + driveLetterNo);
            String driveLetter = "";
            if ((driveLetterNo > 0) && (driveLetterNo < 27))
            {
                // Drive numbers 1 to 26 map to the letters A to Z by adding 64, so 1 gives 'A'
                // (65) and 3 gives 'C' (67); anything outside that range takes the "Failed to get
                // driveLetter" branch.
                driveLetter = String.valueOf((char) (driveLetterNo + 64));
                LogWriter.virtual.info("driveLetter: " + driveLetter);
                // The first three characters of the server directory are passed, for example "C:\"
                // taken from "C:\Product".
                boolean startStatus = RMPDriverManager.getDriverManager().startAttachDriver("VMWARE", serverHome.substring(0, 3));
                LogWriter.virtual.info("RMPDriver startStatus: " + startStatus);
                if (!startStatus)
                {
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("error", "Unable to start RMPDriver. Please restart the product in administrator mode to start the Driver.");
                    mountedBackups.put(errorMessage);
                    return mountedBackups;
                }
                Map<String, Long> sizeMap = new HashMap();
                Map<String, Long> diskIdMap = new HashMap();
                SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
                Criteria idCriteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), backupVMId, 0);
                query.setCriteria(idCriteria);
                query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "*"));
                DataObject dobj = CommonUtil.getPersistence().get(query);
                Long backupIdentifier = Long.valueOf(0L);
                Long vmId = Long.valueOf(0L);
                Long fullbackupVmIdentifier = Long.valueOf(0L);
                Long liveDiskID = Long.valueOf(0L);
                boolean isIncremental = false;
                String userModeFull = "";
                JSONObject fullbackupPath = new JSONObject();
                JSONObject mergeFileDiskID = new JSONObject();
                JSONObject usermodeString = new JSONObject();
                JSONObject fullbackupType = new JSONObject();
                if (!dobj.isEmpty())
                {
                    Row row = dobj.getFirstRow("RMPVMBackedupDetails");
                    // Only a plain full backup, one that is not a star backup, is read from its
                    // own file. Any other backup type goes through the merge of the backup chain.
                    if ((row.get("BACKUP_TYPE").toString().equalsIgnoreCase("FullBackup")) && (!Boolean.parseBoolean(row.get("IS_STAR_BACKUP").toString())))
                    {
                        fullbackupVmIdentifier = Long.valueOf(Long.parseLong(row.get("BACKUP_VM_IDENTIFIER").toString()));
                        Hashtable backupDetailsHashtable = RevertUtil.getBackedUpDetails(fullbackupVmIdentifier);
                        Hashtable storeDetails = new Hashtable(RevertUtil.getRepositoryDetails(Long.valueOf(Long.parseLong(backupDetailsHashtable.get("REPOSITORY_ID").toString()))));
                        // The driver has already been started at this point, so it is stopped
                        // again before the repository error is returned.
                        if ((!((Boolean) storeDetails.get("IS_ENABLED")).booleanValue()) || (((Boolean) storeDetails.get("IS_DELETED")).booleanValue()))
                        {
                            boolean stopStatus = RMPDriverManager.getDriverManager().stopDriver("VMWARE");
                            LogWriter.virtual.info("RMPDriver stopStatus: " + stopStatus);
                            JSONObject errorMessage = new JSONObject();
                            errorMessage.put("error", "Repository is either Disabled or Deleted");
                            mountedBackups.put(errorMessage);
                            return mountedBackups;
                        }
                        // The full-backup string has the same field layout as one incremental
                        // record: index "0", "0", encryption flag, secret key, then the path. The
                        // disk file path and "<**>" are added per disk when the user-mode process
                        // is started.
                        userModeFull = "0"+"<??>"+"0"+"<??>"+row.get("IS_ENCRYPTED").toString()+"<??>"+row.get("SECRETKEY").toString()+"<??>";

                    }
                    else
                    {
                        isIncremental = true;
                        ArrayList backedupDetailsList = RevertUtil.getBackedUpDetailsList(backupVMId);
                        JSONObject liveDiskDetail = new JSONObject();
                        ArrayList<Hashtable> latestIncrementalDetails = new ArrayList();
                        // The first entry of the chain supplies the repository and the live disk
                        // list. An empty chain throws here and is reported as an unknown error.
                        Hashtable backupDetailsHashtable = (Hashtable) backedupDetailsList.get(0);
                        Hashtable storeDetails = new Hashtable(RevertUtil.getRepositoryDetails(Long.valueOf(Long.parseLong(backupDetailsHashtable.get("REPOSITORY_ID").toString()))));
                        if ((!((Boolean) storeDetails.get("IS_ENABLED")).booleanValue()) || (((Boolean) storeDetails.get("IS_DELETED")).booleanValue()))
                        {
                            boolean stopStatus = RMPDriverManager.getDriverManager().stopDriver("VMWARE");
                            LogWriter.virtual.info("RMPDriver stopStatus: " + stopStatus);
                            JSONObject errorMessage = new JSONObject();
                            errorMessage.put("error", "Repository is either Disabled or Deleted");
                            mountedBackups.put(errorMessage);
                            return mountedBackups;
                        }
                        JSONArray liveDiskDetailList = new JSONArray(backupDetailsHashtable.get("DISK_DETAILS").toString());
                        for (int diskCount = 0; diskCount < liveDiskDetailList.length(); diskCount++)
                        {
                            liveDiskDetail = liveDiskDetailList.getJSONObject(diskCount);
                            LogWriter.virtual.info("liveDiskDetail - " + diskCount + " : " + liveDiskDetail);
                            Long diskId = Long.valueOf(liveDiskDetail.getLong("DISK_ID"));
                            File mergefile = new File(sparseFolder + "MergedDetails_" + diskId + ".txt");
                            Hashtable retValue = MergeUtils.backupMergeControlCenter(backedupDetailsList, liveDiskDetail, latestIncrementalDetails);
                            String incDetails = "isVMwareInc<??>";
                            String userModeString = "";
                            LogWriter.virtual.severe("The stats to be sent to native : " + ((ArrayList) retValue.get("MERGED_ARRAYLIST")).size());
                            incDetails = incDetails + ((ArrayList) retValue.get("MERGED_ARRAYLIST")).size() + "<??>";
                            userModeString = userModeString + ((ArrayList) retValue.get("MERGED_ARRAYLIST")).size() + "<??>";
                            if (!mergefile.exists())
                            {
                                mergefile.createNewFile();
                            }
                            FileOutputStream sfos = null;
                            try
                            {
                                sfos = new FileOutputStream(mergefile);
                                ArrayList temporary = new ArrayList();
                                JSONArray filesList = new JSONArray(retValue.get("FILELIST").toString());
                                // The file list is walked from the last entry to the first, so the
                                // strings sent to the user-mode process list the files in reverse
                                // of the order MergeUtils returned them; entries with an empty
                                // FILEPATH are left out of both strings.
                                for (int m = filesList.length() - 1; m >= 0; m--)
                                {
                                    if (!filesList.getJSONObject(m).getString("FILEPATH").equalsIgnoreCase(""))
                                    {
                                        // The entry with FILEINDEX 0 is taken as the full backup
                                        // file for this disk; its name later replaces the
                                        // incremental disk name when the sparse, descriptor and
                                        // temp file names are built.
                                        if (filesList.getJSONObject(m).getInt("FILEINDEX") == 0)
                                        {
                                            String fullBackupPath = filesList.getJSONObject(m).getString("FILEPATH");
                                            fullbackupPath.put(diskId.toString(), fullBackupPath);
                                        }
                                        incDetails = incDetails + filesList.getJSONObject(m).getString("FILEPATH") + "<??>";
                                        // Each file adds five fields ending in "<**>": index,
                                        // encryption flag, secret key, path, then the record end.
                                        // It follows the merged-range count written before the
                                        // loop, so the string starts with that count.
                                        userModeString = userModeString + filesList.getJSONObject(m).getInt("FILEINDEX") + "<??>" + filesList.getJSONObject(m).get("IS_ENCRYPTED").toString() + "<??>" + filesList.getJSONObject(m).get("SECRETKEY").toString() + "<??>" + filesList.getJSONObject(m).getString("FILEPATH") + "<??><**>";
                                    }
                                }
                                usermodeString.put(diskId.toString(),userModeString);

                                for (int i = 0; i < ((ArrayList) retValue.get("MERGED_ARRAYLIST")).size(); i++)
                                {
                                    Hashtable temphashTable = new Hashtable((Hashtable) ((ArrayList) retValue.get("MERGED_ARRAYLIST")).get(i));
                                    temporary.add(temphashTable);
                                }
                                String line = "";
                                for (int i = 0; i < temporary.size(); i++)
                                {
                                    Hashtable temphashTable = new Hashtable((Hashtable) temporary.get(i));
                                    // Each merged range becomes one line of "OFFSET LENGTH
                                    // SEEKLENGTH FILEINDEX", separated by single spaces and ending
                                    // in a newline; this file is passed by path to the user-mode
                                    // process.
                                    line = line + temphashTable.get("OFFSET") + " " + temphashTable.get("LENGTH") + " " + temphashTable.get("SEEKLENGTH") + " " + temphashTable.get("FILEINDEX") + "\n";
                                }
                                sfos.write(line.toString().getBytes());
                            }
                            catch (Exception e)
                            {
                                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                            }
                            finally
                            {
                                // If the stream could not be opened, sfos is still null here and
                                // close throws. That exception leaves the method through the outer
                                // catch.
                                sfos.close();
                            }
                            mergeFileDiskID.put(diskId.toString(),mergefile);
                        }
                    }
                    JSONArray diskList = new JSONArray(row.get("CHANGE_INFO").toString());
                    backupIdentifier = Long.valueOf(Long.parseLong(row.get("BACKUP_IDENTIFIER").toString()));
                    vmId = Long.valueOf(Long.parseLong(row.get("VM_ID").toString()));
                    for (int diskNumber = 0; diskNumber < diskList.length(); diskNumber++)
                    {
                        JSONObject diskDetails = (JSONObject) diskList.get(diskNumber);
                        // Slashes in disk file names become underscores, so the keys match the
                        // names of the .vmdk files found in the backup folder.
                        sizeMap.put(diskDetails.get("DISK_FILENAME").toString().replace("/", "_"), Long.valueOf(Long.parseLong(diskDetails.get("CAPACITY").toString())));
                        diskIdMap.put(diskDetails.get("DISK_FILENAME").toString().replace("/", "_"), Long.valueOf(Long.parseLong(diskDetails.get("DISK_ID").toString())));
                    }
                }

                LogWriter.virtual.info("sizeMap : "+sizeMap.toString());
                JSONObject backupDetails = VMRestoreServer.getBackupDetails(backupIdentifier, vmId);
                String buFolder = backupDetails.get("BACKUP_FOLDER").toString();
                List<File> names = listAllVMDKFiles(backupDetails);
                LogWriter.virtual.info("list of files : "+names.toString());
                if (names.size() > 0)
                {
                    if (!names.isEmpty())
                    {
                        int initialNumber=1;
                        for (int loop = 0; loop < names.size(); loop++)
                        {
                            String partitionName = names.get(loop).getName();
                            String partitionNameWithoutExtn = FilenameUtils.removeExtension(partitionName);
                            // Every .vmdk file found must have a matching CHANGE_INFO entry. If
                            // one does not, the lookup on the next line throws and the whole mount
                            // fails.
                            Long capacityInMB = sizeMap.get(partitionNameWithoutExtn + ".vmdk");
                            String diskId = diskIdMap.get(partitionNameWithoutExtn + ".vmdk").toString();
                            if (isIncremental)
                            {
                                // For an incremental backup, the file names come from the full
                                // backup file of the same disk and not from the name that was
                                // listed.
                                partitionNameWithoutExtn = FilenameUtils.removeExtension(new File(fullbackupPath.getString(diskId)).getName());
                            }
                            String vmdkFile = partitionNameWithoutExtn + ".vmdk";
                            String sparseFileVMDK = sparseFolder + vmdkFile;
                            String sparseFileName = partitionNameWithoutExtn + ".rmp_VMWARE";
                            String sparseFile = sparseFolder + sparseFileName;
                            String indexFile = partitionNameWithoutExtn + ".idx";
                            String metaPath = buFolder + partitionName + "_META.txt";
                            String descriptorPath = sparseFolder + vmdkFile;
                            LogWriter.virtual.info("metaPath : "+metaPath);
                            LogWriter.virtual.info("descriptorPath : "+descriptorPath);
                            LogWriter.virtual.info("capacityInMB : "+capacityInMB);
                            LogWriter.virtual.info("sparseFileName : "+sparseFile);
                            File metaFile = new File(metaPath);

                            if (metaFile.exists())
                            {
                                // The last argument tells metaToDescriptor whether the _META.txt
                                // file exists. The descriptor is built in both cases.
                                boolean descriptorCreated = metaToDescriptor(metaPath, descriptorPath, capacityInMB, sparseFileName,true);
                                LogWriter.virtual.info("descriptorCreated : "+descriptorCreated);
                            }
                            else
                            {
                                LogWriter.virtual.info("meta file not found hence unable to write DDB");
                                boolean descriptorCreated = metaToDescriptor(metaPath, descriptorPath, capacityInMB, sparseFileName,false);
                                LogWriter.virtual.info("descriptorCreated : "+descriptorCreated);
                            }

                            // The capacity is multiplied by 1024 before it is passed as the sparse
                            // file size, so a capacity of 40960 gives an offset of 41943040; the
                            // unit expected by createSparseFile follows from this factor.
                            offset = capacityInMB * 1024L;

                            // Any nonzero status stops the mount. Disks already mounted in earlier
                            // turns of this loop stay mounted.
                            int sparse = RMPMountManager.createSparseFile(sparseFile, offset);
                            LogWriter.virtual.info("createSparseFile status: " + sparse);
                            if (sparse != 0)
                            {
                                JSONObject errorMessage = new JSONObject();
                                errorMessage.put("error", "Unable to create Sparse File");
                                mountedBackups.put(errorMessage);
                                return mountedBackups;
                            }
                            LogWriter.virtual.info("sparseFileVMDK:"+buFolder + vmdkFile);
                            LogWriter.virtual.info("indexFile:"+buFolder + indexFile);
                            String tempName = sparseFolder + partitionNameWithoutExtn + ".tmp";
                            File loadTempFile = new File(tempName);
                            if (loadTempFile.exists())
                            {
                                boolean deleteLoadTempFile = loadTempFile.delete();
                                LogWriter.virtual.info("Already present tempFile deleteLoadTempFile : " + deleteLoadTempFile);
                            }
                            int userModeStatus = 0;
                            if (isIncremental)
                            {
                                LogWriter.virtual.info("Inside isIncremental UserMode");
                                LogWriter.virtual.info("fullbackup path : "+fullbackupPath.getString(diskId));
                                // Double quotes inside the record string are doubled before it is
                                // handed to the process. The last argument packs two quoted paths
                                // into one value, the temp file and the merge file, so the quoting
                                // around them must stay balanced.
                                userModeStatus = RMPMountManager.startUserMode(productBin + "RMPFileMounterClient.exe", "VMWARE", usermodeString.getString(diskId).replace("\"", "\"\""), tempName + "\" \"" + new File(mergeFileDiskID.get(diskId).toString()).getAbsolutePath());
                            }
                            else
                            {
                                userModeStatus = RMPMountManager.startUserMode(productBin + "RMPFileMounterClient.exe", "VMWARE", userModeFull.replace("\"", "\"\"") + buFolder + vmdkFile + "<??><**>", tempName);
                            }
                            LogWriter.virtual.info("userModeStatus: " + userModeStatus);
                            // Only -1 counts as failure. Any other status goes on to wait for the
                            // load signal.
                            if (userModeStatus == -1)
                            {
                                LogWriter.virtual.info("Failed to start UserMode process");
                                JSONObject errorMessage = new JSONObject();
                                errorMessage.put("error", "Unable to start UserMode process");
                                mountedBackups.put(errorMessage);
                                return mountedBackups;
                            }
                            LogWriter.virtual.info("waiting for load index...");
                            boolean isLoadTempFileCreated = true;
                            // This waits with no time limit until the user-mode process creates
                            // the .tmp file, which signals that the index is loaded. If the
                            // process exits without creating it, this call never returns.
                            while (!loadTempFile.exists())
                            {
                                Thread.sleep(1000L);
                                isLoadTempFileCreated = false;
                            }
                            isLoadTempFileCreated = true;
                            LogWriter.virtual.info("wait completed load temp file found : " + isLoadTempFileCreated);
                            // The signal file is deleted right away. Each disk reuses the same
                            // naming scheme, so a file left over would be taken as the next disk's
                            // signal.
                            boolean deleteLoadTempFile = loadTempFile.delete();
                            LogWriter.virtual.info("deleteLoadTempFile : " + deleteLoadTempFile);
                            int mountStatus = -1;
                            try
                            {
                                // Any temp.tmp left from an earlier run is deleted first, with up
                                // to five tries. Otherwise the wait below would end at once,
                                // before the new mount has finished.
                                File tempFile = new File(serverHome + File.separator + "bin" + File.separator + "temp.tmp");
                                if (tempFile.exists())
                                {
                                    for (int retry = 0; retry < 5; retry++)
                                    {
                                        boolean deleteTempFile = tempFile.delete();
                                        LogWriter.virtual.info("Already present temp file vddkmounter deleteTempFile - " + retry + " : " + deleteTempFile);
                                        if (deleteTempFile)
                                        {
                                            break;
                                        }

                                    }
                                }
                                String processPath = serverHome + File.separator + "bin" + File.separator + "driver\\VMWARE\\VddkMounter.exe";
                                LogWriter.virtual.info("ProcessPath : " + processPath);
                                LogWriter.virtual.info("sparseFileVMDK : "+sparseFileVMDK);
                                ProcessBuilder pb = new ProcessBuilder(new String[] { processPath, sparseFileVMDK });
                                Process p = pb.start();
                                LogWriter.virtual.info("waiting for mount...");
                                LogWriter.virtual.info("Waiting for Temp file : " + tempFile.getAbsolutePath());
                                boolean isTempFileMountCreated = true;
                                // The same open-ended wait is used for temp.tmp from VddkMounter.
                                // The mount counts as done as soon as that file appears; the exit
                                // code of the process is never read.
                                while (!tempFile.exists())
                                {
                                    Thread.sleep(1000L);
                                    isTempFileMountCreated = false;
                                }
                                isTempFileMountCreated = true;
                                LogWriter.virtual.info("wait completed temp file found : " + isTempFileMountCreated);
                                boolean deleteTempFile = tempFile.delete();
                                LogWriter.virtual.info("deleteTempFile : " + deleteTempFile);
                                LogWriter.virtual.info("wait completed");
                                mountStatus = 0;
                            }
                            catch (Exception ex)
                            {
                                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                                JSONObject errorMessage = new JSONObject();
                                errorMessage.put("error", "Unable to start VddkMounter");
                                mountedBackups.put(errorMessage);
                                return mountedBackups;
                            }
                            LogWriter.virtual.info("mountStatus: " + mountStatus);
                            if (mountStatus != 0)
                            {
                                LogWriter.virtual.info("mountBackupImage failed");
                                JSONObject errorMessage = new JSONObject();
                                errorMessage.put("error", "Unable to mount disk(s)");
                                mountedBackups.put(errorMessage);
                                return mountedBackups;
                            }
                            LogWriter.virtual.info("mountedBackups"+mountedBackups.toString());
                        }
                        LogWriter.virtual.info("driveList file : "+driveListFile.getAbsolutePath());
                        if (driveListFile.exists())
                        {
                            try(BufferedReader bufReader=new BufferedReader(new FileReader(driveListFile));)
                            {
                                String line;
                                driveMapStatic = "";
                                while ((line = bufReader.readLine()) != null) {
                                    LogWriter.virtual.info("DriveList Line : " + line);
                                    String[] driveMap = line.split("-");
                                    // A display name of "<null>" is replaced by "Drive 1:", "Drive
                                    // 2:" and so on. The counter runs across all such lines of
                                    // this one mount.
                                    if(driveMap[1].equalsIgnoreCase("<null>")){
                                        LogWriter.virtual.info("<null> found in driveMap setting random drive Letter");
                                        JSONObject mountObj = new JSONObject();
                                        mountObj.put("value", driveMap[0] + ":");
                                        String displayName="Drive "+initialNumber+":";
                                        mountObj.put("displayName",displayName);
                                        initialNumber++;
                                        driveMapStatic+=""+driveMap[0] + "--" + displayName.substring(0,1)+""+"<?>";
                                        mountedBackups.put(mountObj);
                                    }
                                    else{
                                        JSONObject mountObj = new JSONObject();
                                        mountObj.put("value", driveMap[0] + ":");
                                        mountObj.put("displayName", driveMap[1]);
                                        driveMapStatic+=""+driveMap[0] + "--" + driveMap[1].substring(0,1)+""+"<?>";
                                        mountedBackups.put(mountObj);
                                    }

                                }
                                LogWriter.virtual.info("DriveMap : " + driveMapStatic);
                                // At this point mountedBackups can only hold drive entries,
                                // because every earlier error returned at once. An empty array
                                // therefore means no drive was produced, so the mount is undone
                                // with up to five unmount tries.
                                if(mountedBackups.length() == 0){
                                    LogWriter.virtual.info("Invalid machine found hence unmounting and stopping driver");
                                    for (int retry = 0; retry < 5; retry++)
                                    {
                                        boolean unmountStatus = VMRestoreServer.unmountBackup().getBoolean("success");
                                        LogWriter.virtual.info("UnmountStatus - " + retry + " : " + unmountStatus);
                                        if (unmountStatus)
                                        {
                                            break;
                                        }
                                    }

                                    JSONObject errorMessage = new JSONObject();
                                    errorMessage.put("error", "The selected backup is not valid");
                                    mountedBackups.put(errorMessage);
                                    return mountedBackups;
                                }
                            }
                            catch(Exception ex)
                            {
                                LogWriter.virtual.info("Exception in reading driveList file : " + ex.getMessage());
                                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                                JSONObject errorMessage = new JSONObject();
                                errorMessage.put("error", "Unable to read driveList file");
                                mountedBackups.put(errorMessage);
                                return mountedBackups;
                            }
                        }
                        else
                        {
                            LogWriter.virtual.info("driveList file not found");
                            JSONObject errorMessage = new JSONObject();
                            errorMessage.put("error", "Drive List file not found");
                            mountedBackups.put(errorMessage);
                            return mountedBackups;
                        }
                    }
                    else
                    {
                        LogWriter.virtual.info("No vmdk files found");
                        JSONObject errorMessage = new JSONObject();
                        errorMessage.put("error", "No disk found");
                        mountedBackups.put(errorMessage);
                        return mountedBackups;
                    }
                }
                else
                {
                    LogWriter.virtual.info("Failed could not access location");
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("error", "No disk found");
                    mountedBackups.put(errorMessage);
                    return mountedBackups;
                }
            }
            else
            {
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("error", "Failed to get driveLetter");
                mountedBackups.put(errorMessage);
                return mountedBackups;
            }
        }
        catch (Exception ex)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            try
            {
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("error", "Unknown Error : Unable to mount");
                // All unexpected exceptions return one generic error object. Drivers or drives
                // started before the exception are not undone here.
                mountedBackups.put(errorMessage);
                return mountedBackups;
            }
            catch (Exception e)
            {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            }
        }
        return mountedBackups;
    }

}
