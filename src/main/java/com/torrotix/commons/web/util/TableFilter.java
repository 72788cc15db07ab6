/*
 * Builds a QueryFilter for paged, sorted and filtered table queries from the parameters of a web
 * request. The constructor first reads paging from the servlet request: rowsPerPage and
 * pageNumber, or the Range header when both are absent. It then reads the order field, the sort
 * direction, and one filter for each name listed in filterFields, taking that filter's type,
 * values and class from parameters prefixed with the name. Filters keep their values as raw
 * strings. The class name recorded per field in filterClasses is applied only later, when
 * getConvertedFilterValues runs resolveValue. Malformed input surfaces as a TableFilterException
 * carrying a translatable message.
 */
package com.torrotix.commons.web.util;

import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.query.QueryFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

public class TableFilter extends QueryFilter {

    static Logger log = Logger.getLogger(TableFilter.class);

    /**
     * 'Range': The name of the header of the request that can contain the start and end range of the results to send back
     */
    public static final String RANGE_HEADER = "Range";

    // Query parameter names
    public static final String ROWS_PER_PAGE_QUERY_PARAM = "rowsPerPage";
    public static final String PAGE_NUMBER_QUERY_PARAM = "pageNumber";
    public static final String ORDER_FIELD_QUERY_PARAM = "orderField";
    public static final String SORT_TYPE_QUERY_PARAM = "sortType";
    /**
     * This parameter may repeat. Each value names a field, and that field's own parameters are
     * then looked up as filterType_<name>, filterValue_<name> and filterClass_<name>.
     */
    public static final String FILTER_FIELDS_QUERY_PARAM = "filterFields";

    // Query parameter prefixes
    public static final String FILTER_VALUE_PREFIX = "filterValue_";
    public static final String FILTER_TYPE_PREFIX = "filterType_";
    public static final String FILTER_CLASS_PREFIX = "filterClass_";


    // Filter classes
    public static final String FILTER_CLASSNAME_BOOLEAN = "Boolean";
    public static final String FILTER_CLASSNAME_LONG = "Long";
    public static final String FILTER_CLASSNAME_INTEGER = "Integer";
    public static final String FILTER_CLASSNAME_STRING = "String";
    public static final String FILTER_CLASSNAME_UUID = "UUID";
    public static final String FILTER_CLASSNAME_ENUM = "Enum";
    public static final String FILTER_CLASSNAME_DATE = "Date";

    /**
     * The classnames for each filter, by field name.
     */
    private Map<String, String> filterClasses;

    /**
     * Creates a filter using query parameters defined in {@link TableFilter}
     * taken from the request. The user is responsible for any errors in
     * request formatting, which will result in a translateable exception,
     * intended for presentation to the user.
     *
     * See {@link TableFilter#TableFilter(UriInfo, HttpServletRequest)}.
     *
     * @param request the request from which to attempt to parse filter parameters
     */
    public TableFilter(HttpServletRequest request) {
        // With a null UriInfo, every parameter lookup falls through to the servlet request.
        this(/*uriInfo*/null, request);
    }

    /**
     * Creates a filter using query parameters defined in {@link TableFilter}
     * and the provided URI information and/or request object.
     * <p>
     * The request supplies the rows per page, the page number and the
     * <code>Range</code> header; filter, order and sort parameters are taken
     * from the URI information when present and from the request otherwise.
     * </p>
     * <p>
     * The user is responsible for any errors in request formatting, which will
     * result in a translateable exception, intended for presentation to the
     * user.
     * </p>
     * @param uriInfo the URI information from which to attempt to parse filter parameters
     * @param request the request from which to attempt to parse filter parameters
     */
    public TableFilter(UriInfo uriInfo, HttpServletRequest request) {
        // Integer.MAX_VALUE as the maximum page size puts no practical cap on the rowsPerPage
        // value taken from the request.
        this(uriInfo, request, Integer.MAX_VALUE);
    }

    /**
     * request must be non-null even when uriInfo is given, because paging is always read from the
     * request. If request is null, getAndSetSizesFromRequest fails before the lookup helpers can
     * raise their own NullPointerException.
     */
    public TableFilter(UriInfo uriInfo, HttpServletRequest request, int maxPageSize) {
        super(maxPageSize);

        filterClasses = new HashMap<>();

        getAndSetSizesFromRequest(request);

        // Parse table filter fields out of query or request
        String orderField = getQueryParamValue(ORDER_FIELD_QUERY_PARAM, uriInfo, request);
        setOrderField(orderField);

        String sortTypeString = getQueryParamValue(SORT_TYPE_QUERY_PARAM, uriInfo, request);
        // Only the exact lowercase value desc turns on descending order. Values such as asc, DESC
        // or a missing parameter leave the order as the superclass set it.
        if (sortTypeString != null && sortTypeString.equals("desc")) {
            setDescending(true);
        }

        List<String> filterFieldNames = getQueryParamValues(FILTER_FIELDS_QUERY_PARAM, uriInfo, request);
        if (filterFieldNames != null) {
            for (String fieldName : filterFieldNames) {
                FilterType filterType;
                try {
                    String fitlerTypeParam = FILTER_TYPE_PREFIX + fieldName;
                    String filterTypeString = getQueryParamValue(fitlerTypeParam, uriInfo, request);
                    // An IllegalArgumentException from the conversion is rewrapped so the user
                    // sees which field's type was rejected. This aborts the whole constructor, not
                    // just the one filter.
                    filterType = FilterType.fromParamValue(filterTypeString);
                }
                catch (IllegalArgumentException e) {
                    throw new TableFilterException(
                            new I18nMessage("Request included an invalid %s type", fieldName), e);
                }

                List<String> filterFieldValues = getQueryParamValues(
                        FILTER_VALUE_PREFIX + fieldName, uriInfo, request);

                ArrayList<Object> values = new ArrayList<>();
                // getQueryParamValues never returns null, so a field with no filterValue_
                // parameters gives an empty list here instead of failing. The values are copied
                // into a List<Object> for addFilter and stay strings until they are converted.
                for (String value : filterFieldValues) {
                    values.add(value);
                }

                String filterClass = getQueryParamValue(FILTER_CLASS_PREFIX + fieldName, uriInfo, request);
                if (filterClass == null) {
                    // Example: filterFields=name with no filterClass_name parameter stores String
                    // for name, so its values later pass through resolveValue unchanged.
                    filterClass = FILTER_CLASSNAME_STRING;
                }
                // The class is recorded before the empty-value check below, so getFilterClass
                // still answers for a field whose filter is then skipped.
                filterClasses.put(fieldName, filterClass);

                // A field that has no values and whose type needs one is dropped without error. A
                // type that needs no value is still added with the empty list.
                if (values.isEmpty() && filterType.requiresValue()) {
                    // ignore this filter; do not add the null-valued filter
                    //  because its behavior will be undefined
                    continue;
                }
                else {
                    addFilter(fieldName, filterType, values);
                }
            }

        }
    }

    /**
     * Creates a copy; useful when needing to create filters using the same fields.
     */
    public TableFilter(TableFilter prototype) {
        // The class map is rebuilt only for fields that have a filter in the prototype. Classes
        // recorded for skipped filters are not carried into the copy.
        super(prototype);

        filterClasses = new HashMap<>();
        for (Filter filter : prototype.getFilters()) {
            String fieldName = filter.getFieldName();
            filterClasses.put(fieldName, prototype.getFilterClass(fieldName));
        }
    }

    /**
     * Retrieves values associated with a query parameter using the following
     * precedence for sources:
     * <ol>
     * <li>URI (if not null)</li>
     * <li>request (if not null)</li>
     * </ol>
     * @param name the name of the query parameter
     * @param uriInfo help extract query param values (may be null)
     * @param request help extract query param values (may be null)
     * @return the values of the query parameter; may be an empty list
     */
    public List<String> getQueryParamValues(String name, UriInfo uriInfo, HttpServletRequest request) {
        // When uriInfo is given it takes precedence entirely, and the request is not consulted
        // even if the URI lacks the parameter. An absent parameter leaves this empty list as the
        // result.
        List<String> result = new ArrayList<>();

        if (uriInfo != null) {
            MultivaluedMap<String, String> queryParamMap = uriInfo.getQueryParameters();
            if (queryParamMap.get(name) != null) {
                result = queryParamMap.get(name);
            }
        }
        else if (request != null) {
            String[] requestParams = request.getParameterValues(name);
            if (requestParams != null) {
                // Arrays.asList returns a fixed-size view over the array, so callers must not add
                // to or remove from the returned list.
                result = Arrays.asList(requestParams);
            }
        }
        else {
            // Having no source at all is a programming error rather than bad user input, which is
            // why this is a plain NullPointerException and not a TableFilterException.
            throw new NullPointerException("Neither the URI information nor the request was provided when "
                    + "attempting to parse query parameters for table filters.");
        }

        return result;
    }

    /**
     * Retrieves the first value of a query parameter using the following
     * precedence for sources:
     * <ol>
     * <li>URI (if not null)</li>
     * <li>request (if not null)</li>
     * </ol>
     * @param queryName the name of the query parameter
     * @param uriInfo help extract query param values (may be null)
     * @param request help extract query param values (may be null)
     * @return the first value of the query parameter
     */
    public String getQueryParamValue(String queryName, UriInfo uriInfo, HttpServletRequest request) {
        String result;
        if (uriInfo != null) {
            MultivaluedMap<String, String> queryParamMap = uriInfo.getQueryParameters();
            // getFirst gives null when the parameter is absent. Unlike getQueryParamValues, this
            // method therefore returns null rather than an empty result.
            result = queryParamMap.getFirst(queryName);
        }
        else if (request != null) {
            result = request.getParameter(queryName);
        }
        else {
            throw new NullPointerException("Neither the URI information nor the request was provided when "
                    + "attempting to parse query parameters for table filters.");
        }
        return result;
    }

    /**
     * Retrieves a list of converted values for the specified filter.
     *
     * @param name the name of the filter
     * @return the list of converted values
     */
    public List<Object> getConvertedFilterValues(String name) {
        // Combines the filter's stored raw values with the class recorded at construction. A
        // filter added without a recorded class gets a null class here, and resolveValue then
        // keeps its raw strings.
        return getConvertedFilterValues(name, getFilter(name).getValues(), getFilterClass(name));
    }

    /**
     * Converts a list of raw string values based on the filter class. Handles some types such
     *  as String and UUIDs and invokes {@link #resolveEnumValue(String, String)} for enum
     *  types so that extending classes can properly resolve the enum value.
     */
    public List<Object> getConvertedFilterValues(String fieldName, List<Object> rawValues, String filterClass) {
        List<Object> result = new ArrayList<>();
        if (rawValues != null) {
            for (Object rawValue : rawValues) {
                // Only strings are converted and any other value passes through as it is, so a
                // list that was already converted can be passed in again without change.
                if (rawValue instanceof String) {
                    result.add(resolveValue(fieldName, (String) rawValue, filterClass));
                }
                else {
                    result.add(rawValue);
                }
            }
        }
        return result;
    }

    /**
     * Converts a raw string value based on the filter class. Handles some types such
     *  as String and UUIDs and invokes {@link #resolveEnumValue(String, String)} for enum
     *  types so that extending classes can properly resolve the enum value.
     */
    public Object resolveValue(String fieldName, String value, String filterClass) {
        Object result;
        if (filterClass != null) {
            try {
                // Example: class Long with value 42 gives a Long of 42. Class Long with value 4x
                // throws NumberFormatException, which is an IllegalArgumentException and becomes
                // the invalid value message. Boolean.valueOf never throws: anything other than
                // true, in any letter case, gives false.
                if (FILTER_CLASSNAME_BOOLEAN.equals(filterClass)) {
                    result = Boolean.valueOf(value);
                }
                else if (FILTER_CLASSNAME_LONG.equals(filterClass)) {
                    result = Long.valueOf(value);
                }
                else if (FILTER_CLASSNAME_INTEGER.equals(filterClass)) {
                    result = Integer.valueOf(value);
                }
                else if (FILTER_CLASSNAME_STRING.equals(filterClass)) {
                    result = value;
                }
                else if (FILTER_CLASSNAME_UUID.equals(filterClass)) {
                    result = UUIDUtil.fromString(value);
                }
                else if (FILTER_CLASSNAME_ENUM.equals(filterClass)) {
                    result = resolveEnumValue(fieldName, value);
                }
                else if (FILTER_CLASSNAME_DATE.equals(filterClass)) {
                    DateParser parser = new DateParser();
                    result = parser.parseDate(value);
                }
                else {
                    // Don't presume what values are valid.
                    throw new TableFilterException(
                            new I18nMessage("Request included an invalid %s type", fieldName));
                }
            }
            catch (IllegalArgumentException e) {
                throw new TableFilterException(
                        new I18nMessage("Request included an invalid %s value", fieldName), e);
            }
        }
        else { // Unable to resolve the filter class, so we will have to use the raw value.
            // A null class, as for a field never listed in filterFields, keeps the raw string.
            result = value;
        }
        return result;
    }

    /**
     * <p>
     * Converts the given string value to an object appropriate for an enum.
     * This method exists for extending classes to implement support for
     * their enums.
     * </p>
     * <p>
     * Developers: Please override this in any and all types of filters to cover
     * all enums.
     * </p>
     * @param string the enum value in the form of a string
     * @return the enum object, preferably an actual {@link Enum} or
     *         {@link Enum} array for IN searches.
     */
    protected Object resolveEnumValue(String fieldName, String string) {
        // By default the string passes through unchanged, so Enum filters compare as strings
        // unless a subclass overrides this method.
        return string;
    }

    public String getFilterClass(String name) {
        // Returns null for a field that was never listed in filterFields.
        return filterClasses.get(name);
    }

    /**
     * Sets the rows per page, page number or range from the request, as defined in {@link TableFilter}.
     * Sets nothing for data that was not provided.
     *
     * WARNING: This method exists to allow setting the page size. While this can be useful,
     *  it may also allow a user to circumvent the result limits of the web server. The maximum result
     *  size may be arbitrarily high in this class. It is your responsibility to enforce any limits
     *  at the points of result retrieval and to set this value consciously.
     */
    private void getAndSetSizesFromRequest(HttpServletRequest request) {

        // Paging is read from the servlet request, not from UriInfo, even when the other
        // parameters come from the URI.
        String rowsPerPageString = request.getParameter(ROWS_PER_PAGE_QUERY_PARAM);
        if (rowsPerPageString != null) {
            // The two parameters are set independently. A request with only pageNumber sets the
            // page number and leaves rows per page as the superclass had it.
            setRowsPerPage(parseRequestInt(rowsPerPageString, ROWS_PER_PAGE_QUERY_PARAM));
        }

        String pageNumberString = request.getParameter(PAGE_NUMBER_QUERY_PARAM);
        if (pageNumberString != null) {
            setPageNumber(parseRequestInt(pageNumberString, PAGE_NUMBER_QUERY_PARAM));
        }

        // Only once both are null, assume user wants a begin and end range, which is here termed 'page size'.
        if (rowsPerPageString == null && pageNumberString == null) {
            // The Range header is consulted only when neither paging parameter is present. If
            // either parameter is given, the header is ignored.
            String rangeHeader = request.getHeader(RANGE_HEADER);

            if (rangeHeader != null && !rangeHeader.isEmpty()) {
                // Everything after the first = is the range. For items=0-24 the value is 0-24,
                // giving start 0 and end 24. Without any =, indexOf gives -1 and the whole header
                // is used. items=5- splits into a single part, because split drops trailing empty
                // strings, so the end defaults. items=-5 gives an empty first part, which fails to
                // parse.
                String rangeHeaderValue = rangeHeader.substring(rangeHeader.indexOf("=") + 1);
                String[] rangeParts = rangeHeaderValue.split("-");
                int start = parseRequestInt(rangeParts[0], RANGE_HEADER);
                // Example: items=10 gives start 10 and end 19, which is ten rows counted
                // inclusively.
                int end = start + 9; // hard coded default, used when no end is given
                if (rangeParts.length == 2) {
                    end = parseRequestInt(rangeParts[1], RANGE_HEADER);
                }
                setRange(start, end);
            }
        }
    }

    /**
     * Parse the integer, if possible, throwing an I18N exception, if not, including the
     *  parameter name.
     */
    private int parseRequestInt(String value, String label) {
        try {
            // NumberFormatException extends IllegalArgumentException, so the catch below covers
            // it, including a null value. For example, rowsPerPage=abc becomes the message that
            // the request included an invalid rowsPerPage value.
            return Integer.parseInt(value);
        }
        catch (IllegalArgumentException e) {
            throw new TableFilterException(new I18nMessage("Request included an invalid %s value", label), e);
        }
    }
}
