package com.calvodex.ads.fw.diskspace;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Disk space of the product: the size of the database and of the folders under the install
 * location, the space of the drive it is on, a history of the sizes (table ADSDiskSpaceHistory,
 * one row per run of the disk space task) and the free space alert. The alert settings
 * (IS_ALERT_ENABLED, FREE_SPACE_LIMIT in bytes, and optionally TO_ADDRESSES) are kept as JSON in
 * ADSProductParams under DISK_SPACE_ALERT_CONFIG.
 */
public class DiskSpaceHandler {
	private static Logger logger = Logger.getLogger("ADSLogger");

	/** The folder the product is installed in (server.home, else the working folder). */
	public static final String INSTALL_LOCATION = System.getProperty("server.home", System.getProperty("user.dir"));

	private static final String PARAMS_TABLE = "ADSProductParams";
	private static final String CONFIG_PARAM = "DISK_SPACE_ALERT_CONFIG";
	private static final String HISTORY_TABLE = "ADSDiskSpaceHistory";
	/** Default free space limit: 5 GB. */
	private static final long DEFAULT_FREE_SPACE_LIMIT = 5L * 1024 * 1024 * 1024;
	private static final String[] UNITS = { "Bytes", "KB", "MB", "GB", "TB" };

	/** The size in the largest unit that keeps it at least 1, for example 1610612736 gives "1.50 GB". */
	public static String getCustomizedSize(Long sizeInBytes) {
		double size = sizeInBytes == null ? 0 : sizeInBytes.doubleValue();
		int unit = 0;
		while (size >= 1024 && unit < UNITS.length - 1) {
			size = size / 1024;
			unit++;
		}
		return (unit == 0 ? String.valueOf((long) size) : new DecimalFormat("#0.00").format(size)) + " " + UNITS[unit];
	}

	/**
	 * DB_NAME, DB_SIZE, and for each key of split (an array of table names) the bytes those
	 * tables take, plus OTHERS_SIZE for the rest of the database.
	 */
	public static JSONObject getDBDetails(JSONObject split) throws Exception {
		JSONObject result = new JSONObject();
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			try (PreparedStatement ps = conn.prepareStatement("select current_database(), pg_database_size(current_database())");
					ResultSet rs = ps.executeQuery()) {
				rs.next();
				result.put("DB_NAME", rs.getString(1));
				result.put("DB_SIZE", rs.getLong(2));
			}
			long splitTotal = 0;
			Iterator<String> keys = split.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray tables = split.getJSONArray(key);
				long size = 0;
				for (int i = 0; i < tables.length(); i++) {
					size += getTableSize(conn, tables.getString(i));
				}
				result.put(key, size);
				splitTotal += size;
			}
			result.put("OTHERS_SIZE", Math.max(0, result.getLong("DB_SIZE") - splitTotal));
		}
		return result;
	}

	private static long getTableSize(Connection conn, String tableName) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("select coalesce(pg_total_relation_size(to_regclass(quote_ident(?))), 0)")) {
			ps.setString(1, tableName.toLowerCase());
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
	}

	/**
	 * ROOT_FOLDER_PATH, ROOT_FOLDER_SIZE, and for each key of split (an array of folders) the
	 * bytes in them, plus OTHERS_SIZE for the rest of the install folder.
	 */
	public static JSONObject getRootDirectoryDetails(JSONObject split) throws Exception {
		JSONObject result = new JSONObject();
		File root = new File(INSTALL_LOCATION).getCanonicalFile();
		long rootSize = getFolderSize(root);
		result.put("ROOT_FOLDER_PATH", root.getPath());
		result.put("ROOT_FOLDER_SIZE", rootSize);
		long splitTotal = 0;
		Iterator<String> keys = split.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONArray folders = split.getJSONArray(key);
			long size = 0;
			for (int i = 0; i < folders.length(); i++) {
				size += getFolderSize(toFile(folders.getString(i)));
			}
			result.put(key, size);
			splitTotal += size;
		}
		result.put("OTHERS_SIZE", Math.max(0, rootSize - splitTotal));
		return result;
	}

	/** A path as the callers write it (with backslashes) on this system. */
	private static File toFile(String path) {
		return new File(File.separatorChar == '\\' ? path : path.replace('\\', File.separatorChar));
	}

	private static long getFolderSize(File folder) {
		if (!folder.exists()) {
			return 0;
		}
		final AtomicLong size = new AtomicLong();
		try {
			Files.walkFileTree(folder.toPath(), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
					size.addAndGet(attrs.size());
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			logger.log(Level.INFO, "Unable to read the size of " + folder, e);
		}
		return size.get();
	}

	/** DRIVE, TOTAL_SPACE, USED_SPACE, FREE_SPACE and USABLE_SPACE (bytes) of the install drive. */
	public static JSONObject getDriveSpaceDetails() throws Exception {
		File root = new File(INSTALL_LOCATION).getCanonicalFile();
		JSONObject result = new JSONObject();
		result.put("DRIVE", Files.getFileStore(root.toPath()).toString());
		long total = root.getTotalSpace();
		long free = root.getFreeSpace();
		result.put("TOTAL_SPACE", total);
		result.put("FREE_SPACE", free);
		result.put("USED_SPACE", total - free);
		result.put("USABLE_SPACE", root.getUsableSpace());
		return result;
	}

	/**
	 * The recorded sizes (MONITOR_DATE, DB_SIZE, ROOT_FOLDER_SIZE) between the two times, oldest
	 * first: one per day, or one per month (the last of the month) for a monthly report.
	 */
	public static JSONArray getMemoryUsageReport(long fromTime, long toTime, boolean isMonthlyReport) throws Exception {
		JSONArray report = new JSONArray();
		Criteria criteria = new Criteria(Column.getColumn(HISTORY_TABLE, "MONITOR_DATE"), fromTime, QueryConstants.GREATER_EQUAL)
			.and(new Criteria(Column.getColumn(HISTORY_TABLE, "MONITOR_DATE"), toTime, QueryConstants.LESS_EQUAL));
		DataObject dataObject = DataAccess.get(HISTORY_TABLE, criteria);
		if (dataObject.isEmpty()) {
			return report;
		}
		dataObject.sortRows(HISTORY_TABLE, new com.adventnet.ds.query.SortColumn(HISTORY_TABLE, "MONITOR_DATE", true));
		SimpleDateFormat period = new SimpleDateFormat(isMonthlyReport ? "yyyyMM" : "yyyyMMdd");
		String lastPeriod = null;
		Iterator<Row> rows = dataObject.getRows(HISTORY_TABLE);
		while (rows.hasNext()) {
			Row row = rows.next();
			long date = ((Number) row.get("MONITOR_DATE")).longValue();
			JSONObject entry = new JSONObject();
			entry.put("MONITOR_DATE", date);
			entry.put("DB_SIZE", ((Number) row.get("DB_SIZE")).longValue());
			entry.put("ROOT_FOLDER_SIZE", ((Number) row.get("ROOT_FOLDER_SIZE")).longValue());
			String thisPeriod = period.format(new Date(date));
			if (thisPeriod.equals(lastPeriod)) {
				report.put(report.length() - 1, entry);
			} else {
				report.put(entry);
			}
			lastPeriod = thisPeriod;
		}
		return report;
	}

	/** The free space alert settings, with IS_ALERT_ENABLED false and a 5 GB limit by default. */
	public static JSONObject getDiskSpaceAlertConfig() throws Exception {
		JSONObject config = new JSONObject();
		config.put("IS_ALERT_ENABLED", false);
		config.put("FREE_SPACE_LIMIT", DEFAULT_FREE_SPACE_LIMIT);
		DataObject dataObject = DataAccess.get(PARAMS_TABLE, configCriteria());
		if (!dataObject.isEmpty()) {
			JSONObject stored = new JSONObject((String) dataObject.getFirstValue(PARAMS_TABLE, "PARAM_VALUE"));
			for (String key : stored.keySet()) {
				config.put(key, stored.get(key));
			}
		}
		return config;
	}

	/** Stores the free space alert settings (IS_ALERT_ENABLED, FREE_SPACE_LIMIT, TO_ADDRESSES). */
	public static void configureFreeSpaceAlert(JSONObject configuration) throws Exception {
		JSONObject config = getDiskSpaceAlertConfig();
		for (String key : configuration.keySet()) {
			config.put(key, configuration.get(key));
		}
		config.put("IS_ALERT_ENABLED", config.getBoolean("IS_ALERT_ENABLED"));
		config.put("FREE_SPACE_LIMIT", config.getLong("FREE_SPACE_LIMIT"));
		DataObject dataObject = DataAccess.get(PARAMS_TABLE, configCriteria());
		if (dataObject.isEmpty()) {
			Row row = new Row(PARAMS_TABLE);
			row.set("PARAM_NAME", CONFIG_PARAM);
			row.set("PARAM_VALUE", config.toString());
			dataObject.addRow(row);
			DataAccess.add(dataObject);
		} else {
			Row row = dataObject.getFirstRow(PARAMS_TABLE);
			row.set("PARAM_VALUE", config.toString());
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
		}
	}

	private static Criteria configCriteria() {
		return new Criteria(Column.getColumn(PARAMS_TABLE, "PARAM_NAME"), CONFIG_PARAM, QueryConstants.EQUAL);
	}

	/**
	 * The disk space task: records the database and install folder sizes in the history, and
	 * when the alert is on and the free space is at or below the limit, mails the sizes (the
	 * macros of dbMacro and folderMacro with their sizes) to TO_ADDRESSES or the admin address.
	 */
	public static void executeDiskSpaceTask(JSONObject dbMacro, JSONObject folderMacro) throws Exception {
		JSONObject dbDetails = getDBDetails(dbMacro);
		JSONObject folderDetails = getRootDirectoryDetails(folderMacro);
		long now = System.currentTimeMillis();
		DataObject dataObject = DataAccess.constructDataObject();
		Row row = new Row(HISTORY_TABLE);
		row.set("MONITOR_DATE", now);
		row.set("DB_SIZE", dbDetails.getLong("DB_SIZE"));
		row.set("ROOT_FOLDER_SIZE", folderDetails.getLong("ROOT_FOLDER_SIZE"));
		dataObject.addRow(row);
		DataAccess.add(dataObject);

		JSONObject config = getDiskSpaceAlertConfig();
		JSONObject drive = getDriveSpaceDetails();
		long freeSpace = drive.getLong("FREE_SPACE");
		if (!config.getBoolean("IS_ALERT_ENABLED") || freeSpace > config.getLong("FREE_SPACE_LIMIT")) {
			return;
		}
		logger.log(Level.INFO, "Free disk space " + getCustomizedSize(freeSpace) + " is at or below the limit " + getCustomizedSize(config.getLong("FREE_SPACE_LIMIT")));
		if (!MailHandler.isMailConfigured()) {
			logger.log(Level.INFO, "Mail server not configured, no disk space alert mail sent");
			return;
		}
		StringBuilder message = new StringBuilder();
		message.append("Free space on ").append(drive.getString("DRIVE")).append(" : ").append(getCustomizedSize(freeSpace)).append('\n');
		message.append("Database ").append(dbDetails.getString("DB_NAME")).append(" : ").append(getCustomizedSize(dbDetails.getLong("DB_SIZE"))).append('\n');
		appendMacros(message, dbMacro, dbDetails);
		message.append("Install folder ").append(folderDetails.getString("ROOT_FOLDER_PATH")).append(" : ").append(getCustomizedSize(folderDetails.getLong("ROOT_FOLDER_SIZE"))).append('\n');
		appendMacros(message, folderMacro, folderDetails);
		JSONObject mailProps = new JSONObject();
		String to = config.optString("TO_ADDRESSES", "");
		if (!to.trim().equals("")) {
			mailProps.put("TO_ADDRESSES", to);
		}
		mailProps.put("SUBJECT", "Low disk space alert");
		mailProps.put("MESSAGE", message.toString());
		MailAction.sendMail(mailProps);
	}

	private static void appendMacros(StringBuilder message, JSONObject macros, JSONObject sizes) {
		for (String macro : macros.keySet()) {
			String name = macro.replace("%", "");
			message.append("  ").append(name).append(" : ").append(getCustomizedSize(sizes.optLong(macro))).append('\n');
		}
	}
}
