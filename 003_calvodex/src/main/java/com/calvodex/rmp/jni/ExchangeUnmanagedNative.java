/*
 * Declares JNI entry points for Exchange organization, server and mail-enabled user lookup,
 * loading ExchangeUnmanagedNative and calling initializeJNIIDs in a static initializer.
 */
package com.calvodex.rmp.jni;

import com.calvodex.rmp.office365.MailboxEnumerator;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.configuration.Organization;

import java.util.Properties;

public class ExchangeUnmanagedNative
{
	/**
	 * There is no try block, so a load or ID failure escapes class initialization, and later uses
	 * of the class then fail with NoClassDefFoundError.
	 */
	static
	{
		System.loadLibrary("ExchangeUnmanagedNative");
		initializeJNIIDs();
	}
	//Method to initialize the Java Class id & method id and store in global objects in ExchangeUnmanagedNative.dll
	private static native void initializeJNIIDs();
	public static native String getGC();
	public static native boolean getOrganizations(Properties properties, Organization org);
	public static native boolean getExchangeServers(Properties properties, Organization org, String organization) throws NativeException;
	public static native void getMailEnabledUsers(Properties properties, MailboxEnumerator mailboxEnumerator) throws NativeException;
}
