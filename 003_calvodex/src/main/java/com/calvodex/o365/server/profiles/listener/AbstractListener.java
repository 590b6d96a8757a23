/*
 * Runs one audit-profile collection as its own thread: executeTask calls init and then start, and
 * run registers the generation with the shared DBQueue, launches a PowerShell command with this
 * object as the callback listener, then waits on the queue and finishes the audit. Each record
 * handed to updateData is first offered to the log-forward queue, then turned into one Row per
 * configured table, keyed by a derived unique id, and added to the queue under the generation id.
 * The first and latest event dates seen give the covered range, which completeAudit passes to the
 * alert queue and to ProfileHandler.updateNextStartDate. Two static per-account maps, guarded by
 * the class lock, record which profiles are queued and which are collecting, and completeAudit
 * removes this run's entries.
 */
package com.calvodex.o365.server.profiles.listener;

import com.adventnet.persistence.Row;
import com.google.common.base.Preconditions;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.logforward.LogForwardListener;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeListener;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.profiles.ProfilesTaskInterface;
import com.calvodex.o365.server.profiles.db.DBQueue;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.restapi.RestAPIDataListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class AbstractListener extends Thread implements NativeListener, ProfilesTaskInterface, RestAPIDataListener {

    /**
     * Static and shared by every listener; it is raised once per record in updateData and reset to
     * 0 after that record is queued.
     */
    public static int countIds = 0;
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("O365Logger");
    /**
     * Static maps keyed by account id hold profile ids, shared by every listener; they are plain
     * HashMaps guarded by the AbstractListener class lock within this class.
     */
    private static HashMap<Long, HashSet<Long>> profilesInQueue = new HashMap<>();
    private static HashMap<Long, HashSet<Long>> profilesCollectingData = new HashMap<>();
    private static LogForwardListener logForwardThread = null;
    /**
     * Holds the profile settings for this run (ids, command, table details, event date column),
     * and the run also writes results back into it.
     */
    public JSONObject auditProps = null;
    protected DBQueue queue = null;
    protected Long reportId = null;
    protected Long generationId = null;
    /**
     * Both maps are replaced for each record in updateData, so each queue.add call receives only
     * the rows of one record.
     */
    protected Hashtable tableRowMap = new Hashtable();
    protected Hashtable idMap = new Hashtable();
    protected ArrayList dataList = null;
    /**
     * When true, updateQueue blocks until the queue reports this generation as completed.
     */
    protected boolean updateDetails = true;
    private Long startDate = null;
    private Long lastEventDate = null;
    private O365SessionHandler.SessionType sessionType;

    public AbstractListener() {
        this.queue = DBQueue.getInstance();
        this.dataList = new ArrayList();
    }

    /**
     * Returns the live static map itself, not a copy, and the call is not synchronized, so callers
     * read it outside the class lock.
     */
    public static HashMap<Long, HashSet<Long>> getProfilesInQueue() {
        return profilesInQueue;
    }

    public static HashMap<Long, HashSet<Long>> getProfilesCollectingData() {
        return profilesCollectingData;
    }

    /**
     * Returns false, logging a warning, when the profile is already queued for that account, so a
     * caller can refuse a duplicate run.
     */
    public static synchronized boolean addAccountProfileQueue(Long accountId, Long profileId) {
        if (!profilesInQueue.containsKey(accountId)) {
            profilesInQueue.put(accountId, new HashSet<>());
        }
        if (profilesInQueue.get(accountId).add(profileId)) {
            return true;
        }
        logger.warning("Profile in queue already has:"+profileId);
        return false;
    }

    /**
     * True only while at least one profile for the account is recorded as collecting; an account
     * whose set was emptied counts as idle.
     */
    public static synchronized boolean isAuditDataCollectingForAccount(Long accountId) {
        return profilesCollectingData.containsKey(accountId) && !profilesCollectingData.get(accountId).isEmpty();
    }

    /**
     * If the account was never added, checkState throws IllegalStateException, which is only
     * logged, so a stray removal leaves the map unchanged.
     */
    public static synchronized void removeAccountProfileQueue(Long accountId, Long profileId) {
        try {
            Preconditions.checkState(profilesInQueue.containsKey(accountId));
            profilesInQueue.get(accountId).remove(profileId);
            logger.log(Level.INFO,"Profile Execution finished :: "+profileId);
        } catch (IllegalStateException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * addRunningAudit runs before the try blocks, so a duplicate running profile is only logged
     * and initialisation still goes on.
     */
    public void init(JSONObject auditProps) {
        this.auditProps = auditProps;
        addRunningAudit();
        try {
            this.sessionType = (O365SessionHandler.SessionType) auditProps.get("SESSION_TYPE");
            ProfileHandler.getColumnAttributeMap(this.auditProps.getLong("PROFILE_ID"), this.auditProps);
            // The static logForwardThread is replaced on each init while forwarding is enabled, so
            // every listener points at the same LogForwardListener instance.
            if (LogForwardHandler.isEnabled) {
                logForwardThread = LogForwardListener.getInstance();
                logForwardThread.startThread();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        // Kept in its own try block so table creation still runs when reading the session type or
        // column attributes fails.
        try {
            JSONObject tableDetails = auditProps.getJSONObject("TABLE_DETAILS");
            Iterator it = tableDetails.keys();
            while (it.hasNext()) {
                String tableName = (String) it.next();
                DBUtil.createTableIfMissing(tableName);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public Hashtable getQueueProps() {
        Hashtable tableProps = new Hashtable();
        try {
            // Sets the generationId field as a side effect; run calls this first, and
            // registerForUpdation, updateData, updateQueue and completeAudit all depend on it.
            generationId = auditProps.getLong("AUDIT_GENERATION_ID");
            tableProps.put("GENERATION_ID", generationId);
            tableProps.put("TABLE_DETAILS", auditProps.getJSONObject("TABLE_DETAILS"));
            tableProps.put("AUDIT_PROPS", auditProps);
            // Names the thread after the profile id and session so its log lines and thread dumps
            // can be traced to one run.
            this.setName("Profile:"+auditProps.optLong("PROFILE_ID")+",Sid:"+auditProps.get("SESSION_INFO"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return tableProps;
    }

    @Override
    public void executeTask(JSONObject auditProps) {
        try {
            this.init(auditProps);
            start();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public Thread.State getThreadState() {
        return this.getState();
    }

    @Override
    public void run() {
        // Created before the try so the same exception holder reaches completeAudit even when the
        // command fails or never starts.
        NativeException ne = new NativeException();
        try {
            Hashtable tableProps = getQueueProps();
            this.queue.registerForUpdation(generationId, tableProps);
            String command = (String) auditProps.get("COMMAND");
            String[] attribute = (String[]) auditProps.get("ATTRIBUTES");
            O365SessionHandler.SessionInfo sesionInfo = (O365SessionHandler.SessionInfo) auditProps.get("SESSION_INFO");
            PSNativeHandler.executeCommandAsync(command, attribute, sesionInfo, this.sessionType, ne, this);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            // In finally, so the wait for the queue and the cleanup in completeAudit happen even
            // after an exception.
            updateQueue();
            completeAudit(ne);
        }
    }

    /**
     * With several unique attributes, their string values are joined and hashed to a 64-character
     * SHA-256 hex string, for example values "x" and "7" give sha256Hex("x7"); one attribute gives
     * its raw value; none gives the value of the field named by COLUMN_DETAILS for KEY_COLUMN. On
     * any failure it returns null.
     */
    private Object getUniqueId(JSONObject dataObject, JSONObject tableColumns) {
        Object value = null;
        try {
            ArrayList<String> uniqueAttribs = (ArrayList<String>) tableColumns.get("UNIQUE_ATTRIBUTES");
            if (uniqueAttribs.size() > 1) {
                StringBuilder id = new StringBuilder();
                for (String attrib : uniqueAttribs) {
                    id.append(dataObject.get(attrib).toString());
                }
                value = DigestUtils.sha256Hex(id.toString());
            } else if (uniqueAttribs.size() > 0) {
                value = dataObject.get(uniqueAttribs.get(0));
            } else {
                value = dataObject.get(tableColumns.getJSONObject("COLUMN_DETAILS").getString(tableColumns.getString("KEY_COLUMN")));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return value;
    }

    protected void updateQueue() {
        if (updateDetails) {
            // Polls every 100 ms with no timeout, so the thread stays here until the queue marks
            // this generation completed.
            while (!queue.isCompleted(generationId)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Builds its own JSONObject from the Hashtable, separate from the one updateData(Object)
     * builds for storage.
     */
    public void checkAndForwardLogs(Object data) {
        if (LogForwardHandler.isEnabled) {
            JSONObject logForwardParam = new JSONObject((Hashtable) data);
            forwardLogs(logForwardParam);
        }
    }

    public void checkAndForwardLogs(JSONObject logForwardParam) {
        if (LogForwardHandler.isEnabled) {
            forwardLogs(logForwardParam);
        }
    }

    /**
     * Adds the tenant name, and the event date column name when configured, to the passed object
     * itself before queueing it for forwarding.
     */
    public void forwardLogs(JSONObject logForwardParam) {
        try {
            logForwardParam.put("TenantName", auditProps.getString("O365_TENANT_NAME"));
            if(auditProps.has("EVENT_DATE_COLUMN")) {
                logForwardParam.put("O365_EVENT_DATE_COLUMN", auditProps.getString("EVENT_DATE_COLUMN"));
            }
            LogForwardListener.addToQueue(logForwardParam);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public void updateData(JSONObject data) {
        try {
            countIds++;
            tableRowMap = new Hashtable();
            idMap = new Hashtable();
            JSONObject tableDetails = auditProps.getJSONObject("TABLE_DETAILS");
            data.put("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
            // Set only for the first record; optLong yields 0 when that record lacks the column,
            // and the same value is also saved as LATEST_START_TIME.
            if(startDate == null && auditProps.has("EVENT_DATE_COLUMN")) {
                startDate = data.optLong(auditProps.getString("EVENT_DATE_COLUMN"));
                auditProps.put("LATEST_START_TIME", data.optLong(auditProps.getString("EVENT_DATE_COLUMN")));
            }
            if(auditProps.has("EVENT_DATE_COLUMN")) {
                // Overwritten by every record, so after the run it holds the event date of the
                // last record received.
                lastEventDate = data.optLong(auditProps.getString("EVENT_DATE_COLUMN"));
            }
            Iterator it = tableDetails.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                Row r = new Row(key);
                JSONObject table = tableDetails.getJSONObject(key);
                JSONObject tableColumnDetails = table.getJSONObject("COLUMN_DETAILS");
                JSONObject columnTypeDetails = table.getJSONObject("COLUMN_TYPE_DETAILS");
                // If getUniqueId returns null, toString throws here and the outer catch logs it,
                // so the whole record is dropped for every table.
                String id = getUniqueId(data, table).toString();
                Iterator<String> columnDetails = tableColumnDetails.keys();
                while (columnDetails.hasNext()) {
                    String column = columnDetails.next();
                    // The current column's type code is written into the record itself under
                    // DATA_TYPE before each lookup, so data carries it into getDBCustomizedValues.
                    data.put("DATA_TYPE", columnTypeDetails.getLong(column));
                    if (data.has(tableColumnDetails.getString(column))) {
                        Long columnType = columnTypeDetails.getLong(column);
                        // type 2402 takes the account id; 2406/2407 map a user's mail domain to its domain id
                        Object dataValue = columnType.longValue() != 2402L ? data.get(tableColumnDetails.getString(column)) : Long.valueOf(data.getLong("O365_ACCOUNT_ID"));
                        if(columnType.longValue() == 2406L || columnType.longValue() == 2407L){
                            String domain = ((String) dataValue).substring(((String) dataValue).indexOf("@")+1);
                            domain = domain.toLowerCase();
                            dataValue = data.getJSONObject("O365_DOMAINS").has(domain) ? Long.valueOf(data.getJSONObject("O365_DOMAINS").getLong(domain)) : null;
                        }
                        Object dbValue = new DataHandler().getDBCustomizedValues(tableColumnDetails.getString(column), ColumnDataType.getColumnDataType(columnType.intValue()), data);
                        DBUtil.updateNewRowBlindly(r, column, dbValue);
                    }
                }
                // Set after all columns, so the derived id replaces any value a mapped column
                // wrote into the key column.
                r.set(table.getString("KEY_COLUMN"), id);
                if (tableRowMap.containsKey(key)) {
                    ArrayList rows = (ArrayList) tableRowMap.get(key);
                    rows.add(r);
                } else {
                    ArrayList rows = new ArrayList();
                    rows.add(r);
                    tableRowMap.put(key, rows);
                }

                if (idMap.containsKey(key)) {
                    ArrayList ids = (ArrayList) tableRowMap.get(key);
                    ids.add(r);
                } else {
                    ArrayList ids = new ArrayList();
                    ids.add(id);
                    idMap.put(key, ids);
                }
            }
            // Hands this record's rows to the queue under the generation id, then lets the queue
            // decide whether to flush.
            queue.add(generationId, idMap, tableRowMap);
            queue.checkForNextUpdate(generationId);
            countIds = 0;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public boolean isStopped() {
        // Always false, so this listener never asks the command to stop early.
        return false;
    }

    @Override
    public void updateData(Object data) {
        try {
            // Forwarding happens before the cast and storage, so a record is forwarded even when
            // storing it fails.
            checkAndForwardLogs(data);
            JSONObject dataObject = new JSONObject((Hashtable) data);
            updateData(dataObject);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    public void completeAudit(NativeException ne) {
        try {
            // startDate holds the date of the first record and lastEventDate that of the last,
            // stored as max and min; both are null when no record arrived or no event date column
            // is set.
            auditProps.put("MIN_EVENT_DATE", lastEventDate);
            auditProps.put("MAX_EVENT_DATE", startDate);
            AlertListener.getInstance().addToQueue(auditProps);
            ProfileHandler.updateNextStartDate(generationId, startDate, lastEventDate, auditProps, ne);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        // A separate try block, so the queue is stopped and both account maps are cleared even if
        // alerting or the start-date update fails.
        try {
            queue.stopProfileQueue(generationId);
            removeRunningAudit();
            removeAccountProfileQueue(auditProps.getLong("O365_ACCOUNT_ID"), auditProps.getLong("PROFILE_ID"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    private void addRunningAudit() {
        synchronized (AbstractListener.class) {
        try {
            Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
            if (!profilesCollectingData.containsKey(accountId)) {
                profilesCollectingData.put(accountId, new HashSet<>());
            }
            // A second run of the same profile for one account throws here; the catch only logs
            // it, so the duplicate still proceeds.
            if (!profilesCollectingData.get(accountId).add(auditProps.getLong("PROFILE_ID"))) {
                throw new IllegalStateException("Already Audit Id exists for account:" + auditProps.get("O365_ACCOUNT_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        }
    }

    private void removeRunningAudit() {
        synchronized (AbstractListener.class) {
        try {
            Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
            // If the account has no entry, checkState throws and the catch logs it, leaving the
            // map unchanged.
            Preconditions.checkState(profilesCollectingData.containsKey(accountId));
            profilesCollectingData.get(accountId).remove(auditProps.getLong("PROFILE_ID"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        }
    }
}
