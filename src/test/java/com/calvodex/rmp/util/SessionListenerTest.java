/*
 * Sets a SESSION_TIMEOUT of 7 in the product configuration table and then logs in as admin through
 * the form log-in. The log-in uses a client that keeps its cookies, so every request after it
 * belongs to one session. One test reads the user info through that session. The other reads the
 * listener's private static sessionObjects map by reflection and finds the session whose id starts
 * one of the client's cookie values. The setting is inserted before the log-in, so it is in place
 * when that session is created, and it is deleted after all tests.
 */
package com.calvodex.rmp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A session of its own (its own cookies), so the listener runs for it while the test's settings are in place. */
class SessionListenerTest {

    /**
     * Holds the session cookie set by the log-in, so the later requests and the reflective lookup
     * both refer to the same session.
     */
    private static final CookieManager COOKIES = new CookieManager();
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(COOKIES).build();
    private static final String BASE = "http://localhost:" + System.getProperty("http.port", "0");

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // The priority -9999 tags this row so that clean() deletes exactly this row, by name and
        // priority; the value 7 is checked later as 7 * 60 = 420 seconds.
        ProgramRunning.sql("insert into \"rmpproductconfigurations\" (\"setting_name\", \"setting_value\", \"priority\") values (?, ?, ?)", "SESSION_TIMEOUT", "7", -9999);
        // Posts the admin credentials as a form body; the client's cookie handler stores the
        // session cookie from the answer.
        HttpResponse<String> login = CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("http.port") + "/j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=admin")).build(), HttpResponse.BodyHandlers.ofString());
        // The test expects a redirect (302) as the answer to the log-in post.
        assertEquals(302, login.statusCode());
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpproductconfigurations\" where \"setting_name\" = ? and \"priority\" = ?", "SESSION_TIMEOUT", -9999);
    }

    @Test
    void aNewSessionGetsTheLicensingValuesTheApplicationShows() throws Exception {
        String body = CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("http.port") + "/application/getUserInfo")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The answer wraps its fields in a "userInfo" object, and LINKS inside it is itself a JSON
        // string, so it is parsed a second time.
        JSONObject userInfo = new JSONObject(body).getJSONObject("userInfo");
        // The second argument puts the whole userInfo into the failure message.
        assertTrue(new JSONObject(userInfo.getString("LINKS")).has("HELP_LINK_OLD"), userInfo.toString());
        assertEquals("0", userInfo.getString("SUBSCRIPTION_TYPE"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aNewSessionTimesOutAfterTheConfiguredMinutes() throws Exception {
        // The map is a static field, which is why field.get(null) needs no instance; setAccessible
        // lets the test read it although it is private.
        Field field = SessionListener.class.getDeclaredField("sessionObjects");
        field.setAccessible(true);
        Map<String, HttpSession> sessions = (Map<String, HttpSession>) field.get(null);
        HttpSession mine = null;
        // Matches every stored cookie against every tracked session; if none matches, mine stays
        // null and the next assertion fails with a NullPointerException.
        for (HttpCookie cookie : COOKIES.getCookieStore().getCookies()) {
            for (Map.Entry<String, HttpSession> session : sessions.entrySet()) {
                // the id may change at log-in, the session object stays
                if (cookie.getValue().startsWith(session.getValue().getId())) {
                    mine = session.getValue();
                }
            }
        }
        assertEquals(7 * 60, mine.getMaxInactiveInterval());
        // The listener is expected to mark a session it has configured with the attribute isSet =
        // Boolean.TRUE.
        assertEquals(Boolean.TRUE, mine.getAttribute("isSet"));
    }
}
