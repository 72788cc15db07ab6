/*
 * Marks entities of one mapped class as ghosted: it stamps ghostedDate with the current time, one
 * HQL update per ID, and touches only rows whose ghostedDate is still 0.
 */
package com.torrotix.air.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * Runs through a collection of IDs and marks the corresponding entities as ghosted,
 * using the provided Hibernate session.
 */
class Ghoster {
    private final Logger log;
    
    private final Class<?> entityClass;
    
    private final List<UUID> ids;
    
    private final Session session;
    
    
    
    Ghoster(Logger log, Class<?> entityClass, Collection<UUID> ids, Session session) {
        this.log = log;
        this.entityClass = entityClass;
        if (ids.isEmpty()) {
            this.ids = Collections.emptyList();
        }
        else {
            // The TreeSet drops duplicate IDs and sorts them in UUID order, so the updates always
            // run in the same ascending order.
            this.ids = new ArrayList<>(new TreeSet<>(ids));
        }
        this.session = session;
    }
    
    
    
    void ghost() {
        int updates = 0;
        
        if (!ids.isEmpty()) {
            Query<?> query = session.createQuery("update " + entityClass.getSimpleName() + " e "
                + "set e.ghostedDate = :ghostedDate where e.id = :id "
                + "      and e.ghostedDate = 0");
            
            for (UUID id : ids) {
                // The timestamp is read for each row, so rows ghosted in one call can get slightly
                // different ghostedDate values.
                query.setParameter("ghostedDate", System.currentTimeMillis());
                query.setParameter("id", id);
                // Counts only rows actually changed; an ID that is already ghosted or absent adds
                // 0.
                updates += query.executeUpdate();
                
                if (log.isDebugEnabled()) {
                    log.debug("Ghosted entity " + entityClass.getSimpleName() + ":" + id);
                }
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug(updates + " rows updated");
        }
    }
}
