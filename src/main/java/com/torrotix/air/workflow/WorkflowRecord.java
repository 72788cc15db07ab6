/*
 * Maps a workflow to a row of the wf_workflow table. The whole WorkflowImpl is stored as
 * Java-serialized bytes beside a WorkflowMetadata entity that shares its id. setWorkflow writes a
 * workflow and refreshes the metadata from it, and getWorkflow reads the bytes back into a new
 * object. Hibernate caching for this entity is set to NONE.
 */
package com.torrotix.air.workflow;

import com.torrotix.air.workflow.trace.WorkflowMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "wf_workflow")
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class WorkflowRecord 
    implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    @OneToOne
    @JoinColumn(name = "id")
    @NotNull
    @Cascade(CascadeType.SAVE_UPDATE)
    private WorkflowMetadata metadata;

    @Column(name = "workflow_data")
    @Lob
    private byte[] data;
    
    @SuppressWarnings("unused")
    protected WorkflowRecord() {
    }
    
    public WorkflowRecord(WorkflowImpl workflow) throws IOException {
        this.id = workflow.getId();
        // The metadata must exist before setWorkflow runs, because setWorkflow calls updateData on
        // it.
        this.metadata = new WorkflowMetadata(workflow);
        setWorkflow(workflow);
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
    
    public UUID getId() {
        return this.id;
    }

    public void setWorkflow(WorkflowImpl workflow) throws IOException {
        ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
        // WorkflowImpl can be serialized as the transients are marked as such and will not persist
        ObjectOutputStream out = new ObjectOutputStream(arrayOut);
        // Serializing invokes WorkflowImpl.writeObject, so the workflow's queued pre-commit work
        // runs at this point.
        out.writeObject(workflow);
        out.close();
        this.data = arrayOut.toByteArray();
        this.metadata.updateData(workflow);
    }

    public void setForceCancelData() {
        this.metadata.updateMetadataForceCancelWorkflow();
    }

    public WorkflowMetadata getMetadata() {
        return this.metadata;
    }

    public WorkflowImpl getWorkflow() throws IOException {
        WorkflowImpl result;
        try {
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(this.data);
            ObjectInputStream in = new ObjectInputStream(arrayIn);
            // Each call builds a fresh copy whose store and runtime stay null until
            // reinitTransients is called. A missing class is rethrown as an IOException with the
            // original exception as its cause.
            result = (WorkflowImpl)in.readObject();
        } catch (ClassNotFoundException e) {
            throw (IOException)new IOException("Invalid workflow").initCause(e);
        }
        return result;
    }
}
