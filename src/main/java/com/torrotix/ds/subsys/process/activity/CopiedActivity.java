/*
 * Hibernate entity for a process step a user copied to their clipboard, to paste into other
 * processes: the owning user's id, a label, when it was copied, and the step with its children
 * stored as the XML that ActivityVCHelper writes (secure property values stay encrypted there).
 * The step is read back from that XML on each getActivity call, so every paste gets a fresh copy.
 */
package com.torrotix.ds.subsys.process.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.subsys.deploy.workflow.ActivityVCHelper;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="ds_copied_activity")
public class CopiedActivity extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @Column(name="user_id", updatable=false)
    @Length(max=64)
    private String userId;

    @Column(name="label")
    @Length(max=255)
    private String label;

    @NotNull
    @Column(name="date_created", updatable=false)
    private long dateCreated;

    @NotNull
    @Lob
    @Column(name="activity_data", updatable=false)
    private byte[] activityData;

    /**
     * For Hibernate.
     */
    protected CopiedActivity() {
    }

    CopiedActivity(String userId, String label, Activity activity) {
        this.id = IDGenerator.createID();
        this.userId = userId;
        this.label = label;
        this.dateCreated = System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ActivityVCHelper().write(activity, out);
        this.activityData = out.toByteArray();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getLabel() {
        return label;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    /**
     * A new copy of the stored step.
     */
    public Activity getActivity() {
        return new ActivityVCHelper().restore(new ByteArrayInputStream(activityData));
    }

    /**
     * The stored XML, for diagnostics.
     */
    public String getActivityXml() {
        return new String(activityData, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + "[" + label + "]";
    }
}
