/*
 * Records one request to promote a draft component process to the live process and carries it
 * through to approval or rejection. The public constructor captures the draft's id, its relative
 * version, the current user and the request time. The row stays open while dateEnded is null.
 * approve and reject both go through close, which checks the caller's Approve Promotion
 * permission, refuses a second close, and stamps the end time and the closing user. The draft
 * itself is not persisted here but reloaded on demand from the stored id and version.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * This class serves as a record of a draft component process becoming promoted to 
 * the officially live process.
 */
@Entity
@Table(name="tsk_promotion", uniqueConstraints={
        @UniqueConstraint(columnNames={"component_process_id", "date_ended"})
})
public class ComponentProcessPromotion extends AbstractEntity<UUID> {

    private static final long serialVersionUID = -3913120521558230112L;

    // Stays null on an open promotion; reject sets REJECTED after close, while approve sets
    // APPROVED only once promoteDraft has returned normally.
    public enum PromotionResult {
        APPROVED, REJECTED
    }

    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id;
    
    // Id of the draft passed to the constructor; the factory matches open promotions on this
    // value.
    @NotNull
    @Column(name = "component_process_id")
    @Type(type="uuid-char")
    private UUID processId;
    
    // Relative version the draft had when promotion was requested, so a later reload returns that
    // version rather than a newer edit.
    @NotNull
    @Column(name = "draft_process_version")
    private Integer draftProcessVersion;

    @NotNull
    @Column(name = "requested_by_user")
    @Length(min = 1, max = 64)
    private String requestUserId;

    @Column(name = "completed_by_user")
    @Length(max = 64)
    private String approvalUserId;

    // Milliseconds since the epoch, from System.currentTimeMillis at construction.
    @NotNull
    @Column(name = "date_requested")
    private long dateRequested;

    // Null while the promotion is open; isClosed and the factory's pending and listing queries
    // depend on that.
    @Column(name = "date_ended")
    private Long dateEnded;

    @Column(name = "result")
    @Enumerated(EnumType.STRING)
    private PromotionResult result;
    
    // Not persisted; filled by the constructor, or lazily by getDraftComponentProcess after the
    // entity is loaded.
    @Transient
    private transient DraftComponentProcess draftComponentProcess;

    // No-argument constructor for the persistence layer; it leaves every field unset.
    protected ComponentProcessPromotion() {}
    
    public ComponentProcessPromotion(DraftComponentProcess newDraft) {
        this.id = IDGenerator.createID();
        this.dateRequested = System.currentTimeMillis();
        this.draftComponentProcess = newDraft;
        this.processId = newDraft.getId();
        this.draftProcessVersion = newDraft.getPersistenceData().getRelativeVersion();
        // The requester is whoever is the current user at the moment the promotion is created.
        this.requestUserId = UserLookup.getUser().getId();
    }
    
    @Override
    public UUID getId() {
        return id;
    }

    public UUID getProcessId() {
        return processId;
    }
    
    public Integer getDraftProcessVersion() {
        return draftProcessVersion;
    }
    
    public String getRequestUserId() {
        return requestUserId;
    }

    public String getApprovalUserId() {
        return approvalUserId;
    }

    public Long getDateRequested() {
        return dateRequested;
    }

    public Long getDateEnded() {
        return dateEnded;
    }

    public boolean isClosed() {
        return dateEnded != null;
    }

    public PromotionResult getResult() {
        return result;
    }
    
    public DraftComponentProcess getDraftComponentProcess() {
        // After a load from the database the cache is empty, so the draft is fetched by processId
        // and draftProcessVersion on first use and kept for later calls.
        if (draftComponentProcess == null) {
            draftComponentProcess = getComponentProcessFactory()
                .getDraftComponentProcessForId(processId, draftProcessVersion);
        }
        return draftComponentProcess;
    }

    public SecurityUser getRequestUser() {
        SecurityUser result = null;
        if (requestUserId != null) {
            result = FactoryLookup.getUserFactory().getUserById(requestUserId);
        }
        return result;
    }
    
    public SecurityUser getApprovalUser() {
        SecurityUser result = null;
        if (approvalUserId != null) {
            result = FactoryLookup.getUserFactory().getUserById(approvalUserId);
        }
        return result;
    }
    
    public void reject() {
        close();
        result = PromotionResult.REJECTED;
    }
    
    // close runs first, so the permission check and the already-closed check both happen before
    // anything is promoted, and approvalUserId records the approver.
    public void approve() {
        close();
        SecurityUser approver = UserLookup.getUser();
        try {
            // promoteDraft runs as the requesting user, not the approver; the finally block puts
            // the approver back even when loading or promotion throws.
            UserLookup.setUser(getRequestUser());
            DraftComponentProcess draft = getDraftComponentProcess();
            getComponentProcessFactory().promoteDraft(draft);
            result = PromotionResult.APPROVED;
        }
        finally {
            UserLookup.setUser(approver);
        }
    }
    
    public boolean hasApprovalPermission() {
        // when the user cannot approve, exceptions of the following types will be thrown:
        //   SecurityException, AirSecurityException
        // Here we return false if an exception is caught, so returning true means
        // that the user has permission to approve.
        try {
            assertApprovalPermission();
            return true;
        }
        catch(Exception e) {
            if (e instanceof AirSecurityException || e instanceof SecurityException) {
                return false;
            }
            // Any other exception is passed on unchanged rather than being read as a denial.
            throw e;
        }
    }
    
    private void assertApprovalPermission() {
        // need to check permission as the system user because the assertion should
        // be based on it's parent resource having the Approve Promotion permission,
        // not having read access to the draft
        SecurityUser currentUser = UserLookup.getUser();
        // The draft is loaded as the system user and the caller is restored in finally before any
        // assertion, so the checks below apply to the real caller.
        UserLookup.setUser(UserLookup.getSystemUser());
        DraftComponentProcess process;
        try {
            process = getDraftComponentProcess();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        
        // make sure the current user can see the draft
        process.assertRead();
        
        // check permission on the parent resource
        Component component = process.getComponent();
        // The template is fetched as admin; the component takes precedence, and the template is
        // checked only when the draft has no component.
        ComponentTemplate componentTemplate = process.getComponentTemplateAsAdmin();
        if (component != null) {
            component.assertRead();
            component.assertAction("Approve Promotion");
        }
        else if (componentTemplate != null) {
            componentTemplate.assertRead();
            componentTemplate.assertAction("Approve Promotion");
        }
    }
    
    private void close() {
        assertApprovalPermission();

        // This runs after the permission assertion, so a caller without permission gets the
        // security exception even on a promotion that is already closed.
        if (isClosed()) {
            throw new TranslatableException("Can't approve or reject promotion "
                + "that has already been closed.");
        }

        // new Date().getTime() yields epoch milliseconds, the same unit as dateRequested.
        dateEnded = new Date().getTime();
        approvalUserId = UserLookup.getUser().getId();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
}
