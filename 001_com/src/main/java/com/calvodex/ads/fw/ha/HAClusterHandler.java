package com.calvodex.ads.fw.ha;

import com.calvodex.ads.fw.agent.installation.CreateProcessHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.agent.installation.WindowsHandler;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two-node failover cluster of the product: the master and the slave server run the product as
 * a Windows service, the public IP follows the active node. This class sets the cluster up and
 * takes it down, manages the services of both nodes, and tells the parent and integrated products
 * (through their /servlet/ADSHACluster calls) about the change.
 */
public class HAClusterHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    private static final String CLUSTER_SERVLET = "/servlet/ADSHACluster";
    private static final int CONNECT_TIMEOUT = 10000;

    private static String getServiceName() {
        return CommonUtil.getProductName().replace(" ", "");
    }

    private static String getServerName(String server, JSONObject settings) {
        return settings.optString(server.toUpperCase() + "_SERVER_NAME", null);
    }

    private static String getAdminName(String server, JSONObject settings) {
        return settings.optString(server.toUpperCase() + "_ADMIN_NAME", null);
    }

    private static String getAdminPassword(String server, JSONObject settings) {
        return settings.optString(server.toUpperCase() + "_ADMIN_PASSWORD", null);
    }

    private static ProcessResponse run(String... command) throws Exception {
        return new CreateProcessHandler(command).execute();
    }

    /**
     * Saves the account that runs the product service on both nodes (the password encrypted).
     */
    public static void setHACredential(String userName, String password, String productName) {
        if (userName == null || password == null) {
            return;
        }
        String productId = String.valueOf(CommonUtil.getProductId(productName));
        CommonUtil.setProductParamValue(productId, "HA_ADMIN_NAME", userName);
        CommonUtil.setProductParamValue(productId, "HA_ADMIN_PASSWORD", CipherUtil.encrypt(password));
    }

    /**
     * Installs the product service on the node (MASTER or SLAVE), through the node's service
     * installer in the product's bin folder.
     */
    public static boolean installService(String server, JSONObject settings) {
        String host = getServerName(server, settings);
        try {
            String installer = HAConstants.getProductHome() + File.separator + "bin" + File.separator + "InstallNTService.bat";
            ProcessResponse response = WindowsHandler.executeRemoteCommand(host, getAdminName(server, settings),
                    getAdminPassword(server, settings), "cmd /c \"" + installer + "\" install");
            logger.info("Service install on " + host + ": " + response);
            return response.getProcessStatus() == 0 && updateServiceCredentials(server, settings);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to install the service on " + host, e);
            return false;
        }
    }

    /**
     * Makes the service of the node run under the HA account.
     */
    public static boolean updateServiceCredentials(String server, JSONObject settings) {
        String host = getServerName(server, settings);
        String user = getAdminName(server, settings);
        if (host == null || user == null) {
            return false;
        }
        try {
            String account = user.contains("\\") || user.contains("@") ? user : ".\\" + user;
            ProcessResponse response = run("sc", "\\\\" + host, "config", "\"" + getServiceName() + "\"",
                    "obj=", "\"" + account + "\"", "password=", "\"" + getAdminPassword(server, settings) + "\"");
            return response.getProcessStatus() == 0;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to update the service account on " + host, e);
            return false;
        }
    }

    /**
     * True when the node's web server answers.
     */
    public static boolean isServerUp(String server, JSONObject settings) {
        String host = getServerName(server, settings);
        if (host == null) {
            return false;
        }
        String prefix = server.toUpperCase();
        String context = settings.optString("SERVER_CONTEXT_PATH", "");
        String url = settings.optString(prefix + "_SERVER_PROTOCOL", "http") + "://" + host + ":"
                + settings.optInt(prefix + "_SERVER_PORT", 80) + "/" + (context == null || "null".equals(context) ? "" : context);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(CONNECT_TIMEOUT);
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            logger.fine(server + " server answered " + code);
            return code > 0;
        } catch (Exception e) {
            logger.log(Level.INFO, server + " server is not reachable at " + url);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Restarts the service of the nodes flagged RESTART_MASTER / RESTART_SLAVE.
     */
    public static void restartServer(JSONObject settings) {
        for (String server : new String[] {"MASTER", "SLAVE"}) {
            if (!settings.optBoolean("RESTART_" + server, false)) {
                continue;
            }
            String host = getServerName(server, settings);
            try {
                run("sc", "\\\\" + host, "stop", "\"" + getServiceName() + "\"");
                waitForServiceState(host, "STOPPED");
                ProcessResponse response = run("sc", "\\\\" + host, "start", "\"" + getServiceName() + "\"");
                logger.info("Service restart on " + host + ": " + response.getProcessStatus());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to restart the service on " + host, e);
            }
        }
    }

    private static void waitForServiceState(String host, String state) throws Exception {
        for (int i = 0; i < 60; i++) {
            ProcessResponse response = run("sc", "\\\\" + host, "query", "\"" + getServiceName() + "\"");
            if (response.getOutputstream().contains(state)) {
                return;
            }
            Thread.sleep(5000);
        }
    }

    /**
     * Sets up the cluster on this (master) node: the public IP must be free and the slave
     * reachable; then the failover settings, the FOS processor, the public IP of the service and
     * the product share are written, and the services are installed on both nodes.
     * CLUSTER_STATUS is success, error, or partial when the services could not all be installed.
     */
    public static JSONObject enableCluster(JSONObject settings) {
        JSONObject status = new JSONObject();
        try {
            String publicIp = settings.getString("PUBLIC_IP");
            if (HAHandler.isPublicIpUsed(publicIp)) {
                return status.put("CLUSTER_STATUS", "error").put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_public_ip_used");
            }
            if (!isServerUp("SLAVE", settings)) {
                return status.put("CLUSTER_STATUS", "error").put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_not_reachable");
            }
            Properties fos = new Properties();
            fos.setProperty("ha.server", "MASTER");
            fos.setProperty("ha.public.ip", publicIp);
            fos.setProperty("ha.peer", settings.getString("SLAVE_SERVER_NAME"));
            fos.setProperty("http.poll.protocol", settings.optString("MASTER_SERVER_PROTOCOL", "http").toUpperCase());
            fos.setProperty("http.poll.connectorport", String.valueOf(settings.optInt("MASTER_SERVER_PORT")));
            File fosFile = new File(HAConstants.getFilePath(HAConstants.HA_FOS));
            fosFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(fosFile)) {
                fos.store(out, "Failover settings");
            }
            if (!HAClusterUtil.addFOSProcessor() || !HAClusterUtil.editPublicIpInWrapper(true, publicIp)) {
                HAClusterUtil.deleteCluster("MASTER", settings);
                return status.put("CLUSTER_STATUS", "error").put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_exception");
            }
            HAClusterUtil.enableFileSharing(CommonUtil.getProductName().replace(" ", ""), settings.optString("SLAVE_ADMIN_NAME"));
            JSONObject serviceStatus = HAHandler.installService(new JSONObject(settings.toString()).put("SERVER_TYPE", "BOTH"));
            status.put("SERVICE_STATUS", serviceStatus);
            status.put("CLUSTER_STATUS", serviceStatus.has("sSTATUS") ? "success" : "partial");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to enable the cluster", e);
            try {
                status.put("CLUSTER_STATUS", "error");
            } catch (Exception ignored) {
                // a JSONObject put of a string cannot fail here
            }
        }
        return status;
    }

    /**
     * Takes the cluster down on this node: FOS processor, public IP and share (on the master) are
     * removed, and the failover settings deleted.
     */
    public static JSONObject disableCluster(JSONObject settings) {
        JSONObject status = new JSONObject();
        String server = HAHandler.getHAServerType();
        boolean removed = HAClusterUtil.deleteCluster(server, settings);
        HAClusterUtil.editPublicIpInWrapper(false, null);
        if ("MASTER".equalsIgnoreCase(server)) {
            HAClusterUtil.disableFileSharing(CommonUtil.getProductName().replace(" ", ""));
        }
        File fosFile = new File(HAConstants.getFilePath(HAConstants.HA_FOS));
        if (fosFile.exists() && !fosFile.delete()) {
            removed = false;
        }
        status.put("CLUSTER_STATUS", removed ? "success" : "error");
        return status;
    }

    private static JSONObject call(String productUrl, String params) throws Exception {
        return new JSONObject(RestAPIUtil.getConnectionResult(productUrl + CLUSTER_SERVLET, params));
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    /**
     * Tells the parent product that HA of this product was enabled or disabled.
     */
    public static void notifyParent(JSONObject settings, boolean enabled) {
        try {
            String parentUrl = CommonUtil.getProductURL(CommonUtil.getParentAppName());
            JSONObject response = call(parentUrl, "MTCALL=notifyParentProduct&PRODUCT_NAME=" + encode(CommonUtil.getProductName())
                    + "&STATUS=" + enabled + "&SETTINGS=" + encode(settings.toString()));
            logger.info("Parent product notified: " + response.optString("STATUS"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to notify the parent product", e);
        }
    }

    /**
     * Tells every integrated product about the HA change (message key) of this node.
     */
    public static void notifyChildProducts(String server, String messageKey, JSONObject settings) {
        try {
            JSONArray products = HAHandler.getIntegratedProducts();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                String productName = product.optString("PRODUCT_NAME", null);
                if (productName == null || productName.equalsIgnoreCase(CommonUtil.getProductName())) {
                    continue;
                }
                try {
                    call(CommonUtil.getProductURL(productName), "MTCALL=notifyHAStatus&SERVER=" + encode(server)
                            + "&MESSAGE=" + encode(messageKey) + "&PRODUCT_NAME=" + encode(CommonUtil.getProductName()));
                } catch (Exception e) {
                    logger.log(Level.INFO, "Unable to notify " + productName, e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to notify the integrated products", e);
        }
    }

    /**
     * Saves the HA settings on the point product named in HA_PRODUCT.
     */
    public static void updateHASettings(JSONObject settings) {
        callPointProduct(settings, "updateHASettings");
    }

    /**
     * Removes the HA settings on the point product named in HA_PRODUCT.
     */
    public static void removeHASettings(JSONObject settings) {
        callPointProduct(settings, "removeHASettings");
    }

    private static void callPointProduct(JSONObject settings, String mtCall) {
        try {
            String productName = settings.getString("HA_PRODUCT");
            JSONObject response = call(CommonUtil.getProductURL(productName), "MTCALL=" + mtCall + "&SETTINGS=" + encode(settings.toString()));
            logger.info(mtCall + " on " + productName + ": " + response.optString("STATUS"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to call " + mtCall + " on the point product", e);
        }
    }
}
