/*
 * Queues environment property inventory entries and applies them in one execute call against a
 * Hibernate session. For each queued entry it ghosts every active entry with the same component
 * and environment, then saves the queued entries. execute flushes pending work and switches to
 * MANUAL flush mode first. It gathers IDs through a lazily built, reused query, passes them to
 * Ghoster, saves, and restores the caller's flush mode even on failure.
 */
package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.query.Query;

public class EnvironmentPropertyInventoryUpdater implements InventoryUpdater {
    private static final Logger log = Logger.getLogger(EnvironmentPropertyInventoryUpdater.class);

    
    
    /**
     * Null until addEntry is first called, and both the ID gathering and the save step treat null
     * as nothing to do. Nothing is merged, so two queued entries for the same component and
     * environment are both saved.
     */
    private List<EnvironmentPropertyInventoryEntry> newEntries;    
    
    /**
     * Set once by execute, so a second execute throws; the cached query is created against this
     * session.
     */
    private Session session;

    /**
     * Built on first use and reused with new parameters for each queued entry.
     */
    private Query<UUID> getRemovedIdsForNewEntryQuery;
    
    
    
    EnvironmentPropertyInventoryUpdater() {};
    
    
    
    /**
     * Adds an environment property entry for a component in an environment, replacing any
     * existing one for the same component and environment.
     * @param environmentId the inventory environment ID
     * @param componentId the inventory component ID
     * @param propertyVersion the property version
     * @param requestId the requestID
     * @return The environment property entry, not yet persisted
     */
    public EnvironmentPropertyInventoryEntry addEntry(UUID environmentId, UUID componentId, int propertyVersion, UUID requestId) {
        
        EnvironmentPropertyInventoryEntry entry = new EnvironmentPropertyInventoryEntry(environmentId, componentId, propertyVersion, requestId);
        
        if (newEntries == null) {
            newEntries = new ArrayList<EnvironmentPropertyInventoryEntry>();
        }
        
        newEntries.add(entry);
        
        return entry;
    }
    
    /**
     * Execute steps to ghost all removed entries and persist new entries.
     * @param session the hibernate session
     */
    @Override
    public void execute(Session session) {
        if (this.session != null) {
            throw new IllegalStateException("Updater executed");
        }
        
        this.session = session;
        
        FlushMode oldFlushMode = session.getHibernateFlushMode();
        
        try {
            // MANUAL keeps the select and update queries from auto-flushing; the flush just below
            // applies earlier pending changes once, so the lookup sees them.
            session.setHibernateFlushMode(FlushMode.MANUAL);
            
            // make sure any pending changes to the session get done
            session.flush();

            // Gathered before anything is saved, so a new entry can never match its own lookup.
            Collection<UUID> ids = getRemovedEnvironmentPropertyEntryIds();
            
            new Ghoster(log, EnvironmentPropertyInventoryEntry.class, ids, session).ghost();
            
            createEnvironmentPropertyEntries(newEntries);
        }
        finally {
            session.setHibernateFlushMode(oldFlushMode);
        }
    }
    
    
  
    /**
     * Gathers the IDs of all environment property entries that should be ghosted.
     */
    private Collection<UUID> getRemovedEnvironmentPropertyEntryIds() {
        HashSet<UUID> ids = new HashSet<UUID>();
        
        // Returning an empty set is enough, because Ghoster runs no update for an empty
        // collection.
        if(newEntries == null) {
            // nothing added, so nothing to ghost
            return ids;
            
        }
        for (EnvironmentPropertyInventoryEntry e : newEntries) {
            ids.addAll(getRemovedIdsForNewEntry(e));
        }
        
        return ids;
    }

    
    
    /**
     * Gathers the IDs of environment property entries that should be ghosted given a new entry.
     */
    @SuppressWarnings("null")
    private List<UUID> getRemovedIdsForNewEntry(EnvironmentPropertyInventoryEntry entry) {
        // build the query
        Query<UUID> q = getRemovedIdsForNewEntryQuery;
        
        if (q == null) {
            String hql;
            hql = "select e.id from EnvironmentPropertyInventoryEntry e "
                + "where e.componentId = :componentId "
                + "      and e.environmentId = :environmentId "
                + "      and e.ghostedDate = 0";
            
            q = session.createQuery(hql, UUID.class);
            getRemovedIdsForNewEntryQuery = q;
        }
        
        // Bound straight from the entry's getters, with no toString conversion.
        q.setParameter("componentId", entry.getComponentId());
        q.setParameter("environmentId", entry.getEnvironmentId());
        
        return q.list();
    }
    
    
    /**
     * Takes care of persisting all new entries.
     */
    private void createEnvironmentPropertyEntries(List<EnvironmentPropertyInventoryEntry> list) {
        if (list == null) {
            return;
        }
        
        for (EnvironmentPropertyInventoryEntry e : list) {
            // Saved under MANUAL flush mode with no flush afterwards, so the inserts stay pending
            // until the session is flushed later.
            session.save(e);
            
            if (log.isDebugEnabled()) {
                log.debug("Saved new entry " + e.getId());
            }
        }
    }
}
