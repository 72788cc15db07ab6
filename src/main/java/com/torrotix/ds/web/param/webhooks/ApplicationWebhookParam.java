/*
 * Resolves an ApplicationWebhook from a parameter string or UUID, or wraps one already loaded;
 * only an id lookup is supplied to parseByIdThenName.
 */
package com.torrotix.ds.web.param.webhooks;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhook;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ApplicationWebhookParam extends AbstractParam<ApplicationWebhook> {
    
    public ApplicationWebhookParam(ApplicationWebhook value) {
        super(value);
    }
    public ApplicationWebhookParam(String param) throws WebApplicationException {
        super(param);
    }
    public ApplicationWebhookParam(UUID param) throws WebApplicationException {
        this(param.toString());
    }

    @Override
    protected ApplicationWebhook parse(String param) throws Throwable {
        // The name lookup slot is null, so the only lookup given is by id after UUID conversion.
        return parseByIdThenName(this::attemptUUIDConversion, 
                FactoryLookup.getApplicationWebhookFactory()::getWebhookById, null, 
                i18nMsg("No webhook for given id"));
    }
}
