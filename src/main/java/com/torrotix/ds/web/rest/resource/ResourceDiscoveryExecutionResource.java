/*
 * Serves discovery execution records over REST under /resource/resourceDiscoveryExecution. getList
 * lets DeployTableFilter build the filtered, paged query from the request. It then adds subqueries
 * so that only records whose agent id and resource id appear in the factories' generated criteria
 * are returned. toResponse renders each record through getBasicJSON and getLinkedJSON according to
 * the requested output types. The linked form also inspects the agent log files stored under the
 * record's dialogue id.
 */
package com.torrotix.ds.web.rest.resource;

import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/resource/resourceDiscoveryExecution")
public class ResourceDiscoveryExecutionResource 
      extends AbstractResource<DiscoveryExecutionRecord> {
    
    @Context 
    UriInfo uriInfo;
    
    /**
     * Get instance
     * @return resource
     */
    public static ResourceDiscoveryExecutionResource getInstance() {
        // Each call creates a fresh instance. Because it is created directly rather than by the
        // container, it gets no injected uriInfo.
        return new ResourceDiscoveryExecutionResource();
    }

    /**
     * @see com.torrotix.commons.webext.util.AbstractResource#getBasicJSON(java.lang.Object)
     */
    @Override
    protected JSONObject getBasicJSON(
            DiscoveryExecutionRecord target)
            throws Exception {
        // Basic output holds only the id, the start and end times, and the status.
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("endTime", target.getEndTime());
        result.put("startTime", target.getStartTime());
        result.put("status", target.getStatus());
        return result;
    }
    
    /**
     * @see com.torrotix.commons.webext.util.AbstractResource#getLinkedJSON(java.lang.Object)
     */
    @Override
    protected JSONObject getLinkedJSON(
            DiscoveryExecutionRecord target)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("command", new CommandResource().toJSON(target.getCommand()));
        result.put("agent", new AgentResource().toJSON(target.getAgent()));
        result.put("resource", new ResourceAPIHelper().toJSON(target.getResource()));
        result.put("actionType", target.getActionType());
        // The dialogue id is the key under which the agent log service stores this run's files.
        String logRefId = target.getDialogueId().toString();
        AgentLogFileService agentLogFileService = ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
        File[] files = agentLogFileService.getLogFiles(logRefId);
        JSONArray extraFiles = new JSONArray();
        if(files != null) {
            for(File file: files) {
                // Every log file except stdOut.txt and log.txt is listed by name as an extra file.
                // A null file array leaves the list empty.
                if(!file.getName().equals("stdOut.txt") && !file.getName().equals("log.txt")) {
                    extraFiles.put(file.getName());
                }
                
            }
        }
        result.put("extraFiles", extraFiles);
        // "compareAllowed" is added only when the service returns a file object. It is then true
        // exactly when compare.json exists on disk.
        File file = agentLogFileService.getLogFile(logRefId, "compare.json");
        if(file != null) {
            result.put("compareAllowed", file.exists());
        }
        return result;
    }

    @GET
    @Produces( "application/json" ) 
    public Response getList(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {

        DeployTableFilter<DiscoveryExecutionRecord> filter = new DeployTableFilter<DiscoveryExecutionRecord>(uriInfo, request, 
                DiscoveryExecutionRecord.class);
        
        // Only include records whose agent and resource are visible
        DetachedCriteria agentCriteria = FactoryLookup.getAgentFactory().generateDetachedCriteria(Agent.class);
        // Projecting to "id" makes each subquery yield only ids, which is what propertyIn compares
        // against.
        agentCriteria.setProjection(Projections.property("id"));
        DetachedCriteria resCriteria = FactoryLookup.getResourceFactory().generateDetachedCriteria(Resource.class);
        resCriteria.setProjection(Projections.property("id"));
        
        Criteria criteria = filter.createCriteria();
        // Both subqueries must match, so a record whose agent or resource is excluded by its
        // factory's criteria is dropped.
        criteria.add(Restrictions.and(
                        Subqueries.propertyIn("agent.id", agentCriteria),
                        Subqueries.propertyIn("resource.id", resCriteria)));
        // Returns the filtered result with the output types the request asked for.
        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }
}
