/*
 * Hibernate post-insert hook that reports the id of each newly inserted ApplicationProcessRequest
 * to whichever tracer UDPerfTracerLookup currently holds. Other entity types are ignored.
 */
package com.torrotix.ds.perftrace;

import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;

import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.persister.entity.EntityPersister;

public class UDPerfTracerHibernateListener implements PostInsertEventListener {
    private static final long serialVersionUID = 1L;

    public void onPostInsert(PostInsertEvent event) {
        doPost(event.getEntity());
    }

    private void doPost(Object entity) {
        if (entity instanceof ApplicationProcessRequest) {
            ApplicationProcessRequest request = (ApplicationProcessRequest) entity;
            UDPerfTracerLookup.get().didCreateApplicationProcessRequest(request.getId());
        }
    }

    /**
     * Returning false tells Hibernate that this listener needs no post-commit handling, so it runs
     * on the insert itself.
     */
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        return false;
    }
}
