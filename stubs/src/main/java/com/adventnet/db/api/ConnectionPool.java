// Part of the stand-in for the application framework's RelationalAPI (not served by any
// registry): a small pool of PostgreSQL connections. Settings come from server.properties on
// the class path (db.url, db.user, db.password); a system property of the same name wins.
// Connections handed out return to the pool on close(). While the thread runs a transaction
// (see PooledTransactionManager) every connection it asks for is the transaction's own, and
// closing it leaves it open.
package com.adventnet.db.api;

import com.adventnet.mfw.Starter;
import com.zoho.cp.LogicalConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConnectionPool {

    private static final Logger LOGGER = Logger.getLogger(ConnectionPool.class.getName());
    private static final int MAX_IDLE = 10;
    private static final long VALIDATE_AFTER_MS = 30000L;

    private final String url;
    private final Properties info = new Properties();
    private final Deque<Idle> idle = new ArrayDeque<>();
    private final ThreadLocal<Connection> transactionConnection = new ThreadLocal<>();

    private static final class Idle {
        final Connection connection;
        final long since;

        Idle(Connection connection) {
            this.connection = connection;
            this.since = System.currentTimeMillis();
        }
    }

    ConnectionPool() {
        url = Starter.getSetting("db.url");
        if (url == null) {
            throw new IllegalStateException("No db.url in server.properties or the system properties");
        }
        String user = Starter.getSetting("db.user");
        String password = Starter.getSetting("db.password");
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        // Text parameters are typed by the server, so a text value can fill a number or date column.
        info.setProperty("stringtype", "unspecified");
    }

    String getURL() {
        return url;
    }

    /** A connection of the pool, or the thread's transaction connection. */
    Connection getConnection() throws SQLException {
        Connection tx = transactionConnection.get();
        if (tx != null) {
            return wrap(tx, false);
        }
        return wrap(takePhysical(), true);
    }

    Connection takePhysical() throws SQLException {
        while (true) {
            Idle entry;
            synchronized (idle) {
                entry = idle.pollFirst();
            }
            if (entry == null) {
                return DriverManager.getConnection(url, info);
            }
            if (System.currentTimeMillis() - entry.since < VALIDATE_AFTER_MS || entry.connection.isValid(2)) {
                return entry.connection;
            }
            closeQuietly(entry.connection);
        }
    }

    void release(Connection physical) {
        try {
            if (physical.isClosed()) {
                return;
            }
            if (!physical.getAutoCommit()) {
                physical.rollback();
                physical.setAutoCommit(true);
            }
            if (physical.isReadOnly()) {
                physical.setReadOnly(false);
            }
        } catch (SQLException e) {
            closeQuietly(physical);
            return;
        }
        synchronized (idle) {
            if (idle.size() < MAX_IDLE) {
                idle.addFirst(new Idle(physical));
                return;
            }
        }
        closeQuietly(physical);
    }

    static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            LOGGER.log(Level.FINE, "Closing a connection failed", e);
        }
    }

    /** Closes the connections waiting in the pool. */
    void closeIdle() {
        synchronized (idle) {
            for (Idle i : idle) {
                closeQuietly(i.connection);
            }
            idle.clear();
        }
    }

    void bindTransaction(Connection physical) {
        if (physical == null) {
            transactionConnection.remove();
        } else {
            transactionConnection.set(physical);
        }
    }

    private Connection wrap(Connection physical, boolean pooled) {
        State state = new State(physical, pooled);
        Connection proxy = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, new Handle(state));
        if (pooled) {
            // A connection dropped without close() goes back to the pool when it is collected.
            CLEANER.register(proxy, state);
        }
        // handed out as the framework's LogicalConnection, whose close() closes the proxy
        return new LogicalConnection(proxy);
    }

    private static final java.lang.ref.Cleaner CLEANER = java.lang.ref.Cleaner.create();

    /** What a handed-out connection holds; returns the connection to the pool once. */
    private final class State implements Runnable {
        final Connection physical;
        final boolean pooled;
        private boolean closed;

        State(Connection physical, boolean pooled) {
            this.physical = physical;
            this.pooled = pooled;
        }

        synchronized boolean isClosed() {
            return closed;
        }

        @Override
        public synchronized void run() {
            if (!closed) {
                closed = true;
                if (pooled) {
                    release(physical);
                }
            }
        }
    }

    private final class Handle implements InvocationHandler {
        private final State state;
        private final Connection physical;
        private final boolean pooled;

        Handle(State state) {
            this.state = state;
            this.physical = state.physical;
            this.pooled = state.pooled;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            switch (name) {
                case "close":
                    state.run();
                    return null;
                case "isClosed":
                    return state.isClosed() || physical.isClosed();
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "PooledConnection[" + physical + (state.isClosed() ? ", closed" : "") + "]";
                default:
                    break;
            }
            if (state.isClosed()) {
                throw new SQLException("The connection is closed");
            }
            if (!pooled && ("commit".equals(name) || "rollback".equals(name) && (args == null || args.length == 0)
                    || "setAutoCommit".equals(name))) {
                // The transaction manager ends the transaction, not its users.
                return null;
            }
            try {
                return method.invoke(physical, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
