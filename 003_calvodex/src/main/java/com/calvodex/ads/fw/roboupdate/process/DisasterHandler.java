/*
 * Runs database backup and restore for a command-line updater, printing SUCCESS or FAILED to the
 * console instead of throwing. Persistence is reached by reflection on one shared
 * StandAlonePersistence instance created in the static block. backupDB starts the server on that
 * instance, takes a full backup and then stops the DB. restoreDB refuses to run while the server
 * appears live and otherwise delegates to Server.restoreDB. changeFNIfExists is called before a
 * backup so that older files with the same name are kept under a timestamped name.
 */
package com.calvodex.ads.fw.roboupdate.process;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.RestoreDB;
import com.adventnet.mfw.Server;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DisasterHandler
{
	public static String fileName = null;
	public static final int RESTORE_SUCCESS =1 , BACKUP_SUCCESS = 1;

	/**
	 * Shared persistence instance. It stays null if the static block fails, and then the
	 * reflective calls below throw and the run reports failure.
	 */
	private static Object sap = null;

	static
	{
		try
		{
			sap = Class.forName("com.adventnet.persistence.StandAlonePersistence").newInstance();
			PersistenceInitializer.loadPersistenceConfigurations();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void backupDB(String folder, String backupDBName)
	{
	int backUpStatus = 0;
		try
		{
		    System.setProperty("concurrent.tablecreation","false");
		    Method mth = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("startServer");
		    mth.invoke(sap);
		    backUpStatus = BackUpRestoreHandler.fullBackupDB(folder,backupDBName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// This runs in finally, so the DB started above is stopped even when the backup
				// throws.
				Method m = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB");
				m.invoke(sap);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		if(backUpStatus == BACKUP_SUCCESS)
		{
			ConsoleOut.println("BACKUP SUCCESS");
		}
		else
		{
			ConsoleOut.println("BACKUP FAILED");
		}
    }
    public static void changeFNIfExists(String folder, String fileName)
    {
    	// Checks both the bare name and the archive name. For example, db becomes db_<millis> with
    	// any extension kept, and each file gets its own clock reading.
    	for(String strOldFileName : new String[]{fileName, fileName + BackUpRestoreHandler.archiveExtension})
    	{
	    	File oldfile = new File(folder, strOldFileName);
		    if (oldfile.exists())
		    {
		    	long time = System.currentTimeMillis();
		    	String strNewFileName = strOldFileName.replace(fileName,fileName+"_"+time);
		    	File newfile = new File(folder, strNewFileName);
		    	oldfile.renameTo(newfile);
		    }
	    }
    }
	public static String getCurrentTime()
	{
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		java.util.Date date = new java.util.Date();
		return dateFormat.format(date);
	}
	public static void restoreDB(String src)
	{
		int restoreStatus = 0;
		Server server = new Server();
		try
		{
			RestoreDB.RESTORING_DB_USING_SCRIPTS = true;
			if (!(new File(src).exists()))
			{
				throw new java.io.FileNotFoundException("Please enter a valid File Name ["+src+"].");
			}
			// A false result from the port check is treated as a running server.
			if (!(Starter.checkShutdownListenerPort()))
			{
				throw new RuntimeException("Server seems to be running. Please shutdown server.");
			}
            Class myclass = Class.forName("com.adventnet.mfw.Server");
            Object myclassobj = myclass.newInstance();
            // Password-protected archives go through the two-argument overload, called here with a
            // null password.
            if(BackUpRestoreHandler.isPasswordProtected())
            {
            	Method mth = myclass.getMethod("restoreDB", String.class, String.class);
            	mth.invoke(myclassobj, src, null);
            }
            else
            {
            	Method mth = myclass.getMethod("restoreDB", String.class);
            	mth.invoke(myclassobj,src);
            }
            // Reached only when no step above threw.
            restoreStatus = 1;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(restoreStatus == RESTORE_SUCCESS)
		{
			ConsoleOut.println("RESTORE SUCCESS");
		}
		else
		{
			ConsoleOut.println("RESTORE FAILED");
		}
	}

}
