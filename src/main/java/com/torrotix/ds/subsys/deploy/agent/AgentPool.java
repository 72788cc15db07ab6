/*
 * Models a named, secured group of agents, stored with a many-to-many join table and soft-deleted
 * by setting a nonzero ghosted date. Name changes and membership changes pass through permission
 * checks from the secured base class, and a rename is copied to the pool's security resource.
 * Picking an agent and computing the pool status are handed to the agent pool factory. The
 * exception is a request for a specific agent id, which is looked up directly among the members.
 * Identity is the generated UUID, while natural ordering is by name.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.Ghostable;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 *
 * <p>Represents a logical grouping of agents to be used either on a direct mapping
 * in an application where execution on a particular agent is required, or for
 * a pool, where any or all members of a pool should have a particular operation
 * performed as part of a deployment.</p>
 *
 */
@Entity
@Table(
        name = "ds_agent_pool",
        uniqueConstraints = { 
                @UniqueConstraint(columnNames={"name", "ghosted_date"})
        }
)
public class AgentPool extends SecuredAbstractEntity
                       implements Comparable<AgentPool>, Ghostable {
    
    // Attributes //////////////////////////////////////////////////////////////
    
    private static final long serialVersionUID = 2349857943851l;
    
    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;
    
    // Zero means live. The unique constraint pairs this column with name: all live pools share the
    // value 0 and can never repeat a name, while ghosted pools carry their own date and free the
    // name for reuse.
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;
    
    @Column(name = "description")
    @Length(max = 255)
    private String description;
    
    // Every persistence operation cascades from the pool to its member agents. The name ordering
    // applies when Hibernate loads the collection; the constructor and setAgents use an unordered
    // HashSet.
    @ManyToMany()
    @Cascade(CascadeType.ALL)
    @JoinTable(name = "ds_agent_to_pool",
        joinColumns = @JoinColumn(name = "pool_id"),
        inverseJoinColumns = @JoinColumn(name = "agent_id"))
    @OrderBy("name")
    private Set<Agent> agents;
    
    // Setup ///////////////////////////////////////////////////////////////////

    protected AgentPool() {
        // used only by Hibernate
    }
    
    /**
     * Creates the pool.
     * 
     * @param name  the name of the pool to be created.
     * @param description the description of the pool.
     * @param resource  the security resource.
     */
    public AgentPool(String name, String description, SecurityResource resource) {
        // The base class must receive the resource before setName runs, because setName writes the
        // new name into getSecurityResource().
        super(resource);
        // The id is assigned at construction, not at persist, so equals and hashCode work for a
        // pool that has never been saved.
        this.id = IDGenerator.createID();
        this.agents = new HashSet<Agent>();
        
        setName(name);
        setDescription(description);
    }
    
    // Access //////////////////////////////////////////////////////////////////

    /**
     * Gets the id of the pool.
     * 
     * @return  the id.
     */
    @Override
    public UUID getId() {
        return id;
    }

    /** 
     * Gets the name of the agent pool.
     * 
     * @return  the name.
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Set the name of this agent pool.
     * 
     * @param name The name to use.
     */
    public void setName(String name) {
        // The name changes only when assertFieldEdit returns true. The new name must then pass the
        // safe path name check and a length of 1 to 255, and the security resource is renamed in
        // the same step so that both stay alike.
        if (assertFieldEdit(this.name, name)) {
            Validate.validateSafePathName(name);
            Validate.checkStringLength(name, 1, 255, "name");
            this.name = name;
            getSecurityResource().setName(name);
        }
    }
    
    /** @return the description */
    public String getDescription() {
        return description;
    }
    
    /** @param np the new description */
    public void setDescription(String np) {
        assertFieldEdit(this.description, np);
        // An empty description passes, since the minimum length is 0, while anything over 255
        // characters is refused.
        Validate.checkStringLength(np, 0, 255, "description");
        this.description = np;
    }
    
    /** @return the status of the agent pool members */
    public Agent.AgentStatus getStatus() {
        return FactoryLookup.getAgentPoolFactory().getStatus(this);
    }
    
    /**
     * Gets the agents contained in this pool.
     * 
     * @return  the agents.
     */
    public Set<Agent> getAgents() {
        return Collections.unmodifiableSet(this.agents);
    }
    
    /** 
     * Set the complete member list.
     * 
     * @param  agents to include in this pool. An empty set is acceptable.
     */
    public void setAgents(Set<Agent> agents) {
        // An equal set makes the call a no-op with no permission checks. Otherwise the pool must
        // allow Manage Pool Members, and each newly added agent must allow Add to Agent Pool;
        // agents being dropped need nothing. For example, going from A and B to B and C checks the
        // pool and C only. The set is copied last, so a failed check leaves membership unchanged,
        // and later edits to the caller's set do not reach the pool.
        if (!this.agents.equals(agents)) {
            assertAction("Manage Pool Members");
            for (Agent agent : agents) {
                if (!this.agents.contains(agent)) {
                    agent.assertAction("Add to Agent Pool");
                }
            }
            this.agents = new HashSet<Agent>(agents);
        }
    }
    
    /** 
     * Add a single agent. 
     * No-op if the agent is already in the pool.
     * 
     * @param agent the agent to be added.
     */
    public void addAgent(Agent agent) {
        // Checking membership first means that re-adding an existing agent triggers no permission
        // checks.
        if (!this.agents.contains(agent)) {
            assertAction("Manage Pool Members");
            agent.assertAction("Add to Agent Pool");
            this.agents.add(agent);
        }
    }
    
    /**
     * Remove a single agent.
     * No-op if the agent isn't a member of the pool.
     *
     * @param agent the agent to be removed.
     */
    public void removeAgent(Agent agent) {
        // Removal needs only the pool permission, not one on the agent.
        if (this.agents.contains(agent)) {
            assertAction("Manage Pool Members");
            this.agents.remove(agent);
        }
    }
    
    @Override
    public boolean isDeleted() {
        return isGhosted();
    }

    public boolean isGhosted() {
        return ghostedDate != 0;
    }

    public void setGhostedDate(long ghostedDate) {
        // Ghosting is one-way: once the date is nonzero, any further call throws, even with the
        // same value. Setting 0 on a live pool leaves it live.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the " +
                    "ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }
    
    // Invocation //////////////////////////////////////////////////////////////
    
    /**
     * Chooses an appropriate agent instance to be used in a deployment.
     * 
     * @return the resolved agent or {@code null} if no appropriate agent is found.
     */
    public Agent resolveAgent() {
        return FactoryLookup.getAgentPoolFactory().resolveAgent(this);
    }
    
    /**
     * Resolves the given agent ID within the set of agents contained in this 
     * pool; if an ID is specified.
     * 
     * @param agentId the agent ID to resolve. If {@code null} is supplied, this
     * is equivalent to {@link AgentPool#resolveAgent()}.
     * @return the agent or null if not found.
     */
    public Agent resolveAgent(UUID agentId) {
        Agent result = null;
        // A non-null id is matched only against current members by a linear scan, so an agent
        // outside the pool yields null. A null id falls back to the factory's choice.
        if (agentId != null) {
            for (Agent agent : this.agents) {
                if (agent.getId().equals(agentId)) {
                    result = agent;
                    break;
                }
            }
        }
        else {
            result = resolveAgent();
        }
        return result;
    }
    
    // Object Interface ////////////////////////////////////////////////////////

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof AgentPool) {
            AgentPool other = (AgentPool) obj;
            // Identity is the UUID alone; name, description and members play no part.
            result = other.getId().equals(this.getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" 
                + this.getId() + " (" + this.getName() + ")";
    }
    
    /** 
     * Compare is based on name.
     * 
     * {@inheritDoc}
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(AgentPool other) {
        int result = 0;
        if (other != null) {
            // Orders by case-sensitive String comparison of the names. A null argument compares as
            // equal and returns 0.
            result = this.name.compareTo(other.getName());
        }
        return result;
    }
}
