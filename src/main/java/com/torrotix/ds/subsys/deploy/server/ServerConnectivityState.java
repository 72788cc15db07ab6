/*
 * Classifies servers relative to one local server, using a set of connection records. getStatuses
 * first walks the records from the local server to collect every reachable ServerId. It then marks
 * each server UNREACHABLE when it is outside that set, ONLINE when its own records show links both
 * to and from every other reachable server, and REACHABLE otherwise.
 */
package com.torrotix.ds.subsys.deploy.server;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ServerConnectivityState {

    private ServerId serverId;

    public static enum Status {
        UNREACHABLE,
        REACHABLE,
        ONLINE
    }

    public ServerConnectivityState(ServerId serverId) {
        this.serverId = serverId;
        Objects.requireNonNull(serverId);
    }

    /**
     * Generates connectivity states based on the connections.
     */
    public Map<Server, Status> getStatuses(Collection<Server> servers, Collection<ServerConnection> connections) {
        // The set is computed once per call and always contains the local server itself.
        Set<ServerId> reachable = getReachableServers(connections);
        return servers.stream()
            .collect(Collectors.toMap(Function.identity(), s -> {
                ServerId curServerId = s.getServerId();
                if (!reachable.contains(curServerId)) {
                    return Status.UNREACHABLE;
                }
                // With reachable {A,B,C}, B is ONLINE only if its owned records are exactly A→B,
                // C→B, B→A and B→C. A missing link, or an extra link to a server outside the set,
                // leaves it REACHABLE.
                if (hasAllBiDirectionalExpected(curServerId, exclude(reachable, curServerId), connections)) {
                    return Status.ONLINE;
                }
                
                return Status.REACHABLE;
            }));
    }
    
    private Set<ServerId> exclude(Set<ServerId> set, ServerId toExclude) {
        Set<ServerId> result = new HashSet<>(set);
        result.remove(toExclude);
        return result;
    }
    
    // depth-first walk of the connection graph starting at this server
    private Set<ServerId> getReachableServers(Collection<ServerConnection> connections) {
        // A node pushed twice before being popped is processed again harmlessly, because reachable
        // and visited are sets.
        Stack<ServerId> toVisit = new Stack<>();
        Set<ServerId> reachable = new HashSet<>();
        Set<ServerId> visited = new HashSet<>();
        toVisit.add(this.serverId);
        while (!toVisit.isEmpty()) {
            ServerId id = toVisit.pop();
            reachable.add(id);
            visited.add(id);
            // Only records owned by the popped server are followed, so an edge counts in either
            // direction but only from the side that recorded it.
            Set<ServerId> unvisited = connections.stream()
                .filter(c -> c.getOwnerId().equals(id))
                .map(ServerConnection::getRemoteId)
                .filter(remoteId -> !visited.contains(remoteId))
                .collect(Collectors.toSet());
            toVisit.addAll(unvisited);
        }
        return reachable;
    }
    
    private boolean hasAllBiDirectionalExpected(ServerId id, Set<ServerId> expected, Collection<ServerConnection> connections) {
        Set<ServerId> incoming = connections.stream()
                .filter(c -> c.getOwnerId().equals(id))
                .filter(c -> c.getToId().equals(id))
                .map(ServerConnection::getFromId)
                .collect(Collectors.toSet());

        Set<ServerId> outgoing = connections.stream()
                .filter(c -> c.getOwnerId().equals(id))
                .filter(c -> c.getFromId().equals(id))
                .map(ServerConnection::getToId)
                .collect(Collectors.toSet());
        // Set equality rather than containment, so links to servers outside the expected set also
        // fail the test.
        return expected.equals(incoming) && expected.equals(outgoing);
    }
}
