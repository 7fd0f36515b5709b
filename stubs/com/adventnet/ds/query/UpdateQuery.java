// Stand-in for the persistence library's UpdateQuery, which cannot be had.
package com.adventnet.ds.query;

public interface UpdateQuery {
    void setUpdateColumn(String columnName, Object value);

    /** The statement as SQL for H2, its values written into the text. */
    String toSQL();
}
