/*
 * Builds a plain-text report for support. It starts with a timestamp line, then gives the count
 * and one line per active log-in session read from the database, then the JVM's heap and non-heap
 * use, thread count, processor count and start time. If the session query fails, the error is
 * logged and reported in the text, and the JVM part is still written. Each call uses its own
 * buffers and date format, so calls share nothing but the logger.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.api.RelationalAPI;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Text report for support: the log-in sessions that are open, and the state of the JVM.
 */
public class ProductStatistics {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * The login name is bound to both placeholders: when it is null, the IS NULL test matches
     * every active session; otherwise the name must match ignoring case. The casts let the
     * database type a null parameter. Rows come oldest open time first.
     */
    private static final String SESSIONS_SQL = "SELECT s.\"session_id\", l.\"name\", l.\"domainname\", s.\"user_host\", s.\"opentime\" "
            + "FROM \"aaaaccsession\" s JOIN \"aaaaccount\" a ON a.\"account_id\" = s.\"account_id\" "
            + "JOIN \"aaalogin\" l ON l.\"login_id\" = a.\"login_id\" WHERE s.\"status\" = 'ACTIVE' "
            + "AND (CAST(? AS text) IS NULL OR lower(l.\"name\") = lower(CAST(? AS text))) ORDER BY s.\"opentime\"";

    /**
     * One line per fact. The parameter LOGIN_NAME limits the sessions to that login name.
     */
    public static String printStatistics(JSONObject parameters) {
        StringBuilder out = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String loginName = parameters != null ? parameters.optString("LOGIN_NAME", null) : null;
        out.append("Statistics at ").append(sdf.format(new Date())).append('\n');

        int count = 0;
        // Session lines are buffered apart from the output so that the count header can be written
        // before them.
        StringBuilder sessions = new StringBuilder();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(SESSIONS_SQL)) {
            ps.setString(1, loginName);
            ps.setString(2, loginName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    count++;
                    // An open time of zero or less is printed as "-" rather than formatted as a
                    // date.
                    long openTime = rs.getLong("opentime");
                    sessions.append("Session ").append(rs.getLong("session_id")).append(": ").append(rs.getString("name"))
                            .append(" (").append(rs.getString("domainname")).append(") from ").append(rs.getString("user_host"))
                            .append(" since ").append(openTime > 0 ? sdf.format(new Date(openTime)) : "-").append('\n');
                }
            }
            // The header and the lines are appended only after the whole result set has been read,
            // so a failure partway through drops the partial lines and only the error line
            // appears.
            out.append("Open log-in sessions: ").append(count).append('\n').append(sessions);
        } catch (SQLException e) {
            logger.log(Level.INFO, "Unable to read the log-in sessions", e);
            out.append("Open log-in sessions: unable to read (").append(e.getMessage()).append(")\n");
        }

        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memory.getHeapMemoryUsage();
        MemoryUsage nonHeap = memory.getNonHeapMemoryUsage();
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        // Integer division turns bytes into whole MB, e.g. 536870912 / 1048576 = 512. A heap
        // maximum that the JVM leaves undefined (-1) prints as 0 MB.
        out.append("Heap used: ").append(heap.getUsed() / (1024 * 1024)).append(" MB of ")
                .append(heap.getMax() / (1024 * 1024)).append(" MB\n");
        out.append("Non-heap used: ").append(nonHeap.getUsed() / (1024 * 1024)).append(" MB\n");
        out.append("Threads: ").append(ManagementFactory.getThreadMXBean().getThreadCount()).append('\n');
        out.append("Processors: ").append(Runtime.getRuntime().availableProcessors()).append('\n');
        // Uptime milliseconds are divided by 60000, e.g. 5400000 ms gives 90 minutes.
        out.append("Up since: ").append(sdf.format(new Date(runtime.getStartTime()))).append(" (")
                .append(runtime.getUptime() / 60000).append(" minutes)\n");
        return out.toString();
    }
}
