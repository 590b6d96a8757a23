package com.calvodex.ads.fw.sso;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.sso.cookie.Ticket;

import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * A single sign-on login handler of a product: initialised with its settings and the SSO ticket
 * (or NTLM), it checks the account and authenticates, then fills the session.
 */
public interface CustomSSOAuthenticator {

    void init(Properties properties);

    void init(Ticket ticket);

    boolean ntlmAuthenticate() throws LoginException;

    boolean isValidAccount() throws LoginException;

    boolean authenticate() throws LoginException;

    void setSessionAttributes(HttpServletRequest request) throws LoginException;

    /** @return the account rows of the user who signed on */
    DataObject getDataObject();
}
