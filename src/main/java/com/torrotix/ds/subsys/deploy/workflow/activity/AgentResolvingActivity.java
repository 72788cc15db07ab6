/*
 * Lets workflow activities share one ResourceAgentResolver through a runtime data entry of the
 * execution context, stored under a fixed name. An activity stores a resolver only if none is
 * there yet. It reads the resolver back when resolving a resource's agent, and falls back to the
 * resource's own resolution when none exists. Removal is queued as pre-commit work, so the entry
 * lasts only until the context commits.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.UUID;

import org.apache.log4j.Logger;

public interface AgentResolvingActivity {
    public static final String RESOLVER_RUNTIME_DATA_NAME = "ucd-agent-resolver";
    public static final Logger agentResolvingLog = Logger.getLogger(AgentResolvingActivity.class);

    default ResourceAgentResolver getResourceAgentResolver(ExecutionContext context) {
        ResourceAgentResolver resolver = (ResourceAgentResolver) context.getRuntimeDataEntry(RESOLVER_RUNTIME_DATA_NAME);
        if (getAgentResolvingLog().isDebugEnabled()) {
            if (resolver != null)
                debug("Found resolver: " + resolver);
            else
                debug("Did not find resolver");
        }
        return resolver;
    }

    default void setResourceAgentResolverIfAbsent(ExecutionContext context, ResourceAgentResolver resolver) {
        if (getResourceAgentResolver(context) == null)
            setResourceAgentResolver(context, resolver);
        // Removal is queued on every call, even when a resolver was already present, so the entry
        // is removed before commit whichever activity set it.
        context.queuePreCommitWork(() -> removeResourceAgentResolver(context));
    }

    default void removeResourceAgentResolver(ExecutionContext context) {
        context.removeRuntimeDataEntry(RESOLVER_RUNTIME_DATA_NAME);
    }

    default void setResourceAgentResolver(ExecutionContext context, ResourceAgentResolver resolver) {
        if (getAgentResolvingLog().isDebugEnabled())
            debug("Set resolver: " + resolver.toString());
        context.setRuntimeDataEntry(RESOLVER_RUNTIME_DATA_NAME, resolver);
    }

    default Agent resolveAgent(Resource res, ExecutionContext context, UUID agentId) {
        ResourceAgentResolver resolver = getResourceAgentResolver(context);
        if (resolver != null)
            return resolver.resolve(res, agentId);
        else
            return res.resolveAgent(agentId);
    }

    default void debug(String message) {
        message = getClass().getSimpleName() + " - " + message;
        Logger log = getAgentResolvingLog();
        // At trace level a new Exception is logged with the message only to capture the caller's
        // stack trace; otherwise the plain message is logged at debug level.
        if (log.isTraceEnabled())
            log.trace(message, new Exception());
        else if (log.isDebugEnabled())
            log.debug(message);
    }

    default Logger getAgentResolvingLog() {
        return agentResolvingLog;
    }

}
