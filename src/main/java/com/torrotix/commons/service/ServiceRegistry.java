package com.torrotix.commons.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stores references to service components, similar to a singleton but with indirection.
 *
 */
public class ServiceRegistry {
    /**
     * Returns the singleton instance.
     */
    public static ServiceRegistry getInstance() {
        return instance;
    }

    private final static ServiceRegistry instance;
    private static final Logger log;
    
    /**
     * Set to {@code true} to force services to be registered once and not allowed to be replaced.
     * <p>
     * If {@code SET_ONCE = true}, then an {@link RuntimeException RuntimeException} will be thrown when
     * a service is registered under a key that already has one.
     */
    public static final boolean SET_ONCE = Boolean.getBoolean("com.torrotix.commons.service.ServiceRegistry.setOnce");
    
    static {
        instance = new ServiceRegistry();
        log = Logger.getLogger(ServiceRegistry.class);
    }
    
    private final Map<Class<?>, Object> serviceMap;

    /**
     * CTOR
     */
    private ServiceRegistry() {
        this.serviceMap = Collections.synchronizedMap(new HashMap<Class<?>, Object>());
    }

    /**
     * Registers the given service instance against the given key. This method is
     * thread- and race-safe, but the {@code service} is responsible for being thread-safe.
     *
     * @param key The type of component being registered, non-null.
     * @param service The instance being registered, non-null.
     */
    public <T> void registerService(Class<T> key, T service) {
        if (key == null) {
            throw new IllegalArgumentException("The parameter key must be non-null.");
        }

        if (service == null) {
            throw new IllegalArgumentException("The parameter service must be non-null.");
        }

        synchronized (serviceMap) {
            Object oldService = serviceMap.get(key);
            if (oldService != null) {
                if (SET_ONCE) {
                    throw new RuntimeException(String.format("Prevented overwriting existing %s service of %s with %s", key, oldService, service));
                }
                else {
                    RuntimeException e = new RuntimeException(String.format("Replacing existing %s service of %s with %s", key, oldService, service));
                    log.warn(e, e);
                }
            }
            serviceMap.put(key, service);
            log.info("Registered service " + service + " with key " + key);
        }
    }

    /**
     * Registers the given service instance against its runtime class. This method is
     * thread- and race-safe, but the {@code service} is responsible for being thread-safe.
     *
     * @param service The instance being registered, non-null.
     */
    @SuppressWarnings("unchecked")
    public <T> void registerService(T service) {
        if (service == null) {
            throw new IllegalArgumentException("The parameter service must be non-null.");
        }

        // Harmless b/c we have the exact Class<T> instance and don't care about the type erasure
        Class<T> serviceClass = (Class<T>) service.getClass();
        registerService(serviceClass, service);
    }
    
    /**
     * Returns the registered service instance or null if no service instance was registered.
     *
     * @param componentType The type of component requested, non-null.
     * @return The service instance or null.
     *
     * @param <T> The type of component requested
     */
    public <T> T getInstance(Class<T> componentType) {
        return componentType.cast(serviceMap.get(componentType));
    }

    /**
     * Removes all registered services.
     */
    void reset() {
        serviceMap.clear();
    }
}
