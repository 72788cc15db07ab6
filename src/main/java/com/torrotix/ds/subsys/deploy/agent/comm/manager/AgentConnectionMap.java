/*
 * Tracks live agent connections per AgentId. A single connection is stored directly, and the value
 * switches to a CopyOnWriteArrayList once a second connection arrives for the same id. Every
 * change runs inside ConcurrentHashMap.compute, so each update for one id is atomic.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AgentConnectionMap
{
    private final ConcurrentHashMap<AgentId, Object/*AgentConnection | List<AgentConnection>*/> id2connections;

    public AgentConnectionMap()
    {
        id2connections = new ConcurrentHashMap<>();
    }

    public Set<AgentId> getAgentIds()
    {
        return Collections.unmodifiableSet(id2connections.keySet());
    }

    public List<AgentConnection> getAgentConnections(AgentId id)
    {
        Object conns = id2connections.get(id);
        if (conns == null) {
            return Collections.emptyList();
        }
        if (conns instanceof AgentConnection) {
            return Collections.singletonList((AgentConnection)conns);
        }
        else {
            // Unmodifiable view of the live list, not a copy.
            return Collections.unmodifiableList((List<AgentConnection>)conns);
        }
    }

    public boolean addAgentConnection(AgentConnection conn)
    {
        Object conns;
        conns = id2connections.compute(conn.getAgentId(), (id, val) -> {
            if (val == null) {
                val = conn;
            }
            else if (val instanceof AgentConnection) {
                val = new CopyOnWriteArrayList<>(new AgentConnection[] { (AgentConnection)val, conn});
            }
            else {
                ((List<AgentConnection>)val).add(conn);
            }
            return val;
        });
        // True only when this was the first connection for the id, since any later add leaves a
        // list in the map.
        return conns instanceof AgentConnection;
    }

    public boolean removeAgentConnection(AgentConnection conn)
    {
        Object conns;
        conns = id2connections.compute(conn.getAgentId(), (id, val) -> {
            if (val == conn) {
                val = null;
            }
            else if (val instanceof List) {
                List<AgentConnection> list = (List<AgentConnection>)val;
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
