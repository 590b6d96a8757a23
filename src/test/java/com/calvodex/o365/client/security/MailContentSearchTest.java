/*
 * Runs an instant body search over a tenant whose only mailbox holds two messages, and follows
 * where the hit ends up. Setup builds the tenant JSON in code, with one inbox holding both items,
 * and adds it to get the account id. The test posts the search and polls the result map joined to
 * the mail table until a new row appears. It then reads the results page using the search answer
 * and saves the search as a named profile. Cleanup deletes the result map rows of the account's
 * report profiles before removing the tenant.
 */
package com.calvodex.o365.client.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An instant mail content search for a word in the body: of the mailbox's two messages, the one that holds the word is found and is the results page's row. */
class MailContentSearchTest {

    private static final String TENANT = "mcs.onmicrosoft.com";

    private static Object account;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Only the second item's body holds the word, and only it has a sender, so the found row
        // reads as its subject and sender. Its body says Invoice with a capital while the filter
        // is lowercase, so the match is expected to ignore case.
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("ITEM_ID", "mcs-1").put("Subject", "Lunch").put("Body", "See you at noon").put("DateTimeReceived", "01-03-2026 09:30:00"))
                .put(new JSONObject().put("ITEM_ID", "mcs-2").put("Subject", "March").put("Body", "The Invoice is attached").put("From", "ann@" + TENANT)
                        .put("DateTimeReceived", "02-03-2026 10:00:00"));
        JSONObject inbox = new JSONObject().put("FOLDER_ID", "mcs-inbox").put("DISPLAY_NAME", "Inbox").put("items", items);
        ProgramRunning.writeTenant(new JSONObject().put("admins", new JSONObject().put("admin@" + TENANT, "Adm1n!pass"))
                .put("domains", new JSONArray().put(new JSONObject().put("id", TENANT).put("isInitial", true)))
                .put("users", new JSONArray().put(new JSONObject().put("userPrincipalName", "lee@" + TENANT).put("displayName", "Lee")))
                .put("mailboxes", new JSONArray().put(new JSONObject().put("upn", "lee@" + TENANT).put("primarySmtpAddress", "lee@" + TENANT)
                        .put("folders", new JSONArray().put(inbox)))).toString());
        // get keeps the id as whatever JSON type it was parsed to; it is passed on unchanged.
        account = ProgramRunning.addTenant(TENANT, "Adm1n!pass").get("O365_ACCOUNT_ID");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365reportprofileresultmap\" where \"report_profile_id\" in (select \"report_profile_id\" from \"o365reportprofiles\" where \"o365_account_id\" = ?)", account);
        ProgramRunning.removeTenant(TENANT, "o365outlookmails", "o365mbxfoldersdeltasync", "o365reportprofiles", "o365profilelhspanelmenus");
    }

    @Test
    void theMessageWithTheWordIsFound() throws Exception {
        // The rule targets the body content column of the mail table and filters it with the value
        // invoice.
        JSONObject rule = new JSONObject().put("QUERY_CONSTANT", 12).put("ATTRIBUTE", "bodyContent").put("COLUMN_NAME", "BODY_CONTENT")
                .put("TABLE_NAME", "O365OutlookMails").put("COLUMN_TYPE", 2309).put("FILTER_CONDITION", "AND").put("FILTER_VALUE", "invoice");
        // CRITERIA_PATTERN refers to the single rule, and the one target is the tenant's only
        // mailbox.
        JSONObject details = new JSONObject().put("O365_ACCOUNT_ID", account).put("PROFILE_ID", "3").put("CRITERIA_PATTERN", "1").put("RULES", new JSONArray().put(rule))
                .put("TARGETS", new JSONArray().put(new JSONObject().put("PK", "1").put("UNIQUE_DISPLAY_VALUE", "lee@" + TENANT).put("TARGET_TYPE", "MAILBOX")));
        // The answer is kept because its REPORT_PROFILE_ID is reused for the results page and for
        // the save.
        JSONObject search = new JSONObject(ProgramRunning.post("/RestAPI/WC/Security", "operation=instantSearch&DETAILS="
                + URLEncoder.encode(details.toString(), StandardCharsets.UTF_8)).body());
        // string_agg joins every new hit as subject, from, sender, separated by commas, so a
        // second hit would change the string. With no rows it yields null, which is what the loop
        // waits on.
        String found = "select string_agg(m.\"subject\" || ' from ' || m.\"from\", ',') from \"o365reportprofileresultmap\" r join \"o365outlookmails\" m on m.\"hash_id\" = r.\"hash_id\""
                + " join \"o365reportprofiles\" p on p.\"report_profile_id\" = r.\"report_profile_id\" where p.\"o365_account_id\" = ? and r.\"removed\" = 'new'";
        // Polls up to 150 times, 200 ms apart, for about 30 s in all.
        for (int i = 0; i < 150 && ProgramRunning.value(found, account) == null; i++) {
            Thread.sleep(200);
        }
        assertEquals("March from ann@" + TENANT, ProgramRunning.value(found, account));
        // the results page: the search's rows, the mail table joined to the profile's result map, each keyed by its hash
        JSONObject page = new JSONObject(ProgramRunning.post("/RestAPI/WC/Security", "operation=getReportData&DETAILS="
                + URLEncoder.encode(search.put("UI_COMPONENTS", new JSONArray()).toString(), StandardCharsets.UTF_8)).body());
        // TOTAL must be 1 because only the second message matched.
        assertEquals(1, page.getJSONObject("NAVIGATION").getInt("TOTAL"));
        JSONObject row = page.getJSONArray("DATA").getJSONObject(0);
        // Position 3 of the row's values is expected to hold the subject.
        assertEquals("March", row.getJSONArray("DATA").get(3));
        assertEquals(ProgramRunning.value("select \"hash_id\" from \"o365outlookmails\" where \"subject\" = 'March'"), row.get("PK"));
        // saved as a profile: listed under the SECURITY tab's menu
        JSONObject saved = new JSONObject(ProgramRunning.post("/RestAPI/WC/Security", "operation=saveAsNewProfile&DETAILS=" + URLEncoder.encode(new JSONObject()
                .put("REPORT_PROFILE_ID", search.get("REPORT_PROFILE_ID")).put("REPORT_PROFILE_NAME", "Invoices")
                .put("SCHEDULE_DETAILS", new JSONObject().put("REPEAT_FREQUENCY", "DAILY").put("FREQUENCY", new JSONObject())).toString(), StandardCharsets.UTF_8)).body());
        // The LHS_MENU part of the answer names the new menu entry.
        assertEquals("Invoices", saved.getJSONObject("LHS_MENU").get("MENU_NAME"), saved.toString());
        // The self-join reads the parent of the profile's menu entry, which must be the SECURITY
        // menu.
        assertEquals("SECURITY", ProgramRunning.value("select p.\"menu_name\" from \"o365profilelhspanelmenus\" m join \"o365profilelhspanelmenus\" p"
                + " on p.\"menu_id\" = m.\"parent_menu_id\" where m.\"report_profile_id\" = ?", search.getLong("REPORT_PROFILE_ID")));
    }
}
