// Stand-in for the persistence library's UpdateQueryImpl, which cannot be had: builds an UPDATE of
// every row of a table for H2.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public String toSQL() {
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        String separator = "";
        for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
            sql.append(separator).append(entry.getKey()).append(" = ").append(Criteria.value(entry.getValue(), null));
            separator = ", ";
        }
        return sql.toString();
    }
}
