/*
 * Resets the "admin" account's password from the command line, and changes passwords under the
 * logged-in user's service. The reset starts a standalone persistence server, sets the default
 * password under the "System" service, unblocks the admin account, stops the database, and exits
 * the JVM with 0 on success or 1 on failure.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangePasswordHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Any other first argument, or none at all, returns without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0] != null && args[0].equals("restorePassword")) {
			restorePassword();
		}
	}

	private static void restorePassword() throws Exception {
		PrintWriter out = new PrintWriter(System.out, true);
		StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
		// Set only after both the password change and the unblock succeed; the finally block reads
		// it to pick exit status 1.
		boolean changed = false;
		try
		{
			standAlonePersistence.startServer();
			String defaultPwd = RoleHandler.getAdminDefaultPassword();
			AuthUtil.changePasswordForUser("admin", "System", null, defaultPwd, CommonUtil.getApplicationDomainName());
			ADSAuthenticatorUtil.unblockAdminAccount();
			changed = true;
			if (defaultPwd.equals("admin")) {
				out.println("Password Changed to 'admin'.");
			} else {
				out.println("Password Changed to Instance ID of your AWS instance.");
			}
		} catch (Exception e) {
			out.println("Password not Changed." + e);
			// The failure is printed, so System.exit(0) is skipped and the process exits with an
			// error status once the database is stopped.
			logger.log(Level.INFO, e.getMessage(), e);
			throw new Exception(e);
		} finally {
			try {
				// The database is stopped on success and on failure alike. An error here is only
				// logged, so it cannot mask the exit status.
				standAlonePersistence.stopDB();
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
			if (!changed) {
				System.exit(1);
			}
		}
		System.exit(0);
	}

	public static void changePassword(String oldPass, String newPass) throws Exception {
		Credential credential = AuthUtil.getUserCredential();
		String serviceName = credential.getServiceName();
		String loginName = credential.getLoginName();
		String domainName = credential.getDomainName();
		// The caller's old password is passed along, unlike the reset, which supplies null.
		AuthUtil.changePassword(loginName, serviceName, oldPass, newPass, domainName);
	}

	public static void changePassword(String loginName, String domainName, String oldPass, String newPass)
			throws Exception {
		Credential credential = AuthUtil.getUserCredential();
		String serviceName = credential.getServiceName();
		// Only the service comes from the current credential; the login and domain are whatever
		// the caller passes.
		AuthUtil.changePasswordForUser(loginName, serviceName, oldPass, newPass, domainName);
	}

}
