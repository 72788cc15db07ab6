/*
 * Resolves a WebhookTemplate from a parameter string, handing parseByIdThenName a UUID converter
 * and the template factory's id and name lookups; unlike the two webhook parameters, templates can
 * also be found by name.
 */
package com.torrotix.ds.web.param.webhooks;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class WebhookTemplateParam extends AbstractParam<WebhookTemplate> {
    
    public WebhookTemplateParam(WebhookTemplate value) {
        super(value);
    }
    public WebhookTemplateParam(UUID param) throws WebApplicationException {
        this(param.toString());
    }
    public WebhookTemplateParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected WebhookTemplate parse(String param) throws Throwable {
        // Each method reference evaluates FactoryLookup.getWebhookTemplateFactory() when parse
        // builds it, so the factory is looked up twice per parse.
        return parseByIdThenName(this::attemptUUIDConversion, 
            FactoryLookup.getWebhookTemplateFactory()::getWebhookTemplateById, 
            FactoryLookup.getWebhookTemplateFactory()::getWebhookTemplateForName,
            i18nMsg("No webhook template for given name/id"));
    }
}
