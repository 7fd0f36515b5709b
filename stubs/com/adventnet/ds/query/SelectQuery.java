// Stand-in for the persistence library's SelectQuery, which cannot be had.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    /** The query as SQL for H2, with its values as in Criteria.toSQL. */
    String toSQL(List<Object> params);
}
