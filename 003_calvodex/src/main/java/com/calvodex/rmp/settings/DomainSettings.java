/*
 * Serves the domain list as a JSON array over HTTP and provides static helpers that read, count,
 * delete and re-default domain records and drive domain discovery from the single RMPProductConfig
 * row. A GET runs get, which asks RMPDomainHandler for the domains visible to the session, keeps
 * those the technician has a nonzero role for, and turns each into a positional array through
 * getDomainDetailsFromProperties. succeededDomainCount is shared by those two methods, so it is
 * only meaningful after get has reset it and finished its loop. Domain deletion removes the
 * domain's configuration rows, per-domain search indices and tables, and its cached entry, then
 * makes sure some domain is still marked default.
 */
package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.bmr.configure.BMRDatabase;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.Starter;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.DomainDiscovery;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.winutil.WindowsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;

public class DomainSettings extends HttpServlet {

    /**
     * The domains of the current listing that succeeded: get starts it at 0 and every call to
     * getDomainDetailsFromProperties adds to it. Static, so shared across requests.
     */
    static int succeededDomainCount = 0;

    /**
     * The body is whatever get returns; when get or the writer throws, the exception is only
     * logged and no JSON is written.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        try {
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().print(get(req));
        } catch (Exception ex) {
            Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds the outer array [0] the literal string "{}", [1] the per-domain arrays, [2] the
     * succeeded count, [3] the DC status from RMPDomainHandler. Being static synchronized, it
     * holds the class lock for the whole listing, so concurrent requests cannot interleave resets
     * and increments of the shared counter. On any exception the slots filled so far are returned
     * as they are.
     */
    public static synchronized Object get(HttpServletRequest req) throws JSONException {

        JSONArray jsonObj = new JSONArray();
        // Reset first, because getDomainDetailsFromProperties only ever increments the static
        // counter and would otherwise carry totals over from earlier requests.
        succeededDomainCount = 0;
        try 
        {
            ArrayList<Properties> domainDetails = null;
            HttpSession session = req.getSession();
            Long sessionLoginId=null;
            // The login id is read only when integrated with ADMP; otherwise null is passed to the
            // domain and DC status lookups.
            if(GeneralUtil.isRMPIntegratedToADMP())
            {
                sessionLoginId = (Long)session.getAttribute("SESSION_LOGIN_ID");
            }
            domainDetails = RMPDomainHandler.getRMPDomainDetails(sessionLoginId);
            JSONArray jsonDomainList = new JSONArray();
            JSONArray dcStatus = new JSONArray();
            Iterator<Properties> it = domainDetails.iterator();
            while (it.hasNext()) 
            {
                Properties prop = it.next();
                boolean displayDomain=false;
                boolean isBMRBackupConfigured=false;
                boolean isBMRBackupDone=false;
                String domainName = prop.get("DOMAIN_NAME").toString();
                Long roleId = RMPTechnicianHandler.getRoleIdByDomainName(domainName, req);
                // A role id of 0 drops the domain from the listing entirely, so it is neither
                // shown nor counted.
                if(roleId.compareTo(0L) != 0)
                {
                    if (RMPTechnicianHandler.isDisplayDomain(roleId, req.getRequestURI())) 
                    {
                        displayDomain=true;
                    }
                    // Slot 8 is true exactly when isBMRConfigured reports false for the domain,
                    // and slot 9 when isBMRBackupDone reports false; under ADMP integration
                    // neither is queried and both stay false.
                    if(!GeneralUtil.isRMPIntegratedToADMP())
                    {
                        if(!BMRDatabase.isBMRConfigured(domainName)) {
                            isBMRBackupConfigured=true;
                        }
                        if(!BMRDatabase.isBMRBackupDone(domainName)) {
                            isBMRBackupDone = true;
                        }
                    }
                    // The returned array already has slots 0 to 6 and 10; slots 7 to 9 are filled
                    // here, overwriting the nulls that org.json padded in when slot 10 was set.
                    JSONArray jsondomain = getDomainDetailsFromProperties(prop);
                    jsondomain.put(7, displayDomain);
                    jsondomain.put(8, isBMRBackupConfigured);
                    jsondomain.put(9, isBMRBackupDone);
                    jsonDomainList.put(jsondomain);
                }
            }
            dcStatus = RMPDomainHandler.getDcStatus(sessionLoginId);

            jsonObj.put(0, "{}");
            jsonObj.put(1, jsonDomainList);
            jsonObj.put(2, succeededDomainCount);
            jsonObj.put(3, dcStatus);
        } catch (Exception e) {
            Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
        }

        return jsonObj;
    }

    /**
     * Maps one domain's Properties to a positional array: 0 id, 1 name, 2 first DC, 3 status
     * message code, 4 admin status code, 5 user DN, 6 time zone offset, 10 auto-switch flag. Any
     * exception is printed and the partly filled array is returned, possibly after the counter was
     * already incremented.
     */
    public static synchronized JSONArray getDomainDetailsFromProperties(Properties prop) {
        JSONArray jsondomain = new JSONArray();
        try {
            int status = 0;
            // Status message codes: 0 backup not configured, 1 wrong credentials, 2 no admin
            // privilege, 3 otherwise. Example: IS_BACKUP_CONFIGURED "true" with a message
            // containing "username/password.wrong" gives 1 and leaves the counter unchanged.
            int statusMsg = 3;

            String username = prop.getProperty("USER_DISTINGUISHED_NAME");
            // The masked value "****" is sent as an empty string.
            if (username.equals("****")) {
                username = "";
            }
            int admin_status = (int) prop.get("ADMIN_STATUS");
            // ADMIN_STATUS 0 maps to 4 and 1 maps to 6; any other value leaves 0.
            if (admin_status == 0) {
                status = 4;
            } else if (admin_status == 1) {
                status = 6;
            }

            // The checks run in this order, so a domain without backup configured counts as
            // succeeded whatever its STATUS_MESSAGE says; only codes 0 and 3 add to the counter.
            if (prop.getProperty("IS_BACKUP_CONFIGURED").equals("false")) {
                statusMsg = 0;
                succeededDomainCount++;
            } else if (prop.getProperty("STATUS_MESSAGE").contains("user/system.no_adminprivilege")) {
                statusMsg = 2;
            } else if (prop.getProperty("STATUS_MESSAGE").contains("username/password.wrong")) {
                statusMsg = 1;
            } else {
                succeededDomainCount++;
            }

            ArrayList dcList = (ArrayList) prop.get("DOMAIN_CONTROLLER_LIST");

            jsondomain.put(0, prop.get("DOMAIN_ID"));
            jsondomain.put(1, prop.get("DOMAIN_NAME"));
            boolean isAutoSwitchEnabled = RMPDomainHandler.isAutoSwitchEnabled(Long.parseLong(prop.get("DOMAIN_ID").toString()));
            // Only the first domain controller is sent; an empty list sends a text placeholder in
            // its place.
            if (dcList.size() > 0) {
                jsondomain.put(2, dcList.get(0));
            } else {
                jsondomain.put(2, "Error in getting DC(s)");
            }
            jsondomain.put(3, statusMsg);
            jsondomain.put(4, status);
            jsondomain.put(5, username);
            jsondomain.put(6, prop.get("TIME_ZONE_OFFSET"));
            jsondomain.put(10, isAutoSwitchEnabled);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsondomain;
    }   
    
    /**
     * Advances a small state machine stored in RMPProductConfig, acting only while the status is
     * DomainDiscoveryYetToStart. The first call collects agent details, marks discovery started,
     * bumps COUNTER and starts discovery. Later calls restart discovery while COUNTER stays below
     * RepeatMaxCounter, and once it reaches that value they reset COUNTER to RepeatMinCounter and
     * mark discovery completed without starting it again.
     */
    public static void checkForDomainDiscovery() {
        try {            
            DataObject dataObject = CommonUtil.getPersistence().get("RMPProductConfig", (Criteria) null);
            Row row = dataObject.getFirstRow("RMPProductConfig");
            if ((int) row.get("DOMAIN_DISCOVERY_STATUS") == RMPCommonFlags.DomainDiscoveryYetToStart.value) {
                if ((Boolean) row.get("DOMAIN_DISCOVERY_STARTED")) {
                    if ((int) row.get("COUNTER") < RMPCommonFlags.RepeatMaxCounter.value) {
                        // COUNTER is persisted before DomainDiscovery.start, so the attempt is
                        // counted even if starting throws.
                        row.set("COUNTER", (int)row.get("COUNTER") + 1);
                        dataObject.updateRow(row);
                        CommonUtil.getPersistence().update(dataObject);                        
                        DomainDiscovery.start();
                    } else {
                        row.set("COUNTER", RMPCommonFlags.RepeatMinCounter.value);
                        row.set("DOMAIN_DISCOVERY_STATUS", RMPCommonFlags.DomainDiscoveryCompleted.value);                        
                        dataObject.updateRow(row);
                        CommonUtil.getPersistence().update(dataObject);
                    }
                } else {    
                    WindowsUtil.agentDetails();                                    
                    row.set("DOMAIN_DISCOVERY_STARTED", true);
                    row.set("COUNTER", (int)row.get("COUNTER") + 1);
                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);
                    
                    DomainDiscovery.start();
                }
            }
        } catch (Exception e) {
            Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
        }
    }    

    /**
     * Reports true only when the stored status equals DomainDiscoveryCompleted; a read failure is
     * logged and gives false.
     */
    public static boolean isDomainDiscoveryCompleted() {
        boolean isCompleted = false;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("RMPProductConfig", (Criteria) null);
            Row row = dataObject.getFirstRow("RMPProductConfig");

            if ((int)row.get("DOMAIN_DISCOVERY_STATUS") == RMPCommonFlags.DomainDiscoveryCompleted.value) {
                isCompleted = true;
            }
        } catch (Exception e) {            
            Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
        }
        return isCompleted;
    }

    /**
     * Counts domains whose ADMIN_STATUS is 1, the value shown as status 6 in the listing. Returns
     * -1 on any exception, so callers can tell a failure from zero enabled domains.
     */
    public static int getEnabledDomainsCount() {
        try {
            int ct = 0;
            ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
            for (int i = 0; i < domainDetails.size(); i++) {
                Properties prop = domainDetails.get(i);
                if((int)prop.get("ADMIN_STATUS") == 1)
                {
                    ct++;
                }
            }
            return ct;            
        } 
        catch (Exception e) {
            Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
            return -1;
        }
    }

    /**
     * Returns true exactly when the stored status equals DomainDiscoveryYetToStart, and false for
     * any other status or on any exception.
     */
    public static boolean isDomainDiscovered() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPProductConfig"));
            query.addSelectColumn(Column.getColumn("RMPProductConfig", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Row row = dataObject.getFirstRow("RMPProductConfig");
            int status = (int) row.get("DOMAIN_DISCOVERY_STATUS");
            if (status != RMPCommonFlags.DomainDiscoveryYetToStart.value) {
                return false;
            }
    
            return true;
        } catch (Exception e) {
            Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
            return false;
        }
    }
    
    /**
     * Returns "success" unless the stored STATUS_MESSAGE names a credential problem. A
     * no-admin-privilege message is returned whole, while a wrong-password message is reduced to
     * the fixed key. Any exception is logged and leaves "success".
     */
    public static String checkForCredentialError(Long domainId) {
        String credentialError = "success";
        try {
            Properties prop = RMPDomainHandler.getDomainDetailsById(domainId);
            String statusMessage = prop.getProperty("STATUS_MESSAGE");
            if (statusMessage.contains("user/system.no_adminprivilege")) {
                credentialError = statusMessage;
            } else if (statusMessage.contains("username/password.wrong")) {
                credentialError="username/password.wrong";                
            }
        } catch (Exception e) {
            Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
        }
        return credentialError;
    }
    
    /**
     * Same checks as the id-based overload, but the domain is looked up by name.
     */
    public static String checkForCredentialError(String domainName) {
        String credentialError = "success";
        try {
            Properties prop = RMPDomainHandler.getDomainDetailsByName(domainName);
            String statusMessage = prop.getProperty("STATUS_MESSAGE");
            if (statusMessage.contains("user/system.no_adminprivilege")) {
                credentialError = statusMessage;
            } else if (statusMessage.contains("username/password.wrong")) {
                credentialError="username/password.wrong";
            }
        } catch (Exception e) {
            Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
        }
        return credentialError;
    }
    
    /**
     * Returns the raw ADMIN_STATUS; on failure it returns 0, which cannot be told apart from a
     * stored 0.
     */
    public static int getDomainStatus(Long domainId) {
        int status = 0;
        try 
        {
            Properties prop = RMPDomainHandler.getDomainDetailsById(domainId);
            status = (int) prop.get("ADMIN_STATUS");
        } catch (Exception e) {
            Logger.getLogger(DomainSettings.class.getName()).log(Level.SEVERE, null, e);
        }
        return status;
    }
    
    /**
     * Looks up the configuration row by name and, when one is found, deletes by its id and then
     * makes sure a default domain is still set. Only DataAccessException is caught here; other
     * exceptions propagate to the caller.
     */
    public static void deleteDomain(String domainName) {
        try {
            String tableName = "RMPDomainConfiguration";
            Criteria domainCriteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0, false);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, domainCriteria);
            // getRow takes the first matching row, so only one domain with this name is deleted
            // per call.
            Row domainRow = dataObj.getRow(tableName);
            if (domainRow != null) {
                Long domainId = Long.valueOf(domainRow.get("DOMAIN_ID").toString());
                boolean isBackupConfigured = (boolean) domainRow.get("IS_BACKUP_CONFIGURED");
                deleteDomain(domainId, isBackupConfigured);
                updateDefaultDomain(domainName);
            } else {
                LogWriter.general.info("No rows exist with the domain name : " + domainName);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes the domain's rows from RMPDomainConfiguration and then ADSDomainConfiguration. If
     * backup was configured, it also removes the domain's search indices and per-domain tables. An
     * exception in either row delete skips everything after it, including the cache clearing.
     */
    private static void deleteDomain(long domainId, boolean isBackupConfigured) {
        try {
            LogWriter.general.info("Starting deletion of domain");
            String tableName = "RMPDomainConfiguration";
            
            Criteria domainIDCriteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, 0);
            CommonUtil.getPersistence().delete(domainIDCriteria);
            domainIDCriteria = null;
            
            tableName = "ADSDomainConfiguration";
            domainIDCriteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, 0);
            CommonUtil.getPersistence().delete(domainIDCriteria);
            
            if (isBackupConfigured) {
                // Names are built from the prefix and the id; for domainId 5 they are index
                // pattern "rangedattr_5*" and table "RMPRangedAttributesNew_5".
                String indices[] = {"rangedattr_", "versioninfo_", "gplinkattr_"};
                String tables[] = {"RMPRangedAttributesNew", "RMPObjCurrentInfo", "RMPGPOLinkAttributesNew"};
                for (String index : indices) {
                    // Each index and each table is removed in its own try, so one that is absent
                    // is logged and the remaining ones are still removed.
                    try {
                        ESIndexer.deleteIndex(index + domainId + "*");
                    } catch (Exception e) {
                        LogWriter.general.info("DomainSettings.deleteDomain, index pattern " + index + domainId + " is not present. " + e + LogWriter.getStackTrace(e));
                    }
                }
                for (String table : tables) {
                    try {
                        DBUtil.dropTable(table + "_" + domainId);
                    } catch (Exception e) {
                        LogWriter.general.info("DomainSettings.deleteDomain, table " + table + "_" + domainId + " is not present. " + e + LogWriter.getStackTrace(e));
                    }
                }
            }
            // The cached object map for the domain is emptied, but its key stays in
            // Starter.allObjectsInfo.
            if(Starter.allObjectsInfo.containsKey(domainId)){
                Starter.allObjectsInfo.get(domainId).clear();
            }
            LogWriter.general.info("Finished deletion of domain");
        } catch (Exception e) {
            LogWriter.general.warning("Exception occured while deleting domain");
            e.printStackTrace();
        }
    }
    
    /**
     * Scans every ADSDomainConfiguration row and stops at the first whose IS_DEFAULT_DOMAIN is the
     * string "true". If none is found, the name of the last row read is passed to
     * setDefaultDomain, whatever name the caller passed in. An empty table leaves everything
     * unchanged.
     */
    public static void updateDefaultDomain(String domainName) {
        try {
            String tableName = "ADSDomainConfiguration";
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            if (!dataObj.isEmpty()) {
                Boolean hasDefaultDomain = false;
                Iterator i = dataObj.getRows(tableName);
                while (i.hasNext()) {
                    Row r = (Row) i.next();
                    // Reassigning the parameter here is what makes the last row read the candidate
                    // for the new default.
                    domainName = (String) r.get("DOMAIN_NAME");
                    String isDefaultDomain = (String) r.get("IS_DEFAULT_DOMAIN");
                    if (isDefaultDomain.equals("true")) {
                        hasDefaultDomain = true;
                        break;
                    }
                }
                if (!hasDefaultDomain) {
                    RMPDomainHandler.setDefaultDomain(domainName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
