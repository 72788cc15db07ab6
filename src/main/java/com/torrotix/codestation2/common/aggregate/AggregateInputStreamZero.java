/*
 * Content of an item whose bytes were not stored (directories, empty files, metadata-only items):
 * as many zero bytes as the item's length, without touching any data file.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.Arrays;
import java.util.Objects;

public class AggregateInputStreamZero extends AggregateInputStream {
    private final AggregateItem item;
    private long remaining;

    public AggregateInputStreamZero(AggregateItem item) {
        this.item = Objects.requireNonNull(item);
        this.remaining = Math.max(0L, item.getLength());
    }

    @Override
    public AggregateItem getItem() {
        return item;
    }

    @Override
    public int read() {
        if (remaining <= 0) {
            return -1;
        }
        remaining--;
        return 0;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        Objects.checkFromIndexSize(off, len, b.length);
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        int n = (int) Math.min(len, remaining);
        Arrays.fill(b, off, off + n, (byte) 0);
        remaining -= n;
        return n;
    }

    @Override
    public long skip(long n) {
        long k = Math.max(0L, Math.min(n, remaining));
        remaining -= k;
        return k;
    }

    @Override
    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }
}
