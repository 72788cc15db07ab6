/*
 * The content of one aggregate item, with the item itself.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.InputStream;

public abstract class AggregateInputStream extends InputStream {
    public abstract AggregateItem getItem();
}
