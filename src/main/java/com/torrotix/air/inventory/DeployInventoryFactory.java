/*
 * Reads and writes four kinds of inventory rows through the current Hibernate session:
 * environment-property, resource-config, resource and desired entries. Create methods save a new
 * entity; most queries filter on ghostedDate = 0 to skip soft-deleted rows, and UUID arguments are
 * bound as strings through toNullableString. Every session comes from the transaction manager
 * supplied by DeployInventoryFactoryServices, and each updater kind is kept in a SessionLocal so
 * that one instance per session collects work and runs once, just before that transaction commits.
 * Deleting desired entries stamps ghostedDate with the current time instead of removing rows.
 */
package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.persistence.hibernate.SessionLocal;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.query.Query;

public class DeployInventoryFactory extends DatabaseFactory {
    
    /**
     * Supplies the transaction manager on every getSession call, so the factory keeps no session
     * of its own.
     */
    private final DeployInventoryFactoryServices services;

    /**
     * One holder per updater type; each keeps at most one updater for the current session, set and
     * cleared by getInventoryUpdater.
     */
    private final SessionLocal<EnvironmentPropertyInventoryUpdater> environmentPropertyUpdater;
    private final SessionLocal<ResourceConfigInventoryUpdater> resourceConfigUpdater;
    private final SessionLocal<ResourceInventoryUpdater> resourceUpdater;
    private final SessionLocal<DesiredInventoryUpdater> desiredUpdater;
    
    public DeployInventoryFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        // Public callers get the default services; the package-private constructor lets other
        // services be injected.
        this(securityResourceFactory, teamFactory, new DeployInventoryFactoryServices());
    }
    
    /**
     * Creates a factory using the provided services.
     */
    DeployInventoryFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory, DeployInventoryFactoryServices services) {
        super(securityResourceFactory, teamFactory);
        this.services = services;
        this.environmentPropertyUpdater = services.createSessionLocalEPIU();
        this.resourceConfigUpdater = services.createSessionLocalRCIU();
        this.resourceUpdater = services.createSessionLocalRIU();
        this.desiredUpdater = services.createSessionLocalDIU();
    }

    /*
     * Environment properties 
     */

    public EnvironmentPropertyInventoryEntry createEnvironmentPropertyEntry(
            UUID environmentId, UUID componentId, Integer propertyVersion, UUID requestId) {

        EnvironmentPropertyInventoryEntry result = new EnvironmentPropertyInventoryEntry(environmentId, componentId, propertyVersion, requestId);
        // save attaches the new entity to the current session; the insert is written when the
        // session flushes, at the latest on commit.
        getSession().save(result);

        return result;
    }
    
    public List<EnvironmentPropertyInventoryEntry> getEnvironmentPropertyEntries(
            UUID environmentId, UUID componentId) {
        Query<EnvironmentPropertyInventoryEntry> query = getSession().createQuery(
                "from   EnvironmentPropertyInventoryEntry e " +
                "where   e.componentId = :componentId " +
                "  and e.environmentId = :environmentId " + 
                "  and e.ghostedDate = 0", EnvironmentPropertyInventoryEntry.class);
        // Both ids are bound as strings via toNullableString, the way every id comparison in this
        // class is done except getDesiredEntry(UUID).
        query.setParameter("componentId", toNullableString(componentId));
        query.setParameter("environmentId", toNullableString(environmentId));

        return query.list();
    }
    
    public EnvironmentPropertyInventoryUpdater getEnvironmentPropertyInventoryUpdater() {
        EnvironmentPropertyInventoryUpdater updater = new EnvironmentPropertyInventoryUpdater();
        // The freshly built updater is only used if none exists yet for this session; otherwise it
        // is discarded and the existing one returned.
        return getInventoryUpdater(updater, environmentPropertyUpdater);
    }
    
    

    /*
     * Resource-config inventory
     */

    public ResourceConfigInventoryEntry createResourceConfigEntry(UUID resourceId,
            String propSheetPath, Integer propSheetVersion, UUID requestId) {
        ResourceConfigInventoryEntry result = new ResourceConfigInventoryEntry(resourceId,
                propSheetPath, propSheetVersion, requestId);
        getSession().save(result);

        return result;
    }
    public List<ResourceConfigInventoryEntry> getResourceConfigEntries(UUID resourceId) {
        Criteria criteria = getSession().createCriteria(ResourceConfigInventoryEntry.class);
        criteria.add(Restrictions.eq("resourceId", toNullableString(resourceId)));
        // The long literal 0l matches the long ghostedDate property; live rows carry 0, deleted
        // ones the time they were ghosted.
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        List<ResourceConfigInventoryEntry> result = criteria.list();
        return result;
    }
    public ResourceConfigInventoryUpdater getResourceConfigInventoryUpdater() {
        ResourceConfigInventoryUpdater updater = new ResourceConfigInventoryUpdater();
        return getInventoryUpdater(updater, resourceConfigUpdater);
    }

    

    /*
     * Resource Inventory
     */
    
    public ResourceInventoryEntry createResourceEntry(UUID resourceId, UUID componentId,
            UUID versionId, String status, UUID requestId) {
        ResourceInventoryEntry result = new ResourceInventoryEntry(resourceId, componentId,
                versionId, status, requestId);
        getSession().save(result);

        return result;
    }
    
    public List<ResourceInventoryEntry> getResourceEntriesForVersion(UUID versionId) {
        Criteria criteria = getSession().createCriteria(ResourceInventoryEntry.class);
        criteria.add(Restrictions.eq("versionId", toNullableString(versionId)));
        
        // Subquery of ids of resources whose own ghostedDate is 0, so entries on deleted resources
        // are left out even if the entry itself is live.
        DetachedCriteria detached = DetachedCriteria.forClass(Resource.class);
        detached.add(Restrictions.eq("ghostedDate", 0l));
        detached.setProjection(Projections.property("id"));
        
        criteria.add(Subqueries.propertyIn("resourceId", detached));
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        
        List<ResourceInventoryEntry> result = criteria.list();
        return result;
    }

    /**
     * Gets resource inventory entries for resource and component.
     */
    public List<ResourceInventoryEntry> getResourceEntriesForResourceAndComponent(UUID resourceId, 
            UUID componentId) {
        // Delegates with includeGhosted false, so only live entries are returned, oldest first.
        return getResourceEntriesForResourceAndComponent(resourceId, componentId, false);
    }
    
    /**
     * Gets resource inventory entries for resource and component, optionally 
     * including ghosted entries.
     */
    public List<ResourceInventoryEntry> getResourceEntriesForResourceAndComponent(UUID resourceId, 
            UUID componentId, boolean includeGhosted) {
        String queryString = "select e from ResourceInventoryEntry e " 
                + "where e.componentId = :componentId " 
                + "and e.resourceId = :resourceId ";
        // Only fixed fragments are appended and the ids stay bound parameters. Example:
        // includeGhosted true yields the query with no ghostedDate clause, so soft-deleted entries
        // appear interleaved by creation date.
        if (!includeGhosted) {
            queryString += "and e.ghostedDate = 0 ";
        }
        queryString += "order by dateCreated asc";

        Query<ResourceInventoryEntry> query = getSession().createQuery(queryString, ResourceInventoryEntry.class);
        query.setParameter("componentId", toNullableString(componentId));
        query.setParameter("resourceId", toNullableString(resourceId));

        return query.list();
    }
    
    /**
     * Gets resource entries for resource and component ordered by date created.
     * @param resourceId Contains the id for which to find all resource entries.
     * @param componentId Contains the id of the component for which to 
     * retrieve entries. 
     * @return A list of all resource inventory entries for the given resource 
     * and component.
     */
    public List<ResourceInventoryEntry> getResourceEntriesForResourceAndComponentOrderedByDateCreated(
            UUID resourceId, UUID componentId) {
        Query<ResourceInventoryEntry> query = getSession().createQuery(
                "from   ResourceInventoryEntry " +
                        "where   resourceId = :resourceId " +
                        "  and ghostedDate = 0 " +
                        "  and componentId = :componentId " +
                        "order by   dateCreated asc", ResourceInventoryEntry.class);

        // Unlike the other queries this calls toString directly, so both ids must be non-null or a
        // NullPointerException is thrown before the query runs.
        query.setParameter("resourceId", resourceId.toString());
        query.setParameter("componentId", componentId.toString());

        return query.list();
    }

    public List<ResourceInventoryEntry> getUnsortedResourceEntriesForResourceAndComponent(
            UUID resourceId, UUID componentId) {
        // Same filter as the ordered variant but without order by, so row order is whatever the
        // database returns.
        String queryString = "from   ResourceInventoryEntry " 
            + "where   componentId = :componentId " 
            + "  and resourceId = :resourceId "
            + "  and ghostedDate = 0";

        Query<ResourceInventoryEntry> query = getSession().createQuery(queryString, ResourceInventoryEntry.class);
        query.setParameter("componentId", toNullableString(componentId));
        query.setParameter("resourceId", toNullableString(resourceId));

        return query.list();
    }
    
    /**
     * Returns live entries for every component on the resource, in no specified order.
     */
    public List<ResourceInventoryEntry> getResourceEntriesForResource(UUID resourceId) {
        String queryString = "from ResourceInventoryEntry where resourceId = :resourceId and ghostedDate = 0";

        Query<ResourceInventoryEntry> query = getSession().createQuery(queryString, ResourceInventoryEntry.class);
        query.setParameter("resourceId", toNullableString(resourceId));

        return query.list();
    }
    
    /**
     * Gets all entries for the list of resources provided.
     * @param resourceIds Contains the ids of the resources for which to find all 
     * entries.
     * @return Returns all entries for all of the listed resources.
     */
    public List<ResourceInventoryEntry> getResourceEntriesForResources(List<UUID> resourceIds) {
        List<ResourceInventoryEntry> result = new ArrayList<ResourceInventoryEntry>();
        
        // chunkInClause splits the ids into sublists and one query runs per chunk, so each IN list
        // is bounded by the chunk size; results are appended in chunk order.
        List<List<UUID>> idChunks = ChunkUtil.chunkInClause(resourceIds);
        for(List<UUID> chunk : idChunks) {
            Criteria criteria = getSession().createCriteria(ResourceInventoryEntry.class);
            criteria.add(Restrictions.in("resourceId", toNullableStrings(chunk)));
            criteria.add(Restrictions.eq("ghostedDate", 0l));
            // Fetch size is a hint to the JDBC driver for rows per round trip; it does not limit
            // the result count.
            criteria.setFetchSize(500);
            
            List<ResourceInventoryEntry> entries = criteria.list();
            
            result.addAll(entries);
        }
        
        return result;
    }
    
    public ResourceInventoryUpdater getResourceInventoryUpdater() {
        ResourceInventoryUpdater updater = new ResourceInventoryUpdater();
        return getInventoryUpdater(updater, resourceUpdater);
    }
    
    

    /*
     * Desired inventory
     */
    
    public DesiredInventoryEntry createDesiredEntry(UUID environmentId, UUID roleId, 
            UUID componentId, UUID versionId, String status, UUID requestId) {
        DesiredInventoryEntry result = new DesiredInventoryEntry(environmentId, roleId,
                componentId, versionId, status, requestId);
        getSession().save(result);

        return result;
    }
    public DesiredInventoryEntry getDesiredEntry(UUID environmentId, UUID roleId, UUID versionId,
            String status) {
        Criteria criteria = getSession().createCriteria(DesiredInventoryEntry.class);
        criteria.add(Restrictions.eq("environmentId", toNullableString(environmentId)));
        // A null roleId is matched against the literal TORROTIX_NULL rather than passed through
        // toNullableString, so the lookup for no role compares roleId with that literal.
        if (roleId != null) {
            criteria.add(Restrictions.eq("roleId", toNullableString(roleId)));
        } else {
            criteria.add(Restrictions.eq("roleId", "TORROTIX_NULL"));
        }
        criteria.add(Restrictions.eq("versionId", toNullableString(versionId)));
        criteria.add(Restrictions.eq("status", status));
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        
        // Hibernate's uniqueResult returns null when nothing matches and throws
        // NonUniqueResultException if more than one live row matches all four fields.
        return (DesiredInventoryEntry) criteria.uniqueResult();
    }
    
    public DesiredInventoryEntry getDesiredEntry(UUID entryId) {
        Criteria criteria = getSession().createCriteria(DesiredInventoryEntry.class);
        
        // The id is compared as a UUID, not a string, unlike the other id restrictions in this
        // class.
        criteria.add(Restrictions.eq("id", entryId));
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        
        return (DesiredInventoryEntry) criteria.uniqueResult();
    }
    
    public List<DesiredInventoryEntry> getDesiredEntriesForEnvironment(UUID environmentId) {
        Criteria criteria = getSession().createCriteria(DesiredInventoryEntry.class);
        criteria.add(Restrictions.eq("environmentId", toNullableString(environmentId)));
        // Newest entries come first.
        criteria.addOrder(Order.desc("dateCreated"));
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        
        List<DesiredInventoryEntry> result = criteria.list();
        return result;
    }
    
    public List<DesiredInventoryEntry> getBatchedDesiredEntriesForEnvironment(UUID environmentId, 
            int batchSize, long startDate) {
        Criteria criteria = getSession().createCriteria(DesiredInventoryEntry.class);
        criteria.add(Restrictions.eq("environmentId", toNullableString(environmentId)));
        // Paging is keyed on dateCreated with an inclusive bound, so passing the last returned
        // date as the next startDate returns those rows again. Example: dates 30, 20, 20, 10 with
        // batchSize 2 and startDate 30 give 30 and one 20; startDate 20 then gives both 20s.
        criteria.add(Restrictions.le("dateCreated", startDate));
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        criteria.addOrder(Order.desc("dateCreated"));
        // Ordering by id after dateCreated fixes the order of rows with equal dates, so batch
        // boundaries stay stable between calls.
        criteria.addOrder(Order.desc("id"));
        criteria.setMaxResults(batchSize);
        
        List<DesiredInventoryEntry> result = criteria.list();
        return result;
    }
    
    public List<DesiredInventoryEntry> getDesiredEntriesForVersionAndEnvironment(UUID environmentId, 
            UUID versionId) {
        Criteria criteria = getSession().createCriteria(DesiredInventoryEntry.class);
        criteria.add(Restrictions.eq("environmentId", toNullableString(environmentId)));
        criteria.add(Restrictions.eq("versionId", toNullableString(versionId)));
        // No ghostedDate restriction is added here, so soft-deleted entries for the version are
        // included, oldest first.
        criteria.addOrder(Order.asc("dateCreated"));
        
        return criteria.list();
    }
    
    public List<DesiredInventoryEntry> getLatestDesiredEntriesForEnvironment(UUID environmentId) {
        // The correlated subquery finds, for each row's component, the newest live dateCreated in
        // the environment, and a row is kept only if it has that date. Example: a component with
        // entries at 100 and 200 yields only the 200 entry; two entries at 200, say for different
        // roles, are both kept.
        String queryString = "select e from   DesiredInventoryEntry e "
                    + "where   e.dateCreated = ( " 
                    + "    select       max(e2.dateCreated) "
                    + "   from       DesiredInventoryEntry e2 "
                    + "    where       e2.environmentId = :environmentId "
                    + "      and e2.componentId = e.componentId "
                    + "      and e2.ghostedDate = 0 "
                    + "  ) "
                    + "  and e.environmentId = :environmentId "
                    + "  and e.ghostedDate = 0";
        Query<DesiredInventoryEntry> query = getSession().createQuery(queryString, DesiredInventoryEntry.class);
        query.setParameter("environmentId", toNullableString(environmentId));
        return query.list();
    }

    /**
     * Filters on the request that created the desired entries; soft-deleted ones are skipped.
     */
    public List<DesiredInventoryEntry> getDesiredEntriesForDeploymentRequest(UUID requestId) {
        Criteria criteria = getSession().createCriteria(DesiredInventoryEntry.class);
        criteria.add(Restrictions.eq("requestId", toNullableString(requestId)));
        criteria.add(Restrictions.eq("ghostedDate", 0l));
        
        List<DesiredInventoryEntry> result = criteria.list();
        return result;
    }

    public void deleteDesiredEntry(UUID environmentId, UUID roleId, UUID versionId, String status) {
        // Goes through the four-field lookup, so it inherits its null-role handling and its
        // exception when several live rows match.
        DesiredInventoryEntry entry = getDesiredEntry(environmentId, roleId, versionId, status);
        if (entry != null && !entry.isDeleted()) {
            // The entity is managed by the session, so setting ghostedDate marks it soft-deleted
            // and the change is written on flush without an explicit save.
            entry.setGhostedDate(new Date().getTime());
        }        
    }
    
    public void deleteDesiredEntriesForEnvironment(UUID environmentId) {
        String queryString = "    update    DesiredInventoryEntry e "
                + "  set    e.ghostedDate = :currentTime " 
                + "  where    e.environmentId = :environmentId "
                + "   and e.ghostedDate = 0";
        // A bulk HQL update runs directly in the database and bypasses the session cache, so
        // DesiredInventoryEntry objects already loaded in this session keep their old ghostedDate.
        // All updated rows get the same timestamp.
        Query<?> query = getSession().createQuery(queryString);
        query.setParameter("environmentId", toNullableString(environmentId));
        query.setParameter("currentTime", System.currentTimeMillis());
        query.executeUpdate();
    }
    
    public DesiredInventoryUpdater getDesiredInventoryUpdater() {
        DesiredInventoryUpdater updater = new DesiredInventoryUpdater();
        return getInventoryUpdater(updater, desiredUpdater);
    }


    public QueryResult<ResourceInventoryEntry> getResourceEntriesForFilter(TableFilter filter) {
        HibernateTableFilter<ResourceInventoryEntry> hibernateFilter =
            new HibernateTableFilter<ResourceInventoryEntry>(filter, ResourceInventoryEntry.class);

        // Starts from the criteria built from the table filter and narrows it to entries whose
        // resourceId is returned by the Resource subquery.
        Criteria resourceInventoryCriteria = hibernateFilter.createCriteria();

        // generateDetachedCriteria is inherited from DatabaseFactory; its restrictions on Resource
        // decide which resources' entries can appear.
        DetachedCriteria resourceCriteria = generateDetachedCriteria(Resource.class, "resource");
        resourceCriteria.setProjection(Projections.property("resource.id"));

        resourceInventoryCriteria.add(Subqueries.propertyIn("resourceId", resourceCriteria));

        return hibernateFilter.getResult(resourceInventoryCriteria);
    }
    
    public List<ResourceInventoryEntry> getResourceEntriesForApplicationRequest(
            ApplicationProcessRequest request) {
        // First step: load all component process requests whose parentRequest is this application
        // request and collect their ids as strings.
        Criteria requestCriteria = getSession().createCriteria(ComponentProcessRequest.class);
        requestCriteria.add(Restrictions.eq("parentRequest", request));
        
        List<String> requestIds = new ArrayList<String>();
        for (Object rawRequest : requestCriteria.list()) {
            ComponentProcessRequest compRequest = (ComponentProcessRequest) rawRequest;
            requestIds.add(compRequest.getId().toString());
        }
        
        List<ResourceInventoryEntry> result = new ArrayList<ResourceInventoryEntry>();
        // Second step: find live resource inventory entries created by any of those requests,
        // chunked like getResourceEntriesForResources.
        for (List<String> chunk : ChunkUtil.chunkInClause(requestIds)) {
            Criteria entryCriteria = getSession().createCriteria(ResourceInventoryEntry.class);
            entryCriteria.add(Restrictions.in("requestId", chunk));
            entryCriteria.add(Restrictions.eq("ghostedDate", 0l));
            entryCriteria.setFetchSize(500);

            result.addAll(entryCriteria.list());
        }
        
        return result;
    }
    


    @Override
    public Session getSession() {
        return services.getTxManager().getSession();
    }
    
    private <T extends InventoryUpdater> T getInventoryUpdater(T offeredUpdater, SessionLocal<T> sessionLocal) {
        // The session is captured now so the pre-commit work later executes the updater against
        // the session that was current on the first call.
        Session session = getSession();
        T existingUpdater = sessionLocal.get();
        
        // Only the first call in a session registers pre-commit work, so each updater kind runs at
        // most once per registration.
        if (existingUpdater == null) {
            services.getTxManager().queuePreCommitWork(() -> {
                T updater = sessionLocal.get();
                // Removing before executing clears the holder, so a later getInventoryUpdater call
                // in the same session creates and registers a new updater instead of returning one
                // already run.
                sessionLocal.remove();
                if (updater != null) {
                    updater.execute(session);
                }
            });
            // Stored after queuing; the queued work reads the holder only at pre-commit time, so
            // it sees this updater.
            sessionLocal.set(offeredUpdater);  // Persist for this session
            return offeredUpdater;
        }
        else {
            return existingUpdater;
        }
    }
    
    private String toNullableString(UUID uuid) {
        return UUIDUtil.toNullableString(uuid);
    }
    
    private List<String> toNullableStrings(List<UUID> uuids) {
        // Preallocated to the input size; order matches the input, and null UUIDs are converted by
        // toNullableString like single ids.
        List<String> strings = new ArrayList<String>(uuids.size());
        for(UUID u : uuids) {
            strings.add(toNullableString(u));
        }
        return strings;
    }
}
