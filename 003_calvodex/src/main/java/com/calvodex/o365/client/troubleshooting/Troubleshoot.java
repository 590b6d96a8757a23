/*
 * Starts a troubleshooting job for the logged-in technician: it builds an audit record from the
 * current credential, passes it with the request to TroubleShootingHandler, and writes the
 * returned job id back as JSON. Callers get the single shared instance through getInstance.
 */
package com.calvodex.o365.client.troubleshooting;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.troubleShooting.TroubleShootingHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class Troubleshoot {

    private static Logger logger = Logger.getLogger("O365Logger");
    private static volatile Troubleshoot instance = null;

    private Troubleshoot() {}

    /**
     * Double-checked locking; the volatile field makes the instance built inside the lock visible
     * to other threads.
     */
    public static Troubleshoot getInstance() {
        if(instance == null) {
            synchronized (Troubleshoot.class) {
                if(instance == null) {
                    instance = new Troubleshoot();
                }
            }
        }
        return instance;
    }

    public Long execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{
            JSONObject activityInfo = new JSONObject();
            activityInfo.put("CATEGORY_ID",HDTAuditHandler.ACTIVITY_TROUBLESHOOTING);
            activityInfo.put("ACTIVITY_TYPE_ID",HDTAuditHandler.GENERATE);
            activityInfo.put("TECHNICIAN_NAME",AuthUtil.getUserCredential().getLoginName());
            activityInfo.put("CLIENT_IP",AuthUtil.getUserCredential().getHostName());
            activityInfo.put("USER_ID",AuthUtil.getUserCredential().getUserId());

            // The response body has the form {"JOB_ID": value}, where value is whatever the
            // handler returns.
            JSONObject responseJSON = new JSONObject().put("JOB_ID",TroubleShootingHandler.execute(request,activityInfo));
            CommonUtil.setResponseText(response,responseJSON.toString());
        } catch (Exception e) {
            // The exception is logged and then rethrown, so the caller still sees the failure.
            logger.log(Level.SEVERE,e.getMessage(),e);
            throw e;
        }
        // Always returns null; the job id goes out only through the response body.
        return null;
    }
}
