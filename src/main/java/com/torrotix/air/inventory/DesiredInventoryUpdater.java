/*
 * Collects pending desired-inventory changes in memory and applies them in one pass against a
 * Hibernate session. Callers queue new entries through addUniqueEntry and addEntry, and queue
 * removals through the removeEntry and removeEntries methods; nothing touches the database until
 * execute runs. execute turns every queued removal, plus every active row that a new entry
 * supersedes, into one set of IDs. It hands them to Ghoster to mark as ghosted, then saves the
 * deduplicated new entries. An instance can run execute only once, and the two count getters work
 * only after it has run.
 */
package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;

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

public class DesiredInventoryUpdater implements InventoryUpdater {
    private static final Logger log = Logger.getLogger(DesiredInventoryUpdater.class);

    
    
    /**
     * Entries queued by addUniqueEntry; null until the first one is added, and every reader checks
     * for null before iterating. Each one supersedes active rows for its component, environment,
     * role and status, whatever their version.
     */
    private List<DesiredInventoryEntry> newUniqueEntries;
    
    /**
     * Entries queued by addEntry; null until first use. Each one supersedes active rows with the
     * same environment, role, version and status. It is dropped at save time if a unique entry
     * shares its component, environment, role and status.
     */
    private List<DesiredInventoryEntry> newEntries;

    /**
     * Removal criteria queued by the four-argument removeEntry; getRemovedIds turns them into IDs
     * during execute.
     */
    private List<Removed> removed;
    
    /**
     * Entry IDs queued by removeEntry(UUID); they go to Ghoster as given, with no lookup query.
     */
    private List<UUID> removedById;
    
    private List<RemovedByComponent> removedByComponent;
    
    /**
     * Component and environment pairs whose active rows are all ghosted during execute.
     */
    private List<RemovedByComponentAndEnvironment> removedByComponentAndEnvironment;
    
    /**
     * Set by execute and never cleared, so it doubles as the executed flag: a second execute
     * throws, and the count getters throw while it is null. The cached queries below are created
     * against this session.
     */
    private Session session;

    /**
     * Each cached query is built the first time its getter runs and is reused with fresh
     * parameters on every later call within the same execute.
     */
    private Query<UUID> getRemovedIdsForNewUniqueEntryQuery;
    
    private Query<UUID> getRemovedIdsQuery;
    

    private Query<UUID> getRemovedIdsForComponentQuery;
    
    private Query<UUID> getRemovedIdsForComponentAndEnvironmentQuery;
    
    /**
     * Number of entries saved by createInventoryEntries, counted after duplicates are merged and
     * colliding non-unique entries are skipped.
     */
    private int createdCount;
    
    /**
     * Size of the ID set gathered for ghosting. An ID from removeEntry(UUID) whose row is already
     * ghosted or absent is still counted, even though Ghoster updates no row for it.
     */
    private int removedCount;
    
    
    
    /**
     * Class to hold removed entry data.
     */
    static class Removed {
        UUID environmentId;
        /**
         * May be null; getRemovedIds then binds a fixed marker string in place of the role.
         */
        UUID roleId;
        UUID versionId;
        String status;
        
        Removed(UUID environmentId, UUID roleId, UUID versionId, String status) {
            this.environmentId = environmentId;
            this.roleId = roleId;
            this.versionId = versionId;
            this.status = status;
        }
    }
    
    
    
    /**
     * Class to hold removed by component data.
     */
    private static class RemovedByComponent {
        UUID componentId;
        
        RemovedByComponent(UUID componentId) {
            this.componentId = componentId;
        }
    }
    
    
    
    /**
     * Class to hold removed by component and environment data.
     */
    private static class RemovedByComponentAndEnvironment {
        UUID componentId;
        UUID environmentId;
        
        public RemovedByComponentAndEnvironment(UUID componentId, UUID environmentId) {
            this.componentId = componentId;
            this.environmentId = environmentId;
        }
    }
    

    
    /**
     * Class to wrap an DesiredInventoryEntry to provide hashing.
     */
    static class DesiredEntryWrapper {
        
        
        protected final DesiredInventoryEntry entry;
        
        /**
         * Cached hash, where 0 means not yet computed; a hash that really works out to 0 is simply
         * recomputed on each call. The cache stays correct only while the entry's component,
         * version, environment, role and status do not change after the first hashCode call.
         */
        protected int hashCode;
        
        
        DesiredEntryWrapper(DesiredInventoryEntry entry) {
            this.entry = Objects.requireNonNull(entry);
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj instanceof DesiredEntryWrapper) {
                DesiredInventoryEntry rhs = ((DesiredEntryWrapper) obj).getEntry();
                
                    // Equal when all five identifying fields match, with nulls matching nulls
                    // through Objects.equals. Request ID and entity ID play no part, so matching
                    // entries queued by different requests merge into one.
                    return Objects.equals(entry.getComponentId(), rhs.getComponentId())
                        && Objects.equals(entry.getVersionId(), rhs.getVersionId())
                        && Objects.equals(entry.getEnvironmentId(), rhs.getEnvironmentId())
                        && Objects.equals(entry.getRoleId(), rhs.getRoleId())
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
                // The usual 17/31 polynomial over the same five fields that equals compares, so
                // equal wrappers always get equal hashes.
                hash = 17;
                hash = 31 * hash + Objects.hashCode(entry.getComponentId());
                hash = 31 * hash + Objects.hashCode(entry.getVersionId());
                hash = 31 * hash + Objects.hashCode(entry.getEnvironmentId());
                hash = 31 * hash + Objects.hashCode(entry.getRoleId());
                hash = 31 * hash + Objects.hashCode(entry.getStatus());
                hashCode = hash;
            }
            
            return hash;
        }
        

        public DesiredInventoryEntry getEntry() {
            return entry;
        }
    }
    
    
    
    /**
     * Class to wrap an DesiredInventoryEntry to provide hashing, 
     * where the version ID is not included.
     */
    static class UniqueDesiredEntryWrapper extends DesiredEntryWrapper {
        
        
        UniqueDesiredEntryWrapper(DesiredInventoryEntry entry) {
            super(entry);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof UniqueDesiredEntryWrapper) {
                DesiredInventoryEntry rhs = ((UniqueDesiredEntryWrapper) obj).getEntry();
                
                    // Version ID is left out, so two unique entries that differ only in version
                    // are equal. This lets a later unique entry replace an earlier one, and lets a
                    // non-unique entry be matched against unique ones on the other four fields.
                    return Objects.equals(entry.getComponentId(), rhs.getComponentId())
                        && Objects.equals(entry.getEnvironmentId(), rhs.getEnvironmentId())
                        && Objects.equals(entry.getRoleId(), rhs.getRoleId())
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
                // Same scheme as the parent, but without version ID, to agree with this class's
                // equals.
                hash = 17;
                hash = 31 * hash + Objects.hashCode(entry.getComponentId());
                hash = 31 * hash + Objects.hashCode(entry.getEnvironmentId());
                hash = 31 * hash + Objects.hashCode(entry.getRoleId());
                hash = 31 * hash + Objects.hashCode(entry.getStatus());
                hashCode = hash;
            }
            
            return hash;
        }
    }
    


    /**
     * Package-private, so only code in this package creates instances.
     */
    DesiredInventoryUpdater() {};
    
    
    
    /**
     * Adds a desired entry, which can only be collected for a component in an environment once.
     * @param environmentId the inventory environment ID
     * @param roleId the AT role ID
     * @param componentId the inventory component ID
     * @param versionId the AT version ID
     * @param status the status
     * @param requestId the requestID
     * @return The desired entry, not yet persisted
     */
    public DesiredInventoryEntry addUniqueEntry(UUID environmentId, UUID roleId, UUID componentId, UUID versionId, 
        String status, UUID requestId) {
        // The entry is built at once and returned so the caller can hold it, but it is saved only
        // when execute reaches createInventoryEntries.
        DesiredInventoryEntry entry = new DesiredInventoryEntry(environmentId, roleId, componentId, 
            versionId, status, requestId);
        
        // Lazy creation: a null list means no unique entries were queued.
        if (newUniqueEntries == null) {
            newUniqueEntries = new ArrayList<>();
        }
        
        newUniqueEntries.add(entry);
        return entry;
    }
    
    
    
    /**
     * Adds a desired entry, which can be collected for a component in an environment many times. Note
     * that this entry is skipped if it collides with a unique entry for the same component, 
     * environment, role and status.
     * @param environmentId the inventory environment ID
     * @param roleId the AT role ID
     * @param componentId the inventory component ID
     * @param versionId the AT version ID
     * @param status the status
     * @param requestId the requestID
     * @return The desired entry, not yet persisted
     */
    public DesiredInventoryEntry addEntry(UUID environmentId, UUID roleId, UUID componentId, UUID versionId, 
        String status, UUID requestId) {
        DesiredInventoryEntry entry = new DesiredInventoryEntry(environmentId, roleId, componentId, 
            versionId, status, requestId);
        
        if (newEntries == null) {
            newEntries = new ArrayList<>();
        }
        
        newEntries.add(entry);
        return entry;
    }

    
    
    /**
     * Removes a specific desired entry.
     * @param environmentId the ID of the environment, not null
     * @param roleId the ID of the role, can be null to match entries without a role
     * @param versionId the ID of the version, not null
     * @param status the status, not null
     */
    public void removeEntry(UUID environmentId, UUID roleId, UUID versionId, String status) {
        if (removed == null) {
            removed = new ArrayList<>();
        }
        
        // Only the criteria are stored. The matching IDs are looked up during execute, after its
        // flush, so the match reflects the rows present at that point.
        removed.add(new Removed(environmentId, roleId, versionId, status));
    }

    
    
    /**
     * Removes a specific desired entry.
     * @param entryId the ID of the desired entry
     */
    public void removeEntry(UUID entryId) {
        if (removedById == null) {
            removedById = new ArrayList<>();
        }
        
        // Duplicate IDs do no harm, since getRemovedResourceEntryIds merges everything into a
        // HashSet.
        removedById.add(entryId);
    }
    

    
    /**
     * Removes all entries for a component in any environment.
     * @param componentId the component's ID
     */
    public void removeEntriesForComponent(UUID componentId) {
        if (removedByComponent == null) {
            removedByComponent = new ArrayList<>();
        }
        
        removedByComponent.add(new RemovedByComponent(componentId));
    }

    
    
    /**
     * Removes all entries for a component within an environment.
     * @param componentId the component's ID
     * @param environmentId the environment's ID
     */
    public void removeEntriesForComponentAndEnvironment(UUID componentId, UUID environmentId) {
        if (removedByComponentAndEnvironment == null) {
            removedByComponentAndEnvironment = new ArrayList<>();
        }
        
        // Resolved during execute by getRemovedIdsForComponentAndEnvironment.
        removedByComponentAndEnvironment.add(new RemovedByComponentAndEnvironment(componentId, environmentId));
    }

    
    
    /**
     * Execute steps to ghost all removed entries and persist new entries.
     * @param session the hibernate session
     */
    @Override
    public void execute(Session session) {
        // One-shot guard. The field is set before any work starts, so even a run that fails cannot
        // be retried on the same instance.
        if (this.session != null) {
            throw new IllegalStateException("Updater executed");
        }
        
        this.session = session;
        
        // Kept so the finally block can restore the caller's flush mode whether ghosting or saving
        // throws or not.
        FlushMode oldFlushMode = session.getHibernateFlushMode();
        
        try {
            // MANUAL stops Hibernate from auto-flushing before each select and update issued
            // below. The explicit flush that follows pushes earlier pending changes once, so the
            // lookups see them.
            session.setHibernateFlushMode(FlushMode.MANUAL);
            
            // make sure any pending changes to the session get done
            session.flush();

            // Removals are resolved before any new entry is saved, so the select queries only
            // match rows that already existed, never the entries about to be created.
            Collection<UUID> ids = getRemovedResourceEntryIds();
            removedCount = ids.size();
            
            new Ghoster(log, DesiredInventoryEntry.class, ids, session).ghost();
            
            // These saves run under MANUAL flush mode and no flush follows them, so the inserts
            // stay pending in the session until it is flushed later.
            createInventoryEntries();
        }
        finally {
            session.setHibernateFlushMode(oldFlushMode);
        }
    }
    
    
    
    public int getCreatedCount() {
        if (session == null) {
            throw new IllegalStateException("Updater not executed");
        }
        
        return createdCount;
    }
    
    
    
    public int getRemovedCount() {
        if (session == null) {
            throw new IllegalStateException("Updater not executed");
        }
        
        return removedCount;
    }
    
    
    
    /**
     * Gathers the IDs of all desired inventory entries that should be ghosted.
     */
    private Collection<UUID> getRemovedResourceEntryIds() {
        // A HashSet, so an ID reached through several criteria is ghosted and counted once. For
        // example, a row matched both by a new unique entry and by removeEntriesForComponent.
        HashSet<UUID> ids = new HashSet<>();
        
        if (newUniqueEntries != null) {
            for (DesiredInventoryEntry e : newUniqueEntries) {
                // A new unique entry supersedes every active row for its component, environment,
                // role and status, in any version.
                ids.addAll(getRemovedIdsForNewUniqueEntry(e.getEnvironmentUuid(), e.getRoleUuid(), 
                    e.getComponentUuid(), e.getStatus()));
            }
        }
        
        if (newEntries != null) {
            for (DesiredInventoryEntry e : newEntries) {
                // A new non-unique entry supersedes only active rows with its exact environment,
                // role, version and status; this query does not filter on component.
                ids.addAll(getRemovedIds(e.getEnvironmentUuid(), e.getRoleUuid(), 
                    e.getVersionUuid(), e.getStatus()));
            }
        }
        
        if (removed != null) {
            for (Removed r : removed) {
                ids.addAll(getRemovedIds(r.environmentId, r.roleId, r.versionId, r.status));
            }
        }
        
        if (removedById != null) {
            // Added as given, with no check that the row exists or is still active.
            ids.addAll(removedById);
        }
        
        if (removedByComponent != null) {
            for (RemovedByComponent r : removedByComponent) {
                ids.addAll(getRemovedIdsForComponent(r.componentId));
            }
        }
        
        if (removedByComponentAndEnvironment != null) {
            for (RemovedByComponentAndEnvironment r : removedByComponentAndEnvironment) {
                ids.addAll(getRemovedIdsForComponentAndEnvironment(r.componentId, r.environmentId));
            }
        }
        
        return ids;
    }

    
    
    /**
     * Gathers the IDs of desired inventory entries that should be ghosted given a new unique entry.
     */
    @SuppressWarnings("null")
    private List<UUID> getRemovedIdsForNewUniqueEntry(UUID environmentId, UUID roleId, UUID componentId,
        String status) {
        // build the query
        Query<UUID> q = getRemovedIdsForNewUniqueEntryQuery;
        
        if (q == null) {
            String hql;
            // ghostedDate = 0 limits matches to active rows, so rows that are already ghosted are
            // never selected again.
            hql = "select e.id from DesiredInventoryEntry e "
                + "where e.componentId = :componentId "
                + "      and e.environmentId = :environmentId "
                + "      and e.status = :status "
                + "      and e.ghostedDate = 0"
                + "      and e.roleId = :roleId";
            
            q = session.createQuery(hql, UUID.class);
            getRemovedIdsForNewUniqueEntryQuery = q;
        }
        
        // IDs are bound as strings through toString, so a null componentId or environmentId throws
        // NullPointerException here; status is bound as it is.
        q.setParameter("componentId", componentId.toString());
        q.setParameter("environmentId", environmentId.toString());
        q.setParameter("status", status);
        // An HQL equality never matches a null column, so a null role is bound as a fixed marker
        // string instead. It then matches only rows whose roleId holds that same marker.
        if (roleId != null) {
            q.setParameter("roleId", roleId.toString());
        }
        else {
            q.setParameter("roleId", "TORROTIX_NULL");
        }
        
        return q.list();
    }
    
    
    
    /**
     * Gathers the IDs of desired inventory entries that should be ghosted given an 
     * environment, a role, a version and a status.
     */
    @SuppressWarnings("null")
    private List<UUID> getRemovedIds(UUID environmentId, UUID roleId, UUID versionId, String status) {
        // build the query
        Query<UUID> q = getRemovedIdsQuery;
        
        if (q == null) {
            String hql;
            hql = "select e.id from DesiredInventoryEntry e "
                + "where e.environmentId = :environmentId "
                + "      and e.versionId = :versionId "
                + "      and e.status = :status "
                + "      and e.ghostedDate = 0"
                + "      and e.roleId = :roleId";
            
            q = session.createQuery(hql, UUID.class);
            getRemovedIdsQuery = q;
        }
        
        // environmentId and versionId must be non-null because of toString, so callers of the
        // four-argument removeEntry must supply both.
        q.setParameter("environmentId", environmentId.toString());
        q.setParameter("versionId", versionId.toString());
        q.setParameter("status", status);
        if (roleId != null) {
            q.setParameter("roleId", roleId.toString());
        }
        else {
            q.setParameter("roleId", "TORROTIX_NULL");
        }
        
        return q.list();
    }

    
    
    /**
     * Gathers the IDs of desired inventory entries that should be ghosted given a component.
     */
    @SuppressWarnings("null")
    private List<UUID> getRemovedIdsForComponent(UUID componentId) {
        // build the query
        Query<UUID> q = getRemovedIdsForComponentQuery;
        
        if (q == null) {
            String hql;
            // Matches every active row of the component across all environments, roles, versions
            // and statuses.
            hql = "select e.id from DesiredInventoryEntry e "
                + "where e.componentId = :componentId "
                + "      and e.ghostedDate = 0";
            
            q = session.createQuery(hql, UUID.class);
            getRemovedIdsForComponentQuery = q;
        }
        
        q.setParameter("componentId", componentId.toString());
        
        return q.list();
    }
    
    
    
    /**
     * Gathers the IDs of desired inventory entries that should be ghosted given a component
     * and an environment.
     */
    @SuppressWarnings("null")
    private List<UUID> getRemovedIdsForComponentAndEnvironment(UUID componentId, UUID environmentId) {
        // build the query
        Query<UUID> q = getRemovedIdsForComponentAndEnvironmentQuery;
        
        if (q == null) {
            String hql;
            // Matches every active row of the component in this environment, across all roles,
            // versions and statuses.
            hql = "select e.id from DesiredInventoryEntry e "
                + "where e.componentId = :componentId "
                + "      and e.environmentId = :environmentId "
                + "      and e.ghostedDate = 0";
            
            q = session.createQuery(hql, UUID.class);
            getRemovedIdsForComponentAndEnvironmentQuery = q;
        }
        
        q.setParameter("componentId", componentId.toString());
        q.setParameter("environmentId", environmentId.toString());
        
        return q.list();
    }
    
    
    
    /**
     * Takes care of persisting all new entries.
     */
    private void createInventoryEntries() {
        // entrySet collects what will be saved; uniqueSet holds only the unique entries, so
        // non-unique ones can be checked against them.
        Set<DesiredEntryWrapper> entrySet = new HashSet<>();
        Set<DesiredEntryWrapper> uniqueSet = new HashSet<>();
        
        if (newUniqueEntries != null) {
            for (DesiredInventoryEntry entry : newUniqueEntries) {
                UniqueDesiredEntryWrapper entryWrapper = new UniqueDesiredEntryWrapper(entry);
                // HashSet.add keeps the existing element when an equal one is already present, so
                // removing it first makes the later unique entry win. For example, unique entries
                // for the same component, environment, role and status with versions v1 then v2
                // leave only v2 to be saved.
                entrySet.remove(entryWrapper);
                entrySet.add(entryWrapper);
                // uniqueSet only answers contains checks, so it makes no difference which of
                // several equal wrappers it keeps.
                uniqueSet.add(entryWrapper);
            }
        }
        
        if (newEntries != null) {
            for (DesiredInventoryEntry entry : newEntries) {
                DesiredEntryWrapper newEntry = new DesiredEntryWrapper(entry);

                // Wrapping the non-unique entry as a UniqueDesiredEntryWrapper compares it without
                // its version. For example, a non-unique entry at v3 is dropped if any unique
                // entry shares its component, environment, role and status, even one at v2.
                if (!uniqueSet.contains(new UniqueDesiredEntryWrapper(entry)) ) {
                    // Two non-unique entries that are equal in all five fields merge into one
                    // here.
                    entrySet.add(newEntry);
                }
                else {
                    log.debug("Unique DesiredInventoryEntry collides with non-unique entry. Skipping creation of non-unique entry.");
                    log.debug(String.format("Colliding entry component ID: %s", entry.getComponentId()));
                    log.debug(String.format("Colliding entry version ID: %s", entry.getVersionId()));
                    log.debug(String.format("Colliding entry environment ID: %s", entry.getEnvironmentId()));
                    log.debug(String.format("Colliding entry role ID: %s", entry.getRoleId()));
                    log.debug(String.format("Colliding entry status: %s", entry.getStatus()));
                    log.debug(String.format("Colliding entry request ID: %s", entry.getRequestId()));
                }
            }
        }
        
        // Counted after merging and skipping, so it equals the number of save calls below.
        createdCount = entrySet.size();
        
        for (DesiredEntryWrapper e : entrySet) {
            DesiredInventoryEntry entry = e.getEntry();
            // Entries are saved in HashSet iteration order, not in the order they were queued.
            session.save(entry);
            
            if (log.isDebugEnabled()) {
                log.debug("Saved new entry " + entry.getId());
            }
        }
    }
}
