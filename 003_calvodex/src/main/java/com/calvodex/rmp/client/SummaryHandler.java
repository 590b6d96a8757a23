/*
 * Builds JSON payloads for dashboard widgets: per-domain object tracking and backup details, and a
 * virtual-environment summary. getADObjectInfo branches on whether a backup has been initiated for
 * the domain. If it has, it embeds the widget built by generateObjectInfoData and tallies per-type
 * tracked counts again from the same info-box array. If not, it returns raw object counts and the
 * domain's authentication flag. Both object methods read the info box by position: index 0 is the
 * backup count, 1 is the next scheduled backup text, and 4 is JSON array text of per-type entries.
 */
package com.calvodex.rmp.client;

import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.dashboard.DashboardGet;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;

import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SummaryHandler {

	/**
	 * Only the isBackupInitiated lookup runs outside the try block. Failures after it are printed
	 * and swallowed, so the caller gets whatever keys were added before the failure.
	 */
	public static JSONObject getADObjectInfo(long domainId) throws NoSuchFieldException, JSONException{
			boolean isBackupInitiated = DashboardUtil.isBackupInitiated(domainId);
			JSONObject data = new JSONObject();
            JSONObject objInfo = new JSONObject();			
			try{
				if(isBackupInitiated)
				{
					data = generateObjectInfoData(domainId);
					
					JSONArray infoBox = DashboardUtil.getInfoBoxObject(domainId);
					int backupCount = 0;
					String nextScheduledBackup = "";
					Object objectsCount = new Object();
					Object json = null;
					JSONArray objArray = new JSONArray();
					// An empty info box leaves objArray empty, so every loop pass uses the default
					// type i+1 with a count of zero.
					if (infoBox.length() > 0) {
						objectsCount = infoBox.get(4);
						backupCount = infoBox.getInt(0);
						nextScheduledBackup = infoBox.getString(1);
						json = new JSONTokener(objectsCount.toString()).nextValue();
						objArray = (JSONArray) json;
					}
					
					Integer trackingCount = 0;
					// The loop covers indexes 0 to 8, nine entries in all. Entries whose
					// OBJECT_TYPE is 0, 9 or 10 are skipped entirely and add neither a key nor a
					// count. For example, {OBJECT_TYPE:9, COUNT_TRACKED:5} at any index
					// contributes nothing to trackingCount.
					for (int i = 0; i <= 8; i++) {
						int objectType = i + 1;
						int countTracked = 0;
						// org.json's isNull also returns true for indexes past the end of the
						// array, so a short array falls back to the defaults for its missing
						// positions.
						if (objArray.length() > 0 && (!objArray.isNull(i))) {
							objectType = ((JSONObject) objArray.get(i)).getInt("OBJECT_TYPE");
							if(objectType == 0 || objectType == 9 || objectType == 10) {
								continue;
							}
							countTracked = ((JSONObject) objArray.get(i)).getInt("COUNT_TRACKED");
						}
						trackingCount = trackingCount+countTracked;
						objInfo.put(ObjectType.getObjectName(objectType), countTracked);
					}
					
					// At this point objInfo holds only the per-type counts; the backup and total
					// fields are added after this call.
					DashboardUtil.updatefullandIBcount(objInfo,domainId);
					objInfo.put("backupCount", backupCount);
					objInfo.put("nextScheduledBackup", nextScheduledBackup);
					objInfo.put("trackingCount", trackingCount);
						
				}
				else
				{
					// The cast assumes getObjectsCount returns a JSONArray. A ClassCastException
					// falls to the catch, and the result then lacks every key below.
					JSONArray objectInfo = (JSONArray) ADObjectsUtil.getObjectsCount(domainId);              
					objectInfo = DashboardGet.checkForObjectCountStatus(objectInfo, domainId);
				    Properties domainProp = RMPDomainHandler.getDomainDetailsById(domainId);
					// parseBoolean gives false when the property is absent or is anything other
					// than "true" in any case.
					boolean isAuthRequired = Boolean.parseBoolean(domainProp.getProperty("IS_AUTHENTICATION_REQUIRED"));
					data.put("domainId", domainId);
					data.put("objectInfo", objectInfo);
					data.put("isAuthRequired", isAuthRequired);
				}
				// These three keys are added on both branches. On the non-backup branch objInfo
				// stays an empty object.
				data.put("isBackupInitiated", isBackupInitiated);
				data.put("OLDEST_BACKUP_ID",BackupUtil.getInitBackupId(domainId));
				data.put("objInfo", objInfo);
			}
			catch(Exception e){
				e.printStackTrace();		
			}
			
        return data;
    }
			
	
	 /**
	  * Produces a component named rmp-dashboard-objinfo. Its main section holds the total tracked
	  * count, the two sub-contexts hold the backup count and the next scheduled backup with their
	  * navigation actions, and sectionGroups holds per-type boxes. On an exception the result may
	  * be missing NAME and DATA, because both are added last.
	  */
	 public static JSONObject generateObjectInfoData(long domainId)
	    {
	        JSONObject componentDetails = new JSONObject();
	        JSONObject compData = new JSONObject();
	        JSONObject mainSection =  new JSONObject();
	        JSONObject subContext1 = new JSONObject();
	        JSONObject subContext2 = new JSONObject();
	        JSONArray sectionGroups = new JSONArray();
	        // The info box is fetched before the try block, so a failure here propagates to the
	        // caller instead of being logged.
	        JSONArray infoBox = DashboardUtil.getInfoBoxObject(domainId);
	        try
	        {
	            // Labels are resolved through the JS message bundle for the default locale, not
	            // for the requesting user's locale.
	            JsMessage resourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
	            int backupCount = 0;
	            String nextScheduledBackup = "";
	            Object objectsCount = new Object();
	            Object json = null;
	            JSONArray objectDetails = new JSONArray();
	            if (infoBox.length() > 0) {
	                objectsCount = infoBox.get(4);
	                backupCount = infoBox.getInt(0);
	                nextScheduledBackup = infoBox.getString(1);
	                json = new JSONTokener(objectsCount.toString()).nextValue();
	                objectDetails = (JSONArray) json;
	            }
	            
	            mainSection.put("icon","icn-home-objtrack");
	            mainSection.put("name", resourceBundle.getString("rmp.dashboard.objects_tracking"));
	            int trackingCount = 0;
	            JSONArray boxes = new JSONArray();
	            for(int i = 0; i<=8;i++)
	            {
	               int objectType = i + 1;
	               int countTracked = 0;
	               if(objectDetails.length()>0 && (!objectDetails.isNull(i))){
	            	   objectType = ((JSONObject)objectDetails.get(i)).getInt("OBJECT_TYPE");
	            	   if(objectType == 0 || objectType == 9 || objectType == 10) {
	            		   continue;
	            	   }
	            	   countTracked = ((JSONObject)objectDetails.get(i)).getInt("COUNT_TRACKED");
	            	   
	               }
	               // Skipped types are excluded, so the main-section total equals the sum of the
	               // box values only.
	               trackingCount+=countTracked;
	               JSONObject boxData = new JSONObject();
	               boxData.put("icon", ObjectType.getObjectIcon(objectType));
	               boxData.put("name", resourceBundle.getString(ObjectType.getObjectTypeName(objectType)));
	               boxData.put("data", countTracked);
	               boxes.put(boxData);
	               // A group closes each time a box with an even object type is added. Types 1 to
	               // 8 therefore give {1,2}, {3,4}, {5,6} and {7,8}. Boxes added after the last
	               // even type remain in boxes and are not appended to sectionGroups.
	               if(objectType%2 == 0)
	               {
	            	   sectionGroups.put(new JSONObject().put("boxes", boxes));
	                   boxes = new JSONArray();
	               }
	            }
	            
	            mainSection.put("data", trackingCount);
	            
	            // Label keys pass through the bundle, while the performAction values are handler
	            // names used as they stand.
	            subContext1.put("name", resourceBundle.getString("rmp.dashboard.backups_available"));
	            subContext1.put("data", backupCount);
	            subContext1.put("performAction", "navigateToBackupSummary");
	            
	            subContext2.put("name", resourceBundle.getString("rmp.dashboard.Next_scheduled_backup"));
	            subContext2.put("data", nextScheduledBackup);
	            subContext2.put("performAction", "navigateToBackupSettings");
	            
	            compData.put("mainSection", mainSection);
	            compData.put("subContext1", subContext1);
	            compData.put("subContext2", subContext2);
	            compData.put("sectionGroups", sectionGroups);
	            componentDetails.put("NAME", "rmp-dashboard-objinfo");      
	            componentDetails.put("DATA", compData); 
	        }
	        catch (Exception ex)
	        {
	            ex.printStackTrace();
	            LogWriter.general.log(Level.SEVERE, "client.dashboard.generateObjectInfoData", ex);
	        }
	        return componentDetails;
	    }
	
	 
	 
	 /**
	  * Builds the virtual-environment widget under the same component name. Each source entry is
	  * copied as strings into boxes grouped by three. The main section and sub-context carry the
	  * server and out-of-sync counts, and an isEnvironmentConfigured flag is set from the
	  * configured-host count. Unlike generateObjectInfoData, the names here are raw message keys
	  * and are not resolved through a bundle.
	  */
	 public static JSONObject generateVirtualEnvironmentInfoData()
	    {
	        JSONObject componentDetails = new JSONObject();
	        JSONObject compData = new JSONObject();
	        JSONObject mainSection =  new JSONObject();
	        JSONObject subContext1 = new JSONObject();
	        JSONArray sectionGroups = new JSONArray();
	        
	        try{
	            
	            mainSection.put("icon","icn-server-configured");
	            mainSection.put("name", "rmp.dashboard.virtual.servers_configured");
	            JSONArray boxes=new JSONArray();
	            JSONArray boxDataFiller=DashboardUtil.getVirtualEnvironmentData();
	            for(int i=0;i<boxDataFiller.length();i++)
	            {
	                JSONObject boxData=new JSONObject();
	                // Each source entry must contain icon, name, data and performAction. If any is
	                // missing, get throws, and the method returns an empty componentDetails,
	                // because NAME and DATA are only added after the loop.
	                boxData.put("icon",boxDataFiller.getJSONObject(i).get("icon").toString());
	                boxData.put("name",boxDataFiller.getJSONObject(i).get("name").toString());
	                boxData.put("data",boxDataFiller.getJSONObject(i).get("data").toString());
	                boxData.put("performAction", boxDataFiller.getJSONObject(i).get("performAction").toString());
	                boxes.put(boxData);
	                // Groups boxes in threes. With 7 entries, two groups of 3 are emitted and the
	                // seventh box forms a final group of its own after the loop.
	                if ((i + 1) % 3 == 0)
	                 {
	                    sectionGroups.put(new JSONObject().put("boxes", boxes));
	                    boxes = new JSONArray();
	                }
	            }
	   
	            // This flushes a final partial group. With 7 entries, the seventh box is emitted
	            // alone here.
	            if (boxes.length() > 0)
	            {
	                sectionGroups.put(new JSONObject().put("boxes", boxes));
	            }
	            JSONObject serverAndVmDetails=VirtualConfigurationServerUtil.getDashboardData();
	            
	            // The dashboard data must contain servercount, outofsync and a hosts object with
	            // configured. Otherwise get throws before DATA is set.
	            mainSection.put("data",serverAndVmDetails.get("servercount").toString());
	            mainSection.put("performAction", "viewServers");
	            subContext1.put("name", "rmp.dashboard.virtual.out_of_sync");
	            subContext1.put("data",serverAndVmDetails.get("outofsync").toString());
	            
	           
	            compData.put("mainSection", mainSection);
	            compData.put("subContext1", subContext1);
	            compData.put("sectionGroups", sectionGroups);
	            componentDetails.put("NAME", "rmp-dashboard-objinfo");      
	            componentDetails.put("DATA", compData);
                     
                     // The configured value is read as text and parsed. A non-numeric value throws
                     // NumberFormatException, which leaves NAME and DATA set but
                     // isEnvironmentConfigured absent.
                     if(Integer.parseInt(serverAndVmDetails.getJSONObject("hosts").get("configured").toString())>0)
                     {
                     componentDetails.put("isEnvironmentConfigured",true);
                     }
                     else
                     {
                      componentDetails.put("isEnvironmentConfigured",false);
                     }

	            
	            
	        }
	        catch(Exception ex)
	        {
	            // Exceptions are only printed here and not sent to LogWriter, so the caller
	            // receives the partially filled object.
	            ex.printStackTrace();
	            
	        }
	        return componentDetails;
	    }

}
