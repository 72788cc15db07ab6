package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Message requesting that the web configuration be reverted.
 */
public class RevertWebConfigurationMessage
    extends AgentMessage {

}
