/*
 * Static holder for the shared InterceptorRegistry, created empty when the class loads and
 * replaceable through the setter, which has no synchronization.
 */
package com.torrotix.air.property.interceptors;

/**
 * Static access point to the shared interceptor registry.
 *
 * @see InterceptorRegistry
 */
public class InterceptorRegistryLookup {
    private static InterceptorRegistry registry = new InterceptorRegistry();

    public static InterceptorRegistry getInterceptorRegistry() {
        return registry;
    }

    public static void setInterceptorRegistry(InterceptorRegistry interceptorRegistry) {
        registry = interceptorRegistry;
    }

}
