package com.calvodex.ads.fw.i18n;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's messages for one locale: wraps the java.util.ResourceBundle of a base name (properties
 * files on the class path), falling back to the default locale when the asked locale has no file. A key
 * that no file holds reads as the key itself, so getString never throws for a missing key.
 */
public class ADSResourceBundle extends ResourceBundle implements com.calvodex.ads.fw.common.i18n.ADSResourceBundle {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    private final ResourceBundle bundle;

    public ADSResourceBundle(String baseName, Locale locale, Locale defaultLocale) {
        ResourceBundle loaded = null;
        try {
            loaded = ResourceBundle.getBundle(baseName, locale != null ? locale : defaultLocale,
                    ADSResourceBundle.class.getClassLoader(), new FallbackControl(defaultLocale));
        } catch (MissingResourceException e) {
            // Without any file every key reads as itself.
            LOGGER.log(Level.INFO, "No resource bundle {0} for {1}", new Object[] {baseName, locale});
        }
        this.bundle = loaded;
    }

    /**
     * The locale of the file that was found (Locale.ROOT for the base file), null when none was.
     */
    @Override
    public Locale getLocale() {
        return bundle != null ? bundle.getLocale() : null;
    }

    @Override
    protected Object handleGetObject(String key) {
        if (key == null) {
            return null;
        }
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getObject(key);
        }
        return key;
    }

    /**
     * The message of the key with {0}, {1}... filled in from values; a missing key reads as the key.
     */
    public String handleGetObject(String key, String[] values) {
        if (key == null) {
            return null;
        }
        if (bundle == null || !bundle.containsKey(key)) {
            return key.trim();
        }
        String message = bundle.getString(key);
        if (values == null || values.length == 0) {
            return message;
        }
        return new MessageFormat(message, getLocale() != null ? getLocale() : Locale.ROOT).format(values);
    }

    /**
     * Only the keys that a file holds, so containsKey tells a real entry from the key fallback.
     */
    @Override
    public Enumeration<String> getKeys() {
        return bundle != null ? bundle.getKeys() : Collections.emptyEnumeration();
    }

    private static final class FallbackControl extends ResourceBundle.Control {

        private final Locale defaultLocale;

        FallbackControl(Locale defaultLocale) {
            this.defaultLocale = defaultLocale;
        }

        @Override
        public List<String> getFormats(String baseName) {
            return FORMAT_PROPERTIES;
        }

        @Override
        public Locale getFallbackLocale(String baseName, Locale locale) {
            return defaultLocale == null || defaultLocale.equals(locale) ? null : defaultLocale;
        }
    }
}
