/*
 * Builds a COPY ... FROM stdin statement and streams the file at filePath into it through the
 * inherited dumpPostgresData. Import files are described as tab-delimited, in the JVM default
 * encoding, with a "\x" hex prefix, double-quoted strings and true/false booleans.
 */
package com.calvodex.rmp.common.querygenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;

public class PostGreSQLQueryGenerator extends AbstractBaseQueryGenerator 
{
	@Override
	public Boolean loadDataQuery(String tableName, String columnOrder, String filePath, String delimiter,
			String encloseChar, String escapeChar) 
	{
		StringBuilder loadDataBuffer = new StringBuilder();
		loadDataBuffer.append("COPY ").append(tableName);
		if(columnOrder!=null)
			loadDataBuffer.append(" ("+columnOrder+")");
		loadDataBuffer.append(" FROM stdin");
		// CSV options are added only when a delimiter is given, and in that case the literal \N is
		// read as null.
		if(delimiter != null)
		{
			loadDataBuffer.append(" WITH CSV DELIMITER '").append(delimiter).append("'");
			// An enclose character is emitted only when it is a single quote, written doubled
			// inside the SQL literal.
			if(encloseChar != null)
				if(encloseChar.equals("'"))
					loadDataBuffer.append(" QUOTE ''").append(encloseChar).append("'");
			if(escapeChar != null)
				loadDataBuffer.append(" ESCAPE '").append(escapeChar).append("'");
			loadDataBuffer.append(" NULL '\\N' ");
		}
			
		try
		{
			try(Reader input = new BufferedReader(new FileReader(new File(filePath))))
			{
				return dumpPostgresData(loadDataBuffer.toString(), input);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached on any exception, after try-with-resources has closed the reader.
		return false;
	}

	@Override
	public String getFieldDelimiter() 
	{
		return "\t";
	}

	@Override
	public String getHexPrepender() 
	{
		return "\\x";
	}
		
	@Override
	public String getFileEncoding()
	{
		return System.getProperty("file.encoding");
	}
	
	@Override
	public String escapeImportString(String importString) 
	{
		// Embedded double quotes are doubled, so a"b becomes "a""b".
		return "\""+importString.replace("\"", "\"\"")+"\"";//No I18N
	}
	
	@Override
	public String getBooleanValue(Boolean value) 
	{
		return value.toString();
	}
}
