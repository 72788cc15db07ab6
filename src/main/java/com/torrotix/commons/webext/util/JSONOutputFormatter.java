/*
 * Turns an item into a JSONObject and pairs each formatter with a cache id, so formatters with
 * identical output can be treated as one; implementations may throw any exception from getJSON.
 */
package com.torrotix.commons.webext.util;

import org.codehaus.jettison.json.JSONObject;

public interface JSONOutputFormatter<T> {

    /**
     * Converts the supplied item to JSON.
     */
    JSONObject getJSON(T item)
        throws Exception;

    /**
     * This is a helper method which performs a required cast between
     * interfaces, in order to allow defining instances as lambdas.
     */
    static <T> JSONOutputFormatter<T> cast(JSONOutputFormatter<T> lambda) {
        return lambda;
    }

    /**
     * Returns an ID uniquely identifying this formatter.
     * IDs of instances that produce the same JSON output must match,
     * in order to avoid redundant data transfer over the wire.
     */
    String getCacheId();

}
