/*
 * Tracks one export run as a job: its display name, owning user and account, module, output file,
 * and the number of rows exported against the expected total. Progress is derived from those two
 * counts. toJson turns the job and the state inherited from Job into the localized record used to
 * list it. After completion, downloadFile streams the written file back over HTTP with headers
 * chosen from its extension.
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

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportJob extends Job implements JobInterface {

    private int exportedRows = 0;
    private Long totalRows = 0L;
    private String fileName = null;
    private String fileExt = null;
    private String filePath = null;
    private boolean isPasswordProtected = false;

    private String module = null;

    private boolean isSchedule = false;
    public ExportJob(String name, Long userId, Long accountId) {
        super(userId, accountId);
        this.name = name;
        // Every job starts in the Export module, and setModule can change this later.
        this.module = "Export";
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

    @Override
    public float getProgressPercent() {
        // A missing or zero total gives 0 rather than dividing by zero. For example, 50 exported
        // rows out of 200 gives 25.0.
        return totalRows == null || totalRows == 0 ? 0f : exportedRows * 100f / totalRows;
    }

    @Override
    public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
        JSONObject job = new JSONObject();
        try {
            job.put("USER_ID", userId);
            job.put("JOB_ID", getJobId());
            job.put("COUNT", exportedRows);
            job.put("FILE_NAME", fileName);
            job.put("FILE_PATH", filePath);
            job.put("MODULE", module);
            job.put("O365_ACCOUNT_ID", accountId);
            // The account name is looked up in the accounts cache and lowercased, and it is an
            // empty string when the job has no account.
            job.put("ACCOUNT_NAME", accountId != null ? Office365Handler.getAccountsCache(accountId).getString("O365_ACCOUNT").toLowerCase() : "");
            job.put("IS_RUNNING", !isCompleted);
            job.put("EXPORT", true);
            job.put("IS_WAITING", isWaiting);
            job.put("HAS_ERROR", hasError);
            // -1 failed, 1 completed, 0 in progress
            job.put("STATUS", hasError ? -1 : isCompleted ? 1 : 0);
            job.put("MODULE", module);
            // The extension comes from fileExt when it is set, otherwise from the text after the
            // last dot in filePath. For example, /x/report.csv gives csv. With neither set, the
            // name ends in a bare dot.
            job.put("NAME", rb.getString(name)+(fileExt != null ? "."+fileExt: "." + (filePath != null ? filePath.substring(filePath.lastIndexOf(".") + 1): "")));
            job.put("FILE_FORMAT", fileExt != null ? fileExt : filePath != null ? filePath.substring(filePath.lastIndexOf(".") + 1) : "");
            job.put("SEEN", seenBy == SEEN_BY.USER || seenBy == SEEN_BY.ALL);
            job.put("START_TIME", sdf.format(new Date(startTime)));
            job.put("END_TIME", endTime != null ? sdf.format(new Date(endTime)) : "-");
            job.put("TITLE", rb.handleGetObject(hasError ? "o365.jobs.btm_export_fail" : "o365.jobs.btm_export_success", new String[]{rb.getString(name)}));
            // A job that finished without error shows its end time, or "-" if there is none. A
            // running or failed job shows its start time instead.
            job.put("MESSAGE", isCompleted && !hasError ? endTime != null ? sdf.format(new Date(endTime)) : "-" : sdf.format(new Date((startTime))));
            // This follows the same branches as MESSAGE but uses localized text, and it is an
            // empty string when the job has completed without an end time.
            job.put("BTM_MESSAGE", isCompleted && !hasError ?
                    endTime !=null ? rb.handleGetObject("o365.jobs.btm_end_msg", new String[]{sdf.format(new Date(endTime))}) : "" :
                    rb.handleGetObject("o365.jobs.btm_start_msg", new String[]{sdf.format(new Date(startTime))}));
        }catch (JSONException e) {
            // A JSON error is only printed, so the caller may receive a partly filled object.
            e.printStackTrace();
        }
        return job;
    }

    @Override
    public JSONObject getFailureDetails() {
        return new JSONObject();
    }

    public void downloadFile(HttpServletResponse response) throws IOException {
        File f = new File(filePath);
        // The response headers are set from the export type matching the file's extension before
        // any bytes are copied, so they are in place before the body is written.
        if(f.exists() && f.canRead()) {
            ReportExporter.ExportConstants.ExportType.getExportTypeFromExtension(filePath).setResponseHeader(response, filePath);
            Files.copy(Paths.get(filePath), response.getOutputStream());
        }else {
            // The message is a resource key rather than readable text.
            throw new FileNotFoundException("o365.exception.file_not_found");
        }
    }

    public void setSchedule(boolean b) {
        this.isSchedule = b;
    }

    public void setFileType(String extension) {
        // csvde in any letter case is stored as csv, and any other extension is kept unchanged.
        this.fileExt = extension.equalsIgnoreCase("csvde") ? "csv" : extension;
    }
}
