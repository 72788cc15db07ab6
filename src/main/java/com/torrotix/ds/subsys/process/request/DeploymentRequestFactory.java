/*
 * Finds and deletes finished deployment requests, root component process requests and root generic
 * process requests to clean up history. The query methods pick request IDs in one of two ways: by
 * age, measured against each environment's retention settings, or because their environment has
 * been deleted. A caller then passes each ID to the matching delete method. Deletion first removes
 * inventory entries by request ID with bulk HQL. It then hands the request and its children to the
 * injected application, component or generic process request factories. All work runs in the
 * session from getSession().
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineFactory;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

/**
 * Point of access for DeploymentRequest persistence
 */
public class DeploymentRequestFactory extends DatabaseFactory {
    /**
     * Used only to detach a deployment request from its pipeline before the request's rows are
     * removed.
     */
    private final PipelineFactory pipelineFactory;
    /**
     * Loads request entities by ID so each delete method can tell whether the row still exists
     * before it delegates.
     */
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final ApplicationProcessRequestFactory applicationProcessRequestFactory;
    private final ComponentProcessRequestFactory componentProcessRequestFactory;
    private final ProcessRequestFactory processRequestFactory;

    /**
     * Every collaborator is required, and a null argument ends construction with
     * NullPointerException.
     */
    public DeploymentRequestFactory(
        SecurityResourceFactory securityResourceFactory,
        TeamFactory teamFactory,
        PipelineFactory pipelineFactory,
        DeployRuntimeFactory deployRuntimeFactory,
        ApplicationProcessRequestFactory applicationProcessRequestFactory,
        ComponentProcessRequestFactory componentProcessRequestFactory,
        ProcessRequestFactory processRequestFactory) {
        super(securityResourceFactory, teamFactory);
        
        this.pipelineFactory = pipelineFactory;
        Objects.requireNonNull(pipelineFactory);

        this.deployRuntimeFactory = deployRuntimeFactory;
        Objects.requireNonNull(this.deployRuntimeFactory);

        this.applicationProcessRequestFactory = applicationProcessRequestFactory;
        Objects.requireNonNull(this.applicationProcessRequestFactory);

        this.componentProcessRequestFactory = componentProcessRequestFactory;
        Objects.requireNonNull(this.componentProcessRequestFactory);

        this.processRequestFactory = processRequestFactory;
        Objects.requireNonNull(this.processRequestFactory);
    }

    /**
     * @param defaultDate
     *            detected deployments older than this date are queued for
     *            deletion (if null, the epoch is used)
     * @return the IDs of deployments that have both the Enable Process History
     *         Cleanup option enabled and whose scheduled dates are considered
     *         older than the history days to keep space allowed in their
     *         environments. Deployments whose environments use the system
     *         default days are also queued for deletion, if their scheduled
     *         dates are older than the specified default date
     */
    public List<UUID> getRequestIdsToCleanupOlderThan(Date defaultDate) {
        // A deployment request is kept if any live inventory entry (ghostedDate = 0) of the four
        // kinds points at it. It is also kept if any of its application process requests is in an
        // environment that still wants it. An environment wants it when cleanup is off, when it
        // uses custom days and the scheduled time plus historyDaysToKeep days is still after now,
        // or when it uses the system default and the request was scheduled after defaultDate.
        // Example: 30 days is 30*24*60*60*1000 = 2,592,000,000 ms, so a request scheduled at T is
        // kept until now reaches T + 2,592,000,000. A request with no application process requests
        // passes the last test vacuously.
        String queryString = "select distinct dr.id from DeploymentRequest dr where not exists     " +
                "(select 1 from DesiredInventoryEntry di     " +
                "where dr.id = di.requestId and di.ghostedDate = 0) and not exists     " +
                "(select 1 from ResourceInventoryEntry ri     " +
                "where dr.id = ri.requestId and ri.ghostedDate = 0) and not exists     " +
                "(select 1 from ResourceConfigInventoryEntry rci     " +
                "where dr.id = rci.requestId and rci.ghostedDate = 0) and not exists     " +
                "(select 1 from EnvironmentPropertyInventoryEntry epi     " +
                "where dr.id = epi.requestId and epi.ghostedDate = 0) and not exists     " +
                "(select 1 from ApplicationProcessRequest apr, CalendarEntry cal, Environment env         " +
                "where apr.environment = env and            " +
                "apr.calendarEntry = cal and            " +
                "dr = apr.deploymentRequest and            " +
                "(                 (env.enableProcessHistoryCleanup = true and env.useSystemDefaultDays = false and                     " +
                "cal.scheduledDate + (env.historyDaysToKeep * 24 * 60 * 60 * 1000) >                        " +
                ":currentDate)                or env.enableProcessHistoryCleanup = false                " +
                "or ((env.enableProcessHistoryCleanup = true and env.useSystemDefaultDays = true)                    " +
                "and (cal.scheduledDate > :defaultDate))            )    )";
        // Both date parameters are bound there as epoch milliseconds.
        return getAnyRequestIdsToCleanupOlderThan(defaultDate, queryString);
    }

    /**
    * @param defaultDate
    *            detected deployments older than this date are queued for
    *            deletion (if null, the epoch is used)
    * @return the IDs of root comp process requests that have both the Enable Process History
    *         Cleanup option enabled and whose scheduled dates are considered
    *         older than the history days to keep space allowed in their
    *         environments. Requests whose environments use the system
    *         default days are also queued for deletion, if their scheduled
    *         dates are older than the specified default date
    */
    public List<UUID> getCompRequestIdsToCleanupOlderThan(Date defaultDate) {
        // Applies the same retention test as the deployment query, but to component process
        // requests with no parent. Only resource and resource config inventory can block deletion.
        // The environment and calendar entry tested are those of the component request itself.
        String queryString = "select distinct cpr.id from ComponentProcessRequest cpr where cpr.parentRequest = null and not exists     " +
                "(select 1 from ResourceInventoryEntry ri     " +
                "where cpr.id = ri.requestId and ri.ghostedDate = 0) and not exists     " +
                "(select 1 from ResourceConfigInventoryEntry rci     " +
                "where cpr.id = rci.requestId and rci.ghostedDate = 0) and not exists     " +
                "(select 1 from CalendarEntry cal, Environment env         " +
                "where cpr.environment = env and            " +
                "cpr.calendarEntry = cal and            " +
                "(                 (env.enableProcessHistoryCleanup = true and env.useSystemDefaultDays = false and                     " +
                "cal.scheduledDate + (env.historyDaysToKeep * 24 * 60 * 60 * 1000) >                        " +
                ":currentDate)                or env.enableProcessHistoryCleanup = false                " +
                "or ((env.enableProcessHistoryCleanup = true and env.useSystemDefaultDays = true)                    " +
                "and (cal.scheduledDate > :defaultDate))            )    )";
        return getAnyRequestIdsToCleanupOlderThan(defaultDate, queryString);
    }

   /**
    * @param keepDate
    *            requests which ended after this date are protected from deletion.
    *            If null, the epoch is used
    * @return the IDs of all root generic process requests which ended before keepDate
    */
   public List<UUID> getGenericRequestIdsToCleanupOlderThan(Date keepDate) {
      // Only root requests qualify, so all three parent references must be null. There is no
      // per-environment retention here; the single cutoff is the end time held in the request's
      // workflow metadata.
      String queryString = "select distinct pr.id from "
               + "    ProcessRequest pr where "
               + "    pr.parentApplicationRequest is null "
               + "    and pr.parentComponentRequest is null "
               + "    and pr.parentGenericRequest is null "
               + "    and pr.metadata.endTime < :defaultDate ";
      // A null keepDate becomes the epoch, so only end times below 0 would match.
      if (keepDate == null) {
         keepDate = new Date(0);
      }
      Query<UUID> query = getSession().createQuery(queryString, UUID.class);
      // The cutoff is bound as epoch milliseconds through getDefaultDateTime, so overriding that
      // method also changes this cutoff.
      query.setParameter("defaultDate", getDefaultDateTime(keepDate));
      return query.list();
   }

   /**
    * Shared runner for the two retention queries. Both :currentDate and :defaultDate are always
    * bound, so the query string has to declare both. A null defaultDate becomes the epoch, which
    * makes the system-default branch keep every request scheduled after time 0.
    */
   private List<UUID> getAnyRequestIdsToCleanupOlderThan(Date defaultDate, String queryString) {
      if (defaultDate == null) {
         defaultDate = new Date(0);
      }

      Query<UUID> query = getSession().createQuery(queryString, UUID.class);
      query.setParameter("currentDate", getCurrentDateTime());
      query.setParameter("defaultDate", getDefaultDateTime(defaultDate));

      return query.list();
   }

    /**
     * @return the current date time
     */
    protected long getCurrentDateTime() {
        // The time is read fresh on every query run, and because the method is protected it can be
        // overridden to supply a fixed clock.
        return new Date().getTime();
    }

   /**
    * @param defaultDate a {@code Date} to compare
    * @return given {@code defaultDate} as a long
    */
    protected long getDefaultDateTime(Date defaultDate) {
       // Throws NullPointerException on null, which is why both callers replace null with the
       // epoch first.
       return defaultDate.getTime();
    }

    /**
     * @return the IDs of deployments the environment of which is deleted
     */
    public List<UUID> getRequestIdsFromDeletedEnvs() {
        // Picks deployment requests that have no application process request in a live environment
        // (ghostedDate = 0). This also picks requests with no application process requests at all.
        String queryString = "select distinct dr.id from DeploymentRequest dr where not exists     " +
                "(select 1 from ApplicationProcessRequest apr, Environment env         " +
                "where apr.environment = env and            " +
                "dr = apr.deploymentRequest and            " +
                "env.ghostedDate = 0    )";
        Query<UUID> query = getSession().createQuery(queryString, UUID.class);
        return query.list();
    }

    /**
     * @return the IDs of root comp process requests the environment of which is deleted
     */
    public List<UUID> getCompRequestIdsFromDeletedEnvs() {
        // The inner join drops component requests that have no environment, so only root requests
        // whose environment has a nonzero ghostedDate come back.
        String queryString = "select distinct cpr.id from ComponentProcessRequest cpr join cpr.environment as env where cpr.parentRequest = null and env.ghostedDate != 0";
        Query<UUID> query = getSession().createQuery(queryString, UUID.class);
        return query.list();
    }

    /**
     * Deletes a deployment request given its ID.
     * @param deploymentRequestId the ID of the deployment request to be deleted
     */
    public void deleteDeploymentRequest(UUID deploymentRequestId) {
       // INVENTORY_TYPE is a marker token spliced into the template and then replaced by each
       // entity class name, so one template yields four bulk deletes.
       String INVENTORY_TYPE = "INVENTORY_TYPE_STRING";
        String deleteInventoryQueryString = "delete " + INVENTORY_TYPE + " where requestId = :deploymentRequestId";
        String[] inventoryTypes = {
           DesiredInventoryEntry.class.getName(), 
           ResourceInventoryEntry.class.getName(), 
           ResourceConfigInventoryEntry.class.getName(), 
           EnvironmentPropertyInventoryEntry.class.getName(),
        };

        //  Loop through all the inventory entity types, constructing a bulk delete query for each and firing it.
        for (String inventoryType : inventoryTypes) {
            String inventoryQueryString = deleteInventoryQueryString.replace(INVENTORY_TYPE, inventoryType);
            Query<?> inventoryQuery = getSession().createQuery(inventoryQueryString);
            // The request ID is bound as a string through toString(), matching how requestId is
            // compared in these inventory entities.
            inventoryQuery.setParameter("deploymentRequestId", deploymentRequestId.toString());
            // A bulk HQL delete goes straight to the database without loading the entries or
            // applying session-level cascades.
            inventoryQuery.executeUpdate();
           }

        // delete from the pipeline the deployment request
        DeploymentRequest request = deployRuntimeFactory.getDeploymentRequest(deploymentRequestId);
        // The request is detached from its pipeline before any of its rows are deleted.
        pipelineFactory.unsetPipelineProcessRequest(request);

        if (request != null) {
           // Application process requests reference the deployment request through
           // deploymentRequest, so they are deleted first. Otherwise removing the request would
           // leave them pointing at a missing row.
           List<UUID> appRequestIds = getApplicationProcessRequestsForDeploymentRequest(request);

           applicationProcessRequestFactory.deleteApplicationProcessRequests(appRequestIds);

           getSession().delete(request);
        }
        else {
           // When the entity could not be loaded, this bulk delete removes the row by ID only if
           // no application process request still refers to it; a referenced row is left in place.
           String queryString = "delete from DeploymentRequest dr where dr.id = :requestId "
                 + "  and not exists "
                 + "       (select 1 from ApplicationProcessRequest "
                 + "       where deploymentRequest = :requestId)";
           Query<?> query = getSession().createQuery(queryString);
           query.setParameter("requestId", deploymentRequestId);

           // note that there's no need for chunking here; this method processes one request at a time
           query.executeUpdate();         
        }
    }

    /**
    * Deletes a comp deployment request given its ID.
    * @param componentProcessRequestId the ID of the root comp deployment request to be deleted
    */
    public void deleteCompDeploymentRequest(UUID componentProcessRequestId) {
        // Uses the same template approach as deleteDeploymentRequest, limited to resource and
        // resource config entries, the only inventory kinds removed for component requests here.
        String INVENTORY_TYPE = "INVENTORY_TYPE_STRING";
         String deleteInventoryQueryString = "delete " + INVENTORY_TYPE + " where requestId = :componentProcessRequestId";
         String[] inventoryTypes = {
            ResourceInventoryEntry.class.getName(), 
            ResourceConfigInventoryEntry.class.getName(),
         };
 
         //  Loop through all the inventory entity types, constructing a bulk delete query for each and firing it.
         for (String inventoryType : inventoryTypes) {
             String inventoryQueryString = deleteInventoryQueryString.replace(INVENTORY_TYPE, inventoryType);
             Query<?> inventoryQuery = getSession().createQuery(inventoryQueryString);
             inventoryQuery.setParameter("componentProcessRequestId", componentProcessRequestId.toString());
             inventoryQuery.executeUpdate();
            }

        ComponentProcessRequest request = deployRuntimeFactory.getComponentProcessRequest(componentProcessRequestId);

        if (request != null) {           
            // Child rows and the request itself are left to ComponentProcessRequestFactory, and
            // nothing happens if the request could not be loaded.
            componentProcessRequestFactory.deleteComponentProcessRequest(componentProcessRequestId);
         }
    }

   /**
    * Deletes a generic process request given its ID.
    * @param genericProcessRequest the ID of the generic process request to be deleted
    */
   public void deleteGenericProcessRequest(UUID genericProcessRequest) {
        // Unlike the other delete methods, this one removes no inventory; a request that cannot be
        // loaded is a no-op, and otherwise ProcessRequestFactory deletes it.
        ProcessRequest request = deployRuntimeFactory.getGenericProcessRequest(genericProcessRequest);

        if (request != null) {
            processRequestFactory.deleteProcessRequest(genericProcessRequest);
        }
    }

    public List<UUID> getApplicationProcessRequestsForDeploymentRequest(DeploymentRequest dr) {
       // Projects only the id property, so the application process requests are not loaded as
       // entities; an empty list means none reference dr.
       Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.add(Restrictions.eq("deploymentRequest", dr));
        criteria.setProjection(Projections.property("id"));
        return (List<UUID>)criteria.list();
    }
}
