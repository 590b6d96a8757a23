/*
 * Runs a schedule's reports for each report and account pair. It loads report metadata, checks
 * delegation and environment prerequisites, and writes an audit row for each pair. It then either
 * reuses an earlier matching generation or starts a new one, and exports the result to a file.
 * executeSchedule fixes the order setReportDetails, checkPreRequisites, setSiblingReports,
 * processPermittedReports, and each step reads state the earlier ones filled in: the Report
 * entries in the inherited reportAccountsMap table and the permittedReports map from report id to
 * account ids. A generation that finishes inline calls onReportSuccess or onReportFailed directly;
 * otherwise completion goes through a ScheduleNotifier attached to the job, and success leads into
 * exportReport.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.Table;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.export.ReportsExportHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsScheduleExecutor extends ScheduleExecutorImpl {
    /**
     * Used in two places: as the default period value passed to ScheduleHandler.getDateObject when
     * a customizable cmdlet has no saved period, and as the age window in
     * getLatestGenerationDetails, where 30 * 60 * 1000L gives 1,800,000 ms subtracted from the
     * current time.
     */
    private static final int GENERATION_OFFSET_IN_MINS=30;
    /**
     * Per-account cache of the delegated domains for this executor's userId. It is created lazily
     * on the first export and kept for the executor's lifetime, so each account is looked up at
     * most once per run.
     */
    private HashMap<Long, JSONArray> accountDelegatedDomainsMap = null;

    /**
     * Any exception from any step goes to onException, and the steps after the failing one are
     * skipped. Sibling sets must be assigned before processPermittedReports, because that method
     * reads getSiblingReports on every permitted report.
     */
    @Override
    public void executeSchedule(){
        try {
            super.executeSchedule();
            setReportDetails();
            checkPreRequisites();
            // permittedReports is only filled by addPermittedReports inside checkPreRequisites.
            // When it stays null, no pair passed the checks, and generation and export are skipped
            // entirely.
            if(permittedReports!=null){
                setSiblingReports();
                processPermittedReports();
            }
        }catch (Exception e){
            onException(e);
        }
    }

    /**
     * Factory for this executor's report type. The (Report) casts used throughout the class assume
     * every value in reportAccountsMap is an instance of this Report.
     */
    @Override
    public Report scheduleReport(Long reportId, Long accountId) {
        return new Report(reportId,accountId);
    }

    /**
     * Loads the report rows for every scheduled report id in one query and hands each matching
     * Report its metadata row plus its customizable cmdlet row.
     */
    @Override
    public void setReportDetails() throws DataAccessException {
        List<String> tables = new ArrayList<>();
        tables.add("O365Reports");
        tables.add("O365ReportCmdletProperties");

        // Listing the cmdlet table as optional keeps reports that have no cmdlet row in the
        // result, so those reports still get their metadata.
        List<String> optionalTables = new ArrayList<>();
        optionalTables.add("O365ReportCmdletProperties");

        Criteria criteria = new Criteria(Column.getColumn("O365Reports","REPORT_ID"),getReportIds().toArray(),8);

        DataObject obj = CommonUtil.getPersistenceLite().get(tables,optionalTables,criteria);
        if(!obj.isEmpty()){
            Iterator rows = obj.getRows("O365Reports");
            while(rows.hasNext()){
                Row reportRow = (Row) rows.next();
                Long reportId = (Long) reportRow.get("REPORT_ID");
                // Picks the cmdlet row for this report only when IS_CUSTOMIZABLE is true. For a
                // report with no such row, getRow gives null, and that null is passed to
                // setDetails as the cmdlet row.
                Criteria c = new Criteria(Column.getColumn("O365ReportCmdletProperties","REPORT_ID"),reportId,0);
                c = c.and(new Criteria(Column.getColumn("O365ReportCmdletProperties","IS_CUSTOMIZABLE"),true,0));

                Row reportCmdletRow = obj.getRow("O365ReportCmdletProperties",c);

                // A report id may be scheduled for only some accounts, so the contains check skips
                // pairs absent from the table rather than fetching a missing cell.
                for(Long accountId : getAccountIds()){
                    if(reportAccountsMap.contains(reportId,accountId)){
                        Report report = (Report) reportAccountsMap.get(reportId,accountId);
                        report.setDetails(reportRow,reportCmdletRow);
                    }
                }
            }
        }
    }

    /**
     * Decides, pair by pair, whether a report may run for an account and records a GENERATION
     * status and an audit row for every pair. Only pairs that pass are added to permittedReports.
     */
    @Override
    public void checkPreRequisites() throws Exception {
        // Delegation and account data are gathered once per account up front, so the per-cell loop
        // below does map lookups instead of repeated handler calls.
        HashSet<Long> delegatedAccounts = ScheduleHandler.getDelegatedAccountIds(module,userId);
        HashMap<Long,HashSet<Long>> accountDelegatedActionsMap = new HashMap<>();
        ConcurrentHashMap<Long,JSONObject> accountsCache = Office365Handler.getAccountsCache();
        HashSet<Long> restAPIEnabledAccounts = new HashSet<>();

        for(Long accountId : getAccountIds()) {
            // An account counts as REST API enabled only when its cached AZURE_AD_APP_STATUS
            // equals SUCCESS or UPDATE_PERMISSIONS, ignoring case; any other value, or a missing
            // key (optString gives an empty result), leaves it out.
            String azureADAppStatus = accountsCache.get(accountId).optString("AZURE_AD_APP_STATUS");
            if ("SUCCESS".equalsIgnoreCase(azureADAppStatus) || "UPDATE_PERMISSIONS".equalsIgnoreCase(azureADAppStatus)) {
                restAPIEnabledAccounts.add(accountId);
            }

            accountDelegatedActionsMap.put(accountId, ScheduleHandler.getDelegatedActions(module, userId, accountId));
        }

        // The environment flags are read once and apply to every pair. optBoolean treats a missing
        // key as false, so an absent module flag fails any report that needs that module.
        JSONObject environmentDetails = Office365Handler.getEnvironmentDetails();
        boolean is32BitProduct = environmentDetails.optBoolean("IS_32_BIT_PRODUCT");
        boolean isMSOLSupported = environmentDetails.optBoolean("HAS_MSOL_MODULE");
        boolean isAzureSupported = environmentDetails.optBoolean("HAS_AZUREAD_MODULE");
        boolean isSkypeSupported = environmentDetails.optBoolean("HAS_SKYPE_MODULE");

        // Audit rows for all pairs are collected in one DataObject and persisted in a single add
        // after the loop.
        DataObject auditDO = CommonUtil.getPersistenceLite().constructDataObject();
        for(Table.Cell<Long,Long,ScheduleReport> cell : reportAccountsMap.cellSet()){
            Long reportId = cell.getRowKey();
            Long accountId = cell.getColumnKey();
            String accountName = Office365Handler.getAccountsCache(accountId).getString("O365_ACCOUNT").toLowerCase();

            Report report = (Report) cell.getValue();

            String errorMessage =null;
            // Checks run in a fixed order and the first failure wins. A pair needs both the
            // account to be delegated and the report id in that account's delegated actions; then
            // REST API, MSOnline, Azure AD and Skype requirements are tested. Example: a report
            // needing both REST API and MSOnline on an account whose app status is failing reports
            // only restapi_disabled. The module messages pick a 32-bit variant when
            // IS_32_BIT_PRODUCT is set. Only a pair that passes every check reaches
            // addPermittedReports.
            if(delegatedAccounts.contains(accountId) && accountDelegatedActionsMap.get(accountId).contains(reportId)) {
                if(report.isRequiresRestAPI() && !restAPIEnabledAccounts.contains(accountId))
                    errorMessage = "o365.admin.sch_rep.restapi_disabled";
                else if(report.isRequiresMsonlineModule() && !isMSOLSupported)
                    errorMessage = is32BitProduct?"o365.notification_center.no_32bit_msol_module":"o365.notification_center.no_msol_module";
                else if(report.isRequiresAzureModule() && !isAzureSupported)
                    errorMessage = is32BitProduct?"o365.notification_center.no_32bit_azuread_module":"o365.notification_center.no_azuread_module";
                else if(report.isRequiresSkypeModule() && !isSkypeSupported)
                    errorMessage = is32BitProduct?"o365.notification_center.no_32bit_skype_module":"o365.notification_center.no_skype_module";
                else
                    addPermittedReports(reportId, accountId);
            } else
                errorMessage = "o365.admin.sch_rep.no_delegated_reports";

            // A failed pair is closed immediately with END_TIME, HAS_ERROR and COMPLETED set. A
            // permitted pair starts with COMPLETED false, to be finished by generation or by reuse
            // of an earlier generation.
            JSONObject statusObj = new JSONObject();
            statusObj.put("START_TIME",System.currentTimeMillis());
            if(errorMessage!=null){
                statusObj.put("MESSAGE",errorMessage);
                statusObj.put("END_TIME",System.currentTimeMillis());
                statusObj.put("HAS_ERROR",true);
                statusObj.put("COMPLETED",true);
                completeReport(report,true);
            } else {
                statusObj.put("HAS_ERROR",false);
                statusObj.put("COMPLETED",false);
            }
            report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,statusObj);

            // generateValues fills the row's generated columns before persistence, so UNIQUE_ID
            // can be read and stored on the report right away. Later updateScheduleReportAudit
            // calls can then refer to this audit row.
            Row auditRow = new Row("O365ScheduleReportAudit");
            DataAccess.generateValues(auditRow);

            auditRow.set("AUDIT_ID",auditId);
            auditRow.set("REPORT_NAME",report.getDisplayName());
            auditRow.set("ACCOUNT_NAME",accountName);
            auditRow.set("DIRECTORY_NAME",storagePath);
            // The audit MESSAGE stores the report's status history as JSON text, captured after
            // the GENERATION status above was added.
            auditRow.set("STATUS",errorMessage==null? ScheduleConstants.ScheduleStatus.RUNNING.name() : ScheduleConstants.ScheduleStatus.FAILURE.name());
            auditRow.set("MESSAGE",report.statusToArray().toString());

            auditDO.addRow(auditRow);

            report.setAuditId((Long) auditRow.get("UNIQUE_ID"));
        }
        CommonUtil.getPersistenceLite().add(auditDO);
    }

    /**
     * Assigns each permitted report the set of report ids whose generations may stand in for it,
     * including those of its direct child reports. The same set is shared by every account's
     * Report for that report id.
     */
    private void setSiblingReports() throws DataAccessException {
        // One query fetches rows for every permitted report and its direct children, so the
        // sibling lookups below work on this in-memory DataObject only.
        DataObject dObj = getPCRDataObject(permittedReports.keySet());
        for(Long reportId : permittedReports.keySet()){
            Row reportRow = dObj.getRow("O365bSCR",new Criteria(Column.getColumn("O365bSCR","REPORT_ID"),reportId,0));

            HashSet<Long> siblingReports = getNestedSiblingReportIds(dObj,reportRow);
            for(Long accountId : getAccountIds()){
                if(!reportAccountsMap.contains(reportId,accountId))
                    continue;
                Report report = (Report) reportAccountsMap.get(reportId,accountId);
                report.setSiblingReports(siblingReports);
            }
        }
    }

    /**
     * Groups the permitted pairs by account so that each account needs one generation-details
     * query for all of its reports.
     */
    @Override
    public void processPermittedReports() throws Exception {
        // Inverts permittedReports from report to accounts into account to reports. Example: {10:
        // {1, 2}, 11: {1}} becomes {1: {10, 11}, 2: {10}}.
        HashMap<Long, HashSet<Long>> accountsReportMap = new HashMap<>();
        for(Long reportId : permittedReports.keySet()){
            HashSet<Long> accountIds = permittedReports.get(reportId);
            for(Long accountId : accountIds){
                if(accountsReportMap.containsKey(accountId))
                    accountsReportMap.get(accountId).add(reportId);
                else{
                    HashSet<Long> set= new HashSet<>();
                    set.add(reportId);
                    accountsReportMap.put(accountId,set);
                }
            }
        }

        for(Long accountId : accountsReportMap.keySet()){
            HashSet<Long> reportIds = accountsReportMap.get(accountId);
            // The union of all sibling sets for the account lets one query cover every report. The
            // per-report match below then narrows it back to that report's own siblings.
            HashSet<Long> combinedSiblingReports = new HashSet<>();
            for(Long reportId : reportIds){
                Report report = (Report) reportAccountsMap.get(reportId,accountId);
                combinedSiblingReports.addAll(report.getSiblingReports());
            }

            DataObject generationDO = getLatestGenerationDetails(accountId,combinedSiblingReports);

            for(Long reportId : reportIds){
                Report report = (Report) reportAccountsMap.get(reportId,accountId);
                // getRow takes the first generation row whose REPORT_ID is in this report's own
                // sibling set. A row from a sibling generation therefore counts for this report
                // too, and its generation id is what gets exported.
                Row generationRow = generationDO.isEmpty()? null : generationDO.getRow("O365ReportGenerationDetails",new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_ID"),report.getSiblingReports().toArray(),8));

                // No usable generation means a fresh one is started. Otherwise the GENERATION
                // stage is closed as already done with the recently_generated message, and export
                // starts straight from the existing generation id.
                if(generationRow ==null){
                    generateReport(reportId,accountId);
                } else {
                    Long generationId = (Long) generationRow.get("REPORT_GENERATION_ID");

                    report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"END_TIME",System.currentTimeMillis());
                    report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"MESSAGE","o365.admin.schedule_reports.recently_generated");
                    report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"HAS_ERROR",false);
                    report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"COMPLETED",true);
                    exportReport(reportId,accountId,generationId);
                    log(Level.FINE,"Report generated recently",report);
                }
            }
        }
    }

    /**
     * Starts report generation for one pair. If the job finishes inline, it dispatches to
     * onReportSuccess or onReportFailed; otherwise it leaves the audit in RUNNING and waits on a
     * notifier.
     */
    @Override
    public void generateReport(Long reportId, Long accountId) {
        Report report = (Report) reportAccountsMap.get(reportId,accountId);
        try {
            JSONObject reportProps = new JSONObject();
            reportProps.put("O365_ACCOUNT_ID", accountId);
            reportProps.put("USER_ID", userId);
            reportProps.put("IS_GRAPH", false);
            reportProps.put("REPORT_ID", reportId);
            // The sibling ids travel with the request as a list, alongside the account, user and
            // report ids.
            reportProps.put("SIBLING_REPORTS_LIST", CollectionUtil.toList(report.getSiblingReports()));

            // Only customizable cmdlets get a date range. It comes from the schedule's saved
            // parameter for this schedule and report, taken from whichever of TIME_PERIOD,
            // INDIRECT_PERIOD or PERIOD getFirstRow returns.
            if (report.isCmdletCustomizable()) {
                List<String> tables = new ArrayList<>();
                tables.add(module.getMappingTable());
                tables.add(module.getParamTable());

                Criteria criteria = new Criteria(Column.getColumn(module.getMappingTable(), "SCHEDULE_REPORT_ID"), scheduleReportId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(module.getMappingTable(), module.getKeyColumn()), reportId, 0));
                criteria = criteria.and(new Criteria(Column.getColumn(module.getParamTable(), "PARAM_NAME"), new String[]{"TIME_PERIOD", "INDIRECT_PERIOD", "PERIOD"}, 8));

                DataObject obj = CommonUtil.getPersistenceLite().get(tables, criteria);

                // The default is the Integer 30 from GENERATION_OFFSET_IN_MINS. A saved value made
                // only of digits becomes a Long, for example "7" gives 7L; any other text, for
                // example a named period, is passed as the raw string.
                Object paramValue = GENERATION_OFFSET_IN_MINS;
                if (!obj.isEmpty()) {
                    Row paramRow = obj.getFirstRow(module.getParamTable());
                    String paramValueString = (String) paramRow.get("PARAM_VALUE");
                    paramValue = StringUtils.isNumeric(paramValueString) ? Long.parseLong(paramValueString) : paramValueString;
            }
                // START_DATE and END_DATE are read as epoch milliseconds. When the returned object
                // has no IS_UTC key, both are formatted in UTC; otherwise the formatter keeps the
                // JVM's default zone.
                JSONObject data = ScheduleHandler.getDateObject(paramValue, 0l);
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
                if(!data.has("IS_UTC")){
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                // The value is built as two PowerShell-style assignments of [DateTime] literals.
                // In the Java literal each dollar sign is preceded by a backslash, so the stored
                // text holds a backslash before $startDate and $endDate.
                String date = "\\$startDate=([DateTime]'" + sdf.format(new Date(data.getLong("START_DATE"))) + "');\\$endDate=([DateTime]'" + sdf.format(new Date(data.getLong("END_DATE"))) + "')";

                Properties cmd = new Properties();

                cmd.put("CUSTOM_PARAMETER", date);

                reportProps.put("CMDLET_PARAMS", cmd);
            }

            ReportsJob reportJob = ReportHandler.executeReport(reportProps);
            // A job that is already complete is handled inline and the method returns, so no
            // notifier is attached and the RUNNING audit update below is skipped.
            if (reportJob.isCompleted()) {
                if (reportJob.isHasError()) {
                    onReportFailed(reportJob, reportId);
                } else {
                    onReportSuccess(reportJob, reportId);
                }
                return;
            }
            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.RUNNING, report);
            // The notifier is given this executor, the job and the report id; the report's account
            // comes from the job itself.
            reportJob.addJobNotifier(new ScheduleNotifier(this, reportJob, reportId));
            log(Level.FINE,"Report generation initiated",report);

        }catch(Exception e){
            // Any failure while building or starting the request closes the GENERATION stage with
            // the unexpected_error message, marks the audit FAILURE and completes the report, so
            // the schedule does not wait on a job that never started.
            report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"END_TIME",System.currentTimeMillis());
            report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"MESSAGE", "o365.admin.schedule_reports.unexpected_error");
            report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"COMPLETED",true);
            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.FAILURE,report);
            completeReport(report,true);
            log(Level.SEVERE,e,report);
        }
    }

    /**
     * The Report is found through the job's own account id, since only the report id is passed in.
     * The audit stays RUNNING because export still follows, using the generation id the job
     * produced.
     */
    @Override
    public void onReportSuccess(Job job, Long reportId) {
        ReportsJob reportJob = (ReportsJob) job;
        Report report = (Report) reportAccountsMap.get(reportId,reportJob.getAccountId());

        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"END_TIME",reportJob.getEndTime());
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"HAS_ERROR",false);
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"COMPLETED",true);
        ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.RUNNING,report);
        exportReport(reportId,reportJob.getAccountId(),reportJob.getGenId());
        log(Level.FINE,"Report success");
    }

    /**
     * Copies the job's end time and message into the GENERATION status, marks the audit FAILURE
     * and completes the report with the error flag; no export is attempted.
     */
    @Override
    public void onReportFailed(Job job, Long reportId) {
        ReportsJob reportJob = (ReportsJob) job;
        Report report = (Report) reportAccountsMap.get(reportId,reportJob.getAccountId());

        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"END_TIME",reportJob.getEndTime());
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"MESSAGE",reportJob.getMessage());
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"HAS_ERROR",true);
        report.addStatus(ScheduleConstants.ScheduleStage.GENERATION,"COMPLETED",true);
        ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.FAILURE,report);
        completeReport(report,true);
        log(Level.INFO,"Report failed");
    }

    /**
     * Exports one generated report to a file. The GENERATION stage is already completed before
     * every call made in this class, so a failure here is recorded only against the EXPORT stage.
     */
    @Override
    public void exportReport(Long reportId, Long accountId, Long generationId) {
        Report report = (Report) reportAccountsMap.get(reportId,accountId);
        try {
            log(Level.FINE,"Export Initiated");
            // Run-only schedules stop after generation: the audit is marked SUCCESS and the report
            // completed without any file being written.
            if (scheduleType == ScheduleConstants.ScheduleType.RUN_ONLY) {
                ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.SUCCESS, report);
                completeReport(report, false);
            } else {
                report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "START_TIME",System.currentTimeMillis());
                report.addStatus(ScheduleConstants.ScheduleStage.EXPORT,"COMPLETED",false);
                ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.RUNNING,report);
                // The export title and description are resource-bundle lookups keyed by the
                // report's display name and description. The generation-time header uses the
                // inherited formatter and the moment the export is set up, not the generation's
                // own end time.
                ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(report.getDisplayName()),userId, true, true);
                exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), rb.getString(report.description));
                exportConfig.addHeaderProperty(rb.getString("o365.common.text.generation_time"), sdf.format(new Timestamp(System.currentTimeMillis())));

                exportConfig.setExportType(fileFormat);
                exportConfig.setUserId(userId);
                exportConfig.setSdf(sdf);
                exportConfig.setResourceBundle(rb);
                exportConfig.setFilePath(storagePath, getExportName(report));

                ExportJob exportJob = exportConfig.getExportJob();
                exportJob.setAccountId(accountId);
                // Export completion is routed through a ScheduleNotifier on the export job, in the
                // same way as asynchronous generation.
                exportJob.addJobNotifier(new ScheduleNotifier(this, exportJob, reportId));
                JSONObject exportDetails = new JSONObject();
                exportDetails.put("REPORT_ID", reportId);
                exportDetails.put("O365_ACCOUNT_ID", accountId);
                exportDetails.put("USER_ID", userId);
                exportDetails.put("REPORT_NAME", report.getName());
                exportDetails.put("OBJECT_TYPE", report.getObjectType());
                exportDetails.put("BASE_TABLE_NAME",report.getBaseTableName());
                exportDetails.put("REPORT_GENERATION_ID", generationId);
                exportDetails.put("IS_SAVED_REPORT", report.isSavedReport());
                // getDelegatedDomains returns null for an account without delegated domains.
                // org.json's put removes the key when given null, so toFilter then sees no
                // DELEGATED_DOMAINS at all.
                exportDetails.put("DELEGATED_DOMAINS", getDelegatedDomains(accountId));

                // Both helpers add entries to exportDetails before it is handed to the export
                // handler, so the columns and filters must be settled before exportAsFile runs.
                setExportColumns(exportDetails,reportId);
                setExportFilter(exportDetails,reportId);

                ReportsExportHandler exportHandler = new ReportsExportHandler();
                exportHandler.setSchedule(true);
                exportHandler.exportAsFile(exportDetails,exportConfig);
            }
        } catch(Exception e){
            // Export failures mark the audit PARTIAL_SUCCESS rather than FAILURE, because
            // generation had already succeeded; the report is still completed with the error flag.
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT, "END_TIME",System.currentTimeMillis());
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT,"MESSAGE", "o365.admin.schedule_reports.unexpected_error");
            report.addStatus(ScheduleConstants.ScheduleStage.EXPORT,"COMPLETED",true);
            ScheduleHandler.updateScheduleReportAudit(ScheduleConstants.ScheduleStatus.PARTIAL_SUCCESS, report);
            completeReport(report,true);
            log(Level.SEVERE,e,report);
        }
    }

    /**
     * Returns the cached domain array for the account, or null when that array is empty, so an
     * account with no delegated domains looks the same as one with no delegation data.
     */
    private JSONArray getDelegatedDomains(Long accountId) {
        if(accountDelegatedDomainsMap == null)
            accountDelegatedDomainsMap = new HashMap<>();

        if(!accountDelegatedDomainsMap.containsKey(accountId)) {
            JSONArray delegatedDomains = TechnicianUserHandler.getDelegatedDomains(userId, accountId);
            accountDelegatedDomainsMap.put(accountId, delegatedDomains);
        }

        return accountDelegatedDomainsMap.get(accountId).length()>0? accountDelegatedDomainsMap.get(accountId) : null;
    }

    /**
     * Thin instance hook that forwards to the static toFilter, so the conversion can also be run
     * without an executor.
     */
    @Override
    public void convertToFilter(JSONObject exportDetails, DataObject obj, String paramTableName) throws Exception {
        toFilter(exportDetails, obj, paramTableName);
    }

    /**
     * Translates a schedule's saved parameters into filter entries in details: DB_FILTER_ARRAY
     * built from the report's UI components, plus flags and the UPN, vTenant and business-hours
     * settings. It requires REPORT_ID in details, and O365_ACCOUNT_ID and USER_ID for some
     * component types.
     */
    public static void toFilter(JSONObject details, DataObject obj,String paramTableName) throws Exception{
        JSONObject paramDetails = ScheduleHandler.getParamDetails(obj,paramTableName);

        // For Filter In DB
        JSONArray reportInputs = ReportConfiguration.getUIComponents(details.getLong("REPORT_ID"),true);
        // When the report has UI components, DB_FILTER_ARRAY is always written, even if no case
        // below added an entry to it.
        if(reportInputs !=null){
            JSONArray filterArray = new JSONArray();
            for(int i =0;i<reportInputs.length();i++){
                JSONObject filterObject = null;
                JSONObject reportInput = reportInputs.getJSONObject(i);
                String componentName = reportInput.getString("COMPONENT_NAME");
                String componentType = reportInput.getString("COMPONENT_TYPE");
                Object defaultValue = reportInput.has("DEFAULT_VALUE")?reportInput.get("DEFAULT_VALUE"):null;
                // The saved value is looked up by component name first and by component type
                // second. Only when both are missing and DEFAULT_VALUE is all digits does the
                // default become a Long; for example, no saved value and default "30" give 30L.
                Object paramValue = paramDetails.has(componentName)?paramDetails.get(componentName) : paramDetails.has(componentType)? paramDetails.get(componentType) : null;

                paramValue = paramValue==null && StringUtils.isNumeric((String)defaultValue)?Long.parseLong((String)defaultValue):paramValue;

                // Component types with no case here add nothing. IS_DB_FILTER is set only by the
                // cases that call put for it.
                switch (componentType){
                    case "REPORT_PERIOD":
                        details.put("IS_DB_FILTER",true);
                        filterObject = new JSONObject();
                        filterObject.put("FILTER_VALUE",paramValue);
                        filterObject.put("COLUMN_ID",reportInput.get("COLUMN_ID").toString());
                        filterObject.put("FILTER_CONDITION", 1);
                        filterObject.put("COMPONENT_NAME",componentName);
                        filterObject.put("COMPONENT_TYPE",componentType);
                        filterArray.put(filterObject);
                        break;

                    // The saved period is expanded through ScheduleHandler.getDateObject, and the
                    // resulting date object is stored as JSON text in FILTER_VALUE.
                    case "DB_TIME_PERIOD":
                        details.put("IS_DB_FILTER",true);
                        filterObject = new JSONObject();
                        filterObject.put("FILTER_VALUE", ScheduleHandler.getDateObject(paramValue,0l).toString());
                        filterObject.put("COLUMN_ID",reportInput.get("COLUMN_ID").toString());
                        filterObject.put("FILTER_CONDITION", Integer.valueOf(0));
                        filterObject.put("COMPONENT_NAME",componentName);
                        filterObject.put("COMPONENT_TYPE",componentType);
                        filterArray.put(filterObject);
                        break;

                    case "BUSINESS_HOURS":
                        if(paramValue != null) {
                            // The flag is read from the BUSINESS_HOURS key itself, not from
                            // paramValue, which only decides whether the case applies; getBoolean
                            // fails when that key is absent.
                            details.put("IS_BUSINESS_HOURS", paramDetails.getBoolean("BUSINESS_HOURS"));
                            details.put("FILTER_COLUMN_ID", reportInput.getString("COLUMN_ID"));
                        }
                        break;

                    // Combines the account's delegated domains with the domains saved in the
                    // schedule. Neither present gives no filter; only one present uses that one;
                    // both present keeps only selected ids that are also delegated.
                    case "UPN_FILTERS":
                         JSONArray delegatedDomains = details.has("DELEGATED_DOMAINS")? details.getJSONArray("DELEGATED_DOMAINS") : null;
                         JSONArray selectedDomains = paramDetails.has("UPN_FILTERS")? paramDetails.getJSONObject("UPN_FILTERS").getJSONArray("DELEGATED_DOMAINS") : null;
                         JSONArray filterableDomains = null;

                        if(delegatedDomains==null && selectedDomains==null)
                            break;
                        else if(delegatedDomains==null && selectedDomains!=null)
                            filterableDomains = selectedDomains;
                        else if(delegatedDomains!=null && selectedDomains==null)
                            filterableDomains = delegatedDomains;
                        else {
                            filterableDomains = new JSONArray();
                            List<Long> delegatedDomainsList = CollectionUtil.getJSONToLongArray(delegatedDomains);
                            for(int index =0;index<selectedDomains.length();index++){
                                Long domainId = selectedDomains.getLong(index);
                                if (delegatedDomainsList.contains(domainId))
                                    filterableDomains.put(domainId);
                            }
                        }

                        // A result with no domains gets one null entry, so the filter is never
                        // left with an empty list. Example: delegated [1, 2] and selected [3]
                        // produce [null], while selected [2, 3] produce [2].
                        if(filterableDomains.length()==0)
                            filterableDomains.put((Long) null);

                        JSONObject upnFilter = new JSONObject();
                        // IS_DOMAIN compares the raw DEFAULT_VALUE text with DOMAIN, ignoring
                        // case, independent of the saved parameters.
                        upnFilter.put("IS_DOMAIN", "DOMAIN".equalsIgnoreCase((String) defaultValue));
                        upnFilter.put("COLUMN_IDS", reportInput.getJSONArray("COLUMN_ID"));
                        upnFilter.put("DELEGATED_DOMAINS",filterableDomains);

                        details.put("UPN_FILTER",upnFilter);
                        break;

                    // An id of -1 in the delegated vTenant set acts as a wildcard. Saved
                    // selections are kept if delegated or if -1 is present; with no selection, -1
                    // means no filter is added, and otherwise every delegated id is used. Example:
                    // delegated {5, 7} and selected [5, 9] give [5]; delegated {-1} and selected
                    // [9] give [9].
                    case "VT_UPN_FILTER":
                        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(details.getLong("USER_ID"));
                        HashSet<Long> delegatedVts = authObject.getAccountsVTsReports(details.getLong("O365_ACCOUNT_ID"),details.getLong("REPORT_ID"));
                        JSONArray selectedVts = paramDetails.has(componentName) && paramDetails.getJSONObject(componentName).has("DELEGATED_vTENANTS")?paramDetails.getJSONObject(componentName).getJSONArray("DELEGATED_vTENANTS"):null;

                        JSONArray filterableVts = new JSONArray();

                        if (selectedVts != null) {
                            for (int index = 0; index < selectedVts.length(); index++) {
                                Long vtenantId = selectedVts.getLong(index);
                                if (delegatedVts.contains(vtenantId) || delegatedVts.contains(-1l)) {
                                    filterableVts.put(vtenantId);
                                }
                            }
                        } else if (delegatedVts.contains(-1l)) {
                            break;
                        } else if (!delegatedVts.contains(-1l)) {
                            for (Long vtenantId : delegatedVts) {
                                filterableVts.put(vtenantId);
                            }
                        }

                        JSONObject vtFilter = new JSONObject();
                        vtFilter.put("COLUMN_IDS", reportInput.getJSONArray("COLUMN_ID"));
                        vtFilter.put("DELEGATED_vTENANTS",filterableVts);

                        // Unlike the UPN filter, this result is stored under the component's own
                        // name, so several vTenant components in one report each get their own
                        // key.
                        details.put(componentName,vtFilter);
                        break;

                    case "UPN_GROUP_FILTER":
                        if(paramValue!=null) {
                            // The saved value is expected to be a JSON object string. OBJECTS and
                            // EXCLUDE_NESTED_GROUPS are copied with opt, so either may be missing
                            // from it.
                            JSONObject selParams = new JSONObject((String) paramValue);
                            details.put("IS_DB_FILTER",true);
                            filterObject = new JSONObject();
                            filterObject.put("COLUMN_IDS", reportInput.get("COLUMN_ID"));
                            filterObject.put("OBJECTS",selParams.opt("OBJECTS"));
                            filterObject.put("EXCLUDE_NESTED_GROUPS",selParams.opt("EXCLUDE_NESTED_GROUPS"));
                            filterObject.put("COMPONENT_NAME",componentName);
                            filterObject.put("COMPONENT_TYPE",componentType);
                            filterArray.put(filterObject);
                        }
                        break;

                    case "COUNT":
                        switch (componentName) {
                            // LESS_THAN adds a single entry and, unlike the other count cases,
                            // does not set IS_DB_FILTER.
                            case "LESS_THAN":
                                filterObject = new JSONObject();
                                filterObject.put("COMPONENT_NAME", componentName);
                                filterObject.put("COMPONENT_TYPE", componentType);
                                filterObject.put("COLUMN_ID", reportInput.get("COLUMN_ID").toString());
                                filterObject.put("FILTER_VALUE", paramValue);
                                filterObject.put("FILTER_CONDITION", 1);
                                filterArray.put(filterObject);
                                break;

                            // GREATER_THAN and WITHIN each add two entries for the same column:
                            // one carrying the value and a second carrying JSONObject.NULL with
                            // its own condition code and no component name.
                            case "GREATER_THAN":
                                details.put("IS_DB_FILTER", true);
                                filterObject = new JSONObject();
                                filterObject.put("COLUMN_ID", reportInput.get("COLUMN_ID").toString());
                                filterObject.put("COMPONENT_NAME", componentName);
                                filterObject.put("COMPONENT_TYPE", componentType);
                                filterObject.put("FILTER_VALUE", paramValue);
                                filterObject.put("FILTER_CONDITION", Integer.valueOf(0));
                                filterArray.put(filterObject);

                                filterObject = new JSONObject();
                                filterObject.put("COLUMN_ID", reportInput.get("COLUMN_ID").toString());
                                filterObject.put("FILTER_VALUE", JSONObject.NULL);
                                filterObject.put("FILTER_CONDITION", 1);
                                filterArray.put(filterObject);
                                break;

                            case "WITHIN":
                                details.put("IS_DB_FILTER",true);
                                filterObject = new JSONObject();
                                filterObject.put("COLUMN_ID",reportInput.get("COLUMN_ID").toString());
                                filterObject.put("COMPONENT_NAME", componentName);
                                filterObject.put("COMPONENT_TYPE", componentType);
                                filterObject.put("FILTER_VALUE",paramValue);
                                filterObject.put("FILTER_CONDITION",Integer.valueOf(0));
                                filterObject.put("FILTER_CRITERIA", Integer.valueOf(6));
                                filterArray.put(filterObject);

                                filterObject = new JSONObject();
                                filterObject.put("COLUMN_ID",reportInput.get("COLUMN_ID").toString());
                                filterObject.put("FILTER_VALUE",JSONObject.NULL);
                                filterObject.put("FILTER_CONDITION", 1);
                                filterArray.put(filterObject);
                                break;
                        }

                        break;

                    case "EMPTY":
                        details.put("IS_DB_FILTER", true);
                        // selParams is declared in this case but remains in scope for DUPLICATE
                        // and STALE_LICENSES, which reuse it, since a switch body shares one
                        // scope. These three cases parse paramValue with no null check, so the
                        // saved parameter must be present as a JSON object string.
                        JSONObject selParams = new JSONObject((String)paramValue);
                        JSONArray colSelect = selParams.getJSONArray("COLUMN_ID");
                        // An empty column selection adds no entry, although IS_DB_FILTER was
                        // already set above.
                        if(colSelect.length()>0){
                            filterObject = new JSONObject();
                            filterObject.put("COLUMN_ID", colSelect.toString());
                            filterObject.put("COMPONENT_CHOICE",selParams.getString("COMPONENT_CHOICE"));
                            filterObject.put("FILTER_CRITERIA", Integer.valueOf(0));
                            filterObject.put("COMPONENT_NAME", componentName);
                            filterObject.put("COMPONENT_TYPE", componentType);
                            filterArray.put(filterObject);
                        }
                        break;

                    case "DUPLICATE":
                        details.put("IS_DB_FILTER", true);
                        selParams = new JSONObject((String)paramValue);

                        filterObject = new JSONObject();
                        filterObject.put("COLUMN_ID", selParams.get("COLUMN_ID"));
                        filterObject.put("FILTER_CRITERIA", Integer.valueOf(0));
                        filterObject.put("COMPONENT_NAME", componentName);
                        filterObject.put("COMPONENT_TYPE", componentType);
                        // The DUPLICATE entry carries the account id from details, so the caller
                        // must have put O365_ACCOUNT_ID there.
                        filterObject.put("O365_ACCOUNT_ID",details.getLong("O365_ACCOUNT_ID"));
                        filterArray.put(filterObject);
                        break;

                    case "STALE_LICENSES":
                        details.put("IS_DB_FILTER", true);
                        selParams = new JSONObject((String)paramValue);
                        JSONArray filterColumns = selParams.getJSONArray("FILTER_COLUMNS");
                        if(filterColumns.length()>0){
                            filterObject = new JSONObject();
                            filterObject.put("FILTER_COLUMNS",filterColumns);
                            filterObject.put("MATCH_ALL",selParams.getBoolean("MATCH_ALL"));
                            filterObject.put("FILTER_VALUE",selParams.getLong("FILTER_VALUE"));
                            // EXCLUDE_UNLICENSED_USERS defaults to true when the saved object
                            // omits it, whereas MATCH_ALL and FILTER_VALUE must be present.
                            filterObject.put("EXCLUDE_UNLICENSED_USERS",selParams.optBoolean("EXCLUDE_UNLICENSED_USERS",true));
                            filterObject.put("COMPONENT_NAME", componentName);
                            filterObject.put("COMPONENT_TYPE", componentType);
                            filterArray.put(filterObject);
                        }
                        break;
                }
            }
            details.put("DB_FILTER_ARRAY",filterArray);
        }

        // These flags are copied from the saved parameters even when the report has no UI
        // components. DISABLED_USER and NEVER_LOGGED_ON are set to true whenever the key exists,
        // whatever its stored value.
        if(paramDetails.has("FILTER_ARRAY")){
            details.put("FILTER_ARRAY",paramDetails.getJSONArray("FILTER_ARRAY"));
            details.put("IS_FILTER",true);
        }

        if(paramDetails.has("DISABLED_USER"))
            details.put("DISABLED_USER",true);

        if(paramDetails.has("NEVER_LOGGED_ON"))
            details.put("NEVER_LOGGED_ON",true);
    }

    /**
     * Collects the same-type siblings of the report plus the same-type siblings of each direct
     * child in O365ReportRelations. Children of children are not followed, so the nesting is one
     * level deep.
     */
    private static HashSet<Long> getNestedSiblingReportIds(DataObject dObj, Row report) throws DataAccessException {
        HashSet<Long> nestedSiblingReportIds = getSiblingReportIds(dObj,report);

        Iterator reportRelations = dObj.getRows("O365ReportRelations",new Criteria(Column.getColumn("O365ReportRelations","PARENT_REPORT_ID"),report.get("REPORT_ID"),0));

        while(reportRelations.hasNext()){
            Row reportRelation = (Row) reportRelations.next();
            // Child rows are found in the prefetched DataObject, which holds direct children
            // because getPCRDataObject includes the child ids of the requested reports.
            Row childReport = dObj.getRow("O365bSCR",new Criteria(Column.getColumn("O365bSCR","REPORT_ID"),reportRelation.get("CHILD_REPORT_ID"),0));
            nestedSiblingReportIds.addAll(getSiblingReportIds(dObj,childReport));
        }

        return nestedSiblingReportIds;
    }

    /**
     * Siblings are the rows in the O365bSCR alias with the same OBJECT_TYPE and
     * OBJECT_TYPE_DETAILS as the given row. Example: if reports 10, 12 and 15 share both values,
     * each one's set is {10, 12, 15}, including itself.
     */
    private static HashSet<Long> getSiblingReportIds(DataObject dObj, Row reportRow) throws DataAccessException {
        HashSet<Long> siblingReportIds = new HashSet<>();
        Criteria criteria = new Criteria(Column.getColumn("O365bSCR","OBJECT_TYPE"),reportRow.get("OBJECT_TYPE"),0);
        criteria = criteria.and(new Criteria(Column.getColumn("O365bSCR","OBJECT_TYPE_DETAILS"),reportRow.get("OBJECT_TYPE_DETAILS"),0));
        Iterator siblingReports = dObj.getRows("O365bSCR", criteria);

        while(siblingReports.hasNext()) {
            Row siblingReport = (Row) siblingReports.next();
            siblingReportIds.add((Long) siblingReport.get("REPORT_ID"));
        }

        return siblingReportIds;
    }

    /**
     * Builds one query over the reports table, joining it to itself under the alias O365bSCR on
     * OBJECT_TYPE and OBJECT_TYPE_DETAILS, and to O365ReportRelations with the report as parent.
     */
    private static DataObject getPCRDataObject(Set<Long> reportIds) throws DataAccessException {
        com.adventnet.ds.query.Table baseTable= com.adventnet.ds.query.Table.getTable("O365Reports");
        com.adventnet.ds.query.Table baseSCRTable= com.adventnet.ds.query.Table.getTable("O365Reports","O365bSCR");

        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addJoin(new Join(baseTable, baseSCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, 2));
        query.addJoin(new Join("O365Reports","O365ReportRelations",new String[]{"REPORT_ID"},new String[]{"PARENT_REPORT_ID"},1));

        SelectQuery subQuery = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("O365ReportRelations"));
        subQuery.setCriteria(new Criteria(Column.getColumn("O365ReportRelations","PARENT_REPORT_ID"),reportIds.toArray(),8));
        subQuery.addSelectColumn(Column.getColumn("O365ReportRelations","CHILD_REPORT_ID"));
        DerivedColumn childReportIds = new DerivedColumn("CHILD_REPORT_IDS",subQuery);

        // Rows are kept for the requested ids and for ids returned by the subquery of their child
        // report ids, so both parents and direct children are loaded in the same DataObject.
        Criteria c = new Criteria(Column.getColumn("O365Reports","REPORT_ID"),reportIds.toArray(),8);
        c = c.or(new Criteria(Column.getColumn("O365Reports","REPORT_ID"),childReportIds,8));
        query.setCriteria(c);

        // Only the relation columns and the alias columns are selected, which is why the sibling
        // helpers read O365bSCR rather than O365Reports.
        query.addSelectColumn(Column.getColumn("O365ReportRelations","*"));
        query.addSelectColumn(Column.getColumn("O365bSCR","*"));

        return CommonUtil.getPersistenceLite().get(query);
    }

    /**
     * Looks up the account's generation rows for the given report ids. Rows must pass the STATUS
     * test against SUCCESS, the REPORT_ID test against reports that have a TIME_PERIOD UI
     * component, and the comparison of GENERATION_END_TIME with now minus 30 minutes.
     */
    private static DataObject getLatestGenerationDetails(Long accountId, HashSet<Long> optionalReportIds) throws DataAccessException {
        SelectQuery subQuery = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("O365ReportUIComponents"));
        subQuery.addSelectColumn(Column.getColumn("O365ReportUIComponents","REPORT_ID"));
        subQuery.setCriteria(new Criteria(Column.getColumn("O365ReportUIComponents","COMPONENT_TYPE"), "TIME_PERIOD",0));
        DerivedColumn userDependantReports = new DerivedColumn("REPORT_IDS",subQuery);

        Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_ID"),optionalReportIds.toArray(),8);
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","O365_ACCOUNT_ID"),accountId,0));
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","STATUS"),"SUCCESS",2,false));
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_ID"),userDependantReports,9));
        // With GENERATION_OFFSET_IN_MINS at 30, the cutoff is the current time minus 1,800,000 ms,
        // taken when the query is built.
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails","GENERATION_END_TIME"),System.currentTimeMillis()-(GENERATION_OFFSET_IN_MINS*60*1000L),4));

        return CommonUtil.getPersistence().get("O365ReportGenerationDetails",criteria);
    }
}
