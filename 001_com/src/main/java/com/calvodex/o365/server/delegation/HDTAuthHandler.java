/*
 * Keeps one HDTAuthObject per thread and uses it to pick a resource bundle. Child threads start
 * with their parent's object.
 */
package com.calvodex.o365.server.delegation;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;

import java.util.Locale;
import java.util.Objects;

public class HDTAuthHandler {

	/**
	 * Because this is inheritable, a thread created after setAuthObject starts with the same
	 * object reference.
	 */
	private static InheritableThreadLocal<HDTAuthObject> authThreadLocal = new InheritableThreadLocal<HDTAuthObject>();

	public static HDTAuthObject getAuthObject() {
		// Throws NullPointerException with this message when nothing is set, so setAuthObject must
		// run first.
		return Objects.requireNonNull(authThreadLocal.get(), "Auth Object Not set");
	}

	public static void setAuthObject(HDTAuthObject authObject) {
		authThreadLocal.set(authObject);
	}

	public static void flushAuthObject() {
		// Clears only the current thread's value; a reused thread would otherwise keep the
		// previous object.
		authThreadLocal.remove();
	}

	public static ADSResourceBundle getDefaultADSResourceBundle() {
		return getDefaultADSResourceBundle(null);
	}

	public static ADSResourceBundle getDefaultADSResourceBundle(Long userId) {
		ADSResourceBundle rb = null;
		try {
			HDTAuthObject authObject = authThreadLocal.get();
			Locale defaultLocale = authObject != null ? authObject.defaultLocale : null;
			// The auth object's defaultLocale wins, then the locale stored for userId, then the
			// default bundle.
			rb = defaultLocale != null ? I18N.getInstance().getBundle(defaultLocale)
					: ((userId != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId))) : I18N.getInstance().getBundle());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null if the lookup threw.
		return rb;
	}
}
