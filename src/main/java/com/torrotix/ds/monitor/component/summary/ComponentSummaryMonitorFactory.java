/*
 * Counts components by status with HQL queries on the current Hibernate session, and every query
 * excludes ghosted rows by requiring ghostedDate = 0. Each method builds its query, sets MANUAL
 * flush mode, reads the single count row and returns it as a long. The categories overlap and need
 * not add up to the total. OK requires versions, no integration failure and at least one
 * application. A component with versions but no application is therefore in neither the OK count
 * nor the no-version count.
 */
package com.torrotix.ds.monitor.component.summary;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import org.hibernate.FlushMode;
import org.hibernate.query.Query;

public class ComponentSummaryMonitorFactory extends DatabaseFactory {
    public ComponentSummaryMonitorFactory(SecurityResourceFactory secFactory, TeamFactory teamFactory) {
        super(secFactory, teamFactory);
    }

    public long getTotalComponentCount() {
        String queryString = "select count(comp.id) "
                + " from Component comp"
                + " where comp.ghostedDate = 0";
        Query<Number> query = getSession().createQuery(queryString, Number.class);
        // MANUAL flush mode keeps Hibernate from flushing pending session changes before this
        // read-only count runs, so unflushed edits in the same session are not reflected.
        query.setHibernateFlushMode(FlushMode.MANUAL);
        Number result = query.uniqueResult();
        // A count aggregate always yields exactly one row, so uniqueResult returns a number here,
        // and it is zero when nothing matches.
        return result.longValue();
    }

    public long getImportFailedComponentCount() {
        String queryString = "select count(comp.id)"
                + " from Component comp"
                + " where comp.integrationFailed = true"
                + " and comp.ghostedDate = 0";
        Query<Number> query = getSession().createQuery(queryString, Number.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        Number result = query.uniqueResult();
        return result.longValue();
    }

    public long getNoVersionComponentCount() {
        String queryString = "select count(comp.id)"
                + " from Component comp"
                + " where comp.id not in ("
                   + "select ver.component.id "
                   + "from Version ver "
                   + "group by ver.component.id)"
                + " and comp.ghostedDate = 0";
        Query<Number> query = getSession().createQuery(queryString, Number.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        Number result = query.uniqueResult();
        return result.longValue();
    }

    public long getImportingComponentCount() {
        String queryString = "select count(comp.id)"
                + " from Component comp"
                + " where comp.id in ("
                    + "select scer.componentId "
                    + "from SourceConfigExecutionRecord scer "
                    + "where scer.status = :status "
                    + "group by scer.componentId)"
                + " and comp.ghostedDate = 0";

        Query<Number> query = getSession().createQuery(queryString, Number.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        // Only records still in EXECUTING status qualify, and a component with several executing
        // records is counted once because the outer count runs over comp.id.
        query.setParameter("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING);

        Number result = query.uniqueResult();
        return result.longValue();
    }

    public long getOKComponentCount() {
        String queryString = "select count(comp.id)"
                + " from Component comp"
                + " where comp.id in ("
                    + "select ver.component.id "
                    + "from Version ver "
                    + "group by ver.component.id)"
                + " and comp.integrationFailed = false"
                + " and comp.applications IS NOT EMPTY"
                + " and comp.ghostedDate = 0";

        Query<Number> query = getSession().createQuery(queryString, Number.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        Number result = query.uniqueResult();
        return result.longValue();
    }
}
