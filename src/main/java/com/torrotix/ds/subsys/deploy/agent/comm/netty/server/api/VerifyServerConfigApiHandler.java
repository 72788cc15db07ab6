/*
 * Answers a server configuration check with 200 and a JSON message carrying the fixed
 * VERIFICATION_ID. The request body is ignored, and no database work is done even though a
 * DBOperator is passed to the base class.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.VerifyServerConfigMessage;
import com.torrotix.ds.persistence.database.DBOperator;

import io.netty.handler.codec.http.FullHttpRequest;

public class VerifyServerConfigApiHandler extends BaseApiHandler {

    public VerifyServerConfigApiHandler(DBOperator dbOperator, ProtocolSerializer serializer) {
        super(dbOperator, serializer);
    }

    @Override
    protected void handleRequest() throws Exception {
        VerifyServerConfigMessage msg = new VerifyServerConfigMessage();
        msg.setVerificationId(VerifyServerConfigMessage.VERIFICATION_ID);
        send200OkWithJson(msg);
    }

    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        // nothing to decode.
    }
}
