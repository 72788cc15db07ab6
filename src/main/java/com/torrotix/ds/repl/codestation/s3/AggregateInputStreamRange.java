/*
 * Exposes one aggregate item as a stream cut out of a larger shared byte stream, which was opened
 * for a range holding this item and possibly its neighbours. Each instance counts only its own
 * reads, so it stops at the item's length. It also checks the shared stream's byte count against
 * the item's window, so items on one shared stream must be read in order. A reference on the
 * shared stream is taken on construction and given back on close.
 */
package com.torrotix.ds.repl.codestation.s3;

import com.amazonaws.util.CountingInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateItem;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Objects;

public class AggregateInputStreamRange extends AggregateInputStream {
     private final AggregateItem item;
     private final SharedInputStream sharedStream;
     private final CountingInputStream readStream;
     /**
      * Item window relative to the start of the shared range: with a range start of 100, an item
      * offset of 150 and a length of 20, rangeLeft is 50 and rangeRight is 70.
      */
     private final long rangeLeft, rangeRight;
     private boolean closed;
     
     public AggregateInputStreamRange(AggregateItem item, SharedInputStream sharedStream, long rangeOffset) {
          this.item = Objects.requireNonNull(item);
          this.sharedStream = Objects.requireNonNull(sharedStream);
          if (rangeOffset > item.getOffset()) {
               throw new IndexOutOfBoundsException("Range offset must be no greater than the item offset.");
          }
          // Paired with the decref in close.
          this.sharedStream.incref();
          this.readStream = new CountingInputStream(sharedStream);
          this.rangeLeft = item.getOffset() - rangeOffset;
          this.rangeRight = rangeLeft + item.getLength();
     }

     @Override
     public AggregateItem getItem() {
          return item;
     }
     
     @Override
     public int read() throws IOException {
          int next = -1;
          // Once this item's own byte count reaches its length, -1 is returned without touching
          // the shared stream, so the next item's bytes are never consumed here.
          if (readStream.getByteCount() < item.getLength()) {
               if (!inRange(1)) {
                    throw new StreamCorruptedException("Reading items out of order is not supported.");
               }
               next = readStream.read();
          }
          return next;
     }

     @Override
     public int read(byte[] b, int off, int len) throws IOException {
          int bytesRead = -1;
          // If the item is not fully read
          if (readStream.getByteCount() < item.getLength()) {
               // Valid read length must include the remaining bytes only.
               long lenToRead = Math.min(len, item.getLength() - readStream.getByteCount());
               if (lenToRead == 0) {
                    bytesRead = 0;
               }
               else if (!inRange(lenToRead)) {
                    throw new StreamCorruptedException("Reading items out of order is not supported.");
               }
               else {
                    // else, return number of bytes read.
                    bytesRead = readStream.read(b, off, (int) lenToRead);
                    // A zero-byte result from a positive request is reported as end of stream.
                    bytesRead = (bytesRead == 0) ? -1 : bytesRead;
               }
          }
          return bytesRead;
     }

     @Override
     public void close() throws IOException {
          if (closed) {
               return;
          }
          closed = true;
          sharedStream.decref();
     }
     
     /**
      * Returns true if stream range is within the current items range.
      * 
      * @param len byte length of current read
      * @return true if current read is valid
      */
     private boolean inRange(long len) {
          long left = sharedStream.getByteCount();
          long right = sharedStream.getByteCount() + len;
          // With the window 50..70, a shared count of 50 and len 20 give 50..70, which passes; a
          // shared count of 60 with len 20 gives 60..80, which fails.
          return left >= rangeLeft && left <= rangeRight && right >= rangeLeft && right <= rangeRight; 
     }
}
