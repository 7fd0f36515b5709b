// Stand-in for the persistence library's Criteria, which cannot be had: one comparison of a column
// with a value, written as SQL for H2 or matched against a row in memory. Comparators: 0 equal,
// 4 at least, 5 greater than, 7 less than, 8 in (the value a DerivedColumn holding a subquery).
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.List;

public class Criteria {
    private static final String[] OPERATORS = {"=", null, null, null, ">=", ">", null, "<", "IN"};

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    /** With caseSensitive false, text compares without regard to case. */
    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    public Column getColumn() {
        return column;
    }

    /**
     * The condition as SQL. Values go to params as parameters, or, when params is null, into the
     * text as literals.
     */
    public String toSQL(List<Object> params) {
        String left = column.toSQL();
        String right;
        if (value instanceof DerivedColumn) {
            right = "(" + ((DerivedColumn) value).getSubQuery().toSQL(params) + ")";
        } else {
            right = value(value, params);
            if (!caseSensitive && value instanceof String) {
                left = "UPPER(" + left + ")";
                right = "UPPER(" + right + ")";
            }
        }
        return left + " " + OPERATORS[comparator] + " " + right;
    }

    /** Matches a row in memory; a numeric column matches its value given as text. */
    public boolean matches(Row row) {
        Object actual = row.get(column.getColumnName());
        int result;
        if (actual instanceof Number && value instanceof Number) {
            result = new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString()));
        } else if (caseSensitive) {
            result = String.valueOf(actual).compareTo(String.valueOf(value));
        } else {
            result = String.valueOf(actual).compareToIgnoreCase(String.valueOf(value));
        }
        switch (comparator) {
            case 0: return result == 0;
            case 4: return result >= 0;
            case 5: return result > 0;
            case 7: return result < 0;
            default: throw new UnsupportedOperationException("Comparator " + comparator + " is not matched in memory");
        }
    }

    static String value(Object value, List<Object> params) {
        if (params != null) {
            params.add(value);
            return "?";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
