/*
 * Keeps a JSON file of domains and answers domain lookups, logins, searches, adds and changes from
 * it, handing each call to the running DomainController instead when that one serves the named
 * domain.
 */
package com.calvodex.winhost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the Active Directory domains that the AD native libraries reach: all directory access of
 * the native stand-ins goes through this class, which reads and writes <home>/winhost/directory.json:
 * {"domains":[{"dnsName":"corp.test","netbiosName":"CORP","domainControllers":["dc1.corp.test"],
 * "accounts":{"administrator":"password"},"objects":[{"distinguishedName":"...","objectClass":[...],...}]}]}.
 * An entry's attributes are strings or arrays of strings; a deleted object has isDeleted "TRUE".
 * A domain that the LDAP domain controller stand-in (DomainController, started from the setting ad.ldif)
 * serves is read and written there instead, so the AD backup over LDAP and the native calls see one directory.
 */
public final class Directory {

    private Directory() {
    }

    private static File file() {
        return new File(WindowsHost.home(), "directory.json");
    }

    private static JSONObject load() {
        try {
            File f = file();
            return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void save(JSONObject dir) {
        try {
            file().getParentFile().mkdirs();
            Files.write(file().toPath(), dir.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject domain(JSONObject dir, String name) {
        JSONArray domains = dir.optJSONArray("domains");
        for (int i = 0; domains != null && name != null && i < domains.length(); i++) {
            JSONObject d = domains.getJSONObject(i);
            if (name.equalsIgnoreCase(d.optString("dnsName")) || name.equalsIgnoreCase(d.optString("netbiosName"))
                    || d.optJSONArray("domainControllers") != null && d.getJSONArray("domainControllers").toList().stream().anyMatch(dc -> name.equalsIgnoreCase(dc.toString()))) {
                return d;
            }
        }
        return null;
    }

    /** The domain of that DNS, NetBIOS or domain controller name: dnsName, netbiosName, namingContext; null if none. */
    public static synchronized Properties domain(String name) {
        DomainController dc = DomainController.serving(name);
        if (dc != null) {
            Properties p = new Properties();
            p.setProperty("dnsName", dc.dnsName());
            p.setProperty("netbiosName", dc.netbiosName());
            p.setProperty("namingContext", dc.baseDN().toString());
            return p;
        }
        JSONObject d = domain(load(), name);
        if (d == null) {
            return null;
        }
        Properties p = new Properties();
        p.setProperty("dnsName", d.getString("dnsName"));
        p.setProperty("netbiosName", d.optString("netbiosName", d.getString("dnsName").split("\\.")[0].toUpperCase()));
        p.setProperty("namingContext", namingContext(d.getString("dnsName")));
        return p;
    }

    public static String namingContext(String dnsName) {
        return "DC=" + String.join(",DC=", dnsName.split("\\."));
    }

    public static synchronized List<String> domainControllers(String name) {
        if (DomainController.serving(name) != null) {
            return new ArrayList<String>(List.of(DomainController.serving(name).dcName()));
        }
        List<String> dcs = new ArrayList<String>();
        JSONObject d = domain(load(), name);
        JSONArray list = d == null ? null : d.optJSONArray("domainControllers");
        for (int i = 0; list != null && i < list.length(); i++) {
            dcs.add(list.getString(i));
        }
        return dcs;
    }

    /** True when the account (sAMAccountName) of the domain has this password. */
    public static synchronized boolean authenticate(String domainName, String user, String password) {
        if (DomainController.serving(domainName) != null) {
            return DomainController.serving(domainName).authenticate(user, password);
        }
        JSONObject d = domain(load(), domainName);
        JSONObject accounts = d == null ? null : d.optJSONObject("accounts");
        return accounts != null && user != null && password != null && password.equals(accounts.optString(user.toLowerCase(), null));
    }

    /**
     * The entries below baseDN (the whole domain when null) that match the LDAP filter, deleted ones only
     * when asked; each as attribute -> ArrayList of values, only the attributes asked (all when null).
     */
    public static synchronized ArrayList<Properties> search(String domainName, String baseDN, String filter, Collection<String> attributes, boolean deleted) {
        if (DomainController.serving(domainName) != null) {
            return DomainController.serving(domainName).search(baseDN, filter, attributes, deleted);
        }
        ArrayList<Properties> found = new ArrayList<Properties>();
        JSONObject d = domain(load(), domainName);
        JSONArray objects = d == null ? null : d.optJSONArray("objects");
        for (int i = 0; objects != null && i < objects.length(); i++) {
            JSONObject o = objects.getJSONObject(i);
            boolean isDeleted = "TRUE".equalsIgnoreCase(o.optString("isDeleted"));
            String dn = o.optString("distinguishedName");
            if (isDeleted == deleted && (baseDN == null || baseDN.isEmpty() || dn.toLowerCase().endsWith(baseDN.toLowerCase()))
                    && new Filter(filter).matches(o)) {
                found.add(entry(o, attributes));
            }
        }
        return found;
    }

    private static Properties entry(JSONObject o, Collection<String> attributes) {
        Properties p = new Properties();
        for (String name : o.keySet()) {
            if (attributes == null || attributes.stream().anyMatch(a -> a.equalsIgnoreCase(name))) {
                p.put(name, values(o, name));
            }
        }
        return p;
    }

    static ArrayList<String> values(JSONObject o, String name) {
        ArrayList<String> values = new ArrayList<String>();
        for (String key : o.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                Object v = o.get(key);
                if (v instanceof JSONArray) {
                    for (Object x : (JSONArray) v) {
                        values.add(x.toString());
                    }
                } else {
                    values.add(v.toString());
                }
            }
        }
        return values;
    }

    /** Adds an entry under parentDN; false when that DN is already there or the domain is unknown. */
    public static synchronized boolean add(String domainName, String rdn, String parentDN, String objectClass, Properties attributes) {
        if (DomainController.serving(domainName) != null) {
            return DomainController.serving(domainName).add(rdn, parentDN, objectClass, attributes);
        }
        JSONObject dir = load();
        JSONObject d = domain(dir, domainName);
        String dn = rdn + "," + parentDN;
        if (d == null || find(d, dn, false) != null) {
            return false;
        }
        JSONObject o = new JSONObject();
        o.put("distinguishedName", dn);
        o.put("name", rdn.substring(rdn.indexOf('=') + 1));
        o.put("objectClass", new JSONArray().put("top").put(objectClass));
        o.put("objectGUID", "{" + UUID.randomUUID() + "}");
        for (String name : attributes.stringPropertyNames()) {
            o.put(name, attributes.getProperty(name));
        }
        if (!d.has("objects")) {
            d.put("objects", new JSONArray());
        }
        d.getJSONArray("objects").put(o);
        save(dir);
        return true;
    }

    private static JSONObject find(JSONObject d, String dnOrGuid, boolean deleted) {
        JSONArray objects = d.optJSONArray("objects");
        for (int i = 0; objects != null && i < objects.length(); i++) {
            JSONObject o = objects.getJSONObject(i);
            if ("TRUE".equalsIgnoreCase(o.optString("isDeleted")) == deleted
                    && (dnOrGuid.equalsIgnoreCase(o.optString("distinguishedName")) || dnOrGuid.equalsIgnoreCase(o.optString("objectGUID")))) {
                return o;
            }
        }
        return null;
    }

    /**
     * Changes one entry (by DN or objectGUID): each attribute of the map is replaced (a null or empty
     * value clears it), newDN moves or renames it, and deleted true/false deletes or reanimates it.
     * False when the entry is not there.
     */
    public static synchronized boolean modify(String domainName, String dnOrGuid, boolean wasDeleted, java.util.Map<String, Object> attributes, String newDN, Boolean deleted) {
        if (DomainController.serving(domainName) != null) {
            return DomainController.serving(domainName).modify(dnOrGuid, wasDeleted, attributes, newDN, deleted);
        }
        JSONObject dir = load();
        JSONObject d = domain(dir, domainName);
        JSONObject o = d == null ? null : find(d, dnOrGuid, wasDeleted);
        if (o == null) {
            return false;
        }
        for (java.util.Map.Entry<String, Object> a : attributes.entrySet()) {
            Object v = a.getValue();
            if (v == null || "".equals(v) || v instanceof Collection && ((Collection) v).isEmpty()) {
                o.remove(a.getKey());
            } else {
                o.put(a.getKey(), v instanceof Collection ? new JSONArray((Collection) v) : v.toString());
            }
        }
        if (newDN != null) {
            o.put("distinguishedName", newDN);
            o.put("name", newDN.substring(newDN.indexOf('=') + 1, newDN.indexOf(',') < 0 ? newDN.length() : newDN.indexOf(',')));
        }
        if (deleted != null) {
            if (deleted) {
                o.put("isDeleted", "TRUE");
            } else {
                o.remove("isDeleted");
            }
        }
        save(dir);
        return true;
    }

    /** An LDAP search filter (RFC 4515: &, |, !, =, =*, with * wildcards in values) over a JSON entry. */
    private static final class Filter {
        private final String text;
        private int pos;

        Filter(String text) {
            this.text = text == null || text.trim().isEmpty() ? "(objectClass=*)" : text.trim();
        }

        boolean matches(JSONObject o) {
            pos = 0;
            return text.startsWith("(") ? item(o) : test(o, text);
        }

        private boolean item(JSONObject o) {
            pos++;
            char c = text.charAt(pos);
            boolean result;
            if (c == '&' || c == '|' || c == '!') {
                pos++;
                result = c == '&';
                boolean first = true;
                while (text.charAt(pos) == '(') {
                    boolean r = item(o);
                    if (c == '&') {
                        result &= r;
                    } else if (c == '|') {
                        result |= r;
                    } else if (first) {
                        result = !r;
                    }
                    first = false;
                }
            } else {
                int end = text.indexOf(')', pos);
                result = test(o, text.substring(pos, end));
                pos = end;
            }
            pos++;
            return result;
        }

        private static boolean test(JSONObject o, String assertion) {
            int eq = assertion.indexOf('=');
            // An ordering, approximate or extensible assertion such as (uSNChanged>=100) loses its
            // operator here and is matched like an equality on the text 100, whereas RFC 4515
            // makes >= and <= ordering comparisons.
            String name = assertion.substring(0, eq).replaceAll("[~<>:].*$", "");
            String value = assertion.substring(eq + 1);
            ArrayList<String> values = values(o, name);
            if (value.equals("*")) {
                return !values.isEmpty();
            }
            // Each piece between wildcards is quoted literally and matched ignoring case, so RFC
            // 4515 backslash escapes such as \2a stay as typed instead of being decoded as a
            // standard LDAP filter would.
            String regex = "(?i)" + java.util.Arrays.stream(value.split("\\*", -1)).map(java.util.regex.Pattern::quote).reduce((a, b) -> a + ".*" + b).orElse("");
            return values.stream().anyMatch(v -> v.matches(regex));
        }
    }
}
