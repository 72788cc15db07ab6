/*
 * Extends Properties with a parallel linked set of keys, so callers can walk keys in the order
 * they were first stored through put or putIfAbsent. The inherited table holds the values and the
 * set records only key order. The ordered iterator, spliterator and stream all read that set.
 */
package com.torrotix.ds.util;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Spliterator;
import java.util.stream.Stream;

/**
 * This is an implementation of Properties that will provide an iterator that preserves the insertion
 * order of the nodes. This is done by tracking the keys into a linked hash set. This is not super memory
 * efficient but does maintain the insertion order.
 *
 */
public class OrderPreservingProperties extends Properties {

    private static final long serialVersionUID = 4366070939359810894L;

    private LinkedHashSet<String> set;

    public OrderPreservingProperties() {
        super();

        this.set = new LinkedHashSet<>();
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        // Keys must be Strings, or the cast throws ClassCastException before the entry is stored.
        // Putting an existing key again keeps its first position, because adding to a
        // LinkedHashSet does not move an element already present.
        set.add((String) key);

        return super.put(key, value);
    }

    @Override
    public synchronized Object putIfAbsent(Object key, Object value) {
        // The key is recorded even when a value already exists, which leaves the set unchanged for
        // a repeated key.
        set.add((String) key);

        return super.putIfAbsent(key, value);
    }

    @Override
    public synchronized void putAll(Map<? extends Object, ? extends Object> t) {
        for (Object key : t.keySet()) {
            set.add((String) key);
        }
        super.putAll(t);
    }

    public Iterator<String> orderedKeyIterator() {
        // Iterates the key set directly, outside the synchronized methods of this class.
        return set.iterator();
    }

    public Spliterator<String> orderedKeySpliterator() {
        return set.spliterator();
    }

    public Stream<String> orderedKeyStream(){
        return set.stream();
    }


}
