package com.calvodex.rmp.common;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ProgramRunning;
import com.calvodex.rmp.constants.RMPCommonFlags;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RMPCommonUtilTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aBatchThatCannotBeWrittenIsAFailureForTheCaller() throws Exception {
        // the database refuses the row (no number for the selection type): the caller must not go on as if the OUs were stored
        DataObject batch = new WritableDataObject();
        Row row = new Row("RMPOUInfo");
        row.set("DOMAIN_ID", 9694L);
        row.set("SELECTION_TYPE", "all");
        batch.addRow(row);
        assertThrows(Exception.class, () -> RMPCommonUtil.batchCommit(1, RMPCommonFlags.AddDataObject.value, batch, true));
    }
}
