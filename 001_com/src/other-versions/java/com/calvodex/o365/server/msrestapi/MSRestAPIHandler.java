/*
 * Calls Azure AD Graph REST endpoints for configured Office 365 accounts: it checks directory-role
 * and group membership, lists tenant domains, pages through user or group delta queries, and
 * registers, links and patches an Azure AD application that carries a generated client secret.
 * Tokens come from MSRestAPIAuthentication, or from UserTokenCredentials or
 * ApplicationTokenCredentials built from stored account fields. Requests go through
 * MSRestAPIRequestHandler or a Retrofit MSRestAPIInterface over an OkHttp client, which uses a
 * proxy when one is configured. Application rows live in O365RestAPIDetails and per-account state
 * in O365AccountConfiguration. registerApp chains createNewApp, linkServicePrincipal and
 * updateApp, and createAzureADApp stores what that chain returns.
 */
package com.calvodex.o365.server.msrestapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.powershell.NativeListener;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;
import com.microsoft.azure.credentials.UserTokenCredentials;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Stateless holder of static helpers; apart from the logger and the redirect paths, every piece of
 * state lives in the persistence tables or in the JSON objects that callers pass in.
 */
public class MSRestAPIHandler {

	/**
	 * Shared logger; here it only records the raw HTTP response when application creation does not
	 * return 201.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Path suffixes that getReplyURLs appends to every collected base URL, so the number of reply
	 * URLs equals the number of distinct bases times the number of entries here.
	 */
	private static String redirectUris[] = { "/o365/webclient/GrantAccess", "/webclient/VerifyUser" };

	/**
	 * Gets a delegated token for the account's environment and reads the signed-in user's memberOf
	 * list from the graph endpoint at api-version 1.6. Any exception, whether from the token, the
	 * request or the JSON parsing, is rethrown as an MSRestAPIException with code 0.
	 */
	public static boolean isGlobalAdmin(JSONObject credential) throws Exception {
		boolean isGlobalAdmin = false;
		try {
			UserTokenCredentials cred = MSRestAPIAuthentication.getToken(credential, null, false);
			String endPoint = MSRestAPIAuthentication.azureEnvironmentList
					.get(Office365Handler.getOptAzureEnvironment(credential)).graphEndpoint();
			String token = cred.getToken(endPoint);

			String url = endPoint + "/myorganization/me/memberOf?api-version=1.6";
			String response = MSRestAPIRequestHandler.makeRestCall(url, token, "GET", null);
			JSONObject obj = new JSONObject(response);
			JSONArray logs = obj.optJSONArray("value");
			// The loop does not stop at the first hit; the result is true when at least one entry
			// is a DirectoryRole whose display name matches, with both comparisons ignoring case.
			for (int i = 0; i < logs.length(); i++) {
				JSONObject value = logs.getJSONObject(i);
				if (value.optString("odata.type").equalsIgnoreCase("Microsoft.DirectoryServices.DirectoryRole")
						&& value.optString("displayName").equalsIgnoreCase("Company Administrator")) {
					isGlobalAdmin = true;
				}
			}
		} catch (Exception e) {
			throw new MSRestAPIException(0, e.getMessage(), e);
		}
		return isGlobalAdmin;
	}

	/**
	 * Unlike isGlobalAdmin, this method resolves the endpoint through environmnetVsEndpointsMap,
	 * uses the v1.0 path and lets exceptions propagate unwrapped.
	 */
	public static boolean isMemberOf(JSONObject credential, String userPrincipalName, ArrayList<String> groupIds)
			throws Exception {
		boolean isMemberOf = false;
		UserTokenCredentials cred = MSRestAPIAuthentication.getToken(credential, null, false);
		String endPoint = MSRestAPIAuthentication.environmnetVsEndpointsMap
				.getJSONObject(Office365Handler.getOptAzureEnvironment(credential)).getString("GRAPH_ENDPOINT");

		String token = cred.getToken(endPoint);

		// A null principal name falls back to the credential's own USER_NAME, so the check then
		// applies to the account user itself.
		if (userPrincipalName == null) {
			userPrincipalName = credential.getString("USER_NAME");
		}
		String url = endPoint + "/v1.0/users/" + userPrincipalName + "/memberOf";
		String response = MSRestAPIRequestHandler.makeRestCall(url, token, "GET", null);
		JSONObject obj = new JSONObject(response);
		JSONArray logs = obj.optJSONArray("value");
		for (int i = 0; i < logs.length(); i++) {
			JSONObject value = logs.getJSONObject(i);
			// ArrayList.contains compares ids exactly and is case-sensitive. For example, with
			// groupIds ["a","b"] and returned ids ["x","b"], the result is true.
			if (groupIds.contains(value.optString("id"))) {
				isMemberOf = true;
			}
		}
		return isMemberOf;
	}

	/**
	 * Reads every domain of the tenant and returns a new array. Each returned object is the
	 * response object itself, changed in place.
	 */
	public static JSONArray getDomains(JSONObject credential, boolean verifiedOnly) throws Exception {
		JSONArray domains = null;
		try {
			UserTokenCredentials cred = MSRestAPIAuthentication.getToken(credential, null, false);
			String endPoint = MSRestAPIAuthentication.azureEnvironmentList
					.get(Office365Handler.getOptAzureEnvironment(credential)).graphEndpoint();
			String token = cred.getToken(endPoint);

			String url = endPoint + "/myorganization/domains?api-version=1.6";
			String response = MSRestAPIRequestHandler.makeRestCall(url, token, "GET", null);
			JSONObject obj = new JSONObject(response);
			domains = obj.optJSONArray("value");

			JSONArray customDomains = new JSONArray();
			for (int i = 0; i < domains.length(); i++) {
				JSONObject domain = domains.getJSONObject(i);
				// Copies the domain name into "id" so that callers can key domains the same way
				// they key other directory objects.
				domain.put("id", domain.getString("name"));

				// optBoolean yields false when isVerified is missing, so such a domain is dropped
				// when verifiedOnly is true and kept otherwise.
				Boolean isVerified = Boolean.valueOf(domain.optBoolean("isVerified"));

				if ((!verifiedOnly) || (isVerified.booleanValue())) {
					customDomains.put(domain);
				}
			}
			domains = customDomains;
		} catch (Exception e) {
			throw new MSRestAPIException(0, e.getMessage(), e);
		}
		return domains;
	}

	/**
	 * Runs a Graph delta query for users or groups and streams each returned object to the
	 * listener. It keeps the resulting delta link per account and report, so a later call fetches
	 * only the changes made since then.
	 */
	public static void refreshImmutableIds(JSONObject accountDetails, ArrayList<String> attributeNames,
			NativeListener listener) throws Exception {

		Criteria deltaQueryCrit = null;
		try {
			com.microsoft.azure.credentials.UserTokenCredentials cred = MSRestAPIAuthentication
					.getToken(accountDetails, null, false);
			String endPoint = MSRestAPIAuthentication.environmnetVsEndpointsMap
					.getJSONObject(Office365Handler.getOptAzureEnvironment(accountDetails)).getString("GRAPH_ENDPOINT");
			// Builds the select clause from the attribute list; for example ["id","mail"] becomes
			// "$select=id,mail".
			String selectToken = StringUtils.join(attributeNames, ",");
			selectToken = "$select=" + selectToken;
			String token = cred.getToken(endPoint);
			String objectClass = accountDetails.getString("OBJECT_CLASS");
			Long accountId = Long.valueOf(accountDetails.getLong("O365_ACCOUNT_ID"));
			Long reportId = Long.valueOf(accountDetails.getLong("REPORT_ID"));
			Row deltaQueryRow = null;

			// The pair of O365_ACCOUNT_ID and REPORT_ID identifies the stored delta link; the same
			// criteria are used below to delete it.
			deltaQueryCrit = new Criteria(Column.getColumn("O365DeltaQueryDetails", "O365_ACCOUNT_ID"), accountId, 0);
			deltaQueryCrit = deltaQueryCrit.and(new Criteria(Column.getColumn("O365DeltaQueryDetails", "REPORT_ID"), reportId, 0));
			DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("O365DeltaQueryDetails", deltaQueryCrit);

			// With no stored row, the query starts from scratch. Only "User" and "Group"
			// (case-insensitive) set a URL; any other class leaves it empty.
			boolean isInitialQuery = dataObj.isEmpty();
			String url = "";
			if (isInitialQuery) {
				if (objectClass.equalsIgnoreCase("User")) {
					url = endPoint + "/v1.0/users/delta?" + selectToken;
				} else if (objectClass.equalsIgnoreCase("Group")) {
					url = endPoint + "/v1.0/groups/delta?" + selectToken;
				}
			} else {
				// deltaQueryRow is only non-null on this path, which is why the save step below
				// chooses between insert and update from isInitialQuery.
				deltaQueryRow = dataObj.getRow("O365DeltaQueryDetails");
				url = (String) deltaQueryRow.get("DELTALINK_URL");
				// insert the $select parameter right after the '?' of the stored delta link
				url = url.substring(0, url.indexOf("?") + 1) + selectToken + "&"
						+ url.substring(url.indexOf("?") + 1);
			}
			// Follows @odata.nextLink page by page until a page carries no next link. Every object
			// on every page goes to listener.updateData in response order.
			boolean moreElements = true;
			String response = "";
			while (moreElements) {
				try {
					response = MSRestAPIRequestHandler.makeRestCall(url, token, "GET", null);
				} catch (MSRestAPIException ex) {
					// A failed request removes the stored delta link, so the next call falls back
					// to a full initial query instead of reusing that link.
					CommonUtil.getPersistence(new boolean[0]).delete(deltaQueryCrit);
					throw new MSRestAPIException(0, ex.getMessage(), ex);
				}
				JSONObject obj = new JSONObject(response);
				// getJSONArray throws when "value" is missing; that exception reaches the outer
				// catch and is wrapped there.
				JSONArray users = obj.getJSONArray("value");
				for (int i = 0; i < users.length(); i++) {
					JSONObject user = (JSONObject) users.get(i);
					listener.updateData(user);
				}
				if (obj.has("@odata.nextLink")) {
					url = obj.getString("@odata.nextLink");
				} else {
					// The delta link is saved only from the last page, so a run that stops
					// part-way leaves the previously stored link unchanged, except when the delete
					// above has run.
					if (obj.has("@odata.deltaLink")) {
						if (isInitialQuery) {
							deltaQueryRow = new Row("O365DeltaQueryDetails");
							deltaQueryRow.set("O365_ACCOUNT_ID", accountId);
							deltaQueryRow.set("REPORT_ID", reportId);
							deltaQueryRow.set("DELTALINK_URL", obj.getString("@odata.deltaLink"));
							dataObj.addRow(deltaQueryRow);
						} else {
							deltaQueryRow.set("DELTALINK_URL", obj.getString("@odata.deltaLink"));
							dataObj.updateRow(deltaQueryRow);
						}
						CommonUtil.getPersistence(new boolean[0]).update(dataObj);
					}
					moreElements = false;
				}
			}
		} catch (Exception e) {
			// Every failure, including the rethrown request error, leaves this method as an
			// MSRestAPIException with code 0.
			e.printStackTrace();
			throw new MSRestAPIException(0, e.getMessage(), e);
		}
	}

	/**
	 * Sets TENANT, which the three chained calls read to build their URLs. It then creates the
	 * application, creates its service principal, and adds a password credential whose random
	 * keyId and value come from UUIDs. The secret value is also stored in napp under SECRET, so
	 * createAzureADApp can persist it.
	 */
	public static JSONObject registerApp(JSONObject accountDetails) throws Exception {
		accountDetails.put("TENANT", accountDetails.getString("O365_ACCOUNT"));
		JSONObject napp = createNewApp(accountDetails);
		linkServicePrincipal(napp, accountDetails);
		// The credential's start and end dates are fixed literals rather than values derived from
		// the current time.
		JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
		key.put("keyId", UUID.randomUUID().toString());
		key.put("customKeyIdentifier", null);
		key.put("startDate", "2017-06-09T07:13:10.4881411Z");
		String keyValue = UUID.randomUUID().toString();
		napp.put("SECRET", keyValue);
		key.put("value", keyValue);

		JSONObject appDetails = new JSONObject();
		appDetails.put("objectId", napp.get("objectId"));
		// JSONArray.put returns the same array, so appending the key also changes napp's own
		// passwordCredentials. The else branch sets a one-element array on both objects so they
		// stay in step.
		if ((napp.get("passwordCredentials") != null) && (napp.getJSONArray("passwordCredentials").length() != 0)) {
			appDetails.put("passwordCredentials", napp.getJSONArray("passwordCredentials").put(key));
		} else {
			appDetails.put("passwordCredentials", new JSONArray().put(key));
			napp.put("passwordCredentials", new JSONArray().put(key));
		}
		// Only objectId and passwordCredentials go into the PATCH body; the response from
		// updateApp is not inspected.
		updateApp(appDetails, accountDetails);
		return napp;
	}

	/**
	 * Creates an application in the tenant with a delegated token taken from the account's user
	 * name and password, then patches its permission requirements. It returns the application as
	 * read back by a final GET.
	 */
	public static JSONObject createNewApp(JSONObject accountDetails) throws Exception {
		JSONObject app = null;

		String uuid = UUID.randomUUID().toString();
		// nextInt can be negative, so the suffix may look like "-12345" after the hyphen.
		String appName = "CalvoDex O365 Manager Plus-" + new Random().nextInt();
		UserTokenCredentials credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2",
				accountDetails.optString("DOMAIN",
						accountDetails.getString("USER_NAME").substring(accountDetails.getString("USER_NAME").indexOf("@") + 1)),
				accountDetails.getString("USER_NAME"), accountDetails.getString("PASSWORD"),
				MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)));
		String authToken = credentials
				.getToken(MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)).graphEndpoint());
		String urlString = MSRestAPIAuthentication.azureEnvironmentList
				.get(Office365Handler.getOptAzureEnvironment(accountDetails)).graphEndpoint()
				+ accountDetails.getString("TENANT") + "/applications/";

		// Every request carries the same bearer token and JSON headers. The service methods take
		// the full URL explicitly, so the Retrofit base URL only has to be a valid prefix.
		Map<String, String> headers = new HashMap();
		headers.put("authorization", "Bearer " + authToken);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		OkHttpClient httpClient = createOkHttpClient();
		Retrofit retrofit = new Retrofit.Builder().baseUrl(urlString).client(httpClient)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create())
				.build();

		MSRestAPIInterface service = (MSRestAPIInterface) retrofit.create(MSRestAPIInterface.class);
		Map<String, String> query = new HashMap();
		// Every call from this method sends api-version 1.6 as a query parameter.
		query.put("api-version", "1.6");

		JSONObject newApp = new JSONObject();
		newApp.put("displayName", appName);
		JSONArray array = new JSONArray();
		array.put("http://" + accountDetails.getString("TENANT") + "/ManageEngineO365ManagerPlus" + uuid);
		newApp.put("identifierUris", array);
		JsonParser parser = new JsonParser();
		newApp.put("availableToOtherTenants", true);
		JSONArray replyUrls = getReplyURLs();
		newApp.put("replyUrls", replyUrls);
		// The body is converted from an org.json object to a Gson JsonObject because the Retrofit
		// converter works with Gson.
		JsonObject appDetails = parser.parse(newApp.toString()).getAsJsonObject();
		Call<ResponseBody> call = service.post(appDetails, urlString, query, headers);

		Response<ResponseBody> response = call.execute();
		String keyValue = null;
		// Only a 201 Created response leads to the permission PATCH. Any other status is logged,
		// and the GET below then reads the applications collection URL rather than a single
		// application.
		if (response.code() == 201) {

			JsonObject appResponse = parser.parse(((ResponseBody) response.body()).string()).getAsJsonObject();
			app = new JSONObject(appResponse.toString());
			String objectid = appResponse.get("objectId").getAsString();
			urlString = urlString + objectid + "/";
			JSONObject tObject = new JSONObject();
			// The PATCH body is a fixed requiredResourceAccess list of permission ids for two
			// resource applications, plus the objectId of the new application.
			tObject.put("requiredResourceAccess", new JSONArray(
					"[{\"resourceAppId\":\"00000002-0000-0000-c000-000000000000\",\"resourceAccess\":[{\"id\":\"abefe9df-d5a9-41c6-a60b-27b38eac3efb\",\"type\":\"Role\"},{\"id\":\"78c8a3c8-a07e-4b9e-af1b-b5ccab50a175\",\"type\":\"Role\"},{\"id\":\"1138cb37-bd11-4084-a2b7-9f71582aeddb\",\"type\":\"Role\"},{\"id\":\"9728c0c4-a06b-4e0e-8d1b-3d694e8ec207\",\"type\":\"Role\"},{\"id\":\"824c81eb-e3f8-4ee6-8f6d-de7f50d565b7\",\"type\":\"Role\"},{\"id\":\"1cda74f2-2616-4834-b122-5cb1b07f8a59\",\"type\":\"Role\"},{\"id\":\"311a71cc-e848-46a1-bdf8-97ff7156d8e6\",\"type\":\"Scope\"},{\"id\":\"cba73afc-7f69-4d86-8450-4978e04ecd1a\",\"type\":\"Scope\"},{\"id\":\"a42657d6-7f20-40e3-b6f0-cee03008a62a\",\"type\":\"Scope\"},{\"id\":\"78c8a3c8-a07e-4b9e-af1b-b5ccab50a175\",\"type\":\"Scope\"},{\"id\":\"970d6fa6-214a-4a9b-8513-08fad511e2fd\",\"type\":\"Scope\"},{\"id\":\"c582532d-9d9e-43bd-a97c-2667a28ce295\",\"type\":\"Scope\"},{\"id\":\"2d05a661-f651-4d57-a595-489c91eda336\",\"type\":\"Scope\"}]},{\"resourceAppId\":\"00000003-0000-0000-c000-000000000000\",\"resourceAccess\":[{\"id\":\"6e472fd1-ad78-48da-a0f0-97ab2c6b769e\",\"type\":\"Role\"},{\"id\":\"741f803b-c850-494e-b5df-cde7c675a1ca\",\"type\":\"Role\"},{\"id\":\"1138cb37-bd11-4084-a2b7-9f71582aeddb\",\"type\":\"Role\"},{\"id\":\"19dbc75e-c2e2-444c-a770-ec69d8559fc7\",\"type\":\"Role\"},{\"id\":\"62a82d76-70ea-41e2-9197-370581804d09\",\"type\":\"Role\"},{\"id\":\"6918b873-d17a-4dc1-b314-35f528134491\",\"type\":\"Role\"},{\"id\":\"ef54d2bf-783f-4e0f-bca1-3210c0444d99\",\"type\":\"Role\"},{\"id\":\"b633e1c5-b582-4048-a93e-9f11b44c7e96\",\"type\":\"Role\"},{\"id\":\"e2a3a72e-5f79-4c64-b1b1-878b674786c9\",\"type\":\"Role\"},{\"id\":\"658aa5d8-239f-45c4-aa12-864f4fc7e490\",\"type\":\"Role\"},{\"id\":\"230c1aed-a721-4c5d-9cb4-a90514e508ef\",\"type\":\"Role\"},{\"id\":\"75359482-378d-4052-8f01-80520e7db3cd\",\"type\":\"Role\"},{\"id\":\"09850681-111b-4a89-9bed-3f2cae46d706\",\"type\":\"Role\"},{\"id\":\"7e05723c-0bb0-42da-be95-ae9f08a6e53c\",\"type\":\"Role\"},{\"id\":\"0c458cef-11f3-48c2-a568-c66751c238c0\",\"type\":\"Role\"},{\"id\":\"6931bccd-447a-43d1-b442-00a195474933\",\"type\":\"Role\"},{\"id\":\"d1808e82-ce13-47af-ae0d-f9b254e6d58a\",\"type\":\"Role\"},{\"id\":\"f431cc63-a2de-48c4-8054-a34bc093af84\",\"type\":\"Role\"},{\"id\":\"0d22204b-6cad-4dd0-8362-3e3f2ae699d9\",\"type\":\"Role\"},{\"id\":\"9bc431c3-b8bc-4a8d-a219-40f10f92eff6\",\"type\":\"Role\"},{\"id\":\"9492366f-7969-46a4-8d15-ed1a20078fff\",\"type\":\"Role\"},{\"id\":\"b528084d-ad10-4598-8b93-929746b4d7d6\",\"type\":\"Role\"},{\"id\":\"8f6a01e7-0391-4ee5-aa22-a3af122cef27\",\"type\":\"Scope\"},{\"id\":\"f6a3db3e-f7e8-4ed2-a414-557c8c9830be\",\"type\":\"Scope\"},{\"id\":\"14dad69e-099b-42c9-810b-d002981feec1\",\"type\":\"Scope\"},{\"id\":\"64a6cdd6-aab1-4aaf-94b8-3cc8405e90d0\",\"type\":\"Scope\"},{\"id\":\"2219042f-cab5-40cc-b0d2-16b1540b4c5f\",\"type\":\"Scope\"},{\"id\":\"f45671fb-e0fe-4b4b-be20-3d3ce43f1bcb\",\"type\":\"Scope\"},{\"id\":\"ba47897c-39ec-4d83-8086-ee8256fa737d\",\"type\":\"Scope\"},{\"id\":\"7427e0e9-2fba-42fe-b0c0-848c9e6a8182\",\"type\":\"Scope\"},{\"id\":\"37f7f235-527c-4136-accd-4a02d197296e\",\"type\":\"Scope\"},{\"id\":\"205e70e5-aba6-4c52-a976-6d2d46c48043\",\"type\":\"Scope\"},{\"id\":\"863451e7-0667-486c-a5d6-d135439485f0\",\"type\":\"Scope\"},{\"id\":\"df85f4d6-205c-4ac5-a5ea-6bf408dba283\",\"type\":\"Scope\"},{\"id\":\"5c28f0bf-8a70-41f1-8ab2-9032436ddb65\",\"type\":\"Scope\"},{\"id\":\"10465720-29dd-4523-a11a-6a75c743c9d9\",\"type\":\"Scope\"},{\"id\":\"d56682ec-c09e-4743-aaf4-1a3aac4caa21\",\"type\":\"Scope\"},{\"id\":\"ff74d97f-43af-4b68-9f2a-b77ee6968c5d\",\"type\":\"Scope\"},{\"id\":\"1ec239c2-d7c9-4623-a91a-a9775856bb36\",\"type\":\"Scope\"},{\"id\":\"465a38f9-76ea-45b9-9f34-9e8b0d4b0b42\",\"type\":\"Scope\"},{\"id\":\"e383f46e-2787-4529-855e-0e479a3ffac0\",\"type\":\"Scope\"},{\"id\":\"024d486e-b451-40bb-833d-3e66d98c5c73\",\"type\":\"Scope\"},{\"id\":\"570282fd-fa5c-430d-a7fd-fc8dc98a9dca\",\"type\":\"Scope\"},{\"id\":\"0e263e50-5827-48a4-b97c-d940288653c7\",\"type\":\"Scope\"},{\"id\":\"c5366453-9fb0-48a5-a156-24f0c49a4b84\",\"type\":\"Scope\"},{\"id\":\"4e46008b-f24c-477d-8fff-7bb4ec7aafe0\",\"type\":\"Scope\"},{\"id\":\"204e0828-b5ca-4ad8-b9f3-f32a958e7cc4\",\"type\":\"Scope\"},{\"id\":\"a154be20-db9c-4678-8ab7-66f6cc099a59\",\"type\":\"Scope\"},{\"id\":\"b4e74841-8e56-480b-be8b-910348b18b4c\",\"type\":\"Scope\"},{\"id\":\"e1fe6dd8-ba31-4d61-89e7-88639da4683d\",\"type\":\"Scope\"},{\"id\":\"7b9103a5-4610-446b-9670-80643382c1fa\",\"type\":\"Scope\"},{\"id\":\"5df07973-7d5d-46ed-9847-1271055cbd51\",\"type\":\"Scope\"},{\"id\":\"b340eb25-3456-403f-be2f-af7a0d370277\",\"type\":\"Scope\"},{\"id\":\"a367ab51-6b49-43bf-a716-a1fb06d2a174\",\"type\":\"Scope\"},{\"id\":\"2b9c4092-424d-4249-948d-b43879977640\",\"type\":\"Scope\"},{\"id\":\"12466101-c9b8-439a-8589-dd09ee67e8e9\",\"type\":\"Scope\"},{\"id\":\"242b9d9e-ed24-4d09-9a52-f43769beb9d4\",\"type\":\"Scope\"},{\"id\":\"afb6c84b-06be-49af-80bb-8f3f77004eab\",\"type\":\"Scope\"},{\"id\":\"88d21fd4-8e5a-4c32-b5e2-4a1c95f34f72\",\"type\":\"Scope\"},{\"id\":\"c5ddf11b-c114-4886-8558-8a4e557cd52b\",\"type\":\"Scope\"},{\"id\":\"89fe6a52-be36-487e-b7d8-d061c450a026\",\"type\":\"Scope\"},{\"id\":\"02e97553-ed7b-43d0-ab3c-f8bace0d040c\",\"type\":\"Scope\"},{\"id\":\"8019c312-3263-48e6-825e-2b833497195b\",\"type\":\"Scope\"},{\"id\":\"5447fe39-cb82-4c1a-b977-520e67e724eb\",\"type\":\"Scope\"},{\"id\":\"17dde5bd-8c17-420f-a486-969730c1b827\",\"type\":\"Scope\"},{\"id\":\"0883f392-0a7a-443d-8c76-16a6d39c7b63\",\"type\":\"Scope\"},{\"id\":\"7b3f05d5-f68c-4b8d-8c59-a2ecd12f24af\",\"type\":\"Scope\"},{\"id\":\"0c5e8a55-87a6-4556-93ab-adc52c4d862d\",\"type\":\"Scope\"},{\"id\":\"44642bfe-8385-4adc-8fc6-fe3cb2c375c3\",\"type\":\"Scope\"},{\"id\":\"63dd7cd9-b489-4adf-a28c-ac38b9a0f962\",\"type\":\"Scope\"},{\"id\":\"87f447af-9fa4-4c32-9dfa-4a57a73d18ce\",\"type\":\"Scope\"},{\"id\":\"9d822255-d64d-4b7a-afdb-833b9a97ed02\",\"type\":\"Scope\"},{\"id\":\"ed68249d-017c-4df5-9113-e684c7f8760b\",\"type\":\"Scope\"},{\"id\":\"615e26af-c38a-4150-ae3e-c3b0d4cb1d6a\",\"type\":\"Scope\"},{\"id\":\"64ac0503-b4fa-45d9-b544-71a463f05da0\",\"type\":\"Scope\"},{\"id\":\"818c620a-27a9-40bd-a6a5-d96f7d610b4b\",\"type\":\"Scope\"},{\"id\":\"bac3b9c2-b516-4ef4-bd3b-c2ef73d8d804\",\"type\":\"Scope\"},{\"id\":\"11d4cd79-5ba5-460f-803f-e22c8ab85ccd\",\"type\":\"Scope\"},{\"id\":\"dfabfca6-ee36-4db2-8208-7a28381419b3\",\"type\":\"Scope\"},{\"id\":\"371361e4-b9e2-4a3f-8315-2a301a3b0a3d\",\"type\":\"Scope\"},{\"id\":\"367492fc-594d-4972-a9b5-0d58c622c91c\",\"type\":\"Scope\"},{\"id\":\"359e19a6-e3fa-4d7f-bcab-d28ec592b51e\",\"type\":\"Scope\"},{\"id\":\"2ef770a1-622a-47c4-93ee-28d6adbed3a0\",\"type\":\"Scope\"},{\"id\":\"2f233e90-164b-4501-8bce-31af2559a2d3\",\"type\":\"Scope\"},{\"id\":\"63589852-04e3-46b4-bae9-15d5b1050748\",\"type\":\"Scope\"},{\"id\":\"662ed50a-ac44-4eef-ad86-62eed9be2a29\",\"type\":\"Scope\"},{\"id\":\"b89f9189-71a5-4e70-b041-9887f0bc7e4a\",\"type\":\"Scope\"}]}]"));

			tObject.put("objectId", objectid);

			JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
			key.put("keyId", UUID.randomUUID().toString());
			key.put("customKeyIdentifier", null);
			key.put("startDate", "2017-06-09T07:13:10.4881411Z");

			keyValue = UUID.randomUUID().toString();
			key.put("value", keyValue);

			call = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
			// The response is closed at once to release the pooled connection; its status is not
			// checked.
			closeResponse(call.execute());
		} else {
			logger.log(Level.INFO, response.raw().toString());
		}
		call = service.getRawjson(urlString, query, headers);
		Response<ResponseBody> response2 = call.execute();
		// registerApp reads objectId and passwordCredentials from this object, and
		// createAzureADApp reads appId, displayName, identifierUris and replyUrls.
		JSONObject napp = new JSONObject(((ResponseBody) response2.body()).string());
		return napp;
	}

	/**
	 * Collects the base URLs under which this server may be reached and crosses them with
	 * redirectUris to build the reply URL list. If any exception escapes the outer try, the result
	 * is an empty array, because the array is filled only at the end.
	 */
	public static JSONArray getReplyURLs() {
		JSONArray replyUrls = new JSONArray();
		try {
			// A HashSet removes duplicate bases (for example when the host name and canonical name
			// are the same), so the output order is not fixed.
			HashSet<String> uniqueUrls = new HashSet<String>();
			JSONObject serverDetails = ProductHandler.getConnectionSettings();

			String port = serverDetails.optBoolean("SSL") ? serverDetails.getString("HTTPS")
					: serverDetails.getString("HTTP");
			String http = serverDetails.optBoolean("SSL") ? "https" : "http";
			uniqueUrls.add(http + "://" + "localhost" + ":" + port);
			InetAddress[] myHost = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for (InetAddress host : myHost) {
				try {
					// Each address is resolved again and kept only if it is IPv4. For it, the IP,
					// host name and canonical name are all added. A failure here is logged, and
					// only that address is skipped.
					InetAddress address = InetAddress.getByName(host.getHostAddress());
					if ((address instanceof java.net.Inet4Address)) {
						uniqueUrls.add(http + "://" + host.getHostAddress() + ":" + port);
						uniqueUrls.add(http + "://" + host.getHostName() + ":" + port);
						uniqueUrls.add(http + "://" + host.getCanonicalHostName() + ":" + port);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			uniqueUrls.add(http + "://" + InetAddress.getLocalHost().getHostName() + ":" + port);
			// With HA enabled, the master, slave and public IP entries are added even when blank,
			// while the virtual host name is added only when it is non-blank.
			if (HAHandler.isHAEnabled()) {
				JSONObject haDetails = HAHandler.getSettings(CommonUtil.getProductName());
				uniqueUrls.add(http + "://" + haDetails.optString("MASTER_SERVER_NAME") + ":" + port);
				uniqueUrls.add(http + "://" + haDetails.optString("SLAVE_SERVER_NAME") + ":" + port);
				uniqueUrls.add(http + "://" + haDetails.optString("PUBLIC_IP") + ":" + port);
				ArrayList<String> additionalUrls = new ArrayList<String>();
				if (StringUtils.isNotBlank(haDetails.optString("VIRTUAL_HOST_NAME"))) {
					uniqueUrls.add(http + "://" + haDetails.optString("VIRTUAL_HOST_NAME") + ":" + port);
				}
			}
			// Outer loop over paths, inner loop over bases; for example, 3 bases and 2 paths give
			// 6 URLs grouped by path.
			for (String redirectUri : redirectUris) {
				for (String uniqueUrl : uniqueUrls) {
					replyUrls.put(uniqueUrl + redirectUri);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return replyUrls;
	}

	/**
	 * Creates a service principal for the application's appId through a POST to servicePrincipals.
	 * On 201 it patches the principal by objectId and returns the parsed principal with a
	 * generated KEY_VALUE added. registerApp does not use the returned object.
	 */
	public static JSONObject linkServicePrincipal(JSONObject appDetails, JSONObject accountDetails) throws Exception {
		String graphEndpoint = MSRestAPIAuthentication.azureEnvironmentList
				.get(Office365Handler.getOptAzureEnvironment(accountDetails)).graphEndpoint();
		UserTokenCredentials credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2",
				accountDetails
						.optString("DOMAIN", accountDetails.getString("USER_NAME")
								.substring(accountDetails.getString("USER_NAME").indexOf("@") + 1)),
				accountDetails.getString("USER_NAME"), accountDetails.getString("PASSWORD"),
				MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)));
		String authToken = credentials.getToken(graphEndpoint);
		String baseUrl = graphEndpoint + accountDetails.getString("TENANT") + "/";
		String urlString = baseUrl + "servicePrincipals/";

		Map<String, String> headers = new HashMap();
		headers.put("authorization", "Bearer " + authToken);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		OkHttpClient httpClient = createOkHttpClient();
		Retrofit retrofit = new Retrofit.Builder().baseUrl(urlString).client(httpClient)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create())
				.build();
		JsonParser parser = new JsonParser();
		MSRestAPIInterface service = (MSRestAPIInterface) retrofit.create(MSRestAPIInterface.class);
		Map<String, String> query = new HashMap();
		query.put("api-version", "1.6");

		JSONObject tObject = new JSONObject();
		tObject.put("appId", appDetails.getString("appId"));

		Call<ResponseBody> call3 = service.post(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query,
				headers);
		Response<ResponseBody> response = call3.execute();
		JSONObject principal = null;
		// The body is parsed whenever present. On a non-201 status the returned object is whatever
		// the response body holds, and it is null when there is no body.
		if (response.body() != null) {
			principal = new JSONObject(((ResponseBody) response.body()).string());
		}
		String keyValue = UUID.randomUUID().toString();
		if (response.code() == 201) {
			String objectid = principal.getString("objectId");
			urlString = baseUrl + "servicePrincipals/" + objectid + "/";
			tObject = new JSONObject();
			tObject.put("objectId", objectid);
			UUID uuid = UUID.randomUUID();
			String guid = uuid.toString();
			JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
			key.put("keyId", guid);
			key.put("customKeyIdentifier", null);
			key.put("startDate", "2017-06-09T07:13:10.4881411Z");
			key.put("value", keyValue);

			// The PATCH body contains only the principal's objectId; the key built just above is
			// not part of it.
			call3 = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
			closeResponse(call3.execute());

			tObject.put("objectId", appDetails.getString("objectId"));
			query.put("api-version", "1.6");
			principal.put("KEY_VALUE", keyValue);
		}
		return principal;
	}

	/**
	 * PATCHes the application with appDetails sent unchanged as the body. It returns the parsed
	 * error body when there is one, and an empty object otherwise.
	 */
	public static JSONObject updateApp(JSONObject appDetails, JSONObject accountDetails) throws Exception {
		String objectid = appDetails.getString("objectId");
		UserTokenCredentials credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2",
				accountDetails
						.optString("DOMAIN", accountDetails.getString("USER_NAME")
								.substring(accountDetails.getString("USER_NAME").indexOf("@") + 1)),
				accountDetails.getString("USER_NAME"), accountDetails.getString("PASSWORD"),
				MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)));
		String authToken = credentials.getToken("https://graph.windows.net");
		String urlString = MSRestAPIAuthentication.azureEnvironmentList
				.get(Office365Handler.getOptAzureEnvironment(accountDetails)).graphEndpoint()
				+ accountDetails.getString("TENANT") + "/applications/";

		Map<String, String> headers = new HashMap();
		headers.put("authorization", "Bearer " + authToken);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		OkHttpClient httpClient = createOkHttpClient();
		Retrofit retrofit = new Retrofit.Builder().baseUrl(urlString).client(httpClient)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create())
				.build();
		JsonParser parser = new JsonParser();
		MSRestAPIInterface service = (MSRestAPIInterface) retrofit.create(MSRestAPIInterface.class);
		Map<String, String> query = new HashMap();
		query.put("api-version", "1.6");
		urlString = urlString + objectid + "/";
		// The URL ends in the application's objectId followed by '/', the same form that
		// isAzureAppPresent and validateAzureAdApp use.
		Call<ResponseBody> call3 = service.patch(parser.parse(appDetails.toString()).getAsJsonObject(), urlString,
				query, headers);
		Response<ResponseBody> response = call3.execute();
		JSONObject res = new JSONObject();
		if (response.errorBody() != null) {
			res = new JSONObject(((ResponseBody) response.errorBody()).string());
		} else {
			// After a successful PATCH that changed replyUrls, the stored APPLICATION_REPLY_URLS
			// for that application object id is updated to the array's JSON text, keeping the
			// database in step with Azure.
			if (appDetails.has("replyUrls")) {
				UpdateQueryImpl update = new UpdateQueryImpl("O365RestApiDetails");
				update.setCriteria(new Criteria(Column.getColumn("O365RestApiDetails", "APPLICATION_OBJECT_ID"),
						objectid, 0));
				update.setUpdateColumn("APPLICATION_REPLY_URLS", appDetails.optString("replyUrls"));
				CommonUtil.getPersistence(new boolean[0]).update(update);
			}
		}
		closeResponse(response);
		return res;
	}

	/**
	 * Uses the field names of stored account records (ACCOUNT_NAME and O365_ACCOUNT) instead of
	 * USER_NAME and TENANT. The tenant falls back to the domain part of ACCOUNT_NAME.
	 */
	public static boolean isAzureAppPresent(String objectId, JSONObject accountDetails) throws Exception {
		boolean isAppPresent = false;
		String graphEndpoint = MSRestAPIAuthentication.azureEnvironmentList
				.get(Office365Handler.getOptAzureEnvironment(accountDetails)).graphEndpoint();
		UserTokenCredentials credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2",
				accountDetails
						.optString("O365_ACCOUNT",
								accountDetails.getString("ACCOUNT_NAME")
										.substring(accountDetails.getString("ACCOUNT_NAME").indexOf("@") + 1)),
				accountDetails.getString("ACCOUNT_NAME"), accountDetails.getString("PASSWORD"),
				MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails)));
		String authToken = credentials.getToken(graphEndpoint);
		String urlString = graphEndpoint + accountDetails.getString("O365_ACCOUNT") + "/applications/";

		Map<String, String> headers = new HashMap();
		headers.put("authorization", "Bearer " + authToken);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		OkHttpClient httpClient = createOkHttpClient();
		Retrofit retrofit = new Retrofit.Builder().baseUrl(urlString).client(httpClient)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create())
				.build();

		MSRestAPIInterface service = (MSRestAPIInterface) retrofit.create(MSRestAPIInterface.class);
		Map<String, String> query = new HashMap();
		query.put("api-version", "1.6");
		urlString = urlString + objectId + "/";
		Call<ResponseBody> call3 = service.getRawjson(urlString, query, headers);
		Response<ResponseBody> response = call3.execute();
		// Only a 2xx status with a body counts as present; a 404 and any other failure status both
		// give false. Exceptions thrown while getting the token or sending the request propagate
		// to the caller.
		if ((response.isSuccessful()) && (response.body() != null)) {
			isAppPresent = true;
		}
		closeResponse(response);
		return isAppPresent;
	}

	/**
	 * Closes whichever response body exists so OkHttp can return the connection to its pool;
	 * skipping this can leak connections.
	 */
	private static void closeResponse(Response<ResponseBody> response) {
		if (response.body() != null) {
			response.body().close();
		}
		if (response.errorBody() != null) {
			response.errorBody().close();
		}
	}

	public static JSONObject getRestApiDetailsByUser(String userName) {
		JSONObject restDetails = null;
		try {
			List<String> tables = new ArrayList();
			tables.add("O365AccountConfiguration");
			tables.add("O365Domains");
			tables.add("O365RestAPIDetails");
			Criteria c = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"),
					userName.substring(userName.indexOf("@") + 1), 0, false);
			c = c.and(new Criteria(Column.getColumn("O365AccountConfiguration", "REST_API_AUTH_ENABLED"), Boolean.valueOf(true), 0));
			DataObject account = CommonUtil.getPersistence(new boolean[0]).get(tables, c);
			// Only the first row of each table is read, so when several accounts match, the choice
			// depends on the order the persistence layer returns.
			if (!account.isEmpty()) {
				restDetails = new JSONObject();
				Row r = account.getFirstRow("O365RestAPIDetails");
				restDetails.put("APPLICATION_ID", r.get("APPLICATION_ID"));
				restDetails.put("APPLICATION_SECRET", r.get("APPLICATION_SECRET"));
				restDetails.put("O365_ACCOUNT", account.getFirstRow("O365AccountConfiguration").get("O365_ACCOUNT"));
				restDetails.put("AZURE_ENVIRONMENT", account.getFirstRow("O365AccountConfiguration").get("AZURE_ENVIRONMENT"));

			} else {
				tables = new ArrayList();
				tables.add("O365AccountConfiguration");
				tables.add("O365Users");
				tables.add("O365RestAPIDetails");
				c = new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), userName, 0, false);
				c = c.and(new Criteria(Column.getColumn("O365AccountConfiguration", "REST_API_AUTH_ENABLED"),
						Boolean.valueOf(true), 0));
				account = CommonUtil.getPersistence(new boolean[0]).get(tables, c);
				if (!account.isEmpty()) {
					restDetails = new JSONObject();
					Row r = account.getFirstRow("O365RestAPIDetails");
					restDetails.put("APPLICATION_ID", r.get("APPLICATION_ID"));
					restDetails.put("APPLICATION_SECRET", r.get("APPLICATION_SECRET"));
					restDetails.put("O365_ACCOUNT", account.getFirstRow("O365AccountConfiguration").get("O365_ACCOUNT"));
					restDetails.put("AZURE_ENVIRONMENT", account.getFirstRow("O365AccountConfiguration").get("AZURE_ENVIRONMENT"));
				}
			}
		} catch (Exception ex) {
			// Errors are only logged, so callers see null both for "no match" and for a failed
			// lookup.
			ex.printStackTrace();
		}
		return restDetails;
	}

	/**
	 * Returns the stored details when a joined row exists; otherwise it registers a new
	 * application, which makes network calls and writes a row.
	 */
	public static JSONObject checkAndCreateAzureADApp(Long accountId) throws Exception {
		JSONObject restAPIDetails = getRestAPIDetailsByAccoundId(accountId);
		if (restAPIDetails == null) {
			restAPIDetails = createAzureADApp(accountId.longValue());
		}
		return restAPIDetails;
	}

	/**
	 * Accounts whose stored app is missing from Azure, and accounts without stored details, have
	 * their app status set to null and REST auth enabled.
	 */
	public static void checkAndUpdateAppStatus() {
		try {
			JSONArray accounts = Office365Handler.getAccountDetails();
			// A single try surrounds the whole loop, so an exception for one account, for example
			// from the token request in isAzureAppPresent, stops processing of every remaining
			// account.
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.getJSONObject(i);
				Long accountId = Long.valueOf(account.getLong("O365_ACCOUNT_ID"));
				JSONObject restAPIDetails = getRestAPIDetailsByAccoundId(accountId);
				if (restAPIDetails != null) {
					if (!isAzureAppPresent(restAPIDetails.getString("APPLICATION_OBJECT_ID"), account)) {
						azureAppAccessGranted(restAPIDetails, null);
					}
				} else {
					restAPIDetails = new JSONObject();
					restAPIDetails.put("O365_ACCOUNT_ID", accountId);
					azureAppAccessGranted(restAPIDetails, null);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Recomputes this server's reply URLs and overwrites the replyUrls of every stored application
	 * with them.
	 */
	public static void updateReplyURLS() {
		try {
			JSONArray accounts = Office365Handler.getAccountDetails();
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.getJSONObject(i);
				Long accountId = Long.valueOf(account.getLong("O365_ACCOUNT_ID"));
				// updateApp builds credentials and URLs from USER_NAME and TENANT, so those keys
				// are copied from the stored field names first.
				account.put("USER_NAME", account.get("ACCOUNT_NAME"));
				account.put("TENANT", account.get("O365_ACCOUNT"));
				JSONObject restAPIDetails = getRestAPIDetailsByAccoundId(accountId);
				if (restAPIDetails != null) {
					JSONArray replyUrls = getReplyURLs();
					JSONObject appDetails = new JSONObject();
					appDetails.put("objectId", restAPIDetails.get("APPLICATION_OBJECT_ID"));
					appDetails.put("replyUrls", replyUrls);
					// An empty list is not sent, so an application keeps its existing reply URLs
					// when this server's addresses could not be resolved.
					if (replyUrls.length() > 0) {
						updateApp(appDetails, account);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Registers a new application for the account, persists it as an O365RestAPIDetails row, and
	 * returns a summary for the caller. REST auth is reported as not yet enabled, and an
	 * admin-consent URL is included.
	 */
	public static JSONObject createAzureADApp(long accountId) throws Exception {
		JSONObject account = Office365Handler.getAccountDetails(Long.valueOf(accountId));
		account.put("USER_NAME", account.get("ACCOUNT_NAME"));

		JSONObject restAPIDetails = new JSONObject();
		JSONObject napp = registerApp(account);
		DataObject appObj = new WritableDataObject();
		Row appRow = new Row("O365RestAPIDetails");
		appRow.set("O365_ACCOUNT_ID", Long.valueOf(accountId));
		appRow.set("APPLICATION_NAME", napp.opt("displayName"));
		appRow.set("APPLICATION_OBJECT_ID", napp.getString("objectId"));
		appRow.set("APPLICATION_ID", napp.getString("appId"));
		// SECRET is the client secret that registerApp generated; it is stored only in this row
		// and is not part of the returned summary.
		appRow.set("APPLICATION_SECRET", napp.getString("SECRET"));
		// getString on a JSON array value yields its JSON text, so identifierUris and replyUrls
		// are stored as serialized arrays.
		appRow.set("APPLICATION_URI", napp.getString("identifierUris"));
		appRow.set("APPLICATION_REPLY_URLS", napp.getString("replyUrls"));
		appRow.set("APPLICATION_PROPERTIES", napp.toString());
		appObj.addRow(appRow);
		CommonUtil.getPersistence(new boolean[0]).update(appObj);
		restAPIDetails.put("APPLICATION_NAME", napp.opt("displayName"));
		restAPIDetails.put("APPLICATION_OBJECT_ID", napp.getString("objectId"));
		restAPIDetails.put("APPLICATION_ID", napp.getString("appId"));
		restAPIDetails.put("APPLICATION_REPLY_URLS", napp.getString("replyUrls"));
		restAPIDetails.put("O365_ACCOUNT_ID", accountId);
		restAPIDetails.put("O365_ACCOUNT", account.getString("O365_ACCOUNT"));
		restAPIDetails.put("USER_NAME", account.getString("ACCOUNT_NAME"));
		restAPIDetails.put("REST_API_AUTH_ENABLED", false);
		restAPIDetails.put("REST_API_AUTH_STATUS", false);
		restAPIDetails.put("CONSENT_URL", "https://login.microsoftonline.com/" + account.getString("O365_ACCOUNT")
				+ "/adminconsent?client_id=" + napp.getString("appId") + "&login_hint=" + URLEncoder.encode(account.getString("USER_NAME"), "UTF-8"));
		restAPIDetails.put("IS_NEW_APP", true);
		return restAPIDetails;
	}

	/**
	 * Joins account configuration with stored application details for one account id and returns
	 * null when the join yields nothing. The application secret is not included.
	 */
	public static JSONObject getRestAPIDetailsByAccoundId(Long accountID) throws Exception {
		JSONObject restDetails = null;
		List<String> tables = new ArrayList();
		tables.add("O365AccountConfiguration");
		tables.add("O365RestAPIDetails");
		Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountID, 0, false);
		DataObject account = CommonUtil.getPersistence(new boolean[0]).get(tables, c);
		if (!account.isEmpty()) {
			restDetails = new JSONObject();
			Row r = account.getFirstRow("O365RestAPIDetails");
			Row accountRow = account.getFirstRow("O365AccountConfiguration");
			restDetails.put("APPLICATION_ID", r.get("APPLICATION_ID"));
			restDetails.put("APPLICATION_NAME", r.get("APPLICATION_NAME"));
			restDetails.put("APPLICATION_OBJECT_ID", r.get("APPLICATION_OBJECT_ID"));
			restDetails.put("APPLICATION_REPLY_URLS", r.get("APPLICATION_REPLY_URLS"));
			restDetails.put("O365_ACCOUNT_ID", accountRow.get("O365_ACCOUNT_ID"));

			restDetails.put("REST_API_AUTH_ENABLED", accountRow.get("REST_API_AUTH_ENABLED"));
			// REST_API_AUTH_STATUS is filled from the same REST_API_AUTH_ENABLED column, so the
			// two keys always agree in this result.
			restDetails.put("REST_API_AUTH_STATUS", accountRow.get("REST_API_AUTH_ENABLED"));
			restDetails.put("IS_NEW_APP", false);
			restDetails.put("AZURE_AD_APP_STATUS", accountRow.get("AZURE_AD_APP_STATUS"));
			restDetails.put("O365_ACCOUNT", accountRow.get("O365_ACCOUNT"));
			restDetails.put("USER_NAME", accountRow.get("ACCOUNT_NAME"));
			restDetails.put("AZURE_ENVIRONMENT", accountRow.get("AZURE_ENVIRONMENT"));
			// String.valueOf turns a null account name into the text "null" before encoding; the
			// consent URL also carries a fixed state value.
			restDetails.put("CONSENT_URL", "https://login.microsoftonline.com/" + accountRow.get("O365_ACCOUNT")
					+ "/adminconsent?client_id=" + r.get("APPLICATION_ID") + "&state=12345&login_hint="
					+ URLEncoder.encode(String.valueOf(accountRow.get("ACCOUNT_NAME")), "UTF-8"));
		}
		return restDetails;
	}

	/**
	 * Validation must run first. It fetches the application with the supplied credentials and
	 * fills APPLICATION_PROPERTIES, name, reply URLs and URI into restAppDetails, which the insert
	 * path below reads.
	 */
	public static void updateAzureADApp(JSONObject restAppDetails) throws Exception {
		validateAzureAdApp(restAppDetails);
		// With no stored application, a new details row is added and the account status is set to
		// CREATED, both written in one update. Otherwise the existing row is updated from
		// restAppDetails.
		if (getRestAPIDetailsByAccoundId(Long.valueOf(restAppDetails.getLong("O365_ACCOUNT_ID"))) == null) {
			Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
					restAppDetails.get("O365_ACCOUNT_ID"), 0);
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("O365AccountConfiguration", crit);
			Row accRow = dataObject.getRow("O365AccountConfiguration", crit);
			JSONObject napp = restAppDetails.getJSONObject("APPLICATION_PROPERTIES");
			Row appRow = new Row("O365RestAPIDetails");
			appRow.set("O365_ACCOUNT_ID", restAppDetails.get("O365_ACCOUNT_ID"));
			appRow.set("APPLICATION_NAME", napp.opt("displayName"));
			appRow.set("APPLICATION_OBJECT_ID", napp.getString("objectId"));
			appRow.set("APPLICATION_ID", napp.getString("appId"));
			appRow.set("APPLICATION_SECRET", restAppDetails.getString("APPLICATION_SECRET"));
			appRow.set("APPLICATION_URI", napp.getString("identifierUris"));
			appRow.set("APPLICATION_REPLY_URLS", napp.getString("replyUrls"));
			appRow.set("APPLICATION_PROPERTIES", napp.toString());
			accRow.set("AZURE_AD_APP_STATUS", "CREATED");
			dataObject.addRow(appRow);
			dataObject.updateRow(accRow);
			CommonUtil.getPersistence(new boolean[0]).update(dataObject);
		} else {
			Criteria c = new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"),
					restAppDetails.get("O365_ACCOUNT_ID"), 0);
			CommonUtil.updateRow("O365RestAPIDetails", c, restAppDetails);
		}
		// REST auth is enabled here and again inside azureAppAccessGranted, whose SUCCESS status
		// replaces the CREATED value written above.
		Office365Handler.enableRestAPIAuth(Long.valueOf(restAppDetails.getLong("O365_ACCOUNT_ID")), true);
		azureAppAccessGranted(restAppDetails, "SUCCESS");
	}

	/**
	 * Checks user-supplied application id and secret by requesting an app-only token and reading
	 * the application. It requires the application to list at least one of this server's
	 * non-localhost reply URLs. Failures are reported as exceptions whose messages are message
	 * keys.
	 */
	private static void validateAzureAdApp(JSONObject restAppDetails) throws Exception {
		try {
			JSONObject account = Office365Handler.getAccountDetails(Long.valueOf(restAppDetails.getLong("O365_ACCOUNT_ID")));
			String graphEndpoint = MSRestAPIAuthentication.azureEnvironmentList
					.get(Office365Handler.getOptAzureEnvironment(account)).graphEndpoint();
			account.put("USER_NAME", account.get("ACCOUNT_NAME"));
			ApplicationTokenCredentials credentials = new ApplicationTokenCredentials(
					restAppDetails.getString("APPLICATION_ID"),
					account.getString("O365_ACCOUNT"), restAppDetails.getString("APPLICATION_SECRET"),
					MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)));
			String authToken = credentials.getToken(graphEndpoint);

			JSONArray replyURLS = getReplyURLs();

			String urlString = graphEndpoint + account.getString("O365_ACCOUNT") + "/applications/";

			Map<String, String> headers = new HashMap();
			headers.put("authorization", "Bearer " + authToken);
			headers.put("Accept", "application/json");
			headers.put("Content-Type", "application/json");
			OkHttpClient httpClient = createOkHttpClient();
			Retrofit retrofit = new Retrofit.Builder().baseUrl(urlString).client(httpClient)
					.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
					.addConverterFactory(GsonConverterFactory.create()).build();

			MSRestAPIInterface service = (MSRestAPIInterface) retrofit.create(MSRestAPIInterface.class);
			Map<String, String> query = new HashMap();
			query.put("api-version", "1.6");
			urlString = urlString + restAppDetails.getString("APPLICATION_OBJECT_ID") + "/";
			Call<ResponseBody> call3 = service.getRawjson(urlString, query, headers);
			Response<ResponseBody> response = call3.execute();
			if ((response.isSuccessful()) && (response.body() != null)) {
				JSONObject app = new JSONObject(((ResponseBody) response.body()).string());
				JSONArray appReplyUrls = app.getJSONArray("replyUrls");
				boolean urlMatched = false;
				// The match ignores case. For example, if this server yields localhost and host1
				// URLs and the application lists only the localhost one, no match is found and the
				// reply-URL error is thrown.
				for (int i = 0; i < replyURLS.length(); i++) {
					for (int j = 0; j < appReplyUrls.length(); j++) {
						if ((appReplyUrls.getString(j).equalsIgnoreCase(replyURLS.getString(i))) && (!urlMatched)) {
							if (!replyURLS.getString(i).toLowerCase().contains("://localhost:")) {
								urlMatched = true;
								break;
							}
						}
					}
					if (urlMatched) {
						break;
					}
				}
				if (!urlMatched) {
					throw new Exception("o365.admin.office_365_stgs.restapi_details_reply_url_must_match");
				}
				// On success the fetched application and its name, reply URLs and identifier URIs
				// are written back into the caller's object.
				restAppDetails.put("APPLICATION_PROPERTIES", app);
				restAppDetails.put("APPLICATION_NAME", app.get("displayName"));
				restAppDetails.put("APPLICATION_REPLY_URLS", app.get("replyUrls"));
				restAppDetails.put("APPLICATION_URI", app.get("identifierUris"));
			} else {
				throw new Exception("o365.admin.office_365_stgs.restapi_details_update_error");
			}
		} catch (IOException io) {
			io.printStackTrace();
			throw new Exception("o365.admin.office_365_stgs.restapi_details_credential_error");
		} catch (Exception e) {
			e.printStackTrace();
			// Only the reply-URL key passes through unchanged; every other exception, including
			// the update-error thrown above, becomes the generic update-error key.
			if ("o365.admin.office_365_stgs.restapi_details_reply_url_must_match".equals(e.getMessage())) {
				throw e;
			}
			throw new Exception("o365.admin.office_365_stgs.restapi_details_update_error");
		}
	}

	/**
	 * Sets AZURE_AD_APP_STATUS for the account to status, where null clears it, and then enables
	 * REST API authentication for that account.
	 */
	public static void azureAppAccessGranted(JSONObject restDetails, String status) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("O365AccountConfiguration");
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
				restDetails.get("O365_ACCOUNT_ID"), 0));
		updateQuery.setUpdateColumn("AZURE_AD_APP_STATUS", status);

		CommonUtil.getPersistence(new boolean[0]).update(updateQuery);
		Office365Handler.enableRestAPIAuth(Long.valueOf(restDetails.getLong("O365_ACCOUNT_ID")), true);
	}

	/**
	 * Builds a new client on every call, with an HTTP proxy taken from the stored SERVER_NAME and
	 * PORT when PSNativeHandler reports a proxy as configured; no proxy authentication is set
	 * here.
	 */
	public static OkHttpClient createOkHttpClient() throws Exception {
		try {
			if (PSNativeHandler.proxyConfigured) {
				JSONObject proxySettings = ProxyHandler.getProxySettings();
				return new OkHttpClient().newBuilder()
						.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"),
								proxySettings.getInt("PORT"))))
						.build();
			}
			return new OkHttpClient().newBuilder().build();
		} catch (Exception e) {
			e.printStackTrace();
			// The rethrown exception keeps only the original message, so the cause and original
			// type are lost to callers.
			throw new Exception(e.getMessage());
		}
	}
}
