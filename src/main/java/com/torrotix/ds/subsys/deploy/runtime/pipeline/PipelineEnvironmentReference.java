/*
 * Records which environment a pipeline run used. It stores a lazily loaded link to the Environment
 * and the name that environment had at creation. The name is copied once in the constructor and
 * never updated, so it can still be shown when the live environment has changed.
 */
package com.torrotix.ds.subsys.deploy.runtime.pipeline;

import com.torrotix.ds.subsys.deploy.config.environment.Environment;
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

/**
 * PipelineEnvironmentReference
 * A reference to an Environment made during pipeline execution
 */

@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name="rt_pipeline_env_ref")
public class PipelineEnvironmentReference extends PipelineConfigReference {
    private static final long serialVersionUID = 1L;

    /**
     * The environment that is referenced
     */
    @OneToOne(fetch=FetchType.LAZY) @JoinColumn(name="environment_id") private Environment environment;
    /**
     * The name of the environment when the reference was created
     * The name stored may be out of sync with the name on the Environment as it was assigned when the reference was created
     */
    @NotNull @Column(name="environment_name") private String environmentName;

    /**
     * Required by the ORM
     */
    protected PipelineEnvironmentReference() { }

    /**
     * Create a new reference to a pipeline environment
     *
     * @param pipeline the pipeline to create the reference for
     * @param env the environment
     */
    public PipelineEnvironmentReference(PipelineExecution pipeline, Environment env) {
        super(pipeline);
        environment = env;
        // The name is read from env here, so a null environment throws NullPointerException and no
        // reference can be built without one.
        environmentName = env.getName();
    }

    /**
     * The environment this is a reference to.
     * @return the environment
     */
    public Environment getEnvironment() {
        // The association is lazy, so the returned object may be a proxy that loads its state on
        // first use.
        return environment;
    }

    /**
     * The environment id
     * This does not require a db lookup
     * @return the environment id
     */
    public UUID getEnvironmentId() {
        // Returns null rather than throwing when the link is empty, as for a row whose
        // environment_id column holds no value.
        if (environment != null) {
            return environment.getId();
        }
        else {
            return null;
        }
    }

    /**
     * The environment name stored when the reference was created
     * @return the environment name
     */
    public String getEnvironmentName() {
        return environmentName;
    }
}
