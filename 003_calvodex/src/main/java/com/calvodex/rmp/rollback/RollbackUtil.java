/*
 * Static helpers for rollback operations. They create and update rollback rows in
 * RMPOperationInfo, whose DATA column holds JSON with rollbackTo, successCount and changesCount.
 * They build criteria and queries over per-domain version tables, whose names are a base name plus
 * the domain ID, such as RMPObjVerInfo_12. They also shape the resulting data sets into nested
 * JSON arrays. A rollback row is inserted by createOperationInfoEntity and registered with
 * RunningOperationSync. getDataCount then moves it to ReadyToRollback or NoObjectsFound, and
 * getRollbackInfo later lists it, demoting entries whose first backup is older than the oldest
 * retained backup. Most methods catch exceptions, log them to LogWriter.recovery, and return null,
 * empty or partial results instead of throwing.
 */
package com.calvodex.rmp.rollback;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.PrimaryGroupManager;
import com.calvodex.rmp.clientSync.RunningOperationSync;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.recovery.SearchFilter;
import com.calvodex.rmp.restore.Search;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.LdapUtil;
import com.calvodex.rmp.workflow.WorkflowManager;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RollbackUtil {
    
    /**
     * Equals 1 << 30, a value with a single set bit.
     */
    public static final int WORKFLOW_FLAG = 1073741824;

    /**
     * Returns operationInfo.operationId even when the insert fails, because the catch only logs. A
     * caller can therefore get back an ID with no stored row. RunningOperationSync.add runs only
     * after persistence add succeeds, so a failed insert leaves nothing registered.
     */
    public static long createOperationInfoEntity(long domainId, Date rollbackTo, String loginName) {
        // The -1L final argument and the InitiatingBackup status ID are the starting state.
        // updateOperationInfo and updateOperationInfoStatus overwrite that state later.
        OperationInfo operationInfo = new OperationInfo(Long.valueOf(domainId), OperationType.Rollback, loginName, StatusId.InitiatingBackup.value, -1L);
        try {
            DataObject dataObj = new WritableDataObject();
            JSONObject data = new JSONObject();
            data.put("rollbackTo", DateUtil.DateToTimestamp(rollbackTo));
            // -1 marks "no success count yet". The update overload uses a separate sentinel, -2,
            // to mean "leave successCount untouched", so the two values must stay distinct.
            data.put("successCount", -1);
            // With org.json, putting a null value removes the key. The stored DATA therefore
            // starts without changesCount, and getRollbackInfo adds null for it until a count is
            // written.
            data.put("changesCount", (Object) null);
            operationInfo.data = data;
            operationInfo.status = OperationStatus.UnStarted;
            Row row = new Row("RMPOperationInfo");
            row.set("DOMAIN_ID", operationInfo.domainId);
            row.set("OPERATION_ID", operationInfo.operationId);
            row.set("OPERATION_TYPE", operationInfo.operationType.ordinal());
            row.set("COUNTS", operationInfo.count);
            // startTimeToTimestamp is the same value the update overloads later pass back as the
            // start time.
            row.set("START_TIME", operationInfo.startTimeToTimestamp());
            row.set("TIME_TAKEN", operationInfo.timeTaken);
            // Both the enum ordinals and the numeric statusId are stored. Readers compare STATUS
            // to OperationStatus ordinals and STATUS_ID to StatusId values, so changing either
            // enum's order changes the meaning of stored rows.
            row.set("STATUS", operationInfo.status.ordinal());
            row.set("STATUS_ID", Long.valueOf(operationInfo.statusId));
            row.set("INITIATOR", operationInfo.initiator);
            row.set("DATA", operationInfo.data.toString());
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
            RunningOperationSync.add(operationInfo);
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackUtil.CreateOperationInfoEntity %s %s", domainId, ex));
        }
        return operationInfo.operationId;
    }

    /**
     * Narrows the rollback-type criterion from getDefaultRollbackInfoCriteria to one domain and
     * one operation. The document's own comment calls comparator 0 equality.
     */
    public static Criteria getRollbackInfoCriteria(long domainId, long operationID) {
        Criteria criteria = RollbackUtil.getDefaultRollbackInfoCriteria();
        criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationID, 0));
        return criteria;
    }

    /**
     * Matches every RMPOperationInfo row whose OPERATION_TYPE is the Rollback ordinal, across all
     * domains.
     */
    public static Criteria getDefaultRollbackInfoCriteria() {
        return new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Rollback.ordinal(), 0);
    }

    /**
     * Returns a list of rows, newest start time first, each with ten fields in a fixed order. The
     * order is domain, operation ID, start date, rollbackTo date, STATUS, COUNTS, successCount,
     * changesCount array or null, initiator, and status ID. The caller's criteria choose the rows.
     * On any exception, the rows collected so far are returned and the batch status update is
     * skipped.
     */
    public static Object getRollbackInfo(Criteria criteria, int pageNo, int pageSize) {
        ArrayList<ArrayList<Object>> rollbackInfo = new ArrayList<ArrayList<Object>>();
        // Collects the operation IDs whose status is demoted in this pass, so a single update can
        // persist them all after the loop.
        ArrayList<Object> InvalidInfos = new ArrayList<Object>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            query.setCriteria(criteria);
            // Joins each operation to its workflow details row on OPERATION_ID. The
            // ReadyToRollback branch below reads that row's DATA to find the backups the rollback
            // depends on.
            Join workFlowJoin = new Join("RMPOperationInfo", "RMPWorkflowDetails", new String[]{"OPERATION_ID"}, new String[]{"OPERATION_ID"}, 2);   
            query.addJoin(workFlowJoin);
            Column column = Column.getColumn("RMPOperationInfo", "*");
            query.addSelectColumn(column);
            query.addSelectColumn(Column.getColumn("RMPWorkflowDetails", "*"));
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("RMPOperationInfo");
            while (iterator.hasNext()) {
                ArrayList<Object> info = new ArrayList<Object>();
                Row row = (Row)iterator.next();
                JSONObject jsonObject = new JSONObject(row.get("DATA").toString());
                info.add(row.get("DOMAIN_ID"));
                info.add(row.get("OPERATION_ID"));
                info.add(DateUtil.getUtcDate((Timestamp)row.get("START_TIME")));
                // rollbackTo was stored as a timestamp string by createOperationInfoEntity, so it
                // is parsed back with Timestamp.valueOf before conversion to a UTC date.
                info.add(DateUtil.getUtcDate(Timestamp.valueOf(jsonObject.get("rollbackTo").toString())));
                long statusID = Long.parseLong(row.get("STATUS_ID").toString());
                info.add(row.get("STATUS"));
                info.add(row.get("COUNTS"));
                info.add(jsonObject.get("successCount"));
                // The key is absent until a nonzero count has been saved, because
                // createOperationInfoEntity stores null and getDataCount passes null when no
                // objects are found.
                if (jsonObject.has("changesCount")) {
                    info.add(jsonObject.getJSONArray("changesCount"));
                } else {
                    info.add(null);
                }
                info.add(row.get("INITIATOR"));
                // Only entries still waiting to run are checked against backup retention. Finished
                // or failed entries keep their stored status ID.
                if (statusID == StatusId.ReadyToRollback.value) {
                    long domainId = Long.parseLong(row.get("DOMAIN_ID").toString());
                    long oldestBackupId = Long.parseLong(BackupUtil.getBackupStat(Long.valueOf(domainId)).get("OLDEST_BACKUP_ID").toString());
                    Row workflow = dataObject.getRow("RMPWorkflowDetails", new Criteria(Column.getColumn("RMPWorkflowDetails", "OPERATION_ID"), row.get("OPERATION_ID"), 0));
                    // The workflow DATA is expected to hold a "backups" array. Only its first
                    // element is compared, so if that element is 40 and the oldest retained backup
                    // is 45, the entry is reported as RollBackBackupDeleted.
                    JSONArray backupIds = new JSONObject(workflow.get("DATA").toString()).getJSONArray("backups");
                    if (backupIds.getLong(0) < oldestBackupId) {
                        info.add(Long.toString(StatusId.RollBackBackupDeleted.value));
                        InvalidInfos.add(row.get("OPERATION_ID"));
                        // Index 5 is the COUNTS field. It is zeroed in the returned row to match
                        // the COUNTS = 0 written to the table below.
                        info.set(5, 0);   
                    } else {
                        info.add(row.get("STATUS_ID"));
                    }
                } else {
                    info.add(row.get("STATUS_ID"));
                }
                rollbackInfo.add(info);
            }
            // The batch update runs only when at least one entry was demoted. It makes the
            // demotion persistent, so later calls read RollBackBackupDeleted straight from
            // STATUS_ID.
            if (InvalidInfos.size() > 0) {
                UpdateQuery upd = new UpdateQueryImpl("RMPOperationInfo");
                Criteria operationIds = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), InvalidInfos.toArray(), 8); 
                upd.setUpdateColumn("STATUS_ID", StatusId.RollBackBackupDeleted.value);
                upd.setUpdateColumn("COUNTS", 0);
                upd.setCriteria(operationIds);
                CommonUtil.getPersistence().update(upd);
            }
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackUtil.GetRollbackInfo %s %s", ex, LogWriter.getStackTrace(ex)));
        }
        return rollbackInfo;
    }

    /**
     * Records a success count while leaving changesCount unchanged, by passing null for it.
     */
    public static void updateOperationInfo(OperationInfo operationInfo, int successCount) {
        RollbackUtil.updateOperationInfo(operationInfo.domainId, operationInfo.operationId, operationInfo.count, null, operationInfo.status.ordinal(), operationInfo.statusId, successCount, operationInfo.startTimeToTimestamp(), operationInfo.timeTaken);
    }
    
    /**
     * Records a change count while leaving successCount unchanged, by passing the -2 sentinel.
     */
    public static void updateOperationInfo(OperationInfo operationInfo, Object changesCount) {
        RollbackUtil.updateOperationInfo(operationInfo.domainId, operationInfo.operationId, operationInfo.count, changesCount, operationInfo.status.ordinal(), operationInfo.statusId, -2, operationInfo.startTimeToTimestamp(), operationInfo.timeTaken);
    }

    /**
     * Takes statusId as an int and fixes successCount at -2 and timeTaken at 0. It therefore
     * changes neither the stored success count nor the completion duration check.
     */
    public static void updateOperationInfo(long domainId, long operationId, int counts, Object changesCount, int status, int statusId, String startTime) {
        RollbackUtil.updateOperationInfo(domainId, operationId, counts, changesCount, status, statusId, -2, startTime, 0L);
    }

    /**
     * Updates the in-memory running-operation record first, then writes only STATUS_ID to the
     * stored row. COUNTS, STATUS and DATA are left as they are. A database failure is logged after
     * the in-memory record has already changed.
     */
    public static void updateOperationInfoStatus(OperationInfo operationInfo) {
        RunningOperationSync.update(operationInfo);
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), operationInfo.domainId, 0);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationInfo.operationId, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Row row = dataObject.getFirstRow("RMPOperationInfo");
            row.set("STATUS_ID", Long.valueOf(operationInfo.statusId));
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackUtil.updateOperationInfoStatus %s", ex));
        }
    }

    /**
     * Reads the existing row and parses its DATA JSON, so keys not being updated, such as
     * rollbackTo, are kept. Column values are overwritten. The DATA keys changesCount and
     * successCount change only when their arguments differ from null and -2. The call fails, and
     * only logs, if the row does not exist.
     */
    public static void updateOperationInfo(long domainId, long operationId, int counts, Object changesCount, int status, long statusId, int successCount, String startTime, long timeTaken) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationId, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Row row = dataObject.getFirstRow("RMPOperationInfo");
            JSONObject data = new JSONObject((String)row.get("DATA"));
            row.set("COUNTS", counts);
            row.set("STATUS", status);
            row.set("STATUS_ID", statusId);
            row.set("TIME_TAKEN", timeTaken);
            // A null changesCount keeps whatever change counts were stored earlier, instead of
            // erasing them.
            if (changesCount != null) {
                data.put("changesCount", changesCount);
            }
            if (successCount != -2) {
                data.put("successCount", successCount);
            }
            // START_TIME is written only once the operation has left UnStarted, so the time stored
            // at creation survives status-only updates made before the run begins.
            if (status != OperationStatus.UnStarted.ordinal()) {
                row.set("START_TIME", startTime);
            }
            if (status == OperationStatus.Completed.ordinal() && timeTaken != 0) {
                row.set("TIME_TAKEN", timeTaken);
            }
            row.set("DATA", data.toString());
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackUtil.UpdateOperationInfo %s", ex));
        }
    }

    /**
     * Builds the bitwise AND of the given change-type column with filter.changetyp and matches
     * rows where that result equals 0. In other words, the row's change type shares no bit with
     * the filter. For example, with changetyp 6 (binary 110), a change type of 4 gives 4 and is
     * excluded, while 1 gives 0 and is matched. Returns null on failure.
     */
    public static Criteria getNotAllowedChangeTypeCriteria(SearchFilter filter, Column col) {
        try {
            Column column = Column.createFunction("AND_OPERATOR", col, filter.changetyp);
            column.setType(4);
            return new Criteria(column, 0, 0);
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackUtil.getChangeTypeCriteria %s", ex));
            return null;
        }
    }
    /**
     * Counts the objects that the rollback request in req would change and stores the result on
     * the operation. The status becomes NoObjectsFound when the count is 0 and ReadyToRollback
     * otherwise. The stored changesCount is left unchanged when nothing was found.
     */
    public static void getDataCount(long domainId, OperationInfo operationInfo, JSONObject req) {
        Connection connection = null;
        DataSet dataset = null;
        try {
            JSONObject data = new JSONObject();
            RelationalAPI.getInstance();
            // The filter is parsed from the request, and its latest-backup ID is then refreshed
            // from the same request before any criteria are built from it.
            SearchFilter filter = SearchFilter.parseRollbackFilter(req);
            filter.updateLatestBackupId(req);
            long delay = System.currentTimeMillis();
            Criteria operationIdCriteria = RollbackUtil.getOperationIdCriteria(filter);
            Criteria searchCriteria = RollbackUtil.getRollbackSearchCriteria(filter);
            Column objectGuidMetaColumn = Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID");
            Column objectGuidVerColumn = Column.getColumn("RMPObjVerInfo_" + domainId, "OBJECT_GUID");
            Join opInfoBackupJoin = new Join(Table.getTable("RMPObjVerInfo_" + domainId), Table.getTable("RMPOperationInfo"), new String[]{"BACKUP_ID"}, new String[]{"OPERATION_ID"}, 2);
            Join metaVerJoin = new Join(Table.getTable("RMPObjMetaVerInfo_" + domainId), Table.getTable("RMPObjVerInfo_" + domainId), new String[]{"LINK_ID"}, new String[]{"LINK_ID"}, 2);
            SelectQuery notAllowedChangeType = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));
            notAllowedChangeType.addSelectColumn(objectGuidMetaColumn);
            notAllowedChangeType.addJoin(metaVerJoin);
            notAllowedChangeType.addJoin(opInfoBackupJoin);
            // The inner query selects GUIDs from the chosen backups whose change type has no bit
            // in common with filter.changetyp.
            notAllowedChangeType.setCriteria(operationIdCriteria.and(RollbackUtil.getNotAllowedChangeTypeCriteria(filter, Column.getColumn("RMPObjMetaVerInfo_" + filter.domain, "CHANGE_TYPE"))));
            SelectQuery backupIdQuery = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));
            Column minBackupIdColumn = Column.getColumn("RMPObjVerInfo_" + domainId, "BACKUP_ID", "MIN_BACKUPID").minimum();
            minBackupIdColumn.setType(4);
            minBackupIdColumn.setColumnAlias("min_backupid");
            ArrayList<Column> columns = new ArrayList<Column>();
            columns.add(minBackupIdColumn);
            columns.add(objectGuidVerColumn);
            backupIdQuery.addJoin(metaVerJoin);
            backupIdQuery.addJoin(opInfoBackupJoin);
            if (filter.isAttrFilterEnabled) {
                Join attrJoin = new Join("RMPObjVerInfo_" + domainId, "RMPAttributesBackupInfo_" + domainId, new String[]{"OBJECT_GUID", "BACKUP_ID"}, new String[]{"OBJECT_GUID", "BACKUP_ID"}, 2);
                backupIdQuery.addJoin(attrJoin);
            }
            backupIdQuery.addSelectColumns(columns);
            // Ties the outer GUID to the inner notAllowedChangeType query through a derived
            // column, using comparator 9.
            Criteria criteria = new Criteria(objectGuidVerColumn, new DerivedColumn("OBJECT_GUID", notAllowedChangeType), 9);
            backupIdQuery.setCriteria(searchCriteria.and(operationIdCriteria.and(criteria)));
            // Grouping by GUID makes MIN_BACKUPID the earliest matching backup for each object.
            // The final query joins back on that pair, so each object contributes the change types
            // of its earliest version only.
            backupIdQuery.addGroupByColumn(objectGuidVerColumn);
            DerivedTable derivedTable = new DerivedTable("BACKUPIDFILTER", backupIdQuery);
            ArrayList finalColumns = new ArrayList();
            finalColumns.add(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "CHANGE_TYPE"));
            Column changeTypeCount = Column.getColumn("RMPObjMetaVerInfo_" + domainId, "CHANGE_TYPE", "CHANGE_TYPE_COUNT").count();
            changeTypeCount.setType(4);
            finalColumns.add(changeTypeCount);
            SelectQuery finalQuery = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));
            finalQuery.addSelectColumns(finalColumns);
            finalQuery.addJoin(metaVerJoin);
            finalQuery.addJoin(new Join(Table.getTable("RMPObjVerInfo_" + domainId), derivedTable, new String[]{"OBJECT_GUID", "BACKUP_ID"}, new String[]{"OBJECT_GUID", "min_backupid"}, 2));
            finalQuery.addGroupByColumn(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "CHANGE_TYPE"));
            finalQuery.setCriteria(searchCriteria);
            // The stored counts come from Search.getRollbackObjCount. Slot 10 of its array is read
            // as the total object count. isNull returns true for a missing or JSON null slot, so a
            // short array gives a count of 0.
            JSONArray totalChangeTyps = Search.getRollbackObjCount(filter);
            int objectCount = 0;
            if (!totalChangeTyps.isNull(10)) {
                objectCount = totalChangeTyps.getInt(10);
            }
            LogWriter.recovery.info(String.format("RollbackDataManager.getDataCount time taken %d", System.currentTimeMillis() - delay));
            data.put("changesCount", totalChangeTyps);
            operationInfo.data = data;
            // The status is set on the in-memory OperationInfo before it is removed from
            // RunningOperationSync and written to RMPOperationInfo.
            operationInfo.update(objectCount, objectCount == 0 ? StatusId.NoObjectsFound.value : StatusId.ReadyToRollback.value);
            RunningOperationSync.remove(operationInfo);
            // Passing null when the count is 0 leaves changesCount out of DATA. getRollbackInfo
            // then reports null for it.
            RollbackUtil.updateOperationInfo(operationInfo, objectCount == 0 ? null : totalChangeTyps);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            LogWriter.recovery.severe(String.format("RollbackDataManager.GetRollbackDataCount %s", ex));
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
    }

    /**
     * Selects backup operations of the domain. With no explicit backup list, their start times
     * must fall between filter.from and filter.to. One backup uses equality, several use the range
     * form with the array. An empty array adds no backup condition.
     */
    public static Criteria getOperationIdCriteria(SearchFilter filter) {
        // Starts as null, so an exception before the first assignment returns null. A later
        // exception returns the criteria built up to that point.
        Criteria criteria = null;
        try {
            criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), filter.domain, 0);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Backup.ordinal(), 0);
            if (filter.backups == null) {
                // START_TIME is bound to the [from, to] timestamps only when no explicit backup
                // list was given.
                criteria = criteria.and(Column.getColumn("RMPOperationInfo", "START_TIME"), new Object[]{DateUtil.DateToTimestamp(filter.from), DateUtil.DateToTimestamp(filter.to)}, 14);
            } else if (filter.backups.length > 1) {
                criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), filter.backups, 14);
            } else if (filter.backups.length == 1) {
                criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), filter.backups[0], 0);
            }
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackDataManager.getOperationIdCriteria %s", ex));
        }
        return criteria;
    }

    /**
     * Starts from a criterion on OBJECT_TYPE bitwise-ANDed with filter.objectMask against 0, then
     * adds the attribute filter. An object GUID takes priority over a name, and a non-empty name
     * is used only when objId is null. OU criteria are added only when isSelectedOuList is TRUE,
     * and null counts as false. Returns null on failure, which callers then chain .and on.
     */
    public static Criteria getRollbackSearchCriteria(SearchFilter filter) {
        try {
            Column objInfoTypeColumn = Column.createFunction("AND_OPERATOR", Column.getColumn("RMPObjMetaVerInfo_" + filter.domain, "OBJECT_TYPE"), filter.objectMask);
            objInfoTypeColumn.setType(-5);
            Criteria criteria = new Criteria(objInfoTypeColumn, 0, 5);
            criteria = SearchFilter.applyAttributeFilter(filter, criteria);
            if (filter.objId != null) {
                criteria = criteria.and(Column.getColumn("RMPObjVerInfo_" + filter.domain, "OBJECT_GUID"), filter.objId, 0);
            } else if (filter.name != null && !filter.name.equals("")) {
                criteria = filter.GetNameCriteria(criteria);
            }
            if (filter.isSelectedOuList != null && filter.isSelectedOuList.booleanValue()) {
                criteria = filter.getOUCriteria(criteria);
            }
            return criteria;
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackDataManager.getRollbackSearchCriteria %s", ex));
            return null;
        }
    }

    /**
     * Each element of req is an array whose first item is a backup ID. Those IDs become
     * backupIdList, and req is passed unchanged to formObjectData together with the object's
     * current data from BackupRetriever.
     */
    public static Object getRollbackChanges(Long domainId, String objGuid, int objectType, JSONArray req, JSONArray attr, boolean isDeleted) {
        try {
            ArrayList<Column> cols = new ArrayList<Column>();
            String[] backupIdList = new String[req.length()];
            for (int i = 0; i < req.length(); ++i) {
                JSONArray array = req.getJSONArray(i);
                backupIdList[i] = array.get(0).toString();
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPObjVerInfo_" + domainId));
            cols.add(Column.getColumn("RMPObjVerInfo_" + domainId, "CHANGE_DATA"));
            cols.add(Column.getColumn("RMPObjVerInfo_" + domainId, "LINKS_DATA"));
            cols.add(Column.getColumn("RMPObjVerInfo_" + domainId, "UNIQUE_ID"));
            query.addSelectColumns(cols);
            query.addSortColumn(new SortColumn("RMPObjVerInfo_" + domainId, "BACKUP_ID", true));
            Criteria criteria = new Criteria(Column.getColumn("RMPObjVerInfo_" + domainId, "BACKUP_ID"), backupIdList, 8);
            criteria = criteria.and(Column.getColumn("RMPObjVerInfo_" + domainId, "OBJECT_GUID"), objGuid, 0);
            query.setCriteria(criteria);
            JSONObject currentData = BackupRetriever.getCurrentData(domainId, objGuid);
            return RollbackUtil.formObjectData(domainId, objGuid, currentData, req, isDeleted);
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackUtil.GetRollbackChanges %s", ex));
            return null;
        }
    }
    
    /**
     * Returns a two-element array, [backup values, current values]. Each res entry is [backupId,
     * second value, change IDs]. For each change ID, the first list gets [id, value from that
     * backup or "", entry[0], entry[1]] and the second gets [id, current value or ""]. For
     * example, [[17, t, [5, 9]]] yields two rows in each list. When isDeleted is true, the second
     * list stays empty. On an exception, an empty array is returned.
     */
    public static Object formObjectData(long domainId, String objectGuid, JSONObject currentData, JSONArray res, boolean isDeleted) {
        JSONArray data = new JSONArray();
        JSONArray blistMain = new JSONArray();
        JSONArray rlistMain = new JSONArray();
        try {
            for (int i = 0; i < res.length(); ++i) {
                JSONArray arr = res.getJSONArray(i);
                // Backup values are fetched per backup ID, so each entry in res costs one
                // Search.getBackupEntity call.
                JSONObject result = Search.getBackupEntity(domainId, arr.get(0).toString(), objectGuid, false);
                JSONObject backupData = result.getJSONObject("backupData");
                JSONArray changeIds = arr.getJSONArray(2);
                for (int j = 0; j < changeIds.length(); ++j) {
                    int id = changeIds.getInt(j);
                    JSONArray blist = new JSONArray();
                    blist.put(changeIds.get(j));
                    // Backup data keys attributes with an "o" prefix, while current data further
                    // down uses a "b" prefix. A change ID of 93 is therefore looked up as o93 and
                    // b93.
                    String propName = "o" + id;
                    if (backupData.has(propName)) {
                        // IDs from 4208 to 4401 inclusive are rewritten in place by
                        // GpoUtil.updateSIDPrivelegeRights before the value is read.
                        if (id >= 4208 && id <= 4401) {
                            GpoUtil.updateSIDPrivelegeRights(backupData, propName, domainId);
                        }
                        else if (id == LdapAttribute.primaryGroup.ldapAttributeId) {
                            // The stored primary group value is looked up by RID and replaced with
                            // the common name of the group's DN. If the lookup returns null or has
                            // no OBJECT_DN, the raw value is kept.
                            JSONObject group = PrimaryGroupManager.getObjectDetailByRid(Long.toString(domainId), backupData.get(propName).toString());
                            if (group != null && group.has("OBJECT_DN")) {
                                backupData.put(propName, LdapUtil.getCommonName(group.get("OBJECT_DN").toString()));
                            }
                        }
                        blist.put(backupData.get(propName));
                    } else {
                        // An empty string marks an attribute the backup does not hold, which keeps
                        // every row the same length.
                        blist.put("");
                    }
                    blist.put(arr.get(0));
                    blist.put(arr.get(1));
                    blistMain.put(blist);
                    // Deleted objects have no live state to compare against, so no current-value
                    // rows are built.
                    if (!isDeleted) {
                        JSONArray rlist = new JSONArray();
                        rlist.put(changeIds.get(j));
                        propName = "b" + id;
                        if (currentData.has(propName)) {
                            if (id >= 4208 && id <= 4401) {
                                GpoUtil.updateSIDPrivelegeRights(currentData, propName, domainId);
                            }
                            else if (id == LdapAttribute.primaryGroup.ldapAttributeId) {
                                JSONObject group = PrimaryGroupManager.getObjectDetailByRid(Long.toString(domainId), currentData.get(propName).toString());
                                if (group != null && group.has("OBJECT_DN")) {
                                    currentData.put(propName, LdapUtil.getCommonName(group.get("OBJECT_DN").toString()));
                                }
                            }
                            rlist.put(currentData.get(propName));
                        } else {
                            rlist.put("");
                        }
                        rlistMain.put(rlist);
                    }
                }
            }
            data.put(blistMain);
            data.put(rlistMain);
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackUtil.FormObjectData %s", ex));
        }
        return data;
    }

    /**
     * Rebuilds the search filter from the workflow data saved for this operation, applies paging
     * and the domain, and delegates to Search.getRollbackReview. Returns null on failure. A
     * connection is opened here and closed in finally, which also logs the elapsed time.
     */
    public static JSONArray getReviewData(long domainId, long operationId, int pageNo, int pageSize) {
        Connection connection = null;
        DataSet dataSet = null;
        long delay = System.currentTimeMillis();
        try {
            RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();
            JSONObject jsonWorkFlowData = new JSONObject(WorkflowManager.getData(operationId).toString());
            SearchFilter filter = SearchFilter.parseRollbackFilter(jsonWorkFlowData);
            filter.page = pageNo;
            filter.pageSize = pageSize;
            filter.domain = domainId;
            return Search.getRollbackReview(filter);
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackDataManager.getReviewData %s", ex));
        }
        finally {
            LogWriter.recovery.info(String.format("RollbackDataManager.getReviewData time taken %d", System.currentTimeMillis() - delay));
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return null;
    }

    /**
     * Like getReviewData, but the filter keeps the domain parsed from the workflow data. It also
     * passes lastObjGutId as a cursor, plus the deselected and partially selected objects, to
     * Search.rollbackRestoreData. Returns null on failure.
     */
    public static JSONArray getRollbackData(long domainId, long operationId, int pageNo, int pageSize, ArrayList deselectedObj, JSONObject partiallySelectedObj, String lastObjGutId) {
        Connection connection = null;
        DataSet dataSet = null;
        long delay = System.currentTimeMillis();
        try {
            RelationalAPI relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();
            JSONObject data = new JSONObject(WorkflowManager.getData(operationId).toString());
            SearchFilter filter = SearchFilter.parseRollbackFilter(data);
            filter.page = pageNo;
            filter.pageSize = pageSize;
            filter.lastObj = lastObjGutId;
            return Search.rollbackRestoreData(filter, deselectedObj, partiallySelectedObj);
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackDataManager.getRollbackData %s", ex));
        }
        finally {
            LogWriter.recovery.info(String.format("RollbackDataManager.getRollbackData time taken %d", System.currentTimeMillis() - delay));
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return null;
    }

    /**
     * Builds a query that returns one row per attribute change for one page of objects. Objects
     * are paged by distinct GUID rather than by row, so an object's changes are never split across
     * pages. Returns null on failure.
     */
    public static SelectQuery getSearchQuery(long domainId, int pageNo, int pageSize, SearchFilter filter) {
        try {
            ArrayList<Column> cols = new ArrayList<Column>();
            SelectQuery backupIdRangeQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            // Subquery of the backup operation IDs allowed by the filter, reused below for both
            // the version table and the attributes table.
            backupIdRangeQuery.setCriteria(RollbackUtil.getOperationIdCriteria(filter));
            backupIdRangeQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID"));
            SelectQuery objectGuidQuery = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));
            objectGuidQuery.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"));
            objectGuidQuery.addJoin(new Join(Table.getTable("RMPObjMetaVerInfo_" + domainId), Table.getTable("RMPObjVerInfo_" + domainId), new String[]{"LINK_ID"}, new String[]{"LINK_ID"}, 2));
            if (filter.isAttrFilterEnabled) {
                Join attributesJoin = new Join("RMPObjVerInfo_" + filter.domain, "RMPAttributesBackupInfo_" + filter.domain, new String[]{"OBJECT_GUID", "BACKUP_ID"}, new String[]{"OBJECT_GUID", "BACKUP_ID"}, 2);
                objectGuidQuery.addJoin(attributesJoin);
            }
            Criteria criteria = RollbackUtil.getRollbackSearchCriteria(filter);
            criteria = criteria.and(Column.getColumn("RMPObjVerInfo_" + domainId, "BACKUP_ID"), new DerivedColumn("OPERATION_ID", backupIdRangeQuery), 8);
            Criteria changeTypeCriteria = RollbackUtil.getNotAllowedChangeTypeCriteria(filter, Column.getColumn("RMPObjMetaVerInfo_" + domainId, "CHANGE_TYPE"));
            // Candidate GUIDs must match the search criteria, lie in the allowed backups and pass
            // the change-type bit test from getNotAllowedChangeTypeCriteria.
            objectGuidQuery.setCriteria(criteria.and(changeTypeCriteria));
            SelectQuery selectDistinctObjectGuid = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));
            selectDistinctObjectGuid.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"));
            selectDistinctObjectGuid.setDistinct(true);
            // The range start is 1-based. With pageNo 2 and pageSize 50, the range starts at 101
            // and covers 50 GUIDs. The ascending GUID sort keeps pages stable across calls.
            selectDistinctObjectGuid.setRange(new Range(pageSize * pageNo + 1, pageSize));
            Criteria objectGuidCriteria = criteria;
            // The page query reuses the search and backup criteria and adds the objectGuidQuery
            // subquery through comparator 9.
            objectGuidCriteria = objectGuidCriteria.and(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"), new DerivedColumn("OBJECT_GUID", objectGuidQuery), 9);
            selectDistinctObjectGuid.setCriteria(objectGuidCriteria);
            selectDistinctObjectGuid.addJoin(new Join(Table.getTable("RMPObjMetaVerInfo_" + domainId), Table.getTable("RMPObjVerInfo_" + domainId), new String[]{"LINK_ID"}, new String[]{"LINK_ID"}, 2));
            if (filter.isAttrFilterEnabled) {
                Join attributesJoin = new Join("RMPObjVerInfo_" + filter.domain, "RMPAttributesBackupInfo_" + filter.domain, new String[]{"OBJECT_GUID", "BACKUP_ID"}, new String[]{"OBJECT_GUID", "BACKUP_ID"}, 2);
                selectDistinctObjectGuid.addJoin(attributesJoin);
            }
            selectDistinctObjectGuid.addSortColumn(new SortColumn(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"), true));
            DerivedTable derivedTable = new DerivedTable("PAGEDGUIDTABLE", selectDistinctObjectGuid);
            SelectQuery finalQuery = new SelectQueryImpl(derivedTable);
            finalQuery.addSelectColumn(Column.getColumn("PAGEDGUIDTABLE", "OBJECT_GUID"));
            // The ROW_NUMBER column comes first, so in the resulting data set GUID is column 2,
            // then name 3, location 4, type 5, backup ID 6, change ID 7, attribute ID 8 and change
            // type 9. These are the positions prepareRollbackData and getObjectsToRollback read,
            // so reordering these columns would break both.
            Column rowNumberColumn = Column.createFunction("ROW_NUMBER", Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"), Column.getColumn("RMPAttributesBackupInfo_" + domainId, "BACKUP_ID"));
            rowNumberColumn.setType(-5);
            cols.add(rowNumberColumn);
            cols.add(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"));
            cols.add(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_NAME"));
            cols.add(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_LOCATION"));
            cols.add(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_TYPE"));
            cols.add(Column.getColumn("RMPAttributesBackupInfo_" + domainId, "BACKUP_ID"));
            cols.add(Column.getColumn("RMPAttributesBackupInfo_" + domainId, "CHANGE_ID"));
            cols.add(Column.getColumn("RMPAttributesBackupInfo_" + domainId, "ATTRIB_ID"));
            cols.add(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "CHANGE_TYPE"));
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + domainId));
            query.addSelectColumns(cols);
            query.addJoin(new Join(Table.getTable("RMPObjMetaVerInfo_" + domainId), Table.getTable("RMPObjVerInfo_" + domainId), new String[]{"LINK_ID"}, new String[]{"LINK_ID"}, 2));
            query.addJoin(new Join(Table.getTable("RMPObjVerInfo_" + domainId), Table.getTable("RMPAttributesBackupInfo_" + domainId), new String[]{"OBJECT_GUID", "BACKUP_ID"}, new String[]{"OBJECT_GUID", "BACKUP_ID"}, 2));
            // Both the backup subquery and the paged GUID table restrict the outer rows, so only
            // changes from allowed backups for the GUIDs on this page are returned.
            Criteria qCriteria = new Criteria(Column.getColumn("RMPAttributesBackupInfo_" + domainId, "BACKUP_ID"), new DerivedColumn("OPERATION_ID", backupIdRangeQuery), 8);
            qCriteria = qCriteria.and(Column.getColumn("RMPObjMetaVerInfo_" + domainId, "OBJECT_GUID"), new DerivedColumn("OBJECT_GUID", finalQuery), 8);
            query.setCriteria(qCriteria);
            return query;
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackUtil.getSearchQuery %s %s", domainId, ex));
            return null;
        }
    }

    /**
     * Groups per-attribute rows into one entry per object: [name, location, type, GUID, backup
     * entities, change types, count of distinct attributes]. Each backup entity is [backupId,
     * changeId, attribute IDs, backupId]. Rows must arrive with each GUID's rows together, since a
     * new GUID closes the previous object. On an exception, the objects completed so far are
     * returned.
     */
    public static JSONArray prepareRollbackData(DataSet data, ArrayList<BitSet> objectAttrFilter) {
        ArrayList<Integer> attributeFilter = null;
        String objectGuid = "";
        JSONArray obj = new JSONArray();
        JSONArray backupEntity = new JSONArray();
        JSONArray backupEntitys = new JSONArray();
        JSONArray backupObj = new JSONArray();
        JSONArray changeIds = new JSONArray();
        ArrayList<Integer> sychangesIds = new ArrayList<Integer>();
        JSONArray changeTypes = new JSONArray();
        long backupId = 0;
        long changeId = 0;
        try {
            while (data.next()) {
                int objectType = data.getAsDecimal(5).intValue();
                // Picks the per-type attribute filter by bit position. An object type of 128 gives
                // round(log2 128) = 7, and a type of 1 gives 0.
                int bitSetNo = new Long(Math.round(Math.log(objectType) / Math.log(2))).intValue();
                attributeFilter = null;
                if (objectAttrFilter != null && objectAttrFilter.get(bitSetNo) != null) {
                    attributeFilter = BitSetUtil.getSetBits(objectAttrFilter.get(bitSetNo));
                }
                // GUIDs are compared case-insensitively, so the same GUID in different letter
                // cases is treated as one object.
                if (objectGuid.equalsIgnoreCase(data.getAsString(2))) {
                    // A change of backup ID closes the previous backup's entity only if it
                    // collected attributes. Either way, the change type of the new backup is
                    // appended, so changeTypes gets one entry for each backup seen.
                    if (backupId != data.getAsLong(6) && changeIds.length() != 0) {
                        backupEntity = new JSONArray();
                        backupEntity.put(backupId);
                        backupEntity.put(changeId);
                        backupEntity.put(changeIds);
                        backupEntity.put(backupId);
                        obj.put(backupEntity);
                        changeIds = new JSONArray();
                        changeTypes.put(ChangeType.getMaxChangeTypeMaskValue((int)data.getValue(9)));
                    } else if (backupId != data.getAsLong(6)) {
                        changeTypes.put(ChangeType.getMaxChangeTypeMaskValue((int)data.getValue(9)));
                    }
                    backupId = data.getAsLong(6);
                    changeId = data.getAsLong(7);
                    // An attribute is skipped if the type filter excludes it or if it was already
                    // taken from an earlier row of the same object. The first backup read for an
                    // attribute therefore wins.
                    if (attributeFilter != null && !attributeFilter.contains(data.getAsLong(8).intValue()) || sychangesIds.contains(data.getAsLong(8).intValue())) continue;
                    changeIds.put(data.getAsLong(8));
                    sychangesIds.add(data.getAsLong(8).intValue());
                    continue;
                }
                // The empty starting GUID means no object is open yet, so the first row only opens
                // an object.
                if (!objectGuid.equalsIgnoreCase("")) {
                    if (changeIds.length() != 0) {
                        backupEntity = new JSONArray();
                        backupEntity.put(backupId);
                        backupEntity.put(changeId);
                        backupEntity.put(changeIds);
                        backupEntity.put(backupId);
                        obj.put(backupEntity);
                    }
                    backupEntitys.put(obj);
                    backupEntitys.put(changeTypes);
                    backupEntitys.put(sychangesIds.size());
                    backupObj.put(backupEntitys);
                }
                obj = new JSONArray();
                backupEntity = new JSONArray();
                backupEntitys = new JSONArray();
                changeIds = new JSONArray();
                sychangesIds = new ArrayList<Integer>();
                changeTypes = new JSONArray();
                backupEntitys.put(data.getValue(3));
                backupEntitys.put(data.getValue(4));
                backupEntitys.put(data.getValue(5));
                backupEntitys.put(data.getValue(2));
                objectGuid = data.getAsString(2);
                backupId = data.getAsLong(6);
                changeId = data.getAsLong(7);
                // The first row of an object is kept when there is no filter or the filter
                // contains its attribute ID. For object type 128 it is also kept when the filter
                // contains 93 and the attribute ID is above 199.
                if (attributeFilter == null || attributeFilter.contains(data.getAsLong(8).intValue()) || data.getAsLong(5).intValue() == 128 && attributeFilter.contains(93) && data.getAsLong(8).intValue() > 199) {
                    changeIds.put(data.getAsLong(8));
                    sychangesIds.add(data.getAsLong(8).intValue());
                }
                changeTypes.put(ChangeType.getMaxChangeTypeMaskValue((int)data.getValue(9)));
            }
            // Closes the last object, which no following row would otherwise flush.
            if (!objectGuid.equalsIgnoreCase("")) {
                if (changeIds.length() != 0) {
                    backupEntity = new JSONArray();
                    backupEntity.put(backupId);
                    backupEntity.put(changeId);
                    backupEntity.put(changeIds);
                    backupEntity.put(backupId);
                    obj.put(backupEntity);
                }
                backupEntitys.put(obj);
                backupEntitys.put(changeTypes);
                backupEntitys.put(sychangesIds.size());
                backupObj.put(backupEntitys);
            }
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackDataManager.PrepareRollbackData %s", ex));
        }
        return backupObj;
    }

    /**
     * Builds the rollback list, one entry per selected object: [GUID, object type, map]. The map's
     * keys are "backupId:changeId" and its values are attribute ID arrays, so backup 42 with
     * change 7 is keyed "42:7". Deselected GUIDs are skipped, and a null data set gives an empty
     * array.
     */
    public static JSONArray getObjectsToRollback(DataSet data, ArrayList deselectedObjGuids, JSONObject partiallySelectedObj, ArrayList<BitSet> objectAttrFilter) {
        JSONArray result = new JSONArray();
        JSONArray modData = new JSONArray();
        JSONObject backupEntity = new JSONObject();
        JSONArray changeIds = new JSONArray();
        ArrayList<Integer> sychangesIds = new ArrayList<Integer>();
        ArrayList attributeFilter = null;
        String objectGuid = "";
        long backupId = 0L;
        long changeId = 0L;
        try {
            if (data == null) {
                return result;
            }
            while (data.next()) {
                String data_objG = data.getAsString(2);
                Object objectType = data.getValue(5);
                long data_backupId = data.getAsLong(6);
                long data_changeId = data.getAsLong(7);
                Integer data_attribId = data.getAsLong(8).intValue();
                if (objectGuid.equalsIgnoreCase(data_objG)) {
                    if (backupId != data_backupId && changeIds.length() != 0) {
                        backupEntity.put(backupId + ":" + changeId, changeIds);
                        changeIds = new JSONArray();
                    }
                    backupId = data_backupId;
                    changeId = data_changeId;
                    // Attributes already taken for this object are skipped, so across backups each
                    // attribute is listed once, under the first backup read for it.
                    if (sychangesIds.contains(data_attribId) || attributeFilter != null && !attributeFilter.contains(data_attribId)) continue;
                    changeIds.put(data_attribId);
                    sychangesIds.add(data_attribId);
                    continue;
                }
                // Rows of a deselected GUID never become the current object. Each of its rows
                // lands here and is skipped, and the previously open object stays open until
                // another GUID starts.
                if (deselectedObjGuids.contains(data_objG)) continue;
                if (!objectGuid.equalsIgnoreCase("")) {
                    if (changeIds.length() != 0) {
                        backupEntity.put(backupId + ":" + changeId, changeIds);
                    }
                    modData.put(backupEntity);
                    result.put(modData);
                }
                backupEntity = new JSONObject();
                modData = new JSONArray();
                changeIds = new JSONArray();
                sychangesIds = new ArrayList<Integer>();
                objectGuid = data_objG;
                // An explicit attribute list for a partially selected object replaces the per-type
                // bit-set filter completely.
                if (partiallySelectedObj.has(objectGuid)) {
                    attributeFilter = JSONArrayUtil.jsonArrayToArrayList(partiallySelectedObj.getJSONArray(objectGuid));
                } else {
                    attributeFilter = null;
                    int objectType2 = data.getAsDecimal(5).intValue();
                    int bitSetNo = new Long(Math.round(Math.log(objectType2) / Math.log(2))).intValue();
                    if (objectAttrFilter != null && objectAttrFilter.get(bitSetNo) != null) {
                        attributeFilter = BitSetUtil.getSetBits(objectAttrFilter.get(bitSetNo));
                    }
                }
                modData.put(objectGuid);
                modData.put(objectType);
                backupId = data_backupId;
                changeId = data_changeId;
                // When the first row's attribute is filtered out, the object is still opened with
                // its GUID and type, so it appears in the result even if no attribute passes.
                if (attributeFilter != null && !attributeFilter.contains(data_attribId)) continue;
                changeIds.put(data_attribId);
                sychangesIds.add(data_attribId);
            }
            // Flushes the last open object. The map is added even when empty, so such objects
            // appear with an empty map.
            if (!objectGuid.equalsIgnoreCase("")) {
                if (changeIds.length() != 0) {
                    backupEntity.put(backupId + ":" + changeId, changeIds);
                }
                modData.put(backupEntity);
                result.put(modData);
            }
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackDataManager.getObjectsToRollback %s", ex));
        }
        return result;
    }

    /**
     * Selects the recovery result rows of one operation in one domain, sorted by GUID so that
     * paged reads stay in a stable order.
     */
    public static SelectQuery getRecoveryResultQuery(long domainId, long operationId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RMPObjRecoveryInfo"));
        Criteria criteria = new Criteria(Column.getColumn("RMPObjRecoveryInfo", "DOMAIN_ID"), domainId, 0);
        criteria = criteria.and(Column.getColumn("RMPObjRecoveryInfo", "OPERATION_ID"), operationId, 0);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("RMPObjRecoveryInfo", "*"));
        query.addSortColumn(new SortColumn("RMPObjRecoveryInfo", "OBJECT_GUID", true));
        return query;
    }

    /**
     * Selects the operation's own row from RMPOperationInfo, matched by domain and operation ID.
     */
    public static SelectQuery getIsRunningQuery(long domainId, long operationId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
        Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
        criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationId, 0);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
        return query;
    }
    
    /**
     * Returns one page of recovery results as row JSON objects. The range start is 1-based, so
     * pageNo 0 with pageSize 25 covers rows 1 to 25. On an exception, the rows read so far are
     * returned.
     */
    public static JSONArray getResultData(long domainId, long operationId, int pageNo, int pageSize) {
        JSONArray result = new JSONArray();
        try {
            SelectQuery query = RollbackUtil.getRecoveryResultQuery(domainId, operationId);
            query.setRange(new Range(pageNo * pageSize + 1, pageSize));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("RMPObjRecoveryInfo");
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                result.put(row.getAsJSON());
            }
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackDataManager.getResultData %s", ex));
        }
        return result;
    }

    /**
     * Reads the rollbackTo timestamp saved in the operation's DATA JSON by
     * createOperationInfoEntity. Returns null if the row is missing or reading fails.
     */
    public static Date getRollBackToDate(OperationInfo operationInfo) {
        try {
            Date rollBackTo = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), operationInfo.domainId, 0);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationInfo.operationId, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("RMPOperationInfo");
                JSONObject jsonObject = new JSONObject(row.get("DATA").toString());
                rollBackTo = DateUtil.timestampToDate(jsonObject.get("rollbackTo").toString());
            }
            return rollBackTo;
        }
        catch (Exception ex) {
            LogWriter.recovery.severe(String.format("RollbackUtil.getRollBackTo %s", LogWriter.getStackTrace(ex)));
            return null;
        }
    }
}
