/*
 * Writes report rows to a file in a chosen format (PDF, HTML, CSV, CSVDE or XLS), then can zip it,
 * mail it and record the result. ExportConfig collects the title, columns, path, type, personal
 * settings and mail templates. Its export method either queues PDF and XLS work through
 * ExportQueue or calls exportFile directly. exportFile picks a concrete ReportExporter subclass,
 * whose onStart reserves a unique result file, and then hands control to the data provider. The
 * provider builds one Object[] per row in sorted column order, pushes it through onNext and
 * finishes with onComplete. Subclasses turn values into strings through handleData, which also
 * counts exportedRows, and that count later decides whether a file is mailed, recorded or deleted.
 */
package com.calvodex.o365.server.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.scheduler.ScheduleExecutorImpl;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportExporter {

    /**
     * Set by onStart to the ExportConfig that drives this run; exportFile later reads the isEmpty
     * flag back through this field.
     */
    public ExportConfig exporter;
    public ExportInterface.DataHandler dataHandler;
    /**
     * Copied from the config in onStart; handleData indexes this list in step with each row's
     * values array, so it must follow the same order the data provider used.
     */
    public List<ExportColumn> exportColumns;
    /**
     * resultPath holds the path chosen in onStart and resultfile the empty file created there;
     * exportFile uses resultPath as the final path when no zip is made.
     */
    public File resultfile;
    /**
     * Counts rows passed through handleData. exportFile treats zero as an empty export: it deletes
     * the file after a failure, sends no attachment and passes null as the file path in the
     * schedule status.
     */
    public int exportedRows = 0;
    public String resultPath;
    private static Logger logger = Logger.getLogger("O365Logger");


    /**
     * Treats null, the empty string and a whitespace-only string as missing; for example "  "
     * counts as null here, while a non-string value such as 0 does not.
     */
    public static boolean isNull(Object val) {
        return val == null || (val instanceof String && (((String) val).isEmpty() || ((String) val).trim().isEmpty()));
    }

    /**
     * Replaces each character in the list, including both path separators and control characters,
     * with an underscore, so the name cannot carry a separator into the paths built from it; for
     * example "a/b:c" becomes "a_b_c".
     */
    public static String escapeFileName(String fileName){
        char[] illegalCharacters = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
        for (char illegalCharacter : illegalCharacters) {
            fileName = fileName.replace(illegalCharacter,'_');
        }
        return fileName;
    }

    /**
     * One output column: columnName is the key looked up in each data row, columnDisplayName is
     * the header text, columnIndex is the sort position and columnAlias is returned as the select
     * column. Ordering compares columnIndex only, and Collections.sort is stable, so columns with
     * equal indexes keep their list order.
     */
    public static class ExportColumn implements Comparable<ExportColumn>{

        public String columnName; // NOSONAR
        public String columnDisplayName; // NOSONAR
        public String columnDisplayNameKey; // NOSONAR
        public Integer columnIndex;// NOSONAR
        public String columnAttributeName;// NOSONAR
        public String tableName;// NOSONAR
        private String columnAlias;// NOSONAR
        public Integer columnDataType;// NOSONAR
        public String extendedProperties;// NOSONAR

        /**
         * Uses the column name as its alias. The Integer index is unboxed when passed on, so a
         * null index throws NullPointerException.
         */
        public ExportColumn(String columnName, String columnDisplayName, Integer columnIndex) {
            this(columnName, columnDisplayName, columnIndex, columnName);
        }


        /**
         * Leaves the attribute name and data type null, so getcolumnAttributeName falls back to
         * the display name.
         */
        public ExportColumn(String columnName, String columnDisplayName, int columnIndex, String columnAlias) {
            this(columnName, columnDisplayName, columnIndex, columnAlias, null);
        }

        /**
         * The attribute name passed here is kept, and the column's data type is left null.
         */
        public ExportColumn(String columnName, String columnDisplayName, int columnIndex, String columnAlias, String columnAttributeName) {
            this(columnName, columnDisplayName, columnIndex, columnAlias, columnAttributeName, null);
        }

        /**
         * Every other constructor ends here. The display-name key always starts as null and can
         * only be set later through the public field.
         */
        public ExportColumn(String columnName, String columnDisplayName, int columnIndex, String columnAlias, String columnAttributeName,Integer columnDataType) {
            this.columnName = columnName;
            this.columnDisplayName = columnDisplayName;
            this.columnIndex = columnIndex;
            this.columnAlias = columnAlias;
            this.columnAttributeName = columnAttributeName;
            this.columnDataType = columnDataType;
            this.columnDisplayNameKey = null;
        }

        /**
         * Returns the alias, which equals columnName unless a constructor with an explicit alias
         * was used.
         */
        public String getSelectColumnName() {
            return columnAlias;
        }

        /**
         * Falls back to the display name when no attribute name was given, so the result is null
         * only when both are null.
         */
        public String getcolumnAttributeName() {
            if (columnAttributeName != null) {
                return columnAttributeName;
            }
            return columnDisplayName;
        }

        /**
         * Orders by columnIndex ascending; both indexes must be non-null or unboxing throws.
         * Indexes 2, 0 and 1 sort as 0, 1, 2.
         */
        @Override
        public int compareTo(ExportColumn o) {
            return Integer.compare(this.columnIndex, o.columnIndex);
        }

        @Override
        public String toString() {
            return "ExportColumn{" +
                    "columnDisplayName='" + columnDisplayName + '\'' +
                    ", columnName='" + columnName + '\'' +
                    ", columnIndex=" + columnIndex +
                    '}';
        }
    }


    /**
     * Prepares the output before any row arrives: it makes the storage folder if needed, then
     * picks a file name that does not yet exist and creates it empty. It must run before onNext,
     * because handleData reads the exportColumns and dataHandler that are set here.
     */
    public void onStart(ExportConfig exporter) throws Exception {
        this.exporter = exporter;
        this.exportColumns = exporter.exportColumns;
        this.dataHandler = exporter.dataHandler;
        // If creating the configured folder fails, the export moves to the default location
        // instead of failing; a second failure there propagates as an IOException.
        if ( ! new File(exporter.storagePath).exists()){
            try{
                FileUtils.forceMkdir(new File(exporter.storagePath));
            } catch (IOException e){
                logger.log(Level.SEVERE,"ReportExporter mkDir Issue",e);
                // For a scheduled export, the configured folder prefix inside storagePath is
                // swapped for the default one, and the schedule details are updated so that
                // FILE_STORAGE_PATH and ABSOLUTE_FILE_PATH match the new place. A manual export
                // uses the default folder itself.
                if (this.exporter.scheduleExportDetails != null) {
                    this.exporter.storagePath = this.exporter.storagePath.replace(this.exporter.scheduleExportDetails.getString("FILE_STORAGE_PATH"), ExportConfig.DEFAULT_FILE_STORAGE_LOCATION);
                    this.exporter.scheduleExportDetails.put("FILE_STORAGE_PATH",ExportConfig.DEFAULT_FILE_STORAGE_LOCATION);
                    this.exporter.scheduleExportDetails.put("ABSOLUTE_FILE_PATH",this.exporter.storagePath);
                } else {
                    this.exporter.storagePath = ExportConfig.DEFAULT_FILE_STORAGE_LOCATION;
                }
                FileUtils.forceMkdir(new File(this.exporter.storagePath));
            }
        }

        // Example: storage path /out, file name Users and type CSVDE give /out/Users.csv, because
        // CSVDE shares the csv extension.
        resultPath = exporter.storagePath + File.separator
                + exporter.fileName + "."
                + exporter.exportType.getFileExtension();

        Path path = Paths.get(resultPath);

        // pick a free file name by appending a counter
        int counter = 0;
        while (Files.exists(path)) {
            resultPath = exporter.storagePath + File.separator
                    + exporter.fileName + "("
                    + counter + ")."
                    + exporter.exportType.getFileExtension();

            path = Paths.get(resultPath);

            counter++;
        }

        resultfile = new File(resultPath);
        // Creates the empty file at the chosen path so that it exists before rows are written.
        resultfile.createNewFile();

    }

    /**
     * Subclasses receive each row here, in exportColumns order; handleData turns such a row into
     * strings and counts it.
     */
    public abstract void onNext(Object[] values) throws Exception;


    /**
     * DefaultDataProvider calls this after the last row, even when there were no rows; the base
     * version does nothing.
     */
    public void onComplete() throws Exception {

    }


    public static class ExportConstants {
        public enum ExportType {
            PDF,
            HTML,
            CSV,
            CSVDE,
            XLS;

            /**
             * Maps an extension to a type by suffix, ignoring case. Null gives CSV and anything
             * unrecognised gives PDF, so "xlsx" becomes PDF. The csv test comes first, but "csvde"
             * does not end in csv and so reaches the CSVDE test.
             */
            public static ExportType getExportTypeFromExtension(String extension) {

                if (extension == null) {
                    return CSV;
                }

                extension = extension.toLowerCase();

                if (extension.endsWith("csv")) {
                    return CSV;
                }

                if (extension.endsWith("csvde")) {
                    return CSVDE;
                }

                if (extension.endsWith("xls")) {
                    return XLS;
                }

                if (extension.endsWith("html")) {
                    return HTML;
                }

                return PDF;

            }

            /**
             * CSVDE output is written with a .csv extension; every other type uses its lowercase
             * name, so XLS gives xls and HTML gives html.
             */
            public String getFileExtension() {
                if (this == ExportType.CSVDE) {
                    return "csv";
                }

                return this.toString().toLowerCase();
            }

            /**
             * Reports zip for a path ending in .zip, so setResponseHeader can label a zipped
             * download; the check is case-sensitive.
             */
            public String getFileExtension(String fileName) {

                if (fileName.endsWith(".zip")) {
                    return "zip";
                }

                return this.getFileExtension();

            }

            /**
             * Sets a content type and an attachment header from the file's extension. The name is
             * URL-encoded as UTF-8 with + turned into %20, so "My Report.csv" becomes
             * My%20Report.csv; if encoding fails, the raw name is used. The html extension falls
             * into default and gets neither header.
             */
            public void setResponseHeader(HttpServletResponse response, String filePath) {
                // reset runs first so that headers or buffered output set earlier do not mix with
                // the file download.
                response.reset();
                String encodedFilename;
                try{
                    encodedFilename = URLEncoder.encode(new File(filePath).getName(), "UTF-8").replace("+", "%20");
                } catch(Exception e){
                    encodedFilename = new File(filePath).getName();
                }
                switch (this.getFileExtension(filePath)) {
                    case "csv":
                    case "csvde":

                        response.setContentType("application/msexcel-comma");
                        response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
                        break;
                    case "zip":
                        response.setContentType("application/zip");
                        response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
                        break;
                    case "pdf":

                        response.setContentType("application/pdf");
                        response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
                        break;
                    case "xls":

                        response.setContentType("application/xls");
                        response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
                        break;
                    default:
                }
            }
        }
    }


    /**
     * Holds everything one export run needs and drives that run; setters return this so calls can
     * be chained. Personal settings are loaded once per config and then shared by the password,
     * logo-header and chart logic.
     */
    public static class ExportConfig {

        /**
         * Both locations are built from the product install folder; onStart falls back to
         * DEFAULT_FILE_STORAGE_LOCATION when it cannot create the configured folder.
         */
        public static final String WEBAPPS_O365_LOCATION = ProductHandler.INSTALL_LOCATION+File.separator+"webapps"+File.separator+"o365"+File.separator;
        public static final String DEFAULT_FILE_STORAGE_LOCATION = ProductHandler.INSTALL_LOCATION+File.separator+"omp-schedule-reports";
        public static final String JRXML_MODEL;

        static{
            // Uses the configured jrxml folder under the install location when one is set, and
            // otherwise the jrxml folder of the web application. The value is fixed when the class
            // first loads.
            JRXML_MODEL = ProductHandler.jrxmlPath != null?ProductHandler.INSTALL_LOCATION + File.separator + ProductHandler.jrxmlPath+File.separator +"Office365Reports.xml":WEBAPPS_O365_LOCATION+"jrxml"+File.separator+"Office365Reports.xml";
        }

        public List<ExportColumn> exportColumns = new ArrayList<>();
        public String title;
        public String storagePath;
        public String fileName;
        public ExportConstants.ExportType exportType;
        /**
         * LinkedHashMap keeps header properties in the order they were added.
         */
        public LinkedHashMap<String, String> headerProperties = new LinkedHashMap<>();
        public static final int LOW_PRIORITY_MAIL = 0;
        public static final int MEDIUM_PRIORITY_MAIL = 1;
        public static final int HIGH_PRIORITY_MAIL = 2;
        /**
         * Null unless setMailSettings was called; exportFile sends mail only when it is set.
         */
        public JSONObject mailProps;
        public ExportInterface.DataProvider dataProvider;
        public boolean print = false;
        public boolean csvde = false;
        public ExportJob exportJob = null;
        private boolean excludeLogoInAllHeaders = false;
        private ReportExporter reportExporter;
        public ExportInterface.DataHandler dataHandler;
        private String chartSVG = null;
        private int chartWidth = 420;
        private int chartHeight = 270;
        private String logoPath = null;
        public String responseFile;
        private Long userId;
        private SimpleDateFormat sdf;
        private ADSResourceBundle rb;
        private String emptyReportMailContent;
        private JSONObject scheduleExportDetails = null;
        private JSONObject personalizeSettings;
        /**
         * path is the final output file: the zip when one is made, and otherwise the exporter's
         * result path. password is read from personal settings at the start of exportFile.
         */
        public ZipFile zipFiles;
        public String path;
        public String password;
        /**
         * Non-null only for scheduled exports. It makes exportFile record a schedule status
         * instead of failing the job and rethrowing.
         */
        private Long scheduleRepId = null;
        public Boolean isEmpty = false;
        /**
         * Maps 2 to High, 0 to Low and any other value, including 1 or an out-of-range number, to
         * Medium.
         */
        public static String getMailPriority(int val) {
            if(val == HIGH_PRIORITY_MAIL) {
                return "High";
            }
            else if(val == LOW_PRIORITY_MAIL){
                return "Low";
            }
            else {
                return "Medium";
            }
        }
        /**
         * Passes includeJob as false, so no ExportJob is created.
         */
        public ExportConfig(String title, Long userId) {
            this(title, userId, false);
        }

        
        /**
         * Always creates an ExportJob tied to the given account.
         */
        public ExportConfig(String title, Long userId, Long accountId) {
            this.title = title;
            this.userId = userId;
            this.exportJob = new ExportJob(title, userId,accountId);

        }


        public ExportConfig(String title, Long userId, boolean includeJob) {
            this.title = title;
            this.userId = userId;
            if (includeJob) {
                this.exportJob = new ExportJob(title, userId,null);
            }
        }


        public SimpleDateFormat getSdf() {
            return sdf;
        }

        public void setSdf(SimpleDateFormat sdf) {
            this.sdf = sdf;
        }

        /**
         * Creates a job only when includeJob is true and applies the hidden flag to it; exportFile
         * removes hidden jobs from the job manager once it completes them.
         */
        public ExportConfig(String title, Long userId, boolean includeJob, boolean isExportHidden) {
            this.title = title;
            this.userId = userId;
            if (includeJob) {
                this.exportJob = new ExportJob(title, userId,null);
                this.exportJob.setIsHiddden(isExportHidden);
            }
        }

        /**
         * Always creates a job and passes the user-generated flag on to it.
         */
        public ExportConfig(String title, Long userId, Long accountId,Boolean isUserGenerated) {
            this.title = title;
            this.userId = userId;
            this.exportJob = new ExportJob(title, userId,accountId,isUserGenerated);

        }
        /**
         * Sorts the given list in place by columnIndex, so the caller's own list is reordered and
         * the data provider's row values follow that order.
         */
        public ExportConfig setExportColumns(List<ExportColumn> exportColumns) {
            this.exportColumns = exportColumns;
            Collections.sort(this.exportColumns); // have to sort to keep order
            return this;
        }

        /**
         * The name is escaped here, so every path later built from fileName is free of separator
         * characters.
         */
        public ExportConfig setFilePath(String storagePath, String fileName) {
            this.storagePath = storagePath;
            this.fileName = escapeFileName(fileName);
            return this;
        }

        /**
         * A non-null scheduleRepId marks this as a scheduled export. scheduleExportDetails must
         * then be non-null too, because exportFile reads SCHEDULE_NAME and DONT_SEND_EMPTY_REPORTS
         * from it without a null check.
         */
        public ExportConfig setScheduleExportDetails(JSONObject scheduleExportDetails, Long scheduleRepId) {
            this.scheduleExportDetails = scheduleExportDetails;
            this.scheduleRepId = scheduleRepId;
            return this;
        }

        public JSONObject getScheduleExportDetails() {
            return this.scheduleExportDetails;
        }

        public ExportConfig addHeaderProperty(String property, String value) {
            headerProperties.put(property, value);
            return this;
        }

        /**
         * The job receives the raw extension string, while the export itself uses the type
         * resolved from it.
         */
        public ExportConfig setExportType(String extension) {
            this.exportType = ExportConstants.ExportType.getExportTypeFromExtension(extension);
            if (this.exportJob != null) {
                this.exportJob.setFileType(extension);
            }
            return this;
        }

        /**
         * Replaces any earlier mail settings; exportFile copies each template into its own mail
         * config when it sends.
         */
        public ExportConfig setMailSettings(JSONArray mailTemplates) throws Exception {
            mailProps = new JSONObject()
                    .put("MAIL_TEMPLATES", mailTemplates)
                    .put("ENABLE_HTML_FORMAT", true);
            return this;
        }

        /**
         * Loads the settings for userId on the first call and caches them; later changes to userId
         * do not reload them.
         */
        public JSONObject getPersonalizedSettings() throws DataAccessException, JSONException {
            if(this.personalizeSettings == null) {
                this.personalizeSettings = PersonalizeHandler.getUserPersonalizedSettings(this.userId);
            }
            return this.personalizeSettings;
        }

        public ExportConfig setExcludeLogoInAllHeaders(boolean excludeLogoInAllHeaders) {
            this.excludeLogoInAllHeaders = excludeLogoInAllHeaders;
            return this;
        }

        public boolean isLogoExcludedInAllHeader() {
            return excludeLogoInAllHeaders;
        }
        
        /**
         * Both the getter and the setter fall back to the default bundle, so a null bundle is
         * never handed out.
         */
        public ADSResourceBundle getResourceBundle(){
        	return (this.rb != null) ? this.rb : HDTAuthHandler.getDefaultADSResourceBundle();
        }
        
        public ExportConfig setResourceBundle(ADSResourceBundle adsrb){
        	this.rb = (adsrb != null) ? adsrb : HDTAuthHandler.getDefaultADSResourceBundle();
        	return this;
        }

        public ReportExporter getReportExporter() {
            return reportExporter;
        }

        /**
         * True only for XLS and PDF. exportType must be set before this is called, since a switch
         * on null throws.
         */
        public Boolean isPdfOrXlsExporter() {
            Boolean isPdforXls = false;
            switch (exportType) {
                case XLS:
                case  PDF:
                    isPdforXls = true;
                    break;
            }
            return isPdforXls;
        }

        /**
         * PDF and XLS work is handed to ExportQueue for the user instead of running now. The other
         * types run exportFile on the calling thread, so only they have a finished file when this
         * returns.
         */
        public void export() throws Exception{
            if(isPdfOrXlsExporter()){
                ExportConfig currentExportConfig = this;
                ExportQueue.addExportQueue(this.userId,currentExportConfig);
            }else {
                this.exportFile();
            }
        }

        /**
         * Runs the whole export: it builds the exporter for the type, streams rows into it,
         * optionally zips the file, records schedule status, sends mails, and completes the job.
         * Exceptions in the main body are logged; for a scheduled export they are turned into a
         * schedule status, any other export marks its job failed and rethrows.
         */
        public void exportFile() throws Exception {
            // noZip marks PDF and XLS, which are never zipped; CSV, CSVDE and HTML are zipped only
            // when a password is set and print is off.
            boolean noZip = false;
            String statusMsg = new String();
            String status = new String();
            try {
                // An exporter that is already set is reused, so one is built only on the first
                // call.
                if (reportExporter == null) {
                    switch (exportType) {
                    case XLS:
                        reportExporter = new XLSExporter();
                        noZip = true;
                        break;
                    case PDF:
                        reportExporter = new PDFExporter();
                        noZip = true;
                        break;
                    case CSVDE:
                        // CSVDE uses the CSV exporter with argument 1 and sets the csvde flag; its
                        // file still gets the csv extension.
                        reportExporter = new CSVExporter(1);
                        csvde = true;
                        break;
                    case CSV:
                        reportExporter = new CSVExporter();
                        break;
                    case HTML:
                        reportExporter = new HTMLExporter();
                        break;
                    default:
                        reportExporter = new PDFExporter();
                        noZip = true;
                        break;
                    }
                }

                // An empty stored password means the output will not be zipped.
                this.password = this.getExportPassword();

                // ALL_HEADER defaults to true, so the logo is left out of all headers only when
                // that setting is explicitly false.
                this.excludeLogoInAllHeaders = ! this.getPersonalizedSettings().optBoolean("ALL_HEADER",true);

                
                // Order matters: onStart creates the result file and wires up the columns and data
                // handler, and only then can the data provider push rows through onNext.
                reportExporter.onStart(this);

                // Rows are produced and written here. With DefaultDataProvider, the exporter's
                // onComplete has run by the time this returns.
                dataProvider.onStart(this);

                // With no zip, the download name and the final path are both the exporter's own
                // file; print also skips zipping even when a password is set.
                if (noZip || this.password.length() <= 0 || this.print){
                    this.responseFile = reportExporter.resultPath;
                    this.path = reportExporter.resultPath;
                }
                else {
                    
                    try{
                        // A scheduled export names the zip after its schedule, or REPORTS when
                        // that name is missing; otherwise the file name is used.
                        if (this.scheduleRepId != null) {
                            this.makeZip(this.scheduleExportDetails.optString("SCHEDULE_NAME","REPORTS"));
                        } else {
                            this.makeZip(null);
                        }

                        // Once the file is zipped, the plain file is deleted so that only the
                        // archive remains.
                        FileUtils.forceDelete(new File(reportExporter.resultPath));
                    }
                    catch(ZipException zipException) {
                        // On a zip failure in a scheduled export, every file in the storage folder
                        // except this.path is removed. It then raises the message key that the
                        // catch block below keeps as the status message. Other exports rethrow the
                        // zip error.
                        if(this.scheduleRepId != null) {

                            File folder = new File(this.storagePath);

                            File[] listOfFiles = folder.listFiles();

                            if (listOfFiles.length > 0){
                                for (File toZipFile : listOfFiles){
                                    if(!toZipFile.getAbsolutePath().equals(this.path)){
                                        FileUtils.forceDelete(toZipFile);
                                    }
                                }
                            }
                            throw new Exception("o365.admin.sch_rep.failed_to_zip");
                        }
                        else {
                            throw zipException;
                        }
                    }
                    
                }

                // Only scheduled exports compute a status here. An empty export with
                // DONT_SEND_EMPTY_REPORTS set has its file deleted. An ERROR_MESSAGE already in
                // the details makes the status FAILURE with that message; otherwise it is SUCCESS
                // with the empty or completed key.
                if(this.scheduleRepId != null) {
                    if( reportExporter.exporter.isEmpty && this.scheduleExportDetails.optBoolean("DONT_SEND_EMPTY_REPORTS",false)) {
                        FileUtils.deleteQuietly(new File(reportExporter.getResultFilePath()));
                    }
                    statusMsg = (this.scheduleExportDetails != null && this.scheduleExportDetails.has("ERROR_MESSAGE")) ? this.scheduleExportDetails.getString("ERROR_MESSAGE") :
                                            reportExporter.exporter.isEmpty ? "o365.common.text.empty_export" : "o365.admin.sch_rep.task_successfully_completed";
                    status = (this.scheduleExportDetails != null && this.scheduleExportDetails.has("ERROR_MESSAGE")) ? "FAILURE" : "SUCCESS";
                    
                }
            } catch (Exception e) {
                // Both sides clean up first: the default provider closes its query resources, and
                // the base exporter's onException deletes its result file.
                dataProvider.onException(e);
                reportExporter.onException(e);
                if(this.scheduleRepId != null) {
                    // Maps the error text to a status. An empty-input message counts as an empty
                    // export, a timestamp range error gets its own key and the zip-failure key is
                    // kept. Any other error is recorded as FAILURE with the empty-export key.
                    String errorMessage = e.getMessage() != null ? e.getMessage() : "";
                    if(errorMessage.contains("Empty input source supplied")) {
                        status = (this.scheduleExportDetails != null && this.scheduleExportDetails.has("ERROR_MESSAGE")) ? "FAILURE" : "SUCCESS";
                        statusMsg = (this.scheduleExportDetails != null && this.scheduleExportDetails.has("ERROR_MESSAGE")) ? this.scheduleExportDetails.getString("ERROR_MESSAGE") : "o365.common.text.empty_export";
                    } else if(errorMessage.contains("timestamp out of range")) {
                        status = "FAILURE";
                        statusMsg = "o365.admin.sch_rep.timestamp_out_of_range";
                    } else {
                        status = "FAILURE";
                        statusMsg = "o365.admin.sch_rep.failed_to_zip".equals(errorMessage) ? errorMessage : "o365.common.text.empty_export";
                    }
                }

                // With no rows written, the file is deleted here as well; deleteQuietly does not
                // throw if onException already removed it.
                if(reportExporter.exportedRows == 0){
                    FileUtils.deleteQuietly(reportExporter.resultfile);
                }
                logger.log(Level.SEVERE,"ReportExporter exportFile Issue",e);
                // Only a scheduled export goes on to record its status; any other export fails
                // here instead of mailing or completing with a missing file.
                if(this.scheduleRepId == null) {
                    if (this.exportJob != null) {
                        exportJob.completeJobWithError("o365.job.unexpected_exception", true);
                    }
                    throw e;
                }
            }

            // The schedule status gets the zip path if one was made, else the exporter's file, and
            // null when no rows were exported.
            if(this.scheduleRepId != null) {
                ScheduleExecutorImpl.updateStatusReports(status, statusMsg, this.scheduleRepId, this.scheduleExportDetails,  (reportExporter.exportedRows > 0) ? ((  this.path != null) ? this.path : reportExporter.resultPath) : null);
            }

            if (mailProps != null) {
                JSONArray mailTemplates = mailProps.getJSONArray("MAIL_TEMPLATES");
                // Each template is copied key by key into a new mail config for this send.
                for (int index = 0; index < mailTemplates.length(); index++) {
                    JSONObject mailConfig = new JSONObject();

                    Iterator<?> keys = mailTemplates.getJSONObject(index).keys();

                    while( keys.hasNext() ) {
                        String key = (String) keys.next();
                        mailConfig.put(key, mailTemplates.getJSONObject(index).get(key));
                    }

                    // When rows were exported, the file named by this.path in storagePath is added
                    // to any FILE_NAME attachments the template already lists.
                    if (reportExporter.exportedRows > 0) {
                        JSONArray fileArray = (mailConfig.has("FILE_NAME")) ? (JSONArray)mailConfig.get("FILE_NAME") : new JSONArray();
                        JSONObject mailAttachement = new JSONObject();
                        mailAttachement.put("SERVER_FILE_NAME", new File(this.path).getName());
                        mailAttachement.put("DIRECTORY_PATH", this.storagePath );
                        mailAttachement.put("ATTACHMENT_TYPE", "FILE");
                        fileArray.put(mailAttachement);
                        mailConfig.put("FILE_NAME",fileArray);
                        MailAction.sendMail(mailConfig);
                    }
                    else {
                        FileUtils.deleteQuietly(reportExporter.resultfile);
                        if(StringUtils.isNotBlank(emptyReportMailContent)) {
                            mailConfig.put("MESSAGE", emptyReportMailContent);
                            MailAction.sendMail(mailConfig);
                        }
                    }
                }
            }

            // The job stores the final path and the escaped file name before it is completed; a
            // failed non-scheduled export never gets here, because the error is rethrown above.
            if (this.exportJob != null) {
                exportJob.setFilePath(this.path);
                exportJob.setFileName(this.fileName);
                exportJob.completeJob();
                if (exportJob.getIsHidden()) {
                    // hidden export jobs are removed once completed
                    JobManager.getInstance().removeJob(exportJob.getJobId(), userId, true);
                }
            }
        }

        /**
         * Builds the archive path from the custom name or the file name plus the lowercase type;
         * Users with CSV in /out gives /out/Users_csv.zip. this.path is set before any zipping, so
         * it already points at the zip if adding the file fails.
         */
        public void makeZip(String customName) throws Exception {
            this.path = storagePath + File.separator
            + (customName != null ? customName : fileName)  + "_"
            + String.valueOf(exportType).toLowerCase() + ".zip";

            net.lingala.zip4j.core.ZipFile zipFile = new ZipFile(this.path);

            ZipParameters zp = new ZipParameters();
            zp.setCompressionMethod(8); // deflate
            zp.setCompressionLevel(5);
            
            // With a password, the entry is AES-encrypted and named with the current time in
            // milliseconds and the enum name in upper case, for example Users_<millis>.CSV.
            if (StringUtils.isNotBlank(this.password)) {
                zp.setEncryptFiles(true);
                zp.setEncryptionMethod(99); // AES
                zp.setAesKeyStrength(3); // 256 bit
                zp.setPassword(this.password);
                zp.setSourceExternalStream(true);
                zp.setFileNameInZip((customName != null ? customName : this.fileName) + "_"+ System.currentTimeMillis() +  "." + this.exportType);
            }

            this.zipFiles = zipFile;

            zipFile.addFile(this.reportExporter.resultfile, zp);

            // The download name always uses fileName, even when the zip itself was named after the
            // schedule.
            this.responseFile = this.fileName + ".zip";
        }   

        /**
         * Returns an empty string when no export password is stored, which exportFile treats as no
         * zip.
         */
        public String getExportPassword() throws Exception {
            String pass = "";

            JSONObject personalizeSettings = this.getPersonalizedSettings();

            pass = personalizeSettings.optString("EXPORT_PASSWORD","");
            return pass;
        }


        /**
         * Runs the export synchronously, even for PDF and XLS, then streams the file at this.path
         * to the response with headers set from its extension.
         */
        public void export(HttpServletResponse response) throws Exception {
            this.exportFile();
            exportType.setResponseHeader(response, this.path);
            Files.copy(Paths.get(this.path), response.getOutputStream());
        }
        
        public void setEmptyReportMailContent(String emptyReportMailContent) {
        	this.emptyReportMailContent = emptyReportMailContent;
        }

        /**
         * Picks the logo in this order: the user's REPORTS_LOGO_PATH setting, then the path given
         * to setLogoPath, then the bundled default image.
         */
        public String getLogoPath() throws DataAccessException, JSONException {

            JSONObject personalizeSettings = this.getPersonalizedSettings();
            String logopath = "";
            if(personalizeSettings.optString("REPORTS_LOGO_PATH","").length()>0) {
                logopath = personalizeSettings.optString("REPORTS_LOGO_PATH");
            }else if (this.logoPath != null) {
                logopath = this.logoPath;
            }else {
                logopath = "/images/me-o365-logo-b.png";
            }
            return logopath;
        }
        public ExportConfig setLogoPath(String logoPath) {
            this.logoPath = logoPath;
            return this;
        }

        public Long getUserId() {
            return userId;
        }

        @Override
        public String toString() {
            return "ExportConfig{" +
                    "exportColumns=" + exportColumns +
                    ", title='" + title + '\'' +
                    ", storagePath='" + storagePath + '\'' +
                    ", fileName='" + fileName + '\'' +
                    ", exportType=" + exportType +
                    ", headerProperties=" + headerProperties +
                    ", mailProps=" + mailProps +
                    ", dataProvider=" + dataProvider +
                    ", reportExporter=" + reportExporter +
                    ", dataHandler=" + dataHandler +
                    ", excludeLogoInAllHeaders=" + excludeLogoInAllHeaders +
                    ", chartSVG='" + chartSVG + '\'' +
                    ", logoPath='" + logoPath + '\'' +
                    ", userId=" + userId +
                    ", sdf=" + sdf +
                    '}';
        }

        /**
         * Also sets the date format from the user's time zone, which the default data provider
         * uses for Timestamp values; sdf stays null until this or setSdf is called.
         */
        public ExportConfig setUserId(Long userId) {
            this.userId = userId;
            this.sdf = TimeZoneHandler.getSimpleDateFormat(userId);

            return this;
        }

        public String getChartSVG() {
            return chartSVG;
        }

        /**
         * Keeps the chart only when the user has not excluded graphs and the value is not a
         * PowerShell null string, and replaces each broken-bar character with three dots. In any
         * other case the previous chart value stays.
         */
        public ExportConfig setChartSVG(String chartSVG) throws DataAccessException, JSONException {
            JSONObject personalizeSettings = this.getPersonalizedSettings();            
            if (!personalizeSettings.optBoolean("EXCLUDE_GRAPH", false) && !PowerShellUtil.isPowerShellNullString(chartSVG)) {
                this.chartSVG = chartSVG.replace("\u00a6", "...");
            }
            return this;
        }

        public int getChartWidth() {
            return chartWidth;
        }

        public int getChartHeight() {
            return chartHeight;
        }

        public void setChartWidth(int chartWidth) {
            this.chartWidth = chartWidth;
        }

        public void setChartHeight(int chartHeight) {
            this.chartHeight = chartHeight;
        }
    }


    /**
     * Feeds rows to the exporter from either a select query or a JSON array, depending on the
     * constructor used; with neither, no rows are sent but onComplete still runs.
     */
    public static class DefaultDataProvider implements ExportInterface.DataProvider {
        private SelectQuery selectQuery;
        private JSONArray exportData;
        private RelationalAPI relationalAPI;
        private Connection connection;
        private DataSet dataSet;

        public DefaultDataProvider(SelectQuery selectQuery) {
            this.selectQuery = selectQuery;
        }

        public DefaultDataProvider(JSONArray exportData) {
            this.exportData = exportData;
        }

        /**
         * Each row becomes an array with one slot per export column, in list order. Timestamp
         * values are formatted with the config's date format, so that format must be set whenever
         * timestamps can appear.
         */
        @Override
        public void onStart(ExportConfig exportConfig) throws Exception {
            ReportExporter reportExporter = exportConfig.getReportExporter();
            if (this.selectQuery != null) {
                relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                // The connection and data set are kept in fields so that onException can close
                // them if a row fails partway through.
                dataSet = relationalAPI.executeQuery(selectQuery, connection);

                List<ExportColumn> exportColumns = exportConfig.exportColumns;
                while (dataSet.next()) {
                    Object[] values = new Object[exportColumns.size()];
                    for(int i=0;i<exportColumns.size();i++){
                        ExportColumn exportColumn = exportColumns.get(i);
                        if(dataSet.getValue(exportColumn.columnName) != null && dataSet.getValue(exportColumn.columnName) instanceof Timestamp){
                            values[i] = exportConfig.getSdf().format((Timestamp)dataSet.getValue(exportColumn.columnName));
                        }
                        else {
                           values[i] = dataSet.getValue(exportColumn.columnName);
                        }
                    }
                    reportExporter.onNext(values);
                }
                // Closed after every row is written; if a row fails, onException closes them
                // instead.
                DBUtil.safeClose(connection, dataSet);

            } else if (this.exportData != null) {
                List<ExportColumn> exportColumns = exportConfig.exportColumns;
                // A missing key gives null through opt, which handleData shows as a dash when no
                // data handler is set.
                for (int j=0;j<exportData.length();j++) {
                    JSONObject rowObj = exportData.getJSONObject(j);
                    Object[] values = new Object[exportColumns.size()];
                    for(int i=0;i<exportColumns.size();i++){
                        ExportColumn exportColumn = exportColumns.get(i);
                        if(rowObj.opt(exportColumn.columnName) != null && rowObj.opt(exportColumn.columnName) instanceof Timestamp){
                            values[i] = exportConfig.getSdf().format((Timestamp) rowObj.opt(exportColumn.columnName));
                        }
                        else {
                            values[i] = rowObj.opt(exportColumn.columnName);
                        }
                    }
                    reportExporter.onNext(values);
                }
            }
            reportExporter.onComplete();
        }


        @Override
        public void onException(Exception e) {
            // Closes the query connection and data set held from onStart, then logs the error.
            DBUtil.safeClose(connection, dataSet);
            logger.log(Level.SEVERE,"ReportExporter onException",e);
        }
    }


    /**
     * Passes the config's chart SVG to JRDesignUtil and returns its image result.
     */
    public String exportChart() {
        return JRDesignUtil.exportSVGAsImage(this.exporter.chartSVG);
    }


    /**
     * Counts the row, then turns each value into a string. A data handler, when set, decides each
     * value from the column name, display name and config. Otherwise missing values become a dash
     * and others use toString, so null, "  " and 42 give "-", "-" and "42". The output array is
     * sized by exportColumns.
     */
    public String[] handleData(Object[] values) {
        this.exportedRows++;
        String[] customValues = new String[exportColumns.size()];
        if (this.dataHandler != null) {
            for (int i = 0; i < values.length; i++) {
                Object val = values[i];
                customValues[i] = dataHandler.handleValue(exportColumns.get(i).columnName, exportColumns.get(i).columnDisplayName, val, this.exporter);
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                Object val = values[i];
                if (ReportExporter.isNull(val)) {
                    customValues[i] = "-";
                } else {
                    customValues[i] = val instanceof String ? (String) val : val.toString();
                }
            }
        }
        return customValues;
    }

    /**
     * Closes quietly and ignores any failure, so cleanup never throws.
     */
    public void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Flushes before closing. For a FileWriter argument Java picks this overload over the
     * Closeable one, because it is the more specific match.
     */
    public void safeClose(FileWriter fileWriter) {
        if (fileWriter != null) {
            try {
                fileWriter.flush();
                fileWriter.close();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    public void safeClose(FileOutputStream fileOutputStream) {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * resultfile must already have been set by onStart.
     */
    public String getResultFilePath() {
        return resultfile.getPath();
    }

    /**
     * Deletes the partly written result file so that a failed run leaves none behind; exportFile
     * calls this from its catch block.
     */
    public void onException(Exception e) {
        if (resultfile != null && resultfile.exists()) {
            FileUtils.deleteQuietly(resultfile);
        }
    }
}
