package com.calvodex.rmp.ad.gpo.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GpoPreferenceHandlerTest {

    private static final long DOMAIN = 930031L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("create table if not exists \"rmpobjcurrentinfo_" + DOMAIN + "\" (like \"rmpobjcurrentinfo\" including all)");
        String xml = "<EnvironmentVariables><EnvironmentVariable name=\"TESTVAR\"><Properties action=\"U\" value=\"C:\\tools\"/></EnvironmentVariable></EnvironmentVariables>";
        JSONObject preference = new JSONObject().put("b5107", new JSONObject().put("xmlData", xml).put("gpoAddRem", "0").toString());
        ProgramRunning.sql("insert into \"rmpobjcurrentinfo_" + DOMAIN + "\" (\"currentinfo_id\", \"object_guid\", \"preference_data\") values (?, ?, ?)",
                7L, "gpo-guid-test", preference.toString());
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("drop table if exists \"rmpobjcurrentinfo_" + DOMAIN + "\"");
    }

    private static JSONObject ask(String objectId) throws Exception {
        return ask("row-1", objectId, 5107);
    }

    private static JSONObject ask(String each, String objectId, int preferenceId) throws Exception {
        String req = new JSONObject().put("each", each).put("domainId", DOMAIN).put("objectId", objectId)
                .put("backupId", "0").put("preferenceId", preferenceId).toString();
        return new JSONObject(ProgramRunning.get("/GpoPreferenceHandler?req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)).body());
    }

    @Test
    void answersTheCurrentEnvironmentVariablePreferenceOfTheObject() throws Exception {
        JSONObject answer = ask("7");
        assertEquals("row-1", answer.getString("each"));
        JSONArray items = answer.getJSONArray("backupData");
        assertEquals(1, items.length(), answer.toString());
        assertEquals("TESTVAR", items.getJSONObject(0).getString("name"));
        assertEquals("U", items.getJSONObject(0).getString("action"));
    }

    @Test
    void siblingCollectionsKeepTheirOwnPath() throws Exception {
        String xml = "<RegistrySettings><Collection name=\"A\"><Registry name=\"r1\"><Properties action=\"U\" key=\"k1\"/></Registry></Collection>"
                + "<Collection name=\"B\"><Registry name=\"r2\"><Properties action=\"U\" key=\"k2\"/></Registry></Collection></RegistrySettings>";
        JSONObject preference = new JSONObject().put("b5111", new JSONObject().put("xmlData", xml).put("gpoAddRem", "0").toString());
        ProgramRunning.sql("insert into \"rmpobjcurrentinfo_" + DOMAIN + "\" (\"currentinfo_id\", \"object_guid\", \"preference_data\") values (?, ?, ?)",
                9L, "gpo-guid-registry", preference.toString());
        JSONArray items = ask("row-2", "9", 5111).getJSONArray("backupData");
        assertEquals(2, items.length(), items.toString());
        assertEquals("r2", items.getJSONObject(1).getString("name"));
        assertEquals("Collection", items.getJSONObject(1).getString("path"));
    }

    @Test
    void anUnknownObjectGivesAnEmptyList() throws Exception {
        JSONObject answer = ask("8");
        assertEquals("row-1", answer.getString("each"));
        assertEquals(0, answer.getJSONArray("backupData").length());
    }
}
