/*
 * Serves the notification-template admin screen through Struts DispatchAction, where each public
 * method handles one request and writes JSON text directly to the response instead of rendering a
 * view. Most methods parse request parameters, either JSON text or numeric IDs, hand them to
 * NotificationTemplateHandler and echo its result; on failure they log and rethrow so the
 * framework deals with the error. The two attachment methods work on files in the webapp's
 * NotificationTemplates directory and report their outcome inside the JSON as sSTATUS or eSTATUS,
 * using messages from the default resource bundle. getDefaults builds its lookup data here from
 * NotificationTemplatesConstants and the bundle.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.NotificationTemplateHandler;
import com.calvodex.o365.server.admin.NotificationTemplatesConstants;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own apart from the shared logger; DispatchAction chooses which method to
 * run from the dispatch parameter configured for this action's mapping.
 */
public class NotificationTemplateAction extends DispatchAction
{
    private static Logger logger = Logger.getLogger("O365Logger");


    /**
     * DETAILS is optional JSON passed to getTemplates; when it is absent an empty object is sent,
     * so the handler never receives null. Malformed DETAILS makes the JSONObject constructor
     * throw, and that is logged and rethrown.
     */
    public ActionForward getReportData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws  Exception
    {
        JSONObject data=null;
        try
        {
            data =NotificationTemplateHandler.getTemplates(request.getParameter("DETAILS")==null?new JSONObject():new JSONObject(request.getParameter("DETAILS")));
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while fetching mail templates ",ex);
            throw ex;
        }
        CommonUtil.setResponseText(response,data.toString());
        // The JSON body is already written, so the returned forward names no view; every method in
        // this class ends the same way.
        return mapping.findForward(null);
    }
    public ActionForward deleteTemplates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject status=null;
        try {
            // The whole request goes to the handler, which reads its own parameters; the status
            // object it returns is echoed back as JSON.
            status = NotificationTemplateHandler.deleteTemplates(request);
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while deleting mail templates ", ex);
            throw ex;
        }
        CommonUtil.setResponseText(response,status.toString());
        return mapping.findForward(null);
    }
    public ActionForward getTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject status=null;
        try {
            // ID must be a decimal long; a missing or non-numeric value throws
            // NumberFormatException, which is logged and rethrown just like a handler failure.
            status = NotificationTemplateHandler.getTemplate(Long.parseLong(request.getParameter("ID")));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while deleting mail templates ", ex);
            throw ex;
        }
        CommonUtil.setResponseText(response,status.toString());
        return mapping.findForward(null);
    }
    public ActionForward saveTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject status=null;
        try {
            // TEMPLATE is required and holds the full template as JSON text; it is parsed here,
            // and the handler saves it and returns the status object.
            status = NotificationTemplateHandler.saveTemplate(new JSONObject(request.getParameter("TEMPLATE")));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while saving mail templates ", ex);
            throw ex;
        }
        CommonUtil.setResponseText(response,status.toString());
        return mapping.findForward(null);
    }
    public ActionForward copySettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject status=null;
        try {
            // Copies the template identified by ID under NEW_NAME; NEW_NAME goes to the handler
            // exactly as received, with no check for empty or repeated names.
            status = NotificationTemplateHandler.copyTemplate(Long.parseLong(request.getParameter("ID")),request.getParameter("NEW_NAME"));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while copying mail template ", ex);
            throw ex;
        }
        CommonUtil.setResponseText(response,status.toString());
        return mapping.findForward(null);
    }

    /**
     * Deletes uploaded attachments named in REMOVE_FILE_NAME, a JSON array of file names. Unlike
     * the handler-backed methods it never rethrows: any exception ends the loop, keeps the
     * deletions already made, and the reply carries eSTATUS instead of sSTATUS.
     */
    public ActionForward removeFileAttachment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject status=new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try
        {
            JSONArray fileArr=new JSONArray(request.getParameter("REMOVE_FILE_NAME"));
            for(int i=0;i < fileArr.length();i++)
            {
                if(fileArr.get(i)!=null)
                {
                    String fileName =  fileArr.getString(i);
                    String serverHome = ProductHandler.INSTALL_LOCATION;
                    // The directory is rebuilt on every pass from the install location plus the
                    // relative webapp directory; it is the same directory that attachFiles stores
                    // into.
                    String directory = serverHome + ProductHandler.getRelativeWebappDirectory()+"NotificationTemplates";
                    // only the bare name is used so deletion stays inside the templates directory
                    File file = new File(directory+File.separator+new File(fileName).getName());
                    // The boolean returned by delete is ignored, so a name that matches no file
                    // still ends with sSTATUS.
                    file.delete();
                }
            }
            status.put("sSTATUS",rb.getString("o365.admin.sch_rep.success"));
        }
        catch(Exception ex)
        {
            status.put("eSTATUS",rb.getString("o365.admin.pass_exp.remove_file_err"));
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        CommonUtil.setResponseText(response,status.toString());
        return mapping.findForward(null);
    }

    /**
     * Stores one upload from the form property UPLOADED_FILE and returns the stored name and URL.
     * The form must be a DynaActionForm that has this property; otherwise the cast or the get
     * throws and the reply is eSTATUS.
     */
    public ActionForward attachFiles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try
        {
            FormFile browsedFile = (FormFile) ((DynaActionForm)form).get("UPLOADED_FILE");
            // An empty upload does nothing, and the reply is an empty JSON object with neither
            // sSTATUS nor eSTATUS.
            if (browsedFile.getFileSize()!= 0)
            {
                String serverHome = ProductHandler.INSTALL_LOCATION;
                String directory = new String(serverHome + ProductHandler.getRelativeWebappDirectory()+"NotificationTemplates");
                // Only the last path segment of the client's name is kept, and it gets the current
                // millisecond time as a prefix, so uploads with the same name stay distinct unless
                // they fall in the same millisecond. For example, at time 1234 the upload
                // 'x/report.pdf' is stored as '1234_report.pdf'.
                String fileName = System.currentTimeMillis() + "_" + new File(browsedFile.getFileName()).getName();
                // The type check runs on the final name before anything is written; a rejected
                // name throws into the catch below, which reports the attach error.
                if (PasswordExpiryAction.isServerExecutable(fileName))
                {
                    throw new Exception("Unsupported attachment type");
                }

                PersonalizeHandler.storeFile(browsedFile, directory, fileName);
                // FILE_URL points to the same file through the webapp context using a forward
                // slash, while the disk path uses the directory built above; FILE_NAME has the
                // same form that removeFileAttachment takes in its array.
                String fileURL = ProductHandler.getDefaultWebappContext()+"NotificationTemplates" + "/" +fileName;
                responseObj.put("FILE_NAME", fileName);
                responseObj.put("FILE_URL", fileURL);
                responseObj.put("sSTATUS",rb.getString("o365.admin.sch_rep.success"));
            }
        }
        catch(Exception ex)
        {
            responseObj.put("eSTATUS",rb.getString("o365.admin.pass_exp.attach_err"));
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        CommonUtil.setResponseText(response, responseObj.toString());
        return mapping.findForward(null);
    }

    public ActionForward getMacros(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONArray macros=null;
        try {
            // MODULE_ID must parse as an int; the macros for that module come back as a JSON array
            // rather than an object.
            macros = NotificationTemplateHandler.getMacros(Integer.parseInt(request.getParameter("MODULE_ID")));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while fetching macros ", ex);
            throw ex;
        }
        CommonUtil.setResponseText(response,macros.toString());
        return mapping.findForward(null);
    }
    public ActionForward getShareSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject shareSettings=null;
        try {
            // ID must be a decimal long; parse and handler failures are logged and rethrown.
            shareSettings = NotificationTemplateHandler.getShareSettings(Long.parseLong(request.getParameter("ID")));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while fetching share settings ", ex);
            throw ex;
        }
        CommonUtil.setResponseText(response,shareSettings.toString());
        return mapping.findForward(null);
    }
    public ActionForward saveShareSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject status = null;
        try {
            // SETTINGS is required JSON object text, and it is passed to the handler as parsed.
            status = NotificationTemplateHandler.saveShareSettings(new JSONObject(request.getParameter("SETTINGS")));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while saving share settings ", ex);
            throw ex;
        }
        CommonUtil.setResponseText(response,status.toString());
        return mapping.findForward(null);
    }
    public ActionForward getShareableUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject shareableUsers=null;
        try {
            // NAVIGATION is passed as raw text, possibly null, together with the numeric ID.
            shareableUsers = NotificationTemplateHandler.getShareableUsers(request.getParameter("NAVIGATION"),Long.parseLong(request.getParameter("ID")));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while fetching shareable users ", ex);
            throw ex;
        }
        CommonUtil.setResponseText(response,shareableUsers.toString());
        return mapping.findForward(null);
    }
    /**
     * Gathers lookup data for the screen: the mode, module and mail-severity maps built for the
     * current user's id, plus the localized default mail subject and content. Unlike the other
     * handler-style methods it logs failures without rethrowing.
     */
    public ActionForward getDefaults(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject defaults=null;
        try {
            // The signed-in user's id comes from AuthUtil's credential and is passed to each
            // getMap call below.
            Long userId = AuthUtil.getUserCredential().getUserId();
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            defaults = new JSONObject();
            defaults.put("MODES", NotificationTemplatesConstants.Mode.getMap(userId));
            defaults.put("MODULES", NotificationTemplatesConstants.Module.getMap(userId));
            defaults.put("MAIL_SEVERITY", NotificationTemplatesConstants.MailSeverity.getMap(userId));
            defaults.put("DEFAULT_MAIL_SUBJECT", rb.getString("o365.admin.notify_temp.default_mail_subject"));
            defaults.put("DEFAULT_MAIL_CONTENT", rb.getString("o365.admin.notify_temp.default_mail_content"));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while fetching shareable users ", ex);
        }
        CommonUtil.setResponseText(response,defaults.toString());
        return mapping.findForward(null);
    }
}
