/*
 * Starts a Recycle recovery operation for the objects listed in the "req" JSON parameter and
 * answers with the operation's id. When a parentGuid is given, each entry whose type is not DNS
 * node, DNS zone, site or group policy is extended with that parent. A domain whose status is 0 is
 * answered with {"status":0} before any operation is built. Otherwise the caller's login name and
 * credential fill an OperationInfo that is handed to RecoveryInitiator with the entries.
 */
package com.calvodex.rmp.recyclebin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.recovery.RecoveryInitiator;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recycle extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        response.setContentType("application/json;charset=utf-8");
        try {
            JSONObject jsonObjInput = new JSONObject(request.getParameter("req"));
            JSONArray recycleData = new JSONArray(jsonObjInput.get("data").toString());
            if (jsonObjInput.has("parentGuid")) {
                JSONArray parentGuidArray = new JSONArray(jsonObjInput.get("parentGuid").toString());
                // Only the first GUID of the parentGuid array is used, for every entry.
                String parentGuid = parentGuidArray.getString(0);
                for (int i = 0; i < recycleData.length(); i++) {
                    JSONArray tempRecycleData = recycleData.getJSONArray(i);
                    // Element 1 of each entry holds the numeric object type.
                    Long objectType = tempRecycleData.getLong(1);
                    ObjectType objType = ObjectType.parse(objectType);
                    if (objType != ObjectType.DnsNode && objType != ObjectType.DnsZone && objType != ObjectType.Site && objType != ObjectType.GroupPolicy) {
                        // false and the parent GUID are appended after the entry's existing
                        // elements, so their position depends on the entry's length.
                        tempRecycleData.put(false);
                        tempRecycleData.put(parentGuid);
                    }
                }
            }
            long domainId = jsonObjInput.getLong("d");
            // Returning here means no OperationInfo is created and no recovery starts.
            if(DomainSettings.getDomainStatus(domainId) == 0){
                JSONObject responseData = new JSONObject();
                responseData.put("status",0);
                response.getWriter().println(responseData);
                return;
            }
            
            
            HttpSession session = request.getSession();
            String loginName = null;
            // Integrated mode tries the session's "username" first and falls back to the request
            // principal; otherwise only LOGIN_NAME is read, which may be null.
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                loginName = (String) session.getAttribute("username");
                if (loginName == null) 
                    loginName = request.getUserPrincipal().getName();
            } else {
                loginName = (String) session.getAttribute("LOGIN_NAME");
            }
            
            OperationInfo recoveryOperationInfo = new OperationInfo(domainId, OperationType.Recycle, loginName, StatusId.InitiatingRestore.value, -1L);
            
            Credential credential = AuthUtil.getUserCredential();
            // Without a credential, clientIp and loggedInUserDomainName are left unset.
            if (credential != null) {
                recoveryOperationInfo.clientIp = credential.getHostName();
                recoveryOperationInfo.loggedInUserDomainName = credential.getDomainName();
            }
            
            RecoveryInitiator initiator = new RecoveryInitiator(domainId, "test", recycleData, recoveryOperationInfo);
            initiator.StartRecovery();

            // On success the body is the operationId read from recoveryOperationInfo after
            // StartRecovery returns.
            response.getWriter().println(recoveryOperationInfo.operationId);

        } catch (Exception e) {
            Logger.getLogger(Recycle.class.getName()).log(Level.SEVERE, null, e);
            // Any failure, such as a missing "req", "data" or "d", ends with status 500 and no
            // body.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are handled identically.
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);

    }

}
