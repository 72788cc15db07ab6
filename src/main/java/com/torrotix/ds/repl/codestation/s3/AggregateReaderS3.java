/*
 * Reads an artifact set's items from the blob manager: the item table is loaded from one blob, and
 * each item's bytes are served from a data blob by byte range. Sequential reads through read() use
 * the coalescing iterator. One ranged blob request covers a run of adjacent items in the same data
 * file, and every item stream in that run shares it. The reader holds its own reference until the
 * run ends or the reader closes. Lookups by path or by item open a separate ranged request for
 * that item alone, and items without data bytes get a zero stream with no request.
 */
package com.torrotix.ds.repl.codestation.s3;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.blobstore.OpenBlobResponse;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.http.range.ByteRange;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateInputStreamZero;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateReader;
import com.torrotix.codestation2.common.aggregate.ItemTable;
import com.torrotix.codestation2.common.aggregate.ItemTableFiltered;
import com.torrotix.codestation2.common.aggregate.ItemTableRW;
import com.torrotix.codestation2.common.aggregate.PathFilter;
import com.torrotix.commons.util.UUIDUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;

public class AggregateReaderS3 extends AggregateReader {
     private final BlobManager blobManager;
     private final UUID artifactSetId;
     
     /**
      * Shared stream for the current coalesced run, with one reference held by this reader; null
      * before the first run, for runs without data, and after close.
      */
     private SharedInputStream sharedStream;
     
     /**
      * Static because it must run before super; try-with-resources closes the table blob after
      * parsing, and Java skips closing a null resource.
      */
     private static ItemTable readTable(ArtifactSetManager artifactSetManager, BlobManager blobManager, UUID artifactSetId, PathFilter filter) throws IOException {
          Objects.requireNonNull(artifactSetManager);
          Objects.requireNonNull(blobManager);
          Objects.requireNonNull(artifactSetId);
          
          UUID tableId = artifactSetManager.getBlobId(artifactSetId);
          if (tableId == null) {
               throw new FileNotFoundException("No files for artifact set: " + artifactSetId);
          }
          try (InputStream tableInput = blobManager.openBlob(tableId)) {
               if (tableInput == null) {
                    throw new FileNotFoundException(String.format("No table for artifact set: artifactSetId=%s tableId=%s", artifactSetId, tableId));
               }
               ItemTableRW table = new ItemTableRW();
               table.read(tableInput);
               // Wrapping in ItemTableCoalescing is what lets the iterator cast in read() succeed.
               return new ItemTableCoalescing(new ItemTableFiltered(table, filter));
          }
     }

     public AggregateReaderS3(ArtifactSetManager artifactSetManager, BlobManager blobManager, UUID artifactSetId, PathFilter filter) throws IOException {
          super(readTable(artifactSetManager, blobManager, artifactSetId, filter));
          
          this.blobManager = blobManager;
          this.artifactSetId = artifactSetId;
     }
     
     @Override
     public AggregateInputStream read() throws IOException {
          if (table == null) {
               throw new IllegalStateException("reader closed");
          }
          
          AggregateInputStream nextStream = null;
          if (iterator.hasNext()) {
               AggregateItem item = iterator.next();
               
               // The cast holds because readTable always returns an ItemTableCoalescing, whose
               // iterator is of this type.
               CoalescingItemTableIterator rangeIterator = (CoalescingItemTableIterator) iterator;
               ByteRange range = rangeIterator.getCurrentRange();
               // Only the first item of a run starts a new request; the previous run's reader
               // reference is released first, and later items in the run reuse the same shared
               // stream.
               if (rangeIterator.isAtRangeStart()) {
                    closeSharedStream();
                    if (range != null) {
                         sharedStream = openShared(item, range);
                         if (sharedStream != null) {
                              sharedStream.incref();
                         }
                    }                    
               }
               // For a run without data, sharedStream was cleared above, so openInput yields a
               // zero stream.
               nextStream = openInput(item, sharedStream, range);
          }
          return nextStream;
     }
     
     public AggregateInputStream read(String path) throws IOException {
          if (table == null) {
               throw new IllegalStateException("reader closed");
          }
          
          AggregateInputStream itemStream = null;
          AggregateItem item = table.get(path);
          if (item != null) {
               ByteRange range = itemRange(item);
               // No incref is done here, so the returned item stream holds the only reference and
               // releases it on close.
               itemStream = openInput(item, openShared(item, range), range);
          }
          return itemStream;
     }

     public AggregateInputStream read(AggregateItem item) throws IOException {
          if (table == null) {
               throw new IllegalStateException("reader closed");
          }
          
          ByteRange range = itemRange(item);
          return openInput(item, openShared(item, range), range);
     }

     @Override
     public void close() throws IOException {
          // Later read calls then throw IllegalStateException; item streams already handed out
          // keep the reference they took themselves.
          table = null;
          iterator = null;
          closeSharedStream();
     }
     
     private void closeSharedStream() throws IOException {
          if (sharedStream != null) {
               sharedStream.decref();
               sharedStream = null;
          }
     }
     
     private ByteRange itemRange(AggregateItem item) {
          if (hasDataFile(item)) {
               long left = item.getOffset();
               // The right end is inclusive: offset 100 and length 20 give the range 100..119.
               long right = left + item.getLength() - 1;
               return ByteRange.fromTo(left, right);
          }
          return null;
     }
     
     private SharedInputStream openShared(AggregateItem item, ByteRange range) throws IOException {
          if (hasDataFile(item)) {
               Objects.requireNonNull(range);
               UUID dataId;
               try {
                    // The data file name must parse as the data blob's UUID; a parse failure is
                    // rethrown as IOException.
                    dataId = UUIDUtil.fromString(item.getDataFileName());
               } catch (IllegalArgumentException e) {
                    throw new IOException("Invalid blob ID: " + item.getDataFileName());
               }
               OpenBlobResponse response = blobManager.openBlob(dataId, range);
               if (response == null) {
                    throw new FileNotFoundException(String.format("No data blob for artifact set: artifactSetId=%s, dataId=%s", 
                         artifactSetId, dataId));
               }
               return new SharedInputStream(response.getContent());
          }
          return null;
     }
     
     private AggregateInputStream openInput(AggregateItem item, SharedInputStream innerStream, ByteRange range) {
          AggregateInputStream stream;
          if (innerStream != null) {
               // range is non-null whenever innerStream is, since both come only from items with a
               // data file; its left end becomes the base of the item's window.
               stream = new AggregateInputStreamRange(item, innerStream, range.getLeft());
          }
          else {
               stream = new AggregateInputStreamZero(item);
          }
          return stream;
     }

     private boolean hasDataFile(AggregateItem item) {
          // Meta-only items and items named .torrotix-zero have no bytes in a data blob;
          // CoalescingItemTableIterator uses the same test to give them a null range.
          return !item.isMetaOnly() && !".torrotix-zero".equals(item.getDataFileName());
     }
}
