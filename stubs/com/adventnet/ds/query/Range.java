// Stand-in for the persistence library's Range, which cannot be had: count rows from start, start 0
// being the first row.
package com.adventnet.ds.query;

public class Range {
    private final int start;
    private final int count;

    public Range(int start, int count) {
        this.start = start;
        this.count = count;
    }

    String toSQL(java.util.List<Object> params) {
        return " LIMIT " + Criteria.value(count, params) + " OFFSET " + Criteria.value(start, params);
    }
}
