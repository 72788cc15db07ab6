/*
 * Writes and queries z/OS inventory entries through the session supplied by DatabaseFactory.
 * create first removes the previous entry set when the newest version is being redeployed, then
 * marks the file's currently active entries inactive, and only then saves the new active entry, so
 * the new entry replaces the previously active rows for that file and target. rollbackVersion
 * walks the distinct files of a version and either reactivates each file's prior entry or
 * inactivates all of its entries. The search methods share one HQL template whose where clause is
 * filled in by getSearchQuery.
 */
package com.torrotix.ds.zos;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Collection;
import java.util.List;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Persists and fetches z/OS files from the z/OS inventory
 */
public class ZInventoryFactory extends DatabaseFactory {

    private static final String BASE_SEARCH_HQL = "select " +
            "  new com.torrotix.ds.zos.ZInventorySearchResult( " +
            "     e.id, " +
            "     e.componentVersion.id, " +
            "     e.versionName, " +
            "     app.id, " +
            "     app.name, " +
            "     env.id, " +
            "     env.name, " +
            "     comp.id, " +
            "     comp.name, " +
            "     e.filename, " +
            "     e.deployTime, " +
            "     e.inactivateTime, " +
            "     e.active, " +
            "     e.deployType, " +
            "     e.target, " +
            "     e.targetType, " +
            "     e.operationType, " +
            "     e.inputs " +
            " ) " +
            "from ZInventoryEntry e " +
            "  inner join e.application as app " +
            " inner join e.component as comp " +
            " inner join e.environment as env " +
            "@WHERECLAUSE@ " +
            "order by e.deployTime desc";


    /**
     * Returns the version id and deploy time of every entry for the given environment and
     * component, newest first; deleteDuplicateLatestVersion reads only the first row.
     */
    private static final String DUP_CHECK_HQL = "select " +
            "  new com.torrotix.ds.zos.VersionIdAndDeployTime( " +
            "   e.componentVersion.id, " +
            "    e.deployTime " +
            "  ) " +
            "from " +
            "  ZInventoryEntry e " +
            "where " +
            "  e.environment = :env " +
            " and e.component = :comp " +
            "order by " +
            "  e.deployTime desc";

    /**
     * Deletes every entry of one version in one environment that has the given deploy time, which
     * removes all files recorded by that one deployment, not a single file.
     */
    private static final String DELETE_VERSION_HQL = "delete from " +
            "  ZInventoryEntry " +
            "where " +
            "  deployTime = :time " +
            "  and componentVersion = :ver " +
            "  and environment = :env";

    /**
     * Touches only rows that are still active, so an entry inactivated earlier keeps its original
     * inactivateTime.
     */
    private static final String INACTIVATE_FILE_HQL = "update " +
            "  ZInventoryEntry set " +
            " active = 'N', " +
            "  inactivateTime = :time " +
            "where " +
            " active = 'Y' " +
            " and environment = :env " +
            "  and component = :comp " +
            "  and filename = :file " +
            "  and targetType = :targetType " +
            "  and target = :target ";

    private static final String FILES_FOR_VERSION_HQL = "select distinct " +
            "  new com.torrotix.ds.zos.ZOSInventoryFile( " +
            "    e.filename, " +
            "    e.target, " +
            "    e.targetType, " +
            "    e.environment.id, " +
            "    e.component.id, " +
            "    e.version.id " +
            "  ) " +
            "from " +
            "  ZInventoryEntry e " +
            "where " +
            "  e.environment = :env " +
            "  and e.componentVersion = :version";

    /**
     * The comparison is strictly earlier than :time, so entries deployed at exactly that time by
     * the version being rolled back are excluded. Newest-first ordering makes the first row the
     * immediately preceding deployment of the file.
     */
    private static final String GET_MOST_RECENT_VERSION_OF_FILE_BEFORE_HQL = "from " +
            "  ZInventoryEntry " +
            "where " +
            "  filename = :filename " +
            "  and environment.id = :envId " +
            "  and component.id = :compId " +
            "  and targetType = :targetType " +
            "  and target = :target " +
            "  and deployTime < :time " +
            "order by " +
            "  deployTime desc";

    /**
     * Newest deploy time of one version in one environment, read with a limit of one row.
     */
    private static final String GET_MOST_RECENT_DEPLOY_TIME = "select " +
            "  deployTime " +
            "from " +
            "  ZInventoryEntry " +
            "where " +
            "  componentVersion = :ver " +
            "  and environment = :env " +
            "order by " +
            "  deployTime desc";

    /**
     * Unlike INACTIVATE_FILE_HQL this has no active filter, so inactivateTime is overwritten even
     * on rows that were already inactive.
     */
    private static final String INACTIVATE_ALL_FILES_HQL = "update " +
            "  ZInventoryEntry set " +
            " active = 'N', " +
            "  inactivateTime = :time " +
            "where " +
            " environment.id = :envId " +
            "  and component.id = :compId " +
            "  and filename = :filename " +
            "  and targetType = :targetType " +
            "  and target = :target ";

    /**
     * Same match as INACTIVATE_ALL_FILES_HQL, but skips the entry with :keepId, which the caller
     * has just reactivated.
     */
    private static final String INACTIVATE_OTHER_FILES_HQL = "update " +
            "  ZInventoryEntry set " +
            " active = 'N', " +
            "  inactivateTime = :time " +
            "where " +
            " environment = :env " +
            "  and component = :comp " +
            "  and filename = :filename " +
            "  and targetType = :targetType " +
            "  and target = :target " +
            "  and id != :keepId";

    private final DatabaseUtil dbUtil;

    public ZInventoryFactory(final SecurityResourceFactory securityResourceFactory,
            final TeamFactory teamFactory) {

        // Uses a default DatabaseUtil; the three-argument form lets a caller supply its own.
        this(securityResourceFactory, teamFactory, new DatabaseUtil());
    }

    public ZInventoryFactory(final SecurityResourceFactory securityResourceFactory,
            final TeamFactory teamFactory, final DatabaseUtil dbUtil) {

        super(securityResourceFactory, teamFactory);
        this.dbUtil = dbUtil;
        // Dereferencing the argument makes a null DatabaseUtil fail with NullPointerException at
        // construction instead of at the first search.
        dbUtil.getClass();
    }

    /**
     * Creates a new inventory entry
     */
    public ZInventoryEntry create(String filename, Environment env,
            Version ver, long deployTime, String deployType, String targetType, String operationType,
            String target, String inputs) {
        // The duplicate check must inspect the latest entry before the new one exists. setInactive
        // runs before save so that its update, which matches every active row for the file,
        // reaches only previously recorded entries.
        deleteDuplicateLatestVersion(ver, env, deployTime);
        setInactive(deployTime, env, ver.getComponent(), filename, targetType, target);
        ZInventoryEntry ent = new ZInventoryEntry(filename, env, ver, deployTime, deployType, targetType,
                operationType, target, inputs);
        getSession().save(ent);
        return ent;
    }

    /**
     * Detects a redeploy of the version that is already the newest for this environment and
     * component. Example: the newest row is version V at time 100 and V is deployed again at 200;
     * the ids match and 100 differs from 200, so V's entries at 100 are deleted and only the new
     * deployment remains. If the newest row belongs to another version, has the same time, or
     * there are no rows at all, nothing is deleted.
     */
    private void deleteDuplicateLatestVersion(Version ver, Environment env, long curDeployTime) {
        TypedQuery<VersionIdAndDeployTime> q = getSession().createQuery(DUP_CHECK_HQL,
                VersionIdAndDeployTime.class);
        q.setParameter("comp", ver.getComponent());
        q.setParameter("env", env);
        q.setMaxResults(1);
        List<VersionIdAndDeployTime> res = q.getResultList();
        if (!res.isEmpty()) {
            VersionIdAndDeployTime idAndTime = res.get(0);
            if (idAndTime.id.equals(ver.getId()) && idAndTime.time != curDeployTime) {
                deleteVersion(ver, env, idAndTime.time);
            }
        }
    }

    private void deleteVersion(Version ver, Environment env, long time) {
        Query q = getSession().createQuery(DELETE_VERSION_HQL);
        q.setParameter("ver", ver);
        q.setParameter("env", env);
        q.setParameter("time", time);

        q.executeUpdate();
    }

    /**
     * Marks the file's active entries at this target inactive, stamping them with the new deploy
     * time as their inactivation time.
     */
    private void setInactive(long time, Environment env, Component comp,
            String filename, String targetType, String target) {

        Query q = getSession().createQuery(INACTIVATE_FILE_HQL);
        q.setParameter("time", time);
        q.setParameter("env", env);
        q.setParameter("comp", comp);
        q.setParameter("file", filename);
        q.setParameter("targetType", targetType);
        q.setParameter("target", target);

        q.executeUpdate();

    }

    /**
     * Finds the version's latest deploy time in the environment; -1 means the version has no
     * entries there, and nothing changes. For each distinct file of the version, the newest entry
     * deployed strictly before that time is reactivated and every other entry for the file is
     * inactivated at inactivateTime. A file with no earlier entry has all its entries inactivated.
     * Example: file A deployed by V1 at 100 and by V2 at 200; rolling back V2 reactivates the V1
     * entry and inactivates the V2 entry.
     */
    public void rollbackVersion(final Environment env, final Version version, final long inactivateTime) {
        final long mostRecentDeployTime = getMostRecentDeployTime(version, env);

        if (mostRecentDeployTime >= 0) {
            final Collection<ZOSInventoryFile> files = getAllFilesForVersion(version, env);
            files.forEach(f -> {
                final ZInventoryEntry e = getRollbackEntryForInventoryFile(f, mostRecentDeployTime);

                if (e != null) {
                    // The entry was loaded by a session query, so the session tracks the flag
                    // change instead of a separate update statement. setActive(true) also resets
                    // its inactivateTime to zero.
                    e.setActive(true);
                    inactivateOthers(e, inactivateTime);
                }
                else {
                    inactivateAll(f, inactivateTime);
                }
            });
        }
    }

    /**
     * Returns -1 when the version has no entry in the environment, which rollbackVersion checks
     * with >= 0.
     */
    private long getMostRecentDeployTime(Version ver, Environment env) {
        TypedQuery<Long> q = getSession().createQuery(GET_MOST_RECENT_DEPLOY_TIME, Long.class);
        q.setParameter("ver", ver);
        q.setParameter("env", env);
        q.setMaxResults(1);
        List<Long> result = q.getResultList();

        if (result.size() < 1) {
            return -1;
        }

        return result.get(0);
    }

    /**
     * Matches by the ids held in the ZOSInventoryFile, regardless of version or active state.
     */
    private void inactivateAll(ZOSInventoryFile f, long time) {
        Query q = getSession().createQuery(INACTIVATE_ALL_FILES_HQL);
        q.setParameter("filename", f.filename);
        q.setParameter("envId", f.environemntId);
        q.setParameter("compId", f.componentId);
        q.setParameter("target", f.target);
        q.setParameter("targetType", f.targetType);
        q.setParameter("time", time);

        q.executeUpdate();
    }

    private void inactivateOthers(ZInventoryEntry e, long time) {
        Query q = getSession().createQuery(INACTIVATE_OTHER_FILES_HQL);
        q.setParameter("filename", e.getFilename());
        q.setParameter("env", e.getEnvironment());
        q.setParameter("comp", e.getComponent());
        q.setParameter("target", e.getTarget());
        q.setParameter("targetType", e.getTargetType());
        q.setParameter("keepId", e.getId());
        q.setParameter("time", time);

        q.executeUpdate();
    }

    /**
     * Selects distinct file tuples, so a file recorded several times by the same version in the
     * environment is handled once during rollback.
     */
    private Collection<ZOSInventoryFile> getAllFilesForVersion(Version ver, Environment env) {
        TypedQuery<ZOSInventoryFile> q = getSession().createQuery(FILES_FOR_VERSION_HQL, ZOSInventoryFile.class);
        q.setParameter("env", env);
        q.setParameter("version", ver);

        return q.getResultList();
    }

    /**
     * Returns null when the file has no entry before the time, which sends rollbackVersion to
     * inactivateAll.
     */
    private ZInventoryEntry getRollbackEntryForInventoryFile(ZOSInventoryFile f, long time) {
        TypedQuery<ZInventoryEntry> q = getSession().createQuery(GET_MOST_RECENT_VERSION_OF_FILE_BEFORE_HQL,
                ZInventoryEntry.class);
        q.setParameter("filename", f.filename);
        q.setParameter("envId", f.environemntId);
        q.setParameter("compId", f.componentId);
        q.setParameter("targetType", f.targetType);
        q.setParameter("target", f.target);
        q.setParameter("time", time);
        q.setMaxResults(1);

        List<ZInventoryEntry> list = q.getResultList();
        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Upper-cases the glob pattern to match upperFilename, making the search case-insensitive. It
     * also appends the database's LIKE escape clause so that escapes in the converted pattern are
     * honoured.
     */
    public Collection<ZInventorySearchResult> searchByFilename(String filename, boolean includeInactive) {
        TypedQuery<ZInventorySearchResult> q = getSearchQuery(includeInactive,
                "e.upperFilename like :filename" + dbUtil.getLikeEscapeClause());
        q.setParameter("filename", dbUtil.globToLikeExpression(filename.toUpperCase()));
        return q.getResultList();
    }

    /**
     * Version names are matched in the case given, unlike filenames.
     */
    public Collection<ZInventorySearchResult> searchByVersionName(String versionName, boolean includeInactive) {
        TypedQuery<ZInventorySearchResult> q = getSearchQuery(includeInactive,
                "e.versionName like :versionName" + dbUtil.getLikeEscapeClause());
        q.setParameter("versionName", dbUtil.globToLikeExpression(versionName));
        return q.getResultList();
    }

    public Collection<ZInventorySearchResult> searchByFilenameAndVersionName(String filename,
            String versionName, boolean includeInactive) {
        // Each LIKE gets its own escape clause. The pattern values are bound as parameters; only
        // the fixed predicate text is concatenated into the query.
        TypedQuery<ZInventorySearchResult> q = getSearchQuery(includeInactive,
                String.format("e.versionName like :versionName %s and e.upperFilename like :filename %s",
                        dbUtil.getLikeEscapeClause(),
                        dbUtil.getLikeEscapeClause()));

        q.setParameter("versionName", dbUtil.globToLikeExpression(versionName));
        q.setParameter("filename", dbUtil.globToLikeExpression(filename.toUpperCase()));
        return q.getResultList();
    }

    /**
     * Restricts results to entries whose joined application is in the given collection, bound as a
     * list parameter.
     */
    public Collection<ZInventorySearchResult> searchByFilenameAndApplication(String filename, Collection<Application> apps,
            boolean includeInactive) {
        TypedQuery<ZInventorySearchResult> q = getSearchQuery(includeInactive,
                "app in (:apps) and e.upperFilename like :filename " +
                        dbUtil.getLikeEscapeClause());

        q.setParameter("filename", dbUtil.globToLikeExpression(filename.toUpperCase()));
        q.setParameter("apps", apps);
        return q.getResultList();
    }

    public Collection<ZInventorySearchResult> searchByFilenameAndEnvironment(String filename, Collection<Environment> envs,
            boolean includeInactive) {
        TypedQuery<ZInventorySearchResult> q = getSearchQuery(includeInactive,
                "env in (:envs) and e.upperFilename like :filename " +
                        dbUtil.getLikeEscapeClause());

        q.setParameter("filename", dbUtil.globToLikeExpression(filename.toUpperCase()));
        q.setParameter("envs", envs);
        return q.getResultList();
    }

    public Collection<ZInventorySearchResult> searchByFilenameAndComponent(String filename, Collection<Component> comps,
            boolean includeInactive) {
        TypedQuery<ZInventorySearchResult> q = getSearchQuery(includeInactive,
                "comp in (:comps) and e.upperFilename like :filename " +
                        dbUtil.getLikeEscapeClause());

        q.setParameter("filename", dbUtil.globToLikeExpression(filename.toUpperCase()));
        q.setParameter("comps", comps);
        return q.getResultList();
    }

    public Collection<ZInventorySearchResult> searchByVersionNameAndApplication(String versionName,
            Collection<Application> apps, boolean includeInactive) {

        TypedQuery<ZInventorySearchResult> q = getSearchQuery(includeInactive,
                "app in (:apps) and e.versionName like :versionName " +
                        dbUtil.getLikeEscapeClause());

        q.setParameter("versionName", dbUtil.globToLikeExpression(versionName));
        q.setParameter("apps", apps);
        return q.getResultList();
    }

    public Collection<ZInventorySearchResult> searchByVersionNameAndEnvironment(String versionName,
            Collection<Environment> envs, boolean includeInactive) {

        TypedQuery<ZInventorySearchResult> q = getSearchQuery(includeInactive,
                "env in (:envs) and e.versionName like :versionName " +
                        dbUtil.getLikeEscapeClause());

        q.setParameter("versionName", dbUtil.globToLikeExpression(versionName));
        q.setParameter("envs", envs);
        return q.getResultList();
    }

    public Collection<ZInventorySearchResult> searchByVersionNameAndComponent(String versionName,
            Collection<Component> comps, boolean includeInactive) {

        TypedQuery<ZInventorySearchResult> q = getSearchQuery(includeInactive,
                "comp in (:comps) and e.versionName like :versionName " +
                        dbUtil.getLikeEscapeClause());
        q.setParameter("versionName", dbUtil.globToLikeExpression(versionName));
        q.setParameter("comps", comps);
        return q.getResultList();
    }

    /**
     * Builds the where clause around the caller's predicates and adds the active filter unless
     * inactive rows are wanted. It binds :active only in that case, because JPA rejects binding a
     * parameter the query does not contain. Results are capped at 1000 rows, newest deployments
     * first because of the template's ordering.
     */
    protected TypedQuery<ZInventorySearchResult> getSearchQuery(boolean includeInactive,
            String predicates) {

        String where = null;
        if (includeInactive) {
            where = " where " + predicates;
        }
        else {
            where = " where e.active = :active and " + predicates;
        }

        final String queryString = BASE_SEARCH_HQL.replace("@WHERECLAUSE@", where);

        final TypedQuery<ZInventorySearchResult> q = getSession().createQuery(queryString,
                ZInventorySearchResult.class);
        q.setMaxResults(1000);

        if (!includeInactive) {
            q.setParameter("active", true);
        }

        return q;
    }

}
