/*
 * Reports whether any licence promotion is switched on by looking for an ADSLicPromotionSettings
 * row whose IS_PROMOTION_ENABLED is true.
 */
package com.calvodex.ads.fw.license.promotion;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Licence promotions shown to the user (ADSLicPromotionSettings rows).
 */
public class LicensePromotionHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /** True when at least one promotion is enabled. */
    public static boolean isPromotionEnabled() {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSLicPromotionSettings", "IS_PROMOTION_ENABLED"), true, QueryConstants.EQUAL);
            // A single matching row is enough; the rows themselves are not read.
            return !DataAccess.get("ADSLicPromotionSettings", criteria).isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LicensePromotionHandler.isPromotionEnabled", e);
        }
        // Reached only when the query fails, so a read error counts as no promotion enabled.
        return false;
    }
}
