/*
 * Resolves a ProcessWebhook from a parameter string, a UUID or a loaded instance, passing
 * parseByIdThenName only the process webhook factory's id lookup.
 */
package com.torrotix.ds.web.param.webhooks;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.webhooks.domain.ProcessWebhook;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ProcessWebhookParam extends AbstractParam<ProcessWebhook> {
    
    public ProcessWebhookParam(ProcessWebhook value) {
        super(value);
    }
    public ProcessWebhookParam(UUID param) throws WebApplicationException {
        // A null UUID throws NullPointerException before any lookup.
        this(param.toString());
    }
    public ProcessWebhookParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected ProcessWebhook parse(String param) throws Throwable {
        // No name lookup is passed.
        return parseByIdThenName(this::attemptUUIDConversion, 
            FactoryLookup.getProcessWebhookFactory()::getWebhookById, null,
            i18nMsg("No webhook for given id"));
    }
}
