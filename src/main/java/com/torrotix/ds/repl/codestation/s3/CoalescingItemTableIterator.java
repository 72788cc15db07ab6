/*
 * Iterates an item table in its own order, grouping the items into runs that can each be fetched
 * with one byte-range request. The constructor drains the table once and builds the queue of runs.
 * next walks the runs one by one. getCurrentRange and isAtRangeStart describe the run and position
 * of the item last returned, and AggregateReaderS3 uses them to open one request per run.
 */
package com.torrotix.ds.repl.codestation.s3;

import com.ibm.uclab.csrepl.http.range.ByteRange;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.ItemTable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

public class CoalescingItemTableIterator implements Iterator<AggregateItem> {
     private static class ItemsInRange {
          private final ByteRange range;
          private final Iterator<AggregateItem> items;
          
          public ItemsInRange(ByteRange range, Iterator<AggregateItem> items) {
               this.items = Objects.requireNonNull(items);
               this.range = range;
          }
          
          public ByteRange getRange() {
               return range;
          }
          
          public Iterator<AggregateItem> getItems() {
               return items;
          }
     }

     /**
      * Runs in table order; each holds its inclusive byte range (or null for an item without data)
      * and an iterator over its items.
      */
     private final Queue<ItemsInRange> ranges = new ArrayDeque<>();

     private Iterator<AggregateItem> currentItems;
     private ByteRange currentRange;
     private AggregateItem currentItem;

     public CoalescingItemTableIterator(ItemTable table) {
          Objects.requireNonNull(table);

          Queue<AggregateItem> itemQueue = new ArrayDeque<>();
          table.iterator().forEachRemaining(itemQueue::add);
          AggregateItem startItem;
          while ((startItem = itemQueue.poll()) != null) {
               List<AggregateItem> contiguousItems = new ArrayList<>();
               contiguousItems.add(startItem);
               long start = startItem.getOffset();
               long length = startItem.getLength();
               String dataFileName = startItem.getDataFileName();

               ByteRange range = null;
               // Items without data never merge, so they always form a run of one with a null
               // range.
               if (startItem.isMetaOnly() || ".torrotix-zero".equals(dataFileName)) {
                    // range is null
               } else {
                    AggregateItem nextItem = itemQueue.peek();
                    // extend the range while the next item directly follows it in the same data file
                    while (nextItem != null && start + length == nextItem.getOffset() && dataFileName.equals(nextItem.getDataFileName())) {
                         length += nextItem.getLength();
                         contiguousItems.add(nextItem);
                         itemQueue.remove(); // in current implementation we know nextItem.equals(peek)
                         nextItem = itemQueue.peek();
                    }
                    
                    long left = start;
                    long right = left + length - 1;
                    range = ByteRange.fromTo(start, right);
               }
               ranges.add(new ItemsInRange(range, contiguousItems.iterator()));
          }
     }

     @Override
     public boolean hasNext() {
          // True while a run is still queued or the current run has items left.
          return !ranges.isEmpty() || (currentItems != null && currentItems.hasNext());
     }

     @Override
     public AggregateItem next() {
          if (currentItems == null || !currentItems.hasNext()) {
               // get the next range
               ItemsInRange itemsInRange = ranges.remove();
               currentRange = itemsInRange.getRange();
               currentItems = itemsInRange.getItems();
          }
          currentItem = currentItems.next();
          return currentItem;
     }
     
     public ByteRange getCurrentRange() {
          return currentRange;
     }
     
     public boolean isAtRangeStart() {
          // True for a null range, before the first next, or when the current item begins the run;
          // in the 0..14 run, the item at 0 is at the start and the item at 10 is not.
          return currentRange == null || currentItem == null || currentItem.getOffset() == currentRange.getLeft();
     }
}
