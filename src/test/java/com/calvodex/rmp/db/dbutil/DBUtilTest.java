package com.calvodex.rmp.db.dbutil;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBUtilTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aCopyThatCannotBeCreatedIsAFailureForTheCaller() {
        // no table of that name to copy: the caller must not go on with a copy that is not there
        assertThrows(Exception.class, () -> DBUtil.createTableCopy("RMPObjVerInfo_9692", "_copy"));
    }
}
