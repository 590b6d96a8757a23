// Stand-in for the vSphere SDK (com.vmware.vim25, JAX-WS types; not served by the registry): the session a log-in
// opens.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class UserSession {

    protected String key;
    protected String userName;
    protected String locale;
    protected XMLGregorianCalendar loginTime;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String value) {
        this.locale = value;
    }

    public XMLGregorianCalendar getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(XMLGregorianCalendar value) {
        this.loginTime = value;
    }
}
