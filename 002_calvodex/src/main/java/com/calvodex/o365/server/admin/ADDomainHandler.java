/*
 * Manages the Active Directory domains used for logon. Their configuration is kept through
 * ADSDomainHandler and checked or refreshed by binding over LDAP to one of each domain's
 * controllers. updateADDomainConfiguration and refreshDomain both call connect, which tries the
 * controllers in order, and then readDomainDetails, which takes the naming context from the root
 * DSE and derives the DNS and NetBIOS names; the merged Properties then go to ADSDomainHandler.
 * isADUserPresent uses the stored credential and the same two helpers to search the domain for one
 * user. Each method that opens a DirContext closes it in a finally block.
 */
package com.calvodex.o365.server.admin;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Active Directory domains whose users may log in (AD authentication): their configuration
 * (kept by ADSDomainHandler) and LDAP look-ups on their domain controllers.
 */
public class ADDomainHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Appended to a controller name that has no port of its own.
     */
    private static final int LDAP_PORT = 389;

    /**
     * Connect and read timeout for the JNDI LDAP provider, in milliseconds. It is kept as a string
     * because the environment Hashtable holds strings. A controller that does not answer within 15
     * seconds is skipped by connect.
     */
    private static final String TIMEOUT_MS = "15000";

    /**
     * DOMAIN_DETAILS: every configured domain with its DOMAIN_CONTROLLER_LIST; null on failure.
     */
    public static JSONObject getDomainConfigurations(ADSResourceBundle rb) {
        try {
            // Each domain object returned here is changed in place to carry its controller list
            // before the array is wrapped. An exception from any single domain's getDCList
            // discards the whole result.
            JSONArray domains = ADSDomainHandler.getAllDomainDetails();
            for (int i = 0; i < domains.length(); i++) {
                JSONObject domain = domains.getJSONObject(i);
                domain.put("DOMAIN_CONTROLLER_LIST", new JSONArray(ADSDomainHandler.getDCList(domain.optString("DOMAIN_NAME"))));
            }
            return new JSONObject().put("DOMAIN_DETAILS", domains);
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to read the domain configurations", e);
        }
        // Reached only after a logged exception.
        return null;
    }

    /**
     * Adds (isUpdate false) or changes the domain DOMAIN_NAME with DOMAIN_CONTROLLER_LIST (array or
     * comma separated), and, when USER_NAME and PASSWORD are given, the credential to bind with.
     * The details are checked by binding to a domain controller and read from the domain before
     * they are stored. sSTATUS or eSTATUS.
     */
    public static JSONObject updateADDomainConfiguration(JSONObject domainDetails, boolean isUpdate, ADSResourceBundle rb) {
        JSONObject status = new JSONObject();
        try {
            // The default value and the trim make a missing or blank name end up empty, so it is
            // rejected.
            String domainName = domainDetails.optString("DOMAIN_NAME", "").trim();
            if (domainName.isEmpty()) {
                throw new IllegalArgumentException("The domain name is missing");
            }
            // Adding requires the domain to be absent and updating requires it to be present. The
            // exception is thrown whenever isUpdate and the existence check disagree, for example
            // isUpdate true for a domain that is not stored.
            if (isUpdate != ADSDomainHandler.checkDomainExists(domainName)) {
                throw new IllegalArgumentException(isUpdate ? "The domain " + domainName + " is not configured" : "The domain " + domainName + " is configured already");
            }
            Properties prop = new Properties();
            prop.put("DOMAIN_NAME", domainName);
            List<String> dcList = new ArrayList<>();
            // Controllers may arrive as a JSON array or as one comma-separated string. For
            // example, "dc1, dc2,dc1" gives [dc1, dc2], because addName trims each name and drops
            // blanks and duplicates.
            Object dcs = domainDetails.opt("DOMAIN_CONTROLLER_LIST");
            if (dcs instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) dcs).length(); i++) {
                    addName(dcList, ((JSONArray) dcs).optString(i));
                }
            } else if (dcs != null) {
                for (String dc : dcs.toString().split(",")) {
                    addName(dcList, dc);
                }
            }
            // An update that names no controllers keeps the stored ones. If the list is still
            // empty, or an add gave none, the domain name itself becomes the only host to connect
            // to.
            if (dcList.isEmpty() && isUpdate) {
                dcList.addAll(ADSDomainHandler.getDCList(domainName));
            }
            if (dcList.isEmpty()) {
                dcList.add(domainName);
            }
            prop.put("DOMAIN_CONTROLLER_LIST", dcList);
            String userName = domainDetails.optString("USER_NAME", null);
            String password = domainDetails.optString("PASSWORD", null);
            // Credentials count only when USER_NAME is non-empty and a PASSWORD key is present.
            // The same user name is stored both as USER_NAME and as the bind DN.
            if (userName != null && !userName.isEmpty() && password != null) {
                prop.put("IS_AUTHENTICATION_REQUIRED", "true");
                prop.put("USER_NAME", userName);
                prop.put("USER_DISTINGUISHED_NAME", userName);
                prop.put("PASSWORD", password);
            } else if (!isUpdate) {
                prop.put("IS_AUTHENTICATION_REQUIRED", "false");
            } else {
                Properties stored = ADSDomainHandler.getDomainCredentialValues(domainName);
                if (stored != null && stored.get("PASSWORD") != null) {
                    userName = (String) stored.get("USER_DISTINGUISHED_NAME");
                    password = (String) stored.get("PASSWORD");
                }
            }
            // The bind is the check of the details. A NamingException here jumps to the catch, so
            // nothing is stored for an unreachable controller or a rejected credential.
            DirContext context = connect(dcList, userName, password);
            try {
                // Adds DEFAULT_NAMING_CONTEXT, DOMAIN_DNS_NAME and, when found, DOMAIN_FLAT_NAME
                // to what is stored. The finally block closes the context even when reading fails.
                prop.putAll(readDomainDetails(context));
            } finally {
                context.close();
            }
            if (isUpdate) {
                ADSDomainHandler.updateDomainDetails(prop);
            } else {
                ADSDomainHandler.addDomainDetails(prop);
            }
            logger.log(Level.INFO, "Domain {0} {1}", new Object[] {domainName, isUpdate ? "updated" : "added"});
            status.put("sSTATUS", rb.getString("o365.admin.logon_settings.ad_auth.updated_successfully"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to update the domain configuration", e);
            status.put("eSTATUS", rb.getString("o365.admin.logon_settings.ad_auth.failed_to_update_domain_config"));
            // Puts the raw exception message next to the localized eSTATUS, for example the text
            // of the IllegalArgumentException for a domain that is already configured.
            status.put("ERROR_DETAIL", e.getMessage());
        }
        return status;
    }

    /**
     * Reads the domain's names again from a domain controller and stores them. Throws with a
     * message key when the domain cannot be reached.
     */
    public static void refreshDomain(String domainName, ADSResourceBundle rb) throws Exception {
        // Works only from stored data: the controller list and the bind credential both come from
        // getDomainCredentialValues. A domain with no stored values fails with the same message
        // key as an unreachable one.
        Properties stored = ADSDomainHandler.getDomainCredentialValues(domainName);
        if (stored == null) {
            throw new Exception("o365.admin.logon_settings.ad_auth.failed_to_update_domain_config");
        }
        DirContext context;
        try {
            context = connect(dcList(stored, domainName), (String) stored.get("USER_DISTINGUISHED_NAME"), (String) stored.get("PASSWORD"));
        } catch (NamingException e) {
            logger.log(Level.INFO, "Unable to reach the domain " + domainName, e);
            // The exception message is the resource key itself, the same key
            // updateADDomainConfiguration uses for its eSTATUS.
            throw new Exception("o365.admin.logon_settings.ad_auth.failed_to_update_domain_config");
        }
        try {
            Properties prop = readDomainDetails(context);
            // The domain name that identifies the row for updateDomainDetails is taken from the
            // stored values.
            prop.put("DOMAIN_NAME", stored.get("DOMAIN_NAME"));
            ADSDomainHandler.updateDomainDetails(prop);
        } finally {
            context.close();
        }
    }

    /**
     * Whether the domain has a user of this user principal name (or, for a name without "@",
     * sAMAccountName). Throws with a message key when the domain cannot be searched.
     */
    public static boolean isADUserPresent(String userName, String domainName) throws Exception {
        // A domain with no stored values gives the user-not-found key. An unreachable domain gives
        // the get_domain_config_failed key instead.
        Properties stored = ADSDomainHandler.getDomainCredentialValues(domainName);
        if (stored == null) {
            throw new Exception("o365.delegation.hdt_config.ad_user_not_found");
        }
        DirContext context;
        try {
            context = connect(dcList(stored, domainName), (String) stored.get("USER_DISTINGUISHED_NAME"), (String) stored.get("PASSWORD"));
        } catch (NamingException e) {
            logger.log(Level.INFO, "Unable to reach the domain " + domainName, e);
            throw new Exception("o365.admin.logon_settings.ad_auth.get_domain_config_failed");
        }
        try {
            // The search base is read again from the root DSE on every call rather than taken from
            // the stored DEFAULT_NAMING_CONTEXT.
            String base = (String) readDomainDetails(context).get("DEFAULT_NAMING_CONTEXT");
            // A name such as "user@domain" is matched as a user principal name, while a bare
            // "user" is matched as sAMAccountName.
            String attribute = userName.contains("@") ? "userPrincipalName" : "sAMAccountName";
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[] {"distinguishedName"});
            controls.setCountLimit(1);
            // The user name is passed as filter argument {0}. JNDI substitutes it with LDAP filter
            // escaping, so characters such as * or ( are matched literally. The count limit of 1
            // is enough because only existence is checked.
            NamingEnumeration<SearchResult> results = context.search(base, "(&(objectCategory=person)(objectClass=user)(" + attribute + "={0}))",
                    new Object[] {userName}, controls);
            try {
                return results.hasMore();
            } finally {
                results.close();
            }
        } finally {
            context.close();
        }
    }

    /**
     * Trims the name and appends it only if it is non-blank and not already in the list, so the
     * list keeps first-seen order.
     */
    private static void addName(List<String> names, String name) {
        if (name != null && !name.trim().isEmpty() && !names.contains(name.trim())) {
            names.add(name.trim());
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> dcList(Properties stored, String domainName) {
        List<String> dcs = new ArrayList<>();
        Object list = stored.get("DOMAIN_CONTROLLER_LIST");
        if (list instanceof List) {
            dcs.addAll((List<String>) list);
        }
        if (dcs.isEmpty()) {
            dcs.add(stored.getProperty("DOMAIN_DNS_NAME", domainName));
        }
        return dcs;
    }

    /**
     * A context bound to the first domain controller that answers; anonymous without a user.
     */
    private static DirContext connect(List<String> dcList, String userName, String password) throws NamingException {
        // Tries the controllers in list order and returns the first successful bind. Each failure
        // is logged and remembered, so when every controller fails, the last one's error is
        // rethrown. An empty list throws its own NamingException.
        NamingException last = null;
        for (String dc : dcList) {
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            // A name that already contains a colon is taken as host:port, for example "dc1:3268".
            // Otherwise ":389" is appended.
            env.put(Context.PROVIDER_URL, "ldap://" + (dc.contains(":") ? dc : dc + ":" + LDAP_PORT));
            env.put("com.sun.jndi.ldap.connect.timeout", TIMEOUT_MS);
            env.put("com.sun.jndi.ldap.read.timeout", TIMEOUT_MS);
            env.put(Context.REFERRAL, "follow");
            // Without a user name no security keys are set, so the provider binds anonymously.
            // With a user name, a null password is sent as an empty string.
            if (userName != null && !userName.isEmpty()) {
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, userName);
                env.put(Context.SECURITY_CREDENTIALS, password != null ? password : "");
            }
            try {
                return new InitialDirContext(env);
            } catch (NamingException e) {
                logger.log(Level.INFO, "Domain controller {0} did not answer: {1}", new Object[] {dc, e.getMessage()});
                last = e;
            }
        }
        throw last != null ? last : new NamingException("No domain controller given");
    }

    /**
     * DEFAULT_NAMING_CONTEXT, DOMAIN_DNS_NAME (from the naming context) and DOMAIN_FLAT_NAME (the
     * NetBIOS name in the partitions container) of the domain the context is bound to.
     */
    private static Properties readDomainDetails(DirContext context) throws NamingException {
        Properties prop = new Properties();
        // The empty name addresses the root DSE, and only the two attributes needed are requested.
        Attributes rootDSE = context.getAttributes("", new String[] {"defaultNamingContext", "configurationNamingContext"});
        String namingContext = value(rootDSE.get("defaultNamingContext"));
        String configContext = value(rootDSE.get("configurationNamingContext"));
        if (namingContext == null) {
            throw new NamingException("The domain controller gave no naming context");
        }
        prop.put("DEFAULT_NAMING_CONTEXT", namingContext);
        StringBuilder dnsName = new StringBuilder();
        // The DNS name is built from the DC= parts of the naming context, joined by dots and
        // lower-cased. For example, "DC=Corp,DC=Example,DC=com" gives "corp.example.com". Other
        // parts such as OU= are skipped.
        for (String part : namingContext.split(",")) {
            if (part.trim().toUpperCase().startsWith("DC=")) {
                dnsName.append(dnsName.length() > 0 ? "." : "").append(part.trim().substring(3));
            }
        }
        prop.put("DOMAIN_DNS_NAME", dnsName.toString().toLowerCase());
        // The NetBIOS name is on the crossRef object under CN=Partitions whose nCName equals the
        // domain's naming context. DOMAIN_FLAT_NAME is left out when there is no configuration
        // context or no crossRef matches.
        if (configContext != null) {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            controls.setReturningAttributes(new String[] {"nETBIOSName"});
            NamingEnumeration<SearchResult> results = context.search("CN=Partitions," + configContext, "(&(objectClass=crossRef)(nCName={0}))",
                    new Object[] {namingContext}, controls);
            try {
                if (results.hasMore()) {
                    String flatName = value(results.next().getAttributes().get("nETBIOSName"));
                    if (flatName != null) {
                        prop.put("DOMAIN_FLAT_NAME", flatName);
                    }
                }
            } finally {
                results.close();
            }
        }
        return prop;
    }

    /**
     * Returns the first value of the attribute as a string, or null when the attribute or its
     * value is absent.
     */
    private static String value(Attribute attribute) throws NamingException {
        return attribute != null && attribute.get() != null ? attribute.get().toString() : null;
    }
}
