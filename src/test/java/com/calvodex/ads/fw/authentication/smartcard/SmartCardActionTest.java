package com.calvodex.ads.fw.authentication.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmartCardActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void withoutAnIdNothingIsAnswered() throws Exception {
        assertEquals("{}", ProgramRunning.get("/SmartCardAction.do?methodToCall=getSmartCardConfiguration").body().trim());
    }
}
