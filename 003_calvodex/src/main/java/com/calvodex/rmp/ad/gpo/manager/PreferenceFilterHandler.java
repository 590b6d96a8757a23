/*
 * Turns item-level targeting filters, held as JSON, into readable one-line sentences arranged as a
 * tree of JSON nodes. When the class loads, the static block first loads from the database the
 * display label of each filter attribute and, per attribute, a map from stored codes to labels; it
 * then registers one FilterStatement lambda per filter type key. getItemTargetingValues walks a
 * JSON object's keys, hands each value to the lambda registered under that key, and each lambda
 * appends a {filter, childNodes} node to the shared output array. The collection filter calls
 * getItemTargetingValues again on its own object, which builds nested nodes. The lambdas read the
 * lookup maps and the bundle only when invoked, so the loading must finish before the first
 * conversion, which class initialization ensures.
 */
package com.calvodex.rmp.ad.gpo.manager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

import java.text.SimpleDateFormat;
import java.time.Month;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferenceFilterHandler {

	/**
	 * Maps a filter type key, such as "FilterBattery", to the lambda that renders it. It is
	 * written only inside the static initializer, so every caller of getItemTargetingValues sees
	 * the complete map; a key with no entry here makes get return null and that filter is skipped.
	 */
	private static HashMap<String, FilterStatement> filters = new HashMap<String, FilterStatement>();
	
	/**
	 * Holds each filter XML attribute name mapped to its localized display name, filled by
	 * initializeFilterData from rows whose SETTING_TYPE is "Filters".
	 */
	private static JSONObject preferenceFilterObject = null;
	/**
	 * Two-level lookup: XML attribute name, then STATUS_ID, to localized label. The lambdas
	 * resolve codes through it, as in getJSONObject("bool").get(code); a missing attribute or code
	 * throws, and that filter entry is dropped by the catch in getItemTargetingValues. It stays
	 * null if loading fails before it is assigned.
	 */
	private static JSONObject preferenceFilterValueObject = null;

	/**
	 * Bundle for Locale.US, assigned in initializeFilterData; every label in the output comes from
	 * it, whatever the caller's locale.
	 */
	private static RmpResourceBundle resBundle = null;

	static {
		// Runs before any lambda is registered. The lambdas only capture references to the static
		// fields and read them when called, so the data simply has to be loaded before the first
		// conversion.
		initializeFilterData();

		//Battery Filter 
		filters.put("FilterBattery", (object, filtersArray) -> {
			// Every lambda follows one shape: an optional "[filterName]: " prefix, then the label
			// for the "bool" code, then type-specific text that includes the label for the "not"
			// code, and finally a node whose childNodes array is empty for all but the collection
			// filter.
			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			// filterName is optional; without it the sentence starts straight at the bool label.
			// For example, filterName "Laptops" gives the prefix "[Laptops]: ".
			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// The "bool" and "not" keys are required, since getString throws when a key is absent.
			// Their values are codes resolved through the value map, and get returns an Object
			// whose string form is concatenated.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_battery")+" " + 
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not")) +" "+resBundle.getString("rmp.adAttr.gpp.filter_present");

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			// Appends to the caller's array, so nodes appear in the order the filters are
			// processed.
			filtersArray.put(filtersObjInArr);
		});
		
		//Computer Filter
		filters.put("FilterComputer", (object, filtersArray) -> {
			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// Adds the label for the "type" code between the bool label and the computer-name
			// text. The raw "name" value ends the sentence.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+preferenceFilterValueObject.getJSONObject("type").get(object.getString("type"))+" "+
					resBundle.getString("rmp.adAttr.gpp.filter_computer_name")+" " +
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+ object.getString("name");

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//CPU Filter
		filters.put("FilterCpu", (object, filtersArray) -> {
			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// speedMHz is copied as given and followed by a fixed " MHz" unit. It is never parsed,
			// so a non-numeric value passes through unchanged.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_cpu_speed")+" " +
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_greater_or_equal")+" "+ object.getString("speedMHz") +" MHz";

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//Disk Filter
		filters.put("FilterDisk", (object, filtersArray) -> {
			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// freeSpace and drive are inserted into fixed English text (" GB on the ", " drive")
			// rather than bundle strings, so this part stays English.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+
					resBundle.getString("rmp.adAttr.gpp.filter_free_disk_space")+" " +
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+
					resBundle.getString("rmp.adAttr.gpp.filter_greater_or_equal")+" "+
					object.getString("freeSpace") +" GB on the "+ object.getString("drive") +" drive";

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		//Domain Filter
		filters.put("FilterDomain", (object, filtersArray) -> {
			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// The label for the "userContext" code is followed by "'s", which makes the domain
			// text possessive.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" " +
					preferenceFilterValueObject.getJSONObject("userContext").get(object.getString("userContext"))+"'s "+resBundle.getString("rmp.adAttr.gpp.filter_domain")+" " +
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+
					object.getString("name");

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//Environment Variable Filter
		filters.put( "FilterVariable", (object, filtersArray) -> {
			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// The variable name is wrapped in percent signs, in the %NAME% style of environment
			// variable references. The compared "value" follows the not label.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_variable")+" %"+ object.getString("variableName") +"% " +
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+ object.getString("value");

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//File Filter
		filters.put( "FilterFile", (object, filtersArray) -> {
			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// The exist or not-exist wording is picked by comparing, ignoring case, the resolved
			// "not" label with the bundle's filter_is text. The not map must therefore hold
			// exactly that text for the positive code; any other label yields the not-exist
			// wording.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool")) +" "+
					preferenceFilterValueObject.getJSONObject("folder").get(object.getString("folder")) +" "+
					object.getString("path") +" "+
					( preferenceFilterValueObject.getJSONObject("not").getString(object.getString("not")).equalsIgnoreCase(resBundle.getString("rmp.adAttr.gpp.filter_is")) ? resBundle.getString("rmp.adAttr.gpp.filter_exist")
							: resBundle.getString("rmp.adAttr.gpp.filter_not_exist") );

			// Only when "type" equals VERSION, ignoring case, is a version range from "min" to
			// "max" appended; otherwise the sentence ends at the existence clause.
			if(object.getString("type").equalsIgnoreCase("VERSION")) {
				filterString = filterString +" "+ resBundle.getString("rmp.adAttr.gpp.and") +" "+resBundle.getString("rmp.adAttr.gpp.filter_version_between")+" "+ object.getString("min") +" "+
						resBundle.getString("rmp.adAttr.gpp.and") +" "+ object.getString("max");
			}

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//IP Range Filter
		filters.put( "FilterIpRange", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// Unlike most filters, this one resolves the "not" label with getString, which throws
			// if the stored value is not a string. The range reads "min - max".
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+
					resBundle.getString("rmp.adAttr.gpp.filter_ip_range")+" " +
					preferenceFilterValueObject.getJSONObject("not").getString(object.getString("not")) +" "+
					object.getString("min") +" - "+ object.getString("max");

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//Language Filter
		filters.put( "FilterLanguage", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";
			String lang = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// The literal " the " is used here in place of a bundle string, and the language
			// qualifiers follow it directly.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" the ";

			// The default, system and native flags are all required ints, and getInt throws if one
			// is missing. Each set flag adds its label; a flag after the first is preceded by the
			// filter_or text plus one space, while the first set flag gets no separator.
			if(object.getInt("default") == 1) {
				lang = lang + resBundle.getString("rmp.adAttr.gpp.filter_default");
			}
			if(object.getInt("system") == 1) {
				lang = lang + (lang.isEmpty() ? "" : resBundle.getString("rmp.adAttr.gpp.filter_or")+" ");
				lang = lang + resBundle.getString("rmp.adAttr.gpp.filter_system");
			}
			if(object.getInt("native") == 1) {
				lang = lang + (lang.isEmpty() ? "" : resBundle.getString("rmp.adAttr.gpp.filter_or")+" ");
				lang = lang + resBundle.getString("rmp.adAttr.gpp.filter_native");
			}
			// When none of the three flags is 1, lang stays empty and the language label follows "
			// the " directly.
			filterString = filterString + lang +" "+resBundle.getString("rmp.adAttr.gpp.filter_language")+" " +
					preferenceFilterValueObject.getJSONObject("not").getString(object.getString("not")) +" "+
					object.getString("displayName");

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		//LDAP Query Filter
		filters.put( "FilterLdap", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// binding, searchFilter and attribute are joined with semicolons exactly as stored,
			// with no escaping.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_ldap_query")+" " +
					object.getString("binding") +";"+ object.getString("searchFilter") +";"+ object.getString("attribute");

			// Here "not" is read as an int rather than mapped: 0 means the query returns a value,
			// stored in the named environment variable; any other number gives the does-not-return
			// wording.
			if(object.getInt("not") == 0) {
				filterString = filterString +" "+resBundle.getString("rmp.adAttr.gpp.filter_ldap_returns_value") +
						" ("+resBundle.getString("rmp.adAttr.gpp.filter_ldap_value_environment_variable") +" %"+
						object.getString("variableName") +"%)";
			}
			else {
				filterString = filterString +" "+resBundle.getString("rmp.adAttr.gpp.filter_ldap_not_return_value");
			}

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});

		//MAC range Filter
		filters.put("FilterMacRange", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// The MAC range reads "between min and max", with both bounds copied from the JSON
			// unchanged.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+
					resBundle.getString("rmp.adAttr.gpp.filter_mac_range")+" " +
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_between")+" "+
					object.getString("min") +" "+ resBundle.getString("rmp.adAttr.gpp.and") +" "+
					object.getString("max");

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		//MSI Filter for different subtypes
		filters.put("FilterMsi", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";
			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// The label for the "type" code names what the "code" value identifies. The existence
			// clause uses the same filter_is comparison as the file filter.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+
					resBundle.getString("rmp.adAttr.gpp.filter_msi")+" " +
					preferenceFilterValueObject.getJSONObject("type").get(object.getString("type"))+" "+
					object.getString("code") +" "+(preferenceFilterValueObject.getJSONObject("not").getString(object.getString("not")).equalsIgnoreCase(resBundle.getString("rmp.adAttr.gpp.filter_is")) ? resBundle.getString("rmp.adAttr.gpp.filter_exist")
							: resBundle.getString("rmp.adAttr.gpp.filter_not_exist") );


			// The subtype comparisons ignore case and are tried in order. A subtype matching none
			// of the five branches adds nothing after the existence clause.
			if(object.getString("subtype").equalsIgnoreCase("VERSION")) {

				filterString = filterString +" "+ resBundle.getString("rmp.adAttr.gpp.and") +" "+resBundle.getString("rmp.adAttr.gpp.filter_version_between")+" "+ object.getString("min") +" "+
						resBundle.getString("rmp.adAttr.gpp.and") +" "+ object.getString("max");

			}
			else if(object.getString("subtype").equalsIgnoreCase("GET_PROPERTY")) {

				// For GET_PROPERTY, "item" is the property read and "value" is the environment
				// variable that receives it, shown as %value%.
				filterString = filterString +" "+ resBundle.getString("rmp.adAttr.gpp.and") +" "+resBundle.getString("rmp.adAttr.gpp.filter_msi_value_of_property")+" "+
						object.getString("item") +" "+resBundle.getString("rmp.adAttr.gpp.filter_msi_assigned_to_environment_variable") +" %" + object.getString("value") +"%";
			}
			else if(object.getString("subtype").equalsIgnoreCase("MATCH_PROPERTY")) {

				// For MATCH_PROPERTY, "value" is printed as plain text, not as a variable
				// reference.
				filterString = filterString +" "+ resBundle.getString("rmp.adAttr.gpp.and") +" "+resBundle.getString("rmp.adAttr.gpp.filter_msi_property")+" "+
						object.getString("item") +" "+resBundle.getString("rmp.adAttr.gpp.filter_msi_set_to")+" " + object.getString("value");
			}
			else if(object.getString("subtype").equalsIgnoreCase("GET_INFORMATION")) {

				// Like the other branches, this one puts a space between the "value of" text
				// and the item.
				filterString = filterString +" "+ resBundle.getString("rmp.adAttr.gpp.and") +" "+
						resBundle.getString("rmp.adAttr.gpp.filter_msi_value_of")+" "+ object.getString("item") +" "+resBundle.getString("rmp.adAttr.gpp.filter_msi_assigned_to_environment_variable") +
						" %"+ object.getString("value") +"%";
			}
			else if(object.getString("subtype").equalsIgnoreCase("MATCH_INFORMATION")) {

				// MATCH_INFORMATION is the only branch with no label in front of "item"; the item
				// is printed right after the "and" text.
				filterString = filterString +" "+ resBundle.getString("rmp.adAttr.gpp.and") +" "+ object.getString("item") +" "+
						resBundle.getString("rmp.adAttr.gpp.filter_msi_set_to")+" " + object.getString("value");
			}

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//Dun Filter
		filters.put("FilterDun", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// Only the bool, type and not codes are resolved; the configured text then ends the
			// sentence, with no free-text field from the JSON.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+
					preferenceFilterValueObject.getJSONObject("type").get(object.getString("type"))+" "+
					preferenceFilterValueObject.getJSONObject("not").getString(object.getString("not"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_configured");

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//OS Filter
		filters.put( "FilterOs", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// version, sp and edition are all required codes, each resolved with getString from
			// its own map. A missing key or code throws, and the whole entry is dropped.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_os")+" " +
					preferenceFilterValueObject.getJSONObject("not").getString(object.getString("not")) + " " +
					preferenceFilterValueObject.getJSONObject("version").getString(object.getString("version")) + " " + preferenceFilterValueObject.getJSONObject("sp").getString(object.getString("sp")) +" "+
					preferenceFilterValueObject.getJSONObject("edition").getString(object.getString("edition"));

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//Date Filter
		filters.put( "FilterDate", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// Only the first character of "period" selects the case. An empty string makes charAt
			// throw, which drops the entry, and an unmatched character leaves only the optional
			// name prefix in the node.
			char period = object.getString("period").charAt(0);

			switch(period) {

			case 'M' : // Monthly
				// Monthly filters resolve "day" through the day map instead of printing the number
				// directly.
				filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_dom")+" " +
				preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+preferenceFilterValueObject.getJSONObject("day").get(object.getString("day"));
				break;

			case 'W' : // Weekly
				// Weekly filters resolve the weekday code through the dow map.
				filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_dow")+" " +
				preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+preferenceFilterValueObject.getJSONObject("dow").get(object.getString("dow"));
				break;

			case 'Y' : // Yearly, or once when a year is given

				// A year turns the yearly match into one specific date: day, month and year are
				// joined as dd/MM/yyyy, parsed, and reformatted to a long English form that
				// includes the weekday.
				if(object.has("year")) {
					SimpleDateFormat sdf = null;
					String formattedDate = null;
					Date myDate = null;
					
					try {
						// The parser uses the JDK's default lenient mode, so an out-of-range day
						// or month rolls over into a later date instead of failing.
						sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
						myDate = sdf.parse(object.getString("day") +"/"+object.getString("month")+"/"+object.getString("year"));
						// applyPattern reuses the same formatter for output once the input has
						// been parsed.
						sdf.applyPattern("EEEE, MMMM d, yyyy");
						formattedDate = sdf.format(myDate);
						filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_date")+" " +
								preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+formattedDate;
					}catch(Exception e) {
						// If parsing fails, the sentence falls back to the month's enum name, in
						// upper case, followed by the raw day. Month.of throws when "month" is
						// outside 1 to 12, and that exception leaves the lambda.
						e.printStackTrace();
						filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_date")+" " +
								preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+ Month.of(object.getInt("month")).name() +" "+ object.getString("day") ;
					}
				}
				else {
					// Without a year the date recurs every year, so only month and day are shown.
					filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_date")+" " +
							preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+Month.of(object.getInt("month")).name() +" "+ object.getString("day");
				}
				break;
			}

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//Site Filter
		filters.put( "FilterSite", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_site")+" " +
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+
					object.getString("name");

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//Time Filter
		filters.put( "FilterTime", (object, filtersArray) -> {			

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			SimpleDateFormat sdf = null;
			Date beginDate = null;
			Date endDate = null;

			try {
				String begin = "";
				String end = "";

				// begin and end are read as 24-hour HH:mm:ss and reformatted as 12-hour times with
				// an AM/PM marker; for example "14:30:00" becomes "02:30:00 PM".
				sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
				beginDate = sdf.parse(object.getString("begin"));
				endDate = sdf.parse(object.getString("end"));
				sdf.applyPattern("hh:mm:ss aa");
				begin = sdf.format(beginDate);
				end = sdf.format(endDate);

				filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_time")+" " + 
						preferenceFilterValueObject.getJSONObject("not").get(object.getString("not")) +" "+resBundle.getString("rmp.adAttr.gpp.filter_between") +" "+
						begin +" "+ resBundle.getString("rmp.adAttr.gpp.and") +" "+  end;
			}catch(Exception e) {
				e.printStackTrace();
				// If either time fails to parse, the raw begin and end strings are used, so the
				// sentence is still produced.
				filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_time")+" " + 
						preferenceFilterValueObject.getJSONObject("not").get(object.getString("not")) +" "+ resBundle.getString("rmp.adAttr.gpp.filter_between") +" "+
						object.getString("begin") +" "+ resBundle.getString("rmp.adAttr.gpp.and") +" "+  object.getString("end");
			}

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//PCMCIA Filter
		filters.put( "FilterPcmcia", (object, filtersArray) -> {
			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// Has the same shape as the battery filter, with only the device label changed.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_pcmcia")+" " + 
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_present");

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);



		});
		
		//Terminal Filter
		filters.put( "FilterTerminal", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";
			String valueString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// option is optional. When it is present, valueString starts with " with " and the
			// option label; the IP option also adds its "min and max" range.
			if(object.has("option")) {
				valueString = " with ";

				if(object.getString("option").equalsIgnoreCase("IP")) {
					valueString = valueString + preferenceFilterValueObject.getJSONObject("option").getString(object.getString("option")) +" " + object.getString("min") +" "+resBundle.getString("rmp.adAttr.gpp.and")+" "+ object.getString("max");
				}
				else {
					valueString = valueString + preferenceFilterValueObject.getJSONObject("option").getString(object.getString("option"));
				}
				// Every option except NE, compared ignoring case, adds " = " before the value; NE
				// adds nothing.
				valueString = valueString + (object.getString("option").equalsIgnoreCase("NE") ? "" : " = ");
			}

			// The "value" key is required even when it is empty, and only a non-empty value is
			// appended.
			if(!object.getString("value").isEmpty()) {
				valueString = valueString + object.getString("value");
			}

			// valueString follows the type label with no added space. With an option it starts
			// with " with "; without one, a non-empty value sits directly against the type label.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_terminal")+" "+
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+preferenceFilterValueObject.getJSONObject("type").get(object.getString("type")) + valueString;

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);


		});
		
		//WMI Filter
		filters.put( "FilterWmi", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+
					resBundle.getString("rmp.adAttr.gpp.filter_wmi_query")+" " + object.getString("query")+" from "+ object.getString("nameSpace") +" ";

			// As in the LDAP filter, a "not" of 0 means the query returns a value for "property",
			// stored in the named environment variable; any other number uses the not-return
			// wording.
			if(object.getInt("not") == 0) {
				filterString = filterString +resBundle.getString("rmp.adAttr.gpp.filter_ldap_returns_value")+" "+resBundle.getString("rmp.adAttr.gpp.filter_wmi_for")+" "+ object.getString("property") +" ("+
						resBundle.getString("rmp.adAttr.gpp.filter_ldap_value_environment_variable") +" %"+ object.getString("variableName") +"%)";
			}
			else {
				filterString = filterString +" "+resBundle.getString("rmp.adAttr.gpp.filter_ldap_not_return_value")+" "+
						resBundle.getString("rmp.adAttr.gpp.filter_wmi_for") +" "+  object.getString("property");
			}

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//User Filter
		filters.put( "FilterUser", (object, filtersArray) -> {
			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// Only the presence of the "sid" key matters, not its value; when present, a fixed "
			// (SID match)" suffix is added.
			String sid = object.has("sid") ? " (SID match)" : "";

			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_user")+" "+
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not")) +" "+ object.getString("name") + sid;

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//RAM Filter
		filters.put( "FilterRam", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// totalMB is copied unchanged and followed by " MB".
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+
					resBundle.getString("rmp.adAttr.gpp.filter_ram") +" "+preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+ 
					resBundle.getString("rmp.adAttr.gpp.filter_greater_or_equal")+" " +
					object.getString("totalMB") +" MB";

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//Group Filter
		filters.put( "FilterGroup", (object, filtersArray) -> {
			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";
			String primaryString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// primaryGroup must be an int; 1 appends "(Primary group)" after the group name, and
			// any other value leaves a trailing space.
			if(object.getInt("primaryGroup") == 1) {
				primaryString = "(Primary group)";
			}

			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+
					preferenceFilterValueObject.getJSONObject("userContext").get(object.getString("userContext")) +" "+
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+
					resBundle.getString("rmp.adAttr.gpp.filter_group_member_of_group")+" " +
					object.getString("name") +" "+ primaryString;

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		//Portable Filter
		filters.put( "FilterPortable", (object, filtersArray) -> {
			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			String portableChecks = "";

			// docked, undocked and unknown are required ints. Each one set to 1 adds its label,
			// joined by ", " in that fixed order; if none is set, the list is empty.
			if(object.getInt("docked") == 1) {
				portableChecks = portableChecks + resBundle.getString("rmp.adAttr.gpp.filter_docked");
			}
			if(object.getInt("undocked") == 1) {
				portableChecks = portableChecks + (portableChecks.isEmpty() ? "" : ", ");
				portableChecks = portableChecks + resBundle.getString("rmp.adAttr.gpp.filter_undocked");
			}
			if(object.getInt("unknown") == 1) {
				portableChecks = portableChecks + (portableChecks.isEmpty() ? "" : ", ");
				portableChecks = portableChecks + resBundle.getString("rmp.adAttr.gpp.filter_unknown");
			}

			// The lead text comes from the filter_portable key, followed by the dock states.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+
					resBundle.getString("rmp.adAttr.gpp.filter_portable")+" "+
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+
					portableChecks;

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//Processing Mode Filter
		filters.put( "FilterProcMode", (object, filtersArray) -> {
			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			String procChecks = "";

			// Ten required int flags are checked in a fixed order. Each flag equal to 1 appends
			// its label, with ", " before every label after the first, so synchFore=1 and
			// slowLink=1 gives "<synchronous>, <slow link>".
			if(object.getInt("synchFore") == 1) {
				procChecks = procChecks + resBundle.getString("rmp.adAttr.gpp.filter_proc_synchronous");
			}
			if(object.getInt("asynchFore") == 1) {
				procChecks = procChecks + (procChecks.isEmpty() ? "" : ", ");
				procChecks = procChecks + resBundle.getString("rmp.adAttr.gpp.filter_proc_asynchronous");
			}
			if(object.getInt("backRefr") == 1) {
				procChecks = procChecks + (procChecks.isEmpty() ? "" : ", ");
				procChecks = procChecks + resBundle.getString("rmp.adAttr.gpp.filter_proc_background");
			}
			if(object.getInt("forceRefr") == 1) {
				procChecks = procChecks + (procChecks.isEmpty() ? "" : ", ");
				procChecks = procChecks + resBundle.getString("rmp.adAttr.gpp.filter_proc_force_refresh");
			}
			if(object.getInt("linkTrns") == 1) {
				procChecks = procChecks + (procChecks.isEmpty() ? "" : ", ");
				procChecks = procChecks + resBundle.getString("rmp.adAttr.gpp.filter_proc_link_trans");
			}
			if(object.getInt("noChg") == 1) {
				procChecks = procChecks + (procChecks.isEmpty() ? "" : ", ");
				procChecks = procChecks + resBundle.getString("rmp.adAttr.gpp.filter_proc_no_changes");
			}
			if(object.getInt("resopTrns") == 1) {
				procChecks = procChecks + (procChecks.isEmpty() ? "" : ", ");
				procChecks = procChecks + resBundle.getString("rmp.adAttr.gpp.filter_proc_rsop_trans");
			}
			if(object.getInt("slowLink") == 1) {
				procChecks = procChecks + (procChecks.isEmpty() ? "" : ", ");
				procChecks = procChecks + resBundle.getString("rmp.adAttr.gpp.filter_proc_slow_link");
			}
			if(object.getInt("safeBoot") == 1) {
				procChecks = procChecks + (procChecks.isEmpty() ? "" : ", ");
				procChecks = procChecks + resBundle.getString("rmp.adAttr.gpp.filter_proc_safe_boot");
			}
			if(object.getInt("verbLog") == 1) {
				procChecks = procChecks + (procChecks.isEmpty() ? "" : ", ");
				procChecks = procChecks + resBundle.getString("rmp.adAttr.gpp.filter_proc_verbose_logging");
			}

			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+
					resBundle.getString("rmp.adAttr.gpp.filter_portable")+" "+
					preferenceFilterValueObject.getJSONObject("not").get(object.getString("not"))+" "+
					procChecks;

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//Registry Filter
		filters.put( "FilterRegistry", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// The first character of "type" picks the registry sentence form. An unmatched
			// character leaves only the optional name prefix.
			char registryFilterType = object.getString("type").charAt(0);
			String valueName = "\\";
			String valueType = "";
			String valueData = "";
			String decimalValue = "";
			String valueKey = "";

			// valueName always starts with a backslash, so it can be appended straight after the
			// key path; a missing valueName shows as "\(Default)".
			valueName = valueName + (object.has("valueName") ? object.getString("valueName") : "(Default)");
			// The "key" field is required; an empty key adds nothing, so the value name follows
			// the hive directly.
			valueKey = object.getString("key").isEmpty() ? "" : "\\" + object.getString("key");

			// REG_DWORD and REG_BINARY map to their own words. Any other non-empty type reads as "
			// string ", and an empty valueType leaves the type word out.
			if(!object.getString("valueType").isEmpty()) {

				if(object.getString("valueType").equalsIgnoreCase("REG_DWORD")) {
					valueType = " DWORD ";
				}
				else if(object.getString("valueType").equalsIgnoreCase("REG_BINARY")) {
					valueType = " binary ";
				}
				else {
					valueType = " string ";
				}
			}

			switch (registryFilterType) {

			case 'G' : // registry variable

				// For G, the existence clause comes first, then the environment variable that
				// receives the value, wrapped in %...%.
				filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" the"+valueType+resBundle.getString("rmp.adAttr.gpp.filter_registry_value")+" "+	 
						preferenceFilterValueObject.getJSONObject("hive").getString(object.getString("hive")) + valueKey + valueName +" "+
						( preferenceFilterValueObject.getJSONObject("not").getString(object.getString("not")).equalsIgnoreCase(resBundle.getString("rmp.adAttr.gpp.filter_is")) ? resBundle.getString("rmp.adAttr.gpp.filter_exist")
								: resBundle.getString("rmp.adAttr.gpp.filter_not_exist") ) +". (" +
						resBundle.getString("rmp.adAttr.gpp.filter_registry_value_environment_variable")+" %"+object.getString("variableName")+"%)";
				break;

			case 'K' : // Registry Key

				// A key check names only hive and key path, with no value name or type word.
				filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+
						resBundle.getString("rmp.adAttr.gpp.filter_registry_key")+" " +
						preferenceFilterValueObject.getJSONObject("hive").getString(object.getString("hive"))  + valueKey +" "+
						( preferenceFilterValueObject.getJSONObject("not").getString(object.getString("not")).equalsIgnoreCase(resBundle.getString("rmp.adAttr.gpp.filter_is")) ? resBundle.getString("rmp.adAttr.gpp.filter_exist")
								: resBundle.getString("rmp.adAttr.gpp.filter_not_exist") );
				break;

			case 'M' : // Matches:: Range and Match

				valueData = "value data";


				if(object.getString("subtype").equalsIgnoreCase("SUBSTRING")) {
					// With displayDecimal non-zero, valueData is read as hexadecimal and shown in
					// decimal; for example "1F" becomes "31". Text that is not hex, or that
					// exceeds the int range, throws, and the entry is dropped.
					decimalValue = object.getInt("displayDecimal") == 0 ? object.getString("valueData") : String.valueOf(Integer.parseInt(object.getString("valueData"), 16));
					valueData = valueData +" containing "+ decimalValue;
				}
				else {
					// Any subtype other than SUBSTRING is treated as a range between "min" and
					// "max".
					valueData = valueData +" between "+object.getString("min")+" "+resBundle.getString("rmp.adAttr.gpp.and")+" "+object.getString("max");
				}

				filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" the"+valueType+resBundle.getString("rmp.adAttr.gpp.filter_registry_value")+" at " +
						preferenceFilterValueObject.getJSONObject("hive").getString(object.getString("hive")) + valueKey + valueName +" "+
						(preferenceFilterValueObject.getJSONObject("not").getString(object.getString("not")).equalsIgnoreCase(resBundle.getString("rmp.adAttr.gpp.filter_is")) ? 
								resBundle.getString("rmp.adAttr.gpp.filter_registry_has") : resBundle.getString("rmp.adAttr.gpp.filter_registry_not_exist_or_have")) +" "+ valueData;

				break;

			case 'V' : // Registry value

				// A plain value check gives hive, key path and value name followed by the exist or
				// not-exist wording.
				filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" the"+valueType+resBundle.getString("rmp.adAttr.gpp.filter_registry_value")+" "+
						preferenceFilterValueObject.getJSONObject("hive").getString(object.getString("hive"))  + valueKey + valueName+" "+
						( preferenceFilterValueObject.getJSONObject("not").getString(object.getString("not")).equalsIgnoreCase(resBundle.getString("rmp.adAttr.gpp.filter_is")) ? resBundle.getString("rmp.adAttr.gpp.filter_exist")
								: resBundle.getString("rmp.adAttr.gpp.filter_not_exist") );
				break;
			}

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);



		});
		
		//Organizational Unit Filter
		filters.put( "FilterOrgUnit", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			// A directMember of 0 widens the match to descendants and adds that phrase after the
			// OU name; any other value adds nothing.
			String directMember = (object.getInt("directMember") == 0 ) ? " or one of its decendants" : "";
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// Here the userContext label comes after the OU label, and the not label sits between
			// the belongs-to text and the name.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+
					resBundle.getString("rmp.adAttr.gpp.filter_ou") +" "+ preferenceFilterValueObject.getJSONObject("userContext").get(object.getString("userContext")) +" "+
					resBundle.getString("rmp.adAttr.gpp.filter_belongs_to")+" "+
					preferenceFilterValueObject.getJSONObject("not").getString(object.getString("not")) +" "+ object.getString("name")+
					directMember;

			filtersObjInArr.put("filter", filterString);
			filtersObjInArr.put("childNodes", new JSONArray());
			filtersArray.put(filtersObjInArr);
		});
		
		//Item Targeting Value Filter
		filters.put( "FilterCollection", (object, filtersArray) -> {

			JSONObject filtersObjInArr = new JSONObject();
			String filterString = "";

			if(object.has("filterName")) {
				filterString = "["+object.getString("filterName")+"]: ";
			}

			// The collection's own sentence only says whether the grouped conditions must be true
			// or false, using the filter_is comparison.
			filterString = filterString + preferenceFilterValueObject.getJSONObject("bool").get(object.getString("bool"))+" "+resBundle.getString("rmp.adAttr.gpp.filter_this_collection")+" "+
					( preferenceFilterValueObject.getJSONObject("not").getString(object.getString("not")).equalsIgnoreCase(resBundle.getString("rmp.adAttr.gpp.filter_is")) ? 
							resBundle.getString("rmp.adAttr.gpp.filter_is_true") : resBundle.getString("rmp.adAttr.gpp.filter_is_false") );

			filtersObjInArr.put("filter", filterString);
			// Recurses on the same object, so each of its keys that names a registered filter
			// becomes a child node. Keys such as bool, not or filterName match no lambda; they
			// throw inside getItemTargetingValues and are skipped there.
			filtersObjInArr.put("childNodes", getItemTargetingValues(object));
			filtersArray.put(filtersObjInArr);
		});


	}

	/**
	 * Loads attribute display names into preferenceFilterObject and then loads the value maps for
	 * just those attributes. Any exception is logged and swallowed, so class loading still
	 * succeeds, but the maps may be partial or null and the lambdas then fail for each entry.
	 */
	private static void initializeFilterData() {

		try {
			Locale locale = Locale.US;
			// Both loaders use this one bundle, so every label, including those stored in the
			// maps, is resolved for US English.
			resBundle = ResourceBundleMgr.getInstance().getResourceBundle(locale);

			ArrayList<String> filterAttributes = new ArrayList<>();
			DataObject dataObject = null;
			preferenceFilterObject = new JSONObject();

			String tableName = "RMPGPOPreferenceDetails";
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			// Only rows whose SETTING_TYPE is "Filters" are loaded, which keeps other preference
			// kinds out of the maps.
			query.setCriteria(new Criteria(Column.getColumn(tableName, "SETTING_TYPE"),"Filters",QueryConstants.EQUAL));

			dataObject = CommonUtil.getCachedPersistence().get(query);
			Iterator iterator= dataObject.getRows(tableName);
			Row row = null;

			while(iterator.hasNext()) {
				row = (Row)iterator.next();
				// DISPLAY_NAME holds a bundle key, not display text; it is resolved here once, so
				// later lookups read finished labels.
				preferenceFilterObject.put(String.valueOf(row.get("XML_ATTRIBUTE")), resBundle.getString(row.get("DISPLAY_NAME").toString()));
				filterAttributes.add((String) row.get("XML_ATTRIBUTE"));
			}
			// Runs only after the whole attribute list is collected, because the value query
			// restricts rows to these attribute names.
			initializeFilterDataValues(filterAttributes);
		} catch (Exception e) { 
			LogWriter.general.severe("initializePreferenceDataRow failed "+e);
			e.printStackTrace();
		} 
	}

	/**
	 * Builds preferenceFilterValueObject as attribute, then STATUS_ID, to label, grouping rows
	 * that share an attribute into one inner object.
	 */
	private static void initializeFilterDataValues(ArrayList<String> xmlAttributes) {

		try {

			DataObject dataObject = null;
			preferenceFilterValueObject = new JSONObject();

			String tableName = "RMPGPOPreferenceData";
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "*")); 

			Criteria criteria = new Criteria(Column.getColumn(tableName, "SETTING_TYPE"),"Filters",QueryConstants.EQUAL);
			// The IN clause limits value rows to the attribute names found in the details table,
			// on top of the SETTING_TYPE match.
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "XML_ATTRIBUTE"),xmlAttributes.toArray(),QueryConstants.IN));
			query.setCriteria(criteria);

			dataObject = CommonUtil.getCachedPersistence().get(query);
			Iterator iterator= dataObject.getRows(tableName);
			Row row = null;
			JSONObject valuesMap = null;

			while(iterator.hasNext()) {
				row = (Row)iterator.next();
				String xmlKey = row.get("XML_ATTRIBUTE").toString();
				// Reuses the inner map when the attribute is already present, so rows accumulate.
				// Two rows for attribute "bool" with status ids a and b give
				// {"bool":{"a":label,"b":label}}, and a repeated status id overwrites the earlier
				// label.
				valuesMap = preferenceFilterValueObject.has(xmlKey) ? preferenceFilterValueObject.getJSONObject(xmlKey) : new JSONObject();
				// STATUS_VALUE is a bundle key, and the stored label is its resolved text.
				valuesMap.put((String) row.get("STATUS_ID"), resBundle.getString(row.get("STATUS_VALUE").toString()));
				// The put is needed for a newly created inner map; for an existing one it stores
				// the same object again.
				preferenceFilterValueObject.put(xmlKey, valuesMap);
			}

		} catch (Exception e) { 
			LogWriter.general.severe("initializePreferenceDataValues failed "+e);
			e.printStackTrace();
		}

	}

	/**
	 * Converts every filter under the object's keys into nodes in a new array. Each key selects
	 * its lambda, array values produce one node per element, and a single object produces one
	 * node. Keys follow JSONObject's iteration order, which need not match the source order. The
	 * result is never null and may be empty.
	 */
	public static JSONArray getItemTargetingValues(JSONObject object) {
		Iterator keys= null;
		String key=null;
		Object filterObj=null;
		JSONArray filtersArray = new JSONArray();

		try {

			keys= object.keys();
			while(keys.hasNext()) {
				key = keys.next().toString();
				filterObj = object.get(key);
				// A JSON array holds several filters of the same type, processed in array order.
				if(filterObj instanceof JSONArray) {

					for(int i=0 ; i<((JSONArray)filterObj).length() ; i++) {
						try {
							// Each element has its own empty catch, so a malformed or unregistered
							// entry is dropped silently while the rest still render.
							filters.get(key).formFilterStatement(((JSONArray)filterObj).getJSONObject(i), filtersArray);
						}catch(Exception e){}
					}
				}
				else {
					try {
						// A non-array value is cast to JSONObject. A string or number, or a key
						// with no registered lambda, throws here and is silently skipped.
						filters.get(key).formFilterStatement((JSONObject)filterObj, filtersArray);
					}catch(Exception e){}
				}
			}

		} catch (Exception e) {
			// Reached only by failures outside the per-entry catches, such as an error while
			// iterating the keys; nodes built so far are still returned.
			LogWriter.general.severe("getItemTargetingValues exception "+e);
			e.printStackTrace();
		}
		return filtersArray;
	}
	
}
