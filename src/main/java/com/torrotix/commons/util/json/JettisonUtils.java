/*
 * Typed reads from Jettison JSONObject and JSONArray values. Every accessor first calls opt, which
 * turns JSONObject.NULL and EXPLICIT_NULL into Java null, so a missing key and a JSON null look
 * the same. The get methods throw "not found" on null, and the opt methods return a default of 0,
 * false or null. The private decode helpers then check the runtime type exactly and throw
 * JSONException on a mismatch, so the string "5" is never read as an int. The NotNull variants
 * return the default only for a missing key and throw for a key whose value is null.
 */
package com.torrotix.commons.util.json;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JettisonUtils
{
    /**
     * The class holds no state, so this one instance can be shared by all callers.
     */
    public static final JettisonUtils INSTANCE = new JettisonUtils();

    public int getInt(JSONObject o, String key)
        throws JSONException
    {
        Object v = opt(o, key);
        if (v == null)
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");

        return decodeObjectInt(v, key);
    }

    public int optInt(JSONObject o, String key)
        throws JSONException
    {
        Object v = opt(o, key);
        // The 0 is returned both for a missing key and for a JSON null, so callers cannot tell
        // either case apart from a real 0.
        if (v == null)
            return 0;

        return decodeObjectInt(v, key);
    }

    private int decodeObjectInt(Object v, String key)
        throws JSONException
    {
        // Only an Integer passes. A Long, Double or String value throws.
        if (v instanceof Integer)
            return (Integer) v;

        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not an Integer.");
    }

    public boolean getBoolean(JSONObject o, String key)
        throws JSONException
    {
        Object v = opt(o, key);
        if (v == null)
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");

        return decodeObjectBoolean(v, key);
    }

    public boolean optBoolean(JSONObject o, String key)
        throws JSONException
    {
        Object v = opt(o, key);
        if (v == null)
            return false;

        return decodeObjectBoolean(v, key);
    }

    public boolean optBooleanNotNull(JSONObject o, String key)
            throws JSONException
    {
    	Object v = opt(o, key);
        // A key that is present with a JSON null gets past this check with v null.
        // decodeObjectBoolean then fails the instanceof test and throws "is not a Boolean", so
        // only a missing key yields false.
        if (v == null && !o.has(key)) {
            return false;
        }

        return decodeObjectBoolean(v, key);
    }

    private boolean decodeObjectBoolean(Object v, String key)
        throws JSONException
    {
        if (v instanceof Boolean)
            return (Boolean) v;

        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a Boolean.");
    }

    public String getString(JSONObject o, String key)
        throws JSONException
    {
        Object v = opt(o, key);
        if (v == null)
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");

        return decodeObjectString(v, key);
    }

    public String optString(JSONObject o, String key)
        throws JSONException
    {
        Object v = opt(o, key);
        // Null here covers both a missing key and a JSON null.
        if (v == null)
            return null;

        return decodeObjectString(v, key);
    }

    private String decodeObjectString(Object v, String key)
        throws JSONException
    {
        if (v instanceof String)
            return (String) v;

        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a String.");
    }

    public JSONArray getArray(JSONObject o, String key)
        throws JSONException
    {
        Object v = opt(o, key);
        if (v == null)
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");

        if (v instanceof JSONArray)
            return (JSONArray) v;

        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not an array.");
    }

    public JSONArray optArray(JSONObject o, String key)
        throws JSONException
    {
        Object v = opt(o, key);
        if (v == null)
            return null;

        if (v instanceof JSONArray)
            return (JSONArray) v;

        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not an array.");
    }

    public JSONObject getObject(JSONArray a, int i)
        throws JSONException
    {
        // The index opt has already thrown for a negative or out-of-range index, so "not found"
        // here means the element itself is null.
        Object v = opt(a, i);
        if (v == null)
            throw new JSONException("JSONArray[" + i + "] not found.");

        if (v instanceof JSONObject)
            return (JSONObject) v;

        throw new JSONException("JSONArray[" + i + "] is not a JSONObject.");
    }

    public JSONObject getObject(JSONObject o, String key)
        throws JSONException
    {
        Object v = opt(o, key);
        if (v == null)
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");

        return decodeObjectObject(v, key);
    }

    public JSONObject optObject(JSONObject o, String key)
        throws JSONException
    {
        Object v = opt(o, key);
        if (v == null)
            return null;

        return decodeObjectObject(v, key);
    }

    private JSONObject decodeObjectObject(Object v, String key)
        throws JSONException
    {
        if (v instanceof JSONObject)
            return (JSONObject) v;

        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a JSONObject.");
    }

    public String getString(JSONArray a, int i)
        throws JSONException
    {
        Object v = opt(a, i);
        if (v == null)
            throw new JSONException("JSONArray[" + i + "] not found.");

        if (v instanceof String)
            return (String) v;

        throw new JSONException("JSONArray[" + i + "] is not a String.");
    }

    public Object opt(JSONObject o, String key)
    {
    	// Calling getClass on a null key throws NullPointerException before the object is read.
    	key.getClass(); // Check for null.
        return decodeNull(o.opt(key));
    }

    public Object opt(JSONArray a, int i)
        throws JSONException
    {
        // Bounds are checked here, so a bad index always raises JSONException instead of reaching
        // a.opt.
        if (i < 0)
            throw new JSONException("JSONArray[" + i + "] is not a valid index.");
        if (i >= a.length())
            throw new JSONException("JSONArray[" + i + "] is out of range.");

        return decodeNull(a.opt(i));
    }

    private Object decodeNull(Object v)
    {
        // The comparison is by identity against the two null sentinel objects, so any other value,
        // including an empty string, is returned unchanged.
        if ((v == JSONObject.NULL) || (v == JSONObject.EXPLICIT_NULL))
            return null;

        return v;
    }

	public long getLong(JSONObject o, String key)
        throws JSONException
	{
        Object v = opt(o, key);
        if (v == null)
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");

        return decodeObjectLong(v, key);
	}

	public long optLong(JSONObject o, String key)
	    throws JSONException
	{
        Object v = opt(o, key);
        if (v == null)
            return 0;

        return decodeObjectLong(v, key);
	}

    public long optLongNotNull(JSONObject o, String key)
        throws JSONException
    {
    	Object v = opt(o, key);
        // As in optBooleanNotNull, a key present with JSON null reaches decodeObjectLong with null
        // and throws "is not a Long". Only an absent key returns 0.
        if (v == null && !o.has(key)) {
            return 0;
        }

        return decodeObjectLong(v, key);
    }

    private long decodeObjectLong(Object v, String key)
        throws JSONException
    {
        // Integer values widen to long, so 42 stored as an Integer returns 42L. Double and other
        // types throw.
        if (v instanceof Integer)
            return (Integer) v;
        if (v instanceof Long)
            return (Long) v;

        throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a Long.");
    }
}
