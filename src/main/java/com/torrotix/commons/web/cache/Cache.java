/*
 * Caches entities per HTTP session in three nested Hashtables, keyed by session, then concrete
 * entity class, then id. Every operation goes through getClassCache, which creates missing levels,
 * so even a read leaves empty tables for a session until removeSessionCache drops them. put
 * refuses an id that is already present, while replace overwrites it.
 */
package com.torrotix.commons.web.cache;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpSession;

public class Cache {
    private static Cache instance = new Cache();
    
    public static Cache getInstance() {
        return instance;
    }
    
    /**
     * Hashtable rejects null keys and values, so a null session or a null entity id raises
     * NullPointerException instead of being stored.
     */
    private Hashtable<HttpSession, Hashtable<Class<? extends AbstractEntity<?>>, Hashtable<Serializable, AbstractEntity<?>>>> cache;
    
    private Cache() {
        cache = new Hashtable<HttpSession, Hashtable<Class<? extends AbstractEntity<?>>,Hashtable<Serializable,AbstractEntity<?>>>>();
    }
    
    /**
     * Creates and stores the session-level and class-level tables on demand, so it never returns
     * null.
     */
    private synchronized Hashtable<Serializable, AbstractEntity<?>> getClassCache(HttpSession session, Class<? extends AbstractEntity<?>> objectClass) {
        Hashtable<Class<? extends AbstractEntity<?>>, Hashtable<Serializable, AbstractEntity<?>>> sessionCache = cache.get(session);
        if (sessionCache == null) {
            sessionCache = new Hashtable<Class<? extends AbstractEntity<?>>, Hashtable<Serializable, AbstractEntity<?>>>();
            cache.put(session, sessionCache);
        }
        Hashtable<Serializable, AbstractEntity<?>> classCache = sessionCache.get(objectClass);
        if (classCache == null) {
            classCache = new Hashtable<Serializable, AbstractEntity<?>>();
            sessionCache.put(objectClass, classCache);
        }
        return classCache;
    }
    
    @SuppressWarnings("unchecked")
    public synchronized void put(HttpSession session, AbstractEntity<?> object)
        throws CacheException {
        // The key is the runtime class, so a subclass instance is filed under its own class and is
        // not found by get with a superclass.
        Class<? extends AbstractEntity<?>> objectClass = (Class<? extends AbstractEntity<?>>) object.getClass();
        Hashtable<Serializable, AbstractEntity<?>> classCache = getClassCache(session, objectClass);
        Serializable objectId = object.getId();
        // For example, a second put of an entity of the same class with id 5 in the same session
        // throws CacheException, and the cached entity is kept.
        if (classCache.containsKey(objectId)) {
            throw new CacheException("Object of class " + objectClass.getCanonicalName() + " with id "
                + objectId + " is already cached in session " + session.getId());
        }
        classCache.put(objectId, object);
    }
    
    @SuppressWarnings("unchecked")
    public void replace(HttpSession session, AbstractEntity<?> object) {
        Class<? extends AbstractEntity<?>> objectClass = (Class<? extends AbstractEntity<?>>) object .getClass();
        Hashtable<Serializable, AbstractEntity<?>> classCache = getClassCache(session, objectClass);
        Serializable objectId = object.getId();
        // After the removal, the put below stores the new object under the same id, so the net
        // effect is an overwrite.
        if (classCache.containsKey(objectId)) {
            remove(session, object);
        }
        classCache.put(objectId, object);
    }
    
    public AbstractEntity<?> get(HttpSession session, Class<? extends AbstractEntity<?>> objectClass,
            Serializable id) {
        Hashtable<Serializable, AbstractEntity<?>> classCache = getClassCache(session, objectClass);
        // Returns null when this session has nothing cached for that class and id.
        return classCache.get(id);
    }
    
    public List<AbstractEntity<?>> getAll(HttpSession session, Class<? extends AbstractEntity<?>> objectClass) {
        Hashtable<Serializable, AbstractEntity<?>> classCache = getClassCache(session, objectClass);
        // The values are copied into a new list, so callers can change it without touching the
        // cache; the order is whatever the Hashtable yields.
        return new ArrayList<AbstractEntity<?>>(classCache.values());
    }
    
    
    public void remove(HttpSession session, Class<? extends AbstractEntity<?>> objectClass, Serializable id) {
        Hashtable<Serializable, AbstractEntity<?>> classCache = getClassCache(session, objectClass);
        classCache.remove(id);
    }
    
    @SuppressWarnings("unchecked")
    public void remove(HttpSession session, AbstractEntity<?> object) {
        Class<? extends AbstractEntity<?>> objectClass = (Class<? extends AbstractEntity<?>>) object.getClass();
        Serializable id = object.getId();
        remove(session, objectClass, id);
    }
    
    /**
     * Drops every class table for the session at once; later calls for the same session start
     * again with empty tables.
     */
    public void removeSessionCache(HttpSession session) {
        cache.remove(session);
    }
    
    @Override
    public String toString() {
        return cache.toString();
    }
}
