/*
 * Resolves a request parameter to a ComponentTemplate by UUID id or by name, or wraps a template
 * that is already loaded. It uses a ComponentTemplateFactory taken from FactoryLookup for each
 * instance.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ComponentTemplateParam extends AbstractParam<ComponentTemplate> {
    private final ComponentTemplateFactory componentTemplateFactory = FactoryLookup.getComponentTemplateFactory();
    
    public ComponentTemplateParam(ComponentTemplate value) {
        super(value);
    }
    
    public ComponentTemplateParam(final String param) throws WebApplicationException {
        super(param);
    }
    
    public ComponentTemplateParam(final UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }

    @Override
    protected ComponentTemplate parse(final String param) throws Throwable {
        // Unlike ApplicationTemplateParam, the name lookup here is getComponentTemplateForName
        // rather than a latest-template lookup.
        return parseByIdThenName(this::attemptUUIDConversion, 
                componentTemplateFactory::getComponentTemplateForId, 
                componentTemplateFactory::getComponentTemplateForName, 
                i18nMsg("No component template for given name/id"));
    }

}
