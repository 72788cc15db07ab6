package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Requests that the agent stop.
 */
public class AgentShutdownMessage
        extends AgentMessage {
}
