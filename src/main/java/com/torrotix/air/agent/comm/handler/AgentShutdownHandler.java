/*
 * On a server shutdown request, logs it and asks AgentControl to shut down with the
 * server-requested-shutdown reason; like the restart handler, it implements SafeForIOThread.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.AgentControl;
import com.torrotix.air.agent.AgentShutdownReason;

import java.util.Objects;

import org.apache.log4j.Logger;

class AgentShutdownHandler implements Runnable, SafeForIOThread {
    
    private static final Logger log =
            Logger.getLogger(AgentShutdownHandler.class);
    
    private final AgentControl agentControl;
    
    
    /**
     * A null AgentControl is rejected at construction.
     */
    AgentShutdownHandler(AgentControl agentControl) {
        this.agentControl = agentControl;
        Objects.requireNonNull(this.agentControl);
    }
    
    
    @Override
    public void run() {
        log.info("Received shutdown request from server");
        agentControl.shutdownWithReason(
                AgentShutdownReason.SERVER_REQUESTED_SHUTDOWN);
    }
}
