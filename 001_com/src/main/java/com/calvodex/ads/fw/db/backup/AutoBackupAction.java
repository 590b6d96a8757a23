package com.calvodex.ads.fw.db.backup;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts dispatch action of the automatic database backup page. The request parameters are turned
 * into a JSON object for AutoBackupHandler, and its result is written as the response text.
 */
public class AutoBackupAction extends DispatchAction {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /** The backup settings, schedule and history of each product; TAG_NAME picks one product. */
    public ActionForward getBackupHistory(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            CommonUtil.setResponseText(response, AutoBackupHandler.getAllBackupHistory(requestObj).toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /** Saves the backup settings and schedule for the selected products; the status of each. */
    public ActionForward saveSchedulerSettings(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            CommonUtil.setResponseText(response, AutoBackupHandler.saveSchedulerSettings(requestObj).toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /** Starts a backup of the selected products now; "success" or an error message key. */
    public ActionForward backupNow(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            CommonUtil.setResponseText(response, String.valueOf(AutoBackupHandler.backupNow(requestObj)));
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
}
