/*
 * Manages log forwarding settings in two ways: it either relays a request to another product
 * through RestAPI using that product's id, or it acts on the local forwarder profiles held by
 * LogForwardHandler. The relaying methods first check which products support centralized log
 * forwarding (ADSProducts and ADSFeatures rows), then pass each product reply through
 * setStatusMessage. The local methods return raw status keys, and the relaying side later turns
 * those into localized text. setStatusMessage and getMessage map error codes, message keys and
 * exception text to localized strings, stored under the key that the status value names. Each
 * successful relayed save also increments a per-product, per-type usage counter in
 * ADSLogForwardConfigAudit, which getTrackingAudit reports.
 */
package com.calvodex.ads.fw.logforward;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogForwardConfigHandler {

	/**
	 * One shared logger; all methods log progress and caught exceptions at INFO level.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Joined to a product display name to build the integration-page link used in the
	 * component_not_integrated message; for display name X it gives "#/admin?productName=X".
	 */
	private static final String INTEGRATIONTABENDPOINT = "#/admin?productName=";
	
	/**
	 * Relays a save to the product's SAVE_PRODUCT_LOGFORWARD_CONFIG call. HOST, PORT and TYPE are
	 * read with getString, so a missing one throws and is reported as eStatus. On success the
	 * product reply becomes the result, and the audit counter for this type is increased.
	 */
	public static JSONObject saveConfig(final JSONObject requestObj){

		logger.log(Level.INFO, "Inside saveConfig");
		
		JSONObject result = new JSONObject();

		try{
			
			String id = requestObj.optString("CONFIG_ID", null);
			String serverAddress = requestObj.getString("HOST");
			String port = requestObj.getString("PORT");
			String type = requestObj.getString("TYPE");
			String productName = requestObj.optString("PRODUCT_NAME", null);
			String isEnabled = requestObj.optString("IS_ENABLED", null);
			String forwarderName = requestObj.optString("FORWARDER_NAME", null);
			String configParamsString = requestObj.optString("PARAMS", null);
			String logCategories = requestObj.optString("CATEGORIES", null);
			String isMultipleConfigEnabled = requestObj.optString("isMultipleConfigEnabled", null);
			
			Properties params = new Properties();

			JSONObject configParams = new JSONObject();

			// PARAMS must be a JSON object string; if it is missing or does not parse, this throws
			// and the catch reports the exception message.
			configParams = new JSONObject(configParamsString);

			// A missing forwarder name stops the save here with save_config_error, before any
			// remote call.
			if (type == null || forwarderName == null) {
				setStatusMessage (result,"eStatus", "ads.admin.logforwarderconfig.error.save_config_error");
				return result;
			}

			if(id != null){
				params.setProperty("CONFIG_ID", id);
			}
			params.setProperty("HOST", serverAddress);
			params.setProperty("PORT", port);
			params.setProperty("TYPE", type);
			// IS_ENABLED must be present, because Properties rejects null values; a missing flag
			// throws and ends in the catch.
			params.setProperty("IS_ENABLED", isEnabled);
			params.setProperty("FORWARDER_NAME", forwarderName);
			if(isMultipleConfigEnabled != null){
				params.setProperty("isMultipleConfigEnabled", isMultipleConfigEnabled);
			}
			params.setProperty("PARAMS", configParams.toString());
			if(logCategories != null){
				params.setProperty("CATEGORIES", logCategories.toString());
			}
			// Relayed configs are always sent as default; the next three entries are request
			// options sent along with the config fields.
			params.setProperty("IS_DEFAULT", "true");
			
			params.setProperty("includeheaders", "false");
			params.setProperty("method", "post");
			params.setProperty("RESPONSE_TYPE", "json");
			
			RestAPI restAPI = new RestAPI();
			// The product name is resolved to a product id, which selects the remote product that
			// receives the call.
			restAPI.execute(CommonUtil.getProductId(productName), "SAVE_PRODUCT_LOGFORWARD_CONFIG", params);
			
			logger.log(Level.INFO,"API Call executed");
			logger.log(Level.INFO, restAPI.getResponseText());

			JSONObject apiResponse = restAPI.getResponseJSON();
			
			// An ERROR_CODE in the reply means failure, and its code text is mapped to a message;
			// otherwise the product's reply is returned as is.
			if(apiResponse.has("ERROR_CODE")){
				setStatusMessage (result,"eStatus",apiResponse.getString("ERROR_CODE"));
			}else{
				result = apiResponse ;
				// The reply's status value names the key that receives the localized statusMsg,
				// with productDisplayName as the message parameter. For example, status "sStatus"
				// and statusMsg save_success become sStatus: the localized save-success text.
				setStatusMessage (result, result.getString("status") , result.getString("statusMsg"),result.optString("productDisplayName"));
				// Only successful saves are counted in the audit.
				updateAudit(CommonUtil.getProductId(productName), type, forwarderName);
			}
			logger.log(Level.INFO, result.toString());
		}catch(Exception e){
			setStatusMessage (result,"eStatus", e.getMessage());
			logger.log(Level.INFO,"",e);
		}
		return result;
	}
	
	/**
	 * Saves a profile locally. It copies the fields, chooses the forwarder class by type, checks
	 * that the destination is reachable, optionally disables the other enabled forwarders, and
	 * stores the profile through LogForwardHandler. The result holds message keys rather than
	 * localized text, in the status, statusMsg and productDisplayName shape that saveConfig reads
	 * back.
	 */
	public static JSONObject saveProductConfig(final JSONObject requestObj){

		logger.log(Level.INFO, "Inside saveProductConfig");
		
		JSONObject result = new JSONObject();

		try{
			JSONObject config = new JSONObject();
			JSONObject configParams = new JSONObject();
			
			LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();
			
			// An empty CONFIG_ID is treated as absent, so no id is stored with the profile.
			if(requestObj.optString("CONFIG_ID", null) != null && !requestObj.optString("CONFIG_ID", null).equals("")){
				config.put("CONFIG_ID", requestObj.optString("CONFIG_ID", null));
			}
			
			String type = requestObj.optString("TYPE", null);
			config.put("HOST", requestObj.optString("HOST", null));
			config.put("PORT", requestObj.optString("PORT", null));
			config.put("TYPE", type);
			config.put("IS_DEFAULT", requestObj.optString("IS_DEFAULT", null));
			config.put("IS_ENABLED", requestObj.optString("IS_ENABLED", null));
			config.put("FORWARDER_NAME", requestObj.optString("FORWARDER_NAME", null));
			
			// TYPE is required: a missing type throws here. A product parameter can override the
			// implementation class; types other than syslog and splunk get no FORWARDER_CLASS.
			if (type.equals("syslog")) {
				String forwarderClass = CommonUtil.getProductParamValue("SYSLOG_FORWARDER_CLASS");
				if (forwarderClass != null){
					config.put("FORWARDER_CLASS", forwarderClass);
				} else {
					config.put("FORWARDER_CLASS", "com.calvodex.ads.fw.logforward.impl.SyslogForwarder");
				}
			} else if (type.equals("splunk")) {
				String forwarderClass = CommonUtil.getProductParamValue("SPLUNK_FORWARDER_CLASS");
				if (forwarderClass != null){
					config.put("FORWARDER_CLASS", forwarderClass);
				} else {
					config.put("FORWARDER_CLASS", "com.calvodex.ads.fw.logforward.impl.SplunkForwarder");
				}
			}
			
			configParams = new JSONObject(requestObj.optString("PARAMS", null));
			config.put("PARAMS", configParams);
			
			
			// Runs before anything is stored, so an unreachable destination leaves every profile
			// unchanged. Its HostNotFoundException message becomes statusMsg, which
			// setStatusMessage later maps to host_not_reachable. A null HOST is not kept in
			// config, so getString throws here.
			isValidLogForwarderProfile(config.getString("HOST"), config.getString("PORT"), configParams);

			// Only an explicit "false" disables the other forwarders; a missing flag leaves them
			// as they are.
			if(requestObj.optString("isMultipleConfigEnabled", null) != null && requestObj.optString("isMultipleConfigEnabled", null).equals("false")){
				disableAllOtherForwarders((String)config.get("FORWARDER_NAME"));
			}
			
			// The profile is stored after the others are disabled, so its own IS_ENABLED value is
			// the one that remains.
			logForwardHandler.setLogForwarderProfile(config);
			
			result.put("status", "sStatus");
			result.put("statusMsg", "ads.admin.logforwarderconfig.status.save_success");
			result.put("productDisplayName", CommonUtil.getProductDisplayName());
			
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
			try{
				result.put("status", "eStatus");
				result.put("statusMsg", e.getMessage());
			}catch(JSONException je){
				logger.log(Level.INFO,"",je);
			}
		}
		return result;
	}
	
	/**
	 * Builds a list of every supported product's enabled configs by fetching each product in turn.
	 * Each entry is tagged with its product's name, display name and tag. If one product fails,
	 * that product contributes a single error entry and the loop goes on to the next product.
	 */
	public static JSONObject getAllProductEnabledConfig(){

		logger.log(Level.INFO, "Inside getAllProductEnabledConfig");

		JSONObject result = new JSONObject();
		
		try{
			JSONArray allLogForwardConfigs  = new JSONArray();

			JSONArray supportedProducts = getSupportedProducts();
			
			// When no product qualifies, the caller gets isUnsupported plus the required build per
			// product from getSupportedProductVersions instead.
			if(supportedProducts.length() == 0){
				setStatusMessage(result, "sStatus","ads.admin.logforwarderconfig.error.no_supported_products_found");
				result.put("isUnsupported",true);
				result.put("configs" , getSupportedProductVersions());
				return result;
			}
			
			for (int i = 0; i < supportedProducts.length(); i++) {
				
				JSONArray productConfigs = new JSONArray();
				JSONObject productConfig = new JSONObject();

				Properties params = new Properties();
				params.put("method", "get");
				params.put("RESPONSE_TYPE", "json");
				params.put("GET_ENABLED_ONLY", Boolean.TRUE);
				
				try{
					RestAPI restAPI = new RestAPI();

					restAPI.execute(CommonUtil.getProductId((String) ((JSONObject) supportedProducts.get(i)).get("PRODUCT_NAME")), "FETCH_PRODUCT_LOGFORWARD_CONFIG", params);
					String apiResponse = restAPI.getResponseText();

					JSONObject jsonAPIResponse = new JSONObject(apiResponse);

					// A product-side error becomes one entry whose eStatus holds the mapped
					// message.
					if(jsonAPIResponse.has("ERROR_CODE")){
						setStatusMessage(productConfig,"eStatus",jsonAPIResponse.getString("ERROR_CODE"));
						productConfigs.put(productConfig);
					}else{
						productConfigs = jsonAPIResponse.getJSONArray("configs");
					}
				}catch(Exception e){
					setStatusMessage(productConfig,"eStatus",e.getMessage());
					productConfigs.put(productConfig);
				}

				for (int j = 0; j < productConfigs.length(); j++) {

					JSONObject temp = productConfigs.getJSONObject(j);

					temp.put("PRODUCT_NAME", ((JSONObject) supportedProducts.get(i)).get("PRODUCT_NAME"));
					temp.put("DISPLAY_NAME", ((JSONObject) supportedProducts.get(i)).get("DISPLAY_NAME"));
					temp.put("TAG_NAME", ((JSONObject) supportedProducts.get(i)).get("TAG_NAME"));
					
					// The flag depends on how many entries this product contributed; an error
					// entry counts as one, so it gives false.
					if (productConfigs.length() > 1) {
						temp.put("isMultipleConfigEnabled", true);
					} else {
						temp.put("isMultipleConfigEnabled", false);
					}
					
					// Entries that carry raw status keys get localized text under the key that
					// their status value names.
					if(temp.has("status") && temp.has("statusMsg")){
						setStatusMessage(temp,temp.optString("status"),temp.optString("statusMsg") );
					}

					allLogForwardConfigs.put(temp);
				}
			}		
		
			result.put("configs", allLogForwardConfigs);
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
		}	
		return result;
	}

	/**
	 * Reads local profiles: either every enabled one (or a default one if none are enabled), or
	 * the one with the requested name. The authentication token is removed, and isConfigured, the
	 * CEF and raw-log support flags and per-config status keys are added. Any failure outside the
	 * per-config loop returns an empty object.
	 */
	public static JSONObject fetchProductConfig(final JSONObject requestObj) {

		logger.log(Level.INFO, "Inside fetchProductConfig");

		try {

			JSONArray configs = new JSONArray();
			JSONObject response = new JSONObject();
			JSONObject config = new JSONObject();
			
			String isCEFSupported = null;
			String isRawLogSupported = null;

			String forwarderName = requestObj.optString("FORWARDER_NAME", null);
			// Boolean.parseBoolean ignores case; anything other than "true", including absence,
			// means false.
			boolean getEnabledOnly = (requestObj.optString("GET_ENABLED_ONLY", null) != null) ? Boolean.parseBoolean(requestObj.optString("GET_ENABLED_ONLY", null)) : false;
			
			String isLogForwardConfigAllowed = CommonUtil.getProductParamValue("IS_LOGFORWARD_CONFIG_ALLOWED");
			// Configuration is allowed only when the product parameter is set and is not "false"
			// in any case. For example, null gives false, "FALSE" gives false and "true" gives
			// true.
			boolean isConfigAllowed = (isLogForwardConfigAllowed != null && !isLogForwardConfigAllowed.equalsIgnoreCase("false") ? true : false);

			if (getEnabledOnly){
				configs = getEnabledConfig();
				if (configs.length() == 0) {
					configs = getDefaultConfig();
				}
			} else {
				if(forwarderName != null){
					// An unknown name yields an empty object, which has no HOST and so is reported
					// with isConfigured false.
					configs = new JSONArray().put(getConfigByName(forwarderName));
				} else {
					// With no name and no enabled-only flag this throws, and the method returns an
					// empty object.
					throw new Exception("NoForwarderFoundException");
				}
			}
			for (int i = 0; i < configs.length(); i++) {
				config = (JSONObject) configs.get(i);
				JSONObject configParams = config.optJSONObject("PARAMS");
				try{
					// The authentication token is taken out of the params so it does not appear in
					// the returned config or in the log line below.
					if(configParams != null && configParams.has("authenticationToken"))
					{
						configParams.remove("authenticationToken");
					}
					config.put("PARAMS", configParams);
					if(isLogForwarderConfigured(config) && isConfigAllowed)
					{
						config.put("isConfigured", Boolean.TRUE);
					}
					else
					{
						config.put("isConfigured", Boolean.FALSE);
					}
					isCEFSupported = CommonUtil.getProductParamValue("LOGFORWARD_SYSLOG_CEF_SUPPORT");
					isRawLogSupported = CommonUtil.getProductParamValue("LOGFORWARD_SYSLOG_RAWLOG_SUPPORT");
					
					// An unset support parameter is reported as the string "false".
					isCEFSupported = isCEFSupported != null ? isCEFSupported : "false";
					isRawLogSupported = isRawLogSupported != null ? isRawLogSupported : "false";
					
					config.put("isCEFSupported", isCEFSupported);
					config.put("isRawLogSupported", isRawLogSupported);

					// Per-config status message
					if(!isConfigAllowed)
					{
						config.put("status","eStatus");
						config.put("statusMsg","ads.admin.logforwarderconfig.error.config_not_allowed");
					}
					else
					{
						config.put("status","sStatus");
						config.put("statusMsg","ads.admin.logforwarderconfig.status.success");
					}
				}catch(Exception e)
				{
					logger.log(Level.INFO,"",e);
					config.put("status","eStatus");
					config.put("statusMsg","ads.admin.logforwarderconfig.error.error_occured");
				}
				// The updated config is written back at the same index, keeping the order of
				// configs.
				configs.put(i,config);
			}
			logger.log(Level.INFO,configs.toString());
			response.put("configs", configs);
			
			// Overall status message updation
			if(!isConfigAllowed)
			{
				// The overall status repeats the per-config check, so a successful read is still
				// eStatus when configuration is not allowed.
				response.put("status","eStatus");
				response.put("statusMsg","ads.admin.logforwarderconfig.error.config_not_allowed");
			}
			else
			{
				response.put("status","sStatus");
				response.put("statusMsg","ads.admin.logforwarderconfig.status.success");
			}
			return response;
		} catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
		return new JSONObject();
	}
	
	/**
	 * Relays a config read to one product's FETCH_PRODUCT_LOGFORWARD_CONFIG call. If no supported
	 * products exist, it answers with a not-integrated or not-supported message. A null product
	 * name with supported products present returns an empty response.
	 */
	public static JSONObject fetchConfig(final JSONObject requestObj){

		logger.log(Level.INFO, "Inside fetchConfig");
		
		JSONObject response = new JSONObject();

		try{
			
			String productName = requestObj.optString("PRODUCT_NAME", null);
			String forwarderName = requestObj.optString("FORWARDER_NAME", null);
			String getEnabledOnly = requestObj.optString("GET_ENABLED_ONLY", null);	
			Properties params = null;
			RestAPI restAPI = null;

			JSONArray productConfigs = new JSONArray();

			JSONArray supportedProducts = null;
			Long productId = null;
			supportedProducts = getSupportedProducts();
			productId = CommonUtil.getProductId(productName);

			// These errors appear only when no product at all qualifies; a product that is missing
			// from a non-empty list still goes on to the remote call.
			if(supportedProducts.length() == 0){
				//If the component not integrated
				if(!CommonUtil.isProductIntegrated(productName)){
					setStatusMessage(response,"eStatus", "ads.admin.logforwarderconfig.error.component_not_integrated", CommonUtil.getProductDisplayName(productId) , INTEGRATIONTABENDPOINT+CommonUtil.getProductDisplayName(productId));
					return response;
				}else{
					//If the component is not supporting for log forwarding
					setStatusMessage (response, "eStatus", "ads.admin.logforwarderconfig.error.component_not_supported", CommonUtil.getProductDisplayName(productId), getServicePackUrl(CommonUtil.getProductTagName(productId)));
					return response;
				}
			}
			
			if(productName != null){

				try{
					params = new Properties();
					restAPI = new RestAPI();

					if(forwarderName != null){
						params.setProperty("FORWARDER_NAME", forwarderName);
					}

					if(getEnabledOnly != null){
						params.setProperty("GET_ENABLED_ONLY", getEnabledOnly);
					}

					restAPI.execute(CommonUtil.getProductId(productName), "FETCH_PRODUCT_LOGFORWARD_CONFIG", params);
					JSONObject apiResponse = restAPI.getResponseJSON();
					
					if(apiResponse.has("ERROR_CODE")){
						setStatusMessage(response,"eStatus",apiResponse.getString("ERROR_CODE"));
					}else{

						productConfigs = apiResponse.getJSONArray("configs");

						for (int i = 0; i < productConfigs.length(); i++){
							
							JSONObject temp = productConfigs.getJSONObject(i);
							// Each config must carry status and statusMsg; if one lacks them,
							// getString throws and the whole response becomes eStatus.
							setStatusMessage(temp,temp.getString("status"),temp.getString("statusMsg") );
							productConfigs.put(i,temp);
						}
						
						// The configs are returned under "config", while the other methods use
						// "configs".
						response.put("config", productConfigs);
						setStatusMessage(response, apiResponse.optString("status"), apiResponse.optString("statusMsg"));
					}
				}catch(Exception e){
					logger.log(Level.INFO,"",e);
					setStatusMessage (response, "eStatus", e.getMessage());
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
		}
		return response;
	}
	
	/**
	 * Relays an enable or disable of one named forwarder to the product, behind the same
	 * supported-products check as fetchConfig. FORWARDER_NAME and DO_ENABLE must both be present,
	 * because Properties rejects null values.
	 */
	public static JSONObject doEnableDisable(final JSONObject requestObj){

		logger.log(Level.INFO, "Inside doEnableDisable");

		JSONObject response = new JSONObject();

		try{
			String forwarderName = requestObj.optString("FORWARDER_NAME", null);
			String productName = requestObj.optString("PRODUCT_NAME", null);
			String doEnable = requestObj.optString("DO_ENABLE", null);

			Properties params = null;
			RestAPI restAPI = null;
			JSONArray supportedProducts = null;
			Long productId = null;
			supportedProducts = getSupportedProducts();
			productId = CommonUtil.getProductId(productName);
			
			if(supportedProducts.length() == 0){
				//If the component not integrated
				if(!CommonUtil.isProductIntegrated(productName)){
					setStatusMessage(response,"eStatus", "ads.admin.logforwarderconfig.error.component_not_integrated", CommonUtil.getProductDisplayName(productId) , INTEGRATIONTABENDPOINT+CommonUtil.getProductDisplayName(productId));
					return response;
				}else{
					//If the component is not supporting for log forwarding
					setStatusMessage (response, "eStatus", "ads.admin.logforwarderconfig.error.component_not_supported", CommonUtil.getProductDisplayName(productId), getServicePackUrl(CommonUtil.getProductTagName(productId)));
					return response;
				}
			}

			response = new JSONObject();
			params = new Properties();
			restAPI = new RestAPI();
			
			params.setProperty("FORWARDER_NAME", forwarderName);
			params.setProperty("DO_ENABLE", doEnable);
			params.setProperty("RESPONSE_TYPE", "json");
			
			restAPI.execute(CommonUtil.getProductId(productName), "PRODUCT_LOGFORWARD_ENABLE_DISABLE", params);
			JSONObject apiResponse = restAPI.getResponseJSON();
			
			if(apiResponse.has("ERROR_CODE")){
				setStatusMessage (response,"eStatus",apiResponse.getString("ERROR_CODE"));
			}else{
				// On success the product's reply replaces the response, with its statusMsg
				// localized under the key its status names.
				response = apiResponse ;
				setStatusMessage (response, response.optString("status"), response.optString("statusMsg"));
			}
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
			setStatusMessage (response,"eStatus", e.getMessage());
		}
		return response;
	}
	
	
    /**
     * Enables or disables one local profile. It refuses with config_not_allowed unless the product
     * parameter is set and is not "false". DO_ENABLE values other than "true" in any case,
     * including absence, disable the profile. Errors return a generic error key rather than the
     * exception text.
     */
    public static JSONObject doProductEnableDisable(final JSONObject requestObj) {

        logger.log(Level.INFO, "Inside doProductEnableDisable");

        JSONObject response = new JSONObject();
        String isLogForwardConfigAllowed = null;

        try {
        	isLogForwardConfigAllowed = CommonUtil.getProductParamValue("IS_LOGFORWARD_CONFIG_ALLOWED");
            if (isLogForwardConfigAllowed == null || isLogForwardConfigAllowed.equalsIgnoreCase("false")) {
                setStatusMessage(response, "eStatus", "ads.admin.logforwarderconfig.error.config_not_allowed");
                return response;
            }
            String forwarderName = requestObj.optString("FORWARDER_NAME", null);
            boolean doEnable = Boolean.parseBoolean(requestObj.optString("DO_ENABLE", null));
            LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();
            logForwardHandler.enableDisableProfiles(new String[]{ forwarderName }, doEnable);
            response.put("status", "sStatus");
            response.put("statusMsg", "ads.admin.logforwarderconfig.status.success");
        } catch (Exception e) {
        	logger.log(Level.INFO, "", e);
        	try {
                response.put("status", "eStatus");
                response.put("statusMsg", "ads.admin.logforwarderconfig.error.error_occured");
            }
        	catch(Exception je) {
        		logger.log(Level.INFO, "", je);
        	}
        }
        return response;
    }

	/**
	 * Lists the products whose CENTRALIZED_LOGFORWARD_CONFIG feature row is enabled, in ascending
	 * PRODUCT_ID order. A product is kept only if it is integrated or is the current product.
	 * Failures are rethrown with only the original message, which callers then map through
	 * setStatusMessage.
	 */
	public static JSONArray getSupportedProducts() throws Exception {

		logger.log(Level.INFO, "Inside getSupportedProducts");

		try{
			JSONArray supportedProducts = new JSONArray();
			List<String> tables = new ArrayList<String>();

			Persistence persistence = CommonUtil.getPersistence();

			tables.add("ADSProducts");
			tables.add("ADSFeatures");

			// Both tables are loaded in full, and the feature filter and join are applied in
			// memory by getRows below.
			DataObject dO = persistence.get(tables, (Criteria) null);
			Criteria criteria = new Criteria(new Column("ADSFeatures", "IS_ENABLED"), true, 0);

			criteria = criteria.and(new Column("ADSFeatures", "FEATURE_NAME"), "CENTRALIZED_LOGFORWARD_CONFIG", 0);

			Join join = new Join("ADSFeatures", "ADSProducts", new String[] { "PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 1);
			
			// Sorting here fixes the order of the products, and so the order of entries in
			// getAllProductEnabledConfig.
			dO.sortRows("ADSProducts",new SortColumn[]{new SortColumn("ADSProducts","PRODUCT_ID",true)});
			Iterator iterator = dO.getRows("ADSProducts", criteria, join);

			while (iterator.hasNext()) {

				Row r = (Row) iterator.next();

				// The current product is always kept, even though it is not integrated with
				// itself.
				if(CommonUtil.isProductIntegrated((String)r.get("PRODUCT_NAME")) || ((String)r.get("PRODUCT_NAME")).equals(CommonUtil.getProductName())){
					
					JSONObject productDetails = new JSONObject();
					
					logger.log(Level.INFO, "Product name : " + r.get("PRODUCT_NAME"));
					logger.log(Level.INFO, "Product name : " + r.get("PRODUCT_ID"));
					
					productDetails.put("PRODUCT_NAME", r.get("PRODUCT_NAME"));
					productDetails.put("PRODUCT_ID", r.get("PRODUCT_ID"));
					productDetails.put("TAG_NAME", r.get("TAG_NAME"));
					productDetails.put("DISPLAY_NAME", r.get("DISPLAY_NAME"));
					
					supportedProducts.put(productDetails);

				}
			}
			return supportedProducts;
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
			throw new Exception(e.getMessage());
		}	
	}


	/**
	 * Writes localized text for a raw message under the key statusName, for example eStatus or
	 * sStatus. The branches test the message with contains, and the first match wins, so a message
	 * that holds two patterns takes the earlier branch. params fill placeholders in the message
	 * key. A null or unrecognized message gets the generic error text.
	 */
	public static void setStatusMessage(JSONObject result,String statusName,String message,String... params){

		logger.log(Level.INFO, "Inside setStatusMessage");
		
		try{
			
			if(result == null)   
                result = new JSONObject();

			if(message == null){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.error_occured"));        
			}else if(message.contains("00000006")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.unsupported_version",params));		
			}else if(message.contains("00000002")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.service_unavailable",params));
			}else if(message.contains("00000012")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.ssl_handshake_exception",params));
			}else if(message.contains("00000011")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.connection_timed_out",params));
			}else if(message.contains("00000003")){
				// Unlike the other branches, this code writes a dash as the status and puts the
				// description text and the raw code in their own keys.
				result.put(statusName, "-");
				result.put("DESCRIPTION", getMessage("ads.restapi.error.hskey_auth_failed_description"));
				result.put("ERROR_CODE", "00000003");
			}else if(message.contains("ads.admin.logforwarderconfig.error.save_config_error")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.save_config_error",params));
			}else if(message.contains("ads.admin.logforwarderconfig.error.no_supported_products_found")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.no_supported_products_found",params));
			}else if(message.contains("ads.admin.logforwarderconfig.error.no_integrated_products_found")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.no_integrated_products_found",params));
			}else if(message.contains("Connection refused")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.service_unavailable",params));
			}else if(message.contains("ads.admin.logforwarderconfig.status.success")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.status.success",params));
			}else if(message.contains("ads.admin.logforwarderconfig.error.fetch_config_error")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.fetch_config_error",params));
			}else if(message.contains("ads.admin.logforwarderconfig.status.save_success")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.status.save_success",params));
			}else if(message.contains("HostNotFoundException")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.host_not_reachable",params));
			}else if(message.contains("ads.admin.logforwarderconfig.error.component_not_integrated")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.component_not_integrated",params));
				logger.log(Level.INFO, result.getString(statusName));
			}else if(message.contains("ads.admin.logforwarderconfig.error.component_not_supported")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.component_not_supported",params));
				// This log line reads params[0] and params[1], so callers pass two parameters;
				// with fewer, the exception is caught and logged after the message has already
				// been stored.
				logger.log(Level.INFO, result.getString(statusName)+params[0]+params[1]);
			}else if(message.contains("ads.admin.logforwarderconfig.error.config_not_allowed")){
				result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.config_not_allowed",params));
			}else{
				result.put(statusName,getMessage("ads.admin.logforwarderconfig.error.error_occured"));
			}
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
		}
	}
	
	/**
	 * Looks up a localized message with its parameters; if the lookup fails for any reason, the
	 * key itself is returned as the text.
	 */
	public static String getMessage(String key,String... params){
		String value = null;
		try{
			 ADSResourceBundle rb = I18N.getInstance().getBundle();
			 value = rb.handleGetObject(key,params);
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
			value = key;
		}
		return value;
	}
	
	/**
	 * True only when both HOST and PORT keys exist; their values are not checked. A null config
	 * throws inside the try and gives false.
	 */
	public static boolean isLogForwarderConfigured(JSONObject config){
		
		logger.log(Level.INFO, "Inside isLogForwarderConfigured");
		
		try{
			
			if(!config.has("HOST") || !config.has("PORT")){
				return false;
			}
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the local profiles whose IS_ENABLED reads as true; getBoolean throws on a value that
	 * is not boolean, and that exception goes to the caller. Returns an empty array when none are
	 * enabled.
	 */
	public static JSONArray getEnabledConfig() throws Exception{
		
		logger.log(Level.INFO, "Inside getEnabledConfig");

		LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();
		JSONArray allConfigs = logForwardHandler.getAllConfigs();
		JSONArray configs = new JSONArray();
		
		JSONObject temp = null;
		boolean isConfigFound = false;
		
		for(int i=0;i<allConfigs.length();i++){
			temp = (JSONObject)allConfigs.get(i);	
			if(temp.getBoolean("IS_ENABLED") == Boolean.TRUE){
				configs.put(temp);
				isConfigFound = true;
			}
		}
		
		logger.log(Level.INFO,"Enabled configs :"+configs.toString());

		if(!isConfigFound){
			return new JSONArray();
		}
		return configs;
	}
	
	/**
	 * Chooses a fallback profile. If exactly one profile has both HOST and PORT, that one is
	 * returned; with zero or several, the profile named syslogForward is returned. For example,
	 * three profiles with two configured give syslogForward, or an empty object if no profile has
	 * that name.
	 */
	public static JSONArray getDefaultConfig() throws Exception{
		
		LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();
		JSONArray allConfigs = logForwardHandler.getAllConfigs();
		JSONArray configs = new JSONArray();
		
		int tempCount = 0;
		int index = 0;
		for(int i = 0;i<allConfigs.length();i++){
			JSONObject temp = (JSONObject)allConfigs.get(i);
			if(isLogForwarderConfigured(temp)){
				tempCount ++;
				// Only the last match is recorded, which is enough because the index is used only
				// when exactly one profile matched.
				index = i;
			}
		}
		
		if(tempCount == 1){
			configs.put(allConfigs.getJSONObject(index));
		}else{
			configs.put(getConfigByName("syslogForward"));
		}
		
		return configs;
	}
		
	/**
	 * Returns the first profile whose FORWARDER_NAME equals the name, or a new empty object. A
	 * null name never matches, and a profile without FORWARDER_NAME makes get throw.
	 */
	public static JSONObject getConfigByName(final String forwarderName) throws Exception{

		logger.log(Level.INFO, "Inside getConfigByName");
		logger.log(Level.INFO, "Forwarder Name --"+" >"+forwarderName);
		
		LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();
		JSONArray allConfigs = logForwardHandler.getAllConfigs();
		JSONObject config = new JSONObject();
		boolean isConfigFound = false;
		
		for(int i=0;i<allConfigs.length();i++){
			config = (JSONObject)allConfigs.get(i);			
			if(config.get("FORWARDER_NAME").equals(forwarderName)){
				isConfigFound = true;
				break;
			}
		}	
		
		if(!isConfigFound){
			return new JSONObject();
		}
		return config;
	}
	
	/**
	 * Collects every enabled profile except the named one and disables them with a single call,
	 * which may receive an empty array. The name must be non-null, since equals is called on it.
	 */
	public static void disableAllOtherForwarders(final String forwarderName) throws Exception {

		logger.log(Level.INFO, "Inside disableAllOtherForwarders");
		logger.log(Level.INFO, "Forwarder Name --"+" >"+forwarderName);
		
		LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();
		JSONArray allConfigs = logForwardHandler.getAllConfigs();
		JSONObject config = new JSONObject();
		boolean isEnabled = false;
		
		ArrayList<String> tempList = new ArrayList<String>();
		
		for (int i = 0; i < allConfigs.length(); i++) {
			
			config = (JSONObject)allConfigs.get(i);
			
			if (!forwarderName.equals((String) config.get("FORWARDER_NAME"))) {
				isEnabled = config.getBoolean("IS_ENABLED");
				if (isEnabled) {
					tempList.add((String) config.get("FORWARDER_NAME"));
				}
			}
		}
		
		String[] enabledForwarders = new String[tempList.size()];
		logForwardHandler.enableDisableProfiles(tempList.toArray(enabledForwarders), false);
	}
	
	/**
	 * Checks that the destination can be reached and throws if not; it returns nothing on success.
	 * Any failure, whether name lookup, port parsing, the connection or unreachability, is
	 * rethrown as HostNotFoundException so that setStatusMessage maps it to host_not_reachable.
	 */
	public static void isValidLogForwarderProfile(final String serverAddress,final String port, final JSONObject configParams) throws Exception {

		try {
			InetAddress serverIpAddress = InetAddress.getByName(serverAddress);
			// optString returns an empty string when protocol is absent, so only an explicit "udp"
			// in any case skips the TCP connection test.
			if (!(configParams.optString("protocol").equalsIgnoreCase("udp"))) {
				int portNumber = Integer.parseInt(port);
				// Connection is opened only to check that the destination accepts it
				Socket s = new Socket(serverIpAddress, portNumber);
				s.close();
	        } 
			else if (!serverIpAddress.isReachable(10000)) {
					throw new Exception("DestinationUnreachable");
				}	
		} catch (Exception e) {
			
			throw new Exception("HostNotFoundException");
		}
	}
	
	/**
	 * Lists the build each enabled primary product needs for centralized log forwarding, in
	 * ascending PRODUCT_ID order. Each entry has a "-" eStatus and its names resolved from the
	 * product id. Failures are rethrown with only the original message.
	 */
	private static JSONArray getSupportedProductVersions() throws Exception{
		
		logger.log(Level.INFO, "Inside getSupportedProductVersions");
		
		JSONObject config = null;
		JSONArray configs = new JSONArray();
		
		try{	
			Persistence persistence = CommonUtil.getPersistence();
			List<String> tablesList = new ArrayList<String>();
			
			tablesList.add("ADSProducts");
			tablesList.add("ADSFeatureVersions");
			
			DataObject dO = persistence.get(tablesList, new Criteria(new Column("ADSProducts", "IS_ENABLED"), true, 0).and(new Column("ADSProducts", "IS_PRIMARY_PRODUCT"),true,0));
			Criteria criteria = new Criteria(new Column("ADSFeatureVersions", "FEATURE_NAME"),"CENTRALIZED_LOGFORWARD_CONFIG",0);
			
			dO.sortRows("ADSFeatureVersions",new SortColumn[]{new SortColumn("ADSFeatureVersions","PRODUCT_ID",true)});
			Iterator iterator = dO.getRows("ADSFeatureVersions", criteria);

			Row r = null;
			
			while(iterator.hasNext()){
				
				r = (Row) iterator.next();
				
				config = new JSONObject();
				
				config.put("PRODUCT_ID", r.get("PRODUCT_ID"));
				config.put("eStatus","-");
				config.put("SUPPORTED_BUILD_NO", r.get("SUPPORTED_BUILD_NO"));
				config.put("PRODUCT_NAME", CommonUtil.getProductName(config.getString("PRODUCT_ID")));
				config.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(config.getLong("PRODUCT_ID")));

				configs.put(config);
			}
			
			return configs;
	
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Returns the value of "<tag>_SP" from conf/productURLs.conf under the server.dir directory.
	 * If the file cannot be read or the key is absent, it returns null, and read errors are only
	 * printed. The stream is closed in finally, and a failure to close goes to the caller.
	 */
	public static String getServicePackUrl(final String productName)throws Exception {
		
		String downloadUrl = null;
		FileInputStream fis = null;
		
		try {
			String filePath = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "productURLs.conf";
			Properties dbPro = new Properties();
			fis = new FileInputStream(new File(filePath));
			dbPro.load(fis);
			downloadUrl = dbPro.getProperty(productName+"_SP");			
		} catch(Exception e){
			e.printStackTrace();
		}finally{
			if(fis!=null){
				fis.close();
			}
		}
		return downloadUrl;
	}
	
	/**
	 * Shows the SIEM option when any product supports the feature or any version requirement row
	 * exists; if either query throws, the response has no canShowSIEM key.
	 */
	public static JSONObject canShowSIEM(){
		
		JSONObject response = new JSONObject();
		
		try{
			
			JSONArray supportedProductVersion = getSupportedProductVersions();
			JSONArray supportedProducts = getSupportedProducts();
			
			if(supportedProducts.length() > 0 || supportedProductVersion.length()>0){
				response.put("canShowSIEM", "true");
			}else{
				response.put("canShowSIEM","false");
			}
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
		}		
		return response;
	}
	
	/**
	 * Keeps a per-product JSON array of {TYPE, USAGE_COUNT} counters in one audit row. For
	 * example, [{"TYPE":"syslog","USAGE_COUNT":2}] with type syslog becomes count 3, while type
	 * splunk appends {"TYPE":"splunk","USAGE_COUNT":1}. Failures are only logged, so a save that
	 * already succeeded is not affected.
	 */
	public static void updateAudit(final Long productId, final String type, final String forwarderName){

		JSONArray allTypeAudit = null;
		try{
			DataObject dO = CommonUtil.getPersistence().get("ADSLogForwardConfigAudit", new Criteria(new Column("ADSLogForwardConfigAudit", "PRODUCT_ID"), productId, 0));
			
			Row r = dO.getRow("ADSLogForwardConfigAudit");
			
			if(r != null){
				
				JSONObject audit = null;
				Boolean isTypeExist = false;
				allTypeAudit = new JSONArray((String)r.get("AUDIT_VALUE"));
				
				for(int i = 0; i < allTypeAudit.length();i++){
				
					audit = allTypeAudit.getJSONObject(i);
					// A null type throws here, and the update is skipped through the catch.
					if(type.equals(audit.getString("TYPE"))){
						Long count = audit.getLong("USAGE_COUNT");
						logger.log(Level.INFO, "Count Before : "+count);
						count = count+1;
						audit.put("USAGE_COUNT",count);
						logger.log(Level.INFO, "Count After : "+audit.get("USAGE_COUNT"));
						allTypeAudit.put(i, audit);
						isTypeExist = true;
						break;
					}
				}
				if(!isTypeExist) {
					audit = new JSONObject();
					audit.put("TYPE",type);
					audit.put("USAGE_COUNT", 1L);
					allTypeAudit.put(audit);
				}
				
				r.set("AUDIT_VALUE", allTypeAudit.toString());
				dO.updateRow(r);
			}
			else{
				JSONObject audit = null;
				allTypeAudit = new JSONArray();
				audit = new JSONObject();
				audit.put("TYPE", type);
				audit.put("USAGE_COUNT", 1L);
				r = new Row("ADSLogForwardConfigAudit");
				allTypeAudit.put(audit);
				r.set("PRODUCT_ID", productId);
				r.set("AUDIT_VALUE", allTypeAudit.toString());				
				// A product with no audit row gets a new row starting at a count of 1; the final
				// update call writes either the added row or the changed row.
				dO.addRow(r);
			}
			CommonUtil.getPersistence().update(dO);
		}catch(Exception e){
			logger.log(Level.INFO, "", e);
		}
		
	}

	/**
	 * Returns a JSON object that maps each product's tag name to its audit array in string form,
	 * or "NA" when there are no audit rows. An exception returns an empty string.
	 */
	public static String getTrackingAudit() {

		JSONObject allProductAudit = new JSONObject();
		String response = "";
		try{
			getSupportedProducts();
			DataObject dO = CommonUtil.getPersistence().get("ADSLogForwardConfigAudit",(Criteria)null);
			Iterator it = dO.getRows("ADSLogForwardConfigAudit");

			while(it.hasNext()){
				Row r = (Row) it.next();
				String productTagName = CommonUtil.getProductTagName((Long)r.get("PRODUCT_ID"));
				JSONArray audit = new JSONArray((String)r.get("AUDIT_VALUE"));
				// If two rows resolve to the same tag name, the later row overwrites the earlier
				// one.
				allProductAudit.put(productTagName,audit.toString());
			}
			if (allProductAudit.length() > 0) {
				response = allProductAudit.toString();
			}else{
				response = "NA";
			}
			logger.log(Level.INFO, "LOG FORWARD CONFIG AUDIT: " + allProductAudit.toString());
		}catch(Exception e){
			logger.log(Level.INFO, "", e.getMessage());
		}

		return response;
	}


}
