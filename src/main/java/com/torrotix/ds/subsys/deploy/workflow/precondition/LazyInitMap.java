/*
 * A map whose content is computed on first use: the supplier runs once, at the first read or
 * write, and the map it returns (copied) then serves every call. Lets a step hand a precondition
 * the resolved properties without resolving them when the precondition never reads them. Not
 * thread-safe, like HashMap.
 */
package com.torrotix.ds.subsys.deploy.workflow.precondition;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

public class LazyInitMap<K, V> extends AbstractMap<K, V> {

    private Supplier<? extends Map<K, V>> supplier;
    private Map<K, V> delegate;

    public LazyInitMap(Supplier<? extends Map<K, V>> supplier) {
        this.supplier = Objects.requireNonNull(supplier, "supplier");
    }

    /**
     * @return whether the supplier has run
     */
    public boolean isInitialized() {
        return delegate != null;
    }

    private Map<K, V> getDelegate() {
        if (delegate == null) {
            Map<K, V> supplied = supplier.get();
            delegate = supplied == null ? new HashMap<K, V>() : new HashMap<K, V>(supplied);
            // Released so whatever the supplier holds on to can be collected.
            supplier = null;
        }
        return delegate;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return getDelegate().entrySet();
    }

    @Override
    public int size() {
        return getDelegate().size();
    }

    @Override
    public boolean containsKey(Object key) {
        return getDelegate().containsKey(key);
    }

    @Override
    public V get(Object key) {
        return getDelegate().get(key);
    }

    @Override
    public V put(K key, V value) {
        return getDelegate().put(key, value);
    }

    @Override
    public V remove(Object key) {
        return getDelegate().remove(key);
    }

    @Override
    public void clear() {
        getDelegate().clear();
    }
}
