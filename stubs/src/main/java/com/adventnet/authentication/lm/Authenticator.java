// Stand-in for the application framework's log-in module base class (not served by any registry): holds the
// log-in attempt (login name, password, service, domain, request) for the product's authenticator subclass
// (com.calvodex.o365.server.authentication.Authenticator), which PAM.login creates, fills and runs.
package com.adventnet.authentication.lm;

import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public abstract class Authenticator {

    protected static Logger logger = Logger.getLogger(Authenticator.class.getName());

    protected String loginName;
    protected String password;
    protected String serviceName;
    protected String domainName;
    protected HttpServletRequest request;
    /** The account rows of the login (see AuthDBUtil.getAccountDO), filled by the subclass. */
    protected DataObject accountDO;

    public void init(String loginName, String password, String serviceName, String domainName, HttpServletRequest request) {
        this.loginName = loginName;
        this.password = password;
        this.serviceName = serviceName;
        this.domainName = domainName;
        this.request = request;
    }

    /** Checks the attempt; returns true when the user may log in, else returns false or throws. */
    public abstract boolean authenticate() throws LoginException;

    /** Login name after authenticate(), which may normalise it. */
    public String getLoginName() {
        return loginName;
    }

    /** Domain name after authenticate(), which may normalise it. */
    public String getDomainName() {
        return domainName;
    }
}
