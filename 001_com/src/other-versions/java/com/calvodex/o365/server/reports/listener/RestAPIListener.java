/*
 * Report listener that refreshes on-premises sync identifiers through MSRestAPIHandler.
 * executeTask records the object class before handing off to the parent. run builds an
 * account-details JSON, loads the report's attribute names and calls refreshImmutableIds with this
 * listener. updateData keeps only records that carry the sync attribute for that class, and maps
 * their keys onto those attribute names before passing a Hashtable to the parent.
 */
package com.calvodex.o365.server.reports.listener;

import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RestAPIListener extends AbstractListener {

    /**
     * Uses the MSOnlineListener logger name.
     */
    private static Logger logger = Logger.getLogger("MSOnlineListener");

    private ArrayList<String> attribNames = new ArrayList<>();
    /**
     * Defaults to User when the task properties carry no OBJECT_CLASS.
     */
    private String objectClass = "User";

    public RestAPIListener() {

    }

    @Override
    public void executeTask(JSONObject prop) {
        try {
            if(prop.has("OBJECT_CLASS")){
                this.objectClass = prop.getString("OBJECT_CLASS");
            }
            // The object class is stored before the parent's executeTask runs, so it is in place
            // for run and updateData.
            super.executeTask(prop);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public Thread.State getReportStatus() {
        return getState();
    }

    @Override
    public void run() {
        try {
            Hashtable tableProps = getQueueProps();

            JSONObject accountDetails = Office365Handler.getAccountDetails(this.accountId);
            accountDetails.put("USER_NAME",accountDetails.getString("ACCOUNT_NAME"));
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            accountDetails.put("USER_ID",adminUserId);
            accountDetails.put("OBJECT_CLASS",objectClass);
            accountDetails.put("REPORT_ID",this.reportId);
            // Loaded before the refresh, since updateData matches incoming keys against this list.
            attribNames = getAttributeNames();

            queue.registerForUpdation(baseTableName, generationId, tableProps);
            MSRestAPIHandler.refreshImmutableIds(accountDetails,attribNames,this);
            updateQueue();
            completeReport();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            removeRunningReportForUser(loginId, accountId, reportId, isGraph);
        }
    }

    @Override
    public void updateData(Object data) {
        try {
            // Any class other than User (compared ignoring case) uses
            // onPremisesSecurityIdentifier; records without that key, or marked @removed, are
            // dropped.
            String dirSyncAttribute = (this.objectClass.equalsIgnoreCase("User") ? "onPremisesImmutableId" : "onPremisesSecurityIdentifier");
            JSONObject userData = (JSONObject) data;
            if (!userData.has(dirSyncAttribute)) {
                return;
            }
            if (userData.has("@removed")) {
                return;
            }
            Iterator attributes = userData.keys();
            Hashtable toBeUpdatedData = new Hashtable();
            while (attributes.hasNext()) {
                String attrib = (String) attributes.next();
                // Keys match names ignoring case and are stored under the name's spelling. For
                // example, a key DisplayName holding the text null, with displayName in the list,
                // is stored as displayName with an empty value.
                for (String attr : this.attribNames) {
                    if (attr.equalsIgnoreCase(attrib)) {
                        String value = userData.getString(attrib);
                        if (value.equalsIgnoreCase("null")) {
                            value = "";
                        }
                        toBeUpdatedData.put(attr, value);
                    }
                }
            }
            super.updateData(toBeUpdatedData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ArrayList<String> getAttributeNames() {
        ArrayList<String> attributeNames = new ArrayList();
        Hashtable attributeMap = AttributeHandler.getTableAttributes(reportId, baseTableName);
        // Each report column is translated to its attribute name through the attribute map,
        // keeping the column order.
        ArrayList columnList = AttributeHandler.getTableColumns(reportId, baseTableName, Boolean.valueOf(false));
        for (int j = 0; j < columnList.size(); j++) {
            String columnName = (String) columnList.get(j);
            attributeNames.add((String)attributeMap.get(columnName));
        }
        return attributeNames;
    }
}
