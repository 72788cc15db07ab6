/*
 * Item table that passes size, lookup and the meta-only flag straight to the wrapped table, but
 * iterates through a CoalescingItemTableIterator, so iteration also reports the byte-range run of
 * each item.
 */
package com.torrotix.ds.repl.codestation.s3;

import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.ItemTable;

import java.util.Iterator;

public class ItemTableCoalescing implements ItemTable {
     private ItemTable delegate;
     
     public ItemTableCoalescing(ItemTable delegate) {
          this.delegate = delegate;
     }

     @Override
     public int size() {
          return delegate.size();
     }

     @Override
     public AggregateItem get(String path) {
          return delegate.get(path);
     }

     @Override
     public boolean isMetaOnly() {
          return delegate.isMetaOnly();
     }

     @Override
     public Iterator<AggregateItem> iterator() {
          // Each call rebuilds all runs from the delegate.
          return new CoalescingItemTableIterator(delegate);
     }

}
