/*
 * Hibernate-backed queries and deletes for application process requests. Reads use Criteria, page
 * or count results, and restrict environment and application ids to those matched by detached
 * subqueries. Deletion is ordered: child component process requests go first through the injected
 * ComponentProcessRequestFactory, then the transaction is committed. Next, version selectors,
 * version mappings and stack execution records are removed in chunks of 500 ids, and the shared
 * base rows are removed last. repeatApplicationProcessRequest checks read access and the role
 * needed to execute before it submits a new request through DeployService.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.pattern.automation.StackExecutionRecordFactory;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestBuilder;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Role;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.query.Query;

public class ApplicationProcessRequestFactory extends ProcessRequestBaseFactory {

    private static final Logger log = Logger.getLogger(ApplicationProcessRequestFactory.class);
    
    /**
     * HQL bulk delete; the named parameter is bound to a list of at most 500 ids per call.
     */
    private String versionSelectorQueryString = "delete VersionSelector where request.id in (:requests)";
    
    private String requestVersionMappingQueryString = "delete RequestVersionMapping where request.id in (:requests)";
    
    /** Injected dependency */
    private final ComponentProcessRequestFactory componentProcessRequestFactory;
    /** Injected dependency */
    private final StackExecutionRecordFactory stackExecutionRecordFactory;
    /** Injected dependency */
    private final RoleFactory roleFactory;
    
    public ApplicationProcessRequestFactory(
            SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory,
            ComponentProcessRequestFactory componentProcessRequestFactory,
            StackExecutionRecordFactory stackExecutionRecordFactory,
            RoleFactory roleFactory) {
        
        super(securityResourceFactory, teamFactory);
        this.componentProcessRequestFactory = componentProcessRequestFactory;
        // Calling getClass on a null argument throws NullPointerException, so a missing dependency
        // fails at construction rather than at first use.
        componentProcessRequestFactory.getClass();
        
        this.stackExecutionRecordFactory = stackExecutionRecordFactory;
        stackExecutionRecordFactory.getClass();
        
        this.roleFactory = roleFactory;
        roleFactory.getClass();
    }
    
    /**
     * Gets the number of application process requests filtered only by submittedTime
     * @param startTime
     * - The start time of the period used in the query
     * @return
     */
    public long getApplicationProcessRequestCount(long startTime) {
        Criteria criteria = generateCriteria(ApplicationProcessRequest.class);
        // A startTime of zero or below counts every request, with no time filter.
        if (startTime > 0) {
            criteria.add(Restrictions.gt("submittedTime", startTime));
        }
        criteria.setProjection(Projections.rowCount());
        // rowCount yields a Long for the whole filtered table; the unique result is unboxed here.
        return ((Long) criteria.uniqueResult()).longValue();
    }
    
    /**
     * Gets all of the application process requests where the requests submit time is greater 
     * than the parameter. If useExecutionTime is set to true, it will return all of the requests 
     * with a start time greater than the parameter.
     */
    @SuppressWarnings("unchecked") 
    public List<ApplicationProcessRequest> getApplicationProcessRequests(
            long submittedTime, int startIndex, boolean useExecutionTime) {
        
        List<ApplicationProcessRequest> result = new ArrayList<>();
        try {                
            Criteria criteria = generateCriteria(ApplicationProcessRequest.class);
            DetachedCriteria environmentCriteria = generateDetachedCriteria(Environment.class);
            environmentCriteria.setProjection(Projections.property("id"));
            DetachedCriteria applicationCriteria = generateDetachedCriteria(Application.class);
            applicationCriteria.setProjection(Projections.property("id"));

            if (useExecutionTime) {
                // Joins the request metadata under alias m so that filtering and ordering use its
                // startTime instead of submittedTime.
                criteria.createCriteria("metadata", "m");
                criteria.add(Restrictions.gt("m.startTime", submittedTime));
                criteria.addOrder(Order.asc("m.startTime"));
            }
            else {
                criteria.add(Restrictions.gt("submittedTime", submittedTime));
                criteria.addOrder(Order.asc("submittedTime"));
            }
            // Keeps only requests whose environment and application ids are both among the ids
            // selected by the two detached criteria.
            criteria.add(Restrictions.and(
                    Subqueries.propertyIn("environment.id", environmentCriteria),
                    Subqueries.propertyIn("application.id", applicationCriteria)));
            // One page holds at most 100 rows starting at startIndex; callers advance startIndex
            // by the page size to read further.
            criteria.setFirstResult(startIndex);
            criteria.setMaxResults(100);
            result.addAll(criteria.list());
        }
        catch (Exception ex) {
            // Any failure is logged and rethrown, so the caller does not take it for the last page.
            log.error("Caught an exception while trying to get Application Process Requests.", ex);
            throw new RuntimeException("Failed to get Application Process Requests.", ex);
        }
        
        return result;
    }

    public void deleteApplicationProcessRequests(List<UUID> requestIds) {
        if (log.isTraceEnabled()) {
            log.trace("Deleting application process requests: " + requestIds);
        }
        
        // The ids are processed in sublists to bound the number of values in each IN clause
        
        List<UUID> componentRequests = getChildComponentProcessRequests(requestIds);
        // deleteComponentProcessRequests() will also do deleteProcessRequestsBase()
        componentProcessRequestFactory.deleteComponentProcessRequests(componentRequests);
        
        // commit and begin a new transaction before the deletes below
        TxManager txman = UDTxManagerLookup.get();
        // Ends the transaction holding the component-request deletes, so the following bulk
        // deletes run in a fresh one.
        txman.commitAndBegin();
        
        // Reassigning the local variable leaves the caller's reference alone, but each subList is
        // a view of requestIds, so that list must not change structurally during the loop.
        List<UUID> aprIds = requestIds;
        while (!aprIds.isEmpty()) {
            // Takes the next chunk of up to 500 ids. For 1,234 ids, the loop runs with 500, 500
            // and then 234.
            final int split = Math.min(aprIds.size(), ServerConstants.MAX_LIST_QUERY);
            List<UUID> aprIdSubList = aprIds.subList(0, split);
            aprIds = aprIds.subList(split, aprIds.size());
            
            Query<?> versionSelectorQuery = getSession().createQuery(versionSelectorQueryString);
            versionSelectorQuery.setParameterList("requests", aprIdSubList);
            versionSelectorQuery.executeUpdate();
            
            Query<?> requestVersionMappingQuery = getSession().createQuery(requestVersionMappingQueryString);
            requestVersionMappingQuery.setParameterList("requests", aprIdSubList);
            requestVersionMappingQuery.executeUpdate();
            
            // Called once per chunk, with the same ids as the two deletes above.
            stackExecutionRecordFactory.deleteRecordsForApplicationProcessRequests(aprIdSubList);
        }
        
        // call base last
        deleteProcessRequestsBase(requestIds, ProcessRequestType.APPLICATION_PROCESS_REQUEST);
    }
    
    @SuppressWarnings("unchecked")
    public List<UUID> getChildComponentProcessRequests(List<UUID> aprIds) {
        List<UUID> result = new ArrayList<>();
        
        // Chunks at 500 ids as deleteApplicationProcessRequests does; an empty input list runs no
        // query and returns an empty list.
        while (!aprIds.isEmpty()) {
            final int split = Math.min(aprIds.size(), ServerConstants.MAX_LIST_QUERY);
            List<UUID> aprIdSubList = aprIds.subList(0, split);
            aprIds = aprIds.subList(split, aprIds.size());
            
            // Returns only the ids of component requests whose parentRequest is in the chunk, not
            // the entities themselves.
            Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
            criteria.add(Restrictions.in("parentRequest.id", aprIdSubList));
            criteria.setProjection(Projections.property("id"));
            result.addAll(criteria.list());
        }
        
        return result;
    }
    
    /**
     * Submits a new request built by the passed-in builder, and returns a JSONObject
     * with the new ProcessRequest ID.
     */
    public JSONObject repeatApplicationProcessRequest(ApplicationProcessRequest request,
            ApplicationProcessRequestBuilder builder) throws CalendarEntryOnBlackoutException,
            JSONException {
        ApplicationProcess applicationProcess = builder.getApplicationProcess();
        Environment environment = request.getEnvironment();
        // Read access is asserted on the original request before the execute-role check below.
        request.assertRead();
        if (!applicationProcess.userCanExecute(environment)) {
            // A null role means the id stored on the process no longer resolves, which gets its
            // own message asking for the configuration to be updated.
            Role requiredRole = roleFactory.getRoleById(applicationProcess.getRequiredRoleId());
            if (requiredRole == null) {
                throw new TranslatableException("The required role for the application process " +
                        "%s has been deleted. The process configuration must be updated before " +
                        "the process can be run.",
                        applicationProcess.getName());
            }
            // The role is looked up again here to put its name into the message; at this point the
            // first lookup has already returned non-null.
            throw new TranslatableException("Running the Application Process: " +
                    "%s requires the Role: %s",
                    applicationProcess.getName(),
                    roleFactory.getRoleById(
                            applicationProcess.getRequiredRoleId()).getName());
        }
        ApplicationProcessRequest newRequest;
        try {
            newRequest = DeployService.getInstance().submitApplicationProcessRequest(builder);
        }
        catch (UCDLicenseException e) {
            // License failures are rethrown with the same message, wrapped as a
            // TranslatableException.
            throw new TranslatableException(e.getMessage(), e);
        }
        catch (SecurityException e) {
            if (log.isDebugEnabled()) {
                log.debug("User had insufficient permissions to execute processes", e);
            }
            // Permission failures become a TranslatableException with HTTP-style status 403; the
            // cause is logged only at debug level.
            throw new TranslatableException("User has insufficient permissions to execute process.", e).setStatus(403);
        }
        JSONObject result = new JSONObject();
        // The response carries only the id of the newly submitted request, under the key
        // requestId.
        result.put("requestId", newRequest.getId());
        return result;
    }
    
    @SuppressWarnings("unchecked")
    public List<ApplicationProcessRequest> getRunningApplicationProcessRequestsWithApprovalsForEnvironment(
            Environment environment) {
        
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.add(Restrictions.eq("environment.id", environment.getId()));
        Conjunction notCompleteResult = Restrictions.conjunction();
        notCompleteResult.add(Restrictions.ne("result", ExecutionResult.SUCCEEDED));
        notCompleteResult.add(Restrictions.ne("result", ExecutionResult.FAULTED));
        notCompleteResult.add(Restrictions.ne("result", ExecutionResult.CANCELED));
        Criterion nullResult = Restrictions.isNull("result");
        // In SQL, ne is never true for a null result, so requests that have no result yet are
        // added back through the isNull branch.
        criteria.add(Restrictions.or(notCompleteResult, nullResult));
        criteria.add(Restrictions.isNotNull("approval"));
        return criteria.list();
    }
    
    @Override
    protected Logger getLog() {
        return log;
    }
}
