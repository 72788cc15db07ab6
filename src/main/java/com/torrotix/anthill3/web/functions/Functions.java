/*
 * Renders a single value as JSON text by wrapping it in a one-element array with Jettison's
 * JSONStringer and removing the brackets.
 */
package com.torrotix.anthill3.web.functions;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONStringer;

public final class Functions {

    public static String toJson(Object obj) throws JSONException {
        // Serialize the value as the only element of an array, then strip the
        // surrounding brackets to get the JSON form of the value itself.
        JSONStringer str = new JSONStringer();
        str.array();
        str.value(obj);
        str.endArray();
        String arr = str.toString();
        // For 5 the array text is [5], which leaves 5. For the string hi it is ["hi"], which
        // leaves "hi" with its quotes.
        return arr.substring(1, arr.length() - 1);
    }

    private Functions() {}
}
