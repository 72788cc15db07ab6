/*
 * Exposes approval tasks over REST under /approval/task. Serialization, closing a task and listing
 * the current user's tasks are each delegated to a new TaskAPIHelper per call, so the resource
 * holds no task logic or state.
 */
package com.torrotix.ds.web.rest.approval;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.web.cli.rest.deploy.TaskAPIHelper;

import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/approval/task")
public class TaskResource extends AbstractResource<Task> {
    @Context 
    UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(Task task) throws Exception {
        return new TaskAPIHelper().getBasicJSON(task);
    }
    
    @PUT
    @Path("{taskId}/close")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject closeTask(@PathParam("taskId") UUID taskId, String input) throws Exception {
        // The raw PUT body is passed through unparsed; the helper decides how to read it and
        // builds the JSON returned.
        return new TaskAPIHelper().closeTask(taskId, input);
    }

    @GET
    @Path("tasksForUser")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getTasksForUser() throws Exception {
        return new TaskAPIHelper().getTasksForUser();
    }
}
