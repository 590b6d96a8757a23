package com.calvodex.winhost;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.progressbar.diskreadwrite.DiskReadWriteProgress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import com.calvodex.rmp.virtual.*;

/** Stands in for VMNativeHandler's native library: TODO. */
public final class VMNativeHandler {

    private VMNativeHandler() {
    }

    public static boolean vixDiskInit(NativeException nException) {
        return false; // TODO
    }

    public static boolean validateConnectRepository(Hashtable connectInfo,String repositoryPath,NativeException nException) {
        return false; // TODO
    }

    public static String getFullDiskInfo(Hashtable vmConInfo, String diskPath, Hashtable blockInfo, NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl) {
        return null; // TODO
    }

    public static String migrateDiskData(Hashtable sourceInfo, Hashtable targetInfo, String sourceDiskPath, String targetDiskPath, NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl) {
        return null; // TODO
    }

    public static String migrateIncrementalDiskData(Hashtable sourceInfo, Hashtable targetInfo, String sourceDiskPath, String targetDiskPath, ArrayList dataList, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl) {
        return null; // TODO
    }

    public static String setFullDiskInfo(Hashtable sourceInfo, String targetPath, Hashtable blockDataList,NativeException nException, DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl) {
        return null; // TODO
    }

    public static String getIncrementalInfo(Hashtable diskSourceHashtable,String diskPath,Hashtable diskSelectionHashtable, ArrayList bitmapList,NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl) {
        return null; // TODO
    }

    public static String setIncrementalInfo(Hashtable vmConInfo, String targetPath, Hashtable blockInfo, ArrayList backupList, NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl) {
        return null; // TODO
    }

    public static boolean writeRevertDiff(Hashtable vmConInfo,String diskPath,Hashtable blockInfo, ArrayList<Hashtable> tempList,NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl) {
        return false; // TODO
    }

    public static String createSyntheticFullBackup(Hashtable blockInfo,String backupDir,Hashtable vmConInfo, ArrayList<Hashtable> bitmapList,ArrayList<Hashtable> prevbackupList,NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl) {
        return null; // TODO
    }

    public static String setDiskInfoEfficient(Hashtable blockInfo,String backupDir,String sourceDiskPath, ArrayList<Hashtable> diskInfoList,ArrayList<Hashtable> magicHeadersList,NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl) {
        return null; // TODO
    }

    public static boolean encryptFile(String sourcePath,String targetPath,NativeException nException) {
        return false; // TODO
    }

    public static String performFLR(int blockSize,String targetPath,String filePaths,String flrCatalog,String loggedDrives,String uniquePath,String bitLockerInfo,NativeException nException) {
        return null; // TODO
    }

    public static boolean unmountDrives(NativeException nException) {
        return false; // TODO
    }

    public static String performSyntheticMigration(Hashtable sourceInfo, String sourceDirectory, Hashtable targetInfo, String targetDirectory,ArrayList diskInfoList,ArrayList prevbackupList,Hashtable blockDataList,NativeException nException, DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl) {
        return null; // TODO
    }

    public static String readRegistry(Properties outputVal,String keyName,String subKey, String name, NativeException nException) {
        return null; // TODO
    }
}
