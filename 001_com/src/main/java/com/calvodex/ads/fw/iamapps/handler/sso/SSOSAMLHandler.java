package com.calvodex.ads.fw.iamapps.handler.sso;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding of SAML values carried in URLs (HTTP-Redirect binding): the RelayState and the SAML
 * messages travel Base64 encoded and URL encoded.
 */
public class SSOSAMLHandler {

    /** Base64 of the UTF-8 text, URL encoded. */
    public static String base64Encode(String text) throws Exception {
        if (text == null) {
            return null;
        }
        return URLEncoder.encode(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), "UTF-8");
    }

    /**
     * The text base64Encode gave: URL decoded if still encoded, then Base64 decoded. A value that is
     * not Base64 (a plain RelayState URL) is returned as it came.
     */
    public static String decode(String encoded) throws Exception {
        if (encoded == null) {
            return null;
        }
        String value = encoded.contains("%") ? URLDecoder.decode(encoded, "UTF-8") : encoded;
        try {
            return new String(Base64.getMimeDecoder().decode(value.replace(' ', '+')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
