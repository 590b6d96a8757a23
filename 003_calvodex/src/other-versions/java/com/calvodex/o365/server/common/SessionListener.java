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

    private static CopyOnWriteArrayList<HttpSession>sessions = new CopyOnWriteArrayList<>();

    /**
     * Method called when a new session is created. It tracks the session and logs its ID.
     *
     * @param httpSessionEvent The HttpSessionEvent object that is passed as an argument
     *                         to this method.
     */
    public void sessionCreated(HttpSessionEvent httpSessionEvent) {
        HttpSession session = httpSessionEvent.getSession();
        if(!sessions.contains(session)) {
            sessions.add(session);
            logger.log(Level.FINE, "Adding session with ID {0} Total Sessions  {1}", new Object[]{session.getId(),sessions.size()});
        }else{
            logger.log(Level.FINE, "Sessions Address is mapped already");
        }
    }

    /**
     * Method called when a session is destroyed. It stops tracking the session, removes the
     * `JSESSIONIDSSO` attribute from it and logs out the SSO session.
     *
     * @param httpSessionEvent The HttpSessionEvent object passed to this method as
     *                         an argument.
     */
    public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
        logger.log(Level.FINEST,"sessionDestroyed invoked");
        try {
            HttpSession session = httpSessionEvent.getSession();
            String ssoId = (String) session.getAttribute("JSESSIONIDSSO");
            sessions.remove(session);

            if(ssoId == null){
                logger.log(Level.FINE,"sessionDestroyed ignored as ssoId obtained is null;");
                return;
            }

            session.removeAttribute("JSESSIONIDSSO");
            logger.log(Level.FINE, "After Removing session with ID {0} Now Total Sessions  {1}", new Object[]{session.getId(), sessions.size()});
            logger.log(Level.FINEST, "JESSIONIDSSO obtained from httpSession");
            PAM.logout(ssoId);
        }catch (Exception ex){
            logger.log(Level.SEVERE,"Exception occured while logout : ",ex);
        }
    }

    /**
     * Invalidates every tracked session whose login ID is in the given list.
     *
     * @param loginIds A list of Long values representing the login IDs whose sessions
     *                 have to be invalidated.
     */
    public static void updateAuthObject(List<Long> loginIds){

        try {
            logger.log(Level.FINE, "Going to update the auth object for all available sessions {0}", new Object[]{sessions.size()});
            for (Object session : sessions) {
                HttpSession sess=null;
                try {
                    sess=(HttpSession) session;
                    Long loginId = (Long) sess.getAttribute("O365_SESSION_LOGIN_ID");
                    if(loginIds.contains(loginId)){
                        sess.invalidate();
                    }

                } catch (Exception ex) {
                    if (sess!=null){
                        logger.log(Level.FINE, "Exception occurred while updating auth object for the session {0} , Exception: {1}", new Object[]{sess.getId(),ex.getMessage()});
                    }else {
                        logger.log(Level.INFO, ex.getMessage(), ex);
                    }
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
}
