/*
 * Central static helper behind the product's admin pages. It reads and writes the product settings
 * row, the server.xml connection and web.xml session settings, logger levels and the tracking and
 * update schedulers. It also sets up proxy access in three places: the proxy store, the JVM
 * default Authenticator and the current user's Windows Internet Settings registry values, written
 * through PowerShell. It probes the registry for .NET and PowerShell prerequisites and stores
 * parameters in O365ProductParams, keyed by name, account and user. A static initializer resolves
 * the product name, integration flag and JRXML path once at class load, while the webapp paths and
 * network timeout are cached lazily in static fields.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.metrack.METrackConfig;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductHandler {
	/**
	 * Taken from the server.home system property at class load, so it is null when that property
	 * is unset.
	 */
	public static final String INSTALL_LOCATION = System.getProperty("server.home");
	public static final String BUILD_ARCHITECTURE = CommonUtil.getBuildArchitecture();
	
	/**
	 * Scheduler name that getSettings passes to SchedulerUtil.isEnabled to report whether
	 * automatic updates are on.
	 */
	private static final String ROBO_UPDATE_SCHEDULER = "AutomaticDownloadSchedule";
	private static final String REG_QUERY = "reg query ";
	private static final String REG_SZ = "REG_SZ";
	private static final String REG_DWORD = "REG_DWORD";
	/**
	 * Commands run by queryRegistry; each asks reg for one named value with /v, so the output line
	 * holds the value's type token followed by its data.
	 */
	private static final String DOT_NETV_4_FULL = REG_QUERY+" \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full\" /v Install";
	private static final String POWERSHELL = REG_QUERY+" \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\PowerShell\\3\" /v Install";
	private static final String POWERSHELL_VERSION = REG_QUERY+" \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine\" /v PowerShellVersion";
	public static String jrxmlPath = null;
	/**
	 * Set by the static block; it stays false when the product name lookup throws or returns null,
	 * because the equals call then throws before assignment.
	 */
	public static Boolean isIntegratedProduct = false;
	public static String productName = null;
	/**
	 * True when the product keeps its report data in Elasticsearch (product parameter
	 * ES_ENABLED, "false" when unset); set at start by initElasticSearch.
	 */
	public static boolean isESEnabled = false;
	private static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * Lazy caches filled on the first call of their getters and never reset in this class, so a
	 * changed parameter is only seen after a restart.
	 */
	private static String defaultWebappContext = null;
	private static String relativeEmberDirectory = null;
	private static Long networkCallTimeOut = null;

	static {
		// productName must be resolved before isIntegratedProduct, which reads it; a failure in
		// getJRXMLpath leaves jrxmlPath null but keeps the two values already set.
		try {
			productName = CommonUtil.getProductName();
			isIntegratedProduct = !productName.equals("CalvoDex Office365 Manager Plus");
			jrxmlPath = getJRXMLpath();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(),e);
		}
	}
	
	/**
	 * Get product settings from server.xml, O365ProductSettings table, METrackConfig class and scheduler status
	 * @return Product settings in JSONObject
	 */
	public static JSONObject getSettings() {
		// Stays null if server.xml cannot be read; if a later step throws, the partly filled
		// object is still returned.
		JSONObject productSettings = null;
		try {
			// Starts from the server.xml connection details, then overlays every column of the
			// first O365ProductSettings row, so a column that shares a key with the XML data wins.
			productSettings = new XMLHandler("server.xml").getConnectionDetails();
			DataObject sharefolderDO = CommonUtil.getPersistence().get("O365ProductSettings", (Criteria)null);
			Row sfrow = sharefolderDO.getFirstRow("O365ProductSettings");
			List<String> columns = sfrow.getColumns();
			for (String col : columns) {
				// String.valueOf turns a null column value into the text "null".
				productSettings.put(col, String.valueOf(sfrow.get(col)));
			}
			Boolean isSSLEnabled = productSettings.getBoolean("IS_SSL_ENABLED");
			// Ports come back as numbers so the form receives numeric fields.
			productSettings.put("HTTP_PORT", Long.parseLong(productSettings.getString("HTTP_PORT")));
			// When SSL is off the form is offered 9365 as the HTTPS port instead of the stored
			// one.
			productSettings.put("HTTPS_PORT", isSSLEnabled ? Long.parseLong(productSettings.getString("HTTPS_PORT")) : 9365L);
			productSettings.put("ENABLE_METRACK", METrackConfig.isEnabled());
			productSettings.put("ENABLE_ROBO_UPDATE", SchedulerUtil.isEnabled(ROBO_UPDATE_SCHEDULER));	
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return productSettings;
	}

	/**
	 * Update the product settings form
	 * @param productSettings
	 * @throws Exception
	 */
	public static void updateSettings(JSONObject productSettings) throws Exception {
		// Only the first O365ProductSettings row is edited; an empty table skips the database
		// write, but the server.xml, logger and scheduler steps below still run.
		DataObject dO = CommonUtil.getPersistence().get("O365ProductSettings", (Criteria)null);
		if(!dO.isEmpty()){	
			Row row = dO.getFirstRow("O365ProductSettings");
			List<String> columns = row.getColumns();
			for (String col : columns) {
				// Columns absent from the input keep their stored values; the has() check comes
				// first because get() throws on a missing key.
				if (productSettings.has(col) && productSettings.get(col) != null) {
					// Each incoming string is converted to the column's declared SQL type before
					// it is set.
					row.set(col, MetaDataUtil.convert(productSettings.getString(col), row.getColumnType(col)));
				}
			}
			dO.updateRow(row);
	    	CommonUtil.getPersistence().update(dO);
		}
		
		// Read before updatePorts writes server.xml, so ports are compared against what is
		// currently in effect.
		JSONObject existingSettings = new XMLHandler("server.xml").getConnectionDetails();
		updatePorts(productSettings, existingSettings);
		// getString throws when LOG_LEVEL, SESSION_EXPIRY_TIME or the two flags are missing; the
		// steps after it then do not run, although the database row has already been saved.
		updateLoggerSettings(productSettings.getString("LOG_LEVEL"));
		new XMLHandler("web.xml").updateSessionSettings(productSettings.getString("SESSION_EXPIRY_TIME"));
		updateMETrack(Boolean.parseBoolean(productSettings.getString("ENABLE_METRACK")));
		updateRUManager(Boolean.parseBoolean(productSettings.getString("ENABLE_ROBO_UPDATE")));
		
		// A failure to update the reply URLs is only logged and does not fail the save.
		try {
			MSRestAPIHandler.updateReplyURLS();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
	
	/**
	 * Update the product ports in server.xml
	 * @param productSettings
	 * @param existingSettings
	 * @throws Exception
	 */
	public static void updatePorts(JSONObject productSettings, JSONObject existingSettings) throws Exception {
		// IS_SSL_ENABLED may arrive as a boolean or as text; String.valueOf followed by
		// parseBoolean accepts both.
		Boolean isSSLEnabled = Boolean.parseBoolean(String.valueOf(productSettings.get("IS_SSL_ENABLED")));
		String httpsPort = productSettings.getString("HTTPS_PORT");
		String httpPort = productSettings.getString("HTTP_PORT");
		// The port the admin page is currently served on, which lets a port that is already bound
		// by this server pass the free-port check.
		String currentPort = String.valueOf(productSettings.get("CURRENT_PORT"));
		Boolean currentSslStatus = productSettings.getBoolean("CURRENT_SSL_STATUS");
		
		Boolean isPerviousSSLEnabled = existingSettings.getBoolean("IS_SSL_ENABLED");
		// Only the previous port of the previously active protocol is kept; the other stays null,
		// and equalsIgnoreCase(null) is false, so switching protocol always counts as a change.
		// Example: HTTP on 8365 before, now SSL on 9365, previous HTTPS port null, so the change
		// is applied.
		String perviousHTTPSPort = isPerviousSSLEnabled ? existingSettings.getString("HTTPS_PORT") : null;
		String perviousHTTPPort = isPerviousSSLEnabled ? null : existingSettings.getString("HTTP_PORT");
		
		if(isSSLEnabled) { 
			if(!httpsPort.equalsIgnoreCase(perviousHTTPSPort)) {
				String status = "o365.admin.product_settings.connection.select_protocol.https_used";
				// The new port must be free, or be the very port the page is on with SSL already
				// active; otherwise the thrown message is the i18n key above.
				if(PersistenceUtil.isPortFree(Integer.parseInt(httpsPort)) || (httpsPort.equalsIgnoreCase(currentPort) && currentSslStatus)) {
					XMLHandler xmlHandler = new XMLHandler("server.xml");                       
					// When the SSL connector accepts the new port, the WebServer connector's
					// redirectPort is pointed at it too and the file is written; otherwise the
					// three-argument updateConnectionSettings is used instead.
					if(xmlHandler.updateConnectionSettings("name", "SSL", "port", httpsPort)) {
						xmlHandler.updateConnectionSettings("name", "WebServer", "redirectPort", httpsPort); 
						xmlHandler.writeToFile();
                     } else {
                    	 xmlHandler.updateConnectionSettings(isSSLEnabled, httpPort, httpsPort); 
                     }
					// web.xml is updated only when a port changed; an unchanged port writes
					// neither file.
					new XMLHandler("web.xml").updateConfidential(isSSLEnabled);
				} else {
					 throw new Exception(status);
				}
			}
		} else {
			if(!httpPort.equalsIgnoreCase(perviousHTTPPort)) {
				String status = "o365.admin.product_settings.connection.select_protocol.http_used";
				if(PersistenceUtil.isPortFree(Integer.parseInt(httpPort))  || (httpPort.equalsIgnoreCase(currentPort) && !currentSslStatus)) {
					new XMLHandler("server.xml").updateConnectionSettings(isSSLEnabled, httpPort, httpsPort);
					new XMLHandler("web.xml").updateConfidential(isSSLEnabled);  
				} else {
					 throw new Exception(status);
				}
			}
		}
	}
	
	/**
	 * Enable/Disable Logger 
	 * @param logLevel Level to log
	 */
	public static void updateLoggerSettings(String logLevel) {
		List loggerNames = new ArrayList();
		loggerNames.add("O365Logger");
        loggerNames.add("ADSLogger");
        loggerNames.add("ADSLayoutLogger");
        loggerNames.add("ADSDBSyncLogger");
        loggerNames.add("NativeLogger");
        loggerNames.add("ReportLogger");
        
        // Only DEBUG, in any case, maps to ALL; every other value, including unknown ones, maps to
        // INFO.
        logLevel = logLevel.equalsIgnoreCase("DEBUG") ? "ALL" : "INFO"; 
        try {
            if (loggerNames != null) {
                Level l = Level.parse(logLevel);
                int lsize = loggerNames.size();
                // An exception from one logger ends the loop, so loggers later in the list keep
                // their old level.
                for (int i = 0; i < lsize; ++i) {
                    String loggerName = (String)loggerNames.get(i);
                    LoggerUtil.setLoggerLevel(loggerName, l, true);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
	}
	
	/**
	 * Enable/Disable METrackConfig scheduler
     * @param isMETrackEnabled Enable/Disable
	 */
	public static void updateMETrack(Boolean isMETrackEnabled) {
		if(isMETrackEnabled) {
			METrackConfig.enableScheduler();
		} else {
			METrackConfig.disableScheduler();
		}
	}
	
	/**
	 * Enable/Disable RoboUpdate Scheduler
	 * @param isRoboUpdateEnabled Enable/Disable
	 */
	public static void updateRUManager(Boolean isRoboUpdateEnabled) {
		RoboUpdateHandler.setRoboUpdateStatus(isRoboUpdateEnabled);
	}
	
	/**
	 * Set Servlet request and response character encoding to UTF-8
	 * @param servletRequest
	 * @param servletResponse
	 */
	public static void setProductEncoding(ServletRequest servletRequest, ServletResponse servletResponse) {
		try {
			// The request encoding only takes effect if it is set before any parameter or body is
			// read, so this must run early in request handling.
			servletRequest.setCharacterEncoding("UTF-8");
			servletResponse.setCharacterEncoding("UTF-8");
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
	
	/**
	 * Read the SSL status from server.xml
	 * @return boolean: IS SSL Enabled?
	 */
	public static Boolean isSSLEnabled() {
		// Any failure reading server.xml reports SSL as off.
		Boolean isSSLEnabled = false;
		try {
			JSONObject productSettings = new XMLHandler("server.xml").getConnectionDetails();
			isSSLEnabled = productSettings.getBoolean("IS_SSL_ENABLED");
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isSSLEnabled;
	}
	
	/**
	 * Update proxy settings and Windows proxy registry settings
	 * @param proxySettings
	 * @throws Exception
	 */
	public static void updateProxySettings(JSONObject proxySettings) throws Exception {
		// The connection test runs first, so a proxy that fails it throws before anything is
		// stored.
		ProxyHandler.testConnection(proxySettings);
		ProxyHandler.setProxySettings(proxySettings);
		// Installs the process-wide Authenticator that java.net connections use when the proxy
		// asks for credentials.
		setProxySystemProperties(proxySettings);
		
		NativeException ne = new NativeException();
		
		 // The registry commands are joined with semicolons into one PowerShell script: AutoDetect
		 // off, ProxyEnable 1 and ProxyServer set to host:port.
		 String proxyCommand = "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /v AutoDetect /t REG_DWORD /d 0 /f;";
		        proxyCommand += "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyEnable /t REG_DWORD /d 1;";
		        proxyCommand += "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyServer /t REG_SZ /d " + toPSLiteral(proxySettings.getString("SERVER_NAME") + ":" + proxySettings.getString("PORT")) + ";";
		        // User and password are written only when both are present and non-empty;
		        // otherwise existing ProxyUser and ProxyPass values are left untouched.
		        if(proxySettings.has("USER_NAME") && !proxySettings.getString("USER_NAME").isEmpty() && proxySettings.has("PASSWORD") && !proxySettings.getString("PASSWORD").isEmpty()) {
		            proxyCommand += "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyUser /t REG_SZ /d " + toPSLiteral(proxySettings.getString("USER_NAME")) + ";";
		            proxyCommand += "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyPass /t REG_SZ /d " + toPSLiteral(proxySettings.getString("PASSWORD"));
		}		
		
		PSNativeHandler.execPSCommand(proxyCommand, ne);
		// Any error text from PowerShell aborts with an exception, although the proxy store and
		// Authenticator were already updated above.
		if(ne.getErrorMessage() != null)
			throw new Exception(ne.getErrorMessage().toString());
		
		// The flag is set only after the registry script succeeded.
		PSNativeHandler.proxyConfigured = true;
    }
	
	/**
	 * Wrap a value in a PowerShell single-quoted literal so it cannot inject commands
	 * @param value raw value
	 * @return quoted literal
	 */
	private static String toPSLiteral(String value) {
		// Doubles every straight or curly single quote, since PowerShell treats each of them as a
		// quote and a doubled one as a literal; $0 is the matched character. Example: O'Brien
		// becomes 'O''Brien'.
		return "'" + value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
	}
	
	/**
	 * Get proxy configuration with the password cleared
	 * @return Proxy configuration in JSONObject
	 * @throws Exception
	 */
	public static JSONObject getProxySetting() throws Exception {
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		// The password is blanked in the returned object so it is not sent back to the caller.
		if(proxySettings.has("PASSWORD"))
			proxySettings.put("PASSWORD", "");
		return proxySettings;
    }
	
	/**
	 * Check proxy configuration
	 * @param proxySettings
	 * @throws Exception
	 */
	public static void testProxySettings(JSONObject proxySettings) throws Exception {
		ProxyHandler.testConnection(proxySettings);
	}
	
	/**
	 * Disable proxy configuration in WebClient(Windows Proxy Settings)
	 * @throws Exception
	 */
	public static void resetProxySettings() throws Exception {
		NativeException ne = new NativeException();
		
		// ProxyEnable is set to 0 first; the three values are then removed only when present, so
		// Remove-ItemProperty is never asked for a value that does not exist.
		String disableProxy = "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyEnable /t REG_DWORD /d 0;";	
		String deleteConfigurations = "$settings=Get-ItemProperty 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings';";
								deleteConfigurations += " if($settings.ProxyServer -ne $null){Remove-ItemProperty -path 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' -name ProxyServer -force }";
								deleteConfigurations += " if($settings.ProxyUser -ne $null){Remove-ItemProperty -path 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' -name ProxyUser -force }";
								deleteConfigurations += " if($settings.ProxyPass -ne $null){Remove-ItemProperty -path 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' -name ProxyPass -force }";
		
		String proxyCommand = disableProxy + deleteConfigurations;
		PSNativeHandler.execPSCommand(proxyCommand, ne);
		if(ne.getErrorMessage() != null)
			throw new Exception(ne.getErrorMessage().toString());
		
		// Storing an empty object is what makes isProxyConfigured report false afterwards.
		ProxyHandler.setProxySettings(new JSONObject());
		resetProxySystemProperties();		
		// Cleared last, only after the registry script succeeded.
		PSNativeHandler.proxyConfigured = false;
	}

	/**
	 * Check whether proxy configuration is setted or not
	 * @return true - ProxyConfigured
	 */
	public static boolean isProxyConfigured() {
		boolean isProxyConfigured = false;
		try {
			// True when the stored settings hold any key at all; an exception counts as not
			// configured.
			isProxyConfigured = getProxySetting().length() > 0;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isProxyConfigured;
	}

	private static void closeProcess(Process process) {
		try {
			// All three streams are closed before destroy so their handles are released; destroy
			// still runs when closing throws.
			process.getOutputStream().close();
			process.getInputStream().close();
			process.getErrorStream().close();
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		process.destroy();
	}

	/**
	 * Get registry value for the specified key
	 * @param key Registry location
	 * @param type REG_SZ/REG_DWORD (String Value/DWORD value)
	 * @return registry value for the key
	 */
	public static String queryRegistry(String key, String type) {
		String keyValue = "";
		try{
			// Only standard output is read below; keyValue stays "" on any failure.
			Process process = Runtime.getRuntime().exec(key);
			try {
			InputStream is = process.getInputStream();
			StringWriter sw = new StringWriter();
			int i;
			// Reads the whole output byte by byte until the process closes its output.
			while ((i = is.read()) != -1) {
				sw.write(i);
			}
			String result = sw.toString();
			// The value is everything after the first occurrence of the type token, trimmed.
			// Example: "Install    REG_DWORD    0x1" gives "0x1", then "1".
			int index = result.indexOf(type);
			if (index == -1) {
				// Returning here still runs the finally block, so the process is closed on every
				// path.
				return keyValue;
			}
			keyValue = result.substring(index+type.length()).trim();
			if(type.equalsIgnoreCase(REG_DWORD)) {
				// The 0x prefix is stripped so callers can compare a DWORD with "1".
				keyValue = keyValue.replace("0x", "");
			}
			} finally {
				closeProcess(process);
			}
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return keyValue;
	}
	
	/**
	 * Check System requirement satisfied or not and construct appropriate error message
	 * @return requirement status and error message in JSONObject
	 */
	public static JSONObject getSystemRequirementStatus() {
		// Uses the default resource bundle for the error text.
		return getSystemRequirementStatus(HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	public static JSONObject getSystemRequirementStatus(ADSResourceBundle rb) {
		JSONObject status = new JSONObject();
		
		try {
			// "1" means installed; the empty string from a failed query counts as not installed.
			status.put("REQ_DOTNET_INSTALLED", queryRegistry(DOT_NETV_4_FULL, REG_DWORD).equalsIgnoreCase("1"));
			status.put("REQ_POWERSHELL_INSTALLED", queryRegistry(POWERSHELL, REG_DWORD).equalsIgnoreCase("1"));
			status.put("INSTALLED_POWERSHELL_VERSION", queryRegistry(POWERSHELL_VERSION, REG_SZ));
			
			// Adding an account needs both .NET 4 and PowerShell 3.
			Boolean allow_add_account = status.getBoolean("REQ_DOTNET_INSTALLED") && 
									status.getBoolean("REQ_POWERSHELL_INSTALLED");
			status.put("ALLOW_ADD_ACCOUNT", allow_add_account);
			status.put("DISALLOW_ADD_ACCOUNT", !allow_add_account);
			
			String ERROR_MSG;
			// Messages are chosen by priority: both missing, then .NET missing, else the
			// PowerShell message, which is also set when both are present, so callers must use
			// ALLOW_ADD_ACCOUNT to decide whether to show it.
			if(!status.getBoolean("REQ_DOTNET_INSTALLED") && !status.getBoolean("REQ_POWERSHELL_INSTALLED")) {
				ERROR_MSG = rb.getString("o365.admin.office_365_stgs.add_account.require_dot_net_powershell");
			} else if(!status.getBoolean("REQ_DOTNET_INSTALLED")) {
				ERROR_MSG = rb.getString("o365.admin.office_365_stgs.add_account.require_dot_version_four");
			} else {
				ERROR_MSG = rb.getString("o365.admin.office_365_stgs.add_account.win_ps_3_must");
			}
			status.put("ERROR_MSG", ERROR_MSG);			
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		
		return status;
	}
	
	public static boolean isSystemReqSatisfied() {
		try {
			JSONArray accounts = Office365Handler.getAccounts();
		
			// An existing account is enough on its own; the registry is queried only when there
			// are no accounts.
			boolean isSystemReqSatisfied = accounts != null && accounts.length() > 0;
			isSystemReqSatisfied = isSystemReqSatisfied || (queryRegistry(DOT_NETV_4_FULL, REG_DWORD).equalsIgnoreCase("1") &&
					queryRegistry(POWERSHELL, REG_DWORD).equalsIgnoreCase("1"));
			return isSystemReqSatisfied;
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			// Any failure, such as reading the accounts, reports the requirements as unmet.
			return false;
		}
	}
	
	public static void setProxySystemProperties(JSONObject proxySettings) {
		try {
			if(proxySettings == null) {
				// A null argument means the stored proxy settings are used.
				proxySettings = ProxyHandler.getProxySettings();
			}
			
			// optString returns null only for a missing key, so an empty user name or password
			// still installs the Authenticator; when either key is missing the previous default
			// Authenticator stays in place.
			final String username = proxySettings.optString("USER_NAME", null);
			final String password = proxySettings.optString("PASSWORD", null);
			if(username != null && password != null) {
				Authenticator.setDefault(new Authenticator() {
				    @Override
				    public PasswordAuthentication getPasswordAuthentication() {
				        return new PasswordAuthentication(username, password.toCharArray());
				    }
				});
			}
			
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
	
	public static void resetProxySystemProperties() {
		try {
			// Replaces any earlier default with one that supplies no credentials, so proxy
			// authentication is no longer answered.
			Authenticator.setDefault(new Authenticator() {
			    @Override
			    public PasswordAuthentication getPasswordAuthentication() {
			        return null;
			    }
			});
			
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
	
	private static Long getProductId() throws Exception{		
		// Looks up the AdsProducts row whose TAG_NAME is O365 and returns its PRODUCT_ID.
		DataObject dataObject = CommonUtil.getPersistence().get("AdsProducts", new Criteria(Column.getColumn("AdsProducts", "TAG_NAME"),"O365", QueryConstants.EQUAL));
		return (Long) dataObject.getRow("AdsProducts").get("PRODUCT_ID");
	}
	
	public static String setParam(String param, Long account, Long user, String value) throws Exception {
			// A parameter is keyed by name, account and user; callers such as toggleFullSync pass
			// null account and user for product-wide values.
			Criteria paramCriteria = new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), param, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"), account, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("O365ProductParams", "USER_ID"), user, QueryConstants.EQUAL)));
			DataObject dataObject = CommonUtil.getPersistence().get("O365ProductParams", paramCriteria);
			
			// Inserts a row when none matches, otherwise overwrites the value of the first match;
			// the single update call below persists either case.
			if(dataObject.isEmpty()) {
				Row paramRow = new Row("O365ProductParams");
				paramRow.set("PARAM_NAME", param);
				paramRow.set("O365_ACCOUNT_ID", account);
				paramRow.set("USER_ID", user);
				paramRow.set("PARAM_VALUE", value);
				dataObject.addRow(paramRow);
			} else {
				Row oldRow = dataObject.getRow("O365ProductParams");
				oldRow.set("PARAM_VALUE", value);
				dataObject.updateRow(oldRow);
			}
			
			CommonUtil.getPersistence().update(dataObject);
			return value;
	}
	
	public static String getParam(String param, Long accountId, Long userId, String defaultValue) throws DataAccessException{
		// The default is returned both when no row exists and when the stored value is null.
		String val = getParam(param, accountId, userId);
		if(val != null) {
			return val;
		} else {
			return defaultValue;
		}
	}
	public static String getParam(String param, Long accountId, Long userId) throws DataAccessException{
		Criteria paramCriteria = new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), param, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("O365ProductParams", "USER_ID"), userId, QueryConstants.EQUAL)));
		DataObject dataObject = CommonUtil.getPersistence().get("O365ProductParams", paramCriteria);
		
		// With several matching rows, the value of the first one is returned.
		if(!dataObject.isEmpty()) {
			Row oldRow = dataObject.getRow("O365ProductParams");
			return (String) oldRow.get("PARAM_VALUE");
		}
		return null;
	}

	/**
	 * Reads the ES_ENABLED product parameter; when enabled, connects to the Elasticsearch node and
	 * starts the local node if it does not answer. A node that cannot be started leaves
	 * Elasticsearch disabled for this run.
	 */
	public static void initElasticSearch() {
		try {
			// A missing ES_ENABLED parameter reads as "false", which keeps Elasticsearch off.
			isESEnabled = Boolean.parseBoolean(getParam("ES_ENABLED", null, null, "false"));
			if (isESEnabled) {
				ESHandler.init();
				// The node is started only when the ping fails; disabled only when both the ping
				// and the start fail.
				if (!ESHandler.ping() && !ESHandler.startESNode()) {
					logger.log(Level.SEVERE, "Elasticsearch node is not reachable; running without it");
					isESEnabled = false;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while initializing Elasticsearch", e);
			// Any exception also disables it, so isESEnabled stays true only when a node answered
			// or was started.
			isESEnabled = false;
		}
	}

	public static String getIntegrationParam(String param, String defaultValue) throws Exception{
		// Standalone products never query the table and always get the default.
		if(isIntegratedProduct) {
			Criteria paramCriteria = new Criteria(Column.getColumn("O365IntegrationParams", "PARAM_NAME"), param, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("O365IntegrationParams", paramCriteria);
			if(!dataObject.isEmpty()) {
				Row oldRow = dataObject.getRow("O365IntegrationParams");
				return (String) oldRow.get("PARAM_VALUE");
			} 
		}
		
		return defaultValue;
	}
	/**
	 * Get the connection settings from server.xml
	 * @return connection settings in JSONObject
	 */
	public static JSONObject getConnectionSettings() 
	{
		XMLHandler xml = new XMLHandler("server.xml");
		return xml.getConnectionSettings();
	}
	public static String getJRXMLpath() throws Exception {
		// Read once from the static block; null when no O365_JRXML_PATH row exists.
		DataObject dObj = CommonUtil.getPersistence().get("ADSProductParams", new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "O365_JRXML_PATH", QueryConstants.EQUAL));
				if (!dObj.isEmpty()) {
					Row row = dObj.getRow("ADSProductParams");
					return (String) row.get("PARAM_VALUE");
				}
		return null;		
	}
	
	/**
	 * Get the default webapp context, read from the integration params for integrated products
	 * @return cached webapp context, /webclient/ by default
	 */
	public static String getDefaultWebappContext() {
		if(defaultWebappContext == null) {
			// Built with File.separator, so on Windows it is \webclient\.
			String defaultValue = File.separator+"webclient"+File.separator;
			try {
				defaultWebappContext = isIntegratedProduct ? getIntegrationParam("DEFAULT_WEBAPP_CONTEXT", defaultValue) : defaultValue;
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
				// The default is cached on failure too, so the lookup is not retried.
				defaultWebappContext = defaultValue;
			}
		}
		
		return defaultWebappContext;
	}
	
	/**
	 * Get the relative webapp directory, read from the integration params for integrated products
	 * @return cached directory, /webapps/o365/webclient/ by default
	 */
	public static String getRelativeWebappDirectory() {
		if(relativeEmberDirectory == null) {
			// Separator-based like the context, for example \webapps\o365\webclient\ on Windows.
			String defaultValue = File.separator+"webapps"+File.separator+"o365"+File.separator +"webclient"+File.separator;
			try {
				relativeEmberDirectory = isIntegratedProduct ? getIntegrationParam("RELATIVE_EMBER_DIRECTORY", defaultValue) : defaultValue;
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
				relativeEmberDirectory = defaultValue;
			}
		}
		
		return relativeEmberDirectory;
	}
	
	public static Long getNetworkCallTimeOut(){
		if(networkCallTimeOut == null){
			try {
				// Product-wide parameter; a missing value gives 300000, and a non-numeric one
				// makes Long.valueOf throw, so 300000 is cached as well.
				networkCallTimeOut = Long.valueOf(getParam("NETWORK_CALL_TIME_OUT", null, null, "300000"));	
			} catch (Exception e) {
				logger.log(Level.INFO,"ProductHandler -> getNetworkCallTimeOut()",e);
				networkCallTimeOut = 300000l;
			} 
		}
		return networkCallTimeOut;
	}

	/**
	 * Switches the product-wide FULL_SYNC parameter (false when unset), which asks for full data
	 * collection instead of the changes since the last run, and returns its new value.
	 */
	public static synchronized boolean toggleFullSync() throws Exception {
		// Reads, inverts and writes back under the class lock, so two concurrent toggles cannot
		// both flip the same old value. Example: unset reads as false, so "true" is stored and
		// true is returned.
		boolean fullSync = !Boolean.parseBoolean(getParam("FULL_SYNC", null, null, "false"));
		setParam("FULL_SYNC", null, null, String.valueOf(fullSync));
		logger.log(Level.INFO, "Full sync: {0}", fullSync);
		return fullSync;
	}

	/**
	 * Turns the audit settings on in every managed tenant now: the unified audit log, and with
	 * isCmdlet also the mailbox audit cmdlet (Set-Mailbox -AuditEnabled on every mailbox).
	 * Throws with the tenants that failed.
	 */
	public static void forceAuditSettings(boolean isCmdlet) throws Exception {
		JSONArray accounts = Office365Handler.getAccounts((Long) null);
		List<String> failed = new ArrayList<String>();
		// The null check in the loop condition makes a missing account list behave like an empty
		// one.
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			Long accountId = account.getLong("O365_ACCOUNT_ID");
			// enableUnifiedAuditLog logs its own errors; only a reply with sSTATUS means it is on.
			if (!Office365Handler.enableUnifiedAuditLog(accountId).has("sSTATUS")) {
				// A failed tenant is reported by its O365_ACCOUNT name, or by its id when the name
				// is absent.
				failed.add(account.optString("O365_ACCOUNT", String.valueOf(accountId)));
				continue;
			}
			if (isCmdlet) {
				// Its result is not checked, so it does not change the failure list; an exception
				// from it or from enableUnifiedAuditLog ends the loop.
				Office365Handler.enableMailBoxAudit(accountId);
			}
		}
		if (!failed.isEmpty()) {
			throw new Exception("Audit settings could not be set for: " + String.join(", ", failed));
		}
	}

	/**
	 * Turns the unified audit log off again in every managed tenant (Set-AdminAuditLogConfig
	 * through the Exchange session). Throws with the tenants that failed.
	 */
	public static void unsetAuditSettings() throws Exception {
		// One PowerShell command sent unchanged to each tenant's Exchange session.
		String command = "Set-AdminAuditLogConfig -UnifiedAuditLogIngestionEnabled:$False;";
		JSONArray accounts = Office365Handler.getAccounts((Long) null);
		List<String> failed = new ArrayList<String>();
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			Long accountId = account.getLong("O365_ACCOUNT_ID");
			// Each tenant has its own try block, so one failure is logged and recorded and the
			// remaining tenants are still processed.
			try {
				NativeException ne = new NativeException();
				O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(accountId);
				// Only an Exchange session is requested, since Set-AdminAuditLogConfig is an
				// Exchange cmdlet.
				O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
				if (sessionInfo == null) {
					throw new Exception("Session unavailable");
				}
				PSNativeHandler.execExchangeCommandSyncHashtable(command, new String[0], sessionInfo, ne);
				// Only a SEVERE severity in the POWERSHELL category counts as failure; milder
				// severities pass.
				String severity = ne.getSeverityLevel("POWERSHELL");
				if (severity != null && severity.equals("SEVERE")) {
					throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
				}
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
				failed.add(account.optString("O365_ACCOUNT", String.valueOf(accountId)));
			}
		}
		if (!failed.isEmpty()) {
			throw new Exception("Audit settings could not be unset for: " + String.join(", ", failed));
		}
	}

	/**
	 * Checks that Elasticsearch can take the work that follows (such as deleting a tenant's
	 * data) when the product keeps its data there.
	 * @return null when it can, else the i18n key of the reason
	 */
	public static String checkForESProcess() {
		// When Elasticsearch is disabled the check always passes; the ping is made only when it is
		// enabled.
		if (isESEnabled && !ESHandler.ping()) {
			return "ads.notification_center.elasticsearch_not_connected";
		}
		return null;
	}
}
