/*
 * Decides whether a licensed action is allowed, reading the shared counts in
 * ProductSubscriptionInfo and the expiry from LicenseUtil. A standalone install first refreshes
 * those statics by a reflective call and denies any action without a case. An install integrated
 * with ADMP takes its edition from LicenseUtil instead and allows any action without a case. The
 * result is logged before it is returned.
 */
package com.calvodex.rmp.licensing;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.Reflector;

public class SubscriptionModel {

    /**
     * functionalityModel must not be null, since both the switch and the log line dereference it;
     * the Boolean returned is never null.
     */
    public static Boolean checkSubscription(FunctionalityModel functionalityModel) {
        Boolean allowed = false;
        if(!GeneralUtil.isRMPIntegratedToADMP()) {
            try {
//                Refresh the subscription details
                Reflector.licenseMgr.invoke(Reflector.getInstance);
            } catch (Exception e) {
                // A failed refresh is only printed, and the checks below then use whatever the
                // static fields already hold.
                e.printStackTrace();
            }
            switch (functionalityModel) {
                case EnableDomain:
                    // Paid, unexpired and within the object count passes; a subscribedObjectCt of
                    // -1 passes the count test whatever trackedObjectCt is. Example: tracked 120
                    // against subscribed 100 fails and drops to the else branch.
                    if (ProductSubscriptionInfo.subscriptionType != EditionType.Free.ordinal()
                            && LicenseUtil.getDaysToExpire() > 0
                            && (ProductSubscriptionInfo.trackedObjectCt <= ProductSubscriptionInfo.subscribedObjectCt
                                || ProductSubscriptionInfo.subscribedObjectCt == -1)) {
                        allowed = true;
                    }
                    else {
                        // Failing the license test still lets the first domain be enabled: it is
                        // allowed only while zero domains are enabled.
                        int enabledDomainCt = DomainSettings.getEnabledDomainsCount();
                        if(enabledDomainCt == 0)
                            allowed = true;
                        else
                            allowed = false;
                    }
                    break;
                case AddDomain:
                    if (ProductSubscriptionInfo.subscriptionType != EditionType.Free.ordinal() &&
                            LicenseUtil.getDaysToExpire() > 0) {
                        if (ProductSubscriptionInfo.trackedObjectCt <= ProductSubscriptionInfo.subscribedObjectCt
                                || ProductSubscriptionInfo.subscribedObjectCt == -1)
                            allowed = true;
                        else
                            allowed = false;
                    }
                    else {
                        allowed = false;
                    }
                    break;
                case InstantBackup:
                    if (ProductSubscriptionInfo.subscriptionType != EditionType.Free.ordinal()
                            && LicenseUtil.getDaysToExpire() > 0) {
                        allowed = true;
                    }
                    break;
                // Rollback shares the EditBackupSettings rule here; in the integrated branch it
                // has no case and stays allowed.
                case Rollback:
                case EditBackupSettings:
                    if (ProductSubscriptionInfo.subscriptionType != EditionType.Free.ordinal()
                            && LicenseUtil.getDaysToExpire() > 0)
                        allowed = true;
                    else
                        allowed = false;
                    break;
                // Inverted meaning: true when the edition is Free or the license has expired, and
                // false for a paid, unexpired one, through the break that leaves the initial
                // false.
                case isFreeEdition:
                    if (ProductSubscriptionInfo.subscriptionType != EditionType.Free.ordinal()
                            && LicenseUtil.getDaysToExpire() > 0)
                        break;
                    else
                        allowed = true;
            }
        }
        else{
            allowed = true;
            // The edition comes from LicenseUtil here rather than from the refreshed static
            // subscriptionType.
            int subscriptionTypeInt  = LicenseUtil.getSubscriptionType();
            if(subscriptionTypeInt != EditionType.Trial.ordinal()) {
                // A non-trial edition with zero subscribed objects is treated as Free, so for
                // example a Standard record with subscribedObjectCt 0 fails every paid check
                // below.
                if(ProductSubscriptionInfo.subscribedObjectCt == 0) {
                    subscriptionTypeInt = EditionType.Free.ordinal();
                }
            }
            switch (functionalityModel){
                case EnableDomain:
                    if (subscriptionTypeInt != EditionType.Free.ordinal()
                            && LicenseUtil.getDaysToExpire() > 0
                            && (ProductSubscriptionInfo.trackedObjectCt <= ProductSubscriptionInfo.subscribedObjectCt
                                || ProductSubscriptionInfo.subscribedObjectCt == -1)) {
                        allowed = true;
                    }
                    else {
                        int enabledDomainCt = DomainSettings.getEnabledDomainsCount();
                        if(enabledDomainCt == 0)
                            allowed = true;
                        else
                            allowed = false;
                    }
                    break;
                case InstantBackup:
                    // A null isRmpLicensed counts as licensed; only an explicit false denies the
                    // backup.
                    if (subscriptionTypeInt != EditionType.Free.ordinal()
                            && LicenseUtil.getDaysToExpire() > 0 &&
                            (ProductSubscriptionInfo.isRmpLicensed == null || ProductSubscriptionInfo.isRmpLicensed) ) {
                        allowed = true;
                    }
                    else
                        allowed = false;
                    break;
                case EditBackupSettings:
                    if (subscriptionTypeInt != EditionType.Free.ordinal()
                            && LicenseUtil.getDaysToExpire() > 0)
                        allowed = true;
                    else
                        allowed = false;
                    break;
                case isFreeEdition:
                    if (subscriptionTypeInt != EditionType.Free.ordinal()
                            && LicenseUtil.getDaysToExpire() > 0)
                        allowed = false;
                    else
                        allowed = true;
                    break;
            }
        }
        LogWriter.general.info(functionalityModel.name()+": IsAllowed ? "+allowed);
        return allowed;
    }
}
