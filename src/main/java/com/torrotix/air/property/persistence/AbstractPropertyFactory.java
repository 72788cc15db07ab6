/*
 * Base class for property entity factories that read entities by ID from the database through a
 * transaction manager's Hibernate session, and by handle, path or commit from the version-control
 * session of the repository in PropertyConfiguration. Every version-control restore passes its
 * results through filterForRead, a hook that subclasses override to change entities or drop them
 * by returning null. Single and list restores keep nulls from the hook, while
 * restoreWithHandlesIntoMap and the path restores leave those entries out.
 */
package com.torrotix.air.property.persistence;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Repository;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public abstract class AbstractPropertyFactory<T extends AbstractEntity<UUID> & Persistent> {
    /**
     * Caps how many IDs go into one SQL IN clause in getEntitiesForIds.
     */
    private static final int MAX_QUERY_SIZE = 500;
    /**
     * transaction manager reference backing this factory
     */
    private final TxManagerReference txman;
    
    /**
     * Creates a PropertyFactory backed by UDTxManagerReference.INSTANCE.
     */
    protected AbstractPropertyFactory() {
        this(UDTxManagerReference.INSTANCE);
    }
    
    protected AbstractPropertyFactory(TxManagerReference txman) {
        this.txman = txman;
        
        // A null reference throws at construction time rather than on the first getDBSession call.
        if (txman == null) {
            throw new NullPointerException("Transaction Manager Reference must not be null.");
        }
    }
    
    protected Session getDBSession() {
        return txman.getSession();
    }
    
    
    /**
     * Throws IllegalArgumentException when the session finds no row, so callers never receive
     * null.
     */
    protected T getEntityForId(Class persistentClass, Object id, String typeName) {
        T result = null;
        result = (T) getDBSession().get(persistentClass, (Serializable)id);

        if (result == null) {
            throw new IllegalArgumentException("No " + typeName + " exists with ID " +
                    id + ".");
        }
        
        return result;
    }
    
    protected Map<UUID, T> getEntitiesForIds(Class persistentClass,
            List<UUID> ids, String typeName) {
        List<T> entities = new ArrayList<T>(ids.size());
        
        // Queries in batches: 1200 IDs run three queries of 500, 500 and 200, and an empty list
        // runs none and returns an empty map. The subList calls create views only, so the caller's
        // list is left unchanged.
        while (!ids.isEmpty()) {
            int split = Math.min(ids.size(), MAX_QUERY_SIZE);
            List<UUID> sublist = ids.subList(0, split);
            ids = ids.subList(split, ids.size());
            
            Criteria c = getDBSession().createCriteria(
                    persistentClass);
            c.add(Restrictions.in("id", 
                    sublist));
            
            entities.addAll(c.list());
        }

        // IDs with no row are simply missing from the map, and duplicate IDs end up as a single
        // entry.
        Map<UUID, T> result = new HashMap<UUID, T>();
        for (T t : entities) {
            result.put(t.getId(), t);
        }
        
        return result;
    }

    /**
     * Reads the repository at each call, so a repository set later in PropertyConfiguration is
     * picked up here.
     */
    protected com.torrotix.air.vc.Session getVCSession() {
        PropertyConfiguration config = PropertyConfiguration.getInstance();
        Repository repository = config.getRepository();
        return repository.getSession();
    }

    @SuppressWarnings("unchecked")
    protected T restore(Handle handle) {
        T result = null;
        result = (T) getVCSession().restore(handle);
        result = filterForRead(result);
        return result;
    }

    @SuppressWarnings("unchecked")
    protected List<T> restoreLatestWithPaths(List<String> paths) {
        List<T> result = null;
        result = (List<T>) (List<? extends Persistent>) getVCSession().restoreLatestWithPathsWithoutLatestVersionCount(paths);
        // The filtered list has the same size and order as the restored one, and any null the hook
        // returns stays in it.
        List<T> finRes = new ArrayList<T>(result.size());
        for (int i = 0; i < result.size(); i++) {
            finRes.add(filterForRead(result.get(i)));
        }
        return finRes;
    }

    @SuppressWarnings("unchecked")
    protected List<T> restoreWithHandles(List<Handle> handles) {
        List<T> result = null;
        result = (List<T>) (List<? extends Persistent>) getVCSession().restoreForHandlesIntoListWithoutLatestVersionCount(handles);
        List<T> finRes = new ArrayList<T>(result.size());
        for (int i = 0; i < result.size(); i++) {
            finRes.add(filterForRead(result.get(i)));
        }
        return finRes;
    }
    
    @SuppressWarnings("unchecked")
    protected Map<Handle, T> restoreWithHandlesIntoMap(Collection<Handle> handles) {
        Map<Handle, Persistent> result = null;
        result = getVCSession().restoreForHandlesIntoMapWithoutLatestVersionCount(handles);
        Map<Handle, T> finRes = new HashMap<Handle, T>(result.size());
        // Goes over the caller's handles and not the restored map, so a handle with nothing
        // restored, or whose entity the hook rejects, is left out.
        for (Handle handle : handles) {
            T t = filterForRead((T) result.get(handle));
            if (t != null) {
                finRes.put(handle, t);
            }
        }
        return finRes;
    }
    
    protected List<T> restoreAllInPath(Class<T> clazz, String path) {
        List<T> result = null;
        result = getVCSession().restoreAllInPath(clazz, path);
        result = filterListForRead(result);
        return result;
    }
    
    protected List<T> restoreAllInPathForCommit(Class<T> clazz, String path, Long commit) {
        List<T> result = null;
        result = getVCSession().restoreAllInPathForCommit(clazz, path, commit);
        result = filterListForRead(result);
        return result;
    }
    
    /**
     * This call will get the commit object with the given id.
     * @param commit the id of the commit to get
     * @return the Commit with that id
     */
    public Commit getCommit(Long commit) {
        return getVCSession().getCommit(commit);
    }
    
    protected int getVersionCount(Persistent p) {
        return getVCSession().getVersionCountForPersistent(p);

    }

    protected List<Commit> getCommits(Persistent p) {
        return getVCSession().getCommitsForPersistent(p);
    }
    
    /**
     * Default hook that returns the entity as it is; overrides return null to hide an entity from
     * callers.
     */
    protected T filterForRead(T result) {
        return result;
    }
    
    protected List<T> filterListForRead(List<T> result) {
        List<T> filteredResult = new ArrayList<T>();
        for (T singleResult : result) {
            // Calls the hook only to decide whether to keep an element, and the element added is
            // the one restored rather than what the hook returned.
            if (filterForRead(singleResult) != null) {
                filteredResult.add(singleResult);
            }
        }
        return filteredResult;
    }
}
