/*
 * Environment variant whose keys match regardless of letter case: newMap sorts entries with
 * String.CASE_INSENSITIVE_ORDER, so a lookup for "path" finds "PATH".
 */
package com.torrotix.commons.util.environment;

import com.torrotix.commons.util.Case;
import com.torrotix.commons.util.Check;

import java.util.Map;
import java.util.TreeMap;

final class CaseInsensitiveEnvironment
    extends Environment
{
    CaseInsensitiveEnvironment(Map<String, String> environment)
    {
        super(environment);
    }

    @Override
    public CaseInsensitiveEnvironment copy()
    {
        // The constructor passes this map through newMap again, so the copy shares no map with
        // this instance.
        return new CaseInsensitiveEnvironment(getHolder().map);
    }

    @Override
    public Case getCaseSensitivity()
    {
        return Case.INSENSITIVE;
    }

    @Override
    protected Map<String, String> newMap(Map<String, String> value)
    {
        Check.nonNull(value, "value");
        // Keys differing only in case merge into one entry holding the value put last, which
        // depends on the source map's iteration order.
        Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        result.putAll(value);
        return result;
    }
}
