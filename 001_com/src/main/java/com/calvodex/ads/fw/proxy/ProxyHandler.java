package com.calvodex.ads.fw.proxy;

import com.adventnet.authentication.util.AuthUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The HTTP proxy the server uses for outside connections. The settings (SERVER_NAME, PORT,
 * USER_NAME, PASSWORD, USE_IN_RESTAPI) are kept in &lt;server.home&gt;/conf/proxy.properties, the
 * password encrypted; no file means no proxy.
 */
public class ProxyHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    private static final String[] KEYS = {"SERVER_NAME", "PORT", "USER_NAME", "PASSWORD", "USE_IN_RESTAPI"};
    /** The address testConnection fetches through the proxy (system property proxy.test.url wins). */
    private static final String DEFAULT_TEST_URL = "http://www.microsoft.com/";

    private static File getSettingsFile() {
        String home = System.getProperty("server.home", ".");
        return new File(home + File.separator + "conf" + File.separator + "proxy.properties");
    }

    /**
     * @return the stored settings with the password in clear; empty when no proxy is set
     */
    public static synchronized JSONObject getProxySettings() {
        JSONObject settings = new JSONObject();
        File file = getSettingsFile();
        if (!file.exists()) {
            return settings;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
            for (String key : KEYS) {
                String value = props.getProperty(key);
                if (value == null || value.isEmpty()) {
                    continue;
                }
                if ("PASSWORD".equals(key)) {
                    settings.put(key, AuthUtil.decryptString(value));
                } else if ("USE_IN_RESTAPI".equals(key)) {
                    settings.put(key, Boolean.parseBoolean(value));
                } else {
                    settings.put(key, value);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return settings;
    }

    /**
     * Stores the settings; settings without SERVER_NAME remove the proxy. A missing or empty
     * PASSWORD keeps the stored one when the user name stays the same.
     */
    public static synchronized void setProxySettings(JSONObject proxySettings) throws Exception {
        File file = getSettingsFile();
        String serverName = proxySettings.optString("SERVER_NAME", "").trim();
        if (serverName.isEmpty()) {
            if (file.exists() && !file.delete()) {
                throw new Exception("Cannot remove " + file);
            }
            out.log(Level.INFO, "Proxy settings removed");
            return;
        }
        String port = proxySettings.optString("PORT", "").trim();
        Integer.parseInt(port);
        String userName = proxySettings.optString("USER_NAME", "").trim();
        String password = proxySettings.optString("PASSWORD", "");
        if (password.isEmpty() && !userName.isEmpty()) {
            JSONObject stored = getProxySettings();
            if (userName.equals(stored.optString("USER_NAME"))) {
                password = stored.optString("PASSWORD", "");
            }
        }
        Properties props = new Properties();
        props.setProperty("SERVER_NAME", serverName);
        props.setProperty("PORT", port);
        if (!userName.isEmpty()) {
            props.setProperty("USER_NAME", userName);
            props.setProperty("PASSWORD", AuthUtil.encryptString(password));
        }
        props.setProperty("USE_IN_RESTAPI", String.valueOf(proxySettings.optBoolean("USE_IN_RESTAPI", false)));
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            props.store(os, "Proxy settings");
        }
        out.log(Level.INFO, "Proxy settings stored for " + serverName + ":" + port);
    }

    /**
     * Stores the settings of the proxy form: ENABLE_PROXY ("true" to use a proxy), SERVER_NAME,
     * PORT, USER_NAME, PASSWORD, USE_IN_RESTAPI. An enabled proxy is tested before it is stored.
     */
    public static void setProxySettings(HttpServletRequest request) throws Exception {
        JSONObject settings = new JSONObject();
        String enable = request.getParameter("ENABLE_PROXY");
        if (enable == null || Boolean.parseBoolean(enable)) {
            for (String key : KEYS) {
                if (request.getParameter(key) != null) {
                    settings.put(key, request.getParameter(key));
                }
            }
            settings.put("USE_IN_RESTAPI", Boolean.parseBoolean(request.getParameter("USE_IN_RESTAPI")));
            if (!settings.optString("SERVER_NAME", "").trim().isEmpty()) {
                testConnection(settings);
            }
        }
        setProxySettings(settings);
    }

    /**
     * Fetches a page through the proxy; throws when the proxy cannot be reached, refuses the
     * credentials or gives no answer. An empty PASSWORD is taken from the stored settings.
     */
    public static void testConnection(JSONObject proxySettings) throws Exception {
        String serverName = proxySettings.optString("SERVER_NAME", "").trim();
        if (serverName.isEmpty()) {
            throw new Exception("No proxy server given");
        }
        int port = Integer.parseInt(proxySettings.optString("PORT", "").trim());
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(serverName, port));
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("proxy.test.url", DEFAULT_TEST_URL)).openConnection(proxy);
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String userName = proxySettings.optString("USER_NAME", "").trim();
            if (!userName.isEmpty()) {
                String password = proxySettings.optString("PASSWORD", "");
                if (password.isEmpty()) {
                    JSONObject stored = getProxySettings();
                    password = userName.equals(stored.optString("USER_NAME")) ? stored.optString("PASSWORD", "") : "";
                }
                String encoded = Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
                connection.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_PROXY_AUTH) {
                throw new Exception("Proxy authentication failed");
            }
            if (code < 0) {
                throw new Exception("No HTTP answer through the proxy");
            }
            out.log(Level.INFO, "Proxy test through " + serverName + ":" + port + " answered " + code);
        } finally {
            connection.disconnect();
        }
    }
}
