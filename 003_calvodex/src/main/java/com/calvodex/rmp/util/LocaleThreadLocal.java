/*
 * Keeps one Locale per thread; get returns null on a thread that never called set.
 */
package com.calvodex.rmp.util;

import java.util.Locale;

public class LocaleThreadLocal {

    private static ThreadLocal locale = new ThreadLocal();

    private LocaleThreadLocal() {
    }

    public static Locale get()   {
        return (Locale) locale.get();
    }

    public static void set(Locale newValue)   {
        locale.set(newValue);
    }
}
