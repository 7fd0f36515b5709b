// Stand-in for the persistence library's DataObject, which cannot be had: rows of several tables
// held in memory, with the rows added and updated since Persistence last wrote them.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    final List<Row> addedRows = new ArrayList<>();
    final List<Row> updatedRows = new ArrayList<>();

    List<Row> rows(String tableName) {
        return tables.computeIfAbsent(tableName.toUpperCase(), name -> new ArrayList<>());
    }

    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    public void addRow(Row row) {
        rows(row.getTableName()).add(row);
        addedRows.add(row);
    }

    /** The row, or the held row with the same primary key, is replaced and written by update(). */
    public void updateRow(Row row) throws DataAccessException {
        List<Row> rows = rows(row.getTableName());
        List<String> keys = Persistence.primaryKey(row.getTableName());
        for (int i = 0; i < rows.size(); i++) {
            Row held = rows.get(i);
            if (held == row || (!keys.isEmpty() && keys.stream().allMatch(
                    key -> new Criteria(Column.getColumn(row.getTableName(), key), row.get(key), 0).matches(held)))) {
                rows.set(i, row);
                break;
            }
        }
        updatedRows.removeIf(held -> held == row);
        updatedRows.add(row);
    }

    public Row getRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) {
        return rows(tableName).stream().filter(criteria::matches).findFirst().orElse(null);
    }

    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public int size(String tableName) {
        return rows(tableName).size();
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }
}
