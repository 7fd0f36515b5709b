// Stand-in for the persistence library's RelationalAPI, which cannot be had: runs SQL on the
// embedded H2 database. The database's URL is the system property as.db.url, an in-memory
// database by default; the first connection creates the tables from the project's schema file.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {
    public static final String DB_URL = System.getProperty("as.db.url", "jdbc:h2:mem:agentserver;DB_CLOSE_DELAY=-1");
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private static boolean schemaCreated = false;
    private final ThreadLocal<Connection> threadConnection = new ThreadLocal<>();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** A new connection, which the caller closes. */
    public synchronized Connection getConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(DB_URL);
        if (!schemaCreated) {
            try (Statement statement = conn.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/conf/as-schema.sql'");
            }
            schemaCreated = true;
        }
        return conn;
    }

    /** The connection that the persistence API, execute() and transactions use on this thread. */
    public Connection getThreadConnection() throws SQLException {
        Connection conn = threadConnection.get();
        if (conn == null) {
            conn = getConnection();
            threadConnection.set(conn);
        }
        return conn;
    }

    /** A statement on this thread's connection, with params bound and generated keys returned. */
    public PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        return bind(getThreadConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS), params);
    }

    private static PreparedStatement bind(PreparedStatement statement, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    public void execute(String sql) throws SQLException {
        try (PreparedStatement statement = prepare(sql, new ArrayList<>())) {
            statement.execute();
        }
    }

    public DataSet executeQuery(SelectQuery query, Connection conn) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement statement = bind(conn.prepareStatement(query.toSQL(params)), params);
        return new DataSet(statement, statement.executeQuery());
    }

    public String getDeleteSQL(DeleteQuery query) {
        return query.toSQL(null);
    }

    public String getUpdateSQL(UpdateQuery query) {
        return query.toSQL();
    }
}
