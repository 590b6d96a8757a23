package com.calvodex.ads.fw.common.i18n;

import java.util.Locale;

/**
 * The locale lookup of the common packages; com.calvodex.ads.fw.i18n.I18NUtil does the work.
 */
public final class I18NUtil {

    private I18NUtil() {
    }

    /** The locale stored for the user, the product's default locale when none is. */
    public static Locale getLocale(Long userId) {
        return com.calvodex.ads.fw.i18n.I18NUtil.getLocale(com.calvodex.ads.fw.i18n.I18NUtil.getLocaleId(userId));
    }
}
