/*
 * Holds the shared names and values for the two-factor code: table names, mode identifiers,
 * resource keys for Duo errors, mail priorities, product parameter names and backup verification
 * code settings.
 */
package com.calvodex.ads.fw.authentication.twofactor;

public interface ADSTwoFactorConstants {
    //table names
    public static final String TFA_MODE_TABLE = "ADSTFAProviderModes";
    public static final String TFA_MODE_PARAM_TABLE = "ADSTFAModeParams";
    public static final String TFA_USER_ENROLLMENT = "ADSTFAUserEnrollment";
    public static final String TFA_TRUSTED_BROWSER = "ADSTFATrust";

    // modes
    public static final String TFA_MAIL_AUTHENTICATOR = "TFA_MAIL_AUTHENTICATOR";
    public static final String TFA_SMS_AUTHENTICATOR = "TFA_SMS_AUTHENTICATOR";
    public static final String TFA_GOOGLE_AUTHENTICATOR = "TFA_GOOGLE_AUTHENTICATOR";
    public static final String TFA_RSA_AUTHENTICATOR = "TFA_RSA_AUTHENTICATOR";
    public static final String TFA_DUO_AUTHENTICATOR = "TFA_DUO_AUTHENTICATOR";
    public static final String TFA_RADIUS_AUTHENTICATOR = "TFA_RADIUS_AUTHENTICATOR";


    //duo authentication errors
    String TFA_DUOWEB_ERR_USER = "ads.login.twofactor.duoweb_not_configured";
    String TFA_DUOWEB_ERR_IKEY = "ads.login.twofactor.duoweb_ikey_error";
    String TFA_DUOWEB_ERR_SKEY = "ads.login.twofactor.duoweb_skey_error";
    String TFA_DUOWEB_ERR_AKEY = "ads.login.twofactor.duoweb_akey_error";
    String TFA_DUOWEB_ERR_UNKNOWN = "ads.login.twofactor.duoweb_unknown_error";
    int TFA_DUOWEB_AKEY_LEN = 40;

    //mail priority
    public static final Long LOW_PRIORITY_MAIL = Long.valueOf(0);
    public static final Long MEDIUM_PRIORITY_MAIL = Long.valueOf(1);
    public static final Long HIGH_PRIORITY_MAIL = Long.valueOf(2);

    //product parameter names
    public static final String TFA_COOKIE_VALIDITY = "TFA_COOKIE_VALIDITY";
    public static final String TFA_CODE_LENGTH = "TFA_CODE_LENGTH";
    public static final String TFA_ENABLE_TRUST_BY_DEFAULT = "TFA_ENABLE_TRUST_BY_DEFAULT";

    //Backup Verification code
    public static final String TFA_BVC_AUTHENTICATOR = "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR";
    public static final String TFA_BVC_TABLE = "ADSTFABackupVerificationCode";
    public static final String TFA_BVC_USER_ENROLLMENT = "ADSTFABVCUserEnrollement";
    /**
     * Read by getBVCCodeLength and getBVCNoOfCodes. When unset or not a number, they fall back to
     * TFA_BVC_MAX_LENGTH and TFA_BVC_MAX_CODES.
     */
    public static final String TFA_BVC_CODE_LENGTH = "TFA_BVC_CODE_LENGTH";
    public static final String TFA_BVC_NO_OF_CODES = "TFA_BVC_NO_OF_CODES";
    /**
     * These 36 lowercase letters and digits are passed to StrUtil.generateUniqueCode. verifyCode
     * compares codes exactly, so a code typed in capitals does not match.
     */
    public static final String TFA_BVC_STRING = "abcdefghijklmnopqrstuvwxyz0123456789";
    public static final int TFA_BVC_MAX_CODES = 5;
    public static final int TFA_BVC_MAX_LENGTH = 12;
}
