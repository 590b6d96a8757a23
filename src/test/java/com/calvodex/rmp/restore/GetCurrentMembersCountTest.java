/*
 * Fills a per-domain copy of the ranged-attributes table with link rows and asks
 * GetCurrentMembersCount about several attribute and object pairs. It then checks the count
 * answered for each pair. The answer is a JSON array in the same order as the request entries, and
 * each element echoes cid alongside a currentTotalMembers count.
 */
package com.calvodex.rmp.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GetCurrentMembersCountTest {

    /**
     * The suffix 9105 matches the d value that ask sends.
     */
    private static final String TABLE = "\"rmprangedattributesnew_9105\"";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("create table if not exists " + TABLE + " (like \"rmprangedattributesnew\" including all)");
        String insert = "insert into " + TABLE + " (\"forward_link_id\", \"backup_id\", \"frontlink_object_guid\", \"backlink_object_guid\") values (?, ?, ?, ?)";
        // group g1 has members u1, u2 (u1 twice, from two backups); u3 is the manager of g1 (link 44)
        ProgramRunning.sql(insert, 74L, 1L, "g1", "u1");
        // This repeats the g1 to u1 link under backup 2, so the count must be distinct: counting
        // rows would give 3 for g1 by link 74 instead of 2.
        ProgramRunning.sql(insert, 74L, 2L, "g1", "u1");
        ProgramRunning.sql(insert, 74L, 1L, "g1", "u2");
        // This row uses a different link id on the same front object, and it must not be counted
        // among the members of g1 under link 74.
        ProgramRunning.sql(insert, 44L, 1L, "g1", "u3");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("drop table if exists " + TABLE);
    }

    private static JSONArray ask(String currentValueAsyncData) throws Exception {
        // The array text is spliced into the request as it stands, so callers must pass valid
        // JSON.
        String req = "{\"d\":9105,\"currentValueAsyncData\":" + currentValueAsyncData + "}";
        return new JSONArray(ProgramRunning.get("/GetCurrentMembersCount?req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
    }

    @Test
    void countsDistinctLinkedObjectsForwardAndBack() throws Exception {
        JSONArray answer = ask("[{\"attr\":\"74\",\"cid\":\"g1\"},{\"attr\":\"12\",\"cid\":\"u1\"},{\"attr\":\"44\",\"cid\":\"g1\"}]");
        // Three entries go in and three come out. g1 by 74 has u1 and u2, which is 2 distinct
        // objects from 3 rows. u1 by 12 is linked from g1 alone, which is 1. g1 by 44 has u3,
        // which is 1.
        assertEquals(3, answer.length());
        assertEquals(2L, answer.getJSONObject(0).getLong("currentTotalMembers"));
        assertEquals("g1", answer.getJSONObject(0).getString("cid"));
        // memberOf (12) is the back link of member: u1 is in one group
        assertEquals(1L, answer.getJSONObject(1).getLong("currentTotalMembers"));
        assertEquals(1L, answer.getJSONObject(2).getLong("currentTotalMembers"));
    }

    @Test
    void attributesThatAreNotRangedGetZeroWithoutALookUp() throws Exception {
        // Attribute 3 appears in no row of the table; the answer still carries an entry for it,
        // with count 0.
        JSONArray answer = ask("[{\"attr\":\"3\",\"cid\":\"g1\"}]");
        assertEquals(0L, answer.getJSONObject(0).getLong("currentTotalMembers"));
    }
}
