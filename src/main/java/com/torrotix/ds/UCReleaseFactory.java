/*
 * Reads deployment configuration, either whole or as changes since a timestamp: versions,
 * snapshots, applications, components, environments, desired inventory and application processes.
 * Most queries are Hibernate Criteria built by the inherited DatabaseFactory helpers, with a few
 * HQL and native SQL queries. The list methods share one rule: a positive modifiedAfter adds a
 * strict lastModified greater-than filter, and paged methods sort by ascending lastModified so
 * callers can step through results by raising startIndex. The count methods use the same
 * lastModified and ghostedDate filters as their matching 100-row batch methods. Application
 * process lookups go through the versioned store from VCUtil, and the injected
 * ApplicationProcessFactory resolves an index process id to its path.
 */
package com.torrotix.ds;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StringType;

public class UCReleaseFactory extends DatabaseFactory {
    /**
     * Only getAllAppProcessesFromCommit uses this, to turn an index process id into its stored
     * path.
     */
    private final ApplicationProcessFactory applicationProcessFactory;

    public UCReleaseFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory,
            ApplicationProcessFactory applicationProcessFactory) {
        super(securityResourceFactory, teamFactory);
        this.applicationProcessFactory = applicationProcessFactory;
    }

    public List<Version> getAllUnarchivedVersions(long modifiedAfter, int startIndex, int pageSize) {

        Criteria criteria = generateCriteriaIfNotAdmin(Version.class);
        // When not paging, the join fetch of statuses below can repeat a version once per joined
        // row, and DISTINCT_ROOT_ENTITY collapses those rows back to one Version each.
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("archived", false));

        // A paged query loads statuses with separate selects so that the row limit counts versions.
        criteria.setFetchMode("statuses", pageSize > 0 ? FetchMode.SELECT : FetchMode.JOIN);
        criteria.setFetchMode("component", FetchMode.JOIN);

        // The comparison is strict, so a version modified exactly at modifiedAfter is left out,
        // and a value of 0 or less turns the filter off.
        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        // Only a positive pageSize turns on sorting and paging. For example, startIndex 50 with
        // pageSize 25 returns the 51st to 75th versions by ascending lastModified, while pageSize
        // 0 returns every match in no fixed order.
        if (pageSize > 0) {
            criteria.addOrder(org.hibernate.criterion.Order.asc("lastModified"));
            criteria.setFirstResult(startIndex);
            criteria.setMaxResults(pageSize);
        }
        return criteria.list();
    }

    /**
     * Uses the same archived filter and fetches as getAllUnarchivedVersions, narrowed to one
     * component, with no time filter and no paging.
     */
    public List<Version> getAllUnarchivedVersionsForComponent(Component component) {
        Criteria criteria = generateCriteriaIfNotAdmin(Version.class);
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("archived", false));
        criteria.add(Restrictions.eq("component", component));
        criteria.setFetchMode("statuses", FetchMode.JOIN);
        criteria.setFetchMode("component", FetchMode.JOIN);

        return criteria.list();
    }

    public List<Snapshot> getAllSnapshots(long modifiedAfter) {
        // The subquery below refers to this root through the "snapshot" alias, as
        // snapshot.application.
        Criteria criteria = generateCriteriaIfNotAdmin(Snapshot.class, "snapshot");
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        criteria.setFetchMode("statuses", FetchMode.JOIN);
        criteria.setFetchMode("application", FetchMode.JOIN);
        
        // Only keep snapshots whose application is matched by the application criteria
        DetachedCriteria applicationCriteria = generateDetachedCriteria(Application.class, "application");
        // Projecting to the id lets the IN subquery compare each snapshot's application with a
        // list of application ids.
        applicationCriteria.setProjection(Projections.property("application.id"));
        criteria.add(Subqueries.propertyIn("snapshot.application", applicationCriteria));

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        return criteria.list();
    }

    /**
     * This query is not paged and has no ghostedDate filter, so ghosted applications modified
     * after the cutoff are returned with the rest.
     */
    public List<Application> getAllApplicationsModifiedAfter(long modifiedAfter) {
        Criteria criteria = generateCriteriaIfNotAdmin(Application.class);

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        return criteria.list();
    }

    /**
     * Returns pages of at most 100 applications, sorted by ascending lastModified. startIndex is a
     * row offset, so startIndex 200 returns the 201st to 300th matches.
     */
    public List<Application> getAllApplications(long modifiedAfter, int startIndex, boolean retrieveDeleted) {
        Criteria criteria = generateCriteriaIfNotAdmin(Application.class);

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        // A ghostedDate of 0 is treated as not deleted, so unless retrieveDeleted is set, only
        // rows with no ghosted date are returned.
        if (!retrieveDeleted) {
            criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0L)));
        }
        criteria.addOrder(Order.asc("lastModified"));
        criteria.setFirstResult(startIndex);
        criteria.setMaxResults(100);
        return criteria.list();
    }

    public long getApplicationCount(long lastModified, boolean retrieveDeleted) {
        // The criteria come straight from the session rather than from generateCriteriaIfNotAdmin,
        // but use the same lastModified and ghostedDate filters as getAllApplications.
        Criteria criteria = getSession().createCriteria(Application.class);
        if (lastModified > 0) {
            criteria.add(Restrictions.gt("lastModified", lastModified));
        }
        if (!retrieveDeleted) {
            criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0L)));
        }

        // rowCount produces one Long, which uniqueResult returns and the return statement unboxes
        // to long.
        criteria.setProjection(Projections.rowCount());
        Long resultCount = (Long)criteria.uniqueResult();
        return resultCount;
    }

    public List<UUID> getComponentIdsForApplication(Application application) {
        // Joins the application's components collection and selects only their ids, so no
        // Component entities are loaded.
        Query<UUID> query =
                getSession().createQuery("select comp.id from Application as app join app.components as comp "
                        + "where app.id = :appId", UUID.class);
        query.setParameter("appId", application.getId());
        return query.list();
    }

    /**
     * Follows the same rules as getAllUnarchivedVersions: a positive modifiedAfter filters, and a
     * positive pageSize sorts and pages, while any other value returns all matches.
     */
    public List<Component> getAllComponentsModifiedAfter(long modifiedAfter, int startIndex, int pageSize) {
        Criteria criteria = generateCriteriaIfNotAdmin(Component.class);

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        if (pageSize > 0) {
            criteria.addOrder(org.hibernate.criterion.Order.asc("lastModified"));
            criteria.setFirstResult(startIndex);
            criteria.setMaxResults(pageSize);
        }
        return criteria.list();
    }

    public List<Environment> getAllEnvironmentsModifiedAfter(long modifiedAfter) {
        Criteria criteria = generateCriteriaIfNotAdmin(Environment.class);

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        return criteria.list();
    }

    /**
     * Works like getAllApplications for environments: at most 100 rows per call, sorted by
     * ascending lastModified, with ghosted rows left out unless retrieveDeleted is set.
     */
    public List<Environment> getAllEnvironments(long modifiedAfter, int startIndex, boolean retrieveDeleted) {
        Criteria criteria = generateCriteriaIfNotAdmin(Environment.class);

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        if (!retrieveDeleted) {
            criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0L)));
        }
        criteria.addOrder(Order.asc("lastModified"));
        criteria.setFirstResult(startIndex);
        criteria.setMaxResults(100);
        return criteria.list();
    }

    public long getEnvironmentCount(long lastModified, boolean retrieveDeleted) {
        // Like getApplicationCount, this builds on the session directly and uses the same filters
        // as getAllEnvironments.
        Criteria criteria = getSession().createCriteria(Environment.class);

        if (lastModified > 0) {
            criteria.add(Restrictions.gt("lastModified", lastModified));
        }
        if (!retrieveDeleted) {
            criteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0L)));
        }

        criteria.setProjection(Projections.rowCount());
        Long resultCount = (Long)criteria.uniqueResult();
        return resultCount;
    }

    public List<DesiredInventoryEntry> getAllDesiredInventory(long modifiedAfter) {
        Criteria criteria = generateCriteriaIfNotAdmin(DesiredInventoryEntry.class, "entry");

        // An entry counts as changed if it was either ghosted or created after the cutoff. With
        // modifiedAfter 0 every entry is returned, ghosted or not.
        if (modifiedAfter > 0) {
            Disjunction dis = Restrictions.disjunction();
            dis.add(Restrictions.gt("ghostedDate", modifiedAfter));
            dis.add(Restrictions.gt("dateCreated", modifiedAfter));
            criteria.add(dis);
        }
        return criteria.list();
    }

    /**
     * Works in two passes. The first collects the ids of environments that have any entry created
     * or ghosted after modifiedAfter. The second loads every live entry of those environments, so
     * the result is each affected environment's full current inventory, not just the changed rows.
     */
    public List<UCRInventorySerializable> getLatestUCRInventoryPerEnvironmentPerComponent(long modifiedAfter) {

        // First find all the affected environments
        Criteria criteria = generateCriteriaIfNotAdmin(DesiredInventoryEntry.class, "entry");

        if (modifiedAfter > 0) {
            Disjunction dis = Restrictions.disjunction();
            dis.add(Restrictions.gt("ghostedDate", modifiedAfter));
            dis.add(Restrictions.gt("dateCreated", modifiedAfter));
            criteria.add(dis);
        }

        // The distinct projection makes this first pass return environment id strings instead of
        // entries.
        criteria.setProjection(Projections.distinct(Projections.property("environmentId")));

        // Only keep entries whose environment is matched by the environment criteria
        DetachedCriteria environmentCriteria = generateDetachedCriteria(Environment.class, "environment");
        environmentCriteria.setProjection(Projections.property("environment.id"));
        criteria.add(Subqueries.propertyIn("environmentId", environmentCriteria));

        List<String> affectedEnvironmentIds = criteria.list();

        // Now, for each affected environment, find all the desired inventory entries
        List <DesiredInventoryEntry> entries = new ArrayList<>();
        // Each pass takes up to 500 ids from the front and rebinds the list to the remaining
        // subList view. For example, 1200 ids run as batches of 500, 500 and 200, so no IN clause
        // holds more than 500 values.
        while (!affectedEnvironmentIds.isEmpty()) {
            // Split the criteria in groups of 500
            int end = Math.min(ServerConstants.MAX_LIST_QUERY, affectedEnvironmentIds.size());
            List <String> sublist = affectedEnvironmentIds.subList(0, end);
            affectedEnvironmentIds = affectedEnvironmentIds.subList(end, affectedEnvironmentIds.size());

            // This uses plain generateCriteria, and the ghostedDate 0 filter keeps only live
            // entries, even when ghosted entries are what made the environment qualify in the
            // first pass.
            Criteria environmentInventoryCriteria = generateCriteria(DesiredInventoryEntry.class);
            environmentInventoryCriteria.add(Restrictions.eq("ghostedDate", Long.valueOf(0L)));
            environmentInventoryCriteria.add(Restrictions.in("environmentId", sublist));
            entries.addAll(environmentInventoryCriteria.list());
        }

        List <UCRInventorySerializable> result = new LinkedList<>();
        for (DesiredInventoryEntry entry : entries) {
            // A snapshot entry keeps the snapshot id in its versionId field, so that value moves
            // into snapshotId and the component and version stay null. Every other entry fills
            // component and version and leaves snapshotId null.
            if ("_DEPLOYED_SNAPSHOT".equals(entry.getStatus())) {
                // Snapshot entry
                result.add(new UCRInventorySerializable(entry.getEnvironmentId(), null, null, entry.getVersionId()));
            } else {
                result.add(new UCRInventorySerializable(entry.getEnvironmentId(), entry.getComponentId(),
                        entry.getVersionId(), null));
            }
        }
        return result;
    }

    /** Rough DTO for DesiredInventoryEntry */
    public class UCRInventorySerializable {
        /**
         * For each instance built here, exactly one of versionId and snapshotId is set, and
         * componentId is set only together with versionId.
         */
        public String environmentId;
        public String componentId;
        public String versionId;
        public String snapshotId;

        /**
         * Because this is a non-static inner class, an instance can only be created through an
         * enclosing UCReleaseFactory instance.
         */
        public UCRInventorySerializable(String envId, String compId, String verId, String snapId) {
            environmentId = envId;
            componentId = compId;
            versionId = verId;
            snapshotId = snapId;
        }
    }

    /**
     * Counts straight from the session and applies only the lastModified filter, not the
     * application subquery that getAllSnapshots adds.
     */
    public long getSnapshotCount(long lastModified) {
        Criteria criteria = getSession().createCriteria(Snapshot.class);

        if (lastModified > 0) {
            criteria.add(Restrictions.gt("lastModified", lastModified));
        }

        criteria.setProjection(Projections.rowCount());
        Long resultCount = (Long)criteria.uniqueResult();
        return resultCount;
    }

    /**
     * Works like getAllSnapshots but in pages of 100 sorted by ascending lastModified, and without
     * the application subquery filter.
     */
    public List<Snapshot> getSnapshotBatch(long modifiedAfter, int startIndex) {
        Criteria criteria = generateCriteriaIfNotAdmin(Snapshot.class, "snapshot");
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        // Statuses are loaded with separate selects so that the row limit counts snapshots.
        criteria.setFetchMode("statuses", FetchMode.SELECT);
        criteria.setFetchMode("application", FetchMode.JOIN);

        if (modifiedAfter > 0) {
            criteria.add(Restrictions.gt("lastModified", modifiedAfter));
        }
        criteria.addOrder(Order.asc("lastModified"));
        criteria.setFirstResult(startIndex);
        criteria.setMaxResults(100);
        return criteria.list();
    }

    /**
     * Returns every snapshot of one application, with its statuses and application fetched in the
     * same query and no time filter.
     */
    public List<Snapshot> getAllSnapshotsForApplication(Application application) {
        Criteria criteria = generateCriteriaIfNotAdmin(Snapshot.class);
        criteria.add(Restrictions.eq("application", application));

        criteria.setFetchMode("statuses", FetchMode.JOIN);
        criteria.setFetchMode("application", FetchMode.JOIN);

        return criteria.list();
    }

    /**
     * Ghosted applications are included here, unlike getApplicationsForTemplateId when withGhosted
     * is false.
     */
    public List<Application> getAllApplicationsForTemplateId(UUID templateId) {
        Criteria criteria = generateCriteriaIfNotAdmin(Application.class);
        criteria.add(Restrictions.eq("templateId", templateId));
        return criteria.list();
    }

    public List<Application> getApplicationsForTemplateId(UUID templateId, boolean withGhosted) {
        Query<Application> query;
        // The ghostedDate parameter is bound only in the branch whose HQL names it, because
        // Hibernate throws when asked to bind a parameter name the query does not contain.
        if (withGhosted) {
            query = getSession().createQuery("from Application where templateId = :templateId", Application.class);
        }
        else {
            query = getSession().createQuery(
                    "from Application where templateId = :templateId and ghostedDate = :ghostedDate",
                    Application.class);
            query.setParameter("ghostedDate", Long.valueOf(0L));
        }
        query.setParameter("templateId", templateId);
        return query.list();
    }

    public List<String> getPathsForApplicationTemplateProcessesModifiedAfter(long modifiedAfter) {
        NativeQuery<String> query = getSession().createNativeQuery(
                "SELECT lve.path as lve_path FROM {h-schema}vc_latest_version_entry lve JOIN "
                + "{h-schema}vc_commit c ON lve.commit_id = c.id WHERE lve.path like :path "
                + "AND c.commit_time > :modifiedAfter");
        query.addScalar("lve_path", StringType.INSTANCE);
        // In SQL LIKE each underscore matches exactly one character, so only paths of this exact
        // shape match: a 36-character hyphenated template segment, then processes, then another
        // such segment, with nothing after it.
        query.setParameter("path",
                "applicationTemplates/________-____-____-____-____________/processes/________-____-____-____-____________");
        // The commit time must be strictly after modifiedAfter, and only the path of each latest
        // version entry is returned.
        query.setParameter("modifiedAfter", Long.valueOf(modifiedAfter));

        return query.list();
    }

    /**
     * Return the smallest commit since the given time.
     * @param time a long formatted as in System.currentTimeMillis
     * @return the commit
     */
    public Long getMinCommitSinceTime(Long time) {
        // Calls the shared versioned-store session directly; this factory's database session is
        // not used.
        return VCUtil.getInstance().getSession().getMinCommitSinceTime(time);
    }

    public List<ApplicationProcess> getAllAppProcessesFromCommit(long commit, UUID indexProcessId, int pageSize,
            boolean includeTemplates) {
        // Stays null when no index process id is given; otherwise the process's stored path is
        // passed to the versioned store along with the commit and page size.
        String indexProcessPath = null;
        if (indexProcessId != null) {
            indexProcessPath = applicationProcessFactory.getApplicationProcessForId(indexProcessId)
                    .getPersistenceData().getPath();
        }

        // Without templates, the pattern is pinned to the applications segment. The template form
        // puts application% in that place, which as a LIKE pattern also matches
        // applicationTemplates.
        String partialPath = "applications/%/processes/%";
        if (includeTemplates) {
            partialPath = "application%/%/processes/%";
        }
        return VCUtil.getInstance().getSession().restoreAllInPartialPathModifiedSince(partialPath, commit,
                indexProcessPath, pageSize);
    }
}
