// Stand-in for the application framework's writable log-in credential (not served by any registry): a
// credential the code fills itself before handing it to AuthUtil.transform / setUserCredential.
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;

public class WritableCredential extends Credential {

    private static final long serialVersionUID = 1L;

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
}
