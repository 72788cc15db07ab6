/*
 * Maps each ServerId to its KnownServer in a HashMap guarded by this object's monitor. Adding,
 * looking up and retaining entries synchronize on that monitor. knownServerStream instead requires
 * the caller to already hold the lock.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class KnownServerSet {

    private final Map<ServerId, KnownServer>
    map = new HashMap<>();


    public KnownServerSet() {
    }


    public synchronized void addKnownServer(KnownServer knownServer) {
        // Calling getClass forces a NullPointerException on null input before the map is touched.
        // A second add with the same id replaces the first.
        knownServer.getClass();

        map.put(knownServer.getServerId(), knownServer);
    }

    
    public synchronized KnownServer getKnownServer(ServerId serverId) {
        serverId.getClass();

        return map.get(serverId);
    }
    
    
    public synchronized boolean isKnownServer(ServerId serverId) {
        serverId.getClass();

        return map.containsKey(serverId);
    }


    public synchronized void retainKnownServers(
            Collection<ServerId> serverIds) {
        serverIds.getClass();
        // Any null id fails here, before retainAll changes the map.
        serverIds.forEach(serverId -> serverId.getClass());

        map.keySet().retainAll(serverIds);
    }


    public Stream<KnownServer> knownServerStream() {
        // The stream reads the map lazily, so it is valid only while the caller stays inside
        // synchronized (this).
        if ( !Thread.holdsLock(this)) {
            throw new IllegalStateException();
        }

        return map.values().stream();
    }

}
