/*
 * Serves the admin screen's promotional integration setting as JSON, with one handler that reads
 * it and one that stores it. The setting is kept as an encrypted JSON string in the product
 * parameter MSP_OMP_INTEGRATION_SETTINGS, so each read decrypts it and each save re-encrypts the
 * merged object. Under an ENTERPRISE license the stored value is ignored: reads report it as
 * enabled and locked, and saves are refused. Both handlers write their result, carrying sSTATUS or
 * eSTATUS, to the response and return null.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IntegrationSettings {
	
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Created lazily and shared; volatile so that a thread seeing it non-null without the lock
	 * also sees a fully constructed object.
	 */
	private static volatile IntegrationSettings instance = null;
	
	private IntegrationSettings() {}
	
	public static IntegrationSettings getInstance()
	{
		// Checked once without the lock and again inside it, so two racing first callers still
		// create only one instance.
		if(instance == null)
		{
			synchronized(IntegrationSettings.class){
				if(instance == null){
					instance = new IntegrationSettings();
				}
			}
		}
		return instance;
	}
	
	/**
	 * to get promotional settings details
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public String getPromotionalSettings(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject result = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(); 
    	
    	try 
    	{	
    		JSONObject promotionalSettings = null;
    		
    		/* if enterprise license then no need to fetch details and hide from ui
    		   and if professional license then fetch promotional settings details. */
    		if("ENTERPRISE".equalsIgnoreCase(LicenseManager.getInstance().licenseType))
    		{
    			// The enterprise reply is built without reading the stored parameter, and
    			// NOT_ALLOWED is set only in this branch, so it marks the enterprise case in the
    			// reply.
    			promotionalSettings = new JSONObject();
    			promotionalSettings.put("IS_ENABLED", true);
    			promotionalSettings.put("NOT_ALLOWED", true);
    		}
    		else 
    		{
    			String paramValue = ProductHandler.getParam("MSP_OMP_INTEGRATION_SETTINGS", null, null);
    			
    			// With nothing stored yet, the reply reports the setting as disabled; otherwise
    			// the whole decrypted object is returned, including any ENABLED_TIME.
    			promotionalSettings = paramValue == null 
    					? new JSONObject().put("IS_ENABLED",false)
    					: new JSONObject(CommonUtil.decrypt(paramValue));
    		}
    		
    		result.put("MSP_OMP_INTEGRATION_SETTINGS",promotionalSettings);
    		result.put("sSTATUS", rb.getString("o365.admin.integration_settings.fetch_success"));
        }
    	catch(Exception e)
    	{
    		// Any failure, including a decrypt or JSON parse error, is logged and answered with
    		// the fetch-failure message.
    		logger.log(Level.INFO,"Exception:"+e);
    		result.put("eSTATUS", rb.getString("o365.admin.integration_settings.fetch_failure"));
    	}
    	
    	com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, result.toString());
		
		return null;
	}
	
	/**
	 * to save promotional settings details
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public String savePromotionalSettings(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject result = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(); 
    	
    	try 
    	{
    		// if enterprise license then should not change anything and just show error message.
    		if("ENTERPRISE".equalsIgnoreCase(LicenseManager.getInstance().licenseType))
    		{
    			// The message is a resource key, and the matching catch below looks it up to
    			// produce the localized error.
    			throw new IllegalStateException("o365.admin.integration_settings.modifications_not_allowed");
    		}
    		
    		// Boolean.valueOf yields true only for "true" in any case, so a missing or different
    		// value saves the setting as disabled.
    		boolean isEnabled = Boolean.valueOf(request.getParameter("IS_ENABLED"));
    		
    		String paramValue= ProductHandler.getParam("MSP_OMP_INTEGRATION_SETTINGS", null, null);
    		// Merging into the stored object keeps the keys it already has, such as an earlier
    		// ENABLED_TIME, while IS_ENABLED is overwritten.
    		JSONObject promotionalSettings = paramValue != null 
    				? new JSONObject(CommonUtil.decrypt(paramValue)) 
    				: new JSONObject();
    		
    		promotionalSettings.put("IS_ENABLED", isEnabled);
    		/* if the record is newly added and requested to enable the settings,
    		   then set the enabled time */
    		if(paramValue == null && isEnabled)
    		{
    			promotionalSettings.put("ENABLED_TIME", System.currentTimeMillis());
    		}
    		
    		// Stored encrypted so getPromotionalSettings can decrypt it; the modules map is
    		// refreshed only after this write succeeds.
    		ProductHandler.setParam("MSP_OMP_INTEGRATION_SETTINGS", null, null, CommonUtil.encrypt(promotionalSettings.toString()));
    		
    		// update modules map to reflect immediate changes of the settings
    		LicenseManager.getInstance().updateModulesMap(LicenseManager.licenseName, LicenseManager.licenseType);
    		
    		result.put("sSTATUS", rb.getString("o365.admin.integration_settings.save_success"));
        }
    	catch(IllegalStateException ie)
    	{
    		logger.log(Level.INFO,"IllegalStateException occurred in savePromotionalSettings : ",ie);
    		result.put("eSTATUS", rb.getString(ie.getMessage()));
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.INFO,"Exception occurred in savePromotionalSettings : ",e);
    		result.put("eSTATUS", rb.getString("o365.admin.integration_settings.save_failure"));
    	}
    	
    	com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, result.toString());
		
		return null;
	}

}
