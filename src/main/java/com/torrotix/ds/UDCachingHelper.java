/*
 * Creates one JCache CacheManager when the class loads, from the ehcache3.xml resource next to
 * this class, and returns that same shared instance to every caller.
 */
package com.torrotix.ds;

import java.net.URI;
import java.net.URL;

import javax.cache.CacheManager;
import javax.cache.Caching;

public class UDCachingHelper {
    private static final String VALUE;
    private static final CacheManager CACHE_MANAGER;

    static {
        URL ehcacheConfigUrl = UDCachingHelper.class.getResource("ehcache3.xml");
        VALUE = ehcacheConfigUrl.toString();
        CACHE_MANAGER = Caching.getCachingProvider().getCacheManager(URI.create(VALUE), null);
    }

    public CacheManager getCacheManager() {
        return CACHE_MANAGER;
    }
}
