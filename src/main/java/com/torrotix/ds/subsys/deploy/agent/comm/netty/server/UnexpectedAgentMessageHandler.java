/*
 * Logs, at info level, an agent message that was deserialized but is treated as unexpected, with
 * the channel id, the formatted local and remote addresses, the peer name from AttrHelper and the
 * message's class name. Only the class is kept from the message, so run holds no reference to its
 * content. A null logger, helper, channel or message fails in the constructor through getClass().
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;

import io.netty.channel.Channel;

import org.apache.log4j.Logger;

class UnexpectedAgentMessageHandler implements AgentMessageHandler {

    private final Logger log;
    private final AttrHelper attrHelper;
    private final Channel ch;
    private final Class<?> msgClass;

    UnexpectedAgentMessageHandler(Logger log, AttrHelper attrHelper, Channel ch, AgentMessage msg) {
        this.log = log;
        log.getClass();
        this.attrHelper = attrHelper;
        attrHelper.getClass();
        this.ch = ch;
        ch.getClass();
        msgClass = msg.getClass();
    }

    @Override
    public void run() {
        log.info(String.format("Deserialized unexpected agent message class: ch=%s local=%s remote=%s peer=%s class=%s",
                ch.id(),
                ACLoggers.formatSocketAddress(ch.localAddress()),
                ACLoggers.formatSocketAddress(ch.remoteAddress()),
                attrHelper.getPeerName(ch),
                msgClass.getName()));
    }

}
