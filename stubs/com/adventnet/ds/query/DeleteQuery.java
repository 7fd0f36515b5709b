// Stand-in for the persistence library's DeleteQuery, which cannot be had.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {
    void setCriteria(Criteria criteria);

    /** The statement as SQL for H2, with its values as in Criteria.toSQL. */
    String toSQL(List<Object> params);
}
