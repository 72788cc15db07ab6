/*
 * Logs, at info level, the runtime class of an agent message that arrived where it was not
 * expected. The constructor keeps only the class, and a null message throws there.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;

import org.apache.log4j.Logger;

class UnexpectedAgentMessageHandler implements Runnable, SafeForIOThread {

    private static final Logger log = Logger.getLogger(UnexpectedAgentMessageHandler.class);

    private final Class<?> msgClass;

    UnexpectedAgentMessageHandler(AgentMessage msg) {
        msgClass = msg.getClass();
    }

    @Override
    public void run() {
        log.info("Deserialized unexpected agent message class: " + msgClass.getName());
    }

}
