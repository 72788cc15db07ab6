/*
 * Creates SecuredHandleFactoryPathAction instances that all share one SecuredHandleFactory, one
 * session-scoped cache from entity UUID to security resource ID supplier, and the entity factories
 * and user lookup that are resolved once when this factory is built. Every action gets its own
 * handle field, while the cache is shared by all of them.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.hibernate.SessionLocal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

class SecuredHandleFactoryPathActionFactory {
    private final SecuredHandleFactory securedHandleFactory;
    
    /**
     * Handed to every action, so handles built during the same session share suppliers for the
     * same entity UUID.
     */
    private final SessionLocal<Map<UUID, Supplier<String>>> id2secResIdCacheRef;
    
    private final AgentFactory agentFactory;
    private final ResourceFactory resourceFactory;
    private final EnvironmentTemplateFactory environmentTemplateFactory;
    private final EnvironmentFactory environmentFactory;
    private final ComponentTemplateFactory componentTemplateFactory;
    private final ComponentFactory componentFactory;
    private final ApplicationTemplateFactory applicationTemplateFactory;
    private final ApplicationFactory applicationFactory;
    private final UserLookupWrapper userLookupWrapper;
    
    SecuredHandleFactoryPathActionFactory() {
        securedHandleFactory = new SecuredHandleFactory();
        // The session local is tied to the UD transaction manager, so it is only active while that
        // manager has a session. The anonymous subclass gives each new value an empty HashMap.
        id2secResIdCacheRef = new SessionLocal<Map<UUID, Supplier<String>>>(
                UDTxManagerReference.INSTANCE) {
            @Override
            protected Map<UUID, Supplier<String>> initialValue() {
                return new HashMap<>();
            }
        };
        
        // Looked up once here; later changes to what FactoryLookup returns are not seen by actions
        // this factory creates.
        agentFactory = FactoryLookup.getAgentFactory();
        resourceFactory = FactoryLookup.getResourceFactory();
        environmentTemplateFactory = FactoryLookup.
                getEnvironmentTemplateFactory();
        environmentFactory = FactoryLookup.getEnvironmentFactory();
        componentTemplateFactory = FactoryLookup.getComponentTemplateFactory();
        componentFactory = FactoryLookup.getComponentFactory();
        applicationTemplateFactory = FactoryLookup.
                getApplicationTemplateFactory();
        applicationFactory = FactoryLookup.getApplicationFactory();
        userLookupWrapper = UserLookupWrapper.INSTANCE;
    }
    
    /**
     * Every call returns a new action whose handle starts out null, so actions for different paths
     * do not overwrite each other's result.
     */
    SecuredHandleFactoryPathAction create() {
        return new SecuredHandleFactoryPathAction(
                securedHandleFactory,
                id2secResIdCacheRef,
                agentFactory,
                resourceFactory,
                environmentTemplateFactory,
                environmentFactory,
                componentTemplateFactory,
                componentFactory,
                applicationTemplateFactory,
                applicationFactory,
                userLookupWrapper);
    }
}
