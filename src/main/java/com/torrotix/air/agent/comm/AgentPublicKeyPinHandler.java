/*
 * A Netty handler that checks the server's certificate against pins held in a multi-pin directory
 * and can also verify the peer host name. The base class drives both checks. startPinCheck takes
 * the server identity from the host of the URI attached to the channel and gets a check helper for
 * that identity from the factory. It then completes the promise with the helper's result for the
 * peer certificate, or with any error thrown. Host-name verification uses the target host name
 * given at construction rather than the channel URI.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinCheckHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHandlerBase;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Promise;

import java.net.URI;
import java.util.Objects;

public class AgentPublicKeyPinHandler extends PublicKeyPinHandlerBase {

    private final PublicKeyMultiPinDirectory pinDirectory;
    private final String targetHostName;
    private final boolean verifyHostName;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;

    public AgentPublicKeyPinHandler(
        PublicKeyMultiPinDirectory pinDirectory,
        PublicKeyPinHelperFactory publicKeyPinHelperFactory,
        String targetHostName,
        boolean verifyHostName
    ) {
        super("SSL", false);

        this.pinDirectory = Objects.requireNonNull(pinDirectory);
        this.publicKeyPinHelperFactory = Objects.requireNonNull(publicKeyPinHelperFactory);
        this.targetHostName = Objects.requireNonNull(targetHostName);
        this.verifyHostName = verifyHostName;
    }

    @Override
    protected void startPinCheck(ChannelHandlerContext ctx, Promise<Boolean> result) {
        // This call sits outside the try, so a missing URI or host throws directly instead of
        // completing the promise with a failure.
        final String serverIdentity = this.getServerIdentity(ctx);
        try {
            final PublicKeyPinCheckHelper helper = this.publicKeyPinHelperFactory.createCheckHelper(this.pinDirectory, serverIdentity);
            result.setSuccess(helper.checkOrSetPinnedPublicKeyAndCertificate(this.getPeerCertificate()));
        } catch (Throwable t) {
            result.setFailure(t);
        }
    }

    /**
     * Only the host part of the URI is used. A URI without a host, such as "urn:x", raises an
     * exception.
     */
    private String getServerIdentity(ChannelHandlerContext ctx) {
        URI uri = ctx.channel().attr(UCDAttrKeys.ServerUri).get();
        if (uri == null) {
            throw new RuntimeException("BUG: no server URI");
        }

        String host = uri.getHost();
        if (host == null) {
            throw new RuntimeException("BUG: no server host name");
        }

        return host;
    }

    @Override
    protected PeerHostNameVerificationResult verifyPeerHostName(ChannelHandlerContext ctx) {
        // When verification is disabled, this returns OK without looking at the peer's names.
        if (!this.verifyHostName) {
            return PeerHostNameVerificationResult.OK;
        }

        return this.verifyPeerHostNameWithBrowserAlgorithm(ctx, this.targetHostName);
    }
}
