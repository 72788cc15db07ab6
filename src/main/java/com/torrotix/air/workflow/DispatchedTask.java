/*
 * Persists one pending call of a named activity method against a specific execution context, with
 * an optional serialized argument, as a table row. ExecutionContext.continueAt creates one and the
 * workflow stores it; execute later finds the context by its id and invokes the method by name
 * with the deserialized argument. The argument lives as bytes for storage and is rebuilt lazily
 * into a transient cache field. Tasks order by priority through compareTo, while equality also
 * involves the id.
 */
package com.torrotix.air.workflow;

import com.torrotix.commons.util.Check;
import com.torrotix.persistence.IDGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name="wf_dispatched_task")
public class DispatchedTask implements Comparable<DispatchedTask>, Serializable {
    
    private static final long serialVersionUID = 0L;
    
    /**
     * Priority values compared by compareTo; ExecutionContext.continueAt uses NORMAL_PRIORITY.
     */
    static final int HIGH_PRIORITY = 10;
    static final int NORMAL_PRIORITY = 0;
    static final int LOW_PRIORITY = -10;
    
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    @Column(name="workflow_id")
    @Type(type="uuid-char")
    private UUID workflowId;
    
    @Column(name="context_id")
    @Type(type="uuid-char")
    private UUID contextId;
    
    @Column(name="method_name")
    private String method;
    
    @Column(name="priority")
    private int priority;
    
    @Column(name="dispatched")
    @Type(type="yes_no")
    private boolean dispatched;
    
    /**
     * Stored form of methodData, written with standard Java object serialization in setMethodData.
     */
    @Column(name="method_data")
    @Lob
    private byte[] methodDataBytes;
    
    /**
     * Transient so Java serialization of the task carries only the bytes; getMethodData rebuilds
     * this on first access.
     */
    private transient Object methodData;
    
    /**
     * No-argument constructor for the persistence framework, which fills the fields from the row.
     */
    protected DispatchedTask() {
    }
    
    /**
     * Captures ids rather than object references, so the task can be stored and later resolved
     * against a loaded workflow. The method name is trimmed, so " execute " is stored as
     * "execute".
     */
    DispatchedTask(ExecutionContext context, String method, int priority) {
        Check.nonNull(context, "context");
        Check.nonBlank(method, "method");
        
        this.id = IDGenerator.createID();
        this.workflowId = context.getWorkflow().getId();
        this.contextId = context.getId();
        this.method = method.trim();
        this.priority = priority;
    }
    
    public UUID getId() {
        return id;
    }
    
    public void dispatch() {
        dispatched = true;
    }
    
    public String getMethod() {
        return method;
    }

    public Object getMethodData() {
        // Deserializes only when nothing is cached and bytes exist; after that the same instance
        // is returned on each call. Any failure, such as a class that cannot be loaded, is wrapped
        // in an unchecked exception.
        if (this.methodData == null && methodDataBytes != null) {
            try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(methodDataBytes))) {
                this.methodData = input.readObject();
            }
            catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return this.methodData;
    }
    
    public void setMethodData(Object methodData) {
        // Serializes eagerly, so an argument that cannot be serialized fails here, wrapped in a
        // RuntimeException, and neither field is changed. Null clears both fields.
        if (methodData != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
                output.writeObject(methodData);
            }
            catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            this.methodDataBytes = bytes.toByteArray();
            this.methodData = methodData;
        }
        else {
            this.methodDataBytes = null;
            this.methodData = null;
        }
    }
    
    public boolean isDispatched() {
        return dispatched;
    }
    
    @Override
    public int compareTo(DispatchedTask rhs) {
        // Orders by priority alone: priority 10 against 0 gives 1, and two tasks of equal priority
        // compare as 0 even with different ids.
        return priority < rhs.priority ? -1 : (priority == rhs.priority ? 0 : 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        final DispatchedTask other = (DispatchedTask) obj;
        // Ids match when both are the same reference, both null included, or equal by value; equal
        // ids with different priorities are still unequal.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) {
            return false;
        }
        if (this.priority != other.priority) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 61 * hash + this.id.hashCode();
        hash = 61 * hash + this.priority;
        
        return hash;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id: ")
            .append(getId())
            .append(", name: ")
            .append(method);
        return sb.toString();
    }
    
    /**
     * Resolves the context by the stored id at run time; a context the workflow does not know
     * leads to an exception naming the task, context and workflow.
     */
    void execute(WorkflowImpl workflow) {
        ExecutionContext context = workflow.lookupContext(contextId);
        if (context != null) {
            context.executeActivityMethodByName(method, getMethodData());
        }
        else {
            throw new RuntimeException("Unable to dispatch task " + getId() + ". Did not find context " + contextId + " in workflow " + workflow.getId());
        }
    }
    
    public int getPriority() {
        return priority;
    }

    public UUID getWorkflowId() {
        return this.workflowId;
    }
    
    UUID getContextId() {
        return this.contextId;
    }
}
