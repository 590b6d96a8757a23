/*
 * Reads and updates the server's connection settings: SSL, the HTTP and HTTPS ports, keystore
 * password encryption and session expiry. XMLHandler edits server.xml and web.xml, and each
 * request is answered with JSON text. notifyConnectionSettings sends the current protocol, host
 * and port to each integrated product through a REST call.
 */
package com.calvodex.ads.fw.productsettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.ssl.SSLImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.startup.util.ServerHandler;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionAction extends DispatchAction {

	private static Logger logger = Logger.getLogger("ADSLogger");

	public ConnectionAction() {
	}

	/**
	 * Combines the server.xml connection settings with the keystore-encryption flag and the HA
	 * flag. SESSION_EXPIRY_TIME is added only when INCLUDE_SESSION_EXPIRY is present, whatever its
	 * value. If anything fails, the failure is logged and nothing is written.
	 */
	public ActionForward getSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		JSONObject connectionSettings = null;
		try {
			connectionSettings = new XMLHandler("server.xml").getConnectionSettings();
			connectionSettings.put("KEYSTORE_ENCRYPTION", new SSLImpl().isKeystoreEncryptionEnabled());

			if (request.getParameter("INCLUDE_SESSION_EXPIRY") != null)
				connectionSettings.put("SESSION_EXPIRY_TIME", new XMLHandler("web.xml").getSessionSettings());

			connectionSettings.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
			CommonUtil.setResponseText(response, connectionSettings.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	public ActionForward updateSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		JSONObject result = new JSONObject();
		new XMLHandler("web.xml");
		try {
			result.put("sSTATUS", "ads.admin.product_settings.successful_updated");
			String ssl = request.getParameter("SSL");
			// A missing or non-numeric port throws NumberFormatException. It is caught at the end
			// and logged, and no response text is written.
			int old_https = Integer.parseInt(request.getParameter("OLD_HTTPS"));
			int https = Integer.parseInt(request.getParameter("HTTPS"));
			int old_http = Integer.parseInt(request.getParameter("OLD_HTTP"));
			int http = Integer.parseInt(request.getParameter("HTTP"));
			JSONObject existingSettings = new XMLHandler("server.xml").getConnectionSettings();
			String oldSSL = (String) existingSettings.get("SSL");
			// Connection files change only when SSL is switched, or when the port of the protocol
			// in use changed. For example, SSL staying TRUE with HTTPS moving from 8443 to 8444
			// enters this block.
			if ((!oldSSL.equalsIgnoreCase(ssl))
					|| ((ssl.equalsIgnoreCase("FALSE")) && (http != old_http))
					|| ((ssl.equalsIgnoreCase("TRUE")) && (https != old_https))) {

				// A port is checked for being free only when it changed, because the current port
				// is in use by this server and would always fail the check.
				if ((ssl.equalsIgnoreCase("FALSE")) && (http != old_http) && (!PersistenceUtil.isPortFree(http))) {
					result.put("eSTATUS", "ads.admin.product_settings.connection.select_protocol.http_used");
					CommonUtil.setResponseText(response, result.toString());
					return null;
				}
				if (ssl.equalsIgnoreCase("TRUE")) {

					// HTTPS equal to HTTP is rejected even when neither port changed.
					if (((https != old_https) && (!PersistenceUtil.isPortFree(https))) || (https == http)) {
						result.put("eSTATUS", "ads.admin.product_settings.connection.select_protocol.https_used");
						CommonUtil.setResponseText(response, result.toString());
						return null;
					}
					// Under SSL a changed HTTP port must also be free, and it is reported under
					// its own message key.
					if ((http != old_http) && (!PersistenceUtil.isPortFree(http))) {
						result.put("eSTATUS",
								"ads.admin.product_settings.connection.select_protocol.https_notused_http_used");
						CommonUtil.setResponseText(response, result.toString());
						return null;
					}
				}
				if (HAHandler.isHAEnabled()) {
					// Under HA the port checked on the other node is HTTPS when SSL is on and HTTP
					// otherwise, which is the port in use.
					int port = ssl.equalsIgnoreCase("TRUE") ? https : http;
					String host = HAHandler.getOtherNodeDetails().getProperty("NODE_IP");
					if (!PersistenceUtil.isPortFree(port, host)) {
						result.put("eSTATUS", "ads.admin.product_setting.connection.select_protocol.ha_port_in_use");
						CommonUtil.setResponseText(response, result.toString());
						return null;
					}
				}
				// Both XML files are rewritten only after every port check has passed. Each early
				// return above leaves them untouched.
				new XMLHandler("server.xml").updateConnectionSettings(request);
				new XMLHandler("web.xml").updateConfidential(request);
			}
			String isKeystoreEncryptionEnabled = request.getParameter("IS_KEYSTORE_ENCRYPT_ENABLED");
			String keystorePassword = request.getParameter("KEYSTORE_PASS");
			SSLImpl sslImpl = new SSLImpl();
			// Disabling removes the keystore macro only when SSL is on, but the stored encryption
			// status is set to false either way.
			if ((isKeystoreEncryptionEnabled.equalsIgnoreCase("false")) && (sslImpl.isKeystoreEncryptionEnabled())) {
				if ((ssl.equalsIgnoreCase("TRUE")) && (sslImpl.removeKeystoreMacro()))
					logger.log(Level.INFO, "Keystore password encryption successfully disabled");
				sslImpl.setKeystoreEncryptionStatus(false);
			}
			// Supplying a password turns encryption on. It is verified first, and only then are
			// the macro, the encrypted password and the status written, in that order.
			if (keystorePassword != null) {
				sslImpl.initalize(null, keystorePassword, null, null);
				if (sslImpl.verifyKeystorePass()) {
					sslImpl.setKeystoreMacro();
					sslImpl.setEncryptedKeystorePass();
					sslImpl.setKeystoreEncryptionStatus(true);
					logger.log(Level.INFO, "Keystore password encryption successfully enabled");
				} else {
					// This error goes under "STATUS" rather than "eSTATUS". The connection changes
					// written above are already in place at that point, and the session timeout is
					// not processed.
					result.put("STATUS", "ads.admin.product_settings.connection.incorrect_keystore_password");
					logger.log(Level.INFO, "Error occurred while encrypting Keystore password");
					// After a wrong keystore password the error is written here and processing
					// stops.
					CommonUtil.setResponseText(response, result.toString());
					return null;
				}
			}
			String sessionTimeout = request.getParameter("SESSION_EXPIRY_TIME");
			String oldSessionTimeout = new XMLHandler("web.xml").getSessionSettings();
			// The session timeout is written only when it was supplied and differs from the
			// current value in web.xml.
			if ((sessionTimeout != null) && (!sessionTimeout.equals(oldSessionTimeout))) {
				new XMLHandler("web.xml").updateSessionSettings(sessionTimeout);
			}
			// sSTATUS was set at the start, so every reply carries it, and error replies add
			// eSTATUS or STATUS alongside it.
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Sends one UPDATE_PRODUCT_DETAILS call per ADSProducts row, and only when ADSProductDetails
	 * rows were returned. A failed call is logged per product so the loop goes on, while failures
	 * outside that call propagate to the caller.
	 */
	public static void notifyConnectionSettings() throws Exception {
		Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"),
				CommonUtil.getProductId(), 1);
		DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[] { "ADSProductDetails", "ADSProducts" }), c);

		if (obj.containsTable("ADSProductDetails")) {
			Iterator it = obj.getRows("ADSProducts");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long productId = (Long) r.get("PRODUCT_ID");
				Properties params = new Properties();
				boolean bindAddressPresent = true;
				// Without a configured web server address, the local host name is used and
				// bindAddressPresent becomes false, which starts the host checks below.
				String host = ServerHandler.getWebServerAddress(null);

				if ((host == null) || (host.equals(""))) {
					host = InetAddress.getLocalHost().getHostName();
					bindAddressPresent = false;
				}

				params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
				params.put("PROTOCOL", SSLHandler.isSSLEnabled() ? "HTTPS" : "HTTP");
				params.put("HOST", host);

				JSONObject connectionDetails = SSLHandler.getConnectionDetails();
				// The port sent is HTTPS_PORT when SSL is on and HTTP_PORT otherwise, so it always
				// matches PROTOCOL.
				params.put("PORT",
						SSLHandler.isSSLEnabled() ? Integer.valueOf(connectionDetails.getInt("HTTPS_PORT"))
								: Integer.valueOf(connectionDetails.getInt("HTTP_PORT")));

				String context = HAHandler.getContextPathValue(null);
				if ((context != null) && (!context.equals(""))) {
					params.put("CONTEXT", context);
				}
				params.put("UPDATE_TYPE", "UPDATE");
				params.put("EVENT_INDEX", DBSyncLogHandler.getLatestIndex());
				params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
				if (!bindAddressPresent) {
					// The host is replaced by HostVerifier's choice for this protocol, port and
					// context before its addresses are resolved.
					params.put("HOST", HostVerifier.getValidHostName((String) params.get("PROTOCOL"),
							(String) params.get("HOST"), (Integer) params.get("PORT"),
							params.getProperty("CONTEXT", null)));

					// This sets a system property for the whole JVM, not just for this lookup.
					System.setProperty("java.net.preferIPv4Stack", "true");
					JSONArray hostNames = new JSONArray();
					// Each resolved address adds three entries: its host name, its canonical name
					// and its address text. Two addresses therefore give six entries, and some may
					// repeat.
					for (InetAddress hostAddress : InetAddress.getAllByName((String) params.get("HOST"))) {
						hostNames.put(hostAddress.getHostName());
						hostNames.put(hostAddress.getCanonicalHostName());
						hostNames.put(hostAddress.getHostAddress());
					}
					params.put("HOST_NAMES", hostNames);
				}
				if (HAHandler.isHAEnabled(CommonUtil.getProductName())) {
					// This runs last, so under HA the virtual host name replaces both the
					// configured host and the verified host.
					params.put("HOST", HAHandler.getVirtualHostName(CommonUtil.getProductName()));
				}
				RestAPIKey.getInstance();
				params.put("HANDSHAKE_KEY", RestAPIKey.getKey());
				try {
					RestAPI api = new RestAPI();
					api.execute(productId, "UPDATE_PRODUCT_DETAILS", params);
					String responseText = api.getResponseText();
					// Any reply other than "success", ignoring case, is only logged, and the loop
					// goes on to the next product.
					if (!responseText.equalsIgnoreCase("success"))
						logger.log(Level.INFO, "Error while updating connector settings to child components");
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while updating child product details " + e.getMessage());
				}
			}
		}
	}
}
