/*
 * Represents the draft copy of a component process, stored under a draft/ path with the same id as
 * its source process. The id-and-name constructor restores a saved draft as clean and subject to
 * the duplicate-name check. The copying constructor takes the source's parent ids, name and
 * deleted flag and starts an empty versioned activity graph.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;

import java.util.UUID;

public class DraftComponentProcess extends AbstractComponentProcess implements ComponentProcess {

    private static final long serialVersionUID = -2468907018712029194L;

    private boolean isNew = true;

    protected DraftComponentProcess(UUID id, String name) {
        super(id);
        super.restoreName(name);
        getPersistenceData().setDirty(false);
        this.isNew = false;
    }

    protected DraftComponentProcess(ComponentProcess source) {
        super(source.getId());
        this.componentId = source.getComponentId();
        this.componentTemplateId = source.getComponentTemplateId();
        setName(source.getName(), true);
        // The path is built from the parent ids assigned just above, so those assignments must
        // come first or getProcessPath throws.
        getPersistenceData().setPath(getProcessPath());
        getPersistenceData().setDeleted(source.getPersistenceData().isDeleted());
        setActivityGraph(new VersionedActivityGraph(this, null));

        isNew = true; // a new draft skips the duplicate name check
    }

    @Override
    public String getProcessPath() {
        // A template parent takes precedence when both ids are set.
        if (componentTemplateId != null) {
            return "draft/componentTemplates/"+componentTemplateId+"/processes/"+getId();
        }
        if (componentId != null) {
            return "draft/components/"+componentId+"/processes/"+getId();
        }
        throw new IllegalStateException("Cannot have a process without a parent");
    }

    @Override
    public boolean doDuplicateNameCheck() {
        return isNew == false;
    }
}
