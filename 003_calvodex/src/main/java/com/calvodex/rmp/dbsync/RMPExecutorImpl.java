/*
 * Applies one sync row, given as JSON, choosing the path by its MODULE_NAME. For
 * "DomainConfiguration", the row's NAME/VALUE column pairs become Properties; on an insert or
 * update of a domain that is not yet known, they are used to register the domain with its
 * controllers and default flag. "ADSMailSettings" goes to the parent executor and then runs the
 * first-time mail server check, and every other module goes only to the parent. The result is
 * "success", the parent's result, or the message of any exception caught.
 */
package com.calvodex.rmp.dbsync;

import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryModuleHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.rmp.admin.ServerSettings;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMPExecutorImpl extends ExecutorImpl {

	@Override
	public String execute(JSONObject jsonRow) {
		// The DomainConfiguration path returns this value unchanged unless an exception occurs.
		String result = "success";
		try {
			String moduleName = jsonRow.get("MODULE_NAME").toString();
			if (moduleName.equals("DomainConfiguration")) {
				Properties domainProperties = getDomainDetails(jsonRow);
				String domainName = domainProperties.getProperty("DomainName");
				String userName = domainProperties.getProperty("UserName");
				String password = domainProperties.getProperty("Password");

				JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
				int operation = jsonRow.getInt("OPERATION");
				// 1 = insert, 2 = update
				if (operation == 1 || operation == 2) {
					// Empty details means the domain is not known yet; a domain that already
					// exists is left untouched.
					if (domainDetails.length() == 0) {
						String authenticationRequired = domainProperties.getProperty("IsAuthRequired");
						String isDefaultDomain = domainProperties.getProperty("IsDefaultDomain");
						// The comma-separated DCList is split into entries, for example "dc1,dc2"
						// gives [dc1, dc2].
						String[] dcs = domainProperties.getProperty("DCList").split(",");
						ArrayList<String> dcList = new ArrayList<String>(Arrays.asList(dcs));

						Properties prop = new Properties();
						prop.put("DOMAIN_NAME", domainName);
						// Credentials are added whenever IsAuthRequired is present at all,
						// whatever its value.
						if (authenticationRequired != null) {
							prop.put("USER_DISTINGUISHED_NAME", userName);
							prop.put("PASSWORD", password);
							prop.put("IS_AUTHENTICATION_REQUIRED", authenticationRequired);
						}
						prop.put("DOMAIN_CONTROLLER_LIST", dcList);

						if (isDefaultDomain != null && isDefaultDomain.equalsIgnoreCase("true"))
							prop.put("IS_DEFAULT_DOMAIN", "true");
						else {
							// Without an explicit "true", the domain becomes the default when no
							// default domain exists yet (an empty name) or when it is already the
							// default; otherwise it is marked false.
							String defaultDomain = ADSDomainHandler.getDefaultDomainName();
							if (defaultDomain.equalsIgnoreCase("") || defaultDomain.equalsIgnoreCase(domainName))
								prop.put("IS_DEFAULT_DOMAIN", "true");
							else
								prop.put("IS_DEFAULT_DOMAIN", "false");
						}

						ADDiscoveryModuleHandler.updateDomainModules(prop);
					}
				}
			} else if (moduleName.equals("ADSMailSettings")) {
				// The result of the parent call is returned, so a failure message from the
				// parent is reported for this module.
				result = super.execute(jsonRow);
				ServerSettings.checkIfMailServerIsConfiguredForFirstTime(false);
			} else {
				result = super.execute(jsonRow);
			}
		} catch (Exception e) {
			// When the exception has no message, its toString is used, so the result is never
			// null.
			result = e.getMessage() != null ? e.getMessage() : e.toString();
			LogWriter.adsDBSyncLogger.severe("Unable to Execute Row - Reason : " + result);
		}
		return result;
	}

	private Properties getDomainDetails(JSONObject row) throws Exception {
		Properties properties = new Properties();
		JSONArray columns = row.getJSONArray("COLUMNS");
		for (int i = 0; i < columns.length(); i++) {
			JSONObject column = columns.getJSONObject(i);

			// Each column's NAME maps to its VALUE as strings; if a NAME repeats, the later value
			// wins.
			properties.put(column.get("NAME").toString(), column.get("VALUE").toString());
		}
		return properties;
	}

}
