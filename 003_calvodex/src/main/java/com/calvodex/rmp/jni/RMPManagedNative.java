/*
 * Declares JNI entry points for Group Policy, remote PowerShell, Hyper-V checkpoint work, proxy
 * settings and PsExec runs, bound by a static initializer that runs once before the first call to
 * any static method. The initializer loads RMPManagedNativeWin8 when ServerManager reports .NET
 * version 4.5 and RMPManagedNative otherwise, then calls JNIInitializeClassIDs. Most methods
 * return an int or boolean status, and a few return strings or lists.
 */
package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.server.ServerManager;
import com.calvodex.rmp.util.psexecutil.PSExecResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class RMPManagedNative
{
	static
	{
		// Only Exceptions are caught; an UnsatisfiedLinkError from loading or ID setup escapes and
		// fails class initialization.
		try
		{
			LogWriter.rmpJni.info("RMPManagedNative Static Begin");
			String version = ServerManager.getDotNetVersion();
			LogWriter.rmpJni.info("Dot Net Version "+version);
			// The match is exact apart from case; a null version throws here, is caught below, and
			// leaves no library loaded.
			if(version.equalsIgnoreCase("4.5"))
			{
				LogWriter.rmpJni.info("Loading Win8 RmpManagedNative dll");
				System.loadLibrary("RMPManagedNativeWin8");
			}
			else
			{
				LogWriter.rmpJni.info("Loading RmpManagedNative dll");
				System.loadLibrary("RMPManagedNative");
			}
			LogWriter.rmpJni.info("DLL Loaded..");
			JNIInitializeClassIDs();
			LogWriter.rmpJni.info("Called Initialize classIDs from java in Static Block..");		
		}
		catch(Exception e)
		{
			LogWriter.rmpJni.severe("EX : "+LogWriter.getStackTrace(e));		
		}
	}

	private static native void JNIInitializeClassIDs();
	
	public static native int GroupPolicy(String computerName, String remoteDir, String user, String password, String domain, String groupPolicyPath, int operation);
	public static native int RunRemotePsCmdlet(String ipAddress, String userName, String password, String domain, String psCmdlet);
	public static native String runRemotePsCmdletAndReturnResults(String ipAddress, String userName, String password, String domain, String runCmd);
	public static native int runRemotePsScriptAndReturnResults(String ip, String userName, String password, String[] commandArray, String storePath);
	/**
	 * The result is typed as a list of string-to-string maps, unlike the raw collections used
	 * elsewhere in this package.
	 */
	public native static ArrayList<HashMap<String,String>> getHypervScvmmDetails(String ip, String userName, String password);
	public native static int performhvcheckpointbackup(String ipAddress, String userName, String password, String domain, String vmId, String mountPoint, String checkpointName, String hyperVMode,String clientMachineName, String startTime, String calendarTableId, String snapshotType, String includeVmList);	
	public native static int performhvcheckpointrestore(String journalFileName,String hypervHost,String hypervUser,String hypervPassword,String domain,String computerName,String hostUserName,
			String hostPassword,String mountServerUrl,String vmId,String recoveryPoint,String mountPoint,String checkpointName,String isCivm, String destination_Mode,String diskformat);
	public native static int performhvmovevm(String ipAddress, String userName, String password, String domain, String vmName, String psFileName, String userSelectedPath, String recoveryPoint);	
	public native static boolean updateProxySettings(String proxySettings);
	/**
	 * Both PSExec calls take a PSExecResponse object from the caller along with returning a
	 * boolean.
	 */
	public static native boolean runRemotePSExecCommand(String host, String user, String domain, String password, String command, String arguments, boolean is64Bit, PSExecResponse response);
	public static native boolean runRemotePSExecCopyCommand(String host, boolean is64Bit, PSExecResponse response);
}
