package com.calvodex.o365.client.admin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Served through the servlet-API map (ADSProductAPIs) at /RestAPI/CustomOptions. */
class CustomOptionsTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void tellsWhetherThisIsADemo() throws Exception {
        JSONObject answer = new JSONObject(ProgramRunning.get("/RestAPI/CustomOptions?operation=getIsDemo").body());
        assertFalse(answer.getBoolean("IS_DEMO"));
    }
}
