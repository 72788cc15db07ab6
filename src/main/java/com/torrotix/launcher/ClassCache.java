/*
 * Remembers the classes found by name. A web application class loader searches its own
 * repositories, the platform and then its parent every time it is asked for a name; with the
 * cache, a repeated request for a class found before is answered at once. Names that were not
 * found are not remembered, since a loader that is not started yet (or stopped) reports classes
 * as missing that it finds later. Thread-safe; concurrent first loads of one name may both run
 * the loader, and the first class stored wins.
 */
package com.torrotix.launcher;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ClassCache {

    /**
     * Loads a class by name on a cache miss.
     */
    @FunctionalInterface
    public interface Loader {
        Class<?> load(String name) throws ClassNotFoundException;
    }

    private final ConcurrentMap<String, Class<?>> entries = new ConcurrentHashMap<String, Class<?>>();

    /**
     * @return the cached class, or the one the loader gives on a miss.
     * @throws ClassNotFoundException when the loader does not find the class.
     */
    public Class<?> get(String name, Loader loader) throws ClassNotFoundException {
        Class<?> cached = entries.get(name);
        if (cached != null) {
            return cached;
        }
        Class<?> c = loader.load(name);
        cached = entries.putIfAbsent(name, c);
        return (cached != null) ? cached : c;
    }

    /**
     * Forgets everything, for example when the web application is reloaded.
     */
    public void clear() {
        entries.clear();
    }

    /**
     * @return the number of classes remembered.
     */
    public int size() {
        return entries.size();
    }
}
