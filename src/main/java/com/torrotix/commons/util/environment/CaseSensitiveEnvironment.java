/*
 * Environment variant whose keys must match exactly: newMap copies into a HashMap, so "Path" and
 * "PATH" are separate entries.
 */
package com.torrotix.commons.util.environment;

import com.torrotix.commons.util.Case;

import java.util.HashMap;
import java.util.Map;

final class CaseSensitiveEnvironment
    extends Environment
{
    CaseSensitiveEnvironment(Map<String, String> environment)
    {
        super(environment);
    }

    @Override
    public CaseSensitiveEnvironment copy()
    {
        return new CaseSensitiveEnvironment(getHolder().map);
    }

    @Override
    public Case getCaseSensitivity()
    {
        return Case.SENSITIVE;
    }

    @Override
    protected Map<String, String> newMap(Map<String, String> value)
    {
        // No null check here, because the base constructor checks initialValue before newMap runs.
        return new HashMap<String, String>(value);
    }
}
