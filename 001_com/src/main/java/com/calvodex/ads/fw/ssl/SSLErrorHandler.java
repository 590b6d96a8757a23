package com.calvodex.ads.fw.ssl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Maps the error codes the SSL tool throws (as exception messages) to the message key shown to
 * the user. An unknown code (or any other exception message) gives the generic failure.
 */
public class SSLErrorHandler {

    private static final String GENERIC = "00006030";
    private static final Map<String, String> MESSAGES = new HashMap<String, String>();

    static {
        MESSAGES.put("00006006", "ads.ssl_tool.error.invalid_certificate");
        MESSAGES.put("00006019", "ads.ssl_tool.error.invalid_input");
        MESSAGES.put("00006020", "ads.ssl_tool.error.key_not_found");
        MESSAGES.put("00006021", "ads.ssl_tool.error.wrong_password");
        MESSAGES.put("00006022", "ads.ssl_tool.error.cn_mismatch");
        MESSAGES.put(GENERIC, "ads.ssl_tool.error.apply_failed");
    }

    /** @return {ERROR_CODE, STATUS_MESSAGE} */
    public static JSONObject getErrorObject(String errorCode) {
        String code = errorCode != null && MESSAGES.containsKey(errorCode) ? errorCode : GENERIC;
        JSONObject error = new JSONObject();
        error.put("ERROR_CODE", code);
        error.put("STATUS_MESSAGE", MESSAGES.get(code));
        return error;
    }
}
