/*
 * Rewrites traffic for a Membrane reverse proxy that serves several backend products under path
 * prefixes, called contexts. On a request, handleRequest finds the context that starts the URI,
 * strips it, points destination 0 at the mapped product URL, stores the context in a
 * ProductContext header, and rewrites the proxy host in the URI, Referer and Destination to the
 * product host. Requests without a context are redirected using the Referer, or rejected. On a
 * response, handleResponse adds the context to 302/303 Location values, and replaceBody rewrites
 * product hosts in bodies back to the proxy host plus context. handleRequest reads
 * contextVSProduct and replaceBody also reads urlVSContext, so both setters must run before
 * traffic arrives.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.Outcome;
import com.predic8.membrane.core.ws.relocator.Relocator;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ContextBasedInterceptor extends ReverseProxyInterceptor {

    
    /**
     * Keys of the map that getURLDetails builds from a URL.
     */
    private static final String HOST = "HOST";
    private static final String PORT = "PORT";
    private static final String SCHEME = "SCHEME";
    private static final String ACCESSURL = "ACCESSURL";
    private static final String HOST_PORT = "HOST_PORT";
        
    /**
     * Context path such as "/app" mapped to the product base URL it forwards to; keys are matched
     * as URI prefixes and values are lowercased before use.
     */
    private Map<String, String> contextVSProduct;
    /**
     * Full product URL mapped to a context; read only by replaceBody to rewrite response bodies.
     */
    private Map<String, String> urlVSContext;
    
    public void setContextVSProduct(Map<String, String> productMap) {
        this.contextVSProduct = productMap;
    }
    
    /**
     * Changes the map given to setContextVSProduct in place, since the setter keeps that same map
     * object.
     */
    public void removeContext(String context) {
        this.contextVSProduct.remove(context);
    }
    
    public void updateContext(String context, String url) {
        this.contextVSProduct.put(context, url);
    }

    public void setURLVSContext(Map<String, String> urlContextMap) {
        this.urlVSContext = urlContextMap;
    }
    
    /**
     * The sslContext prepared here is later attached to exchanges whose target is HTTPS.
     */
    public ContextBasedInterceptor() {
        this.name = "ContextBasedInterceptor";
        this.initSSLContext();
    }

    @Override
    public Outcome handleRequest(Exchange exc) throws Exception {
        
        try {
            // With no request there is nothing to rewrite.
            if(exc.getRequest() == null) {
                return Outcome.CONTINUE;
            }
            
            this.handleRequestCookie(exc);
            
            // Marks the request forwarded to the backend as coming through the reverse proxy.
            exc.getRequest().getHeader().setValue("ReverseProxy", "true");
            String referer = exc.getRequest().getHeader().getFirstValue("Referer");
            String targetString = exc.getDestinations().get(0);        
            HashMap<String, String> targetURLDetails = this.getURLDetails(targetString);
            int localPort = exc.getHandler().getLocalPort();
            String refererScheme = this.getProtocol(exc);
            // Default ports are left out to match the host browsers send: Host "proxy" on local
            // port 8443 gives "proxy:8443", on 443 just "proxy".
            String refererHost = (localPort != 80 && localPort != 443) ? (exc.getOriginalHostHeaderHost() + ":" + localPort) : exc.getOriginalHostHeaderHost();
            String fullRefererHost = refererScheme + "://" + refererHost;
            String requestURI = exc.getRequest().getUri();
            
            /**
             * A request whose URI starts with a known context is handled directly.
             * 
             * Otherwise, if the Referer points to a known context, the request is
             * redirected to the same URI prefixed with that context.
             */            
            boolean isContextMatchExists = false;
            String matchingContext = "" ;
            // A context matches the whole URI or a prefix ending before "/" or "?": "/app" matches
            // "/app", "/app/x" and "/app?y", but not "/apple".
            for (String context : this.contextVSProduct.keySet()) {
                if (requestURI.startsWith(context + "/") || requestURI.startsWith(context + "?") || requestURI.equals(context)) {
                    isContextMatchExists = true;
                    matchingContext = context;
                    break;
                }
            }
            
            for (String context : this.contextVSProduct.keySet()) {
                String refererWithContext = fullRefererHost + context;

                if (!isContextMatchExists && referer != null
                        && (referer.equals(refererWithContext) || referer.startsWith(refererWithContext + "/") || referer.startsWith(refererWithContext + "?"))) {
                    exc.setResponse(Response.redirect(context + requestURI, false).build());
                    return Outcome.RETURN;
                }
            }
            
            /**
             * Without a matching context at the start of the request URI, the request is rejected.
             * 
             */
            if (!isContextMatchExists) {
                // Answers 400 Bad Request without contacting any backend.
                exc.setResponse(Response.badRequest().build());
                return Outcome.RETURN;
            }
                    
            // Repeats the matching of the first loop; the first context in map iteration order
            // wins when several match.
            for (String context : this.contextVSProduct.keySet()) {
                if (requestURI.startsWith(context + "/") || requestURI.startsWith(context + "?") || requestURI.equals(context)) {

                    /**
                     * Remove context
                     */
                    requestURI = requestURI.replaceFirst(context, "");

                    /**
                     * start with "/"
                     *
                     */
                    if (!requestURI.startsWith("/")) {
                        // Stripping "/app" from "/app" leaves "" and from "/app?x" leaves "?x";
                        // these become "/" and "/?x".
                        requestURI = "/" + requestURI;
                    }
                    
                    /**
                     * Add {context} to ProductContext in headers
                     * This value will be used in Location header for redirections
                     */
                    exc.getRequest().getHeader().add("ProductContext", context);

                    // Both the URI and the original URI are set, so later stages see the path
                    // without the context.
                    exc.getRequest().setUri(requestURI);
                    exc.setOriginalRequestUri(requestURI);
                    
                    /**
                     * Form target string
                     *
                     * Final: {product URL}{request URI without context}
                     */
                    String productTarget = this.contextVSProduct.get(context).toLowerCase();
                    targetString = productTarget + requestURI;

                    /**
                     * URL details for Final target URL
                     */
                    targetURLDetails = this.getURLDetails(targetString);
                    // Destination 0 now targets the product instead of the original target.
                    exc.getDestinations().set(0, targetString);
                    break;
                }
            }

            /**
             * Use encoded replace string for request URI
             */

            String encodedHost = URLEncoder.encode(refererHost + "/", "utf-8");
            // URLEncoder turns "proxy:8080/" into "proxy%3A8080%2F", so query parameters that
            // carry the proxy's address in encoded form can be found.
            String fullEncodedHost = URLEncoder.encode(fullRefererHost, "utf-8");
            String replaceString = targetURLDetails.get(HOST_PORT);
            String fullReplaceString = targetURLDetails.get(ACCESSURL);
            
            /**
             * Replace host string with target url in Request URI
             */
            if (requestURI.contains(encodedHost)) {
                // Case-insensitive passes: the encoded full proxy URL becomes the product access
                // URL, then the bare encoded host becomes the product host and port, then encoded
                // and plain context prefixes are dropped.
                String replacedRequestURI = requestURI.replaceAll("(?i)" + fullEncodedHost, URLEncoder.encode(fullReplaceString, "utf-8"));
                replacedRequestURI = replacedRequestURI.replaceAll("(?i)" + encodedHost, URLEncoder.encode(replaceString + "/", "utf-8"));
                replacedRequestURI = replacedRequestURI.replace(URLEncoder.encode(matchingContext + "/", "utf-8"), URLEncoder.encode("/", "utf-8"));
                replacedRequestURI = replacedRequestURI.replace(matchingContext + "/", "/");
                
                replacedRequestURI = replacedRequestURI.replace(URLEncoder.encode(matchingContext + "?", "utf-8"), URLEncoder.encode("?", "utf-8"));
                replacedRequestURI = replacedRequestURI.replace(matchingContext + "?", "?");
                
                // After the loop requestURI is the tail of targetString, so this swaps in the
                // rewritten query.
                targetString = targetString.replace(requestURI, replacedRequestURI);
                exc.getDestinations().set(0, targetString);
            }
            
            // HTTPS targets get the proxy's SSL context; other targets have the property cleared.
            if(targetString.toLowerCase().startsWith("https")) {
                exc.setProperty("SSL_CONTEXT", this.sslContext);
            }
            else {
                exc.setProperty("SSL_CONTEXT", null);
            }
            
            /**
             * Referer from target host
             * Replace http://HOST/{context}/ with http://{ProductHost}:{ProductPort}
             * Replace HOST/{context}/ with {ProductHost}:{ProductPort}
             * Return : http://{ProductHost}:{ProductPort}/
             */
            if(referer != null) {
                referer = referer.replace(fullRefererHost, fullReplaceString);
                referer = referer.replace(refererHost, replaceString);

                // Every context prefix is removed, not only the one that matched the request URI.
                for (String context : this.contextVSProduct.keySet()) {
                    referer = referer.replace(context + "/", "/");
                    referer = referer.replace(context + "?", "?");
                }

                exc.getRequest().getHeader().setValue("Referer", referer);
            }

            // Destination is the WebDAV header naming the target of a copy or move.
            String destination = exc.getRequest().getHeader().getFirstValue("Destination");

            if(destination == null) {
                return Outcome.CONTINUE;
            }

            /**
             * If Destination header is a partial URL, do not take any action on it.
             */
            if(!destination.contains("://")) {
                return Outcome.CONTINUE;
            }

            /**
             * If Destination header value is an external URL, do not take any action on it.
             */
            if(!this.isSameSchemeHostAndPort(this.getProtocol(exc) + "://" + exc.getRequest().getHeader().getHost(), destination)) {
                return Outcome.CONTINUE;
            }

            // With no destination only the path and query of the header value are kept.
            if(exc.getDestinations().isEmpty()) {
                exc.getRequest().getHeader().setValue("Destination", new URL(destination).getFile());
                return Outcome.CONTINUE;
            }

            // The absolute Destination is moved onto the product's scheme, host and port; PORT is
            // "-1" when the product URL has no explicit port.
            exc.getRequest().getHeader().setValue("Destination", Relocator.getNewLocation(destination,
                    targetURLDetails.get(SCHEME),
                    targetURLDetails.get(HOST),
                    Integer.parseInt(targetURLDetails.get(PORT)), ""));
        } catch (Exception e) {
            // Logs and rethrows, so Membrane still sees the failure.
            e.printStackTrace();
            /**
             * Re-throw the exception for Membrane to handle.
             */
            throw e;
        }
        
        return Outcome.CONTINUE;
    }

    @Override
    public Outcome handleResponse(Exchange exc) throws Exception {
        if (exc.getResponse() == null) {
            return Outcome.CONTINUE;
        }

        int responseCode = exc.getResponse().getStatusCode();
        // Only 302 and 303 redirects get the context added to Location.
        if (responseCode == 302 || responseCode == 303) {
            
            String contextPath = this.getContextPath(exc.getDestinations().get(0));
            String productContext = exc.getRequest().getHeader().getFirstValue("ProductContext");
            String redirectLocation = exc.getResponse().getHeader().getFirstValue("Location");

            /**
             * For redirection URLs like "https://HOST/index.do"
             * Use only relative value. Ie "/index.do"
             */
            if (redirectLocation.toLowerCase().startsWith("http")) {
                redirectLocation = (new URL(redirectLocation)).getFile();
            }

            /**
             * If context does not match with Location value, append context
             */
            if (!redirectLocation.contains(contextPath)) {
                // Example: contextPath "/web", ProductContext "/app" and Location "/login" give
                // productContext "/app/web" and Location "/app/web/login".
                productContext = productContext + contextPath;
            }

            /**
             * If context does not match Location value, add context with Location header value.
             */
            if (productContext != null && !redirectLocation.contains(productContext)) {
                if (redirectLocation.startsWith("/")) {
                    redirectLocation = productContext + redirectLocation;
                } else {
                    // A relative Location without a leading slash gets one between the context and
                    // the value.
                    redirectLocation = productContext + "/" + redirectLocation;
                }

                exc.getResponse().getHeader().setValue("Location", redirectLocation);
            }
        }

        // Cookies are rewritten before the body.
        this.handleResponseCookie(exc);
        this.replaceBody(exc);

        String location = exc.getResponse().getHeader().getFirstValue("Location");
        
        if(location == null) {
            return Outcome.CONTINUE;
        }

        // Relative Location values are left as they are.
        if(!location.contains("://")) {
            return Outcome.CONTINUE;
        }
        
        /**
         * If Location header is an external URL, do not take any action on it.
         */
        if(!this.isSameSchemeHostAndPort(location, exc.getDestinations().get(0))) {
            return Outcome.CONTINUE;
        }
        
        // The absolute Location is cut to its path only when the exchange has no original Host
        // header.
        if (exc.getOriginalHostHeaderHost() == null) {
            exc.getResponse().getHeader().setValue("Location", (new URL(location)).getFile());
            return Outcome.CONTINUE;
        }
        
        return Outcome.CONTINUE;
    }

    private void replaceBody(Exchange exc) throws IOException, Exception {
        // Image bodies are left untouched.
        if (exc.getResponse().isImage()) {
            return;
        }

        String requestURI = exc.getRequestURI();
        // Paths with a dot are treated as static files and skipped unless they contain ".do":
        // "/app.js" is skipped, "/login.do" is rewritten.
        if(requestURI.contains(".") && !requestURI.contains(".do")) {
            return;
        }
            
        Message res = exc.getResponse();

        // Unlike refererHost in handleRequest, this always includes the local port, even 80 or
        // 443.
        String replaceString = exc.getOriginalHostHeaderHost() + ":" + exc.getHandler().getLocalPort();
        String fullReplaceString = this.getProtocol(exc) + "://" + replaceString;

        // The body is read decoded, which is why Content-Encoding is removed after the rewritten
        // body is stored.
        String responseString = res.getBodyAsStringDecoded();
        for(String productContext : this.contextVSProduct.keySet()) {
            String fullHost = this.contextVSProduct.get(productContext);
            
            /**
             * Handled URLs : 
             * http://SERVERNAME/{context}
             * SERVERNAME/{context}
             * http://SERVERNAME:PORT/{context}
             * SERVERNAME:PORT/{context}
             * HTTP://SERVERNAME:PORT/{context}
             * HTTP://SERVERNAME/{context}
             * HTTP://SERVERNAME
             * https://SERVERNAME:PORT/{context}
             */
            
            String[] hostSplit = fullHost.split("://");
            // A product URL without "://" has no second part and throws here.
            String hostScheme = hostSplit[0];
            String host = hostSplit[1];
            responseString = responseString.replaceAll("(?i)" + fullHost, fullReplaceString + productContext);
            responseString = responseString.replaceAll("(?i)" + host, replaceString + productContext);
            
            // Only hosts written with an explicit default port need the extra pass below.
            if(!host.endsWith(":443") && !host.endsWith(":80")) {
                continue;
            }
            
            /**
             * Eg. https://host:443/webclient/Dashboard.cc
             * 
             * Also replace https://host/ written without the default port
             */
            String hostPart = host.split(":")[0];
            responseString = responseString.replaceAll(hostScheme + "://" + hostPart + "/", fullReplaceString + "/" );
            
        }
        
        // Same rewriting, driven by the URL-to-context map.
        for(String fullHost : this.urlVSContext.keySet()) {
            String productContext = this.urlVSContext.get(fullHost);
            /**
             * Handled URLs : 
             * http://SERVERNAME/{context}
             * SERVERNAME/{context}
             * http://SERVERNAME:PORT/{context}
             * SERVERNAME:PORT/{context}
             * HTTP://SERVERNAME:PORT/{context}
             * HTTP://SERVERNAME/{context}
             * HTTP://SERVERNAME
             * https://SERVERNAME:PORT/{context}
             */
            
            String[] hostSplit = fullHost.split("://");
            String hostScheme = hostSplit[0];
            String host = hostSplit[1];
            responseString = responseString.replaceAll("(?i)" + fullHost, fullReplaceString + productContext);
            responseString = responseString.replaceAll("(?i)" + host, replaceString + productContext);
            
            if(!host.endsWith(":443") && !host.endsWith(":80")) {
                continue;
            }
            
            /**
             * Eg. https://host:443/webclient/Dashboard.cc
             * 
             * Also replace https://host/ written without the default port
             */
            String hostPart = host.split(":")[0];
            responseString = responseString.replaceAll(hostScheme + "://" + hostPart + "/", fullReplaceString + "/" );
            
        }
        
        // Stored in the response's own charset.
        res.setBodyContent(responseString.getBytes(res.getCharset()));
        res.getHeader().removeFields("Content-Encoding");
    }

    /**
     * Returns "" when the path has only one segment or the URL fails to parse: "/web" gives "",
     * "/web/x" gives "/web".
     */
    private String getContextPath(String urlString) {
        String result = "";

        try {
            String path = (new URL(urlString)).getPath();
            int contextIndex = path.indexOf("/", 1);
            if(contextIndex > 0) {
                result = path.substring(0,contextIndex);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private HashMap<String, String> getURLDetails(String urlString) {
        HashMap<String, String> result = new HashMap<String, String>();

        try {
            URL url = new URL(urlString);
            result.put(HOST, url.getHost().toLowerCase());
            result.put(PORT, url.getPort() + "");
            result.put(SCHEME, url.getProtocol());

            String accessURL = result.get(SCHEME) + "://" + result.get(HOST);
            String hostPort = result.get(HOST);
            if (url.getPort() != -1 && url.getPort() != url.getDefaultPort()) {
                accessURL = accessURL + ":" + result.get(PORT);
                hostPort = hostPort + ":" + result.get(PORT);
            }

            result.put(ACCESSURL, accessURL);
            result.put(HOST_PORT,  hostPort);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
