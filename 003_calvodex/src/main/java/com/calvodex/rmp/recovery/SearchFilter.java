/*
 * Holds the search options for restore and rollback views of directory object backups, filled from
 * a client JSON object by parseRestoreFilter or parseRollbackFilter. The parsers cap pageSize at
 * 1000, turn page and pageSize into a 1-based row range, and convert per-object-type attribute
 * selections into BitSets. The query builders read these public fields. The Criteria methods add
 * name, OU, change-type, backup, GUID and attribute conditions against tables named with the
 * domain id as a suffix, while getRollbackSearchFilterQuery returns an SQL condition fragment and
 * fills a named-parameter map. Each method logs or prints exceptions and returns whatever it had
 * built so far.
 */
package com.calvodex.rmp.recovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.QueryUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.util.BitSetUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFilter
{
	public Long   domain;
	/**
	 * OU GUIDs whose children are looked up with the flag false in getOUCriteria.
	 */
	public String[] ous;
	/**
	 * OU GUIDs whose children are looked up with the flag true in getOUCriteria.
	 */
	public String[] ousCascade;
	/**
	 * Chooses operator code 8 (true) or 9 (false) for the PARENT_GUID list in getOUCriteria;
	 * parseRestoreFilter sets it only when ous is present.
	 */
	public Boolean isSelectedOuList;
	/**
	 * Backup ids matched against BACKUP_ID; updateLatestBackupId rewrites this array to exactly
	 * two entries.
	 */
	public Long[] backups;
    public String objId;
    public Date   from;
    public Date   to;
    public String name;
    /**
     * Name-match option: 0 contains, 1 starts with, 2 ends with, 3 exact; GetNameCriteria treats
     * null as 3.
     */
    public Integer nso;
    public Integer objectMask;
    /**
     * Change-type mask; null means no change-type condition is added.
     */
    public Integer changetyp;
    /**
     * Both row numbers are 1-based and inclusive once a parser has finished.
     */
    public Integer startingRowNumber;
    public Integer endingRowNumber;
    public Integer page;
    public Integer pageSize;
    public Boolean isCountNeeded;
    public boolean isAttrFilterEnabled;
    /**
     * One BitSet of selected attribute ids per object type other than Other, null where nothing
     * was chosen; the list itself is null when attrFilter is empty.
     */
    public ArrayList<BitSet> attr;
    public String guid;
    public String lastObj;
    
    /**
	 * Add '%' based on the specified option [ Starts With(1), Ends With(2),
	 * Contains (0); any other option returns the name unchanged ]
	 */
	public static String queryNameFormat(String name, int option) {
		
		try
		{
			if (option == 0) {
				return "%" + name + "%";
			}
			else if (option == 1) {
				return name + "%";
			}
			else if (option == 2) {
				return "%" + name;
			}
			else {
				return name;
			}
		}
		catch(Exception e)
		{
			LogWriter.portal.severe(String.format("SearchFilter.queryNameFormat name:%1$s option:%2$s \nExcep:%3$s",name,option,e));
		}
		return name;
	}	
			
	/**
	 * Parses Json object and store the values in SearchFilter object
	 */
	public static SearchFilter parseRestoreFilter(JSONObject filterJson) 
	{				
		SearchFilter filter = new SearchFilter();
		try
		{
			// domain and backups are required, and a missing key aborts parsing, leaving every
			// later field unset.
			filter.domain = filterJson.getLong("domain");
			filter.backups = JSONArrayUtil.toLongArray(filterJson.getJSONArray("backups"));
			
			if(filterJson.has("ous") && !filterJson.isNull("ous")){
				filter.ous = JSONArrayUtil.toStringArray(filterJson.getJSONArray("ous"));	
				// When ous is given, ousCascade and isSelectedOuList are required too; unlike
				// parseRollbackFilter there are no defaults here.
				filter.ousCascade = JSONArrayUtil.toStringArray(filterJson.getJSONArray("ousCascade"));
				filter.isSelectedOuList = filterJson.getBoolean("isSelectedOuList");
			}			
			
			if(filterJson.has("name"))
			{
				// The name arrives URL-encoded and needs nso alongside it. objId is only read when
				// no name is sent, so a name takes precedence here.
				filter.name = URLDecoder.decode(filterJson.getString("name"), "utf-8");
				filter.nso  = filterJson.getInt("nso");					
			}
			else 
			{
				if (filterJson.has("objId")) {
					filter.objId = filterJson.get("objId").toString();
					
				}
			}		

			filter.objectMask = filterJson.getInt("objectMask");
			filter.page = filterJson.getInt("page");
			filter.pageSize = filterJson.getInt("pageSize");
			filter.pageSize = filter.pageSize < 1000 ? filter.pageSize : 1000;
			// With page 2 and pageSize 50 the start becomes 100 and the end 150, and the increment
			// below turns this into rows 101 to 150.
			filter.startingRowNumber = (filter.pageSize) * (filter.page);
			filter.endingRowNumber = filter.startingRowNumber + filter.pageSize;
			filter.startingRowNumber++;
			filter.isCountNeeded = filterJson.getBoolean("isCountNeeded");
			filter.lastObj = null;
			
			if(filterJson.has("lastObj")) {
				filter.lastObj = filterJson.getString("lastObj");
			}
			
        	if(filterJson.has("changetyp"))
        	{
        		filter.changetyp = filterJson.getInt("changetyp");    		   	
        	}
        	
        	filter.isAttrFilterEnabled = false;
        	// attrFilter is required here; it is re-parsed from its string form, so either a JSON
        	// array or its text is accepted.
        	JSONArray attArray = new JSONArray(filterJson.get("attrFilter").toString());
        	if (attArray.length() > 0)
        	{
        		filter.attr = new ArrayList<>();
        		for(ObjectType objectType: ObjectType.values())
        		{
        			if(objectType != ObjectType.Other)
        			{
        				int objectTypeId = objectType.id.intValue();
        				// The entry for each type is taken from position id minus 1. isNull is
        				// also true past the end of the array, so a short array yields null
        				// entries. applyAttributeFilter reads the list back at id minus 1.
        				if(attArray.isNull(objectTypeId-1) == false)
        				{
        					// Each selection is an int array turned into bytes and then into a
        					// BitSet whose set bits are attribute ids; any non-null entry turns
        					// the attribute filter on.
        					filter.attr.add(BitSetUtil.fromByteArray(JSONArrayUtil.intArrayToByteArray(JSONArrayUtil.toIntArray((JSONArray)attArray.get(objectTypeId-1)))));
        					filter.isAttrFilterEnabled = true;
        				}
        				else
        				{
        					filter.attr.add(null);
        				}
        			}
        		}
        	}
        	else
        	{
        		filter.attr = null;
			}
        	
        	if (filterJson.has("guid"))
        	{
        		filter.guid = filterJson.getString("guid");
        	}
        	
		}
		catch(Exception e)
		{
			LogWriter.portal.severe(String.format("SearchFilter.parse object:%1$s \nExcep:%2$s",filterJson.toString(),e));
		}		
		return filter;
	}
	
	/**
	 * Parses Json object and store the values in SearchFilter object
	 */
	public static SearchFilter parseRollbackFilter(JSONObject filterJson) 
	{
		
		SearchFilter filter = new SearchFilter();
		try
		{
			filter.domain = filterJson.getLong("domain");
			filter.objectMask = filterJson.getInt("objectMask");
			// changetyp is read only when the changetyp key exists. A changeMask then overrides
			// it, and a changeMask of -1 leaves changetyp null, so no change-type condition is
			// applied.
			if(filterJson.has("changetyp"))
        	{
        		if(filterJson.has("changeMask")){
        			int tempMask = filterJson.getInt("changeMask");
        			if(tempMask != -1) {
        				filter.changetyp = filterJson.getInt("changeMask");
        			}
        		}
        		else{
        			filter.changetyp = filterJson.getInt("changetyp");
        		}    		   		
        	}
			if(filterJson.has("name"))
			{
				// Unlike parseRestoreFilter, the name is not URL-decoded and nso is optional.
				filter.name = filterJson.get("name").toString();
			}
			if(filterJson.has("nso"))
			{
				filter.nso  = filterJson.getInt("nso");				
			}
			if(filterJson.has("lastObj"))
			{
				filter.lastObj = filterJson.getString("lastObj");				
			}
			if(filterJson.has("objId"))
			{
				filter.objId = filterJson.get("objId").toString();
			}
			
			if(filterJson.has("ous") && !filterJson.isNull("ous")){
				
					
					// An empty ous array becomes null here unless ousCascade has entries.
					// getCurrentRestoreFilterQuery skips the OU condition when ous is null.
					filter.ous = filterJson.getJSONArray("ous").length() > 0 ? JSONArrayUtil.toStringArray(filterJson.getJSONArray("ous")) : ((filterJson.has("ousCascade") && filterJson.getJSONArray("ousCascade").length() > 0) ? new String[0] : null);
					// ousCascade defaults to an empty array and isSelectedOuList to true when they
					// are absent.
					filter.ousCascade = (filterJson.has("ousCascade") && filterJson.getJSONArray("ousCascade").length() > 0) ? JSONArrayUtil.toStringArray(filterJson.getJSONArray("ousCascade")) : new String[0];
					filter.isSelectedOuList = filterJson.has("isSelectedOuList") ? filterJson.getBoolean("isSelectedOuList") : true;
					
					// Without an ousCascade key every listed OU is moved into ousCascade, so all
					// of them take the flag-true lookup.
					if(!filterJson.has("ousCascade") && filterJson.getJSONArray("ous").length() > 0)
					{
						filter.ous = new String[0];
						filter.ousCascade = JSONArrayUtil.toStringArray(filterJson.getJSONArray("ous"));
					}else if(filterJson.has("ousCascade") && filterJson.getJSONArray("ousCascade").length() > 0 && (filter.ousCascade[0].equalsIgnoreCase("0") || filter.ousCascade[0].equalsIgnoreCase("1"))){
						String[] tempOUs = JSONArrayUtil.toStringArray(filterJson.getJSONArray("ous"));
						int[] tempOUsCascade = JSONArrayUtil.toIntArray(filterJson.getJSONArray("ousCascade"));
						List<String> ous = new ArrayList<String>();
						List<String> ousCascade = new ArrayList<String>();
						for(int i=0; i < tempOUsCascade.length; i++){
							if(tempOUsCascade[i] == 1){
								ousCascade.add(tempOUs[i]);
							}else{
								ous.add(tempOUs[i]);
							}
						}
						filter.ous = ous.toArray(new String[ous.size()]);
						filter.ousCascade = ousCascade.toArray(new String[ousCascade.size()]);
					}
			}
			
			filter.page = filterJson.getInt("page");
			filter.pageSize = filterJson.getInt("pageSize");

			if (filterJson.has("to")) {
				filter.to = DateUtil.getClientDate(filterJson.get("to").toString());
				//Adding one second to the to date
				filter.to = DateUtil.addSeconds(filter.to, 1);
			}

			// Only this parser reads from and to; parseRestoreFilter leaves both null.
			if (filterJson.has("from")) {
				filter.from = DateUtil.getClientDate(filterJson.get("from").toString());
			}

			filter.pageSize = filter.pageSize < 1000 ? filter.pageSize : 1000;
			filter.startingRowNumber = (filter.pageSize) * (filter.page);
			filter.endingRowNumber = filter.startingRowNumber + filter.pageSize;
			
			filter.backups = JSONArrayUtil.toLongArray(filterJson.getJSONArray("backups"));
			
			// This runs after backups is read, so a missing backups key leaves startingRowNumber
			// zero-based and the attribute filter unset.
			filter.startingRowNumber++;
			
			filter.isAttrFilterEnabled = false;
			
			JSONArray attArray = null;
			// attrFilter is optional here; a missing key is treated as an empty array, which
			// leaves attr null.
			if(filterJson.has("attrFilter")){
        		attArray = new JSONArray(filterJson.get("attrFilter").toString());
        	}else{
        		attArray = new JSONArray();
        	}
        	
        	if (attArray.length() > 0)
        	{
        		filter.attr = new ArrayList<>();
        		for(ObjectType objectType: ObjectType.values())
        		{
        			if(objectType != ObjectType.Other)
        			{
        				int objectTypeId = objectType.id.intValue();
        				if(attArray.isNull(objectTypeId-1) == false)
        				{
        					filter.attr.add(BitSetUtil.fromByteArray(JSONArrayUtil.intArrayToByteArray(JSONArrayUtil.toIntArray((JSONArray)attArray.get(objectTypeId-1)))));
        					filter.isAttrFilterEnabled = true;
        				}
        				else
        				{
        					filter.attr.add(null);
        				}
        			}
        		}
        	}
        	else
        	{
        		filter.attr = null;
			}
		}
		catch(Exception e)
		{
			LogWriter.portal.severe(String.format("SearchFilter.parseRollbackFilter object:%1$s \nExcep:%2$s",filterJson.toString(),e));
		}		
		return filter;
	}

	/**
	 * ORs one condition per object type that has a selection onto the passed criteria: OBJECT_TYPE
	 * equal to the type's maskValue and ATTRIB_ID in the selected ids. This widens rather than
	 * narrows the passed criteria, and nothing is added when isAttrFilterEnabled is false.
	 */
	public static Criteria applyAttributeFilter(SearchFilter searchFilter, Criteria criteria)
	{		
		try
		{	
			if(searchFilter.isAttrFilterEnabled)
        	{
        		for(ObjectType objectType: ObjectType.values())
        		{
        			if(objectType != ObjectType.Other)
        			{
        				int objectTypeId = objectType.id.intValue()-1;
        				if(searchFilter.attr.get(objectTypeId) != null)
        				{
        					ArrayList<Integer> selectedAttributes = BitSetUtil.getSetBits(searchFilter.attr.get(objectTypeId));
        					// For group policies whose selection includes the Gpo attribute, the
        					// ATTRIB_ID test also accepts ids matched by operator 14 with 200 and
        					// 5500 and by operator 5 with 8000.
        					if (objectType == ObjectType.GroupPolicy && selectedAttributes.contains(LdapAttribute.Gpo.ldapAttributeId))
        					{
        						Criteria temp = new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_TYPE"), objectType.maskValue, 0);
        						Criteria tempForAttributes = new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + searchFilter.domain, "ATTRIB_ID"), selectedAttributes.toArray(), 8);
        						tempForAttributes = tempForAttributes.or(new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + searchFilter.domain, "ATTRIB_ID"), new int[] {200, 5500}, 14));
        						tempForAttributes = tempForAttributes.or(new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + searchFilter.domain, "ATTRIB_ID"), 8000, 5));
        						temp = temp.and(tempForAttributes);
        						criteria = criteria.or(temp);
        					}
        					else
        					{
        						Criteria temp = new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_TYPE"), objectType.maskValue, 0);
                				temp = temp.and(new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + searchFilter.domain, "ATTRIB_ID"), selectedAttributes.toArray(), 8));
                       	    	criteria = criteria.or(temp);
        					}
        				}
        			}
        		}
        	}
		}
		catch(Exception e)
		{
			// Errors are only printed, and the criteria built up to that point is returned.
			e.printStackTrace();
		}
		return criteria;
	}
	
	/**
	 * Adds the current-info conditions, then a BACKUP_ID list condition when backups is non-empty
	 * and an exact OBJECT_GUID condition when guid is non-empty. isRecyclebinFilter is unboxed, so
	 * a null value throws before the GUID condition is added.
	 */
	public static Criteria getRestoreSearchFilterQuery(SearchFilter filter, Criteria criteria, Boolean isRecyclebinFilter)
	{
		try 
		{
			criteria = getCurrentRestoreFilterQuery(filter, criteria);
			
			if(filter.backups != null && filter.backups.length > 0)
			{	
				if(isRecyclebinFilter) {
    				criteria = criteria.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_"+filter.domain,"BACKUP_ID"), filter.backups, 8));
    			}
    			else {
    				criteria = criteria.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_"+filter.domain,"BACKUP_ID"), filter.backups, 8));
    			}
			}
    		
        	if (filter.guid != null && !filter.guid.isEmpty())
        	{
        		criteria = criteria.and(new Criteria(Column.getColumn("RMPObjCurrentInfo_"+filter.domain,"OBJECT_GUID"), filter.guid, 0));
        	}
		}
		catch(Exception e) 
		{			
			LogWriter.portal.severe(String.format("SearchFilter.getRestoreSearchFilterQuery object:%1$s \nExcep:%2$s",filter.toString(),e));
		}
		return criteria;
	}
	
    /**
     * Takes the same steps as getCurrentRestoreFilterQuery, but the objId and change-type
     * conditions target RMPObjMetaVerInfo_ tables. The name and OU conditions still come from
     * GetNameCriteria and getOUCriteria, which use RMPObjCurrentInfo_.
     */
    public static Criteria getCurrentRestoreFilterQuery1(SearchFilter filter, Criteria criteria) 
    {
		try 
		{
    		if (filter.objId != null) 
        	{
				Criteria objIdCriteria = new Criteria(Column.getColumn("RMPObjMetaVerInfo_"+filter.domain,"OBJECT_GUID"), filter.objId, 0);    		    				
	    		criteria = criteria.and(objIdCriteria);
        	}
        	else 
        	{
        		if(filter.name != null && !filter.name.equals(""))
        		{
        			criteria = filter.GetNameCriteria(criteria);
        		}
        	}
        	
        	if(filter.ous != null) 
        	{
        		Criteria ouIdCriteria = filter.getOUCriteria(criteria);
        		criteria = criteria.and(ouIdCriteria);
        	}

        	if(filter.changetyp != null)
        	{	
        		Column changeType = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("RMPObjMetaVerInfo_"+filter.domain, "CHANGE_TYPE"),filter.changetyp });
    			changeType.setType(4); 
    			Criteria changeTypeCriteria = new Criteria(changeType, 0, 5);
    			criteria = criteria.and(changeTypeCriteria);
        	}
    		
		} catch (Exception e) {			
			LogWriter.portal.severe(String.format("SearchFilter.getCurrentRestoreFilterQuery object:%1$s \nExcep:%2$s",filter.toString(),e));
		}

    	return criteria;
	}

	public static Criteria getCurrentRestoreFilterQuery(SearchFilter filter, Criteria criteria) 
	{
		try 
		{
    		// A set objId replaces the name condition entirely; the name is matched only when
    		// objId is null.
    		if (filter.objId != null) 
        	{
				Criteria objIdCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_"+filter.domain,"OBJECT_GUID"), filter.objId, 0);    		    				
	    		criteria = criteria.and(objIdCriteria);
        	}
        	else 
        	{
        		if(filter.name != null && !filter.name.equals(""))
        		{ 
        			criteria = filter.GetNameCriteria(criteria);
        		}
        	}
        	
        	if(filter.ous != null) 
        	{
        		// getOUCriteria returns the passed criteria already ANDed with the OU condition,
        		// and that whole result is ANDed on again.
        		Criteria ouIdCriteria = filter.getOUCriteria(criteria);
        		criteria = criteria.and(ouIdCriteria);
        	}

        	if(filter.changetyp != null)
        	{	
        		// AND_OPERATOR combines CHANGE_TYPE with the changetyp mask, and the result is
        		// compared with 0 by operator 5, so the mask decides which change types pass.
        		Column changeType = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("RMPObjCurrentInfo_"+filter.domain, "CHANGE_TYPE"),filter.changetyp });
    			changeType.setType(4); 
    			Criteria changeTypeCriteria = new Criteria(changeType, 0, 5);
    			criteria = criteria.and(changeTypeCriteria);
        	}
    		
		} catch (Exception e) {			
			LogWriter.portal.severe(String.format("SearchFilter.getCurrentRestoreFilterQuery object:%1$s \nExcep:%2$s",filter.toString(),e));
		}

    	return criteria;
	}

	/**
	 * Builds a WHERE fragment that starts with a space and joins each condition with a leading
	 * "and", so it must be appended after an existing condition. Each value goes into param under
	 * its named placeholder.
	 */
	public static String getRollbackSearchFilterQuery(SearchFilter filter, HashMap<String, Object> param) 
	{				
		String mainQueryCondition = " ";

		try 
		{
        	if (filter.objId != null) 
        	{
    			mainQueryCondition += " and mv.object_guid = :objId";
    			param.put("objId", filter.objId);
        	}
        	else 
        	{
        		if(filter.name != null && !filter.name.equals(""))
        		{        			
        			mainQueryCondition += " and mv.object_name like :name";
        			// With nso set, queryNameFormat adds % wildcards; without it, the raw name
        			// goes to like, which matches names equal to it apart from any wildcard
        			// characters it holds.
        			param.put("name", filter.nso != null ? queryNameFormat(filter.name, filter.nso) : filter.name);
        		}
        	}
    		// Restricts results to backup operations of this domain whose start time is between
    		// the from and to bounds, bound to the :rollbackfrom and :rollbackto parameters in
    		// that order.
    		mainQueryCondition += " and backup_id in (select operation_Id from rmpoperationinfo where domain_id = :domain and operation_type = :operationtype and start_time between :rollbackfrom and :rollbackto)";
    		param.put("domain", filter.domain);
    		param.put("operationtype", OperationType.Backup.ordinal());
    		param.put("rollbackto", DateUtil.getTimestampFromDate(filter.to));
    		param.put("rollbackfrom", DateUtil.getTimestampFromDate(filter.from));
    		param.put("objectMask", filter.objectMask);
    		// changetyp is stored under the key changetype.
    		param.put("changetype", filter.changetyp);
    		
		} catch (Exception e) {			
			LogWriter.portal.severe(String.format("SearchFilter.getRestoreSearchFilterQuery object:%1$s \nExcep:%2$s",filter.toString(),e));
		}
		return mainQueryCondition;
	}
	
	public Criteria GetNameCriteria(Criteria criteria)
    {
		try
		{
			// A null nso is taken as an exact match (3). Values outside 0..3 add no name
			// condition. The name is escaped for the criteria syntax, and '[' is escaped as well.
			int nso = this.nso != null ? this.nso : 3;
			// Operator codes 12, 10 and 11 go with nso 0, 1 and 2, the contains, starts-with and
			// ends-with meanings queryNameFormat gives those options; nso 3 uses 0.
			if( nso == 0) {
				criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_"+domain,"OBJECT_NAME"), QueryUtil.mickeyCriteriaEscape(name).replace("[","\\["), 12,false);
			}
			else if( nso == 1) {
				criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_" + domain, "OBJECT_NAME"), QueryUtil.mickeyCriteriaEscape(name).replace("[", "\\["), 10, false);
			}
			else if( nso == 2) {
				criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_"+domain,"OBJECT_NAME"), QueryUtil.mickeyCriteriaEscape(name).replace("[","\\["), 11,false);
			}
			else if( nso == 3) {
				criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_"+domain,"OBJECT_NAME"), QueryUtil.mickeyCriteriaEscape(name).replace("[","\\["), 0,false);
			}
		}
		catch(Exception e)
		{
			LogWriter.portal.severe(String.format("SearchFilter.GetNameCriteria object:%s",e));
		}
		return criteria;
    }
    
    public Criteria getOUCriteria(Criteria criteria)
    {
    	try
		{

    		// Turns the ous and ousCascade GUIDs into DNs and collects their child GUIDs, passing
    		// false for ous and true for ousCascade. It then ANDs a PARENT_GUID list condition
    		// onto the passed criteria.
    		OUManager ouManager = new OUManager();
    		ArrayList<String> guids  = new ArrayList<String>();
    		if(ous != null && ous.length > 0 ){
    			guids.addAll((ouManager.getChildrenFromParent(domain, ouManager.getDNsFromGuids(domain, ous), false)));
  
    		}
    		if(ousCascade != null && ousCascade.length > 0 ){
    			guids.addAll((ouManager.getChildrenFromParent(domain, ouManager.getDNsFromGuids(domain, ousCascade), true)));
  
    		}
    			
    		// A null isSelectedOuList throws here, and the exception is logged, leaving criteria
    		// without an OU condition.
    		criteria = criteria.and(Column.getColumn("RMPObjCurrentInfo_"+domain,"PARENT_GUID"), guids.toArray(), isSelectedOuList ? 8 : 9);
    		}catch (Exception e) {
    			LogWriter.portal.severe(String.format("SearchFilter.getOUCriteria object:%s",e));
	    	}	
			return criteria;
		}
    
	public void updateLatestBackupId(JSONObject data)
	{
		try 
		{
			// Resizes backups to exactly two entries, keeping the first, and puts the domain's
			// latest backup id in the second. For example, [5] and [5,7,9] both become [5,
			// latest], which is written to data under backups. A null backups array throws in
			// copyOf and is only logged.
			backups = Arrays.copyOf(backups, 2);
			backups[1] = DashboardUtil.getLatestBackupId(domain);
			data.put("backups", JSONArrayUtil.arrayToJsonArray(backups));
			
		} catch (Exception e) 
		{
			LogWriter.portal.severe(String.format("SearchFilter.updateLatestBackupId object:%s" , e));
		}
	}
}
