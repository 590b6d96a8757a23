/*
 * Struts dispatch actions for the password policy. getPasswordPolicies sends the string form of a
 * new PasswordPolicy as the body. updatePasswordPolicy builds a PasswordPolicy from the POLICY
 * JSON parameter, saves it with the resource bundle, and replies with a status object.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.PasswordPolicy;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordPolicyAction extends DispatchAction {
    private static Logger logger = Logger.getLogger("O365Logger");

    public ActionForward getPasswordPolicies(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        try{
            PasswordPolicy policy = new PasswordPolicy();
            // The body is whatever PasswordPolicy.toString returns, so the client's format depends
            // on that method; on failure nothing is written.
            CommonUtil.setResponseText(response, policy.toString());
        } catch(Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }
    
    public ActionForward updatePasswordPolicy(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws JSONException {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {            
            PasswordPolicy policy = new PasswordPolicy(new JSONObject(request.getParameter("POLICY")));
            policy.savePolicyDetails(rb);
            status.put("sSTATUS",rb.getString("o365.password_policy.status_msg.updation_success"));
         
        } catch (Exception e) {        
            // Failure also goes under sSTATUS, so clients read both outcomes from one key and only
            // the message text differs.
            status.put("sSTATUS",rb.getString("o365.password_policy.status_msg.updation_failed"));
            logger.log(Level.INFO, e.getMessage(), e);
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
}
