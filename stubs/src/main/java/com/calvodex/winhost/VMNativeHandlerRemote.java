package com.calvodex.winhost;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.progressbar.diskreadwrite.DiskReadWriteProgress;
import java.util.Hashtable;
import com.calvodex.rmp.virtual.*;

/** Stands in for VMNativeHandlerRemote's native library: TODO. */
public final class VMNativeHandlerRemote {

    private VMNativeHandlerRemote() {
    }

    public static String getFullDiskInfo(Hashtable vmConInfo, String diskPath, String machineName, String userName, NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl,String password) {
        return null; // TODO
    }

    public static String setFullDiskInfo(Hashtable sourceInfo, String targetPath, String sourceDiskPath, String targetDiskPath, NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl,String dataList) {
        return null; // TODO
    }

    public static String getIncrementalInfo(Hashtable vmConInfo, String diskPath, String machineName, String userName,String password, NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl,String blockInfo) {
        return null; // TODO
    }

    public static String setIncrementalInfo(Hashtable vmConInfo, String diskPath, String machineName, String userName, String password,NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl, String blockInfo) {
        return null; // TODO
    }

    public static String writeRevertDiff(Hashtable vmConInfo,String diskPath,String machineName,String userName,String password, NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl,String blockInfo) {
        return null; // TODO
    }

    public static String createSyntheticFullBackup(Hashtable blockInfo,String backupDir,String vmConInfo, String machineName, String userName, String password,NativeException nException,DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl,String dataList) {
        return null; // TODO
    }

    public static String setDiskInfoEfficient(Hashtable blockInfo,String backupDir,String sourceDiskPath, String machineName,String userName,String dataList,String magicHeaders,NativeException nException,DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl,String diskInfoList) {
        return null; // TODO
    }

    public static String performSyntheticMigration(Hashtable sourceInfo, String sourceDirectory, String targetMachineName, String targetDirectory,String hostName, String uName, String pWord, String blockSize,NativeException nException, DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl,String diskInfoList) {
        return null; // TODO
    }
}
