/*
 * Serves the Exchange dashboard's JSON endpoints as a Struts dispatch action, where the request
 * parameter configured in the action mapping selects which public method runs. Most handlers
 * URL-decode the "req" parameter as UTF-8, parse it into a JSONObject and pass it to
 * ExchangeDashboardServer, O365BackupUtil or O365RestoreServer. The handler then prints the
 * returned JSON to the response. Every handler returns null, so Struts forwards nowhere and the
 * printed JSON is the whole reply. On any exception the handler only logs it, so the client gets
 * an empty body with a JSON content type.
 */
package com.calvodex.rmp.office365.dashboard;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.restore.O365RestoreServer;

import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Holds no fields, so the dispatch methods share no state between requests.
 */
public class ExchangeDashboardClient extends DispatchAction{
	
	/**
	 * Expects "req" to carry O365_ACCOUNT_ID, EXCHANGE_TYPE and TIME_FILTER, which the server
	 * method reads; a missing key makes the server return an empty object rather than throw.
	 */
	public ActionForward getBackupChartData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
             HttpServletResponse resp) 
	{
		try
		{
			JSONObject retVal = null;
			JSONObject inputJsonObject = null;
			resp.setContentType("application/json;charset=utf-8");
			// The content type is set before parsing, so even a failed parse leaves the header
			// saying JSON while nothing is written.
			inputJsonObject    = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			retVal = ExchangeDashboardServer.getBackupChartData(inputJsonObject);
			
			resp.getWriter().print(retVal.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getBackupChartData : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * Takes the same "req" fields as getBackupChartData, but the reply describes restore jobs
	 * rather than backup schedules.
	 */
	public ActionForward getRestoreChartData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
             HttpServletResponse resp) 
	{
		try
		{
			JSONObject retVal = null;
			JSONObject inputJsonObject = null;
			resp.setContentType("application/json;charset=utf-8");
			inputJsonObject    = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			retVal = ExchangeDashboardServer.getRestoreChartData(inputJsonObject);
			
			resp.getWriter().print(retVal.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getRestoreChartData : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Reads no request parameters; the reply holds TENANTS and ORGANIZATIONS summaries built for
	 * exchange types 1 and 2.
	 */
	public ActionForward getOrganizationsData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
             HttpServletResponse resp)
	{
		try
		{
			JSONObject retVal = null;
			resp.setContentType("application/json;charset=utf-8");
			retVal = ExchangeDashboardServer.getOrganizationsData();
			resp.getWriter().print(retVal.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getOrganizationsData : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getBackupOperations(ActionMapping mapping, ActionForm form, HttpServletRequest request,
             HttpServletResponse resp) 
	{
		try
		{
			JSONObject operationsInfo = null;
			resp.setContentType("application/json;charset=utf-8");
			// The second argument passed to getBackupOperations is fixed at true for this
			// dashboard call.
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			operationsInfo = O365BackupUtil.getBackupOperations(params,true);
			
			resp.getWriter().print(operationsInfo.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getBackupOperations : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Combines two server calls on the same params: the operation list is stored under
	 * RESTORE_OPERATIONS and the count under OPERATIONS_COUNT, with the flag argument true for the
	 * first and false for the second.
	 */
	public ActionForward getRestoreOperations(ActionMapping mapping, ActionForm form, HttpServletRequest request,
             HttpServletResponse resp) 
	{
		try
		{
			JSONObject retVal = null;
			resp.setContentType("application/json;charset=utf-8");
			retVal = new JSONObject();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			 retVal.put("RESTORE_OPERATIONS", O365RestoreServer.getRestoreOperations(params,true));
			 retVal.put("OPERATIONS_COUNT",O365RestoreServer.getRestoreOperationsCount(params, false));
			
			resp.getWriter().print(retVal.toString());
		}
		catch(Exception ex)
		{
			LogWriter.office365.severe("Exception in getRestoreOperations : "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * Uses println rather than print, so the JSON is followed by a line separator.
	 */
	public ActionForward getRepositoryData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		LogWriter.office365.info("API called: ExchangeDashboardClient.getRepositoryData()");
		try
		{
			response.setContentType("application/json;charset=utf-8");
			PrintWriter out = response.getWriter();
			JSONObject retValue = ExchangeDashboardServer.getTopRepositories();
			out.println(retValue.toString());
		}
		catch(Exception e)
		{
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Expects NODE_NAME, HOST_NAME and REPOSITORY_ID in "req", and wraps the server's boolean into
	 * {"status": true|false}.
	 */
	public ActionForward refreshRepositoryData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		LogWriter.office365.info("API called: ExchangeDashboardClient.refreshRepositoryData()");
		try
		{
			response.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			PrintWriter out = response.getWriter();
			JSONObject result = new JSONObject().put("status", ExchangeDashboardServer.refreshRepositoryData(params));
			out.println(result.toString());
		}
		catch(Exception e)
		{
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

}
