/*
 * Defines the lifecycle a schedule executor implements: configuration through init, a run driven
 * by executeSchedule, and per-report generation and export. It also covers their success and
 * failure callbacks, plus completion, notification, stopping and error handling.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.jobs.Job;

import org.json.JSONObject;

public interface ScheduleExecutor
{
    public void init(final JSONObject jsonObject);
    
    public void executeSchedule() throws Exception;
    
    public ScheduleReport scheduleReport(final Long p0, final Long p1);
    
    public void setReportDetails() throws Exception;
    
    public void checkPreRequisites() throws Exception;
    
    public void processPermittedReports() throws Exception;
    
    public void generateReport(final Long p0, final Long p1);
    
    /**
     * ScheduleNotifier calls these and the export pair with the finished job and the report id it
     * was created with.
     */
    public void onReportSuccess(final Job p0, final Long p1);
    
    public void onReportFailed(final Job p0, final Long p1);
    
    /**
     * The monitor implementation reads these arguments as report id, account id and generation id.
     */
    public void exportReport(final Long p0, final Long p1, final Long p2);
    
    public void setExportColumns(final JSONObject p0, final Long p1) throws Exception;
    
    public void setExportFilter(final JSONObject p0, final Long p1) throws Exception;
    
    public void convertToFilter(final JSONObject p0, final DataObject p1, final String p2) throws Exception;
    
    public void onExportSuccess(final Job p0, final Long p1);
    
    public void onExportFailed(final Job p0, final Long p1);
    
    public void completeReport(final ScheduleReport p0, final boolean p1);
    
    public void sendNotification(final ScheduleReport p0, final boolean p1);
    
    public void stopSchedule();
    
    public void onException(final Exception p0);
    
    public void completeSchedule();
}
