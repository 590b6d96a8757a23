/*
 * Converts setting values between three forms, the stored database value, the localized text shown
 * in the UI and the argument text passed to PowerShell, choosing the rule from an ObjectType
 * constant name given as a string; it also turns license service codes into localized display
 * names. The numeric paths all rest on getLongOfObject, which maps anything unparsable to 0, and
 * on isUnlimitedValue, which treats "unlimited" or -1 as the unlimited marker. Sizes are stored in
 * bytes for every size type, because getDBValueForDisplayValue scales KB and MB input up and the
 * other two methods read the stored number without scaling. The only shared state is
 * defaultUserId, filled once when the class loads and used to pick a resource bundle for the
 * overloads that take none.
 */
package com.calvodex.o365.server.management.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.ObjectType;
import com.calvodex.o365.server.management.components.LayoutConstants;
import com.calvodex.o365.server.reports.db.DataHandler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; nothing here is per instance, so every caller shares defaultUserId
 * and the same conversion rules.
 */
public class UIDataHandler implements LayoutConstants {

	/**
	 * Set once by the static block below and read by the overloads that take no resource bundle;
	 * it stays null if the admin id lookup throws, because that exception is only printed.
	 */
	public static Long defaultUserId;

	static {
		try {
			// Runs once at class load, before any method here can be called, so the bundle
			// overloads see whatever value this lookup produced.
			defaultUserId = RoleHandler.getDefaultAdminUserId();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getServiceNameFromCode(String serviceCode) {
		// Same mapping as the two-argument overload, localized with the bundle for the default
		// admin user rather than for the caller.
		return getServiceNameFromCode(serviceCode, HDTAuthHandler.getDefaultADSResourceBundle(defaultUserId));
	}

	//	Falls back to the service code itself when no display name is mapped
	public static String getServiceNameFromCode(String serviceCode, ADSResourceBundle rb) {
		// Each test is a suffix match and the first match wins, so a code with anything in front
		// of a known suffix, such as "ABC:SWAY", gets the same label as "SWAY"; serviceCode must
		// not be null, because endsWith is called on it.
		if (serviceCode.endsWith("RMS_S_ADHOC")) {
			return rb.getString("o365.report.license_details.license_type_rms_adhoc");
		} else if (serviceCode.endsWith("AAD_PREMIUM_P2")) {
			return rb.getString("o365.report.license_details.license_type_aad_p2");
		} else if (serviceCode.endsWith("MFA_PREMIUM")) {
			return rb.getString("o365.report.license_details.license_type_mfa");
		} else if (serviceCode.endsWith("AAD_PREMIUM")) {
			return rb.getString("o365.report.license_details.license_type_aad");
		} else if (serviceCode.endsWith("SWAY")) {
			return rb.getString("o365.report.license_details.license_type_sway");
		} else if (serviceCode.endsWith("INTUNE_O365")) {
			return rb.getString("o365.report.license_details.license_type_intune_o365");
		} else if (serviceCode.endsWith("YAMMER_ENTERPRISE") || serviceCode.endsWith("YAMMER_MIDSIZE")) {
			return rb.getString("o365.report.license_details.license_type_yammer");
		} else if (serviceCode.endsWith("RMS_S_ENTERPRISE")) {
			return rb.getString("o365.report.license_details.license_type_rightsmanagement");
		} else if (serviceCode.endsWith("OFFICESUBSCRIPTION")) {
			return rb.getString("o365.report.license_details.license_type_officesubscription");
		} else if (serviceCode.endsWith("SHAREPOINTWAC")) {
			return rb.getString("o365.report.license_details.license_type_sharepoint_online");
		} else if (serviceCode.endsWith("PROJECTWORKMANAGEMENT")) {
			return rb.getString("o365.report.license_details.license_type_projectworkmanagement");
		} else if (serviceCode.endsWith("BI_AZURE_P0")) {
			return rb.getString("o365.report.license_details.license_type_bi_azure_p0");
		} else if (serviceCode.endsWith("BI_AZURE_P2")) {
			return rb.getString("o365.report.license_details.license_type_bi_azure_p2");
		} else if (serviceCode.endsWith("MCOSTANDARD")) {
			return rb.getString("o365.report.license_details.license_type_mcostandard");
		} else if (serviceCode.endsWith("SHAREPOINTENTERPRISE")) {
			return rb.getString("o365.report.license_details.license_type_sharepointenterprise");
		} else if (serviceCode.endsWith("EXCHANGE_S_ENTERPRISE") || serviceCode.endsWith("EXCHANGE_S_STANDARD")) {
			return rb.getString("o365.report.license_details.license_type_exchange_s_enterprise");
		} else if (serviceCode.endsWith("MCVOICECONF")) {
			return rb.getString("o365.report.license_details.license_type_mcvoiceconf");
		} else if (serviceCode.endsWith("EXCHANGE_L_STANDARD") || serviceCode.endsWith("EXCHANGE_S_STANDARD_MIDMARKET")) {
			return rb.getString("o365.report.license_details.license_type_exchange_online_plan1");
		} else if (serviceCode.endsWith("MCOLITE") || serviceCode.endsWith("MCOSTANDARD_MIDMARKET")) {
			return rb.getString("o365.report.license_details.license_type_lync_plan1");
		} else if (serviceCode.endsWith("SHAREPOINTLITE") || serviceCode.endsWith("SHAREPOINTENTERPRISE_MIDMARKET")) {
			return rb.getString("o365.report.license_details.license_type_sharepoint_plan1");
		} else if (serviceCode.endsWith("OFFICE_PRO_PLUS_SUBSCRIPTION_SMBIZ") || serviceCode.endsWith("OFFICESUBSCRIPTION") || serviceCode.endsWith("OFFICESUBSCRIPTION_GOV")) {
			return rb.getString("o365.report.license_details.license_type_office_pro_plus");
		} else if (serviceCode.endsWith("MIDSIZEPACK")) {
			return rb.getString("o365.report.license_details.license_type_midsizepack");
		} else if (serviceCode.endsWith("EXCHANGE_S_DESKLESS") || serviceCode.endsWith("EXCHANGE_S_DESKLESS_GOV")) {
			return rb.getString("o365.report.license_details.license_type_exchange_s_deskless");
		} else if (serviceCode.endsWith("SHAREPOINTDESKLESS") || serviceCode.endsWith("SHAREPOINTDESKLESS_GOV")) {
			return rb.getString("o365.report.license_details.license_type_sharepointdeskless");
		} else if (serviceCode.endsWith("STANDARDPACK_STUDENT")) {
			return rb.getString("o365.report.license_details.license_type_standardpack_student");
		} else if (serviceCode.endsWith("STANDARDPACK_FACULTY")) {
			return rb.getString("o365.report.license_details.license_type_standardpack_faculty");
		} else if (serviceCode.endsWith("STANDARDWOFFPACK_FACULTY")) {
			return rb.getString("o365.report.license_details.license_type_standardwoffpack_faculty");
		} else if (serviceCode.endsWith("STANDARDWOFFPACK_STUDENT")) {
			return rb.getString("o365.report.license_details.license_type_standardwoffpack_student");
		} else if (serviceCode.endsWith("STANDARDWOFFPACK_IW_STUDENT")) {
			return rb.getString("o365.report.license_details.license_type_standardwoffpack_iw_student");
		} else if (serviceCode.endsWith("STANDARDWOFFPACK_IW_FACULTY")) {
			return rb.getString("o365.report.license_details.license_type_standardwoffpack_iw_faculty");
		} else if (serviceCode.endsWith("EOP_ENTERPRISE_FACULTY")) {
			return rb.getString("o365.report.license_details.license_type_eop_enterprise_faculty");
		} else if (serviceCode.endsWith("EXCHANGESTANDARD_STUDENT")) {
			return rb.getString("o365.report.license_details.license_type_exchangestandard_student");
		} else if (serviceCode.endsWith("OFFICESUBSCRIPTION_STUDENT")) {
			return rb.getString("o365.report.license_details.license_type_officesubscription_student");
		} else if (serviceCode.endsWith("STANDARDPACK_GOV")) {
			return rb.getString("o365.report.license_details.license_type_standardpack_gov");
		} else if (serviceCode.endsWith("STANDARDWOFFPACK_GOV")) {
			return rb.getString("o365.report.license_details.license_type_standardwoffpack_gov");
		} else if (serviceCode.endsWith("ENTERPRISEPACK_GOV")) {
			return rb.getString("o365.report.license_details.license_type_enterprisepack_gov");
		} else if (serviceCode.endsWith("ENTERPRISEWITHSCAL_GOV")) {
			return rb.getString("o365.report.license_details.license_type_enterprisewithscal_gov");
		} else if (serviceCode.endsWith("DESKLESSPACK_GOV")) {
			return rb.getString("o365.report.license_details.license_type_desklesspack_gov");
		} else if (serviceCode.endsWith("ESKLESSWOFFPACK_GOV")) {
			return rb.getString("o365.report.license_details.license_type_esklesswoffpack_gov");
		} else if (serviceCode.endsWith("EXCHANGESTANDARD_GOV")) {
			return rb.getString("o365.report.license_details.license_type_exchangestandard_gov");
		} else if (serviceCode.endsWith("EXCHANGEENTERPRISE_GOV")) {
			return rb.getString("o365.report.license_details.license_type_exchangeenterprise_gov");
		} else if (serviceCode.endsWith("MCOSTANDARD_GOV")) {
			return rb.getString("o365.report.license_details.license_type_mcostandard_gov");
		} else if (serviceCode.endsWith("SHAREPOINTWAC_GOV")) {
			return rb.getString("o365.report.license_details.license_type_sharepointwac_gov");
		} else if (serviceCode.endsWith("SHAREPOINTENTERPRISE_GOV")) {
			return rb.getString("o365.report.license_details.license_type_sharepointenterprise_gov");
		} else if (serviceCode.endsWith("EXCHANGE_S_ENTERPRISE_GOV")) {
			return rb.getString("o365.report.license_details.license_type_exchange_s_enterprise_gov");
		} else if (serviceCode.endsWith("EXCHANGE_S_ARCHIVE_ADDON_GOV")) {
			return rb.getString("o365.report.license_details.license_type_exchange_s_archive_addon_gov");
		} else if (serviceCode.endsWith("LITEPACK")) {
			return rb.getString("o365.report.license_details.license_type_litepack");
		} else if (serviceCode.endsWith("STANDARDPACK")) {
			return rb.getString("o365.report.license_details.license_type_standardpack");
		} else if (serviceCode.endsWith("STANDARDWOFFPACK")) {
			return rb.getString("o365.report.license_details.license_type_standardwoffpack");
		} else if (serviceCode.endsWith("DESKLESSPACK")) {
			return rb.getString("o365.report.license_details.license_type_desklesspack");
		} else if (serviceCode.endsWith("INTUNE_A")) {
			return rb.getString("o365.report.license_details.license_type_intune_a");
		} else if (serviceCode.endsWith("BI_AZURE_P1")) {
			return rb.getString("o365.report.license_details.license_type_bi_azure_p1");
		} else if (serviceCode.endsWith("ONEDRIVESTANDARD")) {
			return rb.getString("o365.report.license_details.license_type_onedrivestandard");
		} else if (serviceCode.endsWith("FLOW_O365_P2")) {
			return rb.getString("o365.report.license_details.license_type_flow_o365_p2");
		} else if (serviceCode.endsWith("FORMS_PLAN_E3")) {
			return rb.getString("o365.report.license_details.license_type_forms_plan_e3");
		} else if (serviceCode.endsWith("POWERAPPS_O365_P2")) {
			return rb.getString("o365.report.license_details.license_type_powerapps_o365_p2");
		} else if (serviceCode.endsWith("TEAMS1")) {
			return rb.getString("o365.report.license_details.license_type_teams1");
		} else if (serviceCode.endsWith("STREAM_O365_E3")) {
			return rb.getString("o365.report.license_details.license_type_stream_o365_e3");
		} else if (serviceCode.endsWith("STREAM")) {
			return rb.getString("o365.report.license_details.license_type_stream");
		} else if (serviceCode.endsWith("EXCHANGEENTERPRISE_DE")) {
			return rb.getString("o365.report.license_details.license_type_exchangeenterprise_de");
		} else if (serviceCode.endsWith("ENTERPRISEPACK_DE")) {
			return rb.getString("o365.report.license_details.license_type_enterprisepack_de");
		} else if (serviceCode.endsWith("O365_BUSINESS_ESSENTIALS_DE")) {
			return rb.getString("o365.report.license_details.license_type_o365_business_essentials_de");
		} else if (serviceCode.endsWith("POWER_BI_PRO_DE")) {
			return rb.getString("o365.report.license_details.license_type_power_bi_pro_de");
		} else if (serviceCode.endsWith("PROJECTPREMIUM_DE")) {
			return rb.getString("o365.report.license_details.license_type_projectpremium_de");
		} else if (serviceCode.endsWith("EOP_ENTERPRISE_DE")) {
			return rb.getString("o365.report.license_details.license_type_eop_enterprise_de");
		} else if (serviceCode.endsWith("POWER_BI_PRO_FACULTY_DE")) {
			return rb.getString("o365.report.license_details.license_type_power_bi_pro_faculty_de");
		} else if (serviceCode.endsWith("SHAREPOINTENTERPRISE_DE")) {
			return rb.getString("o365.report.license_details.license_type_sharepointenterprise_de");
		} else if (serviceCode.endsWith("MCOPLUSCAL_DE")) {
			return rb.getString("o365.report.license_details.license_type_mcopluscal_de");
		} else if (serviceCode.endsWith("EQUIVIO_ANALYTICS_FACULTY_DE")) {
			return rb.getString("o365.report.license_details.license_type_equivio_analytics_faculty_de");
		} else if (serviceCode.endsWith("SHAREPOINTSTORAGE_DE")) {
			return rb.getString("o365.report.license_details.license_type_sharepointstorage_de");
		} else if (serviceCode.endsWith("O365_BUSINESS_DE")) {
			return rb.getString("o365.report.license_details.license_type_o365_business_de");
		} else if (serviceCode.endsWith("RIGHTSMANAGEMENT_STANDARD_FACULTY_DE")) {
			return rb.getString("o365.report.license_details.license_type_rightsmanagement_standard_faculty_de");
		} else if (serviceCode.endsWith("STANDARDWOFFPACK_FACULTY_DE")) {
			return rb.getString("o365.report.license_details.license_type_standardwoffpack_faculty_de");
		} else if (serviceCode.endsWith("ATP_ENTERPRISE_FACULTY_DE")) {
			return rb.getString("o365.report.license_details.license_type_atp_enterprise_faculty_de");
		} else if (serviceCode.endsWith("LOCKBOX_FACULTY_DE")) {
			return rb.getString("o365.report.license_details.license_type_lockbox_faculty_de");
		} else if (serviceCode.endsWith("MCOIMP_DE")) {
			return rb.getString("o365.report.license_details.license_type_mcoimp_de");
		} else if (serviceCode.endsWith("PROJECTONLINE_PLAN_1_DE")) {
			return rb.getString("o365.report.license_details.license_type_projectonline_plan_1_de");
		} else if (serviceCode.endsWith("PROJECTESSENTIALS_DE")) {
			return rb.getString("o365.report.license_details.license_type_projectessentials_de");
		} else if (serviceCode.endsWith("STANDARDPACK_DE")) {
			return rb.getString("o365.report.license_details.license_type_standardpack_de");
		} else if (serviceCode.endsWith("EQUIVIO_ANALYTICS_DE")) {
			return rb.getString("o365.report.license_details.license_type_equivio_analytics_de");
		} else if (serviceCode.endsWith("OFFICESUBSCRIPTION_DE")) {
			return rb.getString("o365.report.license_details.license_type_officesubscription_de");
		} else if (serviceCode.endsWith("LOCKBOX_DE")) {
			return rb.getString("o365.report.license_details.license_type_lockbox_de");
		} else if (serviceCode.endsWith("ATP_ENTERPRISE_DE")) {
			return rb.getString("o365.report.license_details.license_type_atp_enterprise_de");
		} else if (serviceCode.endsWith("O365_BUSINESS_PREMIUM_DE")) {
			return rb.getString("o365.report.license_details.license_type_o365_business_premium_de");
		} else if (serviceCode.endsWith("EXCHANGESTANDARD_DE")) {
			return rb.getString("o365.report.license_details.license_type_exchangestandard_de");
		} else if (serviceCode.endsWith("EXCHANGEARCHIVE_ADDON_DE")) {
			return rb.getString("o365.report.license_details.license_type_exchangearchive_addon_de");
		} else if (serviceCode.endsWith("WACONEDRIVESTANDARD_DE")) {
			return rb.getString("o365.report.license_details.license_type_waconedrivestandard_de");
		} else if (serviceCode.endsWith("EXCHANGEDESKLESS_DE")) {
			return rb.getString("o365.report.license_details.license_type_exchangedeskless_de");
		} else if (serviceCode.endsWith("MCOSTANDARD_DE")) {
			return rb.getString("o365.report.license_details.license_type_mcostandard_de");
		} else if (serviceCode.endsWith("WACONEDRIVEENTERPRISE_DE")) {
			return rb.getString("o365.report.license_details.license_type_waconedriveenterprise_de");
		} else if (serviceCode.endsWith("ENTERPRISEWITHSCAL_DE")) {
			return rb.getString("o365.report.license_details.license_type_enterprisewithscal_de");
		} else if (serviceCode.endsWith("OFFICESUBSCRIPTION_FACULTY_DE")) {
			return rb.getString("o365.report.license_details.license_type_officesubscription_faculty_de");
		} else if (serviceCode.endsWith("DESKLESSPACK_DE")) {
			return rb.getString("o365.report.license_details.license_type_desklesspack_de");
		} else if (serviceCode.endsWith("PROJECTPROFESSIONAL_DE")) {
			return rb.getString("o365.report.license_details.license_type_projectprofessional_de");
		} else if (serviceCode.endsWith("SHAREPOINTSTANDARD_DE")) {
			return rb.getString("o365.report.license_details.license_type_sharepointstandard_de");
		} else if (serviceCode.endsWith("VISIOCLIENT_DE")) {
			return rb.getString("o365.report.license_details.license_type_visioclient_de");
		} else if (serviceCode.endsWith("EXCHANGESTANDARD_DE")) {
			return rb.getString("o365.report.license_details.license_type_exchangestandard_de");
		} else if (serviceCode.endsWith("O365_BUSINESS_DE")) {
			return rb.getString("o365.report.license_details.license_type_o365_business_de");
		} else if (serviceCode.endsWith("O365_BUSINESS_PREMIUM_DE")) {
			return rb.getString("o365.report.license_details.license_type_o365_business_premium_de");
		} else if (serviceCode.endsWith("O365_BUSINESS_ESSENTIALS_DE")) {
			return rb.getString("o365.report.license_details.license_type_o365_business_essentials_de");
		} else if (serviceCode.endsWith("MCOSTANDARD_DE")) {
			return rb.getString("o365.report.license_details.license_type_mcostandard_de");
		}
		// An unmatched code comes back exactly as given, so "XYZ" displays as "XYZ" instead of as
		// a resource lookup.
		return serviceCode;
	}

	/**
	 * Every numeric conversion in the class goes through here, so its rule that anything unusable
	 * becomes 0 decides how bad input is stored and shown.
	 */
	public static Long getLongOfObject(Object ob) {
		if (ob != null) {
			if (ob instanceof Number) {
				// Any Number is accepted, and fractions are truncated toward zero: a Double 3.9
				// gives 3 and -3.9 gives -3.
				return ((Number) ob).longValue();
			} else if (ob instanceof String) {
				// The pattern only checks that the untrimmed string opens with an optional sign
				// and a digit. A leading space gives 0. Long.parseLong still needs the whole
				// trimmed string to be an integer, so "12abc" passes the pattern but gives 0.
				if (!CmdletHandler.isNullString((String) ob) && ((String) ob).matches("[+-]?[0-9].*")) {
					try {
						// Trimming makes "42 " parse as 42; a value outside the long range throws
						// and lands in the catch below.
						return Long.parseLong(((String) ob).trim());
					} catch (NumberFormatException e) {
						return 0L;
					}
				}
			}
		}
		// Null, other types and strings failing the check all give 0, so callers cannot tell a
		// real "0" from unreadable input.
		return 0L;
	}

	public static boolean isUnlimitedValue(Object obj) {
		if (obj instanceof String) {
			// Strings match "unlimited" in any case, "UNLIMITED" included, or parse to -1, so "-1"
			// also counts as unlimited.
			return ((String) obj).equalsIgnoreCase("unlimited") || getLongOfObject(obj) == -1;
		}
		// Non-string input counts only when it is a Number equal to -1; null gives 0 through
		// getLongOfObject and so is not unlimited.
		return getLongOfObject(obj)==-1;
	}
	
	public static String getBytesInKB(Object ob){
		Long val = getLongOfObject(ob);
		// Integer division drops the remainder: 1536 gives "1 KB", 1023 gives "0 KB", and zero,
		// negative or unparsable input all give "0 KB".
		return val > 0 ? (val / 1024) + " KB" : "0 KB";
	}
	
	public static String getBytesInMB(Object ob){
		Long val = getLongOfObject(ob);
		// The divisor is 1048576, promoted to long for the division; 5242880 gives "5 MB" and
		// 1048575 gives "0 MB".
		return val > 0 ? (val / (1024 * 1024)) + " MB" : "0 MB";
	}
	
	public static Object getDisplayValueForDBValue(String displayType, String uiCode, Long userId, Long componentId){
		// Uses the default admin user's bundle for labels, while userId still controls the time
		// zone in DATE_RANGE.
		return getDisplayValueForDBValue(displayType, uiCode, userId, componentId, HDTAuthHandler.getDefaultADSResourceBundle(defaultUserId));
	}

	/**
	 * Turns a stored value into what the UI shows; the return type is Object because licenses come
	 * back as a JSONArray, user lists as a JSONObject and the rest as String, so callers must
	 * check the type.
	 */
	public static Object getDisplayValueForDBValue(String displayType, String uiCode, Long userId, Long componentId, ADSResourceBundle rb) {
		// Blank stored values show as an empty string whatever the display type.
		if (CmdletHandler.isNullString(uiCode)) {
			return "";
		}
		// Only names that ObjectType.isValidEnum accepts reach valueOf, which throws
		// IllegalArgumentException for a name that is not one of the constants.
		if (!ObjectType.isValidEnum(displayType)) {
			return uiCode;
		}
		switch (ObjectType.valueOf(displayType)) {
			case O365_LICENSES : try {
				// A stored license list that is not a valid JSON array text is shown as the raw
				// string.
				return new JSONArray(uiCode);
			} catch (Exception e) {
				return uiCode;
			}
				
			case USERS_LIST : try {
				JSONObject result = new JSONObject();
				result.put("PLACE_HOLDER", StringUtils.substring(uiCode, 0, 20));
				// Members are split on bare commas with no trimming, so "a, b" yields "a" and "
				// b"; String.split also drops trailing empty entries, so "a,b," gives two members.
				result.put("MEMBERS", new JSONArray(Arrays.asList(uiCode.split(","))));
				return result;
			} catch (Exception e) {
				return uiCode;
			}

			// A stored value maps to its label only together with componentId, since the same
			// server value can belong to several components.
			case SINGLE_SELECT : Criteria selectCriteria = new Criteria(Column.getColumn("O365DropdownRadioMenuVals", "SERVER_VALUE"), uiCode, QueryConstants.EQUAL).and(Column.getColumn("O365DropdownRadioMenuVals", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
				try {
					DataObject obj = DataAccess.get("O365DropdownRadioMenuVals", selectCriteria);
					if (!obj.isEmpty()) {
						Row row = obj.getFirstRow("O365DropdownRadioMenuVals");
						// CLIENT_VALUE holds a resource key, not the display text, so the label is
						// localized through rb; if several rows match, only the first is used.
						return rb.getString((String) row.get("CLIENT_VALUE"));
					}
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
				// Reached when no row matches or the lookup throws, so the UI shows the stored
				// value itself.
				return uiCode;
				
			case MULTI_SELECT : 
				String[] vals = uiCode.split(",");
				// The comma split becomes one IN query, so every listed value is looked up in a
				// single database call.
				Criteria multiSelectCriteria = new Criteria(Column.getColumn("O365DropdownRadioMenuVals", "SERVER_VALUE"), vals, QueryConstants.IN).and(Column.getColumn("O365DropdownRadioMenuVals", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
				try {
					DataObject obj = DataAccess.get("O365DropdownRadioMenuVals", multiSelectCriteria);
					if (!obj.isEmpty()) {
						Iterator<Row> rows = obj.getRows("O365DropdownRadioMenuVals");
						// Collecting into a HashSet merges values that localize to the same label
						// and drops the stored order, so the joined text may list labels in any
						// order.
						Set<String> valsSet = new HashSet<String>();
						while (rows.hasNext()) {
							Row row = rows.next();
							valsSet.add(rb.getString((String) row.get("CLIENT_VALUE")));
						}
						// Labels are joined with a bare comma and no space; stored values with no
						// matching row are left out silently instead of shown raw.
						String clientValue = "";
						Iterator<String> valsItr = valsSet.iterator();
						while (valsItr.hasNext()){
							clientValue+= valsItr.next();
							if (valsItr.hasNext()) {
								clientValue+=",";
							}
						}
						// Returned only if at least one value matched; when none match, the code
						// falls through to return the raw stored value.
						return clientValue;
					}
				} catch (DataAccessException e) {
					e.printStackTrace();
					// A lookup failure falls back to the raw value, as SINGLE_SELECT does.
					return uiCode;
				}
				return uiCode;

			case TRUE_OR_FALSE :
				// Any value isPowerShellTrue rejects, unexpected text included, shows as false;
				// the next two cases follow the same rule with their own labels.
				if (CmdletHandler.isPowerShellTrue(uiCode)) {
					return rb.getString("o365.input_fields.true");
				} else {
					return rb.getString("o365.input_fields.false");
				}

			case ENABLED_OR_DISABLED :
				if (CmdletHandler.isPowerShellTrue(uiCode)) {
					return rb.getString("o365.input_fields.enabled");
				} else {
					return rb.getString("o365.input_fields.disabled");
				}
			case YES_OR_NO :
				if (CmdletHandler.isPowerShellTrue(uiCode)) {
					return rb.getString("o365.input_fields.yes");
				} else {
					return rb.getString("o365.input_fields.no");
				}
			case NO_OF_DAYS:
				// The unlimited marker, "-1" or "unlimited", shows as the localized unlimited
				// label instead of a day count.
				if(isUnlimitedValue(uiCode)) {
					return rb.getString("o365.mgmt.input.common.unlimited");
				}
				// The stored text is not checked as a number: "30" shows as "30" plus the days
				// label, and non-numeric text gets the label appended the same way.
				return uiCode + " " + rb.getString("o365.mgmt.input.common.days");
			
			case DATE_RANGE :
				String val = "";
				try {
					// Epoch values are formatted in userId's time zone; "1000,2000" becomes the
					// two formatted dates joined by " - ", and three values give three dates
					// joined the same way.
					if(CmdletHandler.isNumberArray(uiCode)){
						String[] dates = uiCode.split(",");
						for(int itr=0; itr<dates.length; itr++){
							if(itr != dates.length-1){
								// The " - " separator goes after every element except the last, so
								// a single value shows as one date with no dash.
								val = val+TimeZoneHandler.getDateTime(Long.parseLong(dates[itr]), userId)+" - ";
							}else{
								val = val+TimeZoneHandler.getDateTime(Long.parseLong(dates[itr]), userId);
							}
						}
					}else{
						// Non-numeric input is shown as the raw comma-separated pieces joined with
						// " - ", with no date parsing.
						String[] dates = uiCode.split(",");
						for(int itr=0; itr<dates.length; itr++){
							if(itr != dates.length-1){
								val = val+dates[itr]+" - ";
							}else{
								val = val+dates[itr];
							}
						}
					}
					return val;
				} catch (Exception e) {
					// Any failure while formatting, such as a piece that cannot be parsed as a
					// long, shows the whole stored value raw.
					return uiCode;
				}

			case SIZE_IN_KB:
			case SIZE_IN_MB:
			case SIZE_IN_BYTES:
				// The stored number is in bytes for all three size types, so it is passed unscaled
				// to the formatter; the unlimited marker shows the localized label instead.
				if (isUnlimitedValue(uiCode)) {
					return rb.getString("o365.mgmt.input.common.unlimited");
				}else {
					Long size = getLongOfObject(uiCode);
					// Non-numeric stored text becomes 0 before formatting.
					return DataHandler.getUICustomizedSize(size);
				}

			// Types with no case here, such as BOOLEAN, INT and LONG, show the stored text
			// unchanged.
			default : return uiCode;
		}
	}
	
	/**
	 * Turns a stored value into PowerShell argument text; unlike the display path it returns only
	 * strings and does not localize.
	 */
	public static String getPowerShellValueForDBValue(String displayType, String psValue) {
		if (CmdletHandler.isNullString(psValue)) {
			// "$null" is PowerShell's null literal, so a blank stored value becomes null in the
			// command instead of an empty string.
			return "$null";
		}
		if (!ObjectType.isValidEnum(displayType)) {
			return psValue;
		}
		switch (ObjectType.valueOf(displayType)) {
			case ENABLED_OR_DISABLED :
			case TRUE_OR_FALSE :
			case YES_OR_NO :
			// All four boolean-like types become PowerShell's "$true" or "$false"; anything
			// isPowerShellTrue rejects is written as "$false".
			case BOOLEAN : if (CmdletHandler.isPowerShellTrue(psValue)) {
				return "$true";
			} else {
				return "$false";
			}
			case SIZE_IN_KB :
			case SIZE_IN_MB :
			case SIZE_IN_BYTES : 
				// Sizes reach PowerShell as the plain byte count or the word "Unlimited"; "-1"
				// becomes "Unlimited".
				if (isUnlimitedValue(psValue)) {
					return "Unlimited";
				} else {
					// Non-numeric stored text is written as "0", and " 42" is written as "0"
					// because the leading space fails the digit check.
					return getLongOfObject(psValue).toString(); 
				}
				
			case NO_OF_DAYS: 
				if(isUnlimitedValue(psValue)) {
					return "Unlimited";
				}
				// A day count other than the unlimited marker is passed through untouched, without
				// numeric validation.
				return psValue;
			default : 
				// The backtick is PowerShell's escape character, so a double quote inside the
				// value cannot end a surrounding double-quoted string: He said "hi" becomes He
				// said `"hi`".
				return psValue.replace("\"","`\"");
		}
	}
	
	/**
	 * Turns text typed in the UI back into the stored value; the result is Boolean, Long, String
	 * or null depending on the type, so callers must check what comes back.
	 */
	public static Object getDBValueForDisplayValue(String displayType, String displayValue) {
		if (CmdletHandler.isNullString(displayValue)) {
			// Blank input is stored as null, which getPowerShellValueForDBValue later writes as
			// "$null".
			return null;
		}
		if (!ObjectType.isValidEnum(displayType)) {
			return displayValue;
		}
		switch (ObjectType.valueOf(displayType)) {
			case ENABLED_OR_DISABLED : {
				// Substring tests, ignoring case, come first, so "Enabled" and "Disabled" both map
				// directly; other text falls back to isPowerShellTrue.
				if (displayValue.toLowerCase().contains("enabled")){
					return true;
				} else if (displayValue.toLowerCase().contains("disabled")) {
					return false;
				} else {
					return CmdletHandler.isPowerShellTrue(displayValue);
				}
			}
			case TRUE_OR_FALSE : return (CmdletHandler.isPowerShellTrue(displayValue));
			case YES_OR_NO : {
				// Any text containing "no", such as "None", maps to false, while text with "yes"
				// in it maps to true because that test runs first.
				if (displayValue.toLowerCase().contains("yes")){
					return true;
				} else if (displayValue.toLowerCase().contains("no")) {
					return false;
				} else {
					return CmdletHandler.isPowerShellTrue(displayValue);
				}
			}
			// The unlimited marker is stored as the number -1, so it round-trips through
			// isUnlimitedValue in the other two methods.
			case NO_OF_DAYS : if (isUnlimitedValue(displayValue)) {
				return (long) -1;
			}
			return getLongOfObject(displayValue);

			case SIZE_IN_KB : {
				if (displayValue.toLowerCase().contains("kb")) {
					// The unit is stripped before parsing: "512 KB" becomes "512kb", then "512",
					// stored as 524288 bytes.
					return (getLongOfObject(displayValue.toLowerCase().replace(" ", "").replace("kb", "")) * 1024);
				} else {
					// Without a unit suffix the value is taken as kilobytes, except that
					// "unlimited" or "-1" is stored as -1 instead of being scaled.
					if (isUnlimitedValue(displayValue)) {
						return (long) -1;
					} else {
						return (getLongOfObject(displayValue) * 1024);
					}
				}
			}
			case SIZE_IN_MB : {
				if (displayValue.toLowerCase().contains("mb")) {
					// Same flow as the KB case: "2 MB" becomes 2, stored as 2097152 bytes; the
					// math runs in long, so large megabyte counts do not wrap as int would.
					return (getLongOfObject(displayValue.toLowerCase().replace(" ", "").replace("mb", "")) * 1024 * 1024);
				} else {
					if (isUnlimitedValue(displayValue)) {
						return (long) -1;
					} else {
						return (getLongOfObject(displayValue) * 1024 * 1024);
					}
				}
			}
			case SIZE_IN_BYTES : {
				// Every "b" is removed after lowercasing, so "100 B" becomes "100"; "unlimited"
				// has no "b" and so reaches the unlimited check below.
				if (displayValue.toLowerCase().contains("b")) {
					return (getLongOfObject(displayValue.toLowerCase().replace(" ", "").replace("b", "")));
				} else {
					if (isUnlimitedValue(displayValue)) {
						return (long) -1;
					} else {
						return (getLongOfObject(displayValue));
					}
				}
			}
			
			// Stored as a Boolean, the same value isPowerShellTrue gives for TRUE_OR_FALSE.
			case BOOLEAN : return CmdletHandler.isPowerShellTrue(displayValue);
			// INT input is parsed to a Long just like LONG, with no narrowing to int, and
			// unparsable text becomes 0.
			case INT : return getLongOfObject(displayValue);
			case LONG : return getLongOfObject(displayValue);
			// Types with no rule here store the typed text unchanged.
			default : return displayValue;
		}
	}
}
