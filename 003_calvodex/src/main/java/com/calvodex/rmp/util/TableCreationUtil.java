package com.calvodex.rmp.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class TableCreationUtil 
{

	/**
	 * The stmt and conn arguments are replaced at once, so values passed in are never used; the
	 * new connection and statement are closed here before returning.
	 */
	public static void createNoSqlTable(Statement stmt,Connection conn) throws SQLException
	{
		conn = RelationalAPI.getInstance().getConnection();
		stmt = null;
		try
		{
			stmt = conn.createStatement();
			// IF NOT EXISTS makes both statements harmless to repeat on each start.
			String query = "CREATE TABLE IF NOT EXISTS RMPBackupData(ID CHAR(50) PRIMARY KEY, DATA JSON NOT NULL)";
			stmt.executeUpdate(query);

			query = "CREATE TABLE IF NOT EXISTS RMPBackupInfoDashboard(DOMAIN_ID INTEGER, BACKUP_ID BIGINT PRIMARY KEY, DATA JSON NOT NULL)";
			stmt.executeUpdate(query);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			finally
			{
				conn.close();
			}
		}
	}
}
