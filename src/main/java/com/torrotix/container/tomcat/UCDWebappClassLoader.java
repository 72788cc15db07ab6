/*
 * A Tomcat webapp class loader that sends non-resolving class loads through a global ClassCache,
 * passing the cache a hook that runs the normal Tomcat lookup. It registers itself as parallel
 * capable and does nothing when reference clearing runs.
 */
package com.torrotix.container.tomcat;

import com.torrotix.launcher.ClassCache;
import com.torrotix.launcher.GlobalClassCacheLookup;

import org.apache.catalina.loader.ParallelWebappClassLoader;
import org.apache.log4j.Logger;

public class UCDWebappClassLoader extends ParallelWebappClassLoader {

    private static final Logger log = Logger.getLogger(UCDWebappClassLoader.class);

    static {
        if (!ClassLoader.registerAsParallelCapable()) {
            log.warn("Could not register as parallel capable");
        }
    }

    private final ClassCache cache;

    public UCDWebappClassLoader() {
        super();
        cache = new GlobalClassCacheLookup().getCache();
    }

    public UCDWebappClassLoader(ClassLoader parent) {
        super(parent);
        cache = new GlobalClassCacheLookup().getCache();
    }

    /**
     * The method is empty, so the reference clearing that the Tomcat loader does when the webapp
     * stops never runs.
     */
    @Override
    protected void clearReferences() {
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // This passes straight to the superclass, which calls loadClass(name, false), so these
        // loads also go through the cache.
        return super.loadClass(name);
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Resolving loads skip the cache.
        if (resolve) {
            return super.loadClass(name, resolve);
        }

        return cache.get(name, this::loadHook);
    }

    /**
     * This calls the superclass directly so that a cache miss does not re-enter the override above
     * and loop back into the cache.
     */
    private Class<?> loadHook(String name) throws ClassNotFoundException {
        return super.loadClass(name, false);
    }
}
