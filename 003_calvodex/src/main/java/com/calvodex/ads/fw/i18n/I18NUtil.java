package com.calvodex.ads.fw.i18n;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Locales of the product and of its users. The locales the product offers are the rows of ADSLocaleDetails
 * (LOCALE_ID, LANGUAGE, COUNTRY, DISPLAY_NAME; the row whose LANGUAGE is "--" stands for "the browser's
 * locale"), a user's choice is a row of ADSUserVsLocale (USER_ID, LOCALE_ID), and the product's own locale
 * is its DEFAULT_LOCALE parameter in ADSProductParams (en_US when it has none).
 */
public class I18NUtil {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    private static final Locale FALLBACK_LOCALE = new Locale("en", "US");
    private static final String BROWSER_LANGUAGE = "--";

    private static volatile Locale productLocale = null;

    /**
     * The product's locale, its DEFAULT_LOCALE parameter; it may be the browser marker --_--.
     */
    public static Locale getProductLocale() {
        Locale locale = productLocale;
        if (locale != null) {
            return locale;
        }
        String sql = "SELECT PARAM_VALUE FROM ADSProductParams WHERE PARAM_NAME = ? ORDER BY PRODUCT_ID";
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, "DEFAULT_LOCALE");
            ps.setMaxRows(1);
            try (ResultSet rs = ps.executeQuery()) {
                String value = rs.next() ? rs.getString(1) : null;
                locale = value != null && !value.trim().isEmpty() ? toLocale(value.trim()) : FALLBACK_LOCALE;
            }
            // Read once: the parameter is written at setup.
            productLocale = locale;
            return locale;
        } catch (Exception e) {
            // Asked on every default lookup: one line, not a trace, while the table cannot be read.
            LOGGER.log(Level.INFO, "Cannot read the product locale: {0}", e.toString());
            return FALLBACK_LOCALE;
        }
    }

    /**
     * The locale that messages default to: the product's locale, en_US when that follows the browser.
     */
    public static Locale getDefaultLocale() {
        Locale locale = getProductLocale();
        return BROWSER_LANGUAGE.equals(locale.getLanguage()) ? FALLBACK_LOCALE : locale;
    }

    /** The locale of a name such as en_US or ja_JP; the default locale for null or blank. */
    public static Locale getLocale(String localeName) {
        if (localeName == null || localeName.trim().isEmpty()) {
            return getDefaultLocale();
        }
        return toLocale(localeName.trim());
    }

    /**
     * The locale of an ADSLocaleDetails row as stored (--_-- for the browser row); the default locale for
     * null or an unknown id.
     */
    public static Locale getLocale(Long localeId) {
        Locale locale = readLocale(localeId);
        return locale != null ? locale : getDefaultLocale();
    }

    /** As getLocale(Long), with the browser row read as browserLocale. */
    public static Locale getLocale(Long localeId, Locale browserLocale) {
        Locale locale = getLocale(localeId);
        return BROWSER_LANGUAGE.equals(locale.getLanguage()) && browserLocale != null ? browserLocale : locale;
    }

    /**
     * The locale the request's user reads the product in: the USER_LOCALE of the session's personalize
     * settings (AAA_SYSTEM_SETTINGS, a Locale or a locale id); without it the default locale in a
     * localized product, the browser's otherwise.
     */
    public static Locale getLocale(HttpServletRequest request) {
        if (request == null) {
            return getDefaultLocale();
        }
        HttpSession session = request.getSession(false);
        Object settings = session != null ? session.getAttribute("AAA_SYSTEM_SETTINGS") : null;
        if (settings instanceof JSONObject) {
            Object userLocale = ((JSONObject) settings).opt("USER_LOCALE");
            if (userLocale instanceof Locale) {
                return (Locale) userLocale;
            }
            if (userLocale instanceof Number) {
                return getLocale(((Number) userLocale).longValue(), request.getLocale());
            }
        }
        boolean isLocalizedBuild = !FALLBACK_LOCALE.equals(getProductLocale());
        return isLocalizedBuild ? getDefaultLocale() : request.getLocale();
    }

    /** The ADSLocaleDetails id the user chose, null when none (or userId is null). */
    public static Long getLocaleId(Long userId) {
        if (userId == null) {
            return null;
        }
        String sql = "SELECT LOCALE_ID FROM ADSUserVsLocale WHERE USER_ID = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Cannot read the locale of user " + userId, e);
            return null;
        }
    }

    /** Stores the user's locale choice; a null localeId removes it. */
    public static void setUserLocale(Long userId, Long localeId) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            if (localeId == null) {
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM ADSUserVsLocale WHERE USER_ID = ?")) {
                    ps.setLong(1, userId);
                    ps.executeUpdate();
                }
                return;
            }
            int updated;
            try (PreparedStatement ps = con.prepareStatement("UPDATE ADSUserVsLocale SET LOCALE_ID = ? WHERE USER_ID = ?")) {
                ps.setLong(1, localeId);
                ps.setLong(2, userId);
                updated = ps.executeUpdate();
            }
            if (updated == 0) {
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSUserVsLocale (USER_ID, LOCALE_ID) VALUES (?, ?)")) {
                    ps.setLong(1, userId);
                    ps.setLong(2, localeId);
                    ps.executeUpdate();
                }
            }
        }
    }

    /** The locales the product offers: one object per ADSLocaleDetails row, with its columns. */
    public static JSONArray getLocaleSettings() {
        JSONArray locales = new JSONArray();
        String sql = "SELECT LOCALE_ID, LANGUAGE, COUNTRY, DISPLAY_NAME FROM ADSLocaleDetails ORDER BY LOCALE_ID";
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                JSONObject locale = new JSONObject();
                locale.put("LOCALE_ID", rs.getLong("LOCALE_ID"));
                locale.put("LANGUAGE", rs.getString("LANGUAGE"));
                locale.put("COUNTRY", rs.getString("COUNTRY"));
                locale.put("DISPLAY_NAME", rs.getString("DISPLAY_NAME"));
                locales.put(locale);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Cannot read the product's locales", e);
        }
        return locales;
    }

    /**
     * The DISPLAY_NAME (a message key) of the locale's ADSLocaleDetails row; the JDK's name of the locale
     * when the product has no such row.
     */
    public static String getDisplayName(Locale locale) {
        if (locale == null) {
            return null;
        }
        String sql = "SELECT DISPLAY_NAME FROM ADSLocaleDetails WHERE LANGUAGE = ? AND COUNTRY = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, locale.getLanguage());
            ps.setString(2, locale.getCountry());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Cannot read the name of locale " + locale, e);
        }
        return locale.getDisplayName(locale);
    }

    private static Locale readLocale(Long localeId) {
        if (localeId == null) {
            return null;
        }
        String sql = "SELECT LANGUAGE, COUNTRY FROM ADSLocaleDetails WHERE LOCALE_ID = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, localeId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String country = rs.getString("COUNTRY");
                    return new Locale(rs.getString("LANGUAGE"), country != null ? country : "");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Cannot read locale " + localeId, e);
        }
        return null;
    }

    /** en_US, ja_JP, en or --_-- (the browser marker) as a Locale. */
    private static Locale toLocale(String name) {
        String[] parts = name.split("_", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        return parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
    }
}
