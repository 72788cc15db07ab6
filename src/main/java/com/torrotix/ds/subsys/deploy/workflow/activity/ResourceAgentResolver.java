/*
 * Maps a resource to the agent that should run work for it. A resource's root agent, or failing
 * that its root agent pool, selects an AgentResolver. Each AgentResolver is cached by the agent or
 * pool id, so repeated calls for resources that share a root reuse the same resolver and its
 * state. The object is serializable: the resolver cache is kept, and the factory used to build new
 * resolvers is rebuilt after reading.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.persistence.IDGenerator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ResourceAgentResolver implements Serializable {

    private static final long serialVersionUID = -8750868145544328179L;

    private static final Logger log = Logger.getLogger(ResourceAgentResolver.class);

    /**
     * Indirection for creating resolvers; the package-private constructor takes one, so another
     * factory can be supplied in its place.
     */
    static class ResolverFactory {
        AgentResolver create(Agent agent) {
            return new AgentResolver(agent);
        }

        AgentResolver create(AgentPool agentPool) {
            return new AgentResolver(agentPool);
        }
    }

    /**
     * Transient, so it is not written out; readObject restores it, because otherwise resolve would
     * fail when it has to create a new resolver.
     */
    private transient ResolverFactory resolverFactory;
    /**
     * Cache of resolvers keyed by the id of either an agent or an agent pool. Entries are only
     * ever added, never removed.
     */
    private Map<UUID, AgentResolver> resolvers;

    /**
     * Identity of this resolver instance, used by toString and as the first line of the trace
     * output.
     */
    UUID id = IDGenerator.createID();

    public ResourceAgentResolver() {
        this(new ResolverFactory());
    }

    ResourceAgentResolver(ResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
        this.resolvers = new HashMap<>();
    }

    public Agent resolve(Resource res) {
        return resolve(res, null);
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        is.defaultReadObject();
        // defaultReadObject must run first to restore the non-transient fields; only then is the
        // factory replaced.
        this.resolverFactory = new ResolverFactory();
    }

    public Agent resolve(Resource res, UUID agentId) {
        Agent agent = res.getRootAgent();
        AgentResolver resolver = null;
        // A root agent takes precedence; the root agent pool is consulted only when the resource
        // has no root agent.
        if (agent == null) {
            AgentPool agentPool = res.getRootAgentPool();
            if (agentPool != null) {
                resolver = resolvers.computeIfAbsent(agentPool.getId(), k -> resolverFactory.create(agentPool));
            }
        }
        else {
            resolver = resolvers.computeIfAbsent(agent.getId(), k -> resolverFactory.create(agent));
        }

        if (resolver != null) {
            // agentId is passed through unchanged, and the choice of agent is left to the cached
            // resolver.
            Agent resolved = resolver.resolve(agentId);

            debugResolved(resolved, log);

            return resolved;
        }
        else {
            // Returned when the resource has neither a root agent nor a root agent pool.
            return null;
        }
    }

    void debugResolved(Agent resolved, Logger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Resolved agent: %s(%s)", resolved.getName(), resolved.getId().toString()));
        }
        if (logger.isTraceEnabled()) {
            traceState(logger);
        }
    }

    /**
     * Produces this instance's id, then one tab-indented line prefix per cached resolver key, each
     * followed by that resolver's own state text indented with two tabs.
     */
    private void traceState(Logger logger) {
        StringBuilder message = new StringBuilder();
        message.append(id);
        message.append("\n");
        for (Map.Entry<UUID, AgentResolver> logResolver : resolvers.entrySet()) {
            message.append("\t"); message.append(
                    logResolver.getKey()); message.append(
                    logResolver.getValue()
                            .getStateLogMessage("\t\t"));
        }
        logger.trace(message.toString());
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
