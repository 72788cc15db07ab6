/*
 * Persistent entity that records which component version a pipeline execution uses. It stores the
 * component and version names as columns next to a lazily loaded link to the Version itself. The
 * state machine reads getComponentVersion to decide which versions go into each deployment
 * request.
 */
package com.torrotix.ds.subsys.deploy.runtime.pipeline;

import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.PipelineConfigReference;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Cache(usage = CacheConcurrencyStrategy.NONE)
@Entity
@Table(name = "rt_pipeline_ver_ref")
public class PipelineVersionReference extends PipelineConfigReference {

    private static final long serialVersionUID = 1L;

    @NotNull
    @Column(name = "component_name")
    private String componentName;

    @NotNull
    @Column(name = "version_name")
    private String versionName;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "version_id")
    private Version componentVersion;


    /**
     * No-argument constructor for the persistence provider.
     */
    protected PipelineVersionReference() {}

    /**
     * The component and version names are copied from the version when the reference is created,
     * so they are stored separately from the linked Version.
     */
    public PipelineVersionReference(PipelineExecution pipeline, Version version) {
        super(pipeline);
        this.versionName = version.getName();
        this.componentVersion = version;
        this.componentName = version.getComponent().getName();
    }

    public String getComponentName() {
        return componentName;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Returns null when there is no linked version, rather than throwing.
     */
    public UUID getComponentVersionId() {
        if (this.componentVersion != null) {
            return this.componentVersion.getId();
        }

        return null;
    }

    public Version getComponentVersion() {
        return this.componentVersion;
    }

}
