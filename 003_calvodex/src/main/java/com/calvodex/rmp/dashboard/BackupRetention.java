/*
 * Folds the changes recorded in a domain's backups, bounded by retBackupId, into the domain's base
 * backup. The constructor reads baseBackupId and reserves an operation id. rebaseBackups then
 * pages through changed object GUIDs with getBackupRebaseQuery and merges each object's latest
 * attribute changes onto its base version. It writes the results through two FiletoDBImporter
 * instances, and finalUpdate imports them, copies merged columns from a temporary _merge table
 * onto the version table, and rebases and prunes ranged-attribute rows. totalObjectCount is shared
 * state: rebaseBackups raises it for objects new to the base backup, and updateBaseBackupCount
 * adds the base row's COUNTS before updateBaseBackupTimestamp stores it.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.rangedattributes.BackwardLink;
import com.calvodex.rmp.ad.rangedattributes.ForwardLink;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.OperationsUtil;
import com.calvodex.rmp.common.querygenerator.FiletoDBImporter;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.constants.DataStoreType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationExecutor;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedule Retention is used to delete backups.
 * Process is to merge the backups and remove associative
 * informations and update the start time and count of that
 * particular object.
 */
public class BackupRetention
{
    /**
     * domainId is the id of the domain
     */
    public Long domainId;
    /**
     * retBackupId is the backup id to be removed
     */
    public Long retBackupId;
    /**
     * baseBackupId is the backup id in which merging is done
     */
    public Long baseBackupId;
    /**
     * totalObjectCount is the total counts of the all object changes
     */
    public Integer totalObjectCount;
    /**
     * operation info is used to update the time taken in the OperationInfoTable
     */
    OperationInfo opInfo;
    /**
     * operation is the name of the OperationInfo Table name
     */
    String operation;
    /**
     * attributePrefix specifies the prefix letter to modify and newChange and previous attribute values.
     */
    public ArrayList<String> attributePrefix;
    /**
     * determine rebasing is done for retention or merging
     */
    public boolean isMerger;

    /**
     * BackupRetention Constructor intializes the value of domainId, retBackupId, initbackupId
     * @param domainId    : DomainId of the backup
     * @param retBackupId : backup id up to which backups are retained
     */
    public BackupRetention(long domainId, long retBackupId)
    {
        LogWriter.general.info("Backup Retention," + domainId + "," + retBackupId);
        this.domainId = domainId;
        this.retBackupId = retBackupId;
        // The base backup is the domain's initial backup as BackupUtil reports it; every rebase,
        // count update and timestamp update in this class writes into that backup's rows.
        this.baseBackupId = BackupUtil.getInitBackupId(domainId);
        totalObjectCount = 0;
        operation = "RMPOperationInfo";
        attributePrefix = new ArrayList<>();
        attributePrefix.add("b");
        // A fresh OPERATION_ID is drawn from DBUtil.getUVH for RMPOperationInfo at construction,
        // so each instance owns one operation id; addOperationToTable inserts a row under it and
        // updateOperationTable later updates the row by that id.
        opInfo = new OperationInfo(Long.valueOf(domainId), OperationType.Retention, OperationExecutor.getExecutor(OperationExecutor.Scheduler), StatusId.InitiateBackupRetention.value, Long.parseLong(DBUtil.getUVH(operation, "OPERATION_ID").toString()));
        // With isMerger false, rebaseBackups uses retention rules: the newest backup id supplies
        // LINK_ID and link arrays are rebuilt. A caller that sets it true gets the merger rules
        // instead.
        isMerger = false;
    }
    public BackupRetention(Long domainId, Long mergeId, Long baseId)
    {

    }

    public BackupRetention()
    {

    }

    /**
     * deleteRangedAttributeEntries is used to remove ranged attribute changes which is done
     * as merge type for that particular backup.
     */
    public void deleteRangedAttributeEntries()
    {
        // Runs last in finalUpdate, after rebaseRangedAttributes has set BACKUP_ID to baseBackupId
        // on the rows it selected. The baseBackupId criterion here compares against that value.
        // Failures are only logged, so finalUpdate still returns normally.
        try
        {
            LogWriter.general.info("Retention- delete ranged attributes entries domainId: " + domainId);
            String tableName = "RMPRangedAttributesNew_" + domainId;
            // The retBackupId bound, the baseBackupId criterion and the LINKS_TYPE criterion are
            // ANDed into a single Persistence.delete on the per-domain
            // RMPRangedAttributesNew_<domainId> table.
            Criteria backupIDCriteria = new Criteria(Column.getColumn(tableName, "BACKUP_ID"), (Object) retBackupId, 6);
            Criteria initBackupCriteria = new Criteria(Column.getColumn(tableName, "BACKUP_ID"), (Object) baseBackupId, 1);
            Criteria linkTypeCriteria = new Criteria(Column.getColumn(tableName, "LINKS_TYPE"), (Object) 0, 1);
            Persistence per = CommonUtil.getPersistence();
            per.delete(backupIDCriteria.and(linkTypeCriteria).and(initBackupCriteria));
        }
        catch (Exception e)
        {
            LogWriter.general.severe("deleteRangedAttributeEntries:" + e.getMessage());
        }
    }

    /**
     * addOperationToTable is used to add a operation entry in the OperationInfo Table
     */
    public void addOperationToTable()
    {
        try
        {

            // Builds one RMPOperationInfo row from opInfo with COUNTS and TIME_TAKEN zeroed and
            // DATA set to an empty JSON object. finalUpdate calls this only after
            // waitForRunningOperations returns. Exceptions are printed and swallowed, so a failed
            // write does not stop the rebase.
            DataObject obj = new WritableDataObject();
            Row row = new Row(operation);
            row.set("OPERATION_ID", opInfo.operationId);
            row.set("DOMAIN_ID", domainId);
            // OPERATION_TYPE and STATUS are stored as enum ordinals, so reordering OperationType
            // or the status enum changes how stored rows read back.
            row.set("OPERATION_TYPE", opInfo.operationType.ordinal());
            row.set("COUNTS", 0);
            row.set("START_TIME", opInfo.startTimeToTimestamp());
            row.set("TIME_TAKEN", 0);
            row.set("STATUS", opInfo.status.ordinal());
            row.set("STATUS_ID", Long.valueOf(opInfo.statusId));
            row.set("INITIATOR", opInfo.initiator);
            row.set("DATA", "{}");
            obj.addRow(row);
            Persistence per = CommonUtil.getPersistence();
            per.update(obj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * updateOperationTable is used to update time taken for the schedule Retention
     */
    public void updateOperationTable()
    {
        try
        {
            // finish is given 0 and RetentionComplete, and the resulting status, status id and
            // time taken are written to the row keyed by opInfo.operationId. The update matches
            // nothing unless addOperationToTable has already created that row.
            opInfo.finish(0, StatusId.RetentionComplete.value, OperationStatus.Completed);
            UpdateQuery upd = new UpdateQueryImpl(operation);
            upd.setCriteria(new Criteria(Column.getColumn(operation, "OPERATION_ID"), opInfo.operationId, 0));
            upd.setUpdateColumn("STATUS", opInfo.status.ordinal());
            upd.setUpdateColumn("STATUS_ID", opInfo.statusId);
            upd.setUpdateColumn("TIME_TAKEN", opInfo.timeTaken);
            Persistence per = CommonUtil.getPersistence();
            per.update(upd);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * updateBaseBackupTimestamp is used to update time and count of the object Id in which
     * we do merging of the two backups.
     *
     * @param backupId : backupid of merged backups
     * @param obj      : dataobject of the merged backup
     * @param newCount :counts of the object type changes
     */
    public void updateBaseBackupTimestamp(long backupId, DataObject obj, ArrayList<Integer> newCount)
    {
        String operation = "RMPOperationInfo";
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable(operation));
            query.addSelectColumn(Column.getColumn(operation, "*"));
            Criteria crit1 = new Criteria(Column.getColumn(operation, "OPERATION_ID"), (Object) backupId, 0);
            Criteria domainCrit = new Criteria(Column.getColumn(operation, "DOMAIN_ID"), (Object) domainId, 0);
            Criteria baseCrit = new Criteria(Column.getColumn(operation, "OPERATION_ID"), (Object) baseBackupId, 0);
            // Nothing is written when obj is empty. Otherwise the START_TIME of backupId's row in
            // obj, for this domain, is copied onto the base backup's row, so the base backup takes
            // the start time of the backup folded into it.
            if (!obj.isEmpty())
            {
                // If obj has no row for backupId in this domain, row is null and row.get throws;
                // the exception is printed and no update is issued.
                Row row = obj.getRow(operation, crit1.and(domainCrit));
                UpdateQuery upd = new UpdateQueryImpl(operation);
                upd.setUpdateColumn("START_TIME", row.get("START_TIME"));
                upd.setCriteria(domainCrit.and(baseCrit));
                // updateBaseBackupCount runs while this column is being set, before COUNTS is set,
                // and it adds the base row's stored COUNTS into totalObjectCount. COUNTS therefore
                // receives the base count plus the objects rebaseBackups found new, e.g. 40 plus 5
                // gives 45. A second call on the same instance adds the base count again.
                upd.setUpdateColumn("DATA", (updateBaseBackupCount(newCount)).toString());
                upd.setUpdateColumn("COUNTS", totalObjectCount);
                Persistence per = CommonUtil.getPersistence();
                per.update(upd);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * getBaseBackupRow is used to get Row of the base backupId
     *
     * @return row of the base backup id
     */
    public Row getBaseBackupRow()
    {
        String operation = "RMPOperationInfo";
        try
        {
            // Reads the one RMPOperationInfo row whose OPERATION_ID is baseBackupId within this
            // domain. It returns null both when no such row exists and when the query fails, so
            // callers cannot tell the two cases apart.
            SelectQuery query = new SelectQueryImpl(Table.getTable(operation));
            query.addSelectColumn(Column.getColumn(operation, "*"));
            Criteria domainCrit = new Criteria(Column.getColumn(operation, "DOMAIN_ID"), (Object) domainId, 0);
            Criteria initCrit = new Criteria(Column.getColumn(operation, "OPERATION_ID"), (Object) baseBackupId, 0);
            query.setCriteria(initCrit.and(domainCrit));
            Persistence per = CommonUtil.getPersistence();
            DataObject obj = per.get(query);
            if (obj.isEmpty())
            {
                return null;
            }
            return obj.getFirstRow(operation);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * getBaseBackupInfo is used to get backup information as an array
     *
     * @param operation is the id of the operation type
     * @return jsonArray of the Base backup Information
     */
    public JSONArray getBaseBackupInfo(int operation)
    {
        try
        {
            // The array is positional: the operation argument, then COUNTS, STATUS, START_TIME
            // converted by DateUtil.getUtcDate, TIME_TAKEN, INITIATOR, OPERATION_ID, STATUS_ID and
            // DOMAIN_ID. Readers depend on this order. With no base row, row is null, the first
            // get throws and null is returned.
            Row row = getBaseBackupRow();
            JSONArray operationInfo = new JSONArray();
            operationInfo.put(operation);
            operationInfo.put(row.get("COUNTS"));
            operationInfo.put(row.get("STATUS"));
            operationInfo.put(DateUtil.getUtcDate((Timestamp) row.get("START_TIME")));
            operationInfo.put(row.get("TIME_TAKEN"));
            operationInfo.put(row.get("INITIATOR"));
            operationInfo.put(row.get("OPERATION_ID"));
            operationInfo.put(row.get("STATUS_ID"));
            operationInfo.put(row.get("DOMAIN_ID"));
            return operationInfo;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * updateBaseBackupCount is used to update the count values of the object counts into Data Column
     *
     * @param newCount : new count
     * @return Jsonarray of the updated Backup
     */
    public JSONArray updateBaseBackupCount(ArrayList<Integer> newCount)
    {
        try
        {
            JSONArray baseArray = new JSONArray();
            Row row = getBaseBackupRow();
            // DATA holds a JSON array indexed by ObjectType ordinal, and each element is an array
            // indexed by ChangeType ordinal.
            baseArray = new JSONArray(row.get("DATA").toString());
            for (ObjectType type : ObjectType.values())
            {
                // Object types past the end of the stored array are skipped rather than appended,
                // so a DATA array shorter than ObjectType.values() keeps its length.
                if (type.ordinal() < baseArray.length())
                {
                    JSONArray typeArry = new JSONArray(baseArray.get(type.ordinal()).toString());
                    // The same newCount entry is added to both the Added slot and the UnTracked
                    // slot. For example, a type with Added 2 and UnTracked 1 and a newCount of 3
                    // becomes Added 5 and UnTracked 4. newCount needs an entry for every ordinal
                    // inside the stored array; otherwise get throws and the method returns null.
                    typeArry.put(ChangeType.Added.ordinal(), typeArry.getInt(ChangeType.Added.ordinal()) + newCount.get(type.ordinal()));
                    typeArry.put(ChangeType.UnTracked.ordinal(), typeArry.getInt(ChangeType.UnTracked.ordinal()) + newCount.get(type.ordinal()));
                    baseArray.put(type.ordinal(), typeArry);
                }
            }
            // This side effect is used by updateBaseBackupTimestamp: the base row's COUNTS is
            // added to totalObjectCount on every call, independent of newCount.
            totalObjectCount += Integer.parseInt(row.get("COUNTS").toString());
            return baseArray;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * updateBackupStat is used to update the backup stat of the domain
     *
     * @param backupCount : count of the backup to be removed
     * @return : total count of the backup after the deletion
     */
    public int updateBackupStat(int backupCount)
    {
        int total = 0;
        try
        {
            String stat = "RMPBackupStat";
            // Subtracts backupCount from the domain's TOTAL_BACKUP in RMPBackupStat and writes the
            // difference back; for example, 10 stored and 3 removed leaves 7. The result is not
            // clamped, so removing more than is stored gives a negative total.
            Row backupStat = BackupUtil.getBackupStat(domainId);
            UpdateQuery upd = new UpdateQueryImpl(stat);
            Criteria domainC = new Criteria(Column.getColumn(stat, "DOMAIN_ID"), (Object) domainId, 0);
            total = Integer.parseInt(backupStat.get("TOTAL_BACKUP").toString());
            total = total - backupCount;
            upd.setUpdateColumn("TOTAL_BACKUP", total);
            upd.setCriteria(domainC);
            Persistence per = CommonUtil.getPersistence();
            per.update(upd);
        }
        catch (Exception e)
        {
            // On failure the error is logged, and the returned total is whatever was computed
            // before the exception: 0 if the stat row could not be read, or the new total if only
            // the update failed.
            LogWriter.general.severe("Schedule Retention updateBackupStat:" + e.getMessage());
        }
        return total;
    }

    public void removeBackupFromStore(ArrayList backups)
    {
        // Each element must be a Long backup id, or the cast throws out of this method. An empty
        // list removes nothing.
        for (int i = 0; i < backups.size(); i++)
        {
            // The store id is the RecentOperationInfo store id offset by the domain id, so each
            // domain's entries are removed from its own client-sync store.
            Integer storeId = DataStoreType.RecentOperationInfo.id + domainId.intValue();
            ClientSyncManager.remove("0", storeId, ((Long) backups.get(i)).longValue());
        }
    }

    /**
     * @param startIndex : start index of the page of objects to read
     * @param endIndex   : end index of the page of objects to read
     * @return : Query to get merged ObjVerInfo Table
     */
    public SelectQuery getBackupRebaseQuery(int startIndex, int endIndex)
    {
        String attTable = "RMPAttributesBackupInfo_" + domainId;
        String objTable = "RMPObjVerInfo_" + domainId;
        try
        {
            // The query is built in three levels. This inner query pages distinct OBJECT_GUIDs
            // from RMPObjVerInfo_<domainId> whose BACKUP_ID passes the retBackupId and
            // baseBackupId bounds. It is sorted by GUID so that a given start index always maps to
            // the same GUIDs.
            SelectQuery innerQuery = new SelectQueryImpl(Table.getTable(objTable));
            innerQuery.addSelectColumn(Column.getColumn(objTable, "OBJECT_GUID"));
            GroupByColumn gbc = new GroupByColumn(Column.getColumn(objTable, "OBJECT_GUID"), false);
            List<GroupByColumn> gbcs = new ArrayList<GroupByColumn>();
            gbcs.add(gbc);
            Criteria backupCriteria = new Criteria(Column.getColumn(objTable, "BACKUP_ID"), retBackupId, 6);
            backupCriteria = backupCriteria.and(new Criteria(Column.getColumn(objTable, "BACKUP_ID"), baseBackupId, 5));
            innerQuery.setGroupByClause(new GroupByClause(gbcs));
            innerQuery.setCriteria(backupCriteria);
            // The page length is fixed at 100, which matches batchSize in rebaseBackups; that
            // method ends paging when a page yields fewer objects than that.
            Range range = new Range(startIndex, 100);
            innerQuery.setRange(range);
            innerQuery.addSortColumn(new SortColumn(Column.getColumn(objTable, "OBJECT_GUID"), true));
            DerivedTable pagedGuidTable = new DerivedTable("PAGEDGUIDTABLE", innerQuery);
            SelectQuery pagedGuidQuery = new SelectQueryImpl(pagedGuidTable);
            pagedGuidQuery.addSelectColumn(Column.getColumn("PAGEDGUIDTABLE", "OBJECT_GUID"));
            SelectQuery query = new SelectQueryImpl(Table.getTable(attTable));
            query.addSelectColumn(Column.getColumn(attTable, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(attTable, "ATTRIB_ID"));
            query.addSelectColumn(Column.getColumn(attTable, "CHANGE_ID"));
            // For each object, change id and attribute, MAX(BACKUP_ID) aliased latest_backup picks
            // the newest backup within the same bounds that touched that attribute. For example,
            // attribute 12 of one object changed in backups 7 and 9 under the same change id
            // yields a single row with latest_backup 9.
            Column maxBackup = Column.getColumn(attTable, "BACKUP_ID").maximum();
            maxBackup.setColumnAlias("latest_backup");
            query.addSelectColumn(maxBackup);
            GroupByColumn objId = new GroupByColumn(Column.getColumn(attTable, "OBJECT_GUID"), false);
            GroupByColumn chId = new GroupByColumn(Column.getColumn(attTable, "CHANGE_ID"), false);
            GroupByColumn attId = new GroupByColumn(Column.getColumn(attTable, "ATTRIB_ID"), false);
            List<GroupByColumn> groupbyList = new ArrayList<GroupByColumn>();
            groupbyList.add(objId);
            groupbyList.add(chId);
            groupbyList.add(attId);
            query.setGroupByClause(new GroupByClause(groupbyList));
            Criteria backupIdCriteria = new Criteria(Column.getColumn(attTable, "BACKUP_ID"), (Object) (retBackupId), 6);
            backupIdCriteria = backupIdCriteria.and(new Criteria(Column.getColumn(attTable, "BACKUP_ID"), (Object) (baseBackupId), 5));
            // Restricts the attribute rows to the GUIDs of the current page, so one call returns
            // attribute rows for at most 100 objects.
            Criteria guidCriteria = new Criteria(Column.getColumn(attTable, "OBJECT_GUID"), (new DerivedColumn("OBJECT_GUID", pagedGuidQuery)), 8, false);
            query.setCriteria(backupIdCriteria.and(guidCriteria));
            DerivedTable derTable = new DerivedTable("temp", query);
            SelectQuery finalQuery = new SelectQueryImpl(derTable);
            // Joining back to the version table on GUID, latest_backup and CHANGE_ID fetches
            // LINK_ID, CHANGE_DATA and LINKS_DATA of the version that holds each attribute's
            // latest change. rebaseBackups reads these column names and the latest_backup alias.
            finalQuery.addJoin(new Join(derTable, Table.getTable(objTable), new String[]{"OBJECT_GUID", "latest_backup", "CHANGE_ID"}, new String[]{"OBJECT_GUID", "BACKUP_ID", "CHANGE_ID"}, 2));
            finalQuery.addSelectColumn(Column.getColumn(derTable.getTableAlias(), "*"));
            finalQuery.addSelectColumn(Column.getColumn(objTable, "LINK_ID"));
            finalQuery.addSelectColumn(Column.getColumn(objTable, "CHANGE_DATA"));
            finalQuery.addSelectColumn(Column.getColumn(objTable, "LINKS_DATA"));
            finalQuery.addSortColumn(new SortColumn(Column.getColumn(derTable.getTableAlias(), "OBJECT_GUID"), true));
            RelationalAPI relapi = RelationalAPI.getInstance();
            relapi.getSelectSQL(finalQuery);
            return finalQuery;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * getRangedAttributesRebaseQuery is used to get Query of the RangedTable
     *
     * @param type : links type of the ranged attribute entries to select
     * @return : query of the backup query with particular Type
     */
    public SelectQuery getRangedAttributesRebaseQuery(int type)
    {
        String rangedTable = "RMPRangedAttributesNew_" + domainId;
        try
        {
            // The left table holds ranged-attribute rows within the retBackupId and baseBackupId
            // bounds that have the requested LINKS_TYPE. The right table holds the greatest
            // BACKUP_ID within the same bounds for each backlink GUID, frontlink GUID and forward
            // link id.
            SelectQuery leftquery = new SelectQueryImpl(Table.getTable(rangedTable));
            leftquery.addSelectColumn(Column.getColumn(rangedTable, "*"));
            Criteria backupIdCriteria = new Criteria(Column.getColumn(rangedTable, "BACKUP_ID"), (Object) (retBackupId), 6);
            backupIdCriteria = backupIdCriteria.and(new Criteria(Column.getColumn(rangedTable, "BACKUP_ID"), (Object) (baseBackupId), 1));
            Criteria linksCriteria = new Criteria(Column.getColumn(rangedTable, "LINKS_TYPE"), (Object) (0), 1);
            leftquery.setCriteria(backupIdCriteria.and(linksCriteria.and(Column.getColumn(rangedTable, "LINKS_TYPE"), (Object) type, 0)));
            DerivedTable leftTable = new DerivedTable("leftTable", leftquery);
            SelectQuery rightquery = new SelectQueryImpl(Table.getTable(rangedTable));
            Column maxBackup = Column.getColumn(rangedTable, "BACKUP_ID").maximum();
            maxBackup.setColumnAlias("maxBackup");
            GroupByColumn fwdId = new GroupByColumn(Column.getColumn(rangedTable, "FORWARD_LINK_ID"), false);
            GroupByColumn frID = new GroupByColumn(Column.getColumn(rangedTable, "FRONTLINK_OBJECT_GUID"), false);
            GroupByColumn bkId = new GroupByColumn(Column.getColumn(rangedTable, "BACKLINK_OBJECT_GUID"), false);
            List<GroupByColumn> gbcs = new ArrayList<GroupByColumn>();
            gbcs.add(bkId);
            gbcs.add(frID);
            gbcs.add(fwdId);
            rightquery.setGroupByClause(new GroupByClause(gbcs));
            rightquery.setCriteria(backupIdCriteria.and(new Criteria(Column.getColumn(rangedTable, "LINKS_TYPE"), (Object) (0), 1)));
            rightquery.addSelectColumn(maxBackup);
            rightquery.addSelectColumn(Column.getColumn(rangedTable, "FORWARD_LINK_ID"));
            rightquery.addSelectColumn(Column.getColumn(rangedTable, "FRONTLINK_OBJECT_GUID"));
            rightquery.addSelectColumn(Column.getColumn(rangedTable, "BACKLINK_OBJECT_GUID"));
            rightquery.setCriteria(linksCriteria.and(backupIdCriteria));
            DerivedTable rightTable = new DerivedTable("rightTable", rightquery);
            SelectQuery finalquery = new SelectQueryImpl(leftTable);
            // Type 1 yields only UNIQUE_ID, which rebaseRangedAttributes uses to pick the rows it
            // moves. Any other type yields the link triple, which getRangedRebaseRemoveQuery uses
            // to match base rows.
            if (type == 1)
            {
                finalquery.addSelectColumn(Column.getColumn(leftTable.getTableAlias(), "UNIQUE_ID"));
            }
            else
            {
                finalquery.addSelectColumn(Column.getColumn(leftTable.getTableAlias(), "FORWARD_LINK_ID"));
                finalquery.addSelectColumn(Column.getColumn(leftTable.getTableAlias(), "FRONTLINK_OBJECT_GUID"));
                finalquery.addSelectColumn(Column.getColumn(leftTable.getTableAlias(), "BACKLINK_OBJECT_GUID"));
            }
            // Matching BACKUP_ID to maxBackup keeps a left row only when it comes from the newest
            // backup for its link triple. For example, a triple changed in backups 8 and 11 keeps
            // only the row from 11, and only if that row has the requested type.
            Join join = new Join(leftTable, rightTable, new String[]{"BACKUP_ID", "FORWARD_LINK_ID", "FRONTLINK_OBJECT_GUID", "BACKLINK_OBJECT_GUID"}, new String[]{"maxBackup", "FORWARD_LINK_ID", "FRONTLINK_OBJECT_GUID", "BACKLINK_OBJECT_GUID"}, 2);
            finalquery.addJoin(join);
            return finalquery;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public SelectQuery getInitRangedQuery()
    {
        // Selects every column of the base backup's ranged-attribute rows with LINKS_TYPE 1;
        // getRangedRebaseRemoveQuery joins these against the latest LINKS_TYPE 2 changes.
        String rangedTable = "RMPRangedAttributesNew_" + domainId;
        SelectQuery query = new SelectQueryImpl(Table.getTable(rangedTable));
        query.addSelectColumn(Column.getColumn(rangedTable, "*"));
        Criteria initBackupCriteria = new Criteria(Column.getColumn(rangedTable, "BACKUP_ID"), (Object) baseBackupId, 0);
        Criteria linktypeCrit = new Criteria(Column.getColumn(rangedTable, "LINKS_TYPE"), (Object) 1, 0);
        query.setCriteria(linktypeCrit.and(initBackupCriteria));
        return query;
    }

    /**
     * rebaseRangedAttributes is used to rebase the ranged attributes changes
     * to the initial backupId
     */
    public void rebaseRangedAttributes() throws Exception
    {
        String rangedTable = "RMPRangedAttributesNew_" + domainId;
        try
        {
            LogWriter.general.info("Retention- Rebase started for ranged attributes domainId: " + domainId);
            // Both subqueries are built before any change is made: addQuery names the latest
            // LINKS_TYPE 1 rows, and delQuery names the base rows whose triple's latest change has
            // LINKS_TYPE 2.
            SelectQuery addQuery = getRangedAttributesRebaseQuery(1);
            SelectQuery delQuery = getRangedRebaseRemoveQuery();
            UpdateQuery upd = new UpdateQueryImpl(rangedTable);
            upd.setUpdateColumn("BACKUP_ID", baseBackupId);
            Criteria addCrit = new Criteria(Column.getColumn(rangedTable, "UNIQUE_ID"), new DerivedColumn("UNIQUE_ID", addQuery), 8);
            Criteria remCrit = new Criteria(Column.getColumn(rangedTable, "UNIQUE_ID"), new DerivedColumn("UNIQUE_ID", delQuery), 8);
            upd.setCriteria(addCrit);
            Persistence per = CommonUtil.getPersistence();
            // The update that moves rows to baseBackupId is issued before the delete. Each
            // criterion embeds its subquery, which is evaluated when that statement runs, so the
            // delete sees the table as the update left it.
            per.update(upd);
            per.delete(remCrit);
            LogWriter.general.info("Retention- Rebase ended for ranged attributes domainId: " + domainId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The exception is rethrown after printing, so finalUpdate stops before
            // deleteRangedAttributeEntries and the caller of rebaseBackups sees the failure.
            throw e;
        }
    }

    /**
     * getRangedRebaseRemoveQuery is used to get Query of the initial backup's
     * ranged attribute entries which were removed in the merged backups
     *
     * @return : Query to remove the ranged attributes from the initial backup
     */
    public SelectQuery getRangedRebaseRemoveQuery()
    {
        try
        {
            // Returns the UNIQUE_IDs of base-backup LINKS_TYPE 1 rows whose link triple matches a
            // latest LINKS_TYPE 2 row, or null if building the query fails.
            SelectQuery delQuery = getRangedAttributesRebaseQuery(2);
            DerivedTable remRows = new DerivedTable("remrows", delQuery);
            DerivedTable initRows = new DerivedTable("initRows", getInitRangedQuery());
            SelectQuery retQuery = new SelectQueryImpl(initRows);
            retQuery.addSelectColumn(Column.getColumn(initRows.getTableAlias(), "UNIQUE_ID"));
            Join join = new Join(initRows, remRows, new String[]{"FORWARD_LINK_ID", "FRONTLINK_OBJECT_GUID", "BACKLINK_OBJECT_GUID"}, new String[]{"FORWARD_LINK_ID", "FRONTLINK_OBJECT_GUID", "BACKLINK_OBJECT_GUID"}, 2);
            retQuery.addJoin(join);
            return retQuery;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * getBaseBackupDO is used to get the DataObject of the object GUID
     *
     * @param guids : objectGUID
     * @return : DataObject of the objectGUID in the INITIAL BackupId
     */
    public DataObject getBaseBackupDO(Set guids)
    {
        String objTable = "RMPObjVerInfo_" + domainId;
        try
        {
            // Loads the base-backup version row of every GUID in the current page in one query, so
            // that getBaseRow can look each object up in memory instead of querying per object.
            // Returns null on failure.
            SelectQuery query = new SelectQueryImpl(Table.getTable(objTable));
            Criteria backupCrit = new Criteria(Column.getColumn(objTable, "BACKUP_ID"), (Object) baseBackupId, 0);
            Criteria guidCrit = new Criteria(Column.getColumn(objTable, "OBJECT_GUID"), (Object) guids.toArray(), 8);
            query.addSelectColumn(Column.getColumn(objTable, "*"));
            query.setCriteria(guidCrit.and(backupCrit));
            Persistence per = CommonUtil.getPersistence();
            return per.get(query);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * getBaseRow is used to get Base row of the objectguid
     *
     * @param dobj : DataObject of the object version rows of the base backup
     * @param guid : objectGUID
     * @return : Base Backup row of the objectGUID
     */
    public RowHelper getBaseRow(DataObject dobj, String guid)
    {
        try
        {
            // Looks up guid inside the DataObject already loaded by getBaseBackupDO. Null means
            // the object has no base-backup version, and rebaseBackups then treats it as new. A
            // null dobj also ends in null through the caught exception, so a failed bulk load
            // makes every object in the page look new.
            String objtab = "RMPObjVerInfo_" + domainId;
            Criteria guidCrit = new Criteria(Column.getColumn(objtab, "OBJECT_GUID"), guid, 0);
            Row row = dobj.getRow(objtab, guidCrit);
            if (row == null)
            {
                return null;
            }
            return new RowHelper(row);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * rebaseBackups is used to rebase backups to INITIAL backup
     * after merging is done
     */
    public void rebaseBackups() throws Exception
    {
        LogWriter.general.info("Retention- Rebase started for domainId: " + domainId);
        // tempdbImporter collects merged rows for objects that already have a base version;
        // finalUpdate applies these onto the existing rows through the _merge table. dbImporter
        // collects version rows for objects new to the base backup, plus one attribute-info row
        // per rebased attribute.
        FiletoDBImporter tempdbImporter = new FiletoDBImporter();
        FiletoDBImporter dbImporter = new FiletoDBImporter();
        dbImporter.backupFileWriterInit(domainId);
        int batchSize = 100;
        String attTable = "RMPAttributesBackupInfo_" + domainId;
        String verTable = "RMPObjVerInfo_" + domainId;
        String tempSuffix = "_merge";
        String tempVerTable = verTable + tempSuffix;
        Connection con = null;
        DataSet dset = null;
        // The temporary version table takes the _merge suffix. It is dropped in finalUpdate on
        // success, or in the catch block below on failure.
        DBUtil.createTable(verTable, tempSuffix, null, false, false);
        tempdbImporter.verTableWriterInit(tempVerTable);
        dbImporter.verTableWriterInit(verTable);
        // These are the positions inside each per-version map built below: change data, links
        // data, the list of attribute ids, and the link id.
        int changedataIndex = 0;
        int linkdataIndex = 1;
        int attListIndex = 2;
        int linkIdIndex = 3;
        // This is the highest CHANGE_ID in the base backup. Each object new to the base backup
        // takes the next value; for example, a maximum of 40 gives new objects 41, 42 and so on
        // across all pages.
        int maxChangeID = BackupUtil.getMaxChangeID(domainId, baseBackupId);
        try
        {
            int startIndex = 0;
            int endIndex = startIndex + batchSize;
            boolean isFinished = false;
            while (!isFinished)
            {
                // objectMap is rebuilt for each page. It maps a GUID to a map keyed by
                // "<latest_backup>:<CHANGE_ID>", whose values hold the four indexed entries above.
                // Attribute rows of the same version share one entry, and their ids accumulate in
                // its list.
                HashMap<String, HashMap<String, HashMap>> objectMap = new HashMap<String, HashMap<String, HashMap>>();
                SelectQuery objectQuery = getBackupRebaseQuery(startIndex, endIndex);

                // A new connection is opened for each page and closed at the end of that page's
                // iteration.
                con = RelationalAPI.getInstance().getConnection();
                dset = RelationalAPI.getInstance().executeQuery(objectQuery, con);
                if (dset != null)
                {
                    while (dset.next())
                    {
                        String objectGuid = dset.getAsString("OBJECT_GUID");
                        String backupId = dset.getAsString("latest_backup");
                        String changeId = dset.getAsString("CHANGE_ID");
                        String attributeId = dset.getAsString("ATTRIB_ID");
                        String changeData = dset.getAsString("CHANGE_DATA");
                        String linksData = dset.getAsString("LINKS_DATA");
                        String linkId = dset.getAsString("LINK_ID");
                        if (!objectMap.containsKey(objectGuid))
                        {
                            objectMap.put(objectGuid, new HashMap<String, HashMap>());
                        }
                        // A version's data is stored once, from the first row seen for its key;
                        // later rows with the same key only add their attribute id.
                        if (!objectMap.get(objectGuid).containsKey(backupId + ":" + changeId))
                        {
                            objectMap.get(objectGuid).put(backupId + ":" + changeId, new HashMap());
                            objectMap.get(objectGuid).get(backupId + ":" + changeId).put(changedataIndex, changeData);
                            objectMap.get(objectGuid).get(backupId + ":" + changeId).put(linkdataIndex, linksData);
                            objectMap.get(objectGuid).get(backupId + ":" + changeId).put(attListIndex, new ArrayList<>());
                            objectMap.get(objectGuid).get(backupId + ":" + changeId).put(linkIdIndex, linkId);
                        }
                        ((ArrayList) objectMap.get(objectGuid).get(backupId + ":" + changeId).get(attListIndex)).add(attributeId);

                    }
                    DataObject obj = getBaseBackupDO(objectMap.keySet());
                    for (Map.Entry<String, HashMap<String, HashMap>> object : objectMap.entrySet())
                    {
                        String guid = object.getKey();
                        HashMap<String, HashMap> backups = object.getValue();
                        RowHelper baseBkp = getBaseRow(obj, guid);
                        // Objects with a base version start from its CHANGE_DATA, LINKS_DATA,
                        // CHANGE_MASK and CHANGE_ID. New objects start empty, with a 32-bit mask
                        // and a freshly numbered change id.
                        boolean isBase = baseBkp == null ? false : true;
                        JSONObject newChangeData = isBase ? new JSONObject(baseBkp.getString("CHANGE_DATA")) : new JSONObject();
                        JSONObject newLinksData = isBase ? new JSONObject(baseBkp.getString("LINKS_DATA")) : new JSONObject();
                        String newLinkId = "";
                        long maxbkp = 0;
                        BitSet baseChangeMask = isBase ? baseBkp.getBitSet("CHANGE_MASK") : new BitSet(32);
                        if (!isBase)
                        {
                            maxChangeID += 1;
                        }
                        int chId = isBase ? baseBkp.getInteger("CHANGE_ID") : maxChangeID;
                        // Versions are visited in HashMap iteration order, which Java does not tie
                        // to backup id. The retention LINK_ID choice takes the maximum, so it does
                        // not depend on that order.
                        for (Map.Entry<String, HashMap> backup : backups.entrySet())
                        {
                            HashMap data = backup.getValue();
                            JSONObject changeData = new JSONObject((String) data.get(changedataIndex));
                            JSONObject linksData = new JSONObject((String) data.get(linkdataIndex));
                            Long bkpId = Long.parseLong(backup.getKey().split(":")[0]);

                            // With isMerger false, the LINK_ID of the highest backup id wins; with
                            // isMerger true, getMergerChangeType decides from the accumulated and
                            // incoming change types. && binds tighter than ||, so the two cases do
                            // not mix.
                            if (!isMerger && bkpId > maxbkp || (isMerger && getMergerChangeType(newChangeData, changeData)))
                            {
                                newLinkId = data.get(linkIdIndex).toString();
                                maxbkp = bkpId;
                            }
                            // An empty accumulator, such as a new object on its first version, is
                            // seeded with sid (defaulting to an empty string), dn, and ct when
                            // present. dn is read with get, so a version without dn throws and
                            // aborts the rebase.
                            if (newChangeData.length() == 0)
                            {
                                newChangeData.put("sid", (changeData.has("sid") ? changeData.get("sid") : ""));
                                newChangeData.put("dn", (changeData.get("dn")));
                                if (changeData.has("ct"))
                                {
                                    newChangeData.put("ct", (changeData.get("ct")));
                                }
                            }
                            else if (isMerger && newChangeData.has("ct") && changeData.has("ct"))
                            {
                                // In merger mode, change types are combined by bitwise OR; for
                                // example, 1 and 4 give 5, so the merged object carries every
                                // change bit seen.
                                Integer newChTyp = Integer.parseInt(newChangeData.get("ct").toString()) | Integer.parseInt(changeData.get("ct").toString());
                                newChangeData.put("ct", newChTyp);
                            }
                            ArrayList<String> attIds = (ArrayList<String>) data.get(attListIndex);

                            // Each attribute of this version is applied under every prefix in
                            // attributePrefix; the constructor registers only "b".
                            for (String att : attIds)
                            {
                                for (String attrPrefix : attributePrefix)
                                {
                                    // a link kept in the change data (b<link id>: the linked DNs) merges as the other attributes do
                                    if ((ForwardLink.isForwardLink(Integer.parseInt(att)) || BackwardLink.isBackwardLink(Integer.parseInt(att))) && linksData.has(attrPrefix + att))
                                    {
                                        if (linksData.has(attrPrefix + att))
                                        {
                                            JSONArray rangedVal = new JSONArray(linksData.get(attrPrefix + att).toString());
                                            JSONArray newVal = new JSONArray();
                                            // The stored value is JSON array text. For retention,
                                            // the array is rebuilt as the first element twice,
                                            // then 0, an extra 0 for the Records attribute, then
                                            // baseBackupId; for example, [7, 3, 2, 15] becomes [7,
                                            // 7, 0, base]. For merger, only the backup slot is
                                            // overwritten: index 4 for Records and 3 otherwise.
                                            if (!isMerger)
                                            {
                                                newVal.put(rangedVal.getInt(0));
                                                newVal.put(rangedVal.getInt(0));
                                                newVal.put(0);
                                                if (att.equalsIgnoreCase(Integer.toString(LdapAttribute.Records.ldapAttributeId)))
                                                {
                                                    newVal.put(0);
                                                }
                                                newVal.put(baseBackupId);
                                            }
                                            else
                                            {
                                                if (attrPrefix.equalsIgnoreCase("o"))
                                                {
                                                    newVal = rangedVal;
                                                }
                                                else
                                                {
                                                    newVal = rangedVal;
                                                    if (att.equalsIgnoreCase(Integer.toString(LdapAttribute.Records.ldapAttributeId)))
                                                    {
                                                        newVal.put(4, baseBackupId);
                                                    }
                                                    else
                                                    {
                                                        newVal.put(3, baseBackupId);
                                                    }
                                                }
                                            }
                                            // The array is stored as a string under the prefixed
                                            // key. An attribute-info row with a fresh UNIQUE_ID
                                            // records the attribute against baseBackupId and this
                                            // object's chId, and the change-mask bit is set to
                                            // match.
                                            newLinksData.put(attrPrefix + att, newVal.toString());
                                            dbImporter.updateAttributeInfo(DBUtil.getUVH(attTable, "UNIQUE_ID").toString(), baseBackupId, guid, chId, Integer.parseInt(att));
                                            baseChangeMask.set(Integer.parseInt(att));
                                        }
                                    }
                                    else
                                    {
                                        // Plain attributes, and link attributes absent from
                                        // linksData, take this version's value when present.
                                        // Otherwise the attribute counts as cleared: its mask bit
                                        // is dropped (except under prefix "o"), and any earlier
                                        // value is removed from the accumulator.
                                        if (changeData.has(attrPrefix + att))
                                        {
                                            newChangeData.put(attrPrefix + att, changeData.get(attrPrefix + att));
                                            dbImporter.updateAttributeInfo(DBUtil.getUVH(attTable, "UNIQUE_ID").toString(), baseBackupId, guid, chId, Integer.parseInt(att));
                                            baseChangeMask.set(Integer.parseInt(att));
                                        }
                                        else
                                        {
                                            if (!("o".equals(attrPrefix)))
                                            {
                                                baseChangeMask.set(Integer.parseInt(att), false);
                                            }
                                            if (newChangeData.has(attrPrefix + att))
                                            {
                                                newChangeData.remove(attrPrefix + att);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // After all versions are merged, dn is refreshed from the
                        // distinguishedName attribute if any prefix carries it, so the stored dn
                        // matches the newest merged value.
                        for (String attrPrefix : attributePrefix)
                        {
                            if (newChangeData.has(attrPrefix + LdapAttribute.distinguishedName.ldapAttributeId))
                            {
                                newChangeData.put("dn", newChangeData.get(attrPrefix + LdapAttribute.distinguishedName.ldapAttributeId));
                            }
                        }
                        // Existing objects keep their base UNIQUE_ID; new objects draw a fresh id
                        // from DBUtil.getUVH for the version table.
                        long uniqueId = baseBkp != null ? Long.parseLong(baseBkp.getLong("UNIQUE_ID").toString()) : (Long) DBUtil.getUVH(verTable, "UNIQUE_ID");
                        if (isBase)
                        {
                            tempdbImporter.updateTempTableObjVer(uniqueId, guid, baseBackupId, chId, newLinkId, baseChangeMask, newChangeData, newLinksData);
                        }
                        else
                        {
                            dbImporter.updateTempTableObjVer(uniqueId, guid, baseBackupId, chId, newLinkId, baseChangeMask, newChangeData, newLinksData);
                            // Only objects new to the base backup raise totalObjectCount; merged
                            // existing objects leave it unchanged.
                            totalObjectCount = totalObjectCount + 1;
                        }
                    }
                    // A full page of 100 objects means more may follow, so the window advances by
                    // batchSize, and a short page ends the loop. For example, 250 GUIDs give pages
                    // of 100, 100 and 50; exactly 200 give a third, empty page that ends it.
                    if (objectMap.size() == batchSize)
                    {
                        startIndex = endIndex;
                        endIndex += batchSize;
                    }
                    else
                    {
                        isFinished = true;
                    }
                }
                DBUtil.closeDataSetAndConnection(dset, con);
            }
            // The importers' collected rows are imported only here, after every page has been
            // processed.
            finalUpdate(tempdbImporter, dbImporter, verTable, tempVerTable);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On any failure the temporary table is dropped and the exception rethrown, so callers
            // see the error.
            DBUtil.dropTable(tempVerTable);
            throw e;
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dset, con);
        }
    }

    public void finalUpdate(FiletoDBImporter tempdbImporter, FiletoDBImporter dbImporter, String verTable, String tempVerTable) throws Exception
    {
        // Waits for the domain's running operations before recording this operation and touching
        // any table.
        OperationsUtil.waitForRunningOperations(domainId);
        addOperationToTable();
        LogWriter.general.info("generating txt files completed");
        // The temp importer's rows go into the _merge table and the main rows into the version
        // table, then the attribute-info rows are imported. The _merge table must be filled before
        // updateDB copies from it.
        tempdbImporter.importVerTableToDB();
        dbImporter.importVerTableToDB();
        dbImporter.importBackupDataToDB();
        LogWriter.general.info("import tables completed");
        List<String> updateCols = new ArrayList<>();
        updateCols.add("LINK_ID");
        updateCols.add("CHANGE_MASK");
        updateCols.add("CHANGE_DATA");
        updateCols.add("LINKS_DATA");
        // Only LINK_ID, CHANGE_MASK, CHANGE_DATA and LINKS_DATA are copied from the _merge table
        // into the version table; other columns of existing version rows keep their values.
        DBUtil.updateDB(verTable, tempVerTable, updateCols);
        LogWriter.general.info("update objver table");
        // The temporary table is dropped before the ranged-attribute steps, so a failure in
        // rebaseRangedAttributes leaves the version table already updated.
        DBUtil.dropTable(tempVerTable);
        rebaseRangedAttributes();
        deleteRangedAttributeEntries();
    }

    private boolean getMergerChangeType(JSONObject newChangeData, JSONObject changeData)
    {
        try
        {
            // Returns true when the incoming version should supply LINK_ID in merger mode. That is
            // the case when the accumulator has no change type yet, when the incoming type equals
            // Deleted's mask, or when the accumulated type equals Modified's. It returns false
            // while the accumulated type has any Created, Added or ReAdded bit. Any other
            // combination, and any parse failure such as an incoming version without ct, gives
            // true.
            if (!newChangeData.has("ct"))
            {
                return true;
            }
            Integer oldChangeType = Integer.parseInt(newChangeData.get("ct").toString());
            Integer changeType = Integer.parseInt(changeData.get("ct").toString());
            // Deleted and Modified are tested before the Created/Added/ReAdded bits, so an
            // incoming deletion wins even when the accumulated type has the Created bit.
            if ((changeType == ChangeType.Deleted.maskValue) || (oldChangeType == ChangeType.Modified.maskValue))
            {
                return true;
            }
            else if ((oldChangeType & (ChangeType.Created.maskValue | ChangeType.Added.maskValue | ChangeType.ReAdded.maskValue)) > 0)
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            return true;
        }
    }
}
