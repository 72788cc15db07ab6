/*
 * Resolves a request parameter to an ApplicationTemplate by UUID id or by name, or wraps a
 * template that is already loaded. By name it asks for the latest template with that name. The
 * factory is fetched from FactoryLookup on each call to getApplicationTemplateFactory.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ApplicationTemplateParam extends AbstractParam<ApplicationTemplate> {

    public ApplicationTemplateParam(ApplicationTemplate value) {
        super(value);
    }

    public ApplicationTemplateParam(final String param) throws WebApplicationException {
        super(param);
    }
    
    public ApplicationTemplateParam(final UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }

    @Override
    protected ApplicationTemplate parse(final String param) throws Throwable {
        // Each method reference evaluates getApplicationTemplateFactory when it is created, so the
        // factory is looked up twice per parse.
        return parseByIdThenName(this::attemptUUIDConversion,
                getApplicationTemplateFactory()::getApplicationTemplateById,
                getApplicationTemplateFactory()::getLatestApplicationTemplateForName,
                i18nMsg("No Application template for given name/id"));
    }
    
    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }

}
