package com.calvodex.ads.fw.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
