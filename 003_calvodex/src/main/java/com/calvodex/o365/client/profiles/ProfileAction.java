/*
 * Serves the profile screens as Struts dispatch actions. Each public method reads request
 * parameters, often a JSON string, passes them to ProfileHandler or a related handler, and writes
 * a JSON body straight to the response. Several methods first stamp the logged-in user's id into
 * the request JSON, and HDTAuthHandler's delegation data narrows what users other than the default
 * admin may see or change. Write operations reply with a status object holding sSTATUS or eSTATUS
 * plus a localized message. Each method catches and logs its own exceptions, and the static logger
 * is the only state shared between calls.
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
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.util.ArrayList;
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

public class ProfileAction extends DispatchAction{
    /**
     * Every action logs its caught exceptions here at INFO and does not rethrow them, so failures
     * surface only through the response body or the log.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    public ActionForward getProfiles(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {
            // CRITERIA must be a JSON object string; if it is missing or malformed, the
            // constructor throws and nothing is written to the response, because the write happens
            // inside the try.
            JSONObject crit = new JSONObject(request.getParameter("CRITERIA"));
            crit.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            // The response is the same object passed to the handler, so whatever the handler adds
            // to crit is what the client receives, together with the echoed criteria and USER_ID.
            ProfileHandler.getProfiles(crit);
            CommonUtil.setResponseText(response, crit.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        // The body has already been written through CommonUtil, so no named forward is looked up.
        return mapping.findForward(null);
    }
    
    public ActionForward getProfileDetails(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        // The object is created outside the try and written after it, so a failure part-way still
        // sends whatever keys were filled in, at least an empty object.
        JSONObject profileDetails = new JSONObject();
        try {
            // A missing or non-numeric REPORT_PROFILE_ID throws here, and the response is then
            // just {}.
            Long reportProfileId = Long.valueOf(request.getParameter("REPORT_PROFILE_ID"));
            profileDetails.put("REPORT_PROFILE_ID", reportProfileId);
            ProfileHandler.getProfileDetails(profileDetails);
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            // PROFILE_ID is read from what getProfileDetails put into profileDetails, so this line
            // depends on that call running first. The all-alerts profile takes its accounts from
            // the ALERT tab permissions, and any other profile takes them from the
            // per-report-profile delegation.
            if(profileDetails.getLong("PROFILE_ID") == ProfileHandler.allAlertProfileId) {
            	profileDetails.put("ACCOUNT_vTENANTS",Office365Handler.getAccountDetails(authObject.getAccountsVTsTabs("ALERT")));
            }
            else {
            	profileDetails.put("ACCOUNT_vTENANTS",Office365Handler.getAccountDetails(authObject.getAccountsVTsActions(reportProfileId, authObject.accountsVTsReportProfiles)));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        CommonUtil.setResponseText(response, profileDetails.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward getProfileMacros(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        JSONArray macros = new JSONArray();
        try {
            // PROFILE_ID wins when both parameters are sent. If neither is sent, both values stay
            // null and the handler receives two nulls.
            Long profileId = null;
            String profileName = null;
            if(request.getParameter("PROFILE_ID") != null) {
                profileId = Long.valueOf(request.getParameter("PROFILE_ID"));
            }
            else if (request.getParameter("PROFILE_NAME") != null) {
                profileName = request.getParameter("PROFILE_NAME");
            }
            macros = ProfileHandler.getProfileMacros(profileId, profileName);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        // The array starts empty, so a parse or handler failure still returns [] rather than
        // nothing.
        CommonUtil.setResponseText(response, macros.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward getFilterableColumns(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        JSONArray macros = new JSONArray();
        try {
            Long profileId = null;
            String profileName = null;
            if(request.getParameter("PROFILE_ID") != null) {
                profileId = Long.valueOf(request.getParameter("PROFILE_ID"));
            }
            else if (request.getParameter("PROFILE_NAME") != null) {
                profileName = request.getParameter("PROFILE_NAME");
            }
            // Parameters are resolved the same way as in getProfileMacros; only the handler call
            // differs.
            macros = ProfileHandler.getFilterableColumns(profileId, profileName);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        CommonUtil.setResponseText(response, macros.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward exportSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		JSONObject status = new JSONObject();
		JSONObject settings = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		// Pre-loaded so the catch block can report a failure message without touching the bundle
		// again.
		String msg = rb.getString("o365.admin.personalize.failed_to_update");
		try {
		    settings.put("CUSTOM_DESCRIPTION", request.getParameter("desc"));
		    Long reportProfileId = Long.parseLong(request.getParameter("REPORT_PROFILE_ID")); 
		    settings.put("REPORT_PROFILE_ID", reportProfileId);
            	// Selects the custom-settings row for this report profile. The result decides
            	// below whether the settings are inserted or updated.
            	Criteria crit = new Criteria(Column.getColumn("O365ProfileCustomSettings","REPORT_PROFILE_ID"), reportProfileId, 0);
    		  	DataObject dO = CommonUtil.getPersistence().get("O365ProfileCustomSettings", crit);
    	        Boolean result = false;
    	        // No row yet means insert. A non-null return from addJSONToTable counts as
    	        // success, and for an update the boolean return is used instead.
    	        if(dO.isEmpty()) {
    	           
    	        	if(CommonUtil.addJSONToTable("O365ProfileCustomSettings","REPORT_PROFILE_ID",settings) != null) {
           	   		result = true;
	    			}
    	        }
    	        else {
    	        	if(CommonUtil.updateRow("O365ProfileCustomSettings",crit, settings)) {
  	        	result = true;
  	        }
    	    }
    	    // A false result, for example an update that reports no change, gives the same failure
    	    // message as an exception does, but without a log entry.
    	    if(result) {
    		   status.put("sSTATUS", rb.getString("o365.admin.personalize.updated_success"));
    	    }
    	    else {
    		   status.put("eSTATUS", rb.getString("o365.admin.personalize.failed_to_update"));
    	    }
		}catch (Exception e) {
		    status.put("eSTATUS", msg);
			logger.log(Level.INFO, e.getMessage(),e);	
		}
		CommonUtil.setResponseText(response, status.toString());
		return actionmapping.findForward(null);
    }
    
    public ActionForward getProfileCategory(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {
            String service = request.getParameter("O365_SERVICE");
            // The O365_SERVICE value is passed through unchecked and may be null. A failure leaves
            // the response unwritten.
            JSONArray categories = ProfileHandler.getProfileCategory(service);
            CommonUtil.setResponseText(response, categories.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    public ActionForward getCategoryActions (ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            JSONObject categories = null;
            JSONObject requestDetails = new JSONObject(request.getParameter("CRITERIA"));
            // If O365_ACCOUNT_ID is absent or not a number, optLong falls back to the default
            // account, so delegation is always checked against some account.
            Long accountId =  requestDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
            // Default admins pass null instead of a list of actions. Other users pass a copy of
            // the parameters delegated to them for the chosen account.
            if(authObject.isDefaultAdmin) {
                   categories = ProfileHandler.getProfileActions(requestDetails, null);
            }
            else {
                ArrayList actions = new ArrayList(authObject.getDelegatedParams(accountId));
                categories = ProfileHandler.getProfileActions(requestDetails,actions);
            }
            // Filter-column details are added to whatever the handler returned, so the response
            // combines both. This throws if the handler returned null.
            categories.put("FILTER_COLUMN_DETAILS", ProfileQueryConstructor.getFilterColumnDetails(requestDetails, HDTAuthHandler.getDefaultADSResourceBundle()));
            CommonUtil.setResponseText(response, categories.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    public ActionForward addReportProfile(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            JSONObject profileDetails = new JSONObject(request.getParameter("PROFILE_DETAILS"));
            profileDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            Boolean isEdit = false;
            // Edit mode is chosen only when IS_EDIT is present and parses as true, ignoring case.
            // Any other value, or none, adds a new profile.
            if(!(request.getParameter("IS_EDIT") == null) && Boolean.valueOf(request.getParameter("IS_EDIT"))) {
                isEdit = true;
                ProfileHandler.editReportProfile(profileDetails);
                status.put("sSTATUS", rb.getString("o365.admin.report_profiles.success_modify"));
            }
            else {
                ProfileHandler.addReportProfile(profileDetails);
                status.put("sSTATUS", rb.getString("o365.admin.report_profiles.success_add"));
            }
            JSONObject activity = new JSONObject();
            // The audit category is chosen in order. Example: IS_ALERT absent and CATEGORY_GROUP
            // "mail_content" gives MAIL_CONTENT. IS_ALERT true gives ACTIVITY_ALERT whatever the
            // group is, and anything else gives ACTIVITY_AUDIT.
            activity.put("CATEGORY_ID", profileDetails.optBoolean("IS_ALERT") ? HDTAuditHandler.ACTIVITY_ALERT : "MAIL_CONTENT".equalsIgnoreCase(profileDetails.optString("CATEGORY_GROUP")) ? HDTAuditHandler.MAIL_CONTENT : HDTAuditHandler.ACTIVITY_AUDIT);
            activity.put("ACTIVITY_TYPE_ID", isEdit ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED);
            // getString throws when REPORT_PROFILE_NAME, ACCOUNT_NAME or EXTENDED_PROPERTIES is
            // missing. The profile has already been saved by then, so sSTATUS is replaced by a
            // failure eSTATUS and no audit row is written.
            activity.put("TARGET", profileDetails.getString("REPORT_PROFILE_NAME"));
            activity.put("O365_ACCOUNT_NAME", profileDetails.getString("ACCOUNT_NAME"));
            // A profile without REPORT_PROFILE_VERSION is audited as version 1.
            activity.put("VERSION", profileDetails.optLong("REPORT_PROFILE_VERSION", 1));
            if(isEdit) 
            	activity.put("STATUS", rb.getString("o365.admin.report_profiles.success_modify"));
            else 		   
            	activity.put("STATUS", rb.getString("o365.admin.report_profiles.success_add"));
            activity.put("EXTENDED_PROPERTIES", profileDetails.getString("EXTENDED_PROPERTIES"));
            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch(IllegalAccessException ie) {
            // The exception message is used as a resource-bundle key, so code that throws
            // IllegalAccessException to this method must put a valid key in its message.
            status.put("eSTATUS", rb.getString(ie.getMessage()));
        } catch (Exception e) {
            // Only the exact message "Name already exists" maps to the duplicate-name text. Every
            // other failure gets the generic update failure.
            status.put("eSTATUS", "Name already exists".equals(e.getMessage()) ? rb.getString("o365.admin.personalize.name_already_exists") : rb.getString("o365.admin.personalize.failed_to_update"));
            logger.log(Level.INFO, e.getMessage(),e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward getReportProfiles(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject crit = new JSONObject(request.getParameter("CRITERIA"));
            crit.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            // Same flow as getProfiles: the handler fills crit, which is then returned as the
            // response.
            ProfileHandler.getProfiles(crit);
            CommonUtil.setResponseText(response, crit.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    public ActionForward getProfileClassification(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long profileType;
            // Without PROFILE_TYPE the audit configuration is looked up as a content profile. This
            // value only steers that lookup and not the classification query below.
            if(request.getParameter("PROFILE_TYPE") != null) {
                profileType = Long.valueOf(request.getParameter("PROFILE_TYPE"));
            }
            else {
                profileType = ProfileConstants.CONTENT_PROFILE;
            }
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            JSONObject categories = null;
            Long accountId = null;
        	// An explicit O365_ACCOUNT_ID wins. Otherwise the audit configuration's
        	// SELECTED_ACCOUNT is used, then the SERVER_VALUE of its first ACCOUNTS entry, and if
        	// neither exists accountId stays null.
        	if(request.getParameter("O365_ACCOUNT_ID") != null) {
                accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
            }
            else { 
                // MENU_NAME, when sent, selects the two-argument lookup.
                JSONObject auditCofn = (request.getParameter("MENU_NAME") == null) ? AuditHandler.getAuditConfigurations(profileType) : AuditHandler.getAuditConfigurations(profileType,(request.getParameter("MENU_NAME")));
                if(auditCofn.has("SELECTED_ACCOUNT")) {
                    accountId = auditCofn.getLong("SELECTED_ACCOUNT");
                }
                else if(auditCofn.has("ACCOUNTS") && auditCofn.getJSONArray("ACCOUNTS").length() > 0) {
                    accountId = auditCofn.getJSONArray("ACCOUNTS").getJSONObject(0).getLong("SERVER_VALUE");
                }
            }
            // The classification is always requested for alert and audit profiles together,
            // whatever PROFILE_TYPE was.
            ArrayList profileTypes = new ArrayList();
            profileTypes.add(ProfileConstants.ALERT_PROFILE);
            profileTypes.add(ProfileConstants.AUDIT_PROFILE);
            if(authObject.isDefaultAdmin) {
                categories = ProfileHandler.getProfileClassification(null, profileTypes);
            }
            else {
                // For users other than the default admin the list comes from the profiles
                // delegated for accountId, which may still be null here.
                ArrayList actions = new ArrayList(authObject.getDelegatedProfiles(accountId));
                categories = ProfileHandler.getProfileClassification(actions,profileTypes);
            }
            CommonUtil.setResponseText(response, categories.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    public ActionForward getTarget(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject target;
            JSONObject targetProperties = new JSONObject(request.getParameter("REQUEST_DETAILS"));
            // TARGET equal to "TARGETS", ignoring case, reads from the profile-to-target table,
            // and any other value reads from the profile-to-caller table. A missing TARGET throws,
            // and nothing is returned.
            if(targetProperties.getString("TARGET").equalsIgnoreCase("TARGETS")) targetProperties.put("SELECT_TABLE", "O365ReportProfileVsTarget");
            else targetProperties.put("SELECT_TABLE", "O365ReportProfileVsCaller");
            // MAILBOXES_ONLY takes priority over TARGET_TYPE.
            if(targetProperties.optBoolean("MAILBOXES_ONLY")) target = ProfileHandler.getMailboxes(targetProperties);
            else if(targetProperties.has("TARGET_TYPE") && !targetProperties.getString("TARGET_TYPE").equalsIgnoreCase("ALL")){
            	// Any TARGET_TYPE other than USERS, ignoring case, is treated as groups. For
            	// example "GROUPS" reads O365Groups keyed by GROUP_ID.
            	targetProperties.put("TABLE_NAME",targetProperties.getString("TARGET_TYPE").equalsIgnoreCase("USERS") ? "O365Users" : "O365Groups");
				targetProperties.put("TABLE_COLUMN",targetProperties.getString("TARGET_TYPE").equalsIgnoreCase("USERS") ? "OBJECT_ID" : "GROUP_ID" );
				target = ProfileHandler.getAccountUsers(targetProperties);
            }
			else {
				// Fetch users and groups separately and merge them into one list
				targetProperties.put("ALL_TARGET_TYPES",true);
				// With no TARGET_TYPE, or with ALL, users are fetched first. Their result becomes
				// the base that the groups are merged into.
				targetProperties.put("TABLE_NAME","O365Users");
				targetProperties.put("TARGET_TYPE","USERS");
				targetProperties.put("TABLE_COLUMN","OBJECT_ID");
				target = ProfileHandler.getAccountUsers(targetProperties);
				// The copy goes through a JSON string, so the group query gets its own object with
				// every other request field inherited from the user query.
				JSONObject groupTarget = new JSONObject(targetProperties.toString());
				groupTarget.put("ALL_TARGET_TYPES",true);
				groupTarget.put("TABLE_NAME","O365Groups");
				groupTarget.put("TARGET_TYPE","GROUPS");
				groupTarget.put("TABLE_COLUMN","GROUP_ID");
				JSONObject targetGroups = ProfileHandler.getAccountUsers(groupTarget);
				if(targetGroups.has("USERS")) {
					if(target.has("USERS")) {
						String userJsonString = target.optJSONArray("USERS").toString();
						String groupJsonString = targetGroups.optJSONArray("USERS").toString();
						// The two arrays are joined as text by dropping the user array's closing
						// bracket and the group array's opening bracket. Example: [u1,u2] and [g1]
						// become "[u1,u2" + "," + "g1]", which is [u1,u2,g1].
						target.put("USERS", new JSONArray(userJsonString.substring(0, userJsonString.length()-1)+","+groupJsonString.substring(1)));
					}
					else {
						// When only groups came back, their array is used as the whole USERS list.
						target.put("USERS", targetGroups.optJSONArray("USERS"));
					}

				}
			}
            CommonUtil.setResponseText(response, target.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    public ActionForward enableDisableDeleteProfile(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            // PROFILE_IDS must be a JSON array string. Its ids feed both the ownership check and
            // the later delete or enable call.
            JSONArray profileIds = new JSONArray(request.getParameter("PROFILE_IDS"));
            JSONObject activity;
            Long userId = AuthUtil.getUserCredential().getUserId();
            // Profiles among the selected ones that were created by someone else
            Criteria criteria =new Criteria(Column.getColumn("O365ReportProfiles","REPORT_PROFILE_ID"),
                            CollectionUtil.jsonArrayToList(profileIds).toArray(),8);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportProfiles","CREATED_BY"),userId,1));  
            // If any selected profile matches the criteria, the whole request is refused, unless
            // the caller is the default admin. Nothing is deleted or toggled in that case.
            if(DBUtil.getCount("O365ReportProfiles", criteria) > 0 && !RoleHandler.getDefaultAdminUserId().equals(userId)) {
                status.put("eSTATUS", rb.getString("o365.admin.profiles.actions_not_allowed"));
            }
            else if(!(request.getParameter("IS_DELETE") == null) && Boolean.valueOf(request.getParameter("IS_DELETE"))) {
                activity = new JSONObject();
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
                // STATUS is passed as the resource key itself, not as the localized text that
                // addReportProfile stores.
                activity.put("STATUS","o365.admin.report_profiles.success_delete");
                ProfileHandler.deleteProfiles(profileIds, activity);
                status.put("sSTATUS", rb.getString("o365.admin.report_profiles.success_delete"));
            }
            else if(request.getParameter("ENABLE") != null) {
                // Any ENABLE value other than "true", ignoring case, disables the profiles.
                Boolean isEnable = Boolean.valueOf(request.getParameter("ENABLE"));
                ProfileHandler.enableDisableProfiles(profileIds,isEnable);
                status.put("sSTATUS", rb.getString(isEnable ?  "o365.admin.report_profiles.enable_success" : "o365.admin.report_profiles.disable_success"));
            }
        } catch (Exception e) {
            status.put("eSTATUS", rb.getString("o365.admin.personalize.failed_to_update"));
            logger.log(Level.INFO, e.getMessage(),e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    public ActionForward getColumnDetails(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
            // The handler is expected to add the UI components to the same object, which is then
            // echoed back.
            ProfileHandler.getUIComponents(auditData);
            CommonUtil.setResponseText(response, auditData.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    public ActionForward customizeColumns(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
        try {            
            JSONObject auditData = new JSONObject(request.getParameter("CUSTOMIZE_COLUMN"));
            // The response is the request JSON after the handler has worked on it. A failure
            // leaves the response unwritten.
            ProfileHandler.customizeColumns(auditData);
            CommonUtil.setResponseText(response,auditData.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    public ActionForward resetCustomizeColumns(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {            
            // A missing or non-numeric id lands in the catch and is reported as a failed restore.
            Long reportProfileId = Long.parseLong(request.getParameter("REPORT_PROFILE_ID"));
            ProfileHandler.resetCustomizeColumn(reportProfileId);
			status.put("sSTATUS", rb.getString("o365.admin.personalize.restored_success"));
        } catch (Exception e) {
			status.put("eSTATUS", rb.getString("o365.admin.personalize.failed_to_restore"));
			logger.log(Level.INFO, e.getMessage(),e);
        }
        CommonUtil.setResponseText(response,status.toString());
        return mapping.findForward(null);
	}
	public ActionForward createNewView(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
    {
    	try {
			JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
            // As with the other view methods, the client receives the request object after the
            // handler has run on it, and nothing is written if it throws.
            ProfileHandler.createNewView(auditData);
			CommonUtil.setResponseText(response,auditData.toString());
    	}catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    public ActionForward getCustomViews(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) {
    	try {
    	    JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
		    Long userId = AuthUtil.getUserCredential().getUserId();
            // This bundle is chosen by the current user's id, so custom view labels follow that
            // user's language rather than the default bundle used elsewhere in this class.
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            auditData.put("CUSTOM_VIEWS", ProfileHandler.getCustomViews(auditData,rb));
    	    CommonUtil.setResponseText(response,auditData.toString());
    	}catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return mapping.findForward(null);
    } 
    
    public ActionForward deleteCustomView(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
    {
        try {
            JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
            // The response echoes the request JSON after the deletion call. Nothing is sent back
            // if the handler throws.
            ProfileHandler.deleteCustomView(auditData);
            CommonUtil.setResponseText(response,auditData.toString());
        }catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    public ActionForward exportReport(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
    {
    	try {
			JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			auditData.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			// LOGIN_ID is filled with the same user id as USER_ID.
			auditData.put("LOGIN_ID", AuthUtil.getUserCredential().getUserId());
			// A separate SVG parameter overrides any SVG embedded in PROFILE_DETAILS.
			String svg = (request.getParameter("SVG") != null) ? request.getParameter("SVG") : auditData.optString("SVG",null);
			String contentType = request.getContentType();
			if(svg != null) {
			    // With no content type, or one declaring UTF-8, the text is round-tripped through
			    // the platform charset. Otherwise its characters are taken as ISO-8859-1 bytes and
			    // decoded with the platform default. When that default is UTF-8, this restores
			    // UTF-8 text that had been read as Latin-1.
			    svg = (contentType == null || contentType.toLowerCase().contains("charset=utf-8")) ? new String(svg.getBytes()) : new String(svg.getBytes("ISO-8859-1"));
			    auditData.putOpt("SVG", svg);
			}
			// Alert exports always use the ALL_ALERT profile and never all columns, whatever the
			// client sent.
			if(auditData.optBoolean("IS_ALERT")) {
			    auditData.put("ALL_COLUMNS", false);
			    auditData.put("PROFILE_ID", ProfileHandler.getProfileId("ALL_ALERT"));
			}
            // The export handler writes the response itself, so this method writes no body of its
            // own.
            ProfileExportHandler.exportReport(auditData,request,response);
		}catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(),e);
           }
        return mapping.findForward(null);
    }
}
