/*
 * Inserts popup 90001 with two data models of priorities 2 and 1, and clears the popup singleton
 * so the next request reads these rows. getConfigData must answer one PopupSelection message whose
 * PDMS list is ordered by priority. A non-numeric popupId must answer an empty body. clean removes
 * the rows and clears the singleton again, so later requests do not keep serving the test popup.
 */
package com.calvodex.ads.fw.popup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import java.lang.reflect.Field;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PopupActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"adspopupselection\" (\"popup_id\", \"popup_name\") values (?, ?)", 90001L, "testUserPopup");
        // 90011 gets priority 2 and is inserted before 90012 with priority 1. A correct order
        // therefore differs from insertion order.
        ProgramRunning.sql("insert into \"adspopupdatamodel\" (\"pdm_id\", \"popup_id\", \"view_model_id\", \"priority\") values (?, ?, ?, ?)", 90011L, 90001L, 90021L, 2);
        ProgramRunning.sql("insert into \"adspopupdatamodel\" (\"pdm_id\", \"popup_id\", \"view_model_id\", \"priority\") values (?, ?, ?, ?)", 90012L, 90001L, 90022L, 1);
        forgetLoadedPopups();
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adspopupdatamodel\" where \"popup_id\" = ?", 90001L);
        ProgramRunning.sql("delete from \"adspopupselection\" where \"popup_id\" = ?", 90001L);
        forgetLoadedPopups();
    }

    /** The popup configuration is read once per run; the next call reads it again with the test rows. */
    private static void forgetLoadedPopups() throws Exception {
        // Reflection sets the static instance field to null, so the next PopupSingleton use builds
        // a new instance from the current tables.
        Field instance = PopupSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    void configDataAnswersThePopupWithItsDataModelsByPriority() throws Exception {
        JSONArray answer = new JSONArray(ProgramRunning.get("/ads/PopupAction.do?methodToCall=getConfigData&popupId=90001").body());
        assertEquals(1, answer.length());
        JSONObject message = answer.getJSONObject(0);
        assertEquals("PopupSelection", message.getString("module"));
        JSONObject popup = message.getJSONObject("objString");
        assertEquals("testUserPopup", popup.getString("POPUP_NAME"));
        JSONArray models = popup.getJSONArray("PDMS");
        assertEquals(2, models.length());
        // 90012 (priority 1) comes before 90011 (priority 2), so the data models are sorted by
        // ascending priority.
        assertEquals(90012L, models.getJSONObject(0).getLong("PDM_ID"));
        assertEquals(90011L, models.getJSONObject(1).getLong("PDM_ID"));
    }

    @Test
    void aNonNumericPopupIdAnswersNothing() throws Exception {
        // The body is trimmed so that surrounding whitespace still counts as an empty answer.
        assertEquals("", ProgramRunning.get("/ads/PopupAction.do?methodToCall=getConfigData&popupId=abc").body().trim());
    }
}
