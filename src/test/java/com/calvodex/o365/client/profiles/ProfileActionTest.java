/*
 * Checks three answers of the profile endpoint: the default-enabled categories of one service, the
 * shipped profiles grouped by service, and a custom view listed after it is created. Setup inserts
 * profile detail rows in a reserved id range. The custom view test inserts its own report profile.
 * Cleanup deletes the rows of that range, then the view rows before their report profile row.
 */
package com.calvodex.o365.client.profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProfileActionTest {

    /**
     * A service name that no shipped profile uses, so the category answer can hold only the rows
     * inserted here.
     */
    private static final String SERVICE = "u04-service";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        String insert = "insert into \"o365profiledetails\" (\"profile_id\", \"o365_service\", \"category\", \"default_enabled\") values (?, ?, ?, ?)";
        // This service gets one enabled row and one disabled row, and another service gets one
        // enabled row. Only the first may come back, so a length of 1 shows that both the service
        // filter and the default filter apply.
        ProgramRunning.sql(insert, 9850001L, SERVICE, "u04.category.enabled", true);
        ProgramRunning.sql(insert, 9850002L, SERVICE, "u04.category.disabled", false);
        ProgramRunning.sql(insert, 9850003L, "u04-other-service", "u04.category.other", true);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365profiledetails\" where \"profile_id\" between 9850000 and 9859999");
        ProgramRunning.sql("delete from \"o365reportprofilecustomview\" where \"report_profile_id\" = 9850010");
        ProgramRunning.sql("delete from \"o365reportprofiles\" where \"report_profile_id\" = 9850010");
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
        // Only the first entry of each service is checked, so the order of the shipped rows
        // matters.
        assertEquals("Mail trace", classes.getJSONArray("ExchangeOnline").getJSONObject(0).getString("CLIENT_VALUE"), body);
        assertEquals("User logons", classes.getJSONArray("AzureActiveDirectory").getJSONObject(0).getString("CLIENT_VALUE"));
    }

    @Test
    void aSavedCustomViewIsListed() throws Exception {
        ProgramRunning.sql("insert into \"o365reportprofiles\" (\"report_profile_id\", \"report_profile_name\") values (9850010, 'u34 logons')");
        // FILTER carries an empty JSON array, sent as a string inside the details.
        String view = java.net.URLEncoder.encode("{\"REPORT_PROFILE_ID\":9850010,\"VIEW_NAME\":\"u34 failed only\",\"FILTER\":\"[]\"}", java.nio.charset.StandardCharsets.UTF_8);
        ProgramRunning.post("/RestAPI/WC/Profile", "operation=createNewView&PROFILE_DETAILS=" + view);
        // The details are a URL-encoded JSON object that holds only the report profile id.
        String listed = ProgramRunning.post("/RestAPI/WC/Profile", "operation=getCustomViews&PROFILE_DETAILS=%7B%22REPORT_PROFILE_ID%22%3A9850010%7D").body();
        JSONArray views = new JSONObject(listed).getJSONArray("CUSTOM_VIEWS");
        // The last listed view is taken, so the check still holds if other views of this profile
        // come before it.
        assertEquals("u34 failed only", views.getJSONObject(views.length() - 1).getString("VIEW_NAME"), listed);
    }
}
