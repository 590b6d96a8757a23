// Part of the stand-in for the application framework's task engine (not served by any registry):
// the engine's own SQL on the task-engine tables (Schedule, Scheduled_Task, Task_Input,
// Default_Task_Input, TaskEngine_Task, Calendar, Periodic, Schedule_Audit), over JDBC with
// parameters. Names are the code's names in lower case, double-quoted.
package com.adventnet.taskengine.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.internal.TableInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TaskEngineStore {

    private static final Logger LOGGER = Logger.getLogger(TaskEngineStore.class.getName());

    private static final TaskEngineStore INSTANCE = new TaskEngineStore();

    /** Admin status of an enabled scheduled task; 4 is disabled. */
    public static final int ENABLED = 3;

    /** One run that is due: a Task_Input row of an enabled schedule. */
    public static final class DueRun {
        public final long instanceId;
        public final long scheduleId;
        public final Long taskId;
        public final long scheduleTime;
        public final boolean skipMissed;
        public final boolean audit;
        public final String taskName;
        public final String className;

        DueRun(long instanceId, long scheduleId, Long taskId, long scheduleTime, boolean skipMissed, boolean audit, String taskName, String className) {
            this.instanceId = instanceId;
            this.scheduleId = scheduleId;
            this.taskId = taskId;
            this.scheduleTime = scheduleTime;
            this.skipMissed = skipMissed;
            this.audit = audit;
            this.taskName = taskName;
            this.className = className;
        }
    }

    private TaskEngineStore() {
    }

    public static TaskEngineStore getInstance() {
        return INSTANCE;
    }

    private static Connection connect() throws SQLException {
        try {
            return RelationalAPI.getInstance().getConnection();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("No database connection: " + e.getMessage(), e);
        }
    }

    /**
     * Whether the table has the column (names as the code writes them, any case).
     */
    public boolean hasColumn(String table, String column) {
        try {
            return TableInfo.exists(table) && TableInfo.get(table).hasColumn(column);
        } catch (IllegalStateException e) {
            LOGGER.log(Level.WARNING, "Cannot read the columns of " + table, e);
            return false;
        }
    }

    /** A time for the column: milliseconds for a number column, else a Timestamp. */
    private Object timeValue(String table, String column, long millis) {
        String type = TableInfo.get(table).getDataType(column);
        if ("BIGINT".equals(type) || "INTEGER".equals(type) || "DECIMAL".equals(type)) {
            return millis;
        }
        return new Timestamp(millis);
    }

    /**
     * The runs whose time has come: Task_Input rows with a SCHEDULE_TIME up to now whose
     * Scheduled_Task is enabled (or has no admin status), oldest first.
     */
    public List<DueRun> findDueRuns(long now) throws SQLException {
        String sql = "SELECT ti.\"instance_id\", ti.\"schedule_id\", ti.\"task_id\", ti.\"schedule_time\", "
                + "st.\"skip_missed_schedule\", st.\"audit_flag\", tt.\"task_name\", tt.\"class_name\" "
                + "FROM \"task_input\" ti "
                + "LEFT JOIN \"scheduled_task\" st ON st.\"schedule_id\" = ti.\"schedule_id\" "
                + "AND (ti.\"task_id\" IS NULL OR st.\"task_id\" = ti.\"task_id\") "
                + "LEFT JOIN \"taskengine_task\" tt ON tt.\"task_id\" = COALESCE(ti.\"task_id\", st.\"task_id\") "
                + "WHERE ti.\"schedule_time\" IS NOT NULL AND ti.\"schedule_time\" <= ? "
                + "AND (st.\"admin_status\" IS NULL OR st.\"admin_status\" = ?) "
                + "ORDER BY ti.\"schedule_time\"";
        List<DueRun> runs = new ArrayList<>();
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setTimestamp(1, new Timestamp(now));
            ps.setInt(2, ENABLED);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long taskId = rs.getLong(3);
                    Long task = rs.wasNull() ? null : taskId;
                    Object skip = rs.getObject(5);
                    Object audit = rs.getObject(6);
                    runs.add(new DueRun(rs.getLong(1), rs.getLong(2), task, rs.getTimestamp(4).getTime(),
                            skip == null || Boolean.TRUE.equals(skip), audit == null || Boolean.TRUE.equals(audit),
                            rs.getString(7), rs.getString(8)));
                }
            }
        }
        return runs;
    }

    /**
     * The earliest SCHEDULE_TIME still to come of an enabled schedule, or null.
     */
    public Long findEarliestRunAfter(long now) throws SQLException {
        String sql = "SELECT MIN(ti.\"schedule_time\") FROM \"task_input\" ti "
                + "LEFT JOIN \"scheduled_task\" st ON st.\"schedule_id\" = ti.\"schedule_id\" "
                + "AND (ti.\"task_id\" IS NULL OR st.\"task_id\" = ti.\"task_id\") "
                + "WHERE ti.\"schedule_time\" > ? AND (st.\"admin_status\" IS NULL OR st.\"admin_status\" = ?)";
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setTimestamp(1, new Timestamp(now));
            ps.setInt(2, ENABLED);
            try (ResultSet rs = ps.executeQuery()) {
                Timestamp t = rs.next() ? rs.getTimestamp(1) : null;
                return t == null ? null : t.getTime();
            }
        }
    }

    /**
     * The column values (upper-case names) of the schedule's row in the table, or null.
     */
    public Map<String, Object> findTimingRow(String table, long scheduleId) throws SQLException {
        String sql = "SELECT * FROM \"" + table.toLowerCase(Locale.ENGLISH) + "\" WHERE \"schedule_id\" = ?";
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, scheduleId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                ResultSetMetaData md = rs.getMetaData();
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.put(md.getColumnName(i).toUpperCase(Locale.ENGLISH), rs.getObject(i));
                }
                return values;
            }
        }
    }

    /**
     * Sets the next run of a Task_Input row; null leaves it without a next run.
     */
    public void setScheduleTime(long instanceId, Long time) throws SQLException {
        String sql = "UPDATE \"task_input\" SET \"schedule_time\" = ? WHERE \"instance_id\" = ?";
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            if (time == null) {
                ps.setNull(1, Types.TIMESTAMP);
            } else {
                ps.setTimestamp(1, new Timestamp(time));
            }
            ps.setLong(2, instanceId);
            ps.executeUpdate();
        }
    }

    /**
     * The Task_Input rows (instance id to SCHEDULE_TIME millis, null when none) of a schedule.
     */
    public Map<Long, Long> findTaskInputs(long scheduleId) throws SQLException {
        String sql = "SELECT \"instance_id\", \"schedule_time\" FROM \"task_input\" WHERE \"schedule_id\" = ?";
        Map<Long, Long> inputs = new HashMap<>();
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, scheduleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Timestamp t = rs.getTimestamp(2);
                    inputs.put(rs.getLong(1), t == null ? null : t.getTime());
                }
            }
        }
        return inputs;
    }

    /**
     * Sets ADMIN_STATUS of the schedule's Scheduled_Task row (of that task when taskId is given);
     * the number of rows changed.
     */
    public int setAdminStatus(long scheduleId, Long taskId, int status) throws SQLException {
        String sql = "UPDATE \"scheduled_task\" SET \"admin_status\" = ? WHERE \"schedule_id\" = ?"
                + (taskId == null ? "" : " AND \"task_id\" = ?");
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, status);
            ps.setLong(2, scheduleId);
            if (taskId != null) {
                ps.setLong(3, taskId);
            }
            return ps.executeUpdate();
        }
    }

    /**
     * The id of the row whose name column has the value, or null.
     */
    public Long findIdByName(String table, String idColumn, String nameColumn, String name) throws SQLException {
        String sql = "SELECT \"" + idColumn.toLowerCase(Locale.ENGLISH) + "\" FROM \"" + table.toLowerCase(Locale.ENGLISH)
                + "\" WHERE \"" + nameColumn.toLowerCase(Locale.ENGLISH) + "\" = ? ORDER BY 1 LIMIT 1";
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /**
     * Deletes a schedule: the Schedule row, whose delete trigger (schema.sql "schedule_delete") takes its task inputs
     * and their default inputs, its scheduled tasks, its timing and its audit rows with it. The number of Schedule
     * rows removed.
     */
    public int deleteSchedule(long scheduleId) throws SQLException {
        try (Connection c = connect()) {
            return update(c, "DELETE FROM \"schedule\" WHERE \"schedule_id\" = ?", scheduleId);
        }
    }

    private static int update(Connection c, String sql, long id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, id);
            return ps.executeUpdate();
        }
    }

    /**
     * Writes the Schedule_Audit row of a run that starts now and gives its AUDIT_ID; null when the
     * database has no such table.
     */
    public Long startAudit(long scheduleId, Long taskId, long startTime) {
        if (!hasColumn("Schedule_Audit", "AUDIT_ID") || !hasColumn("Schedule_Audit", "SCHEDULE_ID")) {
            return null;
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add("schedule_id");
        values.add(scheduleId);
        if (taskId != null && hasColumn("Schedule_Audit", "TASK_ID")) {
            columns.add("task_id");
            values.add(taskId);
        }
        if (hasColumn("Schedule_Audit", "SCHEDULE_START_TIME")) {
            columns.add("schedule_start_time");
            values.add(timeValue("Schedule_Audit", "SCHEDULE_START_TIME", startTime));
        }
        StringBuilder sql = new StringBuilder("INSERT INTO \"schedule_audit\" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append('"').append(columns.get(i)).append('"');
            marks.append(i == 0 ? "?" : ", ?");
        }
        sql.append(") VALUES (").append(marks).append(") RETURNING \"audit_id\"");
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot write the audit row of schedule " + scheduleId, e);
            return null;
        }
    }

    /**
     * Completes the Schedule_Audit row of a run with its end time, status and message.
     */
    public void finishAudit(long auditId, long endTime, String status, String message) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (hasColumn("Schedule_Audit", "SCHEDULE_END_TIME")) {
            columns.add("schedule_end_time");
            values.add(timeValue("Schedule_Audit", "SCHEDULE_END_TIME", endTime));
        }
        for (String statusColumn : new String[] {"STATUS", "AUDIT_STATUS"}) {
            if (hasColumn("Schedule_Audit", statusColumn)) {
                columns.add(statusColumn.toLowerCase(Locale.ENGLISH));
                values.add(status);
                break;
            }
        }
        if (message != null && hasColumn("Schedule_Audit", "STATUS_MESSAGE")) {
            columns.add("status_message");
            values.add(message);
        }
        if (columns.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("UPDATE \"schedule_audit\" SET ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append('"').append(columns.get(i)).append("\" = ?");
        }
        sql.append(" WHERE \"audit_id\" = ?");
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.setLong(values.size() + 1, auditId);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot complete the audit row " + auditId, e);
        }
    }
}
