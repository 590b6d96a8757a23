/*
 * Resets the System service's admin login to a fixed password from the command line, and changes
 * passwords for the current user's session. restorePassword starts a standalone persistence
 * server, sets the password in the application domain, unblocks the admin account, stops the DB,
 * then exits with status 0 on success or 1 on failure. Both changePassword overloads take the
 * service name from the current user's credential.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.PrintWriter;

public class ChangePasswordHandler
{
	public static void main(String[] args) throws Exception
	{
        // Any other or missing first argument makes main return without doing anything.
        if (args.length > 0 && args[0] != null && args[0].equals("restorePassword")) {
			restorePassword();
		}
	}

	private static void restorePassword() throws Exception {
		PrintWriter out = new PrintWriter(System.out, true);
		StandAlonePersistence sp = new StandAlonePersistence();
		boolean changed = false;
		try {
			sp.startServer();
			String servicename = "System";
			String loginName = "admin";
			String password = "admin";
			String appDomain = CommonUtil.getApplicationDomainName();
			AuthUtil.changePasswordForUser(loginName,servicename,null,password,appDomain);
			ADSAuthenticatorUtil.unblockAdminAccount();
			changed = true;
		}
		catch (Exception e) {
			out.println("Password not Changed." + e);
			e.printStackTrace();
		}
		finally
		{
			// The DB is stopped on both success and failure. A failure to stop is only printed.
			try {
				sp.stopDB();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Exiting inside finally means the success message below prints only when every step
			// succeeded.
			if (!changed) {
				System.exit(1);
			}
		}
		out.println("Password Changed to 'admin'.");
		System.exit(0);
	}

	public static void changePassword(String oldPass , String newPass) throws Exception{
		Credential credential= AuthUtil.getUserCredential();
		String domainname=credential.getServiceName();
		String username=credential.getLoginName();
		String appDomain = credential.getDomainName();
		AuthUtil.changePassword(username, domainname, oldPass, newPass, appDomain);
	}

	public static void changePassword(String username , String domainname ,String oldPass ,String newPass) throws Exception
	{
		Credential credential= AuthUtil.getUserCredential();
		String serviceowner=credential.getServiceName();
		// Here the caller names the user and application domain; only the service comes from the
		// credential.
		AuthUtil.changePasswordForUser(username, serviceowner, oldPass, newPass, domainname);
	}

}
