/*
 * Scheduled task that checks cluster node status and per-node disk usage against stored cluster
 * settings, then posts or clears in-product notifications and sends alert mail. executeTask runs
 * setNotifications, which first handles inactive nodes through ESClusterUtil and
 * setESNotification, then handles storage through diskStatus and setNodeStorageNotification.
 * Across runs, the state is the NOTIFIED_FOR_STORAGE column per node: diskStatus sets it when a
 * node first crosses the threshold and clears it when usage falls back, so storage mail goes out
 * only for newly crossing nodes.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.notifications.NotificationConstants;
import com.calvodex.rmp.admin.productnotifier.ESNodeDownNotifier;
import com.calvodex.rmp.admin.productnotifier.ESNodeStorageNotifier;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESClusterHealthCheck implements Task {

    public static Logger logger = Logger.getLogger(ESClusterHealthCheck.class.getName());
    /**
     * NOTIFICATION_NAME values that tell the notifiers which entry a payload updates: one for node
     * status, one for storage.
     */
    private static String statusNotificationName = "NODE_DOWN_NOTIFIER";
    private static String storageNotificationName = "NODE_STORAGE_NOTIFIER";

    /**
     * Any exception from setNotifications is logged and swallowed, so this path never throws
     * TaskExecutionException.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.info("API Called: ESClusterHealthCheck.executeTask()");
        try
        {
            setNotifications();
        } catch (Exception e) {
            logger.severe("Exception in ESClusterHealthCheck.executeTask(): " + LogWriter.getStackTrace(e));
        }
    }

    public static boolean setNotifications() throws Exception{
        JSONObject clusterSettings = ESClusterDetails.getClusterSettings();
        // Settings are stored as strings, and only the exact value "true" enables an alert. A
        // missing key makes getString throw JSONException, which ends the run in executeTask's
        // handler.
        boolean alertStatus = clusterSettings.getString("alertForNodeStatus").equals("true");
        boolean alertStorage = clusterSettings.getString("alertForNodeStorage").equals("true");
        
        JSONObject nodesInfo = ESClusterUtil.inactiveNodesCount(alertStatus);
        
		RmpResourceBundle resBundle = ResourceBundleMgr.getInstance()
				.getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(null)));
		int inactiveNodes;
		int nodesToBeNotified;
		// If the result lacks either key, the whole node-status step is skipped and no
		// notification is posted or cleared.
		if(nodesInfo.has("InactiveNodes") && nodesInfo.has("NodesToBeNotified")){
			 inactiveNodes =nodesInfo.getInt("InactiveNodes");
			 nodesToBeNotified = nodesInfo.getInt("NodesToBeNotified");
			// The in-product notification is refreshed whenever any node is inactive, while mail
			// below goes out only when NodesToBeNotified is positive.
			if (inactiveNodes > 0 && alertStatus) {
                            setESNotification(nodesInfo);
			}
			if (nodesToBeNotified > 0 && alertStatus) {
                            try
                            {
                                    String subjectString = GeneralUtil.isRMPIntegratedToADMP() ? "rmp.admin.dm.INTEGMAILNODEDOWNSUBJECT" : "rmp.admin.dm.MAILNODEDOWNSUBJECT";
                                    JSONObject mailprops = new JSONObject();
                                    mailprops.put("SUBJECT", resBundle.getString(subjectString));
                                    // The count is prefixed to the localized text, so 2 inactive
                                    // nodes give "2 " followed by the message.
                                    mailprops.put("MESSAGE", inactiveNodes +" "+ resBundle.getString("rmp.admin.dm.MAILNODEDOWNMESSAGE"));
                                    MailAction.sendMail(mailprops);
                            } catch(Exception e) {
                                    // A mail failure is only printed here; no per-node state is
                                    // rolled back, unlike the storage branch.
                                    e.printStackTrace();
                            }
			} else if (inactiveNodes == 0 || clusterSettings.getString("alertForNodeStatus").equals("false")) {
    			ESNodeDownNotifier.setNodeDownNotification(new JSONObject());
			}
		}
		// The threshold is a percentage of used space, for example "80". A non-numeric setting
		// throws NumberFormatException.
		JSONObject diskStatus = diskStatus(Float.parseFloat(clusterSettings.getString("storageValueForAlert")),alertStorage);
		int storageLowNodes;
		int nodesToBeNotifiedStorage;
		if(diskStatus.has("StorageLowNodes") && diskStatus.has("NodesToBeNotified")) {
			storageLowNodes = diskStatus.getInt("StorageLowNodes");
			nodesToBeNotifiedStorage = diskStatus.getInt("NodesToBeNotified");
			// Runs only when at least one node newly crossed the threshold. Nodes already flagged
			// keep whatever storage notification was posted before.
			if(nodesToBeNotifiedStorage>0 && alertStorage){
					setNodeStorageNotification();
					 try
		                {
		                        String subjectString = GeneralUtil.isRMPIntegratedToADMP() ? "rmp.admin.dm.INTEGMAILSTORAGESUBJECT" : "rmp.admin.dm.MAILSTORAGESUBJECT";
		                        JSONObject mailprops = new JSONObject();
		                        mailprops.put("SUBJECT", resBundle.getString(subjectString));
		                        mailprops.put("MESSAGE", resBundle.getString("rmp.admin.dm.MAILSTORAGEMESSAGE"));
		                        MailAction.sendMail(mailprops);
		                } catch(Exception e) {
		                        e.printStackTrace();
		                        // diskStatus already set these nodes' flags to true, so resetting
		                        // them to false after a failed send makes the next run count them
		                        // again and retry. NotifiedNodes is absent when no name was
		                        // appended, hence the null check.
		                        JSONArray flagged = diskStatus.optJSONArray("NotifiedNodes");
		                        for (int i = 0; flagged != null && i < flagged.length(); i++) {
		                                NodeConfiguration.updateColoumnByNodeName(flagged.getString(i), "NOTIFIED_FOR_STORAGE", "false");
		                        }
		                }
			}
			else if (storageLowNodes == 0 || clusterSettings.getString("alertForNodeStorage").equals("false")) {
	            // Clears the storage notification by passing an empty object when no node is over
	            // the threshold or storage alerts are off.
	            ESNodeStorageNotifier.setNodeStorageNotification(new JSONObject());
			}
		}
        return true;
    }
    /**
     * Builds a warning-level, non-dismissable storage entry with a fixed ID of 0 and hands it to
     * the storage notifier. It always returns true.
     */
    private static boolean setNodeStorageNotification() throws Exception{

        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance()
                    .getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(null)));
            JSONObject obj = new JSONObject();
            boolean isEnabled = true;
            StringBuffer content = new StringBuffer();
            content.append(resBundle.getString(
                                "ads.notification_center.node_running_out_of_memory"));
            obj.put("ICON", NotificationConstants.Icon.WARNING);
            obj.put("MESSAGE", content.toString());
            obj.put("ACTION_TEXT", "ads.notification_center.view_details");
            obj.put("ACTION", "redirectToESConfig");
            obj.put("NOTIFICATION_NAME", storageNotificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
            obj.put("IS_ENABLED", isEnabled);
            obj.put("IS_DISMISSABLE", false);
            isEnabled = true;
            ESNodeStorageNotifier.setNodeStorageNotification(obj);
            return isEnabled;
    }
    /**
     * Walks every repository entry and computes its used percentage. It counts nodes over the
     * threshold and, among them, the nodes whose stored flag is not yet true.
     */
    private static JSONObject diskStatus(float threshold,boolean alertStorage) throws JSONException{
    	JSONObject allNodes =	ESClusterDetails.getESRepositories(false, false);
    	JSONObject diskStatus = new JSONObject();
    	Iterator rIterator = allNodes.keys();
    	int storageLowNodes = 0, nodesToBeNotified = 0;
    	while (rIterator.hasNext()) {
    	Object rkey = rIterator.next();
        JSONObject nodeObj = allNodes.getJSONObject(rkey.toString());
            String nodeName = nodeObj.getString("NODE_NAME");
            float percentageUsed = 0;
  		  float total = GeneralUtil
                    .formatSize(nodeObj.getString("REPOSITORY_CAPACITY"));
            float free = GeneralUtil
                    .formatSize(nodeObj.getString("REPOSITORY_FREE_SPACE"));
            // Worked example: total 100, free 25 gives (100 - 25) / 100 * 100 = 75. A total of 0
            // with free 0 gives NaN, which fails both comparisons below, so that node is neither
            // counted nor reset.
            percentageUsed = (total - free) / total * 100;
        String notified = ESClusterUtil.getColoumnValueFromDB("RMPESNodesDetails", "NODE_NAME", nodeName, "NOTIFIED_FOR_STORAGE", 0);
        if(threshold<percentageUsed){
            storageLowNodes++;
        	// parseBoolean treats null and anything other than "true" (ignoring case) as false.
        	// Already-flagged nodes still add to StorageLowNodes but not to NodesToBeNotified.
        	if(Boolean.parseBoolean(notified) == false){
        		nodesToBeNotified++;
        		// Flags are written only when storage alerts are on. When they are off, the same
        		// nodes stay "to be notified" every run, but setNotifications ignores the count.
        		if(alertStorage) {
        		NodeConfiguration.updateColoumnByNodeName(nodeName, "NOTIFIED_FOR_STORAGE", "true");
        		diskStatus.append("NotifiedNodes", nodeName);
        		}
        	}
        } else if(threshold>=percentageUsed) {
    	    if(alertStorage)
        		NodeConfiguration.updateColoumnByNodeName(nodeName, "NOTIFIED_FOR_STORAGE", "false");
        }
   }
   // Both keys are always written, so the has() checks in setNotifications pass for this result.
   diskStatus.put("StorageLowNodes", storageLowNodes);
   diskStatus.put("NodesToBeNotified", nodesToBeNotified);
   return diskStatus;
    }
    public static boolean setESNotification(JSONObject inactiveNodes) throws Exception
	{
    	// An empty type falls through to the default branch, which reads InactiveNodes from the
    	// given object.
    	return setESNotification("", inactiveNodes);
	}

	public static boolean setESNotification(String notificationType) throws Exception
	{
    	// Passes an empty object, so any type other than the two named cases reaches getInt on a
    	// missing key and throws JSONException.
    	return setESNotification(notificationType, new JSONObject());
	}

	public static boolean setESNotification(String notificationType, JSONObject inactiveNodes) throws Exception
	{
		RmpResourceBundle resBundle = ResourceBundleMgr.getInstance()
				.getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(null)));
		JSONObject obj = new JSONObject();
		boolean isEnabled = false;
		StringBuffer content = new StringBuffer();
		int len = 0;
		switch (notificationType)
        {
            case "ES_NOT_CONNECTED":
                content.append(resBundle.getString(
                        "ads.notification_center.elasticsearch_not_connected"));
                isEnabled = true;
                break;
            case "ES_IP_CHANGED":
                content.append(resBundle.getString(
                        "ads.notification_center.elasticsearch_ip_changed"));
                isEnabled = true;
                break;
            default:
                // Only a positive count enables the entry. Zero still builds message text, but
                // that text is discarded below.
                len = inactiveNodes.getInt("InactiveNodes");
                if (!(len > 0))
                {
                    isEnabled = false;
                }
                else
                {
                    isEnabled = true;
                }
                // Picks the singular or plural key: 1 gives "1 " plus node_is_down, and 3 gives "3
                // " plus nodes_are_down.
                content.append(len + " " + (len == 1 ? resBundle.getString(
                        "ads.notification_center.node_is_down") : resBundle.getString(
                        "ads.notification_center.nodes_are_down")));
                break;
        }
        boolean flag = false;
        if (isEnabled)
        {
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            obj.put("MESSAGE", content.toString());
            obj.put("ACTION_TEXT", "ads.notification_center.view_details");
            obj.put("ACTION", "redirectToESConfig");
            obj.put("NOTIFICATION_NAME", statusNotificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
            obj.put("IS_ENABLED", isEnabled);
            obj.put("IS_DISMISSABLE", false);
            flag = true;
        }
        else
        {
            // A disabled payload carries only IS_ENABLED=false, yet it is still passed to the
            // notifier. The return value is true only when a full entry was posted.
            obj.put("IS_ENABLED", false);
        }
        ESNodeDownNotifier.setNodeDownNotification(obj);
        return flag;
	}
	
    /**
     * No-op, so a running check is not interrupted by a stop request.
     */
    public void stopTask(){}
}
