package com.calvodex.ads.fw.util.jumpto;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ads products that this server links to (ADSProducts, with the address of each in
 * ADSProductDetails) and whether their servers answer. Settings of a product: PRODUCT_ID,
 * PRODUCT_NAME, DISPLAY_NAME, TAG_NAME, PRIORITY_ID and, when its address is known, PROTOCOL,
 * HOST, PORT, CONTEXT, URL, TARGET and IS_INTEGRATED; the products are keyed by PRIORITY_ID.
 */
public class JumpToHandler {
	private static Logger logger = Logger.getLogger("ADSLogger");

	private static final int DEFAULT_TIMEOUT = 5000;

	/** The last test result ("up" or "down") of each product, by PRIORITY_ID. */
	private static final ConcurrentHashMap<String, String> STATUS = new ConcurrentHashMap<String, String>();

	/**
	 * The enabled products (of that name only, when productName is not null), keyed by
	 * PRIORITY_ID.
	 */
	public static JSONObject getProductSettings(String productName) {
		JSONObject products = new JSONObject();
		try {
			DataObject dobj = CommonUtil.getPersistence().get(Arrays.asList("ADSProducts", "ADSProductDetails"), (Criteria) null);
			String current = CommonUtil.getProductName();
			Iterator<Row> rows = dobj.getRows("ADSProducts");
			while (rows.hasNext()) {
				Row product = rows.next();
				String name = (String) product.get("PRODUCT_NAME");
				if (Boolean.FALSE.equals(product.get("IS_ENABLED")) || (productName != null && !productName.equalsIgnoreCase(name))) {
					continue;
				}
				JSONObject settings = new JSONObject();
				Object priority = product.get("PRIORITY_ID") != null ? product.get("PRIORITY_ID") : product.get("PRODUCT_ID");
				settings.put("PRODUCT_ID", product.get("PRODUCT_ID"));
				settings.put("PRODUCT_NAME", name);
				settings.put("DISPLAY_NAME", product.get("DISPLAY_NAME"));
				settings.put("TAG_NAME", product.get("TAG_NAME"));
				settings.put("PRIORITY_ID", priority);
				Row details = null;
				Iterator<Row> all = dobj.containsTable("ADSProductDetails") ? dobj.getRows("ADSProductDetails") : null;
				while (all != null && all.hasNext()) {
					Row row = all.next();
					if (product.get("PRODUCT_ID").equals(row.get("PRODUCT_ID"))) {
						details = row;
						break;
					}
				}
				if (details != null && details.get("HOST") != null && details.get("PORT") != null) {
					settings.put("PROTOCOL", details.get("PROTOCOL") == null ? "http" : details.get("PROTOCOL"));
					settings.put("HOST", details.get("HOST"));
					settings.put("PORT", details.get("PORT"));
					if (details.get("CONTEXT") != null) {
						settings.put("CONTEXT", details.get("CONTEXT"));
					}
					settings.put("URL", CommonUtil.constructURL(settings).toString());
					settings.put("IS_INTEGRATED", true);
				}
				settings.put("TARGET", name != null && name.equalsIgnoreCase(current) ? "_self" : "_blank");
				products.put(String.valueOf(priority), settings);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "JumpToHandler: cannot read the products", e);
		}
		return products;
	}

	/**
	 * As getProductSettings(productName), with the running product's address taken from the
	 * request it came in on. withCredentials and onlyIntegrated: with onlyIntegrated, products
	 * without a known address are left out (no credentials are kept for products here).
	 */
	public static JSONObject getProductSettings(String productName, HttpServletRequest request, boolean withCredentials, boolean onlyIntegrated) {
		JSONObject products = withRequestAddress(getProductSettings(productName), request);
		if (onlyIntegrated) {
			for (String key : products.keySet().toArray(new String[0])) {
				if (!products.getJSONObject(key).has("IS_INTEGRATED")) {
					products.remove(key);
				}
			}
		}
		return products;
	}

	/** Every enabled product. */
	public static JSONObject getProductSettingsWOP() {
		return getProductSettings((String) null);
	}

	/** Every enabled product, the running one with the address of the request. */
	public static JSONObject getProductSettingsWOP(HttpServletRequest request) {
		return withRequestAddress(getProductSettings((String) null), request);
	}

	/** The enabled products other than the running one. */
	public static JSONObject getProductSettingsWPC(HttpServletRequest request) {
		JSONObject products = getProductSettings((String) null);
		String current = CommonUtil.getProductName();
		for (String key : products.keySet().toArray(new String[0])) {
			if (products.getJSONObject(key).optString("PRODUCT_NAME").equalsIgnoreCase(current)) {
				products.remove(key);
			}
		}
		return products;
	}

	private static JSONObject withRequestAddress(JSONObject products, HttpServletRequest request) {
		if (request == null) {
			return products;
		}
		String current = CommonUtil.getProductName();
		for (String key : products.keySet()) {
			JSONObject settings = products.getJSONObject(key);
			if (settings.optString("PRODUCT_NAME").equalsIgnoreCase(current)) {
				settings.put("PROTOCOL", request.getScheme());
				settings.put("HOST", request.getServerName());
				settings.put("PORT", request.getServerPort());
				if (request.getContextPath() != null && !request.getContextPath().isEmpty()) {
					settings.put("CONTEXT", request.getContextPath());
				}
				try {
					settings.put("URL", CommonUtil.constructURL(settings).toString());
				} catch (Exception e) {
					logger.log(Level.FINE, "JumpToHandler: no address for " + current, e);
				}
			}
		}
		return products;
	}

	/**
	 * The display names of the products whose address is known (with includeCurrent, the
	 * running product's too).
	 */
	public static JSONArray getIntegratedProductsDisplayName(boolean includeCurrent) {
		JSONArray names = new JSONArray();
		JSONObject products = getProductSettingsWOP();
		String current = CommonUtil.getProductName();
		for (String key : products.keySet()) {
			JSONObject settings = products.getJSONObject(key);
			boolean isCurrent = settings.optString("PRODUCT_NAME").equalsIgnoreCase(current);
			if (settings.has("IS_INTEGRATED") && (includeCurrent || !isCurrent)) {
				names.put(settings.opt("DISPLAY_NAME"));
			}
		}
		return names;
	}

	public static boolean testConnection(String url) {
		return testConnection(url, DEFAULT_TIMEOUT);
	}

	/**
	 * True when a web server answers at the address (http or https) within the time (ms).
	 */
	public static boolean testConnection(String url, int timeout) {
		try {
			URL target = new URL(url);
			if (!"http".equalsIgnoreCase(target.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol())) {
				return false;
			}
			HttpURLConnection connection = (HttpURLConnection) target.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setInstanceFollowRedirects(false);
			try {
				return connection.getResponseCode() > 0;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "JumpToHandler: no answer from " + url, e);
			return false;
		}
	}

	/**
	 * Tests the product's address (URL, else PROTOCOL, HOST, PORT and CONTEXT); throws when its
	 * server does not answer. With record, the result is kept for getTestConnectionData.
	 */
	public static boolean testConnection(JSONObject settings, boolean record) throws Exception {
		String url = settings.has("URL") ? settings.getString("URL") : CommonUtil.constructURL(settings).toString();
		boolean up = testConnection(url);
		if (record && settings.has("PRIORITY_ID")) {
			STATUS.put(String.valueOf(settings.get("PRIORITY_ID")), up ? "up" : "down");
		}
		if (!up) {
			throw new Exception("The server at " + url + " does not answer");
		}
		return true;
	}

	/**
	 * Tests every product whose address is known and returns the results, by PRIORITY_ID ("up"
	 * or "down").
	 */
	public static JSONObject getTestConnectionData() {
		JSONObject products = getProductSettingsWOP();
		for (String key : products.keySet()) {
			JSONObject settings = products.getJSONObject(key);
			if (settings.has("IS_INTEGRATED")) {
				try {
					testConnection(settings, true);
				} catch (Exception e) {
					logger.log(Level.FINE, "JumpToHandler: " + e.getMessage());
				}
			}
		}
		return new JSONObject(STATUS);
	}

	/**
	 * True when the statuses the client holds (by PRIORITY_ID) differ from those of the products
	 * tested now.
	 */
	public static boolean hasStatusChanged(JSONObject clientStatus) {
		JSONObject current = getTestConnectionData();
		for (String key : current.keySet()) {
			if (!current.getString(key).equalsIgnoreCase(clientStatus.optString(key))) {
				return true;
			}
		}
		return false;
	}
}
