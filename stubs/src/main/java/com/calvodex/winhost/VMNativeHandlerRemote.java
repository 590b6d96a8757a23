/*
 * Each static method ignores every argument, including null ones, and returns the UNAVAILABLE
 * constant, so nothing is written to the NativeException, DiskReadWriteProgress or
 * DiskReadWriteControl passed in, and a caller sees no progress or error detail from these calls.
 */
package com.calvodex.winhost;

import com.calvodex.rmp.virtual.DiskReadWriteControl;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.progressbar.diskreadwrite.DiskReadWriteProgress;
import java.util.Hashtable;

/**
 * Stands in for the Windows library VMDataCollectorRemote's disk calls (com.calvodex.rmp.virtual.VMNativeHandlerRemote):
 * the data collector on a backup proxy. No proxy runs here: every call answers that none is there, which
 * is neither "Completed" nor an RPC error, so the callers do the copy through the local disk library
 * (VMNativeHandler).
 */
public final class VMNativeHandlerRemote {

    private static final String UNAVAILABLE = "No backup proxy";

    private VMNativeHandlerRemote() {
    }

    public static String getFullDiskInfo(Hashtable vmConInfo, String diskPath, String machineName, String userName, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String password) {
        return UNAVAILABLE;
    }

    public static String setFullDiskInfo(Hashtable sourceInfo, String targetPath, String sourceDiskPath, String targetDiskPath, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String dataList) {
        return UNAVAILABLE;
    }

    public static String getIncrementalInfo(Hashtable vmConInfo, String diskPath, String machineName, String userName, String password, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String blockInfo) {
        return UNAVAILABLE;
    }

    public static String setIncrementalInfo(Hashtable vmConInfo, String diskPath, String machineName, String userName, String password, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String blockInfo) {
        return UNAVAILABLE;
    }

    public static String writeRevertDiff(Hashtable vmConInfo, String diskPath, String machineName, String userName, String password, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String blockInfo) {
        return UNAVAILABLE;
    }

    public static String createSyntheticFullBackup(Hashtable blockInfo, String backupDir, String vmConInfo, String machineName, String userName, String password, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String dataList) {
        return UNAVAILABLE;
    }

    public static String setDiskInfoEfficient(Hashtable blockInfo, String backupDir, String sourceDiskPath, String machineName, String userName, String dataList, String magicHeaders, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String diskInfoList) {
        return UNAVAILABLE;
    }

    public static String performSyntheticMigration(Hashtable sourceInfo, String sourceDirectory, String targetMachineName, String targetDirectory, String hostName, String uName, String pWord, String blockSize, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String diskInfoList) {
        return UNAVAILABLE;
    }
}
