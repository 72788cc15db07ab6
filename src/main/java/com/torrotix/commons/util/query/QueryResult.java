/*
 * Holds one page of query results together with the total count across all pages and the
 * zero-based offset of the page's first row. The end offset and the content-range text are derived
 * from that offset and the page size.
 */
package com.torrotix.commons.util.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QueryResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until a setResults call, so the accessors that read it need that call first.
     */
    private List<T> results;
    private long totalRecords = 0;
    private final long startRecord;

    public QueryResult(QueryFilter filter) {
        this.startRecord = filter.getStartRecord();
    }

    public QueryResult(long startRecord) {
        this.startRecord = startRecord;
    }

    public void setResults(Collection<T> results) {
        this.results = new ArrayList<>();
        for (T result : results) {
            this.results.add(result);
        }
    }

    public void setResults(T[] results) {
        this.results = new ArrayList<>();
        for (T result : results) {
            this.results.add(result);
        }
    }

    public List<T> getResults() {
        return Collections.unmodifiableList(results);
    }

    public T getFirstResult() {
        if(results.isEmpty()) {
            return null;
        }

        return results.get(0);
    }

    /**
     * Throws if the page holds more than one row, or if totalRecords is not 1. For example, one
     * row on the page with a total of 3 throws.
     */
    public T getUniqueResult() {
        if (results.isEmpty()) {
            return null;
        }
        else if (results.size() > 1 || totalRecords != 1) {
            throw new RuntimeException("Query result is not unique");
        }

        return results.get(0);
    }

    public void setTotalRecords(long totalRecords) {
        this.totalRecords = totalRecords;
    }

    public long getTotalRecords() {
        return this.totalRecords;
    }

    /**
     * For example, start 20 with 10 results and a total of 95 gives "items 20-29/95".
     */
    public String getContentRangeString() {
        if (totalRecords == 0) {
            return "items 0-0/0";
        }

        return String.format("items %d-%d/%d", startRecord, getEndRecord(), totalRecords);
    }    

    public long getStartRecord() {
        return startRecord;
    }

    public long getEndRecord() {
        // An empty page reports its end as its start.
        if(results.isEmpty()) {
            return startRecord;
        }

        return startRecord + results.size() - 1;
    }


}
