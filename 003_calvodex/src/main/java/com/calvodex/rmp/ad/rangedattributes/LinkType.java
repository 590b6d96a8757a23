package com.calvodex.rmp.ad.rangedattributes;

/**
 * How a link row of a backup changed the links of an object (LINKS_TYPE of the ranged
 * attribute tables); Total stands for the whole list at a backup.
 */
public enum LinkType {
    Added(0L, "added"),
    Removed(1L, "removed"),
    Modified(2L, "modified"),
    Total(3L, "total");

    public final Long memberTypeId;
    public final String rangeType;

    LinkType(Long memberTypeId, String rangeType) {
        this.memberTypeId = memberTypeId;
        this.rangeType = rangeType;
    }

    /** Key under which the count of links of this type is kept (e.g. "added"). */
    public static String getLinkRangeType(Long memberTypeId) {
        for (LinkType type : values()) {
            if (type.memberTypeId.equals(memberTypeId)) {
                return type.rangeType;
            }
        }
        return null;
    }
}
