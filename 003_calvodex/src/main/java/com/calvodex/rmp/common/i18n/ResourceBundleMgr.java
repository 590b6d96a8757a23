/*
 * Process-wide cache that hands out one RmpResourceBundle, JsMessage or CdbBundle per locale,
 * building each the first time its locale is requested and reusing it afterwards. Each cache map
 * has its own lock, so building one kind of bundle does not block lookups of the others.
 */
package com.calvodex.rmp.common.i18n;

import com.calvodex.ads.fw.i18n.I18NUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * This class is used for the resource bundle properties
 */
public class ResourceBundleMgr {

	private static ResourceBundleMgr instance = null;

	private HashMap rbLocaleMap = new HashMap();
	private HashMap jsLocaleMap = new HashMap();
	private HashMap cdbLocaleMap = new HashMap();

	private ResourceBundleMgr() {
	}

	public static ResourceBundleMgr getInstance() {
		// Creation happens under the class lock so concurrent first callers share one instance.
		synchronized (ResourceBundleMgr.class) {
			if (instance == null) {
				instance = new ResourceBundleMgr();
			}

		}

		return instance;
	}

	public RmpResourceBundle getBundle() {
		Locale locale = I18NUtil.getDefaultLocale();
		return getResourceBundle(locale);
	}

	public RmpResourceBundle getBundle(Locale locale) {
		return getResourceBundle(locale);
	}

	/**
	 * If the constructor throws, the error is printed and null is returned without caching, so the
	 * next call for that locale tries again.
	 */
	public RmpResourceBundle getResourceBundle(Locale locale) {
		RmpResourceBundle resourceBundle = null;

		try {
			synchronized (this.rbLocaleMap) {
				resourceBundle = (RmpResourceBundle) this.rbLocaleMap.get(locale);
				if (resourceBundle == null) {
					resourceBundle = new RmpResourceBundle(locale);
					this.rbLocaleMap.put(locale, resourceBundle);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resourceBundle;
	}

	public JsMessage getJsMessageBundle(Locale locale) {
		JsMessage jsMessage = null;
		try {
			// Only this cache replaces a null locale with the default; the other two caches store
			// null as a key of its own.
			if (locale == null) {
				locale = I18NUtil.getDefaultLocale();
			}
			synchronized (this.jsLocaleMap) {
				jsMessage = (JsMessage) this.jsLocaleMap.get(locale);
				if (jsMessage == null) {
					jsMessage = new JsMessage(locale);
					this.jsLocaleMap.put(locale, jsMessage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsMessage;
	}

	public CdbBundle getCdbBundle(Locale locale) {
		CdbBundle cdbMessage = null;
		try {
			synchronized (this.cdbLocaleMap) {
				cdbMessage = (CdbBundle) this.cdbLocaleMap.get(locale);
				if (cdbMessage == null) {
					cdbMessage = new CdbBundle(locale);
					this.cdbLocaleMap.put(locale, cdbMessage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cdbMessage;
	}
}
