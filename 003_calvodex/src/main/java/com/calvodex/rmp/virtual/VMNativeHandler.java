/*
 * Declares the JNI entry points of the native library VMDataCollector, which carry out the disk,
 * backup, file, registry and repository operations. Loading the class loads the library and calls
 * vixDiskInit once. A failure that vixDiskInit reports through its NativeException is logged and
 * does not stop the class from loading. Most calls return their result directly and report errors
 * by filling a NativeException the caller passes in. The disk-transfer calls also take progress
 * and control objects. A shared ReentrantLock is exposed so callers can serialize their native
 * disk work.
 */
package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.progressbar.diskreadwrite.DiskReadWriteProgress;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public class VMNativeHandler{
    
    /**
     * Public so callers can take and release it directly; getLock and releaseLock below are the
     * paired wrappers around it.
     */
    public static final ReentrantLock vixDiskLock = new ReentrantLock();

    static {
        try {
            System.loadLibrary("VMDataCollector");
            NativeException nException = new NativeException();
            vixDiskInit(nException);
            
            // The native side signals failure by setting a flag on the NativeException rather than
            // throwing. This check turns that flag into an Exception, which the catch below only
            // logs.
            if(nException.isExceptionOccured()){
                LogWriter.virtual.severe(nException.toString());
                throw new Exception(nException);
            }
        } 
        catch (Exception e) {
           LogWriter.virtual.severe(("Exception Stack Trace : " + LogWriter.getStackTrace(e)));
        }    
    }
    
    /**
     * Being static synchronized, a thread waiting here for the lock also holds the class monitor,
     * so other getLock callers queue behind it. The lock is reentrant: a thread that calls getLock
     * twice holds it twice and needs two releaseLock calls to free it.
     */
    public static synchronized void getLock(){
        vixDiskLock.lock();
    }
    
    /**
     * Unlocks only when the current thread holds the lock. Calling it without holding the lock, or
     * after the hold count has reached zero, does nothing instead of raising
     * IllegalMonitorStateException. Each call lowers the hold count by one.
     */
    public static void releaseLock(){
        if(vixDiskLock.isHeldByCurrentThread()){
            vixDiskLock.unlock();
        }
    }

    /**
     * Each native method that takes a NativeException reports errors by filling it in rather than
     * by throwing. Callers must check it after the call, as the static initializer does.
     */
    public static native boolean vixDiskInit(NativeException nException);
    
    public static native boolean validateConnectRepository(Hashtable connectInfo,String repositoryPath,NativeException nException);

    /**
     * The disk-transfer methods from here on take a DiskReadWriteProgress and a
     * DiskReadWriteControl alongside their source and target details. Callers must supply both
     * objects in the positions declared here.
     */
    public static native String getFullDiskInfo(Hashtable vmConInfo, String diskPath, Hashtable blockInfo,
            NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl);

    public static native String migrateDiskData(Hashtable sourceInfo, Hashtable targetInfo, String sourceDiskPath,
            String targetDiskPath, NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl);
    
    public static native String migrateIncrementalDiskData(Hashtable sourceInfo, Hashtable targetInfo, String sourceDiskPath,
            String targetDiskPath, ArrayList dataList, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl);

    public static native String setFullDiskInfo(Hashtable sourceInfo, String targetPath, Hashtable blockDataList,NativeException nException,
            DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl);

    public static native String getIncrementalInfo(Hashtable diskSourceHashtable,String diskPath,Hashtable diskSelectionHashtable,
            ArrayList bitmapList,NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl);

    public static native String setIncrementalInfo(Hashtable vmConInfo, String targetPath, Hashtable blockInfo, ArrayList backupList,
            NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl);
    
    public static native boolean writeRevertDiff(Hashtable vmConInfo,String diskPath,Hashtable blockInfo,
            ArrayList<Hashtable> tempList,NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl);
    
    public static native String createSyntheticFullBackup(Hashtable blockInfo,String backupDir,Hashtable vmConInfo,
            ArrayList<Hashtable> bitmapList,ArrayList<Hashtable> prevbackupList,NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl);
    
    public static native String setDiskInfoEfficient(Hashtable blockInfo,String backupDir,String sourceDiskPath,
    		ArrayList<Hashtable> diskInfoList,ArrayList<Hashtable> magicHeadersList,NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl);

    public static native boolean encryptFile(String sourcePath,String targetPath,NativeException nException);

    public static native String performFLR(int blockSize,String targetPath,String filePaths,String flrCatalog,String loggedDrives,String uniquePath,String bitLockerInfo,NativeException nException);

    public static native boolean unmountDrives(NativeException nException);
    
    public static native String performSyntheticMigration(Hashtable sourceInfo, String sourceDirectory, Hashtable targetInfo,
    		String targetDirectory,ArrayList diskInfoList,ArrayList prevbackupList,Hashtable blockDataList,NativeException nException,
            DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl);

    public static native boolean writeRegistry(Properties outputVal,String keyName,String subKey,String value,String errMsg,
            NativeException nException);

    public static native String readRegistry(Properties outputVal,String keyName,String subKey, String name,
            NativeException nException);

    public static native int validateLocalRepository(String setRepRootPath,String setUsername,String setPassword,
            NativeException nException);

}
