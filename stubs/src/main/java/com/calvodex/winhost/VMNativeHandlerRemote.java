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

    public static String getFullDiskInfo(Hashtable storeDetails, String hostDetails, String diskFile, String storeDetailsJson, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String stepId) {
        return UNAVAILABLE;
    }

    public static String setFullDiskInfo(Hashtable storeDetails, String hostDetails, String diskFile, String storeDetailsJson, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String stepId) {
        return UNAVAILABLE;
    }

    public static String getIncrementalInfo(Hashtable storeDetails, String a, String b, String c, String d, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String stepId) {
        return UNAVAILABLE;
    }

    public static String setIncrementalInfo(Hashtable storeDetails, String a, String b, String c, String d, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String stepId) {
        return UNAVAILABLE;
    }

    public static String writeRevertDiff(Hashtable storeDetails, String a, String b, String c, String d, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String stepId) {
        return UNAVAILABLE;
    }

    public static String createSyntheticFullBackup(Hashtable storeDetails, String a, String b, String c, String d, String e, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String stepId) {
        return UNAVAILABLE;
    }

    public static String setDiskInfoEfficient(Hashtable storeDetails, String a, String b, String c, String d, String e, String f, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String stepId) {
        return UNAVAILABLE;
    }

    public static String performSyntheticMigration(Hashtable storeDetails, String a, String b, String c, String d, String e, String f, String g, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl, String stepId) {
        return UNAVAILABLE;
    }
}
