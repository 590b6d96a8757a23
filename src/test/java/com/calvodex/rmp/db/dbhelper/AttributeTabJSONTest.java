/*
 * Seeds three attributes: two of object type 1 under tab S04Org and one of object type 2 under tab
 * S04Os. It then reads /AttributeTabJSON and checks how their mask indexes are grouped per object
 * type and tab. The tab helper walks one object type's tab list and returns the mask index array
 * of the tab whose txt matches. Clean-up removes the seeded rows by their id range.
 */
package com.calvodex.rmp.db.dbhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AttributeTabJSONTest {

    private static final String AD_ATTR = "insert into \"adsiamadattributes\" (\"attrib_id\", \"attrib_name\", \"object_type\") values (?, ?, ?)";
    private static final String RMP_ATTR = "insert into \"rmpattributedetails\" (\"attrib_id\", \"attr_id\", \"attrib_mask_index\", \"tab_name\") values (?, ?, ?, ?)";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql(AD_ATTR, 940301L, "s04title", "1");
        ProgramRunning.sql(AD_ATTR, 940302L, "s04dept", "1");
        ProgramRunning.sql(AD_ATTR, 940303L, "s04os", "2");
        // Mask indexes 7 and 9 land in the same tab of object type 1, and the test expects them
        // listed together as [7,9].
        ProgramRunning.sql(RMP_ATTR, 940301L, 940301L, 7, "S04Org");
        ProgramRunning.sql(RMP_ATTR, 940302L, 940302L, 9, "S04Org");
        ProgramRunning.sql(RMP_ATTR, 940303L, 940303L, 2050, "S04Os");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpattributedetails\" where \"attr_id\" between 940301 and 940303");
        ProgramRunning.sql("delete from \"adsiamadattributes\" where \"attrib_id\" between 940301 and 940303");
    }

    /**
     * Returns null when no tab of this type carries the name, and the last assertion relies on
     * that.
     */
    private static JSONArray tab(JSONObject type, String name) {
        JSONArray tabs = type.getJSONArray("attr");
        for (int i = 0; i < tabs.length(); i++) {
            if (name.equals(tabs.getJSONObject(i).getString("txt"))) {
                return tabs.getJSONObject(i).getJSONArray("attr");
            }
        }
        return null;
    }

    @Test
    void groupsTheMaskIndexesByObjectTypeAndTab() throws Exception {
        // The d array holds one entry per object type. The test treats entry 0 as the type where
        // the object_type 1 rows land and entry 1 as the type of the object_type 2 row.
        JSONArray types = new JSONObject(ProgramRunning.get("/AttributeTabJSON").body()).getJSONArray("d");
        assertEquals(10, types.length()); // every object type but Other, User first
        JSONObject user = types.getJSONObject(0);
        JSONObject computer = types.getJSONObject(1);
        assertEquals("[7,9]", tab(user, "S04Org").toString());
        assertEquals("[2050]", tab(computer, "S04Os").toString());
        assertNull(tab(user, "S04Os")); // a computer attribute is not listed under users
    }
}
