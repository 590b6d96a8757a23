/*
 * Serves the audit and alert screens as Struts dispatch methods. They parse a JSON request
 * parameter, call AuditHandler, AuditActionHandler or ProfileHandler, and write JSON back as
 * response text. getAuditData and getGraph share one preparation path: resolve PROFILE_ID
 * (directly or from REPORT_PROFILE_ID), add the login's user id, and load the profile details into
 * the same object. When virtual tenants are not supported, they also add delegated domain ids for
 * the account before handing the object to AuditActionHandler. enableAudit, runNow and
 * updateAlertThreshold reply with an ERROR key on failure, while the read handlers only log and
 * write no reply.
 */
package com.calvodex.o365.client.audit;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.audit.AuditActionHandler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class AuditAction extends DispatchAction {

	private static Logger logger = Logger.getLogger("O365Logger");

	public ActionForward enableAudit(ActionMapping mapping,	ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {
			JSONObject auditProps	= new JSONObject(request.getParameter("AUDIT_CONFIGURATION"));
			
			// isNull is true both when SCHEDULE_ID is absent and when it holds JSON null. The key
			// is removed so a new configuration is enabled without it, while a real id means the
			// existing schedule is updated.
			if(auditProps.isNull("SCHEDULE_ID")) {
				auditProps.remove("SCHEDULE_ID");
				AuditHandler.enableAuditConfiguration(auditProps);
			}
			else {
				AuditHandler.updateAuditConfiguration(auditProps);
			}
			// The reply echoes the configuration object as it stands after the handler call.
			CommonUtil.setResponseText(response, auditProps.toString());
		}
		catch(Exception exception) {
			CommonUtil.setResponseText(response, new JSONObject().put("ERROR", exception.getMessage()).toString());
			AuditAction.logger.log(Level.INFO,exception.getMessage(),exception);
		}
		
		return mapping.findForward(null);
	}

	public ActionForward getAuditConfigurations(ActionMapping mapping,	ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {
			// Without PROFILE_TYPE the audit profile type is assumed. A non-numeric value throws,
			// and the request is only logged.
			Long profileType = (request.getParameter("PROFILE_TYPE") == null) ? ProfileConstants.AUDIT_PROFILE : Long.valueOf(request.getParameter("PROFILE_TYPE"));
			
			// A MENU_NAME from the request wins. Otherwise it follows the profile type: no
			// parameters gives AUDIT_PROFILE and so "AUDIT", ALERT_PROFILE gives "ALERT", and any
			// other type gives null.
			String menuName = (request.getParameter("MENU_NAME") == null) ? (profileType == ProfileConstants.ALERT_PROFILE) ? "ALERT" : (profileType == ProfileConstants.AUDIT_PROFILE) ? "AUDIT" : null : request.getParameter("MENU_NAME");
			
			JSONObject auditConfigurations	= AuditHandler.getAuditConfigurations(profileType,menuName);
			CommonUtil.setResponseText(response, auditConfigurations.toString());
		}
		catch(Exception exception) {
			AuditAction.logger.log(Level.INFO,exception.getMessage(),exception);
		}
		
		return mapping.findForward(null);
	}

	public ActionForward runNow(ActionMapping mapping,	ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {
			// A missing or non-numeric SCHEDULE_ID makes Long.valueOf throw, which is reported
			// under ERROR without running any schedule.
			Long scheduleId	= Long.valueOf(request.getParameter("SCHEDULE_ID"));
			AuditHandler.executeSchedule(scheduleId);
			JSONObject auditProps = new JSONObject();
			// Success is signalled by an empty JSON object.
			CommonUtil.setResponseText(response, auditProps.toString());
		}
		catch(Exception exception) {
			CommonUtil.setResponseText(response, new JSONObject().put("ERROR", exception.getMessage()).toString());
			AuditAction.logger.log(Level.INFO,exception.getMessage(),exception);
		}
		
		return mapping.findForward(null);
	}

	public ActionForward getAuditData(ActionMapping mapping,	ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {
			JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			// PROFILE_ID takes precedence, otherwise REPORT_PROFILE_ID is mapped to a profile id.
			// With neither key getLong throws, and the request is only logged.
			Long profileId = (auditData.has("PROFILE_ID")) ? 
							auditData.getLong("PROFILE_ID") 
							: ProfileHandler.getProfileId(Long.valueOf(auditData.getLong("REPORT_PROFILE_ID"))); 
			
			// The resolved id is written back, so the calls below see PROFILE_ID even when the
			// request sent only REPORT_PROFILE_ID.
			auditData.put("PROFILE_ID", profileId);
			auditData.put("LOGIN_ID", AuthUtil.getUserCredential().getUserId());
			// This runs before the account and domain checks, which read O365_ACCOUNT_ID and
			// DOMAIN_NAMES from this same object.
			ProfileHandler.getProfileDetails(auditData);
			if(!VirtualTenantsHandler.isVirtualTenantSupported()) {
				// Without O365_ACCOUNT_ID the default account id is used. An id of -1 skips the
				// delegation step.
				Long accountId	= auditData.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
				// Delegated domains are added only when no domains were chosen. A missing
				// DOMAIN_NAMES or an empty array both qualify, while a one-element array skips the
				// lookup.
				if((accountId != -1) && (!auditData.has("DOMAIN_NAMES") || auditData.getJSONArray("DOMAIN_NAMES").length() <= 0)) {
					String accountName = Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT");
					auditData.put("DELEGATED_DOMAINS",TechnicianUserHandler.getDelegatedDomainIds(AuthUtil.getUserCredential().getUserId(), accountName));
				}
			}
			// The handler works on the same object, and that object is what is written back, so
			// the reply carries the request fields plus whatever the handler adds.
			AuditActionHandler.getAuditData(auditData);
			CommonUtil.setResponseText(response, auditData.toString());
		}
		catch(Exception exception) {
			AuditAction.logger.log(Level.INFO,exception.getMessage(),exception);
		}
		
		return mapping.findForward(null);
	}

	public ActionForward getGraph(ActionMapping mapping,	ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject graphObj = new JSONObject();
			JSONObject profileDetails = new JSONObject(request.getParameter("params"));
			// With neither id the reply is the empty object {} and no profile is read.
			if(profileDetails.has("PROFILE_ID") || profileDetails.has("REPORT_PROFILE_ID")) {
				Long profileId = (profileDetails.has("PROFILE_ID")) ? 
						profileDetails.getLong("PROFILE_ID") 
						: ProfileHandler.getProfileId(Long.valueOf(profileDetails.getLong("REPORT_PROFILE_ID"))); 
				profileDetails.put("PROFILE_ID", profileId);
				profileDetails.put("LOGIN_ID", AuthUtil.getUserCredential().getUserId());
				ProfileHandler.getProfileDetails(profileDetails);
				if(!VirtualTenantsHandler.isVirtualTenantSupported()) {
					Long accountId	= profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
					if((accountId != -1) && (!profileDetails.has("DOMAIN_NAMES") || profileDetails.getJSONArray("DOMAIN_NAMES").length() <= 0)) {
						String accountName = Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT");					
						profileDetails.put("DELEGATED_DOMAINS",TechnicianUserHandler.getDelegatedDomainIds(AuthUtil.getUserCredential().getUserId(), accountName));
					}
				}
				// Unlike getAuditData, the handler returns a new object, and that object, not
				// profileDetails, is sent back.
				graphObj = AuditActionHandler.getGraph(profileDetails);
			}
			CommonUtil.setResponseText(response, graphObj.toString());
		}
		catch(Exception exception) {
			AuditAction.logger.log(Level.INFO,exception.getMessage(),exception);
		}
		
		return mapping.findForward(null);
	}
	
	public ActionForward getAuditProfileMenu(ActionMapping mapping,	ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject auditData = new JSONObject();
			// The menu is filled into the empty object passed in, which is then written out.
			AuditActionHandler.getAuditProfileMenu(auditData);
			CommonUtil.setResponseText(response, auditData.toString());
		}
		catch(Exception exception) {
			AuditAction.logger.log(Level.INFO,exception.getMessage(),exception);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward updateAlertThreshold(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject alertThresConfig = new JSONObject(request.getParameter("ALERT_THRESHOLD_CONFIG"));
			// On success the threshold configuration is echoed back in the state the handler left
			// it.
			AuditHandler.updateAlertThreshold(alertThresConfig);
			CommonUtil.setResponseText(response, alertThresConfig.toString());
		}
		catch(Exception exception) {
			// As in enableAudit and runNow, a failure here returns the message under ERROR.
			CommonUtil.setResponseText(response, new JSONObject().put("ERROR", exception.getMessage()).toString());
			AuditAction.logger.log(Level.INFO, exception.getMessage(), exception);
		}
		return mapping.findForward(null);
	}
}
