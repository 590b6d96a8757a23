package com.calvodex.ads.fw.common.i18n;

/**
 * The name the common packages give the product's bundle lookup: the same as
 * com.calvodex.ads.fw.i18n.I18N (getInstance, getBundle).
 */
public class I18N extends com.calvodex.ads.fw.i18n.I18N {

    private I18N() {
    }
}
