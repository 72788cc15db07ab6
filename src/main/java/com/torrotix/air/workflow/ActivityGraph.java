/*
 * A tree of activities with one root: the definition a workflow runs. Setting the root attaches
 * the whole tree to this graph, so each activity can reach the root through its graph.
 */
package com.torrotix.air.workflow;

import java.io.Serializable;

public class ActivityGraph
implements Serializable {
    private static final long serialVersionUID = 1L;

    private Activity rootActivity;

    public ActivityGraph() {
    }

    public ActivityGraph(Activity rootActivity) {
        setRootActivity(rootActivity);
    }

    public Activity getRootActivity() {
        return rootActivity;
    }

    /**
     * Replaces the root; the old tree is detached from this graph and the new one attached.
     * @param rootActivity the new root, may be null
     */
    public void setRootActivity(Activity rootActivity) {
        if (this.rootActivity != null && this.rootActivity != rootActivity
                && this.rootActivity.getActivityGraph() == this) {
            this.rootActivity.setActivityGraph(null);
        }
        this.rootActivity = rootActivity;
        if (rootActivity != null) {
            rootActivity.setActivityGraph(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + rootActivity + "}";
    }
}
