// Stand-in for the persistence library's Column, which cannot be had: a column of a query, written
// as SQL for H2. (null, "*") stands for every column of every table of the query.
package com.adventnet.ds.query;

public class Column {
    private final String tableAlias;
    private final String columnName;
    private boolean distinct;
    private boolean count;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public Column distinct() {
        distinct = true;
        return this;
    }

    /** The count reads back as an Integer. */
    public Column count() {
        count = true;
        return this;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    String toSQL() {
        String sql = tableAlias == null ? columnName : tableAlias + "." + columnName;
        if (distinct) {
            sql = "DISTINCT " + sql;
        }
        return count ? "CAST(COUNT(" + sql + ") AS INT)" : sql;
    }
}
