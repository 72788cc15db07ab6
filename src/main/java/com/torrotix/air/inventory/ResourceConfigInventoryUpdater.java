/*
 * Queues resource configuration inventory changes and applies them in one execute call against a
 * Hibernate session. Each new entry supersedes the active entries with its resource and property
 * sheet path. Each removeEntriesForResource call supersedes all active entries of that resource.
 * The IDs from both are merged into one set and ghosted through Ghoster, and then the new entries
 * are saved. execute flushes pending changes, works in MANUAL flush mode and restores the previous
 * mode even on failure.
 */
package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.query.Query;

public class ResourceConfigInventoryUpdater implements InventoryUpdater {
    private static final Logger log = Logger.getLogger(ResourceConfigInventoryUpdater.class);

    
    
    /**
     * Null until the first addEntry. Nothing is merged, so entries queued twice for the same
     * resource and path are both saved.
     */
    private List<ResourceConfigInventoryEntry> newEntries;
    
    /**
     * Resources queued for full removal; null until removeEntriesForResource is first called.
     */
    private List<Removed> removed;

    /**
     * Set once by execute, which throws if it is already set; the two cached queries below are
     * created against it.
     */
    private Session session;

    /**
     * Built on first use and reused with new parameters for each entry or resource.
     */
    private Query<UUID> getRemovedIdsForNewEntryQuery;
    
    private Query<UUID> getRemovedIdsForResourceQuery;
    
    
    
    private static class Removed {
        UUID resourceId;
        
        Removed(UUID resourceId) {
            this.resourceId = resourceId;
        }
    }

    
    
    ResourceConfigInventoryUpdater() {};
    
    
    
    /**
     * Adds a resource config entry, replacing any existing one for the same resource and
     * property sheet path.
     * @param resourceId the inventory resource ID
     * @param propSheetPath the property sheet path
     * @param propSheetVersion the property sheet version
     * @param requestId the request ID
     * @return The resource config entry, not yet persisted
     */
    public ResourceConfigInventoryEntry addEntry(UUID resourceId, String propSheetPath, int propSheetVersion, UUID requestId) {
        ResourceConfigInventoryEntry entry = new ResourceConfigInventoryEntry(resourceId, propSheetPath, propSheetVersion, requestId);
        
        if (newEntries == null) {
            newEntries = new ArrayList<>();
        }
        
        newEntries.add(entry);
        
        return entry;
    }
    
    
    
    /**
     * Removes all resource config entries for the resource.
     * @param resourceId the resource's ID
     */
    public void removeEntriesForResource(UUID resourceId) {
        if (removed == null) {
            removed = new ArrayList<>();
        }
        
        removed.add(new Removed(resourceId));
    }

    
    
    /**
     * Execute steps to ghost all removed entries and persist new entries.
     * @param session the hibernate session
     */
    @Override
    public void execute(Session session) {
        // The guard is set before any work starts, so a failed run cannot be retried on this
        // instance either.
        if (this.session != null) {
            throw new IllegalStateException("Updater executed");
        }
        
        this.session = session;
        
        FlushMode oldFlushMode = session.getHibernateFlushMode();
        
        try {
            // MANUAL stops the lookups and updates from auto-flushing; the flush below pushes
            // earlier pending changes once, so the lookups see them.
            session.setHibernateFlushMode(FlushMode.MANUAL);
            
            // make sure any pending changes to the session get done
            session.flush();

            // Resolved before saving, so new entries cannot match their own lookups. A resource
            // that is both removed and given a new entry has its old rows ghosted, and the new
            // entry is still saved.
            Collection<UUID> ids = getRemovedResourceConfigEntryIds();
            
            new Ghoster(log, ResourceConfigInventoryEntry.class, ids, session).ghost();
            
            createResourceConfigEntries(newEntries);
        }
        finally {
            session.setHibernateFlushMode(oldFlushMode);
        }
    }
    
  
    
    /**
     * Gathers the IDs of all resource config entries that should be ghosted.
     */
    private Collection<UUID> getRemovedResourceConfigEntryIds() {
        // A HashSet, so a row matched both by a new entry and by a resource removal is ghosted
        // once.
        HashSet<UUID> ids = new HashSet<>();
        
        if (newEntries != null) {
            for (ResourceConfigInventoryEntry e : newEntries) {
                ids.addAll(getRemovedIdsForNewEntry(e));
            }
        }
        
        if (removed != null) {
            for (Removed r : removed) {
                ids.addAll(getRemovedIdsForResource(r.resourceId));
            }
        }
        
        return ids;
    }

    
    
    /**
     * Gathers the IDs of resource config entries that should be ghosted given a new entry.
     */
    @SuppressWarnings("null")
    private List<UUID> getRemovedIdsForNewEntry(ResourceConfigInventoryEntry entry) {
        // build the query
        Query<UUID> q = getRemovedIdsForNewEntryQuery;
        
        if (q == null) {
            String hql;
            hql = "select e.id from ResourceConfigInventoryEntry e "
                + "where e.resourceId = :resourceId "
                + "      and e.propSheetPath = :propSheetPath "
                + "      and e.ghostedDate = 0";
            
            q = session.createQuery(hql, UUID.class);
            getRemovedIdsForNewEntryQuery = q;
        }
        
        // Bound directly from the entry's getters. getRemovedIdsForResource instead binds
        // resourceId.toString(), so a null resourceId there throws NullPointerException.
        q.setParameter("resourceId", entry.getResourceId());
        q.setParameter("propSheetPath", entry.getPropSheetPath());
        
        return q.list();
    }
    
    
    
    /**
     * Gathers the IDs of resource config entries that should be ghosted given a resource ID.
     */
    @SuppressWarnings("null")
    private List<UUID> getRemovedIdsForResource(UUID resourceId) {
        // build the query
        Query<UUID> q = getRemovedIdsForResourceQuery;
        
        if (q == null) {
            String hql;
            hql = "select e.id from ResourceConfigInventoryEntry e "
                + "where e.resourceId = :resourceId "
                + "      and e.ghostedDate = 0";
            
            q = session.createQuery(hql, UUID.class);
            getRemovedIdsForResourceQuery = q;
        }
        
        q.setParameter("resourceId", resourceId.toString());
        
        return q.list();
    }

    

    /**
     * Takes care of persisting all new entries.
     */
    private void createResourceConfigEntries(List<ResourceConfigInventoryEntry> list) {
        if (list == null) {
            return;
        }
        
        for (ResourceConfigInventoryEntry e : list) {
            // Saved after ghosting and left unflushed under MANUAL mode until the session is
            // flushed later.
            session.save(e);
            
            if (log.isDebugEnabled()) {
                log.debug("Saved new entry " + e.getId());
            }
        }
    }
}
