/*
 * Runnable that gathers one domain's environment facts into a Properties object and submits it
 * with METrack.updateRecord under the environmentInfo form. The facts include recycle bin state,
 * domain controller count, functional level, and Exchange mailbox and database counts. Any
 * exception while gathering is printed, and the record is not sent.
 */
package com.calvodex.rmp.metracker;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.rmp.util.LdapUtil;
import com.me.tools.zcutil.METrack;

import java.util.Properties;

public class InfoTracker implements Runnable {
    String domainName;

    public InfoTracker(String domainName) {
        this.domainName = domainName;
    }

    @Override
    public void run() {
        try {
            Properties meTrackerProperties = new Properties();
            Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);

            // RecordType is sent as its ordinal, so reordering the enum constants changes the
            // stored value; ExchangeInfo gives 1.
            meTrackerProperties.put("RecordType", Integer.toString(RecordType.ExchangeInfo.ordinal()));
            meTrackerProperties.put("DomainName", domainName);
            meTrackerProperties.put("IsRecycleBinEnabled", LdapUtil.isRecycleBinEnabled(domainName) ? "true" : "false");
            meTrackerProperties.put("DCCount", String.valueOf(ADSDomainHandler.getDCList(domainName).size()));
            // Properties rejects null values, so a missing DOMAIN_FUNCTIONAL_LEVEL throws here and
            // the record is skipped.
            meTrackerProperties.put("DomainFunctionalLevel", domainProp.get("DOMAIN_FUNCTIONAL_LEVEL"));

            String exchangeVersion = LdapUtil.GetExchangeServerVersions(domainName);
            // A null version is replaced with noExchange for the same reason.
            meTrackerProperties.put("ExchangeServerVersions", exchangeVersion == null ? "noExchange" : exchangeVersion);
            meTrackerProperties.put("MailBoxCount", String.valueOf(LdapUtil.GetMailboxCount(domainName)));
            meTrackerProperties.put("ArchivedMailboxCount", String.valueOf(LdapUtil.GetArchivedMailboxCount(domainName)));
            meTrackerProperties.put("ExchangeDatabaseCount", String.valueOf(LdapUtil.GetExchangeDBCount(domainName)));
            METrack.updateRecord(meTrackerProperties, MeTrackFormName.environmentInfo, null);

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public enum RecordType {
        ADObjectInfo,
        ExchangeInfo
    }
}
