/*
 * Checks four answers of the popup action against rows inserted for one popup and one domain. It
 * covers the configuration as a single PopupSelection message, the summary page echoing the
 * selected objects, and the tree page listing the domain's OUs with the previously selected one
 * opened. It also covers an empty answer for a popup id that is not a number. The popup singleton
 * is cleared by reflection after the popup row is inserted and again at cleanup. The configuration
 * is then read with the test rows, and later users do not keep them.
 */
package com.calvodex.rmp.popup.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.ads.fw.popup.PopupSingleton;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PopupActionTest {

    private static final long POPUP = 9505L;
    private static final long DOMAIN = 9506L;
    /**
     * Columns: domain id, guid, name, parent guid, distinguished name.
     */
    private static final String OU = "insert into \"rmpouinfo\" (\"domain_id\", \"object_guid\", \"object_name\", \"parent_guid\", \"distinguished_name\") values (?, ?, ?, ?, ?)";

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"adspopupselection\" (\"popup_id\", \"popup_name\") values (?, ?)", POPUP, "rmp-test-popup");
        // Cleared after the popup row exists, so the next read takes it in.
        forgetPopupConfiguration();
        // The tree page finds the domain by the name popup.test.
        ProgramRunning.sql("insert into \"rmpdomainconfiguration\" (\"domain_id\", \"domain_name\", \"is_backup_configured\") values (?, 'popup.test', true)", DOMAIN);
        ProgramRunning.sql(OU, DOMAIN, "p06-root", "popup.test", "00000000-0000-0000-0000-000000000000", "DC=popup,DC=test");
        // The & in the name checks escaping: the page must show it as &amp;.
        ProgramRunning.sql(OU, DOMAIN, "p06-north", "North & Co", "p06-root", "OU=North & Co,DC=popup,DC=test");
        ProgramRunning.sql(OU, DOMAIN, "p06-south", "South", "p06-root", "OU=South,DC=popup,DC=test");
        // Cape sits under South, so naming it in prevSelItems must open South in the page.
        ProgramRunning.sql(OU, DOMAIN, "p06-cape", "Cape", "p06-south", "OU=Cape,OU=South,DC=popup,DC=test");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adspopupselection\" where \"popup_id\" = ?", POPUP);
        ProgramRunning.sql("delete from \"rmpouinfo\" where \"domain_id\" = ?", DOMAIN);
        ProgramRunning.sql("delete from \"rmpdomainconfiguration\" where \"domain_id\" = ?", DOMAIN);
        forgetPopupConfiguration();
    }

    /** The popup configuration is read once per program; make the next call read it again with the test rows. */
    private static void forgetPopupConfiguration() throws Exception {
        // The field is static, so set is called with a null target; the null value drops the built
        // configuration.
        Field instance = PopupSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    void theConfigurationOfThePopupIsAnsweredAsOneMessage() throws Exception {
        JSONArray answer = new JSONArray(ProgramRunning.get("/rmp/PopupAction.do?methodToCall=getConfigData&popupId=" + POPUP).body());
        assertEquals(1, answer.length());
        JSONObject message = answer.getJSONObject(0);
        assertEquals("PopupSelection", message.getString("module"));
        assertEquals("rmp-test-popup", message.getJSONObject("objString").getString("POPUP_NAME"));
        // The inserted popup row carries only id and name, and the PDMS array comes back empty.
        assertEquals(0, message.getJSONObject("objString").getJSONArray("PDMS").length());
    }

    @Test
    void theSummaryViewShowsTheSelectedObjects() throws Exception {
        // The parameter is {"web15":1} URL-encoded; the page shows it HTML-escaped inside a dt/dd
        // pair.
        String page = ProgramRunning.get("/rmp/PopupAction.do?methodToCall=getSummaryView&selectedObjects=%7B%22web15%22%3A1%7D").body();
        assertTrue(page.contains("<dt>selectedObjects</dt><dd>{&quot;web15&quot;:1}</dd>"), page);
    }

    @Test
    void theTreePageShowsTheOusOfTheDomainWithTheSelectedOneOpen() throws Exception {
        // prevSelItems names Cape, the grandchild; domainName picks the domain inserted above.
        String params = URLEncoder.encode("{\"viewModelId\":1,\"objectTypeId\":1,\"domainName\":\"popup.test\",\"prevSelItems\":[\"p06-cape\"]}", StandardCharsets.UTF_8);
        String page = ProgramRunning.get("/rmp/PopupAction.do?methodToCall=getDataModelUIDesign&params=" + params).body();
        // The root shows its name without an id, and its children follow in the order North, then
        // South, with Cape nested under South.
        assertTrue(page.contains("<ul class=\"multiple\"><li>popup.test<ul><li id=\"p06-north\">North &amp; Co</li>"
                + "<li id=\"p06-south\">South<ul><li id=\"p06-cape\">Cape</li></ul></li></ul></li></ul>"), page);
    }

    @Test
    void aPopupIdThatIsNotANumberGetsAnEmptyAnswer() throws Exception {
        // trim lets a body of only whitespace count as empty.
        assertEquals("", ProgramRunning.get("/rmp/PopupAction.do?methodToCall=getConfigData&popupId=abc").body().trim());
    }
}
