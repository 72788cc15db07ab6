/*
 * Keeps the database pointer from each artifact set id to its blob id and offers paged reading of
 * all id mappings through the PtrStore interface. Each single-id call wraps its work in a PtrOp
 * and hands it to dbOperator. It then blocks on the returned promise and reads the op's result
 * field. The mapping reader requests pages keyed by the last artifact set id it returned, and
 * NextMappingPagePrefetcher starts loading the following page in the background as soon as a page
 * is handed out. Mapping compare-and-set and compare-and-remove always throw.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.ptrstore.IDMapping;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.persistence.hibernate.TxManager;

import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PtrStoreDB implements PtrStore {
    private static final Logger log = Logger.getLogger(PtrStoreDB.class);

    /**
     * Used directly for the id lookups and synchronous page fetches, each wrapped in begin, commit
     * and an end in finally.
     */
    private final TxManager txman;

    /**
     * Runs PtrOp and prefetch operations and returns the Promise that awaitPromise waits on.
     */
    private final DBOperator dbOperator;

    private final CodestationPointerFactory csPtrFactory;

    public PtrStoreDB(
            TxManager txman,
            DBOperator dbOperator,
            CodestationPointerFactory csPtrFactory) {
        this.txman = txman;
        this.dbOperator = dbOperator;
        this.csPtrFactory = csPtrFactory;
    }

    @Override
    public UUID getBlobId(UUID artifactSetId) throws IOException {
        return execute(new GetBlobId(artifactSetId));
    }

    @Override
    public UUID compareAndSetBlobId(UUID artifactSetId, UUID expected, UUID update)
            throws IOException {
        return execute(new CompareAndSetBlobId(artifactSetId, expected, update));
    }

    @Override
    public UUID compareAndRemoveBlobId(UUID artifactSetId, UUID expected)
            throws IOException {
        return execute(new CompareAndRemoveBlobId(artifactSetId, expected));
    }

    @Override
    public IDMapping getMapping(UUID artifactSetId) throws IOException {
        return execute(new GetIDMapping(artifactSetId));
    }

    @Override
    public IDMapping compareAndSetMapping(IDMapping expected, IDMapping update) throws IOException {
        // Always throws; mappings are only read here, through getMapping and getMappingReader.
        throw new UnsupportedOperationException("compareAndSetMpping not implemented in server");
    }

    @Override
    public IDMapping compareAndRemoveMapping(IDMapping expected) throws IOException {
        throw new UnsupportedOperationException("compareAndRemoveMapping not implemented in server");
    }

    @Override
    public IDMappingReader getMappingReader() throws IOException {
        // Each reader gets its own prefetcher, so two readers never share a pending prefetch.
        return new Reader(new NextMappingPagePrefetcher());
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
    }

    /**
     * Fetches the page after lastVersionId on the calling thread rather than through dbOperator.
     * Any exception, including one from commit, is wrapped in IOException.
     */
    private List<IDMapping> getNextMappingPage(UUID lastVersionId) throws IOException {
        try {
            txman.begin();
            try {
                List<IDMapping> mappings = csPtrFactory.getNextMappingPage(lastVersionId);
                txman.commit();
                return mappings;
            }
            finally {
                txman.end();
            }
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The result is read only after the promise succeeds. On failure awaitPromise throws, so
     * getResult is never reached.
     */
    private <T> T execute(PtrOp<T> op) throws IOException {
        awaitPromise(dbOperator.run(null, op));
        return op.getResult();
    }

    /**
     * Waits without giving up on interrupts: each InterruptedException is recorded and the wait is
     * retried. The finally block restores the interrupt flag whether the wait ends in success or
     * in a thrown failure.
     */
    private void awaitPromise(Promise<Void> promise) throws IOException {
        boolean interrupted = false;
        try {
            // Ignore thread interrupting until operation complete
            while (true) {
                try {
                    promise.await();
                    if (!promise.isSuccess()) {
                        Throwable cause = promise.cause();
                        // An IOException cause is rethrown unchanged and an Error as it is; any
                        // other cause, including a RuntimeException, is wrapped in a new
                        // IOException.
                        if (cause instanceof IOException) {
                            throw (IOException) cause;
                        }
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        throw new IOException(cause);
                    }
                    break;
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Base for operations given to dbOperator. transaction stores its answer in result, which
     * getResult returns once the promise has succeeded. The success and failure callbacks do
     * nothing, so failures reach the caller only through the promise.
     */
    abstract class PtrOp<T> implements DBOperation {
        protected T result;

        @Override
        public void transactionSuccess() {
        }

        @Override
        public void transactionFailure(Throwable cause) {
        }

        T getResult() {
            return result;
        }
    }

    class GetBlobId extends PtrOp<UUID> {
        private final UUID versionId;

        GetBlobId(UUID versionId) {
            // Calling getClass on a null id throws NullPointerException, so a null id fails at
            // construction rather than inside the database operation.
            versionId.getClass();
            this.versionId = versionId;
        }

        @Override
        public void transaction(DBOperation.TxContext context) throws Exception {
            // Opens its own txman transaction inside the operation and wraps any failure, even an
            // IOException, in a new IOException.
            try {
                txman.begin();
                try {
                    result = csPtrFactory.getBlobIdForArtifactSetId(versionId);
                    txman.commit();
                }
                finally {
                    txman.end();
                }
            }
            catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    class GetIDMapping extends PtrOp<IDMapping> {
        private final UUID versionId;

        GetIDMapping(UUID versionId) {
            versionId.getClass();
            this.versionId = versionId;
        }

        @Override
        public void transaction(DBOperation.TxContext context) throws Exception {
            try {
                txman.begin();
                try {
                    result = csPtrFactory.getMapping(versionId);
                    txman.commit();
                }
                finally {
                    txman.end();
                }
            }
            catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    class CompareAndSetBlobId extends PtrOp<UUID> {
        private final UUID versionId;
        private final UUID expectedBlobId;
        private final UUID updateBlobId;

        CompareAndSetBlobId(UUID versionId, UUID expectedBlobId, UUID updateBlobId) {
            this.versionId = versionId;
            this.expectedBlobId = expectedBlobId;
            this.updateBlobId = updateBlobId;
        }

        @Override
        public void transaction(DBOperation.TxContext context) {
            // A missing pointer is always created with updateBlobId, whatever expectedBlobId is.
            // An existing pointer is replaced only when its blob id equals expectedBlobId. For
            // example, stored A, expected A and update B sets B and yields null, while stored A
            // and expected C leaves A and yields A.
            CodestationPointer ptr = csPtrFactory.getPointerForArtifactSetId(versionId);
            if (ptr != null && !ptr.getBlobId().equals(expectedBlobId)) {
                result = ptr.getBlobId();
            }
            else {
                if (ptr == null) {
                    csPtrFactory.createPointer(versionId, updateBlobId);
                }
                else {
                    ptr.setBlobId(updateBlobId);
                }
                result = null;
            }
            context.flush();
        }
    }

    class CompareAndRemoveBlobId extends PtrOp<UUID> {
        private final UUID versionId;
        private final UUID expectedBlobId;

        CompareAndRemoveBlobId(UUID versionId, UUID expectedBlobId) {
            this.versionId = versionId;
            this.expectedBlobId = expectedBlobId;
        }

        @Override
        public void transaction(DBOperation.TxContext context) throws Exception {
            CodestationPointer ptr = csPtrFactory.getPointerForArtifactSetId(versionId);
            // Removal succeeds and yields null when the pointer is absent or its blob id equals
            // expectedBlobId; otherwise the stored blob id is returned and the pointer is kept.
            if (ptr != null && !ptr.getBlobId().equals(expectedBlobId)) {
                result = ptr.getBlobId();
            }
            else {
                if (ptr != null) {
                    csPtrFactory.deletePointer(ptr);
                }
                result = null;
            }
            context.flush();
        }
    }

    /**
     * Loads the page that follows lastVersionId in the background. It uses the operation's
     * transaction rather than txman, and a failure reaches the waiter only through the promise.
     */
    class NextMappingPagePrefetch extends PtrOp<List<IDMapping>> {
        private final UUID lastVersionId;

        NextMappingPagePrefetch(UUID lastVersionId) {
            this.lastVersionId = lastVersionId;
        }

        @Override
        public void transaction(DBOperation.TxContext context) {
            result = csPtrFactory.getNextMappingPage(lastVersionId);

            if (log.isDebugEnabled()) {
                log.debug(String.format("Loaded mappings: id=%s n=%d", lastVersionId, result.size()));
            }
        }

        @Override
        public void transactionFailure(Throwable cause) {
        }

        @Override
        public void transactionSuccess() {
        }

        boolean isFor(UUID id) {
            // Objects.equals lets a null id match a prefetch keyed by null.
            return Objects.equals(lastVersionId, id);
        }

        UUID getLastVersionId() {
            return lastVersionId;
        }
    }

    class NextMappingPagePrefetcher {
        private NextMappingPagePrefetch prefetch;
        private Promise<Void> prefetchPromise;

        /**
         * Uses the pending prefetch only when it was keyed by the same last id; otherwise it loads
         * synchronously, and any earlier prefetch is left unawaited. Either way, the next page's
         * prefetch starts before this page is returned. For example, a page ending in id X starts
         * a prefetch for X, and the next getMappings(X) waits on that prefetch instead of querying
         * again.
         */
        List<IDMapping> getMappings(UUID lastId) throws IOException {
            List<IDMapping> mappings;
            if (prefetch != null && prefetch.isFor(lastId)) {
                mappings = completePrefetch();
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Synchronously fetching mappings: id=" + lastId);
                }
                mappings = getNextMappingPage(lastId);
            }

            if (log.isDebugEnabled()) {
                log.debug(String.format("Fetched mappings: id=%s n=%d", lastId, mappings.size()));
            }

            startPrefetch(mappings);

            return mappings;
        }

        private void startPrefetch(List<IDMapping> mappings) {
            // An empty page marks the end of the mappings, so no further prefetch starts and the
            // pending state is cleared.
            if (mappings.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("Skipping mapping prefetch: last page empty");
                }
                prefetch = null;
                prefetchPromise = null;
            }
            else {
                // The next page is keyed by the last mapping's artifact set id, which is the same
                // key Reader passes after consuming this page.
                UUID lastId = mappings.get(mappings.size() - 1).getArtifactSetId();
                if (log.isDebugEnabled()) {
                    log.debug("Starting mapping prefetch: id=" + lastId);
                }

                prefetch = new NextMappingPagePrefetch(lastId);
                prefetchPromise = dbOperator.run(null, prefetch);
            }
        }

        /**
         * Needs prefetch and prefetchPromise to be set, which getMappings ensures by checking
         * prefetch first. A failed prefetch surfaces as whatever awaitPromise throws.
         */
        private List<IDMapping> completePrefetch() throws IOException {
            if (log.isDebugEnabled()) {
                log.debug("Awaiting mapping prefetch: id=" + prefetch.getLastVersionId());
            }

            NextMappingPagePrefetch pending = prefetch;
            Promise<Void> pendingPromise = prefetchPromise;
            prefetch = null;
            prefetchPromise = null;

            awaitPromise(pendingPromise);

            return pending.getResult();
        }
    }

    /**
     * Streams all mappings one at a time across pages. lastId holds the artifact set id of the
     * last mapping returned and keys the next page request; it starts as null for the first page.
     */
    class Reader implements IDMappingReader {
        private NextMappingPagePrefetcher prefetcher;

        private Iterator<IDMapping> iterator;

        private UUID lastId;

        private boolean closed;

        private boolean eof;

        Reader(NextMappingPagePrefetcher prefetcher) {
            prefetcher.getClass();
            this.prefetcher = prefetcher;
        }

        /**
         * Only marks the reader closed; a prefetch already running is neither awaited nor
         * cancelled.
         */
        @Override
        public void close() {
            iterator = null;
            closed = true;
        }

        @Override
        public IDMapping read() throws IOException {
            if (closed) {
                throw new IOException("closed");
            }
            // Once the end is reached, read keeps returning null without querying again.
            if (eof) {
                return null;
            }
            while (true) {
                if (iterator == null) {
                    // An empty page here means no mappings remain after lastId, so eof is set.
                    iterator = getNextMappingIterator(lastId);
                    if (!iterator.hasNext()) {
                        if (log.isTraceEnabled()) {
                            log.trace("End of mapping stream");
                        }
                        eof = true;
                        return null;
                    }
                }
                if (iterator.hasNext()) {
                    IDMapping mapping = iterator.next();
                    // Recorded before returning so that the next page request starts after this
                    // mapping.
                    lastId = mapping.getArtifactSetId();
                    if (log.isTraceEnabled()) {
                        log.trace(String.format("Read mapping: asid=%s blid=%s tags=%s",
                                mapping.getArtifactSetId(), mapping.getBlobId(), mapping.getGeoTags()));
                    }
                    return mapping;
                }
                // The current page is used up, so the loop goes round and fetches the page after
                // lastId.
                iterator = null;
            }
        }

        private Iterator<IDMapping> getNextMappingIterator(UUID lastId) throws IOException {
            return prefetcher.getMappings(lastId).iterator();
        }
    }
}
