package com.calvodex.rmp.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.StandAlonePersistence;

import java.io.PrintWriter;

public class ResetRMPPassword 
{	
	/**
	 * Boots persistence on its own, resets the "admin" password to "admin", and always stops the
	 * database. A failure exits with a non-zero status.
	 */
	public static void main(String[] args) throws Exception
	{
		PrintWriter out = new PrintWriter (System.out, true);
		
		StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
		boolean changed = false;
		try
		{		
			standAlonePersistence.startServer();
			AuthUtil.changePasswordForUser("admin", "System", null , "admin", "RecoveryManager Plus Authentication");
			changed = true;
		}
		catch(Exception e)
		{
			out.println("Password not Changed."+ e);
			e.printStackTrace();
		}
		finally
		{
			try
			{
				standAlonePersistence.stopDB();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if (!changed)
			{
				// Forces exit, since threads left by the started server may keep the JVM alive.
				System.exit(1);
			}
		}
		out.println("Password Changed to 'admin'");
		// Forces exit, since threads left by the started server may keep the JVM alive.
		System.exit(0);
	}
}
