package com.calvodex.o365.client.common;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.ProgramRunning;
import java.io.File;
import java.util.zip.ZipFile;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.ads.fw.util.CommonUtil;

class SupportActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @AfterAll
    static void clean() throws Exception {
        CommonUtil.removeProductParam(CommonUtil.getProductId(), "PRODUCT_RATING");
        CommonUtil.removeProductParam(CommonUtil.getProductId(), "PRODUCT_RATING_LATER_TIME");
    }

    @Test
    void aRatingIsStoredAndEndsTheAskLaterDelay() throws Exception {
        ProgramRunning.post("/RestAPI/WC/Support", "operation=askMeLater");
        assertNotNull(CommonUtil.getProductParamValue("PRODUCT_RATING_LATER_TIME"));
        JSONObject status = new JSONObject(ProgramRunning.post("/RestAPI/WC/Support", "operation=updateRating&PRODUCT_RATING=4").body());
        assertTrue(status.has("sSTATUS"), status.toString());
        assertEquals("4", CommonUtil.getProductParamValue("PRODUCT_RATING"));
        assertNull(CommonUtil.getProductParamValue("PRODUCT_RATING_LATER_TIME"));
    }

    @Test
    void theSupportBundleHoldsTheProgramLog() throws Exception {
        ProgramRunning.post("/RestAPI/WC/Support", "operation=compressLogs&FROM_ADDRESS=a@example.test&MAIL_CONTENT=help");
        File[] zips = new File(System.getProperty("home.dir"), "logs/archive").listFiles();
        assertNotNull(zips);
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertTrue(zip.getEntry("serverout0.txt").getSize() > 0);
        }
    }
}
