package com.calvodex.winhost;

import com.calvodex.rmp.office365.MailboxEnumerator;
import com.calvodex.rmp.office365.NativeException;
import com.calvodex.rmp.office365.configuration.Organization;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the Windows library ExchangeUnmanagedNative (com.calvodex.rmp.jni.ExchangeUnmanagedNative):
 * the on-premises Exchange organization as Active Directory describes it, from the global catalog of
 * Directory and the organization, servers and mailboxes of Tenant.
 */
public final class ExchangeUnmanagedNative {

    private ExchangeUnmanagedNative() {
    }

    public static void initializeJNIIDs() {
    }

    /** The first domain controller of the first domain of the directory, null when there is none. */
    public static String getGC() {
        JSONObject org = Tenant.organization();
        String domain = org == null ? null : org.optString("domain", null);
        List<String> dcs = domain == null ? new ArrayList<String>() : Directory.domainControllers(domain);
        return dcs.isEmpty() ? null : dcs.get(0);
    }

    public static boolean getOrganizations(Properties properties, Organization org) {
        JSONObject o = Tenant.organization();
        if (o == null) {
            return false;
        }
        org.setCommonName(o.getString("name"));
        org.setObjectGUID("{" + o.getString("guid").toUpperCase() + "}");
        List<String> groups = new ArrayList<String>();
        JSONArray dns = o.optJSONArray("administrativeGroupDNs");
        for (int i = 0; dns != null && i < dns.length(); i++) {
            groups.add(dns.getString(i));
        }
        org.setAdministrativeGroupDNs(groups);
        return true;
    }

    /** Each Exchange server of the tenant (cn, objectGUID, serialNumber, connectionUri, ewsUrl, msExchCurrentServerRoles). */
    public static boolean getExchangeServers(Properties properties, Organization org, String organization) throws NativeException {
        JSONArray servers = Tenant.load().optJSONArray("exchangeServers");
        if (servers == null || servers.length() == 0) {
            throw ExchangeManagedNative.error("Could not find any CAS Servers with Exchange 2010 SP1 and above", 1);
        }
        for (int i = 0; i < servers.length(); i++) {
            Properties p = new Properties();
            JSONObject s = servers.getJSONObject(i);
            for (String key : s.keySet()) {
                p.setProperty(key, s.get(key).toString());
            }
            org.addServer(p);
        }
        return true;
    }

    public static void getMailEnabledUsers(Properties properties, MailboxEnumerator mailboxEnumerator) throws NativeException {
        if (!Tenant.available()) {
            throw ExchangeManagedNative.error("The server is not operational.", 1);
        }
        for (JSONObject m : Tenant.mailboxes()) {
            ArrayList<String> addresses = new ArrayList<String>();
            addresses.add("SMTP:" + m.optString("primarySmtpAddress"));
            mailboxEnumerator.updateMailboxes("{" + m.getString("guid") + "}", m.optString("displayName"), addresses, m.optInt("type", 0));
        }
    }
}
