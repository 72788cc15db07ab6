/*
 * A WorkflowRuntimeStore that passes its transaction manager to the superclass and overrides stop,
 * so the superclass's stop logic never runs.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.workflow.persistence.WorkflowRuntimeStore;
import com.torrotix.persistence.hibernate.TxManager;

public class UDWorkflowRuntimeStore extends WorkflowRuntimeStore {
    public UDWorkflowRuntimeStore(TxManager txman) {
        super(txman);
    }

    @Override
    public void stop() {
        // method intentionally made to be a no-op
    }
}
