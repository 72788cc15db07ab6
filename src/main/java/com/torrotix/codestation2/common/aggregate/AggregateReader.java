/*
 * Reads the items of an aggregate: read() returns the next item's content in table order, or null
 * at the end. Subclasses decide where the bytes come from. The table and its iterator are
 * protected so subclasses can use a table whose iterator tells more (for instance byte-range
 * runs); close clears them.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

public abstract class AggregateReader implements Closeable {
    protected ItemTable table;
    protected Iterator<AggregateItem> iterator;

    protected AggregateReader(ItemTable table) {
        this.table = Objects.requireNonNull(table);
        this.iterator = table.iterator();
    }

    /** The table being read, or null after close. */
    public ItemTable getTable() {
        return table;
    }

    /**
     * The next item's content, or null when every item has been read.
     */
    public abstract AggregateInputStream read() throws IOException;

    /**
     * The content of the item with this path, or null when the table has no such item; does not
     * move the sequential position.
     */
    public abstract AggregateInputStream read(String path) throws IOException;

    /**
     * The content of the given item of this reader's table; does not move the sequential position.
     */
    public abstract AggregateInputStream read(AggregateItem item) throws IOException;

    @Override
    public void close() throws IOException {
        table = null;
        iterator = null;
    }
}
