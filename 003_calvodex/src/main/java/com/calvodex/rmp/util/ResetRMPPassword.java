/*
 * Command-line tool that starts standalone persistence, calls AuthUtil.changePasswordForUser for
 * the "admin" account, stops the database, and then exits.
 */
package com.calvodex.rmp.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.StandAlonePersistence;

import java.io.PrintWriter;

public class ResetRMPPassword 
{	
	public static void main(String[] args) throws Exception
	{
		PrintWriter out = new PrintWriter (System.out, true);
		
		StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
		try
		{		
			standAlonePersistence.startServer();
			AuthUtil.changePasswordForUser("admin", "System", null , "admin", "RecoveryManager Plus Authentication");
		}
		catch(Exception e)
		{
			out.println("Password not Changed."+ e);
			throw new Exception (e);
		}
		finally
		{
			// The database is stopped whether or not the change succeeded; a failure while
			// stopping is only printed.
			try
			{
				standAlonePersistence.stopDB();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		out.println("Password Changed to 'admin'");
		// Reached only on success; a failure is rethrown wrapped and skips this exit.
		System.exit(0);
	}
}
