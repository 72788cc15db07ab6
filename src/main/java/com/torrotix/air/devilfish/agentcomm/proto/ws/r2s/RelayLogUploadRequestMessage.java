/*
 * Field-less RelayMessage subtype; its class alone identifies this message kind.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

public class RelayLogUploadRequestMessage extends RelayMessage {
}
