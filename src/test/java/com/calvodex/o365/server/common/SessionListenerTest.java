/*
 * Logs the admin in twice with separate cookie stores, finds each new HTTP session in
 * SessionListener's private static sessions list through reflection, and tags the two with
 * different login ids. After updateAuthObject is called with one id, that session leaves the list,
 * its client gets 401, and its stored account session is CLOSED. The other session stays listed,
 * and its client gets any status but 401. The kept session is invalidated at the end.
 */
package com.calvodex.o365.server.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import javax.servlet.http.HttpSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sessions of their own (own cookies): the listener tracks them, and updateAuthObject logs out those of the given login ids. */
class SessionListenerTest {

    /**
     * Two distinct login ids written into the session attribute that updateAuthObject matches on.
     */
    private static final long DROPPED_LOGIN = 9820031L;
    private static final long KEPT_LOGIN = 9820032L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void updatingTheAuthObjectLogsOutOnlyTheSessionsOfTheGivenLogins() throws Exception {
        CookieManager droppedCookies = new CookieManager();
        HttpClient dropped = logIn(droppedCookies);
        CookieManager keptCookies = new CookieManager();
        HttpClient kept = logIn(keptCookies);
        HttpSession droppedSession = tracked(droppedCookies);
        HttpSession keptSession = tracked(keptCookies);
        droppedSession.setAttribute("O365_SESSION_LOGIN_ID", DROPPED_LOGIN);
        keptSession.setAttribute("O365_SESSION_LOGIN_ID", KEPT_LOGIN);
        // The single sign-on id is read before logout, because the database check afterwards needs
        // it to find the account session.
        String ssoId = (String) droppedSession.getAttribute("JSESSIONIDSSO");
        assertNotNull(ssoId);

        SessionListener.updateAuthObject(List.of(DROPPED_LOGIN));

        assertFalse(sessions().contains(droppedSession));
        assertEquals(401, status(dropped));
        // The SSO id leads from the HTTP session row to its account session row.
        assertEquals("CLOSED", ProgramRunning.value("select s.\"status\" from \"aaaaccsession\" s join \"aaaacchttpsession\" h on h.\"session_id\" = s.\"session_id\" where h.\"sso_id\" = ?", ssoId));
        // a login id not in the list keeps its session
        assertTrue(sessions().contains(keptSession));
        // Any status other than 401 counts as still logged in.
        assertTrue(status(kept) != 401);
        // Ends the kept session so it does not linger in the listener's list.
        keptSession.invalidate();
    }

    private static HttpClient logIn(CookieManager cookies) throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
        HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("http.port") + "/j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=admin")).build(), HttpResponse.BodyHandlers.ofString());
        // 302 is the form login's redirect on success; any other status means the client holds no
        // session.
        assertEquals(302, login.statusCode());
        return client;
    }

    private static int status(HttpClient client) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("http.port") + "/ShowDomainServ")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @SuppressWarnings("unchecked")
    private static List<HttpSession> sessions() throws Exception {
        // sessions is a private static field, so it is read by reflection, with null as the
        // instance.
        Field field = SessionListener.class.getDeclaredField("sessions");
        field.setAccessible(true);
        return (List<HttpSession>) field.get(null);
    }

    private static HttpSession tracked(CookieManager cookies) throws Exception {
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals("JSESSIONID")) {
                for (HttpSession session : sessions()) {
                    // startsWith rather than equals, since the cookie value may carry more after
                    // the session id.
                    if (cookie.getValue().startsWith(session.getId())) {
                        return session;
                    }
                }
            }
        }
        // Reached when no JSESSIONID cookie was set or none of the tracked sessions matches it.
        throw new AssertionError("The listener does not track the new session");
    }

}
