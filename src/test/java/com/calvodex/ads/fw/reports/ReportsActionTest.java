package com.calvodex.ads.fw.reports;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportsActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void theReportTabsListTheProductsWithReports() throws Exception {
        JSONObject status = new JSONObject(ProgramRunning.get("/ads/ReportsAction.do?methodToCall=getReportDetails").body()).getJSONObject("PRODUCTS_STATUS");
        String products = status.getJSONArray("REPORTS_ENABLED_PRODUCTS").toString();
        assertTrue(products.contains("\"PRODUCT_NAME\":\"Office365 Manager Plus\""), products);
    }
}
