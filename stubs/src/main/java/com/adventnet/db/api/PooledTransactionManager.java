// Part of the stand-in for the application framework's persistence layer (not served by any
// registry): the TransactionManager that DataAccess.getTransactionManager hands out. A
// transaction is one pooled connection bound to the thread with auto-commit off; every
// connection the thread takes from RelationalAPI meanwhile is that one. Nested begin is refused.
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public final class PooledTransactionManager implements TransactionManager {

    private static final Logger LOGGER = Logger.getLogger(PooledTransactionManager.class.getName());

    private final ConnectionPool pool;
    private final ThreadLocal<Tx> current = new ThreadLocal<>();

    PooledTransactionManager(ConnectionPool pool) {
        this.pool = pool;
    }

    private final class Tx implements Transaction {
        final Connection connection;
        boolean rollbackOnly;
        int status = Status.STATUS_ACTIVE;
        final List<Synchronization> synchronizations = new ArrayList<>();

        Tx(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            finish(this, true);
        }

        @Override
        public void rollback() throws SystemException {
            finish(this, false);
        }

        /**
         * Neither method enlists anything: JTA's enlistResource and delistResource hand an XA
         * resource to the transaction, but here both ignore the resource and return false, so
         * nothing beyond the one pooled JDBC connection joins the transaction.
         */
        @Override
        public boolean delistResource(XAResource resource, int flag) {
            return false;
        }

        @Override
        public boolean enlistResource(XAResource resource) {
            return false;
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public void registerSynchronization(Synchronization sync) {
            synchronizations.add(sync);
        }

        @Override
        public void setRollbackOnly() {
            rollbackOnly = true;
            status = Status.STATUS_MARKED_ROLLBACK;
        }
    }

    @Override
    public void begin() throws NotSupportedException, SystemException {
        if (current.get() != null) {
            throw new NotSupportedException("A transaction is already running on this thread");
        }
        try {
            Connection c = pool.takePhysical();
            c.setAutoCommit(false);
            current.set(new Tx(c));
            pool.bindTransaction(c);
        } catch (SQLException e) {
            SystemException se = new SystemException("Cannot start a transaction: " + e.getMessage());
            se.initCause(e);
            throw se;
        }
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException,
            IllegalStateException, SystemException {
        Tx tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction on this thread");
        }
        finish(tx, true);
    }

    @Override
    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        Tx tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction on this thread");
        }
        finish(tx, false);
    }

    private void finish(Tx tx, boolean commit) throws SystemException {
        boolean rolledBack = !commit || tx.rollbackOnly;
        for (Synchronization s : tx.synchronizations) {
            s.beforeCompletion();
        }
        try {
            if (rolledBack) {
                tx.connection.rollback();
                tx.status = Status.STATUS_ROLLEDBACK;
            } else {
                tx.connection.commit();
                tx.status = Status.STATUS_COMMITTED;
            }
        } catch (SQLException e) {
            try {
                tx.connection.rollback();
            } catch (SQLException e2) {
                LOGGER.log(Level.FINE, "Rollback after a failed commit failed", e2);
            }
            tx.status = Status.STATUS_ROLLEDBACK;
            SystemException se = new SystemException("Ending the transaction failed: " + e.getMessage());
            se.initCause(e);
            throw se;
        } finally {
            if (current.get() == tx) {
                current.remove();
                pool.bindTransaction(null);
            }
            pool.release(tx.connection);
            for (Synchronization s : tx.synchronizations) {
                s.afterCompletion(tx.status);
            }
        }
        // When a commit ends in rollback because setRollbackOnly was called, this throws
        // IllegalStateException, after the rollback and the afterCompletion calls. JTA's commit
        // throws RollbackException in that case.
        if (commit && rolledBack) {
            throw new IllegalStateException("The transaction was marked for rollback and was rolled back");
        }
    }

    @Override
    public int getStatus() {
        Tx tx = current.get();
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.status;
    }

    @Override
    public Transaction getTransaction() {
        return current.get();
    }

    @Override
    public void resume(Transaction transaction) throws InvalidTransactionException, IllegalStateException {
        if (!(transaction instanceof Tx)) {
            throw new InvalidTransactionException("Not a transaction of this manager");
        }
        if (current.get() != null) {
            throw new IllegalStateException("A transaction is already running on this thread");
        }
        current.set((Tx) transaction);
        pool.bindTransaction(((Tx) transaction).connection);
    }

    @Override
    public void setRollbackOnly() throws IllegalStateException {
        Tx tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction on this thread");
        }
        tx.setRollbackOnly();
    }

    @Override
    public void setTransactionTimeout(int seconds) {
        // Statements run without a transaction time limit.
    }

    @Override
    public Transaction suspend() {
        Tx tx = current.get();
        if (tx != null) {
            current.remove();
            pool.bindTransaction(null);
        }
        return tx;
    }
}
