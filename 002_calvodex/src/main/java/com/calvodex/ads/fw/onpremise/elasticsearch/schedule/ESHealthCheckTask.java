/*
 * Periodic task that checks the search cluster's health and reconciles each node's stored status
 * with the nodes that are live. It also raises in-app notifications and mails for down nodes and
 * high disk use. executeTask first checks the client connection and any IP change, then compares
 * ADSESNodeDetails rows with NodeHandler's live node list and updates statuses, and finally calls
 * setNotifications. That method builds entries through setESNotification and
 * setNodeStorageNotification, which store them in the NodeDownNotification and
 * NodeStorageNotification singletons; those classes also call back here when asked for an entry
 * that is not stored. Per-node NOTIFIED_FOR_STORAGE flags keep storage alerts from repeating while
 * usage stays high.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.schedule;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications.NodeConnectionNotification;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications.NodeDownNotification;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications.NodeStorageNotification;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESHealthCheckTask implements Task {

    public static Logger logger = Logger.getLogger("ESLogger");
    /**
     * Used as NOTIFICATION_NAME of the node-down and storage entries built below.
     */
    private static String statusNotificationName = "NODE_DOWN_NOTIFIER";
    private static String storageNotificationName = "NODE_STORAGE_NOTIFIER";

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            // Serializes runs on the same task instance, so two checks on it do not update node
            // statuses at once.
            synchronized (this) {
                logger.log(Level.FINE, "Executing ESHealthCheckTask...");

                boolean isConnected;
                isConnected = ESStartupHandler.testClientConnection();

                // An IP change raises a connection notification with false; otherwise the
                // IP-change notified flag is reset to false.
                if (ESClusterUtil.checkForIPChange()) {
                    NodeConnectionNotification.sendNotification(false);
                } else {
                    NodeConnectionNotification.setNotifiedForIPChange(false);
                }
                // When disconnected, a reconnect is tried only if the IP is unchanged. A failed
                // reconnect or a changed IP raises the connection notification with true.
                if (!isConnected) {
                    if (!ESClusterUtil.checkForIPChange()) {
                        try {
                            ESStartupHandler.connectClient();
                        } catch (Exception e1) {
                            NodeConnectionNotification.sendNotification(true);
                        }
                    } else {
                        logger.log(Level.SEVERE, "Elascticsearch is not connected");
                        NodeConnectionNotification.sendNotification(true);
                    }
                }

                // One map holds both NODE_NAME to STATUS and NODE_NAME_HOSTNAME to HOST_NAME for
                // every stored node.
                HashMap<String, String> nodesmap = new HashMap<>();
                DataObject dataObj = CommonUtil.getPersistenceLite().get("ADSESNodeDetails", (Criteria) null);
                Iterator itr = dataObj.getRows("ADSESNodeDetails");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    nodesmap.put(row.get("NODE_NAME").toString(), row.get("STATUS").toString());
                    nodesmap.put(row.get("NODE_NAME").toString() + "_HOSTNAME", row.get("HOST_NAME").toString());
                }

                JSONArray liveNodeDetails = NodeHandler.getLiveNodeDetails();

                // A live node whose stored status is none of active, active master, removing data
                // or the removal error is marked active and recorded as successfully started, and
                // its NOTIFIED_FOR_STATUS is reset.
                for (int i = 0; i < liveNodeDetails.length(); i++) {
                    if (nodesmap.containsKey(liveNodeDetails.getJSONObject(i).getString("NODE_NAME"))) {
                        String currentStatusDB = nodesmap.get(liveNodeDetails.getJSONObject(i).getString("NODE_NAME"));
                        if (!currentStatusDB.equalsIgnoreCase("ads.elasticsearch.node.active") &&
                                !currentStatusDB.equals("ads.elasticsearch.node.loading_removingdatafromselectednode") &&
                                !currentStatusDB.equals(ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError()) &&
                                !currentStatusDB.equalsIgnoreCase("ads.elasticsearch.node.active.master")) {
                            NodeConfiguration.updateStatusByNodename(liveNodeDetails.getJSONObject(i).getString("NODE_NAME"), "ads.elasticsearch.node.active");
                            NodeConfiguration.updateSuccessfulStartStatus(liveNodeDetails.getJSONObject(i).getString("HOSTNAME_ATTR"), liveNodeDetails.getJSONObject(i).getString("NODENAME"));
                            NodeConfiguration.updateColumnByNodeName(liveNodeDetails.getJSONObject(i).getString("NODE_NAME"), "NOTIFIED_FOR_STATUS", "false");
                        }
                    }
                    // Removing each live node leaves in the map only the stored nodes that are not
                    // live, plus every _HOSTNAME entry, whose host-name values go through the same
                    // status checks below.
                    nodesmap.remove(liveNodeDetails.getJSONObject(i).getString("NODE_NAME"));
                }

                for (String node : nodesmap.keySet()) {
                    String currentStatusDB = nodesmap.get(node);

                    // A stored node that is not live and was either active or waiting to stop
                    // becomes inactive.
                    if (currentStatusDB.equalsIgnoreCase("ads.elasticsearch.node.waiting_fornode_tostop")) {
                        NodeConfiguration.updateStatusByNodename(node, "ads.elasticsearch.node.inactive");
                        logger.info("executing ESNodeHealthCheck. Updating" + node + " status as inactive");
                    }
                    if (currentStatusDB.equalsIgnoreCase("ads.elasticsearch.node.active")) {
                        NodeConfiguration.updateStatusByNodename(node, "ads.elasticsearch.node.inactive");
                        logger.info("executing ESNodeHealthCheckupTask Updating" + node + " status as inactive");
                    }

                    // Runs only when the scheduler supplies a context. Example: a status without a
                    // suffix counts as 1 and is rewritten with #2, and the next run writes #3. On
                    // the run after that, count is 3, and the node becomes FAILED_TO_CONNECT if
                    // IS_SUCCESSFUL is false, otherwise inactive.
                    if (currentStatusDB.contains("ads.elasticsearch.node.waiting_fornode_tobelive") && taskContext != null) {
                        // Status carries a retry counter after '#'
                        String status[] = currentStatusDB.split("#");
                        int count = 1;
                        if (status.length > 1) {
                            count = Integer.parseInt(status[1]);
                        }

                        if (count == 3) {
                            String wasSuccessful = ESClusterUtil.getColumnValueFromDB("ADSESNodeDetails", "NODE_NAME", node, "IS_SUCCESSFUL", 0);
                            if (!Boolean.parseBoolean(wasSuccessful)) {
                                NodeConfiguration.updateStatusByNodename(node, ESConstants.ErrorCodes.FAILED_TO_CONNECT.getError());
                                logger.info("executing ESNodeHealthCheckupTask Updating" + node + " status as Failed to connect");
                            } else {
                                NodeConfiguration.updateStatusByNodename(node, "ads.elasticsearch.node.inactive");
                                logger.info("executing ESNodeHealthCheckupTask Updating" + node + " status as inactive");
                            }
                        } else {
                            NodeConfiguration.updateStatusByNodename(node, "ads.elasticsearch.node.waiting_fornode_tobelive" + "#" + (++count));
                            logger.info("executing ESNodeHealthCheckupTask Updating" + node + " status as " + "ads.elasticsearch.node.waiting_fornode_tobelive" + "#" + count);
                        }
                    }
                }
                // Notifications are built only after the status pass completes; an exception
                // earlier skips them, since the outer catch only logs.
                setNotifications();
            }

        } catch (Exception ex) {
            // Any failure is logged and not rethrown as TaskExecutionException, so the rest of
            // this pass is skipped without failing the task.
            logger.log(Level.SEVERE, "Exception executing ES HealthCheckup" + ex.getMessage(), ex);
        }
    }

    /**
     * Stores a node-down notification when inactive nodes exist, and a storage notification when
     * diskStatus reports a newly exceeded threshold. Each mail is sent only when its alert setting
     * parses as true. Mail failures are caught and logged, so one alert cannot stop the other; the
     * method returns true when it completes.
     */
    private static boolean setNotifications() throws Exception {
        JSONObject inactiveNodes = ESClusterUtil.inactiveNodesCount();
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        String showAlert = ESClusterUtil.getColumnValueFromDB("ADSESClusterSettings", "SETTING_NAME", "alertForNodeStatus", "VALUE", 0);
        // MESSAGE is the count, or a code (alert not activated, failed) that counts as none.
        int len = inactiveNodes.optInt("MESSAGE");
        if (len > 0) {
            ESHealthCheckTask.setESNotification(inactiveNodes);
            try {
                if (Boolean.parseBoolean(showAlert)) {
                    JSONObject mailprops = new JSONObject();
                    mailprops.put("SUBJECT", rb.getString("ads.elasticsearch.node.mailnodedownsubject"));
                    mailprops.put("MESSAGE", rb.getString("ads.elasticsearch.node.mailnodedownmessage"));
                    MailAction.sendMail(mailprops);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }

        // The no-argument diskStatus honours NOTIFIED_FOR_STORAGE, so once a node is flagged,
        // later runs do not raise the storage alert for it until usage drops back.
        if (ESHealthCheckTask.diskStatus().equals("High")) {
            setNodeStorageNotification();
            try {
                String alertEnabled = ESClusterUtil.getSettingValue("alertForNodeStorage");
                if (Boolean.parseBoolean(alertEnabled)) {
                    JSONObject mailprops = new JSONObject();
                    mailprops.put("SUBJECT", rb.getString("ads.elasticsearch.node.mailstoragesubject"));
                    mailprops.put("MESSAGE", rb.getString("ads.elasticsearch.node.mailstoragemessage"));
                    MailAction.sendMail(mailprops);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return true;
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Checks against NOTIFIED_FOR_STORAGE and reports only nodes not yet flagged.
     */
    public static String diskStatus() {
        return diskStatus(Boolean.TRUE);
    }

    /**
     * Returns High when at least one active live node uses more than the StorageValueForAlert
     * percentage, otherwise Normal. With checkNotified true, a node already flagged in
     * NOTIFIED_FOR_STORAGE does not count; with false, every node over the threshold counts. Any
     * exception is logged, and the status found so far is returned.
     */
    public static String diskStatus(Boolean checkNotified) {
        String status = "Normal";
        try {
            JSONArray allNodes = NodeHandler.getLiveNodeDetails();
            String alertEnabled = ESClusterUtil.getColumnValueFromDB("ADSESClusterSettings", "SETTING_NAME", "alertForNodeStorage", "VALUE", 0);
            // The setting is stored with a percent sign, so a value like 80% becomes 80 for the
            // integer comparison below.
            String threshold = ESClusterUtil.getColumnValueFromDB("ADSESClusterSettings", "SETTING_NAME", "StorageValueForAlert", "VALUE", 0).replace("%", "");
            for (int i = 0; i < allNodes.length(); i++) {
                JSONObject nodeObj = allNodes.getJSONObject(i);
                if (nodeObj.getString("STATUS").equalsIgnoreCase("ads.elasticsearch.node.active")) {
                    double percentageUsed = 0;
                    // Example: TOTAL 200 and AVAILABLE 30 give (200 - 30) / 200 * 100 = 85 percent
                    // used, which exceeds a threshold of 80.
                    percentageUsed = ((nodeObj.getDouble("TOTAL") - nodeObj.getDouble("AVAILABLE")) / (nodeObj.getDouble("TOTAL"))) * 100;
                    String notified = ESClusterUtil.getColumnValueFromDB("ADSESNodeDetails", "NODE_NAME", nodeObj.get("NODE_NAME").toString(), "NOTIFIED_FOR_STORAGE", 0);

                    if (Integer.parseInt(threshold) < percentageUsed) {
                        if (!Boolean.parseBoolean(notified) && checkNotified) {

                            try {
                                // The flag is set only when mail is configured and the storage
                                // alert is enabled; otherwise the node stays unflagged and is
                                // reported as High again on each run.
                                if (MailHandler.isMailConfigured() && Boolean.parseBoolean(alertEnabled)) {
                                    NodeConfiguration.updateColumnByNodeName(nodeObj.get("NODE_NAME").toString(), "NOTIFIED_FOR_STORAGE", "true");
                                }
                            } catch (Exception e) {
                                logger.log(Level.INFO, e.getMessage(), e);
                            }
                            status = "High";
                        } else if (!checkNotified) {
                            status = "High";
                        }
                    } else if (Integer.parseInt(threshold) >= percentageUsed) {
                        NodeConfiguration.updateColumnByNodeName(nodeObj.get("NODE_NAME").toString(), "NOTIFIED_FOR_STORAGE", "false");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Builds the storage entry with a resource key as MESSAGE, which NodeStorageNotification
     * localizes per user, and replaces any stored entry. Returns true unless setNotification
     * throws.
     */
    public static boolean setNodeStorageNotification() throws Exception {
        JSONObject obj = new JSONObject();
        StringBuffer content = new StringBuffer();
        content.append("ads.notification_center.node_running_out_of_memory");
        obj.put("ICON", NotificationConstants.Icon.WARNING);
        obj.put("MESSAGE", content.toString());
        obj.put("ACTION_TEXT", "ads.notification_center.addnode");
        obj.put("ACTION", "redirectToSearchEngineMgmt");
        obj.put("NOTIFICATION_NAME", storageNotificationName);
        obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
        obj.put("IS_ENABLED", true);
        obj.put("IS_DISMISSABLE", true);
        NodeStorageNotification.getInstance().setNotification(obj);
        return true;
    }

    /**
     * An empty type selects the default branch, which reads the inactive-node count from MESSAGE.
     */
    public static boolean setESNotification(JSONObject inactiveNodes) throws Exception {
        return setESNotification("", inactiveNodes);
    }

    /**
     * The empty object carries no MESSAGE, so this overload suits only the two named types; any
     * other type reaches getString in the default branch and throws.
     */
    public static boolean setESNotification(String notificationType) throws Exception {
        return setESNotification(notificationType, new JSONObject());
    }

    /**
     * Builds the node-down entry and stores it in NodeDownNotification, returning whether the
     * stored entry is enabled.
     */
    public static boolean setESNotification(String notificationType, JSONObject inactiveNodes) throws Exception {
        boolean isEnabled = false;
        JSONObject obj = new JSONObject();
        StringBuffer content = new StringBuffer();
        int len = 0;

        switch (notificationType) {
            case "ES_NOT_CONNECTED":
                content.append("ads.notification_center.elasticsearch_not_connected");
                isEnabled = true;
                break;

            case "ES_IP_CHANGED":
                content.append("ads.notification_center.elasticsearch_ip_changed");
                isEnabled = true;
                break;
            default:
                // A MESSAGE equal to the ALERT_NOT_ACTIVATED code counts as 0; otherwise it must
                // be numeric or getInt throws. Example: 1 selects node_is_down, 3 selects
                // nodes_are_down, and 0 leaves the entry disabled.
                len = inactiveNodes.getString("MESSAGE").equalsIgnoreCase(ESConstants.ErrorCodes.ALERT_NOT_ACTIVATED.getError()) ? 0 : inactiveNodes.getInt("MESSAGE");
                if (len > 0) {
                    isEnabled = true;
                }

                content.append(len == 1 ? "ads.notification_center.node_is_down" : "ads.notification_center.nodes_are_down");
                break;
        }
        boolean flag = false;
        if (isEnabled) {
            obj.put("ICON", NotificationConstants.Icon.WARNING);
            obj.put("MESSAGE", content.toString());
            obj.put("ACTION_TEXT", "ads.notification_center.click");
            obj.put("ACTION", "redirectToSearchEngineMgmt");
            obj.put("NOTIFICATION_NAME", statusNotificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);
            flag = true;
        } else {
            // A disabled entry still replaces the stored one, so NodeDownNotification answers
            // false from it without recounting.
            obj.put("IS_ENABLED", false);
        }
        NodeDownNotification.getInstance().setNotification(obj);
        return flag;
    }
}
