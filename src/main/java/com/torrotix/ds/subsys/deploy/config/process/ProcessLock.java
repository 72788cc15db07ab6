/*
 * JPA entity that records which user holds the edit lock on a process, keyed by the process id.
 */
package com.torrotix.ds.subsys.deploy.config.process;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

/**
 * The unique constraint on process_id allows at most one lock row per process, whatever the user.
 */
@Entity
@Table(name = "ds_process_lock", uniqueConstraints = {
    @UniqueConstraint(columnNames = { "process_id" })
})
public class ProcessLock extends AbstractEntity<UUID> {

    private static final long serialVersionUID = -1498434595301317345L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name = "process_id")
    @Type(type = "uuid-char")
    private UUID processId;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "user_id")
    private SecurityUser user;

    public ProcessLock(UUID processId, SecurityUser securityUser) {
        this.processId = processId;
        this.user = securityUser;
    }

    // Package-private no-argument constructor for Hibernate, which fills the fields from the row.
    ProcessLock() {

    }

    @Override
    public UUID getId() {
        return id;
    }

    public UUID getProcessId() {
        return processId;
    }

    public SecurityUser getUserHoldingLock() {
        return user;
    }

}
