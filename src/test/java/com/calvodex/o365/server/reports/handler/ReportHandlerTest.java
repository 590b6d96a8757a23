/*
 * Seeds one attribute and one report column that points at it under the same id. The test checks
 * that ReportHandler.getJSONTransformer builds a non-null transformer for that report id.
 */
package com.calvodex.o365.server.reports.handler;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportHandlerTest {

    /**
     * One number serves as the report id, the attribute id and the column's attribute reference,
     * so the column joins to its attribute.
     */
    private static final long REPORT = 9913001L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        ProgramRunning.sql("insert into \"o365attributedetails\" (\"attrib_id\", \"attrib_name\") values (?, 'displayName')", REPORT);
        ProgramRunning.sql("insert into \"o365reportcolumndetails\" (\"report_id\", \"attrib_id\", \"server_transformer_model\") values (?, ?, 'DISPLAY_NAME')", REPORT, REPORT);
    }

    @AfterAll
    static void clean() throws Exception {
        // The column row is deleted before the attribute row it points at.
        ProgramRunning.sql("delete from \"o365reportcolumndetails\" where \"report_id\" = ?", REPORT);
        ProgramRunning.sql("delete from \"o365attributedetails\" where \"attrib_id\" = ?", REPORT);
    }

    @Test
    void theTransformerIsBuiltFromTheColumnsJoinedToTheirAttributes() throws Exception {
        assertNotNull(ReportHandler.getJSONTransformer(REPORT));
    }
}
