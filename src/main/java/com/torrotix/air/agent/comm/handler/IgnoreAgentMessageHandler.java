/*
 * Logs, at debug level, the runtime class of an agent message that is deliberately not acted on.
 * The constructor keeps only the class, so the message itself is not retained.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;

import org.apache.log4j.Logger;

public class IgnoreAgentMessageHandler implements Runnable, SafeForIOThread {

    private static final Logger log = Logger.getLogger(IgnoreAgentMessageHandler.class);

    private final Class<?> msgClass;

    IgnoreAgentMessageHandler(AgentMessage msg) {
        msgClass = msg.getClass();
    }

    @Override
    public void run() {
        log.debug("Deserialized ignored agent message class: " + msgClass.getName());
    }

}
