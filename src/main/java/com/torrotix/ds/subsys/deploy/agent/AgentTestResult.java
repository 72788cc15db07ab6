/*
 * Stores an agent's test result text as a JPA entity that shares its primary key with the Agent it
 * belongs to.
 */
package com.torrotix.ds.subsys.deploy.agent;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name="ds_agent_test_result")
public class AgentTestResult implements Serializable {

    private static final long serialVersionUID = 2929326146204938855L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    @OneToOne(fetch=FetchType.LAZY, optional = false)
    @MapsId
    @JoinColumn(name="id")
    private Agent agent;
    
    /**
     * Bean validation rejects results longer than 2000 characters.
     */
    @Column(name="test_result")
    @Length(max=2000)
    private String result;
    
    /**
     * No-argument constructor for the persistence provider.
     */
    @SuppressWarnings("unused")
    protected AgentTestResult() {}
    
    /**
     * The agent is assigned before the check, but a null agent still throws NullPointerException,
     * so the object is never returned.
     */
    AgentTestResult(Agent agent) {
        this.agent = agent;
        Objects.requireNonNull(agent);
    }


    /**
     * @return the id
     */
    UUID getId() {
        return id;
    }


    /**
     * @return the agent
     */
    Agent getAgent() {
        return agent;
    }
    
    /**
     * @return the result
     */
    String getResult() {
        return result;
    }
    
    /**
     * @param result the result to set
     */
    void setResult(String result) {
        this.result = result;
    }
}
