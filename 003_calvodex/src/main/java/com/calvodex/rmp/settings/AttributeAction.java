/*
 * Struts dispatch handlers that answer JSON requests about the directory attributes of one domain.
 * Each handler parses the `req` parameter, reads domainId, and prints a JSON object to the
 * response. Each one returns null, so Struts performs no forward. Exceptions are printed, and in
 * that case no body is written.
 */
package com.calvodex.rmp.settings;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.rmp.constants.CustomAttributeStatus;
import com.calvodex.rmp.db.dbhelper.GetAttributeData;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class AttributeAction  extends DispatchAction {

    /**
     * The domain details are resolved from the ID, and the optional attributes are loaded before
     * the reply is sent. "completed" is printed only after loading returns.
     */
    public ActionForward reloadAttributes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            JSONObject input = new JSONObject(request.getParameter("req"));
            JSONObject output = new JSONObject();
            Long domainId = input.getLong("domainId");
            JSONObject domainDetails = ADSDomainHandler.getDomainDetailsFromID(domainId);
            AttributeHandler.loadOptionalAttributes(domainDetails);
            output.put("status", "completed");
            out.println(output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ActionForward addNewAttribute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            JSONObject input = new JSONObject(request.getParameter("req"));
            Long domainId = input.getLong("domainId");
            String ldapName = input.get("ldapName").toString();
            // The client's objectType is raised by one before use, so 0 becomes 1; the same
            // adjusted value is used for the lookup and for the backup settings.
            int objectType = input.getInt("objectType") + 1;
            JSONObject output = new JSONObject();
            JSONObject domainDetails = ADSDomainHandler.getDomainDetailsFromID(domainId);
            JSONObject result = AttributeHandler.getAttributeData(domainDetails, ldapName, objectType);
            // A "d" of 0 means the attribute was found. Its mask is added to the backup settings
            // for that object type and returned with its display name and multivalued flag. Any
            // other "d" is turned into an error text by CustomAttributeStatus, and a missing "d"
            // is reported as UnknownError.
            if (result.has("d")) {
                if (result.getInt("d") == 0) {
                    ArrayList<Integer> attrList = new ArrayList<>();
                    attrList.add(result.getInt("attrMask"));
                    AttributeHandler.addAttrToBackupSettings(attrList, objectType);
                    output.put("attrMask", result.getInt("attrMask"));
                    output.put("displayName", result.getString("displayName"));
                    output.put("isMultivalued", result.getBoolean("isMultivalued"));
                } else {
                    output.put("error", CustomAttributeStatus.getStatus(result.getInt("d")));
                }
            } else {
                output.put("error", CustomAttributeStatus.getStatus(CustomAttributeStatus.UnknownError.statusId));
            }
            out.println(output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The multi-value and attribute details are fetched without any domain, while SAVED_ATTRIBUTES
     * comes from the backup settings of the requested domain.
     */
    public ActionForward reloadAttributeData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            JSONObject output = new JSONObject();
            JSONObject input = new JSONObject(request.getParameter("req"));
            Long domainId = input.getLong("domainId");
            output.put("MULTI_VALUE", GetAttributeData.getMultiValueDetails());
            output.put("ATTRIBUTE_DATA", GetAttributeData.getAttributeDetails());
            output.put("SAVED_ATTRIBUTES", BackupSettings.getBackupSettings(domainId).attributes);
            out.println(output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
