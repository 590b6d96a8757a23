/*
 * Checks a local account's password by hashing the supplied password with the stored salt and
 * comparing the result with the stored hash.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.authentication.account.UserHandler;

import java.util.logging.Level;

import javax.security.auth.login.LoginException;

public class MickeyAuthenticator extends Authenticator {

	public static boolean authenticate(String loginName, String password, String domainName, String serviceName) throws LoginException {
		logger.log(Level.FINE, "MickeyAuthenticator invoked with loginName {0}, domainName {1}", new Object[] { loginName, domainName });

		boolean result = false;

		try {
			DataObject accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
			
			Row pwdRow = accountDO.getFirstRow("AaaPassword");
			String pwdFrmDB = (String) pwdRow.get("PASSWORD");
			String salt = (String) pwdRow.get("SALT");
			// The hash of the password with the row's SALT must equal the stored PASSWORD exactly;
			// a mismatch throws the invalid username/password key.
			String encPwd = AuthUtil.getEncryptedPassword(password, salt);
			
			result = pwdFrmDB.equals(encPwd);
			
			if (!result) {
				throw new LoginException("o365.login.authentication_error_invalid_username_password");
			}
		}catch (DataAccessException dae){
			dae.printStackTrace();
		}
		
		return result;
	}
}
