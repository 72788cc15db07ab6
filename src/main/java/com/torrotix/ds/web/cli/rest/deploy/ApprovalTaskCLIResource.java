/*
 * Exposes approval task commands under /approval/task/: listing the approval tasks changed since a
 * given time, listing the approval and manual tasks of the calling user, and closing one task as
 * passed or failed. Each endpoint builds a fresh TaskAPIHelper and returns its result unchanged,
 * so all the logic lives in that helper. APPROVAL_JSON_TEMPLATE is the sample body that the close
 * endpoint names through @Template.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/approval/task/")
@Summary("Resources for creating, editing, and deleting agents.")
public class ApprovalTaskCLIResource {
    
    public static final JSONObject APPROVAL_JSON_TEMPLATE;
    static {
        try {
            // Keys with the p: prefix are property entries; per the sample text, any number of
            // them may appear, each with its own name after the prefix.
            APPROVAL_JSON_TEMPLATE = new JSONObject()
                    .put("comment", "Comment to close the task with")
                    .put("passFail", "Submit passed to approve, fail to fail")
                    .put("p:Property name", "Property value (Optional, Repeatable)");
        }
        catch (JSONException e) {
            // put declares JSONException; rethrowing it unchecked from static initialization makes
            // loading the class fail.
            throw new RuntimeException(e);
        }
    }
    
    @GET
    @Summary("List recent approval tasks")
    @Description("This command returns the approval tasks that have been modified since the given time.")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApprovalTasks(
            @Description("Include approval tasks that have been created or edited since this provided time. (Optional)") 
                    @QueryParam("modifiedAfter") long modifiedAfter)
                            throws Exception {

        // modifiedAfter is a primitive long, so when the query parameter is absent JAX-RS passes 0
        // rather than null.
        return new TaskAPIHelper().getApprovalTasks(modifiedAfter);
    }
    
    @GET
    @Path("tasksForUser")
    @Summary("Return all approval tasks and manual tasks assigned to the user")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTasksForUser()
                            throws Exception {
        return new TaskAPIHelper().getTasksForUser();
    }
    
    @PUT
    @Path("{taskId}/close")
    @Summary("Approve or reject an approval task")
    @Produces(MediaType.APPLICATION_JSON)
    @Template("APPROVAL_JSON_TEMPLATE")
    public JSONObject closeTask(
            @Description("The ID of the task.")
                @PathParam("taskId")
                @Required
                UUID taskId,
            String input) throws Exception {
        
        // JAX-RS converts the path segment to a UUID before this method runs, so a value that is
        // not a UUID fails without reaching the helper.
        return new TaskAPIHelper().closeTask(taskId, input);
    }
}
