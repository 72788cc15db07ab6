/*
 * Persistent record in ds_version_upgrade, keyed by a version's UUID stored as text, with two
 * flags, locked and upgraded, kept as Y/N columns. Only the flags can change after load. The
 * protected no-argument constructor serves the persistence layer, and the getters box the
 * primitive flags into Boolean.
 */
package com.torrotix.ds.repl.codestation.upgrade;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(name="ds_version_upgrade")
public class VersionUpgrade extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 6155534141164385597L;

    @Id @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull @Column(name="locked")
    @Type(type = "yes_no")
    private boolean locked;

    @NotNull @Column(name="upgraded")
    @Type(type = "yes_no")
    private boolean upgraded;

    protected VersionUpgrade() {
    }

    @Override
    public UUID getId() {
        return id;
    }

    public Boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Boolean isUpgraded() {
        return upgraded;
    }

    public void setUpgraded(boolean upgraded) {
        this.upgraded = upgraded;
    }
}
