/*
 * Serves the technician administration screens as Struts DispatchAction methods. Each method reads
 * JSON or plain request parameters, calls the server-side technician, role, account or export
 * handlers, and replies through CommonUtil.setResponseText or the export handler. Methods that
 * change data build a status object: its sSTATUS key holds a success text, and its eSTATUS key
 * holds a failure text or object, both from the default resource bundle. Exception messages are
 * looked up as bundle keys when failures are reported, which is why isPermissionAllowed throws
 * bare keys. Every action method returns the forward for a null name, so the written body is the
 * real result.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ChangePasswordHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.delegation.HDTExportHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.templates.TemplateActionHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.util.HashMap;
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
 * Struts DispatchAction picks which public method below runs from a request parameter named in the
 * action mapping. Each such method must keep the (mapping, form, request, response) signature.
 */
public class Technicians extends DispatchAction
{
    /**
     * Shared by all methods. Caught failures are logged at INFO with their stack trace.
     */
    private static Logger logger = Logger.getLogger("O365Logger");
    
    /**
     * Builds the data for the technician list page. It starts from
     * TechnicianUserHandler.getTechnicians and adds roles, accounts with their license and
     * template details, authentication types, the allowed delegation operations and the virtual
     * tenants. On any failure the exception is only logged, and no response text is written here.
     */
    public ActionForward getTechnicianSettings(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        try {
            JSONObject requestObject = null;
            // A missing or blank TECHNICIAN_DETAILS becomes an empty JSON object, so
            // getTechnicians always gets a non-null search object.
            if (request.getParameter("TECHNICIAN_DETAILS") != null && !request.getParameter("TECHNICIAN_DETAILS").trim().isEmpty()) {
                requestObject = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
            }
            else {
                requestObject = new JSONObject();
            }
            final String menuName = request.getParameter("MENU_NAME");
            final JSONArray roles = RoleHandler.getRoles();
            final Long userId = AuthUtil.getUserCredential().getUserId();
            final JSONArray accounts = Office365Handler.getAccountsVTDetails(userId);
            // The caller's delegation data maps each menu name to the account ids the caller may
            // use from that menu.
            final HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            final HashMap<String, HashSet<Long>> menuVsAccounts = authObject.getMenuVsAccounts();
            final JSONArray delegatedAccounts = new JSONArray();
            // Each account object is enriched in place. The same objects are later sent either in
            // the delegated subset or in the full list.
            for (int i = 0; i < accounts.length(); ++i) {
                final JSONObject account = accounts.getJSONObject(i);
                final Long accountId = account.getLong("O365_ACCOUNT_ID");
                account.put("LICENSE_DETAILS", (Object)Office365Handler.getLicenseServiceDetails(account.getLong("O365_ACCOUNT_ID"), HDTAuthHandler.getDefaultADSResourceBundle(userId)));
                account.put("TEMPLATES", (Object)TemplateActionHandler.getAllTemplates(account.getLong("O365_ACCOUNT_ID"), userId).getJSONArray("TEMPLATES_ARRAY"));
                // Default admins never get a subset. For example, with accounts 1, 2 and 3 and a
                // menu set of {2}, only account 2 is collected. If the set holds none of them, the
                // full list is sent at the ACCOUNT_DETAILS step below.
                if (menuName != null && !authObject.isDefaultAdmin && menuVsAccounts.get(menuName).contains(accountId)) {
                    delegatedAccounts.put((Object)account);
                }
            }
            final JSONArray authentications = TechnicianUserHandler.getAuthentications();
            final JSONObject dataModel = TechnicianUserHandler.getTechnicians(requestObject);
            dataModel.put("ROLE_DETAILS", (Object)roles);
            // An empty delegated list falls back to every account, so an empty result and no
            // filtering look the same to the client.
            dataModel.put("ACCOUNT_DETAILS", (Object)((delegatedAccounts.length() > 0) ? delegatedAccounts : accounts));
            dataModel.put("AUTH_TYPES", (Object)authentications);
            dataModel.put("PRODUCT_AUTH", (Object)AuthConstants.O365_AUTHENTICATION);
            final Boolean allowAllservice = LicenseManager.getInstance().allowAllServices;
            // A licensed DELEGATION module decides each operation separately. If there is no such
            // module, allowAllServices switches all three on. If neither holds, ALLOWED_OPERATIONS
            // is left out of the reply.
            if (LicenseManager.getInstance().moduleVsMenu.containsKey("DELEGATION")) {
                final HashSet delegatedMenus = (HashSet) LicenseManager.getInstance().moduleVsMenu.get("DELEGATION");
                final JSONObject allowedops = new JSONObject();
                // The menu entry ALL enables every operation. For example, the set
                // {TECHNICIAN_DELEGATION} gives false, false, true for these three keys.
                allowedops.put("CROSS_TENANT_DELEGATION", delegatedMenus.contains("ALL") || delegatedMenus.contains("CROSS_TENANT_DELEGATION"));
                allowedops.put("DOMAIN_GROUP_DELEGATION", delegatedMenus.contains("ALL") || delegatedMenus.contains("DOMAIN_GROUP_DELEGATION"));
                allowedops.put("TECHNICIAN_DELEGATION", delegatedMenus.contains("ALL") || delegatedMenus.contains("TECHNICIAN_DELEGATION"));
                dataModel.put("ALLOWED_OPERATIONS", (Object)allowedops);
            }
            else if (allowAllservice) {
                final JSONObject allowedops = new JSONObject();
                allowedops.put("CROSS_TENANT_DELEGATION", (boolean)allowAllservice);
                allowedops.put("DOMAIN_GROUP_DELEGATION", (boolean)allowAllservice);
                allowedops.put("TECHNICIAN_DELEGATION", (boolean)allowAllservice);
                dataModel.put("ALLOWED_OPERATIONS", (Object)allowedops);
            }
            dataModel.put("vTENANT_DETAILS", (Object)VirtualTenantsHandler.getAllVTenants());
            CommonUtil.setResponseText(response, dataModel.toString());
        }
        catch (final Exception e) {
            Technicians.logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward((String)null);
    }
    
    /**
     * Returns one technician's detailed record together with the account list. The account list is
     * not filtered by delegation here.
     */
    public ActionForward getDetailedView(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            JSONObject requestObject = null;
            // Unlike getTechnicianSettings, an absent parameter leaves requestObject null, and
            // that null is passed on to getDetailedTechnician.
            if (request.getParameter("TECHNICIAN_DETAILS") != null) {
                requestObject = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
            }
            final JSONObject dataModel = TechnicianUserHandler.getDetailedTechnician(requestObject);
            dataModel.put("ACCOUNT_DETAILS", (Object)Office365Handler.getAccounts());
            CommonUtil.setResponseText(response, dataModel.toString());
        }
        catch (final Exception e) {
            Technicians.logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward((String)null);
    }
    
    /**
     * Adds technicians from the TECHNICIAN_DETAILS JSON. Every element of the returned error array
     * is a technician that could not be added.
     */
    public ActionForward addTechnician(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject status = new JSONObject();
        final ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            final JSONObject technicianDetails = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
            final JSONArray errors = TechnicianUserHandler.addTechnician(technicianDetails);
            // For failures, eSTATUS is an object: MESSAGE is filled with the failure count, and
            // TECH_STATUS holds the per-technician errors. For example, two errors give the
            // count-exceeded text with 2 filled in.
            if (errors.length() > 0) {
                final JSONObject eStatus = new JSONObject();
                eStatus.put("MESSAGE", rb.handleGetObject("o365.license.count_exceeded.unable_to_add", new String[] { String.valueOf(errors.length()) }));
                eStatus.put("TECH_STATUS", (Object)errors);
                status.put("eSTATUS", (Object)eStatus);
            }
            else {
                status.put("sSTATUS", (Object)rb.getString("o365.admin.technicians.user_added_success"));
            }
        }
        catch (final Exception e) {
            // Here the exception message is used as the bundle key and is wrapped in a MESSAGE
            // object, matching the partial-failure shape above.
            status.put("eSTATUS", new JSONObject().put("MESSAGE", rb.getString(e.getMessage())));
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward((String)null);
    }
    
    /**
     * Updates a technician's role from TECHNICIAN_DETAILS. Unlike addTechnician, a failure puts a
     * plain string, not an object, under eSTATUS.
     */
    public ActionForward changeRole(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject status = new JSONObject();
        final ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            final JSONObject technicianDetails = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
            TechnicianUserHandler.updateTechnician(technicianDetails);
            status.put("sSTATUS", (Object)rb.getString("o365.admin.technicians.user_updated_success"));
        }
        catch (final Exception e) {
            status.put("eSTATUS", (Object)rb.getString(e.getMessage()));
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward((String)null);
    }
    
    /**
     * Applies one bulk action to a list of technicians given in the PARAMS JSON. Failures for
     * individual technicians are reported with a count, as in addTechnician.
     */
    public ActionForward manageActions(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject status = new JSONObject();
        final ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            final JSONObject params = new JSONObject(request.getParameter("PARAMS"));
            // fails early when the technician list is missing
            params.getJSONArray("TECHNICIAN_DETAILS");
            final JSONArray errors = TechnicianUserHandler.manageActions(params);
            if (errors.length() > 0) {
                final JSONObject eStatus = new JSONObject();
                eStatus.put("MESSAGE", rb.handleGetObject("o365.delegation.edit_technician.exception", new String[] { String.valueOf(errors.length()) }));
                eStatus.put("TECH_STATUS", (Object)errors);
                status.put("eSTATUS", (Object)eStatus);
            }
            else {
                status.put("sSTATUS", (Object)rb.getString("o365.admin.technicians.user_updated_success"));
            }
        }
        catch (final Exception e) {
            status.put("eSTATUS", (Object)rb.getString(e.getMessage()));
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward((String)null);
    }
    
    /**
     * Changes a technician's password. Only the default admin may do this; any other caller gets
     * the failed-change text.
     */
    public ActionForward changePassword(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject status = new JSONObject();
        final ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            final JSONObject technicianDetails = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
            // USER_ID is read before the admin check, so a request without it fails even for
            // callers who would be refused anyway.
            final Long userId = technicianDetails.getLong("USER_ID");
            String oldPass = null;
            final Credential cred = AuthUtil.getUserCredential();
            final Long adminUserId = RoleHandler.getDefaultAdminUserId();
            if (cred.getUserId().equals((Object)adminUserId)) {
                final String userName = technicianDetails.getString("USER_NAME");
                final String newPassword = technicianDetails.getString("PASSWORD");
                final String domainName = technicianDetails.getString("DOMAIN_NAME");
                // The old password is asked for only when the target is the default admin itself
                // or matches the caller by name and domain. For any other technician, oldPass
                // stays null.
                if (adminUserId.equals((Object)userId) || isLoggedInUser(cred, userName, domainName)) {
                    oldPass = technicianDetails.getString("OLD_PASSWORD");
                }
                ChangePasswordHandler.changePassword(userName, domainName, oldPass, newPassword);
                status.put("sSTATUS", (Object)rb.handleGetObject("o365.admin.technicians.pwd_changed_success", new String[] { userName }));
            }
            else {
                status.put("eSTATUS", (Object)rb.getString("o365.admin.personalize.failed_change_pwd"));
            }
        }
        catch (final Exception e) {
            Technicians.logger.log(Level.INFO, e.getMessage(), e);
            status.put("eSTATUS", (Object)rb.getString(e.getMessage()));
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward((String)null);
    }
    
    /**
     * Deletes the technician given by the USER_ID parameter. A non-numeric or missing id fails in
     * parseLong and is reported through the catch block.
     */
    public ActionForward deleteTechnician(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject status = new JSONObject();
        final ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            final Long userId = Long.parseLong(request.getParameter("USER_ID"));
            // isPermissionAllowed either returns true or throws, so the reply always holds exactly
            // one of sSTATUS or eSTATUS.
            if (isPermissionAllowed(userId)) {
                TechnicianUserHandler.deleteTechnician(userId);
                status.put("sSTATUS", (Object)rb.getString("o365.admin.technicians.user_deleted_success"));
            }
        }
        catch (final Exception e) {
            Technicians.logger.log(Level.INFO, e.getMessage(), e);
            status.put("eSTATUS", (Object)rb.getString(e.getMessage()));
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward((String)null);
    }
    
    /**
     * Tells whether a name and domain refer to the credential's own login. The names are compared
     * ignoring case, and the domain is skipped when the credential has none. For example, login
     * Admin with a null domain matches userName admin in any domain.
     */
    private static boolean isLoggedInUser(final Credential cred, final String userName, final String domainName) {
        final String loginName = cred.getLoginName();
        if (loginName == null || !loginName.equalsIgnoreCase(userName)) {
            return false;
        }
        final String loginDomain = cred.getDomainName();
        return loginDomain == null || loginDomain.equalsIgnoreCase(domainName);
    }
    
    /**
     * Refuses changes to the default admin or to the caller's own account by throwing an exception
     * whose message is a resource bundle key. Otherwise it returns true and never returns false.
     */
    public static Boolean isPermissionAllowed(final Long userId) throws Exception {
        final Credential cred = AuthUtil.getUserCredential();
        // The default-admin check comes first, so a default admin targeting itself gets the
        // default-user message, not the logged-in-user one.
        if (userId.equals(RoleHandler.getDefaultAdminUserId())) {
            throw new Exception("o365.admin.technicians.no_permission_modify_default_user");
        }
        // With no credential, only the default-admin rule applies.
        if (cred != null && userId.equals(cred.getUserId())) {
            throw new Exception("o365.admin.technicians.no_permission_modify_logged_in_user");
        }
        return true;
    }
    
    /**
     * Exports the technician summary table. It builds the descriptor that HDTExportHandler reads
     * and lets that handler write the response. Failures are only logged.
     */
    public ActionForward exportReport(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            JSONObject exportObj = new JSONObject();
            if (request.getParameter("TECHNICIAN_DETAILS") != null) {
                // Search filters are nested under SEARCH_OBJECT here. In exportDetailedReport they
                // form the top level of the descriptor instead.
                final JSONObject searchObj = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
                exportObj.put("SEARCH_OBJECT", (Object)searchObj);
            }
            exportObj.put("IS_EXPORT", (Object)request.getParameter("IS_EXPORT"));
            exportObj.put("FILE_FORMAT", (Object)request.getParameter("FILE_FORMAT"));
            exportObj.put("MAIL_SETTINGS", (Object)request.getParameter("MAIL_SETTINGS"));
            exportObj.put("IS_EXPORT", (Object)request.getParameter("IS_EXPORT"));
            exportObj.put("CLASS_NAME", (Object)"com.calvodex.o365.server.admin.TechnicianUserHandler");
            // USER_ID must be stored before the next step, which reads it back to load the
            // caller's saved export columns for the table.
            exportObj.put("USER_ID", (Object)AuthUtil.getUserCredential().getUserId());
            exportObj.put("EXPORT_COLUMNS", (Object)TableSetterHandler.getExportColumns("HDT_CONFIG", exportObj.getLong("USER_ID")));
            exportObj.put("TABLE_NAME", (Object)"HDT_CONFIG");
            HDTExportHandler.exportReport(exportObj, request, response);
        }
        catch (final Exception e) {
            Technicians.logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward((String)null);
    }
    
    /**
     * Exports one technician's detailed view. It starts from the TECHNICIAN_DETAILS object itself,
     * so the keys put below overwrite any keys with the same name in the request.
     */
    public ActionForward exportDetailedReport(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            JSONObject exportObj = new JSONObject();
            if (request.getParameter("TECHNICIAN_DETAILS") != null) {
                exportObj = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
            }
            exportObj.put("DETAILED_VIEW", true);
            exportObj.put("IS_EXPORT", (Object)request.getParameter("IS_EXPORT"));
            exportObj.put("FILE_FORMAT", (Object)request.getParameter("FILE_FORMAT"));
            exportObj.put("MAIL_SETTINGS", (Object)request.getParameter("MAIL_SETTINGS"));
            exportObj.put("IS_EXPORT", (Object)request.getParameter("IS_EXPORT"));
            exportObj.put("CLASS_NAME", (Object)"com.calvodex.o365.server.admin.TechnicianUserHandler");
            exportObj.put("USER_ID", (Object)AuthUtil.getUserCredential().getUserId());
            // The export columns come from the caller's saved columns for HDT_DETAILS, so they
            // follow the USER_ID just stored.
            exportObj.put("EXPORT_COLUMNS", (Object)TableSetterHandler.getExportColumns("HDT_DETAILS", exportObj.getLong("USER_ID")));
            exportObj.put("TABLE_NAME", (Object)"HDT_DETAILS");
            HDTExportHandler.exportReport(exportObj, request, response);
        }
        catch (final Exception e) {
            Technicians.logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward((String)null);
    }
    
    /**
     * Saves a custom description for the table setter named by TABLE_NAME. It reports success only
     * when CommonUtil.updateRow returns true.
     */
    public ActionForward exportSettings(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject status = new JSONObject();
        final JSONObject settings = new JSONObject();
        final ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        // The failure text is fetched before the try, so the catch block can report it without
        // another bundle lookup.
        final String msg = rb.getString("o365.admin.personalize.failed_to_update");
        try {
            settings.put("CUSTOM_DESC", (Object)request.getParameter("DESCRIPTION"));
            final String table = request.getParameter("TABLE_NAME");
            // Picks the O365TableSetters row whose TABLE_SETTER_NAME equals the requested table
            // name. Only CUSTOM_DESC from settings is written to that row.
            final Criteria crit = new Criteria(Column.getColumn("O365TableSetters", "TABLE_SETTER_NAME"), (Object)table, 0);
            if (CommonUtil.updateRow("O365TableSetters", crit, settings)) {
                status.put("sSTATUS", (Object)rb.getString("o365.admin.personalize.updated_success"));
            }
            else {
                status.put("eSTATUS", (Object)rb.getString("o365.admin.personalize.failed_to_update"));
            }
        }
        catch (final Exception e) {
            status.put("eSTATUS", (Object)msg);
            Technicians.logger.log(Level.INFO, e.getMessage(), e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward((String)null);
    }
}
