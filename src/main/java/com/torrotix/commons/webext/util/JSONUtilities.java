/*
 * Static helpers over Jettison JSON: streaming and collecting arrays and object keys,
 * null-tolerant typed getters, merging, recursive value replacement, building a tree of
 * name/children nodes from slash paths, subset and key-wise comparison, and wrapping an array in a
 * JAX-RS response. Most getters return null, or a given default, when a key is absent, JSON null
 * or of the wrong type, instead of throwing. The UUID and enum getters instead throw
 * TranslatableException for text that does not parse. Several methods mutate the arrays or objects
 * passed to them.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.ServerConstants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONUtilities {
    
    private static final Logger log = Logger.getLogger(JSONUtilities.class);

    /**
     * Sequential streams only use put. The combiner appends the right array's elements to the left
     * array and is called only when a parallel stream merges partial results.
     */
    public static Collector<Object, JSONArray, JSONArray> arrayCollector() {
        return Collector.of(
                JSONArray::new,
                JSONArray::put,
                (left, right) -> JSONUtilities.mergeJSONArray(left, right)
        );
    }

    /**
     * Wraps the object's key iterator. Keys arrive in whatever order that iterator yields, and a
     * null or empty object gives an empty stream.
     */
    private static Stream<Object> keyStream(JSONObject obj) {
        if (obj == null || obj.length() == 0) {
            return Stream.empty();
        }
        else {
            return StreamSupport.stream(
                    Spliterators.spliterator(obj.keys(), obj.length(), Spliterator.NONNULL | Spliterator.ORDERED),
                    false);
        }
    }
    
    /**
     * Streams elements by index with no splitting, so even a parallel request runs in sequence. An
     * element whose get throws JSONException is skipped, but the index still advances.
     */
    public static Stream<Object> stream(JSONArray arr) {
        if (arr == null || arr.length() == 0) {
            return Stream.empty();
        }
        else {
            // The length is captured once, so elements appended after the stream is created are
            // not streamed.
            final int len = arr.length();

            return StreamSupport.stream(new Spliterator<>() {

                private int idx;

                @Override
                public boolean tryAdvance(Consumer<? super Object> action) {
                    if (idx < len) {
                        try {
                            action.accept(arr.get(idx));
                        }
                        catch (JSONException ignored) {}
                        idx++;
                        return true;
                    }
                    else {
                        return false;
                    }
                }

                @Override
                public Spliterator<Object> trySplit() {
                    return null;
                }

                @Override
                public long estimateSize() {
                    return len;
                }

                @Override
                public int characteristics() {
                    return Spliterator.ORDERED | Spliterator.SIZED;
                }
            }, false);
        }
    }

    /**
     * Strings, numbers, booleans and nested arrays are dropped, leaving only object elements.
     */
    public static Stream<JSONObject> objectStream(JSONArray arr) {
        return JSONUtilities.stream(arr)
                .filter(it -> it instanceof JSONObject)
                .map(JSONObject.class::cast);
    }

    /**
     * Keys that are not String instances are dropped.
     */
    public static Stream<String> stringKeyStream(JSONObject obj) {
        return JSONUtilities.keyStream(obj)
                .filter(it -> it instanceof String)
                .map(it -> (String) it);
    }

    /**
     * A null key gives an empty object, and a failed put is logged and also leaves the object
     * empty.
     */
    public static JSONObject singleton(String key, Object value) {
        JSONObject result = new JSONObject();
        if (key != null) {
            try {
                result.put(key, value);
            }
            catch (JSONException e) {
                log.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Appends into left and returns that same array, so left is mutated.
     */
    protected static JSONArray mergeJSONArray(JSONArray left, JSONArray right) {
        for (int i = 0; i < right.length(); i++) {
            try {
                left.put(right.get(i));
            }
            catch (JSONException e) {
                log.error(e.getMessage(), e);
            }
        }

        return left;
    }

    public static String getStringFromJsonObject(JSONObject object, String name) {
        return getStringFromJsonObject(object, name, null);
    }
    
    /**
     * A null object throws NullPointerException. A scalar is returned as its toString form, so 5
     * becomes "5". For an array such as ["a","b"], the last element "b" is returned, while an
     * empty array gives "[]". A missing key or JSON null gives defaultValue.
     */
    public static String getStringFromJsonObject(JSONObject object, String name, String defaultValue) {
        String result = defaultValue;
        if(object.has(name) && !object.isNull(name)) {
            try {
                Object value = object.get(name);
                // if its an array of strings, return the last string
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;

                    if (array.length() > 0) {
                        value = array.getString(array.length() - 1);
                    }
                }
                result = value.toString();
            }
            catch (JSONException e) {
                // this should never happen
            }
        }
        return result;
    }

    public static String getStringFromJsonArray(JSONArray object, int index) {
        return getStringFromJsonArray(object, index, null);
    }

    /**
     * Follows the same rules as the object form, keyed by index. JSON null elements give
     * defaultValue.
     */
    public static String getStringFromJsonArray(JSONArray object, int index, String defaultValue) {
        String result = defaultValue;
        if (!object.isNull(index)) {
            try {
                Object value = object.get(index);
                // if its an array of strings, return the last string
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;

                    if (array.length() > 0) {
                        value = array.getString(array.length() - 1);
                    }
                }
                result = value.toString();
            }
            catch (JSONException e) {
                // this should never happen
            }
        }
        return result;
    }
    
    /**
     * An absent, JSON null or empty value gives null. A non-empty value must match
     * ServerConstants.UUID_PATTERN or TranslatableException is thrown, and it propagates because
     * only JSONException is caught.
     */
    public static UUID getUUIDFromJsonObject(JSONObject object, String name) {
        UUID result = null;
        if (object.has(name) && !object.isNull(name)) {
            try {
                String stringResult = object.getString(name);
                if (stringResult != null && !StringUtils.isEmpty(stringResult)) {
                    if (ServerConstants.UUID_PATTERN.matcher(stringResult).matches()) {
                        result = UUIDUtil.fromString(stringResult);
                    }
                    else {
                        throw new TranslatableException(
                                "Attribute %s does not contain a valid UUID expression", name);
                    }
                }
            }
            catch (JSONException e) {
                // this should never happen
            }
        }
        return result;
    }
    
    /**
     * The text comes from getStringFromJsonObject, so an array value uses its last element.
     * Matching ignores case, so "active" finds a constant named ACTIVE. An absent or empty value
     * gives null, and any unmatched text throws TranslatableException naming the attribute and
     * enum type.
     */
    public static <E extends Enum<E>> E getEnumFromJsonObject(JSONObject object, Class<E> enumType, String name) {
        E result = null;
        String valueStr = getStringFromJsonObject(object, name);
        if (StringUtils.isNotEmpty(valueStr)) {
            for (E enumConstant : enumType.getEnumConstants()) {
                if (valueStr.equalsIgnoreCase(enumConstant.name())) {
                    result = enumConstant;
                    break;
                }
            }
            
            if (result == null) {
                String typeName = enumType.getSimpleName();
                throw new TranslatableException("Attribute %1 does not contain a valid %2 value", name, typeName);
            }
        }
        
        return result;
    }
    
    /**
     * Returns null rather than false when the value cannot be read as a boolean, so callers can
     * tell absent or unreadable apart from false.
     */
    public static Boolean getBooleanFromJsonObject(JSONObject object, String name) {
        Boolean result = null;
        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getBoolean(name);
            }
            catch (JSONException e) {
                //ignore the exception this will occur when trying to parse a String to a Boolean
            }
        }
        return result;
    }
    
    /**
     * Null means absent, JSON null or not convertible; the conversion itself is left to
     * JSONObject.getDouble.
     */
    public static Double getDoubleFromJsonObject(JSONObject object, String name) {
        Double result = null;
        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getDouble(name);
            }
            catch (JSONException e) {
                //ignore the exception this will occur when trying to parse a String to a Double
            }
        }
        return result;
    }

    /**
     * Null means absent, JSON null or not convertible; how strings and fractions convert is left
     * to JSONObject.getInt.
     */
    public static Integer getIntegerFromJsonObject(JSONObject object, String name) {
        Integer result = null;
        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getInt(name);
            }
            catch (JSONException e) {
                //ignore the exception this will occur when trying to parse a String to an Integer
            }
        }
        return result;
    }


    /**
     * Null means absent, JSON null or not convertible by JSONObject.getLong.
     */
    public static Long getLongFromJsonObject(JSONObject object, String name) {
        Long result = null;
        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getLong(name);
            }
            catch (JSONException e) {
                //ignore the exception this will occur when trying to parse a String to a Long
            }
        }
        return result;
    }

    /**
     * A value of any other type, such as a string or array, gives null.
     */
    public static JSONObject getJsonObjectFromJsonObject(JSONObject object, String name) {
        JSONObject result = null;
        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getJSONObject(name);
            }
            catch (JSONException e) {
                //ignore the exception this will occur when trying to parse a String to a JSONObject
            }
        }
        return result;
    }

    /**
     * A value of any other type, such as a string or object, gives null.
     */
    public static JSONArray getJsonArrayFromJsonObject(JSONObject object, String name) {
        JSONArray result = null;
        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.getJSONArray(name);
            }
            catch (JSONException e) {
                //ignore the exception this will occur when trying to parse a String to a JSONArray
            }
        }
        return result;
    }


    /**
     * Returns the stored value as it is, which may be a nested JSONObject or JSONArray. JSON null
     * comes back as Java null.
     */
    public static Object getObjectFromJsonObject(JSONObject object, String name) {
        Object result = null;
        if (object.has(name) && !object.isNull(name)) {
            try {
                result = object.get(name);
            }
            catch (JSONException e) {
                //ignore
            }
        }
        return result;
    }

   /**
    * This will merge two JSONObjects into a single object.
    * Will include everything from both Objects.
    * If the same key+value are used in both objects then it will use that and not throw an exception.
    * If the same key contains a different value in each object then we will throw an exception.
    *
    * @throws JSONException if any JSON issues occur during processing
    */
    public static JSONObject mergeJsonObjects(JSONObject object1, JSONObject object2)
        throws JSONException {

        // Values are not copied, so nested objects and arrays in the result are shared with both
        // inputs.
        JSONObject result = new JSONObject();

        for (Iterator<?> i = object1.keys(); i.hasNext(); ) {
            String key = (String) i.next();
            Object value = object1.get(key);
            result.put(key, value);
        }

        for (Iterator<?> i = object2.keys(); i.hasNext(); ) {
            String key = (String) i.next();
            Object value = object2.get(key);
            if (result.has(key)) {
                Object existingValue = result.get(key);
                // Values are compared by their string form, so the string "1" and the number 1
                // count as equal. A real conflict raises IllegalArgumentException, not
                // JSONException.
                if (!existingValue.toString().equals(value.toString())) {
                    throw new IllegalArgumentException(
                            "Cannot merge two JSONObjects with different values for the same key: "
                                    + key + " = " + value + " / " + existingValue);
                }
            }
            else {
                result.put(key, value);
            }
        }

        return result;
    }


    /**
     * Splits on "/", so "a/b" walks or creates a and then b. A leading slash, as in "/a", gives an
     * empty first part, which becomes a node with an empty name.
     */
    public static JSONArray getOrCreateChildrenArrayByPath(JSONArray array, String path)
        throws Exception {

        String[] pathParts = path.split("/");
        return getOrCreateChildrenArray(array, pathParts);
    }
    
    /**
     * Walks nested objects and arrays depth-first. It replaces a scalar only when its key equals
     * attName and its value equals attValue by equals, so the string "1" does not match the number
     * 1. The object is modified in place.
     */
    public static void changeValue(String attName, Object attValue, Object newValue, JSONObject json) 
            throws JSONException {
        for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            String keyName = i.next();
            Object value = json.get(keyName);
            if (value instanceof JSONObject) {
                JSONUtilities.changeValue(attName, attValue, newValue, (JSONObject) value);
            }
            else if (value instanceof JSONArray) {
                JSONUtilities.changeValue(attName, attValue, newValue, (JSONArray) value);
            }
            else {
                if (attName.equals(keyName) && value.equals(attValue)) {
                    json.put(keyName, newValue);
                }
            }
        }
    }
    
    public static void changeValue(String attName, Object attValue, Object newValue, JSONArray json) 
            throws JSONException {
        // Scalar array elements are never replaced, because they have no key to compare with
        // attName.
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONObject) {
                JSONUtilities.changeValue(attName, attValue, newValue, (JSONObject) value);
            }
            else if (value instanceof JSONArray) {
                JSONUtilities.changeValue(attName, attValue, newValue, (JSONArray) value);
            }
        }
    }

    /*
     * Use the pathParts to navigate to the children array of the final referenced child.
     * Each child is a JSONObject containing "id", "name" and "children" (a JSON Array).
     *
     * The json structure needs to be a JSON Array representing the top level of children.
     *
     * We keep track of the full path along the way so we can add it to the "id" attribute.
     */
    public static JSONArray getOrCreateChildrenArray(JSONArray array, String... pathParts)
        throws JSONException {

        JSONArray result = array;
        String currentPath = "";

        // Example: for parts a, b on an empty array, a node {id:"a", name:"a"} is added with a new
        // children array. Then {id:"a/b", name:"b"} is added inside it, and b's children array is
        // returned. Existing nodes are matched by name and reused, and their ids are left
        // unchanged.
        for (String pathPart : pathParts) {
            if (currentPath.length() > 0) {
                currentPath += "/";
            }
            currentPath += pathPart;

            boolean foundChild = false;
            for (int i = 0; i < result.length(); i++) {
                // Every element at this level must be a JSONObject, or getJSONObject throws
                // JSONException.
                JSONObject child = result.getJSONObject(i);
                String childName = getStringFromJsonObject(child, "name");

                if (StringUtils.equals(pathPart, childName)) {
                    foundChild = true;
                    // A child whose children entry is missing or not an array gets a new empty
                    // array in its place, so the returned array is always attached to the tree.
                    result = getJsonArrayFromJsonObject(child, "children");
                    if (result == null) {
                        result = new JSONArray();
                        child.put("children", result);
                    }
                    break;
                }
            }

            if (!foundChild) {
                JSONObject child = new JSONObject();
                child.put("id", currentPath);
                child.put("name", pathPart);
                result.put(child);

                result = new JSONArray();
                child.put("children", result);
            }
        }

        return result;
    }


    /**
     * For an array of 3 items the header reads "items 0-2/3", and an empty array gives "items
     * 0--1/0".
     */
    public static Response jsonArrayToResponse(JSONArray jsonArray) {
        return Response.ok(jsonArray)
                       .header("Content-Range",
                               "items 0-" + (jsonArray.length() - 1) + "/" + jsonArray.length()
                       )
                       .header("Content-Type", "application/json")
                       .build();
    }


    /**
     * Orders objects by the named property's string value, ignoring case, with missing or null
     * values first. An array value compares by its last element, as getStringFromJsonObject
     * returns it.
     */
    public static class JSONObjectStringComparator implements Comparator<JSONObject> {

        private String propertyName;

        public JSONObjectStringComparator(String propertyName) {
            this.propertyName = propertyName;
        }

        @Override
        public int compare(JSONObject jsonObject1, JSONObject jsonObject2) {
            
            String name1 = JSONUtilities.getStringFromJsonObject(jsonObject1, this.propertyName);
            String name2 = JSONUtilities.getStringFromJsonObject(jsonObject2, this.propertyName);
            
            int result = 0;
            
            if (name1 == null && name2 == null) {
                result = 0;
            }
            else if (name1 == null) {
                result = -1;
            }
            else if (name2 == null) {
                result = 1;
            }
            else {
                result = name1.compareToIgnoreCase(name2);
            }
            
            return result;
        }
    }
    
    /**
     * Attempts to return a UUID based on the string passed in.
     * 
     * @param string - the case insensitive uuid representing string
     * @return UUID from string, or null if the string is null or not a valid UUID.
     */
    public static UUID attemptUUIDConversion(String string) {
        UUID result = null;
        if (string != null) {
            try {
                result = UUIDUtil.fromString(string);
            }
            catch (IllegalArgumentException e) {
                // not a valid UUID; null is returned
            }
        }
        return result;
    }
    
    /**
     * Every element must be a JSONObject, or getJSONObject throws JSONException.
     */
    public static List<JSONObject> convertJSONArrayToList(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }
    
    /**
     * JSON null elements become null entries and nested arrays become their last element,
     * following getStringFromJsonArray.
     */
    public static List<String> convertJSONArrayToStringList(JSONArray array) {
        List<String> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(getStringFromJsonArray(array, i));
        }
        return result;
    }
    
    /**
     * Appends elements to baseArr in order, and a null toBeAdded changes nothing.
     */
    public static void addAllToJSONArray(JSONArray baseArr, JSONArray toBeAdded) throws JSONException {
        if (toBeAdded != null) {
            for (int i = 0; i < toBeAdded.length(); i++) {
                baseArr.put(toBeAdded.get(i));
            }
        }
    }
    
    /**
     * Checks if a superset JSON Object contains a subset JSON Object, by iterating over the keys of the potential subset object and checking for the same property value in the superset object.
     * 
     * Note: subset and superset properties values must be of like type.  i.e. a subset value of "1" would not match a superset value 1, as only the first is a string, while the second is a long.
     * 
     * @return whether or not the superset contains the subset props as key value pairs
     */
    public static boolean matchesSubset(JSONObject superset, JSONObject subset) throws JSONException {
        // An empty subset matches any superset.
        Iterator<String> keys = subset.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            if (!superset.has(key) || !superset.get(key).equals(subset.get(key))) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Two nulls match and one null does not. Otherwise each listed key is read with opt, so a key
     * missing from both objects counts as equal, and an empty key list always matches.
     */
    public static boolean matches(JSONObject one, JSONObject two, List<String> keys) {
        if (one == null || two == null) {
            return Objects.equals(one, two); 
        }
        
        for (String key : keys) {
            Object oneVal = one.opt(key);
            Object twoVal = two.opt(key);
            
            if (!Objects.equals(oneVal, twoVal)) {
                return false;
            }
        }
        
        return true;
    }
    
}
