// Stand-in for the persistence library's Persistence, which cannot be had: reads rows into
// DataObjects and writes their added and updated rows, through JDBC on H2.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Persistence {
    private static final Map<String, List<String>> PRIMARY_KEYS = new ConcurrentHashMap<>();

    /** A null criteria gives every row. */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(null, "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return get(query);
    }

    /** The row with the given row's primary key, a single column in the project's schema. */
    public DataObject get(String tableName, Row row) throws DataAccessException {
        String key = primaryKey(tableName).get(0);
        return get(tableName, new Criteria(Column.getColumn(tableName, key), row.get(key), 0));
    }

    /** Each result row gives a row of every table whose columns it holds, such as both of a join. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        DataObject dataObject = new DataObject();
        Map<String, Set<Map<String, Object>>> heldValues = new HashMap<>();
        try (PreparedStatement statement = RelationalAPI.getInstance().prepare(query.toSQL(params), params);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Row> rows = new LinkedHashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    String tableName = metaData.getTableName(i);
                    if (!tableName.isEmpty()) {
                        rows.computeIfAbsent(tableName, Row::new).set(metaData.getColumnName(i), resultSet.getObject(i));
                    }
                }
                for (Row row : rows.values()) {
                    if (heldValues.computeIfAbsent(row.getTableName(), name -> new HashSet<>()).add(row.values)) {
                        dataObject.rows(row.getTableName()).add(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
        return dataObject;
    }

    /** Inserts the added rows, filling in the keys that the database generates. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        try {
            for (Row row : dataObject.addedRows) {
                List<Object> params = new ArrayList<>(row.values.values());
                String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", row.values.keySet())
                        + ") VALUES (" + String.join(", ", Collections.nCopies(params.size(), "?")) + ")";
                try (PreparedStatement statement = RelationalAPI.getInstance().prepare(sql, params)) {
                    statement.executeUpdate();
                    try (ResultSet keys = statement.getGeneratedKeys()) {
                        if (keys.next()) {
                            for (int i = 1; i <= keys.getMetaData().getColumnCount(); i++) {
                                row.set(keys.getMetaData().getColumnName(i), keys.getObject(i));
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
        dataObject.addedRows.clear();
        return dataObject;
    }

    /** Writes the updated rows by their primary key. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        try {
            for (Row row : dataObject.updatedRows) {
                List<String> keys = primaryKey(row.getTableName());
                List<String> columns = new ArrayList<>();
                List<Object> params = new ArrayList<>();
                row.values.forEach((column, value) -> {
                    if (!keys.contains(column)) {
                        columns.add(column + " = ?");
                        params.add(value);
                    }
                });
                keys.forEach(key -> params.add(row.get(key)));
                String sql = "UPDATE " + row.getTableName() + " SET " + String.join(", ", columns)
                        + " WHERE " + String.join(" = ? AND ", keys) + " = ?";
                try (PreparedStatement statement = RelationalAPI.getInstance().prepare(sql, params)) {
                    statement.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
        dataObject.updatedRows.clear();
        return dataObject;
    }

    public DataObject constructDataObject() {
        return new DataObject();
    }

    static List<String> primaryKey(String tableName) throws DataAccessException {
        List<String> keys = PRIMARY_KEYS.get(tableName.toUpperCase());
        if (keys == null) {
            keys = new ArrayList<>();
            try (ResultSet resultSet = RelationalAPI.getInstance().getThreadConnection().getMetaData()
                    .getPrimaryKeys(null, null, tableName.toUpperCase())) {
                while (resultSet.next()) {
                    keys.add(resultSet.getString("COLUMN_NAME"));
                }
            } catch (SQLException e) {
                throw new DataAccessException(e);
            }
            PRIMARY_KEYS.put(tableName.toUpperCase(), keys);
        }
        return keys;
    }
}
