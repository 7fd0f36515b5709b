// Stand-in for the persistence library's DerivedColumn, which cannot be had: a subquery used as
// the value of an "in" Criteria.
package com.adventnet.ds.query;

public class DerivedColumn {
    private final SelectQuery subQuery;

    public DerivedColumn(String columnAlias, SelectQuery subQuery) {
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
