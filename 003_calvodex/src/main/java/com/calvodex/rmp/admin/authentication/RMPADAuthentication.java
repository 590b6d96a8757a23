/*
 * Stores a technician's delegations from TechnicianHandler in the session as three attributes: a
 * domain-to-role map, the list of role ids, and a flag for delegation of all domains.
 * Authorization.checkForAccess reads userRoles from that session.
 */
package com.calvodex.rmp.admin.authentication;

import com.calvodex.ads.fw.delegation.TechnicianHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Roles of a logged-in technician in the session: domainVsRoles (domain name to role id),
 * userRoles and allDomainsDelegated, from the domains delegated to the login.
 */
public class RMPADAuthentication {

    private static final String ALL_DOMAINS = "ads.fw.delegation.all_domains";
    private static final String PRODUCT_DOMAIN = "RecoveryManager Plus Authentication";

    public void setRoles(HttpSession session, String domainName, Long loginId) {
        try {
            JSONArray delegated = TechnicianHandler.getDelegatedDomainRoles(loginId);
            List<Long> roles = new ArrayList<Long>();
            JSONObject domainVsRoles = new JSONObject();
            // All-domains mode applies only when there is exactly one delegation and its domain
            // name is the all-domains marker. Its single role is then mapped to the product entry
            // and to every domain from RMPDomainHandler, and userRoles holds that role once.
            boolean allDomains = delegated.length() == 1 && ALL_DOMAINS.equals(delegated.getJSONObject(0).optString("DOMAIN_NAME"));
            if (allDomains) {
                long roleId = delegated.getJSONObject(0).getLong("ROLE_ID");
                domainVsRoles.put(PRODUCT_DOMAIN, roleId);
                for (Properties domain : RMPDomainHandler.getRMPDomainDetails()) {
                    domainVsRoles.put((String) domain.get("DOMAIN_NAME"), roleId);
                }
                roles.add(roleId);
            } else {
                // Otherwise each delegation maps its domain to its role. A repeated domain keeps
                // the last role, while roles may hold the same id more than once.
                for (int i = 0; i < delegated.length(); i++) {
                    JSONObject role = delegated.getJSONObject(i);
                    domainVsRoles.put(role.get("DOMAIN_NAME").toString(), role.getLong("ROLE_ID"));
                    roles.add(role.getLong("ROLE_ID"));
                }
            }
            // The attributes are set only after the map is complete, so an exception earlier
            // leaves the session's previous values, if any, in place.
            session.setAttribute("allDomainsDelegated", allDomains);
            session.setAttribute("userRoles", roles);
            session.setAttribute("domainVsRoles", domainVsRoles);
            LogWriter.general.info("RMPADAuthentication.setRoles login " + loginId + " domain " + domainName + " roles " + domainVsRoles);
        } catch (Exception e) {
            LogWriter.general.severe("RMPADAuthentication.setRoles " + LogWriter.getStackTrace(e));
        }
    }
}
