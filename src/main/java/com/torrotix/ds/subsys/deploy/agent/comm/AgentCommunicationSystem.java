/*
 * Starts and stops a server's communication layer and keeps its stored server records in sync with
 * the local identity. On start it first runs a database transaction: it loads all server records,
 * then creates or updates the local record's wss URI and replaces its pinned server and client
 * public keys with the current certificates. It then copies every record into the known-server
 * set. Only then does it bind the Netty listening port and start the client channel manager, so
 * outgoing connections see the populated set. On stop it closes the bound channel and shuts down
 * both event loop groups.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.client.S2SClientChannelManager;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.ServerChannelInitializer;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Manages server and client connection and communication.
 * The {@link #start()} method synchronizes the server records, binds the
 * listening port and starts the client channel manager.
 */
public class AgentCommunicationSystem {

    private static final Logger log = Logger.getLogger(AgentCommunicationSystem.class);

    private final int port;
    private final String host;
    private final ServerId localId;
    private final ServerChannelInitializer serverChannelInitializer;
    /**
     * Filled from every stored server record, including the local one, each time the records are
     * synchronized at start.
     */
    private final KnownServerSet knownServerSet;
    private final DBOperator dbOperator;
    private final X509Certificate serverCertificate;
    private final X509Certificate clientCertificate;
    private final S2SClientChannelManager clientChannelManager;
    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;
    private final WebAgentTopologyManager topologyManager;

    /**
     * Stays null until start binds the port, so stop skips closing the channel if start never ran.
     */
    private ChannelFuture bindFuture;

    public AgentCommunicationSystem(int port, String host, ServerId localId,
                                    ServerChannelInitializer serverChannelInitializer,
                                    S2SClientChannelManager clientChannelManager,
                                    KnownServerSet knownServerSet, DBOperator dbOperator,
                                    EventLoopGroup bossGroup,
                                    EventLoopGroup workerGroup, X509Certificate serverCertificate,
                                    X509Certificate clientCertificate,
                                    PublicKeyPinHelperFactory publicKeyPinHelperFactory,
                                    WebAgentTopologyManager topologyManager) {
        // Each getClass call throws NullPointerException on a null argument; port, the
        // certificates and the topology manager are not checked, and start handles a null topology
        // manager.
        host.getClass();
        localId.getClass();
        serverChannelInitializer.getClass();
        clientChannelManager.getClass();
        knownServerSet.getClass();
        dbOperator.getClass();
        bossGroup.getClass();
        workerGroup.getClass();
        publicKeyPinHelperFactory.getClass();

        this.port = port;
        this.host = host;
        this.localId = localId;
        this.serverChannelInitializer = serverChannelInitializer;
        this.clientChannelManager = clientChannelManager;
        this.knownServerSet = knownServerSet;
        this.dbOperator = dbOperator;
        this.bossGroup = bossGroup;
        this.workerGroup = workerGroup;
        this.serverCertificate = serverCertificate;
        this.clientCertificate = clientCertificate;
        this.publicKeyPinHelperFactory = publicKeyPinHelperFactory;
        this.topologyManager = topologyManager;
    }


    /**
     * Connects to all known servers.
     */
    public void connectToKnownServers() {
        clientChannelManager.connectToKnownServers();
    }


    /**
     * Starts this {@link AgentCommunicationSystem}: starts the topology manager
     * if present, synchronizes the server records, binds the server side on
     * the port and starts the {@link S2SClientChannelManager}.
     */
    public void start() {
        if (topologyManager != null) {
            topologyManager.start();
        }
        // Runs before the bind and the client manager start, so the known-server set and the local
        // record are ready before any traffic begins.
        initDatabase();
        initNetworkServer();
        this.clientChannelManager.start();
    }


    /**
     * Stops this {@link AgentCommunicationSystem} by closing the bound server
     * channel and shutting down the event loop groups.
     *
     * @throws Exception failed to stop
     */
    public void stop() throws Exception {
        try {
            if (bindFuture != null) {
                // sync waits for a bind that may still be pending and rethrows its failure, so a bind
                // error from start comes out here.
                Channel ch = bindFuture.sync().channel();
                ch.close();
                ch.closeFuture().sync();
            }
        } finally {
            if (bossGroup != null) {
                // shutdownGracefully returns a future that is not awaited, so stop can return before
                // the event loops have finished.
                bossGroup.shutdownGracefully();
            }
            if (workerGroup != null) {
                workerGroup.shutdownGracefully();
            }
        }
    }


    private void initDatabase() {
        // Runs synchronously, so start does not go on until the transaction has finished.
        dbOperator.runSync(null, new ServerConfigInitializer());
    }

    private void initNetworkServer() {
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
         .channel(NioServerSocketChannel.class)
         .childHandler(this.serverChannelInitializer);

        // The bind runs asynchronously, so start returns before the port is bound; the future is
        // kept so stop can wait on it.
        this.bindFuture = b.bind(this.port);
    }

    /**
     * An inner class, so the transaction reads the outer instance's host, port, local id,
     * certificates and known-server set.
     */
    class ServerConfigInitializer implements DBOperation {

        @Override
        public void transaction(TxContext context) throws Exception {
            ServerFactory serverFactory = FactoryLookup.getServerFactory();
            List<Server> servers = serverFactory.getServers();

            // Keyed by server id so the local record can be found and a newly created one joins
            // the same map that feeds the known-server set.
            Map<ServerId, Server> map = new HashMap<>();
            for (Server s : servers) {
                map.put(s.getServerId(), s);
            }

            URI uri = new URI("wss", null, host, port, null, null, null);
            Server me = map.get(localId);
            if (me == null) {
                me = serverFactory.createServer(localId, uri);
                map.put(me.getServerId(), me);
            }
            else if (!uri.equals(me.getUri())) {
                me.setUri(uri);
            }

            // Save the certificates to the db
            PublicKeyPinHelper serverHelper =
                    publicKeyPinHelperFactory.create(me.getServerPublicKeyPin());
            // Each start overwrites the pinned server key with the current certificate, so a
            // changed certificate replaces the old pin rather than failing against it.
            serverHelper.replacePinnedPublicKeyAndCertificate(serverCertificate);

            PublicKeyPinHelper clientHelper =
                    publicKeyPinHelperFactory.create(me.getClientPublicKeyPin());
            clientHelper.replacePinnedPublicKeyAndCertificate(clientCertificate);

            for (Server s : map.values()) {
                knownServerSet.addKnownServer(new KnownServer(s.getServerId(), s.getUri()));
            }

            // Flushing pushes the pending writes to the database inside this transaction, so a
            // write error is raised here instead of later.
            context.flush();
        }

        @Override
        public void transactionSuccess() {
        }

        @Override
        public void transactionFailure(Throwable cause) {
            log.error("Failed to synchronize server records", cause);
        }

        @Override
        public boolean retryOnFailure(Predicate<Throwable> defaultRetryPredicate, Throwable cause) {
            // Constraint violations are always retried, and the transaction then reloads the
            // records from scratch; every other failure is left to the interface's default
            // decision.
            if (cause instanceof ConstraintViolationException) {
                return true;
            }

            return DBOperation.super.retryOnFailure(defaultRetryPredicate, cause);
        }
    }
}
