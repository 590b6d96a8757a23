package com.calvodex.ads.fw.sso.cookie;

import java.io.Serializable;

/**
 * A single sign-on ticket shared by the integrated products: who it was issued for and whether it
 * is still valid.
 */
public class Ticket implements Serializable {

    private static final long serialVersionUID = 1L;

    public String loginName = null;
    public String serviceName = null;
    /** Issued for a domain (Active Directory) login rather than a product account. */
    public boolean isDomainAuthentication = false;
    public boolean isValidTicket = false;
}
