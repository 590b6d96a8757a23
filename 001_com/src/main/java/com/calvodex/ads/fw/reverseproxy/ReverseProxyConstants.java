package com.calvodex.ads.fw.reverseproxy;

/**
 * Keys and values of the reverse proxy configurations (ADSReverseProxyConfig with its product
 * mappings) and of the status answers.
 */
public interface ReverseProxyConstants {

    String STATUS_SUCCESS = "SUCCESS";
    String STATUS_ERROR = "ERROR";

    String CONFIG_ID = "CONFIG_ID";
    String PRODUCT_CONFIG = "PRODUCT_CONFIG";
    String IS_CONTEXT_BASED = "IS_CONTEXT_BASED";

    /** Keystore of the proxy's HTTPS listener, under the product home, and its password parameter. */
    String KEYSTORE_FILE = "conf/server.keystore";
    String KEYSTORE_PASSWORD_PARAM = "KEYSTORE_PASSWORD";
}
