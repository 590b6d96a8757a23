/*
 * Loads the BMRIso native library when loadIsoLibrary is called, not at class load, and records in
 * BMRDatabase whether loading worked; createIso and updateIso are bound only after that load.
 */
package com.calvodex.rmp.jni;

import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.LogWriter;

import java.util.Properties;

public class BMRIso
{
	private static native void JNIInitializeClassIDs();	
	public static native Properties createIso(String driverPath, String imagePath);
	public static native Properties updateIso(String imagePath);

	public static void loadIsoLibrary()
	{
		try
		{
			LogWriter.rmpJni.info("NativeManager loadLibrary : BMRIso.dll");
			System.loadLibrary("BMRIso");
			LogWriter.rmpJni.info("Calling Initialize classIDs from java in Static Block..");
			JNIInitializeClassIDs();
			LogWriter.rmpJni.info("Called Initialize classIDs from java in Static Block..");
			// Reached only if both the load and the ID setup returned normally.
			BMRDatabase.setDLLDetails(true);
		}
		catch(UnsatisfiedLinkError ule)
		{
			LogWriter.rmpJni.severe("Unsatisfied link error : "+LogWriter.getStackTrace(ule));
			BMRDatabase.setDLLDetails(false);
		}
		catch(Exception e)
		{
			// Any other exception is only logged, and the BMRDatabase flag keeps whatever value it
			// had.
			LogWriter.rmpJni.severe("EX : "+LogWriter.getStackTrace(e));		
		}
	}
}
