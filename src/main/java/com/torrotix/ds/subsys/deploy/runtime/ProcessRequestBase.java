/*
 * Base persistent state for a process request that belongs to one application, one environment and
 * one calendar entry, with an optional approval and external approval trace. Subclasses inherit
 * the JPA field mappings. The constructor refuses a null environment, application or calendar
 * entry. Permission checks are passed on to the environment and the application, and compareTo
 * orders requests by the scheduled date of their calendar entries.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * With field access, Hibernate reads and writes the annotated fields directly, so the plain
 * getters below carry no mapping.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class ProcessRequestBase
    extends AbstractProcessRequest
    implements Comparable<ProcessRequestBase> {

    private static final long serialVersionUID = 1L;

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="application_id")
    private Application application;

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="environment_id")
    private Environment environment;

    /**
     * Cascade ALL ties the calendar entry's persistence to the request, so saving or deleting the
     * request does the same to its entry.
     */
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="calendar_entry_id")
    @Cascade(value={CascadeType.ALL})
    private CalendarEntry calendarEntry;

    /**
     * Optional; SAVE_UPDATE saves a new or changed approval along with the request but does not
     * carry a delete over to it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="approval_id")
    @Cascade(value={CascadeType.SAVE_UPDATE})
    private Approval approval;

    /**
     * NotFound IGNORE makes a join column that points at a missing row load as null instead of
     * failing the load.
     */
    @OneToOne
    @NotFound(action=NotFoundAction.IGNORE)
    @JoinColumn(name="external_approval_trace_id")
    private WorkflowMetadata externalApprovalMetadata;

    /**
     * No-argument constructor that JPA uses to build instances when it loads rows.
     */
    protected ProcessRequestBase() {
		super();
	}

    protected ProcessRequestBase(
            UUID id,
            SecurityUser user,
            Application application,
            Environment environment,
            CalendarEntry calendarEntry,
            PropertyContext context,
            Approval approval,
            long submittedTime) {

        super(id, user, context, submittedTime);

        this.environment = environment;
        // getClass() works as a null check: a null environment throws NullPointerException here,
        // and the same holds for the application and the calendar entry below. The approval is not
        // checked and may be null.
        this.environment.getClass();

        this.application = application;
        this.application.getClass();

        this.calendarEntry = calendarEntry;
        this.calendarEntry.getClass();

        this.approval = approval;
    }

    public Application getApplication() {
        return application;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public CalendarEntry getCalendarEntry() {
        return calendarEntry;
    }

    public Approval getApproval() {
        return approval;
    }

    public WorkflowMetadata getExternalApprovalMetadata() {
        return this.externalApprovalMetadata;
    }

    public void setExternalApprovalMetadata(WorkflowMetadata externalApprovalMetadata) {
        this.externalApprovalMetadata = externalApprovalMetadata;
    }

    /**
     * Reads and writes the inherited metadata field, which is separate from
     * externalApprovalMetadata.
     */
    public WorkflowMetadata getWorkflowMetadata() {
        return metadata;
    }

    public void setWorkflowMetadata(WorkflowMetadata metadata) {
        this.metadata = metadata;
    }

    public boolean userCanExecute() {
        return environment.hasExecute();
    }

    public void assertExecute() {
        environment.assertExecute();
    }

    /**
     * Checks the environment first and then the application, each through its own assertRead.
     */
    public void assertRead() {
        assertReadEnvironment();
        assertReadApplication();
    }

    public void assertReadEnvironment() {
        getEnvironment().assertRead();
    }

    public void assertReadApplication() {
        getApplication().assertRead();
    }

    @Override
    public int compareTo(ProcessRequestBase other) {
        // A missing calendar entry counts as the epoch, so such requests sort before every
        // scheduled one; for example, this request with no entry compared with one scheduled for
        // any later date gives a negative result.
        Date scheduleDate = new Date(0);
        Date otherScheduleDate = new Date(0);

        CalendarEntry entry1 = getCalendarEntry();
        if (entry1 != null) {
            scheduleDate = entry1.getScheduledDate();
        }
        CalendarEntry entry2 = other.getCalendarEntry();
        if (entry2 != null) {
            otherScheduleDate = entry2.getScheduledDate();
        }

        return scheduleDate.compareTo(otherScheduleDate);
    }
}
