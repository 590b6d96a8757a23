/*
 * Stores naming-format templates and per-parameter default format choices, and renders a template
 * into a string such as a user or contact name. The read methods log failures and return whatever
 * they built, while the write methods pass exceptions to the caller. Rendering starts from a
 * format row, loaded by id through getFormatRow or passed in directly. It first expands %rand%
 * tokens, then %Name% placeholders with optional length and case suffixes. It then applies the
 * row's case, umlaut, space, dot, character-removal and length rules in that order. Umlaut
 * replacements are read from their own table on every render.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NamingFormats {
	
	private static Logger logger = Logger.getLogger("O365Logger");
	
	public static final String NAMING_FORMAT_TABLE = "ADSTemplateNamingFormats";
	public static final String DEFAULT_FORMATS_TABLE = "ADSFormatDefaultSettings";
	public static final String UMLAUT_CONFIG_TABLE = "ADSUmlautConfigurations";
	
	/**
	 * Builds one entry per stored format: its id, its localized display name, and an example
	 * rendered from a fixed FirstName/LastName sample with no UI inputs. Placeholders other than
	 * those two therefore render as empty text in the example. If any step throws, the entries
	 * collected so far are returned.
	 */
	public static JSONArray getAllFormats()	{
		JSONArray formats = new JSONArray();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			
			JSONObject sampleObject = new JSONObject();
			sampleObject.put("FirstName", "Bruce");
			sampleObject.put("LastName", "Wayne");
			
			HashMap<String, String> uiInputs = new HashMap<String, String>();
			
			DataObject dObj = CommonUtil.getPersistenceLite().get(NAMING_FORMAT_TABLE, (Criteria) null);
			if(!dObj.isEmpty()) {
				Iterator<Row> rows = dObj.getRows(NAMING_FORMAT_TABLE);
				while(rows.hasNext()) {
					Row row = rows.next();
					JSONObject obj = new JSONObject();
					obj.put("SERVER_VALUE", row.get("FORMAT_ID"));
					// The stored display name is used as a resource-bundle key, not shown as it
					// stands.
					obj.put("CLIENT_VALUE", rb.getString((String)row.get("FORMAT_DISPLAY_NAME")));
					obj.put("EXAMPLE_VALUE", getFormattedString(row, sampleObject, uiInputs));
					formats.put(obj);
				}
			}
		}
		catch(Exception e)	{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return formats;
	}
	
	/**
	 * Returns one sorted page of formats plus a NAVIGATION block for the client. On any exception,
	 * such as non-numeric paging values or RECORDS_PER_PAGE of 0 (division at the page count), the
	 * result is an empty object.
	 */
	public static JSONObject getFormats(JSONObject requestDetails)	{
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		Connection connection = null;
		DataSet dataSet = null;
		JSONObject formatsObject = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(NAMING_FORMAT_TABLE));
			selectQuery.addSelectColumn(Column.getColumn(NAMING_FORMAT_TABLE, "*"));
			selectQuery.addSortColumn(new SortColumn(NAMING_FORMAT_TABLE, "FORMAT_ID", true));
			
			if(requestDetails.has("SEARCH_OBJECT")) {
				JSONObject searchObj = requestDetails.getJSONObject("SEARCH_OBJECT");
				if(searchObj.has("FORMAT_NAME")) {
					// The name filter is added only when SEARCH_OBJECT carries FORMAT_NAME, and it
					// matches against the stored key column.
					selectQuery.setCriteria(new Criteria(Column.getColumn(NAMING_FORMAT_TABLE, "FORMAT_DISPLAY_NAME"), searchObj.getString("FORMAT_NAME"), 12, false));
				}
			}
			int startCount = 0;
			int recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.getString("RECORDS_PER_PAGE")): 25;
			int pageNav = requestDetails.has("PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.getString("PAGE_NAVIGATION")): 1;
			
			int totalCount = DBUtil.getQueryResultCount(selectQuery);
			int maxPageNav = totalCount/recPerPage;
			// A page of -1 means the last page. With 51 rows at 25 per page, maxPageNav is 2 and
			// the remainder is 1, so page 3. With 50 rows it is page 2.
			if(pageNav == -1) {
				if (totalCount%recPerPage == 0) {
					pageNav = maxPageNav;
				}
			 	 else {
					pageNav = maxPageNav + 1;
				}
			}
			// startCount is the 1-based index of the page's first row: page 3 at 25 per page gives
			// 1 + 75 - 25 = 51.
			startCount = (1 + (recPerPage*pageNav)) - recPerPage;
			selectQuery.setRange(new Range(startCount, recPerPage));
			
			//Execute the query
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			
			JSONArray formats = new JSONArray();
			while(dataSet.next())	{
				JSONObject format = new JSONObject();
				format.put("FORMAT_ID", dataSet.getValue("FORMAT_ID"));
				format.put("FORMAT_DISPLAY_NAME", rb.getString(dataSet.getAsString("FORMAT_DISPLAY_NAME")));
				format.put("FORMAT_VALUE", dataSet.getValue("FORMAT_VALUE"));
				// A stored length of -1 means no limit, so only the false flag is sent and no
				// RESTRICTED_LENGTH value.
				if(Integer.parseInt(dataSet.getAsString("RESTRICTED_LENGTH"))==-1)
					format.put("IS_RESTRICTED_LENGTH", false);
				else {
					format.put("RESTRICTED_LENGTH", dataSet.getValue("RESTRICTED_LENGTH"));
					format.put("IS_RESTRICTED_LENGTH", true);
				}
				format.put("FORMAT_CASE", dataSet.getValue("FORMAT_CASE"));
				format.put("REMOVE_SPACE", dataSet.getValue("REMOVE_SPACE"));
				format.put("REMOVE_UMLAUTS", dataSet.getValue("REMOVE_UMLAUTS"));
				format.put("TRIM_SPACES_DOTS", dataSet.getValue("TRIM_SPACES_DOTS"));
				// IS_REMOVE_CHARACTERS appears only when a removal set is stored; clients must
				// treat its absence as false.
				if(dataSet.getValue("REMOVE_CHARACTERS")!= null)
					format.put("IS_REMOVE_CHARACTERS", true);
				format.put("REMOVE_CHARACTERS", dataSet.getValue("REMOVE_CHARACTERS"));
				formats.put(format);
			}
			
			JSONObject navigation = new JSONObject();
			navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
			// END_COUNT is the rows on earlier pages plus the rows returned: page 3 at 25 per page
			// with 1 row gives 50 + 1 = 51.
			navigation.put("END_COUNT", totalCount < 1 ? 0 : ((recPerPage * pageNav - recPerPage) + formats.length()));
			navigation.put("TOTAL_COUNT", totalCount);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav);
			
			formatsObject.put("NAVIGATION", navigation);
			formatsObject.put("NAMING_FORMATS", formats);
		}
		catch(Exception e)	{
			logger.log(Level.INFO, e.getMessage(), e);
		} finally {
			// Runs on success and on failure, so the connection taken at the execute step is
			// released either way.
			DBUtil.safeClose(connection, dataSet);
		}
		return formatsObject;
	}
	
	/**
	 * Saves a format from client JSON. A present FORMAT_ID means edit, otherwise insert. Only keys
	 * that match table columns are copied, so on an edit any column missing from the JSON keeps
	 * its stored value.
	 */
	public static JSONObject updateFormat(JSONObject format, ADSResourceBundle rb) throws Exception	{
		JSONObject status = new JSONObject();
		Row row = null;
		Boolean isEdit = false;
		
		Criteria formatNameCrit = new Criteria(Column.getColumn(NAMING_FORMAT_TABLE, "FORMAT_DISPLAY_NAME"), format.getString("FORMAT_DISPLAY_NAME"), 0);
		if(format.has("FORMAT_ID")) {
			formatNameCrit = formatNameCrit.and(new Criteria(Column.getColumn(NAMING_FORMAT_TABLE, "FORMAT_ID"), format.getLong("FORMAT_ID"), 1));
		}
		// Any row matching the name criteria, narrowed by the FORMAT_ID condition when editing,
		// makes the method return an eSTATUS message before anything is written.
		DataObject dataObject = CommonUtil.getPersistenceLite().get(NAMING_FORMAT_TABLE, formatNameCrit);
		if(!dataObject.isEmpty()) {
			status.put("eSTATUS", rb.getString("o365.naming_formats.msg.duplicate_name"));
			return status;
		}
		
		if(format.has("FORMAT_ID")) {
			dataObject = CommonUtil.getPersistenceLite().get(NAMING_FORMAT_TABLE, new Criteria(Column.getColumn(NAMING_FORMAT_TABLE, "FORMAT_ID"), format.getLong("FORMAT_ID"), 0));
			isEdit = true;
			row = dataObject.getFirstRow(NAMING_FORMAT_TABLE);
		}
		else {
			dataObject = new WritableDataObject();
			row = new Row(NAMING_FORMAT_TABLE);
		}
		
		// Iterates the row's columns, not the JSON keys, so extra request fields are silently
		// ignored.
		for(String key : row.getColumns())	{
			if(format.has(key)) {
				row.set(key, format.get(key));
			}
		}
		
		if(isEdit) {
			dataObject.updateRow(row);
			CommonUtil.getPersistenceLite().update(dataObject);
			status.put("sSTATUS", rb.getString("o365.naming_formats.msg.update_success"));
		}
		else {
			dataObject.addRow(row);
			CommonUtil.getPersistenceLite().add(dataObject);
			status.put("sSTATUS", rb.getString("o365.naming_formats.msg.update_success"));
		}
		return status;
	}
	
	public static void deleteFormat(Long formatId) throws Exception	{
		CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(NAMING_FORMAT_TABLE, "FORMAT_ID"), formatId, 0));
	}
	
	/**
	 * Reads the table once and filters it in memory by PARAM_TYPE into PARAM_NAME-to-FORMAT_ID
	 * maps under USER_FORMATS and CONTACT_FORMATS. A type with no rows is left out rather than
	 * sent as an empty map.
	 */
	public static JSONObject getDefaultSettings()	{
		JSONObject defaultFormats = new JSONObject();
		try {
			DataObject dObj = CommonUtil.getPersistenceLite().get(DEFAULT_FORMATS_TABLE, (Criteria) null);
			if(!dObj.isEmpty()) {
				Iterator<Row> rows = dObj.getRows(DEFAULT_FORMATS_TABLE, new Criteria(Column.getColumn(DEFAULT_FORMATS_TABLE, "PARAM_TYPE"), "USER", 0));
				if(rows.hasNext()) {
					JSONObject userFormats = new JSONObject();
					while(rows.hasNext()) {
						Row row = rows.next();
						userFormats.put(row.get("PARAM_NAME").toString(), row.get("FORMAT_ID"));
					}
					defaultFormats.put("USER_FORMATS", userFormats);
				}
				rows = dObj.getRows(DEFAULT_FORMATS_TABLE, new Criteria(Column.getColumn(DEFAULT_FORMATS_TABLE, "PARAM_TYPE"), "CONTACT", 0));
				if(rows.hasNext()) {
					JSONObject contactFormats = new JSONObject();
					while(rows.hasNext()) {
						Row row = rows.next();
						contactFormats.put(row.get("PARAM_NAME").toString(), row.get("FORMAT_ID"));
					}
					defaultFormats.put("CONTACT_FORMATS", contactFormats);
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return defaultFormats;
	}
	
	/**
	 * Replaces only the parameters present in the request; defaults for other names stay. Each old
	 * row is deleted at once while its new row is only queued, and the final add inserts them all.
	 * If that add throws, the deletions have already happened.
	 */
	public static void updateDefaultSettings(JSONObject defaultSettings) throws Exception	{
		DataObject dataObject = new WritableDataObject();
		if(defaultSettings.has("USER_FORMATS")) {
			JSONObject userFormats = defaultSettings.getJSONObject("USER_FORMATS");
			Iterator<String> params = userFormats.keys();
			while(params.hasNext())	{
				String param = params.next();
				
				Row row = new Row(DEFAULT_FORMATS_TABLE);
				row.set("PARAM_TYPE", "USER");
				row.set("PARAM_NAME", param);
				row.set("FORMAT_ID", userFormats.get(param));
				dataObject.addRow(row);
				CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(DEFAULT_FORMATS_TABLE, "PARAM_TYPE"), "USER", 0).and(new Criteria(Column.getColumn(DEFAULT_FORMATS_TABLE, "PARAM_NAME"), param, 0)));
			}
		}
		
		if(defaultSettings.has("CONTACT_FORMATS")) {
			JSONObject userFormats = defaultSettings.getJSONObject("CONTACT_FORMATS");
			Iterator<String> params = userFormats.keys();
			while(params.hasNext())	{
				String param = params.next();
				
				Row row = new Row(DEFAULT_FORMATS_TABLE);
				row.set("PARAM_TYPE", "CONTACT");
				row.set("PARAM_NAME", param);
				row.set("FORMAT_ID", userFormats.get(param));
				dataObject.addRow(row);
				CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(DEFAULT_FORMATS_TABLE, "PARAM_TYPE"), "CONTACT", 0).and(new Criteria(Column.getColumn(DEFAULT_FORMATS_TABLE, "PARAM_NAME"), param, 0)));
			}
		}
		CommonUtil.getPersistenceLite().add(dataObject);
	}
	
	/**
	 * Returns null when the row lookup or rendering throws; missing inputs render as empty text
	 * instead.
	 */
	public static String getFormattedString(Long formatId, JSONObject inputObjects, HashMap<String, String> uiInputs)	{
		try {
			Row row = getFormatRow(formatId);
			return getFormattedString(row, inputObjects, uiInputs);
		}
		catch(Exception e)	{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Any exception, for example unboxing a null FORMAT_CASE or a bare "#" suffix, is logged and
	 * the value is returned as far as it was processed. Callers can therefore get a partly
	 * rendered string.
	 */
	public static String getFormattedString(Row row, JSONObject inputObjects, HashMap<String, String> uiInputs)	{
		String value = null;
		try {
			String format = (String)row.get("FORMAT_VALUE");
			Integer formatCase = (Integer)row.get("FORMAT_CASE");
			Integer restrictedLength = (Integer)row.get("RESTRICTED_LENGTH");
			Boolean removeSpace = (Boolean)row.get("REMOVE_SPACE");
			Boolean removeUmlauts = (Boolean)row.get("REMOVE_UMLAUTS");
			Boolean trimSpaceDots = (Boolean)row.get("TRIM_SPACES_DOTS");
			String removeChars = (String)row.get("REMOVE_CHARACTERS");
			
			value =  format;
			// Random Number
			String randomRegex ="((%rand%)(\\d*))";
			Pattern randPattern =  Pattern.compile(randomRegex,Pattern.MULTILINE);
			
			Matcher randMatcher = randPattern.matcher(format);
			// Group 3 always takes part because \d* may match empty. A bare %rand% gets "" and
			// falls back to 5 digits in getRandomNumber. Each match replaces the leftmost
			// remaining token in value, and "%rand%3" becomes three random digits.
			while(randMatcher.find()){
				if(randMatcher.group(3) !=  null){
					value= value.replaceFirst(randomRegex,getRandomNumber(randMatcher.group(3)));
				}
			}
			
			// Re-scanning the updated text keeps the placeholder pass from seeing %rand% tokens
			// that were already expanded.
			format = value;
			// A placeholder is %Name%, then an optional digit count, an optional '#', and an
			// optional [U] or [L]. With Bruce/Wayne, "%FirstName%1%LastName%" gives "BWayne" and
			// "%LastName%3#[U]" gives "YNE".
			String regex = "((%[a-zA-Z]+%)(\\d*#?)?(\\[[U|L]\\])?)";
			Pattern pattern =  Pattern.compile(regex,Pattern.MULTILINE);
			
			Matcher matcher = pattern.matcher(format);
			while(matcher.find()){
				String param = matcher.group(2).replaceAll("%","");
				String paramValue = null;
				// Request values take priority over UI inputs. A name found in neither becomes
				// empty text, so the placeholder disappears.
				if(inputObjects.has(param))	{
					paramValue = inputObjects.getString(param);
				}
				else if(uiInputs.containsKey(param)) {
					paramValue = uiInputs.get(param);
				}
				else {
					paramValue = "";
				}
				
				if(paramValue != null) {
					if(matcher.group(3) !=  null && StringUtils.isNotBlank(matcher.group(3))){
						if(matcher.group(3).endsWith("#")){
							// A count larger than the value's length keeps the whole value.
							paramValue = StringUtils.right(paramValue, Integer.parseInt((matcher.group(3).replace("#",""))));
						}else{
							// Without '#' the count keeps the leftmost characters: "%FirstName%2"
							// on Bruce gives "Br".
							paramValue = StringUtils.left(paramValue, Integer.parseInt(matcher.group(3)));
						}
					}
					if( matcher.group(4) != null && StringUtils.isNotBlank(matcher.group(4))){
						// Any suffix other than [L], which here means [U], uppercases the value.
						if(matcher.group(4).equalsIgnoreCase("[L]")){
							paramValue = paramValue.toLowerCase();
						}else{
							paramValue = paramValue.toUpperCase();
						}
					}
					
					// Tokens are replaced left to right, so the leftmost remaining token is always
					// the current match. quoteReplacement keeps any '$' or '\' in input values
					// literal.
					value= value.replaceFirst(regex, Matcher.quoteReplacement(paramValue));
				}
			}
			
			// The whole-string case rule is 1 for lower and 2 for upper; any other value leaves
			// the case unchanged.
			if(formatCase==1){
				value = value.toLowerCase();
			}else
			if(formatCase==2){
				value = value.toUpperCase();
			}
			
			if(removeUmlauts){
				value= removeUmlautAccent(value);
			}
			
			if(removeSpace){
				value= value.replaceAll("\\s+", "");
			}
			
			if(trimSpaceDots){
				value = removeTrailingDots(value);
			}
			
			// Every occurrence of each listed character is removed, so with removeChars "." the
			// text "b.wayne" becomes "bwayne".
			if(removeChars != null){
				char[] chars = removeChars.toCharArray();
				for(int i=0; i<chars.length; i++){
					int indexOf = value.indexOf(chars[i]);
					while(indexOf != -1){
						String s1 = value.substring(0, indexOf);
						String s2 = value.substring(indexOf + 1);
						value = s1 + s2;
						indexOf = value.indexOf(chars[i]);
					}
				}
			}
			
			// Truncation runs last, after every removal has shortened the text. A limit of 5 turns
			// "brucewayne" into "bruce", and 0 or -1 leaves it as is.
			if(restrictedLength > 0){
				value= value.length()>restrictedLength ? value.substring(0, restrictedLength):value;
			}
			
		}catch(Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return value;
	}
	
	/**
	 * Looks a format up by id; the rendering overloads and callers share this single lookup.
	 */
	public static Row getFormatRow(Long formatId) throws Exception	{
		DataObject dataObject = CommonUtil.getPersistenceLite().get(NAMING_FORMAT_TABLE, new Criteria(Column.getColumn(NAMING_FORMAT_TABLE, "FORMAT_ID"), formatId, 0));
		return dataObject.getRow(NAMING_FORMAT_TABLE);
	}
	
	/**
	 * Parses the wanted length, falls back to 5 on non-numeric input and caps it at 255. It
	 * appends ceil(digits/5) five-digit blocks, then cuts the result down. For 7, (7+4)/5 = 2
	 * blocks make 10 digits, of which the first 7 are kept. A length of 0 gives "".
	 */
	public static String getRandomNumber(String noOfLetters){		
	int digits = 0;		
	String randomNumber ="";		
	try		{
		digits = Integer.parseInt(noOfLetters);
		}		
	catch(NumberFormatException nfe)		{
		digits = 5;
		}		
	if(digits > 255){			
	digits = 255;			
	}		
	
	// each pass appends a five-digit number
	for(int i=0; i<((digits+4)/5); i++){
	Random rand = new Random();
	Double rando = rand.nextDouble()*89999;
	// The block ranges from 10000 to 99998, so it always has five digits and the result never
	// starts with 0.
	Long random = 10000+rando.longValue();
	randomNumber =randomNumber+random.toString();
	}
	//finally truncate the random number		
	randomNumber = randomNumber.substring(0,digits);		
return randomNumber;	
} 
	
		
	/**
	 * Holds the strings stripped from both ends of a value; only "." is listed.
	 */
	private static final String endInValidArray[] = { "." };
	/**
	 * Removes at most one matching string from the end and then one from the start for each entry,
	 * so "..a.." becomes ".a.".
	 */
	public static String removeTrailingDots(String attribValue) {
		String retVal = attribValue;
		for (int i = 0; i < endInValidArray.length; i++) {
			if (retVal.endsWith(endInValidArray[i])) {
				retVal = retVal.substring(0, retVal.lastIndexOf(endInValidArray[i]));
			}
			if (retVal.startsWith(endInValidArray[i])) {
				retVal = retVal.substring(1, retVal.length());
			}
		}
		return retVal;
	}
	
	/**
	 * Applies each config row in table order, using its UMLAUT value as a regular expression. On
	 * failure the stack trace is printed and the text is returned with the replacements done so
	 * far.
	 */
	public static String removeUmlautAccent(String formatValue){
		try{
			DataObject dataObject = CommonUtil.getPersistenceLite().get(UMLAUT_CONFIG_TABLE, (Criteria) null);
			for (Iterator iterator = dataObject.getRows(UMLAUT_CONFIG_TABLE); iterator.hasNext();) {
					Row row = (Row) iterator.next();
					formatValue = formatValue.replaceAll((String) row.get("UMLAUT"),(String) row.get("REPLACE_CHAR"));
					}
		}catch(Exception e){
			e.printStackTrace();
		}
		return formatValue ;
	}
	
	/**
	 * Keeps only ASCII letters, digits and . ! * % & ' + _ { } ? -, so "Jöhn Dœ" becomes "JhnD".
	 */
	public static String deleteSpecialChar( String formatValue ){
		try{
			formatValue = formatValue.replaceAll("[^a-zA-Z0-9.!*%&'+_{}?-]", "");
			}catch(Exception e){
				e.printStackTrace();
			}
		return formatValue;
	}
	
	
}
