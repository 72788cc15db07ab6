/*
 * The approval process of an environment, or of an environment template: the versioned workflow
 * that must complete before a deployment to the environment may run. It is stored under
 * applications/<application id>/environments/<environment id>/approvalProcess, or under the
 * template's path followed by /approvalProcess, and knows the id of its owner. A new one starts
 * with an empty activity graph.
 */
package com.torrotix.ds.subsys.task.domain.approval_process;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.process.AbstractPersistentProcess;

import java.util.UUID;

public class ApprovalProcess extends AbstractPersistentProcess {

    private static final long serialVersionUID = 1L;

    public static final String APPROVAL_PROCESS_NAME = "Approval Process";

    /**
     * Set for the approval process of an environment; filled in by the VC helper on restore.
     */
    UUID environmentId;

    /**
     * Set for the approval process of an environment template; filled in by the VC helper on
     * restore.
     */
    UUID environmentTemplateId;

    /**
     * An approval process read from storage; the VC helper fills in the rest.
     */
    ApprovalProcess(UUID id) {
        super(id);
        restoreName(APPROVAL_PROCESS_NAME);
    }

    /**
     * A new approval process for the environment.
     */
    ApprovalProcess(Environment environment) {
        super();
        restoreName(APPROVAL_PROCESS_NAME);
        this.environmentId = environment.getId();
        getPersistenceData().setPath("applications/" + environment.getApplication().getId()
                + "/environments/" + environment.getId() + "/approvalProcess");
    }

    /**
     * A new approval process for the environment template.
     */
    ApprovalProcess(EnvironmentTemplate environmentTemplate) {
        super();
        restoreName(APPROVAL_PROCESS_NAME);
        this.environmentTemplateId = environmentTemplate.getId();
        getPersistenceData().setPath(environmentTemplate.getPath() + "/approvalProcess");
    }

    public UUID getEnvironmentId() {
        return environmentId;
    }

    public UUID getEnvironmentTemplateId() {
        return environmentTemplateId;
    }

    /**
     * The environment this process belongs to, or null if it belongs to a template.
     */
    public Environment getEnvironment() {
        return environmentId == null ? null
            : FactoryLookup.getEnvironmentFactory().getEnvironmentForId(environmentId);
    }

    /**
     * The environment template this process belongs to, or null if it belongs to an environment.
     */
    public EnvironmentTemplate getEnvironmentTemplate() {
        return environmentTemplateId == null ? null
            : FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplateById(environmentTemplateId);
    }
}
