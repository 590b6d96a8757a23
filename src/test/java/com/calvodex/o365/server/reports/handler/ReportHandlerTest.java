package com.calvodex.o365.server.reports.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportHandlerTest {

    private static final long REPORT = 9913001L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365attributedetails\" (\"attrib_id\", \"attrib_name\") values (?, 'displayName')", REPORT);
        ProgramRunning.sql("insert into \"o365reportcolumndetails\" (\"report_id\", \"attrib_id\", \"server_transformer_model\") values (?, ?, 'DISPLAY_NAME')", REPORT, REPORT);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365reportcolumndetails\" where \"report_id\" = ?", REPORT);
        ProgramRunning.sql("delete from \"o365attributedetails\" where \"attrib_id\" = ?", REPORT);
    }

    @Test
    void theTransformerIsBuiltFromTheColumnsJoinedToTheirAttributes() throws Exception {
        assertNotNull(ReportHandler.getJSONTransformer(REPORT));
    }

    @Test
    void theSecondPageOfTheColumnListHoldsOnlyTheRowsOfThatPage() throws Exception {
        long report = 9913002L;
        ProgramRunning.sql("insert into \"o365reports\" (\"report_id\", \"report_name\", \"base_table_name\") values (?, 'G7_PAGED', 'G7PagedTable')", report);
        try {
            for (int i = 0; i < 30; i++) {
                ProgramRunning.sql("insert into \"o365reportcolumndetails\" (\"report_id\", \"column_id\", \"column_display_name\", \"result_table_name\", \"is_selectable\") values (?, ?, ?, 'G7PagedTable', true)",
                        report, report * 100 + i, String.format("column %02d", i));
            }
            JSONObject page = ReportHandler.getSelectUIAttributes(new JSONObject().put("REPORT_ID", report).put("NAVIGATION", new JSONObject().put("PAGE", "2")));
            assertEquals(5, page.getJSONArray("DATA").length());
            assertEquals(30, page.getJSONObject("NAVIGATION").getInt("END"));
        } finally {
            ProgramRunning.sql("delete from \"o365reportcolumndetails\" where \"report_id\" = ?", report);
            ProgramRunning.sql("delete from \"o365reports\" where \"report_id\" = ?", report);
        }
    }

    @Test
    void aColumnWhoseIdEndsAnotherChosenIdIsNotSavedAsChosen() throws Exception {
        long report = 9913003L;
        long user = 9913003L;
        long chosen = 99130031L;
        long other = 9130031L;
        ProgramRunning.sql("insert into \"o365reports\" (\"report_id\", \"report_name\", \"base_table_name\") values (?, 'G7_CHOICE', 'G7ChoiceTable')", report);
        try {
            for (long column : new long[] {chosen, other}) {
                ProgramRunning.sql("insert into \"o365reportcolumndetails\" (\"report_id\", \"column_id\", \"column_display_name\", \"result_table_name\", \"is_selectable\", \"is_visible\", \"column_index\") values (?, ?, 'column', 'G7ChoiceTable', true, true, 1)",
                        report, column);
            }
            ReportHandler.addOrUpdatedSelChoice(report, user, "[" + chosen + "]", "NEW");
            assertEquals(Boolean.TRUE, ProgramRunning.value("select \"is_attrib_selected\" from \"o365reportcustomcolumns\" where \"report_id\" = ? and \"column_id\" = ?", report, chosen));
            assertEquals(Boolean.FALSE, ProgramRunning.value("select \"is_attrib_selected\" from \"o365reportcustomcolumns\" where \"report_id\" = ? and \"column_id\" = ?", report, other));
        } finally {
            ProgramRunning.sql("delete from \"o365reportcustomcolumns\" where \"report_id\" = ?", report);
            ProgramRunning.sql("delete from \"o365reportcolumndetails\" where \"report_id\" = ?", report);
            ProgramRunning.sql("delete from \"o365reports\" where \"report_id\" = ?", report);
        }
    }
}
