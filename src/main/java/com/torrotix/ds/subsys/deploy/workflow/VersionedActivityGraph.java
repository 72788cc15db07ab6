/*
 * The activity graph of a versioned process. It knows the process it belongs to, so the workflow
 * runtime can store a reference to the graph as the handle (path and version) of that process and
 * restore it later through VersionedActivityGraphRepo. A graph read from storage gets its process
 * set by the process's VC helper.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.ds.subsys.process.PersistentProcess;

public class VersionedActivityGraph extends ActivityGraph {

    private static final long serialVersionUID = 1L;

    private transient PersistentProcess process;

    public VersionedActivityGraph(Activity rootActivity) {
        super(rootActivity);
    }

    public VersionedActivityGraph(PersistentProcess process, Activity rootActivity) {
        super(rootActivity);
        this.process = process;
    }

    /**
     * @return the process this graph belongs to, or null before it is set
     */
    public PersistentProcess getProcess() {
        return process;
    }

    public void setProcess(PersistentProcess process) {
        this.process = process;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getRootActivity() + ", process="
            + (process == null ? null : process.getId()) + "}";
    }
}
