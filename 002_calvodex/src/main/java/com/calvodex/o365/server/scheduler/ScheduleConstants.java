/*
 * Central names for the scheduler: table names and JSON or request keys as string constants, plus
 * enums. The enums tie each schedule module, run type, schedule type and notification type to an
 * integer code. Each coded enum builds a static map from code to constant once, so stored integers
 * can be turned back into enum values, and an unknown code yields null. Module also carries the
 * table and column names that hold a schedule's report ids, parameters and custom columns, so
 * scheduler code can pick tables by module instead of branching.
 */
package com.calvodex.o365.server.scheduler;

import com.calvodex.o365.server.common.CommonConstants;

import java.util.HashMap;
import java.util.Map;

public class ScheduleConstants extends CommonConstants {
    public static final String SCHEDULE_REPORTS_TABLE = "O365ScheduleReports";
    public static final String SCHEDULE_AUDIT_TABLE = "O365ScheduleAuditStatus";
    public static final String SCHEDULE_REPORT_AUDIT_TABLE = "O365ScheduleReportAudit";
    public static final String SCHEDULE_REPORT_ID = "SCHEDULE_REPORT_ID";
    public static final String SCHEDULE_LIST = "SCHEDULE_LIST";
    public static final String SCHEDULE_HISTORY = "SCHEDULE_HISTORY";
    public static final String SCHEDULE_HISTORY_DETAILS = "SCHEDULE_HISTORY_DETAILS";
    public static final String PRODUCT_SCHEDULERS = "PRODUCT_SCHEDULERS";
    public static final String PRODUCT_SCHEDULERS_HISTORY_DETAILS = "PRODUCT_SCHEDULERS_HISTORY_DETAILS";
    public static final String COLUMN_ARRAY = "COLUMN_ARRAY";
    public static final String SCHEDULE_SHARE_TABLE = "O365ScheduleShare";
    public static final String SCHEDULE_NOTIFICATION_TEMPLATE_TABLE = "O365ScheduleReportVsNotificationTemplates";
    public static final String COLUMN_ID_MAP = "COLUMN_ID_MAP";
    public static final String SHARE_TO_USER = "SHARE_TO_USER";
    public static final String AUDIT_ID = "AUDIT_ID";

    /**
     * Each constant names, in order, the id column, the mapping table, the mapping id column, the
     * parameter table and the custom-columns table for its module. AUDIT and ALERT share every
     * table and column and differ only in their codes, so a table name alone cannot tell them
     * apart.
     */
    public enum Module {
        REPORT(0, "REPORT_ID", "O365ScheduleReportIDs", "SCHEDULE_REPORT_MAPPING_ID", "O365ScheduleReportParams", "O365ScheduleReportColumns"),
        AUDIT(1, "REPORT_PROFILE_ID", "O365ScheduleReportProfileIDs", "SCHEDULE_PROFILE_MAPPING_ID", "O365ScheduleReportProfileParams", "O365ScheduleReportProfileColumns"),
        ALERT(2, "REPORT_PROFILE_ID", "O365ScheduleReportProfileIDs", "SCHEDULE_PROFILE_MAPPING_ID", "O365ScheduleReportProfileParams", "O365ScheduleReportProfileColumns"),
        MONITOR(3, "MONITOR_REPORT_PROFILE_ID", "O365ScheduleMonitorProfileIDs", "SCHEDULE_MONITOR_MAPPING_ID", "O365ScheduleMonitorProfileParams", "O365ScheduleMonitorProfileColumns");

        private int value;
        private String keyColumn;
        private String mappingTable;
        private String mappingColumn;
        private String paramTable;
        private String customColumnsTable;
        /**
         * Filled in the static block below, after all constants exist. Enum constructors run
         * before the enum's static initializers, so the map could not be filled from the
         * constructor.
         */
        private static final Map<Integer, Module> LOOKUP;

        static {
            LOOKUP = new HashMap<Integer, Module>();
            for (final Module module : values()) {
                Module.LOOKUP.put(module.getValue(), module);
            }
        }

        private Module(final int value, final String keyColumn, final String mappingTable, final String mappingColumn, final String paramTable, final String customColumnsTable) {
            this.value = value;
            this.keyColumn = keyColumn;
            this.mappingTable = mappingTable;
            this.mappingColumn = mappingColumn;
            this.paramTable = paramTable;
            this.customColumnsTable = customColumnsTable;
        }

        public int getValue() {
            return this.value;
        }

        public String getKeyColumn() {
            return this.keyColumn;
        }

        public String getMappingTable() {
            return this.mappingTable;
        }

        public String getMappingColumn() {
            return this.mappingColumn;
        }

        public String getParamTable() {
            return this.paramTable;
        }

        public String getCustomColumnsTable() {
            return this.customColumnsTable;
        }

        /**
         * Returns null for a code with no constant, for example getModule(4), and callers must
         * handle that.
         */
        public static Module getModule(final int value) {
            return Module.LOOKUP.get(value);
        }
    }

    /**
     * Records who triggered a run as an int code plus a message key for display text. getRunType
     * maps the code back and returns null for codes outside 0 to 3.
     */
    public enum RunType {
        AUTOMATIC(0, "o365.sch.run_type.auto"),
        OWNER(1, "o365.sch.run_type.run_by_owner"),
        SHARED_USER(2, "o365.sch.run_type.run_by_shared"),
        SUPER_ADMIN(3, "o365.sch.run_type.run_by_administrator");

        private String key;
        private int value;
        private static final Map<Integer, RunType> LOOKUP;

        static {
            LOOKUP = new HashMap<Integer, RunType>();
            for (final RunType runType : values()) {
                RunType.LOOKUP.put(runType.getValue(), runType);
            }
        }

        private RunType(final int value, final String key) {
            this.value = value;
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        public int getValue() {
            return this.value;
        }

        public static RunType getRunType(final int value) {
            return RunType.LOOKUP.get(value);
        }
    }

    /**
     * Codes run from 0 to 2, and getScheduleType returns null for any other code.
     */
    public enum ScheduleType {
        RUN_AND_EXPORT(0),
        EXPORT_ONLY(1),
        RUN_ONLY(2);

        private int value;
        private static final Map<Integer, ScheduleType> LOOKUP;

        static {
            LOOKUP = new HashMap<Integer, ScheduleType>();
            for (final ScheduleType scheduleType : values()) {
                ScheduleType.LOOKUP.put(scheduleType.getValue(), scheduleType);
            }
        }

        private ScheduleType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static ScheduleType getScheduleType(final int value) {
            return ScheduleType.LOOKUP.get(value);
        }
    }

    /**
     * Unlike the coded enums, this has no code field or lookup map. Audit updates in the executor
     * take these constants directly.
     */
    public enum ScheduleStatus {
        RUNNING,
        SUCCESS,
        PARTIAL_SUCCESS,
        FAILURE
    }

    /**
     * ScheduleReport keys its per-stage status by these stages, and each key is a message key for
     * the stage label.
     */
    public enum ScheduleStage {
        GENERATION("o365.admin.schedule_reports.generation"),
        EXPORT("o365.common.text.export"),
        NOTIFICATION("o365.common.text.notification");

        private String key;

        private ScheduleStage(final String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }
    }

    /**
     * Codes start at 1, so getNotificationType(0) returns null rather than a default.
     */
    public enum NotificationType {
        DONT_NOTIFY(1),
        NOTIFY_ONCE(2),
        NOTIFY_ALL(3);

        private int value;
        private static final Map<Integer, NotificationType> LOOKUP;

        static {
            LOOKUP = new HashMap<Integer, NotificationType>();
            for (final NotificationType notificationType : values()) {
                NotificationType.LOOKUP.put(notificationType.getValue(), notificationType);
            }
        }

        private NotificationType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static NotificationType getNotificationType(final int value) {
            return NotificationType.LOOKUP.get(value);
        }
    }
}
