/*
 * Struts dispatch action that serves the disk-space alert admin screen as JSON. It reads the alert
 * configuration, reports database, root-directory and drive storage, builds graph data, and saves
 * a new alert configuration. Each handler method writes a JSON string directly to the response and
 * returns the forward found for a null name. Errors are logged at INFO level and not rethrown, so
 * the client receives a default object instead of an error page.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.DiskSpaceAlertHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.graphs.GraphGenerator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class DiskSpaceAction extends DispatchAction {

	private static Logger logger = Logger.getLogger("O365Logger");

	public ActionForward getConfig ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
		// Starts as an empty object so that, if loading the configuration fails, the client still
		// receives {}.
		JSONObject config = new JSONObject();

		try {
			config = DiskSpaceHandler.getDiskSpaceAlertConfig();
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, config.toString());
		return mapping.findForward(null);
	}

	public ActionForward getReports ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
		JSONObject reports = new JSONObject();
		HDTAuthHandler.getDefaultADSResourceBundle();

		try {
			// Keys are added one at a time, so a failure part-way through keeps the earlier
			// storage entries in the response and drops the rest.
			reports.put("DBStorage", DiskSpaceAlertHandler.getDBDetails());
			reports.put("RootDirectoryStorage", DiskSpaceAlertHandler.getRootDirectoryDetails());
			reports.put("DriveStorage", DiskSpaceAlertHandler.getDriveDetails());

		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, reports.toString());
		return mapping.findForward(null);
	}

	public ActionForward getGraph ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
		JSONObject graph = new JSONObject();

		try {
			// The params request parameter must hold JSON object text; if it is missing or
			// malformed, the exception is caught and {} is returned.
			JSONObject params = new JSONObject(request.getParameter("params"));
			JSONObject graphData = DiskSpaceAlertHandler.getGraphData(params);
			graph = new GraphGenerator().generate(graphData, new ADSResourceBundle[0]);
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		CommonUtil.setResponseText(response, graph.toString());
		return mapping.findForward(null);
	}

	public ActionForward setAlertConfig ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
		JSONObject conf = null;
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			conf = new JSONObject(request.getParameter("configuration"));
			DiskSpaceHandler.configureFreeSpaceAlert(conf);
			// Runs the disk-space task right after saving, so the saved thresholds are checked at
			// once; a failure in either step reports the failure message under eSTATUS instead of
			// sSTATUS.
			DiskSpaceAlertHandler.executeDiskSpaceTask();
			status.put("sSTATUS", rb.getString("o365.admin.disk_space_alerts.config.save_status.success"));
		}
		catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			status.put("eSTATUS", rb.getString("o365.admin.disk_space_alerts.config.save_status.falied"));
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

}
