/*
 * Copies the Java runtime details an agent reports into its metadata record. The active Java home,
 * vendor and version are always written. The configured Java home, vendor and version are written
 * only when the message carries them. As with the other metadata handlers, the update step and
 * three status texts are handed to AgentMetadataUpdateHandler along with the shared dependencies.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeConfigMessage;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

import io.netty.channel.Channel;

import java.util.Objects;

import org.apache.log4j.Logger;

public class JavaHomeConfigHandler
extends AgentMetadataUpdateHandler {

    private final JavaHomeConfigMessage msg;

    JavaHomeConfigHandler(
            final Logger log,
            final AttrHelper attrHelper,
            final AgentFactory agentFactory,
            final DBOperator dbOperator,
            final Channel ch,
            final JavaHomeConfigMessage msg) {
        super(log, attrHelper, agentFactory, dbOperator, ch);
        this.msg = msg;
        // A null message fails construction here, which is why updateMetadata reads from msg
        // without a null check.
        Objects.requireNonNull(msg);
    }

    @Override
    protected void updateMetadata(final AgentMetadata metadata) {
        // The active Java info is used without a null test; each of its three fields overwrites
        // the value already stored in the metadata.
        AgentJavaInfo active = this.msg.getActiveJavaInfo();
        metadata.setActiveJavaHome(active.getHome());
        metadata.setActiveJavaVendor(active.getVendor());
        metadata.setActiveJavaVersion(active.getVersion());
        AgentJavaInfo config = this.msg.getConfiguredJavaInfo();
        // When the message has no configured Java info, the configured home, vendor and version
        // already stored are left untouched rather than cleared.
        if (config != null) {
            metadata.setConfiguredJavaHome(config.getHome());
            metadata.setConfiguredJavaVendor(config.getVendor());
            metadata.setConfiguredJavaVersion(config.getVersion());
        }
    }

    @Override
    protected String agentFoundMessage() {
        return "Agent java home config updated";
    }

    @Override
    protected String agentNotFoundMessage() {
        return "Cannot update java home config: no such agent";
    }

    @Override
    protected String transactionFailureMessage() {
        return "Cannot update agent java home config: transaction failed";
    }
}
