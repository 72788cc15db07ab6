/*
 * Resolves a request parameter into a DeploymentRequest. The string form goes to parseByIdThenName
 * with a UUID converter and the deploy runtime factory's id lookup. Null is passed where the other
 * converters pass a name lookup, so id-shaped input is the only input with a lookup path. A found
 * request is returned only after its root request passes assertReadEnvironment.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

/**
 * Converter for a Deployment Request Param
 */
public class DeploymentRequestParam extends AbstractParam<DeploymentRequest> {
    
    public DeploymentRequestParam(DeploymentRequest value) {
        super(value);
    }


    public DeploymentRequestParam(String param) throws WebApplicationException {
        super(param);
    }
    
    public DeploymentRequestParam(UUID id) {
        // A UUID is turned into its string form, so it takes the same parse path as text input.
        this(id.toString());
    }

    
    @Override
    protected DeploymentRequest parse(String param) throws Throwable {
        final DeploymentRequest result = parseByIdThenName(
                this::attemptUUIDConversion,
                getDeployRuntimeFactory()::getDeploymentRequest,
                null,
                i18nMsg("No deployment request for given id"));
        // The check runs on the root request, not on the request found, so a child request is
        // gated by its root's environment check.
        result.getRootRequest().assertReadEnvironment();
        return result;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

}
