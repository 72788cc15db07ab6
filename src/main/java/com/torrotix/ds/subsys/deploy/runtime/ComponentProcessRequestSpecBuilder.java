/*
 * Collects the entities of a component process request in a mutable BuilderState and turns them
 * into an immutable ComponentProcessRequestSpec. The setters write straight into the state
 * returned by getState(). build() clones that state and runs validate() on the copy, which
 * resolves a missing agent, checks the required entities, execute permission and approvals, and
 * reduces the entities to the IDs and flags the spec stores. Because validation fills only the
 * copy, the builder's own state keeps just what the setters put there, and build() can be called
 * again after more setters.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.Map;
import java.util.UUID;

public class ComponentProcessRequestSpecBuilder extends
        ProcessRequestSpecBuilder {

    public void setComponent(Component component) {
        getState().component = component;
        if (component == null) {
            throw new NullPointerException();
        }
    }
    
    public void setCompProc(ComponentProcess compProc) {
        getState().compProc = compProc;
        if (compProc == null) {
            throw new NullPointerException();
        }
    }
    
    public void setResource(Resource resource) {
        getState().resource = resource;
        if (resource == null) {
            throw new NullPointerException();
        }
    }
    
    public void setAgent(Agent agent) {
        getState().agent = agent;
    }

    public void setVersion(Version version) {
        getState().version = version;
    }

    public void setParentAppProcRequest(ApplicationProcessRequest parentAppProcRequest) {
        getState().parentAppProcRequest = parentAppProcRequest;
    }

    /**
     * Entries are merged into the existing map rather than replacing it, so repeated calls
     * accumulate and a repeated key takes the later value. A null map throws before the state is
     * touched.
     */
    public void setExternalSecretProperties(Map<String, String> secretProps) {
        if (secretProps == null) {
            throw new NullPointerException();
        }

        BuilderState state = getState();
        state.externalSecretProps.putAll(secretProps);
    }
    
    public void setParentCompProcRequest(ComponentProcessRequest parentCompProcRequest) {
        getState().parentCompProcRequest = parentCompProcRequest;
    }

    /**
     * Workflow {@code Continuation} for the future async succeessful or failed {@code callback}.
     */
    public void setContinuation(Continuation continuation) {
        getState().continuation = continuation;
    }
    
    /**
     * Zero is accepted, and only a negative depth is rejected with IllegalArgumentException.
     */
    public void setDepth(int depthParam) {
        int depth = depthParam;
        
        if (depth < 0) {
            throw new IllegalArgumentException();
        }
        
        getState().depth = depth;
    }

    public void setParentWorkflowId(UUID parentWorkflowId) {
        getState().parentWorkflowId = parentWorkflowId;
    }
    
    public ComponentProcessRequestSpec build() {
        BuilderState state = getState().clone();
        state.validate();
        
        return new ComponentProcessRequestSpec(
                state.userId,
                state.environmentId, 
                state.properties, 
                state.externalSecretProps,
                state.secureProperties,
                state.overrideMaintenanceMode,
                state.componentId, 
                state.templateId,
                state.compProcId, 
                state.compProcVersion, 
                state.draft, 
                state.resourceId,
                state.agentId, 
                state.versionId,
                state.parentAppRequestId,
                state.continuation,
                state.depth,
                state.approvalRequired,
                state.parentWorkflowId);
    }

    /**
     * The cast in getState() expects the base builder's state to be the BuilderState created here.
     */
    @Override
    protected BuilderState createState() {
        return new BuilderState();
    }

    @Override
    protected BuilderState getState() {
        return (BuilderState) super.getState();
    }
    
    class BuilderState extends ProcessRequestSpecBuilder.BuilderState {
        
        Component component;
        ComponentProcess compProc;
        Resource resource;
        Agent agent;
        Version version;
        ApplicationProcessRequest parentAppProcRequest;
        ComponentProcessRequest parentCompProcRequest;
        Continuation continuation;
        int depth;
        UUID parentWorkflowId;
        
        boolean draft;
        boolean approvalRequired;
        UUID componentId;
        UUID templateId;
        UUID compProcId;
        int compProcVersion;
        UUID resourceId;
        UUID agentId;
        UUID versionId;
        UUID parentAppRequestId;

        BuilderState() {
            super();
        }

        /**
         * The order matters. The agent is resolved before the required-settings check, so a
         * resource that can resolve an agent satisfies that check. Permission checks run only once
         * resource and agent are known to be non-null. Computed fields come last, so every entity
         * they read has already been checked.
         */
        @Override
        protected void validate() {
            super.validate();
            resolveAgent();
            assertRequiredSettingsValid();
            assertExecutePermission();
            assertApprovalValid();
            setComputedFields();
        }

        @Override
        protected BuilderState clone() {
            return (BuilderState) super.clone();
        }
        
        /**
         * An explicitly set agent wins, and only when none was given is the resource asked to
         * resolve one. A null result is caught by the next check.
         */
        private void resolveAgent() {
            if (agent == null && resource != null) {
                agent = resource.resolveAgent();
            }
        }
        
        private void assertRequiredSettingsValid() {
            if (component == null) {
                throw new IllegalStateException("component is required");
            }
            if (compProc == null) {
                throw new IllegalStateException("component process is required");
            }
            if (resource == null) {
                throw new IllegalStateException("resource is required");
            }
            if (agent == null) {
                throw new IllegalStateException("agent or resolvable resource is required");
            }
        }
        
        /**
         * environment is inherited from the superclass state, and each of the three entities
         * checks execute permission on itself.
         */
        private void assertExecutePermission() {
            environment.assertExecute();
            resource.assertExecute();
            agent.assertExecute();
        }
        
        /**
         * Approval is required only for a top-level request in an environment that requires
         * approvals. A request with a parent application or component request never needs its own
         * approval. For example, with approvals on and parentAppProcRequest set, approvalRequired
         * is false and no approval is asserted. parentCompProcRequest is used only here and is not
         * carried into the spec.
         */
        private void assertApprovalValid() {
            approvalRequired = environment.isRequireApprovals() 
                    && parentAppProcRequest == null && parentCompProcRequest == null;
            
            if (approvalRequired) {
                DeployService.getInstance().assertApproval(environment);
            }
        }
        
        private void setComputedFields() {
            // A draft process is detected by its type, and this flag later steers the helper to
            // the draft lookup.
            draft = compProc instanceof DraftComponentProcess;
            
            componentId = component.getId();
            templateId = component.getTemplateId();
            compProcId = compProc.getId();
            compProcVersion = compProc.getPersistenceData().getRelativeVersion();
            resourceId = resource.getId();
            agentId = agent.getId();
            
            // Version and parent application request are optional. When either is absent,
            // versionId or parentAppRequestId is not assigned here and reaches the spec as it
            // stands in the state.
            if (version != null) {
                versionId = version.getId();
            }
            
            if (parentAppProcRequest != null) {
                parentAppRequestId = parentAppProcRequest.getId();
            }
        }
    }
}
