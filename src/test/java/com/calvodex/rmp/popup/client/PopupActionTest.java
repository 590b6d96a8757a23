package com.calvodex.rmp.popup.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.ads.fw.popup.PopupSingleton;
import java.lang.reflect.Field;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PopupActionTest {

    private static final long POPUP = 9505L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"adspopupselection\" (\"popup_id\", \"popup_name\") values (?, ?)", POPUP, "rmp-test-popup");
        forgetPopupConfiguration();
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adspopupselection\" where \"popup_id\" = ?", POPUP);
        forgetPopupConfiguration();
    }

    /** The popup configuration is read once per program; make the next call read it again with the test rows. */
    private static void forgetPopupConfiguration() throws Exception {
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
        assertEquals(0, message.getJSONObject("objString").getJSONArray("PDMS").length());
    }

    @Test
    void theSummaryViewShowsTheSelectedObjects() throws Exception {
        String page = ProgramRunning.get("/rmp/PopupAction.do?methodToCall=getSummaryView&selectedObjects=%7B%22web15%22%3A1%7D").body();
        assertTrue(page.contains("<dt>selectedObjects</dt><dd>{&quot;web15&quot;:1}</dd>"), page);
    }

    @Test
    void aPopupIdThatIsNotANumberGetsAnEmptyAnswer() throws Exception {
        assertEquals("", ProgramRunning.get("/rmp/PopupAction.do?methodToCall=getConfigData&popupId=abc").body().trim());
    }
}
