/*
 * Checks the promotion action over HTTP against a running server. A close posted for a fixed
 * promotion id must leave one audit row that carries this product and the admin user, and must
 * empty the footer promotion answer. A post without a status flag must leave no audit row. Audit
 * counts are read through PromotionHandler, while the stored product and user come from direct SQL
 * through the query helpers.
 */
package com.calvodex.ads.fw.promotion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.calvodex.ads.fw.util.CommonUtil;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PromotionActionTest {

    /**
     * Promotion id reserved for these tests; its audit rows are deleted before and after the
     * class.
     */
    private static final long PROMOTION = 880077L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Deleting first matters because the close test expects exactly one row; a row left from
        // an earlier run would make the count 2.
        ProgramRunning.sql("delete from \"adspromotionaudit\" where \"promotion_id\" = ?", PROMOTION);
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"adspromotionaudit\" where \"promotion_id\" = ?", PROMOTION);
    }

    @Test
    void closingAPromotionIsAuditedAndHidesTheFooterForTheSession() throws Exception {
        ProgramRunning.post("/PromotionAction.do", "methodToCall=updatePromotionViewStatus&promotionId=" + PROMOTION + "&statusFlag=2");
        JSONObject closed = PromotionHandler.getPromotionAuditCount(PromotionConstants.STATUS_CLOSED);
        assertEquals(1, closed.getInt(String.valueOf(PROMOTION)));
        // The expected value is built the way the SQL concatenates it, for example 1/5 for product
        // 1 and user 5, so the post is expected to be recorded under the admin login.
        assertEquals(CommonUtil.getProductId() + "/" + adminUserId(), auditedProductAndUser());

        assertEquals("{}", ProgramRunning.get("/PromotionAction.do?methodToCall=getFooterPromotion").body().trim());
    }

    @Test
    void aMissingStatusFlagAddsNoAuditRow() throws Exception {
        // PROMOTION + 1 (880078) keeps this case apart from the row the close test writes.
        ProgramRunning.post("/PromotionAction.do", "methodToCall=updatePromotionViewStatus&promotionId=" + (PROMOTION + 1));
        assertEquals(false, PromotionHandler.getPromotionAuditCount(PromotionConstants.STATUS_CLOSED).has(String.valueOf(PROMOTION + 1)));
        assertEquals(false, PromotionHandler.getPromotionAuditCount(PromotionConstants.STATUS_VIEWED).has(String.valueOf(PROMOTION + 1)));
    }

    private static String query(String sql) throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                java.sql.ResultSet rs = c.createStatement().executeQuery(sql)) {
            // Returns the first column of the first row, or null when the query finds nothing; the
            // try block closes the result set and the connection.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static String adminUserId() throws Exception {
        return query("select \"user_id\" from \"aaalogin\" where \"name\" = 'admin'");
    }

    private static String auditedProductAndUser() throws Exception {
        return query("select \"product_id\" || '/' || \"user_id\" from \"adspromotionaudit\" where \"promotion_id\" = " + PROMOTION);
    }
}
