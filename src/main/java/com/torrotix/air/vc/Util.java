/*
 * Converts numeric query results to Integer or Long, returning the object itself when it already
 * has that type and otherwise narrowing it through Number.
 */
package com.torrotix.air.vc;

public final class Util {
    private Util() { }
    
    static Integer toInteger(Object v) {
        if (v instanceof Integer) {
            return (Integer)v;
        }
        return ((Number)v).intValue();
    }
    
    static Long toLong(Object v) {
        if (v instanceof Long) {
            return (Long)v;
        }
        return ((Number)v).longValue();
    }
}
