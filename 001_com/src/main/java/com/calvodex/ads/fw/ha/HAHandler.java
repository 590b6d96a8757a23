/*
 * Holds the cluster (master/slave failover) setup for the product. Whether failover is installed
 * comes from a module start/stop XML that must list a processor named FOS, and this node's role
 * comes from the FOS properties file. Per-product cluster settings live in ADSHAConfiguration
 * rows, which saveSettings creates or removes around calls to HAClusterHandler. A second group
 * coordinates two nodes: an HA_DB_CHANGE_OWNER product parameter and the FOSNodeDetails and
 * ServerStatus rows decide which node may change the database. main tears the whole setup down
 * from the command line.
 */
package com.calvodex.ads.fw.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless static helper class; it extends HAConstants so that getFilePath and the HA_MSSP,
 * HA_FOS and HA_PERSIST_CONF names can be used unqualified.
 */
public class HAHandler extends HAConstants{
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * A single worker thread, so license reloads submitted by restoreHASetup run one at a time, in
	 * the order they were submitted, off the caller's thread.
	 */
	public static ExecutorService hALicenseInvokeThread = Executors.newFixedThreadPool(1);
	
    /**
     * Returns true when the module file exists and any ModuleStartStopProcessor element has
     * PROCESSOR_NAME equal to FOS, ignoring case. A missing file, no match or any parse error
     * gives false. getHAServerType and main call this method, so the file is parsed again on every
     * call.
     */
    public static boolean isHAEnabled() { //No i18n
    	try {
			File mssp = new File(getFilePath(HA_MSSP));
			if(mssp.exists()) {
				DocumentBuilderFactory docBF = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs while reading the config file
				docBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder docB = docBF.newDocumentBuilder();
				Document doc = docB.parse(mssp);
				NodeList nodeList = doc.getElementsByTagName("ModuleStartStopProcessor");
				for (int i = 0; i < nodeList.getLength(); i++) {
					// getNamedItem returns null when the element has no PROCESSOR_NAME attribute,
					// and the null check lets the loop move on to the next element.
					Node processNode = nodeList.item(i).getAttributes().getNamedItem("PROCESSOR_NAME");
					if (processNode != null && processNode.getNodeValue().equalsIgnoreCase("FOS")) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAHandler.isHAEnabled() ->"+e.getMessage());
			return false;
        }
    }
	
    /**
     * Per-product check that reads the STATUS string getSettings writes: "true" only when an
     * ADSHAConfiguration row exists for the product. If getSettings failed before STATUS was put,
     * getString throws, the error is logged and the result stays false.
     */
    public static boolean isHAEnabled(String productName) { //No i18n
    	boolean isEnabled = false;
    	try {
    		JSONObject settings = getSettings(productName);
    		isEnabled = Boolean.parseBoolean(settings.getString("STATUS"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAHandler.isHAEnabled() ->"+e.getMessage());
        }
		return isEnabled;
    }
    
    /**
     * Also true when HA is off, because getHAServerType then returns its MASTER default. It is
     * false when the role read from the file is null, since equalsIgnoreCase(null) is false.
     */
    public static boolean isMasterServer() {
    	return ("MASTER".equalsIgnoreCase(getHAServerType()));
    }
    
    /**
     * The role defaults to MASTER and is read from the FOS properties file only when isHAEnabled
     * is true and that file exists. If the file lacks ha.server, getProperty returns null and so
     * does this method. Read errors are logged and leave the value as it was before the error.
     */
    public static String getHAServerType() {
    	String haServer = "MASTER";
    	if(isHAEnabled()) {
	    	FileInputStream fosFileStream = null;
	    	try {
	    		File fosFile = new File(getFilePath(HA_FOS));
	    		if(fosFile.exists()) {    			
	    			Properties fosConf = new Properties();
	    			fosFileStream = new FileInputStream(new File(getFilePath(HA_FOS)));
	    			fosConf.load(fosFileStream);
	    			haServer = fosConf.getProperty("ha.server");
	    		}
	    	} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in HAHandler.getHAServerType() ->"+e.getMessage());				
			} finally {
				// Closing in finally releases the stream whether load succeeded or threw.
				if (fosFileStream != null) {
					try {
						fosFileStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
    	}
        return haServer;
    }
    
    /**
     * Prefers VIRTUAL_HOST_NAME and falls back to PUBLIC_IP when the name is absent or blank. For
     * example, a stored name of "  " trims to empty, so PUBLIC_IP is returned. With no row for the
     * product, settings has no PUBLIC_IP and getString throws to the caller.
     */
    public static String getVirtualHostName(String productName) throws Exception {
    	String publicIp = null;
    	JSONObject settings = getSettings(productName);
    	publicIp = settings.optString("VIRTUAL_HOST_NAME", null);
		if(publicIp == null || ("").equalsIgnoreCase(publicIp.trim())) { //No i18n
			publicIp = settings.getString("PUBLIC_IP");
		}
		return publicIp;
    }
    
    /**
     * Throws a JSONException to the caller when the product has no HA row, since getSettings then
     * puts no PUBLIC_IP.
     */
    public static String getPublicIp(String productName) throws Exception {
    	JSONObject settings = getSettings(productName);
    	return settings.getString("PUBLIC_IP");
    }
    
    /**
     * An IP counts as used when any product's ADSHAConfiguration row already holds it; only if
     * none does is the native ping asked. Any exception yields false.
     */
    public static boolean isPublicIpUsed(String publicIp) {    	
    	try {				
    		Criteria c = new Criteria(Column.getColumn("ADSHAConfiguration", "PUBLIC_IP"), publicIp, QueryConstants.EQUAL);
    		DataObject dataObject = CommonUtil.getPersistence().get("ADSHAConfiguration", c);
    		if (!dataObject.isEmpty()) {
    			return true;
    		}
    		return ADSNativeHandler.pingIP(publicIp);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAHandler.isPublicIpUsed() -> " + e);
		}
		return false;
    }
    
    /**
     * Builds a JSON snapshot for one product. HA_PRODUCT is put first, then STATUS "false" when no
     * row matches the product id, else STATUS "true" plus the stored columns. org.json drops a key
     * whose value is null, so null columns simply end up missing. Errors are logged, and the
     * object is returned with whatever was filled before the failure.
     */
    public static JSONObject getSettings(String productName) throws Exception { //No i18n
		JSONObject settings = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSHAConfiguration", "PRODUCT_ID"), CommonUtil.getProductId(productName), QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSHAConfiguration", c);
			settings.put("HA_PRODUCT", productName);
			if (dataObject.isEmpty()) {
				settings.put("STATUS", "false");
			} else {
				settings.put("STATUS", "true");
				// Only the first row matching the product id is read.
				Row r = dataObject.getFirstRow("ADSHAConfiguration");
				settings.put("CONFIG_ID", (Long) r.get("CONFIG_ID"));
				settings.put("PRODUCT_ID", (Long) r.get("PRODUCT_ID"));
				settings.put("MASTER_SERVER_NAME", (String) r.get("MASTER_SERVER_NAME"));
				settings.put("SLAVE_SERVER_NAME", (String) r.get("SLAVE_SERVER_NAME"));
				settings.put("PUBLIC_IP", (String) r.get("PUBLIC_IP"));
				settings.put("VIRTUAL_HOST_NAME", (String) r.get("VIRTUAL_HOST_NAME"));
				settings.put("COMMON_DB_NAME",(String) r.get("COMMON_DB_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, e.getMessage());
		}
		return settings;
	}
    
    /**
     * Toggles HA for settings.HA_PRODUCT: STATUS "false" disables, and any other string enables.
     * It adds PRODUCT_ID and USED_PUBLIC_IPS to the caller's object before passing it to
     * HAClusterHandler. The reply is an HAErrorHandler status message chosen by key, and any
     * exception gives the generic exception key.
     */
    public static JSONObject saveSettings(JSONObject settings) {
		DataObject dataObject = null;
		JSONObject statusMsg = new JSONObject();
		try {
			String productName = settings.getString("HA_PRODUCT");
			Long productId = CommonUtil.getProductId(productName);
			settings.put("PRODUCT_ID", productId);
			settings.put("USED_PUBLIC_IPS", getUsedPublicIps());
			Criteria c = new Criteria(Column.getColumn("ADSHAConfiguration", "PRODUCT_ID"), productId, QueryConstants.EQUAL);			
			dataObject = CommonUtil.getPersistence().get("ADSHAConfiguration", c);
			
			// STATUS must be a JSON string; a boolean value fails this cast and ends in the catch
			// block with the exception message.
			String status = (String) settings.get("STATUS");
			if ("false".equalsIgnoreCase(status)) {
				if (!dataObject.isEmpty()) {
					// The disable path runs only when a row exists. The row is removed only after
					// the cluster reports CLUSTER_STATUS "success", so a failed teardown keeps the
					// stored configuration.
					statusMsg = HAClusterHandler.disableCluster(settings);
					if(statusMsg.getString("CLUSTER_STATUS").equalsIgnoreCase("success")) {
						// An integrated product that is not the parent tells its parent about the
						// disable before its own row is deleted.
						if(CommonUtil.isProductIntegrated() && !CommonUtil.isParentProduct()) {
							HAClusterHandler.notifyParent(settings, false);
						}
						removeHASettings(productName);
						// When the target product is not the running product, the removal is also
						// sent to that product through HAClusterHandler.
						if(!productName.equalsIgnoreCase(CommonUtil.getProductName())) {
							HAClusterHandler.removeHASettings(settings);  // On the point product side
						}
						statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_settings_disabled"); // No i18n
					}
					else {
						statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_settings_not_disabled"); // No i18n
					}
				} else {
					statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_settings_already_disabled"); // No i18n
				}
			} else {
				if (dataObject.isEmpty()) {					
					// The enable path runs only when no row exists yet. Any CLUSTER_STATUS other
					// than "error" counts as success, and only then is the row written and peers
					// told.
					statusMsg = HAClusterHandler.enableCluster(settings);
					if(!statusMsg.getString("CLUSTER_STATUS").equalsIgnoreCase("error")) {
				    	updateHASettings(settings);
				    	// The parent is notified only from the master node, and only for an
				    	// integrated child product.
				    	if(CommonUtil.isProductIntegrated() && !CommonUtil.isParentProduct() && isMasterServer()) {
				    		HAClusterHandler.notifyParent(settings, true);
				    	}
				    	if(!productName.equalsIgnoreCase(CommonUtil.getProductName())) {
				    		HAClusterHandler.updateHASettings(settings);  // On the point product side
				    	}
						statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_settings_configured"); // No i18n
					}
					else {
						statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_settings_not_configured"); // No i18n
					}
				} else {
					statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_settings_already_configured"); // No i18n
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			statusMsg = HAErrorHandler.getStatusMsg(null, "ads_admin_product_settings_ha_exception"); // No i18n
			logger.log(Level.SEVERE, e.getMessage());
		}
		return statusMsg;
	}
    
    /**
     * Inserts a row for the product when none exists; otherwise it overwrites the first matching
     * row. VIRTUAL_HOST_NAME and COMMON_DB_NAME are set only when present in settings, so an
     * update without them keeps the stored values. COMMON_DB_NAME takes DB_CONF.DB_TYPE. A missing
     * HA_PRODUCT or DB_TYPE throws to the caller.
     */
    public static void updateHASettings(JSONObject settings) throws Exception { //No i18n
		Row r = null;
		boolean isUpdate = false;
		DataObject dataObject = null;
		Long productId = CommonUtil.getProductId(settings.getString("HA_PRODUCT"));
		Criteria c = new Criteria(Column.getColumn("ADSHAConfiguration", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
		dataObject = CommonUtil.getPersistence().get("ADSHAConfiguration", c);
		if (dataObject.isEmpty()) {
			dataObject = CommonUtil.getPersistence().constructDataObject();
			r = new Row("ADSHAConfiguration");
		} else {
			isUpdate = true;
			r = dataObject.getFirstRow("ADSHAConfiguration");
		}
		// PRODUCT_ID is set on both paths because a freshly built row has no value for it yet.
		r.set("PRODUCT_ID", productId);
		r.set("MASTER_SERVER_NAME", (String) settings.get("MASTER_SERVER_NAME"));
		r.set("SLAVE_SERVER_NAME", (String) settings.get("SLAVE_SERVER_NAME"));
		r.set("PUBLIC_IP", (String) settings.get("PUBLIC_IP"));
		if (settings.has("VIRTUAL_HOST_NAME")) {
			r.set("VIRTUAL_HOST_NAME", (String) settings.get("VIRTUAL_HOST_NAME"));
		}
		if (settings.has("DB_CONF")) {
			JSONObject dbConf = settings.getJSONObject("DB_CONF");
			r.set("COMMON_DB_NAME", dbConf.getString("DB_TYPE"));
		}
		if (isUpdate) {
			dataObject.updateRow(r);
			CommonUtil.getPersistence().update(dataObject);
		} else {
			dataObject.addRow(r);
			CommonUtil.getPersistence().add(dataObject);
		}
    }
    
    /**
     * Deletes the product's rows and does nothing when there are none. deleteRows only marks them
     * in the data object; update writes the deletion.
     */
    public static void removeHASettings(String productName) throws Exception {
    	Long productId = CommonUtil.getProductId(productName);
    	Criteria c = new Criteria(Column.getColumn("ADSHAConfiguration", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
    	DataObject dataObject = CommonUtil.getPersistence().get("ADSHAConfiguration", c);
    	if (!dataObject.isEmpty()) {
    		dataObject.deleteRows("ADSHAConfiguration", c);
			CommonUtil.getPersistence().update(dataObject);
		} 
    }
    
    /**
     * A null criteria selects every FOSNodeDetails row, so all node records are cleared. Failures
     * are only logged.
     */
    public static void flushFOSNodeDetails() {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("FOSNodeDetails", (Criteria) null);
			dataObject.deleteRows("FOSNodeDetails", (Criteria) null);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
    }
    
    /**
     * Clears this node's DB-change ownership first. When the module file exists, it rebuilds
     * connection settings from server.xml, tears down the cluster if no HA row is stored, or
     * restarts the slave when this node is master and the slave is up. It then reloads the license
     * in the background and writes the poll protocol and port into the FOS file. Any exception
     * stops the remaining steps and is logged.
     */
    public static void restoreHASetup() {
    	try { 
    		stopDBChange();
    		String productName = CommonUtil.getProductName();
    		JSONObject settings = HAHandler.getSettings(productName);
    		File msspFile = new File(HAHandler.getFilePath(HA_MSSP));
    		if(msspFile.exists()) {
        		XMLHandler serverXml = new XMLHandler("server.xml");  // NO OUTPUTENCODING
        		JSONObject serverSettings = serverXml.getConnectionSettings();
        		// SSL "TRUE" selects https with the HTTPS port, otherwise http with the HTTP port.
        		// For example, SSL "true" with HTTPS "8443" gives https and 8443. A non-numeric
        		// port throws here and skips everything after.
        		String protocol = ("TRUE".equalsIgnoreCase(serverSettings.getString("SSL")) ? "https" : "http");
        		int port =  Integer.parseInt(("TRUE".equalsIgnoreCase(serverSettings.getString("SSL")) ? serverSettings.getString("HTTPS") : serverSettings.getString("HTTP"))); // NO OUTPUTENCODING
        		// Master and slave get the same protocol and port taken from this node's
        		// server.xml.
        		settings.put("MASTER_SERVER_PROTOCOL", protocol);
        		settings.put("MASTER_SERVER_PORT", port);
        		settings.put("SLAVE_SERVER_PROTOCOL", protocol);
        		settings.put("SLAVE_SERVER_PORT", port);
        		// Passing null makes getContextPathValue read the context path from server.xml
        		// instead of a request.
        		settings.put("SERVER_CONTEXT_PATH", getContextPathValue(null));
        		
        		String haServer = HAHandler.getHAServerType();
        		// STATUS "false" means getSettings found no row for the product, so the cluster
        		// and the node records left behind are removed.
        		if(settings.getString("STATUS").equalsIgnoreCase("false")) {
        			HAClusterUtil.deleteCluster(haServer, settings);
        			HAHandler.flushFOSNodeDetails();
        		}
        		else if(haServer.equalsIgnoreCase("MASTER") && HAClusterHandler.isServerUp("SLAVE", settings)) {
    				HAClusterHandler.isServerUp("MASTER", settings);
    				settings.put("RESTART_SLAVE", true);
    				HAClusterHandler.restartServer(settings);
    			}
        		
        		// Runs on the shared single-thread pool, so this method returns without waiting;
        		// exceptions are printed inside the worker and never reach the caller.
        		hALicenseInvokeThread.execute(new Runnable(){
    				@Override
        			public void run() {
    					try {
    						Wield wield = Wield.getInstance();
    						wield.reloadXmlFile();
    						wield.validateInvoke(wield.getProductName());
    					} 
            			catch(Exception e){
            				e.printStackTrace();
            			}
            		}
            	});
        		
        		JSONObject fosDetails = new JSONObject();
    			// The poll protocol is stored upper-cased, for example "https" becomes "HTTPS".
    			fosDetails.put("http.poll.protocol", protocol.toUpperCase());
    			fosDetails.put("http.poll.connectorport", port);
    			
    			CommonUtil.updateProperties(HAHandler.getFilePath(HA_FOS), fosDetails);
    		}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAHandler.restoreHASetup() -> "+e);
		}
    }
    
    /**
     * Picks the products flagged IS_INTEGRATED from a map keyed by product id strings and orders
     * them by numeric id. For example, keys "12", "3" and "7" come out as 3, 7, 12, where a string
     * sort would give "12", "3", "7". A key that is not a number throws NumberFormatException to
     * the caller. Products lacking the flag, or with it false, are skipped.
     */
    public static JSONArray getIntegratedProducts() throws Exception { //No i18n
    	JSONArray haProducts = new JSONArray();
    	JSONObject productDetails = JumpToHandler.getProductSettingsWOP();
    	Iterator it = productDetails.keys();
    	ArrayList<Long> priority = new ArrayList<Long>();
    	while(it.hasNext()) {
    		String key = (String)it.next();
    		JSONObject product = productDetails.getJSONObject(key);
    		if(product.has("IS_INTEGRATED") && product.getBoolean("IS_INTEGRATED")) {
	    		priority.add(Long.parseLong(key));
    		}
    	}
    	if(priority.size() > 0) {
	    	Collections.sort(priority);
	    	for(Long pId : priority) {
	    		haProducts.put(productDetails.getJSONObject(pId.toString()));
	    	}
    	}
    	return haProducts;
    }
    
    /**
     * Copies every column of the first ADSHAFileReplication row into the result. With no row, the
     * result holds only IS_REPLICATION_ENABLED false. Errors are logged and leave a partial or
     * empty object.
     */
    public static JSONObject getFileReplicationSettings() {
    	JSONObject fileRep = new JSONObject();
    	try {
    		DataObject dataObject = CommonUtil.getPersistence().get("ADSHAFileReplication", (Criteria)null);
    		if (!dataObject.isEmpty()) {
	    		Row r = dataObject.getFirstRow("ADSHAFileReplication");
				List<String> cols = r.getColumns();
				for(String col:cols) {
					fileRep.put(col, r.get(col));
				}
    		}
    		else {
    			fileRep.put("IS_REPLICATION_ENABLED", false);
    		}
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "Exception in HAHandler.getFileReplicationSettings() -> "+e);
    	}
    	return fileRep;    	
    }
    
    /**
     * Lists the PUBLIC_IP of every configured product, whatever the product; saveSettings passes
     * this list to the cluster handler as USED_PUBLIC_IPS. Errors give an empty or partial array.
     */
    public static JSONArray getUsedPublicIps() {
    	JSONArray publicIpList = new JSONArray();
    	try {
    		DataObject dataObject = CommonUtil.getPersistence().get("ADSHAConfiguration", (Criteria)null);
    		if (!dataObject.isEmpty()) {
	    		Iterator it = dataObject.getRows("ADSHAConfiguration");
	    		while (it.hasNext()) {
	    			Row r = (Row)it.next();
	    			publicIpList.put((String) r.get("PUBLIC_IP"));
	    		}
    		}
    	} catch (Exception e) {
    		logger.log(Level.SEVERE, "Exception in HAHandler.getUsedPublicIps() -> "+e);
    	}
    	return publicIpList;    	
    }
    
    /**
     * Looks up the running product's id through DataAccess. It returns 0 when no ADSProducts row
     * matches or the query fails, and the HA_DB_CHANGE_OWNER queries below then use 0.
     */
    public static Long getProductId() {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.EQUAL); //No I18N
			DataObject dataObject = DataAccess.get("ADSProducts", c); //No I18N
			if(!dataObject.isEmpty()){
				Row r = dataObject.getFirstRow("ADSProducts"); //No I18N
				return (Long) r.get("PRODUCT_ID"); //No I18N
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0L; //No I18N
	}
    
    /**
     * Records this node's role as the HA_DB_CHANGE_OWNER parameter, which canMakeDBChange compares
     * against. stopDBChange removes it, and restoreHASetup calls stopDBChange first. Failures are
     * only printed.
     */
    public static void startDBChange(){
		try {
			DataObject dataObject = DataAccess.constructDataObject();
			Row r = new Row("ADSProductParams"); //No I18N
			r.set("PRODUCT_ID", HAHandler.getProductId()); //No I18N
			r.set("PARAM_NAME", "HA_DB_CHANGE_OWNER"); //No I18N
			r.set("PARAM_VALUE", HAHandler.getHAServerType()); //No I18N
			dataObject.addRow(r);
			DataAccess.update(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Deletes the owner parameter for this product id; a failure is logged at INFO and otherwise
     * ignored.
     */
    public static void stopDBChange(){
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "HA_DB_CHANGE_OWNER", QueryConstants.EQUAL); //No I18N
			c = c.and(new Criteria(Column.getColumn("ADSProductParams", "PRODUCT_ID"), HAHandler.getProductId(), QueryConstants.EQUAL)); //No I18N
			DataAccess.delete(c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to delete the HA_DB_CHANGE_OWNER Param : " + e.getMessage()); //No I18N
		}
	}
    
    /**
     * When an owner parameter exists, a change is allowed only if this node's role equals it,
     * ignoring case. When none exists, a change is allowed unless the other node in FOSNodeDetails
     * has a higher build. For example, own 5400 against other 5500 gives false, and equal builds
     * give true. Build numbers that do not parse throw NumberFormatException, which this method
     * does not catch.
     */
    public static boolean canMakeDBChange(){
		String DBChangeOwner = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "HA_DB_CHANGE_OWNER", QueryConstants.EQUAL); //No I18N
			c = c.and(new Criteria(Column.getColumn("ADSProductParams", "PRODUCT_ID"), HAHandler.getProductId(), QueryConstants.EQUAL)); //No I18N
			DataObject dataObject = DataAccess.get("ADSProductParams", c); //No I18N
			if(!dataObject.isEmpty()){
				// getRow returns the first matching row, so only one owner value is read.
				DBChangeOwner = (String)(dataObject.getRow("ADSProductParams")).get("PARAM_VALUE"); //No I18N
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(DBChangeOwner == null) { //No I18N
			Properties otherNodeDetails = HAHandler.getOtherNodeDetails();
			if(otherNodeDetails != null) {
				int buildNumber = Integer.parseInt(CommonUtil.getBuildNumber());
				int otherNodeBuildNumber =  Integer.parseInt(otherNodeDetails.getProperty("NODE_BUILD_NUMBER"));
				if(otherNodeBuildNumber > buildNumber) {
					return false;
				}
			}
			return true;
		}
		else {
			return HAHandler.getHAServerType().equalsIgnoreCase(DBChangeOwner);
		}
	}
    
    /**
     * Returns the first FOSNodeDetails row whose IP is not this host, as NODE_IP, NODE_STATUS and
     * NODE_BUILD_NUMBER strings. It gives null when no such row exists or on any error, including
     * a null IP or status, which Properties.setProperty rejects.
     */
    public static Properties getOtherNodeDetails() {
		Properties otherNode = null;
		try {
			DataObject nodeDetails = DataAccess.get("FOSNodeDetails", (Criteria) null);
			if(!nodeDetails.isEmpty()) {
				Iterator<Row> it = nodeDetails.getRows("FOSNodeDetails");
				while(it.hasNext()) {
					Row node = it.next();
					String nodeIp = (String)node.get("IP");
					String nodeStatus = (String)node.get("STATUS");
					if(!CommonUtil.isSameHost(nodeIp)) {
						otherNode = new Properties();
						otherNode.setProperty("NODE_IP", nodeIp);
						otherNode.setProperty("NODE_STATUS", nodeStatus);
						otherNode.setProperty("NODE_BUILD_NUMBER", node.get("BUILD_NUMBER").toString());
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			otherNode = null;
		}
		return otherNode;
	}
    
    /**
     * Sets BUILD_NUMBER on every row whose IP is this host and writes only when at least one row
     * matched; with no rows nothing is written.
     */
    public static void updateBuildNumber(int buildNumber) {
		try {
			boolean update = false;
			DataObject dataObject = DataAccess.get("FOSNodeDetails",(Criteria)null); //No I18N
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows("FOSNodeDetails"); //No I18N
				while(it.hasNext()) {
					Row r = (Row)it.next();
					String nodeIp = (String)r.get("IP"); //No I18N
					if(CommonUtil.isSameHost(nodeIp)) {
						r.set("BUILD_NUMBER", buildNumber); //No I18N
						dataObject.updateRow(r);
						update = true;
					}
				}
				if(update == true) {
					DataAccess.update(dataObject);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * With otherNode true, STATUS 6 goes on every ServerStatus row for another host; with false,
     * on this host's rows only. The change is written only when some row was modified.
     */
    public static void preventNodeStartup(boolean otherNode) {
		try {
			boolean update = false;
			DataObject dataObject = DataAccess.get("ServerStatus",(Criteria)null); //No I18N
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows("ServerStatus"); //No I18N
				while(it.hasNext()) {
					Row r = (Row)it.next();
					String node = (String)r.get("SERVERNAME"); //No I18N
					if(otherNode == true && !CommonUtil.isSameHost(node)) {
						r.set("STATUS", 6); //No I18N
						dataObject.updateRow(r);
						update = true;
					}
					else if(otherNode == false && CommonUtil.isSameHost(node)) {
						r.set("STATUS", 6); //No I18N
						dataObject.updateRow(r);
						update = true;
					}
				}
				if(update == true) {
					DataAccess.update(dataObject);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * SERVER_TYPE "BOTH" installs on master then slave, and the slave is tried even if the master
     * fails. Any value other than BOTH or MASTER is treated as SLAVE. Success keys go under
     * sSTATUS and failure keys under eSTATUS. A mixed result names the side that failed. An
     * exception leaves the object empty or partly filled.
     */
    public static JSONObject installService(JSONObject settings) {
    	JSONObject installStatus = new JSONObject();
    	try {
    		String serverType = settings.getString("SERVER_TYPE");
    		if(serverType.equalsIgnoreCase("BOTH")) {
				boolean masterStatus = HAClusterHandler.installService("MASTER", settings);
				boolean slaveStatus = HAClusterHandler.installService("SLAVE", settings);
				installStatus.put("HA_MASTER_INSTALL_STATUS", masterStatus);
				installStatus.put("HA_SLAVE_INSTALL_STATUS", slaveStatus);
				if(masterStatus && slaveStatus) {
					installStatus.put("sSTATUS", "ads_admin_product_settings_ha_service_success");
				}
				else if(!masterStatus && !slaveStatus) {
					installStatus.put("eSTATUS", "ads_admin_product_settings_ha_service_failure");
				}
				else {
					installStatus.put("eSTATUS",(!masterStatus ? 
							"ads_admin_product_settings_ha_master_service_failure" : 
								"ads_admin_product_settings_ha_slave_service_failure"));
				}
			}
			else if(serverType.equalsIgnoreCase("MASTER")) {
				boolean masterStatus = HAClusterHandler.installService("MASTER", settings);
				if(masterStatus) {
					installStatus.put("sSTATUS", "ads_admin_product_settings_ha_master_service_success");
				}
				else {
					installStatus.put("eSTATUS", "ads_admin_product_settings_ha_master_service_failure");
				}
			}
    		else {
    			boolean slaveStatus = HAClusterHandler.installService("SLAVE", settings);
    			if(slaveStatus) {
    				installStatus.put("sSTATUS", "ads_admin_product_settings_ha_slave_service_success");
				}
				else {
					installStatus.put("eSTATUS", "ads_admin_product_settings_ha_slave_service_failure");
				}
    		}
    	}
    	catch(Exception e) {
    		logger.log(Level.INFO, "Unable to Install Service" + e.getMessage());
    	}
    	return installStatus;
    }
    
    /**
     * Same branching as installService, but only the sSTATUS or eSTATUS key is returned, without
     * the per-node booleans.
     */
    public static JSONObject updateServiceCredentials(JSONObject settings) {
    	JSONObject installStatus = new JSONObject();
    	try {
    		String serverType = settings.getString("SERVER_TYPE");
    		if(serverType.equalsIgnoreCase("BOTH")) {
				boolean masterStatus = HAClusterHandler.updateServiceCredentials("MASTER", settings);
				boolean slaveStatus = HAClusterHandler.updateServiceCredentials("SLAVE", settings);
				if(masterStatus && slaveStatus) {
					installStatus.put("sSTATUS", "ads_admin_product_settings_ha_service_privilege_success");
				}
				else if(!masterStatus && !slaveStatus) {
					installStatus.put("eSTATUS", "ads_admin_product_settings_ha_service_privilege_failure");
				}
				else {
					installStatus.put("eSTATUS",(!masterStatus ? 
							"ads_admin_product_settings_ha_master_service_privilege_failure" : 
								"ads_admin_product_settings_ha_slave_service_privilege_failure"));
				}
			}
			else if(serverType.equalsIgnoreCase("MASTER")) {
				boolean masterStatus = HAClusterHandler.updateServiceCredentials("MASTER", settings);
				if(masterStatus) {
					installStatus.put("sSTATUS", "ads_admin_product_settings_ha_master_service_privilege_success");
				}
				else {
					installStatus.put("eSTATUS", "ads_admin_product_settings_ha_master_service_privilege_failure");
				}
			}
    		else {
    			boolean slaveStatus = HAClusterHandler.updateServiceCredentials("SLAVE", settings);
    			if(slaveStatus) {
    				installStatus.put("sSTATUS", "ads_admin_product_settings_ha_slave_service_privilege_success");
				}
				else {
					installStatus.put("eSTATUS", "ads_admin_product_settings_ha_slave_service_privilege_failure");
				}
    		}
    	}
    	catch(Exception e) {
    		logger.log(Level.INFO, "Unable to updateServiceCredentials - >" + e.getMessage());
    	}
    	return installStatus;
    }
    
    /**
     * Sends MTCALL=notifyParentProduct with STATUS true to the named product's ADSHACluster
     * servlet. The reply is only logged and nothing is returned. Connection or parse errors are
     * logged at INFO.
     */
    public static void getIntegratedProductSettings(String productName) {
    	try {
    		String url = CommonUtil.getProductURL(productName) + "/servlet/ADSHACluster";
			String params = "MTCALL=notifyParentProduct";
			params += "&PRODUCT_NAME=" + productName;
			params += "&STATUS=" + String.valueOf(true);
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			if(response.getString("STATUS").equalsIgnoreCase("success")) {
				logger.log(Level.SEVERE, "Point product notified success");
			}
			else {
				logger.log(Level.SEVERE, "Parent Product Not updated");
			}
    	}	
    	catch(Exception e) {
    		logger.log(Level.INFO, "Unable to fetch details from point product");
    	}
    }
    
    /**
     * Command-line teardown. It sets the product home from server.home and exits with 0 at once
     * when HA is not installed. It then starts standalone persistence, continuing even if that
     * fails, and reverts the cluster, database rows and files. It exits with 0 whatever happened.
     */
    public static void main(String[] args) {
    	HAConstants.setProductHome(System.getProperty("server.home"));
    	if(!isHAEnabled()) {
    		logger.log(Level.INFO, "HA setup is not installed.");
    		ConsoleOut.println("HA setup is not installed.");
    		System.exit(0);
    	}
    	logger.log(Level.INFO, "Starting to remove HA Setup");
   	 	StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
        try {
			standAlonePersistence.startServer();
		} catch (Exception e) {
			logger.log(Level.INFO, " Cannot start the server");
		}
    	try {
    		logger.log(Level.INFO, " Reverting file changes");
    		Properties props = new Properties();
			XMLHandler serverXml = new XMLHandler("server.xml");  // NO OUTPUTENCODING
			JSONObject serverSettings = serverXml.getConnectionSettings();
			String protocol = ("TRUE".equalsIgnoreCase(serverSettings.getString("SSL")) ? "https" : "http");
			int port =  Integer.parseInt(("TRUE".equalsIgnoreCase(serverSettings.getString("SSL")) ? serverSettings.getString("HTTPS") : serverSettings.getString("HTTP"))); // NO OUTPUTENCODING
			
			String productName = CommonUtil.getProductName();
			JSONObject settings = HAHandler.getSettings(productName);
			// STATUS is forced to "false" so the teardown calls treat HA as disabled, whatever is
			// stored.
			settings.put("STATUS", "false");
			settings.put("MASTER_SERVER_PROTOCOL", protocol);
			settings.put("MASTER_SERVER_PORT", port);
			settings.put("SLAVE_SERVER_PROTOCOL", protocol);
			settings.put("SLAVE_SERVER_PORT", port);
			settings.put("SERVER_CONTEXT_PATH", getContextPathValue(null));
			
			// The role is read now, while the FOS file still exists; that file is deleted at the
			// end.
			String server = HAHandler.getHAServerType();
			HAClusterUtil.deleteCluster(server, settings);
			HAHandler.flushFOSNodeDetails();
			
			// Peers are told only for an integrated product whose node is up. Child products are
			// always told, and the parent only when this product is not the parent.
			if(CommonUtil.isProductIntegrated()) {
				if(HAClusterHandler.isServerUp(server, settings)) {
					HAClusterHandler.notifyChildProducts(server, "ads_admin_product_settings_ha_disabled", settings);
					if(!CommonUtil.isParentProduct()) {
						HAClusterHandler.notifyParent(settings, false);
					}
				}
			}
    		// The stored row is removed after the cluster and node records are gone.
    		removeHASettings(productName);
    		
    		String homeDir = System.getProperty("server.home");
    		logger.log(Level.INFO, homeDir);
    		String confFileName = homeDir + File.separator + "conf" + File.separator + "product_detail.conf";
       	 	props.setProperty("HOST", InetAddress.getLocalHost().getHostName());
       	 	// isHAEnabled is evaluated after deleteCluster has run, so it reflects the module file
       	 	// as it is at this point.
       	 	props.setProperty("IS_HA_ENABLED", Boolean.toString(HAHandler.isHAEnabled()));
       	    StartupUtil.storeProperties(props, confFileName);
       	    // Switches the StartDBServer setting in the persistence configuration from true to
       	    // false.
       	    HAClusterUtil.updateLineInFile(getFilePath(HA_PERSIST_CONF), "<configuration name=\"StartDBServer\" value=\"true\"/>", "<configuration name=\"StartDBServer\" value=\"false\"/>");
       	    // File sharing is removed only on the master. The share name is the product name with
       	    // its spaces removed, for example "My Product" becomes "MyProduct".
       	    if(server.equalsIgnoreCase("MASTER")) {
       	    	String shareName = CommonUtil.getProductName().replace(" ", ""); //No i18n
       	    	HAClusterUtil.disableFileSharing(shareName);
           	}
       	    // The public IP is read from the wrapper first, then passed back with false to
       	    // editPublicIpInWrapper.
       	    String publicIp = HAClusterUtil.getPublicIpFromWrapper();
       	    HAClusterUtil.editPublicIpInWrapper(false, publicIp);
       	    File fosConfFile = new File(getFilePath(HA_FOS));
       	    if(fosConfFile.exists()) {
       	    	fosConfFile.delete();
       	    }
    	} 
    	catch (Exception e) {
    		// Any failure skips the remaining revert steps; the process still logs completion and
    		// exits with 0.
    		logger.log(Level.INFO, " Reverting File changes partially completed" + e.getMessage());
        }
    	logger.log(Level.INFO, "HA Setup removal completed");
    	ConsoleOut.println("HA Setup removal completed");
    	System.exit(0);
    }
    
    /**
     * Posts MTCALL=getFOSNodeDetails and the whole settings JSON to the ADSHACluster servlet under
     * settings.URL. It returns the parsed reply, or null when URL is missing or the call or parse
     * fails.
     */
    public static JSONObject getFOSNodeStatus(JSONObject settings) {
    	String mTCall = "getFOSNodeDetails";
    	JSONObject response = null;
    	try {
    		String url = settings.getString("URL") + "/servlet/ADSHACluster";
    		String params = "MTCALL="+mTCall;
    		params += "&SETTINGS="+settings.toString();
    		response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return response;
    }
    
    /**
     * Takes the context path from the request when one is given. Otherwise it reads it from the
     * server.xml context whose docBase matches the PRODUCT_DEFAULT_DOCBASE_VALUE parameter, and
     * returns null when that parameter is absent.
     */
    public static String getContextPathValue(HttpServletRequest request) {
    	String contextPath = null;
    	try {
    		if(request != null) {
    			contextPath = request.getContextPath();
    		}
    		else {
    			String productDocBase = CommonUtil.getProductParamValue("PRODUCT_DEFAULT_DOCBASE_VALUE");  // NO OUTPUTENCODING
    			if(productDocBase != null) {
    				XMLHandler serverXML = new XMLHandler("server.xml");  // NO OUTPUTENCODING
    				contextPath = serverXML.getContextPath("docBase", productDocBase, "path");
    			}
    		}
    		// An empty path becomes null, and every slash is stripped. For example, "/app" becomes
    		// "app" and "/a/b" becomes "ab". Errors are printed, and the value reached so far is
    		// returned.
    		contextPath = ("".equalsIgnoreCase(contextPath) ? null : contextPath); //No i18n
    		contextPath = (contextPath != null ? contextPath.replace("/", "") : contextPath); //No i18n
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return contextPath;
    }

}
