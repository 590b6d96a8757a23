/*
 * Stores one custom attribute and requests its deletion through ConfigureCustomAttributes/Delete.
 * It checks that the answer is the refusal code -11 and that CustomAttributes/Show still lists the
 * attribute.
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

/** The program runs unlicensed (Free edition), so only the subscription refusal can be reached. */
class ConfigureCustomAttributesTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // The id 2002 and the ldap name costCentre are the values the delete request names below.
        ProgramRunning.sql("insert into \"rmpcustomattributes\" (\"attribute_id\", \"display_name\", \"ldap_name\", \"datatype\", \"object_type\", \"is_multivalued\") values (?, ?, ?, ?, ?, ?)",
                2002L, "Cost centre", "costCentre", 1, 2, false);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpcustomattributes\" where \"attribute_id\" = ?", 2002L);
    }

    @Test
    void withoutAPaidSubscriptionDeleteIsRefusedAndTheAttributeStays() throws Exception {
        String req = URLEncoder.encode("{\"attrId\":2002,\"ldapName\":\"costCentre\"}", StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject(ProgramRunning.get("/ConfigureCustomAttributes/Delete?req=" + req).body());
        // Any d other than -11 fails the test, success included.
        assertEquals(-11, answer.getInt("d"));
        JSONObject shown = new JSONObject(ProgramRunning.get("/CustomAttributes/Show?req=" + URLEncoder.encode("{}", StandardCharsets.UTF_8)).body());
        boolean present = false;
        // present is OR-ed over every listed entry, so one entry with id 2002 anywhere in val is
        // enough.
        for (int i = 0; i < shown.getJSONArray("val").length(); i++) {
            present |= shown.getJSONArray("val").getJSONObject(i).getLong("attrId") == 2002L;
        }
        assertEquals(true, present);
    }
}
