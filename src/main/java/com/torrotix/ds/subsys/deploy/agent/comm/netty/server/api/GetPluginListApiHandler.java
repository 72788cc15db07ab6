/*
 * Returns the plugin list for the authenticated agent. handleRequest runs the handler as an async
 * DB operation. transaction reads the agent's plugin-list versions and records whether the agent
 * exists. When the agent needs the list, it also collects the latest automation and source-config
 * plugin infos. transactionSuccess sends the versions and plugins as a 200 JSON message, or a 404
 * when no versions were found for the agent.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.PluginInfo;
import com.torrotix.air.devilfish.agentcomm.proto.http.PluginListMessage;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPluginListVersions;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

class GetPluginListApiHandler extends BaseApiHandler implements DBOperation {

    private final AgentFactory agentFactory;
    private final AutomationPluginFactory automationPluginFactory;
    private final SourceConfigPluginFactory sourceConfigPluginFactory;
    private AgentPluginListVersions pluginListVersions;
    private List<PluginInfo> plugins;
    /**
     * Written in transaction and read in transactionSuccess; false means there is no plugin-list
     * version record for the agent, which produces a 404.
     */
    private boolean found;

    public GetPluginListApiHandler(final AgentFactory agentFactory,
            final AutomationPluginFactory automationPluginFactory,
            final SourceConfigPluginFactory sourceConfigPluginFactory, final DBOperator dbOperator,
            final ProtocolSerializer serializer) {

        super(dbOperator, serializer);

        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.automationPluginFactory = Objects.requireNonNull(automationPluginFactory);
        this.sourceConfigPluginFactory = Objects.requireNonNull(sourceConfigPluginFactory);
    }

    @Override
    protected void decodeRequest(final FullHttpRequest request) throws Exception {}

    @Override
    protected void handleRequest() throws Exception {
        runSelfAsAsyncDBOperation();
    }

    @Override
    public void transaction(final TxContext context) throws Exception {

        // Cleared first, so a run that returns early leaves both fields null instead of holding a
        // previous run's values.
        setPlugins(null);
        setPluginListVersions(null);

        final AgentPluginListVersions plv =
                agentFactory.getPluginListVersions(getAuthenticatedAgentId());

        setFound(plv != null);

        if (!isFound()) {
            return;
        }

        // When the agent needs the list, automation plugins come first and source-config plugins
        // after. Otherwise an empty list is sent, so the message still carries both version
        // numbers.
        if (plv.isPluginListRequiredByAgent()) {
            final List<PluginInfo> plugins = new ArrayList<PluginInfo>();
            plugins.addAll(automationPluginFactory.getLatestPluginInfos());
            plugins.addAll(sourceConfigPluginFactory.getLatestPluginInfos());
            setPlugins(plugins);
        } else {
            setPlugins(Collections.emptyList());
        }

        // The versions are stored last, so they are set only when the agent was found and the
        // plugin list is filled.
        setPluginListVersions(plv);
    }

    @Override
    public void transactionSuccess() throws Exception {
        if (isFound()) {
            final AgentPluginListVersions plv = getPluginListVersions();
            final PluginListMessage msg = new PluginListMessage();
            msg.setServerPluginListVersion(plv.getServerPluginListVersion());
            msg.setAgentPluginListVersion(plv.getAgentPluginListVersion());
            msg.setPlugins(getPlugins());
            send200OkWithJson(msg);
        } else {
            // Reads the agent ID from the channel again for the message; if the ID is missing,
            // this throws instead of sending the 404.
            send404NotFound("agent not found: id=" + getAuthenticatedAgentId());
        }
    }

    /**
     * Package-private accessors over the transaction's results; only transactionSuccess reads them
     * here.
     */
    AgentPluginListVersions getPluginListVersions() {
        return pluginListVersions;
    }

    private void setPluginListVersions(final AgentPluginListVersions pluginListVersions) {
        this.pluginListVersions = pluginListVersions;
    }

    List<PluginInfo> getPlugins() {
        return plugins;
    }

    private void setPlugins(final List<PluginInfo> plugins) {
        this.plugins = plugins;
    }

    boolean isFound() {
        return found;
    }

    private void setFound(final boolean found) {
        this.found = found;
    }

}
