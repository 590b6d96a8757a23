/*
 * Command-line entry point that sends all console output to a daily log under the server home,
 * then picks backup, restore or patch install from args[0], ignoring case. BACKUPDB first moves
 * aside any older files named by args[1], then backs up. RESTOREDB builds the full archive path
 * from args[1]. INSTALLPATCH passes args[1] to args[3] on.
 */
package com.calvodex.ads.fw.roboupdate.process;

import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class RoboUpdateProcess
{

    
    public static void main(String args[])
    {
        String homeDir = System.getProperty("user.dir");
        // Server home is the parent of the working directory.
        int m = homeDir.lastIndexOf(File.separator);
        // For example, a working directory of /opt/app/bin gives /opt/app.
        homeDir = homeDir.substring(0, m);
        System.setProperty("server.home", homeDir);
        // The backUpDir property is appended as it is, so it must begin with a separator.
        String folder = homeDir+System.getProperty("backUpDir");
        try
        {
            Date today = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
            // The yyMMdd format gives one log file per day, and later runs on the same day append
            // to it.
            String datenewformat = formatter.format(today);
            String logFileName = "/logs/backuplog-"+datenewformat+".txt";
            String logFile = homeDir+logFileName;
            initLog(logFile);
            // A missing args[0] throws here and the process exits with 1. An unrecognised command
            // does nothing and exits with 0.
            if(args[0].equalsIgnoreCase("BACKUPDB"))
            {
                String fileName = args[1];
                DisasterHandler.changeFNIfExists(folder, fileName);
                DisasterHandler.backupDB(folder, fileName);
            }
            else if(args[0].equalsIgnoreCase("RESTOREDB"))
            {
                String fileName = folder+File.separator+args[1]+BackUpRestoreHandler.archiveExtension;
                RoboUpdateProcessUtil.printMessage("fileName"+fileName);
                DisasterHandler.restoreDB(fileName);
            }
            else if(args[0].equalsIgnoreCase("INSTALLPATCH"))
            {
                UpdatePatch.doAction(args[1],args[2],args[3]);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        // Exits with 1 above when a step throws, its trace in the log; otherwise with 0.
        System.exit(0);
    }
    
    
    public static void initLog(String logFileNameWithAbsolutePath)
    {
        try
        {
            File file = new File(logFileNameWithAbsolutePath);
            // Takes the directory part before the last slash. A path with no slash, or only a
            // leading one, creates no directory.
            String logDir = (logFileNameWithAbsolutePath.lastIndexOf("/") > 0 ? logFileNameWithAbsolutePath.substring(0, logFileNameWithAbsolutePath.lastIndexOf("/")) : null);
            if(logDir != null)
            {
                File dir = new File(logDir);
                dir.mkdirs();
            }
            // Opens the log in append mode with autoflush. Both output streams are redirected, so
            // later printStackTrace output also lands in this log.
            PrintStream logOut = new PrintStream(new FileOutputStream(file, true), true);
            System.setOut(logOut);
            System.setErr(logOut);
            RoboUpdateProcessUtil.printMessage("\n\n");
            RoboUpdateProcessUtil.printMessage("===========================================================================");
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }
    
}
