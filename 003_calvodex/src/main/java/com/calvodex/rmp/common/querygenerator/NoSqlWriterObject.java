/*
 * Stages rows for one table in a text file under server.home/dbdata and then bulk-loads that file
 * through the generator chosen by QueryGeneratorFactory. writeData opens a file lazily on first
 * use and either writes a line at once or adds it to an in-memory batch that writeToFile later
 * writes out. dumpDataBase closes the file, asks the generator to load it, and deletes it on
 * success, so the next write starts a new file. The file encoding comes from the same generator,
 * so writer and loader agree.
 */
package com.calvodex.rmp.common.querygenerator;

import com.calvodex.rmp.common.LogWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class NoSqlWriterObject implements Cloneable {
    private FileOutputStream fStream = null;
    private PrintWriter writer = null;
    private String fileName = null;
    
    private String tableName = null;
    /**
     * Resolved once when the class loads; the static block below creates only the last directory
     * level.
     */
    private static String dbDataDirectory = System.getProperty("server.home")+ File.separator + "dbdata";
    private String data = "";
    private String columnOrder = null;
    public int noOfRecords = 0;

    static
    {
    	File dir = new File(dbDataDirectory);
    	if (!dir.exists())
    		dir.mkdir();
    }
    
    public NoSqlWriterObject(String tableName)
    {
    	this.tableName = tableName;
    }
    
    public NoSqlWriterObject(String tableName, String columnOrder)
    {
    	this.tableName = tableName;
    	this.columnOrder = columnOrder;
    }
    
    /**
     * Object.clone copies fields shallowly, so a clone shares the open writer, stream and file
     * name with the original.
     */
    @Override
    public Object clone()
    {
    	try
    	{
    		return (NoSqlWriterObject)super.clone();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    }
    
    private void createFile()
    {
        try {
            // Adding the current time in milliseconds gives each new file for the same table a
            // distinct name of the form tableName_<millis>.txt.
            fileName = dbDataDirectory + File.separator + tableName + "_" + System.currentTimeMillis()+ ".txt";
            fStream = new FileOutputStream(fileName, true);
            OutputStreamWriter oStreamWriter = new OutputStreamWriter(fStream, QueryGeneratorFactory.getInstance().getQueryGenerator().getFileEncoding());
            // Auto-flush is off, so data reaches disk when closeFile flushes and closes the
            // writer.
            writer = new PrintWriter(oStreamWriter, false);
            noOfRecords = 0;
        } catch (FileNotFoundException e) {
            LogWriter.backup.severe("NoSqlWriterObject.createFile FileNotFound " + fileName + "\n" + e);
        } catch (UnsupportedEncodingException e) {
            LogWriter.backup.severe("NoSqlWriterObject.createFile UnsupportedEncoding " + fileName + "\n" + e);
        } catch (Exception e) {
            LogWriter.backup.severe("NoSqlWriterObject.createFile " + fileName + "\n" + e+LogWriter.getStackTrace(e));
        }
    }
    
    public void writeData(String info, Boolean isBatch)
    {
    	try
		{
			if(info== null)
			{
				return ;
			}
			if( writer == null)
			{
				// If createFile fails, writer stays null and the print below throws; the exception
				// is caught and logged.
				createFile();
			}	
			info = info + System.lineSeparator();
			if(isBatch)
			{
				// Batched lines stay in memory and are not counted until writeToFile.
				data = data + info;
			}
			else
			{
				writer.print(info);
				noOfRecords++;
			}
		}
		catch (Exception e)
		{
			LogWriter.backup.severe("NoSqlWriterObject.writeData "+fileName+"\n"+e);
		}		
    }
    
    public void writeToFile()
    {
    	try
		{
    		writer.print(data);
        	// The whole batch counts as one record, however many lines it holds.
        	noOfRecords++;
        	data = "";
		}
		catch (Exception e)
		{
			LogWriter.backup.severe("NoSqlWriterObject.writeData "+fileName+"\n"+e);
		}
    }
	
    private void closeFile()
	{
		try
		{
			if (writer != null)
			{
				writer.flush();
				writer.close();
				writer = null;
			}
		}
		catch(Exception e)
		{
			LogWriter.backup.severe("NoSqlWriterObject.closeFile "+fileName+"\n"+e);
		}		
	}
    
    public void dumpDataBase()
    {
    	try
    	{
    		if(writer == null)
    		{
    			return;
    		}
    		closeFile();
    		File tmpFile = new File(fileName);
    		String filePath = tmpFile.getCanonicalPath().replace('\\', '/');
    		QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
    	    // Passes tab as the terminator; the MSSQL loader ignores this argument and uses its
    	    // own delimiter.
    	    Boolean isSuccess = queryGen.loadDataQuery(tableName,columnOrder,filePath,"\t", null,null);
    		if(isSuccess)
    		{
    			deleteFile();
    			noOfRecords = 0;
    		}
    		else
    		{
    			// On failure the file is kept on disk and noOfRecords is not reset; writer is
    			// already null, so the next write opens a new file.
    			LogWriter.backup.severe("NoSqlWriterObject.dumpDatabase ERROR IN COMMIT : "+fileName);			   
    		}
    	}
    	catch(IOException e)
    	{
    		LogWriter.backup.severe("NoSqlWriterObject.dumpDatabase IOExcep "+fileName+"\n"+e);			
    	}
    	catch(Exception e)
    	{
    		LogWriter.backup.severe("NoSqlWriterObject.dumpDatabase "+fileName+"\n"+e);			
    	}
    }
    
    private void deleteFile()
    {
		File tmpFile = null;
		try
		{
			if(fileName!= null)
			{
				tmpFile = new File(fileName);
				// The boolean result of delete is not checked.
				tmpFile.delete();
				tmpFile = null;
			}
		}
		catch(Exception e)
		{
			LogWriter.backup.severe("NoSqlWriterObject.deleteFile "+fileName+"\n"+e);			
		}
		
	}
}
