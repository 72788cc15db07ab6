/*
 * Holds the paging, ordering and field filters for one query. Page size is capped by maxPageSize,
 * and setRange turns an inclusive index range into a page size and page number. getStartRecord
 * turns those back into a zero-based row offset. Filters are kept one per field name, matched
 * case-insensitively, so adding a filter for a field replaces any earlier one.
 */
package com.torrotix.commons.util.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class QueryFilter {

    public static final int DEFAULT_PAGE_SIZE = Integer.MAX_VALUE;
    private int rowsPerPage;
    private final int maxPageSize;

    public enum FilterType {
        EQUALS("eq", true),
        EQUALS_OR_NULL("nulloreq", true),
        LIKE("like", true),
        GREATER_THAN("gt", true),
        GREATER_OR_EQUAL("ge", true),
        LESS_THAN("lt", true),
        LESS_OR_EQUAL("le", true),
        IN("in", true),
        NOT_EQUALS("ne", true),
        NULL("null", false),
        NOT_NULL("notnull", false),
        RANGE("range", true);

        private final String paramString;
        private final boolean requiresValue;

        /**
         * Matches case-insensitively against each constant's param string, so "EQ" gives EQUALS; a
         * null or unknown string matches nothing and throws.
         */
        public static FilterType fromParamValue(String paramValue) {
            FilterType result = null;

            for(FilterType filterType : FilterType.values()) {
                if(filterType.getParamString().equalsIgnoreCase(paramValue)) {
                    result = filterType;
                }
            }

            if(result == null) {
                throw new IllegalArgumentException("Cannot determine filter type for string: " + paramValue);
            }

            return result;
        }

        private FilterType(String paramString, boolean requiresValue) {
            this.paramString = paramString;
            this.requiresValue = requiresValue;
        }

        public String getParamString() {
            return paramString;
        }

        public boolean requiresValue() {
            return requiresValue;
        }
    }

    public static class Filter {
        final String fieldName;
        final FilterType filterType;
        final List<Object> values;

        /**
         * The values are copied into a new list, so later changes to the caller's collection do
         * not reach the filter.
         */
        public Filter(String fieldName, FilterType filterType, Collection<Object> values) {
            this.fieldName = fieldName;
            this.filterType = filterType;
            this.values = new ArrayList<Object>(values);
        }

        public String getFieldName() {
            return fieldName;
        }

        public FilterType getFilterType() {
            return filterType;
        }

        public List<Object> getValues() {
            return Collections.unmodifiableList(values);
        }
    }

    private int pageNumber = 1;
    private boolean isDescending = false;
    private String orderField = null;
    private List<Filter> filters = new ArrayList<Filter>();

    public QueryFilter() {
        super();

        this.maxPageSize = Integer.MAX_VALUE;
        this.rowsPerPage = maxPageSize;
    }

    public QueryFilter(int maxPageSize) {
        super();

        this.maxPageSize = maxPageSize;
        // No check is made here; if the cap is below 1, setRange divides by zero.
        this.rowsPerPage = Math.min(Integer.MAX_VALUE, maxPageSize);
    }

    /**
     * The Filter objects themselves are shared with the prototype, not copied.
     */
    public QueryFilter(QueryFilter prototype) {
        this.rowsPerPage = prototype.getRowsPerPage();
        this.maxPageSize = prototype.getMaxPageSize();
        this.pageNumber = prototype.getPageNumber();
        this.isDescending = prototype.isDescending();
        this.orderField = prototype.getOrderField();
        this.filters.addAll(prototype.getFilters());
    }

    public int getRowsPerPage() {
        return rowsPerPage;
    }

    public int getMaxPageSize() {
        return maxPageSize;
    }

    /**
     * Values above maxPageSize are silently clamped: with a cap of 50, asking for 200 stores 50.
     */
    public void setRowsPerPage(int rowsPerPage){
        if(rowsPerPage < 1) {
            throw new IllegalArgumentException(String.format("Cannot query for %s rows per page. Rows per page must be greater than 0", rowsPerPage));
        }

        this.rowsPerPage = Math.min(rowsPerPage, maxPageSize);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        if(pageNumber < 1) {
            throw new IllegalArgumentException(String.format("Cannot query for page number %s. Page number must be greater than 0", pageNumber));
        }
        this.pageNumber = pageNumber;
    }

    /**
     * For example, 20 to 29 gives a page size of 10 and page 3, so getStartRecord returns 20. An
     * unaligned start such as 25 to 34 also gives page 3, so the query starts at row 20. With a
     * cap of 5, 20 to 29 becomes page size 5 and page 5.
     */
    public void setRange(int startInd, int endInd) {
        if(startInd < 0) {
            throw new IllegalArgumentException("Range start must be 0 or greater.");
        }
        else if(startInd > endInd) {
            throw new IllegalArgumentException("Range end must be greater than or equal to range start.");
        }

        int requestedPageSize = endInd - startInd + 1;
        int pageSize = Math.min(requestedPageSize, maxPageSize);
        // Integer division rounds the start down to the start of its page.
        int pageNum = (startInd/pageSize) + 1;

        setRowsPerPage(pageSize);
        setPageNumber(pageNum);
    }

    public int getStartRecord() {
        // Pages are one-based, so page 1 starts at record 0 and page 3 with 10 rows starts at
        // record 20.
        return getRowsPerPage()*(getPageNumber() - 1);
    }

    public String getOrderField() {
        return orderField;
    }

    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }

    public boolean isDescending() {
        return isDescending;
    }

    public void setDescending(boolean isDescending) {
        this.isDescending = isDescending;
    }

    public List<Filter> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    /**
     * Returns the first filter whose name matches ignoring case, or null when none does.
     */
    public Filter getFilter(String fieldName) {
        Filter result = null;

        for(Filter filter : filters) {
            if(filter.getFieldName().equalsIgnoreCase(fieldName)) {
                result = filter;
                break;
            }
        }

        return result;
    }

    public void addFilter(String fieldName, FilterType filterType, Collection<Object> values) {
        // Dropping any filter on the same field keeps at most one filter per field name.
        removeFilter(fieldName);
        filters.add(new Filter(fieldName, filterType, values));
    }

    /**
     * Wraps a single value in a one-element list; a null value is stored as a list holding null.
     */
    public void addFilter(String fieldName, FilterType filterType, Object value) {
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(value);

        addFilter(fieldName, filterType, values);
    }

    public void removeFilter(String fieldName) {
        // When no filter matches, getFilter returns null and the list has nothing to remove, so
        // this does nothing.
        filters.remove(getFilter(fieldName));
    }
}
