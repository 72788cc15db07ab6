/*
 * Resolves a request parameter to a Component by UUID id or by name, or wraps a component that is
 * already loaded. It uses a ComponentFactory taken from FactoryLookup for each instance.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ComponentParam extends AbstractParam<Component> {
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();
    
    public ComponentParam(Component value) {
        super(value);
    }

    public ComponentParam(final UUID param) throws WebApplicationException {
        // Turns the UUID into a string and reuses the string constructor.
        this(param.toString());
    }
    
    public ComponentParam(final String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected Component parse(final String param) throws Throwable {
        return parseByIdThenName(this::attemptUUIDConversion,
                componentFactory::getComponentForId, componentFactory::getComponentForName,
                i18nMsg("No component for given name/id"));
    }
}
