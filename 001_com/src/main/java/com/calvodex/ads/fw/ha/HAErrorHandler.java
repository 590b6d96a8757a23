package com.calvodex.ads.fw.ha;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the status answered to the HA settings page: the result of the cluster step (if any)
 * with the message key of the outcome and whether it is a success or an error.
 */
public class HAErrorHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static JSONObject getStatusMsg(JSONObject statusMsg, String messageKey) {
        JSONObject status = new JSONObject();
        try {
            if (statusMsg != null) {
                status = new JSONObject(statusMsg.toString());
            }
            boolean isError = messageKey.contains("_not_") || messageKey.endsWith("_exception") || messageKey.endsWith("_failure");
            status.put("STATUS", isError ? "error" : "success");
            status.put("MESSAGE", messageKey);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while building the HA status", e);
        }
        return status;
    }
}
