/*
 * Reads and writes the product's administrative settings, which are spread across the persistence
 * layer, server.xml and web.xml, logger levels, schedulers, the Windows registry and the JVM-wide
 * proxy authenticator. Settings pages call getSettings to collect a merged view and updateSettings
 * to push changes back out; updateSettings saves the database row first and then calls
 * updatePorts, the logger, session, tracking and update helpers in a fixed order. The proxy
 * methods keep stored proxy settings, the current user's Internet Settings registry values and the
 * default Authenticator in step, and they toggle PSNativeHandler.proxyConfigured. Registry probes
 * run reg query commands and parse their text output to report whether the PowerShell and .NET
 * prerequisites are present. Per-account and per-user parameters are kept as name/value rows
 * through setParam and getParam.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.metrack.METrackConfig;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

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

public class ProductHandler
{

	/**
	 * Null when the server.home system property is not set.
	 */
	public static final String INSTALL_LOCATION=System.getProperty("server.home");
	
	/* Contains build architecture value 
	 * This constant should be used when the architecture value is required.
	 * Use this constant as much as possible */
	public static final String BUILD_ARCHITECTURE=CommonUtil.getBuildArchitecture();
	
	/**
	 * Scheduler name checked by getSettings to report whether automatic downloads are switched on.
	 */
	private static final String ROBO_UPDATE_SCHEDULER = "AutomaticDownloadSchedule";
	
	private static final String REG_QUERY = "reg query ";
	
	private static final String REG_SZ = "REG_SZ";
	
	private static final String REG_DWORD = "REG_DWORD";
	
	/**
	 * Complete command lines that queryRegistry hands straight to Runtime.exec; each one asks for
	 * a single value under the local machine hive.
	 */
	private static final String DOT_NETV_4_FULL="reg query  \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full\" /v Install";
	
	private static final String POWERSHELL="reg query  \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\PowerShell\\3\" /v Install";
	
	private static final String POWERSHELL_VERSION="reg query  \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine\" /v PowerShellVersion";
	
	
	/**
	 * Stays false when the product name cannot be read, because the static block catches the
	 * exception before assigning it.
	 */
	public static Boolean isIntegratedProduct=false;
	
	public static String productName=null;
	
	private static Logger logger= Logger.getLogger("O365Logger");
	
	static
	{
		try
		{
			productName=CommonUtil.getProductName();
			// Any product name other than the standalone one marks this as an integrated build,
			// which getIntegrationParam depends on.
			isIntegratedProduct=!(productName.equals("CalvoDex Office365 Manager Plus"));
		}
		catch (Exception e)
		{			
			e.printStackTrace();
		}
	}
	
	public static JSONObject getSettings()
	{
		JSONObject productSettings=null;
		try 
		{
			// The connection details from server.xml form the base, and each column of the first
			// O365ProductSettings row is then written over them as a string; a null column becomes
			// the text "null".
			productSettings = new XMLHandler("server.xml").getConnectionDetails();			
			DataObject sharefolderDO = CommonUtil.getPersistence().get("O365ProductSettings", (Criteria) null);
			Row sfrow = sharefolderDO.getFirstRow("O365ProductSettings");
			List<String> columns = sfrow.getColumns();
			for (String col : columns) 
			{
				productSettings.put(col, String.valueOf(sfrow.get(col)));	
			}
			// getBoolean accepts the strings "true" and "false", so the column copied in as text
			// still parses.
			Boolean isSSLEnabled = productSettings.getBoolean("IS_SSL_ENABLED");
			
			productSettings.put("HTTP_PORT",Long.parseLong(productSettings.getString("HTTP_PORT")));
			// The HTTPS port is parsed only when SSL is on; otherwise 9365 is returned. Example:
			// SSL off and HTTP_PORT "8080" give HTTP_PORT 8080 and HTTPS_PORT 9365.
			productSettings.put("HTTPS_PORT",isSSLEnabled?Long.parseLong(productSettings.getString("HTTPS_PORT")):9365);
			productSettings.put("ENABLE_METRACK", METrackConfig.isEnabled());
			productSettings.put("ENABLE_ROBO_UPDATE", SchedulerUtil.isEnabled(ROBO_UPDATE_SCHEDULER));
		} 
		catch (Exception e) 
		{
			// On failure the partly filled object is returned, or null if reading server.xml
			// failed.
			e.printStackTrace();
		}
		return productSettings;
	}

	public static void updateSettings(JSONObject productSettings) throws Exception
	{
		DataObject dO=CommonUtil.getPersistence().get("O365ProductSettings", (Criteria) null);
		if(!dO.isEmpty())
		{
			Row row=dO.getFirstRow("O365ProductSettings");
			List<String> columns = row.getColumns();
			for (String col : columns) 
			{
				// Only columns present in the request are changed, and each string is converted to
				// the column's declared type, so values the client leaves out keep what is stored.
				if((productSettings.has(col))&&(productSettings.get(col)!=null))
				{
					row.set(col,MetaDataUtil.convert(productSettings.getString(col), row.getColumnType(col)));
				}
			}
			dO.updateRow(row);
			CommonUtil.getPersistence().update(dO);
		}
		JSONObject existingSettings = new XMLHandler("server.xml").getConnectionDetails();
		// The database row is already saved at this point; if updatePorts throws because a port is
		// busy, the stored settings stay changed and the logger, session, tracking and update
		// steps below are skipped.
		updatePorts(productSettings,existingSettings);
		updateLoggerSettings(productSettings.getString("LOG_LEVEL"));
		new XMLHandler("web.xml").updateSessionSettings(productSettings.getString("SESSION_EXPIRY_TIME"));
		updateMETrack(Boolean.parseBoolean(productSettings.getString("ENABLE_METRACK")));
		updateRUManager(Boolean.parseBoolean(productSettings.getString("ENABLE_ROBO_UPDATE")));
		try
		{
			// A failure here is only printed, so the settings saved above are kept.
			MSRestAPIHandler.updateReplyURLS();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void updatePorts(JSONObject productSettings,JSONObject existingSettings) throws Exception
	{
		Boolean isSSLEnabled =Boolean.parseBoolean(productSettings.getString("IS_SSL_ENABLED"));
		String httpsPort=productSettings.getString("HTTPS_PORT");
		String httpPort=productSettings.getString("HTTP_PORT");
		
		String currentPort=productSettings.getString("CURRENT_PORT");
		Boolean currentSslStatus = productSettings.getBoolean("CURRENT_SSL_STATUS");
		
		
		// Only the previous port for the protocol that was active is kept and the other is left
		// null, so switching protocols always counts as a change, because equalsIgnoreCase(null)
		// is false.
		Boolean isPerviousSSLEnabled =existingSettings.getBoolean("IS_SSL_ENABLED");
		String perviousHTTPSPort=isPerviousSSLEnabled?existingSettings.getString("HTTPS_PORT"):null;
		String perviousHTTPPort=isPerviousSSLEnabled?null:existingSettings.getString("HTTP_PORT");
		
		
		if(isSSLEnabled)
		{	
			// Example: SSL was on port 8443 and 8443 is submitted again, so nothing is written; if
			// HTTP was on 8080 and SSL on 8443 is now requested, the previous HTTPS port is null
			// and the port check below runs.
			if(!httpsPort.equalsIgnoreCase(perviousHTTPSPort))
			{
				// The message of the thrown exception is this resource key, not display text.
				String status = "o365.admin.product_settings.connection.select_protocol.https_used";
				
				
				// A port that is taken is still accepted when it equals CURRENT_PORT and
				// CURRENT_SSL_STATUS is true, as the server itself holds that port.
				if(PersistenceUtil.isPortFree(Integer.parseInt(httpsPort))||(httpsPort.equalsIgnoreCase(currentPort) && currentSslStatus))
				{
					XMLHandler xmlHandler = new XMLHandler("server.xml");
					// The port is first set on the existing SSL connector, with WebServer's
					// redirectPort pointing at it; if that update returns false, the whole
					// connection setup is rewritten for SSL instead.
					if(xmlHandler.updateConnectionSettings("name", "SSL", "port", httpsPort))
					{
						xmlHandler.updateConnectionSettings("name", "WebServer", "redirectPort", httpsPort);
						xmlHandler.writeToFile();
					}
					else
					{
						xmlHandler.updateConnectionSettings(isSSLEnabled, httpPort, httpsPort);
					}
					new XMLHandler("web.xml").updateConfidential(isSSLEnabled);
				}
				else
				{
					throw new Exception(status);
				}
			}
			
			
		}
		else
		{
			if(!httpPort.equalsIgnoreCase(perviousHTTPPort))
			{
				String status = "o365.admin.product_settings.connection.select_protocol.http_used";
				
				// Same check as the SSL branch, except that a taken port is accepted only when
				// CURRENT_SSL_STATUS is false.
				if(PersistenceUtil.isPortFree(Integer.parseInt(httpPort))||(httpPort.equalsIgnoreCase(currentPort) && !currentSslStatus))
				{
					new XMLHandler("server.xml").updateConnectionSettings(isSSLEnabled, httpPort, httpsPort);
					new XMLHandler("web.xml").updateConfidential(isSSLEnabled);
				}
				else
				{
					throw new Exception(status);
				}

			}

			
		}
	}
	
	public static void updateLoggerSettings(String logLevel)
	{
		List loggerNames =new ArrayList();
		loggerNames.add("O365Logger");
		loggerNames.add("ADSLogger");
		loggerNames.add("ADSLayoutLogger");
		loggerNames.add("ADSDBSyncLogger");
		loggerNames.add("NativeLogger");
		loggerNames.add("ReportLogger");
		
		// Only DEBUG (any case) enables ALL; every other value, including unknown ones, maps to
		// INFO.
		logLevel=logLevel.equalsIgnoreCase("DEBUG")?"ALL" : "INFO"; 
		try
		{
			if(loggerNames != null)
			{
				Level l= Level.parse(logLevel);
				int lsize = loggerNames.size();
				for(int i=0;i<lsize;i++)
				{
					String loggerName = (String) loggerNames.get(i);
					// The same level is applied to each of the six loggers listed above.
					LoggerUtil.setLoggerLevel(loggerName, l, true);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void updateMETrack(Boolean isMETrackEnabled)
	{
		if(isMETrackEnabled)
		{
			METrackConfig.enableScheduler();
		}
		else
		{
			METrackConfig.disableScheduler();
		}
	}

	public static void updateRUManager(Boolean isRoboUpdateEnabled)
	{
		RoboUpdateHandler.setRoboUpdateStatus(isRoboUpdateEnabled);
	}
	
	public static void setProductEncoding(ServletRequest servletRequest,ServletResponse servletResponse)
	{
		try
		{
			// Under the Servlet API this takes effect only if it runs before request parameters or
			// the body are read and before the response writer is obtained.
			servletRequest.setCharacterEncoding("UTF-8");
			servletResponse.setCharacterEncoding("UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static Boolean isSSLEnabled()
	{
		Boolean isSSLEnabled=false;
		try
		{
			// Reads server.xml on every call; a read or parse failure yields false.
			JSONObject productSettings = new XMLHandler("server.xml").getConnectionDetails();	
			isSSLEnabled= productSettings.getBoolean("IS_SSL_ENABLED");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return isSSLEnabled;
	}
	
	// Wraps a value as a single-quoted PowerShell literal
	private static String quotePS(String value)
	{
		// Example: O'Brien becomes 'O''Brien', so a quote inside the value cannot end the literal
		// inside the PowerShell command.
		return "'" + value.replace("'", "''") + "'";
	}
	
	public static void updateProxySettings(JSONObject proxySettings) throws Exception
	{
		// A failed connection test throws before anything is stored; after it passes, the stored
		// settings and the default Authenticator are updated before the registry command runs.
		ProxyHandler.testConnection(proxySettings);
		ProxyHandler.setProxySettings(proxySettings);
		setProxySystemProperties(proxySettings);
		// NativeHandler for proxy
		NativeException ne=new NativeException();
		// The reg add commands are joined with semicolons and run as one PowerShell command;
		// auto-detect is switched off so the explicit proxy server takes effect.
		String proxyCommand="reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /v AutoDetect /t REG_DWORD /d 0 /f;";		
		proxyCommand+="reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyEnable /t REG_DWORD /d 1;";
		proxyCommand+="reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyServer /t REG_SZ /d "+quotePS(proxySettings.getString("SERVER_NAME")+":"+proxySettings.getString("PORT")) + ";";
		
		// Credentials are written to the registry only when both are present
		if(proxySettings.has("USER_NAME") && !proxySettings.getString("USER_NAME").isEmpty() && proxySettings.has("PASSWORD") && !proxySettings.getString("PASSWORD").isEmpty())
		{
			proxyCommand+="reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyUser /t REG_SZ /d "+quotePS(proxySettings.getString("USER_NAME"))+";";
			// Last command in the chain, so it carries no trailing separator.
			proxyCommand+="reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyPass /t REG_SZ /d "+quotePS(proxySettings.getString("PASSWORD"));			
		}
		PSNativeHandler.execPSCommand(proxyCommand, ne);
		if (ne.getErrorMessage() != null)
		{
			// proxyConfigured is set only when PowerShell reports no error.
			throw new Exception(ne.getErrorMessage().toString());
		}
		PSNativeHandler.proxyConfigured=true;
	}
	
	public static JSONObject getProxySetting() throws Exception
	{
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		if(proxySettings.has("PASSWORD"))
		{		
			// The stored password is swapped for an empty string in the returned object, so the
			// caller does not receive it.
			proxySettings.put("PASSWORD", "");
		}
		return proxySettings;
	}
	
	public static void testProxySettings(JSONObject proxySettings) throws Exception
	{
		ProxyHandler.testConnection(proxySettings);
	}
	
	public static void resetProxySettings() throws Exception
	{
		NativeException ne=new NativeException();
		// ProxyEnable is switched off first; the script after it deletes ProxyServer, ProxyUser
		// and ProxyPass only when each one exists, which keeps Remove-ItemProperty from failing on
		// a missing value.
		String disableProxy = "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyEnable /t REG_DWORD /d 0;";
		// Remove each proxy value only if it exists
		String deleteConfigurations="$settings=Get-ItemProperty 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings';" +
						" if($settings.ProxyServer -ne $null)" +
						"{Remove-ItemProperty -path 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' -name ProxyServer -force }" +
						" if($settings.ProxyUser -ne $null)" +
						"{Remove-ItemProperty -path 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' -name ProxyUser -force }"+
						" if($settings.ProxyPass -ne $null)" +
						"{Remove-ItemProperty -path 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' -name ProxyPass -force }";
		String proxyCommand = disableProxy +  deleteConfigurations;
		PSNativeHandler.execPSCommand(proxyCommand, ne);
		if (ne.getErrorMessage() != null)
		{
			throw new Exception(ne.getErrorMessage().toString());
		}
		// Stored settings and the authenticator are cleared only after the registry command
		// succeeds.
		ProxyHandler.setProxySettings(new JSONObject());
		resetProxySystemProperties();
		PSNativeHandler.proxyConfigured=false;
	}
	
	public static boolean isProxyConfigured()
	{
		boolean isProxyConfigured = false;
		try
		{
			// True when the stored proxy settings hold at least one key; an exception is printed
			// and yields false.
			isProxyConfigured = getProxySetting().length() > 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return isProxyConfigured;
	}

	private static void closeProcess(Process process)
	{
		try
		{
			// All three process streams are closed before destroy; a failure while closing is
			// printed, and destroy still runs because it sits outside the try.
			process.getOutputStream().close();
			process.getInputStream().close();
			process.getErrorStream().close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		process.destroy();
	}

	public static String queryRegistry(String key, String type)
	{
		String keyValue = "";
		try
		{	
			// key is a full command line, not a registry path.
			Process process = Runtime.getRuntime().exec(key);
			try
			{
			InputStream is = process.getInputStream();
			StringWriter sw = new StringWriter();
			int i;
			while ((i = is.read()) != -1)
			{
				sw.write(i);
			}
			String result = sw.toString();
			// Output is scanned for the type token and the rest is trimmed. Example: "Install
			// REG_DWORD    0x1" gives "0x1" and then "1"; the digits stay hexadecimal and are not
			// converted. A missing token or a failed command returns an empty string.
			int index = result.indexOf(type);
			if (index == -1)
			{
				return keyValue;
			}
			keyValue = result.substring(index + type.length()).trim();
			if (type.equalsIgnoreCase(REG_DWORD))
			{
				keyValue = keyValue.replace("0x", "");
			}
			}
			finally
			{
				closeProcess(process);
			}
		}
		catch (Exception e)
		{			 
			e.printStackTrace();
		}
		return keyValue;
	}

	public static JSONObject getSystemRequirementStatus()
	{
		return getSystemRequirementStatus(HDTAuthHandler.getDefaultADSResourceBundle());
	}
	
	public static JSONObject getSystemRequirementStatus(ADSResourceBundle rb)
	{
		JSONObject status = new JSONObject();
		try 
		{			
			status.put("REQ_DOTNET_INSTALLED",queryRegistry(DOT_NETV_4_FULL,REG_DWORD).equalsIgnoreCase("1"));
			status.put("REQ_POWERSHELL_INSTALLED",queryRegistry(POWERSHELL,REG_DWORD).equalsIgnoreCase("1"));
			status.put("INSTALLED_POWERSHELL_VERSION", queryRegistry(POWERSHELL_VERSION, REG_SZ));
						
			Boolean allow_add_account=status.getBoolean("REQ_DOTNET_INSTALLED")&&status.getBoolean("REQ_POWERSHELL_INSTALLED");
			status.put("ALLOW_ADD_ACCOUNT",allow_add_account);
			status.put("DISALLOW_ADD_ACCOUNT",!allow_add_account);
			// Both prerequisites missing selects the combined message, a missing .NET selects the
			// .NET message, and every other case, including both being present, selects the
			// PowerShell message.
			status.put("ERROR_MSG", !status.getBoolean("REQ_DOTNET_INSTALLED") && !status.getBoolean("REQ_POWERSHELL_INSTALLED") ? rb.getString("o365.admin.office_365_stgs.add_account.require_dot_net_powershell") : !status.getBoolean("REQ_DOTNET_INSTALLED") ? rb.getString("o365.admin.office_365_stgs.add_account.require_dot_version_four") : rb.getString("o365.admin.office_365_stgs.add_account.win_ps_3_must"));
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
        return status;
	}
	
	public static boolean isSystemReqSatisfied()
	{
		try
		{
			JSONArray accounts=Office365Handler.getAccounts();
			boolean isSystemReqSatisfied=accounts!=null && accounts.length()>0;
			// An existing account is enough on its own, so the registry is queried only when no
			// accounts are configured; any exception yields false.
			isSystemReqSatisfied=isSystemReqSatisfied|| (queryRegistry(DOT_NETV_4_FULL,REG_DWORD).equalsIgnoreCase("1")&&queryRegistry(POWERSHELL,REG_DWORD).equalsIgnoreCase("1"));
			return isSystemReqSatisfied;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public static void setProxySystemProperties(JSONObject proxySettings)
	{
		try
		{
			if(proxySettings == null)
			{
				// A null argument means the stored settings are used.
				proxySettings = ProxyHandler.getProxySettings();
			}
			
			final String username = proxySettings.optString("USER_NAME", null);
			final String password = proxySettings.optString("PASSWORD", null);
			
			// Installs a JVM-wide default Authenticator that answers every request with these
			// credentials; empty strings still count as present here, unlike the registry check in
			// updateProxySettings.
			if(username != null && password != null)
			{
				Authenticator.setDefault(new Authenticator() {
				    public PasswordAuthentication getPasswordAuthentication() {
				        return new PasswordAuthentication(username, password.toCharArray());
				    }
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void resetProxySystemProperties()
	{
		try
		{
			// Replaces the earlier authenticator with one that returns null, so no credentials are
			// supplied.
			Authenticator.setDefault(new Authenticator() {
			    public PasswordAuthentication getPasswordAuthentication() {
			        return null;
			    }
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static Long getProductId() throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get("AdsProducts", new Criteria(Column.getColumn("AdsProducts", "TAG_NAME"), "O365", 0));
		// Takes the first AdsProducts row whose TAG_NAME matches "O365".
		return (Long)dataObject.getRow("AdsProducts").get("PRODUCT_ID");
	}
	
	public static String setParam(String param ,Long accountId,Long userId,String value) throws Exception
	{
		String currentVal = null;
		// Rows are keyed by parameter name, account and user together; an existing row has its
		// value overwritten, and otherwise a new row is added, so the method works as an upsert.
		Criteria paramCriteria = new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), param, 0).and(new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"), accountId, 0)).and(new Criteria(Column.getColumn("O365ProductParams", "USER_ID"), userId, 0));
		DataObject dataObject = CommonUtil.getPersistence().get("O365ProductParams", paramCriteria);
		if(dataObject.isEmpty())
		{
			Row paramRow = new Row("O365ProductParams");
			paramRow.set("PARAM_NAME", param);
			paramRow.set("O365_ACCOUNT_ID", accountId);
			paramRow.set("USER_ID", userId);
			paramRow.set("PARAM_VALUE", value);	
			dataObject.addRow(paramRow);
		}
		else
		{
			Row oldRow = dataObject.getRow("O365ProductParams");
			oldRow.set("PARAM_VALUE", value);
			dataObject.updateRow(oldRow);
		}
		CommonUtil.getPersistence().update(dataObject);
		currentVal = value;			
		// Returns the value that was passed in, not a value read back from storage.
		return currentVal;
	}
	
	public static String getParam(String param ,Long accountId,Long userId,String defaultValue) throws DataAccessException
	{
		String val = getParam(param,accountId,userId);
		if(val != null)
		{
			return val;
		}
		// The default is used both when no row exists and when the stored value is null.
		return defaultValue;
	}
	
	public static String getParam(String param ,Long accountId,Long userId) throws DataAccessException
	{
		Criteria paramCriteria = new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), param, 0).and(new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"), accountId, 0)).and(new Criteria(Column.getColumn("O365ProductParams", "USER_ID"), userId, 0));
		DataObject dataObject = CommonUtil.getPersistence().get("O365ProductParams", paramCriteria);
		if(!dataObject.isEmpty())
		{
			Row oldRow = dataObject.getRow("O365ProductParams");
			// Uses the first row that matches all three keys.
			return (String) oldRow.get("PARAM_VALUE");
		}
		return null;	
	}
	
	public static String getIntegrationParam(String param ,String defaultValue) throws Exception
	{
		// Standalone builds skip the lookup and always return the default.
		if(isIntegratedProduct)
		{
			Criteria paramCriteria = new Criteria(Column.getColumn("O365IntegrationParams", "PARAM_NAME"), param, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("O365IntegrationParams", paramCriteria);
			if(!dataObject.isEmpty())
			{
				Row oldRow = dataObject.getRow("O365IntegrationParams");
				return (String) oldRow.get("PARAM_VALUE");
			}
		}
		return defaultValue;	
	}
	
	public static JSONObject getConnectionSettings()
	{
		XMLHandler xml=new XMLHandler("server.xml");
		return xml.getConnectionSettings();
		
	}
}
