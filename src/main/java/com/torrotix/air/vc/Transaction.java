/*
 * Gathers the changes a Session has collected and writes them as one numbered commit. Construction
 * requires an active Hibernate transaction and records the current commit as startCommit, which
 * later rejects paths changed by others in the meantime. commit runs the write interceptors and
 * serializes every dirty and deleted persistent through its registered helper. It then flushes,
 * takes the CommitLock row lock, assigns the next commit number, asks PersistentWriter for the
 * records and saves them in a fixed order. Whatever the outcome, the comment is reset and the
 * transaction is unbound from its session.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;

/**
 * Transactions are single use. They represent a set of puts, deletes, and reads.
 * Some of these puts and deletes will be saved as one commit to the repository,
 * reads are balanced against those commits but not otherwise saved.
 */
public class Transaction {

    private static final Logger log = Logger.getLogger(Transaction.class);
    
    /** 
     * The session this transaction is a part of. This is mostly used for the 
     * underlying TxManager implementation.
     */
    private final Session session;
    
    /**
     * Highest commit id when the transaction was created; PersistentWriter compares it against
     * each path's stored commit to detect concurrent changes.
     */
    private final long startCommit;

    /**
     * Cache keyed to startCommit, shared with other transactions that started at the same commit.
     */
    private final LatestVersionCache latestVersionCache;
    
    private String comment;

    /**
     * The repository is what holds the session which has the TxManager that
     * manages the underlying db transaction for the data that's being saved.
     */
    Transaction(Session session) {
        this.session = session;
        this.comment = "";
        // Fails fast when no database transaction is open, before any query runs.
        if (!session.getRepository().getTxManager().isActive()) {
            throw new RuntimeException("Cannot create a versioned configuration"
                    + " transaction when there is no hibernate transaction active.");
        }
        Repository repository = session.getRepository();
        // Read once here, so a long-lived transaction is checked against the commit at creation
        // time, not at commit time.
        this.startCommit = repository.getCurrentCommit();
        this.latestVersionCache = repository.getLatestVersionCache(startCommit);
    }

    LatestVersionCache getLatestVersionCache() {
        return latestVersionCache;
    }
    
    /**
     * Looks thru the cache and writes the persistents to the database. If there
     * are no changes to write then no objects will be persisted and null is
     * returned.
     * 
     * @param username the user requesting the commit
     */
    public Commit commit(String username) {
        Repository repository = session.getRepository();
        PersistentWriter writer = new PersistentWriter(repository);
        Commit commit = null;
        Set<Persistent> dirtyPersistents = session.getDirtyPersistents();
        // Deleted persistents come from a separate session set and are serialized and written with
        // the deleted flag.
        Set<Persistent> deletedPersistents = session.getDirtyAndDeletedPersistents();
        List<String> purgedPaths = session.getPurgedPaths();
        
        try {
            
            // With nothing to save, delete or purge, no lock is taken and no commit is created;
            // null is returned, but the finally block still unbinds the transaction.
            if (dirtyPersistents.isEmpty() && deletedPersistents.isEmpty()
                    && purgedPaths.isEmpty()) {
                return null;
            }
            
            Map<Persistent, String> dirtyPersistentToData =
                    new HashMap<Persistent, String>();
            Map<Persistent, String> deletedPersistentToData =
                    new HashMap<Persistent, String>();
            
            // Interceptors run for dirty persistents only, and all of them run before any
            // serialization.
            for (Persistent persistent : dirtyPersistents) {
                if (log.isDebugEnabled()) {
                    log.debug("Running interceptors for " + persistent);
                }
                writer.runWriteInterceptors(persistent);
            }
            
            // Turn all persistents into data strings prior to starting, so that
            // we fail early.
            for (Persistent p : dirtyPersistents) {
                String data = getDataString(repository, p);
                dirtyPersistentToData.put(p, data);
            }
            for (Persistent p : deletedPersistents) {
                String data = getDataString(repository, p);
                deletedPersistentToData.put(p, data);
            }
            
            TxManager txman = repository.getTxManager();
            // Force a flush before acquiring the commit lock.
            txman.getSession().flush();
            // Taken after the flush so that pending SQL has run first; other commits that take the
            // same lock wait, so the number read below stays unique among them.
            long timeToAcquire = repository.acquireLock("CommitLock");
            if (log.isDebugEnabled()) {
                log.debug("Time to acquireLock: " + timeToAcquire);
            }
            // Example: a highest id of 41 gives commit 42, and an empty table gives commit 1.
            long nextCommit = repository.getCurrentCommit() + 1;
            commit = new Commit(nextCommit, username, getCurrentComment());

            // The old mode is kept so the finally block can restore it; COMMIT mode stops
            // Hibernate from flushing pending saves before each query PersistentWriter runs and
            // defers them to transaction commit.
            FlushMode mode = txman.getSession().getHibernateFlushMode();
            try {
                txman.getSession().setHibernateFlushMode(FlushMode.COMMIT);
                Map<Class<?>, List<Object>> written = writer.write(commit, dirtyPersistentToData, startCommit);
                for (Persistent persistent : dirtyPersistents) {
                    PersistenceData persistenceData = persistent.getPersistenceData();
                    // Happens only after write returns, so a ConcurrentModificationException from
                    // the writer leaves the dirty flags set.
                    persistenceData.setDirty(false);
                    commit.addPathModified(persistenceData.getPath());
                    if (log.isDebugEnabled()) {
                        log.debug("Wrote persistent " + persistent + " to " + persistenceData.getPath());
                    }
                }
                Map<Class<?>, List<Object>> deleted = writer.delete(commit, deletedPersistentToData, startCommit);
                Map<Class<?>, List<Object>> toSaveMap = new HashMap<Class<?>, List<Object>>();
                // Copies references to written's lists, so the addAll below appends the delete
                // results to those same list objects.
                for (Class<?> key : written.keySet()) {
                    toSaveMap.put(key, written.get(key));
                }
                for (Class<?> key : deleted.keySet()) {
                    List<Object> cur = toSaveMap.get(key);
                    // Keys missing from written are taken as they are; shared keys get the delete
                    // results appended after the write results.
                    if (cur == null) {
                        toSaveMap.put(key, deleted.get(key));
                    }
                    else {
                        cur.addAll(deleted.get(key));
                    }
                }
                for (Persistent persistent : deletedPersistents) {
                    commit.addPathDeleted(persistent.getPersistenceData().getPath());
                }

                // We need to save objects of PersistentRecords and their metadata
                // first, and Lists of those objects.
                repository.getTxManager().getSession().save(commit);
                // These lookups never return null, because savePersistentRecord always fills all
                // three keys.
                for (Object obj : toSaveMap.get(PersistentRecord.class)) {
                    repository.getTxManager().getSession().save(obj);
                }
                for (Object obj : toSaveMap.get(RecordMetadata.class)) {
                    repository.getTxManager().getSession().save(obj);
                }
                for (Object obj : toSaveMap.get(LatestVersionEntry.class)) {
                    repository.getTxManager().getSession().save(obj);
                }
                // Removing the three classes already handled leaves any other classes, which are
                // saved last.
                toSaveMap.remove(PersistentRecord.class);
                toSaveMap.remove(RecordMetadata.class);
                toSaveMap.remove(LatestVersionEntry.class);
                for (List<Object> objs : toSaveMap.values()) {
                    for (Object obj : objs) {
                        repository.getTxManager().getSession().save(obj);
                    }
                }
                
                // Purged paths are only recorded on the commit object, after it was passed to
                // save; no other rows are written for them here.
                createPurgeEntriesForCommit(commit, purgedPaths);
                
            } finally {
                txman.getSession().setHibernateFlushMode(mode);
            }
        }
        catch (Exception e) {
            // Runtime exceptions, including ConcurrentModificationException, pass through
            // unchanged; checked ones are wrapped together with their message.
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            throw new RuntimeException("Failed to commit transaction: " + e.getMessage(), e);
        }
        finally {
            // The comment belongs to a single commit attempt, so it is cleared even when the
            // attempt fails.
            setCurrentComment("");
            
            // Every branch must result in this.
            session.unbindTransaction();
        }
        return commit;
    }

    private void createPurgeEntriesForCommit(Commit commit, List<String> purgedPaths) {
        for (String path : purgedPaths) {
            commit.addPathPurged(path);
        }
    }

    private String getDataString(Repository repository, Persistent p) {
        VCHelperRegistry registry = repository.getHelperRegistry();
        // The helper is chosen by the runtime class of the persistent.
        VCHelper<Persistent> helper = registry.getHelper(p.getClass());
        
        if (helper == null) {
            throw new RuntimeException("No helper registered for class " + p.getClass());
        }
        else {
            
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                helper.write(p, output);
                output.close();
                // The helper's bytes are decoded as UTF-8 into the string that becomes the
                // record's data.
                String data = output.toString(StandardCharsets.UTF_8);
                
                return data;
            }
            catch (Exception e) {
                // Any helper failure, checked or not, becomes a RuntimeException, which commit
                // passes through unchanged.
                throw new RuntimeException("Unable to write persistent to a string", e);
            }
        }
    }
    
    public Commit commitAndEnd(String username) {
        Commit result;
        try {
            result = commit(username);
        }
        finally {
            // The session is closed even when commit throws or returns null.
            this.session.close();
        }
        return result;
    }
    
    public boolean isActive() {
        return session.getRepository().getTxManager().isActive();
    }

    public String getCurrentComment() {
        return comment;
    }

    public void setCurrentComment(String comment) {
        // Null is ignored, leaving the previous comment in place.
        if (comment != null) {
            this.comment = comment;
        }
    }
}
