package com.calvodex.rmp.ad.gpo.constants;

/**
 * Group policy settings whose value is a list (kept in RMPMultiValueGPOData), by policy name;
 * None (id 0) for any other policy.
 */
public enum GpoMultiValue {
    None(0, ""),
    RestrictedGroups(1, "Restricted Groups"),
    SoftwareRestriction(2, "Software Restriction Policies"),
    UserRightsAssignment(3, "User Rights Assignment"),
    RegistryValues(4, "Registry"),
    FileSystem(5, "File System"),
    SystemServices(6, "System Services"),
    Scripts(7, "Scripts");

    public final int id;
    public final String policyName;

    GpoMultiValue(int id, String policyName) {
        this.id = id;
        this.policyName = policyName;
    }

    public static GpoMultiValue getType(String policyName) {
        for (GpoMultiValue type : values()) {
            if (type != None && type.policyName.equalsIgnoreCase(policyName)) {
                return type;
            }
        }
        return None;
    }
}
