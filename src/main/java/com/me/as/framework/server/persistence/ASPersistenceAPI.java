/*
 * Access to the persistence layer, with read-only forms of both the Persistence object and the
 * JDBC connection.
 */
package com.me.as.framework.server.persistence;

import com.adventnet.persistence.Persistence;

import java.sql.Connection;

/**
 * The implementation is chosen by the AS_PERSISTENCE_CLASSNAME key through
 * ASApiFactoryProvider.getPersistenceAPIAPI.
 */
public interface ASPersistenceAPI {
	Persistence getPersistence();

	Persistence getReadOnlyPersistence();

	/**
	 * A new connection, which the caller closes.
	 */
	Connection getConnection() throws Exception;

	Connection getReadOnlyConnection() throws Exception;
}
