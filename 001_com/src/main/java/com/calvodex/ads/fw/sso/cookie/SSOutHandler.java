/*
 * Reads the single sign-out switch from ADSProductParams on every call, and at logout drops the
 * session's shared SSO ticket through the TicketHandler singleton.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Single sign-out: when it is on (product param IS_SSOUT_ENABLED "true"), logging out of this
 * product also ends the SSO ticket the integrated products share.
 */
public class SSOutHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    public static boolean isSSOutEnabled() {
        try {
            DataObject dataObject = DataAccess.get("ADSProductParams",
                    new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "IS_SSOUT_ENABLED", QueryConstants.EQUAL));
            for (Iterator<Row> it = dataObject.getRows("ADSProductParams"); it.hasNext();) {
                // Any IS_SSOUT_ENABLED row whose value is "true" in any case turns it on;
                // String.valueOf makes a null value "null", which never matches.
                if ("true".equalsIgnoreCase(String.valueOf(it.next().get("PARAM_VALUE")))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A failed query is logged and falls through to false, so errors leave single sign-out
            // off.
            out.log(Level.INFO, " ", e);
        }
        return false;
    }

    public void logoutIntegratedProducts(HttpServletRequest request) {
        // Only the session's ticket is dropped here; the ticket cookie is left as it is, since
        // expiring it needs the response that removeTicket takes.
        TicketHandler.init().invalidate(request);
    }
}
