/*
 * Turns a JSON profile request into an entry on the shared native execution queue and, once a
 * session for it is ready, starts the profile's listener. addProfileToQueue builds a Profile,
 * whose constructor picks the session type from CLASS_NAME and reads the profile and account ids,
 * then enqueues it. When onSessionPrepared runs, it records the execution start and the audit
 * generation id, builds the command, attaches the session info and hands the whole profileProps
 * map to the listener. A failure there releases the session and calls onFailed, which drops the
 * profile from its account's profile queue.
 */
package com.calvodex.o365.server.profiles;

import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.profiles.handler.ProfileCommandBuilder;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProfilesTaskPool extends Thread {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * A request whose CLASS_NAME names none of the four known listeners, or that lacks a numeric
     * PROFILE_ID or O365_ACCOUNT_ID, throws from the Profile constructor, so nothing is added to
     * the queue.
     */
    public void addProfileToQueue(JSONObject request) throws Exception {
        Profile profile = new Profile(request);
        logger.log(Level.INFO, "Profile Added to queue :: "+profile.profileId+" accId: "+profile.accountId);
        NativeExecutionQueue.getInstance().addToQueue(profile);
    }

    private static class Profile extends QueueObject {
        public JSONObject profileProps;
        public long profileId;
        public long accountId;
        public int status;

        public Profile(JSONObject profileProps) throws Exception{
            // The credential is cast straight from the O365_CREDENTIAL entry, so the request must
            // carry that object itself and not a JSON form of it; the session types are worked out
            // before the superclass is built.
            super(false, (O365CredentialProvider.O365Credential) profileProps.get("O365_CREDENTIAL"), getRequiredSessions(profileProps));
            this.profileProps = profileProps;
            // Only the first required session type is recorded; each branch of getRequiredSessions
            // yields exactly one type.
            this.profileProps.put("SESSION_TYPE", requiredSessions[0]);
            this.profileId = profileProps.getLong("PROFILE_ID");
            this.accountId = profileProps.getLong("O365_ACCOUNT_ID");
        }

        /**
         * Matches by substring in a fixed order, so the first name found wins; for example a
         * CLASS_NAME ending in MSOnlineListener gives MSOL, and a name containing none of the four
         * throws.
         */
        private static O365SessionHandler.SessionType[] getRequiredSessions(JSONObject request) throws Exception{
            String className = request.getString("CLASS_NAME");
            if (className.contains("ExchangeListener"))
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE};
            else if (className.contains("MSOnlineListener"))
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL};
            else if (className.contains("AzureADListener"))
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.AZURE};
            else if (className.contains("SkypeListener"))
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.SKYPE};
            else throw new Exception("Invalid session type");
        }

        @Override
        public void onSessionPrepared(){
            try {
                if (profileProps != null){
                    ProfileHandler.getExecutionStartTime(profileProps);
                    // The value returned by addProfileExecutionDetails becomes
                    // AUDIT_GENERATION_ID, and it and COMMAND are placed in profileProps before
                    // the listener receives the map in executeTask.
                    profileProps.put("AUDIT_GENERATION_ID", ProfileHandler.addProfileExecutionDetails(profileProps));
                    profileProps.put("COMMAND", ProfileCommandBuilder.buildCommand(profileId, profileProps));

                    Class classToInvoke = Class.forName("com.calvodex.o365.server.profiles.listener.ExchangeListener");
                    ProfilesTaskInterface listener = (ProfilesTaskInterface) classToInvoke.newInstance();
                    profileProps.put("SESSION_INFO", this.sessionInfo);

                    // The listener is cast to Thread before executeTask is called, so a listener
                    // class that is not a Thread fails here and takes the failure path without
                    // running.
                    this.executingThread = (Thread) listener;
                    listener.executeTask(profileProps);
                    logger.log(Level.INFO, "Profile Execution started :: "+profileId);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Profile Execution failed :: "+profileId);
                e.printStackTrace();
                // The session is handed back before onFailed drops the profile from its account's
                // queue.
                this.sessionInfo.releaseSession();
                onFailed(e);
            }
        }

        @Override
        public void onFailed(Exception exception){
            AbstractListener.removeAccountProfileQueue(accountId, profileId);
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Boolean getCompleted() {
            return null;
        }
    }

}
