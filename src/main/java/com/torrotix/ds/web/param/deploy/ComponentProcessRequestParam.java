/*
 * Resolves a request parameter to a ComponentProcessRequest by id only, and calls assertRead on it
 * before returning it. There is no UUID constructor, so callers pass a string or a request that is
 * already loaded.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;

import javax.ws.rs.WebApplicationException;

public class ComponentProcessRequestParam extends AbstractParam<ComponentProcessRequest> {

    public ComponentProcessRequestParam(ComponentProcessRequest value) {
        super(value);
    }
    
    public ComponentProcessRequestParam(final String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected ComponentProcessRequest parse(final String param) throws Throwable {
        // Null for the name lookup leaves the UUID path as the only one; the DeployRuntimeFactory
        // is fetched from FactoryLookup for this call.
        ComponentProcessRequest result = parseByIdThenName(this::attemptUUIDConversion, 
                getDeployRuntimeFactory()::getComponentProcessRequest, null, i18nMsg("No component process request for given id"));
        
        // Every request parsed from a string must pass the read check before it is returned.
        result.assertRead();
        
        return result;
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

}
