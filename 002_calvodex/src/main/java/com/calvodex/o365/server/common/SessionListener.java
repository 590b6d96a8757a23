/*
 * Tracks live HTTP sessions in one static list shared by all instances, so that sessions tied to
 * chosen login ids can be ended later. The servlet container calls sessionCreated and
 * sessionDestroyed to add and remove entries, and on destruction any single sign-on id stored in
 * the session is passed to PAM.logout. updateAuthObject walks the same list and invalidates the
 * matching sessions.
 */
package com.calvodex.o365.server.common;

import com.adventnet.authentication.PAM;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * A copy-on-write list lets updateAuthObject iterate over a snapshot while container threads
     * add or remove sessions, with no ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<HttpSession> sessions = new CopyOnWriteArrayList<>();

    @Override
    public void sessionCreated(HttpSessionEvent httpSessionEvent)
    {
        HttpSession session = httpSessionEvent.getSession();
        // The contains check keeps each session in the list at most once.
        if(!sessions.contains(session)) {
            sessions.add(session);
            logger.log(Level.FINE, "session added");
        }
        else
        {
            logger.log(Level.FINE, "Already session available");
        }
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent httpSessionEvent)
    {
        logger.log(Level.FINEST,"sessionDestroyed invoked");
        try
        {
            HttpSession session = httpSessionEvent.getSession();
            String ssoId = (String) session.getAttribute("JSESSIONIDSSO");
            // The session is removed before the null check, so a session without a sign-on id
            // still leaves the list.
            sessions.remove(session);
            if (ssoId == null)
            {
                logger.log(Level.FINE,"sessionDestroyed ignored as ssoId obtained is null;");
                return;
            }
            session.removeAttribute("JSESSIONIDSSO");
            PAM.logout(ssoId);
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception occured while logout : ", ex);
        }
    }

    public static void updateAuthObject(List<Long> loginIds)
    {
    	try
        {
            logger.log(Level.FINE,"Going to update the auth object for all available ");

            for(Object session : sessions )
            {
                HttpSession sess = null;
                try
                {
                    sess = (HttpSession) session;
                    // A session with no login id attribute gives null here, which matches only if
                    // loginIds itself holds null.
                    Long loginId=(Long) sess.getAttribute("O365_SESSION_LOGIN_ID");
                    if(loginIds.contains(loginId))
                    {
                        // Invalidating makes the container call sessionDestroyed, which removes
                        // the entry; the loop goes on over its snapshot, and a failure on one
                        // session is logged without stopping the rest.
                        sess.invalidate();
                    }
                }
                catch(Exception ex)
                {
                    logger.log(Level.INFO,ex.getMessage(),ex);
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        
    }

}
