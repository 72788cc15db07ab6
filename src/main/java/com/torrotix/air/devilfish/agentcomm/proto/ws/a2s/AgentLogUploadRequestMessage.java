package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Requests the upload of agent logs.
 */
public class AgentLogUploadRequestMessage
    extends AgentMessage {
}
