/*
 * Checks the public key of a newly connected peer server, relay or agent against the key pinned
 * for it in the database, and on success tags the channel with that peer's ID. startPinCheck reads
 * the IDs from the peer certificate and hands this object to the DBOperator. The DBOperator runs
 * transaction, and transactionSuccess or transactionFailure then run on the channel's event loop,
 * as their asserts expect. The peer IDs, the created flags, publicKeyValid and peerServerUri carry
 * results from the transaction to those callbacks. The promise from PublicKeyPinHandlerBase is
 * completed either directly in startPinCheck or by one of the callbacks, and a pending database
 * operation is canceled if the handler is removed or the channel goes inactive.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinCheckHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHandlerBase;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServer;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServerSet;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.CertIdentityHelper;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

/**
 * This pin handler looks up an agent by endpoint ID and table-pins the agent's
 * security settings the first time they connect.
 */
public class ServerPublicKeyPinHandler extends PublicKeyPinHandlerBase implements DBOperation {

	private static final Logger log = Logger.getLogger(ServerPublicKeyPinHandler.class);

	// factories and helpers
	private final ServerFactory serverFactory;
	private final RelayFactory relayFactory;
	private final AgentFactory agentFactory;
	private final DBOperator dbOperator;
	private final CertIdentityHelper certIdentityHelper;
	private final KnownServerSet knownServerSet;
	private final UserLookupWrapper userLookup;
	private final AttrHelper attrHelper;
	private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;

	// state
	private Promise<Boolean> pinCheckPromise;
	/**
	 * Result of the latest transaction, written by the check methods and read by
	 * transactionSuccess.
	 */
	private boolean publicKeyValid;

	/**
	 * Set in startPinCheck from the peer identity; when more than one is present, the server ID
	 * wins over the relay ID, which wins over the agent ID, both in transaction and in
	 * transactionSuccess.
	 */
	private ServerId peerServerId;
	private RelayId peerRelayId;
	private AgentId peerAgentId;
	/**
	 * Set only when a server peer passes its check; used to record that server in knownServerSet.
	 */
	private URI peerServerUri;
	/**
	 * True when the current transaction created a new agent or relay; retryOnFailure uses these
	 * flags to retry constraint violations caused by concurrent creation of the same peer.
	 */
	private boolean createdAgent;
	private boolean createdRelay;

	/**
	 * Pending database operation returned by dbOperator.run, or null when none is running;
	 * transactionFailure checks whether it was canceled to choose between canceling and failing
	 * the pin check promise.
	 */
	private Promise<?> asyncOperationPromise;

	/**
	 * Creates the server key pin handler
	 */
	public ServerPublicKeyPinHandler(ServerFactory serverFactory, RelayFactory relayFactory, AgentFactory agentFactory,
	        DBOperator dbOperator, CertIdentityHelper certIdentityHelper, KnownServerSet knownServerSet,
	        UserLookupWrapper userLookup, AttrHelper attrHelper, PublicKeyPinHelperFactory publicKeyPinHelperFactory,
	        boolean suppressLoadBalancerProbes) {
		super("SSL", suppressLoadBalancerProbes);
		this.serverFactory = Objects.requireNonNull(serverFactory);
		this.relayFactory = Objects.requireNonNull(relayFactory);
		this.agentFactory = Objects.requireNonNull(agentFactory);
		this.dbOperator = Objects.requireNonNull(dbOperator);
		this.certIdentityHelper = Objects.requireNonNull(certIdentityHelper);
		this.knownServerSet = Objects.requireNonNull(knownServerSet);
		this.userLookup = Objects.requireNonNull(userLookup);
		this.attrHelper = Objects.requireNonNull(attrHelper);
		this.publicKeyPinHelperFactory = Objects.requireNonNull(publicKeyPinHelperFactory);
	}

	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		// Stops a pending pin check database operation when this handler leaves the pipeline;
		// cancel(false) does not ask a running task to be interrupted.
		cancelAsyncOperation(ctx);
		super.handlerRemoved(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		cancelAsyncOperation(ctx);
		super.channelInactive(ctx);
	}

	/**
	 * Does nothing when no operation is pending or it has already completed, since cancel returns
	 * false for a finished promise; the debug line is logged only when the cancel took effect.
	 */
	private void cancelAsyncOperation(ChannelHandlerContext ctx) {
		if (asyncOperationPromise != null && asyncOperationPromise.cancel(false)) {
			if (log.isDebugEnabled()) {
				Channel ch = ctx.channel();
				log.debug(String.format("Canceled async operation: ch=%s local=%s remote=%s",
				        ch.id(),
				        ACLoggers.formatSocketAddress(ch.localAddress()),
				        ACLoggers.formatSocketAddress(ch.remoteAddress())));
			}
		}
	}

	@Override
	protected void startPinCheck(ChannelHandlerContext ctx, Promise<Boolean> promise) {
		// we'll succeed or fail this promise to notify PublicKeyPinHandlerBase when we're done
		pinCheckPromise = promise;

		// a peer without any valid ID fails the pin check
		peerServerId = certIdentityHelper.getServerId(getPeerIdentity());
		peerRelayId = certIdentityHelper.getRelayId(getPeerIdentity());
		peerAgentId = certIdentityHelper.getAgentId(getPeerIdentity());
		if (peerServerId == null && peerRelayId == null && peerAgentId == null) {
			pinCheckPromise.setSuccess(false);
		}
		else {
			// The channel's event loop is passed along with this object; the callbacks are
			// expected on that loop, as the asserts in transactionSuccess and transactionFailure
			// check.
			asyncOperationPromise = dbOperator.run(ctx.channel().eventLoop(), this);
		}
	}

	@Override
	public void transaction(TxContext context) throws Exception {
		// Reset on every run, including retries, so retryOnFailure only sees creations from the
		// attempt that just failed.
		createdAgent = false;
		createdRelay = false;
		// Lookups and creations here run as the system user; the finally block clears the user so
		// the thread does not keep it after the transaction.
		userLookup.setUser(userLookup.getSystemUser());
		try {
			if (peerServerId != null) {
				checkPinnedServerPublicKey();
			}
			else if (peerRelayId != null) {
				checkPinnedRelayPublicKey();
			}
			else if (peerAgentId != null) {
				checkPinnedAgentPublicKey();
			}
			else {
				// Not reached as long as startPinCheck only starts a transaction when at least one
				// ID is set.
				throw new RuntimeException("BUG: no valid client ID in pin check transaction");
			}
		}
		finally {
			userLookup.setUser(null);
		}
	}

	@Override
	public void transactionSuccess() throws Exception {
		assert getChannelHandlerContext().channel().eventLoop().inEventLoop();
		// The operation has finished, so cancelAsyncOperation has nothing left to cancel.
		asyncOperationPromise = null;
		if (publicKeyValid) {
			// the connection is valid, so mark its remote ID and proceed
			ChannelHandlerContext ctx = getChannelHandlerContext();
			Channel ch = ctx.channel();
			if (peerServerId != null) {
				attrHelper.setRemoteId(ch, peerServerId);

				// The factory passes the same KnownServerSet to every handler, so the lookup and
				// the add are done under its lock.
				synchronized (knownServerSet) {
					// this server is a valid peer, so make sure our list of known servers has its address
					if (!knownServerSet.isKnownServer(peerServerId)) {
						log.info(String.format("New server connected: id=%s uri=%s",
						        peerServerId,
						        peerServerUri));
					}
					// Called even when the server is already known, with the URI read from the
					// database during the check.
					knownServerSet.addKnownServer(new KnownServer(peerServerId, peerServerUri));
				}
			}
			else if (peerRelayId != null) {
				attrHelper.setRemoteId(ch, peerRelayId);
			}
			else if (peerAgentId != null) {
				attrHelper.setRemoteId(ch, peerAgentId);
			}
			else {
				throw new RuntimeException("BUG: no valid client ID after pin check transaction");
			}
		}
		// notify PublicKeyPinHandlerBase that the pin check is done
		Promise<Boolean> localPinCheckPromise = pinCheckPromise;
		pinCheckPromise = null;
		localPinCheckPromise.setSuccess(publicKeyValid);
	}

	@Override
	public void transactionFailure(Throwable cause) {
		assert getChannelHandlerContext().channel().eventLoop().inEventLoop();
		Promise<?> localAsyncOperationPromise = asyncOperationPromise;
		Promise<Boolean> localPinCheckPromise = pinCheckPromise;
		asyncOperationPromise = null;
		pinCheckPromise = null;
		// A database operation canceled by cancelAsyncOperation cancels the pin check promise; any
		// other failure fails it with the given cause.
		if (localAsyncOperationPromise != null && localAsyncOperationPromise.isCancelled()) {
			localPinCheckPromise.cancel(false);
		}
		else {
			localPinCheckPromise.setFailure(cause);
		}
	}

	@Override
	public boolean retryOnFailure(Predicate<Throwable> defaultRetryPredicate, Throwable cause) {
		// Example: two connections from a new agent both find no agent and both create one, and
		// the slower transaction hits a constraint violation. On the retry, transaction runs again
		// from the start, so its lookup can find the agent the other connection created.
		if ((cause instanceof ConstraintViolationException) && (createdAgent || createdRelay)) {
			// creating a new agent or relay may collide with a concurrent creation; retry.
			return true;
		}
		else {
			// Other failures, and constraint violations in transactions that created nothing, fall
			// back to the default retry rule.
			return DBOperation.super.retryOnFailure(defaultRetryPredicate, cause);
		}
	}

	/**
	 * Check if the server's pin matches.
	 */
	private void checkPinnedServerPublicKey() throws IOException, CertificateException {
		Server server = serverFactory.getServerForServerId(peerServerId);
		// Unlike agents and relays, an unknown server is never created here; it fails the check.
		if (server == null) {
			log.error("Server identity does not match known server: serverId=" + peerServerId);
			publicKeyValid = false;
		}
		else {
			// The helper is built from the client public key pin stored on the Server record.
			PublicKeyPinCheckHelper helper = publicKeyPinHelperFactory
			        .createCheckHelper(server.getClientPublicKeyPin());
			publicKeyValid = helper.checkPinnedPublicKey(getPeerCertificate());
			if (publicKeyValid) {
				// store the peer server URI, to be added to the known server list later
				peerServerUri = server.getUri();
			}
		}
	}

	/**
	 * Look up an agent and table-pin the agent's security settings if this is the first time the agent has connected.
	 */
	private void checkPinnedAgentPublicKey() throws IOException, CertificateException {
		// The lookup skips security checks and asks for crypto settings to be fetched, since the
		// pin helper below is built from them.
		Agent agent = agentFactory.byAgentId(peerAgentId).withoutSecurity()
		        .fetch(AgentFactory.AgentFetchHint.CRYPTO_SETTINGS).get();
		if (agent == null) {
			String endpointId = peerAgentId.getEndpointId();
			log.info("Found a new agent with endpoint " + endpointId);
			// The name is derived from the endpoint ID, e.g. endpoint abc gives the name
			// agent-abc.
			agent = agentFactory.createAgent("agent-" + endpointId, endpointId);
			createdAgent = true;
		}
		// A newly created agent goes through the same helper call as an existing one, and
		// publicKeyValid is whatever that call returns.
		PublicKeyPinCheckHelper helper = publicKeyPinHelperFactory.createCheckHelper(agent.getCryptoSettings());
		publicKeyValid = helper.checkOrSetPinnedPublicKeyAndCertificate(getPeerCertificate());
	}

	/**
	 * Look up a relay and table-pin the relay's security settings if this is the first time the relay has connected.
	 */
	private void checkPinnedRelayPublicKey() throws IOException, CertificateException {
		Relay relay = relayFactory.getRelayForRelayId(peerRelayId);
		if (relay == null) {
			String endpointId = peerRelayId.getEndpointId();
			log.info("Found a new relay with endpoint " + endpointId);
			relay = relayFactory.createUnknownRelay(endpointId);
			createdRelay = true;
		}
		// The helper is built from the Relay itself, not from separate crypto settings as for
		// agents.
		PublicKeyPinCheckHelper helper = publicKeyPinHelperFactory.createCheckHelper(relay);
		publicKeyValid = helper.checkOrSetPinnedPublicKeyAndCertificate(getPeerCertificate());
	}

}
