/*
 * Serves the disk-space alert screens as Struts dispatch actions: each method gathers data from
 * the disk-space handlers, writes it into the response body as JSON text and returns the mapping's
 * null forward. Failures are printed and never rethrown, so the client always receives a JSON
 * object: an empty one, a partly filled one or a status message.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.DiskSpaceAlertHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.graphs.GraphGenerator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class DiskSpaceAction extends DispatchAction {
	public ActionForward getConfig(ActionMapping actionmapping,  ActionForm actionform , HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject config = new JSONObject();
		try{
			// If reading the configuration throws, the empty object created above is what gets
			// returned.
			config = DiskSpaceHandler.getDiskSpaceAlertConfig();

		}catch(Exception e){
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response,config.toString());
		return actionmapping.findForward(null);
	}

	public ActionForward getReports(ActionMapping actionmapping,  ActionForm actionform , HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject reports = new JSONObject();
		HDTAuthHandler.getDefaultADSResourceBundle();
		try
		{
			// The keys are filled in order, so if a later lookup throws, the keys already added
			// are still sent and the rest are simply absent.
			reports.put("DBStorage", DiskSpaceAlertHandler.getDBDetails());
			reports.put("RootDirectoryStorage", DiskSpaceAlertHandler.getRootDirectoryDetails());
			reports.put("DriveStorage", DiskSpaceAlertHandler.getDriveDetails());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, reports.toString());
		return actionmapping.findForward(null);
	}

	public ActionForward getGraph(ActionMapping actionmapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject graph = new JSONObject();
		try
		{
			// The request must carry a "params" parameter holding a JSON object; if it is missing
			// or malformed, parsing throws and the response is "{}".
			JSONObject params = new JSONObject(request.getParameter("params"));
			JSONObject graphData = DiskSpaceAlertHandler.getGraphData(params);
			graph = new GraphGenerator().generate(graphData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, graph.toString());
		return actionmapping.findForward(null);
	}
	
	public ActionForward setAlertConfig(ActionMapping actionmapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject conf = null;		
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();		
		try
		{
			// The saved configuration is applied and the disk-space task runs at once, so the new
			// thresholds take effect without waiting for a scheduled run.
			conf = new JSONObject(request.getParameter("configuration"));
			DiskSpaceHandler.configureFreeSpaceAlert(conf);
			DiskSpaceAlertHandler.executeDiskSpaceTask();
			status.put("sSTATUS", rb.getString("o365.admin.disk_space_alerts.config.save_status.success"));		
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Success and failure use different keys (sSTATUS against eSTATUS), which lets the
			// client tell them apart without reading the localized text.
			status.put("eSTATUS", rb.getString("o365.admin.disk_space_alerts.config.save_status.falied"));		
		}
		CommonUtil.setResponseText(response, status.toString());
		return actionmapping.findForward(null);
		
	}  

}
