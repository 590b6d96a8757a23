package com.calvodex.ads.fw.iprestriction;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Restriction of access to the product by client IP: IS_ENABLED, IS_ALLOWED_IPS (the list holds
 * the only allowed addresses, or else the blocked ones) and IP_ADDRESS (the list), kept as product
 * parameters (IPRS_IS_ENABLED, IPRS_IS_ALLOWED_IPS, IPRS_IP_ADDRESS). IPRestrictionFilter checks a
 * session again whenever lastUpdateTimestamp differs from the one the session was checked at.
 */
public class IPRestrictionHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static long lastUpdateTimestamp = System.currentTimeMillis();

    private static final String ENABLED_PARAM = "IPRS_IS_ENABLED";
    private static final String ALLOWED_PARAM = "IPRS_IS_ALLOWED_IPS";
    private static final String ADDRESS_PARAM = "IPRS_IP_ADDRESS";
    private static final String REMOTE_IP_VALVE = "org.apache.catalina.valves.RemoteIpValve";

    public static JSONObject getSettings() {
        JSONObject settings = new JSONObject();
        settings.put("IS_ENABLED", Boolean.parseBoolean(CommonUtil.getProductParamValue(ENABLED_PARAM)));
        settings.put("IS_ALLOWED_IPS", Boolean.parseBoolean(CommonUtil.getProductParamValue(ALLOWED_PARAM, "true")));
        settings.put("IP_ADDRESS", CommonUtil.getProductParamValue(ADDRESS_PARAM, ""));
        return settings;
    }

    /**
     * The values of the column (HOST, PORT ...) of every integrated product (ADSProductDetails).
     */
    public static JSONArray getProductDetails(String columnName) {
        JSONArray values = new JSONArray();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails", (Criteria) null);
            Iterator it = dataObject.getRows("ADSProductDetails");
            while (it.hasNext()) {
                Object value = ((Row) it.next()).get(columnName);
                if (value != null) {
                    values.put(value);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while reading the product details", e);
        }
        return values;
    }

    /**
     * Makes Tomcat take the client address from X-Forwarded-For (set by the reverse proxy), by
     * adding the RemoteIpValve to the Host of conf/server.xml; takes effect at the next start.
     */
    public static boolean enableRemoteIPValve() {
        File serverXml = new File(System.getProperty("server.home", "."), "conf" + File.separator + "server.xml");
        if (!serverXml.exists()) {
            logger.info("server.xml not found: " + serverXml);
            return false;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(serverXml);
            NodeList valves = document.getElementsByTagName("Valve");
            for (int i = 0; i < valves.getLength(); i++) {
                if (REMOTE_IP_VALVE.equals(((Element) valves.item(i)).getAttribute("className"))) {
                    return true;
                }
            }
            NodeList hosts = document.getElementsByTagName("Host");
            if (hosts.getLength() == 0) {
                return false;
            }
            Element valve = document.createElement("Valve");
            valve.setAttribute("className", REMOTE_IP_VALVE);
            valve.setAttribute("remoteIpHeader", "X-Forwarded-For");
            valve.setAttribute("protocolHeader", "X-Forwarded-Proto");
            hosts.item(0).appendChild(valve);
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(serverXml));
            logger.info("RemoteIpValve added to server.xml");
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to add the RemoteIpValve", e);
            return false;
        }
    }
}
