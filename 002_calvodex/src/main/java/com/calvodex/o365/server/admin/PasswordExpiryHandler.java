/*
 * Stores and runs password expiry notification schedules for the configured accounts.
 * createSchedule saves a task engine schedule through SchedulerUtil. Then, in one JDBC
 * transaction, it rewrites that schedule's rows in the detail, account, domain, group, mail and
 * attribute tables, all keyed by the schedule id. At run time sendMailToUser mails each due user
 * and records every mail sent in o365passwordexpnotifydetails. sendMailToManager and
 * sendMailToAdmin then read those records back, and they see only records with a notified time at
 * or after the time they are given. The other methods serve the schedule form, listings, paged
 * reports and exports from the same tables, and they filter by the owning user unless that user is
 * the default administrator.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;

import java.io.IOException;
import java.io.PrintWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Password expiry notification schedules (O365PasswordExpScheduleDetails and the tables around
 * it, each schedule a task engine schedule of the same SCHEDULE_ID) and the notifications they
 * sent (O365PasswordExpNotifyDetails).
 */
public class PasswordExpiryHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    /** Task engine status of a schedule that does not run. */
    private static final int DISABLED_STATUS = 4;

    /** Name of the task engine task that runs PasswordExpiryTask. */
    public static final String TASK_NAME = "PasswordExpiryTask";

    /** Macros a notice's subject and message may hold, filled per user. */
    private static final String[] MACROS = {"%DISPLAY_NAME%", "%USER_PRINCIPAL_NAME%", "%DAYS_TO_EXPIRE%", "%TENANT%"};

    /** Attributes of O365Users a schedule may show in its mails, by default all of them. */
    private static final String[] ATTRIBUTES = {"DISPLAY_NAME", "USER_PRINCIPAL_NAME", "DAYS_TO_EXPIRE", "PASSWORD_EXPIRY_DATE"};

    /** Tables getPasswordExpReportDetails reads, with the columns shown (first the sort column). */
    private static final Map<String, String[]> REPORT_TABLES = new LinkedHashMap<>();
    static {
        // Column names are the lower-case SQL names; each is upper-cased to become a JSON key of a
        // report row. The map is also the list of tables getPasswordExpReportDetails accepts, so a
        // tableName that is not one of these three keys is rejected before it reaches the SQL.
        REPORT_TABLES.put("O365PasswordExpNotifyDetails", new String[] {"notified_time", "display_name", "user_principal_name", "days_to_expire", "is_expired", "o365_account_id"});
        REPORT_TABLES.put("O365PasswordExpSchedDomains", new String[] {"domain_name", "o365_account_id"});
        REPORT_TABLES.put("O365PasswordExpSchedGroups", new String[] {"group_name", "o365_account_id"});
    }

    /** Days the sent notifications are kept. */
    public static final int NOTIFICATION_RETENTION_DAYS = 90;

    /**
     * Stops every password expiry schedule (when the licence no longer has the feature).
     */
    public static void disablePasswordExpiryNotification() {
        // One statement stops every task engine schedule whose id appears in the schedule details
        // table. A SQL failure is only logged, so the caller is not told that it failed.
        String sql = "UPDATE \"scheduled_task\" SET \"admin_status\" = ? WHERE \"schedule_id\" IN "
                + "(SELECT \"schedule_id\" FROM \"o365passwordexpscheduledetails\")";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, DISABLED_STATUS);
            int disabled = ps.executeUpdate();
            logger.log(Level.INFO, "Password expiry notification disabled: {0} schedules", disabled);
        } catch (SQLException e) {
            logger.log(Level.INFO, "Unable to disable the password expiry schedules", e);
        }
    }

    /**
     * Records now as the last run of the schedule.
     */
    public static void updateLastRunTime(Long scheduleId) {
        String sql = "UPDATE \"o365passwordexpscheduledetails\" SET \"last_run_time\" = ? WHERE \"schedule_id\" = ?";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // Stored as epoch milliseconds, the same unit notified_time uses.
            ps.setLong(1, System.currentTimeMillis());
            // setLong unboxes scheduleId, so a null id throws NullPointerException, which this
            // method does not catch.
            ps.setLong(2, scheduleId);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.INFO, "Unable to record the run of the password expiry schedule " + scheduleId, e);
        }
    }

    /**
     * Removes the notifications sent more than NOTIFICATION_RETENTION_DAYS ago.
     */
    public static void deleteOldNotifications() {
        String sql = "DELETE FROM \"o365passwordexpnotifydetails\" WHERE \"notified_time\" < ?";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // The cutoff is now minus 90 days in milliseconds: 90 × 24 × 60 × 60 × 1000 =
            // 7,776,000,000. The 24L literal is needed because this product exceeds the int range.
            ps.setLong(1, System.currentTimeMillis() - NOTIFICATION_RETENTION_DAYS * 24L * 60 * 60 * 1000);
            int deleted = ps.executeUpdate();
            logger.log(Level.INFO, "Deleted {0} old password expiry notifications", deleted);
        } catch (SQLException e) {
            logger.log(Level.INFO, "Unable to delete the old password expiry notifications", e);
        }
    }

    /**
     * Whether no other schedule has the name SCHEDULE_NAME (ignoring case); the schedule
     * SCHEDULE_ID, when given, may keep its own name.
     */
    public static Boolean checkScheduleName(JSONObject scheduleProps) throws SQLException {
        // lower() on both sides makes "Weekly" and "WEEKLY" clash.
        String sql = "SELECT \"schedule_id\" FROM \"schedule\" WHERE lower(\"schedule_name\") = lower(?)";
        // getString throws JSONException when SCHEDULE_NAME is missing.
        String name = scheduleProps.getString("SCHEDULE_NAME").trim();
        Long ownId = scheduleProps.has("SCHEDULE_ID") ? scheduleProps.getLong("SCHEDULE_ID") : null;
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Any matching row with a different id returns false at once. A row with the
                    // schedule's own id is passed over, so saving a schedule under its current
                    // name succeeds.
                    if (ownId == null || rs.getLong(1) != ownId) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Mails every user of the account whose password expires on one of the schedule's notice
     * days (O365PasswordExpMailDetails: DAYS_BEFORE_EXPIRY, SUBJECT, MESSAGE; a notice of 0 days is
     * the one for expired passwords) and records each mail in O365PasswordExpNotifyDetails. An
     * expired password is mailed once per schedule unless RETRY_NOTIFICATION is set.
     */
    public static void sendMailToUser(DataObject dObj, Row notifyRow, Long accountId, Long scheduleId, String accountName) {
        // When no mail server is configured, nothing is sent and nothing is recorded, so expired
        // users are not marked as already notified.
        if (!MailHandler.isMailConfigured()) {
            logger.log(Level.INFO, "Password expiry notification {0}: mail server not configured", scheduleId);
            return;
        }
        // Anything but Boolean.TRUE, including a null column, counts as false.
        boolean excludeDisabled = Boolean.TRUE.equals(notifyRow.get("EXCLUDE_DISABLED_USERS"));
        boolean retry = Boolean.TRUE.equals(notifyRow.get("RETRY_NOTIFICATION"));
        // Selects the account's users that have a known days_to_expire, are not deleted and are
        // not set to never expire. Disabled accounts are dropped only when the schedule asks for
        // it.
        String usersSql = "SELECT \"object_id\", \"user_principal_name\", \"display_name\", \"days_to_expire\" FROM \"o365users\""
                + " WHERE \"o365_account_id\" = ? AND \"days_to_expire\" IS NOT NULL AND coalesce(\"is_deleted\", false) = false"
                + " AND coalesce(\"pwd_never_expires\", false) = false"
                + (excludeDisabled ? " AND coalesce(\"account_disabled\", false) = false" : "");
        // Used only for expired users. Any earlier expired record for the same schedule, account
        // and user suppresses a new mail.
        String notifiedSql = "SELECT 1 FROM \"o365passwordexpnotifydetails\" WHERE \"schedule_id\" = ? AND \"o365_account_id\" = ?"
                + " AND \"object_id\" = ? AND \"is_expired\" = true";
        String insertSql = "INSERT INTO \"o365passwordexpnotifydetails\" (\"schedule_id\", \"o365_account_id\", \"object_id\","
                + " \"user_principal_name\", \"display_name\", \"days_to_expire\", \"is_expired\", \"notified_time\") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The notices are read once per call and shared by every user of the account.
            Map<Integer, String[]> notices = getNotices(c, scheduleId);
            int sent = 0;
            try (PreparedStatement users = c.prepareStatement(usersSql); PreparedStatement notified = c.prepareStatement(notifiedSql);
                    PreparedStatement insert = c.prepareStatement(insertSql)) {
                users.setLong(1, accountId);
                try (ResultSet rs = users.executeQuery()) {
                    while (rs.next()) {
                        int days = rs.getInt("days_to_expire");
                        // Zero or negative days count as expired and select the notice stored for
                        // 0. For example, a user at -3 days gets the 0-day notice, while a user at
                        // 7 days gets only a notice for exactly 7. A user whose day has no notice
                        // is skipped.
                        boolean expired = days <= 0;
                        String[] notice = notices.get(expired ? 0 : days);
                        if (notice == null) {
                            continue;
                        }
                        long objectId = rs.getLong("object_id");
                        // With RETRY_NOTIFICATION set, an expired user is mailed on every run.
                        // Otherwise the user is mailed only until an expired record exists.
                        if (expired && !retry) {
                            notified.setLong(1, scheduleId);
                            notified.setLong(2, accountId);
                            notified.setLong(3, objectId);
                            try (ResultSet n = notified.executeQuery()) {
                                if (n.next()) {
                                    continue;
                                }
                            }
                        }
                        String upn = rs.getString("user_principal_name");
                        String displayName = rs.getString("display_name");
                        // A failed send is logged and the user is skipped without a record.
                        // sendMailToManager and sendMailToAdmin therefore leave that user out, and
                        // an expired user is not treated as already notified.
                        try {
                            JSONObject mailProps = new JSONObject();
                            mailProps.put("TO_ADDRESSES", upn);
                            // Both subject and message have their macros filled per user.
                            // fillMacros turns a null subject or message into an empty string.
                            mailProps.put("SUBJECT", fillMacros(notice[0], displayName, upn, days, accountName));
                            mailProps.put("MESSAGE", fillMacros(notice[1], displayName, upn, days, accountName));
                            mailProps.put("ENABLE_HTML_FORMAT", true);
                            MailAction.sendMail(mailProps);
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Password expiry mail to " + upn + " failed", e);
                            continue;
                        }
                        insert.setLong(1, scheduleId);
                        insert.setLong(2, accountId);
                        insert.setLong(3, objectId);
                        insert.setString(4, upn);
                        insert.setString(5, displayName);
                        // The days are kept as read, so the value is negative for expired users.
                        // The is_expired flag feeds both the expired check above and the counts in
                        // getScheduleDetails.
                        insert.setInt(6, days);
                        insert.setBoolean(7, expired);
                        // Each record's own time is what the notified_time filters of
                        // sendMailToManager and sendMailToAdmin compare against.
                        insert.setLong(8, System.currentTimeMillis());
                        insert.executeUpdate();
                        sent++;
                    }
                }
            }
            logger.log(Level.INFO, "Password expiry notification {0}: {1} mails to users of {2}", new Object[] {scheduleId, sent, accountName});
        } catch (SQLException e) {
            logger.log(Level.INFO, "Unable to notify the users of " + accountName, e);
        }
    }

    /**
     * Mails each manager (O365Users.MANAGER, the manager's address) the list of their users of
     * the account that were notified in this run (since currentTime).
     */
    public static void sendMailToManager(DataObject dObj, Row notifyRow, Long accountId, Long scheduleId, Date currentTime) {
        // Joins each record of this schedule and account made at or after currentTime to its user
        // to get the manager. Records of users without a manager are left out. Sorting by manager
        // and then by days keeps each manager's rows together, with the shortest time to expiry
        // first.
        String sql = "SELECT u.\"manager\", n.\"display_name\", n.\"user_principal_name\", n.\"days_to_expire\""
                + " FROM \"o365passwordexpnotifydetails\" n JOIN \"o365users\" u ON u.\"o365_account_id\" = n.\"o365_account_id\" AND u.\"object_id\" = n.\"object_id\""
                + " WHERE n.\"schedule_id\" = ? AND n.\"o365_account_id\" = ? AND n.\"notified_time\" >= ? AND u.\"manager\" IS NOT NULL"
                + " ORDER BY u.\"manager\", n.\"days_to_expire\"";
        // LinkedHashMap keeps the managers in the query's order.
        Map<String, List<String>> byManager = new LinkedHashMap<>();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, scheduleId);
            ps.setLong(2, accountId);
            // currentTime has to be taken before sendMailToUser runs for this account, because
            // only records with notified_time at or after it are included.
            ps.setLong(3, currentTime.getTime());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    byManager.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(toTableRow(rs.getString(2), rs.getString(3), rs.getInt(4)));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.INFO, "Unable to read the users notified by schedule " + scheduleId, e);
            // If the read fails, no manager is mailed at all.
            return;
        }
        for (Map.Entry<String, List<String>> entry : byManager.entrySet()) {
            // Each manager's mail is tried separately. A failure is logged and the remaining
            // managers are still mailed.
            try {
                JSONObject mailProps = new JSONObject();
                // The value of the manager column is used directly as the recipient address.
                mailProps.put("TO_ADDRESSES", entry.getKey());
                mailProps.put("SUBJECT", "Passwords of your users that expire soon");
                mailProps.put("MESSAGE", toTable(entry.getValue()));
                mailProps.put("ENABLE_HTML_FORMAT", true);
                MailAction.sendMail(mailProps);
            } catch (Exception e) {
                logger.log(Level.INFO, "Password expiry mail to the manager " + entry.getKey() + " failed", e);
            }
        }
    }

    /**
     * Mails the administrator (the mail server settings' ADMIN_MAIL_ID) the summary of the users
     * notified by the schedule since scheduleStartTime, over all its accounts.
     */
    public static void sendMailToAdmin(DataObject dObj, Row notifyRow, Long scheduleId, Date scheduleStartTime) {
        // Covers every account of the schedule, because the query filters only by schedule and
        // time, and sorts the soonest expiry first.
        String sql = "SELECT \"display_name\", \"user_principal_name\", \"days_to_expire\" FROM \"o365passwordexpnotifydetails\""
                + " WHERE \"schedule_id\" = ? AND \"notified_time\" >= ? ORDER BY \"days_to_expire\"";
        List<String> rows = new ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, scheduleId);
            ps.setLong(2, scheduleStartTime.getTime());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(toTableRow(rs.getString(1), rs.getString(2), rs.getInt(3)));
                }
            }
            JSONObject mailProps = new JSONObject();
            // The subject carries the row count, for example "Password expiry notification: 12
            // users notified". The mail is sent even when no rows match, with a table that has
            // only its header.
            mailProps.put("SUBJECT", "Password expiry notification: " + rows.size() + " users notified");
            mailProps.put("MESSAGE", toTable(rows));
            mailProps.put("ENABLE_HTML_FORMAT", true);
            MailAction.sendMail(mailProps);
        } catch (Exception e) {
            // Catching Exception logs a failed mail the same way as a failed query.
            logger.log(Level.INFO, "Unable to send the password expiry summary of schedule " + scheduleId, e);
        }
    }

    /** The schedule's notices, by days before expiry: {subject, message}. */
    private static Map<Integer, String[]> getNotices(Connection c, Long scheduleId) throws SQLException {
        // Keyed by days_before_expiry. If two rows share a day, the row read later replaces the
        // earlier one.
        Map<Integer, String[]> notices = new LinkedHashMap<>();
        String sql = "SELECT \"days_before_expiry\", \"subject\", \"message\" FROM \"o365passwordexpmaildetails\" WHERE \"schedule_id\" = ?";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, scheduleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    notices.put(rs.getInt(1), new String[] {rs.getString(2), rs.getString(3)});
                }
            }
        }
        return notices;
    }

    /**
     * Each macro is replaced wherever it occurs. A null value appears as "null" through
     * String.valueOf, and negative days show as 0, so -3 gives "0".
     */
    private static String fillMacros(String text, String displayName, String upn, int days, String accountName) {
        if (text == null) {
            return "";
        }
        return text.replace("%DISPLAY_NAME%", String.valueOf(displayName)).replace("%USER_PRINCIPAL_NAME%", String.valueOf(upn))
                .replace("%DAYS_TO_EXPIRE%", String.valueOf(Math.max(days, 0))).replace("%TENANT%", String.valueOf(accountName));
    }

    /**
     * Name and address are HTML-escaped, and zero or negative days show as "Expired", as in
     * sendMailToUser's expired test.
     */
    private static String toTableRow(String displayName, String upn, int days) {
        return "<tr><td>" + escape(displayName) + "</td><td>" + escape(upn) + "</td><td>" + (days <= 0 ? "Expired" : String.valueOf(days)) + "</td></tr>";
    }

    private static String toTable(List<String> rows) {
        return "<table border=\"1\"><tr><th>Display Name</th><th>User Principal Name</th><th>Days to Expire</th></tr>"
                + String.join("", rows) + "</table>";
    }

    private static String escape(String value) {
        // & is replaced first so that the & in the entities added for < and > is not escaped a
        // second time.
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The choices of the schedule form: schedule timing, notice days (0 for expired passwords up to
     * 30 days before), the macros of a notice and the attributes a mail may show.
     */
    public static JSONObject getPasswordExpUIComponents() {
        JSONObject components = new JSONObject();
        components.put("SCHEDULE_TIME_PERIODS", SchedulerUtil.getScheduleTimePeriods());
        JSONArray days = new JSONArray();
        // 0 to 30 inclusive gives 31 choices, where 0 stands for the notice on an expired
        // password.
        for (int day = 0; day <= 30; day++) {
            days.put(day);
        }
        components.put("NOTICE_DAYS", days);
        components.put("MACROS", new JSONArray(MACROS));
        components.put("ATTRIBUTES", new JSONArray(ATTRIBUTES));
        return components;
    }

    /** Every configured account: O365_ACCOUNT_ID and O365_ACCOUNT. */
    public static JSONArray getAccountDetails() throws SQLException {
        // A null user skips the HDTAuthObject lookup, so no account is filtered out.
        return getAccountDetails(null);
    }

    /**
     * The accounts the user may schedule for (all of them for the default administrator, else
     * the delegated ones); every account when userId is null.
     */
    public static JSONArray getAccountDetails(Long userId) throws SQLException {
        HDTAuthObject auth = userId == null ? null : HDTAuthObject.getHDTAuthObject(userId);
        JSONArray accounts = new JSONArray();
        String sql = "SELECT \"o365_account_id\", \"o365_account\" FROM \"o365accountconfiguration\" ORDER BY \"o365_account\"";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                long accountId = rs.getLong(1);
                // A non-administrator sees only account ids contained in delegatedAccounts.
                if (auth == null || auth.isDefaultAdmin || auth.delegatedAccounts.contains(accountId)) {
                    accounts.put(new JSONObject().put("O365_ACCOUNT_ID", accountId).put("O365_ACCOUNT", rs.getString(2)));
                }
            }
        }
        return accounts;
    }

    /**
     * The attributes the schedule's mails show (O365PasswordExpSchedAttributes), each with
     * IS_SELECTED; with no schedule (or none stored) every attribute is selected.
     */
    public static JSONArray getAttribute(Long scheduleId) throws SQLException {
        List<String> selected = new ArrayList<>();
        if (scheduleId != null) {
            String sql = "SELECT \"attribute_name\" FROM \"o365passwordexpschedattributes\" WHERE \"schedule_id\" = ?";
            try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setLong(1, scheduleId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        selected.add(rs.getString(1));
                    }
                }
            }
        }
        JSONArray attributes = new JSONArray();
        for (String attribute : ATTRIBUTES) {
            // If the schedule has no stored attributes, selected stays empty and every attribute
            // is marked selected. Stored names that are not in ATTRIBUTES are ignored.
            attributes.put(new JSONObject().put("ATTRIBUTE_NAME", attribute).put("IS_SELECTED", selected.isEmpty() || selected.contains(attribute)));
        }
        return attributes;
    }

    /**
     * Whether the licence has the password expiry notification (IS_SUPPORTED), with the upgrade
     * prompt when it has not.
     */
    public static JSONObject getLicenseStatus() {
        // allowAllServices turns the feature on without consulting the module check.
        boolean supported = LicenseManager.allowAllServices || LicenseManager.supportedModuleMenu("ADMIN", "PASSWORD_EXPIRY_NOTIFICATION");
        JSONObject status = new JSONObject();
        status.put("IS_SUPPORTED", supported);
        if (!supported) {
            status.put("ERROR", LicenseManager.getErrorObject("ADMIN", "PROFESSIONAL"));
        }
        return status;
    }

    /**
     * Adds the schedule (or, with SCHEDULE_ID, replaces its settings): the task engine schedule
     * running PasswordExpiryTask at the timing the props give (as SchedulerUtil reads it), then
     * O365PasswordExpScheduleDetails with the flags, O365_ACCOUNTS (ids), DOMAINS and GROUPS
     * ({O365_ACCOUNT_ID, DOMAIN_NAME / GROUP_NAME}), MAIL_DETAILS ({DAYS_BEFORE_EXPIRY, SUBJECT,
     * MESSAGE, MAIL_ATTACHMENT}) and ATTRIBUTES (names).
     */
    public static void createSchedule(Long userId, JSONObject scheduleProps) throws Exception {
        // The caller's props are changed in place: TASK_NAME is added here, and SCHEDULE_ID is
        // added at the end.
        scheduleProps.put("TASK_NAME", TASK_NAME);
        // With SCHEDULE_ID, the existing schedule's settings are loaded and overwritten; otherwise
        // an empty DataObject creates a new schedule.
        DataObject scheduleDO = scheduleProps.has("SCHEDULE_ID") ? SchedulerUtil.getSchedulerSettings(scheduleProps.getLong("SCHEDULE_ID"))
                : CommonUtil.getPersistence().constructDataObject();
        SchedulerUtil.populateScheduleTables(scheduleProps, scheduleDO);
        CommonUtil.getPersistenceLite().update(scheduleDO);
        // The id is read back after the update, so for a new schedule it is the generated id that
        // keys all the detail rows below.
        long scheduleId = ((Number) scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID")).longValue();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The detail tables are rewritten in one transaction, and a SQLException rolls back
            // every delete and insert. The task engine schedule saved above is outside this
            // transaction and stays.
            c.setAutoCommit(false);
            try {
                // Deleting and then inserting means an edit replaces every list completely. For a
                // new schedule the deletes simply remove nothing.
                for (String table : new String[] {"o365passwordexpscheduledetails", "o365passwordexpschedaccount", "o365passwordexpscheddomains",
                        "o365passwordexpschedgroups", "o365passwordexpmaildetails", "o365passwordexpschedattributes"}) {
                    try (PreparedStatement ps = c.prepareStatement("DELETE FROM \"" + table + "\" WHERE \"schedule_id\" = ?")) {
                        ps.setLong(1, scheduleId);
                        ps.executeUpdate();
                    }
                }
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO \"o365passwordexpscheduledetails\" (\"schedule_id\", \"user_id\","
                        + " \"exclude_disabled_users\", \"exclude_unlicensed_users\", \"is_mail_to_admin\", \"is_mail_to_manager\", \"retry_notification\")"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                    ps.setLong(1, scheduleId);
                    ps.setLong(2, userId);
                    // optBoolean gives false for a missing flag.
                    ps.setBoolean(3, scheduleProps.optBoolean("EXCLUDE_DISABLED_USERS"));
                    ps.setBoolean(4, scheduleProps.optBoolean("EXCLUDE_UNLICENSED_USERS"));
                    ps.setBoolean(5, scheduleProps.optBoolean("IS_MAIL_TO_ADMIN"));
                    ps.setBoolean(6, scheduleProps.optBoolean("IS_MAIL_TO_MANAGER"));
                    ps.setBoolean(7, scheduleProps.optBoolean("RETRY_NOTIFICATION"));
                    ps.executeUpdate();
                }
                JSONArray accounts = scheduleProps.optJSONArray("O365_ACCOUNTS");
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO \"o365passwordexpschedaccount\" (\"schedule_id\", \"o365_account_id\") VALUES (?, ?)")) {
                    // A missing O365_ACCOUNTS array is treated as empty by the loop condition, as
                    // are the other lists below.
                    for (int i = 0; accounts != null && i < accounts.length(); i++) {
                        ps.setLong(1, scheduleId);
                        ps.setLong(2, accounts.getLong(i));
                        ps.executeUpdate();
                    }
                }
                insertNamed(c, "o365passwordexpscheddomains", "domain_name", scheduleId, scheduleProps.optJSONArray("DOMAINS"), "DOMAIN_NAME");
                insertNamed(c, "o365passwordexpschedgroups", "group_name", scheduleId, scheduleProps.optJSONArray("GROUPS"), "GROUP_NAME");
                JSONArray mails = scheduleProps.optJSONArray("MAIL_DETAILS");
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO \"o365passwordexpmaildetails\" (\"schedule_id\", \"days_before_expiry\","
                        + " \"subject\", \"message\", \"mail_attachment\") VALUES (?, ?, ?, ?, ?)")) {
                    for (int i = 0; mails != null && i < mails.length(); i++) {
                        JSONObject mail = mails.getJSONObject(i);
                        ps.setLong(1, scheduleId);
                        // DAYS_BEFORE_EXPIRY is required, and it becomes the notice key that
                        // sendMailToUser matches users' days against.
                        ps.setInt(2, mail.getInt("DAYS_BEFORE_EXPIRY"));
                        ps.setString(3, mail.optString("SUBJECT"));
                        ps.setString(4, mail.optString("MESSAGE"));
                        // The attachment value is stored as its JSON text, and "[]" is stored when
                        // it is absent.
                        ps.setString(5, mail.has("MAIL_ATTACHMENT") ? mail.get("MAIL_ATTACHMENT").toString() : "[]");
                        ps.executeUpdate();
                    }
                }
                JSONArray attributes = scheduleProps.optJSONArray("ATTRIBUTES");
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO \"o365passwordexpschedattributes\" (\"schedule_id\", \"attribute_name\") VALUES (?, ?)")) {
                    for (int i = 0; attributes != null && i < attributes.length(); i++) {
                        ps.setLong(1, scheduleId);
                        ps.setString(2, attributes.getString(i));
                        ps.executeUpdate();
                    }
                }
                c.commit();
            } catch (SQLException e) {
                // Undoes the partial rewrite, then rethrows so the caller sees the failure.
                c.rollback();
                throw e;
            }
        }
        // Handing the id back through the props gives the caller the id of a newly created
        // schedule.
        scheduleProps.put("SCHEDULE_ID", scheduleId);
        logger.log(Level.INFO, "Password expiry schedule {0} saved by user {1}", new Object[] {scheduleId, userId});
    }

    /**
     * Shared by the domain and group lists. Each element needs O365_ACCOUNT_ID and a name under
     * key. table and column are fixed strings passed by createSchedule and are joined into the SQL
     * text.
     */
    private static void insertNamed(Connection c, String table, String column, long scheduleId, JSONArray values, String key) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO \"" + table + "\" (\"schedule_id\", \"o365_account_id\", \"" + column + "\") VALUES (?, ?, ?)")) {
            for (int i = 0; values != null && i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                ps.setLong(1, scheduleId);
                ps.setLong(2, value.getLong("O365_ACCOUNT_ID"));
                ps.setString(3, value.getString(key));
                ps.executeUpdate();
            }
        }
    }

    /**
     * The schedules the user sees (all for the default administrator, else their own), each with
     * its timing, status, last run time and notification counts.
     */
    public static JSONArray getScheduleDetails(Long userId) throws Exception {
        HDTAuthObject auth = HDTAuthObject.getHDTAuthObject(userId);
        // Two correlated counts split each schedule's records into expiry mails (is_expired false)
        // and expired mails (true). Only the non-administrator query has a user parameter, so it
        // is bound only in that case.
        String sql = "SELECT d.\"schedule_id\", d.\"last_run_time\","
                + " (SELECT count(*) FROM \"o365passwordexpnotifydetails\" n WHERE n.\"schedule_id\" = d.\"schedule_id\" AND n.\"is_expired\" = false),"
                + " (SELECT count(*) FROM \"o365passwordexpnotifydetails\" n WHERE n.\"schedule_id\" = d.\"schedule_id\" AND n.\"is_expired\" = true)"
                + " FROM \"o365passwordexpscheduledetails\" d" + (auth.isDefaultAdmin ? "" : " WHERE d.\"user_id\" = ?") + " ORDER BY d.\"schedule_id\"";
        JSONArray schedules = new JSONArray();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            if (!auth.isDefaultAdmin) {
                ps.setLong(1, userId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long scheduleId = rs.getLong(1);
                    // Timing and status come from the task engine through SchedulerUtil, with one
                    // lookup per schedule.
                    JSONObject schedule = SchedulerUtil.getScheduleTableDetails(scheduleId, SchedulerUtil.getSchedulerSettings(scheduleId), new JSONObject());
                    long lastRun = rs.getLong(2);
                    // getLong returns 0 for SQL NULL, so wasNull tells apart a schedule that never
                    // ran. Putting null through org.json's put removes the key, so such a schedule
                    // has no LAST_RUN_TIME.
                    schedule.put("LAST_RUN_TIME", rs.wasNull() ? (Object) null : lastRun);
                    schedule.put("NO_OF_EXPIRY_MAILS", rs.getLong(3));
                    schedule.put("NO_OF_EXPIRED_MAILS", rs.getLong(4));
                    schedules.put(schedule);
                }
            }
        }
        return schedules;
    }

    /** One schedule with everything createSchedule stores, in the same keys. */
    public static JSONObject getSchedulerDetails(Long scheduleId) throws Exception {
        JSONObject details = SchedulerUtil.getScheduleTableDetails(scheduleId, SchedulerUtil.getSchedulerSettings(scheduleId), new JSONObject());
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = c.prepareStatement("SELECT \"exclude_disabled_users\", \"exclude_unlicensed_users\", \"is_mail_to_admin\","
                    + " \"is_mail_to_manager\", \"retry_notification\", \"user_id\" FROM \"o365passwordexpscheduledetails\" WHERE \"schedule_id\" = ?")) {
                ps.setLong(1, scheduleId);
                try (ResultSet rs = ps.executeQuery()) {
                    // Without a detail row, only the task engine details and the empty lists below
                    // are returned.
                    if (rs.next()) {
                        details.put("EXCLUDE_DISABLED_USERS", rs.getBoolean(1));
                        details.put("EXCLUDE_UNLICENSED_USERS", rs.getBoolean(2));
                        details.put("IS_MAIL_TO_ADMIN", rs.getBoolean(3));
                        details.put("IS_MAIL_TO_MANAGER", rs.getBoolean(4));
                        details.put("RETRY_NOTIFICATION", rs.getBoolean(5));
                        details.put("USER_ID", rs.getLong(6));
                    }
                }
            }
            JSONArray accounts = new JSONArray();
            // select upper-cases the column labels, which gives the same keys createSchedule
            // reads, such as O365_ACCOUNT_ID and DOMAIN_NAME.
            for (JSONObject row : select(c, "SELECT \"o365_account_id\" FROM \"o365passwordexpschedaccount\" WHERE \"schedule_id\" = ?", scheduleId)) {
                accounts.put(row.get("O365_ACCOUNT_ID"));
            }
            details.put("O365_ACCOUNTS", accounts);
            details.put("DOMAINS", new JSONArray(select(c, "SELECT \"o365_account_id\", \"domain_name\" FROM \"o365passwordexpscheddomains\" WHERE \"schedule_id\" = ?", scheduleId)));
            details.put("GROUPS", new JSONArray(select(c, "SELECT \"o365_account_id\", \"group_name\" FROM \"o365passwordexpschedgroups\" WHERE \"schedule_id\" = ?", scheduleId)));
            // Mail details are returned with the highest DAYS_BEFORE_EXPIRY first, and each
            // MAIL_ATTACHMENT is the stored JSON text.
            details.put("MAIL_DETAILS", new JSONArray(select(c, "SELECT \"days_before_expiry\", \"subject\", \"message\", \"mail_attachment\""
                    + " FROM \"o365passwordexpmaildetails\" WHERE \"schedule_id\" = ? ORDER BY \"days_before_expiry\" DESC", scheduleId)));
        }
        return details;
    }

    /** Rows of a query with one schedule id parameter, keyed by upper-cased column names. */
    private static List<JSONObject> select(Connection c, String sql, Long scheduleId) throws SQLException {
        List<JSONObject> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, scheduleId);
            try (ResultSet rs = ps.executeQuery()) {
                int count = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    for (int i = 1; i <= count; i++) {
                        // A SQL NULL value goes through put as null, so that key is missing from
                        // the row.
                        row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * A page of the schedule's rows of tableName (O365PasswordExpNotifyDetails, or the schedule's
     * domains or groups), of one account when accountId is given: ROWS and NAVIGATION (in:
     * RECORDS_PER_PAGE, PAGE_NAVIGATION; out also TOTAL_COUNT, START, END). Only the user's own
     * schedules unless the user is the default administrator.
     */
    public static JSONObject getPasswordExpReportDetails(Long scheduleId, Long accountId, Long userId, JSONObject navigationDetails, String tableName) throws Exception {
        // Only the three tables in REPORT_TABLES are accepted, and the exact key case is required.
        String[] columns = REPORT_TABLES.get(tableName);
        if (columns == null) {
            throw new IllegalArgumentException("Not a password expiry table: " + tableName);
        }
        HDTAuthObject auth = HDTAuthObject.getHDTAuthObject(userId);
        // The same WHERE text serves the count and the page query, so both see the same rows.
        // Placeholders appear in the order schedule, account, user, which is the order bindReport
        // binds them.
        String where = " FROM \"" + tableName.toLowerCase() + "\" t WHERE t.\"schedule_id\" = ?" + (accountId != null ? " AND t.\"o365_account_id\" = ?" : "")
                + (auth.isDefaultAdmin ? "" : " AND EXISTS (SELECT 1 FROM \"o365passwordexpscheduledetails\" d WHERE d.\"schedule_id\" = t.\"schedule_id\" AND d.\"user_id\" = ?)");
        // Both values are at least 1. RECORDS_PER_PAGE defaults to 25, and a zero or negative page
        // becomes page 1.
        int perPage = Math.max(1, navigationDetails.optInt("RECORDS_PER_PAGE", 25));
        int page = Math.max(1, navigationDetails.optInt("PAGE_NAVIGATION", 1));
        JSONArray rows = new JSONArray();
        long total;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = c.prepareStatement("SELECT count(*)" + where)) {
                bindReport(ps, scheduleId, accountId, auth.isDefaultAdmin ? null : userId);
                try (ResultSet rs = ps.executeQuery()) {
                    // A count query always returns exactly one row.
                    rs.next();
                    total = rs.getLong(1);
                }
            }
            StringBuilder select = new StringBuilder("SELECT ");
            for (int i = 0; i < columns.length; i++) {
                select.append(i == 0 ? "" : ", ").append("t.\"").append(columns[i]).append('"');
            }
            // Sorts newest first by the table's first listed column and then pages. For example,
            // page 3 at 25 per page skips 50 rows.
            select.append(where).append(" ORDER BY t.\"").append(columns[0]).append("\" DESC LIMIT ? OFFSET ?");
            try (PreparedStatement ps = c.prepareStatement(select.toString())) {
                // bindReport returns the next free index, which is 2, 3 or 4 depending on the
                // filters bound, so LIMIT and OFFSET follow them.
                int next = bindReport(ps, scheduleId, accountId, auth.isDefaultAdmin ? null : userId);
                ps.setInt(next, perPage);
                // The long cast keeps the offset from overflowing int for very large page numbers.
                ps.setLong(next + 1, (long) (page - 1) * perPage);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < columns.length; i++) {
                            row.put(columns[i].toUpperCase(), rs.getObject(i + 1));
                        }
                        rows.put(row);
                    }
                }
            }
        }
        // START and END are 1-based positions. Page 3 at 25 per page with 10 rows gives START 51
        // and END 60. A page past the end gives 0 and 0, while TOTAL_COUNT still holds the full
        // count.
        long start = total == 0 ? 0 : (long) (page - 1) * perPage + 1;
        // The caller's navigation object is updated in place with the values actually used.
        navigationDetails.put("RECORDS_PER_PAGE", perPage);
        navigationDetails.put("PAGE_NAVIGATION", page);
        navigationDetails.put("TOTAL_COUNT", total);
        navigationDetails.put("START", rows.length() == 0 ? 0 : start);
        navigationDetails.put("END", rows.length() == 0 ? 0 : start + rows.length() - 1);
        return new JSONObject().put("ROWS", rows).put("NAVIGATION", navigationDetails);
    }

    /**
     * Binds the schedule id, then the optional account and user, and returns the next free index.
     */
    private static int bindReport(PreparedStatement ps, Long scheduleId, Long accountId, Long userId) throws SQLException {
        int index = 1;
        ps.setLong(index++, scheduleId);
        if (accountId != null) {
            ps.setLong(index++, accountId);
        }
        if (userId != null) {
            ps.setLong(index++, userId);
        }
        return index;
    }

    /**
     * Writes the schedule's sent notifications to the response as a file of fileType: "html" gives
     * an HTML table, any other type CSV. FILTERS may hold O365_ACCOUNT_ID and IS_EXPIRED.
     */
    public static void exportPasswordExpNotifyDetail(Long scheduleId, Long userId, String fileType, JSONObject filters, HttpServletResponse response) throws Exception {
        HDTAuthObject auth = HDTAuthObject.getHDTAuthObject(userId);
        // The LEFT JOIN keeps records whose account configuration no longer exists; their Tenant
        // cell is empty.
        StringBuilder sql = new StringBuilder("SELECT n.\"notified_time\", n.\"display_name\", n.\"user_principal_name\", n.\"days_to_expire\", n.\"is_expired\", a.\"o365_account\""
                + " FROM \"o365passwordexpnotifydetails\" n LEFT JOIN \"o365accountconfiguration\" a ON a.\"o365_account_id\" = n.\"o365_account_id\" WHERE n.\"schedule_id\" = ?");
        List<Object> params = new ArrayList<>();
        params.add(scheduleId);
        // Filter values are collected in placeholder order and bound with setObject in the loop
        // below.
        if (filters != null && filters.has("O365_ACCOUNT_ID")) {
            sql.append(" AND n.\"o365_account_id\" = ?");
            params.add(filters.getLong("O365_ACCOUNT_ID"));
        }
        if (filters != null && filters.has("IS_EXPIRED")) {
            sql.append(" AND n.\"is_expired\" = ?");
            params.add(filters.getBoolean("IS_EXPIRED"));
        }
        // Like the paged report, non-administrators get only rows of schedules they own.
        if (!auth.isDefaultAdmin) {
            sql.append(" AND EXISTS (SELECT 1 FROM \"o365passwordexpscheduledetails\" d WHERE d.\"schedule_id\" = n.\"schedule_id\" AND d.\"user_id\" = ?)");
            params.add(userId);
        }
        sql.append(" ORDER BY n.\"notified_time\" DESC");
        boolean html = "html".equalsIgnoreCase(fileType);
        // The content type and charset are set before getWriter is called, because the servlet
        // writer takes its encoding at that point.
        response.setContentType(html ? "text/html;charset=UTF-8" : "text/csv;charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"PasswordExpiryNotifications." + (html ? "html" : "csv") + "\"");
        String[] header = {"Notified Time", "Display Name", "User Principal Name", "Days to Expire", "Expired", "Tenant"};
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            PrintWriter out = response.getWriter();
            // Writes the header row first, either as an HTML table header or as a CSV line.
            out.print(html ? "<table border=\"1\"><tr><th>" + String.join("</th><th>", header) + "</th></tr>" : csvLine(header));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long time = rs.getLong(1);
                    // notified_time is read before wasNull, so a missing time gives an empty cell.
                    // Date.toString formats the time in the server's default time zone.
                    String[] cells = {rs.wasNull() ? "" : new Date(time).toString(), rs.getString(2), rs.getString(3), String.valueOf(rs.getInt(4)),
                            String.valueOf(rs.getBoolean(5)), rs.getString(6)};
                    if (html) {
                        out.print("<tr>");
                        for (String cell : cells) {
                            // Every cell is escaped the same way as in the mail tables.
                            out.print("<td>" + escape(cell) + "</td>");
                        }
                        out.print("</tr>");
                    } else {
                        out.print(csvLine(cells));
                    }
                }
            }
            out.print(html ? "</table>" : "");
            out.flush();
        } catch (IOException e) {
            logger.log(Level.INFO, "Unable to write the password expiry export of schedule " + scheduleId, e);
            // Only write failures are logged here. A SQLException passes to the caller through the
            // throws clause.
            throw e;
        }
    }

    /**
     * Every cell is quoted and inner quotes are doubled, so say "hi" becomes "say ""hi""" and
     * commas or line breaks stay inside the cell. A null cell becomes "" and each line ends with
     * CRLF.
     */
    private static String csvLine(String[] cells) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            String cell = cells[i] == null ? "" : cells[i];
            line.append(i == 0 ? "" : ",").append('"').append(cell.replace("\"", "\"\"")).append('"');
        }
        return line.append("\r\n").toString();
    }
}
