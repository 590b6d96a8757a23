/*
 * Reads VM backup records, VM, server and repository rows through persistence queries and reshapes
 * them into Hashtables, ArrayLists and JSON arrays, keyed by column names or close variants of
 * them. Backups form chains: a row whose FULL_BACKUP_VM_IDENTIFIER is -1 stands for itself as the
 * base, and other rows point at that base and are ordered by OPERATION_ORDER. The list builders
 * find the base, query the chain and turn each BACKUP_VM_IDENTIFIER into a detail table through
 * getBackedUpDetails, with the base always first. Other helpers map disk IDs to CHANGE_ID values,
 * and two format durations and share paths. All members are static and keep no state between
 * calls, but on failure some return an empty table, some return null and some throw.
 */
package com.calvodex.rmp.virtual.flowhandler.vm;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; each method builds and runs its own query, so calls can be made in any order.
 */
public class RevertUtil {

    /**
     * Returns the BACKUP_VM_IDENTIFIER of the first row that comes back for this VM, sorted on
     * that column with the flag false, or null when the VM has no backup rows. The value is parsed
     * from its string form, so a stored value that is not numeric throws NumberFormatException to
     * the caller.
     */
    public static Long getLatestBackupvmIdentifier(Long vmId) throws Exception{
        Long latestbackupvmidentifier = null;
        Criteria crit = new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), vmId, 0);
        SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
        squery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "*"));
        squery.setCriteria(crit);
        squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), false));

        DataObject dObject = CommonUtil.getPersistenceLite().get(squery);
        if (!dObject.isEmpty()) {

            Row row = dObject.getFirstRow("RMPVMBackedupDetails");
            latestbackupvmidentifier = Long.parseLong(row.get("BACKUP_VM_IDENTIFIER").toString());
        }
        return latestbackupvmidentifier;

    }
    
    /**
     * Runs the same query as getLatestBackupvmIdentifier but returns the base of that first row's
     * chain. The result is null when the VM has no rows.
     */
    static Long getLatestFullBackupvmIdentifier(Long vmId)throws DataAccessException{
        Long fullbackupvmIdentifier = null;
        Criteria cr = new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), vmId, 0);
        SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
        squery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "*"));
        squery.setCriteria(cr);
        squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), false));
        DataObject dObject = CommonUtil.getPersistenceLite().get(squery);
        if (!dObject.isEmpty()) {
            Row row = dObject.getFirstRow("RMPVMBackedupDetails");
            fullbackupvmIdentifier = Long.parseLong(row.get("FULL_BACKUP_VM_IDENTIFIER").toString());
            // A stored -1 means the row is its own base, so its own identifier is returned. For
            // example, a row with BACKUP_VM_IDENTIFIER 42 and FULL_BACKUP_VM_IDENTIFIER -1 gives
            // 42, while a row with FULL_BACKUP_VM_IDENTIFIER 30 gives 30.
            if(fullbackupvmIdentifier.compareTo(-1L) == 0){
                fullbackupvmIdentifier = Long.parseLong(row.get("BACKUP_VM_IDENTIFIER").toString());
            }
        }
        return fullbackupvmIdentifier;
    }

    /**
     * Builds the chain for a base backup: the base's details, then the details of chain rows in
     * ascending OPERATION_ORDER up to the position operationOrder. A null base gives an empty list
     * after a log line. operationOrder counts sorted rows from zero; it is not matched against the
     * OPERATION_ORDER column values.
     */
    public static ArrayList getBackedUpDetailsList(Long fullbackupvmIdentifier,long operationOrder) throws Exception {
        LogWriter.virtual.info("API called: RevertUtil.getIncrementalDetails("+fullbackupvmIdentifier+","+operationOrder+")");
        ArrayList retVal = new ArrayList();
        if(fullbackupvmIdentifier!=null)
        {
            // The base goes in before the query runs, so index 0 of the result is always the base
            // whenever the list is not empty.
            retVal.add(new Hashtable(RevertUtil.getBackedUpDetails(fullbackupvmIdentifier)));
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "OPERATION_ORDER"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"));
            SortColumn sc = new SortColumn(Column.getColumn("RMPVMBackedupDetails", "OPERATION_ORDER"), true);
            sq.addSortColumn(sc);
            Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"), fullbackupvmIdentifier, 0);
            sq.setCriteria(criteria);
            Range range = new Range(1, 0);
            sq.setRange(range);
            CustomViewRequest cvRequest = new CustomViewRequest(sq);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            // Integer.MAX_VALUE asks for the whole chain. With three chain rows it becomes 2, so
            // the loop reads rows 0, 1 and 2, and the list holds four tables counting the base.
            // Any other value must be below the row count, because the loop reads row
            // operationOrder.
            if(operationOrder==Integer.MAX_VALUE)operationOrder=rowcount-1;
            for (int j = 0; j <= operationOrder; j++) {
                // Column 2 is BACKUP_VM_IDENTIFIER, the third select column. It is parsed from its
                // string form before the per-backup lookup.
                Hashtable backupDetails = RevertUtil.getBackedUpDetails(Long.parseLong(model.getValueAt(j, 2).toString()));
                retVal.add(new Hashtable(backupDetails));
            }
        }
        else
        {
            LogWriter.virtual.info("FULL_BACKUP_VM_IDENTIFIER is null");
        }
        return retVal;
    }

    /**
     * Builds the chain that ends at a given backup. It reads that backup's details first, then
     * uses its FULL_BACKUP_VM_IDENTIFIER and OPERATION_ORDER to pick the base and the chain rows
     * to add. If no row matches, the details table is empty, both values are null, and an empty
     * list comes back without a log line.
     */
    public static ArrayList getBackedUpDetailsList(Long backupvmIdentifier) throws Exception {
        LogWriter.virtual.info("API called: RevertUtil.getBackedUpDetailsList("+backupvmIdentifier+")");
        ArrayList retVal = new ArrayList();

        if (backupvmIdentifier != null) {
            Hashtable backedupDetails = RevertUtil.getBackedUpDetails(backupvmIdentifier);
            Long fullbackupvmIdentifier = (Long) backedupDetails.get("FULL_BACKUP_VM_IDENTIFIER");
            Long operationOrder = (Long) backedupDetails.get("OPERATION_ORDER");
            // For a base backup the list is just its own table. Otherwise the base's table is
            // fetched separately so that it can lead the list.
            if(fullbackupvmIdentifier != null && fullbackupvmIdentifier.longValue() == -1) 
            {
                retVal.add(backedupDetails);
            }
            else if(fullbackupvmIdentifier != null)
            {
                retVal.add(RevertUtil.getBackedUpDetails(fullbackupvmIdentifier));
            }
            // The chain query runs only for a non-base backup. A base backup gets a one-entry
            // list.
            if (fullbackupvmIdentifier != null && fullbackupvmIdentifier.compareTo(-1L)!= 0) {
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
                selectQuery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"));
                selectQuery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "OPERATION_ORDER"));
                selectQuery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"));
                SortColumn sortColumner = new SortColumn(Column.getColumn("RMPVMBackedupDetails", "OPERATION_ORDER"), true);
                selectQuery.addSortColumn(sortColumner);

                Criteria criteria1 = new Criteria(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"), fullbackupvmIdentifier, 0);
                // The second criterion compares each chain row's OPERATION_ORDER with the selected
                // backup's own order using comparator 6. Combined with the base filter, this
                // decides which chain members follow the base.
                Criteria criteria2 = new Criteria(Column.getColumn("RMPVMBackedupDetails", "OPERATION_ORDER"), operationOrder, 6);
                selectQuery.setCriteria(criteria1.and(criteria2));
                Range range = new Range(1, 0);
                selectQuery.setRange(range);

                CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
                CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
                ViewData viewData = cvManager.getData(cvRequest);

                CVTableModel model = (CVTableModel) viewData.getModel();
                int rowcount = model.getRowCount();

                // Rows arrive in ascending OPERATION_ORDER, so the list after the base follows
                // that order. Each table is copied into a new Hashtable before it is added.
                for (int j = 0; j < rowcount; j++) {
                    Hashtable backupDetails = RevertUtil.getBackedUpDetails(Long.parseLong(model.getValueAt(j, 2).toString()));

                    retVal.add(new Hashtable(backupDetails));
                }
            }
        }
        else
        {
            LogWriter.virtual.info("FULL_BACKUP_VM_IDENTIFIER is null");
        }
        return retVal;
    }

    /**
     * Gives one backup's details together with its repository data, through joins on
     * BACKUP_IDENTIFIER and then REPOSITORY_ID. An unknown identifier or a failed query gives an
     * empty table. A failure in the middle of the fill gives a partial table, since the outer
     * catch only prints the trace.
     */
    public static Hashtable getBackedUpDetails(Long backupvmidentifier) {
        LogWriter.virtual.info("API called: RevertUtil.getBackedUpDetails("+backupvmidentifier+")");
        Hashtable retVal = new Hashtable();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "VM_ID"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_TYPE"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "FULL_BACKUP_VM_IDENTIFIER"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "OPERATION_ORDER"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualBackupOperation", "REPOSITORY_ID"));
            sq.addSelectColumn(Column.getColumn("RMPStorageRepository", "REPOSITORY_PATH"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "IS_STAR_BACKUP"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "CHANGE_INFO"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "IS_ENCRYPTED"));
            sq.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "SECRETKEY"));

            // The select columns come from all three tables, so the model column indexes used
            // below follow the order of the addSelectColumn calls above: 0 is
            // BACKUP_VM_IDENTIFIER, 5 is REPOSITORY_ID, 6 is REPOSITORY_PATH and 9 is CHANGE_INFO.
            Join join = new Join("RMPVMBackedupDetails", "RMPVirtualBackupOperation",
                    new String[]{"BACKUP_IDENTIFIER"}, new String[]{"BACKUP_IDENTIFIER"}, 1);
            Join join2 = new Join("RMPVirtualBackupOperation", "RMPStorageRepository", new String[]{"REPOSITORY_ID"},
                    new String[]{"REPOSITORY_ID"}, 1);
            sq.addJoin(join);
            sq.addJoin(join2);

            Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), backupvmidentifier, 0);
            sq.setCriteria(criteria);
            SortColumn sortCol = new SortColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), true);
            sq.addSortColumn(sortCol);
            Range range = new Range(1, 0);
            sq.setRange(range);
            CustomViewRequest cvRequest = new CustomViewRequest(sq);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();

            // Each row writes the same keys, so if more than one row comes back, the last row's
            // values are the ones that stay. Hashtable rejects null values, so a null in any
            // column other than CHANGE_INFO stops the fill at that put.
            for (int i = 0; i < rowcount; i++) {
                retVal.put("BACKUP_VM_IDENTIFIER", model.getValueAt(i, 0));
                retVal.put("VM_ID", model.getValueAt(i, 1));
                retVal.put("BACKUP_TYPE", model.getValueAt(i, 2));
                retVal.put("FULL_BACKUP_VM_IDENTIFIER", model.getValueAt(i, 3));
                retVal.put("OPERATION_ORDER", model.getValueAt(i, 4));
                retVal.put("REPOSITORY_ID", model.getValueAt(i, 5));
                retVal.put("REPOSITORY_PATH", model.getValueAt(i, 6));
                // PATH is the repository path, then the backup identifier, then the VM id, each
                // followed by the platform separator. For example, "D:\Repo", 12 and 7 give "D:\Repo\12\7\" on Windows.
                retVal.put("PATH", model.getValueAt(i, 6) + File.separator + model.getValueAt(i, 7) + File.separator + model.getValueAt(i, 1) + File.separator);
                retVal.put("BACKUP_IDENTIFIER", model.getValueAt(i, 7));
                retVal.put("IS_STAR_BACKUP", model.getValueAt(i, 8));
                // CHANGE_INFO becomes DISK_DETAILS only when it parses as a JSON array. If it is
                // null or not valid, the key is left out and the fill goes on with the remaining
                // keys.
                try {
                    retVal.put("DISK_DETAILS", new JSONArray(model.getValueAt(i, 9).toString()));
                } catch (Exception e) {
                    LogWriter.virtual.info("Inside RevertUtil.getBackedUpDetails() Exception while retrieving JSONArray CHANGE_INFO");
                }
                // IS_ENCRYPTED is true only when the stored text equals "true" in any letter case.
                // Any other text gives false.
                retVal.put("IS_ENCRYPTED", Boolean.parseBoolean(model.getValueAt(i, 10).toString()));
                retVal.put("SECRETKEY", model.getValueAt(i, 11).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }
    
    /**
     * Reads the first row for a host ID, joining server rows to RMPVSPHEREDetails on SERVER_ID and
     * sorting on SERVER_ID with the flag false. If no row matches, the table is empty. Any
     * exception, including a parse failure or a null column, is logged and returns null rather
     * than a partial table.
     */
    public static Hashtable getServerDetails(long vsphereHostId){
        LogWriter.virtual.info("API called: RevertUtil.getServerDetails("+vsphereHostId+")");
        Hashtable serverDetails = new Hashtable();
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPVirtualServerDetails"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "USERNAME"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PASSWORD"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "PORT"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "HOST_TYPE"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "IS_DISABLED"));
            sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails","IS_LICENSED"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "IS_DELETED"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "CONFIG_STATUS"));
            
            Criteria cr = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), 0);
            Join join = new Join("RMPVirtualServerDetails", "RMPVSPHEREDetails", cr, 2);
            sq.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"),vsphereHostId, 0);
            sq.setCriteria(criteria);

            SortColumn scol = new SortColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"),false);
            sq.addSortColumn(scol);
            CustomViewRequest cvRequest = new CustomViewRequest(sq);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            if(rowcount!=0){
                serverDetails.put("SERVER_ID", Long.parseLong(model.getValueAt(0, 0).toString()));
                // The key is USER_NAME even though the column is USERNAME, so callers must look up
                // USER_NAME.
                serverDetails.put("USER_NAME", model.getValueAt(0, 1).toString());
                serverDetails.put("PASSWORD", model.getValueAt(0, 2).toString());
                serverDetails.put("PORT", Integer.parseInt(model.getValueAt(0, 3).toString()));
                serverDetails.put("HOST_TYPE", Integer.parseInt(model.getValueAt(0, 4).toString()));
                serverDetails.put("SERVER_NAME", model.getValueAt(0, 5).toString());
                serverDetails.put("IS_DISABLED", Boolean.valueOf(model.getValueAt(0, 6).toString()));
                serverDetails.put("IS_DELETED", Boolean.valueOf(model.getValueAt(0, 8).toString()));
                serverDetails.put("CONFIG_STATUS", model.getValueAt(0, 9).toString());
                // IS_LICENSED is model column 7 because it was the eighth select column, even
                // though it is put into the table last.
                serverDetails.put("IS_LICENSED", Boolean.valueOf(model.getValueAt(0, 7).toString()));
            }

            return serverDetails;
        }
        catch(Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            return null;
        }
       
    }

    /**
     * Copies the first RMPVMDetails row for this VM_ID into a table. A DataAccessException is
     * printed and gives an empty table. A RESOURCEPOOL_INFO value that is not a JSON object throws
     * JSONException to the caller, and a null column value makes Hashtable.put throw
     * NullPointerException, which is not caught here.
     */
    public static Hashtable getVMDetails(Long vmId) throws JSONException {
        LogWriter.virtual.info("API called: RevertUtil.getVMDetails("+vmId+")");
        Hashtable vmDetails = new Hashtable();
        Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, 0);
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMDetails", criteria);
            if (!dataObject.isEmpty()) {
                Row vmRow = dataObject.getFirstRow("RMPVMDetails");
                vmDetails.put("VSPHERE_HOST_ID", vmRow.get("VSPHERE_HOST_ID"));
                vmDetails.put("VM_ID", vmRow.get("VM_ID"));
                // HOST_ID and VSPHERE_HOST_ID carry the same value, so callers can use either key.
                vmDetails.put("HOST_ID", vmRow.get("VSPHERE_HOST_ID"));
                vmDetails.put("VM_NAME", vmRow.get("VM_NAME"));
                vmDetails.put("VM_PROVISIONED_SIZE", vmRow.get("VM_PROVISIONED_SIZE"));
                vmDetails.put("VM_USED_SIZE", vmRow.get("VM_USED_SIZE"));
                vmDetails.put("IS_STAR_SUPPORTED", vmRow.get("IS_STAR_SUPPORTED"));
                vmDetails.put("RESOURCEPOOL_INFO", new JSONObject(vmRow.get("RESOURCEPOOL_INFO").toString()));
                vmDetails.put("IS_DELETED", Boolean.parseBoolean(vmRow.get("IS_DELETED").toString()));
                vmDetails.put("INSTANCE_UUID", vmRow.get("INSTANCE_UUID").toString());
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return vmDetails;
    }
    
    /**
     * Same copy as the VM_ID overload, but the row is found by matching both INSTANCE_UUID and
     * BIOS_UUID and by comparing IS_DELETED with false. If several rows match, only the first is
     * used.
     */
    public static Hashtable getVMDetails(String instanceUuid , String biosuuid) throws JSONException {
        LogWriter.virtual.info("API called: RevertUtil.getVMDetails(instanceUuid "+instanceUuid+" biosuuid "+biosuuid+")");
        Hashtable vmDetails = new Hashtable();
        Criteria criteria1 = new Criteria(Column.getColumn("RMPVMDetails", "INSTANCE_UUID"), instanceUuid, 0);
        Criteria criteria2 = new Criteria(Column.getColumn("RMPVMDetails", "BIOS_UUID"), biosuuid, 0);
        Criteria criteria3 = new Criteria(Column.getColumn("RMPVMDetails", "IS_DELETED"), false, 0);
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMDetails", criteria1.and(criteria2).and(criteria3));
            if (!dataObject.isEmpty()) {
                Row vmRow = dataObject.getFirstRow("RMPVMDetails");
                vmDetails.put("VSPHERE_HOST_ID", vmRow.get("VSPHERE_HOST_ID"));
                vmDetails.put("VM_ID", vmRow.get("VM_ID"));
                vmDetails.put("HOST_ID", vmRow.get("VSPHERE_HOST_ID"));
                vmDetails.put("VM_NAME", vmRow.get("VM_NAME"));
                vmDetails.put("VM_PROVISIONED_SIZE", vmRow.get("VM_PROVISIONED_SIZE"));
                vmDetails.put("VM_USED_SIZE", vmRow.get("VM_USED_SIZE"));
                vmDetails.put("IS_STAR_SUPPORTED", vmRow.get("IS_STAR_SUPPORTED"));
                vmDetails.put("RESOURCEPOOL_INFO", new JSONObject(vmRow.get("RESOURCEPOOL_INFO").toString()));
                vmDetails.put("IS_DELETED", Boolean.parseBoolean(vmRow.get("IS_DELETED").toString()));
                vmDetails.put("INSTANCE_UUID", vmRow.get("INSTANCE_UUID").toString());
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return vmDetails;
    }

    /**
     * Maps a BACKUP_IDENTIFIER to the BACKUP_ID of its RMPVirtualBackupOperation row, or returns
     * null when there is none. Query and parse failures go to the caller.
     */
    public static Long getBackupId(Long backupIdentifier) throws Exception {
        DataObject dobject;
        Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, 0);
        dobject = CommonUtil.getPersistenceLite().get("RMPVirtualBackupOperation", criteria);
        if (!dobject.isEmpty()) 
        {
            return Long.parseLong(dobject.getFirstRow("RMPVirtualBackupOperation").get("BACKUP_ID").toString());
        }
        return null;

    }

    /**
     * Like getChangedDetails(long), this gives a DISK_ID to CHANGE_ID table from CHANGE_INFO, but
     * it picks the row by backup identifier and VM rather than by BACKUP_VM_IDENTIFIER. It does
     * not throw or check for entries without CHANGE_ID.
     */
    public static Hashtable getAppropriateChangeDetails(long vmId, long backupIdentifier) {
        LogWriter.virtual.info("API Called:RevertUtil.getAppropriateChangeDetails() with vmId:"+vmId+" and backupId:"+backupIdentifier);
        Hashtable resultChangeDetails = new Hashtable();
        try {
            // Only the first row with this BACKUP_IDENTIFIER and VM_ID is read. The result maps DISK_ID as a
            // Long to CHANGE_ID. Any failure, including invalid CHANGE_INFO, gives an empty or
            // partial table.
            Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_IDENTIFIER"), (Long) backupIdentifier, 0)
                    .and(new Criteria(Column.getColumn("RMPVMBackedupDetails", "VM_ID"), (Long) vmId, 0));
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVMBackedupDetails", criteria);
            Row row = dataObject.getFirstRow("RMPVMBackedupDetails");
            if (row != null) {
                JSONArray changeDemo = new JSONArray(row.get("CHANGE_INFO").toString());
                
                for (int i = 0; i < changeDemo.length(); i++) {
                    JSONObject singleObject = changeDemo.getJSONObject(i);
                    // DISK_ID is parsed from its string form, so a JSON number and a numeric
                    // string both work. CHANGE_ID is kept as the raw JSON value. For example,
                    // [{"DISK_ID":"2000","CHANGE_ID":"abc"}] gives {2000L="abc"}. An entry without
                    // CHANGE_ID, or with a null one, throws and ends the loop there.
                    resultChangeDetails.put(Long.parseLong(singleObject.get("DISK_ID").toString()), singleObject.get("CHANGE_ID"));
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return resultChangeDetails;
    }

    /**
     * Reads change data from the per-object tables rather than from CHANGE_INFO, joining
     * RMPVirtualBackupObjects to RMPObjectChangeDetails on VM_OBJ_ID for one VM and BACKUP_ID. The
     * keys and values are the model objects as they are, with no conversion. Unlike the
     * single-argument overload, it returns null on failure instead of throwing.
     */
    public static Hashtable getChangedDetails(long vmId, long backupId) {
        LogWriter.virtual.info("API called: RevertUtil.getChangedDetails("+vmId+","+backupId+")");
        try
        {
            Hashtable diskChangeDetails = new Hashtable();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPVirtualBackupObjects"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualBackupObjects", "VM_OBJ_ID"));
            sq.addSelectColumn(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"));
            sq.addSelectColumn(Column.getColumn("RMPObjectChangeDetails", "DISK_ID"));
            sq.addSelectColumn(Column.getColumn("RMPObjectChangeDetails", "CHANGE_ID"));
            Criteria cr = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_OBJ_ID"), Column.getColumn("RMPObjectChangeDetails", "VM_OBJ_ID"), 0);
            Join join = new Join("RMPVirtualBackupObjects", "RMPObjectChangeDetails", cr, 2);
            sq.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("RMPVirtualBackupObjects", "VM_ID"), vmId, 0);
            sq.setCriteria(criteria.and(new Criteria(Column.getColumn("RMPVirtualBackupObjects", "BACKUP_ID"), (Long) backupId, 0)));
            sq.setRange(new Range(1, -1));
            SortColumn scol = new SortColumn(Column.getColumn("RMPVirtualBackupObjects", "VM_OBJ_ID"),false);
            sq.addSortColumn(scol);
            CustomViewRequest cvRequest = new CustomViewRequest(sq);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                // If several rows share a DISK_ID, the later row in the VM_OBJ_ID sort replaces
                // the earlier one.
                diskChangeDetails.put(model.getValueAt(i, 2), model.getValueAt(i, 3));

            }

            return diskChangeDetails;
        }
        catch(Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Strict form of the change lookup. It reads CHANGE_INFO from the first row for this
     * BACKUP_VM_IDENTIFIER and returns DISK_ID as a Long mapped to CHANGE_ID as a String. It
     * throws when the query fails, when no row matches, or when any disk entry has no CHANGE_ID,
     * so callers never receive a partial table.
     */
    public static Hashtable getChangedDetails(long backupvmIdentifier) throws Exception {
        LogWriter.virtual.info("API called: RevertUtil.getChangedDetails("+backupvmIdentifier+")");
        Hashtable diskChangeDetails = new Hashtable();
        CVTableModel model;
        try{
            SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVMBackedupDetails"));
            squery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"));
            squery.addSelectColumn(Column.getColumn("RMPVMBackedupDetails", "CHANGE_INFO"));
            Criteria criteria = new Criteria(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"), backupvmIdentifier, 0);
            squery.setCriteria(criteria);
            squery.setRange(new Range(1, -1));
            SortColumn scol = new SortColumn(Column.getColumn("RMPVMBackedupDetails", "BACKUP_VM_IDENTIFIER"),false);
            squery.addSortColumn(scol);
            CustomViewRequest cvRequest = new CustomViewRequest(squery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            model = (CVTableModel) viewData.getModel();
        }
        catch(Exception e){
            LogWriter.virtual.severe("Exception Stack Trace : "+LogWriter.getStackTrace(e));
            throw new Exception("Revert stopped because backup details could not be retrieved.");
        }
        int rowcount = model.getRowCount();
        if(rowcount!=0){
            // Only row 0 is read. A CHANGE_INFO that is null or not a JSON array throws from here
            // to the caller.
            JSONArray changeInfoArray = new JSONArray(model.getValueAt(0, 1).toString());
            for(int i=0;i<changeInfoArray.length();i++){
                JSONObject eachDiskJSONObject = changeInfoArray.getJSONObject(i);
                // A single disk entry without CHANGE_ID rejects the whole backup, even after
                // earlier disks have been added to the table.
                if(!eachDiskJSONObject.has("CHANGE_ID")){
                    throw new Exception("This backup does not support revert. Please perform disk restore or full restore.");
                }
                diskChangeDetails.put(eachDiskJSONObject.getLong("DISK_ID"), eachDiskJSONObject.get("CHANGE_ID").toString());
            }
        }
        else{
            throw new Exception("Revert stopped because backup details could not be retrieved.");
        }

        return diskChangeDetails;
    }

    /**
     * Copies one RMPStorageRepository row into a table and renames the credential columns to
     * USERNAME and PASSWORD. An unknown ID or a failure gives an empty table. A null in any column
     * other than AGENT_PUSHED makes Hashtable.put throw, which the catch turns into a partial
     * table.
     */
    public static Hashtable getRepositoryDetails(Long repoId) {
        LogWriter.virtual.info("API called: RevertUtil.getRepositoryDetails("+repoId+")");
        Hashtable repoDetails = new Hashtable();
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPStorageRepository", "REPOSITORY_ID"), repoId, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPStorageRepository", criteria);
            Row row = dataObject.getFirstRow("RMPStorageRepository");
            if (row != null) {
                repoDetails.put("REPOSITORY_ID", row.get("REPOSITORY_ID"));
                repoDetails.put("REPOSITORY_NAME", row.get("REPOSITORY_NAME"));
                repoDetails.put("REPOSITORY_PATH", row.get("REPOSITORY_PATH"));
                repoDetails.put("USERNAME", row.get("REPOSITORY_USERNAME"));
                repoDetails.put("PASSWORD", row.get("REPOSITORY_PASSWORD"));
                repoDetails.put("IS_ENABLED", row.get("IS_ENABLED"));
                repoDetails.put("IS_DELETED", row.get("IS_DELETED"));
                repoDetails.put("IS_LOCAL", row.get("IS_LOCAL"));
                // A null AGENT_PUSHED is stored as the text "false;-" because Hashtable cannot
                // hold null. Callers therefore always find this key once the fill reaches it.
                if(row.get("AGENT_PUSHED")==null)repoDetails.put("AGENT_PUSHED","false;-");
                else repoDetails.put("AGENT_PUSHED",row.get("AGENT_PUSHED"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return repoDetails;
    }

    /**
     * Gives the SERVER_ID of each VM in the list by joining RMPVMDetails to RMPVSPHEREDetails on
     * VSPHERE_HOST_ID, in ascending VM_ID order. There is one entry per matched row, so two VMs on
     * the same server put that server ID in twice. On any failure, including a null list, the
     * array holds whatever was added before it and the error is only logged.
     */
    public static JSONArray getServerList(ArrayList<Long> vmidArray) {
        JSONArray serverArray = new JSONArray();
        try {
            SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVMDetails"));
            squery.addSelectColumn(new Column("RMPVSPHEREDetails", "SERVER_ID"));
            
            // The VM IDs go in as one array value with comparator 8, so a single query covers the
            // whole list.
            Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmidArray.toArray(), 8);
            squery.setCriteria(criteria);
            squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMDetails", "VM_ID"), true));
            squery.setRange(new Range(1, -1));
            
            Criteria crit = new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"), Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), 0);
            Join join = new Join("RMPVMDetails", "RMPVSPHEREDetails", crit, 2);
            squery.addJoin(join);

            CustomViewRequest cvRequest = new CustomViewRequest(squery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();

            for (int i = 0; i < model.getRowCount(); i++) {
                // The cast needs the model to hold a Long in column 0. Any other type throws, and
                // the catch below ends the loop.
                Long serverId = ((Long) model.getValueAt(i, 0)).longValue();
                
                serverArray.put(serverId);
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }

        return serverArray;
    }

    /**
     * Turns a number of seconds into words, using at most two units. Zero gives "". A null
     * argument throws NullPointerException when it is unboxed for the comparison.
     */
    public static String formatTimeUnit(Long secs) {
        TimeUnit seconds = TimeUnit.SECONDS;
        if (secs == 0) {
            return "";
        } else if (seconds.toHours(secs) >= 1) {
            long noOfhours = seconds.toHours(secs);
            String hours = "";
            String mins = "";

            if (noOfhours == 1) {
                hours = noOfhours + " hour ";
            } else {
                hours = noOfhours + " hours ";
            }

            // toMinutes counts whole minutes, so taking it modulo 60 leaves the minutes past the
            // last full hour. For example, 3725 gives 62 minutes, and 62 % 60 is 2.
            long noOfmins = seconds.toMinutes(secs) % 60;

            if (noOfmins == 1) {
                mins = noOfmins + " minute";
            } else if (noOfmins == 0) {
                mins = "";
            } else {
                mins = noOfmins + " minutes";
            }

            return hours.concat(mins);

        } else {
            // Between one minute and one hour, the result shows minutes and the leftover seconds.
            // For example, 125 gives "2 minutes 5 seconds", and 60 gives "1 minute " with a
            // trailing space.
            if (seconds.toMinutes(secs) >= 1) {
                long noOfmins = seconds.toMinutes(secs);
                String mins = "";
                String secnds = "";

                if (noOfmins == 1) {
                    mins = noOfmins + " minute ";
                } else {
                    mins = noOfmins + " minutes ";
                }
                long noOfSecs = secs % 60;
                if (noOfSecs == 1) {
                    secnds = noOfSecs + " second";
                } else if (noOfSecs == 0) {
                    secnds = "";
                } else {
                    secnds = noOfSecs + " seconds";
                }
                return mins.concat(secnds);

            } else {
                // Anything under a minute, including negative input, lands here. For example, 45
                // gives "45 seconds", and -120 gives "-120 seconds" because toMinutes(-120) is -2,
                // which is not at least 1.
                String returningseconds = "";
                if (secs == 1) {
                    returningseconds = secs + " second";
                } else {
                    returningseconds = secs + " seconds";
                }
                return returningseconds;
            }
        }

    }

    /**
     * Builds an administrative-share style path from a drive path. Using the Windows separator,
     * "D:\Backups" on host1 gives "\\host1\D$\Backups". Input with no colon, or null input, throws
     * inside the try and returns null.
     */
    public static String convertLocalPathToSharePath(String localPath,String serverIp){
        String sharePath =null;
        try{
            // The path is split on every colon, and only the parts before and after the first one
            // are used. So "C:\a:b" keeps "\a", and ":b" is dropped.
            sharePath= File.separator+File.separator+serverIp+File.separator+localPath.split(":")[0]+"$"+localPath.split(":")[1];
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sharePath;
    }
}
