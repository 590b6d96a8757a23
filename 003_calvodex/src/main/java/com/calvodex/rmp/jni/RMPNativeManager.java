/*
 * Declares JNI entry points for registry and .NET framework queries, remote file access, listings
 * of DCs, servers and endpoints by site and domain, credential checks, backups, disk counts, and
 * file or volume level restores. A static initializer loads RMPNativeManager and calls
 * JNIInitializeClassIDs once, before the class is first used.
 */
package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Properties;

public class RMPNativeManager
{
	static
	{
		try
		{
			LogWriter.rmpJni.info("NativeManager loadLibrary : RMPNativeManager.dll");
			System.loadLibrary("RMPNativeManager");
			LogWriter.rmpJni.info("Calling Initialize classIDs from java in Static Block..");
			JNIInitializeClassIDs();
			LogWriter.rmpJni.info("Called Initialize classIDs from java in Static Block..");
		}
		catch(UnsatisfiedLinkError ule)
		{
			// A missing library is logged and not rethrown, so the class still initializes and
			// each native call then throws UnsatisfiedLinkError.
			LogWriter.rmpJni.severe("Unsatisfied link error : "+LogWriter.getStackTrace(ule));
		}
		catch(Exception e)
		{
			LogWriter.rmpJni.severe("EX : "+LogWriter.getStackTrace(e));		
		}
	}

	private static native void JNIInitializeClassIDs();

	public static native Properties GetDotNetFrameworkRegValue();
	/**
	 * getRegistryValues returns a single String rather than the Properties that
	 * GetDotNetFrameworkRegValue returns.
	 */
	public static native String getRegistryValues(String regValString, String regVersionKey);
	/**
	 * remoteFileAccessAdd and RemoteFileAccessClose both key on the host name; the close call
	 * takes no path or credentials.
	 */
	public static native int remoteFileAccessAdd(String HostName, String User, String Password, String Path);
	public static native int RemoteFileAccessClose(String HostName);
	public static native ArrayList getAllDCs(String site, String domain, String userName, String password, String hostName);
	public static native ArrayList getAllServers(String site, String domain, String userName, String password);
	public static native ArrayList getAllEndPoints(String site, String domain, String userName, String password);
	public static native Properties checkCredentials(String domain, String hostName, String userName, String encryptedPassword);
	public static native Properties triggerBackup(String hostName, String userName, String password, String domain, String destinationPath, String backupType, String storagePath, String storageUserName, String storagePassword, int storageType, String backupVolumes);
	public static native int getCurrentDiskCnt(String destination, String user, String password, String domain);
	/**
	 * performFLR mixes int flags, string fields such as isDirectory, and the boolean
	 * isSharedStorage, all passed by position, so argument order must match the native side.
	 */
	public static native int performFLR(int tempFileDeletion, int setupInfoStatus, String hostName, String userName, String encryptPwd, String domain, String recPointName, String recPointId, String recImageDateTime, String sourceHostName, String sourceMachineId, String sourceMachineName, String driveLetter, String srcPath, String destPath, String isDirectory, boolean isSharedStorage, String storagePath);
	public static native Properties performVLR(String userName, String password, String domain, String hostName, String driveLetter, String recoveryPoint, String sourceType, String hostFilter, int diskCntResult, String recImageDateTime, String psFileName, String userSelectedPath, String sourceMachineName, int jnlp, String jPath);
	public static native ArrayList getDCOsInfo(String username,String password,String domain,String ipAddress);
}
