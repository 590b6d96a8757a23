/*
 * Holds the notification template table names and the int codes stored for a template's share
 * type, mail severity and send mode, and builds localized choice lists for severity and mode.
 * MailSeverity.getMap and Mode.getMap collect their constants' bundle keys and ints in declaration
 * order and hand them to the shared private getMap. That method resolves each key through
 * getBundle for the given user and returns CLIENT_VALUE/SERVER_VALUE pairs. ShareType and Mode
 * also keep a static int-to-constant lookup, filled once when the enum loads.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Table names and the stored values (mode, mail severity, share type) of the framework's
 * notification templates.
 */
public class NotificationTemplatesConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static final String TEMPLATES_TABLE = "ADSNotificationTemplates";
    public static final String MODULES_TABLE = "ADSNotificationTemplatesModules";
    public static final String SHARE_TABLE = "ADSNotificationTemplatesShare";
    public static final String TYPES_TABLE = "ADSNotificationTemplateTypes";

    /**
     * Recipient entries of this form (%Name%) are macros, resolved to addresses when a mail is
     * sent.
     */
    public static final String MACRO_DELIMITER = "%";

    /**
     * The user's bundle (the user's locale, else the product's default locale).
     */
    static ADSResourceBundle getBundle(Long userId) throws Exception {
        // A null userId skips the per-user locale lookup and uses the bundle I18N gives by
        // default.
        if (userId == null) {
            return I18N.getInstance().getBundle();
        }
        return I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));
    }

    /**
     * One entry per value in declaration order: the localized label with the stored int.
     */
    private static JSONArray getMap(Long userId, String[] keys, int[] values) {
        JSONArray map = new JSONArray();
        // Any exception, from the bundle lookup or a key lookup, is logged and ends the loop. The
        // entries built so far are returned, so a failure before the loop yields an empty array
        // and never reaches the caller.
        try {
            ADSResourceBundle rb = getBundle(userId);
            // keys and values are parallel arrays; both callers build them with the same length,
            // so index i pairs a label with its stored int.
            for (int i = 0; i < keys.length; i++) {
                map.put(new JSONObject()
                        .put("CLIENT_VALUE", rb.getString(keys[i]))
                        .put("SERVER_VALUE", values[i]));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while building the notification template choices", ex);
        }
        return map;
    }

    public static enum ShareType {
        NONE(1),
        ALL(2),
        RESTRICTED(3);

        /**
         * Enum constants are built before this static field and block run, so values() is complete
         * when LOOKUP is filled; it maps each stored int back to its constant.
         */
        private static final Map<Integer, ShareType> LOOKUP = new HashMap<>();

        static {
            for (ShareType s : values()) {
                LOOKUP.put(s.getValue(), s);
            }
        }

        /**
         * The int stored in the share table for this type, and the key of LOOKUP.
         */
        int value;

        private ShareType(int val) {
            this.value = val;
        }

        /**
         * Returns null for an unknown value.
         */
        public static ShareType getShareType(int val) {
            return LOOKUP.get(val);
        }

        public int getValue() {
            return value;
        }
    }

    public static enum MailSeverity {
        LOW(0, "o365.admin.notify_temp.mail_severity.low"),
        MEDIUM(1, "o365.admin.notify_temp.mail_severity.medium"),
        HIGH(2, "o365.admin.notify_temp.mail_severity.high");

        int value;
        String key;

        private MailSeverity(int value, String key) {
            this.value = value;
            this.key = key;
        }

        public int getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

        /**
         * Example: this yields three entries in order, with SERVER_VALUE 0, 1 and 2 for LOW,
         * MEDIUM and HIGH, each paired with its key's localized label.
         */
        public static JSONArray getMap(Long userId) {
            MailSeverity[] all = values();
            String[] keys = new String[all.length];
            int[] vals = new int[all.length];
            for (int i = 0; i < all.length; i++) {
                keys[i] = all[i].key;
                vals[i] = all[i].value;
            }
            return NotificationTemplatesConstants.getMap(userId, keys, vals);
        }
    }

    public static enum Mode {
        MAIL(0, "o365.admin.notify_temp.mail"),
        SMS(1, "o365.admin.notify_temp.sms"),
        MAIL_SMS(2, "o365.admin.notify_temp.mail_sms");

        /**
         * Same reverse lookup as ShareType, keyed by the stored mode int.
         */
        private static final Map<Integer, Mode> LOOKUP = new HashMap<>();

        static {
            for (Mode m : values()) {
                LOOKUP.put(m.getValue(), m);
            }
        }

        int value;
        String key;

        private Mode(int value, String key) {
            this.value = value;
            this.key = key;
        }

        /**
         * Returns null for an unknown value.
         */
        public static Mode getMode(int val) {
            return LOOKUP.get(val);
        }

        public int getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

        /**
         * The modes offered to the user, without those in excludeModes (null excludes none).
         */
        public static JSONArray getMap(Long userId, Set<Mode> excludeModes) {
            // A null excludeModes is replaced by an empty set so that contains can be called
            // without a null check.
            Set<Mode> excluded = excludeModes != null ? excludeModes : Collections.<Mode>emptySet();
            // The first pass only counts the kept modes so the arrays are sized exactly; the
            // second pass fills them. Example: excluding SMS gives count 2, keys for MAIL and
            // MAIL_SMS, and vals {0, 2}.
            int count = 0;
            for (Mode mode : values()) {
                if (!excluded.contains(mode)) {
                    count++;
                }
            }
            String[] keys = new String[count];
            int[] vals = new int[count];
            int i = 0;
            for (Mode mode : values()) {
                if (!excluded.contains(mode)) {
                    keys[i] = mode.key;
                    // i advances only for kept modes, so the filled arrays have no gaps.
                    vals[i++] = mode.value;
                }
            }
            return NotificationTemplatesConstants.getMap(userId, keys, vals);
        }
    }
}
