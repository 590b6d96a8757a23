/*
 * Queues profile runs and starts each one once its session is ready. addProfileToQueue wraps the
 * request JSON in a Profile, whose constructor picks the session type from CLASS_NAME, and hands
 * it to NativeExecutionQueue. When onSessionPrepared is called, the profile records its execution,
 * builds its command and passes the JSON with the session to a listener thread; a failure there
 * releases the session and calls onFailed.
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
    private static Logger logger= Logger.getLogger("O365Logger");

    /**
     * Throws, and queues nothing, if the request lacks PROFILE_ID or O365_ACCOUNT_ID or names an
     * unknown listener class.
     */
    public void addProfileToQueue(JSONObject request) throws Exception {
        Profile profile = new Profile(request);
        logger.log(Level.INFO,"Profile Added to queue :: "+profile.profileId+" accId: "+profile.accountId);
        NativeExecutionQueue.getInstance().addToQueue(profile);
    }

    private static class Profile extends QueueObject {
        public JSONObject profileProps;
        public long profileId;
        public long accountId;
        public int status;

        public Profile(JSONObject profileProps) throws Exception {
            super(false, (O365CredentialProvider.O365Credential) profileProps.get("O365_CREDENTIAL"), getRequiredSessions(profileProps));
            this.profileProps = profileProps;
            // Puts the first required session type into the JSON, which is later passed to the
            // listener.
            profileProps.put("SESSION_TYPE",requiredSessions[0]);
            profileId = profileProps.getLong("PROFILE_ID");
            accountId = profileProps.getLong("O365_ACCOUNT_ID");
        }

        private static O365SessionHandler.SessionType[] getRequiredSessions(JSONObject request) throws Exception {
            // Matches by substring in this order, so a name such as "x.ExchangeListener" gives
            // EXCHANGE; a name that matches none throws, and the Profile is never built.
            String mClass = request.getString("CLASS_NAME");
            if (mClass.contains("ExchangeListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE};
            } else if (mClass.contains("MSOnlineListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL};
            } else if (mClass.contains("AzureADListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.AZURE};
            } else if (mClass.contains("SkypeListener")) {
               return  new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.SKYPE};
            } else {
                throw  new Exception("Invalid session type");
            }
        }
        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Boolean getCompleted() {
            return null;
        }

        @Override
        public void onSessionPrepared() {
            try {
                if (profileProps != null) {
                    ProfileHandler.getExecutionStartTime(profileProps);
                    // The start time and execution record come first, and the returned id is
                    // stored as AUDIT_GENERATION_ID before the command is built from the same
                    // JSON.
                    profileProps.put("AUDIT_GENERATION_ID",ProfileHandler.addProfileExecutionDetails(profileProps));
                    profileProps.put("COMMAND", ProfileCommandBuilder.buildCommand(profileId, profileProps));
                    // The class name is fixed, so every profile runs through ExchangeListener
                    // whatever CLASS_NAME holds; the class must implement ProfilesTaskInterface
                    // and extend Thread, or a cast fails and the catch below runs.
                    Class classToInvoke = Class.forName("com.calvodex.o365.server.profiles.listener.ExchangeListener");
                    ProfilesTaskInterface listener = (ProfilesTaskInterface)classToInvoke.newInstance();
                    profileProps.put("SESSION_INFO",sessionInfo);
                    executingThread = (Thread) listener;
                    listener.executeTask(profileProps);
                    logger.log(Level.INFO,"Profile Execution started :: "+profileId);
                }
            } catch (Exception e) {
                logger.log(Level.INFO,"Profile Execution failed :: "+profileId);
                logger.log(Level.INFO,e.getMessage(),e);
                // Releases the session the queue prepared, then onFailed removes the profile from
                // its account's queue.
                sessionInfo.releaseSession();
                onFailed(e);
            }
        }

        @Override
        public void onFailed(Exception ne) {
            AbstractListener.removeAccountProfileQueue(accountId,profileId);
        }
    }
}
