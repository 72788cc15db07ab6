/*
 * Base class for callbacks that run when a workflow completes. Each listener carries a map of
 * string properties and a back-reference to its workflow, which
 * WorkflowImpl.addWorkflowEventListener sets when it registers the listener.
 */
package com.torrotix.air.workflow;

import java.io.Serializable;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public abstract class WorkflowEventListener
        implements Serializable {

    private static final long serialVersionUID = 0;

    private WorkflowImpl workflow;
    private Map<String, String> properties;

    protected WorkflowEventListener() {
        this.properties = new HashMap<String, String>();
    }

    protected String getProperty(String name) {
        return this.properties.get(name);
    }

    protected void removeProperty(String name) {
        this.properties.remove(name);
    }

    /**
     * A null value removes the key instead of storing it, so getProperty returns null both for a
     * missing key and for one that was set to null.
     */
    public void setProperty(String name, String value) {
        if (value == null) {
            this.properties.remove(name);
        }
        else {
            this.properties.put(name, value);
        }
    }

    public abstract void onCompleted(EventObject e);

    public WorkflowImpl getWorkflow() {
        return workflow;
    }

    public void setWorkflow(WorkflowImpl workflow) {
        this.workflow = workflow;
    }

}
