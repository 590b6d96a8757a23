package com.calvodex.ads.fw.common.i18n;

/**
 * The name the common packages give the product's message bundle; com.calvodex.ads.fw.i18n.ADSResourceBundle
 * is the bundle itself and answers for both names.
 */
public interface ADSResourceBundle {

    /** The message of the key, or the key itself when no file holds it. */
    String getString(String key);
}
