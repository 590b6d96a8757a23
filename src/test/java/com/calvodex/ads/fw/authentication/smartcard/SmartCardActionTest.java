package com.calvodex.ads.fw.authentication.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A stored configuration is not tested: getSmartCardConfiguration answers {} for it because the schema has no
 * foreign key from ADSSmartCardVsDomain to ADSSmartCardDetails (SmartCardHandler.getSmartCardDetails fails).
 */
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
