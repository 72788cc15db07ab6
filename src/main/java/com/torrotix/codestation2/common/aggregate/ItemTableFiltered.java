/*
 * A view of an item table that shows only the items whose path the filter accepts; a null filter
 * shows every item.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Shows a delegate item table through a path filter, passing the metadata-only flag straight
 * through. With a null filter, size and iteration go straight to the delegate. Otherwise size
 * counts accepted items by iterating, get tests the path before asking the delegate, and the
 * iterator stays one accepted item ahead.
 */
public class ItemTableFiltered implements ItemTable {
    private final ItemTable delegate;
    private final PathFilter filter;

    public ItemTableFiltered(ItemTable delegate, PathFilter filter) {
        this.delegate = Objects.requireNonNull(delegate);
        this.filter = filter;
    }

    @Override
    public int size() {
        if (filter == null) {
            return delegate.size();
        }
        // Filtered size costs a full pass over the delegate on every call.
        int n = 0;
        for (AggregateItem item : delegate) {
            if (filter.accept(item.getPath())) {
                n++;
            }
        }
        return n;
    }

    @Override
    public AggregateItem get(String path) {
        // A rejected path returns null without a delegate lookup.
        if (filter != null && !filter.accept(path)) {
            return null;
        }
        return delegate.get(path);
    }

    @Override
    public boolean isMetaOnly() {
        return delegate.isMetaOnly();
    }

    @Override
    public Iterator<AggregateItem> iterator() {
        final Iterator<AggregateItem> it = delegate.iterator();
        if (filter == null) {
            return it;
        }
        return new Iterator<AggregateItem>() {
            // Holds the next accepted item, or null once the delegate is exhausted; it is found
            // when the iterator is created, before any hasNext call.
            private AggregateItem next = advance();

            private AggregateItem advance() {
                while (it.hasNext()) {
                    AggregateItem item = it.next();
                    if (filter.accept(item.getPath())) {
                        return item;
                    }
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public AggregateItem next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                AggregateItem result = next;
                // Moving ahead before returning keeps hasNext accurate for the following call.
                next = advance();
                return result;
            }
        };
    }
}
