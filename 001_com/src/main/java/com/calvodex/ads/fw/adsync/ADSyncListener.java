/*
 * Runs one sync pass by fetching changed directory objects through ADSyncNativeHandler, using
 * either a paging cookie or a highest USN. Each fetched row comes back through addRow and goes on
 * to the ADSyncInterface given to updateObjects. Once the fetch ends, the result properties get
 * METHOD and IS_SYNC_SUCCESS.
 */
package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.ldap.ad.ADSADListener;
import com.calvodex.ads.fw.util.TimeUtil;

import java.util.ArrayList;
import java.util.Properties;

public class ADSyncListener implements ADSADListener{

	private ADSyncInterface adsync= null;
	/**
	 * Zero turns the whenChanged filter off.
	 */
	private Long lastRefreshTime = 0L;
	protected boolean isCompleted = true;
	
	@Override
	public void addRow(Properties prop) {
		// With a refresh time set, only rows changed since then are passed on
		if(lastRefreshTime != 0){
			ArrayList whenChanged = (ArrayList)prop.get("whenChanged");
			// Only the last whenChanged value is read, as a GMT number that TimeUtil turns into
			// system time.
			Long modifiedTimeInGMT =  new Long((String) whenChanged.get(whenChanged.size() - 1));
			Long modifiedTime=TimeUtil.getSystemTime(modifiedTimeInGMT);
			// Greater than refresh minus one works like at least, so a refresh time of 1000 keeps
			// a row changed at 1000.
			if(modifiedTime > lastRefreshTime - 1){
				adsync.addRow(prop);
			}
		}else{
			adsync.addRow(prop);
		}	
	}
	
	public void setLastRefreshTime(Long refreshTime){
		lastRefreshTime = refreshTime;
	}
	
	@Override
	public boolean isCompleted() {
		return false;
	}
	
	public Properties updateObjects(Properties domainDetails, String type, final int[] requestCookie,
			String searchString, ArrayList objectAttrib, Long prevHighestUSN,String dcName, String invocationId,
			boolean isFullSync, ADSyncInterface adsync, String baseDN,
			long searchPref) throws Exception {
		
		Properties prop =  null;
		boolean isSyncSuccess = true;
		// This is stored before the fetch because addRow forwards rows to it while the fetch runs.
		this.adsync = adsync;
		
		String domainName =  (String) domainDetails.get("DOMAIN_NAME");
		searchString = adsync.initialize(type, isFullSync, searchString, objectAttrib);
		
		// With no previous USN, the cookie path is used. Otherwise objects changed since that USN
		// are fetched.
		if(prevHighestUSN == null){
			// CAll with cookie
			prop  = ADSyncNativeHandler.getModifiedObjects(domainDetails, searchString, objectAttrib, requestCookie,dcName, baseDN, searchPref, this);
			String result = (String) prop.get("ERR_MSG");
			// On these results the method returns early and skips waitForCompletion.
			if(result.equalsIgnoreCase("false") || result.equalsIgnoreCase("dcChanges")) {
				prop.put("IS_SYNC_SUCCESS", false);
				return prop;
			}
			
			isSyncSuccess=adsync.waitForCompletion(type);
			prop.put("METHOD", "cookie");
		}else{
			
			adsync.handleDeletedObjects("initial");
			prop = ADSyncNativeHandler.getModifiedObjects(domainDetails, searchString, objectAttrib, Long.toString(prevHighestUSN), dcName, invocationId, baseDN, this);
			String result = (String) prop.get("ERR_MSG");
			if(result.equalsIgnoreCase("false")) {
				prop.put("IS_SYNC_SUCCESS", false);
				// A failed USN fetch reports the "error" phase, and the "completed" phase is not
				// called.
				adsync.handleDeletedObjects("error");
				return prop;
			}
			adsync.handleDeletedObjects("completed");
			
			isSyncSuccess=adsync.waitForCompletion(type);
			prop.put("METHOD", "usn");
		}
		
		prop.put("IS_SYNC_SUCCESS", isSyncSuccess);
		return prop;
	}
}
