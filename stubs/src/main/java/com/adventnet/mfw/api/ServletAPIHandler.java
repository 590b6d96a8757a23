// Stand-in for the application framework's servlet-API servlet (not served by any registry): serves the API
// URLs of the servlet-API map (RestAPIUtil.getServletAPIClass, table ADSProductAPIs). The request's path
// names the handler class (SERVLET_CLASS_NAME, a singleton with getInstance()); the product's API row of that
// URL whose MTCALL_NAME parameter carries its MTCALL_VALUE (RestAPIUtil.getAPIDetails) names the public
// method (HttpServletRequest, HttpServletResponse) that is called. A value the method returns is written
// when the method wrote nothing itself.
package com.adventnet.mfw.api;

import com.calvodex.ads.fw.api.RestAPIUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ServletAPIHandler extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ServletAPIHandler.class.getName());

    /** The request's path in the application as the container resolved it (decoded, normalized): the path of the handler that runs. */
    static String pathOf(HttpServletRequest request) {
        return request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = pathOf(request);
        try {
            JSONObject mapping = RestAPIUtil.getServletAPIClass().optJSONObject(path);
            Properties params = new Properties();
            for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
                String name = names.nextElement();
                params.setProperty(name, request.getParameter(name));
            }
            JSONObject api = mapping == null ? null : RestAPIUtil.getAPIDetails(path, params);
            if (api == null || !api.has("MTCALL_VALUE")) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No servlet API " + path);
                return;
            }
            Class<?> handlerClass = Class.forName(mapping.getString("SERVLET_CLASS_NAME"));
            Object handler = handlerClass.getMethod("getInstance").invoke(null);
            Method method = handlerClass.getMethod(api.getString("MTCALL_VALUE"), HttpServletRequest.class, HttpServletResponse.class);
            Object result = method.invoke(handler, request, response);
            if (result != null && !response.isCommitted()) {
                response.getWriter().print(result);
            }
        } catch (InvocationTargetException e) {
            LOGGER.log(Level.WARNING, "Servlet API " + path + " failed", e.getCause());
            throw new ServletException(e.getCause());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot serve the servlet API " + path, e);
            throw new ServletException(e);
        }
    }
}
