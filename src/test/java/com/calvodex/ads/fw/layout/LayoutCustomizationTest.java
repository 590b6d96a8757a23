package com.calvodex.ads.fw.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LayoutCustomizationTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"adslayouttabs\" (\"tab_id\", \"layout_id\", \"tab_name\") values (?, ?, ?)", 987654L, 987650L, "Test tab");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adslayouttabs\" where \"layout_id\" = ?", 987650L);
    }

    @Test
    void aTabsNameIsAnswered() throws Exception {
        assertEquals("Test tab", ProgramRunning.get("/LayoutCustomization.do?methodToCall=getTabName&TAB_ID=987654").body());
    }

    @Test
    void aTabOfAnotherLayoutIsNotChanged() throws Exception {
        assertEquals("HACKING_ATTEMPT", ProgramRunning.post("/LayoutCustomization.do",
                "methodToCall=addOrUpdateTab&TAB_ID=987654&TAB_NAME=Renamed&LAYOUT_ID=987650").body());
        assertEquals("Test tab", ProgramRunning.get("/LayoutCustomization.do?methodToCall=getTabName&TAB_ID=987654").body());
    }

    @Test
    void aViewWithoutALayoutIdIsAdded() throws Exception {
        try {
            assertEquals("LAYOUT_UDPATED", ProgramRunning.post("/LayoutCustomization.do", "methodToCall=addOrUpdateView&LAYOUT_NAME=AddedView31").body());
            assertNotNull(ProgramRunning.value("select \"layout_id\" from \"adslayout\" where \"layout_name\" = ?", "AddedView31"));
        } finally {
            ProgramRunning.sql("delete from \"adslayout\" where \"layout_name\" = ?", "AddedView31");
        }
    }

    @Test
    void renamingATabThatIsNotInTheLayoutAnswersZero() throws Exception {
        Object layoutId = ProgramRunning.value("select \"layout_id\" from \"adslayout\" where \"user_id\" = 1");
        assertEquals("0", ProgramRunning.post("/LayoutCustomization.do",
                "methodToCall=addOrUpdateTab&TAB_ID=987654&TAB_NAME=Renamed&LAYOUT_ID=" + layoutId).body());
        assertEquals("Test tab", ProgramRunning.get("/LayoutCustomization.do?methodToCall=getTabName&TAB_ID=987654").body());
    }

    @Test
    void aTabTheUserAddedCanBeRemoved() throws Exception {
        Object layoutId = ProgramRunning.value("select \"layout_id\" from \"adslayout\" where \"user_id\" = 1");
        ProgramRunning.post("/LayoutCustomization.do", "methodToCall=addTab&TAB_NAME=Removable&LAYOUT_ID=" + layoutId);
        Object tabId = ProgramRunning.value("select \"tab_id\" from \"adslayouttabs\" where \"tab_name\" = ?", "Removable");
        assertNotNull(tabId);
        ProgramRunning.post("/LayoutCustomization.do", "methodToCall=removeTab&TAB_ID=" + tabId + "&LAYOUT_ID=" + layoutId);
        assertEquals(0L, ((Number) ProgramRunning.value("select count(*) from \"adslayouttabs\" where \"tab_id\" = ?", tabId)).longValue());
    }
    @Test
    void updatingAWidgetsDurationsLeavesAnotherWidgetsDurations() throws Exception {
        Object layoutId = ProgramRunning.value("select \"layout_id\" from \"adslayout\" where \"user_id\" = 1");
        try {
            ProgramRunning.sql("insert into \"adslayoutcontainers\" (\"container_id\", \"layout_id\") values (?, ?)", 987662L, layoutId);
            for (long containerId : new long[] {987661L, 987662L}) {
                ProgramRunning.sql("insert into \"adscontaineroptions\" (\"container_id\", \"option_type\", \"option_value\", \"is_enabled\") values (?, 'DURATION', '97', true)", containerId);
            }
            ProgramRunning.post("/LayoutCustomization.do", "methodToCall=addOrUpdateComponent&isUpdate=true&CONTAINER_ID=987662&CONTAINER_NAME=W&DURATIONS_INVALID=97&LAYOUT_ID=" + layoutId);
            String enabled = "select \"is_enabled\" from \"adscontaineroptions\" where \"container_id\" = ?";
            assertEquals(false, ProgramRunning.value(enabled, 987662L));
            assertEquals(true, ProgramRunning.value(enabled, 987661L));
        } finally {
            ProgramRunning.sql("delete from \"adscontaineroptions\" where \"container_id\" in (987661, 987662)");
            ProgramRunning.sql("delete from \"adslayoutcontainers\" where \"container_id\" = 987662");
        }
    }
}
