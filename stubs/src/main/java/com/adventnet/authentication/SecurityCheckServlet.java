// Stand-in for the application framework's form log-in end point (/j_security_check, not served by any
// registry): checks j_username and j_password through PAM and the program's log-in module; when the
// second factor is required, it sends the browser to the second-factor page.
package com.adventnet.authentication;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityCheckServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(SecurityCheckServlet.class.getName());

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String domainName = request.getParameter("domainName");
        try {
            PAM.login(request.getParameter("j_username"), request.getParameter("j_password"), "System", domainName, request, response);
            response.sendRedirect(request.getContextPath() + "/");
        } catch (PAM.SecondFactorRequired e) {
            LOGGER.log(Level.INFO, e.getMessage());
            response.sendRedirect(request.getContextPath() + "/ADSTwoFactorAction.do");
        } catch (LoginException e) {
            LOGGER.log(Level.INFO, "Log-in refused: {0}", e.getMessage());
            request.setAttribute("login_status", e.getMessage());
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doPost(request, response);
    }
}
