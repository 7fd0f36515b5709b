// Stand-in for the persistence library's PersistenceInitializer, which cannot be had.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

public class PersistenceInitializer {
    /** "DBName" gives the configured database's name, taken from its URL; other keys give null. */
    public static Object getConfigurationValue(String key) {
        return "DBName".equals(key) ? RelationalAPI.DB_URL.split(":")[1] : null;
    }
}
