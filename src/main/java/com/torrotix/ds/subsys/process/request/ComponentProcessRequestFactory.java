/*
 * Hibernate queries for component process requests: paged listings, per-component counts,
 * keyset-paged change feeds, running-request lookups and deletion. Listing queries restrict
 * component and resource ids to those chosen by detached subqueries from generateDetachedCriteria.
 * Deletion simply delegates to deleteProcessRequestsBase with the component request type.
 * ApplicationProcessRequestFactory calls deleteComponentProcessRequests when removing the children
 * of application requests. The two public running-request methods share one private query, which
 * adds an approval filter when asked.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.CprCount;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.query.Query;

public class ComponentProcessRequestFactory extends ProcessRequestBaseFactory {

    private static final Logger log = Logger.getLogger(ComponentProcessRequestFactory.class);
    
    public ComponentProcessRequestFactory(
            SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        
        super(securityResourceFactory, teamFactory);
    }
    
    public void deleteComponentProcessRequests(List<UUID> requestIds) {
        // No per-type cleanup happens here; all row removal is done by the base factory.
        deleteProcessRequestsBase(requestIds, ProcessRequestType.COMPONENT_PROCESS_REQUEST);
    }

    /**
     * Gets the component process requests in a component submitted after submittedAfter
     */
    @SuppressWarnings("unchecked")
    public List<ComponentProcessRequest> getComponentProcessRequests(
            long submittedAfter, Component component) {

        Criteria criteria = generateCriteria(ComponentProcessRequest.class);

        DetachedCriteria componentCriteria = generateDetachedCriteria(Component.class);
        componentCriteria.setProjection(Projections.property("id"));
        DetachedCriteria resourceCriteria = generateDetachedCriteria(Resource.class);
        resourceCriteria.setProjection(Projections.property("id"));

        criteria.add(Restrictions.gt("submittedTime", submittedAfter));
        // Combines an equality on the component entity with the id subqueries below, which add a
        // further restriction.
        criteria.add(Restrictions.eq("component", component));
        criteria.add(Restrictions.and(Subqueries.propertyIn("component.id", componentCriteria),
                                      Subqueries.propertyIn("resource.id", resourceCriteria)));
        criteria.addOrder(Order.asc("submittedTime"));
        // Returns at most 100 rows in ascending submittedTime order; there is no offset, so later
        // pages need a larger submittedAfter.
        criteria.setMaxResults(100);

        return criteria.list();
    }
    
    /**
     * Gets the component process request counts for all components where count > 0.
     * Counts can be bounded by time or include ghosted components.
     * @param submittedTime    Counts process requests submitted at or after this time.
     * @param includeGhosted    Include ghosted components.
     * @return        
     */
    public List<CprCount> getAllComponentProcessRequestCount(long submittedTime, boolean includeGhosted) {
        // HQL constructor expression that builds one CprCount per component from its id, name and
        // request count.
        String select = "select " +
                "  new com.torrotix.ds.subsys.deploy.runtime.CprCount( " +
                "    comp.id, " +
                "    comp.name, " +
                "    count(cpr.id)) ";
        String from   = "from " +
                "  ComponentProcessRequest cpr " +
                "  inner join cpr.component comp ";
        String where = "where " +
                "  cpr.submittedTime >= :time " +
                "  and comp.ghostedDate = 0 ";
        String whereGhosted   = "where " +
                "  cpr.submittedTime >= :time ";
        String groupby = "group by " +
                "  comp.id, " +
                "  comp.name";
        
        final Query<CprCount> q;
        if (includeGhosted) {
            q = getSession().createQuery(select + from + whereGhosted + groupby, CprCount.class);
        } else {
            q = getSession().createQuery(select + from + where + groupby, CprCount.class);
        }
        
        // Unlike most queries here, this bound is inclusive (>=).
        q.setParameter("time", submittedTime);
        return q.list();
    }
    
    /**
     * Gets the component requests modified after the supplied time, ordered by modification
     * time and id. 'afterRequestId' needs to be specified on subsequent calls.
     * @param modifiedAfter
     * @param afterRequestId
     * @param maxResults
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public List<ComponentProcessRequest> getAllComponentProcessRequests(
            long modifiedAfter, UUID afterRequestId, int maxResults) throws Exception {
        
        Criteria crit = generateCriteria(ComponentProcessRequest.class);
        
        DetachedCriteria componentCriteria = generateDetachedCriteria(Component.class);
        componentCriteria.setProjection(Projections.property("id"));
        DetachedCriteria resourceCriteria = generateDetachedCriteria(Resource.class);
        resourceCriteria.setProjection(Projections.property("id"));
        crit.add(Restrictions.and(
                Subqueries.propertyIn("component.id", componentCriteria),
                Subqueries.propertyIn("resource.id", resourceCriteria)));
        
        // With no afterRequestId, this is the first page, and every row strictly after
        // modifiedAfter qualifies.
        if (afterRequestId == null) {
            crit.add(Restrictions.gt("lastModified", modifiedAfter));
        } else {
            // The condition reduces to lastModified > t, or lastModified = t with id >
            // afterRequestId. For example, if a page ended at lastModified 1000 with id X, the
            // next call passes 1000 and X, and rows tied at 1000 after X are not lost.
            crit.add(
                Restrictions.and(
                    Restrictions.ge("lastModified", modifiedAfter),
                    Restrictions.or(
                        Restrictions.gt("lastModified", modifiedAfter),
                        Restrictions.and(
                            Restrictions.ge("lastModified", modifiedAfter),
                            Restrictions.gt("id", afterRequestId)))));
        }
        
        crit.addOrder(Order.asc("lastModified"));
        // The id is a secondary sort key, which makes the order total and matches the id
        // comparison used to resume.
        crit.addOrder(Order.asc("id"));
        
        // A maxResults of zero or below means no row limit.
        if (maxResults > 0) {
            crit.setMaxResults(maxResults);
        }
        
        List<ComponentProcessRequest> result = crit.list();
        return result;
    }
    
    public void deleteComponentProcessRequest(UUID requestId) {
        deleteComponentProcessRequests(Collections.singletonList(requestId));
    }
    
    /**
     * Gets the number of component process requests for a component
     * @param component
     * @param submittedTime
     * @return
     */
    public long getComponentProcessRequestCount(Component component, long submittedTime) {
        // This count uses a plain session criteria rather than generateCriteria, and there are no
        // id subqueries.
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("component", component));
        // A submittedTime of zero or below counts every request for the component.
        if (submittedTime > 0) {
            criteria.add(Restrictions.gt("submittedTime", submittedTime));
        }
        criteria.setProjection(Projections.rowCount());
        return ((Long) criteria.uniqueResult()).longValue();
    }
    
    @SuppressWarnings("unchecked")
    private List<ComponentProcessRequest> getRunningComponentProcessRequestsForEnvironment(
            Environment environment, boolean onlyApprovals) {
        
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("environment.id", environment.getId()));
        Conjunction notCompleteResult = Restrictions.conjunction();
        notCompleteResult.add(Restrictions.ne("result", ExecutionResult.SUCCEEDED));
        notCompleteResult.add(Restrictions.ne("result", ExecutionResult.FAULTED));
        notCompleteResult.add(Restrictions.ne("result", ExecutionResult.CANCELED));
        Criterion nullResult = Restrictions.isNull("result");
        // Null results are matched explicitly because the ne comparisons above never match a null
        // column.
        criteria.add(Restrictions.or(notCompleteResult, nullResult));
        if (onlyApprovals) {
            // When onlyApprovals is true, only requests that have an approval attached are
            // returned.
            criteria.add(Restrictions.isNotNull("approval"));
        }
        return criteria.list();
    }
    
    public List<ComponentProcessRequest> getRunningComponentProcessRequestsForEnvironment(
            Environment environment) {
        return getRunningComponentProcessRequestsForEnvironment(environment, false);
    }
    
    public List<ComponentProcessRequest> getRunningComponentProcessRequestsWithApprovalsForEnvironment(
            Environment environment) {
        return getRunningComponentProcessRequestsForEnvironment(environment, true);
    }
    
    @Override
    protected Logger getLog() {
        return log;
    }
}
