/*
 * Serves the admin logon-settings page and its Active Directory domain setup. Each public method
 * reads request parameters, calls a server-side handler, writes a JSON body with
 * CommonUtil.setResponseText and returns null. Most results carry a localized "sSTATUS" or
 * "eSTATUS" message, taken from the bundle of the logged-in user. updateLogonSettings must pass
 * validateSettings before anything is saved. deleteDomain reports success once the domain is gone,
 * then removes that domain's AD technicians and writes an audit entry, logging any failure in that
 * later part without changing the response. A single shared instance holds no per-request state.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.captcha.CaptchaHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ADDomainHandler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogonSettings {
	
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * volatile makes a thread that reads a non-null reference see a fully constructed object,
	 * which the double-checked locking in getInstance depends on.
	 */
	private static volatile LogonSettings instance = null;
	
	private LogonSettings() {}
	
	public static LogonSettings getInstance() {
		// The outer check skips the lock once the instance exists. The inner check stops two
		// threads that both saw null from each creating an instance.
		if(instance == null) {
			synchronized(LogonSettings.class){
				if(instance == null){
					instance = new LogonSettings();
				}
			}
		}
		return instance;
	}
	
	/**
	 * get Captcha, block user and other logon settings
	 */
	public String getLogonSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject logonSettings = new JSONObject();
		try {
				// Keys added before an exception remain in the object, so a failed read can return
				// partial settings together with eSTATUS.
				logonSettings.put("CAPTCHA_SETTINGS", CaptchaHandler.getLogonCaptchaSettings());
				logonSettings.put("BLOCKUSER_SETTINGS", AuthConfigHandler.getBlockUserSettings());
		    	logonSettings.put("OTHER_SETTINGS", PersonalizeHandler.getDefaultSettings());
		    	
		    	CommonUtil.setResponseText(response, logonSettings.toString());
				
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			// The user's bundle is looked up only on this error path, because the success path
			// needs no message text.
			Long userId = AuthUtil.getUserCredential().getUserId();
	        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId); 
	        CommonUtil.setResponseText(response, logonSettings.put("eSTATUS", rb.getString("o365.admin.logon_settings.get_error")).toString());
	        
		}
		
		// The result is already in the response body, so the return value carries nothing.
		return null;
	}
	
	/**
	 * to update logon page Settings
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public String updateLogonSettings(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject status = new JSONObject();
    	Long userId = AuthUtil.getUserCredential().getUserId();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId); 
    	
    	try {
    		
        	// A request without LOGON_DETAILS gets the same failure message as an invalid one.
        	if(request.getParameter("LOGON_DETAILS") != null){
        		
        		JSONObject logonSettings = new JSONObject(request.getParameter("LOGON_DETAILS"));
        		
        		// Validation runs before any update, so settings that fail it are never written.
        		if(!validateSettings(logonSettings)){
    				status.put("eSTATUS", rb.getString("o365.admin.logon_settings.update_failure"));
    			} else {
        		
        		// The three updates run in this order. An exception from a later one goes to the
        		// catch and reports failure even though earlier calls have already run.
        		JSONObject captchaResponse = CaptchaHandler.updateLogonCaptchaSettings(logonSettings.getJSONObject("CAPTCHA_SETTINGS"));
        		JSONObject blockUserResponse = AuthConfigHandler.updateBlockUserSettings(logonSettings.getJSONObject("BLOCKUSER_SETTINGS"));
        		PersonalizeHandler.updateForgetPasswordLink(logonSettings.getJSONObject("OTHER_SETTINGS").getBoolean("ENABLE_FORGOT_PWD"));
        		
        		// Success needs "sSTATUS" from both the captcha and the block-user handler; the
        		// forgot-password update returns nothing and is not checked.
        		if (captchaResponse.has("sSTATUS") && blockUserResponse.has("sSTATUS")){
        			status.put("sSTATUS", rb.getString("o365.admin.logon_settings.update_success"));
        		}else{
    				status.put("eSTATUS", rb.getString("o365.admin.logon_settings.update_failure"));
    			}
        		
    			}
        		
        	} else {
        		status.put("eSTATUS", rb.getString("o365.admin.logon_settings.update_failure"));
        		
        	}
        }
    	catch(Exception e) {
    		logger.log(Level.INFO, e.getMessage(), e);
    		status.put("eSTATUS", rb.getString("o365.admin.logon_settings.update_failure"));
    	}
    	
    	// The response is written once, after every branch and the catch have set either sSTATUS
    	// or eSTATUS.
    	CommonUtil.setResponseText(response, status.toString());
		
		return null;
	}
	
	public String getDomainConfigurations(HttpServletRequest request, HttpServletResponse response) {
        Long userId = AuthUtil.getUserCredential().getUserId();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        
        try {
            JSONObject domainConfDetails = ADDomainHandler.getDomainConfigurations(rb);
            
            // A null result from the handler means no configuration could be read, and the client
            // gets the failure message instead of an empty object.
            if(domainConfDetails == null){
                domainConfDetails = new JSONObject();
                CommonUtil.setResponseText(response, domainConfDetails.put("eSTATUS", rb.getString("o365.admin.logon_settings.ad_auth.get_domain_config_failed")).toString());
            }else{
            	CommonUtil.setResponseText(response, domainConfDetails.toString());
            }
        }
        catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            // The error reply has its own try because this method declares no checked exceptions,
            // so a failure while writing it can only be logged.
            try {
                CommonUtil.setResponseText(response, new JSONObject().put("eSTATUS", rb.getString("o365.admin.logon_settings.ad_auth.get_domain_config_failed")).toString());
            } catch(Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }
        
        return null;
    }
	
	public String getDCsList(HttpServletRequest request, HttpServletResponse response) {
        
        try {
        	String domainName = request.getParameter("DOMAIN_NAME");
        	String dcsString = request.getParameter("DC_NAMES");
        	
        	JSONArray dcsAdded = new JSONArray();
        	// A null or empty DC_NAMES leaves dcsAdded empty, so every controller found is
        	// reported with IS_ADDED false.
        	if(!StringUtils.isEmpty(dcsString)){
        		dcsAdded = new JSONArray(dcsString);
        	}
        	
            // The domain controllers come from the native lookup; each Properties entry must hold
            // DNSNAME.
            ArrayList<Properties> dcList = ADSNativeHandler.GetDCName(domainName);
            JSONArray dcsArray = new JSONArray();
            for (Properties dc : dcList) {
            	
            	boolean isAdded = false;
            	JSONObject dcObject = new JSONObject();
            	String dcName = dc.get("DNSNAME").toString();
            	
            	// Marks a controller as added when any submitted DC_NAME matches its DNS name,
            	// ignoring case. For example, a submitted "DC1.corp.local" matches a found
            	// "dc1.corp.local" and gives IS_ADDED true.
            	for(int itr=0; itr<dcsAdded.length(); itr++){
            		
            		String dcNam = dcsAdded.getJSONObject(itr).optString("DC_NAME", null);
            		
            		if(dcNam.equalsIgnoreCase(dcName)){
            			isAdded = true;
            			break;
            		}
            	}
            	
            	dcObject.put("DC_NAME", dcName);
            	dcObject.put("IS_ADDED", isAdded);
            	
				dcsArray.put(dcObject);
			}
            
            CommonUtil.setResponseText(response, dcsArray.toString());
            
        }
        catch(Exception e) {
        	// On failure the error is only logged and nothing is written to the response.
        	logger.log(Level.INFO, e.getMessage(), e);
        }
        
        return null;
    }
	
	public String updateDomainConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception{
        
		Long userId = AuthUtil.getUserCredential().getUserId();
	    JSONObject status = new JSONObject();
	    ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId); 


        try {
            JSONObject domainDetails = new JSONObject(request.getParameter("DOMAIN_DETAILS"));
            // Boolean.parseBoolean treats a missing value, or anything other than "true" in any
            // case, as false, so such requests are passed as a new configuration rather than an
            // update.
            String isUpdate = request.getParameter("IS_UPDATE");
                
            // The handler's JSON is returned unchanged, so its status keys and messages reach the
            // client directly.
            CommonUtil.setResponseText(response, ADDomainHandler.updateADDomainConfiguration(domainDetails, Boolean.parseBoolean(isUpdate), rb).toString());
        }
        catch(Exception e) {
        	logger.log(Level.INFO, e.getMessage(), e);
        	CommonUtil.setResponseText(response, status.put("eSTATUS", rb.getString("o365.admin.logon_settings.ad_auth.failed_to_update_domain_config")).toString());
        }
        return null;
    }
	
	public String updateAllowADAuth(HttpServletRequest request, HttpServletResponse response) throws Exception{
        
		Long userId = AuthUtil.getUserCredential().getUserId();
	    JSONObject status = new JSONObject();
	    ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId); 


		try {
			String isDisabled = request.getParameter("IS_DISABLED");
			// The IS_DISABLED string is stored as given, with no check, as the
			// DISABLE_AD_AUTHENTICATION value.
			ProductHandler.setParam("DISABLE_AD_AUTHENTICATION", null, null, isDisabled);
			CommonUtil.setResponseText(response, status.put("sSTATUS", rb.getString("o365.admin.logon_settings.ad_auth.updated_successfully")).toString());
		}
		catch(Exception e) {
			CommonUtil.setResponseText(response, status.put("eSTATUS", rb.getString("o365.admin.logon_settings.ad_auth.failed_to_update_settings")).toString());
			logger.log(Level.INFO, e.getMessage(), e);
		}
        return null;
    }
	
	public String deleteDomain(HttpServletRequest request, HttpServletResponse response) throws Exception{
        
		Long userId = AuthUtil.getUserCredential().getUserId();
	    JSONObject status = new JSONObject();
	    ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId); 


        try {
        	String domainName = request.getParameter("DOMAIN_NAME");
            ADSDomainHandler.deleteDomain(domainName);
            // Success is written right after the domain is removed. The technician cleanup below
            // cannot change this reply.
            CommonUtil.setResponseText(response, status.put("sSTATUS", rb.getString("o365.admin.logon_settings.ad_auth.domain_deleted")).toString());
            
            //Remove AD Technicians for the deleted AD domain.
            try{
	            // Finds AaaLogin rows whose DOMAINNAME is the deleted domain and that hold a role
	            // named AD_USER, reached through account, authorized-role and role joins.
	            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
	    		selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
	    		selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
	    		selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
	    		selectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"},new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
	    
	    		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
	    		Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL,false);
	    		crit = crit.and(Column.getColumn("AaaRole", "NAME"), "AD_USER", QueryConstants.EQUAL, false);
	    
	    		selectQuery.setCriteria(crit);
	    		DataObject dObj = CommonUtil.getPersistenceLite().get(selectQuery);
	    		Iterator<Row> itr = dObj.getRows("AaaLogin");
	    		JSONArray techDetails = new JSONArray();
	    		List techNames = new ArrayList();
	    		
	    		while(itr.hasNext()) {
	    			Row r = itr.next();
	    			String techName = (String) r.get("NAME");
	    			
	    			JSONObject tech = new JSONObject();
	    			// LOGIN_ID is filled from the row's USER_ID, and LOGIN_NAME is the qualified
	    			// name. For example, login "tech1" in domain "corp" gives "tech1@corp".
	    			tech.put("LOGIN_ID", (Long)r.get("USER_ID"));
	    			tech.put("LOGIN_NAME", techName + "@" + domainName);
	    			tech.put("DOMAIN_NAME", domainName);
	    			techDetails.put(tech);
	    			techNames.add(techName);
	    		}
	    		JSONObject technicianDetails = new JSONObject();
	    		technicianDetails.put("TECHNICIAN_DETAILS", techDetails);
	    		// The batch goes to manageActions even when no technicians matched, with an empty
	    		// TECHNICIAN_DETAILS array.
	    		technicianDetails.put("ACTION", "auto_delete");
	    		
	    		String loginDomainName = AuthUtil.getUserCredential().getDomainName();
	    		String technicianName = AuthUtil.getUserCredential().getLoginName();
	    		// The acting technician's name is qualified with their login domain unless they
	    		// signed in through O365 authentication. For example, "admin" in domain "corp"
	    		// becomes "admin@corp".
	    		if(!AuthConstants.O365_AUTHENTICATION.equalsIgnoreCase(loginDomainName)) {
					technicianName = technicianName + "@" + loginDomainName;
				}
	    		technicianDetails.put("TECHNICIAN_NAME",technicianName);
	    		JSONArray error = TechnicianUserHandler.manageActions(technicianDetails);
	    		
	    		// A non-empty array returned by manageActions holds the errors; they are only
	    		// logged.
	    		if(error.length() > 0) {
	    			logger.log(Level.INFO, "Failed to remove technicians on AD Domain deletion:" + error);
	    		} else {
	    			logger.log(Level.INFO, "Technicians removed on AD Domain deletion:" + techNames);
	    		}
	    		// The audit entry is written with a success status whether or not the technician
	    		// removal reported errors.
	    		JSONObject activity = new JSONObject();
	    		activity.put("TARGET", domainName);
				activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_AD_DOMAIN);
				activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
				
				if(request!=null){
					activity.put("CLIENT_IP",request.getRemoteHost());
				}
				
				activity.put("STATUS","o365.delegation.hdt_audit.success");
				HDTAuditHandler.updateHDDAudit(activity, false);
				
            }
	    	catch(Exception e) {
	    		logger.log(Level.INFO, e.getMessage(), e);
	    	}
        }
        catch(Exception e) {
        	logger.log(Level.INFO, e.getMessage(), e);
        	CommonUtil.setResponseText(response, status.put("eSTATUS", rb.getString("o365.admin.logon_settings.ad_auth.failed_to_delete_domain")).toString());
        }
        return null;
    }
	
	public String refreshDomain(HttpServletRequest request, HttpServletResponse response) throws Exception{
        
		Long userId = AuthUtil.getUserCredential().getUserId();
	    JSONObject status = new JSONObject();
	    ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId); 


        try {
            String domainName = request.getParameter("DOMAIN_NAME");
            ADDomainHandler.refreshDomain(domainName, rb);
            
            CommonUtil.setResponseText(response, status.put("sSTATUS", rb.getString("o365.admin.logon_settings.ad_auth.refresh_success")).toString());
        }
        catch(Exception e) {
        	logger.log(Level.INFO, e.getMessage(), e);
        	// The exception message from refreshDomain is used as the resource-bundle key for the
        	// error text.
        	CommonUtil.setResponseText(response, status.put("eSTATUS", rb.getString(e.getMessage())).toString());
        }
        return null;
    }
	
	private static boolean validateSettings(JSONObject logonSettings){
		try{
			// These defaults make the final comparison pass when both limits are disabled, since 0
			// < Long.MAX_VALUE.
			Long maxInvalidCaptcha = 0l;
			Long maxInvalidLogon = Long.MAX_VALUE;
			
			if(logonSettings == null){ 
				return false; 
			}
			
			// getJSONObject throws when either section is missing, which reaches the catch and
			// gives false.
			JSONObject captchaSettings = logonSettings.getJSONObject("CAPTCHA_SETTINGS");
			JSONObject blockUserSettings = logonSettings.getJSONObject("BLOCKUSER_SETTINGS");
			
			// The captcha limit counts only when the counter is enabled and
			// CAPTCHA_PARAMS.SHOW_LOGIN_CAPTCHA is true. If CAPTCHA_PARAMS is absent,
			// optJSONObject returns null, the call throws, and the result is false.
			boolean captchaLimitEnabled = captchaSettings.optBoolean("IS_COUNTER_ENABLED") && captchaSettings.optJSONObject("CAPTCHA_PARAMS").optBoolean("SHOW_LOGIN_CAPTCHA");
			boolean blockSettingsEnabled = blockUserSettings.optBoolean("IS_ENABLED");
			
			if(captchaLimitEnabled){
				// Limits arrive as strings. A missing or non-numeric value makes Long.valueOf
				// throw, which gives false.
				maxInvalidCaptcha = Long.valueOf(captchaSettings.optString("CAPTCHA_LIMIT", null));
			}
			
			if(blockSettingsEnabled){
				maxInvalidLogon = Long.valueOf(blockUserSettings.optString("MAX_ATTEMPTS", null));
			}
			
			// The captcha limit must be strictly below the block-user maximum. For example, 3 and
			// 5 passes, while 5 and 5 fails. With only blocking enabled, MAX_ATTEMPTS must be at
			// least 1.
			return maxInvalidCaptcha < maxInvalidLogon;
		} catch(Exception je) {
			logger.log(Level.INFO,"exception while validating logon Settings",je);
		}
		// Any exception above is treated as invalid input, so the caller reports an update
		// failure.
		return false;
	}

}
