/*
 * A one-method sink for outgoing agent messages; AgentWSClient adapts its send to it.
 */
package com.torrotix.air.agent.comm;

public interface AgentMessageService {
    public void send(Object msg);
}
