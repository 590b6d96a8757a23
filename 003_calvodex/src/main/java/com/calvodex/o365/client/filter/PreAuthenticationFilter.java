/*
 * Blocks the writebcp operation of the ChangeDBAPI REST path with a 403, and for any other request
 * rebuilds the user's credential from the SSO id kept in the session before passing the request
 * down the chain. The credential is put in a thread-local and in the session. If none can be
 * built, the session is ended, the SSO and session cookies are cleared, and the client is
 * redirected to the context root. The finally block flushes credentials after every request, and
 * any exception is logged and rethrown as a ServletException.
 */
package com.calvodex.o365.client.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PreAuthenticationFilter implements Filter {
	
	private static Logger out = Logger.getLogger("O365Logger");
    public void init(FilterConfig filterConfig) throws ServletException {
    }
    
   
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        try {
        	HttpServletRequest hreq = (HttpServletRequest) servletRequest;
        	// The prefix includes the context path, so the check holds wherever the app is
        	// deployed; the operation match ignores case, so "WriteBCP" is also refused.
        	if (hreq.getRequestURI().startsWith(hreq.getContextPath() + "/RestAPI/ChangeDBAPI") && hreq.getParameter("operation").equalsIgnoreCase("writebcp")) {
        		((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden");
        	} else {
    	        HttpSession httpSession = hreq.getSession(false);
    	        String ssoId=(String)httpSession.getAttribute("JSESSIONIDSSO");
    	        // A missing SSO id leaves the credential null, which takes the logout branch
    	        // below.
    	        Credential credential = ssoId == null ? null : AuthDBUtil.constructCredential(hreq.getContextPath(), ssoId, hreq, null);
    	        if(credential!=null && !credential.isEmpty()) {
    	            credential.setAuthRuleName((String)httpSession.getAttribute("AUTHRULE_NAME"));
    	            out.log(Level.FINE, "O365Filter :: credential constructed via ssoId is set in thread local");
    	            // Downstream code in the chain reads the user from this thread-local.
    	            AuthUtil.setUserCredential(credential);
    	            httpSession.setAttribute("com.adventnet.authentication.Credential", credential);
    	        }
    	        else {
    	            // Only the context path is kept, e.g. "/app", so the redirect always lands on
    	            // the application root.
    	            String reqURI = hreq.getContextPath();
    	            httpSession.invalidate();
    	            out.log(Level.FINE, "O365Filter :: session invalidated as credential could not be constructed, forwarding to servlet path : {0}", reqURI);
    	            HttpServletResponse hres = (HttpServletResponse) servletResponse;
                    String sessionIdName = servletRequest.getServletContext().getSessionCookieConfig().getName();
                    // Falls back to the servlet default when the context sets no cookie name.
                    sessionIdName = sessionIdName != null ? sessionIdName : "JSESSIONID";
    	            // A system property can rename the SSO cookie; otherwise "JSESSIONIDSSO" is
    	            // cleared.
    	            AuthUtil.clearCookies(hreq, hres, new String[]{System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDSSO"), sessionIdName});
    	            hres.sendRedirect(reqURI);
    	            return;
    	        }
    	        filterChain.doFilter(servletRequest, servletResponse);
    		}
        } catch (Exception e) {
        	out.log(Level.INFO,"Exception in PreAuthenticationFilter",e);
        	throw new ServletException(e);
        } finally {
        	// Runs on the forbidden, redirect and pass-through paths alike, so no credential stays
        	// on the thread after the request.
        	AuthUtil.flushCredentials();
        }
    }

    public void destroy() {
    }

}
