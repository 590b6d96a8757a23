package com.calvodex.ads.fw.personalize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PersonalizeActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("delete from \"adspersonalizesettings\" where \"user_id\" = ?", 1L);
        ProgramRunning.sql("insert into \"adspersonalizesettings\" (\"user_id\", \"time_zone\") values (?, ?)", 1L, "Pacific/Chatham");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adspersonalizesettings\" where \"user_id\" = ?", 1L);
    }

    @Test
    void theLoggedInUsersSettingsAreAnswered() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/PersonalizeAction.do?methodToCall=getPersonalizeSettings").body());
        assertEquals("Pacific/Chatham", answer.getString("TIME_ZONE"), answer.toString());
    }

    @Test
    void timeZoneLabelsShowASignedOffsetWithTwoDigitMinutes() throws Exception {
        JSONArray zones = new JSONObject(ProgramRunning.get("/PersonalizeAction.do?methodToCall=getPersonalizeSettings").body()).getJSONArray("AVAILABLE_TIME_ZONES");
        String kolkata = null;
        String paris = null;
        for (int i = 0; i < zones.length(); i++) {
            String id = zones.getJSONObject(i).getString("SERVER_VALUE");
            if ("Asia/Kolkata".equals(id)) {
                kolkata = zones.getJSONObject(i).getString("CLIENT_VALUE");
            } else if ("Europe/Paris".equals(id)) {
                paris = zones.getJSONObject(i).getString("CLIENT_VALUE");
            }
        }
        assertTrue(kolkata != null && kolkata.startsWith("(GMT+5:30) "), String.valueOf(kolkata));
        assertTrue(paris != null && paris.startsWith("(GMT+1:00) "), String.valueOf(paris));
    }
}
