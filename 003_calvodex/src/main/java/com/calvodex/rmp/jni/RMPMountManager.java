/*
 * Declares JNI entry points for sparse image files, the RMP, VDK and VDDK drivers, drive letters,
 * user mode sessions and mounting of backup images, most of them returning int codes. A static
 * initializer loads RMPMountManager and calls jniInitializeClassIDs once, before the class is
 * first used.
 */
package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;

import java.util.Properties;

public class RMPMountManager
{
	static
	{
		try
		{
			LogWriter.rmpJni.info("NativeManager loadLibrary : RMPMountManager.dll");
			System.loadLibrary("RMPMountManager");
			LogWriter.rmpJni.info("Calling Initialize classIDs from java in Static Block..");
			jniInitializeClassIDs();
			LogWriter.rmpJni.info("Called Initialize classIDs from java in Static Block..");
		}
		catch(UnsatisfiedLinkError ule)
		{
			// Because the link error is caught, class initialization succeeds without the library,
			// and each native method called later throws UnsatisfiedLinkError itself.
			LogWriter.rmpJni.severe("Unsatisfied link error : "+LogWriter.getStackTrace(ule));
		}
		catch(Exception e)
		{
			LogWriter.rmpJni.severe("EX : "+LogWriter.getStackTrace(e));		
		}
	}

	private static native void jniInitializeClassIDs();

	/**
	 * maxSize is a long, so sizes beyond the int range can be passed.
	 */
	public static native int createSparseFile(String imagePath, long maxSize);
	public static native void installRMPDriver(String driverPath);
	public static native int startRMPDriver();
	public static native int deleteRMPDriver();
	public static native int startVDDKDriver();
	public static native int checkDriverStatus();
	public static native int checkVDDKDriverStatus();
	public static native int attachVolume(String executable);
	public static native int installVdk(String path);
	public static native int installVddkDriver(String path);
	public static native int installVcRuntime2013(String path);
	public static native int uninstallVdk(String path);
	/**
	 * The disk count is passed as a String, not a number.
	 */
	public static native int setDiskCnt(String diskCount);
	public static native int startVdk(String path);
	public static native int stopVdk(String path);
	public static native int chooseDriveLetter();
	public static native int linkDriveLetter(String imagePath, String driveLetter, int operation);
	public static native int startUserMode(String a_sfilename ,String a_hostName,String a_userName,String a_password);
	public static native void terminateUserMode();
	/**
	 * mountBackupImage takes a mode int and mountFileLevelBackup does not; their unmount
	 * counterparts take only the drive letter.
	 */
	public static native int mountBackupImage(String imagePath, String driveLetter, int mode);
	public static native int mountFileLevelBackup(String imagePath, String driveLetter);
	public static native int unmountFileLevelBackup(String driveLetter);
	public static native int unmountBackupImage(String driveLetter);
	public static native int detachVolume(String executable);
	public static native int stopRMPDriver();
	public static native Properties getOsVersion();
}
