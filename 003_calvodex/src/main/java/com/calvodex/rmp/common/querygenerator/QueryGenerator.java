/*
 * Contract that each database-specific generator fulfils: how bulk-load files are formatted
 * (delimiter, encoding, hex prefix, string escaping, booleans) and how such a file is loaded or a
 * load command is run.
 */
package com.calvodex.rmp.common.querygenerator;

import java.util.List;

public interface QueryGenerator 
{
	public Boolean loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String encloseChar, String escapeChar);
	public Boolean dumpData(String command);
	public String getFieldDelimiter();
	public String getFileEncoding();
	public String getUpdateQuery(String tableName, String keyColumn, List<String> columnName, String keyValue, String tableString);
	public String getDBSpecificColumnName(String columnName);
	public String getHexPrepender();
	public String escapeImportString(String importString);
	public String getBooleanValue(Boolean value);
}
