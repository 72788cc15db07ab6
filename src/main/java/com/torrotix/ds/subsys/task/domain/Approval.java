/*
 * A persisted grouping of approval tasks for one process request. Its overall state is derived
 * from the tasks each time it is asked for. It starts at the earliest task start, is finished when
 * every task is closed and cancelled when any task is. It is failed when its own flag is set or
 * any task failed. Links to the process requests, workflow, snapshot and environment are kept as
 * UUID strings in its prop sheet under fixed keys, not as columns. Failing it cancels open tasks
 * and records who failed it, why and when.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * An Approval groups the approval tasks of a process request.
 */
@Entity
@Table(name="tsk_approval")
public class Approval extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 6155534141164385597L;
    
    /**
     * Stored as character text through the uuid-char type.
     */
    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name="name")
    @Length(min=1, max=255)
    private String name;
    
    @NotNull
    @JoinColumn(name="started_by_user_id")
    @ManyToOne(fetch=FetchType.LAZY)
    private SecurityUser startedByUser;
    
    /**
     * The prop sheet is saved and deleted along with the approval, and its column cannot change
     * after insert, so one sheet stays with the approval for its whole life.
     */
    @NotNull
    @OneToOne(fetch=FetchType.LAZY)
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    @JoinColumn(name="prop_sheet_id", updatable=false)
    private PropSheet propSheet;
    
    /**
     * Cascade ALL means saving or deleting the approval also saves or deletes its tasks through
     * the join table.
     */
    @ManyToMany
    @Cascade({CascadeType.ALL})
    @JoinTable(name="tsk_approval_to_task",
               joinColumns=@JoinColumn(name="approval_id"),
               inverseJoinColumns=@JoinColumn(name="task_id"))
    private List<ApprovalTask> tasks;
    
    /**
     * Persisted as a yes/no character column.
     */
    @NotNull
    @Type(type="yes_no")
    @Column(name="failed")
    private boolean failed;

    @JoinColumn(name="failed_by_user")
    @ManyToOne(fetch=FetchType.LAZY)
    private SecurityUser failedByUser;

    @Column(name="failed_comment")
    @Length(max=4000)
    private String failedComment;

    /**
     * Epoch milliseconds from System.currentTimeMillis; null until failApproval runs.
     */
    @Column(name="date_failed")
    private Long dateFailed;
    
    /**
     * Dummy constructor for persistence.
     */
    protected Approval() {
        // for persistence lib
    }
    
    /**
     * Main constructor.
     * @param startedByUser The user who started this approval.
     * @param name The name of this approval.
     */
    public Approval(SecurityUser startedByUser, String name) {
        // A new approval gets a generated ID, an empty prop sheet, an empty task list and no
        // failure state.
        this(
            IDGenerator.createID(),
            name,
            startedByUser,
            PropSheet.create(),
            new ArrayList<ApprovalTask>(),
            false,
            null,
            null,
            null
        );
        // The control-character check runs only on this public path; the package-private
        // constructor does not apply it.
        Validate.checkStringForControlCharacters(name);
    }

    /**
     * @param tasks The tasks of this approval
     */
    Approval (UUID id, String name, SecurityUser startedByUser, PropSheet propSheet,
            List<ApprovalTask> tasks, boolean failed, SecurityUser failedByUser, 
            String failedComment, Long dateFailed) {
        // Each getClass call after an assignment is a null check. A null id, name, starting user,
        // prop sheet or task list throws NullPointerException, while the three failure fields may
        // be null.
        super();
        this.id = id;
        id.getClass();
        this.name = name;
        name.getClass();
        this.startedByUser = startedByUser;
        startedByUser.getClass();
        this.propSheet = propSheet;
        propSheet.getClass();
        this.tasks = tasks;
        tasks.getClass();
        this.failed = failed;
        this.failedByUser = failedByUser;
        this.failedComment = failedComment;
        this.dateFailed = dateFailed;
    }
    
    /**
     * @return The ID of this approval.
     */
    @Override
    public UUID getId() {
        return this.id;
    }
    
    /**
     * @return Returns the name.
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * @return the started by user
     */
    public SecurityUser getStartedByUser() {
        return startedByUser;
    }

    /**
     * @return The date the earliest task was started.
     */
    public Long getDateStarted() {
        // Tasks without a start date are skipped, and the result is null if none has started. For
        // example, starts of 500, null and 300 yield 300.
        Long result = null;
        for (Task currentIter : tasks) {
            Long currentStart = currentIter.getDateStarted();
            if (currentStart != null) {
                if (result == null || currentStart < result) {
                    result = currentStart;
                }
            }
        }
        return result;
    }

    /**
     * @return The (immutable) list of ApprovalTask objects. 
     */
    public List<ApprovalTask> getTaskList() {
        // Callers get a read-only view, so additions must go through addTask.
        return Collections.unmodifiableList(tasks);
    }
    
    /**
     * @param task The ApprovalTask to add to this Approval.
     */
    public void addTask(ApprovalTask task) {
        // contains relies on equals, so a task already present is not added a second time.
        if (!tasks.contains(task)) {
            this.tasks.add(task);
        }
    }
    
    /**
     * @return The count of ApprovalTask that have been closed.
     */
    public int getClosedTaskCount() {
        // Counts only CLOSED tasks; failed or cancelled ones are not included.
        int result = 0;
        for (Task currentIter : tasks) {
            if (Task.TaskStatus.CLOSED.equals(currentIter.getStatus())) {
                result++;
            }
        }
        return result;
    }

    /**
     * @return true if all tasks are closed.
     */
    public boolean isFinished() {
        // An approval with no tasks counts as finished, because the loop never clears the flag.
        boolean result = true;

        for (Task task : tasks) {
            if (!Task.TaskStatus.CLOSED.equals(task.getStatus())) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * @return true if the approval or one of its tasks has failed.
     */
    public boolean isFailed() {
        // The stored flag short-circuits the task scan. A failed task makes this true without
        // setting the flag or any failure details.
        boolean result = failed;

        if (!failed) {
            for (Task task : tasks) {
                if (Task.TaskStatus.FAILED.equals(task.getStatus())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * @return true if one of the tasks was cancelled.
     */
    public boolean isCancelled() {
        // An empty task list yields false.
        boolean result = false;

        for (Task task : tasks) {
            if (Task.TaskStatus.CANCELLED.equals(task.getStatus())) {
                result = true;
                break;
            }
        }

        return result;
    }
    
    /**
     * @param user The user to check.
     * @return True if the user can revoke one or more of the tasks for this approval.
     */
    public boolean userCanRevoke(SecurityUser user) {
        boolean result = false;
        
        // True as soon as any single task is modifiable by the user; false when there are no
        // tasks.
        for (Task task : tasks) {
            if (task.canUserModify(user)) {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Fail this approval.
     * @param failedByUser The user responsible for the failure.
     * @param failedComment The comment declaring the reason for the failure.
     */
    public void fail(SecurityUser failedByUser, String failedComment) {
        // Rejected only when every task is closed. An approval with no tasks counts as finished,
        // so it cannot be failed through this method.
        if (this.isFinished()) {
            throw new IllegalStateException("Cannot fail already completed approval");
        }
        
        // Cancel all the outstanding tasks.
        for (Task task : this.getTaskList()) {
            if (Task.TaskStatus.OPEN.equals(task.getStatus())) {
                task.cancel();
            }
        }
        
        // Recorded after the cancellations, so the failure details are set only if every cancel
        // returned normally.
        failApproval(failedByUser, failedComment);
    }

    /**
     * Mark this approval as FAILED.
     * @param failedByUser The user causing the failure.
     * @param failedComment The comment declaring the reason for the failure.
     */
    public void failApproval(SecurityUser failedByUser, String failedComment) {
        // Sets the failure state without looking at the tasks; fail is the path that also checks
        // completion and cancels open tasks.
        this.failed = true;
        this.failedComment = failedComment;
        this.failedByUser = failedByUser;
        this.dateFailed = System.currentTimeMillis();
    }
    
    /**
     * @return The comment declaring the reason for the failure.
     */
    public String getFailedComment() {
        return this.failedComment;
    }

    /**
     * @return The user responsible for the failure.
     */
    public SecurityUser getFailedByUser() {
        return this.failedByUser;
    }

    /**
     * @return The date and time that this approval failed.
     */
    public Long getDateFailed() {
        return this.dateFailed;
    }

    /**
     * @return The prop-sheet for this object.
     */
    public PropSheet getPropSheet() {
        return this.propSheet;
    }
    
    /**
     * @param factory The factory for fetching request info.
     * 
     * @return The Environment, or null if it cannot be determined.
     */
    public Environment getEnvironment(DeployRuntimeFactory factory) {
        // Null check on the factory.
        factory.getClass();
        
        // Look for the Application Process ID.
        UUID aprId = this.getApplicationProcessRequestId();
        // The application request ID is checked first, so when both IDs are stored the component
        // request is never consulted.
        if (aprId != null) {
            return factory.getApplicationProcessRequest(aprId).getEnvironment();
        }
        
        // Look for the Component Process ID.
        UUID cprId = this.getComponentProcessRequestId();
        if (cprId != null) {
            return factory.getComponentProcessRequest(cprId).getEnvironment();
        }
        
        // Null when neither request ID is stored.
        return null;
    }

    /**
     * @return The workflow ID.
     */
    public UUID getWorkflowId() {
        // Also read by ApprovalFactory when purging, to remove the workflow metadata.
        return getUUIDProperty("workflowId");
    }

    /**
     * @param workflowId The workflow ID.
     */
    public void setWorkflowId(UUID workflowId) {
        setUUIDProperty("workflowId", workflowId);
    }

    /**
     * @return The Application Process Request ID.
     */
    public UUID getApplicationProcessRequestId() {
        return getUUIDProperty("activity.app.request.id");
    }

    /**
     * @param requestId The Application Process Request ID.
     */
    public void setApplicationProcessRequestId(UUID requestId) {
        setUUIDProperty("activity.app.request.id", requestId);
    }

    /**
     * @return The Component Process Request ID.
     */
    public UUID getComponentProcessRequestId() {
        return getUUIDProperty("activity.comp.request.id");
    }

    /**
     * @param requestId The Component Process Request ID.
     */
    public void setComponentProcessRequestId(UUID requestId) {
        setUUIDProperty("activity.comp.request.id", requestId);
    }

    /**
     * @param snapshotId The Snapshot ID used in the request.
     */
    public void setSnapshotId(UUID snapshotId) {
        setUUIDProperty("activity.snapshot.id", snapshotId);
    }

    /**
     * @param environmentId The Environment ID of this approval.
     */
    public void setApprovalEnvironmentId(UUID environmentId) {
        setUUIDProperty("environmentId", environmentId);
    }

    /**
     * @param name The property name.
     * @return The UUID value of the property, or null.
     */
    private UUID getUUIDProperty(String name) {
        String id = getPropSheet().getPropValue(name);
        // Null, empty and whitespace-only values are treated as absent; padded IDs are trimmed
        // before parsing.
        if (id != null && !( id = id.trim() ).isEmpty()) {
            return UUIDUtil.fromString(id);
        }
        
        return null;
    }
    
    /**
     * @param name The name of the property to modify.
     * @param value The value to set the property to.
     * @throws RuntimeException Thrown when the prop name or value are missing.
     */
    private void setUUIDProperty(String name, UUID value) {
        // Null check on the name. value.toString also requires a non-null value, so a property
        // cannot be cleared through this method.
        name.getClass();

        getPropSheet().setPropValue(name, value.toString());
    }
    
    /**
     * Equals based on id only.
     * @param obj The object to compare.
     * @return If they are equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // Same ID-only rule as ApplicationTask.
        if (obj instanceof Approval) {
            Approval that = (Approval) obj;
            result = that.getId().equals(getId());
        }

        return result;
    }
    
    /**
     * @return A hash code based on the id.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        // Same class-and-ID formula as ApplicationTask.hashCode.
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + getId().hashCode();

        return hash;
    }
    
    /**
     * Prints user friendly info.
     * @return A string describing this approval.
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + getId()
                + " (" + name + ")";
    }

    /**
     * Orders approvals by earliest task start, ascending, with approvals whose tasks have not
     * started placed before started ones.
     */
    public static class ApprovalStartDateComparator implements Comparator<Approval> {
        @Override
        public int compare(Approval o1, Approval o2) {
            Long o1Start = o1.getDateStarted();
            Long o2Start = o2.getDateStarted();

            int result = 0;
            // For example, o1 null alone returns -1, both null return 0, o2 null alone returns 1,
            // and starts of 100 and 200 give a negative result.
            if (o1Start == null) {
                // prioritize the null one first
                result = o2Start == null ? 0 : -1;
            }
            else if (o2Start == null) {
                result = 1;
            }
            else {
                result = o1Start.compareTo(o2Start);
            }
            return result;
        }
    }
}
