/*
 * Manages Office 365 accounts and the remote sessions opened under them. The static update and
 * delete methods hand credential creation, lookup and removal to O365CredentialProvider.
 * SessionInfo records, for one credential, the session id acquired for each SessionType and later
 * hands them all back to that credential exactly once. Table is a generic two-level map (row key
 * to a concurrent column map), and SynchronizedTable wraps a Table so each of its operations runs
 * under one lock.
 */
package com.calvodex.o365.server.powershell;

import com.google.common.base.Preconditions;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365SessionHandler {
	
	public enum SessionType {
		EXCHANGE(0), MSOL(1), AZURE(2), SKYPE(3), RESTAPI(4);

		/**
		 * Filled by the static block below, which runs after every constant is built, so values()
		 * is complete; it maps each numeric code back to its constant.
		 */
		private static final Map<Integer, SessionType> LOOKUP = new HashMap<Integer, SessionType>();
		
		static {
	        for (SessionType s : values()) {
	            LOOKUP.put(s.getSessionType(), s);
	        }
	    }
		
		int type;
		
		SessionType(int type) {
			this.type = type;
		}
		/**
		 * Returns null for a code with no constant, e.g. 7.
		 */
		public static SessionType getSessionType(int type) {
	        return LOOKUP.get(type);
	    }
		public int getSessionType() {
			return type;
		}
	}
	static final Long CONST_MULTIPLIER = 1000L;
	/**
	 * Marker value that addSessionId refuses as a session id.
	 */
	static final long SESSIONS_ARE_BUSY = -1L;
	private static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * The credential stored under profileId supplies the old name and password; a null result from
	 * the lookup fails with NullPointerException when its username is read.
	 */
	public static void updateO365Account(Long profileId, String profileNewName, String oldEnvironment, String profileNewPassword, String environment) {
		O365Credential o365Credential = O365CredentialProvider.getCredentialForUniqueId(profileId);
		updateO365Account(o365Credential.getUsername(), o365Credential.getPassword(), oldEnvironment, profileNewName, profileNewPassword, environment);
	}
		
	public static O365Credential updateO365Account(String profileName, String profileOldPassword, String oldEnvironment, String profileNewName, String profileNewPassword, String environment) {
		// Only when name, password and environment are all unchanged is the existing credential
		// reused (or created if absent). Any difference, e.g. only a new password, deletes the old
		// name's credential and then gets or creates one for the new values.
		if(profileName.equals(profileNewName) && profileOldPassword.equals(profileNewPassword) && oldEnvironment.equals(environment)) {
			return O365CredentialProvider.getO365CredentialOrCreate(profileName, profileOldPassword, oldEnvironment);
		}
		else {
			deleteO365Account(profileName);
			return O365CredentialProvider.getO365CredentialOrCreate(profileNewName, profileNewPassword, environment);
		}
	}
	
	public static void deleteO365Account(String profileName) {
		// An unknown name gives null and nothing is deleted.
		O365Credential o365Credential = O365CredentialProvider.getCredentialForUserName(profileName);
		if(o365Credential != null) {
			deleteO365Account(o365Credential);
		}
	}

	public static void deleteO365Account(O365Credential credential) {
		O365CredentialProvider.deleteCredentialCache(credential);
	}
	public static class SessionInfo {
		public O365Credential credential;
		/**
		 * Holds at most one session id per SessionType; addSessionId rejects a second id for the
		 * same type.
		 */
		EnumMap<SessionType, Long> acquiredSessions = new EnumMap<SessionType, Long>(SessionType.class);
		/**
		 * Set once by releaseSession; after that addSessionId and getSessionId throw
		 * IllegalStateException.
		 */
		private AtomicBoolean isReleased = new AtomicBoolean(false);

		SessionInfo(O365Credential credential) {
			this.credential = credential;
		}

		Long addSessionId(SessionType type, Long sessionId) {
			// The checks run in this order, so a released SessionInfo reports that before a
			// duplicate type or a bad id. A null sessionId throws NullPointerException when
			// unboxed for the comparison with -1.
			Preconditions.checkState(!isReleased.get());
			Preconditions.checkState(!acquiredSessions.containsKey(type), "Already contains the session");
			Preconditions.checkArgument(sessionId != SESSIONS_ARE_BUSY, "Invalid session");
			Preconditions.checkState(!credential.isDeleted(), "Credentials changed");
			acquiredSessions.put(type, sessionId);
			return sessionId;
		}

		public Long getSessionId(SessionType type) {
			Preconditions.checkState(!isReleased.get());
			Preconditions.checkState(!credential.isDeleted(), "Credentials changed");
			// Asking for a type that was never added throws instead of returning null.
			Preconditions.checkState(acquiredSessions.containsKey(type), "Session is not acquired yet!");
			return acquiredSessions.get(type);
		}

		public boolean isEmpty() {
			return acquiredSessions.isEmpty();
		}

		/**
		 * With no arguments this returns true.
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

		public void releaseSession() {
			// compareAndSet lets only the first caller, from code or from finalize, release the
			// sessions.
			if (isReleased.compareAndSet(false, true)) {
				for (Entry<SessionType, Long> entry : acquiredSessions.entrySet()) {
					try {
						credential.releaseSession(entry.getKey(), entry.getValue());
					} catch (Exception e) {
						logger.log(Level.INFO, e.getMessage(), e);
					}
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			releaseSession();
			super.finalize();
		}

		/**
		 * Becomes false once the credential is deleted, after which getSessionId and addSessionId
		 * throw.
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

	public static class Table<R, C, V> {
		/**
		 * The outer map is a plain HashMap; only each row's column map is concurrent.
		 */
		public Map<R, ConcurrentHashMap<C, V>> tableMap = new HashMap<R, ConcurrentHashMap<C, V>>();

		public SynchronizedTable<R, C, V> synchronizedTable() {
			return new SynchronizedTable<R, C, V>(this);
		}

		public boolean hasRow(R rowKey) {
			return this.getRow(rowKey) != null;
		}

		public Map<C, V> getRow(R rowKey) {
			return tableMap.get(rowKey);
		}

		public Map<C, V> removeRow(R rowKey) {
			Objects.requireNonNull(rowKey);
			return tableMap.remove(rowKey);
		}

		public V get(R rowKey, C columnKey) {
			Objects.requireNonNull(rowKey);
			Objects.requireNonNull(columnKey);

			ConcurrentHashMap<C, V> row = (ConcurrentHashMap<C, V>) this.getRow(rowKey);

			if (row == null) {
				return null;
			} else {
				return row.get(columnKey);
			}
		}

		/**
		 * A null value removes the column instead of storing it, yet a missing row is still
		 * created first, so put(r, c, null) leaves an empty row for r. The value passed in is
		 * returned, not the previous one.
		 */
		public V put(R rowKey, C columnKey, V value) {
			Objects.requireNonNull(rowKey);
			Objects.requireNonNull(columnKey);


			ConcurrentHashMap<C, V> row = (ConcurrentHashMap<C, V>) this.getRow(rowKey);

			if (row == null) {
				row = new ConcurrentHashMap<>();
				tableMap.put(rowKey, row);
			}

			if (value != null) {
				row.put(columnKey, value);
			} else {
				row.remove(columnKey);
			}
			return value;
		}

		public boolean hasValueAt(R rowKey, C columnKey) {
			// containsKey on the row guards against a missing row, so a missing row gives false
			// and not an exception.
			return tableMap.containsKey(rowKey) && getRow(rowKey).containsKey(columnKey);
		}

		public V remove(R rowKey, C columnKey) {
			Objects.requireNonNull(rowKey);
			Objects.requireNonNull(columnKey);

			ConcurrentHashMap<C, V> row = (ConcurrentHashMap<C, V>) this.getRow(rowKey);
			if (row == null) {
				return null;
			} else {
				return row.remove(columnKey);
			}
		}

		public Iterator<Map.Entry<R, ConcurrentHashMap<C, V>>> getRowIterator() {
			return tableMap.entrySet().iterator();
		}

		/**
		 * Like put, this creates and stores an empty row for an unknown key, so afterwards
		 * hasRow(rowKey) is true.
		 */
		public Iterator<Map.Entry<C, V>> getColumnIterator(R rowKey) {
			ConcurrentHashMap<C, V> row = (ConcurrentHashMap<C, V>) this.getRow(rowKey);
			if (row == null) {
				row = new ConcurrentHashMap<C, V>();
				tableMap.put(rowKey, row);
			}
			return row.entrySet().iterator();
		}

		/**
		 * Visits every cell row by row; rows with no columns produce no calls.
		 */
		public void forEach(EntryConsumer<R, C, V> entryConsumer) {
			for (Entry<R, ConcurrentHashMap<C, V>> rows : tableMap.entrySet()) {
				for (Entry<C, V> column : rows.getValue().entrySet()) {
					entryConsumer.entry(rows.getKey(), column.getKey(), column.getValue());
				}
			}
		}

		@Override
		public String toString() {
			return tableMap.toString();
		}

		public interface EntryConsumer<R, C, V> {
			public void entry(R rowKey, C columnKey, V value);
		}
	}

	public static class SynchronizedTable<RR, CC, VV> extends Table<RR, CC, VV> {

		/**
		 * The lock is the wrapper itself, so callers can synchronize on it to group several calls.
		 * Calls made directly on the wrapped Table do not take this lock.
		 */
		final Object mutex;
		private Table<RR, CC, VV> table;

		public SynchronizedTable(Table<RR, CC, VV> table) {
			this.table = table;
			mutex = this;
		}

		@Override
		public boolean hasRow(RR rowKey) {
			synchronized (mutex) {
				return table.getRow(rowKey) != null;
			}
		}

		@Override
		public Map<CC, VV> getRow(RR rowKey) {
			synchronized (mutex) {
				return table.getRow(rowKey);
			}
		}

		@Override
		public Map<CC, VV> removeRow(RR rowKey) {
			synchronized (mutex) {
				return table.removeRow(rowKey);
			}
		}

		@Override
		public VV get(RR rowKey, CC columnKey) {
			synchronized (mutex) {
				return table.get(rowKey, columnKey);
			}
		}

		@Override
		public VV put(RR rowKey, CC columnKey, VV value) {
			synchronized (mutex) {
				return table.put(rowKey, columnKey, value);
			}
		}

		@Override
		public boolean hasValueAt(RR rowKey, CC columnKey) {
			synchronized (mutex) {
				return table.hasValueAt(rowKey, columnKey);
			}
		}

		@Override
		public VV remove(RR rowKey, CC columnKey) {
			synchronized (mutex) {
				return table.remove(rowKey, columnKey);
			}
		}

		@Override
		public Iterator<Map.Entry<RR, ConcurrentHashMap<CC, VV>>> getRowIterator() {
			// Only the creation of the iterator happens under the lock; stepping through it
			// happens after the lock is released.
			synchronized (mutex) {
				return table.getRowIterator();
			}
		}

		@Override
		public Iterator<Map.Entry<CC, VV>> getColumnIterator(RR rowKey) {
			synchronized (mutex) {
				return table.getColumnIterator(rowKey);
			}
		}

		@Override
		public void forEach(EntryConsumer<RR, CC, VV> entryConsumer) {
			// The consumer runs while the lock is held, so other threads' calls on this wrapper
			// wait until the whole walk ends.
			synchronized (mutex) {
				table.forEach(entryConsumer);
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
