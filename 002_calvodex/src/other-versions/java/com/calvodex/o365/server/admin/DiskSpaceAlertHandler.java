/*
 * Builds disk-usage data for the admin disk-space alert screens, with DiskSpaceHandler doing the
 * measuring. Each detail method passes DiskSpaceHandler a map from a resource-bundle key to the
 * folders, tables or index patterns to measure. It then turns the returned sizes into entries with
 * a localized NAME, raw SIZE and CUSTOMIZED_SIZE. Some entries get an ACTION that depends on the
 * user's menus, admin flags and licensed modules. Table names come from the profile column tables
 * through getTablesList, and index patterns from O365ESIndices through getIndexPattern. Errors are
 * logged at INFO, and each method returns whatever it had built, possibly empty.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;

import java.io.File;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiskSpaceAlertHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Module codes matched against O365ESIndices.MODULE by getIndexPattern; ALERT_MODULE has the
	 * same value as AUDIT_MODULE, 1.
	 */
	private static final int SECURITY_MODULE = 3;
	private static final int AUDIT_MODULE = 1;
	private static final int ALERT_MODULE = AUDIT_MODULE;

	/**
	 * Returns at once; the check runs on a new thread, and any failure in it is only logged.
	 */
	public static void executeDiskSpaceTask() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				logger.log(Level.INFO, "Disk Space Alert Task - Starting.....");
				try {
					JSONObject folderMacro = new JSONObject();
					// The canonical path is the base for every monitored folder, joined with
					// backslash separators.
					String rootFolderPath = new File(DiskSpaceHandler.INSTALL_LOCATION).getCanonicalPath();
					// Each macro maps to a JSONArray of paths, the same shape the database macros
					// use for table lists.
					folderMacro.put("%logsSize%", new JSONArray().put(rootFolderPath + "\\logs"));
					folderMacro.put("%backupSize%", new JSONArray().put(rootFolderPath + "\\backup"));
					folderMacro.put("%archiveSize%", new JSONArray().put(rootFolderPath + "\\archive"));
					folderMacro.put("%scheduledReportsSize%",
							new JSONArray().put(rootFolderPath + "\\omp-schedule-reports"));

					JSONObject dbMacro = new JSONObject();
					dbMacro.put("%auditDataSize%", getTablesList("AUDIT"));
					dbMacro.put("%monitoringDataSize%", getTablesList("MONITORING"));
					// O365AlertMessages is excluded from getTablesList("AUDIT"), so alert rows are
					// counted only under this macro.
					dbMacro.put("%alertDataSize%", new JSONArray().put("O365AlertMessages"));
					DiskSpaceHandler.executeDiskSpaceTask(dbMacro, folderMacro);
					logger.log(Level.INFO, "Disk Space Alert Task - Ending.....");
				} catch (Exception e) {
					logger.log(Level.INFO, "Disk Space Alert Task - Error Occured");
					logger.log(Level.INFO, e.getMessage(), e);
				}

			}
		});
		t.start();
	}

	/**
	 * Only categories with a size above zero are listed. Audit data always gets an action. Alert
	 * and monitoring data get one only when that module is licensed; otherwise they show name and
	 * size alone.
	 */
	public static JSONObject getDBDetails(Long userId) {
		JSONObject dbDetail = new JSONObject();
		try {
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);

			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject split = new JSONObject();

			split.put("o365.admin.disk_space_alerts.report.audit_data", getTablesList("AUDIT"));
			split.put("o365.admin.disk_space_alerts.report.monitoring_data", getTablesList("MONITORING"));
			split.put("o365.admin.disk_space_alerts.report.alert_data", new JSONArray().put("O365AlertMessages"));

			JSONObject dbDetailTemp = DiskSpaceHandler.getDBDetails(split);

			// DB_NAME and DB_SIZE describe the whole database; every other key in the result is
			// one category of the split.
			dbDetail.put("NAME", dbDetailTemp.getString("DB_NAME"));
			long dbSize = dbDetailTemp.getLong("DB_SIZE");
			dbDetail.put("SIZE", dbSize);
			dbDetail.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(dbSize));

			JSONArray contentSplit = new JSONArray();
			JSONArray names = dbDetailTemp.names();
			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				if (name.equals("DB_SIZE") || name.equals("DB_NAME")) {
					continue;
				}
				// getLong throws on a non-numeric value, which ends the loop and returns dbDetail
				// without CONTENT_SPLIT.
				long sizeInBytes = dbDetailTemp.getLong(name);
				if (sizeInBytes > 0) {
					JSONObject temp = new JSONObject();
					temp.put("NAME", rb.getString(name));
					if (name.equals("o365.admin.disk_space_alerts.report.audit_data")) {
						temp.put("ACTION", "archive");
						// Users who lack the ARCHIVE_SETTINGS menu and are not super admin get a
						// help-document redirect instead of the archive action.
						if (!authObject.lhsMenus.contains("ARCHIVE_SETTINGS") && !authObject.isSuperAdmin) {
							temp.put("ACTION", "redirectToArchiveHelpDoc");
						}
						temp.put("ACTION_TEXT", rb.getString("o365.admin.disk_space_alerts.report.archive"));
					} else if (name.equals("o365.admin.disk_space_alerts.report.alert_data")
							&& LicenseManager.getInstance().moduleVsService.containsKey("ALERT")) {
						temp.put("ACTION", "deleteAlerts");
						if (!authObject.lhsMenus.contains("ALERT_PROFILES") && !authObject.isSuperAdmin) {
							temp.put("ACTION", "redirectToDeleteAlertsHelpDoc");
						}
						temp.put("ACTION_TEXT", rb.getString("o365.admin.disk_space_alerts.report.delete_alerts"));
					} else if (name.equals("o365.admin.disk_space_alerts.report.monitoring_data")
							&& LicenseManager.getInstance().moduleVsService.containsKey("MONITORING")) {
						temp.put("ACTION", "manageProfiles");
						if (!authObject.lhsMenus.contains("MONITOR_PROFILES") && !authObject.isSuperAdmin) {
							temp.put("ACTION", "redirectToDeleteMonitoringHelpDoc");
						}
						temp.put("ACTION_TEXT", rb.getString("o365.admin.disk_space_alerts.report.delete_monitoring"));
					} else if (name.equals("OTHERS_SIZE")) {
						temp.put("NAME", rb.getString("o365.common.tab_name.others"));
					}

					temp.put("SIZE", sizeInBytes);
					temp.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(sizeInBytes));
					contentSplit.put(temp);
				}
			}

			dbDetail.put("CONTENT_SPLIT", contentSplit);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return dbDetail;

	}

	/**
	 * Returns the distinct TABLE_NAME values of one profile's column table, minus one table.
	 * "MONITORING" reads O365MonitorProfileColumnDetails and skips O365MonitorParameters. Any
	 * other name, such as "AUDIT", reads O365ProfileColumnDetails and skips O365AlertMessages.
	 */
	public static JSONArray getTablesList(String profileName) {
		JSONArray tables = new JSONArray();
		Connection conn = null;
		DataSet dataSet = null;
		try {
			String TABLE_NAME = "TABLE_NAME";
			String profileTableName = "O365ProfileColumnDetails";
			String ignoreTableName = "O365AlertMessages";
			if (profileName.equals("MONITORING")) {
				profileTableName = "O365MonitorProfileColumnDetails";
				ignoreTableName = "O365MonitorParameters";
			}
			Criteria crit = new Criteria(Column.getColumn(profileTableName, TABLE_NAME), ignoreTableName, 1);
			SelectQuery sqry = new SelectQueryImpl(Table.getTable(profileTableName));
			sqry.addSelectColumn(Column.getColumn(profileTableName, TABLE_NAME));
			// comparator 1: table name not equal to the ignored table
			sqry.setCriteria(new Criteria(Column.getColumn(profileTableName, TABLE_NAME), ignoreTableName, 1));
			// Grouping on the single selected column yields each table name once, however many
			// columns it has.
			sqry.setGroupByClause(
					new GroupByClause(Arrays.asList(new Column[] { Column.getColumn(profileTableName, TABLE_NAME) })));
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			dataSet = relapi.executeQuery(sqry, conn);
			while (dataSet.next()) {
				tables.put(((String) dataSet.getAsString(TABLE_NAME)));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			// The connection and data set are closed even after a failure, and the tables found so
			// far are still returned.
			DBUtil.safeClose(conn, dataSet);
		}
		return tables;
	}

	/**
	 * Same pattern as getDBDetails, but folder entries carry a PATH instead of an ACTION.
	 * OTHERS_SIZE points at the root folder itself, and empty folders are left out.
	 */
	public static JSONObject getRootDirectoryDetails() {
		JSONObject directoryDetail = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject split = new JSONObject();

			String rootFolderPath = new File(DiskSpaceHandler.INSTALL_LOCATION).getCanonicalPath();
			split.put("o365.admin.disk_space_alerts.report.archive", new JSONArray().put(rootFolderPath + "\\archive"));
			split.put("o365.admin.disk_space_alerts.report.backup", new JSONArray().put(rootFolderPath + "\\backup"));
			split.put("o365.admin.disk_space_alerts.report.logs", new JSONArray().put(rootFolderPath + "\\logs"));
			split.put("o365.admin.disk_space_alerts.report.scheduled_reports",
					new JSONArray().put(rootFolderPath + "\\omp-schedule-reports"));

			JSONObject directoryDetailTemp = DiskSpaceHandler.getRootDirectoryDetails(split);

			// ROOT_FOLDER_PATH and ROOT_FOLDER_SIZE are totals and are skipped in the loop below.
			directoryDetail.put("PATH", directoryDetailTemp.getString("ROOT_FOLDER_PATH"));
			long rootFolderSize = directoryDetailTemp.getLong("ROOT_FOLDER_SIZE");
			directoryDetail.put("SIZE", rootFolderSize);
			directoryDetail.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(rootFolderSize));

			JSONArray contentSplit = new JSONArray();
			JSONArray names = directoryDetailTemp.names();
			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				if (name.equals("ROOT_FOLDER_SIZE") || name.equals("ROOT_FOLDER_PATH")) {
					continue;
				}
				long sizeInBytes = directoryDetailTemp.getLong(name);
				if (sizeInBytes > 0) {
					JSONObject temp = new JSONObject();
					temp.put("NAME", rb.getString(name));

					if (name.equals("o365.admin.disk_space_alerts.report.archive")) {
						temp.put("PATH", rootFolderPath + "\\archive");
					} else if (name.equals("o365.admin.disk_space_alerts.report.backup")) {
						temp.put("PATH", rootFolderPath + "\\backup");
					} else if (name.equals("o365.admin.disk_space_alerts.report.logs")) {
						temp.put("PATH", rootFolderPath + "\\logs");
					} else if (name.equals("o365.admin.disk_space_alerts.report.scheduled_reports")) {
						temp.put("PATH", rootFolderPath + "\\omp-schedule-reports");
					} else if (name.equals("OTHERS_SIZE")) {
						temp.put("NAME", rb.getString("o365.common.tab_name.others"));
						temp.put("PATH", rootFolderPath);
					}

					temp.put("SIZE", sizeInBytes);
					temp.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(sizeInBytes));
					contentSplit.put(temp);
				}
			}

			directoryDetail.put("CONTENT_SPLIT", contentSplit);

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return directoryDetail;

	}

	/**
	 * Reports the drive holding the installation as four figures, each with NAME, SIZE and
	 * CUSTOMIZED_SIZE.
	 */
	public static JSONObject getDriveDetails() {
		JSONObject driveDetail = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject driveSpace = DiskSpaceHandler.getDriveSpaceDetails();

			driveDetail.put("DRIVE", driveSpace.getString("DRIVE"));

			Long size = driveSpace.getLong("USED_SPACE");
			driveDetail.put("USED_SPACE", new JSONObject()
					.put("NAME", rb.getString("o365.admin.disk_space_alerts.usedSpace")).put("SIZE", size)
					.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

			size = driveSpace.getLong("FREE_SPACE");
			driveDetail.put("FREE_SPACE", new JSONObject()
					.put("NAME", rb.getString("o365.admin.disk_space_alerts.freeSpace")).put("SIZE", size)
					.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

			size = driveSpace.getLong("USABLE_SPACE");
			driveDetail.put("USABLE_SPACE", new JSONObject()
					.put("NAME", rb.getString("o365.admin.disk_space_alerts.usableSpace")).put("SIZE", size)
					.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

			size = driveSpace.getLong("TOTAL_SPACE");
			driveDetail.put("TOTAL_SPACE", new JSONObject()
					.put("NAME", rb.getString("o365.admin.disk_space_alerts.totalSpace")).put("SIZE", size)
					.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

			// Only used and free space go into USAGE_SEPARATION, so these two parts make up the
			// whole chart.
			JSONArray usageSeparation = new JSONArray();
			usageSeparation.put(driveDetail.getJSONObject("USED_SPACE"));
			usageSeparation.put(driveDetail.getJSONObject("FREE_SPACE"));
			driveDetail.put("USAGE_SEPARATION", usageSeparation);

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return driveDetail;

	}

	/**
	 * Needs boolean isMonthlyReport and string sizeUnit in params; a missing key throws, and an
	 * empty object is returned.
	 */
	public static JSONObject getGraphData(JSONObject params) {
		JSONObject graphData = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
			JSONArray report = new JSONArray();
			boolean isMonthlyReport = params.getBoolean("isMonthlyReport");
			String sizeUnit = params.getString("sizeUnit");
			long fromTime, toTime;
			// The window ends now and starts one year back for monthly reports, or one calendar
			// month back otherwise.
			toTime = cal.getTimeInMillis();
			if (isMonthlyReport) {
				cal.add(Calendar.YEAR, -1);
				fromTime = cal.getTimeInMillis();
			} else {
				cal.add(Calendar.MONTH, -1);
				fromTime = cal.getTimeInMillis();
			}
			report = DiskSpaceHandler.getMemoryUsageReport(fromTime, toTime, isMonthlyReport);
			graphData.put("repData", formatAsHighchartsColumns(report, sizeUnit));
			graphData.put("gtype", "line");
			graphData.put("isDateTime", true);
			// sizeUnit doubles as the bundle key for the unit label in the axis title.
			graphData.put("axis_title",
					rb.getString("ads.diskspace.size") + " (" + rb.getString(sizeUnit) + ")");

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return graphData;
	}

	/**
	 * Returns columns, not rows: each array holds a label and then one value per report row, in
	 * the order date, database, root folder and, when Elasticsearch is enabled, its size. An empty
	 * report gives an empty array.
	 */
	public static JSONArray formatAsHighchartsColumns(JSONArray report, String sizeUnit) {
		JSONArray cols = new JSONArray();
		DecimalFormat decFormatter = new DecimalFormat("#0.00");

		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			if (report.length() > 0) {
				// each column starts with its label, followed by one value per report row
				JSONArray date = new JSONArray().put("Date");
				JSONArray db = new JSONArray().put(rb.getString("o365.admin.disk_space_alerts.report.database"));
				JSONArray rootFolder = new JSONArray()
						.put(rb.getString("o365.admin.disk_space_alerts.report.product_root_folder"));
				JSONArray es = new JSONArray().put(rb.getString("o365.admin.disk_space_alerts.report.elasticsearch"));

				/*
				 * Conversion of bytes to the selected unit: MB or GB
				 */
				double divisor = (1024 * 1024);
				// Any unit other than the MB key is treated as GB. For example, DB_SIZE 5368709120
				// gives divisor 1048576 and "5120.00" for MB, or divisor 1073741824 and "5.00" for
				// GB.
				divisor *= sizeUnit.equals("ads.diskspace.size_unit.mb") ? 1 : 1024;
				for (int i = 0; i < report.length(); i++) {
					JSONObject rowData = report.getJSONObject(i);
					date.put(rowData.getLong("MONITOR_DATE"));
					db.put(decFormatter.format(rowData.getDouble("DB_SIZE") / divisor));
					// A row without ES_SIZE adds the number 0, not a formatted string like the
					// other values.
					es.put(rowData.has("ES_SIZE") ? decFormatter.format(rowData.getDouble("ES_SIZE") / divisor) : 0);
					rootFolder.put(decFormatter.format(rowData.getDouble("ROOT_FOLDER_SIZE") / divisor));
				}
				cols.put(date);
				cols.put(db);
				cols.put(rootFolder);
				if (ProductHandler.isESEnabled) {
					cols.put(es);
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return cols;

	}

	/**
	 * Each split value is a comma-separated string of wildcard index patterns, not an array.
	 * Unlike the database split, entries are added even at zero size, in the order the result's
	 * keys iterate.
	 */
	public static JSONObject getESDetails(Long userId) {
		JSONObject esDetail = new JSONObject();
		try {
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);

			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject split = new JSONObject();

			// The audit and security patterns come from O365ESIndices rows; a lookup failure makes
			// getIndexPattern return null for that key.
			split.put("o365.admin.disk_space_alerts.report.audit_data", getIndexPattern(AUDIT_MODULE));
			split.put("o365.admin.disk_space_alerts.report.alert_data", "o365alertmessages*");
			split.put("o365.admin.disk_space_alerts.report.security_data", getIndexPattern(SECURITY_MODULE));

			JSONObject details = DiskSpaceHandler.getESDetails(split);

			esDetail.put("NAME", rb.getString("o365.common.text.elasticsearch"));
			long esSize = details.getLong("ALL_INDICES_SIZE");
			esDetail.put("SIZE", esSize);
			esDetail.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(esSize));

			JSONArray contentSplit = new JSONArray();
			for (Iterator it = details.keys(); it.hasNext();) {
				String key = (String) it.next();
				if (!key.equalsIgnoreCase("ALL_INDICES_SIZE")) {
					long sizeInBytes = details.getLong(key);

					JSONObject temp = new JSONObject();
					temp.put("NAME", rb.getString(key));

					if (key.equals("o365.admin.disk_space_alerts.report.alert_data")) {
						temp.put("ACTION", "deleteAlerts");
						// This check uses isDefaultAdmin where getDBDetails uses isSuperAdmin, and
						// the alert action here does not depend on the ALERT license.
						if (!authObject.lhsMenus.contains("ALERT_PROFILES") && !authObject.isDefaultAdmin) {
							temp.put("ACTION", "redirectToDeleteAlertsHelpDoc");
						}
						temp.put("ACTION_TEXT", rb.getString("o365.admin.disk_space_alerts.report.delete_alerts"));
					} else if (key.equals("OTHER_INDICES_SIZE")) {
						temp.put("NAME", rb.getString("o365.common.tab_name.others"));
					}

					temp.put("SIZE", sizeInBytes);
					temp.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(sizeInBytes));
					contentSplit.put(temp);
				}
			}

			esDetail.put("CONTENT_SPLIT", contentSplit);

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return esDetail;
	}

	/**
	 * Joins the INDEX_NAME of every matching row, each followed by "*", with commas in between.
	 * Rows "a" and "b" give "a*,b*", and no rows give an empty string.
	 */
	private static String getIndexPattern(int module) {
		try {
			StringBuilder indices = new StringBuilder();
			// comparator 0: module equals the given value
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365ESIndices", new Criteria(
					Column.getColumn("O365ESIndices", "MODULE"), Integer.valueOf(module), 0));
			for (Iterator it = dObj.getRows("O365ESIndices"); it.hasNext();) {
				Row row = (Row) it.next();
				indices.append(row.get("INDEX_NAME").toString() + "*");
				// The comma is added only when another row follows, so the pattern never ends with
				// a separator.
				if (it.hasNext()) {
					indices.append(",");
				}
			}
			return indices.toString();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return null;
	}
}
