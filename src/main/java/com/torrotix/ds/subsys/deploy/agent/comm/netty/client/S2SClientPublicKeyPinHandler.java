/*
 * Checks, for an outgoing server-to-server TLS connection, that the peer certificate matches the
 * public key pin stored for the expected server, and can also verify the host name. The base class
 * calls startPinCheck with a promise. The check runs as a database operation scheduled on the
 * channel's event loop. The DBOperator calls transaction and then transactionSuccess or
 * transactionFailure, which complete that promise. If the channel goes inactive or the handler is
 * removed first, the pending operation is canceled.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import java.util.Objects;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinCheckHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHandlerBase;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Promise;

import org.apache.log4j.Logger;

public class S2SClientPublicKeyPinHandler extends PublicKeyPinHandlerBase implements DBOperation {

    private static final Logger log = Logger.getLogger(S2SClientPublicKeyPinHandler.class);

    // Current Configuration
    private final ServerFactory serverFactory;
    private final UserLookupWrapper userLookup;
    private final DBOperator dbOperator;
    private final ServerId peerServerId;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;
    private final String targetHostName;
    private final boolean verifyHostName;

    // Transactional State
    private boolean publicKeyValid;

    // Events State
    private Promise<Boolean> pinCheckPromise;
    /**
     * Handle for the scheduled database operation; it is non-null only while an operation is
     * pending, and both completion callbacks clear it.
     */
    private Promise<?> asyncOperationPromise;

    public S2SClientPublicKeyPinHandler(ServerFactory serverFactory, UserLookupWrapper userLookup, DBOperator dbOperator,
            ServerId peerServerId, PublicKeyPinHelperFactory publicKeyPinHelperFactory, String targetHostName,
            boolean verifyHostName) {
        super("SSL", false);
        Objects.requireNonNull(this.serverFactory = serverFactory);
        Objects.requireNonNull(this.userLookup = userLookup);
        Objects.requireNonNull(this.dbOperator = dbOperator);
        Objects.requireNonNull(this.peerServerId = peerServerId);
        Objects.requireNonNull(this.publicKeyPinHelperFactory =
                publicKeyPinHelperFactory);
        Objects.requireNonNull(this.targetHostName = targetHostName);
        this.verifyHostName = verifyHostName;
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        cancelAsyncOperation(ctx);
        super.handlerRemoved(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        cancelAsyncOperation(ctx);
        super.channelInactive(ctx);
    }

    /**
     * cancel(false) returns true only when the operation was still pending, so the debug line
     * marks a real cancellation. transactionFailure responds to a cancelled operation by
     * cancelling the pin-check promise instead of failing it.
     */
    private void cancelAsyncOperation(ChannelHandlerContext ctx) {
        if (asyncOperationPromise != null) {
            if (asyncOperationPromise.cancel(false)) {
                if (log.isDebugEnabled()) {
                    Channel ch = ctx.channel();
                    log.debug(String.format("Canceled async operation: ch=%s local=%s remote=%s",
                            ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress())));
                }
            }
        }
    }

    @Override
    protected void startPinCheck(ChannelHandlerContext ctx, Promise<Boolean> promise) {
        // The promise is kept so a transaction callback can complete it later; this handler is
        // passed as the operation's callback target.
        pinCheckPromise = promise;
        asyncOperationPromise = dbOperator.run(ctx.channel().eventLoop(), this);
    }

    @Override
    public void transaction(TxContext context) throws Exception {
        // The lookup runs as the system user, and the finally block clears the user even when the
        // lookup or pin check throws.
        userLookup.setUser(userLookup.getSystemUser());
        try {
            Server server;
            // An unknown peer id counts as a failed check, not an error, so the promise later
            // succeeds with false.
            if ((server = serverFactory.getServerForServerId(peerServerId)) == null) {
                log.error("Server identity does not match known server: serverId=" + peerServerId);
                publicKeyValid = false;
            } else {
                PublicKeyPinCheckHelper helper =
                        publicKeyPinHelperFactory.createCheckHelper(server.getServerPublicKeyPin());
                publicKeyValid = helper.checkPinnedPublicKey(getPeerCertificate());
            }
        } finally {
            userLookup.setUser(null);
        }
    }

    @Override
    public void transactionSuccess() throws Exception {
        asyncOperationPromise = null;
        // Both fields are cleared before the promise is completed, so code run from its listeners
        // sees no pending operation.
        Promise<Boolean> localPinCheckPromise = pinCheckPromise;
        pinCheckPromise = null;
        localPinCheckPromise.setSuccess(publicKeyValid);
    }

    @Override
    public void transactionFailure(Throwable cause) {
        Promise<?> localAsyncOperationPromise = asyncOperationPromise;
        asyncOperationPromise = null;
        Promise<Boolean> localPinCheckPromise = pinCheckPromise;
        pinCheckPromise = null;
        // A failure caused by cancelling the operation cancels the pin-check promise; any other
        // cause fails the promise with that cause.
        if (localAsyncOperationPromise != null && localAsyncOperationPromise.isCancelled()) {
            localPinCheckPromise.cancel(false);
        } else {
            localPinCheckPromise.setFailure(cause);
        }
    }

    @Override
    protected PeerHostNameVerificationResult verifyPeerHostName(ChannelHandlerContext ctx) {
        // With verification off, every peer host name passes; otherwise the name is checked
        // against targetHostName.
        if (!verifyHostName) {
            return PeerHostNameVerificationResult.OK;
        }
        return verifyPeerHostNameWithBrowserAlgorithm(ctx, targetHostName);
    }

}
