/*
 * Empties the custom attributes table and stores one attribute. It checks that Show lists that
 * attribute with a count of 1, its names and its id, and that Backup answers the code 5. start and
 * clean delete every row of the table, not only the one inserted, so the count of 1 holds only
 * while nothing else writes to that table.
 */
package com.calvodex.rmp.settings.customattributes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomAttributesTest {

    /**
     * The same encoded empty-object request serves both endpoints.
     */
    private static final String REQ = "?req=" + URLEncoder.encode("{}", StandardCharsets.UTF_8);

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Clearing the whole table first is what makes the exact count assertion below hold.
        ProgramRunning.sql("delete from \"rmpcustomattributes\"");
        ProgramRunning.sql("insert into \"rmpcustomattributes\" (\"attribute_id\", \"display_name\", \"ldap_name\", \"datatype\", \"object_type\", \"is_multivalued\") values (?, ?, ?, ?, ?, ?)",
                1001L, "Employee number", "employeeNumber", 1, 2, false);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpcustomattributes\"");
    }

    @Test
    void showListsTheAttributesWithTheirCount() throws Exception {
        JSONObject shown = new JSONObject(ProgramRunning.get("/CustomAttributes/Show" + REQ).body());
        // The count is 1 because start left exactly one row.
        assertEquals(1, shown.getInt("count"));
        JSONObject attribute = shown.getJSONArray("val").getJSONObject(0);
        assertEquals("employeeNumber", attribute.getString("ldapName"));
        assertEquals("Employee number", attribute.getString("displayName"));
        assertEquals(1001L, attribute.getLong("attrId"));
    }

    @Test
    void backupOnlyAnswersItsCode() throws Exception {
        // Only the d code of the answer is checked.
        assertEquals(5, new JSONObject(ProgramRunning.get("/CustomAttributes/Backup" + REQ).body()).getInt("d"));
    }
}
