/*
 * Pins down which application process, at which version, a pipeline run invoked. It keeps the id,
 * name and relative version captured at creation, but not the live process. getApplicationProcess
 * resolves that process on demand through an ApplicationProcessFactory, using the stored id and
 * version. The factory field is transient, so it is passed in or looked up at construction. After
 * the entity is loaded or deserialized, it is looked up again lazily on first use.
 */
package com.torrotix.ds.subsys.deploy.runtime.pipeline;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.PipelineConfigReference;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A Pipeline Process Entity
 */

@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name="rt_pipeline_proc_ref")
public class PipelineProcessReference extends PipelineConfigReference {
    private static final long serialVersionUID = 1L;

    /**
     * This is the application the Process is referencing
     */
    @NotNull @ManyToOne @JoinColumn(name="application_id") private Application application;
    /**
     * This is the name of the process when the reference was created
     * The process name may be out of sync with the ApplicationProcess name if it has changed since the execution
     */
    @NotNull @Column(name="process_name") @Length(min=1, max=255) private String processName;
    /**
     * The id of the referenced process
     */
    @NotNull @Column(name="process_id") @Type(type = "uuid-char") private UUID processId;
    /**
     * The version of the application process
     */
    @NotNull @Column(name="process_version") int processVersion;
    /**
     * A factory that is used to lookup the referenced process; looked up lazily when not set
     */
    private transient ApplicationProcessFactory applicationProcessFactory;

    /**
     * Required by hibernate
     */
    protected PipelineProcessReference() { }

    /**
     * Obtains the factory from FactoryLookup and delegates to the three-argument constructor.
     */
    public PipelineProcessReference(PipelineExecution pipeline, ApplicationProcess proc) {
        this(pipeline, proc, FactoryLookup.getApplicationProcessFactory());
    }

    /**
     * Create a new reference to a pipeline process
     *
     * @param pipeline the pipeline execution to create the reference for
     * @param proc the process to reference
     * @param applicationProcessFactory the factory to use to resolve this reference
     */
    public PipelineProcessReference(PipelineExecution pipeline,
                                     ApplicationProcess proc,
                                     ApplicationProcessFactory applicationProcessFactory) {
        super(pipeline);
        this.applicationProcessFactory = applicationProcessFactory;
        // A null factory throws NullPointerException. It is checked right after assignment, before
        // any process data is copied.
        if (applicationProcessFactory == null) {
            throw new NullPointerException();
        }
        // The application comes from the pipeline execution, not from the process. A null pipeline
        // or proc fails on these calls.
        this.application = pipeline.getApplication();
        this.processId = proc.getId();
        this.processName = proc.getName();
        // Stores the process's relative version as it is now, so later edits to the process do not
        // change what this reference resolves to.
        this.processVersion = proc.getPersistenceData().getRelativeVersion();
    }

    /**
     * The name of the referenced Process at the time the referenced was created
     * @return the process name
     */
    public String getProcessName() {
        return processName;
    }

    /**
     * The application this reference is associated with
     * @return the application
     */
    public Application getApplication() {
        return application;
    }

    /**
     * The id of the referenced process
     * This does not need a db lookup
     * @return the id of the process
     */
    public UUID getProcessId() {
        return processId;
    }

    /**
     * The version of the referenced process
     * @return the version of the referenced process
     */
    public int getProcessVersion() {
        return processVersion;
    }

    /**
     * The referenced application process
     * @return the referenced application process
     */
    public ApplicationProcess getApplicationProcess() {
        // The resolved process is not cached on this entity, so each call repeats the factory
        // lookup with the stored id and version.
        return getApplicationProcessFactory().getApplicationProcessForId(processId, processVersion);
    }

    /**
     * The application process factory used to resolve this reference
     * @return the ApplicationProcessFactory
     */
    protected ApplicationProcessFactory getApplicationProcessFactory() {
        // Reads the field once into a local so the same factory is checked and returned. When the
        // field is null, as after loading since it is transient, the factory is looked up and kept
        // for later calls.
        ApplicationProcessFactory f = applicationProcessFactory;
        if (f == null) {
            applicationProcessFactory = f = FactoryLookup.getApplicationProcessFactory();
        }
        return f;
    }

}
