/*
 * REST view of security actions. The JSON of an action carries its id, name, description,
 * category, cascading flag and resource type; other security resources embed it, and GET
 * /security/action/{action} returns one action found by id or name.
 */
package com.torrotix.security.rest.action;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.security.Action;
import com.torrotix.security.rest.resourcetype.ResourceTypeResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONObject;

/**
 * Action Resource
 *
 * Path: action
 *
 */
@Path("action")
public class ActionResource extends AbstractResource<Action> {

    @Override
    protected JSONObject getBasicJSON(Action target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("category", target.getCategory());
        result.put("cascading", target.isCascading());
        if (target.getResourceType() != null) {
            result.put("resourceType", new ResourceTypeResource().toJSON(target.getResourceType()));
        }
        return result;
    }

    /**
     * Get the action for the given id or name.
     *
     * @param actionParam the action
     * @return the action
     * @throws Exception
     */
    @GET
    @Path("/{action}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAction(@PathParam("action") ActionParam actionParam) throws Exception {
        return toJSON(actionParam.getValue());
    }
}
