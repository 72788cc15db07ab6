/*
 * Persists one tracked pattern stack: which stack and provider, the owning application process
 * request, the serialized workflow continuation to resume, the last resource JSON fetched, a
 * result that stays null until the stack is final, and the time of the last poll. Only the
 * package-private constructor, used by StackExecutionRecordFactory, creates records;
 * StackExecutionService updates them.
 */
package com.torrotix.ds.pattern.automation;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(name="rt_stack_execution_record")
public class StackExecutionRecord extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * JSON array text of the resources from the last successful fetch; the activity reads it to
     * build a failure reason.
     */
    @Lob
    @Column(name="resource_data")
    private String resourceData;

    /**
     * Starts at 0, which is always older than "now minus 3 s", so a new record is picked up by the
     * first background poll.
     */
    @NotNull
    @Column(name="last_updated")
    private Long lastUpdated = 0l;

    /**
     * Null means the stack is still in progress; the factory's queries rely on null to find
     * records that still need polling.
     */
    @Column(name="result")
    @Enumerated(EnumType.STRING)
    private ExecutionResult result;

    @ManyToOne
    @JoinColumn(name="app_process_request_id")
    private ApplicationProcessRequest applicationProcessRequest;

    /**
     * Stored in its string form; getContinuation rebuilds a new Continuation on every call.
     */
    @NotNull
    @Column(name="continuation")
    private String continuation;

    @NotNull
    @Column(name="stack_id")
    private String stackId;

    @ManyToOne
    @JoinColumn(name="provider_id")
    private PatternIntegrationProvider provider;

    /**
     * No-argument constructor for Hibernate; its fields stay unset until they are loaded.
     */
    protected StackExecutionRecord() {

    }

    /**
     * Assigns a random UUID, then requires all four arguments to be non-null before storing them.
     */
    StackExecutionRecord(ApplicationProcessRequest applicationProcessRequest, Continuation continuation,
            String stackId, PatternIntegrationProvider provider) {
        this.id = UUID.randomUUID();
        Check.nonNull(applicationProcessRequest);
        Check.nonNull(continuation);
        Check.nonNull(stackId);
        Check.nonNull(provider);
        this.applicationProcessRequest = applicationProcessRequest;
        this.continuation = continuation.toString();
        this.stackId = stackId;
        this.provider = provider;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getResourceData() {
        return resourceData;
    }

    public void setResourceData(String resourceData) {
        this.resourceData = resourceData;
    }

    public ExecutionResult getResult() {
        return result;
    }

    public ApplicationProcessRequest getApplicationProcessRequest() {
        return applicationProcessRequest;
    }

    public void setResult(ExecutionResult result) {
        this.result = result;
    }

    public Continuation getContinuation() {
        return new Continuation(continuation);
    }

    public String getStackId() {
        return stackId;
    }

    public PatternIntegrationProvider getProvider() {
        return provider;
    }
}
