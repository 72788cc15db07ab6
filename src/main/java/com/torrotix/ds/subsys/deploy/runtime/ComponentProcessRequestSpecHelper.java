/*
 * Reloads the entities behind a ComponentProcessRequestSpec from the IDs it stores, which reverses
 * the builder's computed fields. Each getter reads one ID from the spec kept by the
 * ProcessRequestSpecHelper superclass and asks the matching factory for the entity. Most getters
 * use the factories' without-security lookups, while the component process lookup runs as the
 * system user. Optional IDs give a null result without any factory call.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.UserFactory;

import java.util.UUID;

public class ComponentProcessRequestSpecHelper extends ProcessRequestSpecHelper<ComponentProcessRequestSpec> {

    private final ComponentFactory componentFactory;
    private final ComponentTemplateFactory componentTemplateFactory;
    private final ComponentProcessFactory compProcFactory;
    private final ResourceFactory resourceFactory;
    private final AgentFactory agentFactory;
    private final VersionFactory versionFactory;
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final UserLookupWrapper userLookupWrapper;
    
    /**
     * All eight factories and the user lookup wrapper are required. Each is stored and then
     * checked, so a null throws NullPointerException and no helper is returned.
     */
    ComponentProcessRequestSpecHelper(
            ComponentProcessRequestSpec spec,
            UserFactory userFactory,
            EnvironmentFactory environmentFactory,
            ComponentFactory componentFactory,
            ComponentTemplateFactory componentTemplateFactory,
            ComponentProcessFactory compProcFactory,
            ResourceFactory resourceFactory,
            AgentFactory agentFactory,
            VersionFactory versionFactory,
            DeployRuntimeFactory deployRuntimeFactory,
            UserLookupWrapper userLookupWrapper) {
        
        super(spec, userFactory, environmentFactory);
        
        this.componentFactory = componentFactory;
        if (componentFactory == null) {
            throw new NullPointerException();
        }
        
        this.componentTemplateFactory = componentTemplateFactory;
        if (componentTemplateFactory == null) {
            throw new NullPointerException();
        }
        
        this.compProcFactory = compProcFactory;
        if (compProcFactory == null) {
            throw new NullPointerException();
        }
        
        this.resourceFactory = resourceFactory;
        if (resourceFactory == null) {
            throw new NullPointerException();
        }
        
        this.agentFactory = agentFactory;
        if (agentFactory == null) {
            throw new NullPointerException();
        }
        
        this.versionFactory = versionFactory;
        if (versionFactory == null) {
            throw new NullPointerException();
        }
        
        this.deployRuntimeFactory = deployRuntimeFactory;
        if (deployRuntimeFactory == null) {
            throw new NullPointerException();
        }

        this.userLookupWrapper = userLookupWrapper;
        if (userLookupWrapper == null) {
            throw new NullPointerException();
        }
    }

    public Component getComponent() {
        UUID componentId = getSpec().getComponentId();
        return componentFactory.getComponentForIdWithoutSecurity(componentId);
    }
    
    /**
     * The lookup path is chosen from the spec. A draft is fetched by process id and version alone.
     * Otherwise, with a component id, the process is looked up on that component and, if it is not
     * found and a template id exists, on that template. With no component id it is fetched by
     * process id and version. For example, a non-draft spec whose process is not on component C
     * but is on C's template T returns the template's process, and with no template id it returns
     * null.
     */
    public ComponentProcess getCompProc() {
        
        ComponentProcessRequestSpec spec = getSpec();
        boolean draft = spec.isDraft();
        UUID compId = spec.getComponentId();
        UUID templateId = spec.getTemplateId();
        UUID compProcId = spec.getCompProcId();
        int compProcVersion = spec.getCompProcVersion();

        // The current user is swapped for the system user so the factory lookups run with system
        // rights. The finally block puts the previous user back even when a lookup throws.
        SecurityUser oldUser = userLookupWrapper.getUser();
        userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
        try {
            if (draft) {
                return compProcFactory.getDraftComponentProcessForId(compProcId, compProcVersion);
            } else {
                if (compId != null) {
                    ComponentProcess process = compProcFactory.getComponentProcessForId(compId, compProcId, compProcVersion);
                    if (process == null && templateId != null) {
                        ComponentTemplate template = componentTemplateFactory.getComponentTemplateForId(templateId);
                        process = compProcFactory.getComponentProcessForTemplateAndId(template, compProcId, compProcVersion);
                    }
                    return process;
                }
                else {
                    return compProcFactory.getComponentProcessForId(compProcId, compProcVersion);
                }
                
            }    
        }
        finally {
            userLookupWrapper.setUser(oldUser);
        }
        
    }
    
    public Resource getResource() {
        
        UUID resourceId = getSpec().getResourceId();
        return resourceFactory.getResourceForIdWithoutSecurity(resourceId);
    }
    
    public Agent getAgent() {
        
        UUID agentId = getSpec().getAgentId();
        return agentFactory.getAgentForIdWithoutSecurity(agentId);
    }

    /**
     * Returns null without calling the factory when the spec has no version id.
     */
    public Version getVersion() {
        
        UUID versionId = getSpec().getVersionId();
        if (versionId != null) {
            return versionFactory.getVersionForIdWithoutSecurity(versionId);
        }
        
        return null;
    }

    /**
     * Returns null when the spec has no parent application request id, as happens when no parent
     * application request was set on the builder.
     */
    public ApplicationProcessRequest getParentAppProcRequest() {

        UUID parentAppProcRequestId = getSpec().getParentAppProcRequestId();
        if (parentAppProcRequestId != null) {
            return deployRuntimeFactory.getApplicationProcessRequestWithoutSecurity(parentAppProcRequestId);
        }
        
        return null;
    }

}
