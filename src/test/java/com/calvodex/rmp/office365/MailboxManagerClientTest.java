package com.calvodex.rmp.office365;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mailbox page of one Office 365 account (read from the database only). */
class MailboxManagerClientTest {

    private static final long ACCOUNT = 9860301L;
    private static final String INSERT_MAILBOX = "insert into \"rmpo365mailboxes\" (\"mailbox_id\", \"o365_account_id\", \"display_name\", \"primary_smtp_address\", \"is_deleted\", \"is_licensed\", \"mailbox_type\") values (?, ?, ?, ?, ?, true, 1)";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql(INSERT_MAILBOX, 9860301L, ACCOUNT, "Bea U05", "bea@u05.test", false);
        ProgramRunning.sql(INSERT_MAILBOX, 9860302L, ACCOUNT, "Al U05", "al@u05.test", false);
        ProgramRunning.sql(INSERT_MAILBOX, 9860303L, ACCOUNT, "Gone U05", "gone@u05.test", true);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpo365mailboxes\" where \"o365_account_id\" in (?, ?)", ACCOUNT, ACCOUNT + 1);
    }

    private static String mailboxes(JSONObject req) throws Exception {
        return ProgramRunning.get("/MailboxManager.do?methodToCall=getMailboxes&req=" + URLEncoder.encode(req.toString(), StandardCharsets.UTF_8)).body().trim();
    }

    private static JSONObject request() {
        return new JSONObject().put("O365_ACCOUNT_ID", ACCOUNT).put("sortColumn", "DISPLAY_NAME").put("isAscending", true)
                .put("pageNo", 0).put("displayName", "").put("upn", "");
    }

    @Test
    void givesTheLiveMailboxesSortedWithTheirCount() throws Exception {
        JSONObject answer = new JSONObject(mailboxes(request().put("isCountNeeded", true)));
        JSONArray rows = answer.getJSONArray("mailboxes");
        assertEquals(2, rows.length());
        assertEquals("Al U05", rows.getJSONObject(0).getString("DISPLAY_NAME"));
        assertEquals("Bea U05", rows.getJSONObject(1).getString("DISPLAY_NAME"));
        assertEquals(2, answer.getInt("count"));
    }

    @Test
    void aRequestWithoutIsCountNeededGetsNoAnswer() throws Exception {
        assertEquals("", mailboxes(request()));
    }

    @Test
    void markingAnotherAccountsMailboxesDeletedLeavesThisAccountsAlone() throws Exception {
        ProgramRunning.sql(INSERT_MAILBOX, 9860304L, ACCOUNT + 1, "Cy U05", "cy@u05.test", false);
        MailboxManagerServer.updateDeletedMailboxStatus(ACCOUNT + 1, java.util.List.of(9860304L));
        assertEquals(2, new JSONObject(mailboxes(request().put("isCountNeeded", true))).getInt("count"));
    }
}
