/*
 * Serves the admin requests that enable, disable, inspect and restart a master/standby server
 * pair, as a Struts dispatch action whose public methods are chosen by request parameter. Each
 * handler first builds the master's address from the product settings through getMasterSettings,
 * then reads or writes the stored pair settings through HAHandler. Saving settings may also update
 * reply URLs and rewrite the UseLocalHost flag in ProcessInfo.xml. Status lookups fall back to
 * probing both server URLs directly through getConnection when the node-status query gives an
 * incomplete answer.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.ha.HAClusterHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.WrapperUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;

import java.io.File;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HAAction extends DispatchAction {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Returns the settings entry under the last key the iterator yields, so with a single entry
     * that entry is used. For the running product, the protocol, host and port of the current
     * request replace the stored values.
     */
    private JSONObject getMasterSettings(HttpServletRequest request, String productName) throws Exception {
        JSONObject productDetails = JumpToHandler.getProductSettings(productName, request, false, false);
        Iterator it = productDetails.keys();
        String key = null;
        while (it.hasNext()) {
            key = (String) it.next();
        }
        JSONObject masterSettings = productDetails.getJSONObject(key);


        if (productName.equalsIgnoreCase(CommonUtil.getProductName())) {
            masterSettings.put("PROTOCOL", request.getScheme());
            masterSettings.put("HOST", request.getServerName());
            masterSettings.put("PORT", request.getServerPort());
        }

        String masterHost = (String) masterSettings.get("HOST");
        // A loopback name would mean nothing to the other node, so it is replaced with this
        // machine's host name before being stored as the master's address.
        if (masterHost.equalsIgnoreCase("localhost") || masterHost.equalsIgnoreCase("127.0.0.1")) {
            masterHost = InetAddress.getLocalHost().getHostName();
        }
        masterSettings.put("HOST", masterHost);
        return masterSettings;
    }

    /**
     * A STATUS of "true" builds a fresh settings object from the form. Any other value reloads the
     * stored settings, so the same fields can be refreshed on disable.
     */
    public ActionForward saveSettings(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
            throws Exception {

        String productName = CommonUtil.getProductName();
        JSONObject settings = null;


        JSONObject masterSettings = getMasterSettings(request, productName);
        // Setting Ha Credential
        HAClusterHandler.setHACredential(request.getParameter("SLAVE_ADMIN_NAME"), request.getParameter("SLAVE_ADMIN_PASSWORD"), productName);

        try {
            String status = request.getParameter("STATUS");
            if ("true".equalsIgnoreCase(status)) {
                settings = new JSONObject();
                settings.put("MASTER_SERVER_NAME", masterSettings.getString("HOST"));
                settings.put("SLAVE_SERVER_NAME", request.getParameter("SLAVE_SERVER_NAME"));
                settings.put("SLAVE_ADMIN_NAME", request.getParameter("SLAVE_ADMIN_NAME"));
                settings.put("SLAVE_ADMIN_PASSWORD", request.getParameter("SLAVE_ADMIN_PASSWORD"));
                // The master admin credentials are taken from the same form fields as the standby
                // ones, so both nodes are given one account.
                settings.put("MASTER_ADMIN_NAME", request.getParameter("SLAVE_ADMIN_NAME"));
                settings.put("MASTER_ADMIN_PASSWORD", request.getParameter("SLAVE_ADMIN_PASSWORD"));
                settings.put("PUBLIC_IP", request.getParameter("PUBLIC_IP"));
                if (request.getParameter("VIRTUAL_HOST_NAME") != null) {
                    settings.put("VIRTUAL_HOST_NAME", request.getParameter("VIRTUAL_HOST_NAME"));
                }
            } else {
                settings = HAHandler.getSettings(productName);
            }

            // Both nodes get the master's port and protocol, which means the pair must run on the
            // same port and scheme.
            settings.put("MASTER_SERVER_PORT", masterSettings.getInt("PORT"));
            settings.put("MASTER_SERVER_PROTOCOL", masterSettings.getString("PROTOCOL"));
            settings.put("SLAVE_SERVER_PORT", masterSettings.getInt("PORT"));
            settings.put("SLAVE_SERVER_PROTOCOL", masterSettings.getString("PROTOCOL"));
            settings.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
            settings.put("STATUS", status);
            settings.put("HA_PRODUCT", productName);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw e;
        }

        // Only a "configured" or "disabled" result message triggers the reply-URL update and the
        // host-name flag change. Any other message is returned to the browser unchanged.
        JSONObject statusMsg = HAHandler.saveSettings(settings);

        if (statusMsg.optString("MESSAGE").equalsIgnoreCase("ads_admin_product_settings_ha_settings_configured")) {
            MSRestAPIHandler.updateReplyURLS();
            // When HA is configured the UseLocalHost flag is set to "false", and when it is
            // disabled the flag is set back to "true".
            changeHostName("false");
        } else if (statusMsg.optString("MESSAGE").equalsIgnoreCase("ads_admin_product_settings_ha_settings_disabled")) {
            MSRestAPIHandler.updateReplyURLS();
            changeHostName("true");
        }

        CommonUtil.setResponseText(response, statusMsg.toString());
        return mapping.findForward(null);
    }

    /**
     * Sets the ParamValue attribute of each element whose ParamName contains UseLocalHost to
     * changeValue. Every matched element must carry a ParamValue attribute. If nothing matches,
     * the file is still rewritten with no changes.
     */
    private void changeHostName(String changeValue) throws Exception {
        try {
            String file = ProductHandler.INSTALL_LOCATION+"\\\\conf\\\\ProcessInfo.xml";
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(file);
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList nodes = (NodeList) xpath.evaluate("//*[contains(@ParamName, 'UseLocalHost')]", doc, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node value = nodes.item(i).getAttributes().getNamedItem("ParamValue");
                value.setNodeValue(changeValue);
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(file));
            // The whole file is rewritten in place; a failure is logged and passed to the caller.
            transformer.transform(source, result);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Failures are not thrown to the caller. Any exception becomes a JSON reply with status
     * "error", so the client always gets a body.
     */
    public ActionForward restartServer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject status = new JSONObject();
        try {
            // Unlike saveSettings, the product comes from the HA_PRODUCT request parameter rather
            // than from the running product.
            String productName =  request.getParameter("HA_PRODUCT");
            JSONObject settings = HAHandler.getSettings(productName);
            // The RESTART_MASTER flag and the master port and protocol are added only to the
            // in-memory copy passed to the restart call.
            settings.put("RESTART_MASTER", true);
            JSONObject masterSettings = getMasterSettings(request,productName);
            settings.put("MASTER_SERVER_PORT", (Integer) masterSettings.get("PORT"));
            settings.put("MASTER_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
            HAClusterHandler.restartServer(settings);
            status.put("status", "success");
            CommonUtil.setResponseText(response, status.toString());

        } catch (Exception e) {
            status.put("status", "error");
            CommonUtil.setResponseText(response, status.toString());
        }
        return mapping.findForward("null");
    }

    public ActionForward getHASettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // The running product's master settings also supply the PRODUCT_NAME used for the
            // other lookups, and they become the base of the response object.
            JSONObject product = getMasterSettings(request, CommonUtil.getProductName());
            String productName = product.getString("PRODUCT_NAME");
            // JSONObject.get throws when the key is absent, so a product without PRODUCT_ID fails
            // the request here.
            product.get("PRODUCT_ID");

            product.put("HA_SETTINGS", HAHandler.getSettings(productName));
            product.put("HA_MASTER_SETTINGS", getMasterSettings(request, productName));
            JSONObject serverStatus = HAHandler.getFOSNodeStatus(product);

            // Both servers are probed directly only when the node-status query lacks either status
            // key and the stored HA status is "true". If HA is disabled, the incomplete status is
            // returned as it is.
            if ((!serverStatus.has("MASTER_SERVER_STATUS") || !serverStatus.has("SLAVE_SERVER_STATUS"))
                    && product.getJSONObject("HA_SETTINGS").optString("STATUS").equalsIgnoreCase("true")) {
                serverStatus = getConnection(product);
            }
            product.put("HA_SERVER_STATUS", serverStatus);
            product.put("INSTALLED_AS_SERVICE", WrapperUtil.isInstalledAsService());
            product.put("RUNNING_AS_SERVICE", WrapperManager.isLaunchedAsService());
            CommonUtil.setResponseText(response, product.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw e;
        }
        // Returning null tells Struts the response is already complete; an error is passed to
        // the caller.
        return null;
    }

    public JSONObject getConnection(JSONObject product) throws Exception {
        JSONObject status = new JSONObject();

        String slaveServerURL = product.optString("PROTOCOL").toLowerCase() + "://" + product.optJSONObject("HA_SETTINGS").optString("SLAVE_SERVER_NAME").toLowerCase() + ":" + product.optString("PORT");
        String masterServerURL = product.optString("PROTOCOL").toLowerCase() + "://" + product.optJSONObject("HA_SETTINGS").optString("MASTER_SERVER_NAME").toLowerCase() + ":" + product.optString("PORT");

        // Each server is reported as "serving" if its connection test succeeds and "down" if it
        // fails. The master is tested first and the slave second.
        status.put("MASTER_SERVER_STATUS", JumpToHandler.testConnection(masterServerURL) ? "serving" : "down");
        status.put("SLAVE_SERVER_STATUS", JumpToHandler.testConnection(slaveServerURL) ? "serving" : "down");
        return status;
    }
}
