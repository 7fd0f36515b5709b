// Stand-in for the persistence library's DataAccess, which cannot be had: deletes rows and hands
// out a transaction manager over the JDBC connection that this thread uses for H2.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class DataAccess {

    private static final TransactionManager TRANSACTION_MANAGER = new TransactionManager() {
        private SystemException failure(SQLException e) {
            SystemException failure = new SystemException(e.getMessage());
            failure.initCause(e);
            return failure;
        }

        private Connection connection() throws SystemException {
            try {
                return RelationalAPI.getInstance().getThreadConnection();
            } catch (SQLException e) {
                throw failure(e);
            }
        }

        private void end(boolean commit) throws SystemException {
            Connection conn = connection();
            try {
                if (conn.getAutoCommit()) {
                    throw new IllegalStateException("No transaction is active on this thread");
                }
                if (commit) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                throw failure(e);
            }
        }

        public void begin() throws NotSupportedException, SystemException {
            if (getStatus() == Status.STATUS_ACTIVE) {
                throw new NotSupportedException("A transaction is already active on this thread");
            }
            try {
                connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw failure(e);
            }
        }

        public void commit() throws SystemException {
            end(true);
        }

        public void rollback() throws SystemException {
            end(false);
        }

        public int getStatus() throws SystemException {
            try {
                return connection().getAutoCommit() ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
            } catch (SQLException e) {
                throw failure(e);
            }
        }

        // Throws in this stub, unlike a JTA TransactionManager, whose getTransaction returns the
        // transaction bound to the calling thread, or null when there is none; suspend, resume,
        // setRollbackOnly and setTransactionTimeout below likewise throw here instead of acting on
        // that transaction.
        public Transaction getTransaction() {
            throw new UnsupportedOperationException();
        }

        public void resume(Transaction transaction) {
            throw new UnsupportedOperationException();
        }

        public void setRollbackOnly() {
            throw new UnsupportedOperationException();
        }

        public void setTransactionTimeout(int seconds) {
            throw new UnsupportedOperationException();
        }

        public Transaction suspend() {
            throw new UnsupportedOperationException();
        }
    };

    /** Deletes the matching rows; the schema's foreign keys take the dependent rows with them. */
    public static void delete(Criteria criteria) throws DataAccessException {
        DeleteQuery query = new DeleteQueryImpl(criteria.getColumn().getTableAlias());
        query.setCriteria(criteria);
        List<Object> params = new ArrayList<>();
        try (PreparedStatement statement = RelationalAPI.getInstance().prepare(query.toSQL(params), params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }
}
