/*
 * Resolves a request parameter to an Application by UUID id or by name, or wraps an application
 * that is already loaded. The ApplicationFactory is taken from FactoryLookup for each instance.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ApplicationParam extends AbstractParam<Application> {
    private final ApplicationFactory applicationFactory = FactoryLookup.getApplicationFactory();
    
    public ApplicationParam(Application value) {
        super(value);
    }

    public ApplicationParam(final String param) throws WebApplicationException {
        super(param);
    }
    
    public ApplicationParam(final UUID uuid) throws WebApplicationException {
        // The UUID is turned into its string form so it follows the same parse path as a string
        // parameter.
        this(uuid.toString());
    }

    @Override
    protected Application parse(final String param) throws Throwable {
        return parseByIdThenName(this::attemptUUIDConversion,
                applicationFactory::getApplicationForId, applicationFactory::getApplicationForName,
                i18nMsg("No application for given name/id"));
    }

}
