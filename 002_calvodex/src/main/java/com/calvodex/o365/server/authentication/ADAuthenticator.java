/*
 * Checks a login against Active Directory through the native handler and returns true only when
 * the reported Status is "success". Any other status becomes a LoginException whose message is
 * that status.
 */
package com.calvodex.o365.server.authentication;

import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

public class ADAuthenticator extends Authenticator {

    public static Boolean authenticate(String loginName, String password, String domainName) throws LoginException {
        Boolean result = false;
        logger.log(Level.INFO, "ADAuthenticator invoked with loginName {0}, domainName {1}", new Object[] {
                loginName, domainName});
        try
        {
            Properties statusProp   = ADSNativeHandler.DomainUserADAuth(null, loginName, password, null);
            String status           = statusProp.getProperty("Status");
            // A missing Status counts as an invalid login, so the comparison below never sees
            // null.
            status                  = (status == null) ? "ads.login.common.error.invalid_login" : status;
            result                  = "success".equalsIgnoreCase(status);
            if (!result) {
                throw new LoginException(status);
            }
        }
        catch (LoginException e) {
	        // Rethrown unchanged so the status key survives instead of being replaced by the
	        // generic key below.
	        throw e;
        }
        catch (Exception ex)
        {
            throw new LoginException("ads.login.common.error.invalid_login");
        }

        return result;
    }
}
