/*
 * Lazily loaded singleton over a properties resource that maps numeric ids to SQL text.
 */
package com.me.as.framework.server.sql;

import java.io.InputStream;
import java.util.Properties;

/**
 * Hands out the SQL statements stored by id in conf/as-sql.properties, shipped with the code.
 */
public class ASSQLProvider {

	private static ASSQLProvider sqlProvider = null;
	private final Properties sqlStrings = new Properties();

	public static synchronized ASSQLProvider getInstance() throws Exception {
		if (sqlProvider == null) {
			// The provider is built in a local and published only after loading, so a failed load
			// leaves sqlProvider null and the next call tries again.
			ASSQLProvider provider = new ASSQLProvider();
			try (InputStream in = ASSQLProvider.class.getResourceAsStream("/conf/as-sql.properties")) {
				provider.sqlStrings.load(in);
			}
			sqlProvider = provider;
		}
		return sqlProvider;
	}

	/**
	 * The callers pass null as the second argument; no stored statement takes one.
	 */
	public String getSQLString(int sqlId, Object args) {
		// An unknown id gives null.
		return sqlStrings.getProperty(String.valueOf(sqlId));
	}
}
