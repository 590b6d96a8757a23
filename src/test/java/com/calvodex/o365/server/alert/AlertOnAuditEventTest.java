/*
 * Writes a tenant with one successful and one failed logon audit record for the same user, adds
 * it, then saves a mail template and two alert profiles through the web API and triggers an audit
 * run. The test polls the alert table until both alert messages exist. It then checks the saved
 * subject in the mail properties of the failed-logon profile, reads the alert page for that
 * profile, and reads it again for the tenant's all-alerts profile. Cleanup removes the audit
 * schedule made by the tenant add, the saved template, and the tenant's rows in the listed tables.
 */
package com.calvodex.o365.server.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An alert profile on failed logons: the audit run raises an alert for the failed logon alone, whose mail is the template saved on the template page, and the alert page lists it; the all-alerts view lists it with the alert of a second profile, on logons. */
class AlertOnAuditEventTest {

    /**
     * Tenant description: one admin with its password, an initial domain, and two audit records
     * for one user, a successful logon two hours back and a failed one an hour back.
     */
    private static final String TENANT = "{\"admins\":{\"admin@alrt.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"alrt.onmicrosoft.com\",\"isInitial\":true}],"
            + "\"auditRecords\":[" + logon("ok-1", "UserLoggedIn", 7200) + "," + logon("fail-1", "UserLoginFailed", 3600) + "]}";

    /**
     * O365_ACCOUNT_ID returned by addTenant; it goes back out only as an SQL parameter and a JSON
     * value, so it stays an Object.
     */
    private static Object account;

    /**
     * Builds one sign-in audit record as JSON text; CreationTime is taken from the current clock,
     * so the records are recent whenever the test runs.
     */
    private static String logon(String id, String operation, long secondsAgo) {
        return "{\"Id\":\"" + id + "\",\"RecordType\":\"AzureActiveDirectoryStsLogon\",\"CreationTime\":\"" + Instant.now().minusSeconds(secondsAgo)
                + "\",\"Operation\":\"" + operation + "\",\"UserId\":\"kim@alrt.onmicrosoft.com\"}";
    }

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.writeTenant(TENANT);
        account = ProgramRunning.addTenant("alrt.onmicrosoft.com", "Adm1n!pass").get("O365_ACCOUNT_ID");
    }

    @AfterAll
    static void clean() throws Exception {
        // The schedule id has to be read before removeTenant deletes the o365auditconfiguration
        // row that holds it.
        new com.adventnet.taskengine.Scheduler().removeSchedule(((Number) ProgramRunning.value("select \"schedule_id\" from \"o365auditconfiguration\" where \"o365_account_id\" = ?", account)).longValue());
        ProgramRunning.sql("delete from \"o365notificationtemplates\" where \"template_name\" = 'alrt template'");
        ProgramRunning.removeTenant("alrt.onmicrosoft.com", "o365alertmessages", "o365azureadauditlogs", "o365profilegenerationdetails", "o365reportprofiles", "o365auditconfiguration");
    }

    @Test
    void theFailedLogonIsAlertedWithTheSavedTemplate() throws Exception {
        String template = "{\"TEMPLATE_NAME\":\"alrt template\",\"MAIL_SUBJECT\":\"Alert %report_profile_name%\",\"MAIL_CONTENT\":\"body\",\"MAIL_TO\":\"sec@alrt.test\",\"MODULE\":3}";
        ProgramRunning.post("/RestAPI/WC/NotificationTemplate", "operation=saveTemplate&TEMPLATE=" + URLEncoder.encode(template, StandardCharsets.UTF_8));
        Object templateId = ProgramRunning.value("select \"template_id\" from \"o365notificationtemplates\" where \"template_name\" = 'alrt template'");
        // The single filter value UserLoginFailed is what keeps the successful logon out of this
        // profile's alerts.
        JSONObject rule = new JSONObject().put("QUERY_CONSTANT", 0).put("COLUMN_NAME", "OPERATION").put("COLUMN_DISPLAY_NAME", "o365.audit.col_name.operation")
                .put("TABLE_NAME", "O365AzureADAuditLogs").put("COLUMN_TYPE", 2000).put("FILTER_CONDITION", "AND").put("FILTER_VALUE", new JSONArray().put("UserLoginFailed"));
        JSONObject profile = new JSONObject().put("REPORT_PROFILE_NAME", "alrt failed logons").put("PROFILE_ID", "5").put("PROFILE_TYPE", 2).put("O365_ACCOUNT_ID", account)
                .put("ACCOUNT_NAME", "alrt.onmicrosoft.com").put("CATEGORY_GROUP", "AZURE_AD").put("IS_ALERT", true).put("EMAIL_ALERT", true).put("SEVERITY", 3)
                .put("ALERT_MESSAGE", "Failed logon of %USER_ID%").put("MAIL_TEMPLATES", new JSONArray().put(new JSONObject().put("TEMPLATE_ID", templateId)))
                .put("CRITERIA_PATTERN", "1").put("RULES", new JSONArray().put(rule));
        ProgramRunning.post("/RestAPI/WC/Profile", "operation=addReportProfile&PROFILE_DETAILS=" + URLEncoder.encode(profile.toString(), StandardCharsets.UTF_8));
        // The second profile is a deep copy made through toString, so renaming it, turning mail
        // off and swapping its rule to UserLoggedIn leave the first profile's JSON untouched.
        JSONObject logons = new JSONObject(profile.toString()).put("REPORT_PROFILE_NAME", "alrt logons").put("EMAIL_ALERT", false).put("ALERT_MESSAGE", "Logon of %USER_ID%")
                .put("RULES", new JSONArray().put(new JSONObject(rule.toString()).put("FILTER_VALUE", new JSONArray().put("UserLoggedIn"))));
        ProgramRunning.post("/RestAPI/WC/Profile", "operation=addReportProfile&PROFILE_DETAILS=" + URLEncoder.encode(logons.toString(), StandardCharsets.UTF_8));
        Object schedule = ProgramRunning.value("select \"schedule_id\" from \"o365auditconfiguration\" where \"o365_account_id\" = ?", account);
        ProgramRunning.post("/RestAPI/WC/Audit", "operation=runNow&SCHEDULE_ID=" + schedule);
        String alerts = "select string_agg(\"alert_message\", ',' order by \"alert_message\") from \"o365alertmessages\" where \"o365_account_id\" = ?";
        // Polls up to 150 times at 200 ms, about 30 seconds, until the aggregate holds a comma,
        // that is, at least two alerts; a null aggregate becomes the string null and keeps the
        // loop going.
        for (int i = 0; i < 150 && !String.valueOf(ProgramRunning.value(alerts, account)).contains(","); i++) {
            Thread.sleep(200);
        }
        // The aggregate is ordered by message, so Failed sorts before Logon whichever profile
        // raised its alert first.
        assertEquals("Failed logon of kim@alrt.onmicrosoft.com,Logon of kim@alrt.onmicrosoft.com", ProgramRunning.value(alerts, account));

        Long profileId = ((Number) ProgramRunning.value("select \"report_profile_id\" from \"o365reportprofiles\" where \"report_profile_name\" = 'alrt failed logons'")).longValue();
        // Loads the mail properties configured for this alert profile; the subject comes back with
        // its placeholder exactly as saved.
        JSONObject mail = NotificationTemplateHandler.getConfiguredMailProperties("ALERT", profileId, 1L, null).getJSONObject(0);
        assertEquals("Alert %report_profile_name%", mail.getString("SUBJECT"));

        // the alert page lists the profile's alert through the ALL_ALERT profile's columns
        JSONObject list = new JSONObject(ProgramRunning.post("/RestAPI/WC/Alert", "operation=getAlertData&PROFILE_DETAILS="
                + URLEncoder.encode(new JSONObject().put("REPORT_PROFILE_ID", profileId).put("O365_ACCOUNT_ID", account).toString(), StandardCharsets.UTF_8)).body());
        // Only the failed logon belongs to this profile, so the count is 1; column 3 of the first
        // row holds the expanded alert message.
        assertEquals(1, list.getJSONObject("NAVIGATION").getInt("TOTAL_COUNT"), list.toString());
        assertEquals("Failed logon of kim@alrt.onmicrosoft.com", list.getJSONArray("DATA_ARRAY").getJSONArray(0).getString(3));

        // the all-alerts view (the tenant's ALL_ALERT profile, made with its audit) lists the alerts of both profiles
        Object all = ProgramRunning.value("select \"report_profile_id\" from \"o365reportprofiles\" where \"profile_id\" = 1 and \"o365_account_id\" = ?", account);
        list = new JSONObject(ProgramRunning.post("/RestAPI/WC/Alert", "operation=getAlertData&PROFILE_DETAILS="
                + URLEncoder.encode(new JSONObject().put("REPORT_PROFILE_ID", all).put("O365_ACCOUNT_ID", account).toString(), StandardCharsets.UTF_8)).body());
        // A count of 2 shows the alerts of both profiles on the all-alerts view.
        assertEquals(2, list.getJSONObject("NAVIGATION").getInt("TOTAL_COUNT"), list.toString());
    }
}
