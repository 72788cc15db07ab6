/*
 * Stores a version selector string in the rt_version_selector table, together with the component,
 * environment, optional snapshot and application process request it applies to. getVersionList and
 * toString each pass the stored value to a new VersionResolver built from this selector's
 * environment, snapshot and component. The resolved versions are therefore computed in memory
 * rather than stored. The list is held in a transient field, so it is computed at most once per
 * loaded instance and is never saved.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Value, component and environment are declared NotNull, and value must be 1 to 255 characters
 * long; the snapshot and request may be null.
 */
@Entity
@Table(name = "rt_version_selector")
public class VersionSelector extends AbstractEntity<UUID> {
    
    /** The serial version UID. */
    private static final long serialVersionUID = -9158496608386412787L;

    /**
     * The variable id.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    /** The version selector. */
    @NotNull
    @Column(name = "value")
    @Length(min = 1, max = 255)
    private String value;
    
    /** The component. */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="component_id")
    private Component component;
    
    /** The environment. */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="environment_id")
    private Environment environment;
    
    /** The snapshot. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="snapshot_id")
    private Snapshot snapshot;

    /**
     * Optional link to the application process request; unlike component and environment, it
     * carries no NotNull constraint.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="application_process_request_id")
    private ApplicationProcessRequest request;

    /**
     * Instantiates a new version selector.
     */
    protected VersionSelector() {
    }
    
    /**
     * @param environment The Environment for this selector
     * @param snapshot The Snapshot for use in this selector. May be null for designtime selectors
     * @param component The Component for this selector. May not be null
     * @param value The selection criteria (i.e. latest/status.  The value is trusted and should have already been
     * validated before passed into the constructor.
     */
    public VersionSelector(final Environment environment, final Snapshot snapshot, final Component component, 
                           String value, ApplicationProcessRequest req) {
        // Each instance gets a freshly generated id. Nothing in this constructor enforces the
        // NotNull and length rules declared on the fields.
        this.id = IDGenerator.createID();

        this.value = value;
        this.component = component;
        this.environment = environment;
        this.snapshot = snapshot;
        this.request = req;
    }

    /**
     * Create a design time version selector, the snapshot will be set to null
     * @param environment The Environment for this selector
     * @param component The Component for this selector. May not be null
     * @param value The selection criteria (i.e. latest/status.  The value is trusted and should have already been
     * validated before passed into the constructor.
     */
    public VersionSelector(Environment environment, Component component, String value, ApplicationProcessRequest req) {
        this.id = IDGenerator.createID();

        this.value = value;
        this.component = component;
        this.environment = environment;
        // With no snapshot, an allInSnapshot value fails at resolution, because the resolver calls
        // the snapshot without a null check. The failure surfaces as a RuntimeException from
        // getVersionList.
        this.snapshot = null;
        this.request = req;
    }

    public List<Version> getVersionList() {
        // Resolution runs on the first call only. Later calls, even after setValue or
        // setComponent, return the same versions.
        if (versionList == null) {
            VersionResolver versionResolver = new VersionResolver(environment, snapshot, component);
			versionList = versionResolver.resolveValue(this.value);
        }
        // Wrapped on every call so that callers cannot change the cached list.
        return Collections.unmodifiableList(versionList);
    }
    
    public ApplicationProcessRequest getApplicationProcessRequest(){
        return request;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    /**
     * Describes the selector value.
     */
    @Override
    public String toString() {
        // Builds a new resolver on every call, so printing a selector performs version lookups. It
        // throws a RuntimeException for a value that has no slash and is not a plain version.
        VersionResolver versionResolver = new VersionResolver(environment, snapshot, component);
        return versionResolver.describeValue(this.value);
    }

    /**
     * Change the value of this selector
     * @param value The updated selection criteria (i.e. latest/status). The value is trusted and should have already been
     * validated before passed into the constructor.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Not persisted; it stays null until getVersionList first runs.
     */
    private transient List<Version> versionList;

    public Environment getEnvironment() {
        return this.environment;
    }

    public Snapshot getSnapshot() {
        return this.snapshot;
    }

    public Component getComponent() {
        return this.component;
    }

    public void setComponent(Component comp) {
        this.component = comp;
    }

    public void setApplicationProcessRequest(ApplicationProcessRequest req) {
        this.request = req;
    }
}
