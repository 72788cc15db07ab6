/*
 * On a server restart request, logs it and asks AgentControl to restart with the
 * server-requested-restart reason; it implements SafeForIOThread, unlike the download and upload
 * handlers.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.AgentControl;
import com.torrotix.air.agent.AgentShutdownReason;

import java.util.Objects;

import org.apache.log4j.Logger;

class AgentRestartHandler implements Runnable, SafeForIOThread {
    
    private static final Logger log =
            Logger.getLogger(AgentRestartHandler.class);
    
    private final AgentControl agentControl;
    
    
    /**
     * A null AgentControl is rejected at construction.
     */
    AgentRestartHandler(AgentControl agentControl) {
        this.agentControl = agentControl;
        Objects.requireNonNull(this.agentControl);
    }
    
    
    @Override
    public void run() {
        log.info("Received restart request from server");
        agentControl.restartWithReason(
                AgentShutdownReason.SERVER_REQUESTED_RESTART);
    }
}
