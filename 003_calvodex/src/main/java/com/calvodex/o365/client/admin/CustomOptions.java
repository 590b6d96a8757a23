/*
 * Exposes admin maintenance actions as request handlers: each takes the servlet request and
 * response, calls a server-side helper, and writes a plain-text or JSON result through
 * CommonUtil.setResponseText. Every handler returns null, so callers must read the written
 * response body, not the return value. Most handlers catch exceptions and send the exception
 * message, or a JSON eSTATUS field, as the body; printSessionStats and removeESWriteLock let
 * exceptions propagate instead. One lazily created instance is shared through getInstance, and the
 * class keeps no per-request state.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.api.JSONAPIUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.ProductStatistics;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.es.ESUtil;
import com.calvodex.o365.server.performance.cpu.CPUUtil;
import com.calvodex.o365.server.performance.memory.MemoryUtil;
import com.calvodex.o365.server.profiles.ProfileJob;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CustomOptions
{
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Declared volatile so that a thread reading a non-null reference in getInstance sees a fully
     * constructed object under double-checked locking.
     */
    private static volatile CustomOptions instance = null;
    private CustomOptions()
    {
    }

    public static CustomOptions getInstance()
    {
        if (instance == null)
        {
            synchronized (CustomOptions.class)
            {
                // This second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (instance == null)
                {
                    instance = new CustomOptions();
                }
            }
        }
        return instance;
    }

    public String toggleFullSync(HttpServletRequest request, HttpServletResponse response)
    {
        String status;
        try
        {
            // The toggle result is sent as its string form, for example "true" or "false"; on
            // failure the exception message is sent instead.
            status = String.valueOf(ProductHandler.toggleFullSync());
        }
        catch (Exception e)
        {
            status = e.getMessage();
            logger.log(Level.INFO, e.getMessage(), e);
        }
        CommonUtil.setResponseText(response, status);
        return null;
    }

    public String unsetAuditSettings(HttpServletRequest request, HttpServletResponse response)
    {
        String status = "success";
        try
        {
            ProductHandler.unsetAuditSettings();
        }
        catch (Exception e)
        {
            status = e.getMessage();
            logger.log(Level.INFO, e.getMessage(), e);
        }
        CommonUtil.setResponseText(response, status);
        return null;
    }

    public String forceAuditSettings(HttpServletRequest request, HttpServletResponse response)
    {
        String status = "success";
        try
        {
            // parseBoolean gives false when IS_CMDLET is absent or is anything other than "true"
            // in any letter case.
            ProductHandler.forceAuditSettings(Boolean.parseBoolean(request.getParameter("IS_CMDLET")));
        }
        catch (Exception e)
        {
            status = e.getMessage();
            logger.log(Level.INFO, e.getMessage(), e);
        }
        CommonUtil.setResponseText(response, status);
        return null;
    }

    public String toggleProfileJob(HttpServletRequest request, HttpServletResponse response)
    {
        String showProfileJob;
        try
        {
            showProfileJob = String.valueOf(ProfileJob.toggleShowJob());
            logger.log(Level.INFO, "CustomOptions:: toggleProfileJob is done");
        }
        catch (Exception e)
        {
            showProfileJob = e.getMessage();
            logger.log(Level.INFO, "CustomOptions:: Exception while toggleProfileJob", e);
        }
        // The toggled value or the error message is prefixed with a label, so the client gets one
        // readable line either way.
        CommonUtil.setResponseText(response, "Show Profile Job status: " + showProfileJob);
        return null;
    }

    public String toggleProfileCustomization(HttpServletRequest request, HttpServletResponse response)
    {
        String isProfileCustomizationEnabled;
        try
        {
            isProfileCustomizationEnabled = String.valueOf(AuditHandler.toggleIsProfileCustomizationEnabled());
            logger.log(Level.INFO, "CustomOptions:: toggleProfileCustomization is done");
        }
        catch (Exception e)
        {
            isProfileCustomizationEnabled = e.getMessage();
            logger.log(Level.INFO, "CustomOptions:: Exception while toggleProfileCustomization", e);
        }
        CommonUtil.setResponseText(response, "Profile customization Enabled: " + isProfileCustomizationEnabled);
        return null;
    }

    public String printSessionStats(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject parameters = new JSONObject();
        // Only the first value of each parameter is kept, so a query such as a=1&a=2 yields
        // {"a":"1"}.
        for (String key : request.getParameterMap().keySet())
        {
            parameters.put(key, request.getParameterMap().get(key)[0]);
        }
        String result = ProductStatistics.printStatistics(parameters);
        // Newlines in the statistics text become double HTML line breaks so the output displays as
        // separate paragraphs in a browser.
        result = result.replace("\n", "<br><br>");
        CommonUtil.setResponseText(response, result.replace("\n", "<br><br>"));
        return null;
    }

    public String removeESWriteLock(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // No try block here, so any failure in allowESWriteOperations reaches the caller and no
        // response text is written.
        String status = String.valueOf(ESUtil.allowESWriteOperations());
        logger.log(Level.INFO, "CustomOptions:: ES write lock removed");
        CommonUtil.setResponseText(response, status);
        return null;
    }

    public String getIsDemo(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject resp = new JSONObject();
            // The response is a JSON object such as {"IS_DEMO":true}.
            resp.put("IS_DEMO", CommonUtil.isDemo());
            CommonUtil.setResponseText(response, resp.toString());
        }
        catch (Exception e)
        {
            // On failure nothing is written to the response, so the client receives an empty body.
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }
    public String getFileContent(HttpServletRequest req, HttpServletResponse res)
    {
        // Created before the try block so the catch can still add an error field to it.
        JSONObject fileContent = new JSONObject();
        try {
            JSONObject requestObject = JSONAPIUtil.getRequest(req);
            // getInt throws if FILE_ID is missing or not numeric; the catch then turns that into
            // an eSTATUS reply.
            int file_id =  requestObject.getInt("FILE_ID");
            fileContent = CustomOptionsHandler.getFileContent(file_id);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"CustomOptions -> Exception in getting file content: ", e);
            // If the lookup itself failed, fileContent is still the empty object, so the reply is
            // just {"eSTATUS":"Exception in getting file content"}.
            fileContent.put("eSTATUS", "Exception in getting file content");
        }
        CommonUtil.setResponseText(res, fileContent.toString());
        return null;
    }
    public String saveFileContent(HttpServletRequest req, HttpServletResponse res)
    {
        JSONObject status = new JSONObject();
        try {
            JSONObject requestObject = JSONAPIUtil.getRequest(req);
            int file_id =  requestObject.getInt("FILE_ID");
            // getString throws when FILE_CONTENT is missing, so a save request needs both keys in
            // its JSON body.
            String content =  requestObject.getString("FILE_CONTENT");
            status = CustomOptionsHandler.saveFileContent(file_id, content);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"CustomOptions -> Exception in saving file content: ", e);
            // The error reply uses the same eSTATUS key as getFileContent, so a client can check
            // one field for both operations.
            status.put("eSTATUS", "Exception in saving file content");
        }
        CommonUtil.setResponseText(res, status.toString());
        return null;
    }

    public String executeTask(HttpServletRequest request, HttpServletResponse response)
    {
        String status = "success";
        String taskName = request.getParameter("taskName");
        try
        {
            // A missing taskName parameter gets a prompt, while an empty string falls through to
            // the default branch of the switch.
            if (taskName == null)
            {
                status = "Please mention the task name to execute.";
            }
            else
            {
                // Matching is case-sensitive, so "generateheapdump" is reported as an unavailable
                // task.
                switch (taskName)
                {
                    case "generateHeapDump":
                        status = MemoryUtil.generateHeapDump();
                        status = "Heapdump is saved in this file location: " + status;
                        break;
                    case "generateThreadDump":
                        CPUUtil cpuUtil = new CPUUtil();
                        String filePath = cpuUtil.generateThreadDump();
                        // If no path comes back, status keeps its initial value "success" and no
                        // file location is reported.
                        if (filePath != null)
                            status = "ThreadDump is saved in this file location: " + filePath;

                        break;
                    default:
                        status = "The given task is not available.";
                        break;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception thrown by a dump helper replaces the status with its message, which
            // becomes the response body.
            status = e.getMessage();
            logger.log(Level.INFO, "Exception while executeTask Call:: ", e);
        }
        CommonUtil.setResponseText(response, status);
        return null;
    }
}
