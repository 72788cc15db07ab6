/*
 * Holds the shared collaborators for ServerPublicKeyPinHandler and builds a new handler through
 * create. The factories, DBOperator, KnownServerSet and pin helper factory are the same instances
 * in every handler. CertIdentityHelper and AttrHelper are new for each handler, and the user
 * lookup is always UserLookupWrapper.INSTANCE.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServerSet;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.CertIdentityHelper;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import java.util.Objects;

public class ServerPublicKeyPinHandlerFactory {
	private final ServerFactory serverFactory;
	private final RelayFactory relayFactory;
	private final AgentFactory agentFactory;
	private final DBOperator dbOperator;
	private final KnownServerSet knownServerSet;
	private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;
	/**
	 * Passed unchanged to each handler and from there to PublicKeyPinHandlerBase.
	 */
	private final boolean suppressLoadBalancerProbes;

	public ServerPublicKeyPinHandlerFactory(ServerFactory serverFactory, RelayFactory relayFactory,
	        AgentFactory agentFactory, DBOperator dbOperator, KnownServerSet knownServerSet,
	        PublicKeyPinHelperFactory publicKeyPinHelperFactory, boolean suppressLoadBalancerProbes) {
		this.serverFactory = Objects.requireNonNull(serverFactory);
		this.relayFactory = Objects.requireNonNull(relayFactory);
		this.agentFactory = Objects.requireNonNull(agentFactory);
		this.dbOperator = Objects.requireNonNull(dbOperator);
		this.knownServerSet = Objects.requireNonNull(knownServerSet);
		this.publicKeyPinHelperFactory = Objects.requireNonNull(publicKeyPinHelperFactory);
		this.suppressLoadBalancerProbes = suppressLoadBalancerProbes;
	}

	/**
	 * Each call returns a new handler, because the handler keeps per-connection state such as the
	 * pending promises, peer IDs and check result.
	 */
	public ServerPublicKeyPinHandler create() {
		return new ServerPublicKeyPinHandler(serverFactory, relayFactory, agentFactory, dbOperator,
		        new CertIdentityHelper(), knownServerSet, UserLookupWrapper.INSTANCE, new AttrHelper(),
		        publicKeyPinHelperFactory, suppressLoadBalancerProbes);
	}
}
