/*
 * Contract for schedule executors: exportSchedule runs a whole schedule, and two
 * schRepExportConfig methods take schedule details and an ExportConfig, possibly throwing any
 * Exception.
 */
package com.calvodex.o365.server.scheduler;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.export.ReportExporter;

import org.json.JSONObject;

public interface ScheduleExecutor {
    void exportSchedule();
    void schRepExportConfigFile(JSONObject scheduleDetails, ADSResourceBundle rb, ReportExporter.ExportConfig exportConfig, String reportName) throws Exception;
    void schRepExportConfig(JSONObject scheduleDetails, ReportExporter.ExportConfig exportConfig) throws Exception;
}
