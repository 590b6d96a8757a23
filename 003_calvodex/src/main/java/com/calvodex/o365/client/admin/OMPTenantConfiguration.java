/*
 * Serves tenant-configuration requests by building on the inherited request handling and filling
 * in the hooks it calls. GET and POST both pass the request to the parent's processRequest and
 * write the returned JSON as the response text. The hooks check the account table for duplicate
 * tenants, register the tenant and app through Office365Handler, store app status and certificate
 * data, and read scope and role lists from the stored extended-properties JSON. doGet and
 * sendRedirect share one helper that rewrites the consent URL's redirect target for apps whose
 * stored VERSION is below 3.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class OMPTenantConfiguration extends AADConfigurationHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) {

		// The parent runs the requested stage and returns the JSON sent back to the client; the
		// consent URL is rewritten only when the getConsentURL parameter is present and the result
		// already carries CONSENT_URL.
		JSONObject details = super.processRequest(request, response);

		if (request.getParameter("getConsentURL") != null && details != null && details.has("CONSENT_URL")) {
			// The helper edits details in place, so its return value is not needed here.
			getModifiedConsentURL(request, details);
		}

		try {
			// A failure while writing the response is only logged at INFO and nothing else is
			// sent.
			CommonUtil.setResponseText(response, details.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "OMPTenantConfiguration:doGet", e);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// Unlike doGet, POST never rewrites the consent URL.
		JSONObject details = super.processRequest(request, response);
		
		try {
			CommonUtil.setResponseText(response, details.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "OMPTenantConfiguration:doPost", e);
		}
	}

	@Override
	protected String addTenant(JSONObject processDetails) {
		try {
			// Any exception becomes the status key "aad.tenant.config.status.failed", so the
			// caller gets a status string instead of a thrown error.
			return Office365Handler.addTenantAndApp(processDetails);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			return "aad.tenant.config.status.failed";
		}
	}

	@Override
	protected boolean checkForDuplicateTenant(JSONObject details) {
		/*
		 * Checking if that tenant already exists in the accounts table.
		 */
		boolean isDuplicate = false;
		try {
			// The tenant is matched on O365_ACCOUNT using the TENANT key; if the lookup throws
			// DataAccessException, isDuplicate stays false and the tenant is treated as new.
			Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration","O365_ACCOUNT"), details.optString("TENANT", null), 0, false);
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", criteria);
			if (!dObj.isEmpty()) {
				isDuplicate = true;
			}
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "checkForDuplicateTenant", e);	
		}
		return isDuplicate;
	}

	@Override
	protected String addServiceAccount(String tenant, JSONObject processDetails) {
		// Reports success without doing any work.
		return "SUCCESS";
	}

	@Override
	protected String addAADApp(String tenant, JSONObject processDetails) {
		return "SUCCESS";
	}

	@Override
	protected void processCustomStage(String stage, JSONObject instDetails, HttpServletRequest request) {

	}

	@Override
	public void updateAppProperties(JSONObject map, String status) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
			// The join on O365_ACCOUNT_ID lets a single get load the account row and its REST API
			// details row together.
			query.addJoin(new Join("O365AccountConfiguration", "O365RestAPIDetails", new String[] { "O365_ACCOUNT_ID" }, new String[] { "O365_ACCOUNT_ID" }, 1));
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "AZURE_AD_APP_STATUS"));
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("O365RestAPIDetails", "APPLICATION_CERTIFICATE"));
			query.addSelectColumn(Column.getColumn("O365RestAPIDetails", "APPLICATION_CERTIFICATE_PWD"));
			query.addSelectColumn(Column.getColumn("O365RestAPIDetails", "APPLICATION_CERTIFICATE_THUMBPRINT"));
			
			// The account is found by TENANT_NAME, which is a different key from the TENANT used
			// in checkForDuplicateTenant.
			Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration","O365_ACCOUNT"), map.optString("TENANT_NAME", null), 0, false);
			query.setCriteria(criteria);
			
			DataObject accountDO = CommonUtil.getPersistenceLite().get(query);
			
			if(!accountDO.isEmpty()) {
				Row accountRow = accountDO.getFirstRow("O365AccountConfiguration");
				Long accountID = (Long) accountRow.get("O365_ACCOUNT_ID");
				// The status is stored whatever its value; only "SUCCESS", compared
				// case-insensitively, later triggers the tenant refresh.
				accountRow.set("AZURE_AD_APP_STATUS", status);
				accountDO.updateRow(accountRow);
				
				if(map.has("CERTIFICATE")) {
					Row restAPIRow = accountDO.getFirstRow("O365RestAPIDetails");
					// Certificate fields are written only when the joined details row exists, and
					// any key missing from CERTIFICATE sets its column to null.
					if(restAPIRow != null) {
						JSONObject certificate = map.getJSONObject("CERTIFICATE");
						restAPIRow.set("APPLICATION_CERTIFICATE", certificate.optString("KEYSTORE_ENCODED", null));
						restAPIRow.set("APPLICATION_CERTIFICATE_PWD", certificate.optString("KEYSTORE_PASSWORD", null));
						restAPIRow.set("APPLICATION_CERTIFICATE_THUMBPRINT", certificate.optString("THUMBPRINT", null));
						accountDO.updateRow(restAPIRow);
						
						// clearing all o365 credentials for the particular account Id
						O365CredentialProvider.clearCredentialForAccountID(accountID);
					}
				}
				
				// Both edited rows are saved in one update, and the cache is refreshed after that
				// so it reads the new values.
				CommonUtil.getPersistenceLite().update(accountDO);
				Office365Handler.updateAccountsCache();

				if(status.equalsIgnoreCase("SUCCESS")) {
					// For example, a status of "success" passes this check and refreshes the
					// account, while "FAILED" stores the status and stops here.
					Office365Handler.refreshAndUpdateTenantStatus(accountID, true);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "updateAppAdminConsentStatus", e);
		}
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Errors of any kind are logged and details comes back unchanged. A missing VERSION counts as
	 * 0, so the URL is rewritten.
	 */
	private JSONObject getModifiedConsentURL(HttpServletRequest request, JSONObject details) {
		try {
			String appId = details.getString("APP_ID");

			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365RestAPIDetails", new Criteria(Column.getColumn("O365RestAPIDetails", "APPLICATION_ID"), appId, 0));
			if (!dataObject.isEmpty()) {
				Row restAPIDetails = dataObject.getRow("O365RestAPIDetails");
				String extendedProperties = (String) restAPIDetails.get("EXTENDED_PROPERTIES");

				if (extendedProperties != null) {
					JSONObject extProps = new JSONObject(extendedProperties);
					int version = extProps.optInt("VERSION", 0);

					// Only apps below version 3 get their redirect URI rewritten
					if (version < 3) {
						String consentUrl = details.optString("CONSENT_URL", null);
						// Worked example: with "P?client_id=a&redirect_uri=b", the text up to
						// redirect_uri is kept, giving "P?client_id=a&", and redirect_uri is then
						// pointed at this server's GrantAccess page.
						String modUrl = consentUrl.substring(0, consentUrl.indexOf("redirect_uri"));

						// checkAndGetReverseProxyURL supplies the base URL, so the redirect goes
						// back to the address the client used.
						String currentUri = AADConfigurationHandler.checkAndGetReverseProxyURL(request) + "/webclient/GrantAccess";
						modUrl = modUrl + "redirect_uri=" + currentUri;
						
						if (modUrl.contains("/v2.0")) {
							// Every "/v2.0" segment is removed from the rebuilt URL.
							modUrl = modUrl.replace("/v2.0", "");
						}

						details.put("CONSENT_URL", modUrl);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return details;
	}

	@Override
	public JSONObject applicationScopesToUpdate(JSONObject app) throws Exception {
		// The row is looked up by APP_OBJECT_ID; null is returned when the stored properties have
		// no ENV_VS_SCOPE_IDS key.
		Row restRow = CommonUtil.getPersistenceLite().get("O365RestAPIDetails", new Criteria(Column.getColumn("O365RestAPIDetails", "APPLICATION_OBJECT_ID"),app.optString("APP_OBJECT_ID", null),0)).getRow("O365RestAPIDetails");
		JSONObject extProperties = new JSONObject((String) restRow.get("EXTENDED_PROPERTIES"));
		if(!extProperties.has("ENV_VS_SCOPE_IDS")) {
			return null;
		}
		return extProperties.getJSONObject("ENV_VS_SCOPE_IDS");
	}
	
	@Override
	public JSONArray applicationRolesToUpdate(JSONObject app) throws Exception {
		// Same lookup as applicationScopesToUpdate, but it returns the DIRECTORY_ROLES_TO_UPDATE
		// array or null when that key is absent.
		Row restRow = CommonUtil.getPersistenceLite().get("O365RestAPIDetails", new Criteria(Column.getColumn("O365RestAPIDetails", "APPLICATION_OBJECT_ID"),app.optString("APP_OBJECT_ID", null),0)).getRow("O365RestAPIDetails");
		JSONObject extProperties = new JSONObject((String) restRow.get("EXTENDED_PROPERTIES"));
		if(!extProperties.has("DIRECTORY_ROLES_TO_UPDATE")) {
			return null;
		}
		return extProperties.getJSONArray("DIRECTORY_ROLES_TO_UPDATE");
	}
	
	@Override
	public void sendRedirect(HttpServletRequest request, HttpServletResponse response, JSONObject instDetails, String processTag) throws Exception {
		// The CONSENT_URL case has no break, so it rewrites the URL and then falls through to
		// redirect to the new value; any other tag redirects to the URL stored under that tag.
		switch (processTag) {
		case "CONSENT_URL":
			getModifiedConsentURL(request, instDetails);
		default:
			response.sendRedirect(instDetails.getString(processTag));
		}
	}
}
