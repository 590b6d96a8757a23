/*
 * Turns raw values stored for report and management fields into what the UI or an export shows.
 * getDisplayValueForDBValue is the entry point. It reads the column's data type code and,
 * depending on the type, looks up the ADSTemplateCompDefaultValues table through
 * CommonUtil.getPersistenceLite(), maps flags to resource keys, formats sizes and dates, or
 * rebuilds license JSON whose service codes go through getServiceNameFromCode. getLongOfObject and
 * isUnlimitedValue are the shared numeric parsers behind the size, byte and day branches. Within
 * this class, the static defaultUserId only feeds the one-argument getServiceNameFromCode, which
 * picks a bundle for that user. Results mix resource keys, bundle text, table values and raw
 * input, depending on the branch.
 */
package com.calvodex.o365.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper with no per-instance state; its two static fields are shared by every caller.
 */
public class UIDataHandler {
    /**
     * Admin user id read once when the class loads, and null if that read throws. It is public and
     * non-final, and the one-argument getServiceNameFromCode reads it again on each call.
     */
    public static Long defaultUserId;
    /**
     * Logged failures in this class go here: INFO for the static lookup and table reads, SEVERE
     * for the license branch. Some catch blocks below return without logging.
     */
    private static Logger logger;

    static {
        UIDataHandler.defaultUserId = null;
        // The logger must be assigned before the try, because the catch below logs through it;
        // with the order swapped, a failed lookup would hit a null logger.
        UIDataHandler.logger = Logger.getLogger("O365Logger");
        try {
            // Runs once per class load, and a failure is not retried later, so defaultUserId stays
            // null for the life of the loaded class.
            UIDataHandler.defaultUserId = RoleHandler.getDefaultAdminUserId();
        }
        catch (final Exception ex) {
            // The exception is only logged, so class initialisation still completes and the other
            // methods stay usable without an admin id.
            UIDataHandler.logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Resolves the bundle for defaultUserId on every call and then delegates. When defaultUserId
     * is null, null is what gets passed to HDTAuthHandler.
     */
    public static String getServiceNameFromCode(final String serviceCode) {
        return getServiceNameFromCode(serviceCode, HDTAuthHandler.getDefaultADSResourceBundle(UIDataHandler.defaultUserId));
    }

    /**
     * Maps a license service plan code to display text by testing suffixes with endsWith, in the
     * order written. The first match returns rb.getString of its key, so a code with extra leading
     * text, such as "X_SWAY", still matches. Order matters wherever one tested suffix ends
     * another, as with the two deskless codes matched long before the broad "DESKLESS" test.
     * Matching is case-sensitive, so "sway" matches nothing. A null code throws
     * NullPointerException at the first endsWith.
     */
    public static String getServiceNameFromCode(final String serviceCode, final ADSResourceBundle rb) {
        if (serviceCode.endsWith("RMS_S_ADHOC")) {
            return rb.getString("o365.report.license_details.license_type_rms_adhoc");
        }
        if (serviceCode.endsWith("AAD_PREMIUM_P2")) {
            return rb.getString("o365.report.license_details.license_type_aad_p2");
        }
        if (serviceCode.endsWith("MFA_PREMIUM")) {
            return rb.getString("o365.report.license_details.license_type_mfa");
        }
        if (serviceCode.endsWith("AAD_PREMIUM")) {
            return rb.getString("o365.report.license_details.license_type_aad");
        }
        if (serviceCode.endsWith("SWAY")) {
            return rb.getString("o365.report.license_details.license_type_sway");
        }
        if (serviceCode.endsWith("INTUNE_O365")) {
            return rb.getString("o365.report.license_details.license_type_intune_o365");
        }
        // Two codes share one key here, and the same pattern repeats below, so several codes can
        // render as the same text.
        if (serviceCode.endsWith("YAMMER_ENTERPRISE") || serviceCode.endsWith("YAMMER_MIDSIZE")) {
            return rb.getString("o365.report.license_details.license_type_yammer");
        }
        if (serviceCode.endsWith("RMS_S_ENTERPRISE")) {
            return rb.getString("o365.report.license_details.license_type_rightsmanagement");
        }
        if (serviceCode.endsWith("OFFICESUBSCRIPTION")) {
            return rb.getString("o365.report.license_details.license_type_officesubscription");
        }
        if (serviceCode.endsWith("SHAREPOINTWAC")) {
            return rb.getString("o365.report.license_details.license_type_sharepoint_online");
        }
        if (serviceCode.endsWith("PROJECTWORKMANAGEMENT")) {
            return rb.getString("o365.report.license_details.license_type_projectworkmanagement");
        }
        if (serviceCode.endsWith("BI_AZURE_P0")) {
            return rb.getString("o365.report.license_details.license_type_bi_azure_p0");
        }
        if (serviceCode.endsWith("BI_AZURE_P2")) {
            return rb.getString("o365.report.license_details.license_type_bi_azure_p2");
        }
        if (serviceCode.endsWith("MCOSTANDARD")) {
            return rb.getString("o365.report.license_details.license_type_mcostandard");
        }
        if (serviceCode.endsWith("SHAREPOINTENTERPRISE")) {
            return rb.getString("o365.report.license_details.license_type_sharepointenterprise");
        }
        // Both plan codes on this line resolve to the enterprise key, so the displayed name does
        // not tell them apart.
        if (serviceCode.endsWith("EXCHANGE_S_ENTERPRISE") || serviceCode.endsWith("EXCHANGE_S_STANDARD")) {
            return rb.getString("o365.report.license_details.license_type_exchange_s_enterprise");
        }
        if (serviceCode.endsWith("MCVOICECONF")) {
            return rb.getString("o365.report.license_details.license_type_mcvoiceconf");
        }
        if (serviceCode.endsWith("EXCHANGE_L_STANDARD") || serviceCode.endsWith("EXCHANGE_S_STANDARD_MIDMARKET")) {
            return rb.getString("o365.report.license_details.license_type_exchange_online_plan1");
        }
        if (serviceCode.endsWith("MCOLITE") || serviceCode.endsWith("MCOSTANDARD_MIDMARKET")) {
            return rb.getString("o365.report.license_details.license_type_lync_plan1");
        }
        if (serviceCode.endsWith("SHAREPOINTLITE") || serviceCode.endsWith("SHAREPOINTENTERPRISE_MIDMARKET")) {
            return rb.getString("o365.report.license_details.license_type_sharepoint_plan1");
        }
        if (serviceCode.endsWith("OFFICE_PRO_PLUS_SUBSCRIPTION_SMBIZ") || serviceCode.endsWith("OFFICESUBSCRIPTION") || serviceCode.endsWith("OFFICESUBSCRIPTION_GOV")) {
            return rb.getString("o365.report.license_details.license_type_office_pro_plus");
        }
        if (serviceCode.endsWith("MIDSIZEPACK")) {
            return rb.getString("o365.report.license_details.license_type_midsizepack");
        }
        if (serviceCode.endsWith("EXCHANGE_S_DESKLESS") || serviceCode.endsWith("EXCHANGE_S_DESKLESS_GOV")) {
            return rb.getString("o365.report.license_details.license_type_exchange_s_deskless");
        }
        if (serviceCode.endsWith("SHAREPOINTDESKLESS") || serviceCode.endsWith("SHAREPOINTDESKLESS_GOV")) {
            return rb.getString("o365.report.license_details.license_type_sharepointdeskless");
        }
        if (serviceCode.endsWith("STANDARDPACK_STUDENT")) {
            return rb.getString("o365.report.license_details.license_type_standardpack_student");
        }
        if (serviceCode.endsWith("STANDARDPACK_FACULTY")) {
            return rb.getString("o365.report.license_details.license_type_standardpack_faculty");
        }
        if (serviceCode.endsWith("STANDARDWOFFPACK_FACULTY")) {
            return rb.getString("o365.report.license_details.license_type_standardwoffpack_faculty");
        }
        if (serviceCode.endsWith("STANDARDWOFFPACK_STUDENT")) {
            return rb.getString("o365.report.license_details.license_type_standardwoffpack_student");
        }
        if (serviceCode.endsWith("STANDARDWOFFPACK_IW_STUDENT")) {
            return rb.getString("o365.report.license_details.license_type_standardwoffpack_iw_student");
        }
        if (serviceCode.endsWith("STANDARDWOFFPACK_IW_FACULTY")) {
            return rb.getString("o365.report.license_details.license_type_standardwoffpack_iw_faculty");
        }
        if (serviceCode.endsWith("EOP_ENTERPRISE_FACULTY")) {
            return rb.getString("o365.report.license_details.license_type_eop_enterprise_faculty");
        }
        if (serviceCode.endsWith("EXCHANGESTANDARD_STUDENT")) {
            return rb.getString("o365.report.license_details.license_type_exchangestandard_student");
        }
        if (serviceCode.endsWith("OFFICESUBSCRIPTION_STUDENT")) {
            return rb.getString("o365.report.license_details.license_type_officesubscription_student");
        }
        if (serviceCode.endsWith("STANDARDPACK_GOV")) {
            return rb.getString("o365.report.license_details.license_type_standardpack_gov");
        }
        if (serviceCode.endsWith("STANDARDWOFFPACK_GOV")) {
            return rb.getString("o365.report.license_details.license_type_standardwoffpack_gov");
        }
        if (serviceCode.endsWith("ENTERPRISEPACK_GOV")) {
            return rb.getString("o365.report.license_details.license_type_enterprisepack_gov");
        }
        if (serviceCode.endsWith("ENTERPRISEWITHSCAL_GOV")) {
            return rb.getString("o365.report.license_details.license_type_enterprisewithscal_gov");
        }
        if (serviceCode.endsWith("DESKLESSPACK_GOV")) {
            return rb.getString("o365.report.license_details.license_type_desklesspack_gov");
        }
        if (serviceCode.endsWith("ESKLESSWOFFPACK_GOV")) {
            return rb.getString("o365.report.license_details.license_type_esklesswoffpack_gov");
        }
        if (serviceCode.endsWith("EXCHANGESTANDARD_GOV")) {
            return rb.getString("o365.report.license_details.license_type_exchangestandard_gov");
        }
        if (serviceCode.endsWith("EXCHANGEENTERPRISE_GOV")) {
            return rb.getString("o365.report.license_details.license_type_exchangeenterprise_gov");
        }
        if (serviceCode.endsWith("MCOSTANDARD_GOV")) {
            return rb.getString("o365.report.license_details.license_type_mcostandard_gov");
        }
        if (serviceCode.endsWith("SHAREPOINTWAC_GOV")) {
            return rb.getString("o365.report.license_details.license_type_sharepointwac_gov");
        }
        if (serviceCode.endsWith("SHAREPOINTENTERPRISE_GOV")) {
            return rb.getString("o365.report.license_details.license_type_sharepointenterprise_gov");
        }
        if (serviceCode.endsWith("EXCHANGE_S_ENTERPRISE_GOV")) {
            return rb.getString("o365.report.license_details.license_type_exchange_s_enterprise_gov");
        }
        if (serviceCode.endsWith("EXCHANGE_S_ARCHIVE_ADDON_GOV")) {
            return rb.getString("o365.report.license_details.license_type_exchange_s_archive_addon_gov");
        }
        // From here on, the tests use shorter, more generic suffixes. They only see codes that
        // none of the more specific tests above already claimed.
        if (serviceCode.endsWith("LITEPACK")) {
            return rb.getString("o365.report.license_details.license_type_litepack");
        }
        if (serviceCode.endsWith("STANDARDPACK")) {
            return rb.getString("o365.report.license_details.license_type_standardpack");
        }
        if (serviceCode.endsWith("STANDARDWOFFPACK")) {
            return rb.getString("o365.report.license_details.license_type_standardwoffpack");
        }
        if (serviceCode.endsWith("DESKLESSPACK")) {
            return rb.getString("o365.report.license_details.license_type_desklesspack");
        }
        if (serviceCode.endsWith("INTUNE_A")) {
            return rb.getString("o365.report.license_details.license_type_intune_a");
        }
        if (serviceCode.endsWith("BI_AZURE_P1")) {
            return rb.getString("o365.report.license_details.license_type_bi_azure_p1");
        }
        if (serviceCode.endsWith("ONEDRIVESTANDARD")) {
            return rb.getString("o365.report.license_details.license_type_onedrivestandard");
        }
        if (serviceCode.endsWith("FLOW_O365_P2")) {
            return rb.getString("o365.report.license_details.license_type_flow_o365_p2");
        }
        if (serviceCode.endsWith("FORMS_PLAN_E3")) {
            return rb.getString("o365.report.license_details.license_type_forms_plan_e3");
        }
        if (serviceCode.endsWith("POWERAPPS_O365_P2")) {
            return rb.getString("o365.report.license_details.license_type_powerapps_o365_p2");
        }
        if (serviceCode.endsWith("TEAMS1")) {
            return rb.getString("o365.report.license_details.license_type_teams1");
        }
        if (serviceCode.endsWith("STREAM_O365_E3")) {
            return rb.getString("o365.report.license_details.license_type_stream_o365_e3");
        }
        // "STREAM" accepts any code ending in those letters, so a new, more specific stream code
        // must be placed above this test to get its own key.
        if (serviceCode.endsWith("STREAM")) {
            return rb.getString("o365.report.license_details.license_type_stream");
        }
        if (serviceCode.endsWith("EXCHANGEENTERPRISE_DE")) {
            return rb.getString("o365.report.license_details.license_type_exchangeenterprise_de");
        }
        if (serviceCode.endsWith("ENTERPRISEPACK_DE")) {
            return rb.getString("o365.report.license_details.license_type_enterprisepack_de");
        }
        if (serviceCode.endsWith("O365_BUSINESS_ESSENTIALS_DE")) {
            return rb.getString("o365.report.license_details.license_type_o365_business_essentials_de");
        }
        if (serviceCode.endsWith("POWER_BI_PRO_DE")) {
            return rb.getString("o365.report.license_details.license_type_power_bi_pro_de");
        }
        if (serviceCode.endsWith("PROJECTPREMIUM_DE")) {
            return rb.getString("o365.report.license_details.license_type_projectpremium_de");
        }
        if (serviceCode.endsWith("EOP_ENTERPRISE_DE")) {
            return rb.getString("o365.report.license_details.license_type_eop_enterprise_de");
        }
        if (serviceCode.endsWith("POWER_BI_PRO_FACULTY_DE")) {
            return rb.getString("o365.report.license_details.license_type_power_bi_pro_faculty_de");
        }
        if (serviceCode.endsWith("SHAREPOINTENTERPRISE_DE")) {
            return rb.getString("o365.report.license_details.license_type_sharepointenterprise_de");
        }
        if (serviceCode.endsWith("MCOPLUSCAL_DE")) {
            return rb.getString("o365.report.license_details.license_type_mcopluscal_de");
        }
        if (serviceCode.endsWith("EQUIVIO_ANALYTICS_FACULTY_DE")) {
            return rb.getString("o365.report.license_details.license_type_equivio_analytics_faculty_de");
        }
        if (serviceCode.endsWith("SHAREPOINTSTORAGE_DE")) {
            return rb.getString("o365.report.license_details.license_type_sharepointstorage_de");
        }
        if (serviceCode.endsWith("O365_BUSINESS_DE")) {
            return rb.getString("o365.report.license_details.license_type_o365_business_de");
        }
        if (serviceCode.endsWith("RIGHTSMANAGEMENT_STANDARD_FACULTY_DE")) {
            return rb.getString("o365.report.license_details.license_type_rightsmanagement_standard_faculty_de");
        }
        if (serviceCode.endsWith("STANDARDWOFFPACK_FACULTY_DE")) {
            return rb.getString("o365.report.license_details.license_type_standardwoffpack_faculty_de");
        }
        if (serviceCode.endsWith("ATP_ENTERPRISE_FACULTY_DE")) {
            return rb.getString("o365.report.license_details.license_type_atp_enterprise_faculty_de");
        }
        if (serviceCode.endsWith("LOCKBOX_FACULTY_DE")) {
            return rb.getString("o365.report.license_details.license_type_lockbox_faculty_de");
        }
        if (serviceCode.endsWith("MCOIMP_DE")) {
            return rb.getString("o365.report.license_details.license_type_mcoimp_de");
        }
        if (serviceCode.endsWith("PROJECTONLINE_PLAN_1_DE")) {
            return rb.getString("o365.report.license_details.license_type_projectonline_plan_1_de");
        }
        if (serviceCode.endsWith("PROJECTESSENTIALS_DE")) {
            return rb.getString("o365.report.license_details.license_type_projectessentials_de");
        }
        if (serviceCode.endsWith("STANDARDPACK_DE")) {
            return rb.getString("o365.report.license_details.license_type_standardpack_de");
        }
        if (serviceCode.endsWith("EQUIVIO_ANALYTICS_DE")) {
            return rb.getString("o365.report.license_details.license_type_equivio_analytics_de");
        }
        if (serviceCode.endsWith("OFFICESUBSCRIPTION_DE")) {
            return rb.getString("o365.report.license_details.license_type_officesubscription_de");
        }
        if (serviceCode.endsWith("LOCKBOX_DE")) {
            return rb.getString("o365.report.license_details.license_type_lockbox_de");
        }
        if (serviceCode.endsWith("ATP_ENTERPRISE_DE")) {
            return rb.getString("o365.report.license_details.license_type_atp_enterprise_de");
        }
        if (serviceCode.endsWith("O365_BUSINESS_PREMIUM_DE")) {
            return rb.getString("o365.report.license_details.license_type_o365_business_premium_de");
        }
        if (serviceCode.endsWith("EXCHANGESTANDARD_DE")) {
            return rb.getString("o365.report.license_details.license_type_exchangestandard_de");
        }
        if (serviceCode.endsWith("EXCHANGEARCHIVE_ADDON_DE")) {
            return rb.getString("o365.report.license_details.license_type_exchangearchive_addon_de");
        }
        if (serviceCode.endsWith("WACONEDRIVESTANDARD_DE")) {
            return rb.getString("o365.report.license_details.license_type_waconedrivestandard_de");
        }
        if (serviceCode.endsWith("EXCHANGEDESKLESS_DE")) {
            return rb.getString("o365.report.license_details.license_type_exchangedeskless_de");
        }
        if (serviceCode.endsWith("MCOSTANDARD_DE")) {
            return rb.getString("o365.report.license_details.license_type_mcostandard_de");
        }
        if (serviceCode.endsWith("WACONEDRIVEENTERPRISE_DE")) {
            return rb.getString("o365.report.license_details.license_type_waconedriveenterprise_de");
        }
        if (serviceCode.endsWith("ENTERPRISEWITHSCAL_DE")) {
            return rb.getString("o365.report.license_details.license_type_enterprisewithscal_de");
        }
        if (serviceCode.endsWith("OFFICESUBSCRIPTION_FACULTY_DE")) {
            return rb.getString("o365.report.license_details.license_type_officesubscription_faculty_de");
        }
        if (serviceCode.endsWith("DESKLESSPACK_DE")) {
            return rb.getString("o365.report.license_details.license_type_desklesspack_de");
        }
        if (serviceCode.endsWith("PROJECTPROFESSIONAL_DE")) {
            return rb.getString("o365.report.license_details.license_type_projectprofessional_de");
        }
        if (serviceCode.endsWith("SHAREPOINTSTANDARD_DE")) {
            return rb.getString("o365.report.license_details.license_type_sharepointstandard_de");
        }
        if (serviceCode.endsWith("VISIOCLIENT_DE")) {
            return rb.getString("o365.report.license_details.license_type_visioclient_de");
        }
        if (serviceCode.endsWith("EXCHANGESTANDARD_DE")) {
            return rb.getString("o365.report.license_details.license_type_exchangestandard_de");
        }
        if (serviceCode.endsWith("O365_BUSINESS_DE")) {
            return rb.getString("o365.report.license_details.license_type_o365_business_de");
        }
        if (serviceCode.endsWith("O365_BUSINESS_PREMIUM_DE")) {
            return rb.getString("o365.report.license_details.license_type_o365_business_premium_de");
        }
        if (serviceCode.endsWith("O365_BUSINESS_ESSENTIALS_DE")) {
            return rb.getString("o365.report.license_details.license_type_o365_business_essentials_de");
        }
        if (serviceCode.endsWith("MCOSTANDARD_DE")) {
            return rb.getString("o365.report.license_details.license_type_mcostandard_de");
        }
        if (serviceCode.endsWith("TEAMS_COMMERCIAL_TRIAL")) {
            return rb.getString("o365.report.license_details.license_type_teams_commercial_trial");
        }
        // Keys from this test through the WIN10_PRO_ENT_SUB entry leave out the "license_type_"
        // part; from AAD_SMB on, that part returns. A new entry must use the key exactly as it
        // exists in the bundle.
        if (serviceCode.endsWith("KAIZALA_O365_P3")) {
            return rb.getString("o365.report.license_details.kaizala_o365_p3");
        }
        if (serviceCode.endsWith("MYANALYTICS_P2")) {
            return rb.getString("o365.report.license_details.myanalytics_p2");
        }
        if (serviceCode.endsWith("BPOS_S_TODO_2")) {
            return rb.getString("o365.report.license_details.bpos_s_todo_2");
        }
        if (serviceCode.endsWith("MICROSOFT_SEARCH")) {
            return rb.getString("o365.report.license_details.microsoft_search");
        }
        if (serviceCode.endsWith("WHITEBOARD_PLAN2")) {
            return rb.getString("o365.report.license_details.whiteboard_plan2");
        }
        if (serviceCode.endsWith("MIP_S_CLP1")) {
            return rb.getString("o365.report.license_details.mip_s_clp1");
        }
        if (serviceCode.endsWith("FLOW_P2_VIRAL_REAL")) {
            return rb.getString("o365.report.license_details.flow_p2_viral_real");
        }
        if (serviceCode.endsWith("DYN365_CDS_VIRAL")) {
            return rb.getString("o365.report.license_details.dyn365_cds_viral");
        }
        if (serviceCode.endsWith("POWERAPPS_P2_VIRAL")) {
            return rb.getString("o365.report.license_details.powerapps_p2_viral");
        }
        if (serviceCode.endsWith("FLOW_P2_VIRAL")) {
            return rb.getString("o365.report.license_details.flow_p2_viral");
        }
        if (serviceCode.endsWith("FLOW_O365_P1")) {
            return rb.getString("o365.report.license_details.flow_o365_p1");
        }
        if (serviceCode.endsWith("POWERAPPS_O365_P1")) {
            return rb.getString("o365.report.license_details.powerapps_o365_p1");
        }
        if (serviceCode.endsWith("ADALLOM_S_DISCOVERY")) {
            return rb.getString("o365.report.license_details.adallom_s_discovery");
        }
        if (serviceCode.endsWith("KAIZALA_STANDALONE")) {
            return rb.getString("o365.report.license_details.kaizala_standalone");
        }
        if (serviceCode.endsWith("BPOS_S_TODO_3")) {
            return rb.getString("o365.report.license_details.bpos_s_todo_3");
        }
        if (serviceCode.endsWith("MIP_S_CLP2")) {
            return rb.getString("o365.report.license_details.mip_s_clp2");
        }
        if (serviceCode.endsWith("INFORMATION_BARRIERS")) {
            return rb.getString("o365.report.license_details.information_barriers");
        }
        if (serviceCode.endsWith("MIP_S_CLP1")) {
            return rb.getString("o365.report.license_details.mip_s_clp1");
        }
        if (serviceCode.endsWith("EQUIVIO_ANALYTICS")) {
            return rb.getString("o365.report.license_details.equivio_analytics");
        }
        if (serviceCode.endsWith("PREMIUM_ENCRYPTION")) {
            return rb.getString("o365.report.license_details.premium_encryption");
        }
        if (serviceCode.endsWith("FLOW_O365_P3")) {
            return rb.getString("o365.report.license_details.flow_o365_p3");
        }
        if (serviceCode.endsWith("WHITEBOARD_PLAN3")) {
            return rb.getString("o365.report.license_details.whiteboard_plan3");
        }
        if (serviceCode.endsWith("POWERAPPS_O365_P3")) {
            return rb.getString("o365.report.license_details.powerapps_o365_p3");
        }
        if (serviceCode.endsWith("ATP_ENTERPRISE")) {
            return rb.getString("o365.report.license_details.atp_enterprise");
        }
        if (serviceCode.endsWith("EXCHANGE_ANALYTICS")) {
            return rb.getString("o365.report.license_details.exchange_analytics");
        }
        if (serviceCode.endsWith("LOCKBOX_ENTERPRISE")) {
            return rb.getString("o365.report.license_details.lockbox_enterprise");
        }
        if (serviceCode.endsWith("FORMS_PLAN_E5")) {
            return rb.getString("o365.report.license_details.forms_plan_e5");
        }
        if (serviceCode.endsWith("STREAM_O365_E5")) {
            return rb.getString("o365.report.license_details.stream_o365_e5");
        }
        if (serviceCode.endsWith("THREAT_INTELLIGENCE")) {
            return rb.getString("o365.report.license_details.threat_intelligence");
        }
        if (serviceCode.endsWith("PAM_ENTERPRISE")) {
            return rb.getString("o365.report.license_details.pam_enterprise");
        }
        if (serviceCode.endsWith("MCOEV")) {
            return rb.getString("o365.report.license_details.mcoev");
        }
        // Catch-all for codes ending in "DESKLESS". The two deskless codes tested near the top
        // already returned their own keys, so only other deskless codes land here.
        if (serviceCode.endsWith("DESKLESS")) {
            return rb.getString("o365.report.license_details.deskless");
        }
        if (serviceCode.endsWith("WINDOWS_STORE")) {
            return rb.getString("o365.report.license_details.windows_store");
        }
        if (serviceCode.endsWith("EMSPREMIUM")) {
            return rb.getString("o365.report.license_details.emspremium");
        }
        if (serviceCode.endsWith("ADALLOM_S_STANDALONE")) {
            return rb.getString("o365.report.license_details.adallom_s_standalone");
        }
        // "ATA" is a three-letter suffix, so any remaining code that ends in it maps to this key.
        // A more specific code ending the same way must be tested above this line.
        if (serviceCode.endsWith("ATA")) {
            return rb.getString("o365.report.license_details.ata");
        }
        if (serviceCode.endsWith("RMS_S_PREMIUM")) {
            return rb.getString("o365.report.license_details.rms_s_premium");
        }
        if (serviceCode.endsWith("RMS_S_PREMIUM2")) {
            return rb.getString("o365.report.license_details.rms_s_premium2");
        }
        if (serviceCode.endsWith("ADALLOM_STANDALONE")) {
            return rb.getString("o365.report.license_details.adallom_standalone");
        }
        if (serviceCode.endsWith("MCO_TEAMS_IW")) {
            return rb.getString("o365.report.license_details.mco_teams_iw");
        }
        if (serviceCode.endsWith("ADALLOM_S_O365")) {
            return rb.getString("o365.report.license_details.adallom_s_o365");
        }
        if (serviceCode.endsWith("WIN10_PRO_ENT_SUB")) {
            // The key name differs from the code it matches, so bundle text has to be added under
            // the key as written here, not under the code.
            return rb.getString("o365.report.license_details.win_10_ent_pro");
        }
        if (serviceCode.endsWith("AAD_SMB")) {
            return rb.getString("o365.report.license_details.license_type_aad_smb");
        }
        if (serviceCode.endsWith("OFFICE_BUSINESS")) {
            return rb.getString("o365.report.license_details.license_type_office_business");
        }
        if (serviceCode.endsWith("WHITEBOARD_PLAN1")) {
            return rb.getString("o365.report.license_details.license_type_whiteboard_plan1");
        }
        if (serviceCode.endsWith("O365_SB_RELATIONSHIP_MANAGEMENT")) {
            return rb.getString("o365.report.license_details.license_type_o365_sb_relationship_management");
        }
        if (serviceCode.endsWith("FORMS_PLAN_E1")) {
            return rb.getString("o365.report.license_details.license_type_forms_plan_e1");
        }
        if (serviceCode.endsWith("STREAM_O365_E1")) {
            return rb.getString("o365.report.license_details.license_type_stream_o365_e1");
        }
        if (serviceCode.endsWith("EXCHANGE_S_ARCHIVE_ADDON")) {
            return rb.getString("o365.report.license_details.license_type_exchange_s_archive_addon");
        }
        if (serviceCode.endsWith("MICROSOFTBOOKINGS")) {
            return rb.getString("o365.report.license_details.license_type_microsoftbookings");
        }
        // Like "ATA", this short suffix catches any leftover code that ends in it.
        if (serviceCode.endsWith("SPB")) {
            return rb.getString("o365.report.license_details.license_type_spb");
        }
        if (serviceCode.endsWith("DYNAMICS_365_ONBOARDING_SKU")) {
            return rb.getString("o365.report.license_details.license_type_dynamics_365_onboarding_sku");
        }
        if (serviceCode.endsWith("SPE_E5_NOPSTNCONF")) {
            return rb.getString("o365.report.license_details.license_type_spe_e5_nopstnconf");
        }
        // When no test matches, the raw code itself is returned, not a key, so unknown plans are
        // shown as their code.
        return serviceCode;
    }

    /**
     * Converts any value to a long and never throws or returns null. The result 0 stands for null,
     * empty, unparseable input and genuine zero alike. Numbers are truncated toward zero: 2.9
     * gives 2 and -1.5 gives -1.
     */
    public static Long getLongOfObject(final Object size) {
        if (size == null) {
            return 0L;
        }
        if (size instanceof Number) {
            return ((Number) size).longValue();
        }
        // The string must start with an optional sign followed by a digit; the pattern allows
        // anything after that and leaves it to Double to judge. Example: "1.5E3" passes both
        // checks and becomes 1500; "12 MB" passes the pattern but fails parsing and gives 0; " 12"
        // with a leading space fails the pattern. PowerShellUtil.isNullString is tested before the
        // pattern.
        if (size instanceof String && !PowerShellUtil.isNullString((String) size) && ((String) size).matches("[+-]?[0-9].*")) {
            try {
                // Parsing through Double accepts decimals and exponents. Values beyond the long
                // range saturate at Long.MAX_VALUE or Long.MIN_VALUE when narrowed by longValue.
                final Double val = new Double((String) size);
                return val.longValue();
            }
            catch (final NumberFormatException ex) {
                // Reached for text such as "12 MB", which starts with a digit but is not a
                // complete number.
                return 0L;
            }
        }
        // Any other type, such as a Boolean, also maps to 0.
        return 0L;
    }

    /**
     * Treats both the text "unlimited" (any case) and the number -1 as unlimited. The text "-1"
     * also counts.
     */
    public static boolean isUnlimitedValue(final Object size) {
        if (size instanceof String) {
            // Only the "-1" test trims, so " unlimited" with a leading space is false. "-1.0" is
            // also false, because strings never reach the numeric path below.
            return ((String) size).equalsIgnoreCase("unlimited") || "-1".equals(((String) size).trim());
        }
        // Non-strings go through the truncating conversion, so a Double of -1.5 becomes -1 and
        // counts as unlimited. Null becomes 0 and does not.
        return getLongOfObject(size) == -1L;
    }

    /**
     * Whole kilobytes by integer division, rounded down: 1536 gives "1 KB" and 1023 gives "0 KB".
     * Zero, negatives (including the -1 unlimited marker) and unparseable input all give "0 KB".
     */
    public static String getBytesInKB(final Object size) {
        final Long val = getLongOfObject(size);
        return (val > 0L) ? (val / 1024L + " KB") : "0 KB";
    }

    /**
     * Divides by 1048576 (1024 × 1024) and rounds down, so 5000000 gives "4 MB". Non-positive or
     * unparseable input gives "0 MB".
     */
    public static String getBytesInMB(final Object size) {
        final Long val = getLongOfObject(size);
        return (val > 0L) ? (val / 1048576L + " MB") : "0 MB";
    }

    /**
     * Same conversion, with the bundle resolved for userId. This is the same user whose date
     * format the date branches use.
     */
    public static Object getDisplayValueForDBValue(final int dataType, final String fieldValue, final String paramName, final Long userId, final boolean forExport) {
        return getDisplayValueForDBValue(dataType, fieldValue, paramName, userId, forExport, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * Picks a display form from the column's data type code. The return type is Object because
     * branches return a String, a JSONArray, a raw table cell, or null, which comes only from a
     * failed multi-select read. Several cases fall through into the next one on purpose. Each case
     * either returns or breaks to the final line, which returns the input unchanged.
     */
    public static Object getDisplayValueForDBValue(final int dataType, String fieldValue, final String paramName, final Long userId, final boolean forExport, final com.calvodex.ads.fw.i18n.ADSResourceBundle rb) {
        // StringUtils.isBlank treats null, "" and whitespace-only text as blank, so "   " also
        // yields "".
        if (StringUtils.isBlank(fieldValue)) {
            return "";
        }
        // Checked before the switch so that getColumnDataType is only given a code that
        // ColumnDataType accepts.
        if (!ColumnDataType.isValidEnum(dataType)) {
            return fieldValue;
        }
        switch (ColumnDataType.getColumnDataType(dataType)) {
            case SINGLE_SELECT: {
                // Looks for the stored row whose SERVER_VALUE is this value and whose PARAM_NAME
                // is the caller's parameter; the two criteria are joined with and.
                Criteria selectCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "SERVER_VALUE"), fieldValue, 0);
                final Criteria c = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), paramName, 0);
                selectCriteria = selectCriteria.and(c);
                try {
                    // If several rows match, only the first row the persistence layer returns is
                    // used.
                    final DataObject obj = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", selectCriteria);
                    if (!obj.isEmpty()) {
                        final Row row = obj.getFirstRow("ADSTemplateCompDefaultValues");
                        // The row's CLIENT_VALUE plus "_action" is tried as a bundle key first;
                        // for example, a CLIENT_VALUE of "Delete" gives the key "Delete_action".
                        // The raw CLIENT_VALUE is returned only when the bundle lacks that key.
                        final String actionKey = row.get("CLIENT_VALUE") + "_action";
                        if (rb.containsKey(actionKey)) {
                            return rb.getString(actionKey);
                        }
                        return row.get("CLIENT_VALUE");
                    }
                }
                catch (final DataAccessException e) {
                    // On a read failure, the break leaves the switch and the input comes back
                    // unchanged at the end of the method, skipping the fallback lookups.
                    UIDataHandler.logger.log(Level.INFO, e.getMessage(), e);
                    break;
                }
                // no match: falls through to the country lookup
            }
            case ISO2_COUNTRY_CODE: {
                // Same table, but PARAM_NAME is fixed to "UsageLocation", so a single-select value
                // with no row of its own can come back as a country entry. Here CLIENT_VALUE is
                // returned without translation.
                Criteria selectCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "SERVER_VALUE"), fieldValue, 0);
                final Criteria c = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), "UsageLocation", 0);
                selectCriteria = selectCriteria.and(c);
                try {
                    final DataObject obj = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", selectCriteria);
                    if (!obj.isEmpty()) {
                        final Row row = obj.getFirstRow("ADSTemplateCompDefaultValues");
                        return row.get("CLIENT_VALUE");
                    }
                }
                catch (final DataAccessException e) {
                    UIDataHandler.logger.log(Level.INFO, e.getMessage(), e);
                    break;
                }
                // no match: falls through to the multi-value lookup
            }
            case MULTI_SELECT: {
                // Splits on bare commas without trimming, so "a, b" searches for "a" and " b".
                // PARAM_NAME is still the caller's, even when this case is reached by falling
                // through from the country lookup.
                final String[] vals = fieldValue.split(",");
                final Criteria c2= new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), paramName, 0);

                // A single query covers every split value, using the array form of the
                // SERVER_VALUE criteria.
                Criteria multiSelectCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "SERVER_VALUE"), vals, 8).and(c2);
                try {
                    final DataObject obj = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", multiSelectCriteria);
                    if (!obj.isEmpty()) {
                        final Iterator<Row> rows = obj.getRows("ADSTemplateCompDefaultValues");
                        // The HashSet drops repeated labels but gives no defined order, so "a,b"
                        // may come back as "A,B" or "B,A". Each CLIENT_VALUE goes straight to
                        // rb.getString, whereas the single-select branch checks containsKey first.
                        Set<String> valsSet = new HashSet<String>();
                        while (rows.hasNext()) {
                            final Row row = rows.next();
                            valsSet.add(rb.getString((String) row.get("CLIENT_VALUE")));
                        }
                        // Labels are joined with bare commas, and the hasNext check keeps a
                        // trailing comma off.
                        String clientValue = "";
                        for (Iterator<String> valsItr = valsSet.iterator(); valsItr.hasNext(); ) {
                            clientValue += valsItr.next();
                            if (valsItr.hasNext()) {
                                clientValue += ",";
                            }
                        }
                        return clientValue;
                    }
                    // When no rows match, the break leads to the final line, which returns the
                    // input unchanged.
                    break;
                }
                catch (final DataAccessException e2) {
                    UIDataHandler.logger.log(Level.INFO, "UIDataHandler::While customizing data for UI::MULTI_SELECT::" + paramName, e2);
                    // This is the only path in the method that returns null, so callers must
                    // handle it.
                    return null;
                }
            }
            // An unlimited value returns the key itself, untranslated. Any other value is not
            // parsed and simply gets the translated days word: "30" gives "30", a space, and the
            // bundle text for o365.mgmt.input.common.days.
            case NO_OF_DAYS: {
                if (isUnlimitedValue(fieldValue)) {
                    return "o365.mgmt.input.common.unlimited";
                }
                return fieldValue + " " + rb.getString("o365.mgmt.input.common.days");
            }
            case ENABLED_OR_DISABLED:
            case ENABLED_OR_DISABLED_NA: {
                // True is tested before "n_a" and false, so a value that isPowerShellTrue accepts
                // wins. Each result here is a resource key, not text, and unrecognised values come
                // back unchanged.
                if (PowerShellUtil.isPowerShellTrue(fieldValue)) {
                    return "o365.input_fields.enabled";
                }
                if (fieldValue.equalsIgnoreCase("n_a")) {
                    return "o365.input_fields.n_a";
                }
                if (PowerShellUtil.isPowerShellFalse(fieldValue)) {
                    return "o365.input_fields.disabled";
                }
                return fieldValue;
            }
            case SIZE_IN_KB:
            case SIZE_IN_MB:
            case SIZE_IN_BYTES: {
                // All three units share this path: the parsed number goes to
                // DataHandler.getUICustomizedSize as it is, whatever unit the column holds.
                // Unparseable text arrives there as 0.
                if (isUnlimitedValue(fieldValue)) {
                    return "o365.mgmt.input.common.unlimited";
                }
                final Long size = getLongOfObject(fieldValue);
                return DataHandler.getUICustomizedSize(size);
            }
            // Unlike the neighbouring flag branches, this one has no "n_a" case, so "n_a" comes
            // back unchanged.
            case YES_OR_NO: {
                if (PowerShellUtil.isPowerShellTrue(fieldValue)) {
                    return "o365.input_fields.yes";
                }
                if (PowerShellUtil.isPowerShellFalse(fieldValue)) {
                    return "o365.input_fields.no";
                }
                return fieldValue;
            }
            case BOOLEAN:
            case TRUE_OR_FALSE:
            case TRUE_OR_FALSE_NA: {
                // The tests run in order true, false, then "n_a"; anything else is returned
                // unchanged.
                if (PowerShellUtil.isPowerShellTrue(fieldValue)) {
                    return "o365.input_fields.true";
                }
                if (PowerShellUtil.isPowerShellFalse(fieldValue)) {
                    return "o365.input_fields.false";
                }
                if (fieldValue.equalsIgnoreCase("n_a")) {
                    return "o365.input_fields.n_a";
                }
                return fieldValue;
            }
            // The stored value is a JSON array of license objects. Each object has a LICENSE_NAME
            // and a SERVICES value that is read as a string and re-parsed as a JSON array of
            // service codes.
            case O365_LICENSES: {
                try {
                    if (!forExport) {
                        // UI form: each license object is changed in place, and the same array is
                        // returned, so the client receives structured data rather than text.
                        final JSONArray licenses = new JSONArray(fieldValue);
                        for (int i = 0; i < licenses.length(); ++i) {
                            final JSONObject license = licenses.getJSONObject(i);
                            final String licenseName = license.getString("LICENSE_NAME");
                            // The SKU is the part after the last colon, upper-cased:
                            // "tenant:enterprisepack" gives "ENTERPRISEPACK". With no colon,
                            // lastIndexOf returns -1, the substring starts at 0, and the whole
                            // name is used. The result of getDispNameForAccountSKU is then looked
                            // up as a bundle key.
                            license.put("CLIENT_VALUE", rb.getString(DataHandler.getDispNameForAccountSKU(licenseName.substring(licenseName.lastIndexOf(":") + 1).toUpperCase())));
                            final JSONArray services = new JSONArray(license.getString("SERVICES"));
                            final JSONArray serviceDetails = new JSONArray();
                            for (int j = 0; j < services.length(); ++j) {
                                final String serviceCode = services.getString(j);
                                // SERVICES, a string until now, is replaced by an array of objects
                                // that each carry only CLIENT_VALUE, the service's display name.
                                // The original codes are not kept.
                                serviceDetails.put(new JSONObject().put("CLIENT_VALUE", getServiceNameFromCode(serviceCode, rb)));
                            }
                            license.put("SERVICES", serviceDetails);
                        }
                        return licenses;
                    }
                    // Export form: a single line of text such as "Name A (Svc 1, Svc 2), Name B
                    // (Svc 3)"; a license with no services still gets "Name A ()". A failure here
                    // returns the raw value without the SEVERE log written by the outer catch.
                    try {
                        final StringBuilder builder = new StringBuilder();
                        final JSONArray licenses = new JSONArray(fieldValue);
                        for (int i = 0; i < licenses.length(); ++i) {
                            final JSONObject license = licenses.getJSONObject(i);
                            final String licenseName = license.getString("LICENSE_NAME");
                            builder.append(rb.getString(DataHandler.getDispNameForAccountSKU(licenseName.substring(licenseName.lastIndexOf(":") + 1).toUpperCase())));
                            final JSONArray services = new JSONArray(license.getString("SERVICES"));
                            builder.append(" ").append("(");
                            // k counts the services written for this license, so the ", "
                            // separator goes only between them; it restarts at 0 for each license.
                            int k = 0;
                            for (int j = 0; j < services.length(); ++j) {
                                final String serviceCode2 = services.getString(j);
                                if (k > 0) {
                                    builder.append(", ");
                                }
                                builder.append(getServiceNameFromCode(serviceCode2, rb));
                                ++k;
                            }
                            builder.append(")");
                            // No separator is added after the last license.
                            if (i < licenses.length() - 1) {
                                builder.append(", ");
                            }
                        }
                        return builder.toString();
                    }
                    catch (final Exception ex) {
                        return fieldValue;
                    }
                }
                catch (final Exception e3) {
                    // Only failures from the UI form reach this catch, because the export form
                    // catches its own; the raw JSON text is returned.
                    UIDataHandler.logger.log(Level.SEVERE, "getDisplayValueForDBValue -> O365_LICENSES", e3);
                    return fieldValue;
                }
            }
            case GROUPS:
            case USERS_LIST: {
                try {
                    // Exports keep the comma-joined text as stored. The UI gets a JSON array of
                    // the untrimmed parts, so "g1, g2" yields "g1" and " g2".
                    if (forExport) {
                        return fieldValue;
                    }
                    return new JSONArray(Arrays.asList(fieldValue.split(",")));
                }catch (final Exception ex2){
                    return fieldValue;
                }
            }
            // The position of default does not affect matching, and because it returns, it never
            // falls into the date cases below.
            default: {
                return fieldValue;
            }
            // The value must contain a comma: with none, lastIndexOf returns -1 and substring
            // throws StringIndexOutOfBoundsException outside any try. For example, "A,B,C" keeps
            // "A,B" and then falls into the date-range formatting. The parameter is reassigned
            // here, which is why it is not final.
            case FUTURE_DATE:
            case GMT_DATE_FUTURE: {
                // drop the part after the last comma, then format like a date range
                fieldValue = fieldValue.substring(0, fieldValue.lastIndexOf(","));
            }
            // Values from the two future-date cases arrive here already trimmed.
            case DATE_RANGE: {
                String val ="";
                try {
                	// Each part becomes a formatted date, and " - " goes only between parts, so a
                	// value with two numbers gives two formatted dates joined by " - ".
                	if (PowerShellUtil.isNumberArray(fieldValue)) {
                    // epoch millis, formatted in GMT with the user's date format
                    String[] dates = fieldValue.split(",");
                    for (int itr=0; itr<dates.length;itr++) {
                        SimpleDateFormat gmtDateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
                        // The zone is forced to GMT after the formatter is fetched, whatever zone
                        // the user's format carries, so the output does not shift with the
                        // server's zone.
                        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        if(itr != (dates.length-1)) {
                            val = val+gmtDateFormat.format(new Date(Long.parseLong(dates[itr])))+" - ";
                        } else {
                            val = val+gmtDateFormat.format(new Date(Long.parseLong(dates[itr])));
                        }
                    }
                    return val;
                  }
                  else {
                	  // Non-numeric parts are joined as they are, so "a,b" gives "a - b".
                	  String[] dates = fieldValue.split(",");
                      for (int itr=0; itr<dates.length;itr++) {
                          if(itr != (dates.length-1)) {
                              val = val+dates[itr]+" - ";
                          } else {
                              val = val+dates[itr];
                          }
                      }
                      return val;
                  }
                }
                catch (final Exception ne) {
                    // Any failure, such as a part too large for Long.parseLong, returns the
                    // current fieldValue. For the future-date cases, that is the trimmed value,
                    // not the original input.
                    return fieldValue;
                }
            }
        }
        // Reached only through a break: a read failure in the single-select or country lookup, or
        // a multi-select query that found no rows.
        return fieldValue;
    }
}
