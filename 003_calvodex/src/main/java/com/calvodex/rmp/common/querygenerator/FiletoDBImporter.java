/*
 * Turns backup, link and recovery records into delimiter-separated text rows and hands each row to
 * a NoSqlWriterObject bound to one table name. The init methods create those writers:
 * backupFileWriterInit for the domain-suffixed backup tables, the temp-table and recovery methods
 * for the rest, and each update or commit method needs its writer created first. Most commit
 * methods fill a JSONObject keyed by column name and pass it to writeAttrInfo, which orders the
 * values by a column list read from table metadata; the temp-table methods join their fields
 * directly. Link records with a nonzero links type go to the supplied ESIndexer instead of a row.
 * filetoDBDump reports when record counts reach a threshold, and the write and import methods pass
 * writeToFile or dumpDataBase on to groups of writers.
 */
package com.calvodex.rmp.common.querygenerator;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.google.gson.JsonObject;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.ad.backup.BackupImpl;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.dataobjects.BackupObject;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.recovery.dataobjects.RecoveredEntity;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiletoDBImporter implements Cloneable
{
	private final String delimiter;
	private final String hexPrepender;
	private boolean isBatchEnabled;
	
	/**
	 * Field initializers run before the constructor body, so this generator is already set when
	 * the constructor reads the delimiter and hex prefix from it.
	 */
	private final QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	
	protected NoSqlWriterObject versionDataTableDumper;
	protected NoSqlWriterObject metaVersionDataTableDumper;
	protected NoSqlWriterObject currentDataTableDumper;	
	protected NoSqlWriterObject attributeInfoTableDumper;
	public NoSqlWriterObject rangedAttributesTD,gpoLinkAttributesTD;

	private NoSqlWriterObject tempTableObjVer;
	private NoSqlWriterObject tempTableObjCur;
	private NoSqlWriterObject recoverdObjectTableDumper;
	
	private JSONArray verCols;
	private JSONArray metaVerCols;
	private JSONArray currCols;
	private JSONArray attrInfoCols;
	private JSONArray rangeAttrCols;
	private JSONArray gpoLinkAttrCols;
	private JSONArray recoveryCols ;
	
	public FiletoDBImporter() 
	{
		this.delimiter = queryGenerator.getFieldDelimiter();
		this.hexPrepender = queryGenerator.getHexPrepender();
	}
	
	@Override
	public FiletoDBImporter clone() {
		try {
			// super.clone copies fields shallowly, so the six backup writers are cloned below,
			// while the temp, recovery and column-list fields stay shared with the original. All
			// six must already exist, which backupFileWriterInit ensures; otherwise the
			// NullPointerException is caught and null is returned.
			FiletoDBImporter filetoDBImporter = (FiletoDBImporter)super.clone();
			filetoDBImporter.versionDataTableDumper = (NoSqlWriterObject)filetoDBImporter.versionDataTableDumper.clone();
			filetoDBImporter.metaVersionDataTableDumper = (NoSqlWriterObject)filetoDBImporter.metaVersionDataTableDumper.clone();
			filetoDBImporter.currentDataTableDumper = (NoSqlWriterObject)filetoDBImporter.currentDataTableDumper.clone();
			filetoDBImporter.attributeInfoTableDumper = (NoSqlWriterObject)filetoDBImporter.attributeInfoTableDumper.clone();
			filetoDBImporter.rangedAttributesTD = (NoSqlWriterObject)filetoDBImporter.rangedAttributesTD.clone();
			filetoDBImporter.gpoLinkAttributesTD = (NoSqlWriterObject)filetoDBImporter.gpoLinkAttributesTD.clone();
			
			return filetoDBImporter;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public void backupFileWriterInit(long domainId)
	{		
		this.versionDataTableDumper = new NoSqlWriterObject("RMPObjVerInfo_" + domainId);
		this.metaVersionDataTableDumper = new NoSqlWriterObject("RMPObjMetaVerInfo_" + domainId);
		this.currentDataTableDumper = new NoSqlWriterObject("RMPObjCurrentInfo_" + domainId);
		this.attributeInfoTableDumper = new NoSqlWriterObject("RMPAttributesBackupInfo_" + domainId);	
		this.rangedAttributesTD = new NoSqlWriterObject("RMPRangedAttributesNew_" + domainId);
		this.gpoLinkAttributesTD = new NoSqlWriterObject("RMPGPOLinkAttributesNew_" + domainId);
		
		// Each init starts with batching off, and no method here sets it again, so every writeData
		// call passes false.
		isBatchEnabled = false;
		
		// Column lists are loaded after the writers so writeAttrInfo can order values for these
		// tables.
		fillColumns(domainId);
	}
	
	/**
	 * Each list is looked up only while still null, so once filled it is kept across later calls,
	 * even when they pass a different domainId.
	 */
	private void fillColumns(Long domainId)
	{
		if(verCols == null)
		{
			verCols = getTableColumnsByIndex("RMPObjVerInfo_" + domainId);
		}
		
		if(metaVerCols == null)
		{
			metaVerCols = getTableColumnsByIndex("RMPObjMetaVerInfo_" + domainId);
		}
		
		if(currCols == null)
		{
			currCols = getTableColumnsByIndex("RMPObjCurrentInfo_" + domainId);
		}
		
		if(attrInfoCols == null)
		{
			attrInfoCols = getTableColumnsByIndex("RMPAttributesBackupInfo_" + domainId);
		}
		
		if(rangeAttrCols == null)
		{
			rangeAttrCols = getTableColumnsByIndex("RMPRangedAttributesNew_" + domainId);
		}
		
		if(gpoLinkAttrCols == null)
		{
			gpoLinkAttrCols = getTableColumnsByIndex("RMPGPOLinkAttributesNew_" + domainId);
		}
	}
	
	public boolean verTableWriterInit(String tempVerTable)
	{
		this.tempTableObjVer = new NoSqlWriterObject(tempVerTable);
		return true;
	}
	
	public boolean tempTableWriterCurrentInfoDN(String currentInfoTable)
	{
		this.tempTableObjCur = new NoSqlWriterObject(currentInfoTable);
		return true;
	}
	
	public boolean tempTableWriterObjInit(String tableCurr, String tableVer,String attribInfo)
	{
		this.tempTableObjCur = new NoSqlWriterObject(tableCurr);
		this.tempTableObjVer = new NoSqlWriterObject(tableVer);
		// An attribute writer already made by backupFileWriterInit is kept, so attribInfo only
		// names the table when none exists yet.
		if(attributeInfoTableDumper==null)
			this.attributeInfoTableDumper = new NoSqlWriterObject(attribInfo);
		return true;
	}
	
	public boolean recoveryTableWriterInit()
	{
		this.recoverdObjectTableDumper = new NoSqlWriterObject("RMPObjRecoveryInfo");
		// Unlike the backup tables, this table name has no domain suffix, and its column list is
		// read again on every call.
		this.recoveryCols = getTableColumnsByIndex("RMPObjRecoveryInfo");
		return true;
	}
	
	/**
	 * Builds an array in which each column name sits at its column index. With columns A at index
	 * 1 and B at index 2 the result is [null, "A", "B"] of length 3, and writeAttrInfo skips slot
	 * 0 accordingly. Returns null when the table has no definition or the lookup throws, and
	 * writeAttrInfo then fails on the null list and returns false.
	 */
	private JSONArray getTableColumnsByIndex(String tableName)
	{
		try
		{
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			
			if(td == null)
			{
				return null;
			}
			
			JSONArray columns = new JSONArray();
			List<String> cols = td.getColumnNames();
			
			for (String col : cols)
			{
				columns.put(td.getColumnIndex(col), col);
			}
			return columns;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public Boolean filetoDBDump() 
	{
		// True once either counter reaches 5000: 4999 and 4999 gives false, while 5000 and 0 gives
		// true.
		if(currentDataTableDumper.noOfRecords < 5000 && rangedAttributesTD.noOfRecords < 5000)
			return false;
		else
			return true;
	}
	
	public boolean updateTempTableObjCurr(Long domainId,String objectGuid, BitSet changeMask, JsonObject linksData, String currentInfoId, String changes) 
	{
		try
		{
			// Row of four fields: current-info id, GUID, the hex-prefixed change string, and the
			// escaped links JSON.
			String data = currentInfoId + this.delimiter +
						objectGuid + this.delimiter +
						this.hexPrepender + changes +this.delimiter +
						queryGenerator.escapeImportString(linksData.toString());

			tempTableObjCur.writeData(data, this.isBatchEnabled);
		}
		catch(Exception e)
		{
			LogWriter.backup.severe("BackupUpdater.commit temptable "+e);
			return false;
		}
		return true;
	}

	public Boolean updateTempTableObjVer(Long domainId,Long backupId, Long changeId, BitSet changeMask, JsonObject linksData, String uniqueId, String changes)
	{
				
		try
		{
			// Row of five fields; changes is already a hex string, so only the prefix is added.
			String data =   uniqueId + this.delimiter +
						backupId + this.delimiter +
						changeId + this.delimiter + 
						this.hexPrepender + changes + this.delimiter +
						queryGenerator.escapeImportString(linksData.toString());
	
			tempTableObjVer.writeData(data, isBatchEnabled);
		}
		catch(Exception e)
		{
			LogWriter.backup.severe("BackupUpdater.commit temptable "+e);
			return false;
		}
		
		return true;
}
	public Boolean updateTempTableObjVer(long uniqueId, String guid, long backupId, long changeId, String linkId, BitSet changeMask,
			JSONObject changeData, JSONObject linksData) 
	{
		try
		{
			// Eight-field row. Unlike the other overload, this one turns the BitSet mask into hex
			// itself and also writes the escaped change data.
			String data =   uniqueId + this.delimiter + 
						guid  + this.delimiter +
						backupId + this.delimiter +
						changeId + this.delimiter +
						linkId + this.delimiter +
						this.hexPrepender + BitSetUtil.bitSetToHexadecimalString(changeMask)  + this.delimiter +
						queryGenerator.escapeImportString(changeData.toString()) + this.delimiter +
						queryGenerator.escapeImportString(linksData.toString());
	
			tempTableObjVer.writeData(data, isBatchEnabled);
		}
		catch(Exception e)
		{
			LogWriter.backup.severe("BackupUpdater.commit temptable "+e);
			return false;
		}
		
		return true;
	}
	
	
	public Boolean updateAttributeInfo(String uniqueId, Long backupId, Object objId, Integer changeId, Integer attribId)
	{
		try
		{
    		JSONObject attrInfo = new JSONObject();
    		attrInfo.put("UNIQUE_ID", uniqueId);
    		// A null objId throws here; the catch logs it and the method returns false.
    		attrInfo.put("OBJECT_GUID", objId.toString());
    		attrInfo.put("BACKUP_ID", backupId);
    		attrInfo.put("CHANGE_ID", changeId);
    		attrInfo.put("ATTRIB_ID", attribId);
    		
    		return writeAttrInfo(attributeInfoTableDumper, attrInfoCols, attrInfo);
		}
		catch (Exception e)
		{
			LogWriter.backup.severe("BackupUpdater.updateAttributeInfo Error while forming JSONObject"+e);
		}
		return false;
	}
	
	/**
	 * Joins the values named by columns[1..length-1] with the delimiter and adds no trailing
	 * delimiter. For columns [null, "UNIQUE_ID", "OBJECT_GUID"] and values u1 and g1 the row is
	 * u1, delimiter, g1. Each column must have a key in colsData, or get throws and false is
	 * returned. In org.json, put with a null value removes the key, so a null field also ends in
	 * false.
	 */
	private Boolean writeAttrInfo(NoSqlWriterObject writerObject, JSONArray columns, JSONObject colsData) 
	{
		try
		{
			String data = "";
			int noOfCols = columns.length();
			// Column indices are 1-based, so slot 0 is skipped
			for (int i = 1; i < noOfCols; i++)
			{
				data = data + colsData.get(columns.get(i).toString());
				if (i + 1 < noOfCols) 
				{
					data = data + this.delimiter;
				}
			}
			
			writerObject.writeData(data, this.isBatchEnabled);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LogWriter.backup.severe("BackupUpdater.writeAttrInfo Error while writing to file "+e);
			return false;
		}
		return true;
	}
	
	public Boolean updateLinkAttrInfo(Long domainId,String uniqueId,Object forwardLinkType,Long backupId,Long linksType, Long frontlinkGuid,Long backlinkGuid, Long fullBackupId, ESIndexer esIndexer) 
	{
		try 
		{
    		// A nonzero links type is indexed as a document in an index named by domain and full
    		// backup id and never reaches the ranged-attributes writer. Only a zero type writes a
    		// row, and that row includes uniqueId.
    		if(linksType != 0) 
    		{
    			HashMap<String, Object> verData = new HashMap<String, Object>();
    			verData.put("FORWARD_LINK_ID",forwardLinkType);     			
    			verData.put("BACKUP_ID",backupId);
    			verData.put("LINKS_TYPE",linksType);
    			verData.put("FRONTLINK_OBJECT_GUID",frontlinkGuid);
    			verData.put("BACKLINK_OBJECT_GUID",backlinkGuid);
    			// Decimal concatenation of backupId, linksType % 2 and linksType: backupId 12 with
    			// linksType 3 gives "1213", so 1213. If the digits exceed the int range,
    			// Integer.valueOf throws and the catch returns false.
    			verData.put("MERGED_LINKS_TYPE", Integer.valueOf(String.valueOf(backupId) + String.valueOf(linksType % 2) + String.valueOf(linksType)));
    			
    			esIndexer.indexDocument(new ESIndexer.Document("rangedattr_"+domainId+"_"+fullBackupId, "_doc").setSource(verData));
    			return true;
    		}
    		else
    		{
        		JSONObject linkData = new JSONObject();
        		linkData.put("UNIQUE_ID", uniqueId);
        		linkData.put("FORWARD_LINK_ID",forwardLinkType);
        		linkData.put("BACKUP_ID",backupId);
        		linkData.put("LINKS_TYPE",linksType);
        		linkData.put("FRONTLINK_OBJECT_GUID",frontlinkGuid);
        		linkData.put("BACKLINK_OBJECT_GUID",backlinkGuid);
        		// On this branch linksType is 0, so backupId 12 gives "1200", so 1200.
        		linkData.put("MERGED_LINKS_TYPE", Integer.valueOf(String.valueOf(backupId) + String.valueOf(linksType % 2) + String.valueOf(linksType)));
        		
        		return writeAttrInfo(rangedAttributesTD, rangeAttrCols, linkData);
    		}
		}
		catch (Exception e)
		{
			LogWriter.backup.severe("BackupUpdater.updateGroupMemberInfo JSONObject formation Error "+e);
		}
		return false;
	}
	
	public Boolean updateGpoLinkAttrInfo(Long domainId,String uniqueId,Object forwardLinkType,Long backupId,Long linksType,Long frontLinkType,  Long frontlinkGuid,Long backlinkGuid, int status, int priority,Long fullBackupId, ESIndexer esIndexer) 
	{
		try 
		{
    		if(linksType != 0)
    		{
    			HashMap<String, Object> verData = new HashMap<String, Object>();
    			verData.put("FORWARD_LINK_ID",forwardLinkType);     			
    			verData.put("BACKUP_ID",backupId);
    			verData.put("LINKS_TYPE",linksType);
    			verData.put("FRONTLINK_TYPE",frontLinkType);
    			verData.put("FRONTLINK_OBJECT_GUID",frontlinkGuid);
    			verData.put("BACKLINK_OBJECT_GUID",backlinkGuid);  
    			verData.put("STATUS", status);
    			verData.put("PRIORITY", priority);
    			// Here only backupId and linksType are joined: 12 and 3 give 123. The file branch
    			// below stores no merged value.
    			verData.put("MERGED_LINKS_TYPE", Integer.valueOf(String.valueOf(backupId) + String.valueOf(linksType)));
    			
    			esIndexer.indexDocument(new ESIndexer.Document("gplinkattr_"+domainId+"_"+fullBackupId, "_doc").setSource(verData));
    			
    			return true;
    		}
    		else
    		{
        		// Zero links type: a row for the GPO link table, ordered by its column list.
        		JSONObject linkData = new JSONObject();
        		linkData.put("UNIQUE_ID", uniqueId);
        		linkData.put("FORWARD_LINK_ID",forwardLinkType);
        		linkData.put("BACKUP_ID",backupId);
        		linkData.put("LINKS_TYPE",linksType);
        		linkData.put("FRONTLINK_TYPE", frontLinkType);
        		linkData.put("FRONTLINK_OBJECT_GUID",frontlinkGuid);
        		linkData.put("BACKLINK_OBJECT_GUID",backlinkGuid);
        		linkData.put("STATUS", status);
        		linkData.put("PRIORITY", priority);
        		return writeAttrInfo(gpoLinkAttributesTD, gpoLinkAttrCols, linkData);
    		}
		}
		catch (Exception e)
		{
			LogWriter.backup.severe("BackupUpdater.updateGpoLinkAttrInfo JSONObject formation Error "+e);
		}
		return false;
	}
	
	
	public Boolean updateObjectRecoveryInfo(String uniqueId, Long domainId, Long operationId, RecoveredEntity recoveredEntity)
	{
		try
		{
			JSONObject recoveryData = new JSONObject();
			recoveryData.put("RECOVERYINFO_ID", uniqueId);
			recoveryData.put("DOMAIN_ID", domainId);
			recoveryData.put("OPERATION_ID", operationId);
			recoveryData.put("OBJECT_GUID", recoveredEntity.obj.id);
			recoveryData.put("OBJECT_NAME", queryGenerator.escapeImportString(recoveredEntity.obj.name));
			recoveryData.put("OBJECT_LOCATION",queryGenerator.escapeImportString(recoveredEntity.obj.loc));
			recoveryData.put("OBJECT_TYPE",recoveredEntity.obj.type);
			recoveryData.put("SUCCESS", recoveredEntity.obj.success);
			// The two flags pass through the generator's boolean conversion, so they are stored in
			// the form it produces, not as Java booleans.
			recoveryData.put("IS_ALL_ATTRIBUTES_RESTORED",queryGenerator.getBooleanValue(recoveredEntity.obj.isAllAttrsRestored));
			recoveryData.put("IS_REANIMATED",queryGenerator.getBooleanValue(recoveredEntity.obj.isReanimated));
			recoveryData.put("SUCCEEDED_ATTRIBUTES_COUNT",recoveredEntity.obj.succeedAttrCount);
			// Free-text fields and the serialized attribute data are escaped so they are safe
			// inside the delimited row.
			recoveryData.put("RESTORE_DATA", queryGenerator.escapeImportString(JSONObjectUtil.toJsonString(recoveredEntity.attrs)));
						
			return writeAttrInfo(recoverdObjectTableDumper, recoveryCols, recoveryData);
		}
		catch(Exception e)
		{
			LogWriter.recovery.severe("RecoveryManager.updateObjectRecoveryInfo Error while forming JSONObject"+e);
		}
		return false;
	}
	
	public Boolean commitObjectCurrentInfo(String uniqueId, BackupObject lastSnapshot, String changes, int syncStatus, long backupId)
	{
		try
		{
    		JSONObject currData = new JSONObject();
    		currData.put("CURRENTINFO_ID", uniqueId);  		
    		currData.put("OBJECT_GUID", lastSnapshot.objId.toString());
    		currData.put("LINK_ID", lastSnapshot.linkId);
    		currData.put("COUNT", lastSnapshot.cnt);
    		// changes is expected to be a hex string already; only the prefix is added here.
    		currData.put("CHANGE_MASK", this.hexPrepender+changes);
    		currData.put("CHANGE_DATA", queryGenerator.escapeImportString(lastSnapshot.data.toString()));
    		currData.put("LINKS_DATA", queryGenerator.escapeImportString(lastSnapshot.linksData.toString()));
    		currData.put("PREFERENCE_DATA", queryGenerator.escapeImportString(lastSnapshot.preferenceData.toString()));
    		currData.put("OBJECT_DN", queryGenerator.escapeImportString(lastSnapshot.distinguishedName));
    		// A null SID becomes an empty string. Putting null would drop the key and make
    		// writeAttrInfo fail. This also changes the caller's snapshot object.
    		lastSnapshot.objectSid = ((lastSnapshot.objectSid != null) ? lastSnapshot.objectSid : "");
    		currData.put("OBJECT_SID", lastSnapshot.objectSid);
    		currData.put("PARENT_GUID", lastSnapshot.ouId);
    		currData.put("OBJECT_TYPE", lastSnapshot.objTyp.maskValue);
    		currData.put("CHANGE_TYPE", lastSnapshot.changeTyp);
    		currData.put("SYNC_STATUS", syncStatus);
    		currData.put("IS_BACKUP_SET", BackupUtil.getIsBackupSet(lastSnapshot));
    		currData.put("BACKUP_ID", backupId);
			currData.put("OBJECT_NAME", queryGenerator.escapeImportString(lastSnapshot.objNam));

    		
    		return writeAttrInfo(currentDataTableDumper, currCols , currData);
		}
		catch(Exception e)
		{
			LogWriter.backup.severe("BackupUpdater.commitObjectVersion Error while forming JSONObject"+e);
		}
		return false;
	}
	
	public Boolean commitObjectMetaVersionInfo(BackupObject backupObject) 
	{
		try 
		{
    		JSONObject metaData = new JSONObject();
    		// Same null-to-empty replacement as in commitObjectCurrentInfo, and it also changes
    		// the caller's object.
    		backupObject.objectSid = ((backupObject.objectSid != null) ? backupObject.objectSid : "");
    		metaData.put("OBJECT_SID", backupObject.objectSid);
    		metaData.put("OBJECT_GUID", backupObject.objId.toString());
    		metaData.put("LINK_ID", backupObject.linkId);
    		metaData.put("OBJECT_NAME", queryGenerator.escapeImportString(backupObject.objNam));
    		metaData.put("PARENT_GUID", backupObject.ouId);
    		metaData.put("OBJECT_TYPE", backupObject.objTyp.maskValue);
    		metaData.put("CHANGE_TYPE", backupObject.changeTyp);
    		// For a parent DN that marks a deleted object, the location is the canonical name of
    		// the DN recovered from it; otherwise the stored OU name is used.
    		metaData.put("OBJECT_LOCATION", queryGenerator.escapeImportString(LdapUtil.isObjectDeleted(backupObject.parentDN) ? 
    															LdapUtil.getCanonicalName(LdapUtil.getDistinguishedNameFromDeletedDN(backupObject.parentDN)) : backupObject.ouNam));
    		
    		return writeAttrInfo(metaVersionDataTableDumper, metaVerCols, metaData);
		}
		catch (Exception e) 
		{
			LogWriter.backup.severe("BackupUpdater.commitObjectMetaVersionInfo Error while forming JSONObject "+e);
		}
		return false;
	}
	
	public Boolean commitObjectVersion(String uniqueId, BackupObject backupObject, BackupImpl backupHook) 
	{
		try 
		{
    		JSONObject verData = new JSONObject();
    		verData.put("UNIQUE_ID", uniqueId);
    		// The OBJECT_GUID column receives the CURRENTINFO_ID recorded in backupHook for this
    		// object, not the GUID itself. The lookup must find an entry; a failure is caught and
    		// false is returned.
    		verData.put("OBJECT_GUID", backupHook.backedupObjectsData.get(backupObject.objId.toString()).get("CURRENTINFO_ID"));
    		verData.put("BACKUP_ID", backupObject.backupId);
    		verData.put("CHANGE_ID", backupObject.changeId);
    		verData.put("LINK_ID", backupObject.linkId);
    		// The mask is turned into hex here, then given the generator's hex prefix.
    		verData.put("CHANGE_MASK", this.hexPrepender + BitSetUtil.bitSetToHexadecimalString(backupObject.changeMask));
    		verData.put("CHANGE_DATA", queryGenerator.escapeImportString(backupObject.data.toString()));
    		verData.put("LINKS_DATA", queryGenerator.escapeImportString(backupObject.linksData.toString()));
    		return writeAttrInfo(versionDataTableDumper, verCols, verData);
		}
		catch(Exception e)
		{
			LogWriter.backup.severe("BackupUpdater.commitObjectVersion Error in forming JSONObject "+e);
		}
		return false;
	}
	
	/**
	 * Writes the meta-version, version, current and attribute writers in that order. The ranged
	 * and GPO link writers are not part of this group.
	 */
	public void writeBackupDataToFile()
	{
		metaVersionDataTableDumper.writeToFile();
		
		versionDataTableDumper.writeToFile();
		
		currentDataTableDumper.writeToFile();		
		
		attributeInfoTableDumper.writeToFile();		
	
	}
	
	/**
	 * Dumps the same four writers in the same order as writeBackupDataToFile.
	 */
	public void importBackupDataToDB()
	{
		metaVersionDataTableDumper.dumpDataBase();
		
		versionDataTableDumper.dumpDataBase();
		
		currentDataTableDumper.dumpDataBase();		
		
		attributeInfoTableDumper.dumpDataBase();		

	}
	
	public void importTempTableDataToDB()
	{
		// Needs both temp writers, which tempTableWriterObjInit creates together.
		tempTableObjCur.dumpDataBase();
		tempTableObjVer.dumpDataBase();
	}
	
	public void importTempCurrentInfoTableDataToDB()
	{
		tempTableObjCur.dumpDataBase();
	}
	
	public void importRecoveryDataToDB()
	{
		recoverdObjectTableDumper.dumpDataBase();
	}
	
	public void importVerTableToDB()
	{
		tempTableObjVer.dumpDataBase();
	}

	public void importAttribTableToDB()
	{
		attributeInfoTableDumper.dumpDataBase();
	}


	/**
	 * Two-field row of id and escaped DN. With no try/catch, write failures reach the caller, and
	 * the current-info temp writer must be created first.
	 */
	public void updateCurrentInfoDn(Long currentInfoId, String objectDN) 
	{
		String data = currentInfoId + this.delimiter +
					queryGenerator.escapeImportString(objectDN);
		tempTableObjCur.writeData(data, isBatchEnabled);
	}

	public void updateCurrentInfowithBid(long currentInfoId,long syncStatus,long backupId) 
	{
		// Three-field row of id, sync status and backup id, written through the same temp writer
		// as updateCurrentInfoDn.
		String data = currentInfoId + this.delimiter +
					syncStatus + this.delimiter +
					backupId;
		tempTableObjCur.writeData(data, isBatchEnabled);
	}
}
