/*
 * Serves the mail-content security screens as a Struts dispatch action, where each public method
 * handles one operation and most of them answer with a JSON text body. Request JSON from the
 * DETAILS or PROFILE_DETAILS parameter is enriched with the caller's user id and a resource
 * bundle, then handed to SecurityHandler, SecurityReportHandler or ProfileHandler. Operations that
 * read or change a profile then write an audit record through HDTAuditHandler, and any failure
 * there is only logged so the main response is still sent. Two operations add license status
 * fields when the SECURITY module is unlicensed, and instant searches are stopped through the job
 * map in ContentSearchQueue.
 */
package com.calvodex.o365.client.security;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.security.ContentSearchJob;
import com.calvodex.o365.server.security.SecurityHandler;
import com.calvodex.o365.server.security.SecurityReportHandler;
import com.calvodex.o365.server.security.content.ContentSearchQueue;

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

/**
 * DispatchAction calls the public method whose name matches the value of the dispatch parameter
 * configured for the mapping, so renaming a method changes the operation name clients must send.
 * Every handler here returns mapping.findForward(null).
 */
public class SecurityAction extends DispatchAction{
	/**
	 * Shared by all handlers; caught exceptions are logged at INFO with their stack trace.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");
	
	
	/**
	 * Builds one page of report rows for a report profile described by the DETAILS JSON, then
	 * audits the access.
	 */
	public ActionForward getReportData(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject d = new JSONObject(request.getParameter("DETAILS"));
		// Saves column customization before the data is fetched, tagging the column settings with
		// the profile id so ProfileHandler knows which profile they belong to.
		if(d.has("CUSTOMIZE_COLUMNS")) {
			JSONObject cc = d.getJSONObject("CUSTOMIZE_COLUMNS");
			cc.put("REPORT_PROFILE_ID",d.get("REPORT_PROFILE_ID"));
			ProfileHandler.customizeColumns(cc);
		}
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		d.put("RBUNDLE",rb);
		d.put("USER_ID",AuthUtil.getUserCredential().getUserId());
		// The handler receives the request JSON plus RBUNDLE and USER_ID, so it can localize and
		// scope results to the caller.
		JSONObject data  =  SecurityReportHandler.getInstance().getData(d);
		// The audit is best effort: a missing REPORT_PROFILE_NAME or O365_ACCOUNT_ID, or an
		// unknown account, throws here and is logged, but the report data is still returned.
		try {
			JSONObject auditDetails = new JSONObject();
			auditDetails.put("CATEGORY_ID", HDTAuditHandler.MAIL_CONTENT);
			auditDetails.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ACCESS);
			auditDetails.put("TARGET", d.getString("REPORT_PROFILE_NAME"));
			JSONObject account = Office365Handler.getAccountsCache(d.getLong("O365_ACCOUNT_ID"));
			auditDetails.put("O365_ACCOUNT_NAME", account.getString("O365_ACCOUNT"));
			HDTAuditHandler.updateHDDAudit(auditDetails, false);
		}catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, data.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Unlike getReportData, this uses the resource bundle chosen for the current user's id rather
	 * than the default bundle.
	 */
	public ActionForward getRowDetail(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject d = new JSONObject(request.getParameter("DETAILS"));
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
		d.put("RBUNDLE",rb);
		d.put("USER_ID",AuthUtil.getUserCredential().getUserId());
		JSONObject data  =  SecurityReportHandler.getInstance().getRowDetail(d);
		CommonUtil.setResponseText(response, data.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Reads PROFILE_DETAILS instead of DETAILS and uses a fresh SecurityReportHandler rather than
	 * the shared instance; no bundle or user id is added before counting.
	 */
	public ActionForward getTotalCount(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject d = new JSONObject(request.getParameter("PROFILE_DETAILS"));
		JSONObject data = new SecurityReportHandler().getDataCount(d);
		CommonUtil.setResponseText(response, data.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward getSecurityLHS(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return mapping.findForward(null);
	}	

	/**
	 * Returns the stored definition of one report profile as JSON.
	 */
	public ActionForward getSecurityProfile(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		
		JSONObject details = new JSONObject();
		try {
			// If REPORT_PROFILE_ID is missing or not a number, the parse throws and the response
			// is {}. If only the lookup below throws, the response still carries the
			// REPORT_PROFILE_ID put here.
			details.put("REPORT_PROFILE_ID",Long.valueOf(request.getParameter("REPORT_PROFILE_ID")));
			details = SecurityHandler.getProfileDetails(Long.valueOf(request.getParameter("REPORT_PROFILE_ID")),HDTAuthHandler.getDefaultADSResourceBundle());
		}catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		
		CommonUtil.setResponseText(response, details.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Responds with the schedule time periods from SchedulerUtil, localized with the locale of the
	 * current user's bundle.
	 */
	public ActionForward getMailboxes(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject response_json = SchedulerUtil.getScheduleTimePeriods(HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId()).getLocale());
		CommonUtil.setResponseText(response, response_json.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward getSelectedMailboxes(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return mapping.findForward(null);
	}
	
	public ActionForward getProfiles(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return mapping.findForward(null);
	}
	
	/**
	 * Returns the profile classifications for profile type 3, adding license status fields when
	 * the SECURITY module is not licensed. Errors are logged and rethrown, unlike most handlers
	 * here.
	 */
	public ActionForward getSecurityClassifications(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try {
			HDTAuthObject hdtAuthObject = HDTAuthHandler.getAuthObject();
			// PROFILE_TYPE only feeds the audit-configuration lookup below, which runs only when
			// O365_ACCOUNT_ID is absent.
			Long profileType = null;
			if(request.getParameter("PROFILE_TYPE") != null) {
				profileType = Long.valueOf(request.getParameter("PROFILE_TYPE"));
			}else {
				profileType = ProfileConstants.CONTENT_PROFILE;
			}
			
			// Account resolution order: the O365_ACCOUNT_ID request parameter, then
			// SELECTED_ACCOUNT from the audit configuration, then the SERVER_VALUE of the first
			// ACCOUNTS entry. With none of these it stays null, and that null is what isSuperAdmin
			// receives.
			Long selectedAccount = null;
			if(request.getParameter("O365_ACCOUNT_ID") != null) {
				selectedAccount = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			}else {
				JSONObject auditConfiguration = AuditHandler.getAuditConfigurations(profileType);
				if(auditConfiguration.has("SELECTED_ACCOUNT")) {
					selectedAccount = auditConfiguration.getLong("SELECTED_ACCOUNT");
				}else if(auditConfiguration.has("ACCOUNTS") && auditConfiguration.getJSONArray("ACCOUNTS").length() > 0) {
					selectedAccount = auditConfiguration.getJSONArray("ACCOUNTS").getJSONObject(0).getLong("SERVER_VALUE");
				}
			}

			// Type 3 matches the PROFILE_TYPE that updateProfile stamps on every profile it saves,
			// so the classifications cover the same profiles.
			ArrayList profile_type = new ArrayList();
			profile_type.add(3l);

			JSONObject d = null;
			if(hdtAuthObject.isSuperAdmin(selectedAccount) || hdtAuthObject.isDefaultAdmin) {
				d = ProfileHandler.getProfileClassification(null,profile_type);
			}
			else {
				d = ProfileHandler.getProfileClassification(null, profile_type);
			}
			LicenseManager licenseManager = LicenseManager.getInstance();
			JSONObject error = LicenseManager.getErrorObject("SECURITY", "PROFESSIONAL", "ExchangeOnline");
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			// License gate: only when the error object carries an ERROR_MESSAGE and
			// moduleVsService has no SECURITY entry does the response get lSTATUS, the promotion
			// link and text, and ENABLED=false. Otherwise the classifications are returned
			// unchanged.
			if(error.optString("ERROR_MESSAGE",null)!=null && !licenseManager.moduleVsService.containsKey("SECURITY")){
				d.put("lSTATUS",rb.handleGetObject(error.getString("ERROR_MESSAGE"),new String[]{LicenseManager.licenseName}));
				d.put("PROMOTION_URL",error.getString("PROMOTION_URL"));
				d.put("PROMOTION_TEXT",error.getString("PROMOTION_TEXT"));
				d.put("ENABLED",false);
			}
			CommonUtil.setResponseText(response, d.toString());
		}catch(Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
			throw e;
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Adds or edits a report profile from PROFILE_DETAILS and answers with sSTATUS on success or
	 * eSTATUS on failure.
	 */
	public ActionForward updateProfile(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject d = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONObject profiledetails = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			Boolean isedit = false;
			// PROFILE_TYPE is forced to 3 whatever the client sent.
			profiledetails.put("PROFILE_TYPE",3L);
			// The presence of REPORT_PROFILE_ID chooses the path. Without it the profile is
			// created; with it the existing profile is updated and isedit records that for the
			// audit below.
			if(!profiledetails.has("REPORT_PROFILE_ID")) {
				ProfileHandler.addReportProfile(profiledetails);
				d.put("sSTATUS",rb.getString("o365.admin.report_profiles.success_add"));
			}else {
				isedit = true;
				SecurityHandler.updateProfile(profiledetails);
				d.put("sSTATUS",rb.getString("o365.admin.report_profiles.success_modify"));
			}
			
			// Audit failures are caught here so a saved profile still reports sSTATUS rather than
			// falling into the outer eSTATUS branch.
			try {
			JSONObject auditDetails = new JSONObject();
			auditDetails.put("CATEGORY_ID", HDTAuditHandler.MAIL_CONTENT);
			auditDetails.put("ACTIVITY_TYPE_ID", isedit ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED);
			auditDetails.put("TARGET", profiledetails.getString("REPORT_PROFILE_NAME"));
			JSONObject account = Office365Handler.getAccountsCache(profiledetails.getLong("O365_ACCOUNT_ID"));
			auditDetails.put("O365_ACCOUNT_NAME", account.getString("O365_ACCOUNT"));
			if(isedit) {
				auditDetails.put("STATUS",  rb.getString("o365.admin.report_profiles.success_modify"));
			}else {
				auditDetails.put("STATUS",  rb.getString("o365.admin.report_profiles.success_add"));
			}
			
			auditDetails.put("EXTENDED_PROPERTIES", profiledetails.optString("EXTENDED_PROPERTIES"));
			HDTAuditHandler.updateHDDAudit(auditDetails, false);
			}catch(Exception ae) {
				logger.log(Level.INFO, ae.getMessage(), ae);
			}
		}catch(Exception e) {
			// Either form of the duplicate-name message, the English text or the bundle key, maps
			// to the localized name-exists text. Any other failure maps to the generic
			// failed-to-update text.
			String errorMessage = e.getMessage();
			d.put("eSTATUS",("Name already exists".equals(errorMessage) || "o365.profile.name_exists".equals(errorMessage)) ? rb.getString("o365.admin.personalize.name_already_exists") : rb.getString("o365.admin.personalize.failed_to_update"));
			logger.log(Level.INFO, e.getMessage(), e);
		}
		
		CommonUtil.setResponseText(response, d.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward enableDisableProfiles(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		return mapping.findForward(null);
	}
	
	/**
	 * Starts a content search for the posted DETAILS and echoes the enriched JSON back to the
	 * client.
	 */
	public ActionForward instantSearch(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject profiledetails = new JSONObject(request.getParameter("DETAILS"));
		profiledetails.put("PROFILE_TYPE",ProfileConstants.MAIL_CONTENT_PROFILE);
		profiledetails.put("PROFILE_NAME","MAIL_CONTENT");
		// Gives each temporary search profile a distinct name by appending the current epoch
		// milliseconds, so repeated searches do not collide on REPORT_PROFILE_NAME.
		profiledetails.put("REPORT_PROFILE_NAME","MAIL_CONTENT_"+System.currentTimeMillis());
		profiledetails.put("USER_ID",AuthUtil.getUserCredential().getUserId());
		// An existing REPORT_PROFILE_ID means the client is rerunning a temporary profile. It is
		// updated and then run by id; otherwise a new temporary profile is created and started in
		// one call.
		if(profiledetails.has("REPORT_PROFILE_ID")) {
			SecurityHandler.updateTempProfile(profiledetails);
			SecurityHandler.runContentProfileByReportProfileId(profiledetails.getLong("REPORT_PROFILE_ID"));
		}else {
			SecurityHandler.addTempSearchProfileAndRun(profiledetails);
		}
		
		
		try {
			JSONObject auditDetails = new JSONObject();
			auditDetails.put("CATEGORY_ID", HDTAuditHandler.MAIL_CONTENT);
			auditDetails.put("ACTIVITY_TYPE_ID", HDTAuditHandler.INSTANT_SEARCH);
			// The audit target is the USER_PRINCIPAL_NAME of the first TARGETS entry. An empty or
			// missing TARGETS array throws and skips only the audit.
			auditDetails.put("TARGET", profiledetails.getJSONArray("TARGETS").getJSONObject(0).getString("USER_PRINCIPAL_NAME"));
			JSONObject account = Office365Handler.getAccountsCache(profiledetails.getLong("O365_ACCOUNT_ID"));
			auditDetails.put("O365_ACCOUNT_NAME", account.getString("O365_ACCOUNT"));
			HDTAuditHandler.updateHDDAudit(auditDetails, false);
		}catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		
		CommonUtil.setResponseText(response, profiledetails.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Turns the temporary profile named by REPORT_PROFILE_ID into a permanent one with the name
	 * and schedule given in DETAILS.
	 */
	public ActionForward saveAsNewProfile(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject d = new JSONObject(request.getParameter("DETAILS"));
		JSONObject profileDetails = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			profileDetails.put("REPORT_PROFILE_ID",d.get("REPORT_PROFILE_ID"));
			// The object is passed in to be filled with the stored profile. The audit step later
			// reads O365_ACCOUNT_ID from it, and the request values put next override the stored
			// name and schedule.
			ProfileHandler.getProfileDetails(profileDetails);
			profileDetails.put("REPORT_PROFILE_NAME", d.getString("REPORT_PROFILE_NAME"));
			profileDetails.put("SCHEDULE_DETAILS", d.getJSONObject("SCHEDULE_DETAILS"));
			ProfileHandler.convertTempProfileToPermanent(profileDetails);
			profileDetails.put("sSTATUS",rb.getString("o365.admin.report_profiles.success_add"));
			
		}catch(Exception e) {
			// Only the literal message "Name already exists" maps to the name-exists text here. On
			// any failure the method responds and returns at once, so no audit record is written.
			profileDetails.put("eSTATUS",("Name already exists".equals(e.getMessage()) ? rb.getString("o365.admin.personalize.name_already_exists") : rb.getString("o365.admin.personalize.failed_to_update")));
			logger.log(Level.INFO, e.getMessage(), e);
			CommonUtil.setResponseText(response, profileDetails.toString());
			return mapping.findForward(null);
		}
		
		try {
			JSONObject auditDetails = new JSONObject();
			auditDetails.put("CATEGORY_ID", HDTAuditHandler.MAIL_CONTENT);
			auditDetails.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
			auditDetails.put("TARGET", profileDetails.getString("REPORT_PROFILE_NAME"));
			JSONObject account = Office365Handler.getAccountsCache(profileDetails.getLong("O365_ACCOUNT_ID"));
			auditDetails.put("O365_ACCOUNT_NAME", account.getString("O365_ACCOUNT"));
			HDTAuditHandler.updateHDDAudit(auditDetails, false);
		}catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		
		CommonUtil.setResponseText(response, profileDetails.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Loads the previous search profile for the current user and applies the same SECURITY license
	 * gate as getSecurityClassifications.
	 */
	public ActionForward getPreviousSearch(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject d = new JSONObject(request.getParameter("DETAILS"));
		d.put("USER_ID", AuthUtil.getUserCredential().getUserId());
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		JSONObject profileDetails = SecurityHandler.getPreviousProfileDetails(d,rb);
		LicenseManager licenseManager = LicenseManager.getInstance();
		JSONObject error = LicenseManager.getErrorObject("SECURITY", "PROFESSIONAL", "ExchangeOnline");
		if(error.optString("ERROR_MESSAGE",null)!=null && !licenseManager.moduleVsService.containsKey("SECURITY")){
			profileDetails.put("lSTATUS",rb.handleGetObject(error.getString("ERROR_MESSAGE"),new String[]{LicenseManager.licenseName}));
			profileDetails.put("PROMOTION_URL",error.getString("PROMOTION_URL"));
			profileDetails.put("PROMOTION_TEXT",error.getString("PROMOTION_TEXT"));
			profileDetails.put("ENABLED",false);
		}

		CommonUtil.setResponseText(response, profileDetails.toString());
		return mapping.findForward(null);
	}

	/**
	 * Looks up the running search job by REPORT_PROFILE_ID and asks it to stop. No job in the map
	 * means nothing happens, and no response body is written either way.
	 */
	public ActionForward stopInstantSearch(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ContentSearchJob csj = ContentSearchQueue.jobReference.get(Long.valueOf(request.getParameter("REPORT_PROFILE_ID")));
		if(csj != null) csj.stopJob();
		
		return mapping.findForward(null);
	}
	
	/**
	 * Supplies the localized default notification body and subject used to prefill the mail
	 * content form.
	 */
	public ActionForward getDefaultEmailContent(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject d = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		d.put("MAIL_CONTENT",rb.getString("o365.content.mail_profile.default_mail_body"));
		d.put("SUBJECT",rb.getString("o365.content.mail_profile.default_mail_subject"));
		CommonUtil.setResponseText(response, d.toString());
		return mapping.findForward(null);
	}
	public ActionForward getRgxConditions(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject d = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
		// Tab metadata is built as JSON text, with localized column captions spliced in from the
		// user's bundle. It defines one REGEX tab whose two columns show the name (server value 1)
		// and the description (server value 3).
		String tabs= "[{\n"
				+"            \"NAME\": \"REGEX\",\n"
				+"            \"DISPLAY_NAME\": \"o365.admin.report_profile.regex\",\n"
				+"            \"ACTIVE\": true,\n"
				+"            \"URL\": \"/RestAPI/WC/Security?operation=getRgxConditions\",\n"
				+"            COLUMNS: [\n"
				+"                {\n"
				+"                    \"SORT_ENABLED\": false,\n"
				+"                    \"INDEX\": 30,\n"
				+"                    \"VISIBLE\": false,\n"
				+"                    \"CLIENT_VALUE\": \""+rb.getString("o365.reports.col_name.name")+"\",\n"
				+"                    \"SERVER_VALUE\": 1,\n"
				+"                    \"TABLE_NAME\": \"O365Users\",\n"
				+"                    \"COLUMN_DISPLAY_NAME\": \""+rb.getString("o365.reports.col_name.name")+"\",\n"
				+"                    \"IS_SEARCH_COLUMN\": false,\n"
				+"                    \"COLUMN_NAME\": \"DISPLAY_NAME\",\n"
				+"                    \"MANDATORY\": false,\n"
				+"                    \"COLUMN_ID\": 1,\n"
				+"                    \"COLUMN_TYPE\": 1\n"
				+"                },\n"
				+"                {\n"
				+"                    \"SORT_ENABLED\": false,\n"
				+"                    \"INDEX\": 30,\n"
				+"                    \"VISIBLE\": false,\n"
				+"                    \"CLIENT_VALUE\": \""+rb.getString("o365.audit.col_name.description")+"\",\n"
				+"                    \"SERVER_VALUE\": 3,\n"
				+"                    \"TABLE_NAME\": \"O365Users\",\n"
				+"                    \"COLUMN_DISPLAY_NAME\": \""+rb.getString("o365.audit.col_name.description")+"\",\n"
				+"                    \"IS_SEARCH_COLUMN\": false,\n"
				+"                    \"COLUMN_NAME\": \"DESCRIPTION\",\n"
				+"                    \"MANDATORY\": false,\n"
				+"                    \"COLUMN_ID\": 2,\n"
				+"                    \"COLUMN_TYPE\": 3\n"
				+"                }\n"
				+"            ]\n"
				+"        },\n"
				+"    ],";
		JSONArray tabsArray = new JSONArray(tabs);
		JSONArray data = RuleUtil.getDefaultRegexPatterns(HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId()));
		d.put("VALUES",data);
		// The first tab's columns are also exposed at top level, so the response carries VALUES,
		// COLUMNS and TABS, with VALUES holding the default regex patterns from RuleUtil.
		d.put("COLUMNS",tabsArray.getJSONObject(0).getJSONArray("COLUMNS"));
		d.put("TABS", tabsArray);
		CommonUtil.setResponseText(response, d.toString());
		return mapping.findForward(null);
	}
}
