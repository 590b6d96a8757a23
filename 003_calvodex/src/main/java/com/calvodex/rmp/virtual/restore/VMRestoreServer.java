/*
 * Creates and tracks virtual-machine restore, revert, instant-recovery and migration jobs, and
 * answers the UI's history and backup-point queries from the restore, migration, step and backup
 * tables. Most entry points write one RMPVMRestore job row plus per-VM child rows, then hand the
 * generated identifier to RestoreTask, InstantRecoveryTask or the migration code. liveMigrateNow
 * connects to both servers through connectToServer, saves the source configuration under a local
 * per-VM folder, and then either runs stateSync or copies disks into a new VM in a full pass
 * followed by an incremental pass. File-level restore mounts backup disks in mountDrive, copies
 * files with performFLR or restoreFileToVM, and those methods finish by calling unmountBackup up
 * to five times. The static driveMapStatic string is the only state kept between calls: mountDrive
 * fills it, and unmountBackup and performFLR read it.
 */
package com.calvodex.rmp.virtual.restore;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.virtual.VMOperations;
import com.calvodex.rmp.virtual.beans.RestoreOptions;
import com.calvodex.rmp.virtual.flowhandler.instantrecovery.InstantRecoveryTask;
import com.calvodex.rmp.virtual.flowhandler.instantrecovery.InstantRecoveryUtil;
import com.calvodex.rmp.virtual.flowhandler.restore.RestoreTask;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.ws.soap.SOAPFaultException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.calvodex.rmp.virtual.VMConfigStore;
import com.calvodex.rmp.virtual.VirtualConstants;
import com.calvodex.rmp.virtual.exceptions.MigrationCompatibilityException;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import java.io.File;
import java.util.Hashtable;
import org.apache.commons.io.FileUtils;
import com.adventnet.ds.query.QueryConstants;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachine;
import com.calvodex.rmp.virtual.flowhandler.vm.VirtualMachineManager;
import java.text.SimpleDateFormat;
import com.adventnet.ds.query.GroupByClause;
import java.util.List;
import java.util.concurrent.TimeUnit;
import com.calvodex.rmp.virtual.progressbar.ProgressManager;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.rmp.virtual.configuration.VMConfigurationServer;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.VMWareFLRThread;
import com.calvodex.rmp.driver.RMPDriverManager;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMNativeHandler;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.calvodex.rmp.bmr.configure.FLRDatabase;
import com.calvodex.rmp.jni.RMPMountManager;
import com.calvodex.rmp.server.memory.MemoryConfig;
import com.calvodex.rmp.virtual.beans.MergeUtils;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.io.FilenameUtils;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;
import java.io.OutputStreamWriter;
import java.util.Properties;
import com.adventnet.persistence.DataAccess;
import com.calvodex.rmp.virtual.VirtualMachineFilesDownloader;
import com.vmware.vim25.ManagedObjectReference;
import java.util.Arrays;

// Entry points that create restore, revert, instant recovery and live migration jobs
// and that connect to a server.
public class VMRestoreServer {

	/**
	 * Drive map kept between calls. mountDrive rebuilds it from driveList.txt as one "X--Y<?>"
	 * entry per mounted drive, where X is the drive letter and Y is the first character of the
	 * display name. unmountBackup splits it to get the letters to unmount, and performFLR passes
	 * it unchanged to the native FLR call. It describes only the most recent mount, and an earlier
	 * mount's entries are lost once mountDrive resets it to "".
	 */
	static String driveMapStatic = "";

	/**
	 * Starts an instant recovery of one backed-up VM and returns an errorcode/errorMsg pair; note
	 * the lower-case "errorcode" key, unlike the "errorCode" key that createRestore and
	 * liveMigrateVM use. The method holds the class lock and the block below also holds
	 * InstantRecoveryTask.class. The duplicate check, the insert and the task start therefore run
	 * as one unit for every caller of this method, so two requests for the same VM cannot both
	 * pass the check. Any exception, including a missing key in options, becomes
	 * ErrorCode.EXCEPTION.
	 */
	public static synchronized JSONObject createInstantRecovery(String restoreLabel, Long vmid, String publishedvmname,
			Boolean isSameHost, Long destinationHostId, String restorePoint, Long backupvmidentifier, String initiator,
			JSONObject options) throws JSONException {
		LogWriter.virtual.info(new StringBuilder().append("API called: VMRestoreServer.createInstantRecovery(")
				.append(restoreLabel).append(',').append(vmid).append(",").append(6).append(",").append(isSameHost)
				.append(",").append(destinationHostId).append(",").append(",").append(restorePoint).append(",")
				.append(",").append(backupvmidentifier).append(",").append(initiator).append(",").append(options)
				.append(")").toString());
		JSONObject retObject = new JSONObject();
		Date date = new Date();
		// The request time becomes RESTORE_TIME. RESTORE_DURATION starts at zero and is filled in
		// later by other code.
		Timestamp resTime = new java.sql.Timestamp(date.getTime());

		try {
			synchronized (InstantRecoveryTask.class) {
				// Refuse a second instant recovery of the same VM while one is started or mounted
				Criteria criteria1 = new Criteria(Column.getColumn("rmpinstantrecoveryvmlist", "VM_ID"), vmid, 0);
				Criteria criteria2 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), "Started", 0);
				Criteria criteria3 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), "Mounted", 0);
				// The query is driven from RMPVMRestore and joined to rmpinstantrecoveryvmlist on
				// RESTORE_IDENTIFIER, so it only sees jobs that listed this VM. The combined
				// criteria then keep rows whose VM_ID is vmid and whose status is Started or
				// Mounted. A finished or failed job for the same VM does not block a new request.
				SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVMRestore"));
				squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"));
				Join join1 = new Join("RMPVMRestore", "rmpinstantrecoveryvmlist",
						new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"),
						Column.getColumn("rmpinstantrecoveryvmlist", "RESTORE_IDENTIFIER"), 0), 2);
				squery.addJoin(join1);
				squery.setCriteria(criteria1.and(criteria2.or(criteria3)));
				DataObject dataObject1 = CommonUtil.getPersistenceLite().get(squery);
				// Any matching row means a live recovery for this VM. The method returns before
				// anything is written, so a refused request leaves no job row behind.
				if (!dataObject1.isEmpty()) {
					LogWriter.virtual.severe("Instant Recovery is already in progress for this vm");
					retObject.put("errorcode", ErrorCode.INSTANT_RECOVERY_ALREADY_RUNNING.getId());
					retObject.put("errorMsg", ErrorCode.INSTANT_RECOVERY_ALREADY_RUNNING.getMsg());
					return retObject;
				}

				RestoreOptions restoreProperties = new RestoreOptions();
				// A fresh DataObject holds only the new job row. After add() the row carries the
				// generated RESTORE_IDENTIFIER, which is read back further down.
				DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
				Row row = new Row("RMPVMRestore");
				row.set("RESTORE_LABEL", restoreLabel);
				row.set("RESTORE_TIME", resTime);
				row.set("RESTORE_DURATION", Long.valueOf(0L));
				// The job is stored with RESTORE_TYPE_INT 6. getRestoreScheduleHistory has no
				// branch for 6, so such jobs get only the common fields. getRestoredVmList reads
				// them through RMPVMsRestoredList, and this method writes no rows there.
				row.set("RESTORE_TYPE_INT", Integer.valueOf(6));
				row.set("RESTORE_TYPE", Boolean.valueOf(false));
				row.set("IS_SAME_HOST", isSameHost);
				row.set("RESTORE_HOST_ID", destinationHostId);
				row.set("RESTORE_STATUS", "Started");
				row.set("RESTORE_MESSAGE", "Instant recovery has been started.");
				// POWERSTATUS must be present in options. getBoolean throws when it is missing,
				// and the outer catch turns that into the EXCEPTION answer before any row is
				// written.
				row.set("POWER_ON_STATUS", Boolean.valueOf(options.getBoolean("POWERSTATUS")));
				row.set("INITIATOR", initiator);

				// The datastore name arrives URL-encoded: "ds%201" or "ds+1" both decode to "ds
				// 1". The decoded name is what InstantRecoveryTask receives through the options.
				restoreProperties.setDatastore(URLDecoder.decode(options.getString("DATASTORE"), "UTF-8"));
				restoreProperties.setVmName(publishedvmname);
				// nfsemulator must be a number or numeric string. getLong throws on anything else,
				// which aborts the request before the insert.
				restoreProperties.setNfsIdentifier(options.getLong("nfsemulator"));
				restoreProperties.setResourcePool(options.getJSONObject("RESOURCE_POOL_OBJECT"));
				// OPTIONS is serialised only after all four setters have run, so the stored JSON
				// holds datastore, VM name, NFS identifier and resource pool together.
				row.set("OPTIONS", restoreProperties.toString());
				dataObject.addRow(row);
				CommonUtil.getPersistence(new boolean[0]).add(dataObject);

				// The identifier generated by the add above links the job row, the task and later
				// status lookups.
				Long restoreIdentifier = (Long) row.get("RESTORE_IDENTIFIER");
				InstantRecoveryTask recoveryTaskObject = new InstantRecoveryTask(restoreIdentifier, destinationHostId,
						vmid, restoreProperties.getOptions());
				// This call runs while both locks are still held. Every other instant-recovery
				// request, for any VM, waits until it returns.
				recoveryTaskObject.startInstantRecovery(backupvmidentifier, restorePoint);
			}
			// ALL_OK is only reached when the insert and startInstantRecovery both returned
			// without throwing. It says nothing about the later outcome of the recovery.
			retObject.put("errorcode", ErrorCode.ALL_OK.getId());
			retObject.put("errorMsg", ErrorCode.ALL_OK.getMsg());
			return retObject;
		} catch (Exception e) {
			// Failures go to standard error rather than LogWriter. The caller sees only the
			// generic EXCEPTION code.
			e.printStackTrace();
			retObject.put("errorcode", ErrorCode.EXCEPTION.getId());
			retObject.put("errorMsg", ErrorCode.EXCEPTION.getMsg());
			return retObject;
		}
	}

	/**
	 * Reads the DATASTORE value from a restore job's OPTIONS JSON. It returns null when the row
	 * cannot be read, OPTIONS is not valid JSON or the key is missing; those errors only print a
	 * stack trace.
	 */
	public static String getDataStoreName(Long restoreId){

		String dataStoreName = null;

		try {

			JSONObject obj = new JSONObject();

			Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, 0);

			DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMRestore", criteria);

			if (dataObject.size("RMPVMRestore") != -1) {

				final Row row = dataObject.getFirstRow("RMPVMRestore");

				// OPTIONS holds the JSON text that the create methods wrote with RestoreOptions. A
				// null column makes toString throw, and the catch then leaves the result null.
				obj = new JSONObject(row.get("OPTIONS").toString());
				dataStoreName = obj.getString("DATASTORE");

			}

		}catch(Exception e) {
			e.printStackTrace();
		}

		return dataStoreName;
	}

	/**
	 * Records a restore job with one RMPVMsRestoredList row per selected VM, runs it with
	 * RestoreTask.runTask, and reports isSuccess or RESTORE_FAILED by reading the job status after
	 * runTask returns. Each selVMList entry needs backupVmId (numeric), nameOfVm (URL-encoded) and
	 * resPointofVM. An exception anywhere leaves the returned object empty, so a caller must treat
	 * a missing isSuccess as failure.
	 */
	public static JSONObject createRestore(String resLabel, Integer resType, Boolean isSameHost, Long resHostId,
			JSONArray selVMList, Boolean powerstatus, String vhdPathLocation, JSONObject resourcePoolObj,
			JSONArray selectedDiskIds, String initiator) {
		// selVMList.toString() is evaluated here, before the try. A null list therefore reaches
		// the caller as a NullPointerException instead of an empty status.
		LogWriter.virtual.info("API called: VMRestoreServer.createRestore(" + resLabel + "," + resType + "," + isSameHost + ","
				+ resHostId + "," + selVMList.toString() + ")");
		JSONObject status = new JSONObject();
		Date date = new Date();
		Timestamp resTime = new java.sql.Timestamp(date.getTime());
		Row r = null;
		try {
			RestoreOptions restoreOptions = new RestoreOptions();

			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			DataObject dataObjectin = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			r = new Row("RMPVMRestore");

			r.set("RESTORE_LABEL", resLabel);
			r.set("RESTORE_TIME", resTime);
			r.set("RESTORE_DURATION", Long.valueOf(0L));
			// VIRTUAL_ENVIRONMENT is the column that updataMEtrackerData filters on. Jobs written
			// here are counted when that method is called with 1.
			r.set("VIRTUAL_ENVIRONMENT", 1);
			r.set("RESTORE_TYPE_INT", resType);
			r.set("RESTORE_TYPE", Boolean.valueOf(false));
			r.set("IS_SAME_HOST", isSameHost);
			r.set("RESTORE_HOST_ID", resHostId);
			r.set("RESTORE_STATUS", "Started");

			restoreOptions.setDatastore(vhdPathLocation);
			restoreOptions.setResourcePool(resourcePoolObj);

			// This first OPTIONS value is replaced a few lines down, once the disk selection has
			// been added.
			r.set("OPTIONS", restoreOptions.getOptions());

			// An empty disk array leaves SELECTED_DISKS out of the options. For restore types 2
			// and 3, getRestoreScheduleHistory then reports no selectedDisks for this job.
			if (selectedDiskIds.length() != 0) {
				restoreOptions.setSelectedDisks(selectedDiskIds);
			}
			// This is the value that is stored. It carries datastore, resource pool and, when
			// given, the selected disks.
			r.set("OPTIONS", restoreOptions.getOptions());
			r.set("RESTORE_MESSAGE", "The restoration has been started.");
			r.set("POWER_ON_STATUS", powerstatus);
			r.set("INITIATOR", initiator);

			dataObject.addRow(r);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);

			// Column position 1 of the row that was just inserted is read as the generated restore
			// identifier. The child rows below need this value, so the parent must be added first.
			Long resId = (Long) r.get(1);
			for (int i = 0; i < selVMList.length(); i++) {

				final Row row = new Row("RMPVMsRestoredList");
				row.set("RESTORE_IDENTIFIER", resId);
				// The id is converted through toString, so both the number 12 and the string "12"
				// give 12L. A non-numeric value throws and aborts the whole job after the parent
				// row already exists.
				row.set("BACKUP_VM_IDENTIFIER",
						Long.parseLong(selVMList.getJSONObject(i).get("backupVmId").toString()));
				row.set("NEW_VM_NAME",
						URLDecoder.decode(selVMList.getJSONObject(i).get("nameOfVm").toString(), "UTF-8"));
				row.set("RESTORED_POINT", selVMList.getJSONObject(i).get("resPointofVM").toString());
				dataObjectin.addRow(row);

			}
			// All child rows go in one add, after the parent. runTask can then find them through
			// the restore identifier.
			CommonUtil.getPersistence(new boolean[0]).add(dataObjectin);
			// The job status is read as soon as runTask returns. A status of "Failed" at that
			// moment is reported as RESTORE_FAILED; any other status is reported as success.
			RestoreTask.runTask(resId);

			// This checks through VirtualRestoreServerUtil, while liveMigrateVM uses the local
			// isRestoreFailed. The local version returns true only for a RESTORE_STATUS of
			// "Failed", ignoring case.
			if (VirtualRestoreServerUtil.isRestoreFailed(resId)) {

				status.put("errorCode", ErrorCode.RESTORE_FAILED.getId());
				status.put("errorMsg", ErrorCode.RESTORE_FAILED.getMsg());

			} else {
				status.put("isSuccess", true);
			}
		} catch (final Exception e) {

			// Exceptions are logged only, and the status object goes back empty.
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

		return status;

	}

	/**
	 * Package-private. Records a revert job without per-VM rows: vmArray goes straight to
	 * RestoreTask.revertTrigger. Nothing is returned, so the caller gets no success or failure
	 * signal, and exceptions are only logged.
	 */
	static void createRevert(String resLabel, Integer resType, Boolean sameHost, Long resHostId, JSONArray vmArray,
			Boolean powerStatus, String initiator, JSONArray selectedDisks) {
		LogWriter.virtual.info("API called: VMRestoreServer.createRevert(" + resLabel + "," + resType + "," + sameHost + "," + resHostId + "," + vmArray.toString() + ")");
		JSONObject status = new JSONObject();
		Date date = new Date();
		Timestamp resTime = new java.sql.Timestamp(date.getTime());
		try {

			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();

			final RestoreOptions restoreOptions = new RestoreOptions();

			final Row row = new Row("RMPVMRestore");
			row.set("RESTORE_LABEL", resLabel);
			row.set("RESTORE_TIME", resTime);
			row.set("RESTORE_DURATION", Long.valueOf(0L));
			row.set("VIRTUAL_ENVIRONMENT", 1);
			row.set("RESTORE_TYPE_INT", resType);
			row.set("RESTORE_TYPE", Boolean.valueOf(false));
			// As in createRestore, an empty disk array leaves SELECTED_DISKS out of the stored
			// options.
			if (selectedDisks.length() != 0) {
				restoreOptions.setSelectedDisks(selectedDisks);
			}
			row.set("OPTIONS", restoreOptions.getOptions());
			row.set("IS_SAME_HOST", sameHost);
			row.set("RESTORE_HOST_ID", resHostId);
			row.set("RESTORE_STATUS", "Started");
			row.set("RESTORE_MESSAGE", "The Revert has been started.");
			row.set("POWER_ON_STATUS", powerStatus);
			row.set("INITIATOR", initiator);
			dataObject.addRow(row);

			CommonUtil.getPersistence(new boolean[0]).add(dataObject);
			// Column position 1 of the inserted row is read as the generated identifier, the same
			// way createRestore does it.
			final Long restoreIdentifier = (Long) row.get(1);

			// The trigger receives the new job id, the raw VM array and the power-on flag.
			// POWER_ON_STATUS in the row holds the same flag for readers of the table.
			RestoreTask.revertTrigger(restoreIdentifier, vmArray, powerStatus);
			status.put("isSuccess", true);
		} catch (final Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

	}

	/**
	 * Records a live-migration job. IS_SAME_HOST is always false, and OPTIONS carries datastore,
	 * resource pool and IS_STATE_REQUIRED. Each VM gets an rmplivemigratevmslist row with
	 * LIVE_MIGRATE_STATUS 0, which liveMigrateNow or stateSync later sets to 1. liveMigrateNow
	 * reads IS_STATE_REQUIRED back from this job's OPTIONS to decide whether to try the
	 * state-preserving path. The returned object has the same shape as createRestore's.
	 */
	public static JSONObject liveMigrateVM(String resLabel, Integer resType, Long resHostId, JSONArray selVMList, Boolean powerstatus,
			String datastoreName, JSONObject resPoolObj, Boolean stateSync, String initiator) {
		LogWriter.virtual.info("API called: VMRestoreServer.liveMigrateVM(" + resLabel + "," + resType + "," + resHostId + "," + selVMList.toString() + "," + resPoolObj + "," + stateSync + "," + initiator + ")");
		JSONObject status = new JSONObject();
		Date date = new Date();
		Timestamp resTime = new java.sql.Timestamp(date.getTime());
		try {
			final RestoreOptions restoreOptions = new RestoreOptions();
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			DataObject dataObjectin = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			final Row row = new Row("RMPVMRestore");

			row.set("RESTORE_LABEL", resLabel);
			row.set("RESTORE_TIME", resTime);
			row.set("RESTORE_DURATION", Long.valueOf(0L));
			row.set("VIRTUAL_ENVIRONMENT", 1);
			row.set("RESTORE_TYPE_INT", resType);
			row.set("RESTORE_TYPE", Boolean.valueOf(false));
			restoreOptions.setDatastore(datastoreName);
			restoreOptions.setResourcePool(resPoolObj);
			// This flag is the only way liveMigrateNow learns that the caller wants the running
			// state carried over. It is read back from OPTIONS by the job's identifier.
			restoreOptions.setIsStateRequired(stateSync);

			row.set("IS_SAME_HOST", false);
			row.set("RESTORE_HOST_ID", resHostId);
			row.set("RESTORE_STATUS", "Started");
			row.set("OPTIONS", restoreOptions.getOptions());

			row.set("RESTORE_MESSAGE", "The restoration has been started.");
			row.set("POWER_ON_STATUS", powerstatus);
			row.set("INITIATOR", initiator);

			dataObject.addRow(row);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);

			final Long resId = (Long) row.get(1);

			for (int i = 0; i < selVMList.length(); i++) {

				final Row row1 = new Row("rmplivemigratevmslist");
				row1.set("RESTORE_IDENTIFIER", resId);
				// The vmid value is stored exactly as given in the JSON, without conversion.
				row1.set("VM_ID", selVMList.getJSONObject(i).get("vmid"));
				row1.set("NEW_VM_NAME", URLDecoder.decode(selVMList.getJSONObject(i).get("nameOfVm").toString(), "UTF-8"));
				// 0 is the starting value. liveMigrateNow and stateSync write 1 into this column
				// for a VM once its migration completes.
				row1.set("LIVE_MIGRATE_STATUS", 0);
				dataObjectin.addRow(row1);

			}

			CommonUtil.getPersistence(new boolean[0]).add(dataObjectin);

			// The job runs through the same RestoreTask entry point as a restore. The
			// rmplivemigratevmslist rows must already exist when runTask starts.
			RestoreTask.runTask(resId);

			// Only a RESTORE_STATUS of "Failed" counts as failure here. An exception leaves the
			// status object empty instead.
			if (isRestoreFailed(resId)) {

				status.put("errorCode", ErrorCode.RESTORE_FAILED.getId());
				status.put("errorMsg", ErrorCode.RESTORE_FAILED.getMsg());

			} else {
				status.put("isSuccess", true);
			}
		} catch (final Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

		return status;

	}

	public static VMOperations connectToServer(String serverName, String userName, String password, int port, Long resId,
			Long vmid, boolean isDeleted, boolean isDisabled, boolean isLicensed, int migrationType) throws Exception {

		LogWriter.virtual.info("API called: VMRestoreServer.connectToServer(" + "  " + vmid + "," + isDeleted + "," + isDisabled + "," + isLicensed + ")");

		VMOperations vmOp = null;
		Long connectionTime = 0L;
		Long stepId = null;
		// tempDate is taken before the opening step is written, so the duration recorded on
		// success includes that database write.
		Date tempDate = new Date();

		// The returned step id is what the later calls pass back as their parent-step argument, so
		// they update this step rather than opening a new one.
		stepId = InstantRecoveryUtil.addMigrationSteps(resId, "Connecting to server " + serverName, 0L,
				-1, "Connection to server has been established", vmid, 0L, false, migrationType);

		URL hostURL = null;

		try {
			try {
				hostURL = new URL("https://" + serverName + ":" + port + "/sdk");
			} catch (final MalformedURLException ex) {
				LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
				throw ex;
			}
			// These flags come from the server's row. Each one throws a plain Exception whose
			// message becomes the closing step's message.
			if (isDisabled) {
				throw new Exception("Server is Disabled");
			}
			if (isDeleted) {
				throw new Exception("Server is Deleted");
			}
			if (!isLicensed) {
				throw new Exception("Server is not Licensed");
			}
		} catch (final Exception e) {
			// The step is closed with status 0 and the exception message, and the original
			// exception is rethrown to the caller.
			InstantRecoveryUtil.addMigrationSteps(resId, "Connecting to server " + serverName, 0L,
					0, e.getMessage(), vmid, stepId, false, migrationType);
			throw e;
		}

		try {
			// The session is created here. The catches below sort the failure by type.
			vmOp = new VMOperations(hostURL, userName, password);

		} catch (final SOAPFaultException e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			LogWriter.virtual.severe("Unable to contact server SOAPFaultException " + serverName);
			InstantRecoveryUtil.addMigrationSteps(resId, "Server could not be contacted - " + serverName, connectionTime, 0, e.getMessage(), vmid, stepId, false, migrationType);
			// A SOAP fault closes the step with its own message, and the caller gets a new
			// exception whose text points at lock-down mode.
			throw new Exception("Could not connect to server. Lock-Down mode may be enabled on the server.");

		} catch (final InvalidLoginFaultMsg invalidLoginFaultMsg) {
			invalidLoginFaultMsg.printStackTrace();
			LogWriter.virtual.info("Server could not be contacted");
			// Login, locale and runtime faults are printed to standard error and rethrown
			// unchanged. Unlike the SOAP and generic branches, these three add no step record.
			throw invalidLoginFaultMsg;

		} catch (final InvalidLocaleFaultMsg invalidLocaleFaultMsg) {
			invalidLocaleFaultMsg.printStackTrace();
			LogWriter.virtual.info("Server could not be contacted");
			throw invalidLocaleFaultMsg;

		} catch (final RuntimeFaultFaultMsg runtimeFaultFaultMsg) {
			runtimeFaultFaultMsg.printStackTrace();
			LogWriter.virtual.info("Server could not be contacted");
			throw runtimeFaultFaultMsg;
		} catch (final Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			LogWriter.virtual.severe("Unable to contact server Exception" + serverName);
			InstantRecoveryUtil.addMigrationSteps(resId, "Server could not be contacted - " + serverName, connectionTime, 0, e.getMessage(), vmid, stepId, false, migrationType);
			// Any other failure closes the step and is replaced by a generic "Server could not be
			// contacted" exception.
			throw new Exception("Server could not be contacted");

		}

		// The elapsed time in milliseconds since tempDate is recorded as the step's duration.
		connectionTime = new Date().getTime() - tempDate.getTime();
		// The step is closed with status 1. Its message repeats the text that was given when it
		// was opened.
		InstantRecoveryUtil.addMigrationSteps(resId, "Connected to server " + serverName, connectionTime,
				1, "Connection to server has been established", vmid, stepId, false, migrationType);

		return vmOp;
	}
	
	/**
	 * Migrates one VM to destinationHostId and returns 1 on success or 0 on any failure. It
	 * connects to the source and destination, saves the source VM's configuration under a local
	 * per-VM folder, and reads it back as the spec for the new VM. If the job asks for state and
	 * this is a live migration, stateSync does the whole move. Otherwise, or when stateSync throws
	 * MigrationCompatibilityException, it creates an empty duplicate VM, copies full disk data,
	 * then copies changed blocks before the optional power-on. Each phase is recorded as a
	 * migration step under operationIdentifier.
	 */
	public static int liveMigrateNow(Long operationIdentifier , Long vmid, Long destinationHostId, String datastoreName, JSONObject resourcePoolObject, String newvmName, int migrationType)
	{
		LogWriter.virtual.info("API called: VMConfiyrationServer.migrateVM(  "+ vmid+","+destinationHostId + "," + datastoreName +","+resourcePoolObject+","+newvmName+")"); 
		int status = 0;
		Hashtable<Object, Object> destinationServerDetails = null;
		Integer port=0;
		Hashtable sourceServerDetails= new Hashtable<Object,Object>();
		Hashtable vmDetails = null;
		VMOperations vmOpSource = null;
		VMOperations vmOpDest = null;
		String uuid = null;
		String vmName = null;
		VirtualMachineConfigSpec vmconfigSpec = null;
		VirtualMachineConfigInfo vmconfigInfo = null;
		JSONArray newvmDiskDetails = null;
		long stepId  = 0;
		Long fullRestime = 0l;
		Long createVMtime = 0l;
		Long snapShotRemovalTime = 0l;
		Long sourceHostId = 0l;
		boolean isDeleted = true;
		boolean isDisabled = true;
		boolean isLicensed = true;
		Boolean isStateRequired = false;
		try 
		{
			try
			{
				String serverName = null;
				String userName = null;
				String password = null;
				// NEW_VM_NAME is added to the VM details because stateSync reads the target name
				// from this same table.
				vmDetails = RevertUtil.getVMDetails(vmid);
				vmDetails.put("NEW_VM_NAME", newvmName);
				// VSPHERE_HOST_ID identifies the source host. Its server row supplies the
				// connection data and, through IS_DELETED, IS_DISABLED and IS_LICENSED, the checks
				// done in connectToServer.
				sourceHostId = Long.parseLong(vmDetails.get("VSPHERE_HOST_ID").toString());
				uuid = vmDetails.get("INSTANCE_UUID").toString();  
				vmName = vmDetails.get("VM_NAME").toString();
		        sourceServerDetails = RevertUtil.getServerDetails(sourceHostId);
		        serverName = (String)sourceServerDetails.get("SERVER_NAME");
				userName = (String)sourceServerDetails.get("USER_NAME");
				password = (String)sourceServerDetails.get("PASSWORD");
				port = Integer.parseInt(sourceServerDetails.get("PORT").toString());
				// Boolean.valueOf gives true only for the text "true", ignoring case. Any other
				// stored value counts as false.
				isDeleted = Boolean.valueOf(sourceServerDetails.get("IS_DELETED").toString());
				isDisabled = Boolean.valueOf(sourceServerDetails.get("IS_DISABLED").toString());
				isLicensed = Boolean.valueOf(sourceServerDetails.get("IS_LICENSED").toString());
				// A failure here propagates to the inner catch, is logged and rethrown, and ends
				// the migration with status 0.
				vmOpSource = connectToServer(serverName , userName, password, port,operationIdentifier,vmid , isDeleted , isDisabled , isLicensed,migrationType);
				
				String vmxSpec = null;
				// When the VM is found by name and uuid, its moid-based VMXSPEC and the server's
				// SSL thumbprint are stored in sourceServerDetails. That table is later passed to
				// copyDisksData and copyIncrementalDisksData as the source description. If the VM
				// is not found, those keys stay absent.
				if (vmOpSource.loadVMObject(vmName, uuid, true))
				{
					vmxSpec = "moid="+vmOpSource.getVmxSpec();
					sourceServerDetails.put("VMXSPEC", vmxSpec);
					sourceServerDetails.put("SSL", vmOpSource.getSSLThumbPrint());
				}
				LogWriter.virtual.severe("sourceServerDetails "+vmOpSource.getVmxSpec()+" , "+vmOpSource.getSSLThumbPrint());

				// The destination host's server details are read the same way as the source's. Its
				// VMXSPEC is filled in only after the new VM exists on the destination.
				destinationServerDetails = RevertUtil.getServerDetails(destinationHostId);
				serverName = (String)destinationServerDetails.get("SERVER_NAME");
				userName = (String)destinationServerDetails.get("USER_NAME");
				password = (String)destinationServerDetails.get("PASSWORD");
				port = Integer.parseInt(destinationServerDetails.get("PORT").toString());
				isDeleted = Boolean.valueOf(destinationServerDetails.get("IS_DELETED").toString());
				isDisabled = Boolean.valueOf(destinationServerDetails.get("IS_DISABLED").toString());
				isLicensed = Boolean.valueOf(destinationServerDetails.get("IS_LICENSED").toString());
				vmOpDest = connectToServer(serverName , userName, password, port,operationIdentifier,vmid , isDeleted , isDisabled , isLicensed,migrationType);
				LogWriter.virtual.severe("destinationServerDetails "+vmOpDest.getVmxSpec()+" , "+vmOpDest.getSSLThumbPrint());
				
			}
			catch(Exception e)
			{
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				// Any failure while looking up or connecting either server ends up in the outer
				// catch, and the method returns 0.
				throw e;
			}
			String homeDir = System.getProperty("server.home");
			// The folder path is built from the part of server.home that ends at the first doubled
			// backslash, plus the VM id. When server.home contains no doubled backslash, indexOf
			// returns -1, the prefix is empty, and vmid 42 gives "\42\".
			String repoPath = homeDir.substring(0,homeDir.indexOf("\\\\")+1)+"\\"+vmid+"\\";
			File dir = new File(repoPath);
			if(dir.exists()==false)
				dir.mkdirs();
			// The source configuration fetched here is stored and read back by the two calls that
			// follow. The resulting vmconfigSpec is kept in memory and is still used after the
			// folder has been deleted.
			vmconfigInfo = vmOpSource.getVMConfigInfo(uuid, operationIdentifier, vmid , 0,migrationType);
			// persist the full vm config information (vmx)
			VMConfigStore.backupVMConfigInfo(vmconfigInfo, repoPath);
			// read it back as the spec for creating the new vm
		    vmconfigSpec = VMConfigStore.restoreVMConfigInfo(repoPath, true);
		    
		    // The summary XML written with the stored configuration is removed. The log line
		    // appears only when the delete succeeded.
		    File file = new File(repoPath +"VirtualMachine_Summary.xml");
            if (file.delete())
            	LogWriter.virtual.info("Deleting file : "+ file.getName() + " file.getAbsolutePath() "+file.getAbsolutePath());
            
            
        // Only LIVE_MIGRATION jobs read IS_STATE_REQUIRED. Any other migration type keeps the flag
        // false and goes straight to the copy path.
        if(migrationType == VirtualConstants.LIVE_MIGRATION)
		{ 
			try 
			{
				Criteria crit = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"),operationIdentifier,0);
	            DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", crit);
	            if (dataObject.size("RMPVMRestore")!= -1) 
	            {
	                Row vRestoreRow = dataObject.getFirstRow("RMPVMRestore");
	                
	                // The break makes this loop run at most once. It acts as an if that skips jobs
	                // whose OPTIONS is null.
	                while (vRestoreRow.get("OPTIONS")!= null)
	                {
	                	JSONObject options = new JSONObject(vRestoreRow.get("OPTIONS").toString());
	                	if(options.has("IS_STATE_REQUIRED"))
	                	{
	                		
	                		// The value is parsed from its text, so both true and "true" enable
	                		// the state path.
	                		isStateRequired = Boolean.parseBoolean(options.get("IS_STATE_REQUIRED").toString());
	                		
		                	LogWriter.virtual.info(" isStateRequired retrieved successfully : "+isStateRequired);
	                	}
	                	break;
	                }
	             }
			 }
			catch (Exception e)
			{
				// A read error is logged and leaves isStateRequired false, so the migration
				// continues without state.
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			 }
		}
        
		// State path: stateSync receives both connections and both server tables, plus the options
		// built here.
		if(isStateRequired) {
			JSONObject options = new JSONObject(); 
			options.put("RESOURCE_POOL_OBJECT", resourcePoolObject);
			options.put("DATASTORE", datastoreName);
			options.put("MIGRATION_TYPE", migrationType);
			// stateSync reads these four keys: DATASTORE, MIGRATION_TYPE, REPOSITORY_VM_PATH and
			// RESOURCE_POOL_OBJECT.
			options.put("REPOSITORY_VM_PATH", repoPath);
			try {
				// stateSync's result, 1 or 0, is returned directly. For most of its failures
				// stateSync records the step and returns 0 itself rather than throwing.
				return stateSync(operationIdentifier, sourceHostId, destinationHostId,sourceServerDetails,destinationServerDetails, vmOpSource,vmOpDest, vmDetails, vmconfigSpec,options);
			}
			catch(MigrationCompatibilityException m) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(m));
			}
			catch(Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				// Any other exception from stateSync ends the migration with 0.
				return 0;
			}
			finally
			{
				// The local folder is deleted on every outcome of the state path, including the
				// fallback. The copy path needs only the in-memory vmconfigSpec.
				FileUtils.deleteDirectory(dir);
			}
		}
		else {
			// Without the state path the folder is no longer needed, because the spec has already
			// been read back.
			FileUtils.deleteDirectory(dir);
		}
			
			// The resource pool keys are renamed for createDuplicateVM: resPoolType becomes
			// resourcepooltype, resPoolValue becomes resourcepoolvalue and resPoolName becomes
			// resourcepoolname.
			JSONObject resourcepoolInfo = new JSONObject();
			resourcepoolInfo.put("resourcepooltype",resourcePoolObject.get("resPoolType"));
			resourcepoolInfo.put("resourcepoolvalue",resourcePoolObject.get("resPoolValue"));
			resourcepoolInfo.put("resourcepoolname",resourcePoolObject.get("resPoolName"));
			// The source change ids are captured before the full copy starts. They are passed to
			// copyIncrementalDisksData later, so the incremental pass works from this earlier
			// point.
			Hashtable changeDetails = vmOpSource.getChangeId();
			
			createVMtime = 0l;
			Date startDate = new Date();
			// The step is opened with a zero duration. The success or failure call below updates
			// the same step id.
			long stepid = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Creating VM - "+newvmName,createVMtime, -1, "Trying to create new VM", vmid, 0l, false, migrationType);
			try {
				// createDuplicateVM returns the new VM's disk details. Both copy passes use them
				// as their write targets.
				newvmDiskDetails = vmOpDest.createDuplicateVM(newvmName, vmName, destinationHostId, resourcepoolInfo, true, vmconfigSpec, datastoreName, operationIdentifier);
				createVMtime = new Date().getTime() - startDate.getTime();
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Created VM - "+newvmName,createVMtime, 1, "New VM's has been created", vmid, stepid, false, migrationType);
			}catch(Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Creating VM - "+newvmName+" failed!",createVMtime, 0, e.getMessage(), vmid, stepid, false, migrationType);
				// If creation fails, the step is closed with status 0 and the migration aborts
				// through the outer catch with 0.
				throw new Exception("Creating VM - "+newvmName+" failed!");
			}
			
			// The new VM is looked up by name only, with a null uuid. Its VMXSPEC and SSL
			// thumbprint go into destinationServerDetails before any data is copied.
			if(vmOpDest.loadVMObject(newvmName, null, false)) {
					String vmxSpec = "moid="+vmOpDest.getVmxSpec();
					destinationServerDetails.put("VMXSPEC", vmxSpec);
					destinationServerDetails.put("SSL", vmOpDest.getSSLThumbPrint());
			}

			boolean isDiskWriteFailed = false;
			// The same options object, carrying MIGRATION_TYPE, is shared by the full and
			// incremental copy calls.
			JSONObject options = new JSONObject();
			// copy the full disk data from source to the new vm
			try{
				stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing Disks to "+newvmName,fullRestime, -1, "Disks Reading and Writing started.", vmid, 0l, false, migrationType);
				options.put("MIGRATION_TYPE", migrationType);
				// The full copy reads the source disks by uuid and writes them into the new VM's
				// disks listed in newvmDiskDetails.
				vmOpSource.copyDisksData(sourceServerDetails,destinationServerDetails,uuid,newvmDiskDetails,operationIdentifier, newvmName, vmid,options);
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing Disks to "+newvmName,0l, 1, "Disks Reading and Writing completed.", vmid, stepId, false, migrationType);
			} catch (Exception e) {
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing Disks to "+newvmName+ " failed.",0l, 0, e.getMessage(), vmid, stepId, false, migrationType);
				// A copy failure is recorded but not thrown yet, so the snapshot removal below
				// still runs before the migration is abandoned.
				isDiskWriteFailed = true;
			}		
			
			 // The removal time is never measured on this path, so these steps record a duration
			 // of 0.
			 snapShotRemovalTime = 0l;
			try {
				stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removing snapshot of "+vmName,0l, -1, "Attemting to remove snapshot of "+vmName, vmid, 0l, false, migrationType);
				vmOpSource.deleteSnapShot();
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removed snapshot of "+vmName,snapShotRemovalTime, 1, "Snapshot was successfully removed", vmid, stepId, false, migrationType);
			}catch(Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				// Status 2 is written here while the migration goes on. A snapshot that cannot be
				// removed only produces a note asking for manual removal.
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Remove snapshot of "+vmName,snapShotRemovalTime, 2, vmName+": Snapshot needs to be manually removed", vmid, stepId, false, migrationType);
			}
			// The migration stops only now, after the snapshot step, when the full copy has
			// failed.
			if(isDiskWriteFailed) throw new Exception("Writing Disks failed");
			
			boolean isSnapshotCreationRejected = false;
			// take a new snapshot for the incremental copy
			try
			{
				// This source call runs before the incremental copy, as the comment above notes.
				// If it throws, the incremental pass and its snapshot removal are skipped, and the
				// migration finishes on the full copy alone.
				vmOpSource.getVMConfigInfo(uuid, operationIdentifier, vmid , 2,migrationType);
			}
			catch(Exception e)
			{
				isSnapshotCreationRejected = true;
				LogWriter.virtual.severe("Snapshot creation rejection for Incremental disk writing. Hence going to skip the incremental disk writing ");
			}
			if(!isSnapshotCreationRejected) {
				// tempDate is set inside the try, so the failure branch can measure the elapsed
				// time of the incremental copy.
				Date tempDate = null;
			try {	
				tempDate = new Date();
				stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing buffered data to "+newvmName,0l, -1, "Disks Reading and Writing started.", vmid, 0l, false, migrationType);
				// The change ids captured before the full copy are passed here, together with the
				// same disk targets and options.
				vmOpSource.copyIncrementalDisksData(sourceServerDetails,destinationServerDetails,uuid,newvmDiskDetails,operationIdentifier,newvmName, vmid,changeDetails,options);
				long timeTaken = new Date().getTime() - tempDate.getTime();
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing buffered data to "+newvmName,timeTaken, 1, "Disks Reading and Writing completed.", vmid, stepId, false, migrationType);
			} catch (Exception e) {
				long timeTaken = new Date().getTime() - tempDate.getTime();
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing buffered data to "+newvmName+ " failed.",timeTaken, 0, e.getMessage(), vmid, stepId, false, migrationType);
				// Setting the flag makes the check after this block abort the migration once the
				// snapshot has been removed.
				isDiskWriteFailed = true;
			}		
			try {
				stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removing snapshot of "+vmName,0l, -1, "Attemting to remove snapshot of "+vmName, vmid, 0l, false, migrationType);
				vmOpSource.deleteSnapShot();
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removed snapshot of "+vmName,snapShotRemovalTime, 1, "Snapshot was successfully removed", vmid, stepId, false, migrationType);
			}catch(Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Remove snapshot of "+vmName,snapShotRemovalTime, 2, vmName+": Snapshot needs to be manually removed", vmid, stepId, false, migrationType);
			}
		}
			// A skipped incremental pass never sets the flag, so it does not fail the migration.
			// Only an incremental copy that ran and failed does.
			if(isDiskWriteFailed) throw new Exception("Writing Buffered Data to Disks failed");
		// power on status is read from db
			try {
				// Power-on is decided by the job row's POWER_ON_STATUS, not by a parameter. If the
				// row or the column cannot be read, the VM stays off.
				boolean powerOnStatus = false;
				Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), operationIdentifier,0);
				DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMRestore", criteria);
				if(dataObject.size("RMPVMRestore")!=-1) {
					Row row = dataObject.getFirstRow("RMPVMRestore");
					powerOnStatus =  Boolean.parseBoolean(row.get("POWER_ON_STATUS").toString());
				}
				if(powerOnStatus)
				{
					stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Powering on vm "+newvmName,0l, -1, "Attempting to power on vm "+vmName, vmid, 0l, false, migrationType);
					// Power-on failures are written with status 2 and do not change the return
					// value.
					vmOpDest.powerOnVM(false);
					stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Powering on vm "+newvmName,0l, 1, "Power on VM - "+vmName+" success", vmid, stepId, false, migrationType);
				}
			}
			catch(Exception e) {
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Unable to power on VM - "+newvmName,0l, 2, "Power on VM failed!", vmid, stepId, false, migrationType);
			}
			// Only live-migration jobs have an rmplivemigratevmslist row. Other migration types
			// skip this update.
			if(migrationType == VirtualConstants.LIVE_MIGRATION) { 
				try {
					Criteria crit1 = new Criteria(Column.getColumn("rmplivemigratevmslist", "VM_ID"), vmid,0);
					Criteria crit2 = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), operationIdentifier,0);
					DataObject dataObject = CommonUtil.getPersistence().get("rmplivemigratevmslist",crit1.and(crit2) );
					if(dataObject.size("rmplivemigratevmslist")!=-1){
						
						LogWriter.virtual.info("Inside VMRestoreServer updating live migrate status for vmid size ! = -1"+vmid+","+vmName+"");
						Row row = dataObject.getFirstRow("rmplivemigratevmslist");
						// 1 marks this VM's entry complete. getRestoredVmList lists these rows for
						// type 4 jobs.
						row.set("LIVE_MIGRATE_STATUS", 1); 
						dataObject.updateRow(row);
						CommonUtil.getPersistence().update(dataObject);
					}
					}
					catch(Exception e) {
						LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
					
				}}
 			// This line is reached only when no step above threw into the outer catch. All
 			// failures leave status at 0.
 			status=1;
		}
		catch (Exception e) 
		{
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	/**
	 * Logs each file name in path and returns true when any file ends with ".vmemrenamed", the
	 * suffix renameVmemFile produces. stateSync uses the result to decide whether to move the
	 * memory file on the destination. A path that is not a directory makes list() return null; the
	 * loop then throws, and the exception is logged and rethrown.
	 */
	public static boolean printAllFilesDownloaded(String path) 
       {
		LogWriter.virtual.info("API called: VMRestoreServer.printAllFilesDownloaded("+path+")");
       	boolean isVmemPresent = false;
       	try {
       		
           File folder = new File(path);
           String[] filesList = folder.list();

           for(String fileName : filesList) {
               if(fileName.endsWith(".vmemrenamed")) {
               	isVmemPresent=true;
               }
               LogWriter.virtual.info("Inside VMRestoreServer.printAllFilesDownloaded File : "+fileName);
           }
       	}catch(Exception e) {
       		LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
       		throw e;
       	}
       	return isVmemPresent;
       }
	
	/**
	 * Turns a dashed 32-hex-digit uuid into the spaced pair format that editConfiguration writes
	 * into the vmx file. "0123456789abcdef0123456789abcdef" becomes "01 23 45 67 89 ab cd ef-01 23
	 * 45 67 89 ab cd ef". Null input returns null.
	 */
	public static String convertUuid(String uuid)
	{
	  LogWriter.virtual.info("API called: VMRestoreServer.convertUuid("+uuid+")");
	  try
	  { 
		if(uuid==null) 
			 return null;
		
		// The dashes are removed first, so both dashed and plain inputs reduce to the same 32
		// digits.
		uuid = uuid.replaceAll("-","");
		char[] arr = uuid.toCharArray();
		 int ivalue = 0 , jvalue = 0;
		 // 48 slots hold 32 digits plus one separator after each of the 16 pairs.
		 char [] array = new char[48];
		 // put a space after every two hex digits and a dash in the middle
		 for(char c : arr)
		 {
		   array[jvalue++]=c;
		   // ivalue counts the digits copied so far. After each second digit, at odd positions 1,
		   // 3, 5 and so on, a space follows.
		   if(ivalue++%2==1)
		    array[jvalue++]=' ';
		  }
		// Slot 23 is the separator after the eighth pair, the middle of the value, so it becomes a
		// dash instead of a space.
		array[23]='-';
		// Only the first 47 slots are returned, which drops the trailing separator.
		return new String(array,0,47);
     }
	 catch(Exception e)
	   {
		 // Input longer than 32 digits runs past the 48-slot array. The exception is logged and
		 // null is returned.
		 LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	     return null;
	   }
	}

    /**
     * Decides whether a VM can move between two hosts with its running state. The same host id is
     * always compatible. Otherwise both hosts must report the same API version and CPU vendor, and
     * their EVC levels, looked up by CPU description, must pass the vendor rules below. When both
     * hosts belong to the same server, the result also depends on the source's vMotion
     * compatibility query. Hosts on different servers pass on the level check alone. Any failure,
     * missing data or exception returns false, and stateSync then falls back to migration without
     * state.
     */
    public static boolean checkCpuCompatibilty(
            Long sourceHostId,
            Long destHostId,
            VMOperations vmOpSource,
            VMOperations vmOpDest
    ) {

        LogWriter.virtual.info("API called checkCpuCompatibilty ( " + sourceHostId + " , " + destHostId + ")");
        try {


            // Equal host ids return true before any server query is made.
            if (sourceHostId.compareTo(destHostId) == 0)
                return true;


            // The info JSON must carry HOST_API_VERSION, HOST_CPU_VENDOR and HOST_CPU_DESCRIPTION.
            // A missing key throws and ends in false.
            JSONObject sourceHostInfo = vmOpSource.getHostApiVersionAndCpuDescription(
                    sourceHostId
            );
            JSONObject destHostInfo = vmOpDest.getHostApiVersionAndCpuDescription(
                    destHostId
            );
            // If either host's info is unavailable, the check is logged and falls through to
            // false.
            if (sourceHostInfo == null || destHostInfo == null) {
                LogWriter.virtual.severe("Couldn't fetch Source/Destination Host Info! ");
            } else {
                String vendor = sourceHostInfo.getString("HOST_CPU_VENDOR");
                // API version and vendor must match exactly as text. A version mismatch returns
                // false whatever the CPU levels are.
                if (
                        sourceHostInfo.getString("HOST_API_VERSION").equals(
                                destHostInfo.getString("HOST_API_VERSION")
                        )
                                &&
                                sourceHostInfo.getString("HOST_CPU_VENDOR").equals(
                                        destHostInfo.getString("HOST_CPU_VENDOR")
                                )
                ) {
                    // Spaces are removed from the description before the lookup. A stored level
                    // value can therefore only match if it contains no spaces.
                    String sourceHostEVCLevel = getEVCLevelOfHost(vendor, sourceHostInfo.getString("HOST_CPU_DESCRIPTION").replaceAll(" ", ""));

                    String destHostEVCLevel = getEVCLevelOfHost(vendor, destHostInfo.getString("HOST_CPU_DESCRIPTION").replaceAll(" ", ""));
                    LogWriter.virtual.info("Inside checkCpuCompatibilty  sourceHostEVCLevel " + sourceHostEVCLevel + " destHostEVCLevel " + destHostEVCLevel);
                    // A CPU that matches no stored level gives null and therefore false.
                    if (sourceHostEVCLevel != null && destHostEVCLevel != null) {
                        if (vendor.equals("INTEL")) {
                            // Intel levels are compared as text. The source level must sort at or
                            // before the destination level, so a host never passes to one whose
                            // label sorts lower.
                            if (sourceHostEVCLevel.compareTo(destHostEVCLevel) <= 0) {
                                // getServerId returns null for an unknown host. The compareTo call
                                // then throws, and the catch turns that into false.
                                if (getServerId(sourceHostId).compareTo(getServerId(destHostId)) == 0) {
                                    if (vmOpSource.checkQueryVMotionCompatibilty(destHostId))
                                        return true;
                                    else
                                        return false;

                                } else {
                                    return true;
                                }
                            }
                        } else if (vendor.equals("AMD")) {
                            // AMD has three acceptance rules, tried in order. A source at "A2" may
                            // move to "A2", "A3", "B1" or "B2".
                            if (
                                    sourceHostEVCLevel.equals("A2")
                                            &&
                                            (
                                                    destHostEVCLevel.equals("A2")
                                                            || destHostEVCLevel.equals("A3")
                                                            || destHostEVCLevel.equals("B1")
                                                            || destHostEVCLevel.equals("B2")
                                            )
                            ) {
                                if (getServerId(sourceHostId).compareTo(getServerId(destHostId)) == 0) {
                                    if (vmOpSource.checkQueryVMotionCompatibilty(destHostId))
                                        return true;
                                    else
                                        return false;

                                } else {
                                    return true;
                                }

                            } else if (
                                    destHostEVCLevel.equals("A2")
                                            &&
                                            (
                                                    sourceHostEVCLevel.equals("A0")
                                                            || sourceHostEVCLevel.equals("A1")
                                                            || sourceHostEVCLevel.equals("A2")
                                            )
                            ) {
                                // The second rule: a destination at "A2" accepts a source at "A0",
                                // "A1" or "A2".
                                if (getServerId(sourceHostId).compareTo(getServerId(destHostId)) == 0) {
                                    if (vmOpSource.checkQueryVMotionCompatibilty(destHostId))
                                        return true;

                                    else
                                        return false;
                                } else {
                                    return true;
                                }

                            } else if (
                                    sourceHostEVCLevel.substring(0, 1).equals(destHostEVCLevel.substring(0, 1))
                                            &&
                                            sourceHostEVCLevel.compareTo(destHostEVCLevel) <= 0
                            ) {
                                // The third rule: the levels share their first letter and the
                                // source sorts at or below the destination. So "B1" to "B2"
                                // passes, while "B2" to "B1" or "A3" to "B1" fails every rule and
                                // returns false.
                                if (getServerId(sourceHostId).compareTo(getServerId(destHostId)) == 0) {
                                    if (vmOpSource.checkQueryVMotionCompatibilty(destHostId))
                                        return true;
                                    else
                                        return false;

                                } else {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        // Every path that did not return true ends here, including vendors other than "INTEL" and
        // "AMD".
        LogWriter.virtual.info("Inside checkCpuCompatibilty  returning false ");
        return false;
    }




    /**
     * Maps a CPU description to an EVC level label by scanning RMPVMwareHostEVCLevels rows for the
     * vendor. It returns the LEVEL_TYPE of the first row whose LEVEL_VALUES JSON array holds an
     * entry contained in the description, and null when nothing matches or the lookup fails.
     */
    public static String getEVCLevelOfHost(
            String vendor,
            String cpuDescription
    ) {
        LogWriter.virtual.info("API called getEVCLevelOfHost ( " + vendor + " , " + cpuDescription + ")");

        try {
            Criteria criteria = new Criteria(
                    Column.getColumn("RMPVMwareHostEVCLevels", "VENDOR_NAME"), vendor, QueryConstants.EQUAL
            );
            DataObject dataObject
                    = CommonUtil.getPersistenceLite().get("RMPVMwareHostEVCLevels", criteria);
            // Rows are scanned in DataObject order and the first match wins. If two rows hold
            // overlapping values, the result depends on that order.
            Iterator iterator = dataObject.getRows("RMPVMwareHostEVCLevels");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONArray levelValues = new JSONArray(row.get("LEVEL_VALUES").toString());
                LogWriter.virtual.severe("Inside VMRestoreServer.getEVCLevelOfHost: " + row.get("LEVEL_TYPE").toString());
                for (int i = 0; i < levelValues.length(); i++) {
                    // The match is a substring test, so a value matches any description that
                    // contains it anywhere.
                    if (cpuDescription.contains(levelValues.get(i).toString())) {
                        return row.get("LEVEL_TYPE").toString();
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

            return null;
        }
        return null;
    }


    /**
     * Rewrites the one .vmx file in repoPath through a temporary copy. With editDisks true, every
     * line is kept and vmstateLine is appended. With editDisks false, checkpoint, per-device scsi,
     * uuid.* and vc.uuid lines are dropped and new uuid.bios and vc.uuid lines are written from
     * uuids. The temporary file then replaces the original. The other parameters are accepted but
     * not read.
     */
    public static String editConfiguration(
            String repoPath,
            boolean editDisks,
            ArrayList<Hashtable> originalDiskNames,
            String newvmName,
            ArrayList<String> datastoreUrlsSource,
            ArrayList<String> datastoreUrlsDestination,
            String vmstateLine,
            JSONObject uuids
    )
            throws Exception {
        String oldFileName = null;
        String vmemFilename = null;

        File folder = new File(repoPath);
        File[] listOfFiles = folder.listFiles();
        // The last .vmx in listFiles order wins, and that order is not defined by the platform.
        // With no .vmx at all, oldFileName stays null and the line after this loop throws.
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].getName().endsWith(".vmx"))
                oldFileName = listOfFiles[i].getName();
        }

        // "app01.vmx" gives the temporary name "app01-temp.vmx" in the same folder.
        String tmpFileName = oldFileName.substring(0, oldFileName.indexOf(".vmx")) + "-temp.vmx";


        // The paths are joined with a backslash, so repoPath is expected without a trailing
        // separator.
        oldFileName = repoPath + "\\" + oldFileName;
        tmpFileName = repoPath + "\\" + tmpFileName;


        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(oldFileName));
            bufferedWriter = new BufferedWriter(new FileWriter(tmpFileName));
            String line;

            // This mode is used by stateSync after the source has been suspended. The saved
            // checkpoint line is appended at the end of an otherwise unchanged file.
            if (editDisks) {

                while ((line = bufferedReader.readLine()) != null) {
                    bufferedWriter.write(line + "" + '\n');
                }
                bufferedWriter.write(vmstateLine + "" + '\n');

            } else {
                // The pattern matches lines that start with "scsi", one digit and a colon, such as
                // "scsi0:0.fileName = ...". It does not match controller lines like
                // "scsi0.present".
                Pattern pattern = Pattern.compile("^(((scsi)[0-9][:]{1})).*");


                while ((line = bufferedReader.readLine()) != null) {

                    Matcher matcher = pattern.matcher(line);

                    // Dropping these lines removes the source's saved-state pointer, its disk
                    // device entries and its identity. The register and reconfigure steps in
                    // stateSync later supply the destination's disks.
                    if (
                            !line.contains("checkpoint.vmState =")
                                    && !matcher.lookingAt()
                                    && !line.startsWith("uuid.")
                                    && !line.startsWith("vc.uuid")
                    ) {
                        bufferedWriter.write(line + "" + '\n');
                    }

                }

                // uuids must hold BIOS_UUID and INSTANCE_UUID, already in convertUuid's spaced
                // format. getString throws when either is missing, and the catch below turns that
                // into the generic edit exception.
                bufferedWriter.write("uuid.bios = \""+uuids.getString("BIOS_UUID")+"\"" + "" + '\n');
                bufferedWriter.write("vc.uuid = \""+uuids.getString("INSTANCE_UUID")+"\"" + "" + '\n');

            }

        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

            // Any read, write or JSON error is replaced by one generic exception. stateSync
            // records its message in the migration step.
            throw new Exception("Exception while editing .vmx file");

        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException e) {
                // Close failures also throw. Because the writer is closed after the reader, a
                // reader close failure leaves the writer unclosed.
                throw new Exception("Exception while closing bufferedReader");
            }
            try {
                if (bufferedWriter != null)
                    bufferedWriter.close();
            } catch (IOException e) {
                throw new Exception("Exception while closing bufferedWriter");
            }
        }

        File oldFile = new File(
                oldFileName
        );
        // The original is deleted before the edited copy is renamed into its place. From that
        // point only the temporary file's content remains.
        oldFile.delete();
        File newFile = new File(
                tmpFileName
        );
        newFile.renameTo(oldFile);

        return vmemFilename;
    }


    /**
     * Returns the first line of the folder's .vmx file that starts with `checkpoint.vmState = "`,
     * or null when there is none or the file cannot be read. stateSync calls it after suspending
     * the source to find the saved-state file.
     */
    public static String getCheckpointLine(String repoPath)  {
        String oldFileName = null;

        File folder = new File(repoPath);
        File[] listOfFiles = folder.listFiles();
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].getName().endsWith(".vmx"))
                oldFileName = listOfFiles[i].getName();
        }



        oldFileName = repoPath + "\\" + oldFileName;

        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;

        try {
            bufferedReader = new BufferedReader(new FileReader(oldFileName));

            String line;

            while ((line = bufferedReader.readLine()) != null) {

                // The quote is part of the prefix, so a line with an empty value written without
                // quotes is not returned.
                if( line.startsWith("checkpoint.vmState = \"")) {
                    LogWriter.virtual.info("returning checkpoint line : " + line);
                    return line;

                }
            }

        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException e) {

            }
            try {
                if (bufferedWriter != null)
                    bufferedWriter.close();
            } catch (IOException e) {

            }
        }

        LogWriter.virtual.info("returning checkpoint line null");
        // A null result makes stateSync skip appending the state line and fall back to the
        // downloader's VMEM_FILENAME.
        return null;
    }


    /**
     * Renames the first ".vmem" file in repoPath to the same name plus "renamed", so "app01.vmem"
     * becomes "app01.vmemrenamed". It returns the rename result, or false when no .vmem file
     * exists. A missing folder makes list() return null; the loop then throws and the exception is
     * rethrown.
     */
    public static boolean renameVmemFile(String repoPath) {
        try {
            File folder = new File(repoPath);
            String[] filesList = folder.list();

            for (String fileName : filesList) {
                if (fileName.endsWith(".vmem")) {
                    File file1 = new File(repoPath + "\\" + fileName);
                    File file2 = new File(repoPath + "\\" + fileName + "renamed");
                    return file1.renameTo(file2);
                }
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            throw e;
        }
        return false;
    }




    /**
     * Stores the instance uuid of a newly created VM on its rmplivemigratevmslist row, found by
     * new name and restore id. checkAndDeleteVM later uses that uuid to find and delete the VM. It
     * returns true only when a row was updated.
     */
    public static boolean updateInstanceUuid(
            Long resId,
            String vmName,
            String instanceUuid
    ) {

        LogWriter.virtual.info("API called: VMRestoreServer.updateInstanceUuid(" + vmName + "," + instanceUuid + ")");

        try {
            Criteria criteria1 = new Criteria(
                    Column.getColumn("rmplivemigratevmslist", "NEW_VM_NAME"), vmName, QueryConstants.EQUAL
            );
            Criteria criteria2 = new Criteria(
                    Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), resId, QueryConstants.EQUAL
            );

            DataObject dataObject
                    = CommonUtil.getPersistence().get("rmplivemigratevmslist", criteria1.and(criteria2));

            // Per the check here, a size of -1 means the lookup found no table data, and nothing
            // is updated.
            if (dataObject.size("rmplivemigratevmslist") == -1) {

                return false;
            } else {

                LogWriter.virtual.info("Inside VMRestoreServer.updateInstanceUuid  size ! = -1" + vmName + "," + instanceUuid + "");
                Row row = dataObject.getFirstRow("rmplivemigratevmslist");
                row.set("INSTANCE_UUID", instanceUuid);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(
                        dataObject
                );
                return true;
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return false;
    }


    /**
     * For each VM id, resolves VM, host and server rows, connects, and asks the server to delete
     * every snapshot of the VM by uuid. The VM's name and id go into the deleted or failed arrays.
     * VMs whose server cannot be reached are skipped. isConnectionEstablished turns false for the
     * whole call when any one of them is skipped.
     */
    public static JSONObject deleteAllSnapshots(
            JSONArray vmsIDList
    ) {
        LogWriter.virtual.info("API called: VMRestoreServer.deleteAllSnapshots(" + vmsIDList.toString() + ")");
        Long serverId = null;
        Long hostId = null;
        VMOperations vmOp = null;
        String uuid = null;
        String vmName = null;
        JSONArray snapshotsDeletionFailedVMs = new JSONArray();
        JSONArray snapshotsDeletionFailedVMIds = new JSONArray();
        JSONArray snapshotsDeletedVMs = new JSONArray();
        JSONArray snapshotsDeletedVMIds = new JSONArray();
        boolean isConnectionEstablished = true;

        JSONObject retVal = new JSONObject();

        try {
            for (int i = 0; i < vmsIDList.length(); i++) {
                Long vmId = Long.parseLong(vmsIDList.get(i).toString());
                // All per-VM values are reset at the start of each pass, so a VM whose lookups
                // fail cannot reuse the previous VM's connection or uuid.
                vmOp = null;
                serverId = null;
                hostId = null;
                uuid = null;
                vmName = null;

                try {
                    Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, QueryConstants.EQUAL);
                    DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", criteria);
                    Row vmRow;
                    if (dataObject.size("RMPVMDetails") != -1) {
                        vmRow = dataObject.getFirstRow("RMPVMDetails");
                        // The first lookup gives host, uuid and name. The next two lookups use the
                        // host to get the server id and then the credentials.
                        hostId = (Long) vmRow.get("VSPHERE_HOST_ID");
                        uuid = (String) vmRow.get("INSTANCE_UUID");
                        vmName = (String) vmRow.get("VM_NAME");
                        LogWriter.virtual.info("Inside deleteAllSnapshots() after getting hostId " + hostId);

                    }
                } catch (Exception e) {
                    LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                }

                try {
                    Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), hostId, QueryConstants.EQUAL);
                    DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
                    Row vSphereRow;
                    if (dataObject.size("RMPVSPHEREDetails") != -1) {
                        vSphereRow = dataObject.getFirstRow("RMPVSPHEREDetails");
                        serverId = ((Long) vSphereRow.get("SERVER_ID"));
                        LogWriter.virtual.info("Inside deleteAllSnapshots() after getting serverId " + serverId);
                    }
                } catch (Exception e) {
                    LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                }


                try {
                    Criteria criteria = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                    DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualServerDetails", criteria);
                    if (dataObject.size("RMPVirtualServerDetails") != -1) {
                        Row serverRow = dataObject.getFirstRow("RMPVirtualServerDetails");
                        String serverName = serverRow.get("SERVER_NAME").toString();
                        String userName = serverRow.get("USERNAME").toString();
                        String password = serverRow.get("PASSWORD").toString();
                        Integer port = Integer.parseInt(serverRow.get("PORT").toString());

                        //To connect to host
                        try {
                            URL hostURL = null;
                            try {
                                // A malformed URL is only logged, leaving hostURL null for the
                                // VMOperations constructor. The generic catch below then handles
                                // the resulting failure.
                                hostURL = new URL("https://" + serverName + ":" + port + "/sdk");
                            } catch (MalformedURLException ex) {
                                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                            }
                            vmOp = new VMOperations(hostURL, userName, password);
                        } catch (SOAPFaultException e) {
                            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                            // A failed connection only marks the overall flag and moves on to the
                            // next VM.
                            isConnectionEstablished = false;// if one vm server could'nt be contacted go for other vms

                            LogWriter.virtual.severe("Unable to contact server SOAPFaultException " + serverName);
                            throw new Exception("Could not connect to server. Lock-Down mode may be enabled on the server.");
                        } catch (InvalidLoginFaultMsg invalidLoginFaultMsg) {
                            invalidLoginFaultMsg.printStackTrace();
                            LogWriter.virtual.info("Server could not be contacted");
                            throw invalidLoginFaultMsg;
                        } catch (InvalidLocaleFaultMsg invalidLocaleFaultMsg) {
                            invalidLocaleFaultMsg.printStackTrace();
                            LogWriter.virtual.info("Server could not be contacted");
                            throw invalidLocaleFaultMsg;
                        } catch (RuntimeFaultFaultMsg runtimeFaultFaultMsg) {
                            runtimeFaultFaultMsg.printStackTrace();
                            LogWriter.virtual.info("Server could not be contacted");
                            throw runtimeFaultFaultMsg;
                        } catch (Exception e) {
                            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                            isConnectionEstablished = false;
                            LogWriter.virtual.severe("Unable to contact server Exception" + serverName);
                            throw new Exception("Server could not be contacted");
                        }
                    }
                } catch (Exception e) {
                    // Every connection failure, including the three rethrown fault types, lands
                    // here. The VM is then skipped because vmOp stays null.
                    isConnectionEstablished = false;// if one vm server could'nt be contacted go for other vms
                    LogWriter.virtual.info("Inside VMRestoreServer.checkSnapshots()  Exceptions while getting serverID in RMP_VSPHERE_DETAILS");
                    LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                }

                // Only VMs with a live connection are sorted into the two result groups, by the
                // boolean that deleteAllSnapshots returns.
                if (vmOp != null) {
                    if (!vmOp.deleteAllSnapshots(uuid)) {
                        //deletion of snapshot failed
                        snapshotsDeletionFailedVMs.put(vmName);
                        snapshotsDeletionFailedVMIds.put(vmId);
                    } else {
                        snapshotsDeletedVMs.put(vmName);
                        snapshotsDeletedVMIds.put(vmId);
                    }
                }
            }
            // The four arrays pair up: names and ids appear in the same order within each group.
            retVal.put("snapshotsDeletionFailedVMs", snapshotsDeletionFailedVMs);
            retVal.put("snapshotsDeletionFailedVMIds", snapshotsDeletionFailedVMIds);
            retVal.put("snapshotsDeletedVMs", snapshotsDeletedVMs);
            retVal.put("snapshotsDeletedVMIds", snapshotsDeletedVMIds);
            retVal.put("isConnectionEstablished", isConnectionEstablished);

        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
		return retVal;
    }


	/**
	 * Reports which of the selected VMs currently have snapshots. Each VM is registered with the
	 * VirtualMachineManager before its lock state is read. The first locked VM stops the scan, and
	 * isVMLocked comes back true next to whatever was collected up to then. Connection failures
	 * clear isConnectionEstablished for the whole result.
	 */
	public static JSONObject checkSnapshots(ArrayList<Long> selVMList){
		LogWriter.virtual.info("API called: VMRestoreServer.checkSnapshots("+selVMList.toString()+")");
		JSONObject retVal = new JSONObject();
		Long serverId = null;
		Long hostId = null;
		VMOperations vmOp= null;
		String uuid = null;
		JSONArray snapshotsExistingVMs = new JSONArray();
		JSONArray snapshotsExistingVMIds = new JSONArray();
		String vmName=null;
		boolean isVMLocked=false;
		boolean isConnectionEstablished=true;
	    try {
			for(int i =0;i<selVMList.size();i++)
			{
				Long vmId = selVMList.get(i);
				// Registration comes first so that getVirtualMachine finds an entry for the id.
				VirtualMachineManager.getCollectionManager().registerVirtualMachine(vmId);
				VirtualMachine virtualMachine = VirtualMachineManager.getCollectionManager().getVirtualMachine(vmId);
				// The break leaves the remaining VMs unchecked. The result fields below are still
				// written.
				if(virtualMachine.isLocked()){
					isVMLocked = true;
					break;
				}
				try {
	                Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, 0);
					DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", criteria);
					if(dataObject.size("RMPVMDetails") != -1) {
						Row vmRow = dataObject.getFirstRow("RMPVMDetails");
						hostId = (Long) vmRow.get("VSPHERE_HOST_ID");
						uuid = (String) vmRow.get("INSTANCE_UUID");
						vmName = (String) vmRow.get("VM_NAME");
						LogWriter.virtual.info("Inside checkSnapshots() after getting serverId "+hostId);
					}
				}
				catch(Exception e) {
					LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				}

				try {
	                Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), hostId, 0);
					DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
					if(dataObject.size("RMPVSPHEREDetails") != -1) {
						Row vSphereRow = dataObject.getFirstRow("RMPVSPHEREDetails");
						serverId = (Long) vSphereRow.get("SERVER_ID");
						LogWriter.virtual.info("Inside checkSnapshots() after getting serverId "+serverId);
					}
				}
				catch(Exception e) {
					LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				}
				try {
	                Criteria criteria = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), serverId, 0);
					DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualServerDetails", criteria);
					if(dataObject.size("RMPVirtualServerDetails") != -1) {
						Row serverRow = dataObject.getFirstRow("RMPVirtualServerDetails");
						String serverName = serverRow.get("SERVER_NAME").toString();
						String userName = serverRow.get("USERNAME").toString();
						String password = serverRow.get("PASSWORD").toString();
						Integer port = Integer.parseInt(serverRow.get("PORT").toString());
						try {
					    	URL hostURL = null;
							try {
								hostURL = new URL("https://"+serverName+":"+port+"/sdk");
							} catch (MalformedURLException ex) {
								isConnectionEstablished = false;
								LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
							}
					    	vmOp = new VMOperations(hostURL,userName,password);
					    }
					    catch (SOAPFaultException e) {
					    	isConnectionEstablished = false;
					    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
					    	LogWriter.virtual.severe("Unable to contact server SOAPFaultException "+serverName );
					    	throw new Exception("Could not connect to server. Lock-Down mode may be enabled on the server.");
					    } catch (InvalidLoginFaultMsg invalidLoginFaultMsg) {
							invalidLoginFaultMsg.printStackTrace();
							LogWriter.virtual.info("Server could not be contacted");
							throw invalidLoginFaultMsg;
						} catch (InvalidLocaleFaultMsg invalidLocaleFaultMsg) {
							invalidLocaleFaultMsg.printStackTrace();
							LogWriter.virtual.info("Server could not be contacted");
							throw invalidLocaleFaultMsg;
						} catch (RuntimeFaultFaultMsg runtimeFaultFaultMsg) {
							runtimeFaultFaultMsg.printStackTrace();
							LogWriter.virtual.info("Server could not be contacted");
							throw runtimeFaultFaultMsg;
						}
					    catch (Exception e) {
					    	isConnectionEstablished = false;
					    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
					    	LogWriter.virtual.severe("Unable to contact server Exception"+serverName);
					    	throw new Exception("Server could not be contacted");
					    }
					}
				}
				catch(Exception e) {
					isConnectionEstablished = false;
					LogWriter.virtual.info("Inside VMRestoreServer.checkSnapshots()  Exceptions while getting serverID in RMP_VSPHERE_DETAILS");
					LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				}
				if(vmOp != null) {
					// A VM is listed only when its server was reached and the server reports at
					// least one snapshot for its uuid.
					if(vmOp.checkForSnapshots(uuid))
					{
						snapshotsExistingVMs.put(vmName);
						snapshotsExistingVMIds.put(vmId);
					}
				}
			}
			retVal.put("isVMLocked",isVMLocked);
			retVal.put("isConnectionEstablished",isConnectionEstablished);
			retVal.put("VMsContainingSnapshots", snapshotsExistingVMs);
			retVal.put("VMsContainingSnapshotsIds", snapshotsExistingVMIds);
	    }catch(Exception e) {

	    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	    }
	    return retVal;
	}

	/**
	 * Returns true only when the job's RESTORE_STATUS equals "Failed", ignoring case. A missing
	 * job, any other status or a lookup error returns false.
	 */
	public static Boolean isRestoreFailed(long restoreIdentifier) {
		Boolean restoreFailed = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreIdentifier,0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", criteria);
            if(dataObject.isEmpty())
            	return restoreFailed;
            // getRow returns the table's first row. The criteria match on the job's identifier.
            Row row = dataObject.getRow("RMPVMRestore");
            if(!row.get("RESTORE_STATUS").toString().equalsIgnoreCase("Failed"))
            	return restoreFailed;
            restoreFailed = true;
            return restoreFailed;
		}
		catch (Exception ex) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
		}
		return restoreFailed;

	}
	/**
	 * This method returns the restore schedule history of the records matching the criteria,
	 * sorted by restore identifier in descending order
	 *
	 * @param criteria Criteria to perform the search
	 * @return JSONArray
	 */
	public static JSONArray getRestoreScheduleHistory(Criteria criteria)
	{
		LogWriter.virtual.info("API Called: VMBackupServer.getRestoreScheduleHistory()");
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMRestore", criteria);
			// Rows are sorted by RESTORE_IDENTIFIER descending, so the newest job comes first.
			dataObject.sortRows("RMPVMRestore", new SortColumn[]{new SortColumn("RMPVMRestore", "RESTORE_IDENTIFIER", false)});
			Iterator rowIterator = dataObject.getRows("RMPVMRestore");
			JSONArray scheduleHistoryArray = new JSONArray();

			while (rowIterator.hasNext()) {
				JSONObject jSONObject = new JSONObject();
				Row row = (Row) rowIterator.next();
				long restoreIdentifier = ((Long) row.get("RESTORE_IDENTIFIER")).longValue();
				long restoreDuration = ((Long) row.get("RESTORE_DURATION")).longValue();
				int restoreType = ((Integer) row.get("RESTORE_TYPE_INT")).intValue();
				String status = row.get("RESTORE_STATUS").toString();
				JSONObject optionsColumn = null;
				// OPTIONS may be null. Then the type-specific fields below fall back to their
				// defaults, except for type 5.
				if(row.get("OPTIONS") != null) {optionsColumn = new JSONObject(row.get("OPTIONS").toString());}
				// RESTORE_TIME is formatted as month name, day, year and 24-hour time for display.
				SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
				Object restoreTime = row.get("RESTORE_TIME");
				if (restoreTime != null) {
					restoreTime = timestampFormat.format((Timestamp)restoreTime);
				}
				jSONObject.put("restoreIdentifier",restoreIdentifier);
				jSONObject.put("restoreTime",restoreTime);
				jSONObject.put("restoreDuration",restoreDuration);
				jSONObject.put("restoreType",restoreType);
				jSONObject.put("status",status);
				JSONArray selectedDisksInfo = new JSONArray();
				String resourcePoolName = "VMs' Original Resource Pool";
				String datastoreName = "VMs' Original Datastore";
				// Types 3 and 2 report the selected disks when OPTIONS holds a non-empty
				// SELECTED_DISKS value.
				if( restoreType==3 || restoreType==2 ){
					if(optionsColumn != null) {
						if(optionsColumn.has("SELECTED_DISKS") && !optionsColumn.get("SELECTED_DISKS").toString().isEmpty()) { //No I18N
							selectedDisksInfo = new JSONArray(optionsColumn.get("SELECTED_DISKS").toString());
							jSONObject.put("selectedDisks",selectedDisksInfo);
						}
					}

				}
				else if( (restoreType==1 || restoreType==4) ){
					// Types 1 and 4 always report a datastore and resource pool. When OPTIONS
					// lacks them, the "original" texts above are used.
					if(optionsColumn != null) {
						if(optionsColumn.has("RESOURCE_POOL_OBJECT") && !optionsColumn.get("RESOURCE_POOL_OBJECT").toString().isEmpty()) { //No I18N
							JSONObject resourcePoolObject = new JSONObject(optionsColumn.get("RESOURCE_POOL_OBJECT").toString()); //No I18N
							resourcePoolName = resourcePoolObject.get("resPoolName").toString(); //No I18N
						}
						if(optionsColumn.has("DATASTORE") && !optionsColumn.get("DATASTORE").toString().isEmpty()) { //No I18N
							datastoreName = optionsColumn.get("DATASTORE").toString(); //No I18N
						}
					}
					jSONObject.put("dataStore",datastoreName);
					jSONObject.put("resourcePool",resourcePoolName);
				}
				else if(restoreType == 5){
					// Type 5 requires OPTIONS with FLR_TYPE. 0 shows as Keep, 1 as OverWrite and 2
					// as Copy. A type-5 row without OPTIONS makes this line throw, and the catch
					// then returns null for the whole history.
					long flrType = optionsColumn.getLong("FLR_TYPE");
					if(flrType==0)
					{
						jSONObject.put("flrType","Keep");
					}
					else if(flrType==1)
					{
						jSONObject.put("flrType","OverWrite");
					}
					else if(flrType==2)
					{
						jSONObject.put("flrType","Copy");
					}
				}
				scheduleHistoryArray.put(jSONObject);
			}
			return scheduleHistoryArray;
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			return null;
		}
	}
	/**
	 * Fetches the current disk list of the VM matched by criteria, by joining VM, host and server
	 * rows for the uuid and credentials, then connecting and asking the server. On failure it
	 * still returns an object: the specific errorCode and errorMsg set by the failing stage are
	 * kept, and COULD_NOT_FETCH_DISK_DETAILS is used only when no stage set one.
	 */
	public static JSONObject getLiveDiskDetails(Criteria criteria) {
		LogWriter.virtual.info("API Called: VMRestoreServer.getLiveDiskDetails()");
		String uuid = null;
		String vmName = null;
		String serverName = null;
		String userName = null;
		String password = null;
		Integer port = 0;
		VMOperations vmOp = null;
		JSONArray diskDetails = new JSONArray();
		JSONObject returningDetails = new JSONObject();

    	try {
    		try {
	    		SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVMDetails")); //No I18N
	    		squery.addSelectColumn(Column.getColumn("RMPVMDetails", "INSTANCE_UUID")); //No I18N
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME")); //No I18N
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "USERNAME")); //No I18N
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PASSWORD")); //No I18N
				squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PORT")); //No I18N
				squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_NAME")); //No I18N
				Join join1 = new Join("RMPVMDetails","RMPVSPHEREDetails", new Criteria(Column.getColumn("RMPVMDetails","VSPHERE_HOST_ID"),Column.getColumn("RMPVSPHEREDetails","VSPHERE_HOST_ID"), 0),2); //No I18N
				squery.addJoin(join1);
				Join join2 = new Join("RMPVSPHEREDetails","RMPVirtualServerDetails", new Criteria(Column.getColumn("RMPVSPHEREDetails","SERVER_ID"),Column.getColumn("RMPVirtualServerDetails","SERVER_ID"), 0),2); //No I18N
				squery.addJoin(join2);
				squery.setCriteria(criteria);
				squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMDetails", "INSTANCE_UUID"), true)); //No I18N
				squery.setRange(new Range(1, -1));
				CustomViewRequest cvRequest = new CustomViewRequest(squery);
				CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager"); //No I18N
				ViewData viewData = cvManager.getData(cvRequest);
				CVTableModel model = (CVTableModel) viewData.getModel();
				int rowcount = model.getRowCount();
				// Only the first row is used. When no row matches, the connection fields stay null
				// and the connection attempt below fails.
				if(rowcount != 0){
					uuid = model.getValueAt(0, 0).toString();
					serverName = model.getValueAt(0, 1).toString();
					userName = model.getValueAt(0, 2).toString();
					password = model.getValueAt(0, 3).toString();
					port = Integer.parseInt(model.getValueAt(0, 4).toString());
					vmName = model.getValueAt(0,5).toString();
				}
    		}
    		catch(Exception e) {
    			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
    			// The error code is placed in the returned object before the throw, so the outer
    			// catches keep it.
    			returningDetails.put("errorCode", ErrorCode.COULD_NOT_FETCH_SERVER_DETAILS.getId());
				returningDetails.put("errorMsg", ErrorCode.COULD_NOT_FETCH_SERVER_DETAILS.getMsg());
				throw new Exception("Unable to fetch Server details");
    		}
    		try {
    			try {
		    		URL hostURL = null;
					try {
						hostURL = new URL("https://"+serverName+":"+port+"/sdk");
					} catch (MalformedURLException ex) {
						LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
					}
			    	vmOp = new VMOperations(hostURL,userName,password);
			    }
			    catch (SOAPFaultException e) {
			    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			    	LogWriter.virtual.severe("Unable to contact server SOAPFaultException "+serverName );
			    	returningDetails.put("errorCode", ErrorCode.COULD_NOT_CONNECT_TO_SERVER_LOCK_DOWN.getId()); //No I18N
					returningDetails.put("errorMsg", ErrorCode.COULD_NOT_CONNECT_TO_SERVER_LOCK_DOWN.getMsg());
			    	throw new Exception("Could not connect to server. Lock-Down mode may be enabled on the server.");
			    } catch (InvalidLoginFaultMsg e) {
			    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			    	LogWriter.virtual.severe("Unable to contact server InvalidLoginFaultMsg "+serverName);
			    	returningDetails.put("errorCode", ErrorCode.AUTHENTICATION_FAILED.getId());
			    	returningDetails.put("errorMsg", ErrorCode.AUTHENTICATION_FAILED.getMsg());
			    	throw e;
				}
			    catch (Exception e) {
			    	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			    	LogWriter.virtual.severe("Unable to contact server Exception"+serverName);
			    	returningDetails.put("errorCode", ErrorCode.COULD_NOT_CONNECT_TO_SERVER.getId());
			    	returningDetails.put("errorMsg", ErrorCode.COULD_NOT_CONNECT_TO_SERVER.getMsg());
			    	throw new Exception("Server could not be contacted");
			    }
    			// The VM must be found by name and uuid on the server. Otherwise the generic
    			// disk-details error code is reported.
    			if(!vmOp.loadVMObject(vmName,uuid,true)){
	    			throw new Exception("The VM at selected Backup Point has no UUID");
	    		}
	    		diskDetails = vmOp.getDisksInfo();
	    		LogWriter.virtual.info("liveDiskDetails:"+diskDetails);
	    		returningDetails.put("liveDiskDetails", diskDetails);
    		}
    		catch(Exception e) {
    			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
    			// A code set by an earlier stage, such as AUTHENTICATION_FAILED, is kept rather
    			// than replaced.
    			if(!returningDetails.has("errorCode")) {
    				returningDetails.put("errorCode", ErrorCode.COULD_NOT_FETCH_DISK_DETAILS.getId());
    				returningDetails.put("errorMsg", ErrorCode.COULD_NOT_FETCH_DISK_DETAILS.getMsg());
    			}
				throw e;
    		}
    	}
    	catch(Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return returningDetails;
	}

  
  /**
   * Lists the backed-up VMs of one server or host together with their restorable backup points.
   * With type 1, serverId is matched against SERVER_ID; with any other type it is treated as a
   * VSPHERE_HOST_ID. Deleted hosts are excluded and the caller's extra criteria are ANDed in. VMs
   * with no usable backup point are left out, and for restoreType 3 each VM also gets its latest
   * point. On error the returned object lacks isSuccess.
   */
  public static JSONObject getBackedVMList(Long serverId, Criteria criteria, int type, int restoreType, boolean isEasyRestore) {
  	LogWriter.virtual.info("API called: VMRestoreServer.getBackedVMList("+serverId+", Criteria criteria ,"+type+" ,"+restoreType+")");
  	JSONObject status = new JSONObject();
    JSONArray backedVMList = new JSONArray();
    try {
      SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RMPVMDetails"));
      sq.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_ID"));
      sq.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_NAME"));
      sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "BACKUP_FILTER_TIME"));
      sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
      sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
      sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"));
      // The aliased VM_ID from the backup table only ensures that the join has a matching backup
      // row. Its value is not read.
      sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "VM_ID", "VM_ID_BACK"));
      
      List gbcList = new ArrayList();
      gbcList.add(Column.getColumn("RMPVMDetails", "VM_ID"));
      gbcList.add(Column.getColumn("RMPVMDetails", "VM_NAME"));
      gbcList.add(Column.getColumn("RMPVSPHEREDetails", "BACKUP_FILTER_TIME"));
      gbcList.add(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
      gbcList.add(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
      gbcList.add(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"));
      gbcList.add(Column.getColumn("RMPVMBackedupDetails", "VM_ID"));
      // Grouping by every selected column collapses the many rows produced by the backup join into
      // one row per VM.
      GroupByClause gbc = new GroupByClause(gbcList);
      sq.setGroupByClause(gbc);
      
      Criteria cri = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), 0);
      Join join = new Join("RMPVMDetails", "RMPVSPHEREDetails", cri, 2); 
      Join join1 = new Join("RMPVMDetails", "RMPVMBackedupDetails", new String[] {"VM_ID"}, new String[] {"VM_ID"}, 2);
      sq.addJoin(join);
      sq.addJoin(join1);
      Criteria crit;
      if (type == 1) {
        crit = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), serverId, 0);
        crit = crit.and(new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), Boolean.valueOf(false), 0));
      } else {
        crit = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), serverId, 0);
        crit = crit.and(new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), Boolean.valueOf(false), 0));
      }
      // combineCriteria ANDs the caller's criteria when it is given and keeps the host filter
      // alone when it is null.
      Criteria crix = combineCriteria(crit, criteria);
      sq.setCriteria(crix);
      SortColumn sortCol = new SortColumn(Column.getColumn("RMPVMDetails", "VM_ID"), true);
      sq.addSortColumn(sortCol);
      Range range = new Range(1, 0);
      sq.setRange(range);
      CustomViewRequest cvRequest = new CustomViewRequest(sq);
      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel)viewData.getModel();
      int rowcount = model.getRowCount();
      for (int i = 0; i < rowcount; i++) {
        Long backupFilterTime = Long.valueOf(0L);

        Long vmId = (Long)model.getValueAt(i, 0);
        boolean isHostLicensed = ((Boolean)model.getValueAt(i, 5)).booleanValue();
        // A null BACKUP_FILTER_TIME keeps the default 0, so every backup time greater than 0
        // passes the later filters.
        if (model.getValueAt(i, 2) != null) {
          backupFilterTime = (Long)model.getValueAt(i, 2);
        }
        JSONArray backupPoints = getBackedupSchedulePoints(vmId, backupFilterTime, isEasyRestore, isHostLicensed);
        // A VM is listed only when at least one backup schedule returned points for it.
        if ((backupPoints.length() > 0) && (backupPoints.getJSONObject(0).get("id").toString() != null)) {
          JSONObject backedVM = new JSONObject();
          backedVM.put("vmId", vmId);
          backedVM.put("vmName", model.getValueAt(i, 1).toString());
          backedVM.put("backupPoints", backupPoints);
          // Only restoreType 3 needs the single newest point, which getLatestBackeupPoint picks
          // from the lists just built.
          if (restoreType == 3) {
            JSONObject latestBackupPoint = getLatestBackeupPoint(backupPoints);
            backedVM.put("latestBackupPoint", latestBackupPoint);
          }
          backedVMList.put(backedVM);
        }
      }
      status.put("isSuccess", true);
      status.put("backedVMList", backedVMList);
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }

    return status;
  }

  /**
   * Picks the newest restore point across all of a VM's backup schedules. For each schedule it
   * takes the first full backup and, when that full backup has incremental points, the last
   * incremental; it keeps whichever timestamp is latest. It returns ids and texts for the winning
   * schedule and point, with null values when the list is empty or parsing fails.
   */
  public static JSONObject getLatestBackeupPoint(JSONArray backupPoints)
  {
    SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    JSONObject latestBackupPoint = new JSONObject();
    Long backuppointid = null;
    Long respointid = null;
    String latestResPoint = null;
    String respoint = null;
    String backuppoint = null;
    try {
      // The earliest date a long can hold, so the first parsed point always replaces it.
      Date latestDate = new Date(-9223372036854775808L);
      for (int j = 0; j < backupPoints.length(); j++) {
        // Entry 0 is the newest full backup, because getBackupPoints sorts full backups by
        // BACKUP_TIME descending.
        JSONObject resPoint = (JSONObject)((JSONArray)backupPoints.getJSONObject(j).get("resPoints")).get(0);
        if (resPoint.has("incrResPoints")) {
          JSONArray incrResPoint = (JSONArray)resPoint.get("incrResPoints");
          // The last incremental is the newest, because getIncrRestorePoints sorts ascending by
          // BACKUP_TIME.
          respoint = (String)((JSONObject)incrResPoint.get(incrResPoint.length() - 1)).get("value");
          // Only a strictly later time replaces the current choice, so on a tie the schedule
          // listed earlier wins.
          if (timeformat.parse(respoint).compareTo(latestDate) > 0) {
            latestDate = timeformat.parse(respoint);
            latestResPoint = respoint;
            respointid = Long.valueOf(Long.parseLong(((JSONObject)incrResPoint.get(incrResPoint.length() - 1)).get("id").toString()));
            backuppoint = (String)backupPoints.getJSONObject(j).get("value");
            backuppointid = Long.valueOf(Long.parseLong(backupPoints.getJSONObject(j).get("id").toString()));
          }
        } else {
          respoint = (String)resPoint.get("value");

          if (timeformat.parse(respoint).compareTo(latestDate) > 0) {
            latestDate = timeformat.parse(respoint);
            latestResPoint = respoint;
            respointid = Long.valueOf(Long.parseLong(resPoint.get("id").toString()));
            backuppoint = (String)backupPoints.getJSONObject(j).get("value");
            backuppointid = Long.valueOf(Long.parseLong(backupPoints.getJSONObject(j).get("id").toString()));
          }
        }
      }

      latestBackupPoint.put("backupPointId", backuppointid);
      latestBackupPoint.put("backupPoint", backuppoint);
      latestBackupPoint.put("resPointId", respointid);
      latestBackupPoint.put("resPoint", latestResPoint);
    }
    catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return latestBackupPoint;
  }

  /**
   * Builds one entry per backup schedule that holds backups of vmId, each with its restore points
   * from getBackupPoints. Deleted schedules are excluded, and schedules whose point list comes
   * back empty are left out. Errors are logged and whatever was collected so far is returned.
   */
  public static JSONArray getBackedupSchedulePoints(Long vmId, Long backupFilterTime, boolean isEasyRestore, boolean isHostLicensed) {
  	LogWriter.virtual.info("\n\nAPI called: VMRestoreServer.getBackedupSchedulePoints("+vmId+","+backupFilterTime+","+isEasyRestore+","+isHostLicensed+")");
  	JSONArray backupPointList = new JSONArray();
    try {
      SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPVirtualBackupSchedule"));
      query.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"));
      query.addSelectColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_SCHEDULE_NAME"));
      
      List gbcList = new ArrayList();
      gbcList.add(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"));
      gbcList.add(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_SCHEDULE_NAME"));
      GroupByClause gbc = new GroupByClause(gbcList);
      query.setGroupByClause(gbc);
      
      Join join1 = new Join("RMPVirtualBackupSchedule", "RMPVirtualBackupOperation", new String[] {"BACKUP_ID"}, new String[] {"BACKUP_ID"}, 2);
      Criteria cri = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"), 0);
      Join join = new Join("RMPVirtualBackupOperation", "RMPVMBackedupDetails", cri, 2);
      query.addJoin(join1);
      query.addJoin(join);
      Criteria crit = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "IS_DELETED"), Boolean.valueOf(false), 0);
      crit = crit.and(new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), vmId, 0));
      // For easy restore on an unlicensed host, only the schedule with SCHEDULE_ID 0 is offered.
      if ((isEasyRestore) && (isHostLicensed == false))
      {
        LogWriter.virtual.info("Inside : VMRestoreServer.getBackedupSchedulePoints isFreeLicense is true ");
        crit = crit.and(new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "SCHEDULE_ID"), Long.valueOf(0L), 0));
      }
      query.setCriteria(crit);
      SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), true);
      query.addSortColumn(sortCol);
      Range range = new Range(1, 0);
      query.setRange(range);
      CustomViewRequest cvRequest = new CustomViewRequest(query);
      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel)viewData.getModel();
      int rowcount = model.getRowCount();
      for (int i = 0; i < rowcount; i++) {
        Long backupId = (Long)model.getValueAt(i, 0);
        // The filter time is passed down, so schedules whose backups are all older than it yield
        // no points and are dropped.
        JSONArray resPoints = getBackupPoints(vmId, backupId, backupFilterTime);
        if ((resPoints.length() > 0) && (resPoints.getJSONObject(0).get("id").toString() != null)) {
          JSONObject backupPoint = new JSONObject();
          backupPoint.put("id", backupId);
          backupPoint.put("value", model.getValueAt(i, 1).toString());
          backupPoint.put("resPoints", resPoints);
          backupPointList.put(backupPoint);
          LogWriter.virtual.info("Inside : VMRestoreServer.getBackedupSchedulePoints backupId : " + backupId + "  resPoints " + resPoints + "  value " + model.getValueAt(i, 1).toString());
        }
      }
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }

    return backupPointList;
  }

  /**
   * Lists the full backups of one VM in one schedule, newest first, each with its incremental
   * points, age in days and disk info. A full backup is kept when the schedule id is 0 or its
   * BACKUP_TIME is after backupFilterTime. Errors are logged and the partial list is returned.
   */
  private static JSONArray getBackupPoints(Long vmId, Long backupId, Long backupFilterTime)
  {
  	LogWriter.virtual.info("API called: VMRestoreServer.getBackupPoints("+vmId+","+backupId+","+backupFilterTime+")");
  	
  	JSONArray resPointsList = new JSONArray();
    try
    {
      Criteria criteria2 = new Criteria(Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), backupId, 0);

      DataObject dataObject2 = CommonUtil.getPersistence(new boolean[0]).get("RMPVirtualBackupSchedule", criteria2);
      
      // The schedule row supplies SCHEDULE_ID, which decides whether the time filter applies
      // below.
      Row row2 = dataObject2.getRow("RMPVirtualBackupSchedule");
      Long scheduleId = Long.valueOf(Long.parseLong(row2.get("SCHEDULE_ID").toString()));
      Criteria crit = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_TYPE"), "FullBackup", 0);
      SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"), false);
      CVTableModel model = executeQuery(vmId, backupId, crit, sortCol);
      int rowcount = model.getRowCount();
      SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd");
      for (int i = 0; i < rowcount; i++) {
        Long fullBackupId = (Long)model.getValueAt(i, 1);
        JSONArray incrResPoints = getIncrRestorePoints(vmId, backupId, fullBackupId, backupFilterTime);
        long backupTime = dateToLong(model.getValueAt(i, 3).toString());
        // Schedule 0 lists every full backup. Other schedules keep only backups newer than the
        // filter. dateToLong returns 0 for an unparsable time, which never passes a filter of 0 or
        // more.
        if ((scheduleId.compareTo(Long.valueOf(0L)) == 0) || (backupTime > backupFilterTime.longValue())) {
          Date backuptime = timeformat.parse(model.getValueAt(i, 3).toString());
          Date currenttime = new Date();

          // The "yyyy-MM-dd" parse reads only the date part of the time text, so the count is
          // whole days since midnight of the backup day, rounded down.
          long daysSinceLastBackup = TimeUnit.DAYS.convert(currenttime.getTime() - backuptime.getTime(), TimeUnit.MILLISECONDS);
          JSONObject resPoint = new JSONObject();
          JSONArray diskInfo = new JSONArray();
          JSONObject diskInfoObj = new JSONObject();
          try
          {
            String str = model.getValueAt(i, 4).toString();
            // CHANGE_INFO is split by hand. `[{"a":1},{"b":2}]` loses its first character and last
            // two, giving `{"a":1},{"b":2`; splitting on "}," and adding "}" back yields both
            // objects. This only works while the disk objects hold no nested objects, and a parse
            // error leaves diskInfo with the objects read so far.
            String strmodi = str.substring(1, str.length() - 2);
            String[] arrstr = strmodi.split("},");
            for (int j = 0; j < arrstr.length; j++)
            {
              diskInfoObj = new JSONObject(arrstr[j] + "}");
              diskInfo.put(diskInfoObj);
            }
          }
          catch (Exception e)
          {
            LogWriter.virtual.info("exc:" + e);
          }
          resPoint.put("id", fullBackupId);
          resPoint.put("value", model.getValueAt(i, 3).toString());
          resPoint.put("daysSinceLastBackup", daysSinceLastBackup);
          resPoint.put("diskInfo", diskInfo);
          // incrResPoints is attached only when at least one incremental passed the time filter.
          if ((incrResPoints.length() > 0) && (incrResPoints.getJSONObject(0).get("id").toString() != null)) {
            resPoint.put("incrResPoints", incrResPoints);
          }
          resPointsList.put(resPoint);
        }
      }
    }
    catch (Exception e)
    {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }

    return resPointsList;
  }

  /**
   * Lists the incremental backups that belong to one full backup, oldest first, keeping only those
   * after backupFilterTime. Unlike getBackupPoints there is no exemption for schedule 0. Ids are
   * written as strings.
   */
  private static JSONArray getIncrRestorePoints(Long vmId, Long backupId, Long fullBackupId, Long backupFilterTime) {
  	LogWriter.virtual.info("API called: VMRestoreServer.getIncrRestorePoints("+vmId+","+backupId+","+fullBackupId+","+backupFilterTime+")");
  	JSONArray incrResPointList = new JSONArray();
    try {
      Criteria crit = new Criteria(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"), fullBackupId, 0);
      SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"), true);
      CVTableModel model = executeQuery(vmId, backupId, crit, sortCol);
      SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd");
      int rowcount = model.getRowCount();
      for (int i = 0; i < rowcount; i++) {
        long backupTime = dateToLong(model.getValueAt(i, 3).toString());
        // The filter always applies here, so an incremental whose time does not parse, and so
        // becomes 0, is always dropped.
        if (backupTime > backupFilterTime.longValue())
        {
          Date backuptime = timeformat.parse(model.getValueAt(i, 3).toString());
          Date currenttime = new Date();

          long daysSinceLastBackup = TimeUnit.DAYS.convert(currenttime.getTime() - backuptime.getTime(), TimeUnit.MILLISECONDS);
          JSONObject incrResPoint = new JSONObject();
          incrResPoint.put("id", model.getValueAt(i, 1).toString());
          incrResPoint.put("value", model.getValueAt(i, 3).toString());
          incrResPoint.put("daysSinceLastBackup", daysSinceLastBackup);
          incrResPointList.put(incrResPoint);
        }
      }
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }

    return incrResPointList;
  }

  /**
   * Runs the backup-row query shared by getBackupPoints and getIncrRestorePoints for one VM and
   * one schedule, with the caller's extra criteria and sort. Callers read the model by position: 0
   * VM_ID, 1 BACKUP_VM_IDENTIFIER, 2 BACKUP_IDENTIFIER, 3 BACKUP_TIME, 4 CHANGE_INFO. On failure
   * it returns null, and the caller's getRowCount then throws into its own catch.
   */
  public static CVTableModel executeQuery(Long vmId, Long backupId, Criteria crit, SortColumn sortCol) {
  	LogWriter.virtual.info("API called: VMRestoreServer.executeQuery("+vmId+","+backupId+")");
  	CVTableModel model = null;
    try {
      SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
      query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "VM_ID"));
      query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"));
      query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"));
      query.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_TIME"));
      query.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "CHANGE_INFO"));

      Join join = new Join("RMPVMBackedupDetails", "RMPVirtualBackupOperation", new String[] {"BACKUP_IDENTIFIER" }, new String[] {"BACKUP_IDENTIFIER" }, 1);
      Criteria cri = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), Column.getColumn("RMPVirtualBackupSchedule", "BACKUP_ID"), 0);
      Join join1 = new Join("RMPVirtualBackupOperation", "RMPVirtualBackupSchedule", cri, 2);
      query.addJoin(join);
      query.addJoin(join1);
      Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), vmId, 0);

      criteria = criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_ID"), backupId, 0));
      criteria = criteria.and(crit);
      query.setCriteria(criteria);
      query.addSortColumn(sortCol);
      Range range = new Range(1, 0);
      query.setRange(range);
      CustomViewRequest cvRequest = new CustomViewRequest(query);
      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      model = (CVTableModel)viewData.getModel();
    } catch (Exception e) {
      LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
    }
    return model;
  }

	
	/**
	 * Returns one entry per migration row matching criteria, newest identifier first, with
	 * duration, status and a formatted start time. Returns null on any error.
	 */
	public static JSONArray getMigrationHistory(Criteria criteria) {
		try{
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMMigrationDetails", criteria);
			dataObject.sortRows("RMPVMMigrationDetails",new SortColumn[] { new SortColumn("RMPVMMigrationDetails","MIGRATION_IDENTIFIER",false)});
			Iterator rowIterator = dataObject.getRows("RMPVMMigrationDetails");
			JSONArray scheduleHistoryArray = new JSONArray();
			long migrationIdentifier = 0,migrationduration;
			Long status; 
			Row row;
			while(rowIterator.hasNext()){
				JSONObject jSONObject = new JSONObject();
				row = (Row) rowIterator.next();
				migrationIdentifier = (long) row.get("MIGRATION_IDENTIFIER");
				migrationduration = (long) row.get("MIGRATION_DURATION");
				status = (Long)Long.parseLong(row.get("MIGRATION_STATUS").toString());
				SimpleDateFormat pDate  = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
				// MIGRATION_START_TIME holds epoch milliseconds, the value
				// populateMigrationDetails stores, and it is formatted as month name, day, year
				// and time.
				Long migrationStartTime = (Long)Long.parseLong(row.get("MIGRATION_START_TIME").toString());
				Object migrationTime = null;
				if(migrationStartTime != null){
					migrationTime = pDate.format(new Date(migrationStartTime));
				}
				jSONObject.put("migrationidentifier",migrationIdentifier);
				jSONObject.put("migrationduration",migrationduration);
				jSONObject.put("migrationstarttime",migrationTime);
				jSONObject.put("status",status);
				scheduleHistoryArray.put(jSONObject);
            }
			return scheduleHistoryArray;
		} catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Returns the status of the newest migration row for a restore job, -5 when none exists, or
	 * null when the lookup throws.
	 */
	public static Long getRecentMigrationStatus(Long restoreIdentifier) {
		Long migrationStatus = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPVMMigrationDetails", "RESTORE_ID"), restoreIdentifier, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(
					"RMPVMMigrationDetails", criteria);
			dataObject.sortRows("RMPVMMigrationDetails",
					new SortColumn[] { new SortColumn(
							"RMPVMMigrationDetails",
							"MIGRATION_IDENTIFIER", false) });
			if(dataObject.isEmpty())
				return -5L;
			Row row = dataObject.getFirstRow("RMPVMMigrationDetails");
			return (Long) row.get("MIGRATION_STATUS");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return migrationStatus;
	}
	
	/**
	 * Returns the newest migration identifier for a restore job, -1 when none exists, or null when
	 * the lookup throws.
	 */
	public static Long getLastMigrationIdentifier(Long restoreIdentifier) {
		Long migrationIdentifier = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPVMMigrationDetails", "RESTORE_ID"), restoreIdentifier, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMMigrationDetails", criteria);
			dataObject.sortRows("RMPVMMigrationDetails",
					new SortColumn[] { new SortColumn("RMPVMMigrationDetails",
									"MIGRATION_IDENTIFIER", false) });
			if(dataObject.isEmpty())
				return -1L;
			Row row = dataObject.getFirstRow("RMPVMMigrationDetails");
			return (Long) row.get("MIGRATION_IDENTIFIER");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return migrationIdentifier;
	}
	
	/**
	 * Lists the steps of one migration in time order with a PROGRESS value. A step with status -1
	 * and DETERMINATE true takes its progress from ProgressManager, a step with status 1 shows
	 * 100, and everything else shows 0. The result has isSuccess only when every row was read.
	 */
	public static JSONObject getMigrationHistorySteps(Long migrationIdentifier) {
		JSONObject selectedValue = new JSONObject();
		JSONArray historyList = new JSONArray();
        try {
		            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVirtualMigrationSteps"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "UNIQUE_ID"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "MIGRATION_STEP"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "MIGRATION_STEP_DURATION"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "MIGRATION_STEP_STATUS"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "VM_ID"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "MIGRATION_STEP_MESSAGE"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "TIME_STAMP"));
		            squery.addSelectColumn(Column.getColumn("RMPVirtualMigrationSteps", "DETERMINATE"));
		            SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualMigrationSteps", "TIME_STAMP"), true);
		            squery.addSortColumn(sortCol);
		            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualMigrationSteps", "MIGRATION_IDENTIFIER"), migrationIdentifier, 0);
		            squery.setCriteria(criteria);
		            Range range = new Range(1, 0);
		            squery.setRange(range);
		            CustomViewRequest cvRequest = new CustomViewRequest(squery);
		            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
		            ViewData viewData = cvManager.getData(cvRequest);
		            CVTableModel model = (CVTableModel) viewData.getModel();
		            int rowcount = model.getRowCount();
		            int migrationStatus;
		            Timestamp timeStaMp;
		            SimpleDateFormat pDate = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
		            for (int i = 0; i < rowcount; i++) {
		                migrationStatus = Integer.parseInt(model.getValueAt(i, 3).toString());
		                JSONObject historyDetails = new JSONObject();
		                long stepId = (Long.parseLong(model.getValueAt(i, 0).toString()));
		                // Progress is looked up under the "RESTORE" process key with the step's
		                // UNIQUE_ID. A missing process makes the call throw, and the catch shows
		                // 0.
		                if(migrationStatus == -1 && Boolean.parseBoolean(model.getValueAt(i, 7).toString())){
		                	try{
		                		historyDetails.put("PROGRESS", ProgressManager.getProgressManager().getProcess("RESTORE",stepId).getProgress());
		                	}catch(Exception e){
		                		historyDetails.put("PROGRESS", 0);
		                	}
		                }else if(migrationStatus == 1){
		                	historyDetails.put("PROGRESS", 100);
		                }else{
		                	historyDetails.put("PROGRESS", 0);
		                }
		                historyDetails.put("MIGRATION_STEP", model.getValueAt(i, 1).toString());
		                historyDetails.put("MIGRATION_DURATION", model.getValueAt(i, 2).toString());
		                historyDetails.put("MIGRATION_STEP_STATUS", migrationStatus);
		                historyDetails.put("VM_ID", model.getValueAt(i, 4).toString());
		                historyDetails.put("MESSAGE", model.getValueAt(i, 5).toString());
		                // TIME_STAMP holds epoch milliseconds and is formatted like the other
		                // history times.
		                timeStaMp = new Timestamp(Long.parseLong(model.getValueAt(i, 6).toString()));
		                historyDetails.put("DETERMINATE",Boolean.parseBoolean(model.getValueAt(i, 7).toString()));
		                historyDetails.put("TIME_STAMP",pDate.format(timeStaMp));
		                historyList.put(historyDetails);
		            }
		    selectedValue.put("isSuccess",true);
		    selectedValue.put("historyDetails", historyList);
		    selectedValue.put("historyCount", historyList.length());
        } catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
		return selectedValue;
	}
	
	/**
	 * Lists the steps of one restore job with the same PROGRESS rules as getMigrationHistorySteps.
	 * Rows are ordered by VM_ID first and then by time, so steps with VM id 0 come before per-VM
	 * steps.
	 */
	public static JSONObject getRestoreHistorySteps(Long restoreIdentifier) {
		JSONObject selectedValue = new JSONObject();
		JSONArray historyList = new JSONArray();
		 try {
		            SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable("RMPVirtualRestoreSteps"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "UNIQUE_ID"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_STEP"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_STEP_DURATION"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_STEP_STATUS"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "VM_ID"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_STEP_MESSAGE"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "TIME_STAMP"));
		            selQuery.addSelectColumn(Column.getColumn("RMPVirtualRestoreSteps", "DETERMINATE"));
		            SortColumn sortCol = new SortColumn(Column.getColumn("RMPVirtualRestoreSteps", "VM_ID"), true);
		            selQuery.addSortColumn(sortCol);
		            sortCol = new SortColumn(Column.getColumn("RMPVirtualRestoreSteps", "TIME_STAMP"), true);
		            selQuery.addSortColumn(sortCol);
		            Criteria crit1 = new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_IDENTIFIER"), restoreIdentifier, 0);
		            selQuery.setCriteria(crit1);
		            Range range = new Range(1, 0);
		            selQuery.setRange(range);
		            CustomViewRequest cvRequest = new CustomViewRequest(selQuery);
		            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
		            ViewData viewData = cvManager.getData(cvRequest);
		            CVTableModel model = (CVTableModel) viewData.getModel();
		            int rowcount = model.getRowCount();
		            int restoreStatus;
		            Timestamp timeStaMp;
		            SimpleDateFormat pDate = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
		            for (int i = 0; i < rowcount; i++) {
		                restoreStatus = Integer.parseInt(model.getValueAt(i, 3).toString());
		                JSONObject historyDetails = new JSONObject();
		                long stepId = (Long.parseLong(model.getValueAt(i, 0).toString()));
		                if(restoreStatus == -1 && Boolean.parseBoolean(model.getValueAt(i, 7).toString())){
		                	try{
		                		historyDetails.put("PROGRESS", ProgressManager.getProgressManager().getProcess("RESTORE",stepId).getProgress());
		                	}catch(Exception e){
		                		historyDetails.put("PROGRESS", 0);
		                	}
		                }else if(restoreStatus == 1){
		                	historyDetails.put("PROGRESS", 100);
		                }else{
		                	historyDetails.put("PROGRESS", 0);
		                }
		                historyDetails.put("RESTORE_STEP", model.getValueAt(i, 1).toString());
		                historyDetails.put("RESTORE_DURATION", model.getValueAt(i, 2).toString());
		                historyDetails.put("RESTORE_STEP_STATUS", restoreStatus);
		                historyDetails.put("VM_ID", model.getValueAt(i, 4).toString());
		                historyDetails.put("MESSAGE", model.getValueAt(i, 5).toString());
		                timeStaMp = new Timestamp(Long.parseLong(model.getValueAt(i, 6).toString()));
		                historyDetails.put("DETERMINATE",Boolean.parseBoolean(model.getValueAt(i, 7).toString()));
		                historyDetails.put("TIME_STAMP",pDate.format(timeStaMp));
		                historyList.put(historyDetails);
		            }
		    selectedValue.put("isSuccess",true);
		    selectedValue.put("historyDetails", historyList);
		    selectedValue.put("historyCount", historyList.length());
        } catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
		return selectedValue;
	}
	
	/**
	 * Lists the VMs of one restore job. For type 4 (live migration) the list comes from
	 * rmplivemigratevmslist, with "-" as restore point and the destination host's name as
	 * location. For other types it comes from RMPVMsRestoredList joined to the backup and job
	 * rows. A failure in the type-4 branch is logged and the general query is tried instead.
	 */
	public static JSONObject getRestoredVmList(Long restoreId) {
	    LogWriter.virtual.info("API called: VMRestoreServer.getRestoredVmList(" + restoreId + ")");
	    JSONObject selectedValue = new JSONObject();
	    JSONArray vmList = new JSONArray();
	    try {
		try{
		    Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, 0);
		    DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMRestore", criteria);
		    if(dataObject.size("RMPVMRestore") != -1){
		    	Row row = dataObject.getFirstRow("RMPVMRestore");
		    	int resType = Integer.parseInt(row.get("RESTORE_TYPE_INT").toString());
			// Type 4 is the code under which migration jobs are read here; their VMs live in
			// rmplivemigratevmslist rather than the restored list.
			if(resType == 4){
			    String serverName = getServerName(Long.parseLong(row.get("RESTORE_HOST_ID").toString()),false);
			    Criteria criteria1 = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), restoreId, 0);
			    DataObject dataObject1 = CommonUtil.getPersistenceLite().get("rmplivemigratevmslist", criteria1);
			    Iterator iterator = dataObject1.getRows("rmplivemigratevmslist");
			    while(iterator.hasNext()){
				JSONObject vmDetails = new JSONObject();
				Row row1 = (Row)iterator.next();
				vmDetails.put("nameOfVm", row1.get("NEW_VM_NAME"));
				vmDetails.put("vmid", row1.get("VM_ID"));
				vmDetails.put("resPointofVM", "-");
				vmDetails.put("locationOfVM", serverName);
				vmList.put(vmDetails);
			    }
			    selectedValue.put("destHostId",row.get("RESTORE_HOST_ID"));
			    selectedValue.put("isFullRestore",false);
			    selectedValue.put("isSuccess",true);
			    selectedValue.put("vmDetails", vmList);
			    selectedValue.put("vmCount", vmList.length());
			    return selectedValue;
			}
		    }
		}catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		// The general query reads positions 0 name, 1 restore point, 2 VM_ID, 3 RESTORE_HOST_ID, 4
		// RESTORE_TYPE_INT and 5 BACKUP_VM_IDENTIFIER.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RMPVMsRestoredList"));
	        sq.addSelectColumn(Column.getColumn("RMPVMsRestoredList","NEW_VM_NAME"));
	        sq.addSelectColumn(Column.getColumn("RMPVMsRestoredList","RESTORED_POINT"));
	        sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails","VM_ID"));
	        sq.addSelectColumn(Column.getColumn("RMPVMRestore","RESTORE_HOST_ID"));
	        sq.addSelectColumn(Column.getColumn("RMPVMRestore","RESTORE_TYPE_INT"));
	        sq.addSelectColumn(Column.getColumn("RMPVMsRestoredList","BACKUP_VM_IDENTIFIER","RESTORE_BACKUP_VM_IDENTIFIER"));
	        // criteria
	        Criteria c = new Criteria(Column.getColumn("RMPVMsRestoredList","RESTORE_IDENTIFIER"), restoreId, 0);
	        sq.setCriteria(c);
	        Join join = new Join("RMPVMsRestoredList","RMPVMBackedupDetails",new String[]{"BACKUP_VM_IDENTIFIER"},new String[]{"BACKUP_VM_IDENTIFIER"},2);
	        sq.addJoin(join);
	        Join join1 = new Join("RMPVMsRestoredList","RMPVMRestore",new String[]{"RESTORE_IDENTIFIER"},new String[]{"RESTORE_IDENTIFIER"},2);
	        sq.addJoin(join1);
	        SortColumn sortCol = new SortColumn(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), true);
	        sq.addSortColumn(sortCol);
		Range range = new Range(1, 0);
		sq.setRange(range);
	        CustomViewRequest cvRequest = new CustomViewRequest(sq);
	        CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
	        ViewData viewData = cvManager.getData(cvRequest);
	        CVTableModel model = (CVTableModel) viewData.getModel();
	        int rowcount = model.getRowCount();
	        long destHostId = (long)0;
	        Boolean isFullRestore = false;
	        if(rowcount != 0)
	        	isFullRestore = (Integer.parseInt(model.getValueAt(0, 4).toString()) == 1);
	        for (int i = 0; i < rowcount; i++) {
	            JSONObject vmDetails = new JSONObject();
	            vmDetails.put("nameOfVm", model.getValueAt(i,0).toString());
	            vmDetails.put("resPointofVM", model.getValueAt(i,1).toString());
	            Long vmId1 = (Long)model.getValueAt(i, 2);
	            vmDetails.put("vmid",vmId1);
		    // A nonzero RESTORE_HOST_ID names the destination host. destHostId ends up as the
		    // value from the last such row.
		    if((Long)model.getValueAt(i, 3) != (long)0){
			destHostId = (Long)model.getValueAt(i, 3);
			vmDetails.put("locationOfVM", getServerName((Long)model.getValueAt(i, 3),false));
		    }else{
			// With host id 0 the location comes from the VM's own current host, looked up by VM
			// id.
			vmDetails.put("locationOfVM", getServerName(vmId1,true));
		    }
		    vmDetails.put("backupvmidentifier", Long.parseLong(model.getValueAt(i, 5).toString()));
	            vmList.put(vmDetails);
	        }
		selectedValue.put("destHostId",destHostId);
		selectedValue.put("isFullRestore",isFullRestore);
	    selectedValue.put("isSuccess",true);
	    selectedValue.put("vmDetails", vmList);
	    selectedValue.put("vmCount", vmList.length());
	    } catch (Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
	    }
	    return selectedValue;
	}
	
	/**
	 * ANDs two criteria when both are set and otherwise returns the one that is set. It returns
	 * null when both are null.
	 */
	public static Criteria combineCriteria(Criteria criteria1, Criteria criteria2) {
		Criteria criteria;
		if ((criteria1 != null) & (criteria2 != null)) {
			criteria = criteria1;
			criteria = criteria.and(criteria2);
		} else if (criteria1 == null) {
			criteria = criteria2;
		} else {
			criteria = criteria1;
		}
		return criteria;
	}

	/**
	 * Restarts a restore job. The job row is reset to Started with a new time and initiator, old
	 * steps are cleared, and the work runs again. Type 5 mounts the backup again and runs the
	 * file-level restore thread inline. Other types retry only the failed VMs through
	 * RestoreTask.retryRunTask and report RESTORE_FAILED or isSuccess afterwards.
	 */
	public static JSONObject retryRestore(Long restoreId, String initiator) {
	    LogWriter.virtual.info("API called: VMRestoreServer.retryRestore("+restoreId+")");
		JSONObject status=new JSONObject();
		try{
            // The same criteria drives both the read and the update; the update runs in each
            // branch below, after a file-level backup has been mounted.
            Criteria c=new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"),restoreId,QueryConstants.EQUAL);
            UpdateQuery s=new UpdateQueryImpl("RMPVMRestore");
            s.setCriteria(c);
            Timestamp resTime=new Timestamp(new Date().getTime());
            s.setUpdateColumn("RESTORE_TIME",resTime);
            s.setUpdateColumn("RESTORE_STATUS", "Started");
            s.setUpdateColumn("INITIATOR", initiator);
            DataObject dobject=CommonUtil.getPersistence().get("RMPVMRestore", c);
            Row row=dobject.getFirstRow("RMPVMRestore");
            // The job row must exist. getFirstRow on an unknown id gives null and the method ends
            // in its catch with an empty status.
            int resType = Integer.parseInt(row.get("RESTORE_TYPE_INT").toString());
            
            if(resType == 5)
            {
            	
            	JSONObject flrDetails = VirtualRestoreServerUtil.getFLRDetails(restoreId);
            	Criteria criteria = new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
            	DataObject dataObject=CommonUtil.getPersistence().get("RMPVirtualRestoreSteps", criteria);
            	// Rows are removed from the fetched DataObject and then from the database by the
            	// update call, as in the non-FLR branch.
            	dataObject.deleteRows("RMPVirtualRestoreSteps", criteria);
            	CommonUtil.getPersistence().update(dataObject);
               	// The backup is mounted before the job is marked Started. A mount error shows up
               	// in the returned JSON and is not checked here, so the FLR thread still runs.
               	mountBackup(Long.parseLong(flrDetails.get("backupVMId").toString()));
            	CommonUtil.getPersistence().update(s);
            	// The thread receives the saved file list and destination from
            	// VirtualRestoreServerUtil, with empty strings for the three text arguments.
            	VMWareFLRThread vmwareFLRThread =new VMWareFLRThread(restoreId, 2, "", "", "", flrDetails.getJSONArray("flrDetails"), VirtualRestoreServerUtil.getFLRDestination(restoreId));
            	// run() is called directly, so the file-level restore executes on this thread and
            	// the method returns after it finishes.
            	vmwareFLRThread.run();
            	
            	status.put("isSuccess", true);
            }
            else
            {
            	CommonUtil.getPersistence().update(s);
            	ArrayList<Long> failedVMs=(ArrayList<Long>)VirtualRestoreServerUtil.getFailedVMs(restoreId).get("failedVMs");
            	ArrayList<Long> otherSteps = new ArrayList<Long>();
            	// Steps recorded with VM id 0 or Long.MAX_VALUE belong to the job as a whole, as
            	// performFLR and checkAndDeleteVM show. They are cleared together with the failed
            	// VMs' steps.
            	otherSteps.add(0L);
            	otherSteps.add(Long.MAX_VALUE);
	            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
	            // When no VM failed, the criteria stay restore-wide and every step of the job is
	            // deleted.
	            if(failedVMs.size() > 0)
	            criteria = criteria.and(
	            		new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "VM_ID"), otherSteps.toArray(), QueryConstants.IN).
	            		or(new Criteria(Column.getColumn("RMPVirtualRestoreSteps", "VM_ID"), failedVMs.toArray(), QueryConstants.IN))
	            		);
	            DataObject dataObject=CommonUtil.getPersistence().get("RMPVirtualRestoreSteps", criteria);
	            dataObject.deleteRows("RMPVirtualRestoreSteps", criteria);
	            CommonUtil.getPersistence().update(dataObject);

	            // Only the failed VMs are retried. Steps of VMs that succeeded are left in place.
	            RestoreTask.retryRunTask(restoreId, failedVMs);
            
	            if(isRestoreFailed(restoreId))
	            {
	            	status.put("errorCode", ErrorCode.RESTORE_FAILED.getId());
	            	status.put("errorMsg", ErrorCode.RESTORE_FAILED.getMsg());
	            }
	            else
	                status.put("isSuccess", true);
            }
         }catch(Exception e){
	    	 LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
	     }
		return status;
	}
    /**
     * Counts the jobs of one restore type whose status is Running or Started, returned as
     * {"active": n}. Returns null on error, which makes mountDrive's getInt throw into its own
     * catch.
     */
    static JSONObject getActiveRestores(Integer restoreType) {
      LogWriter.virtual.info("API called: VMRestoreServer.getActiveRestores()");
      try {
          JSONObject returnObject=new JSONObject();
          Criteria cr1 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), "Running", QueryConstants.EQUAL);
          Criteria cr2 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), "Started", QueryConstants.EQUAL);
          Criteria typeCriteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_TYPE_INT"), restoreType, QueryConstants.EQUAL);
          DataObject dataObject=CommonUtil.getPersistence().get("RMPVMRestore", (cr2.or(cr1)).and(typeCriteria));
          Iterator rowCounter=dataObject.getRows("RMPVMRestore");
          long activeResCount=0L;
          while(rowCounter.hasNext())
          {
              rowCounter.next();
              activeResCount=activeResCount+1;
          }
          returnObject.put("active", activeResCount);
          return returnObject;
      } catch (Exception e) {
          LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
      }
      return null;
  }
    /**
     * For each new VM name of a migration job: deletes the local working folder of the source VM,
     * and if a uuid was stored, connects to the job's destination server, powers off and deletes
     * that VM, and clears the uuid. Each deletion is recorded as a restore step with VM id 0. A
     * failure for one name is recorded and the loop moves on.
     */
    public static void checkAndDeleteVM(Long restoreId, ArrayList<String> vmnames) {
        String uuid=null;
        String serverName = null;
        String userName = null;
        String password = null;
        Integer port = 0;
        VMOperations vmOp=null;
        Long connectionTime = 0L;
        Long vmid=0L;
        // tempDate is set once before the loop, so each recorded duration counts from the start of
        // the whole call, not from the start of that VM.
        Date tempDate = new Date();
        long stepId = 0;
        for(int i=0; i<vmnames.size(); i++)
        {
            String vmname = vmnames.get(i);
            try
            {
                Criteria criteria1 = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
                Criteria criteria2 = new Criteria(Column.getColumn("rmplivemigratevmslist", "NEW_VM_NAME"), vmname, QueryConstants.EQUAL);
                DataObject dataObject=CommonUtil.getPersistence().get("rmplivemigratevmslist", criteria1.and(criteria2));
                Row row=dataObject.getFirstRow("rmplivemigratevmslist");
                vmid=Long.parseLong(row.get("VM_ID").toString());

                String homeDir = System.getProperty("server.home");
                // Builds the same folder path as liveMigrateNow for this VM id and removes any
                // leftover copy of it.
                String repoPath = homeDir.substring(0, homeDir.indexOf("\\\\")+1)+"\\"+vmid+"\\";
                File dir = new File(repoPath);
                FileUtils.deleteDirectory(dir);
                // Without an INSTANCE_UUID there is no created VM to delete, so no step is written
                // for this name.
                if (row.get("INSTANCE_UUID") != null)
                    uuid = row.get("INSTANCE_UUID").toString();
                else continue;
                stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Deleting Existing VM : "+vmname, 0L, -1, "Deleting VM Successfull", 0L, 0L, false);
                SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVMRestore"));
                squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME"));
                squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "USERNAME"));
                squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PASSWORD"));
                squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PORT"));

                Join join1 = new Join("RMPVMRestore", "RMPVSPHEREDetails", new Criteria(Column.getColumn("RMPVMRestore","RESTORE_HOST_ID"),Column.getColumn("RMPVSPHEREDetails","VSPHERE_HOST_ID"), QueryConstants.EQUAL),Join.INNER_JOIN);
                squery.addJoin(join1);
                Join join2 = new Join("RMPVSPHEREDetails", "RMPVirtualServerDetails", new Criteria(Column.getColumn("RMPVSPHEREDetails","SERVER_ID"),Column.getColumn("RMPVirtualServerDetails","SERVER_ID"), QueryConstants.EQUAL),Join.INNER_JOIN);
                squery.addJoin(join2);
                Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
                squery.setCriteria(criteria);
                // The credentials come from the job's RESTORE_HOST_ID. Only the first row, ordered
                // by port, is used.
                squery.addSortColumn(new SortColumn(Column.getColumn("RMPVirtualServerDetails", "PORT"), true));
                squery.setRange(new Range(1,-1));

                CustomViewRequest cvReques=new CustomViewRequest(squery);
                CustomViewManager cvManager=(CustomViewManager)BeanUtil.lookup("TableViewManager");
                ViewData viewData=cvManager.getData(cvReques);
                CVTableModel model=(CVTableModel)viewData.getModel();
                int rowcount=model.getRowCount();
                if(rowcount!=0){
                    serverName=model.getValueAt(0, 0).toString();
                    userName=model.getValueAt(0, 1).toString();
                    password=model.getValueAt(0, 2).toString();
                    port= Integer.parseInt(model.getValueAt(0, 3).toString());
                }

                    try{
                        URL hostURL=null;
                        try {
                            hostURL = new URL("https://"+serverName+":"+port+"/sdk");
                        } catch (MalformedURLException ex) {
                            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
                        }
                        vmOp = new VMOperations(hostURL, userName, password);
                    }catch(SOAPFaultException e)
                    {
                        LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                        LogWriter.virtual.severe("Unable to contact server SOAPFaultException "+serverName);
                        throw new Exception("Could not connect to server. Lock-Down mode may be enabled on the server.");
                    } catch (InvalidLoginFaultMsg invalidLoginFaultMsg) {
                        invalidLoginFaultMsg.printStackTrace();
                        LogWriter.virtual.info("Server could not be contacted");
                        throw invalidLoginFaultMsg;
                    } catch (InvalidLocaleFaultMsg invalidLocaleFaultMsg) {
                        invalidLocaleFaultMsg.printStackTrace();
                        LogWriter.virtual.info("Server could not be contacted");
                        throw invalidLocaleFaultMsg;
                    } catch (RuntimeFaultFaultMsg runtimeFaultFaultMsg) {
                        runtimeFaultFaultMsg.printStackTrace();
                        LogWriter.virtual.info("Server could not be contacted");
                        throw runtimeFaultFaultMsg;
                    }catch(Exception e) {
                        LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                        LogWriter.virtual.severe("Unable to contact server Exception"+serverName);
                        throw new Exception("Server could not be contacted");
                    }
                    // The VM is deleted only when it is found by name and uuid. The cleared uuid
                    // keeps a repeated call from deleting it again.
                    if(vmOp.loadVMObject(vmname,uuid,true))
                    {
                        vmOp.powerOffVM();
                        vmOp.deleteVM();
                        row.set("INSTANCE_UUID", null);
                        dataObject.updateRow(row);
                        CommonUtil.getPersistence().update(dataObject);
                    }
                    connectionTime = (new Date().getTime()-tempDate.getTime());
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "VM : "+vmname+" deleted succesfully", connectionTime, 1, "Deleting VM Successfull", 0L, stepId, false);
            }
            catch (Exception e) {
                LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
                // Any failure closes the opened step with status 0 and the exception message.
                VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Deleting VM : "+vmname+" failed", connectionTime, 0, e.getMessage(), 0L, stepId, false);
            }

        }
    }
    /**
     * Refreshes stored server details before a restore. With desHostId 0 it refreshes the servers
     * of the selected VMs (their own hosts); otherwise it refreshes the destination host's parent
     * server. It returns false on error, and the log says the restore proceeds anyway.
     */
    public static boolean refreshServerVMs(Long desHostId,ArrayList selVMsIds)
	{
		if(desHostId==0)
		{
			try
			{
				JSONArray serverArray=getServerList(selVMsIds);
				VMConfigurationServer.refreshServerDetails(serverArray);
			}
			catch(Exception e)
			{
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				LogWriter.virtual.info("Refresh Server details during restore failed, but proceed with restore.");
				return false;
			}				
		}
		else
		{
			try
			{
				VMConfigurationServer.refreshServerDetails(new JSONArray().put(VirtualConfigurationServerUtil.getParentServer(desHostId).getLong("serverid")));
			}
			catch(Exception e)
			{
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
				LogWriter.virtual.info("Refresh Server details during restore failed, but proceed with restore.");
				return false;
			}	
		}
		
		return true;
	}
    /**
     * Reports selected VM names that would clash with existing VMs on the target, compared without
     * regard to case. With a destination host, the names of all non-deleted VMs on it are used, or
     * on every host of the server when the server's HOST_TYPE is "1". With desHostId 0, each VM is
     * checked against its own host, and a VM with the same name but a different id is a clash. For
     * full restores, the VM's own id is also reported in vmsTobeDeleted.
     */
    public static JSONObject checkVMName(Long desHostId, ArrayList selVMs, ArrayList selVMsIds, Boolean isFullRestore) {
        LogWriter.virtual.info("API called: VMRestoreServer.checkVMName("+desHostId+","+ selVMs+ ","+ selVMsIds+ ","+ isFullRestore+")" );
        JSONObject selectedValue = new JSONObject();
        JSONArray vmList = new JSONArray();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, QueryConstants.EQUAL);
            if(desHostId != 0)
            {
                ArrayList currentVms = new ArrayList();
                ArrayList<Long> desHostIds = new ArrayList<Long>();
                Criteria criteria1 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), (Object)desHostId, QueryConstants.EQUAL);
                DataObject dataObject=CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria1);
                Row serverRow = dataObject.getFirstRow("RMPVSPHEREDetails");
                long serverId = (Long)serverRow.get("SERVER_ID");
                criteria1 = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                dataObject=CommonUtil.getPersistence().get("RMPVirtualServerDetails", criteria1);
                serverRow = dataObject.getFirstRow("RMPVirtualServerDetails");
                // host type "1" is a vCenter server
                if(serverRow.get("HOST_TYPE").equals("1"))
                {
                    selectedValue.put("isvCenter", true);

                    JSONArray vsphereArray = VirtualConfigurationServerUtil.getVspheres(serverId);
                    for(int i = 0; i < vsphereArray.length(); i++ )
                    {
                        JSONObject obj = (JSONObject)vsphereArray.get(i);
                        desHostIds.add((Long)obj.get("vsphereid"));
                    }
                    // The IN list holds every host id of the server, so a name in use anywhere
                    // under the server counts as a clash.
                    criteria = criteria.and(new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"),  desHostIds.toArray(), QueryConstants.IN));
                }
                else
                criteria = criteria.and(new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), desHostId, QueryConstants.EQUAL));
                dataObject=CommonUtil.getPersistence().get("RMPVMDetails", criteria);
                Iterator iterator=dataObject.getRows("RMPVMDetails");
                while(iterator.hasNext())
                {
                    Row row=(Row)iterator.next();
                    currentVms.add(row.get("VM_NAME").toString().toLowerCase());
                }
                for(int i=0;i<selVMs.size();i++)
                {
                    // Names are lowered on both sides. "Web01" clashes with an existing "web01".
                    if(currentVms.contains(selVMs.get(i).toString().toLowerCase()))
                        vmList.put(selVMs.get(i).toString());
                }
                if(vmList.length()>0){
                    selectedValue.put("status",true);
                    selectedValue.put("vmNames",vmList);
                }
                else
                selectedValue.put("status",false);
            }
            else
            {
                // The table is cleared for each selected VM, so only VMs on that VM's own host
                // can match its name.
                Hashtable currentVMHashTable = new Hashtable();
                if(isFullRestore){
                    JSONArray vmsTobeDeleted = new JSONArray();
                    for(int j=0;j<selVMs.size();j++){
                        currentVMHashTable.clear();
                        desHostId = getHostIdofVmId(Long.parseLong(selVMsIds.get(j).toString()));
                        Criteria criteriaSameHost = new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, QueryConstants.EQUAL);
                        criteriaSameHost = criteriaSameHost.and(new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), desHostId, QueryConstants.EQUAL));
                        DataObject dataObject=CommonUtil.getPersistence().get("RMPVMDetails", criteriaSameHost);
                        Iterator iterator=dataObject.getRows("RMPVMDetails");
                        while(iterator.hasNext())
                        {
                            Row row=(Row)iterator.next();
                            currentVMHashTable.put(row.get("VM_ID").toString(),row.get("VM_NAME").toString().toLowerCase());
                        }
                        for (Iterator keyIterator = currentVMHashTable.keySet().iterator(); keyIterator.hasNext();) {
                    	String currentVMidInIterator = keyIterator.next().toString();
                        // Example: the selected VM is id 7 named "db". An existing id 9 named "DB"
                        // on the same host makes "db" a clash, while id 7 itself is not a clash
                        // but is added to vmsTobeDeleted.
                        if(currentVMHashTable.get(currentVMidInIterator).toString().equalsIgnoreCase(selVMs.get(j).toString().toLowerCase()) && !currentVMidInIterator.equalsIgnoreCase(selVMsIds.get(j).toString()))
	                                vmList.put(selVMs.get(j).toString());
	                    if(currentVMidInIterator.equalsIgnoreCase(selVMsIds.get(j).toString()))
	                    	vmsTobeDeleted.put(selVMsIds.get(j).toString());
	                }
                    }
                    selectedValue.put("vmsTobeDeleted",vmsTobeDeleted);
                }
                else{
                    for(int j=0;j<selVMs.size();j++)
                    {
                        currentVMHashTable.clear();
                        desHostId = getHostIdofVmId(Long.parseLong(selVMsIds.get(j).toString()));
                        Criteria criteriaSameHost = new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, QueryConstants.EQUAL);
                        criteriaSameHost = criteriaSameHost.and(new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), desHostId, QueryConstants.EQUAL));
                        DataObject dataObject=CommonUtil.getPersistence().get("RMPVMDetails", criteriaSameHost);
                        Iterator iterator=dataObject.getRows("RMPVMDetails");
                        while(iterator.hasNext())
                        {
                            Row row=(Row)iterator.next();
                            currentVMHashTable.put(row.get("VM_ID").toString(),row.get("VM_NAME").toString().toLowerCase());
                        }

                        // containsValue is a quick pre-check. The loop then confirms that the
                        // matching entry belongs to a different VM id.
                        if(currentVMHashTable.containsValue(selVMs.get(j).toString().toLowerCase())){
                        	for (Iterator keyIterator = currentVMHashTable.keySet().iterator(); keyIterator.hasNext();) {
                        		String currentVMidInIterator = keyIterator.next().toString();
                                if(currentVMHashTable.get(currentVMidInIterator).toString().equalsIgnoreCase(selVMs.get(j).toString().toLowerCase())&& !currentVMidInIterator.equalsIgnoreCase(selVMsIds.get(j).toString()))
	                                vmList.put(selVMs.get(j).toString());
	                    	}
                        }
                    }
                }
                if(vmList.length()>0)
                {
                    selectedValue.put("status", true);
                    selectedValue.put("vmNames", vmList);
                }
                else
                    selectedValue.put("status", false);
            }
        }catch(Exception e){
        	LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            LogWriter.virtual.severe("Check VM Names Failed.");
        }
        return selectedValue;
    }

    /**
     * Flags selected VMs whose current host reports a higher VERSION than the destination host,
     * since those cannot be restored there. With desHostId 0 it returns status false without any
     * query. Versions are compared as floats.
     */
    public static JSONObject checkConflict(Long desHostId, ArrayList selVMsIds)
    {
        LogWriter.virtual.info("API called: VMRestoreServer.checkConflict(" + desHostId + "," + selVMsIds + ")");
        JSONObject selectedValue = new JSONObject();
        JSONArray vmList = new JSONArray();
        try {
            if (desHostId == 0) {
                selectedValue.put("status", false);
                return selectedValue;
            }
            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), desHostId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
            Row serverRow = dataObject.getFirstRow("RMPVSPHEREDetails");
            Float desHostVersion = 0f;
            desHostVersion = Float.parseFloat(serverRow.get("VERSION").toString());
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVMDetails"));
            squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_ID"));
            squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_NAME"));
            squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VERSION"));
            Criteria criteria1 = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), selVMsIds.toArray(), QueryConstants.IN);
            squery.setCriteria(criteria1);
            Join join = new Join("RMPVMDetails", "RMPVSPHEREDetails", new String[]{"VSPHERE_HOST_ID"}, new String[]{"VSPHERE_HOST_ID"}, Join.INNER_JOIN);
            squery.addJoin(join);
            squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMDetails", "VM_ID"), true));
            Range range = new Range(1, 0);
            squery.setRange(range);
            CustomViewRequest cvRequest = new CustomViewRequest(squery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                Float currentVersion = Float.parseFloat(model.getValueAt(i, 2).toString());
                // Example: a VM on a host with VERSION "6.7" checked against a destination at
                // "6.5" is listed as a version conflict.
                if (currentVersion > desHostVersion)
                    vmList.put(model.getValueAt(i, 1).toString());
            }
            if (vmList.length() > 0) {
                selectedValue.put("versionConflict", true);
                selectedValue.put("status", true);
                selectedValue.put("vmNames", vmList);
            } else
                selectedValue.put("status", false);
        }
        catch (SOAPFaultException e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            try {
                selectedValue.put("errorCode", ErrorCode.LOCKDOWN_MODE.getId());
                selectedValue.put("errorMsg", ErrorCode.LOCKDOWN_MODE.getMsg());
            } catch (JSONException ex) {
                Logger.getLogger(VMRestoreServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        catch (Exception e)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return selectedValue;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and returns epoch milliseconds, or 0
     * when the text does not parse. Callers' time filters then drop such backups.
     */
    private static long dateToLong(String stringDate)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long milliseconds = 0L;
        try {
            Calendar cal = Calendar.getInstance();
            format.setTimeZone(cal.getTimeZone());

            Date date = format.parse(stringDate);

            milliseconds = date.getTime();
        }
        catch (ParseException e)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }

        return milliseconds;
    }

    /**
     * Returns the SERVER_ID of a host, or null when the host is unknown or the lookup fails.
     * checkCpuCompatibilty compares these values to tell whether two hosts share a server.
     */
    public static Long getServerId(long vpshereHostId)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), vpshereHostId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVSPHEREDetails", criteria);
            Row row = dataObject.getFirstRow("RMPVSPHEREDetails");
            if (row == null) {
                return null;
            }
            return Long.parseLong(row.get("SERVER_ID").toString());
        }
        catch (Exception ex)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Returns a display location. With isSameHost false, id is a VSPHERE_HOST_ID; with true, it is
     * a VM_ID resolved to its host. For HOST_TYPE 2 the server name is returned, otherwise the
     * host name. Returns null when nothing matches or on error.
     */
    private static String getServerName(long id, boolean isSameHost)
    {
        String locationOfVM;
        if (!isSameHost)
            try {
                Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), id, QueryConstants.EQUAL);
                SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
                sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
                sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME"));
                sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "HOST_TYPE"));

                Criteria criteria1 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), QueryConstants.EQUAL);
                Join join = new Join("RMPVSPHEREDetails", "RMPVirtualServerDetails", criteria1, Join.INNER_JOIN);
                sq.addJoin(join);

                sq.setCriteria(criteria);

                DataObject dobj = CommonUtil.getPersistence().get(sq);
                Row row = dobj.getFirstRow("RMPVirtualServerDetails");
                if (row == null) {
                    return null;
                }

                locationOfVM = null;
                if (Integer.parseInt(row.get("HOST_TYPE").toString()) == 2) {
                    locationOfVM = row.get("SERVER_NAME").toString();
                } else {
                    row = dobj.getFirstRow("RMPVSPHEREDetails");
                    if (row != null) {
                        locationOfVM = row.get("HOST_NAME").toString();
                    }
                }

                return locationOfVM;
            }
            catch (Exception ex)
            {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        else
            try {
                Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), id, QueryConstants.EQUAL);
                SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
                sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME"));
                sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "HOST_TYPE"));
                sq.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));

                sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"));

                Criteria cr;

                //Join RMPVMDetails table with RMPVSPHEREDetails table based on VSPHERE_HOST_ID column
                cr = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"),
                        Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"),
                        QueryConstants.EQUAL);
                Join join = new Join("RMPVSPHEREDetails", "RMPVMDetails", cr, Join.INNER_JOIN);
                sq.addJoin(join);

                //Join RMPVirtualServerDetails table with RMPVSPHEREDetails table based on SERVER_ID column
                cr = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"),
                        Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"),
                        QueryConstants.EQUAL);
                join = new Join("RMPVSPHEREDetails", "RMPVirtualServerDetails", cr, Join.INNER_JOIN);
                sq.addJoin(join);

                sq.setCriteria(criteria);
                DataObject dobj = CommonUtil.getPersistence().get(sq);

                Row row = dobj.getFirstRow("RMPVirtualServerDetails");
                if (row == null) {
                    return null;
                }

                locationOfVM = null;
                if (Integer.parseInt(row.get("HOST_TYPE").toString()) == 2) {
                    locationOfVM = row.get("SERVER_NAME").toString();
                } else {
                    row = dobj.getFirstRow("RMPVSPHEREDetails");
                    if (row != null) {
                        locationOfVM = row.get("HOST_NAME").toString();
                    }
                }

                return locationOfVM;
            }
            catch (Exception ex)
            {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        return null;
    }

    /**
     * Counts the VMs of one restore job. Type 4 jobs count rmplivemigratevmslist rows, all other
     * types count RMPVMsRestoredList rows. Returns 0 on error.
     */
    private static long getVMCount(long restoreId, int resType)
    {
        try
        {
            if (resType == 4) {
                Criteria criteria = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("rmplivemigratevmslist", criteria);
                Iterator rowCounter = dataObject.getRows("rmplivemigratevmslist");
                long vmCount = 0L;
                while (rowCounter.hasNext()) {
                    vmCount += 1L;
                    rowCounter.next();
                }
                return vmCount;
            }
            Criteria criteria = new Criteria(Column.getColumn("RMPVMsRestoredList", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVMsRestoredList", criteria);
            Iterator rowCounter = dataObject.getRows("RMPVMsRestoredList");
            long vmCount = 0L;
            while (rowCounter.hasNext()) {
                vmCount += 1L;
                rowCounter.next();
            }
            return vmCount;
        }
        catch (Exception e)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return 0L;
    }

    /**
     * Builds usage totals for the jobs of one virtual environment: counts of full, disk and revert
     * jobs, VMs restored, jobs without a resolved server, and a success percentage. Errors are
     * logged and the totals gathered so far are returned.
     */
    public static JSONObject updataMEtrackerData(int virtualEnvironment)
    {
        JSONObject trackedData = new JSONObject();
        try {
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVMRestore"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER", "RESTORE_IDENTIFIER"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_LABEL", "RESTORE_LABEL"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_TYPE_INT", "RESTORE_TYPE_INT"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_TIME", "RESTORE_TIME"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_HOST_ID", "RESTORE_HOST_ID"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_STATUS", "RESTORE_STATUS"));
            squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME", "SERVER_NAME"));
            squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID", "SERVER_ID"));

            Join join1 = new Join("RMPVMRestore", "RMPVSPHEREDetails", new String[]{"RESTORE_HOST_ID"}, new String[]{"VSPHERE_HOST_ID"}, Join.LEFT_JOIN);
            squery.addJoin(join1);
            Join join2 = new Join("RMPVSPHEREDetails", "RMPVirtualServerDetails", new String[]{"SERVER_ID"}, new String[]{"SERVER_ID"}, Join.LEFT_JOIN);
            squery.addJoin(join2);

            SortColumn sortcol = new SortColumn(Column.getColumn("RMPVMRestore", "RESTORE_TIME", "RESTORE_TIME"), false);
            squery.addSortColumn(sortcol);
            squery.setRange(new Range(1, -1));

            Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "VIRTUAL_ENVIRONMENT"), Integer.valueOf(virtualEnvironment), QueryConstants.EQUAL);
            squery.setCriteria(criteria);

            CustomViewRequest cvRequest = new CustomViewRequest(squery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            int restoreSuccess = 0;
            int restoreFailed = 0;
            int diskRestore = 0;
            int fullRestore = 0;
            int vmsRestored = 0;
            int sameHostRestoration = 0;
            int revert = 0;
            for (int i = 0; i < rowcount; i++) {
                if (model.getValueAt(i, 2).equals(Integer.valueOf(1)))
                    fullRestore++;
                else if (model.getValueAt(i, 2).equals(Integer.valueOf(2)))
                    diskRestore++;
                else if (model.getValueAt(i, 2).equals(Integer.valueOf(3))) {
                    revert++;
                }
                // Every job adds its VM count, whatever its type, so vms_restored also includes
                // migration and other job types.
                vmsRestored = (int)(vmsRestored + getVMCount(((Long) model.getValueAt(i, 0)).longValue(), Integer.parseInt(model.getValueAt(i, 2).toString())));
                // Position 7 is SERVER_ID from the left joins. It is null when RESTORE_HOST_ID
                // matches no host row, such as host id 0, and those jobs count as same-host
                // restorations.
                if (model.getValueAt(i, 7) == null)
                    sameHostRestoration++;
                if (model.getValueAt(i, 5).toString().equalsIgnoreCase("Success"))
                    restoreSuccess++;
                else {
                    restoreFailed++;
                }
            }
            float restoreSuccessPercent = 0.0F;
            // Successes are counted over all rows, but the divisor covers only types 1, 2 and 3.
            // Two successful full jobs, one failed disk job and one successful revert give 3 × 100
            // / 4 = 75, shown as "75"; one success in three gives "33.33".
            if (diskRestore + revert + fullRestore > 0)
                restoreSuccessPercent = restoreSuccess * 100.0F / (diskRestore + revert + fullRestore);
            DecimalFormat deciFormat = new DecimalFormat("##.##");
            trackedData.put("restore_success_percentage", deciFormat.format(restoreSuccessPercent));
            trackedData.put("full_restore", fullRestore);
            trackedData.put("disk_restore", diskRestore);
            trackedData.put("vms_restored", vmsRestored);
            trackedData.put("same_host_restoration", sameHostRestoration);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return trackedData;
    }

    /**
     * Returns the SERVER_ID of each VM in vmidArray, one entry per VM in VM id order. Two VMs on
     * the same server give the same id twice.
     */
    public static JSONArray getServerList(ArrayList<Long> vmidArray)
    {
        JSONArray serverArray = new JSONArray();
        try {
            SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVMDetails"));
            squery.addSelectColumn(new Column("RMPVSPHEREDetails", "SERVER_ID"));

            Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmidArray.toArray(), QueryConstants.IN);
            squery.setCriteria(criteria);
            squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMDetails", "VM_ID"), true));
            squery.setRange(new Range(1, -1));

            Criteria crit = new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"),
                    Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"),
                    QueryConstants.EQUAL);

            Join join = new Join("RMPVMDetails", "RMPVSPHEREDetails", crit, Join.INNER_JOIN);
            squery.addJoin(join);

            CustomViewRequest cvRequest = new CustomViewRequest(squery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();

            for (int i = 0; i < model.getRowCount(); i++) {
                Long serverId = ((Long) model.getValueAt(i, 0)).longValue();
                serverArray.put(serverId);
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return serverArray;
    }

    /**
     * Returns the VSPHERE_HOST_ID of a VM, or null when the VM is unknown or the lookup fails.
     */
    public static Long getHostIdofVmId(Long vmId)
    {
        Long hostId = null;

        Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, QueryConstants.EQUAL);
        try {
            DataObject dobj = CommonUtil.getPersistence().get("RMPVMDetails", criteria);
            Row row = dobj.getFirstRow("RMPVMDetails");
            hostId = (Long) row.get("VSPHERE_HOST_ID");
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }

        return hostId;
    }

    /**
     * Releases the mounted backup disks. It calls the native unmount, starts the mounter process
     * with "unmount" and the drive letters from driveMapStatic, deletes the temporary folder and
     * driveList.txt, and finally stops the driver in every case. "success" reflects only the
     * native unmount call.
     */
    public static JSONObject unmountBackup()
    {
        JSONObject result = new JSONObject();
        try {
            NativeException nException = new NativeException();
            boolean isSuccess = VMNativeHandler.unmountDrives(nException);
            LogWriter.virtual.info("DriveList : " + driveMapStatic);
            String serverHome = System.getProperty("server.dir");
            if ((driveMapStatic != null) && (!driveMapStatic.equals("")))
            {
                // split treats "<?>" as a regular expression that cuts at each '>', so
                // "E--L<?>F--M<?>" gives "E--L<?" and "F--M<?". Only the part before "--" is used,
                // so the letters "E:" and "F:" still come out right.
                String[] drivesListArray = driveMapStatic.split("<?>");
                String processPath = serverHome + File.separator + "bin" + File.separator + "driver\\VMWARE\\VddkMounter.exe";
                List<String> paramList = new ArrayList<>();
                paramList.add(processPath);
                paramList.add("unmount");
                for (int i = 0; i < drivesListArray.length; i++) {
                    paramList.add(drivesListArray[i].split("--")[0] + ":");
                }

                // The unmount process is started without waiting for it to finish.
                new ProcessBuilder(paramList).start();
            }
            // Removing driveList.txt is what lets the next mountDrive proceed without asking for
            // an unmount first.
            String sparseFolder = serverHome + File.separator + "temp_VMWARE" + File.separator;
            // delete temp_VMWARE folder
            try {
                File file = new File(sparseFolder);
                if (file.exists())
                {
                    FileUtils.deleteDirectory(file);
                }
                File driveListFile = new File(serverHome + File.separator + "bin" + File.separator + "driveList.txt");
                boolean deleteDriveListFile = driveListFile.delete();
                LogWriter.virtual.info("deleteDriveListFile : " + deleteDriveListFile);
            }
            catch (Exception e) {
                LogWriter.virtual.severe("Unable to delete temp_VMWARE folder");
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            }
            LogWriter.virtual.info("isSuccess : " + isSuccess);
            result.put("success", isSuccess);
        } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            try {
                result.put("success", false);
            } catch (Exception e) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            }
        } finally {
            // The driver is stopped even when the unmount or the cleanup threw.
            boolean stopStatus = RMPDriverManager.getDriverManager().stopDriver("VMWARE");
            LogWriter.virtual.info("RMPDriver stopStatus: " + stopStatus);
        }
        return result;
    }

    /**
     * Wraps mountDrive. "success" is true whenever mountDrive returns, even when the array holds
     * only an error object, so callers must inspect drivesList. hasDriveMap is false when any
     * drive received a placeholder name such as "Drive 1".
     */
    public static JSONObject mountBackup(Long backupVMId)
    {
        JSONObject result = new JSONObject();
        try {
            JSONArray mountedDrives = new JSONArray();
            mountedDrives = mountDrive(backupVMId);
            LogWriter.virtual.info("mountDrive : " + mountedDrives.toString());
            // Placeholder names start at "Drive 1", so the text test detects any drive that had no
            // label in driveList.txt.
            if (mountedDrives.toString().contains("Drive 1"))
                result.put("hasDriveMap", false);
            else
                result.put("hasDriveMap", true);
            result.put("drivesList", mountedDrives);
            result.put("success", true);
        }
        catch (Exception ex)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            try {
                result.put("success", false);
            } catch (Exception e) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            }
        }
        return result;
    }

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
            // The 32-bit build is refused first, before any driver or file work.
            if (MemoryConfig.getBuildProcessorArchitecture(System.getProperty("server.home") + File.separator + "conf").equalsIgnoreCase("32"))
            {
                LogWriter.virtual.severe("File Level Restore is not supported in 32-bit version of the product.");
                JSONObject errorMessage = new JSONObject();
                errorMessage.put("error", "File Level Restore is not supported in 32-bit version of the product.");
                mountedBackups.put(errorMessage);
                return mountedBackups;
            }
            // Only one file-level restore, type 5, may be active. A running one blocks the mount.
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
            // A leftover driveList.txt means disks may still be mounted from an earlier run.
            if (driveListFile.exists())
            {
                LogWriter.virtual.severe("driveList file already exists hence asking user for unmount before continuing");
                if (driveListFile.exists())
                {
                    try(BufferedReader bufReader=new BufferedReader(new FileReader(driveListFile));)
                    {
                        String line;
                        // driveMapStatic is rebuilt from the old file so that the unmount the user
                        // is asked for can find those drive letters.
                        driveMapStatic = "";
                        boolean isRead = false;
                        while ((line = bufReader.readLine()) != null)
                        {
                            LogWriter.virtual.info("DriveList Line : " + line);
                            // Each line has the form "letter-label". "E-Data" gives the entry
                            // "E--D<?>".
                            String[] driveMap = line.split("-");
                            JSONObject mountObj = new JSONObject();
                            mountObj.put("value", driveMap[0] + ":");
                            mountObj.put("displayName", driveMap[1]);
                            driveMapStatic+=""+driveMap[0] + "--" + driveMap[1].substring(0,1)+""+"<?>";
                            isRead = true;
                        }
                        LogWriter.virtual.info("DriveMap : " + driveMapStatic);
                        // Any line read means drives are considered mounted, and the caller gets
                        // notProceed. An empty file is deleted and the mount continues.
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
            // If a driver check fails, the driver files are copied into the installation folder
            // once and the check is repeated before giving up.
            int driverStatus = RMPMountManager.checkDriverStatus();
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
            // Start results 0 and 4 are accepted as running. 2 and 3 get their own messages and
            // any other value gets the generic one.
            int startVddkDriver = RMPMountManager.startVDDKDriver();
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
                // The number is turned into a letter by adding 64: 1 gives "A", 5 gives "E" and 26
                // gives "Z". The 1 to 26 range check keeps the result within A to Z.
                driveLetter = String.valueOf((char) (driveLetterNo + 64));
                LogWriter.virtual.info("driveLetter: " + driveLetter);
                // The first three characters of server.dir, for example "C:\" from "C:\app", are
                // passed as the volume for the attach driver.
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
                boolean isIncremental = false;
                String userModeFull = "";
                JSONObject fullbackupPath = new JSONObject();
                JSONObject mergeFileDiskID = new JSONObject();
                JSONObject usermodeString = new JSONObject();
                if (!dobj.isEmpty())
                {
                    Row row = dobj.getFirstRow("RMPVMBackedupDetails");
                    // A full backup that is not a star backup mounts its own disk file directly.
                    // Any other backup is treated as incremental and merged per disk below.
                    if ((row.get("BACKUP_TYPE").toString().equalsIgnoreCase("FullBackup")) && (!Boolean.parseBoolean(row.get("IS_STAR_BACKUP").toString())))
                    {
                        fullbackupVmIdentifier = Long.valueOf(Long.parseLong(row.get("BACKUP_VM_IDENTIFIER").toString()));
                        Hashtable backupDetailsHashtable = RevertUtil.getBackedUpDetails(fullbackupVmIdentifier);
                        Hashtable storeDetails = new Hashtable(RevertUtil.getRepositoryDetails(Long.valueOf(Long.parseLong(backupDetailsHashtable.get("REPOSITORY_ID").toString()))));
                        // A disabled or deleted repository stops the driver that was just started
                        // and returns an error.
                        if ((!((Boolean) storeDetails.get("IS_ENABLED")).booleanValue()) || (((Boolean) storeDetails.get("IS_DELETED")).booleanValue()))
                        {
                            boolean stopStatus = RMPDriverManager.getDriverManager().stopDriver("VMWARE");
                            LogWriter.virtual.info("RMPDriver stopStatus: " + stopStatus);
                            JSONObject errorMessage = new JSONObject();
                            errorMessage.put("error", "Repository is either Disabled or Deleted");
                            mountedBackups.put(errorMessage);
                            return mountedBackups;
                        }
                        // The full-backup mounter argument holds four "<??>"-terminated fields,
                        // with the row's IS_ENCRYPTED and SECRETKEY values in the last two. The
                        // disk path is appended when the mounter is started.
                        userModeFull = "0"+"<??>"+"0"+"<??>"+row.get("IS_ENCRYPTED").toString()+"<??>"+row.get("SECRETKEY").toString()+"<??>";

                    }
                    else
                    {
                        isIncremental = true;
                        ArrayList backedupDetailsList = RevertUtil.getBackedUpDetailsList(backupVMId);
                        JSONObject liveDiskDetail = new JSONObject();
                        ArrayList<Hashtable> latestIncrementalDetails = new ArrayList();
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
                        // The disk list of the first backup-details entry drives the per-disk
                        // merge.
                        JSONArray liveDiskDetailList = new JSONArray(backupDetailsHashtable.get("DISK_DETAILS").toString());
                        for (int diskCount = 0; diskCount < liveDiskDetailList.length(); diskCount++)
                        {
                            liveDiskDetail = liveDiskDetailList.getJSONObject(diskCount);
                            LogWriter.virtual.info("liveDiskDetail - " + diskCount + " : " + liveDiskDetail);
                            Long diskId = Long.valueOf(liveDiskDetail.getLong("DISK_ID"));
                            File mergefile = new File(sparseFolder + "MergedDetails_" + diskId + ".txt");
                            // backupMergeControlCenter returns the merged extent list
                            // (MERGED_ARRAYLIST) and the backup files involved (FILELIST) for this
                            // disk.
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
                                // The files are walked from last to first. Entries with an empty
                                // FILEPATH are skipped.
                                for (int m = filesList.length() - 1; m >= 0; m--)
                                {
                                    if (!filesList.getJSONObject(m).getString("FILEPATH").equalsIgnoreCase(""))
                                    {
                                        // The file with FILEINDEX 0 is taken as the disk's full
                                        // backup. Its name later names the sparse file and
                                        // descriptor for this disk.
                                        if (filesList.getJSONObject(m).getInt("FILEINDEX") == 0)
                                        {
                                            String fullBackupPath = filesList.getJSONObject(m).getString("FILEPATH");
                                            fullbackupPath.put(diskId.toString(), fullBackupPath);
                                        }
                                        incDetails = incDetails + filesList.getJSONObject(m).getString("FILEPATH") + "<??>";
                                        // Each file adds index, encryption flag, key and path,
                                        // each ended by "<??>", and the entry is closed with
                                        // "<**>". The mounter receives this string per disk.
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
                                    // The merge file holds one extent per line: "OFFSET LENGTH
                                    // SEEKLENGTH FILEINDEX". For example, "0 4096 0 1" on a line.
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
                                sfos.close();
                            }
                            // The merge file path is kept per disk id and handed to the mounter
                            // together with the temp file path.
                            mergeFileDiskID.put(diskId.toString(),mergefile);
                        }
                    }
                    // CHANGE_INFO lists the disks with DISK_FILENAME, CAPACITY and DISK_ID. It is
                    // parsed for both backup kinds.
                    JSONArray diskList = new JSONArray(row.get("CHANGE_INFO").toString());
                    backupIdentifier = Long.valueOf(Long.parseLong(row.get("BACKUP_IDENTIFIER").toString()));
                    vmId = Long.valueOf(Long.parseLong(row.get("VM_ID").toString()));
                    for (int diskNumber = 0; diskNumber < diskList.length(); diskNumber++)
                    {
                        JSONObject diskDetails = (JSONObject) diskList.get(diskNumber);
                        // The maps are keyed by the file name with "/" replaced by "_", so
                        // "app/app.vmdk" becomes "app_app.vmdk", which is how the backup folder
                        // names its disk files.
                        sizeMap.put(diskDetails.get("DISK_FILENAME").toString().replace("/", "_"), Long.valueOf(Long.parseLong(diskDetails.get("CAPACITY").toString())));
                        diskIdMap.put(diskDetails.get("DISK_FILENAME").toString().replace("/", "_"), Long.valueOf(Long.parseLong(diskDetails.get("DISK_ID").toString())));
                    }
                }

                LogWriter.virtual.info("sizeMap : "+sizeMap.toString());
                // getBackupDetails gives the backup folder, and listAllVMDKFiles lists its .vmdk
                // and .vmdk_secure files.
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
                            // "app_app.vmdk_secure" loses its extension to "app_app", and
                            // "app_app.vmdk" is looked up. A file with no CHANGE_INFO entry makes
                            // diskIdMap return null, and the next line throws.
                            Long capacityInMB = sizeMap.get(partitionNameWithoutExtn + ".vmdk");
                            String diskId = diskIdMap.get(partitionNameWithoutExtn + ".vmdk").toString();
                            if (isIncremental)
                            {
                                // For incremental backups, the working files are named after the
                                // disk's full backup file rather than the listed file.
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
                                // The descriptor is written to the temporary folder and points at
                                // the sparse file. The DDB section is included only when the
                                // _META.txt file exists.
                                boolean descriptorCreated = metaToDescriptor(metaPath, descriptorPath, capacityInMB, sparseFileName,true);
                                LogWriter.virtual.info("descriptorCreated : "+descriptorCreated);
                            }
                            else
                            {
                                LogWriter.virtual.info("meta file not found hence unable to write DDB");
                                boolean descriptorCreated = metaToDescriptor(metaPath, descriptorPath, capacityInMB, sparseFileName,false);
                                LogWriter.virtual.info("descriptorCreated : "+descriptorCreated);
                            }

                            // The sparse file size is the stored capacity times 1024. A capacity
                            // of 20480 gives 20971520.
                            offset = capacityInMB * 1024L;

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
                            // The mounter process signals that it has loaded the disk by creating
                            // this .tmp file. Any old copy is deleted first so it cannot be
                            // mistaken for the signal.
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
                                // The incremental mount passes the disk's own string, with quotes
                                // doubled, and joins the temp file and the merge file path inside
                                // one quoted argument.
                                userModeStatus = RMPMountManager.startUserMode(productBin + "RMPFileMounterClient.exe", "VMWARE", usermodeString.getString(diskId).replace("\"", "\"\""), tempName + "\" \"" + new File(mergeFileDiskID.get(diskId).toString()).getAbsolutePath());
                            }
                            else
                            {
                                userModeStatus = RMPMountManager.startUserMode(productBin + "RMPFileMounterClient.exe", "VMWARE", userModeFull.replace("\"", "\"\"") + buFolder + vmdkFile + "<??><**>", tempName);
                            }
                            LogWriter.virtual.info("userModeStatus: " + userModeStatus);
                            // Only -1 is treated as a start failure.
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
                            // This loop has no time limit. The mount blocks until the mounter
                            // process creates the file.
                            while (!loadTempFile.exists())
                            {
                                Thread.sleep(1000L);
                                isLoadTempFileCreated = false;
                            }
                            isLoadTempFileCreated = true;
                            LogWriter.virtual.info("wait completed load temp file found : " + isLoadTempFileCreated);
                            boolean deleteLoadTempFile = loadTempFile.delete();
                            LogWriter.virtual.info("deleteLoadTempFile : " + deleteLoadTempFile);
                            int mountStatus = -1;
                            try
                            {
                                // bin\temp.tmp is the completion signal of the second mounter
                                // process. An old copy is deleted first, with up to five tries.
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
                                // The mounter receives the descriptor path, which refers to the
                                // sparse file. It is started without waiting for it to end.
                                ProcessBuilder pb = new ProcessBuilder(new String[] { processPath, sparseFileVMDK });
                                pb.start();
                                LogWriter.virtual.info("waiting for mount...");
                                LogWriter.virtual.info("Waiting for Temp file : " + tempFile.getAbsolutePath());
                                boolean isTempFileMountCreated = true;
                                // As above, this waits without a time limit for the signal file,
                                // then deletes it so the next disk waits for a fresh one.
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
                        // After all disks are mounted, driveList.txt is read to learn the assigned
                        // letters and labels.
                        if (driveListFile.exists())
                        {
                            try(BufferedReader bufReader=new BufferedReader(new FileReader(driveListFile));)
                            {
                                String line;
                                driveMapStatic = "";
                                while ((line = bufReader.readLine()) != null) {
                                    LogWriter.virtual.info("DriveList Line : " + line);
                                    String[] driveMap = line.split("-");
                                    // A label of "<null>" gets a placeholder name "Drive n:",
                                    // numbered from 1 across the whole mount.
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
                                // No drives at all means the backup could not be presented. The
                                // disks are unmounted, with up to five tries, and an error is
                                // returned.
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
            // A local repository is listed directly. A remote one is listed only after
            // checkCredentials reports Success for its path and user.
            if(backupDetails.getBoolean("IS_LOCAL")){
                LogWriter.virtual.info("inside local of listallvmdkfiles");
                String[] extension = { "vmdk","vmdk_secure" };
                File file = new File(buFolder);
                names = (List) FileUtils.listFiles(file, extension, false);
            } else{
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
                // The extent line takes the capacity times 2, so a capacity of 20480 gives "RW
                // 40960 VMFS" followed by the quoted sparse file name.
                bufWriter.write("RW "+ (capacityInMB*2) + " VMFS "+"\""+ sparseFileName +"\"");
                bufWriter.newLine();
                bufWriter.newLine();
                
                if(isMetaFilePresent){
                    // Metafile configuration - starts here
                    try (BufferedReader bufReader = new BufferedReader(new FileReader(metaPath))) {
                    bufWriter.write("# The Disk Data Base ");
                    bufWriter.newLine();
                    bufWriter.write("#DDB");
                    bufWriter.newLine();
                    String line;
                    while((line = bufReader.readLine()) != null){                    
                        String[] ddbDetails = line.split(" = ");
                        // Each meta line "key = value" becomes `ddb.key = "value"`. A line without
                        // " = " throws, and the outer catch then returns true with a truncated
                        // descriptor.
                        bufWriter.write("ddb." + ddbDetails[0] + " = " + "\"" + ddbDetails[1] + "\"");
                        bufWriter.newLine();
                    }
                    }
                }
                bufWriter.close();
            } catch(Exception ex){
                LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(ex));
                return true;
            } finally{
                fos.close();
            }
            return true;
        } catch(Exception ex){
            LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(ex));
            return false;
        }
    }
    
    /**
     * Returns the repository details for a backup run, with BACKUP_FOLDER added as repository
     * path, backup identifier and VM id joined by the file separator with a trailing one. For
     * example, repository "R", run 7 and VM 42 give "R\7\42\". Returns an empty object when the
     * run is unknown or on error.
     */
    public static JSONObject getBackupDetails(Long backupIdentifier, Long vmId){
        JSONObject backupFolder = new JSONObject();
        try{
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPVirtualBackupOperation"));
            Criteria idCriteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier,0);
            query.setCriteria(idCriteria);
            query.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "*"));
            DataObject dobj = CommonUtil.getPersistence().get(query);
            if(!dobj.isEmpty()){
                Row row =  dobj.getFirstRow("RMPVirtualBackupOperation");
                backupFolder = VMRepositoryServer.getBackupRepository((Long.parseLong(row.get("REPOSITORY_ID").toString()))).getJSONObject("selectedValue");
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
     * Connects to the VM's server, finds the VM by name and uuid (trying the second lookup flag
     * when the first fails), powers it on, and reports whether the tools are installed. The result
     * holds isPowerOn and isVMwareToolsInstalled, or is empty when an exception is thrown.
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
                if(!vmOp.loadVMObject(vmName,uuid, true)){
                    if(!vmOp.loadVMObject(vmName,uuid, false)){
                        LogWriter.virtual.severe("unable to loadvmobject during checkVMwareTools");
                    } else{
                        // powerOnVM's return value is taken as the power state. The tools check
                        // runs only when it is true.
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
            // Steps are recorded under restoreId, each file getting its own step that is opened
            // with -1 and closed with 1 or 0.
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
                // If neither lookup finds the VM, the method returns false before copying. This is
                // the only failure path that skips the unmount.
                if(!vmOp.loadVMObject(vmName,uuid, true)){
                    if(!vmOp.loadVMObject(vmName,uuid, false)){
                        LogWriter.virtual.severe("unable to loadvmobject during restoreFileToVM");
                        isSuccess = false;
                        return isSuccess;
                    }
                }
                LogWriter.virtual.info("isOverwrite : " + isOverwrite);
                // Each entry needs folderPath, the source on the mounted drive, and folderUncPath,
                // the target path inside the guest.
                for(int i = 0; i < listOfFiles.length(); i++){
                    JSONObject fileDetails = listOfFiles.getJSONObject(i);
                    fileDetails.get("folderPath");
                    String localFilePath =fileDetails.get("folderPath").toString() ;
                    String guestFilePath =fileDetails.get("folderUncPath").toString() ;
                    LogWriter.virtual.severe("localFilePath : " + localFilePath);
                    LogWriter.virtual.severe("guestFilePath : " + guestFilePath);
                    File src = new File(localFilePath); //source file
                    File dest  = new File(guestFilePath); // destination path in vm
                    Long instep = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restoring " + guestFilePath, 0L, -1, "Trying to restore "+ guestFilePath, vmId, 0L, false);
                    try {
                        if(!src.exists()){
                            LogWriter.virtual.info("Directory does not exist.");
                        } else{
                            // A missing source is only logged, and its step is still closed as
                            // restored.
                            copyFilesToVMPath(vmOp,src,dest, isOverwrite, guestUserName, guestPassword, isWindows);
                        }
                    } catch(Exception e) {
                        LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                        if(!src.exists()){
                            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restoring " + guestFilePath, 0L, 0, "File/Folder source could not be found", vmId, instep, false);
                        } else {
                            VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Restoring " + guestFilePath, 0L, 0, "File/Folder copy was unsuccessful", vmId, instep, false);
                        }
                        // The first failing file stops the loop. The outer catch then unmounts the
                        // disks and returns false.
                        throw e;
                    }
                    
                    VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, guestFilePath + " was successfully restored", 0L, 1, "File/Folder was successfully restored", vmId, instep, false);
                }
                
                Date startDate = new Date();
                long stepId4 = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
                      "Unmounting Virtual Disk(s)", 0L, -1,
                      "Trying to unmount",vmId,0L,false);
                    boolean unmountStatus = false;
                    // After all files are copied, the disks are unmounted with up to five tries,
                    // and the result goes into the step.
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
                // The failure path also unmounts, so the mounted backup is released whether the
                // copy failed or succeeded.
                Date startDate = new Date();
                long stepId4 = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId,
                        "Unmounting Virtual Disk(s)", 0L, -1,
                        "Trying to unmount",vmId,0L,false);
                    boolean unmountStatus = false;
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
     * Copies a file or a folder tree from the mounted backup into the guest. Folders are created
     * first and their children copied recursively into the folder actually created. Any failure is
     * logged and rethrown, so one bad file aborts the whole tree.
     */
    public static boolean copyFilesToVMPath(VMOperations vmOp, File src, File dest,
            boolean isOverwrite, String guestUserName, String guestPassword, boolean isWindows) throws Exception{
        boolean isSuccess = false;
        try{
        if(src.isDirectory()){
                String files[] = src.list();
                LogWriter.virtual.info("Folder : " + dest.getAbsolutePath());
                String guestFolderPath = dest.getAbsolutePath();
                int count = 1;
                String guestFolderPathTemp = guestFolderPath;
                // one try; an existing folder is retried under a numbered name unless overwriting
                while(true){
                    LogWriter.virtual.severe("guestFolderPath : " +guestFolderPath);
                    try{
                        isSuccess = vmOp.guestFolderRestore(guestUserName, guestPassword, guestFolderPath, isOverwrite);
                        break;
                    } catch(Exception ex){
                        // When a folder already exists and overwrite is off, the next numbered
                        // name is tried: "D:\data" is followed by "D:\data(1)", "D:\data(2)" and
                        // so on until creation succeeds or another error ends the loop.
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
                    File destFile = new File(new File(guestFolderPath), file);
                    // Children go into the folder that was actually created, so a renamed folder
                    // receives all of its own contents.
                    copyFilesToVMPath(vmOp,srcFile,destFile,isOverwrite, guestUserName, guestPassword, isWindows);
                    }
                } else{
                    throw new Exception("Folder restoration failed");
                }
        } else {
                //if file, then copy it
                isSuccess = vmOp.guestFileRestore(guestUserName, guestPassword, isWindows, src.getAbsolutePath(), dest.getAbsolutePath(), isOverwrite);
                if(isSuccess){
                    LogWriter.virtual.info("File copied from " + src + " to " + dest);
                } else{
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
            // With a VM id, the guest credentials are checked through the server's guest API.
            // Without one, the method tries the admin share of the given IP address.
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
                // This check runs and sets isConnected whenever a session exists, after the
                // lookups above.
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
                if(connectStatus.get("retVal").toString().equalsIgnoreCase("Success")){
                    result.put("isConnected", true);
                } else{
                    errorMessage = connectStatus.getString("retVal");
                    result.put("isConnected", false);
                    result.put("error", errorMessage);
                }
            }
            result.put("success", true);
        } catch(Exception ex){
            LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(ex));
            try {
                result.put("success", false);
            } catch (Exception e) {
                LogWriter.virtual.severe("Exception Stack Trace : " +LogWriter.getStackTrace(e));
            }
        }
        return result;
    }

	/**
	 * Runs a file-level restore through the native handler. Type 2 copies to copyToPath; other
	 * types copy into the guest at ipAddress. The target is validated first, then all paths are
	 * passed in one call together with driveMapStatic. The disks are unmounted afterwards, with up
	 * to five tries, on success and on failure, and a job-level post-processing step with VM id
	 * Long.MAX_VALUE is recorded. Returns false on any failure.
	 */
	public static boolean performFLR(Long restoreId, int flrRestoreType, String ipAddress, String guestUserName, String guestPassword, final JSONArray listOfFiles, String copyToPath){
		boolean isSuccess=true;
		try{
			String vmIpAddress = "\\\\" + ipAddress;
			Date startDate = new Date();
			long stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Connecting to VM using IP address/destination path", 0, -1, "Trying to connect", VirtualConstants.FLR_VM_ID, 0, false);
			boolean isConnected = false;
			String errorMessage = "";
			if(flrRestoreType == 2) {
				String tempPath = "";
				// The validated path is the parent folder of the destination: "D:\out\files" gives
				// "D:\out". A three-character drive root such as "D:\" is validated as it is.
				if(copyToPath.length() != 3) {
					tempPath = copyToPath.substring(0, copyToPath.lastIndexOf("\\"));	
				}else {
					tempPath = copyToPath;
				}
				boolean isLocal = true;
				// A path starting with a double backslash is a network share and is validated as
				// remote.
				if(copyToPath.startsWith("\\\\")) {
					isLocal = false;
				}
				JSONObject connectStatus = VMRepositoryServer.validateBackupRepository(tempPath, guestUserName, guestPassword, isLocal);
				if((connectStatus.get("retVal")).toString().equalsIgnoreCase("Success")) {
		           isConnected = true;
		        }
		        else {
		            errorMessage = connectStatus.getString("retVal");
		        }
			}else {
				JSONObject connectStatus = VMRepositoryServer.validateBackupRepository(vmIpAddress+"\\c$", guestUserName, guestPassword, false);
				if((connectStatus.get("retVal")).toString().equalsIgnoreCase("Success")) {
			           isConnected = true;
			        }
			    else {
			            errorMessage = connectStatus.getString("retVal");
			        }
			}
			
			if(isConnected){
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Connected to VM using IP address/destination path", (new Date().getTime() - startDate.getTime()), 1, "Connected successfully", VirtualConstants.FLR_VM_ID, stepId, false);
				String filesList = "";
				String downloadPath = copyToPath;
				LogWriter.virtual.info("copytopath : "+copyToPath);
				// the native call takes the paths as one string, each entry followed by "<?>"
				for (int i = 0; i < listOfFiles.length(); i++) {
					JSONObject fileDetails = listOfFiles.getJSONObject(i);
					String filePath = fileDetails.get("folderPath").toString();
					String filePathActual = fileDetails.get("folderUncPath").toString();
					filesList += filePath;
					LogWriter.virtual.severe("filename : "+filePath);
					LogWriter.virtual.severe("filePathActual : "+filePathActual);
					filesList += "<?>";
				}
				LogWriter.virtual.severe("filesList: "+filesList);
				NativeException nativeException = new NativeException();
				startDate = new Date();
				stepId=VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Performing File Level Restore", 0, -1, "FLR initiated", VirtualConstants.FLR_VM_ID, 0, false);
				// Success is recognised only by the exact text "FLR completed", ignoring case. Any
				// other result marks the restore failed but still unmounts.
				String result = VMNativeHandler.performFLR(flrRestoreType, vmIpAddress, guestUserName, guestPassword, filesList, driveMapStatic, downloadPath, nativeException);
				if(result.equalsIgnoreCase("FLR completed")) {
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "File Level Restore completed successfully", (new Date().getTime() - startDate.getTime()), 1, "FLR completed", VirtualConstants.FLR_VM_ID, stepId, false);
				}else {
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "File Level Restore failed", (new Date().getTime() - startDate.getTime()), 0, "File Level Restore failed", VirtualConstants.FLR_VM_ID, stepId, false);
					isSuccess=false;
				}
				LogWriter.virtual.severe("result :" + result);
				
				startDate =new Date();
				stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Unmounting Virtual Disk(s)", 0, -1, "Trying to unmount", VirtualConstants.FLR_VM_ID, 0, false);
				boolean unmountStatus = false;
				for(int retry=0; retry<5; retry++){
					unmountStatus = (unmountBackup()).getBoolean("success");
					LogWriter.virtual.info("UnmountStatus - "+retry+" : "+unmountStatus);
					if(unmountStatus){
						break;
					}
				}
				if(unmountStatus){
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Virtual Disk(s) unmounted successfully", (new Date().getTime() - startDate.getTime()), 1, "Unmount successful", VirtualConstants.FLR_VM_ID, stepId, false);
				} else{
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Virtual Disk(s) unmount failed", (new Date().getTime() - startDate.getTime()), 0, "Unmount failed", VirtualConstants.FLR_VM_ID, stepId, false);
				}
				
				startDate = new Date();
				// The post-processing step is opened and closed at once with VM id Long.MAX_VALUE.
				// retryRestore clears such job-level steps along with the failed ones.
				stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Post-processing operations  ", 0, -1, "Post-processing operations   has been started", Long.MAX_VALUE, 0, false);
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Post-processing operations  ", (new Date().getTime() - startDate.getTime()), 1, "Post-processing operations   completed successfully", Long.MAX_VALUE, stepId, false);
			}else {
				VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Connecting to VM using IP address/destination path failed", (new Date().getTime() - startDate.getTime()), 0, errorMessage, VirtualConstants.FLR_VM_ID, stepId, false);			
				isSuccess=false;
				throw new Exception("Unable to connect to IP address/destination path reason : "+ errorMessage);
				
			}

		}catch(Exception ex){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(ex));
			isSuccess=false;
			try{
				Date startDate = new Date();
				long stepId = VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Unmounting Virtual Disk(s)", 0, -1, "Trying to unmount", VirtualConstants.FLR_VM_ID, 0, false);
				boolean unmountStatus = false;
				for(int retry=0; retry<5; retry++){
					unmountStatus = (unmountBackup()).getBoolean("success");
					LogWriter.virtual.info("UnmountStatus - "+retry+" : "+unmountStatus);
					if(unmountStatus){
						break;
					}
				}
				if(unmountStatus){
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Virtual Disk(s) unmounted successfully", (new Date().getTime() - startDate.getTime()), 1, "Unmount successful", VirtualConstants.FLR_VM_ID, stepId, false);
				} else{
					VirtualRestoreServerUtil.addRestoreHistorySteps(restoreId, "Virtual Disk(s) unmount failed", (new Date().getTime() - startDate.getTime()), 0, "Unmount failed", VirtualConstants.FLR_VM_ID, stepId, false);
				}
			} catch(Exception e){
				LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
			}
		}
		return isSuccess;
	}

	/**
	 * Reads and parses the OPTIONS JSON of one row of any table that has an OPTIONS column, found
	 * by its key column. Returns null and logs when the row, the column or the parse is missing.
	 */
	public static JSONObject getOptions(String tableName, String primaryKeyColumnName, Long primaryKeyValue)
	{
		try{
			Criteria criteria = new Criteria(Column.getColumn(tableName, primaryKeyColumnName), primaryKeyValue, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);

			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(tableName);

				if(row.get("OPTIONS") != null)
				{
					return new JSONObject(row.get("OPTIONS").toString());
				}
				else
				{
					LogWriter.virtual.info("Unable to get options from table "+tableName+" for the primaryKeyValue : "+primaryKeyValue);
				}
			}
			else
			{
				LogWriter.virtual.info("Unable to get options from table "+tableName+" for the primaryKeyValue : "+primaryKeyValue);
			}
		}
		catch(Exception e)
		{
			LogWriter.virtual.info("Unable to get options from table "+tableName+" for the primaryKeyValue : "+primaryKeyValue);
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Opens a migration record for one VM and returns its new MIGRATION_IDENTIFIER. It returns -2
	 * when the VM already has a record with status -1, and -1 on any error. Being synchronized,
	 * two calls cannot both pass the check for the same VM.
	 */
	public static synchronized long populateMigrationDetails(long targetHostId, long restoreIdentifier, long vmId, JSONObject options, String initiator){
		LogWriter.virtual.info("API called: VMRestoreServer.populateMigrationDetails()");
		try{
			Criteria criteria1 = new Criteria(Column.getColumn("RMPVMMigrationDetails", "VM_ID"), vmId, QueryConstants.EQUAL);
			Criteria criteria3 = new Criteria(Column.getColumn("RMPVMMigrationDetails", "MIGRATION_STATUS"), -1, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMMigrationDetails", criteria1.and(criteria3));
			if(!dataObject.isEmpty()){
				LogWriter.virtual.severe("Migration is already in progress for this vm");
				return -2;
			} else{
				RestoreOptions restoreOptions = new RestoreOptions();
				restoreOptions.setDatastore(options.getString("DATASTORE"));
				restoreOptions.setPowerStatus(options.getBoolean("POWERSTATUS"));
				restoreOptions.setResourcePool(options.getJSONObject("RESOURCE_POOL_OBJECT"));
				restoreOptions.setVmName(options.getString("NEW_VM_NAME"));
				restoreOptions.setMigrationType(options.getInt("MIGRATION_TYPE"));
				DataObject dataObject1 = CommonUtil.getPersistence().constructDataObject();
				Row insertRow = new Row("RMPVMMigrationDetails");
				// generateValues fills the generated key before the add, so MIGRATION_IDENTIFIER
				// can be read from the row after insertion.
				DataAccess.generateValues(insertRow);
				insertRow.set("TARGET_HOST_ID", targetHostId);
				insertRow.set("RESTORE_ID", restoreIdentifier);
				insertRow.set("VM_ID", vmId);
				// The start time is stored as epoch milliseconds. finalizeMigrationDetails and
				// getMigrationHistory read it in that form.
				insertRow.set("MIGRATION_START_TIME", new Date().getTime());
				insertRow.set("MIGRATION_DURATION", 0l);
				insertRow.set("MIGRATION_STATUS", -1);
				insertRow.set("OPTIONS", restoreOptions.toString());
				insertRow.set("INITIATOR", initiator);
				dataObject1.addRow(insertRow);
				CommonUtil.getPersistence().add(dataObject1);
				return (long)insertRow.get("MIGRATION_IDENTIFIER");
			}
		} catch(Exception e){
			LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
		}
		return -1;
	}

	/**
	 * Closes a migration record with its final status and duration in seconds. Unknown identifiers
	 * are ignored and errors print a stack trace.
	 */
	public static void finalizeMigrationDetails(long migrationIdentifier, long status){
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPVMMigrationDetails", "MIGRATION_IDENTIFIER"), migrationIdentifier, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPVMMigrationDetails", criteria);
			if(!dataObject.isEmpty()){
				Row updateRow = dataObject.getFirstRow("RMPVMMigrationDetails");
				// The duration is rounded down and 1 is added, so 2500 ms is stored as 3 and an
				// immediate finish as 1.
				long durationInSeconds = ((new Date()).getTime() - (new Date(Long.parseLong(updateRow.get("MIGRATION_START_TIME").toString()))).getTime())/1000 + 1;
				updateRow.set("MIGRATION_DURATION", durationInSeconds);
				updateRow.set("MIGRATION_STATUS", status);
				dataObject.updateRow(updateRow);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

/**
 * Moves a VM together with its suspended state. After the CPU check, it picks a free folder name
 * on the destination, uploads an edited vmx with fresh uuids, registers and reconfigures the new
 * VM, and copies the disks. It then suspends the source, carries the checkpoint line and memory
 * file to the destination, copies the changes made since the start, and powers on. It returns 1 on
 * success and 0 on most failures. A failed CPU check throws MigrationCompatibilityException, so
 * liveMigrateNow can continue without state.
 */
public static int stateSync(Long operationIdentifier,Long sourceHostId,Long destinationHostId,Hashtable sourceServerDetails,Hashtable destinationServerDetails,VMOperations vmOpSource,VMOperations vmOpDest, Hashtable vmDetails, VirtualMachineConfigSpec vmconfigSpec,JSONObject options) throws Exception
{
    String vmName 					= (String) vmDetails.get("VM_NAME");
	String newvmName				= (String) vmDetails.get("NEW_VM_NAME");
    Long vmid	 					= (Long) vmDetails.get("VM_ID");
	String uuid 					= (String)vmDetails.get("INSTANCE_UUID");
	 
    JSONArray newvmDiskDetails = new JSONArray();
    String datastoreName                 	= options.getString("DATASTORE");
    String repoPath 						= options.getString("REPOSITORY_VM_PATH");
   

    int migrationType = options.getInt("MIGRATION_TYPE");
    JSONObject resourcePoolObject = options.getJSONObject("RESOURCE_POOL_OBJECT");
   
    try
    {

        // This is the only failure that is rethrown as is. liveMigrateNow catches it and falls
        // back to the copy path.
        if (!checkCpuCompatibilty(sourceHostId, destinationHostId, vmOpSource, vmOpDest))
        {
            LogWriter.virtual.info("CpuCompatibilty check failed! Going through Live Migration without state");
            throw new	MigrationCompatibilityException("CpuCompatibilty check failed! Going through Live Migration without state");
        }
LogWriter.virtual.info("checkCpuCompatibilty successful. Proceeding with State Migration");

        Hashtable repositoryDetails = new Hashtable();      
        String datacenterName = vmOpSource.getDatacenterName(sourceHostId);         
        String datacenterNameDestination = vmOpDest.getDatacenterName(destinationHostId);

  String directoryNameDestination = newvmName;

  // A name already taken on the destination datastore gets "_1" appended until it is free: "app"
  // becomes "app_1", then "app_1_1".
  while(vmOpDest.checkFolderExistence(datacenterNameDestination, datastoreName, directoryNameDestination))
  {
   directoryNameDestination = directoryNameDestination + "_1";
  }
  // The source disk names are collected before any upload. The first one also supplies the source
  // datastore name used for the memory file move.
  ArrayList<Hashtable> originalDiskNames = vmOpSource.getOriginalDiskNames(directoryNameDestination);

  String diskFileName = originalDiskNames.get(0).get("DISK_FILENAME").toString();

  //diskFileName would be [DATASTORE_NAME] VM_NAME/VM_NAME.vmdk
  String datastoreNameSource = diskFileName.substring(diskFileName.indexOf("[")+1,diskFileName.indexOf("]"));

  repositoryDetails.put("REPOSITORY_VM_PATH", repoPath);

  // The change ids are captured before the full copy. The incremental copy near the end uses them
  // as its starting point.
  Hashtable changeDetails = vmOpSource.getChangeId();

  
  //copying vmx file alone from source to repository
  Long timeTaken = 0L; 
  Date tempDate = new Date();
  Long stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Manipulating files ", 0L, -1, "Downloading and Uploading files", vmid, 0L,false,migrationType); 
  VirtualMachineFilesDownloader vmFilesDownloader = null;
  JSONObject uuids = null;
  String vmxFileName = null;
  try          
  {
   // This downloader fetches only the source vmx into the working folder. Its directoryName is
   // reused later as the source folder of the memory file.
   vmFilesDownloader = new VirtualMachineFilesDownloader(vmOpSource, vmName, datacenterName, (String)repositoryDetails.get("REPOSITORY_VM_PATH"), "vmState",options);
   vmFilesDownloader.getVMFiles(new ArrayList<String>(Arrays.asList("vmx")));
         String vmxPathName = vmOpSource.getVmxPathName(vmName);
         if(vmxPathName!=null)
         {
          // The vmx name is the part between the last "/" and ".vmx": "[ds1] app/app 01.vmx" gives
          // "app 01", stored as "app%2001".
          vmxFileName = vmxPathName.substring(vmxPathName.lastIndexOf("/")+1,vmxPathName.lastIndexOf(".vmx"));
          repositoryDetails.put("VMX_FILE_NAME", vmxFileName.replaceAll("\\ ","%20"));
         }
         
         uuids = vmOpDest.generateUuids(destinationHostId);
         JSONObject convertedUuids = new JSONObject();   
         convertedUuids.put("BIOS_UUID", convertUuid(uuids.getString("BIOS_UUID")));
         convertedUuids.put("INSTANCE_UUID",convertUuid(uuids.getString("INSTANCE_UUID")));         
         // The vmx is stripped of state, disk and identity lines and given the destination's new
         // uuids in convertUuid format before being uploaded.
         editConfiguration(repositoryDetails.get("REPOSITORY_VM_PATH").toString()+"\\vmfiles",false,null,newvmName,null,null,null,convertedUuids);
            
         //uploading vmx file alone to datastore of destination server.

                repositoryDetails.put("DIRECTORY_NAME", directoryNameDestination);
                VirtualMachineFilesDownloader vmFilesUploader = new VirtualMachineFilesDownloader(vmOpDest, directoryNameDestination, datacenterNameDestination, (String)repositoryDetails.get("REPOSITORY_VM_PATH"), "vmState",options);
      vmFilesUploader.putVMFiles(datastoreName);
      // The destination session is re-established after the upload and before the VM is registered
      // from that file.
      vmOpDest.reconnect(false);
      timeTaken = new Date().getTime() - tempDate.getTime();
      InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Manipulating files ", timeTaken, 1, "Downloading and Uploading files successful", vmid, stepId,false,migrationType);
  }
  catch(Exception e){
     InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Manipulating files failed ", timeTaken, 0, e.getMessage(), vmid, stepId,false,migrationType);
     LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
     throw e;
  }
 tempDate = new Date();
 stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Registering and Reconfiguring VM - "+newvmName, 0L, -1, "Registering and Reconfiguring VM", vmid, 0L,false,migrationType);           
 try {
     // Registration uses the uploaded vmx in the chosen folder and returns the reference that
     // reconfigVirtualMachine needs.
     ManagedObjectReference dsmor = vmOpDest.registerVirtualMachine(vmxFileName,newvmName, resourcePoolObject, destinationHostId, datastoreName, datacenterNameDestination, directoryNameDestination);
   
   
    vmOpDest.printUuid(operationIdentifier, newvmName,uuids);

 
 // The new VM's moid-based spec and thumbprint go into destinationServerDetails, which both copy
 // calls use as the target description.
 if(vmOpDest.loadVMObject(newvmName, null, false))
 {
  String vmxSpec = "moid="+vmOpDest.getVmxSpec();
  destinationServerDetails.put("VMXSPEC", vmxSpec);
  destinationServerDetails.put("SSL", vmOpDest.getSSLThumbPrint());
 }

            // Reconfiguration recreates the disks from the source spec and disk names and returns
            // the new disk details that both copy passes write to.
            newvmDiskDetails = vmOpDest.reconfigVirtualMachine(datastoreName, newvmName, directoryNameDestination, vmconfigSpec, dsmor,originalDiskNames,vmxFileName, null);                

            timeTaken = new Date().getTime() - tempDate.getTime();      
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Registering and Reconfiguring VM - "+newvmName, timeTaken, 1, "Connection to server has been established", vmid, stepId,false,migrationType);   
        } catch(Exception e){
     InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Registering and Reconfiguring VM - "+newvmName+" failed", timeTaken, 0,e.getMessage(), vmid, stepId,false,migrationType);           
     LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
     throw e;
    }
 LogWriter.virtual.severe("destHostDetails "+vmOpDest.getVmxSpec()+" , "+vmOpDest.getSSLThumbPrint());
 LogWriter.virtual.severe(" "+vmOpDest.getSSLThumbPrint());
 
         boolean isDiskWriteFailed = false;        
        Date startDate = new Date(); 
        try {
            stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing Disks to "+newvmName, 0L, -1,"Disks Reading and Writing started.", vmid, 0L,false,migrationType);
            // The full copy runs while the source is still running. Writes made after this point
            // are carried by the incremental pass.
            vmOpSource.copyDisksData(sourceServerDetails, destinationServerDetails, uuid, newvmDiskDetails, operationIdentifier, newvmName,vmid,options);
            timeTaken = new Date().getTime() - startDate.getTime();      
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing Disks to "+newvmName, timeTaken, 1, "Disks Reading and Writing completed.", vmid, stepId,false,migrationType);      
        } catch(Exception e) {
            timeTaken = new Date().getTime() - startDate.getTime();      
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing Disks to "+newvmName+" failed.", timeTaken, 0, e.getMessage(), vmid, stepId,false,migrationType);      
            isDiskWriteFailed = true;
        }

        if(isDiskWriteFailed)
        {          
            throw new Exception("Writing Disks failed");
        }

 tempDate = new Date();
        stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Suspending vm "+newvmName, 0L, -1, "Attempting to suspend vm "+vmName, vmid, 0L,false,migrationType);
        
        try{
            // Suspending the source freezes its state. Failure here ends the migration, with the
            // reason recorded in the step.
            vmOpSource.suspendVM();
            timeTaken = new Date().getTime() - tempDate.getTime();        
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Suspending vm "+newvmName, timeTaken, 1, "Suspending VM - "+vmName+" success", vmid, stepId,false,migrationType);
        } catch(Exception e) {  
            timeTaken = new Date().getTime() - tempDate.getTime();
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Unable to suspend VM - "+newvmName, 0L, 0, "Suspend VM failed!", vmid, stepId,false,migrationType); 
            throw new Exception("Unable to suspend VM");
        }
        stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Manipulating files ", 0L, -1, "Downloading and Uploading files", vmid, 0L,false,migrationType);
        try{ 
        tempDate = new Date();
        //download vmx file from source
        VirtualMachineFilesDownloader vmxSourceDownloader= new VirtualMachineFilesDownloader(vmOpSource,vmName, datacenterName, (String)repositoryDetails.get("REPOSITORY_VM_PATH"), "vmState",options);
        
           	// The vmx is fetched again after the suspend, so it now holds the checkpoint line that
           	// points at the state file.
           	vmxSourceDownloader.getVMFiles(new ArrayList<String>(Arrays.asList("vmx")));
           	//get the suspend state checkpoint line to fill in the changes
   			String vmstateLine = getCheckpointLine(repoPath+"\\vmfiles");
   			
   			String vmemFilename = null;
   			JSONObject tempOptions = null;
   			// The memory file name is taken from the checkpoint line, between the first quote and
   			// the last ".vmss": `checkpoint.vmState = "app-1a.vmss"` gives "app-1a".
   			if(vmstateLine!=null && vmstateLine.indexOf(".vmss")!=-1)
   			{
   				vmemFilename =  vmstateLine.substring(vmstateLine.indexOf("\"")+1,vmstateLine.lastIndexOf(".vmss"));
   				repositoryDetails.put("VMEM_FILENAME", vmemFilename.replaceAll("\\ ","%20"));
          tempOptions = new JSONObject().put("VMEM_FILENAME", vmemFilename.replaceAll("\\ ","%20"));
   			}
   			else
   			{
          LogWriter.virtual.severe("vmemFilename is null, Hence No state for this process");   				
   			}
   			//download all the files to repository
   			VirtualMachineFilesDownloader vmAllFilesDownloader= new VirtualMachineFilesDownloader(vmOpSource,vmName, datacenterName, (String)repositoryDetails.get("REPOSITORY_VM_PATH"), "vmState",tempOptions);
   			// All remaining source files are downloaded. tempOptions passes the memory file name
   			// when it is known and is null otherwise.
   			org.json.JSONObject getFilesResult = vmAllFilesDownloader.getVMFiles(new ArrayList<String>());
   			
   			try
   			{
   				// A reconnect failure is only logged. The download and upload that follow show
   				// whether the session still works.
   				vmOpDest.reconnect(false);
   			}
   			catch(Exception e)
   			{
   				LogWriter.virtual.info("Exception : "+LogWriter.getStackTrace(e));
   			}
   			//download the vmx file of the registered VM from destination server
   			VirtualMachineFilesDownloader vmxDestinationDownloader= new VirtualMachineFilesDownloader(vmOpDest,newvmName, datacenterNameDestination, (String)repositoryDetails.get("REPOSITORY_VM_PATH"), "vmState",options);
            // The destination's current vmx is downloaded into the same working folder before the
            // state line is added.
            vmxDestinationDownloader.getVMFiles(new ArrayList<String>(Arrays.asList("vmx")));
   			//generate dsurls
   			ArrayList<String> datastoreURLsSource =  vmOpSource.getDatastoreUrls(vmName);
   			ArrayList<String> datastoreURLsDestination = vmOpDest.getDatastoreUrls(newvmName);
            //rename .vmem to .vmemrenamed in vmfiles folder
   			if(renameVmemFile(repoPath+"\\vmfiles"))
   			{
   				LogWriter.virtual.severe(".vmem file successfully renamed to .vmemrenamed ");
   			}

   			//upload all the files including vmem file to destination server data store and move the vmem file 
   			//to the destination VM directory
   			
   			if(vmstateLine != null){
        // The checkpoint line is appended to the working vmx so the destination VM resumes from
        // the copied state.
        editConfiguration(repositoryDetails.get("REPOSITORY_VM_PATH").toString()+"\\vmfiles",true,
                originalDiskNames,newvmName,datastoreURLsSource, datastoreURLsDestination, vmstateLine,null);
      }

   			// True only after renameVmemFile has produced a .vmemrenamed file in the working
   			// folder.
   			boolean issVmemPresent = printAllFilesDownloaded(repoPath+"\\vmfiles");
   		
   			VirtualMachineFilesDownloader vmAllFilesUploader= new VirtualMachineFilesDownloader(vmOpDest,directoryNameDestination, datacenterNameDestination, (String)repositoryDetails.get("REPOSITORY_VM_PATH"), "vmState",options);
            // Every file in the working folder is uploaded into the destination VM's folder.
            vmAllFilesUploader.putVMFiles(datastoreName);
            
            vmOpDest.reconnect(false);
            
            // When the checkpoint line gave no name, the name reported by the download result is
            // used instead.
            if(vmemFilename == null)
   			{
   				if(getFilesResult.has("VMEM_FILENAME"))
   				{
   					vmemFilename = getFilesResult.getString("VMEM_FILENAME");
   				}
          LogWriter.virtual.severe("vmemFilename is null. Hence vmem file name is taken from vmAllFIlesDownloader  ");   				
   			}
   			
            if(issVmemPresent && (vmemFilename!=null))
            {boolean isVmemInsideDirectory = false;
            	if(getFilesResult.has("ISVMEMINSIDEVMDIRECTORY"))
            	{isVmemInsideDirectory = getFilesResult.getBoolean("ISVMEMINSIDEVMDIRECTORY");}
            	
            	// The memory file is moved into the destination VM's folder, using the source
            	// folder and datastore names to locate it.
            	vmOpDest.moveDatastoreFileTask(directoryNameDestination,vmemFilename+".vmem",isVmemInsideDirectory,vmFilesDownloader.directoryName,destinationHostId,datastoreNameSource,datastoreName);
            }
            timeTaken = new Date().getTime() - tempDate.getTime();        
          InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Manipulating files ", timeTaken, 1, "Downloading and Uploading files successful", vmid, stepId,false,migrationType);
        } 
        catch(Exception e) {                
            timeTaken = new Date().getTime() - tempDate.getTime();
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Manipulating files failed ", timeTaken, 0, e.getMessage(), vmid, stepId,false,migrationType);
            throw new Exception("Manipulating files failed");                
        }

        Long snapShotRemovalTime = 0L;

        try
        {
        	tempDate = new Date();
        	stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removing snapshot of "+vmName, 0L, -1, "Attemting to remove snapshot of "+vmName, vmid, 0L,false,migrationType);                
         
         // The snapshot held during the full copy is removed. Failure is recorded with status 2
         // and does not stop the migration.
         vmOpSource.deleteSnapShot();
            
         timeTaken = new Date().getTime() - tempDate.getTime();
   			InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removed snapshot of "+vmName, timeTaken, 1, "Snapshot was successfully removed",  vmid, stepId,false,migrationType);          
   		} catch(Exception e) {
   			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
   			InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Remove snapshot of "+vmName, timeTaken, 2, vmName+": Snapshot needs to be manually removed", vmid, stepId,false,migrationType);
   		}        
        
 		if(isDiskWriteFailed){
 			throw new Exception("Writing Disks failed");
 		}
 		
 		try
    	{
     // This call prepares the source for the incremental pass. Failure ends the migration with 0.
     vmOpSource.getVMConfigInfo(uuid,operationIdentifier,vmid,0,migrationType);
    	}
    	catch(Exception e)
    	{
    		LogWriter.virtual.severe("Snapshot creation rejection for Incremental disk writing.");
    		throw new Exception("Snapshot creation rejected");
    	}
 		
 		try{
            tempDate = new Date();
        	stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing buffered data to "+newvmName, 0L, -1,"Disks Reading and Writing started.", vmid, 0L,false,migrationType);
            // The changes since the captured change ids are copied. Failure is recorded in the
            // step and the flag is set.
            vmOpSource.copyIncrementalDisksData(sourceServerDetails, destinationServerDetails, uuid, newvmDiskDetails, operationIdentifier, newvmName,vmid,changeDetails,options);
            timeTaken = new Date().getTime() - tempDate.getTime();
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing buffered data to "+newvmName, timeTaken, 1, "Disks Reading and Writing completed.", vmid, stepId,false,migrationType);      
        } catch(Exception e) {
        	timeTaken = new Date().getTime() - tempDate.getTime();
         InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Writing buffered data to "+newvmName+" failed.", timeTaken, 0, e.getMessage(), vmid, stepId,false,migrationType);      
         isDiskWriteFailed = true;
        }
    	
    	try
    	{
        tempDate = new Date();
        stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removing snapshot of "+vmName, 0L, -1, "Attemting to remove snapshot of "+vmName, vmid, 0L,false,migrationType);                
        
        vmOpSource.deleteSnapShot();
           
        snapShotRemovalTime = new Date().getTime() - tempDate.getTime();
  			InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Removed snapshot of "+vmName, snapShotRemovalTime, 1, "Snapshot was successfully removed",  vmid, stepId,false,migrationType);          
  		} 
    	catch(Exception e)
    	{
  			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e)); 
  			InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Remove snapshot of "+vmName, snapShotRemovalTime, 2, vmName+": Snapshot needs to be manually removed", vmid, stepId,false,migrationType);
  		}    	
    	
  	
        	try{
            tempDate = new Date();        
            stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Powering on vm "+newvmName, 0L, -1, "Attempting to power on vm "+vmName, vmid, 0L,false,migrationType);        
            // The destination VM is powered on whatever the job's POWER_ON_STATUS says. Failure is
            // written with status 2 and still returns 1.
            vmOpDest.powerOnVM(false);                    
            timeTaken = new Date().getTime() - tempDate.getTime();
            stepId = InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Powering on vm "+newvmName, timeTaken, 1, "Power on VM - "+vmName+" success", vmid, stepId,false,migrationType);
        } catch(Exception e) {                        
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            timeTaken = new Date().getTime() - tempDate.getTime();
            InstantRecoveryUtil.addMigrationSteps(operationIdentifier, "Unable to power on VM - "+newvmName, timeTaken, 2, "Power on VM failed!", vmid, stepId,false,migrationType);            
        }

        //update live migrate status
        try
        {
         Criteria crit1 = new Criteria(Column.getColumn("rmplivemigratevmslist", "VM_ID"), vmid, 0); 
             Criteria crit2 = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), operationIdentifier, 0); 
             
             DataObject dataObject = CommonUtil.getPersistence().get("rmplivemigratevmslist", crit1.and(crit2));
             // The VM's rmplivemigratevmslist row is marked 1, as liveMigrateNow does on its copy
             // path.
             if (dataObject.size("rmplivemigratevmslist") != -1)
         {
             LogWriter.virtual.info("Inside VMRestoreServer updating live migrate status for vmid size ! = -1"+vmid+","+vmName+"");
             
                 Row row = dataObject.getFirstRow("rmplivemigratevmslist");
                 row.set("LIVE_MIGRATE_STATUS", 1);               
                 dataObject.updateRow(row);
                 
                 CommonUtil.getPersistence().update(dataObject);
   
          }
        }
        catch(Exception e)
        {
         LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));          
        }

        

        return 1;      
    }catch (MigrationCompatibilityException e){      
        // Only the compatibility exception leaves the method. All other failures are logged and
        // answered with 0.
        throw e;
    }catch (Exception e){
    LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        return 0;
    } 
}


    /**
     * Returns the RESTORE_ID of a migration record, or 0 when the record is missing or the lookup
     * fails.
     */
    public static Long getRestoreIdentifier(Long migrationId)
    {
        Long returnresult=0l;
        try
        {
            Criteria migrationIdCri = new Criteria(Column.getColumn("RMPVMMigrationDetails", "MIGRATION_IDENTIFIER"), migrationId, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMMigrationDetails", migrationIdCri);
            if (dataObject.size("RMPVMMigrationDetails") != -1)
            {
                Row MigrationRow = dataObject.getFirstRow("RMPVMMigrationDetails");
                returnresult = Long.parseLong(MigrationRow.get("RESTORE_ID").toString());
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return returnresult;
    }

}
