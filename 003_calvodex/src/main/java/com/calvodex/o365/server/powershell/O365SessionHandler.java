/*
 * Manages O365 credentials and the sessions acquired with them. The static update and delete
 * methods go through O365CredentialProvider: when any compared value differs, an update deletes
 * the old cached credential and then gets or creates one from the new values. SessionInfo records,
 * for each SessionType, the session id acquired for one credential. It refuses reads and additions
 * once it is released or its credential reports deleted, and it hands its ids back to the
 * credential at most once. Table is a two-level map from a row key to a concurrent column map, and
 * SynchronizedTable wraps another Table and runs each call under its own monitor.
 */
package com.calvodex.o365.server.powershell;

import com.google.common.base.Preconditions;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365SessionHandler {
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Looks up the stored credential by uniqueId and passes its current username and password as
     * the old values to the six-argument overload. The caller's account, config, password and
     * domain are passed as the new values.
     */
    public static void updateO365Account(Long uniqueId, String accountName, String configName, String password, String domainName) {
        O365CredentialProvider.O365Credential credential = O365CredentialProvider.getCredentialForUniqueId(uniqueId);
        updateO365Account(credential.getUsername(), credential.getPassword(), configName, accountName, password, domainName);
    }

    /**
     * Returns the credential for the values being kept. If any of the three compared pairs differ,
     * the old account's cached credential is deleted first and the new values are fetched or
     * created. When all three match, nothing is deleted and the old values are fetched or created.
     */
    public static O365CredentialProvider.O365Credential updateO365Account(String accountName, String password, String configName, String newAccountName, String newPassword, String newDomainName) {
        if (!accountName.equals(newAccountName) || !password.equals(newPassword) || !configName.equals(newDomainName)) {
            deleteO365Account(accountName);
        }
        else {
            return O365CredentialProvider.getO365CredentialOrCreate(accountName, password, configName);
        }
        return O365CredentialProvider.getO365CredentialOrCreate(newAccountName, newPassword, newDomainName);
    }

    /**
     * Does nothing when no credential is cached under the name, so deleting an unknown or already
     * deleted account is a no-op.
     */
    public static void deleteO365Account(String accountName) {
        O365CredentialProvider.O365Credential credential = O365CredentialProvider.getCredentialForUserName(accountName);
        if(credential != null) {
            deleteO365Account(credential);
        }
    }

    /**
     * Goes straight to the provider's cache removal, skipping the name lookup of the overload
     * above.
     */
    public static void deleteO365Account(O365CredentialProvider.O365Credential credential) {
        O365CredentialProvider.deleteCredentialCache(credential);
    }

    /**
     * Sentinel id meaning no session was free. addSessionId rejects it, so it is never stored as a
     * real session id.
     */
    final static long SESSIONS_ARE_BUSY = -1L;
    final static Long CONST_MULTIPLIER = 1000L;

    /**
     * Each constant carries a fixed integer code, and LOOKUP maps the code back to the constant.
     */
    public enum SessionType {
        EXCHANGE(0),
        MSOL(1),
        AZURE(2),
        SKYPE(3),
        RESTAPI(4);

        private static final Map<Integer, SessionType> LOOKUP = new HashMap<Integer, SessionType>();

        static {
            // Filled once during enum class initialization, after all constants exist. The codes 0
            // to 4 are distinct, so no entry overwrites another.
            for (SessionType s : values()) {
                LOOKUP.put(s.getSessionType(), s);
            }
        }

        int type;

        SessionType(int type) {
            this.type = type;
        }
        /**
         * Returns null for a code with no constant, such as 5 or -1.
         */
        public static SessionType getSessionType(int type) {
            return LOOKUP.get(type);
        }
        public int getSessionType() {
            return type;
        }
    }


    /**
     * Holds at most one session id per SessionType for a single credential, because EnumMap keys
     * are unique.
     */
    public static class SessionInfo {
        public O365CredentialProvider.O365Credential credential;
        EnumMap<SessionType, Long> acquiredSessions = new EnumMap<SessionType, Long>(SessionType.class);
        /**
         * Atomic so that the compareAndSet in releaseSession lets exactly one caller perform the
         * release, whether that caller is ordinary code or finalize().
         */
        private AtomicBoolean isReleased = new AtomicBoolean(false);

        SessionInfo(O365CredentialProvider.O365Credential credential) {
            this.credential = credential;
        }

        /**
         * The checks run in order: not released, type not yet present, not the busy sentinel,
         * credential not deleted. Each failure throws Guava's IllegalStateException or
         * IllegalArgumentException before anything is stored. The id is returned unchanged.
         */
        Long addSessionId(SessionType type, Long sessionId) {
            Preconditions.checkState(!isReleased.get());
            Preconditions.checkState(!acquiredSessions.containsKey(type), "Already contains the session");
            // A null sessionId fails here with a NullPointerException, because it is unboxed for
            // the comparison with the long sentinel.
            Preconditions.checkArgument(sessionId != SESSIONS_ARE_BUSY, "Invalid session");
            Preconditions.checkState(!credential.isDeleted(), "Credentials changed");
            acquiredSessions.put(type, sessionId);
            return sessionId;
        }

        /**
         * Throws instead of returning null for a type that was never added, so callers check
         * hasSession first.
         */
        public Long getSessionId(SessionType type) {
            Preconditions.checkState(!isReleased.get());
            Preconditions.checkState(!credential.isDeleted(), "Credentials changed");
            Preconditions.checkState(acquiredSessions.containsKey(type), "Session is not acquired yet!");
            return acquiredSessions.get(type);
        }

        public boolean isEmpty() {
            return acquiredSessions.isEmpty();
        }

        /**
         * Returns true when called with no types, because the loop has nothing to reject.
         */
        public boolean hasAllSessions(SessionType... types) {
            for (SessionType type : types) {
                if (!acquiredSessions.containsKey(type)) {
                    return false;
                }
            }
            return true;
        }

        public boolean hasSession(SessionType type) {
            return acquiredSessions.containsKey(type);
        }

        /**
         * A failure to release one session is logged, and the loop continues so the remaining ids
         * are still handed back. The map is not cleared, so hasSession and isEmpty keep reporting
         * the old entries, while getSessionId and addSessionId throw.
         */
        public void releaseSession() {
            // Release only once, even if called again or from finalize()
            if (isReleased.compareAndSet(false, true)) {
                for (Map.Entry<SessionType, Long> acquiredEntry : acquiredSessions.entrySet()) {
                    try {
                        credential.releaseSession(acquiredEntry.getKey(), acquiredEntry.getValue());
                    } catch (Exception e) {
                        logger.log(Level.INFO, e.getMessage(), e);
                    }
                }
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Returns sessions that no caller released when the garbage collector finalizes the
            // object. After an explicit release, the isReleased flag makes this call a no-op.
            releaseSession();
            super.finalize();
        }

        /**
         * Checks only the credential, so a released SessionInfo still counts as valid.
         */
        public boolean isValid() {
            return !credential.isDeleted();
        }

        @Override
        public String toString() {
            return "SessionInfo{" +
                    acquiredSessions +
                    '}';
        }
    }

    /**
     * Rows live in a plain HashMap and columns in ConcurrentHashMap instances. Concurrent changes
     * to rows rely on the SynchronizedTable wrapper.
     */
    static public class Table <R, C, V>{
        public Map<R, ConcurrentHashMap<C, V>> tableMap = new HashMap<>();

        /**
         * The wrapper delegates to this same Table, so a change made through either object is seen
         * by both.
         */
        public SynchronizedTable<R, C, V> synchronizedTable() {
            return new SynchronizedTable<>(this);
        }

        public boolean hasRow(R rowKey) {
            return getRow(rowKey) != null;
        }

        public Map<C, V> getRow(R rowKey) {
            return tableMap.get(rowKey);
        }

        public Map<C, V> removeRow(R rowKey) {
            Objects.requireNonNull(rowKey);
            return tableMap.remove(rowKey);
        }

        public V get(R row, C column) {
            Objects.requireNonNull(row);
            Objects.requireNonNull(column);
            ConcurrentHashMap<C, V> columns = (ConcurrentHashMap<C, V>) getRow(row);
            if (columns == null) {
                return null;
            }
            return columns.get(column);
        }

        /**
         * A null value removes the column instead of being stored, because ConcurrentHashMap
         * rejects null values. The row map is still created: put("a", "x", null) on an empty table
         * leaves row "a" present but empty, so hasRow("a") is true. Returns the value passed in,
         * not the previous value.
         */
        public V put(R row, C column, V value) {
            Objects.requireNonNull(row);
            Objects.requireNonNull(column);
            ConcurrentHashMap<C, V> columns = (ConcurrentHashMap<C, V>) getRow(row);
            if (columns == null) {
                columns = new ConcurrentHashMap<>();
                tableMap.put(row, columns);
            }
            if (value != null) {
                columns.put(column, value);
            }
            else {
                columns.remove(column);
            }
            return value;
        }

        public boolean hasValueAt(R row, C column) {
            // The containsKey test runs first, so an absent row returns false instead of
            // dereferencing a null row.
            return tableMap.containsKey(row) && getRow(row).containsKey(column);
        }


        public V remove(R row, C column) {
            Objects.requireNonNull(row);
            Objects.requireNonNull(column);
            ConcurrentHashMap<C, V> columns = (ConcurrentHashMap<C, V>) getRow(row);
            if (columns == null) {
                return null;
            }
            return columns.remove(column);
        }

        public Iterator<Map.Entry<R, ConcurrentHashMap<C, V>>> getRowIterator() {
            return tableMap.entrySet().iterator();
        }

        /**
         * An unknown key gets an empty row created and stored, so hasRow reports true for it
         * afterwards.
         */
        public Iterator<Map.Entry<C, V>> getColumnIterator(R rowKey) {
            ConcurrentHashMap<C, V> columns = (ConcurrentHashMap<C, V>) getRow(rowKey);
            if (columns == null) {
                columns = new ConcurrentHashMap<>();
                tableMap.put(rowKey, columns);
            }
            return columns.entrySet().iterator();
        }

        /**
         * Walks each row, then each column in it. Adding or removing rows from the consumer can
         * make the HashMap iterator throw ConcurrentModificationException.
         */
        public void forEach(EntryConsumer<R, C, V> consumer) {
            for(Map.Entry<R, ConcurrentHashMap<C, V>> rowEntry: tableMap.entrySet()) {
                for(Map.Entry<C, V> columnEntry: rowEntry.getValue().entrySet()) {
                    consumer.entry(rowEntry.getKey(), columnEntry.getKey(), columnEntry.getValue());
                }
            }
        }

        public interface EntryConsumer <R, C, V>  {
            void entry(R rowKey, C columnKey, V value);
        }

        @Override
        public String toString() {
            return tableMap.toString();
        }
    }

    /**
     * Each override locks mutex and delegates to the wrapped table, so two calls through the same
     * wrapper never interleave. Calls made directly on the wrapped table bypass this lock.
     */
    public static class SynchronizedTable <R, C, V> extends Table<R, C, V> {
        final Object mutex;
        private Table<R, C, V> table;

        public SynchronizedTable(Table<R, C, V> rcvTable) {
            this.table = rcvTable;
            // Because the lock is the wrapper itself, outside code can synchronize on the wrapper
            // to make a sequence of calls atomic; the monitor is reentrant.
            mutex = this;
        }

        @Override
        public boolean hasRow(R rowKey) {
            synchronized (mutex) {
                return table.getRow(rowKey) != null;
            }
        }

        @Override
        public Map<C, V> getRow(R rowKey) {
            synchronized (mutex) {
                return table.getRow(rowKey);
            }
        }

        @Override
        public Map<C, V> removeRow(R rowKey) {
            synchronized (mutex) {
                return table.removeRow(rowKey);
            }
        }

        @Override
        public V get(R row, C column) {
            synchronized (mutex) {
                return table.get(row, column);
            }
        }

        @Override
        public V put(R row, C column, V value) {
            synchronized (mutex) {
                return table.put(row, column, value);
            }
        }

        @Override
        public boolean hasValueAt(R row, C column) {
            synchronized (mutex) {
                return table.hasValueAt(row, column);
            }
        }


        @Override
        public V remove(R row, C column) {
            synchronized (mutex) {
                return table.remove(row, column);
            }
        }

        @Override
        public Iterator<Map.Entry<R, ConcurrentHashMap<C, V>>> getRowIterator() {
            // The iterator is handed out after the lock is released, so walking it is covered only
            // if the caller holds the wrapper's monitor around the loop.
            synchronized (mutex) {
                return table.getRowIterator();
            }
        }

        @Override
        public Iterator<Map.Entry<C, V>> getColumnIterator(R rowKey) {
            synchronized (mutex) {
                return table.getColumnIterator(rowKey);
            }
        }

        @Override
        public void forEach(EntryConsumer<R, C, V> consumer) {
            // The whole walk, including every consumer call, runs while mutex is held.
            synchronized (mutex) {
                table.forEach(consumer);
            }
        }

        @Override
        public String toString() {
            synchronized (mutex) {
                return table.toString();
            }
        }
    }

}
