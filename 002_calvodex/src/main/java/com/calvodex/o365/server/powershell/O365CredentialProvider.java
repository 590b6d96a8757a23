/*
 * Keeps a process-wide cache of Office 365 credentials, looked up by username or by a generated
 * numeric id, and tracks a fixed pool of session slots for four session types on each credential.
 * getO365CredentialOrCreate reuses a cached credential only when its Azure environment matches,
 * and otherwise evicts it and caches a new one, while getO365TempCredential hands out an id
 * without caching anything. Each credential issues slot ids as its offset plus a slot index,
 * records which ids have succeeded, and takes slots back through releaseSession. Deleting a
 * credential removes both map entries first, then destroyAllSessions marks it deleted and tears
 * down its idle runspaces.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.admin.Office365Handler;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365CredentialProvider {

    /**
     * The first step of a two-step lookup, username to id, then id to credential in
     * UNIQUE_ID_VS_CREDS; getO365CredentialOrCreate and deleteCredentialCache always update both
     * maps together.
     */
    private static final ConcurrentHashMap<String, Long> USERNAME_VS_UNIQUE_ID = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, O365Credential> UNIQUE_ID_VS_CREDS = new ConcurrentHashMap<>();
    /**
     * Pre-incremented, so the first id is 1; temporary and cached credentials draw from this one
     * counter, so their ids never clash.
     */
    private static AtomicLong atomicLong = new AtomicLong();
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Holds the same class lock as getO365CredentialOrCreate; the result is not put in either map,
     * so getCredentialForUniqueId throws for its id.
     */
    public synchronized static O365Credential getO365TempCredential(final String username, final String password, String azureEnvironment) {
        Long uniqueId = atomicLong.incrementAndGet();
        return new O365Credential(username, password, uniqueId, azureEnvironment);
    }

    /**
     * The class lock keeps lookup, eviction and insert atomic per call. Example: user A is cached
     * with environment "X"; a call with "x" matches ignoring case and returns the cached
     * credential with its stored password, ignoring the password argument; a call with "Y" evicts
     * and destroys it, then caches a new credential under the next id.
     */
    public synchronized static O365Credential getO365CredentialOrCreate(final String username, final String password, String azureEnvironment) {
        Long existingId = USERNAME_VS_UNIQUE_ID.get(username);
        O365Credential existing = existingId == null ? null : UNIQUE_ID_VS_CREDS.get(existingId);
        if (existing != null) {
            if (existing.getAzureEnvironment().equalsIgnoreCase(azureEnvironment)) {
                return existing;
            } else {
                deleteCredentialCache(existing);
            }
        }
        // A fresh id gives the replacement a new offset, so its session ids cannot overlap those
        // of the evicted credential.
        Long uniqueId = atomicLong.incrementAndGet();
        O365Credential credential = new O365Credential(username, password, uniqueId, azureEnvironment);
        UNIQUE_ID_VS_CREDS.put(uniqueId, credential);
        // The id map is filled after the credential map, so a reader that finds the id also finds
        // the credential.
        USERNAME_VS_UNIQUE_ID.put(username, uniqueId);
        return credential;
    }

    /**
     * Throws the unchecked InvalidCredentialException instead of returning null, which covers
     * temporary credentials and evicted ids.
     */
    public static O365Credential getCredentialForUniqueId(Long uniqueId) {
        O365Credential credential = UNIQUE_ID_VS_CREDS.get(uniqueId);
        if (credential == null) {
            throw new InvalidCredentialException();
        }
        return credential;
    }

    /**
     * Returns null for a username that is not cached.
     */
    public static O365Credential getCredentialForUserName(String userName) {
        if (USERNAME_VS_UNIQUE_ID.containsKey(userName)) {
            return UNIQUE_ID_VS_CREDS.get(USERNAME_VS_UNIQUE_ID.get(userName));
        }
        return null;
    }

    /**
     * The values are copied to an array first so that removals do not disturb the loop, and there
     * is a one-second pause between credentials. After an interrupt the flag is restored, so every
     * later sleep throws at once and the remaining credentials are deleted without pauses.
     */
    public static void deleteAllCredentials() {
        synchronized (UNIQUE_ID_VS_CREDS) {
            for (O365Credential credential : UNIQUE_ID_VS_CREDS.values().toArray(new O365Credential[0])) {
                deleteCredentialCache(credential);
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Drops the credentials cached for the account's service account, with their sessions, so
     * the next use signs in again with the account's current settings.
     */
    public static void clearCredentialForAccountID(Long accountId) {
        Office365Handler.clearSessionCacheForAccount(accountId);
    }

    /**
     * Removing the map entries before tearing down sessions keeps new lookups from returning a
     * credential that is being destroyed.
     */
    static void deleteCredentialCache(O365Credential credential) {
        // isDeleted is set by destroyAllSessions, because it returns at once when this flag is
        // already set.
        UNIQUE_ID_VS_CREDS.remove(credential.getUniqueId());
        USERNAME_VS_UNIQUE_ID.remove(credential.getUsername());
        credential.destroyAllSessions();
    }

    /**
     * Unchecked, so callers of getCredentialForUniqueId need not declare it; the message is fixed.
     */
    public static class InvalidCredentialException extends IllegalStateException {
        @Override
        public String getMessage() {
            return "Credential Not Found";
        }
    }

    /**
     * Holds one account's sign-in values and, for each session type, MAX_SESSIONS slots whose ids
     * run from offset to offset plus MAX_SESSIONS minus one.
     */
    public static class O365Credential {
        private Properties creds;
        private Long uniqueId;
        /**
         * The base of this credential's session ids: with uniqueId 2, slot 1 gets id
         * 2·CONST_MULTIPLIER + 1.
         */
        private final Long offset;
        /**
         * Free-form values attached to the credential; a plain HashMap with no locking.
         */
        private HashMap<String, Object> props = new HashMap<>();
        /**
         * Ids of sessions that have succeeded; when creation is not allowed, getFreeSession only
         * hands out slots whose full id is in the matching set.
         */
        private final Set<Long> successExSessions = new HashSet<>();
        private final Set<Long> successMsolSessions = new HashSet<>();
        private final Set<Long> successAzureADSessions = new HashSet<>();
        private final Set<Long> successSkypeSessions = new HashSet<>();
        private boolean isDeleted = false;

        @Override
        public String toString() {
            // Leaves out creds, so logSessionInfo never writes the username or password.
            return "O365Credential{" +
                    "uniqueId=" + uniqueId +
                    ", successExSessions=" + successExSessions +
                    ", successMsolSessions=" + successMsolSessions +
                    ", successAzureADSessions=" + successAzureADSessions +
                    ", successSkypeSessions=" + successSkypeSessions +
                    ", exchangeSession=" + exchangeSession +
                    ", msolSession=" + msolSession +
                    ", azureSession=" + azureSession +
                    ", skypeSession=" + skypeSession +
                    '}';
        }

        /**
         * Slot indices run 0 to 2 for each session type.
         */
        public static final int MAX_SESSIONS = 3;

        // true marks a session slot as free
        private final List<AtomicBoolean> exchangeSession = O365CredentialProvider.getEmptyList(MAX_SESSIONS, true);
        private final List<AtomicBoolean> msolSession = O365CredentialProvider.getEmptyList(MAX_SESSIONS, true);
        private final List<AtomicBoolean> azureSession = O365CredentialProvider.getEmptyList(MAX_SESSIONS, true);
        private final List<AtomicBoolean> skypeSession = O365CredentialProvider.getEmptyList(MAX_SESSIONS, true);

        /**
         * Private and always throwing, so the class can only be built with its values.
         */
        private O365Credential() throws Exception {
            throw new IllegalAccessException("No default constructor for this class");
        }

        /**
         * Properties is a Hashtable, so a null username, password or environment makes put throw
         * NullPointerException.
         */
        public O365Credential(String o365UserName, String o365Password, Long uniqueId, String azureEnvironment) {
            creds = new Properties();
            creds.put("USER_NAME", o365UserName);
            creds.put("PASSWORD", o365Password);
            creds.put("AZURE_ENVIRONMENT", azureEnvironment);
            this.uniqueId = uniqueId;
            this.offset = uniqueId * O365SessionHandler.CONST_MULTIPLIER;
        }

        public boolean isDeleted() {
            return isDeleted;
        }

        public String getUsername() {
            return creds.getProperty("USER_NAME");
        }

        public String getPassword() {
            return creds.getProperty("PASSWORD");
        }

        public String getAzureEnvironment() {
            return creds.getProperty("AZURE_ENVIRONMENT");
        }

        /**
         * Changes the password in place; the id, offset and sessions stay the same.
         */
        public void setPassword(String password) {
            creds.setProperty("PASSWORD", password);
        }

        /**
         * Returns the live Properties object, so changes made through it show up in the getters.
         */
        public Properties getCreds() {
            return creds;
        }

        public Long getUniqueId() {
            return uniqueId;
        }

        public Object setProperty(String property, Object value) {
            return props.put(property, value);
        }

        public Object getProperty(String property) {
            return props.get(property);
        }

        /**
         * Adding an id that is already recorded has no effect.
         */
        void addSuccessSessions(O365SessionHandler.SessionType sessionType, Long sessionId) {
            switch (sessionType) {
                case EXCHANGE:
                    successExSessions.add(sessionId);
                    break;
                case MSOL:
                    successMsolSessions.add(sessionId);
                    break;
                case AZURE:
                    successAzureADSessions.add(sessionId);
                    break;
                case SKYPE:
                    successSkypeSessions.add(sessionId);
                    break;
                default:
                    break;
            }
        }

        /**
         * Drops the id from the success set, so after this getFreeSession without creation rights
         * no longer offers that slot.
         */
        void addFailureSession(O365SessionHandler.SessionType sessionType, Long sessionId) {
            switch (sessionType) {
                case EXCHANGE:
                    successExSessions.remove(sessionId);
                    break;
                case MSOL:
                    successMsolSessions.remove(sessionId);
                    break;
                case AZURE:
                    successAzureADSessions.remove(sessionId);
                    break;
                case SKYPE:
                    successSkypeSessions.remove(sessionId);
                    break;
                default:
                    break;
            }
        }

        boolean hasSuccessfulSessions(O365SessionHandler.SessionType sessionType) {
            switch (sessionType) {
                case EXCHANGE:
                    return !successExSessions.isEmpty();
                case MSOL:
                    return !successMsolSessions.isEmpty();
                case AZURE:
                    return !successAzureADSessions.isEmpty();
                case SKYPE:
                    return !successSkypeSessions.isEmpty();
                default:
                    return false;
            }
        }

        boolean releaseSession(O365SessionHandler.SessionType sessionType, Long sessionId) {
            // Recovers the slot index from a full id: 2·CONST_MULTIPLIER + 1 gives 1. This holds
            // only while the index is below CONST_MULTIPLIER.
            int sessionIndex = (int) (sessionId % O365SessionHandler.CONST_MULTIPLIER);
            switch (sessionType) {
                case EXCHANGE:
                    // Moves the slot from busy back to free; releasing a slot that is already free
                    // makes checkArgument throw IllegalArgumentException, and an index above 2
                    // makes get throw IndexOutOfBoundsException.
                    Preconditions.checkArgument(exchangeSession.get(sessionIndex).compareAndSet(false, true));
                    break;
                case MSOL:
                    Preconditions.checkArgument(msolSession.get(sessionIndex).compareAndSet(false, true));
                    break;
                case AZURE:
                    Preconditions.checkArgument(azureSession.get(sessionIndex).compareAndSet(false, true));
                    break;
                case SKYPE:
                    Preconditions.checkArgument(skypeSession.get(sessionIndex).compareAndSet(false, true));
                    break;
                default:
                    break;
            }
            return false;
        }

        /**
         * Scans slots from index 0 and claims the first eligible free one with compareAndSet(true,
         * false), so two threads never get the same slot; returns -1 when none qualify. Example:
         * slot 0 busy, slot 1 free and recorded as successful, creation not allowed, so the result
         * is offset + 1.
         */
        public long getFreeSession(O365SessionHandler.SessionType sessionType, boolean isAllowedToCreate) {
            switch (sessionType) {
                case EXCHANGE:
                    for (int i = 0; i < O365Credential.MAX_SESSIONS; i++) {
                        // The success sets hold full ids, so the lookup adds offset to the index.
                        if ((isAllowedToCreate || successExSessions.contains((long) i + offset))) {
                            if (exchangeSession.get(i).compareAndSet(true, false)) {
                                return offset + i;
                            }
                        }
                    }
                    break;
                case MSOL:
                    for (int i = 0; i < O365Credential.MAX_SESSIONS; i++) {
                        if ((isAllowedToCreate || successMsolSessions.contains((long) i + offset))) {
                            if (msolSession.get(i).compareAndSet(true, false)) {
                                return offset + i;
                            }
                        }
                    }
                    break;
                case AZURE:
                    for (int i = 0; i < O365Credential.MAX_SESSIONS; i++) {
                        if ((isAllowedToCreate || successAzureADSessions.contains((long) i + offset))) {
                            if (azureSession.get(i).compareAndSet(true, false)) {
                                return offset + i;
                            }
                        }
                    }
                    break;
                case SKYPE:
                    for (int i = 0; i < O365Credential.MAX_SESSIONS; i++) {
                        if ((isAllowedToCreate || successSkypeSessions.contains((long) i + offset))) {
                            if (skypeSession.get(i).compareAndSet(true, false)) {
                                return offset + i;
                            }
                        }
                    }
                    break;
                default:
                    return -1L;
            }
            return -1L;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality rests on uniqueId alone, so two credentials for one username but with
            // different ids are not equal.
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            if (obj instanceof O365Credential) {
                return ((O365Credential) obj).uniqueId.equals(uniqueId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Agrees with equals; an id above the int range wraps, which only costs spread, not
            // correctness.
            return uniqueId.intValue();
        }

        /**
         * Only slots that are free at this moment are claimed and torn down, and busy slots are
         * skipped. Each claimed slot stays false afterwards, so getFreeSession can never hand it
         * out again.
         */
        public void destroyAllSessions() {
            if (isDeleted()) {
                return;
            } else {
                isDeleted = true;
            }
            for (O365SessionHandler.SessionType sessionType : O365SessionHandler.SessionType.values()) {
                for (int i = 0; i < O365Credential.MAX_SESSIONS; i++) {
                    switch (sessionType) {
                        case EXCHANGE:
                            if (exchangeSession.get(i).compareAndSet(true, false)) {
                                PSNativeHandler.removeExchangeRunSpaceCache(this, offset + i, new NativeException());
                            }
                            break;
                        case MSOL:
                            if (msolSession.get(i).compareAndSet(true, false)) {
                                PSNativeHandler.removeMSOnlineRunSpaceCache(this, offset + i, new NativeException());
                            }
                            break;
                        case AZURE:
                            if (azureSession.get(i).compareAndSet(true, false)) {
                                PSNativeHandler.removeAzureADRunSpaceCache(this, offset + i, new NativeException());
                            }
                            break;
                        case SKYPE:
                            if (skypeSession.get(i).compareAndSet(true, false)) {
                                PSNativeHandler.removeSkypeRunSpaceCache(this, offset + i, new NativeException());
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each slot gets its own AtomicBoolean so that slots flip independently; all start at
     * defaultValue.
     */
    private static List<AtomicBoolean> getEmptyList(int size, boolean defaultValue) {
        List<AtomicBoolean> session = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            session.add(new AtomicBoolean(defaultValue));
        }
        return session;
    }

    /**
     * The shared throttle clock for logSessionInfo; plain static, with no locking.
     */
    private static long lastPrint = System.currentTimeMillis();

    public static void logSessionInfo(boolean isNotFrequent) {
        // True forces a log. Otherwise it logs only when more than 15 minutes have passed: at 10
        // minutes nothing happens, at 16 minutes it logs and resets the clock.
        if (isNotFrequent || TimeUnit.MINUTES.toMillis(15) < System.currentTimeMillis() - lastPrint) {
            lastPrint = System.currentTimeMillis();
            Logger logger = Logger.getLogger("O365Logger");
            // Iterates a live, weakly consistent view, so credentials added or removed meanwhile
            // may or may not appear.
            for (O365Credential credential : UNIQUE_ID_VS_CREDS.values()) {
                logger.info("Session Info :" + credential.toString());
            }
        }
    }
}
