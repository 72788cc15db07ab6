/*
 * Resolves a request parameter to an AgentMaintenanceTask by id only, or wraps a task that is
 * already loaded. The agent factory is looked up from FactoryLookup once per instance, when the
 * field is initialized.
 */
package com.torrotix.ds.web.param.agent;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentMaintenanceTask;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class AgentMaintenanceTaskParam extends AbstractParam<AgentMaintenanceTask> {
    private final AgentFactory agentFactory = FactoryLookup.getAgentFactory();

    public AgentMaintenanceTaskParam(final AgentMaintenanceTask value) {
        super(value);
    }

    public AgentMaintenanceTaskParam(final UUID param) throws WebApplicationException {
        this(param.toString());
    }

    public AgentMaintenanceTaskParam(final String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected AgentMaintenanceTask parse(final String param) throws Throwable {
        // Null stands in for the name lookup, so only getMaintenanceTask on a UUID is offered, and
        // the message speaks only of an ID.
        return this.parseByIdThenName(this::attemptUUIDConversion, agentFactory::getMaintenanceTask, null,
                i18nMsg("No agent maintenance task for given ID"));
    }
}
