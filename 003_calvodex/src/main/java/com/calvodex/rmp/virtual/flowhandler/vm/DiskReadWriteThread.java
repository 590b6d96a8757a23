/*
 * Runs one disk's backup, restore, revert or migration job on its own thread. A constructor fills
 * the fields its job needs and fixes or receives operationType, and run() sends control to one of
 * ten private routines. Most routines register a DiskReadWriteProgress under a history step and
 * call the native layer. They either go through a remote agent, with parameters escaped into JSON
 * strings and a restart, retry and local fallback ladder, or call it in process. They then check
 * the shared NativeException, record a final step, and write 1 or 0 for their disk number into the
 * shared DiskReadWriteControl.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.DiskReadWriteControl;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMNativeHandler;
import com.calvodex.rmp.virtual.VMNativeHandlerRemote;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.beans.MergeUtils;
import com.calvodex.rmp.virtual.flowhandler.instantrecovery.InstantRecoveryUtil;
import com.calvodex.rmp.virtual.progressbar.ProgressManager;
import com.calvodex.rmp.virtual.progressbar.diskreadwrite.DiskReadWriteProgress;
import com.calvodex.rmp.virtual.restore.VMRestoreServer;
import com.calvodex.rmp.virtual.restore.VirtualRestoreServerUtil;
import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.ManagedObjectReference;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is a single-use job. Each constructor sets only the fields its operation reads.
 * run() touches hostDetails and storeDetails before dispatching, so both must be non-null for
 * every operation type. Changed-block jobs first page through the vim25 queryChangedDiskAreas call
 * to build OFFSET and LENGTH lists. Synthetic and efficient jobs merge those lists with earlier
 * backups through MergeUtils.
 */
public class DiskReadWriteThread implements Runnable {

    /**
     * Connection details of the source host. Remote calls receive it serialized to JSON and local
     * native calls receive the table itself. run() removes two keys from it in place, so the
     * caller's table changes too.
     */
    Hashtable hostDetails;
    /**
     * Repository and store settings read by string keys such as IS_LOCAL, AGENT_PUSHED,
     * REPOSITORY_PATH, USERNAME, PASSWORD and REPOSITORY_VM_PATH. The routines also put keys into
     * this same table, so the caller's object sees additions such as REPOSITORY_IP and
     * VM_BACKUP_DISKPATH after the job.
     */
    Hashtable storeDetails;
    /**
     * Target host for the migration types 7, 9 and 10. The backup, restore and revert constructors
     * leave it null, and none of their routines read it.
     */
    Hashtable destHostDetails;
    /**
     * Store details of the migration target. Types 7 and 9 read only its VM_FULL_DISK_NAME entry,
     * and no default is put in for it as run() does for the source table.
     */
    Hashtable destStoreDetails;
    long vmid;
    /**
     * Id under which every history step of this job is filed. The efficient restore overwrites it
     * from options RESTORE_IDENTIFIER, because the constructor it uses never sets it and it would
     * otherwise stay 0.
     */
    long operationIdentifier;
    int operationType = 0;// selects the disk operation performed in run()
    String vmName;
    /**
     * Position of this disk within the job. It is the key under which this thread writes its
     * status into diskReadWriteControl, and it appears in every step text.
     */
    int diskNumber;
    /**
     * The disk as it exists on the VM. Depending on the type, DISK_ID, CAPACITY, DISK_FILENAME and
     * CHANGE_ID are read from it, and the string-typed values are parsed with Integer.parseInt or
     * Long.parseLong.
     */
    JSONObject liveDiskDetail;
    /**
     * The disk as recorded in the backup. It supplies DISK_FILENAME, CAPACITY, DISK_ID, CHANGE_ID
     * or INCREMENTAL_SUPPORTED depending on the operation. Types 1 and 3 leave it null.
     */
    JSONObject backupDiskDetail;
    /**
     * Operation options whose keys vary by type: MIGRATION_TYPE for 7 and 9, RESTORE_IDENTIFIER,
     * RESTORE_TYPE and OPERATION_ORDER for 8, FULL_BACKUP_VM_IDENTIFIER and OPERATION_ORDER for 6,
     * and BACKUP_VM_IDENTIFIER for 10. The constructors for types 1 and 3 never set it.
     */
    JSONObject options;
    /**
     * Shared with the sibling disk threads of the same job. This thread writes only the entry for
     * its own diskNumber: -1 while running in some routines, 1 on success, and 0 on any failure.
     */
    DiskReadWriteControl diskReadWriteControl;
    /**
     * Change IDs from the previous backup, keyed by disk id. They are the starting point for the
     * changed-area queries in types 3 and 9, and the two types look them up with different boxed
     * key types.
     */
    Hashtable changeInfo;
    /**
     * When true, the incremental read queries with change ID "*" instead of a stored one. The
     * efficient restore then uses its merged list without querying the live disk for changes.
     */
    boolean isStarBackup;
    /**
     * Supplies the vim25 port, the VM reference and the snapshot reference used by every
     * queryChangedDiskAreas call in this class.
     */
    VMOperations vmOperations;
    /**
     * Earlier backups of this VM in chain order. Entry 0 supplies the repository id and path for
     * the efficient restore, and entry OPERATION_ORDER + 1 supplies the backup identifier whose
     * change IDs narrow the restore.
     */
    ArrayList backedupDetailsList;

    /**
     * Constructor for restore and revert operations selected by operationType.
     */
    public DiskReadWriteThread(Hashtable hostDetails, Hashtable storeDetails,
            long vmid, String vmName, long restoreIdentifier, int diskNumber,
            JSONObject backupDiskDetail,
            JSONObject liveDiskDetail, int operationType, VMOperations vmOperations, DiskReadWriteControl diskReadWriteControl,
            JSONObject options) {
        // operationType comes from the caller. This constructor leaves destHostDetails, changeInfo
        // and backedupDetailsList null, so only routines that read none of those can run from it,
        // such as the full, incremental and differential writes.
        this.operationType = operationType;
        this.hostDetails = hostDetails;
        this.storeDetails = storeDetails;
        this.vmid = vmid;
        // The restore id becomes operationIdentifier, the id passed first to every restore history
        // step call the chosen routine makes.
        this.operationIdentifier = restoreIdentifier;
        this.diskNumber = diskNumber;
        this.liveDiskDetail = liveDiskDetail;
        this.backupDiskDetail = backupDiskDetail;
        this.vmName = vmName;
        this.vmOperations = vmOperations;
        this.diskReadWriteControl = diskReadWriteControl;
        this.options = options;
    }

    /**
     * Constructor for operations that work on the list of previously backed-up details.
     */
    public DiskReadWriteThread(Hashtable hostDetails, ArrayList backedupDetailsList, Hashtable storeDetails,
            long vmid, String vmName, int diskNumber,
            JSONObject backupDiskDetail,
            JSONObject liveDiskDetail, int operationType, boolean isStarBackup, JSONObject restoreOptions,
            VMOperations vmOperations, DiskReadWriteControl diskReadWriteControl) {
        // operationIdentifier is left at 0 here. performEfficientRestore, the routine that reads
        // backedupDetailsList, copies it from the options before recording any step.
        this.operationType = operationType;
        this.hostDetails = hostDetails;
        this.vmid = vmid;
        this.storeDetails = storeDetails;
        this.backupDiskDetail = backupDiskDetail;
        // Stored in the same options field the other constructors use, so RESTORE_IDENTIFIER,
        // RESTORE_TYPE and OPERATION_ORDER are read from these restore options.
        this.options = restoreOptions;
        // Kept by reference and read by index only. Entry 0 and entry OPERATION_ORDER + 1 must
        // exist, or the restore fails inside its try and reports status 0.
        this.backedupDetailsList = backedupDetailsList;
        this.isStarBackup = isStarBackup;
        this.diskNumber = diskNumber;
        this.liveDiskDetail = liveDiskDetail;
        this.vmName = vmName;
        this.vmOperations = vmOperations;
        this.diskReadWriteControl = diskReadWriteControl;

    }

    /**
     * Constructor for a full disk read.
     */
    public DiskReadWriteThread(Hashtable hostDetails, Hashtable storeDetails,
            long vmid, String vmName, long backupIdentifier, int diskNumber, DiskReadWriteControl diskReadWriteControl) {
        // Fixed to 1, so run() always takes the full disk read. options, vmOperations and both
        // disk details stay null, and that path never reads them.
        this.operationType = 1;
        this.hostDetails = hostDetails;
        this.storeDetails = storeDetails;
        this.vmid = vmid;
        this.vmName = vmName;
        this.operationIdentifier = backupIdentifier;
        this.diskNumber = diskNumber;
        this.diskReadWriteControl = diskReadWriteControl;
    }

    /**
     * Constructor for disk migration operations selected by operationType.
     */
    public DiskReadWriteThread(Hashtable sourceHostDetails, Hashtable destHostDetails,
            Hashtable storeDetails, Hashtable newVMStoreDetails, int diskNumber,
            Long resId, String newvmName, DiskReadWriteControl diskReadWriteControl,
            Long vmid, int operationType, JSONObject options) {
        // The migration type comes from the caller. vmOperations and the disk details stay null,
        // and the whole-disk copy of type 7 reads neither.
        this.operationType = operationType;
        this.hostDetails = sourceHostDetails;
        this.destHostDetails = destHostDetails;
        this.destStoreDetails = newVMStoreDetails;
        this.storeDetails = storeDetails;
        // resId and vmid arrive as Long objects and are unboxed into long fields, so a null
        // argument throws NullPointerException inside the constructor, before any thread runs.
        this.operationIdentifier = resId;
        this.diskNumber = diskNumber;
        this.vmName = newvmName;
        this.diskReadWriteControl = diskReadWriteControl;
        this.vmid = vmid;
        this.options = options;
    }

    /**
     * Constructor for migration operations that use the live and backup disk details.
     */
    public DiskReadWriteThread(Hashtable sourceHostDetails, Hashtable destHostDetails,
            JSONObject backupDiskDetail, JSONObject liveDiskDetail,
            VMOperations vmopSource,
            Hashtable storeDetails, int diskNumber,
            Long migrationId, String newvmName,
            DiskReadWriteControl diskReadWriteControl,
            Long vmid, int operationType, JSONObject options) {
        // Sets every field the synthetic migration (type 10) reads: both disk details, the source
        // vmOperations for the snapshot query, destHostDetails for the target, and options for
        // BACKUP_VM_IDENTIFIER.
        this.operationType = operationType;
        this.hostDetails = sourceHostDetails;
        this.destHostDetails = destHostDetails;
        this.storeDetails = storeDetails;
        this.operationIdentifier = migrationId;
        this.diskNumber = diskNumber;
        this.vmName = newvmName;
        this.backupDiskDetail = backupDiskDetail;
        this.liveDiskDetail = liveDiskDetail;
        this.diskReadWriteControl = diskReadWriteControl;
        this.vmOperations = vmopSource;
        this.options = options;
        this.vmid = vmid;
    }

    /**
     * Constructor for an incremental disk migration.
     */
    public DiskReadWriteThread(Hashtable sourceHostDetails, Hashtable destHostDetails,
            Hashtable storeDetails, Hashtable newVMStoreDetails, Hashtable changeInfo, VMOperations vmOperations, int diskNumber,
            Long resId, String newvmName, DiskReadWriteControl diskReadWriteControl,
            Long vmid, JSONObject options) {
        // Fixed to 9. The routine looks the change ID up with an int disk id, which autoboxes to
        // Integer, so changeInfo must be keyed by Integer values for the lookup to succeed.
        this.operationType = 9;
        this.hostDetails = sourceHostDetails;
        this.destHostDetails = destHostDetails;
        this.destStoreDetails = newVMStoreDetails;
        this.storeDetails = storeDetails;
        this.operationIdentifier = resId;
        this.diskNumber = diskNumber;
        this.vmName = newvmName;
        this.diskReadWriteControl = diskReadWriteControl;
        this.vmid = vmid;
        this.changeInfo = changeInfo;
        this.vmOperations = vmOperations;
        this.options = options;
    }

    /**
     * Constructor for an incremental disk read.
     */
    public DiskReadWriteThread(Hashtable hostDetails,
            Hashtable storeDetails, JSONObject liveDiskDetail, Hashtable changeInfo, boolean isStarBackup,
            long vmid, String vmName, long backupIdentifier, int diskNumber, VMOperations vmOperations, DiskReadWriteControl diskReadWriteControl) {
        // Fixed to 3. For a non-star backup the read looks changeInfo up with (long) diskId, a
        // Long key, so the table must be keyed by Long values or the change ID comes back null.
        this.operationType = 3;
        this.hostDetails = hostDetails;
        this.storeDetails = storeDetails;
        this.vmid = vmid;
        this.vmName = vmName;
        this.operationIdentifier = backupIdentifier;
        this.diskNumber = diskNumber;
        this.changeInfo = changeInfo;
        this.isStarBackup = isStarBackup;
        this.vmOperations = vmOperations;
        this.liveDiskDetail = liveDiskDetail;
        this.diskReadWriteControl = diskReadWriteControl;
    }

    /**
     * Runs the whole job on the calling thread. Each routine catches Exception itself and reports
     * failure only through diskReadWriteControl and history steps, so the caller learns the
     * outcome from the control object and not from this method.
     */
    @Override
    public void run() {
        LogWriter.virtual.severe("DiskReadWriteThread.run() vm : [" + this.vmName + "]" + " diskNumber : [" + this.diskNumber + "]");
        // VM_LIST and CONFIG_STATUS are removed from the shared host table before any routine
        // serializes it or passes it to native code, so those entries are never sent. The caller's
        // table loses them too.
        if (hostDetails.containsKey("VM_LIST")) {
            hostDetails.remove("VM_LIST");
        }
        if (hostDetails.containsKey("CONFIG_STATUS")) {
            hostDetails.remove("CONFIG_STATUS");
        }

        // Ensures the key exists, so later storeDetails.get("VM_FULL_DISK_NAME").toString() calls
        // return an empty name instead of throwing on a missing entry. An existing value is left
        // unchanged.
        if (!storeDetails.containsKey("VM_FULL_DISK_NAME")) {
            storeDetails.put("VM_FULL_DISK_NAME", "");
        }

        // Values outside 1 to 10 reach default and do nothing, so the disk's entry in
        // diskReadWriteControl is never written for them.
        switch (operationType) {
            case 1:
                performFullDiskRead();
                break;
            case 2:
                performIncrementalDiskWrite();
                break;
            case 3:
                performIncrementalDiskRead();
                break;
            case 4:
                performFullDiskWrite();
                break;
            case 5:
                performDifferentialWrite();
                break;
            case 6:
                performSyntheticDiskRead();
                break;
            case 7:
                performMigrationDiskReadWrite();
                break;
            case 8:
                performEfficientRestore();
                break;
            case 9:
                performMigrationIncrementalDiskReadWrite();
                break;
            case 10:
                performSyntheticMigration();
                break;
            default:
                break;
        }
    }

    /**
     * Type 9 lists the blocks changed since the disk's stored change ID, queried against the
     * snapshot held by vmOperations. It then has the local native layer copy just those ranges
     * from the source disk file to the target disk file, recorded as one migration step.
     */
    private void performMigrationIncrementalDiskReadWrite() {
        // Declared outside the try because the paging loop advances it between queries, starting
        // from offset 0.
        long startPosition = 0;
        try {
            Date startDate = new Date();
            ArrayList<Hashtable> incBackupDetails = new ArrayList<Hashtable>();
            // DISK_ID and CAPACITY are read from storeDetails here, while the other changed-area
            // routines read them from liveDiskDetail.
            int diskId = Integer.parseInt(storeDetails.get("DISK_ID").toString());
            long capacity = Long.parseLong(storeDetails.get("CAPACITY").toString());

            LogWriter.virtual.severe("The changeInfo : " + changeInfo);
            LogWriter.virtual.severe("The changeInfo.get( diskId) : " + changeInfo.get(diskId));
            // A missing change entry makes toString throw NullPointerException. The catch turns
            // that into status 0, and no step has been recorded at that point.
            String changeId = changeInfo.get(diskId).toString();
            LogWriter.virtual.severe("The change : " + changeId + " The disk Id : " + diskId);
            // Pages through the changed areas. Each reply covers startOffset up to startOffset +
            // length, and the next query starts where it ended. With capacity 100, a reply of
            // offset 0 and length 60 moves to 60, and a reply of 60 and 40 reaches 100 and stops.
            do {
                DiskChangeInfo dskInfo = vmOperations.getVimPort().queryChangedDiskAreas(vmOperations.getVmRef(), vmOperations.getSnapMor(), diskId, startPosition, changeId);
                List<DiskChangeExtent> changeList = dskInfo.getChangedArea();
                for (DiskChangeExtent diskChange : changeList) {
                    long length = diskChange.getLength();
                    long offset = diskChange.getStart();
                    // Each extent becomes a Hashtable of OFFSET and LENGTH as decimal strings, the
                    // shape the native migrate, restore and backup calls in this class all take.
                    Hashtable incDetail = new Hashtable();
                    incDetail.put("OFFSET", new Long(offset).toString());
                    incDetail.put("LENGTH", new Long(length).toString());
                    incBackupDetails.add(incDetail);
                }
                startPosition = dskInfo.getLength() + dskInfo.getStartOffset();
            } while (startPosition < capacity);

            LogWriter.virtual.severe("The stats to be sent to native : " + incBackupDetails.size());
            NativeException nativeExce = new NativeException();
            LogWriter.virtual.severe("Local method call: Live VM Migration Incremental Disk Writing");
            // Opens a step with elapsed 0 and status -1. The id returned is passed back as the
            // step argument in the final success or failure call for this disk, and MIGRATION_TYPE
            // from options goes with every call.
            long stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing disk " + diskNumber + " to VM : " + vmName, 0, -1, "VM's disks restoration started", vmid, 0, true, options.getInt("MIGRATION_TYPE"));
            DiskReadWriteProgress diskReadWriteProgress = new DiskReadWriteProgress();
            // The progress object is registered under RESTORE and the step id before the native
            // call receives it. It is marked completed right after that call returns and before
            // the error check, so it is closed on both outcomes.
            ProgressManager.getProgressManager().registerProcess("RESTORE", stepId, diskReadWriteProgress);
            String result = VMNativeHandler.migrateIncrementalDiskData(hostDetails, destHostDetails, storeDetails.get("VM_FULL_DISK_NAME").toString(),
                    destStoreDetails.get("VM_FULL_DISK_NAME").toString(),
                    incBackupDetails, nativeExce, diskReadWriteProgress, diskReadWriteControl);
            LogWriter.virtual.severe("live migration result : " + result);
            ProgressManager.getProgressManager().processCompleted("RESTORE", stepId);
            // Native failures come back through the shared NativeException, not the returned
            // string, which is only logged. The failure step is written before the throw, so the
            // catch only sets status 0.
            if (nativeExce.isExceptionOccured()) {
                nativeExce.printStackTrace();
                LogWriter.virtual.severe(nativeExce.toString());
                InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing disk " + diskNumber + " could not be done to VM : " + vmName, (new Date().getTime() - startDate.getTime()), 0, nativeExce.getMessage(), vmid, stepId, true, options.getInt("MIGRATION_TYPE"));
                throw new Exception("A native error has been detected");
            }
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing disk " + diskNumber + " successfully done to VM : " + vmName, (new Date().getTime() - startDate.getTime()), 1, "Disk " + diskNumber + " successfully read and written", vmid, stepId, true, options.getInt("MIGRATION_TYPE"));
            diskReadWriteControl.setStatus(diskNumber, 1);
        } catch (Exception e) {
            diskReadWriteControl.setStatus(diskNumber, 0);
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        LogWriter.virtual.severe("DiskReadWriteThread.performMigrationDiskReadWrite complete ");
    }

    /**
     * Type 8 restores a disk from a chain of backups. It merges their block maps with MergeUtils
     * and, for restore types 2 and 3, keeps only what matters against blocks the live disk changed
     * since a later backup. It then writes through the remote agent with a local fallback, or
     * through the local native call.
     */
    private void performEfficientRestore() {
        LogWriter.virtual.info("API Called: DiskReadWriteThread.performEfficientRestore()");
        // Starts at -1 so the catch can still complete progress and record a step when the failure
        // happens before a step exists. In that case -1 is what those calls receive.
        long stepId = -1;
        Date startDate = new Date();
        try {

            int diskId = Integer.parseInt(liveDiskDetail.get("DISK_ID").toString());
            long capacity = Long.parseLong(liveDiskDetail.get("CAPACITY").toString());

            LogWriter.virtual.info("backedupDetailsList:" + backedupDetailsList);

            // Must run before the first history step, since the constructor used for this type
            // leaves operationIdentifier at 0. getLong throws if the key is missing, which the
            // catch reports.
            operationIdentifier = options.getLong("RESTORE_IDENTIFIER");
            DiskReadWriteProgress diskReadWriteProgress = new DiskReadWriteProgress();
            // The returned table holds MERGED_ARRAYLIST, the merged extents, and FILELIST, the
            // backup file entries they refer to. Both lists feed the native call below.
            Hashtable retValue = MergeUtils.restoreMergeControlCenter(backedupDetailsList, backupDiskDetail);
            ArrayList<Hashtable> mergedArrayList = (ArrayList<Hashtable>) retValue.get("MERGED_ARRAYLIST");

            ArrayList<Hashtable> resultIncrementalList = new ArrayList<Hashtable>();

            stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Restoring disk " + diskNumber + " for VM : " + vmName, 0, -1, "VM's disks restoration started", vmid, 0, true);
            ProgressManager.getProgressManager().registerProcess("RESTORE", stepId, diskReadWriteProgress);

            // The merged list is used unchanged unless RESTORE_TYPE is 2 or 3 and the backup is
            // not a star backup. equals compares against boxed Integer 2 and 3, so a value stored
            // as a Long or a String never matches and also takes this first branch.
            if ((!options.get("RESTORE_TYPE").equals(2) && !options.get("RESTORE_TYPE").equals(3)) || isStarBackup) {
                resultIncrementalList = mergedArrayList;
            } else {
                // The change ID comes from the backup that follows the one at OPERATION_ORDER:
                // with OPERATION_ORDER 0 that is list entry 1. The backup disk's DISK_ID is parsed
                // as a Long to key the returned change table.
                long backupIdentifer = Long.parseLong(((Hashtable) backedupDetailsList.get(options.getInt("OPERATION_ORDER") + 1)).get("BACKUP_IDENTIFIER").toString());
                Hashtable changeDetails = RevertUtil.getAppropriateChangeDetails(vmid, backupIdentifer);

                String changeId = changeDetails.get(Long.parseLong(backupDiskDetail.get("DISK_ID").toString())).toString();

                LogWriter.virtual.info("changeId:" + changeId);

                long startPosition = 0;
                ArrayList<Hashtable> incBackupDetails = new ArrayList<Hashtable>();
                try {

                    do {
                        // No snapshot reference is passed, so the query runs against the VM's disk
                        // as it is now. It lists the blocks changed since that later backup's
                        // change ID, paging by startOffset + length as in the other loops.
                        DiskChangeInfo dskInfo = vmOperations.getVimPort().queryChangedDiskAreas(vmOperations.getVmRef(), null, diskId, startPosition, changeId);
                        List<DiskChangeExtent> changeList = dskInfo.getChangedArea();
                        for (DiskChangeExtent diskChange : changeList) {
                            long length = diskChange.getLength();
                            long offset = diskChange.getStart();
                            Hashtable incDetail = new Hashtable();
                            incDetail.put("OFFSET", new Long(offset).toString());
                            incDetail.put("LENGTH", new Long(length).toString());
                            incBackupDetails.add(incDetail);
                        }
                        startPosition = dskInfo.getLength() + dskInfo.getStartOffset();
                    } while (startPosition < capacity);
                } catch (Exception em) {
                    LogWriter.virtual.severe("The change : " + changeId + " The disk Id : " + diskId + " getVimPort.queryChangedDiskAreas failed");
                    em.printStackTrace();
                    throw new Exception("Query Changed disk areas failed");
                }
                // evaluateResults combines the merged backup extents with the blocks the live disk
                // changed, and its result is the list the native call actually writes.
                resultIncrementalList = MergeUtils.evaluateResults(mergedArrayList, incBackupDetails);
            }

            ArrayList tempOne = (ArrayList) retValue.get("FILELIST");
            // Each file entry is logged from a copy with SECRETKEY removed. The copy is parsed
            // from the entry's text, so the original entries keep the key for the native call.
            for (int seen = 0; seen < tempOne.size(); seen++) {
                JSONObject insideTemp = (JSONObject) tempOne.get(seen);
                JSONObject insideTempCopy = new JSONObject(insideTemp.toString());
                insideTempCopy.remove("SECRETKEY");
                LogWriter.virtual.info("finalDisksListof:" + seen + " " + insideTempCopy);
            }

            LogWriter.virtual.info("finalSendingChangeDetailsSize:" + resultIncrementalList.size());

            NativeException nExceptionz = new NativeException();

            // The first backup in the chain supplies the repository path, stored as both PATH and
            // REPOSITORY_VM_PATH before storeDetails is serialized or handed to native code.
            Hashtable temp = (Hashtable) backedupDetailsList.get(0);

            storeDetails.put("PATH", temp.get("PATH").toString());
            storeDetails.put("REPOSITORY_VM_PATH", temp.get("PATH").toString());

            // Repository share path and credentials come from the first backup's repository
            // record, not from storeDetails. The remote branch derives host, domain and user from
            // this table and passes it first to the remote call.
            Hashtable fullbackuprepoDetails = RevertUtil.getRepositoryDetails(Long.parseLong(((Hashtable) backedupDetailsList.get(0)).get("REPOSITORY_ID").toString()));
            Long maxSizeToRestore = 0L;
            // The progress maximum is the backup disk's CAPACITY times 1024. A CAPACITY of 2048
            // gives 2,097,152.
            maxSizeToRestore = Long.parseLong(backupDiskDetail.get("CAPACITY").toString()) * 1024;
            diskReadWriteProgress.setMaximum(maxSizeToRestore);

            String diskName = liveDiskDetail.getString("DISK_FILENAME");
            // The remote agent is used only when IS_LOCAL is false and AGENT_PUSHED is not the
            // string "false". IS_LOCAL is cast to Boolean, so a missing key throws. AGENT_PUSHED
            // is compared with equals, so a stored Boolean false does not match and still selects
            // remote.
            if (!(Boolean) storeDetails.get("IS_LOCAL") && (!storeDetails.get("AGENT_PUSHED").equals("false"))) {
                LogWriter.virtual.severe("Remote method call: performEfficientRestore");

                // The remote call takes JSON text in which each double quote becomes ### and each
                // space becomes ***. So {"A":"b c"} is sent as {###A###:###b***c###}.
                String hostDetailsJson = new JSONObject(hostDetails).toString();
                String hostDetailsJsonwithHash = hostDetailsJson.replaceAll("\"", "###");
                hostDetailsJsonwithHash = hostDetailsJsonwithHash.replaceAll(" ", "***");

                String storeDetailsJson = new JSONObject(storeDetails).toString();
                String storeDetailsJsonwithHash = storeDetailsJson.replaceAll("\"", "###");
                storeDetailsJsonwithHash = storeDetailsJsonwithHash.replaceAll(" ", "***");

                JSONArray incrementalDetailsJsonArray = new JSONArray();

                // Each extent is rebuilt by parsing the Hashtable's toString text into a
                // JSONObject, rather than wrapping the map as the revert and incremental routines
                // do.
                for (int j = 0; j < resultIncrementalList.size(); j++) {
                    incrementalDetailsJsonArray.put(new JSONObject(resultIncrementalList.get(j).toString()));
                }

                String incBackupDetailsJson = incrementalDetailsJsonArray.toString();
                String incBackupDetailsJsonwithHash = incBackupDetailsJson.replaceAll("\"", "###");
                incBackupDetailsJsonwithHash = incBackupDetailsJsonwithHash.replaceAll(" ", "***");

                // For filelist
                JSONArray fileListJsonArray = new JSONArray();
                for (int j = 0; j < ((ArrayList) retValue.get("FILELIST")).size(); j++) {
                    fileListJsonArray.put(new JSONObject(((ArrayList) retValue.get("FILELIST")).get(j).toString()));
                }
                String fileObjectJson = fileListJsonArray.toString();

                String fileObjectJsonwithHash = fileObjectJson.replaceAll("\"", "###");
                fileObjectJsonwithHash = fileObjectJsonwithHash.replaceAll(" ", "***");

                // The disk name gets the same escaping as the JSON, spaces first and then quotes,
                // so "my disk.vmdk" is sent as my***disk.vmdk.
                String fileNameRemote = diskName;
                fileNameRemote = fileNameRemote.replaceAll(" ", "***");
                fileNameRemote = fileNameRemote.replaceAll("\"", "###");

                String repoIPAddress = null;
                String domain = null;
                String user = null;

                // Derives the repository host from a UNC share path. Dropping the first two
                // characters and cutting at the next backslash turns \\host\share\dir into host.
                repoIPAddress = fullbackuprepoDetails.get("REPOSITORY_PATH").toString();
                repoIPAddress = repoIPAddress.substring(2, repoIPAddress.length());

                repoIPAddress = repoIPAddress.split("\\\\")[0];
                String userName = fullbackuprepoDetails.get("USERNAME").toString();

                // A user given as DOMAIN\name splits into domain DOMAIN and user name. A bare name
                // gets an empty domain and is used whole.
                if (!userName.contains("\\")) {
                    domain = "";
                    user = userName;
                } else {
                    String parts[] = userName.split("\\\\");
                    domain = parts[0];
                    user = parts[1];
                }

                // Written into both tables. storeDetails supplies REPOSITORY_IP, USERNAME and
                // PASSWORD to the restart command below, and fullbackuprepoDetails is the first
                // argument of the remote call. The JSON text built above was taken before these
                // puts, so it does not carry them.
                storeDetails.put("REPOSITORY_IP", repoIPAddress);
                storeDetails.put("REPOSITORY_DOMAIN", domain);
                storeDetails.put("REPOSITORY_USER", user);
                fullbackuprepoDetails.put("REPOSITORY_IP", repoIPAddress);
                fullbackuprepoDetails.put("REPOSITORY_DOMAIN", domain);
                fullbackuprepoDetails.put("REPOSITORY_USER", user);

                // Logs a clone with PASSWORD and SECRETKEY removed. Removing keys from the clone
                // leaves storeDetails itself unchanged.
                Hashtable storeDetailsCopy = (Hashtable) storeDetails.clone();
                storeDetailsCopy.remove("PASSWORD");
                storeDetailsCopy.remove("SECRETKEY");
                LogWriter.virtual.info("store:" + storeDetailsCopy);
                boolean confirmLocalCall = false;
                // The remote attempt. The step id travels as a string, and the reply text decides
                // whether the restart path or the local fallback runs.
                String result = VMNativeHandlerRemote.setDiskInfoEfficient(fullbackuprepoDetails, hostDetailsJsonwithHash,
                        options.get("RESTORE_TYPE").toString(), fileNameRemote, storeDetailsJsonwithHash,
                        incBackupDetailsJsonwithHash, fileObjectJsonwithHash, nExceptionz,
                        diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));

                LogWriter.virtual.severe("The performEfficientRestore remote : " + result);
                try {
                    // Only an RPCException reply is examined. substring(12) skips the 12
                    // characters of "RPCException", so "RPCException1722" yields 1722. Codes 1722
                    // and 1726 trigger an agent restart and one more remote attempt. Other codes
                    // fall to the local call because the reply is not "Completed".
                    if (result.contains("RPCException")) {
                        String errorCodeFromException = result.substring(12);
                        if ((errorCodeFromException.equals("1722"))
                                || errorCodeFromException.equals("1726")) {
                            LogWriter.virtual.info("Agent not running. Executing RestartService.bat to attempt restart");
                            LogWriter.virtual.info("remote host username:" + storeDetails.get("USERNAME"));
                            // Runs the restart script on the repository host with the quoted user
                            // name and the password joined by ###. Only a return value of 16 leads
                            // to the second remote attempt. Any other value forces the local call.
                            int res = WindowsHandler.executeCommand(storeDetails.get("REPOSITORY_IP").toString(), "\"" + storeDetails.get("USERNAME").toString()
                                    + "\"" + "###" + storeDetails.get("PASSWORD").toString(), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat", true);
                            if (res == 16) {
                                result = VMNativeHandlerRemote.setDiskInfoEfficient(fullbackuprepoDetails,
                                        hostDetailsJsonwithHash, options.get("RESTORE_TYPE").toString(), fileNameRemote, storeDetailsJsonwithHash,
                                        incBackupDetailsJsonwithHash, fileObjectJsonwithHash, nExceptionz, diskReadWriteProgress,
                                        diskReadWriteControl, String.valueOf(stepId));
                                LogWriter.virtual.severe("The performEfficientRestore remote after restart.bat: " + result);
                                if (result.contains("RPCException")) {
                                    confirmLocalCall = true;
                                }
                            } else {
                                LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: " + res);
                                confirmLocalCall = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    confirmLocalCall = true;
                }
                // The local fallback runs whenever the remote reply was not exactly "Completed",
                // not only after RPC errors. It reuses the same progress, control and exception
                // objects.
                if (result == null || confirmLocalCall || !result.equals("Completed")) {
                    LogWriter.virtual.severe("Local method call: performEfficientRestore retry");
                    result = VMNativeHandler.setDiskInfoEfficient(hostDetails, options.get("RESTORE_TYPE").toString(),
                            diskName, (ArrayList<Hashtable>) retValue.get("FILELIST"),
                            resultIncrementalList, nExceptionz,
                            diskReadWriteProgress, diskReadWriteControl);
                    LogWriter.virtual.severe("The performEfficientRestore result local : " + result);
                    // Only this exact result string is treated as failure. Any other text goes on
                    // to the NativeException check below.
                    if (result.equals("Error Occurred in Efficient Restore")) {
                        throw new Exception("Efficient Restore Failed");

                    }
                }
            } else {
                // Taken when IS_LOCAL is true or the agent is not pushed. It uses the unescaped
                // disk name and passes the lists directly.
                String result = VMNativeHandler.setDiskInfoEfficient(hostDetails, options.get("RESTORE_TYPE").toString(),
                        diskName, (ArrayList<Hashtable>) retValue.get("FILELIST"),
                        resultIncrementalList, nExceptionz,
                        diskReadWriteProgress, diskReadWriteControl);

                if (result.equals("Error Occurred in Efficient Restore")) {
                    throw new Exception("Error Occurred in smart Restore Local Method");
                }
            }
            // Progress is completed before the error check, so the registered process is closed on
            // the native-failure path as well.
            ProgressManager.getProgressManager().processCompleted("RESTORE", stepId);
            // A native failure records a status 0 step with the native message and throws the one
            // message the catch recognises, so no second step is written there.
            if (nExceptionz.isExceptionOccured()) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(nExceptionz));
                LogWriter.virtual.severe(nExceptionz.toString());
                VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Disk " + diskNumber + " could not be restored for VM : " + vmName, (new Date().getTime() - startDate.getTime()), 0, nExceptionz.getMessage(), vmid, stepId, true);
                throw new Exception("A native error has been detected");
            }
            VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Disk " + diskNumber + " successfully restored for VM : " + vmName, (new Date().getTime() - startDate.getTime()), 1, "Disk " + diskNumber + " successfully restored", vmid, stepId, true);
            diskReadWriteControl.setStatus(diskNumber, 1);
        } catch (Exception e) {
            // getMessage can be null, for example for a NullPointerException. A null message does
            // not equal the native message, so it takes the status 2 path below.
            String exceptionMsg = e.getMessage();
            LogWriter.virtual.info("Exception occured with message:" + exceptionMsg);
            // Any failure other than a native error means no failure step has been written
            // yet. A status 2 step is added here, and it also completes the progress. A native
            // error has already recorded its own status 0 step before throwing.
            if (!"A native error has been detected".equals(exceptionMsg)) {
                ProgressManager.getProgressManager().processCompleted("RESTORE", stepId);
                VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Disk " + diskNumber + " could not be restored for VM : " + vmName, (new Date().getTime() - startDate.getTime()), 2, "Unknown error occured..Trying in another method", vmid, stepId, true);
            }
            diskReadWriteControl.setStatus(diskNumber, 0);
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Type 7 copies a whole disk from the source disk file to the target VM's disk file through a
     * single local native call, recorded as one migration step.
     */
    private void performMigrationDiskReadWrite() {
        try {
            Date startDate = new Date();
            NativeException nativeExce = new NativeException();
            LogWriter.virtual.severe("Local method call: Live VM Migration");
            // getInt throws if MIGRATION_TYPE is missing. That happens before any step exists, so
            // the catch sets status 0 without recording a step.
            long stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing disk " + diskNumber + " to VM : " + vmName, 0, -1, "VM's disks restoration started", vmid, 0, true, options.getInt("MIGRATION_TYPE"));
            DiskReadWriteProgress diskReadWriteProgress = new DiskReadWriteProgress();
            ProgressManager.getProgressManager().registerProcess("RESTORE", stepId, diskReadWriteProgress);
            LogWriter.virtual.severe("calling migrateDiskData serverDetails , destHostDetails,  storeDetails "
                    + storeDetails.get("VM_FULL_DISK_NAME").toString() + " destStoreDetails " + destStoreDetails.get("VM_FULL_DISK_NAME").toString());
            // Both file names come from VM_FULL_DISK_NAME. run() fills a missing source entry, but
            // destStoreDetails gets no default, so a missing target entry throws and the disk is
            // marked 0.
            String result = VMNativeHandler.migrateDiskData(hostDetails, destHostDetails,
                    storeDetails.get("VM_FULL_DISK_NAME").toString(),
                    destStoreDetails.get("VM_FULL_DISK_NAME").toString(), nativeExce, diskReadWriteProgress, diskReadWriteControl);
            LogWriter.virtual.severe("live migration result : " + result);
            ProgressManager.getProgressManager().processCompleted("RESTORE", stepId);
            // The returned string is only logged. Success is judged by the NativeException alone.
            if (nativeExce.isExceptionOccured()) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(nativeExce));
                LogWriter.virtual.severe(nativeExce.toString());
                InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing disk " + diskNumber + " could not be done to VM : " + vmName, (new Date().getTime() - startDate.getTime()), 0, nativeExce.getMessage(), vmid, stepId, true, options.getInt("MIGRATION_TYPE"));
                throw new Exception("A native error has been detected");
            }
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing disk " + diskNumber + " successfully done to VM : " + vmName, (new Date().getTime() - startDate.getTime()), 1, "Disk " + diskNumber + " successfully read and written", vmid, stepId, true, options.getInt("MIGRATION_TYPE"));
            diskReadWriteControl.setStatus(diskNumber, 1);
        } catch (Exception e) {
            diskReadWriteControl.setStatus(diskNumber, 0);
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        LogWriter.virtual.severe("DiskReadWriteThread.performMigrationDiskReadWrite complete ");
    }

    /**
     * Type 5 reverts a live disk. It writes back from the repository only the blocks the VM
     * changed since the disk's CHANGE_ID, through the remote agent with a local fallback, or
     * through the local native call.
     */
    private void performDifferentialWrite() {
        try {
            int diskId = Integer.parseInt(liveDiskDetail.get("DISK_ID").toString());
            long capacity = Long.parseLong(liveDiskDetail.get("CAPACITY").toString());
            String diskName = liveDiskDetail.get("DISK_FILENAME").toString();

            long startPosition = 0;
            ArrayList<Hashtable> incBackupDetails = new ArrayList<Hashtable>();
            String changeId = liveDiskDetail.getString("CHANGE_ID");

            // Marks the disk in progress before the query, so the shared control shows -1 until
            // this routine writes 1 or 0.
            diskReadWriteControl.setStatus(diskNumber, -1);
            LogWriter.virtual.severe("The change : " + changeId + " The disk Id : " + diskId);
            try {
                do {
                    // Queried with no snapshot reference, against the VM's disk as it is now.
                    // Pages by startOffset + length until capacity is reached.
                    DiskChangeInfo dskInfo = vmOperations.getVimPort().queryChangedDiskAreas(vmOperations.getVmRef(), null, diskId, startPosition, changeId);
                    List<DiskChangeExtent> changeList = dskInfo.getChangedArea();
                    for (DiskChangeExtent diskChange : changeList) {
                        long length = diskChange.getLength();
                        long offset = diskChange.getStart();
                        Hashtable incDetail = new Hashtable();
                        incDetail.put("OFFSET", new Long(offset).toString());
                        incDetail.put("LENGTH", new Long(length).toString());
                        incBackupDetails.add(incDetail);
                    }
                    startPosition = dskInfo.getLength() + dskInfo.getStartOffset();
                } while (startPosition < capacity);
            } catch (Exception em) {
                LogWriter.virtual.severe("The change : " + changeId + " The disk Id : " + diskId + " getVimPort.queryChangedDiskAreas failed");
                em.printStackTrace();
                throw new Exception("Query Changed disk areas failed");
            }

            LogWriter.virtual.severe("The stats to be sent to native : " + incBackupDetails.size());
            NativeException nativeException = new NativeException();
            DiskReadWriteProgress diskReadWriteProgress = new DiskReadWriteProgress();

            // Timing starts after the change query, so the elapsed time in the final step covers
            // only the write.
            Date startDate = new Date();
            long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Reverting disk " + diskNumber + " for VM : " + vmName, 0, -1, "Virtual Machines disks are being reverted", vmid, 0, true);
            ProgressManager.getProgressManager().registerProcess("RESTORE", stepId, diskReadWriteProgress);
            if ((!(Boolean) storeDetails.get("IS_LOCAL")) && (!storeDetails.get("AGENT_PUSHED").equals("false"))) {
                LogWriter.virtual.severe("Remote method call: Revert process");
                //Remote
                String hostDetailsJson = new JSONObject(hostDetails).toString();
                String hostDetailsJsonwithHash = hostDetailsJson.replaceAll("\"", "###");
                hostDetailsJsonwithHash = hostDetailsJsonwithHash.replaceAll(" ", "***");

                String storeDetailsJson = new JSONObject(storeDetails).toString();
                String storeDetailsJsonwithHash = storeDetailsJson.replaceAll("\"", "###");
                storeDetailsJsonwithHash = storeDetailsJsonwithHash.replaceAll(" ", "***");

                JSONArray incrementalDetailsJsonArray = new JSONArray();

                // Each extent is wrapped directly as a map here, so OFFSET and LENGTH keep their
                // string values in the JSON.
                for (int j = 0; j < incBackupDetails.size(); j++) {

                    incrementalDetailsJsonArray.put(new JSONObject(incBackupDetails.get(j)));
                }
                String incBackupDetailsJson = incrementalDetailsJsonArray.toString();
                String incBackupDetailsJsonwithHash = incBackupDetailsJson.replaceAll("\"", "###");
                incBackupDetailsJsonwithHash = incBackupDetailsJsonwithHash.replaceAll(" ", "***");

                String diskNameRemote = diskName;
                diskNameRemote = diskNameRemote.replaceAll(" ", "***");
                diskNameRemote = diskNameRemote.replaceAll("\"", "###");

                String repoIPAddress = null;
                String domain = null;
                String user = null;

                // In this routine the repository host, domain and user are derived from
                // storeDetails itself, using the same UNC and DOMAIN\name rules as elsewhere.
                repoIPAddress = storeDetails.get("REPOSITORY_PATH").toString();
                repoIPAddress = repoIPAddress.substring(2, repoIPAddress.length());

                repoIPAddress = repoIPAddress.split("\\\\")[0];
                String userName = storeDetails.get("USERNAME").toString();

                if (!userName.contains("\\")) {
                    domain = "";
                    user = userName;
                } else {
                    String parts[] = userName.split("\\\\");
                    domain = parts[0];
                    user = parts[1];
                }

                storeDetails.put("REPOSITORY_IP", repoIPAddress);
                storeDetails.put("REPOSITORY_DOMAIN", domain);
                storeDetails.put("REPOSITORY_USER", user);
                boolean confirmLocalCall = false;
                // storeDetails is the first argument and now carries REPOSITORY_IP, DOMAIN and
                // USER. The escaped JSON copy was taken before those puts.
                String result = VMNativeHandlerRemote.writeRevertDiff(storeDetails, hostDetailsJsonwithHash, diskNameRemote, storeDetailsJsonwithHash, incBackupDetailsJsonwithHash, nativeException, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));

                LogWriter.virtual.severe("The revert process remote : " + result);
                try {
                    // Same restart ladder as the other remote calls: codes 1722 or 1726 restart
                    // the agent, a return of 16 allows one retry, and anything else forces the
                    // local call.
                    if (result.contains("RPCException")) {
                        String errorCodeFromException = result.substring(12);
                        if ((errorCodeFromException.equals("1722"))
                                || errorCodeFromException.equals("1726")) {
                            LogWriter.virtual.info("Agent not running. Executing RestartService.bat to attempt restart");
                            LogWriter.virtual.info("remote host username:" + storeDetails.get("USERNAME"));
                            int res = WindowsHandler.executeCommand(storeDetails.get("REPOSITORY_IP").toString(), "\"" + storeDetails.get("USERNAME").toString()
                                    + "\"" + "###" + storeDetails.get("PASSWORD").toString(), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat", true);
                            if (res == 16) {
                                result = VMNativeHandlerRemote.writeRevertDiff(storeDetails, hostDetailsJsonwithHash, diskNameRemote, storeDetailsJsonwithHash, incBackupDetailsJsonwithHash, nativeException, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));
                                LogWriter.virtual.severe("The revert process remote after restart.bat: " + result);
                                if (result.contains("RPCException")) {
                                    confirmLocalCall = true;
                                }
                            } else {
                                LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: " + res);
                                confirmLocalCall = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    confirmLocalCall = true;
                }
                // The local writeRevertDiff returns a Boolean that is only logged. As elsewhere,
                // the outcome comes from nativeException.
                if (result == null || confirmLocalCall || !result.equals("Completed")) {
                    LogWriter.virtual.severe("Local method call: Revert process retry");
                    Boolean resultBoolean = VMNativeHandler.writeRevertDiff(hostDetails, diskName,
                            storeDetails, incBackupDetails, nativeException, diskReadWriteProgress, diskReadWriteControl);
                    LogWriter.virtual.severe("The revert process local : " + resultBoolean);
                }
            } else {
                LogWriter.virtual.severe("Local method call: Revert process");
                Boolean result = VMNativeHandler.writeRevertDiff(hostDetails, diskName,
                        storeDetails, incBackupDetails, nativeException, diskReadWriteProgress, diskReadWriteControl);
                LogWriter.virtual.severe("The revert process local : " + result);
            }
            ProgressManager.getProgressManager().processCompleted("RESTORE", stepId);
            // A native failure writes a status 0 step before throwing, so the catch only sets the
            // disk's status.
            if (nativeException.isExceptionOccured()) {
                LogWriter.virtual.severe(nativeException.toString());
                VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Disk " + diskNumber + " could not be reverted for VM : " + vmName, (new Date().getTime() - startDate.getTime()), 0, nativeException.getMessage(), vmid, stepId, true);
                throw new Exception("A native error has been detected");
            }
            VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Disk " + diskNumber + " successfully reverted for VM : " + vmName, (new Date().getTime() - startDate.getTime()), 1, "Disk " + diskNumber + " successfully reverted", vmid, stepId, true);
            diskReadWriteControl.setStatus(diskNumber, 1);
        } catch (Exception e) {
            diskReadWriteControl.setStatus(diskNumber, 0);
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Full restore of one disk from the repository file named in backupDiskDetail onto the live
     * disk named in liveDiskDetail. Success sets status 1 and failure sets 0.
     */
    private void performFullDiskWrite() {
        try {
            // The backup file becomes VM_BACKUP_DISKPATH and the repository VM folder becomes PATH
            // before storeDetails is serialized, so both reach the remote and local calls.
            // REPOSITORY_VM_PATH must be present, since toString on null throws.
            String diskFile = (String) backupDiskDetail.get("DISK_FILENAME");
            storeDetails.put("VM_BACKUP_DISKPATH", diskFile);
            storeDetails.put("PATH", storeDetails.get("REPOSITORY_VM_PATH").toString());
            String diskName = (String) liveDiskDetail.get("DISK_FILENAME");
            LogWriter.virtual.severe("DISKNAME:   " + diskName);
            NativeException nativeExce = new NativeException();
            DiskReadWriteProgress diskReadWriteProgress = new DiskReadWriteProgress();

            Date startDate = new Date();
            // Restore steps use addRestoreHistorySteps. Elapsed 0, status -1 and id 0 open a step,
            // and the returned id goes into the final call.
            long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Restoring disk " + diskNumber + " for VM : " + vmName, 0, -1, "VM's disks restoration started", vmid, 0, true);
            ProgressManager.getProgressManager().registerProcess("RESTORE", stepId, diskReadWriteProgress);
            // Remote only when the store is not local and AGENT_PUSHED is neither "false" nor
            // "false;-".
            if (((!(Boolean) storeDetails.get("IS_LOCAL")) && (!storeDetails.get("AGENT_PUSHED").equals("false"))) && ((!storeDetails.get("AGENT_PUSHED").equals("false;-")) && (!storeDetails.get("AGENT_PUSHED").equals("false;-")))) {
                LogWriter.virtual.severe("Remote method call: Full Restore");
                if (storeDetails.get("REPOSITORY_VM_PATH") != null) {
                    storeDetails.put("PATH", storeDetails.get("REPOSITORY_VM_PATH").toString());
                }

                //Remote
                String hostDetailsJson = new JSONObject(hostDetails).toString();
                String hostDetailsJsonwithHash = hostDetailsJson.replaceAll("\"", "###");
                hostDetailsJsonwithHash = hostDetailsJsonwithHash.replaceAll(" ", "***");

                String storeDetailsJson = new JSONObject(storeDetails).toString();
                String storeDetailsJsonwithHash = storeDetailsJson.replaceAll("\"", "###");
                storeDetailsJsonwithHash = storeDetailsJsonwithHash.replaceAll(" ", "***");

                String diskNameRemote = diskName;
                diskNameRemote = diskNameRemote.replaceAll(" ", "***");
                diskNameRemote = diskNameRemote.replaceAll("\"", "###");

                String repoIPAddress = null;
                String domain = null;
                String user = null;

                // Host, domain and user come from storeDetails: \\host\share yields host, and
                // DOMAIN\name splits at the backslash.
                repoIPAddress = storeDetails.get("REPOSITORY_PATH").toString();
                repoIPAddress = repoIPAddress.substring(2, repoIPAddress.length());

                repoIPAddress = repoIPAddress.split("\\\\")[0];
                String userName = storeDetails.get("USERNAME").toString();

                if (!userName.contains("\\")) {
                    domain = "";
                    user = userName;
                } else {
                    String parts[] = userName.split("\\\\");
                    domain = parts[0];
                    user = parts[1];
                }

                storeDetails.put("REPOSITORY_IP", repoIPAddress);
                storeDetails.put("REPOSITORY_DOMAIN", domain);
                storeDetails.put("REPOSITORY_USER", user);
                boolean confirmLocalCall = false;
                // Full restore through the agent, followed by the usual ladder: restart on 1722 or
                // 1726, one retry on a return of 16, then the local call unless the reply was
                // exactly "Completed".
                String result = VMNativeHandlerRemote.setFullDiskInfo(storeDetails, hostDetailsJsonwithHash, diskNameRemote, storeDetailsJsonwithHash, nativeExce, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));

                LogWriter.virtual.severe("The full restore result remote : " + result);
                try {
                    if (result.contains("RPCException")) {
                        String errorCodeFromException = result.substring(12);
                        if ((errorCodeFromException.equals("1722"))
                                || errorCodeFromException.equals("1726")) {
                            LogWriter.virtual.info("Agent not running. Executing RestartService.bat to attempt restart");
                            LogWriter.virtual.info("remote host username:" + storeDetails.get("USERNAME"));
                            int res = WindowsHandler.executeCommand(storeDetails.get("REPOSITORY_IP").toString(), "\"" + storeDetails.get("USERNAME").toString()
                                    + "\"" + "###" + storeDetails.get("PASSWORD").toString(), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat", true);
                            if (res == 16) {
                                result = VMNativeHandlerRemote.setFullDiskInfo(storeDetails, hostDetailsJsonwithHash, diskNameRemote, storeDetailsJsonwithHash, nativeExce, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));
                                LogWriter.virtual.severe("The full restore result remote after restart.bat: " + result);
                                if (result.contains("RPCException")) {
                                    confirmLocalCall = true;
                                }
                            } else {
                                LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: " + res);
                                confirmLocalCall = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    confirmLocalCall = true;
                }
                // The local fallback uses the unescaped disk name and the live table, which now
                // also carries the repository keys added above.
                if (result == null || confirmLocalCall || !result.equals("Completed")) {
                    LogWriter.virtual.severe("Local method call: Full Restore retry");
                    result = VMNativeHandler.setFullDiskInfo(hostDetails, diskName,
                            storeDetails, nativeExce, diskReadWriteProgress, diskReadWriteControl);
                    LogWriter.virtual.severe("The full restore result local : " + result);
                }

            } else {
                LogWriter.virtual.severe("Local method call: Full Restore");
                String result = VMNativeHandler.setFullDiskInfo(hostDetails, diskName,
                        storeDetails, nativeExce, diskReadWriteProgress, diskReadWriteControl);
                LogWriter.virtual.severe("The full restore result local : " + result);
            }
            // Closed before the error check so progress ends on failure too.
            ProgressManager.getProgressManager().processCompleted("RESTORE", stepId);
            if (nativeExce.isExceptionOccured()) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(nativeExce));
                LogWriter.virtual.severe(nativeExce.toString());
                VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Disk " + diskNumber + " could not be restored for VM : " + vmName, (new Date().getTime() - startDate.getTime()), 0, nativeExce.getMessage(), vmid, stepId, true);
                throw new Exception("A native error has been detected");
            }
            // Success records elapsed milliseconds and status 1 before the disk is marked 1.
            VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Disk " + diskNumber + " successfully restored for VM : " + vmName, (new Date().getTime() - startDate.getTime()), 1, "Disk " + diskNumber + " successfully restored", vmid, stepId, true);
            diskReadWriteControl.setStatus(diskNumber, 1);
        } catch (Exception e) {
            // Logs and then sets 0. A native failure has already written its status 0 step before
            // throwing.
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            diskReadWriteControl.setStatus(diskNumber, 0);
        }
    }

    /**
     * Type 2 restores a disk from an incremental backup, writing only the extents saved in that
     * backup's incrementalDetails file. When INCREMENTAL_SUPPORTED is false it does a full restore
     * of the disk instead, with the same remote and local ladder.
     */
    private void performIncrementalDiskWrite() {
        try {
            // INCREMENTAL_SUPPORTED must hold a Boolean. A missing value makes the unboxing throw,
            // and the catch sets status 0.
            boolean isIncSupported = (Boolean) backupDiskDetail.get("INCREMENTAL_SUPPORTED");
            String diskFile = (String) backupDiskDetail.get("DISK_FILENAME");
            storeDetails.put("VM_BACKUP_DISKPATH", diskFile);
            storeDetails.put("PATH", storeDetails.get("REPOSITORY_VM_PATH").toString());
            String fileName = (String) liveDiskDetail.get("DISK_FILENAME");

            // Status -1 marks the disk in progress for either branch until 1 or 0 is written.
            diskReadWriteControl.setStatus(diskNumber, -1);
            if (isIncSupported) {
                NativeException nExceptionz = new NativeException();
                DiskReadWriteProgress diskReadWriteProgress = new DiskReadWriteProgress();

                Date startDate = new Date();
                long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Restoring disk " + diskNumber + " for VM : " + vmName, 0, -1, "Restoring disk " + diskNumber + "for VM : " + vmName, vmid, 0, true);
                ProgressManager.getProgressManager().registerProcess("RESTORE", stepId, diskReadWriteProgress);
                Long maxSizeToRestore = 0L;
                // The extents file name is REPOSITORY_VM_PATH, plus the backup file name with each
                // / turned into _, plus __incrementalDetails.txt. The incremental and synthetic
                // reads save files under the same pattern. For folder R\ and vm/disk.vmdk that is
                // R\vm_disk.vmdk__incrementalDetails.txt.
                ArrayList<Hashtable> incBackupDetails = VirtualBackupServerUtil.loadIncBackupDetails(storeDetails.get("REPOSITORY_VM_PATH").toString() + diskFile.replaceAll("/", "_") + "_"
                        + "_" + "incrementalDetails.txt");
                // The progress maximum is the sum of every LENGTH value, so extents of 4096 and
                // 8192 give 12288.
                for (int i = 0; i < incBackupDetails.size(); i++) {
                    maxSizeToRestore = maxSizeToRestore + Long.parseLong(incBackupDetails.get(i).get("LENGTH").toString());
                }
                // With no extents loaded, nothing is written. Unless the exception object was set,
                // the step and the disk status are still reported as success below.
                if (incBackupDetails.size() > 0) {
                    diskReadWriteProgress.setMaximum(maxSizeToRestore);
                    if (((!(Boolean) storeDetails.get("IS_LOCAL")) && (!storeDetails.get("AGENT_PUSHED").equals("false"))) && (!storeDetails.get("AGENT_PUSHED").equals("false;-"))) {
                        //Remote
                        LogWriter.virtual.severe("Remote method call: Incremental Restore");

                        String hostDetailsJson = new JSONObject(hostDetails).toString();
                        String hostDetailsJsonwithHash = hostDetailsJson.replaceAll("\"", "###");
                        hostDetailsJsonwithHash = hostDetailsJsonwithHash.replaceAll(" ", "***");

                        String storeDetailsJson = new JSONObject(storeDetails).toString();
                        String storeDetailsJsonwithHash = storeDetailsJson.replaceAll("\"", "###");
                        storeDetailsJsonwithHash = storeDetailsJsonwithHash.replaceAll(" ", "***");

                        JSONArray incrementalDetailsJsonArray = new JSONArray();

                        for (int j = 0; j < incBackupDetails.size(); j++) {

                            incrementalDetailsJsonArray.put(new JSONObject(incBackupDetails.get(j)));
                        }
                        String incBackupDetailsJson = incrementalDetailsJsonArray.toString();
                        String incBackupDetailsJsonwithHash = incBackupDetailsJson.replaceAll("\"", "###");
                        incBackupDetailsJsonwithHash = incBackupDetailsJsonwithHash.replaceAll(" ", "***");

                        String fileNameRemote = fileName;
                        fileNameRemote = fileNameRemote.replaceAll(" ", "***");
                        fileNameRemote = fileNameRemote.replaceAll("\"", "###");

                        String repoIPAddress = null;
                        String domain = null;
                        String user = null;

                        repoIPAddress = storeDetails.get("REPOSITORY_PATH").toString();
                        repoIPAddress = repoIPAddress.substring(2, repoIPAddress.length());

                        repoIPAddress = repoIPAddress.split("\\\\")[0];
                        String userName = storeDetails.get("USERNAME").toString();

                        if (!userName.contains("\\")) {
                            domain = "";
                            user = userName;
                        } else {
                            String parts[] = userName.split("\\\\");
                            domain = parts[0];
                            user = parts[1];
                        }

                        storeDetails.put("REPOSITORY_IP", repoIPAddress);
                        storeDetails.put("REPOSITORY_DOMAIN", domain);
                        storeDetails.put("REPOSITORY_USER", user);
                        boolean confirmLocalCall = false;
                        String result = VMNativeHandlerRemote.setIncrementalInfo(storeDetails, hostDetailsJsonwithHash, fileNameRemote, storeDetailsJsonwithHash, incBackupDetailsJsonwithHash, nExceptionz, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));
                        LogWriter.virtual.severe("The Incr restore remote : " + result);
                        try {
                            if (result.contains("RPCException")) {
                                String errorCodeFromException = result.substring(12);
                                if ((errorCodeFromException.equals("1722"))
                                        || errorCodeFromException.equals("1726")) {
                                    LogWriter.virtual.info("Agent not running. Executing RestartService.bat to attempt restart");
                                    LogWriter.virtual.info("remote host username:" + storeDetails.get("USERNAME"));
                                    int res = WindowsHandler.executeCommand(storeDetails.get("REPOSITORY_IP").toString(), "\"" + storeDetails.get("USERNAME").toString()
                                            + "\"" + "###" + storeDetails.get("PASSWORD").toString(), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat", true);
                                    if (res == 16) {
                                        result = VMNativeHandlerRemote.setIncrementalInfo(storeDetails, hostDetailsJsonwithHash, fileNameRemote, storeDetailsJsonwithHash, incBackupDetailsJsonwithHash, nExceptionz, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));
                                        LogWriter.virtual.severe("The Incr restore result remote after restart.bat: " + result);
                                        if (result.contains("RPCException")) {
                                            confirmLocalCall = true;
                                        }
                                    } else {
                                        LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: " + res);
                                        confirmLocalCall = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            confirmLocalCall = true;
                        }
                        if (result == null || confirmLocalCall || !result.equals("Completed")) {
                            LogWriter.virtual.severe("Local method call: Incremental Restore retry");
                            result = VMNativeHandler.setIncrementalInfo(hostDetails, fileName,
                                    storeDetails, incBackupDetails, nExceptionz, diskReadWriteProgress, diskReadWriteControl);
                            LogWriter.virtual.severe("The Incr restore result local : " + result);
                        }

                    } else {
                        LogWriter.virtual.severe("Local method call: Incremental Restore");
                        String result = VMNativeHandler.setIncrementalInfo(hostDetails, fileName,
                                storeDetails, incBackupDetails, nExceptionz, diskReadWriteProgress, diskReadWriteControl);
                        LogWriter.virtual.severe("The Incr restore result local : " + result);
                    }
                } else {
                    LogWriter.virtual.severe("Unable to load incremental details");
                }
                ProgressManager.getProgressManager().processCompleted("RESTORE", stepId);
                if (nExceptionz.isExceptionOccured()) {
                    diskReadWriteControl.setStatus(diskNumber, 0);
                    nExceptionz.printStackTrace();
                    LogWriter.virtual.severe(nExceptionz.toString());
                    // The step text says Disk when storeDetails has a backupType entry and
                    // Incremental otherwise.
                    VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Disk " + diskNumber + " could not be ( " + (storeDetails.containsKey("backupType") ? "Disk" : "Incremental") + " ) restored for VM : " + vmName, (new Date().getTime() - startDate.getTime()), 0, nExceptionz.getMessage(), vmid, stepId, true);
                    throw new Exception("A native error has been detected");
                }
                // Status 1 is set before the success step is recorded. If that call throws, the
                // catch replaces it with 0.
                diskReadWriteControl.setStatus(diskNumber, 1);
                VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Disk " + diskNumber + " successfully (" + (storeDetails.containsKey("backupType") ? "Disk" : "Incremental") + ") restored for VM : " + vmName, (new Date().getTime() - startDate.getTime()), 1, "Disk " + diskNumber + " successfully restored", vmid, stepId, true);
            } else {
                // Not incremental: the full backup disk file is written over the live disk file
                // with setFullDiskInfo, through its own step and progress object.
                NativeException nativeE = new NativeException();
                DiskReadWriteProgress diskReadWriteProgress = new DiskReadWriteProgress();

                Date startDate = new Date();

                long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Restoring disk " + diskNumber + " for VM : " + vmName,
                        0, -1,
                        "Restoring disk " + diskNumber + " for VM : " + vmName, vmid, 0, true);
                ProgressManager.getProgressManager().registerProcess("RESTORE", stepId, diskReadWriteProgress);

                LogWriter.virtual.severe("Incremental Restore not supported.");
                if ((!(Boolean) storeDetails.get("IS_LOCAL")) && (!storeDetails.get("AGENT_PUSHED").equals("false"))
                        && (!storeDetails.get("AGENT_PUSHED").equals("false;-"))) {
                    LogWriter.virtual.severe("Remote method call: Full Restore");
                    // PATH is refreshed from REPOSITORY_VM_PATH before storeDetails is serialized,
                    // so the agent sees the repository folder of this VM.
                    if (storeDetails.get("REPOSITORY_VM_PATH") != null) {
                        storeDetails.put("PATH", storeDetails.get("REPOSITORY_VM_PATH").toString());
                    }

                    //Remote
                    String hostDetailsJson = new JSONObject(hostDetails).toString();
                    String hostDetailsJsonwithHash = hostDetailsJson.replaceAll("\"", "###");
                    hostDetailsJsonwithHash = hostDetailsJsonwithHash.replaceAll(" ", "***");

                    String storeDetailsJson = new JSONObject(storeDetails).toString();
                    String storeDetailsJsonwithHash = storeDetailsJson.replaceAll("\"", "###");
                    storeDetailsJsonwithHash = storeDetailsJsonwithHash.replaceAll(" ", "***");

                    String fileNameRemote = fileName;
                    fileNameRemote = fileNameRemote.replaceAll(" ", "***");
                    fileNameRemote = fileNameRemote.replaceAll("\"", "###");

                    String repoIPAddress = null;
                    String domain = null;
                    String user = null;

                    repoIPAddress = storeDetails.get("REPOSITORY_PATH").toString();
                    repoIPAddress = repoIPAddress.substring(2, repoIPAddress.length());

                    repoIPAddress = repoIPAddress.split("\\\\")[0];
                    String userName = storeDetails.get("USERNAME").toString();

                    if (!userName.contains("\\")) {
                        domain = "";
                        user = userName;
                    } else {
                        String parts[] = userName.split("\\\\");
                        domain = parts[0];
                        user = parts[1];
                    }

                    storeDetails.put("REPOSITORY_IP", repoIPAddress);
                    storeDetails.put("REPOSITORY_DOMAIN", domain);
                    storeDetails.put("REPOSITORY_USER", user);
                    boolean confirmLocalCall = false;
                    // Same agent ladder as the incremental branch, but with the full restore call
                    // and the unescaped fileName used for the local fallback.
                    String result = VMNativeHandlerRemote.setFullDiskInfo(storeDetails, hostDetailsJsonwithHash,
                            fileNameRemote, storeDetailsJsonwithHash, nativeE, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));

                    LogWriter.virtual.severe("The full restore result remote : " + result);
                    try {
                        if (result.contains("RPCException")) {
                            String errorCodeFromException = result.substring(12);
                            if ((errorCodeFromException.equals("1722"))
                                    || errorCodeFromException.equals("1726")) {
                                LogWriter.virtual.info("Agent not running. Executing RestartService.bat to attempt restart");
                                LogWriter.virtual.info("remote host username:" + storeDetails.get("USERNAME"));
                                int res = WindowsHandler.executeCommand(storeDetails.get("REPOSITORY_IP").toString(), "\"" + storeDetails.get("USERNAME").toString()
                                        + "\"" + "###" + storeDetails.get("PASSWORD").toString(), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat", true);
                                if (res == 16) {
                                    result = VMNativeHandlerRemote.setFullDiskInfo(storeDetails, hostDetailsJsonwithHash, fileNameRemote, storeDetailsJsonwithHash, nativeE, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));
                                    LogWriter.virtual.severe("The full restore result remote after restart.bat: " + result);
                                    if (result.contains("RPCException")) {
                                        confirmLocalCall = true;
                                    }
                                } else {
                                    LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: " + res);
                                    confirmLocalCall = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        confirmLocalCall = true;
                    }
                    // The local fallback runs whenever the reply is not exactly "Completed",
                    // including after a failed restart.
                    if (result == null || confirmLocalCall || !result.equals("Completed")) {
                        LogWriter.virtual.severe("Local method call: Full Restore retry");
                        result = VMNativeHandler.setFullDiskInfo(hostDetails, fileName,
                                storeDetails, nativeE, diskReadWriteProgress, diskReadWriteControl);
                        LogWriter.virtual.severe("The full restore result local : " + result);
                    }

                } else {
                    LogWriter.virtual.severe("Local method call: Full Restore");
                    String result = VMNativeHandler.setFullDiskInfo(hostDetails, fileName,
                            storeDetails, nativeE, diskReadWriteProgress, diskReadWriteControl);
                    LogWriter.virtual.severe("The full restore result local : " + result);
                }
                ProgressManager.getProgressManager().processCompleted("RESTORE", stepId);
                if (nativeE.isExceptionOccured()) {
                    // The disk is set to 0 before the failure step and the throw, and the outer
                    // catch sets 0 again.
                    diskReadWriteControl.setStatus(diskNumber, 0);
                    LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(nativeE));
                    LogWriter.virtual.severe(nativeE.toString());
                    VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Disk " + diskNumber + " could not be restored for VM : " + vmName, (new Date().getTime() - startDate.getTime()), 0, nativeE.getMessage(), vmid, stepId, true);
                    throw new Exception("A native error has been detected");
                }
                diskReadWriteControl.setStatus(diskNumber, 1);
                VirtualRestoreServerUtil.addRestoreHistorySteps(operationIdentifier, "Disk " + diskNumber + " successfully restored for VM : " + vmName, (new Date().getTime() - startDate.getTime()), 1, "Disk " + diskNumber + " successfully restored", vmid, stepId, true);
            }
        } catch (Exception e) {
            diskReadWriteControl.setStatus(diskNumber, 0);
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Type 1 backs up a whole disk into the repository, remotely through the agent or in process.
     * It then encrypts the written file when IS_ENCRYPTED is set and the local native call did the
     * work.
     */
    private void performFullDiskRead() {
        try {
            DiskReadWriteProgress diskReadWriteProgress = new DiskReadWriteProgress();
            NativeException nException = new NativeException();
            Date startDate = new Date();
            // Backup steps use updateSteps. Elapsed 0, status -1 and id 0 open a step, and the
            // returned id goes into the final calls.
            long stepId = VirtualBackupServerUtil.updateSteps(operationIdentifier, "Reading disk " + diskNumber + " of " + vmName, 0, -1, "Attempting to read disk " + diskNumber + " of " + vmName, vmid, 0, true);
            // Registered under BACKUP rather than RESTORE, matching the processCompleted call
            // below.
            ProgressManager.getProgressManager().registerProcess("BACKUP", stepId, diskReadWriteProgress);
            // Records whether the local native call did the work, the only case in which this
            // routine encrypts afterward.
            boolean isLocalMethod = false;
            if (((!(Boolean) storeDetails.get("IS_LOCAL"))
                    && (!storeDetails.get("AGENT_PUSHED").equals("false")))
                    && (!storeDetails.get("AGENT_PUSHED").equals("false;-"))) {
                LogWriter.virtual.severe("Remote method call: Full Backup");
                //Remote
                String hostDetailsJson = new JSONObject(hostDetails).toString();
                String hostDetailsJsonwithHash = hostDetailsJson.replaceAll("\"", "###");
                hostDetailsJsonwithHash = hostDetailsJsonwithHash.replaceAll(" ", "***");

                String storeDetailsJson = new JSONObject(storeDetails).toString();
                String storeDetailsJsonwithHash = storeDetailsJson.replaceAll("\"", "###");
                storeDetailsJsonwithHash = storeDetailsJsonwithHash.replaceAll(" ", "***");

                // The source disk name comes from VM_FULL_DISK_NAME, which run() ensures is
                // present, and is escaped like the JSON.
                String diskFile = storeDetails.get("VM_FULL_DISK_NAME").toString();
                diskFile = diskFile.replaceAll(" ", "***");
                diskFile = diskFile.replaceAll("\"", "###");

                String repoIPAddress = null;
                String domain = null;
                String user = null;

                repoIPAddress = storeDetails.get("REPOSITORY_PATH").toString();
                repoIPAddress = repoIPAddress.substring(2, repoIPAddress.length());

                repoIPAddress = repoIPAddress.split("\\\\")[0];
                String userName = storeDetails.get("USERNAME").toString();

                if (!userName.contains("\\")) {
                    domain = "";
                    user = userName;
                } else {
                    String parts[] = userName.split("\\\\");
                    domain = parts[0];
                    user = parts[1];
                }

                storeDetails.put("REPOSITORY_IP", repoIPAddress);
                storeDetails.put("REPOSITORY_DOMAIN", domain);
                storeDetails.put("REPOSITORY_USER", user);
                boolean confirmLocalCall = false;
                // Remote full read, then the usual ladder of restart, retry and local fallback
                // based on the reply text.
                String result = VMNativeHandlerRemote.getFullDiskInfo(storeDetails, hostDetailsJsonwithHash, diskFile, storeDetailsJsonwithHash, nException, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));
                LogWriter.virtual.severe("The full backup result remote : " + result);
                try {
                    if (result.contains("RPCException")) {
                        String errorCodeFromException = result.substring(12);
                        if ((errorCodeFromException.equals("1722"))
                                || errorCodeFromException.equals("1726")) {
                            LogWriter.virtual.info("Agent not running. Executing RestartService.bat to attempt restart");
                            LogWriter.virtual.info("remote host username:" + storeDetails.get("USERNAME"));
                            int res = WindowsHandler.executeCommand(storeDetails.get("REPOSITORY_IP").toString(), "\"" + storeDetails.get("USERNAME").toString()
                                    + "\"" + "###" + storeDetails.get("PASSWORD").toString(), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat", true);
                            if (res == 16) {
                                result = VMNativeHandlerRemote.getFullDiskInfo(storeDetails, hostDetailsJsonwithHash, diskFile, storeDetailsJsonwithHash, nException, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));
                                LogWriter.virtual.severe("The full backup result remote after restart.bat: " + result);
                                if (result.contains("RPCException")) {
                                    confirmLocalCall = true;
                                }
                            } else {
                                LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: " + res);
                                confirmLocalCall = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    confirmLocalCall = true;
                }
                // Any reply other than "Completed" switches to the local read, and isLocalMethod
                // records it so encryption runs afterward.
                if (result == null || confirmLocalCall || !result.equals("Completed")) {
                    isLocalMethod = true;
                    LogWriter.virtual.severe("Local method call: Full Backup retry");
                    result = VMNativeHandler.getFullDiskInfo(hostDetails, storeDetails.get("VM_FULL_DISK_NAME").toString(),
                            storeDetails, nException, diskReadWriteProgress, diskReadWriteControl);
                    LogWriter.virtual.severe("The full backup result local : " + result);
                }

            } else {
                isLocalMethod = true;
                LogWriter.virtual.severe("Local method call: Full Backup");
                String result = VMNativeHandler.getFullDiskInfo(hostDetails, storeDetails.get("VM_FULL_DISK_NAME").toString(),
                        storeDetails, nException, diskReadWriteProgress, diskReadWriteControl);
                LogWriter.virtual.severe("The full backup result local : " + result);
            }
            ProgressManager.getProgressManager().processCompleted("BACKUP", stepId);
            if (nException.isExceptionOccured()) {
                LogWriter.virtual.severe(nException.toString());
                // The failure step passes 0 elapsed. The success step divides milliseconds by
                // 1000, so 65,400 ms records 65.
                VirtualBackupServerUtil.updateSteps(operationIdentifier, "Reading disk " + diskNumber + " of " + vmName, 0, 0, nException.getMessage(), vmid, stepId, true);
                throw new Exception("A native error has been detected");
            }
            VirtualBackupServerUtil.updateSteps(operationIdentifier, "Reading disk " + diskNumber + " of " + vmName, (new Date().getTime() - startDate.getTime()) / 1000, 1, "Reading disk " + diskNumber + " of " + vmName + " completed", vmid, stepId, true);
            LogWriter.virtual.severe("isEncrypted : " + storeDetails.get("IS_ENCRYPTED"));
            // Encryption applies only when the local path wrote the file. IS_ENCRYPTED must hold a
            // Boolean, or the cast fails and the disk is marked 0.
            if ((Boolean) storeDetails.get("IS_ENCRYPTED") && isLocalMethod) {
                startDate = new Date();
                // Encryption gets its own step, opened with false as the last argument, unlike the
                // read step.
                stepId = VirtualBackupServerUtil.updateSteps(operationIdentifier, "Encrypting disk " + diskNumber + " of " + vmName, 0, -1, "Attempting to encrypt disk " + diskNumber + " of " + vmName, vmid, 0, false);
                // The file to encrypt is REPOSITORY_VM_PATH plus VM_BACKUP_DISKPATH with each /
                // replaced by _, and the key comes from SECRETKEY.
                String filePath = storeDetails.get("REPOSITORY_VM_PATH").toString() + storeDetails.get("VM_BACKUP_DISKPATH").toString().replace("/", "_");
                String secretKey = storeDetails.get("SECRETKEY").toString();
                boolean isEncrypted = VMNativeHandler.encryptFile(filePath, secretKey, nException);
                // encryptFile's boolean decides the outcome. A false return records status 0 on
                // the encryption step and throws, so the disk is marked 0.
                if (!isEncrypted) {
                    VirtualBackupServerUtil.updateSteps(operationIdentifier, "Encrypting disk " + diskNumber + " of " + vmName, 0, 0, vmName + ": A native error has occurred during encryption", vmid, stepId, false);
                    throw new Exception("A native error has been detected during encryption");
                }
                VirtualBackupServerUtil.updateSteps(operationIdentifier, "Encrypting disk " + diskNumber + " of " + vmName, (new Date().getTime() - startDate.getTime()) / 1000, 1, "Encrypting disk " + diskNumber + " of " + vmName + " completed", vmid, stepId, false);
            }
            diskReadWriteControl.setStatus(diskNumber, 1);

        } catch (Exception e) {
            diskReadWriteControl.setStatus(diskNumber, 0);
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }

    }

    /**
     * Type 3 backs up only the blocks changed since the disk's last change ID, or every allocated
     * block for a star backup. It saves their extent list beside the backup so an incremental
     * write can replay it, then reads those blocks through the agent or the local native call.
     */
    private void performIncrementalDiskRead() {

        long startPosition = 0;
        try {
            Long maxSizeToBackup = 0L;
            ArrayList<Hashtable> incBackupDetails = new ArrayList<Hashtable>();
            int diskId = Integer.parseInt(liveDiskDetail.get("DISK_ID").toString());
            long capacity = Long.parseLong(liveDiskDetail.get("CAPACITY").toString());
            String fileName = liveDiskDetail.get("DISK_FILENAME").toString();

            // For a star backup "*" is passed as the change ID, which asks queryChangedDiskAreas
            // for every allocated area instead of changes since a stored ID.
            String changeId = "*";
            if (!isStarBackup) {
                changeId = (String) changeInfo.get((long) diskId);
            }

            LogWriter.virtual.severe("The change : " + changeId + " The disk Id : " + diskId);
            do {
                DiskChangeInfo dskInfo = vmOperations.getVimPort().queryChangedDiskAreas(vmOperations.getVmRef(), vmOperations.getSnapMor(), diskId, startPosition, changeId);
                List<DiskChangeExtent> changeList = dskInfo.getChangedArea();
                for (DiskChangeExtent diskChange : changeList) {
                    long length = diskChange.getLength();
                    long offset = diskChange.getStart();
                    Hashtable incDetail = new Hashtable();
                    incDetail.put("OFFSET", new Long(offset).toString());
                    incDetail.put("LENGTH", new Long(length).toString());
                    // Lengths are summed while collecting, giving the progress maximum set after
                    // the step is opened.
                    maxSizeToBackup = maxSizeToBackup + length;
                    incBackupDetails.add(incDetail);
                }
                startPosition = dskInfo.getLength() + dskInfo.getStartOffset();
            } while (startPosition < capacity);

            LogWriter.virtual.severe("The stats to be sent to native : " + incBackupDetails.size());

            //SAVING THE INCBACKUP DETAILS TO FILE
            String repoPath = (String) storeDetails.get("REPOSITORY_VM_PATH");
            // Saved as __incrementalDetails.txt next to the disk's backup, keyed by the live disk
            // name with / turned into _. The incremental write loads the same pattern keyed by the
            // backup file name.
            File file = new File(repoPath + fileName.replaceAll("/", "_") + "_" + "_incrementalDetails.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream sfos = null;
            try {
                sfos = new FileOutputStream(file);
                // Saves the list's toString form, with one OFFSET and LENGTH pair per entry.
                // FileOutputStream replaces any earlier content of the file.
                sfos.write(incBackupDetails.toString().getBytes());
            } catch (Exception e) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                throw e;
            } finally {
                sfos.close();
            }

            NativeException nativeException = new NativeException();

            // Both keys are set before storeDetails is serialized below, so the agent, the local
            // call and the encryption path all see this disk's name.
            storeDetails.put("VM_BACKUP_DISKPATH", fileName);
            storeDetails.put("VM_FULL_DISK_NAME", fileName);

            DiskReadWriteProgress diskReadWriteProgress = new DiskReadWriteProgress();
            Date startDate = new Date();
            // The step title says Full when storeDetails has a backupType entry and Incremental
            // otherwise, and the same test is repeated for the final updates.
            long stepId = VirtualBackupServerUtil.updateSteps(operationIdentifier, (storeDetails.containsKey("backupType") ? "Full" : "Incremental") + " backup of disk " + diskNumber + " of " + vmName, 0, -1, "Incremental backup of disk " + diskNumber + " started", vmid, 0, true);
            ProgressManager.getProgressManager().registerProcess("BACKUP", stepId, diskReadWriteProgress);
            diskReadWriteProgress.setMaximum(maxSizeToBackup);
            boolean isLocalMethod = false;
            if (((!(Boolean) storeDetails.get("IS_LOCAL")) && (!storeDetails.get("AGENT_PUSHED").equals("false"))) && (!storeDetails.get("AGENT_PUSHED").equals("false;-"))) {
                LogWriter.virtual.severe("Remote method call: Incremental Backup");
                //Remote
                String hostDetailsJson = new JSONObject(hostDetails).toString();
                String hostDetailsJsonwithHash = hostDetailsJson.replaceAll("\"", "###");
                hostDetailsJsonwithHash = hostDetailsJsonwithHash.replaceAll(" ", "***");

                String storeDetailsJson = new JSONObject(storeDetails).toString();
                String storeDetailsJsonwithHash = storeDetailsJson.replaceAll("\"", "###");
                storeDetailsJsonwithHash = storeDetailsJsonwithHash.replaceAll(" ", "***");

                JSONArray incrementalDetailsJsonArray = new JSONArray();

                for (int j = 0; j < incBackupDetails.size(); j++) {

                    incrementalDetailsJsonArray.put(new JSONObject(incBackupDetails.get(j)));
                }
                String incBackupDetailsJson = incrementalDetailsJsonArray.toString();
                String incBackupDetailsJsonwithHash = incBackupDetailsJson.replaceAll("\"", "###");
                incBackupDetailsJsonwithHash = incBackupDetailsJsonwithHash.replaceAll(" ", "***");

                String fileNameRemote = fileName;
                fileNameRemote = fileNameRemote.replaceAll(" ", "***");
                fileNameRemote = fileNameRemote.replaceAll("\"", "###");

                String repoIPAddress = null;
                String domain = null;
                String user = null;

                repoIPAddress = storeDetails.get("REPOSITORY_PATH").toString();
                repoIPAddress = repoIPAddress.substring(2, repoIPAddress.length());

                repoIPAddress = repoIPAddress.split("\\\\")[0];
                String userName = storeDetails.get("USERNAME").toString();

                if (!userName.contains("\\")) {
                    domain = "";
                    user = userName;
                } else {
                    String parts[] = userName.split("\\\\");
                    domain = parts[0];
                    user = parts[1];
                }

                storeDetails.put("REPOSITORY_IP", repoIPAddress);
                storeDetails.put("REPOSITORY_DOMAIN", domain);
                storeDetails.put("REPOSITORY_USER", user);
                boolean confirmLocalCall = false;
                // Remote incremental read carrying the escaped extent list. The restart ladder and
                // local fallback follow as in the other routines.
                String result = VMNativeHandlerRemote.getIncrementalInfo(storeDetails, hostDetailsJsonwithHash, fileNameRemote, storeDetailsJsonwithHash, incBackupDetailsJsonwithHash, nativeException, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));
                LogWriter.virtual.severe("The Incr backup remote : " + result);
                try {
                    if (result.contains("RPCException")) {
                        String errorCodeFromException = result.substring(12);
                        if ((errorCodeFromException.equals("1722"))
                                || errorCodeFromException.equals("1726")) {
                            LogWriter.virtual.info("Agent not running. Executing RestartService.bat to attempt restart");
                            LogWriter.virtual.info("remote host username:" + storeDetails.get("USERNAME"));
                            int res = WindowsHandler.executeCommand(storeDetails.get("REPOSITORY_IP").toString(), "\"" + storeDetails.get("USERNAME").toString()
                                    + "\"" + "###" + storeDetails.get("PASSWORD").toString(), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat", true);
                            if (res == 16) {
                                result = VMNativeHandlerRemote.getIncrementalInfo(storeDetails, hostDetailsJsonwithHash, fileNameRemote, storeDetailsJsonwithHash, incBackupDetailsJsonwithHash, nativeException, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));
                                LogWriter.virtual.severe("The Incr backup result remote after restart.bat: " + result);
                                if (result.contains("RPCException")) {
                                    confirmLocalCall = true;
                                }
                            } else {
                                LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: " + res);
                                confirmLocalCall = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    confirmLocalCall = true;
                }
                // The local fallback reads the same extents from the unescaped list and sets
                // isLocalMethod so encryption can follow.
                if (result == null || confirmLocalCall || !result.equals("Completed")) {
                    isLocalMethod = true;
                    LogWriter.virtual.severe("Local method call: Incremental Backup retry");
                    result = VMNativeHandler.getIncrementalInfo(hostDetails, fileName,
                            storeDetails, incBackupDetails, nativeException, diskReadWriteProgress, diskReadWriteControl);
                    LogWriter.virtual.severe("The Incr backup result local : " + result);
                }

            } else {
                isLocalMethod = true;
                LogWriter.virtual.severe("Local method call: Incremental Backup");
                String result = VMNativeHandler.getIncrementalInfo(hostDetails, fileName,
                        storeDetails, incBackupDetails, nativeException, diskReadWriteProgress, diskReadWriteControl);
                LogWriter.virtual.severe("The Incr backup result local : " + result);
            }
            ProgressManager.getProgressManager().processCompleted("BACKUP", stepId);
            if (nativeException.isExceptionOccured()) {
                LogWriter.virtual.severe(nativeException.toString());
                // A native failure is recorded with status 2 and a message announcing a fall back
                // to a full backup. This routine itself only throws, and the catch sets status 0.
                VirtualBackupServerUtil.updateSteps(operationIdentifier,
                        (storeDetails.containsKey("backupType") ? "Full" : "Incremental") + " backup of disk " + diskNumber + " of " + vmName,
                        0,
                        2,
                        nativeException.getMessage() + ". Falling back to direct full backup",
                        vmid,
                        stepId,
                        true);

                throw new Exception("A native error has been detected");
            }
            VirtualBackupServerUtil.updateSteps(operationIdentifier,
                    (storeDetails.containsKey("backupType") ? "Full" : "Incremental") + " backup of disk " + diskNumber + " of " + vmName,
                    (new Date().getTime() - startDate.getTime()) / 1000,
                    1,
                    "Incremental backup of disk " + diskNumber + " completed",
                    vmid,
                    stepId,
                    true);
            LogWriter.virtual.severe("isEncrypted : " + storeDetails.get("IS_ENCRYPTED"));
            // Encrypts only when the local method ran, using the VM_BACKUP_DISKPATH set earlier to
            // this disk's file name.
            if ((Boolean) storeDetails.get("IS_ENCRYPTED") && isLocalMethod) {
                startDate = new Date();
                stepId = VirtualBackupServerUtil.updateSteps(operationIdentifier, "Encrypting disk " + diskNumber + " of " + vmName, 0, -1, "Attempting to encrypt disk " + diskNumber + " of " + vmName, vmid, 0, false);
                String filePath = storeDetails.get("REPOSITORY_VM_PATH").toString() + storeDetails.get("VM_BACKUP_DISKPATH").toString().replace("/", "_");
                String secretKey = storeDetails.get("SECRETKEY").toString();
                boolean isEncrypted = VMNativeHandler.encryptFile(filePath, secretKey, nativeException);
                if (!isEncrypted) {
                    VirtualBackupServerUtil.updateSteps(operationIdentifier, "Encrypting disk " + diskNumber + " of " + vmName, 0, 0, vmName + ": A native error has occurred during encryption", vmid, stepId, false);
                    throw new Exception("A native error has been detected during encryption");
                }
                VirtualBackupServerUtil.updateSteps(operationIdentifier, "Encrypting disk " + diskNumber + " of " + vmName, (new Date().getTime() - startDate.getTime()) / 1000, 1, "Encrypting disk " + diskNumber + " of " + vmName + " completed", vmid, stepId, false);
            }
            diskReadWriteControl.setStatus(diskNumber, 1);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            diskReadWriteControl.setStatus(diskNumber, 0);
        }
    }

    /**
     * Type 6 builds a new full backup from the earlier backups plus the blocks changed since the
     * last one, merged by MergeUtils. It saves the merged extent list and has the native layer
     * assemble the file. The remote path has no local retry.
     */
    private void performSyntheticDiskRead() {
        LogWriter.virtual.info("DiskReadWriteThread.performSyntheticDiskRead()");
        LogWriter.virtual.info("DiskReadWriteThread Virtual Machine [" + vmName + "]");
        LogWriter.virtual.info("DiskReadWriteThread Disk Number [" + diskNumber + "]");
        Date startDate = new Date();
        long stepId = -1;
        try {
            // getLong throws on a missing key before any step exists. The catch then records its
            // step with stepId -1.
            Long fullbackupVmIdentifier = (Long) options.getLong("FULL_BACKUP_VM_IDENTIFIER");
            Long operationOrder = (Long) options.getLong("OPERATION_ORDER");
            int diskId = Integer.parseInt(liveDiskDetail.get("DISK_ID").toString());
            // Loads the backups of this full-backup chain with OPERATION_ORDER - 1, so an order of
            // 3 passes 2.
            ArrayList backedupDetailsList = RevertUtil.getBackedUpDetailsList(fullbackupVmIdentifier, operationOrder - 1);

            long capacity = Long.parseLong(liveDiskDetail.get("CAPACITY").toString());
            String diskName = liveDiskDetail.get("DISK_FILENAME").toString();

            long startPosition = 0;
            ArrayList<Hashtable> latestIncrementalDetails = new ArrayList<Hashtable>();
            String changeId = liveDiskDetail.getString("CHANGE_ID");
            // The step is opened before the change query, so a query failure is recorded by the
            // catch against this step.
            stepId = VirtualBackupServerUtil.updateSteps(operationIdentifier, "Full backup of disk " + diskNumber + " attached to " + vmName, 0,
                    -1,
                    "Full backup of disk " + diskNumber + " attached to " + vmName, vmid, 0, true);

            DiskReadWriteProgress diskReadWriteProgress = new DiskReadWriteProgress();
            ProgressManager.getProgressManager().registerProcess("BACKUP", stepId, diskReadWriteProgress);
            // The disk shows -1 while the change query, merge and write run.
            diskReadWriteControl.setStatus(diskNumber, -1);
            LogWriter.virtual.severe("The change : " + changeId + " The disk Id : " + diskId);

            do {
                DiskChangeInfo dskInfo = vmOperations.getVimPort().queryChangedDiskAreas(vmOperations.getVmRef(), vmOperations.getSnapMor(), diskId, startPosition, changeId);
                List<DiskChangeExtent> changeList = dskInfo.getChangedArea();
                for (DiskChangeExtent diskChange : changeList) {
                    long length = diskChange.getLength();
                    long offset = diskChange.getStart();
                    Hashtable incDetail = new Hashtable();
                    incDetail.put("OFFSET", new Long(offset).toString());
                    incDetail.put("LENGTH", new Long(length).toString());
                    latestIncrementalDetails.add(incDetail);
                }
                startPosition = dskInfo.getLength() + dskInfo.getStartOffset();
            } while (startPosition < capacity);

            //MERGING THE FULL AND LATEST INCREMENTALS
            Hashtable retValue = MergeUtils.backupMergeControlCenter(backedupDetailsList, liveDiskDetail, latestIncrementalDetails);
            LogWriter.virtual.severe("The stats to be sent to native : " + ((ArrayList<Hashtable>) retValue.get("MERGED_ARRAYLIST")).size());

            //SAVING THE INCBACKUP DETAILS TO FILE
            String repoPath = (String) storeDetails.get("REPOSITORY_VM_PATH");

            File file = new File(repoPath + liveDiskDetail.get("DISK_FILENAME").toString().replaceAll("/", "_") + "_" + "_incrementalDetails.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream sfos = null;
            try {
                sfos = new FileOutputStream(file);
                ArrayList temporary = new ArrayList<Hashtable>();
                for (int i = 0; i < ((ArrayList<Hashtable>) retValue.get("MERGED_ARRAYLIST")).size(); i++) {
                    // Each entry is copied before SEEKLENGTH and FILEINDEX are removed, so only
                    // the saved file loses them. The merged entries sent to native code keep both
                    // keys.
                    Hashtable temphashTable = new Hashtable(((ArrayList<Hashtable>) retValue.get("MERGED_ARRAYLIST")).get(i));
                    temphashTable.remove("SEEKLENGTH");
                    temphashTable.remove("FILEINDEX");
                    temporary.add(temphashTable);
                }
                sfos.write(temporary.toString().getBytes());
            } catch (Exception e) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                throw e;
            } finally {
                sfos.close();
            }

            // Repository details for the remote call come from the first backup's repository, read
            // by its REPOSITORY_ID.
            Hashtable fullbackuprepoDetails = RevertUtil.getRepositoryDetails(Long.parseLong(((Hashtable) backedupDetailsList.get(0)).get("REPOSITORY_ID").toString()));

            NativeException nExceptionz = new NativeException();

            if (retValue == null) {
                LogWriter.virtual.severe("Error in merging arraylists");
                throw new Exception("Error in merging differential information.");
            }

            if ((!(Boolean) storeDetails.get("IS_LOCAL")) && (!storeDetails.get("AGENT_PUSHED").equals("false"))) {
                LogWriter.virtual.severe("Remote method call: createSyntheticFullBackup");
                String hostDetailsJson = new JSONObject(hostDetails).toString();
                String hostDetailsJsonwithHash = hostDetailsJson.replaceAll("\"", "###");
                hostDetailsJsonwithHash = hostDetailsJsonwithHash.replaceAll(" ", "***");

                String storeDetailsJson = new JSONObject(storeDetails).toString();
                String storeDetailsJsonwithHash = storeDetailsJson.replaceAll("\"", "###");
                storeDetailsJsonwithHash = storeDetailsJsonwithHash.replaceAll(" ", "***");

                JSONArray incrementalDetailsJsonArray = new JSONArray();
                for (int j = 0; j < ((ArrayList<Hashtable>) retValue.get("MERGED_ARRAYLIST")).size(); j++) {
                    incrementalDetailsJsonArray.put(new JSONObject(((ArrayList<Hashtable>) retValue.get("MERGED_ARRAYLIST")).get(j).toString()));
                }
                String incBackupDetailsJson = incrementalDetailsJsonArray.toString();
                String incBackupDetailsJsonwithHash = incBackupDetailsJson.replaceAll("\"", "###");
                incBackupDetailsJsonwithHash = incBackupDetailsJsonwithHash.replaceAll(" ", "***");

                // For filelist
                JSONArray fileListJsonArray = new JSONArray();
                for (int j = 0; j < ((ArrayList<Hashtable>) retValue.get("FILELIST")).size(); j++) {
                    fileListJsonArray.put(new JSONObject(((ArrayList<Hashtable>) retValue.get("FILELIST")).get(j).toString()));
                }
                String fileObjectJson = fileListJsonArray.toString();

                String fileObjectJsonwithHash = fileObjectJson.replaceAll("\"", "###");
                fileObjectJsonwithHash = fileObjectJsonwithHash.replaceAll(" ", "***");

                String fileNameRemote = liveDiskDetail.getString("DISK_FILENAME");
                fileNameRemote = fileNameRemote.replaceAll(" ", "***");
                fileNameRemote = fileNameRemote.replaceAll("\"", "###");
                String repoIPAddress = null;
                String domain = null;
                String user = null;

                repoIPAddress = fullbackuprepoDetails.get("REPOSITORY_PATH").toString();
                repoIPAddress = repoIPAddress.substring(2, repoIPAddress.length());

                repoIPAddress = repoIPAddress.split("\\\\")[0];
                String userName = fullbackuprepoDetails.get("USERNAME").toString();

                if (!userName.contains("\\")) {
                    domain = "";
                    user = userName;
                } else {
                    String parts[] = userName.split("\\\\");
                    domain = parts[0];
                    user = parts[1];
                }

                fullbackuprepoDetails.put("REPOSITORY_IP", repoIPAddress);
                fullbackuprepoDetails.put("REPOSITORY_DOMAIN", domain);
                fullbackuprepoDetails.put("REPOSITORY_USER", user);

                boolean confirmLocalCall = false;
                // Remote synthetic build. Host, domain and user come from the first backup's
                // repository, and the restart uses that repository's credentials.
                String result = VMNativeHandlerRemote.createSyntheticFullBackup(fullbackuprepoDetails,
                        hostDetailsJsonwithHash, fileNameRemote, storeDetailsJsonwithHash, incBackupDetailsJsonwithHash,
                        fileObjectJsonwithHash, nExceptionz, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));
                LogWriter.virtual.severe("The createSyntheticFullBackup remote : " + result);
                try {
                    if (result.contains("RPCException")) {
                        String errorCodeFromException = result.substring(12);
                        if ((errorCodeFromException.equals("1722"))
                                || errorCodeFromException.equals("1726")) {
                            LogWriter.virtual.info("Agent not running. Executing RestartService.bat to attempt restart");
                            LogWriter.virtual.info("remote host username:" + fullbackuprepoDetails.get("USERNAME"));
                            int res = WindowsHandler.executeCommand(fullbackuprepoDetails.get("REPOSITORY_IP").toString(), "\"" + fullbackuprepoDetails.get("USERNAME").toString()
                                    + "\"" + "###" + fullbackuprepoDetails.get("PASSWORD").toString(), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat", true);
                            if (res == 16) {
                                result = VMNativeHandlerRemote.createSyntheticFullBackup(fullbackuprepoDetails,
                                        hostDetailsJsonwithHash, fileNameRemote, storeDetailsJsonwithHash, incBackupDetailsJsonwithHash,
                                        fileObjectJsonwithHash, nExceptionz, diskReadWriteProgress, diskReadWriteControl, String.valueOf(stepId));
                                LogWriter.virtual.severe("The createSyntheticFullBackup remote after restart.bat: " + result);
                                if (result.contains("RPCException")) {
                                    confirmLocalCall = true;
                                }
                            } else {
                                LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: " + res);
                                confirmLocalCall = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    confirmLocalCall = true;
                }
                // Unlike the other routines, a failed remote call is not retried locally. The
                // exception object is marked as occurred with abort details, so the check below
                // records the failure.
                if (result == null || confirmLocalCall || !result.equals("Completed")) {
                    LogWriter.virtual.severe("Remote fallbackup for synthetic takes performance hits. Hence failing to normal backups");
                    nExceptionz.setExceptionOccured(true);
                    nExceptionz.setAPIName("Aborted from DiskReadWriteThread");
                    nExceptionz.setLineNumber(0);
                    nExceptionz.setErrorCode(0);
                    nExceptionz.setModuleName("Aborted from DiskReadWriteThread");
                }
            } else {
                LogWriter.virtual.severe("Local method call: createSyntheticFullBackup");
                // The local build receives the merged and file lists directly, with the same
                // progress and control objects.
                String result = VMNativeHandler.createSyntheticFullBackup(hostDetails,
                        liveDiskDetail.getString("DISK_FILENAME"), storeDetails,
                        (ArrayList<Hashtable>) retValue.get("MERGED_ARRAYLIST"), (ArrayList<Hashtable>) retValue.get("FILELIST"), nExceptionz,
                        diskReadWriteProgress, diskReadWriteControl);
                LogWriter.virtual.severe("The createSyntheticFullBackup result local : " + result);
            }

            ProgressManager.getProgressManager().processCompleted("BACKUP", stepId);
            if (nExceptionz.isExceptionOccured()) {
                diskReadWriteControl.setStatus(diskNumber, 0);
                nExceptionz.printStackTrace();
                LogWriter.virtual.severe(nExceptionz.toString());
                // The failure step uses status 2 and the native message. The thrown exception then
                // reaches the catch, which updates the step again with status 2 and its own
                // message.
                VirtualBackupServerUtil.updateSteps(operationIdentifier, "Disk " + diskNumber + " of " + vmName + " could not be backed up." + vmName, (new Date().getTime() - startDate.getTime()) / 1000, 2, nExceptionz.getMessage(), vmid, stepId, true);
                throw new Exception("A native error has been detected during synthetic full backup");
            }
            diskReadWriteControl.setStatus(diskNumber, 1);
            VirtualBackupServerUtil.updateSteps(operationIdentifier, "Disk " + diskNumber + " of " + vmName + " has been successfully backed up.", (new Date().getTime() - startDate.getTime()) / 1000, 1, "Disk " + diskNumber + " successfully restored", vmid, stepId, true);

            LogWriter.virtual.severe("isEncrypted : " + storeDetails.get("IS_ENCRYPTED"));
            // Encrypts only when IS_LOCAL is true, whichever path did the work. The full and
            // incremental reads instead test whether the local method ran.
            if ((Boolean) storeDetails.get("IS_ENCRYPTED") && (Boolean) storeDetails.get("IS_LOCAL")) {
                startDate = new Date();
                stepId = VirtualBackupServerUtil.updateSteps(operationIdentifier, "Encrypting disk " + diskNumber + " of " + vmName, 0, -1, "Attempting to encrypt disk " + diskNumber + " of " + vmName, vmid, 0, false);
                String filePath = storeDetails.get("REPOSITORY_VM_PATH").toString() + storeDetails.get("VM_BACKUP_DISKPATH").toString().replace("/", "_");
                String secretKey = storeDetails.get("SECRETKEY").toString();
                boolean isEncrypted = VMNativeHandler.encryptFile(filePath, secretKey, nExceptionz);
                if (!isEncrypted) {
                    VirtualBackupServerUtil.updateSteps(operationIdentifier, "Encrypting disk " + diskNumber + " of " + vmName, 0, 0, vmName + ": A native error has occured during encryption", vmid, stepId, false);
                    throw new Exception("A native error has been detected during encryption");
                }
                VirtualBackupServerUtil.updateSteps(operationIdentifier, "Encrypting disk " + diskNumber + " of " + vmName, (new Date().getTime() - startDate.getTime()) / 1000, 1, "Encrypting disk " + diskNumber + " of " + vmName + " completed", vmid, stepId, false);
            }

            LogWriter.virtual.severe("The stats to be sent to native : " + latestIncrementalDetails.size());
        } catch (Exception e) {
            // Runs for every exception, including the native and encryption failures, so those
            // failures get a second status 2 update on the step held in stepId.
            VirtualBackupServerUtil.updateSteps(operationIdentifier, "Disk " + diskNumber + " of " + vmName + " could not be backed up." + vmName, (new Date().getTime() - startDate.getTime()) / 1000, 2, "Disk read was interrupted", vmid, stepId, true);
            diskReadWriteControl.setStatus(diskNumber, 0);
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Type 10 copies a VM disk to the target host. It merges backup extents with the blocks
     * changed since the backup's change ID, read through a snapshot of the source. The repository
     * share is connected for local work and disconnected in finally when the store is not local.
     */
    private void performSyntheticMigration() {
        LogWriter.virtual.info("DiskReadWriteThread.performSyntheticMigration()");
        LogWriter.virtual.info("DiskReadWriteThread Virtual Machine [" + vmName + "]");
        LogWriter.virtual.info("DiskReadWriteThread Disk Number [" + diskNumber + "]");
        long stepId = -1;
        Date startDate = new Date();
        try {
            Long backupVmIdentifier = (Long) options.getLong("BACKUP_VM_IDENTIFIER");

            // Loads every backup recorded for BACKUP_VM_IDENTIFIER. Entry 0 gives the repository
            // used for the remote call.
            ArrayList backedupDetailsList = RevertUtil.getBackedUpDetailsList(backupVmIdentifier);
            // Migration type 10 is passed literally on every step call rather than read from
            // options.
            stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Migrating disk " + diskNumber + " to VM " + vmName,
                    0, -1,
                    "Disk migration started", vmid, 0, true, 10);

            long capacity = Long.parseLong(liveDiskDetail.get("CAPACITY").toString());
            int diskId = Integer.parseInt(liveDiskDetail.get("DISK_ID").toString());

            long startPosition = 0;
            ArrayList<Hashtable> latestIncrementalDetails = new ArrayList<Hashtable>();
            String changeId = backupDiskDetail.getString("CHANGE_ID");
            DiskReadWriteProgress diskReadWriteProgress = new DiskReadWriteProgress();
            ProgressManager.getProgressManager().registerProcess("RESTORE", stepId, diskReadWriteProgress);
            // The disk shows -1 from here until the final 1 or 0.
            diskReadWriteControl.setStatus(diskNumber, -1);
            LogWriter.virtual.severe("The change : " + changeId + " The disk Id : " + diskId);

            // Fetched before the list can be cleared below, so the first backup's repository is
            // used even when the change ID is empty.
            Hashtable fullbackuprepoDetails = RevertUtil.getRepositoryDetails(Long.parseLong(((Hashtable) backedupDetailsList.get(0)).get("REPOSITORY_ID").toString()));

            // An empty change ID means the whole disk: one extent from 0 spanning CAPACITY times
            // 1024, with an empty backup list. A CAPACITY of 1024 gives a LENGTH of 1048576.
            if (changeId.isEmpty()) {
                Hashtable incDetail = new Hashtable();
                incDetail.put("OFFSET", new Long(0).toString());
                incDetail.put("LENGTH", new Long(capacity * 1024).toString());
                latestIncrementalDetails.add(incDetail);
                backedupDetailsList = new ArrayList();
            } else {
                // Otherwise the restore record for this migration must exist with a non-null
                // OPTIONS, and vmOperations must hold a snapshot. Any gap throws the same message,
                // and the catch records status 0.
                Long restoreIdentifier = VMRestoreServer.getRestoreIdentifier(operationIdentifier);
                Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreIdentifier, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", criteria);
                if (dataObject.isEmpty()) {
                    throw new Exception("Snapshot could not be loaded");
                }
                Row vRestoreRow = dataObject.getFirstRow("RMPVMRestore");
                if (vRestoreRow.get("OPTIONS") == null) {
                    throw new Exception("Snapshot could not be loaded");
                }
                ManagedObjectReference snapMor = vmOperations.getSnapMor();

                if (snapMor == null) {
                    throw new Exception("Snapshot could not be loaded");
                } else {

                    do {
                        // Pages through the changes against the snapshot, moving to startOffset +
                        // length until capacity is reached.
                        DiskChangeInfo dskInfo = vmOperations.getVimPort().queryChangedDiskAreas(vmOperations.getVmRef(), snapMor, diskId, startPosition, changeId);
                        List<DiskChangeExtent> changeList = dskInfo.getChangedArea();
                        for (DiskChangeExtent diskChange : changeList) {
                            long length = diskChange.getLength();
                            long offset = diskChange.getStart();
                            Hashtable incDetail = new Hashtable();
                            incDetail.put("OFFSET", new Long(offset).toString());
                            incDetail.put("LENGTH", new Long(length).toString());
                            latestIncrementalDetails.add(incDetail);
                        }
                        startPosition = dskInfo.getLength() + dskInfo.getStartOffset();
                    } while (startPosition < capacity);
                }
            }

            //MERGING THE FULL AND LATEST INCREMENTALS
            Hashtable retValue = MergeUtils.backupMergeControlCenter(backedupDetailsList, backupDiskDetail, latestIncrementalDetails);

            Long maxSizeToRestore = 0L;
            // The progress maximum is the backup CAPACITY times 1024, so 1024 gives 1,048,576.
            maxSizeToRestore = Long.parseLong(backupDiskDetail.get("CAPACITY").toString()) * 1024;
            diskReadWriteProgress.setMaximum(maxSizeToRestore);

            if (retValue == null) {
                LogWriter.virtual.severe("Error in merging arraylists");
                throw new Exception("Error in merging differential information.");
            }
            // Encryption is switched off in the shared store table before it is serialized, so
            // both paths treat the data as unencrypted. The caller's table keeps these values.
            storeDetails.put("IS_ENCRYPTED", false);
            storeDetails.put("IS_ENCRYPTED_INT", 0);
            storeDetails.put("SECRETKEY", "");
            NativeException nExceptionz = new NativeException();

            if ((!(Boolean) storeDetails.get("IS_LOCAL")) && (!storeDetails.get("AGENT_PUSHED").equals("false"))) {
                LogWriter.virtual.severe("Remote method call: performSyntheticMigration");

                String sourceHostDetailsJson = new JSONObject(hostDetails).toString();
                String sourceHostDetailsJsonwithHash = sourceHostDetailsJson.replaceAll("\"", "###");
                sourceHostDetailsJsonwithHash = sourceHostDetailsJsonwithHash.replaceAll(" ", "***");

                String storeDetailsJson = new JSONObject(storeDetails).toString();
                String storeDetailsJsonwithHash = storeDetailsJson.replaceAll("\"", "###");
                storeDetailsJsonwithHash = storeDetailsJsonwithHash.replaceAll(" ", "***");

                String targetHostDetails = new JSONObject(destHostDetails).toString();
                String targethostDetailsJsonwithHash = targetHostDetails.replaceAll("\"", "###");
                targethostDetailsJsonwithHash = targethostDetailsJsonwithHash.replaceAll(" ", "***");

                JSONArray incrementalDetailsJsonArray = new JSONArray();
                for (int j = 0; j < ((ArrayList<Hashtable>) retValue.get("MERGED_ARRAYLIST")).size(); j++) {
                    incrementalDetailsJsonArray.put(new JSONObject(((ArrayList<Hashtable>) retValue.get("MERGED_ARRAYLIST")).get(j).toString()));
                }
                String incBackupDetailsJson = incrementalDetailsJsonArray.toString();
                String incBackupDetailsJsonwithHash = incBackupDetailsJson.replaceAll("\"", "###");
                incBackupDetailsJsonwithHash = incBackupDetailsJsonwithHash.replaceAll(" ", "***");

                // For filelist
                JSONArray fileListJsonArray = new JSONArray();
                for (int j = 0; j < ((ArrayList<Hashtable>) retValue.get("FILELIST")).size(); j++) {
                    fileListJsonArray.put(new JSONObject(((ArrayList<Hashtable>) retValue.get("FILELIST")).get(j).toString()));
                }
                String fileObjectJson = fileListJsonArray.toString();

                String fileObjectJsonwithHash = fileObjectJson.replaceAll("\"", "###");
                fileObjectJsonwithHash = fileObjectJsonwithHash.replaceAll(" ", "***");

                String fileNameRemote = liveDiskDetail.getString("DISK_FILENAME");
                fileNameRemote = fileNameRemote.replaceAll(" ", "***");
                fileNameRemote = fileNameRemote.replaceAll("\"", "###");

                // The source disk file comes from VM_FULL_DISK_NAME, which is never null here
                // because run() fills a missing entry.
                String fileNameSource = (String) storeDetails.get("VM_FULL_DISK_NAME");
                fileNameSource = fileNameSource.replaceAll(" ", "***");
                fileNameSource = fileNameSource.replaceAll("\"", "###");
                String repoIPAddress = null;
                String domain = null;
                String user = null;

                repoIPAddress = fullbackuprepoDetails.get("REPOSITORY_PATH").toString();
                repoIPAddress = repoIPAddress.substring(2, repoIPAddress.length());

                repoIPAddress = repoIPAddress.split("\\\\")[0];
                String userName = fullbackuprepoDetails.get("USERNAME").toString();

                if (!userName.contains("\\")) {
                    domain = "";
                    user = userName;
                } else {
                    String parts[] = userName.split("\\\\");
                    domain = parts[0];
                    user = parts[1];
                }

                // Put into both tables. storeDetails is the first remote argument and also
                // supplies the restart credentials below.
                storeDetails.put("REPOSITORY_IP", repoIPAddress);
                storeDetails.put("REPOSITORY_DOMAIN", domain);
                storeDetails.put("REPOSITORY_USER", user);
                fullbackuprepoDetails.put("REPOSITORY_IP", repoIPAddress);
                fullbackuprepoDetails.put("REPOSITORY_DOMAIN", domain);
                fullbackuprepoDetails.put("REPOSITORY_USER", user);

                boolean confirmLocalCall = false;
                // The remote migration carries the source and target host JSON, both file names,
                // the extents and the file list.
                String result = VMNativeHandlerRemote.performSyntheticMigration(storeDetails,
                        sourceHostDetailsJsonwithHash, fileNameSource, targethostDetailsJsonwithHash, fileNameRemote,
                        incBackupDetailsJsonwithHash, fileObjectJsonwithHash,
                        storeDetailsJsonwithHash, nExceptionz, diskReadWriteProgress, diskReadWriteControl,
                        String.valueOf(stepId));
                LogWriter.virtual.severe("The performSyntheticMigration remote : " + result);

                try {
                    if (result.contains("RPCException")) {
                        String errorCodeFromException = result.substring(12);
                        if ((errorCodeFromException.equals("1722"))
                                || errorCodeFromException.equals("1726")) {
                            LogWriter.virtual.info("Agent not running. Executing RestartService.bat to attempt restart");
                            LogWriter.virtual.info("remote host username:" + storeDetails.get("USERNAME"));
                            int res = WindowsHandler.executeCommand(storeDetails.get("REPOSITORY_IP").toString(), "\"" + storeDetails.get("USERNAME").toString()
                                    + "\"" + "###" + storeDetails.get("PASSWORD").toString(), "*", "C:\\Program Files\\CalvoDex\\RMPVMwareBackup\\RestartService.bat", true);
                            if (res == 16) {
                                result = VMNativeHandlerRemote.performSyntheticMigration(storeDetails,
                                        sourceHostDetailsJsonwithHash, fileNameSource, targethostDetailsJsonwithHash, fileNameRemote,
                                        incBackupDetailsJsonwithHash, fileObjectJsonwithHash,
                                        storeDetailsJsonwithHash, nExceptionz, diskReadWriteProgress, diskReadWriteControl,
                                        String.valueOf(stepId));
                                LogWriter.virtual.severe("The performSyntheticMigration remote after restart.bat: " + result);
                                if (result.contains("RPCException")) {
                                    confirmLocalCall = true;
                                }
                            } else {
                                LogWriter.virtual.severe("Calling RestartService.bat: Remcom failed with error code: " + res);
                                confirmLocalCall = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    confirmLocalCall = true;
                }
                // The local retry needs a connected repository share. A false return or a set
                // exception throws before the native call.
                if (result == null || confirmLocalCall || !result.equals("Completed")) {

                    if (!VMNativeHandler.validateConnectRepository(storeDetails, "connect",
                            nExceptionz) || nExceptionz.isExceptionOccured()) {
                        LogWriter.virtual.severe("Unable to validate backup repository for instant recovery");
                        throw new Exception("Unable to validate backup repository for instant recovery");
                    }
                    LogWriter.virtual.info("Backup repository share path connected");
                    LogWriter.virtual.severe("Local method call: performSyntheticMigration retry");
                    result = VMNativeHandler.performSyntheticMigration(hostDetails,
                            (String) storeDetails.get("VM_FULL_DISK_NAME"), destHostDetails,
                            liveDiskDetail.getString("DISK_FILENAME"), (ArrayList<Hashtable>) retValue.get("MERGED_ARRAYLIST"),
                            (ArrayList<Hashtable>) retValue.get("FILELIST"), storeDetails, nExceptionz,
                            diskReadWriteProgress, diskReadWriteControl);
                    LogWriter.virtual.severe("The performSyntheticMigration result local : " + result);

                }
            } else {

                // The share is validated only when IS_LOCAL is false, that is when the agent is
                // not pushed. The && stops the call entirely for a local repository.
                if ((!(Boolean) storeDetails.get("IS_LOCAL")) && (!VMNativeHandler.validateConnectRepository(storeDetails,
                        "connect", nExceptionz) || nExceptionz.isExceptionOccured())) {
                    LogWriter.virtual.severe("Unable to validate Repository");
                    throw new Exception();

                }
                LogWriter.virtual.severe("Local method call: performSyntheticMigration");
                String result = VMNativeHandler.performSyntheticMigration(hostDetails,
                        (String) storeDetails.get("VM_FULL_DISK_NAME"), destHostDetails,
                        liveDiskDetail.getString("DISK_FILENAME"), (ArrayList<Hashtable>) retValue.get("MERGED_ARRAYLIST"),
                        (ArrayList<Hashtable>) retValue.get("FILELIST"), storeDetails, nExceptionz,
                        diskReadWriteProgress, diskReadWriteControl);
                LogWriter.virtual.severe("The performSyntheticMigration result local : " + result);
                // Disconnects right after the local call, and finally disconnects again when
                // IS_LOCAL is false.
                VMNativeHandler.validateConnectRepository(storeDetails, "disconnect", nExceptionz);
            }
            // A native failure writes a status 2 step and throws, and the catch then writes a
            // status 0 step as well.
            if (nExceptionz.isExceptionOccured()) {
                diskReadWriteControl.setStatus(diskNumber, 0);
                nExceptionz.printStackTrace();
                LogWriter.virtual.severe(nExceptionz.toString());
                InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Disk " + diskNumber + " of " + vmName
                        + " could not be migrated.",
                        new Date().getTime() - startDate.getTime(), 2, nExceptionz.getMessage(),
                        vmid, stepId, true, 10);
                throw new Exception("A native error has been detected during migrating the disks data");
            }
            diskReadWriteControl.setStatus(diskNumber, 1);
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Disk " + diskNumber + " of " + vmName + " has been successfully migrated.",
                    (new Date().getTime() - startDate.getTime()),
                    1,
                    "Disk " + diskNumber + " successfully migrated",
                    vmid, stepId, true, 10);
        } catch (Exception e) {
            // Every exception, including the native one already recorded with status 2, writes a
            // status 0 step here with the elapsed milliseconds.
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Disk " + diskNumber + " of " + vmName + " could not be migrated",
                    (new Date().getTime() - startDate.getTime()), 0, "Disk migration was interrupted",
                    vmid, stepId, true, 10);
            diskReadWriteControl.setStatus(diskNumber, 0);
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        } finally {
            // Always completes progress, even when the failure came before registration, in which
            // case stepId may still be -1.
            ProgressManager.getProgressManager()
                    .processCompleted("RESTORE", stepId);
            // A non-local store is always disconnected with a fresh exception object, so a
            // disconnect error cannot change the outcome already recorded.
            if (!(Boolean) storeDetails.get("IS_LOCAL")) {
                NativeException nException = new NativeException();
                VMNativeHandler.validateConnectRepository(storeDetails, "disconnect", nException);
                LogWriter.virtual.info("Backup repository disconnected");
            }
        }
    }

}
