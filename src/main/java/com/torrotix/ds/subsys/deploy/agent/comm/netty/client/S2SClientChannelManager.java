/*
 * Keeps one outgoing server-to-server connection alive to every other server in the known server
 * set, and records in the database which server connections exist and whether the cluster looks
 * partitioned. Each peer gets a Reconnector, created under the knownServerSet lock and kept in
 * serverId2reconnector. The Reconnector creates a channel through the channel factory and watches
 * its connect, close and handshake futures. When a connection is lost, it schedules a retry on the
 * worker group with a randomized, doubling delay. Each retry first asks for a refresh of the known
 * server list, at most every five seconds, and a Reconnector whose peer has dropped out of that
 * list removes itself instead of connecting. Connection listener callbacks turn each inbound or
 * outbound connection event into a database create or delete operation, while a PartitionCheck
 * task started by start() compares server timestamps every five seconds.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ChannelExceptionLoggingHelper;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServer;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServerSet;
import com.torrotix.ds.subsys.deploy.agent.comm.WebAgentTopologyManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.ConnectivityState;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerConnectivityState;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import io.netty.channel.Channel;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

/**
 * <p>Manages outgoing server connections. Each Server is given a
 * Reconnector object, which handles the work to start a server-to-server
 * connection to the Server peer.</p>
 *
 * <p><strong>Threading.</strong></p>
 *
 * <p>Most of this class can be used from any thread.</p>
 *
 * <p><strong>Locking.</strong></p>
 *
 * <p>This class uses various locking techniques to ensure thread-safety,
 *    actual database transactions are run without any locks held
 *    by using {@link #dbOperator dbOperator}.</p>
 *
 * <p>In particular:</p>
 *
 * <ul>
 *   <li>{@link #knownServerSet} is locked when interacting with
 *       {@link #serverId2reconnector serverId2reconnector}.</li>
 *   <li>{@link #knownServerOp knownServerOp} is locked when accessing.</li>
 * </ul>
 *
 */
public class S2SClientChannelManager implements AgentCommunicationManager.ServerConnectionListener, ConnectivityState {

    /**
     * Logger.
     */
    private static final Logger log = Logger.getLogger(S2SClientChannelManager.class);

    /**
     * Creates the outgoing channel for each connection attempt; connectNow calls it once per
     * attempt.
     */
    private final S2SClientChannelFactory clientChannelFactory;
    private final ServerFactory serverFactory;
    /**
     * Runs the periodic partition check and the delayed reconnect timers, and is handed to every
     * new client channel.
     */
    private final EventLoopGroup workerGroup;
    /**
     * Id of this server; connection attempts skip it, and each partition check stamps its own
     * last-connection date.
     */
    private final ServerId localId;
    /**
     * Runs every database operation here; results and failures come back through each operation's
     * transactionSuccess and transactionFailure callbacks.
     */
    private final DBOperator dbOperator;
    /**
     * Built by the constructor around this manager; its partitioned flag is what isPartitioned
     * reports.
     */
    private final PartitionCheck partitionCheck;
    /**
     * May be null; null turns off the topology record writes and synchronizeNow calls in the
     * connection operations.
     */
    private final WebAgentTopologyManager topologyManager;
    /**
     * Also serves as the monitor guarding serverId2reconnector, so membership checks and
     * reconnector map changes happen together under one lock.
     */
    private final KnownServerSet knownServerSet;

    /**
     * All access must be synchronized on {@link #knownServerSet}.
     */
    private final Map<ServerId, Reconnector> serverId2reconnector;

    /**
     * Epoch in ms when {@link #knownServerSet} was updated. Access must be
     * synchronized on {@code this}.
     */
    private long knownServerSetLastUpdated;

    /**
     * Non-null during update of {@link #knownServerSet}.
     */
    private KnownServerOp knownServerOp;

    /**
     * Public entry point; supplies an empty HashMap as the reconnector table.
     */
    public S2SClientChannelManager(
        S2SClientChannelFactory clientChannelFactory,
        ServerFactory serverFactory,
        DBOperator dbOperator,
        EventLoopGroup workerGroup,
        ServerId localId,
        KnownServerSet knownServerSet,
        WebAgentTopologyManager topologyManager
    ) {
        this(
            clientChannelFactory,
            serverFactory,
            dbOperator,
            workerGroup,
            localId,
            knownServerSet,
            topologyManager,
            new HashMap<ServerId, Reconnector>()
        );
    }

    /**
     * Package-private form that takes the reconnector map from the caller, so a prepared map can
     * be passed in; the map must be mutable because entries are added and removed later.
     */
    S2SClientChannelManager(
        S2SClientChannelFactory clientChannelFactory,
        ServerFactory serverFactory,
        DBOperator dbOperator,
        EventLoopGroup workerGroup,
        ServerId localId,
        KnownServerSet knownServerSet,
        WebAgentTopologyManager topologyManager,
        Map<ServerId, Reconnector> server2reconnector
    ) {
        this.clientChannelFactory = clientChannelFactory;
        Objects.requireNonNull(clientChannelFactory, "clientChannelFactory");
        this.serverFactory = serverFactory;
        Objects.requireNonNull(serverFactory, "serverFactory");
        this.dbOperator = dbOperator;
        Objects.requireNonNull(dbOperator, "dbOperator");
        this.workerGroup = workerGroup;
        Objects.requireNonNull(workerGroup, "workerGroup");
        this.localId = localId;
        Objects.requireNonNull(localId, "localId");
        this.knownServerSet = knownServerSet;
        Objects.requireNonNull(knownServerSet, "knownServerSet");
        this.topologyManager = topologyManager;
        this.serverId2reconnector = server2reconnector;
        Objects.requireNonNull(server2reconnector, "server2reconnector");
        // Created last, after every field the check reads through the manager is assigned; it only
        // starts running once start is called.
        this.partitionCheck = new PartitionCheck(this, dbOperator);
    }

    public void start() {
        // First run after 5000 ms, then every 5000 ms on a worker event loop.
        workerGroup.scheduleAtFixedRate(
            partitionCheck,
            5000, 5000,
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * Must not be called from the Netty event loop executor.
     * Can be called repeatedly.
     */
    public void connectToKnownServers() {
        List<Reconnector> reconnectors;
        // Reconnectors are looked up or created under the set's lock but connected after releasing
        // it, because connect asserts that the lock is not held and takes it again itself in
        // removeReconnectorIfObsolete.
        synchronized (knownServerSet) {
            reconnectors =
                knownServerSet
                .knownServerStream()
                .filter(ks -> !ks.getServerId().equals(localId))
                .map(this::getReconnector)
                .collect(Collectors.toList());
        }
        reconnectors.forEach(conn -> conn.connect());
    }

    private void connectToServer(ServerId serverId) {
        Objects.requireNonNull(serverId, "serverId");
        // Connections to this same server are ignored, matching the local-id filter in
        // connectToKnownServers.
        if (serverId.equals(localId)) {
            return;
        }

        Reconnector conn;
        synchronized (knownServerSet) {
            KnownServer ks = knownServerSet.getKnownServer(serverId);
            // A peer not yet in the known set is ignored rather than given a reconnector without a
            // URI.
            if (ks == null) {
                return;
            }
            conn = getReconnector(ks);
        }

        // Runs outside the lock, for the same reason as in connectToKnownServers.
        conn.connect();
    }

    /**
     * Get reconnector and ensure it has the correct peer URI.
     */
    private Reconnector getReconnector(KnownServer server) {
        Objects.requireNonNull(server, "server");
        // Callers must hold the knownServerSet monitor, since that monitor guards the map.
        assert  Thread.holdsLock(knownServerSet);

        URI uri = server.getUri();
        // At most one Reconnector exists per server id; later calls return the same instance.
        Reconnector conn = serverId2reconnector.computeIfAbsent(
            server.getServerId(),
            key -> {
                if (log.isDebugEnabled()) {
                    log.debug(
                        String.format(
                            "Adding new server reconnector: uri=%s remoteId=%s",
                            server.getUri(),
                            server.getServerId()
                        )
                    );
                }
                return new Reconnector(key, uri);
            }
        );
        // Applied on every lookup, including right after creation, so a URI changed in the known
        // set reaches an existing reconnector before its next attempt.
        conn.setPeerUri(uri);
        return conn;
    }

    /**
     * Update {@link #knownServerSet} if necessary.
     */
    private synchronized void startUpdateKnownServers() {
        // Runs only when no refresh is pending and more than 5000 ms have passed since the last
        // successful one; knownServerSetLastUpdated starts at 0, so the first call always
        // proceeds. Example: with the last update at t=10000, a call at t=14000 is skipped and a
        // call at t=15001 runs.
        if (knownServerOp == null
                && (System.currentTimeMillis() - knownServerSetLastUpdated) > 5000) {
            if (log.isDebugEnabled()) {
                log.debug("Updating known server list");
            }
            // Marks a refresh as in flight until finishUpdateKnownServers or transactionFailure
            // clears it; a failure leaves the timestamp unchanged, so the next call retries
            // immediately.
            knownServerOp = new KnownServerOp();
            dbOperator.run(null, knownServerOp);
        }
    }

    /**
     * Returns true if reconnector was removed, false otherwise.
     */
    boolean removeReconnectorIfObsolete(Reconnector reconnector) {
        // The peer id never changes, so it can be read before taking the lock.
        ServerId peerId = reconnector.getPeerId();
        synchronized (knownServerSet) {
            // A peer still in the known set keeps its reconnector, even if its URI changed.
            if (knownServerSet.isKnownServer(peerId)) {
                return false;
            }
            // Two-argument remove deletes the entry only if it still maps to this exact instance,
            // so a newer reconnector for the same id is left in place.
            if (serverId2reconnector.remove(peerId, reconnector)) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                        "Removed obsoleted server reconnector: uri=%s remoteId=%s",
                        reconnector.getPeerUri(), peerId
                    ));
                }
            }
            // True whenever the peer is no longer known, whether or not this call removed the map
            // entry; callers then abandon the attempt.
            return true;
        }
    }

    /**
     * Called by {@link KnownServerOp}.
     */
    void finishUpdateKnownServers(List<Server> servers) {
        // Only ids matter here; this method does not apply the URIs of the returned servers to the
        // set.
        Set<ServerId> serverIds =
            servers
            .stream()
            .map(Server::getServerId)
            .collect(Collectors.toSet());
        if (log.isDebugEnabled()) {
            log.debug("Retaining known servers: servers=" + serverIds);
        }

        // Ids missing from the database drop out of the set; their reconnectors are not touched
        // here but remove themselves at their next connect or schedule step.
        knownServerSet.retainKnownServers(serverIds);
        // Clearing the op and stamping the time together under the manager monitor lets
        // startUpdateKnownServers see a consistent pair.
        synchronized (this) {
            knownServerOp = null;
            knownServerSetLastUpdated = System.currentTimeMillis();
        }
    }

    /**
     * Create server-to-server connection when a client is connected.
     */
    @Override
    public void serverConnectionCreated(S2SServerConnectionCreationEvent event) {
        ServerId remoteId = event.getRemoteServerId();
        if (log.isDebugEnabled()) {
            log.debug("Server connection creation event: remoteId=" + remoteId);
        }
        // An inbound connection from a peer triggers an outbound connection back to it;
        // connectToServer does nothing unless the peer is known.
        connectToServer(remoteId);

        // do not add a record for the local server
        if (!remoteId.equals(localId)) {
            // Inbound record with owner and target set to this server and source set to the peer,
            // so the create op writes no topology record because owner differs from source.
            dbOperator.runWithConcurrencyConstraint(
                remoteId,
                null,
                new CreateServerConnectionOp(localId, remoteId, localId)
            );
        }
    }


    /**
     * Delete matching server-to-server connection when a client is disconnected.
     */
    @Override
    public void serverConnectionDestroyed(S2SServerConnectionDestructionEvent event) {
        ServerId remoteId = event.getRemoteServerId();
        // Deletes the inbound record (owner local, from remote, to local); unlike creation, this
        // path does not filter out the local id.
        dbOperator.runWithConcurrencyConstraint(
            remoteId,
            null,
            new DeleteServerConnectionOp(localId, remoteId, localId)
        );
    }

    /**
     * Create server-to-server connection when a client is connected.
     */
    @Override
    public void clientConnectionCreated(S2SClientConnectionCreationEvent event) {
        ServerId remoteId = event.getRemoteServerId();
        // Outbound record with owner and source set to this server, so when topology is
        // synchronized the create op also writes a topology record from here to the peer.
        dbOperator.runWithConcurrencyConstraint(
            remoteId,
            null,
            new CreateServerConnectionOp(localId, localId, remoteId)
        );
    }

    /**
     * Delete matching server-to-server connection when a client is disconnected.
     */
    @Override
    public void clientConnectionDestroyed(S2SClientConnectionDestructionEvent event) {
        ServerId remoteId = event.getRemoteServerId();
        // Mirror of clientConnectionCreated; removes the outbound record and, with topology
        // enabled, its topology records.
        dbOperator.runWithConcurrencyConstraint(
            remoteId,
            null,
            new DeleteServerConnectionOp(localId, localId, remoteId)
        );
    }

    /**
     * Implementation of {@link ConnectivityState#getConnectivityState}.
     */
    @Override
    public Map<Server, ServerConnectivityState.Status> getConnectivityState() {
        // Built fresh from the database on every call, with no caching.
        return new ServerConnectivityState(localId).getStatuses(
            serverFactory.getServers(),
            serverFactory.getServerConnections()
        );
    }

    /**
     * Returns true if the cluster is partitioned. False otherwise.
     */
    @Override
    public boolean isPartitioned() {
        // Reads the volatile flag written by the most recent partition check; false until a check
        // reports otherwise.
        return partitionCheck.partitioned;
    }

    /**
     * Returns true if topology is being synchronized.
     */
    private boolean isSynchronizingTopology() {
        // Topology work is on exactly when a topology manager was supplied.
        return topologyManager != null;
    }

    /**
     * Update last client connected dates. Must be called from within a database
     * transaction.
     *
     * @return true if partitioned, false otherwise.
     */
    boolean doPartitionCheck(Map<ServerId, Long> lastTimestampMap) {
        // Statuses come from ServerConnectivityState for every server row and recorded connection.
        Map<Server, ServerConnectivityState.Status> state = getConnectivityState();

        boolean curPartitioned = false;
        for (Server server : state.keySet()) {
            ServerId serverId = server.getServerId();
            // Every check gives this server's own row a fresh last-connection date, and this
            // server is never judged partitioned.
            if (serverId.equals(localId)) {
                serverFactory.updateServerLastConnectionDate(
                    serverId, System.currentTimeMillis()
                );
                continue;
            }

            // The map keeps each peer's timestamp from the previous check, keyed by id, across
            // runs.
            Long previousTimestamp = lastTimestampMap.get(serverId);
            long currTimestamp = server.getLastConnectionDate();
            lastTimestampMap.put(serverId, currTimestamp);
            // The first sighting of a peer only seeds the map. A later check where the timestamp
            // moved, for example from 1000 to 6000, while the peer's status is not ONLINE marks
            // the cluster partitioned; an unchanged timestamp never does, whatever the status.
            if (previousTimestamp != null
                    && currTimestamp != previousTimestamp) {
                lastTimestampMap.put(serverId, currTimestamp);
                if (state.get(server) != ServerConnectivityState.Status.ONLINE) {
                    curPartitioned = true;
                }
            }
        }
        // True if any peer met that test in this pass; the result does not carry over and is
        // recomputed each run.
        return curPartitioned;
    }

    /**
     * Task that periodically checks and records the locally known connectivity
     * state.
     */
    static class PartitionCheck implements Runnable, DBOperation {
        /**
         * Task and transaction in one object: run() is the scheduled callback, and it submits this
         * same object as the database operation.
         */
        private final S2SClientChannelManager manager;
        private final DBOperator dbOperator;
        /**
         * Holds each peer's timestamp from the previous check for doPartitionCheck to compare
         * against.
         */
        private final Map<ServerId, Long> lastTimestampMap;
        /**
         * Volatile so isPartitioned on any thread sees the latest result.
         */
        private volatile boolean partitioned;
        /**
         * Set when a transaction is submitted and cleared in transaction's finally block or in
         * transactionFailure, so a tick that arrives while a check is pending does nothing.
         */
        private volatile boolean transactionActive;

        /**
         * Set only for the run in which the flag flipped from false to true (detected) or from
         * true to false (fixed); both are cleared at the start of every run.
         */
        boolean partitionDetected;
        boolean partitionFixed;

        PartitionCheck(
            S2SClientChannelManager manager,
            DBOperator dbOperator
        ) {
            this.manager = manager;
            Objects.requireNonNull(manager, "manager");
            this.dbOperator = dbOperator;
            Objects.requireNonNull(dbOperator, "dbOperator");
            lastTimestampMap = new HashMap<>();
        }

        /**
         * Scheduled callback.
         */
        @Override
        public void run() {
            if (!transactionActive) {
                transactionActive = true;
                dbOperator.run(null, this);
            }
        }

        /**
         * Database transaction callback.
         */
        @Override
        public void transaction(TxContext context) {
            try {
                partitionDetected = false;
                partitionFixed = false;
                // Saved before the check overwrites partitioned, so the transition can be
                // detected.
                boolean oldPartitioned = partitioned;

                if (log.isDebugEnabled()) {
                    log.debug(
                        "Checking partition state:"
                        + " oldPartitioned=" + oldPartitioned
                    );
                }
                partitioned = manager.doPartitionCheck(lastTimestampMap);
                boolean newPartitioned = partitioned;
                if (log.isDebugEnabled()) {
                    log.debug("Checked partition state: newPartitioned=" + newPartitioned);
                }

                // Only changes are logged at info; a steady state, partitioned or not, logs at
                // debug only.
                if (newPartitioned && !oldPartitioned) {
                    partitionDetected = true;
                    log.info("Partition detected in WebSocket agent communication.");
                }
                else if (!newPartitioned && oldPartitioned) {
                    partitionFixed = true;
                    log.info("Partition fixed in WebSocket agent communication.");
                }
            }
            finally {
                // Cleared even if the check throws, so the next scheduled tick can start a new
                // transaction.
                transactionActive = false;
            }
        }

        /**
         * Database transaction callback.
         */
        @Override
        public void transactionFailure(Throwable cause) {
            // Logs and allows the next tick to retry; partitioned keeps its previous value.
            log.error("Error checking cluster partition status", cause);
            transactionActive = false;
        }
    }

    /**
     * Create server-to-server connection in the database.
     */
    private class CreateServerConnectionOp
            implements DBOperation {
        /**
         * Owner is the server whose record this is; from and to give the direction of the
         * connection.
         */
        private final ServerId ownerId;
        private final ServerId fromId;
        private final ServerId toId;

        /**
         * Carries the decision from transaction to transactionSuccess, so synchronizeNow is called
         * only from the success callback.
         */
        private boolean synchronizeTopology;

        CreateServerConnectionOp(ServerId ownerId, ServerId fromId, ServerId toId) {
            this.ownerId = ownerId;
            Objects.requireNonNull(ownerId, "ownerId");
            this.fromId = fromId;
            Objects.requireNonNull(fromId, "fromId");
            this.toId = toId;
            Objects.requireNonNull(toId, "toId");
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            // If the record already exists, nothing is written and synchronizeTopology keeps its
            // prior value, which is false for a fresh op.
            if (!serverFactory.hasServerConnection(ownerId, fromId, toId)) {
                synchronizeTopology = false;
                serverFactory.createServerConnection(ownerId, fromId, toId);
                // Topology records are written only for outbound connections this server owns, as
                // created by clientConnectionCreated, and only when a topology manager exists.
                if (isSynchronizingTopology() && ownerId.equals(fromId)) {
                    serverFactory.createTopologyServer2ServerRecord(fromId, toId);
                    synchronizeTopology = true;
                }
            }
        }

        @Override
        public void transactionSuccess() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug(
                    String.format(
                        "Added server2server connection: from=%s to=%s",
                        fromId, toId
                    )
                );
            }
            if (synchronizeTopology) {
                assert isSynchronizingTopology();
                topologyManager.synchronizeNow();
            }
        }

        @Override
        public void transactionFailure(Throwable cause) {
            // A constraint violation is treated as the record already being present, so it is
            // logged at debug rather than error.
            if (cause instanceof ConstraintViolationException) {
                if (log.isDebugEnabled()) {
                    log.debug(
                        String.format(
                            "Already added server2server connection [ from: %s, to: %s ]",
                            fromId, toId
                        )
                    );
                }
            }
            else {
                log.error(
                    String.format(
                        "Error adding server2server connection: from=%s to=%s",
                        fromId, toId
                    ),
                    cause
                );
            }
        }
    }

    /**
     * Remove server-to-server connection from the database.
     */
    private class DeleteServerConnectionOp
            implements DBOperation {
        private final ServerId ownerId;
        private final ServerId fromId;
        private final ServerId toId;

        private boolean synchronizeTopology;

        DeleteServerConnectionOp(ServerId ownerId, ServerId fromId, ServerId toId) {
            this.ownerId = ownerId;
            Objects.requireNonNull(ownerId, "ownerId");
            this.fromId = fromId;
            Objects.requireNonNull(fromId, "fromId");
            this.toId = toId;
            Objects.requireNonNull(toId, "toId");
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            // Deletes without checking for the record first, unlike the create op.
            synchronizeTopology = false;
            serverFactory.deleteServerConnection(ownerId, fromId, toId);
            // Same ownership rule as creation: topology records are removed only for outbound
            // connections this server owns.
            if (isSynchronizingTopology() && ownerId.equals(fromId)) {
                serverFactory.deleteTopologyServer2ServerRecords(fromId, toId);
                synchronizeTopology = true;
            }
        }

        @Override
        public void transactionSuccess() throws Exception {
            if (log.isDebugEnabled()) {
                log.debug(
                    String.format(
                        "Removed server2server connection: from=%s to=%s",
                        fromId, toId
                    )
                );
            }
            if (synchronizeTopology) {
                assert isSynchronizingTopology();
                topologyManager.synchronizeNow();
            }
        }

        @Override
        public void transactionFailure(Throwable cause) {
            // No special case for constraint errors here; every failure is logged at error.
            log.error(
                String.format(
                    "Error removing server2server connection: from=%s to=%s",
                    fromId, toId
                ),
                cause
            );
        }
    }

    /**
     * Per-peer connection driver. Its state moves from NEW or CLOSED to SLEEPING in
     * scheduleReconnect, from NEW, SLEEPING or CLOSED to CONNECTING in setConnecting, from
     * CONNECTING to CONNECTED, and from CONNECTING or CONNECTED to CLOSED, always under this
     * object's monitor.
     */
    class Reconnector {
        /** Remote ID. */
        private final ServerId peerId;
        /** Remote URI. */
        private volatile URI peerUri;
        /** Random delay before reconnect. */
        private final Random random;
        /** Limit for random delay before reconnect. */
        private int reconnectDelayLimit;
        /**
         * Volatile so debug logging can read it without the monitor; writes happen only under this
         * object's monitor.
         */
        private volatile ReconnectorState state;

        /**
         * Scheduled reconnect future. Access must be synchronized on {@code this}.
         */
        private ScheduledFuture<?> reconnectFuture;

        /**
         * Starts NEW with a zero delay limit, so the first computed reconnect delay is zero.
         */
        Reconnector(ServerId peerId, URI peerUri) {
            this.peerId = peerId;
            Objects.requireNonNull(peerId, "peerId");
            this.peerUri = peerUri;
            Objects.requireNonNull(peerUri, "peerUri");
            this.random = new Random();
            this.state = ReconnectorState.NEW;
        }

        ServerId getPeerId() {
            return peerId;
        }

        /**
         * Fetch latest peer URI. May change in database.
         */
        URI getPeerUri() {
            return peerUri;
        }

        /**
         * Called from getReconnector under the known-set lock; the volatile write makes the new
         * URI visible to the next connectNow on any thread.
         */
        void setPeerUri(URI peerUri) {
            Objects.requireNonNull(peerUri, "peerUri");
            this.peerUri = peerUri;
        }

        /**
         * Initiate a connection to the peer.
         */
        void connect() {
            if (log.isDebugEnabled()) {
                log.debug(
                    String.format(
                        "Explicit connect request: uri=%s remoteId=%s state=%s",
                        getPeerUri(), getPeerId(), state
                    )
                );
            }
            // A caller holding either monitor would nest locks through removeReconnectorIfObsolete
            // and the synchronized state methods; with assertions enabled these lines catch that.
            assert !Thread.holdsLock(knownServerSet);
            assert !Thread.holdsLock(S2SClientChannelManager.this);

            // An explicit request restarts the backoff, so a failure right after it retries with
            // zero delay.
            resetReconnectDelay();
            // setConnecting absorbs a request made while CONNECTING or CONNECTED; a request made
            // while SLEEPING cancels the timer and connects now.
            connectNow(null);
        }

        /**
         * Initiate connection to peer. If {@code eventLoop} is non-null,
         * the attempt is handed to that {@link EventLoop}.
         */
        private void connectNow(EventLoop eventLoop) {
            // Check if this Reconnector is obsolete, and remove if so.
            if (removeReconnectorIfObsolete(this)) {
                // Dropped peers stop here, before any channel is created.
                return;
            }
            // Hops onto the given loop and repeats the whole method there with null, so the
            // obsolete test runs again on that thread.
            if (eventLoop != null) {
                // Schedule a task to use the correct EventLoop
                eventLoop.execute(() -> connectNow(null));
            }
            else {
                // Only one attempt at a time: false when already CONNECTING or CONNECTED.
                if (setConnecting()) {
                    // Read once after entering CONNECTING, so the attempt uses the latest URI from
                    // the known set.
                    URI peerUri = getPeerUri();
                    ServerId peerId = getPeerId();
                    if (log.isDebugEnabled()) {
                        log.debug(
                            String.format(
                                "Connecting to server: uri=%s remoteId=%s",
                                peerUri,
                                peerId
                            )
                        );
                    }
                    attachTo(
                        clientChannelFactory.create(
                            localId,
                            peerId,
                            peerUri,
                            workerGroup
                        )
                    );
                }
            }
        }

        /**
         * Set up handlers for the connect, close and handshake events.
         */
        private void attachTo(S2SClientChannel channel) {
            // The connect outcome decides whether a close listener is added or a retry starts at
            // once.
            channel.addConnectListener(connectFuture -> {
                if (connectFuture.isSuccess()) {
                    // The close listener is added before setConnected, so a channel that closes
                    // right away is still seen; setClosed then moves CONNECTING to CLOSED and
                    // setConnected returns false.
                    channel.addCloseListener(closeFuture -> {
                        // When reconnecting, use the same event loop as
                        // the channel that was closed.
                        Channel ch = closeFuture.channel();
                        // setClosed is true only from CONNECTING or CONNECTED, so each attempt
                        // starts at most one reconnect even if both a failure and a close are
                        // reported.
                        if (setClosed()) {
                            connectWithDelay(ch.eventLoop());
                        }
                    });
                    setConnected();
                }
                else {
                    // On a failed connect, the channel-aware helper logs the cause and then the
                    // same close-and-retry path as a dropped channel is taken.
                    ChannelExceptionLoggingHelper helper =
                        new ChannelExceptionLoggingHelper(
                            log,
                            connectFuture.channel(),
                            false
                        );

                    helper.error("Connection to server failed",
                            connectFuture.cause());
                    if (setClosed()) {
                        connectWithDelay(connectFuture.channel().eventLoop());
                    }
                }
            });
            channel.addAppHandshakeListener(handshakeFuture -> {
                // Only a completed application handshake resets the backoff; a plain connect does
                // not, so a peer that accepts and then drops keeps growing the delay.
                if (handshakeFuture.isSuccess()) {
                    resetReconnectDelay();
                }
            });
        }

        /**
         * Update the known server set then reconnect after a random delay.
         */
        private void connectWithDelay(EventLoop eventLoop) {
            // Triggers a rate-limited refresh of the known server list, so the obsolete checks in
            // connectNow and scheduleReconnect can see peers removed from the database.
            startUpdateKnownServers();
            // Zero right after a reset, so the first retry is immediate and later ones back off.
            int delay = computeReconnectDelay();
            if (delay > 0) {
                // Both branches are given the closed channel's loop, so their state checks run on
                // that loop.
                scheduleReconnect(eventLoop, delay);
            }
            else {
                connectNow(eventLoop);
            }
        }

        /**
         * Compute connect delay in the range [0, reconnectDelayLimit).
         * Returns zero on first call.
         */
        private synchronized int computeReconnectDelay() {
            int delay;
            // Example from a reset: the first call returns 0 and sets the limit to 5000; the next
            // returns 0 to 4999 and doubles the limit to 10000, then 20000, then 40000, and 80000
            // is capped to 60000, where the limit stays until a reset.
            if (reconnectDelayLimit > 0) {
                delay = random.nextInt(reconnectDelayLimit);
                reconnectDelayLimit *= 2;
                if (reconnectDelayLimit > 60 * 1000) {
                    reconnectDelayLimit = 60 * 1000;
                }
            }
            else {
                delay = 0;
                reconnectDelayLimit = 5000;
            }
            return delay;
        }

        /**
         * Resets reconnect delay range to zero.
         */
        private synchronized void resetReconnectDelay() {
            // Zero means the next computeReconnectDelay returns 0 and restarts the limit at 5000.
            reconnectDelayLimit = 0;
        }

        /**
         * Start connecting after sleeping a while. If {@code eventLoop} is
         * non-null, the scheduling is handed to that {@link EventLoop}.
         */
        private void scheduleReconnect(EventLoop eventLoop, int delay) {
            // Check if this Reconnector is obsolete, and remove if so.
            if (removeReconnectorIfObsolete(this)) {
                return;
            }
            // The state checks and timer setup run only with a null loop, either when called
            // directly or after the hop below.
            if (eventLoop == null) {
                synchronized (this) {
                    // If a connection got going in the meantime, for example through an explicit
                    // connect, the pending retry is not needed.
                    if (state == ReconnectorState.CONNECTED) {
                        return;
                    }
                    if (state == ReconnectorState.CONNECTING) {
                        return;
                    }
                    // At most one pending timer per reconnector; setConnecting cancels and clears
                    // it.
                    if (reconnectFuture != null) {
                        throw new RuntimeException("reconnect future is not null");
                    }
                    log.info(
                        String.format(
                            "Reconnecting to server: delay=%.3f uri=%s remoteId=%s",
                            delay / 1000.0,
                            getPeerUri(),
                            getPeerId()
                        )
                    );
                    // The timer runs on a worker loop and goes through connectNow, which repeats
                    // the obsolete check and the setConnecting guard.
                    reconnectFuture =
                            workerGroup.schedule(
                                () -> connectNow(null),
                                delay,
                                TimeUnit.MILLISECONDS
                            );
                    // SLEEPING lets setConnecting accept a later explicit connect and cancel this
                    // timer.
                    state = ReconnectorState.SLEEPING;
                }
            }
            else {
                // Hops to the closed channel's loop first, then reruns with null.
                eventLoop.execute(() -> scheduleReconnect(null, delay));
            }
        }

        private synchronized boolean setConnecting() {
            if (state == ReconnectorState.CONNECTING) {
                return false;
            }
            if (state == ReconnectorState.CONNECTED) {
                return false;
            }
            this.state = ReconnectorState.CONNECTING;
            // Also covers the case where the timer itself triggered this call; cancel then returns
            // false and only a debug line is logged.
            cancelReconnectFuture();
            return true;
        }

        private synchronized boolean setConnected() {
            if (state == ReconnectorState.CLOSED) {
                return false;
            }
            // Reaching here in any state other than CONNECTING breaks the state machine and
            // throws.
            if (state != ReconnectorState.CONNECTING) {
                throw new RuntimeException("state is not connecting");
            }
            // scheduleReconnect never arms a timer while CONNECTING, so a timer here breaks that
            // rule and throws.
            if (reconnectFuture != null) {
                throw new RuntimeException("reconnect future is not null");
            }
            this.state = ReconnectorState.CONNECTED;
            return true;
        }

        private synchronized boolean setClosed() {
            // For repeated failure or close events from the same attempt, every call after the
            // first returns false.
            if (state != ReconnectorState.CONNECTING
                    && state != ReconnectorState.CONNECTED) {
                return false;
            }
            this.state = ReconnectorState.CLOSED;
            return true;
        }

        private void cancelReconnectFuture() {
            // Must run under this object's monitor, which setConnecting provides.
            assert Thread.holdsLock(this);
            ScheduledFuture<?> f = reconnectFuture;
            if (f != null) {
                // The field is cleared before cancelling so scheduleReconnect can arm a new timer
                // later, whatever the cancel outcome.
                reconnectFuture = null;
                // cancel(false) does not interrupt a running task; false means the timer already
                // fired or finished.
                if (f.cancel(false)) {
                    if (log.isDebugEnabled()) {
                        log.debug(
                            String.format(
                                "Canceled scheduled reconnect: uri=%s remoteId=%s",
                                getPeerUri(),
                                getPeerId()
                            )
                        );
                    }
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug(
                            String.format(
                                "Scheduled reconnect fired before cancellation:"
                                + " uri=%s remoteId=%s",
                                getPeerUri(),
                                getPeerId()
                            )
                        );
                    }
                }
            }
        }
    }

    /**
     * NEW before any attempt, SLEEPING while a delayed retry is armed, CONNECTING while a channel
     * is being opened, CONNECTED after a successful connect, and CLOSED after a failure or close,
     * until the next retry.
     */
    enum ReconnectorState {
        NEW,
        SLEEPING,
        CONNECTING,
        CONNECTED,
        CLOSED
    }

    /**
     * One refresh of the known server list: transaction reads all servers, and the success
     * callback hands them to finishUpdateKnownServers, which clears knownServerOp.
     */
    class KnownServerOp implements DBOperation {
        /**
         * Written in transaction and read in transactionSuccess; null if the read did not
         * complete.
         */
        List<Server> result;

        @Override
        public void transactionSuccess() {
            finishUpdateKnownServers(result);
        }

        @Override
        public void transactionFailure(Throwable cause) {
            log.error("Error updating known server list", cause);
            // Clears the in-flight marker without stamping the time, so the next reconnect can
            // retry the refresh at once.
            synchronized (S2SClientChannelManager.this) {
                knownServerOp = null;
            }
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            result = serverFactory.getServers();
        }
    }
}
