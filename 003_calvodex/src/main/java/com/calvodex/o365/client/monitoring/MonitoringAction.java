/*
 * Serves the monitoring screens. Most handlers parse a JSON request parameter, add the signed-in
 * user's id from AuthUtil, call MonitorHandler and write a JSON body. Exceptions are logged at
 * INFO and swallowed, so every handler except exportMonitor still writes a body. Read handlers
 * send whatever object they held when the failure happened. Write handlers send an sSTATUS or
 * eSTATUS message from the default resource bundle. Handlers that list profiles or components
 * check delegation: super admins of the account and default admins get everything, and other users
 * get results limited to their delegated monitor profiles.
 */
package com.calvodex.o365.client.monitoring;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.monitoring.export.MonitoringExportHandler;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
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

public class MonitoringAction extends DispatchAction
{
	/**
	 * Logs under the shared "O365Logger" name, the same name the log-forwarding action uses.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * The profile configuration is loaded first, and the license check is then merged into the
	 * same object. The screen can therefore read both the data and the ENABLED flag from one
	 * response.
	 */
	public ActionForward getProfileConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			String menuName = request.getParameter("MENU_NAME");
			dataModel = MonitorHandler.getProfileConfiguation(menuName);

			LicenseManager licenseManager = LicenseManager.getInstance();
			JSONObject result = licenseManager.getErrorObject("MONITORING", "PROFESSIONAL", null);
			// When optString gets no ERROR_MESSAGE, it returns the null default. That null means
			// the MONITORING feature is allowed at the PROFESSIONAL level, and only then is
			// ENABLED true.
			if (result.optString("ERROR_MESSAGE", null) != null)
			{
				dataModel.put("lSTATUS", result.getString("ERROR_MESSAGE"));
				dataModel.put("PROMOTION_URL", result.getString("PROMOTION_URL"));
				dataModel.put("PROMOTION_TEXT", result.getString("PROMOTION_TEXT"));
				dataModel.put("ENABLED", false);
			}
			else
			{
				dataModel.put("ENABLED", true);
			}

		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, dataModel.toString());
		return mapping.findForward(null);
	}

	public ActionForward getReportProfiles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			JSONObject navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
			Long userId = AuthUtil.getUserCredential().getUserId();
			navigationDetails.put("USER_ID", userId);
			// If the user is a super admin of this account or a default admin, a null profile list
			// is passed. Otherwise the handler receives the user's delegated profiles for the
			// account as the filter.
			if (authObject.isSuperAdmin(navigationDetails.getLong("O365_ACCOUNT_ID")) || authObject.isDefaultAdmin)
			{
				dataModel = MonitorHandler.getReportProfiles(navigationDetails, null);
			}
			else
			{
				// The delegated profiles are copied into a new ArrayList before being handed to
				// the handler.
				ArrayList monitorProfiles = new ArrayList(authObject.getDelegatedMonitorProfiles(navigationDetails.getLong("O365_ACCOUNT_ID")));
				dataModel = MonitorHandler.getReportProfiles(navigationDetails, monitorProfiles);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}

		CommonUtil.setResponseText(response, dataModel.toString());
		return mapping.findForward(null);
	}


	public ActionForward updateMonitorConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		JSONObject status = new JSONObject();
		// The resource bundle is fetched outside the try, so a failure here escapes the method
		// instead of producing an eSTATUS reply.
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			JSONObject profDetails = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			MonitorHandler.updateMonitorConfiguration(profDetails);
			status.put("sSTATUS",rb.getString("o365.monitoring.personalize.update_success"));
		}
		catch (Exception e)
		{
			status.put("eSTATUS",rb.getString("o365.monitoring.personalize.update_fail"));
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);

	}

	public ActionForward enableMonitorProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try 
		{
			JSONArray profIds = new JSONArray(request.getParameter("PROFILE_IDS"));
			Long accountId = Long.valueOf(request.getParameter("O365_ACCOUNT_ID"));
			// IS_DELETE takes priority over ENABLE. If neither parameter is present, nothing is
			// changed, yet sSTATUS success is still returned.
			if((request.getParameter("IS_DELETE") != null)&& Boolean.valueOf(request.getParameter("IS_DELETE")))
			{
				MonitorHandler.deleteMonitorProfiles(profIds,accountId);
				
			}
			else if(request.getParameter("ENABLE") != null)
			{
				MonitorHandler.enableMonitorProfiles(profIds,Boolean.valueOf(request.getParameter("ENABLE")),accountId);
			}
			status.put("sSTATUS",rb.getString("o365.monitoring.personalize.update_success"));
		}
		catch (Exception e)
		{
			// This branch matches the exact exception text that blocks deleting every Service
			// Health profile. It shows a specific message, and this case is not logged.
			if("Should not delete ALl Service Health".equalsIgnoreCase(e.getMessage()))
			{
				status.put("eSTATUS",rb.getString("o365.admin.monitor_config.unable_to_delete_all_Service"));
			}
			else
			{
			  	status.put("eSTATUS",rb.getString("o365.monitoring.personalize.update_fail"));
			  	logger.log(Level.INFO, e.getMessage(), e);
			}
		}
		CommonUtil.setResponseText(response, status.toString());
	    return mapping.findForward(null);
	}
	
	
	public ActionForward generateNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			Long accountId = Long.valueOf(request.getParameter("O365_ACCOUNT_ID"));
			// Monitoring starts right away for the account in O365_ACCOUNT_ID. If that value is
			// missing or not numeric, Long.valueOf throws and the reply carries eSTATUS.
			MonitorHandler.startMonitoring(accountId);
			status.put("sSTATUS", rb.getString("o365.monitoring.personalize.update_success"));
		}
		catch (Exception e)
		{
			status.put("eSTATUS", rb.getString("o365.monitoring.personalize.update_fail"));
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	
	public ActionForward getMonitorProfileDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject profileDetails = new JSONObject();
		try
		{
			// The handler fills this same object, and this same object is written back. If the
			// handler fails, the reply still echoes REPORT_PROFILE_ID and USER_ID.
			profileDetails.put("REPORT_PROFILE_ID", request.getParameter("REPORT_PROFILE_ID"));
			profileDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			MonitorHandler.getMonitorProfileDetails(profileDetails);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, profileDetails.toString());
		return mapping.findForward(null);
	}

	public ActionForward getMonitorData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject monitorData = new JSONObject();
		try
		{
			// The parsed request object doubles as the response. MonitorHandler.getMonitorData
			// adds the data to it in place, and its return value is not used.
			monitorData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			monitorData.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			MonitorHandler.getMonitorData(monitorData);

		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, monitorData.toString());
		return mapping.findForward(null);
	}

	public ActionForward getMonitorGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{

		JSONObject monitorData = new JSONObject();
		try
		{
			// The request arrives in a lower-case "params" parameter, unlike the upper-case names
			// used elsewhere. The graph JSON is whatever getGraph returns.
			JSONObject monitorDetails = new JSONObject(request.getParameter("params"));
			monitorDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
		 	monitorData =  MonitorHandler.getGraph(monitorDetails);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, monitorData.toString());
		return mapping.findForward(null);
	}

	public ActionForward exportMonitor(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject monitorDetails;
		try
		{
			String contentType = request.getContentType();
			// If there is no content type or it declares UTF-8, the text is re-encoded with the
			// platform default charset. Otherwise the text is assumed to have been decoded as
			// ISO-8859-1, so its Latin-1 bytes are decoded again as UTF-8 to recover non-ASCII
			// characters.
			if(contentType == null || contentType.toLowerCase().contains("charset=utf-8"))
			{
			 monitorDetails = new JSONObject(new String((request.getParameter("EXPORT_DETAILS").getBytes())));
		
			}
			else 
			{
			 monitorDetails = new JSONObject(new String((request.getParameter("EXPORT_DETAILS").getBytes("8859_1")), "UTF-8"));	 
			}
			monitorDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			
			// A separate SVG parameter wins and goes through the same Latin-1 to UTF-8
			// re-decoding. If it is absent, any SVG already inside EXPORT_DETAILS is kept. If
			// neither exists, no SVG key is set.
			String svg = (request.getParameter("SVG") != null) ? new String(request.getParameter("SVG").getBytes("8859_1"),"UTF-8") : monitorDetails.optString("SVG", null);
			if(svg != null)
			{	
				monitorDetails.put("SVG",svg);
			}
			// The export handler gets the raw request and response and writes the output itself.
			// For that reason this handler never calls setResponseText, and on failure nothing is
			// written.
			new MonitoringExportHandler().exportMonitor(monitorDetails,request,response);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(),e);
		}
		return mapping.findForward(null);
	}

	public ActionForward getMonitorOverviewData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject monitorData = new JSONObject();
		try
		{
			// As in getMonitorData, the request object is filled in place by getOverviewData and
			// returned as the response.
			monitorData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			monitorData.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			MonitorHandler.getOverviewData(monitorData);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, monitorData.toString());
		return mapping.findForward(null);
	}

	public ActionForward getAllServiceHealth(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject result = new JSONObject();
		try
		{
			// Both filters are optional, and a missing parameter becomes null. A non-numeric value
			// throws NumberFormatException, which leaves the empty result as the response.
			Long accountID = (request.getParameter("O365_ACCOUNT_ID") != null) ? Long.valueOf(Long.parseLong(request.getParameter("O365_ACCOUNT_ID"))) : null;
			Long incidentFilter = (request.getParameter("INCIDENT_FILTER") != null) ? Long.valueOf(Long.parseLong(request.getParameter("INCIDENT_FILTER"))) : null;
			Long userId = AuthUtil.getUserCredential().getUserId();
			result = MonitorHandler.getAllServiceHealth(accountID,incidentFilter,userId);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, result.toString());
		return mapping.findForward(null);
	}

	public ActionForward getOverviewGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{

		JSONObject monitorData = new JSONObject();
		try
		{
			JSONObject monitorDetails = new JSONObject(request.getParameter("params"));
			monitorDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
		 	// Works like getMonitorGraph and also reads the lower-case "params" parameter, but
		 	// calls the overview graph handler.
		 	monitorData =  MonitorHandler.getOverviewGraph(monitorDetails);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}	
		CommonUtil.setResponseText(response, monitorData.toString());
		return mapping.findForward(null);
	}

	public ActionForward getIncidents(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject incidents = new JSONObject();
		try
		{
			// EVENT_ID takes priority and returns a single message. Without it, INCIDENT_PARAMS is
			// parsed, filled in place by the handler and written back.
			if(request.getParameter("EVENT_ID") != null)
			{
				incidents = MonitorHandler.getMessageByEventId(request.getParameter("EVENT_ID"));
			}
			else
			{
				incidents = new JSONObject(request.getParameter("INCIDENT_PARAMS"));
				MonitorHandler.getOverviewIncidentDetails(incidents);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}

		CommonUtil.setResponseText(response, incidents.toString());
		return mapping.findForward(null);
	}

	public ActionForward exportSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		JSONObject status = new JSONObject();
		JSONObject settings = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		// The failure message is read before the try, so the catch block does not touch the bundle
		// again.
		String msg = rb.getString("o365.admin.personalize.failed_to_update");
		try
		{
			// If the desc parameter is missing, toString throws before any settings are saved, and
			// the reply is eSTATUS.
			settings.put("CUSTOM_DESCRIPTION", request.getParameter("desc").toString());
			Long reportProfileId = Long.parseLong(request.getParameter("MONITOR_REPORT_PROFILE_ID"));
			// The Boolean is unboxed in the if. A false result yields the same failure text as an
			// exception, without a log entry.
			Boolean result = MonitorHandler.setExportSettings(reportProfileId, settings);
			if (result)
			{
				status.put("sSTATUS", rb.getString("o365.admin.personalize.updated_success"));
			}
			else
			{
				status.put("eSTATUS", rb.getString("o365.admin.personalize.failed_to_update"));
			}
		}
		catch (Exception e)
		{
			status.put("eSTATUS", msg);
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	public ActionForward customizeColumns(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception 
	{ 
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		// The user id is read outside the try, so a credential failure propagates out of the
		// method instead of producing eSTATUS.
		Long userId = AuthUtil.getUserCredential().getUserId(); 
		try
		{ 
			JSONObject columnDetails = new JSONObject(request.getParameter("COLUMN_DETAILS"));
			columnDetails.put("USER_ID", userId);  
			// Boolean.valueOf(null) is false, so a missing IS_RESET means the column layout is
			// saved rather than reset.
			if(!Boolean.valueOf(request.getParameter("IS_RESET")))
				MonitorHandler.customizeColumns(columnDetails);
			else
				MonitorHandler.resetcustomizeColumns(columnDetails);
			 
			status.put("sSTATUS", rb.getString("o365.monitoring.personalize.customize_success"));
		} catch(Exception e)
		{
			status.put("eSTATUS", rb.getString("o365.monitoring.personalize.customize_failure"));
			logger.log(Level.INFO, e.getMessage(), e); 
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	
	public ActionForward getMonitorComponents(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
	{
		JSONObject dataModel = new JSONObject();
		try {
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			JSONObject compDetails = new JSONObject(
					request.getParameter("COMPONENT_DETAILS").toString());
			// This uses the same delegation rule as getReportProfiles: full access passes null,
			// and everyone else passes their delegated profiles for O365_ACCOUNT_ID.
			if (authObject.isSuperAdmin(compDetails.getLong("O365_ACCOUNT_ID")) || authObject.isDefaultAdmin) {
				dataModel = MonitorHandler.getMonitorComponents(compDetails, null);
			} else {
				ArrayList reportProfiles = new ArrayList(authObject.getDelegatedMonitorProfiles(compDetails.getLong("O365_ACCOUNT_ID")));
				dataModel = MonitorHandler.getMonitorComponents(compDetails, reportProfiles);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, dataModel.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward saveMonitorProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			JSONObject profileDetails = new JSONObject(request.getParameter("PROFILE_DETAILS").toString());
			profileDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			MonitorHandler.saveMonitorProfile(profileDetails);
			// The check runs on the same object after the save call. If MONITOR_REPORT_PROFILE_ID
			// is present, the "updated" message is chosen; otherwise the "saved" message is.
			status.put("sSTATUS",profileDetails.has("MONITOR_REPORT_PROFILE_ID") ? rb.getString("o365.admin.monitor_config.update_success"):rb.getString("o365.admin.monitor_config.save_success"));
		}
		catch (Exception e)
		{
			// The exact exception text "Profile Name Already Exists" (any case) maps to the
			// duplicate-name message. Any other failure gets the generic unable-to-save message.
			status.put("eSTATUS", ("Profile Name Already Exists".equalsIgnoreCase(e.getMessage()))? rb.getString("o365.admin.monitor_config.name_already_exists"):rb.getString("o365.admin.monitor_config.unable_to_save"));
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	public ActionForward getReportProfileDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject reportDetails = new JSONObject();
		try
		{
			// A missing REPORT_PROFILE_ID throws on toString and a non-numeric one throws on
			// parsing. Either way, the empty object is returned.
			Long reportProfileId = Long.parseLong(request.getParameter("REPORT_PROFILE_ID").toString());
			reportDetails = MonitorHandler.getReportProfileDetails(reportProfileId);


		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, reportDetails.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward getMonitorProfileMacros(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
	{
		JSONArray macros = new JSONArray();
		try 
		{
			JSONObject profileDetails = new JSONObject(request.getParameter("PROFILE_DETAILS").toString());
			// The reply is a JSON array rather than an object. When an exception occurs it stays
			// as the empty array.
			macros = MonitorHandler.getMonitorProfileMacros(profileDetails);
		} 
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, macros.toString());
		return mapping.findForward(null);
	}
	// Returns the keys whose account set holds the given account or -1 (all accounts)
	public static ArrayList delegatedReportProfiles(HashMap delegationDetailsMap, Long accountId)
	{
		ArrayList delegatedDesc = new ArrayList();
		// A null map returns an empty list.
		if (delegationDetailsMap != null)
		{
			ArrayList modulesList = new ArrayList(delegationDetailsMap.keySet());
			for (Object id : modulesList)
			{
				// Each value must be a Set of account ids. A non-Set value causes a
				// ClassCastException. A null value makes the ArrayList copy throw.
				Set descSet = (Set) delegationDetailsMap.get(id);
				ArrayList accountIds = new ArrayList(descSet);
				// The ids must be Long for contains to match, since a -1 stored as an Integer does
				// not equal -1L. For example, with {5:{10L,12L}, 7:{-1L}}, account 12 gives [5,7]
				// and account 3 gives [7].
				if (accountIds.contains(accountId) || accountIds.contains(-1L))
				{
					delegatedDesc.add(id);
				}
			}
		}
		return delegatedDesc;
	}
	 
}
