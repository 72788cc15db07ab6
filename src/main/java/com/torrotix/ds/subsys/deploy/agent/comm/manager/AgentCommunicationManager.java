/*
 * Routes messages to agents and relays and keeps peer servers informed about which agents and
 * relays are connected here. Local connection events update the agent and relay connection maps
 * and the status manager. They then pass the single changed id to every known peer ServerState.
 * Remote events only touch the ServerState of the server that reported them. Server-to-server
 * connection events create a ServerState on demand, and a client connection may first push the
 * full local agent and relay id sets before listeners are notified. Sends prefer local connections
 * and otherwise hand the message to every peer ServerState.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentMessageService;
import com.torrotix.ds.subsys.deploy.agent.comm.RelayMessageService;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class AgentCommunicationManager {
    private static final Logger log = Logger.getLogger(AgentCommunicationManager.class);
    
    private final ServerStateFactory serverStateFactory;
    private final AgentStatusManager agentStatusManager;
    private final AgentConnectionMap id2agentConnections;
    private final RelayConnectionMap id2relayConnections;
    /**
     * Holds one ServerState per peer server. Entries are created lazily by the s2s creation
     * handlers and are never removed here. The local-event handlers iterate over all of its
     * values.
     */
    private final ConcurrentHashMap<ServerId, ServerState> serverId2state;
    /**
     * Listeners are called in registration order for every s2s connection event. The default
     * constructor uses a copy-on-write list, so adding a listener during a dispatch does not
     * disturb the loop already running.
     */
    private final List<ServerConnectionListener> serverConnectionListeners;
    
    public AgentCommunicationManager(ServerStateFactory serverStateFactory,
            AgentStatusManager agentStatusManager) {
        // Starts with empty connection maps, no peer states and no listeners.
        this(serverStateFactory, agentStatusManager, new AgentConnectionMap(),
                new RelayConnectionMap(), new ConcurrentHashMap<>(), new CopyOnWriteArrayList<>());
    }
    
    /**
     * Lets the maps and the listener list be injected. Only the factory and the status manager are
     * null-checked, so a null for any other argument fails later, on first use.
     */
    AgentCommunicationManager(ServerStateFactory serverStateFactory,
            AgentStatusManager agentStatusManager,
            AgentConnectionMap id2agentConnections,
            RelayConnectionMap id2relayConnections,
            ConcurrentHashMap<ServerId, ServerState> serverId2state,
            CopyOnWriteArrayList<ServerConnectionListener> serverConnectionListeners) {
        this.serverStateFactory = Objects.requireNonNull(serverStateFactory);
        this.agentStatusManager = Objects.requireNonNull(agentStatusManager);
        this.id2agentConnections = id2agentConnections;
        this.id2relayConnections = id2relayConnections;
        this.serverId2state = serverId2state;
        this.serverConnectionListeners = serverConnectionListeners;
    }
    
    /**
     * Returns a new adapter on each call. Every adapter routes through the same maps, so they all
     * behave identically.
     */
    public AgentMessageService asAgentMessageService() {
        return new AgentMessageServiceAdapter();
    }
    
    public RelayMessageService asRelayMessageService() {
        return new RelayMessageServiceAdapter();
    }
    
    public void addServerConnectionListener(ServerConnectionListener listener) {
        serverConnectionListeners.add(listener);
    }
    
    /**
     * Delivers only to connections held by this server. There is no fallback to peers, so a
     * message for an agent that is not locally connected goes nowhere.
     */
    public void sendLocally(AgentId destination, AgentMessage event) {
        List<AgentConnection> conns = id2agentConnections.getAgentConnections(destination);
        if (!conns.isEmpty()) {
            for (AgentConnection conn : conns) {
                conn.send(event);
            }
        }
    }
    
    /**
     * Relay counterpart of the agent sendLocally. Every local connection for the relay receives
     * the same message.
     */
    public void sendLocally(RelayId destination, RelayMessage event) {
        List<RelayConnection> conns = id2relayConnections.getRelayConnections(destination);
        if (!conns.isEmpty()) {
            for (RelayConnection conn : conns) {
                conn.send(event);
            }
        }
    }
    
    public void localAgentConnectionCreated(LocalAgentConnectionCreationEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }
        // The boolean result gates the rest of the method. A connection the map does not accept
        // does not mark the agent online again or re-announce it to peers.
        if (id2agentConnections.addAgentConnection(event.getConnection())) {
            agentStatusManager.markAgentOnline(event.getConnection());
            
            // Peers are told about one agent id at a time. The id is wrapped in a singleton set to
            // fit the set-based ServerState calls.
            Set<AgentId> agentIds = Collections.singleton(event.getAgentId());
            for (ServerState s : serverId2state.values()) {
                s.localAgentConnect(agentIds);
            }
        }
    }
    
    public void localAgentConnectionDestroyed(LocalAgentConnectionDestructionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }
        // Mirrors creation: a connection the map does not remove leaves the status manager and the
        // peers untouched.
        if (id2agentConnections.removeAgentConnection(event.getConnection())) {
            agentStatusManager.markAgentOffline(event.getConnection());
            
            Set<AgentId> agentIds = Collections.singleton(event.getAgentId());
            for (ServerState s : serverId2state.values()) {
                s.localAgentDisconnect(agentIds);
            }
        }
    }
    
    public void remoteAgentConnectionCreated(RemoteAgentConnectionCreationEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }
        // Remote events never create a ServerState. An event from a server with no registered
        // state is dropped.
        ServerState state = serverId2state.get(event.getServerId());
        if (state != null) {
            state.remoteAgentConnect(event.getAgentIds());
        }
    }
    
    public void remoteAgentConnectionDestroyed(RemoteAgentConnectionDestructionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }
        ServerState state = serverId2state.get(event.getServerId());
        if (state != null) {
            state.remoteAgentDisconnect(event.getAgentIds());
        }
    }
    
    public void localRelayConnectionCreated(LocalRelayConnectionCreationEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }
        // Uses the same gating as the agent case, with the relay map and the relay status calls.
        if (id2relayConnections.addRelayConnection(event.getConnection())) {
            agentStatusManager.markRelayOnline(event.getConnection());
            
            Set<RelayId> relayIds = Collections.singleton(event.getRelayId());
            for (ServerState s : serverId2state.values()) {
                s.localRelayConnect(relayIds);
            }
        }
    }
    
    public void localRelayConnectionDestroyed(LocalRelayConnectionDestructionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }
        if (id2relayConnections.removeRelayConnection(event.getConnection())) {
            agentStatusManager.markRelayOffline(event.getConnection());
            
            Set<RelayId> relayIds = Collections.singleton(event.getRelayId());
            for (ServerState s : serverId2state.values()) {
                s.localRelayDisconnect(relayIds);
            }
        }
    }
    
    public void remoteRelayConnectionCreated(RemoteRelayConnectionCreationEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }
        ServerState state = serverId2state.get(event.getServerId());
        if (state != null) {
            state.remoteRelayConnect(event.getRelayIds());
        }
    }
    
    public void remoteRelayConnectionDestroyed(RemoteRelayConnectionDestructionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }
        ServerState state = serverId2state.get(event.getServerId());
        if (state != null) {
            state.remoteRelayDisconnect(event.getRelayIds());
        }
    }
    
    public void s2sClientConnectionCreated(S2SClientConnectionCreationEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }
        // computeIfAbsent creates at most one state per peer, even when client and server
        // connection events for that peer arrive concurrently. The factory receives the remote
        // server id as its argument.
        ServerState state = serverId2state.computeIfAbsent(
                event.getRemoteServerId(), serverStateFactory::create);
        state.setClientConnection(event.getConnection());
        // The snapshot of all locally connected agent and relay ids is skipped once the state
        // reports it as sent. Later changes reach the peer through the localAgentConnect and
        // localRelayConnect calls instead.
        if (!state.isInitialStateSent()) {
            state.sendInitialState(
                    id2agentConnections.getAgentIds(),
                    id2relayConnections.getRelayIds());
        }
        // Listeners run after the state has been updated, so they observe the new connection.
        fireConnectionEvent(event);
    }
    
    public void s2sClientConnectionDestroyed(S2SClientConnectionDestructionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }
        // Listeners are notified even when no state exists for the remote server.
        ServerState state = serverId2state.get(event.getRemoteServerId());
        if (state != null) {
            state.removeClientConnection(event.getConnection());
        }
        fireConnectionEvent(event);
    }
    
    public void s2sServerConnectionCreated(S2SServerConnectionCreationEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }
        // Unlike the client path, an incoming server connection sends no initial state.
        ServerState server = serverId2state.computeIfAbsent(
                event.getRemoteServerId(), serverStateFactory::create);
        server.setServerConnection(event.getConnection());
        fireConnectionEvent(event);
    }
    
    public void s2sServerConnectionDestroyed(S2SServerConnectionDestructionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }
        ServerState state = serverId2state.get(event.getRemoteServerId());
        if (state != null) {
            state.removeServerConnection(event.getConnection());
        }
        fireConnectionEvent(event);
    }
    
    public Set<AgentId> getLocallyConnectedAgentIds() {
        return id2agentConnections.getAgentIds();
    }
    
    /**
     * Local connections take priority: if any exist, no peer is used. If none exist, the message
     * is handed to every peer ServerState.
     */
    private void send0(AgentId destination, AgentMessage event) {
        List<AgentConnection> conns = id2agentConnections.getAgentConnections(destination);
        if (!conns.isEmpty()) {
            for (AgentConnection conn : conns) {
                conn.send(event);
            }
        } else {
            for (ServerState s : serverId2state.values()) {
                // XXX: Is it possible for more than one remote server to think it has the agent?
                // If so, would we want to send to all of them, since it should be disconnected from
                // all but one.
                s.send(destination, event);
            }
        }
    }
    
    private void send0(RelayId destination, RelayMessage event) {
        List<RelayConnection> conns = id2relayConnections.getRelayConnections(destination);
        if (!conns.isEmpty()) {
            for (RelayConnection conn : conns) {
                conn.send(event);
            }
        } else {
            for (ServerState s : serverId2state.values()) {
                // XXX: Is it possible for more than one remote server to think it has the relay?
                // If so, would we want to send to all of them, since it should be disconnected from
                // all but one.
                s.send(destination, event);
            }
        }
    }
    
    /**
     * Uses double dispatch: the event calls the listener method that matches its own type, so one
     * loop serves all four s2s event kinds.
     */
    private void fireConnectionEvent(S2SConnectionEvent event) {
        for (ServerConnectionListener listener : serverConnectionListeners) {
            event.visitServerConnectionListener(listener);
        }
    }
    
    /**
     * A non-static inner class, so send reaches the enclosing manager's private local-first send0.
     */
    class AgentMessageServiceAdapter implements AgentMessageService {
        @Override
        public void send(AgentId destination, AgentMessage event) {
            send0(destination, event);
        }
    }
    
    class RelayMessageServiceAdapter implements RelayMessageService {
        @Override
        public void send(RelayId destination, RelayMessage event) {
            send0(destination, event);
        }
    }
    
    /**
     * Every method has an empty default, so a listener overrides only the events it needs.
     */
    public static interface ServerConnectionListener {
        default void serverConnectionCreated(S2SServerConnectionCreationEvent event) {
        }
        
        default void clientConnectionCreated(S2SClientConnectionCreationEvent event) {
        }
        
        default void serverConnectionDestroyed(S2SServerConnectionDestructionEvent event) {
        }
        
        default void clientConnectionDestroyed(S2SClientConnectionDestructionEvent event) {
        }
    }
}
