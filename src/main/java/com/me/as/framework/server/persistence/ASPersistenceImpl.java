/*
 * Default persistence access, backed by a single Persistence instance and RelationalAPI
 * connections.
 */
package com.me.as.framework.server.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Persistence;

import java.sql.Connection;

/**
 * The persistence library's API. There is one database, so the read-only forms give the same.
 */
public class ASPersistenceImpl implements ASPersistenceAPI {

	/**
	 * Made once for each ASPersistenceImpl and returned by both getters, so callers share the same
	 * object.
	 */
	private final Persistence persistence = new Persistence();

	@Override
	public Persistence getPersistence() {
		return persistence;
	}

	@Override
	public Persistence getReadOnlyPersistence() {
		return persistence;
	}

	@Override
	public Connection getConnection() throws Exception {
		// A connection from RelationalAPI on each call; ASTestDB closes each one in
		// try-with-resources.
		return RelationalAPI.getInstance().getConnection();
	}

	@Override
	public Connection getReadOnlyConnection() throws Exception {
		return RelationalAPI.getInstance().getConnection();
	}
}
