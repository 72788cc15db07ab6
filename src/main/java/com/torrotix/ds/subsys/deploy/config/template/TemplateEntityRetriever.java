/*
 * Fetches the database entities attached to a versioned template, filtered by templateId and
 * ghostedDate. TemplateRetriever supplies the template, and its version count decides which pinned
 * versions match. Both public queries build on the same base criteria.
 */
package com.torrotix.ds.subsys.deploy.config.template;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.SecuredAbstractPersistent;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;

public class TemplateEntityRetriever<T extends SecuredAbstractPersistent, E extends SecuredAbstractEntity> {

    private final Class<E> entityType;
    private final DatabaseFactory databaseFactory;

    public TemplateEntityRetriever(Class<E> entityType, DatabaseFactory dbFactory) {
        this.entityType = entityType;
        this.databaseFactory = dbFactory;
    }

    /**
     * For a template with versionCount 3, this returns entities whose templateVersion is -1 or 3.
     * If the template is not found, it returns an immutable empty list and runs no query.
     */
    public List<E> getEntitiesForLatestOrMostRecentTemplate(
            TemplateRetriever<T> templateRetriever, UUID templateId) {
        T template = templateRetriever.getTemplateById(templateId);
        List<E> result;
        if (template == null) {
            result = Collections.emptyList();
        } else {
            PersistenceData persistenceData = template.getPersistenceData();
            int versionCount = persistenceData.getVersionCount();
            Criteria criteria = getNonGhostedTemplateIdCriteria(templateId);
            SimpleExpression alwaysLatest = Restrictions.eq("templateVersion", -1);
            SimpleExpression mostRecent = Restrictions.eq("templateVersion", versionCount);
            criteria.add(Restrictions.or(alwaysLatest, mostRecent));
            result = criteria.list();
        }
        return result;
    }

    public List<E> getEntitiesForLatestTemplate(UUID templateId) {
        Criteria criteria = getNonGhostedTemplateIdCriteria(templateId);
        // Only entities pinned to -1 match, so entities tied to a specific version number are
        // excluded.
        criteria.add(Restrictions.eq("templateVersion", -1));
        return criteria.list();
    }

    private Criteria getNonGhostedTemplateIdCriteria(UUID templateId) {
        Criteria criteria = databaseFactory.generateCriteria(entityType);
        // Every query keeps only rows whose ghostedDate is 0 and whose templateId matches.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("templateId", templateId));
        return criteria;
    }

}
