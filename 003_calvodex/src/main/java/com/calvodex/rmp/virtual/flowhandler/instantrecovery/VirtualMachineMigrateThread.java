/*
 * Migrates an instantly recovered virtual machine from its source host to a new virtual machine on
 * a target host, as a Runnable that records each stage as a migration step. The constructor
 * resolves both hosts' parent servers. For restore type 10 it also merges the recovered machine's
 * details and backup record into the caller's vmDetails and options. run snapshots the source,
 * connects the NFS repository, writes the source configuration to NFS_PATH, builds and loads the
 * target machine from it, then hands every target disk to doSyntheticMigration, which copies data
 * on a pool of worker threads. A finally block removes the snapshot, closes both connections,
 * disconnects NFS and refreshes server details, whatever the outcome.
 */
package com.calvodex.rmp.virtual.flowhandler.instantrecovery;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.virtual.DiskReadWriteControl;
import com.calvodex.rmp.virtual.DiskReadWriteThreadPool;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMNativeHandler;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.configuration.VMConfigurationServer;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.DiskReadWriteThread;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.calvodex.rmp.virtual.restore.VMRestoreServer;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirtualMachineMigrateThread implements Runnable {

	private final Hashtable vmDetails; 
	private final VMOperations vmopDestination;
	private final VMOperations vmopSource;
	private Hashtable repoDetails = null;
	private final Long restoreIdentifier;
	private final Long migrationIdentifier;
	private Long backupvmIdentifier;
	private final JSONObject options;
	private final JSONObject sourceServerDetails;
	private final JSONObject targetServerDetails;
	private final int restoreType;
	private Hashtable backedupDetails;
	private final Long targetHostId;
	private final Long sourceHostId;
	private final Long vmid; 

	/**
	 * vmDetails must hold VM_ID and is the caller's own table, which restoreTypeHandler may add
	 * to; options is written to as well as read. Any failure in the parent-server or type 10
	 * lookups propagates from here, so no instance is built for a migration whose records cannot
	 * be read.
	 */
	public VirtualMachineMigrateThread(Hashtable vmDetails, VMOperations vmopDestination, VMOperations vmOpSource, Long targetHostId, Long sourceHostId, Long restoreIdentifier, Long migrationIdentifier, int restoreType, JSONObject options) throws Exception {
		this.vmDetails = vmDetails;
		this.vmid = (Long) vmDetails.get("VM_ID");
		this.restoreIdentifier = restoreIdentifier;
		this.migrationIdentifier = migrationIdentifier;
		this.options = options;
		this.restoreType = restoreType;
		this.targetHostId = targetHostId;
		this.sourceHostId = sourceHostId;
		this.sourceServerDetails = VirtualConfigurationServerUtil.getParentServer(sourceHostId);
		this.targetServerDetails = VirtualConfigurationServerUtil.getParentServer(targetHostId);
		this.vmopDestination = vmopDestination;
		this.vmopSource = vmOpSource;
		this.restoreTypeHandler(restoreType);

	}

	/**
	 * Only type 10 is handled. It adds the recovered VM's details, including BACKUP_VM_IDENTIFIER,
	 * to vmDetails and copies that identifier into options, which every disk task receives. It
	 * also loads the backed-up record whose REPOSITORY_ID and PATH doSyntheticMigration reads. For
	 * any other type, backupvmIdentifier and backedupDetails stay null.
	 */
	private void restoreTypeHandler(int restoreType) throws Exception {
		switch (restoreType) {
		case 10: {
			this.vmDetails.putAll(InstantRecoveryUtil.getInstantRecoveredVirtualMachineDetails(restoreIdentifier));
			this.backupvmIdentifier = (Long) vmDetails.get("BACKUP_VM_IDENTIFIER");
			options.put("BACKUP_VM_IDENTIFIER", backupvmIdentifier);
			this.backedupDetails = RevertUtil.getBackedUpDetails(this.backupvmIdentifier);
			break;
		}
		default:
			break;
		}

	}

	@Override
	public void run() {
		// These flags live outside the try because the finally block uses them to undo only the
		// stages that actually happened.
		boolean snapshotCreated = false;
		Hashtable nfsRepositoryDetails = new Hashtable();
		boolean isNfsConnected = false; 
		try {
			long snapShotStepId = -1;
			Date tempDate = new Date();
			// Each stage opens a step with status -1 and keeps the returned id. A later call
			// passing that id closes the step with 1 on success, 0 on failure or 2 for a failure
			// that does not stop the migration, plus the milliseconds elapsed since tempDate.
			snapShotStepId = InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Creating a snapshot of the source virtual machine ", 0l, -1, "Creating a snapshot of the source virtual machine", vmid, 0l, false, 10);

			// This failure comes before snapshotCreated is set, so the finally block will not try
			// to delete a snapshot.
			if (!vmopSource.loadVMObject(vmDetails.get("VM_NAME").toString(), vmDetails.get("INSTANCE_UUID").toString(), false)) {
				InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Snapshot creation failed for the source virtual machine", 0l, 0, "Unable to load virtual machine data.", vmid, snapShotStepId, false, 10);
				throw new Exception("Unable to load source VM Object ");
			}
			LogWriter.virtual.info("Virtual machine loaded successfully");

			try {
				if (!vmopSource.createSnapshot(true, ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale()).getString("rmp.virtual.vmware.default_snapshot_Description"))) {
					throw new Exception("Snapshot creation failed.");
				}
			} catch (Exception excep) {
				InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Creating a snapshot of the source virtual machine", 0l, 0, excep.getMessage() + " Please check the ESXi console for more details.", vmid, snapShotStepId, false, 10);
				excep.printStackTrace();
				throw excep;
			}
			// Set as soon as creation succeeds, so a later loadSnapShotData failure still gets the
			// snapshot deleted in the finally block.
			snapshotCreated = true;
			if (!vmopSource.loadSnapShotData()) {
				InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Creating a snapshot of the source virtual machine", 0l, 0, "Snapshot creation succeeded but snapshot data could not be loaded.", vmid, snapShotStepId, false, 10);
				throw new Exception("Snapshot loading failed");
			}
			InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Creating a snapshot of the source virtual machine", new Date().getTime() - tempDate.getTime(), 1, "Snapshot has been successfully created and loaded.", vmid, snapShotStepId, false, 10);

			// Need to validate and mount NFS Connection
			long connectNfsStep = -1;
			tempDate = new Date();
			connectNfsStep = InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Connecting to NFS proxy", 0l, -1, "Connecting to NFS proxy", vmid, 0l, false, 10);
			Row nfsServerRow = InstantRecoveryUtil.getNfsServerRow(options.getLong("NFS_IDENTIFIER"));
			// Example: with MOUNT_FOLDER_PATH "D:\nfs" on Windows, split(":") gives "D" and
			// "\nfs", giving \\server\D$\nfs, followed by the fileSeparatorInsert result and the
			// datastore name. A mount path without a colon makes split(":")[1] throw, and the
			// outer catch marks the migration failed.
			String nfsPath = File.separator + File.separator + nfsServerRow.get("NFS_SERVER_NAME") + File.separator + ((String) nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[0] + "$" + ((String) nfsServerRow.get("MOUNT_FOLDER_PATH")).split(":")[1] + InstantRecoveryUtil.fileSeparatorInsert((String) nfsServerRow.get("MOUNT_FOLDER_PATH")) + nfsServerRow.get("DATASTORE_NAME");
			LogWriter.virtual.info("NFS mount folder path " + nfsPath);
			nfsRepositoryDetails.put("REPOSITORY_PATH", nfsPath);
			nfsRepositoryDetails.put("PASSWORD", nfsServerRow.get("NFS_PASSWORD").toString());
			nfsRepositoryDetails.put("USERNAME", nfsServerRow.get("NFS_USER_NAME").toString());
			NativeException nativeException = new NativeException();

			// Either a false return or an exception flagged on nativeException counts as a failed
			// connection.
			if (!VMNativeHandler.validateConnectRepository(nfsRepositoryDetails, "connect", nativeException) || nativeException.isExceptionOccured()) {
				LogWriter.virtual.severe("Unable to validate NFS Repository for instant recovery");
				InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Connecting to NFS proxy", 0l, 0, "Connection error.", vmid, connectNfsStep, false, 10);
				throw new Exception("Connecting to NFS proxy failed");
			}
			LogWriter.virtual.info("NFS mount folder share path connected");
			InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Connecting to NFS proxy", new Date().getTime() - tempDate.getTime(), 1, "Connecting to NFS proxy.", vmid, connectNfsStep, false, 10);
			// Set only after validation succeeds, so the finally block disconnects only a
			// repository this run connected.
			isNfsConnected = true;
			// NFS mounted
			long createTargetVmStepId = -1;
			tempDate = new Date();
			createTargetVmStepId = InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Creating target virtual machine " + options.getString("NEW_VM_NAME"), 0l, -1, "Creating target virtual machine", vmid, 0l, false, 10);
			try {
				// createVM reads the configuration written under NFS_PATH here, so this step must
				// come first.
				vmopSource.backupVMConfig(options.getString("NFS_PATH"));
			} catch (Exception e) {
				InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Creating target virtual machine " + options.getString("NEW_VM_NAME"), new Date().getTime() - tempDate.getTime(), 0, "Current configuration of the source virtual machine could not be fetched", vmid, createTargetVmStepId, false, 10);
				LogWriter.virtual.severe("Source configuration could not be fetched");
				throw e;
			}
			try {
				// Builds the target from the configuration under NFS_PATH, named NEW_VM_NAME, in
				// the chosen resource pool. It passes the restore and backup identifiers and the
				// options stored for this migration identifier.
				if (!vmopDestination.createVM(options.getString("NFS_PATH"), options.getString("NEW_VM_NAME"), vmDetails.get("VM_NAME").toString(), targetHostId, options.getJSONObject("RESOURCE_POOL_OBJECT"), false, restoreIdentifier, backupvmIdentifier, VMRestoreServer.getOptions("RMPVMMigrationDetails", "MIGRATION_IDENTIFIER", migrationIdentifier))) {
					LogWriter.virtual.info("Virtual machine creation failed");
					throw new Exception("Target virtual machine could not be created. Please check the ESXi console for errors");
				}
				LogWriter.virtual.info("New Virtual Machine successfully created");
				// Looked up by name only, with an empty instance UUID.
				if (!vmopDestination.loadVMObject(options.getString("NEW_VM_NAME"), "", false)) {
					throw new Exception("Target virtual machine was created but the snapshot could not be loaded");
				}
				InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Creating target virtual machine " + options.getString("NEW_VM_NAME"), new Date().getTime() - tempDate.getTime(), 1, "Target virtual machine has been successfully created and loaded.", vmid, createTargetVmStepId, false, 10);
				LogWriter.virtual.info("Virtual machine loaded successfully");
			} catch (Exception e) {
				// One handler covers a false createVM result, a failed load and any thrown
				// exception; a null message falls back to the generic text.
				InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Creating target virtual machine " + options.getString("NEW_VM_NAME"), new Date().getTime() - tempDate.getTime(), 0, e.getMessage() == null ? "Target virtual machine could not be created. Please check the ESXi console for errors." : e.getMessage(), vmid, createTargetVmStepId, false, 10);
				throw e;
			}
			File file;
			try {
				// NFS_PATH is concatenated directly with the file name, so it needs a trailing
				// separator. Failures here are only logged and never stop the migration. The else
				// message also appears when the file simply does not exist.
				file = new File(options.getString("NFS_PATH") + "VirtualMachine_Summary.xml");
				if (file.exists() && FileUtils.deleteFile(file)) {
					LogWriter.virtual.info("Inside : VMConfigurationServer.vmconfigInfoToSpec() " + "deleted file : " + file.getName());
				} else {
					LogWriter.virtual.info("Deleting VirtualMachine_Summary.xml has failed.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			tempDate = new Date();
			long dataMigrationStepId = InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Data migration has started", 0l, -1, "Data migration has started", vmid, 0l, false, 10);
			// A false return covers every disk-copy failure, because doSyntheticMigration turns
			// all of its exceptions into false.
			if (!doSyntheticMigration(vmopSource, vmopDestination, sourceServerDetails, targetServerDetails)) {
				InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Data migration has failed", new Date().getTime() - tempDate.getTime(), 0, "Data migration has failed", vmid, dataMigrationStepId, false, 10);
				LogWriter.virtual.info("doSyntheticMigration failed");
				throw new Exception("doSyntheticMigration failed");
			}
			LogWriter.virtual.info("doSyntheticMigration successful");
			InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Data migration has completed", new Date().getTime() - tempDate.getTime(), 1, "Data migration has completed", vmid, dataMigrationStepId, false, 10);
			// Power-on is optional. If it fails, the step is closed with status 2 and the
			// migration still counts as successful.
			if (options.getBoolean("POWERSTATUS")) {
				tempDate = new Date();
				long powerOnStepId = InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Powering on target virtual machine " + options.getString("NEW_VM_NAME"), 0l, -1, "Powering on target virtual machine " + options.getString("NEW_VM_NAME"), vmid, 0l, false, 10);
				try {
					vmopDestination.powerOnVM(false);
					InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Powering on target virtual machine " + options.getString("NEW_VM_NAME"), new Date().getTime() - tempDate.getTime(), 1, "Powering on target virtual machine " + options.getString("NEW_VM_NAME") + " completed", vmid, powerOnStepId, false, 10);
					LogWriter.virtual.info("powerOn successful");
				} catch (Exception ex) {
					LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
					InstantRecoveryUtil.addMigrationSteps(migrationIdentifier, "Powering on target virtual machine " + options.getString("NEW_VM_NAME"), new Date().getTime() - tempDate.getTime(), 2, "Powering on target virtual machine " + options.getString("NEW_VM_NAME") + " failed. You may have to manually power on the virtual machine.", vmid, powerOnStepId, false, 10);
					LogWriter.virtual.info("powerOn failed");
				}
			}
			// Reached only when every earlier stage succeeded or only power-on failed.
			InstantRecoveryUtil.updateMigrationStatus(migrationIdentifier, 1l);
		} catch (Exception e) {
			// Any exception from any stage, including parsing the NFS row or a missing option key,
			// ends here with status 0.
			InstantRecoveryUtil.updateMigrationStatus(migrationIdentifier, 0l);
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		} finally {
			try {
				// The snapshot is deleted only if this run created it. The source connection is
				// closed in every case.
				if (vmopSource != null && snapshotCreated) {
					try {
						vmopSource.deleteSnapShot();
					} catch (Exception ex) {
						LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
					}
				}
				if (vmopSource != null) {
					vmopSource.closeConnection();
				}
				if (vmopDestination != null) {
					vmopDestination.closeConnection();
				}
				if (isNfsConnected) {
					NativeException nException = new NativeException();
					// Uses the same repository details as the connect call; its result is not
					// checked.
					VMNativeHandler.validateConnectRepository(nfsRepositoryDetails, "disconnect", nException);
					LogWriter.virtual.info("NFS mount folder path disconnected");
				}
				// Called with an empty array on every exit, success or failure.
				VMConfigurationServer.refreshServerDetails(new JSONArray());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads the disk layouts of the source snapshot and the new target VM and queues one
	 * DiskReadWriteThread per target disk on a five-thread pool. It waits for all of them, then
	 * asks DiskReadWriteControl whether any disk failed. Any exception, from building tasks or
	 * from that final check, is logged and becomes a false return, which run treats as a failed
	 * data migration.
	 */
	private boolean doSyntheticMigration(VMOperations vmOpSource, VMOperations vmOpTarget, JSONObject sourceServerDetails, JSONObject targetServerDetails) {
		// The same two tables are passed to every queued task, and each iteration refills them
		// with identical connection values.
		Hashtable sourceHash = new Hashtable<>();
		Hashtable targetHash = new Hashtable<>();
		try {
			JSONArray sourceDiskDetails = vmOpSource.getDiskDetails(vmOpSource.getSnapMor());
			JSONArray targetDiskDetails = vmOpTarget.getDiskDetails(vmOpTarget.getVmRef());
			JSONArray changeDetails = (JSONArray) this.vmDetails.get("CHANGE_DETAILS");
			LogWriter.virtual.info("sourceDiskDetails " + sourceDiskDetails + " targetDiskDetails " + targetDiskDetails);
			DiskReadWriteThreadPool diskReadWriteThreadPool = new DiskReadWriteThreadPool(5);
			// Tracks per-disk status. Disk numbers given to it and to each task are i + 1, so the
			// first target disk is number 1.
			DiskReadWriteControl diskReadWriteControl = new DiskReadWriteControl(vmid, sourceDiskDetails.length());
			try {
				for (int i = 0; i < targetDiskDetails.length(); i++) {
					// Fetched afresh per disk so each task gets its own storeDetails table, which
					// is then pointed at the backed-up PATH and this disk's file name.
					Hashtable storeDetails = RevertUtil.getRepositoryDetails((Long) this.backedupDetails.get("REPOSITORY_ID"));
					storeDetails.put("PATH", this.backedupDetails.get("PATH"));
					storeDetails.put("REPOSITORY_VM_PATH", this.backedupDetails.get("PATH"));
					JSONObject newVmDiskDetails = targetDiskDetails.getJSONObject(i);
					diskReadWriteControl.setStatus(i + 1, -1);
					JSONObject oldVmDiskDetails = new JSONObject();
					boolean isNewDisk = true;
					// Pairs the target disk with the source disk of equal DISK_ID and takes
					// changeid from the CHANGE_DETAILS entry whose diskid matches. Example: target
					// and source disks 2000 and 2001, and one change entry for 2000 with changeid
					// c1. Disk 1 gets CHANGE_ID c1 and disk 2 gets an empty CHANGE_ID.
					for (int k = 0; k < sourceDiskDetails.length(); k++) {
						oldVmDiskDetails = sourceDiskDetails.getJSONObject(k);
						if (oldVmDiskDetails.getInt("DISK_ID") == newVmDiskDetails.getInt("DISK_ID")) {
							for (int j = 0; j < changeDetails.length(); j++) {
								JSONObject diskObject = changeDetails.getJSONObject(j);
								if (diskObject.getInt("diskid") == oldVmDiskDetails.getInt("DISK_ID")) {
									oldVmDiskDetails.put("CHANGE_ID", diskObject.getString("changeid"));
									isNewDisk = false;
									break;
								}
							}
							break;
						}
					}
					if (isNewDisk) {
						oldVmDiskDetails.put("CHANGE_ID", "");
					}
					storeDetails.put("VM_BACKUP_DISKPATH", oldVmDiskDetails.get("DISK_FILENAME").toString());
					storeDetails.put("VM_FULL_DISK_NAME", oldVmDiskDetails.get("DISK_FILENAME").toString());
					sourceHash.put("SERVER_NAME", sourceServerDetails.getString("servername"));
					sourceHash.put("USER_NAME", sourceServerDetails.getString("username"));
					sourceHash.put("PASSWORD", sourceServerDetails.getString("password"));
					// Both specs are the VM's value prefixed with moid=; the source one comes from
					// the source operations object, the target one from the target object.
					String vmxSpec = "moid=" + vmOpSource.getVmxSpec();
					sourceHash.put("VMXSPEC", vmxSpec);
					sourceHash.put("SSL", vmOpSource.getSSLThumbPrint());
					targetHash.put("SERVER_NAME", targetServerDetails.getString("servername"));
					targetHash.put("USER_NAME", targetServerDetails.getString("username"));
					targetHash.put("PASSWORD", targetServerDetails.getString("password"));
					vmxSpec = "moid=" + vmOpTarget.getVmxSpec();
					targetHash.put("VMXSPEC", vmxSpec);
					targetHash.put("SSL", vmOpTarget.getSSLThumbPrint());
					DiskReadWriteThread diskReadWriteThreadSource = new DiskReadWriteThread(sourceHash, targetHash, oldVmDiskDetails, newVmDiskDetails, vmOpSource, storeDetails, i + 1, this.migrationIdentifier, options.getString("NEW_VM_NAME"), diskReadWriteControl, vmid, 10, this.options);
					// Queues the task; the loop moves on without waiting, so up to five disks copy
					// at once.
					diskReadWriteThreadPool.runTask(diskReadWriteThreadSource);
				}
			} catch (Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
				throw e;
			} finally {
			LogWriter.virtual.info("Inside : VMOperations.copyDisksData " + "Finally");
			diskReadWriteThreadPool.shutDown();
			// Polls every 10 seconds until all disk tasks queued before shutDown have finished, also
			// when building the tasks failed; an interrupt is logged and the wait continues, so the
			// disk results are only checked once every task is done.
			while (!diskReadWriteThreadPool.isTerminated()) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
				}
			}
			}
			// Checked only after the pool has terminated, so every disk's result is recorded; the
			// failed disk number in the message is the 1-based index.
			if (!diskReadWriteControl.proceedCheck()) {
				throw new Exception("Disk Read/Write failed for disknumber " + diskReadWriteControl.getFailedDiskNumber() + ". Aborting any pending write operations.");
			}
			return true;
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			return false;
		}
	}

}
