package com.calvodex.rmp.ad.gpo.manager;

/**
 * Parts of a gPLink value: "[LDAP://cn={GUID},cn=policies,cn=system,DC=...;options]...".
 */
public class GpoLinksUtil {

    /** The GPO id (GUID without braces, lower case) of one gPLink entry; null when it holds none. */
    public static String getGUIDFromGpoLink(String gpLink) {
        if (gpLink == null) {
            return null;
        }
        int open = gpLink.indexOf('{');
        int close = gpLink.indexOf('}', open + 1);
        if (open < 0 || close < 0) {
            return null;
        }
        return gpLink.substring(open + 1, close).toLowerCase();
    }
}
