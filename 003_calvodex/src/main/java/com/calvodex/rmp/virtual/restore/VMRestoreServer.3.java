package com.calvodex.rmp.virtual.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.VMOperations;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.soap.SOAPFaultException;
import org.json.JSONArray;
import org.json.JSONObject;

public class VMRestoreServer {

    public static boolean checkCpuCompatibilty(
            Long sourceHostId,
            Long destHostId,
            VMOperations vmOpSource,
            VMOperations vmOpDest
    ) {

        LogWriter.virtual.info("API called checkCpuCompatibilty ( " + sourceHostId + " , " + destHostId + ")");
        try {


            // The same host on both sides is always compatible, so no host lookups or EVC checks
            // are made.
            if (sourceHostId.compareTo(destHostId) == 0)
                return true;


            JSONObject sourceHostInfo = vmOpSource.getHostApiVersionAndCpuDescription(
                    sourceHostId
            );
            JSONObject destHostInfo = vmOpDest.getHostApiVersionAndCpuDescription(
                    destHostId
            );
            // If either host's info is null, this only logs and falls through to the final false.
            if (sourceHostInfo == null || destHostInfo == null) {
                LogWriter.virtual.severe("Couldn't fetch Source/Destination Host Info! ");
            } else {
                String vendor = sourceHostInfo.getString("HOST_CPU_VENDOR");
                // API version and CPU vendor must both match exactly. A mismatch on either skips
                // all EVC checks and returns false.
                if (
                        sourceHostInfo.getString("HOST_API_VERSION").equals(
                                destHostInfo.getString("HOST_API_VERSION")
                        )
                                &&
                                sourceHostInfo.getString("HOST_CPU_VENDOR").equals(
                                        destHostInfo.getString("HOST_CPU_VENDOR")
                                )
                ) {
                    // Spaces are removed from the CPU description before matching, because
                    // getEVCLevelOfHost compares it by substring against the stored level values.
                    String sourceHostEVCLevel = getEVCLevelOfHost(vendor, sourceHostInfo.getString("HOST_CPU_DESCRIPTION").replaceAll(" ", ""));

                    String destHostEVCLevel = getEVCLevelOfHost(vendor, destHostInfo.getString("HOST_CPU_DESCRIPTION").replaceAll(" ", ""));
                    LogWriter.virtual.info("Inside checkCpuCompatibilty  sourceHostEVCLevel " + sourceHostEVCLevel + " destHostEVCLevel " + destHostEVCLevel);
                    // If no EVC level is found for either host, the result is false.
                    if (sourceHostEVCLevel != null && destHostEVCLevel != null) {
                        if (vendor.equals("INTEL")) {
                            // Intel levels are compared as plain strings, so the source level must
                            // sort at or below the destination level. For example, "I1" against
                            // "I3" passes, while "I3" against "I1" fails.
                            if (sourceHostEVCLevel.compareTo(destHostEVCLevel) <= 0) {
                                // When getServerId gives the same value for both hosts, the
                                // vMotion compatibility query on the source decides the result.
                                // Otherwise the EVC check alone is enough.
                                if (getServerId(sourceHostId).compareTo(getServerId(destHostId)) == 0) {
                                    if (vmOpSource.checkQueryVMotionCompatibilty(destHostId))
                                        return true;
                                    else
                                        return false;

                                } else {
                                    return true;
                                }
                            }
                        } else if (vendor.equals("AMD")) {
                            // For AMD, source A2 is accepted on A2, A3, B1 or B2, even across the
                            // letter groups.
                            if (
                                    sourceHostEVCLevel.equals("A2")
                                            &&
                                            (
                                                    destHostEVCLevel.equals("A2")
                                                            || destHostEVCLevel.equals("A3")
                                                            || destHostEVCLevel.equals("B1")
                                                            || destHostEVCLevel.equals("B2")
                                            )
                            ) {
                                if (getServerId(sourceHostId).compareTo(getServerId(destHostId)) == 0) {
                                    if (vmOpSource.checkQueryVMotionCompatibilty(destHostId))
                                        return true;
                                    else
                                        return false;

                                } else {
                                    return true;
                                }

                            } else if (
                                    destHostEVCLevel.equals("A2")
                                            &&
                                            (
                                                    sourceHostEVCLevel.equals("A0")
                                                            || sourceHostEVCLevel.equals("A1")
                                                            || sourceHostEVCLevel.equals("A2")
                                            )
                            ) {
                                if (getServerId(sourceHostId).compareTo(getServerId(destHostId)) == 0) {
                                    if (vmOpSource.checkQueryVMotionCompatibilty(destHostId))
                                        return true;

                                    else
                                        return false;
                                } else {
                                    return true;
                                }

                            } else if (
                                    sourceHostEVCLevel.substring(0, 1).equals(destHostEVCLevel.substring(0, 1))
                                            &&
                                            sourceHostEVCLevel.compareTo(destHostEVCLevel) <= 0
                            ) {
                                if (getServerId(sourceHostId).compareTo(getServerId(destHostId)) == 0) {
                                    if (vmOpSource.checkQueryVMotionCompatibilty(destHostId))
                                        return true;
                                    else
                                        return false;

                                } else {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, including a missing JSON key, is logged and turns into a false
            // result.
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        LogWriter.virtual.info("Inside checkCpuCompatibilty  returning false ");
        return false;
    }




    /**
     * Returns the LEVEL_TYPE of the first row for this vendor that has any LEVEL_VALUES entry
     * contained in cpuDescription. Rows are checked in the order the store returns them, so
     * overlapping values pick whichever row comes first. Returns null when nothing matches or on
     * error.
     */
    public static String getEVCLevelOfHost(
            String vendor,
            String cpuDescription
    ) {
        LogWriter.virtual.info("API called getEVCLevelOfHost ( " + vendor + " , " + cpuDescription + ")");

        try {
            Criteria criteria = new Criteria(
                    Column.getColumn("RMPVMwareHostEVCLevels", "VENDOR_NAME"), vendor, QueryConstants.EQUAL
            );
            DataObject dataObject
                    = CommonUtil.getPersistenceLite().get("RMPVMwareHostEVCLevels", criteria);
            Iterator iterator = dataObject.getRows("RMPVMwareHostEVCLevels");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // LEVEL_VALUES is stored as JSON array text. A row that does not parse aborts the
                // whole lookup through the catch.
                JSONArray levelValues = new JSONArray(row.get("LEVEL_VALUES").toString());
                LogWriter.virtual.severe("Inside VMRestoreServer.getEVCLevelOfHost: " + row.get("LEVEL_TYPE").toString());
                for (int i = 0; i < levelValues.length(); i++) {
                    if (cpuDescription.contains(levelValues.get(i).toString())) {
                        return row.get("LEVEL_TYPE").toString();
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

            return null;
        }
        return null;
    }


    /**
     * Rewrites the single .vmx file in repoPath by writing a "-temp.vmx" copy, deleting the
     * original and renaming the copy into place. The order matters: the original is removed only
     * after both streams have closed. The return value is always null.
     */
    public static String editConfiguration(
            String repoPath,
            boolean editDisks,
            ArrayList<Hashtable> originalDiskNames,
            String newvmName,
            ArrayList<String> datastoreUrlsSource,
            ArrayList<String> datastoreUrlsDestination,
            String vmstateLine,
            JSONObject uuids
    )
            throws Exception {
        String oldFileName = null;
        String vmemFilename = null;

        File folder = new File(repoPath);
        File[] listOfFiles = folder.listFiles();
        // If several .vmx files are present, the last one listed wins. If there are none,
        // oldFileName stays null and the substring call below throws before any file is opened.
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].getName().endsWith(".vmx"))
                oldFileName = listOfFiles[i].getName();
        }

        // For example, "vm1.vmx" gives "vm1-temp.vmx".
        String tmpFileName = oldFileName.substring(0, oldFileName.indexOf(".vmx")) + "-temp.vmx";


        // Paths are joined with a backslash, so repoPath is expected to be a Windows path.
        oldFileName = repoPath + "\\" + oldFileName;
        tmpFileName = repoPath + "\\" + tmpFileName;


        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(oldFileName));
            bufferedWriter = new BufferedWriter(new FileWriter(tmpFileName));
            String line;
            int ivalue = 0;

            // When editDisks is set, the file is copied unchanged and vmstateLine is appended at
            // the end. Callers can take that line from getCheckpointLine.
            if (editDisks) {

                while ((line = bufferedReader.readLine()) != null) {
                    bufferedWriter.write(line + "" + '\n');
                }
                bufferedWriter.write(vmstateLine + "" + '\n');

            } else {
                // Matches lines that start with "scsi", one digit and a colon, such as
                // "scsi0:0.fileName". Devices numbered scsi10 and above do not match.
                Pattern pattern = Pattern.compile("^(((scsi)[0-9][:]{1})).*");


                while ((line = bufferedReader.readLine()) != null) {

                    Matcher matcher = pattern.matcher(line);

                    // Drops checkpoint state, SCSI disk entries and every uuid.* and vc.uuid line,
                    // so the UUIDs written below are the only ones left.
                    if (
                            !line.contains("checkpoint.vmState =")
                                    && !matcher.lookingAt()
                                    && !line.startsWith("uuid.")
                                    && !line.startsWith("vc.uuid")
                    ) {
                        bufferedWriter.write(line + "" + '\n');
                    }

                }

                // uuids must contain BIOS_UUID and INSTANCE_UUID. A missing key throws, and the
                // catch turns that into the generic edit exception.
                bufferedWriter.write("uuid.bios = \""+uuids.getString("BIOS_UUID")+"\"" + "" + '\n');
                bufferedWriter.write("vc.uuid = \""+uuids.getString("INSTANCE_UUID")+"\"" + "" + '\n');

            }

        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

            // The original exception is only logged, and the rethrown one carries just a fixed
            // message. On this path the temp file may be left behind and the original .vmx is
            // kept.
            throw new Exception("Exception while editing .vmx file");

        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException e) {
                throw new Exception("Exception while closing bufferedReader");
            }
            try {
                if (bufferedWriter != null)
                    bufferedWriter.close();
            } catch (IOException e) {
                throw new Exception("Exception while closing bufferedWriter");
            }
        }

        File oldFile = new File(
                oldFileName
        );
        // Neither the delete result nor the rename result is checked.
        oldFile.delete();
        File newFile = new File(
                tmpFileName
        );
        newFile.renameTo(oldFile);

        return vmemFilename;
    }


    /**
     * Returns the first line that starts with the checkpoint.vmState key from the last .vmx file
     * listed in repoPath. Returns null if there is no such line or on a read error. A missing
     * folder makes listFiles return null, which throws outside the try.
     */
    public static String getCheckpointLine(String repoPath)  {
        String oldFileName = null;
        String vmemFilename = null;

        File folder = new File(repoPath);
        File[] listOfFiles = folder.listFiles();
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].getName().endsWith(".vmx"))
                oldFileName = listOfFiles[i].getName();
        }



        oldFileName = repoPath + "\\" + oldFileName;

        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;

        try {
            bufferedReader = new BufferedReader(new FileReader(oldFileName));

            String line;
            int ivalue = 0;

            while ((line = bufferedReader.readLine()) != null) {

                if( line.startsWith("checkpoint.vmState = \"")) {
                    LogWriter.virtual.info("returning checkpoint line : " + line);
                    return line;

                }
            }

        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));

        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (IOException e) {

            }
            try {
                if (bufferedWriter != null)
                    bufferedWriter.close();
            } catch (IOException e) {

            }
        }

        LogWriter.virtual.info("returning checkpoint line null");
        return null;
    }


    /**
     * Appends "renamed" to the first .vmem file found, so "vm.vmem" becomes "vm.vmemrenamed", and
     * returns whether the rename worked. Only one file is renamed. Returns false if there is none.
     */
    public static boolean renameVmemFile(String repoPath) {
        try {
            File folder = new File(repoPath);
            String[] filesList = folder.list();

            for (String fileName : filesList) {
                if (fileName.endsWith(".vmem")) {
                    File file1 = new File(repoPath + "\\" + fileName);
                    File file2 = new File(repoPath + "\\" + fileName + "renamed");
                    return file1.renameTo(file2);
                }
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            throw e;
        }
        return false;
    }




    /**
     * Sets INSTANCE_UUID on the first migrate-list row that matches both the new VM name and the
     * restore identifier. Returns true only after the update has been persisted.
     */
    public static boolean updateInstanceUuid(
            Long resId,
            String vmName,
            String instanceUuid
    ) {

        LogWriter.virtual.info("API called: VMRestoreServer.updateInstanceUuid(" + vmName + "," + instanceUuid + ")");

        try {
            Criteria criteria1 = new Criteria(
                    Column.getColumn("rmplivemigratevmslist", "NEW_VM_NAME"), vmName, QueryConstants.EQUAL
            );
            Criteria criteria2 = new Criteria(
                    Column.getColumn("rmplivemigratevmslist", "RESTORE_IDENTIFIER"), resId, QueryConstants.EQUAL
            );

            DataObject dataObject
                    = CommonUtil.getPersistence().get("rmplivemigratevmslist", criteria1.and(criteria2));

            // A size of -1 is the check used here for "no rows in this table".
            if (dataObject.size("rmplivemigratevmslist") == -1) {

                return false;
            } else {

                LogWriter.virtual.info("Inside VMRestoreServer.updateInstanceUuid  size ! = -1" + vmName + "," + instanceUuid + "");
                Row row = dataObject.getFirstRow("rmplivemigratevmslist");
                row.set("INSTANCE_UUID", instanceUuid);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(
                        dataObject
                );
                return true;
            }
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
        return false;
    }


    /**
     * For each VM id, this resolves host, then server, then credentials, connects to the server's
     * /sdk endpoint and deletes every snapshot. Results go into the deleted and failed name and id
     * arrays.
     */
    public static JSONObject deleteAllSnapshots(
            JSONArray vmsIDList
    ) {
        LogWriter.virtual.info("API called: VMRestoreServer.deleteAllSnapshots(" + vmsIDList.toString() + ")");
        Long serverId = null;
        Long hostId = null;
        VMOperations vmOp = null;
        String uuid = null;
        String vmName = null;
        JSONArray snapshotsDeletionFailedVMs = new JSONArray();
        JSONArray snapshotsDeletionFailedVMIds = new JSONArray();
        JSONArray snapshotsDeletedVMs = new JSONArray();
        JSONArray snapshotsDeletedVMIds = new JSONArray();
        boolean isConnectionEstablished = true;

        JSONObject retVal = new JSONObject();

        try {
            for (int i = 0; i < vmsIDList.length(); i++) {
                // An id that cannot be parsed as a Long ends the whole loop, and the method then
                // returns whatever retVal holds so far, without the result keys.
                Long vmId = Long.parseLong(vmsIDList.get(i).toString());

                try {
                    Criteria criteria = new Criteria(Column.getColumn("RMPVMDetails", "VM_ID"), vmId, QueryConstants.EQUAL);
                    DataObject dataObject = CommonUtil.getPersistence().get("RMPVMDetails", criteria);
                    Row vmRow;
                    // Each lookup step has its own catch, so a failure is logged and the next step
                    // still runs with the values it has.
                    if (dataObject.size("RMPVMDetails") != -1) {
                        vmRow = dataObject.getFirstRow("RMPVMDetails");
                        hostId = (Long) vmRow.get("VSPHERE_HOST_ID");
                        uuid = (String) vmRow.get("INSTANCE_UUID");
                        vmName = (String) vmRow.get("VM_NAME");
                        LogWriter.virtual.info("Inside deleteAllSnapshots() after getting hostId " + hostId);

                    }
                } catch (Exception e) {
                    LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                }

                try {
                    Criteria criteria = new Criteria(Column.getColumn("RMPVSPHEREDetails", "VSPHERE_HOST_ID"), hostId, QueryConstants.EQUAL);
                    DataObject dataObject = CommonUtil.getPersistence().get("RMPVSPHEREDetails", criteria);
                    Row vSphereRow;
                    if (dataObject.size("RMPVSPHEREDetails") != -1) {
                        vSphereRow = dataObject.getFirstRow("RMPVSPHEREDetails");
                        serverId = ((Long) vSphereRow.get("SERVER_ID"));
                        LogWriter.virtual.info("Inside deleteAllSnapshots() after getting serverId " + serverId);
                    }
                } catch (Exception e) {
                    LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                }


                try {
                    Criteria criteria = new Criteria(Column.getColumn("RMPVirtualServerDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                    DataObject dataObject = CommonUtil.getPersistence().get("RMPVirtualServerDetails", criteria);
                    if (dataObject.size("RMPVirtualServerDetails") != -1) {
                        Row serverRow = dataObject.getFirstRow("RMPVirtualServerDetails");
                        String serverName = serverRow.get("SERVER_NAME").toString();
                        String userName = serverRow.get("USERNAME").toString();
                        String password = serverRow.get("PASSWORD").toString();
                        Integer port = Integer.parseInt(serverRow.get("PORT").toString());

                        //To connect to host
                        try {
                            URL hostURL = null;
                            try {
                                // A malformed URL is only logged, and VMOperations is then built
                                // with a null URL.
                                hostURL = new URL("https://" + serverName + ":" + port + "/sdk");
                            } catch (MalformedURLException ex) {
                                LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
                            }
                            vmOp = new VMOperations(hostURL, userName, password);
                        } catch (SOAPFaultException e) {
                            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                            // isConnectionEstablished is never set back to true, so one failed VM
                            // makes it false for the whole batch.
                            isConnectionEstablished = false;// if one vm server could'nt be contacted go for other vms

                            LogWriter.virtual.severe("Unable to contact server SOAPFaultException " + serverName);
                            throw new Exception("Could not connect to server. Lock-Down mode may be enabled on the server.");
                        } catch (InvalidLoginFaultMsg invalidLoginFaultMsg) {
                            invalidLoginFaultMsg.printStackTrace();
                            LogWriter.virtual.info("Server could not be contacted");
                            throw invalidLoginFaultMsg;
                        } catch (InvalidLocaleFaultMsg invalidLocaleFaultMsg) {
                            invalidLocaleFaultMsg.printStackTrace();
                            LogWriter.virtual.info("Server could not be contacted");
                            throw invalidLocaleFaultMsg;
                        } catch (RuntimeFaultFaultMsg runtimeFaultFaultMsg) {
                            runtimeFaultFaultMsg.printStackTrace();
                            LogWriter.virtual.info("Server could not be contacted");
                            throw runtimeFaultFaultMsg;
                        } catch (Exception e) {
                            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                            isConnectionEstablished = false;
                            LogWriter.virtual.severe("Unable to contact server Exception" + serverName);
                            throw new Exception("Server could not be contacted");
                        }
                    }
                } catch (Exception e) {
                    // Connection and login failures are rethrown to this point and swallowed, so
                    // the loop goes on to the next VM.
                    isConnectionEstablished = false;// if one vm server could'nt be contacted go for other vms
                    LogWriter.virtual.info("Inside VMRestoreServer.checkSnapshots()  Exceptions while getting serverID in RMP_VSPHERE_DETAILS");
                    LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
                }

                if (vmOp != null) {
                    // A false result from deleteAllSnapshots puts the VM in the failed lists. The
                    // name and the id are always added as a pair.
                    if (!vmOp.deleteAllSnapshots(uuid)) {
                        //deletion of snapshot failed
                        snapshotsDeletionFailedVMs.put(vmName);
                        snapshotsDeletionFailedVMIds.put(vmId);
                    } else {
                        snapshotsDeletedVMs.put(vmName);
                        snapshotsDeletedVMIds.put(vmId);
                    }
                }
            }
            retVal.put("snapshotsDeletionFailedVMs", snapshotsDeletionFailedVMs);
            retVal.put("snapshotsDeletionFailedVMIds", snapshotsDeletionFailedVMIds);
            retVal.put("snapshotsDeletedVMs", snapshotsDeletedVMs);
            retVal.put("snapshotsDeletedVMIds", snapshotsDeletedVMIds);
            // This key is present only when the loop finishes without an exception at this level.
            retVal.put("isConnectionEstablished", isConnectionEstablished);

        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
		return retVal;
    }
}
