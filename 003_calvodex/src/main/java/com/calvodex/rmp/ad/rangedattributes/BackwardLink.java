package com.calvodex.rmp.ad.rangedattributes;

/**
 * Back links of the linked attributes kept by the backup (memberOf, directReports, ...): the
 * attribute id, its LDAP name and the forward link it is derived from.
 */
public enum BackwardLink {
    memberOf(12, "memberOf", ForwardLink.member),
    directReports(14, "directReports", ForwardLink.manager),
    managedObjects(13, "managedObjects", ForwardLink.managedBy),
    gpBackLinks(100, "gpBackLinks", ForwardLink.gPLink),
    msExchModeratedObjectsBL(163, "msExchModeratedObjectsBL", ForwardLink.msExchModeratedByLink);

    public final int linkId;
    public final String attributeName;
    public final ForwardLink forwardLink;

    BackwardLink(int linkId, String attributeName, ForwardLink forwardLink) {
        this.linkId = linkId;
        this.attributeName = attributeName;
        this.forwardLink = forwardLink;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public static boolean isBackwardLink(int attributeId) {
        for (BackwardLink link : values()) {
            if (link.linkId == attributeId) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBackwardLink(Integer attributeId) {
        return attributeId != null && isBackwardLink(attributeId.intValue());
    }
}
