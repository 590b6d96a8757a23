// Stand-in for the application framework's form log-in gate (the container authentication in front of the
// program's filters, not served by any registry): /j_security_check goes straight to the log-in end point; a
// request of a logged-in session goes on with its user principal (the login name) set; before log-in only
// what the framework lets through goes on: the log-in pages (/Login.do, /LoginController.do, the log-in
// JSP), the SAML response (/samlLogin/*), the sign-in and consent callbacks (/webclient/VerifyUser,
// /webclient/GrantAccess), the second-factor steps of a session whose first factor passed (TFA_LOGIN_NAME
// set by PAM.login), and the calls of integrated products to an API of this product that needs the
// handshake key, made with this server's key. These go on as a forward, past the program's filters that
// need a log-in session (the forward runs only the filters mapped for it). Any other request is answered 401.
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPIConstants;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.api.RestAPIUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class LoginGateFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(LoginGateFilter.class.getName());

    private static final List<String> PUBLIC_PATHS = Arrays.asList("/Login.do", "/LoginController.do", "/jsp/common/Login.jsp",
            "/webclient/VerifyUser", "/webclient/GrantAccess");
    /** The second-factor steps (ADSTwoFactorAction methods) that run before the log-in session exists. */
    private static final List<String> SECOND_FACTOR_STEPS = Arrays.asList(null, "getEnrollmentDetails", "sendSecretCode",
            "verifySecretCode", "sessionInvalidate");

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String path = httpRequest.getServletPath() + (httpRequest.getPathInfo() == null ? "" : httpRequest.getPathInfo());
        if ("/j_security_check".equals(httpRequest.getServletPath())) {
            // the framework checks the log-in before the program's filters see the request
            request.getServletContext().getNamedDispatcher("SecurityCheckServlet").forward(request, response);
            return;
        }
        HttpSession session = httpRequest.getSession(false);
        if (session != null && session.getAttribute(PAM.SSO_NAME) != null) {
            chain.doFilter(withPrincipal(httpRequest, (String) session.getAttribute("LOGIN_NAME")), response);
            return;
        }
        boolean secondFactor = session != null && session.getAttribute("TFA_LOGIN_NAME") != null
                && "/ADSTwoFactorAction.do".equals(path) && SECOND_FACTOR_STEPS.contains(httpRequest.getParameter("methodToCall"));
        if (PUBLIC_PATHS.contains(path) || path.startsWith("/samlLogin/") || secondFactor || isProductAPICall(httpRequest, path)) {
            try {
                request.getRequestDispatcher(path).forward(request, response);
            } finally {
                AuthUtil.flushCredentials();
            }
            return;
        }
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthenticated");
    }

    /** A call to an API of this product (ADSProductAPIs) that needs the handshake key, carrying this server's key. */
    private static boolean isProductAPICall(HttpServletRequest request, String path) {
        String key = request.getParameter(RestAPIConstants.HANDSHAKE_KEY);
        if (key == null || !MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8), RestAPIKey.getKey().getBytes(StandardCharsets.UTF_8))) {
            return false;
        }
        Properties params = new Properties();
        for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            params.setProperty(name, request.getParameter(name));
        }
        try {
            JSONObject api = RestAPIUtil.getAPIDetails(path, params);
            return api != null && api.optBoolean("IS_HS_REQUIRED");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the API of " + path, e);
            return false;
        }
    }

    /** The request with the logged-in user as its principal and remote user. */
    private static HttpServletRequest withPrincipal(HttpServletRequest request, String loginName) {
        Principal principal = () -> loginName;
        return new HttpServletRequestWrapper(request) {
            @Override
            public Principal getUserPrincipal() {
                return principal;
            }

            @Override
            public String getRemoteUser() {
                return loginName;
            }
        };
    }
}
