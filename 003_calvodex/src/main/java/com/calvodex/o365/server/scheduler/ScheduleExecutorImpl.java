/*
 * Runs scheduled exports of reports, audit profiles and monitor profiles, and closes each run when
 * its last report reports back. executeScheduler writes a status row, starts a ScheduleJob and
 * fills three static maps keyed by schedule id. It then runs a module executor once per account on
 * a shared scheduleDetails object. Each updateStatusReports call for a pending id writes an audit
 * row and drops that id; the call for the last pending id instead totals the rows, optionally
 * mails the files, and closes the job and status row. Other helpers build filters, export columns,
 * date ranges and file names.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.alert.AlertMailer;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.common.ZipUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ScheduleExecutorImpl implements ScheduleExecutor 
{
    /**
     * Maps schedule id to account id to the set of report or profile ids of that account still
     * waiting for a result. updateStatusReports only acts on ids found here. An account whose set
     * empties is removed, and the whole schedule entry goes away when the run completes.
     */
    public static HashMap<Long, HashMap<Long,Set<Long>>> schIdVsexportList = null;
    /**
     * Maps schedule id to the audit id of the run in progress. A present key makes
     * executeScheduler refuse another run of the same schedule. Completion uses the value to find
     * the O365ScheduleAuditStatus row it updates.
     */
    public static HashMap<Long, Long> schIdVsAuditId = null;
    /**
     * Maps schedule id to the JobManager id of the running ScheduleJob. It is read back at
     * completion to update the export and error counts and complete the job.
     */
    protected static HashMap<Long, Long> scheduleIdVsJobId = null;
    private static Logger logger = Logger.getLogger("O365Logger");
    
    /**
     * These codes are written as int to the RUN_TYPE column of the status row: 0 for an automatic
     * run, 1 when the owner runs it now, 2 for another user, and 3 for a super admin who is not
     * the owner.
     */
    private static Long scheduleRunAutomatic = 0L;
    private static Long scheduleRunByOwner = 1L;
    private static Long scheduleRunBySharedUser = 2L;
    private static Long scheduleRunBySuperadmin = 3L;
    
    /**
     * Creates all three maps together and discards any existing contents, so it is only called
     * while schIdVsAuditId is still null.
     */
    private static void initializer()
    {
          schIdVsexportList = new HashMap<>();
          schIdVsAuditId = new HashMap<>();
          scheduleIdVsJobId = new HashMap<>();
    }
    
    /**
     * Starts one run of a schedule. auditRow must carry the AUDIT_ID used for both the status row
     * and the report audit rows. isRunNow true means the logged-in user triggered the run; false
     * means an automatic trigger. Every exception is logged here and not thrown, so callers get no
     * failure signal.
     */
    public static void executeScheduler(Long scheduleId, Row auditRow, Boolean isRunNow)
    {
        try
        {
            logger.log(Level.INFO, "Schedule Execution for ScheduleId-"+scheduleId+" isRunNow:"+isRunNow);
            // The shared maps are created lazily. Checking one map is enough because initializer
            // creates all three at once.
            if(schIdVsAuditId == null) {
                initializer();
            }
            // Takes the first schedule returned for this single id and adds SCHEDULE_ID, which
            // updateStatusReports and removeSchIdVsExportList later read from the details they
            // receive.
            JSONObject scheduleDetails = ScheduleHandler.getSchedulers(null, new Long[]{scheduleId},  null).getJSONObject(0);
            scheduleDetails.put("SCHEDULE_ID", scheduleId);
            // A schedule without an owner runs as the default admin, because USER_ID feeds the
            // locale, the run type, the audit user name and the job.
            if(scheduleDetails.has("USER_ID")==false)
            {
                scheduleDetails.put("USER_ID", RoleHandler.getDefaultAdminUserId());
            }
            // The bundle is picked before USER_ID may be replaced below. The bundle handed to the
            // module executors therefore uses the owner's locale, even when another user runs the
            // schedule now.
            ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle(scheduleDetails.getLong("USER_ID"));
            Long generationTime = System.currentTimeMillis();
            // For a manual run by the owner (schedule USER_ID equals the logged-in user id) the
            // type is 1. For a different user who is a super admin it is 3, and for any other user
            // it is 2. An automatic run is always 0, with no user check. Example: owner 5 and
            // caller 8, not a super admin, gives 2.
            Long runType = isRunNow ? scheduleDetails.getLong("USER_ID")== AuthUtil.getUserCredential().getUserId() ? scheduleRunByOwner : RoleHandler.isSuperAdmin(AuthUtil.getUserCredential().getUserId()) ? scheduleRunBySuperadmin : scheduleRunBySharedUser : scheduleRunAutomatic;
            // On a manual run the caller becomes USER_ID, so the audit user name, the job and the
            // notification mail belong to the triggering user rather than the owner.
            scheduleDetails.put("USER_ID", isRunNow ? AuthUtil.getUserCredential().getUserId() : scheduleDetails.getLong("USER_ID"));
            scheduleDetails.put("IS_RUN_NOW", isRunNow);
            // A schedule already in schIdVsAuditId is still running, and one with an empty
            // REPORT_DETAILS has nothing to export. In either case only a status row with equal
            // start and end times and no counts is written. The method then returns before any job
            // or map entry is created.
            if(schIdVsAuditId.containsKey(scheduleId) || ((Map)scheduleDetails.get("REPORT_DETAILS")).size()<1) // Already running or no reports to schedule
            {
                DataObject dObj = CommonUtil.getPersistence().constructDataObject();
                Row audit = new Row("O365ScheduleAuditStatus");
                audit.set("AUDIT_ID", auditRow.get("AUDIT_ID"));
                audit.set("SCHEDULE_REPORT_ID", scheduleDetails.getLong("SCHEDULE_REPORT_ID"));
                // Only a single-account schedule gets ACCOUNT_NAME, the lowercased O365_ACCOUNT
                // value from the accounts cache. A schedule covering all accounts leaves it unset.
                if(scheduleDetails.has("O365_ACCOUNT_ID")) {audit.set("ACCOUNT_NAME", Office365Handler.getAccountsCache(scheduleDetails.getLong("O365_ACCOUNT_ID")).getString("O365_ACCOUNT").toLowerCase());}
                audit.set("START_TIME", new Timestamp(generationTime));
                audit.set("END_TIME", new Timestamp(generationTime));
                audit.set("USER_NAME", UserHandler.getUserCache(scheduleDetails.getLong("USER_ID")));
                audit.set("RUN_TYPE", runType.intValue());
                dObj.addRow(audit);
                CommonUtil.getPersistence().add(dObj);
                return;
            }
            // Stored on the shared details so updateStatusReports stamps each report audit row
            // with it and completion can query those rows.
            scheduleDetails.put("AUDIT_ID",auditRow.get("AUDIT_ID"));
            // On a manual run the job runs under the triggering user. When the schedule has no
            // O365_ACCOUNT_ID, the account argument is null and the last flag is true, since such
            // a schedule spans every cached account.
            ScheduleJob schJob = new ScheduleJob(scheduleDetails.getString("SCHEDULE_NAME"), scheduleId, isRunNow ? AuthUtil.getUserCredential().getUserId() : scheduleDetails.getLong("USER_ID"), scheduleDetails.has("O365_ACCOUNT_ID") ? scheduleDetails.getLong("O365_ACCOUNT_ID") : null, (Long) auditRow.get("AUDIT_ID"),!scheduleDetails.has("O365_ACCOUNT_ID")) ;
            // Kept so removeSchIdVsExportList can fetch this job from JobManager when the last
            // report finishes.
            scheduleIdVsJobId.put(scheduleId, schJob.getJobId());
            
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();

            // GENERATION_TIME is read separately from generationTime above. The local value
            // becomes the status row START_TIME. This one names the output folder and fills the
            // date placeholders of export names and the mail's %generationTime% macro.
            scheduleDetails.put("GENERATION_TIME",System.currentTimeMillis());
            // The output folder is the storage path, a separator, and the schedule name with any
            // double quote, *, /, :, |, <, > and ? removed. An underscore, the generation time in
            // milliseconds and a trailing separator follow. Example: the name Weekly: Users/Groups
            // becomes Weekly UsersGroups_ followed by the millis. A missing FILE_STORAGE_PATH
            // gives an empty prefix, so the path starts at the separator.
            String filePath = scheduleDetails.optString("FILE_STORAGE_PATH") + File.separator + scheduleDetails.getString("SCHEDULE_NAME").replaceAll("[\"*\\/:|<>?]", "") + "_" + scheduleDetails.get("GENERATION_TIME") + File.separator;
            scheduleDetails.put("ABSOLUTE_FILE_PATH", filePath);
                    
            // The status row starts without END_TIME or counts; removeSchIdVsExportList fills
            // those in when the run completes.
            Row audit = new Row("O365ScheduleAuditStatus");
            audit.set("AUDIT_ID", auditRow.get("AUDIT_ID"));
            audit.set("SCHEDULE_REPORT_ID", scheduleDetails.getLong("SCHEDULE_REPORT_ID"));
            if(scheduleDetails.has("O365_ACCOUNT_ID")) {audit.set("ACCOUNT_NAME", Office365Handler.getAccountsCache(scheduleDetails.getLong("O365_ACCOUNT_ID")).getString("O365_ACCOUNT").toLowerCase());}
            audit.set("START_TIME", new Timestamp(generationTime));
            audit.set("USER_NAME", UserHandler.getUserCache(scheduleDetails.getLong("USER_ID")));
            audit.set("RUN_TYPE", runType.intValue());
            dObj.addRow(audit);
            CommonUtil.getPersistence().add(dObj);
            // Registering the audit id marks the schedule as running. Until removeScheduleFromMap
            // runs, a second executeScheduler for this schedule is turned away at the check above.
            schIdVsAuditId.put(scheduleId, (Long) auditRow.get("AUDIT_ID"));  
            
            // A single-account schedule runs just that account; otherwise every key of the
            // accounts cache is run. Only the keys are used; the cached values are ignored.
            ConcurrentHashMap<Long, JSONObject> accounts =null;
            if(scheduleDetails.has("O365_ACCOUNT_ID")){
                accounts = new ConcurrentHashMap<>();
                accounts.put(scheduleDetails.getLong("O365_ACCOUNT_ID"), new JSONObject());
            }
            else{
                accounts = Office365Handler.getAccountsCache() ;
            }
            // Registers the pending ids of every account before any executor starts. If
            // registration happened inside the run loop, the first account to finish would find
            // only one account in the map and complete the whole run early. Each account gets its
            // own HashMap copy, and keySet is a live view of it, so removing an id from one
            // account's set leaves the other accounts untouched.
            for(Long accId:accounts.keySet())
            {
                try
                {
                    Map<Long, String> schElems = new HashMap<>((Map)scheduleDetails.get("REPORT_DETAILS"));
                    HashMap<Long,Set<Long>> accountVsExportList = schIdVsexportList.containsKey(scheduleDetails.getLong("SCHEDULE_ID")) ? schIdVsexportList.get(scheduleDetails.getLong("SCHEDULE_ID")) : new HashMap<>();
                    accountVsExportList.put(accId,schElems.keySet());
                    schIdVsexportList.put(scheduleDetails.getLong("SCHEDULE_ID"), accountVsExportList);
                }catch(Exception e)
                {logger.log(Level.SEVERE,"ScheduleExecutorImpl executeScheduler Schedule Name "+scheduleDetails.getString("SCHEDULE_NAME"), e);}
            }
            // Runs the accounts one after another on the same scheduleDetails object, overwriting
            // O365_ACCOUNT_ID before each run(). An exception from one account is logged, and the
            // next account still runs.
            for(Long accId:accounts.keySet())
            {
                try
                {
                    scheduleDetails.put("O365_ACCOUNT_ID",accId);
                    
                    // MODULE selects the executor: 0 for reports, 1 and 2 for report profiles with
                    // the flag false and true, and 3 for monitor profiles. Any other value throws
                    // inside the per-account try and is only logged.
                    switch(scheduleDetails.getInt("MODULE")){
                        case 0 : //Reports
                                 new ReportsScheduleExecutor( scheduleDetails, rb).run();
                                 break;
                        case 1 : //Report profiles
                                 new ReportProfilesSchedulerExecutor(scheduleDetails, rb, false).run();
                                 break;
                        case 2 : //Report profiles
                                 new ReportProfilesSchedulerExecutor(scheduleDetails, rb, true).run();
                                 break;
                        case 3: //Monitor
                                 new MonitorProfilesSchedulerExecutor(scheduleDetails, rb).run();
                                 break;
                        default : throw new Exception("Incorrect Schedule case");
                    }    
                }
                catch(Exception e)
                {logger.log(Level.SEVERE,"ScheduleExecutorImpl executeScheduler Schedule Name "+scheduleDetails.getString("SCHEDULE_NAME"), e);}
            }
         }
         catch(Exception e)
         {logger.log(Level.SEVERE,"ScheduleExecutorImpl executeScheduler Schedule Id"+scheduleId, e);}
    }
    
    /**
     * updateStatusReports calls this after recording a report's audit, passing the details of the
     * account that produced it and the finished id. There are three outcomes. The last pending id
     * completes the run, any other pending id is just removed, and a schedule no longer in the
     * export map but with a known job only gets its job completed. Exceptions are logged, not
     * thrown.
     */
    public static void removeSchIdVsExportList(JSONObject scheduleDetails, Long id){
        try
        {
            if(schIdVsexportList.containsKey(scheduleDetails.getLong("SCHEDULE_ID"))){
                // The last pending id is recognised by the map shape: exactly one account left,
                // holding one id. Trace with accounts A {1, 2} and B {1}. B reports 1; two
                // accounts remain, so 1 is removed and B goes away. A reports 1; its set still has
                // two ids. A reports 2; one account with one id remains, so this branch completes
                // the run.
                if(schIdVsexportList.get(scheduleDetails.getLong("SCHEDULE_ID")).size()==1 && schIdVsexportList.get(scheduleDetails.getLong("SCHEDULE_ID")).get(scheduleDetails.getLong("O365_ACCOUNT_ID")).size()==1)
                {
                    logger.log(Level.INFO, "ScheduleExecutorImpl Completing ScheduleId :"+scheduleDetails.getLong("SCHEDULE_ID"));
                    // Reads every report audit row recorded under this run's AUDIT_ID.
                    DataObject dObj = CommonUtil.getPersistence().get("O365ScheduleReportAudit", new Criteria(Column.getColumn("O365ScheduleReportAudit", "AUDIT_ID"), scheduleDetails.getLong("AUDIT_ID"), QueryConstants.EQUAL));
                    int successCount = 0 , failureCount = 0 , exportedCount = 0;
                    JSONArray exportedFileList = new JSONArray();

                    if(!dObj.isEmpty())
                    {
                        // Counts the SUCCESS rows. A success row is also counted as an export only
                        // when its FILE_PATH is non-empty; updateStatusReports passes an empty
                        // FILE_PATH for an empty export.
                        Iterator it = dObj.getRows("O365ScheduleReportAudit", new Criteria(Column.getColumn("O365ScheduleReportAudit", "STATUS"), "SUCCESS", QueryConstants.EQUAL, false));

                        while(it.hasNext())
                        {
                            successCount++;
                            Row row = (Row) it.next();
                            if((row.get("FILE_PATH"))!=null && row.get("FILE_PATH").toString().length()> 0)
                            {
                                // Each exported entry carries the full row plus the bare file
                                // name, its path and its parent folder, which the mail code reads
                                // as an attachment.
                                JSONObject statusReport = DBUtil.rowToJson(row);
                                statusReport.put("SERVER_FILE_NAME",new File(row.get("FILE_PATH").toString()).getName());
                                statusReport.put("FILE_PATH",row.get("FILE_PATH"));
                                statusReport.put("DIRECTORY_PATH",new File(row.get("FILE_PATH").toString()).getParent());
                                exportedFileList.put(statusReport);
                            }
                        }
                    }
                    // directoryPath is the output folder, unless nothing was exported and empty
                    // reports are not to be sent; in that case it is empty.
                    Boolean dontSendEmptyReports = scheduleDetails.optBoolean("DONT_SEND_EMPTY_REPORTS", false);
                    String directoryPath = exportedFileList.length()>0 ? scheduleDetails.getString("ABSOLUTE_FILE_PATH") : dontSendEmptyReports ? new String() : scheduleDetails.getString("ABSOLUTE_FILE_PATH");

                    exportedCount = exportedFileList.length();
                    // Failures are all rows minus successes. Example: five rows with three
                    // SUCCESS, one of which had an empty export, gives success 3, failure 2 and
                    // exported 2.
                    failureCount = dObj.size("O365ScheduleReportAudit")-successCount;
                    // Mail is built only when notifications are on. Any mail error is caught
                    // inside, so the job and status row are still completed below.
                    if(scheduleDetails.getBoolean("IS_NOTIFICATION_ENABLED"))
                    {
                        try
                        {
                            ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle(scheduleDetails.getLong("USER_ID"));
                            CommonUtil.getPersistence().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "SCHEDULE_REPORT_ID"), scheduleDetails.getLong("SCHEDULE_REPORT_ID"), QueryConstants.EQUAL)).getRow("O365ScheduleReports");
                            JSONObject mailProps = new JSONObject();
                            mailProps.put("USER_ID",scheduleDetails.getLong("USER_ID"));
                            mailProps.put("MODULE",scheduleDetails.getInt("MODULE"));
                            mailProps.put("SCHEDULE_REPORT_ID",scheduleDetails.getLong("SCHEDULE_REPORT_ID"));
                            // sendMail later uses the macro keys as regular expressions. The three
                            // name macros all get the schedule name in double quotes.
                            // %generationTime% gets GENERATION_TIME formatted by TimeZoneHandler
                            // for USER_ID.
                            HashMap<String, String> macrosValueMap = new HashMap<>();
                            
                            macrosValueMap.put("%schedule_name%", "\"" + scheduleDetails.optString("SCHEDULE_NAME")+  "\"");
                            macrosValueMap.put("%reportName%", "\"" + scheduleDetails.getString("SCHEDULE_NAME")+  "\"");
                            macrosValueMap.put("%report_name%", "\"" + scheduleDetails.getString("SCHEDULE_NAME")+  "\"");
                            macrosValueMap.put("%generationTime%",TimeZoneHandler.getDateTime(scheduleDetails.getLong("GENERATION_TIME"),scheduleDetails.getLong("USER_ID")));
                            
                            mailProps.put("MACROS_VALUE_MAP",(Object)macrosValueMap);
                            if(directoryPath.isEmpty() && !dontSendEmptyReports){
                                mailProps.put("NO_DATA_MESSAGE",rb.getString("ads.admin.sch_rep.scheduler.generated_rep_has_no_data")); //No I18N
                                logger.log(Level.SEVERE,"ScheduleExecutorImpl::Before sending out mail.. Directory path empty and send Empty Reports");
                                sendMail(mailProps);
                            }
                            else{

                                // Compressed delivery replaces the separate files with one zip
                                // attachment.
                                if(scheduleDetails.optBoolean("COMPRESS_FILE", false)){
                                    mailProps.put("ATTACHMENT_TYPE", "ZIP"); //No I18N
                                    ArrayList<File> zipFiles = new ArrayList<>();
                                    // When empty reports are skipped, only the recorded exported
                                    // files are zipped. Otherwise everything found in the output
                                    // folder is zipped, including files that have no audit entry.
                                    if(dontSendEmptyReports){
                                        File toZipFile = null;
                                        for (int i = 0; i < exportedFileList.length(); i++) {
                                            toZipFile = new File(exportedFileList.getJSONObject(i).getString("FILE_PATH"));    //No I18N
                                            zipFiles.add(toZipFile);
                                        }
                                    }else{
                                        File folder = new File(directoryPath);
                                        File[] listOfFiles = folder.listFiles();
                                        if(listOfFiles.length > 0){
                                            for (File toZipFile:listOfFiles) {
                                                zipFiles.add(toZipFile);
                                            }
                                        }
                                    }
                                    if(zipFiles.size()>0){
                                        // The archive is written under a random UUID name in the
                                        // JVM temp folder and attached under the fixed name
                                        // REPORTS.zip.
                                        File zipFile = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()); //No I18N
                                        ZipUtil.makeZip(zipFile.getAbsoluteFile(), zipFiles, null);
                                        mailProps.put("DIRECTORY_PATH",zipFile.getAbsoluteFile());
                                        mailProps.put("FILE_NAME",new JSONArray().put(new JSONObject().put("SERVER_FILE_NAME","REPORTS.zip").put("ATTACHMENT_TYPE","ZIP").put("DIRECTORY_PATH",zipFile.getAbsoluteFile()))); //No I18N
                                    }else{
                                        // With nothing to zip, clearing the list makes the check
                                        // below either send the no-data mail or send nothing.
                                        exportedFileList = new JSONArray(); 
                                    }
                                }
                                else{
                                    // Uncompressed delivery attaches the files individually, with
                                    // the output folder as their directory.
                                    mailProps.put("DIRECTORY_PATH",directoryPath);
                                    mailProps.put("ATTACHMENT_TYPE", "FILE"); //No I18N
                                    if(!dontSendEmptyReports){
                                        // When empty reports are sent and some successes produced
                                        // no file, the list is rebuilt from the folder listing
                                        // instead of the audit rows. Example: 3 successes but 2
                                        // exported files make the counts differ, so every file
                                        // present in the folder is attached.
                                        if(exportedCount != successCount){
                                            File folder = new File(directoryPath);
                                            File[] listOfFiles = folder.listFiles();
                                            exportedFileList = new JSONArray();
                                            for (File file: listOfFiles) {
                                                 JSONObject statusReport=new JSONObject();
                                                 statusReport.put("SERVER_FILE_NAME",file.getName());
                                                 statusReport.put("DIRECTORY_PATH",file.getParent());
                                                 exportedFileList.put(statusReport);
                                            }
                                        }
                                    }
                                    mailProps.put("FILE_NAME",exportedFileList);
                                }
                                // A non-empty list is mailed as is. An empty one is mailed with
                                // the localized no-data text, and only when empty reports are to
                                // be sent.
                                if(exportedFileList.length()>0){
                                    sendMail(mailProps);
                                }else if(!dontSendEmptyReports) {
                                    mailProps.put("NO_DATA_MESSAGE",rb.getString("ads.admin.sch_rep.scheduler.generated_rep_has_no_data")); //No I18N
                                    logger.log(Level.INFO,"Send Empty Reports enabled...");
                                    sendMail(mailProps);
                                }
                            }
                        }catch(Exception mailException)
                        {logger.log(Level.SEVERE,"ScheduleExecutorImpl error sending mail to Schedule :"+scheduleDetails.getString("SCHEDULE_NAME"),mailException);}
                    }
                    try{
                        // The output folder is removed when it exists but holds no files, for
                        // example when every report failed or exported nothing. A failure here is
                        // logged at FINE only.
                        File targetDirectory = new File(scheduleDetails.getString("ABSOLUTE_FILE_PATH"));
                        if(targetDirectory.exists() && targetDirectory.list().length == 0)
                        {
                            FileUtils.deleteDirectory(targetDirectory);
                        }
                    }
                    catch(Exception e)
                    {   logger.log(Level.FINE, "Schedule : Error while deleting empty directory : Error - "+e.getMessage(), e); }   
                    // Closes the job: first the export count, then the error status with the
                    // failure count, then completion.
                    ScheduleJob schJob = (ScheduleJob) JobManager.getInstance().getJob(scheduleIdVsJobId.get(scheduleDetails.getLong("SCHEDULE_ID")));
                    schJob.updateExportCount();
                    schJob.updateErrorStatus(failureCount);
                    schJob.completeJob();
                    // Writes the final counts, END_TIME and output folder onto the status row that
                    // executeScheduler created, found through schIdVsAuditId.
                    DataObject dataObject = CommonUtil.getPersistence().get("O365ScheduleAuditStatus", new Criteria(Column.getColumn("O365ScheduleAuditStatus", "AUDIT_ID"), schIdVsAuditId.get(scheduleDetails.getLong("SCHEDULE_ID")), QueryConstants.EQUAL));
                    Row statusRow = dataObject.getRow("O365ScheduleAuditStatus");
                    statusRow.set("SUCCESS_COUNT", successCount);
                    statusRow.set("FAILURE_COUNT", failureCount);
                    statusRow.set("EXPORT_COUNT", exportedCount);
                    statusRow.set("END_TIME", new Timestamp(System.currentTimeMillis()));
                    statusRow.set("DIRECTORY_PATH", scheduleDetails.getString("ABSOLUTE_FILE_PATH"));
                    dataObject.updateRow(statusRow);
                    CommonUtil.getPersistence().update(dataObject);
                    // Clearing the three maps last lets the schedule run again. Any later update
                    // for this run finds no entry for it.
                    removeScheduleFromMap(scheduleDetails.getLong("SCHEDULE_ID"));
                }
                else
                {
                    // Not the last id: drop it from this account's set. Drop the account once its
                    // set is empty, so the one-account test above can later match.
                    schIdVsexportList.get(scheduleDetails.getLong("SCHEDULE_ID")).get(scheduleDetails.getLong("O365_ACCOUNT_ID")).remove(id);
                    if(schIdVsexportList.get(scheduleDetails.getLong("SCHEDULE_ID")).get(scheduleDetails.getLong("O365_ACCOUNT_ID")).isEmpty())
                    {schIdVsexportList.get(scheduleDetails.getLong("SCHEDULE_ID")).remove(scheduleDetails.getLong("O365_ACCOUNT_ID"));}
                }
            }
            else if(scheduleIdVsJobId.containsKey(scheduleDetails.getLong("SCHEDULE_ID")))
            {
                ScheduleJob schJob = (ScheduleJob) JobManager.getInstance().getJob(scheduleIdVsJobId.get(scheduleDetails.getLong("SCHEDULE_ID")));
                schJob.updateExportCount();
                schJob.completeJob();
            }
        }
        catch(Exception e)
        {   
            logger.log(Level.SEVERE, "ScheduleExecutorImpl error remove schedule from scheduleList to Schedule :"+scheduleDetails.optString("SCHEDULE_NAME","Unknown Schedule Name"), e);
        }
    }
    
    /**
     * Removes the schedule from all three maps. After this, executeScheduler accepts a new run for
     * it.
     */
    protected static void removeScheduleFromMap(Long scheduleId)
    {
        schIdVsexportList.remove(scheduleId);
        schIdVsAuditId.remove(scheduleId);
        scheduleIdVsJobId.remove(scheduleId);
    }
  

    /**
     * Loads the columns chosen for one scheduled report or profile and stores them on
     * reportDetails. EXPORT_COLUMNS is a list of Properties, SELECT_COLUMNS holds distinct Column
     * objects, and SORT_COLUMN with IS_ASCENDING marks a column that has SORT_ASC set.
     * reportDetails needs MODULE, SCHEDULE_REPORT_ID and its module's id key. Errors are logged,
     * not thrown, and the connection and data set are closed in the finally block.
     */
    public static void getExportColumns(JSONObject reportDetails, ADSResourceBundle rb) {
        RelationalAPI relationalAPI=null;
        Connection connection=null;
        DataSet ds=null;
        try {
            String tableNameType = "";
            String columnNameType = "";
            SelectQuery selectQuery = null;
            String columnSchTable;
            Boolean hasAttribName = false;
            ArrayList<Properties> columnList = new ArrayList<>();
            ArrayList<Column> selectColumns = new ArrayList<>();
            Map<String, Boolean> duplicateHeaderCheckMap = new HashMap<>();
            // Each module names its schedule column table and which detail columns hold the table
            // and column name. Only module 0 also reads an attribute name for headers.
            switch (reportDetails.getInt("MODULE")) {
                case 0:
                    selectQuery = new SelectQueryImpl(Table.getTable("O365ScheduleReportIDs"));
                    columnSchTable = "O365ScheduleReportColumns";
                    tableNameType = "RESULT_TABLE_NAME";
                    columnNameType = "RESULT_COLUMN_NAME";
                    hasAttribName = true;
                    // These are inner joins, so a scheduled column without a matching column
                    // detail or attribute row is left out of the export.
                    selectQuery.addJoin(new Join("O365ScheduleReportIDs", "O365ScheduleReportColumns", new String[]{"SCHEDULE_REPORT_MAPPING_ID"}, new String[]{"SCHEDULE_REPORT_MAPPING_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("O365ScheduleReportColumns", "O365ReportColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("O365ReportColumnDetails", "O365AttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));
                    selectQuery.addSelectColumn(Column.getColumn("O365ScheduleReportColumns", "*"));
                    selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DISPLAY_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE", "COLUMN_TYPE"));
                    selectQuery.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME"));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleReportIDs", "SCHEDULE_REPORT_ID"), reportDetails.getLong("SCHEDULE_REPORT_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365ScheduleReportIDs", "REPORT_ID"), reportDetails.getLong("REPORT_ID"), QueryConstants.EQUAL)));
                    break;
                case 1:
                    // Modules 1 and 2 build the same query over the report profile tables,
                    // filtered by REPORT_PROFILE_ID.
                    selectQuery = new SelectQueryImpl(Table.getTable("O365ScheduleReportProfileIDs"));
                    columnSchTable = "O365ScheduleReportProfileColumns";
                    tableNameType = "TABLE_NAME";
                    columnNameType = "COLUMN_NAME";
                    selectQuery.addJoin(new Join("O365ScheduleReportProfileIDs", "O365ScheduleReportProfileColumns", new String[]{"SCHEDULE_PROFILE_MAPPING_ID"}, new String[]{"SCHEDULE_PROFILE_MAPPING_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("O365ScheduleReportProfileColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleReportProfileIDs", "SCHEDULE_REPORT_ID"), reportDetails.getLong("SCHEDULE_REPORT_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365ScheduleReportProfileIDs", "REPORT_PROFILE_ID"), reportDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL)));
                    selectQuery.addSelectColumn(Column.getColumn("O365ScheduleReportProfileColumns", "*"));
                    selectQuery.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE", "COLUMN_TYPE"));
                    break;
                case 2:
                    selectQuery = new SelectQueryImpl(Table.getTable("O365ScheduleReportProfileIDs"));
                    columnSchTable = "O365ScheduleReportProfileColumns";
                    tableNameType = "TABLE_NAME";
                    columnNameType = "COLUMN_NAME";
                    selectQuery.addJoin(new Join("O365ScheduleReportProfileIDs", "O365ScheduleReportProfileColumns", new String[]{"SCHEDULE_PROFILE_MAPPING_ID"}, new String[]{"SCHEDULE_PROFILE_MAPPING_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("O365ScheduleReportProfileColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));

                    selectQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleReportProfileIDs", "SCHEDULE_REPORT_ID"), reportDetails.getLong("SCHEDULE_REPORT_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365ScheduleReportProfileIDs", "REPORT_PROFILE_ID"), reportDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL)));
                    selectQuery.addSelectColumn(Column.getColumn("O365ScheduleReportProfileColumns", "*"));
                    selectQuery.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "TABLE_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE","COLUMN_TYPE"));
                    break;
                case 3:
                    // Module 3 reads the monitor profile tables, filtered by
                    // MONITOR_REPORT_PROFILE_ID.
                    selectQuery = new SelectQueryImpl(Table.getTable("O365ScheduleMonitorProfileIDs"));
                    columnSchTable = "O365ScheduleMonitorProfileColumns";
                    tableNameType = "TABLE_NAME";
                    columnNameType = "COLUMN_NAME";
                    selectQuery.addJoin(new Join("O365ScheduleMonitorProfileIDs", "O365ScheduleMonitorProfileColumns", new String[]{"SCHEDULE_MONITOR_MAPPING_ID"}, new String[]{"SCHEDULE_MONITOR_MAPPING_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("O365ScheduleMonitorProfileColumns", "O365MonitorProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
                    selectQuery.addSelectColumn(Column.getColumn("O365ScheduleMonitorProfileColumns", "*"));
                    selectQuery.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "TABLE_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_DISPLAY_NAME"));
                    selectQuery.addSelectColumn(Column.getColumn("O365MonitorProfileColumnDetails", "COLUMN_TYPE", "COLUMN_TYPE"));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("O365ScheduleMonitorProfileIDs", "SCHEDULE_REPORT_ID"), reportDetails.getLong("SCHEDULE_REPORT_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365ScheduleMonitorProfileIDs", "MONITOR_REPORT_PROFILE_ID"), reportDetails.getLong("MONITOR_REPORT_PROFILE_ID"), QueryConstants.EQUAL)));
                    break;
                // Any other module returns without touching reportDetails.
                default:
                    return;
            }
            relationalAPI = RelationalAPI.getInstance();
            // Sorting on COLUMN_INDEX ascending keeps EXPORT_COLUMNS and SELECT_COLUMNS in the
            // configured column order. It also decides which column wins the header and sort rules
            // below.
            SortColumn sort=new SortColumn(Column.getColumn(columnSchTable, "COLUMN_INDEX"), true);
            selectQuery.addSortColumn(sort);
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(selectQuery, connection);
            while (ds.next()) {
                Long columnId = (Long) ds.getAsLong("COLUMN_ID");
                Properties prop = new Properties();
                String columnName = ds.getAsString(columnNameType);
                // The alias joins the table name and column name with a slash, so the same column
                // name from two tables stays distinct.
                String columnAlias = ds.getAsString(tableNameType) + "/" + columnName;
                Long columnDataType = (Long) ds.getAsLong("COLUMN_TYPE");
                prop.put("COLUMN_ID", columnId.intValue());
                // The display name is stored localized through rb, while COLUMN_DISPLAY_NAME_KEY
                // keeps the raw bundle key.
                prop.put("COLUMN_DISPLAY_NAME",rb.getString((String) (ds.getAsString("COLUMN_DISPLAY_NAME"))));  //No I18N
                prop.put("COLUMN_DISPLAY_NAME_KEY",ds.getAsString("COLUMN_DISPLAY_NAME"));  //No I18N
                prop.put("TABLE_NAME", ds.getAsString(tableNameType));
                prop.put("COLUMN_NAME", columnName);
                prop.put("COLUMN_ALIAS", columnAlias);
                prop.put("COLUMN_TYPE", columnDataType.toString());
                String attrName = (hasAttribName) ? ds.getAsString("ATTRIB_NAME") : null;
                // The DAYS_SINCE_ columns listed here, and any column whose attribute name was
                // already used, take the localized display name. The first column with a given
                // attribute name takes that name and registers it. A column without an attribute
                // name, as in modules 1 to 3, takes the display name. Example: two module 0
                // columns sharing attribute X get the headers X and the second column's display
                // name.
                if (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_DIR_SYNC") || columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED") || columnName.equalsIgnoreCase("DAYS_SINCE_CREATED") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_CHANGE") || columnName.equalsIgnoreCase("DAYS_SINCE_DELETED") || columnName.equalsIgnoreCase("DAYS_SINCE_MODIFIED") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_RECEIVED_TIME") || (attrName != null && duplicateHeaderCheckMap.containsKey(attrName))) {
                    prop.put("O365_COLUMN_NAME", prop.get("COLUMN_DISPLAY_NAME"));
                } else if (attrName != null) {
                    duplicateHeaderCheckMap.put(attrName, true);
                    prop.put("O365_COLUMN_NAME", attrName);
                } else {
                    prop.put("O365_COLUMN_NAME", prop.get("COLUMN_DISPLAY_NAME"));
                }
                columnList.add(prop);
                // A column already in SELECT_COLUMNS, judged by the list's contains, is added only
                // once, so repeated rows do not select it twice.
                Column selectColumn = Column.getColumn(ds.getAsString(tableNameType), columnName, columnAlias);
                if (!selectColumns.contains(selectColumn)) {
                    selectColumns.add(selectColumn);
                }
                // A non-null SORT_ASC makes this column the sort column. Later rows overwrite
                // earlier ones, so the last flagged column in index order wins.
                if (ds.getValue("SORT_ASC") != null) {
                    SortColumn sortColumn = new SortColumn(selectColumn, ds.getAsBoolean("SORT_ASC"));
                    reportDetails.put("SORT_COLUMN", sortColumn);
                    reportDetails.put("IS_ASCENDING", ds.getAsBoolean("SORT_ASC"));
                    if (!selectColumns.contains(selectColumn)) {
                        selectColumns.add(selectColumn);
                    }
                }
            }
            // With no rows, EXPORT_COLUMNS and SELECT_COLUMNS are left unset rather than set to
            // empty lists.
            if (columnList.size() > 0) {
                reportDetails.put("EXPORT_COLUMNS", (Object) columnList);
                reportDetails.put("SELECT_COLUMNS", (Object) selectColumns);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ScheduleExecutorImpl Export Columns for Schedule Report:" + reportDetails.optString("DISPLAY_NAME",  "Unknown Schedule Object"), e);
        } finally {
            DBUtil.safeClose(connection, ds);
        }
    }

    /**
     * Reads the stored schedule params for one report or profile id and converts them into filter
     * keys on reportDetails. An unknown type leaves tableList empty, so get(0) throws and the
     * exception is printed and thrown.
     */
    public static void setFilterProperties(JSONObject reportDetails,Long id,String type) throws Exception
    {
        try
        {
            JSONObject paramDetails = new JSONObject();
            // The first table holds the schedule-to-id mapping used in the criteria. The second
            // holds the saved PARAM_NAME and PARAM_VALUE rows that convertToFilter reads.
            ArrayList<String> tableList = new ArrayList<>();
            String columnName="";
            switch(type)
            {
                case "REPORTS":
                                tableList.add("O365ScheduleReportIDs");
                                tableList.add("O365ScheduleReportParams");
                                columnName="REPORT_ID";
                                break;
                case "AUDIT":  
                                tableList.add("O365ScheduleReportProfileIDs");
                                tableList.add("O365ScheduleReportProfileParams");
                                columnName="REPORT_PROFILE_ID";
                                break;
                case "MONITORING": 
                                tableList.add("O365ScheduleMonitorProfileIDs");
                                tableList.add("O365ScheduleMonitorProfileParams");
                                columnName="MONITOR_REPORT_PROFILE_ID";
                                break;
            }
            // Fetches both tables for this SCHEDULE_REPORT_ID and id in one DataObject, from which
            // convertToFilter reads the rows of the second table.
            Criteria criteria = new Criteria(Column.getColumn(tableList.get(0),"SCHEDULE_REPORT_ID"), reportDetails.getLong("SCHEDULE_REPORT_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn(tableList.get(0), columnName), id, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get(tableList, criteria);
            convertToFilter(dObj,tableList.get(1),reportDetails,paramDetails,type);

        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Applies the parameters saved in O365DataSourceDefinition for one data source config id to
     * details, treating them as REPORTS parameters. details must carry USER_ID and REPORT_ID,
     * which convertToFilter reads.
     */
    public static void convertReportConfigToFilter(Long sourceId,JSONObject details) throws Exception{
        ArrayList<String> tableList = new ArrayList<>();
        tableList.add("O365DataSourceDefinition");
        Criteria c = new Criteria(Column.getColumn("O365DataSourceDefinition", "DATA_SOURCE_CONFIG_ID"), sourceId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365DataSourceDefinition", c);
        JSONObject paramDetails = new JSONObject();
        convertToFilter(dataObject,"O365DataSourceDefinition", details, paramDetails, "REPORTS");
    }
    
    /**
     * Works in two passes. First, the PARAM_NAME and PARAM_VALUE rows of paramTable are parsed
     * into typed entries of paramDetails. Then type (REPORTS, AUDIT or anything else) decides how
     * those entries become keys on reportDetails. reportDetails must hold USER_ID in every case.
     * Any exception is logged and rethrown.
     */
    public static void convertToFilter(DataObject dObj,String paramTable, JSONObject reportDetails, JSONObject paramDetails,String type) throws Exception
    {
        try
            {
                // Values are typed by name. FILTER_ARRAY becomes a JSONArray, REPORT_PERIOD an
                // int, the two business-hours names a boolean, and the object-valued names a
                // JSONObject. Anything else becomes a Long when it parses, and stays a string
                // otherwise. A later row with the same name overwrites an earlier one.
                Iterator it = dObj.getRows(paramTable);
                while(it.hasNext())
                {
                    Row row = (Row) it.next();
                    String paramName = (String) row.get("PARAM_NAME");
                    String paramVal = (String) row.get("PARAM_VALUE");
                    if(paramName.equalsIgnoreCase("FILTER_ARRAY"))
                    {
                        paramDetails.put(paramName, new JSONArray(paramVal));
                    }
                    else if(paramName.equalsIgnoreCase("REPORT_PERIOD"))
                    {
                        paramDetails.put(paramName, Integer.parseInt(paramVal));
                    }
                    else if(paramName.equalsIgnoreCase("BUSINESS_HOURS") || paramName.equalsIgnoreCase("COMP_BUSINESS_HOURS"))
                    {
                        // The value ALL stores nothing, so the business-hours branches below find
                        // no key and leave business hours unset.
                        if(!paramVal.equals("ALL"))
                        paramDetails.put(paramName, Boolean.parseBoolean(paramVal));
                    }
                    else if(paramName.equalsIgnoreCase("EMPTY") || paramName.equalsIgnoreCase("DUPLICATE") || paramName.equalsIgnoreCase("LICENSES") || paramName.startsWith("UPN_FILTERS") || paramName.startsWith("VT_UPN_FILTER"))
                    {
                        // Names that only start with UPN_FILTERS or VT_UPN_FILTER are folded to
                        // the bare name. For example, UPN_FILTERS_2 is stored as UPN_FILTERS, and
                        // if several such rows exist the last one read is kept.
                        if(paramName.startsWith("UPN_FILTERS"))
                            paramName="UPN_FILTERS";
                        if(paramName.startsWith("VT_UPN_FILTER"))
                            paramName="VT_UPN_FILTER";
                        paramDetails.put(paramName, new JSONObject(paramVal));
                    }
                    else
                    {
                       try
                       {
                        // Numeric text such as 30 is stored as a Long; any value that fails to
                        // parse is kept as the string.
                        paramDetails.put(paramName, Long.parseLong(paramVal));
                       }
                       catch(NumberFormatException e){paramDetails.put(paramName, paramVal);}
                    }
                }
                // Resolved for every type, but only used for the vTenant lookup in the REPORTS
                // branch.
                HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(reportDetails.getLong("USER_ID"));
                if(type.equalsIgnoreCase("REPORTS"))
                {
                    // REPORTS: each UI input of the report may set flags on reportDetails and add
                    // entries to a filter array. When there are no inputs (null), DB_FILTER_ARRAY
                    // is not set at all.
                    JSONArray reportInputs = ReportConfiguration.getUIComponents(reportDetails.getLong("REPORT_ID"),true);
                    if (reportInputs != null){
                        JSONArray filterArray = new JSONArray();
                        for(int i =0;i<reportInputs.length();i++)
                        {   
                            JSONObject inputObject = reportInputs.getJSONObject(i);
                            String componentName=inputObject.getString("COMPONENT_NAME");
                            String paramValue=null;
                            JSONObject filter = new JSONObject();
                            // paramValue is the saved value whose name equals this input's
                            // COMPONENT_NAME, or null when none was saved.
                            if(paramDetails.has(componentName))
                            { paramValue = paramDetails.getString(componentName);   }
                            // Business hours are applied only when the saved value was not ALL.
                            // FILTER_COLUMN_ID records which column the hours apply to.
                            if(inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("BUSINESS_HOURS") && paramDetails.has("BUSINESS_HOURS"))
                            {
                                reportDetails.put("IS_BUSINESS_HOURS", paramDetails.getBoolean("BUSINESS_HOURS"));
                                reportDetails.put("FILTER_COLUMN_ID", inputObject.getString("COLUMN_ID"));   //No I18N
                            }
                            
                            // vTenant filter: the saved DELEGATED_vTENANTS list is used when
                            // present. Otherwise the list is rebuilt from authObject's account
                            // details for this report. It keeps the SERVER_VALUE of every vTenant
                            // under the account whose SERVER_VALUE equals O365_ACCOUNT_ID, so it
                            // may be empty. The object is stored under the input's COMPONENT_NAME.
                            if(inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("VT_UPN_FILTER"))
                            {
                                JSONObject vtObject = new JSONObject();
                                vtObject.put("COLUMN_IDS", inputObject.getJSONArray("COLUMN_ID"));
                                if(paramDetails.has("VT_UPN_FILTER")){
                                    JSONObject vtParam = paramDetails.getJSONObject("VT_UPN_FILTER");
                                    if(vtParam.has("DELEGATED_vTENANTS"))
                                        vtObject.put("DELEGATED_vTENANTS", vtParam.getJSONArray("DELEGATED_vTENANTS"));
                                }
                                if(vtObject.has("DELEGATED_vTENANTS") == false){
                                    JSONArray delegatedVTs = new JSONArray();
                                    Long accId = reportDetails.getLong("O365_ACCOUNT_ID");
                                    JSONArray accountVTDetails = Office365Handler.getAccountDetails(authObject.getAccountsVTsReports(reportDetails.getLong("REPORT_ID")));
                                    for(int index=0; index<accountVTDetails.length() ;index++){
                                        JSONObject account = accountVTDetails.getJSONObject(index);
                                        if(account.getLong("SERVER_VALUE")== accId){
                                            if(account.has("vTENANTS")){
                                                JSONArray vtenants = account.getJSONArray("vTENANTS");
                                                for(int vtIndex = 0 ; vtIndex<vtenants.length() ; vtIndex++){
                                                    JSONObject vts= vtenants.getJSONObject(vtIndex);
                                                    delegatedVTs.put(vts.getLong("SERVER_VALUE"));
                                                }
                                            }
                                        }
                                    }
                                    vtObject.put("DELEGATED_vTENANTS", delegatedVTs);
                                }
                                reportDetails.put(inputObject.getString("COMPONENT_NAME"), vtObject);
                            }
                            
                            // UPN filter: IS_DOMAIN is true when the input's default is DOMAIN.
                            // The domain list is chosen first from the saved and report-level
                            // lists, then narrowed to the technician's delegated domains. The
                            // result goes to reportDetails as UPN_FILTER.
                            if(inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("UPN_FILTERS"))
                            {
                                JSONObject upnFilter = new JSONObject();
                                upnFilter.put("IS_DOMAIN", inputObject.has("DEFAULT_VALUE") && inputObject.getString("DEFAULT_VALUE").equalsIgnoreCase("DOMAIN"));
                                upnFilter.put("COLUMN_IDS", inputObject.getJSONArray("COLUMN_ID"));
                                // When both a report-level DELEGATED_DOMAINS and a saved UPN
                                // filter exist, a saved domain is kept only if it matches a
                                // report-level domain ignoring case, and keeps its saved spelling.
                                // Example: report-level [d1, d2] and saved [D2, d3] give [D2].
                                if(reportDetails.has("DELEGATED_DOMAINS") && paramDetails.has("UPN_FILTERS")){
                                    JSONArray delegatedDomainList = reportDetails.getJSONArray("DELEGATED_DOMAINS");
                                    JSONArray newDelegatedDomains = new JSONArray();
                                    if(delegatedDomainList != null){
                                        JSONArray delegatedDomains = new JSONArray(paramDetails.getJSONObject("UPN_FILTERS").getString("DELEGATED_DOMAINS"));
                                        for(int domainId=0;domainId < delegatedDomains.length(); domainId++){
                                            for(int mainDomainId=0;mainDomainId < delegatedDomainList.length(); mainDomainId++){
                                                if(delegatedDomainList.getString(mainDomainId).equalsIgnoreCase(delegatedDomains.getString(domainId))){
                                                    newDelegatedDomains.put(delegatedDomains.getString(domainId));
                                                }
                                            }
                                        }
                                    }
                                    // When no saved domain matched, a single null entry is stored
                                    // and IS_DOMAIN is turned off.
                                    if(newDelegatedDomains.length()<1)
                                    {
                                        newDelegatedDomains.put((Object)null);
                                        upnFilter.put("IS_DOMAIN", false);
                                    }
                                    upnFilter.put("DELEGATED_DOMAINS", newDelegatedDomains);
                                }
                                else
                                    if(reportDetails.has("DELEGATED_DOMAINS")){
                                        // Otherwise the report-level list is used as is, or,
                                        // failing that, the saved list.
                                        upnFilter.put("DELEGATED_DOMAINS", reportDetails.getJSONArray("DELEGATED_DOMAINS"));
                                    }
                                    else
                                        if(paramDetails.has("UPN_FILTERS")){
                                            upnFilter.put("DELEGATED_DOMAINS", new JSONArray(paramDetails.getJSONObject("UPN_FILTERS").getString("DELEGATED_DOMAINS")));
                                        }
                                // Technician narrowing: with a non-empty delegated list, only
                                // selected domains found in it by exact match are kept, and if
                                // none are found the whole delegated list is used. Without any
                                // selected list, the delegated list is used directly. Example:
                                // delegated [d1, d2] with selected [d2, d3] gives [d2]; selected
                                // [d3] gives [d1, d2].
                                JSONArray delegatedDomains = TechnicianUserHandler.getDelegatedDomains((Long) reportDetails.getLong("USER_ID"), (Long) reportDetails.getLong("O365_ACCOUNT_ID"));
                                if(upnFilter.has("DELEGATED_DOMAINS")) {
                                    if(delegatedDomains.length()>0){
                                        List<String> delegatedDomainsList = CollectionUtil.jsonArrayToList(delegatedDomains);
                                        JSONArray selectedDomains = upnFilter.getJSONArray("DELEGATED_DOMAINS");
                                        JSONArray domains = new JSONArray();
                                        for(int index=0;index<selectedDomains.length();index++) {
                                            String domain = selectedDomains.getString(index);
                                            if(delegatedDomainsList.contains(domain))
                                                domains.put(domain);
                                        }
                                        upnFilter.put("DELEGATED_DOMAINS", domains.length()>0 ? domains : delegatedDomains);
                                    }
                                }
                                else {
                                    upnFilter.put("DELEGATED_DOMAINS",delegatedDomains );
                                } 
                                reportDetails.put("UPN_FILTER", upnFilter);
                            }
                            // Every filter starts with the input's type and name, but only the
                            // branches below add it to filterArray. The chain checks
                            // COMPONENT_NAME or COMPONENT_TYPE in this order, and the first match
                            // wins.
                            filter.put("COMPONENT_TYPE",inputObject.optString("COMPONENT_TYPE"));
                            filter.put("COMPONENT_NAME",inputObject.optString("COMPONENT_NAME"));
                            // GREATER_THAN adds two filters on the same column: condition 0 with
                            // the saved value, then condition 1 with a JSON null value.
                            if(inputObject.getString("COMPONENT_NAME").equalsIgnoreCase("GREATER_THAN"))
                            {
                                reportDetails.put("IS_DB_FILTER", true);
                                filter.put("COLUMN_ID",inputObject.get("COLUMN_ID").toString());
                                filter.put("FILTER_VALUE",paramValue);
                                filter.put("FILTER_CONDITION",0);
                                filterArray.put(filter);    //No I18N
                                filter = new JSONObject();
                                filter.put("COMPONENT_NAME",inputObject.optString("COMPONENT_NAME"));
                                filter.put("COMPONENT_TYPE",inputObject.optString("COMPONENT_TYPE"));
                                filter.put("COLUMN_ID",inputObject.get("COLUMN_ID").toString());
                                filter.put("FILTER_VALUE",JSONObject.NULL);
                                filter.put("FILTER_CONDITION",1);
                                filterArray.put(filter);    //No I18N
                            }
                            else if(inputObject.getString("COMPONENT_NAME").equalsIgnoreCase("LESS_THAN"))
                            {
                                // LESS_THAN adds a single filter with condition 1 and the saved
                                // value.
                                filter.put("COMPONENT_NAME",inputObject.optString("COMPONENT_NAME"));
                                filter.put("COMPONENT_TYPE",inputObject.optString("COMPONENT_TYPE"));
                                filter.put("COLUMN_ID",inputObject.get("COLUMN_ID").toString());
                                filter.put("FILTER_VALUE",paramValue);
                                filter.put("FILTER_CONDITION",1);
                                filterArray.put(filter);    //No I18N
                            }
                            else if(inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("TIME_PERIOD"))
                            {
                                // TIME_PERIOD adds no filter entry. Its day count or relative
                                // period becomes a start and end time, formatted in UTC into a
                                // custom parameter string of $startDate and $endDate assignments.
                                // That string is stored as SCHEDULE_PARAMS, with TIME_PERIOD set
                                // to true.
                                JSONObject data = getDateObject(paramValue,0L);
                                // 12-hour time with its AM/PM marker, for example 02:05:00 PM.
                                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
                                sdf.setTimeZone(new SimpleTimeZone(0,"UTC"));
                                String date  = "\\$startDate=([DateTime]'"+sdf.format(new Date(data.getLong("START_DATE")))+"');\\$endDate=([DateTime]'"+sdf.format(new Date(data.getLong("END_DATE")))+"')";  //No I18N
                                Properties cmd = new Properties();
                                cmd.put("CUSTOM_PARAMETER",date);
                                reportDetails.put("SCHEDULE_PARAMS",cmd);
                                reportDetails.put("TIME_PERIOD", true);
                            }
                            else if(inputObject.getString("COMPONENT_NAME").equalsIgnoreCase("WITHIN"))
                            {
                                // WITHIN adds the same two filters as GREATER_THAN, except that
                                // the first one also carries FILTER_CRITERIA 6.
                                reportDetails.put("IS_DB_FILTER", true);
                                filter.put("COLUMN_ID",inputObject.get("COLUMN_ID").toString());
                                filter.put("FILTER_VALUE",paramValue);
                                filter.put("FILTER_CONDITION",0);
                                filter.put("FILTER_CRITERIA",6);
                                filterArray.put(filter);    //No I18N
                                filter = new JSONObject();
                                filter.put("COMPONENT_NAME",inputObject.optString("COMPONENT_NAME"));
                                filter.put("COMPONENT_TYPE",inputObject.optString("COMPONENT_TYPE"));
                                filter.put("COLUMN_ID",inputObject.get("COLUMN_ID").toString());
                                filter.put("FILTER_VALUE",JSONObject.NULL);
                                filter.put("FILTER_CONDITION",1);
                                filterArray.put(filter);    //No I18N
                            }
                            else if(inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("REPORT_PERIOD"))
                            {
                                // REPORT_PERIOD passes the saved value with condition 1.
                                reportDetails.put("IS_DB_FILTER", true);
                                filter.put("FILTER_VALUE",paramValue);
                                filter.put("COLUMN_ID",inputObject.get("COLUMN_ID").toString());
                                filter.put("FILTER_CONDITION",1);
                                filterArray.put(filter);    //No I18N
                            }
                            else if(inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD"))
                            {
                                // DB_TIME_PERIOD falls back to the input's DEFAULT_VALUE when
                                // nothing was saved. It stores the resolved range as the JSON text
                                // of getDateObject, with no offset.
                                reportDetails.put("IS_DB_FILTER", true);
                                paramValue = paramValue==null ? inputObject.getString("DEFAULT_VALUE") : paramValue;
                                filter.put("FILTER_VALUE",getDateObject(paramValue,0L).toString());
                                filter.put("COLUMN_ID",inputObject.get("COLUMN_ID").toString());
                                filter.put("FILTER_CONDITION",0);
                                filterArray.put(filter);    //No I18N
                            }
                            else if(inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("HIDDEN_FILTER") || inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("HIDDEN_FILTER_AND"))
                            {
                                // Hidden filters take their value from the input's DEFAULT_VALUE,
                                // never from saved parameters, with condition 1 and criteria 0.
                                reportDetails.put("IS_DB_FILTER", true);
                                filter.put("COLUMN_ID",inputObject.get("COLUMN_ID").toString());
                                filter.put("FILTER_VALUE",inputObject.getString("DEFAULT_VALUE"));
                                filter.put("FILTER_CONDITION",1);
                                filter.put("FILTER_CRITERIA",0);
                                filterArray.put(filter);    //No I18N
                            }
                            else if(inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("DUPLICATE"))
                            {
                                // DUPLICATE expects the saved value to be JSON with a COLUMN_ID
                                // array. It uses only the first element, tagged with the current
                                // account id.
                                reportDetails.put("IS_DB_FILTER", true);
                                JSONObject selParams = new JSONObject(paramValue);
                                JSONArray colSelect = selParams.getJSONArray("COLUMN_ID");
                                filter.put("COLUMN_ID",colSelect.get(0));
                                filter.put("FILTER_CRITERIA",0);
                                filter.put("O365_ACCOUNT_ID",reportDetails.getLong("O365_ACCOUNT_ID"));
                                filterArray.put(filter);    //No I18N
                            }
                            else if(inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY"))
                            {
                                // EMPTY stores the whole COLUMN_ID array as text together with the
                                // chosen option. An empty selection adds no filter.
                                reportDetails.put("IS_DB_FILTER", true);
                                JSONObject selParams = new JSONObject(paramValue);
                                JSONArray colSelect = selParams.getJSONArray("COLUMN_ID");
                                if(colSelect.length()>0) {
                                    filter.put("COLUMN_ID",colSelect.toString());
                                    filter.put("COMPONENT_CHOICE",selParams.getString("CHOICE_SELECTED"));
                                    filter.put("FILTER_CRITERIA",0);
                                    filterArray.put(filter);    //No I18N
                                }
                            }
                            else if(inputObject.getString("COMPONENT_NAME").equalsIgnoreCase("LICENSES"))
                            {
                                // LICENSES adds a filter only when at least one service is
                                // selected, storing the services array as text.
                                reportDetails.put("IS_DB_FILTER", true);
                                JSONObject selParams = new JSONObject(paramValue);
                                JSONArray servSel = selParams.getJSONArray("SERVICES");
                                if(servSel.length()>0){
                                    filter.put("COLUMN_ID",inputObject.get("COLUMN_ID").toString());
                                    filter.put("SERVICES",servSel.toString());
                                    filter.put("COMPONENT_CHOICE",selParams.getString("CHOICE_SELECTED"));
                                    filter.put("FILTER_CRITERIA",0);
                                    filterArray.put(filter);    //No I18N
                                }
                            }
                            else if(inputObject.getString("COMPONENT_NAME").equalsIgnoreCase("STALE_LICENSES"))
                            {
                                // STALE_LICENSES requires FILTER_VALUE in the saved JSON.
                                // EXCLUDE_UNLICENSED_USERS defaults to true and MATCH_ALL to
                                // false, and FILTER_COLUMNS is copied only when present.
                                reportDetails.put("IS_DB_FILTER", true);
                                JSONObject selParams = new JSONObject(paramValue);
                                filter.put("FILTER_VALUE",selParams.getLong("FILTER_VALUE"));
                                filter.put("EXCLUDE_UNLICENSED_USERS",selParams.optBoolean("EXCLUDE_UNLICENSED_USERS", true));
                                filter.put("MATCH_ALL",selParams.optBoolean("MATCH_ALL", false));
                                if(selParams.has("FILTER_COLUMNS")){
                                    filter.put("FILTER_COLUMNS",selParams.getJSONArray("FILTER_COLUMNS"));                                
                                }
                                filterArray.put(filter);    //No I18N
                            }
                        }
                        // Set whenever the report has inputs, even if no filter was added.
                        reportDetails.put("DB_FILTER_ARRAY",filterArray);
                    }
                }
                else if(type.equalsIgnoreCase("AUDIT"))
                {
                    // Puts UI_COMPONENTS on reportDetails; a profile without UI components gets no
                    // key, and then no component is read.
                    ProfileHandler.getUIComponents(reportDetails);
                    JSONArray uiCOmponents = reportDetails.optJSONArray("UI_COMPONENTS", new JSONArray());
                    // Components with a BUSINESS_HOURS key get BUSINESS_HOUR_ENABLED when a
                    // COMP_BUSINESS_HOURS value was saved, without overwriting an
                    // IS_BUSINESS_HOURS they already have. Every other component gets START_TIME
                    // and END_TIME from the saved DB_TIME_PERIOD.
                    for (int k = 0; k < uiCOmponents.length(); k++) {
                        JSONObject component = uiCOmponents.getJSONObject(k);
                        if (component.has("BUSINESS_HOURS")) {
                            if(paramDetails.has("COMP_BUSINESS_HOURS")) {
                                component.put("BUSINESS_HOUR_ENABLED", true);
                                if(!component.has("IS_BUSINESS_HOURS")){
                                    component.put("IS_BUSINESS_HOURS", paramDetails.getBoolean("COMP_BUSINESS_HOURS"));
                                }
                            }
                        }else{
                            JSONObject dateObj = getDateObject(paramDetails.getString("DB_TIME_PERIOD"),0L);
                            component.put("START_TIME", dateObj.getLong("START_DATE"));
                            component.put("END_TIME", dateObj.getLong("END_DATE"));
                        }
                    }
                    // Holds the saved UPN domain names, or null when no UPN filter was saved.
                    JSONArray delReports = paramDetails.has("UPN_FILTERS")?new JSONObject(paramDetails.getString("UPN_FILTERS")).getJSONArray("DELEGATED_DOMAINS"):null;
                    // When report-level DOMAIN_NAMES exist, a saved name is kept only if it
                    // matches one of them ignoring case. The kept names are mapped to
                    // O365_DOMAIN_ID values through an IN query on O365Domains. DELEGATED_DOMAINS
                    // ends up holding ids, and DOMAIN_NAMES holds names.
                    if(reportDetails.has("DOMAIN_NAMES") && paramDetails.has("UPN_FILTERS")){
                        JSONArray delegatedDomainList = reportDetails.getJSONArray("DOMAIN_NAMES");
                        JSONArray newDelegatedDomains = new JSONArray();
                        JSONArray newDelegatedDomainIds = new JSONArray();
                        if(delegatedDomainList != null){
                            for(int domainId=0;domainId < delReports.length(); domainId++){
                                for(int mainDomainId=0;mainDomainId < delegatedDomainList.length(); mainDomainId++){
                                    if(delegatedDomainList.getString(mainDomainId).equalsIgnoreCase(delReports.getString(domainId))){
                                        newDelegatedDomains.put(delReports.getString(domainId));
                                    }
                                }
                            }
                        }
                        // With no match, DOMAIN_NAMES gets two null entries and DELEGATED_DOMAINS
                        // stays an empty id list.
                        if(newDelegatedDomains.length()<1)
                        {
                            newDelegatedDomains.put((Object)null);
                            newDelegatedDomains.put((Object) null);
                        }
                        else
                        {
                        DataObject dObjDomains = CommonUtil.getPersistence().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"),  JSONUtil.getStringArray(newDelegatedDomains),QueryConstants.IN));
                        Iterator it1 = dObjDomains.getRows("O365Domains");
                        while(it1.hasNext())
                        {
                           newDelegatedDomainIds.put(((Row) it1.next()).get("O365_DOMAIN_ID"));
                        }
                        }
                        reportDetails.put("DELEGATED_DOMAINS", newDelegatedDomainIds);                    
                        reportDetails.put("DOMAIN_NAMES", newDelegatedDomains);                    
                    }
                    else if(paramDetails.has("UPN_FILTERS")){
                        ArrayList<String> delList = new ArrayList<String>();
                        for(int i=0;i<delReports.length();i++){
                            delList.add(delReports.getString(i));
                        }
                        DataObject dObjDomains = CommonUtil.getPersistence().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"),  delList.toArray(),QueryConstants.IN));
                        JSONArray delDomainId = new JSONArray();
                        Iterator it1 = dObjDomains.getRows("O365Domains");
                        while(it1.hasNext()){
                           delDomainId.put(((Row) it1.next()).get("O365_DOMAIN_ID"));
                        }
                        reportDetails.put("DELEGATED_DOMAINS", delDomainId);                    
                        reportDetails.put("DOMAIN_NAMES", delReports);
                    }
                    
                    // The saved vTenant filter is copied whole. Its DELEGATED_vTENANTS list is
                    // also put at the top level when present.
                    if(paramDetails.has("VT_UPN_FILTER")){
                        JSONObject vtObject = paramDetails.getJSONObject("VT_UPN_FILTER");
                        reportDetails.put("VT_UPN_FILTER", vtObject);
                        if(vtObject.has("DELEGATED_vTENANTS")){
                            reportDetails.put("DELEGATED_vTENANTS", vtObject.getJSONArray("DELEGATED_vTENANTS"));
                        }
                    }
                    // Domain ids from the queries are rewritten in place as Long values parsed
                    // from their text form.
                    if(reportDetails.has("DELEGATED_DOMAINS"))
                        for(int i=0;i<reportDetails.getJSONArray("DELEGATED_DOMAINS").length();i++)
                            if(reportDetails.getJSONArray("DELEGATED_DOMAINS").get(i)!=null)
                            reportDetails.getJSONArray("DELEGATED_DOMAINS").put(i, Long.parseLong(reportDetails.getJSONArray("DELEGATED_DOMAINS").getString(i)));
                }
                else
                {
                    // Any other type, such as MONITORING: a saved DB_TIME_PERIOD becomes
                    // CUSTOM_PERIOD, with twice the user's offset added. Example: an offset of 330
                    // minutes is 19,800,000 ms, so 39,600,000 ms is added to both ends.
                    if(paramDetails.has("DB_TIME_PERIOD"))
                    {
                        Long offsetTime = TimeZoneHandler.getOffsetInMintes(reportDetails.getLong("USER_ID"))*60000L;
                        reportDetails.put("CUSTOM_PERIOD",getDateObject(paramDetails.getString("DB_TIME_PERIOD"),2*offsetTime));
                    }
                    if(paramDetails.has("COMP_BUSINESS_HOURS"))
                    {
                        reportDetails.put("BUSINESS_HOUR_ENABLED", true).put("IS_BUSINESS_HOURS", paramDetails.getBoolean("COMP_BUSINESS_HOURS"));
                    }
                }
                // For every type, a saved FILTER_ARRAY is passed on with IS_FILTER true.
                if(paramDetails.has("FILTER_ARRAY"))
                {
                    reportDetails.put("FILTER_ARRAY", paramDetails.getJSONArray("FILTER_ARRAY"));
                    reportDetails.put("IS_FILTER",true);
                }
                // Only the presence of these names matters. Their saved value is ignored, and the
                // flag is always true.
                if(paramDetails.has("DISABLED_USER"))
                {
                    reportDetails.put("DISABLED_USER", true);
                }
                if(paramDetails.has("NEVER_LOGGED_ON"))
                {
                    reportDetails.put("NEVER_LOGGED_ON", true);
                }
            logger.log(Level.FINE,"ScheduleExecutorImpl set Filer contents for scheduled reports for ReportId:"+reportDetails.optString("REPORT_ID")+" with filterArray "+paramDetails);
            }
            catch(Exception e)
            {
               // The exception is logged here and rethrown, so callers such as setFilterProperties
               // see the failure.
               logger.log(Level.SEVERE,"Exception ScheduleExecutorImpl set Filer contents for scheduled reports for Report:" +reportDetails.optString("DISPLAY_NAME",  "Unknown Schedule Object"),e);
               throw e;
            }

        }
      
   
    /**
     * Takes the outcome of one report or profile id. A status of SUCCESS, in any case, counts as
     * success and anything else as failure; statusMsg is the message, and filePath names the file
     * of a successful export.
     */
    public static void updateStatusReports(String status,String statusMsg, Long id,JSONObject scheduleDetails,String filePath)
    {
        // Records the status of each report, either success or failure.
        
        JSONObject statusReport = new JSONObject();
        
        try
        {
            // Only an id still pending for this schedule and account is recorded, so an id that is
            // not, or no longer, registered writes nothing.
            if(scheduleDetails.has("SCHEDULE_ID") &&  schIdVsexportList.get(scheduleDetails.getLong("SCHEDULE_ID")).get(scheduleDetails.getLong("O365_ACCOUNT_ID")).contains(id)) 
            {
                // AUDIT_ID links the entry to the run's audit; it is null when the details have
                // none.
                Long auditId = scheduleDetails.has("AUDIT_ID") ? ( Long) scheduleDetails.getLong("AUDIT_ID") : null;
                if(status.equalsIgnoreCase("SUCCESS"))
                {
                    // Success entries keep FILE_PATH and ID. An empty export, with message key
                    // o365.common.text.empty_export, stores an empty FILE_PATH, so completion
                    // counts it as success but not as exported. Failure entries carry neither
                    // FILE_PATH nor ID.
                    statusReport.put("STATUS","SUCCESS").put("AUDIT_ID",auditId).put("MESSAGE",statusMsg).put("FILE_PATH",statusMsg.equalsIgnoreCase("o365.common.text.empty_export") ? "" : filePath).put("REPORT_NAME",scheduleDetails.getString("DISPLAY_NAME")).put("FILE_STORAGE_PATH",scheduleDetails.optString("FILE_STORAGE_PATH") ).put("ID",id);
                }
                else
                {
                    statusReport.put("STATUS","FAILURE").put("AUDIT_ID",auditId).put("MESSAGE",statusMsg).put("REPORT_NAME",scheduleDetails.getString("DISPLAY_NAME")).put("FILE_STORAGE_PATH",scheduleDetails.optString("FILE_STORAGE_PATH"));
                }
                // addAudit runs before removeSchIdVsExportList, so when this id is the last one
                // the run completes only after this report's audit is recorded.
                ScheduleHandler.addAudit(statusReport);
		removeSchIdVsExportList(scheduleDetails,id);
            }
        }
        catch(Exception e)
        {
           logger.log(Level.SEVERE,"ScheduleExecutorImpl Update Status for scheduled reports for :"+scheduleDetails.optString("SCHEDULE_NAME","Unknown Schedule Name"), e);
        }       
    }
    
    /**
     * Expands the placeholders of an export name template and stores the result as EXPORT_NAME.
     * With an exportConfig, it also sets the target folder and name. Errors are logged, not
     * thrown, and EXPORT_NAME then stays unset.
     */
    @Override
    public void schRepExportConfigFile(JSONObject scheduleDetails,ADSResourceBundle rb, ReportExporter.ExportConfig exportConfig, String exportName) throws Exception {

            try {
            String filePath =  scheduleDetails.getString("ABSOLUTE_FILE_PATH");
            // Module 0 names the file after the localized DISPLAY_NAME; other modules use
            // REPORT_PROFILE_NAME as stored.
            String reportName = scheduleDetails.getInt("MODULE") == 0 ? rb.getString(scheduleDetails.getString("DISPLAY_NAME")) : scheduleDetails.getString("REPORT_PROFILE_NAME");//No I18N
            Long generationTime = scheduleDetails.getLong("GENERATION_TIME");
            // No placeholder appears inside another, so each template token is replaced only by
            // its own line. Dates come from GENERATION_TIME in the JVM default time zone. Example:
            // %Report_Name_Tenant_Name% with report R and account T gives R_t, because the account
            // name is lowercased.
            exportName = exportName.replace("%Report_Name%", reportName);
            exportName = exportName.replace("%Report_Name_yyyy_MM_dd_HH_mm%", reportName +"_"+ new SimpleDateFormat("yyyy_MM_dd_HH_mm").format(new Date(generationTime)));
            exportName = exportName.replace("%Report_Name_MM_dd_yy_HH_mm%", reportName +"_"+ new SimpleDateFormat("MM_dd_yy_HH_mm").format(new Date(generationTime)));
            exportName = exportName.replace("%Report_Name_MMM_dd_yy_HH_mm%", reportName +"_"+ new SimpleDateFormat("MMM_dd_yy_HH_mm").format(new Date(generationTime)));
            exportName = exportName.replace("%Report_Name_MMMM_dd_yyyy_HH_mm%", reportName +"_"+ new SimpleDateFormat("MMMM_dd_yyyy_HH_mm").format(new Date(generationTime)));
            exportName = exportName.replace("%Report_Name_M_dd_yy_hh_mm%", reportName +"_"+ new SimpleDateFormat("M_dd_yy_hh_mm").format(new Date(generationTime)));
            exportName = exportName.replace("%yyyy_MM_dd_HH_mm%", new SimpleDateFormat("yyyy_MM_dd_HH_mm").format(new Date(generationTime)));
            exportName = exportName.replace("%MM_dd_yy_HH_mm%", new SimpleDateFormat("MM_dd_yy_HH_mm").format(new Date(generationTime)));
            exportName = exportName.replace("%MMM_dd_yy_HH_mm%", new SimpleDateFormat("MMM_dd_yy_HH_mm").format(new Date(generationTime)));
            exportName = exportName.replace("%MMMM_dd_yyyy_HH_mm%", new SimpleDateFormat("MMMM_dd_yyyy_HH_mm").format(new Date(generationTime)));
            exportName = exportName.replace("%M_dd_yy_hh_mm%", new SimpleDateFormat("M_dd_yy_hh_mm").format(new Date(generationTime)));
            exportName = exportName.replace("%Report_Name_Schedule_Name%", reportName + "_" + scheduleDetails.getString("SCHEDULE_NAME"));
            exportName = exportName.replace("%Report_Name_Tenant_Name%", reportName + "_" + Office365Handler.getAccountsCache(scheduleDetails.getLong("O365_ACCOUNT_ID")).getString("O365_ACCOUNT").toLowerCase());
            exportName = exportName.replace("%Schedule_Name%", scheduleDetails.getString("SCHEDULE_NAME"));
            exportName = exportName.replace("%Tenant_Name%", Office365Handler.getAccountsCache(scheduleDetails.getLong("O365_ACCOUNT_ID")).getString("O365_ACCOUNT").toLowerCase());


            // Without an exportConfig, only EXPORT_NAME is recorded.
            if (exportConfig != null) {
                exportConfig.setFilePath(filePath, exportName);
            }
            scheduleDetails.put("EXPORT_NAME",exportName);
            logger.log(Level.FINE,"ScheduleExecutorImpl Export File Name for Schedule :"+scheduleDetails.optString("SCHEDULE_NAME") +" for reportId:"+scheduleDetails.optString("REPORT_ID")+" for ExportName "+exportName);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"ScheduleExecutorImpl Export File Name for Schedule :"+scheduleDetails.optString("SCHEDULE_NAME","Unknown Schedule Name")+" for ExportName "+exportName,e);
        }
    }
    
    /**
     * Turns a saved period into a date range object. Text that is not all digits is treated as a
     * relative period and handed to the common util's setRelativeTimePeriod on the object. Digits
     * N give START_DATE as midnight UTC N days back and END_DATE as 23:59:59 UTC today, each
     * shifted by offsetTime.
     */
    public static JSONObject getDateObject(String paramValue,Long offsetTime) throws Exception
    {
        JSONObject dateObject = new JSONObject();
        if(paramValue.matches("[0-9]+")==false)
        {
            dateObject.put("RELATIVE_TIME_PERIOD", paramValue);
            com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(dateObject);
        }
        else
        {
            Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar endDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Long val = Long.parseLong(paramValue);
            // Example: N = 7 moves the start back seven calendar days, so the range covers those
            // seven days plus today; N = 0 covers today only.
            startDate.add(Calendar.DATE, -val.intValue());
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            endDate.set(Calendar.HOUR_OF_DAY, 23);
            startDate.set(Calendar.MINUTE, 0);
            endDate.set(Calendar.MINUTE, 59);
            startDate.set(Calendar.SECOND,0);
            endDate.set(Calendar.SECOND, 59);
            // offsetTime is added to both ends; convertToFilter passes either 0 or twice the
            // user's offset.
            dateObject.put("START_DATE", startDate.getTimeInMillis()+offsetTime);
            dateObject.put("END_DATE", endDate.getTimeInMillis()+offsetTime);
        }
        return dateObject;
    }

    /**
     * Chooses the export type and logo for one report. Errors are logged, not thrown.
     */
    @Override
    public void schRepExportConfig(JSONObject reportDetails, ReportExporter.ExportConfig exportConfig) throws Exception {
          try
          {
                String fileFormat = reportDetails.getString("FILE_FORMAT");
                String logoPath = reportDetails.has("LOGO_PATH") ? reportDetails.getString("LOGO_PATH") : null;
                // CSV output of user or mailbox objects, judged by OBJECT_TYPE containing USER or
                // MAILBOX, uses the csvde type. Every other case passes FILE_FORMAT through. A
                // missing FILE_FORMAT throws into the catch before anything is set.
                if(reportDetails.has("OBJECT_TYPE") && (reportDetails.getString("OBJECT_TYPE").contains("USER") || reportDetails.getString("OBJECT_TYPE").contains("MAILBOX")) && "csv".equals(fileFormat)){
                    exportConfig.setExportType("csvde");
                }else
                    exportConfig.setExportType(fileFormat);
                // A logo is configured only when LOGO_PATH is present, and
                // setExcludeLogoInAllHeaders is then turned on.
                if(logoPath != null){
                    exportConfig.setLogoPath(logoPath);
                    exportConfig.setExcludeLogoInAllHeaders(true);
                }

            } catch (Exception e) {
                 logger.log(Level.SEVERE, "ScheduleExecutorImpl Export File Name for Schedule Report:" + reportDetails.optString("DISPLAY_NAME",  "Unknown Schedule Object"),e);
            }
        }
        
    /**
     * Sends the notification on a new thread. The caller carries on with completion without
     * waiting and never sees a send failure; errors are logged at INFO.
     */
    static private void sendMail(JSONObject props)
    {   
        new Thread(new Runnable(){
            @Override
            public void run()
            {
                try
                {    
                    // Sends one mail per template configured for this schedule report and user,
                    // each in HTML.
                    JSONArray mailTemplates = ScheduleHandler.getMailTemplates(props.getLong("SCHEDULE_REPORT_ID"),true,props.getLong("USER_ID"));
                    for(int index=0;index<mailTemplates.length();index++)
                    {    
                        JSONObject mailTemplate = mailTemplates.getJSONObject(index);
                        mailTemplate.put("ENABLE_HTML_FORMAT", true);
                        // A NO_DATA_MESSAGE replaces the template body entirely; the subject
                        // always comes from the template.
                        String message = props.has("NO_DATA_MESSAGE") ? props.getString("NO_DATA_MESSAGE") : mailTemplate.getString("MESSAGE");
                        String subject = mailTemplate.getString("SUBJECT");
                        HashMap<String, String> macrosValueMap = (HashMap) props.get("MACROS_VALUE_MAP");
                        // Macro keys act as regular expressions, and values go through
                        // quoteReplacement, so a $ or backslash in a schedule name is inserted
                        // literally. Example: the subject Report %schedule_name% with name N
                        // becomes Report "N".
                        for (String key : macrosValueMap.keySet()) {  
                            message = message.replaceAll(key, Matcher.quoteReplacement(macrosValueMap.get(key))); //No I18N
                            subject = subject.replaceAll(key, Matcher.quoteReplacement(macrosValueMap.get(key))); //No I18N
                        }
                        // Attachments are added only when both ATTACHMENT_TYPE and FILE_NAME were
                        // set. An array is appended to the template's own FILE_NAME list; any
                        // other value becomes one attachment object.
                        if(props.has("ATTACHMENT_TYPE") && props.has("FILE_NAME")){
                            JSONArray fileArray = mailTemplate.has("FILE_NAME") ?  mailTemplate.getJSONArray("FILE_NAME") : new JSONArray();
                            if(props.get("FILE_NAME") instanceof JSONArray){
                                JSONUtil.concatJSONArray(fileArray, props.getJSONArray("FILE_NAME"));
                            }else{
                                JSONObject mailAttachement = new JSONObject();
                                mailAttachement.put("SERVER_FILE_NAME", props.get("FILE_NAME"));
                                mailAttachement.put("DIRECTORY_PATH", props.get("DIRECTORY_PATH"));
                                mailAttachement.put("ATTACHMENT_TYPE", props.get("ATTACHMENT_TYPE"));
                                fileArray.put(mailAttachement);
                            }
                            mailTemplate.put("FILE_NAME", fileArray);
                        }
                        mailTemplate.put("MESSAGE", message);
                        mailTemplate.put("SUBJECT", subject);
                        logger.log(Level.INFO,"Before sending out via AlertMailer....");
                        // AlertMailer sends each template separately. An exception stops the
                        // remaining templates, since the catch is outside the loop.
                        AlertMailer.sendMailsOthers(mailTemplate);
                        logger.log(Level.INFO,"Successfully sent mail from ScheduleExecutorImpl");
                        }
                    }catch(Exception e)
                    {logger.log(Level.INFO,e.getMessage(),e);}  
                }
            }).start();
        }
}
