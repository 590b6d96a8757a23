// Stand-in for the application framework's form log-in gate (the container authentication in front of the
// program's filters, not served by any registry): /j_security_check goes straight to the log-in end point,
// any other request needs a logged-in session, else it is answered 401.
package com.adventnet.authentication;

import java.io.IOException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginGateFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        if ("/j_security_check".equals(httpRequest.getServletPath())) {
            // the framework checks the log-in before the program's filters see the request
            request.getServletContext().getNamedDispatcher("SecurityCheckServlet").forward(request, response);
            return;
        }
        HttpSession session = httpRequest.getSession(false);
        if (session == null || session.getAttribute(PAM.SSO_NAME) == null) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthenticated");
            return;
        }
        chain.doFilter(request, response);
    }
}
