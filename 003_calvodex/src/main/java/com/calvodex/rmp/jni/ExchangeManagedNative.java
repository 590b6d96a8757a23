/*
 * Loads a native Exchange library and exposes its entry points as static native methods. The
 * static block loads the library only when the reported .NET version string is "4.5", then calls
 * initializeJNIIDs. The other natives take connection settings, mailbox identifiers, folder and
 * attachment maps, or callback thread objects, and return HashMap, ArrayList, JSONObject, String
 * or boolean results. If loading was skipped, every native call fails with UnsatisfiedLinkError.
 */
package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.MailboxEnumerator;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.flowhandler.mailbox.FolderBackupThread;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxRestoreThread;
import com.calvodex.rmp.server.ServerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Has no fields or instance methods, so all use goes through the static natives.
 */
public class ExchangeManagedNative
{
	static
	{
		try
		{
			LogWriter.o365Jni.info("ExchangeManagedNative Static Begin");
			// A null version would throw NullPointerException at the comparison below, which the
			// generic Exception handler logs, and initializeJNIIDs is then never reached.
			String version = ServerManager.getDotNetVersion();
			LogWriter.o365Jni.info("Dot Net Version "+version);
			// Only the string 4.5, in any letter case, loads the library; any other string,
			// whatever its number, takes the else branch.
			if(version.equalsIgnoreCase("4.5"))
			{
				LogWriter.o365Jni.info("Loading Win8 ExchangeManagedNative dll");
				System.loadLibrary("ExchangeManagedNative");
			}
			else
			{
				LogWriter.o365Jni.info("Dot net version found is less than 4.5");
			}
			// Logged on both branches, including when no library was loaded.
			LogWriter.o365Jni.info("DLL Loaded..");
			LogWriter.o365Jni.info("Called Initialize classIDs from java in Static Block..");
			// Runs even when loading was skipped, in which case it throws UnsatisfiedLinkError;
			// that is an Error, not an Exception, so it is caught and logged separately below and
			// class initialization still completes.
			initializeJNIIDs();
		}
		catch(UnsatisfiedLinkError e)
		{
			// Comes from loadLibrary when the library cannot be found, or from the JNI ID setup;
			// only the message is logged, not a stack trace.
			LogWriter.o365Jni.severe("EX : "+e);
		}
		catch(Exception e)
		{
			LogWriter.o365Jni.severe("EX : "+LogWriter.getStackTrace(e));		
		}
	}
	
	public static native void				initializeJNIIDs					();
	public static native HashMap 	 		connectToOrganization				(Properties properties, String orgId, long startTime, int connectionTimeout);
	public static native HashMap 	 		syncFolders							(Properties properties, String upn, long startTime, int connectionTimeout, boolean tracking, int folderCountLimit);
	public static native HashMap 	 		syncItems							(Properties properties, String upn, long startTime, int connectionTimeout, HashMap trackingIds, String folderId, FolderBackupThread thread);
	public static native ArrayList 			parseDataStream						(ArrayList data);
	public static native ArrayList 			checkAndUpdateFolderStatus			(Properties properties, String upn, long startTime, int connectionTimeout, ArrayList foldersToCheck);
	public static native void 	 			restoreItems						(Properties properties, String upn, long startTime, int connectionTimeout, ArrayList serialisedItems, HashMap folderDetails, HashMap attachmentDetails, MailboxRestoreThread thread, long availableMemory);
	public static native boolean 			checkAndSaveAttachment				(HashMap attDetails, boolean discSizeExceeded);
	public static native String 			getAttachmentContent				(HashMap attDetails);
	public static native String				getEmbeddedRtfBody					(HashMap itemDetails);
	public static native JSONObject			testConnection						(String url, String user, String password, int authType);
	/**
	 * The only native declaring a checked exception, so callers must handle NativeException here.
	 */
	public static native boolean			checkImpersonation					(String url, String user, String password, int authType, boolean ignoreSSLErrors) throws NativeException;
	public static native boolean			getMailboxes						(String url, String user, String password, int authType, MailboxEnumerator mailboxEnumerator);	
	public static native boolean			hasInternetConnection				();
	public static native void				closeExchangePowerShellRunspaces	();
	public static native String				getExchangeServerVersion			(String url, String user, String password, int authType);
}
