/*
 * Indexes records written before a metadata generator existed (or before its version changed).
 * Records written later get their metadata from the PersistentWriter at commit time, so each
 * generator only needs the commits up to the one current when its scan state was created. The
 * scan state (RecordMetadataGeneratorState) remembers the newest commit indexed, so the work
 * resumes after a restart. Scans run in batches of commits, each in its own transaction, under
 * the generator's HA lock so that only one server indexes for a generator at a time. Pre-start
 * generators are indexed synchronously by runPreStartMetadataGenerators; the others on the
 * daemon thread that runs this service.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentReader;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.VCConfiguration;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator.GeneratorFilter;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.query.Query;

public class RecordMetadataService
implements Runnable {
    private static final Logger log = Logger.getLogger(RecordMetadataService.class);

    /** commits indexed per transaction */
    private static final int COMMIT_BATCH_SIZE =
            Integer.getInteger("com.torrotix.air.vc.metadata.commitBatchSize", 100);

    /** pause between batches of the background scan, in milliseconds */
    private static final long BATCH_PAUSE_MILLIS =
            Long.getLong("com.torrotix.air.vc.metadata.batchPauseMillis", 100L);

    /** how long the background thread waits before retrying a generator held by another server */
    private static final long RETRY_MILLIS =
            Long.getLong("com.torrotix.air.vc.metadata.retryMillis", 60000L);

    private final Repository repository;
    private volatile boolean shutdown = false;

    public RecordMetadataService(Repository repository) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository is required");
        }
        this.repository = repository;
    }

    /**
     * Asks the background scan to stop after the current batch.
     */
    public void shutdown() {
        shutdown = true;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Indexes the records of every pre-start generator completely before returning, waiting for
     * another server that holds a generator's lock.
     */
    public void runPreStartMetadataGenerators() throws InterruptedException {
        VCConfiguration configuration = repository.getConfiguration();
        for (PreStartRecordMetadataGenerator generator : configuration.getPreStartMetadataGenerators()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            log.info("Running pre-start metadata generator " + generator.getClass().getName());
            while (!scanGenerator(generator, true)) {
                // another server holds the lock; wait and look again
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Background scan of the post-start generators, until done or shut down.
     */
    @Override
    public void run() {
        try {
            List<RecordMetadataGenerator> pending =
                    new ArrayList<RecordMetadataGenerator>(repository.getConfiguration().getPostStartMetadataGenerators());
            while (!shutdown && !pending.isEmpty()) {
                List<RecordMetadataGenerator> retry = new ArrayList<RecordMetadataGenerator>();
                for (RecordMetadataGenerator generator : pending) {
                    if (shutdown) {
                        break;
                    }
                    try {
                        if (!scanGenerator(generator, false)) {
                            retry.add(generator);
                        }
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    catch (Throwable t) {
                        log.error("Metadata generator " + generator.getClass().getName() + " failed; will retry", t);
                        retry.add(generator);
                    }
                }
                pending = retry;
                if (!pending.isEmpty() && !shutdown) {
                    synchronized (this) {
                        wait(RETRY_MILLIS);
                    }
                }
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        finally {
            log.info("Record metadata service finished");
        }
    }

    /**
     * @return the scan states of all generators
     */
    public List<RecordMetadataGeneratorState> getAllMetadataGeneratorState() {
        return inTransaction(() -> {
            Query<RecordMetadataGeneratorState> query = getSession().createQuery(
                "from RecordMetadataGeneratorState order by metadataGeneratorName",
                RecordMetadataGeneratorState.class);
            return query.list();
        });
    }

    /**
     * @return the scan states whose scan has not reached its end commit
     */
    public List<RecordMetadataGeneratorState> getIncompleteMetadataGenerators() {
        return inTransaction(() -> {
            Query<RecordMetadataGeneratorState> query = getSession().createQuery(
                "from RecordMetadataGeneratorState where newestScannedCommit < scanEndCommit " +
                "order by metadataGeneratorName",
                RecordMetadataGeneratorState.class);
            return query.list();
        });
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Brings one generator's scan to its end.
     * @param skipPauses whether to keep going without pauses (pre-start)
     * @return false if another server holds the generator's lock
     */
    boolean scanGenerator(RecordMetadataGenerator generator, boolean skipPauses)
    throws InterruptedException {
        HALockManager lockManager = repository.getHaLockManager();
        UUID lockId = generator.getLockId();
        boolean locked = false;
        if (lockManager != null && lockId != null) {
            lockManager.createLock(lockId);
            locked = lockManager.tryLock(lockId);
            if (!locked) {
                return false;
            }
        }
        try {
            repository.getConfiguration().setAdminSecurity();
            RecordMetadataGeneratorState state = inTransaction(() -> prepareState(generator));
            long next = state.getNewestScannedCommit();
            long end = state.getScanEndCommit();
            if (next < end) {
                log.info(String.format("Indexing metadata of %s for commits %d to %d",
                    generator.getClass().getName(), next + 1, end));
            }
            while (next < end) {
                if (shutdown) {
                    return true;
                }
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                final long from = next;
                final long to = Math.min(end, next + COMMIT_BATCH_SIZE);
                com.torrotix.air.vc.Session existingSession = repository.getSession();
                try {
                    inTransaction(() -> {
                        scanBatch(generator, state.getId(), from, to);
                        return null;
                    });
                }
                finally {
                    // a vc session opened while restoring this batch must not outlive it
                    com.torrotix.air.vc.Session batchSession = repository.getSession();
                    if (existingSession == null && batchSession != null) {
                        batchSession.close();
                    }
                }
                next = to;
                if (!skipPauses && BATCH_PAUSE_MILLIS > 0) {
                    Thread.sleep(BATCH_PAUSE_MILLIS);
                }
            }
            return true;
        }
        finally {
            if (locked) {
                lockManager.unlock(lockId);
            }
        }
    }

    /**
     * Finds or creates the generator's state. A new state or a changed generator version starts
     * over: the generator's existing rows go and the scan runs up to the current commit.
     */
    private RecordMetadataGeneratorState prepareState(RecordMetadataGenerator generator) {
        Session session = getSession();
        String name = generator.getClass().getName();
        Query<RecordMetadataGeneratorState> query = session.createQuery(
            "from RecordMetadataGeneratorState where metadataGeneratorName = :name",
            RecordMetadataGeneratorState.class);
        query.setParameter("name", name);
        List<RecordMetadataGeneratorState> states = query.list();
        RecordMetadataGeneratorState state = states.isEmpty() ? null : states.get(0);
        long currentCommit = repository.getCurrentCommit();
        if (state == null) {
            removeExistingMetadata(generator);
            state = new RecordMetadataGeneratorState(generator, currentCommit);
            session.save(state);
        }
        else if (state.getMetadataGeneratorVersion() != generator.getGeneratorVersion()) {
            log.info("Metadata generator " + name + " changed from version "
                + state.getMetadataGeneratorVersion() + " to " + generator.getGeneratorVersion()
                + "; indexing again");
            removeExistingMetadata(generator);
            state.setMetadataGeneratorVersion(generator);
            state.setNewestScannedCommit(0);
            state.setScanEndCommit(currentCommit);
        }
        return state;
    }

    private void removeExistingMetadata(RecordMetadataGenerator generator) {
        Session session = getSession();
        if (generator instanceof PreStartRecordMetadataGenerator) {
            String entity = ((PreStartRecordMetadataGenerator) generator).getMetadataTableName();
            session.createQuery("delete from " + entity).executeUpdate();
        }
        else {
            Query<?> delete = session.createQuery(
                "delete from GenericRecordMetadata where metadataGeneratorName = :name");
            delete.setParameter("name", generator.getClass().getName());
            delete.executeUpdate();
        }
    }

    private void scanBatch(RecordMetadataGenerator generator, UUID stateId, long from, long to) {
        Session session = getSession();
        Collection<GeneratorFilter> filters = generator.getFilters();
        if (filters != null && !filters.isEmpty()) {
            StringBuilder hql = new StringBuilder(
                "from PersistentRecord pr where pr.commit.id > :fromCommit and pr.commit.id <= :toCommit and (");
            int i = 0;
            for (GeneratorFilter filter : filters) {
                if (i > 0) {
                    hql.append(" or ");
                }
                hql.append("pr.").append(filter.getField().getPropertyName()).append(' ')
                    .append(filter.getComparison().getHqlOperator()).append(" :f").append(i);
                i++;
            }
            hql.append(") order by pr.commit.id, pr.path");
            Query<PersistentRecord> query = session.createQuery(hql.toString(), PersistentRecord.class);
            query.setParameter("fromCommit", from);
            query.setParameter("toCommit", to);
            i = 0;
            for (GeneratorFilter filter : filters) {
                query.setParameter("f" + i, filter.getValue());
                i++;
            }
            List<PersistentRecord> records = query.list();
            PersistentReader reader = new PersistentReader(repository);
            for (PersistentRecord record : records) {
                Persistent persistent;
                try {
                    persistent = reader.restore(record, true);
                }
                catch (RuntimeException e) {
                    log.warn("Skipping record " + record.getPath() + "." + record.getRelativeVersion()
                        + " while indexing metadata: " + e.getMessage());
                    continue;
                }
                Collection<RecordMetadata> metadata;
                if (generator instanceof PreStartRecordMetadataGenerator) {
                    metadata = ((PreStartRecordMetadataGenerator) generator)
                            .generateMetadata(record, persistent, true);
                }
                else {
                    metadata = generator.generateMetadata(record, persistent);
                }
                if (metadata != null) {
                    for (RecordMetadata metadatum : metadata) {
                        session.save(metadatum);
                    }
                }
            }
        }
        RecordMetadataGeneratorState state = session.get(RecordMetadataGeneratorState.class, stateId);
        state.setNewestScannedCommit(to);
    }

    private Session getSession() {
        return repository.getTxManager().getSession();
    }

    private interface TxWork<T> {
        T run();
    }

    private <T> T inTransaction(TxWork<T> work) {
        TxManager txManager = repository.getTxManager();
        txManager.begin();
        try {
            T result = work.run();
            txManager.commit();
            return result;
        }
        finally {
            txManager.end();
        }
    }
}
