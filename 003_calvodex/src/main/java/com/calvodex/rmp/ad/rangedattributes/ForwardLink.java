package com.calvodex.rmp.ad.rangedattributes;

/**
 * Linked attributes kept by the backup, by their forward (front) link: the attribute id
 * (LdapAttribute ids), its LDAP name and the id of the back link that the directory derives
 * from it.
 */
public enum ForwardLink {
    member(74, "member", 12),
    manager(44, "manager", 14),
    managedBy(61, "managedBy", 13),
    gPLink(77, "gPLink", 100),
    msExchModeratedByLink(162, "msExchModeratedByLink", 163);

    public final int linkId;
    public final String attributeName;
    public final int backLinkId;

    ForwardLink(int linkId, String attributeName, int backLinkId) {
        this.linkId = linkId;
        this.attributeName = attributeName;
        this.backLinkId = backLinkId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public static boolean isForwardLink(int attributeId) {
        for (ForwardLink link : values()) {
            if (link.linkId == attributeId) {
                return true;
            }
        }
        return false;
    }

    public static boolean isForwardLink(Integer attributeId) {
        return attributeId != null && isForwardLink(attributeId.intValue());
    }

    /** The forward link of an attribute id: itself for a forward link, its pair for a back link; null otherwise. */
    public static ForwardLink getForwardLink(int attributeId) {
        for (ForwardLink link : values()) {
            if (link.linkId == attributeId || link.backLinkId == attributeId) {
                return link;
            }
        }
        return null;
    }
}
