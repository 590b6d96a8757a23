// Stand-in for the application framework's security filter (not served by any registry): wraps every HTTP
// request in a SecurityRequestWrapper (so multipart uploads can be read by the code that casts to it) and asks
// the product's authentication provider, named by the init parameter "authentication-provider"
// (e.g. com.calvodex.o365.client.filter.ZAuthenticationProvider), whether the request may go on.
package com.adventnet.iam.security;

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

public class SecurityFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(SecurityFilter.class.getName());

    private Authenticator provider;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String className = filterConfig.getInitParameter("authentication-provider");
        if (className == null || className.trim().isEmpty()) {
            return;
        }
        try {
            provider = (Authenticator) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new ServletException("Cannot load authentication provider " + className, e);
        }
        provider.init(filterConfig);
        provider.init(new SecurityFilterProperties(filterConfig));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest) || request instanceof SecurityRequestWrapper) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        SecurityRequestWrapper wrapper = new SecurityRequestWrapper(httpRequest);
        try {
            if (provider != null && !provider.authenticate(wrapper, httpResponse)) {
                LOGGER.log(Level.FINE, "Request refused by the authentication provider: {0}", httpRequest.getRequestURI());
                if (!httpResponse.isCommitted()) {
                    httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                }
                return;
            }
            chain.doFilter(wrapper, response);
        } finally {
            if (provider != null) {
                provider.cleanupIAMCredentials(wrapper);
            }
            wrapper.cleanup();
        }
    }

    @Override
    public void destroy() {
    }
}
