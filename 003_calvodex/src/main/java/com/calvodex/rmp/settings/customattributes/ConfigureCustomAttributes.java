/*
 * Servlet that changes custom attribute definitions. Each request first passes a subscription
 * check, and then its path info picks import, edit or delete. Import reads an uploaded file part,
 * while edit and delete take a URL-decoded JSON body from the req parameter. Each action hands the
 * work to CustomAttributesManager and replies with a JSON object whose fields carry a numeric
 * status.
 */
package com.calvodex.rmp.settings.customattributes;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.SubscriptionModel;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONObject;

public class ConfigureCustomAttributes extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        try {
            LogWriter.general.info("Configure Custom Attributes called");
            response.setContentType("application/json;charset=utf-8");
            //subscriptionModel
            if ( !SubscriptionModel.checkSubscription(FunctionalityModel.EditBackupSettings) ) {
                JSONObject retval = new JSONObject();
                retval.put("d", -11);
                response.getWriter().print(retval.toString());
            }
            else {
                // A null path info or a missing req parameter throws here, and the catch below
                // logs it without writing any body.
                if (req.getPathInfo().equals("/Import")) {
                    importCustomAttributes(req, response);
                } else {
                    // The req parameter is decoded as UTF-8 text and parsed as JSON before the
                    // action branches, so a malformed value fails every path except import.
                    JSONObject request = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
                    if (req.getPathInfo().equals("/Add")) {

                    } else if (req.getPathInfo().equals("/Edit")) {
                        saveCustomAttributes(request, response);
                    } else if (req.getPathInfo().equals("/Delete")) {
                        deleteCustomAttributes(request, response);
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("ConfigureCustomAttributes doGet : " + e + LogWriter.getStackTrace(e));
        }
    }

    /**
     * POST is handled exactly like GET.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * The manager's reply is stored as a string under response, so clients get {"response": "<json
     * text>"}. If the upload or parse fails, an empty object is printed.
     */
    public static void importCustomAttributes(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject returnVal = new JSONObject();
        try {
            LogWriter.general.info("Importing RMP_CUSTOM_ATTRIBUTES");
            Part uploadedFile = request.getPart("CvsImport");
            JSONObject returnCode = CustomAttributesManager.uploadCsvFile(uploadedFile);
            returnVal.put("response", returnCode.toString());
        } catch (Exception e) {
            LogWriter.general.severe("ConfigureCustomAttributes importCustomattrs : " + e + LogWriter.getStackTrace(e));
        }
        response.getWriter().print(returnVal.toString());
    }

    /**
     * Returns the status instead of printing it. d defaults to 6 when the manager gives none and
     * is set to 6 on any exception. attrMask is passed through only when the manager supplies it.
     */
    public static JSONObject addCustomAttributes(JSONObject data) throws Exception {
        JSONObject returnVal = new JSONObject();
        try {
            LogWriter.general.info("Adding RMP_CUSTOM_ATTRIBUTES");
            CustomAttributesObject customAttribute = CustomAttributesObject.getCustomAttribute(data);
            JSONObject returnCode = CustomAttributesManager.addCustomAttribute(customAttribute);
            if (!returnCode.has("d")) {
                returnCode.put("d", 6);
            }
            returnVal.put("d", returnCode.get("d"));
            if (returnCode.has("attrMask")) {
                returnVal.put("attrMask", returnCode.get("attrMask"));
            }
        } catch (Exception e) {
            returnVal.put("d", 6);
            LogWriter.general.severe("ConfigureCustomAttributes addCustomAttributes : " + e + LogWriter.getStackTrace(e));
        }
        return returnVal;
    }

    /**
     * Answers d = 2 when the manager reports success, and -2 when it reports failure or throws.
     */
    public static void saveCustomAttributes(JSONObject data, HttpServletResponse response) throws Exception {
        JSONObject returnVal = new JSONObject();
        try {
            LogWriter.general.info("Updating RMP_CUSTOM_ATTRIBUTES");
            boolean isSuccess = CustomAttributesManager.updateCustomAttribute(data);
            if (isSuccess) {
                returnVal.put("d", 2);
            } else {
                returnVal.put("d", -2);
            }
        } catch (Exception e) {
            returnVal.put("d", -2);
            LogWriter.general.severe("ConfigureCustomAttributes saveCustomAttributes : " + e + LogWriter.getStackTrace(e));
        }
        response.getWriter().print(returnVal.toString());
    }

    /**
     * Answers d = 3 when the manager reports success, and -3 when it reports failure or throws,
     * mirroring saveCustomAttributes.
     */
    public static void deleteCustomAttributes(JSONObject data, HttpServletResponse response) throws Exception {
        JSONObject returnVal = new JSONObject();
        try {

            boolean isSuccess = CustomAttributesManager.deleteCustomAttribute(data);
            if (isSuccess) {
                returnVal.put("d", 3);
            } else {
                returnVal.put("d", -3);
            }


        } catch (Exception e) {
            returnVal.put("d", -3);
            LogWriter.general.severe("ConfigureCustomAttributes deleteCustomAttributes : " + e + LogWriter.getStackTrace(e));
        }
        response.getWriter().print(returnVal.toString());
    }

}
