package com.calvodex.ads.fw.reverseproxy;

import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.HeaderField;
import com.predic8.membrane.core.http.HeaderName;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.transport.ssl.SSLContext;
import com.predic8.membrane.core.transport.ssl.StaticSSLContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the reverse proxy interceptors: the scheme the browser used, the TLS context for HTTPS
 * products, and the cookie headers, so that cookies a product sets belong to the proxy's address.
 */
public abstract class ReverseProxyInterceptor extends AbstractInterceptor {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /** Client side of the connections to HTTPS products (the JVM's trusted certificates). */
    protected SSLContext sslContext;

    protected void initSSLContext() {
        try {
            this.sslContext = new StaticSSLContext(new SSLParser(), javax.net.ssl.SSLContext.getDefault());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to build the TLS context of the reverse proxy", e);
        }
    }

    /**
     * "https" when the browser reached the proxy over TLS (or a proxy in front says so), else "http".
     */
    protected String getProtocol(Exchange exc) {
        if (exc.getRule() != null && exc.getRule().getSslInboundContext() != null) {
            return "https";
        }
        String forwarded = exc.getRequest() != null ? exc.getRequest().getHeader().getFirstValue("X-Forwarded-Proto") : null;
        return forwarded != null && forwarded.trim().equalsIgnoreCase("https") ? "https" : "http";
    }

    /**
     * Several Cookie headers are joined into one, as the products expect.
     */
    protected void handleRequestCookie(Exchange exc) {
        List<HeaderField> cookies = exc.getRequest().getHeader().getValues(new HeaderName("Cookie"));
        if (cookies.size() > 1) {
            StringBuilder joined = new StringBuilder();
            for (HeaderField cookie : cookies) {
                joined.append(joined.length() > 0 ? "; " : "").append(cookie.getValue().trim());
            }
            exc.getRequest().getHeader().removeFields("Cookie");
            exc.getRequest().getHeader().add("Cookie", joined.toString());
        }
    }

    /**
     * Set-Cookie headers lose their Domain (the browser sees the proxy's host), and Secure when the
     * browser talks plain HTTP to the proxy.
     */
    protected void handleResponseCookie(Exchange exc) {
        if (exc.getResponse() == null) {
            return;
        }
        boolean secureClient = "https".equals(getProtocol(exc));
        List<HeaderField> setCookies = exc.getResponse().getHeader().getValues(new HeaderName("Set-Cookie"));
        if (setCookies.isEmpty()) {
            return;
        }
        List<String> rewritten = new ArrayList<>();
        for (HeaderField field : setCookies) {
            StringBuilder cookie = new StringBuilder();
            for (String part : field.getValue().split(";")) {
                String attribute = part.trim();
                if (attribute.toLowerCase().startsWith("domain=") || (!secureClient && attribute.equalsIgnoreCase("secure"))) {
                    continue;
                }
                cookie.append(cookie.length() > 0 ? "; " : "").append(attribute);
            }
            rewritten.add(cookie.toString());
        }
        exc.getResponse().getHeader().removeFields("Set-Cookie");
        for (String cookie : rewritten) {
            exc.getResponse().getHeader().add("Set-Cookie", cookie);
        }
    }

    /**
     * True when both URLs have the same scheme, host (case ignored) and port (default ports
     * filled in).
     */
    protected boolean isSameSchemeHostAndPort(String first, String second) {
        try {
            URL a = new URL(first);
            URL b = new URL(second);
            int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
            int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
            return a.getProtocol().equalsIgnoreCase(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost()) && portA == portB;
        } catch (Exception e) {
            return false;
        }
    }
}
