/*
 * Persisted, immutable record of the highest agent count of one type seen in a time window, mapped
 * to ds_agent_usage_tracking. The daily job writes one mark per type, with the window running from
 * the midnight a day earlier to the last midnight. It stores 0 when no sample fell inside the
 * window.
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
@Table(name = "ds_agent_usage_tracking")
@Immutable
public class AgentWaterMark {
    @Id
    @Type(type = "uuid-char")
    @Column(name = "id")
    private UUID id;

    @NotNull
    @Column(name = "watermark")
    private int waterMark;

    @NotNull
    @Column(name = "window_start")
    private long startTimeStamp;

    @NotNull
    @Column(name = "window_end")
    private long endTimeStamp;

    @NotNull
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    private WaterMarkType type;

    /**
     * Used only by Hibernate; it leaves every field unset.
     */
    protected AgentWaterMark() { }

    /**
     * Stores the values as given, without checking the type or that start precedes end, and
     * generates a fresh UUID for each mark.
     */
    public AgentWaterMark(WaterMarkType type, long start, long end, int waterMark) {
        this.id = IDGenerator.createID();
        this.type = type;
        this.waterMark = waterMark;
        this.startTimeStamp = start;
        this.endTimeStamp = end;
    }

    public UUID getId() {
        return id;
    }

    public long getStartOfWindow() {
        return startTimeStamp;
    }

    public long getEndOfWindow() {
        return endTimeStamp;
    }

    public int getHighwaterMark() {
        return waterMark;
    }

    public WaterMarkType getWaterMarkType() {
        return type;
    }
}
