/*
 * Runs through the Hibernate session to find, create and delete notification schemes and their
 * entries, and keeps each scheme's in-memory entry list in step with the entry rows. Creating a
 * scheme checks for a name clash first. Deleting a scheme first asks the application factory
 * whether any application still uses it, and removes the scheme's entries before the scheme
 * itself. Creating or deleting a single entry saves or deletes the row and then adds it to or
 * removes it from the owning scheme's list.
 */
package com.torrotix.ds.subsys.notification.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.security.Role;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Factory for notification rules and entries
 */
public class NotificationFactory extends DatabaseFactory {

    /**
     * Used only to check whether a scheme is still used by applications before it is deleted.
     */
    private final ApplicationFactory applicationFactory;

    public NotificationFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory,
                               ApplicationFactory applicationFactory) {
        super(securityResourceFactory, teamFactory);
        this.applicationFactory = applicationFactory;
        // fails fast when no application factory is given
        applicationFactory.getClass();
    }

    /**
     * Sorted by name ignoring case and copied into a new list that callers may change.
     */
    public List<NotificationScheme> getAllNotificationSchemes() {
        List<NotificationScheme> result = new ArrayList<NotificationScheme>();
        Criteria criteria = getSession().createCriteria(NotificationScheme.class);
        criteria.addOrder(Order.asc("name").ignoreCase());
        result.addAll(criteria.list());
        return result;
    }

    /**
     * Delegates to the inherited name lookup; a null result is treated as "no such scheme" by the
     * create and rename checks.
     */
    public NotificationScheme getNotificationSchemeForName(String name) {
        return (NotificationScheme) getEntityForName(NotificationScheme.class, name);
    }

    public NotificationScheme getNotificationSchemeForId(UUID notificationSchemeId) {
        return getEntityForId(NotificationScheme.class, notificationSchemeId,
                "NotificationScheme"); //$NON-NLS-1$
    }

    /**
     * Creates a new Notification scheme with the provided name.
     *
     */
    public NotificationScheme createNotificationScheme(String name) {
        // Checks the name before building the scheme. The `NotificationScheme` constructor also
        // runs the same duplicate check through `setName`.
        if (getNotificationSchemeForName(name) != null) {
            throw new TranslatableException("A notification scheme named %s already exists.", name);
        }

        NotificationScheme result = new NotificationScheme(name);
        getSession().save(result);
        return result;
    }

    /**
     * A null scheme is ignored. A scheme referenced by any application raises an exception and
     * nothing is deleted.
     */
    public void deleteNotificationScheme(NotificationScheme notificationScheme) {
        if (notificationScheme != null) {
            List<Application> applications
                    = applicationFactory.getApplicationsForNotificationScheme(notificationScheme);
            if (applications.size() != 0) {
                throw new TranslatableException("Cannot delete notification scheme that is in use.");
            }
            
            // Entries go first because each entry row refers to its scheme through
            // `notification_scheme_id`.
            deleteNotificationEntriesForScheme(notificationScheme);
            getSession().delete(notificationScheme);
        }
    }

    public NotificationEntry getNotificationEntryForId(UUID notificationEntryId) {
        return getEntityForId(NotificationEntry.class, notificationEntryId, "NotificationEntry"); //$NON-NLS-1$
    }

    /**
     * Deletes every entry, in any scheme, that notifies the given role; `role.getId()` is read
     * directly, so the role must not be null.
     */
    public void deleteNotificationEntriesForRole(Role role) {
        Criteria criteria = getSession().createCriteria(NotificationEntry.class);
        criteria.add(Restrictions.eq("roleId", role.getId()));
        List<NotificationEntry> entriesToDelete = criteria.list();
        for (NotificationEntry entry : entriesToDelete) {
            getSession().delete(entry);
            entry.getNotificationScheme().removeNotificationEntry(entry);
        }
    }

    /**
     * The entry is saved before it is added to the scheme's list, so the scheme sees it without a
     * reload. The template name is still unset at that point.
     */
    public NotificationEntry createNotificationEntry(NotificationScheme scheme,
            NotificationEntry.NotificationEntryType type, String resourceTypeId, String resourceRoleId, 
            String roleId) {
        NotificationEntry result = new NotificationEntry(scheme, type,
                resourceTypeId, resourceRoleId, roleId);

        getSession().save(result);
        scheme.addNotificationEntry(result);
        return result;
    }
    
    /**
     * Deletes the row and then drops the entry from its scheme's list, so later sends in the same
     * session skip it.
     */
    public void deleteNotificationEntry(NotificationEntry notificationEntry) {
        getSession().delete(notificationEntry);
        notificationEntry.getNotificationScheme().removeNotificationEntry(notificationEntry);
    }
    
    /**
     * Entries are removed from the scheme's list as they are deleted, so the loaded scheme holds
     * no deleted entries when it is itself deleted.
     */
    private void deleteNotificationEntriesForScheme(NotificationScheme notificationScheme) {
        Criteria criteria = getSession().createCriteria(NotificationEntry.class);
        criteria.add(Restrictions.eq("notificationScheme", notificationScheme));
        List<NotificationEntry> entries = criteria.list();
        for (NotificationEntry entry : entries) {
            getSession().delete(entry);
            entry.getNotificationScheme().removeNotificationEntry(entry);
        }
    }
}
