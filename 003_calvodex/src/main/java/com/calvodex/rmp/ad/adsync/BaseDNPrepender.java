package com.calvodex.rmp.ad.adsync;

/**
 * Containers of a domain that are not under its naming context directly: the relative DN that
 * is put in front of the default naming context to search them.
 */
public enum BaseDNPrepender {
    None(0, ""),
    DomainDnsZones(1, "CN=MicrosoftDNS,DC=DomainDnsZones,"),
    ForestDnsZones(2, "CN=MicrosoftDNS,DC=ForestDnsZones,"),
    Policies(3, "CN=Policies,CN=System,"),
    Sites(4, "CN=Sites,CN=Configuration,");

    public final int id;
    public final String baseDNString;

    BaseDNPrepender(int id, String baseDNString) {
        this.id = id;
        this.baseDNString = baseDNString;
    }

    /** Prepender of the sync filter with the given id; None when the filter searches the naming context itself. */
    public static BaseDNPrepender getBaseDNPrepender(int filterId) {
        SyncFilter filter = SyncFilter.getSyncFilter(filterId);
        return filter == null ? None : filter.prepender;
    }
}
