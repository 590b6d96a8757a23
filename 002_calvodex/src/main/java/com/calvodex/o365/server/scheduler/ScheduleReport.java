/*
 * Tracks the run state of one report for one account inside a schedule: its identity, the audit
 * record id, completion and error flags, the exported file path and a per-stage status log. Status
 * is kept as one JSON object per ScheduleStage in insertion order, so the latest stage added is
 * the current one. statusToArray flattens that log into a JSON array tagged with each stage.
 */
package com.calvodex.o365.server.scheduler;

import com.calvodex.o365.server.common.CommonConstants;

import java.util.LinkedHashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScheduleReport
{
    private Long id;
    private Long auditId;
    private Long accountId;
    protected String name;
    protected String displayName;
    protected String description;
    private boolean isCompleted;
    private boolean hasError;
    private String filePath;
    private boolean isEmptyFile;
    /**
     * Null until the first addStatus call; its order is the order in which stages were first
     * reached.
     */
    private LinkedHashMap<ScheduleConstants.ScheduleStage, JSONObject> status;
    
    ScheduleReport(final Long id, final Long accountId) {
        this.auditId = null;
        this.name = null;
        this.displayName = null;
        this.description = null;
        this.isCompleted = false;
        this.hasError = false;
        this.filePath = null;
        this.isEmptyFile = false;
        this.status = null;
        this.id = id;
        this.accountId = accountId;
    }
    
    public Long getId() {
        return this.id;
    }
    
    /**
     * The audit id can be set only once. A second call throws with a message key even if the value
     * is the same.
     */
    public void setAuditId(final Long auditId) throws Exception {
        if (this.auditId == null) {
            this.auditId = auditId;
        }
        else {
            throw new Exception("o365.admin.schedule_report.audit_id_already_exists");
        }
    }
    
    public Long getAuditId() {
        return this.auditId;
    }
    
    public Long getAccountId() {
        return this.accountId;
    }
    
    public String getDisplayName() {
        return this.displayName;
    }
    
    /**
     * Records completion and failure in one step, so isCompleted and hasError only mean something
     * together after this call.
     */
    public void markComplete(final boolean hasError) {
        this.isCompleted = true;
        this.hasError = hasError;
    }
    
    public boolean isCompleted() {
        return this.isCompleted;
    }
    
    public boolean hasError() {
        return this.hasError;
    }
    
    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }
    
    public String getFilePath() {
        return this.filePath;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setIsEmptyFile(final boolean isEmptyFile) {
        this.isEmptyFile = isEmptyFile;
    }
    
    public boolean isEmpty() {
        return this.isEmptyFile;
    }
    
    /**
     * Merges one key into the stage's JSON object, creating that object the first time the stage
     * is seen. A failed put is logged and the value dropped rather than thrown.
     */
    public void addStatus(final ScheduleConstants.ScheduleStage stage, final String key, final Object value) {
        if (this.status == null) {
            this.status = new LinkedHashMap<ScheduleConstants.ScheduleStage, JSONObject>();
        }
        try {
            if (this.status.containsKey(stage)) {
                this.status.get(stage).put(key, value);
            }
            else {
                final JSONObject obj = new JSONObject();
                obj.put(key, value);
                this.status.put(stage, obj);
            }
        }
        catch (final Exception e) {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * Replaces the stage's whole object; a stage already present keeps its original position in
     * the order.
     */
    public void addStatus(final ScheduleConstants.ScheduleStage stage, final JSONObject obj) {
        if (this.status == null) {
            this.status = new LinkedHashMap<ScheduleConstants.ScheduleStage, JSONObject>();
        }
        this.status.put(stage, obj);
    }
    
    public ScheduleConstants.ScheduleStage getCurrentStage() {
        if (this.status == null || this.status.size() == 0) {
            return null;
        }
        // LinkedHashMap keeps first-insertion order, and putting an existing key again does not
        // move it. After GENERATION then EXPORT, the result stays EXPORT even if GENERATION later
        // gets more keys.
        return (ScheduleConstants.ScheduleStage)this.status.keySet().toArray()[this.status.size() - 1];
    }
    
    public Object getStatusValue(final ScheduleConstants.ScheduleStage stage, final String key) {
        try {
            if (this.status != null && this.status.containsKey(stage) && this.status.get(stage).has(key)) {
                return this.status.get(stage).get(key);
            }
        }
        catch (final Exception e) {
            CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }
    
    public JSONArray statusToArray() throws JSONException {
        final JSONArray array = new JSONArray();
        for (final ScheduleConstants.ScheduleStage stage : this.status.keySet()) {
            final JSONObject obj = this.status.get(stage);
            // This writes SCHEDULE_STAGE into the stored objects themselves, so the tag remains in
            // the status map after the call.
            obj.put("SCHEDULE_STAGE", (Object)stage);
            array.put((Object)obj);
        }
        return array;
    }
}
