/*
 * Serves popup requests as a Struts DispatchAction. getConfigData fetches a PopupSelection from
 * PopupSingleton and writes it straight to the response as JSON, so it returns no forward. The
 * other handlers put objects on the request and forward to a named view: a fixed header view, a
 * tile taken from the object view model info, or a summary view. Failures are logged through
 * LogWriter.general instead of being thrown.
 */
package com.calvodex.rmp.popup.client;

import com.calvodex.ads.fw.popup.PopupReqParams;
import com.calvodex.ads.fw.popup.PopupSelection;
import com.calvodex.ads.fw.popup.PopupSingleton;
import com.calvodex.ads.fw.popup.datamodel.DataModel;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.popup.PopupManager;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupAction extends DispatchAction  {

	public ActionForward getConfigData(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)  {
		 try
		 {
			 // Uses popup 1 when no popupId is sent. A non-numeric value throws and ends in the
			 // catch, with an error status and nothing written to the response.
			 Long popupId = (request.getParameter("popupId")!=null)?new Long(request.getParameter("popupId")):1;
			 
			 PopupSelection popupSelection = PopupSingleton.getInstance().getPopupSelection(popupId);
			 JSONObject msgObj = new JSONObject();

			 msgObj.put("module","PopupSelection");
			 msgObj.put("objType","jsonstring");
			 msgObj.put("objString",popupSelection.toJSONObject());
				   
			 // Wraps the single message in an array, giving text such as [
			 // {"module":"PopupSelection",...}].
			 String configData = "[ " + msgObj.toString() + "]";
				   
			 response.setContentType("application/json;charset=utf-8");
				  	
			 response.getOutputStream().print(configData); 
		 
		 }catch(Exception exp){
			 LogWriter.general.severe(String.format("PopupAction.getCOnfigData %s", exp));
			 response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		 }
		 // A null forward tells Struts not to render a view, since the body has already been
		 // written.
		 return null;
	}

	public ActionForward getPopupHeader(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)  {
		 return mapping.findForward("headerDesign");
	}

	public ActionForward getDataModelUIDesign(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)  {

		String paramString = request.getParameter("params");
		
		Integer objViewModelId = null;
		
		// A JSONException is only logged and control still reaches the view model lookup, with
		// objViewModelId still null if parsing failed before it was read.
		try {
			JSONObject json = new JSONObject(paramString);
			PopupReqParams popupReqParams = new PopupReqParams(json);
			objViewModelId = popupReqParams.getViewModelId();

			DataModel iDataModel = PopupManager.getDataModel(popupReqParams);
			request.setAttribute("IDataModel", iDataModel);
			
			// The key is checked first because org.json's getBoolean throws when the key is
			// absent, so the PDM lookup runs only when rangeChange is present and true.
			if (json.has("rangeChange")) {
				if (json.getBoolean("rangeChange")) {
					PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(popupReqParams.getPDMId());
				}
			}
		} catch (JSONException e) {
			LogWriter.general.severe(String.format("PopupAction.getDataModelUIDesign %s", e));
		}
		
		Hashtable hash = PopupSingleton.getInstance().getObjectViewModelInfo(objViewModelId);
		
		response.setContentType("text/html;charset=utf-8");
		
		// The forward name is the TILE_NAME entry of the view model info, so each view model picks
		// its own tile.
		return mapping.findForward((String)hash.get("TILE_NAME"));
	}

	public ActionForward getSummaryView(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)  {
		
		String selectedObjects = request.getParameter("selectedObjects");

		try {
			JSONObject selectedObjectsJSON = new JSONObject(selectedObjects);
			
			Boolean showUniqueValue = false;
			
			// Any value, even an empty one or "false", turns the flag on; only a missing parameter
			// leaves it false.
			if (request.getParameter("showUniqueValue") != null) {
				showUniqueValue = true;
			}
	
			request.setAttribute("showUniqueValue", showUniqueValue);
			request.setAttribute("selectedObjects", selectedObjectsJSON);
			
		} catch (Exception e) {
			LogWriter.general.severe(String.format("PopupAction.getSummaryView %s", e));
		}
		
		return mapping.findForward("summaryView");
	}
}
