/*
 * Resolves a request parameter to an ApplicationProcessRequest by UUID id only, or wraps a request
 * that is already loaded. It uses the DeployRuntimeFactory taken from FactoryLookup for each
 * instance.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ApplicationProcessRequestParam extends AbstractParam<ApplicationProcessRequest> {
    private final DeployRuntimeFactory deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
    
    public ApplicationProcessRequestParam(ApplicationProcessRequest value) {
        super(value);
    }
    
    public ApplicationProcessRequestParam(final String param) throws WebApplicationException {
        super(param);
    }
    
    public ApplicationProcessRequestParam(final UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }

    @Override
    protected ApplicationProcessRequest parse(final String param) throws Throwable {
        // Null is passed for the name lookup, so the id lookup on getApplicationProcessRequest is
        // the only one given, and the not-found message mentions only an id.
        return parseByIdThenName(this::attemptUUIDConversion, deployRuntimeFactory::getApplicationProcessRequest, 
                null, i18nMsg("No application process request for given id"));
    }

}
