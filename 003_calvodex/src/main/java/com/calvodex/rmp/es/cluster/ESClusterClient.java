/*
 * Serves cluster requests as Struts dispatch methods. Most methods URL-decode a JSON "req"
 * parameter, call ESClusterDetails, ESRequestHandler, ESClusterActions or ESRepositoryMigration,
 * and print the JSON result to the response. Each method returns null, so the response holds only
 * what was written and no forward follows. Exceptions are logged. Only configureNode also sets
 * status 500, so the other methods fail with no body written.
 */
package com.calvodex.rmp.es.cluster;

import com.calvodex.rmp.admin.ESRepositoryMigration;
import com.calvodex.rmp.common.LogWriter;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All cluster related requests will be handled here.
 *
 */
public class ESClusterClient extends DispatchAction {

    /**
     * To get the configured node details
     */
    public ActionForward getConfiguredNodes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            // The req parameter is decoded again with URLDecoder and parsed as JSON. If the
            // parameter is missing, decode throws and the error is only logged.
            JSONObject reqDetails = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONArray nodes = null;
            // A NODE_NAME key selects the filtered lookup; without it, all configured nodes are
            // returned.
            if (reqDetails.has("NODE_NAME")) {
                nodes = ESClusterDetails.getConfiguredNodes(reqDetails, true);
            } else {
                nodes = ESClusterDetails.getConfiguredNodes();
            }
            // Notification state is refreshed on every node list request.
            ESClusterHealthCheck.setNotifications();
            resp.getWriter().print(nodes.toString());
        } catch (Exception ex) {
            LogWriter.elasticsearch.severe("Exception in getting Node details : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * To get the migration data details
     */
    public ActionForward getMigrationDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject reqDetails = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            JSONObject migrationTableDetails = ESRepositoryMigration.getDataMoveHistory(reqDetails);
            // The object is printed through its toString, as JSON text.
            resp.getWriter().print(migrationTableDetails);
        } catch (Exception ex) {
            LogWriter.elasticsearch.severe("Exception in getting migration details : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * To get all available elastic search repositories and its size
     */
    public ActionForward getESRepositories(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject reqDetails = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // includeDeleted is required and throws when absent. getLiveStats is optional and
            // defaults to false.
            boolean includeDeleted = reqDetails.getBoolean("includeDeleted");
            JSONObject nodes = ESClusterDetails.getESRepositories(includeDeleted, reqDetails.has("getLiveStats") ? reqDetails.getBoolean("getLiveStats") : false);
            resp.getWriter().print(nodes.toString());
        } catch (Exception ex) {
            LogWriter.elasticsearch.severe("Exception in getting getESRepositories : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * To configure (or add) a node
     */
    public ActionForward configureNode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {

        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject nodeDetails = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // ESRequestHandler validates and handles the node request, and the status it returns
            // is printed unchanged.
            JSONObject status = ESRequestHandler.validateRequest(nodeDetails);
            resp.getWriter().print(status.toString());
        } catch (Exception ex) {
            LogWriter.elasticsearch.severe("Exception in configure Node : " + LogWriter.getStackTrace(ex));
            // Only this handler sets 500 on failure, so the client can tell a failed configure
            // from an empty reply.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * To refresh the node details
     */
    public ActionForward refreshNode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject nodeDetails = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The node details are passed with the flag true, and the returned array is printed.
            JSONArray nodes = ESClusterDetails.refreshNode(nodeDetails, true);
            resp.getWriter().print(nodes.toString());
        } catch (Exception ex) {
            LogWriter.elasticsearch.severe("Exception in configure Node : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * To get cluster settings
     */
    public ActionForward getClusterSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject settings = ESClusterDetails.getClusterSettings();
            resp.getWriter().print(settings.toString());
        } catch (Exception ex) {
            LogWriter.elasticsearch.severe("Exception in getClusterSettings : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Used to update notification settings
     */
    public ActionForward updateNotificationSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // The boolean result is wrapped, for example as {"status":false} when the settings
            // update threw.
            JSONObject status = new JSONObject().put("status", ESClusterActions.updateNotificationSettings(params));
            resp.getWriter().print(status.toString());
        } catch (Exception ex) {
            LogWriter.elasticsearch.severe("Exception in updateNotificationSettings : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * To get count of running nodes
     */
    public ActionForward getRunningNodesCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject runningNodes = ESClusterDetails.getRunningNodesCount();
            resp.getWriter().print(runningNodes.toString());
        } catch (Exception ex) {
            LogWriter.elasticsearch.severe("Exception in getRunningNodesCount : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * To get count of running repository migrations
     */
    public ActionForward getRunningMigrationsCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
        try {
            resp.setContentType("application/json;charset=utf-8");
            JSONObject req = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // moduleId is required as an int. The count is the length of the returned array, so
            // two running migrations give {"count":2}.
            JSONObject runningMigrationsCount = new JSONObject().put("count", ESRepositoryMigration.getRunningMigrations(req.getInt("moduleId")).length());
            resp.getWriter().print(runningMigrationsCount.toString());
        } catch (Exception ex) {
            LogWriter.elasticsearch.severe("Exception in getRunningMigrationsCount : " + LogWriter.getStackTrace(ex));
        }
        return null;
    }

}
