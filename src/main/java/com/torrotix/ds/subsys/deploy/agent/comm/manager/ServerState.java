/*
 * Tracks one peer server's link state: which agents and relays can be reached through it, and what
 * this node has told it about its own agents and relays. Local agent and relay changes go out over
 * the client connection, but only after sendInitialState has pushed a full snapshot. Changes that
 * arrive before then are held in queue sets and flushed right after that snapshot. Remote changes
 * fill the agentIds and relayIds sets, which send checks before routing a message over the server
 * connection. The instance lock guards all connection and queue state, and the two reachability
 * sets are concurrent so they can also be read outside it.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ServerState {

    private static final Logger log = Logger.getLogger(ServerState.class);

    /**
     * Package-visible and final, so code in the same package reads it directly without locking.
     */
    final ServerId serverId;

    /**
     * Holds the agents and relays the peer reports as reachable through it. The sets are
     * concurrent because getModifiableAgentIdSet hands the agent set out for use without the lock.
     */
    private final Set<AgentId> agentIds;
    private final Set<RelayId> relayIds;

    private final ProtocolSerializer serializer;

    /**
     * Carries messages toward the peer. It is a separate object from clientConnection, which
     * carries this node's own agent and relay events outward.
     */
    private S2SServerConnection serverConnection;
    private S2SClientConnection clientConnection;

    /**
     * Stays false until a snapshot has been sent on the current client connection; while it is
     * false, local changes are queued instead of sent.
     */
    private boolean initialStateSent;
    /**
     * Each queue is null until its first change arrives. For each kind, an id sits in at most one
     * of the connect and disconnect sets, because adding it to one removes it from the other.
     */
    private Set<AgentId> queuedAgentConnects;
    private Set<AgentId> queuedAgentDisconnects;
    private Set<RelayId> queuedRelayConnects;
    private Set<RelayId> queuedRelayDisconnects;

    public ServerState(ServerId serverId, ProtocolSerializer serializer) {
        Objects.requireNonNull(serverId);
        Objects.requireNonNull(serializer);

        this.serverId = serverId;
        this.serializer = serializer;
        agentIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
        relayIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    public ServerId getServerId() {
        return serverId;
    }

    public synchronized void setServerConnection(S2SServerConnection sc) {
        serverConnection = sc;
    }

    /**
     * The identity comparison means a stale connection that closes late cannot clear a newer
     * connection that replaced it.
     */
    public synchronized void removeServerConnection(S2SServerConnection sc) {
        if (serverConnection == sc) {
            setServerConnection(null);
        }
    }

    public synchronized void setClientConnection(S2SClientConnection cc) {
        clientConnection = cc;
        // When the client connection is lost, the peer must get a fresh snapshot on the next one,
        // so the sent flag is reset and queued agent and relay changes are dropped.
        if (cc == null) {
            initialStateSent = false;
            queuedAgentConnects = null;
            queuedAgentDisconnects = null;
            queuedRelayConnects = null;
            queuedRelayDisconnects = null;
        }
    }

    public synchronized void removeClientConnection(S2SClientConnection cc) {
        if (clientConnection == cc) {
            setClientConnection(null);
        }
    }

    public synchronized boolean isInitialStateSent() {
        return initialStateSent;
    }

    /**
     * Sends the collections passed in, not this object's sets. With no client connection nothing
     * is sent and the flag stays false. The queue flush runs after the flag is set, because
     * sendQueuedLocalState does nothing while it is false.
     */
    public synchronized void sendInitialState(Collection<AgentId> agentIds, Collection<RelayId> relayIds) {
        S2SClientConnection conn = clientConnection;
        if (conn != null) {
            if (log.isDebugEnabled()) {
                // Above 50 ids only the count is logged; for example, 120 agents are logged as
                // "<120 agents>".
                if (agentIds.size() > 50) {
                    log.debug(String.format("Send initial agents: to=%s agents=<%d agents>", serverId, agentIds.size()));
                }
                else {
                    log.debug(String.format("Send initial agents: to=%s agents=%s", serverId, agentIds));
                }

                if (relayIds.size() > 50) {
                    log.debug(String.format("Send initial relays: to=%s relays=<%d relays>", serverId, relayIds.size()));
                }
                else {
                    log.debug(String.format("Send initial relays: to=%s relays=%s", serverId, relayIds));
                }
            }

            conn.agentConnect(agentIds);
            conn.relayConnect(relayIds);

            initialStateSent = true;
            sendQueuedLocalState();
        }
    }

    /**
     * With no client connection the change is discarded, not queued.
     */
    public synchronized void localAgentConnect(Collection<AgentId> agentIds) {
        S2SClientConnection conn = clientConnection;
        if (conn != null) {
            if (initialStateSent) {
                conn.agentConnect(agentIds);
            }
            else {
                queueLocalAgentConnect(agentIds);
            }
        }
    }

    public synchronized void localAgentDisconnect(Collection<AgentId> agentIds) {
        S2SClientConnection conn = clientConnection;
        if (conn != null) {
            if (initialStateSent) {
                conn.agentDisconnect(agentIds);
            }
            else {
                queueLocalAgentDisconnect(agentIds);
            }
        }
    }

    public synchronized void localRelayConnect(Collection<RelayId> relayIds) {
        S2SClientConnection conn = clientConnection;
        if (conn != null) {
            if (initialStateSent) {
                conn.relayConnect(relayIds);
            }
            else {
                queueLocalRelayConnect(relayIds);
            }
        }
    }

    public synchronized void localRelayDisconnect(Collection<RelayId> relayIds) {
        S2SClientConnection conn = clientConnection;
        if (conn != null) {
            if (initialStateSent) {
                conn.relayDisconnect(relayIds);
            }
            else {
                queueLocalRelayDisconnect(relayIds);
            }
        }
    }

    /**
     * Records what the peer reports; these sets decide whether send routes a message to that peer.
     */
    public synchronized void remoteAgentConnect(Collection<AgentId> agentIds) {
        this.agentIds.addAll(agentIds);
    }

    public synchronized void remoteAgentDisconnect(Collection<AgentId> agentIds) {
        this.agentIds.removeAll(agentIds);
    }

    public synchronized void remoteRelayConnect(Collection<RelayId> relayIds) {
        this.relayIds.addAll(relayIds);
    }

    public synchronized void remoteRelayDisconnect(Collection<RelayId> relayIds) {
        this.relayIds.removeAll(relayIds);
    }

    /**
     * The message goes out only if a server connection exists and the peer has reported the
     * destination agent. Otherwise it is dropped, and a debug log line is the only trace. The
     * message is serialized only for logging, and only at debug level.
     */
    public synchronized void send(AgentId destination, AgentMessage message) {
        S2SServerConnection conn = serverConnection;
        if (conn != null && agentIds.contains(destination)) {
            conn.send(destination, message);
            if (log.isDebugEnabled()) {
                String msg = serializer.serialize(message);
                log.debug(String.format("Remote send: to=%s via=%s msg=%s", destination, serverId, msg));
            }
        }
        else {
            if (log.isDebugEnabled()) {
                String msg = serializer.serialize(message);
                log.debug(String.format("No path to agent: to=%s via=%s msg=%s", destination, serverId, msg));
            }
        }
    }

    public synchronized void send(RelayId destination, RelayMessage message) {
        S2SServerConnection conn = serverConnection;
        if (conn != null && relayIds.contains(destination)) {
            conn.send(destination, message);
            if (log.isDebugEnabled()) {
                String msg = serializer.serialize(message);
                log.debug(String.format("Remote send: to=%s via=%s msg=%s", destination, serverId, msg));
            }
        }
        else {
            if (log.isDebugEnabled()) {
                String msg = serializer.serialize(message);
                log.debug(String.format("No path to relay: to=%s via=%s msg=%s", destination, serverId, msg));
            }
        }
    }

    @Override
    public String toString() {
        return String.format("Server{id=%s}", getServerId());
    }

    /**
     * Lets package code set the flag directly, which skips the queue flush that sendInitialState
     * performs.
     */
    synchronized void setInitialStateSent(boolean initialAgentsSent) {
        this.initialStateSent = initialAgentsSent;
    }

    synchronized S2SServerConnection getServerConnection() {
        return serverConnection;
    }

    synchronized S2SClientConnection getClientConnection() {
        return clientConnection;
    }

    synchronized Set<AgentId> getQueuedAgentConnects() {
        return queuedAgentConnects;
    }

    synchronized Set<AgentId> getQueuedAgentDisconnects() {
        return queuedAgentDisconnects;
    }

    /**
     * Returns the live concurrent set, not a copy, so changes made through it affect routing in
     * send at once.
     */
    Set<AgentId> getModifiableAgentIdSet() {
        return agentIds;
    }

    // Private Methods

    private void queueLocalAgentConnect(Collection<AgentId> agentIds) {
        // The caller holds the lock. Connecting an id cancels any pending disconnect of it; for
        // example, queueing connect {a,b} and then disconnect {b} leaves connects {a} and
        // disconnects {b}.
        if (queuedAgentConnects == null) {
            queuedAgentConnects = new HashSet<>();
        }
        queuedAgentConnects.addAll(agentIds);
        if (queuedAgentDisconnects != null) {
            queuedAgentDisconnects.removeAll(agentIds);
        }
    }

    private void queueLocalAgentDisconnect(Collection<AgentId> agentIds) {
        if (queuedAgentDisconnects == null) {
            queuedAgentDisconnects = new HashSet<>();
        }
        queuedAgentDisconnects.addAll(agentIds);
        if (queuedAgentConnects != null) {
            queuedAgentConnects.removeAll(agentIds);
        }
    }

    private void queueLocalRelayConnect(Collection<RelayId> relayIds) {
        if (queuedRelayConnects == null) {
            queuedRelayConnects = new HashSet<>();
        }
        queuedRelayConnects.addAll(relayIds);
        if (queuedRelayDisconnects != null) {
            queuedRelayDisconnects.removeAll(relayIds);
        }
    }

    private void queueLocalRelayDisconnect(Collection<RelayId> relayIds) {
        if (queuedRelayDisconnects == null) {
            queuedRelayDisconnects = new HashSet<>();
        }
        queuedRelayDisconnects.addAll(relayIds);
        if (queuedRelayConnects != null) {
            queuedRelayConnects.removeAll(relayIds);
        }
    }

    /**
     * The queue fields are cleared before sending, so any change queued afterward starts new sets.
     * Each non-null set is sent as one batch, connects before disconnects; this order cannot
     * conflict because no id is in both sets of a kind.
     */
    private void sendQueuedLocalState() {
        S2SClientConnection conn = clientConnection;
        if (conn != null && initialStateSent) {
            Set<AgentId> qac = queuedAgentConnects;
            Set<AgentId> qad = queuedAgentDisconnects;
            Set<RelayId> qrc = queuedRelayConnects;
            Set<RelayId> qrd = queuedRelayDisconnects;
            queuedAgentConnects = null;
            queuedAgentDisconnects = null;
            queuedRelayConnects = null;
            queuedRelayDisconnects = null;

            if (log.isDebugEnabled()) {
                log.debug(String.format("Send queued agents: to=%s agentConnect=%s agentDisconnect=%s relayConnect=%s"
                        + " relayDisconnect=%s", serverId, qac, qad, qrc, qrd));
            }

            if (qac != null) {
                conn.agentConnect(qac);
            }
            if (qad != null) {
                conn.agentDisconnect(qad);
            }
            if (qrc != null) {
                conn.relayConnect(qrc);
            }
            if (qrd != null) {
                conn.relayDisconnect(qrd);
            }
        }
    }

}
