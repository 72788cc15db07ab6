/*
 * Creates, looks up, lists and deletes generic process requests through the Hibernate session that
 * the base factory supplies. Single lookups go through the base factory's id helpers, with or
 * without the security check, while listings build Criteria or HQL queries directly on
 * ProcessRequest. Deletion passes the ids to the shared base routine tagged as generic requests,
 * so the base factory decides which dependent rows go with them.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.ds.subsys.deploy.runtime.AbstractProcessRequest;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

/**
 * Factory for generic process requests
 */
public class ProcessRequestFactory extends ProcessRequestBaseFactory {
    private static final Logger log = Logger.getLogger(ProcessRequestFactory.class);

    /**
     * Both collaborators go straight to the base factory; this class holds no state of its own
     * beyond the logger.
     */
    public ProcessRequestFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Create a ProcessRequest for running a process on a specific resource
     * with a given propertyContext and parent request
     */
    public ProcessRequest createProcessRequest(
            SecuredPersistentProcess process,
            Resource resource,
            PropertyContext context,
            AbstractProcessRequest parentRequest) {
        // The request is saved in the current session right away, so it is persistent when
        // returned; the row reaches the database when the surrounding transaction flushes.
        ProcessRequest result = new ProcessRequest(process, resource, context, parentRequest);
        getSession().save(result);
        return result;
    }

    /**
     * Get process request without security principal restraints.
     */
    public ProcessRequest getProcessRequestWithoutSecurity(UUID publicId) {
        return getEntityForIdWithoutSecurity(ProcessRequest.class, publicId, ProcessRequest.class.getSimpleName());
    }

    /**
     * Get a ProcessRequest object with the given id.
     */
    public ProcessRequest getProcessRequest(UUID publicId) {
        // Secured counterpart of getProcessRequestWithoutSecurity; both pass the base helper the
        // same class and simple-name label.
        return getEntityForId(ProcessRequest.class, publicId, ProcessRequest.class.getSimpleName());
    }

    /**
     * Get process request objects for the given process.
     */
    public List<ProcessRequest> getProcessRequestsForProcess(SecuredPersistentProcess process) {
        Criteria criteria = getSession().createCriteria(ProcessRequest.class);
        // Matches on the persisted path of the process, so every request run for that path is
        // returned, with no limit on the size of the list.
        criteria.add(Restrictions.eq("processPath", process.getPersistenceData().getPath()));
        // always sort with most recent requests first
        criteria.addOrder(Order.desc("submittedTime"));
        return criteria.list();
    }

    public WorkflowMetadata getMetadataForTraceId(UUID traceId) {
        // Loads by primary key; Hibernate's get returns null when no metadata row has that trace
        // id.
        return getSession().get(WorkflowMetadata.class, traceId);
    }

    public void deleteProcessRequests(List<UUID> requests) {
        // Tags the ids as generic requests for the shared deletion routine.
        deleteProcessRequestsBase(requests, ProcessRequestType.GENERIC_PROCESS_REQUEST);
    }

    public void deleteProcessRequest(UUID requestId) {
        // Wraps the single id in an immutable one-element list and reuses the batch path.
        deleteProcessRequests(Collections.singletonList(requestId));
    }

    /**
     * Find generic ProcessRequest records between a start date (inclusive) and end date (exclusive)
     * in groups of 100, beginning at the {@code startIndex} position
     *
     * @param dateFrom    Start date to query from, inclusive
     * @param dateTo      End date to query to, exclusive
     * @param startIndex  Position index to begin retrieving records at, to support batch querying
     * @return            Matching process requests
     */
    public List<ProcessRequest> getProcessRequests(long dateFrom, long dateTo, int startIndex) {
        List<ProcessRequest> result = new ArrayList<>();

        // Orders ascending by submit time so that consecutive pages follow submission order and
        // startIndex offsets stay stable between calls.
        String hql = "select pr from ProcessRequest pr where" +
            "   submittedTime >= :startTime and" +
            "   submittedTime < :endTime and" +
            "   processPath like :genericProcessPath" +
            " order by submittedTime";

        Query<ProcessRequest> q = getSession().createQuery(hql, ProcessRequest.class);
        // Paging example: startIndex 200 skips the first 200 matches and returns up to the next
        // 100; a result shorter than 100 means the date window is used up.
        q.setFirstResult(startIndex);
        q.setMaxResults(100);
        q.setParameter("startTime", dateFrom);
        q.setParameter("endTime", dateTo);
        // The LIKE pattern matches any process path that begins with processes/, which is how this
        // query keeps only generic requests.
        q.setParameter("genericProcessPath", "processes/%");
        // Copies the results into a new ArrayList, so the caller gets a modifiable list.
        result.addAll(q.list());

        return result;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

}
