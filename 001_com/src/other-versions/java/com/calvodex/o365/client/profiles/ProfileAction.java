/*
 * Struts actions that serve the report-profile screens, each turning request parameters into a
 * JSONObject or JSONArray, passing it to ProfileHandler or another server handler, and writing the
 * JSON result straight into the response body. DispatchAction chooses which public method runs for
 * a request. Reads that depend on the admin's rights first ask HDTAuthHandler for the session's
 * HDTAuthObject. For delegated admins, delegatedReportProfiles narrows the profile IDs handed to
 * the handler, while super or default admins get a null filter. Changes to profiles are answered
 * with a status object holding either sSTATUS or eSTATUS text from the resource bundle.
 */
package com.calvodex.o365.client.profiles;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileAction extends DispatchAction {
    /*
     * HashMap profilesVsAccountIds - Key will be profileIds, value will be accountIdsTheAdminHas
     */
    public static ArrayList delegatedReportProfiles(HashMap profilesVsAccountIds, Long accountId) {
        // The result is never null: a null map or a map with no matching entries gives an empty
        // list. Example: map {5: {10, 11}, 7: {-1}} with accountId 11 gives [5, 7], and with
        // accountId 12 gives [7].
        ArrayList out = new ArrayList();
        if (profilesVsAccountIds != null) {
            ArrayList<Object> userAccIds;
            ArrayList<Object> reportProfileIds = new ArrayList((profilesVsAccountIds.keySet()));
            for (Object profileId : reportProfileIds) {
                // Each value must be a Set, or the cast throws ClassCastException. Copying it into
                // a list only makes contains available through a List.
                userAccIds = new ArrayList((Set) profilesVsAccountIds.get(profileId));
                // contains relies on equals, so set elements must be Long for either test to
                // match, because both accountId and the autoboxed -1L are Long. An entry of -1
                // admits the profile for any account.
                if (userAccIds.contains(accountId) || userAccIds.contains(-1L)) {
                    out.add(profileId);
                }
            }
        }
        return out;
    }
    
    public ActionForward getProfiles(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            // CRITERIA must be a JSON object string, or parsing throws and nothing is written to
            // the response. ProfileHandler.getProfiles fills the same object in place, and that
            // object is echoed back with the caller's USER_ID added.
            JSONObject crit = new JSONObject(request.getParameter("CRITERIA"));
            crit.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            ProfileHandler.getProfiles(crit);
            CommonUtil.setResponseText(response, crit.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    public ActionForward getProfileDetails(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {
        // The response is written outside the try, so a missing or non-numeric REPORT_PROFILE_ID
        // still returns a JSON object, empty or partly filled, rather than nothing.
        JSONObject profileDetails = new JSONObject();
        try {
            profileDetails.put("REPORT_PROFILE_ID", Long.valueOf(request.getParameter("REPORT_PROFILE_ID")));
            ProfileHandler.getProfileDetails(profileDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, profileDetails.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward getProfileMacros(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {
        // Starting from an empty array means any failure, such as a missing PROFILE_ID, still
        // answers "[]".
        JSONArray macros = new JSONArray();
        try {
            macros = ProfileHandler.getProfileMacros(Long.valueOf(request.getParameter("PROFILE_ID")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, macros.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward exportSettings(ActionMapping actionmapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        JSONObject settings = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        // Fallback text for any exception. A handled false result uses the separate
        // updated_failure key instead.
        String msg = rb.getString("o365.admin.personalize.failed_to_update");
        try {
            settings.put("CUSTOM_DESCRIPTION", request.getParameter("desc"));
            Long reportProfileId = Long.parseLong(request.getParameter("REPORT_PROFILE_ID"));
            settings.put("REPORT_PROFILE_ID", reportProfileId);
            Criteria crit = new Criteria(Column.getColumn("O365ProfileCustomSettings", "REPORT_PROFILE_ID"),
                    reportProfileId, 0);
            // An upsert keyed on REPORT_PROFILE_ID: insert when no O365ProfileCustomSettings row
            // matches the criterion, otherwise update the matching rows with the same settings.
            DataObject existing = CommonUtil.getPersistence(new boolean[0]).get("O365ProfileCustomSettings", crit);
            Boolean result = Boolean.valueOf(false);
            if (existing.isEmpty()) {
                // Success of the insert is judged only by a non-null return from addJSONToTable.
                Object responce = CommonUtil.addJSONToTable("O365ProfileCustomSettings", "REPORT_PROFILE_ID",
                        settings);
                if (responce != null) {
                    result = Boolean.valueOf(true);
                }
            } else if (CommonUtil.updateRow("O365ProfileCustomSettings", crit, settings)) {
                result = Boolean.valueOf(true);
            }
            if (result.booleanValue()) {
                status.put("sSTATUS", rb.getString("o365.admin.personalize.updated_success"));
            } else {
                status.put("eSTATUS", rb.getString("o365.admin.personalize.updated_failure"));
            }
        } catch (Exception e) {
            status.put("eSTATUS", msg);
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }
    
    public ActionForward getProfileCategory(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            String service = request.getParameter("O365_SERVICE");
            // O365_SERVICE is passed as given and may be null when the parameter is absent.
            JSONArray categories = ProfileHandler.getProfileCategory(service);
            CommonUtil.setResponseText(response, categories.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    public ActionForward getCategoryActions(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            JSONObject requestDetails = new JSONObject(request.getParameter("CRITERIA"));
            // optLong falls back to the default account both when O365_ACCOUNT_ID is absent and
            // when its value cannot be read as a number.
            Long accountId = requestDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
            JSONObject categories;
            // Super admins of the account and the default admin pass a null filter, so the handler
            // applies no restriction. Anyone else passes the list from delegatedReportProfiles,
            // which is empty when the map is null or nothing matches.
            if (authObject.isSuperAdmin(accountId) || authObject.isDefaultAdmin) {
                categories = ProfileHandler.getProfileActions(requestDetails, null);
            } else {
                // The filter here is built from paramsVsAccountId on the auth object.
                ArrayList actions = delegatedReportProfiles(authObject.paramsVsAccountId, accountId);
                categories = ProfileHandler.getProfileActions(requestDetails, actions);
            }
            CommonUtil.setResponseText(response, categories.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    public ActionForward addReportProfile(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            JSONObject profileDetails = new JSONObject(request.getParameter("PROFILE_DETAILS"));
            Boolean isEdit = Boolean.valueOf(false);
            // Boolean.valueOf accepts only "true", in any case, so any other value or an absent
            // IS_EDIT creates a new profile.
            if ((request.getParameter("IS_EDIT") != null) && (Boolean.valueOf(request.getParameter("IS_EDIT")).booleanValue())) {
                isEdit = Boolean.valueOf(true);
                ProfileHandler.editReportProfile(profileDetails);
                status.put("sSTATUS", rb.getString("o365.admin.report_profiles.success_modify"));
            } else {
                ProfileHandler.addReportProfile(profileDetails);
                status.put("sSTATUS", rb.getString("o365.admin.report_profiles.success_add"));
            }
            // The audit entry is assembled only after the add or edit has returned. A handler
            // failure therefore writes no audit record. A failure while building or writing the
            // audit comes after the change is stored and adds eSTATUS beside the sSTATUS already
            // set.
            JSONObject activity = new JSONObject();
            activity.put("CATEGORY_ID", profileDetails.optBoolean("IS_ALERT")
                    ? HDTAuditHandler.ACTIVITY_ALERT : HDTAuditHandler.ACTIVITY_AUDIT);
            activity.put("ACTIVITY_TYPE_ID",
                    isEdit.booleanValue() ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED);
            // getString throws when REPORT_PROFILE_NAME, ACCOUNT_NAME or EXTENDED_PROPERTIES is
            // missing, so all three must be present in PROFILE_DETAILS.
            activity.put("TARGET", profileDetails.getString("REPORT_PROFILE_NAME"));
            activity.put("O365_ACCOUNT_NAME", profileDetails.getString("ACCOUNT_NAME"));
            if (isEdit.booleanValue()) {
                activity.put("STATUS", rb.getString("o365.admin.report_profiles.success_modify"));
            } else {
                activity.put("STATUS", rb.getString("o365.admin.report_profiles.success_add"));
            }
            activity.put("EXTENDED_PROPERTIES", profileDetails.getString("EXTENDED_PROPERTIES"));
            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (Exception e) {
            // The exception message is matched exactly against "Name already exists" to choose the
            // duplicate-name text. Every other error gets the generic failure text.
            status.put("eSTATUS",
                    "Name already exists".equals(e.getMessage())
                    ? rb.getString("o365.admin.personalize.name_already_exists")
                            : rb.getString("o365.admin.personalize.failed_to_update"));
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward getReportProfiles(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            // Behaves the same as getProfiles: the filled criteria object is echoed back with
            // USER_ID set.
            JSONObject crit = new JSONObject(request.getParameter("CRITERIA"));
            crit.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            ProfileHandler.getProfiles(crit);
            CommonUtil.setResponseText(response, crit.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    public ActionForward getProfileClassification(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            // The account is resolved in this order: the O365_ACCOUNT_ID parameter, then the audit
            // configuration's SELECTED_ACCOUNT, then SERVER_VALUE of the first ACCOUNTS entry. If
            // none of these exists, it stays null.
            Long accountId = null;
            if (request.getParameter("O365_ACCOUNT_ID") != null) {
                accountId = Long.valueOf(Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
            } else {
                JSONObject auditCofn = AuditHandler.getAuditConfigurations();
                if (auditCofn.has("SELECTED_ACCOUNT")) {
                    accountId = Long.valueOf(auditCofn.getLong("SELECTED_ACCOUNT"));
                } else if ((auditCofn.has("ACCOUNTS")) && (auditCofn.getJSONArray("ACCOUNTS").length() > 0)) {
                    accountId = Long.valueOf(
                            auditCofn.getJSONArray("ACCOUNTS").getJSONObject(0).getLong("SERVER_VALUE"));
                }
            }
            JSONObject categories;
            if (authObject.isSuperAdmin(accountId) || authObject.isDefaultAdmin) {
                categories = ProfileHandler.getProfileClassification(null);
            } else {
                // The filter here is built from profilesVsAccountId, unlike getCategoryActions,
                // which uses paramsVsAccountId.
                ArrayList actions = delegatedReportProfiles(authObject.profilesVsAccountId, accountId);
                categories = ProfileHandler.getProfileClassification(actions);
            }
            CommonUtil.setResponseText(response, categories.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    public ActionForward getTarget(ActionMapping mapping, ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            JSONObject targetProps = new JSONObject(request.getParameter("REQUEST_DETAILS"));
            // A TARGET of "TARGETS", in any case, reads from the profile-vs-target table. Any
            // other value reads from the caller table. A missing TARGET throws and nothing is
            // written.
            if (targetProps.getString("TARGET").equalsIgnoreCase("TARGETS")) {
                targetProps.put("SELECT_TABLE", "O365ReportProfileVsTarget");
            } else {
                targetProps.put("SELECT_TABLE", "O365ReportProfileVsCaller");
            }
            JSONObject target;
            if ((targetProps.has("TARGET_TYPE"))
                    && (!targetProps.getString("TARGET_TYPE").equalsIgnoreCase("ALL"))) {
                targetProps.put("TABLE_NAME",
                        targetProps.getString("TARGET_TYPE").equalsIgnoreCase("USERS")
                        ? "O365Users" : "O365Groups");
                targetProps.put("TABLE_COLUMN",
                        targetProps.getString("TARGET_TYPE").equalsIgnoreCase("USERS")
                        ? "OBJECT_ID" : "GROUP_ID");
                target = ProfileHandler.getAccountUsers(targetProps);
            } else {
                JSONObject targetGroups;
                targetProps.put("ALL_TARGET_TYPES", true);
                targetProps.put("TABLE_NAME", "O365Users");
                targetProps.put("TARGET_TYPE", "USERS");
                targetProps.put("TABLE_COLUMN", "OBJECT_ID");
                target = ProfileHandler.getAccountUsers(targetProps);
                // The group request is a copy made through toString, so its overrides leave
                // targetProps and the user query's settings unchanged.
                JSONObject groupTarget = new JSONObject(targetProps.toString());
                groupTarget.put("ALL_TARGET_TYPES", true);
                groupTarget.put("TABLE_NAME", "O365Groups");
                groupTarget.put("TARGET_TYPE", "GROUPS");
                groupTarget.put("TABLE_COLUMN", "GROUP_ID");
                targetGroups = ProfileHandler.getAccountUsers(groupTarget);
                // Both lookups return their list under the key "USERS", so group entries are
                // appended to the user list under that key.
                if (targetGroups.has("USERS")) {
                    if (target.has("USERS")) {
                        String userJsonString = target.optJSONArray("USERS").toString();
                        String groupJsonString = targetGroups.optJSONArray("USERS").toString();
                        // The two arrays are joined as text by dropping the user array's closing
                        // bracket and the group array's opening bracket. Example: ["a","b"] and
                        // ["c"] give "[\"a\",\"b\"" + "," + "\"c\"]", which parses to
                        // ["a","b","c"].
                        target.put("USERS", new JSONArray(
                                userJsonString.substring(0, userJsonString.length() - 1) + ","
                                        + groupJsonString.substring(1)));
                    } else {
                        target.put("USERS", targetGroups.optJSONArray("USERS"));
                    }
                }
            }
            CommonUtil.setResponseText(response, target.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    public ActionForward enableDisableDeleteProfile(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            JSONArray profileIds = new JSONArray(request.getParameter("PROFILE_IDS"));
            JSONObject activity = new JSONObject();
            // Delete takes precedence over ENABLE. When IS_DELETE is not "true" and ENABLE is
            // absent, nothing changes and the response is "{}".
            if ((request.getParameter("IS_DELETE") != null)
                    && (Boolean.valueOf(request.getParameter("IS_DELETE")).booleanValue())) {
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
                // The resource key itself, not its resolved text, is stored as STATUS in the
                // activity passed to deleteProfiles.
                activity.put("STATUS", "o365.admin.report_profiles.success_delete");
                ProfileHandler.deleteProfiles(profileIds, activity);
                status.put("sSTATUS", rb.getString("o365.admin.report_profiles.success_delete"));
            } else if (request.getParameter("ENABLE") != null) {
                // Any ENABLE value other than "true" (case-insensitive) disables the listed
                // profiles.
                Boolean isEnable = Boolean.valueOf(request.getParameter("ENABLE"));
                ProfileHandler.enableDisableProfiles(profileIds, isEnable);
                status.put("sSTATUS", rb.getString("o365.admin.report_profiles.success_update"));
            }
        } catch (Exception e) {
            status.put("eSTATUS", rb.getString("o365.admin.personalize.failed_to_update"));
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward getColumnDetails(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
            // getUIComponents fills auditData in place, and the same object is returned to the
            // client. customizeColumns, createNewView, getCustomViews and deleteCustomView below
            // follow the same in-place pattern.
            ProfileHandler.getUIComponents(auditData);
            CommonUtil.setResponseText(response, auditData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    public ActionForward customizeColumns(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject auditData = new JSONObject(request.getParameter("CUSTOMIZE_COLUMN"));
            ProfileHandler.customizeColumns(auditData);
            CommonUtil.setResponseText(response, auditData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    public ActionForward resetCustomizeColumns(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            // A missing or non-numeric REPORT_PROFILE_ID fails here and is reported as
            // failed_to_restore.
            Long reportProfileId = Long.valueOf(Long.parseLong(request.getParameter("REPORT_PROFILE_ID")));
            ProfileHandler.resetCustomizeColumn(reportProfileId);
            status.put("sSTATUS", rb.getString("o365.admin.personalize.restored_success"));
        } catch (Exception e) {
            status.put("eSTATUS", rb.getString("o365.admin.personalize.failed_to_restore"));
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward createNewView(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
            ProfileHandler.createNewView(auditData);
            CommonUtil.setResponseText(response, auditData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    public ActionForward getCustomViews(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
            ProfileHandler.getCustomViews(auditData);
            CommonUtil.setResponseText(response, auditData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    public ActionForward deleteCustomView(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
            ProfileHandler.deleteCustomView(auditData);
            CommonUtil.setResponseText(response, auditData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    public ActionForward exportReport(ActionMapping mapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            // getBytes("8859_1") turns each char back into one byte, and those bytes are then
            // decoded as UTF-8. Example: the two chars "Ã©" become the single char "é".
            // PROFILE_DETAILS must be present, or getBytes on null throws and no export runs.
            JSONObject auditData = new JSONObject(new String(
                    request.getParameter("PROFILE_DETAILS").getBytes("8859_1"), "UTF8"));
            auditData.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            String svg = request.getParameter("SVG");
            if (svg != null) {
                // SVG gets the same byte re-decoding and is added only when the parameter was
                // sent.
                svg = new String(svg.getBytes("8859_1"), "UTF8");
                auditData.putOpt("SVG", svg);
            }
            // Alert exports override the caller's column choice and profile: ALL_COLUMNS becomes
            // false, and PROFILE_ID is replaced by the ID looked up for "ALL_ALERT".
            if (auditData.optBoolean("IS_ALERT")) {
                auditData.put("ALL_COLUMNS", false);
                auditData.put("PROFILE_ID", ProfileHandler.getProfileId("ALL_ALERT"));
            }
            // ProfileExportHandler receives the response, so the exported content is written there
            // rather than through setResponseText.
            ProfileExportHandler.exportReport(auditData, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
}
