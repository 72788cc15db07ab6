package com.torrotix.commons.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that list and store their entries sorted by key, so written files are stable and easy to
 * compare.
 */
public class SortedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private static final Comparator<Object> KEY_ORDER = Comparator.comparing(String::valueOf);

    public SortedProperties() {
        super();
    }

    public SortedProperties(Properties defaults) {
        super(defaults);
    }

    private List<Object> sortedKeys() {
        List<Object> keys = new ArrayList<>(super.keySet());
        keys.sort(KEY_ORDER);
        return keys;
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(sortedKeys());
    }

    /**
     * The entries sorted by key, as of the call. Values set through an entry and entries removed
     * through the iterator go to these properties.
     */
    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        final List<Map.Entry<Object, Object>> entries = new ArrayList<>(super.entrySet());
        entries.sort((a, b) -> KEY_ORDER.compare(a.getKey(), b.getKey()));
        return new AbstractSet<Map.Entry<Object, Object>>() {
            @Override
            public Iterator<Map.Entry<Object, Object>> iterator() {
                final Iterator<Map.Entry<Object, Object>> it = entries.iterator();
                return new Iterator<Map.Entry<Object, Object>>() {
                    private Map.Entry<Object, Object> last;

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<Object, Object> next() {
                        last = it.next();
                        return last;
                    }

                    @Override
                    public void remove() {
                        if (last == null) {
                            throw new IllegalStateException();
                        }
                        it.remove();
                        SortedProperties.this.remove(last.getKey());
                        last = null;
                    }
                };
            }

            @Override
            public int size() {
                return entries.size();
            }
        };
    }

    /** Stores the properties without a comment line. */
    public void store(OutputStream out) throws IOException {
        store(out, null);
    }

    /** Stores the properties without a comment line. */
    public void store(Writer writer) throws IOException {
        store(writer, null);
    }
}
