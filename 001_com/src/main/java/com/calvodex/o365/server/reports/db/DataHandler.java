/*
 * Converts report values between three forms: the raw text held in a per-object JSONObject, the
 * typed values written to database columns, and the text shown in reports or export files.
 * getDBCustomizedValues turns one JSON property into a column value, using getSizeInBytes and
 * decodeImmutableId along the way. getUICustomizedSize, getUICustomizedDuration,
 * getDispNameForAccountSKU, getLogonType and getUserType turn stored values back into display text
 * or bundle keys. getReverseCustomData runs the other way for filters, mapping text a user typed
 * to the stored values that display as it, with getAccountSKUfromKeyValue handling license codes.
 * The nested DataCustomizer and its two subclasses apply these display rules to each DataSet cell:
 * one shapes cells for the report view and one for file export.
 */
package com.calvodex.o365.server.reports.db;

import com.adventnet.ds.query.DataSet;
import com.google.common.base.Optional;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.management.handler.UIDataHandler;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static helpers and three nested customizer classes. The static methods keep no state
 * between calls, while each DataCustomizer instance holds its own ADSResourceBundle and date
 * formats.
 */
public class DataHandler
{
	private static Logger logger = Logger.getLogger("DataHandler");

	/**
	 * Returns the value to store in column columnName for the property shellName of prop, or null
	 * when the property is absent, empty or cannot be converted. prop carries metadata as well as
	 * data: DATA_TYPE selects the conversion for generic columns, O365_DOMAINS maps domain names
	 * to ids, and O365_ACCOUNT_ID holds the account id. The branches are tested in order and the
	 * first match wins, so a column named here keeps its special rule whatever its DATA_TYPE.
	 * Every exception is printed and swallowed, and the method returns whatever data held at that
	 * moment.
	 */
	public static Object getDBCustomizedValues(String columnName, String shellName, JSONObject prop, JSONObject reportProps)
	{
		// data stays null unless a branch assigns it, and that null is the result for every absent
		// or unconvertible property.
		Object data = null;
		try
		{
			if (columnName.equalsIgnoreCase("O365_DOMAIN_ID") && !shellName.equalsIgnoreCase("DOMAIN"))
			{
				// For any property other than DOMAIN, the domain is the text after the first '@',
				// so "u@d1" gives "d1". A value without '@' gives the whole string, because
				// indexOf returns -1 and the substring then starts at 0.
				String domain = ((prop.getString(shellName)).substring(prop.getString(shellName).indexOf("@") + 1));
				// Only domains present in the O365_DOMAINS map produce an id. An unknown domain
				// leaves data null instead of raising an error.
				if(prop.getJSONObject("O365_DOMAINS").has(domain)){
					data = prop.getJSONObject("O365_DOMAINS").getLong(domain);
				}
				
			}
			else if (columnName.equalsIgnoreCase("O365_DOMAIN_ID") && shellName.equalsIgnoreCase("DOMAIN"))
			{
				// When the property itself is DOMAIN, its value is already the domain name and is
				// looked up without cutting at '@'.
				String domain = prop.getString(shellName);
				if(prop.getJSONObject("O365_DOMAINS").has(domain)){
					data = prop.getJSONObject("O365_DOMAINS").getLong(domain);
				}
				
			}
			else if (columnName.equalsIgnoreCase("O365_ACCOUNT_ID"))
			{
				// The account id comes from the fixed key O365_ACCOUNT_ID, not from shellName, so
				// every column value built from the same prop gets the same account.
				data = prop.getLong("O365_ACCOUNT_ID");
			}
			else if (columnName.equalsIgnoreCase("IS_DELETED"))
			{
				// Defaults to true and becomes false only for the text "false" in any case. A
				// missing key makes org.json getString throw after data is already true, so the
				// catch returns true in that case as well.
				data = true;
				if (prop.getString(shellName) != null && prop.getString(shellName).equalsIgnoreCase("false"))
				{
					data = false;
				}
			}
			else if (columnName.equalsIgnoreCase("MAX_ITEM_SIZE"))
			{
				// MAX_ITEM_SIZE ignores shellName. It reads MaxItemSize when present and otherwise
				// ProhibitSendReceiveQuota, then parses that quota text with getSizeInBytes.
				// Because this branch comes first, the size list further down never handles this
				// column.
				String value = prop.has("MaxItemSize") ? prop.getString("MaxItemSize") : prop.getString("ProhibitSendReceiveQuota");
				data = getSizeInBytes(value);
			}
			else if (prop.get("DATA_TYPE").toString().equalsIgnoreCase("DATETIME"))
			{
				// Date properties arrive as epoch milliseconds in text. A missing key or empty
				// text leaves null. Text that is not a whole number makes parseLong throw, which
				// also ends with null.
				if(prop.has(shellName)){
				String dateString = prop.getString(shellName);
				if (dateString != null && !dateString.isEmpty())
				{
					Long timeLong = Long.parseLong(dateString);
					// Negative epoch values are clamped to 0, so "-5" is stored as the epoch start
					// rather than as a time before it.
					timeLong = timeLong > 0 ? timeLong : 0;
					data = new Timestamp(timeLong);
				}
				}
			}
			else if (!(columnName.equalsIgnoreCase("PROHIBIT_POST_QUOTA")|| columnName.equalsIgnoreCase("ARCHIVE_SIZE")
					|| columnName.equalsIgnoreCase("TOTAL_DELETED_SIZE")
					|| columnName.equalsIgnoreCase("ARCHIVE_SIZE") 
					|| columnName.equalsIgnoreCase("TOTAL_ITEM_SIZE")
					|| columnName.equalsIgnoreCase("MSG_TABLE_SIZE")
					|| columnName.equalsIgnoreCase("MSG_AVAIL_SIZE")
					|| columnName.equalsIgnoreCase("ATTACH_SIZE")
					|| columnName.equalsIgnoreCase("ATTACH_AVAIL_SIZE")
					|| columnName.equalsIgnoreCase("OTHER_TABLES_SIZE")
					|| columnName.equalsIgnoreCase("OTHER_AVAIL_SIZE")
					|| columnName.equalsIgnoreCase("MAX_SEND_SIZE")
					|| columnName.equalsIgnoreCase("MAX_RECEIVE_SIZE")
					|| columnName.equalsIgnoreCase("PROHIBIT_SEND_QUOTA") 
					|| columnName.equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA")
					|| columnName.equalsIgnoreCase("RECOVERABLE_ITEMS_QUOTA")
					|| columnName.equalsIgnoreCase("RECOVERABLE_ITEMS_WARN_QUOTA")
					|| columnName.equalsIgnoreCase("ISSUE_WARNING_QUOTA")
					|| columnName.equalsIgnoreCase("ARCHIVE_QUOTA") 
					|| columnName.equalsIgnoreCase("ARCHIVE_WARNING_QUOTA")
					|| columnName.equalsIgnoreCase("TOTAL_DELETED_SIZE") 
					|| columnName.equalsIgnoreCase("TOTAL_ITEM_SIZE")
					|| columnName.equalsIgnoreCase("MAX_ITEM_SIZE")
					|| columnName.equalsIgnoreCase("MSG_TABLE_SIZE")
					|| columnName.equalsIgnoreCase("MSG_AVAIL_SIZE")
					|| columnName.equalsIgnoreCase("ATTACH_SIZE")
					|| columnName.equalsIgnoreCase("ATTACH_AVAIL_SIZE")
					|| columnName.equalsIgnoreCase("OTHER_TABLES_SIZE")
					|| columnName.equalsIgnoreCase("OTHER_AVAIL_SIZE")
					|| columnName.equalsIgnoreCase("MAX_SEND_SIZE")
					|| columnName.equalsIgnoreCase("MAX_RECEIVE_SIZE")
					|| columnName.equalsIgnoreCase("PROHIBIT_SEND_QUOTA") 
					|| columnName.equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA")
					|| columnName.equalsIgnoreCase("RECOVERABLE_ITEMS_QUOTA")
					|| columnName.equalsIgnoreCase("RECOVERABLE_ITEMS_WARN_QUOTA")
					|| columnName.equalsIgnoreCase("ISSUE_WARNING_QUOTA")
					|| columnName.equalsIgnoreCase("ARCHIVE_QUOTA") 
					|| columnName.equalsIgnoreCase("ARCHIVE_WARNING_QUOTA")
					|| columnName.equalsIgnoreCase("FOLDER_SIZE")))
			{
				// Reached for every column that is not in the size list above. Each DAYS_SINCE_*
				// column stores an age in whole days, computed at write time from an
				// epoch-millisecond property, so the stored number depends on when the row is
				// written.
				if (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_DIR_SYNC")
						|| columnName.equalsIgnoreCase("DAYS_SINCE_DISCONNECTED")
						|| columnName.equalsIgnoreCase("DAYS_SINCE_CREATED")
						|| columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")
						|| columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_CHANGE")
						|| columnName.equalsIgnoreCase("DAYS_SINCE_DELETED")
						|| columnName.equalsIgnoreCase("DAYS_SINCE_MODIFIED")
						|| columnName.equalsIgnoreCase("DAYS_SINCE_LAST_RECEIVED_TIME"))
				{
					if(prop.has(shellName)){
						String dateString = prop.getString(shellName);
						if(dateString!=null && !dateString.isEmpty()){
							// diff is the number of milliseconds since the property's time, and
							// 86,400,000 is one day. The division is integer division on long, so
							// the fraction is dropped before Math.round sees it. For example,
							// 302,400,000 ms (3.5 days) gives 3, and a time in the future gives a
							// negative count.
							Long diff = (System.currentTimeMillis() - Long.parseLong(dateString));
							data = (long) (Math.round(diff / (1000 * 60 * 60 * 24)));
						}
					}
				}
				else if (columnName.equalsIgnoreCase("USER_CN"))
				{
					// The CN is cut just before "ExchangeActiveSyncDevices", and the one separator
					// character in front of it is dropped too, so
					// "A/B/ExchangeActiveSyncDevices/x" becomes "A/B". Values without that marker
					// are stored unchanged.
					String userCn = prop.getString(shellName);
					if(userCn!=null && userCn.indexOf("ExchangeActiveSyncDevices")!=-1){
						userCn = userCn.substring(0, userCn.indexOf("ExchangeActiveSyncDevices")-1);
					}
					data = userCn;
				}
				else if(columnName.equalsIgnoreCase("RECIPIENT_LIMIT"))
				{
					// The text "unlimited" in any case is stored as -1, and any other non-empty
					// value is stored as a number. Empty text gives null, and non-numeric text
					// throws NumberFormatException, which the outer catch turns into null.
					// DataCustomizer turns the -1 marker back into the unlimited text.
					String limit = prop.getString(shellName);
					if(limit!=null && !limit.isEmpty()){
						if(!limit.equalsIgnoreCase("unlimited")){
							data=Long.parseLong(limit);
						}else{
							data = -1l;
						}
					}
				}
				else if(columnName.equalsIgnoreCase("IMMUTABLE_ID") && reportProps.has("DECODE_IMMUTABLE_ID") && reportProps.getBoolean("DECODE_IMMUTABLE_ID")){
					// The base64 immutable id is rewritten as a braced GUID only when reportProps
					// sets DECODE_IMMUTABLE_ID to true. Otherwise this column falls through to the
					// DATA_TYPE rules below like any other column.
					String immutableId = prop.getString(shellName);
					data = decodeImmutableId(immutableId);
				}
				else if (prop.get("DATA_TYPE").toString().equalsIgnoreCase("BIGINT")){
					// The DATA_TYPE branches cover the generic columns. BIGINT parses the text as
					// a long: empty text gives null, and non-numeric text ends in the catch with
					// null.
					String longString = prop.getString(shellName);
					if(longString!=null && !longString.isEmpty()){
						data=Long.parseLong(longString);
					}
				}
				else if (prop.get("DATA_TYPE").toString().equalsIgnoreCase("NCHAR"))
				{
					// Text columns are stored as given, except OBJECT_ID, which is lowercased so
					// that the same id in different cases becomes one stored value.
					data = columnName.equalsIgnoreCase("OBJECT_ID") ? prop.getString(shellName).toLowerCase() : prop.getString(shellName);
				}
				else if (prop.get("DATA_TYPE").toString().equalsIgnoreCase("BOOLEAN"))
				{
					if(prop.getString(shellName)!=null){
						// Boolean.parseBoolean yields true only for "true" in any case. Every
						// other text, such as "yes" or "1", is stored as false.
						data = Boolean.parseBoolean(prop.getString(shellName));
					}
				}
				else
				{
					// Any other DATA_TYPE stores the raw JSON value unchanged, whatever Java type
					// org.json produced for it. A missing key throws, and the method then returns
					// null.
					data = prop.get(shellName);
				}

			}
			else
			{
				// Size and quota columns land here. A missing property leaves null; otherwise the
				// text is parsed by getSizeInBytes, which gives -1 for "unlimited" or unparsable
				// text.
				if(prop.has(shellName)){
					String actualSize = prop.getString(shellName);
					data = getSizeInBytes(actualSize);
				}
			}
		}
		catch (Exception e)
		{
			// A failure in any branch only prints the stack trace. The caller cannot tell a failed
			// conversion from an absent property, since both return null or whatever value was
			// already set.
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Parses a size or quota into bytes. Plain digits are read directly. Any other text must hold
	 * the byte count in parentheses before the word "bytes", which is the shape
	 * getUICustomizedSize produces. The result is -1 for "unlimited" and for text that cannot be
	 * parsed, and 0 for null or empty text.
	 */
	public static Long getSizeInBytes(String size)
	{
		Long sizeInBytes = -1l;
		try
		{
			// Only plain digits, after trimming, take this path. "1024" gives 1024 and "0" gives
			// 0, while "1 KB" or "-1" go on to the text branch.
			if(size!=null && !size.isEmpty() && size.trim().matches("[0-9]+")){
				sizeInBytes = Long.parseLong(size.trim());
			}
			else if (size!=null && !size.isEmpty() && !size.equalsIgnoreCase("unlimited") && !size.equalsIgnoreCase("0"))
			{
				// Takes the text between '(' and the character before "bytes", then removes the
				// grouping commas. "1.5 GB (1,610,612,736 bytes)" yields "1,610,612,736" and then
				// 1610612736. If either marker is missing, the substring bounds are invalid, the
				// exception is caught, and -1 stays.
				size = size.substring(size.indexOf("(") + 1, size.indexOf("bytes") - 1).replaceAll(",", "");
				sizeInBytes = Long.parseLong(size);
			}else if(size==null || size.trim().isEmpty() || size.equalsIgnoreCase("0")){
				sizeInBytes = 0L;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return sizeInBytes;
	}

	/**
	 * Renders a byte count as display text or as a bundle key. -1 gives the unlimited key and 0
	 * gives "0". Counts below 1024 give "n bytes", and larger counts give the largest fitting unit
	 * with three decimals, followed by the exact count. The customizers pass every result, key or
	 * plain text alike, to rb.getString.
	 */
	public static String getUICustomizedSize(long bytes)
	{
		String formatSize = "0";
		try
		{
			if (bytes == -1l)
			{
				formatSize = "o365.report.value_size.unlimited";
			}
			else if (bytes == 0l)
			{
				formatSize = "0";
			}
			else if (bytes >= 1024)
			{
				// units[i] names 1024^i bytes. Index 0 is never reached, because this branch runs
				// only for at least 1024 bytes, and there the loop stops at i=1 at the latest.
				String[] units = { "", "KB", "MB", "GB", "TB", "PB", "EB" };
				for (int i = 6; i > 0; i--)
				{
					double step = Math.pow(1024, i);
					if (bytes >= step)
					{
						// For 1536 bytes the loop stops at i=1, and 1536/1024 = 1.5 gives "1.500
						// KB". The format "%3.3f" always prints three decimals.
						formatSize = String.format("%3.3f %s", bytes / step, units[i]);
						break;
					}
				}
				// The exact count follows with no space and with grouping from the default locale,
				// giving "1.500 KB(1,536 bytes)". getSizeInBytes reads this parenthesised part
				// back, so in a locale that groups with commas, 1536 survives the round trip.
				formatSize += "(" + String.format("%,d", bytes) + " bytes)";
			}
			else
			{
				// Any other value below 1024, including negatives other than -1, is shown as "n
				// bytes".
				formatSize = bytes + " bytes";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return formatSize;
	}
	
	/**
	 * Formats milliseconds as days, hours, minutes and seconds. Zero parts are left out, and the
	 * unit word is singular for 1. -1 gives the same unlimited key used for sizes, and 0 gives
	 * "0". Milliseconds below one second are dropped, so 500 also returns "0".
	 */
	public static String getUICustomizedDuration(long millisec)
	{
		String formatDuration = "0";
		try
		{
			if (millisec == -1l)
			{
				formatDuration = "o365.report.value_size.unlimited";
			}
			else if (millisec == 0l)
			{
				formatDuration = "0";
			}
			else 
			{
				// Each unit first takes the whole total in that unit and is then reduced to its
				// remainder below the next unit. For 90,061,000 ms this gives 90,061 s, 1,501 min,
				// 25 h and 1 day, then 1 s, 1 min and 1 h, so the text is "1 Day 1 Hour 1 Minute 1
				// Second".
				long seconds = millisec/1000;
				long minutes = seconds/60;
				long hours = minutes/60;
				long days = hours/24;
				seconds = seconds%60;
				minutes = minutes%60;
				hours = hours%24;
								
				// Parts are appended largest first. A later part adds a leading space only when
				// some larger part was written, so 3,600,000 ms gives "1 Hour" with no leading
				// space.
				if(days>0){
					formatDuration = ""+days;
					if(days == 1){
						formatDuration+=" Day";
					}else{
						formatDuration+=" Days";
					}
				}
				
				if(hours>0){
					if(days>0){
						formatDuration+=" "+hours;
					}else{
						// No larger part is set, so this starts the text; the minute and second
						// branches do the same.
						formatDuration=""+hours;
					}
					if(hours == 1){
						formatDuration+=" Hour";
					}else{
						formatDuration+=" Hours";
					}
				}
				
				if(minutes>0){
					if(hours>0 || days>0){
						formatDuration+=" "+minutes;
					}else{
						formatDuration=""+minutes;
					}
					if(minutes == 1){
						formatDuration+=" Minute";
					}else{
						formatDuration+=" Minutes";
					}
				}
				
				if(seconds>0){
					if(minutes>0 || hours>0 || days>0){
						formatDuration+=" "+seconds;
					}else{
						formatDuration=""+seconds;
					}
					if(seconds == 1){
						formatDuration+=" Second";
					}else{
						formatDuration+=" Seconds";
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return formatDuration;
	}

	/**
	 * Maps an account SKU to the bundle key of its display name. Only the text after the last ':'
	 * is kept, and it is uppercased, so "x:enterprisepack" matches ENTERPRISEPACK. Text without
	 * ':' is compared as given, so its case must already match. A null SKU throws
	 * NullPointerException, since nothing here catches it.
	 */
	public static String getDispNameForAccountSKU(String accountSKU)
	{
		// lastIndexOf keeps only the final segment, so a value with several colons still yields
		// just the part after the last one.
		String accountSKUType = accountSKU.contains(":") ? accountSKU.substring(accountSKU.lastIndexOf(":")+1).toUpperCase() : accountSKU;
			
		// Two SKUs share one display key here. getAccountSKUfromKeyValue returns both codes for
		// that key, so a filter on the shared text finds either one.
		if (accountSKUType.equals("DESKLESSPACK") || accountSKUType.equals("DESKLESSPACK_YAMMER"))
		{
			return "o365.report.license_details.license_type_desklesspack";
		}
		else if (accountSKUType.equals("DESKLESSWOFFPACK"))
		{
			return "o365.report.license_details.license_type_desklesswoffpack";
		}
		else if (accountSKUType.equals("LITEPACK"))
		{
			return "o365.report.license_details.license_type_litepack";
		}
		else if (accountSKUType.equals("EXCHANGESTANDARD"))
		{
			return "o365.report.license_details.license_type_exchangestandard";
		}
		else if (accountSKUType.equals("STANDARDPACK"))
		{
			return "o365.report.license_details.license_type_standardpack";
		}
		else if (accountSKUType.equals("STANDARDWOFFPACK"))
		{
			return "o365.report.license_details.license_type_standardwoffpack";
		}
		else if (accountSKUType.equals("ENTERPRISEPACK"))
		{
			return "o365.report.license_details.license_type_enterprisepack";
		}
		else if (accountSKUType.equals("CRMSTANDARD"))
		{
			return "o365.report.license_details.license_type_crmstandard";
		}
		else if (accountSKUType.equals("POWER_BI_STANDALONE"))
		{
			return "o365.report.license_details.license_type_powerbistandalone";
		}
		else if (accountSKUType.equals("VISIOCLIENT"))
		{
			return "o365.report.license_details.license_type_visioclient";
		}
		else if (accountSKUType.equals("WACONEDRIVESTANDARD"))
		{
			return "o365.report.license_details.license_type_waconedrivestandard";
		}
		else if (accountSKUType.equals("PROJECTESSENTIALS"))
		{
			return "o365.report.license_details.license_type_projectessentials";
		}
		else if (accountSKUType.equals("RIGHTSMANAGEMENT_ADHOC"))
		{
			return "o365.report.license_details.license_type_rightsmanagement_adhoc";
		}
		else if (accountSKUType.equals("RIGHTSMANAGEMENT"))
		{
			return "o365.report.license_details.license_type_rightsmanagement";
		}
		else if (accountSKUType.equals("EXCHANGEARCHIVE"))
		{
			return "o365.report.license_details.license_type_exchangearchive";
		}
		else if (accountSKUType.equals("OFFICESUBSCRIPTION"))
		{
			return "o365.report.license_details.license_type_officesubscription";
		}
		else if (accountSKUType.equals("PROJECTCLIENT"))
		{
			return "o365.report.license_details.license_type_projectclient";
		}
		else if (accountSKUType.equals("ENTERPRISEPACKLRG"))
		{
			return "o365.report.license_details.license_type_enterprisepacklrg";
		}
		else if (accountSKUType.equals("ENTERPRISEWITHSCAL"))
		{
			return "o365.report.license_details.license_type_enterprisewithscal";
		}
		else if (accountSKUType.equals("STANDARDPACK_STUDENT"))
		{
			return "o365.report.license_details.license_type_standardpack_student";
		}
		else if (accountSKUType.equals("STANDARDWOFFPACKPACK_STUDENT"))
		{
			return "o365.report.license_details.license_type_standardwoffpackpack_student";
		}
		else if (accountSKUType.equals("ENTERPRISEPACK_STUDENT"))
		{
			return "o365.report.license_details.license_type_enterprisepack_student";
		}
		else if (accountSKUType.equals("ENTERPRISEWITHSCAL_STUDENT"))
		{
			return "o365.report.license_details.license_type_enterprisewithscal_student";
		}
		else if (accountSKUType.equals("STANDARDPACK_FACULTY"))
		{
			return "o365.report.license_details.license_type_standardpack_faculty";
		}
		else if (accountSKUType.equals("STANDARDWOFFPACKPACK_FACULTY"))
		{
			return "o365.report.license_details.license_type_standardwoffpackpack_faculty";
		}
		else if (accountSKUType.equals("ENTERPRISEPACK_FACULTY"))
		{
			return "o365.report.license_details.license_type_enterprisepack_faculty";
		}
		else if (accountSKUType.equals("ENTERPRISEWITHSCAL_FACULTY"))
		{
			return "o365.report.license_details.license_type_enterprisewithscal_faculty";
		}
		else if (accountSKUType.equals("ENTERPRISEPACK_B_PILOT"))
		{
			return "o365.report.license_details.license_type_enterprisepack_b_pilot";
		}
		else if (accountSKUType.equals("STANDARD_B_PILOT"))
		{
			return "o365.report.license_details.license_type_standard_b_pilot";
		}
		else if (accountSKUType.equals("EOP_ENTERPRISE"))
		{
			return "o365.report.license_details.license_type_eop_enterprise";
		}
		else if (accountSKUType.equals("O365_BUSINESS"))
		{
			return "o365.report.license_details.license_type_o365_business";
		}
		else if (accountSKUType.equals("ENTERPRISEPREMIUM_NOPSTNCONF"))
		{
			// From here on, some key names do not repeat the SKU text. This mapping and the one in
			// getAccountSKUfromKeyValue must be edited together, so that filtering and display
			// stay consistent.
			return "o365.report.license_details.license_type_enterprisepack_without_pstn";
		}
		else if (accountSKUType.equals("ENTERPRISEPREMIUM"))
		{
			return "o365.report.license_details.license_type_enterprise_premium";
		}
		else if (accountSKUType.equals("ENTERPRISEPACKWITHOUTPROPLUS"))
		{
			return "o365.report.license_details.license_type_enterprisepack_without_proplus";
		}
		else if (accountSKUType.equals("O365_BUSINESS_PREMIUM"))
		{
			return "o365.report.license_details.license_type_office_365_business_premium";
		}
		else if (accountSKUType.equals("AAD_PREMIUM_P2"))
		{
			return "o365.report.license_details.license_type_aad_p2";
		}
		else if (accountSKUType.equals("POWER_BI_STANDARD"))
		{
			return "o365.report.license_details.license_type_power_bi";
		}
		else if (accountSKUType.equals("LITEPACK_P2"))
		{
			return "o365.report.license_details.license_type_litepack_p2";
		}
		else if (accountSKUType.equals("EXCHANGE_L_STANDARD"))
		{
			return "o365.report.license_details.license_type_exchange_l_standard";
		}
		else if (accountSKUType.equals("MCOLITE"))
		{
			return "o365.report.license_details.license_type_mcolite";
		}
		else if (accountSKUType.equals("SHAREPOINTLITE"))
		{
			return "o365.report.license_details.license_type_sharepointlite";
		}
		else if (accountSKUType.equals("OFFICE_PRO_PLUS_SUBSCRIPTION_SMBIZ"))
		{
			return "o365.report.license_details.license_type_office_pro_plus_subscription_smbiz";
		}
		else if (accountSKUType.equals("MIDSIZEPACK"))
		{
			return "o365.report.license_details.license_type_midsizepack";
		}
		else if (accountSKUType.equals("EXCHANGE_S_STANDARD_MIDMARKET"))
		{
			return "o365.report.license_details.license_type_exchange_s_standard_midmarket";
		}
		else if (accountSKUType.equals("MCOSTANDARD_MIDMARKET"))
		{
			return "o365.report.license_details.license_type_mcostandard_midmarket";
		}
		else if (accountSKUType.equals("SHAREPOINTENTERPRISE_MIDMARKET"))
		{
			return "o365.report.license_details.license_type_sharepointenterprise_midmarket";
		}
		else if (accountSKUType.equals("SHAREPOINTWAC"))
		{
			return "o365.report.license_details.license_type_sharepointwac";
		}
		else if (accountSKUType.equals("YAMMER_MIDSIZE"))
		{
			return "o365.report.license_details.license_type_yammer_midsize";
		}
		else if (accountSKUType.equals("EXCHANGE_S_STANDARD"))
		{
			return "o365.report.license_details.license_type_exchange_s_standard";
		}
		else if (accountSKUType.equals("MCOSTANDARD"))
		{
			return "o365.report.license_details.license_type_mcostandard";
		}
		else if (accountSKUType.equals("SHAREPOINTENTERPRISE"))
		{
			return "o365.report.license_details.license_type_sharepointenterprise";
		}
		else if (accountSKUType.equals("RMS_S_ENTERPRISE"))
		{
			return "o365.report.license_details.license_type_rms_s_enterprise";
		}
		else if (accountSKUType.equals("YAMMER_ENTERPRISE"))
		{
			return "o365.report.license_details.license_type_yammer_enterprise";
		}
		else if (accountSKUType.equals("MCVOICECONF"))
		{
			return "o365.report.license_details.license_type_mcvoiceconf";
		}
		else if (accountSKUType.equals("EXCHANGE_S_DESKLESS"))
		{
			return "o365.report.license_details.license_type_exchange_s_deskless";
		}
		else if (accountSKUType.equals("SHAREPOINTDESKLESS"))
		{
			return "o365.report.license_details.license_type_sharepointdeskless";
		}
		else if (accountSKUType.equals("STANDARDWOFFPACK_FACULTY"))
		{
			return "o365.report.license_details.license_type_standardwoffpack_faculty";
		}
		else if (accountSKUType.equals("STANDARDWOFFPACK_STUDENT"))
		{
			return "o365.report.license_details.license_type_standardwoffpack_student";
		}
		else if (accountSKUType.equals("STANDARDWOFFPACK_IW_STUDENT"))
		{
			return "o365.report.license_details.license_type_standardwoffpack_iw_student";
		}
		else if (accountSKUType.equals("STANDARDWOFFPACK_IW_FACULTY"))
		{
			return "o365.report.license_details.license_type_standardwoffpack_iw_faculty";
		}
		else if (accountSKUType.equals("EOP_ENTERPRISE_FACULTY"))
		{
			return "o365.report.license_details.license_type_eop_enterprise_faculty";
		}
		else if (accountSKUType.equals("EXCHANGESTANDARD_STUDENT"))
		{
			return "o365.report.license_details.license_type_exchangestandard_student";
		}
		else if (accountSKUType.equals("OFFICESUBSCRIPTION_STUDENT"))
		{
			return "o365.report.license_details.license_type_officesubscription_student";
		}
		else if (accountSKUType.equals("STANDARDPACK_GOV"))
		{
			return "o365.report.license_details.license_type_standardpack_gov";
		}
		else if (accountSKUType.equals("STANDARDWOFFPACK_GOV"))
		{
			return "o365.report.license_details.license_type_standardwoffpack_gov";
		}
		else if (accountSKUType.equals("ENTERPRISEPACK_GOV"))
		{
			return "o365.report.license_details.license_type_enterprisepack_gov";
		}
		else if (accountSKUType.equals("ENTERPRISEWITHSCAL_GOV"))
		{
			return "o365.report.license_details.license_type_enterprisewithscal_gov";
		}
		else if (accountSKUType.equals("DESKLESSPACK_GOV"))
		{
			return "o365.report.license_details.license_type_desklesspack_gov";
		}
		else if (accountSKUType.equals("ESKLESSWOFFPACK_GOV"))
		{
			return "o365.report.license_details.license_type_esklesswoffpack_gov";
		}
		else if (accountSKUType.equals("EXCHANGESTANDARD_GOV"))
		{
			return "o365.report.license_details.license_type_exchangestandard_gov";
		}
		else if (accountSKUType.equals("EXCHANGEENTERPRISE_GOV"))
		{
			return "o365.report.license_details.license_type_exchangeenterprise_gov";
		}
		else if (accountSKUType.equals("SHAREPOINTDESKLESS_GOV"))
		{
			return "o365.report.license_details.license_type_sharepointdeskless_gov";
		}
		else if (accountSKUType.equals("EXCHANGE_S_DESKLESS_GOV"))
		{
			return "o365.report.license_details.license_type_exchange_s_deskless_gov";
		}
		else if (accountSKUType.equals("RMS_S_ENTERPRISE_GOV"))
		{
			return "o365.report.license_details.license_type_rms_s_enterprise_gov";
		}
		else if (accountSKUType.equals("OFFICESUBSCRIPTION_GOV"))
		{
			return "o365.report.license_details.license_type_officesubscription_gov";
		}
		else if (accountSKUType.equals("MCOSTANDARD_GOV"))
		{
			return "o365.report.license_details.license_type_mcostandard_gov";
		}
		else if (accountSKUType.equals("SHAREPOINTWAC_GOV"))
		{
			return "o365.report.license_details.license_type_sharepointwac_gov";
		}
		else if (accountSKUType.equals("SHAREPOINTENTERPRISE_GOV"))
		{
			return "o365.report.license_details.license_type_sharepointenterprise_gov";
		}
		else if (accountSKUType.equals("EXCHANGE_S_ENTERPRISE_GOV"))
		{
			return "o365.report.license_details.license_type_exchange_s_enterprise_gov";
		}
		else if (accountSKUType.equals("EXCHANGE_S_ARCHIVE_ADDON_GOV"))
		{
			return "o365.report.license_details.license_type_exchange_s_archive_addon_gov";
		}
		else if (accountSKUType.equals("EXCHANGETELCO"))
		{
			return "o365.report.license_details.license_type_exchangetelco";
		}
		else if (accountSKUType.equals("SHAREPOINTSTORAGE"))
		{
			return "o365.report.license_details.license_type_sharepointstorage";
		}
		else if (accountSKUType.equals("SHAREPOINTPARTNER"))
		{
			return "o365.report.license_details.license_type_sharepointpartner";
		}
		else if (accountSKUType.equals("PROJECTONLINE_PLAN_1"))
		{
			return "o365.report.license_details.license_type_projectonline_plan_1";
		}
		else if (accountSKUType.equals("PROJECTONLINE_PLAN_2"))
		{
			return "o365.report.license_details.license_type_projectonline_plan_2";
		}
		else if (accountSKUType.equals("PROJECT_CLIENT_SUBSCRIPTION"))
		{
			return "o365.report.license_details.license_type_project_client_subscription";
		}
		else if (accountSKUType.equals("VISIO_CLIENT_SUBSCRIPTION"))
		{
			return "o365.report.license_details.license_type_visio_client_subscription";
		}
		else if (accountSKUType.equals("INTUNE_A"))
		{
			return "o365.report.license_details.license_type_intune_a";
		}
		else if (accountSKUType.equals("CRMTESTINSTANCE"))
		{
			return "o365.report.license_details.license_type_crmtestinstance";
		}
		else if (accountSKUType.equals("ONEDRIVESTANDARD"))
		{
			return "o365.report.license_details.license_type_onedrivestandard";
		}
		else if (accountSKUType.equals("SQL_IS_SSIM"))
		{
			return "o365.report.license_details.license_type_sql_is_ssim";
		}
		else if (accountSKUType.equals("BI_AZURE_P1"))
		{
			return "o365.report.license_details.license_type_bi_azure_p1";
		}
		else if (accountSKUType.equals("PROJECT_ESSENTIALS"))
		{
			return "o365.report.license_details.license_type_project_essentials";
		}
		else if (accountSKUType.equals("CRMIUR"))
		{
			return "o365.report.license_details.license_type_crmiur";
		}
		else if (accountSKUType.equals("NBPROFESSIONALFORCRM"))
		{
			return "o365.report.license_details.license_type_nbprofessionalforcrm";
		}
		else if (accountSKUType.equals("AAD_PREMIUM"))
		{
			return "o365.report.license_details.license_type_aad_premium";
		}
		else if (accountSKUType.equals("MFA_PREMIUM"))
		{
			return "o365.report.license_details.license_type_mfa_premium";
		}
		else if (accountSKUType.equals("CRMPLAN2"))
		{
			return "o365.report.license_details.license_type_crmplan2";
		}
		else if (accountSKUType.equals("EMS"))
		{
			return "o365.report.license_details.license_type_ems";
		}
		else if (accountSKUType.equals("EXCHANGE_S_ENTERPRISE"))
		{
			return "o365.report.license_details.license_type_exchange_s_enterprise";
		}
		else if (accountSKUType.equals("EXCHANGEENTERPRISE"))
		{
			return "o365.report.license_details.license_type_exchangeenterprise";
		}
		else if (accountSKUType.equals("FLOW_FREE"))
		{
			return "o365.report.license_details.license_type_flow_free";
		}
		else if (accountSKUType.equals("INTUNE_A_VL"))
		{
			return "o365.report.license_details.license_type_intune_a_vl";
		}
		else if (accountSKUType.equals("IT_ACADEMY_AD"))
		{
			return "o365.report.license_details.license_type_it_academy_ad";
		}
		else if (accountSKUType.equals("OFFICESUBSCRIPTION_FACULTY"))
		{
			return "o365.report.license_details.license_type_officesubscription_faculty";
		}
		else if (accountSKUType.equals("POWER_BI_INDIVIDUAL_USER"))
		{
			return "o365.report.license_details.license_type_power_bi_individual_user";
		}
		else if (accountSKUType.equals("POWERAPPS_INDIVIDUAL_USER"))
		{
			return "o365.report.license_details.license_type_powerapps_individual_user";
		}
		else if (accountSKUType.equals("PROJECTONLINE_PLAN_1_FACULTY"))
		{
			return "o365.report.license_details.license_type_projectonline_plan_1_faculty";
		}
		else if (accountSKUType.equals("PROJECTONLINE_PLAN_1_STUDENT"))
		{
			return "o365.report.license_details.license_type_projectonline_plan_1_student";
		}
		else if (accountSKUType.equals("PROJECTONLINE_PLAN_2_FACULTY"))
		{
			return "o365.report.license_details.license_type_projectonline_plan_2_faculty";
		}
		else if (accountSKUType.equals("PROJECTONLINE_PLAN_2_STUDENT"))
		{
			return "o365.report.license_details.license_type_projectonline_plan_2_student";
		}
		else if (accountSKUType.equals("PROJECTPROFESSIONAL"))
		{
			return "o365.report.license_details.license_type_projectprofessional";
		}
		else if (accountSKUType.equals("RIGHTSMANAGEMENT_STANDARD_FACULTY"))
		{
			return "o365.report.license_details.license_type_rightsmanagement_standard_faculty";
		}
		else if (accountSKUType.equals("RIGHTSMANAGEMENT_STANDARD_STUDENT"))
		{
			return "o365.report.license_details.license_type_rightsmanagement_standard_student";
		}
		else if (accountSKUType.equals("SHAREPOINTSTANDARD"))
		{
			return "o365.report.license_details.license_type_sharepointstandard";
		}
		else if (accountSKUType.equals("STREAM"))
		{
			return "o365.report.license_details.license_type_stream";
		}
		else if (accountSKUType.equals("WACSHAREPOINTSTD"))
		{
			return "o365.report.license_details.license_type_wacsharepointstd";
		}
		else if (accountSKUType.equals("STREAM_O365_E3"))
		{
			return "o365.report.license_details.license_type_stream_o365_e3";
		}
		else if (accountSKUType.equals("FORMS_PLAN_E3"))
		{
			return "o365.report.license_details.license_type_forms_plan_e3";
		}
		else if (accountSKUType.equals("DYN365_ENTERPRISE_PLAN1"))
		{
			return "o365.report.license_details.license_type_dyn365_enterprise_plan1";
		}
		else if (accountSKUType.equals("DYN365_ENTERPRISE_PLAN2"))
		{
			return "o365.report.license_details.license_type_dyn365_enterprise_plan2";
		}
		else if (accountSKUType.equals("MCOPSTNC"))
		{
			// This key lacks the license_type_ part used by the others, and
			// getAccountSKUfromKeyValue checks the same key.
			return "o365.report.license_details.mcopstnc";
		}
		else if (accountSKUType.equals("EXCHANGEENTERPRISE_DE"))
		{
			return "o365.report.license_details.license_type_exchangeenterprise_de";
		}
		else if (accountSKUType.equals("ENTERPRISEPACK_DE"))
		{
			return "o365.report.license_details.license_type_enterprisepack_de";
		}
		else if (accountSKUType.equals("O365_BUSINESS_ESSENTIALS_DE"))
		{
			return "o365.report.license_details.license_type_o365_business_essentials_de";
		}
		else if (accountSKUType.equals("POWER_BI_PRO_DE"))
		{
			return "o365.report.license_details.license_type_power_bi_pro_de";
		}
		else if (accountSKUType.equals("PROJECTPREMIUM_DE"))
		{
			return "o365.report.license_details.license_type_projectpremium_de";
		}
		else if (accountSKUType.equals("EOP_ENTERPRISE_DE"))
		{
			return "o365.report.license_details.license_type_eop_enterprise_de";
		}
		else if (accountSKUType.equals("POWER_BI_PRO_FACULTY_DE"))
		{
			return "o365.report.license_details.license_type_power_bi_pro_faculty_de";
		}
		else if (accountSKUType.equals("SHAREPOINTENTERPRISE_DE"))
		{
			return "o365.report.license_details.license_type_sharepointenterprise_de";
		}
		else if (accountSKUType.equals("MCOPLUSCAL_DE"))
		{
			return "o365.report.license_details.license_type_mcopluscal_de";
		}
		else if (accountSKUType.equals("EQUIVIO_ANALYTICS_FACULTY_DE"))
		{
			return "o365.report.license_details.license_type_equivio_analytics_faculty_de";
		}
		else if (accountSKUType.equals("SHAREPOINTSTORAGE_DE"))
		{
			return "o365.report.license_details.license_type_sharepointstorage_de";
		}
		else if (accountSKUType.equals("O365_BUSINESS_DE"))
		{
			return "o365.report.license_details.license_type_o365_business_de";
		}
		else if (accountSKUType.equals("RIGHTSMANAGEMENT_STANDARD_FACULTY_DE"))
		{
			return "o365.report.license_details.license_type_rightsmanagement_standard_faculty_de";
		}
		else if (accountSKUType.equals("STANDARDWOFFPACK_FACULTY_DE"))
		{
			return "o365.report.license_details.license_type_standardwoffpack_faculty_de";
		}
		else if (accountSKUType.equals("ATP_ENTERPRISE_FACULTY_DE"))
		{
			return "o365.report.license_details.license_type_atp_enterprise_faculty_de";
		}
		else if (accountSKUType.equals("LOCKBOX_FACULTY_DE"))
		{
			return "o365.report.license_details.license_type_lockbox_faculty_de";
		}
		else if (accountSKUType.equals("MCOIMP_DE"))
		{
			return "o365.report.license_details.license_type_mcoimp_de";
		}
		else if (accountSKUType.equals("PROJECTONLINE_PLAN_1_DE"))
		{
			return "o365.report.license_details.license_type_projectonline_plan_1_de";
		}
		else if (accountSKUType.equals("PROJECTESSENTIALS_DE"))
		{
			return "o365.report.license_details.license_type_projectessentials_de";
		}
		else if (accountSKUType.equals("STANDARDPACK_DE"))
		{
			return "o365.report.license_details.license_type_standardpack_de";
		}
		else if (accountSKUType.equals("EQUIVIO_ANALYTICS_DE"))
		{
			return "o365.report.license_details.license_type_equivio_analytics_de";
		}
		else if (accountSKUType.equals("OFFICESUBSCRIPTION_DE"))
		{
			return "o365.report.license_details.license_type_officesubscription_de";
		}
		else if (accountSKUType.equals("LOCKBOX_DE"))
		{
			return "o365.report.license_details.license_type_lockbox_de";
		}
		else if (accountSKUType.equals("ATP_ENTERPRISE_DE"))
		{
			return "o365.report.license_details.license_type_atp_enterprise_de";
		}
		else if (accountSKUType.equals("O365_BUSINESS_PREMIUM_DE"))
		{
			return "o365.report.license_details.license_type_o365_business_premium_de";
		}
		else if (accountSKUType.equals("EXCHANGESTANDARD_DE"))
		{
			return "o365.report.license_details.license_type_exchangestandard_de";
		}
		else if (accountSKUType.equals("EXCHANGEARCHIVE_ADDON_DE"))
		{
			return "o365.report.license_details.license_type_exchangearchive_addon_de";
		}
		else if (accountSKUType.equals("WACONEDRIVESTANDARD_DE"))
		{
			return "o365.report.license_details.license_type_waconedrivestandard_de";
		}
		else if (accountSKUType.equals("EXCHANGEDESKLESS_DE"))
		{
			return "o365.report.license_details.license_type_exchangedeskless_de";
		}
		else if (accountSKUType.equals("MCOSTANDARD_DE"))
		{
			return "o365.report.license_details.license_type_mcostandard_de";
		}
		else if (accountSKUType.equals("WACONEDRIVEENTERPRISE_DE"))
		{
			return "o365.report.license_details.license_type_waconedriveenterprise_de";
		}
		else if (accountSKUType.equals("ENTERPRISEWITHSCAL_DE"))
		{
			return "o365.report.license_details.license_type_enterprisewithscal_de";
		}
		else if (accountSKUType.equals("OFFICESUBSCRIPTION_FACULTY_DE"))
		{
			return "o365.report.license_details.license_type_officesubscription_faculty_de";
		}
		else if (accountSKUType.equals("DESKLESSPACK_DE"))
		{
			return "o365.report.license_details.license_type_desklesspack_de";
		}
		else if (accountSKUType.equals("PROJECTPROFESSIONAL_DE"))
		{
			return "o365.report.license_details.license_type_projectprofessional_de";
		}
		else if (accountSKUType.equals("SHAREPOINTSTANDARD_DE"))
		{
			return "o365.report.license_details.license_type_sharepointstandard_de";
		}
		else if (accountSKUType.equals("VISIOCLIENT_DE"))
		{
			return "o365.report.license_details.license_type_visioclient_de";
		}
		else if (accountSKUType.equals("EXCHANGESTANDARD_DE"))
		{
			return "o365.report.license_details.license_type_exchangestandard_de";
		}
		else if (accountSKUType.equals("O365_BUSINESS_DE"))
		{
			return "o365.report.license_details.license_type_o365_business_de";
		}
		else if (accountSKUType.equals("O365_BUSINESS_PREMIUM_DE"))
		{
			return "o365.report.license_details.license_type_o365_business_premium_de";
		}
		else if (accountSKUType.equals("O365_BUSINESS_ESSENTIALS_DE"))
		{
			return "o365.report.license_details.license_type_o365_business_essentials_de";
		}
		else if (accountSKUType.equals("MCOSTANDARD_DE"))
		{
			return "o365.report.license_details.license_type_mcostandard_de";
		}
		else
		{
			// An unknown SKU comes back as the extracted code itself, which the customizers then
			// pass to rb.getString in place of a key.
			return accountSKUType;
		}
	}

	/**
	 * Behaves as the five-argument form, with the ADSResourceBundle that
	 * HDTAuthHandler.getDefaultADSResourceBundle returns when called without a user id.
	 */
	public static Object[] getReverseCustomData(String tableName, String columName, Long dataType, Object filVal1)
	{
		return getReverseCustomData(tableName, columName, dataType, filVal1, HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	/**
	 * Turns a filter value typed against displayed text into the stored values that display as it,
	 * for comparison with the stored column. Display texts are matched by case-insensitive
	 * substring, so a partial entry such as "unl" can match the unlimited text. When no rule adds
	 * anything, the filter text itself is returned with its backslash pairs doubled, so the result
	 * always holds at least one value.
	 */
	public static Object[] getReverseCustomData(String tableName, String columName, Long dataType, Object filVal1, ADSResourceBundle rb)
	{
		ArrayList values = new ArrayList();
		// RECIPIENT_LIMIT

		
		if (columName.equalsIgnoreCase("RECIPIENT_LIMIT"))
		{
			// Reverses the -1 marker for RECIPIENT_LIMIT. If the filter is contained in the text
			// rb.getString returns for the unlimited key, -1 is searched instead of the text.
			if (rb.getString("o365.reports.delivery_settings.recipient_limit.unlimited").toLowerCase().contains(filVal1.toString().toLowerCase()))
			{
				values.add(-1l);
			}
		}
		else if (columName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")||columName.equalsIgnoreCase("LAST_LOGON_TIME"))
		{
			// Rows with no logon time display the never-logged-on text, so a filter contained in
			// that text selects null.
			if (rb.getString("o365.reports.inactive.never_logged_on").toLowerCase().contains(filVal1.toString().toLowerCase()))
			{
				values.add(null);
			}
		}
		else if (columName.equalsIgnoreCase("DOMAIN"))
		{
			// Empty DOMAIN values display as the organization-level text, so a filter matching
			// that text selects null.
			if (rb.getString("o365.reports.traffic.organization_level").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(null);
			}
		}
		else if (columName.equalsIgnoreCase("LOGON_TYPE"))
		{
			// The codes mirror getLogonType. Branches are tried in order and only the first
			// display text that contains the filter is used, so a short filter that fits several
			// texts selects a single code. Code 5 has no text and cannot be selected.
			if (rb.getString("o365.report.logon_value.owner").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(0l);
			}
			else if (rb.getString("o365.report.logon_value.admin").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(1l);
			}
			else if (rb.getString("o365.report.logon_value.delegate").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(2l);
			}
			else if (rb.getString("o365.report.logon_value.datacenter_transport").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(3l);
			}
			else if (rb.getString("o365.report.logon_value.datacenter_service").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(4l);
			}
			else if (rb.getString("o365.report.logon_value.delegate_admin").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(6l);
			}
		}
		else if (columName.equalsIgnoreCase("USER_TYPE"))
		{

			// The codes mirror getUserType and follow the same first-match rule. Code 1 has no
			// text and cannot be selected.
			if (rb.getString("o365.report.user_type.regular_user").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(0l);
			}
			else if (rb.getString("o365.report.user_type.admin").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(2l);
			}
			else if (rb.getString("o365.report.user_type.datacenter_transport").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(3l);
			}
			else if (rb.getString("o365.report.user_type.system_account").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(4l);
			}
			else if (rb.getString("o365.report.user_type.application").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(5l);
			}
			else if (rb.getString("o365.report.user_type.service_principal").toLowerCase().contains(String.valueOf(filVal1).toLowerCase()))
			{
				values.add(6l);
			}

		}else if(filVal1!=null &&  filVal1.toString().trim().equalsIgnoreCase("-")){
			// A filter of "-" matches the placeholder DataCustomizer shows for empty cells, so it
			// selects empty text, null and a literal "-".
			values.add("");
			values.add(null);
			values.add("-");
		}
		else if ((!columName.equalsIgnoreCase("LICENSES")) && (!(tableName.equalsIgnoreCase("O365ServiceLicenseDetails")
				&& columName.equalsIgnoreCase("OBJECT_ID"))))
		{
			// For columns other than LICENSES and the license-table OBJECT_ID, only
			// USED_DURATION_PERCENT is converted. Every other column leaves the list empty and
			// reaches the fallback below.
			if (columName.equalsIgnoreCase("USED_DURATION_PERCENT"))
			{
				// Percentages are stored multiplied by 100, matching the division in
				// DataCustomizer, so a filter of "42" searches for 4200. Text that is not a whole
				// number throws NumberFormatException to the caller, since nothing here catches
				// it.
				values.add((int)(Long.parseLong(filVal1.toString()) * 100l));
			} 
		} else{
			
			// License columns store SKU codes but display names. The lowercased filter is
			// therefore turned into every SKU whose display text contains it.
			values = getAccountSKUfromKeyValue(rb, filVal1.toString().toLowerCase());
		}

		if (values.isEmpty())
		{
			// As a fallback, the raw filter text is used with each pair of backslashes replaced by
			// four. The replacement uses replace, not a regular expression.
			values.add(filVal1.toString().replace("\\\\","\\\\\\\\"));
		}

		// Returns an Object[] whose elements may mix Long, Integer, String and null, depending on
		// the branch taken.
		return values.toArray();
	}
	
	/**
	 * Collects every SKU code whose display text, read from rb.getString and lowercased, contains
	 * keyValue. The checks are independent, so one filter can return many codes. keyValue must
	 * already be lowercase, as getReverseCustomData passes it, or mixed-case input matches
	 * nothing.
	 */
	public static ArrayList getAccountSKUfromKeyValue(ADSResourceBundle rb, String keyValue){
		ArrayList licenses =new ArrayList();
		
			// Each key here must match the key getDispNameForAccountSKU returns for the same SKU.
			// Otherwise filtering would disagree with what the report shows. A filter such as
			// "student" collects every SKU whose text contains that word.
			if(rb.getString("o365.report.license_details.license_type_desklesspack").toLowerCase().contains(keyValue)){
				licenses.add("DESKLESSPACK");
				licenses.add("DESKLESSPACK_YAMMER");
			}
			if(rb.getString("o365.report.license_details.license_type_desklesswoffpack").toLowerCase().contains(keyValue)){
				licenses.add("DESKLESSWOFFPACK");
			}
			if(rb.getString("o365.report.license_details.license_type_litepack").toLowerCase().contains(keyValue)){
				licenses.add("LITEPACK");
			}
			if(rb.getString("o365.report.license_details.license_type_exchangestandard").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGESTANDARD");
			}
			if(rb.getString("o365.report.license_details.license_type_standardpack").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDPACK");
			}
			if(rb.getString("o365.report.license_details.license_type_standardwoffpack").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDWOFFPACK");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisepack").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEPACK");
			}
			if(rb.getString("o365.report.license_details.license_type_crmstandard").toLowerCase().contains(keyValue)){
				licenses.add("CRMSTANDARD");
			}
			if(rb.getString("o365.report.license_details.license_type_powerbistandalone").toLowerCase().contains(keyValue)){
				licenses.add("POWER_BI_STANDALONE");
			}
			if(rb.getString("o365.report.license_details.license_type_visioclient").toLowerCase().contains(keyValue)){
				licenses.add("VISIOCLIENT");
			}
			if(rb.getString("o365.report.license_details.license_type_waconedrivestandard").toLowerCase().contains(keyValue)){
				licenses.add("WACONEDRIVESTANDARD");
				}
			if(rb.getString("o365.report.license_details.license_type_projectessentials").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTESSENTIALS");
			}
			if(rb.getString("o365.report.license_details.license_type_rightsmanagement").toLowerCase().contains(keyValue)){
				licenses.add("RIGHTSMANAGEMENT");
			}
			if(rb.getString("o365.report.license_details.license_type_rightsmanagement_adhoc").toLowerCase().contains(keyValue)){
				licenses.add("RIGHTSMANAGEMENT_ADHOC");
			}
			if(rb.getString("o365.report.license_details.license_type_exchangearchive").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGEARCHIVE");
			}
			if(rb.getString("o365.report.license_details.license_type_officesubscription").toLowerCase().contains(keyValue)){
				licenses.add("OFFICESUBSCRIPTION");
			}
			if(rb.getString("o365.report.license_details.license_type_projectclient").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTCLIENT");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisepacklrg").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEPACKLRG");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisewithscal").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEWITHSCAL");
			}
			if(rb.getString("o365.report.license_details.license_type_standardpack_student").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDPACK_STUDENT");
			}
			if(rb.getString("o365.report.license_details.license_type_standardwoffpackpack_student").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDWOFFPACKPACK_STUDENT");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisepack_student").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEPACK_STUDENT");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisewithscal_student").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEWITHSCAL_STUDENT");
			}
			if(rb.getString("o365.report.license_details.license_type_standardpack_faculty").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDPACK_FACULTY");
			}
			if(rb.getString("o365.report.license_details.license_type_standardwoffpackpack_faculty").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDWOFFPACKPACK_FACULTY");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisepack_faculty").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEPACK_FACULTY");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisewithscal_faculty").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEWITHSCAL_FACULTY");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisepack_b_pilot").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEPACK_B_PILOT");
			}
			if(rb.getString("o365.report.license_details.license_type_standard_b_pilot").toLowerCase().contains(keyValue)){
				licenses.add("STANDARD_B_PILOT");
			}
			if(rb.getString("o365.report.license_details.license_type_eop_enterprise").toLowerCase().contains(keyValue)){
				licenses.add("EOP_ENTERPRISE");
			}
			if(rb.getString("o365.report.license_details.license_type_o365_business").toLowerCase().contains(keyValue)){
				licenses.add("O365_BUSINESS");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisepack_without_pstn").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEPREMIUM_NOPSTNCONF");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprise_premium").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEPREMIUM");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisepack_without_proplus").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEPACKWITHOUTPROPLUS");
			}
			if(rb.getString("o365.report.license_details.license_type_office_365_business_premium").toLowerCase().contains(keyValue)){
				licenses.add("O365_BUSINESS_PREMIUM");
			}
			if(rb.getString("o365.report.license_details.license_type_litepack_p2").toLowerCase().contains(keyValue)){
				licenses.add("LITEPACK_P2");
			}
			if(rb.getString("o365.report.license_details.license_type_exchange_l_standard").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGE_L_STANDARD");
			}
			if(rb.getString("o365.report.license_details.license_type_mcolite").toLowerCase().contains(keyValue)){
				licenses.add("MCOLITE");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointlite").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTLITE");
			}
			if(rb.getString("o365.report.license_details.license_type_office_pro_plus_subscription_smbiz").toLowerCase().contains(keyValue)){
				licenses.add("OFFICE_PRO_PLUS_SUBSCRIPTION_SMBIZ");
			}
			if(rb.getString("o365.report.license_details.license_type_midsizepack").toLowerCase().contains(keyValue)){
				licenses.add("MIDSIZEPACK");
			}
			if(rb.getString("o365.report.license_details.license_type_exchange_s_standard_midmarket").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGE_S_STANDARD_MIDMARKET");
			}
			if(rb.getString("o365.report.license_details.license_type_mcostandard_midmarket").toLowerCase().contains(keyValue)){
				licenses.add("MCOSTANDARD_MIDMARKET");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointenterprise_midmarket").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTENTERPRISE_MIDMARKET");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointwac").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTWAC");
			}
			if(rb.getString("o365.report.license_details.license_type_yammer_midsize").toLowerCase().contains(keyValue)){
				licenses.add("YAMMER_MIDSIZE");
			}
			if(rb.getString("o365.report.license_details.license_type_exchange_s_standard").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGE_S_STANDARD");
			}
			if(rb.getString("o365.report.license_details.license_type_mcostandard").toLowerCase().contains(keyValue)){
				licenses.add("MCOSTANDARD");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointenterprise").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTENTERPRISE");
			}
			if(rb.getString("o365.report.license_details.license_type_rms_s_enterprise").toLowerCase().contains(keyValue)){
				licenses.add("RMS_S_ENTERPRISE");
			}
			if(rb.getString("o365.report.license_details.license_type_yammer_enterprise").toLowerCase().contains(keyValue)){
				licenses.add("YAMMER_ENTERPRISE");
			}
			if(rb.getString("o365.report.license_details.license_type_mcvoiceconf").toLowerCase().contains(keyValue)){
				licenses.add("MCVOICECONF");
			}
			if(rb.getString("o365.report.license_details.license_type_exchange_s_deskless").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGE_S_DESKLESS");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointdeskless").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTDESKLESS");
			}
			if(rb.getString("o365.report.license_details.license_type_standardwoffpack_faculty").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDWOFFPACK_FACULTY");
			}
			if(rb.getString("o365.report.license_details.license_type_standardwoffpack_student").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDWOFFPACK_STUDENT");
			}
			if(rb.getString("o365.report.license_details.license_type_standardwoffpack_iw_student").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDWOFFPACK_IW_STUDENT");
			}
			if(rb.getString("o365.report.license_details.license_type_standardwoffpack_iw_faculty").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDWOFFPACK_IW_FACULTY");
			}
			if(rb.getString("o365.report.license_details.license_type_eop_enterprise_faculty").toLowerCase().contains(keyValue)){
				licenses.add("EOP_ENTERPRISE_FACULTY");
			}
			if(rb.getString("o365.report.license_details.license_type_exchangestandard_student").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGESTANDARD_STUDENT");
			}
			if(rb.getString("o365.report.license_details.license_type_officesubscription_student").toLowerCase().contains(keyValue)){
				licenses.add("OFFICESUBSCRIPTION_STUDENT");
			}
			if(rb.getString("o365.report.license_details.license_type_standardpack_gov").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDPACK_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_standardwoffpack_gov").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDWOFFPACK_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisepack_gov").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEPACK_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisewithscal_gov").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEWITHSCAL_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_desklesspack_gov").toLowerCase().contains(keyValue)){
				licenses.add("DESKLESSPACK_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_esklesswoffpack_gov").toLowerCase().contains(keyValue)){
				licenses.add("ESKLESSWOFFPACK_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_exchangestandard_gov").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGESTANDARD_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_exchangeenterprise_gov").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGEENTERPRISE_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointdeskless_gov").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTDESKLESS_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_exchange_s_deskless_gov").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGE_S_DESKLESS_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_rms_s_enterprise_gov").toLowerCase().contains(keyValue)){
				licenses.add("RMS_S_ENTERPRISE_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_officesubscription_gov").toLowerCase().contains(keyValue)){
				licenses.add("OFFICESUBSCRIPTION_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_mcostandard_gov").toLowerCase().contains(keyValue)){
				licenses.add("MCOSTANDARD_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointwac_gov").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTWAC_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointenterprise_gov").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTENTERPRISE_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_exchange_s_enterprise_gov").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGE_S_ENTERPRISE_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_exchange_s_archive_addon_gov").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGE_S_ARCHIVE_ADDON_GOV");
			}
			if(rb.getString("o365.report.license_details.license_type_exchangetelco").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGETELCO");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointstorage").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTSTORAGE");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointpartner").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTPARTNER");
			}
			if(rb.getString("o365.report.license_details.license_type_projectonline_plan_1").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTONLINE_PLAN_1");
			}
			if(rb.getString("o365.report.license_details.license_type_projectonline_plan_2").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTONLINE_PLAN_2");
			}
			if(rb.getString("o365.report.license_details.license_type_project_client_subscription").toLowerCase().contains(keyValue)){
				licenses.add("PROJECT_CLIENT_SUBSCRIPTION");
			}
			if(rb.getString("o365.report.license_details.license_type_visio_client_subscription").toLowerCase().contains(keyValue)){
				licenses.add("VISIO_CLIENT_SUBSCRIPTION");
			}
			if(rb.getString("o365.report.license_details.license_type_intune_a").toLowerCase().contains(keyValue)){
				licenses.add("INTUNE_A");
			}
			if(rb.getString("o365.report.license_details.license_type_crmtestinstance").toLowerCase().contains(keyValue)){
				licenses.add("CRMTESTINSTANCE");
			}
			if(rb.getString("o365.report.license_details.license_type_onedrivestandard").toLowerCase().contains(keyValue)){
				licenses.add("ONEDRIVESTANDARD");
			}
			if(rb.getString("o365.report.license_details.license_type_sql_is_ssim").toLowerCase().contains(keyValue)){
				licenses.add("SQL_IS_SSIM");
			}
			if(rb.getString("o365.report.license_details.license_type_bi_azure_p1").toLowerCase().contains(keyValue)){
				licenses.add("BI_AZURE_P1");
			}
			if(rb.getString("o365.report.license_details.license_type_project_essentials").toLowerCase().contains(keyValue)){
				licenses.add("PROJECT_ESSENTIALS");
			}
			if(rb.getString("o365.report.license_details.license_type_crmiur").toLowerCase().contains(keyValue)){
				licenses.add("CRMIUR");
			}
			if(rb.getString("o365.report.license_details.license_type_nbprofessionalforcrm").toLowerCase().contains(keyValue)){
				licenses.add("NBPROFESSIONALFORCRM");
			}
			if(rb.getString("o365.report.license_details.license_type_aad_premium").toLowerCase().contains(keyValue)){
				licenses.add("AAD_PREMIUM");
			}
			if(rb.getString("o365.report.license_details.license_type_mfa_premium").toLowerCase().contains(keyValue)){
				licenses.add("MFA_PREMIUM");
			}
			if(rb.getString("o365.report.license_details.license_type_crmplan2").toLowerCase().contains(keyValue)){
				licenses.add("CRMPLAN2");
			}
			if(rb.getString("o365.report.license_details.license_type_ems").toLowerCase().contains(keyValue)){
				licenses.add("EMS");
			}
			if(rb.getString("o365.report.license_details.license_type_exchange_s_enterprise").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGE_S_ENTERPRISE");
			}
			if(rb.getString("o365.report.license_details.license_type_exchangeenterprise").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGEENTERPRISE");
			}
			if(rb.getString("o365.report.license_details.license_type_flow_free").toLowerCase().contains(keyValue)){
				licenses.add("FLOW_FREE");
			}
			if(rb.getString("o365.report.license_details.license_type_intune_a_vl").toLowerCase().contains(keyValue)){
				licenses.add("INTUNE_A_VL");
			}
			if(rb.getString("o365.report.license_details.license_type_it_academy_ad").toLowerCase().contains(keyValue)){
				licenses.add("IT_ACADEMY_AD");
			}
			if(rb.getString("o365.report.license_details.license_type_officesubscription_faculty").toLowerCase().contains(keyValue)){
				licenses.add("OFFICESUBSCRIPTION_FACULTY");
			}
			if(rb.getString("o365.report.license_details.license_type_power_bi_individual_user").toLowerCase().contains(keyValue)){
				licenses.add("POWER_BI_INDIVIDUAL_USER");
			}
			if(rb.getString("o365.report.license_details.license_type_powerapps_individual_user").toLowerCase().contains(keyValue)){
				licenses.add("POWERAPPS_INDIVIDUAL_USER");
			}
			if(rb.getString("o365.report.license_details.license_type_projectonline_plan_1_faculty").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTONLINE_PLAN_1_FACULTY");
			}
			if(rb.getString("o365.report.license_details.license_type_projectonline_plan_1_student").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTONLINE_PLAN_1_STUDENT");
			}
			if(rb.getString("o365.report.license_details.license_type_projectonline_plan_2_faculty").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTONLINE_PLAN_2_FACULTY");
			}
			if(rb.getString("o365.report.license_details.license_type_projectonline_plan_2_student").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTONLINE_PLAN_2_STUDENT");
			}
			if(rb.getString("o365.report.license_details.license_type_projectprofessional").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTPROFESSIONAL");
			}
			if(rb.getString("o365.report.license_details.license_type_rightsmanagement_standard_faculty").toLowerCase().contains(keyValue)){
				licenses.add("RIGHTSMANAGEMENT_STANDARD_FACULTY");
			}
			if(rb.getString("o365.report.license_details.license_type_rightsmanagement_standard_student").toLowerCase().contains(keyValue)){
				licenses.add("RIGHTSMANAGEMENT_STANDARD_STUDENT");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointstandard").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTSTANDARD");
			}
			if(rb.getString("o365.report.license_details.license_type_stream").toLowerCase().contains(keyValue)){
				licenses.add("STREAM");
			}
			if(rb.getString("o365.report.license_details.license_type_wacsharepointstd").toLowerCase().contains(keyValue)){
				licenses.add("WACSHAREPOINTSTD");
			}
			if(rb.getString("o365.report.license_details.license_type_stream_o365_e3").toLowerCase().contains(keyValue)){
				licenses.add("STREAM_O365_E3");
			}
			if(rb.getString("o365.report.license_details.license_type_forms_plan_e3").toLowerCase().contains(keyValue)){
				licenses.add("FORMS_PLAN_E3");
			}
			if(rb.getString("o365.report.license_details.license_type_dyn365_enterprise_plan1").toLowerCase().contains(keyValue)){
				licenses.add("DYN365_ENTERPRISE_PLAN1");
			}
			if(rb.getString("o365.report.license_details.license_type_dyn365_enterprise_plan2").toLowerCase().contains(keyValue)){
				licenses.add("DYN365_ENTERPRISE_PLAN2");
			}
			if(rb.getString("o365.report.license_details.mcopstnc").toLowerCase().contains(keyValue)){
				licenses.add("MCOPSTNC");
			}
			if(rb.getString("o365.report.license_details.license_type_exchangeenterprise_de").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGEENTERPRISE_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisepack_de").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEPACK_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_o365_business_essentials_de").toLowerCase().contains(keyValue)){
				licenses.add("O365_BUSINESS_ESSENTIALS_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_power_bi_pro_de").toLowerCase().contains(keyValue)){
				licenses.add("POWER_BI_PRO_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_projectpremium_de").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTPREMIUM_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_eop_enterprise_de").toLowerCase().contains(keyValue)){
				licenses.add("EOP_ENTERPRISE_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_power_bi_pro_faculty_de").toLowerCase().contains(keyValue)){
				licenses.add("POWER_BI_PRO_FACULTY_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointenterprise_de").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTENTERPRISE_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_mcopluscal_de").toLowerCase().contains(keyValue)){
				licenses.add("MCOPLUSCAL_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_equivio_analytics_faculty_de").toLowerCase().contains(keyValue)){
				licenses.add("EQUIVIO_ANALYTICS_FACULTY_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointstorage_de").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTSTORAGE_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_o365_business_de").toLowerCase().contains(keyValue)){
				licenses.add("O365_BUSINESS_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_rightsmanagement_standard_faculty_de").toLowerCase().contains(keyValue)){
				licenses.add("RIGHTSMANAGEMENT_STANDARD_FACULTY_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_standardwoffpack_faculty_de").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDWOFFPACK_FACULTY_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_atp_enterprise_faculty_de").toLowerCase().contains(keyValue)){
				licenses.add("ATP_ENTERPRISE_FACULTY_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_lockbox_faculty_de").toLowerCase().contains(keyValue)){
				licenses.add("LOCKBOX_FACULTY_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_mcoimp_de").toLowerCase().contains(keyValue)){
				licenses.add("MCOIMP_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_projectonline_plan_1_de").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTONLINE_PLAN_1_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_projectessentials_de").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTESSENTIALS_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_standardpack_de").toLowerCase().contains(keyValue)){
				licenses.add("STANDARDPACK_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_equivio_analytics_de").toLowerCase().contains(keyValue)){
				licenses.add("EQUIVIO_ANALYTICS_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_officesubscription_de").toLowerCase().contains(keyValue)){
				licenses.add("OFFICESUBSCRIPTION_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_lockbox_de").toLowerCase().contains(keyValue)){
				licenses.add("LOCKBOX_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_atp_enterprise_de").toLowerCase().contains(keyValue)){
				licenses.add("ATP_ENTERPRISE_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_o365_business_premium_de").toLowerCase().contains(keyValue)){
				licenses.add("O365_BUSINESS_PREMIUM_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_exchangestandard_de").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGESTANDARD_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_exchangearchive_addon_de").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGEARCHIVE_ADDON_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_waconedrivestandard_de").toLowerCase().contains(keyValue)){
				licenses.add("WACONEDRIVESTANDARD_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_exchangedeskless_de").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGEDESKLESS_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_mcostandard_de").toLowerCase().contains(keyValue)){
				licenses.add("MCOSTANDARD_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_waconedriveenterprise_de").toLowerCase().contains(keyValue)){
				licenses.add("WACONEDRIVEENTERPRISE_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_enterprisewithscal_de").toLowerCase().contains(keyValue)){
				licenses.add("ENTERPRISEWITHSCAL_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_officesubscription_faculty_de").toLowerCase().contains(keyValue)){
				licenses.add("OFFICESUBSCRIPTION_FACULTY_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_desklesspack_de").toLowerCase().contains(keyValue)){
				licenses.add("DESKLESSPACK_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_projectprofessional_de").toLowerCase().contains(keyValue)){
				licenses.add("PROJECTPROFESSIONAL_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_sharepointstandard_de").toLowerCase().contains(keyValue)){
				licenses.add("SHAREPOINTSTANDARD_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_visioclient_de").toLowerCase().contains(keyValue)){
				licenses.add("VISIOCLIENT_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_exchangestandard_de").toLowerCase().contains(keyValue)){
				licenses.add("EXCHANGESTANDARD_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_o365_business_de").toLowerCase().contains(keyValue)){
				licenses.add("O365_BUSINESS_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_o365_business_premium_de").toLowerCase().contains(keyValue)){
				licenses.add("O365_BUSINESS_PREMIUM_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_o365_business_essentials_de").toLowerCase().contains(keyValue)){
				licenses.add("O365_BUSINESS_ESSENTIALS_DE");
			}
			if(rb.getString("o365.report.license_details.license_type_mcostandard_de").toLowerCase().contains(keyValue)){
				licenses.add("MCOSTANDARD_DE");
			}
			
			
			// keyValue is appended even when display texts matched. The list therefore always ends
			// with the raw filter, is never empty, and still matches rows where the user typed a
			// stored SKU code.
			licenses.add(keyValue);
			return licenses;
	}

	/**
	 * Returns the bundle key for a stored logon type code. Codes 0 to 4 and 6 have keys, and every
	 * other code gives "-". A null typeId throws NullPointerException. getReverseCustomData maps
	 * the same texts back to these codes.
	 */
	public static String getLogonType(Long typeId)
	{
		if (typeId.equals(0L))
		{
			return "o365.report.logon_value.owner";
		}
		else if (typeId.equals(1L))
		{
			return "o365.report.logon_value.admin";
		}
		else if (typeId.equals(2L))
		{
			return "o365.report.logon_value.delegate";
		}
		else if (typeId.equals(3L))
		{
			return "o365.report.logon_value.datacenter_transport";
		}
		else if (typeId.equals(4L))
		{
			return "o365.report.logon_value.datacenter_service";
		}
		else if (typeId.equals(6L))
		{
			return "o365.report.logon_value.delegate_admin";
		}
		else
		{
			return "-";
		}
	}
	
		
		
		/**
		 * Renames three recipient type values for display and passes any other value through; null
		 * or empty gives "-". DataCustomizer calls this for RECIPIENT_TYPE_DETAILS in the
		 * O365Groups table.
		 */
		public static String getModifiedGroupType(String groupType)
		{
			if(StringUtils.isEmpty(groupType))
				return "-";
			else if(groupType.equalsIgnoreCase("MailUniversalSecurityGroup"))
				return "MailEnabledSecurityGroup";
			else if(groupType.equalsIgnoreCase("MailUniversalDistributionGroup"))
				return "DistributionGroup";
			else if(groupType.equalsIgnoreCase("GroupMailbox"))
				return "Office365Group";
			else
				return groupType;
		}
	

	/**
	 * Returns the bundle key for a stored user type code. Codes 0 and 2 to 6 have keys, while code
	 * 1 and any other value give "-". A null typeId throws NullPointerException.
	 */
	public static String getUserType(Long typeId)
	{
		if (typeId.equals(0L))
		{
			return "o365.report.user_type.regular_user";
		}
		else if (typeId.equals(2L))
		{
			return "o365.report.user_type.admin";
		}
		else if (typeId.equals(3L))
		{
			return "o365.report.user_type.datacenter_transport";
		}
		else if (typeId.equals(4L))
		{
			return "o365.report.user_type.system_account";
		}
		else if (typeId.equals(5L))
		{
			return "o365.report.user_type.application";
		}
		else if (typeId.equals(6L))
		{
			return "o365.report.user_type.service_principal";
		}
		else
		{
			return "-";
		}
	}

	/**
	 * Decides which columns both customizers show as byte sizes. This list is separate from the
	 * one in getDBCustomizedValues. SIZE, INBOUND_SIZE, OUTBOUND_SIZE, MAILBOX_SIZE, MAX_SIZE and
	 * the USER_*_SIZE columns appear only here, so they are stored through the DATA_TYPE rules but
	 * displayed as sizes. A new size column has to be added in both places, and a null name throws
	 * NullPointerException.
	 */
	public static boolean isSizeColumn(String columnName)
	{
		return columnName.equalsIgnoreCase("FOLDER_SIZE") || columnName.equalsIgnoreCase("SIZE")||columnName.equalsIgnoreCase("INBOUND_SIZE")||columnName.equalsIgnoreCase("OUTBOUND_SIZE")
				|| columnName.equalsIgnoreCase("MAX_ITEM_SIZE") || columnName.equalsIgnoreCase("ARCHIVE_SIZE") || columnName.equalsIgnoreCase("PROHIBIT_POST_QUOTA")
				|| columnName.equalsIgnoreCase("TOTAL_DELETED_SIZE") || columnName.equalsIgnoreCase("TOTAL_ITEM_SIZE") || columnName.equalsIgnoreCase("MSG_TABLE_SIZE")
				|| columnName.equalsIgnoreCase("MSG_AVAIL_SIZE")
				|| columnName.equalsIgnoreCase("ATTACH_SIZE")
				|| columnName.equalsIgnoreCase("ATTACH_AVAIL_SIZE")
				|| columnName.equalsIgnoreCase("OTHER_TABLES_SIZE")
				|| columnName.equalsIgnoreCase("OTHER_AVAIL_SIZE")
				|| columnName.equalsIgnoreCase("MAX_SEND_SIZE") || columnName.equalsIgnoreCase("MAX_RECEIVE_SIZE")
				|| columnName.equalsIgnoreCase("PROHIBIT_SEND_QUOTA") || columnName.equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA")
				|| columnName.equalsIgnoreCase("RECOVERABLE_ITEMS_QUOTA") || columnName.equalsIgnoreCase("RECOVERABLE_ITEMS_WARN_QUOTA")
				|| columnName.equalsIgnoreCase("ISSUE_WARNING_QUOTA") || columnName.equalsIgnoreCase("ARCHIVE_QUOTA")
				|| columnName.equalsIgnoreCase("ARCHIVE_WARNING_QUOTA") || columnName.equalsIgnoreCase("TOTAL_DELETED_SIZE")
				|| columnName.equalsIgnoreCase("TOTAL_ITEM_SIZE") || columnName.equalsIgnoreCase("MAX_ITEM_SIZE") 
				|| columnName.equalsIgnoreCase("MSG_TABLE_SIZE")|| columnName.equalsIgnoreCase("MSG_AVAIL_SIZE")
				|| columnName.equalsIgnoreCase("ATTACH_SIZE")
				|| columnName.equalsIgnoreCase("ATTACH_AVAIL_SIZE")
				|| columnName.equalsIgnoreCase("OTHER_TABLES_SIZE")
				|| columnName.equalsIgnoreCase("OTHER_AVAIL_SIZE")
				|| columnName.equalsIgnoreCase("MAX_SEND_SIZE") || columnName.equalsIgnoreCase("MAX_RECEIVE_SIZE")
				|| columnName.equalsIgnoreCase("PROHIBIT_SEND_QUOTA") || columnName.equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA")
				|| columnName.equalsIgnoreCase("RECOVERABLE_ITEMS_QUOTA") || columnName.equalsIgnoreCase("RECOVERABLE_ITEMS_WARN_QUOTA")
				|| columnName.equalsIgnoreCase("ISSUE_WARNING_QUOTA") || columnName.equalsIgnoreCase("ARCHIVE_QUOTA")
				|| columnName
						.equalsIgnoreCase("ARCHIVE_WARNING_QUOTA") || columnName.equalsIgnoreCase("MAILBOX_SIZE")||columnName.equalsIgnoreCase("MAX_SIZE")
				|| columnName.equalsIgnoreCase("USER_A_TO_B_SIZE") || columnName.equalsIgnoreCase("USER_B_TO_A_SIZE");
	}
	
	/**
	 * Turns a base64 immutable id into a braced GUID string. After the byte swaps, the first 16
	 * decoded bytes are read as two longs in ByteBuffer's default big-endian order. Decoded bytes
	 * 00 01 02 03 04 05 06 07 08 09 and so on become 03 02 01 00 05 04 07 06, so the text begins
	 * "{03020100-0504-0706-0809". Bytes beyond the sixteenth are ignored.
	 */
	public static String decodeImmutableId(String immutableId){
		String decodedImmutableId = null;
		try{
			
			byte[] decodedImmutableIdArr = Base64.decodeBase64(immutableId.getBytes());
			// the first three GUID fields are stored little-endian
			reverseBytes(decodedImmutableIdArr,0,3);
			// These two swaps reverse the two-byte second and third fields. Bytes 8 to 15 keep
			// their order.
			reverseBytes(decodedImmutableIdArr,4,5);
			reverseBytes(decodedImmutableIdArr,6,7);
			
			ByteBuffer bb = ByteBuffer.wrap(decodedImmutableIdArr);
			long firstLong = bb.getLong();
			long secondLong = bb.getLong();
			// UUID.toString prints lowercase hex in 8-4-4-4-12 groups, and the braces are added
			// around that text.
			UUID uuid = new UUID(firstLong,secondLong);
			decodedImmutableId = "{"+uuid.toString()+"}";
		}catch(Exception ex){
			// Any exception, such as a null input or fewer than 16 decoded bytes, returns the
			// input as given, so the column then holds the undecoded value.
			decodedImmutableId = immutableId;
		}
		
		return decodedImmutableId;
	}
	
	/**
	 * Reverses arr[a..b] in place, with both ends inclusive. For a=0 and b=3 it swaps 0 with 3,
	 * then 1 with 2, and stops once the indexes meet or cross.
	 */
	private static void reverseBytes(byte[] arr,int a,int b){
		if(a>=b){
			return;
		}
		
		byte tmp = arr[a];
		arr[a] = arr[b];
		arr[b] = tmp;
		
		// Each call moves both ends one step inward, so the recursion depth is half the range
		// length.
		reverseBytes(arr,a+1,b-1);
	}
		
	/**
	 * Turns one DataSet cell into the value shown in a report. The constructor fixes the
	 * ADSResourceBundle and the date formats for one user. getCustomizedData then picks a
	 * rendering by SQL type, table and column name, and gives "-" or a bundle text for empty
	 * cells. Both subclasses call it as their fallback.
	 */
	public static class DataCustomizer
	{
		/**
		 * Set in the constructor from HDTAuthHandler for the given user; every display key below
		 * is looked up through it.
		 */
		ADSResourceBundle rb =null;
		/**
		 * SimpleDateFormat is not thread-safe, so one customizer must be used by one thread at a
		 * time.
		 */
		SimpleDateFormat userDateFormat = null;
		/**
		 * The date-only part of the user's pattern, fixed to GMT; used for the DATE column of the
		 * daily summary tables.
		 */
		SimpleDateFormat gmtDateFormat = null;
		
		/**
		 * Builds the GMT format by cutting the user's pattern just before its first hour letter,
		 * 'h' or 'H', and dropping one separator, so "dd/MM/yyyy hh:mm a" becomes "dd/MM/yyyy".
		 * The user pattern must contain an hour letter after at least one character; otherwise
		 * substring throws and construction fails.
		 */
		public DataCustomizer(Long reportId,Long userId){
			rb =HDTAuthHandler.getDefaultADSResourceBundle(userId);
			userDateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
			String dateFormatSummary = userDateFormat.toPattern();
			gmtDateFormat= new SimpleDateFormat(dateFormatSummary.substring(0,dateFormatSummary.toLowerCase().indexOf('h')-1));
			gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		/**
		 * Returns display text for the cell columAlias in the current DataSet row, with columName
		 * choosing the rule. Empty cells give the never-logged-on text for the logon columns, the
		 * organization-level text for DOMAIN, and "-" otherwise. These are exactly the texts that
		 * getReverseCustomData maps back to stored values.
		 */
		public Object getCustomizedData(DataSet dataSet, String tableName, String columAlias, String columName, String columnDispName) throws JSONException, SQLException
		{
			// DBUtil.isEmptyValue chooses between the formatting path and the placeholder path
			// below.
			if (!DBUtil.isEmptyValue(dataSet, columAlias))
			{
				// The SQL type is checked first, so a timestamp column is printed as a date even
				// when its name also appears in a later rule.
				int columnIndex = dataSet.findColumn(columAlias);
				if (dataSet.getColumnType(columnIndex) == java.sql.Types.TIMESTAMP)
				{
					// For the DATE column of the listed summary tables, the value is printed with
					// the GMT date-only format and no time of day. Every other timestamp uses
					// userDateFormat from TimeZoneHandler.
					if((tableName.equalsIgnoreCase("O365MailTrafficSummary") || tableName.equalsIgnoreCase("O365SpamTrafficSummary")
							|| tableName.equalsIgnoreCase("O365DomainTrafficSummary") || tableName.equalsIgnoreCase("O365MailTrafficOverview") ||
							tableName.equalsIgnoreCase("O365UserEmailActivity")) && columName.equalsIgnoreCase("DATE")){
						return gmtDateFormat.format((Timestamp) dataSet.getValue(columAlias));
					}
					return userDateFormat.format((Timestamp) dataSet.getValue(columAlias));
				}
				else
				{
					// A size is turned into text by getUICustomizedSize, and that text is passed
					// to rb.getString as a key; for -1 the key yields the unlimited text. The cell
					// must hold a Long, or the cast throws.
					if (isSizeColumn(columName))
					{
						Long sizeInBytes = (Long) dataSet.getValue(columAlias);
						String formatSize = DataHandler.getUICustomizedSize(sizeInBytes);
						return rb.getString(formatSize);
					}
					else if(columName.equalsIgnoreCase("DURATION") || columName.equalsIgnoreCase("MAX_DURATION_IN_MIN") 
							|| columName.equalsIgnoreCase("BOOKING_WINDOW_IN_DAYS") || columName.equalsIgnoreCase("TOTAL_DURATION")
							|| columName.equalsIgnoreCase("DURATION_USED") || columName.equalsIgnoreCase("AVG_DURATION") || columName.equalsIgnoreCase("SESSSION_DURATION")){
						// The listed duration columns are read as milliseconds and formatted by
						// getUICustomizedDuration, and the result is again passed through
						// rb.getString.
						Long sizeInMillisec = (Long) dataSet.getValue(columAlias);
						String formatDur = DataHandler.getUICustomizedDuration(sizeInMillisec);
						return rb.getString(formatDur);
					}else if(columName.equalsIgnoreCase("LICENSES") || 
							(tableName.equalsIgnoreCase("O365ServiceLicenseDetails") && columName.equalsIgnoreCase("OBJECT_ID"))){
						// SKU codes are shown through the display key that
						// getDispNameForAccountSKU returns, so an unknown code is looked up as
						// itself.
						String accounSkuId = (String) dataSet.getValue(columAlias);
						return rb.getString(DataHandler.getDispNameForAccountSKU(accounSkuId));
					}
					else if (columName.equalsIgnoreCase("RECIPIENT_LIMIT"))
					{
						// -1 is the marker getDBCustomizedValues stores for "unlimited". Any other
						// limit is returned as the stored number, not as text.
						Long limit = (Long) dataSet.getValue(columAlias);
						if (limit == -1l)
						{
							return rb.getString("o365.reports.delivery_settings.recipient_limit.unlimited");
						}
						return dataSet.getValue(columAlias);
					}
					else if (columName.equalsIgnoreCase("LOGON_TYPE"))
					{
						// Codes become keys through getLogonType and getUserType and then become
						// text. An unknown code makes the lookup use "-".
						return rb.getString(DataHandler.getLogonType((Long) dataSet.getValue(columAlias)));
					}
					else if (columName.equalsIgnoreCase("USER_TYPE"))
					{
						return rb.getString(DataHandler.getUserType((Long) dataSet.getValue(columAlias)));
					}
					else if (columName.equalsIgnoreCase("USED_DURATION_PERCENT"))
					{
						Long percent = (Long) dataSet.getValue(columAlias);
						// Percentages are stored multiplied by 100, so a stored 4250 is shown as
						// "42.50 %".
						return String.format("%.02f %%", (double)percent/100);
					}
					else if(tableName.equalsIgnoreCase("O365Groups") && columName.equalsIgnoreCase("RECIPIENT_TYPE_DETAILS"))
					{
						// Only the O365Groups table renames RECIPIENT_TYPE_DETAILS values. The
						// same column in any other table is returned raw by the final branch.
						String value = (String) dataSet.getValue(columAlias);
						return DataHandler.getModifiedGroupType(value);
					}
					else
					{
						return dataSet.getValue(columAlias);
					}
				}

			}
			else
			{
				// For an empty cell, the logon columns return the stored value when
				// DataSet.getValue gives one, and the never-logged-on text when it gives null.
				if (columName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")||columName.equalsIgnoreCase("LAST_LOGON_TIME"))
				{
					return (dataSet.getValue(columAlias) != null) ? dataSet.getValue(columAlias) : rb.getString("o365.reports.inactive.never_logged_on");
				}
				else if (columName.equalsIgnoreCase("DOMAIN"))
				{
					// Empty DOMAIN cells read as organization level, matching the null that
					// getReverseCustomData selects for that text.
					return rb.getString("o365.reports.traffic.organization_level");
				}
				// The "-" placeholder is also what getReverseCustomData accepts as a filter for
				// empty, null or "-" values.
				return "-";
			}
		}
}	
	
	/**
	 * Customizer for the report view. It wraps every result in a JSONObject whose COLUMN_DATA
	 * holds the value. JSON-valued columns also get SHOW_AS_POPUP set to true, and their
	 * COLUMN_DATA becomes an object with HEADERS and DATA row arrays. LICENSE_DETAILS may add a
	 * shortened SAMPLE_DATA, and every other cell takes the base-class text.
	 */
	public static class ReportDataCustomizer extends DataCustomizer{
			
			public ReportDataCustomizer(Long reportId,Long userId){
				super(reportId,userId);
			}
			
			/**
			 * A listed column that is empty, or any column not listed, reaches the base-class call
			 * at the end. The caller therefore always receives a JSONObject with COLUMN_DATA.
			 */
			@Override
			public Object getCustomizedData(DataSet dataSet, String tableName, String columAlias, String columName, String columnDispName) throws JSONException, SQLException
			{
				// A fresh object for each call; only the keys set in the chosen branch appear in
				// it.
				JSONObject rowData = new JSONObject();
				
				if (!DBUtil.isEmptyValue(dataSet, columAlias))
				{
					// These columns hold a JSON array of objects as text, and each element becomes
					// one popup row. The cell must be a String holding valid JSON, or the
					// JSONException reaches the caller, since this branch does not catch it.
					if (columName.equalsIgnoreCase("CMDLET_PARAMETERS") || 
							columName.equalsIgnoreCase("MODIFIED_PROPERTIES") ||
							columName.equalsIgnoreCase("ACTOR") ||
							columName.equalsIgnoreCase("TARGET") ||
							columName.equalsIgnoreCase("EXTENDED_PROPERTIES") ||
							columName.equalsIgnoreCase("REGISTERED_TO") ||
							columName.equalsIgnoreCase("CREATED_OBJECTS") || 
							columName.equalsIgnoreCase("ADD_INS") ||
							columName.equalsIgnoreCase("APP_ROLES") ||
							columName.equalsIgnoreCase("OAUTH2_PERMISSIONS") ||
							columName.equalsIgnoreCase("KEY_CREDENTIALS") ||
							columName.equalsIgnoreCase("PWD_CREDENTIALS") ||
							columName.equalsIgnoreCase("LICENSE_SERVICE_DETAILS") ||
							columName.equalsIgnoreCase("DIR_SYNC_PROVISIONING_ERRORS")){
						
						JSONArray dataAsArray = new JSONArray((String)dataSet.getValue(columAlias));
							
							// An empty array gives COLUMN_DATA "-" and no SHOW_AS_POPUP key.
							if(dataAsArray.length()>0){
								rowData.put("SHOW_AS_POPUP", true);
								JSONObject sampleObject = dataAsArray.getJSONObject(0);
								Iterator<String> sampleItr = sampleObject.keys();
								JSONArray headers = new JSONArray();
								
								// Two columns use fixed headers and therefore a fixed column
								// order. All other columns take the keys of the first element, in
								// JSONObject's iteration order. Every later element must then hold
								// each of those keys, or getString throws.
								if (columName.equalsIgnoreCase("LICENSE_SERVICE_DETAILS")){
									String licenseHeader = "[\"Service\",\"LicenseName\",\"ServicePlanName\",\"CapabilityStatus\",\"AssignedTimeStampUTC\"]";
									headers = new JSONArray(licenseHeader);
								}else if (columName.equalsIgnoreCase("CMDLET_PARAMETERS")){
									String licenseHeader = "[\"Name\",\"Value\"]";
									headers = new JSONArray(licenseHeader);
								}else{
									while(sampleItr.hasNext()){
										String key = sampleItr.next();
										headers.put(key);
									}
								}
								
								// The popup holds HEADERS, the column titles, and DATA, one array
								// of cell texts per element, in header order.
								JSONObject popupData = new JSONObject();
								popupData.put("HEADERS", headers);
								JSONArray tableData = new JSONArray();
								for(int i=0;i<dataAsArray.length();i++){
									JSONArray singleRow = new JSONArray();
									for(int j=0;j<headers.length();j++){
										// Cells whose text is "null" in any case are shown as "-".
										if(dataAsArray.getJSONObject(i).getString(headers.getString(j)).equalsIgnoreCase("null")){
											singleRow.put("-");
										}else if(headers.getString(j).equalsIgnoreCase("LicenseName")){
											// LicenseName cells are translated in the same way as
											// the LICENSES column, through
											// getDispNameForAccountSKU and rb.getString.
											singleRow.put(rb.getString(DataHandler.getDispNameForAccountSKU(dataAsArray.getJSONObject(i).getString(headers.getString(j)))));
										}else if(headers.getString(j).equalsIgnoreCase("ServicePlanName")){
											// ServicePlanName cells are turned into display names
											// by UIDataHandler.getServiceNameFromCode with the
											// same ADSResourceBundle.
											singleRow.put(UIDataHandler.getServiceNameFromCode(dataAsArray.getJSONObject(i).getString(headers.getString(j)), rb));
										}
										else{
											singleRow.put(dataAsArray.getJSONObject(i).getString(headers.getString(j)));
										}
									}
									// Rows keep the order of the stored array.
									tableData.put(singleRow);
								}
								popupData.put("DATA", tableData);
								rowData.put("COLUMN_DATA", popupData);
							}else{
								rowData.put("COLUMN_DATA", "-");
							}
							return rowData;
					}else if(columName.equalsIgnoreCase("INTERNAL_SENT_DOMAINS") || 
							columName.equalsIgnoreCase("EXTERNAL_SENT_DOMAINS") || 
							columName.equalsIgnoreCase("INTERNAL_RECEIVED_DOMAINS") || 
							columName.equalsIgnoreCase("EXTERNAL_RECEIVED_DOMAINS")){
						
						JSONArray dataAsArray = new JSONArray();
						
						// These columns hold a JSON object that maps each domain to a count. Each
						// entry is rebuilt as an object keyed by the localized domain and count
						// header texts, so the later lookup by header text finds both cells.
						String dataStr = (String)dataSet.getValue(columAlias);
						JSONObject dataAsObj = new JSONObject(dataStr);
						Iterator<String> dataAsObjkeys = dataAsObj.keys();
						
						while(dataAsObjkeys.hasNext()){
							String key = dataAsObjkeys.next();
							
							JSONObject obj = new JSONObject();
							obj.put(rb.getString("o365.reports.col_name.count"),dataAsObj.get(key));
							obj.put(rb.getString("o365.reports.col_name.domain"), key);
							
							dataAsArray.put(obj);
						}
						
						// The headers put the domain first and the count second, so each row reads
						// [domain, count] in the key order of the stored object.
						JSONArray headers = new JSONArray();
						headers.put(rb.getString("o365.reports.col_name.domain"));
						headers.put(rb.getString("o365.reports.col_name.count"));
						
						if(dataAsArray.length()>0){
							rowData.put("SHOW_AS_POPUP", true);
							JSONObject popupData = new JSONObject(); 
							popupData.put("HEADERS", headers);
							JSONArray tableData = new JSONArray();
							for(int i=0;i<dataAsArray.length();i++){
								JSONArray singleRow = new JSONArray();
								for(int j=0;j<headers.length();j++){
									singleRow.put(dataAsArray.getJSONObject(i).get(headers.getString(j)));
								}
								tableData.put(singleRow);
							}
							popupData.put("DATA", tableData);
							rowData.put("COLUMN_DATA", popupData);
						}else{
							// An empty object gives no popup, and the raw stored text is shown
							// instead.
							rowData.put("COLUMN_DATA", dataSet.getValue(columAlias));
						}
						return rowData;
					}else if(columName.equalsIgnoreCase("LICENSE_DETAILS")){
						// Holds a JSON object that maps each license either to a value or to an
						// object of components, each component mapped to a status or an array of
						// statuses. columnDispName picks the short cell text: license names for
						// the licenses column, component names for the services column, and none
						// for any other display name.
						String dataStr = (String)dataSet.getValue(columAlias);
						JSONObject dataAsObj = new JSONObject(dataStr);
						JSONArray tableData = new JSONArray();
						boolean needPopup = true;
						String colData = null;
						
						if(columnDispName.equalsIgnoreCase("o365.reports.col_name.licenses")){
							StringBuilder licensesSB = new StringBuilder();
							Iterator<String> dataAsObjkeys = dataAsObj.keys();
							
							while(dataAsObjkeys.hasNext()){
								String dataAsObjkey = dataAsObjkeys.next();
								if(licensesSB.length()>0){
									licensesSB.append(",");
								}
								licensesSB.append(dataAsObjkey);
							}
							
							// With one license the cell shows it as plain text without a popup;
							// with none it shows "-".
							if(licensesSB.indexOf(",")==-1){
								if(licensesSB.length()>0){
									colData = licensesSB.toString();
								}else{
									colData = "-";
								}
								needPopup = false;
							}else{
								// With several names, abbreviate at width firstComma+3 keeps the
								// first name and appends "...". For example, "A,B,C" has its first
								// comma at index 1, so the width is 4 and the text becomes "A...".
								// This short text becomes SAMPLE_DATA beside the popup.
								colData = StringUtils.abbreviate(licensesSB.toString(), licensesSB.indexOf(",")+3);
							}
							
						}else if(columnDispName.equalsIgnoreCase("o365.reports.col_name.services")){
							
							// Services are the keys of every object-valued license entry, gathered
							// across all licenses in order. Scalar entries add nothing.
							StringBuilder servicesSB = new StringBuilder();
							Iterator<String> dataAsObjkeys = dataAsObj.keys();
							
							while(dataAsObjkeys.hasNext()){
								String dataAsObjkey = dataAsObjkeys.next();
								Object dataAsObjVal = dataAsObj.get(dataAsObjkey);
								if(dataAsObjVal instanceof JSONObject){
									JSONObject statusObj = (JSONObject)dataAsObjVal;
									Iterator<String> statusObjkeys = statusObj.keys();
									
									while(statusObjkeys.hasNext()){
										String statusObjkey = statusObjkeys.next();
										if(servicesSB.length()>0){
											servicesSB.append(",");
										}
										servicesSB.append(statusObjkey);
									}
								}
							}
							
							// The same one, none or several rule applies to services as to
							// licenses, including the abbreviated sample.
							if(servicesSB.indexOf(",")==-1){
								if(servicesSB.length()>0){
									colData = servicesSB.toString();
								}else{
									colData = "-";
								}
								needPopup = false;
							}else{
								colData = StringUtils.abbreviate(servicesSB.toString(), servicesSB.indexOf(",")+3);
							}
						}
						
						// showAsPopup turns true only once a license key exists, so an empty
						// object never gets a popup, even when needPopup is true.
						boolean showAsPopup = false;
						if(needPopup){
							// Builds a table with three columns (license, component, status). Each
							// cell object carries DATA and ROWSPAN, so one license or component
							// cell can span several rows.
							Iterator<String> dataAsObjkeys = dataAsObj.keys();
							
							while(dataAsObjkeys.hasNext()){
								showAsPopup = true;
								
								String key = dataAsObjkeys.next();
								JSONArray cols = new JSONArray();
								JSONObject kobj = new JSONObject();
								kobj.put("DATA", key);
								cols.put(kobj);
								
								Object val = dataAsObj.get(key);
								// A scalar license value makes a single two-cell row holding the
								// license and its value.
								if(val instanceof String || 
										val instanceof Long || 
										val instanceof Integer){
									JSONObject vobj = new JSONObject();
									vobj.put("DATA", val);
									vobj.put("ROWSPAN", 1);
									kobj.put("ROWSPAN", 1);
									cols.put(vobj);
								}else if(val instanceof JSONObject){
									
									// For a license with components, jors counts the rows the
									// license spans: one per component, plus one for each extra
									// status in an array. For {C1:"S", C2:["a","b"]} the rows are
									// [L, C1, S], [C2, a] and [b], with L spanning 3 rows and C2
									// spanning 2.
									JSONObject jo = ((JSONObject)val);
									
									Iterator<String> joKeys = jo.keys();
									int jors = 0;
									while(joKeys.hasNext()){
										jors++;
										String jkey = joKeys.next();
										Object jval = jo.get(jkey);
										
										JSONObject jko = new JSONObject();
										jko.put("DATA", jkey);
										cols.put(jko);
										
										if(jval instanceof String || 
												jval instanceof Long || 
												jval instanceof Integer){
											
											jko.put("ROWSPAN", 1);
											JSONObject vobj = new JSONObject();
											vobj.put("DATA", jval);
											vobj.put("ROWSPAN", 1);
											cols.put(vobj);
										}else if(jval instanceof JSONArray){
											JSONArray ja = (JSONArray)jval;
											// An array of n statuses adds n-1 rows beyond the one
											// already counted for its component, and that
											// component cell spans all n.
											jors = jors +(ja.length()-1);
											jko.put("ROWSPAN", ja.length());
											for(int i=0;i<ja.length();i++){
												Object jam = ja.get(i);
												if(jam instanceof String || 
														jam instanceof Long || 
														jam instanceof Integer){
													
													JSONObject jamo = new JSONObject();
													jamo.put("DATA", jam);
													jamo.put("ROWSPAN", 1);
													
													cols.put(jamo);
													
													// After each scalar status the row is flushed. The
													// first status therefore shares a row with the
													// component cell, and each later status gets a
													// one-cell row.
													if(cols.length()>0){
														tableData.put(cols);
														cols = new JSONArray();
													}
												}
											}
										}
										
										// Flushes the row built for a scalar status. After an
										// array this row is already empty, and nothing is added.
										if(cols.length()>0){
											tableData.put(cols);
											cols = new JSONArray();
										}
									}
									
									// kobj went into the license's first row before this count was
									// known. The row holds kobj itself, so setting ROWSPAN now
									// still shows in the output.
									kobj.put("ROWSPAN", jors);
								}
								
								// Writes the remaining row for a scalar license value, or the lone
								// license cell when its component object is empty. After
								// components it is already flushed.
								if(cols.length()>0){
									tableData.put(cols);
								}
							}
						}
							
						
						if(showAsPopup){
							JSONArray headers = new JSONArray();
							headers.put(rb.getString("o365.reports.col_name.licenses"));
							headers.put(rb.getString("o365.reports.col_name.component"));
							headers.put(rb.getString("o365.reports.col_name.provisioning_status"));
							
							// The headers are fixed as license, component and provisioning status,
							// whatever the display name is.
							rowData.put("SHOW_AS_POPUP", true);
							JSONObject popupData = new JSONObject(); 
							popupData.put("HEADERS", headers);
							popupData.put("DATA", tableData);
							rowData.put("COLUMN_DATA", popupData);
							
							// SAMPLE_DATA carries the shortened list when there are several
							// licenses or services, and it is absent for other display names.
							if(colData!=null){
								rowData.put("SAMPLE_DATA", colData);
							}
						}else{
							// Without a popup the cell shows the single name. It shows "-" for an
							// empty object, or for another display name with no popup.
							if(colData!=null){
								rowData.put("COLUMN_DATA", colData);
							}else{
								rowData.put("COLUMN_DATA", "-");
							}
						}
						return rowData;
						
					}
				}
				// Non-JSON columns and all empty cells use the base-class text, wrapped under
				// COLUMN_DATA.
				Object value = super.getCustomizedData(dataSet, tableName, columAlias, columName, columnDispName);
				rowData.put("COLUMN_DATA", value);
				return rowData;
			}

		}
	/**
	 * Customizer for export. It returns plain values for files instead of popup objects.
	 * exportConfig must be assigned before any size column is processed, because its exportType is
	 * read there without a null check.
	 */
	public static class ExportDataCustomizer extends DataCustomizer
	{
		/**
		 * Public so the exporter can set it after construction; it selects between raw byte counts
		 * and formatted sizes.
		 */
		public ReportExporter.ExportConfig exportConfig = null;
		
		public ExportDataCustomizer(Long reportId,Long userId){
			super(reportId,userId);
		}
		
		/**
		 * Non-empty cells of the handled columns get their export text here. Everything else,
		 * including empty cells and JSON that fails to parse, falls back to DataCustomizer.
		 */
		@Override
		public Object getCustomizedData(DataSet dataSet, String tableName, String columAlias, String columnName, String columnDispName) throws JSONException, SQLException
		{
			if (!DBUtil.isEmptyValue(dataSet, columAlias))
			{
				Object value = dataSet.getValue(columAlias);
				if (isSizeColumn(columnName))
				{
					
					Long sizeInBytes = (Long) dataSet.getValue(columAlias);
					// Starts from the raw byte count as text, with a null value read as 0.
					String formatSize = Optional.fromNullable(sizeInBytes).or(0L).toString();
					// XLS, CSV and CSVDE exports keep the raw number, except for -1, which becomes
					// the unlimited key. Every other export type gets the formatted size. Either
					// way the text goes through rb.getString.
					if (sizeInBytes == -1l || (exportConfig.exportType != ReportExporter.ExportConstants.ExportType.XLS
							&& exportConfig.exportType != ReportExporter.ExportConstants.ExportType.CSV
							&& exportConfig.exportType != ReportExporter.ExportConstants.ExportType.CSVDE))
					{
						formatSize = DataHandler.getUICustomizedSize(sizeInBytes);
					}
					return rb.getString(formatSize);
				} 
				else if(columnName.equalsIgnoreCase("CMDLET_PARAMETERS") || 
						columnName.equalsIgnoreCase("MODIFIED_PROPERTIES") ||
						columnName.equalsIgnoreCase("ACTOR") ||
						columnName.equalsIgnoreCase("TARGET") ||
						columnName.equalsIgnoreCase("EXTENDED_PROPERTIES")||
						columnName.equalsIgnoreCase("REGISTERED_TO") ||
						columnName.equalsIgnoreCase("CREATED_OBJECTS") || 
						columnName.equalsIgnoreCase("ADD_INS") ||
						columnName.equalsIgnoreCase("APP_ROLES") ||
						columnName.equalsIgnoreCase("OAUTH2_PERMISSIONS") ||
						columnName.equalsIgnoreCase("KEY_CREDENTIALS") ||
						columnName.equalsIgnoreCase("PWD_CREDENTIALS") ||
						columnName.equalsIgnoreCase("LICENSE_SERVICE_DETAILS")){
					// Unlike the report view, these JSON columns export as their raw JSON text, or
					// as "-" for an empty array; the text is parsed only to test for emptiness.
					// DIR_SYNC_PROVISIONING_ERRORS is not in this list, so it exports through the
					// base class.
					try {
						JSONArray dataAsArray = new JSONArray((String)value);
						if(dataAsArray.length()>0){
							return value.toString();
						}else{
							return "-";
						}
					} catch (JSONException e) {
						// A parse failure is printed, and the cell falls through to the base-class
						// text at the end.
						e.printStackTrace();
					}
				}else if(columnName.equalsIgnoreCase("LICENSE_DETAILS")){
					// LICENSE_DETAILS exports the full comma-joined list of license names, or of
					// component names for the services display name, with no abbreviation and no
					// popup.
					if(columnDispName.equalsIgnoreCase("o365.reports.col_name.licenses")){
						String dataStr = (String)value;
						
						StringBuilder licensesSB = new StringBuilder();
						
						try{
							JSONObject dataAsObj = new JSONObject(dataStr);
							Iterator<String> dataAsObjkeys = dataAsObj.keys();
							
							while(dataAsObjkeys.hasNext()){
								String dataAsObjkey = dataAsObjkeys.next();
								if(licensesSB.length()>0){
									licensesSB.append(",");
								}
								licensesSB.append(dataAsObjkey);
							}
						}catch(JSONException je){
							// Text that is not a JSON object is exported unchanged.
							return dataStr;
						}
						
						return licensesSB.toString();
					}else if(columnDispName.equalsIgnoreCase("o365.reports.col_name.services")){
						
						// Component names are gathered across all licenses, in order, from
						// object-valued entries only.
						String dataStr = (String)value;
						StringBuilder servicesSB = new StringBuilder();
						
						try{
							JSONObject dataAsObj = new JSONObject(dataStr);
							Iterator<String> dataAsObjkeys = dataAsObj.keys();
							
							while(dataAsObjkeys.hasNext()){
								String dataAsObjkey = dataAsObjkeys.next();
								Object dataAsObjVal = dataAsObj.get(dataAsObjkey);
								if(dataAsObjVal instanceof JSONObject){
									JSONObject statusObj = (JSONObject)dataAsObjVal;
									Iterator<String> statusObjkeys = statusObj.keys();
									
									while(statusObjkeys.hasNext()){
										String statusObjkey = statusObjkeys.next();
										if(servicesSB.length()>0){
											servicesSB.append(",");
										}
										servicesSB.append(statusObjkey);
									}
								}
							}
						}catch(JSONException je){
							// As with licenses, unparsable text is exported as stored.
							return dataStr;
						}
						
						return servicesSB.toString();
					}
					// Any other display name exports the stored JSON text as it is.
					return value.toString();
				}
			} 
			// Reached for unlisted columns, for empty cells and after a JSON parse failure. The
			// base class then formats the value as in the report view, but without wrapping it in
			// a JSONObject.
			return super.getCustomizedData(dataSet, tableName, columAlias, columnName, columnDispName);
		}

	}
}
