/*
 * Times workflow saves by hooking Hibernate's insert and update events. Before a WorkflowRecord is
 * inserted or updated, it calls willSaveWorkflow on the tracer from WorkflowPerfTracerLookup.
 * After the save, it calls didSaveWorkflow with the same record id. Entities of any other type
 * pass through without any call.
 */
package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.WorkflowPerfTracerLookup;
import com.torrotix.air.workflow.WorkflowRecord;

import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;

public class WorkflowPerfTraceHibernateListener
    implements PreInsertEventListener, PreUpdateEventListener,
        PostInsertEventListener, PostUpdateEventListener {
    
    private static final long serialVersionUID = 1L;

    
    public boolean onPreInsert(PreInsertEvent event) {
        doPre(event.getEntity());
        // Returning false lets the insert go ahead; under Hibernate's pre-event contract, true
        // would veto it.
        return false;
    }

    
    public boolean onPreUpdate(PreUpdateEvent event) {
        doPre(event.getEntity());
        // False again, so updates are never vetoed.
        return false;
    }
    

    public void onPostUpdate(PostUpdateEvent event) {
        doPost(event.getEntity());
    }

    
    public void onPostInsert(PostInsertEvent event) {
        doPost(event.getEntity());
    }

    
    /**
     * False: the listener asks for no post-commit-specific handling for any entity persister.
     */
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        return false;
    }

    
    private void doPre(Object entity) {
        if (entity instanceof WorkflowRecord) {
            WorkflowRecord record = (WorkflowRecord) entity;
            WorkflowPerfTracerLookup.get().willSaveWorkflow(record.getId());
        }
    }

    
    private void doPost(Object entity) {
        if (entity instanceof WorkflowRecord) {
            WorkflowRecord record = (WorkflowRecord) entity;
            WorkflowPerfTracerLookup.get().didSaveWorkflow(record.getId());
        }
    }
}
