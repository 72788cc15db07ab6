/*
 * Tracks live relay connections per RelayId. A single connection is stored directly, and the value
 * switches to a CopyOnWriteArrayList once a second connection arrives for the same id. Every
 * change runs inside ConcurrentHashMap.compute, so each update for one id is atomic.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.RelayId;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RelayConnectionMap
{
    private final ConcurrentHashMap<RelayId, Object/*RelayConnection | List<RelayConnection>*/> id2connections;

    public RelayConnectionMap()
    {
        id2connections = new ConcurrentHashMap<>();
    }

    public Set<RelayId> getRelayIds()
    {
        return Collections.unmodifiableSet(id2connections.keySet());
    }

    public List<RelayConnection> getRelayConnections(RelayId id)
    {
        Object conns = id2connections.get(id);
        if (conns == null) {
            return Collections.emptyList();
        }
        if (conns instanceof RelayConnection) {
            return Collections.singletonList((RelayConnection)conns);
        }
        else {
            // Unmodifiable view of the live list, not a copy.
            return Collections.unmodifiableList((List<RelayConnection>)conns);
        }
    }

    public boolean addRelayConnection(RelayConnection conn)
    {
        Object conns;
        conns = id2connections.compute(conn.getRelayId(), (id, val) -> {
            if (val == null) {
                val = conn;
            }
            else if (val instanceof RelayConnection) {
                val = new CopyOnWriteArrayList<>(new RelayConnection[] { (RelayConnection)val, conn});
            }
            else {
                ((List<RelayConnection>)val).add(conn);
            }
            return val;
        });
        // True only when this was the first connection for the id, since any later add leaves a
        // list in the map.
        return conns instanceof RelayConnection;
    }

    public boolean removeRelayConnection(RelayConnection conn)
    {
        Object conns;
        conns = id2connections.compute(conn.getRelayId(), (id, val) -> {
            if (val == conn) {
                val = null;
            }
            else if (val instanceof List) {
                List<RelayConnection> list = (List<RelayConnection>)val;
                list.remove(conn);
                if (list.isEmpty()) {
                    val = null;
                }
            }
            return val;
        });
        // True when no connection remains for the id; returning null from compute removes the key.
        // A list that shrinks to one entry stays a list, and a single stored entry other than conn
        // is left unchanged.
        return conns == null;
    }
}
