/*
 * Gathers the integer codes used across the Office 365 module: operation statuses, period units,
 * Azure environments, Exchange deployment types, account actions and folder roots, plus string
 * prefixes and period keys. getPSEndPoint and getEwsEndPoint turn an environment code into a
 * service URL. getI18NString reads from a resource bundle loaded for the default locale when the
 * class is first used.
 */
package com.calvodex.rmp.office365;

import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

public class O365Constants {

    /**
     * Status codes are ints, with the two negative values set apart from the finished outcomes 0
     * through 5.
     */
    public static final int NOBACKUPS = -2;
    public static final int RUNNING = -1;
    public static final int FAILED = 0;
    public static final int SUCCESSFUL = 1;
    public static final int WARNING = 2;
    public static final int INTERRUPTED = 3;
    public static final int FAILED_BEFORE_MAILBOX_ENUMERATION = 4;
    public static final int FAILED_BEFORE_MAILBOX_ENUMERATION_AND_INTERRUPTED = 5;
    public static final int IN_QUEUE = 6;
    public static final int INTERRUPTED_IN_QUEUE = 7;
    public static final int CHANGE_REPOSITORY_IN_QUEUE = 8;
    public static final int REPOSITORY_DELETED = 9;
    public static final int CHANGE_REPOSITORY_SUCCESS = 10;
    public static final int CHANGE_REPOSITORY_FAILED = 11;
    public static final int CHANGE_REPOSITORY_INTERRUPTED = 12;

    /**
     * Codes that describe repository changes and deletion rather than a backup result.
     */
    public static final int[] NON_BACKUP_STATUS_IDS = new int[] { CHANGE_REPOSITORY_IN_QUEUE, CHANGE_REPOSITORY_SUCCESS, CHANGE_REPOSITORY_FAILED, CHANGE_REPOSITORY_INTERRUPTED, REPOSITORY_DELETED };

    /**
     * Period units numbered from 1, with FOREVER as the last value.
     */
    public static final int DAYS = 1;
    public static final int MONTHS = 2;
    public static final int YEARS = 3;
    public static final int FOREVER = 4;

    public static final String MAIL_BOX_PREFIX = "o365mailbox_";
    public static final String MAIL_BOX_DATA_PREFIX = "o365mailboxdata_";
    public static final String RESTORED_MAIL_BOX_PREFIX = "o365restoremailbox_";
    public static final String TEMP_MAIL_BOX_PREFIX = "temp_o365mailbox_";

    /**
     * Environment codes accepted by the two endpoint methods; the groups of codes overlap in
     * value, for example DEFAULT and EXCHANGE_ONLINE are both 1, so an int alone does not tell
     * which group it belongs to.
     */
    public static final int DEFAULT = 1;
    public static final int CHINA = 2;
    public static final int GERMANY = 3;
    public static final int US_GOVT = 4;
    public static final int US_DOD = 5;
    public static final int EXCHANGE_ONLINE = 1;
    public static final int EXCHANGE_ONPREMISE = 2;
    public static final int EXCHANGE_HYBRID = 3;

    /**
     * Server role codes.
     */
    public static final int EXCH_SERVER = 1;
    public static final int GLOBAL_CATALOG = 2;

    /**
     * Account action codes.
     */
    public static final int NEW_ACCOUNT = 1;
    public static final int UPDATE_ACCOUNT = 2;
    public static final int REFRESH_ACCOUNT = 3;

    /**
     * Folder root codes starting at 0.
     */
    public static final int MSG_FOLDER_ROOT = 0;
    public static final int RECOVERABLE_ITEMS_ROOT = 1;

    /**
     * Period keys kept as strings that equal their own constant names.
     */
    public static final String LAST_7_DAYS = "LAST_7_DAYS";
    public static final String LAST_15_DAYS = "LAST_15_DAYS";
    public static final String LAST_30_DAYS = "LAST_30_DAYS";

    /**
     * Stays null if loading fails in the static block, in which case getI18NString throws
     * NullPointerException.
     */
    private static RmpResourceBundle resBundle;
    static {
        try {
            resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum MailboxType {
        NORMAL,
        ARCHIVE,
        PUBLIC_FOLDER
    }

    public enum AuthenticationMechanism {
        Default,
        Basic,
        Negotiate,
        NegotiateWithImplicitCredential,
        Credssp,
        Digest,
        Kerberos
    }

    /**
     * Returns null for any code outside 1 to 5.
     */
    public static String getPSEndPoint(int azureEnvironment) {
        switch (azureEnvironment) {
            case DEFAULT:
                return "https://outlook.office365.com/powershell-liveid/";
            case CHINA:
                return "https://partner.outlook.cn/PowerShell";
            case GERMANY:
                return "https://outlook.office.de/powershell-liveid/";
            case US_GOVT:
                return "https://outlook.office365.us/powershell-liveid/";
            case US_DOD:
                return "https://webmail.apps.mil/powershell-liveid/";
        }
        return null;
    }

    /**
     * Unlike getPSEndPoint, an unknown code yields an empty string rather than null.
     */
    public static String getEwsEndPoint(int azureEnvironment) {
        String endpoint = "";
        switch (azureEnvironment) {
            case DEFAULT:
                endpoint = "https://outlook.office365.com/EWS/Exchange.asmx";
                break;
            case CHINA:
                endpoint = "https://partner.outlook.cn/EWS/Exchange.asmx";
                break;
            case GERMANY:
                endpoint = "https://outlook.office.de/EWS/Exchange.asmx";
                break;
            case US_GOVT:
                endpoint = "https://outlook.office365.us/EWS/Exchange.asmx";
                break;
            case US_DOD:
                endpoint = "https://webmail.apps.mil/EWS/Exchange.asmx";
                break;
        }
        return endpoint;
    }

    /**
     * Looks the key up in the default-locale bundle chosen at class load.
     */
    public static String getI18NString(String key) {
        return resBundle.getString(key);
    }

}
