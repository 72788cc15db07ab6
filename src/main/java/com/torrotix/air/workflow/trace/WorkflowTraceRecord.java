/*
 * Maps one row of the wf_workflow_trace table, which holds either a workflow trace serialized to
 * JSON or, under one fixed id, the trace upgrader's progress row. A trace is written through
 * TraceJSONWriter and the shared TraceStringCodec into the blob column with format 4. It is read
 * back by decoding whichever of the blob or clob column is set and handing the text to
 * TraceJSONReader. The upgrade helpers near the end reuse the status row's data and format columns
 * to hold the last handled trace id and a done flag, and they refuse to run on the wrong kind of
 * row.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.commons.util.UUIDUtil;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name="wf_workflow_trace")
@Cache(usage=CacheConcurrencyStrategy.NONE)
public class WorkflowTraceRecord implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String WORKFLOW_TRACE_STATUS_ID_STR = "00000000-0000-0000-0000-000000000000";
    /**
     * Id of the single status row; its string form also seeds that row's data column, so the
     * upgrader's first batch starts after this id.
     */
    static final UUID WORKFLOW_TRACE_STATUS_ID = UUIDUtil.fromString(WORKFLOW_TRACE_STATUS_ID_STR);
    
    public static final int FORMAT_0_OBFUSCATION=0;
    public static final int FORMAT_1_CSU_OBFUSCATION=1;
    public static final int FORMAT_2_CSU_NO_OBFUSCATION=2;
    public static final int FORMAT_3_CBU_OBFUSCATION = 3;
    public static final int FORMAT_4_CBU_NO_OBFUSCATION = 4;
    
    /**
     * These values go in the format column of the status row, not in trace rows; isUpgradeComplete
     * treats any value at or above 1 as done.
     */
    private static final int UPGRADE_INCOMPLETE = 0;
    private static final int UPGRADE_COMPLETE = 1;

    
    /**
     * Maps a format code to the flag given to TraceJSONReader. Null counts as format 0, formats 0,
     * 1 and 3 give true, formats 2 and 4 give false, and any other value, such as 5, throws
     * WorkflowTraceFormatException.
     */
    static boolean isObfuscationRequired(Integer format) {
        if (format == null) {
            format = FORMAT_0_OBFUSCATION;
        }
        switch (format) {
            case FORMAT_0_OBFUSCATION:
            case FORMAT_1_CSU_OBFUSCATION:
            case FORMAT_3_CBU_OBFUSCATION:
                return true;
                
            case FORMAT_2_CSU_NO_OBFUSCATION:
            case FORMAT_4_CBU_NO_OBFUSCATION:
                return false;
                
            default:
                throw new WorkflowTraceFormatException("Unknown format: " + format);
        }
    }

    /**
     * Builds the status row in its not-done state, with format 0 and data holding its own id.
     * getCurrentUpgradeTraceId reads that id back as the point the first batch starts after.
     */
    static WorkflowTraceRecord createInitialUpgradeStatusRecord() {
        WorkflowTraceRecord r = new WorkflowTraceRecord();
        r.id = WORKFLOW_TRACE_STATUS_ID; // is immutable
        r.setFormat(FORMAT_0_OBFUSCATION);
        r.setData(WORKFLOW_TRACE_STATUS_ID_STR);
        return r;
    }

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @Column(name="workflow_trace_data")
    @Lob
    private String data;
    
    /**
     * When set, holds the codec's blob encoding of the trace JSON; getDecodedTraceString reads
     * this column whenever it is non-null and falls back to data otherwise.
     */
    @Column(name="compress_trace_data")
    @Lob
    private byte[] compressedData;
    
    @Column(name="format")
    private Integer format;

    /**
     * Transient, so it is neither persisted nor serialized; getCodec fills it lazily, including
     * after deserialization.
     */
    private transient TraceStringCodec codec;

    protected WorkflowTraceRecord() {
        // reserved noarg
    }
    
    public WorkflowTraceRecord(WorkflowTrace trace) {
        this.id = trace.getId();
        this.setWorkflowTrace(trace);
    }
    
    /**
     * Requires a non-null id and exactly one of data and compressedData; both null or both set
     * throws IllegalArgumentException. The format is stored as given, even null, which the read
     * flag later treats as format 0.
     */
    public WorkflowTraceRecord(UUID id, String data, byte[] compressedData, Integer format) {
        this.id = id;
        if (id == null) {
            throw new NullPointerException();
        }
        
        this.data = data;
        this.compressedData = compressedData;
        this.format = format;
        if (data == null && compressedData == null
                || data != null && compressedData != null) {
            throw new IllegalArgumentException();
        }
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId();
    }

    public UUID getId() {
        return this.id;
    }

    public Integer getFormat() {
        return this.format;
    }

    protected void setFormat(Integer format) {
        this.format = format;
    }

    public String getData() {
        return this.data;
    }

    protected void setData(String data) {
        this.data = data;
    }

    /**
     * Serializes the trace to JSON and stores it through setTraceData, so the row always ends in
     * blob form with format 4 and a null data column.
     */
    public void setWorkflowTrace(WorkflowTrace trace) {
        this.setTraceData(
                new TraceJSONWriter().getWorkflowTraceJSON(trace).toString());
    }

    /**
     * Any failure while decoding or parsing, including an unknown format code, is rethrown as a
     * RuntimeException naming this row's id.
     */
    public WorkflowTrace getWorkflowTrace(TraceJSONReader traceJsonReader) {
        try {
            return traceJsonReader.getWorkflowTraceFromJSON(this.getDecodedTraceString(), this.isObfuscationRequired());
        }
        catch (Exception e) {
            throw new RuntimeException("Invalid workflow data: id " + this.getId(), e);
        }
    }

    /**
     * Returns a copy so callers cannot change the array held by the entity; internal code uses
     * getCompressedData0 to avoid the copy.
     */
    public byte[] getCompressedData() {
        byte[] cd = this.getCompressedData0();
        if (cd == null) {
            return null;
        }
        else {
            return cd.clone();
        }
    }

    protected byte[] getCompressedData0() {
        return this.compressedData;
    }

    protected void setCompressedData(byte[] compressedData) {
        this.compressedData = compressedData;
    }

    protected String getDecodedTraceString() {
        TraceStringCodec codec = this.getCodec();
        byte[] cd = this.getCompressedData0();
        if (cd != null) {
            return codec.decodeBlob(cd);
        }
        else {
            return codec.decodeClob(this.getData());
        }
    }

    /**
     * Clears the clob before filling the blob, so the row keeps the one-column-set rule checked by
     * the four-argument constructor.
     */
    protected void setTraceData(String traceData) {
        this.setData(null);
        this.setCompressedData(this.getCodec().encodeBlob(traceData));
        this.setFormat(FORMAT_4_CBU_NO_OBFUSCATION);
    }

    /**
     * Falls back to the shared TraceStringCodec.INSTANCE when no codec has been set, and keeps it
     * for later calls.
     */
    protected TraceStringCodec getCodec() {
        TraceStringCodec c = this.codec;
        if (c == null) {
            this.setCodec(c = TraceStringCodec.INSTANCE);
        }
        return c;
    }

    protected void setCodec(TraceStringCodec codec) {
        this.codec = codec;
    }
    
    protected boolean isEncrypted() {
        byte[] cd = this.getCompressedData0();
        if (cd != null) {
            return this.getCodec().isEncryptedBlob(cd);
        }
        else {
            return this.getCodec().isEncryptedClob(this.getData());
        }
    }
    
    public boolean isObfuscationRequired() {
        return isObfuscationRequired(this.getFormat());
    }
    
    /***** Tools for the workflow trace upgrader. *****/
    protected UUID getCurrentUpgradeTraceId() {
        this.checkIsUpgradeStatusRecord();
        return UUIDUtil.fromString(this.getData());
    }
    
    protected void setCurrentUpgradeTraceId(UUID traceId) {
        this.checkIsUpgradeStatusRecord();
        this.setData(traceId.toString());
    }
    
    /**
     * Marks the status row done with format 1 and resets its data to the status id string.
     */
    protected void setUpgradeComplete() {
        this.checkIsUpgradeStatusRecord();
        this.setFormat(WorkflowTraceRecord.UPGRADE_COMPLETE);
        this.setData(WORKFLOW_TRACE_STATUS_ID_STR);
    }
    
    protected boolean isUpgradeComplete() {
        this.checkIsUpgradeStatusRecord();
        return this.getFormat() >= WorkflowTraceRecord.UPGRADE_COMPLETE;
    }
    
    private void checkIsUpgradeStatusRecord() {
        if (!this.isUpgradeStatusRecord()) {
            throw new IllegalStateException();
        }
    }
    
    /**
     * Upgrades the row by encoding the contents of the clob into the blob
     * and clearing the clob.
     * If the row is already upgraded, then this returns false.
     * @throws IllegalStateException if the row is the upgrade status row.  
     * @return true if the row was upgraded, false if already upgraded.
     */
    protected boolean upgradeUnencryptedRow() {
        if (this.isUpgradeStatusRecord()) {
            throw new IllegalStateException();
        }
        
        // Format null or 0 means the clob still holds the old text. The codec encodes that text
        // into the blob and the format becomes 3, which keeps the read flag true as it was for
        // format 0. Formats 1 and above return false untouched, so running a batch twice changes
        // nothing.
        Integer format = this.getFormat();
        if (format == null || format < UPGRADE_COMPLETE) {
            this.setCompressedData(this.getCodec().encodeBlob(this.getData()));
            this.setData(null);
            this.setFormat(FORMAT_3_CBU_OBFUSCATION);
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Status and trace rows share the table and differ only by this id.
     */
    private boolean isUpgradeStatusRecord() {
        return this.getId().equals(WORKFLOW_TRACE_STATUS_ID);
    }
}
