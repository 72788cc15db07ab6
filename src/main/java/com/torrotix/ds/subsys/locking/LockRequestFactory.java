/*
 * Queries and changes LockRequest rows through the current Hibernate session provided by
 * DatabaseFactory. LockManager uses it to create and delete requests, to find the oldest waiting
 * request for a name and to decide whether a new request can be granted at once.
 */
package com.torrotix.ds.subsys.locking;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class LockRequestFactory extends DatabaseFactory {

    public LockRequestFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    public LockRequest createLockRequest(UUID acquirer, Continuation failureContinuation, Continuation successContinuation,
            Lockable lockable) {
        // Saving into the session lets later queries in the same transaction see the request,
        // including the grant check.
        LockRequest result = new LockRequest(acquirer, failureContinuation, successContinuation, lockable);
        getSession().save(result);
        return result;
    }

    public void deleteLockRequest(LockRequest lock) {
        getSession().delete(lock);
    }
    
    public LockRequest getLockRequestForId(UUID id) {
        return getSession().get(LockRequest.class, id);
    }

    public List<LockRequest> getLockRequestsWithLocks() {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        criteria.add(Restrictions.eq("acquired", true));
        return criteria.list();
    }

    public List<LockRequest> getLockRequestsForAcquirer(UUID acquirer) {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        criteria.add(Restrictions.eq("acquirer", acquirer));
        return criteria.list();
    }

    public List<LockRequest> getLockRequestsForLockName(String lockName) {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        // Joins through the lockable association to filter on its lock name.
        criteria.createCriteria("lockable").add(Restrictions.eq("lockName", lockName));
        return criteria.list();
    }

    /**
     * Returns the waiting request with the smallest dateCreated for the name, or null when nothing
     * is waiting. Limiting the result to one row keeps uniqueResult from failing when several
     * requests wait.
     */
    public LockRequest getUnacquiredLockRequestForLockName(String lockName) {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        criteria.add(Restrictions.eq("acquired", false));
        criteria.createCriteria("lockable").add(Restrictions.eq("lockName", lockName));
        criteria.addOrder(Order.asc("dateCreated"));
        criteria.setMaxResults(1);
        return (LockRequest) criteria.uniqueResult();
    }

    public List<LockRequest> getLockRequestsForLockNameAndAcquirer(String lockName, UUID acquirer) {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        criteria.add(Restrictions.eq("acquirer", acquirer));
        criteria.createCriteria("lockable").add(Restrictions.eq("lockName", lockName));
        return criteria.list();
    }

    /**
     * True only when no other request of any state exists for the same lockable. Example: if one
     * acquired or one waiting request is already there, a newcomer gets false and queues behind it
     * instead of jumping ahead of a waiter.
     */
    public boolean isLockRequestImmediatelyGrantable(LockRequest request) {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        criteria.createCriteria("lockable").add(Restrictions.idEq(request.getLockable().getId()));
        criteria.add(Restrictions.not(Restrictions.idEq(request.getId())));
        criteria.setMaxResults(1);
        return criteria.uniqueResult() == null;
    }
}
