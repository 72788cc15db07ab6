/*
 * Turns an HttpPropInfo into a list of allowed values. It fetches the raw response body,
 * consulting a JCache keyed by the entity's cache key first, then parses it as JSON or XML
 * according to the entity's format. Fetches run as HttpRequestCallable tasks on one static daemon
 * thread pool shared by all instances, while the calling thread waits up to one minute for the
 * result.
 */
package com.torrotix.air.property.prop_def.http;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.parser.JsonParser;
import com.torrotix.air.property.prop_def.parser.XmlParser;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.UDCachingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.cache.Cache;
import javax.cache.CacheManager;

import org.apache.log4j.Logger;

/**
 * A helper class for retrieving data via HTTP.
 */
public class HttpPropInfoHelper {

    static final Logger log = Logger.getLogger(HttpPropInfoHelper.class);
    
    /**
     * A cached pool creates threads on demand and reuses them; daemon mode keeps them from holding
     * the JVM open at shutdown.
     */
    private static ExecutorService executor;
    
    static {
        executor = Executors.newCachedThreadPool(
                new NamedThreadFactory("HttpPropInfoHelper", NamedThreadFactory.ThreadMode.DAEMON)
            );
    }

    private Cache<String, String> cache;
    
    /**
     * Looks up the cache named httpPropCache on every call. A null result simply disables caching,
     * since the lookup and store methods skip a null cache.
     */
    static Cache<String, String> getResponseCache() {
        CacheManager cm = new UDCachingHelper().getCacheManager();
        Cache<String, String> result = cm.getCache("httpPropCache");
        
        return result;
    }
    
    public HttpPropInfoHelper() {
        this(getResponseCache());
    }
    
    public HttpPropInfoHelper(Cache<String, String> cache) {
        super();
        this.cache = cache;
    }

    /**
     * Fetch errors and parse errors get separate messages; a timeout is rethrown without its
     * cause.
     */
    public List<PropDefAllowedValue> getAllowedValues(HttpPropInfo info) {
        List<PropDefAllowedValue> result = new ArrayList<>();
        
        String rawData = null;
        
        try {
            rawData = getRawData(info);
        }
        catch (TimeoutException e) {
            // re-throw with a friendlier message
            throw new TranslatableException("Timed out while retrieving property data.");
        }
        catch (Exception e) {
            throw new TranslatableException("An error occurred while retrieving property data.", e);
        }
        
        try {
            if (info.getFormat() == HttpPropInfo.HttpDataFormat.JSON) {
                result = JsonParser.parseJson(rawData, info);
            }
            else if (info.getFormat() == HttpPropInfo.HttpDataFormat.XML){
                result = XmlParser.parseXml(rawData, info);
            }
        }
        catch (Exception e) {
            throw new TranslatableException("Retrieving properties from HTTP service failed", e);
        }
        
        return result;
    }

    /**
     * Only a successful fetch is cached. A timeout cancels the task with interruption, and a
     * failure inside the task surfaces as the ExecutionException thrown by future.get.
     */
    String getRawData(HttpPropInfo info) throws Exception {
        String result = attemptRestoreFromCache(info);
        if (result == null) {
            HttpRequestCallable request = new HttpRequestCallable(info);
            Future<String> future = executor.submit(request);
            try {
                result = future.get(1, TimeUnit.MINUTES);
            }
            catch (TimeoutException e) {
                future.cancel(true);
                throw e;
            }
            
            cache(info, result);
        }
        
        return result;
    }
    
    private String attemptRestoreFromCache(HttpPropInfo info) {
        String result = null;
        if (this.cache != null) {
            result = cache.get(info.getCacheKey());
        }
        
        return result;
    }
    
    private void cache(HttpPropInfo info, String data) {
        if (this.cache != null) {
            cache.put(info.getCacheKey(), data);
        }
    }
}
