/*
 * Finds and purges approvals that no application or component process request references.
 * getOrphanedApprovals returns candidates in batches, skipping IDs the caller lists. purgeApproval
 * rechecks orphan status with a native query, then deletes the approval's workflow metadata,
 * records a deletable trace for it and deletes the approval. All work runs in the factory's
 * current Hibernate session.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.ds.cleanup.DeletableTrace;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.hibernate.type.UUIDCharType;

/**
 * Factory for looking up the Approval objects.
 */
public class ApprovalFactory extends DatabaseFactory {
    
    /**
     * Constructor.
     * 
     * @param securityResourceFactory For determining security.
     * @param teamFactory For determining team membership.
     */
    public ApprovalFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * @param batchSize The number of object to fetch.
     * @param idsToExclude A list of approval IDs to ignore.
     * @return The orphaned Approvals (up to batchSize).
     */
    public List<Approval> getOrphanedApprovals(int batchSize, List<UUID> idsToExclude) {
        String excludeFilter = "";
        // The exclusion clause and its parameter are added only for a non-empty list, since an
        // empty "not in ()" list is not valid SQL.
        if (!idsToExclude.isEmpty()) {
            excludeFilter = " and ap.id not in (:idsToExclude)";
        }
        Query<Approval> q = this.getSession().createQuery(
                "from Approval ap " +
                "where   ap not in (" +
                "     select " +
                "       approval " +
                "     from " +
                "       ApplicationProcessRequest apr " +
                "       inner join apr.approval as approval " +
                "   )" +
                "   and ap not in (" +
                "     select " +
                "       approval " +
                "     from " +
                "       ComponentProcessRequest cpr " +
                "       inner join cpr.approval as approval " +
                "   )" + excludeFilter, Approval.class);
        if (!idsToExclude.isEmpty()) {
            q.setParameterList("idsToExclude", idsToExclude);
        }
        // Caps the result at batchSize rows.
        q.setMaxResults(batchSize);
        return q.list();
    }

    /**
     * Purge the given approval.
     * @param approval The approval to purge.
     */
    public void purgeApproval(Approval approval) {
        approval.getClass(); // checkNotNull
        
        // Orphan status is rechecked at purge time, so an approval linked to a request since it
        // was listed is not deleted.
        if (!this.isApprovalOrphaned(approval)) {
            throw new IllegalStateException(
                    "Cannot purge approval that is not orphaned");
        }
        
        // Workflow cleanup runs before the delete, while the approval's prop sheet still holds the
        // workflow ID.
        this.deleteWorkflowTrace(approval);
        
        // The delete cascades to the prop sheet and tasks through the mappings on Approval.
        this.getSession().delete(approval);
    }
    
    /**
     * @param approval The approval to test for orphan-hood.
     * @return True if the given approval is not attached to a request.
     */
    private boolean isApprovalOrphaned(Approval approval) {
        // The exists test over both request tables, driven from a dummy table, returns one row if
        // any request references the approval and no rows otherwise, so uniqueResult is null
        // exactly for orphans. Hibernate replaces {h-schema} with the default schema.
        Query<?> q = this.getSession().createNativeQuery(
             "select 1 from {h-schema}ds_dummy where exists ("
            + "   select 1 from {h-schema}rt_app_process_request where approval_id = :approvalId "
            + "   union all "
            + "   select 1 from {h-schema}rt_comp_process_request where approval_id = :approvalId "
            + ")");
        // Bound as character text, matching the uuid-char form Approval uses for its ID.
        q.setParameter("approvalId", approval.getId(), UUIDCharType.INSTANCE);
        
        return q.uniqueResult() == null;
    }

    /**
     * Cleanup any workflow object leftover from the approval.
     * @param approval The approval to clean.
     */
    private void deleteWorkflowTrace(Approval approval) {
        // remove the workflow metadata and record a deletable trace for it
        UUID id = approval.getWorkflowId();
        // With no stored workflow ID there is nothing to clean.
        if (id != null) {
            Session s = this.getSession();
            
            s.createQuery("delete from WorkflowMetadata where id = :id").
                    setParameter("id", id).executeUpdate();
            
            // A DeletableTrace records the ID of the removed workflow metadata.
            s.save(new DeletableTrace(id));
        }
    }
}
