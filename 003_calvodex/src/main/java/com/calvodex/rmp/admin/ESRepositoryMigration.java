package com.calvodex.rmp.admin;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.rmp.common.LogWriter;

import static com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil.rows;
import static com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * History of the moves of backup data from one Elasticsearch repository to another
 * (RMPESRepositoryMigration): one row per move, running until marked succeeded or failed.
 */
public class ESRepositoryMigration {

    public static final int RUNNING = 0;
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;

    private static final String TABLE = "\"rmpesrepositorymigration\"";

    /** Records a move that starts now; returns its id (null when it cannot be recorded). */
    public static Long addRepositoryMigration(int moduleId, Long operationId, Long sourceRepositoryId, Long targetRepositoryId) {
        String sql = "insert into " + TABLE + " (\"module_id\", \"operation_id\", \"source_repository_id\", \"target_repository_id\", \"status\", \"start_time\") values (?, ?, ?, ?, ?, ?)";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, moduleId);
            ps.setLong(2, operationId);
            ps.setLong(3, sourceRepositoryId);
            ps.setLong(4, targetRepositoryId);
            ps.setInt(5, RUNNING);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        } catch (Exception e) {
            LogWriter.elasticsearch.severe("ESRepositoryMigration.addRepositoryMigration " + LogWriter.getStackTrace(e));
            return null;
        }
    }

    public static void updateSuccessStatus(Long migrationId) {
        finish(migrationId, SUCCESS);
    }

    public static void updateFailedStatus(Long migrationId) {
        finish(migrationId, FAILED);
    }

    private static void finish(Long migrationId, int status) {
        if (migrationId == null) {
            return;
        }
        update("update " + TABLE + " set \"status\" = ?, \"end_time\" = ? where \"migration_id\" = ?", status, System.currentTimeMillis(), migrationId);
    }

    /** Moves still running (of every module). */
    public static JSONArray getRunningMigrations() {
        return rows("select * from " + TABLE + " where \"status\" = ? order by \"migration_id\"", RUNNING);
    }

    /** Moves of the module still running. */
    public static JSONArray getRunningMigrations(int moduleId) {
        return rows("select * from " + TABLE + " where \"status\" = ? and \"module_id\" = ? order by \"migration_id\"", RUNNING, moduleId);
    }

    /** Last move of the module for the operation (domain, schedule); empty when there was none. */
    public static JSONObject getLastRunStatus(int moduleId, Long operationId) {
        JSONArray last = rows("select * from " + TABLE + " where \"module_id\" = ? and \"operation_id\" = ? order by \"migration_id\" desc limit 1", moduleId, operationId);
        return last.length() == 0 ? new JSONObject() : last.getJSONObject(0);
    }

    /**
     * Page of the move history, newest first: request keys moduleId (optional), startIndex
     * (default 0) and range (default 50). Returns the rows under "data" and the count under
     * "totalCount".
     */
    public static JSONObject getDataMoveHistory(JSONObject request) {
        int start = Math.max(0, request.optInt("startIndex", 0));
        int range = request.optInt("range", 50) <= 0 ? 50 : request.optInt("range", 50);
        boolean byModule = request.has("moduleId");
        String where = byModule ? " where \"module_id\" = ?" : "";
        JSONArray data = byModule
                ? rows("select * from " + TABLE + where + " order by \"migration_id\" desc offset ? limit ?", request.getInt("moduleId"), start, range)
                : rows("select * from " + TABLE + " order by \"migration_id\" desc offset ? limit ?", start, range);
        JSONArray count = byModule
                ? rows("select count(*) as \"total\" from " + TABLE + where, request.getInt("moduleId"))
                : rows("select count(*) as \"total\" from " + TABLE);
        JSONObject result = new JSONObject();
        result.put("data", data);
        result.put("totalCount", count.length() == 0 ? 0 : count.getJSONObject(0).optLong("TOTAL"));
        return result;
    }
}
