/*
 * Buffers requested additions and removals of resource inventory entries, then applies them all in
 * one pass when execute is called with a Hibernate session. The add and remove methods only record
 * their arguments in lazily created lists. execute first collects the ids of live entries
 * (ghostedDate = 0) that match any request and passes them to Ghoster, and only then saves the new
 * entries. Before saving, the new entries are deduplicated through two hash-set wrappers, and
 * unique entries take precedence over matching non-unique ones. An updater may be executed only
 * once, because the session it receives also marks it as used.
 */
package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.ResourceInventoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.query.Query;

public class ResourceInventoryUpdater implements InventoryUpdater {
    private static final Logger log = Logger.getLogger(ResourceInventoryUpdater.class);

    /**
     * Each request list stays null until its first request, so every reader checks for null rather
     * than for an empty list.
     */
    private List<ResourceInventoryEntry> newUniqueEntries;
    private List<ResourceInventoryEntry> newEntries;
    private List<Removed> removed;
    private List<RemovedByResource> removedByResource;
    private List<RemovedByStatus> removedByStatus;
    private List<RemovedByComponent> removedByComponent;
    private List<RemovedByResourceAndComponent> removedByResourceAndComponent;

    /**
     * Set only by execute. A non-null value means the updater has already run, and every cached
     * query below is created from this session.
     */
    private Session session;
    /*
     * Queries to get IDs of live entries that are to be ghosted.
     */
    private Query<UUID> getRemovedIdsForNewUniqueEntryQuery;
    /**
     * Each query is built on first use and then reused, with its parameters reset on every call,
     * so a batch of requests creates at most one query per kind.
     */
    private Query<UUID> getRemovedIdsQuery;
    private Query<UUID> getRemovedIdsForResourceQuery;
    private Query<UUID> getRemovedIdsForStatusQuery;
    private Query<UUID> getRemovedIdsForComponentQuery;
    private Query<UUID> getRemovedIdsForResourceAndComponentQuery;
    
    /**
     * Records a removeEntry request. It matches live entries on resource, version and status, the
     * same key that a new non-unique entry uses.
     */
    private static class Removed {
        UUID resourceId;
        UUID versionId;
        String status;
        Removed(UUID resourceId, UUID versionId, String status) {
            super();
            this.resourceId = resourceId;
            this.versionId = versionId;
            this.status = status;
        }
    }

    /**
     * Records a request to remove every live entry of one resource, whatever its component,
     * version or status.
     */
    private static class RemovedByResource {
        UUID resourceId;
        RemovedByResource(UUID resourceId) {
            super();
            this.resourceId = resourceId;
        }
    }

    /**
     * Records a request keyed on resource, component and status, without version. This is the same
     * key a new unique entry uses.
     */
    private static class RemovedByStatus {
        UUID resourceId;
        UUID componentId;
        String status;
        RemovedByStatus(UUID resourceId, UUID componentId, String status) {
            super();
            this.resourceId = resourceId;
            this.status = status;
            this.componentId = componentId;
        }
    }
    /**
     * Records a request to remove every live entry of one component, across all resources.
     */
    private static class RemovedByComponent {
        
        RemovedByComponent(UUID componentId) {
            super();
            this.componentId = componentId;
        }
        
        UUID componentId;
    }

    /**
     * Records a request to remove live entries matching both a resource and a component, whatever
     * their version or status.
     */
    private static class RemovedByResourceAndComponent {
        UUID resourceId;
        UUID componentId;
        RemovedByResourceAndComponent(UUID resourceId, UUID componentId) {
            super();
            
            this.resourceId = resourceId;
            this.componentId = componentId;
        }
    }

    /**
     * Gives an entry value equality over component, version, resource and status, ignoring its
     * request id. A HashSet of wrappers can then spot entries that would duplicate each other.
     */
    static class ResourceEntryWrapper {
        protected final ResourceInventoryEntry entry;
        /**
         * Cached hash, where 0 means not yet computed. The cache assumes the wrapped entry's four
         * key fields do not change after the first hashCode call.
         */
        protected int hashCode;
        ResourceEntryWrapper(ResourceInventoryEntry entry) {
            this.entry = Objects.requireNonNull(entry);
        }

        public ResourceInventoryEntry getEntry() {
            return entry;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ResourceEntryWrapper) {
                ResourceInventoryEntry rhs = ((ResourceEntryWrapper) obj).getEntry();

                return Objects.equals(entry.getComponentId(), rhs.getComponentId())
                        && Objects.equals(entry.getVersionId(), rhs.getVersionId())
                        && Objects.equals(entry.getResourceId(), rhs.getResourceId())
                        && Objects.equals(entry.getStatus(), rhs.getStatus());
            }
            else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // If the computed hash happens to be 0, it is stored as 0, so the next call simply
            // computes it again. The result is the same, with no caching.
            int hash = hashCode;

            if (hash == 0) {
                hash = 17;
                hash = 31 * hash + Objects.hashCode(entry.getComponentId());
                hash = 31 * hash + Objects.hashCode(entry.getVersionId());
                hash = 31 * hash + Objects.hashCode(entry.getResourceId());
                hash = 31 * hash + Objects.hashCode(entry.getStatus());

                hashCode = hash;
            }

            return hash;
        }
    }

    /**
     * Leaves version out of the key, so two unique entries for the same resource, component and
     * status are equal even when their versions differ.
     */
    static class UniqueResourceEntryWrapper extends ResourceEntryWrapper {
        UniqueResourceEntryWrapper(ResourceInventoryEntry entry) {
            super(entry);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof UniqueResourceEntryWrapper) {
                ResourceInventoryEntry rhs = ((UniqueResourceEntryWrapper) obj).getEntry();

                return Objects.equals(entry.getComponentId(), rhs.getComponentId())
                        && Objects.equals(entry.getResourceId(), rhs.getResourceId())
                        && Objects.equals(entry.getStatus(), rhs.getStatus());
            }
            else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int hash = hashCode;

            if (hash == 0) {
                hash = 17;
                hash = 31 * hash + Objects.hashCode(entry.getComponentId());
                hash = 31 * hash + Objects.hashCode(entry.getResourceId());
                hash = 31 * hash + Objects.hashCode(entry.getStatus());

                hashCode = hash;
            }

            return hash;
        }
    }
    
    /**
     * Package-private, so instances are created within this package only.
     */
    ResourceInventoryUpdater() {
        super();
    }
    
    /**
     * Only buffers the entry; nothing touches the database until execute. At execute time it
     * causes any live entry with the same resource, component and status to be ghosted, whatever
     * its version.
     */
    public ResourceInventoryEntry addUniqueEntry(UUID resourceId, UUID componentId,
            UUID versionId, String status, UUID requestId) {
        ResourceInventoryEntry entry = new ResourceInventoryEntry(resourceId, componentId,
                versionId, status, requestId);
        if (newUniqueEntries == null) {
            newUniqueEntries = new ArrayList<>();
        }
        newUniqueEntries.add(entry);
        return entry;
    }
    
    /**
     * Buffers a plain entry. At execute time it ghosts live entries with the same resource,
     * version and status, and it is dropped if a unique entry has the identical four-field key.
     */
    public ResourceInventoryEntry addEntry(UUID resourceId, UUID componentId,
            UUID versionId, String status, UUID requestId) {
        ResourceInventoryEntry entry = new ResourceInventoryEntry(resourceId, componentId,
                versionId, status, requestId);
        if (newEntries == null) {
            newEntries = new ArrayList<>();
        }
        newEntries.add(entry);
        return entry;
    }
    
    /**
     * Buffers the removal only. Like every remove method, it adds to a list, so duplicate requests
     * are kept and simply query the same ids twice.
     */
    public void removeEntry(UUID resourceId, UUID versionId, String status) {
        if (removed == null) {
            removed = new ArrayList<>();
        }
        removed.add(new Removed(resourceId, versionId, status));
    }
    
    public void removeEntriesForResource(UUID resourceId) {
        if (removedByResource == null) {
            removedByResource = new ArrayList<>();
        }
        removedByResource.add(new RemovedByResource(resourceId));
    }
    
    public void removeEntriesWithStatusForResource(UUID resourceId, UUID componentId, String status) {
        if (removedByStatus == null) {
            removedByStatus = new ArrayList<>();
        }
        removedByStatus.add(new RemovedByStatus(resourceId, componentId, status));
    }
    
    public void removeEntriesForComponent(UUID componentId) {
        if (removedByComponent == null) {
            removedByComponent = new ArrayList<>();
        }
        removedByComponent.add(new RemovedByComponent(componentId));
    }
    
    public void removeEntriesForResourceAndComponent(UUID resourceId, UUID componentId) {
        if (removedByResourceAndComponent == null) {
            removedByResourceAndComponent = new ArrayList<>();
        }
        removedByResourceAndComponent.add(new RemovedByResourceAndComponent(resourceId, componentId));
    }
    
    @Override
    public void execute(Session session) {
        // Guards against running twice. A second call throws before touching the new session.
        if (this.session != null) {
            throw new IllegalStateException("Updater executed");
        }
        this.session = session;
        
        FlushMode oldFlushMode = session.getHibernateFlushMode();
        try {
            // Manual mode stops Hibernate from flushing automatically while the id queries and the
            // ghosting run. The previous mode is restored in the finally block even if a step
            // throws.
            session.setHibernateFlushMode(FlushMode.MANUAL);
            // Writes out changes already pending in the session, so the id queries below see them.
            session.flush();
            
            // Running the queries before any new entry is saved keeps the new entries themselves
            // out of the ids that get ghosted.
            Collection<UUID> ids = getRemovedResourceEntryIds();
            new Ghoster(log, ResourceInventoryEntry.class, ids, session).ghost();
        
            createInventoryEntries();
        }
        finally {
            session.setHibernateFlushMode(oldFlushMode);
        }
    }
    
    private Collection<UUID> getRemovedResourceEntryIds() {
        // A HashSet, so an id matched by several requests, for example a resource removal and a
        // status removal, is passed on only once.
        HashSet<UUID> ids = new HashSet<>();

        if (newUniqueEntries != null) {
            for (ResourceInventoryEntry e : newUniqueEntries) {
                ids.addAll(getRemovedIdsForNewUniqueEntry(e.getResourceUuid(), e.getComponentUuid(), e.getStatus()));
            }
        }

        if (newEntries != null) {
            for (ResourceInventoryEntry e : newEntries) {
                ids.addAll(getRemovedIds(e.getResourceUuid(), e.getVersionUuid(), e.getStatus()));
            }
        }

        if (removed != null) {
            for (Removed r : removed) {
                ids.addAll(getRemovedIds(r.resourceId, r.versionId, r.status));
            }
        }

        if (removedByResource != null) {
            for (RemovedByResource r : removedByResource) {
                ids.addAll(getRemovedIdsForResource(r.resourceId));
            }
        }

        if (removedByStatus != null) {
            for (RemovedByStatus r : removedByStatus) {
                ids.addAll(getRemovedIdsForStatus(r.resourceId, r.componentId, r.status));
            }
        }
        
        if (removedByComponent != null) {
            for (RemovedByComponent r : removedByComponent) {
                ids.addAll(getRemovedIdsForComponent(r.componentId));
            }
        }

        if (removedByResourceAndComponent != null) {
            for (RemovedByResourceAndComponent r : removedByResourceAndComponent) {
                ids.addAll(getRemovedIdsForResourceAndComponent(r.resourceId, r.componentId));
            }
        }

        return ids;
    }

    /**
     * Unique-entry variant: matches live entries of one resource, component and status, with any
     * version.
     */
    private List<UUID> getRemovedIdsForNewUniqueEntry(UUID resourceId, UUID componentId, String status) {
        Query<UUID> q = getRemovedIdsForNewUniqueEntryQuery;
        if (q == null) {
            getRemovedIdsForNewUniqueEntryQuery = q = session.createQuery(
                    "select e.id from ResourceInventoryEntry e where e.resourceId = :resourceId "
                    + "      and e.componentId = :componentId "
                    + "      and e.status = :status "
                    + "      and e.ghostedDate = 0",
                    UUID.class);
        }

        // Ids are bound as strings, so each UUID argument must be non-null, or toString throws a
        // NullPointerException.
        q.setParameter("resourceId", resourceId.toString());
        q.setParameter("componentId", componentId.toString());
        q.setParameter("status", status);

        return q.list();
    }

    private List<UUID> getRemovedIds(UUID resourceId, UUID versionId, String status) {
        Query<UUID> q = getRemovedIdsQuery;
        if (q == null) {
            getRemovedIdsQuery = q = session.createQuery(
                    "select e.id from ResourceInventoryEntry e where e.resourceId = :resourceId "
                    + "      and e.versionId = :versionId "
                    + "      and e.status = :status "
                    + "      and e.ghostedDate = 0",
                    UUID.class);
        }

        q.setParameter("resourceId", resourceId.toString());
        q.setParameter("versionId", versionId.toString());
        q.setParameter("status", status);

        return q.list();
    }

    /**
     * The widest resource query: every live entry of the resource, across components, versions and
     * statuses.
     */
    private List<UUID> getRemovedIdsForResource(UUID resourceId) {
        Query<UUID> q = getRemovedIdsForResourceQuery;
        if (q == null) {
            getRemovedIdsForResourceQuery = q = session.createQuery(
                    "select e.id from ResourceInventoryEntry e where e.resourceId = :resourceId "
                    + "      and e.ghostedDate = 0",
                    UUID.class);
        }

        q.setParameter("resourceId", resourceId.toString());
        return q.list();
    }

    private List<UUID> getRemovedIdsForStatus(UUID resourceId, UUID compId, String status) {
        Query<UUID> q = getRemovedIdsForStatusQuery;
        if (q == null) {
            getRemovedIdsForStatusQuery = q = session.createQuery(
                    "select e.id from ResourceInventoryEntry e where e.resourceId = :resourceId "
                    + "      and e.status = :status "
                    + "      and e.componentId = :componentId "
                    + "      and e.ghostedDate = 0",
                    UUID.class);
        }

        q.setParameter("resourceId", resourceId.toString());
        q.setParameter("componentId", compId.toString());
        q.setParameter("status", status);

        return q.list();
    }

    /**
     * Matches live entries of the component on every resource, so one request can return many ids.
     */
    private List<UUID> getRemovedIdsForComponent(UUID componentId) {
        Query<UUID> q = getRemovedIdsForComponentQuery;
        if (q == null) {
            getRemovedIdsForComponentQuery = q = session.createQuery(
                    "select e.id from ResourceInventoryEntry e where e.componentId = :componentId "
                    + "      and e.ghostedDate = 0",
                    UUID.class);
        }

        q.setParameter("componentId", componentId.toString());
        return q.list();
    }

    private List<UUID> getRemovedIdsForResourceAndComponent(UUID resourceId, UUID componentId) {
        Query<UUID> q = getRemovedIdsForResourceAndComponentQuery;
        if (q == null) {
            getRemovedIdsForResourceAndComponentQuery = q = session.createQuery(
                    "select e.id from ResourceInventoryEntry e where e.componentId = :componentId "
                    + "      and e.resourceId = :resourceId "
                    + "      and e.ghostedDate = 0",
                    UUID.class);
        }

        q.setParameter("componentId", componentId.toString());
        q.setParameter("resourceId", resourceId.toString());

        return q.list();
    }

    private void createInventoryEntries() {
        // entrySet holds what will be saved. uniqueSet holds unique entries under the full
        // four-field key, and is used only to detect non-unique entries that would duplicate them.
        Set<ResourceEntryWrapper> entrySet = new HashSet<>();
        Set<ResourceEntryWrapper> uniqueSet = new HashSet<>();

        if (newUniqueEntries != null) {
            for (ResourceInventoryEntry entry : newUniqueEntries) {
                // Unique entries are keyed without version. For example, two unique entries for
                // resource R, component C, status S with versions V1 and V2 are equal, so
                // HashSet.add keeps only the first one added.
                entrySet.add(new UniqueResourceEntryWrapper(entry));
                // The same unique entry is also registered under its full key, for example
                // R/C/V1/S, so that a plain entry R/C/V1/S is found below while a plain entry
                // R/C/V2/S is not.
                uniqueSet.add(new ResourceEntryWrapper(entry));
            }
        }

        if (newEntries != null) {
            for (ResourceInventoryEntry entry : newEntries) {
                ResourceEntryWrapper newEntry = new ResourceEntryWrapper(entry);

                // check for collision with unique items
                if (!uniqueSet.contains(newEntry)) {
                    // No unique entry has the same four fields, so the plain entry is kept. Plain
                    // entries that repeat each other still collapse to one through entrySet.
                    entrySet.add(newEntry);
                }
                else {
                    log.debug("Unique ResourceInventoryEntry collides with non-unique entry. Skipping creation on non-unique entry.");
                    log.debug(String.format("Colliding entry component ID: %s", entry.getComponentId()));
                    log.debug(String.format("Colliding entry version ID: %s", entry.getVersionId()));
                    log.debug(String.format("Colliding entry resource ID: %s", entry.getResourceId()));
                    log.debug(String.format("Colliding entry status: %s", entry.getStatus()));
                    log.debug(String.format("Colliding entry request ID: %s", entry.getRequestId()));
                }
            }
        }

        // Entries are saved in HashSet iteration order, not in the order they were added.
        for (ResourceEntryWrapper e : entrySet) {
            ResourceInventoryEntry entry = e.getEntry();
            session.save(entry);
            if (log.isDebugEnabled()) {
                log.debug("Saved new entry " + entry.getId());
            }
        }
    }
}
