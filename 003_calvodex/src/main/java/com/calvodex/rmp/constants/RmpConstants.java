/*
 * Holds shared constants: response content types, a no-change marker, characters to escape in
 * distinguished names and user names, LDAP search filters for directory object kinds, external
 * links and contact strings, NotificationType ordinals grouped by operation family, value
 * prefixes, and an index-to-attribute-name table U. U starts as 256 nulls and gets names only when
 * AssignConstantValues runs, so code reading U sees nulls until that call has been made.
 */
package com.calvodex.rmp.constants;

import com.calvodex.rmp.admin.constants.NotificationType;

public class RmpConstants {

    /**
     * Each content type pairs a MIME type with a UTF-8 charset in the form a Content-Type header
     * value takes.
     */
    public static final String CONTENT_TYPE         ="application/json;charset=utf-8";
    public static final String CONTENT_TYPE_HTML    ="text/html;charset=utf-8";
    public static final String RMP_GROUP_MEMBER    = "GroupMember";
    public static final String RMP_NO_CHANGE        = "nochange";
    /**
     * Only the slash is listed as a character to escape in distinguished names.
     */
    public static final String[] DN_ESCAPE_CHARECTERS = {"/"};
    /**
     * The first entry is a single backslash and the eighth a single double quote, each written as
     * an escaped Java literal.
     */
    public static final String[] USERNAME_ESCAPE_CHARECTERS = {"\\","<",">","=",",",";","#","\"","+"};
    /**
     * Index 0 matches any object with a category and a class; indexes 1 to 8 match users (leaving
     * out computers and one sAMAccountType value), computers, contacts, groups, organizational
     * units and other container classes (leaving out group policy containers), DNS nodes that are
     * not tombstoned, DNS zones, and group policy containers, each leaving out entries with
     * isDeleted=true.
     */
    public static final String[] ADOBJECTS_SEARCH_STRING = {"(&(objectCategory=*)(objectClass=*))",
        "(&(objectClass=user)(!(isDeleted=true))(!(objectClass=computer))(!(sAMAccountType=805306370)))",
        "(&(objectClass=computer)(!(isDeleted=true)))",
        "(&(objectClass=contact)(!(isDeleted=true)))",
        "(&(objectClass=group)(!(isDeleted=true)))",
        "(&(|(objectClass=organizationalUnit)(objectClass=container)(objectclass=builtIndomain)(objectClass=lostAndFound)(objectClass=domainDNS)(objectClass=domain))(!(isDeleted=true))(!(objectClass=groupPolicyContainer)))",
        "(&(objectClass=dnsNode)(!(isDeleted=true))(!(dNSTombstoned=TRUE)))",
        "(&(objectClass=dnsZone)(!(isDeleted=true)))",
        "(&(objectClass=groupPolicyContainer)(!(isDeleted=true)))"};

    /*Constant URLs*/
    public static final String DOWNLOAD_LINK             = "//www.vendor.example/product/download.html?demo-site=true";
    /**
     * Values starting with two slashes carry no scheme, so a browser uses the scheme of the page
     * that holds them; others name https outright.
     */
    public static final String PURCHASE_LINK             = "//store.vendor.example/product/index.html";
    /**
     * The help paths have no host, so they resolve against the server that serves the page.
     */
    public static final String HELP_LINK                 = "/help/index.html";
    public static final String HELP_LINK_OLD             = "/help_old/index.html";
    public static final String HELP_LINK_ONLINE          = "https://www.vendor.example/product/help/";
    public static final String HELP_LINK_ONLINE_OLD      = "https://www.vendor.example/product/rmp-help/";
    public static final String DOCUMENTS_LINK            = "https://www.vendor.example/product/document.html?topMenu";
    public static final String VIDEOS_LINK               = "https://www.vendor.example/product/product-videos.html?topMenu";
    public static final String PRIVACY_POLICY            = "//www.vendor.example/product/privacy.html";
    public static final String TERMS_OF_SERVICE          = "//www.vendor.example/product/license-agreement.html";
    public static final String SUPPORT_FORM              = "//www.vendor.example/product/request-support.html";
    public static final String DEMO_FORM                 = "//www.vendor.example/product/demo.html";
    public static final String FEATURE_REQUEST_FORM      = "//www.vendor.example/product/need-features.html";
    public static final String PRICING_LINK              = "//www.vendor.example/product/pricing-details.html";
    /**
     * The ##UserHostAddress## token is left in the string and is not replaced here.
     */
    public static final String REGISTER_LINK             = "//vendor.example/product/extend-trial.html?path=##UserHostAddress##/License.do?methodToCall=register";
    public static final String GET_QUOTE_LINK            = "https://store.vendor.example/product/get-quote.html#tabs";
    public static final String SUPPORT_MAIL              = "support@vendor.example";
    public static final String TOLL_FREE_NUMBER          = "+1-800-555-0100";
    public static final String DIRECT_DIALLING_NUMBER    = "US : +1-555-555-0199";
    public static final String COMPARE_EDITIONS          = "https://www.vendor.example/product/compare-editions.html";
    public static final String FORUM_URL                 = "https://forums.vendor.example/product";
    public static final String FORUM_POSTS_URL           = "https://discussions.example/api/json/gettopiclist?portalurl=vendor&forumurl=product";
    /**
     * Same query as the posts URL with an added topicfilter parameter, so it returns only
     * announcement topics.
     */
    public static final String FORUM_ANNOUNCEMENTS_URL   = "https://discussions.example/api/json/gettopiclist?portalurl=vendor&forumurl=product&topicfilter=announcement";
    public static final String LIVE_CHAT_URL             = "https://chat.vendor.example/support/drawchat.ls?embedname=product";
    public static final String SERVICE_PACK_LINK         = "https://www.vendor.example/product/service-pack.html";


    /**
     * These arrays hold enum ordinals, which follow the declaration order of NotificationType;
     * inserting or reordering its constants changes every number here and any value stored or
     * compared against them.
     */
    public static final int AD_OPERATIONS [] = {NotificationType.ADBackup.ordinal(),NotificationType.ADRestore.ordinal(),NotificationType.ADRecycle.ordinal(),NotificationType.ADRollback.ordinal()};
    public static final int BMR_OPERATIONS [] = {NotificationType.BMRBackup.ordinal(),NotificationType.BMRRestore.ordinal(),NotificationType.BMRNewISOCreation.ordinal()};
    public static final int VMWARE_OPERATIONS [] = {NotificationType.VMWareBackup.ordinal(),NotificationType.VMWareRestore.ordinal()};
    public static final int HYPERV_OPERATIONS [] = {NotificationType.HyperVBackup.ordinal(),NotificationType.HyperVRestore.ordinal()};
    public static final int EXCHANGE_OPERATIONS [] = {NotificationType.ExchangeBackup.ordinal(),NotificationType.ExchangeRestore.ordinal()};
    public static final String DOMAIN_WISE_SPLIT                 = "Domain_wise_Split";
    public static final String BACKUP_VALUE_PREFIX = "b";
    public static final String OLD_VALUE_PREFIX = "o";
    /**
     * Only indexes 0 to 35 are ever assigned, and only by AssignConstantValues.
     */
    public static final String[] U = new String[256];

    //attribute names by index
    public static void AssignConstantValues()
    {
        // Each call writes the same fixed values, so calling it again leaves U unchanged.
        U[0] = "givenName";
        U[1] = "initials";
        U[2] = "sn";
        U[3] = "displayName";
        U[4] = "description";
        U[5] = "physicalDeliveryOfficeName";
        U[6] = "telephoneNumber";
        U[7] = "otherTelephone";
        // Indexes 7 and 8 both hold otherTelephone, so two indexes give the same name.
        U[8] = "otherTelephone";
        U[9] = "mail";
        U[10] = "wwwHomePage";
        U[11] = "Url";
        // Index 12 holds one combined label, not a single attribute name.
        U[12] =  "name & cn";
        U[13] =  "some1";
        U[14] =  "some2";
        U[15] =  "some3";
        U[16] =  "some4";
        U[17] = "streetAddress";
        U[18] = "postOfficeBox";
        U[19] = "l";
        U[20] = "st";
        U[21] = "postalCode";
        U[22] = "co";
        U[23] = "UserPrincipal";
        U[24] = "sAMAccoUntName ";
        U[25] = "UserAccoUntControl  ";
        U[26] = "accoUntExpires   ";
        U[27] = "logonHoUrs   ";
        U[28] = "UserWorkstations   ";
        U[29] = "profilePath   ";
        U[30] = "scriptPath    ";
        U[31] = "homeDrive    ";
        U[32] = "homeDirectory";
        U[33] = "homePhone";
        U[34] = "pager";
        // Indexes 36 to 255 are never assigned and stay null.
        U[35] = "mobile";

    }
}
