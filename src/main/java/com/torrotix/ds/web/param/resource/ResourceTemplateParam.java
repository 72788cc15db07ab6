/*
 * Resolves a ResourceTemplate from a parameter string, handing the inherited parseByIdThenName a
 * UUID converter, an id lookup and a name lookup. Names are looked up within an optional
 * Application given through setApplication.
 */
package com.torrotix.ds.web.param.resource;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ResourceTemplateParam extends AbstractParam<ResourceTemplate> {
    
    /**
     * Read when the name lookup runs and passed on as is, so a null application reaches
     * getResourceTemplateForName unchanged.
     */
    private Application application = null;

    public ResourceTemplateParam(ResourceTemplate value) {
        super(value);
    }
    
    public ResourceTemplateParam(UUID id) {
        this(id.toString());
    }

    public ResourceTemplateParam(String param) throws WebApplicationException {
        super(param);
    }
    
    public void setApplication(Application application) {
        this.application = application;
    }

    @Override
    protected ResourceTemplate parse(String param) throws Throwable {
        // The template factory is fetched from FactoryLookup each time parse runs instead of being
        // kept in a field.
        return parseByIdThenName(this::attemptUUIDConversion, 
            FactoryLookup.getResourceTemplateFactory()::getResourceTemplateForId, n -> FactoryLookup.getResourceTemplateFactory().getResourceTemplateForName(n, application), 
            i18nMsg("No resource template with given id/name"));
    }
}
