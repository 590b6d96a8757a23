package com.calvodex.o365.client.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Service health monitoring of a tenant added on the settings page (which schedules it): a run stores its services' incidents and features, which the health overview answers, and mails the incident of a profile whose alert is on, or that the all-services alert covers. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceHealthMonitoringTest {

    private static final String TENANT = "{\"admins\":{\"admin@mont.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"mont.onmicrosoft.com\",\"isInitial\":true}],"
            + "\"serviceHealth\":[{\"service\":\"ExchangeOnline\",\"features\":[\"Mail flow\",\"E-Mail and calendar access\"],\"messages\":[{\"id\":\"EX1701\","
            + "\"feature\":\"Mail flow\",\"classification\":\"Incident\",\"title\":\"Delayed mail\",\"status\":\"Service degradation\",\"startTime\":\"2026-12-12T08:00:00Z\","
            + "\"texts\":[{\"publishedTime\":\"2026-12-12T08:05:00Z\",\"text\":\"Title: Delayed mail\"}]},{\"id\":\"EX1702\",\"feature\":\"E-Mail and calendar access\","
            + "\"classification\":\"Advisory\",\"resolved\":true,\"startTime\":\"2026-12-11T08:00:00Z\"}]},{\"service\":\"SharePoint\",\"features\":[\"Provisioning\"],"
            + "\"messages\":[{\"id\":\"SP1701\",\"feature\":\"Provisioning\",\"classification\":\"Incident\",\"title\":\"Slow sites\",\"status\":\"Service degradation\","
            + "\"startTime\":\"2026-12-12T09:00:00Z\",\"texts\":[{\"publishedTime\":\"2026-12-12T09:05:00Z\",\"text\":\"Title: Slow sites\"}]}]}]}";

    private static Object account;
    private static final StringBuffer MAILS = new StringBuffer();
    private static ServerSocket smtp;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.writeTenant(TENANT);
        ProgramRunning.addTenant("mont.onmicrosoft.com", "Adm1n!pass");
        account = ProgramRunning.value("select \"o365_account_id\" from \"o365accountconfiguration\" where \"o365_account\" = ?", "mont.onmicrosoft.com");
        smtp = ProgramRunning.smtpSink(MAILS);
        ProgramRunning.sql("delete from \"adsmailsettings\"");
        ProgramRunning.sql("insert into \"adsmailsettings\" (\"server_name\", \"port\", \"from_mail_id\", \"admin_mail_id\") values ('localhost', ?, 'o365@mont.example', 'admin@mont.example')",
                String.valueOf(smtp.getLocalPort()));
    }

    @AfterAll
    static void clean() throws Exception {
        smtp.close();
        ProgramRunning.sql("delete from \"adsmailsettings\"");
        ProgramRunning.sql("delete from \"o365notificationtemplates\" where \"template_name\" = 'mont health'");
        for (String table : new String[] {"o365auditconfiguration", "o365monitortenantconfiguration"}) {
            new com.adventnet.taskengine.Scheduler().removeSchedule(((Number) ProgramRunning.value("select \"schedule_id\" from \"" + table + "\" where \"o365_account_id\" = ?", account)).longValue());
        }
        ProgramRunning.removeTenant("mont.onmicrosoft.com", "o365serviceincidents", "o365servicehealthoverview", "o365monitorgenerationdetails", "o365monitorreportprofiles",
                "o365monitortenantconfiguration", "o365reportprofiles", "o365auditconfiguration");
    }

    @Test
    @Order(1)
    void aRunStoresTheUnresolvedIncidentsAndTheHealthOverviewAnswersThem() throws Exception {
        // adding the tenant scheduled its monitoring
        assertEquals(1L, ((Number) ProgramRunning.value("select count(*) from \"o365monitortenantconfiguration\" c join \"schedule\" s on s.\"schedule_id\" = c.\"schedule_id\" where c.\"o365_account_id\" = ?", account)).longValue());
        // the alert of the mail flow profile made on the add is switched on with a template of the monitoring module
        String template = "{\"TEMPLATE_NAME\":\"mont health\",\"MAIL_SUBJECT\":\"Health %monitor_profile_name%\",\"MAIL_CONTENT\":\"body\",\"MAIL_TO\":\"noc@mont.test\",\"MODULE\":4}";
        ProgramRunning.post("/RestAPI/WC/NotificationTemplate", "operation=saveTemplate&TEMPLATE=" + URLEncoder.encode(template, StandardCharsets.UTF_8));
        Object profile = ProgramRunning.value("select \"monitor_report_profile_id\" from \"o365monitorreportprofiles\" where \"o365_account_id\" = ? and \"report_profile_name\" = 'Mail flow'", account);
        JSONObject alert = new JSONObject().put("MONITOR_REPORT_PROFILE_ID", profile).put("REPORT_PROFILE_NAME", "Mail flow").put("O365_SERVICE", "ExchangeOnline")
                .put("MONITOR_PROFILE_TYPE", 0).put("O365_ACCOUNT_ID", account).put("ALERT_MESSAGE", "mail flow").put("ALERT_ENABLED", true).put("NOTIFY_ON", 2)
                .put("NOTIFY_FOR", 0).put("INCLUDE_EVENT_DETAILS", true)
                .put("MAIL_TEMPLATES", new org.json.JSONArray().put(new JSONObject().put("TEMPLATE_ID", ProgramRunning.value("select \"template_id\" from \"o365notificationtemplates\" where \"template_name\" = 'mont health'"))))
                .put("SELECTED_COMPONENTS", new org.json.JSONArray().put(ProgramRunning.value("select \"monitor_profile_param_id\" from \"o365monitorreportprofilevsparameters\" where \"monitor_report_profile_id\" = ?", profile)));
        ProgramRunning.post("/RestAPI/WC/Monitoring", "operation=saveMonitorProfile&PROFILE_DETAILS=" + URLEncoder.encode(alert.toString(), StandardCharsets.UTF_8));
        ProgramRunning.post("/RestAPI/WC/Monitoring", "operation=generateNow&O365_ACCOUNT_ID=" + account);
        String done = "select \"generation_status\" from \"o365monitorgenerationdetails\" where \"o365_account_id\" = ?";
        for (int i = 0; i < 100 && (ProgramRunning.value(done, account) == null || "STARTED".equals(ProgramRunning.value(done, account))); i++) {
            Thread.sleep(200);
        }
        assertEquals("SUCCESS", ProgramRunning.value(done, account));

        JSONObject health = new JSONObject(ProgramRunning.get("/RestAPI/WC/Monitoring?operation=getAllServiceHealth&O365_ACCOUNT_ID=" + account).body());
        assertEquals(2, health.getInt("INCIDENT"), health.toString());
        assertEquals(0, health.getInt("ADVISORY"));
        JSONObject incident = health.getJSONArray("HEALTH_OVERVIEW").getJSONObject(0).getJSONObject("SERVICE_ERRORS").getJSONArray("INCIDENT").getJSONObject(0);
        assertEquals("EX1701 Mail flow Service degradation", incident.getString("EVENT_ID") + " " + incident.getString("FEATURE_NAME") + " " + incident.getString("STATUS"));
        for (int i = 0; i < 50 && !MAILS.toString().contains("\n.\n"); i++) {
            Thread.sleep(200);
        }
        assertTrue(MAILS.toString().contains("RCPT TO:<noc@mont.test>") && MAILS.toString().contains("Subject: Health Mail flow")
                && MAILS.toString().contains("Delayed mail"), MAILS.toString());
    }

    @Test
    @Order(2)
    void theAllServicesAlertMailsTheIncidentOfAProfileWithoutAlertSettings() throws Exception {
        // the Provisioning profile made on the add has no alert settings; the all-services alert covers it
        String template = "{\"TEMPLATE_NAME\":\"mont all\",\"MAIL_SUBJECT\":\"All health\",\"MAIL_CONTENT\":\"body\",\"MAIL_TO\":\"all@mont.test\",\"MODULE\":4}";
        ProgramRunning.post("/RestAPI/WC/NotificationTemplate", "operation=saveTemplate&TEMPLATE=" + URLEncoder.encode(template, StandardCharsets.UTF_8));
        JSONObject alert = new JSONObject().put("REPORT_PROFILE_NAME", "All services").put("O365_SERVICE", "ALL").put("MONITOR_PROFILE_TYPE", -1).put("O365_ACCOUNT_ID", account)
                .put("ALERT_MESSAGE", "all").put("ALERT_ENABLED", true).put("NOTIFY_ON", 2).put("NOTIFY_FOR", 0).put("INCLUDE_EVENT_DETAILS", true).put("SELECTED_COMPONENTS", new org.json.JSONArray())
                .put("MAIL_TEMPLATES", new org.json.JSONArray().put(new JSONObject().put("TEMPLATE_ID", ProgramRunning.value("select \"template_id\" from \"o365notificationtemplates\" where \"template_name\" = 'mont all'"))));
        ProgramRunning.post("/RestAPI/WC/Monitoring", "operation=saveMonitorProfile&PROFILE_DETAILS=" + URLEncoder.encode(alert.toString(), StandardCharsets.UTF_8));
        int before = MAILS.length();
        ProgramRunning.post("/RestAPI/WC/Monitoring", "operation=generateNow&O365_ACCOUNT_ID=" + account);
        for (int i = 0; i < 100 && !MAILS.substring(before).contains("\n.\n"); i++) {
            Thread.sleep(200);
        }
        assertTrue(MAILS.substring(before).contains("RCPT TO:<all@mont.test>") && MAILS.substring(before).contains("Slow sites"), MAILS.substring(before));
    }
}
