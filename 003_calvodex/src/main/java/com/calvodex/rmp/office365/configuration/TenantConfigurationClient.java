/*
 * Serves JSON endpoints for adding, updating, refreshing, deleting and testing mail accounts, and
 * for confirming the Exchange servers chosen for one. Each method parses the URL-encoded JSON in
 * the "req" request parameter (getAccountDetails reads none), hands it to
 * TenantConfigurationServer, and prints the returned JSON to the response. Add, update, refresh,
 * delete and server confirmation also write an audit entry through
 * O365AccountManager.fillAuditDetails before printing. Every method returns null, and every
 * exception inside the try is logged and swallowed, so a failure leaves the response body empty
 * rather than sending an error status.
 */
package com.calvodex.rmp.office365.configuration;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.URLDecoder;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts DispatchAction chooses which of these public methods to run from a request parameter
 * named in the action mapping. The class has no fields: account state lives in
 * TenantConfigurationServer and in the ExchangeUtil instances that configureExchangeAccount looks
 * up.
 */
public class TenantConfigurationClient extends DispatchAction {

    /**
     * Prints the JSON returned by getAccountsDetails unchanged.
     */
    public ActionForward getAccountDetails(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        
        try {
            // The license check runs before anything is written, so if it throws, the catch logs
            // it and the client gets an empty body.
            LicenseUtil.checkAndUpdateLicense(Environment.office365);

            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantList = TenantConfigurationServer.getAccountsDetails();
            resp.getWriter().print(tenantList.toString());
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in getting Account details : " + LogWriter.getStackTrace(ex));
        }
        // Null tells Struts the response is already written and no forward is needed.
        return null;
    }
    
    public ActionForward addAccount(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        
        try {
            resp.setContentType("application/json;charset=utf-8");
            // The caller URL-encodes the JSON, so it is decoded here before parsing; a missing
            // "req" parameter makes decode throw, and that ends up in the catch below.
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // Only these three credential fields get the extra decoding step from GeneralUtil; all
            // other keys are used exactly as parsed.
            GeneralUtil.decodeJsonValues(tenantParams, Arrays.asList(new String[]{"USERNAME", "ACCOUNT_NAME", "PASSWORD"}));
            JSONObject retVal = TenantConfigurationServer.addAccountDetails(tenantParams, 1);

            // When the server asks the UI to show the server-selection popup, no audit is written
            // here. configureExchangeAccount later audits with id 14 or 16, the same ids this
            // method and updateAccount use when EXCHANGE_TYPE is not 1.
            if(!retVal.has("LOAD_SERVERS_POPUP") || !retVal.getBoolean("LOAD_SERVERS_POPUP")) {
                // A result without "isSuccessful" counts as a failure.
                boolean isSuccessful = retVal.has("isSuccessful") && retVal.getBoolean("isSuccessful");
                String status = isSuccessful ? "Success" : "Failed";
                // EXCHANGE_TYPE 1 gives activity 13, and any other value (for example 2) gives 14.
                // A missing EXCHANGE_TYPE throws, so neither the audit nor the response happens.
                int activityTypeId = (tenantParams.getInt("EXCHANGE_TYPE") == 1) ? 13 : 14;

                JSONObject parameters = new JSONObject();
                // "o365Account" is read only on success, so a failed add is audited under "-".
                String tenantName = (isSuccessful) ? retVal.getString("o365Account") : "-";

                if (tenantParams.has("SERVER_NAME")){
                    parameters.put("Server Name", tenantParams.getString("SERVER_NAME"));
                }

                // The reason is chosen in order: a translated "envErrorMsg", then "statusMsg"
                // whenever an "isDuplicate" key is present (its value is not checked), then
                // "errorMsg". getString throws if the chosen key is absent.
                if (!isSuccessful) {
                    String errorMsg;
                    if (retVal.has("envErrorMsg")) {
                        errorMsg = O365Constants.getI18NString(retVal.getString("envErrorMsg"));
                    } else if (retVal.has("isDuplicate")) {
                        errorMsg = retVal.getString("statusMsg");
                    }
                    else {
                        errorMsg = retVal.getString("errorMsg");
                    }
                    parameters.put("Reason", errorMsg);
                }
                if (tenantParams.has("SERVER_NAME")) {
                    parameters.put("Server Name", tenantParams.getString("SERVER_NAME"));
                }

                // ACCOUNT_NAME wins over USERNAME when both are present.
                parameters.put("Username", (tenantParams.has("ACCOUNT_NAME")) ?
                        tenantParams.getString("ACCOUNT_NAME") : tenantParams.getString("USERNAME"));

                // The audit is written before the response, so an exception here leaves the client
                // with no body.
                O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS, tenantName, activityTypeId, status, parameters);
            }

            // The server result goes back as is, including any LOAD_SERVERS_POPUP flag the UI
            // needs.
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in adding Account : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }
    
    /**
     * Follows addAccount with activity ids 15 and 16, except the audit name comes from the
     * request's O365_ACCOUNT. A failed update is therefore still audited under a real name.
     */
    public ActionForward updateAccount(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            GeneralUtil.decodeJsonValues(tenantParams, Arrays.asList(new String[]{"USERNAME", "ACCOUNT_NAME", "PASSWORD"}));
            JSONObject retVal = TenantConfigurationServer.updateAccountDetails(tenantParams);

            if(!retVal.has("LOAD_SERVERS_POPUP") || !retVal.getBoolean("LOAD_SERVERS_POPUP")) {
                boolean isSuccessful = retVal.has("isSuccessful") && retVal.getBoolean("isSuccessful");
                String status = isSuccessful ? "Success" : "Failed";
                int activityTypeId = (tenantParams.getInt("EXCHANGE_TYPE") == 1) ? 15 : 16;

                JSONObject parameters = new JSONObject();
                parameters.put("Username", (tenantParams.has("ACCOUNT_NAME")) ?
                        tenantParams.getString("ACCOUNT_NAME") : tenantParams.getString("USERNAME"));

                if (tenantParams.has("SERVER_NAME")) {
                    parameters.put("Server Name", tenantParams.getString("SERVER_NAME"));
                }
                if (!isSuccessful) {
                    String errorMsg;
                    if (retVal.has("envErrorMsg")) {
                        errorMsg = O365Constants.getI18NString(retVal.getString("envErrorMsg"));
                    } else if (retVal.has("isDuplicate")) {
                        errorMsg = retVal.getString("statusMsg");
                    } else {
                        errorMsg = retVal.getString("errorMsg");
                    }
                    parameters.put("Reason", errorMsg);
                }

                // A request without O365_ACCOUNT throws here after the update has already run, so
                // the client gets no response.
                O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS, tenantParams.getString("O365_ACCOUNT"), activityTypeId, status, parameters);
            }

            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in updating Account : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }
    
    /**
     * Refreshes the account with the given O365_ACCOUNT_ID and audits it with the account's status
     * as it stands after the refresh.
     */
    public ActionForward refreshAccount(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            long o365AccountId = tenantParams.getLong("O365_ACCOUNT_ID");
            JSONObject retVal = TenantConfigurationServer.refreshAccount(o365AccountId);

            // The only failure signal checked is an "envErrorMsg" key in the result.
            boolean isSuccessful = !retVal.has("envErrorMsg");
            String status = isSuccessful ? "Success" : "Failed";

            // The exchange type is taken from the server result, not the request: 1 gives activity
            // 17, anything else 18.
            int exchangeType = retVal.getInt("EXCHANGE_TYPE");
            int activityTypeId = (exchangeType == 1) ? 17 : 18;

            // The account is read again after the refresh so the audit records the new
            // ACCOUNT_STATUS and the account name, which the request does not carry.
            JSONObject accountDetails = TenantConfigurationServer.getAccountDetails(o365AccountId, exchangeType, false);
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS, accountDetails.getString("O365_ACCOUNT"), activityTypeId, status, new JSONObject()
                    .put("Updated Status", accountDetails.getString("ACCOUNT_STATUS")));

            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in refreshing Account : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }
    
    /**
     * Answers {"status": true|false} with the boolean that getRunningOperationStatus reports for
     * the account id.
     */
    public ActionForward getRunningOperationStatus(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        
        try {
            JSONObject retVal = new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            boolean status = TenantConfigurationServer.getRunningOperationStatus(tenantParams.getLong("O365_ACCOUNT_ID"));
            
            retVal.put("status", status);
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in deleting Account : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }
    
    /**
     * Once deleteAccount returns, the audit is always "Success" and the client always gets
     * {"status": true}. A failure shows up only as an exception, which leaves the body empty.
     */
    public ActionForward deleteAccount(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        
        try {
            JSONObject retVal = new JSONObject();
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject status = TenantConfigurationServer.deleteAccount(tenantParams.getLong("O365_ACCOUNT_ID"));

            // The EXCHANGE_TYPE and O365_ACCOUNT used for the audit come from the object that
            // deleteAccount returns: type 1 gives 19, otherwise 20.
            int activityTypeId = (status.getInt("EXCHANGE_TYPE") == 1) ? 19 : 20;
            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS, status.getString("O365_ACCOUNT"), activityTypeId, "Success");
            
            retVal.put("status", true);
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in deleting Account : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Prints an empty JSON object after the call returns and writes no audit entry.
     */
    public ActionForward deleteTenantData(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            
            TenantConfigurationServer.deleteTenantData(tenantParams.getLong("O365_ACCOUNT_ID"));
            resp.getWriter().print("{}");
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in deleting Account : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }
    
    public ActionForward testConnection(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        
        // This info line sits outside the try, so each call is logged even when parsing fails.
        LogWriter.office365.info("API called: TenantConfigurationClient.testConnection()");
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject tenantParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // Unlike add and update, USERNAME is not part of the extra decoding here, only
            // ACCOUNT_NAME and PASSWORD.
            GeneralUtil.decodeJsonValues(tenantParams, Arrays.asList(new String[]{"ACCOUNT_NAME", "PASSWORD"}));
            JSONObject retVal = TenantConfigurationServer.testConnection(tenantParams);
            
            resp.getWriter().print(retVal.toString());
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in testConnection : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Finishes a configuration paused by the server-selection popup: OBJECT_IDENTIFIER selects the
     * ExchangeUtil instance kept from that earlier step.
     */
    public ActionForward configureExchangeAccount(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {

        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The identifier arrives as a string; a non-numeric value throws NumberFormatException
            // before any work is done.
            int hashCodeOfInstance = Integer.parseInt(params.getString("OBJECT_IDENTIFIER"));

            // The instance is fetched before the confirm call, and its username, server name and
            // organization are read afterwards for the audit.
            ExchangeUtil exchangeUtil = ExchangeUtil.getInstance(hashCodeOfInstance);

            JSONObject retVal = TenantConfigurationServer.confirmExchangeConfiguration(hashCodeOfInstance, params.getJSONArray("SELECTED_SERVERS"));
            // Success here means the result has no "errorMsg" key.
            boolean isSuccessful = !retVal.has("errorMsg");
            String status = isSuccessful ? "Success" : "Failed";

            // configurationType 1 audits as activity 14 and any other value as 16, matching the
            // ids that addAccount and updateAccount skipped while the popup was pending.
            int activityTypeId = (exchangeUtil.configurationType == 1) ? 14 : 16;

            JSONObject parameters = new JSONObject();
            parameters.put("Username", exchangeUtil.username);
            parameters.put("Server Name", exchangeUtil.serverName);

            if (!isSuccessful) {
                parameters.put("Reason", retVal.getString("errorMsg"));
            }

            O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS, exchangeUtil.organization.getCommonName(), activityTypeId, status, parameters);

            // Printing the JSONObject directly writes its toString form, the same output the other
            // methods produce.
            resp.getWriter().print(retVal);
        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in configure exchange Account : " + LogWriter.getStackTrace(ex));
        }

        return null;
    }


    /**
     * Passes the whole request object to refreshServersList and returns its result without an
     * audit.
     */
    public ActionForward refreshServersList(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse resp) {
        
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject retVal = TenantConfigurationServer.refreshServersList(params);
            resp.getWriter().print(retVal.toString());

        }
        catch (Exception ex) {
            LogWriter.office365.severe("Exception in refresh servers list : "+LogWriter.getStackTrace(ex));
        }
        return null;
    }
}
