package com.calvodex.rmp.common;

import java.sql.SQLException;

/**
 * Util class is used to create the table dynamically
 *  
 */

public class TableCreationUtil {
	
	public static void createNoSqlTable() throws SQLException {
		
	}

}
