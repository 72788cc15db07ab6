/*
 * Persists one frontend server as a row keyed by a caller-supplied UUID, holding its ServerId,
 * hostname, IP address, port and four epoch-millisecond timestamps. The public constructor sets
 * creation and activity times from the current clock and starts the connected and ghosted times at
 * zero. No method changes a field after that. The protected no-argument constructor leaves every
 * field for Hibernate to fill from the row.
 */
package com.torrotix.ds.subsys.deploy.server;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="ds_frontend_server")
public class FrontendServer implements Serializable {
    private static final long serialVersionUID = 6828424998316731122L;
    
    /**
     * The uuid-char type stores the key as text rather than as binary.
     */
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name="created_date")
    private long createdDate;  
    
    @NotNull
    @Column(name="connected_date")
    private long connectedDate;
    
    @NotNull
    @Column(name="active_date")
    private long activeDate;

    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate;
    
    @NotNull
    @Column(name="server_id")
    private ServerId serverId;

    @NotNull
    @Column(name="hostname")
    @Length(max=255)
    private String hostname;
    
    @NotNull
    @Column(name="ip_address")
    private String ipAddress;
    
    @NotNull
    @Column(name="port")
    private int port;
    
    protected FrontendServer() {
        // for hibernate
    }
    
    public FrontendServer(UUID id, ServerId serverId, String hostname, String ipAddress, int port) {
        this.createdDate = System.currentTimeMillis();
        // A new record is active from the same instant it was created.
        this.activeDate = this.createdDate;
        // Both dates are zero in a new record, and no method here assigns them later.
        this.connectedDate = 0L;
        this.ghostedDate = 0L;
        this.id = id;
        this.serverId = serverId;
        this.hostname = hostname;
        this.ipAddress = ipAddress;
        this.port = port;
    }
    
    public UUID getId() {
        return this.id;
    }
    
    public ServerId getServerId() {
        return this.serverId;
    }
    
    public long getConnectedDate() {
        return this.connectedDate;
    }
    
    public long getActiveDate() {
        return this.activeDate;
    }
    
    public long getGhostedDate() {
        return this.ghostedDate;
    }
    
    public String getHostname() {
        return this.hostname;
    }
    
    public String getIpAddress() {
        return this.ipAddress;
    }
    
    public int getPort() {
        return this.port;
    }
    
    public long getCreatedDate() {
        return this.createdDate;
    }
}
