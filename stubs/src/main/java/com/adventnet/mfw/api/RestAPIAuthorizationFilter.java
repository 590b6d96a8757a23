// Stand-in for the application framework's REST API check (not served by any registry): before a REST API
// request reaches its handler (the requests this filter is mapped to, also when the log-in gate or a product
// API forwards them), the product's RestAPIAuthorization, named by the init parameter "authorization", decides
// whether it may run. A refused request (false, or an exception whose message is the error code) is answered
// with the error of the product's RestAPIErrorHandler, named by the init parameter "error-handler". The
// authorization reads the request's URI as the container resolved it (decoded, with no "//", "/./" or ";..."),
// the path of the handler that runs, so that another spelling of a path is checked as that path.
package com.adventnet.mfw.api;

import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.api.RestAPIErrorHandler;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.json.JSONObject;

public class RestAPIAuthorizationFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(RestAPIAuthorizationFilter.class.getName());

    private RestAPIAuthorization authorization;
    private RestAPIErrorHandler errorHandler;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            authorization = (RestAPIAuthorization) Class.forName(filterConfig.getInitParameter("authorization")).getDeclaredConstructor().newInstance();
            errorHandler = (RestAPIErrorHandler) Class.forName(filterConfig.getInitParameter("error-handler")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new ServletException("Cannot load the REST API authorization", e);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        boolean authorized = false;
        String errorCode = RestAPIErrorHandlerImpl.API_NOT_AUTH;
        try {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            authorized = authorization.isAuthorized(new HttpServletRequestWrapper(httpRequest) {
                @Override
                public String getRequestURI() {
                    return httpRequest.getContextPath() + ServletAPIHandler.pathOf(httpRequest);
                }
            });
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "REST API request refused: " + e.getMessage(), e);
            errorCode = e.getMessage();
        }
        if (authorized) {
            chain.doFilter(request, response);
            return;
        }
        Properties error = errorCode == null ? null : errorHandler.getErrorProperties(errorCode, new Properties());
        if (error == null) {
            error = errorHandler.getErrorProperties(RestAPIErrorHandlerImpl.API_NOT_AUTH, new Properties());
        }
        JSONObject answer = new JSONObject();
        for (String key : error.stringPropertyNames()) {
            answer.put(key, error.getProperty(key));
        }
        response.setContentType("application/json");
        response.getWriter().print(answer);
    }

    @Override
    public void destroy() {
    }
}
