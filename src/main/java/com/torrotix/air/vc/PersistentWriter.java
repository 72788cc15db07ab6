/*
 * Turns a batch of serialized persistents into new version rows for one commit. Both write and
 * delete feed savePersistentRecord. It first reads the current latest-version entry for every path
 * and rejects the batch if any path was committed after the transaction's start commit. For each
 * persistent it then builds a PersistentRecord one version past the latest, collects metadata from
 * every configured generator, and either updates the existing latest-version row in place or
 * queues a new one. Only those updates run at once; records, metadata and new latest-version
 * entries come back in a map keyed by class for the caller to save.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.vc.interceptors.WriteInterceptor;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.ds.persistence.ChunkUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.query.NativeQuery;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

/**
 * 
 * This is a helper class that handles writing persistent data to the database.
 *
 */
class PersistentWriter {

    /**
     * Source of the transaction manager session and of the configured metadata generators used on
     * every save.
     */
    private final Repository repository;
    
    /**
     * Creates a new {@link PersistentWriter} using the given {@link Repository}
     * to assist in finding helpers.
     * 
     * @param repository - the {@link Repository} to associate with
     */
    PersistentWriter(Repository repository) {
        this.repository = repository;
    }
    
    /**
     * 
     * This persists a new {@link Persistent} with the given {@link PersistentRecord}
     * to the database. Basically it just sets up the data necessary to create the
     * {@link RecordMetadata} that will be used for search capabilities.
     * 
     * @param commit - the new commit
     * @param persistents - a map of the {@link Persistent} to data string
     * @param startCommit - the commit at which the transaction started
     * @return a map of class to the objects to insert into the DB
     */
    Map<Class<?>, List<Object>> write(Commit commit, Map<Persistent, String> persistents, long startCommit) {
        // Records written here carry deleted=false; delete takes the same path with the flag set
        // to true.
        return savePersistentRecord(commit, persistents, startCommit, false);
    }
    
    /**
     * 
     * Runs all of the {@link WriteInterceptor}s on the given {@link Persistent} object.
     * 
     * @param <T> - the class to intercept
     * @param persistent - the {@link Persistent} to send to the {@link WriteInterceptor}s
     */
    <T extends Persistent> void runWriteInterceptors(T persistent) {
        // Interceptors are called in the order the registry returns them; the commit calls this
        // for each dirty persistent before any persistent is serialized.
        List<WriteInterceptor> writeInterceptors = 
            InterceptorRegistry.getInstance().getWriteInterceptors();
        for (WriteInterceptor interceptor : writeInterceptors) {
            interceptor.interceptWrite(persistent);
        }
    }
    
    /**
     * 
     * Creates a new {@link PersistentRecord} with the delete flag set to true.
     * 
     * @param commit - the commit that is created
     * @param persistents - a map of the {@link Persistent} to the strings that contain their data
     * @param startCommit - the commit at which the transaction started
     * @return a map of class to the objects to persist.
     */
    Map<Class<?>, List<Object>> delete(Commit commit, Map<Persistent, String> persistents, long startCommit) {
        return savePersistentRecord(commit, persistents, startCommit, true);
    }
    
    /**
     * The returned map always holds the three keys PersistentRecord, RecordMetadata and
     * LatestVersionEntry, each with a possibly empty list, so callers can index them without null
     * checks. For an empty input map all three lists stay empty.
     */
    private Map<Class<?>, List<Object>> savePersistentRecord(Commit commit, Map<Persistent, String> persistentsMap, 
            long startCommit, boolean deleted) {
        Map<Class<?>, List<Object>> returnMap = new HashMap<Class<?>, List<Object>>();
        returnMap.put(PersistentRecord.class, new ArrayList<Object>());
        returnMap.put(RecordMetadata.class, new ArrayList<Object>());
        returnMap.put(LatestVersionEntry.class, new ArrayList<Object>());
        
        // Lookups filled from the database: which paths already have a latest-version row, and
        // that row's commit id and relative version.
        Set<String> latestEntries = new HashSet<String>();
        Map<String, Long> pathToLatestCommitMap = new HashMap<String, Long>();
        Map<String, Integer> pathToLatestVersionMap = new HashMap<String, Integer>();
        
        Set<Persistent> persistents = persistentsMap.keySet();
        // Paths are gathered in key-set order, and the same key set is iterated again below to
        // build the records.
        List<String> persistentPaths = new ArrayList<String>();
        for (Persistent persistent : persistents) {
            persistentPaths.add(persistent.getPersistenceData().getPath());
        }
        
        org.hibernate.Session session = repository.getTxManager().getSession();
        // Native SQL reads the latest-version table directly by path; Hibernate replaces
        // {h-schema} with the default schema.
        NativeQuery<Object[]> sqlQuery = session.createNativeQuery(
                "select lve.path as path, lve.commit_id as commitId, " 
                        + "lve.relative_version as relVersion " 
                        + "from {h-schema}vc_latest_version_entry lve " 
                        + "where lve.path in :paths");
        sqlQuery.addScalar("path", StringType.INSTANCE);
        sqlQuery.addScalar("commitId", LongType.INSTANCE);
        sqlQuery.addScalar("relVersion", IntegerType.INSTANCE);
        
        // Execute query in chunks in case we have a lot of paths.
        for (List<String> chunk : ChunkUtil.chunkInClause(persistentPaths)) {
            // The same query object is rebound for each chunk, and the rows from all chunks
            // accumulate into the three lookups.
            sqlQuery.setParameterList("paths", chunk, StringType.INSTANCE);
            for (Object[] rawResultArray : sqlQuery.list()) {
                // Columns arrive in select order as path, commit id and relative version, typed by
                // the scalars declared above.
                String path = (String) rawResultArray[0];
                Long commitId = (Long) rawResultArray[1];
                Integer relVersion = (Integer) rawResultArray[2];
                latestEntries.add(path);
                pathToLatestCommitMap.put(path, commitId);
                pathToLatestVersionMap.put(path, relVersion);
            }
        }
        
        // Iterate over persistents, updating the LatestVersionEntry if necessary.
        for (Persistent persistent : persistents) {
            PersistenceData persistenceData = persistent.getPersistenceData();
            String path = persistenceData.getPath();
            Long latestCommit = pathToLatestCommitMap.get(path);
            Integer latestVersion = pathToLatestVersionMap.get(path);
            if (latestVersion == null) {
                // no path in LatestVersionEntry, version starts at 0
                latestVersion = 0; 
            }
            // Optimistic check: a stored commit above startCommit means another commit touched
            // this path after the transaction began. Example: with startCommit 40, a stored
            // commitId of 41 throws, while 40 or lower passes. A path with no row never throws.
            if (latestCommit != null && latestCommit.longValue() > startCommit) {
                throw new ConcurrentModificationException(
                        "Persistent " + path + " has been modified since the start of this transaction.");
            }
            
            // The new version is one past the stored one, so a first save gets version 1 and a
            // path stored at version 3 gets version 4.
            PersistentRecord persistentRecord = new PersistentRecord(path,
                commit, (latestVersion + 1), persistentsMap.get(persistent), deleted);
            returnMap.get(PersistentRecord.class).add(persistentRecord);
            // Every generator sees every record, and all metadata it returns is queued for saving
            // along with that record.
            for (RecordMetadataGenerator generator :
                    repository.getConfiguration().getMetadataGenerators()) {
                Collection<RecordMetadata> metadata = generator.generateMetadata(persistentRecord, persistent);
                for (RecordMetadata metadatum : metadata) {
                    returnMap.get(RecordMetadata.class).add(metadatum);
                }
            }
            if (latestEntries.contains(path)) {
                // update the existing latest version entry if there is one; changed on the loaded
                // entity so the update is flushed after the new record's insert (its foreign key)
                LatestVersionEntry entry = session.get(LatestVersionEntry.class, path);
                entry.setPersistentRecord(persistentRecord);
                entry.setRelativeVersion(persistentRecord.getRelativeVersion());
                entry.setDeleted(persistentRecord.isDeleted());
                entry.setCommitNumber(persistentRecord.getCommitNumber());
                entry.setDirectory(persistentRecord.getDirectory());
            } else {
                // create a latest version entry if there is none (i.e. a new persistent object)
                returnMap.get(LatestVersionEntry.class).add(new LatestVersionEntry(persistentRecord));
            }
        }
        return returnMap;
    }
}
