/*
 * Fills in the directory details for a user by splitting the supplied user name into account and
 * domain parts, merging in what ADSNativeHandler returns, and turning native errors into a status
 * message or an exception. It then rebuilds DOMAIN_CONTROLLER_LIST as one Properties per
 * controller, ranking the controllers without errors first. The caller's Properties object is
 * changed in place and returned.
 */
package com.calvodex.rmp.util;

import com.calvodex.ads.fw.discovery.ad.domain.DomainNativeImpl;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMPDomainNativeImpl extends DomainNativeImpl
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	@SuppressWarnings("unchecked")
	public Properties getDomainDetails(Properties domainDetails) throws Exception 
	{
		String userName 					= "";
		String userDNName 					= (String)domainDetails.get("USER_DISTINGUISHED_NAME");
		String userDomain 					= (String)domainDetails.get("DOMAIN_NAME");
		if(userDNName != null)
		{
			if(userDNName.contains("@"))
			{
				int pos						= userDNName.indexOf('@');
				userName					= userDNName.substring(0, pos);
				userDomain					= userDNName.substring(pos + 1, userDNName.length());
				domainDetails.put("USER_NAME", userName);
			}
			else if(userDNName.contains("\\"))
			{
				int pos						= userDNName.indexOf('\\');
				userDomain					= userDNName.substring(0, pos);
				userName					= userDNName.substring(pos + 1, userDNName.length());
				userDNName					= userDomain + "\\" + userName;
				domainDetails.put("USER_NAME", userName);
			}
			else
			{
				domainDetails.put("USER_NAME", userDNName);
			}
		}
		// With neither separator, USER_DOMAIN_NAME keeps the DOMAIN_NAME input.
		domainDetails.put("USER_DOMAIN_NAME", userDomain);
		Properties details 					= ADSNativeHandler.getDomainDetails(domainDetails);
		// Native values overwrite keys of the same name, so the DOMAIN_NAME read next can differ
		// from the one passed in.
		domainDetails.putAll(details);
		String domainName 					= (String) domainDetails.get("DOMAIN_NAME");
		ArrayList dcs 						= new ArrayList();
		
		
		// The error handler is looked up by domain name here and by controller name in the loops
		// below.
		ADSADErrorHandler nativeError 		= (ADSADErrorHandler)domainDetails.get("ERROR");
		Hashtable domainError 				= nativeError.getError(domainName);
		if(domainError!=null)
		{
			logger.log(Level.INFO, "Error : "+domainError.get("ERROR_MESSAGE"));
			domainDetails.put("STATUS_MESSAGE", domainError.get("ERROR_MESSAGE"));
			// Only a SEVERE error aborts here; a lesser error is kept as STATUS_MESSAGE and
			// processing goes on.
			if((nativeError.getSeverityLevel(domainDetails.get("DOMAIN_NAME")).equalsIgnoreCase("SEVERE")))
			{
				throw new Exception((String)domainError.get("ERROR_MESSAGE"));
			}
		}
		else
		{
			domainDetails.put("STATUS_MESSAGE", "admp.domain_settings.common.statmsg.success");
		}
		// A non-severe error still aborts when authentication is required and IGNORE_ADMIN_CRED is
		// present and false. A status counts as success only if its text contains "success".
		if(domainDetails.containsKey("IS_AUTHENTICATION_REQUIRED") && domainDetails.getProperty("IS_AUTHENTICATION_REQUIRED").equals("true"))
		{
			if(domainDetails.containsKey("STATUS_MESSAGE") && !domainDetails.getProperty("STATUS_MESSAGE").contains("success"))
			{
				if(domainDetails.containsKey("IGNORE_ADMIN_CRED") && !(Boolean)domainDetails.get("IGNORE_ADMIN_CRED"))
				{
					throw new Exception(domainDetails.getProperty("STATUS_MESSAGE"));
				}
			}
		}
		// The raw list of names is removed here and replaced at the end by the rebuilt list of
		// Properties.
		ArrayList dcDetails 				= (ArrayList)domainDetails.remove("DOMAIN_CONTROLLER_LIST");
		int priorityId 						= 1;
		// Two passes number controllers without errors first, in list order, and then those with
		// errors. For dc1 ok, dc2 failing and dc3 ok, the priorities are dc1=1, dc3=2 and dc2=3.
		for(int i = 0; i < dcDetails.size() ; i++)
		{
			String domainControllerName 	= (String)dcDetails.get(i);
			Properties props 				= new Properties();
			props.put("DOMAIN_CONTROLLER_NAME",domainControllerName);
			props.put("DOMAIN_NAME",domainName);
			
			Hashtable error = nativeError.getError(domainControllerName);
			if(error == null)
			{
				props.put("PRIORITY_ID",new Long(priorityId));
				props.put("MESSAGE","success");
				priorityId++;
				dcs.add(props);
			}
		}
		for(int i = 0; i < dcDetails.size() ; i++)
		{
			String domainControllerName 	= (String)dcDetails.get(i);
			Properties props 				= new Properties();
			props.put("DOMAIN_CONTROLLER_NAME",domainControllerName);
			props.put("DOMAIN_NAME",domainName);
			Hashtable error = nativeError.getError(domainControllerName);
			if(error != null)
			{
				props.put("MESSAGE",(String)error.get("ERROR_MESSAGE"));
				props.put("PRIORITY_ID",new Long(priorityId));
				priorityId++;
			
				dcs.add(props);
			}
		}
		domainDetails.put("DOMAIN_CONTROLLER_LIST", dcs);
		return domainDetails;
	}
}
