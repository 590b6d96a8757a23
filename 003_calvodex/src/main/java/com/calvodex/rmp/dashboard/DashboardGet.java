/*
 * Serves the dashboard data for one domain. While a backup is initiated for the domain it prints
 * DashboardUtil's backup info. Otherwise it prints a JSON array of three single-key objects: the
 * domain id, the per-type object counts, and the authentication flag. checkForObjectCountStatus
 * replaces the counts with a dense per-type list of initial counts whenever the initial object
 * count operation has a non-zero status.
 */
package com.calvodex.rmp.dashboard;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardGet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // domainId stays 1 when "req" is missing, cannot be decoded, or lacks "d". The error is
        // logged and the request carries on for domain 1.
        long domainId = 1;
        try {

            JSONObject reqData = new JSONObject(URLDecoder.decode(req.getParameter("req"),"utf-8"));
            domainId = reqData.getLong("d");
        } catch (Exception e) {
            LogWriter.general.log(Level.SEVERE, "dashboard.Dashboardget {0}", e);
        }
        boolean isBackupInitiated = DashboardUtil.isBackupInitiated(domainId);
        if(isBackupInitiated)
            resp.getWriter().print(DashboardUtil.getBackupInfo(domainId));
        else{
            JSONArray objectInfo = (JSONArray) (ADObjectsUtil.getObjectsCount(domainId));
            objectInfo = checkForObjectCountStatus(objectInfo,domainId);
            Properties domainProp = RMPDomainHandler.getDomainDetailsById(domainId);
            boolean isAuthRequired = Boolean.parseBoolean(domainProp.getProperty("IS_AUTHENTICATION_REQUIRED"));
            // The reply is built by string concatenation and relies on JSONArray's toString
            // producing JSON text, e.g. [{"d":3},{"objectInfo":[...]},{"isAuthRequired":true}].
            resp.getWriter().print("[{\"d\":"+domainId+"},{\"objectInfo\":"+objectInfo+"},{\"isAuthRequired\":"+isAuthRequired+"}]");
        }

    }
    
    /**
     * Returns the input array untouched when the InitialObjectCount status is 0. Otherwise it
     * returns a new array holding one entry per object type from 1 to ObjectType.highValue, with
     * COUNT_TRACKED and COUNT_DELETED set to 0.
     */
    public static JSONArray checkForObjectCountStatus(JSONArray objectInfo, Long domainId){
        try{
            if(RMPCommonUtil.getCommonOperationsStatus(domainId,RMPCommonFlags.InitialObjectCount.value)!= 0){
                List<String> columns = new ArrayList(Arrays.asList("DOMAIN_ID","OBJECT_TYPE","COUNT_INITIAL","COUNT_TRACKED","COUNT_DELETED"));
                JSONObject objectDetail;
                // The list is indexed by object type from 0 to highValue. Each slot is preset to
                // NoObjectCountinDB, so types absent from the input keep that marker.
                ArrayList objects = new ArrayList(ObjectType.highValue+1);
                for(int i=0;i<=ObjectType.highValue;i++)
                    objects.add(i,RMPCommonFlags.NoObjectCountinDB.value);
                for(int i=0; i<objectInfo.length(); i++){
                    objectDetail = objectInfo.getJSONObject(i);
                    // OBJECT_TYPE is used directly as the list index. A type above highValue
                    // throws, and the catch below then returns the original array, because the
                    // reassignment has not happened yet.
                    objects.set(objectDetail.getInt(columns.get(1)),objectDetail.getInt(columns.get(2)));
                }
                objectInfo = new JSONArray();
                // Slot 0 is skipped, so type i lands at position i-1. For example, with highValue
                // 3 and input holding only type 2 with COUNT_INITIAL 5, the result is type 1 with
                // the marker, type 2 with 5, and type 3 with the marker.
                for(int i=1; i<=ObjectType.highValue;i++){
                    objectDetail = new JSONObject();
                    objectDetail.put(columns.get(0),domainId);
                    objectDetail.put(columns.get(1),i);
                    objectDetail.put(columns.get(2),objects.get(i));
                    objectDetail.put(columns.get(3),0);
                    objectDetail.put(columns.get(4),0);
                    objectInfo.put(i-1,objectDetail);
                }
                objects.clear();
                columns.clear();
            }
        }catch(Exception e){
            LogWriter.general.log(Level.SEVERE, "dashboard.checkForIntialObjectSyncStatus {0}", e);
        }
        return objectInfo;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
