/*
 * Serves alert requests through Struts dispatch. Each method reads a JSON request parameter, or
 * builds one from the account id and the logged-in user, and hands it to AlertActionHandler. It
 * then writes that same object back as the response text, so whatever the handler adds to it
 * reaches the client. Failures are logged, and only the two deletion methods set an HTTP 500
 * status. The body is always written here directly rather than through a named forward.
 */
package com.calvodex.o365.client.alert;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.alert.AlertActionHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlertAction extends DispatchAction{

    /**
    * get the alert details based on the mentioned filter.
    * 
    */
    public ActionForward getAlertMessages(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response)throws Exception
    {
        // PROFILE_DETAILS must be a JSON object string. If it is missing or malformed, or the
        // handler throws, the exception is only logged and no response text is written.
        JSONObject alertProps;
        try{
           alertProps= new JSONObject(request.getParameter("PROFILE_DETAILS"));
           AlertActionHandler.getAlertMessages(alertProps);
           CommonUtil.setResponseText(response, alertProps.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
    * get the alert details summary based on the mentioned filter.
    * 
    */
    public ActionForward getAlertSummary(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response)throws Exception
    {
        // Same flow as getAlertMessages, so a failure at any step leaves the response body
        // unwritten.
        JSONObject alertProps ; 
        try{
           alertProps=  new JSONObject(request.getParameter("PROFILE_DETAILS"));
           AlertActionHandler.getAlertSummary(alertProps);
           CommonUtil.setResponseText(response, alertProps.toString());
        }catch(Exception e){
              e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
    * get the recent alerts for the given account and the current user.
    * 
    */
    public ActionForward getRecentAlerts(ActionMapping mapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response)throws Exception
    {
        JSONObject alertProps;
        try{
           // Only O365_ACCOUNT_ID comes from the request. USER_ID is read from the current login
           // credential, so the user id reflects the session rather than a client value.
           alertProps=  new JSONObject();
           String accId = request.getParameter("O365_ACCOUNT_ID");
           alertProps.put("O365_ACCOUNT_ID", accId);
           alertProps.put("USER_ID", AuthUtil.getUserCredential().getUserId());
           AlertActionHandler.getRecentAlerts(alertProps);
           CommonUtil.setResponseText(response, alertProps.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
	 *Method to delete alerts
	 **/
	public ActionForward deleteAlertMessages(ActionMapping mapping, ActionForm actionform,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    // Nothing is ever put into this object; it exists only to send an empty JSON body.
	    JSONObject alertId = new JSONObject();
		try
		{
			// ALERT_IDS must be a JSON array string; on a parse or delete failure nothing is
			// deleted, the exception is logged and an error status is set.
			JSONArray alertIds=new JSONArray(request.getParameter("ALERT_IDS"));
			AlertActionHandler.deleteAlertMessages(alertIds);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// This always writes an empty JSON object, whether or not deletion succeeded; a failed
		// deletion is marked by the error status.
		CommonUtil.setResponseText(response, alertId.toString());
		return mapping.findForward(null);
	}

	/**
	 *Method to delete alerts automatically
	 **/
	public ActionForward scheduleAlertDeletion(ActionMapping mapping, ActionForm actionform,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    // DELETE_SETTINGS is parsed before the try block, so a missing or malformed value throws
	    // out of the method instead of setting the 500 status. Once parsed, the settings are
	    // echoed back even when scheduling fails.
	    JSONObject responseObject = new JSONObject(request.getParameter("DELETE_SETTINGS"));
		try
		{
			AlertActionHandler.scheduleAlertDeletion(responseObject);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		CommonUtil.setResponseText(response, responseObject.toString());
		return mapping.findForward(null);
	}

	/**
	 *Method to get full alert details
	 **/
	public ActionForward getAlertDetail(ActionMapping mapping, ActionForm actionform,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObject = new JSONObject(request.getParameter("ALERT_DETAILS"));
		try
		{
			// USER_ID is added only when a login credential exists. Without one, the handler
			// receives the client's ALERT_DETAILS unchanged.
			if(AuthUtil.getUserCredential() != null)
				responseObject.put("USER_ID", AuthUtil.getUserCredential().getUserId());
			AlertActionHandler.getAlertDetail(responseObject);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		CommonUtil.setResponseText(response, responseObject.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * As in getAlertDetail, the request JSON is parsed outside the try, so a bad PROFILE_DETAILS
	 * propagates to the caller. A handler error is only logged, and the object is still returned
	 * as it stands after the failed call.
	 */
	public ActionForward getAlertData(ActionMapping mapping, ActionForm actionform,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObject = new JSONObject(request.getParameter("PROFILE_DETAILS"));
		try
		{
			AlertActionHandler.getAlertData(responseObject);
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		CommonUtil.setResponseText(response, responseObject.toString());
		return mapping.findForward(null);
	}
}
