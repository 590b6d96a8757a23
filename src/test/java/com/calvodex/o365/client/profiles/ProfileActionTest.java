package com.calvodex.o365.client.profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProfileActionTest {

    private static final String SERVICE = "u04-service";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        String insert = "insert into \"o365profiledetails\" (\"profile_id\", \"o365_service\", \"category\", \"default_enabled\") values (?, ?, ?, ?)";
        ProgramRunning.sql(insert, 9850001L, SERVICE, "u04.category.enabled", true);
        ProgramRunning.sql(insert, 9850002L, SERVICE, "u04.category.disabled", false);
        ProgramRunning.sql(insert, 9850003L, "u04-other-service", "u04.category.other", true);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365profiledetails\" where \"profile_id\" between 9850000 and 9859999");
    }

    @Test
    void answersTheDefaultEnabledCategoriesOfTheAskedService() throws Exception {
        JSONArray categories = new JSONArray(ProgramRunning.get("/RestAPI/WC/Profile?operation=getProfileCategory&O365_SERVICE=" + SERVICE).body());
        assertEquals(1, categories.length(), categories.toString());
        assertEquals("u04.category.enabled", categories.getJSONObject(0).getString("SERVER_VALUE"));
    }

    @Test
    void theShippedProfilesAreClassifiedByService() throws Exception {
        String body = ProgramRunning.get("/RestAPI/WC/Profile?operation=getProfileClassification").body();
        JSONObject classes = new JSONObject(body);
        assertEquals("Mail trace", classes.getJSONArray("ExchangeOnline").getJSONObject(0).getString("CLIENT_VALUE"), body);
        assertEquals("User logons", classes.getJSONArray("AzureActiveDirectory").getJSONObject(0).getString("CLIENT_VALUE"));
    }
}
