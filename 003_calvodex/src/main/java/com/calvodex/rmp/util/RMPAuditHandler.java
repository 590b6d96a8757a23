/*
 * Builds audit entries as JSON objects and stores or amends them in the audit tables through the
 * persistence layer. The builders fill MODULE_ID, CATEGORY_ID, ACTIVITY_TYPE_ID, ACTIVITY_OBJECT,
 * STATUS and AUDIT_PARAMS from the id constants below, and two of them pass the object to
 * fillAuditDetails, which adds caller details from the login credential and a timestamp and
 * inserts one row. When the product is integrated with ADMP, a handler method loaded by reflection
 * in the static block receives selected activities, and the local insert is skipped. The update
 * methods reload an activity row by UNIQUE_ID and rewrite STATUS or AUDIT_PARAMS after an
 * operation ends, while admin audits keep their parameters as separate rows written by
 * updateAuditParams and read back by getAdminAuditParams. Every method catches and prints its own
 * exceptions, so a failure shows up as a partial object, a -1 id or an unchanged row rather than a
 * thrown error.
 */
package com.calvodex.rmp.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.RoleIds;
import com.calvodex.rmp.dataobjects.OperationInfo;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RMPAuditHandler {
	
	/**
	 * Table names used by fillAuditDetails: TECHNICIAN_AUDIT for admin audits and
	 * TECHNICIAN_ACTIVITY for all other entries; the update methods name the activity table
	 * directly as RMPHDTActivityDetails.
	 */
	public static final String TECHNICIAN_AUDIT = "ADSHDDAuditDetails";
	public static final String TECHNICIAN_ACTIVITY = "RMPHDTActivityDetails";
	
	/**
	 * Each id group starts its own numbering, so one number means different things by group: 1 is
	 * RMP_TECHNICIAN, DOMAIN_VS_ROLES, TECHNICIAN_MODIFIED, ACTIVE_DIRECTORY and RMP_SETTINGS
	 * alike.
	 */
	public static final Long RMP_TECHNICIAN = 1L;
	public static final Long RMP_TECHNICIAN_GROUP = 2L;
	public static final Long DOMAIN_VS_ROLES = 1L;
	
	public static final Long TECHNICIAN_CREATED = 2L;
	public static final Long TECHNICIAN_MODIFIED = 1L;
	public static final Long TECHNICIAN_DELETED = 3L;
	public static final Long TECHNICIAN_ENABLED = 4L;
	public static final Long TECHNICIAN_DISABLED = 5L;
	
	/**
	 * Module ids, written to MODULE_ID; the settings audit always uses ADMIN.
	 */
	public static final Long ACTIVE_DIRECTORY = 1L;
	public static final Long OFFICE_365 = 2L;
	public static final Long ADMIN = 3L;

	/**
	 * Category ids, written to CATEGORY_ID; RMP_RECOVERY also enables the HIDDEN params in
	 * prepareAuditObject.
	 */
	public static final Long RMP_SETTINGS = 1L;
	
	public static final Long RMP_BACKUP = 2L;
	public static final Long RMP_RECOVERY = 3L;
	public static final Long RMP_LICENSE = 4L;

	/**
	 * Active Directory activity ids, written to ACTIVITY_TYPE_ID; 3, 4, 5, 6 and 9 are the ones
	 * forwarded to the external handler when integrated with ADMP.
	 */
	public static final Long RMP_AD_SETTINGS_DOMAIN_ADDED = 1L;
	public static final Long RMP_AD_SETTINGS_DOMAIN_EDITED = 2L;
	public static final Long RMP_AD_SETTINGS_DOMAIN_ENABLED = 3L;
	public static final Long RMP_AD_SETTINGS_DOMAIN_DISABLED = 4L;
	public static final Long RMP_AD_SETTINGS_BACKUP_MODIFIED = 5L;
	public static final Long RMP_AD_SETTING_RECOVERY_MODIFIED = 6L;
	
	public static final Long RMP_AD_BACKUP_FULLBACKUP = 7L;
	public static final Long RMP_AD_BACKUP_INCREMENTALBACKUP = 8L;
	
	public static final Long RMP_AD_RECOVERY_RESTORE = 9L;
	public static final Long RMP_AD_RECOVERY_REVERT = 10L;
	public static final Long RMP_AD_RECOVERY_ROLLBACK = 11L;
	public static final Long RMP_AD_RECOVERY_RECYCLE = 12L;
	
	/**
	 * These int activity ids continue at 13, after the Long Active Directory ids above end at 12.
	 */
	public static final int ADD_TENANT = 13;
	public static final int ADD_ORGANIZATION = 14;
	public static final int UPDATE_TENANT = 15;
	public static final int UPDATE_ORGANIZATION = 16;
	public static final int REFRESH_TENANT = 17;
	public static final int REFRESH_ORGANIZATION = 18;
	public static final int DELETE_TENANT = 19;
	public static final int DELETE_ORGANIZATION = 20;
	
	public static final int CREATE_BACKUP_JOB = 21;
	public static final int UPDATE_BACKUP_JOB = 22;
	public static final int DELETE_BACKUP_JOB = 23;
	public static final int ENABLE_BACKUP_JOB = 24;
	public static final int DISABLE_BACKUP_JOB = 25;
	public static final int TRIGGER_BACKUP = 26;
	
	public static final int CHANGE_REPOSITORY = 27;
	
	public static final int MANAGE_MBXS = 28;
	public static final int MANAGE_CSV_MBXS = 29;
	
	public static final int REVIEW_AND_RESTORE = 30;
	public static final int RESTORE = 31;
	public static final int REFRESH_MBXS = 32;

	public static final int ADMIN_SETTINGS_MAILSERVER = 33;
	public static final int ADMIN_SETTINGS_CONNECTION = 34;
	public static final int ADMIN_SETTINGS_PROXY = 35;
	public static final int ADMIN_SETTINGS_NOTIFICATION_CREATE_OR_EDIT = 36;
	public static final int ADMIN_SETTINGS_NOTIFICATION_DELETE = 37;
	public static final int ADMIN_SETTINGS_INSTALL_AS_SERVICE = 38;

	public static final int ES_NODE_ADD = 39;
	public static final int ES_NODE_VERIFY_CREDENTIALS = 40;
	public static final int ES_NODE_DELETE = 41;
	public static final int ES_NODE_EDIT = 42;
	public static final int ES_NODE_MOVE = 43;
	public static final int ES_NODE_START_SERVICE = 44;
	public static final int ES_NODE_STOP_SERVICE = 45;
	public static final int ES_NODE_RETRY_INSTALL = 46;
	public static final int ES_NODE_DEFAULT = 47;
	public static final int ADMIN_DB_BACKUP = 48;
	public static final int ADMIN_CHANGE_PASSWORD = 49;

	public static final int ADMIN_REPOSITORY_ADD = 50;
	public static final int ADMIN_REPOSITORY_EDIT = 51;
	public static final int ADMIN_REPOSITORY_ENABLE = 52;
	public static final int ADMIN_REPOSITORY_DISABLE = 53;
	public static final int ADMIN_REPOSITORY_DELETE = 54;
	/**
	 * This method is used to fill the audit object based on the operation and status 
	 * @param operationInfo - operation related info
	 * @param moduleId - module Id (Active Directory / O365)
	 * @param categoryId - Category Id(Backup/Recovery/License/Settings)
	 * @param activityId - Action Id(Backup Completed/Failed and etc.)
	 * @return the prepared audit object
	 */
	public static JSONObject prepareAuditObject(OperationInfo operationInfo, Long moduleId, Long categoryId, Long activityId ){
		JSONObject auditObject = new JSONObject();
		try {
			auditObject.put("TECHNICIAN_NAME", operationInfo.initiator);
			auditObject.put("MODULE_ID", moduleId);
			auditObject.put("CATEGORY_ID", categoryId);
			auditObject.put("ACTIVITY_TYPE_ID", activityId);
			// ACTIVITY_OBJECT is the name of the domain the operation ran on, looked up from
			// operationInfo.domainId; if that lookup throws, the catch leaves every later key out
			// of the returned object.
			auditObject.put("ACTIVITY_OBJECT", RMPDomainHandler.getDomainDetailsById(operationInfo.domainId).getProperty("DOMAIN_NAME"));
			auditObject.put("STATUS", operationInfo.status);
			auditObject.put("CLIENT_IP", operationInfo.clientIp);
			auditObject.put("DOMAIN_NAME", operationInfo.loggedInUserDomainName);
			
			JSONObject auditParamsObject = new JSONObject();
			JSONObject normalParamsObject = new JSONObject();
			normalParamsObject.put("Start Time", operationInfo.startTime);
			// timeTaken is in milliseconds and is stored as the text DateUtil formats from it, not
			// as a number.
			normalParamsObject.put("Time Taken", DateUtil.millisecondsToTime(operationInfo.timeTaken));
			normalParamsObject.put("Count",  operationInfo.count);
			
			// Adding the record id and type id to the param object for the recovery audits
			if(categoryId.compareTo(RMP_RECOVERY) == 0 && operationInfo.status != OperationStatus.Initiated && operationInfo.count > 0){
				JSONObject hiddenParams = new JSONObject();
				hiddenParams.put("id", operationInfo.operationId);
				hiddenParams.put("type", activityId);
				hiddenParams.put("domainId", operationInfo.domainId);
				auditParamsObject.put("HIDDEN", hiddenParams);
			}
			
			auditParamsObject.put("NORMAL", normalParamsObject);
			auditObject.put("AUDIT_PARAMS", auditParamsObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Nothing is stored here; the caller has to pass the object to fillAuditDetails to write
		// it.
		return auditObject;
	}
	public static void prepareSettingsAuditObject(String technicianName, int activityId, String objectName, String status, JSONObject normalParams) {
		try {
			JSONObject auditObject = new JSONObject();
			JSONObject auditParams = new JSONObject();

			auditObject.put("TECHNICIAN_NAME", technicianName);
			auditObject.put("MODULE_ID", ADMIN);
			auditObject.put("CATEGORY_ID", RMP_SETTINGS);
			auditObject.put("ACTIVITY_TYPE_ID", activityId);
			auditObject.put("ACTIVITY_OBJECT", objectName);
			auditObject.put("STATUS", status);
			if(normalParams!=null) {
				auditParams.put("NORMAL", normalParams);
			}
			// org.json removes a key when put is given null, so with no normalParams the entry has
			// no AUDIT_PARAMS key at all rather than an empty object.
			auditObject.put("AUDIT_PARAMS", (auditParams.length() == 0) ? null : auditParams);
			// false sends the entry to the activity table and lets the credential supply
			// DOMAIN_NAME.
			RMPAuditHandler.fillAuditDetails(auditObject, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * This method is used to update the audit entry for settings repository with the old and new repository names and the result. 
	 * @param repoObject
	 */
	public static void updateAuditEntryForRepository(JSONObject repoObject, boolean isChanged) {
		try {
			// AUDIT_ID here holds the UNIQUE_ID of an activity row, such as the id
			// fillAuditDetails returns for a non-admin entry.
			Long auditId = repoObject.getLong("AUDIT_ID");
			Criteria criteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "UNIQUE_ID"), auditId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPHDTActivityDetails", criteria);
			Row updateRow = dataObject.getFirstRow("RMPHDTActivityDetails");
			// The stored AUDIT_PARAMS must parse as a JSON object with a NORMAL object inside; an
			// entry written without normalParams has none, getJSONObject then throws, and the row
			// is left unchanged.
			JSONObject auditParams = new JSONObject(updateRow.get("AUDIT_PARAMS").toString());
			JSONObject normalParams = auditParams.getJSONObject("NORMAL");
				String updatedString="";
			// With OLD_REPO_NAME "Repo1" and NEW_REPO_NAME "Repo2", true gives "Repo1 to
			// Repo2[Success]" and false gives "Repo1 to Repo2[Failed]"; any earlier Repository
			// value is replaced.
			if(isChanged) {
				updatedString = repoObject.getString("OLD_REPO_NAME")+ " to " + repoObject.getString("NEW_REPO_NAME")+"[Success]";
			}else {
				updatedString = repoObject.getString("OLD_REPO_NAME")+ " to " + repoObject.getString("NEW_REPO_NAME")+"[Failed]";
			}
			
			normalParams.put("Repository", updatedString);
			auditParams.put("NORMAL", normalParams);
			// The changed row is registered on the DataObject, and the whole DataObject is then
			// written back in one persistence update.
			updateRow.set("AUDIT_PARAMS", auditParams);
			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * This method is used to write a failed Active Directory backup audit entry
	 * @param technicianName - technician name to record.
	 * @param activityId - activity type id of the entry.
	 * @param domainId - domain id of the corresponding backup point.
	 * @param normalParams - added as normal parameters in auditparams object.
	 */
	public static void fillADBackupAuditObject(String technicianName, Long activityId, Long domainId, JSONObject normalParams) {
		try {
			JSONObject auditObject = new JSONObject();
			JSONObject auditParams = new JSONObject();

			auditObject.put("TECHNICIAN_NAME", technicianName);
			auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
			auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_BACKUP);
			auditObject.put("ACTIVITY_TYPE_ID", activityId);
			auditObject.put("ACTIVITY_OBJECT", RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME"));
			// The status is fixed, so this path records failures only; the activity object is the
			// name of the backup point's domain.
			auditObject.put("STATUS", "Failed");
			if(normalParams!=null) {
				auditParams.put("NORMAL", normalParams);
			}
			auditObject.put("AUDIT_PARAMS", (auditParams.length() == 0) ? null : auditParams);
			RMPAuditHandler.fillAuditDetails(auditObject, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * This method is used to update the status and audit params after completion of operation
	 * @param primaryKey - primary key
	 * @param status - status (success/failed)
	 * @param parameters - audit params object
	 */
	public static void updateAuditDetails(long primaryKey, String status, JSONObject parameters){
		try{
			// Only the first matching row is changed; if no row has this UNIQUE_ID, the exception
			// is printed and nothing is written.
			Criteria criteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "UNIQUE_ID"), primaryKey, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPHDTActivityDetails", criteria);
			Row updateRow = dataObject.getFirstRow("RMPHDTActivityDetails");
			updateRow.set("STATUS", status);
			// A null parameters keeps the stored AUDIT_PARAMS and changes only STATUS.
			if(parameters != null){
				updateRow.set("AUDIT_PARAMS", parameters);
			}
			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Guards the insert and the follow-up parameter rows in fillAuditDetails, so concurrent audits
	 * cannot interleave between writing an entry and writing the parameter rows that carry its id.
	 */
	private static final Object HDT_AUDIT_LOCK = new Object();
	/**
	 * This method is used to store the audit details into the respective tables
	 * @param auditObject - Audit object
	 * @param isAdminAudit - whether the entry goes to the technician audit table
	 * @return the id of the stored audit entry, or -1
	 */
	public static Long fillAuditDetails(JSONObject auditObject, boolean isAdminAudit){
		Long auditId = -1L;
		try{
			Credential credential = AuthUtil.getUserCredential();
			// Activity entries take the caller's domain from the login credential unless the
			// object already names one; admin entries never get DOMAIN_NAME this way. A failure
			// here is only logged and the entry is still written.
			if(!isAdminAudit && !auditObject.has("DOMAIN_NAME") && credential != null){
				try{
					auditObject.put("DOMAIN_NAME", credential.getDomainName());
				}catch(Exception e){
					LogWriter.general.info("Exception in filling domain name from AuthUtil");
				}
			}
			// CLIENT_IP and TECHNICIAN_NAME come from the credential only when CLIENT_IP is
			// missing, so an object that already has a CLIENT_IP but no TECHNICIAN_NAME stays
			// without a name. With no credential both stay as the caller set them.
			if(credential != null && !auditObject.has("CLIENT_IP")){
				auditObject.put("CLIENT_IP", credential.getHostName());
				if(!auditObject.has("TECHNICIAN_NAME"))
					auditObject.put("TECHNICIAN_NAME", credential.getLoginName());
			}
			String tableName;
			String pkColumn;
			// The pk column chosen here is the key under which the new id is put back into
			// auditObject, which updateAuditParams reads to tag its rows.
			if(isAdminAudit){
				auditObject.put("AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
				tableName = RMPAuditHandler.TECHNICIAN_AUDIT;
				pkColumn = "AUDIT_ID";
			}else{
				tableName = RMPAuditHandler.TECHNICIAN_ACTIVITY;
				pkColumn = "UNIQUE_ID";
				auditObject.put("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));
				try {
	                // Only the activity ids in integratedActivityIds reach the external handler,
	                // and only when the static block found one; it is invoked with a null target,
	                // so it must be static, and its returned Long becomes the result. A failure is
	                // printed and auditId stays -1.
	                if(extHDTAuditHandlerMethod!=null &&  integratedActivityIds.contains(auditObject.getLong("ACTIVITY_TYPE_ID"))) {
	                	LogWriter.general.info("entered");
						auditId = (Long) extHDTAuditHandlerMethod.invoke(null, RMPAuditHandler.getAuditObjectForADMP(auditObject));
					}
                    
                }catch (Exception e) {
                	e.printStackTrace();
				}
			}
			// When integrated with ADMP nothing is inserted locally, so an activity outside
			// integratedActivityIds is not stored by this method and -1 is returned.
			synchronized(HDT_AUDIT_LOCK) { 
				if(!GeneralUtil.isRMPIntegratedToADMP()) {
					// The value addJSONToTable returns is parsed as the new entry's id and becomes
					// the result.
					auditId = Long.parseLong(CommonUtil.addJSONToTable(tableName, pkColumn, auditObject).toString());
					auditObject.put(pkColumn, auditId);
					// Parameter rows are written only for admin audits; activity entries carry
					// AUDIT_PARAMS in their own row.
					if(auditObject.has("AUDIT_PARAMS") && isAdminAudit){
						updateAuditParams(auditObject);
					}
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return auditId;
	}
	
	/**
	 * Set by the static block only when integrated with ADMP and HDT_AUDIT_HANDLER names a class;
	 * null turns forwarding off. These initializers sit above the static block, so they run first
	 * and do not reset its assignments to null.
	 */
	public static Method extHDTAuditHandlerMethod = null;
    /**
     * Activity type ids forwarded to the external handler, matched against ACTIVITY_TYPE_ID as
     * Long values.
     */
    public static ArrayList<Long> integratedActivityIds = null;
    
    static {
    	try {
    		LogWriter.general.info("static called //");
    		// Domain enabled and disabled, restore, and backup and recovery settings modified: ids
    		// 3, 4, 9, 5 and 6.
    		integratedActivityIds = new ArrayList<Long>(Arrays.asList(RMPAuditHandler.RMP_AD_SETTINGS_DOMAIN_ENABLED, RMPAuditHandler.RMP_AD_SETTINGS_DOMAIN_DISABLED, RMPAuditHandler.RMP_AD_RECOVERY_RESTORE, RMPAuditHandler.RMP_AD_SETTINGS_BACKUP_MODIFIED, RMPAuditHandler.RMP_AD_SETTING_RECOVERY_MODIFIED));
    		String extHDTAuditHandlerClassname = GeneralUtil.getIntegrationParam("HDT_AUDIT_HANDLER", null);
    		if(GeneralUtil.isRMPIntegratedToADMP() &&  StringUtils.isNotBlank(extHDTAuditHandlerClassname)) {
    			// The named class must be loadable and have a public updateHDDAudit(JSONObject);
    			// otherwise the exception is logged and forwarding stays off.
    			Class<?> extHDTAuditHandlerClass = Class.forName(extHDTAuditHandlerClassname);
    			Class<?>[] argTypes = new Class[] { JSONObject.class };
    			extHDTAuditHandlerMethod = extHDTAuditHandlerClass.getMethod("updateHDDAudit", argTypes);
    		}
		} catch (Exception e) {
			LogWriter.general.info(e.toString());
			e.printStackTrace();
		}
    }
    
	
	/**
	 * This method is used to update the audit params with the given auditObject
	 * @param auditObject
	 */
	public static void updateAuditParams(JSONObject auditObject){
		try{
			// Here AUDIT_PARAMS must be a JSON array of flat parameter objects, like the one
			// mapRolesWithDomains builds, not the NORMAL/HIDDEN object the activity builders use;
			// anything else throws and no parameter row is written.
			JSONArray auditParams = auditObject.getJSONArray("AUDIT_PARAMS");
			WritableDataObject writableDo = new WritableDataObject();
			String tableName = "ADSHDDAuditParameters";
			String primaryKey = "AUDIT_ID";
			for(int i=0; i<auditParams.length(); i++){
				JSONObject eachAuditObject = auditParams.getJSONObject(i);
				Row row = new Row(tableName);
				List<String> columns = row.getColumns();
				// Only keys that match a column of ADSHDDAuditParameters are copied, others are
				// ignored, and each value passes through its string form into that column's type.
				for(String col:columns){
					if(eachAuditObject.has(col)){
						Object value = MetaDataUtil.convert(String.valueOf(eachAuditObject.get(col)), row.getColumnType(col));
						row.set(col, value);
					}
				}
				// AUDIT_ID comes from the id fillAuditDetails put into auditObject and overrides
				// any AUDIT_ID in the element, tying every row to the new entry.
				row.set(primaryKey, auditObject.get(primaryKey));
				writableDo.addRow(row);
			}
			// All rows are written in one update; an empty array writes none.
			CommonUtil.getPersistence().update(writableDo);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * This method is used to process the audit object as a JSON which has to be sent to ADMP
	 * @param auditObject - Audit Object
	 */
	public static JSONObject getAuditObjectForADMP(JSONObject auditObject){
		JSONObject sendingObject = new JSONObject();
		try{
			// ACTIVITY_TYPE_ID, STATUS, ACTIVITY_OBJECT and CATEGORY_ID are required; a missing
			// one throws, and the returned object then holds only the keys put before it.
			sendingObject.put("ACTION_ID", auditObject.getLong("ACTIVITY_TYPE_ID"));
			if(auditObject.has("TECHNICIAN_NAME"))
				sendingObject.put("TECHNICIAN_NAME", auditObject.getString("TECHNICIAN_NAME"));
			if(auditObject.has("OBJECT_NAME"))
				sendingObject.put("OBJECT_NAME", auditObject.getString("OBJECT_NAME"));
			sendingObject.put("STATUS", auditObject.getString("STATUS"));
			sendingObject.put("ACTIVITY_OBJECT", auditObject.getString("ACTIVITY_OBJECT"));
			sendingObject.put("CATEGORY_ID", auditObject.getLong("CATEGORY_ID"));
			// AUDIT_PARAMS must contain a NORMAL object; HIDDEN values are never forwarded.
			if(auditObject.has("AUDIT_PARAMS")){
				JSONArray extendedProperties = new JSONArray();
				// Each NORMAL entry becomes a KEY/VALUE pair. Values that are not strings, such as
				// the Count number from prepareAuditObject, are sent as their text form.
				JSONObject normalParams = auditObject.getJSONObject("AUDIT_PARAMS").getJSONObject("NORMAL");
				Iterator<String> keys = normalParams.keys();
				for(;keys.hasNext();) {
					String key = keys.next();
					JSONObject eachProperty = new JSONObject();
					eachProperty.put("KEY", key);
					eachProperty.put("VALUE", String.valueOf(normalParams.get(key)));
					extendedProperties.put(eachProperty);
				}
				sendingObject.put("EXTENDED_PROPERTIES", extendedProperties);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return sendingObject;
	}
	
	/**
	 * This method is used to update the audit details with the given auditObj and auditId
	 * @param auditId - Audit Id
	 * @param auditObj - Audit Object holding the status and audit params
	 */
	public static void updateAuditDetails(Long auditId, JSONObject auditObj){
		// Unlike the long overload, both STATUS and AUDIT_PARAMS are required; a missing key
		// throws before the row is changed, and nothing is written.
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPHDTActivityDetails", "UNIQUE_ID"), auditId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPHDTActivityDetails", criteria);
			Row updateRow = dataObject.getFirstRow("RMPHDTActivityDetails");
			updateRow.set("STATUS", auditObj.getString("STATUS"));
			updateRow.set("AUDIT_PARAMS", auditObj.getString("AUDIT_PARAMS"));
			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads back the parameter rows of one admin audit and turns each into its sub-category
	 * display name, parameter name and role name.
	 */
	public static JSONArray getAdminAuditParams(Long auditId){
		JSONArray returnParams = new JSONArray();
		try{
			String tableName = "ADSHDDAuditParameters";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addJoin(new Join(tableName, "ADSHDDSubCategory", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, 1));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "SUB_CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "PARAMETER_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "PARAMETER_VALUE"));
			selectQuery.addSelectColumn(Column.getColumn("ADSHDDSubCategory", "DISPLAY_NAME"));
			// Rows come back ordered by PARAM_ID.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSHDDAuditParameters", "PARAM_ID"), true));
			selectQuery.setRange(new Range(1, -1));//Range is given minus one to fetch all records
			Criteria criteria = new Criteria(Column.getColumn(tableName, "AUDIT_ID"), auditId, 0);
			selectQuery.setCriteria(criteria);
			
			CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			for (int eachParamRow = 0; eachParamRow < rowcount; eachParamRow++) {
				// Model columns follow the select order: 0 SUB_CATEGORY_ID, 1 PARAMETER_NAME, 2
				// PARAMETER_VALUE, 3 DISPLAY_NAME, so column 0 is fetched but not read.
				String subCategoryName = model.getValueAt(eachParamRow, 3).toString();
				String parameterName = model.getValueAt(eachParamRow, 1).toString();
				// PARAMETER_VALUE must be a whole number within int range, as mapRolesWithDomains
				// writes it; a stored 5 comes back as RoleIds.getRoleName(5). A row that fails to
				// parse stops the loop, and only the rows before it are returned.
				int parameterValue = Integer.parseInt(model.getValueAt(eachParamRow, 2).toString());
				JSONObject eachParam = new JSONObject();
				eachParam.put("SUB_CATEGORY_NAME", subCategoryName);
				eachParam.put("PARAMETER_NAME", parameterName);
				eachParam.put("PARAMETER_VALUE", RoleIds.getRoleName(parameterValue));
				returnParams.put(eachParam);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return returnParams;
	}
	
	/**
	 * Builds the parameter array updateAuditParams stores: one entry per domain under sub-category
	 * DOMAIN_VS_ROLES, all with the same role. Role 5 with domains A and B gives two entries,
	 * PARAMETER_NAME A and B, each with PARAMETER_VALUE "5"; an empty list gives an empty array.
	 */
	public static JSONArray mapRolesWithDomains(Long roleId, ArrayList<Properties> domainDetails){
		JSONArray returnResult = new JSONArray();
		try{
			for(int eachDomain=0; eachDomain<domainDetails.size(); eachDomain++){
				JSONObject auditParam = new JSONObject();
				auditParam.put("SUB_CATEGORY_ID", DOMAIN_VS_ROLES);
				auditParam.put("PARAMETER_NAME", domainDetails.get(eachDomain).getProperty("DOMAIN_NAME"));
				// The role id is stored as text; a null roleId throws on unboxing, and the array
				// is returned with only the entries built before it.
				auditParam.put("PARAMETER_VALUE", Long.toString(roleId));
				returnResult.put(auditParam);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return returnResult;
	}
}
