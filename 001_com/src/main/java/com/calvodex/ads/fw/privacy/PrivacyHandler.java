/*
 * Keeps the privacy settings from the ADSPrivacyConfiguration table in a cached JSONObject.
 * getInstance creates the single instance and loads it. updatePrivacyDetails writes the first
 * table row, or adds a row when the table is empty, and then reloads the cache through init. Every
 * getter reads only the cache. PROTECT_EXPORTED_FILES and PROTECT_EXPORTED_BACKUPS are not stored;
 * they are true only when the matching password is non-empty.
 */
package com.calvodex.ads.fw.privacy;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyHandler {

	/**
	 * Created lazily, and only read or written inside getInstance's class lock.
	 */
	static PrivacyHandler privacyConfigInstance = null;
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	/**
	 * init builds a complete new object and then swaps this reference. Because the field is
	 * volatile, readers see either the old object or the new one. It starts out empty, so every
	 * getter throws JSONException until init succeeds.
	 */
	volatile JSONObject privacyConfig = new JSONObject();

	/**
	 * Threads block on the class lock until the first caller has finished init, so no caller gets
	 * an instance that has not been loaded.
	 */
	public static PrivacyHandler getInstance() {
		synchronized (PrivacyHandler.class) {
			if (privacyConfigInstance == null) {
				privacyConfigInstance = new PrivacyHandler();
				privacyConfigInstance.init();
			}
		}
		return privacyConfigInstance;
	}

	/**
	 * All five keys must be present. getBoolean and getString throw JSONException before anything
	 * is written if a key is missing or has the wrong type.
	 */
	public void updatePrivacyDetails(JSONObject privacyConfig) throws Exception {
		DataObject dataObj = CommonUtil.getPersistence().get("ADSPrivacyConfiguration", (Criteria) null);
		Row row = new Row("ADSPrivacyConfiguration");
		boolean addNew = false;
		// An empty table gets a new DataObject and an added row. Otherwise the first existing row
		// is edited in place and updated.
		if (dataObj.isEmpty()) {
			dataObj = CommonUtil.getPersistence().constructDataObject();
			addNew = true;
		} else {
			row = dataObj.getFirstRow("ADSPrivacyConfiguration");
		}
		row.set("IS_PRIVACY_ENABLED", privacyConfig.getBoolean("IS_PRIVACY_ENABLED"));
		row.set("IS_EXPORT_AUDIT_ENABLED", privacyConfig.getBoolean("IS_EXPORT_AUDIT_ENABLED"));
		row.set("IS_ANONYMIZE_PII_ENABLED", privacyConfig.getBoolean("IS_ANONYMIZE_PII_ENABLED"));
		row.set("EXPORT_FILE_PASSWORD", privacyConfig.getString("EXPORT_FILE_PASSWORD"));
		row.set("BACKUP_ZIP_PASSWORD", privacyConfig.getString("BACKUP_ZIP_PASSWORD"));
		if (addNew) {
			dataObj.addRow(row);
			CommonUtil.getPersistence().add(dataObj);
		} else {
			dataObj.updateRow(row);
			CommonUtil.getPersistence().update(dataObj);
		}
		// Reloads the cache so that both the stored flags and the derived PROTECT flags match the
		// new row.
		init();
	}

	private void init() {
		try {
			JSONObject privacyConfig = new JSONObject();
			DataObject dataObj = DataAccess.get("ADSPrivacyConfiguration", (Criteria) null);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("ADSPrivacyConfiguration");
				privacyConfig.put("IS_PRIVACY_ENABLED", row.get("IS_PRIVACY_ENABLED"));
				privacyConfig.put("IS_EXPORT_AUDIT_ENABLED", row.get("IS_EXPORT_AUDIT_ENABLED"));
				privacyConfig.put("IS_ANONYMIZE_PII_ENABLED", row.get("IS_ANONYMIZE_PII_ENABLED"));

				// Defaults make sure the PROTECT and password keys are always present. They are
				// overwritten below only when a stored password is non-empty.
				privacyConfig.put("PROTECT_EXPORTED_FILES", Boolean.valueOf(false));
				privacyConfig.put("EXPORT_FILE_PASSWORD", "");

				privacyConfig.put("PROTECT_EXPORTED_BACKUPS", Boolean.valueOf(false));
				privacyConfig.put("BACKUP_ZIP_PASSWORD", "");

				String exportPassword = (String) row.get("EXPORT_FILE_PASSWORD");
				// A null or "" password leaves PROTECT_EXPORTED_FILES false and
				// EXPORT_FILE_PASSWORD as "". A value such as "x1" sets the flag to true and
				// stores "x1".
				if ((exportPassword != null) && (!exportPassword.equals(""))) {
					privacyConfig.put("PROTECT_EXPORTED_FILES", Boolean.valueOf(true));
					privacyConfig.put("EXPORT_FILE_PASSWORD", exportPassword);
				}

				String zipPassword = (String) row.get("BACKUP_ZIP_PASSWORD");
				if ((zipPassword != null) && (!zipPassword.equals(""))) {
					privacyConfig.put("PROTECT_EXPORTED_BACKUPS", Boolean.valueOf(true));
					privacyConfig.put("BACKUP_ZIP_PASSWORD", zipPassword);
				}

			}
			else
			{
		 // With no row, every flag is false and both passwords are empty.
		 privacyConfig.put("IS_PRIVACY_ENABLED", Boolean.valueOf(false));
		 privacyConfig.put("IS_EXPORT_AUDIT_ENABLED", Boolean.valueOf(false));
		 privacyConfig.put("IS_ANONYMIZE_PII_ENABLED", Boolean.valueOf(false));
		 privacyConfig.put("PROTECT_EXPORTED_FILES", Boolean.valueOf(false));
		 privacyConfig.put("EXPORT_FILE_PASSWORD", "");
		 privacyConfig.put("PROTECT_EXPORTED_BACKUPS", Boolean.valueOf(false));
		 privacyConfig.put("BACKUP_ZIP_PASSWORD", "");
			}
			this.privacyConfig = privacyConfig;
		} catch (Exception e) {
			// On failure the earlier cached object is kept, because the swap above is skipped.
			LOGGER.log(Level.INFO, "Exception while initializing PrivacyHandler..", e);
		}
	}

	public JSONObject getPrivacyConfig() {
		return this.privacyConfig;
	}

	/**
	 * In org.json, put with a null value removes the key. A null column therefore leaves its flag
	 * absent, and the getter then throws JSONException.
	 */
	public Boolean isPrivacyEnabled() throws JSONException {
		return Boolean.valueOf(this.privacyConfig.getBoolean("IS_PRIVACY_ENABLED"));
	}

	public Boolean isExportAuditEnabled() throws JSONException {
		return Boolean.valueOf(this.privacyConfig.getBoolean("IS_EXPORT_AUDIT_ENABLED"));
	}

	public Boolean isAnonymizePIIEnabled() throws JSONException {
		return Boolean.valueOf(this.privacyConfig.getBoolean("IS_ANONYMIZE_PII_ENABLED"));
	}

	public Boolean isProtectExportFilesEnabled() throws JSONException {
		return Boolean.valueOf(this.privacyConfig.getBoolean("PROTECT_EXPORTED_FILES"));
	}

	public Boolean isProtectBackupsEnabled() throws JSONException {
		return Boolean.valueOf(this.privacyConfig.getBoolean("PROTECT_EXPORTED_BACKUPS"));
	}

	public String getExportFilePassword() throws JSONException {
		return this.privacyConfig.getString("EXPORT_FILE_PASSWORD");
	}

	public String getBackupPassword() throws JSONException {
		return this.privacyConfig.getString("BACKUP_ZIP_PASSWORD");
	}
}
