package com.calvodex.ads.fw.api;

import com.adventnet.mfw.Starter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the remote Creator cloud API that the mobile manager posts its requests to (forms to add and
 * update records, reports to read them back). The base URL is the setting creator.url; the identity of
 * each module (auth token, owner, application link name) is in the settings creator.&lt;module&gt;.authtoken,
 * creator.&lt;module&gt;.owner and creator.&lt;module&gt;.appname.
 * Each call answers with RESPONSE_CODE (the HTTP status, -1 when the server could not be reached) and
 * RESPONSE_STR (the body).
 */
public class CreatorAPI {

    private static Logger out = Logger.getLogger("ADSLogger");

    private final String authToken;
    private final String ownerName;
    private final String appLinkName;

    public CreatorAPI(String authToken, String ownerName, String appLinkName) {
        this.authToken = authToken;
        this.ownerName = ownerName;
        this.appLinkName = appLinkName;
    }

    /** The identity the module uses on the Creator API: AUTH_TOKEN, OWNER_NAME and APP_LINK_NAME. */
    public static JSONObject getCreatorDetails(String module) throws JSONException {
        String prefix = "creator." + module.toLowerCase() + ".";
        JSONObject details = new JSONObject();
        details.putOpt("AUTH_TOKEN", Starter.getSetting(prefix + "authtoken"));
        details.putOpt("OWNER_NAME", Starter.getSetting(prefix + "owner"));
        details.putOpt("APP_LINK_NAME", Starter.getSetting(prefix + "appname"));
        return details;
    }

    static String getBaseURL() {
        String url = Starter.getSetting("creator.url");
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Adds a record to the form with the given field values. */
    public JSONObject addRecord(String formName, JSONObject fields) throws Exception {
        StringBuilder body = new StringBuilder();
        appendFields(body, fields);
        return post(appPath() + "/form/" + encode(formName) + "/record/add", body);
    }

    /** Sets the given field values on the records of the form that match the criteria. */
    public JSONObject updateRecord(String formName, JSONObject fields, String criteria) throws Exception {
        StringBuilder body = new StringBuilder();
        appendFields(body, fields);
        append(body, "criteria", criteria);
        return post(appPath() + "/form/" + encode(formName) + "/record/update", body);
    }

    /** The records of the report (view) that match the criteria. */
    public JSONObject viewRecords(String viewName, String criteria) throws Exception {
        StringBuilder body = new StringBuilder();
        append(body, "criteria", criteria);
        append(body, "raw", "true");
        return post(appPath() + "/view/" + encode(viewName), body);
    }

    private String appPath() throws Exception {
        return "/json/" + encode(appLinkName);
    }

    private void appendFields(StringBuilder body, JSONObject fields) throws JSONException {
        if (fields == null) {
            return;
        }
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = fields.get(key);
            append(body, key, value == JSONObject.NULL ? "" : String.valueOf(value));
        }
    }

    private static void append(StringBuilder body, String key, String value) {
        if (value == null) {
            return;
        }
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(encode(key)).append('=').append(encode(value));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private JSONObject post(String path, StringBuilder body) throws Exception {
        JSONObject response = new JSONObject();
        String base = getBaseURL();
        if (base == null) {
            out.log(Level.WARNING, "CreatorAPI: the setting creator.url is not set");
            response.put("RESPONSE_CODE", -1);
            response.put("RESPONSE_STR", "creator.url is not set");
            return response;
        }
        append(body, "authtoken", authToken);
        append(body, "scope", "creatorapi");
        append(body, "zc_ownername", ownerName);
        return send(base + path, body.toString());
    }

    static JSONObject send(String url, String body) throws Exception {
        JSONObject response = new JSONObject();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(30000);
            con.setReadTimeout(60000);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream os = con.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    is.transferTo(bytes);
                }
            }
            response.put("RESPONSE_CODE", code);
            response.put("RESPONSE_STR", bytes.toString(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            out.log(Level.WARNING, "CreatorAPI: " + url + " could not be reached: " + e.getMessage());
            response.put("RESPONSE_CODE", -1);
            response.put("RESPONSE_STR", String.valueOf(e.getMessage()));
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return response;
    }
}
