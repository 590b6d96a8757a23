/*
 * Handles the admin requests for Office 365 tenant setup: listing and deleting tenants,
 * registering or updating the Azure AD application with its secret and certificate, adding or
 * removing the service account, and checking network and license limits before configuration. Most
 * request methods read parameters, check them through AzureADTenantConfiguration, save the result
 * through Office365Handler or updateAzureADApplication, write a JSON reply to the response and
 * return null. The app, service-account and service-account-removal handlers record an audit
 * activity after their try/catch, so the audit entry is written on failure as well as on success.
 * The only shared state is the lazily created singleton and the static logger.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CertificateUtil;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.integration.RMPIntegrationHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods take the servlet request and response, write their reply to the response
 * themselves, and return null.
 */
public class TenantSettings {

    protected static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Volatile so that a thread reading the field outside the lock in getInstance sees a fully
     * built object.
     */
    private static volatile TenantSettings instance = null;

    /**
     * Protected, so outside code obtains the shared object through getInstance.
     */
    protected TenantSettings() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static TenantSettings getInstance() {
        if (instance == null) {
            synchronized (TenantSettings.class) {
                if (instance == null) {
                    instance = new TenantSettings();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the app registration for the tenant's account and resets its application errors; if
     * no account row matches the tenant, nothing is written. appId and appSecret must not be null,
     * because both are dereferenced. Account and app rows are saved together in one update, and
     * then cached credentials and the accounts cache are refreshed.
     */
    public static void updateAzureADApplication(String tenant, String appId, String objectId, String appSecret, String keystoreEncoded, String certificatePwd, String thumbprint, JSONObject app) throws DataAccessException, JSONException {
        List<String> tables = new ArrayList<>();
        tables.add("O365AccountConfiguration");
        tables.add("O365RestAPIDetails");

        // Listing the app table as optional lets the account be found even when it has no app row
        // yet; in that case getRow below returns null.
        List<String> optionalTables = new ArrayList<>();
        optionalTables.add("O365RestAPIDetails");

        Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), tenant, 0, false);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optionalTables, c);
        if (!dataObject.isEmpty()) {
            
            Row appRow = dataObject.getRow("O365RestAPIDetails");
            Row accntRow = dataObject.getFirstRow("O365AccountConfiguration");
            Long accountID = (Long) accntRow.get("O365_ACCOUNT_ID");
            boolean isAdd = false;
            
            // With no stored app row a new one is built, and isAdd picks addRow instead of
            // updateRow further down.
            if (appRow == null) {
                appRow = new Row("O365RestAPIDetails");
                isAdd = true;
            }
            appRow.set("APPLICATION_NAME", app.opt("displayName"));
            appRow.set("APPLICATION_OBJECT_ID", objectId);
            // An empty secret keeps the stored one, so an update that only uploads a certificate
            // does not wipe the secret.
            if (!appSecret.isEmpty()) {
                appRow.set("APPLICATION_SECRET", appSecret);
            }
            appRow.set("APPLICATION_URI", app.optString("identifierUris"));
            appRow.set("APPLICATION_REPLY_URLS", app.optString("replyUrls"));
            appRow.set("APPLICATION_PROPERTIES", app.toString());
            appRow.set("O365_ACCOUNT_ID", accntRow.get("O365_ACCOUNT_ID"));
            // A null keystore leaves the stored certificate, password and thumbprint as they were.
            if (keystoreEncoded != null) {
                appRow.set("APPLICATION_CERTIFICATE", keystoreEncoded);
                appRow.set("APPLICATION_CERTIFICATE_PWD", certificatePwd);
                appRow.set("APPLICATION_CERTIFICATE_THUMBPRINT", thumbprint);
            }
            String applicationId = (String) appRow.get("APPLICATION_ID");
            // Status fields change only when the application ID differs, ignoring case, from the
            // stored one, or when no ID is stored yet. Re-saving the same ID leaves
            // APPLICATION_STATUS and AZURE_AD_APP_STATUS untouched.
            if (!appId.equalsIgnoreCase(applicationId)) {
                appRow.set("APPLICATION_ID", appId);
                appRow.set("APPLICATION_STATUS", "SUCCESS");
                accntRow.set("AZURE_AD_APP_STATUS", "SUCCESS");
            }
            if (isAdd) {
                dataObject.addRow(appRow); //update the app id and app secret for the new application       
            } else {
                dataObject.updateRow(appRow); //update the app id and app secret for the new application       
            }
            
            // Seeds the extended properties only when none are stored; an empty value becomes
            // {"VERSION":3}, and an existing value is never overwritten.
            if (StringUtils.isEmpty((String)appRow.get("EXTENDED_PROPERTIES"))) {
                JSONObject extProps = new JSONObject();
                extProps.put("VERSION", 3);
                appRow.set("EXTENDED_PROPERTIES", extProps.toString());
            }
            
            // ACCOUNT_STATUS is rebuilt with only ERRORS and SUCCESS. Any other keys in the stored
            // status are dropped.
            String accountStatus = (String)accntRow.get("ACCOUNT_STATUS");
            
            JSONObject status = null;
            
            if (accountStatus != null) {
                status = new JSONObject(accountStatus);
            } else {
                status = new JSONObject();
            }
            // Existing account errors are carried over, but application errors are always reset to
            // an empty array. The old app errors are cleared because a new app has just been
            // saved.
            JSONObject errors = status.has("ERRORS") ? status.getJSONObject("ERRORS") : new JSONObject();
            JSONArray appErrors = new JSONArray();
            JSONArray accntErrors = errors.has("ACCOUNT_ERRORS") ? errors.getJSONArray("ACCOUNT_ERRORS") : new JSONArray();
            
            JSONObject accntStatus = new JSONObject();
            accntStatus.put("ERRORS", errors.put("ACCOUNT_ERRORS", accntErrors).put("APPLICATION_ERRORS", appErrors));
            // SUCCESS follows only the carried-over account errors. For example, a stored
            // {"ERRORS":{"ACCOUNT_ERRORS":["e1"]}} gives SUCCESS false, and with no stored status
            // it gives true.
            accntStatus.put("SUCCESS", accntErrors.isEmpty() && appErrors.isEmpty());
            
            accntRow.set("ACCOUNT_STATUS", accntStatus.toString());
            
            // APPLICATION_PROPERTIES is serialized again after this call, so the stored JSON is
            // app as it stands once the call returns.
            MSRestAPIHandler.getApplicationAccountRoles(app, (Long) accntRow.get("O365_ACCOUNT_ID"));
            appRow.set("APPLICATION_PROPERTIES", app.toString());
            dataObject.updateRow(accntRow);
            // One persistence update writes both the app row and the account row held in the data
            // object.
            CommonUtil.getPersistenceLite().update(dataObject);
            // The cached app credential for this account's REST API cache entry is dropped and the
            // accounts cache reloaded, so neither keeps values from before this update.
            CredentialManager.clearAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountID));
            Office365Handler.updateAccountsCache();
        }
    }

    /**
     * Lists the Office 365 accounts the current user may see, as {"ACCOUNTS":[...]} with no-cache
     * headers. Any failure is logged and answered with HTTP 500 instead of a JSON body.
     */
    public String getTenants(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String menuName = request.getParameter("MENU_NAME");
            Long userId = AuthUtil.getUserCredential().getUserId();
            HashSet<Long> delegatedAccountIds = null;
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            // Only a non-default admin who names a menu is limited to that menu's delegated
            // account IDs. A menu missing from the map, a default admin, or no MENU_NAME all pass
            // null.
            if (!authObject.isDefaultAdmin && menuName != null) {
                HashMap<String, HashSet<Long>> menuVsAccounts = authObject.getMenuVsAccounts();
                delegatedAccountIds = menuVsAccounts.containsKey(menuName) ? menuVsAccounts.get(menuName) : null;
            }
            JSONArray accounts = Office365Handler.getAccounts(userId, delegatedAccountIds);
            JSONObject resp = new JSONObject();
            // A null account list is sent as an empty array, so the client always gets an ACCOUNTS
            // array.
            resp.put("ACCOUNTS", accounts != null ? accounts : new JSONArray());
            com.calvodex.o365.server.util.CommonUtil.setNoCacheResponse(response, resp.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * Deletes a tenant. This is allowed only for the default admin, and only when
     * ProductHandler.checkForESProcess returns null; otherwise its returned message key is sent as
     * eSTATUS.
     */
    public String deleteTenant(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        try {
            // A missing or non-numeric tenantId throws NumberFormatException, which ends in the
            // generic delete-failure message.
            Long tenantId = Long.parseLong(request.getParameter("tenantId"));
            Long userId = AuthUtil.getUserCredential().getUserId();
            if (RoleHandler.isDefaultAdmin(userId)) {
                String ESErrorStatus = ProductHandler.checkForESProcess();
                if (ESErrorStatus == null) {
                    Office365Handler.deleteAccount(tenantId);
                    // The cached authorization objects are cleared after the account is deleted,
                    // so delegation data built while the account existed is not reused.
                    HDTAuthObject.clearAuthObject();
                    status.put("sSTATUS", rb.getString("aad.config.delete_tenant_success"));
                    // The success message is set before this integration cleanup. If the cleanup
                    // throws, the catch adds eSTATUS next to the sSTATUS already present.
                    if (GeneralUtil.isRMPIntegratedToOMP()) {
                        TenantConfigurationServer.deleteAccount(tenantId);
                        TenantConfigurationServer.deleteTenantData(tenantId);
                    }
                } else {
                    status.put("eSTATUS", rb.getString(ESErrorStatus));
                }
            } else {
                status.put("eSTATUS", rb.getString("o365.restapi.error.api_not_allowed_for_user"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting tenant", e);
            status.put("eSTATUS", rb.getString("aad.config.delete_tenant_failure"));
        }
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }

    /**
     * Configures a new tenant from an uploaded certificate plus app ID, object ID and secret. The
     * request must be a SecurityRequestWrapper with at least one uploaded file; a wrong request
     * type, a missing file or a missing parameter goes to the generic configure-failed message.
     */
    public String configureApp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject details = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        try {
            String tenant = request.getParameter("TENANT_NAME").trim();
            String appId = request.getParameter("APPLICATION_ID").trim();
            String appObjectId = request.getParameter("OBJECT_ID").trim();
            String appSecret = request.getParameter("APPLICATION_SECRET");
            String certificatePwd = request.getParameter("APPLICATION_CERTIFICATE_PWD");

            SecurityRequestWrapper securityRequest = (SecurityRequestWrapper) request;
            // Only the first uploaded file is read as the certificate.
            UploadedFileItem uploadedFileItem = (UploadedFileItem) securityRequest.getMultipartFiles().get(0);

            JSONObject certificateDetails = CertificateUtil.parseCertificate(uploadedFileItem.getUploadedFile(), certificatePwd);
            String keystoreEncoded = certificateDetails.getString("KEYSTORE_ENCODED");

            String environment = request.getParameter("ENVIRONMENT");
            // With no ENVIRONMENT parameter the app is checked against "AzureCloud".
            environment = environment == null ? "AzureCloud" : environment;

            // The app is validated twice with the same inputs, once with the last argument false
            // and once with true. Both must succeed before anything is saved.
            JSONObject appDetails = AzureADTenantConfiguration.validateAzureApp(tenant, appId, appObjectId, appSecret, environment, keystoreEncoded, certificatePwd,false);
            JSONObject appDetailsUsingclientSecret = AzureADTenantConfiguration.validateAzureApp(tenant, appId, appObjectId, appSecret, environment, keystoreEncoded, certificatePwd,true);

            if (appDetails.has("ERROR_CODE") || appDetailsUsingclientSecret.has("ERROR_CODE")) {
                // When both validations fail, the message from the first call (flag false) is
                // shown.
                if (appDetails.has("ERROR_CODE")) {
                    details.put("eSTATUS", rb.getString(appDetails.optString("ERROR_MSG", null)));
                } else {
                    details.put("eSTATUS", rb.getString(appDetailsUsingclientSecret.optString("ERROR_MSG", null)));
                }
            } else {
                // The Graph token comes from the first validation only, and it is used to read
                // tenant details such as its domains.
                JSONObject graphToken = appDetails.getJSONObject("GRAPH_TOKEN");
                JSONObject tenantInfo = AzureADTenantConfiguration.getTenantInfoFromGraph(graphToken.optString("access_token", null), environment);
                if (tenantInfo.has("error")) {
                    details.put("eSTATUS", rb.getString("aad.config.manual.get_tenant_info_failed"));
                } else {
                    JSONObject configDetails = new JSONObject();
                    configDetails.put("TENANT_INFO", tenantInfo);
                    // The secret, a fixed CONSENT_STATUS of SUCCESS and the parsed certificate
                    // details are added to the app details before they are handed to
                    // Office365Handler.addTenantAndApp.
                    JSONObject app = appDetails.getJSONObject("APP_DETAILS").put("APPLICATION_SECRET", appSecret);
                    app.put("CONSENT_STATUS", "SUCCESS");
                    app.put("CERTIFICATE", certificateDetails);
                    configDetails.put("APP", app);
                    configDetails.put("ENVIRONMENT", environment);
                    // addTenantAndApp returns "SUCCESS" or a resource key; any other value is
                    // looked up in the bundle and shown as the error.
                    String status = Office365Handler.addTenantAndApp(configDetails);
                    if ("SUCCESS".equalsIgnoreCase(status)) {
                        details.put("sSTATUS", rb.getString("aad.config.manual.configure_success"));
                        MSRestAPIHandler.azureAppAccessGranted(configDetails, "SUCCESS");
                    } else {
                        details.put("eSTATUS", rb.getString(status));
                    }
                }
            }

        } catch (IOException ioException) {
            logger.log(Level.INFO, "", ioException);
            // Keystore load failures are told apart by their message text: a wrong password gets
            // its own message, DER/ASN.1 parse errors mean the file is not a valid PFX, and
            // anything else gets the generic failure.
            if (ioException.getMessage().contains("keystore password was incorrect")) {
                details.put("eSTATUS", rb.getString("aad.config.manual.keystore_password_wrong"));
            } else if (ioException.getMessage().contains("toDerInputStream rejects tag type") || ioException.getMessage().contains("data isn't an object ID")) {
                details.put("eSTATUS", rb.getString("aad.config.app.invalid_cert_pfx"));
            } else {
                details.put("eSTATUS", rb.getString("aad.config.manual.configure_failed"));
            }
        } catch (Exception e) {
            details.put("eSTATUS", rb.getString("aad.config.manual.configure_failed"));
            logger.log(Level.INFO, "", e);
        }

        CommonUtil.setResponseText(response, details.toString());
        return null;
    }

    /**
     * Updates the app registration of an existing account. A certificate is optional and is parsed
     * only when a file is uploaded. The secret is validated only when it is non-empty, and the
     * certificate only when one was uploaded. An audit entry is written whatever the outcome.
     */
    public String updateAzureApp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject details = new JSONObject();
        JSONObject activity = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        try {
            SecurityRequestWrapper securityRequest = (SecurityRequestWrapper) request;

            Long accId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
            String tenant = request.getParameter("TENANT_NAME").trim();
            String appId = request.getParameter("APPLICATION_ID").trim();
            String appObjectId = request.getParameter("APPLICATION_OBJECT_ID").trim();
            // APPLICATION_SECRET must be present, because isEmpty below is called on it. An absent
            // secret ends in the generic update-failed message.
            String appSecret = request.getParameter("APPLICATION_SECRET");
            String environment = request.getParameter("ENVIRONMENT");
            String keystoreEncoded = null;
            String certificatePwd = null;
            String thumbPrint = null;
            JSONObject certificate = null;
            if (securityRequest.getMultipartFiles().size() > 0) {
                UploadedFileItem uploadedFileItem = (UploadedFileItem) securityRequest.getMultipartFiles().get(0);
                certificatePwd = request.getParameter("APPLICATION_CERTIFICATE_PWD");
                certificate = CertificateUtil.parseCertificate(uploadedFileItem.getUploadedFile(), certificatePwd);
                keystoreEncoded = certificate.getString("KEYSTORE_ENCODED");
                thumbPrint = certificate.getString("THUMBPRINT");
            }
            environment = environment == null ? "AzureCloud" : environment;
            JSONObject appDetailsUsingclientSecret = new JSONObject();
            JSONObject appDetailsUsingCertAuth = new JSONObject();

            JSONObject graphToken = new JSONObject();
            JSONObject appDetails = new JSONObject();

            if (!appSecret.isEmpty()) {
                appDetailsUsingclientSecret = AzureADTenantConfiguration.validateAzureApp(tenant, appId, appObjectId, appSecret, environment, keystoreEncoded, certificatePwd,true);
                graphToken = appDetailsUsingclientSecret.optJSONObject("GRAPH_TOKEN");
                appDetails = appDetailsUsingclientSecret.optJSONObject("APP_DETAILS");
            }
            // When both a secret and a certificate are given, the certificate result replaces the
            // token and app details taken from the secret result.
            if (certificate != null) {
                appDetailsUsingCertAuth = AzureADTenantConfiguration.validateAzureApp(tenant, appId, appObjectId, appSecret, environment, keystoreEncoded, certificatePwd,false);
                graphToken = appDetailsUsingCertAuth.optJSONObject("GRAPH_TOKEN");
                appDetails = appDetailsUsingCertAuth.optJSONObject("APP_DETAILS");

            }

            if (appDetailsUsingCertAuth.has("ERROR_CODE") || appDetailsUsingclientSecret.has("ERROR_CODE")) {
                details.put("ERROR", true);

                // Picks the error to show. If the certificate result has ERROR_MSG, its
                // APP_DETAILS is used when it also carries ERROR_MSG, and otherwise the result
                // itself; if it has none, the secret result is used. For example, a good secret
                // with a failing certificate shows the certificate error.
                JSONObject errorObject = appDetailsUsingCertAuth.has("ERROR_MSG") ? (((appDetails != null) && appDetails.has("ERROR_MSG")) ? appDetails : appDetailsUsingCertAuth) : appDetailsUsingclientSecret;
                // ERROR_MSG is a bundle key filled with ERROR_CODE as its argument, and it falls
                // back to the generic update-failed key when absent.
                details.put("STATUS", rb.handleGetObject(errorObject.optString("ERROR_MSG", "aad.config.app.update_failed"), new String[]{errorObject.optString("ERROR_CODE")}));
            } else {
                JSONObject tenantInfo = AzureADTenantConfiguration.getTenantInfoFromGraph(graphToken.optString("access_token", null), environment);
                if (tenantInfo.has("error")) {
                    details.put("ERROR", true);

                    details.put("STATUS", rb.getString("aad.config.manual.get_tenant_info_failed"));
                } else {
                    // The tenant's domains from Graph are stored before the app row is written.
                    Office365Handler.addOrUpdateDomains(tenantInfo.getJSONArray("DOMAINS"), accId);
                    updateAzureADApplication(tenant, appId, appObjectId, appSecret, keystoreEncoded, certificatePwd, thumbPrint, appDetails);
                    if (!ProductHandler.isIntegratedProduct) {
                        RMPIntegrationHandler.addAppIdAndAppSecret(new JSONArray().put(accId));
                    }
                    details.put("APP_DETAILS", appDetails);
                    details.put("ERROR", false);
                    details.put("STATUS", rb.getString("aad.config.app.updated_success"));
                    // The accounts cache and the stored PowerShell credential for the account are
                    // cleared after the new app data is saved.
                    Office365Handler.updateAccountsCache();
                    O365CredentialProvider.clearCredentialForAccountID(accId);
                }
            }

        } catch (EOFException e) {
            logger.log(Level.INFO, "Exception while updating tenant:: ", e);
            details.put("ERROR", true);

            details.put("STATUS", rb.getString("aad.config.app.invalid_cert_pfx"));
        } catch (IOException ioException) {
            logger.log(Level.INFO, "Exception while updating tenant:: ", ioException);

            details.put("ERROR", true);
            if (ioException.getMessage().contains("keystore password was incorrect")) {
                details.put("STATUS", rb.getString("aad.config.manual.keystore_password_wrong"));
            } else if (ioException.getMessage().contains("toDerInputStream rejects tag type") || ioException.getMessage().contains("data isn't an object ID")) {
                details.put("STATUS", rb.getString("aad.config.app.invalid_cert_pfx"));
            } else {
                details.put("STATUS", rb.getString("aad.config.app.update_failed"));
            }

        } catch (InvalidKeySpecException invalidKeySpecException) {
            details.put("ERROR", true);
            // A certificate whose private key is rejected as an invalid RSA key gets its own
            // message; other key-spec failures get the generic one.
            if (invalidKeySpecException.getMessage().contains("Invalid RSA private key")) {
                details.put("STATUS", rb.getString("aad.config.app.cert_invalid_rsa_key"));
            } else {
                details.put("STATUS", rb.getString("aad.config.app.update_failed"));
            }
        } catch (Exception e) {
            details.put("ERROR", true);
            details.put("STATUS", rb.getString("aad.config.app.update_failed"));
            logger.log(Level.INFO, "", e);
        }
        activity.put("O365_ACCOUNT_NAME", request.getParameter("TENANT_NAME"));
        activity.put("TARGET", rb.getString("aad.config.modify.app"));
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TENANT);
        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
        // For failures the audit stores the shown message with HTML links removed; for success it
        // stores a fixed success key.
        activity.put("STATUS", details.optBoolean("ERROR") ? com.calvodex.o365.server.util.CommonUtil.removeHTMLLinks(details.get("STATUS").toString()) : "o365.delegation.hdt_audit.success");
        HDTAuditHandler.updateHDDAudit(activity, false);
        CommonUtil.setResponseText(response, details.toString());
        return null;
    }

    /**
     * Adds or replaces the tenant's service account after checking the credentials against Azure
     * AD. The audit entry records the old and new account names when the change succeeds.
     */
    public String updateServiceAccount(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject details = new JSONObject();
        // Stays false if reading SERVICE_ACCOUNT throws before the flag is parsed, so such a
        // failure is audited as ADDED, not EDITED.
        boolean isUpdate = Boolean.FALSE;
        String oldServiceAccount = null, serviceAccount = null;
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());

        try {
            serviceAccount = request.getParameter("SERVICE_ACCOUNT").trim();
            isUpdate = Boolean.parseBoolean(request.getParameter("IS_SERVICE_ACCOUNT_UPDATE"));
            // The password arrives HTML-escaped and is unescaped before use; for example "&amp;"
            // becomes "&".
            String serviceAccountPwd = StringEscapeUtils.unescapeHtml4(request.getParameter("SERVICE_ACCOUNT_PWD"));
            String tenant = request.getParameter("TENANT_NAME");
            // The current account name is read before the change so that it can be shown as the
            // old value in the audit entry.
            oldServiceAccount = Office365Handler.getAccountsCache(Office365Handler.getAccountId(tenant)).optString("ACCOUNT_NAME");
            String environment = request.getParameter("ENVIRONMENT");
            environment = environment == null ? "AzureCloud" : environment;

            JSONObject authInfo = AzureADTenantConfiguration.authenticateUser(serviceAccount, serviceAccountPwd, environment, tenant);

            if (authInfo.has("ERROR_CODE")) {
                details.put("ERROR", true);
                details.put("STATUS", rb.getString(authInfo.optString("ERROR_MSG", null)));
                logger.log(Level.INFO, "Error Info: {0}", String.valueOf(authInfo));
            } else {
                // Whether the authentication result contains IS_EXCHANGE_AUTH_ACCOUNT is passed as
                // a flag, whatever its value.
                String status = Office365Handler.updateServiceAccount(tenant, serviceAccount, serviceAccountPwd, authInfo.has("IS_EXCHANGE_AUTH_ACCOUNT"));
                if ("SUCCESS".equalsIgnoreCase(status)) {
                    details.put("ERROR", false);
                    // An update shows a plain message, while an add fills the message with the
                    // service account and tenant names.
                    details.put("STATUS", isUpdate ? rb.getString("aad.config.service_account.updated") : rb.handleGetObject("aad.config.service_account.added", new String[]{serviceAccount, tenant}));

                    if (!ProductHandler.isIntegratedProduct) {
                        RMPIntegrationHandler.updateServiceAccountForRMP(tenant, serviceAccount, serviceAccountPwd);
                    }
                } else {
                    details.put("ERROR", true);
                    details.put("STATUS", rb.getString(status));
                }
            }
        } catch (SocketTimeoutException | UnknownHostException e) {
            details.put("ERROR", true);
            details.put("STATUS", rb.getString("o365.ts.cnx_error.configure_proxy"));
            logger.log(Level.INFO, e.getMessage(), e);
        } catch (RestAPIException e) {
            details.put("ERROR", true);
            // A RestAPIException with status 500 puts the exception message into the
            // network-certificate message; other status codes get the generic service-account
            // error.
            if (e.getStatusCode() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
                details.put("STATUS", rb.handleGetObject("o365.aad.config.network_cert_issue", new String[]{e.getMessage()}));
            } else {
                details.put("STATUS", rb.getString("aad.config.service_account.error"));
            }
            logger.log(Level.INFO, e.getMessage(), e);
        } catch (Exception e) {
            details.put("ERROR", true);
            details.put("STATUS", rb.getString("aad.config.service_account.error"));
            logger.log(Level.INFO, "Update Service Account", e);
        }
        JSONObject activity = new JSONObject();
        activity.put("O365_ACCOUNT_NAME", request.getParameter("TENANT_NAME"));
        activity.put("TARGET", rb.getString("aad.config.modify.account"));
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TENANT);
        activity.put("ACTIVITY_TYPE_ID", isUpdate ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED);
        // The old and new names go into the audit only on success. Their keys are localized
        // labels, not fixed keys.
        if (!details.optBoolean("ERROR")) {
            JSONObject extendedProperties = new JSONObject();
            if (isUpdate) {
                extendedProperties.put(rb.getString("o365.delegation.hdt_audit.service_account_old_value"), oldServiceAccount);
            }
            extendedProperties.put(rb.getString("o365.delegation.hdt_audit.service_account_new_value"), serviceAccount);
            activity.put("EXTENDED_PROPERTIES", extendedProperties.toString());
        }
        activity.put("STATUS", details.optBoolean("ERROR") ? com.calvodex.o365.server.util.CommonUtil.removeHTMLLinks(details.get("STATUS").toString()) : "o365.delegation.hdt_audit.success");
        HDTAuditHandler.updateHDDAudit(activity, false);
        CommonUtil.setResponseText(response, details.toString());
        return null;
    }

    /**
     * Removes the tenant's service account and audits the removal, including the removed name on
     * success.
     */
    public String deleteServiceAccount(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject details = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        String serviceAccount = null;
        try {
            String tenant = request.getParameter("TENANT_NAME");
            // The account name is read from the cache before deletion, because it is needed for
            // the audit after the account is gone.
            serviceAccount = Office365Handler.getAccountsCache(Office365Handler.getAccountId(tenant)).optString("ACCOUNT_NAME");
            String status = Office365Handler.deleteServiceAccount(tenant);
            if ("SUCCESS".equalsIgnoreCase(status)) {
                details.put("ERROR", false);
                details.put("STATUS", rb.getString("aad.config.service_account.deleted"));
                if (!ProductHandler.isIntegratedProduct) {
                    RMPIntegrationHandler.deleteServiceAccountForRMP(tenant);
                }
            } else {
                details.put("ERROR", true);
                details.put("STATUS", rb.getString(status));
            }
        } catch (Exception e) {
            details.put("ERROR", true);
            details.put("STATUS", rb.getString("aad.config.service_account.deletion_error"));
            logger.log(Level.INFO, "Delete Service Account", e);
        }
        JSONObject activity = new JSONObject();
        activity.put("O365_ACCOUNT_NAME", request.getParameter("TENANT_NAME"));
        activity.put("TARGET", rb.getString("aad.config.modify.account"));
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TENANT);
        activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
        if (!details.optBoolean("ERROR")) {
            JSONObject extendedProperties = new JSONObject();
            extendedProperties.put(rb.getString("o365.delegation.hdt_audit.service_account_removed_value"), serviceAccount);
            activity.put("EXTENDED_PROPERTIES", extendedProperties.toString());
        }
        // Unlike the other audits, a failure here stores a fixed failure key instead of the shown
        // message.
        activity.put("STATUS", details.optBoolean("ERROR") ? "o365.delegation.hdt_audit.failure" : "o365.delegation.hdt_audit.success");
        HDTAuditHandler.updateHDDAudit(activity, false);
        CommonUtil.setResponseText(response, details.toString());
        return null;
    }

    /**
     * Reports whether the server can reach the service and whether the tenant license limit is
     * already reached. It uses the default bundle, not one for the current user.
     */
    public String getConfigurationStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resp = new JSONObject();
        boolean hasConnection = false;
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            // Proxy settings sent with the request, as a JSON string, are tested in place of the
            // stored proxy settings.
            if (request.getParameter("PROXY_SETTINGS") != null) {
                JSONObject proxy = new JSONObject(request.getParameter("PROXY_SETTINGS"));
                hasConnection = AzureADTenantConfiguration.testNetworkConnection(proxy, request.getParameter("ENVIRONMENT"));
            } else {
                hasConnection = AzureADTenantConfiguration.testNetworkConnection(com.calvodex.ads.fw.proxy.ProxyHandler.getProxySettings(), request.getParameter("ENVIRONMENT"));
            }
            Long licensedTenantLimit = LicenseHandler.getTenantLicenseCount();
            // A limit of -1 skips the check. For example, with a limit of 5 and 5 managed tenants,
            // eSTATUS is set.
            if (licensedTenantLimit != -1 && ManageLicenseHandler.getManagedTenants().size() >= licensedTenantLimit) {
                resp.put("eSTATUS", rb.getString("o365.license.count_exceeded.maximum_tenant"));
            }
        } catch (SSLHandshakeException e) {
            logger.log(Level.SEVERE, "Exception occurred in getConfigurationStatus. " + e.getMessage(), e);
        } catch (RestAPIException e) {
            logger.log(Level.SEVERE, "Exception occurred in getConfigurationStatus. " + e.getMessage(), e);
            resp.put("eSTATUS", e.getMessage());
        }
        resp.put("HAS_CONNECTION", hasConnection);
        com.calvodex.o365.server.util.CommonUtil.setNoCacheResponse(response, resp.toString());
        return null;
    }
    
    /**
     * True for the default admin, or when the user's menus for this tenant include
     * "OFFICE365_SETTINGS". A tenant missing from accountVsMenus makes get return null, and the
     * resulting exception is logged and answered with false.
     */
    public static boolean isPermissionAllowed(Long tenantId, Long userId) {
        try{
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            return authObject.isDefaultAdmin || authObject.accountVsMenus.get(tenantId).contains("OFFICE365_SETTINGS");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting permission for tenant settings", e);
        }
        return false;
        
    }
}
