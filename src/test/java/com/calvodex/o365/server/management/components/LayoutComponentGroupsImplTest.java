package com.calvodex.o365.server.management.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LayoutComponentGroupsImplTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void theTwoIdInitTakesTheGroupThenItsParent() throws Exception {
        ProgramRunning.sql("insert into \"o365layoutcomponentgroup\" (\"component_group_id\", \"parent_group_id\", \"task_id\", \"label\", \"is_enabled\", \"is_visible\", \"priority\")"
                + " values (?, ?, ?, ?, true, true, 1)", 965001L, 965000L, 965L, "Group");
        LayoutComponentGroups group = new LayoutComponentGroupsImpl();
        group.init(965001L, 965000L);
        assertEquals(965001L, group.fieldGroupId);
        assertEquals(965000L, group.parentFieldGroupId);
        assertEquals("Group", group.label);
    }
}
