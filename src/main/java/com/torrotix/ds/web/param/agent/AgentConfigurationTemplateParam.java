/*
 * Resolves a request parameter to an AgentConfigurationTemplate, or wraps one that is already
 * loaded. String input goes through parseByIdThenName with a UUID converter, the factory's id
 * lookup, its name lookup and a localized not-found message. The factory comes from FactoryLookup
 * unless the two-argument constructors inject one.
 */
package com.torrotix.ds.web.param.agent;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplate;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplateFactory;

import java.util.Objects;
import java.util.UUID;

public class AgentConfigurationTemplateParam extends AbstractParam<AgentConfigurationTemplate> {
    private final AgentConfigurationTemplateFactory factory;

    public AgentConfigurationTemplateParam(final String param) {
        this(FactoryLookup.getAgentConfigurationTemplateFactory(), param);
    }

    public AgentConfigurationTemplateParam(final AgentConfigurationTemplate temp) {
        this(FactoryLookup.getAgentConfigurationTemplateFactory(), temp);
    }
    
    /**
     * The UUID is turned into its string form, so it takes the same parse path as any string
     * parameter.
     */
    public AgentConfigurationTemplateParam(final UUID id) {
        this(id.toString());
    }

    public AgentConfigurationTemplateParam(final AgentConfigurationTemplateFactory factory, final String param) {
        super(param);
        // A null factory fails at construction rather than on the first parse.
        this.factory = Objects.requireNonNull(factory);
    }

    public AgentConfigurationTemplateParam(final AgentConfigurationTemplateFactory factory, final AgentConfigurationTemplate temp) {
       super(temp);
       this.factory = Objects.requireNonNull(factory); 
    }

    @Override
    protected AgentConfigurationTemplate parse(final String param) throws Throwable {
        // getFactory is called once for each method reference; the id lookup is the second
        // argument and the name lookup the third.
        return parseByIdThenName(this::attemptUUIDConversion, getFactory()::getById, 
                getFactory()::getByName, i18nMsg("No agent configuration template found for given name/id"));

    }

    private AgentConfigurationTemplateFactory getFactory() {
        return factory;
    }
}
