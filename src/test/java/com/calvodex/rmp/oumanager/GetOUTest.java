/*
 * Checks the OU tree action for one domain holding a root, a live child and a deleted child.
 * Asking with guid -1 returns the root node with its dn, checked state and an array of children.
 * Asking with the root's guid and retriveDeleted false returns only the live child.
 */
package com.calvodex.rmp.oumanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GetOUTest {

    private static final long DOMAIN = 9205L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        String insert = "insert into \"rmpouinfo\" (\"canonical_name\", \"distinguished_name\", \"domain_id\", \"has_children\", \"is_deleted\","
                + " \"object_guid\", \"object_name\", \"parent_guid\", \"selection_type\", \"to_backup\") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Root: has children, selection type 1 and marked for backup, so it is expected checked.
        ProgramRunning.sql(insert, "ou.test", "DC=ou,DC=test", DOMAIN, true, false, "root-9205", "ou.test",
                "00000000-0000-0000-0000-000000000000", 1, true);
        // Sales: a leaf that is not deleted.
        ProgramRunning.sql(insert, "ou.test/Sales", "OU=Sales,DC=ou,DC=test", DOMAIN, false, false, "sales-9205", "Sales", "root-9205", 1, true);
        // Old: deleted, selection 0 and not backed up, so it is expected unchecked and flagged
        // deleted.
        ProgramRunning.sql(insert, "ou.test/Old", "OU=Old,DC=ou,DC=test", DOMAIN, false, true, "old-9205", "Old", "root-9205", 0, false);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpouinfo\" where \"domain_id\" = ?", DOMAIN);
    }

    private static JSONArray ask(String req) throws Exception {
        return new JSONArray(ProgramRunning.get("/GetOU?req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
    }

    @Test
    void theRootOfTheDomainComesWithItsChildOUsByName() throws Exception {
        // guid -1 asks for the domain's root together with its children.
        JSONArray tree = ask("{\"guid\":\"-1\",\"domainId\":" + DOMAIN + "}");
        assertEquals(1, tree.length());
        JSONObject root = tree.getJSONObject(0);
        assertEquals("root-9205", root.getString("id"));
        assertEquals("DC=ou,DC=test", root.getJSONObject("li_attr").getString("dn"));
        assertTrue(root.getJSONObject("state").getBoolean("checked"));
        JSONArray children = root.getJSONArray("children");
        assertEquals(2, children.length());
        // Children come in name order, Old before Sales, which puts the deleted OU first.
        assertEquals("old-9205", children.getJSONObject(0).getString("id"));
        assertTrue(children.getJSONObject(0).getJSONObject("li_attr").getBoolean("deleted"));
        assertFalse(children.getJSONObject(0).getJSONObject("state").getBoolean("checked"));
        assertEquals("sales-9205", children.getJSONObject(1).getString("id"));
        // Sales has has_children false, and its children field is the boolean false rather than an
        // array.
        assertFalse(children.getJSONObject(1).getBoolean("children"));
    }

    @Test
    void deletedOUsAreLeftOutWhenNotAskedFor() throws Exception {
        // Asks for the root's children directly, with deleted OUs turned off.
        JSONArray children = ask("{\"guid\":\"root-9205\",\"domainId\":" + DOMAIN + ",\"retriveDeleted\":false}");
        assertEquals(1, children.length());
        assertEquals("sales-9205", children.getJSONObject(0).getString("id"));
    }
}
