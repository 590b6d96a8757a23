/*
 * Rebuilds Active Directory backup history so that each OU gpLink value becomes one row per linked
 * GPO, and each GPO gains gpBackLinks count metadata. It then registers the GPO and GP-link sync
 * objects and attributes for backup. updateGPLinks works one domain at a time. It replays every
 * backup version of the domain's OUs from oldest to newest, diffs each parsed gpLink against the
 * running per-OU link map, and writes link rows plus [total, added, removed, modified, backupId]
 * metadata. Per-GPO counts are then folded in, and afterwards the final link state and
 * current-info rows are written. All working state sits in static fields that
 * intializeStaticVariables resets per domain, so the private helpers only work inside that run.
 */
package com.calvodex.rmp.patch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.adsync.ADSyncConfigForBackup;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoLinksUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.BackwardLink;
import com.calvodex.rmp.ad.rangedattributes.LinkType;
import com.calvodex.rmp.ad.rangedattributes.LinkedAttributesUtil;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class GpoLinkChanges {
	/**
	 * Running link state keyed by lowercased OU guid, then by lowercased GPO guid, each value
	 * holding that link's status and priority as of the latest replayed backup. getOldLinks reads
	 * it as the previous state, and the final loop in updateGPLinks writes it out as backup 0.
	 */
	private static HashMap<String, HashMap<String, JSONObject>> currentData;
    /**
     * Link metadata keyed by lowercased object guid: OUs use the gpLink keys and GPOs the
     * gpBackLinks keys. Each value is a list [total, added, removed, modified, backupId]; the "b"
     * key holds the latest replayed backup and the "o" key the one before it.
     */
    private static HashMap<String, JSONObject> backupValue;
    /**
     * GPO guids seen as link targets that still need gpBackLinks data in version or current rows.
     * Each later step removes the guids it handles, and updateBackLinksFinal turns whatever is
     * left into new current-info rows.
     */
    private static ArrayList<String> backLinkGuids;
    /**
     * OU guids whose version row got link metadata in the backup being replayed.
     * updateVerChangeData strips their gpLink change keys and then empties the list.
     */
    private static ArrayList<String> inBackupBackLinks;
    /**
     * Per-GPO counts of added, removed and modified links within one backup, keyed by the link
     * range type name. updateGPOBackLinksCount folds them into backupValue and clears this map.
     */
    private static HashMap<String, JSONObject> gpoBackLinsCount;
    /**
     * OU guids whose gpLink turned empty while no links were recorded for them. A later non-empty
     * value for the same OU removes the guid again, and updateNotSetForGPLinkEmpty applies what
     * remains to current info.
     */
    private static ArrayList<String> ousToUpdate;
    /**
     * JSON keys built from the attribute id: the "o" prefix marks the previous value and the "b"
     * prefix the value in the backup being processed. The same scheme applies to the gpBackLinks
     * keys below.
     */
    private static final String oldGPLink = "o" + LdapAttribute.gpLink.ldapAttributeId;
    private static final String backupGPLink = "b" + LdapAttribute.gpLink.ldapAttributeId;
    private static final String oldGPBackLink = "o" + LdapAttribute.gpBackLinks.ldapAttributeId;
    private static final String backupGPBackLink = "b" + LdapAttribute.gpBackLinks.ldapAttributeId;
    /**
     * Set for each domain before its backups are replayed; updateBackupDataPaging reloads links of
     * a recycled OU only when it is true.
     */
    private static boolean isRecycleBinEnabled;
    
	/**
	 * Creates empty collections for one domain. It must run before any helper that touches the
	 * shared state, because clearStaticVariables leaves every field null.
	 */
	private static void intializeStaticVariables(){
		currentData = new HashMap<>();
        backupValue = new HashMap<>();
        backLinkGuids = new ArrayList<>();
        inBackupBackLinks = new ArrayList<>();
        gpoBackLinsCount = new HashMap<>();
        ousToUpdate = new ArrayList<>();
    }
	
	/**
	 * Releases the per-domain state once a domain is finished. A helper called after this without
	 * intializeStaticVariables fails with a NullPointerException.
	 */
	private static void clearStaticVariables(){
    	currentData = null;
        backupValue = null;
        backLinkGuids = null;
        inBackupBackLinks = null;
        gpoBackLinsCount = null;
        ousToUpdate = null;
    }
	
	/**
	 * For each domain that already has an RMPAttributesBackupInfo table, copies the
	 * RMPGPOLinkAttributesNew table with the domain id suffix unless that copy exists, so repeated
	 * runs do not recreate it. updateGPLinks skips domains without this copy. An exception is
	 * printed and ends the loop for the remaining domains.
	 */
	public static void createGPLinkAttributesTable() {
		try {
            for(Properties prop : DataMigration.DOMAINDETAILS){
                Long domainId = Long.parseLong(prop.getProperty("DOMAIN_ID"));
                if(DBUtil.isTableExists("RMPAttributesBackupInfo_" + domainId)) {
                    if(!DBUtil.isTableExists("RMPGPOLinkAttributesNew_" + domainId)) {
                        DBUtil.createTableCopy("RMPGPOLinkAttributesNew", "_" + domainId);
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
	
	/**
	 * Encodes the patch step, domain and backup into one progress id; for domain 3 and backup 0
	 * the result is UpdateGPLinkChanges.id*100 + 30. updateGPLinks always passes backup 0, so one
	 * id tracks a whole domain.
	 */
	private static Long getGPLinksOpnId(Long domainId, Long backupId){
        return MigrationConstants.UpdateGPLinkChanges.id*100 + (domainId*10) + backupId;
    }
	
	/**
	 * Per domain: skip finished work, mark start, replay every backup, write the final link rows,
	 * patch current info, then mark finish. Everything sits in one try block, so an exception ends
	 * the loop for all later domains and leaves the failing domain without a finish mark.
	 */
	public static void updateGPLinks(){
        try{
            Long backupId = 0L;
            for(Properties prop : DataMigration.DOMAINDETAILS){
                Long domainId = Long.parseLong(prop.getProperty("DOMAIN_ID"));
                isRecycleBinEnabled = LdapUtil.isRecycleBinEnabled(prop.getProperty("DOMAIN_NAME"));
                // Domains without their link table copy are skipped, so
                // createGPLinkAttributesTable has to run first.
                if(!DBUtil.isTableExists("RMPGPOLinkAttributesNew_" + domainId)) continue;
                Long operationType = getGPLinksOpnId(domainId, 0L);
                // A Finish status skips the domain. Any status other than Start gets a start
                // record inserted, while an existing Start, left by an interrupted run, is reused
                // as is.
                int toDo = PatchManager.checkIfToDoOperation(operationType);
                if(toDo == MigrationConstants.Finish.id){
                    continue;
                }
                else if(toDo != MigrationConstants.Start.id){
                    PatchManager.insertStartOperation(operationType);
                }
                // The state is reset per domain, so links and counts never carry over from one
                // domain to the next.
                intializeStaticVariables();
                //Get backup data value
                SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
                query.addSelectColumn(Column.getColumn("RMPOperationInfo" , "OPERATION_ID"));
                query.addSelectColumn(Column.getColumn("RMPOperationInfo" , "DATA"));
                query.addSelectColumn(Column.getColumn("RMPOperationInfo" , "COUNTS"));
                // Only backup operations whose COUNTS is greater than zero (comparator 5) are
                // replayed.
                Criteria backupCriteria = new Criteria(Column.getColumn("RMPOperationInfo" , "OPERATION_TYPE"), OperationType.Backup.ordinal(), 0);
                backupCriteria = backupCriteria.and(new Criteria(Column.getColumn("RMPOperationInfo" , "COUNTS"), 0, 5));
                query.setCriteria(backupCriteria);
                // Ascending OPERATION_ID replays backups oldest first. The order is required
                // because each backup is diffed against the state that the previous one left in
                // currentData and backupValue.
                query.addSortColumn(new SortColumn("RMPOperationInfo", "OPERATION_ID", true));
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                if(!dataObject.isEmpty()){
                	boolean hasChange = false;
                    Iterator itr = dataObject.getRows("RMPOperationInfo");
                    while(itr.hasNext()){
                        Row row = (Row) itr.next();
                        // After the loop backupId holds the newest backup id, or stays 0 when no
                        // backup row matched; updateBackLinksFinal skips creating GPO rows in that
                        // case.
                        backupId = (Long) row.get("OPERATION_ID");
                        // The returned count is the number of Modified GPO version rows added for
                        // this backup. Only then are the counts on the in-memory row raised, and
                        // all rows are persisted once below.
                        int modified = updateBackupData(backupId, domainId, prop);
                        if(modified>0) {
                        	updateOperationInfo(dataObject, row, modified);
                        	hasChange = true;
                        }
                        
                    }
                    if(hasChange) {
	                    //update the operation info.
						CommonUtil.getPersistence().update(dataObject);
                    }
                }
                //add links on current data
                updateBackLinksFinal(domainId, backupId, prop);
				//update current data.
				DataObject newDobj = CommonUtil.getPersistence().constructDataObject();
                // Writes the final state: one link row per OU and GPO pair with backup id 0 and
                // link type 0. isFinal true keeps updateGpLinkData from changing currentData while
                // this loop iterates it; putting into an inner map being iterated would throw
                // ConcurrentModificationException.
                Iterator<Map.Entry<String, HashMap<String, JSONObject>>> entries = currentData.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, HashMap<String, JSONObject>> entry = entries.next();
                    String frontLinkGuid = entry.getKey();
                    HashMap<String, JSONObject> linksData = entry.getValue();
                    Iterator<Map.Entry<String, JSONObject>> entriesData = linksData.entrySet().iterator();
                    while (entriesData.hasNext()) {
                        Map.Entry<String, JSONObject> entryData = entriesData.next();
                        String backLinkGuid = entryData.getKey();
                        JSONObject newGPLinkInfo = entryData.getValue();
                        updateGpLinkData(newDobj, domainId, 0L, frontLinkGuid, backLinkGuid, 0L, newGPLinkInfo, false, true);
                    }
                }
                if(!newDobj.isEmpty()) {
                	CommonUtil.getPersistence().add(newDobj);
                }
                
                //update the current data with prev values
                updateCurrentData(domainId);
                
                //reset gplink attribute for ous whose gplink is empty
                updateNotSetForGPLinkEmpty(domainId);
                
                //update not set for no history objects
                updateNotSerForNoHistoryObjects(domainId);
                //set operation status as finish
                PatchManager.updateFinishOperation(operationType);
                //clearing static variables
                clearStaticVariables();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
	
	/**
	 * Replays one backup for one domain. It pages through the backup's OU version rows to diff
	 * gpLink values, then folds per-GPO counts into backupValue. Next it attaches gpBackLinks data
	 * to GPO version rows already in this backup and adds Modified rows for GPOs created earlier,
	 * and finally strips gpLink change keys from processed OUs. It returns the number of Modified
	 * rows added.
	 */
	private static int updateBackupData(Long backupId, Long domainId, Properties domainDetails) throws Exception{
        SelectQuery ouSelectionQuery =  new SelectQueryImpl(Table.getTable("RMPObjVerInfo_" + domainId));
        // OU version rows of this backup. The object type lives on the meta table, so the version
        // table is inner-joined (join type 2) to it by LINK_ID.
        Criteria selCriteria = new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_TYPE"), ObjectType.OU.maskValue, 0);
        selCriteria = selCriteria.and(new Criteria(Column.getColumn("RMPObjVerInfo_" + domainId, "BACKUP_ID"), backupId, 0));
        ouSelectionQuery.addJoin(new Join("RMPObjVerInfo_" + domainId, "RMPObjMetaVerInfo_" + domainId, new String[]{"LINK_ID"}, new String[]{"LINK_ID"}, 2));
        ouSelectionQuery.setCriteria(selCriteria);
        // Minimum and maximum UNIQUE_ID over the matching rows. When there are none the result is
        // null and paging is skipped, but the GPO steps below still run.
        JSONObject data = getMinMaxUniqueId("RMPObjVerInfo_" + domainId, "UNIQUE_ID", ouSelectionQuery, domainId);
        if(data != null && data.has("MINIMUM_ID") && data.has("MAXIMUM_ID")){
            int minId = data.getInt("MINIMUM_ID");
            int maxId = data.getInt("MAXIMUM_ID");
            // Example: min 1001 and max 2200 give 1200 / 500 = 2.4, rounded up to 3, plus 1, so 4
            // pages: [1001,1501), [1501,2001), [2001,2501) and [2501,3001). The last page lies
            // past the maximum and returns no rows.
            float ceil = (float) ((maxId - minId + 1) / 500.0);
            int loopCount = (int)Math.ceil(ceil)+1;
            // Row columns are added only after getMinMaxUniqueId has run and removed its aggregate
            // columns, so from here on the same query returns whole joined rows.
            ouSelectionQuery.addSelectColumn(Column.getColumn("RMPObjVerInfo_" + domainId, "*"));
            ouSelectionQuery.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "*"));
            if(loopCount>0) {
	            for (int i = 0; i < loopCount; i++) {
	                int startCount = (500*i)+minId;
	                int endCount = (500*(i+1))+minId;
	                // Comparators 4 and 7 select UNIQUE_ID >= start and < end, so adjacent pages
	                // never share a row.
	                Criteria selectionCriteira =  new Criteria(Column.getColumn("RMPObjVerInfo_" + domainId, "UNIQUE_ID"), startCount, 4);
		            selectionCriteira = selectionCriteira.and(new Criteria(Column.getColumn("RMPObjVerInfo_" + domainId, "UNIQUE_ID"), endCount, 7));
	                ouSelectionQuery.setCriteria(selCriteria.and(selectionCriteira));                
	                updateBackupDataPaging(ouSelectionQuery, domainId, backupId, domainDetails);
	            }
            }
        }
        // Turns the per-GPO counts gathered by the page loop into "b" gpBackLinks metadata. It
        // must run before the next block, which reads that metadata.
        updateGPOBackLinksCount(backupId);
    	
        //check for gplinks attributes added to gpo to partial
        Criteria criteria = new Criteria(Column.getColumn("RMPObjVerInfo_" + domainId, "OBJECT_GUID"), backLinkGuids.toArray(new String[0]), 8, false);
        criteria = criteria.and(new Criteria(Column.getColumn("RMPObjVerInfo_" + domainId, "BACKUP_ID"), backupId, 0));
        DataObject gpoDObj = CommonUtil.getPersistence().get("RMPObjVerInfo_" + domainId, criteria);
        if(!gpoDObj.isEmpty()) {
        	Iterator gpoItr =  gpoDObj.getRows("RMPObjVerInfo_" + domainId);
        	DataObject attribInfo = CommonUtil.getPersistence().constructDataObject();
        	boolean hasChange = false;
    		while(gpoItr.hasNext()){
    			Row gpRow = (Row) gpoItr.next();
    			RowHelper gpoRow = new RowHelper(gpRow);
    			BitSet changeMask = gpoRow.getBitSet("CHANGE_MASK");
    			JSONObject linksData = gpoRow.getJSONObject("LINKS_DATA");
    			String gpoId = gpoRow.getString("OBJECT_GUID").toLowerCase();
    			int changeId = gpoRow.getInteger("CHANGE_ID");
    			JSONObject gpoLinksData = backupValue.get(gpoId);
    			// The GPO already has a version row in this backup but no gpBackLinks data. The
    			// metadata is copied in, the attribute bit is set, an attribute info row is added,
    			// and the guid leaves backLinkGuids so that no second version row is created for
    			// it later.
    			if(!linksData.has(backupGPBackLink)){
    				linksData.put(backupGPBackLink, gpoLinksData.get(backupGPBackLink));
    				if(gpoLinksData.has(oldGPBackLink))
                    	linksData.put(oldGPBackLink, gpoLinksData.get(oldGPBackLink));
    				changeMask.set(LdapAttribute.gpBackLinks.ldapAttributeId.intValue());
    				gpRow.set("CHANGE_MASK", new ByteArrayInputStream(BitSetUtil.bitSetToByteArray(changeMask)));
    				gpRow.set("LINKS_DATA", linksData.toString());
    				gpoDObj.updateRow(gpRow);
    				addAttribInfoRow(attribInfo, domainId, gpoId, backupId, changeId, LdapAttribute.gpBackLinks.ldapAttributeId);
    				backLinkGuids.remove(gpoId);
    				hasChange = true;
    			}
    		}
    		if(hasChange) {
	    		//update gpo data object
	        	CommonUtil.getPersistence().update(gpoDObj);
	        	//insert attrib info
	        	CommonUtil.getPersistence().add(attribInfo);
    		}
        }
        //back Links data update
        int modified = updateBackLinks(domainId, backupId, domainDetails);
        //set change data as null for in backup back links
        updateVerChangeData(backupId, domainId);
        return modified;
    }
	
	/**
	 * Applies ousToUpdate to current info. For OU rows only, it clears the gpLink change bit and
	 * removes the "b" gpLink key from CHANGE_DATA, while the "o" key stays in place.
	 */
	private static void updateNotSetForGPLinkEmpty(Long domainId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_"+domainId, "OBJECT_GUID"), ousToUpdate.toArray(new String[0]), 8, false);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_"+domainId, "OBJECT_TYPE"), ObjectType.OU.maskValue, 0));
		DataObject dobj = CommonUtil.getPersistence().get("RMPObjCurrentInfo_"+domainId, criteria);
		if(!dobj.isEmpty()) {
			Iterator itr = dobj.getRows("RMPObjCurrentInfo_"+domainId);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				RowHelper rowHelper = new RowHelper(row);
				BitSet changeMask = rowHelper.getBitSet("CHANGE_MASK");
				changeMask.set(LdapAttribute.gpLink.ldapAttributeId.intValue(), false);
				JSONObject changeData = new JSONObject(row.get("CHANGE_DATA").toString());
				changeData.remove(backupGPLink);
				row.set("CHANGE_MASK", new ByteArrayInputStream(BitSetUtil.bitSetToByteArray(changeMask)));
				row.set("CHANGE_DATA", changeData.toString());
				dobj.updateRow(row);
			}
			CommonUtil.getPersistence().update(dobj);
		}
		
	}
	
	/**
	 * Pages through current-info rows that lack the HasHistory flag, 500 CURRENTINFO_IDs at a
	 * time, using the same page arithmetic as updateBackupData.
	 */
	private static void updateNotSerForNoHistoryObjects(Long domainId) throws Exception {
		SelectQuery ouSelectionQuery =  new SelectQueryImpl(Table.getTable("RMPObjCurrentInfo_"+domainId));
		// Bitwise AND of SYNC_STATUS with the HasHistory mask, typed as java.sql.Types.INTEGER
		// (4). Comparing it equal to 0 selects rows where the flag is not set.
		Column hasHistory = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn("RMPObjCurrentInfo_"+domainId, "SYNC_STATUS"), RMPCommonFlags.HasHistory.maskValue});
		hasHistory.setType(4);
		Criteria selCriteria = new Criteria(hasHistory, 0, 0);
		ouSelectionQuery.setCriteria(selCriteria);
		JSONObject data = getMinMaxUniqueId("RMPObjCurrentInfo_" + domainId, "CURRENTINFO_ID", ouSelectionQuery, domainId);
        if(data != null && data.has("MINIMUM_ID") && data.has("MAXIMUM_ID")){
            int minId = data.getInt("MINIMUM_ID");
            int maxId = data.getInt("MAXIMUM_ID");
            float ceil = (float) ((maxId - minId + 1) / 500.0);
            int loopCount = (int)Math.ceil(ceil)+1;
            ouSelectionQuery.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "*"));
            if(loopCount>0) {
	            for (int i = 0; i < loopCount; i++) {
	                int startCount = (500*i)+minId;
	                int endCount = (500*(i+1))+minId;
	                Criteria selectionCriteira =  new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domainId, "CURRENTINFO_ID"), startCount, 4);
		            selectionCriteira = selectionCriteira.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domainId, "CURRENTINFO_ID"), endCount, 7));
	                ouSelectionQuery.setCriteria(selCriteria.and(selectionCriteira));                
	                updateGPLinkEmptyForNoHistoryObjs(ouSelectionQuery, domainId);
	            }
            }
        }
	}
	
	/**
	 * For each row in the page whose gpLink change bit is set, removes both gpLink keys from
	 * CHANGE_DATA and clears the bit. Rows without the bit are left untouched.
	 */
	private static void updateGPLinkEmptyForNoHistoryObjs(SelectQuery query, Long domainId) throws Exception {
		DataObject dobj = CommonUtil.getPersistence().get(query);
		Iterator itr = dobj.getRows("RMPObjCurrentInfo_"+domainId);
		boolean hasChange = false;
		while(itr.hasNext()) {
			Row row = (Row) itr.next();
			RowHelper rowHelper = new RowHelper(row);
			BitSet changeMask = rowHelper.getBitSet("CHANGE_MASK");
			if(changeMask.get(LdapAttribute.gpLink.ldapAttributeId.intValue())) {
				hasChange = true;
				JSONObject changeData = rowHelper.getJSONObject("CHANGE_DATA");
				if(changeData.has(backupGPLink))
					changeData.remove(backupGPLink);
				if(changeData.has(oldGPLink))
					changeData.remove(oldGPLink);
				changeMask.set(LdapAttribute.gpLink.ldapAttributeId.intValue(), false);
				row.set("CHANGE_DATA", changeData.toString());
				row.set("CHANGE_MASK", new ByteArrayInputStream(BitSetUtil.bitSetToByteArray(changeMask)));
				dobj.updateRow(row);
			}
			if(hasChange) {
				CommonUtil.getPersistence().update(dobj);
			}
		}
	}
	
	/**
	 * For every guid in backupValue, copies its collected metadata into LINKS_DATA of the matching
	 * OU or GPO current-info row and removes the same keys from CHANGE_DATA. The change data then
	 * no longer carries link values, while LINKS_DATA holds the "o" and "b" lists.
	 */
	private static void updateCurrentData(Long domainId) throws Exception {
		//update current info with the collected link values
		String[] objectGuids = backupValue.keySet().toArray(new String[0]);
		Criteria criteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_"+domainId, "OBJECT_GUID"), objectGuids, 8, false);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_"+domainId, "OBJECT_TYPE"), new Long[] {ObjectType.OU.maskValue, ObjectType.GroupPolicy.maskValue}, 8));
		DataObject dobj = CommonUtil.getPersistence().get("RMPObjCurrentInfo_"+domainId, criteria);
		if(!dobj.isEmpty()) {
			boolean hasChange = false;
			Iterator itr = dobj.getRows("RMPObjCurrentInfo_"+domainId);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject changeData = new JSONObject(row.get("CHANGE_DATA").toString());
				JSONObject linksData = new JSONObject(row.get("LINKS_DATA").toString());
				String objectGuid = ((String) row.get("OBJECT_GUID")).toLowerCase();
				Long objectType = (Long) row.get("OBJECT_TYPE");
				JSONObject gpLinksData = backupValue.get(objectGuid);
				// The type filter admits only OU and GroupPolicy rows, so anything not an OU is a
				// GPO and uses the gpBackLinks keys. In this method newValue names the "o" key and
				// oldValue the "b" key.
				int attribId = Objects.equals(objectType, ObjectType.OU.maskValue) ? LdapAttribute.gpLink.ldapAttributeId : LdapAttribute.gpBackLinks.ldapAttributeId;
				String newValue = "o"+attribId;
				String oldValue = "b"+attribId;
				// GPO rows get the gpBackLinks change bit set; OU change masks are left as stored.
				if(attribId == LdapAttribute.gpBackLinks.ldapAttributeId.intValue()) {
					RowHelper rowHelper = new RowHelper(row);
					BitSet changeMask = rowHelper.getBitSet("CHANGE_MASK");
					changeMask.set(LdapAttribute.gpBackLinks.ldapAttributeId.intValue(), true);
					row.set("CHANGE_MASK", new ByteArrayInputStream(BitSetUtil.bitSetToByteArray(changeMask)));
				}
				if(changeData.has(newValue))
					changeData.remove(newValue);
				if(changeData.has(oldValue))
					changeData.remove(oldValue);
				if(gpLinksData.has(oldValue))
					linksData.put(oldValue, gpLinksData.get(oldValue));
				if(gpLinksData.has(newValue))
					linksData.put(newValue, gpLinksData.get(newValue));
				hasChange = true;
				row.set("CHANGE_DATA", changeData.toString());
				row.set("LINKS_DATA", linksData.toString());
				dobj.updateRow(row);
			}
			if(hasChange) {
				CommonUtil.getPersistence().update(dobj);
			}
		}
	}
	
	/**
	 * DATA is a JSON array of per-object-type count arrays, where index 0 is the all-types total.
	 * Inside each array, index ChangeType.Modified.id holds modified objects and the last index
	 * holds that type's total. Example: a GPO array with Modified 2 and total 10, plus modified 3,
	 * becomes 5 and 13, and the index 0 array and COUNTS each grow by 3 as well.
	 */
	private static void updateOperationInfo(DataObject dobj, Row row, int modified) throws Exception {
		JSONArray objectwiseCount = new JSONArray(row.get("DATA").toString());
		JSONArray gpoCount = new JSONArray(objectwiseCount.get(ObjectType.GroupPolicy.id.intValue()).toString());
		int gpoModified = gpoCount.getInt(ChangeType.Modified.id)+modified;
		gpoCount.put(ChangeType.Modified.id, gpoModified);
		int gpoTotal = gpoCount.getInt(gpoCount.length()-1)+modified;
		gpoCount.put(gpoCount.length()-1, gpoTotal);
		
		JSONArray totalCount = new JSONArray(objectwiseCount.get(0).toString());
		int totalModified = totalCount.getInt(ChangeType.Modified.id)+modified;
		totalCount.put(ChangeType.Modified.id, totalModified);
		int total = totalCount.getInt(totalCount.length()-1)+modified;
		totalCount.put(totalCount.length()-1, total);
		
		objectwiseCount.put(0, totalCount);
		objectwiseCount.put(ObjectType.GroupPolicy.id.intValue(), gpoCount);
		row.set("DATA", objectwiseCount.toString());
		modified = (int) row.get("COUNTS")+modified;
		row.set("COUNTS", modified);
		dobj.updateRow(row);
	}
	
	/**
	 * backupId 0 means no backup was replayed, so no GPO rows are created. updateGpoInCurrentInfo
	 * runs first and removes GPOs that already have a current row from backLinkGuids, so the loop
	 * adds rows only for GPOs that lack one.
	 */
	private static void updateBackLinksFinal(Long domainId, Long backupId, Properties domainDetails) throws Exception {
		//back Links data update in current data
		updateGpoInCurrentInfo(domainId, backupId);
		if(backupId != 0 && !backLinkGuids.isEmpty()) {
			boolean isGPOSelected = isGroupPolicySelected(domainId);
			DataObject attribInfo = CommonUtil.getPersistence().constructDataObject();
			String parentDN = GpoUtil.policiesContainerDNWithDNC(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));
			String parentGuid = getGPOParentGuid(domainId, parentDN);
			String domainName = domainDetails.getProperty("DOMAIN_NAME");
			for(String gpoId : backLinkGuids) {
				// Each new GPO gets a meta version row with change type Added, and its generated
				// LINK_ID ties the new current-info row to it.
				Long linkId = addMetaVerInfoRow(attribInfo, domainId, gpoId, parentGuid, parentDN, ChangeType.Added.maskValue);
				addCurrentInfoRow(attribInfo, domainName, parentGuid, domainId, gpoId, isGPOSelected, linkId);
			}
			//insert data into the version info
			CommonUtil.getPersistence().add(attribInfo);
		}
	}

	/**
	 * For GPOs in backLinkGuids that already have a current-info row, replaces LINKS_DATA with
	 * their backupValue metadata, records the newest backup id under "bid" in CHANGE_DATA, and
	 * removes each one from backLinkGuids.
	 */
	private static void updateGpoInCurrentInfo(Long domainId, Long backupId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_"+domainId, "OBJECT_GUID"), backLinkGuids.toArray(new String[0]), 8, false);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_"+domainId, "OBJECT_TYPE"), ObjectType.GroupPolicy.maskValue, 0));
		DataObject dobj = CommonUtil.getPersistence().get("RMPObjCurrentInfo_"+domainId, criteria);
		if(!dobj.isEmpty()) {
			Iterator itr = dobj.getRows("RMPObjCurrentInfo_"+domainId);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				RowHelper rowHelper = new RowHelper(row);
				String gpoId = rowHelper.getString("OBJECT_GUID").toLowerCase();
				BitSet changeMask = rowHelper.getBitSet("CHANGE_MASK");
				// When the gpLink bit is clear, the mask is written back with that bit still
				// clear.
				if(!changeMask.get(LdapAttribute.gpLink.ldapAttributeId.intValue())) {
					changeMask.set(LdapAttribute.gpLink.ldapAttributeId.intValue(), false);
					row.set("CHANGE_MASK", new ByteArrayInputStream(BitSetUtil.bitSetToByteArray(changeMask)));
				}
				JSONObject changeData = rowHelper.getJSONObject("CHANGE_DATA");
				changeData.put("bid", backupId);
				row.set("LINKS_DATA", backupValue.get(gpoId).toString());
				row.set("CHANGE_DATA", changeData.toString());
				dobj.updateRow(row);
				backLinkGuids.remove(gpoId);
			}
			CommonUtil.getPersistence().update(dobj);
		}
	}
	
	/**
	 * True when the domain has an ADSADSyncObjects row whose object type matches "grouppolicy"
	 * case-insensitively.
	 */
	private static boolean isGroupPolicySelected(Long domainId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), "grouppolicy", 0, false);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, 0));
		DataObject dobj = CommonUtil.getPersistence().get("ADSADSyncObjects", criteria);
		if(!dobj.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Looks up the current-info row whose DN equals the policies container DN and returns its
	 * lowercased guid. Without such a row it returns BackupUtil.emptyGuid as a string, which new
	 * GPO rows then use as their parent.
	 */
	private static String getGPOParentGuid(Long domainId, String parentDN) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPObjCurrentInfo_"+domainId));
		query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_"+domainId, "OBJECT_GUID"));
        query.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_"+domainId, "CURRENTINFO_ID"));
        Criteria parentCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_"+domainId, "OBJECT_DN"), parentDN, 0);
        query.setCriteria(parentCriteria);
        DataObject parentDobj = CommonUtil.getCachedPersistence().get(query);
        if(!parentDobj.isEmpty()) {
        	Row row = parentDobj.getFirstRow("RMPObjCurrentInfo_"+domainId);
        	return ((String) row.get("OBJECT_GUID")).toLowerCase();
        }
        return BackupUtil.emptyGuid.toString();
	}
	
	/**
	 * Finds GPOs in backLinkGuids that have a current-info row with the HasHistory flag and whose
	 * Added or Created version comes from an earlier backup. Each one gets a Modified meta row,
	 * version row and attribute row in this backup, with change ids counting up from the backup's
	 * current maximum. It returns how many were added.
	 */
	private static int updateBackLinks(Long domainId, Long backupId, Properties domainDetails) throws Exception {
		int modified = 0;
		Criteria criteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_"+domainId, "OBJECT_GUID"), backLinkGuids.toArray(new String[0]), 8, false);
		DataObject gpoDobj = CommonUtil.getPersistence().get("RMPObjCurrentInfo_"+domainId, criteria);
		SelectQuery query = new SelectQueryImpl(Table.getTable("RMPObjVerInfo_" + domainId));
		query.addSelectColumn(Column.getColumn("RMPObjVerInfo_"+domainId, "OBJECT_GUID"));
		query.addSelectColumn(Column.getColumn("RMPObjVerInfo_"+domainId, "BACKUP_ID"));
		query.addSelectColumn(Column.getColumn("RMPObjVerInfo_"+domainId, "UNIQUE_ID"));
		Criteria metaCriteria = new Criteria(Column.getColumn("RMPObjMetaVerInfo_"+domainId, "OBJECT_GUID"), backLinkGuids.toArray(new String[0]), 8, false);
		Criteria changeTypeCriteria = new Criteria(Column.getColumn("RMPObjMetaVerInfo_"+domainId, "CHANGE_TYPE"), ChangeType.Added.maskValue, 0);
		changeTypeCriteria = changeTypeCriteria.or(new Criteria(Column.getColumn("RMPObjMetaVerInfo_"+domainId, "CHANGE_TYPE"), ChangeType.Created.maskValue, 0));
		metaCriteria = metaCriteria.and(changeTypeCriteria);
		// Join type 1 links each version row to its meta row by LINK_ID, and the criteria on the
		// meta table keep only GPOs in backLinkGuids whose change type is Added or Created.
		query.addJoin(new Join("RMPObjVerInfo_"+domainId, "RMPObjMetaVerInfo_"+domainId, new String[] {"LINK_ID"}, new String[] {"LINK_ID"}, 1));
		query.setCriteria(metaCriteria);
		DataObject metaDobj = CommonUtil.getPersistence().get(query);
		if(!metaDobj.isEmpty() && !gpoDobj.isEmpty()) {
			DataObject attribInfo = CommonUtil.getPersistence().constructDataObject();
			int maxChangeID = BackupUtil.getMaxChangeID(domainId, backupId);
			String parentDN = GpoUtil.policiesContainerDNWithDNC(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));
			String parentGuid = getGPOParentGuid(domainId, parentDN);
			Iterator itr = gpoDobj.getRows("RMPObjCurrentInfo_"+domainId);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				int syncStatus = (int) row.get("SYNC_STATUS");
				// HasHistory is tested bitwise on SYNC_STATUS; GPOs without it are left in
				// backLinkGuids.
				boolean hasHistory = (syncStatus & RMPCommonFlags.HasHistory.maskValue) > 0;
				if(hasHistory) {
					String gpoId = ((String) row.get("OBJECT_GUID")).toLowerCase();
					Criteria objCriteria = new Criteria(Column.getColumn("RMPObjVerInfo_"+domainId, "OBJECT_GUID"), gpoId, 0, false);
					// The version row found for this GPO's guid among the Added or Created rows.
					// Only a BACKUP_ID lower than the one being replayed yields a Modified entry,
					// so GPOs created in this same backup are left for the other steps.
					Row metaRow = metaDobj.getRow("RMPObjVerInfo_"+domainId, objCriteria);
					if(metaRow != null) {
						Long metaBackupId = (Long) metaRow.get("BACKUP_ID");
						if(metaBackupId<backupId) {
							//add row in version info with changetype modified
							maxChangeID++;
							Long linkId = addMetaVerInfoRow(attribInfo, domainId, gpoId, parentGuid, parentDN, ChangeType.Modified.maskValue);
							addVerInfoRow(attribInfo, domainId, domainDetails.getProperty("DOMAIN_NAME"), gpoId, linkId, backupId, maxChangeID, ChangeType.Modified.maskValue);
							addAttribInfoRow(attribInfo, domainId, gpoId, backupId, maxChangeID, LdapAttribute.gpBackLinks.ldapAttributeId);
							modified++;
							//remove back guid from list
							backLinkGuids.remove(gpoId);
						}
					}
				}
			}
			if(!attribInfo.isEmpty()) {
				CommonUtil.getPersistence().add(attribInfo);
			}
		}
		return modified;
	}
	
	/**
	 * Handles one page of OU version rows for one backup. It works out the OU's new link set,
	 * diffs it through updateGpoLinksCache, and copies the resulting metadata into the row's
	 * LINKS_DATA. Pending attribute and link rows collect in attribInfo and are written together
	 * with the changed version rows at the end.
	 */
	private static void updateBackupDataPaging(SelectQuery query, Long domainId, Long backupId, Properties domainDetails) throws Exception{
        DataObject attribInfo = CommonUtil.getPersistence().constructDataObject();
        DataObject dobj = CommonUtil.getPersistence().get(query);
        Iterator itr = dobj.getRows("RMPObjVerInfo_" + domainId);
        boolean hasChange = false;
        while(itr.hasNext()){
            Row row = (Row) itr.next();
            String objectGuid = ((String) row.get("OBJECT_GUID")).toLowerCase();
            Long linkId = (Long)row.get("LINK_ID");
            int changeId = (int)row.get("CHANGE_ID");
            JSONObject changeData = new JSONObject(row.get("CHANGE_DATA").toString());
            JSONObject linksData = new JSONObject(row.get("LINKS_DATA").toString());
            Criteria   metaCriteria = new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"), objectGuid, 0, false);
            metaCriteria = metaCriteria.and(new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "LINK_ID"), linkId, 0));
            // The matching meta row comes from the same joined DataObject, found by guid and
            // LINK_ID, so no extra query is needed per row.
            Row metaRow = dobj.getRow("RMPObjMetaVerInfo_" + domainId, metaCriteria);
            int changeType = (int)metaRow.get("CHANGE_TYPE");
            String gpLink = null;
            boolean enrtryinAttributeInfo = false;
            boolean toContinue = true;
            JSONObject newGPOLinks = new JSONObject();
            // Without a "b" gpLink key the OU's gpLink did not change in this backup. A known OU
            // still matters when it was deleted, meaning all its links are removed, or recycled.
            // It also matters when the previous value key is present. Unknown OUs are skipped.
            if(!changeData.has(backupGPLink)) {
            	if(backupValue.containsKey(objectGuid)){
                	if(changeType == ChangeType.Deleted.maskValue) {
                		enrtryinAttributeInfo = true;
                	}
                	else if(changeType == ChangeType.Recycled.maskValue && isRecycleBinEnabled) {
                		// Index 4 of the previous metadata list is the backup id in which this
                		// OU's links were last recorded. Reading those link rows back lets a
                		// recycled OU regain the links it had before deletion.
                		Long oldBackupId = (Long)((ArrayList<Object>)backupValue.get(objectGuid).get(oldGPLink)).get(4);
                		newGPOLinks = getLinksDataFromBackupId(oldBackupId, domainId, objectGuid);
                		enrtryinAttributeInfo = true;
                	}
                	else {
                		// Here gpLink stays null and counts as empty, so the OU continues with an
                		// empty link set and every recorded link counts as removed.
                		if(changeData.has(oldGPLink))
                			toContinue = true;
                		else toContinue = false;
                	}
                }
                else toContinue = false;
            }
            else {
            	gpLink = changeData.get(backupGPLink).toString();
            }
            if(toContinue) {
	            if(gpLink != null) gpLink = gpLink.trim();
	            boolean isDone = false;
	            // Null, blank, "[]" and "[ ]" all mean the OU has no links.
	            boolean isGPLinkEmpty = gpLink==null || gpLink.isEmpty() || gpLink.equalsIgnoreCase("[]") || gpLink.equalsIgnoreCase("[ ]");
	            if(!enrtryinAttributeInfo && !isGPLinkEmpty)
	            	newGPOLinks = getGPOLinksInfo(gpLink);
	            // Metadata already in LINKS_DATA means an earlier run handled this row. Link rows
	            // and the metadata copy are then skipped, but currentData and the counts are still
	            // updated, so later backups diff against the right state.
	            if(linksData.has(backupGPLink) || linksData.has(oldGPLink)) {
	            	isDone = true;
	            }
	            // An empty gpLink on an OU with no recorded links leaves nothing to diff. The
	            // change is dropped from the row and its attribute backup info row deleted, and
	            // the OU is queued in ousToUpdate for current info.
	            if(isGPLinkEmpty && !backupValue.containsKey(objectGuid)) {
	            	ousToUpdate.add(objectGuid);
	            	changeData.remove(backupGPLink);
	            	row.set("CHANGE_DATA", changeData.toString());
	            	RowHelper rowHelper = new RowHelper(row);
	            	BitSet changeMask = rowHelper.getBitSet("CHANGE_MASK");
	            	changeMask.set(LdapAttribute.gpLink.ldapAttributeId.intValue(), false);
	            	row.set("CHANGE_MASK", new ByteArrayInputStream(BitSetUtil.bitSetToByteArray(changeMask)));
	            	dobj.updateRow(row);
	            	gpLinkEmpty(domainId, objectGuid, backupId);
	            	hasChange = true;
	            	continue;
	            }
	            else {
	            	// A non-empty or known value cancels any earlier empty mark for this OU.
	            	ousToUpdate.remove(objectGuid);
	            	updateGpoLinksCache(attribInfo, domainId, backupId, objectGuid, newGPOLinks, domainDetails, isDone);
	            }
	            // Runs only when backupValue holds metadata for the OU, which updateGpoLinksCache
	            // creates for a new OU only if at least one link was added.
	            if(!isDone && backupValue.containsKey(objectGuid)){
	                JSONObject gpLinksData = backupValue.get(objectGuid);
	                linksData.put(backupGPLink, gpLinksData.get(backupGPLink));
	                if(gpLinksData.has(oldGPLink))
	                	linksData.put(oldGPLink, gpLinksData.get(oldGPLink));
	                row.set("LINKS_DATA", linksData.toString());
	                dobj.updateRow(row);
	                if(enrtryinAttributeInfo) {
	                	//update in attribute info
	                	addAttribInfoRow(attribInfo, domainId, objectGuid, backupId, changeId, LdapAttribute.gpLink.ldapAttributeId);
	                }
	                // Recorded so updateVerChangeData strips the gpLink change keys from this OU's
	                // version row afterwards.
	                inBackupBackLinks.add(objectGuid);
	                hasChange = true;
	            }
            }
        }
        if(hasChange) {
	        //update OU attributes
	        CommonUtil.getPersistence().update(dobj);
	        //add rows to attribute info
	        CommonUtil.getPersistence().add(attribInfo);
        }
    }
	
	/**
	 * Deletes this OU's RMPAttributesBackupInfo rows for the given backup whose ATTRIB_ID is 77.
	 */
	private static void gpLinkEmpty(Long domainId, String objectGuid, Long backupId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("RMPAttributesBackupInfo_"+domainId, "OBJECT_GUID"), objectGuid, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPAttributesBackupInfo_"+domainId, "BACKUP_ID"), backupId, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("RMPAttributesBackupInfo_"+domainId, "ATTRIB_ID"), 77, 0));
		CommonUtil.getPersistence().delete(criteria);
	}
	
	/**
	 * Turns this backup's per-GPO counts into "b" gpBackLinks metadata, first moving the earlier
	 * "b" list to the "o" key. Example: an earlier total of 4 with 2 added and 1 removed gives [5,
	 * 2, 1, modified, backupId]. A GPO seen for the first time with no additions gets no entry.
	 */
	private static void updateGPOBackLinksCount(Long backupId) throws Exception {
		Iterator<Map.Entry<String, JSONObject>> entries = gpoBackLinsCount.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, JSONObject> entry = entries.next();
            String gpoId = entry.getKey();
            JSONObject countData = entry.getValue();
            ArrayList<Object> newMetaData = new ArrayList<Object>();
            // Missing counts default to 0, so every stored list has all four numbers.
            if(!countData.has(LinkType.getLinkRangeType(LinkType.Added.memberTypeId))) {
                countData.put(LinkType.getLinkRangeType(LinkType.Added.memberTypeId), 0);
            }
            if(!countData.has(LinkType.getLinkRangeType(LinkType.Removed.memberTypeId))) {
                countData.put(LinkType.getLinkRangeType(LinkType.Removed.memberTypeId), 0);
            }
            if(!countData.has(LinkType.getLinkRangeType(LinkType.Modified.memberTypeId))) {
                countData.put(LinkType.getLinkRangeType(LinkType.Modified.memberTypeId), 0);
            }
            JSONObject backupValueGPO;
            boolean toContinue = true;
            int newTotal;
            if(backupValue.containsKey(gpoId)){
                backupValueGPO = backupValue.get(gpoId);
                ArrayList<Object> oldMetaData =(ArrayList<Object>)backupValueGPO.get(backupGPBackLink);
                newTotal = (int)oldMetaData.get(0) + countData.getInt(LinkType.getLinkRangeType(LinkType.Added.memberTypeId)) - countData.getInt(LinkType.getLinkRangeType(LinkType.Removed.memberTypeId));
                backupValueGPO.put(oldGPBackLink, oldMetaData);
            }
            else {
                backupValueGPO = new JSONObject();
                newTotal = countData.getInt(LinkType.getLinkRangeType(LinkType.Added.memberTypeId));
                //if new data and total size is '0' do'nt add this entry
                if(newTotal==0) toContinue = false;
            }
            if(toContinue) {
	            newMetaData.add(0, newTotal);
	            newMetaData.add(1, countData.getInt(LinkType.getLinkRangeType(LinkType.Added.memberTypeId)));
	            newMetaData.add(2, countData.getInt(LinkType.getLinkRangeType(LinkType.Removed.memberTypeId)));
	            newMetaData.add(3, countData.getInt(LinkType.getLinkRangeType(LinkType.Modified.memberTypeId)));
	            newMetaData.add(4, backupId);
	            backupValueGPO.put(backupGPBackLink, newMetaData);
	            backupValue.put(gpoId, backupValueGPO);
            }
        }
        gpoBackLinsCount.clear();
	}
	
	/**
	 * Strips both gpLink keys from the CHANGE_DATA of this backup's version rows for the OUs in
	 * inBackupBackLinks, because their link values now live in LINKS_DATA. It then clears the list
	 * for the next backup.
	 */
	private static void updateVerChangeData(Long backupId, Long domainId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("RMPObjVerInfo_"+domainId, "OBJECT_GUID"), inBackupBackLinks.toArray(new String[0]), 8, false);
		criteria = criteria.and(new Criteria(Column.getColumn("RMPObjVerInfo_"+domainId, "BACKUP_ID"), backupId, 0));
		DataObject gpoDobj = CommonUtil.getPersistence().get("RMPObjVerInfo_"+domainId, criteria);
		if(!gpoDobj.isEmpty()) {
			Iterator itr = gpoDobj.getRows("RMPObjVerInfo_"+domainId);
			boolean hasChange = false;
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject changeData = new JSONObject(row.get("CHANGE_DATA").toString());
				if(changeData.has(backupGPLink)) {
					changeData.remove(backupGPLink);
					hasChange = true;
				}
				if(changeData.has(oldGPLink)) {
					changeData.remove(oldGPLink);
					hasChange = true;
				}
				row.set("CHANGE_DATA", changeData.toString());
				gpoDobj.updateRow(row);
			}
			if(hasChange) {
				CommonUtil.getPersistence().update(gpoDobj);
			}
		}
		inBackupBackLinks.clear();
	}

	/**
	 * Queues a current-info row for a GPO that had none. It is marked Added with a count of 1 and
	 * the HasChange flag, gets its link metadata from backupValue, and is flagged IsBackupSet only
	 * when group policy is selected for the domain. Its change mask, sized for 700 bits, has only
	 * bit 100 set.
	 */
	private static void addCurrentInfoRow(DataObject attribInfo, String domainName, String parentGuid, Long domainId, String gpoId, boolean isGPOSelected, Long linkId) throws Exception {
        Row row = new Row("RMPObjCurrentInfo_"+domainId);
        row.set("OBJECT_GUID", gpoId);
        row.set("PARENT_GUID", parentGuid);
        row.set("OBJECT_TYPE", ObjectType.GroupPolicy.maskValue);
        row.set("OBJECT_DN", GpoUtil.getGpoDn(gpoId, domainName));
        row.set("CHANGE_TYPE", ChangeType.Added.maskValue);
        row.set("COUNT", 1);
        row.set("LINK_ID", linkId);
        row.set("SYNC_STATUS", RMPCommonFlags.HasChange.maskValue);
        row.set("CHANGE_DATA", new JSONObject().toString());
        row.set("LINKS_DATA",  backupValue.get(gpoId).toString());
        BitSet changeMask = new BitSet(700);
        changeMask.set(100);
        row.set("CHANGE_MASK", new ByteArrayInputStream(BitSetUtil.bitSetToByteArray(changeMask)));
        row.set("IS_BACKUP_SET", isGPOSelected?RMPCommonFlags.IsBackupSet.maskValue:0);
        attribInfo.addRow(row);
    }
	
	/**
	 * Queues a meta version row for a GPO and returns its LINK_ID, which DataAccess.generateValues
	 * fills before the row is stored. The name comes from RMPGpoDetails for this domain, or the
	 * uppercased guid when none is found.
	 */
	private static Long addMetaVerInfoRow(DataObject attribInfo, Long domainId, String gpoId, String parentGuid, String parentDN, int changeType) throws Exception {
		Row row = new Row("RMPObjMetaVerInfo_"+domainId);
		DataAccess.generateValues(row);
		row.set("OBJECT_GUID", gpoId);
		Criteria criteria = new Criteria(Column.getColumn("RMPGpoDetails", "GPO_ID"), gpoId, 0, false);
		criteria = criteria.and(Column.getColumn("RMPGpoDetails", "DOMAIN_ID"), domainId, 0);
		DataObject dobj = CommonUtil.getPersistence().get("RMPGpoDetails", criteria);
		if(dobj.isEmpty()) {
			row.set("OBJECT_NAME", gpoId.toUpperCase());
		}
		else {
			Row gpRow = dobj.getFirstRow("RMPGpoDetails");
			row.set("OBJECT_NAME", (String) gpRow.get("OBJECT_NAME"));
		}
        row.set("PARENT_GUID", parentGuid);
        row.set("OBJECT_LOCATION", LdapUtil.getCanonicalName(parentDN));
        row.set("OBJECT_TYPE", ObjectType.GroupPolicy.maskValue);
        row.set("CHANGE_TYPE", changeType);
        attribInfo.addRow(row);
        return (long)row.get("LINK_ID");
	}
	
	/**
	 * Queues a GPO version row that marks only gpBackLinks as changed, carries the GPO DN, an
	 * empty sid and the change type under "ct", and takes its LINKS_DATA from backupValue.
	 */
	private static void addVerInfoRow(DataObject attribInfo, Long domainId, String domainName, String gpoId, Long linkId, Long backupId, int changeId, int changes) throws Exception {
		Row row = new Row("RMPObjVerInfo_"+domainId);
		row.set("OBJECT_GUID", gpoId);
		row.set("LINK_ID", linkId);
		row.set("BACKUP_ID", backupId);
		row.set("CHANGE_ID", changeId);
		BitSet changeMask = new BitSet(700);
		changeMask.set(LdapAttribute.gpBackLinks.ldapAttributeId.intValue());
		row.set("CHANGE_MASK", new ByteArrayInputStream(BitSetUtil.bitSetToByteArray(changeMask)));
		JSONObject changeData = new JSONObject();
		changeData.put("dn", GpoUtil.getGpoDn(gpoId, domainName));
		changeData.put("sid", "");
		changeData.put("ct", changes);
		row.set("CHANGE_DATA", changeData.toString());
		row.set("LINKS_DATA", backupValue.get(gpoId).toString());
		attribInfo.addRow(row);
	}
	
	/**
	 * Queues a row stating that the attribute with the given id changed for the object in that
	 * backup and change.
	 */
	private static void addAttribInfoRow(DataObject attribInfo, Long domainId, String objectGuid, Long backupId, int changeId, int attrMask) throws Exception {
		Row row = new Row("RMPAttributesBackupInfo_"+domainId);
		row.set("OBJECT_GUID", objectGuid);
		row.set("ATTRIB_ID", attrMask);
		row.set("CHANGE_ID", changeId);
		row.set("BACKUP_ID", backupId);
		attribInfo.addRow(row);
	}
	
	/**
	 * Diffs the OU's new links against the recorded ones. A GPO in both with a different status or
	 * priority counts as modified, a GPO only in the new set as added, and a GPO only in the old
	 * set as removed. Example: old {A, B}, new {B with a new priority, C} gives 1 modified, 1
	 * added, 1 removed, and a total of 2 + 1 - 1 = 2.
	 */
	private static void updateGpoLinksCache(DataObject attribInfo, Long domainId, Long backupId, String objectGuid, JSONObject newGPOLinks, Properties domainDetails, boolean isDone) throws Exception{
        JSONObject oldGPOLinks = getOldLinks(objectGuid);
        Iterator newGPOLinksItr = newGPOLinks.keys();
        int modified=0,added=0,removed=0;
        while(newGPOLinksItr.hasNext()){
            String gpoID = (String)newGPOLinksItr.next();
            JSONObject newGPLinkInfo = newGPOLinks.getJSONObject(gpoID);
            if(oldGPOLinks.has(gpoID)){
                JSONObject oldGPLinkInfo = oldGPOLinks.getJSONObject(gpoID);
                if(oldGPLinkInfo.getInt("status") != newGPLinkInfo.getInt("status")  || oldGPLinkInfo.getInt("priority") != newGPLinkInfo.getInt("priority")){
                	updateGpLinkData(attribInfo, domainId, backupId, objectGuid, gpoID, LinkType.Modified.memberTypeId, newGPLinkInfo, isDone, false);
                    modified++;
                }
                // Matched GPOs are removed, so the second loop sees only removed links.
                oldGPOLinks.remove(gpoID);
            }
            else{
            	updateGpLinkData(attribInfo, domainId, backupId, objectGuid, gpoID, LinkType.Added.memberTypeId, newGPLinkInfo, isDone, false);
                added++;
            }
        }
        Iterator oldGPOLinksItr = oldGPOLinks.keys();
        while(oldGPOLinksItr.hasNext()){
            String gpoID = (String)oldGPOLinksItr.next();
            JSONObject oldGPLinkInfo = oldGPOLinks.getJSONObject(gpoID);
            updateGpLinkData(attribInfo, domainId, backupId, objectGuid, gpoID, LinkType.Removed.memberTypeId, oldGPLinkInfo, isDone, false);
            removed++;
        }
        JSONObject backupData;
        if(backupValue.containsKey(objectGuid)){
            backupData = backupValue.get(objectGuid.toLowerCase());
            ArrayList<Object> metaData =(ArrayList<Object>)backupData.get(backupGPLink);
            int oldTotal = (int)metaData.get(0);
            ArrayList<Object> newMetaData = new ArrayList<Object>();
            newMetaData.add(0, oldTotal+added-removed);
            newMetaData.add(1, added);
            newMetaData.add(2, removed);
            newMetaData.add(3, modified);
            newMetaData.add(4, backupId);
            backupData.put(oldGPLink, metaData);
            backupData.put(backupGPLink, newMetaData);

        }
        else {
            // An OU not yet tracked is stored only when it gained links; its total then equals the
            // added count.
            if(added>0) {
                backupData = new JSONObject();
                ArrayList<Object> newMetaData = new ArrayList<Object>();
                newMetaData.add(0, added);
                newMetaData.add(1, added);
                newMetaData.add(2, removed);
                newMetaData.add(3, modified);
                newMetaData.add(4, backupId);
                backupData.put(backupGPLink, newMetaData);
            }
            else return;
        }
        backupValue.put(objectGuid.toLowerCase(), backupData);
    }
	
	/**
	 * Increments this backup's count of the given link type for the GPO. The lookup uses the
	 * lowercased guid and the store uses the guid as passed; callers here pass guids already
	 * lowercased by getGPOLinksInfo, getLinksDataFromBackupId or currentData keys.
	 */
	private static void updateGPOLinksCount(String gpoId, Long linksTypeId) throws Exception{
        JSONObject gpoLinksCount;
        if(gpoBackLinsCount.containsKey(gpoId.toLowerCase())) {
            gpoLinksCount = gpoBackLinsCount.get(gpoId.toLowerCase());
        }
        else gpoLinksCount = new JSONObject();
        String linksTypeStr = LinkType.getLinkRangeType(linksTypeId);
        if(gpoLinksCount.has(linksTypeStr)){
            int count = gpoLinksCount.getInt(linksTypeStr);
            gpoLinksCount.put(linksTypeStr, count+1);
        }
        else
            gpoLinksCount.put(linksTypeStr, 1);
        gpoBackLinsCount.put(gpoId, gpoLinksCount);
    }
	
	/**
	 * Records one link change. Unless isFinal is set, it adds the GPO to backLinkGuids and updates
	 * currentData. The GPO's type count is always incremented. Unless isDone is set, a row is
	 * queued for the link table with the link type, status, priority and backup id. Removed links
	 * only come from getOldLinks, so the OU is always present in currentData when a removal
	 * arrives.
	 */
	private static void updateGpLinkData(DataObject attrInfo, Long domainId, Long backupId, String objectGuid, String gpoId, Long linksTypeId, JSONObject linksInfo, boolean isDone, boolean isFinal) throws Exception{
        if(!isFinal) {
            if(!backLinkGuids.contains(gpoId))
                backLinkGuids.add(gpoId.toLowerCase());
            //prev data
            JSONObject newLinkInfo = new JSONObject();
            newLinkInfo.put("status", linksInfo.getInt("status"));
            newLinkInfo.put("priority", linksInfo.getInt("priority"));
            HashMap<String, JSONObject> data;
            boolean contains;
            if(currentData.containsKey(objectGuid)) {
                data = currentData.get(objectGuid);
                contains = true;
            }
            else {
                data = new HashMap<>();
                contains = false;
            }
            if(contains && Objects.equals(linksTypeId, LinkType.Removed.memberTypeId)) {
                data.remove(gpoId);
            }
            else {
                data.put(gpoId, linksInfo);
            }
            currentData.put(objectGuid, data);
        }
        updateGPOLinksCount(gpoId, linksTypeId);
        if(!isDone) {
            //add row to gpo link attributes table
            Row row = new Row("RMPGPOLinkAttributesNew_"+domainId);
            row.set("FRONTLINK_OBJECT_GUID", objectGuid.toLowerCase());
            row.set("BACKLINK_OBJECT_GUID", gpoId.toLowerCase());
            row.set("LINKS_TYPE", linksTypeId.intValue());
            row.set("STATUS", linksInfo.getInt("status"));
            row.set("PRIORITY", linksInfo.getInt("priority"));
            row.set("BACKUP_ID", backupId);
            row.set("FORWARD_LINK_ID", LdapAttribute.gpLink.ldapAttributeId);
            row.set("FRONTLINK_TYPE", ObjectType.OU.maskValue);
            attrInfo.addRow(row);
        }
    }
	
	/**
	 * Copies the OU's recorded links into a new JSON object. updateGpoLinksCache deletes entries
	 * from the copy while diffing, and working on a copy keeps currentData intact.
	 */
	private static JSONObject getOldLinks(String objectGuid) throws Exception{
        JSONObject oldGpLinks = new JSONObject();
        if(!currentData.containsKey(objectGuid)) {
            return oldGpLinks;
        }
        HashMap<String, JSONObject> data = currentData.get(objectGuid);
        Iterator<Map.Entry<String, JSONObject>> entries = data.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, JSONObject> entry = entries.next();
            String backLinkGuid = entry.getKey();
            JSONObject linksData = entry.getValue();
            JSONObject oldLinksData = new JSONObject();
            oldLinksData.put("status", linksData.getInt("status"));
            oldLinksData.put("priority", linksData.getInt("priority"));
            oldGpLinks.put(backLinkGuid, oldLinksData);
        }
        return oldGpLinks;
    }
	
	/**
	 * Deletes every ADSADSyncResults row whose object type matches "grouppolicy"
	 * case-insensitively; failures are printed only.
	 */
	public static void deleteGPOSyncResult(){
        try{
            Criteria criteria = new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), "grouppolicy", 0, false);
            CommonUtil.getPersistence().delete(criteria);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
	
    /**
     * Parses a gpLink string into GPO guid to {status, priority}. Status is the first digit after
     * ";", and priority is the list size minus the entry's index, so the first entry ranks
     * highest. Example: "[x;0][y;2]" gives x with status 0 and priority 2, and y with status 2 and
     * priority 1. Duplicate entries get the priority of their first occurrence and share one key.
     */
    public static JSONObject getGPOLinksInfo(String gpLink) throws Exception{
        JSONObject gpoLinksBackup = new JSONObject();
        ArrayList<String> gpoLinksList;
        if(!gpLink.isEmpty() && !gpLink.equalsIgnoreCase("[]") && !gpLink.equalsIgnoreCase("[ ]")) {
            gpoLinksList = new ArrayList<>(Arrays.asList(getGpoLinks(gpLink)));
        }
        else{
             gpoLinksList = new ArrayList<>();
        }
        if(!gpoLinksList.isEmpty()){
            for(String gpoLink: gpoLinksList) {
                String[] splitGPLink = gpoLink.split("\\;");
                splitGPLink[0] = splitGPLink[0].replaceAll("\\[", "");
                splitGPLink[0] = splitGPLink[0].replaceAll("]", "");
                String gpoId = GpoLinksUtil.getGUIDFromGpoLink(splitGPLink[0]);
                JSONObject gpoLinkInfo = new JSONObject();
                gpoLinkInfo.put("status", Integer.parseInt(splitGPLink[1].charAt(0)+""));
                gpoLinkInfo.put("priority", gpoLinksList.size()-gpoLinksList.indexOf(gpoLink));
                gpoLinksBackup.put(gpoId.toLowerCase(), gpoLinkInfo);
            }
        }
        return gpoLinksBackup;
    }
    
    /**
     * Drops the outer brackets and splits on "]". Example: "[x;0][y;2]" becomes "x;0][y;2" and
     * then ["x;0", "[y;2"]; the leading "[" on later parts is removed by the caller.
     */
    private static String[] getGpoLinks(String ldapString){
        ldapString = ldapString.trim();
        ldapString = ldapString.substring(1, ldapString.length()-1);
        return  ldapString.split("\\]");
    }
    
    /**
     * For each domain with backup configured, copies the rows of RMPADSyncObjects for site,
     * ouGPLinksAttr, siteGPLinksAttr and grouppolicy into ADSADSyncObjects, mapping object and
     * priority ids to the domain's ids. It then copies their attributes and adds the GP-link
     * attribute masks to the domain's backup settings. Group policy gets no new sync object row
     * here, only an attribute row when its sync object already exists.
     */
    public static void updateAdsAdSyncObjects() {
		try {
			// domain wise looop
			for(Properties props : DataMigration.DOMAINDETAILS) {
				if(props.getProperty("IS_BACKUP_CONFIGURED").equalsIgnoreCase("true")){
					//get backup selection data from RMPADSyncObjects and add into ADSADSyncObjects
					Long domainId = Long.parseLong(props.getProperty("DOMAIN_ID"));
					String[] objectTypes = new String[] {"site", "ouGPLinksAttr", "siteGPLinksAttr", "grouppolicy"};  
					Criteria criteria = new Criteria(Column.getColumn("RMPADSyncObjects", "OBJECT_TYPE"), objectTypes, 8, false);
			        DataObject dobj = CommonUtil.getPersistence().get("RMPADSyncObjects", criteria);
			        Iterator itr = dobj.getRows("RMPADSyncObjects");
			        while(itr.hasNext()) {
			        	Row row = (Row) itr.next();
			        	String objectType = (String) row.get("OBJECT_TYPE");
			        	Long rmpObjectId = (Long) row.get("OBJECT_ID");
			        	Long objectId = ADSyncConfigForBackup.getObjectID(domainId, rmpObjectId);
			        	Long rmpPriorityId = (Long) row.get("PRIORITY_ID");
			        	Long priorityId = ADSyncConfigForBackup.getObjectID(domainId, rmpPriorityId);
			        	boolean isGroupPolicy = true;
			        	if(!objectType.equalsIgnoreCase("grouppolicy")) {
			        		isGroupPolicy = false;
			        		DataObject newDobj = CommonUtil.getPersistence().constructDataObject();
			        		Row newRow = new Row("ADSADSyncObjects");
			        		newRow.set("OBJECT_ID", objectId);
			        		newRow.set("DOMAIN_ID", domainId);
			        		newRow.set("OBJECT_TYPE", objectType);
			        		newRow.set("SEARCH_STRING", row.get("SEARCH_STRING"));
			        		newRow.set("PRIORITY_ID", priorityId);
			        		newRow.set("SEARCH_PREFERENCE", row.get("SEARCH_PREFERENCE"));
			        		// ouGPLinksAttr searches from the default naming context; the other
			        		// copied types use the base DN from DataMigration.getBaseDN.
			        		String baseDn = objectType.equalsIgnoreCase("ouGPLinksAttr") ? props.getProperty("DEFAULT_NAMING_CONTEXT") : DataMigration.getBaseDN(domainId, false);
			        		newRow.set("BASE_DN", baseDn);
			        		newDobj.addRow(newRow);
			        		CommonUtil.getPersistence().add(newDobj);
			        	}
			        	//update attr info and links info
			        	updateAdsAdSyncAttributes(objectId, rmpObjectId, isGroupPolicy);
			        }
			        //update rmpbackupfile config attributes, add GPO Link also.
			        updateBackupSettings(domainId, isGroupPolicySelected(domainId));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies attribute names onto the sync object, but only when an ADSADSyncObjects row with that
	 * id exists. Group policy gets the single gpBackLinks attribute, while other types take every
	 * attribute name stored for the source object.
	 */
	private static void updateAdsAdSyncAttributes(Long objectId, Long rmpObjectId, boolean isGroupPolicy) throws Exception {
		//add row in ADSADSyncObjAttributes
		Criteria syncCriteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), objectId, 0);
		DataObject syncDobj = CommonUtil.getPersistence().get("ADSADSyncObjects", syncCriteria);
		if(syncDobj.isEmpty()) return;
		DataObject newDobj = CommonUtil.getPersistence().constructDataObject();
		if(isGroupPolicy) {
			Row row = new Row("ADSADSyncObjAttributes");
			row.set("OBJECT_ID", objectId);
			row.set("ATTRIB_LDAP_NAME", BackwardLink.gpBackLinks.getAttributeName());
			newDobj.addRow(row);
		}
		else {
			Criteria criteria = new Criteria(Column.getColumn("RMPADSyncObjAttributes", "OBJECT_ID"), rmpObjectId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("RMPADSyncObjAttributes", criteria);
			Iterator itr = dobj.getRows("RMPADSyncObjAttributes");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				Row newRow = new Row("ADSADSyncObjAttributes");
				newRow.set("OBJECT_ID", objectId);
				newRow.set("ATTRIB_LDAP_NAME", row.get("ATTRIB_LDAP_NAME"));
				newDobj.addRow(newRow);
			}
		}
		CommonUtil.getPersistence().add(newDobj);
	}
	
	/**
	 * Sets attribute bits in the domain's ATTRIBUTES string, a bracketed list of ints where each
	 * element holds 8 attribute bits. Example: mask 2059 sets bit 2059 % 8 = 3 in element 2059 / 8
	 * = 257. Entries that fail to parse count as 0. The list needs at least 266 elements for mask
	 * 2125, otherwise ArrayIndexOutOfBoundsException reaches the caller.
	 */
	private static void updateBackupSettings(Long domainId, boolean isGroupPolicySelected) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, 0);
		DataObject dobj = CommonUtil.getPersistence().get("RMPBackupSettings", criteria);
		Row settingsRow = dobj.getFirstRow("RMPBackupSettings");
		String data = (String) settingsRow.get("ATTRIBUTES");
		String[] list = data.replaceAll("\\[", "").replaceAll("\\]", "").split(",");
		int[] attributes = new int[list.length];
		for(int i =0;i<list.length;i++) {
			try {
				attributes[i] = Integer.parseInt(list[i].trim());
			}
			catch(NumberFormatException e) {
			}
		}
		// 1892 is added only when group policy is selected for the domain.
		ArrayList<Integer> attrMaskList = new ArrayList<>(Arrays.asList(new Integer[] {2059, 2125, 2100}));
		if(isGroupPolicySelected) {
			attrMaskList.add(1892);
		}
		for(Integer attrMask : attrMaskList) {
			int i = attrMask%8;
	        int n = attrMask/8;
	        attributes[n] |= 1 << i;
		}
		settingsRow.set("ATTRIBUTES", Arrays.toString(attributes));
		dobj.updateRow(settingsRow);
		CommonUtil.getPersistence().update(dobj);
	}
	
	/**
	 * Returns MINIMUM_ID and MAXIMUM_ID as ints, or null when no ids are found.
	 */
	public static JSONObject getMinMaxUniqueId(String tableName, String columnName, SelectQuery query , Long domainId){
	    Connection con = null;
	    DataSet dset = null;
	    // MIN and MAX columns are added to the caller's query and removed again after it runs, so
	    // the caller can reuse the same query for paging. When the query throws, the exception is
	    // wrapped in a RuntimeException before the removal is reached.
	    Column minCol = Column.getColumn(tableName, columnName).minimum();
	    minCol.setColumnAlias("MINIMUM_ID");
	    query.addSelectColumn(minCol);
	    Column maxCol = Column.getColumn(tableName, columnName).maximum();
	    maxCol.setColumnAlias("MAXIMUM_ID");
	    query.addSelectColumn(maxCol);
	    JSONObject object = null;
	    try {
	        con = RelationalAPI.getInstance().getConnection();
	        dset = RelationalAPI.getInstance().executeQuery(query,con);
	        while(dset.next()){
	            Long minId = dset.getAsLong("MINIMUM_ID");
	            Long maxId = dset.getAsLong("MAXIMUM_ID");
	            // An aggregate over no rows returns null values, which leaves the result null.
	            if(minId == null || maxId == null) continue;
	            object = new JSONObject();
	            object.put("MINIMUM_ID", minId.intValue());
	            object.put("MAXIMUM_ID", maxId.intValue());
	        }
	    }
	    catch (Exception ex){
	        ex.printStackTrace();
	        throw new RuntimeException(ex);
	    }
	    finally {
	        DBUtil.closeDataSetAndConnection(dset,con);
	    }
	    query.removeSelectColumn(minCol);
	    query.removeSelectColumn(maxCol);
	    return object;
	}
	
	/**
	 * Reads the GPO links stored for an OU in a given backup as guid to {status, priority}. Any
	 * failure is printed and an empty object returned, so a recycled OU then gets an empty link
	 * set.
	 */
	private static JSONObject getLinksDataFromBackupId(Long backupId, Long domainId, String objectGuid) throws Exception {
    Connection con = null;
    DataSet dset = null;
    SelectQuery query = LinkedAttributesUtil.getLinksListFromRangedAttr(domainId, 77, backupId, objectGuid, 0, "FRONTLINK_OBJECT_GUID", "BACKLINK_OBJECT_GUID", "BACKLINK_OBJECT_DN", false, 0, 0);
    try {
      con = RelationalAPI.getInstance().getConnection();
      dset = RelationalAPI.getInstance().executeQuery(query, con);
      if (dset != null) {
        JSONObject links = new JSONObject();
        while (dset.next()) {
          String guid = (String)dset.getValue("BACKLINK_OBJECT_GUID");
          JSONObject gpoLinkInfo = new JSONObject();
          gpoLinkInfo.put("status", dset.getInt("STATUS"));
          gpoLinkInfo.put("priority", dset.getInt("PRIORITY"));
          // Keyed by the lowercased BACKLINK_OBJECT_GUID value.
          links.put(guid.toLowerCase(), gpoLinkInfo);
        } 
        return links;
      } 
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      DBUtil.closeDataSetAndConnection(dset, con);
    } 
    return new JSONObject();
  }
}
