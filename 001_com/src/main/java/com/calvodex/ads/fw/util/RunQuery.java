package com.calvodex.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The support tool that runs one SQL statement typed by a user who has been given that kind of
 * statement (RunQueryHandler: the SQL tasks enabled in ADSRunQueryConf and allowed to the user).
 */
public class RunQuery {
	private static Logger out = Logger.getLogger("ADSLogger");

	/** Statement kinds that return rows. */
	public static final String[] eQTasks = {"SELECT", "SHOW", "EXPLAIN", "WITH"};

	/** Statement kinds that change rows and return a count. */
	public static final String[] eUTasks = {"INSERT", "UPDATE", "DELETE"};

	/** The most rows a query returns. */
	private static final int MAX_ROWS = 1000;

	/**
	 * Puts the statement kind (its first word, upper case) into result as SQL_TASK; throws when
	 * the text holds more than one statement, or when that kind is not enabled or not allowed to
	 * the user of the request.
	 */
	public static void validateQuery(String query, JSONObject result, HttpServletRequest request) throws Exception {
		String text = query == null ? "" : single(query);
		if (text.isEmpty()) {
			throw new IllegalArgumentException("No statement given");
		}
		if (text.indexOf(';') >= 0) {
			throw new IllegalArgumentException("Only one statement can be run at a time");
		}
		String task = text.split("\\s+", 2)[0].toUpperCase(Locale.ENGLISH);
		result.put("SQL_TASK", task);
		Collection<String> enabled = RunQueryHandler.enabledSqlTasks == null ? null : RunQueryHandler.enabledSqlTasks.values();
		if (enabled == null || !containsIgnoreCase(enabled, task)) {
			throw new SecurityException("The statement " + task + " is not enabled");
		}
		if (!containsIgnoreCase(RunQueryHandler.getInstance().getRunQueryTask(request).values(), task)) {
			throw new SecurityException("The statement " + task + " is not allowed to this user");
		}
	}

	private static boolean containsIgnoreCase(Collection<String> values, String value) {
		for (String v : values) {
			if (v != null && v.trim().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	private static String single(String query) {
		String text = query.trim();
		while (text.endsWith(";")) {
			text = text.substring(0, text.length() - 1).trim();
		}
		return text;
	}

	/**
	 * Runs a query (checked by validateQuery first) and returns header (column names),
	 * headerTableName (the table of each column, "" when none) and tabular (the rows, values as
	 * text), as Vectors; at most 1000 rows.
	 */
	public static JSONObject executeQuery(String query, HttpServletRequest request) throws Exception {
		JSONObject rows = new JSONObject();
		Vector<String> header = new Vector<String>();
		Vector<String> headerTableName = new Vector<String>();
		Vector<Vector<String>> tabular = new Vector<Vector<String>>();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			statement.setMaxRows(MAX_ROWS);
			try (ResultSet rs = statement.executeQuery(single(query))) {
				ResultSetMetaData meta = rs.getMetaData();
				int count = meta.getColumnCount();
				for (int i = 1; i <= count; i++) {
					header.add(meta.getColumnLabel(i));
					headerTableName.add(meta.getTableName(i) == null ? "" : meta.getTableName(i));
				}
				while (rs.next()) {
					Vector<String> row = new Vector<String>();
					for (int i = 1; i <= count; i++) {
						Object value = rs.getObject(i);
						row.add(value == null ? null : value.toString());
					}
					tabular.add(row);
				}
			}
		}
		// Kept as Vectors (put as Object, which stores the value as it is) for the handler to read.
		rows.put("header", (Object) header);
		rows.put("headerTableName", (Object) headerTableName);
		rows.put("tabular", (Object) tabular);
		out.log(Level.INFO, "RunQuery: query run, {0} rows", tabular.size());
		return rows;
	}

	/**
	 * Runs a statement that changes rows (checked by validateQuery first); the number of rows
	 * changed.
	 */
	public static int executeUpdate(String query) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			int changed = statement.executeUpdate(single(query));
			out.log(Level.INFO, "RunQuery: statement run, {0} rows changed", changed);
			return changed;
		}
	}
}
