/*
 * Measures disk usage of the product's install folders, database tables and drive, and turns it
 * into JSON for the disk-space alert task and its report views. Folder groups are fixed subfolders
 * of the canonical install location, and database groups come from getTablesList, which reads
 * table names from a profile's column-details table. DiskSpaceHandler does the measuring; the
 * methods here turn its per-key byte counts into entries holding a localized name, raw bytes and a
 * customized size, plus an action for database groups chosen from the caller's menus. Each method
 * catches its own exceptions and prints the stack trace, so callers get a partial or empty result
 * rather than an error.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.io.File;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiskSpaceAlertHandler {

	private static Logger logger=Logger.getLogger("O365Logger");

	/**
	 * Starts the task on a new thread and returns at once, so the caller sees neither its
	 * completion nor its errors. DiskSpaceHandler receives two maps from a placeholder to what it
	 * measures: table names for the database and folder paths for the disk.
	 */
	public static void executeDiskSpaceTask() {
		new Thread( new Runnable(){

			@Override
			public void run() {
				logger.log(Level.INFO, "Disk Space Alert Task - Starting.....");
				try
				{
					// Each macro key maps to a JSON array of folders under the canonical install
					// path.
					JSONObject folderMacro = new JSONObject();
					String rootFolderPath = new File(DiskSpaceHandler.INSTALL_LOCATION).getCanonicalPath();
					folderMacro.put("%logsSize%", new JSONArray().put(rootFolderPath + File.separator + "logs"));
					folderMacro.put("%backupSize%", new JSONArray().put(rootFolderPath + File.separator + "backup"));
					folderMacro.put("%archiveSize%", new JSONArray().put(rootFolderPath + File.separator + "archive"));
					folderMacro.put("%scheduledReportsSize%", new JSONArray().put(String.join(File.separator, rootFolderPath, "webapps", "o365", "schedule-reports")));

					// Audit and monitoring table lists are read fresh on each run; if a lookup
					// fails, getTablesList returns an empty array and the task still goes on.
					JSONObject dbMacro = new JSONObject();
					JSONArray auditDataSize = getTablesList("AUDIT");
					dbMacro.put("%auditDataSize%", auditDataSize);
					JSONArray monitoringDataSize = getTablesList("MONITORING");
					dbMacro.put("%monitoringDataSize%", monitoringDataSize);
					// Alert data is the single O365AlertMessages table, which getTablesList leaves
					// out of the audit list, so it is not counted twice.
					JSONArray alertDataSize = new JSONArray();
					alertDataSize.put("O365AlertMessages");
					dbMacro.put("%alertDataSize%", alertDataSize);

					DiskSpaceHandler.executeDiskSpaceTask(dbMacro, folderMacro);
					logger.log(Level.INFO, "Disk Space Alert Task - Ending.....");
				}
				catch(Exception e)
				{
					logger.log(Level.INFO, "Disk Space Alert Task - Error Occured");
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns the database name, its total size and a split by table group. Each group key is a
	 * resource key, so the same key gives the localized NAME and picks the ACTION; groups of zero
	 * bytes are dropped. Any failure, such as no logged-in credential, leaves whatever was built
	 * so far.
	 */
	public static JSONObject getDBDetails(){
		JSONObject dbDetail = new JSONObject();
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			// The caller's delegation object decides below whether each action opens its settings
			// page or a help document.
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

			JSONObject split = new JSONObject();
			JSONArray auditDataList = getTablesList("AUDIT");
			split.put("o365.admin.disk_space_alerts.report.audit_data", auditDataList);
			JSONArray monitoringDataList = getTablesList("MONITORING");
			split.put("o365.admin.disk_space_alerts.report.monitoring_data", monitoringDataList);
			JSONArray alertDataList = new JSONArray().put("O365AlertMessages");
			split.put("o365.admin.disk_space_alerts.report.alert_data", alertDataList);

			JSONObject dbDetailTemp = DiskSpaceHandler.getDBDetails(split);

			dbDetail.put("NAME", dbDetailTemp.getString("DB_NAME"));
			long dbSize = dbDetailTemp.getLong("DB_SIZE");
			dbDetail.put("SIZE", dbSize);
			dbDetail.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(Long.valueOf(dbSize)));

			JSONArray contentSplit = new JSONArray();
			JSONArray names = dbDetailTemp.names();
			for(int i = 0; i < names.length(); i++){
				String name = names.getString(i);
				// DB_NAME and DB_SIZE are the totals, not groups, so they are kept out of the
				// split.
				if(!name.equals("DB_SIZE") && !name.equals("DB_NAME")){
					long sizeInBytes = dbDetailTemp.getLong(name);
					if(sizeInBytes > 0){
						JSONObject temp = new JSONObject();
						temp.put("NAME", rb.getString(name));

						if(name.equals("o365.admin.disk_space_alerts.report.audit_data")){
							temp.put("ACTION", "archive");
							// Without the ARCHIVE_SETTINGS menu, a user who is not a super admin
							// gets the help-document action; alert profiles and monitor profiles
							// below follow the same rule with their own menus.
							if(!authObject.lhsMenus.contains("ARCHIVE_SETTINGS") && !authObject.isSuperAdmin) {
								temp.put("ACTION", "redirectToArchiveHelpDoc");
							}
							temp.put("ACTION_TEXT", rb.getString("o365.admin.disk_space_alerts.report.archive"));
						}
						else if(name.equals("o365.admin.disk_space_alerts.report.alert_data")){
							temp.put("ACTION", "deleteAlerts");
							if(!authObject.lhsMenus.contains("ALERT_PROFILES") && !authObject.isSuperAdmin) {
								temp.put("ACTION", "redirectToDeleteAlertsHelpDoc");
							}
							temp.put("ACTION_TEXT", rb.getString("o365.admin.disk_space_alerts.report.delete_alerts"));
						}
						else if(name.equals("o365.admin.disk_space_alerts.report.monitoring_data")){
							temp.put("ACTION", "manageProfiles");
							if(!authObject.lhsMenus.contains("MONITOR_PROFILES") && !authObject.isSuperAdmin) {
								temp.put("ACTION", "redirectToDeleteMonitoringHelpDoc");
							}
							temp.put("ACTION_TEXT", rb.getString("o365.admin.disk_space_alerts.report.delete_monitoring"));
						}
						else if(name.equals("OTHERS_SIZE")){
							// OTHERS_SIZE has no resource of its own meaning here, so its NAME is
							// replaced by the common others label, and it gets no ACTION or
							// ACTION_TEXT.
							temp.put("NAME", rb.getString("o365.common.tab_name.others"));
						}

						temp.put("SIZE", sizeInBytes);
						temp.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(Long.valueOf(sizeInBytes)));
						contentSplit.put(temp);
					}
				}
			}
			// names() of an org.json JSONObject has no guaranteed order, so CONTENT_SPLIT entries
			// may come in any order.
			dbDetail.put("CONTENT_SPLIT", contentSplit);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return dbDetail;
	}

	/**
	 * Returns the distinct TABLE_NAME values of one profile's column-details table, leaving out
	 * one table: for MONITORING it reads O365MonitorProfileColumnDetails without
	 * O365MonitorParameters, and for any other name O365ProfileColumnDetails without
	 * O365AlertMessages. Grouping by the one selected column removes duplicates. A null
	 * profileName throws inside the try and yields an empty array; other failures return the names
	 * read so far.
	 */
	public static JSONArray getTablesList(String profileName) {
		JSONArray tables = new JSONArray();
		Connection conn = null;
		DataSet dataSet = null;
		try {
			String TABLE_NAME = "TABLE_NAME";
			String profileTableName = "O365ProfileColumnDetails";
			String ignoreTableName = "O365AlertMessages";
			if(profileName.equals("MONITORING")) {
				profileTableName = "O365MonitorProfileColumnDetails";
				ignoreTableName = "O365MonitorParameters";
			}

			Criteria ignoreTableCri = new Criteria(Column.getColumn(profileTableName, TABLE_NAME), ignoreTableName, QueryConstants.NOT_EQUAL);
			SelectQuery sqry = new SelectQueryImpl(Table.getTable(profileTableName));
			sqry.addSelectColumn(Column.getColumn(profileTableName, TABLE_NAME));
			sqry.setCriteria(new Criteria(Column.getColumn(profileTableName, TABLE_NAME), ignoreTableName, QueryConstants.NOT_EQUAL));
			sqry.setGroupByClause(new GroupByClause(Arrays.asList( Column.getColumn(profileTableName, TABLE_NAME))));

			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			dataSet = relapi.executeQuery(sqry, conn);
			while(dataSet.next()){
				tables.put(dataSet.getAsString(TABLE_NAME));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when the query fails, so the connection is always handed back.
			DBUtil.safeClose(conn, dataSet);
		}
		return  tables;
	}

	/**
	 * Returns the install folder's path, total size and a split into archive, backup, logs,
	 * scheduled reports and others. Each split key is a resource key that names the entry and
	 * selects the PATH shown for it; zero-byte parts are dropped.
	 */
	public static JSONObject getRootDirectoryDetails() {
		JSONObject directoryDetail = new JSONObject();

		try
		{
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject split = new JSONObject();

			// The same canonical root builds both the folders sent for measuring and the PATH
			// values returned below, so the two agree.
			String rootFolderPath = new File(DiskSpaceHandler.INSTALL_LOCATION).getCanonicalPath();

			split.put("o365.admin.disk_space_alerts.report.archive", new JSONArray().put(rootFolderPath + File.separator + "archive"));
			split.put("o365.admin.disk_space_alerts.report.backup", new JSONArray().put(rootFolderPath + File.separator + "backup"));
			split.put("o365.admin.disk_space_alerts.report.logs", new JSONArray().put(rootFolderPath + File.separator + "logs"));
			split.put("o365.admin.disk_space_alerts.report.scheduled_reports", new JSONArray().put(String.join(File.separator, rootFolderPath, "webapps", "o365", "schedule-reports")));

			JSONObject directoryDetailTemp = DiskSpaceHandler.getRootDirectoryDetails(split);
			directoryDetail.put("PATH", directoryDetailTemp.getString("ROOT_FOLDER_PATH"));

			long rootFolderSize = directoryDetailTemp.getLong("ROOT_FOLDER_SIZE");
			directoryDetail.put("SIZE", rootFolderSize);
			directoryDetail.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(Long.valueOf(rootFolderSize)));

			JSONArray contentSplit = new JSONArray();
			JSONArray names = directoryDetailTemp.names();
			for(int i = 0; i < names.length(); i++){
				String name = names.getString(i);
				// The root path and total are not parts of the split, so they are skipped.
				if(!name.equals("ROOT_FOLDER_SIZE") && !name.equals("ROOT_FOLDER_PATH")) {
					long sizeInBytes = directoryDetailTemp.getLong(name);
					if(sizeInBytes > 0) {
						JSONObject temp = new JSONObject();
						temp.put("NAME", rb.getString(name));

						if(name.equals("o365.admin.disk_space_alerts.report.archive")) {
							temp.put("PATH", rootFolderPath + File.separator + "archive");
						}
						else if(name.equals("o365.admin.disk_space_alerts.report.backup")) {
							temp.put("PATH", rootFolderPath + File.separator + "backup");
						}
						else if(name.equals("o365.admin.disk_space_alerts.report.logs")) {
							temp.put("PATH", rootFolderPath + File.separator + "logs");
						}
						else if(name.equals("o365.admin.disk_space_alerts.report.scheduled_reports")) {
							temp.put("PATH", String.join(File.separator, rootFolderPath, "webapps", "o365", "schedule-reports"));
						}
						else if(name.equals("OTHERS_SIZE")) {
							temp.put("NAME", rb.getString("o365.common.tab_name.others"));
							temp.put("PATH", rootFolderPath);
						}

						temp.put("SIZE", sizeInBytes);
						temp.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(Long.valueOf(sizeInBytes)));
						contentSplit.put(temp);
					}
				}
			}
			directoryDetail.put("CONTENT_SPLIT", contentSplit);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return directoryDetail;
	}

	/**
	 * Returns the drive name and four entries of localized name, raw bytes and customized size.
	 * USAGE_SEPARATION holds the same used and free objects, not copies, so a later change to one
	 * shows in both places.
	 */
	public static JSONObject getDriveDetails() {
		JSONObject driveDetail = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject driveSpace = DiskSpaceHandler.getDriveSpaceDetails();
			driveDetail.put("DRIVE", driveSpace.getString("DRIVE"));

			Long size = driveSpace.getLong("USED_SPACE");
			driveDetail.put("USED_SPACE", new JSONObject()
					.put("NAME", rb.getString("o365.admin.disk_space_alerts.usedSpace"))
					.put("SIZE", size)
					.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

			size = driveSpace.getLong("FREE_SPACE");
			driveDetail.put("FREE_SPACE", new JSONObject()
					.put("NAME", rb.getString("o365.admin.disk_space_alerts.freeSpace"))
					.put("SIZE", size)
					.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

			size = driveSpace.getLong("USABLE_SPACE");
			driveDetail.put("USABLE_SPACE", new JSONObject()
					.put("NAME", rb.getString("o365.admin.disk_space_alerts.usableSpace"))
					.put("SIZE", size)
					.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

			size = driveSpace.getLong("TOTAL_SPACE");
			driveDetail.put("TOTAL_SPACE", new JSONObject()
					.put("NAME", rb.getString("o365.admin.disk_space_alerts.totalSpace"))
					.put("SIZE", size)
					.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

			JSONArray usageSeparation = new JSONArray();
			usageSeparation.put(driveDetail.getJSONObject("USED_SPACE"));
			usageSeparation.put(driveDetail.getJSONObject("FREE_SPACE"));
			driveDetail.put("USAGE_SEPARATION", usageSeparation);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return driveDetail;
	}

	/**
	 * Builds line-chart data of database and root-folder size over time. params must hold
	 * isMonthlyReport and sizeUnit; a missing key throws before anything is put, and the result is
	 * an empty object.
	 */
	public static JSONObject getGraphData(JSONObject params) {
		JSONObject graphData = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			GregorianCalendar cal=((GregorianCalendar)GregorianCalendar.getInstance());

			JSONArray report = new JSONArray();
			boolean isMonthlyReport = params.getBoolean("isMonthlyReport");
			String sizeUnit = params.getString("sizeUnit");
			long fromTime;
			long toTime = cal.getTimeInMillis();
			if(isMonthlyReport) {
				// Monthly report spans the past year.
				cal.add(Calendar.YEAR, -1);
				fromTime = cal.getTimeInMillis();
			}
			else {
				// Otherwise the report spans the past month.
				cal.add(Calendar.MONTH, -1);
				fromTime = cal.getTimeInMillis();
			}
			// toTime was read before cal moved back, so the window ends at the moment of the call.
			report = DiskSpaceHandler.getMemoryUsageReport(fromTime, toTime, isMonthlyReport);

			graphData.put("repData", formatAsHighchartsColumns(report, sizeUnit));
			graphData.put("gtype", "line");
			graphData.put("isDateTime", true);
			// sizeUnit is read both as a resource key for this axis label and as the unit selector
			// in formatAsHighchartsColumns.
			graphData.put("axis_title", rb.getString("ads.diskspace.size")+" ("+rb.getString(sizeUnit)+")");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return graphData;
	}

	/**
	 * Turns report rows into three column arrays, each headed by its label: dates from
	 * MONITOR_DATE, then database and root-folder sizes scaled to the unit and formatted as
	 * strings with two decimals. An empty report gives an empty array with no header columns.
	 */
	public static JSONArray formatAsHighchartsColumns(JSONArray report, String sizeUnit){
		JSONArray cols = new JSONArray();
		DecimalFormat decFormatter = new DecimalFormat("#0.00");
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			if(report.length() > 0) {
				JSONArray date = new JSONArray().put("Date");
				JSONArray db = new JSONArray().put(rb.getString("o365.admin.disk_space_alerts.report.database"));
				JSONArray rootFolder = new JSONArray().put(rb.getString("o365.admin.disk_space_alerts.report.product_root_folder"));

				// The divisor is 1024*1024 for the MB unit key and 1024^3 for any other key; for
				// example a DB_SIZE of 3221225472 bytes gives 3072.00 in MB and 3.00 otherwise.
				double divisior = 1024 * 1024;
				if(sizeUnit.equals("ads.diskspace.size_unit.mb")) {
					divisior = 1.0 * divisior;
				}
				else {
					divisior = 1024.0 * divisior;
				}

				for (int i = 0; i < report.length(); i++) {
					JSONObject rowData = report.getJSONObject(i);
					date.put(rowData.getLong("MONITOR_DATE"));
					// DecimalFormat follows the default locale, so the decimal separator in these
					// strings may differ between systems.
					db.put(decFormatter.format(rowData.getDouble("DB_SIZE")/divisior));
					rootFolder.put(decFormatter.format(rowData.getDouble("ROOT_FOLDER_SIZE")/divisior));
				}

				cols.put(date);
				cols.put(db);
				cols.put(rootFolder);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return cols;
	}

}
