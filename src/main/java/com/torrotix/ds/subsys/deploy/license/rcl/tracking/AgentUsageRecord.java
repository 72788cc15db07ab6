/*
 * Persisted, immutable sample of an agent count, mapped to the ds_agent_usage table with a
 * generated UUID key and the creation time in epoch milliseconds. Only the ONLINE and
 * RUNNING_DEPLOYMENTS types may be sampled, and the constructor rejects any other type.
 */
package com.torrotix.ds.subsys.deploy.license.rcl.tracking;

import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "ds_agent_usage")
@Immutable
public class AgentUsageRecord implements AgentUsage {

    @Id
    @Type(type = "uuid-char")
    @Column(name = "id")
    private UUID id;

    @NotNull
    @Column(name = "count")
    private int count;

    @NotNull
    @Column(name = "time_stamp")
    private long timestamp;

    @NotNull
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    private WaterMarkType type;

    /**
     * No-argument constructor that Hibernate uses to rebuild rows; it skips both the type check
     * and ID generation.
     */
    protected AgentUsageRecord() {
        super();
    }

    public AgentUsageRecord(WaterMarkType type, int count) {
        // Stamps the sample with System.currentTimeMillis, the same epoch-millisecond base as the
        // window bounds it is later compared against.
        this(type, count, System.currentTimeMillis());
    }

    AgentUsageRecord(WaterMarkType type, int count, long time) {
        // A null type or a licensed type fails here; for example, AUTHORIZED_LICENSED throws
        // IllegalArgumentException before any ID is made.
        if (!isValidType(type)) {
            throw new IllegalArgumentException("Cannot track agent usage of the type: " + type);
        }
        id = IDGenerator.createID();
        this.timestamp = time;
        this.type = type;
        this.count = count;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public WaterMarkType getType() {
        return type;
    }

    private boolean isValidType(WaterMarkType type) {
        return WaterMarkType.ONLINE.equals(type) ||
                WaterMarkType.RUNNING_DEPLOYMENTS.equals(type);
    }
}
