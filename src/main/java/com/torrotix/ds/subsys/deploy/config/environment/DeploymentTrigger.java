/*
 * Maps a Hibernate entity that links an environment and a component to an application process,
 * together with the user the trigger runs as. Rows live in ds_deployment_trigger. The unique
 * constraint on the component, application process and environment columns allows at most one
 * trigger per combination. The public constructor assigns a new UUID. The protected no-argument
 * constructor is there for Hibernate to instantiate loaded rows.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(
        name = "ds_deployment_trigger",
        uniqueConstraints = {
                @UniqueConstraint(columnNames = {"component_id", "application_process_id", "environment_id"})
        }
)
public class DeploymentTrigger extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 9158496608285983024L;

    // The id is stored as a character UUID column via the uuid-char type; it is assigned by the
    // constructor, not by the database.
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    // LAZY fetch means the component row is loaded only when first accessed, typically through a
    // Hibernate proxy.
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "component_id")
    private Component component;

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "environment_id")
    private Environment environment;

    // Only the process id is stored, not a relation, so callers must load the ApplicationProcess
    // themselves, as copyDeploymentTriggers does.
    @NotNull
    @Column(name = "application_process_id")
    @Type(type = "uuid-char")
    private UUID applicationProcessId;

    // This user is stored on the trigger and is checked for "Run Deployment Triggers" when a
    // trigger is created.
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private SecurityUser executingUser;

    protected DeploymentTrigger() {}

    public DeploymentTrigger(Environment environment,
                             Component component,
                             ApplicationProcess applicationProcess,
                             SecurityUser executingUser) {
        this.id = IDGenerator.createID();
        this.environment = environment;
        this.component = component;
        // applicationProcess must be non-null; only its id is kept.
        this.applicationProcessId = applicationProcess.getId();
        this.executingUser = executingUser;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Component getComponent() {
        return component;
    }

    public UUID getApplicationProcessId() {
        return applicationProcessId;
    }

    public SecurityUser getExecutingUser() {
        return executingUser;
    }
}
