/*
 * Struts dispatch actions that save, read and act on high-availability settings for the running
 * product, writing each answer as JSON straight to the response. getMasterSettings works out the
 * master server's protocol, host and port, and each of the three dispatch actions starts from it.
 * saveSettings builds settings from request parameters or the stored ones and hands them to
 * HAHandler. On a configured or disabled result it refreshes reply URLs and rewrites the
 * UseLocalHost flags in the install's ProcessInfo.xml. getHASettings reports the settings and node
 * status, falling back to getConnection's direct probes.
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

public class HAAction extends DispatchAction{

	/**
	 * Keeps the last key the iterator yields and uses that entry; with a single key it is the only
	 * entry, and with no keys key stays null when passed to getJSONObject.
	 */
	private JSONObject getMasterSettings(HttpServletRequest request, String productName) throws Exception{
			JSONObject productDetails = JumpToHandler.getProductSettings(productName, request, false, false);
			Iterator it = productDetails.keys();
			String key = null;
			while(it.hasNext()){
				key = (String)it.next();
			}
			JSONObject masterSettings = productDetails.getJSONObject(key);
			if(productName.equalsIgnoreCase(CommonUtil.getProductName())){
				masterSettings.put("PROTOCOL", request.getScheme());
				masterSettings.put("HOST", request.getServerName());
				masterSettings.put("PORT", request.getServerPort());
			}
			String masterHost = (String) masterSettings.get("HOST");

			// A loopback name is swapped for this machine's host name, so the stored HOST is never
			// localhost or 127.0.0.1.
			if(masterHost.equalsIgnoreCase("localhost") || masterHost.equalsIgnoreCase("127.0.0.1")){
				masterHost = InetAddress.getLocalHost().getHostName();
			}
			masterSettings.put("HOST", masterHost);

		return masterSettings;
	}

	/**
	 * STATUS "true" builds fresh settings from request parameters plus the master host. Any other
	 * value, including none, reloads the stored settings so they can be saved as disabled.
	 */
	public ActionForward saveSettings(ActionMapping mapping,  ActionForm form , HttpServletRequest request, HttpServletResponse response) throws Exception {
			String productName = CommonUtil.getProductName();
			JSONObject settings = null;
			JSONObject masterSettings = getMasterSettings(request,productName);
			try {
				String status = request.getParameter("STATUS");
				if ("true".equalsIgnoreCase(status)) {
					// enable
					settings = new JSONObject();
					settings.put("MASTER_SERVER_NAME", masterSettings.getString("HOST"));
					settings.put("SLAVE_SERVER_NAME", request.getParameter("SLAVE_SERVER_NAME"));
					settings.put("SLAVE_ADMIN_NAME", request.getParameter("SLAVE_ADMIN_NAME"));
					settings.put("SLAVE_ADMIN_PASSWORD", request.getParameter("SLAVE_ADMIN_PASSWORD"));
					settings.put("PUBLIC_IP", request.getParameter("PUBLIC_IP"));
					if (request.getParameter("VIRTUAL_HOST_NAME") != null) {
						settings.put("VIRTUAL_HOST_NAME", request.getParameter("VIRTUAL_HOST_NAME"));
					}
				} else {
					// disabled
					settings = HAHandler.getSettings(productName);
				}
					// The slave's port and protocol are copied from the master, so both nodes are
					// recorded with one port and scheme.
					settings.put("MASTER_SERVER_PORT", masterSettings.getInt("PORT"));
					settings.put("MASTER_SERVER_PROTOCOL", masterSettings.getString("PROTOCOL"));
					settings.put("SLAVE_SERVER_PORT", masterSettings.getInt("PORT"));
					settings.put("SLAVE_SERVER_PROTOCOL", masterSettings.getString("PROTOCOL"));
					settings.put("STATUS", status);
					settings.put("HA_PRODUCT", productName);
		
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			
			// Reached only when the settings were built in full; a failure above is passed to the
			// caller.
			JSONObject statusMsg =  HAHandler.saveSettings(settings);
			// A configured result sets UseLocalHost to false and a disabled result sets it to
			// true. Any other message leaves reply URLs and the config file alone but is still
			// returned to the client.
			if(statusMsg.optString("MESSAGE").equalsIgnoreCase("ads_admin_product_settings_ha_settings_configured")){
				MSRestAPIHandler.updateReplyURLS();
				changeHostName("false");
			} else if (statusMsg.optString("MESSAGE").equalsIgnoreCase("ads_admin_product_settings_ha_settings_disabled")){
				MSRestAPIHandler.updateReplyURLS();
				changeHostName("true");
			}

			CommonUtil.setResponseText(response, statusMsg.toString());
			// The response text is already written, so no view is forwarded to.
			return mapping.findForward(null);
	}

	/**
	 * Edits ProcessInfo.xml under the install location in place: parse, change the matching
	 * attributes, then write the whole document back over the same file.
	 */
	private void changeHostName(String changeValue) throws Exception{

		try {
		String file = ProductHandler.INSTALL_LOCATION+"\\\\conf\\\\ProcessInfo.xml";
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities while parsing the config file
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

		Document doc = documentBuilder.parse(file);

		XPath xpath = XPathFactory.newInstance().newXPath();

		// Every element whose ParamName contains UseLocalHost gets its ParamValue set; an element
		// without that attribute would throw, and the error is passed to the caller.
		NodeList nodes = (NodeList) xpath.evaluate("//*[contains(@ParamName, 'UseLocalHost')]",
				doc, XPathConstants.NODESET);
		// An empty match list leaves the document unchanged, but it is still written back.
		for (int i =0; i < nodes.getLength(); i++ )
		{
			Node value=nodes.item(i).getAttributes().getNamedItem("ParamValue");
			value.setNodeValue(changeValue);
		}



		// A default transformer serialises the edited DOM with no output settings, so layout
		// follows the transformer's defaults.
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);

		StreamResult result = new StreamResult(new File(file));

		transformer.transform(source, result);
		}catch (Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The product comes from the HA_PRODUCT parameter. Its stored settings get RESTART_MASTER plus
	 * the master port and protocol, and any failure becomes {"status":"error"} instead of being
	 * thrown.
	 */
	public ActionForward restartServer(ActionMapping mapping,  ActionForm actionform , HttpServletRequest request, HttpServletResponse response)throws Exception{
			JSONObject status = new JSONObject();
			try{
				String productName = request.getParameter("HA_PRODUCT");
				JSONObject settings = HAHandler.getSettings(productName);
				settings.put("RESTART_MASTER",true);
				JSONObject masterSettings = getMasterSettings(request,productName);
				// PORT must hold an Integer here; another type makes the cast throw and the client
				// gets the error status.
				settings.put("MASTER_SERVER_PORT", ((Integer) masterSettings.get("PORT")).intValue());
				settings.put("MASTER_SERVER_PROTOCOL",(String) masterSettings.get("PROTOCOL"));
				HAClusterHandler.restartServer(settings);
				status.put("status","success");
				CommonUtil.setResponseText(response, status.toString());
			}catch(Exception e){
				status.put("status","error");
				CommonUtil.setResponseText(response, status.toString());
			}
			return mapping.findForward("null");
	}
	  /**
	   * Starts from the running product's master settings and adds HA_SETTINGS,
	   * HA_MASTER_SETTINGS, HA_SERVER_STATUS and the service flags, then writes the whole object
	   * as the response.
	   */
	  public ActionForward getHASettings(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			JSONObject product = getMasterSettings(request,CommonUtil.getProductName());
			String productName = product.getString("PRODUCT_NAME");
			// The value is discarded; the call only makes the request fail when PRODUCT_ID is
			// absent.
			product.getString("PRODUCT_ID");
			product.put("HA_SETTINGS", HAHandler.getSettings(productName));
			product.put("HA_MASTER_SETTINGS", getMasterSettings(request,productName));
			JSONObject serverStatus = HAHandler.getFOSNodeStatus(product);
			// Direct probes replace the reported status only when HA is enabled and either node's
			// status is missing.
			if((!serverStatus.has("MASTER_SERVER_STATUS") ||  !serverStatus.has("SLAVE_SERVER_STATUS") ) && product.getJSONObject("HA_SETTINGS").optString("STATUS").equalsIgnoreCase("true") ){
				serverStatus = getConnection(product);
			}
			product.put("HA_SERVER_STATUS", serverStatus);
			product.put("INSTALLED_AS_SERVICE", WrapperUtil.isInstalledAsService());
			product.put("RUNNING_AS_SERVICE", WrapperManager.isLaunchedAsService());
			CommonUtil.setResponseText(response,product.toString());
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		// Null is returned because the JSON has already been written to the response.
		return null;
	}

	public JSONObject getConnection(JSONObject product) throws Exception{
		JSONObject status = new JSONObject();
		String slaveServerURL = product.optString("PROTOCOL").toLowerCase()+"://"+product.optJSONObject("HA_SETTINGS").optString("SLAVE_SERVER_NAME").toLowerCase()+":"+product.optString("PORT");
		String masterServerURL = product.optString("PROTOCOL").toLowerCase()+"://"+product.optJSONObject("HA_SETTINGS").optString("MASTER_SERVER_NAME").toLowerCase()+":"+product.optString("PORT");

		// Each node is reported as serving when its connection test passes and as down otherwise.
		status.put("MASTER_SERVER_STATUS" , JumpToHandler.testConnection(masterServerURL) ? "serving" : "down");
		status.put("SLAVE_SERVER_STATUS" , JumpToHandler.testConnection(slaveServerURL) ? "serving" : "down");

		return status;
	}

}
