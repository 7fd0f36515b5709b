/*
 * Test helper that runs parameterized SQL on a fresh connection from the persistence API for each
 * call, closing the connection, statement and result set every time.
 */
package com.me.as.framework.server;

import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Plain SQL on the database that the factory's persistence API connects to.
 */
public class ASTestDB {

	public static void execute(String sql, Object... params) throws Exception {
		try (Connection conn = ASApiFactoryProvider.getPersistenceAPIAPI().getConnection();
				PreparedStatement statement = prepare(conn, sql, params)) {
			statement.execute();
		}
	}

	/** The first column of the first row, as a long. */
	public static long value(String sql, Object... params) throws Exception {
		try (Connection conn = ASApiFactoryProvider.getPersistenceAPIAPI().getConnection();
				PreparedStatement statement = prepare(conn, sql, params);
				ResultSet resultSet = statement.executeQuery()) {
			// A query with no rows leaves the cursor before any row, so getLong throws
			// SQLException.
			resultSet.next();
			// SQL NULL, as from SUM over no rows, reads as 0.
			return resultSet.getLong(1);
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws Exception {
		PreparedStatement statement = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters are 1-based, so params[0] binds to the first question mark.
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}
}
