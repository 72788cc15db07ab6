/*
 * One row of report results: the values of the row's columns, in column order. The values are
 * copied on construction, so later changes to the caller's array do not reach the row.
 */
package com.torrotix.ds.subsys.report.domain;

import java.util.Arrays;

public class ReportRow {

    private final Object[] values;

    public ReportRow(Object... values) {
        this.values = values == null ? new Object[0] : values.clone();
    }

    /**
     * @param columnIndex zero-based column index
     * @return the value in that column, possibly null
     * @throws IndexOutOfBoundsException if the row has no such column
     */
    public Object getValue(int columnIndex) {
        if (columnIndex < 0 || columnIndex >= values.length) {
            throw new IndexOutOfBoundsException("No column " + columnIndex + " in a row of " + values.length);
        }
        return values[columnIndex];
    }

    public int size() {
        return values.length;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
