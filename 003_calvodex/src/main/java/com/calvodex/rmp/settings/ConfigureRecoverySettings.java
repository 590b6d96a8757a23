/*
 * Routes GET requests by path info: /UPDATE updates the recovery settings, /GET_PASS returns the
 * default password for the domain in the "req" JSON parameter, and any other path writes nothing.
 */
package com.calvodex.rmp.settings;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ConfigureRecoverySettings extends HttpServlet{
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            // A request with no extra path gives null path info, so equals throws here and the
            // catch answers 500.
            if (request.getPathInfo().equals("/UPDATE")){ //No I18N
                RecoverySettings.updateRecoverySettings(request, response);
            } else if(request.getPathInfo().equals("/GET_PASS")){ //No I18N
                JSONObject obj = new JSONObject(request.getParameter("req")); //No I18N
                String domainId = obj.get("domainId").toString(); //No I18N
                RecoverySettings.getDefaultPassword(domainId, response);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
}
