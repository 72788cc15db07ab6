/*
 * Keeps a per-session cache of versioned Persistent objects and routes reads through it, so that
 * one path and version resolves to a single tracked instance for as long as the session lives.
 * Each read builds a fresh PersistentReader, and most reads pass every result through
 * filterFromCacheOrTrack, which returns the copy already tracked under that handle or starts
 * tracking the new one. Latest-version lookups try the newest cached version first, but only when
 * it is unsaved. PersistentTracker holds the instances by Handle, while path2versions lists the
 * tracked version numbers for each path; trackPersistent and saveOrUpdate keep the two in step and
 * enforce maxSessionSize. A transaction is begun once and cleared through unbindTransaction, and
 * it hosts the latest-version cache; close hands the session's document builder back to the shared
 * pool.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.vc.xml.DocumentBuilderHelper;
import com.torrotix.air.vc.xml.DocumentBuilderPool;
import com.torrotix.ds.persistence.database.DatabaseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.hibernate.query.Query;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The session level object; this represents a window of time and space where
 *   a sequence of changes to resources occurs.
 */
public class Session {

    /** Logger */
    private static final Logger log = Logger.getLogger(Session.class);

    /** The repository to communicate with */
    private final Repository repository;

    /** The max size of the session, which limits the number of versioned objects loaded */
    private final int maxSessionSize;

    /** The set of versions for a particular path */
    private final Map<String, SortedSet<Integer>> path2versions;

    /**
     * Stores Persistent objects keyed by their Handle (path and version).
     */
    private final PersistentTracker persistentTracker;

    /** The paths that were purged during this session */
    private final List<String> purgedPaths;

    /** Database utilities */
    private final DatabaseUtil dbUtil;

    /** Helper to build new resource XML DOMs */
    private final VCDocumentBuilderHelper docBuilderHelper;

    /**
     * Both log levels are read once in the constructor, so a level change made later is not seen
     * by this session; they guard the building of most debug and trace messages here.
     */
    private final boolean isDebugEnabled;
    private final boolean isTraceEnabled;

    /** The current transaction bound to this session; null if no
     *  transaction is active. */
    private Transaction transaction;

    /**
     * Lends one pooled DOM builder to the session. The first newDocument or parse call borrows it
     * from DocumentBuilderPool, later calls reuse it, and returnBuilder gives it back. Every
     * method is synchronized on the helper, so threads sharing a session use the builder one at a
     * time.
     */
    private static final class VCDocumentBuilderHelper implements DocumentBuilderHelper {

        /**
         * Null until first use, and null again after returnBuilder.
         */
        private DocumentBuilderPool.DocumentBuilderWrapper builder;

        VCDocumentBuilderHelper() {}

        /**
         * {@inheritDoc}
         *
         * @see com.torrotix.air.vc.xml.DocumentBuilderHelper#newDocument()
         */
        @Override
        public synchronized Document newDocument() throws ParserConfigurationException {
            return getBuilder().newDocument();
        }

        /**
         * {@inheritDoc}
         *
         * @see com.torrotix.air.vc.xml.DocumentBuilderHelper#parse(java.io.InputStream)
         */
        @Override
        public synchronized Document parse(InputStream in) throws SAXException, IOException, ParserConfigurationException {
            return getBuilder().parse(in);
        }

        private synchronized DocumentBuilderPool.DocumentBuilderWrapper getBuilder() throws ParserConfigurationException {
            // The borrow is lazy, so a session that never builds a DOM takes no builder from the
            // pool. A helper used after close simply borrows a fresh one here.
            if (builder == null) {
                builder = DocumentBuilderPool.getInstance().getBuilder();
            }
            return builder;
        }

        synchronized void returnBuilder() {
            // The field is cleared before the builder goes back to the pool. A second
            // returnBuilder call is therefore a no-op and cannot add the same builder twice.
            DocumentBuilderPool.DocumentBuilderWrapper b = builder;
            if (b != null) {
                builder = null;
                DocumentBuilderPool.getInstance().addBuilder(b);
            }
        }

    }

    /**
     * Handle-keyed store of tracked Persistent objects with a modification counter. The counter
     * rises only on real changes: a different instance put under a key, or a key that was actually
     * removed. values() reuses a cached unmodifiable snapshot until the counter moves, so callers
     * can keep iterating while the tracker changes and can detect such changes by comparing
     * counter values.
     */
    static final class PersistentTracker {

        /**
         * Insertion order makes snapshots list persistents in the order they were first tracked.
         * Putting an existing key keeps its place, but saveOrUpdate removes and re-puts, which
         * moves that entry to the end.
         */
        private final Map<Handle, Persistent> persistents = new LinkedHashMap<>();

        /**
         * Comparisons against this counter use only != and never < or >, so it works as a change
         * stamp rather than a count callers do arithmetic on.
         */
        private int modifications;
        /**
         * Snapshot handed out by values(), together with the counter value it was taken at; the
         * two fields are always refreshed together.
         */
        private List<Persistent> savedValues;
        private int savedValuesMods;

        int getModifications() {
            return modifications;
        }

        /**
         * Callers pass a value they got from getModifications earlier; true means at least one put
         * or remove changed the map since then.
         */
        boolean isModified(int savedModifications) {
            return modifications != savedModifications;
        }

        List<Persistent> values() {
            // Example: after two puts the counter is 2. The first values() call copies the map and
            // records 2, and later calls return that same list until a third change makes
            // isModified(2) true.
            List<Persistent> sv = savedValues;
            if (sv == null || isModified(savedValuesMods)) {
                // The copy is wrapped as unmodifiable, so anyone holding an older snapshot keeps a
                // stable list even after later puts and removes.
                savedValues = sv = Collections.unmodifiableList(new ArrayList<>(persistents.values()));
                savedValuesMods = modifications;
            }
            return sv;
        }

        int size() {
            return persistents.size();
        }

        Persistent get(Handle handle) {
            // getClass() serves only as a null check here: a null handle throws
            // NullPointerException instead of being looked up.
            handle.getClass();
            return persistents.get(handle);
        }

        Persistent put(Handle handle, Persistent persistent) {
            handle.getClass();
            persistent.getClass();
            Persistent p = persistents.put(handle, persistent);
            // This is an identity comparison. Putting the very instance already stored under the
            // key is not a change; a different instance, even an equal one, is a change.
            if (p != persistent) {
                modifications++;
            }
            return p;
        }

        Persistent remove(Handle handle) {
            handle.getClass();
            int oldSize = persistents.size();
            Persistent p = persistents.remove(handle);
            int newSize = persistents.size();
            // Only a key that was present bumps the counter. Removing an absent handle returns
            // null and leaves the snapshot valid.
            if (oldSize != newSize) {
                modifications++;
            }
            return p;
        }
    }

    /**
     * Constructor
     *
     * @param repository the repository to communicate with
     * @param maxSessionSize see the documentation on {@link #maxSessionSize};
     *        can be set to zero to disable
     */
    Session(Repository repository, int maxSessionSize) {
        this.repository = repository;
        this.maxSessionSize = maxSessionSize;
        // Captured here, once, for the life of the session.
        isDebugEnabled = log.isDebugEnabled();
        isTraceEnabled = log.isTraceEnabled();

        path2versions = new HashMap<>();
        persistentTracker = new PersistentTracker();
        purgedPaths = new ArrayList<>();
        dbUtil = new DatabaseUtil();
        docBuilderHelper = new VCDocumentBuilderHelper();
    }

    /**
     * @return a XML DocumentBuilder helper that can be used to build DOMs
     *         associated with versioned objects
     */
    public DocumentBuilderHelper getDocumentBuilderHelper() {
        // Every caller gets this session's single helper, so they share its one borrowed builder
        // until close.
        return docBuilderHelper;
    }

    /**
     * @return the repository to which this session communicates
     */
    public Repository getRepository() {
        return repository;
    }

    /**
     * Starts a transaction to write the changes of this session to the repository.
     *
     * If a transaction has already been started for this session, this will return the
     * current transaction and will suppress the creation of a new transaction.
     *
     * @return the transaction associated with this session
     */
    public Transaction beginTransaction() {
        // Only the first call creates a Transaction. Until unbindTransaction clears the field,
        // later calls return that same instance, so nested callers all write through one
        // transaction.
        if (transaction == null) {
            transaction = new Transaction(this);
        }
        else {
            if (isDebugEnabled) {
                log.debug("Started a transaction when one was already active. Extending the current session.");
            }
        }

        return transaction;
    }

    /**
     * @return the current transaction or null if no transaction is active
     */
    public Transaction getCurrentTransaction() {
        return transaction;
    }

    /**
     * Internal function to remove the transaction from this session.
     */
    void unbindTransaction() {
        // Once this runs, beginTransaction creates a new transaction, and the latest-version cache
        // methods act as if no transaction were active.
        transaction = null;
    }

    /**
     * Marks the given Persistent to be saved (i.e., versioned).
     *
     * Note that callers must perform any version count updates to the target yourself.
     *
     * @param p The instance to be saved.
     *
     * @throws IllegalArgumentException if the Persistent's path is null
     */
    public void saveOrUpdate(Persistent p) {
        // p must be non-null and have persistence data; the path check below is the only
        // validation done here.
        PersistenceData persistenceData = p.getPersistenceData();
        String path = persistenceData.getPath();
        if (path == null) {
            throw new IllegalArgumentException("Cannot persist a Persistent which has no path.");
        }

        // A relative version of 0 marks an object that has never been versioned. It becomes
        // version 1 of 1, so relativeVersion equals versionCount, which is exactly what
        // getUnsavedPersistentFromCache looks for.
        if (persistenceData.getRelativeVersion() == 0) {
            persistenceData.setRelativeVersion(1);
            persistenceData.setVersionCount(1);
        }

        // The handle is built after the version fix-up, so a new object is keyed as version 1
        // rather than 0.
        Handle h = new Handle(p);

        // overwrite any version we're currently tracking
        Persistent tracked = persistentTracker.remove(h);
        // The old entry is removed before trackPersistent runs its size check. Re-saving a handle
        // that is already tracked therefore never trips maxSessionSize.
        if (tracked != null) {
            // The version is dropped from the path's set, and the path stays mapped only while
            // other versions remain, which keeps path2versions free of empty sets. Example: with
            // versions {1, 2}, saving version 2 again leaves {1}; trackPersistent then adds 2
            // back, giving {1, 2}.
            SortedSet<Integer> versions = path2versions.remove(path);
            if (versions != null) {
                versions.remove(h.getVersion());
                if (!versions.isEmpty()) {
                    path2versions.put(path, versions);
                }
            }

            if (isDebugEnabled) {
                log.debug("Overwriting version of " + path + " currently in session cache.");
            }
        }

        // Tracking adds p to path2versions and puts it at the end of the tracker's insertion
        // order.
        trackPersistent(p);
    }

    /**
     * Removes all references to an object in the given path. This is more
     * invasive than deleting a Persistent as in addition to the versioned
     * records, the metadata and latest version tracking entries of the
     * versioned entry are removed.
     *
     * @param path the path to remove all persistent associated with
     * @throws IllegalArgumentException the object exists in the database but
     *         has been modified since being acquired
     */
    public void purgePersistentForPath(String path) {
        // Isolate
        org.hibernate.Session hibernateSession = repository.getTxManager().getSession();

        // Ensure we own any existing copy without modifications
        Handle handle = new Handle(path, -1);
        // The handle with version -1 is the same form the path methods use to canonicalize paths.
        // restore loads that copy through the cache or the reader, and a dirty copy stops the
        // purge before any row is deleted.
        Persistent p = restore(handle);
        PersistenceData persistenceData = p.getPersistenceData();
        if (persistenceData.isDirty()) {
            throw new IllegalArgumentException("Cannot purge persistent " + path
                + " because it has been modified.");
        }

        //Prepare purge query
        Query<?> metadataQuery = hibernateSession.createQuery(
        "delete from GenericRecordMetadata meta " +
          "where exists " +
           "(select 1 from PersistentRecord rec " +
              "where meta.record=rec and rec.path=:path)");
        // Metadata rows are found through their link to PersistentRecord, so they must be deleted
        // while the path's records still exist. If the records were deleted first, the subquery
        // would match nothing and the metadata rows would stay.
        metadataQuery.setParameter("path", path);
        metadataQuery.executeUpdate();

        // The latest-version entries for the path are deleted next, then the records themselves.
        // All three are bulk HQL deletes run on the repository's Hibernate session, so no entities
        // are loaded for them.
        Query<?> lveQuery = hibernateSession.createQuery(
        "delete from LatestVersionEntry where path=:path");
        lveQuery.setParameter("path", path);
        lveQuery.executeUpdate();

        Query<?> persistentQuery = hibernateSession.createQuery(
            "delete from PersistentRecord where path=:path");
        persistentQuery.setParameter("path", path);
        persistentQuery.executeUpdate();

        // Tracked copies of the path stay in this session's cache; the purge only records the path
        // for getPurgedPaths.
        purgedPaths.add(path);
    }

    List<String> getPurgedPaths() {
        // This returns the live list, not a copy, so paths purged later still show up in a list
        // obtained earlier.
        return purgedPaths;
    }

    /**
     * Restores objects with the given handles, optimized by only one database call for all handles.
     * Objects already in session will be returned without a database call.
     *
     * @param handles List<Handle> of the wanted artifacts
     * @returns List<Persistent> Gives either new revisions of objects read from the database or the
     * newly set revision in the session.
     */
    public List<Persistent> restoreForHandlesIntoListWithoutLatestVersionCount( List<Handle> handles ) {

        // The order follows the HashMap built by the map variant, not the order of the given
        // handles, and a handle repeated in the input appears only once.
        return new ArrayList<Persistent>(restoreForHandlesIntoMapWithoutLatestVersionCount( handles ).values());
    }

    /**
     * Restores objects with the given handles, optimized by only one database call for all handles.
     * Objects already in session will be returned without a database call.
     *
     * @param handles List<Handle> of the wanted artifacts
     * @returns Map<Handle, Persistent> Gives either new revisions of objects read from the database or the
     * newly set revision in the session.
     */
    public Map<Handle, Persistent> restoreForHandlesIntoMapWithoutLatestVersionCount( Collection<Handle> handles ) {
        // Like the other read methods here, each call uses a fresh PersistentReader bound to this
        // session.
        PersistentReader reader = new PersistentReader(repository, this);

        if ( isDebugEnabled ) {
            log.debug("restoreForHandlesInMap for " + handles.size() + " handles.");
        }

        Map<Handle, Persistent> resolved = new HashMap<Handle, Persistent>();
        Set<Handle> unresolvedHandles = new HashSet<Handle>();

        for ( Handle handle : handles ) {

            // Handles already classified are skipped, so a duplicate in the input costs no extra
            // lookup and adds no extra database key.
            if ( ! resolved.containsKey(handle) && ! unresolvedHandles.contains(handle) ) {

                Persistent p;

                // A latest-version handle is served from the cache only when the newest tracked
                // version is unsaved. Any other handle needs an exact path and version match in
                // the tracker.
                if ( handle.isForLatestVersion() ) {
                    p = getUnsavedPersistentFromCache(handle.getPath());
                } else {
                    p = persistentTracker.get(handle);
                }

                if ( p != null ) {
                    resolved.put(handle, p);
                } else {
                    unresolvedHandles.add(handle);
                }
            }
        }

        if ( isDebugEnabled ) {
            log.debug(resolved.size() + " resolved, " + unresolvedHandles.size() + " unresolved.");
        }

        // All cache misses go to the reader in a single call.
        Map<Handle, Persistent> result = reader.getPersistentMapForHandles(unresolvedHandles);

        for ( Map.Entry<Handle, Persistent> entry : result.entrySet() ) {
            // Each database result is replaced by a copy already tracked under the same handle
            // when one exists; otherwise the result itself becomes tracked. Handles the reader
            // returns nothing for are simply missing from the map.
            resolved.put(entry.getKey(), filterFromCacheOrTrack(entry.getValue()));
        }
        return resolved;
    }

    public List<Persistent> restoreLatestWithPathsWithoutLatestVersionCount(List<String> paths) {
        PersistentReader reader = new PersistentReader(repository, this);

        List<Persistent> result = reader.readLatestWithPaths(paths);

        // The reader's list is updated in place, keeping its order, with each element swapped for
        // its tracked copy or tracked itself.
        for (int i = 0; i < result.size(); i++) {
            result.set(i, filterFromCacheOrTrack(result.get(i)));
        }

        return result;
    }

    /**
     * Reads the latest version for a given path.
     *
     * @param path the path of the wanted artifact
     * @return the latest version read for the path
     */
    public Persistent readLatestWithPathWithoutLatestVersionCount(String path) {
        PersistentReader persistentReader = new PersistentReader(repository, this);
        // Unlike the restore methods, this returns the reader's result directly, without passing
        // it through filterFromCacheOrTrack.
        Persistent result = persistentReader.readLatestWithPath(path);
        return result;
    }


    /**
     * Restores an object with the given "ID"
     * Objects already in session will be returned without a database call.
     *
     * @param handle the specific instance "ID" of the Persistent
     */
    public Persistent restore(Handle handle) {
        if( isTraceEnabled ) {
            log.trace(String.format("Restoring object with handle '%s'", handle.toString()));
        }

        PersistentReader reader = new PersistentReader(repository, this);

        Persistent result = null;
        // For a latest-version handle, the newest tracked version wins if it is unsaved. Any other
        // handle always goes to the reader, even when that exact version is already tracked; the
        // tracked copy is then swapped in by filterFromCacheOrTrack below.
        if( handle.isForLatestVersion() ) {
            result = getUnsavedPersistentFromCache( handle.getPath() );
        } else {
            if( isTraceEnabled ) {
                if( handle.getVersion() == null ) {
                    log.trace("handle version is null");
                } else {
                    log.trace(String.format("Handle version %d does not equal -1", handle.getVersion()));
                }
            }
        }

        if( result == null ) {
            result = reader.readPersistentForHandle(handle);
        } else {
            // Cache hits still pass through checkReadInterceptors, which skips objects that still
            // count as new.
            checkReadInterceptors(result);
            if( isTraceEnabled ) {
                log.trace("Persistent restored from cache skipping db check");
            }
        }

        if( result != null ) {
            // A cache hit is already tracked under its own handle, so the same instance comes
            // back. A database result is replaced by any tracked copy or becomes tracked, and
            // tracking can throw once maxSessionSize is reached.
            result = filterFromCacheOrTrack(result);
        } else {
            if( isTraceEnabled ) {
                log.trace(String.format("No result returned from readPersistentForhandle '%s'", handle.toString()));
            }
        }

        return result;
    }

    /**
     * Retrieves the latest version of each Persistent matching the given partial path,
     * excluding deleted ones.
     *
     * @param partialPath the path of the wanted artifacts
     */
    public Map<String, Integer> getLatestVersionsForPathLike( String partialPath ) {

        // Deleted persistents are excluded by default here.
        return getLatestVersionsForPathLike( partialPath, true );
    }

    /**
     * Retrieves the latest version of each Persistent matching the given partial path.
     *
     * @param partialPath the path of the wanted artifacts
     */
    public Map<String, Integer> getLatestVersionsForPathLike( String partialPath, boolean excludeDeleted ) {

        PersistentReader reader = new PersistentReader(repository, this);

        // The reader alone answers this query; the session cache is neither consulted nor updated.
        return reader.getLatestVersionsForPathLike(partialPath, excludeDeleted);
    }

    /**
     * Gets persistents with all of the metadata specified by metadataConditions
     * getting the latest version of each path returned
     */
    public List<Persistent> getLatestPersistentsWithAllMetadata(RecordMetadataCondition... conditions) {

        // This no-flag overload includes deleted persistents, unlike the no-flag overload of
        // getLatestVersionsForPathLike, which excludes them.
        return getLatestPersistentsWithAllMetadata(false, conditions);
    }

    /**
     * Gets latest persistent with all of the metadata specified by the metadataConditions
     */

    public Persistent getLatestPersistentWithAllMetadata(
        boolean excludeDeleted,
        RecordMetadataCondition... conditions
    )
        throws RuntimeException
    {
        PersistentReader reader = new PersistentReader(repository, this);

        Persistent restoredPersistent =
            reader.getLatestPersistentWithAllMetadata(excludeDeleted, conditions);

        Persistent result=null;

        // A null from the reader stays null. A hit is swapped for its tracked copy, or becomes
        // tracked.
        if (restoredPersistent != null) {
            result = filterFromCacheOrTrack(restoredPersistent);
        }

        return result;
    }

    /**
     * Gets persistents with all of the metadata specified by metadataConditions
     * getting the latest version of each path returned
     */

    public List<Persistent> getLatestPersistentsWithAllMetadata(
        boolean excludeDeleted,
        RecordMetadataCondition... conditions
    ) {
        List<Persistent> result = new ArrayList<>();

        PersistentReader reader = new PersistentReader(repository, this);

        List<Persistent> restoredPersistents =
            reader.getLatestPersistentsWithAllMetadata(excludeDeleted, conditions);

        // Results keep the reader's order, each one replaced by its tracked copy when one exists.
        for( Persistent persistent : restoredPersistents ) {
            result.add(filterFromCacheOrTrack(persistent));
        }

        return result;
    }

    /**
     * Gets persistents with all of the metadata specified by
     * metadataConditions under a given path prefix
     * getting the latest version of each path returned
     */
    public List<Persistent> getLatestPersistentsWithAllMetadataInPath(
            String path,
            RecordMetadataCondition... conditions
            ) {

        // Deleted persistents are included by default here.
        return getLatestPersistentsWithAllMetadataInPath(path, false, conditions);
    }

    /**
     * Gets persistents with all of the metadata specified by
     * metadataConditions under a given path prefix
     * getting the latest version of each path returned
     */
    public List<Persistent> getLatestPersistentsWithAllMetadataInPath(
            String path,
            boolean excludeDeleted,
            RecordMetadataCondition... conditions
            ) {

        List<Persistent> result = new ArrayList<Persistent>();

        PersistentReader reader = new PersistentReader(repository, this);

        List<Persistent> restoredPersistents =
                reader.getLatestPersistentsWithAllMetadataInPath(path, excludeDeleted, conditions);

        for ( Persistent persistent : restoredPersistents ) {
            result.add(filterFromCacheOrTrack(persistent));
        }

        return result;
    }

    /**
     * Get the latest persistent with all of the metadata specified by the
     * metadataConditions under a given path
     */
    public Persistent getLatestPersistentWithAllMetadataInPath(
            String path,
            boolean excludeDeleted,
            RecordMetadataCondition... conditions
            ) {
        PersistentReader reader = new PersistentReader(repository, this);
        Persistent restoredPersistent = reader.getLatestPersistentWithAllMetadataInPath(
                path, excludeDeleted, conditions);
        Persistent result = null;
        if ( restoredPersistent != null ) {
            // The same cache filtering applies as for the list variant; no match gives null.
            result = filterFromCacheOrTrack(restoredPersistent);
        }

        return result;
    }

    /**
     * Gets the persistent for the given version
     * with all of the metadata specified by the metadataConditions
     */
    public Persistent getPersistentWithMetadataAndVersion(int version, RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository, this);

        // The result comes straight from the reader and is never passed through
        // filterFromCacheOrTrack, so it can be a different instance from one tracked in this
        // session. The same holds for the other version and commit lookups below.
        return reader.getPersistentWithMetadataAndVersion(version,conditions);
    }

    /**
     * Gets the persistent for the given version and path
     * with all of the metadata specified by the metadataConditions
     */
    public Persistent getPersistentWithMetadataAndVersion(int version, String path, RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.getPersistentWithMetadataAndVersion(version, path, conditions);
    }

     /**
     * Gets the persistent with all of the metadata specified by the metadataConditions
     * at the given commit
     */
    public Persistent getPersistentWithMetadataAtCommit(long commit, RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.getPersistentWithMetadataAtCommit(commit, conditions);
    }

    /**
     * Gets the persistent with all of the metadata specified by the metadataConditions for a given path
     * at the given commit
     */
    public Persistent getPersistentWithMetadataAtCommit(long commit, String path, RecordMetadataCondition... conditions) {
        PersistentReader reader = new PersistentReader(repository, this);

        return reader.getPersistentWithMetadataAtCommit(commit,path, conditions);
    }


    /**
     * Gets all the versions of a persistent under a given path
     */
    public List<Persistent> getAllPersistentVersionsInPath(
            String path
    ) {
        PersistentReader reader = new PersistentReader(repository, this);

        // Every version is returned as the reader builds it, without going through the session
        // cache.
        return reader.getAllPersistentVersionsInPath(path);
    }

    /**
     * Restores all persistent of the given type STARTING WITH given path prefix.
     * If there is any matching persistent in the session, they will be returned instead of any equivalent in db.
     */
    public <T extends Persistent> List<T> restoreAllInPath(Class<T> clazz,
            String path) {
        // The Handle with version -1 is used only to bring the prefix into the Handle's path form,
        // the same form tracked handles use.
        path = new Handle(path,-1).getPath();
        PersistentReader reader = new PersistentReader(repository, this);

        List<T> results = reader.readAllInPath(clazz, path);

        List<T> finalResult = new ArrayList<T>();

        // Database results come first, in the reader's order, each swapped for its tracked copy
        // when one exists. The casts to T are unchecked.
        for ( T result : results ) {
            result = ( T ) filterFromCacheOrTrack(result);
            finalResult.add(result);
        }

        // Now read anything from the cache

        List<Persistent> persistentResults = new ArrayList<Persistent>(finalResult);

        if ( isDebugEnabled ) {
            log.debug(
                String.format("restoreAllInPath resolved %s persistents with class %s in path %s",
                    persistentResults.size(), clazz.getCanonicalName(), path));
        }

        /** Just import everything with the correct path which is not in the currentResults list.
         * Although this search might generate unwanted items it should guarantee that we have already resolved
         * every matching persistent and therefore they will not get created duplicately.
         */
        Set<Persistent> cacheResults = getUnsavedPersistentsInPathFromCache(path, persistentResults);

        // Cache-only entries are appended after the database results, in HashSet order. They are
        // the direct children of the prefix whose paths the database did not return, so tracked
        // objects missing from the query still appear.
        for ( Persistent cacheResult : cacheResults ) {
            finalResult.add((T) cacheResult);
        }

        return finalResult;
    }

    /**
     * Restores all persistent of the given type STARTING WITH given path prefixes.
     * If there is any matching persistent in the session, they will be returned instead of any equivalent in db.
     */
    public <T extends Persistent> List<T> restoreAllInPaths(Class<T> clazz,
        List<String> paths)
    {
        // Every prefix is canonicalized the same way as in restoreAllInPath, then all of them go
        // to the reader in one call.
        paths = paths.stream().map(p -> new Handle(p,-1).getPath()).
            collect(Collectors.toList());

        PersistentReader reader = new PersistentReader(repository, this);

        List<T> results = reader.readAllInPaths(clazz, paths);

        List<T> finalResult = new ArrayList<T>();

        for ( T result : results ) {
            result = ( T ) filterFromCacheOrTrack(result);
            finalResult.add(result);
        }

        // Now read anything from the cache

        List<Persistent> persistentResults = new ArrayList<Persistent>(finalResult);

        if ( isDebugEnabled ) {
            log.debug(
                String.format("restoreAllInPath resolved %s persistents with class %s in paths %s",
                    persistentResults.size(), clazz.getCanonicalName(), paths));
        }

        /** Just import everything with the correct path which is not in the currentResults list.
         * Although this search might generate unwanted items it should guarantee that we have already resolved
         * every matching persistent and therefore they will not get created duplicately.
         */
        Set<Persistent> cacheResults = paths.stream().
            map(p -> getUnsavedPersistentsInPathFromCache(p, persistentResults)).
            flatMap(Collection::stream).
            collect(Collectors.toSet());

        // Cache entries are gathered for each prefix and merged into one set, so an entry that
        // falls under two prefixes is appended once. Each prefix excludes only the paths already
        // present in the database results.
        for ( Persistent cacheResult : cacheResults ) {
            finalResult.add((T) cacheResult);
        }

        return finalResult;
    }

    /**
     * Restores all persistent of the given type matching given path SQL LIKE expression
     */
    public <T extends Persistent> List<T> restoreAllLikePath(Class<T> clazz,
            String path) {
        PersistentReader reader = new PersistentReader(repository, this);

        // The pattern goes to the reader unchanged, with no Handle canonicalization.
        List<T> results = reader.readAllLikePath(clazz, path);

        List<T> finalResult = new ArrayList<T>();

        for ( T result : results ) {
            result = ( T ) filterFromCacheOrTrack(result);
            finalResult.add(result);
        }

        // Now read anything from the cache

        List<Persistent> persistentResults = new ArrayList<Persistent>(finalResult);

        // The same string then serves as a plain prefix in getUnsavedPersistentsInPathFromCache,
        // which compares with startsWith and gives LIKE wildcards no special meaning.
        Set<Persistent> cacheResults = getUnsavedPersistentsInPathFromCache(path, persistentResults);

        for ( Persistent cacheResult : cacheResults ) {
            finalResult.add((T) cacheResult);
        }

        return finalResult;
    }

    /**
     * @return the minimum commit time which is greater than or equal to the given time
     */
    public Long getMinCommitSinceTime(Long time){
        PersistentReader reader = new PersistentReader(repository, this);
        return reader.getMinCommitSinceTime(time);
    }

    /**
     * Restores all persistent of the given type STARTING WITH given path prefix.
     * If there is any matching persistent in the session, they will be returned instead of any equivalent in db.
     */
    public <T extends Persistent> List<T> restoreAllInPartialPathModifiedSince(String path, Long commit, String indexPath, int pageSize) {
        // The canonical path is used both for the paged reader call and for the cache merge below.
        path = new Handle(path,-1).getPath();

        PersistentReader reader = new PersistentReader(repository, this);

        List<T> results = reader.readAllLikePathSinceCommitInclusive(path, commit, indexPath, pageSize);

        List<T> finalResult = new ArrayList<T>();

        for ( T result : results ) {
            // No Class argument is passed, so T is inferred from the caller's target type, and
            // these casts are unchecked.
            result = ( T ) filterFromCacheOrTrack(result);
            finalResult.add(result);
        }

        // Now read anything from the cache

        List<Persistent> persistentResults = new ArrayList<Persistent>(finalResult);

        // Tracked direct children whose paths the page did not return are appended, just as in
        // restoreAllInPath.
        Set<Persistent> cacheResults = getUnsavedPersistentsInPathFromCache(path, persistentResults);

        for ( Persistent cacheResult : cacheResults ) {
            finalResult.add((T) cacheResult);
        }

        return finalResult;
    }

    /**
     * Restores all persistent of the given type STARTING WITH given path prefix for a given commit
     * If there is any matching persistent in the session, they will be returned instead of any equivalent in db.
     */
    public <T extends Persistent> List<T> restoreAllInPathForCommit(Class<T> clazz,
            String path, Long commit) {
        path = new Handle(path,-1).getPath();

        PersistentReader reader = new PersistentReader(repository, this);

        List<T> results = reader.readAllInPathForCommit(clazz, path, commit);

        // Only the reader's results are returned here: unlike restoreAllInPath, no cache-only
        // entries are appended.
        List<T> finalResult = new ArrayList<T>();

        for ( T result : results ) {
            result = ( T ) filterFromCacheOrTrack(result);
            finalResult.add(result);
        }

        return finalResult;
    }

    /**
     * if target is already in session, this returns the tracked/cached version;
     * otherwise, the target is returned (after it is tracked)
     *
     * the caller should always use the return value (i.e., what's tracked); whether
     *   the track is cached (i.e., the same as target) or new is irrelevant
     */
    private Persistent filterFromCacheOrTrack(Persistent target)
    {
        // A lookup hit is decided by handle equality, built from the target's own path and
        // version, not by object identity.
        PersistenceData persistenceData = target.getPersistenceData();

        String path = persistenceData.getPath();

        Handle targetHandle = new Handle( target );

        Persistent cached = persistentTracker.get(targetHandle);
        // On a miss the target itself becomes tracked, and this is where maxSessionSize can throw.
        // On a hit the target is dropped and the earlier instance is returned, so changes already
        // made to that instance in this session are kept.
        if( cached == null ) {
            if( isTraceEnabled ) {
                log.trace("Cache miss for handle: " + targetHandle.toString());
            }
            trackPersistent(target);
            return target;
        } else {
            if( isTraceEnabled ) {
                log.trace(String.format("Favoring Persistent with path '%s' found in session cache", path));
            }
        }

        return cached;
    }

    /**
     * Looks up the latest version of the given path in the session cache and
     * returns it if its relative version equals its version count, i.e. it is
     * an unsaved version cached in this session.
     *
     * @return the cached Persistent, or null if there is none
     */
    private Persistent getUnsavedPersistentFromCache(String path) {

        // path2versions never holds an empty set, because trackPersistent always adds a version
        // and saveOrUpdate drops emptied sets. last() below therefore always has an element.
        SortedSet<Integer> versions = path2versions.get(path);

        if( versions != null ) {
            // we need to get the last version found in the transaction
            int version = versions.last();

            Handle handle = new Handle( path, version );

            Persistent cachedResult = persistentTracker.get( handle );

            if( cachedResult != null ) {
                PersistenceData persistenceData = cachedResult.getPersistenceData();
                int relativeVersion = persistenceData.getRelativeVersion();
                int versionCount = persistenceData.getVersionCount();

                // Example: relativeVersion 3 with versionCount 3 returns the cached object.
                // relativeVersion 2 with versionCount 3 gives null, which sends the caller to the
                // reader.
                boolean isUnsavedPersistent = (relativeVersion == versionCount);

                if( isUnsavedPersistent ) {
                    if( isTraceEnabled ) {
                        log.trace(String.format("Found cached result for handle '%s'",
                            handle.toString()));
                    }
                    return cachedResult;
                } else {
                    if( isTraceEnabled ) {
                        log.trace(String.format("Relative version '%d' does not equal version count '%d'",
                            relativeVersion, versionCount));
                    }
                }
            } else {
                if( isTraceEnabled ) {
                    log.trace(String.format("cachedResult was null for Handle '%s'",
                        handle.toString()));
                }
            }
        } else {
            if( isTraceEnabled ) {
                log.trace(String.format("No versions for path '%s' in this Session",
                    path));
            }
        }

        // A null here makes restore and the batch restore fall back to the database.
        return null;
    }

    /**
     * Retrieve the cached persistents which are direct children of the path
     * and not already contained in the current result.
     */
    private Set<Persistent> getUnsavedPersistentsInPathFromCache(String latestPath, List<Persistent> currentResult) {
        // Canonicalize to a path prefix
        latestPath = new Handle(latestPath,-1).getPath();

        // Paths the database already returned are collected so that cached entries for those paths
        // are not added a second time.
        Set<String> currentResultPaths = new HashSet<>();
        for ( Persistent p : currentResult ) {
            currentResultPaths.add (p.getPersistenceData().getPath());
        }

        Set<Persistent> result = new HashSet<Persistent>();
        // The loop runs over the tracker snapshot, so every tracked version of a path is a
        // candidate, not only the newest. A path with several tracked versions can contribute
        // several entries.
        for ( Persistent cached : persistentTracker.values() ) {
            PersistenceData cachedData = cached.getPersistenceData();
            String cachedPath = cachedData.getPath();
            // Example with the prefix "/a": "/a/b" leaves "/b", whose last slash is at index 0, so
            // it is kept. "/a/b/c" leaves "/b/c" (last slash at 2) and "/ab" leaves "b" (no slash,
            // -1), so both are skipped, as is "/a" itself, which leaves an empty string.
            if (cachedPath.startsWith(latestPath)) {
                // find path after search path prefix
                String pathAfterSearch = cachedPath.substring(latestPath.length());

                // Check that there are no more slashes left. Otherwise this is not a direct child
                if ( pathAfterSearch.lastIndexOf("/") == 0 ) {
                    // Do not add if item is already in currentResult list and will be overwritten
                    if (!currentResultPaths.contains(cachedPath))
                            result.add(cached);
                }
            }
        }
        // As a HashSet, the result has no defined order.
        return result;
    }

    /**
     * Searches session for the first Persistent found that satisfies the predicate
     */
    public Persistent findTrackedPersistent( Predicate<Persistent> predicate ) {
        // The predicate may itself restore or save objects. values() hands out a snapshot, so such
        // changes do not disturb the loop; the counter check below then forces a full rescan,
        // which also sees objects the predicate caused to be tracked.
        int mods;
        do {
            mods = persistentTracker.getModifications();

            for ( Persistent cached : persistentTracker.values() ) {
                // The first match in tracking order is returned, so the answer depends on which
                // objects were tracked first.
                if ( predicate.test(cached) ) {
                    return cached;
                }
            }

            // Repeat until no modifications were made while we iterated.
        } while( persistentTracker.isModified(mods));

        return null;
    }

    /**
     * Retrieve the latest cached persistents which match the type and the filter and are
     * contained within the path.
     */
    public <T extends Persistent> Set<T> getLatestPersistentsOfTypeInPathFromCache
        (Class<T> type, String searchPath, Predicate<T> filter)
    {
        // Canonicalize to a path prefix
        searchPath = new Handle(searchPath,-1).getPath();

        // Unlike getUnsavedPersistentsInPathFromCache, a path at any depth under the prefix
        // qualifies. Only the newest tracked version of each path is checked, and it is not
        // required to be unsaved.
        Set<T> result = new HashSet<>();

        // Only the latest cached version of each path is considered; cached
        // persistents of other types are skipped.
        for ( String cachedPath : path2versions.keySet() ) {
            if ( cachedPath.startsWith(searchPath) ) {
                int version = path2versions.get(cachedPath).last();
                Handle handle = new Handle(cachedPath, version);
                Persistent cachedPersistent = persistentTracker.get(handle);
                // isInstance is false for null, so a missing tracker entry is skipped without a
                // separate check, and the filter only ever sees objects of type T.
                if ( type.isInstance(cachedPersistent) ) {
                    T typedCachedPersistent = type.cast(cachedPersistent);
                    if ( filter.test(typedCachedPersistent) ) {
                        result.add(typedCachedPersistent);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Initiates tracking of the given Persistent entity instance.
     *
     * @param target the object to track to be restored
     */
    private void trackPersistent(Object target) {

        if (target instanceof Persistent) {
            // The limit is checked before anything is added. With maxSessionSize 1000, the 1000th
            // object is tracked and the next new one throws, leaving both maps unchanged. Zero or
            // a negative value turns the check off.
            if (maxSessionSize > 0 && getSessionSize() >= maxSessionSize) {
                failForSessionSizeExceeded();
            }

            Persistent persistent = (Persistent) target;
            Handle h = new Handle(persistent);

            SortedSet<Integer> versions = path2versions.get(h.getPath());
            if (versions == null) {
                if ( isTraceEnabled ) {
                    log.trace(String.format("Creating new sorted set for first persistent with path '%s'",
                        h.getPath()));
                }
                versions = new TreeSet<Integer>();
                path2versions.put(h.getPath(), versions);
            }
            // The version enters the per-path set before the tracker entry is made, and both use
            // the same handle, which keeps the two structures in step. Adding a version already in
            // the set leaves it unchanged.
            versions.add(h.getVersion());

            // A put under an existing handle would replace the stored instance.
            // filterFromCacheOrTrack calls this only on a miss, and saveOrUpdate removes the entry
            // first, so the key is new on both of those paths.
            persistentTracker.put(h, persistent);

            if( isDebugEnabled ) {
                log.debug(String.format("Now tracking persistent with handle '%s'",
                    h.toString()));
            }
        } else {
            // Any non-Persistent target fails here, with its class and value in the message.
            throw new RuntimeException("Cannot restore a " + target.getClass()
                    + " (" + target + ") because it does not implement Persistent.");
        }
    }

    /**
     * @return the maximum size of the session, which limits the number of versioned objects loaded
     */
    int getMaxSessionSize() {
        return maxSessionSize;
    }

    /**
     * @return the current size of the session (number of loaded versioned objects)
     */
    int getSessionSize() {
        // This counts tracked handles, so each tracked version of a path counts separately toward
        // maxSessionSize.
        return persistentTracker.size();
    }

    /**
     * Gets all Persistent entity instances that have been marked as in need of persistence.
     *
     * Does not return deleted persistents.
     */
    Set<Persistent> getDirtyPersistents() {

        Set<Persistent> result = new HashSet<Persistent>();
        for ( Persistent persistent : persistentTracker.values() ) {
            PersistenceData persistenceData = persistent.getPersistenceData();
            // Dirty objects are split between this method and getDirtyAndDeletedPersistents:
            // deleted ones go only there, and the rest only here.
            if ( persistenceData.isDirty() && (! persistenceData.isDeleted()) ) {
                result.add(persistent);
            }
        }

        log.debug("Session " + this + " has " + result.size() + " dirty persistents.");

        return result;
    }

    /**
     * Gets all Persistent entity instances that have been marked as deleted.
     */
    Set<Persistent> getDirtyAndDeletedPersistents() {

        Set<Persistent> result = new HashSet<Persistent>();
        for ( Persistent persistent : persistentTracker.values() ) {
            PersistenceData persistenceData = persistent.getPersistenceData();
            // An object that is marked deleted but not dirty appears in neither set.
            if ( persistenceData.isDeleted() && persistenceData.isDirty() ) {
                result.add(persistent);
            }
        }

        log.debug("Session " + this + " has " + result.size() + " deleted persistents.");

        return result;
    }

    /**
     * Reads a specific commit from the database
     */
    public Commit getCommit(long id) {
        PersistentReader reader = new PersistentReader(repository, this);
        return reader.readCommit(id);
    }

    /**
     * Reads all commits in which a given persistent has versions
     */
    public <T extends Persistent> List<Commit> getCommitsForPersistent(T persistent) {
        PersistentReader reader = new PersistentReader(repository, this);
        // Only the path is used, so any version of the same object gives the same commits.
        return reader.readCommitsForPersistent(persistent.getPersistenceData().getPath());
    }

    /**
     * Reads all commits in which a given persistent has versions
     */
    public List<Commit> getCommitsForPersistent(String path) {
        PersistentReader reader = new PersistentReader(repository, this);
        return reader.readCommitsForPersistent(path);
    }

    /**
     * Reads all commits in which a given persistent has versions in path prefix
     */
    public List<Commit> getCommitsForPath(String path) {
        path = new Handle(path,-1).getPath();
        // The canonical prefix is passed through dbUtil.escapeLikeExpression before it reaches the
        // reader's query; restoreAllLikePath gets no such treatment.
        path = dbUtil.escapeLikeExpression(path);
        PersistentReader reader = new PersistentReader(repository, this);
        return reader.readCommitsForPath(path);
    }

    /**
     * Lists all versions and corresponding commit times for the given path
     */
    public Map<Integer, Long> getVersionsAndCommitTimesForPath(String path) {
        // Canonicalize to a path prefix
        path = new Handle(path,-1).getPath();
        PersistentReader reader = new PersistentReader(repository, this);
        return reader.getVersionsAndCommitTimesForPath(path);
    }

    /**
     * Get version count for a Persistent.
     */
    public <T extends Persistent> Integer getVersionCountForPersistent(T persistent) {
        PersistentReader reader = new PersistentReader(repository, this);
        return reader.getVersionCountForPersistent(persistent);
    }

    /**
     * Get version for a Persistent at the selected commit.
     */
    public <T extends Persistent> Integer getVersionForCommit(T persistent, Long commit) {
        PersistentReader reader = new PersistentReader(repository, this);
        return reader.getVersionForCommit(persistent, commit);
    }

    /**
    * Returns true if Persistent exists at or under the given path, false in all other cases
     */
    public boolean persistentExistsUnderPath(String path) {
        PersistentReader reader = new PersistentReader(repository, this);
        return reader.persistentExistsUnderPath(path);
    }

    /** Restores the Persistent for the given record, favoring a copy already tracked in this session */
    public Persistent getPersistentForRecord(PersistentRecord record) {
        PersistentReader reader = new PersistentReader(repository, this);
        // reader.restore builds the object from the record; a tracked copy with the same handle
        // then takes its place, or the new object becomes tracked.
        Persistent result = reader.restore(record);

        if (result != null) {
            result = filterFromCacheOrTrack(result);
        }
        return result;
    }

    /** Returns a mapping of the corresponding names for the given list of process ids */
    public HashMap<UUID, String> getProcessNamesFromIds(List<UUID> ids) {
        PersistentReader reader = new PersistentReader(repository, this);
        return reader.getProcessNamesFromIds(ids);
    }

    public boolean doesPersistentWithMetadataExistInLikePath(
        String path,
        RecordMetadataCondition... conditions)
    {
            // The reader alone answers this existence check; nothing is restored or tracked.
            PersistentReader reader = new PersistentReader( repository, this );
            return reader.doesPersistentWithMetadataExistInLikePath(path, conditions);
    }


    /** Adds cache entry if within transaction */
    void cacheLatestVersion(String path, Integer version) {
        // Entries are stored only while a transaction is active, and only for a non-null path with
        // a positive version; otherwise the call does nothing, so 0 and null are never cached.
        if (transaction != null && path != null &&
            version != null && version.intValue() > 0)
        {
            transaction.getLatestVersionCache().put(path, version);
        }
    }

    /** Returns null if the version could not be found in the cache */
    Integer getCachedLatestVersion(String path) {
        if (transaction != null && path != null) {
            // A null can mean no transaction, a null path or no entry; callers cannot tell these
            // cases apart.
            return transaction.getLatestVersionCache().get(path);
        }
        return null;
    }

    long getLatestVersionCacheCommit() {
        if (transaction == null) {
            // Without a transaction this returns 0; otherwise it reads the commit field of the
            // transaction's latest-version cache.
            return 0;
        }
        return transaction.getLatestVersionCache().commit;
    }

    /**
     * Closes this session, unbinding it from its repository
     */
    public void close() {
        // The repository is unbound first, then the builder goes back to the pool. Tracked objects
        // stay in this Session instance, and any later use of the document helper simply borrows a
        // new builder.
        repository.unbindSession();

        // Return my document builder to the pool
        docBuilderHelper.returnBuilder();
    }

    /**
     * Throws a {@link VersionedObjectLoadLimitExceededException} to
     * terminate the thread pulling in the loaded objects.
     */
    void failForSessionSizeExceeded() {
        String msg = String.format("VC session size limit reached for loaded persistent objects " +
        		"(limit=%d). " +
        		"Failing request to prevent memory exhaustion. " +
        		"Increase server.vc.maxSessionSize in installed.properties to raise the limit or set " +
        		"to zero to disable it.",
        		maxSessionSize);

        // trackPersistent calls this before touching either map, so a failed track leaves the
        // cache as it was.
        throw new VersionedObjectLoadLimitExceededException(msg);
    }

    void checkReadInterceptors(Persistent p){

        PersistenceData pd = p.getPersistenceData();
        // A version count of 1 together with the dirty flag counts as new; saveOrUpdate gives
        // never-versioned objects a count of 1. Read interceptors are skipped for such objects.
        boolean isNew = pd.getVersionCount()==1 && pd.isDirty();


        if( !isNew ){
            // run the read interceptors for persistents that are not new
            InterceptorRegistry registry = InterceptorRegistry.getInstance();
            // The registry comes from a static getInstance, so the same interceptors apply to
            // every session.
            registry.interceptRead(p);
        }


    }
}
