/*
 * Keeps null keys and values out of a delegate map. Put, and setValue on entries reached by
 * iterating, check their arguments, while reads, removals, clear and size forward straight to the
 * delegate. AbstractMap builds putAll, keySet, values, equals and hashCode on put and entrySet, so
 * those routes get the same checks and see the delegate's contents. The map holds no state beyond
 * the delegate.
 */
package com.torrotix.commons.util.environment;

import com.torrotix.commons.util.Check;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a {@link Map} to ensure that no <code>null</code> keys or values are added. Lookups go to the
 * delegate, so its key rules (e.g. case-insensitive ordering) apply.
 */
final class NonNullMap<K, V>
    extends AbstractMap<K, V>
    implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final Map<K, V> delegate;

    /**
     * Instantiates a new map.
     * @param delegate The delegate to wrap, not <code>null</code>.
     */
    NonNullMap(Map<K, V> delegate)
    {
        // Every method forwards to this delegate, and writes go through to it rather than to a
        // copy.
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    @Override
    public V put(K key, V value)
    {
        // Both arguments are checked before the delegate is touched, so a rejected put leaves the
        // map unchanged.
        Check.nonNull(key, "key");
        Check.nonNull(value, "value");
        return delegate.put(key, value);
    }

    /**
     * Without this override AbstractMap would scan entrySet with equals, bypassing the delegate's
     * own key comparison.
     */
    @Override
    public V get(Object key)
    {
        return delegate.get(key);
    }

    @Override
    public boolean containsKey(Object key)
    {
        return delegate.containsKey(key);
    }

    @Override
    public V remove(Object key)
    {
        return delegate.remove(key);
    }

    /**
     * AbstractMap would clear by iterating and removing one entry at a time; forwarding does it in
     * one call.
     */
    @Override
    public void clear()
    {
        delegate.clear();
    }

    @Override
    public int size()
    {
        return delegate.size();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        final Set<Map.Entry<K, V>> entries = delegate.entrySet();
        // AbstractSet leaves add unsupported, so nothing can be inserted through the entry set;
        // only iterator and size are needed.
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator()
            {
                final Iterator<Map.Entry<K, V>> it = entries.iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    @Override
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next()
                    {
                        final Map.Entry<K, V> entry = it.next();
                        // Each entry is wrapped anew so that setValue gets the null check. Equals
                        // and hashCode forward, so wrapped entries compare like the delegate's.
                        return new Map.Entry<K, V>() {
                            @Override
                            public K getKey()
                            {
                                return entry.getKey();
                            }

                            @Override
                            public V getValue()
                            {
                                return entry.getValue();
                            }

                            @Override
                            public V setValue(V value)
                            {
                                Check.nonNull(value, "value");
                                return entry.setValue(value);
                            }

                            @Override
                            public boolean equals(Object o)
                            {
                                return entry.equals(o);
                            }

                            @Override
                            public int hashCode()
                            {
                                return entry.hashCode();
                            }

                            @Override
                            public String toString()
                            {
                                return entry.toString();
                            }
                        };
                    }

                    @Override
                    public void remove()
                    {
                        // AbstractMap's keySet().remove and values().remove end here, so their
                        // removals reach the delegate.
                        it.remove();
                    }
                };
            }

            @Override
            public int size()
            {
                return entries.size();
            }
        };
    }
}
