/*
 * Handles the settings requests that add an Active Directory domain, edit one, or update its
 * credentials. The path after the servlet mapping picks the action: /Edit, /UpdateCredential or
 * /Add. The request JSON is turned into domain Properties, passed to the domain or discovery
 * handler, and the outcome is written back as JSON and recorded in the audit trail. After a
 * successful /Edit, background threads may refresh the domain's OU list so the response does not
 * wait for that work.
 */
package com.calvodex.rmp.settings;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryHandler;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryModuleHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.dashboard.GetDomainDetails;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET and POST take the same path. Any exception escaping the handler becomes a logged SEVERE
 * entry and, if nothing has been sent yet, an HTTP 500.
 */
public class AddDomainServ extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Builds the reply as {"d": {...}}. For edits and adds, inner "d" is 1 even when the operation
     * failed, so callers must check "errorMsg". A path other than the three handled ones writes no
     * body, and a request with no path info throws on the first equals call.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            response.setContentType("application/json;charset=utf-8");
            boolean isAutoDCSwitch = false;
            // The "req" parameter holds URL-encoded JSON. A missing parameter throws, and the
            // outer catch logs it and reports a server error to the client.
            JSONObject jsonObj = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// "admin" and "pwd" go through GeneralUtil.replaceChar before a second URL decode,
			// since the values are encoded again inside the already-decoded JSON.
			if(jsonObj.has("admin"))
				jsonObj.put("admin", URLDecoder.decode(GeneralUtil.replaceChar(jsonObj,"admin"),"utf-8"));
			 // If "pwd" is absent and "actionType" is also absent, getInt throws and the request
			 // ends with a 500. With "pwd" absent and another actionType, no credentials are
			 // filled in.
			 if(jsonObj.has("pwd"))
				jsonObj.put("pwd", URLDecoder.decode(GeneralUtil.replaceChar(jsonObj,"pwd"),"utf-8"));
                        else if(jsonObj.getInt("actionType") == 1){//edit - If the password is not given then we will take it from db
                            Properties details = RMPDomainHandler.getDomainDetailsByName(jsonObj.get("domain").toString());
                            jsonObj.put("admin", details.getProperty("USER_DISTINGUISHED_NAME"));
                            jsonObj.put("pwd",details.getProperty("PASSWORD"));
                        }
            if(jsonObj.has("isAutoDCSwitch")) {
                isAutoDCSwitch = jsonObj.getBoolean("isAutoDCSwitch");
            }
            JSONObject json = new JSONObject();
            JSONObject jsonSub = new JSONObject();
            Properties prop = getDomainDetailsInfo(jsonObj);
            // getDomainDetailsInfo swallows its own errors and then returns an empty Properties,
            // so this list is null whenever a required key was missing.
            List dcList = (List) prop.get("DOMAIN_CONTROLLER_LIST");
            if (request.getPathInfo().equals("/Edit") || request.getPathInfo().equals("/UpdateCredential")) {
                String errormsg = editDomain(prop, dcList);

                // Read back by name after the update, because only the stored record holds
                // DOMAIN_ID. The record is also handed to the OU-list thread below.
                Properties details1 = RMPDomainHandler.getDomainDetailsByName(prop.getProperty("DOMAIN_NAME"));
                String domainId = details1.get("DOMAIN_ID").toString();
                jsonSub.put("d", 1);
                jsonSub.put("errorMsg", errormsg);
                // The auto-switch flag is saved only when the update returned exactly "success",
                // ignoring case. A failed edit leaves the stored flag as it was.
                if(errormsg.equalsIgnoreCase("success")){
                    RMPDomainHandler.updateAutoSwitchDC(Long.parseLong(domainId), isAutoDCSwitch);
                }
                if (request.getPathInfo().equals("/Edit")) {
                    // getErrorMessage prefers the stored STATUS_MESSAGE when that message does not
                    // contain "success". A failed update with a clean stored status still yields
                    // the update's own error here.
                    String credentialError = getErrorMessage(domainId, errormsg);
                    if (!credentialError.equals("success")) {
                        jsonSub.put("credentialError", credentialError);
                    }                    
                    else {//success
                        // DC change
                        if(jsonObj.getBoolean("isDcChange")){
                            //start a thread and allow oulist region to be refreshed when there is a dc change
                            Thread thread = new Thread() {

                                @Override
                                public void run() {
                                    Properties dnsDetails = RMPDomainHandler.getDNSDetails(Long.parseLong(domainId));
                                    RMPDomainHandler.getInitialOUList(Long.parseLong(domainId), details1, dnsDetails);
                                }
                            };

                            thread.start();
                        }
                        else
                        {
                            try {
                                    // The domain details read back after the edit are used here.
                                    if (!Boolean.parseBoolean(details1.get("IS_BACKUP_CONFIGURED").toString())) {
                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                    // The domain is re-read by ID when the thread runs,
                                                    // not taken from details1, so the thread sees
                                                    // whatever is stored at that moment.
                                                    Properties domainDetails = RMPDomainHandler.getDomainDetailsById(Long.parseLong(domainId));
                                                    Properties dnsDetails = RMPDomainHandler.getDNSDetails(Long.parseLong(domainId));
                                                    RMPDomainHandler.getInitialOUList(Long.parseLong(domainId), domainDetails, dnsDetails);
                                            }
                                         };
                                        thread.start();
                                    }
                           }
                            catch (Exception e) {
                                e.printStackTrace();
                            }    //  Initial OU list gathering ends here
                        }
                    }
                }
                JSONObject auditObject = new JSONObject();
                // Both the edit and add audit entries name the logged-in technician. STATUS holds
                // a resource key from getResolvedErrorMsg, or the raw message when no key matches.
                auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
                auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
                auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_SETTINGS_DOMAIN_EDITED);
                auditObject.put("ACTIVITY_OBJECT", prop.getProperty("DOMAIN_NAME"));
                auditObject.put("STATUS", getResolvedErrorMsg(errormsg));
                //audit params
                JSONObject normalParams = new JSONObject();                
                // getJSONArray("dc") and getString("admin") throw if those keys are missing. In
                // that case the audit entry is skipped and the client gets a server error.
                normalParams.put("DC List", jsonObj.getJSONArray("dc").toString());
                normalParams.put("Auto Switch on DC Failure", isAutoDCSwitch ? "Enabled":"Disabled");
                normalParams.put("User Name", jsonObj.getString("admin"));
                auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", normalParams));
                RMPAuditHandler.fillAuditDetails(auditObject, false);
                json.put("d", jsonSub);
                response.getWriter().print(json);
            } else if (request.getPathInfo().equals("/Add")) {
                // Without an AddDomain subscription, nothing is added or audited. The reply is
                // {"d":{"d":-1}} on the Free edition and {"d":{"d":-2}} on any other edition.
                if (!SubscriptionModel.checkSubscription(FunctionalityModel.AddDomain)) {
                    if (ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal()) {
                        jsonSub.put("d", -1);
                    } else {
                        jsonSub.put("d", -2);
                    }
                    json.put("d", jsonSub);
                } else {
                    String errormsg = addDomain(prop);
                    // The ID is looked up by name to store the auto-switch flag. An empty lookup
                    // skips this, and any exception is only printed, so the reply still reports
                    // the add's result.
                    if(errormsg.equalsIgnoreCase("success")){
                        try{
                            String domainName = prop.getProperty("DOMAIN_NAME");
                            Properties domainDetail = RMPDomainHandler.getDomainDetailsByName(domainName);
                            if(!domainDetail.isEmpty()){
                                Long domainId = Long.parseLong(domainDetail.getProperty("DOMAIN_ID"));
                                RMPDomainHandler.updateAutoSwitchDC(domainId, isAutoDCSwitch);
                            }
                        }catch(Exception e){
                             e.printStackTrace();
                         }
                     }
                    jsonSub.put("d", 1);
                    jsonSub.put("errorMsg", errormsg);
                    json.put("d", jsonSub);
                    JSONObject auditObject = new JSONObject();
                    auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                    auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
                    auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
                    auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_SETTINGS_DOMAIN_ADDED);
                    auditObject.put("ACTIVITY_OBJECT", prop.getProperty("DOMAIN_NAME"));
                    auditObject.put("STATUS", getResolvedErrorMsg(errormsg));
                    //audit params
                    JSONObject normalParams = new JSONObject();
                    
                    normalParams.put("DC List", jsonObj.getJSONArray("dc").toString());
                    normalParams.put("Auto Switch on DC Failure", isAutoDCSwitch ? "Enabled":"Disabled");
                    normalParams.put("User Name", jsonObj.getString("admin"));
                    auditObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", normalParams));
                    RMPAuditHandler.fillAuditDetails(auditObject, false);
                }
                response.getWriter().print(json);
            }
        } catch (Exception ex) {
            Logger.getLogger(AddDomainServ.class.getName()).log(Level.SEVERE, null, ex);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Asks the native layer for every domain controller reachable with the given credentials. It
     * returns lower-cased names, using the NetBIOS name when present and the DNS host name
     * otherwise.
     */
    public static JSONArray getAllDcsUsingCred(String domain, String userDomain, String user, String password, String dcName){
        int count=0;
        JSONArray newDcToBeAdded = new JSONArray();
        try{
            ArrayList allDCList = RMPNativeManager.getAllDCs(domain, userDomain, user, password, dcName);
            // count always equals i, so each put appends. For example, {NETBIOS_NAME:"DC1"} then
            // {DNSHOST_NAME:"Dc2.corp.local"} gives ["dc1","dc2.corp.local"].
            for(int i=0;i<allDCList.size();i++){
                Properties dcProps = (Properties)allDCList.get(i);
                String netBiosName =  dcProps.getProperty("NETBIOS_NAME");
                String dnsName = dcProps.getProperty("DNSHOST_NAME");
                String finalName ;
                if(netBiosName != null){
                    finalName = netBiosName.toLowerCase();
                }else{
                    // An entry with neither name throws here. The catch logs it and returns only
                    // the names gathered before that entry.
                    finalName =  dnsName.toLowerCase();
                }
                newDcToBeAdded.put(count,finalName);
                count++;
            }
        } catch(Exception e){
            LogWriter.general.info("AddDomainServ.getAllDcsUsingCred: exception"+e.getMessage());
        }
        return newDcToBeAdded;
    }
    
     @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }

     /**
      * Maps a failed add/edit message to a UI resource key through the numeric code from
      * DomainSettingsAction.getErrorCode. For example, code 10003 gives
      * "rmp.dashboard.not_contact_domain_controller". Messages containing "success" and codes not
      * listed are returned unchanged. A null message throws inside the try and comes back as null.
      */
     public static String getResolvedErrorMsg(String errorMsg){
        try {
            if (!errorMsg.contains("success")) {
                int errorCode = DomainSettingsAction.getErrorCode(errorMsg, "add/edit");
                switch (errorCode) {
                    case 10001:
                        errorMsg = "rmp.change_password.credentials_invalid";
                        break;
                    case 10002:
                        errorMsg =  "rmp.dashboard.not_in_administrators_group";
                        break;
                    case 10003:
                        errorMsg = "rmp.dashboard.not_contact_domain_controller";
                        break;
                    case 10004:
                        errorMsg = "rmp.dashboard.domain_is_invalid";
                        break;

                    case 10006:
                        errorMsg = "rmp.dashboard.domain_already_exist";
                }
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        return errorMsg;
    }

    /**
     * Checks the domain's stored status by ID and returns it in place of the passed message when
     * it lacks "success". If the lookup or STATUS_MESSAGE is missing, the error is logged and the
     * passed message is returned.
     */
    public static String getErrorMessage(String domainId, String errormsg) {
        try {
            Properties details = GetDomainDetails.getConfiguredValues(domainId);
            if (!details.get("STATUS_MESSAGE").toString().contains("success")) {
                errormsg = details.get("STATUS_MESSAGE").toString();
            }
        } catch (Exception e) {
            Logger.getLogger(AddDomainServ.class.getName()).log(Level.SEVERE, null, e);
        }
        return errormsg;
    }

    /**
     * All keys are read before anything is stored, so a missing "domain", "admin", "pwd" or "dc"
     * leaves the returned Properties empty rather than partly filled.
     */
    public static Properties getDomainDetailsInfo(JSONObject jsonObj) {
        Properties prop = new Properties();
        try {
            String domainName = jsonObj.get("domain").toString();
            String username = jsonObj.get("admin").toString();
            String password = jsonObj.get("pwd").toString();
            JSONArray dcNameList = jsonObj.getJSONArray("dc");

            List<String> dcList = new ArrayList();
            for (int i = 0; i < dcNameList.length(); i++) {
                dcList.add(dcNameList.getString(i));
            }
            if(jsonObj.has("ignoreAdminCred")){
                // Stored as a Boolean, defaulting to false. IS_AUTHENTICATION_REQUIRED below is
                // the string "true" instead.
                prop.put("IGNORE_ADMIN_CRED", jsonObj.getBoolean("ignoreAdminCred"));
            } else {
                prop.put("IGNORE_ADMIN_CRED", false);
            }            
            prop.put("DOMAIN_NAME", domainName);
            prop.put("PASSWORD", password);
            prop.put("USER_NAME", username);
            // The one admin name fills both the user name and the distinguished-name slot. The
            // edit path reads the stored distinguished name back into "admin" when no password is
            // sent.
            prop.put("USER_DISTINGUISHED_NAME", username);
            prop.put("IS_AUTHENTICATION_REQUIRED", "true");
            prop.put("DOMAIN_CONTROLLER_LIST", dcList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Returns "success", or the exception message when the update throws. When the exception
     * has no message, its string form is returned instead.
     */
    public static String editDomain(Properties prop, List dcList) {
        String errormsg = "success";
        // This put sits outside the try, and Properties rejects null values. A null list therefore
        // throws to the caller rather than becoming an error message.
        prop.put("DOMAIN_CONTROLLER_LIST", dcList);
        try {
            // Writes into the caller's Properties, so prop still holds MIN_OS_VERSION after the
            // call returns.
            prop.put("MIN_OS_VERSION", "5.3");
            RMPDomainHandler.updateDomain(prop);
        } catch (Exception e) {
            Logger.getLogger(ADDiscoveryHandler.class.getName()).log(Level.SEVERE, null, e);
            errormsg = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return errormsg;
    }

    /**
     * Registers the domain through ADDiscoveryModuleHandler.updateDomainModules. It also sets
     * MIN_OS_VERSION on the caller's Properties. Like editDomain, it reports "success" or the
     * exception's message, falling back to its string form.
     */
    public static String addDomain(Properties prop) {
        String errormsg = "success";
        try {
            prop.put("MIN_OS_VERSION", "5.3");
            ADDiscoveryModuleHandler.updateDomainModules(prop);
        } catch (Exception e) {
            Logger.getLogger(ADDiscoveryModuleHandler.class.getName()).log(Level.SEVERE, null, e);
            errormsg = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return errormsg;
    }
}
