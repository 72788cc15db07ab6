/*
 * Holds the agent identity, plugin runtime and API client shared by all workers, and creates a
 * fresh PluginPurgeWorker for the given server features each time, since each worker keeps its
 * run's results in its own fields.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerFeatures;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;

import java.util.Objects;

public class PluginPurgeWorkerFactory {
    private final AgentId agentId;
    private final AutomationPluginRuntime pluginRuntime;
    private final ApiClient client;

    public PluginPurgeWorkerFactory(
            AgentId agentId,
            AutomationPluginRuntime pluginRuntime,
            ApiClient client) {
        this.agentId = Objects.requireNonNull(agentId);
        this.pluginRuntime = Objects.requireNonNull(pluginRuntime);
        this.client = Objects.requireNonNull(client);
    }

    public PluginPurgeWorker create(ServerFeatures features) {
        return new PluginPurgeWorker(agentId, pluginRuntime, client, features);
    }
}
