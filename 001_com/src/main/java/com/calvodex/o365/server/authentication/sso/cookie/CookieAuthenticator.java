/*
 * Authenticates a cookie ticket against a local account in the O365 authentication domain.
 * init(Ticket) must run first: for a ticket that is not domain authentication, it stores the
 * ticket, sets the domain and loads the account. authenticate then checks the ticket's validity
 * flag, reloads the account and checks its password status. getDataObject returns whichever
 * account was loaded last.
 */
package com.calvodex.o365.server.authentication.sso.cookie;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.sso.CustomSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.Authenticator;

import java.util.Properties;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class CookieAuthenticator implements CustomSSOAuthenticator {
    private static Logger out = Logger.getLogger("ADSLogger");

    private Ticket ticketObj=null;
    private DataObject accountDO=null;
    /**
     * Set only by init(Ticket), and authenticate reuses it for its account lookup.
     */
    private String domainName=null;

    @Override
    public void init(Properties properties) {

    }

    @Override
    public void init(Ticket ticketObj) {
        try{
            // For a domain-authentication ticket nothing is stored, so ticketObj stays null and a
            // later authenticate throws, which is then rethrown as a LoginException.
            if(!ticketObj.isDomainAuthentication) {
                domainName= AuthConstants.O365_AUTHENTICATION;
                accountDO=AuthDBUtil.getAccountDO(ticketObj.loginName,ticketObj.serviceName,domainName);
                this.ticketObj=ticketObj;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public boolean ntlmAuthenticate() throws LoginException {
        return false;
    }

    @Override
    public boolean isValidAccount() throws LoginException {
        return true;
    }

    @Override
    public boolean authenticate() throws LoginException {
        boolean isValid = true;
        // Every exception, including the two LoginExceptions thrown here, is rewrapped as a new
        // LoginException that carries only the original message.
        try {
            if(!ticketObj.isValidTicket)
                throw new LoginException("ads.login.authentication_error_invalid_ticket");
            // Reloads the account so that password-status changes made since init are seen.
            accountDO=AuthDBUtil.getAccountDO(ticketObj.loginName,ticketObj.serviceName,domainName);

            if(!Authenticator.validPasswordStatus(accountDO)) {
                throw new LoginException("o365.login.authentication_error_invalid_account");
            }
            return isValid;
        }catch (Exception e){
            e.printStackTrace();
            throw new LoginException(e.getMessage());
        }
    }

    @Override
    public void setSessionAttributes(HttpServletRequest req) throws LoginException {

    }

    @Override
    public DataObject getDataObject() {
        return accountDO;
    }
}
