/*
 * Stores and queries promotion records through the Hibernate session inherited from
 * DatabaseFactory. submitDraftForPromotion is the entry point. It checks the draft's lock state,
 * allows at most one open promotion per process, saves the new promotion and then deletes the
 * draft's process lock. An open promotion is one whose dateEnded is null, which is what the
 * pending and listing queries filter on.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLockFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class ComponentProcessPromotionFactory extends DatabaseFactory {

    private final ProcessLockFactory processLockFactory;

    public ComponentProcessPromotionFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory, ProcessLockFactory processLockFactory) {
        super(securityResourceFactory, teamFactory);
        this.processLockFactory = processLockFactory;
        // getClass makes a null lock factory fail here with a NullPointerException instead of on
        // the first submission.
        processLockFactory.getClass(); // NPE
    }

    public ComponentProcessPromotion getProcessPromotionForIdForUpdate(UUID id) {
        return getEntityForIdWithLock(ComponentProcessPromotion.class, id, "ComponentProcessPromotion");
    }

    public void submitDraftForPromotion(DraftComponentProcess draft) {
        // Both lock checks run before the pending check, so a lock problem is reported even when a
        // promotion is also pending.
        if (draft.isLockedBySomeoneElse()) {
            throw new TranslatableException("Cannot promote a process while another user is holding a lock on it");
        }

        if (draft.isReadOnlyDueToLock()) {
            throw new TranslatableException("Cannot promote an unlocked process because locking is required");
        }

        if (!isPromotionPending(draft)) {
            getSession().save(new ComponentProcessPromotion(draft));
            // The lock is deleted only after the promotion has been saved; a submission refused by
            // any check above keeps its lock.
            getProcessLockFactory().deleteProcessLock(draft);
        }
        else {
            throw new TranslatableException(
                "Can't promote new draft while promotion is pending");
        }
    }

    @SuppressWarnings("unchecked")
    public List<ComponentProcessPromotion> getRequestedProcessPromotions() {
        Criteria criteria = getSession().createCriteria(ComponentProcessPromotion.class);
        criteria.add(Restrictions.isNull("dateEnded"));
        return criteria.list();
    }

    public boolean isPromotionPending(DraftComponentProcess draft) {
        return getActivePromotionForProcess(draft) != null;
    }

    public ComponentProcessPromotion getActivePromotionForProcess(DraftComponentProcess draft) {
        Criteria criteria = getSession().createCriteria(ComponentProcessPromotion.class);
        criteria.add(Restrictions.eq("processId", draft.getId()));
        criteria.add(Restrictions.isNull("dateEnded"));
        // Limiting the query to one row keeps uniqueResult from throwing when more than one open
        // promotion matches the process id.
        criteria.setMaxResults(1);
        return (ComponentProcessPromotion) criteria.uniqueResult();
    }
    
    private ProcessLockFactory getProcessLockFactory() {
        return processLockFactory;
    }

}
