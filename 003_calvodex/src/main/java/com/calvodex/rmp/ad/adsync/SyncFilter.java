package com.calvodex.rmp.ad.adsync;

import com.calvodex.rmp.constants.ObjectType;

import java.util.ArrayList;

/**
 * The directory searches of an AD backup, one per kind of object: its filter id (the OBJECT_ID
 * of its RMPADSyncObjects row), the object type it yields, the LDAP filter and the container
 * that is put in front of the naming context to form the search base (see BaseDNPrepender).
 */
public enum SyncFilter {
    user(1L, ObjectType.User, "(&(objectCategory=person)(objectClass=user))", BaseDNPrepender.None),
    computer(2L, ObjectType.Computer, "(objectCategory=computer)", BaseDNPrepender.None),
    contact(3L, ObjectType.Contact, "(&(objectCategory=person)(objectClass=contact))", BaseDNPrepender.None),
    group(4L, ObjectType.Group, "(objectCategory=group)", BaseDNPrepender.None),
    organizationalUnit(5L, ObjectType.OU, "(objectCategory=organizationalUnit)", BaseDNPrepender.None),
    DnsZone_Domain(6L, ObjectType.DnsZone, "(objectClass=dnsZone)", BaseDNPrepender.DomainDnsZones),
    DnsZone_Forest(7L, ObjectType.DnsZone, "(objectClass=dnsZone)", BaseDNPrepender.ForestDnsZones),
    DnsNode_Domain(8L, ObjectType.DnsNode, "(objectClass=dnsNode)", BaseDNPrepender.DomainDnsZones),
    DnsNode_Forest(9L, ObjectType.DnsNode, "(objectClass=dnsNode)", BaseDNPrepender.ForestDnsZones),
    groupPolicy(10L, ObjectType.GroupPolicy, "(objectClass=groupPolicyContainer)", BaseDNPrepender.Policies),
    site(11L, ObjectType.Site, "(objectClass=site)", BaseDNPrepender.Sites),
    dynamicDistributionGroup(12L, ObjectType.DynamicDistributionGroup, "(objectClass=msExchDynamicDistributionList)", BaseDNPrepender.None);

    /** Filter ids of custom attribute searches are those of the object search plus this offset. */
    public static final long CUSTOM_ATTR_OFFSET = 1000L;

    public final Long filterId;
    public final ObjectType objectType;
    public final String ldapFilter;
    public final BaseDNPrepender prepender;

    SyncFilter(Long filterId, ObjectType objectType, String ldapFilter, BaseDNPrepender prepender) {
        this.filterId = filterId;
        this.objectType = objectType;
        this.ldapFilter = ldapFilter;
        this.prepender = prepender;
    }

    /** Search base of this filter in a domain whose naming context is given. */
    public String getBaseDN(String defaultNamingContext) {
        return prepender.baseDNString + defaultNamingContext;
    }

    public static SyncFilter getSyncFilter(long filterId) {
        long id = filterId > CUSTOM_ATTR_OFFSET ? filterId - CUSTOM_ATTR_OFFSET : filterId;
        for (SyncFilter filter : values()) {
            if (filter.filterId == id) {
                return filter;
            }
        }
        return null;
    }

    /** Searches whose objects can carry custom attributes (users, computers, contacts, groups). */
    public static ArrayList<SyncFilter> getCustomSyncObjects() {
        ArrayList<SyncFilter> filters = new ArrayList<SyncFilter>();
        filters.add(user);
        filters.add(computer);
        filters.add(contact);
        filters.add(group);
        return filters;
    }
}
