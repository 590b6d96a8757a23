/*
 * A servlet filter that prepares each request, tracks usage and, in integrated-product mode,
 * authenticates it from an SSO token. It caches the user's auth object and locale in the session
 * and registers the credential and auth object with their handlers. It then enforces an idle
 * timeout from a timestamp kept in the session before passing the request down the chain. A
 * finally block clears the registered credential and auth object however the method exits.
 */
package com.calvodex.o365.client.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.metrack.METrackHandler;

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

import org.json.JSONObject;

public class O365Filter implements Filter {

    private static  Logger out   = Logger.getLogger("O365Logger");
    private FilterConfig filterConfig = null;
    private static final String LAST_ACCESS_TIME = "LAST_ACCESS_TIME";

    public void init(FilterConfig filterconfig){
        filterConfig = filterconfig;
    }

    public void destroy(){}

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterchain) throws ServletException{
        try {
            // Encoding and usage tracking run before authentication, so they apply to
            // unauthenticated requests too.
            ProductHandler.setProductEncoding(servletRequest,servletResponse);

            METrackHandler.getInstance().trackUsage(servletRequest);

            HttpServletRequest hreq = null;
            Credential credential = null;
            if(ProductHandler.isIntegratedProduct){
                hreq = (HttpServletRequest) servletRequest;
                credential =  APIAuthorization.getCredentialFromSSOToken(hreq);
                if (credential != null && !credential.isEmpty()) {
                    HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(credential.getUserId());
                    HttpSession httpSession = hreq.getSession(true);
                    // The auth object and locale lookup are stored only when the session has none
                    // or holds another user's, so the same user's later requests skip the locale
                    // lookup.
                    if(httpSession.getAttribute("HDT_AUTH_OBJECT") == null ||  !((HDTAuthObject)httpSession.getAttribute("HDT_AUTH_OBJECT")).getUserId().equals(credential.getUserId())) {
                        httpSession.setAttribute("HDT_AUTH_OBJECT", authObject);
                        authObject.defaultLocale = PersonalizeHandler.getLocaleForUser(credential.getUserId(),hreq);
                    }
                    AuthUtil.setUserCredential(credential);
                    httpSession.setAttribute("AAA_SYSTEM_SETTINGS",new JSONObject().put("USER_LOCALE",authObject.defaultLocale));
                    HDTAuthHandler.setAuthObject(authObject);
                } else if (hreq.getRequestURI().startsWith("/RestAPI/WC") || hreq.getRequestURI().startsWith("/o365/RestAPI/WC")) {
                    ((HttpServletResponse) servletResponse).sendError(401, "Unauthenticated");
                    // Only the WC REST paths are rejected when no credential is found; other paths
                    // continue without one.
                    return;
                }
            }
            hreq = (HttpServletRequest) servletRequest;
            // Passing false means no session is created here.
            HttpSession httpSession = hreq.getSession(false);
            Long now = System.currentTimeMillis();
            Long lastAccessedTime = (Long) httpSession.getAttribute(LAST_ACCESS_TIME);
            // The first request in a session counts as accessed now, so it passes the timeout
            // check.
            if(lastAccessedTime == null)
            {
                lastAccessedTime = now;
            }
            // With a 1800-second limit the threshold is 1,800,000 ms; a gap of 1,800,001 ms
            // invalidates the session and returns without calling the chain.
            if((now - lastAccessedTime) > (httpSession.getMaxInactiveInterval()*1000))
            {
                httpSession.invalidate();
                return;
            }
            // Jobs polling requests with a query string leave the timestamp untouched, so they do
            // not extend the idle period.
            if(!(hreq.getQueryString() != null && (hreq.getRequestURI().startsWith("/RestAPI/WC/Jobs") || hreq.getQueryString().contains("getCurrentJobs"))))
            {
                httpSession.setAttribute(LAST_ACCESS_TIME,now);
            }
            filterchain.doFilter(servletRequest,servletResponse);
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
            // Exceptions from the chain are logged and rethrown here as well.
            throw new ServletException(e);
        } finally {
            // Runs on early returns too, so nothing registered for this request stays set
            // afterwards.
            AuthUtil.flushCredentials();
            HDTAuthHandler.flushAuthObject();
        }
    }
}
