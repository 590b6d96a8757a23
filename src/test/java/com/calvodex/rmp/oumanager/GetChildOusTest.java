/*
 * Checks the child-OU action on rows of two domains. For domain 9401 it answers the children of a
 * given parent, or of the root when no parentId is sent, as a map from guid to name. For domain
 * 9402, which has an operation row with status 0 (the initial OU sync still running), it answers
 * an empty map even though a child row exists.
 */
package com.calvodex.rmp.oumanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GetChildOusTest {

    /**
     * Columns: domain id, guid, name, parent guid.
     */
    private static final String OU = "insert into \"rmpouinfo\" (\"domain_id\", \"object_guid\", \"object_name\", \"parent_guid\") values (?, ?, ?, ?)";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql(OU, 9401L, "s04-root", "Root", "00000000-0000-0000-0000-000000000000");
        ProgramRunning.sql(OU, 9401L, "s04-sales", "Sales", "s04-root");
        ProgramRunning.sql(OU, 9401L, "s04-hr", "HR", "s04-root");
        // EMEA sits under Sales, not the root, so the root answer of 2 shows that only direct
        // children are listed.
        ProgramRunning.sql(OU, 9401L, "s04-emea", "EMEA", "s04-sales");
        // A child of s04-root in domain 9402, so the empty answer for that domain comes from the
        // sync row, not from a missing child.
        ProgramRunning.sql(OU, 9402L, "s04-other", "Other", "s04-root");
        // domain 9402: the initial OU sync is still running
        ProgramRunning.sql("insert into \"rmpcommonoperationinfo\" (\"domain_id\", \"operation_type\", \"operation_status\") values (?, ?, ?)", 9402L, 0, 0);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpouinfo\" where \"domain_id\" in (9401, 9402)");
        ProgramRunning.sql("delete from \"rmpcommonoperationinfo\" where \"domain_id\" in (9401, 9402)");
    }

    private static JSONObject call(String req) throws Exception {
        return new JSONObject(ProgramRunning.get("/GetChildOus?req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
    }

    @Test
    void answersTheChildrenOfTheGivenOuOrOfTheRoot() throws Exception {
        JSONObject sales = call("{\"domainId\":9401,\"parentId\":\"s04-sales\"}");
        assertEquals(9401L, sales.getLong("domainId"));
        // Only the direct child EMEA, keyed by guid.
        assertEquals("{\"s04-emea\":\"EMEA\"}", sales.getJSONObject("data").toString());

        // No parentId: the direct children of the domain's root, Sales and HR.
        JSONObject root = call("{\"domainId\":9401}").getJSONObject("data");
        assertEquals(2, root.length(), root.toString());
        assertEquals("Sales", root.getString("s04-sales"));
        assertEquals("HR", root.getString("s04-hr"));
    }

    @Test
    void answersNoOusWhileTheInitialOuSyncIsNotCompleted() throws Exception {
        JSONObject answer = call("{\"domainId\":9402,\"parentId\":\"s04-root\"}");
        assertEquals(9402L, answer.getLong("domainId"));
        assertEquals(0, answer.getJSONObject("data").length());
    }
}
