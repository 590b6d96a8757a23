/*
 * Runs one audit profile's command on its own thread and turns each returned record into database
 * rows, which it queues under the audit's generation ID. executeTask calls init on the caller's
 * thread and then starts run. init marks the profile as collecting data for its account, starts
 * log forwarding when enabled and creates the target tables. run registers the generation with the
 * shared DBQueue and hands the command to PSNativeHandler; in its finally block it waits for the
 * queue to drain and then completes the audit. updateData, the NativeListener callback, receives
 * records as Hashtables. Two static maps track, per account, the profiles queued and the profiles
 * collecting data.
 */
package com.calvodex.o365.server.profiles.listener;

import com.adventnet.persistence.Row;
import com.google.common.base.Preconditions;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.logforward.LogForwardHandler;
import com.calvodex.o365.server.logforward.LogForwardListener;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeListener;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.profiles.ProfilesTaskInterface;
import com.calvodex.o365.server.profiles.db.DBQueue;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.db.DataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class AbstractListener extends Thread implements  NativeListener,ProfilesTaskInterface {

	/**
	 * Static and shared by every listener. It goes up by one per record and is reset to zero after
	 * that record is queued.
	 */
	public static int countIds=0;
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Static maps from account ID to profile IDs, shared by all listeners. They are plain HashMaps
	 * guarded by the AbstractListener class lock within this class; callers of the getters must
	 * coordinate themselves.
	 */
	private static HashMap<Long,HashSet<Long>> profilesInQueue  = new HashMap<Long,HashSet<Long>>();
	/**
	 * Filled by addRunningAudit in init and emptied by removeRunningAudit in completeAudit.
	 */
	private static HashMap<Long,HashSet<Long>> profilesCollectingData  = new HashMap<Long,HashSet<Long>>();
	/**
	 * Static, so each init that runs while log forwarding is enabled replaces it with the current
	 * singleton.
	 */
	private static LogForwardListener logForwardThread = null;
	public JSONObject auditProps = null;
	protected DBQueue queue = null;
	protected Long reportId = null;
	/**
	 * Set from AUDIT_GENERATION_ID in getQueueProps and used as the key for every DBQueue call. It
	 * stays null until run starts.
	 */
	protected Long generationId = null;
	/**
	 * Both maps are replaced for each record and are keyed by table name.
	 */
	protected Hashtable tableRowMap = new Hashtable();
	protected Hashtable idMap = new Hashtable();
	protected ArrayList dataList = null;
	/**
	 * When false, updateQueue returns without waiting for the queue.
	 */
	protected boolean updateDetails = true;
	/**
	 * Event date of the first record received; completeAudit reports it as MAX_EVENT_DATE.
	 */
	private Long startDate = null;
	/**
	 * Event date of the most recent record; completeAudit reports it as MIN_EVENT_DATE.
	 */
	private Long lastEventDate = null;
	private O365SessionHandler.SessionType sessionType;

	public static HashMap<Long, HashSet<Long>> getProfilesInQueue() {
		return profilesInQueue;
	}

	public static HashMap<Long, HashSet<Long>> getProfilesCollectingData() {
		return profilesCollectingData;
	}

	/**
	 * Returns false and logs a warning when the profile is already queued for the account, so a
	 * duplicate can be detected.
	 */
	public static synchronized boolean addAccountProfileQueue(Long accountId,Long profileId) {
		if(!profilesInQueue.containsKey(accountId)) {
			profilesInQueue.put(accountId, new HashSet<Long>());
		}
		if(profilesInQueue.get(accountId).add(profileId)) {
			return true;
		}
		logger.warning("Profile in queue already has:"+profileId);
		return false;
	}

	/**
	 * An account whose set exists but is empty counts as not collecting.
	 */
	public static synchronized boolean isAuditDataCollectingForAccount(Long accountId){
		return profilesCollectingData.containsKey(accountId) && !profilesCollectingData.get(accountId).isEmpty();
	}

	/**
	 * checkState throws IllegalStateException for an account that was never queued; this is caught
	 * and printed. Removing a profile that is not in the set does nothing.
	 */
	public static synchronized void removeAccountProfileQueue(Long accountId,Long profileId) {
		try {
			Preconditions.checkState( profilesInQueue.containsKey(accountId));
			profilesInQueue.get(accountId).remove(profileId);
			logger.log(Level.INFO, "Profile Execution finished :: "+profileId);
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	public AbstractListener() {
		queue = DBQueue.getInstance();
		dataList = new ArrayList();
	}

	/**
	 * addRunningAudit runs first, so the profile is marked even if a later step fails. The two try
	 * blocks are separate, so table creation still runs after a failure in the session or
	 * log-forwarding setup. SESSION_TYPE must hold a SessionType object, because it is cast
	 * directly.
	 */
	public void init(JSONObject auditProps)
	{
		this.auditProps = auditProps;
		addRunningAudit();
		try {
			sessionType = (O365SessionHandler.SessionType) auditProps.get("SESSION_TYPE");
			ProfileHandler.getColumnAttributeMap(this.auditProps);
			if(LogForwardHandler.isEnabled){
				logForwardThread = LogForwardListener.getInstance();
				logForwardThread.startThread();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		try
        {
            JSONObject tableDetails = auditProps.getJSONObject("TABLE_DETAILS");
			Iterator<String> it = tableDetails.keys();
			while (it.hasNext()) {
				String tableName = it.next();
				DBUtil.createTableIfMissing(tableName);
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Besides building the properties, this sets generationId and the thread name, for example
	 * "Profile:12,Sid:…". For that reason run calls it before registerForUpdation. On failure it
	 * returns whatever properties were added.
	 */
	public Hashtable getQueueProps() {
    	Hashtable tableProps = new Hashtable();
    	try{
		generationId = auditProps.getLong("AUDIT_GENERATION_ID");
	   	tableProps.put("GENERATION_ID", generationId);
	   	tableProps.put("TABLE_DETAILS", auditProps.getJSONObject("TABLE_DETAILS"));
	   	tableProps.put("AUDIT_PROPS", auditProps);
	   	setName("Profile:"+auditProps.optLong("PROFILE_ID")+
				",Sid:"+auditProps.get("SESSION_INFO"));
		}catch(Exception e){
    		e.printStackTrace();
		}
    	return tableProps;
	}
	
	/**
	 * init runs on the calling thread; start then runs run on the new thread.
	 */
	@Override
	public void executeTask(JSONObject auditProps) {
		try {
			init(auditProps);
			this.start();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public State getThreadState() {
		return this.getState();
	}

	@Override
	public void run()
    {
		// Passed to the command executor and then to completeAudit, which forwards it to
		// ProfileHandler.updateNextStartDate.
		NativeException ne = new NativeException();
		try
        {

            Hashtable tableProps = getQueueProps();

        	queue.registerForUpdation(generationId, tableProps);

        	String command = (String)auditProps.get("COMMAND");
        	String [] attribute = (String [])auditProps.get("ATTRIBUTES");
			O365SessionHandler.SessionInfo sesionInfo = (O365SessionHandler.SessionInfo) auditProps.get("SESSION_INFO");
            PSNativeHandler.executeCommandAsync(command,attribute,sesionInfo,sessionType,ne,this);
        }catch (Exception e)
		{
			e.printStackTrace();
		}finally
        {
			// In finally, so the queue wait and completion run even when registration or the
			// command call throws.
			updateQueue();
			completeAudit(ne);
		}
	}
    /**
     * Builds the key value for a row. Two or more unique attributes are concatenated and hashed;
     * for example, Id "a" and Time "b" give sha256Hex("ab"), a 64-character hex string. One
     * attribute gives its raw value. None falls back to the record's value for the attribute
     * mapped to KEY_COLUMN. It returns null on failure, and updateData's toString then throws,
     * which drops the whole record.
     */
    private Object getUniqueId(JSONObject dataObject,JSONObject tableColumns)
	{
		Object value = null;
		try
		{
			ArrayList<String> uniqueAttribs = (ArrayList<String>)tableColumns.get("UNIQUE_ATTRIBUTES");
			if(uniqueAttribs.size() > 1)
            {
				// several unique attributes are combined into one SHA-256 hash
				StringBuilder id = new StringBuilder();
				for (String attrib : uniqueAttribs)
                {
					id.append(dataObject.get(attrib).toString());
				}
				value = DigestUtils.sha256Hex(id.toString());
			}
            else if(uniqueAttribs.size() > 0)
            {
				value = dataObject.get(uniqueAttribs.get(0));
			}else
            {
				value = dataObject.get(tableColumns.getJSONObject("COLUMN_DETAILS").
						        getString(tableColumns.getString("KEY_COLUMN")));
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Polls every 100 ms with no timeout until DBQueue reports that the generation is complete.
	 */
	protected  void  updateQueue()
	{
		if(updateDetails)
        {
			while (!queue.isCompleted(generationId))
            {
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void updateData(Object data)
	{
		try
		{
			JSONObject dataObject = new JSONObject((Hashtable)data);
			countIds++;
            // Fresh maps, so each queue.add carries only this record's rows.
            tableRowMap = new Hashtable();
            idMap = new Hashtable();
			JSONObject tableDetails = auditProps.getJSONObject("TABLE_DETAILS");
			try{
				if(LogForwardHandler.isEnabled) {
					// A separate copy, so TenantName and the event-date column name do not enter
					// the rows written to the database.
					JSONObject logForwardParam = new JSONObject((Hashtable) data);
					logForwardParam.put("TenantName", auditProps.getString("O365_TENANT_NAME"));
					if(auditProps.has("EVENT_DATE_COLUMN")) {
						logForwardParam.put("O365_EVENT_DATE_COLUMN",auditProps.getString("EVENT_DATE_COLUMN"));
					}
					LogForwardListener.addToQueue(logForwardParam);
				}
			   }catch (Exception e){
				   e.printStackTrace();
			   }
            dataObject.put("O365_ACCOUNT_ID",auditProps.getLong("O365_ACCOUNT_ID"));
            // Only the first record sets startDate and LATEST_START_TIME. optLong gives 0 when the
            // record lacks the event-date column.
            if(startDate == null && auditProps.has("EVENT_DATE_COLUMN")){
				startDate =dataObject.optLong(auditProps.getString("EVENT_DATE_COLUMN"));
				auditProps.put("LATEST_START_TIME", dataObject.optLong(auditProps.getString("EVENT_DATE_COLUMN")));
			}
			if(auditProps.has("EVENT_DATE_COLUMN")) {
				lastEventDate =dataObject.optLong(auditProps.getString("EVENT_DATE_COLUMN"));
			}
			Iterator<String> it = tableDetails.keys();
			while(it.hasNext())
            {
				String key = it.next();
				Row r = new Row(key);
				JSONObject table = tableDetails.getJSONObject(key);
				JSONObject tableColumnDetails = table.getJSONObject("COLUMN_DETAILS");
                String id = getUniqueId(dataObject,table).toString();
				Iterator<String> columnDetails = tableColumnDetails.keys();

				while(columnDetails.hasNext())
                {
				    String column = columnDetails.next();
                    // DATA_TYPE is overwritten for each column so that getDBCustomizedValues can
                    // see the current column's type.
                    dataObject.put("DATA_TYPE",r.getColumnType(column));
                    // Columns whose mapped source attribute is missing from the record are left
                    // unset.
                    if(dataObject.has(tableColumnDetails.getString(column)))
                    {
                        Object dbValue = DataHandler.getDBCustomizedValues(column,
                                tableColumnDetails.getString(column),dataObject
                                ,auditProps);
                        DBUtil.updateNewRowBlindly(r,column, dbValue);
                    }
				}
                // Set after the mapped columns, so the computed ID overrides any mapped value for
                // the key column.
                r.set(table.getString("KEY_COLUMN"),id);
				if(tableRowMap.containsKey(key))
                {
				    ArrayList rows = (ArrayList)tableRowMap.get(key);
				    rows.add(r);
                }else
                {
				    ArrayList rows = new ArrayList();
				    rows.add(r);
				    tableRowMap.put(key,rows);
				}
				if(idMap.containsKey(key))
                {
				    ArrayList ids = (ArrayList)tableRowMap.get(key);
				    ids.add(r);
				} else
                {
					ArrayList ids = new ArrayList();
					ids.add(id);
					idMap.put(key,ids);
				}
			}
			// Queues this record's rows, then asks DBQueue whether an update should be triggered.
			queue.add(generationId,idMap,tableRowMap);
            queue.checkForNextUpdate(generationId);
            countIds=0;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The two try blocks are separate, so stopping the queue and removing the account bookkeeping
	 * still run when the alert or next-start update fails.
	 */
	public void completeAudit(NativeException ne){
		try{
			auditProps.put("MIN_EVENT_DATE", lastEventDate);
			auditProps.put("MAX_EVENT_DATE", startDate);
			AlertListener.getInstance().addToQueue(auditProps);
			ProfileHandler.updateNextStartDate(generationId,startDate,lastEventDate,auditProps,ne);
		}catch (Exception e){
			e.printStackTrace();
		}
		try{
			queue.stopProfileQueue(generationId);
			removeRunningAudit();
			removeAccountProfileQueue(auditProps.getLong("O365_ACCOUNT_ID"),auditProps.getLong("PROFILE_ID"));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A duplicate profile for the account throws and is caught here, so init carries on
	 * regardless.
	 */
	private void addRunningAudit(){
		synchronized (AbstractListener.class) {
		try{
			Long accountId=auditProps.getLong("O365_ACCOUNT_ID");
			if(!profilesCollectingData.containsKey(accountId)){
				profilesCollectingData.put(accountId, new HashSet<Long>());
			}
			if(!profilesCollectingData.get(accountId).add(auditProps.getLong("PROFILE_ID"))){
				throw new IllegalStateException("Already Audit Id exists for account:"+auditProps.get("O365_ACCOUNT_ID"));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		}
	}

	/**
	 * checkState fails when the account has no entry. The IllegalStateException is caught and
	 * printed, leaving the maps unchanged.
	 */
	private void removeRunningAudit(){
		synchronized (AbstractListener.class) {
		try{
			Long accountId=auditProps.getLong("O365_ACCOUNT_ID");
			Preconditions.checkState(profilesCollectingData.containsKey(accountId));
			profilesCollectingData.get(accountId).remove(auditProps.getLong("PROFILE_ID"));
		}catch (Exception e){
			e.printStackTrace();
		}
		}
	}
}
