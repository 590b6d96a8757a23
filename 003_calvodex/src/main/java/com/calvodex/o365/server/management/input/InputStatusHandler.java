/*
 * Builds one audit activity record per task run and writes a status entry for each processed
 * object into the helpdesk audit log. The constructor fills the task-level fields of the activity
 * JSON once. Each addInputStatus call then adds the object name, status, correlation id and
 * non-password inputs, and either creates a new audit entry or updates the one already stored for
 * that correlation id. updateAuditLogParams adds UI inputs to the shared extra-parameter map that
 * each later addInputStatus call copies.
 */
package com.calvodex.o365.server.management.input;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputStatusHandler {
    /**
     * Static, so every instance shares it: all addInputStatus calls in the JVM run one at a time,
     * which also guards the per-instance activity object they change.
     */
    private static final Object LOCK_OBJ = new Object();
    private static Logger logger = Logger.getLogger("O365Logger");
    public ADSResourceBundle rb;
    /**
     * Reused across calls; each addInputStatus overwrites its per-object keys, while the
     * task-level keys set in the constructor stay.
     */
    private JSONObject activity = new JSONObject();
    HashMap<String, String> auditLogExtraParms;
    private Long auditActionId = null;

    public InputStatusHandler(JSONObject taskProps, HashMap<String, String> auditLogExtraParms, Long userId)
    {
        this.auditLogExtraParms = auditLogExtraParms;
        // Each lookup sits in its own try, so a failure such as a missing key or cache miss only
        // leaves that field unset and the remaining fields are still filled.
        try
        {
            activity.put("CATEGORY_ID", taskProps.optBoolean("IS_AUTOMATION")?HDTAuditHandler.ACTIVITY_AUTOMATION:HDTAuditHandler.ACTIVITY_TASK);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXCECUTE);
            activity.put("TARGET", taskProps.optString("TASK_TITLE"));
            activity.put("CLIENT_IP", taskProps.optString("CLIENT_IP"));
            activity.put("TECHNICIAN_NAME", UserHandler.getUserCache(taskProps.getLong("USER_ID")));
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        try
        {
            rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            // Replaces the raw title set above with its localized text; if the bundle or key
            // lookup throws, the raw title stays.
            activity.put("TARGET", rb.getString(taskProps.getString("TASK_TITLE")));
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        try
        {
            String tenantName = Office365Handler.getAccountsCache(taskProps.getLong("O365_ACCOUNT_ID")).getString("O365_ACCOUNT");
            activity.put("O365_ACCOUNT_NAME", tenantName);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        try
        {
            // Resolves the action linked to this task through O365ActionsVsTasks; stays null when
            // taskProps has no TASK_ID or when the lookup throws.
            auditActionId = taskProps.has("TASK_ID")?(Long)CommonUtil.getPersistence().get("O365ActionsVsTasks", new Criteria(Column.getColumn("O365ActionsVsTasks","TASK_ID"), taskProps.get("TASK_ID"), 0)).getFirstRow("O365ActionsVsTasks").get("ACTION_ID"):null;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }

    public void addInputStatus(String objectName, Hashtable result, JSONObject inputObj, int statusCode, ArrayList<String> attribs, String correlationId) {
        synchronized (LOCK_OBJ) {
            HashMap<String, String> auditParams = new HashMap<String, String>();
            // Copies the shared map so the per-object attributes added below do not carry over
            // into later calls.
            auditParams.putAll(auditLogExtraParms);
            try {
                for(String attrib: attribs)
                {
                    // Password and NewPassword, in any letter case, are kept out of the audit
                    // parameters; a non-string value makes getString throw and the whole entry is
                    // skipped through the catch.
                    if(inputObj.has(attrib) && !attrib.equalsIgnoreCase("Password") && !attrib.equalsIgnoreCase("NewPassword"))
                    {
                        auditParams.put(attrib, inputObj.getString(attrib));
                    }
                }
                JSONArray extendedProperties = null;
                Row activityDetailRow = HDTAuditHandler.getHDTActivityDetailRow(correlationId);
                // Stored extended properties for this correlation id are kept and the new
                // key/value pairs appended, e.g. a stored entry for a plus parameter b gives two
                // entries.
                extendedProperties = (activityDetailRow!=null && activityDetailRow.get("EXTENDED_PROPERTIES")!=null)?new JSONArray((String) activityDetailRow.get("EXTENDED_PROPERTIES")):new JSONArray();
                if(!auditParams.isEmpty())
                {
                    for(Map.Entry<String, String> stringStringEntry : auditParams.entrySet())
                    {
                        JSONObject property = new JSONObject();
                        property.put("KEY", stringStringEntry.getKey());
                        property.put("VALUE", stringStringEntry.getValue());
                        extendedProperties.put(property);
                    }
                    activity.put("EXTENDED_PROPERTIES", extendedProperties);
                }
                // putOpt leaves ACTION_ID out when the constructor found no action.
                activity.putOpt("ACTION_ID", auditActionId);
                activity.put("ACTIVITY_OBJECT", objectName);
                activity.put("PASSWORD", result.get("newpassword"));
                activity.put("STATUS", TaskStatus.getMessage(statusCode));
                activity.put("CORRELATION_ID", correlationId);

                // No stored detail row means this correlation id has no entry yet, so a new one is
                // created; otherwise the existing entry is updated in place.
                if(activityDetailRow==null) {
                    HDTAuditHandler.updateHDDAudit(activity, false);
                } else{
                    HDTAuditHandler.updateExistingHDTActivity(activity, correlationId);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    /**
     * An existing key gets the new value, and the change is seen by every later addInputStatus
     * call on this instance.
     */
    public void updateAuditLogParams(HashMap<String, String> uiInputsForAudit)
    {
        auditLogExtraParms.putAll(uiInputsForAudit);
    }
}
