/*
 * Holds one row of the OU table as public fields, filled once by the constructor, which reads each
 * column by name from a RowHelper row.
 */
package com.calvodex.rmp.ad.backup;

import com.calvodex.me.util.RowHelper;

/**
 * Backup settings of one OU of a domain, as kept in RMPOUInfo.
 */
public class OuConfig {

    public String objectGuid;
    public String parentGuid;
    public String objectName;
    public String canonicalName;
    public String distinguishedName;
    /**
     * Kept as an Integer rather than an int, so a null from getInteger is passed through, unlike
     * the boolean flags below.
     */
    public Integer selectionType;
    public boolean toBackup;
    public boolean hasChildren;
    public boolean isDeleted;

    public OuConfig(RowHelper row) {
        this.objectGuid = row.getString("OBJECT_GUID");
        this.parentGuid = row.getString("PARENT_GUID");
        this.objectName = row.getString("OBJECT_NAME");
        this.canonicalName = row.getString("CANONICAL_NAME");
        this.distinguishedName = row.getString("DISTINGUISHED_NAME");
        this.selectionType = row.getInteger("SELECTION_TYPE");
        // A null column value becomes false here, because Boolean.TRUE.equals accepts only a true
        // Boolean; the two flags below follow the same rule.
        this.toBackup = Boolean.TRUE.equals(row.getBoolean("TO_BACKUP"));
        this.hasChildren = Boolean.TRUE.equals(row.getBoolean("HAS_CHILDREN"));
        this.isDeleted = Boolean.TRUE.equals(row.getBoolean("IS_DELETED"));
    }
}
