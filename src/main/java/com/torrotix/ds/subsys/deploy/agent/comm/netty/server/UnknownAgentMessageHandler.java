/*
 * Logs, at info level, an UnknownAgentMessage, meaning one whose type string is unimplemented,
 * with the channel id, the formatted local and remote addresses, the peer name from AttrHelper and
 * that type. Only the type string is copied out of the message. A null logger, helper, channel,
 * message or type throws NullPointerException in the constructor instead of when run logs.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

import io.netty.channel.Channel;

import org.apache.log4j.Logger;

public class UnknownAgentMessageHandler implements AgentMessageHandler {

    private final Logger log;
    private final AttrHelper attrHelper;
    private final Channel ch;
    private final String type;

    UnknownAgentMessageHandler(Logger log, AttrHelper attrHelper, Channel ch, UnknownAgentMessage msg) {
        this.log = log;
        log.getClass();
        this.attrHelper = attrHelper;
        attrHelper.getClass();
        this.ch = ch;
        ch.getClass();
        type = msg.getType();
        type.getClass();
    }

    @Override
    public void run() {
        log.info(String.format("Deserialized unimplemented agent message type: ch=%s local=%s remote=%s peer=%s type=%s",
                ch.id(),
                ACLoggers.formatSocketAddress(ch.localAddress()),
                ACLoggers.formatSocketAddress(ch.remoteAddress()),
                attrHelper.getPeerName(ch),
                type));
    }

}
