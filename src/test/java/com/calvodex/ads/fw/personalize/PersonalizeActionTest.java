/*
 * Replaces user 1's personalize row with one holding the Pacific/Chatham time zone. It checks that
 * getPersonalizeSettings answers that zone for the logged-in session, then deletes the row.
 */
package com.calvodex.ads.fw.personalize;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PersonalizeActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Deleting first means the insert cannot clash with a row for user 1 left by the program
        // or an earlier run.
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
        // The test expects the session's user to be user 1, so its stored zone is what comes back.
        assertEquals("Pacific/Chatham", answer.getString("TIME_ZONE"), answer.toString());
    }
}
