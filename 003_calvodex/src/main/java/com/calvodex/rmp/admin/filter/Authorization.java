package com.calvodex.rmp.admin.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.admin.authentication.ADSAuthHandler;
import com.calvodex.rmp.common.LogWriter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Access check of an action for the logged-in technician: the action (ADSActions by its URL)
 * must be granted to one of the session's roles (ADSRoleVsActions).
 */
public class Authorization {

    /**
     * True when allowed. A request without a log-in gets 401 and one whose roles do not grant
     * the action gets 403; queryString is appended to the URL when the action is registered
     * with it.
     */
    public static boolean checkForAccess(HttpSession session, String actionUrl, String queryString, HttpServletResponse response, HttpServletRequest request) {
        try {
            Object roles = session == null ? null : session.getAttribute("userRoles");
            if (!(roles instanceof List) || ((List) roles).isEmpty()) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            }
            String url = queryString == null || queryString.isEmpty() ? actionUrl : actionUrl + "?" + queryString;
            Row action = ADSAuthHandler.getActionsDO().getRow("ADSActions", new Criteria(Column.getColumn("ADSActions", "ACTION_URL"), url, QueryConstants.EQUAL));
            if (action == null) {
                LogWriter.general.warning("Authorization.checkForAccess : unknown action " + url);
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return false;
            }
            DataObject roleVsActions = ADSAuthHandler.getRoleVsActionsDO();
            for (Object roleId : (List) roles) {
                Criteria granted = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"), action.get("ACTION_ID"), QueryConstants.EQUAL));
                if (roleVsActions.getRow("ADSRoleVsActions", granted) != null) {
                    return true;
                }
            }
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return false;
        } catch (Exception e) {
            LogWriter.general.severe("Authorization.checkForAccess " + LogWriter.getStackTrace(e));
            return false;
        }
    }
}
