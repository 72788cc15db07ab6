/*
 * Builds a table filter that, beyond what HibernateTableFilter reads from the request, collects
 * the JSON output formatters named by the outputType query parameter. The constructors chain down
 * to the five-argument one, which parses that parameter once. The resulting set is then read
 * through getRequestedOutputTypes and producesRequestedOutputType.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.web.util.TableFilterException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

public class WebextTableFilter<T>
extends HibernateTableFilter<T> {
    // attrs
    public static final String REQUESTED_OUTPUT_TYPES_HEADER = "outputType";

    // req fields
    private Set<JSONOutputFormatter<?>> jsonOutputTypes = new HashSet<>();

    // contructor
    public WebextTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz) {
        this(uriInfo, request, clazz, Integer.MAX_VALUE);
    }

    public WebextTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz, int maxPageSize) {
        this(
                uriInfo,
                request,
                clazz,
                maxPageSize,
                () -> new NamedJSONOutputFormatterRegistryLookup().getRegistry()
        );
    }

    public WebextTableFilter(
            UriInfo uriInfo,
            HttpServletRequest request,
            Class<?> clazz,
            int maxPageSize,
            Supplier<NamedJSONOutputFormatterRegistry> jsonOuputRegistrySupplier
    ) {
        super(uriInfo, request, clazz, maxPageSize);

        List<String> outputTypes = uriInfo.getQueryParameters().get(REQUESTED_OUTPUT_TYPES_HEADER);

        // With no outputType value the set holds just BASIC, so it is never empty.
        if (outputTypes == null || outputTypes.isEmpty()) {
            jsonOutputTypes.add(JSONOutputType.BASIC);
        }
        else {
            NamedJSONOutputFormatterRegistry registry = jsonOuputRegistrySupplier.get();
            for (String outputType : outputTypes) {
                try {
                    // Values are upper-cased before lookup, so "basic" and "BASIC" find the same
                    // entry.
                    jsonOutputTypes.add(registry.get(outputType.toUpperCase()));
                }
                catch (IllegalArgumentException e) {
                    // The first lookup that throws IllegalArgumentException aborts construction of
                    // the whole filter.
                    throw new TableFilterException(new I18nMessage("Request included an invalid %s value", REQUESTED_OUTPUT_TYPES_HEADER, e));
                }
            }
        }
    }

    // methods
    public JSONOutputFormatter<?>[] getRequestedOutputTypes() {
        return jsonOutputTypes.toArray(new JSONOutputFormatter<?>[0]);
    }

    public boolean producesRequestedOutputType(JSONOutputFormatter<?> formatter) {
        return this.jsonOutputTypes.contains(formatter);
    }
}
