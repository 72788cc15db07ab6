/*
 * Resolves a request parameter to an Agent by trying three lookups in order: a UUID id, the agent
 * name, then an AgentId endpoint id. It throws a not-found error when all three come back null.
 * Callers may chain fetch to add fetch hints, which are passed to whichever factory getter runs
 * during parse. The factory is taken from FactoryLookup unless the package-private constructors
 * inject one.
 */
package com.torrotix.ds.web.param.agent;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang3.StringUtils;

public class AgentParam extends AbstractParam<Agent> {
    private final AgentFactory agentFactory;

    /**
     * Stays null until fetch is first called; duplicate hints are kept, and each one is passed to
     * the getter in the order it was added.
     */
    private List<AgentFactory.AgentFetchHint> fetches;
    
    public AgentParam(final Agent value) {
        this(value, FactoryLookup.getAgentFactory());
    }

    public AgentParam(final UUID param) throws WebApplicationException {
        this(param.toString());
    }

    public AgentParam(final String param) throws WebApplicationException {
        this(param, FactoryLookup.getAgentFactory());
    }
    
    AgentParam(final String param, final AgentFactory agentFactory) throws WebApplicationException {
        super(param);
        this.agentFactory = Objects.requireNonNull(agentFactory);
    }

    AgentParam(final Agent value, final AgentFactory agentFactory) throws WebApplicationException {
       super(value);
       this.agentFactory = Objects.requireNonNull(agentFactory);
    }
    
    /**
     * Returns this for chaining; the hints are read only by getById, getByName and
     * getByEndpointId.
     */
    public AgentParam fetch(AgentFactory.AgentFetchHint hint) {
        if (fetches == null) {
            fetches = new ArrayList<>();
        }
        
        fetches.add(hint);
        
        return this;
    }

    @Override
    protected Agent parse(final String param) throws Throwable {
        // Works from getOriginalParam rather than the param argument.
        String input = getOriginalParam();
        UUID id;
        Agent result = null;
        // A string that converts to a UUID is tried as an id first. If no agent has that id, the
        // name lookup below still runs.
        if ((id = attemptUUIDConversion(input)) != null) {
            result = getById(id);
        }
        
        // StringUtils.isNotEmpty is false for null and "", so empty input never reaches the name
        // lookup.
        if (result == null && StringUtils.isNotEmpty(input)) {
            result = getByName(input);
        }
        
        AgentId endpointId;
        // The input is checked against AgentId's format, and tried as an endpoint id, only after
        // both the id and the name lookups have failed.
        if (result == null && (endpointId = attemptAgentIdConversion(input)) != null) {
            result = getByEndpointId(endpointId);
        }
        
        if (result == null) {
            throwParamNotFoundException(i18nMsg("No agent for given name/endpoint/id"), input);
        }
        
        return result;
    }
    
    protected AgentId attemptAgentIdConversion(final String input) {
        if (!AgentId.isAgentId(input))
            return null;
        
        return new AgentId(input);
    }
    
    protected Agent getById(final UUID id) {
        // Only the id getter is set to nullIfNotFound; the name and endpoint getters are used as
        // the factory returns them.
        AgentFactory.AgentByIdGetter getter = agentFactory.byId(id).nullIfNotFound();
        if (fetches != null) {
            fetches.forEach(getter::fetch);
        }
        
        return getter.get();
    }
    
    protected Agent getByEndpointId(final AgentId endpointId) {
        AgentFactory.AgentByAgentIdGetter getter = agentFactory.byAgentId(endpointId);
        if (fetches != null) {
            fetches.forEach(getter::fetch);
        }
        
        return getter.get();
    }
    
    protected Agent getByName(final String name) {
        AgentFactory.AgentByNameGetter getter = agentFactory.byName(name);
        if (fetches != null) {
            fetches.forEach(getter::fetch);
        }
        
        return getter.get();
    }
}
