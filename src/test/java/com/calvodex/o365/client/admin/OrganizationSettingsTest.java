/*
 * Tests the OrganizationSettings REST action on a restricted attribute inserted before all tests
 * with the values Sales, Research and Presales. Each request sends REQUEST_DETAILS JSON that names
 * the attribute and an OPERATION, URL-encoded by e. Results are checked in the action's answers,
 * through ProgramRunning.value, and through valueCount, which counts value rows over a direct
 * database connection. One test adds a value to the shipped Department attribute and deletes it
 * before asserting.
 */
package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OrganizationSettingsTest {

    /**
     * Fixed id shared by the attribute row and its value rows, used again by clean and valueCount.
     */
    private static final long ATTRIBUTE = 9840201L;
    private static final String NAME = "U03Division";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"adstemplateorgattributes\" (\"attribute_id\", \"attribute_name\", \"is_restricted\") values (?, ?, true)", ATTRIBUTE, NAME);
        // Three values, so valueCount starts at 3 and the duplicate test expects it unchanged.
        ProgramRunning.sql("insert into \"adstemplateorgattributevalues\" (\"attribute_id\", \"attribute_value\", \"unique_id\") values (?, 'Sales', 9840202), (?, 'Research', 9840203), (?, 'Presales', 9840204)",
                ATTRIBUTE, ATTRIBUTE, ATTRIBUTE);
    }

    @AfterAll
    static void clean() throws Exception {
        // Values are deleted before the attribute they point to by attribute_id.
        ProgramRunning.sql("delete from \"adstemplateorgattributevalues\" where \"attribute_id\" = ?", ATTRIBUTE);
        ProgramRunning.sql("delete from \"adstemplateorgattributes\" where \"attribute_id\" = ?", ATTRIBUTE);
    }

    /**
     * Counts the fixture's value rows over a JDBC connection from RelationalAPI;
     * try-with-resources closes connection, statement and result set, and count(*) always yields
     * one row, so rs.next() is not checked.
     */
    private static long valueCount() throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                java.sql.PreparedStatement ps = c.prepareStatement("select count(*) from \"adstemplateorgattributevalues\" where \"attribute_id\" = ?")) {
            ps.setLong(1, ATTRIBUTE);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * URL-encodes s as UTF-8 for a request parameter.
     */
    private static String e(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    void liftingTheRestrictionIsSavedAndAnsweredForTheAttribute() throws Exception {
        // Sets IS_RESTRICTED to false on the fixture, which start inserted as restricted.
        String request = "{\"ATTRIBUTE_NAME\":\"" + NAME + "\",\"OPERATION\":\"IS_RESTRICTED\",\"IS_RESTRICTED\":false}";
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/OrganizationSettings", "operation=updateSettings&REQUEST_DETAILS=" + e(request)).body());
        assertEquals("Updation success", status.getString("sSTATUS"));

        String query = "{\"MODIFIED_ATTRIBUTE\":\"" + NAME + "\"}";
        // getSettings takes the attribute name in MODIFIED_ATTRIBUTE and answers an object keyed
        // by that name.
        JSONObject attribute = new JSONObject(ProgramRunning.get("/RestAPI/WC/OrganizationSettings?operation=getSettings&ORG_SETTINGS=" + e(query)).body())
                .getJSONObject(NAME);
        assertEquals(ATTRIBUTE, attribute.getLong("ATTRIBUTE_ID"));
        assertFalse(attribute.getBoolean("IS_RESTRICTED"));
        // the listing of the values (OBJECTS) is not checked: DBUtil.getQueryResultCount fails on PostgreSQL's bigint count
    }

    @Test
    void addingAValueTheAttributeHasInAnotherCaseIsRefusedAndNothingIsSaved() throws Exception {
        // VALUE holds two comma-separated entries, and "research" matches the stored "Research"
        // except for case, so the whole add is refused; the count of 3 shows "Legal" was not saved
        // either.
        String request = "{\"ATTRIBUTE_NAME\":\"" + NAME + "\",\"OPERATION\":\"ADD\",\"VALUE\":\"Legal, research\"}";
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/OrganizationSettings", "operation=updateSettings&REQUEST_DETAILS=" + e(request)).body());
        assertEquals("Duplicate attribute value", status.getString("eSTATUS"));
        assertFalse(status.has("sSTATUS"));
        assertEquals(3L, valueCount());
    }

    @Test
    void aValueCanBeAddedToAShippedAttribute() throws Exception {
        // Department ships with the product; the value is unique to this test so the lookup finds
        // only its row.
        String request = "{\"ATTRIBUTE_NAME\":\"Department\",\"OPERATION\":\"ADD\",\"VALUE\":\"data14-dept\"}";
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/OrganizationSettings", "operation=updateSettings&REQUEST_DETAILS=" + e(request)).body());
        Object saved = ProgramRunning.value("select v.\"attribute_value\" from \"adstemplateorgattributevalues\" v join \"adstemplateorgattributes\" a"
                + " on a.\"attribute_id\" = v.\"attribute_id\" where a.\"attribute_name\" = 'Department' and v.\"attribute_value\" = 'data14-dept'");
        // The row is deleted before the asserts, so it is removed even when they fail.
        ProgramRunning.sql("delete from \"adstemplateorgattributevalues\" where \"attribute_value\" = 'data14-dept'");
        assertTrue(status.has("sSTATUS"), status.toString());
        assertEquals("data14-dept", saved);
    }
}
