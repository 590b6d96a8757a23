/*
 * Serves the JSON that builds the product's web UI: top tabs, each tab's left-hand menu, personal
 * settings, flags for delegated actions, global data, the JavaScript i18n bundle, favourite
 * searches and a few utility calls. As a Struts DispatchAction, each public method handles one
 * dispatched request. Most read the logged-in user's id from the AuthUtil credential, pass it to a
 * server handler (usually TabHandler), and write the resulting string straight to the response
 * with CommonUtil.setResponseText. The methods share no instance state, only the static logger.
 * Some catch and log every exception; others let it propagate to Struts.
 */
package com.calvodex.o365.client.common;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.WrapperUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import com.me.tools.zcutil.METrack;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Action class to request the API for o365 title bar model
 */
public class TabElements extends DispatchAction {
     /**
      * Shared by all handlers in this class; failures are logged at INFO level with the full stack
      * trace.
      */
     private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Returns the user's main tabs as a JSON array; if TabHandler returns null for this user, a
     * JSON object holding a localized not-allowed message under eSTATUS is sent instead.
     */
    public ActionForward getMainTabs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONArray lhsItems = TabHandler.getMainTabs(userId);
            // A null list means the user may not call this API, which differs from an empty array
            // of tabs.
            if(lhsItems == null) {
                JSONObject eSTATUS  = new JSONObject();
                eSTATUS.put("eSTATUS", rb.getString("o365.restapi.error.api_not_allowed_for_user"));
                CommonUtil.setResponseText(response, eSTATUS.toString());
            } else {
                CommonUtil.setResponseText(response, lhsItems.toString());
            }
        } catch (Exception e) {
            // Any exception is only logged, so the client gets no response text for that request.
            logger.log(Level.INFO,e.getMessage(),e);
        }
        // The body has already been written to the response, so no named forward is looked up.
        return mapping.findForward(null);
    }

    /**
     * Saves the user's tab layout from the TAB_DETAILS parameter and echoes back whatever
     * TabHandler.customizeMainTabs returns.
     */
    public ActionForward updateCustomMainTabs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            // A missing or malformed TAB_DETAILS value makes the JSONArray constructor throw,
            // which the catch below only logs.
            JSONArray customTabs = new JSONArray(request.getParameter("TAB_DETAILS"));
            CommonUtil.setResponseText(response, TabHandler.customizeMainTabs(userId, customTabs).toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    /**
     * Sends the left-hand menu model of the reports tab for the current user.
     */
    public ActionForward getReportLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject finalModel = TabHandler.getReportLHS(userId);
            CommonUtil.setResponseText(response, finalModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    public ActionForward getAdminLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            // The admin, delegation and automation menus all come from the shared
            // TabHandler.getLHS, picked by the tab key passed here.
            JSONObject finalModel = TabHandler.getLHS(userId, "ADMIN");
            CommonUtil.setResponseText(response, finalModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    /**
     * Sends the left-hand menu model of the tasks tab for the current user.
     */
    public ActionForward getTasksLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject lhsModel = TabHandler.getTasksLHS(userId);
            CommonUtil.setResponseText(response, lhsModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    /**
     * Serves the audit tab's left-hand menu, or the security tab's menu when PARAMS selects
     * profile type 3.
     */
    public ActionForward getAuditLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = null;
            // PARAMS is optional; when it is absent, params stays null and is passed on as null to
            // the audit handler.
            if(request.getParameter("PARAMS") != null) {
                params = new JSONObject(request.getParameter("PARAMS"));
            }
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject lhsModel;
            // For Security tab
            if(params != null && params.optLong("PROFILE_TYPE") == 3) {
                lhsModel = TabHandler.getSecurityLHS(userId, params);
            } else {
                lhsModel = TabHandler.getAuditLHS(userId, params);
            }
            CommonUtil.setResponseText(response, lhsModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    
    /**
     * Sends the delegation tab's menu, built by the shared getLHS under the DELEGATION key.
     */
    public ActionForward getDelegationLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject lhsModel = TabHandler.getLHS(userId, "DELEGATION");
            CommonUtil.setResponseText(response, lhsModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    

    /**
     * Sends the monitoring tab's menu; the optional PARAMS JSON is passed through as is, or as
     * null when it is absent.
     */
    public ActionForward getMonitoringLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = null;
            if(request.getParameter("PARAMS") != null) {
                params = new JSONObject(request.getParameter("PARAMS"));
            }
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject lhsModel = TabHandler.getMonitoringLHS(userId, params);
            CommonUtil.setResponseText(response, lhsModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    /**
     * Gathers the profile data the header needs: user id, login and domain name, personalized
     * settings, product type, mail setup and product-rating prompts.
     */
    public ActionForward getPersonalSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Credential cred = AuthUtil.getUserCredential();
            Long userId = cred.getUserId();
            JSONObject personalizedData = new JSONObject();
            JSONObject setting = PersonalizeHandler.getUserPersonalizedSettings(userId);
            personalizedData.put("USER_ID", userId);
            personalizedData.put("USER_NAME", cred.getLoginName());
            personalizedData.put("DOMAIN_NAME", cred.getDomainName());
            // In org.json, putting a null value removes the key, so the stored export password is
            // dropped from the settings before they are sent.
            setting.put("EXPORT_PASSWORD", (Object) null);
            personalizedData.put("PERSONALIZE", setting);
            personalizedData.put("IS_INTEGRATED_PRODUCT", ProductHandler.isIntegratedProduct);
            // This is always the opposite of IS_INTEGRATED_PRODUCT, given to the client as its own
            // flag.
            personalizedData.put("IS_NATIVE_PRODUCT", !ProductHandler.isIntegratedProduct);
            JSONObject mailParams = MailHandler.getMailSettings();
            // Mail counts as configured only when the settings contain SERVER_NAME; optString
            // below yields an empty string when no admin address is stored.
            personalizedData.put("IS_MAIL_CONFIGURED", mailParams.has("SERVER_NAME"));
            personalizedData.put("ADMIN_MAIL_ID", mailParams.optString("ADMIN_MAIL_ID"));
            boolean isUserRated = SupportAction.isRated();
            personalizedData.put("IS_RATED",isUserRated);
            // The rating prompt shows only to users who have not rated yet; because of
            // short-circuiting, isProductUsedEfficiently is not called for users who have already
            // rated.
            personalizedData.put("GET_PRODUCT_RATING",!isUserRated && SupportAction.isProductUsedEfficiently());
            CommonUtil.setResponseText(response, personalizedData.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    /**
     * Builds the flags that decide which header and settings actions the current user sees, and
     * sends them under DELEGATED_ACTIONS along with IS_SUPER_ADMIN.
     */
    public ActionForward getDelegatedAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
           
            JSONObject result = new JSONObject();
            HDTAuthObject authObj = HDTAuthHandler.getAuthObject();
            Credential cred = AuthUtil.getUserCredential();
            Long userId = cred.getUserId();
            JSONObject delegatedActionsData = new JSONObject();
            // The default admin gets every action flag set to true; only the password flag still
            // depends on the domain rule in RoleHandler.
            if (authObj.isDefaultAdmin){
                 delegatedActionsData.put("CAN_CHANGE_PASSWORD",RoleHandler.canChangePassword(cred.getDomainName()));
                 delegatedActionsData.put("SHOW_SCHEDULE_REPORTS",true);
                 delegatedActionsData.put("SHOW_PERSONALIZE_SETTINGS",true);
                 delegatedActionsData.put("SHOW_ACCOUNT_SETTINGS",true);
                 delegatedActionsData.put("CONFIGURE_MAIL",true);
                 delegatedActionsData.put("EXPORT_REPORTS",true);
                 delegatedActionsData.put("EMBED_DASHBOARD",true);
                 delegatedActionsData.put("CHECK_FOR_UPDATE",true);
                 delegatedActionsData.put("GRAPH_EXPORT",true);
                 delegatedActionsData.put("AUDIT_CONFIGURATION",true);
                 delegatedActionsData.put("ALERT_CONFIGURATION",true);
                 delegatedActionsData.put("SECURITY_CONFIGURATION",true);
                 delegatedActionsData.put("MONITORING_CONFIGURATION",true);
                 delegatedActionsData.put("LICENSE_DETAILS",true);
                 delegatedActionsData.put("NOTIFICATION_TEMPLATES",true);
                 delegatedActionsData.put("BUSINESS_HOURS",true);
                 delegatedActionsData.put("MANAGE_LICENSES",true);
                 result.put("IS_SUPER_ADMIN",true);
        }
        else {
            // For delegated users, each flag is true only when its menu key is in the user's
            // permitted left-hand menus. Some keys differ from the flag names: AUDIT_CONFIGURATION
            // is read from REPORT_PROFILES, ALERT_CONFIGURATION from ALERT_PROFILES, and so on.
            HashSet lhsMenus = authObj.lhsMenus;
            // Both conditions must hold: the domain must allow password changes, and the user must
            // hold the PERSONALIZE menu.
            delegatedActionsData.put("CAN_CHANGE_PASSWORD",RoleHandler.canChangePassword(cred.getDomainName()) && lhsMenus.contains("PERSONALIZE"));
            delegatedActionsData.put("SHOW_SCHEDULE_REPORTS",lhsMenus.contains("SCHEDULE_REPORTS"));
            delegatedActionsData.put("SHOW_PERSONALIZE_SETTINGS",lhsMenus.contains("PERSONALIZE"));
            delegatedActionsData.put("SHOW_ACCOUNT_SETTINGS",lhsMenus.contains("OFFICE365_SETTINGS"));
            delegatedActionsData.put("CONFIGURE_MAIL",lhsMenus.contains("MAIL_SERVER"));
            delegatedActionsData.put("EXPORT_REPORTS",lhsMenus.contains("EXPORT_REPORTS"));
            delegatedActionsData.put("EMBED_DASHBOARD",lhsMenus.contains("EMBED_DASHBOARD"));
            delegatedActionsData.put("CHECK_FOR_UPDATE",lhsMenus.contains("CHECK_FOR_UPDATE"));
            delegatedActionsData.put("GRAPH_EXPORT",lhsMenus.contains("GRAPH_EXPORT"));
            delegatedActionsData.put("AUDIT_CONFIGURATION",lhsMenus.contains("REPORT_PROFILES"));
            delegatedActionsData.put("ALERT_CONFIGURATION",lhsMenus.contains("ALERT_PROFILES"));
            delegatedActionsData.put("SECURITY_CONFIGURATION",lhsMenus.contains("SECURITY_PROFILES"));
            delegatedActionsData.put("MONITORING_CONFIGURATION",lhsMenus.contains("MONITOR_PROFILES"));
            delegatedActionsData.put("LICENSE_DETAILS",lhsMenus.contains("LICENSE_DETAILS"));
            delegatedActionsData.put("NOTIFICATION_TEMPLATES",lhsMenus.contains("NOTIFICATION_TEMPLATES"));
            delegatedActionsData.put("BUSINESS_HOURS",lhsMenus.contains("BUSINESS_HOURS"));
            delegatedActionsData.put("MANAGE_LICENSES",lhsMenus.contains("MANAGE_LICENSES"));
            result.put("IS_SUPER_ADMIN",false);                
        }
        LicenseManager licenseMgr = LicenseManager.getInstance();
        // When the license restricts the UI, ALLOW_LICENSE follows whether the GENERAL module's
        // menu set holds ALLOW_LICENSE; without that restriction it is always true.
        delegatedActionsData.put("ALLOW_LICENSE", licenseMgr.uiRestricted ? LicenseManager.moduleVsMenu.get("GENERAL").contains("ALLOW_LICENSE") : true);
        // Hide Virtual Tenants if not supported
        delegatedActionsData.put("IS_vTENANT_ALLOWED", VirtualTenantsHandler.isVirtualTenantSupported());
        licenseMgr = LicenseManager.getInstance();
        // This asks the license whether the DELEGATION module includes the VIRTUAL_TENANT menu,
        // separately from the platform support check above.
        delegatedActionsData.put("VIRTUAL_TENANT", licenseMgr.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANT"));
        // The printable view is hidden only for an integrated product whose user has
        // password-protected exports; for example, integrated plus protected gives false, and a
        // native product always gives true.
        delegatedActionsData.put("SHOW_PRINTABLE_VIEW",!ProductHandler.isIntegratedProduct || !PersonalizeHandler.isExportPasswordProtected(userId));
        result.put("DELEGATED_ACTIONS",delegatedActionsData);
        CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    /**
     * Sends installation-wide values that do not depend on the user: the tracking customer id, the
     * database server name and whether robo update is supported.
     */
    public ActionForward getGlobalData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject globalData = new JSONObject();
            globalData.put("METRACK_CID", METrack.getCustomerID());
            globalData.put("DATABASE_NAME", CommonUtil.getDBServerName());
            // Calling equalsIgnoreCase on the constant means a null server name gives false
            // instead of throwing; any name other than postgres, in any case, also gives false.
            globalData.put("IS_ROBO_UPDATE_SUPPORTED", "postgres".equalsIgnoreCase(CommonUtil.getDBServerName()));
            CommonUtil.setResponseText(response, globalData.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    /**
     * Sends the JavaScript resource bundle whose base name is set in the product parameters,
     * localized to the locale of the default resource bundle.
     */
    public ActionForward getI18NKeys(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String baseName = CommonUtil.getProductParamValue(CommonUtil.getProductId()).getString("JS_RESOURCE_BUNDLE_NAME");
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            CommonUtil.setResponseText(response, I18N.getInstance().getJSBundle(baseName,rb.getLocale()));
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    /**
     * Installs the application as a service and always writes a JSON reply: a localized success
     * text under sSTATUS, or the exception message under eSTATUS.
     */
    public ActionForward installAsService(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject responseText = new JSONObject();
        // This call sits outside the try block, so if it fails the exception propagates to Struts
        // and no JSON reply is written.
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            WrapperUtil.installAsService();
            responseText.put("sSTATUS", rb.getString("o365.header.tab_component.notification.service_install_success"));
        } catch(Exception e) {
            responseText.put("eSTATUS", e.getMessage());
            logger.log(Level.INFO,e.getMessage(),e);
        }
      CommonUtil.setResponseText(response, responseText.toString());
      return mapping.findForward(null);
    }
    /**
     * Sends the current user's saved favourite searches; exceptions are not caught here and
     * propagate to Struts.
     */
    public ActionForward getFavouriteSearches(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject favourites = new JSONObject();
        Long userId = AuthUtil.getUserCredential().getUserId();
        favourites = TabHandler.getFavouriteSearches(userId);
        CommonUtil.setResponseText(response, favourites.toString());
        return mapping.findForward(null);
    }
    /**
     * Stores the favourite searches given in PARAMS for the current user, then replies with a
     * success status.
     */
    public ActionForward updateFavouriteSearches(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
          JSONObject params = null;
          // Without PARAMS nothing is stored, but the same success reply is still sent.
          if(request.getParameter("PARAMS") != null) {
             params = new JSONObject(request.getParameter("PARAMS"));
             Long userId = AuthUtil.getUserCredential().getUserId();
             TabHandler.updateFavouriteSearches(params, userId);
          }
          JSONObject responseText  = new JSONObject();
          String input = "o365.monitoring.personalize.update_success";
          // The status carries the resource key itself, not localized text as installAsService
          // sends.
          responseText.put("sSTATUS",input);
          CommonUtil.setResponseText(response, responseText.toString());
          return mapping.findForward(null);
    }
    /**
     * Sends the security tab's menu, the same model getAuditLHS gives for profile type 3, but here
     * exceptions propagate instead of being logged.
     */
    public ActionForward getSecurityLHS(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
          JSONObject params = null;
            if(request.getParameter("PARAMS") != null) {
                params = new JSONObject(request.getParameter("PARAMS"));
            }
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject lhsModel = TabHandler.getSecurityLHS(userId, params);
            CommonUtil.setResponseText(response, lhsModel.toString());
           return mapping.findForward(null);
    }
    public ActionForward getFilterValuesForColumn(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseText = new JSONObject();                
        // COLUMN_TYPE must be an integer string; if it is missing or not numeric, valueOf throws
        // NumberFormatException, which propagates to Struts.
        int columnType = Integer.valueOf(request.getParameter("COLUMN_TYPE"));
        // The numeric type is mapped to a ColumnDataType, and its allowed filter values are listed
        // with labels from the default resource bundle.
        JSONArray filterValues = DataHandler.getFilterValuesForColumn(ColumnDataType.getColumnDataType(columnType), HDTAuthHandler.getDefaultADSResourceBundle());
        responseText.put("ENUM_OPTIONS", filterValues);
        CommonUtil.setResponseText(response, responseText.toString());
        return mapping.findForward(null);
    }
    /**
     * Sends the automation tab's menu, built by the shared getLHS under the AUTOMATION key.
     */
    public ActionForward getAutomationLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject finalModel = TabHandler.getLHS(userId, "AUTOMATION");
            CommonUtil.setResponseText(response, finalModel.toString());
        } catch (Exception ex) {
            // Unlike the other handlers, a failure here goes to standard error, not the class
            // logger, and no response text is written.
            ex.printStackTrace();
        }
        return mapping.findForward(null);
    }
    /**
     * Delegates the download to the server-side CommonUtil, named in full because its simple name
     * clashes with the imported framework CommonUtil.
     */
    public ActionForward downloadFile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{
            com.calvodex.o365.server.util.CommonUtil.downloadFile(request, response);
       } catch(Exception ex){
            // The encoding is set before the error text is written, because the servlet API
            // ignores it once the response writer has been obtained; the client then gets the
            // exception's localized message as plain text.
            response.setCharacterEncoding("UTF-8");
            CommonUtil.setResponseText(response, ex.getLocalizedMessage());
        }
        return mapping.findForward(null);
    }
}
