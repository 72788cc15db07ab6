/*
 * Runs read-only Hibernate queries that feed the application monitors: the list of non-ghosted
 * applications and, for one application id, the latest, second-latest and average successful
 * deployment duration. Each method uses the session supplied by the DatabaseFactory base class and
 * sets manual flush mode, so pending session changes are not flushed before the query runs.
 * Callers supply the surrounding transaction, as the runner does when it lists applications.
 * Missing data is reported as 0 rather than null.
 */
package com.torrotix.ds.monitor.application;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;
import java.util.UUID;

import org.hibernate.FlushMode;
import org.hibernate.query.Query;

public class ApplicationMonitorFactory extends DatabaseFactory {

    public ApplicationMonitorFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Return a list of active applications
     * @return the applications that are not ghosted
     */
    public List<Application> getApplications() {
        String queryString = "from Application where ghostedDate = 0";
        Query<Application> query = getSession().createQuery(queryString, Application.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        return query.list();
    }

    /**
     * Duration of the latest successful deployment of an application
     */
    public long getLatestDeploymentDurationForApplication(UUID appId) {
        // Only SUCCEEDED requests count, ordered newest submission first, so the first row is the
        // latest success.
        String queryString =
                "from ApplicationProcessRequest where result = :result " +
                "and application.id = :applicationId " +
                "order by submittedTime DESC";
        Query<ApplicationProcessRequest> query =
            getSession().createQuery(queryString, ApplicationProcessRequest.class);
        query.setParameter("applicationId", appId);
        query.setParameter("result", ExecutionResult.SUCCEEDED);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        // Limiting to one row lets uniqueResult return the newest match instead of failing because
        // several rows match.
        query.setMaxResults(1);
        ApplicationProcessRequest apr = query.uniqueResult();
        if (apr != null) {
            return apr.getDurationInMillis();
        }
        // An application with no successful request yields 0.
        return 0;
    }

    /**
     * Duration of the successful deployment before the latest one of an application
     */
    public long getPreviousDeploymentDurationForApplication(UUID appId) {
        String queryString =
                "from ApplicationProcessRequest where result = :result " +
                "and application.id = :applicationId " +
                "order by submittedTime DESC";
        Query<ApplicationProcessRequest> query =
            getSession().createQuery(queryString, ApplicationProcessRequest.class);
        query.setParameter("applicationId", appId);
        query.setParameter("result", ExecutionResult.SUCCEEDED);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        // Two rows are enough to reach the second-newest success. For example, successes submitted
        // at times 10, 20 and 30 come back as [30, 20], and the duration of the request at 20 is
        // returned.
        query.setMaxResults(2);
        List<ApplicationProcessRequest> apr = query.list();
        if (apr.size() > 1 && apr.get(1) != null) {
            return apr.get(1).getDurationInMillis();
        }
        // With fewer than two successful requests the result is 0.
        return 0;
    }

    /**
     * Average successful deployment duration for an application
     */
    public long getAverageDeploymentDurationForApplication(UUID appId) {
        // Averages the duration held in each request's joined metadata, counting only entries
        // whose result is SUCCEEDED and whose status is CLOSED, for the one application id.
        String queryString = "select avg(wm.duration) from ApplicationProcessRequest apr " +
                             "inner join apr.metadata wm " +
                             "where apr.metadata = wm.workflowTraceId " +
                             "and wm.result = :result and wm.status = :status " +
                             "and apr.application.id = :applicationId";
        Query<Number> query = getSession().createQuery(queryString, Number.class);
        query.setHibernateFlushMode(FlushMode.MANUAL);
        query.setParameter("applicationId", appId);
        query.setParameter("result", ExecutionResult.SUCCEEDED);
        query.setParameter("status", ExecutionStatus.CLOSED);
        query.setMaxResults(1);
        // avg over no matching rows returns null, which is mapped to 0 below. Otherwise longValue
        // drops any fraction, so an average of 1500.75 ms becomes 1500.
        Number apr = query.uniqueResult();
        if (apr != null) {
            return apr.longValue();
        }
        return 0;
    }

}
