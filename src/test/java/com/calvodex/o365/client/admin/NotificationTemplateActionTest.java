/*
 * Exercises the notification template REST action against a running program. Before all tests one
 * template row is inserted straight into the database, and after them it is removed. The read test
 * fetches that row through getTemplate. The save tests post a URL-encoded JSON template to
 * saveTemplate, then check the JSON status answer or read the stored row back. The cleanup pattern
 * also catches rows the save tests create, so the tests need no fixed order.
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

class NotificationTemplateActionTest {

    /**
     * Fixed id, so the inserted row can be fetched and deleted by id.
     */
    private static final long TEMPLATE = 9840401L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // created by another technician (id 9840402): the admin may only view it
        ProgramRunning.sql("insert into \"o365notificationtemplates\" (\"template_id\", \"template_name\", \"mail_subject\", \"mail_to\", \"created_by\", \"module\") values (?, ?, ?, ?, ?, 2)",
                TEMPLATE, "u03 template", "u03 subject", "ops@internal.test", 9840402L);
    }

    @AfterAll
    static void clean() throws Exception {
        // ilike matches case-insensitively any name that starts with the fixture's name, so it
        // also removes the 'u03 template plain' row saved by
        // theEditorModeIsStoredAndAnsweredByName.
        ProgramRunning.sql("delete from \"o365notificationtemplates\" where \"template_id\" = ? or \"template_name\" ilike 'u03 template%'", TEMPLATE);
    }

    @Test
    void answersTheStoredTemplateAsViewOnlyForAnotherTechniciansTemplate() throws Exception {
        JSONObject template = new JSONObject(ProgramRunning.get("/RestAPI/WC/NotificationTemplate?operation=getTemplate&ID=" + TEMPLATE).body());
        assertEquals("u03 template", template.getString("TEMPLATE_NAME"));
        assertEquals("u03 subject", template.getString("MAIL_SUBJECT"));
        assertEquals("ops@internal.test", template.getString("MAIL_TO"));
        // VIEW_ONLY is expected true because created_by holds a user id other than the admin's who
        // makes the request.
        assertTrue(template.getBoolean("VIEW_ONLY"));
    }

    @Test
    void savingANewTemplateUnderAnExistingNameInAnotherCaseIsRefused() throws Exception {
        // The name differs from the stored 'u03 template' only in case, so a refusal shows that
        // the name check ignores case.
        String template = "{\"TEMPLATE_NAME\":\"U03 TEMPLATE\",\"MAIL_SUBJECT\":\"other\",\"MODULE\":2}";
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/NotificationTemplate",
                "operation=saveTemplate&TEMPLATE=" + URLEncoder.encode(template, StandardCharsets.UTF_8)).body());
        assertEquals("Template name exists", status.getString("eSTATUS"));
        // A refused save answers only eSTATUS; sSTATUS must be absent.
        assertFalse(status.has("sSTATUS"));
    }

    @Test
    void theEditorModeIsStoredAndAnsweredByName() throws Exception {
        String template = "{\"TEMPLATE_NAME\":\"u03 template plain\",\"MAIL_SUBJECT\":\"s\",\"MODULE\":2,\"MAIL_EDITOR_MODE\":\"plaintext\"}";
        ProgramRunning.post("/RestAPI/WC/NotificationTemplate", "operation=saveTemplate&TEMPLATE=" + URLEncoder.encode(template, StandardCharsets.UTF_8));
        // The new id is found by exact name, because the save's answer is not read here.
        Object id = ProgramRunning.value("select \"template_id\" from \"o365notificationtemplates\" where \"template_name\" = 'u03 template plain'");
        JSONObject stored = new JSONObject(ProgramRunning.get("/RestAPI/WC/NotificationTemplate?operation=getTemplate&ID=" + id).body());
        assertEquals("plaintext", stored.getString("MAIL_EDITOR_MODE"));
    }
}
