/*
 * Returns the inventory history of one component on one resource as a JSON array. The endpoint
 * resolves both query parameters to domain objects and asks the deploy inventory factory for the
 * matching entries ordered by creation date. It then converts each entry with toJSON. The factory
 * is fetched from the service registry on every call, and both that lookup and the conversion are
 * protected, so a subclass can replace either.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This API is used to get information from the inventory
 */
@Path("/inventory")
@Summary("Resource for managing inventory.")
public class InventoryCLIResource { 
    
    
    @GET
    @Path("/getResourceInventoryEntriesForComponent")
    @Produces(value = { MediaType.APPLICATION_JSON })
    @Summary("Get current resource inventory entries for a component")
    @Description("This command returns a JSON array of current resource inventory entries for a component deployed to a resource. If there are no versions "
            + "of the component deployed, the array will be empty. If there is one or more versions deployed, typically the first entry will "
            + "correspond to a full version and subsequent entries will correspond to incremental versions. The entries are in ascending order "
            + "by the date the entry was created, which will be when the deploying component process completed.")
    public JSONArray getResourceInventoryEntriesForComponent(
            @Required @QueryParam("resource") @Description("ID or path to the resource, such as /ResourceGroup/Agents/Agent1") ResourceParam resourceParam,
            @Required @QueryParam("component") @Description("ID or name of the component") ComponentParam componentParam) { 
        // Both parameters are resolved before any inventory lookup, and only their IDs are passed
        // on to the factory.
        Resource resource = resourceParam.getValue();
        Component component = componentParam.getValue();
        
        DeployInventoryFactory factory = getInventoryFactory();
        List<ResourceInventoryEntry> entries = 
                factory.getResourceEntriesForResourceAndComponentOrderedByDateCreated(resource.getId(), component.getId());
        JSONArray result = new JSONArray();
        
        // Each entry becomes one JSON object appended to the result; when the factory returns no
        // entries, the array stays empty.
        entries.stream().map(this::toJSON).forEach(result::put);
        
        return result;         
    }
    
    protected JSONObject toJSON(ResourceInventoryEntry entry) { 
        // JSONException from put is a checked exception, and the stream's map function cannot
        // throw one, so it is rethrown unchecked.
        try {
            JSONObject result = new JSONObject(); 
            result.put("resourceId", entry.getResourceId());
            result.put("componentId", entry.getComponentId());
            result.put("versionId", entry.getVersionId());
            result.put("requestId", entry.getRequestId());
            // The entry's creation date is exposed under the key date, not dateCreated.
            result.put("date", entry.getDateCreated());
            result.put("status", entry.getStatus());
            
            return result; 
        }
        catch(JSONException e) { 
            throw new RuntimeException(e);
        }
    }

    
    protected DeployInventoryFactory getInventoryFactory() {
        // Fetched from the service registry on each call rather than held in a field.
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
}
