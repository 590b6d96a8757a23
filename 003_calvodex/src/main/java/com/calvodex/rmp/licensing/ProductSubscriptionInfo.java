/*
 * Process-wide static subscription values, shared by every caller, that SubscriptionModel reads
 * for its checks; the Boolean and Date fields start null.
 */
package com.calvodex.rmp.licensing;

import java.util.Date;

public class ProductSubscriptionInfo {

    //Subscription Info
    public static int subscriptionType;
    public static int subscribedObjectCt;
    public static int trackedObjectCt;
    public static Boolean isRegistered;
    public static Date registeredDate;
    public static Date installedDate;
    public static int checkingPPM;
    public static int subscribedSocketCount;
    public static Boolean isRmpLicensed;
    public static boolean isObjectLimitExceeded = false;

}
