/*
 * Hands out agents either by id or by lowest use count, and keeps a map from agent id to how many
 * times that agent has been handed out. One constructor seeds a single agent at zero. Another
 * copies the load figures that the pool factory reports for a pool. resolve either bumps the named
 * agent's count or picks the least-used agent, then loads that agent through the factory. The
 * factory is transient and is looked up again after deserialization, while the counts are
 * serialized with the object.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class AgentResolver implements Serializable {
    private static final long serialVersionUID = -3144666732333544493L;
    /**
     * Counts are changed in place through entry setValue, so each resolve call on this instance
     * sees the counts left by earlier calls.
     */
    private Map<UUID, Integer> map = new HashMap<>();
    private transient AgentFactory agentFact;

    public AgentResolver(Agent agent) {
        this(agent, FactoryLookup.getAgentFactory());
    }

    protected AgentResolver(Agent agent, AgentFactory agentFact) {
        Objects.requireNonNull(agentFact);
        this.agentFact = agentFact;
        map = new HashMap<>(1);
        map.put(agent.getId(), 0);
    }

    public AgentResolver(AgentPool ap) {
        this(ap, FactoryLookup.getAgentPoolFactory(), FactoryLookup.getAgentFactory());
    }

    AgentResolver(AgentPool ap, AgentPoolFactory apFact, AgentFactory agentFact) {
        Objects.requireNonNull(agentFact);
        this.agentFact = agentFact;
        // Starting counts come from the pool's reported load, so an agent that is already busy
        // starts with a higher number and is picked later by the least-used rule.
        map = apFact.getLoad(ap).entrySet().stream()
                .collect(Collectors.toMap(Entry::getKey, ent -> ent.getValue()));
    }

    /**
     * An id that is not in the map yields null rather than falling back to the least-used agent,
     * while a null id picks the least-used one. For counts {A=2, B=0}, resolve(null) returns B and
     * leaves {A=2, B=1}.
     */
    public Agent resolve(UUID agentId) {
        UUID result;
        if (agentId != null) {
            result = getAndIncrement(agentId);
        } else {
            result = getAndIncrementMin();
        }
        if (result != null) {
            return agentFact.getAgentForId(result);
        }
        return null;
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        read(is);
    }

    void read(ObjectInputStream is) throws IOException, ClassNotFoundException {
        is.defaultReadObject();
        // The factory is not serialized, so it has to be restored here or a deserialized instance
        // would have no factory to load agents with.
        agentFact = FactoryLookup.getAgentFactory();
    }

    private UUID getAndIncrement(UUID id) {
        Optional<Entry<UUID, Integer>> result =
                map.entrySet().stream().filter(ent -> ent.getKey().equals(id)).findFirst();
        if (result.isPresent()) {
            Entry<UUID, Integer> entry = result.get();
            entry.setValue(entry.getValue() + 1);
            return entry.getKey();
        }
        return null;
    }

    private UUID getAndIncrementMin() {
        // On a tie, which agent wins depends on the map's iteration order; an empty map gives
        // null.
        Optional<Entry<UUID, Integer>> min = map.entrySet().stream().min(
                (first, second) -> Integer.compare(first.getValue(), second.getValue()));
        if (min.isPresent()) {
            Entry<UUID, Integer> entry = min.get();
            entry.setValue(entry.getValue() + 1);
            return entry.getKey();
        }
        return null;
    }

    int getCount(UUID agentId) {
        return map.get(agentId);
    }

    public String getStateLogMessage(String prefix) {
        StringBuilder builder = new StringBuilder();
        for (Entry<UUID, Integer> ent : map.entrySet()) {
            builder.append("\n");
            builder.append(prefix);
            builder.append(ent.getKey());
            builder.append("->");
            builder.append(ent.getValue());
        }
        return builder.toString();
    }
}
