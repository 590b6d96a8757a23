/*
 * Tracks live HTTP sessions in three static maps that share the class lock: session id to session,
 * login id to that login's session ids, and session id to the client address and user name
 * recorded at login. The container's sessionCreated and sessionDestroyed calls add and drop
 * sessions and their default attributes. updateLoginIdMapping and updateSessionMetadata tie a
 * session to a login. getValidSession only considers sessions that have both a metadata entry and
 * a live session object, and invalidateUserSessions ends every session recorded for a login id.
 */
package com.calvodex.rmp.util;

import com.calvodex.rmp.admin.ProductConfiguration;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.json.JSONObject;

public class SessionListener implements HttpSessionListener{

	/**
	 * Keyed by session id; filled by setSessionBasicValues and emptied by sessionDestroyed,
	 * removeSessions, removeLoginIdMapping and invalidateSession.
	 */
	private static HashMap<String, HttpSession> sessionObjects= new HashMap<String, HttpSession>();
	/**
	 * A list may still hold ids whose sessions were destroyed, so getValidSession checks
	 * sessionObjects before using an id.
	 */
	private static HashMap<Long, ArrayList<String>> loginIdVsSessionId= new HashMap<Long, ArrayList<String>>();
	/**
	 * Each entry maps MACHINE to the remote address and USER_NAME to the login name, written by
	 * updateSessionMetadata and matched in getValidSession.
	 */
	private static HashMap<String, HashMap> sessionMetadata = new HashMap<String, HashMap>();
	
	@Override
	public void sessionCreated(HttpSessionEvent event) {
		try {
			HttpSession session = event.getSession();
			setSessionBasicValues(session);
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("Error in SessionListener.sessionCreated" + e);
		}
	}
	
	/**
	 * Also called from updateLoginIdMapping when sessionCreated never ran for a session.
	 * Notification and links are set only when absent, so a repeated call keeps their earlier
	 * values.
	 */
	public static void setSessionBasicValues(HttpSession session) {
		try {
			String sessionId = session.getId();
			synchronized(SessionListener.class) {
				sessionObjects.put(sessionId, session);
			}
			session.getServletContext();
			LicenseUtil.setLicenseData();
						
			if(session.getAttribute("notification") == null){
				JSONObject jsonNotif =  LicenseUtil.getNotification();
				session.setAttribute("notification", jsonNotif.toString());
			}
			if(session.getAttribute("links") == null){
				JSONObject jsonLinks = LicenseUtil.getLicensingLinks();
				session.setAttribute("links", jsonLinks.toString());
			}
			
			int subscriptionTypeInt = LicenseUtil.getSubscriptionType();
			// Integrated mode stores an Integer and the other branch stores a String, so readers
			// of subscriptionType must accept both types.
			if(GeneralUtil.isRMPIntegratedToADMP()){
				session.setAttribute("subscriptionType",subscriptionTypeInt);
			}else{
				session.setAttribute("subscriptionType",Integer.toString(ProductSubscriptionInfo.subscriptionType)) ;
			}
		
			
			session.setAttribute("isSet",true);
			// The configured timeout is in minutes, so "30" gives 1800 seconds. A non-numeric
			// value throws and is only printed, which leaves the attributes above set and the
			// timeout unchanged.
			session.setMaxInactiveInterval(60*Integer.parseInt(new ProductConfiguration().getSessionTimeout()));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		String sessionId = session.getId();

		// Only attributes and the two per-session maps are cleared; the id stays in any
		// loginIdVsSessionId list.
		session.removeAttribute("notification");
		session.removeAttribute("links");
		session.removeAttribute("subscriptionType");
		session.removeAttribute("isSet");
		
		synchronized(SessionListener.class) {
			if(sessionObjects.containsKey(sessionId)) {
				sessionObjects.remove(sessionId);
			}
			if(sessionMetadata.containsKey(sessionId)){
				sessionMetadata.remove(sessionId);
			}
		}
	}
	
	public static synchronized void updateLoginIdMapping(long loginId, HttpSession session) {
		try {
			String sessionId = session.getId();
			// getLoginIdMapping returns the list held in the map, so adding to it updates the
			// mapping directly; an id that is already present is appended again.
			ArrayList<String> sessionIds = getLoginIdMapping(loginId);
			if(sessionIds == null) {
				sessionIds = new ArrayList<String>();
				loginIdVsSessionId.put(loginId, sessionIds);
			}
			sessionIds.add(sessionId);
			
			if(!sessionObjects.containsKey(sessionId)){//Happens when Session Creation is not done due to browser cache
				LogWriter.general.severe("Session create not called for the following session may be browser cache issue");
				setSessionBasicValues(session);
			}
		} catch(Exception e) {
			LogWriter.general.severe("Error in SessionListener.updateLoginIdMapping" + e);
		}
	}
	public static synchronized void updateSessionMetadata(String sessionId,HttpServletRequest request,String loginName){
		try{
			// The existing entry is reused, so other keys survive while MACHINE and USER_NAME are
			// overwritten on each call.
			HashMap metadata = sessionMetadata.get(sessionId);	
			if(metadata == null){
				metadata = new HashMap();
			}
			String ipAddress = request.getRemoteAddr();
			metadata.put("MACHINE",ipAddress);
			metadata.put("USER_NAME",loginName);
			LogWriter.general.severe("Updating metadata : " + metadata);			
			sessionMetadata.put(sessionId, metadata);
		} catch(Exception e) {
			LogWriter.general.severe("Error while updating session metadata : ");
			e.printStackTrace();
		}
	}
	/**
	 * Scans every login's sessions for one whose stored address and user name match the request
	 * case-insensitively and which carries an isDomainUser attribute. The first such session wins.
	 * With no principal, the empty string is compared as the user name.
	 */
	public static synchronized HttpSession getValidSession(HttpServletRequest request){
		ArrayList<String> removeList = new ArrayList<String>();
		HttpSession retVal = null;
		try{
			Iterator itr = loginIdVsSessionId.values().iterator();
			LogWriter.general.severe("Over all sessionObjects : " + sessionObjects.size());
			while(itr.hasNext()){
				ArrayList sList = (ArrayList) itr.next();
				Iterator sitr = sList.iterator();
				while(sitr.hasNext()){
					String sessionId = (String) sitr.next();
					HashMap metadata = sessionMetadata.get(sessionId);					
					if(metadata!=null && sessionObjects.containsKey(sessionId)){
						LogWriter.general.severe("Metdadta : " + metadata);
						String ipAddress = request.getRemoteAddr();
						String userName = "";
						if(request.getUserPrincipal() != null){
							userName = request.getUserPrincipal().getName();
						}
						LogWriter.general.severe("Request username : " + userName + " Request IP : " + ipAddress);
						// If either key is missing, the null toString throws; the outer catch then
						// ends the whole scan and returns whatever was found so far.
						if(metadata.get("MACHINE").toString().equalsIgnoreCase(ipAddress) && metadata.get("USER_NAME").toString().equalsIgnoreCase(userName) ){
								try{
									HttpSession oldNewSession = sessionObjects.get(sessionId);	
									if(oldNewSession.getAttribute("isDomainUser") != null && retVal == null){
										retVal = oldNewSession;
									}
								} catch(Exception e) {
									// getAttribute on an invalidated session throws
									// IllegalStateException. Such ids are queued and dropped from
									// the maps in the finally block, but the login id lists still
									// keep them.
									removeList.add(sessionId);
								}							
						}
					}
				}
			}} catch(Exception e) {
				e.printStackTrace();
		} finally{
			if(removeList.size()>0){
				removeSessions(removeList);
			}
		}
		return retVal;
	}
	private static synchronized void removeSessions(ArrayList<String> sessionIds){
		try{
			LogWriter.general.severe("Going to remove the following number of sessions : " + sessionIds.size());
			for(String sessionId : sessionIds){
				if(sessionObjects.containsKey(sessionId)) {
					sessionObjects.remove(sessionId);
				}
				if(sessionMetadata.containsKey(sessionId)){
					sessionMetadata.remove(sessionId);
				}
			}
		}catch(Exception e){
			LogWriter.general.severe("Error in SessionListener.removeSessions" + e);
		}
	}
	/**
	 * Metadata is removed even when the id was not in the login's list.
	 */
	public static synchronized void removeLoginIdMapping(long loginId, String sessionId) {
		try {
			ArrayList<String> sessionIds = getLoginIdMapping(loginId);
			if(sessionIds != null) {
				if(sessionIds.contains(sessionId)) {
					sessionIds.remove(sessionId);
					sessionObjects.remove(sessionId);
				}
			}
			if(sessionMetadata.containsKey(sessionId)){
				sessionMetadata.remove(sessionId);
			}
		} catch(Exception e) {
			LogWriter.general.severe("Error in SessionListener.removeLoginIdMapping" + e);
		}
	}
	
	public static synchronized ArrayList<String> getLoginIdMapping(long loginId) {
		ArrayList<String> sessionIds = null;
		if(loginIdVsSessionId.containsKey(loginId)) {
			sessionIds = loginIdVsSessionId.get(loginId);
		}
		return sessionIds;
	}
	
	public static synchronized void removeSessionIdMapping(long loginId) {
		if(loginIdVsSessionId.containsKey(loginId)) {
			loginIdVsSessionId.remove(loginId);
		}
	}
	
	/**
	 * The maps are cleared under the lock, but invalidate runs outside it. The sessionDestroyed
	 * callback it triggers then finds nothing left to remove from the maps.
	 */
	public static void invalidateSession(String sessionId) {
		HttpSession session;
		synchronized(SessionListener.class) {
			session = sessionObjects.remove(sessionId);
			sessionMetadata.remove(sessionId);
		}
		if(session != null) {
			LogWriter.general.severe("Going to invalidate the session");
			session.invalidate();
		}
	}
	/**
	 * An exception from one id stops the loop, so the later ids in the list are not invalidated.
	 */
	public static void invalidateSession(ArrayList<String> sessionIds) {
		try {
			for(String sessionId : sessionIds) {
				invalidateSession(sessionId);
			}
		} catch(Exception e) {
			LogWriter.general.severe("Error in SessionListener.invalidateSession" + e);
		}
	}
	
	public static void invalidateUserSessions(long loginId) {
		try{
			ArrayList<String> sessionIds;
			// The list is read and detached in one locked step, so a login recorded afterwards
			// starts a fresh list that this call does not invalidate.
			synchronized(SessionListener.class) {
				sessionIds = getLoginIdMapping(loginId);
				removeSessionIdMapping(loginId);
			}
			if(sessionIds != null) {
				LogWriter.general.severe("InvalidateUserSessions started for the user"+loginId);
				invalidateSession(sessionIds);
			}
		}catch(Exception e){
			LogWriter.general.severe("Error in SessionListener.invalidateUserSessions" + e);
		}
	}
	
}
