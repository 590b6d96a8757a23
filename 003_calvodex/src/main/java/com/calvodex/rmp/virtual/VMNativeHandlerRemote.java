/*
 * Declares the JNI entry points of a second native library, VMDataCollectorRemote, for disk and
 * backup operations that involve a named machine and explicit credentials. Unlike the local
 * handler, loading this class runs no native initialization step. Block data, lists and several
 * connection details pass as String instead of Hashtable or ArrayList. Most calls report errors
 * through a NativeException argument and take progress and control objects.
 */
package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.progressbar.diskreadwrite.DiskReadWriteProgress;

import java.util.Hashtable;

public class VMNativeHandlerRemote{
        
    static {
        try {
            // A loading failure that surfaces as an Exception is only logged, so the class still
            // loads.
            System.loadLibrary("VMDataCollectorRemote");
        }
        catch (Exception e) {
           LogWriter.virtual.severe(("Exception Stack Trace : " + LogWriter.getStackTrace(e)));
        }
        
    }
    
    /**
     * The credential position varies between these signatures. Here password is the last argument,
     * while getIncrementalInfo and setIncrementalInfo take it right after userName. Callers must
     * follow each declaration exactly.
     */
    public static native String getFullDiskInfo(Hashtable vmConInfo, String diskPath, String machineName, String userName,
            NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl,String password);
   
    public static native String setFullDiskInfo(Hashtable sourceInfo, String targetPath, String sourceDiskPath, 
            String targetDiskPath, NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl,String dataList);

    public static native String getIncrementalInfo(Hashtable vmConInfo, String diskPath, String machineName, String userName,String password,
            NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl,String blockInfo);
    
    public static native String setIncrementalInfo(Hashtable vmConInfo, String diskPath, String machineName, String userName,
            String password,NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl,
            String blockInfo);
     
    public static native String writeRevertDiff(Hashtable vmConInfo,String diskPath,String machineName,String userName,String password,
    		NativeException nException,DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl,String blockInfo);
    
    public static native String createSyntheticFullBackup(Hashtable blockInfo,String backupDir,String vmConInfo, 
    		String machineName, String userName, String password,NativeException nException,DiskReadWriteProgress diskProgress,
    		DiskReadWriteControl rwControl,String dataList);

    public static native String setDiskInfoEfficient(Hashtable blockInfo,String backupDir,String sourceDiskPath,
    		String machineName,String userName,String dataList,String magicHeaders,NativeException nException,DiskReadWriteProgress diskProgress,
            DiskReadWriteControl rwControl,String diskInfoList);

    /**
     * Unlike the other methods here, this one takes no NativeException or progress objects, so its
     * outcome is known only from the returned string.
     */
    public static native String checkConnection(String hostName, String uName, String pWord, String driveType, String userName,
            String password,String dstPath);
    
    public static native String performSyntheticMigration(Hashtable sourceInfo, String sourceDirectory, String targetMachineName,
    		String targetDirectory,String hostName, String uName, String pWord, String blockSize,NativeException nException,
            DiskReadWriteProgress diskProgress,DiskReadWriteControl rwControl,String diskInfoList);
}
