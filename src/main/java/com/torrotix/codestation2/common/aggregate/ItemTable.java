/*
 * The items of an aggregate, looked up by path or iterated in table order, together with the
 * aggregate's metadata-only flag.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.Iterator;

public interface ItemTable extends Iterable<AggregateItem> {
    int size();

    /** The item with this path, or null. */
    AggregateItem get(String path);

    /** True when the aggregate was built without storing any content. */
    boolean isMetaOnly();

    @Override
    Iterator<AggregateItem> iterator();
}
