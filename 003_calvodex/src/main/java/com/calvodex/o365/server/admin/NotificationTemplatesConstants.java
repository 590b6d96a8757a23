/*
 * Holds the shared keys and codes for notification templates: JSON and column key strings, mail
 * editor codes, and four enums that map integer codes to share types, modules, mail severities and
 * modes. Each enum fills a static HashMap from its int value to its constant when the class
 * initializes, so each lookup by code returns the constant or null. Module, MailSeverity and Mode
 * also have getMap(userId), which looks up each constant's key in that user's default
 * ADSResourceBundle. It returns a JSON array of CLIENT_VALUE/SERVER_VALUE pairs in declaration
 * order.
 */
package com.calvodex.o365.server.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplatesConstants {

    /**
     * Private static, yet the nested enums' getMap methods log through it because nested types can
     * reach their outer class's private members.
     */
    private static Logger logger = Logger.getLogger ("O365Logger");

    public static final String NOTIFICATION_TEMPLATES = "NOTIFICATION_TEMPLATES";

    public static final String O365_NOTFICATION_TEMPLATES = "O365NotificationTemplates";
    public static final String O365_NOTFICATION_TEMPLATES_SHARE = "O365NotificationTemplatesShare";

    public static final String TEMPLATE_ID = "TEMPLATE_ID";
    public static final String IS_VISIBLE = "IS_VISIBLE";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String COLUMN_INDEX = "COLUMN_INDEX";
    public static final String SORT_TYPE = "SORT_TYPE";
    public static final String SORT_COLUMN_MAP = "SORT_COLUMN_MAP";
    public static final String DEFAULT_SORT_COLUMN_MAP = "DEFAULT_SORT_COLUMN_MAP";
    public static final String IS_DEFAULT_SORT = "IS_DEFAULT_SORT";
    public static final String SORT_ENABLED = "SORT_ENABLED";
    public static final String COLUMN_ARRAY = "COLUMN_ARRAY";
    public static final String COLUMN_ID = "COLUMN_ID";
    public static final String COLUMN_ID_MAP = "COLUMN_ID_MAP";
    public static final String MODULE = "MODULE";
    public static final String SHARE_TYPE = "SHARE_TYPE";
    public static final String SHARED_USER_ID = "SHARED_USER_ID";
    public static final String CREATED_BY = "CREATED_BY";

    /**
     * A resource-bundle key for the default template's name, not the display text itself.
     */
    public static final String DEFAULT_NOTIFICATION_TEMPLATE="o365.admin.notify_temp.default_temp_name";

    /**
     * Plain int codes for the two mail editor types, with no enum and no lookup of their own.
     */
    public static final int MAIL_RT_EDITOR = 1;
    public static final int MAIL_PLAIN_EDITOR = 2;

    public static enum ShareType {

        NONE (1),
        ALL(2),
        RESTRICTED(3);

        /**
         * Enum constants are built before any other static initializer, and later statics run in
         * textual order. This map must therefore be declared before the static block below, or the
         * block would put into a null map.
         */
        private static final Map<Integer,ShareType> LOOKUP = new HashMap<>();

        static{
            for(ShareType s : values()){
                LOOKUP.put(s.getValue(), s);
            }
        }

        int value;

        private ShareType(int val){
            this.value = val;
        }

        /**
         * Returns null for any code outside 1–3; for example getShareType(0) is null, so callers
         * must check.
         */
        public static ShareType getShareType(int val){
            return LOOKUP.get(val);
        }

        public int getValue() {
            return value;
        }
    }

    public static enum Module {

        REPORT (0, "o365.admin.notify_temp.report"),
        MANAGEMENT (1,"o365.admin.notify_temp.management"),
        AUDIT(2, "o365.admin.notify_temp.audit"),
        /**
         * The JSON names the table and column that link this module's records to templates. SEARCH
         * uses the same pair as ALERT, O365ProfileVsTemplates with REPORT_PROFILE_ID.
         */
        ALERT(3, "o365.admin.notify_temp.alert", "{\"TABLE_NAME\":\"O365ProfileVsTemplates\",\"COLUMN_NAME\":\"REPORT_PROFILE_ID\"}"),
        MONITORING(4, "o365.admin.notify_temp.monitoring", "{\"TABLE_NAME\":\"O365MonitorVsTemplates\",\"COLUMN_NAME\":\"MONITOR_REPORT_PROFILE_ID\"}"),
        SEARCH(5, "o365.admin.notify_temp.search", "{\"TABLE_NAME\":\"O365ProfileVsTemplates\",\"COLUMN_NAME\":\"REPORT_PROFILE_ID\"}"),
        SCHEDULE(6, "o365.admin.notify_temp.schedule", "{\"TABLE_NAME\":\"O365ScheduleReportVsTemplates\",\"COLUMN_NAME\":\"SCHEDULE_REPORT_ID\"}"),
        AUTOMATION(7, "o365.admin.notify_temp.automation", "{\"TABLE_NAME\":\"O365AutomationVsNotificationTemplates\",\"COLUMN_NAME\":\"AUTOMATION_ID\"}") ;

        private int value;
        String key;
        JSONObject referenceTableVsColumnMap;

        private static final Map<Integer,Module> LOOKUP = new HashMap<>();

        /**
         * Used by REPORT, MANAGEMENT and AUDIT, which leaves their referenceTableVsColumnMap null.
         */
        Module(int value, String key){
            this.value = value;
            this.key = key;
        }

        Module(int value, String key, String referenceTableVsColumnMap){
            this.value = value;
            this.key = key;
            // If the JSON fails to parse, the constant gets an empty object instead of throwing.
            // An exception here would fail the enum's class initialization and make every Module
            // constant unusable.
            try {
                this.referenceTableVsColumnMap = new JSONObject (referenceTableVsColumnMap);
            } catch (Exception ex) {
                this.referenceTableVsColumnMap = new JSONObject ();
            }

        }

        static{
            for(Module s : values()){
                LOOKUP.put(s.getValue(), s);
            }
        }

        /**
         * Null for any code not declared above, such as 8.
         */
        public static Module getModule(int val){
            return LOOKUP.get(val);
        }

        public int getValue() {
            return value;
        }

        public String getKey () {
            return key;
        }

        /**
         * Null for modules built with the two-argument constructor, and empty if their JSON failed
         * to parse.
         */
        public JSONObject getReferenceTableVsColumnMap () {
            return referenceTableVsColumnMap;
        }

        /**
         * Pairs each constant's localized label from the user's bundle (CLIENT_VALUE) with its int
         * code (SERVER_VALUE). For AUDIT this gives SERVER_VALUE 2 and CLIENT_VALUE set to the
         * bundle text for its key.
         */
        public static JSONArray getMap (Long userId) {

            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

            JSONArray map = new JSONArray ();

            // The try surrounds the whole loop, so the first exception, including a null bundle,
            // ends it. The method logs it and returns only the entries built before that point; it
            // never throws to the caller.
            try {

                for (Module module : values ()) {

                    map.put (new JSONObject ()
                            .put ("CLIENT_VALUE", rb.getString (module.key))
                            .put ("SERVER_VALUE", module.value));
                }

            } catch (Exception ex ) {

                logger.log (Level.SEVERE, "Exception while fetching modules ", ex);
            }

            return map;
        }
    }

    public static enum MailSeverity {

        /**
         * The third argument is fixed English text, kept apart from the localized key; MEDIUM's
         * text is "Mid", not "Medium".
         */
        LOW(0, "o365.admin.notify_temp.mail_severity.low", "Low"),
        MEDIUM(1, "o365.admin.notify_temp.mail_severity.medium", "Mid"),
        HIGH(2, "o365.admin.notify_temp.mail_severity.high", "High");

        private static final Map<Integer,MailSeverity> LOOKUP = new HashMap<>();

        int value;
        String key;
        String text;

        private MailSeverity(int value, String key, String text) {
            this.value = value;
            this.key = key;
            this.text = text;
        }

        static{
            for(MailSeverity s : values()){
                LOOKUP.put(s.getValue(), s);
            }
        }

        public static MailSeverity getMailSeverity(int val){
            return LOOKUP.get(val);
        }

        public int getValue() {
            return value;
        }

        public String getKey () {
            return key;
        }

        public String getText () {
            return text;
        }

        /**
         * Works the same way as Module.getMap: a localized label plus the int code for each
         * severity, LOW 0 to HIGH 2.
         */
        public static JSONArray getMap (Long userId) {

            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

            JSONArray map = new JSONArray ();

            // As in Module.getMap, a failure partway through returns a partial array rather than
            // an exception.
            try {

                for (MailSeverity mailSeverity : values ()) {

                    map.put (new JSONObject ()
                            .put ("CLIENT_VALUE", rb.getString (mailSeverity.key))
                            .put ("SERVER_VALUE", mailSeverity.value));
                }

            } catch (Exception ex ) {

                logger.log (Level.SEVERE, "Exception while fetching mail severity", ex);
            }

            return map;
        }
    }

    public static enum Mode {

        /**
         * The only mode, so getMap returns at most one entry.
         */
        MAIL(0, "o365.admin.notify_temp.mail");

        int value;
        String key;

        private static final Map<Integer,Mode> LOOKUP = new HashMap<>();

        static{
            for(Mode s : values()){
                LOOKUP.put(s.getValue(), s);
            }
        }

        private Mode(int val, String key){
            this.value = val;
            this.key = key;
        }

        /**
         * Only 0 resolves; every other code gives null.
         */
        public static Mode getMode(int val){
            return LOOKUP.get(val);
        }

        public int getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

        public static JSONArray getMap (Long userId) {

            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

            JSONArray map = new JSONArray ();

            try {

                for (Mode mode : values ()) {

                    map.put (new JSONObject ()
                            .put ("CLIENT_VALUE", rb.getString (mode.key))
                            .put ("SERVER_VALUE", mode.value));
                }

            } catch (Exception ex ) {

                logger.log (Level.SEVERE, "Exception while fetching modes ", ex);
            }

            return map;
        }
    }
}
