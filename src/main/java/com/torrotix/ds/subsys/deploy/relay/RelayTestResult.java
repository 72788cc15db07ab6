/*
 * Persists the text outcome of testing a relay, one row per relay in its own table. Each row takes
 * its id from the relay it is built for, and the relay side owns the one-to-one link through its
 * testResult field.
 */
package com.torrotix.ds.subsys.deploy.relay;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Table(name = "ds_relay_test_result")
public class RelayTestResult implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @OneToOne(mappedBy="testResult")
    private Relay relay;
    
    /**
     * Bean validation rejects values longer than 2000 characters, so long test output has to be
     * shortened before it is set.
     */
    @Column(name = "test_result")
    @Length(max = 2000)
    private String result;
    
    /**
     * No-argument constructor that JPA uses to create instances when loading rows.
     */
    protected RelayTestResult() {}
    
    protected RelayTestResult(Relay relay) {
        this.relay = relay;
        this.id = relay.getId();
    }
    
    UUID getId() {
        return id;
    }
    
    Relay getRelay() {
        return relay;
    }
    
    String getResult() {
        return result;
    }
    
    void setResult(String result) {
        this.result = result;
    }
}
