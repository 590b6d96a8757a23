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
        assertTrue(products.contains("\"PRODUCT_NAME\":\"" + ProgramRunning.value("select \"product_name\" from \"adsproducts\" where \"product_id\" = ?", 1L) + "\""), products);
    }

    @Test
    void theModificationViewAnswersEachProductsReportList() throws Exception {
        org.json.JSONArray products = new org.json.JSONArray(ProgramRunning.get("/ads/ReportsAction.do?methodToCall=getReportDetailsForModification").body());
        assertTrue(products.getJSONObject(0).getLong("PRODUCT_ID") == 1 && products.getJSONObject(0).getJSONArray("LIST").length() > 0, products.toString());
    }
}
