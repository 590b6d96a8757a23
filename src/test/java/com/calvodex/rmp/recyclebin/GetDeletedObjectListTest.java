package com.calvodex.rmp.recyclebin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The deleted objects of a test domain (its own per-domain current-info table), with their backup time. */
class GetDeletedObjectListTest {

    private static final long DOMAIN = 9860701L;
    private static final long BACKUP = 9860701L;
    private static final String TABLE = "\"rmpobjcurrentinfo_" + DOMAIN + "\"";
    private static final String INSERT_OBJECT = "insert into " + TABLE + " (\"currentinfo_id\", \"object_guid\", \"object_name\", \"object_dn\", \"object_type\", \"sync_status\", \"backup_id\") values (?, ?, ?, ?, ?, ?, ?)";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("create table if not exists " + TABLE + " (like \"rmpobjcurrentinfo\" including all)");
        ProgramRunning.sql("insert into \"rmpoperationinfo\" (\"operation_id\", \"domain_id\", \"operation_type\", \"start_time\") values (?, ?, 0, ?)",
                BACKUP, DOMAIN, Timestamp.valueOf("2026-01-02 03:04:05"));
        ProgramRunning.sql(INSERT_OBJECT, 9860701L, "g1", "Bob", "CN=Bob,OU=Staff,DC=u05,DC=test", 1L, 1, BACKUP);
        ProgramRunning.sql(INSERT_OBJECT, 9860702L, "g2", "Ann", "CN=Ann,OU=Staff,DC=u05,DC=test", 1L, 1, BACKUP);
        ProgramRunning.sql(INSERT_OBJECT, 9860703L, "g3", "Live", "CN=Live,OU=Staff,DC=u05,DC=test", 1L, 0, BACKUP);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("drop table if exists " + TABLE);
        ProgramRunning.sql("delete from \"rmpoperationinfo\" where \"operation_id\" = ?", BACKUP);
    }

    private static String list(String req) throws Exception {
        return ProgramRunning.get("/GetDeletedObjectList?req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body().trim();
    }

    @Test
    void listsOnlyTheDeletedObjectsByNameWithTheirCount() throws Exception {
        JSONObject filter = new JSONObject().put("domain", DOMAIN).put("backups", new JSONArray()).put("objectMask", 1).put("page", 0)
                .put("pageSize", 50).put("isCountNeeded", true).put("attrFilter", new JSONArray());
        String body = list(new JSONObject().put("filter", filter).toString());
        JSONObject answer = new JSONObject(body);
        JSONArray rows = answer.getJSONArray("data");
        assertEquals(2, rows.length());
        assertEquals("Ann", rows.getJSONArray(0).getString(0));
        assertEquals("Bob", rows.getJSONArray(1).getString(0));
        assertEquals(9860702L, rows.getJSONArray(0).getLong(3));
        assertEquals(2, answer.getLong("count"));
    }

    @Test
    void anObjectWhoseBackupIsNotKnownIsStillListed() throws Exception {
        ProgramRunning.sql(INSERT_OBJECT, 9860704L, "g4", "Gone", "CN=Gone,OU=Staff,DC=u05,DC=test", 2L, 1, 9860799L);
        JSONObject filter = new JSONObject().put("domain", DOMAIN).put("backups", new JSONArray()).put("objectMask", 2).put("page", 0)
                .put("pageSize", 50).put("attrFilter", new JSONArray());
        JSONArray rows = new JSONObject(list(new JSONObject().put("filter", filter).toString())).getJSONArray("data");
        assertEquals(1, rows.length());
        assertEquals("Gone", rows.getJSONArray(0).getString(0));
    }

    @Test
    void withoutAFilterNothingIsWritten() throws Exception {
        assertEquals("", list("{}"));
    }
}
