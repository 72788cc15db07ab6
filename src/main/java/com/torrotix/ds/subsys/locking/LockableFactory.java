/*
 * Creates and looks up Lockable rows and reports whether a lock is held, which it decides by
 * whether an acquired LockRequest exists for the name. LockManager calls it inside its
 * transactions to find or create a lock and to choose the lockables whose waiters can be served.
 */
package com.torrotix.ds.subsys.locking;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public class LockableFactory extends DatabaseFactory {

    public LockableFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    public Lockable createLockable(String lockName) {
        // Every new lockable gets one permit.
        Lockable result = new Lockable(lockName, 1);
        getSession().save(result);
        return result;
    }

    /**
     * Returns the distinct lockables that have at least one request but no acquired one. The
     * subquery collects lockables with an acquired request and the outer query keeps the rest, so
     * lockables with no requests at all never appear.
     */
    public List<Lockable> getAllUnlockedLockablesWithPendingLocks() {
        DetachedCriteria allLockedLockables = DetachedCriteria.forClass(LockRequest.class);
        allLockedLockables.add(Restrictions.eq("acquired", true));
        allLockedLockables.setProjection(Projections.distinct(Projections.property("lockable")));          

        Criteria criteria2 = getSession().createCriteria(LockRequest.class);
        criteria2.add(Subqueries.propertyNotIn("lockable", allLockedLockables));
        criteria2.setProjection(Projections.distinct(Projections.property("lockable")));          
        return criteria2.list();
    }


    /**
     * Returns null when no Lockable has that name; the unique lock_name constraint keeps
     * uniqueResult to at most one row.
     */
    public Lockable getLockableForName(String name) {
        Criteria criteria = getSession().createCriteria(Lockable.class);
        criteria.add(Restrictions.eq("lockName", name));
        return (Lockable) criteria.uniqueResult();
    }

    /**
     * Held means at least one acquired request exists for the name. One row is enough, so the
     * query stops after the first.
     */
    public boolean isLockableLocked(String lockName) {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        criteria.add(Restrictions.eq("acquired", true));
        criteria.createCriteria("lockable").add(Restrictions.eq("lockName", lockName));
        criteria.setMaxResults(1);
        return criteria.uniqueResult() != null;
    }

    public boolean isLockableLocked(Lockable lock) {
        return isLockableLocked(lock.getLockName());
    }
}
