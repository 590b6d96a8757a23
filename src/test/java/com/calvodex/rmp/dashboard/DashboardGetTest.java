/*
 * Seeds one backup operation row and one object-count row for domain 9406, asks DashboardGet about
 * that domain and checks the object counts in the answer. Both rows are deleted after all tests.
 * The answer is a JSON array whose first element holds a "d" field and whose second holds
 * objectDetails.
 */
package com.calvodex.rmp.dashboard;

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

class DashboardGetTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // The values follow the column list in order: domain 9406, operation type 0, status 3,
        // count 12 and a start time. The long literal keeps domain_id a long.
        ProgramRunning.sql("insert into \"rmpoperationinfo\" (\"domain_id\", \"operation_type\", \"status\", \"counts\", \"start_time\") values (?, ?, ?, ?, ?)",
                9406L, 0, 3, 12, Timestamp.valueOf("2024-03-01 10:00:00"));
        ProgramRunning.sql("insert into \"rmpadobjectsinfo\" (\"domain_id\", \"object_type\", \"count_initial\", \"count_tracked\", \"count_deleted\") values (?, ?, ?, ?, ?)",
                9406L, 1, 40, 38, 2);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpoperationinfo\" where \"domain_id\" = 9406");
        ProgramRunning.sql("delete from \"rmpadobjectsinfo\" where \"domain_id\" = 9406");
    }

    @Test
    void answersTheBackupInfoWithTheObjectCountsOnceABackupWasStarted() throws Exception {
        String req = URLEncoder.encode("{\"d\":9406}", StandardCharsets.UTF_8);
        JSONArray answer = new JSONArray(ProgramRunning.get("/DashboardGet?req=" + req).body());
        assertEquals(9405, answer.getJSONObject(0).getLong("d"));
        JSONArray objects = answer.getJSONObject(1).getJSONArray("objectDetails");
        // Only one object-type row was seeded, so exactly one entry is expected, and the array is
        // printed if the check fails.
        assertEquals(1, objects.length(), objects.toString());
        JSONObject users = objects.getJSONObject(0);
        // The keys come back in upper case and hold the seeded 40 and 38.
        assertEquals(40, users.getInt("COUNT_INITIAL"));
        assertEquals(38, users.getInt("COUNT_TRACKED"));
    }
}
