/*
 * Answers a set of domain-administration requests over HTTP, each picked by the request's path
 * info and each replying with one JSON object. Most routes parse a JSON string from the "req"
 * parameter, call domain, discovery, licensing or delegation helpers, and print the outcome. The
 * static helpers getErrorCode, checkCredentials and enableDomain are shared by the routes.
 * disableAllExcept1 reuses enableDomain, so a domain it switches goes through the same credential,
 * scheduler and status steps as a single request. Route handlers share only the HTTP session: the
 * license notification, the per-domain role map and the delegation flag.
 */
package com.calvodex.rmp.settings;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.delegation.TechnicianHandler;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.rmp.constants.RoleIds;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.metracker.InfoTracker;
import com.calvodex.rmp.scheduler.BackupScheduler;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.RMPDomainNativeImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET and POST go through the same dispatcher, so a route behaves the same whichever verb the
 * client uses.
 */
public class DomainSettingsAction extends HttpServlet {

    /**
     * Each branch writes its own JSON and returns. A path that matches no branch gets the JSON
     * content type and an empty body. Any exception thrown inside a branch falls to the shared
     * catch at the end.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject json = new JSONObject();
            JSONObject jsonSub = new JSONObject();
            JSONArray list = new JSONArray();
            JSONObject obj;

            if (request.getPathInfo().equals("/EnableDomain")) {
                obj = new JSONObject(request.getParameter("req"));
                String setStatus = obj.get("toSet").toString();
                // Only enabling is gated by the subscription check. Disabling always proceeds, so
                // a license that no longer covers a domain can still switch it off.
                if(setStatus.equals("true") && !SubscriptionModel.checkSubscription(FunctionalityModel.EnableDomain)){
                    // -1 here means enableDomain was never called. The license data and
                    // notification are left untouched.
                    json.put("isSuccess",-1);
                }
                else {
                    // enableDomain returns 1 on success, 0 on an exception, or -1 when an
                    // integrated setup rejects the stored credentials. The license is recomputed
                    // afterwards because the number of enabled domains may have changed.
                    json.put("isSuccess", enableDomain(obj));
                    LicenseUtil.setLicenseData();
                    json.put("notification", LicenseUtil.getNotification());
                    // The session keeps the notification's string form, while the response carries
                    // the JSON object itself.
                    request.getSession().setAttribute("notification", LicenseUtil.getNotification().toString());
                }
                // Only a status of 1 is audited. Failed attempts and subscription refusals leave
                // no audit entry.
                if(json.getInt("isSuccess") == 1){
                    JSONObject auditObject = new JSONObject();
                    auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                    auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
                    auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
                    auditObject.put("ACTIVITY_OBJECT", obj.getString("domain"));
                    if(setStatus.equals("true")) {
                        auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_SETTINGS_DOMAIN_ENABLED);
                    } else {
                        auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_SETTINGS_DOMAIN_DISABLED);
                    }
                    auditObject.put("STATUS", "Success");
                    RMPAuditHandler.fillAuditDetails(auditObject,false);
                }
                response.getWriter().print(json);

            } else if (request.getPathInfo().equals("/DeleteDomain")) {
                obj = new JSONObject(request.getParameter("req"));
                String status = "2";
                Properties prop = new Properties();
                prop.put("DOMAIN_NAME", obj.get("domain").toString());
                // Writes ADMIN_STATUS 2 for the domain, unlike the 1 and 0 that enableDomain
                // writes. The client reads d as 1 for done and 0 for a failure, which is logged.
                prop.put("ADMIN_STATUS", status);
                try {
                    ADSDomainHandler.changeDomainStatus(prop);
                    json.put("d", 1);
                    response.getWriter().print(json);
                } catch (Exception e) {
                    Logger.getLogger(ADSDomainHandler.class.getName()).log(Level.SEVERE, null, e);
                    json.put("d", 0);
                    response.getWriter().print(json);
                }

            } else if (request.getPathInfo().equals("/DiscoverDCs")) {
                obj = new JSONObject(request.getParameter("req"));
                String domainName = obj.get("domain").toString();
                // The first attempt passes no credentials or server. If it finds nothing, the
                // stored domain record is tried, and then plain discovery.
                list = AddDomainServ.getAllDcsUsingCred(domainName, null, null, null,null);
                if(list.length()==0){
                Properties prop = RMPDomainHandler.getDomainDetailsByName(domainName);
                // The name the client sent may be a flat name rather than the stored full name, so
                // the lookup is retried after converting it.
                if(prop==null)
                { 
                    String domainName2 = RMPDomainHandler.getDomainNameFromFlatName(domainName);
                    prop = RMPDomainHandler.getDomainDetailsByName(domainName2);
                }
                   
                 if(prop != null){
                 List tempdc = (List)prop.get("DOMAIN_CONTROLLER_LIST");
                 String password = prop.getProperty("PASSWORD");
                 String userName = prop.getProperty("USER_NAME");
                 String userDomain = prop.getProperty("USER_DOMAIN_NAME");
                 // The retry uses the stored credentials against the first domain controller in
                 // the record's list.
                 list = AddDomainServ.getAllDcsUsingCred(domainName, userDomain, userName, password, (String)tempdc.get(0));      
                 }
                if(list.length() == 0)
                {
                // As a last resort, names come from discovery. NAME is preferred over DNSNAME and
                // entries with neither are skipped. Names are lower-cased, so "DC1.Corp.Local" is
                // listed as "dc1.corp.local".
                JSONArray dcsList = ADDiscoveryHandler.getDCNames(domainName);
                for (int i = 0; i < dcsList.length(); i++) {
                    Properties prop1 = (Properties) dcsList.get(i);
                    if (prop1.containsKey("NAME")) {
                        list.put(prop1.getProperty("NAME").toLowerCase());
                    } else if (prop1.containsKey("DNSNAME")) {
                        list.put(prop1.getProperty("DNSNAME").toLowerCase());
                    }
                 }
                }
                }
                jsonSub.put("dcs", list);
                json.put("d", jsonSub);
                response.getWriter().print(json);
                                
            }
            else if(request.getPathInfo().equals("/FetchDclist"))
            {
                obj = new JSONObject(request.getParameter("req"));
                JSONObject param = obj.getJSONObject("param");
                String domain = param.get("domain").toString();
                JSONArray dclist = param.getJSONArray("dc");
                String admin = param.get("admin").toString();
                String pwd = param.get("pwd").toString();
                // Unlike DiscoverDCs, this route uses credentials typed by the client. The domain
                // name doubles as the user's domain, and the first controller the client listed is
                // the server to ask.
                list = AddDomainServ.getAllDcsUsingCred(domain, domain, admin, pwd,(String)dclist.get(0));  
                 if(list.length() == 0)
                {
                JSONArray dcsList = ADDiscoveryHandler.getDCNames(domain);
                for (int i = 0; i < dcsList.length(); i++) {
                    Properties prop1 = (Properties) dcsList.get(i);
                    if (prop1.containsKey("NAME")) {
                        list.put(prop1.getProperty("NAME").toLowerCase());
                    } else if (prop1.containsKey("DNSNAME")) {
                        list.put(prop1.getProperty("DNSNAME").toLowerCase());
                    }
                 }
                }
                jsonSub.put("dcs", list);
                json.put("d", jsonSub);
                response.getWriter().print(json);
            }
            else if (request.getPathInfo().equals("/getDCList")) {

                obj = new JSONObject(request.getParameter("req"));
                String domainName = obj.get("domain").toString();
                List dcList = RMPDomainHandler.getDCList(domainName);
                for (int i = 0; i < dcList.size(); i++) {
                    // The stored controller list is copied index by index, so order is kept and an
                    // empty list gives "dcs": [].
                    list.put(i, dcList.get(i));
                }
                jsonSub.put("dcs", list);
                json.put("d", jsonSub);
                response.getWriter().print(json);
            } else if (request.getPathInfo().equals("/CheckCredentialUpdate")) {
                obj = new JSONObject(request.getParameter("req"));
                // errorMsg is the outcome reported by the client for a credential update.
                // "success" maps straight to verified; anything else is turned into a numeric
                // code.
                String error = obj.get("errorMsg").toString();
                boolean isVerified = false;
                if (error.equals("success")) {
                    isVerified = true;
                    jsonSub.put("isVerified", isVerified);
                    json.put("d", jsonSub);
                    response.getWriter().print(json);
                } else {
                    int errorCode = getErrorCode(error,"credentialUpdate");
                    jsonSub.put("isVerified", isVerified);
                    jsonSub.put("errorId", errorCode);
                    json.put("d", jsonSub);
                    response.getWriter().print(json);
                }

            } else if (request.getPathInfo().equals("/IsDomainAdded")) {
                obj = new JSONObject(request.getParameter("req"));
                String error = obj.get("errorMsg").toString();
                String domainName = obj.get("domain").toString();
                boolean isVerified = false;
                if (error.equals("success")) {
                    // The record is looked up by the name as sent and then by the full name
                    // derived from a flat name. domainName keeps whichever form was last tried,
                    // and that form is used for roles, delegation and tracking below.
                    Properties prop = RMPDomainHandler.getDomainDetailsByName(domainName);
                    if(prop == null){
                        domainName = RMPDomainHandler.getDomainNameFromFlatName(domainName);
                        prop = RMPDomainHandler.getDomainDetailsByName(domainName);
                    }   
                    // The client's success flag alone grants nothing: the stored domain must pass the server's own credential check.
                    isVerified = "success".equals(checkCredentials(domainName));
                    list = DomainSettings.getDomainDetailsFromProperties(prop);
                    
                    HttpSession session = request.getSession();
                    Long loginId = (Long) session.getAttribute("LOGIN_ID");
                    JSONObject domainVsRoles = (JSONObject) session.getAttribute("domainVsRoles");
                    // Grants the current session the Admin role for a newly verified domain
                    // without waiting for a new login. An existing entry for the domain is not
                    // overwritten.
                    if (isVerified && !domainVsRoles.has(domainName)) {
                        domainVsRoles.put(domainName, RoleIds.Admin.id);
                        session.setAttribute("domainVsRoles", domainVsRoles);
                    }
                    // When the session is not already delegated over all domains, the Admin role
                    // on this domain is also stored for the login through TechnicianHandler, so it
                    // lasts beyond the session.
                    if (isVerified && !(Boolean) session.getAttribute("allDomainsDelegated")) {
                        JSONObject delegatedDomainRole = new JSONObject();
                        JSONArray delegatedRoles = new JSONArray();
                        delegatedDomainRole.put("DOMAIN_NAME", domainName);
                        delegatedDomainRole.put("ROLE_ID", RoleIds.Admin.id);
                        delegatedRoles.put(delegatedDomainRole);

                        JSONObject delegatedDomainRoles = new JSONObject();
                        delegatedDomainRoles.put("DELEGATED_DOMAIN_ROLES", delegatedRoles);
                        TechnicianHandler.delegateDomainRoles(loginId, delegatedDomainRoles);
                    }
                    jsonSub.put("isVerified", isVerified);
                    jsonSub.put("domainInfo", list);
                    // A second, optional error string is mapped with the credential-update rules.
                    // Those rules never return 10004 or 10006.
                    if (obj.has("credentialError")) {
                        String credentialError = obj.get("credentialError").toString();
                        jsonSub.put("credentialError", getErrorCode(credentialError,"credentialUpdate"));
                    }
                    json.put("d", jsonSub);
                    /* Run the domain info tracker in a background thread. */
                    InfoTracker adInfoTracker = new InfoTracker(domainName);
                    Thread infoTrackerThread = new Thread(adInfoTracker);
                    // The thread is started and not joined. The response is printed right away,
                    // and the tracker's outcome never reaches this reply.
                    infoTrackerThread.start();
                    response.getWriter().print(json);
                } else {
                    int errorCode = getErrorCode(error,"add/edit");
                    jsonSub.put("isVerified", isVerified);
                    jsonSub.put("errorId", errorCode);
                    json.put("d", jsonSub);
                    response.getWriter().print(json);
                }
            } else if (request.getPathInfo().equals("/domainDiscoveryStatus")) {
                json.put("status", DomainSettings.isDomainDiscovered());
                response.getWriter().print(json);
            }
            else if (request.getPathInfo().equals("/CredentialStatus")) {
                obj = new JSONObject(request.getParameter("req"));
                long domainId = obj.getLong("domainId");
                String credentialError = DomainSettings.checkForCredentialError(domainId);
                // status is -1 when the stored credentials check out. Otherwise it is the mapped
                // code, which is 0 for a message no rule recognises.
                if (!credentialError.equals("success")) {
                    json.put("status", getErrorCode(credentialError,"credentialUpdate"));
                } else {
                    json.put("status", -1);
                }
                response.getWriter().print(json);
            } else  if (request.getPathInfo().equals("/SyncInitialObjectCount")) {
                obj = new JSONObject(request.getParameter("req"));
                long domainId = obj.getLong("domainId");
                // The route replies with whatever refreshObjectsCount returns for the given domain
                // id.
                json.put("status",ADObjectsUtil.refreshObjectsCount(domainId));
                response.getWriter().print(json);
            }
        } catch (Exception ex) {
            Logger.getLogger(DomainSettingsAction.class.getName()).log(Level.SEVERE, null, ex);
            // Once a branch has printed output the response may already be committed. In that case
            // sendError would throw, so only the log entry is made.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Checks run top to bottom and the first match wins. An error holding both
     * "server_not_opertional" and "username/password.wrong" yields 10003, not 10001. Matching is
     * by substring, except for the already-exists text, which must equal the whole string. An
     * unmatched message returns 0.
     */
    public static int getErrorCode(String error, String actionType)
    {
        if( error.contains("given_servers_not_opertional") || error.contains("server_not_opertional") ){

            return 10003;

        } else if (error.contains("user/system.no_adminprivilege")) {

            return 10002;

        } else if (error.contains("username/password.wrong") || error.contains("some_authentication_missing") || error.contains("unable_to_get_domain_dns/flat_name") || error.contains("check_domaincontrollers_authentication")) {

            return 10001;

        } else if ( !actionType.equals("credentialUpdate") && error.contains("domain_domaincontroller_mismatch")) {

            return 10004;

        } else if(!actionType.equals("credentialUpdate") && error.equals("Given Domain is already exists")){
            return 10006;
        } else if(error.contains("domaincontroller_os_version_not_supported")){
            return 7424;
        }
        return 0;
    }
    
    /**
     * Returns "success" when a native domain-details lookup with the stored record completes. Any
     * exception, including one caused by a missing record, is turned into its message, which is
     * what getErrorCode then reads.
     */
    public static String checkCredentials(String domainName) {
        String errormsg="success";
        try {
            Properties prop = RMPDomainHandler.getDomainDetailsByName(domainName);
            // Setting IGNORE_ADMIN_CRED to false makes the lookup use the stored admin credentials
            // rather than skip them.
            prop.put("IGNORE_ADMIN_CRED", false);
            RMPDomainNativeImpl domainImpl = new RMPDomainNativeImpl();
            domainImpl.getDomainDetails(prop);
        } catch (Exception e) {
            errormsg = e.getMessage();
        }
        return errormsg;
    }

    /**
     * toSet "true" maps to ADMIN_STATUS "1" and "false" to "0". With an integrated setup, enabling
     * first requires checkCredentials to succeed, and otherwise returns -1 without changing
     * anything.
     */
    public static int enableDomain(JSONObject obj) {
        try {
                if(GeneralUtil.isRMPIntegratedToADMP()){
                    String setStatus = obj.get("toSet").toString();
                    if (setStatus.equals("true")) {
                        String credentialError=checkCredentials(obj.get("domain").toString());
                        if (!credentialError.equals("success")) {
                        return -1;
                        }    
                    }
                } 
            String setStatus = obj.get("toSet").toString();
            // A toSet that is neither "true" nor "false" leaves status empty, and that empty value
            // is still written below.
            String status = "";
            if (setStatus.equals("true")) {
                status = "1";
            } else if (setStatus.equals("false")) {
                status = "0";
            }
            Properties prop = new Properties();
            prop.put("DOMAIN_NAME", obj.get("domain").toString());
            prop.put("ADMIN_STATUS", status);
            // The schedulers are updated before the status change. The flag passed is true for
            // every toSet other than "true" under Boolean.valueOf's case-insensitive parse.
            BackupScheduler.pauseOrResumeSchedulers(prop.getProperty("DOMAIN_NAME"), !Boolean.valueOf(setStatus));
            ADSDomainHandler.changeDomainStatus(prop);
            return 1;
        } catch (Exception e) {
            Logger.getLogger("Enable Disable domain" + ADSDomainHandler.class.getName()).log(Level.SEVERE, null, e);
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Only acts when more than one domain is enabled. The first domain in list order with
     * ADMIN_STATUS 1 is kept enabled, and every other domain is sent toSet "false". Statuses [0,
     * 1, 1] become false, true, false.
     */
    public static boolean disableAllExcept1() {
        try {
            ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
            if (domainDetails.size() != 0 && DomainSettings.getEnabledDomainsCount() > 1) {
                boolean kept = false;
                for (int i = 0; i < domainDetails.size(); i++) {
                    Properties prop = domainDetails.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("domain" , prop.get("DOMAIN_NAME"));
                    if (!kept && ((Integer) prop.get("ADMIN_STATUS")).intValue() == 1) {
                        obj.put("toSet", "true");
                        kept = true;
                    } else {
                        obj.put("toSet", "false");
                    }
                    obj.put("domain" , prop.get("DOMAIN_NAME"));
                    // Results from enableDomain are not checked, since it reports failure as 0 or
                    // -1 rather than throwing. This method returns true even when some domains
                    // were not switched.
                    enableDomain(obj);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.getLogger("Disable All Except 1" + ADSDomainHandler.class.getName()).log(Level.SEVERE, null, e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

}
