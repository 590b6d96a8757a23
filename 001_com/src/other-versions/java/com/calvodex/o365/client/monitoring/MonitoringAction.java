/*
 * Struts dispatch action that serves the monitoring pages' requests. Each method reads request
 * parameters, mostly JSON text, and passes them to MonitorHandler, or to MonitoringExportHandler
 * for exports. It then writes the result as a JSON text body through CommonUtil.setResponseText.
 * Update methods reply with a localized sSTATUS on success or eSTATUS on failure, and read methods
 * reply with the handler's data. Exceptions are caught and printed inside each method, so a failed
 * read sends whatever object it held at that point, often an empty one.
 */
package com.calvodex.o365.client.monitoring;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.monitoring.export.MonitoringExportHandler;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DispatchAction calls the method whose name matches the request parameter set in the Struts
 * mapping, so these public method names form the client-facing API.
 */
public class MonitoringAction extends DispatchAction
{
	public ActionForward getProfileConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			// Replaces the empty default with the handler's configuration; if that call throws,
			// the client receives "{}".
			dataModel = MonitorHandler.getProfileConfiguation();
			// optString with a null default yields null when ERROR_MESSAGE is absent, so only a
			// present message marks monitoring as not licensed at this edition level.
			JSONObject errorJO=LicenseManager.getInstance().getErrorObject("MONITORING", "PROFESSIONAL", null);
			if(errorJO.optString("ERROR_MESSAGE",null)!=null)
			{
				// getString throws if a promotion key is missing; the catch then sends an object
				// that may hold lSTATUS but no ENABLED flag.
				dataModel.put("lSTATUS", errorJO.getString("ERROR_MESSAGE"));
				dataModel.put("PROMOTION_URL", errorJO.getString("PROMOTION_URL"));
				dataModel.put("PROMOTION_TEXT", errorJO.getString("PROMOTION_TEXT"));
				dataModel.put("ENABLED", false);
			}
			else
			{
				dataModel.put("ENABLED", true);
			}
		}
		catch (Exception e)
		{ 
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, dataModel.toString());   
		return mapping.findForward(null);
	}

	public ActionForward getReportProfiles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			// A missing or malformed NAVIGATION_DETAILS makes this constructor throw, and the
			// empty object is sent.
			JSONObject navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
			dataModel = MonitorHandler.getReportProfiles(navigationDetails);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, dataModel.toString());   
		return mapping.findForward(null);
	}

	public ActionForward updateMonitorConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject status = new JSONObject(); 
		// The bundle is fetched outside the try, so a failure here leaves the method through its
		// throws clause and no body is written.
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			JSONObject profDetails = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			MonitorHandler.updateMonitorConfiguration(profDetails);
			// Reached only when the handler returns normally; any exception above switches the
			// reply to the failure message.
			status.put("sSTATUS", rb.getString("o365.monitoring.personalize.update_success"));
		}

		catch (Exception e)
		{
			status.put("eSTATUS", rb.getString("o365.monitoring.personalize.update_fail"));
			e.printStackTrace();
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
			JSONArray ids = new JSONArray(request.getParameter("PROFILE_IDS")); 
			// Boolean.valueOf gives true only for "true" in any case, so a missing ENABLE or a
			// value such as "1" disables the profiles.
			Boolean isEnable = Boolean.valueOf(request.getParameter("ENABLE"));
			// A missing or non-numeric account id throws NumberFormatException, which leads to the
			// eSTATUS reply.
			Long accountId = Long.valueOf(request.getParameter("O365_ACCOUNT_ID"));
			MonitorHandler.enableMonitorProfiles(ids, isEnable, accountId);
			status.put("sSTATUS", rb.getString("o365.monitoring.personalize.update_success"));
		}

		catch (Exception e)
		{
			status.put("eSTATUS", rb.getString("o365.monitoring.personalize.update_fail"));
			e.printStackTrace();
		}
			CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

	public ActionForward updateAlertSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject status = new JSONObject(); 
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try 
		{
			// Both parameters are parsed before the handler call, so a bad id or bad JSON never
			// reaches the handler.
			Long reportProfileId = Long.valueOf(request.getParameter("REPORT_PROFILE_ID"));
			JSONObject alertSettings = new JSONObject(request.getParameter("ALERT_SETTINGS"));
			MonitorHandler.updateAlertSettings(reportProfileId, alertSettings);
			status.put("sSTATUS", rb.getString("o365.monitoring.personalize.update_success"));
		}
		catch (Exception e)
		{
			status.put("eSTATUS", rb.getString("o365.monitoring.personalize.update_fail"));
			e.printStackTrace();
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
			// Success is reported once startMonitoring returns, whatever work it may leave
			// running.
			MonitorHandler.startMonitoring(accountId);
			status.put("sSTATUS", rb.getString("o365.monitoring.personalize.update_success"));
		}
		catch (Exception e)
		{
			status.put("eSTATUS", rb.getString("o365.monitoring.personalize.update_fail"));
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);

	}

	public ActionForward getMonitorProfileDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject profileDetails = new JSONObject();
		try
		{
			// The id is stored as the raw string from the request, or left out when absent because
			// put drops null values.
			profileDetails.put("REPORT_PROFILE_ID", request.getParameter("REPORT_PROFILE_ID"));
			// The reply is this same object after the call, so only entries the handler adds to it
			// reach the client.
			MonitorHandler.getMonitorProfileDetails(profileDetails);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, profileDetails.toString());
		return mapping.findForward(null);

	}
	
	public ActionForward getMonitorData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject monitorData = new JSONObject();
		try
		{
			// The parsed request object is also the reply, so the client gets its own
			// PROFILE_DETAILS back plus whatever the handler adds.
			monitorData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			MonitorHandler.getMonitorData(monitorData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, monitorData.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward getMonitorGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject graphData = new JSONObject();
		try
		{
			// This endpoint reads a lowercase "params" parameter, unlike the upper-case names used
			// elsewhere.
			JSONObject monitorDetails = new JSONObject(request.getParameter("params"));
			graphData = MonitorHandler.getGraph(monitorDetails);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, graphData.toString());
		return mapping.findForward(null);
	}

	public ActionForward exportMonitor(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// Re-encodes the text as ISO-8859-1 bytes and decodes them as UTF-8, undoing a Latin-1
			// decode of UTF-8 input: "é" sent as bytes C3 A9 arrives as "Ã©" and comes back as
			// "é".
			JSONObject monitorDetails = new JSONObject(new String(request.getParameter("EXPORT_DETAILS").getBytes("8859_1"),"UTF8")); 
			String svg = request.getParameter("SVG");
			// SVG is optional and gets the same re-decoding; it is added to the details only when
			// sent.
			if(svg!=null) { svg = new String(svg.getBytes("8859_1"), "UTF8"); monitorDetails.put("SVG", svg); }
			// The export handler writes the response itself, so this method never calls
			// setResponseText, even on failure.
			new MonitoringExportHandler().exportMonitor(monitorDetails, request, response);
		}
		catch (Exception e)
		{   
			e.printStackTrace();
		}
		return mapping.findForward(null); 
	}

	public ActionForward getMonitorOverviewData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject monitorData = new JSONObject();
		try
		{
			monitorData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			MonitorHandler.getOverviewData(monitorData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, monitorData.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward getAllServiceHealth(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject result = new JSONObject();
		try
		{
			// Both filters are optional and become null when absent; a present but non-numeric
			// value throws, and "{}" is sent.
			Long accountId = request.getParameter("O365_ACCOUNT_ID")!=null?Long.parseLong(request.getParameter("O365_ACCOUNT_ID")):null;
			Long incidentFilter = request.getParameter("INCIDENT_FILTER")!=null?Long.parseLong(request.getParameter("INCIDENT_FILTER")):null;
			result = MonitorHandler.getAllServiceHealth(accountId, incidentFilter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, result.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward getOverviewGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject graphData = new JSONObject();
		try
		{
			JSONObject monitorDetails = new JSONObject(request.getParameter("params"));
			graphData = MonitorHandler.getOverviewGraph(monitorDetails);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, graphData.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward getIncidents(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject incidents = new JSONObject();
		try
		{
			// A single message by event id, otherwise the incident list for the given parameters
			if(request.getParameter("EVENT_ID")!=null)
			{
				incidents = MonitorHandler.getMessageByEventId(request.getParameter("EVENT_ID"));
			}
			else
			{
				// INCIDENT_PARAMS serves as both input and output: the handler's additions are
				// returned along with the original parameters.
				incidents = new JSONObject(request.getParameter("INCIDENT_PARAMS"));
				MonitorHandler.getOverviewIncidentDetails(incidents);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, incidents.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward exportSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  throws Exception 
	{
		JSONObject status = new JSONObject();
		JSONObject settings = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		// Prepared before the try as the reply for exceptions; a handler that returns false gets a
		// different failure key instead.
		String msg = rb.getString("o365.admin.personalize.failed_to_update");
		try
		{
			// A missing desc parameter throws NullPointerException at toString, which ends in the
			// fallback message.
			settings.put("CUSTOM_DESCRIPTION", request.getParameter("desc").toString());
			Long reportProfileId = Long.parseLong(request.getParameter("MONITOR_REPORT_PROFILE_ID"));
			// A null result would throw on unboxing in the if below, which also lands in the
			// catch.
			Boolean result = MonitorHandler.setExportSettings(reportProfileId,settings);
			if(result)
			{
				status.put("sSTATUS", rb.getString("o365.admin.personalize.updated_success"));
			}
			else{
				status.put("eSTATUS", rb.getString("o365.admin.personalize.updated_failure"));
			}
		}
		
		catch (Exception e)
		{
			status.put("eSTATUS", msg);
			e.printStackTrace();
		}
			CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);

	}
	
	public ActionForward customizeColumns(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			JSONObject columnDetails = new JSONObject(request.getParameter("COLUMN_DETAILS"));
			// A missing IS_RESET yields false, so the default path saves the given column layout
			// instead of resetting it.
			Boolean isReset = Boolean.valueOf(request.getParameter("IS_RESET"));
			if(!isReset)
			{
				MonitorHandler.customizeColumns(columnDetails);
			}
			else
			{
				MonitorHandler.resetcustomizeColumns(columnDetails);
			}
			// Customize and reset report the same success message, so the client cannot tell from
			// the reply which one ran.
			status.put("sSTATUS", rb.getString("o365.monitoring.personalize.customize_success"));
		}

		catch (Exception e)
		{
			status.put("eSTATUS", rb.getString("o365.monitoring.personalize.customize_failure"));
			e.printStackTrace();
		}
			CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
}
