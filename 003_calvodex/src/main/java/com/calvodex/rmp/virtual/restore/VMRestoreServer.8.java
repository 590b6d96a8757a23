package com.calvodex.rmp.virtual.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.driver.RMPDriverManager;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.VMNativeHandler;
import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VMRestoreServer
{
    static String driveMapStatic = "";

    public static JSONObject checkConflict(Long desHostId, ArrayList selVMsIds)
    {
        LogWriter.virtual.info("API called: VMRestoreServer.checkConflict(" + desHostId + "," + selVMsIds + ")");
        JSONObject selectedValue = new JSONObject();
        JSONArray vmList = new JSONArray();
        try {
            // A destination id of 0 short-circuits to status false without any lookup. A null
            // desHostId is unboxed here and throws, which the generic catch below swallows,
            // leaving an empty result object.
            if (desHostId == 0) {
                selectedValue.put("status", false);
                return selectedValue;
            }
            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), desHostId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
            Row serverRow = dataObject.getFirstRow("RMPVSPHEREDetails");
            Float desHostVersion = 0f;
            // Throws if no RMPVSPHEREDetails row matches, since getFirstRow then gives null; the
            // generic catch returns the result without a "status" key.
            desHostVersion = Float.parseFloat(serverRow.get("VERSION").toString());
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVMDetails"));
            squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_ID"));
            squery.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_NAME"));
            squery.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VERSION"));
            Criteria criteria1 = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), selVMsIds.toArray(), QueryConstants.IN);
            squery.setCriteria(criteria1);
            Join join = new Join("RMPVMDetails", "RMPVSPHEREDetails", new String[]{"VSPHERE_HOST_ID"}, new String[]{"VSPHERE_HOST_ID"}, Join.INNER_JOIN);
            squery.addJoin(join);
            squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMDetails", "VM_ID"), true));
            // Range(1, 0) is passed with a count of 0, unlike the other queries here which use -1;
            // the loop below reads however many rows the view manager returns for it.
            Range range = new Range(1, 0);
            squery.setRange(range);
            CustomViewRequest cvRequest = new CustomViewRequest(squery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            for (int i = 0; i < rowcount; i++) {
                // Column index 2 is RMPVSPHEREDetails.VERSION, following the order of
                // addSelectColumn above; index 1 is VM_NAME. Reordering the select columns changes
                // what these indexes read.
                Float currentVersion = Float.parseFloat(model.getValueAt(i, 2).toString());
                // A VM is listed as conflicting only when its source host version is strictly
                // greater than the destination's, e.g. 6.7 against 6.5; equal versions do not
                // conflict.
                if (currentVersion > desHostVersion)
                    vmList.put(model.getValueAt(i, 1).toString());
            }
            if (vmList.length() > 0) {
                selectedValue.put("versionConflict", true);
                selectedValue.put("status", true);
                selectedValue.put("vmNames", vmList);
            } else
                selectedValue.put("status", false);
        }
        catch (SOAPFaultException e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            try {
                selectedValue.put("errorCode", ErrorCode.LOCKDOWN_MODE.getId());
                selectedValue.put("errorMsg", ErrorCode.LOCKDOWN_MODE.getMsg());
            } catch (JSONException ex) {
                Logger.getLogger(VMRestoreServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        catch (Exception e)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return selectedValue;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the JVM default time zone, e.g. "2000-01-01 00:00:00" is
     * local midnight. An unparsable string yields 0, not an exception.
     */
    private static long dateToLong(String stringDate)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long milliseconds = 0L;
        try {
            Calendar cal = Calendar.getInstance();
            format.setTimeZone(cal.getTimeZone());

            Date date = format.parse(stringDate);

            milliseconds = date.getTime();
        }
        catch (ParseException e)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }

        return milliseconds;
    }

    /**
     * Returns null both when no row matches and when the lookup or parse fails, so callers cannot
     * tell the two apart.
     */
    public static Long getServerId(long vpshereHostId)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), vpshereHostId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("RMPVSPHEREDetails", criteria);
            Row row = dataObject.getFirstRow("RMPVSPHEREDetails");
            if (row == null) {
                return null;
            }
            return Long.parseLong(row.get("SERVER_ID").toString());
        }
        catch (Exception ex)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * The meaning of id depends on isSameHost: false means it is a VSPHERE_HOST_ID, true means it
     * is a VM_ID resolved to its host through RMPVMDetails. Both branches return null when no
     * joined row exists or on any exception.
     */
    private static String getServerName(long id, boolean isSameHost)
    {
        String locationOfVM;
        if (!isSameHost)
            try {
                Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), id, QueryConstants.EQUAL);
                SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
                sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));
                sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME"));
                sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "HOST_TYPE"));

                Criteria criteria1 = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"), Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), QueryConstants.EQUAL);
                Join join = new Join("RMPVSPHEREDetails", "RMPVirtualServerDetails", criteria1, Join.INNER_JOIN);
                sq.addJoin(join);

                sq.setCriteria(criteria);

                DataObject dobj = CommonUtil.getPersistence().get(sq);
                Row row = dobj.getFirstRow("RMPVirtualServerDetails");
                if (row == null) {
                    return null;
                }

                locationOfVM = null;
                // For HOST_TYPE 2 the server name is used; for any other type the vSphere host
                // name is used, and it stays null if that row is absent.
                if (Integer.parseInt(row.get("HOST_TYPE").toString()) == 2) {
                    locationOfVM = row.get("SERVER_NAME").toString();
                } else {
                    row = dobj.getFirstRow("RMPVSPHEREDetails");
                    if (row != null) {
                        locationOfVM = row.get("HOST_NAME").toString();
                    }
                }

                return locationOfVM;
            }
            catch (Exception ex)
            {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        else
            try {
                Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), id, QueryConstants.EQUAL);
                SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPVSPHEREDetails"));
                sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME"));
                sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "HOST_TYPE"));
                sq.addSelectColumn(Column.getColumn("RMPVMDetails", "VM_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"));
                sq.addSelectColumn(Column.getColumn("RMPVSPHEREDetails", "HOST_NAME"));

                sq.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"));

                Criteria cr;

                //Join RMPVMDetails table with RMPVSPHEREDetails table based on VSPHERE_HOST_ID column
                cr = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"),
                        Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"),
                        QueryConstants.EQUAL);
                Join join = new Join("RMPVSPHEREDetails", "RMPVMDetails", cr, Join.INNER_JOIN);
                sq.addJoin(join);

                //Join RMPVirtualServerDetails table with RMPVSPHEREDetails table based on SERVER_ID column
                cr = new Criteria(Column.getColumn("RMPVSPHEREDetails", "SERVER_ID"),
                        Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"),
                        QueryConstants.EQUAL);
                join = new Join("RMPVSPHEREDetails", "RMPVirtualServerDetails", cr, Join.INNER_JOIN);
                sq.addJoin(join);

                sq.setCriteria(criteria);
                DataObject dobj = CommonUtil.getPersistence().get(sq);

                Row row = dobj.getFirstRow("RMPVirtualServerDetails");
                if (row == null) {
                    return null;
                }

                locationOfVM = null;
                if (Integer.parseInt(row.get("HOST_TYPE").toString()) == 2) {
                    locationOfVM = row.get("SERVER_NAME").toString();
                } else {
                    row = dobj.getFirstRow("RMPVSPHEREDetails");
                    if (row != null) {
                        locationOfVM = row.get("HOST_NAME").toString();
                    }
                }

                return locationOfVM;
            }
            catch (Exception ex)
            {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            }
        return null;
    }

    /**
     * Counts rows one by one from the fetched DataObject. Restore type 4 reads
     * rmplivemigratevmslist; every other type reads RMPVMsRestoredList. Any failure counts as 0.
     */
    private static long getVMCount(long restoreId, int resType)
    {
        try
        {
            if (resType == 4) {
                Criteria criteria = new Criteria(Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("rmplivemigratevmslist", criteria);
                Iterator rowCounter = dataObject.getRows("rmplivemigratevmslist");
                long vmCount = 0L;
                while (rowCounter.hasNext()) {
                    vmCount += 1L;
                    rowCounter.next();
                }
                return vmCount;
            }
            Criteria criteria = new Criteria(Column.getColumn("RMPVMsRestoredList", "RESTORE_IDENTIFIER"), restoreId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPVMsRestoredList", criteria);
            Iterator rowCounter = dataObject.getRows("RMPVMsRestoredList");
            long vmCount = 0L;
            while (rowCounter.hasNext()) {
                vmCount += 1L;
                rowCounter.next();
            }
            return vmCount;
        }
        catch (Exception e)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return 0L;
    }

    public static JSONObject updataMEtrackerData(int virtualEnvironment)
    {
        JSONObject trackedData = new JSONObject();
        try {
            SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("RMPVMRestore"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_IDENTIFIER", "RESTORE_IDENTIFIER"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_LABEL", "RESTORE_LABEL"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_TYPE_INT", "RESTORE_TYPE_INT"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_TIME", "RESTORE_TIME"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_HOST_ID", "RESTORE_HOST_ID"));
            squery.addSelectColumn(Column.getColumn("RMPVMRestore", "RESTORE_STATUS", "RESTORE_STATUS"));
            squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_NAME", "SERVER_NAME"));
            squery.addSelectColumn(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID", "SERVER_ID"));

            Join join1 = new Join("RMPVMRestore", "RMPVirtualServerDetails", new String[]{"RESTORE_HOST_ID"}, new String[]{"SERVER_ID"}, Join.LEFT_JOIN);
            squery.addJoin(join1);

            SortColumn sortcol = new SortColumn(Column.getColumn("RMPVMRestore", "RESTORE_TIME", "RESTORE_TIME"), false);
            squery.addSortColumn(sortcol);
            squery.setRange(new Range(1, -1));

            Criteria criteria = new Criteria(Column.getColumn("RMPVMRestore", "VIRTUAL_ENVIRONMENT"), Integer.valueOf(virtualEnvironment), QueryConstants.EQUAL);
            squery.setCriteria(criteria);

            CustomViewRequest cvRequest = new CustomViewRequest(squery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            int restoreSuccess = 0;
            int restoreFailed = 0;
            int diskRestore = 0;
            int fullRestore = 0;
            int vmsRestored = 0;
            int sameHostRestoration = 0;
            int revert = 0;
            // Column indexes follow the select order: 0 RESTORE_IDENTIFIER, 2 RESTORE_TYPE_INT, 5
            // RESTORE_STATUS, 7 SERVER_ID from the left join.
            for (int i = 0; i < rowcount; i++) {
                if (model.getValueAt(i, 2).equals(Integer.valueOf(1)))
                    fullRestore++;
                else if (model.getValueAt(i, 2).equals(Integer.valueOf(2)))
                    diskRestore++;
                else if (model.getValueAt(i, 2).equals(Integer.valueOf(3))) {
                    revert++;
                }
                // The long count is cast to int after adding, so very large totals would wrap.
                vmsRestored = (int)(vmsRestored + getVMCount(((Long) model.getValueAt(i, 0)).longValue(), Integer.parseInt(model.getValueAt(i, 2).toString())));
                // A null SERVER_ID means the left join found no RMPVirtualServerDetails row for
                // RESTORE_HOST_ID, which is counted as a same-host restoration.
                if (model.getValueAt(i, 7) == null)
                    sameHostRestoration++;
                // Any status other than "Success", ignoring case, counts as failed, including
                // types outside 1 to 3.
                if (model.getValueAt(i, 5).toString().equalsIgnoreCase("Success"))
                    restoreSuccess++;
                else {
                    restoreFailed++;
                }
            }
            float restoreSuccessPercent = 0.0F;
            // The denominator counts only types 1, 2 and 3 while restoreSuccess counts every row,
            // so other types can push the figure above 100. Example: 3 successes over 4 typed
            // restores gives 75, formatted "75".
            if (diskRestore + revert + fullRestore > 0)
                restoreSuccessPercent = restoreSuccess * 100.0F / (diskRestore + revert + fullRestore);
            DecimalFormat deciFormat = new DecimalFormat("##.##");
            trackedData.put("restore_success_percentage", deciFormat.format(restoreSuccessPercent));
            trackedData.put("full_restore", fullRestore);
            trackedData.put("disk_restore", diskRestore);
            trackedData.put("vms_restored", vmsRestored);
            trackedData.put("same_host_restoration", sameHostRestoration);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return trackedData;
    }

    public static JSONArray getServerList(ArrayList<Long> vmidArray)
    {
        JSONArray serverArray = new JSONArray();
        try {
            SelectQuery squery = new SelectQueryImpl(Table.getTable("RMPVMDetails"));
            squery.addSelectColumn(new Column("RMPVSPHEREDetails", "SERVER_ID"));

            Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmidArray.toArray(), QueryConstants.IN);
            squery.setCriteria(criteria);
            squery.addSortColumn(new SortColumn(Column.getColumn("RMPVMDetails", "VM_ID"), true));
            squery.setRange(new Range(1, -1));

            Criteria crit = new Criteria(Column.getColumn("RMPVMDetails", "VSPHERE_HOST_ID"),
                    Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"),
                    QueryConstants.EQUAL);

            Join join = new Join("RMPVMDetails", "RMPVSPHEREDetails", crit, Join.INNER_JOIN);
            squery.addJoin(join);

            CustomViewRequest cvRequest = new CustomViewRequest(squery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();

            for (int i = 0; i < model.getRowCount(); i++) {
                // Index 0 is the only selected column, SERVER_ID. One entry is added per VM, so
                // the array can hold the same server id more than once, in VM_ID order.
                Long serverId = ((Long) model.getValueAt(i, 0)).longValue();
                serverArray.put(serverId);
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return serverArray;
    }

    public static Long getHostIdofVmId(Long vmId)
    {
        Long hostId = null;

        Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, QueryConstants.EQUAL);
        try {
            DataObject dobj = CommonUtil.getPersistence().get("RMPVMDetails", criteria);
            Row row = dobj.getFirstRow("RMPVMDetails");
            // Throws when no VM row matches; the exception is logged and null is returned.
            hostId = (Long) row.get("VSPHERE_HOST_ID");
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }

        return hostId;
    }

    public static JSONObject unmountBackup()
    {
        JSONObject result = new JSONObject();
        try {
            NativeException nException = new NativeException();
            boolean isSuccess = VMNativeHandler.unmountDrives(nException);
            LogWriter.virtual.info("DriveList : " + driveMapStatic);
            String serverHome = System.getProperty("server.dir");
            if ((driveMapStatic != null) && (!driveMapStatic.equals("")))
            {
                // String.split takes a regex, so "<?>" means an optional "<" followed by ">"; only
                // a literal ">" or "<>" separates entries, and a "?" in the text is not consumed
                // as part of the separator.
                String[] drivesListArray = driveMapStatic.split("<?>");
                String processPath = serverHome + File.separator + "bin" + File.separator + "driver\\VMWARE\\VddkMounter.exe";
                List<String> paramList = new ArrayList<>();
                paramList.add(processPath);
                paramList.add("unmount");
                for (int i = 0; i < drivesListArray.length; i++) {
                    // Each drive entry is expected as "letter--rest"; only the part before the
                    // first "--" is kept and a colon appended, so "E--disk1" becomes "E:". An
                    // entry without "--" is passed whole with a colon added.
                    paramList.add(drivesListArray[i].split("--")[0] + ":");
                }

                // The unmount process is started and not waited on, so its exit status never
                // affects the returned "success" value, which comes only from the native unmount
                // call.
                new ProcessBuilder(paramList).start();
            }
            // Cleanup of the temp folder and the drive list file has its own catch so a failed
            // delete does not turn a successful native unmount into "success": false.
            String sparseFolder = serverHome + File.separator + "temp_VMWARE" + File.separator;
            // delete temp_VMWARE folder
            try {
                File file = new File(sparseFolder);
                if (file.exists())
                {
                    FileUtils.deleteDirectory(file);
                }
                File driveListFile = new File(serverHome + File.separator + "bin" + File.separator + "driveList.txt");
                boolean deleteDriveListFile = driveListFile.delete();
                LogWriter.virtual.info("deleteDriveListFile : " + deleteDriveListFile);
            }
            catch (Exception e) {
                LogWriter.virtual.severe("Unable to delete temp_VMWARE folder");
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            }
            LogWriter.virtual.info("isSuccess : " + isSuccess);
            result.put("success", isSuccess);
        } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            try {
                result.put("success", false);
            } catch (Exception e) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            }
        } finally {
            // Runs on every path, including when the native unmount or the folder cleanup throws,
            // so the VMWARE driver is always asked to stop once this method is entered.
            boolean stopStatus = RMPDriverManager.getDriverManager().stopDriver("VMWARE");
            LogWriter.virtual.info("RMPDriver stopStatus: " + stopStatus);
        }
        return result;
    }

    public static JSONObject mountBackup(Long backupVMId)
    {
        JSONObject result = new JSONObject();
        try {
            JSONArray mountedDrives = new JSONArray();
            mountedDrives = mountDrive(backupVMId);
            LogWriter.virtual.info("mountDrive : " + mountedDrives.toString());
            // The JSON text of the whole array is searched, so any entry containing "Drive 1"
            // anywhere, not only as a full value, makes hasDriveMap false.
            if (mountedDrives.toString().contains("Drive 1"))
                result.put("hasDriveMap", false);
            else
                result.put("hasDriveMap", true);
            result.put("drivesList", mountedDrives);
            result.put("success", true);
        }
        catch (Exception ex)
        {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            try {
                result.put("success", false);
            } catch (Exception e) {
                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            }
        }
        return result;
    }
}
