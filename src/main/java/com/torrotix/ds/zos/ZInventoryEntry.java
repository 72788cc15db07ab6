/*
 * Persistent record of one file deployed to a z/OS target by one component version in one
 * environment, mapped to the ds_z_inventory table. The public constructor builds a new active
 * entry and derives the application, the component and the version name from the environment and
 * version it is given. After that, only the active flag can change, through setActive; every other
 * field is read through getters. ZInventoryFactory creates, deactivates, reactivates and searches
 * these rows.
 */
package com.torrotix.ds.zos;

import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * An entity used to track the deployment of z/OS files.
 */
@Entity
@Table(name = "ds_z_inventory")
public class ZInventoryEntry extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned in the public constructor from IDGenerator rather than by the database, and stored
     * as a character column.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull()
    @Column(name = "file_name")
    @Length(max = 50)
    private String filename;

    /**
     * Upper-cased copy of filename, set once in the constructor. The factory's filename searches
     * upper-case the pattern and match it against this column, so filename lookups ignore case.
     */
    @NotNull()
    @Column(name = "upper_file_name")
    @Length(max = 50)
    private String upperFilename;

    /**
     * Copy of the version's name taken at creation, which lets searches filter on version name
     * without joining the version.
     */
    @Column(name = "version_name")
    @Length(max = 255)
    private String versionName;

    /**
     * The association is marked not updatable, so its column is written on insert and kept
     * afterwards; the same holds for environment, component and componentVersion below.
     */
    @NotNull()
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "application_id", updatable = false)
    private Application application;

    @NotNull()
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "environment_id", updatable = false)
    private Environment environment;

    @NotNull()
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "component_id", updatable = false)
    private Component component;

    @NotNull()
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "version_id", updatable = false)
    private Version componentVersion;

    /**
     * Deploy time as a long supplied by the caller. The factory orders by it newest first and
     * compares it to detect a redeploy and to choose rollback candidates.
     */
    @NotNull()
    @Column(name = "deploy_time")
    private long deployTime;

    /**
     * Zero while the entry is active; the factory's bulk updates set it to the deploy or rollback
     * time at which the entry was replaced.
     */
    @NotNull()
    @Column(name = "inactivate_time")
    private long inactivateTime;

    /**
     * Stored as 'Y' or 'N', which is why the factory's update statements compare and assign those
     * letters directly.
     */
    @NotNull()
    @Column(name = "active")
    @Type(type = "yes_no")
    private boolean active;

    @Column(name = "deploy_type")
    @Length(max = 50)
    private String deployType;

    @Column(name = "target_type")
    @Length(max = 50)
    private String targetType;

    @Column(name = "operation_type")
    @Length(max = 50)
    private String operationType;

    @Column(name = "target")
    @Length(max = 1024)
    private String target;

    @Lob
    @Column(name = "inputs")
    private String inputs;

    /**
     * Creates an unbound inventory entry (used for retrieving from hibernate)
     */
    protected ZInventoryEntry() {
    }

    /**
     * Creates a fully bound z/OS inventory entry
     */
    public ZInventoryEntry(String filename, Environment environment, Version componentVersion, long deployTime, String deployType,
            String targetType, String operationType, String target, String inputs) {

        // A new entry is always active with no inactivation time.
        this.id = IDGenerator.createID();
        this.inactivateTime = 0;
        this.active = true;

        // Application and component come from the environment and the version rather than from
        // separate arguments, so they always agree with them. A null environment or version throws
        // NullPointerException here.
        this.application = environment.getApplication();
        this.component = componentVersion.getComponent();
        this.componentVersion = componentVersion;
        this.versionName = componentVersion.getName();
        this.environment = environment;
        this.deployTime = deployTime;
        this.deployType = deployType;
        this.targetType = targetType;
        this.operationType = operationType;

        this.inputs = inputs;
        this.target = target;
        this.filename = filename;
        // Uses the default locale's upper-casing; a null filename throws NullPointerException
        // before the entry exists.
        this.upperFilename = filename.toUpperCase();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public Application getApplication() {
        return application;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Component getComponent() {
        return component;
    }

    public Version getComponentVersion() {
        return componentVersion;
    }

    public String getFilename() {
        return filename;
    }

    public long getDeployTime() {
        return deployTime;
    }

    public long getInactivateTime() {
        return inactivateTime;
    }

    public boolean isActive() {
        return active;
    }

    public String getDeployType() {
        return deployType;
    }

    public String getTargetType() {
        return targetType;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getTarget() {
        return target;
    }

    public String getInputs() {
        return inputs;
    }

    /**
     * Reactivating resets inactivateTime to zero. Deactivating through this method leaves
     * inactivateTime unchanged, while the factory's bulk updates set both fields together.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            this.inactivateTime = 0;
        }
    }

}
