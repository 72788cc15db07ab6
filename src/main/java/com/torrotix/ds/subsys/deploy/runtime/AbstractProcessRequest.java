/*
 * Holds the persisted state shared by every process request: its id, the submitting user, the
 * submission time, a property context, optional workflow trace metadata and the execution result.
 * Property reads and writes all go through the property sheet of the context, which is cascaded
 * with the request. initContextProperties seeds that sheet from the caller's input and keeps a
 * mirrored copy of each value. The trace is reached indirectly, from the metadata's trace id
 * through the workflow factory. Subclasses supply the activity graph, and the maintenance-mode
 * override lives only in memory.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Type;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractProcessRequest extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @JoinColumn(name="user_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private SecurityUser user;

    /**
     * Milliseconds since the epoch, as getSubmittedDate passes it straight to new Date(long).
     */
    @NotNull
    @Column(name="submitted_time")
    private long submittedTime;

    /**
     * Cascade ALL makes saving or deleting the request also save or delete its property context.
     */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "property_context_id")
    @Cascade({CascadeType.ALL})
    private PropertyContext context;

    /**
     * With NotFound IGNORE, a trace_id that points at no row loads as null instead of failing, and
     * getTrace and getTraceId then return null.
     */
    @OneToOne
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "trace_id")
    protected WorkflowMetadata metadata;

    @Column(name = "result")
    @Enumerated(EnumType.STRING)
    private ExecutionResult result;
    
    /**
     * Transient, so after a reload from the database this is false until set again.
     */
    private transient boolean shouldOverrideMaintenanceMode;


    /**
     * No-argument constructor used by the persistence layer when loading rows.
     */
    protected AbstractProcessRequest() {
    }

    /**
     * The id, user and context are required, and a null throws NullPointerException after
     * assignment; submittedTime is taken as given.
     */
    protected AbstractProcessRequest(UUID id, SecurityUser user, PropertyContext context, long submittedTime) {
        this.id = id;
        Objects.requireNonNull(id);

        this.user = user;
        Objects.requireNonNull(user);

        this.context = context;
        Objects.requireNonNull(context);

        this.submittedTime = submittedTime;
    }

    /**
     * Transfers the given property name/value pairs into the property sheet of this request's
     * property context.
     *
     * @param properties the property name/value pairs to push into the property sheet.
     * @param secureProperties the set of property names that should be stored as secure values
     */
    protected void initContextProperties(Map<String, String> properties, Set<String> secureProperties) {
        // Each pair is written twice, e.g. "port"="80" goes to "port" and to
        // "/originalRequest/port". Names in secureProperties with no entry in properties are
        // ignored.
        PropSheet propSheet = context.getPropSheet();
        properties.forEach((name, value) -> {
            if (secureProperties.contains(name)) {
                propSheet.setSecurePropValue(name, value);
                propSheet.setSecurePropValue("/originalRequest/" + name, value);
            }
            else {
                propSheet.setPropValue(name, value);
                propSheet.setPropValue("/originalRequest/" + name, value);
            }
        });
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public abstract ActivityGraph getActivityGraph();

    public long getSubmittedTime() {
        return this.submittedTime;
    }

    public Date getSubmittedDate() {
        return new Date(this.submittedTime);
    }

    public SecurityUser getUser() {
        return this.user;
    }

    public PropertyContext getContext() {
        return context;
    }

    public PropSheet getPropSheet() {
        return context.getPropSheet();
    }

    public String getPropValue(String name) {
        return getPropSheet().getPropValue(name);
    }

    public void setPropValue(String name, String value) {
        getPropSheet().setPropValue(name, value);
    }

    public void setSecurePropValue(String name, String value) {
        getPropSheet().setSecurePropValue(name, value);
    }

    /**
     * Callers get a read-only view and cannot add or remove entries through it.
     */
    public List<PropValue> getPropValueList() {
        return Collections.unmodifiableList(getPropSheet().getPropValueList());
    }

    /**
     * Returns null when there is no metadata; otherwise it asks the workflow factory for the trace
     * on every call, without caching.
     */
    public WorkflowTrace getTrace() {
        WorkflowTrace result = null;
        if (metadata != null) {
            result = getWorkflowFactory().getWorkflowTraceById(metadata.getWorkflowTraceId());
        }
        return result;
    }

    /**
     * Unlike getTrace, this reads only the id from the metadata and never loads the trace itself.
     */
    public UUID getTraceId() {
        UUID result = null;
        if (metadata != null) {
            result = metadata.getWorkflowTraceId();
        }
        return result;
    }

    public void setSubmittedTime(long time) {
        this.submittedTime = time;
    }

    public void setResult(ExecutionResult result) {
        this.result = result;
    }

    public ExecutionResult getResult() {
        return this.result;
    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
    /**
     * Only sets the in-memory flag; nothing here persists it.
     */
    public void setOverrideMaintenanceMode(boolean shouldOverrideMaintenanceMode) {
        this.shouldOverrideMaintenanceMode = shouldOverrideMaintenanceMode;
    }
    public boolean shouldOverrideMaintenanceMode() {
        return shouldOverrideMaintenanceMode;
    }
}
