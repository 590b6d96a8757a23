/*
 * Answers a native Windows library's calls through static methods, reading domains, domain
 * controllers, logons and searches from Directory and writing changes back through
 * Directory.modify and Directory.add. Lookups and searches usually call domain() first, which
 * throws an ADSADException when Directory knows no such domain. getObjectCount and
 * preservePropertyOnDelete answer -1 or false instead of throwing. Adding, moving, renaming,
 * deleting and restoring entries report failure as a non-zero code or as an error in the returned
 * ADSADErrorHandler rather than by throwing. WMI rows are built from this host's time zone and
 * registry.
 */
package com.calvodex.winhost;

import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Stands in for the Windows library ADSNativeHandler (com.calvodex.ads.fw.jni.ADSNativeHandler) and for
 * ADSDomainDiscovery's getDomainDetails: domains, searches and changes of Active Directory answered by
 * Directory, WMI rows by WindowsHost.
 */
public final class ADSNativeHandler {

    private static final String NO_DOMAIN = "1355";
    private static final String NO_OBJECT = "8240";
    private static final String EXISTS = "8305";

    private ADSNativeHandler() {
    }

    private static Properties domain(String name) throws ADSADException {
        Properties d = Directory.domain(name);
        if (d == null) {
            throw new ADSADException(NO_DOMAIN, "The specified domain either does not exist or could not be contacted.", "ads.domain.not_reachable", ADSADErrorHandler.SEVERE);
        }
        return d;
    }

    private static String domainName(Properties domainDetails) {
        return domainDetails.getProperty("DOMAIN_NAME");
    }

    public static Properties getDomainDetails(Properties domainDetails) throws ADSADException {
        Properties d = domain(domainName(domainDetails));
        String dns = d.getProperty("dnsName");
        Properties details = new Properties();
        details.put("DOMAIN_NAME", dns);
        details.put("DOMAIN_DNS_NAME", dns);
        details.put("DOMAIN_FLAT_NAME", d.getProperty("netbiosName"));
        details.put("DEFAULT_NAMING_CONTEXT", d.getProperty("namingContext"));
        details.put("SCHEMA_NAMING_CONTEXT", "CN=Schema,CN=Configuration," + d.getProperty("namingContext"));
        // FOREST_NAME and the schema and ForestDnsZones names are derived from this domain itself.
        // In Active Directory that matches only a forest root domain, because a child domain's
        // forest, schema and ForestDnsZones lie under the root domain.
        details.put("FOREST_NAME", dns);
        details.put("DOMAIN_DNS_ZONES", "DC=DomainDnsZones," + d.getProperty("namingContext"));
        details.put("FOREST_DNS_ZONES", "DC=ForestDnsZones," + d.getProperty("namingContext"));
        details.put("DOMAIN_CONTROLLER_LIST", new ArrayList<String>(Directory.domainControllers(dns)));
        ADSADErrorHandler errors = new ADSADErrorHandler();
        String user = domainDetails.getProperty("USER_NAME");
        String password = domainDetails.getProperty("PASSWORD");
        if (user != null && password != null && !Directory.authenticate(dns, user, password)) {
            errors.addError(dns, "49", "Logon failure: unknown user name or bad password.", "ads.domain.invalid_credentials", ADSADErrorHandler.SEVERE);
        }
        details.put("ERROR", errors);
        return details;
    }

    public static ArrayList<Properties> GetDCName(String domainName) throws ADSADException {
        ArrayList<Properties> dcs = new ArrayList<Properties>();
        for (String dc : Directory.domainControllers(domain(domainName).getProperty("dnsName"))) {
            Properties p = new Properties();
            p.setProperty("DNSNAME", dc);
            p.setProperty("NAME", dc.split("\\.")[0].toUpperCase());
            dcs.add(p);
        }
        return dcs;
    }

    /** loginName "DOMAIN\\user" or "user@domain" (then domainName may be null). */
    public static Properties DomainUserADAuth(String dcName, String loginName, String password, String domainName) throws ADSADException {
        String user = loginName;
        String domain = domainName != null ? domainName : dcName;
        if (loginName.contains("\\")) {
            domain = loginName.substring(0, loginName.indexOf('\\'));
            user = loginName.substring(loginName.indexOf('\\') + 1);
        } else if (loginName.contains("@")) {
            domain = loginName.substring(loginName.indexOf('@') + 1);
            user = loginName.substring(0, loginName.indexOf('@'));
        }
        Properties status = new Properties();
        status.setProperty("Status", Directory.authenticate(domain, user, password) ? "success" : "ads.login.common.error.invalid_login");
        return status;
    }

    public static int getTimezone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /** Reachable when the name is a domain controller of the directory or an address of this machine. */
    public static boolean pingIP(String ipAddress) {
        try {
            // Only a loopback address counts as this machine, and no packet is sent, so unlike an
            // ICMP ping, any other host gives false even when it is up.
            return Directory.domain(ipAddress) != null || InetAddress.getByName(ipAddress).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /** One directory, nothing to replicate: only the domain must be there. */
    public static void forceReplicate(Properties domainDetails, String domainName, String dcName) throws ADSADException {
        domain(domainName);
    }

    /**
     * Sets or clears the preserve-on-delete bit (8) of searchFlags on the attribute's attributeSchema
     * entry, named by its CN (e.g. Unicode-Pwd); false when the directory holds none (the stand-in's
     * deletion keeps every attribute anyway, as AD's with the recycle bin).
     */
    public static boolean preservePropertyOnDelete(Properties domainDetails, String domainName, String attributeName, boolean isPreserve) throws ADSADException {
        Properties d = Directory.domain(domainName);
        if (d == null) {
            return false;
        }
        List<Properties> schema = Directory.search(domainName, "CN=Schema,CN=Configuration," + d.getProperty("namingContext"),
                "(&(objectCategory=attributeSchema)(cn=" + attributeName + "))", Arrays.asList("distinguishedName", "searchFlags"), false);
        for (Properties entry : schema) {
            Object flags = entry.get("searchFlags");
            int value = flags instanceof List && !((List<?>) flags).isEmpty() ? Integer.parseInt(((List<?>) flags).get(0).toString()) : 0;
            Hashtable<String, Object> change = new Hashtable<String, Object>();
            change.put("searchFlags", String.valueOf(isPreserve ? value | 8 : value & ~8));
            Directory.modify(domainName, ((List<String>) entry.get("distinguishedName")).get(0), false, change, null, null);
        }
        return !schema.isEmpty();
    }

    public static ArrayList executeADQuery(Properties domainDetails, String[] attributeList, String searchFilter, String baseDN) throws ADSADException {
        return executeADQuery(domainName(domainDetails), attributeList, searchFilter, baseDN);
    }

    public static ArrayList executeADQuery(String domainName, String[] attributeList, String searchFilter, String baseDN) throws ADSADException {
        domain(domainName);
        return Directory.search(domainName, baseDN, searchFilter, attributeList == null ? null : Arrays.asList(attributeList), false);
    }

    public static int getObjectCount(Properties domainDetails, String baseDN, String domainName, String searchFilter) throws ADSADException {
        return Directory.domain(domainName) == null ? -1 : Directory.search(domainName, baseDN, searchFilter, null, false).size();
    }

    public static ArrayList<Properties> getObjectsWithOutListener(Properties domainDetails, String baseDN, ArrayList attributeList, String searchFilter) throws ADSADException {
        domain(domainName(domainDetails));
        return Directory.search(domainName(domainDetails), baseDN, searchFilter, attributeList, false);
    }

    public static Properties getObjectFromGUID(Properties domainDetails, String objectGuid, ArrayList attributeList) throws ADSADException {
        domain(domainName(domainDetails));
        List<Properties> found = Directory.search(domainName(domainDetails), null, "(objectGUID=" + objectGuid + ")", attributeList, false);
        if (found.isEmpty()) {
            throw new ADSADException(NO_OBJECT, "There is no such object on the server.", "ads.object.not_found", ADSADErrorHandler.SEVERE);
        }
        return found.get(0);
    }

    public static ArrayList GetDeletedObjectsWithOutListener(Properties domainDetails, ArrayList attributeList, String searchFilter) throws ADSADException {
        domain(domainName(domainDetails));
        return Directory.search(domainName(domainDetails), null, searchFilter, attributeList, true);
    }

    /** WMI rows of this host: Win32_TimeZone (Bias) and Win32_OperatingSystem (Caption, OSArchitecture). */
    public static ArrayList getWindowsDirectory(String serverName, String domainName, String userName, String password, String[] properties, String wmiQuery, String nameSpace, int startIndex, int count) throws ADSADException {
        // serverName, domainName, userName, password, wmiQuery, nameSpace, startIndex and count
        // are not used. Any query gets one row for this host holding those requested property
        // names it knows, whereas WMI runs the query on the named server.
        Properties all = new Properties();
        all.setProperty("Bias", String.valueOf(getTimezone()));
        String os = WindowsHost.readRegistry("SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "ProductName");
        all.setProperty("Caption", "Microsoft " + os);
        // This value is fixed, whereas WMI's Win32_OperatingSystem reports the machine's own
        // architecture.
        all.setProperty("OSArchitecture", "64-bit");
        Properties row = new Properties();
        for (String p : properties) {
            if (all.containsKey(p)) {
                row.setProperty(p, all.getProperty(p));
            }
        }
        ArrayList<Properties> rows = new ArrayList<Properties>();
        rows.add(row);
        return rows;
    }

    /** Sets the attributes of propList (ATTRIB_LDAP_NAME, ATTRIB_VALUE) on each entry that the filter finds. */
    private static ADSADErrorHandler modify(Properties domainDetails, String baseDN, String searchFilter, List<Hashtable> propList) throws ADSADException {
        String domainName = domainName(domainDetails);
        domain(domainName);
        ADSADErrorHandler errors = new ADSADErrorHandler();
        List<Properties> found = Directory.search(domainName, baseDN, searchFilter, Arrays.asList("distinguishedName"), false);
        if (found.isEmpty()) {
            errors.addError(searchFilter, NO_OBJECT, "There is no such object on the server.", "ads.object.not_found", ADSADErrorHandler.SEVERE);
        }
        java.util.Map<String, Object> changes = new java.util.HashMap<String, Object>();
        for (Hashtable prop : propList) {
            changes.put((String) prop.get("ATTRIB_LDAP_NAME"), prop.get("ATTRIB_VALUE"));
        }
        for (Properties entry : found) {
            Directory.modify(domainName, ((List<String>) entry.get("distinguishedName")).get(0), false, changes, null, null);
        }
        return errors;
    }

    public static ADSADErrorHandler searchAndModifyUser(Properties domainDetails, String baseDN, String searchFilter, String password, ArrayList<Hashtable> propList, ArrayList<Hashtable> modifyList, ArrayList<Hashtable> tsList, ArrayList<Hashtable> winNTAttributeList, ArrayList<String> groupList) throws ADSADException {
        ArrayList<Hashtable> all = new ArrayList<Hashtable>(propList);
        all.addAll(modifyList);
        return modify(domainDetails, baseDN, searchFilter, all);
    }

    public static ADSADErrorHandler searchAndModifyOU(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList) throws ADSADException {
        return modify(domainDetails, baseDN, searchFilter, propList);
    }

    public static ADSADErrorHandler searchAndModifyContact(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException {
        return modify(domainDetails, baseDN, searchFilter, propList);
    }

    public static ADSADErrorHandler searchAndModifyComputer(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException {
        return modify(domainDetails, baseDN, searchFilter, propList);
    }

    public static ADSADErrorHandler searchAndModifyGroup(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException {
        return modify(domainDetails, baseDN, searchFilter, propList);
    }

    public static ADSADErrorHandler searchAndModifyDnsNode(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException {
        return modify(domainDetails, baseDN, searchFilter, propList);
    }

    public static ADSADErrorHandler searchAndModifyDnsZone(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException {
        return modify(domainDetails, baseDN, searchFilter, propList);
    }

    public static ADSADErrorHandler searchAndModifyDynamicDLGroup(Properties domainDetails, String baseDN, String searchFilter, ArrayList<Hashtable> propList, ArrayList<String> groupList) throws ADSADException {
        return modify(domainDetails, baseDN, searchFilter, propList);
    }

    private static String rdn(String dn) {
        return dn.substring(0, dn.indexOf(',') < 0 ? dn.length() : dn.indexOf(','));
    }

    public static ADSADErrorHandler moveObject(Properties domainDetails, String distinguishedName, String newParentDN) throws ADSADException {
        ADSADErrorHandler errors = new ADSADErrorHandler();
        if (!Directory.modify(domainName(domainDetails), distinguishedName, false, new Hashtable<String, Object>(), rdn(distinguishedName) + "," + newParentDN, null)) {
            errors.addError(distinguishedName, NO_OBJECT, "There is no such object on the server.", "ads.object.not_found", ADSADErrorHandler.SEVERE);
        }
        return errors;
    }

    public static Long modifyFullName(Properties domainDetails, String distinguishedName, String newName, boolean useNamingAttribute) throws ADSADException {
        String rdn = rdn(distinguishedName);
        String newDN = rdn.substring(0, rdn.indexOf('=') + 1) + newName + distinguishedName.substring(rdn.length());
        Hashtable<String, Object> name = new Hashtable<String, Object>();
        name.put("cn", newName);
        return Directory.modify(domainName(domainDetails), distinguishedName, false, name, newDN, null) ? 0L : Long.parseLong(NO_OBJECT);
    }

    public static ADSADErrorHandler deleteObject(Properties domainDetails, String distinguishedName) throws ADSADException {
        ADSADErrorHandler errors = new ADSADErrorHandler();
        if (!Directory.modify(domainName(domainDetails), distinguishedName, false, new Hashtable<String, Object>(), null, true)) {
            errors.addError(distinguishedName, NO_OBJECT, "There is no such object on the server.", "ads.object.not_found", ADSADErrorHandler.SEVERE);
        }
        return errors;
    }

    /** Reanimates the deleted entry (by its DN in Deleted Objects or its objectGUID) as restoreDN. */
    public static long restoreDeletedObject(Properties domainDetails, String deletedDN, String restoreDN) throws ADSADException {
        return Directory.modify(domainName(domainDetails), deletedDN, true, new Hashtable<String, Object>(), restoreDN, false) ? 0 : Long.parseLong(NO_OBJECT);
    }

    private static long add(Properties domainDetails, String rdn, String parentDN, String objectClass, String... attributes) {
        Properties attrs = new Properties();
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                attrs.setProperty(attributes[i], attributes[i + 1]);
            }
        }
        return Directory.add(domainName(domainDetails), rdn, parentDN, objectClass, attrs) ? 0 : Long.parseLong(EXISTS);
    }

    public static long addOU(Properties domainDetails, String objectType, String name, String parentDN) throws ADSADException {
        return add(domainDetails, "OU=" + name, parentDN, "organizationalUnit", "ou", name);
    }

    /** Adds the user with its password and makes it a member of each group of groupList (DNs). */
    public static long addUser(Properties domainDetails, String parentDN, String name, String samAccountName, String password, ArrayList<Object> groupList, String userPrincipalName) throws ADSADException {
        long code = add(domainDetails, "CN=" + name, parentDN, "user", "cn", name, "sAMAccountName", samAccountName, "userPrincipalName", userPrincipalName, "userPassword", password);
        for (int i = 0; code == 0 && groupList != null && i < groupList.size(); i++) {
            List<Properties> group = Directory.search(domainName(domainDetails), groupList.get(i).toString(), "(objectClass=group)", Arrays.asList("member"), false);
            ArrayList<Object> members = new ArrayList<Object>(group.isEmpty() || group.get(0).get("member") == null ? new ArrayList<Object>() : (List<?>) group.get(0).get("member"));
            members.add("CN=" + name + "," + parentDN);
            setMembers(domainDetails, groupList.get(i).toString(), members);
        }
        return code;
    }

    private static void setMembers(Properties domainDetails, String groupDN, List<Object> members) {
        Hashtable<String, Object> change = new Hashtable<String, Object>();
        change.put("member", members);
        Directory.modify(domainName(domainDetails), groupDN, false, change, null, null);
    }

    public static long addComputer(Properties domainDetails, String parentDN, String name, String samAccountName, String password) throws ADSADException {
        return add(domainDetails, "CN=" + name, parentDN, "computer", "cn", name, "sAMAccountName", samAccountName, "userPassword", password);
    }

    public static long addContact(Properties domainDetails, String parentDN, String name) throws ADSADException {
        return add(domainDetails, "CN=" + name, parentDN, "contact", "cn", name);
    }

    /** Adds the group with the members of memberList (DNs). */
    public static long addGroup(Properties domainDetails, String parentDN, String name, ArrayList<Object> memberList) throws ADSADException {
        long code = add(domainDetails, "CN=" + name, parentDN, "group", "cn", name, "sAMAccountName", name);
        if (code == 0 && memberList != null && !memberList.isEmpty()) {
            setMembers(domainDetails, "CN=" + name + "," + parentDN, memberList);
        }
        return code;
    }
}
