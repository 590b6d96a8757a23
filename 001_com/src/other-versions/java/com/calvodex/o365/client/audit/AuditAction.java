/*
 * Serves audit requests: creating or updating audit schedules, running one on demand, fetching
 * audit and graph data for a report profile, building the profile menu and saving alert
 * thresholds. The report queries first resolve a PROFILE_ID and load the profile details into the
 * same request object. When no domains were chosen, they add the domains that HDTAuthHandler's
 * auth object lists for the Office 365 account before calling AuditActionHandler. Methods that
 * write or run configurations answer with an ERROR key on failure, while the read methods only log
 * the exception and write no body.
 */
package com.calvodex.o365.client.audit;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.audit.AuditActionHandler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AuditAction extends DispatchAction{
	
 public ActionForward enableAudit(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
 {
  JSONObject auditConfig= null;
  try
  {
	auditConfig = new JSONObject(request.getParameter("AUDIT_CONFIGURATION"));
	// a configuration without a schedule id is new; otherwise the existing one is updated
	if(auditConfig.isNull("SCHEDULE_ID")) {
		// isNull is true both when the key is missing and when it holds JSON null. Removing it
		// clears the null value so no SCHEDULE_ID key is passed to enableAuditConfiguration.
		auditConfig.remove("SCHEDULE_ID");
		AuditHandler.enableAuditConfiguration(auditConfig);
	} else {
		AuditHandler.updateAuditConfiguration(auditConfig);
	}
	CommonUtil.setResponseText(response,auditConfig.toString());
   }
   catch(Exception ex)
   {
      CommonUtil.setResponseText(response, new JSONObject().put("ERROR", ex.getMessage()).toString());
      ex.printStackTrace();
   }
   return mapping.findForward(null);
 }

 public ActionForward getAuditConfigurations(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
 {
  JSONObject auditConfig= null;
  try
  {
   // On failure nothing is written, unlike enableAudit, which returns an ERROR key.
   auditConfig = AuditHandler.getAuditConfigurations();
   CommonUtil.setResponseText(response,auditConfig.toString());
   }
  catch(Exception ex)
  {
   ex.printStackTrace();
  }
  return mapping.findForward(null);
 }

 public ActionForward runNow(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
 {
  JSONObject auditConfig= null;
  try
  {
    // A missing or non-numeric SCHEDULE_ID throws NumberFormatException, caught below, and the
    // reply carries an ERROR key.
    Long auditProfileId = Long.valueOf(request.getParameter("SCHEDULE_ID"));

    // On success the reply is an empty JSON object; no result of the run is returned here.
    AuditHandler.executeSchedule(auditProfileId);
    auditConfig = new JSONObject();
    CommonUtil.setResponseText(response,auditConfig.toString());
   }
  catch(Exception ex)
  {
   CommonUtil.setResponseText(response, new JSONObject().put("ERROR", ex.getMessage()).toString());
   ex.printStackTrace();
  }
  return mapping.findForward(null);
 }

 public ActionForward getAuditData(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
 {
  JSONObject auditData= null;
  try
  {
	auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
	// PROFILE_ID is used when present; otherwise REPORT_PROFILE_ID is mapped to a profile id. For
	// example, {"REPORT_PROFILE_ID":12} gains a PROFILE_ID from ProfileHandler.getProfileId(12). A
	// request with neither key throws from getLong, and the failure is only logged.
	Long profileId = auditData.has("PROFILE_ID")?auditData.getLong("PROFILE_ID"): ProfileHandler.getProfileId(Long.valueOf(auditData.getLong("REPORT_PROFILE_ID"))); // No I18N
	auditData.put("PROFILE_ID", profileId);
	ProfileHandler.getProfileDetails(auditData);
	// O365_ACCOUNT_ID falls back to the default account id. A value of -1 skips the domain
	// delegation step below.
	Long o365AccId = auditData.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
	// without explicit domains, restrict to the domains delegated for the account
	if (o365AccId != -1 && (!auditData.has("DOMAIN_NAMES") || auditData.getJSONArray("DOMAIN_NAMES").length()<=0)) {
		HDTAuthObject hdtObj = HDTAuthHandler.getAuthObject();
		JSONObject o365Acc = Office365Handler.getAccountDetails(o365AccId);
		String accountName = o365Acc.getString("O365_ACCOUNT"); // No I18N
		// The account is looked up in accountVsDomainIds by its O365_ACCOUNT name, not its id. An
		// account with no entry or an empty domain collection adds no DELEGATED_DOMAINS key.
		if (hdtObj.accountVsDomainIds.containsKey(accountName) && hdtObj.accountVsDomainIds.get(accountName).size()>0) {
			auditData.put("DELEGATED_DOMAINS", new JSONArray(hdtObj.accountVsDomainIds.get(accountName))); // No I18N
		}
	}
	AuditActionHandler.getAuditData(auditData);
	CommonUtil.setResponseText(response,auditData.toString());
   }
  catch(Exception ex)
  {
   ex.printStackTrace();
  }
  return mapping.findForward(null);
 }

 public ActionForward getGraph(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
 {
  JSONObject profileDetails = null;
  try
  {
	// Uses the same profile and domain resolution as getAuditData, but reads the params parameter.
	// The reply is the separate object returned by getGraph rather than the request object.
	profileDetails = new JSONObject(request.getParameter("params"));
	Long profileId = profileDetails.has("PROFILE_ID")?profileDetails.getLong("PROFILE_ID"): ProfileHandler.getProfileId(Long.valueOf(profileDetails.getLong("REPORT_PROFILE_ID"))); // No I18N
	profileDetails.put("PROFILE_ID", profileId);
	ProfileHandler.getProfileDetails(profileDetails);
	Long o365AccId = profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
	if (o365AccId != -1 && (!profileDetails.has("DOMAIN_NAMES") || profileDetails.getJSONArray("DOMAIN_NAMES").length()<=0)) {
		HDTAuthObject hdtObj = HDTAuthHandler.getAuthObject();
		JSONObject o365Acc = Office365Handler.getAccountDetails(o365AccId);
		String accountName = o365Acc.getString("O365_ACCOUNT"); // No I18N
		if (hdtObj.accountVsDomainIds.containsKey(accountName) && hdtObj.accountVsDomainIds.get(accountName).size()>0) {
			profileDetails.put("DELEGATED_DOMAINS", new JSONArray(hdtObj.accountVsDomainIds.get(accountName))); // No I18N
		}
	}
	JSONObject graphObj = AuditActionHandler.getGraph(profileDetails);
	CommonUtil.setResponseText(response, graphObj.toString());
  }
  catch(Exception ex)
  {
   ex.printStackTrace();
  }
  return mapping.findForward(null);
 }
 
 public ActionForward getAuditProfileMenu(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception {
  JSONObject auditData= null;
  try
  {
	// The menu is built into a fresh object, and no request parameters are read.
	auditData = new JSONObject();
	AuditActionHandler.getAuditProfileMenu(auditData);
	CommonUtil.setResponseText(response,auditData.toString());
   }
  catch(Exception ex)
  {
   ex.printStackTrace();
  }
  return mapping.findForward(null);
 }

 public ActionForward updateAlertThreshold(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	try
	{
		JSONObject alertThresholdConfig = new JSONObject(request.getParameter("ALERT_THRESHOLD_CONFIG"));
		// As in enableAudit and runNow, a failure here returns an ERROR key with the exception
		// message.
		AuditHandler.updateAlertThreshold(alertThresholdConfig);
		CommonUtil.setResponseText(response,alertThresholdConfig.toString());
	}
	catch(Exception ex)
	{
		CommonUtil.setResponseText(response, new JSONObject().put("ERROR", ex.getMessage()).toString());
		ex.printStackTrace();
	}
	return mapping.findForward(null);
 }

}
