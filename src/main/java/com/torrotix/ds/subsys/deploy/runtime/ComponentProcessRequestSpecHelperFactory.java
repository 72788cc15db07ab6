/*
 * Builds a ComponentProcessRequestSpecHelper for a spec, taking every factory from the global
 * FactoryLookup and the shared UserLookupWrapper.INSTANCE, so callers supply only the spec. Each
 * call constructs a new helper, and nothing is cached.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;

public class ComponentProcessRequestSpecHelperFactory {

    public ComponentProcessRequestSpecHelper create(ComponentProcessRequestSpec spec) {
        
        return new ComponentProcessRequestSpecHelper(
                spec,
                FactoryLookup.getUserFactory(),
                FactoryLookup.getEnvironmentFactory(),
                FactoryLookup.getComponentFactory(),
                FactoryLookup.getComponentTemplateFactory(),
                FactoryLookup.getComponentProcessFactory(),
                FactoryLookup.getResourceFactory(),
                FactoryLookup.getAgentFactory(),
                FactoryLookup.getVersionFactory(),
                FactoryLookup.getDeployRuntimeFactory(),
                UserLookupWrapper.INSTANCE);
    }
}
