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

// Entry points that create restore, revert, instant recovery and live migration jobs
// and that connect to a server.
public class VMRestoreServer {

	static String driveMapStatic = "";

	public static synchronized JSONObject createInstantRecovery(String restoreLabel, Long vmid, String publishedvmname,
			Boolean isSameHost, Long destinationHostId, String restorePoint, Long backupvmidentifier, String initiator,
			JSONObject options) throws JSONException {
		// The logged third value is the fixed type 6, not publishedvmname, and the argument list
		// has extra empty commas.
		LogWriter.virtual.info(new StringBuilder().append("API called: VMRestoreServer.createInstantRecovery(")
				.append(restoreLabel).append(',').append(vmid).append(",").append(6).append(",").append(isSameHost)
				.append(",").append(destinationHostId).append(",").append(",").append(restorePoint).append(",")
				.append(",").append(backupvmidentifier).append(",").append(initiator).append(",").append(options)
				.append(")").toString());
		JSONObject retObject = new JSONObject();
		Date date = new Date();
		Timestamp resTime = new java.sql.Timestamp(date.getTime());

		try {
			// Holding the InstantRecoveryTask class lock makes the "already running" check and the
			// insert of the new Started row one step for every caller that takes this lock, so two
			// requests for the same VM cannot both pass the check.
			synchronized (InstantRecoveryTask.class) {
				// Refuse a second instant recovery of the same VM while one is started or mounted
				Criteria criteria1 = new Criteria(Column.getColumn("rmpinstantrecoveryvmlist", "VM_ID"), vmid, 0);
				Criteria criteria2 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), "Started", 0);
				Criteria criteria3 = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_STATUS"), "Mounted", 0);
				SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVMRestore"));
				squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"));
				Join join1 = new Join("RMPVMRestore", "rmpinstantrecoveryvmlist",
						new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"),
						Column.getColumn("rmpinstantrecoveryvmlist", "RESTORE_IDENTIFIER"), 0), 2);
				squery.addJoin(join1);
				// Matches a VM_ID whose restore row is Started or Mounted; finished or failed
				// recoveries of the same VM do not block a new one.
				squery.setCriteria(criteria1.and(criteria2.or(criteria3)));
				DataObject dataObject1 = CommonUtil.getPersistenceLite().get(squery);
				if (!dataObject1.isEmpty()) {
					LogWriter.virtual.severe("Instant Recovery is already in progress for this vm");
					retObject.put("errorcode", ErrorCode.INSTANT_RECOVERY_ALREADY_RUNNING.getId());
					retObject.put("errorMsg", ErrorCode.INSTANT_RECOVERY_ALREADY_RUNNING.getMsg());
					return retObject;
				}

				RestoreOptions restoreProperties = new RestoreOptions();
				DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
				Row row = new Row("RMPVMRestore");
				row.set("RESTORE_LABEL", restoreLabel);
				row.set("RESTORE_TIME", resTime);
				row.set("RESTORE_DURATION", Long.valueOf(0L));
				// Type 6 is the restore type this method uses for instant recovery; the same value
				// is written in the log line above.
				row.set("RESTORE_TYPE_INT", Integer.valueOf(6));
				row.set("RESTORE_TYPE", Boolean.valueOf(false));
				row.set("IS_SAME_HOST", isSameHost);
				row.set("RESTORE_HOST_ID", destinationHostId);
				row.set("RESTORE_STATUS", "Started");
				row.set("RESTORE_MESSAGE", "Instant recovery has been started.");
				row.set("POWER_ON_STATUS", Boolean.valueOf(options.getBoolean("POWERSTATUS")));
				row.set("INITIATOR", initiator);

				// The datastore arrives URL-encoded and is decoded as UTF-8 before it is stored; a
				// missing DATASTORE, POWERSTATUS, nfsemulator or RESOURCE_POOL_OBJECT key throws
				// and ends in the EXCEPTION result.
				restoreProperties.setDatastore(URLDecoder.decode(options.getString("DATASTORE"), "UTF-8"));
				restoreProperties.setVmName(publishedvmname);
				restoreProperties.setNfsIdentifier(options.getLong("nfsemulator"));
				restoreProperties.setResourcePool(options.getJSONObject("RESOURCE_POOL_OBJECT"));
				row.set("OPTIONS", restoreProperties.toString());
				dataObject.addRow(row);
				CommonUtil.getPersistence(new boolean[0]).add(dataObject);

				// The identifier is read back from the row after add(), so it depends on the
				// persistence layer filling RESTORE_IDENTIFIER on insert; before add() this would
				// not hold the new key.
				Long restoreIdentifier = (Long) row.get("RESTORE_IDENTIFIER");
				InstantRecoveryTask recoveryTaskObject = new InstantRecoveryTask(restoreIdentifier, destinationHostId,
						vmid, restoreProperties.getOptions());
				recoveryTaskObject.startInstantRecovery(backupvmidentifier, restorePoint);
			}
			retObject.put("errorcode", ErrorCode.ALL_OK.getId());
			retObject.put("errorMsg", ErrorCode.ALL_OK.getMsg());
			return retObject;
		} catch (Exception e) {
			e.printStackTrace();
			retObject.put("errorcode", ErrorCode.EXCEPTION.getId());
			retObject.put("errorMsg", ErrorCode.EXCEPTION.getMsg());
			return retObject;
		}
	}

	/**
	 * Returns the DATASTORE value from the OPTIONS JSON of the given restore row, or null if
	 * reading or parsing fails.
	 */
	public static String getDataStoreName(Long restoreId){

		String dataStoreName = null;

		try {

			JSONObject obj = new JSONObject();

			Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER"), restoreId, 0);

			DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMRestore", criteria);

			// size() returns -1 when the table is absent from the result, so an empty result still
			// reaches getFirstRow and its failure ends in the catch, giving null.
			if (dataObject.size("RMPVMRestore") != -1) {

				final Row row = dataObject.getFirstRow("RMPVMRestore");

				obj = new JSONObject(row.get("OPTIONS").toString());
				dataStoreName = obj.getString("DATASTORE");

			}

		}catch(Exception e) {
			e.printStackTrace();
		}

		return dataStoreName;
	}

	/**
	 * Stores one RMPVMRestore row plus one RMPVMsRestoredList row per selected VM, then runs the
	 * task with RestoreTask.runTask and reports RESTORE_FAILED or isSuccess. An exception is only
	 * logged and returns an empty JSON object.
	 */
	public static JSONObject createRestore(String resLabel, Integer resType, Boolean isSameHost, Long resHostId,
			JSONArray selVMList, Boolean powerstatus, String vhdPathLocation, JSONObject resourcePoolObj,
			JSONArray selectedDiskIds, String initiator) {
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
			r.set("VIRTUAL_ENVIRONMENT", 1);
			r.set("RESTORE_TYPE_INT", resType);
			r.set("RESTORE_TYPE", Boolean.valueOf(false));
			r.set("IS_SAME_HOST", isSameHost);
			r.set("RESTORE_HOST_ID", resHostId);
			r.set("RESTORE_STATUS", "Started");

			restoreOptions.setDatastore(vhdPathLocation);
			restoreOptions.setResourcePool(resourcePoolObj);

			// OPTIONS is written again below, after the selected disks are set, so the later value
			// is the one stored.
			r.set("OPTIONS", restoreOptions.getOptions());

			// Selected disks are recorded only when some are given; an empty array leaves them out
			// of the options.
			if (selectedDiskIds.length() != 0) {
				restoreOptions.setSelectedDisks(selectedDiskIds);
			}
			r.set("OPTIONS", restoreOptions.getOptions());
			r.set("RESTORE_MESSAGE", "The restoration has been started.");
			r.set("POWER_ON_STATUS", powerstatus);
			r.set("INITIATOR", initiator);

			dataObject.addRow(r);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);

			// Column index 1 is read as the generated restore identifier; the child rows below
			// need it, so this must stay after the parent row is added.
			Long resId = (Long) r.get(1);
			for (int i = 0; i < selVMList.length(); i++) {

				final Row row = new Row("RMPVMsRestoredList");
				row.set("RESTORE_IDENTIFIER", resId);
				// Each entry must have backupVmId, nameOfVm and resPointofVM; the VM name is
				// URL-decoded.
				row.set("BACKUP_VM_IDENTIFIER",
						Long.parseLong(selVMList.getJSONObject(i).get("backupVmId").toString()));
				row.set("NEW_VM_NAME",
						URLDecoder.decode(selVMList.getJSONObject(i).get("nameOfVm").toString(), "UTF-8"));
				row.set("RESTORED_POINT", selVMList.getJSONObject(i).get("resPointofVM").toString());
				dataObjectin.addRow(row);

			}
			CommonUtil.getPersistence(new boolean[0]).add(dataObjectin);
			RestoreTask.runTask(resId);

			// Checked after runTask returns, so the reported result reflects the state stored once
			// the task is done.
			if (VirtualRestoreServerUtil.isRestoreFailed(resId)) {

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

	/**
	 * Starts a revert from the selected VMs through RestoreTask.revertTrigger. The status object
	 * is filled but never returned, and errors are only logged.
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
			row.set("RESTORE_TYPE_INT", resType);
			row.set("RESTORE_TYPE", Boolean.valueOf(false));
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
			// As in createRestore, index 1 is taken as the generated restore identifier and is
			// only usable after add().
			final Long restoreIdentifier = (Long) row.get(1);

			RestoreTask.revertTrigger(restoreIdentifier, vmArray, powerStatus);
			status.put("isSuccess", true);
		} catch (final Exception e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}

	}

	/**
	 * Live migration is always stored with IS_SAME_HOST false. The stateSync flag goes into the
	 * options, and each VM gets a row with LIVE_MIGRATE_STATUS 0.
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

			// Index 1 is read as the generated identifier; the rmplivemigratevmslist rows
			// reference it, so the parent row must be stored first.
			final Long resId = (Long) row.get(1);

			for (int i = 0; i < selVMList.length(); i++) {

				final Row row1 = new Row("rmplivemigratevmslist");
				row1.set("RESTORE_IDENTIFIER", resId);
				row1.set("VM_ID", selVMList.getJSONObject(i).get("vmid"));
				row1.set("NEW_VM_NAME", URLDecoder.decode(selVMList.getJSONObject(i).get("nameOfVm").toString(), "UTF-8"));
				row1.set("LIVE_MIGRATE_STATUS", 0);
				dataObjectin.addRow(row1);

			}

			CommonUtil.getPersistence(new boolean[0]).add(dataObjectin);

			RestoreTask.runTask(resId);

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

	/**
	 * Records a "Connecting" migration step, then updates that same step with status 0 on failure
	 * or 1 on success, and returns a logged-in VMOperations. Login, locale and runtime faults are
	 * rethrown without updating the step.
	 */
	public static VMOperations connectToServer(String serverName, String userName, String password, int port, Long resId,
			Long vmid, boolean isDeleted, boolean isDisabled, boolean isLicensed, int migrationType) throws Exception {

		LogWriter.virtual.info("API called: VMRestoreServer.connectToServer(" + "  " + vmid + "," + isDeleted + "," + isDisabled + "," + isLicensed + ")");

		VMOperations vmOp = null;
		Long connectionTime = 0L;
		Long stepId = null;
		Date tempDate = new Date();

		// This first call passes a step id of 0 and returns the new step id; the later calls pass
		// stepId so they update this step instead of adding new ones.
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
			// Disabled, deleted and unlicensed servers are rejected before any connection is
			// tried, in that order, and the step records the failure message.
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
			InstantRecoveryUtil.addMigrationSteps(resId, "Connecting to server " + serverName, 0L,
					0, e.getMessage(), vmid, stepId, false, migrationType);
			throw e;
		}

		try {
			vmOp = new VMOperations(hostURL, userName, password);

		} catch (final SOAPFaultException e) {
			LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
			LogWriter.virtual.severe("Unable to contact server SOAPFaultException " + serverName);
			InstantRecoveryUtil.addMigrationSteps(resId, "Server could not be contacted - " + serverName, connectionTime, 0, e.getMessage(), vmid, stepId, false, migrationType);
			// A SOAP fault at login is reported as a possible lock-down mode; the original message
			// is kept only in the step record and the log.
			throw new Exception("Could not connect to server. Lock-Down mode may be enabled on the server.");

		} catch (final InvalidLoginFaultMsg invalidLoginFaultMsg) {
			invalidLoginFaultMsg.printStackTrace();
			LogWriter.virtual.info("Server could not be contacted");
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
			throw new Exception("Server could not be contacted");

		}

		// Elapsed milliseconds since tempDate, which was taken before the step was added, so the
		// time also covers URL building, the status checks and the login.
		connectionTime = new Date().getTime() - tempDate.getTime();
		InstantRecoveryUtil.addMigrationSteps(resId, "Connected to server " + serverName, connectionTime,
				1, "Connection to server has been established", vmid, stepId, false, migrationType);

		return vmOp;
	}

}
