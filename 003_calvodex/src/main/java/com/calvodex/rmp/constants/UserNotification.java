/*
 * User notification codes for trial, subscription, renewal and licence events, plus a set of
 * notification types.
 */
package com.calvodex.rmp.constants;

public class UserNotification
{

    public enum UserNotificationID
    {
        /**
         * Each id is separate from the ordinal: amsRenewalExpireWarn (114) is declared before
         * amsRenewalTodayWarn (113), so stored or compared values must come from getID, not from
         * ordinal(). None is 0, and the other codes cluster by hundreds: 100 to 116, 501, 701 to
         * 702 and 801.
         */
        None(0), trialExpire(100), upgradeObjectCt(101), freeUpgradeObjectCt(102), trialAboutToExpire(103),
        subscribeExpireWarn(104), perpetualExpireWarn(105), trialFirst5Days(106), registerForTrial(107),
        extendedTrial(108), trialRegisterToExtend(109), countExceedDisabledObjects(110),
        countExceedChangeOu(111), countExceedChangeAny(112),amsRenewalExpireWarn(114), amsRenewalTodayWarn(113),
        amsRenewalTomorrowWarn(115), amsRenewalDaysWarn(116), licDowngrade(501),licApplyFailed(701),licDowngradeFailed(702),
        licApplySuccess(801);

        public int id;

        UserNotificationID(int id)
        {
            this.id = id;
        }

        public int getID()
        {
            return this.id;
        }
    }


    /**
     * This enum has no explicit codes, so its only numbers are the ordinals 0 to 3, and reordering
     * the constants changes them.
     */
    public enum UserNotificationType{notifyAlways,notifyOnce,notifyDisappear,notifyOther}

}
