/*
 * Tracks one export run for an account: its row counts, output file and display flags. It turns
 * that state, together with fields inherited from Job (name, user and account ids, completion,
 * error, times, seen state), into JSON for job listings and failure details. It also streams the
 * finished file to an HTTP response. The counters feed getProgressPercent. An explicit file type,
 * when set, is preferred over the extension taken from filePath. filePath must be set before
 * downloadFile is called.
 */
package com.calvodex.o365.server.export;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("JpaQueryApiInspection")
public class ExportJob extends Job implements JobInterface {

    /**
     * Stored as an int but returned as a Long by getExportedRows; it is the numerator of the
     * progress ratio.
     */
    private int exportedRows = 0;
    private Long totalRows = 0L;
    private String fileName = null;
    /**
     * When non-null, toJson uses this for the name suffix and FILE_FORMAT instead of the text
     * after the last dot of filePath.
     */
    private String fileExt = null;
    private String filePath = null;
    private boolean isPasswordProtected = false;
    private String module = null;
    private boolean isEmpty = false;
    private static Logger logger = Logger.getLogger("O365Logger");
    private boolean isHiddden = false;

    public ExportJob(String name,Long userId,Long accountId) {
        super(userId,accountId);
        this.name = name;
        module = "Export";
    }
    public ExportJob(String name,Long userId,Long accountId,Boolean isUserGenerated) {
        super(userId,accountId);
        this.name = name;
        this.isUserGenerated = isUserGenerated;
        module = "Export";
    }
    public Long getEstimatedTime() {
        return this.estimatedTime;
    }

    public void setEstimatedTime(Long estimatedTime) {
        this.estimatedTime = estimatedTime;
    }

    public Long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(Long totalRows) {
        this.totalRows = totalRows;
    }

    public Long getExportedRows() {
        return (long) exportedRows;
    }

    public void setExportedRows(int exportedRows) {
        this.exportedRows = exportedRows;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isPasswordProtected() {
        return isPasswordProtected;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        isPasswordProtected = passwordProtected;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void markEmpty(){
        this.isEmpty = true;
    }
    public boolean isEmpty() {
        return isEmpty;
    }

    @Override
    public float getProgressPercent() {
        // A null or non-positive total returns 0, so there is no null unboxing and no division by
        // zero.
        if (totalRows == null || totalRows <= 0) {
            return 0;
        }
        // Multiplying by 100f first keeps the result fractional: 250 exported of 1000 gives 25.0.
        return exportedRows * 100f / totalRows;
    }

    @Override
    public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
        JSONObject job=new JSONObject();
        try {
            job.put("USER_ID",this.userId);
            job.put("JOB_ID", this.getJobId());
            job.put("COUNT", this.exportedRows);
            job.put("FILE_NAME", this.fileName);
            job.put("FILE_PATH", this.filePath);
            job.put("MODULE", this.module);
            job.put("O365_ACCOUNT_ID", this.accountId);
            // The account name is looked up in the cache only when an account id is present,
            // lowercased, and otherwise left empty.
            job.put("ACCOUNT_NAME", this.accountId != null ? Office365Handler.getAccountsCache(this.accountId).getString("O365_ACCOUNT").toLowerCase() : "");
            job.put("IS_RUNNING", !this.isCompleted);
            job.put("EXPORT", true);
            job.put("IS_USER_GENERATED", this.isUserGenerated);
            job.put("IS_WAITING", this.isWaiting);
            job.put("HAS_ERROR", this.hasError);
            // Error takes precedence over completion: -1 for failed, 1 for completed, 0 otherwise.
            job.put("STATUS", this.hasError ? -1 : this.isCompleted ? 1 : 0);
            job.put("MODULE_DISPLAY_NAME", this.module);
            job.put("MODULE", this.module);
            // The localized job name plus an extension; with fileExt unset and filePath
            // "/tmp/report.xlsx" the suffix is ".xlsx".
            job.put("NAME", rb.getString(this.name) + (fileExt!=null?"." + fileExt:"." + (filePath != null?filePath.substring(filePath.lastIndexOf(".") + 1):"")));
            job.put("FILE_FORMAT", this.fileExt!=null?fileExt:filePath != null?filePath.substring(filePath.lastIndexOf(".") + 1):"");
            job.put("SEEN", this.seenBy == SEEN_BY.USER || this.seenBy == SEEN_BY.ALL);
            job.put("START_TIME", sdf.format(new Date(this.startTime)));
            job.put("END_TIME", this.endTime != null ? sdf.format(new Date(this.endTime)) : "-");
            job.put("TITLE", rb.handleGetObject(this.hasError ? "o365.jobs.btm_export_fail" : "o365.jobs.btm_export_success", new String[]{rb.getString(this.name)}));
            // Successful completed jobs show the end time, or "-" when none is recorded; running
            // or failed jobs show the start time.
            job.put("MESSAGE", this.isCompleted && !this.hasError ? (this.endTime != null ? sdf.format(new Date(this.endTime)) : "-") : sdf.format(new Date(this.startTime)));
            job.put("BTM_MESSAGE", this.isCompleted && !this.hasError ? (this.endTime != null ? rb.handleGetObject("o365.jobs.btm_end_msg", new String[]{sdf.format(new Date(this.endTime))}) : "") : rb.handleGetObject("o365.jobs.btm_start_msg", new String[]{sdf.format(new Date(this.startTime))}));
            job.put("IS_HIDDEN",isHiddden);
            // The stored message is used as a resource-bundle key, and only when the job has an
            // error.
            job.put("ERROR_MESSAGE",this.hasError ?  rb.getString(this.getMessage()) : null);
            return job;
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(),e);

        }
        return job;
    }

    @Override
    public JSONObject getFailureDetails() {
        {
            JSONObject details = new JSONObject();
            try {
                details.put("DETAILS", this.getMessage());
                return details;
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage());
            }
            return details;
        }
    }

    public void downloadFile(HttpServletResponse response) throws IOException {
        File f = new File(filePath);
        if (f.exists() && f.canRead()) {
            // The export type is chosen from the file's extension and sets the response headers
            // before any body bytes are copied.
            ReportExporter.ExportConstants.ExportType.getExportTypeFromExtension(filePath).setResponseHeader(response, filePath);
            Files.copy(Paths.get(filePath), response.getOutputStream());
        }else {
            // The exception message is a resource key, not display text.
            throw new FileNotFoundException("o365.exception.file_not_found");
        }
    }

    public void setIsHiddden(boolean b) {
        this.isHiddden = b;
    }
    public Boolean getIsHidden() {
        return this.isHiddden;
    }

    public void setFileType(String extension) {
        // "csvde" in any letter case is stored as "csv"; other values are kept as given, and the
        // argument must be non-null.
        this.fileExt = extension.equalsIgnoreCase("csvde") ? "csv" : extension;
    }
}
