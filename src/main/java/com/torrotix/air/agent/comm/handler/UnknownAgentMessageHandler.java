/*
 * Logs, at info level, the type string carried by an agent message whose type has no
 * implementation. The type is read once in the constructor, so only that string is held.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;

import org.apache.log4j.Logger;

public class UnknownAgentMessageHandler implements Runnable, SafeForIOThread {

    private static final Logger log = Logger.getLogger(UnknownAgentMessageHandler.class);

    private final String type;

    UnknownAgentMessageHandler(UnknownAgentMessage msg) {
        type = msg.getType();
    }

    @Override
    public void run() {
        log.info("Deserialized unimplemented agent message type: " + type);
    }

}
