/*
 * Static helpers for the product server, grouped around a few shared caches. Persistence beans are
 * looked up lazily and kept in static fields, and the other methods use them to read and write the
 * product tables: ADSProducts, ADSProductParams, ADSCentralizedSettings, AaaLogin and
 * ADSCredentials. Product metadata comes from files under the server.home conf directory. Cached
 * values such as product params, centralized settings and the product id are filled on first read,
 * and the writers reset them to null so the next read reloads them. storeProductDetails writes
 * product_detail.conf, and getServerDetails later reads HOST from that file, so the file must be
 * stored first.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CommonUtil {
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Each persistence field is filled by the first successful bean lookup in its getter and is
	 * then reused for the life of the class.
	 */
	private static Persistence persistence = null;
	private static Persistence persistenceLite = null;
	private static Persistence dbSyncPersistence = null;
	private static ReadOnlyPersistence cachedPersistence = null;
	/**
	 * Null means demo.conf has not yet been read with success, because isDemo() caches a value
	 * only when the file exists.
	 */
	private static Boolean isDemo = null;
	private static Long productId = null;
	private static String parentAppName = null;
	private static String parentTagName = null;
	/**
	 * Holds every ADSProductParams row, grouped by product id as a string key and built by
	 * getProductParamValue(). The setter and both removers reset it to null so the next read
	 * reloads the table.
	 */
	private static JSONObject productParams = null;
	/**
	 * Holds the first ADSCentralizedSettings row as JSON, or an empty object when the table was
	 * empty. Both setCentralizedSettings methods reset it to null.
	 */
	private static JSONObject productCentralizedSettings = null;
	/**
	 * Set only by updateIsAnyProductIntegrated and read by isProductIntegrated(). It stays false
	 * until that update has run.
	 */
	private static Boolean isAnyProductIntegrated = false;
	private static String dbName = null;
	
	/**
	 * Returns the DBSyncPersistence when the first flag is true, otherwise the default Persistence.
	 */
	public static Persistence getPersistence(boolean ... caller) {
		// Only the first flag is read, so an empty array or false goes straight to the default
		// bean. If the DBSync lookup throws, control falls through and the default persistence is
		// returned instead.
		if(caller.length > 0 && caller[0]) {
			if(dbSyncPersistence != null) {
				return dbSyncPersistence;
			}
			try {
				dbSyncPersistence = (Persistence) BeanUtil.lookup("DBSyncPersistence");
				return dbSyncPersistence;
			}catch(Exception e) {
				out.log(Level.INFO," ",e);
			}
		}
		if(persistence != null) {
			return persistence;
		}
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence");
			return persistence;
		}
		catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
		// Null when the default lookup fails too. Nothing is cached, so the next call tries the
		// lookup again.
		return null;
	}
	
	/**
	 * Same lazy lookup as getPersistence, but for the PureCachedPersistence bean. A failure prints
	 * the stack trace and returns null, leaving the field null so the next call retries.
	 */
	public static ReadOnlyPersistence getCachedPersistence() {
		
		if(cachedPersistence != null) {
			return cachedPersistence;
		}
		try {
			cachedPersistence = (ReadOnlyPersistence) BeanUtil.lookup("PureCachedPersistence");
			return cachedPersistence;
		}
		catch (Exception me) {
			me.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Lazy lookup of the PurePersistenceLite bean, cached after it succeeds and retried after a
	 * failure.
	 */
	public static Persistence getPersistenceLite() {
		if(persistenceLite != null) {
			return persistenceLite;
		}
		try {
			persistenceLite = (Persistence) BeanUtil.lookup("PurePersistenceLite");
			return persistenceLite;	
		}
		catch (Exception me) {
			me.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads from the cached product.conf properties, so the result is null when the key is absent
	 * or the file is missing.
	 */
	public static String getProductName() {
		//get the product name from the properties file
		Properties productDetails = getProductDetails();
		return productDetails.getProperty("product.name"); // NOT2TRANSLATE 
	}
	
	public static String getBuildNumber() {
		//get the build number from the properties file
		Properties productDetails = getProductDetails();
		return productDetails.getProperty("product.build_number"); // NOT2TRANSLATE 
	}
	public static String getProductVerion() {
		//get the product version from the properties file
		Properties productDetails = getProductDetails();
		return productDetails.getProperty("product.version"); // NOT2TRANSLATE 
	}
	
	public static String getApplicationDomainName()
	{
		Properties productDetails = getProductDetails();
		return productDetails.getProperty("product.auth.domain.name");
	}
	private static Properties productDetails = null;
	/**
	 * Loads the product.conf file under server.home once. Later calls return the same Properties
	 * object, so edits to the file are not seen again by this class.
	 */
	public static Properties getProductDetails() {
		if(productDetails != null) {
			return productDetails;
		}
		FileInputStream productConf = null;
		// The field is assigned after loading, so a failed load still leaves an empty Properties
		// cached.
		Properties details = new Properties();
		try {
			// With server.home set to /opt/app, this gives /opt/app/conf, and the file read is
			// /opt/app/conf/product.conf.
			String fileHome = System.getProperty("server.home")+ File.separator+"conf";  
			File productFile =  new File(fileHome+File.separator+"product.conf");
			if(productFile.exists())
			{
				productConf = new FileInputStream(productFile);
				details.load(productConf);
			}
		}
		catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		finally {
			if( productConf != null) {
				try {
					productConf.close();
				}
				catch(Exception e) {
					out.log(Level.INFO," ",e);
				}
			}
		}
		productDetails = details;
		return details;
	}

	/**
	 * True only when demo.conf exists and its demo.isDemo value equals "true", ignoring case. A
	 * missing file returns false without caching, so each such call checks for the file again.
	 */
	public static Boolean isDemo() {
		if(isDemo != null) {
			return isDemo;
		}
		try {
			String fileHome = System.getProperty("server.home")+ File.separator+"conf";  
			Properties installProp = new Properties();
			File installFile =  new File(fileHome+File.separator+"demo.conf");
			if(installFile.exists())
			{
				try (FileInputStream demoConf = new FileInputStream(installFile)) {
					installProp.load(demoConf);
				}
	
				// When demo.conf lacks the demo.isDemo key, getProperty yields null and the
				// equalsIgnoreCase call throws. The catch then logs it and false is returned
				// uncached.
				isDemo = installProp.getProperty("demo.isDemo").equalsIgnoreCase("true");
				
				return isDemo;
			}
		}
		catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return false;
	}
	
	public static JSONObject getADSProductDetails(String productName) {
		return getADSProductDetails("PRODUCT_NAME",productName);
	}
	
	/**
	 * Copies each non-null column of the first ADSProducts row matched on colName into JSON keyed
	 * by column name. No match or any error yields an empty object, so callers test with has()
	 * before reading.
	 */
	public static JSONObject getADSProductDetails(String colName, String colValue) {
		JSONObject productDetails = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProducts", colName), colValue, 0);
			DataObject dO = getPersistence().get("ADSProducts", c);
			if(!dO.isEmpty()) {
				Row r = dO.getFirstRow("ADSProducts");
				List<String> cols = r.getColumns();
				for(String col : cols) {
					if(r.get(col) == null) {
						continue;
					}
					productDetails.put(col,r.get(col));
				}
			}
		}catch(Exception e) {
			out.log(Level.FINE," ",e);
		}
		return productDetails;
	}
	
	/**
	 * The result is cached once it is non-null. A null result, such as when the product row is
	 * missing, is looked up again on the next call.
	 */
	public static Long getProductId() {
		if(productId == null) {
			productId = getProductId(getProductName());
		}
		return productId;
	}
	public static Long getProductId(String productName) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			DataObject dO = getPersistence().get("ADSProducts", c);
			if(dO.isEmpty()) {
				return null;
			}
			// Only one row's PRODUCT_ID is returned even if several rows share the name.
			return (Long) dO.getRow("ADSProducts").get("PRODUCT_ID");
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return null;
	}
	
	public static Long getProductIdByTagName(String tagName) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "TAG_NAME"), tagName, 0);
			DataObject dO = getPersistence().get("ADSProducts", c);
			if(dO.isEmpty()) {
				return null;
			}
			return (Long) dO.getRow("ADSProducts").get("PRODUCT_ID");
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return null;
	}
	
	public static String getProductURL(String colName, Object colVal) throws Exception {
		String url = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProducts", colName), colVal, 0);	//No I18N
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");	//No I18N
			tableList.add("ADSProductDetails");	//No I18N
			
			DataObject dO = getPersistence().get(tableList, c);
			if(!dO.isEmpty()) {
				Row productRow = dO.getRow("ADSProductDetails");	//No I18N
				String protocol = (String) productRow.get("PROTOCOL");	//No I18N
				String host = (String) productRow.get("HOST");	//No I18N
				String context = (String) productRow.get("CONTEXT");	//No I18N
				// Unboxing a null PORT throws, and the catch below leaves url null.
				int port = (Integer) productRow.get("PORT");	//No I18N
				url = constructURL(protocol, host, port, context).toString();
			}
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return url;
	}
	/**
	 * The two-argument overload already catches its own exceptions, so this catch is only a second
	 * guard.
	 */
	public static String getProductURL(String productName) {
		try {
			return getProductURL("PRODUCT_NAME",productName);
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return null;
	}
	public static String getProductURL(Long productId) {
		try {
			return getProductURL("PRODUCT_ID",productId);
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return null;
	}
	
	/**
	 * Builds the URL from the scheme, server name, port and context path that the incoming request
	 * reports, so it matches what the client used. apiUrl is appended after the context.
	 */
	public static String getFQPURL(String apiUrl, HttpServletRequest request) {
		String url = null;
		try {
			String protocol = request.getScheme();
			String serverName = request.getServerName();
			int port = request.getServerPort();
			String context = request.getContextPath();
			url 		   = constructURL(protocol, serverName, port, context, apiUrl).toString();	
		}catch(Exception e) {
			out.log(Level.INFO," ",e);	
		}
		return url;
	}
	
	public static StringBuilder constructURL(String protocol, String host, int port) {
		return constructURL(protocol, host, port, null, null);
	}
	public static StringBuilder constructURL(String protocol, String host, int port,String context) {
		return constructURL(protocol, host, port, context, null);
	}
	public static StringBuilder constructURL(String protocol, String host, int port,String context, String apiURL) {
		StringBuilder url = new StringBuilder();
		url.append(protocol);
		url.append("://");
		url.append(host);
		url.append(":");
		url.append(port);
		if(context != null && !context.equals("")) {
			if(!context.startsWith("/")) {
				url.append("/");
			}
			url.append(context);
		}
		if(apiURL != null) {
			if(!apiURL.startsWith("/")) {
				url.append("/");
			}
			url.append(apiURL);
		}
		return url;
	}
	
	/**
	 * PROTOCOL, HOST and PORT must be present because getString and getInt throw otherwise.
	 * CONTEXT and API_URL are optional and pass through as null.
	 */
	public static StringBuilder constructURL(JSONObject settings) throws Exception {
		String protocol = settings.getString("PROTOCOL");
		String host = settings.getString("HOST");
		int port = settings.getInt("PORT");
		String context = settings.has("CONTEXT") ? settings.getString("CONTEXT") : null;
		String apiURL = settings.has("API_URL") ? settings.getString("API_URL") : null;
		return constructURL(protocol, host, port,context,apiURL);
	}
	
	public static boolean isProductIntegrated() {
		return isAnyProductIntegrated;
	}
	
	/**
	 * Loads the ADSProducts rows selected by a PRODUCT_NAME criteria built from this product's
	 * name, together with their ADSProductDetails rows. The flag is then set to whether any
	 * details row came back. On an error the previous flag value is kept.
	 */
	public static void updateIsAnyProductIntegrated() {
		try {
			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[] {"ADSProductDetails","ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), 1));
			isAnyProductIntegrated = obj.containsTable("ADSProductDetails");
		}
		catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
	}
	
	/**
	 * True when the matched product has an ADSProductDetails row. No match or any error gives
	 * false.
	 */
	public static boolean isProductIntegrated(String colName, Object colVal) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProducts", colName), colVal, 0);
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");	//No I18N
			tableList.add("ADSProductDetails");	//No I18N
			
			DataObject dO = getPersistence().get(tableList, c);
			return dO.containsTable("ADSProductDetails"); 
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return false;
	}
	public static boolean isProductIntegrated(String productName) {
		try {
			return isProductIntegrated("PRODUCT_NAME",productName);
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return false;
	}
	public static boolean isProductIntegrated(Long productId) {
		try {
			return isProductIntegrated("PRODUCT_ID",productId);
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return false;
	}
	
	public static String getJSONString(ArrayList arr) {
		return JSONUtil.getJSONString(arr);
	}
	public static String getJSONString(Properties props) {
		return JSONUtil.getJSONString(props);
	}

	/**
	 * Writes the text and a line break, then closes the writer, so nothing more can be written to
	 * this response. The local PrintWriter named out hides the logger only inside the try, so the
	 * catch still logs through the static Logger.
	 */
	public static void setResponseText(HttpServletResponse response,String text)
	{
		try
		{
			PrintWriter out 	= response.getWriter();
			response.setContentType("text/html");
			out.println(text);
			out.close();
		}
		catch(Exception e)
		{
			out.log(Level.INFO," ",e);
		}
	}
	
	/**
	 * Same as setResponseText but sets the application/json content type. The catch again uses the
	 * static logger.
	 */
	public static void setResponseJSON(HttpServletResponse response,String text)
	{
		try
		{
			PrintWriter out 	= response.getWriter();
			response.setContentType("application/json");
			out.println(text);
			out.close();
		}
		catch(Exception e)
		{
			out.log(Level.INFO," ",e);
		}
	}
	
	/**
	 * Matches AaaLogin on USER_ID and DOMAINNAME together. The result is null when no row matches
	 * or on an error.
	 */
	public static Long getLoginId(Long userId, String domainFlatName) {
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaLogin","USER_ID"), userId, 0);
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainFlatName, 0));
			DataObject obj = getPersistence().get("AaaLogin", crit);
			if(obj.isEmpty()) {
				return null;
			}
			Row r = obj.getRow("AaaLogin");
			return (Long) r.get("LOGIN_ID");
		}
		catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return null;
	}
	/**
	 * Same lookup as the USER_ID overload, but keyed by the login NAME inside the flat domain
	 * name.
	 */
	public static Long getLoginId(String userName, String domainFlatName) {
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaLogin","NAME"), userName, 0);
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainFlatName, 0));
			DataObject obj = getPersistence().get("AaaLogin", crit);
			if(obj.isEmpty()) {
				return null;
			}
			Row r = obj.getRow("AaaLogin");
			return (Long) r.get("LOGIN_ID");
		}
		catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return null;
	}
	/**
	 * The user name must match, and DOMAINNAME may equal either the flat name or the DNS name.
	 */
	public static Long getLoginId(String userName,String domainDNSName, String domainFlatName) {
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaLogin","NAME"), userName, 0);
			crit = crit.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainFlatName, 0).or(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainDNSName, 0)));
			DataObject obj = getPersistence().get("AaaLogin", crit);
			if(obj.isEmpty()) {
				return null;
			}
			Row r = obj.getRow("AaaLogin");
			return (Long) r.get("LOGIN_ID");
		}
		catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return null;
	}

	/**
	 * The id arrives as a String and is used directly as the criteria value against PRODUCT_ID.
	 */
	public static String getProductName(String productId) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0);
			DataObject dO = getPersistence().get("ADSProducts", c);
			if(dO.isEmpty()) {
				return null;
			}
			return (String) dO.getRow("ADSProducts").get("PRODUCT_NAME");
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return null;
	}
	
	/**
	 * Reads the PARENT_APP param of the current product and caches it once non-null.
	 */
	public static String getParentAppName()
	{
		if(parentAppName == null)
		{
			parentAppName  = getProductParamValue("PARENT_APP");
		}
		return parentAppName;
	}
	
	/**
	 * Resolves the parent app name to its product id, then to that product's TAG_NAME. A null at
	 * any step leaves the cache null, so the whole chain runs again on the next call.
	 */
	public static String getParentTagName() {
		if(parentTagName == null) {
			parentTagName = getProductTagName(CommonUtil.getProductId(getParentAppName()));
		}
		return parentTagName;
	}
	
	/**
	 * Returns null when the product has no entry for paramName, including when the product has no
	 * params at all and the map lookup returns an empty object.
	 */
	public static String getProductParamValue(Long productId, String paramName) {
		try {
			JSONObject params = getProductParamValue(productId);
			if(!params.has(paramName)) {
				return null;
			}
			return params.getString(paramName); 				
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same as the Long overload but uses the current product id from getProductId().
	 */
	public static String getProductParamValue(String paramName) {
		try {
			JSONObject params = getProductParamValue(getProductId());
			if(!params.has(paramName)) {
				return null;
			}
			return params.getString(paramName); 				
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getProductParamValue(String paramName,String defaultValue) {
		String value = getProductParamValue(paramName);
		return value != null ? value : defaultValue;
	}

	/**
	 * Serves the answer from the cached map when it is present. Otherwise it builds the map with
	 * getProductParamValue() and caches it. A product with no params makes getJSONObject throw,
	 * which is logged and an empty object returned.
	 */
	public static JSONObject getProductParamValue(Long productId) {
		JSONObject params = new JSONObject();
		try {
			JSONObject cachedParams = productParams;
			if(cachedParams != null) {
				return cachedParams.getJSONObject(String.valueOf(productId));
			}				
			// The local copy keeps this call working on one map object even if a writer resets
			// productParams to null in the meantime.
			productParams = cachedParams = getProductParamValue();
			params = cachedParams.getJSONObject(String.valueOf(productId));
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return params;
	}
	
	/**
	 * Reads every ADSProductParams row sorted by PRODUCT_ID and folds it into one JSON object per
	 * product, keyed by the id as a string. An empty table or an error gives an empty object.
	 */
	public static JSONObject getProductParamValue() {
		JSONObject paramsById = new JSONObject();
		JSONObject params = new JSONObject();
		String tableName = "ADSProductParams";
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(null, "*"));
			SortColumn sortCol = new SortColumn(Column.getColumn(tableName, "PRODUCT_ID"), true);
			query.addSortColumn(sortCol);
			DataObject dO = getPersistence().get(query);
			if(!dO.isEmpty()) {
				Long compareId = 0L;
				Iterator it = dO.getRows(tableName);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long productId = (Long) row.get("PRODUCT_ID");
					// compareId starts at 0 and takes the first row's id. After that it holds the
					// id of the group being filled.
					compareId = (compareId != 0) ? compareId : productId;

					// Rows arrive sorted by PRODUCT_ID, so a new id means the previous group is
					// complete. That group is stored before a fresh object is started.
					if (!productId.equals(compareId)) {
						params.put(String.valueOf(compareId), paramsById);
						paramsById = new JSONObject();
						compareId = productId;
					}
					paramsById.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
				}
				// Stores the last group, which the loop never closes. Rows (1,A,x), (1,B,y) and
				// (2,C,z) give {"1":{"A":"x","B":"y"},"2":{"C":"z"}}.
				params.put(String.valueOf(compareId), paramsById);
			}
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return params;
	}
	
	/**
	 * Upserts one PARAM_NAME for the product. It updates the existing row's PARAM_VALUE or adds a
	 * new row, then clears the cached map. If any step throws, the stack trace is printed and
	 * false is returned.
	 */
	public static boolean setProductParamValue(String productId, String paramName, String paramValue) {
		try {
			String tableName = "ADSProductParams";
			boolean isNew = false;
			
			Criteria c = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId,0 ,false);
			c = c.and(new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), paramName, 0));
			DataObject dObj = getPersistence().get("ADSProductParams", c);
			Row r = dObj.getRow(tableName);
			if(r == null) {
				r = new Row (tableName);
				r.set("PRODUCT_ID", productId);
				r.set("PARAM_NAME",paramName);
			
				isNew = true;
			}
			r.set("PARAM_VALUE",paramValue);
			
			if(isNew) {
				dObj.addRow(r);
			}else {
				dObj.updateRow(r);	
			}
			getPersistence().update(dObj);
			// Clearing the cache after the write makes the next getProductParamValue reload the
			// new value from the table.
			productParams = null;	
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Deletes the single param row matched on product and name, then clears the cache. A failure
	 * is only logged.
	 */
	public static void removeProductParam(Long productId, String paramName) {
		String tableName = "ADSProductParams";
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId,0 );
			c = c.and(new Criteria(Column.getColumn(tableName, "PARAM_NAME"), paramName, 0));
			getPersistence().delete(c);
			productParams = null;
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
	}
	
	/**
	 * Deletes, in one call, the rows of the product whose PARAM_NAME is among paramNames, then
	 * clears the cache.
	 */
	public static void removeProductParams(Long productId, String[] paramNames) {
		String tableName = "ADSProductParams";
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId,0 );
			c = c.and(new Criteria(Column.getColumn(tableName, "PARAM_NAME"), paramNames, 8));
			getPersistence().delete(c);
			productParams = null;
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
	}
	
	/**
	 * Reads product.processor_architecture from product.conf. getDownloadUrl uses it as the key
	 * suffix.
	 */
	public static String getBuildArchitecture(){
		Properties productDetails = getProductDetails();
		return productDetails.getProperty("product.processor_architecture");
	}
	
	/**
	 * A wildcard or loopback address counts as the same host. Otherwise the result is true only
	 * when a local network interface holds the resolved address. A name that cannot be resolved
	 * gives false.
	 */
	public static Boolean isSameHost(String hostName) {
		try {
			InetAddress address = InetAddress.getByName(hostName);
			if(address.isAnyLocalAddress() || address.isLoopbackAddress()) {
				return true;
			}
			return NetworkInterface.getByInetAddress(address) != null;
		}catch(Exception e) {
			return false;
		}
	}
		
	/**
	 * A loopback or wildcard name is replaced by the local host's address, and other names give
	 * their resolved address. A failure leaves the empty string.
	 */
	public static String getIPAddress(String hostName) {
		String  ip = "";
		try {
			InetAddress address = InetAddress.getByName(hostName);
			if(address.isAnyLocalAddress() || address.isLoopbackAddress()) {
				ip = InetAddress.getLocalHost().getHostAddress();
			}else{
				ip = address.getHostAddress();
			}
		} catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return ip;
	}
		
    public static Boolean isSameNetwork(String fromIp, String toIp, String mask) {
		try {
			byte[] a1 = InetAddress.getByName(fromIp).getAddress();
			byte[] a2 = InetAddress.getByName(toIp).getAddress();
			byte[] m  = InetAddress.getByName(mask).getAddress();
			for (int i = 0; i < a1.length; i++) {
				if ((a1[i] & m[i]) != (a2[i] & m[i])) {
					return false;
				}
		    }
		}catch(Exception e) {
			return false;
		}	
		return true;
	}

	/**
	 * Builds one new row, setting only the table's columns that appear in data, adds it, and
	 * returns the value of identifierColumn from that row. Null is returned if anything fails.
	 */
	public static Object addJSONToTable(String tableName, String identifierColumn, JSONObject data) {
		try {
			DataObject dataObj = getPersistence().constructDataObject();
			Row newRow = new Row(tableName);
			List<String> columns = newRow.getColumns();
			for (String column : columns) {
				if(data.has(column)) {
					// Each value goes through its string form and MetaDataUtil.convert with the
					// column's type, so JSON numbers and strings are handled the same way.
					Object value = MetaDataUtil.convert(String.valueOf(data.get(column)), newRow.getColumnType(column));
					newRow.set(column, value);
				}
			}
			dataObj.addRow(newRow);
			getPersistence().add(dataObj);
			return newRow.get(identifierColumn);
		}
		catch(Exception e) {
			out.log(Level.INFO,"",e);
		}
		return null;
	}
		
	/**
	 * Updates only the first row matched by crit, and only the columns present in data, converting
	 * values the same way as addJSONToTable. The result is false when nothing matches or on an
	 * error.
	 */
	public static boolean updateRow(String tableName, Criteria crit, JSONObject data) {
		try {
			DataObject dataObj = getPersistence().get(tableName, crit);
			if(dataObj.isEmpty()) {
				return false;
			}
			Row updateRow = dataObj.getRow(tableName);
			List<String> columns = updateRow.getColumns();
				for (String column : columns) {
					if(data.has(column)) {
						Object value = MetaDataUtil.convert(String.valueOf(data.get(column)), updateRow.getColumnType(column));
						updateRow.set(column, value);
					}
				}
			dataObj.updateRow(updateRow);
			getPersistence().update(dataObj);
			return true;
		}
		catch(Exception e) {
			out.log(Level.INFO,"",e);
		}
		return false;
	}
		
    /**
     * Builds one criteria per primary column, using the value under the same key in data, joined
     * with and. No columns, a match, or any error all return true; the result is false only when
     * the query runs and finds nothing.
     */
    public static boolean isRowExist(String tableName, String[] primaryColumns, JSONObject data )  {
    	try {			
			int columnLen = primaryColumns.length;
			if(columnLen <= 0) {
				return true;
			}
			Criteria primaryCrit = new Criteria(Column.getColumn(tableName, primaryColumns[0]),data.get(primaryColumns[0]), 0);
			for(int i = 1; i < columnLen ; i++) {
				primaryCrit = primaryCrit.and(new Criteria (Column.getColumn(tableName, primaryColumns[i]),data.get(primaryColumns[i]), 0));
			}
			DataObject dataObj = getPersistence().get(tableName, primaryCrit);
			if(!dataObj.isEmpty()) {
				return true;
			}
		}
		catch(Exception e) {
			out.log(Level.INFO, "", e);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the value of the first cookie with the exact name, or null when the request has no
	 * cookies or none match.
	 */
	public static String getCookie(HttpServletRequest request, String name)
	{
		String cookieValue = null;	
		
		Cookie[] cookies = request.getCookies();
		if(cookies != null)
		{
			for(int i=0; i < cookies.length; i++)
			{
				if (cookies[i].getName().equals(name))
				{
					cookieValue = cookies[i].getValue();
					break;
				}
			}
		}
		return cookieValue;
	}
	
	/**
	 * A cookie with max age 0 and path "/" replaces the one set by setCookie, which uses the same
	 * path. The Secure flag follows the request scheme.
	 */
	public static void removeCookie(HttpServletRequest request,HttpServletResponse response,String name)
	{
		Cookie cookie = new Cookie(name, "removed");
		cookie.setMaxAge(0);
		cookie.setSecure(request.getScheme().equals("https"));
		cookie.setPath("/");
		response.addCookie(cookie); 
	}
	/**
	 * No max age is set, so the cookie lasts for the browser session. The "/" path is what
	 * removeCookie relies on.
	 */
	public static void setCookie(HttpServletResponse response,String cookieName,String cookieValue)
	{
		Cookie cookie = new Cookie(cookieName,cookieValue);
		cookie.setPath("/");
		response.addCookie(cookie); 
	}
	
	/**
	 * On the first call this loads the settings row and caches it whole as JSON. Later calls
	 * answer from that cache until a setter clears it.
	 */
	public static String getCentralizedSettings(String settingsName)
	{
		String tableName 	= "ADSCentralizedSettings";
		try {
			if(productCentralizedSettings != null) {
				return productCentralizedSettings.has(settingsName) ? productCentralizedSettings.getString(settingsName) : null;
			}
			// A criteria on UNIQUE_ID with a null value selects the settings rows, and only the
			// first row is used.
			Criteria c = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), null, 1);
			DataObject dO = getPersistence().get(tableName, c);
			if(!dO.isEmpty()) {
				productCentralizedSettings = JSONUtil.getTableFirstRowAsJSON(dO, tableName);
				Row row 	= dO.getFirstRow(tableName);
				return (String)row.get(settingsName);
			}
			// For an empty table, an empty object is cached so later calls return null without
			// querying, until a setter resets the cache.
			productCentralizedSettings = new JSONObject();
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"Exception in CommonUtil: getCentralizedSettings() "+e.getMessage());
		}
		return null;
	}

	/**
	 * Sets one column of the single settings row, creating the row when the table is empty. The
	 * flag is passed on to getPersistence, so true reads and writes through the DBSync bean. The
	 * result is false on any error.
	 */
	public static boolean setCentralizedSettings(String settingsName,String settingsValue, boolean ...flag)
	{
		try
		{
			String tableName 	= "ADSCentralizedSettings";
			boolean isNew 		= false;
			Row r;
			
			Criteria c = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), null, 1);
			DataObject dObj = getPersistence(flag).get(tableName, c);
			if(!dObj.isEmpty()) {
				r = dObj.getFirstRow(tableName);
			} else {
				r 		= new Row(tableName);
				isNew = true;
			}

			r.set(settingsName, settingsValue);
			if(isNew) {
				dObj.addRow(r);
			} else {
				dObj.updateRow(r);
			}
			getPersistence(flag).update(dObj);

			// Clears the cache so the next getCentralizedSettings reloads the row with the new
			// value.
			productCentralizedSettings = null;
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"Exception in CommonUtil: setCentralizedSettings() "+e.getMessage());
			return false;			
		}
		
		return true;
	}
	
	/**
	 * The order of tests matters: Edge user agents also contain "Chrome", and Firefox ones contain
	 * "rv", so they are tested before the IE branch. When the header is missing or nothing
	 * matches, the result is "safari".
	 */
	public static String getBrowserName(HttpServletRequest request) {
		String userAgent = request.getHeader("user-agent");	//NO I18N
		String browserName = "safari";
		if(userAgent == null) {
			return browserName;
		}
		if(userAgent.contains("Edge")) {	//NO I18N
			browserName = "Edge";
		}
		else if (userAgent.contains("Chrome")) {	//NO I18N
			browserName = "Chrome";
		}
		else if (userAgent.contains("Firefox")) {	//NO I18N
			browserName = "Firefox";
		}
		else if (userAgent.contains("MSIE") || userAgent.contains("rv")) {	//NO I18N
			browserName = "IE";
		}
		
		return browserName;
	}
	
	public static String getProductDisplayName() {
		return getProductDisplayName(getProductId());
	}
	
	/**
	 * Returns the DISPLAY_NAME of the product row, or null when no row matches or on an error.
	 */
	public static String getProductDisplayName(Long productId) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0);
			DataObject dO = getPersistence().get("ADSProducts", c);
			if(dO.isEmpty()) {
				return null;
			}
			return (String) dO.getRow("ADSProducts").get("DISPLAY_NAME");
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return null;
	}
	
	public static String getProductTagName() {
		return getProductTagName(getProductId());
	}
	
	/**
	 * Returns the TAG_NAME of the product row; getParentTagName feeds it the parent product's id.
	 */
	public static String getProductTagName(Long productId) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0);
			DataObject dO = getPersistence().get("ADSProducts", c);
			if(dO.isEmpty()) {
				return null;
			}
			return (String) dO.getRow("ADSProducts").get("TAG_NAME");
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return null;
	}
	
	/**
	 * Refreshes the integration flag, then writes product_detail.conf with the display name, host,
	 * status, integrated products and HA flag. A first argument of true adds PORT, PROTOCOL and
	 * CONTEXT read from server.xml. Any failure prints the stack trace and skips the write.
	 */
	public static void storeProductDetails(Boolean ...isStartup) {
		String homeDir = System.getProperty("server.home");
		try {
			updateIsAnyProductIntegrated();
			String confFileName = homeDir + File.separator + "conf" + File.separator + "product_detail.conf";
			JSONObject jsonProduct = getADSProductDetails(getProductName());

			Properties props = new Properties();

			// Only a startup call reads server.xml. PROTOCOL is fixed to http, and a missing
			// context is stored as an empty string so the property is still written.
			if (isStartup.length > 0 && isStartup[0]) {
				String webServerfile = File.separator + "conf" + File.separator + "server.xml";
				webServerfile = homeDir + webServerfile.trim();
				int webPort = ServerHandler.getWebServerPort(webServerfile);
				props.setProperty("PORT", Integer.toString(webPort));
				props.setProperty("PROTOCOL", "http");
				String contextPathName = ServerHandler.getContextPathName(webServerfile);
				if (contextPathName == null) {
					contextPathName = "";
				}
				props.setProperty("CONTEXT", contextPathName);
			}
			// getString throws when the product row has no DISPLAY_NAME, which stops the file from
			// being written.
			props.setProperty("DISPLAY_NAME", jsonProduct.getString("DISPLAY_NAME"));
			String host = ServerHandler.getWebServerAddress(null);
			// The configured web server address is used first, then the local host name. When HA
			// is on, the virtual host name overrides both.
			if (host == null || host.isEmpty()) {
				host = InetAddress.getLocalHost().getHostName();
			}
			if (HAHandler.isHAEnabled()) {
				host = HAHandler.getVirtualHostName(CommonUtil.getProductName());
			}
			props.setProperty("HOST", host);
			props.setProperty("PRODUCT_STATUS", "STARTED");
			props.setProperty("INTEGRATED_PRODUCTS",
					JumpToHandler.getIntegratedProductsDisplayName(true).toString());
			props.setProperty("IS_HA_ENABLED", Boolean.toString(HAHandler.isHAEnabled()));
			StartupUtil.storeProperties(props, confFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps COMPONENT_NAME to PRODUCT_NAME for the ADSProducts rows selected by a COMPONENT_NAME
	 * criteria built from this product's name. When two rows share a component, the later row
	 * wins. The result is null when no rows match or on an error.
	 */
	public static JSONObject getLicenseComponents() {
		JSONObject licenseComponents = null;
		try {
				// Key - Component under License, Value - ProductNAme
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "COMPONENT_NAME"), CommonUtil.getProductName(), 1);
			DataObject dO = getPersistence().get("ADSProducts", c);
			if (dO.isEmpty()) {
				return null;
			}
			licenseComponents = new JSONObject();
			Iterator iterator = dO.getRows("ADSProducts");
			while(iterator.hasNext()){
				 Row row = (Row)iterator.next();
				licenseComponents.put((String) row.get("COMPONENT_NAME"), (String) row.get("PRODUCT_NAME"));
			}
			return licenseComponents;
		} catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return null;
	}
	
	/**
	 * Merges the keys of updateDetails into an existing properties file and rewrites it; values
	 * are stored as their toString form. A missing file or empty updates leaves the file
	 * untouched. Keys not named in updateDetails keep their old values.
	 */
	public static void updateProperties(String fileName,JSONObject updateDetails)
	{
		File fos = new File(fileName);
		FileInputStream in=null;FileOutputStream out=null;

		if(fos.exists()) 
		{
			if(updateDetails == null || updateDetails.length() < 1) 
			{
				return;
	        }
			try {
				in = new FileInputStream(fileName);
			    Properties props = new Properties();
			    props.load(in);
			    Iterator it = updateDetails.keys();
			    while(it.hasNext())
			    {
			    	String key = (String) it.next();
			    	props.setProperty(key,updateDetails.get(key).toString());
			    }
			    out = new FileOutputStream(fileName);
			    props.store(out, null);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					if( in != null ) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
	    }
	}
	
	/**
	 * Runs the command as a list of arguments through ProcessBuilder, with no shell, and logs each
	 * output line at INFO.
	 */
	public static boolean processCmd(String[] command) throws Exception 
	{
        BufferedReader in = null;
        String line=null;  
        String message=null;
        try
        {
            List<String> cmds = Arrays.asList( command);
       	    Process p = new ProcessBuilder(cmds).redirectErrorStream(true).start();
    	    in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        	// stderr is merged into stdout, so both are drained together. The result is true
        	// whenever the output is read, whatever the exit code.
        	while ((line = in.readLine()) != null) {
        		message=line;
        		out.log(Level.INFO,message);
        	}
        	in.close();
        }catch(Exception e){
        	out.log(Level.INFO," ",e);
        	// False is returned only when starting the process or reading its output throws.
        	return false;
        }finally {
        	if(in != null) {
        		try {
        			in.close();
        		}catch(Exception e) {
        			out.log(Level.INFO," ",e);
        		}
        	}
        }
        return true;
    }
	
	/**
	 * Returns the context path of the product.
	 */
	public static String getContextPath(){
		
		// The result is "" when both sources fail, because the exception is printed and the
		// initial value kept.
		String contextPath="";
		try{
			String productName= getProductName();
			JSONObject productDetails = getADSProductDetails(productName);
			// PRIORITY_ID selects which entry of the product settings to read, and "1" is used
			// when the product row has none. With no CONTEXT in that entry, the value comes from
			// StartupUtil instead.
			String priorityId = productDetails.has("PRIORITY_ID") ? productDetails.getInt("PRIORITY_ID")+"" : "1";	//NO I18N
			if(((JSONObject) JumpToHandler.getProductSettings(productName).get(priorityId)).has("CONTEXT")){
				contextPath = (String) ((JSONObject) JumpToHandler.getProductSettings(productName).get(priorityId)).get("CONTEXT");
			}
			else {
				contextPath = StartupUtil.getProductDetails("CONTEXT", null);
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		return contextPath;
	}
	
	/**
	 * Matches the login name in the given domain, or in a login whose DOMAINNAME is the empty
	 * string. It returns that row's USER_ID, or null when nothing matches.
	 */
	public static Long getUserId(String userName, String domainName) {
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"),userName,0);
			Criteria cr = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName,0); //No I18N
			String domainFlatName="";
			cr = cr.or(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainFlatName, 0)); //No I18N
			crit = crit.and(cr);
			DataObject obj = getPersistence().get("AaaLogin",crit);
			if(obj.isEmpty()) {
				return null;
			}
			Row r = obj.getRow("AaaLogin");
			return (Long) r.get("USER_ID");
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return null;
	}
	/**
	 * Returns DOMAINNAME, NAME and USER_ID of the login, or an empty Properties when no row
	 * matches or on an error.
	 */
	public static Properties getUserDetails(Long loginId) {
		Properties prop = new Properties();
		try
		{
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0);
			DataObject obj = getPersistence().get("AaaLogin", crit);
			if(!obj.isEmpty())
			{
				Row r = obj.getRow("AaaLogin");
				String domainName = (String) r.get("DOMAINNAME");
				String loginName = (String) r.get("NAME");
				Long userId = (Long) r.get("USER_ID");
				prop.setProperty("DOMAINNAME", domainName);
				prop.setProperty("NAME", loginName);
				prop.put("USER_ID", userId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * colValue names the AaaLogin column compared with userId. USER_ID in the result is the
	 * argument as passed, not a value read from the row.
	 */
	public static Properties getLoginProperties(Long userId,String colValue) {
		Properties prop = new Properties();
		try
		{
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", colValue), userId, 0);
			DataObject obj = getPersistence().get("AaaLogin", crit);
			if(!obj.isEmpty())
			{
				Row r = obj.getRow("AaaLogin");
				String domainName = (String) r.get("DOMAINNAME");
				String loginName = (String) r.get("NAME");
				Long loginId = (Long) r.get("LOGIN_ID");
				prop.setProperty("DOMAINNAME", domainName);
				prop.setProperty("NAME", loginName);
				prop.put("LOGIN_ID", loginId);
				prop.put("USER_ID",userId);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Loads the class through the current thread's context class loader and calls its no-argument
	 * constructor. Any failure is rethrown as a RuntimeException naming the class.
	 */
	public static Object createClassInstance(String className) {
		Class klass = null;
		Object obj = null;
		try {
			Thread currentThread = Thread.currentThread();
			ClassLoader loader = currentThread.getContextClassLoader();
			klass = loader.loadClass(className);
			obj = klass.newInstance();
			return obj;
		}catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error In Creating Class"+className);
		}
	}
	/**
	 * True when the PARENT_APP param equals this product's name, ignoring case. The result is
	 * false when no parent is set.
	 */
	public static boolean isParentProduct() {
		String parentAppName = getParentAppName();
		if(parentAppName != null) {
			return parentAppName.equalsIgnoreCase(getProductName());
		}
		return false;		
	}
	
	public static void setCentralizedSettings(JSONObject centralizedSettings,boolean ...caller)
	{
		try
		{
			// This read uses the persistence chosen by caller, and the update below uses the
			// same one.
			DataObject dO = getPersistence(caller).get("ADSCentralizedSettings", (Criteria) null);
			// The table is treated as one settings row. Its first row is reused when present;
			// otherwise a new row is built and added below.
			Row row = !dO.isEmpty() ? dO.getFirstRow("ADSCentralizedSettings") : new Row("ADSCentralizedSettings");
			List<String> columns = row.getColumns();
			for (String col : columns) {
				// Columns missing from the JSON, or whose string value is "null" in any case, keep
				// their stored value. Other values are converted to the column type.
				if (centralizedSettings.has(col) && !centralizedSettings.getString(col).equalsIgnoreCase("null")) {
					row.set(col, MetaDataUtil.convert(centralizedSettings.getString(col), row.getColumnType(col)));
				}
			}
			if (dO.isEmpty()) {
				dO.addRow(row);
			} else {
				dO.updateRow(row);
			}
			getPersistence(caller).update(dO);
			productCentralizedSettings = null;
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"",e);
		}
	}
	
	/**
	 * Reads DOMAIN_NAME, USER_NAME and PASSWORD of one ADSCredentials row. The result is null for
	 * a null id, no match, or an error.
	 */
	public static JSONObject getServiceCredential(String id){
		JSONObject obj = new JSONObject();
		if(id != null) {
			try {
				Criteria c = new Criteria(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"), id, 0);
					DataObject dO = getPersistence().get("ADSCredentials", c);
					if(dO.isEmpty()) {
						return null;
					}
					Row r = dO.getFirstRow("ADSCredentials");
					obj.put("DOMAIN_NAME",(String) r.get("DOMAIN_NAME"));
					obj.put("USER_NAME",(String) r.get("USER_NAME"));
					obj.put("PASSWORD",(String) r.get("PASSWORD"));
					return obj;		
				}catch(Exception e) {
					out.log(Level.INFO," ",e.getMessage());
					return null;
				}
		}
		return null;
	}
	
	/**
	 * Compares the build number in product.conf with the stored PRODUCT_BUILD_NO param. On a
	 * mismatch or a missing param, it stores the new number and returns true, so only the first
	 * check after a build change reports an upgrade.
	 */
	public static boolean isProductUpgraded() {
		try {
			String confBuildNo = getBuildNumber();
			String paramBuildNo = getProductParamValue("PRODUCT_BUILD_NO");
			if(paramBuildNo == null || !confBuildNo.equals(paramBuildNo)){
				setProductParamValue(String.valueOf(getProductId()), "PRODUCT_BUILD_NO", confBuildNo);
				return true;
			}	
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while checking for upgrade details", e);
		}
		return false;
	}
	
	public static JSONObject getServerDetails () {
		JSONObject serverDetails = new JSONObject();
		try {
			JSONObject connectionDetails = SSLHandler.getConnectionDetails();
			String confFile = System.getProperty("server.home")+File.separator+"conf"+File.separator+"product_detail.conf";
			Properties props = StartupUtil.getProperties(confFile);

			String hostName = (String) props.get("HOST");
			String inetAddress = InetAddress.getLocalHost().getHostAddress();
			String port, protocol;
			if(connectionDetails.optBoolean("IS_SSL_ENABLED")){
				port = connectionDetails.optString("HTTPS_PORT");
				protocol = "HTTPS";
			}
			else {
				port =  connectionDetails.optString("HTTP_PORT");
				protocol = "HTTP";
			}
			if(HAHandler.isHAEnabled()) {
				// Under HA the public IP replaces both the host name and the reported IP address.
				hostName = StartupUtil.getPublicIp();
				inetAddress = hostName;
			}
			String productURL = protocol +"://"+hostName+":"+port;
			serverDetails.put("PRODUCT_URL",productURL);
			serverDetails.put("PORT",port);
			serverDetails.put("PROTOCOL",protocol);
			serverDetails.put("HOST_NAME",hostName);
			serverDetails.put("IP_ADDRESS",inetAddress);
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while getting server details", e);
		}
		return serverDetails;
	}
	
	/**
	 * Caches the DBName configuration value once it is non-null. A failure leaves it null, so the
	 * next call retries.
	 */
	public static String getDBServerName() {
		if(dbName == null){
			try{
				dbName = PersistenceInitializer.getConfigurationValue("DBName");
			}catch(Exception e){
				out.log(Level.INFO,"Exception while Getting DBServer Name ",e);
			}
		}
		return dbName;
	}

	/**
	 * Reads productURLs.conf under server.dir rather than server.home. For product X on
	 * architecture 64, key X64 is tried first, then X_64. The result is null when neither key
	 * exists or on an error.
	 */
	public static String getDownloadUrl(String productName) throws Exception{
		String downloadUrl= null;
		FileInputStream fis = null;
		try{
			String filePath = System.getProperty("server.dir") +File.separator+"conf"+File.separator+"productURLs.conf"; //No I18N
			String buildArchitecture = CommonUtil.getBuildArchitecture();
			String keyName; 
			Properties dbPro = new Properties();
			File prodUrlFile = new File(filePath); 
			fis = new FileInputStream(prodUrlFile);
			dbPro.load(fis);
			if(dbPro.containsKey(productName+buildArchitecture)){
				downloadUrl  = dbPro.getProperty(productName+ buildArchitecture);
			}
			else{
				keyName = productName+"_"+buildArchitecture;
				downloadUrl = dbPro.getProperty(keyName);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(fis != null) {
				fis.close();
			}
		}
		return downloadUrl;
	}

	/**
	 * Returns the productName_SP entry from the same productURLs.conf file, or null.
	 */
	public static String getServicePackUrl(String productName) throws Exception {
		String downloadUrl = null;
		FileInputStream fis = null;
		try {
			String filePath = System.getProperty("server.dir") + File.separator + "conf"
					+ File.separator + "productURLs.conf"; // No I18N
			Properties dbPro = new Properties();
			File prodUrlFile = new File(filePath);
			fis = new FileInputStream(prodUrlFile);
			dbPro.load(fis);
			downloadUrl = dbPro.getProperty(productName + "_SP");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		return downloadUrl;
	}
	
	/**
	 * Returns the SUPPORTED_BUILD_NO of the REPORTS_CUSTOMIZATION feature for the product. The
	 * result is 0 when no row exists or on an error.
	 */
	public static Long getSupportedVersion(Long productId) {
		Long buildNumber=0l;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSFeatureVersions","FEATURE_NAME"),"REPORTS_CUSTOMIZATION",0); // NO I18N
			criteria = criteria.and(new Criteria(Column.getColumn("ADSFeatureVersions", "PRODUCT_ID"),productId,0));
			DataObject dobj = getPersistence().get("ADSFeatureVersions",criteria);
			if(!dobj.isEmpty()){
				Row r = dobj.getFirstRow("ADSFeatureVersions");
				buildNumber = (Long) r.get("SUPPORTED_BUILD_NO");
			}
			
		} catch (Exception e) {
			out.log(Level.INFO,"Exception in getSupportedVersion ",e);
		}
		return buildNumber;
	}
}
