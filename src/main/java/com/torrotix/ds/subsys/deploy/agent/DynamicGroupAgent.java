/*
 * A light view of an agent, built by query with only its id and name, for matching agents against
 * the conditions of a dynamic resource group without loading every agent. An agent property is
 * read from the full agent on first request, and the loaded agent is then kept. Equal when the ids
 * are equal, so sets of these can be compared by agent.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.Objects;
import java.util.UUID;

public class DynamicGroupAgent {

    private final UUID id;
    private final String name;
    private transient Agent agent;

    public DynamicGroupAgent(UUID id, String name) {
        this.id = Objects.requireNonNull(id, "id");
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the value of the agent's property, or null if it has none
     */
    public String getProperty(String propertyName) {
        if (agent == null) {
            agent = FactoryLookup.getAgentFactory().getAgentForIdWithoutSecurity(id);
        }
        return agent == null ? null : agent.getProperty(propertyName);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DynamicGroupAgent && id.equals(((DynamicGroupAgent) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + "}";
    }
}
