/*
 * Manages the Azure application that each Office 365 account uses for Graph access, and makes
 * directory and Graph calls for those accounts. Setting up an app runs createAzureADApp, then
 * registerApp, which calls createNewApp, linkServicePrincipal and updateApp, and then stores one
 * O365RestAPIDetails row; updateAzureADApp instead validates and stores an app the caller
 * supplies. Both paths end in azureAppAccessGranted, which gives the app a directory role through
 * checkAndAddRoleToApplication, records the status and enables REST auth. Per-account app details
 * are loaded from the database into restApiCache, a map that is rebuilt lazily and emptied after
 * role changes. Plain Graph calls go through makeRestCall, and app-management calls build per-call
 * Retrofit clients that share the proxy choice of createOkHttpClient.
 */
package com.calvodex.o365.server.msrestapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.powershell.NativeListener;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIService;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.restapi.RestMethod;
import com.microsoft.azure.AzureEnvironment;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class MSRestAPIHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Paths added to every base server URL in getReplyURLs. Each path yields one reply URL per
     * base URL, so adding a path here adds as many registered URLs as there are base URLs.
     */
    private static String[] redirectUris = new String[]{
            "/webclient/GrantAccess",
            "/webclient/VerifyUser",
            "/AADAppGrant.do"
    };

    /**
     * Maps an account id to that account's app details, and updateRestApiCache builds it in one
     * pass. It is volatile so that a null set by clearRestApiCache, or a newly built map, is seen
     * by all threads. Readers copy it to a local first, because it can become null at any moment.
     */
    private static volatile ConcurrentHashMap<Long, JSONObject> restApiCache = null;
    
    
    /**
     * Builds a new array on every call, so a caller may change it or embed it without affecting
     * others. It holds three resource entries, each with a resourceAppId and a resourceAccess list
     * whose items carry an id and a type of Role or Scope. createNewApp and updateAppPermissions
     * send it as the app's requiredResourceAccess, and getScopesOwnedByAppication later reads
     * these ids back from the stored app properties.
     */
    public static JSONArray getRequiredResourceAccess() throws JSONException {
    	
        return new JSONArray("[{\"resourceAppId\":\"00000002-0000-0000-c000-000000000000\",\"resourceAccess\":[{\"id\":\"abefe9df-d5a9-41c6-a60b-27b38eac3efb\",\"type\":\"Role\"},{\"id\":\"78c8a3c8-a07e-4b9e-af1b-b5ccab50a175\",\"type\":\"Role\"},{\"id\":\"1138cb37-bd11-4084-a2b7-9f71582aeddb\",\"type\":\"Role\"},{\"id\":\"9728c0c4-a06b-4e0e-8d1b-3d694e8ec207\",\"type\":\"Role\"},{\"id\":\"824c81eb-e3f8-4ee6-8f6d-de7f50d565b7\",\"type\":\"Role\"},{\"id\":\"1cda74f2-2616-4834-b122-5cb1b07f8a59\",\"type\":\"Role\"},{\"id\":\"311a71cc-e848-46a1-bdf8-97ff7156d8e6\",\"type\":\"Scope\"},{\"id\":\"cba73afc-7f69-4d86-8450-4978e04ecd1a\",\"type\":\"Scope\"},{\"id\":\"a42657d6-7f20-40e3-b6f0-cee03008a62a\",\"type\":\"Scope\"},{\"id\":\"78c8a3c8-a07e-4b9e-af1b-b5ccab50a175\",\"type\":\"Scope\"},{\"id\":\"970d6fa6-214a-4a9b-8513-08fad511e2fd\",\"type\":\"Scope\"},{\"id\":\"c582532d-9d9e-43bd-a97c-2667a28ce295\",\"type\":\"Scope\"},{\"id\":\"2d05a661-f651-4d57-a595-489c91eda336\",\"type\":\"Scope\"}]},{\"resourceAppId\":\"00000003-0000-0000-c000-000000000000\",\"resourceAccess\":[{\"id\":\"6e472fd1-ad78-48da-a0f0-97ab2c6b769e\",\"type\":\"Role\"},{ \"id\": \"b0afded3-3588-46d8-8b3d-9842eff778da\", \"type\": \"Role\" },{\"id\":\"741f803b-c850-494e-b5df-cde7c675a1ca\",\"type\":\"Role\"},{\"id\":\"1138cb37-bd11-4084-a2b7-9f71582aeddb\",\"type\":\"Role\"},{\"id\":\"19dbc75e-c2e2-444c-a770-ec69d8559fc7\",\"type\":\"Role\"},{\"id\":\"62a82d76-70ea-41e2-9197-370581804d09\",\"type\":\"Role\"},{\"id\":\"6918b873-d17a-4dc1-b314-35f528134491\",\"type\":\"Role\"},{\"id\":\"ef54d2bf-783f-4e0f-bca1-3210c0444d99\",\"type\":\"Role\"},{\"id\":\"b633e1c5-b582-4048-a93e-9f11b44c7e96\",\"type\":\"Role\"},{\"id\":\"e2a3a72e-5f79-4c64-b1b1-878b674786c9\",\"type\":\"Role\"},{\"id\":\"658aa5d8-239f-45c4-aa12-864f4fc7e490\",\"type\":\"Role\"},{\"id\":\"230c1aed-a721-4c5d-9cb4-a90514e508ef\",\"type\":\"Role\"},{\"id\":\"75359482-378d-4052-8f01-80520e7db3cd\",\"type\":\"Role\"},{\"id\":\"09850681-111b-4a89-9bed-3f2cae46d706\",\"type\":\"Role\"},{\"id\":\"7e05723c-0bb0-42da-be95-ae9f08a6e53c\",\"type\":\"Role\"},{\"id\":\"0c458cef-11f3-48c2-a568-c66751c238c0\",\"type\":\"Role\"},{\"id\":\"6931bccd-447a-43d1-b442-00a195474933\",\"type\":\"Role\"},{\"id\":\"d1808e82-ce13-47af-ae0d-f9b254e6d58a\",\"type\":\"Role\"},{\"id\":\"f431cc63-a2de-48c4-8054-a34bc093af84\",\"type\":\"Role\"},{\"id\":\"0d22204b-6cad-4dd0-8362-3e3f2ae699d9\",\"type\":\"Role\"},{\"id\":\"9bc431c3-b8bc-4a8d-a219-40f10f92eff6\",\"type\":\"Role\"},{\"id\":\"9492366f-7969-46a4-8d15-ed1a20078fff\",\"type\":\"Role\"},{\"id\":\"b528084d-ad10-4598-8b93-929746b4d7d6\",\"type\":\"Role\"},{\"id\":\"8f6a01e7-0391-4ee5-aa22-a3af122cef27\",\"type\":\"Scope\"},{\"id\":\"f6a3db3e-f7e8-4ed2-a414-557c8c9830be\",\"type\":\"Scope\"},{\"id\":\"14dad69e-099b-42c9-810b-d002981feec1\",\"type\":\"Scope\"},{\"id\":\"64a6cdd6-aab1-4aaf-94b8-3cc8405e90d0\",\"type\":\"Scope\"},{\"id\":\"2219042f-cab5-40cc-b0d2-16b1540b4c5f\",\"type\":\"Scope\"},{\"id\":\"f45671fb-e0fe-4b4b-be20-3d3ce43f1bcb\",\"type\":\"Scope\"},{\"id\":\"ba47897c-39ec-4d83-8086-ee8256fa737d\",\"type\":\"Scope\"},{\"id\":\"7427e0e9-2fba-42fe-b0c0-848c9e6a8182\",\"type\":\"Scope\"},{\"id\":\"37f7f235-527c-4136-accd-4a02d197296e\",\"type\":\"Scope\"},{\"id\":\"205e70e5-aba6-4c52-a976-6d2d46c48043\",\"type\":\"Scope\"},{\"id\":\"863451e7-0667-486c-a5d6-d135439485f0\",\"type\":\"Scope\"},{\"id\":\"df85f4d6-205c-4ac5-a5ea-6bf408dba283\",\"type\":\"Scope\"},{\"id\":\"5c28f0bf-8a70-41f1-8ab2-9032436ddb65\",\"type\":\"Scope\"},{\"id\":\"10465720-29dd-4523-a11a-6a75c743c9d9\",\"type\":\"Scope\"},{\"id\":\"d56682ec-c09e-4743-aaf4-1a3aac4caa21\",\"type\":\"Scope\"},{\"id\":\"ff74d97f-43af-4b68-9f2a-b77ee6968c5d\",\"type\":\"Scope\"},{\"id\":\"1ec239c2-d7c9-4623-a91a-a9775856bb36\",\"type\":\"Scope\"},{\"id\":\"465a38f9-76ea-45b9-9f34-9e8b0d4b0b42\",\"type\":\"Scope\"},{\"id\":\"e383f46e-2787-4529-855e-0e479a3ffac0\",\"type\":\"Scope\"},{\"id\":\"024d486e-b451-40bb-833d-3e66d98c5c73\",\"type\":\"Scope\"},{\"id\":\"570282fd-fa5c-430d-a7fd-fc8dc98a9dca\",\"type\":\"Scope\"},{\"id\":\"0e263e50-5827-48a4-b97c-d940288653c7\",\"type\":\"Scope\"},{\"id\":\"c5366453-9fb0-48a5-a156-24f0c49a4b84\",\"type\":\"Scope\"},{\"id\":\"4e46008b-f24c-477d-8fff-7bb4ec7aafe0\",\"type\":\"Scope\"},{\"id\":\"204e0828-b5ca-4ad8-b9f3-f32a958e7cc4\",\"type\":\"Scope\"},{\"id\":\"a154be20-db9c-4678-8ab7-66f6cc099a59\",\"type\":\"Scope\"},{\"id\":\"b4e74841-8e56-480b-be8b-910348b18b4c\",\"type\":\"Scope\"},{\"id\":\"e1fe6dd8-ba31-4d61-89e7-88639da4683d\",\"type\":\"Scope\"},{\"id\":\"7b9103a5-4610-446b-9670-80643382c1fa\",\"type\":\"Scope\"},{\"id\":\"5df07973-7d5d-46ed-9847-1271055cbd51\",\"type\":\"Scope\"},{\"id\":\"b340eb25-3456-403f-be2f-af7a0d370277\",\"type\":\"Scope\"},{\"id\":\"a367ab51-6b49-43bf-a716-a1fb06d2a174\",\"type\":\"Scope\"},{\"id\":\"2b9c4092-424d-4249-948d-b43879977640\",\"type\":\"Scope\"},{\"id\":\"12466101-c9b8-439a-8589-dd09ee67e8e9\",\"type\":\"Scope\"},{\"id\":\"242b9d9e-ed24-4d09-9a52-f43769beb9d4\",\"type\":\"Scope\"},{\"id\":\"afb6c84b-06be-49af-80bb-8f3f77004eab\",\"type\":\"Scope\"},{\"id\":\"88d21fd4-8e5a-4c32-b5e2-4a1c95f34f72\",\"type\":\"Scope\"},{\"id\":\"c5ddf11b-c114-4886-8558-8a4e557cd52b\",\"type\":\"Scope\"},{\"id\":\"89fe6a52-be36-487e-b7d8-d061c450a026\",\"type\":\"Scope\"},{\"id\":\"02e97553-ed7b-43d0-ab3c-f8bace0d040c\",\"type\":\"Scope\"},{\"id\":\"8019c312-3263-48e6-825e-2b833497195b\",\"type\":\"Scope\"},{\"id\":\"5447fe39-cb82-4c1a-b977-520e67e724eb\",\"type\":\"Scope\"},{\"id\":\"17dde5bd-8c17-420f-a486-969730c1b827\",\"type\":\"Scope\"},{\"id\":\"0883f392-0a7a-443d-8c76-16a6d39c7b63\",\"type\":\"Scope\"},{\"id\":\"7b3f05d5-f68c-4b8d-8c59-a2ecd12f24af\",\"type\":\"Scope\"},{\"id\":\"0c5e8a55-87a6-4556-93ab-adc52c4d862d\",\"type\":\"Scope\"},{\"id\":\"44642bfe-8385-4adc-8fc6-fe3cb2c375c3\",\"type\":\"Scope\"},{\"id\":\"63dd7cd9-b489-4adf-a28c-ac38b9a0f962\",\"type\":\"Scope\"},{\"id\":\"87f447af-9fa4-4c32-9dfa-4a57a73d18ce\",\"type\":\"Scope\"},{\"id\":\"9d822255-d64d-4b7a-afdb-833b9a97ed02\",\"type\":\"Scope\"},{\"id\":\"ed68249d-017c-4df5-9113-e684c7f8760b\",\"type\":\"Scope\"},{\"id\":\"615e26af-c38a-4150-ae3e-c3b0d4cb1d6a\",\"type\":\"Scope\"},{\"id\":\"64ac0503-b4fa-45d9-b544-71a463f05da0\",\"type\":\"Scope\"},{\"id\":\"818c620a-27a9-40bd-a6a5-d96f7d610b4b\",\"type\":\"Scope\"},{\"id\":\"bac3b9c2-b516-4ef4-bd3b-c2ef73d8d804\",\"type\":\"Scope\"},{\"id\":\"11d4cd79-5ba5-460f-803f-e22c8ab85ccd\",\"type\":\"Scope\"},{\"id\":\"dfabfca6-ee36-4db2-8208-7a28381419b3\",\"type\":\"Scope\"},{\"id\":\"371361e4-b9e2-4a3f-8315-2a301a3b0a3d\",\"type\":\"Scope\"},{\"id\":\"367492fc-594d-4972-a9b5-0d58c622c91c\",\"type\":\"Scope\"},{\"id\":\"359e19a6-e3fa-4d7f-bcab-d28ec592b51e\",\"type\":\"Scope\"},{\"id\":\"2ef770a1-622a-47c4-93ee-28d6adbed3a0\",\"type\":\"Scope\"},{\"id\":\"2f233e90-164b-4501-8bce-31af2559a2d3\",\"type\":\"Scope\"},{\"id\":\"63589852-04e3-46b4-bae9-15d5b1050748\",\"type\":\"Scope\"},{\"id\":\"662ed50a-ac44-4eef-ad86-62eed9be2a29\",\"type\":\"Scope\"},{\"id\":\"b89f9189-71a5-4e70-b041-9887f0bc7e4a\",\"type\":\"Scope\"}]},{\"resourceAppId\": \"c5393580-f805-4401-95e8-94b7a6ef2fc2\", \"resourceAccess\": [{\"id\": \"e2cea78f-e743-4d8f-a16a-75b629a038ae\", \"type\": \"Role\"} ] }]");
       
    }
    
    /**
     * Signs in with the account's user credentials and asks the directory endpoint, with
     * api-version 1.6, for the memberships of the signed-in user. Returns true when any entry is a
     * directory role named Company Administrator; both the type and the name are compared ignoring
     * case. The loop keeps scanning after a match, which does not change the result. Any failure
     * is rethrown as an MSRestAPIException with code 0 that wraps the cause.
     */
    public static boolean isGlobalAdmin(JSONObject credential) throws Exception {
        boolean isGlobalAdmin = false;
        UserTokenCredentials cred = null;
        String token = null;
        try {

            cred = MSRestAPIAuthentication.getToken(credential, null, false);
            // The endpoint comes from the AzureEnvironment of the account's configured cloud. The
            // relative path below is appended to it with no separator added.
            String endPoint = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential)).graphEndpoint();
            token = cred.getToken(endPoint);
            String url = endPoint + "myorganization/me/memberOf?api-version=1.6";
            String response = makeRestCall(url, token, "GET", null);
            JSONObject obj = new JSONObject(response);
            JSONArray logs = obj.optJSONArray("value");
            for (int i = 0; i < logs.length(); i++) {
                JSONObject value = logs.getJSONObject(i);
                if (value.optString("odata.type").equalsIgnoreCase("Microsoft.DirectoryServices.DirectoryRole") && value.optString("displayName").equalsIgnoreCase("Company Administrator")) {
                    isGlobalAdmin = true;
                }
            }
            return isGlobalAdmin;
        } catch (Exception e) {
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
    }

    /**
     * Runs the same Company Administrator check as isGlobalAdmin, but with an app-only token. The
     * token is built from the application id and secret stored for the account's O365_ACCOUNT_ID
     * in O365RestApiDetails. The user checked is the credential's ACCOUNT_NAME, not a signed-in
     * user, so this works without the user's password. Any failure, including a missing app row,
     * is rethrown wrapped with code 0.
     */
    public static boolean checkGlobalAdminWithApp(JSONObject credential) throws Exception {
        boolean isGlobalAdmin = false;
        try {
            Long accountId = (Long) credential.getLong("O365_ACCOUNT_ID");
            JSONObject account = Office365Handler.getAccountDetails(accountId);
            String graphEndpoint = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)).graphEndpoint();
            Row restApiRow = (Row) CommonUtil.getPersistence().get("O365RestApiDetails", new Criteria(Column.getColumn("O365RestApiDetails", "O365_ACCOUNT_ID"), accountId, 0)).getRow("O365RestApiDetails");
            account.put("USER_NAME", account.get("ACCOUNT_NAME"));
            // This is a client-credential sign-in. The tenant is the account's O365_ACCOUNT, and
            // the app id and secret are the raw column values turned into strings.
            ApplicationTokenCredentials credentials = new ApplicationTokenCredentials(restApiRow.get("APPLICATION_ID").toString(), account.getString("O365_ACCOUNT"), restApiRow.get("APPLICATION_SECRET").toString(), MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)));
            String token = credentials.getToken(graphEndpoint);
            // ACCOUNT_NAME is placed in the path as it is, without URL encoding.
            String url = graphEndpoint + "myorganization/users/" + credential.getString("ACCOUNT_NAME") + "/memberOf?api-version=1.6";
            String response = makeRestCall(url, token, "GET", null);
            JSONObject obj = new JSONObject(response);
            JSONArray logs = obj.optJSONArray("value");
            for (int i = 0; i < logs.length(); i++) {
                JSONObject value = logs.getJSONObject(i);
                if (value.optString("odata.type").equalsIgnoreCase("Microsoft.DirectoryServices.DirectoryRole") && value.optString("displayName").equalsIgnoreCase("Company Administrator")) {
                    isGlobalAdmin = true;
                }
            }
            return isGlobalAdmin;
        } catch (Exception e) {
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
    }

    /**
     * Compares the user's direct memberOf entries with groupIds by exact, case-sensitive id match,
     * using the Graph v1.0 endpoint. A null userPrincipalName means the credential's own
     * USER_NAME. Unlike the methods around it, this one does not wrap failures, so callers see the
     * original exception. Only the reply to this single request is examined.
     */
    public static boolean isMemberOf(JSONObject credential, String userPrincipalName, ArrayList<String> groupIds) throws Exception {
        boolean isMemberOf = false;
        UserTokenCredentials cred = MSRestAPIAuthentication.getToken(credential, null, false);
        // Takes GRAPH_ENDPOINT from environmnetVsEndpointsMap, not the AzureEnvironment graph
        // endpoint that isGlobalAdmin uses, which is why the path below starts with a slash and a
        // version segment.
        String endPoint = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(Office365Handler.getOptAzureEnvironment(credential)).getString("GRAPH_ENDPOINT");
        String token = cred.getToken(endPoint);
        if (userPrincipalName == null) {
            userPrincipalName = credential.getString("USER_NAME");
        }
        String url = endPoint + "/v1.0/users/" + userPrincipalName + "/memberOf";
        String response = makeRestCall(url, token, "GET", null);
        JSONObject obj = new JSONObject(response);
        JSONArray logs = obj.optJSONArray("value");
        for (int i = 0; i < logs.length(); i++) {
            JSONObject value = logs.getJSONObject(i);
            if (groupIds.contains(value.optString("id"))) {
                isMemberOf = true;
            }
        }
        return isMemberOf;
    }

    /**
     * Lists the tenant's domains and reshapes each one: id is set to the domain name, and the two
     * password fields are grouped under passwordPolicy. With verifiedOnly, any domain whose
     * isVerified is false or absent is dropped. For example, name example.com with
     * passwordValidityPeriodInDays 90, passwordNotificationWindowInDays 14 and isVerified true
     * gains id example.com and passwordPolicy with validityPeriod 90 and notificationDays 14. A
     * domain lacking either password field makes get throw, and the whole call then fails wrapped
     * in MSRestAPIException.
     */
    public static JSONArray getDomains(JSONObject credential, boolean verifiedOnly) throws Exception {
        JSONArray domains = null;
        UserTokenCredentials cred = null;
        String token = null;
        try {
            cred = MSRestAPIAuthentication.getToken(credential, null, false);
            String endPoint = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(credential)).graphEndpoint();
            token = cred.getToken(endPoint);
            String url = endPoint + "myorganization/domains?api-version=1.6";
            String response = makeRestCall(url, token, "GET", null);
            JSONObject obj = new JSONObject(response);
            domains = obj.optJSONArray("value");
            JSONArray customDomains = new JSONArray();
            for (int i = 0; i < domains.length(); i++) {
                JSONObject domain = domains.getJSONObject(i);
                domain.put("id", domain.getString("name"));
                JSONObject pwdPolicy = new JSONObject();
                pwdPolicy.put("validityPeriod", domain.get("passwordValidityPeriodInDays"));
                pwdPolicy.put("notificationDays", domain.get("passwordNotificationWindowInDays"));
                domain.put("passwordPolicy", pwdPolicy);
                Boolean isVerified = Boolean.valueOf(domain.optBoolean("isVerified"));
                // Without verifiedOnly every domain is kept, including unverified ones.
                if (!verifiedOnly || isVerified.booleanValue()) {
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
     * Streams changed users or groups from the Graph delta query to listener, one JSON object per
     * updateData call. It keeps the latest delta link in O365DeltaQueryDetails, one row per
     * account and report. With no row, the run reads everything; later runs resume from the stored
     * link and receive only changes. On a first run OBJECT_CLASS must be User or Group, compared
     * ignoring case. Any failure is logged and rethrown as MSRestAPIException with code 0.
     */
    public static void refreshImmutableIds(JSONObject accountDetails, ArrayList<String> attributeNames, NativeListener listener) throws Exception {
        UserTokenCredentials cred = null;
        String token = null;
        Criteria deltaQueryCrit = null;
        try {
            cred = MSRestAPIAuthentication.getToken(accountDetails, null, false);
            String endPoint = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(Office365Handler.getOptAzureEnvironment(accountDetails)).getString("GRAPH_ENDPOINT");
            // attributeNames are joined with commas, so [id, mail] becomes $select=id,mail. The
            // select is added on every run, because a stored delta link is reused with the select
            // put into it again.
            String selectToken = StringUtils.join(attributeNames, ",");
            selectToken = "$select=" + selectToken;
            token = cred.getToken(endPoint);
            String objectClass = accountDetails.getString("OBJECT_CLASS");
            Long accountId = Long.valueOf(accountDetails.getLong("O365_ACCOUNT_ID"));
            Long reportId = Long.valueOf(accountDetails.getLong("REPORT_ID"));
            Row deltaQueryRow = null;
            deltaQueryCrit = new Criteria(Column.getColumn("O365DeltaQueryDetails", "O365_ACCOUNT_ID"), accountId, 0);
            deltaQueryCrit = deltaQueryCrit.and(new Criteria(Column.getColumn("O365DeltaQueryDetails", "REPORT_ID"), reportId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("O365DeltaQueryDetails", deltaQueryCrit);
            // Whether a row exists decides between a full initial read and an incremental one.
            boolean isInitialQuery = dataObj.isEmpty();
            String url = "";
            if (isInitialQuery) {
                if (objectClass.equalsIgnoreCase("User")) {
                    url = endPoint + "/v1.0/users/delta?" + selectToken;
                } else if (objectClass.equalsIgnoreCase("Group")) {
                    url = endPoint + "/v1.0/groups/delta?" + selectToken;
                }
            } else {
                deltaQueryRow = dataObj.getRow("O365DeltaQueryDetails");
                url = (String) deltaQueryRow.get("DELTALINK_URL");
                // Puts the select right after the question mark of the stored link and keeps the
                // link's own parameters. A link ending in delta?$deltatoken=abc becomes
                // delta?$select=id,mail&$deltatoken=abc. If the link has no question mark, indexOf
                // gives -1, so the select and an ampersand end up in front of the whole link.
                url = url.substring(0, url.indexOf("?") + 1) + selectToken + "&" + url.substring(url.indexOf("?") + 1);
            }
            boolean moreElements = true;
            String response = "";
            JSONObject obj = null;
            // Each pass reads one page. A page with nextLink repeats the loop. The first page
            // without nextLink ends it, and its deltaLink is stored if present.
            while (moreElements) {
                try {
                    response = makeRestCall(url, token, "GET", null);
                } catch (MSRestAPIException ex) {
                    // A failed page call deletes the stored delta row. The next run then starts
                    // again with a full initial read instead of resuming from the same link.
                    CommonUtil.getPersistence().delete(deltaQueryCrit);
                    throw new MSRestAPIException(0, ex.getMessage(), ex);
                }

                obj = new JSONObject(response);
                JSONArray users = obj.getJSONArray("value");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = (JSONObject) users.get(i);
                    // Every item of the page goes to the listener in page order; this method keeps
                    // none of them.
                    listener.updateData(user);
                }
                if (obj.has("@odata.nextLink")) {
                    url = obj.getString("@odata.nextLink");
                    continue;
                }
                if (obj.has("@odata.deltaLink")) {
                    // A first run adds a new row keyed by account and report; later runs overwrite
                    // DELTALINK_URL in the row read at the start. The link is saved only after
                    // every page has reached the listener, so a failure before the last page saves
                    // no new link.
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
                    CommonUtil.getPersistence().update(dataObj);
                }
                moreElements = false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
    }

    /**
     * Creates a new app in the tenant, gives it a service principal, then generates a password
     * credential and patches it onto the app. The credential value, a random UUID string, is
     * returned in napp under SECRET, and createAzureADApp stores it as APPLICATION_SECRET.
     * accountDetails gains TENANT as a side effect.
     */
    public static JSONObject registerApp(JSONObject accountDetails) throws Exception {
        // createNewApp, linkServicePrincipal and updateApp all build their URLs from TENANT, so
        // TENANT must be set before any of them runs.
        accountDetails.put("TENANT", accountDetails.getString("O365_ACCOUNT"));
        JSONObject napp = createNewApp(accountDetails);

        // The principal object is discarded. On a 201 reply, linkServicePrincipal still writes
        // servicePrincipalId into napp.
        linkServicePrincipal(napp, accountDetails);
        JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
        // keyId and value are two separate random UUIDs. The same value goes into both the patch
        // body and napp.
        key.put("keyId", (Object) UUID.randomUUID().toString());
        key.put("customKeyIdentifier", (Object) null);
        key.put("startDate", (Object) "2017-06-09T07:13:10.4881411Z");
        String keyValue = UUID.randomUUID().toString();
        napp.put("SECRET", keyValue);
        key.put("value", keyValue);

        JSONObject appDetails = new JSONObject();
        appDetails.put("objectId", napp.get("objectId"));

        // When the app already has password credentials, the new key is appended to that array, so
        // the patch keeps them; this also changes napp's array in place. Otherwise a one-key array
        // is set on both the patch body and napp. Either way, napp ends up listing the new key.
        if ((napp.get("passwordCredentials") != null) && (napp.getJSONArray("passwordCredentials").length() != 0)) {
            appDetails.put("passwordCredentials", napp.getJSONArray("passwordCredentials").put(key));
        } else {
            appDetails.put("passwordCredentials", new JSONArray().put(key));
            napp.put("passwordCredentials", new JSONArray().put(key));
        }

        // The patch carries only objectId and passwordCredentials, so the app's other properties
        // are left as they were.
        updateApp(appDetails, accountDetails);
        return napp;
    }

    /**
     * Registers a new multi-tenant app through the directory API with the account's user name and
     * password. It then patches the app's requiredResourceAccess and returns the app as a final
     * GET reads it. Before any network call, it returns null when the account's cloud uses a graph
     * endpoint other than the public Azure one. accountDetails must hold USER_NAME, PASSWORD and
     * TENANT; DOMAIN is optional.
     */
    public static JSONObject createNewApp(JSONObject accountDetails) throws Exception {
        JSONObject app = null;
        String uuid = UUID.randomUUID().toString();
        // The random int suffix, which can be negative, keeps the display names of repeated
        // registrations apart.
        String appName = "CalvoDex O365 Manager Plus-" + new Random().nextInt();

        AzureEnvironment env = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails));

        UserTokenCredentials credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2", accountDetails.optString("DOMAIN", accountDetails.getString("USER_NAME").substring(accountDetails.getString("USER_NAME").indexOf("@") + 1)), accountDetails.getString("USER_NAME"), accountDetails.getString("PASSWORD"), env);
        if (!AzureEnvironment.AZURE.graphEndpoint().equalsIgnoreCase(env.graphEndpoint())) {
            return null;
        }
        // With a proxy configured, the user-credential sign-in also goes through the HTTP proxy,
        // not only the Retrofit calls.
        if (PSNativeHandler.proxyConfigured) {
            JSONObject proxySettings = ProductHandler.getProxySetting();
            credentials.withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT"))));
        }
        String authToken = credentials.getToken((MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails))).graphEndpoint());
        // Retrofit needs a base URL that ends in a slash, so the collection path ends with
        // /applications/. The same string is also passed as the full URL of each call.
        String urlString = (MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails))).graphEndpoint() + accountDetails.getString("TENANT") + "/applications/";
        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        OkHttpClient httpClient = createOkHttpClient();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestAPIService service = retrofit.create(RestAPIService.class);

        // Every directory call in this method carries api-version=1.6 as a query parameter.
        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");

        JSONObject newApp = new JSONObject();
        newApp.put("displayName", appName);
        JSONArray array = new JSONArray();
        // The tenant and a fresh UUID go into the identifier URI, so each registration gets a
        // distinct one.
        array.put("http://" + accountDetails.getString("TENANT") + "/ManageEngineO365ManagerPlus" + uuid);
        newApp.put("identifierUris", array);

        JsonParser parser = new JsonParser();

        newApp.put("availableToOtherTenants", true);

        // The reply URLs are every address form that getReplyURLs finds for this server, combined
        // with each redirect path.
        JSONArray replyUrls = getReplyURLs();
        newApp.put("replyUrls", replyUrls);

        JsonObject appDetails = parser.parse(newApp.toString()).getAsJsonObject();
        Call<ResponseBody> call = service.post(appDetails, urlString, query, headers);

        Response<ResponseBody> response = call.execute();
        Call<ResponseBody> call2;
        String keyValue = null;
        // Only 201 counts as created. urlString is then narrowed to the new app's own URL, so that
        // the patch and the closing GET address that app.
        if (response.code() == 201) {
            JsonObject appResponse = parser.parse(response.body().string()).getAsJsonObject();
            app = new JSONObject(appResponse.toString());

            String objectid = appResponse.get("objectId").getAsString();
            urlString = urlString + objectid + "/";

            JSONObject tObject = new JSONObject();
            tObject.put("requiredResourceAccess", getRequiredResourceAccess());
            tObject.put("objectId", objectid);
            JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");

            key.put("keyId", (Object) UUID.randomUUID().toString());
            key.put("customKeyIdentifier", (Object) null);
            key.put("startDate", (Object) "2017-06-09T07:13:10.4881411Z");
            keyValue = UUID.randomUUID().toString();
            key.put("value", keyValue);
            // Permissions are set by a separate PATCH that carries only requiredResourceAccess and
            // objectId. Its response is closed to release the connection.
            call2 = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
            closeResponse(call2.execute());
        } else {
            logger.log(Level.INFO, response.raw().toString());
            logger.log(Level.INFO, response.errorBody().string());
        }
        // On the 201 path, the app is returned as the GET reports it after the permission patch,
        // and the caller works on this JSON from then on.
        Call<ResponseBody> call3 = service.getRawjson(urlString, query, headers);
        Response<ResponseBody> response2 = call3.execute();
        return new JSONObject(response2.body().string());
    }

    /**
     * Builds every reply URL at which this server may be reached, by combining each base URL
     * (scheme, host and port) with each path in redirectUris. A HashSet removes duplicate base
     * URLs, so the order of the result is not fixed. On a failure the error is logged and the
     * array is returned as filled so far. That array is empty if the failure comes before the last
     * loop.
     */
    public static JSONArray getReplyURLs() {
        JSONArray replyUrls = new JSONArray();
        try {
            HashSet<String> uniqueUrls = new HashSet<>();
            JSONObject serverDetails = ProductHandler.getConnectionSettings();
            String port = serverDetails.optBoolean("SSL") ? serverDetails.getString("HTTPS") : serverDetails.getString("HTTP");
            String http = serverDetails.optBoolean("SSL") ? "https" : "http";
            uniqueUrls.add(http + "://" + "localhost" + ":" + port);
            // Covers every address registered for the local host name. A failure on one address is
            // logged, and the remaining addresses are still tried.
            InetAddress[] myHost = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            for (InetAddress host : myHost) {
                try {
                    InetAddress address = InetAddress.getByName(host.getHostAddress());
                    // IPv6 addresses are skipped. For each IPv4 address, the numeric address, the
                    // host name and the canonical name each become a base URL.
                    if (address instanceof Inet4Address) {
                        uniqueUrls.add(http + "://" + host.getHostAddress() + ":" + port);
                        uniqueUrls.add(http + "://" + host.getHostName() + ":" + port);
                        uniqueUrls.add(http + "://" + host.getCanonicalHostName() + ":" + port);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }
            uniqueUrls.add(http + "://" + InetAddress.getLocalHost().getHostName() + ":" + port);
            // With HA on, the master, slave and public IP fields are added as they are, and
            // optString gives an empty string for a missing field. Only the virtual host name is
            // skipped when it is blank.
            if (HAHandler.isHAEnabled()) {
                JSONObject haDetails = HAHandler.getSettings(CommonUtil.getProductName());
                uniqueUrls.add(http + "://" + haDetails.optString("MASTER_SERVER_NAME") + ":" + port);
                uniqueUrls.add(http + "://" + haDetails.optString("SLAVE_SERVER_NAME") + ":" + port);
                uniqueUrls.add(http + "://" + haDetails.optString("PUBLIC_IP") + ":" + port);
                if (StringUtils.isNotBlank(haDetails.optString("VIRTUAL_HOST_NAME"))) {
                    uniqueUrls.add(http + "://" + haDetails.optString("VIRTUAL_HOST_NAME") + ":" + port);
                }
            }
            // The outer loop runs over paths. With 4 base URLs the result has 12 entries, grouped
            // by path.
            for (String redirectUri : redirectUris) {
                for (String uniqueUrl : uniqueUrls) {
                    replyUrls.put(uniqueUrl + redirectUri);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        logger.log(Level.INFO, "GetReplyURLs() : Reply Urls  : " + replyUrls);
        return replyUrls;
    }

    /**
     * Creates a service principal for the app, identified by appId, in the tenant, using the
     * user's credentials. On 201 it writes servicePrincipalId into appDetails, sends a PATCH
     * holding only objectId to the new principal, and adds a generated KEY_VALUE to the returned
     * principal. Returns the parsed reply body.
     */
    public static JSONObject linkServicePrincipal(JSONObject appDetails, JSONObject accountDetails) throws Exception {
        String graphEndpoint = (MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails))).graphEndpoint();
        // The tenant fallback is the same as in createNewApp: DOMAIN if set, otherwise the part of
        // USER_NAME after the @.
        UserTokenCredentials credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2", accountDetails.optString("DOMAIN", accountDetails.getString("USER_NAME").substring(accountDetails.getString("USER_NAME").indexOf("@") + 1)), accountDetails.getString("USER_NAME"), accountDetails.getString("PASSWORD"), (MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails))));
        String authToken = credentials.getToken(graphEndpoint);
        String baseUrl = graphEndpoint + accountDetails.getString("TENANT") + "/";
        String urlString = baseUrl + "servicePrincipals/";
        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        OkHttpClient httpClient = createOkHttpClient();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        JsonParser parser = new JsonParser();

        RestAPIService service = retrofit.create(RestAPIService.class);

        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");

        JSONObject tObject = new JSONObject();
        tObject.put("appId", appDetails.getString("appId"));
        Call<ResponseBody> call3 = service.post(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
        Response<ResponseBody> response = call3.execute();
        JSONObject principal = null;
        // Retrofit leaves body null for statuses that are not successful. A failed creation
        // therefore returns null.
        if (response.body() != null) {
            principal = new JSONObject(response.body().string());
        }
        String keyValue = UUID.randomUUID().toString();
        // A successful status other than 201 returns the parsed body unchanged, with no
        // servicePrincipalId and no KEY_VALUE.
        if (response.code() == 201) {
            String objectid = principal.getString("objectId");
            // appDetails is the caller's object and is changed in place; registerApp's napp gets
            // servicePrincipalId this way.
            appDetails.put("servicePrincipalId", objectid);
            urlString = baseUrl + "servicePrincipals/" + objectid + "/";
            tObject = new JSONObject();
            tObject.put("objectId", objectid);
            UUID uuid = UUID.randomUUID();
            String guid = uuid.toString();
            JSONObject key = new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");

            key.put("keyId", (Object) guid);
            key.put("customKeyIdentifier", (Object) null);
            key.put("startDate", (Object) "2017-06-09T07:13:10.4881411Z");
            key.put("value", keyValue);
            call3 = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
            closeResponse(call3.execute());
            tObject.put("objectId", appDetails.getString("objectId"));
            query.put("api-version", "1.6");
            principal.put("KEY_VALUE", keyValue);
        }
        return principal;
    }

    /**
     * Sends appDetails as a PATCH to the app it names by objectId, using the account's user
     * credentials; every other field in appDetails is sent as it is. Always returns an empty
     * JSONObject, so the outcome can be seen only in the log and in the stored reply URLs.
     */
    public static JSONObject updateApp(JSONObject appDetails, JSONObject accountDetails) throws Exception {
        String objectid = appDetails.getString("objectId");
        AzureEnvironment env = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails));
        // Needs USER_NAME, PASSWORD and TENANT. registerApp and updateReplyURLS set USER_NAME and
        // TENANT before calling.
        UserTokenCredentials credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2", accountDetails.optString("DOMAIN", accountDetails.getString("USER_NAME").substring(accountDetails.getString("USER_NAME").indexOf("@") + 1)), accountDetails.getString("USER_NAME"), accountDetails.getString("PASSWORD"), env);
        String authToken = credentials.getToken(env.graphEndpoint());
        String urlString = (MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails))).graphEndpoint() + accountDetails.getString("TENANT") + "/applications/";
        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        OkHttpClient httpClient = createOkHttpClient();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        JsonParser parser = new JsonParser();
        RestAPIService service = retrofit.create(RestAPIService.class);

        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");

        urlString = urlString + objectid + "/";

        Call<ResponseBody> call3 = service.patch(parser.parse(appDetails.toString()).getAsJsonObject(), urlString, query, headers);
        Response<ResponseBody> response = call3.execute();

        JSONObject res = new JSONObject();
        // A rejected patch is only logged. Otherwise the stored reply URLs are updated when the
        // patch carried them.
        if (!response.isSuccessful()) {
            logger.log(Level.INFO, response.raw().toString());
        } else if (appDetails.has("replyUrls")) {
            UpdateQueryImpl update = new UpdateQueryImpl("O365RestAPIDetails");
            // The row is matched by the app's object id, not by account, so every row for that app
            // is updated.
            update.setCriteria(new Criteria(Column.getColumn("O365RestAPIDetails", "APPLICATION_OBJECT_ID"), objectid, 0));
            update.setUpdateColumn("APPLICATION_REPLY_URLS", appDetails.optString("replyUrls"));
            CommonUtil.getPersistence().update(update);
        }
        // The response is closed after the status checks; its body is not read.
        closeResponse(response);
        return res;
    }

    /**
     * True only when a GET of the app by objectId succeeds and has a body. This method reads the
     * raw account fields: ACCOUNT_NAME is the user and O365_ACCOUNT the tenant, with the part of
     * ACCOUNT_NAME after the @ as fallback. Network and sign-in failures are thrown to the caller.
     * checkAndUpdateAppStatus treats false as an app that is gone from the tenant.
     */
    public static boolean isAzureAppPresent(String objectId, JSONObject accountDetails) throws Exception {
        boolean isAppPresent = false;
        String graphEndpoint = (MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails))).graphEndpoint();
        UserTokenCredentials credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2", accountDetails.optString("O365_ACCOUNT", accountDetails.getString("ACCOUNT_NAME").substring(accountDetails.getString("ACCOUNT_NAME").indexOf("@") + 1)), accountDetails.getString("ACCOUNT_NAME"), accountDetails.getString("PASSWORD"), (MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails))));
        String authToken = credentials.getToken(graphEndpoint);
        String urlString = graphEndpoint + accountDetails.getString("O365_ACCOUNT") + "/applications/";
        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        OkHttpClient httpClient = createOkHttpClient();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RestAPIService service = retrofit.create(RestAPIService.class);

        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");

        urlString = urlString + objectId + "/";
        Call<ResponseBody> call3 = service.getRawjson(urlString, query, headers);
        Response<ResponseBody> response = call3.execute();

        if (response.isSuccessful() && (response.body() != null)) {
            isAppPresent = true;
        }
        closeResponse(response);
        return isAppPresent;
    }

    /**
     * Closes whichever of body and error body is present, which releases the connection. Callers
     * use it on responses whose content they do not read.
     */
    private static void closeResponse(Response<ResponseBody> response) {
        if (response.body() != null) {
            response.body().close();
        }
        if (response.errorBody() != null) {
            response.errorBody().close();
        }
    }

    /**
     * Finds the stored app credentials of the account a user belongs to, or returns null. It first
     * matches the domain part of userName against the account's domains, then falls back to
     * matching the user principal name among the account's users; both lookups require
     * REST_API_AUTH_ENABLED. The result holds APPLICATION_ID, APPLICATION_SECRET, O365_ACCOUNT and
     * AZURE_ENVIRONMENT. Errors are logged and give null, the same as no match.
     */
    public static JSONObject getRestApiDetailsByUser(String userName) {
        JSONObject restDetails = null;
        try {
            List<String> tables = new ArrayList<>();
            tables.add("O365AccountConfiguration");
            tables.add("O365Domains");
            tables.add("O365RestAPIDetails");

            Criteria c = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), userName.substring(userName.indexOf("@") + 1), 0, false);
            c = c.and(new Criteria(Column.getColumn("O365AccountConfiguration", "REST_API_AUTH_ENABLED"), Boolean.valueOf(true), 0));

            // The criteria spans all three tables. When several accounts match, getFirstRow takes
            // the first row of each table.
            DataObject account = CommonUtil.getPersistence().get(tables, c);
            if (!account.isEmpty()) {
                restDetails = new JSONObject();
                Row r = account.getFirstRow("O365RestAPIDetails");
                restDetails.put("APPLICATION_ID", r.get("APPLICATION_ID"));
                restDetails.put("APPLICATION_SECRET", r.get("APPLICATION_SECRET"));
                restDetails.put("O365_ACCOUNT", account.getFirstRow("O365AccountConfiguration").get("O365_ACCOUNT"));
                restDetails.put("AZURE_ENVIRONMENT", account.getFirstRow("O365AccountConfiguration").get("AZURE_ENVIRONMENT"));
            } else {
                tables = new ArrayList<>();
                tables.add("O365AccountConfiguration");
                tables.add("O365Users");
                tables.add("O365RestAPIDetails");

                // The fallback is needed for users whose domain is not listed in O365Domains; it
                // matches the full name.
                c = new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), userName, 0, false);
                c = c.and(new Criteria(Column.getColumn("O365AccountConfiguration", "REST_API_AUTH_ENABLED"), Boolean.valueOf(true), 0));

                account = CommonUtil.getPersistence().get(tables, c);
                if (!account.isEmpty()) {
                    restDetails = new JSONObject();
                    Row r = account.getFirstRow("O365RestAPIDetails");
                    restDetails.put("APPLICATION_ID", r.get("APPLICATION_ID"));
                    restDetails.put("APPLICATION_SECRET", r.get("APPLICATION_SECRET"));
                    restDetails.put("O365_ACCOUNT", account.getFirstRow("O365AccountConfiguration").get("O365_ACCOUNT"));
                    restDetails.put("AZURE_ENVIRONMENT", account.getFirstRow("O365AccountConfiguration").get("AZURE_ENVIRONMENT"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return restDetails;
    }

    /**
     * Returns the cached app details of the account, or creates, registers and stores a new app
     * when there are none. Details for a new app carry IS_NEW_APP true and a CONSENT_URL.
     */
    public static JSONObject checkAndCreateAzureADApp(Long accountId) throws Exception {
        JSONObject restAPIDetails = getRestApiCache(accountId);
        if (restAPIDetails == null) {
            restAPIDetails = createAzureADApp(accountId.longValue());
        }
        return restAPIDetails;
    }

    /**
     * For every account with cached app details, checks whether the app still exists in the
     * tenant. When it does not, azureAppAccessGranted runs with a null status. That writes null to
     * AZURE_AD_APP_STATUS, calls enableRestAPIAuth with false because null is not SUCCESS, and
     * skips report generation. The first exception stops the loop for the remaining accounts and
     * is only logged.
     */
    public static void checkAndUpdateAppStatus() {
        try {
            JSONArray accounts = Office365Handler.getAccountDetails();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                Long accountId = Long.valueOf(account.getLong("O365_ACCOUNT_ID"));
                JSONObject restAPIDetails = getRestApiCache(accountId);
                if ((restAPIDetails != null) && !isAzureAppPresent(restAPIDetails.getString("APPLICATION_OBJECT_ID"), account)) {
                    azureAppAccessGranted(restAPIDetails, null);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Sends the server's current reply URLs to the app of every account that has one, so that host
     * names or HA settings added later also get registered. USER_NAME and TENANT are copied from
     * ACCOUNT_NAME and O365_ACCOUNT because updateApp reads those keys. The first exception ends
     * the loop and is logged.
     */
    public static void updateReplyURLS() {
        try {
            JSONArray accounts = Office365Handler.getAccountDetails();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                Long accountId = Long.valueOf(account.getLong("O365_ACCOUNT_ID"));
                account.put("USER_NAME", account.get("ACCOUNT_NAME"));
                account.put("TENANT", account.get("O365_ACCOUNT"));
                JSONObject restAPIDetails = getRestApiCache(accountId);
                if (restAPIDetails != null) {
                    JSONArray replyUrls = getReplyURLs();
                    JSONObject appDetails = new JSONObject();
                    appDetails.put("objectId", restAPIDetails.get("APPLICATION_OBJECT_ID"));
                    appDetails.put("replyUrls", replyUrls);
                    // An empty list, which getReplyURLs returns when it fails early, is not sent.
                    if (replyUrls.length() > 0) {
                        updateApp(appDetails, account);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Registers a new app with the account's user name and password, then stores one
     * O365RestAPIDetails row for it, including the secret and the full app JSON. The returned
     * details have IS_NEW_APP true, both auth flags false, the account password and an admin
     * consent URL. AZURE_AD_APP_STATUS and the cache are left unchanged.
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
        appRow.set("APPLICATION_SECRET", napp.getString("SECRET"));
        appRow.set("APPLICATION_URI", napp.getString("identifierUris"));
        appRow.set("APPLICATION_REPLY_URLS", napp.getString("replyUrls"));
        appRow.set("APPLICATION_PROPERTIES", napp.toString());
        appObj.addRow(appRow);
        CommonUtil.getPersistence().update(appObj);
        restAPIDetails.put("APPLICATION_NAME", napp.opt("displayName"));
        restAPIDetails.put("APPLICATION_OBJECT_ID", napp.getString("objectId"));
        restAPIDetails.put("APPLICATION_ID", napp.getString("appId"));
        restAPIDetails.put("APPLICATION_REPLY_URLS", napp.getString("replyUrls"));
        restAPIDetails.put("O365_ACCOUNT_ID", Long.valueOf(accountId));
        restAPIDetails.put("O365_ACCOUNT", account.getString("O365_ACCOUNT"));
        restAPIDetails.put("USER_NAME", account.getString("ACCOUNT_NAME"));
        restAPIDetails.put("REST_API_AUTH_ENABLED", false);
        restAPIDetails.put("REST_API_AUTH_STATUS", false);
        restAPIDetails.put("PASSWORD", account.getString("PASSWORD"));
        String env = Office365Handler.getAccountsCache(Long.valueOf(accountId)).getString("AZURE_ENVIRONMENT");
        AzureEnvironment azureEnvironment = MSRestAPIAuthentication.azureEnvironmentList.get(env);
        restAPIDetails.put("ENDPOINT", azureEnvironment.activeDirectoryEndpoint());
        restAPIDetails.put("CONSENT_URL", azureEnvironment.activeDirectoryEndpoint() + account.getString("O365_ACCOUNT") + "/adminconsent?client_id=" + napp.getString("appId") + "&login_hint=" + URLEncoder.encode(account.getString("USER_NAME"), "UTF-8"));
        restAPIDetails.put("IS_NEW_APP", true);
        return restAPIDetails;
    }

    /**
     * updateRestApiCache uses this overload, so cached entries never carry the secret.
     */
    private static JSONObject getRestAPIDetailsByAccoundId(Long accountID) throws Exception {
        return getRestAPIDetailsByAccoundId(accountID, false);
    }

    /**
     * Reads the account row and its app row into one object, or returns null when no row matches
     * the account id. The secret is added only when withSecret is set. IS_NEW_APP is false, which
     * marks an existing app; createAzureADApp and updateAppPermissions set it to true.
     */
    public static JSONObject getRestAPIDetailsByAccoundId(Long accountID, boolean withSecret) throws Exception {
        JSONObject restDetails = null;
        List<String> tables = new ArrayList<>();
        tables.add("O365AccountConfiguration");
        tables.add("O365RestAPIDetails");

        Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountID, 0, false);
        DataObject account = CommonUtil.getPersistence().get(tables, c);
        if (!account.isEmpty()) {
            restDetails = new JSONObject();
            Row r = account.getFirstRow("O365RestAPIDetails");
            Row accountRow = account.getFirstRow("O365AccountConfiguration");
            restDetails.put("APPLICATION_ID", r.get("APPLICATION_ID"));
            restDetails.put("APPLICATION_NAME", r.get("APPLICATION_NAME"));
            restDetails.put("APPLICATION_OBJECT_ID", r.get("APPLICATION_OBJECT_ID"));
            restDetails.put("APPLICATION_REPLY_URLS", r.get("APPLICATION_REPLY_URLS"));
            restDetails.put("APPLICATION_PROPERTIES", r.get("APPLICATION_PROPERTIES"));
            restDetails.put("O365_ACCOUNT_ID", accountRow.get("O365_ACCOUNT_ID"));
            restDetails.put("REST_API_AUTH_ENABLED", accountRow.get("REST_API_AUTH_ENABLED"));
            restDetails.put("REST_API_AUTH_STATUS", accountRow.get("REST_API_AUTH_ENABLED"));
            restDetails.put("IS_NEW_APP", false);
            restDetails.put("AZURE_AD_APP_STATUS", accountRow.get("AZURE_AD_APP_STATUS"));
            restDetails.put("O365_ACCOUNT", accountRow.get("O365_ACCOUNT"));
            restDetails.put("O365_ACCOUNT_ID", accountID);
            restDetails.put("USER_NAME", accountRow.get("ACCOUNT_NAME"));
            restDetails.put("AZURE_ENVIRONMENT", accountRow.get("AZURE_ENVIRONMENT"));
            restDetails.put("PASSWORD", accountRow.get("PASSWORD"));
            if (withSecret) {
                restDetails.put("APPLICATION_SECRET", r.get("APPLICATION_SECRET"));
            }
            String env = Office365Handler.getAccountsCache(accountID).getString("AZURE_ENVIRONMENT");
            AzureEnvironment azureEnvironment = MSRestAPIAuthentication.azureEnvironmentList.get(env);
            restDetails.put("ENDPOINT", azureEnvironment.activeDirectoryEndpoint());
            // Same form as the consent URL in createAzureADApp, plus a fixed state parameter.
            // ACCOUNT_NAME passes through String.valueOf, so a null name becomes the text null
            // before encoding.
            restDetails.put("CONSENT_URL", azureEnvironment.activeDirectoryEndpoint() + accountRow.get("O365_ACCOUNT") + "/adminconsent?client_id=" + r.get("APPLICATION_ID") + "&state=12345&login_hint=" + URLEncoder.encode(String.valueOf(accountRow.get("ACCOUNT_NAME")), "UTF-8"));
        }
        return restDetails;
    }
    

    /**
     * Stores app details the caller supplies for an account. validateAzureAdApp first checks the
     * id and secret by fetching the app and requiring a matching reply URL, and fills
     * APPLICATION_PROPERTIES and related fields from the live app. The app row is then inserted
     * when the account has no cached details, or updated from restAppDetails otherwise. Finally
     * REST auth is enabled and azureAppAccessGranted runs with SUCCESS.
     */
    public static void updateAzureADApp(JSONObject restAppDetails) throws Exception {
        validateAzureAdApp(restAppDetails);
        // The insert path reads APPLICATION_PROPERTIES as a JSONObject, which validateAzureAdApp
        // put there. That is why validation has to run first.
        if (getRestApiCache(restAppDetails.getLong("O365_ACCOUNT_ID")) == null) {
            Criteria crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), restAppDetails.get("O365_ACCOUNT_ID"), 0);
            DataObject dataObject = CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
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
            // CREATED is written in the same update as the new app row. azureAppAccessGranted then
            // overwrites it with SUCCESS.
            accRow.set("AZURE_AD_APP_STATUS", "CREATED");

            dataObject.addRow(appRow);
            dataObject.updateRow(accRow);
            CommonUtil.getPersistence().update(dataObject);
        } else {
            Criteria c = new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), restAppDetails.get("O365_ACCOUNT_ID"), 0);
            // The whole restAppDetails object, secret included, is passed to CommonUtil.updateRow
            // for the existing row.
            CommonUtil.updateRow("O365RestAPIDetails", c, restAppDetails);
        }

        Office365Handler.enableRestAPIAuth(Long.valueOf(restAppDetails.getLong("O365_ACCOUNT_ID")), true);
        azureAppAccessGranted(restAppDetails, "SUCCESS");
    }

    /**
     * Checks that the supplied APPLICATION_ID and APPLICATION_SECRET work by getting an app-only
     * token and reading the app APPLICATION_OBJECT_ID from the tenant. Failures come out as
     * exceptions whose message is a resource key: a credential error for IO failures and an update
     * error for anything else. The reply URL check is the exception: it throws a RestAPIException
     * that already carries a localized message. On success, restAppDetails is filled in place from
     * the live app.
     */
    private static void validateAzureAdApp(JSONObject restAppDetails) throws Exception {
        try {
            JSONObject account = Office365Handler.getAccountDetails(Long.valueOf(restAppDetails.getLong("O365_ACCOUNT_ID")));
            String graphEndpoint = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)).graphEndpoint();
            account.put("USER_NAME", account.get("ACCOUNT_NAME"));

            ApplicationTokenCredentials credentials = new ApplicationTokenCredentials(restAppDetails.getString("APPLICATION_ID"), account.getString("O365_ACCOUNT"), restAppDetails.getString("APPLICATION_SECRET"), MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(account)));
            if (PSNativeHandler.proxyConfigured) {
                JSONObject proxySettings = ProductHandler.getProxySetting();
                credentials.withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT"))));
            }
            String authToken = credentials.getToken(graphEndpoint);
            // The candidate reply URLs are computed before any call, so the check uses this
            // server's current addresses.
            JSONArray replyURLS = getReplyURLs();
            String urlString = graphEndpoint + account.getString("O365_ACCOUNT") + "/applications/";
            Map<String, String> headers = new HashMap<>();
            headers.put("authorization", "Bearer " + authToken);
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");
            OkHttpClient httpClient = createOkHttpClient();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(urlString)
                    .client(httpClient)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            RestAPIService service = retrofit.create(RestAPIService.class);

            Map<String, String> query = new HashMap<>();
            query.put("api-version", "1.6");

            urlString = urlString + restAppDetails.getString("APPLICATION_OBJECT_ID") + "/";
            Call<ResponseBody> call3 = service.getRawjson(urlString, query, headers);
            Response<ResponseBody> response2 = call3.execute();
            // A failed GET, for example a wrong object id, throws the update error key, which the
            // generic catch below passes on with the same key.
            if (!response2.isSuccessful() || (response2.body() == null)) {
                throw new Exception("o365.admin.office_365_stgs.restapi_details_update_error");
            }
            JSONObject app = new JSONObject(response2.body().string());
            JSONArray appReplyUrls = app.getJSONArray("replyUrls");
            logger.log(Level.INFO, "validateAzureAdApp() : appReplyUrls  : " + appReplyUrls);
            // At least one non-localhost reply URL of this server must be registered on the app
            boolean urlMatched = false;
            for (int i = 0; i < replyURLS.length(); i++) {
                for (int j = 0; j < appReplyUrls.length(); j++) {
                    if (appReplyUrls.getString(j).equalsIgnoreCase(replyURLS.getString(i)) && !urlMatched && !replyURLS.getString(i).toLowerCase().contains("://localhost:")) {
                        urlMatched = true;
                        break;
                    }
                }
                if (urlMatched) {
                    break;
                }
            }
            if (!urlMatched) {
                ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
                int len = replyURLS.length();
                String message;
                if (len > 0) {
                    String urls = "";
                    for (int i = 0; i < len; i++) {
                        urls = urls + replyURLS.getString(i) + ", ";
                    }
                    message = rb.handleGetObject("o365.admin.office_365_stgs.restapi_details_reply_url_must_match_following", new String[]{urls});
                } else {
                    message = rb.getString("o365.admin.office_365_stgs.restapi_details_reply_url_must_match");
                }
                throw new RestAPIException(-1, message, null);
            }
            // These values replace whatever the caller supplied, so the stored row matches the app
            // as the directory reports it.
            restAppDetails.put("APPLICATION_PROPERTIES", app);
            restAppDetails.put("APPLICATION_NAME", app.get("displayName"));
            restAppDetails.put("APPLICATION_REPLY_URLS", app.get("replyUrls"));
            restAppDetails.put("APPLICATION_URI", app.get("identifierUris"));
        } catch (IOException io) {
            logger.log(Level.INFO, io.getMessage(), io);
            throw new Exception("o365.admin.office_365_stgs.restapi_details_credential_error");
        } catch (RestAPIException re) {
            throw re;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new Exception("o365.admin.office_365_stgs.restapi_details_update_error");
        }
    }

    /**
     * Records the outcome of app access for an account. It first tries to give the app a directory
     * role, and any failure there is only logged. It then writes status to AZURE_AD_APP_STATUS,
     * enables REST auth only for a SUCCESS status compared ignoring case, and generates the REST
     * API reports for any non-null status. restDetails must carry APPLICATION_NAME,
     * APPLICATION_OBJECT_ID, O365_ACCOUNT_ID and AZURE_ENVIRONMENT.
     */
    public static void azureAppAccessGranted(JSONObject restDetails, String status) throws Exception {
        checkAndAddRoleToApplication(restDetails.getString("APPLICATION_NAME"), restDetails.getString("APPLICATION_OBJECT_ID"), restDetails);
        UpdateQuery updateQuery = new UpdateQueryImpl("O365AccountConfiguration");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), restDetails.get("O365_ACCOUNT_ID"), 0));
        updateQuery.setUpdateColumn("AZURE_AD_APP_STATUS", status);
        CommonUtil.getPersistence().update(updateQuery);
        Office365Handler.enableRestAPIAuth(Long.valueOf(restDetails.getLong("O365_ACCOUNT_ID")), "SUCCESS".equalsIgnoreCase(status));
        if (status != null) {
            ReportHandler.generateRestAPIReports(Long.valueOf(restDetails.getLong("O365_ACCOUNT_ID")));
        }
    }

    /**
     * Builds a new client on every call. With a proxy configured, it uses ProxyHandler's HTTP
     * proxy at SERVER_NAME:PORT. Any failure, such as a missing proxy field, is logged and
     * rethrown as a plain Exception with the same message, and the original exception type is
     * lost.
     */
    public static OkHttpClient createOkHttpClient() throws Exception {
        try {
            if (PSNativeHandler.proxyConfigured) {
                JSONObject proxySettings = ProxyHandler.getProxySettings();
                return new OkHttpClient().newBuilder().proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT")))).build();
            }
            return new OkHttpClient().newBuilder().build();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Single entry for plain Graph calls in this class. proxyConfigured decides whether the proxy
     * settings or null are passed to RestAPIUtil.
     */
    public static String makeRestCall(String url, String token, String method, String content) throws Exception {
        if (PSNativeHandler.proxyConfigured) {
            return RestAPIUtil.makeRestCall(url, token, method, content, ProxyHandler.getProxySettings());
        }
        return RestAPIUtil.makeRestCall(url, token, method, content, null);
    }

    /**
     * Sets an existing app's requiredResourceAccess to the current getRequiredResourceAccess list
     * and returns the app as read back, merged with fields from the cached details. When there are
     * no cached details it creates an app instead and returns createAzureADApp's result. For a
     * configured app in a cloud other than the public one, it returns null without any call.
     */
    public static JSONObject updateAppPermissions(Long accountId) throws Exception {
        UserTokenCredentials credentials = null;
        JSONObject accountDetails = Office365Handler.getAccountDetails(accountId);
        JSONObject restAPIDetails = getRestApiCache(accountId);
        // USER_NAME and TENANT are copied from ACCOUNT_NAME and O365_ACCOUNT because the
        // credential and the URL below read those keys.
        accountDetails.put("USER_NAME", accountDetails.get("ACCOUNT_NAME"));
        accountDetails.put("TENANT", accountDetails.getString("O365_ACCOUNT"));
        if (restAPIDetails == null) {
            restAPIDetails = createAzureADApp(accountId.longValue());
            return restAPIDetails;
        }
        JSONObject updatedApp = null;
        AzureEnvironment env = MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails));
        // The tenant fallback is the same as in createNewApp: DOMAIN if set, otherwise the part of
        // USER_NAME after the @.
        credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2", accountDetails.optString("DOMAIN", accountDetails.getString("USER_NAME").substring(accountDetails.getString("USER_NAME").indexOf("@") + 1)), accountDetails.getString("USER_NAME"), accountDetails.getString("PASSWORD"), env);
        if (!AzureEnvironment.AZURE.graphEndpoint().equalsIgnoreCase(env.graphEndpoint())) {
            return null;
        }
        if (PSNativeHandler.proxyConfigured) {
            JSONObject proxySettings = ProductHandler.getProxySetting();
            credentials.withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getString("SERVER_NAME"), proxySettings.getInt("PORT"))));
        }
        String authToken = credentials.getToken((MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails))).graphEndpoint());
        String urlString = (MSRestAPIAuthentication.azureEnvironmentList.get(Office365Handler.getOptAzureEnvironment(accountDetails))).graphEndpoint() + accountDetails.getString("TENANT") + "/applications/";
        String objectid = restAPIDetails.getString("APPLICATION_OBJECT_ID");

        urlString = urlString + objectid + "/";
        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + authToken);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        OkHttpClient httpClient = createOkHttpClient();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlString)
                .client(httpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RestAPIService service = retrofit.create(RestAPIService.class);

        Map<String, String> query = new HashMap<>();
        query.put("api-version", "1.6");

        JSONObject tObject = new JSONObject();
        tObject.put("requiredResourceAccess", getRequiredResourceAccess());
        tObject.put("objectId", objectid);
        JsonParser parser = new JsonParser();
        // The PATCH body holds only requiredResourceAccess and objectId, so the app's permission
        // list is replaced with the fixed one. The response is closed without being read.
        Call<ResponseBody> call = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
        closeResponse(call.execute());
        call = service.getRawjson(urlString, query, headers);
        Response<ResponseBody> response2 = call.execute();
        // Directory field names (displayName, objectId, appId, replyUrls) are copied under the
        // upper-case keys the rest of this code uses, and the account fields come from the cache
        // entry. IS_NEW_APP is set to true, as createAzureADApp does.
        updatedApp = new JSONObject(response2.body().string());
        updatedApp.put("APPLICATION_NAME", updatedApp.getString("displayName"));
        updatedApp.put("APPLICATION_OBJECT_ID", updatedApp.getString("objectId"));
        updatedApp.put("APPLICATION_ID", updatedApp.getString("appId"));
        updatedApp.put("APPLICATION_REPLY_URLS", updatedApp.get("replyUrls"));
        updatedApp.put("O365_ACCOUNT_ID", restAPIDetails.get("O365_ACCOUNT_ID"));
        updatedApp.put("REST_API_AUTH_ENABLED", restAPIDetails.get("REST_API_AUTH_ENABLED"));
        updatedApp.put("REST_API_AUTH_STATUS", restAPIDetails.get("REST_API_AUTH_STATUS"));
        updatedApp.put("IS_NEW_APP", true);
        updatedApp.put("AZURE_AD_APP_STATUS", restAPIDetails.getString("AZURE_AD_APP_STATUS"));
        updatedApp.put("O365_ACCOUNT", accountDetails.getString("TENANT"));
        updatedApp.put("USER_NAME", accountDetails.getString("USER_NAME"));
        updatedApp.put("AZURE_ENVIRONMENT", restAPIDetails.get("AZURE_ENVIRONMENT"));
        updatedApp.put("ENDPOINT", restAPIDetails.get("ENDPOINT"));

        return updatedApp;
    }

    /**
     * Makes sure the app's service principal holds a helpdesk-level directory role, and records
     * the roles it held in the stored app properties. The principal is found by the app's display
     * name and its roles are read from memberOf. When it holds none of Helpdesk Administrator,
     * Privileged Authentication Administrator or Company Administrator, it is added to Helpdesk
     * Administrator, which is activated from its template first if the tenant has not activated
     * it. Errors are logged and never thrown, and the cache is always cleared.
     */
    public static void checkAndAddRoleToApplication(String appDisplayName, String appId, JSONObject accountDetails) {
        String baseUrl = "";
        DataObject dO = null;
        Row r = null;
        UserTokenCredentials cred = null;
        JsonObject requestContent = new JsonObject();
        RestAPIRequest restAPIRequest = null;
        HashMap<String, String> queryMap = new HashMap<>();
        JSONObject response = new JSONObject();
        String appServicePrincipalId = null;
        String roleId = null;
        String token = null;
        try {
            // Graph base URL for the account's cloud, plus a slash. Every request below uses a
            // beta path relative to it.
            baseUrl = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(accountDetails.getString("AZURE_ENVIRONMENT")).getString("GRAPH_ENDPOINT");
            baseUrl = baseUrl + '/';

            logger.info("Adding role to apllication -> " + appDisplayName);

            Long accountId = accountDetails.getLong("O365_ACCOUNT_ID");
            cred = MSRestAPIAuthentication.getToken(accountDetails, null, false);

            restAPIRequest = new RestAPIRequest(baseUrl, baseUrl + "beta/servicePrincipals");
            // The display name goes into the filter unescaped, and the first principal in the
            // reply is taken.
            queryMap.put("filter", "displayName eq '" + appDisplayName + "'");
            queryMap.put("select", "id");
            restAPIRequest.setQueryMap(queryMap);
            token = cred.getToken(baseUrl);
            // RestAPIUtil fills the JSONObject it is given with the reply. response is reused for
            // every step and read right after each call.
            RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);
            appServicePrincipalId = response.getJSONArray("value").getJSONObject(0).getString("id");
            logger.info("Service principal -> " + appServicePrincipalId);

            JSONObject appProps = new JSONObject();
            // appId is used as the object id in the applications path. The full app object read
            // here becomes APPLICATION_PROPERTIES.
            restAPIRequest = new RestAPIRequest(baseUrl, baseUrl + "beta/applications/" + appId);
            RestAPIUtil.makeRestCall(token, appProps, restAPIRequest, accountId);

            logger.fine("Application Properties -> " + appProps);

            restAPIRequest = new RestAPIRequest(baseUrl, baseUrl + "beta/servicePrincipals/" + appServicePrincipalId + "/memberOf");
            // The same queryMap is changed in place: select switches to displayName and the name
            // filter is dropped, so the memberOf call is not filtered.
            queryMap.put("select", "displayName");
            queryMap.remove("filter");
            restAPIRequest.setQueryMap(queryMap);

            token = cred.getToken(baseUrl);
            RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);

            JSONArray directoryRolesAssignedToApplication = response.getJSONArray("value");
            JSONArray directoryRoles = new JSONArray();
            String roleDisplayName;
            boolean roleAlreadyAssigned = false;
            for (int i = 0; i < directoryRolesAssignedToApplication.length(); i++) {
                roleDisplayName = directoryRolesAssignedToApplication.getJSONObject(i).getString("displayName");
                directoryRoles.put(roleDisplayName);

                if (("Helpdesk Administrator".equals(roleDisplayName))
                        || ("Privileged Authentication Administrator".equals(roleDisplayName))
                        || ("Company Administrator".equals(roleDisplayName))) {
                    roleAlreadyAssigned = true;
                }
            }
            // The stored row gets the new properties and directoryRoles before any role is added,
            // so the saved list shows the roles held before this call.
            dO = CommonUtil.getPersistenceLite().get("O365RestApiDetails", new Criteria(Column.getColumn("O365RestApiDetails", "O365_ACCOUNT_ID"), accountId, 0));
            r = dO.getRow("O365RestApiDetails");
            appProps.put("directoryRoles", directoryRoles);
            r.set("APPLICATION_PROPERTIES", appProps);
            if (!roleAlreadyAssigned) {
                // restAPIRequest is reused from the memberOf step, and only its URL and query map
                // change here; its request type has not been changed yet.
                restAPIRequest.setUrl(baseUrl + "beta/directoryRoles");
                queryMap.put("select", "id");
                queryMap.put("filter", "displayName eq 'Helpdesk Administrator'");
                restAPIRequest.setQueryMap(queryMap);

                token = cred.getToken(baseUrl);
                RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);

                if (response.getJSONArray("value").length() > 0) {
                    roleId = response.getJSONArray("value").getJSONObject(0).getString("id");
                } else {
                    logger.info("Helpdesk Administrator role is not activeted by default. So activating the role.");
                    restAPIRequest.setUrl(baseUrl + "beta/directoryRoles");
                    restAPIRequest.setQueryMap(new HashMap<>());
                    // Posting a directoryRoles entry with a roleTemplateId activates that role in
                    // the tenant, and the id in the reply is the activated role.
                    requestContent.addProperty("roleTemplateId", "729827e3-9c14-49f7-bb1b-9608f156bbb8");
                    restAPIRequest.setPayload(requestContent);
                    restAPIRequest.setType(RestMethod.POST);
                    token = cred.getToken(baseUrl);
                    RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);
                    roleId = response.getString("id");
                    // requestContent is replaced after the activation call, so the membership
                    // request below does not also carry roleTemplateId.
                    requestContent = new JsonObject();
                }
                logger.info("Role id -> " + roleId);

                // The principal is added as a member by posting an @odata.id reference to the
                // role's members/$ref. The query map is emptied so that no filter or select from
                // earlier steps is sent.
                requestContent.addProperty("@odata.id", baseUrl + "beta/servicePrincipals/" + appServicePrincipalId);
                restAPIRequest.setPayload(requestContent);
                restAPIRequest.setQueryMap(new HashMap<>());
                restAPIRequest.setType(RestMethod.POST);
                restAPIRequest.setUrl(baseUrl + "beta/directoryRoles/" + roleId + "/members/$ref");
                token = cred.getToken(baseUrl);
                RestAPIUtil.makeRestCall(token, response, restAPIRequest, accountId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding roles to application : ", e);
        }
        // Runs even after a failure above. The row is saved whenever it was read, and by then it
        // already holds the new properties; a failure before the read leaves nothing to save.
        try {
            if (dO != null) {
                dO.updateRow(r);
                CommonUtil.getPersistenceLite().update(dO);
            }
        } catch (DataAccessException dE) {
            logger.log(Level.SEVERE, "Data Access Exception while adding roles to application : ", dE);
        }
        // The cache is cleared every time, so the next getRestApiCache rebuilds from the database
        // and picks up the new APPLICATION_PROPERTIES.
        MSRestAPIHandler.clearRestApiCache();
    }

    /**
     * Puts into app (the Graph application object, with appId) the display names of the directory
     * roles its service principal holds in the account's tenant, as directoryRoles; on a failure
     * app is left as it was and the failure is logged.
     */
    public static void getApplicationAccountRoles(JSONObject app, Long accountId) {
        try {
            JSONObject accountDetails = Office365Handler.getAccountDetails(accountId);
            String baseUrl = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(accountDetails.getString("AZURE_ENVIRONMENT")).getString("GRAPH_ENDPOINT") + '/';
            UserTokenCredentials cred = MSRestAPIAuthentication.getToken(accountDetails, null, false);
            String token = cred.getToken(baseUrl);
            // The principal is looked up by appId here, not by display name as
            // checkAndAddRoleToApplication does.
            String servicePrincipalId = getServicePrincipalId(baseUrl, token, app.getString("appId"));
            JSONArray directoryRoles = new JSONArray();
            // When there is no principal, directoryRoles is set to an empty array; the key is not
            // removed.
            if (servicePrincipalId != null) {
                directoryRoles = getDirectoryRoleNames(baseUrl, token, servicePrincipalId);
            }
            app.put("directoryRoles", directoryRoles);
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to read the directory roles of the application of account " + accountId, e);
        }
    }

    /**
     * Makes the service principal of the application APP_OBJECT_ID (in the tenant that the
     * token, for ENVIRONMENT, is of) a member of each directory role of roles (display names) that
     * it does not hold yet. True when it holds all of them afterwards; no roles is true at once.
     */
    public static boolean updateRoleToApplication(JSONObject instDetails, String accessToken, JSONArray roles) {
        if (roles == null || roles.length() == 0) {
            return true;
        }
        try {
            // A missing ENVIRONMENT defaults to AzureCloud, which has to be a key of
            // environmnetVsEndpointsMap.
            String environment = instDetails.optString("ENVIRONMENT", "AzureCloud");
            String baseUrl = MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(environment).getString("GRAPH_ENDPOINT") + '/';
            // The object id is URL-encoded into the path. The app read here supplies the appId
            // used to find the service principal.
            JSONObject application = new JSONObject(makeRestCall(baseUrl + "beta/applications/" + URLEncoder.encode(instDetails.getString("APP_OBJECT_ID"), "UTF-8"), accessToken, "GET", null));
            String servicePrincipalId = getServicePrincipalId(baseUrl, accessToken, application.getString("appId"));
            if (servicePrincipalId == null) {
                logger.log(Level.INFO, "No service principal for the application {0}", instDetails.getString("APP_OBJECT_ID"));
                return false;
            }
            JSONArray held = getDirectoryRoleNames(baseUrl, accessToken, servicePrincipalId);
            for (int i = 0; i < roles.length(); i++) {
                String role = roles.getString(i);
                // Compared exactly and case-sensitively with the held display names. Roles already
                // held are skipped, so repeating the call adds nothing.
                if (held.toList().contains(role)) {
                    continue;
                }
                // Single quotes in the role name are doubled for the OData filter, so O'Neil Admin
                // becomes displayName eq 'O''Neil Admin'. The filter is URL-encoded.
                JSONArray found = new JSONObject(makeRestCall(baseUrl + "beta/directoryRoles?$filter=" + URLEncoder.encode("displayName eq '" + role.replace("'", "''") + "'", "UTF-8"),
                        accessToken, "GET", null)).getJSONArray("value");
                // Stops at the first role that is not found and returns false. Roles added earlier
                // in the loop stay assigned.
                if (found.length() == 0) {
                    logger.log(Level.INFO, "Directory role {0} is not active in the tenant", role);
                    return false;
                }
                JSONObject member = new JSONObject().put("@odata.id", baseUrl + "beta/servicePrincipals/" + servicePrincipalId);
                // Membership is added by posting a reference to the principal. Any exception from
                // here lands in the catch and returns false, and earlier additions stay in place.
                makeRestCall(baseUrl + "beta/directoryRoles/" + found.getJSONObject(0).getString("id") + "/members/$ref", accessToken, "POST", member.toString());
                logger.log(Level.INFO, "Directory role {0} given to the application", role);
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to give the directory roles to the application", e);
            return false;
        }
    }

    /** The id of the service principal of the application appId, or null. */
    private static String getServicePrincipalId(String baseUrl, String token, String appId) throws Exception {
        // Single quotes in appId are doubled and only the id is selected. With several matches the
        // first is taken.
        JSONArray value = new JSONObject(makeRestCall(baseUrl + "beta/servicePrincipals?$select=id&$filter=" + URLEncoder.encode("appId eq '" + appId.replace("'", "''") + "'", "UTF-8"),
                token, "GET", null)).getJSONArray("value");
        return value.length() == 0 ? null : value.getJSONObject(0).getString("id");
    }

    /** The display names of the directory roles the service principal is a member of. */
    private static JSONArray getDirectoryRoleNames(String baseUrl, String token, String servicePrincipalId) throws Exception {
        // Only the reply to this one request is read. Entries without a displayName are skipped.
        JSONArray memberOf = new JSONObject(makeRestCall(baseUrl + "beta/servicePrincipals/" + servicePrincipalId + "/memberOf?$select=displayName", token, "GET", null)).getJSONArray("value");
        JSONArray names = new JSONArray();
        for (int i = 0; i < memberOf.length(); i++) {
            String name = memberOf.getJSONObject(i).optString("displayName", null);
            if (name != null) {
                names.put(name);
            }
        }
        return names;
    }

    /**
     * Returns the permission ids and directory role names recorded in the stored
     * APPLICATION_PROPERTIES text. Returns null when restAPIDetails is null or
     * AZURE_AD_APP_STATUS, compared ignoring case, is neither SUCCESS nor UPDATE_PERMISSIONS.
     * SCOPE collects every resourceAccess id of every resource, of Role and Scope type alike, and
     * ROLE lists the directoryRoles that checkAndAddRoleToApplication wrote. A failure after the
     * status check is logged and returns an object that may lack SCOPE and ROLE.
     */
    public static JSONObject getScopesOwnedByAppication(JSONObject restAPIDetails) {
        JSONObject permissions = null;
        try {
            String azureAppStatus;
            if ((restAPIDetails != null) && (("SUCCESS".equalsIgnoreCase(azureAppStatus = restAPIDetails.optString("AZURE_AD_APP_STATUS", null))) || ("UPDATE_PERMISSIONS".equalsIgnoreCase(azureAppStatus)))) {

                permissions = new JSONObject();
                List<String> scopes = new ArrayList<>();
                List<String> roles = new ArrayList<>();

                // APPLICATION_PROPERTIES has to be JSON text, as it is stored in the row and
                // copied into the cache.
                JSONObject appProps = new JSONObject(restAPIDetails.getString("APPLICATION_PROPERTIES"));
                JSONArray requiredResourceAccess = appProps.getJSONArray("requiredResourceAccess");
                for (int i = 0; i < requiredResourceAccess.length(); i++) {
                    JSONArray resourceAccess = requiredResourceAccess.getJSONObject(i).getJSONArray("resourceAccess");
                    for (int j = 0; j < resourceAccess.length(); j++) {
                        scopes.add(resourceAccess.getJSONObject(j).getString("id"));
                    }
                }
                permissions.put("SCOPE", scopes);
                // An app whose properties have no directoryRoles yields an empty ROLE list.
                if (appProps.has("directoryRoles")) {
                    JSONArray directoryRoles = appProps.optJSONArray("directoryRoles");
                    for (int i = 0; i < directoryRoles.length(); i++) {
                        roles.add(directoryRoles.getString(i));
                    }
                }
                permissions.put("SCOPE", scopes);
                permissions.put("ROLE", roles);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MSRestAPIHandler -> getScopesOwnedByAppication : ", e);
        }
        return permissions;
    }

    /**
     * Returns the cached details for accountId, or null. On the first access after startup or
     * after a full clear, the whole map is rebuilt from the database before the lookup.
     */
    public static JSONObject getRestApiCache(Long accountId) {
        // Read once into a local, so a clear that happens between the null check and the lookup
        // cannot cause a null dereference.
        ConcurrentHashMap<Long, JSONObject> cache = restApiCache;
        if (cache == null) {
            updateRestApiCache();
            cache = restApiCache;
        }
        // A failed rebuild leaves the cache null, and the account is then looked up as having no
        // app details.
        return cache == null ? null : cache.get(accountId);
    }

    /**
     * Drops the whole map, and the next getRestApiCache reloads every account. A caller already
     * holding an entry keeps that object.
     */
    public static void clearRestApiCache() {
        restApiCache = null;
    }

    /**
     * Removes a single account. That account then reads as having no app until the next full
     * rebuild, because getRestApiCache rebuilds only when the whole map is null.
     */
    public static void clearRestApiCache(Long id) {
        if (restApiCache != null) {
            restApiCache.remove(id);
        }
    }

    /**
     * Synchronized, with a second null check, so that concurrent first readers build the map only
     * once. Each account's app details are loaded without the secret and keyed by O365_ACCOUNT_ID,
     * and the map is published only when complete, so readers never see a partly built one.
     */
    private static synchronized void updateRestApiCache() {
        if (restApiCache == null) {
            ConcurrentHashMap<Long, JSONObject> cache = new ConcurrentHashMap<>();
            try {
                DataObject dObj = CommonUtil.getPersistence().get("O365AccountConfiguration", (Criteria) null);
                if (!dObj.isEmpty()) {
                    Iterator<Row> it = dObj.getRows("O365AccountConfiguration");
                    while (it.hasNext()) {
                        Row accRow = it.next();
                        JSONObject restApiDetails = getRestAPIDetailsByAccoundId((Long) accRow.get("O365_ACCOUNT_ID"));
                        // Accounts that return null details are left out, so they read as having
                        // no app.
                        if (restApiDetails != null) {
                            cache.put(restApiDetails.getLong("O365_ACCOUNT_ID"), restApiDetails);
                        }
                    }
                }
                restApiCache = cache;
            } catch (Exception e) {
                // On failure the cache stays null, so the next access tries to rebuild it.
                logger.log(Level.INFO, "Exception while updating rest api cache", e);
            }
        }
    }

    
	/**
	 * Reads one attribute of a user with an app-only token for the account and returns it as a
	 * Gson JsonElement. Returns null when the reply lacks the attribute, or on any failure, which
	 * is logged as severe. The token is requested for baseUrl while the request always goes to the
	 * public Graph v1.0 host.
	 */
	public static Object getExistingDataForUser(String identity, Long accountId, String baseUrl, String attribName) {
		try {
			ApplicationTokenCredentials applicationTokenCredentials = MSRestAPIAuthentication.getAppToken(accountId,
					null, false);
			String token = applicationTokenCredentials.getToken(baseUrl);
			// identity and attribName are placed in the URL without encoding.
			String url = "https://graph.microsoft.com/v1.0/users/" + identity + "?$select=" + attribName;
			String response = makeRestCall(url, token, "GET", null);
			JsonObject obj = new JsonParser().parse(response).getAsJsonObject();
			return obj.get(attribName);
		} catch (Exception e) {
			TaskUtils.logger.log(Level.SEVERE, "Management : Exception getting existing data for user -> ", e);
		}
		return null;
	}
	
	/**
	 * Lists the ids of the objects in relationship relationShipName of a directory object, using
	 * an app-only token for the account. Returns the value array as a Gson element. On failure it
	 * returns an empty JsonArray, so callers can iterate in either case.
	 */
	public static Object getExistingRelationShip(String identity, Long accountId, String baseUrl,
			String relationShipName) {
		try {
			ApplicationTokenCredentials applicationTokenCredentials = MSRestAPIAuthentication.getAppToken(accountId,
					null, false);
			String token = applicationTokenCredentials.getToken(baseUrl);
			// Always the public Graph v1.0 host; identity and relationShipName are inserted
			// without encoding, and only the id is selected.
			String url = "https://graph.microsoft.com/v1.0/directoryObjects/" + identity + "/" + relationShipName
					+ "?$select=id";
			String response = makeRestCall(url, token, "GET", null);
			JsonObject obj = new JsonParser().parse(response).getAsJsonObject();
			return obj.get("value");
		} catch (Exception e) {
			TaskUtils.logger.log(Level.SEVERE, "Management : Exception getting existing relationship for user -> ", e);
		}
		return new JsonArray();
	}
}
