package com.calvodex.ads.fw.mobile.mobilemanager.profile.ios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The actions answer through a page (pmConfig.jsp); what they store is checked. */
class IOSProfileConfigurationTest {

    private static final String MINE = "u00-9810030";
    private static String stepBefore;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // the properties table holds one row: put ours in only when there is none
        ProgramRunning.sql("insert into \"adsmpmproperties\" (\"csr_unique_id\", \"step\") select ?, ? "
                + "where not exists (select 1 from \"adsmpmproperties\")", MINE, "step0");
        stepBefore = IOSProfileConfigHandler.getStepfromDB();
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adsmpmproperties\" where \"csr_unique_id\" = ?", MINE);
        if (stepBefore != null) {
            IOSProfileConfigHandler.putSteptoDB(stepBefore);
        }
    }

    @Test
    void changeToStepStoresTheRequestedStep() throws Exception {
        ProgramRunning.post("/IOSProfileConfiguration.do", "methodToCall=changeToStep&step=step3");
        assertEquals("step3", IOSProfileConfigHandler.getStepfromDB());
        ProgramRunning.post("/IOSProfileConfiguration.do", "methodToCall=changeToStep&step=step2");
        assertEquals("step2", IOSProfileConfigHandler.getStepfromDB());
    }

    @Test
    void aSigningThatFailsShowsAnErrorAndLeavesTheFlowAtStep3() throws Exception {
        // no CSR has been made in the fresh home folder, so the signing fails
        ProgramRunning.post("/IOSProfileConfiguration.do", "methodToCall=changeToStep&step=step2");
        String page = ProgramRunning.post("/IOSProfileConfiguration.do", "methodToCall=autoSignCSR").body();
        assertTrue(page.contains("<dt>eSTATUS</dt>"), page);
        assertEquals("step3", IOSProfileConfigHandler.getStepfromDB());
    }
}
