/*
 * Reads versioned persistent objects back from the version-control tables and turns stored records
 * into live Persistent objects. Queries written in HQL, native SQL and JPA criteria find
 * PersistentRecord rows in one of three ways: by exact relative version, as of a commit, or
 * through LatestVersionEntry for the newest version of each path. The restore methods then load
 * permissions for the batch, decompress and parse each record's XML, and pass the document to the
 * helper registered for its root element. They stamp path, commit and version data onto the result
 * and run read interceptors. A shared read cache keyed by handle strings, together with the
 * optional vc Session's latest-version map, lets repeated reads skip the database. When a vc
 * Session with a size limit is present, list queries are capped and checked against the session's
 * remaining capacity.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.exceptions.MultiplePersistentsFoundException;
import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.vc.metadata.GenericRecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.vc.xml.DocumentBuilderHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.ds.persistence.HBCompatUtil;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.versioned.SecurityBatchPermissionLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.cache.Cache;
import javax.persistence.EntityGraph;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.criterion.MatchMode;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StringType;
import org.hibernate.type.UUIDCharType;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PersistentReader {
    private static final Logger log = Logger.getLogger(PersistentReader.class);
    
    /**
     * Largest number of handles combined into one OR of path-and-version predicates in
     * getPersistentMapForHandles; longer handle lists are split into chunks of this size.
     */
    private static final int DISJUNCTION_LIMIT = 50;

    private Repository repository;
    /**
     * Shared cache taken from the repository. Keys are handle strings, and each maps either to a
     * CachedPersistentRecord or, for commit-based keys, to another CacheKey that must be followed
     * once. It may be null, and then every cache step is skipped.
     */
    private Cache<CacheKey,Object> readCache;
    /**
     * Captured once at construction, so a log level changed later does not affect this reader's
     * trace output.
     */
    private boolean isTraceEnabled;
    /**
     * Null with the one-argument constructor, which turns off the latest-version cache and all
     * session size limits.
     */
    private Session vcSession;
    private DatabaseUtil dbUtil = new DatabaseUtil();

    /**
     * Creates a reader with no vc Session, so latest versions always come from the database and no
     * session size limit applies.
     */
    public PersistentReader(Repository repository) {
        this.repository = repository;
        this.readCache = repository.getPersistentRecordCache();
        this.isTraceEnabled = log.isTraceEnabled();
    }

    /**
     * Creates a reader bound to a vc Session, whose latest-version cache and size limits are then
     * consulted by the read and restore methods.
     */
    public PersistentReader(Repository repository, Session vcSession) {
        this.repository = repository;
        this.vcSession = vcSession;
        this.readCache = repository.getPersistentRecordCache();
        this.isTraceEnabled = log.isTraceEnabled();
    }

    /**
     * Fetched from the transaction manager on every call rather than stored, so each query runs in
     * whatever Hibernate session is current at that moment.
     */
    private org.hibernate.Session getSession() {
        return repository.getTxManager().getSession();
    }
    
    /**
     * Loads by primary key; Hibernate's get returns null when no commit has this id.
     */
    Commit readCommit(long id) {
        return getSession().get(Commit.class, id);
    }

    List<Commit> readCommitsForPersistent(String path) {
        return readCommitsForPath(path);
    }

    /**
     * Returns each commit that touched the path or any path beginning with it, listed once each
     * and ordered by commit id. The database-specific escape clause from DatabaseUtil is appended
     * to the LIKE.
     */
    List<Commit> readCommitsForPath(String path) {
        org.hibernate.Session session = getSession();
        TypedQuery<Commit> query = session.createQuery(
            "select " +
            "   distinct c " +
            "from " +
            "   CommitPathEntry e " +
            "   inner join e.commit as c " +
            "where " +
            "   e.path like :path "+ dbUtil.getLikeEscapeClause() + " " +
            "order by " +
            "   c.id",
            Commit.class);
        // MatchMode.START appends the trailing wildcard, so "app/x" becomes the pattern "app/x%".
        query.setParameter("path", MatchMode.START.toMatchString(path));

        return query.getResultList();
    }

    /**
     * Maps each relative version stored for the exact path to the time of its commit. The
     * LinkedHashMap keeps the query's descending order, so the first entry is the newest version.
     */
    public Map<Integer,Long> getVersionsAndCommitTimesForPath(String path) {
        TypedQuery<RelativeVersionTime> query = getSession().createQuery(
            "select " +
            "   new com.torrotix.air.vc.RelativeVersionTime(" +
            "       p.relativeVersion, " +
            "       c.time) " +
            "from " +
            "    PersistentRecord p " +
            "   inner join p.commit as c " +
            "where " +
            "   p.path = :path " +
            "order by " +
            "   p.relativeVersion desc",
            RelativeVersionTime.class);
        query.setParameter("path", path);

        Map<Integer,Long> results = new LinkedHashMap<Integer,Long>();
        query.getResultList().forEach(r -> results.put(r.relativeVersion, r.time));

        return results;
    }

    <T extends Persistent> Integer getVersionCountForPersistent(T persistent) {
        // The version count of a persistent is the latest relative version recorded for its path.
        PersistenceData persistenceData = persistent.getPersistenceData();
        String path = persistenceData.getPath();
        return getVersionCountForPath(path);
    }
    
    /**
     * Returns the path's latest relative version, which serves as its version count. A value
     * cached in the vc Session is used before the database is asked. A database result, including
     * the 0 used when no LatestVersionEntry exists, is written back so the next call for the same
     * path avoids the query.
     */
    Integer getVersionCountForPath(String path) {
        if (vcSession != null) {
            Integer count = vcSession.getCachedLatestVersion(path);
            if (count != null) {
                return count;
            }
        }
        
        String queryString =
            "select " +
            "   lve.relativeVersion " +
            "from " +
            "   LatestVersionEntry lve " +
            "where " +
            "   lve.path = :path";
        TypedQuery<Integer> query = getSession().createQuery(queryString, Integer.class);
        query.setParameter("path", path);

        Integer count;
        Integer result = HBCompatUtil.uniqueResult(query);
        if (result != null) {
            count = result;
        }
        else {
            // A path with no LatestVersionEntry has no versions yet, so it counts as 0.
            count = Integer.valueOf(0);
        }
        
        if (vcSession != null) {
            vcSession.cacheLatestVersion(path, count);
        }

        return count;
    }

    /**
     * Batch form of getVersionCountForPath: paths found in the session cache are taken off the
     * working list, and the rest are queried in IN-clause chunks from ChunkUtil. Unlike the
     * single-path form, a path with no LatestVersionEntry is absent from the map rather than
     * mapped to 0. Callers therefore get null for it, which restore treats as "use the record's
     * own version".
     */
    Map<String,Integer> getVersionCountForPaths(Set<String> recordPaths) {
        Map<String,Integer> result = new HashMap<String,Integer>();
        List<String> pathList = new ArrayList<String>(recordPaths);
        
        Session vcSession = this.vcSession;
        if (vcSession != null) {
            // Iterator.remove drops cached paths so they are not sent to the database below.
            for (Iterator<String> i = pathList.iterator(); i.hasNext();) {
                String path = i.next();
                Integer count = vcSession.getCachedLatestVersion(path);
                if (count != null) {
                    result.put(path, count);
                    i.remove();
                }
            }
        }

        for (List<String> chunk : ChunkUtil.chunkInClause(pathList)) {
            TypedQuery<PathRelativeVersion> query = getSession().createQuery(
                "select " +
                "   new com.torrotix.air.vc.PathRelativeVersion(" +
                "       lve.path, " +
                "       lve.relativeVersion) " +
                "from " +
                "   LatestVersionEntry lve " +
                "where " +
                "   lve.path in :paths",
                PathRelativeVersion.class);
            query.setParameter("paths", chunk);
    
            // Each database answer is also cached in the session, so later single-path lookups in
            // the same session hit the cache.
            for (PathRelativeVersion rawResult : query.getResultList()) {
                String path = rawResult.path;
                Integer count = rawResult.relativeVersion;
                result.put(path, count);
                if (vcSession != null) {
                    vcSession.cacheLatestVersion(path, count);
                }
            }
        }

        return result;
    }
    
    <T extends Persistent> Integer getVersionForCommit(T persistent, Long commit) {
        PersistenceData persistenceData = persistent.getPersistenceData();
        String path = persistenceData.getPath();

        // Counting the path's records whose commit id is at most the given commit gives the number
        // of versions that existed at that commit. For example, records at commits 3, 7 and 12
        // with commit 10 give 2.
        TypedQuery<Long> query = getSession().createQuery(
            "select " +
            "   count(*) " +
            "from " +
            "   PersistentRecord " +
            "where " +
            "  path = :path " +
            "   and commit.id <= :commit",
            Long.class);
        query.setParameter("path", path);
        query.setParameter("commit", commit);

        return query.getSingleResult().intValue();
    }

    /**
     * Maps every path starting with partialPath to its latest relative version. With
     * excludeDeleted, paths whose latest entry is marked deleted are left out.
     */
    public Map<String,Integer> getLatestVersionsForPathLike(String partialPath, boolean excludeDeleted) {
        String queryString =
            "select " +
            "   new com.torrotix.air.vc.PathRelativeVersion(" +
            "       lve.path, " +
            "       lve.relativeVersion) " +
            "from " +
            "   LatestVersionEntry lve " +
            "where " +
            "   lve.path like :path " +
              dbUtil.getLikeEscapeClause();
        if (excludeDeleted) {
            queryString += "   and lve.deleted = false";
        }
        TypedQuery<PathRelativeVersion> q = getSession().createQuery(queryString, PathRelativeVersion.class);
        q.setParameter("path", MatchMode.START.toMatchString(partialPath));
        
        Map<String,Integer> result = new HashMap<String,Integer>();
        q.getResultList().forEach(r -> result.put(r.path, r.relativeVersion));
        
        return result;
    }

    /**
     * Looks up process names by process id with native SQL over the metadata table. One metadata
     * row supplies the id, and a second row from the same record and generator supplies the name.
     * Only rows whose record is the latest version of its path, joined through
     * vc_latest_version_entry, are matched, and paths under draft/ are excluded. An empty id list
     * returns an empty map without running a query.
     */
    public HashMap<UUID,String> getProcessNamesFromIds(List<UUID> ids) {
        HashMap<UUID,String> result = new HashMap<UUID,String>();

        if (!ids.isEmpty()) {
            String queryString =
                "select " +
                "    m1.metadata_value as process_id, m2.metadata_value as process_name " +
                "from " +
                "    {h-schema}vc_persistent_record_metadata m1 " +
                "    join {h-schema}vc_persistent_record_metadata m2 on m1.persistent_record_id = m2.persistent_record_id " +
                "    join {h-schema}vc_latest_version_entry lve on m1.persistent_record_id = lve.persistent_record_id " +
                "where " +
                "    m1.metadata_key = 'id' " +
                "    and m1.metadata_value in (:ids) " +
                "    and m1.metadata_generator = 'com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator' " +
                "    and m2.metadata_key = 'name' " +
                "    and m2.metadata_generator = m1.metadata_generator " +
                "    and lve.path not like 'draft/%' ";

            org.hibernate.Session session = getSession();

            NativeQuery<Object[]> query = session.createNativeQuery(queryString);
            query.addScalar("process_id", new UUIDCharType());
            query.addScalar("process_name", new StringType());
            // Ids are bound as strings and read back as UUIDs through UUIDCharType, so the stored
            // metadata values are compared as text.
            query.setParameterList("ids", ids.stream().map(UUID::toString).collect(Collectors.toList()));

            List<Object[]> rows = query.list();
            for (Object[] row : rows) {
                UUID id = (UUID) row[0];
                String name = (String) row[1];
                result.put(id, name);
            }

        }

        return result;
    }

    /**
     * Restores every latest record meeting all conditions, with no path restriction. A record that
     * fails to restore is logged and left out of the list.
     */
    List<Persistent> getLatestPersistentsWithAllMetadata(boolean excludeDeleted, RecordMetadataCondition... conditions) {
        List<PersistentRecord> recordList = getLatestRecordsForConditions(excludeDeleted, null, conditions);
        return new ArrayList<Persistent>(restore(recordList).values());
    }

    /**
     * Single-result form: more than one matching record throws MultiplePersistentsFoundException,
     * and no match returns null. Passing false makes the restore look up the version count for the
     * path.
     */
    Persistent getLatestPersistentWithAllMetadata(boolean excludeDeleted, RecordMetadataCondition... conditions) {
        List<PersistentRecord> recordList = getLatestRecordsForConditions(excludeDeleted, null, conditions);
        if (recordList.size() > 1) {
            throw new MultiplePersistentsFoundException("Found multiple persistents when expecting only one.");
        }
        Persistent results = null;
        if (!recordList.isEmpty()) {
            results = restore(recordList.get(0), false);
        }
        return results;
    }

    /**
     * Same as getLatestPersistentsWithAllMetadata, but path is also applied as a LIKE pattern, and
     * the caller supplies any wildcards in it.
     */
    List<Persistent> getLatestPersistentsWithAllMetadataInPath(String path, boolean excludeDeleted, RecordMetadataCondition... conditions) {
        List<PersistentRecord> recordList = getLatestRecordsForConditions(excludeDeleted, path, conditions);
        return new ArrayList<Persistent>(restore(recordList).values());
    }

    /**
     * Single-result form restricted to a path pattern. It returns null when nothing matches and
     * throws when several records do.
     */
    Persistent getLatestPersistentWithAllMetadataInPath(String path, boolean excludeDeleted, RecordMetadataCondition... conditions) {
        PersistentRecord record = getLatestRecordForConditions(path, excludeDeleted, conditions);
        if (record == null) {
            return null;
        }
        else {
            return restore(record);
        }
    }

    /**
     * Finds the record with exactly this relative version that meets all conditions, searching
     * across every path. It returns null when none matches.
     */
    Persistent getPersistentWithMetadataAndVersion(int version, RecordMetadataCondition... conditions) {
        Persistent result = null;
        PersistentRecord record = getPersistentRecordForConditions(Integer.valueOf(version), null, null,
            conditions);
        if (record != null) {
            result = restore(record);
        }
        return result;
    }

    /**
     * Like the version lookup above, with path added as a LIKE pattern.
     */
    Persistent getPersistentWithMetadataAndVersion(int version, String path, RecordMetadataCondition... conditions) {
        Persistent result = null;
        PersistentRecord record = getPersistentRecordForConditions(Integer.valueOf(version), null, path,
            conditions);
        if (record != null) {
            result = restore(record);
        }
        return result;
    }

    /**
     * Finds the newest record at or before the given commit that meets all conditions. The
     * criteria query orders by commit id descending and keeps only the first row.
     */
    Persistent getPersistentWithMetadataAtCommit(long commit, RecordMetadataCondition... conditions) {
        Persistent result = null;
        PersistentRecord record = getPersistentRecordForConditions(null, Long.valueOf(commit), null,
            conditions);
        if (record != null) {
            result = restore(record);
        }
        return result;
    }

    /**
     * Commit-based lookup further restricted by a LIKE path pattern.
     */
    Persistent getPersistentWithMetadataAtCommit(long commit, String path, RecordMetadataCondition... conditions) {
        Persistent result = null;
        PersistentRecord record = getPersistentRecordForConditions(null, Long.valueOf(commit), path,
            conditions);
        if (record != null) {
            result = restore(record);
        }
        return result;
    }

    /**
     * Restores every stored version of the exact path, newest commit first. Because
     * skipVersionCount is true, each persistent's version count is its own relative version rather
     * than the path's latest version.
     */
    List<Persistent> getAllPersistentVersionsInPath(String path) {
        TypedQuery<PersistentRecord> query = getSession().createQuery(
            "from " +
            "   PersistentRecord " +
            "where " +
            "   path = :path " +
            "order by " +
            "   commit.id desc",
            PersistentRecord.class);
        query.setParameter("path", path);
        // The cap is one more than the session's remaining capacity. If the result reaches it,
        // checkSessionSizeLimit below knows the limit would be exceeded.
        applyMaxResultsSettingForSessionSizeLimit(query);

        List<PersistentRecord> records = query.getResultList();

        checkSessionSizeLimit(records);

        return new ArrayList<Persistent>(restore(records, true).values());
    }
    
    /**
     * Every restored persistent passes through the global interceptor registry before it is
     * returned.
     */
    private <T extends Persistent> void runInterceptors(T result) {
        InterceptorRegistry registry = InterceptorRegistry.getInstance();
        registry.interceptRead(result);
    }

    <T extends Persistent> List<T> readAllInPath(Class<T> clazz, String path) {
        // Matches latest, non-deleted records whose directory equals path exactly, so records in
        // subdirectories are not included.
        String queryString =
            "select " +
            "   lve.record " +
            "from " +
            "   LatestVersionEntry lve " +
            "where " +
            "   lve.directory = :path " +
            "   and lve.deleted = false";
        TypedQuery<PersistentRecord> query = getSession().createQuery(queryString, PersistentRecord.class);
        query.setParameter("path", path);
        applyMaxResultsSettingForSessionSizeLimit(query);

        List<PersistentRecord> list = query.getResultList();

        checkSessionSizeLimit(list);

        return getPersistentResultsFromObjectList(clazz, list);
    }

    <T extends Persistent> List<T> readAllInPaths(Class<T> clazz, List<String> paths) {
        // The same query object is reused for each directory chunk with only the parameter
        // rebound. Results from all chunks are collected before the size check.
        String queryString =
            "select " +
            "   lve.record " +
            "from " +
            "   LatestVersionEntry lve " +
            "where " +
            "   lve.directory in :path " +
            "   and lve.deleted = false";

        TypedQuery<PersistentRecord> query = getSession().createQuery(queryString, PersistentRecord.class);

        List<PersistentRecord> result = new ArrayList<PersistentRecord>();
 
        for (List<String> chunk : ChunkUtil.chunkInClause(paths)) {
            query.setParameter("path", chunk);
            applyMaxResultsSettingForSessionSizeLimit(query);

            result.addAll(query.getResultList());
        }

        checkSessionSizeLimit(result);

        return getPersistentResultsFromObjectList(clazz, result);
    }

    <T extends Persistent> List<T> readAllLikePath(Class<T> clazz, String path) {
        // The path is bound as given with no escape clause, so the caller supplies any LIKE
        // wildcards.
        String queryString =
            "select " +
            "   lve.record " +
            "from " +
            "   LatestVersionEntry lve " +
            "where " +
            "   lve.path like :path " +
            "   and lve.deleted = false";

        TypedQuery<PersistentRecord> query = getSession().createQuery(queryString, PersistentRecord.class);
        query.setParameter("path", path);
        applyMaxResultsSettingForSessionSizeLimit(query);

        List<PersistentRecord> list = query.getResultList();

        checkSessionSizeLimit(list);

        return getPersistentResultsFromObjectList(clazz, list);
    }

    <T extends Persistent> List<T> readAllInPathForCommit(Class<T> clazz, String path, Long commit) {
        // The correlated subquery picks, for each path, the highest commit id not above the given
        // commit, so the outer query yields each path's state in the directory as of that commit.
        // Paths whose state at that point was deleted are excluded. For example, with records at
        // commits 4 and 9 and commit 6, the record from commit 4 is returned.
        org.hibernate.Session session = getSession();
        TypedQuery<PersistentRecord> query = session.createQuery(
            "from " +
            "   PersistentRecord pr " +
            "where " +
            "   pr.directory = :path " +
            "   and pr.commit.id = (" +
            "       select " +
            "          max(pr2.commit.id) " +
            "       from " +
            "          PersistentRecord pr2 " +
            "       where " +
            "          pr2.path = pr.path " +
            "          and pr2.commit.id <= :commit) " +
            "   and pr.deleted = false",
            PersistentRecord.class);
        query.setParameter("path", path);
        query.setParameter("commit", commit);
        applyMaxResultsSettingForSessionSizeLimit(query);

        List<PersistentRecord> list = query.getResultList();

        checkSessionSizeLimit(list);

        return getPersistentResultsFromObjectList(clazz, list);
    }

    /**
     * Finds the first commit at or after a time
     */
    public Long getMinCommitSinceTime(Long time) {
        // min over no rows is null, so this returns null when no commit has a time at or after the
        // given one.
        TypedQuery<Long> commitQuery = getSession().createQuery(
            "select min(c.id) from Commit c where c.time >= :time", Long.class);
        commitQuery.setParameter("time", time);

        return HBCompatUtil.uniqueResult(commitQuery);
    }

    /**
     * Get all records in the given path after the given commit inclusive
     * 
     * @return A list of records for each path
     */
    <T extends Persistent> List<T> readAllLikePathSinceCommitInclusive(
            String partialPath, Long commit, String indexPath, int pageSize) {
        // Keyset paging: results are ordered by commit and then path, and indexPath is the last
        // path of the previous page. With indexPath set, a row qualifies if its commit is later
        // than commit, or equal to it with a path after indexPath. For example, with commit 5 and
        // indexPath "a/c", the row (5, "a/b") is skipped, while (5, "a/d") and (6, "a/a") are
        // kept.
        String whereClause = " lve.commit >= :commit ";
        if (StringUtils.isNotEmpty(indexPath)) {
            whereClause =
                " lve.commit >= :commit " +
                "   and ( lve.commit > :commit " +
                "       or ( lve.commit >= :commit and lve.path > :indexPath )) ";
        }

        String queryString =
            "select lve.record " +
            " from LatestVersionEntry lve " +
            " where lve.path like :partialPath " +
            "   and " + whereClause +
            " order by lve.commit asc, lve.path asc";

        Query<PersistentRecord> query = getSession().createQuery(queryString, PersistentRecord.class);
        query.setParameter("commit", commit);
        query.setParameter("partialPath", partialPath);
        if (StringUtils.isNotEmpty(indexPath)) {
            query.setParameter("indexPath", indexPath);
        }
        // pageSize replaces the session cap only when it is smaller or when there is no cap.
        applyMaxResultsSettingForSessionSizeLimit(query, pageSize);

        List<PersistentRecord> queryResults = query.list();

        checkSessionSizeLimit(queryResults);

        // Unchecked cast to T. Records that fail to restore are dropped, so a page can hold fewer
        // items than the query returned.
        Collection<T> values = (Collection<T>)restore(queryResults).values();
        return new ArrayList<T>(values);
    }

    /**
     * Returns the persistent identified by the given handle.
     */
    Persistent readPersistentForHandle(Handle handle) {
        // First check if the handle is in the read cache, if so there is no need to
        // query the database, go right for the XML object model.
        CachedPersistentRecord cachedRecord = attemptRestoreFromCache(handle);
        
        PersistentRecord record = null;
        Persistent result = null;
        // The database is asked only on a cache miss. A version of -1 reads the latest record
        // through LatestVersionEntry, and any other version is an exact lookup. A handle with only
        // a commit selects the newest record at or before that commit. A handle with neither
        // version nor commit throws IllegalArgumentException.
        if (cachedRecord == null) {
            String path = handle.getPath();
            int version = 0;
            Integer handleVersion = handle.getVersion();
            Long handleCommit = handle.getCommit();

            if (handleVersion != null) {
                if (handleVersion==-1) {
                    record = getPersistentRecordForLatest(path);
                }
                else {
                    version = handle.getVersion();
                    record = getPersistentRecord(path, version);
                }
            }
            else if (handleCommit != null) {
                record = getPersistentRecordForCommit(path, handleCommit);
            }
            else {
                throw new IllegalArgumentException("Invalid handle: " + handle);
            }
        }

        if (cachedRecord != null) {
            // Cached data still goes through restore, which parses the cached XML again and looks
            // up the version count for the path.
            result = restore(cachedRecord);
        }
        else if (record != null) {
            result = restore(record);
        }
        else {
            // A missing record is not an error; null is returned and the miss is only traced.
            if (isTraceEnabled) {
                log.trace(String.format("Persistent record not found: handle={%s}", handle));
            }
        }

        return result;
    }

    /**
     * Reads the latest non-deleted persistents for the given paths.
     */
    public List<Persistent> readLatestWithPaths(List<String> paths) {
        // Records read from LatestVersionEntry are already the latest, so restoreKnownLatest uses
        // each record's own relative version as its count and needs no count query.
        List<PersistentRecord> recordList = getLatestPersistentRecordsWithPaths(paths);
        return new ArrayList<Persistent>(restoreKnownLatest(recordList).values());
    }

    /**
     * Returns null when the path has no latest entry or that entry is deleted. Passing true makes
     * the record's relative version its version count.
     */
    public Persistent readLatestWithPath(String path) {
        TypedQuery<PersistentRecord> query = getSession().createQuery(
                "select " +
                "   lve.record " +
                "from " +
                "   LatestVersionEntry lve " +
                "where " +
                "   lve.deleted = false " +
                "   and lve.path = :path",
                PersistentRecord.class);
        query.setParameter("path", path);
        
        PersistentRecord persistentRecord = HBCompatUtil.uniqueResult(query);
        if (persistentRecord == null) {
            return null;
        }
        return restore(persistentRecord, true);
    }

    /**
     * Restores records with the version counts for all their paths looked up in one batch.
     */
    public Map<PersistentRecord,Persistent> restore(List<PersistentRecord> records) {
        return restore(records, false);
    }

    /**
     * Returns a map from each record to its restored persistent, in the records' order.
     * Permissions for the whole batch are loaded once before any restore. A SecurityException is
     * logged at debug level and any other exception as an error, and in both cases the record is
     * left out. The map can therefore have fewer entries than the input, and the caller is never
     * told of the failure.
     */
    public Map<PersistentRecord,Persistent> restore(List<PersistentRecord> records, boolean skipVersionCount) {
        Map<PersistentRecord,Persistent> result = new LinkedHashMap<PersistentRecord,Persistent>();
        Map<String,Integer> path2versionCount = Collections.emptyMap();
        if (!skipVersionCount) {
            Set<String> recordPaths = new HashSet<String>();
            for (PersistentRecord record : records) {
                recordPaths.add(record.getPath());
            }
            path2versionCount = getVersionCountForPaths(recordPaths);
        }
        
        checkUserActions(records);

        for (PersistentRecord record : records) {
            try {
                // A path missing from the map gives null, which makes the restore use the record's
                // own relative version as the count.
                result.put(record, restore(record, path2versionCount.get(record.getPath())));
            }
            catch (SecurityException e) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("User does not have permission to load persistent record in path: '%s'.", record.getPath()), e);
                }
            }
            catch (Exception e) {
                log.error(
                    String.format("Exception loading persistent record in path: '%s'.", record.getPath()),
                    e);
            }
        }

        return result;
    }

    /**
     * Same loop as restore(List, boolean), but each record's relative version is taken as its
     * count because the records are known to be the latest.
     */
    private Map<PersistentRecord,Persistent> restoreKnownLatest(List<PersistentRecord> records) {
        Map<PersistentRecord,Persistent> result = new LinkedHashMap<PersistentRecord,Persistent>();

        checkUserActions(records);

        for (PersistentRecord record : records) {
            try {
                result.put(record, restore(record, record.getRelativeVersion()));
            }
            catch (SecurityException e) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("User does not have permission to load persistent record in path: '%s'.", record.getPath()), e);
                }
            }
            catch (Exception e) {
                log.error(
                    String.format("Exception loading persistent record in path: '%s'.", record.getPath()),
                    e);
            }
        }

        return result;
    }

    /**
     * skipVersionCount true uses the record's relative version and avoids a lookup; false queries
     * the path's latest version, using the session cache first.
     */
    public Persistent restore(PersistentRecord record, boolean skipVersionCount) {
        Integer versionCount;
        if (skipVersionCount) {
            versionCount = record.getRelativeVersion();
        }
        else {
            versionCount = getVersionCountForPath(record.getPath());
        }
        return restore(record, versionCount);
    }

    /**
     * The fields are copied into locals before the record is evicted from the Hibernate session,
     * so the entity is no longer tracked while its data is decompressed and parsed. The data is
     * then wrapped in a CachedPersistentRecord, restored and cached.
     */
    private Persistent restore(PersistentRecord record, Integer versionCount) {
        Integer relativeVersion = record.getRelativeVersion();
        String path = record.getPath();
        String data = record.getData();
        byte[] compressedData = record.getCompressedData();
        long commitNumber = record.getCommitNumber();
        boolean deleted = record.isDeleted();
        
        getSession().evict(record);
        
        byte[] dataBytes = getDataUTF8Bytes(compressedData, data);

        CachedPersistentRecord cachedRecord = new CachedPersistentRecord(path, relativeVersion,
                dataBytes, commitNumber, deleted);
        
        Persistent result = restore(cachedRecord, versionCount);
        
        // The record is cached as the latest only when a non-negative count equals its relative
        // version. Version 3 with count 3 is latest, while version 2 with count 3 is not. With no
        // count, it is cached without touching the latest-version map.
        if (versionCount != null && versionCount.intValue() >= 0) {
            boolean latest = relativeVersion.equals(versionCount);
            cache(cachedRecord, latest);
        }
        else {
            cache(cachedRecord, false);
        }
        
        return result;
    }

    /**
     * Restore a persistent from a given record.
     * 
     * @param versionCount if null or negative, the record's relative version is used
     * @return the persistent
     */
    private Persistent restore(CachedPersistentRecord record, Integer versionCount) {
        String path = record.getPath();
        int relativeVersion = record.getRelativeVersion();

        // A missing or negative count falls back to the record's own version, so a record restored
        // without a count reports itself as the newest version.
        if (versionCount == null || versionCount.intValue() < 0) {
            versionCount = relativeVersion;
        }

        // parseRecordXml closes the data stream whether parsing succeeds or not. It reports any
        // parse failure as a RuntimeException naming the path and version.
        Document document = parseRecordXml(record.getData(), path, relativeVersion);

        // The root element's name selects the VCHelper that builds the object, so each stored type
        // needs a helper registered under its root element name.
        String nodeName = document.getDocumentElement().getNodeName();
        VCHelper<?> helper = repository.getHelperRegistry().getHelper(nodeName);
        Persistent result = (Persistent) helper.restore(document);
        // A helper that returns null is reported as a NullPointerException that names the handle.
        if (result == null) {
            throw new NullPointerException(String.format(
                    "Restoring record produced no persistent: handle={%s.%d}", path, relativeVersion));
        }

        // Path, commit, version, count and deleted flag are set from the stored record rather than
        // from the XML.
        PersistenceData persistenceData = result.getPersistenceData();
        persistenceData.setPath(path);
        persistenceData.setCommit(record.getCommit());
        persistenceData.setRelativeVersion(relativeVersion);
        persistenceData.setVersionCount(versionCount);
        persistenceData.internalSetDeleted(record.isDeleted());

        // Interceptors run last, after the persistence data has been filled in.
        runInterceptors(result);

        return result;
    }

    /**
     * Restore a persistent from a given record.
     * @return the persistent
     */
    public Persistent restore(PersistentRecord record) {
        // Looks up the path's version count, from the session cache first, before restoring.
        return restore(record, getVersionCountForPath(record.getPath()));
    }
    private Persistent restore(CachedPersistentRecord record) {
        // Used for cache hits: the count is still looked up so the persistent reports the path's
        // current latest version.
        return restore(record, getVersionCountForPath(record.getPath()));
    }

    /**
     * Checks whether any persistent without a deleted flag set exists under the specified path.
     */
    public boolean persistentExistsUnderPath(String path) {
        // Selecting one flag with a limit of one row stops at the first live entry. The path is
        // matched as a prefix through MatchMode.START.
        TypedQuery<Boolean> query = getSession().createQuery(
            "select " +
            "   deleted " +
            "from " +
            "   LatestVersionEntry " +
            "where " +
            "   path like :path " +
            "   and deleted = false ",
            Boolean.class);
        query.setParameter("path", MatchMode.START.toMatchString(path));
        query.setMaxResults(1);

        return HBCompatUtil.uniqueResult(query) != null;
    }

    /**
     * @return if objects of the given metadata generator, key, and value type exist in the given path
     */
    public boolean doesPersistentWithMetadataExistInLikePath(String path, RecordMetadataCondition... conditions) {
        // Passes excludeDeleted as true, so only live latest records count. The path is a LIKE
        // pattern passed through unchanged.
        List<PersistentRecord> existingObjects = getLatestRecordsForConditions(true, path, conditions);

        return !existingObjects.isEmpty();
    }

    /**
     * Exact lookup by path and relative version; null when no such record exists.
     */
    private PersistentRecord getPersistentRecord(String path, Integer version) {
        TypedQuery<PersistentRecord> query = getSession().createQuery(
            "from " +
            "   PersistentRecord " +
            "where " +
            "   path = :path " +
            "   and relativeVersion = :version ",
            PersistentRecord.class);
        query.setParameter("path", path);
        query.setParameter("version", version);

        PersistentRecord result = HBCompatUtil.uniqueResult(query);

        if (result==null && isTraceEnabled) {
            log.trace(String.format("No Persistent record found in vc_persistent_record found with path '%s' and version '%d'", path, version));
        }

        return result;
    }

    /**
     * Newest record of the path whose commit id is at most the given one, which is the path's
     * state as of that commit. For example, with records at commits 2, 5 and 8, commit 6 picks the
     * record from commit 5.
     */
    private PersistentRecord getPersistentRecordForCommit(String path, Long commit) {
        TypedQuery<PersistentRecord> query = getSession().createQuery(
            "from " +
            "   PersistentRecord " +
            "where " +
            "   path = :path " +
            "   and commit.id <= :commit " +
            "order by " +
            "   commit.id desc ",
            PersistentRecord.class);
        query.setParameter("path", path);
        query.setParameter("commit", commit);
        query.setMaxResults(1);

        PersistentRecord result = HBCompatUtil.uniqueResult(query);

        if (result==null && isTraceEnabled) {
            log.trace(String.format("No persistent with path '%s' and commit '%d' found", path, commit));
        }

        return result;
    }

    /**
     * Reads the record that LatestVersionEntry points to for the path. Deleted entries are not
     * filtered out here.
     */
    private PersistentRecord getPersistentRecordForLatest(String path) {
        TypedQuery<PersistentRecord> query = getSession().createQuery(
            "select " +
            "   lve.record " +
            "from " +
            "   LatestVersionEntry lve " +
            "where " +
            "   lve.path = :path ",
            PersistentRecord.class);
        query.setParameter("path", path);
        query.setMaxResults(1);

        PersistentRecord result = HBCompatUtil.uniqueResult(query);
        if (isTraceEnabled) {
            if (result != null) {
                log.trace(String.format("Restored persistent record by LatestVersionEntry: path={%s} version=%d",
                    path, result.getRelativeVersion()));
            }
            else {
                log.trace(String.format("Expected record in LatestVersionEntry but none found: path={%s}", path));
            }
        }

        return result;
    }
    
    /**
     * Resolves a set of handles in bulk. Cache hits are restored first, and the remaining
     * latest-version handles are read by path from LatestVersionEntry. Other handles are fetched
     * in chunks of DISJUNCTION_LIMIT. Map keys are rebuilt from the restored persistents, so they
     * need not be the handles passed in. Handles whose record is missing or fails to restore are
     * absent from the map.
     */
    public Map<Handle,Persistent> getPersistentMapForHandles(Set<Handle> handles) {
        List<String> latestPaths = new ArrayList<String>();
        List<Handle> specificVersionHandles = new ArrayList<Handle>();
        
        Map<Handle,Persistent> result = attemptRestoreLatestFromCache(handles, latestPaths,
                specificVersionHandles);
        
        List<Persistent> latestPersistents = readLatestWithPaths(latestPaths);
        List<PersistentRecord> specificPersistentRecords =
                new ArrayList<PersistentRecord>(specificVersionHandles.size());
        // The size check runs after each chunk, so an oversized batch fails before more queries
        // are issued.
        for (List<Handle> chunk : ChunkUtil.chunkList(specificVersionHandles, DISJUNCTION_LIMIT)) {
            specificPersistentRecords.addAll(getRecordsFromSublist(chunk));

            checkSessionSizeLimit(specificPersistentRecords);
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Restored %d records from a list of %d paths",
                latestPersistents.size(), latestPaths.size()));
            log.debug(String.format("Restored %d records from a list of %d handles",
                specificPersistentRecords.size(), specificVersionHandles.size()));
        }

        for (Persistent p : latestPersistents) {
            // Latest results are keyed by path with version -1, the same form as latest-version
            // handles.
            result.put(new Handle(p.getPersistenceData().getPath(), Integer.valueOf(-1)), p);
        }
        
        // Passing true gives each specific version its own relative version as its count.
        Collection<Persistent> specificPersistents = restore(specificPersistentRecords, true).values();
        for (Persistent p : specificPersistents) {
            result.put(new Handle(p), p);
        }

        return result;
    }

    /**
     * Splits handles into three groups. Cache hits are restored at once, using their relative
     * version as the count. Latest-version handles add their paths to latestPaths, and all others
     * go to specificVersionHandles. Both lists are filled for the caller. Only SecurityException
     * is caught here, so other restore failures propagate.
     */
    private Map<Handle,Persistent> attemptRestoreLatestFromCache(Set<Handle> handles,
                                                                 List<String> latestPaths,
                                                                 List<Handle> specificVersionHandles) {
        Map<Handle,Persistent> result = new HashMap<Handle,Persistent>();
        
        for (Handle handle : handles) {    
            CachedPersistentRecord cachedRecord = attemptRestoreFromCache(handle);
            if (cachedRecord != null) {
                try {
                    result.put(handle, restore(cachedRecord, Integer.valueOf(cachedRecord.getRelativeVersion())));
                }
                catch (SecurityException e) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("User does not have permission to load persistent record in path: '%s'.", handle.getPath()), e);
                    }
                }
            }
            else if (handle.getVersion() == null) {
                PersistentRecord record = getPersistentRecordForCommit(handle.getPath(), handle.getCommit());
                if (record != null) {
                    for (Persistent p : restore(Collections.singletonList(record), true).values()) {
                        result.put(handle, p);
                    }
                }
            }
            else if (handle.getVersion().intValue() == -1) {
                latestPaths.add(handle.getPath());
            }
            else {
                specificVersionHandles.add(handle);
            }
        }
        
        return result;
    }

    /**
     * Builds one criteria query that ORs a path-and-version match for each handle. For example,
     * path a version 1 and path b version 3 give (path = a and relativeVersion = 1) or (path = b
     * and relativeVersion = 3). Adding to the list from getExpressions extends the disjunction in
     * place.
     */
    private List<PersistentRecord> getRecordsFromSublist(List<Handle> handleSubList) {
        CriteriaBuilder cb = getSession().getCriteriaBuilder();
        CriteriaQuery<PersistentRecord> cq = cb.createQuery(PersistentRecord.class);
        Root<PersistentRecord> persistentRecord = cq.from(PersistentRecord.class);
        Path<Object> prPath = persistentRecord.get("path");
        Path<Object> prRelativeVersion = persistentRecord.get("relativeVersion");

        Predicate disjunction = cb.disjunction();
        List<Expression<Boolean>> disjunctionPredicates = disjunction.getExpressions();
        for (Handle handle : handleSubList) {
            String path = null;
            Integer relativeVersion = null;
            if (handle != null) {
                path = handle.getPath();
                relativeVersion = handle.getVersion();

                // Latest-version handles are rejected with IllegalArgumentException, since this
                // query matches versions literally.
                if (relativeVersion == -1) {
                    throw new IllegalArgumentException("Relative version must be a positive #");
                }
            }

            disjunctionPredicates.add(cb.and(cb.equal(prPath, path), cb.equal(prRelativeVersion, relativeVersion)));
        }
        cq.where(disjunction);

        TypedQuery<PersistentRecord> query = getSession().createQuery(cq);
        applyMaxResultsSettingForSessionSizeLimit(query);

        List<PersistentRecord> list = query.getResultList();

        checkSessionSizeLimit(list);

        return list;
    }
    
    /**
     * Reads the latest non-deleted records for the paths in IN-clause chunks. The running total is
     * checked against the session size after each chunk.
     */
    private List<PersistentRecord> getLatestPersistentRecordsWithPaths(List<String> paths) {
        List<PersistentRecord> result = new ArrayList<PersistentRecord>();
        for (List<String> chunk : ChunkUtil.chunkInClause(paths)) {
            TypedQuery<PersistentRecord> query = getSession().createQuery(
                "select " +
                "   lve.record " +
                "from " +
                "   LatestVersionEntry lve " +
                "where " +
                "   lve.deleted = false " +
                "   and lve.path in :paths ",
                PersistentRecord.class);
            query.setParameter("paths", chunk);
            applyMaxResultsSettingForSessionSizeLimit(query);
    
            result.addAll(query.getResultList());

            checkSessionSizeLimit(result);
        }
        return result;
    }

    /**
     * Returns null on a miss or when no read cache is configured. A latest-version handle is first
     * rewritten to an exact-version handle when the vc Session knows the path's latest version.
     * Otherwise the handle is looked up as given.
     */
    private CachedPersistentRecord attemptRestoreFromCache(Handle handle) {
        CachedPersistentRecord result = null;
        
        if (readCache != null) {
            if (handle.isForLatestVersion()) {
                if (vcSession != null) {
                    Integer cachedLatestVersion = vcSession.getCachedLatestVersion(handle.getPath());
                    if (cachedLatestVersion != null) {
                        if (isTraceEnabled) {
                            log.trace(String.format(
                                "Latest version cache hit: commit=%d handle={%s} version=%d",
                                Long.valueOf(getLatestVersionCacheCommit()),
                                handle, cachedLatestVersion));
                        }
                        handle = new Handle(handle.getPath(), cachedLatestVersion);
                    }
                    else {
                        if (isTraceEnabled) {
                            log.trace(String.format(
                                "Latest version cache miss: commit=%d handle={%s}",
                                Long.valueOf(getLatestVersionCacheCommit()),
                                handle));
                        }
                    }
                }
            }
            else {
                if (isTraceEnabled) {
                    log.trace(String.format(
                        "Skipping latest version cache: not latest version handle: handle={%s}",
                        handle));
                }
            }
            
            // The key is the handle's string form, the same form cache() uses when storing
            // records.
            CacheKey key = new CacheKey(handle.toString());
            
            Object obj = readCache.get(key);
    
            // A commit-based key points indirectly to the actual record.
            if (obj instanceof CacheKey) {
                // Only one level of indirection is followed; cache() stores commit keys that point
                // directly at version keys.
                CacheKey directKey = (CacheKey)obj;
                if (isTraceEnabled) {
                    log.trace(String.format(
                        "Persistent record cache indirection: from={%s} to={%s}",
                        key, directKey));
                }
                obj = readCache.get(directKey);
            }
            
            // A null from the cache casts to null and counts as a miss, as does a commit key whose
            // target entry is gone.
            result = (CachedPersistentRecord)obj;
            
            if (isTraceEnabled) {
                long commit = getLatestVersionCacheCommit();
                if (result != null) {
                    log.trace(String.format(
                        "Persistent record cache hit: commit=%d handle={%s}",
                        Long.valueOf(commit), handle));
                }
                else {
                    log.trace(String.format(
                        "Persistent record cache miss: commit=%d handle={%s}",
                        Long.valueOf(commit), handle));
                }
            }
        }
        else {
            if (isTraceEnabled) {
                log.trace("Skipping persistent record cache: not enabled");
            }
        }

        return result;
    }
    
    /**
     * Returns -1 when there is no vc Session; the value appears only in trace messages.
     */
    private long getLatestVersionCacheCommit() {
        if (vcSession != null) {
            return vcSession.getLatestVersionCacheCommit();
        }
        
        return -1l;
    }

    /**
     * Stores the record under its path-and-version key. Only when that entry is new does it also
     * store a commit key pointing to the version key, so a later read by commit finds the same
     * data through one indirection. When the record is the latest, the vc Session also records its
     * version as the path's latest.
     */
    private void cache(CachedPersistentRecord cr, boolean latestVersion) {
        if (readCache != null) {
            String path = cr.getPath();
            int relativeVersion = cr.getRelativeVersion();
            long commit = cr.getCommit();
            
            if (latestVersion && vcSession != null) {
                vcSession.cacheLatestVersion(path, relativeVersion);
                if (isTraceEnabled) {
                    log.trace(String.format(
                        "Cached latest version: commit=%d path={%s} version=%d",
                        Long.valueOf(getLatestVersionCacheCommit()),
                        path, Integer.valueOf(relativeVersion)));
                }
            }
            
            CacheKey key = new CacheKey(new Handle(path, Integer.valueOf(relativeVersion)).toString());

            // putIfAbsent keeps the first stored copy. If the version key already existed, the
            // commit key is not written again.
            if (readCache.putIfAbsent(key, cr)) {
                CacheKey commitKey = new CacheKey(new Handle(path, Long.valueOf(commit)).toString());
                readCache.putIfAbsent(commitKey, key); // space-efficient commit key
                if (isTraceEnabled) {
                    log.trace(String.format(
                        "Cached persistent record cache: commit=%d key={%s} commitKey={%s}",
                        Long.valueOf(getLatestVersionCacheCommit()),
                        key, commitKey));
                }
            }
            else {
                log.trace(String.format("Persistent record already cached: commit=%d key={%s}",
                    Long.valueOf(getLatestVersionCacheCommit()),
                    key));
            }
        }
        else {
            if (isTraceEnabled) {
                log.trace("Not updating persistent record cache: not enabled");
            }
        }
    }

    /**
     * Returns latest-version records meeting all conditions; with no conditions, only the path
     * pattern is applied. Otherwise one query runs per condition. The first query fills the set,
     * and each later one keeps only the records also in its own result. For example, {A,B,C}
     * followed by {B,C,D} leaves {B,C}. The HashSet drops duplicates from the metadata join, and
     * the returned order is unspecified.
     */
    private List<PersistentRecord> getLatestRecordsForConditions(boolean excludeDeleted, String path, RecordMetadataCondition... conditions) {
        org.hibernate.Session session = getSession();

        Set<PersistentRecord> records = new HashSet<PersistentRecord>();

        if (conditions == null || conditions.length == 0) {
            StringBuilder sb = new StringBuilder(
                "select " +
                "   lve.record " +
                "from " +
                "   LatestVersionEntry as lve " +
                "where " +
                "   lve.path like :path " +
                dbUtil.getLikeEscapeClause());
            if (excludeDeleted) {
                sb.append("  and lve.deleted = false");
            }
            TypedQuery<PersistentRecord> query = session.createQuery(sb.toString());
            query.setParameter("path", path != null ? path : "%");
            applyMaxResultsSettingForSessionSizeLimit(query);
            
            List<PersistentRecord> list = query.getResultList();

            checkSessionSizeLimit(list);

            records.addAll(list);
        }
        else {
            boolean first = true;

            for (RecordMetadataCondition condition : conditions) {
                StringBuilder sb = new StringBuilder(
                    "select " +
                    "   lve.record " +
                    "from " +
                    "   LatestVersionEntry as lve " +
                    "   inner join lve.record.metadataList meta " +
                    "where " +
                    "   meta.record = lve.record " +
                    "   and meta.metadataGeneratorName = :metadataGeneratorName " +
                    "   and meta.key = :key " +
                    "   and meta.value ");
                // The operator comes from the condition, so each condition can use its own
                // comparison while the value stays a bound parameter.
                sb.append(condition.getHqlOperator());
                sb.append(" :value");

                if (excludeDeleted) {
                    sb.append("  and lve.deleted = false ");
                }
                
                if (path != null) {
                    sb.append("  and lve.path like :path" + dbUtil.getLikeEscapeClause());
                }

                TypedQuery<PersistentRecord> query = session.createQuery(sb.toString());
                query.setParameter("metadataGeneratorName", condition.getGeneratorName());
                query.setParameter("key", condition.getKey());
                query.setParameter("value", condition.getValue());
                if (path != null) {
                    query.setParameter("path", path);
                }
                // Each condition's query is capped on its own, so with a session limit the
                // intersection is taken over capped results.
                applyMaxResultsSettingForSessionSizeLimit(query);

                if (first) {
                    records.addAll(query.getResultList());
                    first = false;
                }
                else {
                    records.retainAll(query.getResultList());
                }

                checkSessionSizeLimit(records);
            }
        }

        return new ArrayList<PersistentRecord>(records);
    }

    /**
     * Single-result form of getLatestRecordsForConditions. It returns null for no match and throws
     * MultiplePersistentsFoundException when several records match.
     */
    private PersistentRecord getLatestRecordForConditions(String path, boolean excludeDeleted, RecordMetadataCondition... conditions) {
        List<PersistentRecord> records = getLatestRecordsForConditions(excludeDeleted, path, conditions);

        if (records.isEmpty()) {
            return null;
        }

        if (records.size() > 1) {
            throw new MultiplePersistentsFoundException(
                "Found multiple PersistentRecords:\npath: %s\nexcludeDeleted: %s",
                path,
                Boolean.toString(excludeDeleted));
        }

        return records.get(0);
    }

    /**
     * Builds a JPA criteria query for PersistentRecord, ordered by commit id descending, with
     * ANDed filters on relative version, a commit id upper bound and a path pattern, each added
     * only when its value is not null. setCondition adds a metadata join. execute returns at most
     * the first row and fetches its commit together with it.
     */
    class PersistentRecordForConditionsQuery {
        final org.hibernate.Session session;
        final CriteriaBuilder cb;
        final CriteriaQuery<PersistentRecord> cq;
        final Root<PersistentRecord> persistentRecord;
        final List<Expression<Boolean>> whereExprs;

        PersistentRecordForConditionsQuery(org.hibernate.Session session, Integer version, Long commit, String path) {
            this.session = session;

            cb = session.getCriteriaBuilder();
            cq = cb.createQuery(PersistentRecord.class);
            persistentRecord = cq.from(PersistentRecord.class);

            Path<Object> prRelativeVersion = persistentRecord.get("relativeVersion");
            Path<String> prPath = persistentRecord.get("path");
            Join<PersistentRecord,Commit> joinedCommit = persistentRecord.join("commit");
            Path<Long> commitId = joinedCommit.get("id");

            // An empty conjunction is true, and expressions added to its list narrow it, so a
            // query with no filters matches every record.
            Predicate where = cb.conjunction();
            cq.where(where);
            whereExprs = where.getExpressions();
            cq.orderBy(cb.desc(commitId));

            if (version != null) {
                whereExprs.add(cb.equal(prRelativeVersion, version));
            }
            if (commit != null) {
                whereExprs.add(cb.le(commitId, commit));
            }
            if (path != null) {
                // path is a LIKE pattern used as given, with no wildcard or escape clause added.
                whereExprs.add(cb.like(prPath, path));
            }
        }

        /**
         * Each call adds a separate join to metadataList. getPersistentRecordForConditions
         * therefore builds a fresh query per condition and calls this once on each.
         */
        void setCondition(RecordMetadataCondition condition) {
            ListJoin<PersistentRecord,GenericRecordMetadata> meta = persistentRecord.joinList("metadataList");
            Path<Object> metaKey = meta.get("key");
            Path<Object> metaGenName = meta.get("metadataGeneratorName");

            Path<String> metaValue = meta.get("value");

            whereExprs.add(cb.equal(metaKey, condition.getKey()));
            whereExprs.add(cb.equal(metaGenName, condition.getGeneratorName()));
            // The condition builds its own value comparison, so operators other than equality can
            // be used.
            whereExprs.add(condition.createPredicate(cb, metaValue));
        }

        List<PersistentRecord> execute() {
            TypedQuery<PersistentRecord> query = session.createQuery(cq);
            // Keeping only the first row under the descending commit order picks the newest
            // matching record.
            query.setMaxResults(1);

            // The load graph fetches the commit association in the same query.
            EntityGraph<PersistentRecord> fetchGraph = session.createEntityGraph(PersistentRecord.class);
            fetchGraph.addSubgraph("commit");
            query.setHint("javax.persistence.loadgraph", fetchGraph);

            return query.getResultList();
        }
    }

    /**
     * Runs one criteria query per condition and intersects the results as
     * getLatestRecordsForConditions does, but searches all stored versions rather than only latest
     * entries. Each query yields at most its newest match, so the intersection is non-empty only
     * when every condition's newest match is the same record.
     */
    private PersistentRecord getPersistentRecordForConditions(Integer version, Long commit, String path, RecordMetadataCondition... conditions) {
        PersistentRecord result = null;
        org.hibernate.Session session = getSession();

        Set<PersistentRecord> records = new HashSet<PersistentRecord>();

        // conditions must not be null. An empty array runs one query with only the version, commit
        // and path filters.
        if (conditions.length == 0) {
            PersistentRecordForConditionsQuery query = new PersistentRecordForConditionsQuery(session, version, commit, path);
            records.addAll(query.execute());
        }
        else {
            boolean first = true;

            for (RecordMetadataCondition condition : conditions) {
                PersistentRecordForConditionsQuery query = new PersistentRecordForConditionsQuery(session, version, commit, path);
                query.setCondition(condition);

                if (first) {
                    records.addAll(query.execute());
                    first = false;
                }
                else {
                    records.retainAll(query.execute());
                }

                checkSessionSizeLimit(records);
            }
        }

        if (records.size() > 1) {
            throw new MultiplePersistentsFoundException("Found multiple persistents when expecting only one.");
        }

        if (records.size() == 1) {
            result = new ArrayList<PersistentRecord>(records).get(0);
        }

        return result;
    }

    /**
     * Restores the records and casts each result to clazz. A restored object of another type makes
     * the cast throw ClassCastException.
     */
    private <T extends Persistent> List<T> getPersistentResultsFromObjectList(
            Class<T> clazz, List<PersistentRecord> records) {
        return restore(records).values().stream()
                   .map(clazz::cast)
                   .collect(Collectors.toCollection(ArrayList::new));
    }

    private void applyMaxResultsSettingForSessionSizeLimit(TypedQuery<?> query) {
        applyMaxResultsSettingForSessionSizeLimit(query, 0);
    }

    /**
     * pageSize applies when it is positive and either below the session cap or no cap exists.
     * Otherwise the cap applies, and with neither no limit is set. For example, pageSize 100 with
     * cap 51 gives 51, and pageSize 20 with cap 51 gives 20.
     */
    private void applyMaxResultsSettingForSessionSizeLimit(TypedQuery<?> query, int pageSize) {
        int max = getMaxResultsSettingForSessionSizeLimit();

        if (pageSize > 0 && (pageSize < max || max <= 0)) {
            query.setMaxResults(pageSize);
        }
        else if (max > 0) {
            query.setMaxResults(max);
        }
    }

    private void checkUserActions(Collection<? extends PersistentRecord> records) {
        // load the record permissions into the data before we restore
        SecurityBatchPermissionLoader loader = new SecurityBatchPermissionLoader(getSession());
        loader.handleRecords(records);
    }

    /**
     * Fails the vc Session when a result reached the cap. For example, remaining capacity 50 gives
     * a cap of 51, and a result of 51 items fails. Without a session or a limit, nothing happens.
     */
    private void checkSessionSizeLimit(Collection<?> collection) {
        int max = getMaxResultsSettingForSessionSizeLimit();

        if (vcSession != null && max > 0 && collection.size() >= max) {
            vcSession.failForSessionSizeExceeded();
        }
    }

    /**
     * Returns 0, meaning no limit, when there is no vc Session or its maximum size is not
     * positive. A session that is already over its limit is failed right away.
     */
    private int getMaxResultsSettingForSessionSizeLimit() {
        int max;

        if (vcSession != null && (max = vcSession.getMaxSessionSize()) > 0) {
            // One more than the remaining session capacity, so that a result
            // reaching this size shows the session limit would be exceeded.
            int limit = max - vcSession.getSessionSize();
            // For example, a maximum of 200 with 210 already in the session gives -10 here.
            if (limit < 0) {
                vcSession.failForSessionSizeExceeded();
            }
            return limit+1;
        }

        return 0;
    }

    /**
     * Closes the stream in every case and turns parser setup, IO and XML errors into one
     * RuntimeException that names the handle.
     */
    private Document parseRecordXml(InputStream in, String path, int version) {
        try {
            try {
                return DocumentBuilderHelper.getInstance().parse(in);
            }
            finally {
                in.close();
            }
        }
        catch (ParserConfigurationException | IOException | SAXException e) {
            throw buildParseException(e, path, version);
        }
    }

    private RuntimeException buildParseException(Exception cause, String path, int version) {
        String msg = String.format("cannot parse XML: handle={%s.%d}", path, version);
        return new RuntimeException(msg, cause);
    }

    /**
     * Compressed data is used when present, and the plain string otherwise. Either way, content
     * not allowed in XML is replaced first, and the result is UTF-8 bytes ready for parsing.
     */
    private byte[] getDataUTF8Bytes(byte[] compressedData,
                                    String data) {
        if (compressedData != null) {
            byte[] dcData = decompressData(compressedData);
            // replace bytes that are illegal in XML
            return XMLVCHelper.replaceIllegalXmlUtf8Bytes(dcData);
        }
        return XMLVCHelper.replaceIllegalXmlChars(data).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Inflates the whole GZIP payload into memory. Corrupt or truncated data surfaces as a
     * RuntimeException.
     */
    private byte[] decompressData(byte[] compressedData) {
        try {
            try (InputStream compressedStream = new ByteArrayInputStream(compressedData);
                    GZIPInputStream gzipStream = new GZIPInputStream(compressedStream);
                    ByteArrayOutputStream decompressedStream = new ByteArrayOutputStream()) {
                IO.copy(gzipStream, decompressedStream);
                return decompressedStream.toByteArray();
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to decompress vc persistent data.", e);
        }
    }
}
