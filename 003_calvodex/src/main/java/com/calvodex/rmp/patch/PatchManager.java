/*
 * Runs one-time data upgrades after the product moves up from an older build, recording each step
 * in the RMPDataMigrationInfo table so that an interrupted run resumes where it stopped.
 * getDataMigrationStatus calls hasDataMigration, which loads and caches the master row for the
 * running build and copies its previous and current versions into oldVersion and currVersion. If
 * that row is still at Start, a background thread runs startMigration. startMigration waits for
 * Elasticsearch, tests oldVersion against a series of build thresholds, and passes each matching
 * list of operation ids to performDataMigration, which skips finished ids, records a Start row,
 * dispatches the work and marks it Finish. On success it removes the product.conf flag, sets the
 * master row to Finish and updates usage tracking.
 */
package com.calvodex.rmp.patch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.Starter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.metracker.MeTrackFormName;
import com.calvodex.rmp.util.GeneralUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchManager {
	/**
	 * Set true by getDataMigrationStatus when the worker thread starts and false by startMigration
	 * only after every block ran; it is read and written under the PatchManager class lock.
	 */
	private static Boolean dataMigrationInProgress = false;
	private static final Logger logger = Logger.getLogger(PatchManager.class.getName());
	/**
	 * Cached result of getDataMigrationInfo: the master row set for the running build. It is
	 * loaded once and later changed in place by startMigration.
	 */
	private static DataObject dataMigrationDobj = null;
	
	/**
	 * These hold the build being upgraded from and to, copied from the master row by
	 * hasDataMigration. startMigration, the per-operation criteria, inserted rows and the tracker
	 * all read them, so hasDataMigration must run before any of those.
	 */
	protected static Long oldVersion;
	protected static Long currVersion;
	/**
	 * Runs on the worker thread started by getDataMigrationStatus and returns nothing; success or
	 * failure shows only in the master row, the per-operation rows and the logs.
	 */
	private static void startMigration() {
		try {
			logger.log(Level.INFO, "Starting data migration");

			// Taken before any work so the same row object can be set to Finish at the end.
			// dataMigrationDobj was loaded by hasDataMigration before the thread started.
			Row row = dataMigrationDobj.getFirstRow("RMPDataMigrationInfo");
			logger.log(Level.INFO, "waiting for elastic search to start");
			ESUtil.waitForElasticsearchToGetStarted();
			logger.log(Level.INFO, "Started migrating data");
			// One JSONObject is reused for every block; each put of OPERATIONS replaces the
			// previous list.
			JSONObject migrationInfo = new JSONObject();

			// Each block is a separate threshold test, not an else-if chain, so a build runs every
			// block whose bound it is below, in written order. For example, oldVersion 5100 skips
			// the first two blocks, then runs the 5100–5209 table update and every later block
			// except the 5320–5323 one.
			if(oldVersion<5041) {
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.RemoveDuplicates.id);

				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);

			}
			if (oldVersion < 5100) {
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.UpdateDCs.id);
				operations.put(1, MigrationConstants.UpdateAgentDetails.id);
				
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
	
			}
			// Called directly rather than through performDataMigration, so no per-operation status
			// row is checked or written for it here.
			if (oldVersion >= 5100 && oldVersion < 5210) {
				DataMigration.updateDCsTable();
			}
			if(oldVersion<5110)
			{
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.createGPLinkAttributesTable.id);
				operations.put(1, MigrationConstants.UpdateGPLinkChanges.id);
				operations.put(2, MigrationConstants.DeleteGPOSynResult.id);
				operations.put(3, MigrationConstants.UpdateSyncObjects.id);
				
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
				// Called only when the block above ran, after all four of its operations
				// completed.
				Starter.updateStores();
			}
			if(oldVersion<5111)
			{
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.updateCorrectSyncStatus.id);
				operations.put(1, MigrationConstants.addADSyncObjAttributes.id);
				operations.put(2, MigrationConstants.removeDcChangeDuplicates.id);
				
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);

			}
			if(oldVersion<5300)
			{
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.deleteDNSCookieAndRefreshOU.id);
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
			}
			// These two calls run for builds below 5340 ahead of the 5311–5320 blocks and bypass
			// the per-operation status check, so a rerun of startMigration calls them again.
			if(oldVersion<5340)
			{
				DataMigration.updateHVAgentDetails();
				DataMigration.modifyAgentGuid();

			}
			if(oldVersion<5311)
			{
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.addSyncObjects.id);
				
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
			}
			if (oldVersion < 5313) {
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.addDefaultMailNotification.id);
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
			}
			if (oldVersion < 5320) {
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.setLicenseTypeForDCs.id);
				operations.put(1, MigrationConstants.updateServersAndRepoDetails.id);
				operations.put(2, MigrationConstants.addnewSyncObjects.id);
				operations.put(3, MigrationConstants.refreshOUs.id);
				operations.put(4, MigrationConstants.defaultEnvironment.id);
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
			}
			if (oldVersion >= 5320 && oldVersion < 5324) {
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.updateRepositoryId.id);
				
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
			}
			 // UpdateAgentDetails is listed again here. For a build below 5100 it already ran in
			 // the first agent block under the same version pair, so checkIfToDoOperation finds it
			 // Finish and skips it.
			 if(oldVersion<5340)
			{
				JSONArray operations = new JSONArray();
			
				operations.put(0, MigrationConstants.UpdateAgentDetails.id);
				operations.put(1, MigrationConstants.updateIsoFlag.id);
				operations.put(2, MigrationConstants.performFailedMigrations.id);
				operations.put(3, MigrationConstants.updateUnconfiguredServers.id);
				operations.put(4, MigrationConstants.updateGPOErrors.id);
				
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
	
			}
			if(oldVersion<5350)
			{
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.updateForestDnsZones.id);
				
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
	
			}
			// removeDcChangeDuplicates also appears in the 5111 and 5410 blocks. A build below
			// 5111 already has it Finish and skips it here, so in practice only builds 5111–5400
			// run it in this block.
			if(oldVersion<5401)
			{
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.removeDcChangeDuplicates.id);
				
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
			}
			if(oldVersion<5410)
			{
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.addobjectNameColumn.id);
				operations.put(1, MigrationConstants.fillFullBackupInfoTable.id);
				operations.put(2, MigrationConstants.removeDcChangeDuplicates.id);
				operations.put(3, MigrationConstants.fillObjectName.id);
				operations.put(4, MigrationConstants.deleteSyncCookie.id);
				operations.put(5, MigrationConstants.RemoveLinkIdRelation.id);
				operations.put(6, MigrationConstants.initiateFullBackups.id);
				operations.put(7, MigrationConstants.refreshMailboxes.id);

				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
				// Set only after the whole 5410 block returned; hasDataMigration left it false
				// while the master row was at Start.
				DataMigration.objectNameInitialized = true;
			}
			if (oldVersion < 5420) 
			{
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.setExcludedFolderIDsForExistingBackupSchedules.id);
				operations.put(1, MigrationConstants.updateExistingMailNotificationData.id);
				operations.put(2, MigrationConstants.elasticsearchSchemaChangesForExistingIndices.id);
				operations.put(3, MigrationConstants.setMailboxRefreshStatusFlag.id);
				operations.put(4, MigrationConstants.updateGuidsForExistingMailboxes.id);
				operations.put(5, MigrationConstants.updateOffice365RepositoryDetails.id);
				operations.put(6, MigrationConstants.discoveryExchangeOrganization.id);
				operations.put(7, MigrationConstants.updateExistingDatabaseBackupsStatus.id);
				operations.put(8, MigrationConstants.updateCustomAttributes.id);
				operations.put(9, MigrationConstants.updateBackupAttributes.id);

				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
			}
			if (oldVersion < 5421) 
			{
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.RemoveLinkIdRelation.id);
			    migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
			}
			if(oldVersion < 5430) 
			{
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.updateBackupSettings.id);
				// The list depends on the starting build. 5420–5429 gets updateBackupSettings plus
				// five more ids; 5410–5419 gets updateBackupSettings, routing allocation, the
				// preference column and updateGPOName; anything below 5410 gets only the first
				// three.
				if(oldVersion >= 5420) 
				{
					operations.put(1, MigrationConstants.updateDefaultESNodeDetails.id);
					operations.put(2, MigrationConstants.updateRoutingAllocation.id);
					operations.put(3, MigrationConstants.addPreferenceDataColumn.id);
					operations.put(4, MigrationConstants.updateFolderCountToNull.id);
					operations.put(5, MigrationConstants.updateGPOName.id);

				}
				else 
				{
					operations.put(1, MigrationConstants.updateRoutingAllocation.id);
					operations.put(2, MigrationConstants.addPreferenceDataColumn.id);
					if(oldVersion >= 5410) 
					{
						operations.put(3, MigrationConstants.updateGPOName.id);
					}
				}
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
			}
			if (oldVersion < 5431) {
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.UniversalGroupDetails.id);
				migrationInfo.put("OPERATIONS", operations);
				performDataMigration(migrationInfo);
			}
			// Completion order: the product.conf flag is cleared, the master row set to Finish
			// and saved, and then the in-progress flag dropped under the class lock, so the next
			// startup sees no pending migration.
			updateProductConf();
			// Emptied only after every block above succeeded.
			Starter.allObjectsInfo.clear();
			synchronized (PatchManager.class) {
				row.set("OPERATION_STATUS", MigrationConstants.Finish.id);
				dataMigrationDobj.updateRow(row);
				CommonUtil.getPersistence().update(dataMigrationDobj);
				dataMigrationInProgress = false;
			}
			// dataMigrationInProgress was just set false, so the tracker records Finished.
			updateMeTracker(getBaseBuildNumber(),dataMigrationInProgress);
			logger.log(Level.INFO, "completed migrating data");
		} catch (Exception e) {
			// Any failure, including the RuntimeException from performDataMigration, ends the run
			// here. Later blocks are skipped, the master row stays at Start and
			// dataMigrationInProgress stays true, so the next startup's hasDataMigration finds
			// Start again and resumes, skipping ids already Finish.
			logger.log(Level.INFO, "exception while migrating data");
			e.printStackTrace();
		}
	}
	/**
	 * Holds the class lock for the whole check so concurrent callers see one consistent flag. It
	 * returns true while a run is underway or has just been launched.
	 */
	public static synchronized boolean getDataMigrationStatus() {
		try {
			
			// When integrated with ADMP, no migration is started from here and object names are
			// treated as initialized.
			if(GeneralUtil.isRMPIntegratedToADMP()) {
				dataMigrationInProgress = false;
				DataMigration.objectNameInitialized = true;
			}
			else if (!dataMigrationInProgress && hasDataMigration()) {
				// The worker starts before the flag is set, but this method still holds the lock,
				// and startMigration's final synchronized block cannot clear the flag until the
				// lock is released.
				Thread thread = new Thread() {
					public void run() {
						startMigration();
					}
				};
				thread.start();
				// Set while holding the class lock, so only one caller can start a thread.
				dataMigrationInProgress = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataMigrationInProgress;
	}

	/**
	 * Besides answering, this call has side effects that startMigration relies on: it fills the
	 * cache, oldVersion and currVersion, sends a tracker update and sets
	 * DataMigration.objectNameInitialized.
	 */
	public static boolean hasDataMigration() {

		try {
			DataObject dobj = getDataMigrationInfo();
			if (!dobj.isEmpty()) {
				Row row = dobj.getFirstRow("RMPDataMigrationInfo");
				oldVersion = (Long) row.get("PREVIOUS_VERSION");
				currVersion = (Long) row.get("CURRENT_VERSION");
				// Only a status equal to Start.id means work is pending; Finish or any other value
				// means nothing to do.
				boolean status = ((int) row.get("OPERATION_STATUS")==MigrationConstants.Start.id);
				updateMeTracker(getBaseBuildNumber(),status);
				// Stays false while a migration is pending, and is set true on an empty result or
				// an exception.
				DataMigration.objectNameInitialized = !status;
				return status;
			}
			else {
				DataMigration.objectNameInitialized = true;
			}
			
		} catch (Exception e) {
			DataMigration.objectNameInitialized = true;
			e.printStackTrace();
			
		}
		return false;

	}

	/**
	 * Returns the oldest build this installation was upgraded from, stored in SYSTEMPARAMS under
	 * BASE_BUILD_NUMBER once it has been computed.
	 */
	private static Long getBaseBuildNumber() {
		Long baseBuildNumber = 0L;
		DataSet data = null;
		Connection connection = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "BASE_BUILD_NUMBER", 0,
					false);
			DataObject dobj = CommonUtil.getPersistence().get("SYSTEMPARAMS", criteria);
			if (dobj.isEmpty()) {
				Row row = new Row("SYSTEMPARAMS");
				row.set("PARAM_NAME", "BASE_BUILD_NUMBER");
				// First call only: the minimum PREVIOUS_VERSION over master rows is computed and
				// saved. For example, rows 5300→5410 and 5410→5431 give 5300, and later calls read
				// that saved value.
				SelectQuery query = new SelectQueryImpl(Table.getTable("RMPDataMigrationInfo"));
				Column col2 = Column.getColumn("RMPDataMigrationInfo", "PREVIOUS_VERSION").minimum();
				col2.setColumnAlias("PREVIOUS_VERSION");

				query.addSelectColumn(col2);

				Criteria crit = new Criteria(Column.getColumn("RMPDataMigrationInfo", "OPERATION_TYPE"),
						MigrationConstants.DataMigration.value, 0);
				query.setCriteria(crit);

				data = null;
				
				RelationalAPI relApi = RelationalAPI.getInstance();
				connection = relApi.getConnection();
				data = relApi.executeQuery(query, connection);
				// The aggregate query yields a single row, so one next() positions on it.
				data.next();
				baseBuildNumber = data.getLong(1);
				row.set("PARAM_VALUE", baseBuildNumber.toString());
				dobj.addRow(row);
				CommonUtil.getPersistence().add(dobj);
			} else {
				Row row = dobj.getFirstRow("SYSTEMPARAMS");
				// Stored as text in PARAM_VALUE, so it is parsed back to a Long.
				baseBuildNumber = Long.parseLong((String) row.get("PARAM_VALUE"));
			}
		} catch (Exception e) {
			// On failure, the method returns 0 or whatever value was already read.
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(data, connection);
		}
		return baseBuildNumber;
	}
	/**
	 * Reports base, previous and current builds plus Started or Finished. It needs oldVersion and
	 * currVersion already set, and any error is printed and ignored.
	 */
	private static void updateMeTracker(Long baseBuildNumber,boolean inProgress) {
		try {
			Properties meTrackerData = new Properties();
			meTrackerData.put("Base_Build_Version", baseBuildNumber.toString());
			meTrackerData.put("Previous_Build_Version", oldVersion.toString());
			meTrackerData.put("Current_Build_Version", currVersion.toString());
			meTrackerData.put("Migration_Status", inProgress?"Started":"Finished");
			
			METrack.updateRecord(meTrackerData, MeTrackFormName.input_configurations, null);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs each id in list order. An id whose row is Finish is skipped, so ids repeated across
	 * blocks run once per version pair.
	 */
	private static void performDataMigration(JSONObject migrationInfo) {

		try {
			JSONArray operations = migrationInfo.getJSONArray("OPERATIONS");

			for (int i = 0; i < operations.length(); i++) {
				Long operationMaskValue = operations.getLong(i);
				int operationId = MigrationConstants.getIntValue(operationMaskValue);
				
				// -1 means no row exists for this id and version pair, Start means an earlier run
				// stopped mid-operation, and Finish means it is done.
				int toDo = checkIfToDoOperation(operationMaskValue);

				if (toDo != MigrationConstants.Finish.id) {
					// After an interruption a Start row already exists, so only a new id gets a
					// row inserted; the operation itself is rerun in either case.
					if (toDo != MigrationConstants.Start.id) {
						insertStartOperation(operationMaskValue);
					}
					
					// operation ids as resolved by MigrationConstants.getIntValue
					switch (operationId) {
					case 1: {
						DataMigration.findDuplicate();
						break;
					}
					case 2: {
						
						DataMigration.updateDCs();
						break;
					}
					
					case 3: {
						DataMigration.updateAgentDetails();
						break;
					}

					case 4: {

						GpoLinkChanges.createGPLinkAttributesTable();
						break;
					}
					case 5: {

						GpoLinkChanges.updateGPLinks();
						break;
					}
					case 6: {

						GpoLinkChanges.deleteGPOSyncResult();
						break;
					}
					case 7: {

						GpoLinkChanges.updateAdsAdSyncObjects();
						break;
					}
					case 8: {
						DataMigration.checkAndUpdateSyncStatus();
						break;
					}
					case 9: {
						DataMigration.addADSyncObjAttributes();
						break;
					}
					case 10: {
						DataMigration.findDuplicate();
						break;
					}
					case 11: {
						DataMigration.deleteDNSCookieAndRefreshOU();
						break;
					}
					case 12: {
						DataMigration.updateSyncObjects();
						break;
					}
					case 13: {
						DataMigration.updateMailNotificationSettings();
						break;
					}
					case 14: {
						DataMigration.setLicenseTypeForDCs();
						break;
					}
					case 15: {
						DataMigration.updateServersAndRepoDetails();
						break;
					}
					case 16: {
						DataMigration.addSyncObjects();
						break;
					}
					case 17: {
						DataMigration.refreshOUForDomains();
						break;
					}
					case 18: {
						DataMigration.checkDefaultEnvironment();
						break;
					}
					case 19:{
						DataMigration.repositoryIdUpdate();
						break;
					}
					case 20: {
						DataMigration.updateIsoFlag();
						break;
					}
					case 21: {
						DataMigration.performFailedMigrations();
						break;
					}
					case 22: {
						DataMigration.backupScheduleDetailsUpdate();
						break;
					}
					case 23: {
						DataMigration.updateGPOErrors();
						break;
					}
					case 24: {
						DataMigration.updateForestDns();
						break;
					}
										
			
					case 26: {
						
						DataMigration.updateRMPFullBackupInfoTable();
						break;
							
					}
					
					case 27: {
						DataMigration.deleteSyncCookie();
						break;
					}
					
					case 28: {
						DataMigration.addObjectNameColumn();
						break;
					}
					case 29: {
						DataMigration.updateRMPObjCurrentInfo();
						DataMigration.updateRMPObjCurrentInfoGPO();
						DataMigration.performMigrationFromDBtoES();
						
						break;
					}
					case 30: {
						DataMigration.initiateFullBackups();
						break;
					}
					case 31: {
						
						DataMigration.refreshMailboxes();
						break;
					}
					case 32: {
						DataMigration.setExcludedFolderIDsForExistingBackupSchedules();
						break;
					}
					case 33: {
						DataMigration.updateExistingMailNotificationData();
						break;
					}
					case 34: {
						DataMigration.elasticsearchSchemaChangesForExistingIndices();
						break;
					}
					case 35: {
						DataMigration.setMailboxRefreshStatusFlag();
						break;
					}
					case 36: {
						DataMigration.updateGuidsForExistingMailboxes();
						break;
					}
					case 37: {
						DataMigration.updateOffice365RepositoryDetails();
						break;
					}
					case 38: {
						DataMigration.discoverExchangeOrganization();
						break;
					}
					case 39: {
						DataMigration.updateExistingDatabaseBackupsStatus();
						break;
					}
					case 40: {
						DataMigration.updateCustomAttributes();
						break;
					}
					case 41: {
						DataMigration.updateBackupAttributes();
						break;
					}
					case 42: {
						DataMigration.removeForiegnKeys();
						break;
					}
					case 43: {
						DataMigration.updateDefaultESNodeDetails();
						break;
					}
					case 44: {
						DataMigration.updateRoutingAllocation();
						break;
					}
					case 45: {
						DataMigration.addPreferenceDataColumn();
						break;
					}
					case 46: {
						DataMigration.updateBackupSettings();
						break;
					}
					case 47: {
						DataMigration.updateFolderCountToNull();
						break;
					}
					case 48: {
						DataMigration.updateGPOName();
						break;
					}
					case 49: {
						DataMigration.updateUniversalGroupSyncObjects();
						break;
					}
					// An id with no case still reaches updateFinishOperation and is marked Finish.
					default: {
						break;
					}
					}
					// Reached only when the operation returned normally; an exception leaves its
					// row at Start for the next run.
					updateFinishOperation(operationMaskValue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown unchecked so startMigration stops at the first failed operation instead of
			// going on to later ones.
			throw new RuntimeException(e);
		}
	}
	/**
	 * Rewrites server.home/conf/product.conf without the product.has_data_migration key. The file
	 * is left untouched if it is missing or the key is absent. Properties.store does not keep the
	 * file's original comments or key order.
	 */
	private static void updateProductConf() {
		try {
			String fileHome = System.getProperty("server.home") + File.separator + "conf";

			File installFile = new File(fileHome + File.separator + "product.conf");
			Properties installProp = new Properties();
			if (installFile.exists()) {
				// drop the pending data migration flag from product.conf
				try (FileInputStream in = new FileInputStream(installFile)) {
					installProp.load(in);
				}
				if (installProp.containsKey("product.has_data_migration")) {
					installProp.remove("product.has_data_migration");
					try (FileOutputStream out = new FileOutputStream(installFile)) {
						installProp.store(out, null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Looks up the master row whose CURRENT_VERSION equals product.build_number and whose
	 * OPERATION_TYPE equals the DataMigration value. The result, empty or not, is cached, so later
	 * calls never query again.
	 */
	private static DataObject getDataMigrationInfo() throws Exception {
		if(dataMigrationDobj==null) {
			Long currentVersion = Long.parseLong(GeneralUtil.getBuildProperty("product.build_number"));
			Criteria criteria = new Criteria(Column.getColumn("RMPDataMigrationInfo", "CURRENT_VERSION"),
					currentVersion, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPDataMigrationInfo", "OPERATION_TYPE"),
					MigrationConstants.DataMigration.value, 0));
	
			dataMigrationDobj = CommonUtil.getPersistence().get("RMPDataMigrationInfo", criteria);
		}
		return dataMigrationDobj;
	}

	/**
	 * Selects the per-operation row for the current version pair; the id fills OPERATION_TYPE,
	 * which also keeps these rows apart from the master row.
	 */
	private static Criteria getOperationCriteria(Long operationId) {
		Criteria criteria = new Criteria(Column.getColumn("RMPDataMigrationInfo", "PREVIOUS_VERSION"),
				oldVersion, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPDataMigrationInfo", "CURRENT_VERSION"),
				currVersion, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("RMPDataMigrationInfo", "OPERATION_TYPE"),
				operationId, 0));
		return criteria;
	}

	/**
	 * Adds a new row at Start for this id and version pair; checkIfToDoOperation must have found
	 * no Start row first, or a second one is added.
	 */
	protected static void insertStartOperation(Long operationId) throws Exception {
		Row row = new Row("RMPDataMigrationInfo");
		row.set("PREVIOUS_VERSION", oldVersion);
		row.set("CURRENT_VERSION", currVersion);
		row.set("OPERATION_TYPE", operationId);
		row.set("OPERATION_STATUS", MigrationConstants.Start.id);

		DataObject dObj = CommonUtil.getPersistence().constructDataObject();
		dObj.addRow(row);
		CommonUtil.getPersistence().add(dObj);
	}

	/**
	 * Expects a row inserted by insertStartOperation or left at Start by an earlier run, since it
	 * updates only the first match.
	 */
	protected static void updateFinishOperation(Long operationId) throws Exception {
		Criteria criteria = getOperationCriteria(operationId);
		DataObject dobj = CommonUtil.getPersistence().get("RMPDataMigrationInfo", criteria);
		Row row = dobj.getFirstRow("RMPDataMigrationInfo");
		row.set("OPERATION_STATUS", MigrationConstants.Finish.id);
		dobj.updateRow(row);
		CommonUtil.getPersistence().update(dobj);

	}

	/**
	 * Returns -1 when no row matches, otherwise the stored status.
	 */
	protected static int checkIfToDoOperation(Long operationId) throws Exception {
		Criteria criteria = getOperationCriteria(operationId);
		DataObject dobj = CommonUtil.getPersistence().get("RMPDataMigrationInfo", criteria);
		int toDo = -1;
		if (!dobj.isEmpty()) {
			Row row = dobj.getFirstRow("RMPDataMigrationInfo");
			toDo = (int) row.get("OPERATION_STATUS");
		}

		return toDo;
	}
	/**
	 * Lets other code run a list of operation ids through the same tracked path. Failures are
	 * printed and swallowed here, so the caller carries on, and oldVersion and currVersion must
	 * already be set.
	 */
	protected static void performMigration(JSONArray operations) {
		try {
			JSONObject migOperation = new JSONObject();
			migOperation.put("OPERATIONS", operations);
			performDataMigration(migOperation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
