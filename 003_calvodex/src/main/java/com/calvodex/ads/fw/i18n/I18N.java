package com.calvodex.ads.fw.i18n;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Hands out the product's message bundles, one ADSResourceBundle per base name and locale. The default base
 * name is the system property java.i18n.resource.baseName, ApplicationResources when it is not set; a
 * locale without a file of its own falls back to the product's default locale, then to the base file.
 */
public class I18N {

    private static final String BASE_NAME_PROPERTY = "java.i18n.resource.baseName";
    private static final String DEFAULT_BASE_NAME = "ApplicationResources";

    private static final I18N INSTANCE = new I18N();

    private final Map<String, ADSResourceBundle> bundles = new ConcurrentHashMap<String, ADSResourceBundle>();

    protected I18N() {
    }

    /**
     * Declares Exception so that a product's own lookup (Rmpi18n) can hide it with one that reads its settings.
     */
    public static I18N getInstance() throws Exception {
        return INSTANCE;
    }

    private static String getDefaultBaseName() {
        return System.getProperty(BASE_NAME_PROPERTY, DEFAULT_BASE_NAME);
    }

    /** The bundle of the product's default locale. */
    public ADSResourceBundle getBundle() {
        return getBundle(getDefaultBaseName(), I18NUtil.getDefaultLocale());
    }

    /** The bundle of the locale; the default locale's when locale is null. */
    public ADSResourceBundle getBundle(Locale locale) throws Exception {
        return getBundle(getDefaultBaseName(), locale);
    }

    /** The bundle of the locale the request's user reads the product in. */
    public ADSResourceBundle getBundle(HttpServletRequest request) {
        return getBundle(getDefaultBaseName(), I18NUtil.getLocale(request));
    }

    /** The bundle of the base name (the default one when null) for the locale (the default one when null). */
    public ADSResourceBundle getBundle(String baseName, Locale locale) {
        String name = baseName != null ? baseName : getDefaultBaseName();
        Locale defaultLocale = I18NUtil.getDefaultLocale();
        Locale wanted = locale != null ? locale : defaultLocale;
        return bundles.computeIfAbsent(name + "|" + wanted + "|" + defaultLocale,
                k -> new ADSResourceBundle(name, wanted, defaultLocale));
    }

    /**
     * The messages of the base name (the scripts' bundle) for the locale, as the text of one JSON object
     * from key to message, for the browser.
     */
    public String getJSBundle(String baseName, Locale locale) {
        ADSResourceBundle rb = getBundle(baseName, locale);
        JSONObject messages = new JSONObject();
        for (Enumeration<String> keys = rb.getKeys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            messages.put(key, rb.getString(key));
        }
        return messages.toString();
    }
}
