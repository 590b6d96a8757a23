/*
 * Merges one backup (mergeId) into a base backup (baseId) for a domain. startMerge calls merge.
 * merge reads the RMPOperationInfo backup rows at baseBackupId and baseBackupId + 1, keeps the
 * larger count, sums their per-object, per-change-type data grids and writes the result onto the
 * baseBackupId + 1 row. startMerge then deletes the baseBackupId row and pushes cache updates to
 * clients. finalUpdate and rebaseRangedAttributes override BackupRetention steps: they import the
 * version tables and move ranged attributes from the merged backup id to the base id.
 * updateBaseBackupTimestamp and updateBaseBackupCount share the totalObjectwise grid and
 * totalObjectCount, which keep adding up across calls.
 */
package com.calvodex.rmp.settings.customattributes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.querygenerator.FiletoDBImporter;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.constants.DataStoreType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.dashboard.BackupRetention;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupMerger extends BackupRetention {


    /**
     * Grid of counts indexed first by ObjectType ordinal and then by ChangeType id. The
     * constructor fills it with zeros, updateBaseBackupCount adds to it, and
     * updateBaseBackupTimestamp writes its toString form to the DATA column.
     */
    ArrayList<ArrayList<Integer>> totalObjectwise;

    /**
     * mergeId becomes retBackupId, the backup folded away, and baseId becomes baseBackupId, the
     * one kept. isMerger is set to true and totalObjectCount starts at zero.
     */
    public BackupMerger(Long domainId, Long mergeId, Long baseId) {
        this.domainId = domainId;
        this.retBackupId = mergeId;
        this.baseBackupId = baseId;
        this.totalObjectCount = 0;
        this.isMerger = true;
        attributePrefix = new ArrayList<>();
        attributePrefix.add("b");
        attributePrefix.add("o");

        // to add the count of backup to base backup count
        totalObjectwise = new ArrayList<>();
        // Builds one inner list per ObjectType with one zero per ChangeType value, so 3 types and
        // 4 change types give 3 lists of 4 zeros. updateBaseBackupCount indexes the inner lists by
        // ChangeType id, so each id must be below the number of ChangeType values or get throws.
        for (ObjectType type : ObjectType.values()) {
            totalObjectwise.add(new ArrayList());
            for (ChangeType cType : ChangeType.values()) {
                totalObjectwise.get(type.ordinal()).add(0);
            }
        }
    }

    public void merge() {
        //merging backup data

        try {
            // The base backup's row and the row at the next operation id are read together, and
            // merge combines exactly these two.
            ArrayList<Long> operationIds = new ArrayList<Long>();
            operationIds.add(baseBackupId);
            operationIds.add(baseBackupId + 1);


            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            Criteria domainCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
            Criteria backupOperation = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Backup.ordinal(), 0);
            Criteria deleteOperationRowCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationIds.toArray(), 8);

            Criteria deletingCriteria = domainCriteria.and(backupOperation).and(deleteOperationRowCriteria);
            query.setCriteria(deletingCriteria);

            DataObject dobjCustom = CommonUtil.getPersistence().get(query);

            JSONObject tempJson = new JSONObject();
            JSONObject tempJson2 = new JSONObject();
            if (!dobjCustom.isEmpty()) {

                Iterator iterator = dobjCustom.getRows("RMPOperationInfo");

                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // The first row read fills tempJson and every later row fills tempJson2. With
                    // more than two rows, the last one wins. With fewer than two rows, mergeJson's
                    // getInt fails and the failure is logged, so an empty object comes back and
                    // merge stops before updateOperationInfo.
                    if (tempJson.length() == 0) {
                        tempJson.put("operationId", (Long) row.get("OPERATION_ID"));
                        tempJson.put("counts", ((Integer) row.get("COUNTS")).intValue());
                        tempJson.put("data", (String) row.get("DATA"));
                    } else {
                        tempJson2.put("operationId", (Long) row.get("OPERATION_ID"));
                        tempJson2.put("counts", ((Integer) row.get("COUNTS")).intValue());
                        tempJson2.put("data", (String) row.get("DATA"));
                    }
                }

            }
            // A failed read or merge is logged and rethrown, so callers do not go on as if the
            // merge happened.
            JSONObject finalJson = mergeJson(tempJson, tempJson2);
            // mergeJson leaves out "data", and possibly "counts", when a row is missing or
            // malformed. Checking both keys turns that silent failure into an exception before
            // anything is written.
            if (!finalJson.has("counts") || !finalJson.has("data")) {
                throw new Exception("backup rows could not be merged");
            }
            updateOperationInfo(finalJson);
        } catch (Exception e) {
            LogWriter.backup.severe("getBackupData" + e + LogWriter.getStackTrace(e));
            // Rethrown unchecked so that startMerge's catch skips the delete and the client
            // updates that follow the merge call.
            throw new RuntimeException(e);
        }

    }

    /**
     * Writes the merged counts and data onto this domain's backup row at baseBackupId + 1. A
     * failure here is only logged, so merge returns normally and startMerge still deletes the base
     * row.
     */
    public void updateOperationInfo(JSONObject finalJson) {
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPOperationInfo");
            query.setUpdateColumn("COUNTS", finalJson.getInt("counts"));
            query.setUpdateColumn("DATA", finalJson.getString("data"));
            Criteria domainCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
            Criteria backupOperation = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Backup.ordinal(), 0);
            Criteria updateOperationRowCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), baseBackupId + 1, 0);

            Criteria updateCriteria = domainCriteria.and(backupOperation).and(updateOperationRowCriteria);
            query.setCriteria(updateCriteria);

            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            LogWriter.backup.severe("getBackupData" + e + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Combines two operation rows. Counts takes the larger value, not the sum, while data is
     * summed cell by cell. Each data string must parse to at least 11 arrays of at least 9
     * integers; otherwise the exception is logged and the partly built object comes back without
     * "data". Example: counts 120 and 80 give 120, and cells [1, 2, ...] plus [3, 0, ...] give [4,
     * 2, ...].
     */
    public JSONObject mergeJson(JSONObject tempJson, JSONObject tempJson2) {
        JSONObject finalJson = new JSONObject();
        try {
            int counts1 = tempJson.getInt("counts");
            int counts2 = tempJson2.getInt("counts");
            if (counts1 > counts2) {
                finalJson.put("counts", counts1);
            } else {
                finalJson.put("counts", counts2);
            }
            JSONArray tempData = new JSONArray(tempJson.getString("data"));
            JSONArray tempData2 = new JSONArray(tempJson2.getString("data"));
            JSONArray newData = new JSONArray();
            for (int i = 0; i < 11; i++) {
                JSONArray tempobjData = tempData.getJSONArray(i);
                JSONArray tempobjData2 = tempData2.getJSONArray(i);
                JSONArray newobjData = new JSONArray();
                for (int j = 0; j < 9; j++) {
                    newobjData.put(tempobjData.getInt(j) + tempobjData2.getInt(j));
                }
                newData.put(newobjData);
            }
            // Stored as a string, the same form merge reads from the DATA column.
            finalJson.put("data", newData.toString());
        } catch (Exception e) {
            LogWriter.backup.severe("getBackupData" + e + LogWriter.getStackTrace(e));
        }
        return finalJson;

    }

    public void startMerge() {

        try {
            ClientSyncManager.createStore(DataStoreType.DeleteLocalCache.id + domainId.intValue(), 25);

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            Criteria domainCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
            Criteria backupOperation = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Backup.ordinal(), 0);
            Criteria deleteOperationRowCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), baseBackupId, 0);

            Criteria deletingCriteria = domainCriteria.and(backupOperation).and(deleteOperationRowCriteria);

            // merge runs before the delete so the base row can still be read. If merge throws,
            // control jumps to the catch below and the base row is kept.
            merge();

            // Removes the baseBackupId row, leaving the baseBackupId + 1 row that now holds the
            // merged totals.
            CommonUtil.getPersistence().delete(deletingCriteria);
            ArrayList backupIds = new ArrayList();
            backupIds.add(retBackupId);
            removeBackupFromStore(backupIds);

            // The payload sent to clients is [domainId, [retBackupId], total backup count]. The
            // count is the TOTAL_BACKUP value from BackupUtil.getBackupStat read after the delete,
            // parsed through its string form.
            JSONArray diffObject = new JSONArray();
            diffObject.put(domainId);
            diffObject.put(backupIds);
            diffObject.put(Long.parseLong(BackupUtil.getBackupStat(domainId).get("TOTAL_BACKUP").toString()));

            ClientSyncManager.update("0", DataStoreType.DeleteLocalCache.id + domainId.intValue(), 1L, diffObject);
            ClientSyncManager.update("0", DataStoreType.RecentOperationInfo.id + domainId.intValue(), baseBackupId, getBaseBackupInfo(OperationType.Backup.ordinal()));
        } catch (Exception e) {
            LogWriter.backup.severe("getBackupData" + e + LogWriter.getStackTrace(e));
        }

    }

    /**
     * Subtracts reduceCount from TOTAL_BACKUP, so 10 with reduceCount 3 becomes 7. It also sets
     * LATEST_BACKUP_ID to the base backup and LAST_SYNC_TIME to startTime. These columns are set
     * only when hasCountInBackup is true. If no stat row exists, a warning is logged and only the
     * id and time columns are set.
     */
    private void updateBackupStat(Integer reduceCount, boolean hasCountInBackup, String startTime) {
        try {

            UpdateQuery updateObj = new UpdateQueryImpl("RMPBackupStat");

            if (hasCountInBackup) {
                Row row = BackupUtil.getBackupStat(domainId);
                if (row != null) {
                    Integer oldBackupCount = (Integer) row.get("TOTAL_BACKUP");
                    updateObj.setUpdateColumn("TOTAL_BACKUP", oldBackupCount - reduceCount);
                } else {
                    LogWriter.backup.warning("BackupUpdater.updateBackupStat domainId-" + domainId + " OLD BACKUP STAT WAS NULL");
                }
                updateObj.setUpdateColumn("LATEST_BACKUP_ID", baseBackupId);
                updateObj.setUpdateColumn("LAST_SYNC_TIME", startTime);
            }
            Criteria domainCriteria = new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, 0);
            updateObj.setCriteria(domainCriteria);
            CommonUtil.getPersistence().update(updateObj);
        } catch (Exception e) {
            LogWriter.backup.severe("updateBackupStat" + e + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Imports both version tables and the backup data first. Only then is verTable updated from
     * tempVerTable over the four listed columns. Exceptions from the imports propagate to the
     * caller.
     */
    @Override
    public void finalUpdate(FiletoDBImporter tempdbImporter, FiletoDBImporter dbImporter, String verTable, String tempVerTable) throws Exception {
        LogWriter.general.info("generating txt files completed");
        tempdbImporter.importVerTableToDB();
        dbImporter.importVerTableToDB();
        dbImporter.importBackupDataToDB();
        LogWriter.general.info("import tables completed");

        // for deleted entries
        List<String> updateCols = new ArrayList<>();
        updateCols.add("LINK_ID");
        updateCols.add("CHANGE_MASK");
        updateCols.add("CHANGE_DATA");
        updateCols.add("LINKS_DATA");
        DBUtil.updateDB(verTable, tempVerTable, updateCols);
        LogWriter.general.info("update objver table");

        // Dropped only after updateDB has used it, since that update reads from this table.
        DBUtil.dropTable(tempVerTable);

        // update ranged attrs
        rebaseRangedAttributes();
    }

    /**
     * Moves ranged attribute rows from the merged backup to the base backup by rewriting BACKUP_ID
     * in the domain's own table; for domainId 7 the table is RMPRangedAttributesNew_7. Errors are
     * logged and not rethrown, so finalUpdate completes even when this fails.
     */
    @Override
    public void rebaseRangedAttributes() {
        try {
            Persistence per = CommonUtil.getPersistence();
            Criteria backupIdCrit = new Criteria(Column.getColumn("RMPRangedAttributesNew_" + domainId, "BACKUP_ID"), retBackupId, 0);
            UpdateQuery updateQuery = new UpdateQueryImpl("RMPRangedAttributesNew_" + domainId);
            updateQuery.setCriteria(backupIdCrit);
            updateQuery.setUpdateColumn("BACKUP_ID", baseBackupId);

            per.update(updateQuery);
        } catch (Exception e) {
            LogWriter.backup.severe("rebaseRangedAttributes" + e + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Copies START_TIME from backup backupId's row in obj, which the caller has already loaded,
     * onto the base backup row. It also writes the accumulated grid and total there. Nothing
     * happens when obj is empty. Exceptions, including the RuntimeException from
     * updateBaseBackupCount, are only printed.
     */
    public void updateBaseBackupTimestamp(long backupId, DataObject obj) {
        String operation = "RMPOperationInfo";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(operation));
            query.addSelectColumn(Column.getColumn(operation, "*"));

            Criteria crit1 = new Criteria(Column.getColumn(operation, "OPERATION_ID"), backupId, 0); //operation id
            Criteria domainCrit = new Criteria(Column.getColumn(operation, "DOMAIN_ID"), domainId, 0);
            Criteria baseCrit = new Criteria(Column.getColumn(operation, "OPERATION_ID"), baseBackupId, 0);

            if (!obj.isEmpty()) {
                Row row = obj.getRow(operation, crit1.and(domainCrit));
                UpdateQuery upd = new UpdateQueryImpl(operation);
                upd.setUpdateColumn("START_TIME", row.get("START_TIME"));
                upd.setCriteria(domainCrit.and(baseCrit));

                // Must run before DATA and COUNTS are set, because it adds the base backup's own
                // counts into totalObjectwise and totalObjectCount. Calling this method twice on
                // one instance adds the base counts twice.
                updateBaseBackupCount();
                // ArrayList.toString gives nested text such as [[0, 1], [2, 0]], the same shape
                // that JSONArray parses when DATA is read back.
                upd.setUpdateColumn("DATA", totalObjectwise.toString());
                upd.setUpdateColumn("COUNTS", totalObjectCount);

                CommonUtil.getPersistence().update(upd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the base backup row's DATA grid and COUNTS into totalObjectwise and totalObjectCount. A
     * cell at 4 plus a base value of 3 becomes 7, and a total of 50 plus COUNTS 20 becomes 70.
     * DATA needs an entry for every ObjectType ordinal and every ChangeType id. Failures are
     * rethrown as RuntimeException.
     */
    public void updateBaseBackupCount() {
        try {
            JSONArray baseArray = new JSONArray();
            Row row = getBaseBackupRow();
            baseArray = new JSONArray(row.get("DATA").toString());

            for (ObjectType type : ObjectType.values()) {
                int typeVal = type.ordinal();
                // Each entry is re-parsed from its string form into its own JSONArray before its
                // cells are read by ChangeType id.
                JSONArray typeCount = new JSONArray(baseArray.get(typeVal).toString());
                ArrayList<Integer> objWise = totalObjectwise.get(typeVal);

                for (ChangeType cType : ChangeType.values()) {
                    Integer ctWise = objWise.get(cType.id);
                    objWise.set(cType.id, ctWise + typeCount.getInt(cType.id));
                }

            }
            totalObjectCount += Integer.parseInt(row.get("COUNTS").toString());

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }
}
