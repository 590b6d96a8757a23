package com.calvodex.ads.fw.sso.cookie;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The SSO ticket of a browser: a cookie (ADS_SSO_TICKET) holding the ticket id, the ticket itself
 * kept in the session. Removing it ends single sign-on for that browser.
 */
public class TicketHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    public static final String TICKET_COOKIE = "ADS_SSO_TICKET";
    static final String SESSION_TICKET = "ADS_SSO_TICKET_OBJECT";

    private static final TicketHandler INSTANCE = new TicketHandler();

    private TicketHandler() {
    }

    public static TicketHandler init() {
        return INSTANCE;
    }

    /** Invalidates the session's ticket and expires the ticket cookie. */
    public void removeTicket(HttpServletRequest request, HttpServletResponse response) {
        invalidate(request);
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (TICKET_COOKIE.equals(cookie.getName())) {
                    Cookie expired = new Cookie(TICKET_COOKIE, "");
                    expired.setMaxAge(0);
                    expired.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
                    expired.setHttpOnly(true);
                    expired.setSecure(request.isSecure());
                    response.addCookie(expired);
                }
            }
        }
    }

    /** Marks the session's ticket invalid and drops it, so no product accepts it any more. */
    void invalidate(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return;
        }
        Object ticket = session.getAttribute(SESSION_TICKET);
        if (ticket instanceof Ticket) {
            ((Ticket) ticket).isValidTicket = false;
            out.log(Level.INFO, "SSO ticket of " + ((Ticket) ticket).loginName + " removed");
        }
        session.removeAttribute(SESSION_TICKET);
    }
}
