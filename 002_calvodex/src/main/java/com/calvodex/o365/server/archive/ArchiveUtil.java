/*
 * Manages archive settings, the records of archived files, and a migration of audit logs for
 * Office 365 accounts, all through static methods over the persistence layer. Settings come from
 * enableArchiveByDefault or from a caller and go into setArchiveSettings, which writes
 * O365ArchiveConfiguration and then copies the values to each profile through
 * setProfilesArchiveConfig. An archive run registers a file with getArchiveFileId and marks it
 * finished with updateFileName, and getArchivedFiles lists only finished files. migrateData moves
 * rows from the two unified audit tables into four per-workload tables in batches, guarded by the
 * shared isMigratingData flag, then waits for other jobs before splitting tables. Archive file ids
 * come from an in-memory counter that is seeded once from the database.
 */
package com.calvodex.o365.server.archive;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveUtil {
	/**
	 * Shared guard for migrateData. It is read without a lock for a fast exit, and is set and
	 * cleared inside a lock on ArchiveUtil.class.
	 */
	public static boolean isMigratingData = false;
	/**
	 * Counter behind getArchiveFileInstance. It stays null until the first successful seeding from
	 * O365ArchivedFiles and is only touched inside that synchronized method.
	 */
	private static volatile AtomicLong fileInstance = null;
	 private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Gives every account a default archive configuration, passing isUpdate false so that accounts
	 * which already have one keep it. The try wraps the whole loop, so an exception for one
	 * account also skips every account after it.
	 */
	public static void enableArchiveByDefault() {
		try {
			JSONArray accounts = Office365Handler.getAccountDetails();
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.getJSONObject(i);
				JSONObject archiveSettings = new JSONObject();
				// Default directory is the canonical form of INSTALL_LOCATION plus "archive".
				// getArchiveSettings derives the same value for accounts that have no stored row.
				String folderpath = new File(ProductHandler.INSTALL_LOCATION + File.separator + "archive").getCanonicalPath();
				archiveSettings.put("ARCHIVE_ENABLED", true);
				archiveSettings.put("O365_ACCOUNT_ID", account.get("O365_ACCOUNT_ID"));
				// Default retention threshold of 180 days. getArchiveSettings and
				// setProfilesArchiveConfig fall back to the same number.
				archiveSettings.put("ARCHIVE_DAYS_THRESHOLD", 180);
				archiveSettings.put("ARCHIVE_TO_DIRECTORY",folderpath);
				// Each account gets its own random UUID as the zip password, so no two default
				// configurations share one.
				archiveSettings.put("ARCHIVE_PASSWORD", UUID.randomUUID().toString());
				// Zip name is the account name with every dot replaced by an underscore; for
				// example "a.b.com" becomes "a_b_com".
				archiveSettings.put("ARCHIVE_ZIP_FILE_NAME", account.getString("O365_ACCOUNT").replace(".", "_"));
				archiveSettings.put("PROFILE_ARCHIVE_ENABLED", true);
				// With isUpdate false, setArchiveSettings returns without writing when a row
				// already exists for this account.
				setArchiveSettings(archiveSettings, false);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Creates or updates the archive configuration row of one account, moves the existing zip when
	 * the directory changes, and then rewrites the per-profile settings. Failures surface as an
	 * Exception whose message is a resource key: a permission key for an unusable directory, a
	 * directory-change key when the copy fails, and a generic settings key otherwise. On return
	 * the JSON also carries ARCHIVE_CONFIG_ID, or NO_CHANGE when a disabled configuration was
	 * submitted for an account that has none.
	 */
	public static void setArchiveSettings(JSONObject archiveSettings, boolean isUpdate) throws Exception {
		String error = null;
		// The directory is created and probed only when archiving is enabled, and before any
		// database work. A failure here throws immediately and leaves the stored configuration
		// untouched.
		if (archiveSettings.getBoolean("ARCHIVE_ENABLED")) {
			try {
				File file = new File(archiveSettings.getString("ARCHIVE_TO_DIRECTORY"));
				// mkdirs returns false instead of throwing when it cannot create the path; the
				// probe on the next line is what detects that case.
				file.mkdirs();
				checkArchiveFolderPermission(archiveSettings.getString("ARCHIVE_TO_DIRECTORY"));
			} catch (Exception e) {
				error = "o365.archive.permission_error";
				logger.log(Level.INFO, e.getMessage(), e);
				throw new Exception(error);
			}
		}
		try {
			// Reads at most the one configuration row of this account. r stays null when the
			// account has none, and that null drives the insert-versus-update choice below.
			DataObject archiveDo = CommonUtil.getPersistence().get("O365ArchiveConfiguration",
					new Criteria(Column.getColumn("O365ArchiveConfiguration", "O365_ACCOUNT_ID"),
							archiveSettings.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
			Row r = null;
			if (!archiveDo.isEmpty())
				r = archiveDo.getFirstRow("O365ArchiveConfiguration");

			// Set only when an enabled update names a different directory. It triggers both the
			// zip copy and the bulk path update of O365ArchivedFiles.
			boolean dirChanged = false;
			// An existing row with isUpdate false is left as it is. enableArchiveByDefault depends
			// on this so that it never overwrites settings a user has saved.
			if (r != null && !isUpdate) {
				return;
			}
			// No stored row: an enabled request inserts a full row. A disabled one writes nothing,
			// because there is nothing to turn off.
			if (r == null) {
				if (archiveSettings.getBoolean("ARCHIVE_ENABLED")) {
					r = new Row("O365ArchiveConfiguration");
					r.set("ARCHIVE_ENABLED", archiveSettings.get("ARCHIVE_ENABLED"));
					r.set("O365_ACCOUNT_ID", archiveSettings.get("O365_ACCOUNT_ID"));
					r.set("ARCHIVE_DAYS_THRESHOLD", archiveSettings.get("ARCHIVE_DAYS_THRESHOLD"));
					r.set("ARCHIVE_TO_DIRECTORY", archiveSettings.get("ARCHIVE_TO_DIRECTORY"));
					r.set("ARCHIVE_PASSWORD", archiveSettings.get("ARCHIVE_PASSWORD"));
					r.set("ARCHIVE_ZIP_FILE_NAME", archiveSettings.get("ARCHIVE_ZIP_FILE_NAME"));
					archiveDo.addRow(r);
				} else {
					// Tells the caller that nothing was stored. The method returns before
					// ARCHIVE_CONFIG_ID is added and before the profiles are touched.
					archiveSettings.put("NO_CHANGE", true);
					return;
				}
			} else {
				// Existing row: the enabled flag and account id are always copied. The remaining
				// settings change only when enabled, so disabling keeps the old directory,
				// threshold and password for a later re-enable.
				r.set("ARCHIVE_ENABLED", archiveSettings.get("ARCHIVE_ENABLED"));
				r.set("O365_ACCOUNT_ID", archiveSettings.get("O365_ACCOUNT_ID"));
				// Must be read before the new directory is set on the row; it is both the copy
				// source and the value written to the log.
				String prevDir = (String) r.get("ARCHIVE_TO_DIRECTORY");
				if (archiveSettings.getBoolean("ARCHIVE_ENABLED")) {
					// Compared without regard to case, so "C:\Archive" and "c:\archive" count as
					// the same directory and nothing is copied.
					dirChanged = !prevDir.equalsIgnoreCase(archiveSettings.getString("ARCHIVE_TO_DIRECTORY"));

					if (dirChanged) {
						// Carry the existing archive zip over to the new directory
						File old = new File(prevDir + File.separator + r.get("ARCHIVE_ZIP_FILE_NAME") + ".zip");
						// Set before the copy so that an IOException from FileUtils, caught below,
						// is reported with the directory-change key instead of the generic one.
						error = "o365.archive.change_dir_error";
						if (old.exists()) {
							FileUtils.copyFileToDirectory(old,
									new File(archiveSettings.getString("ARCHIVE_TO_DIRECTORY")));
						} else {
							logger.log(Level.INFO, "File missing " + old.getAbsolutePath());
						}
						// Cleared once the copy succeeds or the old zip is missing. Later failures
						// then fall back to the generic settings key.
						error = null;
					}
					r.set("ARCHIVE_DAYS_THRESHOLD", archiveSettings.get("ARCHIVE_DAYS_THRESHOLD"));
					r.set("ARCHIVE_TO_DIRECTORY", archiveSettings.get("ARCHIVE_TO_DIRECTORY"));
					// The password is replaced only when the caller sets PASS_CHANGED. This keeps
					// the masked "********" value returned by getArchiveSettings from being saved
					// over the real password.
					if (archiveSettings.optBoolean("PASS_CHANGED"))
						r.set("ARCHIVE_PASSWORD", archiveSettings.get("ARCHIVE_PASSWORD"));
					r.set("ARCHIVE_ZIP_FILE_NAME", archiveSettings.get("ARCHIVE_ZIP_FILE_NAME"));

				}
				archiveDo.updateRow(r);
				// Points every archived-file record of this account at the new directory, matching
				// the zip copied above. Only the path changes, and the zip name stays the same.
				if (dirChanged) {
					UpdateQuery updateQuery = new UpdateQueryImpl("O365ArchivedFiles");
					updateQuery.setCriteria(new Criteria(Column.getColumn("O365ArchivedFiles", "O365_ACCOUNT_ID"),
							archiveSettings.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
					updateQuery.setUpdateColumn("ARCHIVED_FILE_PATH", archiveSettings.get("ARCHIVE_TO_DIRECTORY"));
					CommonUtil.getPersistenceLite().update(updateQuery);
					logger.log(Level.INFO, "Archived files path updated from " + prevDir + " to "
							+ archiveSettings.get("ARCHIVE_TO_DIRECTORY"));
				}
			}
			// This is the single write for the configuration row, covering both the insert and the
			// update path.
			CommonUtil.getPersistenceLite().update(archiveDo);
			// The configuration id is read back from the row after the write.
			// setProfilesArchiveConfig keys every profile row on it.
			archiveSettings.put("ARCHIVE_CONFIG_ID", r.get("ARCHIVE_CONFIG_ID"));
			// Forced to true before the profiles are updated, so profiles without their own entry
			// in PROFILE_ARCHIVE_SETTINGS are enabled, because the fallback in
			// setProfilesArchiveConfig reads this value.
			archiveSettings.put("PROFILE_ARCHIVE_ENABLED", true);
			setProfilesArchiveConfig(archiveSettings);

		} catch (Exception e) {

			// Keeps a specific key set earlier, such as the directory-change key. Any other
			// failure, including one from the database, becomes the generic settings key.
			error = error != null ? error : "o365.archive.settings_error";
			logger.log(Level.INFO, e.getMessage(), e);
		}

		// The exception is thrown outside the try so that its message is only the resource key,
		// with the cause already logged above.
		if (error != null) {
			throw new Exception(error);
		}
	}

	public static JSONObject getArchiveSettings() throws Exception {
		return getArchiveSettings(null);
	}

	/**
	 * Returns one JSON entry per visible account, keyed by the account id as a string. Accounts
	 * without a configuration get defaults instead of being left out. A null userId or the default
	 * admin sees every account. Another user sees only the accounts granted under the
	 * ARCHIVE_SETTINGS menu, and the method returns null when that menu is not granted at all.
	 */
	public static JSONObject getArchiveSettings(Long userId) throws Exception {
		JSONObject archiveSettings = new JSONObject();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
		selectQuery.addJoin(new Join("O365AccountConfiguration", "O365ArchiveConfiguration",
				new String[] { "O365_ACCOUNT_ID" }, new String[] { "O365_ACCOUNT_ID" }, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		// The left join keeps accounts that have no archive row, so the defaults branch below can
		// fill them in.
		if (userId != null && !RoleHandler.getDefaultAdminUserId().equals(userId)) {
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			HashMap<String, HashSet<Long>> menusVsAccounts = authObject.getMenuVsAccounts();
			// Read before the key check; when the key is absent the set is never used, because the
			// method returns on the next branch.
			HashSet<Long> accounts = menusVsAccounts.get("ARCHIVE_SETTINGS");
			if (!menusVsAccounts.containsKey("ARCHIVE_SETTINGS")) {
				return null;
			}
			// If the granted set contains -1, the filter switches from IN to NOT_IN over the same
			// ids. For example, {-1, 7} selects every account except ids -1 and 7.
			selectQuery.setCriteria(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
					accounts.toArray(), accounts.contains((long) -1) ? QueryConstants.NOT_IN : QueryConstants.IN));
		}
		DataObject archiveDO = CommonUtil.getPersistenceLite().get(selectQuery);
		if (!archiveDO.isEmpty()) {
			Iterator<Row> rows = archiveDO.getRows("O365AccountConfiguration");
			while (rows.hasNext()) {
				Row accountRow = rows.next();
				// Finds the archive row joined to this account; null means the account has never
				// been configured.
				Row archiveRow = archiveDO.getRow("O365ArchiveConfiguration",
						new Criteria(Column.getColumn("O365ArchiveConfiguration", "O365_ACCOUNT_ID"),
								accountRow.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
				if (archiveRow != null) {
					// The real password is replaced with eight asterisks before it leaves this
					// method. setArchiveSettings saves a password only when PASS_CHANGED is set.
					archiveSettings.put(accountRow.get("O365_ACCOUNT_ID").toString(),
							DBUtil.rowToJson(archiveRow).put("ARCHIVE_PASSWORD", "********")
							.put("O365_ACCOUNT", accountRow.get("O365_ACCOUNT")));
				} else {
					// Defaults for accounts without a stored archive configuration
					JSONObject settings = new JSONObject();
					settings.put("ARCHIVE_ENABLED", false);
					settings.put("O365_ACCOUNT", accountRow.get("O365_ACCOUNT"));
					settings.put("O365_ACCOUNT_ID", accountRow.get("O365_ACCOUNT_ID"));
					settings.put("ARCHIVE_DAYS_THRESHOLD", 180);
					settings.put("ARCHIVE_TO_DIRECTORY",
							new File(ProductHandler.INSTALL_LOCATION + File.separator + "archive").getCanonicalPath());
					settings.put("ARCHIVE_PASSWORD", "");
					// PASS_CHANGED is true in the defaults, so saving this object unchanged would
					// store the empty password it carries.
					settings.put("PASS_CHANGED", true);
					// Builds the zip name the same way enableArchiveByDefault does, with every dot
					// replaced by an underscore.
					settings.put("ARCHIVE_ZIP_FILE_NAME", ((String) accountRow.get("O365_ACCOUNT")).replace(".", "_"));
					archiveSettings.put(accountRow.get("O365_ACCOUNT_ID").toString(), settings);
				}
			}
		}
		return archiveSettings;
	}

	/**
	 * Returns true if at least one account has archiving enabled. It returns false on any failure,
	 * including when there are no accounts: names() then gives null, and the resulting exception
	 * is caught and logged.
	 */
	public static Boolean getArchiveEnableStatus() {
		Boolean archiveEnableStatus = false;
		try {
			JSONObject archiveSettings = getArchiveSettings();
			JSONArray accountIds = archiveSettings.names();
			for (int i = 0; i < accountIds.length(); i++) {
				JSONObject setting = archiveSettings.getJSONObject(accountIds.getString(i));
				// The loop keeps going after the first match; the result depends only on whether
				// any match exists.
				if (setting.getBoolean("ARCHIVE_ENABLED")) {
					archiveEnableStatus = true;
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}

		return archiveEnableStatus;
	}

	/**
	 * Checks that the directory accepts a new file by creating a file named with the current time
	 * in milliseconds and then deleting it. Any exception, such as an IOException when the
	 * directory is missing or read-only, becomes the permission resource key.
	 */
	public static void checkArchiveFolderPermission(String archivePath) throws Exception {
		try {
			// Probe write access by creating and removing a temporary file
			File file = new File(archivePath + File.separator + System.currentTimeMillis() + ".txt");
			// createNewFile returns false without throwing when the name already exists, and in
			// that case the check passes and nothing is deleted.
			if (file.createNewFile()) {
				file.delete();
			}
		} catch (Exception e) {
			throw new Exception("o365.archive.permission_error");
		}
	}

	/**
	 * Creates or updates one O365ProfileArchiveSettings row for every profile in
	 * O365ProfileDetails, under the ARCHIVE_CONFIG_ID found in the given settings. Per-profile
	 * overrides come from PROFILE_ARCHIVE_SETTINGS, keyed by the profile id as a string. Errors
	 * are only logged, and because the single write happens at the end, one failure leaves every
	 * profile unchanged.
	 */
	public static void setProfilesArchiveConfig(JSONObject archiveSettings) {
		try {

			// All profiles are loaded, so each call covers every profile whether or not the caller
			// listed it.
			DataObject profilesDO = CommonUtil.getPersistenceLite().get("O365ProfileDetails", (Criteria) null);
			Criteria criteria = new Criteria(Column.getColumn("O365ProfileArchiveSettings", "ARCHIVE_CONFIG_ID"),
					archiveSettings.get("ARCHIVE_CONFIG_ID"), QueryConstants.EQUAL);
			// Loads only the profile rows already stored for this configuration. A profile without
			// one gets a new row below.
			DataObject archiveDO = CommonUtil.getPersistenceLite().get("O365ProfileArchiveSettings", criteria);
			Iterator<Row> rows = profilesDO.getRows("O365ProfileDetails");
			while (rows.hasNext()) {
				Row profile = rows.next();
				Row archiveRow = archiveDO.getRow("O365ProfileArchiveSettings",
						new Criteria(Column.getColumn("O365ProfileArchiveSettings", "PROFILE_ID"),
								profile.get("PROFILE_ID"), QueryConstants.EQUAL));
				boolean isAdd = false;
				if (archiveRow == null) {
					isAdd = true;
					archiveRow = new Row("O365ProfileArchiveSettings");
				}
				archiveRow.set("ARCHIVE_CONFIG_ID", archiveSettings.get("ARCHIVE_CONFIG_ID"));
				archiveRow.set("PROFILE_ID", profile.get("PROFILE_ID"));
				// The override branch is used only when the profile's id string is a key of
				// PROFILE_ARCHIVE_SETTINGS; every other profile takes the top-level values.
				if (archiveSettings.has("PROFILE_ARCHIVE_SETTINGS")
						&& archiveSettings.getJSONObject("PROFILE_ARCHIVE_SETTINGS")
						.has(profile.get("PROFILE_ID").toString())) {
					JSONObject profileSettings = archiveSettings
						.getJSONObject("PROFILE_ARCHIVE_SETTINGS").getJSONObject(profile.get("PROFILE_ID").toString());
					// A missing key in the override falls back to the top-level value. getLong and
					// getBoolean throw if the top level lacks it, which aborts the whole update.
					archiveRow.set("ARCHIVE_DAYS_THRESHOLD", profileSettings.optLong("ARCHIVE_DAYS_THRESHOLD",
							archiveSettings.getLong("ARCHIVE_DAYS_THRESHOLD")));
					archiveRow.set("PROFILE_ARCHIVE_ENABLED", profileSettings.optBoolean("PROFILE_ARCHIVE_ENABLED",
							archiveSettings.getBoolean("PROFILE_ARCHIVE_ENABLED")));
				}else {
					// Without an override, a missing top-level threshold means 180 days and a
					// missing flag means disabled. setArchiveSettings always sets the flag to true
					// before calling here.
					archiveRow.set("ARCHIVE_DAYS_THRESHOLD",archiveSettings.optLong("ARCHIVE_DAYS_THRESHOLD",
							180L));
					archiveRow.set("PROFILE_ARCHIVE_ENABLED", archiveSettings.optBoolean("PROFILE_ARCHIVE_ENABLED", false));

				}
				if (isAdd) {
					archiveDO.addRow(archiveRow);
				} else {
					archiveDO.updateRow(archiveRow);
				}
			}
			// One write covers both the added and the updated rows in archiveDO.
			CommonUtil.getPersistenceLite().update(archiveDO);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);

		}
	}

	/**
	 * A run already in progress makes later callers return at once. The flag is checked again
	 * and set inside a lock on the class.
	 */
	public static void migrateData() {
		// Fast path without the lock; the flag is checked again inside the synchronized block
		// before it is claimed.
		if (isMigratingData) {
			return;
		}
		synchronized (ArchiveUtil.class) {
			if (isMigratingData) {
				return;
			}
			ArchiveUtil.isMigratingData = true;
		}
		try {
			int i = 0;
			logger.log(Level.INFO, "Starting to migrate data by checkAndMigrateDataByBatch");

			// An empty source table means there is nothing to move, so the secondary table
			// O365UnifiedAuditLogs1, whose rows are joined to it by OBJECT_ID, is cleared in one
			// delete.
			if (!DBUtil.isTableEmpty("O365UnifiedAuditLogs")) {
				// Each batch deletes the rows it moved or could not classify and returns true
				// while it still read rows, so the loop stops after the first batch that finds the
				// table empty.
				while (checkAndMigrateDataByBatch()) {
					logger.log(Level.INFO, "Migrate Batch:" + i++);
				}
				logger.log(Level.INFO, "checkAndMigrateDataByBatch done");
			} else {
				logger.log(Level.INFO, "No data to migrate started");
				// A DeleteQuery with null criteria turns into an unconditional delete of the whole
				// table.
				DeleteQuery deleteQuery = new DeleteQueryImpl("O365UnifiedAuditLogs1");
				deleteQuery.setCriteria(null);
				logger.log(Level.INFO, "O365UnifiedAuditLogs1 Deleted Rows:"
						+ DBUtil.executeQuery(RelationalAPI.getInstance().getDeleteSQL(deleteQuery), true));
			}
			// The guard is released as soon as the data has been moved, before the wait and the
			// split below, so a new call may begin during the steps that follow.
			synchronized (ArchiveUtil.class) {
				isMigratingData = false;
			}
			// Polls every 5 seconds until the native execution queue has stopped and DataArchiver
			// reports no archive in progress, so the split below does not overlap with either.
			while (NativeExecutionQueue.isQueueRunning || DataArchiver.getInstance().isDataArchiveInProgress()) {
				Thread.sleep(5000);
			}
			logger.log(Level.INFO, "splitTablesBySize invoked");
			// Runs only after the migration loop above has finished, followed by the Exchange
			// admin backfill.
			DataArchiver.getInstance().splitTablesBySize(false, true);
			logger.log(Level.INFO, "splitTablesBySize completed");
			// Fills AUDIT_LOG_ID and DATE_IN_MILLIS on Exchange admin rows that are missing them.
			updateExchangeAdminTable();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		synchronized (ArchiveUtil.class) {
			isMigratingData = false;
		}
	}

	/**
	 * Deletes unified audit rows that do not belong to the known record types and workloads, first
	 * from the secondary table and then from the main one. If the main table ends up empty, the
	 * secondary table is cleared completely.
	 */
	public static void deleteOldDataByRecordType() {
		logger.log(Level.INFO, "deleteOldDataByRecordType invoked");
		try {
			List<String> recordTypes = new ArrayList<>();
			List<String> workLoads = new ArrayList<>();
			// These record types match the union of the record types that the migration methods
			// send to the four per-workload tables.
			recordTypes.add("8");
			recordTypes.add("15");
			recordTypes.add("9");
			recordTypes.add("4");
			recordTypes.add("14");
			recordTypes.add("6");
			recordTypes.add("12");
			recordTypes.add("11");
			recordTypes.add("18");
			recordTypes.add("24");

			// These workloads match the union of the workloads that the migration methods send to
			// the four per-workload tables.
			workLoads.add("AzureActiveDirectory");
			workLoads.add("SharePoint");
			workLoads.add("OneDrive");
			workLoads.add("Sway");
			workLoads.add("Compliance");
			workLoads.add("DataCenterSecurity");
			workLoads.add("SecurityComplianceCenter");

			// Rows that belong to none of the known record types / workloads
			Criteria criteria = new Criteria(Column.getColumn("O365UnifiedAuditLogs", "RECORD_TYPE"),
					recordTypes.toArray(), QueryConstants.NOT_IN, true);
			criteria = criteria
					.or(new Criteria(Column.getColumn("O365UnifiedAuditLogs", "WORKLOAD"), workLoads.toArray(), QueryConstants.NOT_IN, true));
			Criteria nullCrit = new Criteria(Column.getColumn("O365UnifiedAuditLogs", "WORKLOAD"), null,
					QueryConstants.EQUAL, true);
			nullCrit = nullCrit.and(new Criteria(Column.getColumn("O365UnifiedAuditLogs", "RECORD_TYPE"), null,
					QueryConstants.EQUAL, true));
			// A row qualifies when either value is outside its list, or when both are null. For
			// example, RECORD_TYPE "8" with WORKLOAD "Exchange" qualifies, because the workload is
			// not listed.
			criteria = criteria.or(nullCrit);

			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365UnifiedAuditLogs"));
			subQuery.addSelectColumn(Column.getColumn("O365UnifiedAuditLogs", "OBJECT_ID"));
			subQuery.setCriteria(criteria);
			// The subquery lists the OBJECT_ID values of the qualifying main-table rows and
			// selects the matching secondary rows.
			DerivedColumn derivedColumn = new DerivedColumn("OBJECT_ID", subQuery);
			Criteria u1 = new Criteria(Column.getColumn("O365UnifiedAuditLogs1", "OBJECT_ID"), derivedColumn,
					QueryConstants.IN);


			// The secondary rows are deleted first, because the subquery that finds them reads the
			// main-table rows that the next delete removes.
			DeleteQuery deleteQuery = new DeleteQueryImpl("O365UnifiedAuditLogs1");
			deleteQuery.setCriteria(u1);
			 CommonUtil.getPersistenceLite().delete(deleteQuery);
			 DeleteQuery deleteQuery1 = new DeleteQueryImpl("O365UnifiedAuditLogs");
			 deleteQuery1.setCriteria(criteria);
			 CommonUtil.getPersistenceLite().delete(deleteQuery1);
			// Once the main table is empty, leftover secondary rows can no longer join to
			// anything, so the whole table is cleared.
			if (DBUtil.isTableEmpty("O365UnifiedAuditLogs")) {
				deleteQuery = new DeleteQueryImpl("O365UnifiedAuditLogs1");
				deleteQuery.setCriteria(null);
				logger.log(Level.INFO, "O365UnifiedAuditLogs1 Deleted Rows:"
						+ DBUtil.executeQuery(RelationalAPI.getInstance().getDeleteSQL(deleteQuery), true));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		logger.log(Level.INFO, "deleteOldDataByRecordType completed");
	}

	/**
	 * Moves unified audit rows into the four per-workload tables with one INSERT ... SELECT per
	 * table, built from parallel lists of new and old column names. Rows already in the target are
	 * skipped, and moved rows are deleted from O365UnifiedAuditLogs afterwards. Because each
	 * table's rows are deleted before the next table is processed, a row matching several tables
	 * goes to the first one in the list order: Sway, Compliance, SharePoint, then Azure AD.
	 */
	public static void checkAndMigrateDataByInsert() {
		DataSet dataSet = null;
		Connection connection = null;
		logger.log(Level.INFO, "checkAndMigrateDataByInsert started");
		try {

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			// The new and old arrays are aligned by index: OBJECT_ID becomes AUDIT_LOG_ID,
			// TARGET_OBJECT becomes OBJECT_ID, and CREATION_TIME feeds both CREATION_TIME and
			// CREATION_TIME_IN_MILLIS. An empty old name means the new column has no source.
			JSONArray adNewColumns = new JSONArray(
					"[\"AUDIT_LOG_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME_IN_MILLIS\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"OBJECT_ID\",\"USER_ID\",\"CLIENT_IP\",\"AUDIT_LOG_SCOPE\",\"AZURE_AD_EVENT_TYPE\",\"EXTENDED_PROPERTIES\",\"MODIFIED_PROPERTIES\",\"APPLICATION\",\"CLIENT\",\"LOGIN_STATUS\",\"USER_DOMAIN\",\"ACTOR\",\"ACTOR_CONTEXT_ID\",\"ACTOR_IP_ADDRESS\",\"INTER_SYSTEM_ID\",\"INTRA_SYSTEM_ID\",\"SUPPORT_TICKET_ID\",\"TARGET\",\"TARGET_CONTEXT_ID\",\"LOGON_ERROR\",\"APPLICATION_ID\",\"O365_ACCOUNT_ID\"]");
			JSONArray adOldColumns = new JSONArray(
					"[\"OBJECT_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"TARGET_OBJECT\",\"USER_ID\",\"CLIENT_IP\",\"\",\"AZURE_AD_EVENT_TYPE\",\"EXTENDED_PROPERTIES\",\"MODIFIED_PROPERTIES\",\"APPLICATION\",\"CLIENT\",\"LOGIN_STATUS\",\"USER_DOMAIN\",\"ACTOR\",\"ACTOR_CONTEXT_ID\",\"ACTOR_IP_ADDRESS\",\"INTER_SYSTEM_ID\",\"INTRA_SYSTEM_ID\",\"SUPPORT_TICKET_ID\",\"TARGET\",\"TARGET_CONTEXT_ID\",\"LOGON_ERROR\",\"APPLICATION_ID\",\"O365_ACCOUNT_ID\"]");

			JSONArray spNewColumns = new JSONArray(
					"[\"AUDIT_LOG_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME_IN_MILLIS\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"OBJECT_ID\",\"USER_ID\",\"CLIENT_IP\",\"AUDIT_LOG_SCOPE\",\"SITE\",\"ITEM_TYPE\",\"EVENT_SOURCE\",\"SOURCE_NAME\",\"USER_AGENT\",\"MACHINE_DOMAIN_INFO\",\"MACHINE_ID\",\"SITE_URL\",\"SOURCE_RELATIVE_URL\",\"SOURCE_FILE_NAME\",\"SOURCE_FILE_EXTENSION\",\"DESTINATION_RELATIVE_URL\",\"DESTINATION_FILE_NAME\",\"DESTINATION_FILE_EXTENSION\",\"USER_SHARED_WITH\",\"SHARING_TYPE\",\"TARGET_USER_OR_GROUP_NAME\",\"TARGET_USER_OR_GROUP_TYPE\",\"EVENT_DATA\",\"CUSTOM_EVENT\",\"MODIFIED_PROPERTIES\",\"O365_ACCOUNT_ID\"]");
			JSONArray spOldColumns = new JSONArray(
					"[\"OBJECT_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"TARGET_OBJECT\",\"USER_ID\",\"CLIENT_IP\",\"\",\"SITE\",\"ITEM_TYPE\",\"EVENT_SOURCE\",\"SOURCE_NAME\",\"USER_AGENT\",\"MACHINE_DOMAIN_INFO\",\"MACHINE_ID\",\"SITE_URL\",\"SOURCE_RELATIVE_URL\",\"SOURCE_FILE_NAME\",\"SOURCE_FILE_EXTENSION\",\"DESTINATION_RELATIVE_URL\",\"DESTINATION_FILE_NAME\",\"DESTINATION_FILE_EXTENSION\",\"USER_SHARED_WITH\",\"SHARING_TYPE\",\"TARGET_USER_OR_GROUP_NAME\",\"TARGET_USER_OR_GROUP_TYPE\",\"EVENT_DATA\",\"CUSTOM_EVENT\",\"MODIFIED_PROPERTIES\",\"O365_ACCOUNT_ID\"]");

			JSONArray swayNewColumns = new JSONArray(
					"[\"AUDIT_LOG_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME_IN_MILLIS\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"OBJECT_ID\",\"USER_ID\",\"CLIENT_IP\",\"AUDIT_LOG_SCOPE\",\"OBJECT_TYPE\",\"ENDPOINT\",\"BROWSER_NAME\",\"DEVICE_TYPE\",\"SWAY_LOOKUP_ID\",\"SITE_URL\",\"OPERATION_RESULT\",\"O365_ACCOUNT_ID\"]");
			JSONArray swayOldColumns = new JSONArray(
					"[\"OBJECT_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"TARGET_OBJECT\",\"USER_ID\",\"CLIENT_IP\",\"\",\"OBJECT_TYPE\",\"ENDPOINT\",\"BROWSER_NAME\",\"DEVICE_TYPE\",\"SWAY_LOOKUP_ID\",\"SITE_URL\",\"OPERATION_RESULT\",\"O365_ACCOUNT_ID\"]");
			JSONArray compNewColumns = new JSONArray(
					"[\"AUDIT_LOG_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME_IN_MILLIS\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"OBJECT_ID\",\"USER_ID\",\"CLIENT_IP\",\"AUDIT_LOG_SCOPE\",\"POLICY_DETAILS\",\"SHAREPOINT_METADATA\",\"EXCHANGE_METADATA\",\"EXCEPTION_INFO\",\"SENSITIVEINFO_DETEC_ISINCLUD\",\"CMDLET_START_TIME\",\"CLIENT_REQUEST_ID\",\"CMDLET_VERSION\",\"EFFECTIVE_ORGANIZATION\",\"USER_SERVICE_PLAN\",\"CLIENT_APPLICATION\",\"PARAMETERS\",\"DATA_CENTER_SECURITY_EVENTTYPE\",\"ELEVATION_TIME\",\"ELEVATION_APPROVER\",\"ELEVATION_APPROVED_TIME\",\"ELEVATION_REQUESTID\",\"ELEVATION_ROLE\",\"ELEVATION_DURATION\",\"GENERIC_INFO\",\"COMPLIANCE_EVENT_TYPE\",\"O365_ACCOUNT_ID\"]");
			JSONArray compOldColumns = new JSONArray(
					"[\"OBJECT_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"TARGET_OBJECT\",\"USER_ID\",\"CLIENT_IP\",\"\",\"POLICY_DETAILS\",\"SHAREPOINT_METADATA\",\"EXCHANGE_METADATA\",\"EXCEPTION_INFO\",\"SENSITIVEINFO_DETEC_ISINCLUD\",\"START_TIME\",\"CLIENT_REQUEST_ID\",\"CMDLET_VERSION\",\"EFFECTIVE_ORGANIZATION\",\"USER_SERVICE_PLAN\",\"CLIENT_APPLICATION\",\"PARAMETERS\",\"DATA_CENTER_SECURITY_EVENTTYPE\",\"ELEVATION_TIME\",\"ELEVATION_APPROVER\",\"ELEVATION_APPROVED_TIME\",\"ELEVATION_REQUESTID\",\"ELEVATION_ROLE\",\"ELEVATION_DURATION\",\"GENERIC_INFO\",\"COMPLIANCE_EVENT_TYPE\",\"O365_ACCOUNT_ID\"]");

			// Empty rows built only to read the column lists of the two unified tables; they
			// decide which table each old column is selected from.
			Row r = new Row("O365UnifiedAuditLogs");
			Row r1 = new Row("O365UnifiedAuditLogs1");

			List<String> uColumns = r.getColumns();
			List<String> uColumns1 = r1.getColumns();

			ArrayList<String> tables = new ArrayList<>();
			tables.add("O365SwayAuditLogs");
			tables.add("O365ComplianceAuditLogs");
			tables.add("O365SharePointAuditLogs");
			tables.add("O365AzureADAuditLogs");

			JSONArray newColumnsList = null;
			JSONArray oldColumnsList = null;
			// A new query and a new column list are built for each target table. The switch below
			// sets the column arrays and the filter for that table.
			for (String table : tables) {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365UnifiedAuditLogs"));
				Criteria criteria = null;
				List<String> newColumns = new ArrayList<>();
				// Three cases add a left join to O365UnifiedAuditLogs1 so that columns which exist
				// only there can be selected; the SharePoint case does not add one.
				switch (table) {
					case "O365AzureADAuditLogs":
						newColumnsList = adNewColumns;
						oldColumnsList = adOldColumns;
						selectQuery.addJoin(new Join("O365UnifiedAuditLogs", "O365UnifiedAuditLogs1",
							new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, Join.LEFT_JOIN));
						criteria = new Criteria(Column.getColumn("O365UnifiedAuditLogs", "WORKLOAD"),
								"AzureActiveDirectory", QueryConstants.EQUAL, false);
						criteria = criteria.or(new Criteria(Column.getColumn("O365UnifiedAuditLogs", "RECORD_TYPE"),
								new String[] { "8", "9", "15" }, QueryConstants.IN, false));
						break;
					case "O365SharePointAuditLogs":
						newColumnsList = spNewColumns;
						oldColumnsList = spOldColumns;
						criteria = new Criteria(Column.getColumn("O365UnifiedAuditLogs", "WORKLOAD"), "SharePoint",
								QueryConstants.EQUAL, false);
						criteria = criteria.or(new Criteria(Column.getColumn("O365UnifiedAuditLogs", "WORKLOAD"),
								"OneDrive", QueryConstants.EQUAL, false));
						criteria = criteria.or(new Criteria(Column.getColumn("O365UnifiedAuditLogs", "RECORD_TYPE"),
								new String[] { "4", "14", "6" }, QueryConstants.IN, false));
						break;
					case "O365SwayAuditLogs":
						newColumnsList = swayNewColumns;
						oldColumnsList = swayOldColumns;
						selectQuery.addJoin(new Join("O365UnifiedAuditLogs", "O365UnifiedAuditLogs1",
								new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, Join.LEFT_JOIN));

						criteria = new Criteria(Column.getColumn("O365UnifiedAuditLogs", "WORKLOAD"), "Sway",
								QueryConstants.EQUAL, false);
						criteria = criteria.or(new Criteria(Column.getColumn("O365UnifiedAuditLogs", "RECORD_TYPE"),
								"12", QueryConstants.EQUAL, false));
						break;
					case "O365ComplianceAuditLogs":
						newColumnsList = compNewColumns;
						oldColumnsList = compOldColumns;
						selectQuery.addJoin(new Join("O365UnifiedAuditLogs", "O365UnifiedAuditLogs1",
								new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, Join.LEFT_JOIN));
						criteria = new Criteria(Column.getColumn("O365UnifiedAuditLogs", "WORKLOAD"), "Compliance",
								QueryConstants.EQUAL, false);
						criteria = criteria.or(new Criteria(Column.getColumn("O365UnifiedAuditLogs", "WORKLOAD"),
								"SecurityComplianceCenter", QueryConstants.EQUAL, false));
						criteria = criteria.or(new Criteria(Column.getColumn("O365UnifiedAuditLogs", "WORKLOAD"),
								"DataCenterSecurity", QueryConstants.EQUAL, false));
						criteria = criteria.or(new Criteria(Column.getColumn("O365UnifiedAuditLogs", "RECORD_TYPE"),
								new String[] { "11", "18", "24" }, QueryConstants.IN, false));
						break;
					default:
						break;
				}

				// Map each old column to its new name; empty old names have no source column
				for (int i = 0; i < newColumnsList.length(); i++) {
					String newCol = newColumnsList.getString(i);
					String oldCol = oldColumnsList.getString(i);

					// Skipped entries add neither a select column nor an insert column, which
					// keeps the two lists the same length and in the same order as the INSERT
					// needs.
					if (!oldCol.equalsIgnoreCase("")) {

						String columnTable = "";

						// A column is read from O365UnifiedAuditLogs when that table has it, and
						// otherwise from O365UnifiedAuditLogs1.
						if (uColumns.contains(oldCol)) {
							columnTable = "O365UnifiedAuditLogs";
						} else {
							columnTable = "O365UnifiedAuditLogs1";
						}
						// The name is added before the select column on each path, so the INSERT
						// column list and the SELECT list stay in step.
						newColumns.add(newCol);
						// The millisecond column is computed in SQL by the DATETIME_TO_MILLIS
						// function from the old CREATION_TIME column and the date "1970-01-01",
						// and is typed BIGINT.
						if (newCol.equalsIgnoreCase("CREATION_TIME_IN_MILLIS")) {
							Function castDate = Column.createFunction("DATETIME_TO_MILLIS",
									new Object[] { Column.getColumn(columnTable, oldCol, newCol), "1970-01-01" });
							castDate.setType(Types.BIGINT);
							castDate.setColumnAlias(newCol);
							selectQuery.addSelectColumn(castDate);

						} else if (oldCol.equalsIgnoreCase("RECORD_TYPE") || oldCol.equalsIgnoreCase("OBJECT_TYPE")
							|| oldCol.equalsIgnoreCase("ENDPOINT") || oldCol.equalsIgnoreCase("DEVICE_TYPE")
							|| oldCol.equalsIgnoreCase("OPERATION_RESULT")) {
							// RECORD_TYPE and the four Sway enum-like columns are cast to BIGINT,
							// since their new columns are numeric.
							Function castDate = Column.createFunction("CAST",
									new Object[] { Column.getColumn(columnTable, oldCol, newCol),
											new Function.ReservedParameter("BIGINT") });
							castDate.setType(Types.BIGINT);
							castDate.setColumnAlias(newCol);
							selectQuery.addSelectColumn(castDate);

						} else {
							Column column = Column.getColumn(columnTable, oldCol, newCol);
							selectQuery.addSelectColumn(column);
						}

					}
				}

				// Skip rows already present in the target table
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable(table));
				// Lists every AUDIT_LOG_ID already in the target, so a repeated run inserts only
				// rows that were not moved before.
				subQuery.addSelectColumn(Column.getColumn(table, "AUDIT_LOG_ID"));
				DerivedColumn derivedColumn = new DerivedColumn("AUDIT_LOG_ID", subQuery);
				criteria = criteria.and(new Criteria(Column.getColumn("O365UnifiedAuditLogs", "OBJECT_ID"), derivedColumn,
						QueryConstants.NOT_IN, false));
				selectQuery.setCriteria(criteria);
				String selectString = relationalAPI.getSelectSQL(selectQuery);
				// The generated SELECT text is wrapped in an INSERT into the target table that
				// uses the collected column names.
				String insertQuery = DBUtil.getQueryBuilder().insertIntoTable(table, newColumns, selectString);
				logger.log(Level.INFO, "Processing " + table);
				logger.log(Level.INFO, insertQuery);
				// The returned count is only logged; it does not affect what happens next.
				Integer rows = DBUtil.executeQuery(insertQuery, true);
				logger.log(Level.INFO, table + " Total Rows:" + rows);

				SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable(table));
				subQuery1.addSelectColumn(Column.getColumn(table, "AUDIT_LOG_ID"));
				DerivedColumn derivedColumn1 = new DerivedColumn("AUDIT_LOG_ID", subQuery1);

				// Deletes every unified row whose OBJECT_ID now appears as an AUDIT_LOG_ID in the
				// target, which covers both the rows just inserted and rows moved earlier.
				DeleteQuery deleteQuery = new DeleteQueryImpl("O365UnifiedAuditLogs");
				deleteQuery.setCriteria(new Criteria(Column.getColumn("O365UnifiedAuditLogs", "OBJECT_ID"),
						derivedColumn1, QueryConstants.IN, false));
				logger.log(Level.INFO, "O365UnifiedAuditLogs Delete started for " + table);
				logger.log(Level.INFO, "Deleted Rows:"
						+ DBUtil.executeQuery(RelationalAPI.getInstance().getDeleteSQL(deleteQuery), true));
				logger.log(Level.INFO, "O365UnifiedAuditLogs Delete completed for " + table);
				if (!table.equalsIgnoreCase("O365SharePointAuditLogs")) {
					logger.log(Level.INFO, "O365UnifiedAuditLogs1 Delete completed for " + table);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {

			DBUtil.safeClose(connection, dataSet);
		}
		logger.log(Level.INFO, "checkAndMigrateDataByInsert completed");
	}

	/**
	 * For each per-workload table, deletes the unified rows whose OBJECT_ID already appears there
	 * as an AUDIT_LOG_ID. If O365UnifiedAuditLogs is then empty, O365UnifiedAuditLogs1 is cleared
	 * completely.
	 */
	public static void deleteOldData() {
		logger.log(Level.INFO, "deleteOldData invoked");
		try {
	
			ArrayList<String> tables = new ArrayList<>();
			tables.add("O365SharePointAuditLogs");
			tables.add("O365AzureADAuditLogs");
			tables.add("O365SwayAuditLogs");
			tables.add("O365ComplianceAuditLogs");
			// Each pass builds its own subquery over the current table, so only rows present in
			// that table are removed.
			for (String table : tables) {
				SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable(table));
				subQuery1.addSelectColumn(Column.getColumn(table, "AUDIT_LOG_ID"));
				DerivedColumn derivedColumn1 = new DerivedColumn("AUDIT_LOG_ID", subQuery1);

				// This query targets O365UnifiedAuditLogs only; the branch below runs the same
				// query a second time for the tables other than SharePoint.
				DeleteQuery deleteQuery = new DeleteQueryImpl("O365UnifiedAuditLogs");
				deleteQuery.setCriteria(new Criteria(Column.getColumn("O365UnifiedAuditLogs", "OBJECT_ID"),
						derivedColumn1, QueryConstants.IN, false));
				logger.log(Level.INFO, "O365UnifiedAuditLogs Delete started..");
				logger.log(Level.INFO, "Deleted Rows:"
						+ DBUtil.executeQuery(RelationalAPI.getInstance().getDeleteSQL(deleteQuery), true));
				logger.log(Level.INFO, "O365UnifiedAuditLogs Delete completed");
				if (!table.equalsIgnoreCase("O365SharePointAuditLogs")) {
					logger.log(Level.INFO, "Deleted Rows:"
							+ DBUtil.executeQuery(RelationalAPI.getInstance().getDeleteSQL(deleteQuery), true));
					logger.log(Level.INFO, "O365UnifiedAuditLogs1 Delete completed");
				}
			}
			// The secondary table is cleared only when the main table has no rows left.
			if (DBUtil.isTableEmpty("O365UnifiedAuditLogs")) {
				DeleteQuery deleteQuery = new DeleteQueryImpl("O365UnifiedAuditLogs1");
				deleteQuery.setCriteria(null);
				logger.log(Level.INFO, "O365UnifiedAuditLogs1 Deleted Rows:"
						+ DBUtil.executeQuery(RelationalAPI.getInstance().getDeleteSQL(deleteQuery), true));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		logger.log(Level.INFO, "deleteOldData completed");
	}

	/**
	 * Moves up to one range of 50,000 joined unified rows into the per-workload tables through the
	 * persistence layer, then deletes those source rows from both unified tables. It returns true
	 * when at least one row was read, and migrateData calls it again until a call reads nothing.
	 * Unclassifiable rows are deleted too, so they are not read again in later batches.
	 */
	public static boolean checkAndMigrateDataByBatch() {
		DataSet dataSet = null;
		Connection connection = null;
		// Becomes true on the first row read, even if that row is later dropped as unknown. An
		// exception after that point still returns true.
		Boolean available = false;
		try {
			logger.log(Level.INFO, "checkAndMigrateDataByBatch Started");
			JSONArray adNewColumns = new JSONArray(
					"[\"AUDIT_LOG_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME_IN_MILLIS\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"OBJECT_ID\",\"USER_ID\",\"CLIENT_IP\",\"AUDIT_LOG_SCOPE\",\"AZURE_AD_EVENT_TYPE\",\"EXTENDED_PROPERTIES\",\"MODIFIED_PROPERTIES\",\"APPLICATION\",\"CLIENT\",\"LOGIN_STATUS\",\"USER_DOMAIN\",\"ACTOR\",\"ACTOR_CONTEXT_ID\",\"ACTOR_IP_ADDRESS\",\"INTER_SYSTEM_ID\",\"INTRA_SYSTEM_ID\",\"SUPPORT_TICKET_ID\",\"TARGET\",\"TARGET_CONTEXT_ID\",\"LOGON_ERROR\",\"APPLICATION_ID\",\"O365_ACCOUNT_ID\"]");

			JSONArray spNewColumns = new JSONArray(
					"[\"AUDIT_LOG_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME_IN_MILLIS\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"OBJECT_ID\",\"USER_ID\",\"CLIENT_IP\",\"AUDIT_LOG_SCOPE\",\"SITE\",\"ITEM_TYPE\",\"EVENT_SOURCE\",\"SOURCE_NAME\",\"USER_AGENT\",\"MACHINE_DOMAIN_INFO\",\"MACHINE_ID\",\"SITE_URL\",\"SOURCE_RELATIVE_URL\",\"SOURCE_FILE_NAME\",\"SOURCE_FILE_EXTENSION\",\"DESTINATION_RELATIVE_URL\",\"DESTINATION_FILE_NAME\",\"DESTINATION_FILE_EXTENSION\",\"USER_SHARED_WITH\",\"SHARING_TYPE\",\"TARGET_USER_OR_GROUP_NAME\",\"TARGET_USER_OR_GROUP_TYPE\",\"EVENT_DATA\",\"CUSTOM_EVENT\",\"MODIFIED_PROPERTIES\",\"O365_ACCOUNT_ID\"]");

			JSONArray swayNewColumns = new JSONArray(
					"[\"AUDIT_LOG_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME_IN_MILLIS\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"OBJECT_ID\",\"USER_ID\",\"CLIENT_IP\",\"AUDIT_LOG_SCOPE\",\"OBJECT_TYPE\",\"ENDPOINT\",\"BROWSER_NAME\",\"DEVICE_TYPE\",\"SWAY_LOOKUP_ID\",\"SITE_URL\",\"OPERATION_RESULT\",\"O365_ACCOUNT_ID\"]");
			JSONArray compNewColumns = new JSONArray(
					"[\"AUDIT_LOG_ID\",\"RECORD_TYPE\",\"CREATION_TIME\",\"CREATION_TIME_IN_MILLIS\",\"OPERATION\",\"ORGANIZATION_ID\",\"USER_TYPE\",\"USER_KEY\",\"WORKLOAD\",\"RESULT_STATUS\",\"OBJECT_ID\",\"USER_ID\",\"CLIENT_IP\",\"AUDIT_LOG_SCOPE\",\"POLICY_DETAILS\",\"SHAREPOINT_METADATA\",\"EXCHANGE_METADATA\",\"EXCEPTION_INFO\",\"SENSITIVEINFO_DETEC_ISINCLUD\",\"CMDLET_START_TIME\",\"CLIENT_REQUEST_ID\",\"CMDLET_VERSION\",\"EFFECTIVE_ORGANIZATION\",\"USER_SERVICE_PLAN\",\"CLIENT_APPLICATION\",\"PARAMETERS\",\"DATA_CENTER_SECURITY_EVENTTYPE\",\"ELEVATION_TIME\",\"ELEVATION_APPROVER\",\"ELEVATION_APPROVED_TIME\",\"ELEVATION_REQUESTID\",\"ELEVATION_ROLE\",\"ELEVATION_DURATION\",\"GENERIC_INFO\",\"COMPLIANCE_EVENT_TYPE\",\"O365_ACCOUNT_ID\"]");

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			// The left join attaches the secondary columns to each main row by OBJECT_ID.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365UnifiedAuditLogs"));
			selectQuery.addJoin(new Join("O365UnifiedAuditLogs", "O365UnifiedAuditLogs1", new String[] { "OBJECT_ID" },
					new String[] { "OBJECT_ID" }, Join.LEFT_JOIN));
			// Limits each batch to 50,000 rows; later batches see different rows only because each
			// batch deletes what it read.
			selectQuery.setRange(new Range(0, 50000));

			Row uR = new Row("O365UnifiedAuditLogs");
			Row uR1 = new Row("O365UnifiedAuditLogs1");
			ArrayList<String> tColumns = new ArrayList<>();

			// Select every column once, preferring the O365UnifiedAuditLogs copy
			for (Object column : uR.getColumns()) {
				String column1 = (String) column;
				if (!tColumns.contains(column1)) {
					selectQuery.addSelectColumn(Column.getColumn("O365UnifiedAuditLogs", column1));
					tColumns.add(column1);
				}
			}
			for (Object column : uR1.getColumns()) {
				String column1 = (String) column;
				if (!tColumns.contains(column1)) {
					selectQuery.addSelectColumn(Column.getColumn("O365UnifiedAuditLogs1", column1));
					tColumns.add(column1);
				}
			}

			// Sorts by account id, in descending order as the second argument is false.
			SortColumn sortColumn = new SortColumn(Column.getColumn("O365UnifiedAuditLogs","O365_ACCOUNT_ID"), false, false);
			selectQuery.addSortColumn(sortColumn);
			logger.log(Level.INFO, relationalAPI.getSelectSQL(selectQuery));
			int count = 0;
			String tableName = "";
			// Collected rows and their source OBJECT_ID values are held per target table until the
			// next flush. The two maps are kept in step, with each id added alongside its row.
			Hashtable<String, ArrayList<Row>> rows = new Hashtable<>();
			rows.put("O365AzureADAuditLogs", new ArrayList<>());
			rows.put("O365SharePointAuditLogs", new ArrayList<>());
			rows.put("O365SwayAuditLogs", new ArrayList<>());
			rows.put("O365ComplianceAuditLogs", new ArrayList<>());

			Hashtable<String, ArrayList<String>> ids = new Hashtable<>();
			ids.put("O365AzureADAuditLogs", new ArrayList<String>());
			ids.put("O365SharePointAuditLogs", new ArrayList<String>());
			ids.put("O365SwayAuditLogs", new ArrayList<String>());
			ids.put("O365ComplianceAuditLogs", new ArrayList<String>());

			JSONArray columns = null;
			// OBJECT_ID values of rows that match no target table; they are deleted after the
			// loop.
			List<String> unknownWorkloads = new ArrayList<>();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			logger.log(Level.INFO, "Dataset obtained..starting migration");
			while (dataSet.next()) {
				available = true;
				String workLoad = dataSet.getAsString("WORKLOAD");
				String recordType = dataSet.getAsString("RECORD_TYPE");
				tableName = null;
				// Tests are tried in order and the first match wins. For example, WORKLOAD
				// "OneDrive" with RECORD_TYPE "8" goes to the Azure AD table, because the record
				// type matches the first test.
				if ("AzureActiveDirectory".equalsIgnoreCase(workLoad) || "8".equalsIgnoreCase(recordType)
						|| "15".equalsIgnoreCase(recordType) || "9".equalsIgnoreCase(recordType)) {
					tableName = "O365AzureADAuditLogs";
					columns = adNewColumns;
				} else if ("SharePoint".equalsIgnoreCase(workLoad) || "OneDrive".equalsIgnoreCase(workLoad)
						|| "4".equalsIgnoreCase(recordType) || "14".equalsIgnoreCase(recordType)
						|| "6".equalsIgnoreCase(recordType)) {
					tableName = "O365SharePointAuditLogs";
					columns = spNewColumns;
				} else if ("Sway".equalsIgnoreCase(workLoad) || "12".equalsIgnoreCase(recordType)) {
					tableName = "O365SwayAuditLogs";
					columns = swayNewColumns;
				} else if ("Compliance".equalsIgnoreCase(workLoad)
						|| "DataCenterSecurity".equalsIgnoreCase(workLoad)
						|| "SecurityComplianceCenter".equalsIgnoreCase(workLoad) 
						|| "11".equalsIgnoreCase(recordType) || "18".equalsIgnoreCase(recordType) || "24".equalsIgnoreCase(recordType)) {
					tableName = "O365ComplianceAuditLogs";
					columns = compNewColumns;
				}
				if (tableName != null) {
					Row r = new Row(tableName);
					for (int i = 0; i < columns.length(); i++) {
						// Renames shared with the insert-based migration: the old OBJECT_ID
						// becomes AUDIT_LOG_ID and TARGET_OBJECT becomes OBJECT_ID.
						if (columns.getString(i).equalsIgnoreCase("AUDIT_LOG_ID")) {
							r.set(columns.getString(i), dataSet.getValue("OBJECT_ID"));
						} else if (columns.getString(i).equalsIgnoreCase("OBJECT_ID")) {
							r.set(columns.getString(i), dataSet.getValue("TARGET_OBJECT"));
						} else if (columns.getString(i).equalsIgnoreCase("CREATION_TIME_IN_MILLIS")) {
							// The millisecond value comes from the Java Date, not from SQL; a null
							// CREATION_TIME throws here and ends the batch.
							Date date = dataSet.getAsDate("CREATION_TIME");
							r.set(columns.getString(i), date.getTime());
						} else if (columns.getString(i).equalsIgnoreCase("AUDIT_LOG_SCOPE")) {
							// AUDIT_LOG_SCOPE has no source column in the unified tables, so it is
							// set to null.
							r.set(columns.getString(i), null);
						} else {
							// Every other target column is read from the result set under the same
							// name.
							r.set(columns.getString(i), dataSet.getValue(columns.getString(i)));
						}
					}
					// count increases only for classified rows, so flushes happen after every
					// 5,000 rows routed to a target table.
					rows.get(tableName).add(r);
					ids.get(tableName).add((String) dataSet.getValue("OBJECT_ID"));
					count++;
				} else {
					unknownWorkloads.add((String) dataSet.getValue("OBJECT_ID"));
					logger.log(Level.INFO, "Unknown workload:", workLoad);
					logger.log(Level.INFO, "Unknown recordtype:", recordType);
				}

				// Flush collected rows to the new tables periodically
				if (count % 5000 == 0) {
					// For each table, rows whose key is already stored are dropped, the rest are
					// inserted, and then the source rows are deleted from both unified tables
					// before the buffers are reset.
					logger.log(Level.INFO, "Updating to new tables... " + count);
					ArrayList<String> tables = new ArrayList<>();
					tables.add("O365AzureADAuditLogs");
					tables.add("O365SharePointAuditLogs");
					tables.add("O365SwayAuditLogs");
					tables.add("O365ComplianceAuditLogs");

					for (String table : tables) {
						WritableDataObject writableDataObject = new WritableDataObject();
						ArrayList<String> list = ids.get(table);
						ArrayList<Row> rowList = rows.get(table);
						logger.log(Level.INFO, table + ":" + rowList.size());
						String[] pks = list.toArray(new String[list.size()]);
						Column col = Column.getColumn(table, "AUDIT_LOG_ID");
						Criteria crit = new Criteria(col, pks, QueryConstants.IN, false);
						// Fetches the target rows whose AUDIT_LOG_ID is among this buffer's ids,
						// so that rows moved by an earlier run are not inserted twice.
						DataObject obj = CommonUtil.getPersistence().get(table, crit);
						for (Row logRow : rowList) {
							Row oldRow = obj.getRow(table, logRow);
							if (oldRow == null) {
								writableDataObject.addRow(logRow);
							}
						}
						CommonUtil.getPersistenceLite().update(writableDataObject);
						crit = new Criteria(Column.getColumn("O365UnifiedAuditLogs", "OBJECT_ID"), pks,
								QueryConstants.IN, false);
						// Source rows are deleted by OBJECT_ID in both unified tables, including
						// those skipped as already present, so the next batch does not read them
						// again.
						CommonUtil.getPersistenceLite().delete(crit);
						crit = new Criteria(Column.getColumn("O365UnifiedAuditLogs1", "OBJECT_ID"), pks,
								QueryConstants.IN, false);
						CommonUtil.getPersistenceLite().delete(crit);
						// The buffers are replaced rather than cleared, starting the next group at
						// zero.
						ids.put(table, new ArrayList<String>());
						rows.put(table, new ArrayList<Row>());
					}
				}
			}
			logger.log(Level.INFO, "dataSet finished..");

			ArrayList<String> tables = new ArrayList<>();
			tables.add("O365AzureADAuditLogs");
			tables.add("O365SharePointAuditLogs");
			tables.add("O365SwayAuditLogs");
			tables.add("O365ComplianceAuditLogs");

			for (String table : tables) {
				logger.log(Level.INFO, "Updating to new tables outside..." + table);
				WritableDataObject writableDataObject = new WritableDataObject();
				ArrayList<String> list = ids.get(table);
				ArrayList<Row> rowList = rows.get(table);
				logger.log(Level.INFO, table + ":" + rowList.size());
				// The final flush is skipped for tables whose buffer is empty.
				if (!rowList.isEmpty()) {

					String[] pks = list.toArray(new String[list.size()]);
					Column col = Column.getColumn(table, "AUDIT_LOG_ID");
					Criteria crit = new Criteria(col, pks, QueryConstants.IN, false);
					DataObject obj = CommonUtil.getPersistence().get(table, crit);
					for (Row logRow : rowList) {
						Row oldRow = obj.getRow(table, logRow);
						if (oldRow == null) {
							writableDataObject.addRow(logRow);
						}
					}
					CommonUtil.getPersistenceLite().update(writableDataObject);
					crit = new Criteria(Column.getColumn("O365UnifiedAuditLogs", "OBJECT_ID"), pks, QueryConstants.IN,
							false);
					CommonUtil.getPersistenceLite().delete(crit);
					crit = new Criteria(Column.getColumn("O365UnifiedAuditLogs1", "OBJECT_ID"), pks, QueryConstants.IN,
							false);
					CommonUtil.getPersistenceLite().delete(crit);
					ids.put(table, new ArrayList<String>());
					rows.put(table, new ArrayList<Row>());
				}
			}

			// Unknown rows are deleted from both unified tables so that the next batch does not
			// read them again.
			if (!unknownWorkloads.isEmpty() && unknownWorkloads.size() > 0) {
				Object[] workLoads = unknownWorkloads.toArray();
				logger.info("UNKNOWN OBJCTS :  " + Arrays.toString(workLoads));
				Criteria crit = new Criteria(Column.getColumn("O365UnifiedAuditLogs", "OBJECT_ID"), workLoads,
						QueryConstants.IN, false);
				CommonUtil.getPersistenceLite().delete(crit);
				crit = new Criteria(Column.getColumn("O365UnifiedAuditLogs1", "OBJECT_ID"), workLoads, QueryConstants.IN,
						false);
				CommonUtil.getPersistenceLite().delete(crit);
			}

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		logger.log(Level.INFO, "Batch completed.. available for next migration:"+available);
		return available;
	}

	/**
	 * Backfills AUDIT_LOG_ID from OBJECT_ID and DATE_IN_MILLIS from DATE on
	 * O365ExchangeAdminActivity and each of its meta tables, but only where AUDIT_LOG_ID is null.
	 * Errors are logged and stop the remaining tables.
	 */
	public static void updateExchangeAdminTable() {
		logger.log(Level.INFO, "updateExchangeAdminTable invoked");
		try {
			ArrayList<String> tables = DBMetaDataHandler.getInstance().getMetaTableNames("O365ExchangeAdminActivity",
					null, null);
			// The base table is appended after the meta table names, so it is processed last.
			tables.add("O365ExchangeAdminActivity");
			for (String table : tables) {
				logger.log(Level.INFO, "Table to update " + table);
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
				selectQuery.addSelectColumn(Column.getColumn(table, "AUDIT_LOG_ID"));
				// The query is limited to one row with a null AUDIT_LOG_ID; the count is used only
				// to decide whether the table needs the update.
				Range range = new Range(1, 1);
				SortColumn sortColumn = new SortColumn(Column.getColumn(table, "O365_ACCOUNT_ID"), true);
				selectQuery.addSortColumn(sortColumn);
				selectQuery.setRange(range);
				selectQuery.setCriteria(new Criteria(Column.getColumn(table, "AUDIT_LOG_ID"), null, QueryConstants.EQUAL));
				logger.info(RelationalAPI.getInstance().getSelectSQL(selectQuery));
				int count = DBUtil.getQueryResultCount(selectQuery);
				if (count > 0) {
					logger.log(Level.INFO, "Updating "+ table+" count "+count);
					UpdateQuery updateQuery = new UpdateQueryImpl(table);
					// Uses the same null filter as the check, so rows that already have an
					// AUDIT_LOG_ID are never rewritten.
					updateQuery.setCriteria(new Criteria(Column.getColumn(table, "AUDIT_LOG_ID"), null, QueryConstants.EQUAL));
					updateQuery.setUpdateColumn("AUDIT_LOG_ID", Column.getColumn(table, "OBJECT_ID"));
					// DATE_IN_MILLIS is computed in SQL with the same DATETIME_TO_MILLIS function
					// and "1970-01-01" argument that the audit migration uses.
					Function castDate = Column.createFunction("DATETIME_TO_MILLIS",
							new Object[] { Column.getColumn(table, "DATE", "DATE"), "1970-01-01" });
					castDate.setType(Types.BIGINT);
					updateQuery.setUpdateColumn("DATE_IN_MILLIS", castDate);
					CommonUtil.getPersistenceLite().update(updateQuery);
				}else {
					logger.log(Level.INFO, "No data to update for "+table);
				}

			}

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		logger.log(Level.INFO, "updateExchangeAdminTable completed");
	}

	/**
	 * Inserts an O365ArchivedFiles row with status "Added" and returns its ARCHIVED_FILE_ID, or
	 * null if any step fails. The row also records the earliest and latest values of eventColumn
	 * among the archiveTable rows matching criteria. Synchronized on the class together with
	 * updateFileName and getArchiveFileInstance.
	 */
	public static synchronized Long getArchiveFileId(Long archiveConfigId, String folderpath, String table,
			String archiveTable, Long profileId, int count, Long accountId, String zipFile, String password,
			Long profileArchiveId, String eventColumn, Criteria criteria) {
		Long fileId = null;
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().constructDataObject();
			Row r = new Row("O365ArchivedFiles");
			r.set("ARCHIVE_CONFIG_ID", archiveConfigId);
			r.set("ARCHIVED_FILE_PATH", folderpath);
			// "Added" marks a file whose archive has not finished; getArchivedFiles hides rows in
			// this state until updateFileName changes it.
			r.set("ARCHIVED_FILE_STATUS", "Added");
			r.set("ARCHIVED_FILE_PARENT_TABLE", table);
			r.set("ARCHIVED_FILE_SOURCE_TABLE", archiveTable);
			r.set("ARCHIVED_FILE_ZIP_NAME", zipFile);
			r.set("ARCHIVED_FILE_PASSWORD", password);
			r.set("ARCHIVED_ROWS_COUNT", count);
			r.set("O365_ACCOUNT_ID", accountId);
			r.set("ARCHIVED_DATE", new Timestamp(System.currentTimeMillis()));
			r.set("ARCHIVED_FILE_FORMAT", DBUtil.getDBServer());
			// The minimum and maximum are read as strings. A key is missing when the query gave no
			// row or a null, because org.json drops keys put with null.
			JSONObject extremeValues = getExtremeValues(archiveTable, eventColumn, criteria);
			// Expects strings in the form "yyyy-MM-dd HH:mm:ss" and reads them as UTC.
			SimpleDateFormat  sf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
			sf.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Only the leading "yyyy-MM-dd HH:mm:ss" part is parsed; a missing MIN_VALUE stores
			// null.
			r.set("START_TIME_IN_MILLIS", extremeValues.has("MIN_VALUE") ? sf.parse(extremeValues.getString("MIN_VALUE")).getTime(): null);
			r.set("END_TIME_IN_MILLIS", extremeValues.has("MAX_VALUE") ? sf.parse(extremeValues.getString("MAX_VALUE")).getTime(): null);
			dataObject.addRow(r);
			CommonUtil.getPersistenceLite().add(dataObject);
			// The generated id is read from the row after the add; a failure before this point
			// leaves fileId null.
			fileId = (Long) r.get("ARCHIVED_FILE_ID");
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);

		}
		return fileId;
	}

	/**
	 * Completes a file record created by getArchiveFileId: it overwrites the row's fields, sets
	 * the file name and the status "Archived", and links the file to a profile configuration
	 * through a new O365ProfileArchivedFiles row. Both changes go in one update, and the method
	 * returns true only if that update succeeds.
	 */
	public static synchronized boolean updateFileName(String fileName, Long archiveFileId, Long archiveConfigId,
			String folderpath, String table, String archiveTable, Long profileId, int count, Long accountId,
			String zipFile, String password, Long profileArchiveId) {
		boolean added = false;
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ArchivedFiles",
					new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID"), archiveFileId,
							QueryConstants.EQUAL));
			Row r = dataObject.getFirstRow("O365ArchivedFiles");
			r.set("ARCHIVE_CONFIG_ID", archiveConfigId);
			r.set("ARCHIVED_FILE_PATH", folderpath);
			r.set("ARCHIVED_FILE_NAME", fileName);
			// Changing the status from "Added" and setting a file name makes the record visible to
			// getArchivedFiles.
			r.set("ARCHIVED_FILE_STATUS", "Archived");
			r.set("ARCHIVED_FILE_PARENT_TABLE", table);
			r.set("ARCHIVED_FILE_SOURCE_TABLE", archiveTable);
			r.set("ARCHIVED_FILE_ZIP_NAME", zipFile);
			r.set("ARCHIVED_FILE_PASSWORD", password);
			r.set("ARCHIVED_ROWS_COUNT", count);
			r.set("O365_ACCOUNT_ID", accountId);
			r.set("ARCHIVED_DATE", new Timestamp(System.currentTimeMillis()));
			r.set("ARCHIVED_FILE_ID", archiveFileId);
			r.set("ARCHIVED_FILE_FORMAT", DBUtil.getDBServer());
			dataObject.updateRow(r);
			// The link row ties the file to profileArchiveId; getArchivedFiles joins through it to
			// show the profile and service.
			Row profile = new Row("O365ProfileArchivedFiles");
			profile.set("PROFILE_ARCHIVE_CONFIG_ID", profileArchiveId);
			profile.set("ARCHIVED_FILE_ID", archiveFileId);
			dataObject.addRow(profile);
			CommonUtil.getPersistenceLite().update(dataObject);
			added = true;

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);

		}

		return added;
	}

	/**
	 * Deletes the O365ArchivedFiles row with this id. The zip on disk is not touched, and database
	 * errors are logged only.
	 */
	public static void deleteArchiveFile(Long instance) {
		Criteria criteria = new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID"), instance,
				QueryConstants.EQUAL);
		try {
			CommonUtil.getPersistenceLite().delete(criteria);
		} catch (DataAccessException e) {
			logger.log(Level.INFO, e.getMessage(), e);

		}
	}

	/**
	 * The first call after start-up seeds the counter with the highest stored ARCHIVED_FILE_ID.
	 * Every call increments before returning. For example, if the stored maximum is 41, the calls
	 * return 42, 43, 44. It returns null if the seeding fails. The method is synchronized so that
	 * the null check and the seeding happen once, and two threads never receive the same value.
	 */
	public static synchronized Long getArchiveFileInstance() {
		// Checked and seeded inside the synchronized method, so concurrent first calls seed only
		// once.
		if (fileInstance == null) {
			// Seed the counter from the highest stored file id
			Column column = Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID").maximum();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ArchivedFiles"));
			selectQuery.addSelectColumn(column);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			Connection connection = null;
			DataSet dataset = null;
			try {
				connection = relationalAPI.getConnection();
				dataset = relationalAPI.executeQuery(selectQuery, connection);
				// The seed is the MAX aggregate of ARCHIVED_FILE_ID as a long; an aggregate query
				// normally returns one row even when the table is empty.
				if (dataset.next()) {
					fileInstance = new AtomicLong(dataset.getAsLong(1));
				} else {
					fileInstance = new AtomicLong(1);
				}
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);

			} finally {
				DBUtil.safeClose(connection, dataset);
			}

			if (fileInstance == null) {
				return null;
			}
		}

		// This is only reached once the counter has been seeded, so the next value is always one
		// above the last value handed out or stored.
		return fileInstance.incrementAndGet();
	}

	/**
	 * Returns one page of finished archived files for a configuration, filtered by service,
	 * profile and status, sorted and paged according to the request. The result holds FILES, NAV
	 * with page numbers and counts, and the sort column and order actually used. On any exception
	 * the partly filled result is returned and the error is only logged.
	 */
	public static JSONObject getArchivedFiles(JSONObject details) {
		JSONObject result = new JSONObject();
		DataSet ds = null;
		Connection con = null;
		try {

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ArchivedFiles"));
			selectQuery.addJoin(new Join("O365ArchivedFiles", "O365ProfileArchivedFiles",
					new String[] { "ARCHIVED_FILE_ID" }, new String[] { "ARCHIVED_FILE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("O365ProfileArchivedFiles", "O365ProfileArchiveSettings",
					new String[] { "PROFILE_ARCHIVE_CONFIG_ID" }, new String[] { "PROFILE_ARCHIVE_CONFIG_ID" },
					Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("O365ProfileArchiveSettings", "O365ProfileDetails",
					new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.LEFT_JOIN));
			Row f = new Row("O365ArchivedFiles");
			List<String> columns = new ArrayList<>();
			for (String column : f.getColumns()) {
				selectQuery.addSelectColumn(
						Column.getColumn("O365ArchivedFiles", column, "O365ArchivedFiles/" + column));
				columns.add("O365ArchivedFiles/" + column);
			}
			selectQuery.addSelectColumn(Column.getColumn("O365ProfileDetails", "SERVICE_DISPLAY_NAME",
					"O365ProfileDetails/SERVICE_DISPLAY_NAME"));
			selectQuery.addSelectColumn(
					Column.getColumn("O365ProfileDetails", "O365_SERVICE", "O365ProfileDetails/O365_SERVICE"));
			selectQuery.addSelectColumn(Column.getColumn("O365ProfileDetails", "CATEGORY", "O365ProfileDetails/CATEGORY"));
			selectQuery.addSelectColumn(Column.getColumn("O365ProfileArchivedFiles", "PROFILE_ARCHIVE_CONFIG_ID",
					"O365ProfileArchivedFiles/PROFILE_ARCHIVE_CONFIG_ID"));
			selectQuery.addSelectColumn(Column.getColumn("O365ProfileArchivedFiles", "ARCHIVED_FILE_ID",
					"O365ProfileArchivedFiles/ARCHIVED_FILE_ID"));
			selectQuery.addSelectColumn(
					Column.getColumn("O365ProfileDetails", "DISPLAY_NAME", "O365ProfileDetails/DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("O365ProfileArchiveSettings", "PROFILE_ID",
					"O365ProfileArchiveSettings/PROFILE_ID"));

			// A missing ARCHIVE_CONFIG_ID becomes 0 through optLong.
			Criteria c = new Criteria(Column.getColumn("O365ProfileArchiveSettings", "ARCHIVE_CONFIG_ID"),
					details.optLong("ARCHIVE_CONFIG_ID"), QueryConstants.EQUAL);

			// A service of "-1" means every service, so no service filter is added.
			if (details.has("O365_SERVICE") && !details.getString("O365_SERVICE").equalsIgnoreCase("-1")) {
				c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "O365_SERVICE"),
						details.get("O365_SERVICE"), QueryConstants.EQUAL));
			}
			// A PROFILE_ID of -1 likewise means every profile.
			if (details.has("PROFILE_ID") && !Objects.equals(details.getLong("PROFILE_ID"), -1L)) {
				c = c.and(new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), details.get("PROFILE_ID"),
						QueryConstants.EQUAL));
			}
			// The status filter is a CONTAINS match, so a partial value matches any status that
			// includes it.
			if (details.has("ARCHIVE_STATUS")) {
				c = c.and(new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_STATUS"),
						details.get("ARCHIVE_STATUS"), QueryConstants.CONTAINS, false));
			}
			// Rows still marked "Added" or lacking a file name are always excluded; they belong to
			// archive runs that have not finished.
			c = c.and(new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_STATUS"), "Added",
					QueryConstants.NOT_EQUAL, false));

			c = c.and(new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_NAME"), null,
					QueryConstants.NOT_EQUAL));
			selectQuery.setCriteria(c);
			SortColumn sortColumn = null;
			String sortCol = "ARCHIVED_DATE";
			String sortTable = "O365ArchivedFiles";
			// Only O365_SERVICE, CATEGORY, or a column of O365ArchivedFiles matched regardless of
			// case is accepted; any other name falls back to ARCHIVED_DATE.
			if (details.has("SORT_COLUMN")) {
				String requestedCol = details.getString("SORT_COLUMN");
				if (requestedCol.equalsIgnoreCase("O365_SERVICE")) {
					sortCol = "O365_SERVICE";
					sortTable = "O365ProfileDetails";
				} else if (requestedCol.equalsIgnoreCase("CATEGORY")) {
					sortCol = "CATEGORY";
					sortTable = "O365ProfileDetails";
				} else {
					// Uses the table's own spelling of the column name, so "archived_date" becomes
					// ARCHIVED_DATE.
					for (String column : f.getColumns()) {
						if (column.equalsIgnoreCase(requestedCol)) {
							sortCol = column;
							break;
						}
					}
				}
			}
			// optBoolean defaults to false, so without SORT_ASC the sort is descending.
			sortColumn = new SortColumn(Column.getColumn(sortTable, sortCol, sortTable + "/" + sortCol),
					details.optBoolean("SORT_ASC"));

			selectQuery.addSortColumn(sortColumn);
			result.put("SORT_COLUMN", sortCol);
			result.put("SORT_ASC", details.optBoolean("SORT_ASC"));
			// Without NAV the request gets page 1 with 25 rows.
			JSONObject nav = details.optJSONObject("NAV");
			if (nav == null) {
				nav = new JSONObject();
				nav.put("PAGE", 1);
				nav.put("ROWS", 25);
			}
			DBQuery dbQuery = new DBQuery(selectQuery);
			dbQuery.setUnionQuery(false);
			int size = dbQuery.getCount();
			int count = nav.optInt("ROWS", 25);
			int page = nav.optInt("PAGE", 1);
			// A row count of 0 is treated as 1 to avoid dividing by zero. Example: 53 files with
			// 25 rows per page gives maxPage 2.
			int maxPage = size / (count != 0 ? count : 1);
			// Page -1 or beyond the end goes to the last page
			if (page == -1 || page > maxPage) {
				if (size % (count != 0 ? count : 1) == 0) {
					page = maxPage;
				} else {
					page = maxPage + 1;
				}
			}
			// Continuing the example, page -1 or 9 becomes page 3, because 53 % 25 = 3 leaves a
			// partial last page.
			nav.put("PAGE", page != 0 ? page : 1);
			// The 1-based number of the first row on the page: for page 3 of 25 rows it is 1 + 75
			// − 25 = 51, and it is 0 when nothing matches.
			nav.put("START_COUNT", size != 0 ? 1 + ((count * page) - count) : 0);
			nav.put("TOTAL_COUNT", size);
			// Uses the same start formula for the query range; with the example values the query
			// fetches 25 rows from position 51, and 3 exist.
			Range r = new Range(1 + ((count * page) - count), count);
			dbQuery.setRange(r);
			JSONArray files = new JSONArray();
			RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			ds = relAPI.executeQuery(dbQuery.getSelectSQL(), con);

			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			// Dates are formatted in the time zone set up for the current user by TimeZoneHandler.
			SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());

			while (ds.next()) {
				JSONObject file = new JSONObject();
				for (String col : columns) {
					// Column aliases have the form "table/column"; the table prefix is removed, so
					// keys appear as plain column names.
					file.put(col.substring(col.indexOf("/") + 1), ds.getValue(col));
				}

				// Stored display names are resource keys and are translated with the default
				// bundle.
				file.put("SERVICE_DISPLAY_NAME", rb.getString(ds.getAsString("O365ProfileDetails/SERVICE_DISPLAY_NAME")));
				file.put("DISPLAY_NAME", rb.getString(ds.getAsString("O365ProfileDetails/DISPLAY_NAME")));
				Timestamp date = (Timestamp) ds.getValue("O365ArchivedFiles/ARCHIVED_DATE");
				file.put("ARCHIVED_DATE", sdf.format(date));
				// getTimezoneOffset gives the JVM's offset in minutes (UTC minus local), and
				// multiplying by 60,000 converts it to milliseconds. At UTC+5:30 the offset is
				// −330, so 19,800,000 ms is subtracted before formatting. A null value is shown as
				// "-".
				file.put("START_TIME_IN_MILLIS", ds.getValue("O365ArchivedFiles/START_TIME_IN_MILLIS") == null ? "-"
						: sdf.format(ds.getAsLong("O365ArchivedFiles/START_TIME_IN_MILLIS")
						+ (date.getTimezoneOffset() * 60000)));
				file.put("END_TIME_IN_MILLIS", ds.getValue("O365ArchivedFiles/END_TIME_IN_MILLIS") == null ? "-"
						: sdf.format(ds.getAsLong("O365ArchivedFiles/END_TIME_IN_MILLIS")
						+ (date.getTimezoneOffset() * 60000)));
				file.put("RESTORED_DATE",
						ds.getValue("O365ArchivedFiles/RESTORED_DATE") == null ? "-"
								: sdf.format((Timestamp) ds.getValue("O365ArchivedFiles/RESTORED_DATE")));
				// IN_USE is true when ArchiveHandler.fileIds contains this file's id.
				file.put("IN_USE", ArchiveHandler.fileIds.contains(ds.getValue("O365ArchivedFiles/ARCHIVED_FILE_ID")));
				files.put(file);
			}
			// Continuing the example, page 3 ends at 50 + 3 = 53.
			nav.put("END_COUNT", size != 0 ? (count * page) - count + files.length() : 0);

			result.put("FILES", files);
			result.put("NAV", nav);

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			DBUtil.safeClose(con, ds);
		}
		return result;
	}

	/**
	 * Returns true only when the zip exists at ARCHIVED_FILE_PATH, is a valid zip, and contains an
	 * entry named ARCHIVED_FILE_NAME. No password is needed, because only the entry headers are
	 * read.
	 */
	public static boolean checkFileExists(JSONObject file) throws JSONException, ZipException {
		boolean exists = false;

		String zipPath = file.getString("ARCHIVED_FILE_PATH") + File.separator
				+ file.getString("ARCHIVED_FILE_ZIP_NAME");
		File Zfile = new File(zipPath);
		if (Zfile.exists()) {
			ZipFile zipFile = new ZipFile(Zfile);
			if (zipFile.isValidZipFile()) {

				FileHeader header = zipFile.getFileHeader(file.getString("ARCHIVED_FILE_NAME"));
				if (header != null) {
					exists = true;
				}
			}

		}
		return exists;
	}

	/**
	 * Tags the event with the archive activity category and passes it to
	 * HDTAuditHandler.updateHDDAudit with false; failures are logged only.
	 */
	public static void addToHDDAudit(JSONObject event) {
		try {
			event.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_ARCHIVE);
			HDTAuditHandler.updateHDDAudit(event, false);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Starts a background thread that runs an archive cycle unless ArchiveHandler reports that one
	 * is already running. The cycle archives table data, splits tables by size, then writes the
	 * archive tables to files. The caller returns at once; exceptions are logged on the new
	 * thread.
	 */
	public static void startArchive() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (!ArchiveHandler.getInstance().isIsArchiveToFileInProgress()) {
						logger.log(Level.INFO, "Native Queue:" + NativeExecutionQueue.isQueueRunning);
						// The lock is on the anonymous Runnable, which no other code can reach, so
						// wait(10000) serves as a 10-second pause between checks of the native
						// queue.
						synchronized (this) {
							while (NativeExecutionQueue.isQueueRunning) {
								wait(10000);
							}
						}
						logger.log(Level.INFO, "Split tables by policy");
						// The order is fixed: data is moved by policy, the tables are split, and
						// only then are the archive tables written to files.
						DataArchiver.getInstance().archiveTableData();
						DataArchiver.getInstance().splitTablesBySize(true, false);
						logger.log(Level.INFO, "Archiving tables to files");
						ArchiveHandler.getInstance().archiveTablesToFile(null);
					}

				} catch (Exception e) {
					logger.log(Level.INFO, e.getMessage(), e);
				}

			}
		}).start();
	}

	/**
	 * Fills in START_TIME_IN_MILLIS and END_TIME_IN_MILLIS for archived files that lack either
	 * value. Restored files are measured from their restored table, and other files from the CSV
	 * inside their zip, using the days column from the parent table's archive policy. All changes
	 * are written in a single update at the end, so an exception part way through writes none of
	 * them.
	 */
	public static void updateArchivedFilesTable() {
		try {
			Criteria c = new Criteria(Column.getColumn("O365ArchivedFiles", "START_TIME_IN_MILLIS"), null,
					QueryConstants.EQUAL);
			c = c.or(new Criteria(Column.getColumn("O365ArchivedFiles", "END_TIME_IN_MILLIS"), null,
					QueryConstants.EQUAL));
			DataObject fileObj = CommonUtil.getPersistenceLite().get("O365ArchivedFiles", c);
			DataObject archivePolicyObj = CommonUtil.getPersistenceLite().get("O365TableArchivePolicy",
					(Criteria) null);
			DataObject archiveConfigObj = CommonUtil.getPersistenceLite().get("O365ArchiveConfiguration",
					(Criteria) null);
			if (!fileObj.isEmpty()) {
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
				sf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Iterator iterator = fileObj.getRows("O365ArchivedFiles");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String parentTable = (String) row.get("ARCHIVED_FILE_PARENT_TABLE");
					// getRow returns null when the parent table has no archive policy row, and the
					// resulting exception stops the whole method.
					String daysColumn = (String) archivePolicyObj
							.getRow("O365TableArchivePolicy", new Criteria(
									Column.getColumn("O365TableArchivePolicy", "TABLE_NAME"), parentTable, QueryConstants.EQUAL))
							.get("DAYS_COLUMN");
					String fileName = (String) row.get("ARCHIVED_FILE_NAME");

					if (row.get("ARCHIVED_FILE_RESTORED_TABLE") == null) {
						// Not restored: read the time range from the archived CSV inside the zip
						String parentPath = (String) row.get("ARCHIVED_FILE_PATH");
						String zipName = (String) row.get("ARCHIVED_FILE_ZIP_NAME");
						String zipPath = parentPath + File.separator + zipName;
						String password = (String) row.get("ARCHIVED_FILE_PASSWORD");
						logger.log(Level.INFO, fileName + " not restored. Hence calculating from file...");
						File zipFile = new File(zipPath);
						if (zipFile.exists()) {

							// The temporary extraction folder is created under the account's
							// archive directory.
							String dir = (String) archiveConfigObj
									.getRow("O365ArchiveConfiguration", new Criteria(
											Column.getColumn("O365ArchiveConfiguration", "O365_ACCOUNT_ID"),
											row.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL))
									.get("ARCHIVE_TO_DIRECTORY");
							// A subfolder named with the current time in milliseconds keeps
							// extractions separate; it is deleted in the finally block.
							dir = dir + "//" + System.currentTimeMillis();

							ZipFile zip = new ZipFile(zipFile);
							// Each file record carries its own zip password, which is set before
							// extraction.
							zip.setPassword(password);
							if (zip.isValidZipFile()) {
								zip.extractFile(fileName, dir);
								String tempFile = dir + File.separator + fileName;
								Reader in = new FileReader(tempFile);
								try {
									// The format is pipe-delimited with a backslash escape and a
									// header row, and \N is read as null.
									CSVFormat format = CSVFormat.DEFAULT.withDelimiter('|').withEscape('\\')
											.withIgnoreEmptyLines(false).withQuote('"').withRecordSeparator('\n')
											.withNullString("\\N").withFirstRecordAsHeader();
									CSVParser records = format.parse(in);

									Map<String, Integer> headerMap = records.getHeaderMap();
									Integer daysColumnIndex = null;

									// The days column is matched to a CSV header regardless of
									// case; without a match the row is left unchanged and only
									// logged.
									for (String header : headerMap.keySet()) {
										if (daysColumn.equalsIgnoreCase(header)) {
											daysColumnIndex = headerMap.get(header);
											break;
										}
									}

									if (daysColumnIndex != null) {
										Long startTime = null;
										Long endTime = null;
										for (CSVRecord record : records) {

											// Each value is parsed with the UTC "yyyy-MM-dd
											// HH:mm:ss" format; a null or unparsable value throws
											// and leaves this file's row unchanged.
											Long currentDate = sf.parse(record.get(daysColumnIndex)).getTime();
											// Tracks the running minimum and maximum. For example,
											// values at 300, 100 and 200 ms give a start of 100
											// and an end of 300.
											startTime = startTime == null ? currentDate
													: startTime > currentDate ? currentDate : startTime;
											endTime = endTime == null ? currentDate
													: endTime < currentDate ? currentDate : endTime;
										}
										row.set("START_TIME_IN_MILLIS", startTime);
										row.set("END_TIME_IN_MILLIS", endTime);
										fileObj.updateRow(row);
									} else {
										logger.log(Level.INFO, "DAYS_COLUMN not found in " + tempFile);
									}
								} catch (Exception e) {
									logger.log(Level.INFO, e.getMessage(), e);
								} finally {
									// Closes the reader before the folder is deleted, so the
									// extracted file is no longer held open.
									in.close();
									FileUtils.deleteQuietly(new File(dir));
								}

							} else {
								logger.log(Level.INFO, zipPath + " is not a valid zip file");
							}

						} else {
							logger.log(Level.INFO, zipPath + " not exists");
						}

					} else {
						// A restored file's range comes from the current MIN and MAX of the days
						// column over its restored table, with no filter.
						String targetTable = (String) row.get("ARCHIVED_FILE_RESTORED_TABLE");
						logger.log(Level.INFO, fileName + " restored. Hence calculating from table " + targetTable);
						JSONObject extremeValues = getExtremeValues(targetTable, daysColumn, null);
						row.set("START_TIME_IN_MILLIS", extremeValues.has("MIN_VALUE") ? sf.parse(extremeValues.getString("MIN_VALUE")).getTime(): null);
						row.set("END_TIME_IN_MILLIS", extremeValues.has("MAX_VALUE") ? sf.parse(extremeValues.getString("MAX_VALUE")).getTime(): null);
						fileObj.updateRow(row);
					}
				}
				// A single update writes every row changed in the loop.
				CommonUtil.getPersistenceLite().update(fileObj);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Returns MIN_VALUE and MAX_VALUE of one column as strings, over the rows matching criteria,
	 * or over all rows when criteria is null. A key is missing when its aggregate is null, and the
	 * object is empty when the query fails.
	 */
	private static JSONObject getExtremeValues(String tableName, String columnName, Criteria criteria) {
		
		Connection connection = null;
		DataSet dataSet = null;
		JSONObject retVal = new JSONObject();
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.setCriteria(criteria);
			// The aliases give stable names for reading the two aggregates back from the result
			// set.
			Column minDateColumn = Column.getColumn(tableName, columnName).minimum();
			minDateColumn.setColumnAlias("MIN_VALUE_COLUMN");
			Column maxDateColumn = Column.getColumn(tableName, columnName).maximum();
			maxDateColumn.setColumnAlias("MAX_VALUE_COLUMN");
			query.addSelectColumn(minDateColumn);
			query.addSelectColumn(maxDateColumn);
			dataSet = relationalAPI.executeQuery(query, connection);
			// An aggregate-only query yields one row; without one, the returned object stays
			// empty.
			if (dataSet.next()) {
				retVal.put("MIN_VALUE", dataSet.getAsString("MIN_VALUE_COLUMN"));
				retVal.put("MAX_VALUE", dataSet.getAsString("MAX_VALUE_COLUMN"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return retVal;
	}
}
