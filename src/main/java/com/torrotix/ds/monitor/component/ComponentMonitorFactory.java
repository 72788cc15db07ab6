/*
 * Supplies the queries behind component monitoring: the non-ghosted components and, for one
 * component id, the on-disk size of its newest version, of the version before that, and the
 * average over all its versions. Versions are ordered by creation date. Every query runs with
 * manual flush mode on the inherited session and leaves the transaction to the caller. Absent data
 * comes back as 0.
 */
package com.torrotix.ds.monitor.component;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;
import java.util.UUID;

import org.hibernate.FlushMode;
import org.hibernate.query.Query;

public class ComponentMonitorFactory extends DatabaseFactory {

    public ComponentMonitorFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Fetch all active components
     * @return a list of components
     */
    public List<Component> getComponents() {
        String queryString = "from Component where ghostedDate = 0";
        Query<Component> query = getSession().createQuery(queryString, Component.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        return query.list();
    }

    /**
     * Average artifact version size in bytes for a particular component
     * @param componentId the component id to search for
     * @return the average artifact size
     */
    public long getAverageVersionSizeForComponent(UUID componentId) {
        long result = 0;
        // Unlike the application duration queries, no status filter applies here: every version of
        // the component counts toward the average. avg over no rows gives null, which is returned
        // as 0, and longValue truncates fractions, so 2048.5 becomes 2048.
        String queryString = "select avg(sizeOnDisk) from Version where component.id = :componentId";
        Query<Number> query = getSession().createQuery(queryString, Number.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        query.setParameter("componentId", componentId);
        query.setMaxResults(1);
        Number res = query.uniqueResult();
        if (res != null) {
            result = res.longValue();
        }
        return result;
    }

    /**
     * Latest artifact version size in bytes for a particular component
     * @param componentId the component id to search for
     * @return the latest artifact size
     */
    public long getLatestVersionSizeForComponent(UUID componentId) {
        // Versions come newest first, and the single-row limit keeps uniqueResult from seeing more
        // than one row.
        String queryString = "from Version where component.id = :componentId order by dateCreated DESC";
        Query<Version> query = getSession().createQuery(queryString, Version.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        query.setParameter("componentId", componentId);
        query.setMaxResults(1);
        Version vs = query.uniqueResult();
        if (vs != null) {
            return vs.getSizeOnDisk();
        }
        // A component with no versions yields 0.
        return 0;
    }

    /**
     * Previous artifact version size in bytes for a particular component
     * @param componentId the component id to search for
     * @return the size of the version before the latest one
     */
    public long getPreviousVersionSizeForComponent(UUID componentId) {
        String queryString = "from Version where component.id = :componentId order by dateCreated DESC";
        Query<Version> query = getSession().createQuery(queryString, Version.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        query.setParameter("componentId", componentId);
        // The second row is the version created just before the newest. Versions created on days
        // 1, 2 and 3 come back as [3, 2], and the size of the day-2 version is returned. With one
        // version or none the result is 0.
        query.setMaxResults(2);
        List<Version> vs = query.list();
        if (vs.size() > 1 && vs.get(1) != null) {
            return vs.get(1).getSizeOnDisk();
        }
        return 0;
    }
}
