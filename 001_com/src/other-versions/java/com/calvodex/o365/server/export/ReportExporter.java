package com.calvodex.o365.server.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.handler.CmdletHandler;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportExporter {
    public ExportConfig exporter;
    public ExportInterface.DataHandler dataHandler;
    public List<ExportColumn> exportColumns;
    public File resultfile;
    public int exportedRows = 0;
    public String resultPath;

    public static boolean isNull(Object val) {
        return val == null || (val instanceof String && (((String) val).isEmpty() || ((String) val).trim().isEmpty()));
    }

    public static String escapeFileName(String fileName) {
        char[] illegalCharacters = new char[]{'/', '\n', '\r', '\t', '\u0000', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
        for (char illegalCharacter : illegalCharacters)
            fileName = fileName.replace(illegalCharacter, '_');
        return fileName;
    }

    public void onStart(ExportConfig exporter) throws Exception {
        this.exporter = exporter;
        exportColumns = exporter.exportColumns;
        dataHandler = exporter.dataHandler;
        if (!new File(exporter.storagePath).exists()) {
            try {
                FileUtils.forceMkdir(new File(exporter.storagePath));
            } catch (IOException e) {
                e.printStackTrace();
                exporter.storagePath = ExportConfig.DEFAULT_FILE_STORAGE_LOCATION;
                FileUtils.forceMkdir(new File(exporter.storagePath));
            }
        }
        resultPath = exporter.storagePath + File.separator + exporter.fileName + "." + exporter.exportType.getFileExtension();
        resultfile = new File(resultPath);
        if (!resultfile.exists()) {
            resultfile.createNewFile();
        }
    }

    public abstract void onNext(Object[] values) throws Exception;

    public void onComplete() throws Exception {
    }

    public String exportChart() {
        return JRDesignUtil.exportSVGAsImage(exporter.chartSVG);
    }

    public String[] handleData(Object[] values) {
        exportedRows++;
        String[] customValues = new String[exportColumns.size()];
        if (dataHandler != null) {
            for (int i = 0; i < values.length; i++) {
                Object val = values[i];
                customValues[i] = dataHandler.handleValue(exportColumns.get(i).columnName, exportColumns.get(i).columnDisplayName, val, exporter);
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                Object val = values[i];
                if (isNull(val)) {
                    customValues[i] = "-";
                } else {
                    customValues[i] = val instanceof String ? (String) val : val.toString();
                }
            }
        }
        return customValues;
    }

    public void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public void safeClose(FileWriter fileWriter) {
        if (fileWriter != null) {
            try {
                fileWriter.flush();
                fileWriter.close();
            } catch (Exception ignored) {
            }
        }
    }

    public void safeClose(FileOutputStream fileOutputStream) {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    public String getResultFilePath() {
        return resultfile.getPath();
    }

    public void onException(Exception e) {
        if (resultfile.exists())
            FileUtils.deleteQuietly(resultfile);
    }


    public static class ExportColumn implements Comparable<ExportColumn> {
        public String columnDisplayName;
        public String columnDisplayNameKey;
        public String columnName;
        public Integer columnIndex;
        public String columnAttributeName;
        public String tableName;
        private String columnAlias;


        public ExportColumn(String columnName, String columnDisplayName, Integer columnIndex) {
            this(columnName, columnDisplayName, columnIndex, columnName, null);
        }

        public ExportColumn(String columnName, String columnDisplayName, int columnIndex, String columnAlias) {
            this(columnName, columnDisplayName, columnIndex, columnAlias, null);
        }

        public ExportColumn(String columnName, String columnDisplayName, int columnIndex, String columnAlias, String columnAttributeName) {
            this.columnName = columnName;
            this.columnDisplayName = columnDisplayName;
            this.columnIndex = columnIndex;
            this.columnAlias = columnAlias;
            this.columnAttributeName = columnAttributeName;
        }

        public String getSelectColumnName() {
            return columnAlias;
        }

        public String getcolumnAttributeName() {
            if (columnAttributeName != null) {
                return columnAttributeName;
            }
            return columnDisplayName;
        }

        @Override
        public int compareTo(ExportColumn o) {
            return Integer.compare(columnIndex, o.columnIndex);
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

    public static class ExportConfig {
        public static final String WEBAPPS_O365_LOCATION = ProductHandler.INSTALL_LOCATION + "\\webapps\\o365\\";
        public static final String DEFAULT_FILE_STORAGE_LOCATION = ProductHandler.INSTALL_LOCATION + "\\webapps\\o365\\schedule-reports";
        public static final String JRXML_MODEL = WEBAPPS_O365_LOCATION + "jrxml" + File.separator + "Office365Reports.xml";
        public static final int LOW_PRIORITY_MAIL = 0;
        public static final int MEDIUM_PRIORITY_MAIL = 1;
        public static final int HIGH_PRIORITY_MAIL = 2;
        public List<ExportColumn> exportColumns = new ArrayList<>();
        public String title;
        public String storagePath;
        public String fileName;
        public ExportConstants.ExportType exportType;
        public LinkedHashMap<String, String> headerProperties = new LinkedHashMap<>();
        public JSONObject mailProps;
        public ExportInterface.DataProvider dataProvider;
        public ExportInterface.DataHandler dataHandler;
        public String responseFile;
        public ZipFile zipFiles;
        public String path;
        public String password;
        public boolean print = false;
        public boolean csvde = false;
        public ExportJob exportJob = null;
        private boolean excludeLogoInAllHeaders = false;
        private ReportExporter reportExporter;
        private String chartSVG = null;
        private String logoPath = null;
        private Long userId;
        private SimpleDateFormat sdf;
        private String emptyReportMailContent;
        private JSONObject personalizeSettings;
        private ADSResourceBundle rb;

        public ExportConfig(String title, Long userId) {
            this(title, userId, false);
        }

        public ExportConfig(String title, Long userId, Long accountId) {
            this.title = title;
            this.userId = userId;
            exportJob = new ExportJob(title, userId, accountId);
        }

        public ExportConfig(String title, Long userId, boolean includeJob) {
            this.title = title;
            this.userId = userId;
            if (includeJob) {
                exportJob = new ExportJob(title, userId, null);
            }
        }

        public static String getMailPriority(int mailPriority) {
            if (mailPriority == HIGH_PRIORITY_MAIL) {
                return "High";
            } else if (mailPriority == LOW_PRIORITY_MAIL) {
                return "Low";
            } else {
                return "Medium";
            }
        }

        public SimpleDateFormat getSdf() {
            return sdf;
        }

        public ExportConfig setExportColumns(List<ExportColumn> exportColumns) {
            this.exportColumns = exportColumns;
            Collections.sort(this.exportColumns);
            return this;
        }

        public ExportConfig setFilePath(String storagePath, String fileName) {
            this.storagePath = storagePath;
            this.fileName = escapeFileName(fileName);
            return this;
        }

        public ExportConfig addHeaderProperty(String property, String value) {
            headerProperties.put(property, value);
            return this;
        }

        public ExportConfig setExportType(String extension) {
            exportType = ExportConstants.ExportType.getExportTypeFromExtension(extension);
            if (exportJob != null) {
                exportJob.setFileType(extension);
            }
            return this;
        }

        public ExportConfig setMailSettings(String mailSubject, String mailContent, String toAddress, int priority) throws Exception {
            mailProps = new JSONObject()
                    .put("SUBJECT", mailSubject)
                    .put("MESSAGE", mailContent)
                    .put("TO_ADDRESSES", toAddress)
                    .put("PRIORITY", getMailPriority(priority))
                    .put("ENABLE_HTML_FORMAT", true);
            return this;
        }

        public JSONObject getPersonalizedSettings() throws DataAccessException, JSONException {
            if (personalizeSettings == null) {
                personalizeSettings = PersonalizeHandler.getUserPersonalizedSettings(userId);
            }
            return personalizeSettings;
        }

        public ExportConfig setExcludeLogoInAllHeaders(boolean excludeLogoInAllHeaders) {
            this.excludeLogoInAllHeaders = excludeLogoInAllHeaders;
            return this;
        }

        public boolean isLogoExcludedInAllHeader() {
            return excludeLogoInAllHeaders;
        }

        public ADSResourceBundle getResourceBundle() {
            return rb != null ? rb : HDTAuthHandler.getDefaultADSResourceBundle();
        }

        public ExportConfig setResourceBundle(ADSResourceBundle adsrb) {
            rb = adsrb != null ? adsrb : HDTAuthHandler.getDefaultADSResourceBundle();
            return this;
        }

        public ReportExporter getReportExporter() {
            return reportExporter;
        }

        public void export() throws Exception {
            boolean noZip = false;
            try {
                if (reportExporter == null) {
                    switch (exportType) {
                        case CSVDE:
                            reportExporter = new CSVExporter(1);
                            csvde = true;
                            break;
                        case CSV:
                            reportExporter = new CSVExporter();
                            break;
                        case XLS:
                            reportExporter = new XLSExporter();
                            noZip = true;
                            break;
                        case HTML:
                            reportExporter = new HTMLExporter();
                            break;
                        case PDF:
                            reportExporter = new PDFExporter();
                            noZip = true;
                            break;
                        default:
                            reportExporter = new PDFExporter();
                            noZip = true;
                            break;
                    }
                }
                password = getExportPassword();
                excludeLogoInAllHeaders = !getPersonalizedSettings().optBoolean("ALL_HEADER", true);
                reportExporter.onStart(this);
                dataProvider.onStart(this);

                if (noZip || !(password.length() > 0) || print) {
                    responseFile = reportExporter.resultPath;
                    path = reportExporter.resultPath;
                } else {
                    makeZip();
                    FileUtils.forceDelete(new File(reportExporter.resultPath));
                }
            } catch (Exception e) {
                dataProvider.onException(e);
                reportExporter.onException(e);
                e.printStackTrace();
                if (exportJob != null) {
                    exportJob.completeJobWithError("o365.job.unexpected_exception", true);
                }
                throw e;
            }
            if (mailProps != null) {
                if (reportExporter.exportedRows > 0) {
                    mailProps.put("DIRECTORY_PATH", storagePath);
                    mailProps.put("FILE_NAME", new File(path).getName());
                    mailProps.put("ATTACHMENT_TYPE", "FILE");
                    MailAction.sendMail(mailProps);
                } else {
                    FileUtils.deleteQuietly(new File(reportExporter.getResultFilePath()));
                    if (StringUtils.isNotBlank(emptyReportMailContent)) {
                        mailProps.put("MESSAGE", emptyReportMailContent);
                        MailAction.sendMail(mailProps);
                    }
                }
            }
            if (exportJob != null) {
                exportJob.setFilePath(path);
                exportJob.setFileName(fileName);
                exportJob.completeJob();
            }
        }

        public void makeZip() throws Exception {
            path = storagePath + File.separator + fileName + "_" + String.valueOf(exportType).toLowerCase() + ".zip";
            ZipFile zipFile = new ZipFile(path);
            zipFile.setFileNameCharset("UTF-8");
            ZipParameters zp = new ZipParameters();
            zp.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zp.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            if (StringUtils.isNotBlank(password)) {
                zp.setEncryptFiles(true);
                zp.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                zp.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                zp.setPassword(password);
            }
            zipFiles = zipFile;
            zipFile.addFile(reportExporter.resultfile, zp);
            responseFile = fileName + ".zip";
        }

        public String getExportPassword() throws Exception {
            String pass  =  "";
            JSONObject personalizeSettings = getPersonalizedSettings();
            pass = personalizeSettings.optString("EXPORT_PASSWORD", "");
            return pass;
        }

        public void export(HttpServletResponse response) throws Exception {
            export();
            exportType.setResponseHeader(response, path);
            Files.copy(Paths.get(path), response.getOutputStream());
        }

        public void setEmptyReportMailContent(String emptyReportMailContent) {
            this.emptyReportMailContent = emptyReportMailContent;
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

        public String getLogoPath() throws DataAccessException, JSONException {
            JSONObject personalizeSettings = getPersonalizedSettings();
            String logopath = "";
            if (personalizeSettings.optString("REPORTS_LOGO_PATH", "").length() > 0) {
                logopath = personalizeSettings.optString("REPORTS_LOGO_PATH");
            } else if (logoPath != null) {
                logopath = logoPath;
            } else {
                logopath = "/webclient/images/me-o365-logo-b.png";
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

        public ExportConfig setUserId(Long userId) {
            this.userId = userId;
            sdf = TimeZoneHandler.getSimpleDateFormat(userId);
            return this;
        }

        public String getChartSVG() {
            return chartSVG;
        }

        public ExportConfig setChartSVG(String chartSVG) throws DataAccessException, JSONException {
            JSONObject personalizeSettings = getPersonalizedSettings();
            if (!personalizeSettings.optBoolean("EXCLUDE_GRAPH", false) && !CmdletHandler.isPowerShellNullString(chartSVG)) {
                this.chartSVG = chartSVG.replace("¦", "...");
            }
            return this;
        }
    }

    public static class ExportConstants {
        public enum ExportType {
            PDF, HTML, CSV, CSVDE, XLS;

            public static ExportType getExportTypeFromExtension(String extension) {
                if (extension == null) {
                    return PDF;
                }
                extension = extension.toLowerCase();
                if (extension.endsWith("csv")) {
                    return CSV;
                } else if (extension.endsWith("csvde")) {
                    return CSVDE;
                } else if (extension.endsWith("xls")) {
                    return XLS;
                } else if (extension.endsWith("html")) {
                    return HTML;
                } else {
                    return PDF;
                }
            }

            public String getFileExtension() {
                if (this == CSVDE) {
                    return "csv";
                }
                return this.toString().toLowerCase();
            }

            public String getFileExtension(String fileName) {
                if (fileName.endsWith(".zip")) {
                    return "zip";
                }
                return getFileExtension();
            }

            public void setResponseHeader(HttpServletResponse response, String filePath) {
                response.reset();
                String encodedFilename;
                try {
                    encodedFilename = URLEncoder.encode(new File(filePath).getName(), "UTF-8").replace("+", "%20");
                } catch (Exception e) {
                    encodedFilename = new File(filePath).getName();
                }
                switch (getFileExtension(filePath)) {
                    case "zip":
                        response.setContentType("application/zip");
                        response.setHeader("content-disposition", "attachment;filename" + "=" + '"' + encodedFilename + '"');
                        break;
                    case "csvde":
                    case "csv":
                        response.setContentType("application/msexcel-comma");
                        response.setHeader("content-disposition", "attachment;filename" + "=" + '"' + encodedFilename + '"');
                        break;
                    case "pdf":
                        response.setContentType("application/pdf");
                        response.setHeader("content-disposition", "attachment;filename" + "=" + '"' + encodedFilename + '"');
                        break;
                    case "xls":
                        response.setContentType("application/xls");
                        response.setHeader("content-disposition", "attachment;filename" + "=" + '"' + encodedFilename + '"');
                        break;
                    case "html":
                        break;
                }
            }
        }
    }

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

        @Override
        public void onStart(ExportConfig exportConfig) throws Exception {
            ReportExporter reportExporter = exportConfig.getReportExporter();
            if (selectQuery != null) {
                relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery, connection);
                Object[] values;
                List<ExportColumn> exportColumns = exportConfig.exportColumns;
                int i;
                ExportColumn exportColumn;
                while (dataSet.next()) {
                    values = new Object[exportColumns.size()];
                    for (i = 0; i < exportColumns.size(); i++) {
                        exportColumn = exportColumns.get(i);
                        if (dataSet.getValue(exportColumn.columnName) != null && dataSet.getValue(exportColumn.columnName) instanceof Timestamp) {
                            values[i] = exportConfig.getSdf().format((Timestamp) dataSet.getValue(exportColumn.columnName));
                        } else {
                            values[i] = dataSet.getValue(exportColumn.columnName);
                        }
                    }
                    reportExporter.onNext(values);
                }
                DBUtil.safeClose(connection, dataSet);
            } else if (exportData != null) {
                List<ExportColumn> exportColumns = exportConfig.exportColumns;
                JSONObject rowObj;
                Object[] values;
                int i;
                ExportColumn exportColumn;
                for (int j = 0; j < exportData.length(); j++) {
                    rowObj = exportData.getJSONObject(j);
                    values = new Object[exportColumns.size()];
                    for (i = 0; i < exportColumns.size(); i++) {
                        exportColumn = exportColumns.get(i);
                        if (rowObj.opt(exportColumn.columnName) != null && rowObj.opt(exportColumn.columnName) instanceof Timestamp) {
                            values[i] = exportConfig.getSdf().format((Timestamp) rowObj.opt(exportColumn.columnName));
                        } else {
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
            e.printStackTrace();
            DBUtil.safeClose(connection, dataSet);
        }
    }
}
