/*
 * Reads the default database connection settings once, at construction, to get the server, port,
 * database name and credentials. It then uses them to build a bcp.exe bulk-import command for a
 * target table and run that command as a child process. loadDataQuery assembles the command and
 * passes it to dumpData. dumpData appends the command, cut before any -P argument, and the
 * process's standard output to dbDump.log under server.home, then judges success by the exit code.
 * The other overrides tell callers how to write the import file: "|**|" delimiter, UTF-16LE
 * encoding, no hex prefix, strings unescaped and booleans as 1/0.
 */
package com.calvodex.rmp.common.querygenerator;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.rmp.common.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Properties;

public class MSSQLQueryGenerator extends AbstractBaseQueryGenerator 
{	
	private String dbName = null;
	private String instanceName = null;
	private String dbPort = null;
	private String dbServer = null;
	private String userName = null;
	private String password = null;
	private String delimiter = "|**|";
	
	private int count = 0;
	
	public MSSQLQueryGenerator()
	{
		init();
	}
	
	private void init()
	{
		Properties dbProp = PersistenceInitializer.getDefaultDBProps();
		String connectionURL = dbProp.getProperty("url");
		// Spaces are stripped so that neither URI parsing nor the index arithmetic in the fallback
		// is thrown off by them.
		connectionURL = connectionURL.replaceAll(" ","");
		try{
			// skip the "jdbc:sqlserver:" style prefix before parsing
			URI uri= new URI(connectionURL.substring(10));
			// URI reports a null host or port -1 when the authority is not a plain host:port, and
			// both cases go to the manual parse in the catch block.
			if(uri.getHost() != null && uri.getPort() != -1)
			{
				dbServer = uri.getHost();
				dbPort = Integer.toString(uri.getPort());
				// The path's leading "/" is dropped and any ";"-separated properties are cut, so
				// "/rmpdb;encrypt=false" becomes "rmpdb".
				dbName = uri.getPath().substring(1);
				if(dbName.contains(";"))
					dbName = dbName.substring(0,dbName.indexOf(";"));
			}
			else throw new Exception("URI parsing fails.going to parse manually");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Manual parse: the text after "://" holds the server, the database follows the first
			// "/", and a port, if any, sits between ":" and "/". For example, "host:1433/db" gives
			// server "host", port "1433" and database "db".
			dbServer = connectionURL.substring(connectionURL.indexOf("://")+3);
			dbName = dbServer.substring(dbServer.indexOf("/")+1);
			if(dbName.contains(";"))
					dbName = dbName.substring(0,dbName.indexOf(";"));
			if(dbServer.indexOf(":") != -1)
			{
				dbPort = dbServer.substring(dbServer.indexOf(":")+1,dbServer.indexOf("/")); 
				dbServer = dbServer.substring(0,dbServer.indexOf(":")); 
			}
			else 
			{
				dbServer = dbServer.substring(0,dbServer.indexOf("/"));
			}
		}
		userName = dbProp.getProperty("username");
		password = dbProp.getProperty("password");
	}
	
	@Override
	public Boolean loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator,
			String encloseChar, String escapeChar) 
	{
		String command = null;
		try
		{
			 // -S takes the server, followed by ",port" when a port is known or otherwise
			 // "\instance".
			 command = "cmd /c bcp.exe " + dbName + ".dbo." + targetTableName + " in \"" + filePath + "\" -S " + dbServer;
			 if(dbPort != null && !dbPort.equals(""))
			 	command = command + "," + dbPort;
			 else if(instanceName != null && !instanceName.equals(""))
				command = command + "\\" + instanceName;
				
			 // -t sets the field terminator to the same delimiter that getFieldDelimiter gives
			 // writers. -e sends row errors to a file under ../logs, and -w reads the file as
			 // Unicode, matching the UTF-16LE from getFileEncoding.
			 command = command + " -t \""+delimiter +"\" -e .."+File.separator+"logs"+File.separator+"datainerr"+count+".txt -w";//NO I18N
			 // With no user name, -T uses integrated Windows authentication. -k keeps empty
			 // columns null instead of applying column defaults.
			 if(userName == null)
			 	command = command + " -T -k";//NO I18N
			 else
			 	command = command + " -U " + userName + " -P \"" + password + "\" -k";//NO I18N
			 
			 return dumpData(command);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public Boolean dumpData(String command)
	{
		BufferedReader inReader= null;
		int ch;
		FileOutputStream fos = null;
		try
		{
			fos =new FileOutputStream(System.getProperty("server.home")+File.separator+"logs"+ File.separator + "dbDump.log", true );//NO I18N
			// keep the password out of the log
			String printCommand = command;
			if(printCommand.indexOf("-P") != -1)
			 	printCommand = printCommand.substring(0,printCommand.indexOf("-P"));
			// Locking on this instance keeps one import and its log output from interleaving with
			// another's.
			synchronized (this)
			{
				fos.write(("Dumping to table - "+ printCommand).getBytes());//NO I18N
				Process process =  Runtime.getRuntime( ).exec(command);//NO I18N
				inReader= new BufferedReader(new InputStreamReader( process.getInputStream( ) ));
				// Only standard output is drained. A non-zero exit code from bcp is reported as a
				// failure.
				while( ( ch = inReader.read( ) ) != -1 )
				{
					fos.write(ch);
				}
				// Waiting happens only after standard output reaches end of stream, so the log
				// holds all of bcp's output first.
				int exitCode = process.waitFor();
				if(exitCode != 0)
				{
					LogWriter.general.severe("\nbcp exited with code " + exitCode);//NO I18N
					return false;
				}
			}
		}
		catch (Exception ex)
		{
			LogWriter.general.severe("\nError while executing query to import sql file into database");//NO I18N
			ex.printStackTrace();
			return false;
		}
		finally
		{
			if(inReader != null)
			{
				try
				{
					inReader.close();
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
				}
			}
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
				}
			}
		}
		// Reached only when bcp exited with code 0.
		return true;
	}

	@Override
	public String getFieldDelimiter() 
	{
		return delimiter;
	}

	@Override
	public String getHexPrepender() 
	{
		return "";
	}
	
	@Override
	public String getFileEncoding()
	{
		return "UTF-16LE";
	}
	
	@Override
	public String escapeImportString(String importString) 
	{
		return importString;
	}

	@Override
	public String getBooleanValue(Boolean value) 
	{
		return value?"1":"0";
	}
}
