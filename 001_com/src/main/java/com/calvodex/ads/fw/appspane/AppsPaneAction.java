package com.calvodex.ads.fw.appspane;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * The apps pane (the menu that jumps to the integrated products). Its requests carry a security
 * token bound to the session; securityTokenValidator hands out the session's token and checks a
 * token sent back.
 */
public class AppsPaneAction extends DispatchAction {

    static final String SESSION_TOKEN = "ADS_APPS_PANE_TOKEN";

    /**
     * Writes {"TOKEN": the session's token, "IS_VALID": whether the "securityToken" parameter
     * equals it}; a session without a token gets a new one.
     */
    public ActionForward securityTokenValidator(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        String token = (String) session.getAttribute(SESSION_TOKEN);
        if (token == null) {
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            session.setAttribute(SESSION_TOKEN, token);
        }
        String sent = request.getParameter("securityToken");
        boolean valid = sent != null && MessageDigest.isEqual(sent.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
        JSONObject result = new JSONObject();
        result.put("TOKEN", token);
        result.put("IS_VALID", valid);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(result.toString());
        return null;
    }
}
