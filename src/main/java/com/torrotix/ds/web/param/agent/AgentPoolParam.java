/*
 * Resolves a request parameter to an AgentPool by UUID id or by name, or wraps a pool that is
 * already loaded. The agent pool factory is taken from FactoryLookup when each instance is
 * created.
 */
package com.torrotix.ds.web.param.agent;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class AgentPoolParam extends AbstractParam<AgentPool> {
    private final AgentPoolFactory agentPoolFactory = FactoryLookup.getAgentPoolFactory();
    
    public AgentPoolParam(final AgentPool value) {
        super(value);
    }

    public AgentPoolParam(final UUID param) throws WebApplicationException {
        this(param.toString());
    }

    public AgentPoolParam(final String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected AgentPool parse(final String param) throws Throwable {
        // The pool factory's id lookup and name lookup follow the UUID converter as the second and
        // third arguments.
        return this.parseByIdThenName(this::attemptUUIDConversion, agentPoolFactory::getAgentPoolForId, agentPoolFactory::getAgentPoolForName,
                i18nMsg("No agent pool for given name/id"));
    }
}
