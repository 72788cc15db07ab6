package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Requests an agent restart.
 */
public class AgentRestartMessage
        extends AgentMessage {
}
