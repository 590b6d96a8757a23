/*
 * Reports whether NTLM single sign-on is on by reading the NTLM_SSO_ENABLED row of
 * ADSProductParams on each call, with nothing cached.
 */
package com.calvodex.ads.fw.sso.ntlm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NTLM single sign-on (Windows integrated login) settings.
 */
public class NTLMSSOUtil {

    private static Logger out = Logger.getLogger("ADSLogger");

    /** @return whether NTLM SSO is on (product param NTLM_SSO_ENABLED "true") */
    public static boolean getSSOStatus() {
        try {
            DataObject dataObject = DataAccess.get("ADSProductParams",
                    new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "NTLM_SSO_ENABLED", QueryConstants.EQUAL));
            for (Iterator<Row> it = dataObject.getRows("ADSProductParams"); it.hasNext();) {
                // "true" in any case counts; a null PARAM_VALUE becomes "null" through
                // String.valueOf and never matches.
                if ("true".equalsIgnoreCase(String.valueOf(it.next().get("PARAM_VALUE")))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure of the query is logged and reported as off.
            out.log(Level.INFO, " ", e);
        }
        return false;
    }
}
