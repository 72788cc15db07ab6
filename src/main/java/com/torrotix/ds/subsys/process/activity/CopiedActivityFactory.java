/*
 * Stores and reads the steps users copied to their clipboards. Each user sees only their own
 * copies; reading or deleting another user's copy is refused.
 */
package com.torrotix.ds.subsys.process.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.query.Query;

public class CopiedActivityFactory extends DatabaseFactory {

    public CopiedActivityFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Copy the step to the current user's clipboard.
     */
    public CopiedActivity createCopiedActivity(Activity activity, String label) {
        Objects.requireNonNull(activity, "activity");
        CopiedActivity result = new CopiedActivity(getCurrentUserId(), label, activity);
        getSession().save(result);
        return result;
    }

    /**
     * @return the current user's copy with this id, or null if there is none
     * @throws SecurityException if the copy belongs to another user
     */
    public CopiedActivity getCopiedActivityForId(UUID id) {
        CopiedActivity result = id == null ? null : getSession().get(CopiedActivity.class, id);
        if (result != null && !result.getUserId().equals(getCurrentUserId())) {
            throw new SecurityException("The copied step " + id + " belongs to another user.");
        }
        return result;
    }

    /**
     * The current user's copies, newest first.
     */
    public List<CopiedActivity> getAllCopiedActivitiesForCurrentUser() {
        Query<CopiedActivity> query = getSession().createQuery(
                "from CopiedActivity where userId = :userId order by dateCreated desc",
                CopiedActivity.class);
        query.setParameter("userId", getCurrentUserId());
        return query.list();
    }

    /**
     * Remove a copy of the current user; null is ignored.
     */
    public void deleteCopiedActivity(CopiedActivity copiedActivity) {
        if (copiedActivity != null) {
            if (!copiedActivity.getUserId().equals(getCurrentUserId())) {
                throw new SecurityException("The copied step " + copiedActivity.getId() + " belongs to another user.");
            }
            getSession().delete(copiedActivity);
        }
    }

    private String getCurrentUserId() {
        SecurityUser user = UserLookup.getUser();
        if (user == null) {
            throw new SecurityException("No user is logged in.");
        }
        return user.getId();
    }
}
