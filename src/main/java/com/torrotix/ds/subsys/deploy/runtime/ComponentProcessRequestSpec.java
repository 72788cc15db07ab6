/*
 * Immutable snapshot of a component process request that keeps only identifiers, flags and plain
 * values, not loaded entities. ComponentProcessRequestSpecBuilder.build resolves the entities and
 * passes their IDs to the package-private constructor. ComponentProcessRequestSpecHelper later
 * turns those IDs back into entities. The user, environment and property values are held by the
 * ProcessRequestSpec superclass.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.workflow.Continuation;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ComponentProcessRequestSpec extends ProcessRequestSpec {
    private final UUID componentId;
    private final UUID templateId;
    private final UUID compProcId;
    private final int compProcVersion;
    private final boolean draft;
    private final UUID resourceId;
    private final UUID agentId;
    private final UUID versionId;
    private final UUID parentAppProcRequestId;
    private final Continuation continuation;
    private final int depth;
    private final boolean approvalRequired;
    private final UUID parentWorkflowId;

    /**
     * Only componentId, processId, resourceId and agentId are required. A null for any of them
     * throws NullPointerException after the superclass has been set up, so no instance is
     * returned. templateId, versionId, parentAppProcRequestId, continuation and parentWorkflowId
     * may be null. depth is stored as given, and the builder has already rejected negative values.
     */
    ComponentProcessRequestSpec(String userId, UUID environmentId, Map<String, String> properties,
            Map<String, String> externalSecretProps, Set<String> secureProperties, 
            boolean shouldOverrideMaintenanceMode,
            UUID componentId, UUID templateId, UUID processId, int processVersion, 
            boolean draft, UUID resourceId, UUID agentId,
            UUID versionId, UUID parentAppProcRequestId, Continuation continuation, 
            int depth, boolean approvalRequired, UUID parentWorkflowId) {
        
        super(userId, environmentId, properties, externalSecretProps, secureProperties, shouldOverrideMaintenanceMode);
        
        this.componentId = componentId;
        if (componentId == null) {
            throw new NullPointerException();
        }
        this.templateId = templateId;
        
        compProcId = processId;
        if (processId == null) {
            throw new NullPointerException();
        }
        
        // The version and the draft flag together decide how the helper reloads the process. A
        // draft is looked up by process id and this version alone, while a non-draft is looked up
        // first through the component.
        compProcVersion = processVersion;
        this.draft = draft;
        
        this.resourceId = resourceId;
        if (resourceId == null) {
            throw new NullPointerException();
        }
        
        this.agentId = agentId;
        if (agentId == null) {
            throw new NullPointerException();
        }
        
        this.versionId = versionId;
        this.parentAppProcRequestId = parentAppProcRequestId;
        this.continuation = continuation;
        this.depth = depth;
        this.approvalRequired = approvalRequired;
        this.parentWorkflowId = parentWorkflowId;
    }

    public UUID getComponentId() {
        return componentId;
    }
    
    public UUID getTemplateId() {
        return this.templateId;
    }
    
    public UUID getCompProcId() {
        return compProcId;
    }
    
    public int getCompProcVersion() {
        return compProcVersion;
    }
    
    public boolean isDraft() {
        return draft;
    }
    
    public UUID getResourceId() {
        return resourceId;
    }
    
    public UUID getAgentId() {
        return agentId;
    }

    public UUID getVersionId() {
        return versionId;
    }
    
    public UUID getParentAppProcRequestId() {
        return parentAppProcRequestId;
    }
    
    public Continuation getContinuation() {
        return continuation;
    }
    
    public int getDepth() {
        return depth;
    }

    public boolean isApprovalRequired() {
        return approvalRequired;
    }

    public UUID getParentWorkflowId() {
        return parentWorkflowId;
    }

}
