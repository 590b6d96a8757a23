package com.calvodex.rmp.dashboard;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.backupexplorer.GetBackupListByCount;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.client.SummaryHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.virtual.backup.VirtualBackupServerUtil;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state besides three constants, so every call builds its own queries and JSON values
 * from its arguments and from what the database and the static collaborators report at that
 * moment.
 */
public class DashboardUtil
{
    /**
     * The values 1, 2 and 3 are the same codes that generateFormat returns for sizes below one
     * mebibyte, one gibibyte and one tebibyte.
     */
    public static final int KILO_BYTES = 1;
    public static final int MEGA_BYTES = 2;
    public static final int GIGA_BYTES = 3;

    /**
     * Returns a String, though typed as Object, shaped as a JSON array of two objects: first one
     * holding the key d, then one holding infobox, objectDetails and infoboxWarning. It is built
     * by concatenating the two objects' toString results with a comma rather than through a
     * JSONArray.
     */
    public static Object getBackupInfo(long domainId)
    {

        JSONObject properties = new JSONObject();
        String json = "[]";
        try
        {
            // The key d carries the domain id minus one, so domain id 4 is written as {"d":3};
            // nothing else in this method uses it.
            properties.put("d", domainId - 1);
            json = properties.toString();
            // A fresh object is started because the first one has already been turned into text on
            // the line above.
            properties = new JSONObject();
            properties.put("infobox", getInfoBoxObject(domainId));
            properties.put("objectDetails", ADObjectsUtil.getObjectsCount(domainId));
            JSONArray warnings = new JSONArray();
            // Putting a Java collection into a JSONArray nests it as an array, so infoboxWarning
            // ends up as one empty inner array, [[]].
            warnings.put(new ArrayList());
            properties.put("infoboxWarning", warnings);
            json = json + "," + properties.toString();
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.GetBackupInfo %s %s", domainId, e));
        }
        // Adding the char '[' to the String yields a String. If an exception hits before the first
        // object is serialized, the result is [[]]; if it hits after, only the first object is
        // wrapped, for example [{"d":3}].
        return '[' + json + ']';

    }

    /**
     * Counts how many RMPObjRecoveryInfo rows of one operation succeeded and how many failed, and
     * returns them as a two-element array [successCount, failCount]. For example, rows with
     * SUCCESS true, false and true give [2,1].
     */
    public static JSONArray getDataForRestore(long opId)
    {
        JSONArray retObj = new JSONArray();
        try
        {
            Long successCount = 0L;
            Long failCount = 0L;
            com.adventnet.ds.query.Table table = com.adventnet.ds.query.Table.getTable("RMPObjRecoveryInfo");
            SelectQuery query = new SelectQueryImpl(table);
            Criteria idCriteria = new Criteria(Column.getColumn("RMPObjRecoveryInfo", "OPERATION_ID"), opId, 0);
            query.setCriteria(idCriteria);
            query.addSelectColumn(Column.getColumn("RMPObjRecoveryInfo", "*"));
            DataObject obj = CommonUtil.getPersistence().get(query);
            java.util.Iterator iterator = obj.getRows("RMPObjRecoveryInfo");
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                JSONObject operationInfo = new JSONObject();
                // Boolean.parseBoolean accepts "true" in any letter case and treats every other
                // text as false. A null SUCCESS value throws here and lands in the catch.
                Boolean status = Boolean.parseBoolean(row.get("SUCCESS").toString());
                operationInfo.put("status", status);
                if (status.booleanValue())
                {
                    successCount = successCount + 1L;
                }
                else
                {
                    failCount = failCount + 1L;
                }
            }
            // Both counts are added only after the loop finishes, so any exception while reading
            // rows leaves the returned array empty instead of holding partial counts.
            retObj.put(successCount);
            retObj.put(failCount);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retObj;
    }

    /**
     * Groups one operation's recovery rows by OBJECT_TYPE and returns an object that maps "object"
     * plus the parsed type id to the row count for that type. The success argument picks the rows:
     * "success" keeps rows with SUCCESS true, "all" keeps every row of the operation, and any
     * other text keeps rows with SUCCESS false. Letter case is ignored in each comparison.
     */
    public static JSONObject getDataForRestoreTable(long opId, String success)
    {
        JSONObject returnValue = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        // These initial values are only placeholders; each loop pass overwrites both before they
        // are used.
        Long objType = Long.valueOf(1L);
        int objCount = 0;
        try
        {
            com.adventnet.ds.query.Table table = com.adventnet.ds.query.Table.getTable("RMPObjRecoveryInfo");
            SelectQuery query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn("RMPObjRecoveryInfo", "OBJECT_TYPE"));
            GroupByColumn gbc = new GroupByColumn(Column.getColumn("RMPObjRecoveryInfo", "OBJECT_TYPE"), false);
            List<GroupByColumn> gbcs = new ArrayList<GroupByColumn>();
            gbcs.add(gbc);
            Criteria successCriteria;
            Criteria idCriteria = new Criteria(Column.getColumn("RMPObjRecoveryInfo", "OPERATION_ID"), opId, 0);
            // A success filter is built even for "all", but the check below then drops it and
            // filters on the operation id alone.
            if (success.equalsIgnoreCase("success"))
            {
                successCriteria = new Criteria(Column.getColumn("RMPObjRecoveryInfo", "SUCCESS"), Boolean.valueOf(true), 0);
            }
            else
            {
                successCriteria = new Criteria(Column.getColumn("RMPObjRecoveryInfo", "SUCCESS"), Boolean.valueOf(false), 0);
            }
            // With the grouping on OBJECT_TYPE and the count column added after it, each result
            // row holds the type at position 1 and its count at position 2.
            query.setGroupByClause(new GroupByClause(gbcs));
            if (!success.equalsIgnoreCase("all"))
            {
                query.setCriteria(idCriteria.and(successCriteria));
            }
            else
            {
                query.setCriteria(idCriteria);
            }
            query.addSelectColumn(Column.getColumn("RMPObjRecoveryInfo", "OBJECT_TYPE").count());
            connection = RelationalAPI.getInstance().getConnection();
            // The query runs on a raw connection from RelationalAPI, which the finally block
            // closes together with the DataSet.
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet.next())
            {
                objType = (Long) dataSet.getValue(1);
                // The key uses the id of the ObjectType that ObjectType.parse returns for the raw
                // column value. If two raw types parse to the same id, the later row's count
                // replaces the earlier one under the same key.
                Long parsedObjType = ObjectType.parse(objType).id;
                objCount = (Integer) dataSet.getValue(2);
                returnValue.put("object" + parsedObjType.toString(), objCount);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the DataSet and connection on every path, including when the query itself
            // threw before either was set.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return returnValue;
    }

    /**
     * Looks up the BACKUP_TYPE stored in RMPFullBackupInfo for one operation id. It returns -1
     * when no row matches or when anything throws.
     */
    public static Long getBackupType(Long operationId)
    {
        Long returnBackupType = Long.valueOf(-1L);
        try
        {
            SelectQueryImpl query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPFullBackupInfo"));
            query.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "OPERATION_ID"));
            Criteria criteria = new Criteria(Column.getColumn("RMPFullBackupInfo", "OPERATION_ID"), operationId, 0);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            // An empty DataObject means the operation has no full-backup row, so the -1 default is
            // returned.
            if (obj.isEmpty())
            {
                return returnBackupType;
            }
            Row row = obj.getFirstRow("RMPFullBackupInfo");
            // The value is read through toString and then parsed, so the result does not depend on
            // which numeric type the column comes back as. If there are several matches, only the
            // first row is read.
            returnBackupType = Long.parseLong(row.get("BACKUP_TYPE").toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnBackupType;
    }

    /**
     * Returns one page of a domain's operations as arrays of ten values for the dashboard table,
     * read through the custom-view TableViewManager rather than a plain persistence get. Rows are
     * filtered on STATUS against the UnStarted ordinal and on OPERATION_TYPE against the Retention
     * ordinal, sorted by START_TIME, and joined to RMPFullBackupInfo to supply the backup type.
     */
    public static JSONArray getOperationInfoData(Long domainId, int rangeStart, int limit)
    {
        JSONArray infoTable = new JSONArray();
        try
        {
            SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "STATUS"), Integer.valueOf(OperationStatus.UnStarted.ordinal()), 1);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer.valueOf(OperationType.Retention.ordinal()), 1);
            // The join condition pairs the two tables on OPERATION_ID. The join type argument
            // decides whether operations without a full-backup row still appear, and such rows are
            // the ones that reach the null check further down.
            Criteria criteria1 = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID", "OPERATION_ID"), Column
                    .getColumn("RMPFullBackupInfo", "OPERATION_ID", "OPERATION_ID"), 0);
            Join join = new Join("RMPOperationInfo", "RMPFullBackupInfo", criteria1, 1);
            query.addJoin(join);
            query.setCriteria(criteria);
            // The model columns read below by position follow this order: 0 BACKUP_TYPE, 1
            // DOMAIN_ID, 2 OPERATION_ID, 3 OPERATION_TYPE, 4 COUNTS, 5 START_TIME, 6 TIME_TAKEN, 7
            // STATUS, 8 STATUS_ID, 9 INITIATOR. Inserting or reordering a select column shifts
            // every index in the loop.
            query.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE", "BACKUP_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "DOMAIN_ID", "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID", "OPERATION_ID"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE", "OPERATION_TYPE"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "COUNTS", "COUNTS"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "START_TIME", "START_TIME"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "TIME_TAKEN", "TIME_TAKEN"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "STATUS", "STATUS"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "STATUS_ID", "STATUS_ID"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "INITIATOR", "INITIATOR"));
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));
            // rangeStart and limit go straight into the Range, so paging is fully controlled by
            // the caller.
            query.setRange(new Range(rangeStart, limit));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            com.adventnet.customview.ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++)
            {
                JSONArray operationInfo = new JSONArray();
                // The output order is OPERATION_TYPE, COUNTS, STATUS, START_TIME as UTC,
                // TIME_TAKEN, INITIATOR, OPERATION_ID, STATUS_ID, DOMAIN_ID and BACKUP_TYPE, which
                // differs from the select order. The first nine match the arrays built by
                // getOperationInfoDataForClientSync. A null in any parsed column throws, ending
                // the loop while the rows already added are kept.
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 3).toString()));
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 4).toString()));
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 7).toString()));
                operationInfo.put(com.calvodex.me.util.DateUtil.getUtcDate((Timestamp) model.getValueAt(i, 5)));
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 6).toString()));
                operationInfo.put(model.getValueAt(i, 9).toString());
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 2).toString()));
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 8).toString()));
                operationInfo.put(Integer.parseInt(model.getValueAt(i, 1).toString()));
                // BACKUP_TYPE is the one column allowed to be null here; a missing value is sent
                // as -1 so each array still has ten entries.
                if (model.getValueAt(i, 0) != null)
                {
                    operationInfo.put(Integer.parseInt(model.getValueAt(i, 0).toString()));
                }
                else
                {
                    operationInfo.put(-1);
                }
                infoTable.put(operationInfo);
            }
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.getOperationInfoData %s %s", domainId, e));
        }
        return infoTable;
    }

    /**
     * Finds the newest qualifying backup of a domain before backupId and returns its START_TIME
     * formatted by DateUtil.getWhenChangedDateFormat. A qualifying backup is a Backup operation
     * with STATUS_ID 2304 whose full-backup row has a BACKUP_TYPE in the set {0, 2}. The result is
     * null when nothing matches or anything throws.
     */
    public static String getLastIncBackupTime(Long domainId, Long backupId)
    {
        String lastTime = null;
        try
        {
            // These two values form the set used by the BACKUP_TYPE criterion below.
            ArrayList backupTyp = new ArrayList();
            backupTyp.add(Integer.valueOf(0));
            backupTyp.add(Integer.valueOf(2));
            SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer.valueOf(OperationType.Backup.ordinal()), 0);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "STATUS_ID"), Integer.valueOf(2304), 0);
            // The operation id is compared with backupId so that the backup being asked about is
            // kept out of the result.
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), backupId, 7);
            Criteria criteria1 = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID", "OPERATION_ID"), Column
                    .getColumn("RMPFullBackupInfo", "OPERATION_ID", "OPERATION_ID"), 0);
            // The criterion refers to RMPFullBackupInfo, so it only works because the join to that
            // table is added to the query before it runs.
            criteria = criteria.and(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), backupTyp.toArray(), 8);
            Join join = new Join("RMPOperationInfo", "RMPFullBackupInfo", criteria1, 2);
            query.addJoin(join);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));
            DataObject obj = CommonUtil.getPersistence().get(query);
            java.util.Iterator iterator = obj.getRows("RMPOperationInfo");
            // Only the first row of the sorted result is read, which makes the START_TIME sort
            // order decide which earlier backup is reported.
            if (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                Timestamp timStmp = (Timestamp) row.get("START_TIME");
                // A null START_TIME throws here and the method returns null through the catch.
                lastTime = com.calvodex.me.util.DateUtil.getWhenChangedDateFormat(new Date(timStmp.getTime()));
            }
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.getLastIncBackupTime %s %s", domainId, e));
        }
        return lastTime;
    }

    /**
     * Reports whether backupId has no earlier qualifying Backup operation between it and its full
     * backup. It runs the same kind of query as getLastIncBackupTime but bounds OPERATION_ID from
     * both sides and requires BACKUP_TYPE 0. It returns true only when that query finds no row.
     */
    public static boolean isFirstIncBackup(Long domainId, Long backupId)
    {
        boolean isFirstInc = false;
        try
        {
            // The full backup id comes from BackupUtil. A value of 0 is treated as not found and
            // gives false; a null value throws on the next line and also ends in false.
            Long fullBackupId = BackupUtil.getFullBackupId(domainId, backupId);
            if (fullBackupId.longValue() == 0L)
            {
                LogWriter.dashboard.severe(String.format("DashboardUtil.isFirstIncBackup %s canoot find the full backupid", new Object[]
                {
                    domainId
                }));

                return isFirstInc;
            }
            SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer.valueOf(OperationType.Backup.ordinal()), 0);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "STATUS_ID"), Integer.valueOf(2304), 0);
            // Two bounds on OPERATION_ID, one against backupId and one against fullBackupId,
            // restrict the search to operations between the full backup and this backup.
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), backupId, 7);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), fullBackupId, 5);
            Criteria criteria1 = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID", "OPERATION_ID"), Column
                    .getColumn("RMPFullBackupInfo", "OPERATION_ID", "OPERATION_ID"), 0);
            criteria = criteria.and(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), Integer.valueOf(0), 0);
            Join join = new Join("RMPOperationInfo", "RMPFullBackupInfo", criteria1, 2);
            query.addJoin(join);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            DataObject obj = CommonUtil.getPersistence().get(query);
            java.util.Iterator iterator = obj.getRows("RMPOperationInfo");
            // An empty result, not a count, decides the answer, so any single matching row makes
            // the backup not the first of its kind.
            if (!iterator.hasNext())
            {
                isFirstInc = true;
            }
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.isFirstIncBackup %s %s", domainId, e));
        }
        return isFirstInc;
    }

    /**
     * Returns one page of a domain's operations as nine-element arrays for client sync. It skips
     * the custom view, the join and the status filter used by getOperationInfoData, and passes
     * column values through as the Row holds them.
     */
    public static JSONArray getOperationInfoDataForClientSync(Long domainId, int rangeStart, int limit)
    {
        JSONArray infoTable = new JSONArray();
        try
        {
            SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
            // Only the OPERATION_TYPE filter against the Retention ordinal is applied here, so
            // operations in every status are included.
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer.valueOf(OperationType.Retention.ordinal()), 1);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));
            query.setRange(new Range(rangeStart, limit));
            DataObject obj = CommonUtil.getPersistence().get(query);
            java.util.Iterator iterator = obj.getRows("RMPOperationInfo");
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                JSONArray operationInfo = new JSONArray();
                // The nine values keep the same order as the first nine in getOperationInfoData;
                // only START_TIME is converted, to UTC.
                operationInfo.put(row.get("OPERATION_TYPE"));
                operationInfo.put(row.get("COUNTS"));
                operationInfo.put(row.get("STATUS"));
                operationInfo.put(com.calvodex.me.util.DateUtil.getUtcDate((Timestamp) row.get("START_TIME")));
                operationInfo.put(row.get("TIME_TAKEN"));
                operationInfo.put(row.get("INITIATOR"));
                operationInfo.put(row.get("OPERATION_ID"));
                operationInfo.put(row.get("STATUS_ID"));
                operationInfo.put(row.get("DOMAIN_ID"));
                infoTable.put(operationInfo);
            }
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.getOperationInfoDataForClientSync %s %s", domainId, e));
        }
        return infoTable;
    }

    /**
     * Builds the dashboard info box as [TOTAL_BACKUP, NEXT_SYNC_TIME in UTC, oldest or first
     * backup array, second backup array, object counts, restore count]. An empty array is returned
     * when the domain has no RMPBackupStat row.
     */
    public static JSONArray getInfoBoxObject(Long domainId)
    {
        JSONArray infoBox = new JSONArray();
        try
        {
            // The restore count is queried before the null check, so it runs even when there is no
            // stat row and it is then thrown away.
            Row backupStat = getBackupStat(domainId);
            int restoreCount = getRestoreCount(domainId);
            if (backupStat != null)
            {
                infoBox.put(backupStat.get("TOTAL_BACKUP"));
                infoBox.put(com.calvodex.me.util.DateUtil.getUtcDate((Timestamp) backupStat.get("NEXT_SYNC_TIME")));
                // The oldest and latest ids stored in the stat row select at most the two
                // operations whose details fill the third and fourth slots. If no operation
                // matches, reading index 0 throws and the box is returned with only its first two
                // entries.
                JSONArray backups = getOldAndNewBackupInfo(domainId.longValue(), backupStat.get("OLDEST_BACKUP_ID"), backupStat.get("LATEST_BACKUP_ID"));
                JSONArray backupArray = backups.getJSONArray(0);
                // getOldAndNewBackupInfo leaves START_TIME at index 3 as a Timestamp, so it is
                // converted to UTC here, in place, before the array is added.
                backupArray.put(3, com.calvodex.me.util.DateUtil.getUtcDate((Timestamp) backupArray.get(3)));
                infoBox.put(backupArray);
                // A single row, for example when the oldest and latest ids are the same, is added
                // twice so the box always has both backup slots filled.
                if (backups.length() == 1)
                {
                    infoBox.put(backupArray);
                }
                else
                {
                    backupArray = backups.getJSONArray(1);
                    backupArray.put(3, com.calvodex.me.util.DateUtil.getUtcDate((Timestamp) backupArray.get(3)));
                    infoBox.put(backupArray);
                }
                // ADObjectsUtil.getObjectsCount is called here as well as in getBackupInfo, so a
                // response built by getBackupInfo carries the object counts twice.
                infoBox.put(ADObjectsUtil.getObjectsCount(domainId.longValue()));
                infoBox.put(restoreCount);
            }
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.GetInfoBoxObject %s %s", new Object[]
            {domainId, e}));
        }
        return infoBox;
    }

    /**
     * Returns the RMPOperationInfo rows for the two given operation ids as seven-element arrays
     * [OPERATION_TYPE, COUNTS, STATUS, START_TIME, TIME_TAKEN, INITIATOR, OPERATION_ID], sorted by
     * START_TIME.
     */
    public static JSONArray getOldAndNewBackupInfo(long domainId, Object oldestBackupId, Object latestBackupId)
    {
        JSONArray backupInfos = new JSONArray();
        try
        {
            SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPOperationInfo"));
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), Long.valueOf(domainId), 0);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), oldestBackupId, 0);
            // The domain and oldest-id conditions are joined with and, then the latest-id
            // condition with or. How these group is decided by the Criteria library, and that
            // grouping decides whether the domain filter also applies to the latest id.
            criteria = criteria.or(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), latestBackupId, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", false));
            DataObject obj = CommonUtil.getPersistence().get(query);
            java.util.Iterator iterator = obj.getRows("RMPOperationInfo");
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                JSONArray backupInfo = new JSONArray();
                backupInfo.put(row.get("OPERATION_TYPE"));
                backupInfo.put(row.get("COUNTS"));
                backupInfo.put(row.get("STATUS"));
                // START_TIME is kept as the raw Timestamp, and callers that need text must convert
                // index 3 themselves, as getInfoBoxObject does.
                backupInfo.put(row.get("START_TIME"));
                backupInfo.put(row.get("TIME_TAKEN"));
                backupInfo.put(row.get("INITIATOR"));
                backupInfo.put(row.get("OPERATION_ID"));
                backupInfos.put(backupInfo);
            }
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.GetOldAndNewBackupInfo %s %s", new Object[]
            {Long.valueOf(domainId), e}));
        }
        return backupInfos;
    }

    /**
     * Returns the first RMPBackupStat row of a domain, or null when there is none or the lookup
     * throws. Callers have to handle null.
     */
    public static Row getBackupStat(Long domainId)
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPBackupStat"));
            query.addSelectColumn(Column.getColumn("RMPBackupStat", "*"));
            Criteria domainCriteria = new Criteria(Column.getColumn("RMPBackupStat", "DOMAIN_ID"), domainId, 0);
            query.setCriteria(domainCriteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // Checking isEmpty first turns a missing row into null instead of an exception from
            // getFirstRow.
            if (dataObject.isEmpty())
            {
                return null;
            }
            return dataObject.getFirstRow("RMPBackupStat");
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.GetBackupStat %s %s", new Object[]
            {domainId, e}));
        }
        return null;
    }

    /**
     * Counts a domain's RMPOperationInfo rows that pass an OPERATION_TYPE test against 0 and a
     * COUNTS test against 0. Every matching row is loaded just to take its size.
     */
    public static int getRestoreCount(Long domainId)
    {
        int count = 0;
        try
        {
            SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPOperationInfo"));
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            Criteria domainCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
            // The two numeric tests use the Criteria comparator codes 1 and 5, and changing either
            // code changes which operations are counted.
            Criteria typeCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer.valueOf(0), 1);
            Criteria countCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "COUNTS"), Integer.valueOf(0), 5);
            query.setCriteria(domainCriteria.and(typeCriteria.and(countCriteria)));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty())
            {
                // size counts the loaded rows of the table, so 3 matching operations give 3. An
                // empty result or any exception leaves 0.
                count = dataObject.size("RMPOperationInfo");
            }
            return count;
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.GetBackupStat %s %s", new Object[]
            {domainId, e}));
        }
        return count;
    }

    /**
     * Reads LATEST_BACKUP_ID from the domain's RMPBackupStat row through RowHelper. It returns 0
     * when reading throws, including any failure RowHelper raises when getBackupStat has returned
     * null.
     */
    public static Long getLatestBackupId(Long domainId)
    {
        try
        {
            RowHelper row = new RowHelper(getBackupStat(domainId));
            return row.getLong("LATEST_BACKUP_ID");
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.getLatestBackupId %s %s", new Object[]
            {domainId, e}));
        }
        return Long.valueOf(0L);
    }

    /**
     * Returns one page of a domain's backups as [domainIndex, pageNo, [[UTC start time, COUNTS,
     * OPERATION_ID], ...]], using the query from formBackupInfoQuery. The query is limited to
     * Backup operations, in ascending START_TIME order, with the COUNTS filter applied.
     */
    public static Object getBackupDetails(int domainIndex, Long domainId, int pageNo, int pageSize)
    {
        JSONArray backupDetails = new JSONArray();
        JSONArray backupDetail = new JSONArray();
        try
        {
            // The range starts at pageNo times pageSize plus one and holds pageSize rows, so page
            // 0 of size 20 starts at 1 and page 2 starts at 41.
            SelectQuery query = formBackupInfoQuery(domainId.toString(), Integer.valueOf(pageNo * pageSize + 1), Integer.valueOf(pageSize), false, true, false);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            java.util.Iterator iterator = dataObject.getRows("RMPOperationInfo");
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                backupDetail.put(com.calvodex.me.util.DateUtil.getUtcDate((Timestamp) row.get("START_TIME")));
                backupDetail.put(row.get("COUNTS"));
                backupDetail.put(row.get("OPERATION_ID"));
                backupDetails.put(backupDetail);
                // A new array is started after each row is stored, so every entry in backupDetails
                // is its own array. After the loop, the variable holds an empty array that becomes
                // the outer wrapper.
                backupDetail = new JSONArray();
            }
            // If an exception fires while rows are being read, the method returns whatever row
            // array was in progress instead of this three-element wrapper.
            backupDetail.put(domainIndex);
            backupDetail.put(pageNo);
            backupDetail.put(backupDetails);
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.GetBackupDetails %s %s", new Object[]
            {domainId, e}));
        }
        return backupDetail;
    }

    /**
     * Returns true when the domain has any RMPOperationInfo row at all, whatever its type or
     * status, and false otherwise or on error.
     */
    public static boolean isBackupInitiated(long domainId)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), Long.valueOf(domainId), 0);
            // This loads every matching row just to test for emptiness, so the cost grows with the
            // domain's operation history.
            DataObject dataObject = CommonUtil.getPersistence().get("RMPOperationInfo", criteria);
            if (!dataObject.isEmpty())
            {
                return true;
            }
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.IsBackupInitiated %s %s", new Object[]
            {Long.valueOf(domainId), e}));
        }
        return false;
    }

    /**
     * Builds, but does not run, a query for a domain's finished operations. A finished operation
     * here has STATUS Completed, Interrupted, PartiallyCompleted or Failed. The query returns null
     * if anything throws while it is being built.
     */
    public static SelectQuery formBackupInfoQuery(String domainId, Integer startingRowNumber, Integer endingRowNumber, boolean order, boolean isBackupInfo, boolean isRecyclebin)
    {
        try
        {
            com.adventnet.ds.query.Table table = com.adventnet.ds.query.Table.getTable("RMPOperationInfo");
            SelectQuery query = new SelectQueryImpl(table);
            // The domain id is given as a String here, while other queries in this class pass it
            // as a Long.
            Criteria domainIdCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
            Criteria operationTypeCriteria;
            // isBackupInfo picks Backup operations alone; otherwise the type must be Restore,
            // Recycle, Rollback or Revert, joined with or.
            if (isBackupInfo)
            {
                operationTypeCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer.valueOf(OperationType.Backup.ordinal()), 0);
            }
            else
            {
                operationTypeCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer.valueOf(OperationType.Restore.ordinal()), 0);

                operationTypeCriteria = operationTypeCriteria.or(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer
                        .valueOf(OperationType.Recycle.ordinal()), 0));
                operationTypeCriteria = operationTypeCriteria.or(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer
                        .valueOf(OperationType.Rollback.ordinal()), 0));
                operationTypeCriteria = operationTypeCriteria.or(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer
                        .valueOf(OperationType.Revert.ordinal()), 0));
            }
            Criteria operationStatusCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), Integer.valueOf(OperationStatus.Completed.ordinal()), 0);

            operationStatusCriteria = operationStatusCriteria.or(new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), Integer
                    .valueOf(OperationStatus.Interrupted.ordinal()), 0));

            operationStatusCriteria = operationStatusCriteria.or(new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), Integer
                    .valueOf(OperationStatus.PartiallyCompleted.ordinal()), 0));

            operationStatusCriteria = operationStatusCriteria.or(new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), Integer
                    .valueOf(OperationStatus.Failed.ordinal()), 0));
            // Outside the recycle-bin view, rows also have to pass a COUNTS test against 0; the
            // recycle-bin view skips that test.
            if (!isRecyclebin)
            {
                Criteria objCountCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "COUNTS"), Integer.valueOf(0), 5);
                query.setCriteria(domainIdCriteria.and(operationTypeCriteria).and(operationStatusCriteria).and(objCountCriteria));
            }
            else
            {
                query.setCriteria(domainIdCriteria.and(operationTypeCriteria).and(operationStatusCriteria));
            }
            // A starting row of -1 means no Range is set and every matching row is returned.
            // Otherwise endingRowNumber is passed as the Range's second argument, which
            // getBackupDetails fills with the page size.
            if (startingRowNumber.intValue() != -1)
            {
                query.setRange(new Range(startingRowNumber.intValue(), endingRowNumber.intValue()));
            }
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
            query.addSortColumn(new SortColumn("RMPOperationInfo", "START_TIME", order));
            // The generated SQL text is thrown away; if generating it throws, the catch makes the
            // method return null.
            RelationalAPI.getInstance().getSelectSQL(query);
            return query;
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.IsBackupInitiated %s %s", new Object[]
            {domainId, e}));
        }
        return null;
    }

    /**
     * Counts the distinct operation ids of a domain under the same domain, STATUS and
     * OPERATION_TYPE filters as getOperationInfoData, but without its join. It returns 0 when
     * nothing matches or on error.
     */
    public static long getTotalOperationsCount(Long domainId)
    {
        long count = 0L;
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            connection = RelationalAPI.getInstance().getConnection();
            SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPOperationInfo"));
            // With distinct and count on one column and no grouping, the result is a single row
            // whose first column holds the total.
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID").distinct().count());
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "STATUS"), Integer.valueOf(OperationStatus.UnStarted.ordinal()), 1);
            criteria = criteria.and(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer.valueOf(OperationType.Retention.ordinal()), 1);
            query.setCriteria(criteria);
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            // A loop is used although only one row is expected; if there were more, the last one
            // would win.
            while (dataSet.next())
            {
                count = dataSet.getAsLong(1).longValue();
            }
        }
        catch (Exception e)
        {
            LogWriter.dashboard.severe(String.format("DashboardUtil.getTotalOperationsCount %s %s", new Object[]
            {domainId, e}));
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }

    /**
     * Builds nine dashboard cards, in fixed order, each as {icon, name, data, performAction}. The
     * name is a message key, not display text. The cards cover total, backed-up and at-risk VMs;
     * subscribed, configured and licensed hosts; and completed, failed and in-progress backups.
     * Any exception stops at that point and returns the cards added so far.
     */
    public static JSONArray getVirtualEnvironmentData()
    {
        JSONArray cards = new JSONArray();
        try
        {
            // The first object is replaced before use; each card below starts from a new
            // JSONObject so that no keys carry over between cards.
            JSONObject cardDetails = new JSONObject();
            JSONObject serverAndVmDetails = VirtualConfigurationServerUtil.getDashboardData();

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-total-vm");
            cardDetails.put("name", "rmp.dashboard.virtual.total_vms");
            cardDetails.put("data", serverAndVmDetails.get("totalvmcount"));
            cardDetails.put("performAction", "viewTotalVMs");
            cards.put(cardDetails);

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-backup-vm");
            cardDetails.put("name", "rmp.dashboard.virtual.backed_up_vms");
            cardDetails.put("data", serverAndVmDetails.get("safevmcount"));
            cardDetails.put("performAction", "viewSafeVMs");
            cards.put(cardDetails);

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-risk-vm");
            cardDetails.put("name", "rmp.dashboard.virtual.at_risk_vms");
            cardDetails.put("data", serverAndVmDetails.get("unsafevmcount"));
            cardDetails.put("performAction", "viewUnSafeVMs");
            cards.put(cardDetails);

            String subscribed = null;
            JSONObject componentDetails = LicenseManager.getComponentDetails();
            // The host count comes from the license component VSPHEREHOSTS, whose value is itself
            // JSON text holding NumberOfHosts. Without that component the count is "0" for the
            // Free edition and "1" for any other edition.
            String noOfHosts = componentDetails.has("VSPHEREHOSTS") ? new JSONObject(componentDetails.get("VSPHEREHOSTS").toString()).get("NumberOfHosts").toString()
                    : LicenseUtil.getSubscriptionType(LicenseManager.getLicenseDetails()) == EditionType.Free.ordinal() ? "0" : "1";
            // "unlimited" in any letter case is shown as "Unlimited"; any other value is shown as
            // it arrived.
            if (noOfHosts.equalsIgnoreCase("unlimited"))
            {
                subscribed = "Unlimited";
            }
            else
            {
                subscribed = noOfHosts;
            }
            int configured = 0;
            int licensed = 0;
            // Configured hosts are the RMPVSPHEREDetails rows with IS_DELETED false; an empty
            // result gives 0.
            DataObject dox = CommonUtil.getPersistenceLite().get("RMPVSPHEREDetails",
                    new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_DELETED"), Boolean.valueOf(false), 0));
            if (dox.isEmpty())
            {
                configured = 0;
            }
            else
            {
                configured = dox.size("RMPVSPHEREDetails");
            }
            // The IS_LICENSED filter runs on rows already loaded, so licensed hosts are counted
            // among the non-deleted ones only and can never exceed the configured count.
            java.util.Iterator itr = dox.getRows("RMPVSPHEREDetails", new Criteria(Column.getColumn("RMPVSPHEREDetails", "IS_LICENSED"), Boolean.valueOf(true),
                    0));
            while (itr.hasNext())
            {
                itr.next();
                licensed++;
            }

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-subscribed-sockets");
            cardDetails.put("name", "rmp.dashboard.virtual.subscribed_hosts");
            cardDetails.put("data", subscribed);
            cardDetails.put("performAction", "viewSubscribedHosts");
            cards.put(cardDetails);

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-configured-sockets");
            cardDetails.put("name", "rmp.dashboard.virtual.configured_hosts");
            cardDetails.put("data", Integer.valueOf(configured));
            cardDetails.put("performAction", "viewConfiguredHosts");
            cards.put(cardDetails);

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-licensed-sockets");
            cardDetails.put("name", "rmp.dashboard.virtual.licensed_hosts");
            cardDetails.put("data", Integer.valueOf(licensed));
            cardDetails.put("performAction", "viewLicensedHosts");
            cards.put(cardDetails);

            // The three backup cards report the lengths of the finished, failed and running arrays
            // returned for the last 24 hours. A missing key makes getJSONArray throw, which drops
            // the remaining cards.
            JSONObject scheduleStats = VirtualBackupServerUtil.getLast24HoursStats();

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-completed-backups");
            cardDetails.put("name", "rmp.dashboard.virtual.completed_backups");
            cardDetails.put("data", Integer.valueOf(scheduleStats.getJSONArray("finished").length()));
            cardDetails.put("performAction", "viewCompletedBackups");
            cards.put(cardDetails);

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-failed-backups");
            cardDetails.put("name", "rmp.dashboard.virtual.failed_backups");
            cardDetails.put("data", Integer.valueOf(scheduleStats.getJSONArray("failed").length()));
            cardDetails.put("performAction", "viewFailedBackups");
            cards.put(cardDetails);

            cardDetails = new JSONObject();
            cardDetails.put("icon", "icn-inprogress-backups");
            cardDetails.put("name", "rmp.dashboard.virtual.backups_in_progress");
            cardDetails.put("data", Integer.valueOf(scheduleStats.getJSONArray("running").length()));
            cardDetails.put("performAction", "viewInProgressBackups");
            cards.put(cardDetails);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return cards;
    }

    /**
     * Returns the containers on one tab, built by getContainer from each CONTAINER_ID in
     * ADSTabVsContainer in PRIORITY_ID order. A tab with no rows gives an empty array.
     */
    public static JSONArray getContainers(Long tabId)
    {
        JSONArray containers = new JSONArray();
        try
        {

            Criteria crit = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0);

            DataObject cols = CommonUtil.getPersistence().get("ADSTabVsContainer", crit);
            if (!(cols.isEmpty()))
            {

                // The sort is applied to the loaded DataObject, not in the query, so the rows must
                // be sorted before the iterator is taken.
                SortColumn displayPriority = new SortColumn("ADSTabVsContainer", "PRIORITY_ID", true);
                cols.sortRows("ADSTabVsContainer", new SortColumn[]
                {
                    displayPriority
                });
                java.util.Iterator iterator = cols.getRows("ADSTabVsContainer");
                while (iterator.hasNext())
                {
                    Row row = (Row) iterator.next();
                    long cId = Long.parseLong(row.get("CONTAINER_ID").toString());
                    // Each container costs its own query through getContainer; an exception ends
                    // the loop and keeps the containers already added.
                    JSONObject container = getContainer(cId);
                    containers.put(container);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return containers;
    }

    /**
     * Writes two counts into objInfo: "incrementalBackup", the number of operations whose
     * full-backup row has BACKUP_TYPE 0, and "fullBackup", the number whose BACKUP_TYPE is in the
     * set {5, 2}. Both counts also pass the shared filters below. Nothing is returned; objInfo is
     * changed in place.
     */
    public static void updatefullandIBcount(JSONObject objInfo, Long domainId)
    {
        int fullBackupCount = 0;
        int incrementalBackupCount = 0;

        try
        {
            SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RMPOperationInfo"));
            // The shared filters test COUNTS against 0, require OPERATION_TYPE 0 and the given
            // domain, and test TIME_TAKEN against 0.
            Criteria crit = new Criteria(Column.getColumn("RMPOperationInfo", "COUNTS"), Integer.valueOf(0), 5);
            crit = crit.and(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), Integer.valueOf(0), 0));
            crit = crit.and(new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0));
            crit = crit.and(new Criteria(Column.getColumn("RMPOperationInfo", "TIME_TAKEN"), Long.valueOf(0L), 1));
            // Both counts use this one query, joined on OPERATION_ID; only the criteria change
            // between the two runs.
            Join join = new Join(com.adventnet.ds.query.Table.getTable("RMPOperationInfo"), com.adventnet.ds.query.Table.getTable("RMPFullBackupInfo"), new String[]
            {
                "OPERATION_ID"
            }, new String[]
            {
                "OPERATION_ID"
            }, 1);

            // Both variants are derived from the same base crit, one per backup-type condition, so
            // that each run carries the same shared filters.
            Criteria ibCriteria = crit.and(new Criteria(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), Integer.valueOf(0),
                    0));

            ArrayList backupType = new ArrayList();
            backupType.add(Integer.valueOf(5));
            backupType.add(Integer.valueOf(2));

            Criteria fbCriteria = crit.and(new Criteria(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), backupType.toArray(), 8));

            // Counting distinct OPERATION_IDs keeps an operation from being counted twice if the
            // join returns more than one row for it.
            query.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID").distinct().count());

            query.addJoin(join);
            query.setCriteria(ibCriteria);

            Connection connection = null;
            DataSet dataSet = null;
            try
            {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataSet.next())
                {
                    incrementalBackupCount = dataSet.getAsLong(1).intValue();
                }

                // The same query is run a second time with only the criteria swapped; the first
                // dataset is closed before being replaced, and the last one is closed below.
                dataSet.close();
                query.setCriteria(fbCriteria);
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataSet.next())
                {
                    fullBackupCount = dataSet.getAsLong(1).intValue();
                }
            }
            catch (Exception e)
            {
                // A failure here is logged to the virtual log and then swallowed. The puts below
                // still run, writing 0 for any count not read yet, or the incremental count alone
                // if the second run failed.
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            }
            finally
            {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
            // If objInfo is null, the put throws and the outer catch only prints the trace.
            objInfo.put("fullBackup", fullBackupCount);
            objInfo.put("incrementalBackup", incrementalBackupCount);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads one layout container with its component and module through a chain of joins: container
     * to tab, container to component, component to module and module to layout module. It returns
     * a flat object whose keys are conId, priId, width, comId, modId, refTable, dispName, qValue,
     * qCol, resCol and callClass.
     */
    public static JSONObject getContainer(long cId)
    {
        JSONObject container = new JSONObject();
        Connection connection = null;
        DataSet dataset = null;
        try
        {
            // Display names are translated through the JavaScript message bundle of the default
            // locale, not the locale of the request.
            JsMessage resourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());

            com.adventnet.ds.query.Table table = com.adventnet.ds.query.Table.getTable("ADSLayoutContainers");
            SelectQuery query = new SelectQueryImpl(table);
            Join join = new Join(com.adventnet.ds.query.Table.getTable("ADSLayoutContainers"), com.adventnet.ds.query.Table.getTable("ADSTabVsContainer"),
                    new String[]
                    {
                        "CONTAINER_ID"
                    }, new String[]
                    {
                        "CONTAINER_ID"
                    }, 2);
            query.addJoin(join);

            join = new Join(com.adventnet.ds.query.Table.getTable("ADSLayoutContainers"), com.adventnet.ds.query.Table.getTable("ADSContainerVsComponent"),
                    new String[]
                    {
                        "CONTAINER_ID"
                    }, new String[]
                    {
                        "CONTAINER_ID"
                    }, 2);
            query.addJoin(join);

            join = new Join(com.adventnet.ds.query.Table.getTable("ADSContainerVsComponent"), com.adventnet.ds.query.Table.getTable("ADSModuleVsComponent"),
                    new String[]
                    {
                        "COMPONENT_ID"
                    }, new String[]
                    {
                        "COMPONENT_ID"
                    }, 2);
            query.addJoin(join);

            join = new Join(com.adventnet.ds.query.Table.getTable("ADSModuleVsComponent"), com.adventnet.ds.query.Table.getTable("ADSLayoutModules"),
                    new String[]
                    {
                        "MODULE_ID"
                    }, new String[]
                    {
                        "MODULE_ID"
                    }, 2);
            query.addJoin(join);

            // Only the container id is filtered, so a container that sits on several tabs or holds
            // several components produces several result rows.
            Criteria crit = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), Long.valueOf(cId), 0);

            query.setCriteria(crit);

            query.addSelectColumn(Column.getColumn("ADSTabVsContainer", "PRIORITY_ID"));
            query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"));
            query.addSelectColumn(Column.getColumn("ADSLayoutContainers", "WIDTH"));

            query.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"));

            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "MODULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "MODULE_TABLE_NAME"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "CRITERIA_COLUMN"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "REQUIRED_COLUMN"));

            query.addSelectColumn(Column.getColumn("ADSLayoutModules", "DATA_PROVIDER_CLASS"));
            query.addSelectColumn(Column.getColumn("ADSLayoutModules", "GENERATOR_CLASS"));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);

            // Every row writes the same keys, so when the joins return several rows, the last one
            // read wins.
            while (dataset.next())
            {
                // Values are looked up by column name and cast to Long, so a null in any of these
                // columns throws and leaves the object partly filled.
                long ciid = ((Long) dataset.getValue("CONTAINER_ID")).longValue();
                long piid = ((Long) dataset.getValue("PRIORITY_ID")).longValue();
                long width = ((Long) dataset.getValue("WIDTH")).longValue();

                long comId = ((Long) dataset.getValue("COMPONENT_ID")).longValue();

                long modId = ((Long) dataset.getValue("MODULE_ID")).longValue();
                String refTable = (String) dataset.getValue("MODULE_TABLE_NAME");
                String dispName = (String) dataset.getValue("COMPONENT_DISPLAY_NAME");
                String qValue = (String) dataset.getValue("COMPONENT_NAME");
                String qCol = (String) dataset.getValue("CRITERIA_COLUMN");
                String resCol = (String) dataset.getValue("REQUIRED_COLUMN");
                String callClass = (String) dataset.getValue("DATA_PROVIDER_CLASS");

                container.put("conId", Long.valueOf(ciid));
                container.put("priId", Long.valueOf(piid));
                container.put("width", Long.valueOf(width));
                container.put("comId", Long.valueOf(comId));

                container.put("modId", Long.valueOf(modId));
                container.put("refTable", refTable);
                // A display name without an entry in the bundle follows whatever getString does
                // for a missing key, since its result is stored as is.
                container.put("dispName", resourceBundle.getString(dispName));
                container.put("qValue", qValue);
                container.put("qCol", qCol);
                container.put("resCol", resCol);
                container.put("callClass", callClass);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return container;
    }

    /**
     * Returns LAYOUT_ID from the first ADSLayout row, or -1 when the table is empty or the lookup
     * throws.
     */
    public static long getLayout()
    {
        long layoutId = -1L;
        try
        {
            // A null Criteria loads every ADSLayout row; only the first is read, so the result
            // depends on the order in which rows come back.
            DataObject cols = CommonUtil.getPersistence().get("ADSLayout", (Criteria) null);
            if (!cols.isEmpty())
            {
                Row row = cols.getFirstRow("ADSLayout");
                layoutId = Long.parseLong(row.get("LAYOUT_ID").toString());
            }
            return layoutId;
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
        return layoutId;
    }

    /**
     * Writes the object-summary tile for a domain into the response. It writes an HTML notice when
     * backup is not configured, when no operation exists yet, or when no backups are listed while
     * a backup is still running. Otherwise it writes the JSON from SummaryHandler with its
     * next-sync date rewritten.
     */
    public static void generateObjectSummaryData(Long domainId, HttpServletResponse response, JsMessage resourceBundle)
    {
        try
        {
            Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId.longValue());
            boolean isBackupConfigured = Boolean.parseBoolean(domainDetails.getProperty("IS_BACKUP_CONFIGURED"));

            // This query runs even when backup is not configured, because it is made before the
            // first check.
            boolean hasBackup = isBackupInitiated(domainId.longValue());

            if (!isBackupConfigured)
            {
                String data = "<div style=\"padding: 5%;\"><i class=\"ad360-modal-icon icn-modal-alert-info\"></i><span style=\"font-size: medium;vertical-align: middle;margin-left: 5px;\">"
                        + resourceBundle.getString("rmp.dashboard.backup_not_configured") + "</span></div>";
                response.getWriter().write(data);
            }
            else if (!hasBackup)
            {
                String data = "<div style=\"padding: 5%;\"><i class=\"ad360-modal-icon icn-modal-alert-info\"></i><span style=\"font-size: medium;vertical-align: middle;margin-left: 5px;\">"
                        + resourceBundle.getString("rmp.dashboard.no_backups_available") + "</span></div>";
                response.getWriter().write(data);
            }
            else
            {
                // Only the length of the backup list is used here, to tell whether any backup is
                // listed.
                int backupCount = GetBackupListByCount.prepareBackupList(domainId.toString(), Integer.valueOf(0), Integer.valueOf(-1), Boolean.valueOf(true),
                        Boolean.valueOf(true)).length();
                // An empty list is reported as in progress only when BackupInitiator.backupStatus
                // has an entry for this domain id; otherwise the summary branch below still runs.
                if ((backupCount == 0) && (BackupInitiator.backupStatus.containsKey(domainId)))
                {
                    String data = "<div style=\"padding: 5%;\"><i class=\"ad360-modal-icon icn-modal-alert-info\"></i><span style=\"font-size: medium;vertical-align: middle;margin-left: 5px;\">Backup is in progress for the selected domain. Please refresh after sometime.</span></div>";
                    response.getWriter().write(data);
                }
                else
                {
                    JSONObject componentDetails = SummaryHandler.generateObjectInfoData(domainId);
                    // The date text sits under DATA, then subContext2, then data. If any of these
                    // levels is missing, getJSONObject throws and nothing is written.
                    String date = (String) componentDetails.getJSONObject("DATA").getJSONObject("subContext2").get("data");
                    String formatedDate = "";
                    // An empty date shows the "will be updated after current backup" message
                    // instead of a date.
                    if (date.isEmpty())
                    {
                        formatedDate = resourceBundle.getString("rmp.dashboard.Will_be_updated_after_current_backup");
                    }
                    else
                    {
                        Date currentDate = new Date();
                        // The text is parsed as month name, day, year and a 12-hour time with an
                        // AM/PM marker. Month names follow the default locale of the JVM, and text
                        // in another shape throws, so nothing is written.
                        Date newDate = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a").parse(date);
                        // A date already in the past shows the "will be synced on next backup"
                        // message; a future date is kept as a date.
                        if (currentDate.after(newDate))
                        {
                            formatedDate = resourceBundle.getString("rmp.dashboard.Will_be_synced_on_next_backup");
                        }
                        else
                        {
                            // The future date is rewritten in a short 24-hour form, so a parsed
                            // time of 02:15:00 PM comes out as 14:15.
                            formatedDate = new SimpleDateFormat("M/d/yyyy HH:mm").format(newDate);
                        }
                    }
                    componentDetails.getJSONObject("DATA").getJSONObject("subContext2").put("data", formatedDate);
                    componentDetails.put("NAME", "objinfo-tiles");
                    componentDetails.put("responseType", "JSON");
                    response.getWriter().write(componentDetails.toString());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes a line chart of object counts over a domain's backups, or over its recovery
     * operations when MENU_ID is 2. If there are no operations, an HTML notice is written instead.
     */
    public static void generateADGraph(Long domainId, HttpServletResponse response, JsMessage resourceBundle, JSONObject params)
    {
        try
        {
            // A missing MENU_ID counts as 1. Any value other than 2 keeps the backup settings.
            int menuId = params.has("MENU_ID") ? params.getInt("MENU_ID") : 1;

            boolean isBackup = true;
            String color = "#6db2f6";

            String xTitle = resourceBundle.getString("rmp.dashboard.backup_time");
            String title = resourceBundle.getString("rmp.dashboard.backup_summary");
            String noDataText = resourceBundle.getString("rmp.dashboard.no_backups_available");

            // Menu 2 switches the operation list, axis title, color, chart title and empty-list
            // message together, so these always describe the same operation kind.
            if (menuId == 2)
            {
                isBackup = false;
                xTitle = resourceBundle.getString("rmp.dashboard.recovery_time");
                color = "#fe4154";
                title = resourceBundle.getString("rmp.dashboard.recovery_summary");
                noDataText = resourceBundle.getString("rmp.dashboard.no_recovery_operations_done");
            }

            // isBackup picks between the backup and recovery lists in GetBackupListByCount.
            JSONArray operationList = GetBackupListByCount.prepareBackupList(domainId.toString(), Integer.valueOf(0), Integer.valueOf(-1), Boolean.valueOf(true),
                    Boolean.valueOf(isBackup));

            int operationsCount = operationList.length();

            // An empty list produces the HTML notice rather than an empty chart.
            if (operationsCount == 0)
            {
                String data = "<div style=\"padding: 5%;\"><i class=\"ad360-modal-icon icn-modal-alert-info\"></i><span style=\"font-size: medium;vertical-align: middle;margin-left: 5px;\">"
                        + noDataText + "</span></div>";
                response.getWriter().write(data);
            }
            else
            {
                JSONObject componentDetails = new JSONObject();
                JSONObject chartData = new JSONObject();
                JSONArray data = new JSONArray();
                JSONArray categories = new JSONArray();

                for (int i = 0; i < operationsCount; i++)
                {
                    JSONArray operationInfo = operationList.getJSONArray(i);
                    // Each entry gives its date text at index 0, which becomes an x-axis category,
                    // and its object count at index 1, which becomes the y value. Both arrays
                    // therefore keep the same order as the list.
                    categories.put(com.calvodex.me.util.DateUtil.getGraphDate(operationInfo.getString(0)));
                    data.put(operationInfo.get(1));
                }

                // The tooltip is the text of a JavaScript function that the chart code runs on the
                // client. xTitle is pasted into a quoted string, so a translation containing an
                // apostrophe changes the script.
                String tooltip = "function(){return '<b>" + xTitle + "</b> : '+ this.category +'<br><b>Objects count : </b>'+ this.y;}";

                chartData.put("gtype", "line");
                // A logarithmic axis keeps a backup of a few objects and one of many thousands
                // readable on the same chart.
                chartData.put("type", "logarithmic");
                chartData.put("color", color);
                chartData.put("data", data);
                chartData.put("categories", categories);
                chartData.put("xTitle", xTitle);
                chartData.put("yTitle", "No. of Objects");
                chartData.put("height", 300);
                chartData.put("title", title);
                chartData.put("tooltip", tooltip);

                componentDetails.put("DATA", GraphGenerator.generate(chartData));
                componentDetails.put("NAME", "chart-component");
                componentDetails.put("responseType", "JSON");
                response.getWriter().write(componentDetails.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the unit code for a byte count: 1 below one mebibyte, 2 below one gibibyte, 3 below
     * one tebibyte, and -1 from one tebibyte up. For example, 5,000,000 bytes is at least
     * 1,048,576 but below 1,073,741,824, so it gives 2. A null size throws.
     */
    public static int generateFormat(Long size)
    {
        // The thresholds are 1024 to the second, third and fourth power, held as floats; these
        // powers of two are stored exactly.
        float sizeKb = 1024.0F;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;

        // Anything below one mebibyte gives 1, including byte counts under 1024 and negative
        // values.
        if (size.longValue() < sizeMb)
        {
            return 1;
        }
        if ((size.longValue() >= sizeMb) && (size.longValue() < sizeGb))
        {
            return 2;
        }
        if ((size.longValue() >= sizeGb) && (size.longValue() < sizeTerra))
        {
            return 3;
        }
        // -1 is the lowest code, so in generateBMRGraph's maximum a size of one tebibyte or more
        // never outranks a smaller size.
        return -1;
    }

    /**
     * Writes a bar chart of repository size per domain controller for the domain's BMR backups, or
     * an HTML notice when BMR is not configured or no BMR backup has been done. All sizes are
     * shown in one unit, chosen from the largest unit code among them.
     */
    public static void generateBMRGraph(Long domainId, HttpServletResponse response, JsMessage resourceBundle)
    {
        try
        {
            JSONObject domainDetails = new JSONObject();
            // The domain name, not the id, is what the BMR checks and chart query take, so it is
            // read first from the domain details.
            String domainName = RMPDomainHandler.getDomainDetailsById(domainId.longValue()).get("DOMAIN_NAME").toString();
            domainDetails.put("domain", domainName);
            if (!BMRDatabase.isBMRConfigured(domainName))
            {
                String data = "<div style=\"padding: 5%;\"><i class=\"ad360-modal-icon icn-modal-alert-info\"></i><span style=\"font-size: medium;vertical-align: middle;margin-left: 5px;\">"
                        + resourceBundle.getString("rmp.dashboard.backup_not_configured") + "</span></div>";
                response.getWriter().write(data);
            }
            else if (!BMRDatabase.isBMRBackupDone(domainName))
            {
                String data = "<div style=\"padding: 5%;\"><i class=\"ad360-modal-icon icn-modal-alert-info\"></i><span style=\"font-size: medium;vertical-align: middle;margin-left: 5px;\">"
                        + resourceBundle.getString("rmp.dashboard.no_backups_available") + "</span></div>";
                response.getWriter().write(data);
            }
            else
            {
                // Each entry of the returned list is read for its size in bytes and its domain
                // controller name, under the keys size and dc.
                JSONArray operationList = BMRDatabase.getDCChartDetails(domainDetails);
                JSONObject componentDetails = new JSONObject();
                JSONObject chartData = new JSONObject();
                JSONArray data = new JSONArray();
                JSONArray categories = new JSONArray();

                int format = -1;
                String formatStr = "";
                BigDecimal divisor = null;
                // The loop keeps the highest code returned by generateFormat. Sizes of 500 KiB and
                // 3 MiB give codes 1 and 2, so MB is used. Sizes of 500 KiB and 2 TiB give 1 and
                // -1, so KB is used.
                for (int i = 0; i < operationList.length(); i++)
                {
                    Long size = Long.valueOf(new BigDecimal(operationList.getJSONObject(i).get("size").toString()).longValue());
                    int tempFormat = generateFormat(size);
                    if (tempFormat > format)
                    {
                        format = tempFormat;
                    }
                }
                // When every size is 1 TiB or more, sizes are charted in TB; for an empty list no
                // divisor is set.
                if (format == 1)
                {
                    divisor = new BigDecimal("1024");
                    formatStr = "KB";
                }
                else if (format == 2)
                {
                    divisor = new BigDecimal("1048576");
                    formatStr = "MB";
                }
                else if (format == 3)
                {
                    divisor = new BigDecimal("1073741824");
                    formatStr = "GB";
                }
                else if (operationList.length() > 0)
                {
                    divisor = new BigDecimal("1099511627776");
                    formatStr = "TB";
                }

                for (int i = 0; i < operationList.length(); i++)
                {
                    JSONObject operationInfo = operationList.getJSONObject(i);
                    String backupSize = operationInfo.get("size").toString();
                    // The divisor is always a power of two, so BigDecimal.divide without a scale
                    // gives an exact, terminating result and does not throw for non-terminating
                    // digits.
                    BigDecimal bigdecimal = new BigDecimal(backupSize).divide(divisor);
                    // Rounding mode 3 is BigDecimal.ROUND_FLOOR, which cuts to two decimals toward
                    // negative infinity. For example, 1,600,000 bytes in MB is 1.52587890625,
                    // which becomes 1.52.
                    bigdecimal = bigdecimal.setScale(2, 3);
                    data.put(bigdecimal.floatValue());
                    categories.put(operationInfo.get("dc"));
                }

                // The tooltip shows the value to one decimal and appends the unit label, so 1.52
                // in MB shows as 1.5 MB.
                String tooltip = "function(){return '<b>'+ this.category +'</b>: '+ parseFloat(this.y.toFixed(1))+' " + formatStr + "' }";

                chartData.put("gtype", "bar");
                chartData.put("type", "logarithmic");
                chartData.put("color", "#6db2f6");
                chartData.put("data", data);
                chartData.put("categories", categories);
                chartData.put("xTitle", resourceBundle.getString("rmp.dashboard.dc_name"));
                chartData.put("yTitle", "Size in " + formatStr);
                chartData.put("height", 300);
                chartData.put("title", resourceBundle.getString("rmp.dashboard.repository_summary"));
                chartData.put("tooltip", tooltip);

                componentDetails.put("DATA", GraphGenerator.generate(chartData));
                componentDetails.put("NAME", "chart-component");
                componentDetails.put("responseType", "JSON");
                response.getWriter().write(componentDetails.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
