package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NamingFormatsActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"adstemplatenamingformats\" (\"format_id\", \"format_display_name\", \"format_value\") values (?, ?, ?)",
                66001L, "test.format.first_dot_last", "$FirstName$.$LastName$");
        ProgramRunning.sql("insert into \"adsformatdefaultsettings\" (\"format_id\", \"param_name\", \"param_type\") values (?, ?, ?)", 66002L, "TEST_UPN", "USER");
        ProgramRunning.sql("insert into \"adsformatdefaultsettings\" (\"format_id\", \"param_name\", \"param_type\") values (?, ?, ?)", 66003L, "TEST_MAIL", "CONTACT");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adstemplatenamingformats\" where \"format_id\" = ?", 66001L);
        ProgramRunning.sql("delete from \"adsformatdefaultsettings\" where \"param_name\" in ('TEST_UPN', 'TEST_MAIL', 'TEST_ALIAS')");
    }

    @Test
    void defaultsAreAnsweredByTypeAndAFormatIsDeleted() throws Exception {
        JSONObject defaults = new JSONObject(ProgramRunning.get("/RestAPI/WC/NamingFormats?operation=getDefaultSettings").body());
        assertEquals(66002L, defaults.getJSONObject("USER_FORMATS").getLong("TEST_UPN"));
        assertEquals(66003L, defaults.getJSONObject("CONTACT_FORMATS").getLong("TEST_MAIL"));

        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/NamingFormats", "operation=deleteFormat&FORMAT_ID=66001").body());
        assertEquals("Delete success", status.getString("sSTATUS"));
        assertNull(formatName(66001L));
    }

    @Test
    void updatedDefaultsAreStoredAndReplaceTheEarlierOnes() throws Exception {
        String update = java.net.URLEncoder.encode("{\"USER_FORMATS\":{\"TEST_ALIAS\":66011}}", java.nio.charset.StandardCharsets.UTF_8);
        ProgramRunning.post("/RestAPI/WC/NamingFormats", "operation=updateDefaultSettings&DEFAULT_FORMAT=" + update);
        update = java.net.URLEncoder.encode("{\"USER_FORMATS\":{\"TEST_ALIAS\":66012}}", java.nio.charset.StandardCharsets.UTF_8);
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/NamingFormats", "operation=updateDefaultSettings&DEFAULT_FORMAT=" + update).body());
        assertEquals("Success", status.getString("sSTATUS"));
        JSONObject defaults = new JSONObject(ProgramRunning.get("/RestAPI/WC/NamingFormats?operation=getDefaultSettings").body());
        assertEquals(66012L, defaults.getJSONObject("USER_FORMATS").getLong("TEST_ALIAS"));
        assertEquals(1L, ((Number) ProgramRunning.value("select count(*) from \"adsformatdefaultsettings\" where \"param_name\" = 'TEST_ALIAS'")).longValue());
    }

    @Test
    void aNonNumericFormatIdIsRefused() throws Exception {
        ProgramRunning.sql("insert into \"adstemplatenamingformats\" (\"format_id\", \"format_display_name\") values (?, ?)", 66009L, "test.format.kept");
        try {
            JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/NamingFormats", "operation=deleteFormat&FORMAT_ID=all").body());
            assertEquals("Delete failed", status.getString("eSTATUS"));
            assertEquals("test.format.kept", formatName(66009L));
        } finally {
            ProgramRunning.sql("delete from \"adstemplatenamingformats\" where \"format_id\" = ?", 66009L);
        }
    }

    private static String formatName(long id) throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                java.sql.ResultSet rs = c.createStatement().executeQuery(
                        "select \"format_display_name\" from \"adstemplatenamingformats\" where \"format_id\" = " + id)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void aFormatSavedWithoutItsSpaceSettingsIsListedWithItsCaseAndUmlautSettings() throws Exception {
        String format = "{\"FORMAT_DISPLAY_NAME\":\"u13.format\",\"FORMAT_VALUE\":\"xy\",\"FORMAT_CASE\":2,\"RESTRICTED_LENGTH\":1,\"REMOVE_UMLAUTS\":true}";
        try {
            ProgramRunning.post("/RestAPI/WC/NamingFormats", "operation=updateFormat&FORMAT=" + URLEncoder.encode(format, StandardCharsets.UTF_8));
            String search = "{\"SEARCH_OBJECT\":{\"FORMAT_NAME\":\"u13.format\"}}";
            JSONObject listed = new JSONObject(ProgramRunning.get("/RestAPI/WC/NamingFormats?operation=getFormats&REQUEST_DETAILS="
                    + URLEncoder.encode(search, StandardCharsets.UTF_8)).body()).getJSONArray("NAMING_FORMATS").getJSONObject(0);
            assertEquals(2, listed.getInt("FORMAT_CASE"));
            assertTrue(listed.getBoolean("REMOVE_UMLAUTS"));
            assertTrue(ProgramRunning.get("/RestAPI/WC/NamingFormats?operation=getAllFormats").body().contains("\"EXAMPLE_VALUE\":\"X\""));
        } finally {
            ProgramRunning.sql("delete from \"adstemplatenamingformats\" where \"format_display_name\" = 'u13.format'");
        }
    }

    @Test
    void aCountLongerThanTheNameKeepsTheWholeName() throws Exception {
        ProgramRunning.sql("insert into \"adstemplatenamingformats\" (\"format_id\", \"format_display_name\", \"format_value\", \"format_case\", \"restricted_length\","
                + " \"remove_space\", \"remove_umlauts\", \"trim_spaces_dots\") values (?, ?, ?, ?, ?, ?, ?, ?)", 66021L, "g2.format", "%LastName%9.%FirstName%1", 0, -1, false, false, false);
        try {
            // the example name is Bruce Wayne: the last name is shorter than its count of 9
            assertTrue(ProgramRunning.get("/RestAPI/WC/NamingFormats?operation=getAllFormats").body().contains("\"EXAMPLE_VALUE\":\"Wayne.B\""));
        } finally {
            ProgramRunning.sql("delete from \"adstemplatenamingformats\" where \"format_id\" = ?", 66021L);
        }
    }
}
