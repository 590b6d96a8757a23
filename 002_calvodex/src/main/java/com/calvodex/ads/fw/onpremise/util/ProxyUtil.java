package com.calvodex.ads.fw.onpremise.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The address of a request as the browser sent it, also when a reverse proxy or load balancer
 * stands in front of the server and passes the original scheme, host and port in X-Forwarded-*
 * headers.
 */
public class ProxyUtil {

    public static StringBuffer getRequestURL(HttpServletRequest request) {
        String forwardedHost = firstValue(request.getHeader("X-Forwarded-Host"));
        if (forwardedHost == null) {
            return request.getRequestURL();
        }
        String scheme = firstValue(request.getHeader("X-Forwarded-Proto"));
        if (scheme == null) {
            scheme = request.getScheme();
        }
        String host = forwardedHost;
        String port = firstValue(request.getHeader("X-Forwarded-Port"));
        if (port != null && host.indexOf(':', host.lastIndexOf(']') + 1) < 0
                && !(("https".equalsIgnoreCase(scheme) && port.equals("443")) || ("http".equalsIgnoreCase(scheme) && port.equals("80")))) {
            host = host + ":" + port;
        }
        StringBuffer url = new StringBuffer();
        url.append(scheme).append("://").append(host).append(request.getRequestURI());
        return url;
    }

    private static String firstValue(String header) {
        if (header == null || header.trim().isEmpty()) {
            return null;
        }
        int comma = header.indexOf(',');
        return (comma < 0 ? header : header.substring(0, comma)).trim();
    }
}
