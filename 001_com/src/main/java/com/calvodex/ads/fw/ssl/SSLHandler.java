package com.calvodex.ads.fw.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * SSL Handler class.
 */
public class SSLHandler {

	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * getConnectionDetails method.
	 *<br>
	 * <b>Description:</b> This method will fetch ssl connection details from server.xml.
	 *@return SSL connection details.
	 */
	public static JSONObject getConnectionDetails() {
		XMLHandler serverXML = new XMLHandler("server.xml");
		return serverXML.getConnectionDetails();
	}

	/**
	 * isSSLEnabled method.
	 *<br>
	 * <b>Description:</b> This method will check the ssl is enabled or not .
	 *@return true if ssl is enabled or else false.
	 */
	public static boolean isSSLEnabled() {
		JSONObject connection = getConnectionDetails();
		return connection.optBoolean("IS_SSL_ENABLED");
	}

	/**
	 * getClientAuthValue method.
	 *<br>
	 * <b>Description:</b> This method will fetch value for clientAuth from server.xml.
	 *@return value for clientAuth if present or else null.
	 */
	public static String getClientAuthValue() {
		String authValue = null;
		try {
			XMLHandler serverXML = new XMLHandler("server.xml");
			authValue = serverXML.getConnectionSettings("name", "ssl", "clientAuth");
		} catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return authValue;
	}

	/**
	 * setClientAuthValue method.
	 *<br>
	 * <b>Description:</b> This method will set the given value for clientAuth in server.xml.
	 *@return true if clientAuth value updated successfully or else false.
	 */
	public static boolean setClientAuthValue(String clientAuthValue) {
		boolean result;
		try {
			XMLHandler serverXML = new XMLHandler("server.xml");
			result = serverXML.updateConnectionSettings("name", "ssl", "clientAuth", clientAuthValue);
			if (result) {
				serverXML.writeToFile();
			}
		} catch (Exception e) {
			out.log(Level.INFO, "", e);
			result = false;
		}
		return result;
	}

	/**
	 * updateHTTPSPort method.
	 *<br>
	 * <b>Description:</b> This method will update the https port in ADSProductDetails table and ReverseProxy.
	 */
	static void updateHTTPSPort(Long productId, int https_port) {
		try {
			String adsProductDetails = "ADSProductDetails";
			/**To update and fetch the current data object*/
			Criteria c = new Criteria(Column.getColumn(adsProductDetails, "PRODUCT_ID"), productId, 0);
			DataObject dO = CommonUtil.getPersistence().get(adsProductDetails, c);
			Row r = dO.getRow(adsProductDetails);
			r.set("PORT", https_port);
			r.set("PROTOCOL", "HTTPS");
			dO.updateRow(r);
			CommonUtil.getPersistence().update(dO);
			ReverseProxyHandler.updateProduct(Long.toString(productId));
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	/**
	 * getSSLToolSettings method.
	 *<br>
	 * <b>Description:</b> This method will fetch list of products which supports 'enable SSL' feature.
	 *@return list of products which supports 'enable SSL' feature.
	 */
	static JSONArray getSSLToolSettings() {
		JSONArray supportedProducts = new JSONArray();
		try {
			JSONObject productDetails = new JSONObject();
			Long currentProductId = CommonUtil.getProductId();
			productDetails.put("PRODUCT_ID", currentProductId);
			productDetails.put("DISPLAY_NAME", CommonUtil.getProductDisplayName());
			supportedProducts.put(productDetails);
			/**To fetch the other products*/
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), currentProductId, 1);
			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[] {"ADSProductDetails", "ADSProducts"}), c);
			// Other products are listed in ascending PRIORITY_ID order, and only those present in
			// the CENTRALIZED_SSL feature set are included.
			obj.sortRows("ADSProducts", new SortColumn[] {new SortColumn(new Column("ADSProducts", "PRIORITY_ID"), true)});
			if (obj.containsTable("ADSProductDetails")) {
				JSONObject featuredProducts = FeatureUtil.getFeatures("CENTRALIZED_SSL");
				Iterator it = obj.getRows("ADSProducts");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Long productId = (Long)r.get("PRODUCT_ID");
					if (featuredProducts.has(String.valueOf(productId))) {
						productDetails = new JSONObject();
						productDetails.put("PRODUCT_ID", productId);
						productDetails.put("DISPLAY_NAME", r.get("DISPLAY_NAME"));
						supportedProducts.put(productDetails);
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return supportedProducts;
	}

	/**
	 * applyCertificate method.
	 *<br>
	 * <b>Description:</b> This method will set the generated ssl certificate to product(s).
	 *@param request HttpServletRequest object
	 *@param statusArr JSONArray to receive the status for each product.
	 * @throws Exception if any error encountered.
	 */
	void applyCertificate(HttpServletRequest request, JSONArray statusArr) throws Exception {
		String productsParam = request.getParameter("PRODUCTS");
		// An absent or empty PRODUCTS parameter falls back to the current product only, so the
		// certificate is always applied to at least one product.
		String[] prodsParam = (productsParam == null || productsParam.isEmpty()) ? null : productsParam.split(",");
		JSONObject parentStatus = new JSONObject();
		String currentProductId = CommonUtil.getProductId().toString();
		if (prodsParam == null || prodsParam.length < 1) {
			prodsParam = new String[]{currentProductId};
		}
		List<String> products = new ArrayList<>(Arrays.asList(prodsParam));
		// The generated keystore name is read from SSLAction's per-request holder, so this method
		// must run on the thread that generated the certificate; if the file is missing nothing is
		// applied and error 00006030 is thrown.
		File generatedFile = new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR + File.separator + SSLAction.generatedP12File.get());
		if (generatedFile.exists()) {
			// The form sends "ON" here, while the remote products receive "true"/"false" from
			// String.valueOf below, which is what the static overload checks for.
			boolean isKeystoreEncryptionEnabled = "ON".equalsIgnoreCase(request.getParameter("IS_KEYSTORE_ENCRYPT_ENABLED"));
			File defaultP12File = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server.p12");
			// The current product is removed from the list so it is configured locally here and
			// never sent a REST call to itself; every other product id is handled remotely below.
			if (products.contains(currentProductId)) {
				products.remove(currentProductId);
				// The existing keystore is renamed aside first because Files.copy fails when the
				// target already exists; the millisecond timestamp keeps each backup name
				// distinct.
				defaultP12File.renameTo(new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator +"server_cert_backup_" + System.currentTimeMillis() + ".pfx"));
				Files.copy(generatedFile.toPath(), defaultP12File.toPath());
				String keystoreFile = "conf/server.p12";
				String keystorePass = SSLAction.generatedP12FilePassword.get();
				String keystoreType = "PKCS12";
				SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
				sslImpl.initalize(keystoreFile, keystorePass, keystoreType, isKeystoreEncryptionEnabled);
				sslImpl.setSSLConfiguration();
				parentStatus.put("sSTATUS", "ads.ssl_tool.message.applyCertificate.success");
				parentStatus.put("PRODUCT_ID", currentProductId);
				parentStatus.put("DISPLAY_NAME", CommonUtil.getProductDisplayName());
				try {
					// A common name mismatch does not undo the applied certificate; it only adds a
					// warning message next to the success status.
					CertificateUtil.verifyCommonName(SSLAction.primaryCertCN.get(), SSLAction.sanNames.get());
				} catch (Exception e) {
					parentStatus.put("STATUS_MESSAGE", "ads.ssl_tool.message.cn_mismatch");
				}
			}
			Properties params = new Properties();
			// All values travel URL-safe Base64 encoded; the receiving static applyCertificate
			// decodes CERT_CONTENT and CERT_PASSWORD with Base64.decodeBase64, which accepts both
			// alphabets.
			params.put("CERT_CONTENT", Base64.encodeBase64URLSafeString(Files.readAllBytes(Paths.get(generatedFile.getPath()))));
			params.put("CERT_PASSWORD", Base64.encodeBase64URLSafeString(SSLAction.generatedP12FilePassword.get().getBytes()));
			params.put("PRIMARY_CN", Base64.encodeBase64URLSafeString(SSLAction.primaryCertCN.get().getBytes()));
			params.put("SAN_NAMES", Base64.encodeBase64URLSafeString(SSLAction.sanNames.get().toString().getBytes()));
			params.put("IS_KEYSTORE_ENCRYPT_ENABLED", String.valueOf(isKeystoreEncryptionEnabled));
			// Each product gets its own status entry, so one failing product does not stop the
			// rest; connection failures map to error 00000002 and other failures to 00006030.
			for (String prodId : products) {
				JSONObject status = new JSONObject();
				try {
					RestAPI api = new RestAPI();
					api.execute(Long.valueOf(prodId), "APPLY_CERTIFICATE", params);
					JSONObject responseObj = api.getResponseJSON();
					if (responseObj.has("ERROR_CODE")) {
						responseObj.put("eSTATUS", responseObj.get("STATUS_MESSAGE"));
					}
					responseObj.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(Long.valueOf(prodId)));
					statusArr.put(responseObj.put("PRODUCT_ID", prodId));
				} catch (IOException e) {
					status.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
					status.put("PRODUCT_ID", prodId);
					statusArr.put(status);
				} catch (NullPointerException e) {
					status.put("eSTATUS", SSLErrorHandler.getErrorObject("00006030").getString("STATUS_MESSAGE"));
					status.put("PRODUCT_ID", prodId);
					statusArr.put(status);
				} catch (Exception e) {
					status = new JSONObject();
					// Refused connections are told apart only by the exception message text, so a
					// changed message would fall through to the generic SSL error.
					if (e.getMessage() != null && e.getMessage().contains("Connection refused")) {
						status.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
					} else {
						status.put("eSTATUS", SSLErrorHandler.getErrorObject("00006030").getString("STATUS_MESSAGE"));
					}
					status.put("PRODUCT_ID", prodId);
					try {
						status.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(Long.valueOf(prodId)));
					} catch (NumberFormatException nfe) {
						out.log(Level.INFO, " ", nfe);
					}
					statusArr.put(status);
				}
			}
			//deleting the generated p12 file
			FileUtils.deleteQuietly(generatedFile);
			// The current product's status is appended last, and only when it was part of the
			// request.
			if (parentStatus.length() != 0) {
				statusArr.put(parentStatus);
			}
		} else {
			out.log(Level.INFO, "Certificate file not generated");
			throw new Exception("00006030");
		}
	}

	/**
	 * applyCertificate method.
	 *<br>
	 * <b>Description:</b> This method will apply the certificate received in the request to the current product.
	 *@param request HttpServletRequest object
	 *@return JSONObject containing the status/error of the operration 
	 * @throws Exception if any error encountered.
	 */
	static JSONObject applyCertificate(HttpServletRequest request, String primaryCertCN, JSONArray sanNames) throws Exception {
		JSONObject status = new JSONObject();
		FileOutputStream fOut = null;
		/**Check if the file exists*/
		try {
			// The file is renamed aside only if present, then recreated under the same name
			// because the SSL implementation is pointed at the fixed path conf/server.p12.
			File oldServerP12 = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server.p12");
			if (oldServerP12.exists()) {
				oldServerP12.renameTo(new File( SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator +"server_cert_backup_" + System.currentTimeMillis() + ".pfx"));
			}
			fOut = new FileOutputStream(oldServerP12);
			// Bytes are written before initialisation, but the stream is closed only in finally,
			// so the keystore is read while the stream is still open.
			fOut.write(Base64.decodeBase64(request.getParameter("CERT_CONTENT")));
			String keystoreFile = "conf/server.p12";
			String keystorePass = new String(Base64.decodeBase64(request.getParameter("CERT_PASSWORD")));
			String keystoreType = "PKCS12";
			boolean isKeystoreEncryptionEnabled = "true".equalsIgnoreCase(request.getParameter("IS_KEYSTORE_ENCRYPT_ENABLED"));
			SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
			sslImpl.initalize(keystoreFile, keystorePass, keystoreType, isKeystoreEncryptionEnabled);
			sslImpl.setSSLConfiguration();
			status.put("sSTATUS", "ads.ssl_tool.message.applyCertificate.success");
			try {
				CertificateUtil.verifyCommonName(primaryCertCN, sanNames);
			} catch (Exception e) {
				status.put("STATUS_MESSAGE", "ads.ssl_tool.message.cn_mismatch");
			}
		} catch (Exception e) {
			out.log(Level.INFO , " " ,e);
			// The exception message is used as the error code for the lookup, so thrown messages
			// are expected to be SSL error codes.
			status.put("eSTATUS", SSLErrorHandler.getErrorObject(e.getMessage()).getString("STATUS_MESSAGE"));
		} finally {
			try {
				if (fOut != null) {
					fOut.close();
				}
			} catch (Exception e) {
				out.log(Level.INFO , " " ,e);
			}
		}
		return status;
	}

	/**
	 * restartProduct method.
	 *<br>
	 * <b>Description:</b> This method will restart the current product, or ask the given product to restart.
	 *@param productId ProductId.
	 * @throws Exception if any error encountered.
	 */
	static JSONObject restartProduct(Long productId, boolean isRequestFromParentProduct) throws Exception {
		JSONObject status = new JSONObject();
		// A request forwarded from the parent product restarts this instance even if the id
		// differs, which stops the two products from forwarding the restart back and forth.
		if (isRequestFromParentProduct || CommonUtil.getProductId().equals(productId)) {
			if(CommonUtil.isParentProduct()) {
				status.put("IS_PARENT_PRODUCT", true);
			} else {
				// A child product reports its HTTPS port before restarting so the parent can
				// record it through updateHTTPSPort.
				status.put("HTTPS_PORT", new XMLHandler("server.xml").getConnectionSettings("name", "ssl", "port"));
			}
			// These system properties are set before the wrapper restart so that the restart skips
			// the shutdown and downtime handling they name.
			System.setProperty("skipSingleShutdown", "true");
			System.setProperty("skipDownTimeAlarm", "true");
			WrapperManager.restartAndReturn();
			status.put("sSTATUS", "ads.ssl_tool.message.applyCertificate.success");
		} else {
			Properties params = new Properties();
			params.put("PRODUCT_ID", productId);
			params.put("FROM_PARENT_PRODUCT", true);
			try {
				RestAPI api = new RestAPI();
				api.execute(productId, "SSL_RESTART", params);
				JSONObject responseObj = api.getResponseJSON();
				if (responseObj.has("ERROR_CODE")) {
					status.put("eSTATUS", "ads.ssl_tool.message.restart.failure");
				} else {
					// The port returned by the remote product is stored with protocol HTTPS, and
					// the reverse proxy entry is refreshed.
					SSLHandler.updateHTTPSPort(productId, responseObj.getInt("HTTPS_PORT"));
					status.put("sSTATUS", "ads.ssl_tool.message.applyCertificate.success");
				}
			} catch (Exception e) {
				out.log(Level.INFO, " ", e);
				status.put("eSTATUS", "ads.ssl_tool.message.restart.failure");
			}
		}
		return status;
	}

	/**
	 * addMETrackEntry method.
	 *<br>
	 * <b>Description:</b> This method will increment the count in the given column of ADSSSLToolTracking table.
	 *@param columnName column whose count is incremented
	 * @throws Exception if any error encountered.
	 */
	static void addMETrackEntry(String columnName) throws Exception {
		String table = "ADSSSLToolTracking";
		DataObject dataObject;
		//gets the dataobject of SSL tool tracking table
		dataObject = CommonUtil.getPersistence().get(table, (Criteria) null);
		Row row = dataObject.getRow(table);
		if(row != null) {
			// The first row's count in the column is incremented, for example 4 becomes 5; a null
			// value in an existing row would fail here.
			row.set(columnName, (Long) row.get(columnName) + 1L);
			dataObject.updateRow(row);
		} else {
			row = new Row(table);
			// With no row yet, a new row starts this column at 1 and leaves the other columns
			// unset.
			row.set(columnName, 1L);
			dataObject.addRow(row);
		}
		//updates the table
		CommonUtil.getPersistence().update(dataObject);
	}
}
