package com.calvodex.ads.fw.reverseproxy;

import com.calvodex.ads.fw.util.CommonUtil;
import com.predic8.membrane.core.config.security.KeyStore;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.rules.Rule;
import com.predic8.membrane.core.rules.ServiceProxy;
import com.predic8.membrane.core.rules.ServiceProxyKey;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the reverse proxy servers (one Membrane router per configuration): a port-based one
 * forwards everything to its one product, a context-based one forwards /{context}/... to the
 * product of that context (ContextBasedInterceptor).
 */
public class ReverseProxyProvider implements ReverseProxyConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Membrane's router classes implement Spring interfaces that are not on the compile classpath,
     * so the router is created and driven through reflection; without Spring at run time the start
     * fails with an error status.
     */
    private static final String ROUTER_CLASS = "com.predic8.membrane.core.HttpRouter";

    private static final Map<String, Object> ROUTERS = new ConcurrentHashMap<>();
    private static final Map<String, ContextBasedInterceptor> INTERCEPTORS = new ConcurrentHashMap<>();

    private static String getProductURL(JSONObject product) {
        return product.getString("PROTOCOL").toLowerCase() + "://" + product.get("HOST") + ":" + product.get("PORT");
    }

    private static JSONObject status(String status, String message) {
        JSONObject result = new JSONObject();
        result.put("STATUS", status);
        result.put("STATUS_MESSAGE", message);
        return result;
    }

    /**
     * Starts the server of the configuration (CONFIG_ID, PORT, PROTOCOL, IS_CONTEXT_BASED,
     * PRODUCT_CONFIG with HOST, PORT, PROTOCOL and CONTEXT of each product); a running server of
     * the same configuration is replaced.
     */
    public static synchronized JSONObject start(JSONObject config) {
        String configId = config.get(CONFIG_ID).toString();
        stop(configId);
        try {
            JSONArray products = config.getJSONArray(PRODUCT_CONFIG);
            if (products.length() == 0) {
                return status(STATUS_ERROR, "ads.admin.reverseproxy.no_product");
            }
            int port = Integer.parseInt(config.get("PORT").toString());
            JSONObject first = products.getJSONObject(0);
            ServiceProxy proxy = new ServiceProxy(new ServiceProxyKey(port), null, 0);
            proxy.setTargetURL(getProductURL(first));
            if ("https".equalsIgnoreCase(config.optString("PROTOCOL"))) {
                File keystore = new File(System.getProperty("server.home", "."), KEYSTORE_FILE);
                String password = CommonUtil.getProductParamValue(KEYSTORE_PASSWORD_PARAM);
                if (!keystore.exists() || password == null) {
                    return status(STATUS_ERROR, "ads.admin.reverseproxy.ssl_not_configured");
                }
                KeyStore store = new KeyStore();
                store.setLocation(keystore.getAbsolutePath());
                store.setPassword(password);
                store.setKeyPassword(password);
                SSLParser parser = new SSLParser();
                parser.setKeyStore(store);
                proxy.setSslInboundParser(parser);
            }
            if (config.optBoolean(IS_CONTEXT_BASED, false)) {
                Map<String, String> contextVSProduct = new HashMap<>();
                Map<String, String> urlVSContext = new HashMap<>();
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    String context = product.optString("CONTEXT", "");
                    if (!context.isEmpty() && product.optBoolean("IS_ENABLED", true)) {
                        contextVSProduct.put(context, getProductURL(product));
                        urlVSContext.put(getProductURL(product), context);
                    }
                }
                ContextBasedInterceptor interceptor = new ContextBasedInterceptor();
                interceptor.setContextVSProduct(contextVSProduct);
                interceptor.setURLVSContext(urlVSContext);
                proxy.getInterceptors().add(interceptor);
                INTERCEPTORS.put(configId, interceptor);
            }
            Object router = Class.forName(ROUTER_CLASS).getDeclaredConstructor().newInstance();
            router.getClass().getMethod("add", Rule.class).invoke(router, proxy);
            router.getClass().getMethod("init").invoke(router);
            ROUTERS.put(configId, router);
            logger.info("Reverse proxy " + configId + " listening on port " + port);
            return status(STATUS_SUCCESS, "ads.admin.reverseproxy.enabled_successfully");
        } catch (Exception | LinkageError e) {
            logger.log(Level.SEVERE, "Unable to start the reverse proxy " + configId, e);
            INTERCEPTORS.remove(configId);
            return status(STATUS_ERROR, e.getMessage() != null ? e.getMessage() : "ads.admin.reverseproxy.save_error");
        }
    }

    public static synchronized void stop(String configId) {
        Object router = ROUTERS.remove(configId);
        INTERCEPTORS.remove(configId);
        if (router != null) {
            try {
                router.getClass().getMethod("shutdown").invoke(router);
                logger.info("Reverse proxy " + configId + " stopped");
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while stopping the reverse proxy " + configId, e);
            }
        }
    }

    /**
     * The context no longer leads to a product on the running server.
     */
    public static void removeProductContext(String configId, String context) {
        ContextBasedInterceptor interceptor = INTERCEPTORS.get(configId);
        if (interceptor != null) {
            interceptor.removeContext(context);
        }
    }

    /**
     * The context leads to the product's new address (HOST, PORT, PROTOCOL) on the running server.
     */
    public static void updateProductContext(String configId, String context, JSONObject productDetails) {
        ContextBasedInterceptor interceptor = INTERCEPTORS.get(configId);
        if (interceptor != null) {
            interceptor.updateContext(context, getProductURL(productDetails));
        }
    }
}
