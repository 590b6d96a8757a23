/*
 * Creates and maintains a domain's recurring backup schedules through ScheduleManager, and records
 * each created schedule id with its domain and backup type in the RMPBackupScheduler table. An
 * instance is built from string settings, and updateSchedule then works inside one transaction.
 * For "Backup" it clears the domain's old schedules first, then creates one schedule per
 * configured time and links each to the domain. The static methods read those links back to find
 * the earliest next run and store it in RMPBackupStat. They also delete the schedules, or pause
 * and resume them by rewriting the "isPaused" task input that updateSchedule sets.
 */
package com.calvodex.rmp.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.DataTypeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.transaction.TransactionManager;

public class BackupScheduler {

    public long domainId;

    public int backupFrequency;//Backup: 0 - periodic, 1 - daily, 2 - weekly. FullBackup: 0 - weekly, 1 - monthly.

    /**
     * For a periodic backup this is passed unchanged to ScheduleManager; otherwise it must be a
     * JSON array of [hour, minute] string pairs, one pair per schedule.
     */
    public String interval;

    /**
     * For weekly runs each low bit marks one weekday; for monthly full backups the whole value is
     * passed as the single selected date.
     */
    public int weekMask;

    /**
     * Expected to be "Backup" or "FullBackup", compared ignoring case; it also prefixes every
     * schedule and task name.
     */
    public String backupType;

    /**
     * Passed unchanged as the second argument of every ScheduleManager created here.
     */
    public String className;

    /**
     * Parse errors are only logged, so fields after the failing one keep their defaults: a bad
     * weekMask leaves backupFrequency at 0 and interval, backupType and className null.
     */
    public BackupScheduler(Long domainId, String backupFrequency, String interval, String weekMask, String backupType, String className){
        try{
            this.domainId = domainId;
            // A null weekMask leaves the field at 0, which gives an empty day list for weekly
            // schedules.
            if(weekMask != null)
                this.weekMask = Integer.parseInt(weekMask);
            this.backupFrequency = Integer.parseInt(backupFrequency);
            this.interval = interval;
            this.backupType = backupType;
            this.className = className;
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.general.severe("BackupScheduler Construct : "+e);
        }
    }

    /**
     * Callers see any failure as an exception after the rollback, so either all schedules and
     * links for this call are stored or none are.
     */
    public void updateSchedule() throws Exception{
        TransactionManager txn = DataAccess.getTransactionManager();
        
        try{
            txn.begin();

            // deleteSchedules removes every schedule linked to the domain, FullBackup ones
            // included, because neither the id lookup nor the row delete filters on BACKUP_TYPE; a
            // FullBackup update deletes nothing and only adds rows.
            if(backupType.equalsIgnoreCase("Backup")){
                deleteSchedules();
            }

            HashMap<String, String> dataInputTask = new HashMap<String, String>();
            dataInputTask.put("domainId", String.valueOf(domainId));
            // Every task starts unpaused; pauseOrResumeSchedulers later finds this variable by
            // name and rewrites its value.
            dataInputTask.put("isPaused", String.valueOf(false));

            /*
             * This if handles the periodic backup schedule.
             */
            
            if(backupFrequency == 0 && backupType.equalsIgnoreCase("Backup")){
                // With domainId 5 the schedule is named "Backup_5_0" and the task
                // "BackupSchedule_5_0"; a periodic backup always creates exactly one schedule.
                String scheduleAppend = "_"+domainId+"_0";

                ScheduleManager scheduleManager = new ScheduleManager(backupType+scheduleAppend, className, backupType+"Schedule"+scheduleAppend);
                long scheduleId = scheduleManager.setInfinitePeriodicSchedule(interval);
                scheduleManager.scheduleTask(dataInputTask);
                updateBackupScheduleTable(domainId, scheduleId, backupType);
            }
            else{
                ArrayList<ArrayList<String>> times = new ArrayList<ArrayList<String>>();
                // For example [["10","30"],["22","0"]] yields two schedules, at 10:30 and 22:00;
                // an empty array creates no schedule and adds no link row.
                times = (ArrayList<ArrayList<String>>)JSONObjectUtil.getObjectFromJsonString(interval, times.getClass());
                int HH, MM, index = 0;
                for(ArrayList<String> time : times){
                    HH = Integer.parseInt(time.get(0));
                    MM = Integer.parseInt(time.get(1));
                    LogWriter.general.info("Setting Schedule @ "+HH+":"+MM);
                    // The index keeps names unique per time pair, so the second pair for domain 5
                    // becomes "Backup_5_1".
                    String scheduleAppend = "_"+domainId+"_"+index;
                    ScheduleManager scheduleManager = new ScheduleManager(backupType+scheduleAppend, className, backupType+"Schedule"+scheduleAppend);
                    // If backupType and backupFrequency match none of the branches below, the id
                    // stays 0, and the task is still scheduled and linked with that id.
                    long scheduleId = 0;
                    
                    if(backupFrequency == 1 && backupType.equalsIgnoreCase("Backup")){/*Daily*/
                        scheduleId = scheduleManager.setInfiniteDailySchedule(HH, MM);
                    }
                    else if((backupFrequency == 2 && backupType.equalsIgnoreCase("Backup")) || (backupFrequency == 0 && backupType.equalsIgnoreCase("FullBackup"))){/*Weekly*/
                        // With weekMask 5 (binary 101) this yields days {1, 3}.
                        int selectedWeeks[] = getSelectedWeeks(weekMask);
                        scheduleId = scheduleManager.setInfiniteWeeklySchedule(HH, MM, selectedWeeks);
                    }
                    else if(backupFrequency == 1 && backupType.equalsIgnoreCase("FullBackup")){/*Monthly*/
                        // With weekMask 15 the monthly schedule gets the one-element array {15}.
                        int selectedDates[] = intToIntArray(weekMask);
                        scheduleId = scheduleManager.setInfiniteMonthlySchedule(HH, MM, selectedDates);
                    }

                    scheduleManager.scheduleTask(dataInputTask);
                    updateBackupScheduleTable(domainId, scheduleId, backupType);
                    index++;
                }
            }
            // Committing only after the loop means a bad pair, such as a non-numeric hour,
            // discards every schedule created earlier in this call.
            txn.commit();
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.general.severe("BackupScheduler : "+e);
            // The helper methods log their own errors. Exceptions thrown in this method, such as a
            // bad time pair, and failed schedule deletes or link inserts reach this rollback.
            txn.rollback();
            throw e;
        }
    }

    /**
     * Wraps a single value in a one-element int array through the same list helper used for
     * weekdays.
     */
    private static int[] intToIntArray(int param){
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(param);
        return DataTypeUtil.getArrayListAsIntArray(list);
    }

    /**
     * Returns the earliest next run among all the domain's schedules; for next times 1700 and 900
     * the sorted list is [900, 1700] and 900 is returned. With no schedules, get(0) throws, and
     * the catch turns that into -1.
     */
    public static long nextBackupSchedule(long domainId){
        try{
            ArrayList<Long>  nextBackupSchedules = new ArrayList<Long>();

            for(Long scheduleId : getScheduleIdsForDomain(domainId)){
                Long nextBackupSchedule = ScheduleManager.nextScheduledTime(scheduleId);
                nextBackupSchedules.add(nextBackupSchedule);
            }
            Collections.sort(nextBackupSchedules);
            return nextBackupSchedules.get(0).longValue();
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.general.severe("BackupScheduler : "+e);
        }
        return -1L;
    }

    /**
     * Collects the domain's schedule ids and lets ScheduleManager pick the next time across all of
     * them; on any exception it returns a Timestamp at epoch zero.
     */
    public static Timestamp nextBackupSchedule(long domainId, String temp){
    	Timestamp nextBackup=new Timestamp(0L);
         try{
            ArrayList<Long>  scheduleIds = new ArrayList<Long>();

            for(Long scheduleId : getScheduleIdsForDomain(domainId)){
            		scheduleIds.add(scheduleId);
            }
            return ScheduleManager.nextScheduledTime(scheduleIds);
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.general.severe("BackupScheduler : "+e);
        }
        return nextBackup;
    }
    
    /**
     * Returns true only when a next time was found and the update ran; a null or true
     * isInitialBackup, no schedules, or an exception all give false.
     */
    public static boolean updateScheduleStat(Long domainId, Boolean isInitialBackup){
        try{
            //Update next sync time to RMPBackupStat for a particular domain.
            if(isInitialBackup == null || isInitialBackup)
            	return false;
            UpdateQuery updateStat = new UpdateQueryImpl("RMPBackupStat");
            Criteria updateCriteria = new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            updateStat.setCriteria(updateCriteria);

            // A result of -1 marks the no-schedule or failure case of nextBackupSchedule, checked
            // just below so that no bogus time is stored.
            long nextSchedule = nextBackupSchedule(domainId.longValue());
            if(nextSchedule == -1L)
            	return false;
            Date  nextScheduleDate = new Date(nextSchedule);
            updateStat.setUpdateColumn( "NEXT_SYNC_TIME" , DateUtil.DateToTimestamp(nextScheduleDate));
            
            CommonUtil.getPersistence().update(updateStat);           
            return true;
            
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.backup.severe("BackupUpdater.updateBackupStat domainId-"+domainId+" /n"+e);
        }
        return false;
    }
    /**
     * Failures are rethrown as IllegalStateException so that updateSchedule's catch rolls back the
     * whole transaction.
     */
    public void deleteSchedules(){
        try{
            // getScheduleIdsForDomain returns an empty list on its own errors, so in that case no
            // schedule is deleted but the link rows are still removed.
            for(Long scheduleId : getScheduleIdsForDomain(domainId)){
                ScheduleManager.deleteSchedule(scheduleId);
            }
            deleteRMPScheduleTable(domainId);
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.general.severe("BackupScheduler : "+e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Bit i maps to day i + 1, and only bits 0 to 6 are read; the ++i both records the day number
     * and advances the loop.
     */
    private int[] getSelectedWeeks(int weekMask){
        ArrayList<Integer> selectedWeeks = new ArrayList<Integer>();
        int i=0;
        while(i<7){
            if((weekMask & (1 << i )) != 0){
                selectedWeeks.add(Integer.valueOf(++i));
            }
            else{
                i++;
            }
        }

        return DataTypeUtil.getArrayListAsIntArray(selectedWeeks);
    }

    /**
     * Joins Task_Input to this class's link table by schedule id and to Default_Task_Input by
     * instance id, so only the "isPaused" inputs of this domain's schedules are changed. Errors
     * are logged and not rethrown.
     */
    public static void pauseOrResumeSchedulers(long domainId, boolean toPause){
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
            
            Join join = new Join("Task_Input","RMPBackupScheduler", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), Column.getColumn("RMPBackupScheduler", "SCHEDULER_ID"), QueryConstants.EQUAL),Join.INNER_JOIN);
            query.addJoin(join);
            
            join = new Join("Task_Input","Default_Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), Column.getColumn("Default_Task_Input", "INSTANCE_ID"), QueryConstants.EQUAL),Join.INNER_JOIN);
            query.addJoin(join);
            
            Criteria criteria = new Criteria(Column.getColumn("RMPBackupScheduler", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "isPaused", QueryConstants.EQUAL);
            
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Default_Task_Input", "*"));
            
            DataObject dataObject = DataAccess.get(query);
            if(!dataObject.isEmpty()){
                for(Iterator iterator = dataObject.getRows("Default_Task_Input"); iterator.hasNext();){
                    Row row = (Row)iterator.next();
                    // Stored as the text "true" or "false", matching the String.valueOf form
                    // written in updateSchedule.
                    row.set("VARIABLE_VALUE",String.valueOf(toPause));
                    dataObject.updateRow(row);
                }
                // Only one persistence update is issued, after all rows have been changed in
                // memory, and none when no row matched.
                CommonUtil.getPersistence().update(dataObject);
            }
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.general.severe("BackupScheduler : "+e);
        }
    }

    /**
     * Returns ids of both backup types, since only DOMAIN_ID is filtered.
     */
    private static ArrayList<Long> getScheduleIdsForDomain(long domainId){
        try{
            ArrayList<Long>  scheduleIds = new ArrayList<Long>();
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPBackupScheduler"));
            Criteria criteria = new Criteria(Column.getColumn("RMPBackupScheduler", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPBackupScheduler", "*"));
            DataObject dataObject = DataAccess.get(query);
            if(!dataObject.isEmpty()){
                for(Iterator iterator = dataObject.getRows("RMPBackupScheduler"); iterator.hasNext();){
                    Row row = (Row)iterator.next();
                    long scheduleId = (Long)row.get("SCHEDULER_ID");
                    scheduleIds.add(scheduleId);
                }
            }
            return scheduleIds;
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.general.severe("BackupScheduler : "+e);
            return new ArrayList<Long>();
        }
    }

    private static void deleteRMPScheduleTable(long domainId){
        try{
            Persistence per = CommonUtil.getPersistence();
            // The whole table is loaded with a null criteria and the domain's rows are removed in
            // memory, so per.update deletes only those rows.
            DataObject delrow = per.get("RMPBackupScheduler", (Criteria)null);
            Criteria criteria = new Criteria(Column.getColumn("RMPBackupScheduler", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            delrow.deleteRows("RMPBackupScheduler", criteria);
            per.update(delrow);
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.general.severe("BackupScheduler : "+e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds one link row per call; a backupType other than the two known ones leaves BACKUP_TYPE
     * unset.
     */
    private static void updateBackupScheduleTable(long domainId, long scheduleId, String backupType){
        try{
            DataObject dataObject = new WritableDataObject();

            Row backupSchedule = new Row("RMPBackupScheduler");
            backupSchedule.set("DOMAIN_ID", domainId);
            backupSchedule.set("SCHEDULER_ID", scheduleId);	
            if(backupType.equalsIgnoreCase("Backup"))
                backupSchedule.set("BACKUP_TYPE", 0);
            else if(backupType.equalsIgnoreCase("FullBackup"))
                backupSchedule.set("BACKUP_TYPE", 1);

            dataObject.addRow(backupSchedule);
            CommonUtil.getPersistence().add(dataObject);
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.general.severe("BackupScheduler : "+e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Resolves the id from the DOMAIN_ID property of the domain details; when
     * GeneralUtil.isRMPIntegratedToADMP() is false, it also passes the same flag to
     * BMRDatabase.enableOrDisableAllDCs.
     */
    public static void pauseOrResumeSchedulers(String domainName, boolean toPause){
        long domainId =  Long.valueOf(RMPDomainHandler.getDomainDetailsByName(domainName).getProperty("DOMAIN_ID"));
        pauseOrResumeSchedulers(domainId,toPause);
        if(!GeneralUtil.isRMPIntegratedToADMP()){
        	BMRDatabase.enableOrDisableAllDCs(domainId, toPause);
        }
    }
}
