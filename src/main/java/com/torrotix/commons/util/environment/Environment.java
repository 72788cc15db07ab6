package com.torrotix.commons.util.environment;

import com.torrotix.commons.util.Case;
import com.torrotix.commons.util.Check;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Represents an environment configuration (e.g., a set of environment variables). This class does
 * not implement the {@link Map} class. It is meant to be updated as a single unit of change to the
 * configured environment settings. Users of instances of this class should always use
 * {@link #update(EnvironmentUpdate)} to modify the state in order to minimize the chance for
 * concurrency related problems. This class is thread-safe.
 * 
 * @see #get(String)
 * @see #update(EnvironmentUpdate)
 * 
 */
public abstract class Environment
{
    /**
     * Built when the class loads, so it holds the process environment as of first use; later
     * update calls change only this object.
     */
    private static final Environment globalInstance = createFromSystem();

    /**
     * Holds the current environment map and a lazily created unmodifiable view of it.
     */
    static final class MapHolder
    {
        /**
         * Never modified after construction. Each update installs a new holder instead, so readers
         * need no lock.
         */
        final Map<String, String> map;
        Map<String, String> unmodifiableMap;

        MapHolder(Map<String, String> map)
        {
            this.map = map;
            // Fails fast with NullPointerException when map is null.
            map.getClass();
        }

        Map<String, String> getUnmodifiableMap()
        {
            Map<String, String> m = unmodifiableMap;
            // No lock here: concurrent first calls may each build a view, but both wrap the same
            // unchanging map.
            if (m == null)
                unmodifiableMap = m = Collections.unmodifiableMap(new NonNullMap<String, String>(map));
            return m;
        }
    }

    /**
     * Returns the global default environment instance.
     * 
     * @return the global default environment instance, not <code>null</code>.
     * 
     * @see #create(Case, Map)
     * @see #createFromGlobalInstance()
     */
    public static Environment getGlobalInstance()
    {
        return globalInstance;
    }

    /**
     * Creates a new Environment instance with the specified Map values.
     * 
     * @param sensitivity the case sensitivity for key values, not <code>null</code>.
     * 
     * @param value The initial environment value, not <code>null</code>.
     * 
     * @return the new Environment instance, not <code>null</code>.
     * 
     * @throws IllegalArgumentException if the value has <code>null</code> keys or values.
     * 
     * @see #createFromSystem()
     * @see #createFromGlobalInstance()
     */
    public static Environment create(Case sensitivity, Map<String, String> value)
    {
        Environment result;
        // Any other value, including null, yields a case-insensitive environment.
        if (sensitivity == Case.SENSITIVE)
            result = new CaseSensitiveEnvironment(value);
        else
            result = new CaseInsensitiveEnvironment(value);
        return result;
    }

    /**
     * Create a new instance for this platform from the current JVM system environment values.
     *
     * @return the new instance, not <code>null</code>.
     *
     * @see #createFromGlobalInstance()
     * @see #getGlobalInstance()
     */
    public static Environment createFromSystem()
    {
        return create(Case.getSystemCaseSensitivity(), System.getenv());
    }

    /**
     * Create a new instance from the global default instance.
     *
     * @return the new instance, not <code>null</code>.
     *
     * @see #createFromSystem()
     * @see #getGlobalInstance()
     */
    public static Environment createFromGlobalInstance()
    {
        return getGlobalInstance().copy();
    }

    private final ReentrantLock updateLock;
    /**
     * Replaced wholesale on each update; volatile so readers on other threads see the newest
     * holder.
     */
    private volatile MapHolder holder;

    /**
     * Instantiates a new environment with the given values.
     * 
     * @param initialValue the initial environment value, not <code>null</code>.
     * 
     * @see #create(Case, Map)
     */
    Environment(Map<String, String> initialValue)
    {
        Check.nonNull(initialValue, "initialValue");
        updateLock = new ReentrantLock();
        // Copies through newMap, so later changes to initialValue are not seen here.
        setHolder(initialValue);
    }

    /**
     * Creates a copy of this instance.
     * 
     * @return the new instance, not <code>null</code>.
     */
    public abstract Environment copy();

    /**
     * Get the case sensitivity for key comparisons.
     * 
     * @return the case sensitivity for key comparisons, not <code>null</code>.
     *
     * @see Case#getSystemCaseSensitivity()
     */
    public abstract Case getCaseSensitivity();

    /**
     * Returns the value for the given key.
     * 
     * @param name the name of the environment variable, not <code>null</code>.
     * 
     * @return the current value from the environment or <code>null</code> if not present.
     */
    public String get(String name)
    {
        Check.nonNull(name, "name");

        return getHolder().map.get(name);
    }

    /**
     * Performs a transactional update operation on this instance. This is the preferred method to
     * modify the environment values in order to minimize the chance for concurrency problems.
     * 
     * @param update the update operation, not <code>null</code>.
     */
    public void update(EnvironmentUpdate update)
    {
        Check.nonNull(update, "update");

        // A nested update from inside update.update would otherwise re-enter the reentrant lock;
        // this throws IllegalStateException before locking instead.
        getHolder();  // Verify outside of any locks.
        
        updateLock.lock();
        try {
            // Reads the field directly because getHolder throws while this thread holds the lock.
            Map<String, String> copy = newMap(holder.map);
            // The callback edits a private copy; if it throws, setHolder is skipped and the
            // environment stays unchanged.
            Map<String, String> view = new NonNullMap<String, String>(copy);
            update.update(view);
            // Copies once more and rejects null keys or values, so a failing check also leaves the
            // old state in place.
            setHolder(copy);
        } finally {
            updateLock.unlock();
        }
    }

    /**
     * Copies this instance to the given map. The map is cleared first.
     * 
     * @param map the map to copy to, not <code>null</code>.
     */
    public void copyTo(Map<String, String> map)
    {
        Check.nonNull(map, "map");

        map.clear();
        // Reads one holder, so the result is a single consistent snapshot even during concurrent
        // updates.
        map.putAll(getHolder().getUnmodifiableMap());
    }

    /**
     * Create an immutable (and therefore thread-safe) map copy of the environment state.  A
     * environment value state is compatible with the given Case.
     *
     * @return the new immutable map instance, not <code>null</code>.
     *
     * @see #toMap()
     */
    public Map<String, String> toImmutableMap()
    {
        return getHolder().getUnmodifiableMap();
    }

    /**
     * Create a mutable map copy of the environment state.  The returned map is not thread safe.  A
     * environment value state is compatible with the given Case.
     *
     * @return the new instance, not <code>null</code>.
     *
     * @see #toImmutableMap()
     */
    public Map<String, String> toMap()
    {
        // Fresh copy on each call; changes to it never reach this environment.
        return new NonNullMap<String, String>(newMap(getHolder().map));
    }

    /**
     * @param map the new internal map value to use, not <code>null</code>.
     * 
     * @throws IllegalArgumentException if the map has <code>null</code> keys or values.
     */
    private void setHolder(Map<String, String> map)
    {
        Map<String, String> copy = newMap(map);
        // Checked on the copy, after newMap has applied its key rules.
        Check.allNonNull(copy);
        this.holder = new MapHolder(copy);
    }

    /**
     * Returns the current map. If the current thread is synchronizing other environment
     * properties, this invocation throws {@link IllegalStateException}.
     * 
     * @return the current internal state, not <code>null</code>.
     * 
     * @throws IllegalStateException if the current thread is synchronizing other environment
     *         properties.
     */
    protected MapHolder getHolder()
    {
        // Guards against reading inside an update callback, where the state is about to be
        // replaced.
        if (this.updateLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Read of current state while in update");
        }
        
        return this.holder;
    }

    /**
     * Creates a new map instance of the internal implementation type with the given value keys.
     * 
     * @param value the value to use for the new map instance, not <code>null</code>.
     * 
     * @return the new map instance, not <code>null</code>.
     * 
     * @throws IllegalArgumentException if the value has <code>null</code> keys or values.
     */
    protected abstract Map<String, String> newMap(Map<String, String> value);
}
