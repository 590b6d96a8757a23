// Stand-in for the application framework's log-in credential (not served by any registry): who the current
// request acts for (login, user and account ids, login name, service, domain, client host), built by
// AuthDBUtil.constructCredential from the log-in session and held per thread by AuthUtil.
package com.adventnet.authentication;

import java.io.Serializable;

public class Credential implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Long loginId;
    protected Long userId;
    protected Long accountId;
    protected String loginName;
    protected String serviceName;
    protected String domainName;
    protected String hostName;
    protected String sessionId;
    protected String authRuleName;

    public Credential() {
    }

    public Credential(Long loginId, Long userId, Long accountId, String loginName, String serviceName, String domainName,
            String hostName, String sessionId) {
        this.loginId = loginId;
        this.userId = userId;
        this.accountId = accountId;
        this.loginName = loginName;
        this.serviceName = serviceName;
        this.domainName = domainName;
        this.hostName = hostName;
        this.sessionId = sessionId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getDomainName() {
        return domainName;
    }

    /** The host the user's requests come from. */
    public String getHostName() {
        return hostName;
    }

    /** The single sign-on session id (AaaAccSession.SESSION_ID) the credential was built from, or null. */
    public String getSessionId() {
        return sessionId;
    }

    public String getAuthRuleName() {
        return authRuleName;
    }

    public void setAuthRuleName(String authRuleName) {
        this.authRuleName = authRuleName;
    }

    /** True when the credential names no user. */
    public boolean isEmpty() {
        return userId == null || loginName == null;
    }

    @Override
    public String toString() {
        return "Credential[loginName=" + loginName + ", domainName=" + domainName + ", userId=" + userId + ", loginId=" + loginId + "]";
    }
}
